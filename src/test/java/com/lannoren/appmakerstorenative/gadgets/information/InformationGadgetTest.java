/*
 * Tests the information gadget (id 102): browsing categories with paging, search across levels,
 * tag filter, ratings, the map row, location order, plus direct checks on the server's paging and
 * search. open stores the gadget in Realm through RealmContentManager and starts GadgetActivity
 * with InformationMainFragment. rows collects the visible texts of the list in tree order, await
 * polls rows until a text appears, and tap clicks the nearest clickable ancestor of a text. The
 * qualifier h2000dp makes the screen tall enough for the list to lay out many rows at once.
 */
package com.lannoren.appmakerstorenative.gadgets.information;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.AMSApplication;
import com.lannoren.appmakerstorenative.GadgetActivity;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.ServerRule;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.lannoren.appmakerstorenative.data.realm.RealmGadget;
import com.lannoren.appmakerstorenative.managers.RealmContentManager;
import com.lannoren.server.Host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.realm.Realm;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class InformationGadgetTest {
    @Rule
    public final ServerRule server = new ServerRule();
    private GadgetActivity activity;

    /**
     * The api client from the app's component, used to load the gadget and to read what the server
     * holds after an action.
     */
    private LannorenApi api() {
        return AMSApplication.get(RuntimeEnvironment.getApplication()).getApiComponent().getApi();
    }

    /** Stores the gadget as the update service does, and opens it as GadgetTransactionImpl does. */
    private void open() {
        open(new Bundle());
        await("Sights");
    }

    private void open(Bundle args) {
        // A null second argument fetches without the page, category and search parameters that
        // other calls pass in a map.
        RealmGadget gadget = api().getGadget(102, null);
        // try-with-resources closes this Realm instance once the gadget is written.
        try (Realm realm = Realm.getDefaultInstance()) {
            RealmContentManager.INSTANCE.addGadgetToRealm(realm, gadget);
        }
        // Added to the caller's bundle, so extras such as item_id travel along with it.
        args.putLong("gadget_id", 102);
        activity = Robolectric.buildActivity(GadgetActivity.class, GadgetActivity.getStartIntent(RuntimeEnvironment.getApplication(),
                InformationMainFragment.class.getName(), args)).setup().get();
    }

    private View screen() {
        Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        return f.getView();
    }

    private static void texts(View v, List<String> out) {
        // Views that are not visible are skipped together with their children, so GONE rows and
        // buttons add no text.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    private List<String> rows() {
        List<String> out = new ArrayList<>();
        // While no fragment is in the container, rows gives an empty list, so await keeps polling
        // instead of failing.
        View list = screen() == null ? null : screen().findViewById(R.id.recyclerView);
        if (list != null) texts(list, out);
        return out;
    }

    private void await(String text) {
        // The failure message shows the rows as they were at the end of the wait.
        assertTrue(text + " in " + rows(), Host.runUntil(() -> rows().contains(text), 5000));
    }

    private static View textView(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View found = textView(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Clicks the row or button that holds the text. */
    private void tap(String text) {
        View v = textView(screen().findViewById(R.id.recyclerView), text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        // The condition never holds, so this simply lets pending work run for the full 300 before
        // the test goes on.
        Host.runUntil(() -> false, 300);
    }

    private Toolbar toolbar() {
        // The toolbar serving as action bar holds the search and filter items.
        return activity.findViewById(R.id.action_bar);
    }

    @Test
    public void browseIntoACategoryAndOpenAnArticle() {
        open();
        assertTrue(rows().containsAll(List.of("Sights", "Food and drink")));
        tap("Sights");
        await("Lighthouse"); // page 2 came when the list reached its end
        assertTrue(rows().containsAll(List.of("Sights", "Museums", "Old Town Square", "Cathedral", "River Walk", "City Zoo")));
        tap("Cathedral");
        // The article shows its number of ratings as " (n)"; here it has two.
        await(" (2)");
        assertEquals("Cathedral", rows().get(0));
    }

    @Test
    public void searchFindsAWordOnAnotherLevel() {
        open();
        // Expanding the item makes its SearchView ready; the pause lets that settle before the
        // query is set.
        toolbar().getMenu().findItem(R.id.search).expandActionView();
        Host.runUntil(() -> false, 200);
        SearchView search = (SearchView) toolbar().getMenu().findItem(R.id.search).getActionView();
        search.setQuery("armour", false);
        // Nothing matches at the top level, so the list shows the nested-results hint, and
        // btnShowMore loads matches from deeper levels.
        await(activity.getString(R.string.info_no_results_on_current_level_see_nested));
        screen().findViewById(R.id.btnShowMore).performClick();
        await("Castle Museum");
        tap("Castle Museum");
        await("Open on map");
    }

    @Test
    public void filterByTag() {
        open();
        toolbar().getMenu().performIdentifierAction(R.id.filter, 0);
        Host.runUntil(() -> false, 200);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView tags = dialog.getListView();
        tags.performItemClick(null, 1, 1); // family
        // The positive button applies the chosen tag, and the list reloads with only the items
        // carrying it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("Toy Museum");
        assertTrue(rows().containsAll(List.of("Botanical Garden", "City Zoo", "Toy Museum")));
        assertTrue(!rows().contains("Sights") && !rows().contains("Cathedral"));
    }

    @Test
    public void rateAnArticleAndSeeTheRating() {
        open();
        tap("Sights");
        await("Lighthouse");
        tap("Lighthouse");
        await(activity.getString(R.string.info_rate_it));
        screen().findViewById(R.id.btnRateIt).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The RatingBar's parent is the form: child 0 is the bar and child 1 the comment field.
        ViewGroup form = (ViewGroup) ((RatingBar) find(dialog.getWindow().getDecorView(), RatingBar.class)).getParent();
        ((RatingBar) form.getChildAt(0)).setRating(4);
        ((EditText) form.getChildAt(1)).setText("Worth the climb");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(" (1)");
        // Once the article is rated, its rate button is hidden.
        assertEquals(View.GONE, screen().findViewById(R.id.btnRateIt).getVisibility());
        assertEquals(1, api().getInformationGadgetItem(102, 15).getRatings().size());
        assertEquals(4, api().getInformationGadgetItem(102, 15).getRatings().get(0).getRating());
    }

    @Test
    public void theMapRowShowsThePlace() {
        open();
        tap("Sights");
        await("Old Town Square");
        tap("Old Town Square");
        await(activity.getString(R.string.poi_open_on_map));
        tap(activity.getString(R.string.poi_open_on_map));
        Intent route = shadowOf(activity).getNextStartedActivity();
        assertEquals(RouteActivity.class.getName(), route.getComponent().getClassName());
        RouteActivity map = Robolectric.buildActivity(RouteActivity.class, route).setup().get();
        // The route screen lists places; clicking the first starts a geo intent with the
        // coordinates and, after q=, the same coordinates with the name URL-encoded, so "Old Town
        // Square" becomes "Old%20Town%20Square".
        ListView places = (ListView) find(map.getWindow().getDecorView(), ListView.class);
        places.performItemClick(null, 0, 0);
        assertEquals("geo:50.087,14.421?q=50.087,14.421(Old%20Town%20Square)", shadowOf(map).getNextStartedActivity().getDataString());
    }

    @Test
    public void theServerPagesAndSearchesBelowTheLevel() {
        // Category 1 holds 7 items over 2 pages and page 2 holds 2, which means a page size of 5.
        RealmGadget page = api().getGadget(102, Map.of("page", "2", "category_id", "1"));
        assertEquals(2, page.getTotalPagesCount());
        assertEquals(7, page.getTotalItemsCount());
        assertEquals(2, page.getInformationItems().size());
        // "armour" finds nothing in category 0 alone. With all_levels set to true, it finds Castle
        // Museum below that level.
        assertEquals(0, api().getGadget(102, Map.of("page", "1", "category_id", "0", "q", "armour")).getTotalItemsCount());
        assertEquals("Castle Museum", api().getGadget(102, Map.of("page", "1", "category_id", "0", "q", "armour", "all_levels", "true"))
                .getInformationItems().get(0).getTitle());
    }

    @Test
    public void withoutPagingTheStoredItemsAreSearchedAndAnItemOpensByItsId() {
        // With paging off, the gadget holds all its items and the search runs over the stored
        // items.
        server.server.updateGadget(102, "{\"settings\":{\"isPagination\":false}}");
        Bundle args = new Bundle();
        // item_id 1 opens the gadget at that item; the page then shows Sights first with Museums
        // below it.
        args.putLong("item_id", 1);
        open(args);
        await("Museums");
        assertEquals("Sights", rows().get(0));
        toolbar().getMenu().findItem(R.id.search).expandActionView();
        Host.runUntil(() -> false, 200);
        ((SearchView) toolbar().getMenu().findItem(R.id.search).getActionView()).setQuery("museum", false);
        await("Results: 1");
        assertEquals(List.of("Results: 1", "Sights", "Museums", "2"), rows().subList(0, 4));
        screen().findViewById(R.id.btnShowMore).performClick();
        await("Toy Museum");
        assertTrue(rows().contains("Castle Museum"));
    }

    @Test
    public void theLocationFilterListsTheNearestFirst() {
        // The location filter is on, and the last GPS location and the permission are set before
        // open so the gadget can read them. Cathedral must then come before Old Town Square, at
        // 50.087,14.421, as the one nearer to 50.090,14.401.
        server.server.updateGadget(102, "{\"settings\":{\"isLocationFilter\":true}}");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(50.090);
        here.setLongitude(14.401);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        open();
        tap("Sights");
        await("Old Town Square");
        assertTrue(rows().toString(), rows().indexOf("Cathedral") < rows().indexOf("Old Town Square"));
    }

    /**
     * Depth-first search for the first view of the given class, or null when there is none.
     */
    private static View find(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
