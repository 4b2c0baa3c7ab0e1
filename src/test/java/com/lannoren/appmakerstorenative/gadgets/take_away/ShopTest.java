/*
 * Drives the take-away shop's screens under Robolectric and checks the results both in the views
 * and in the cart on the ServerRule's server, which it reads through ShopRoutes. setUp stores
 * gadget 101 in the default Realm and launches TakeAwayActivity on its main fragment. Tests then
 * walk lists by row title with open(String), wait for a product page with product, and move
 * between products with swipe. Every lookup goes through the activity field, so a test that
 * launches another activity swaps the field and later swaps it back. tearDown clears the session
 * token that serverCart sends.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lannoren.appmakerstorenative.AMSApplication;
import com.lannoren.appmakerstorenative.GadgetTransactionImpl;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.ServerRule;
import com.lannoren.appmakerstorenative.ThemedActivity;
import com.lannoren.appmakerstorenative.data.entity.TakeAwayUpdateCartEntity;
import com.lannoren.appmakerstorenative.data.realm.RealmGadget;
import com.lannoren.appmakerstorenative.data.user_realm.SessionToken;
import com.lannoren.appmakerstorenative.fragments.ZoomImageViewerFragment;
import com.lannoren.appmakerstorenative.gadgets.take_away.chooser.CategoryListFragment;
import com.lannoren.appmakerstorenative.gadgets.take_away.chooser.ChooseCategoryActivity;
import com.lannoren.server.Host;
import com.lannoren.server.ShopRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import io.realm.Realm;

import java.time.Duration;

/** The shop from its gadget screen: browsing, a product's details, and the cart kept with the server's. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    @Rule
    public final ServerRule server = new ServerRule();
    /**
     * The activity that view, text and row search; tests repoint it while another activity is in
     * front.
     */
    private Activity activity;

    @Before
    public void setUp() {
        // Opens with item id 0; asksTheCustomersPriceBeforeTheFirstUnit later calls open(2002)
        // itself, which builds a second activity and replaces this one in the field.
        open(0);
    }

    /** Opens the shop as GadgetTransactionImpl does, on a product when itemId is set. */
    private void open(long itemId) {
        Context context = RuntimeEnvironment.getApplication();
        RealmGadget gadget = AMSApplication.get(context).getApiComponent().getApi().getGadget(101, null);
        // copyToRealmOrUpdate overwrites a gadget already stored under the same primary key, so
        // each test can store it again without a clash.
        Realm.getDefaultInstance().executeTransaction(realm -> realm.copyToRealmOrUpdate(gadget));
        Bundle args = new Bundle();
        args.putLong("gadget_id", 101);
        args.putLong(GadgetTransactionImpl.ARG_ITEM_ID, itemId);
        Intent intent = TakeAwayActivity.getStartIntent(context, TakeAwayMainFragment.class.getName(), args);
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // when get() returns; data that arrives later is awaited with waitFor in the tests.
        activity = Robolectric.buildActivity(TakeAwayActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() {
        SessionToken.clearSessionToken();
    }

    /**
     * Generic so callers get the type they assign to without a cast; a missing id gives null, and
     * a wrong type fails with ClassCastException at the assignment.
     */
    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        // A view that is not VISIBLE reads as "", so a hidden badge compares equal to ""; for
        // example, press(R.id.btnRemoveFromCart, "") waits for the cart badge to disappear.
        return view(id).getVisibility() == View.VISIBLE ? ((TextView) view(id)).getText().toString() : "";
    }

    private void waitFor(String what, java.util.function.BooleanSupplier condition) {
        // The boolean from Host.runUntil is asserted, so a condition that never holds within the
        // 10000 limit fails the test with what as its message.
        assertTrue(what, Host.runUntil(condition, 10000));
    }

    /** Taps the row of the shown list whose text holds the name. */
    private void open(String name) {
        // Waits first because the list may fill only after its data loads, then looks the row up
        // again for the click.
        waitFor(name, () -> row(name) != null);
        row(name).performClick();
        // The condition never holds, so this only waits out the 50 limit and gives the screen
        // change started by the click time to run before the next lookup.
        Host.runUntil(() -> false, 50);
    }

    private View row(String name) {
        RecyclerView list = view(R.id.rvItems);
        // The items list is tried before the categories list; null from here means neither is
        // shown yet, which waitFor treats as not ready.
        if (list == null) list = view(R.id.rvCategories);
        if (list == null) return null;
        // A RecyclerView creates its rows only on layout, so the list is measured and laid out by
        // hand at 480 by 4000; rows below that height are not children and are never found.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Item rows carry tvTitle and other rows the platform's text1; a row with neither
            // makes title null and throws here.
            TextView title = row.findViewById(R.id.tvTitle) != null ? row.findViewById(R.id.tvTitle) : row.findViewById(android.R.id.text1);
            // The whole title must match exactly, so "Coffee" would not match a row titled "Iced
            // coffee".
            if (title.getText().toString().equals(name)) return row;
        }
        return null;
    }

    private void product(String name) {
        // Ready only when the page's tvTitle shows the name, so after a swipe it waits until the
        // next product has replaced the old one.
        waitFor(name, () -> view(R.id.scrollView) != null && ((TextView) view(R.id.scrollView).findViewById(R.id.tvTitle)).getText().toString().equals(name));
    }

    /** Pulls the product's page past its end (next) or its start (previous). */
    private void swipe(boolean next) {
        ScrollView scroll = view(R.id.scrollView);
        // The gesture starts at the edge it pulls past: scrolled to the child's full height for
        // next, or to 0 for previous.
        scroll.scrollTo(0, next ? scroll.getChildAt(0).getHeight() : 0);
        long t = SystemClock.uptimeMillis();
        // At x 10 the finger runs from y 900 up to 100 for next, and from 100 down to 900 for
        // previous.
        float from = next ? 900 : 100, to = next ? 100 : 900;
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, from, 0));
        for (int i = 1; i <= 2; i++) {
            // Each move starts at the previous point and adds a batched sample 5 later; for next
            // the points are 900 then 500, and 500 then 100.
            MotionEvent move = MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 10, from + (to - from) * (i - 1) / 2, 0);
            move.addBatch(t + 10 * i + 5, 10, from + (to - from) * i / 2, 1, 1, 0);
            scroll.dispatchTouchEvent(move);
        }
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 10, to, 0));
        // Idles the main looper for a second so that any posted page change or animation finishes
        // before the next check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private JsonObject serverCart() {
        // Reads gadget 101's cart under the current token from the server itself, so assertions
        // see what the app sent and not only what it shows.
        return ShopRoutes.cart(server.server, 101, SessionToken.getSessionToken());
    }

    private void press(int id, String badge) {
        view(id).performClick();
        // Waits for the cart badge to show the expected count, then runs 300 more so work started
        // by the tap can finish before the server's cart is read.
        waitFor(badge, () -> text(R.id.tvCountInCart).equals(badge));
        Host.runUntil(() -> false, 300);
    }

    @Test
    public void browsesCategoriesAndPicksOneInTheChooser() {
        open("Food");
        open("Hot meals");
        open("Soup");
        product("Soup");
        view(R.id.llCategoryPicker).performClick();
        // The chooser is started for a result, so the test builds it from the recorded intent and
        // later feeds its result back by hand.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ChooseCategoryActivity.class.getName(), chooser.getComponent().getClassName());
        Activity shown = activity;
        activity = Robolectric.buildActivity(ChooseCategoryActivity.class, chooser).setup().get();
        open("Food");
        open("Desserts");
        // Picking Desserts, a category with no subcategories in this path, ends the chooser.
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        activity = shown;
        // Passing the same recorded intent makes the request code match what the shown activity
        // asked for.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, result);
        product("Cake");
        // Desserts opens on Cake, which is sold out, so its add button is gone.
        assertEquals("Sold out", text(R.id.tvStatus));
        assertEquals(View.GONE, view(R.id.btnAddToCartMain).getVisibility());
    }

    @Test
    public void theCategoryChooserListsTheTopLevelAgain() {
        // Built straight from an intent that holds only gadget_id 101, the chooser starts at the
        // top level.
        activity = Robolectric.buildActivity(ChooseCategoryActivity.class, new Intent().putExtra("gadget_id", 101L)).setup().get();
        open("Food");
        waitFor("Hot meals", () -> row("Hot meals") != null);
        CategoryListFragment list = (CategoryListFragment) ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container);
        // Calling fetchCategories again with the gadget id brings back the top level, where Drinks
        // appears.
        list.fetchCategories(101);
        waitFor("top level", () -> row("Drinks") != null);
    }

    @Test
    public void showsDetailsMovesAcrossCategoriesZoomsAndShares() {
        open("Drinks");
        open("Coffee");
        product("Coffee");
        Spinner sizes = view(R.id.spinnerPrice);
        assertEquals(2, sizes.getCount());
        assertEquals("10", text(R.id.tvRemainQuantity));
        swipe(true);
        product("Orange juice");
        assertEquals("20%", text(R.id.tvSale));
        assertEquals("3.75", text(R.id.tvInitialPrice));
        swipe(true);
        product("Lemonade");
        assertEquals("Only 2 left", text(R.id.tvRemainItemsAlert));
        swipe(true);
        // Swiping past the last drink reaches Pizza from another category; going back must also
        // clear Pizza's two subproduct rows, as the Lemonade check below confirms.
        product("Pizza");
        assertEquals(2, ((android.view.ViewGroup) view(R.id.llSubproducts)).getChildCount());
        swipe(false);
        product("Lemonade");
        assertEquals(0, ((android.view.ViewGroup) view(R.id.llSubproducts)).getChildCount());
        swipe(false);
        product("Orange juice");
        swipe(false);
        product("Coffee");

        View picture = view(R.id.ivPicture);
        long t = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same point 10 apart count as a tap on the picture, which starts
        // ThemedActivity with the zoom viewer.
        picture.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        picture.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5, 5, 0));
        Intent zoom = shadowOf(activity).getNextStartedActivity();
        assertEquals(ZoomImageViewerFragment.class.getName(), zoom.getStringExtra(ThemedActivity.EXTRA_FRAGMENT));
        Robolectric.buildActivity(ThemedActivity.class, zoom).setup();

        shadowOf(activity).clickMenuItem(R.id.menu_item_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        // The share intent wraps the text intent, as Intent.createChooser does, so the text is
        // read from EXTRA_INTENT.
        Intent text = share.getParcelableExtra(Intent.EXTRA_INTENT);
        // The link ends with gadget 101 and Coffee's item id 2001.
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).endsWith("/take_away/101/item/2001"));

        activity.onBackPressed();
        waitFor("list", () -> row("Coffee") != null);
        android.support.v7.app.ActionBar bar = ((android.support.v7.app.AppCompatActivity) activity).getSupportActionBar();
        assertEquals("Drinks", String.valueOf(bar.getTitle()));
        assertTrue((bar.getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_SHOW_TITLE) != 0);
    }

    @Test
    public void addsTwoProductsRemovesOneAndAgreesWithTheServer() {
        open("Drinks");
        open("Coffee");
        product("Coffee");
        ((Spinner) view(R.id.spinnerPrice)).setSelection(1);
        press(R.id.btnAddToCartMain, "1");
        assertEquals(activity.getString(R.string.button_continue), text(R.id.btnAddToCartMain));
        swipe(true);
        product("Orange juice");
        press(R.id.btnAddToCartMain, "1");
        // Removing Orange juice empties its badge and leaves one Coffee unit totalling 3.5 on the
        // server; Coffee's own badge still shows 1 afterwards.
        press(R.id.btnRemoveFromCart, "");
        JsonObject cart = serverCart();
        assertEquals(1, cart.get("count").getAsInt());
        assertEquals(3.5, cart.get("totalPrice").getAsDouble(), 0.001);
        assertEquals(12, cart.getAsJsonArray("items").get(0).getAsJsonObject().get("pricedSizeId").getAsLong());
        swipe(false);
        product("Coffee");
        assertEquals("1", text(R.id.tvCountInCart));
    }

    @Test
    public void refusesMoreThanTheStock() {
        open("Drinks");
        open("Lemonade");
        product("Lemonade");
        press(R.id.btnAddToCart, "1");
        press(R.id.btnAddToCart, "2");
        // The third add on Lemonade, which has only 2 left, is refused with a toast, and the
        // server keeps 2.
        view(R.id.btnAddToCart).performClick();
        assertEquals(activity.getString(R.string.take_away_such_quantity_is_not_available), ShadowToast.getTextOfLatestToast());
        assertEquals(2, serverCart().get("count").getAsInt());
    }

    @Test
    public void addsAndRemovesTheMinimumQuantityAtOnce() throws Exception {
        open("Food");
        open("Hot meals");
        open("Soup");
        product("Soup");
        assertEquals("Minimum order: 2", text(R.id.tvBaseQty));
        press(R.id.btnAddToCart, "2");
        assertEquals("4", text(R.id.tvTotalCountInCart));
        assertEquals(2, serverCart().get("count").getAsInt());
        try {
            // Sending an update with 2005 and 1 straight through the API must be refused with 422,
            // so the server enforces the minimum as well as the button.
            AMSApplication.get(activity).getApiComponent().getApi().takeAwayUpdateCartItems(101,
                    new TakeAwayUpdateCartEntity(java.util.List.of(new TakeAwayUpdateCartEntity.Item(2005, 1))));
            fail("below the minimum");
        } catch (retrofit.RetrofitError e) {
            assertEquals(422, e.getResponse().getStatus());
        }
        // Removal asks for confirmation first; the positive button removes both units at once.
        view(R.id.btnRemoveFromCart).performClick();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("removed", () -> text(R.id.tvCountInCart).isEmpty() && serverCart().get("count").getAsInt() == 0);
    }

    @Test
    public void pricesOptionsIntoTheTotal() {
        open("Food");
        open("Hot meals");
        open("Pizza");
        product("Pizza");
        // The option views are looked up by the numeric ids the page assigns them.
        activity.<CheckBox>findViewById(301).setChecked(true);
        activity.<RadioButton>findViewById(304).setChecked(true);
        press(R.id.btnAddToCart, "1");
        press(R.id.btnAddToCart, "2");
        JsonObject cart = serverCart();
        // Two presses with the same options add to one cart line, 23.0 in all.
        assertEquals(23.0, cart.get("totalPrice").getAsDouble(), 0.001);
        assertEquals(1, cart.getAsJsonArray("items").size());
    }

    @Test
    public void asksTheCustomersPriceBeforeTheFirstUnit() {
        // Custom prices are turned on in the server's gadget before the shop is reopened on Orange
        // juice, so the new settings are fetched.
        server.server.updateGadget(101, "{\"settings\":{\"isAllowCustomPrices\":true}}");
        open(2002);
        product("Orange juice");
        assertEquals(activity.getString(R.string.edit_price), text(R.id.btnEditPrice));
        // With no price entered yet, the first add opens the price dialog instead of adding.
        view(R.id.btnAddToCartMain).performClick();
        waitFor("price dialog", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(android.R.id.edit)).setText("5");
        ((android.support.v7.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("5.00", text(R.id.tvPrice));
        press(R.id.btnAddToCartMain, "1");
        assertEquals(5.0, serverCart().get("totalPrice").getAsDouble(), 0.001);
        // Once a unit is in the cart, the price can no longer be edited.
        assertFalse(view(R.id.btnEditPrice).isEnabled());
    }
}
