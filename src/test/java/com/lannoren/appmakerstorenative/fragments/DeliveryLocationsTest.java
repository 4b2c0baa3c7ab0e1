/*
 * Drives the signed-in user's delivery-location list and its edit form against DemoServer. Setup
 * saves a user token and adds a headless fragment to a ThemedActivity. From that fragment it opens
 * the profile through ShowUserActivity, picks the delivery-locations menu item and waits until the
 * list adapter holds data. Each form is a separate ThemedActivity built from the intent the list
 * started for result. deliver() then waits for the form to finish and hands its result to the list
 * by hand. The tests cover adding, editing and deleting, empty required fields in the form and on
 * the server, and the current-location lookup.
 */
package com.lannoren.appmakerstorenative.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lannoren.appmakerstorenative.AMSApplication;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.ServerRule;
import com.lannoren.appmakerstorenative.ShowUserActivity;
import com.lannoren.appmakerstorenative.ThemedActivity;
import com.lannoren.appmakerstorenative.adapters.DeliveryLocationsAdapter;
import com.lannoren.appmakerstorenative.data.user_realm.UserToken;
import com.lannoren.server.Host;
import com.rengwuxian.materialedittext.MaterialEditText;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import retrofit.RetrofitError;

@RunWith(RobolectricTestRunner.class)
public class DeliveryLocationsTest {
    /**
     * The eight inputs fill() writes, covering every field the form checks, so a filled form
     * passes the local validation.
     */
    private static final int[] FIELDS = {R.id.etTitle, R.id.etAddress, R.id.etCity, R.id.etRegion, R.id.etZip, R.id.etCountry, R.id.etPhone, R.id.etCompanyNumber};
    @Rule public ServerRule server = new ServerRule();
    private ThemedActivity list;
    private RecyclerView rows;

    @Before
    public void openMyLocations() {
        // The token is saved before any screen opens, so the profile and list requests are made
        // signed in.
        UserToken.saveUserToken("demo-token-1");
        ThemedActivity home = Robolectric.buildActivity(ThemedActivity.class).setup().get();
        Fragment homeFragment = new Fragment();
        // commitNow attaches the fragment synchronously, so startShowProfile can start an activity
        // from it on the next line.
        home.getSupportFragmentManager().beginTransaction().add(homeFragment, "home").commitNow();
        ShowUserActivity.startShowProfile(homeFragment);
        // startShowProfile leaves its intent on the home activity's shadow; that intent builds the
        // ShowUserActivity.
        list = Robolectric.buildActivity(ShowUserActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        shadowOf(list).clickMenuItem(R.id.menu_item_delivery_locations);
        // Waits up to two seconds for the list view to appear after the menu click; the next line
        // reads it either way.
        Host.runUntil(() -> list.findViewById(R.id.rvDeliveryLocations) != null, 2000);
        rows = list.findViewById(R.id.rvDeliveryLocations);
        // getData stays null until the server's list has arrived, so the tests start from a
        // loaded, empty list.
        assertTrue(Host.runUntil(() -> ((DeliveryLocationsAdapter) rows.getAdapter()).getData() != null, 5000));
    }

    @Test
    public void addsTwoLocationsEditsOneAndDeletesTheOther() {
        save(open(R.id.btnCreateLocation, -1), "Home", "Main St 1");
        save(open(R.id.btnCreateLocation, -1), "Office", "Work St 2");
        // titles() joins the titles in adapter order with single spaces, so two rows read "Home
        // Office".
        assertEquals("Home Office", titles());

        // Button 0 makes open() tap a row; row 0 is "Home".
        ThemedActivity home = open(0, 0);
        ((EditText) home.findViewById(R.id.etTitle)).setText("Home sweet home");
        // A null title skips fill(), so only the edited title changes before saving.
        save(home, null, null);
        assertEquals("Home sweet home Office", titles());

        ThemedActivity office = open(0, 1);
        office.findViewById(R.id.btnDeleteAddress).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The delete also finishes the form with a result, which must reach the list just like a
        // save.
        deliver(office);
        assertEquals("Home sweet home", titles());
        // Asks the server directly, confirming that the delete reached it and did not only change
        // the list.
        assertEquals(1, AMSApplication.get(list).getApiComponent().getApi().getDeliveryLocations().size());
    }

    @Test
    public void refusesASaveWithAnObligatoryFieldLeftEmpty() {
        ThemedActivity form = open(R.id.btnCreateLocation, -1);
        fill(form, "Home", "Main St 1");
        ((EditText) form.findViewById(R.id.etZip)).setText("");
        shadowOf(form).clickMenuItem(R.id.action_save);
        // The condition is never true, so this just runs the looper for 300 ms, giving any save a
        // chance to start before the checks.
        Host.runUntil(() -> false, 300);
        assertFalse(form.isFinishing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.formvalidations_empty),
                String.valueOf(((MaterialEditText) form.findViewById(R.id.etZip)).getError()));
        // No location reached the server, so the empty zip stopped the save on the device.
        assertEquals(0, AMSApplication.get(list).getApiComponent().getApi().getDeliveryLocations().size());

        // The server holds the shop's obligatory fields (address, city, zipcode) too.
        JsonObject noZip = new JsonObject();
        noZip.addProperty("address", "Main St 1");
        noZip.addProperty("city", "Berlin");
        try {
            // Calls the API directly, bypassing the form; the missing zipcode is answered with
            // HTTP 422, which Retrofit raises as RetrofitError.
            AMSApplication.get(list).getApiComponent().getApi().createDeliveryLocation(noZip);
            // Reached only if the server accepted the body.
            fail();
        } catch (RetrofitError e) {
            assertEquals(422, e.getResponse().getStatus());
        }
        // A zip of only spaces passes the form and is sent; the server's refusal shows.
        ((EditText) form.findViewById(R.id.etZip)).setText("   ");
        shadowOf(form).clickMenuItem(R.id.action_save);
        // The toast shows the server's own message text.
        assertTrue(Host.runUntil(() -> "zipcode can't be blank".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertFalse(form.isFinishing());
    }

    @Test
    public void theCurrentLocationLookupEndsItsProgress() {
        ThemedActivity form = open(R.id.btnCreateLocation, -1);
        LocationManager locations = (LocationManager) form.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // A Location with no coordinates set, so it sits at latitude and longitude 0.0.
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, new Location(LocationManager.NETWORK_PROVIDER));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        form.findViewById(R.id.btnNavigation).performClick();
        // Runs the looper for 200 ms so the lookup and its error handling can finish.
        Host.runUntil(() -> false, 200);
        // Robolectric's geocoder finds no address for the place: the form says so and the spinner goes.
        assertEquals(form.getString(R.string.take_away_error_location), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, form.findViewById(R.id.progressBar).getVisibility());
    }

    /** Opens the form with the button, or (button 0) by tapping a row. */
    private ThemedActivity open(int button, int row) {
        if (button != 0) {
            list.findViewById(button).performClick();
        } else {
            // Without a measure and layout pass the RecyclerView has no view holders, so
            // findViewHolderForAdapterPosition would return null.
            rows.measure(1000, 1000);
            rows.layout(0, 0, 1000, 1000);
            rows.findViewHolderForAdapterPosition(row).itemView.performClick();
        }
        // peek, not get: the request stays queued, so deliver() can later take it and pair the
        // form's result with it.
        Intent intent = shadowOf(list).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ThemedActivity.class, intent).setup().get();
    }

    private void fill(Activity form, String title, String address) {
        // Title and address get the given text; every other field gets "x" followed by its id, so
        // none is empty.
        for (int id : FIELDS) ((EditText) form.findViewById(id)).setText(id == R.id.etTitle ? title : id == R.id.etAddress ? address : "x" + id);
    }

    private void save(ThemedActivity form, String title, String address) {
        // A null title leaves the form's current values untouched.
        if (title != null) fill(form, title, address);
        shadowOf(form).clickMenuItem(R.id.action_save);
        deliver(form);
    }

    /** Waits for the form to close and hands its result to the list, as the system would. */
    private void deliver(ThemedActivity form) {
        // The form finishes only after the server has answered, so this also waits for the
        // request.
        assertTrue(Host.runUntil(form::isFinishing, 5000));
        // Takes the request that open() peeked, so the next open() finds the following request.
        Intent request = shadowOf(list).getNextStartedActivityForResult().intent;
        shadowOf(list).receiveResult(request, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
    }

    private String titles() {
        StringBuilder s = new StringBuilder();
        DeliveryLocationsAdapter adapter = (DeliveryLocationsAdapter) rows.getAdapter();
        // A space goes before every title but the first.
        for (int i = 0; i < adapter.getItemCount(); i++) s.append(i == 0 ? "" : " ").append(adapter.getData().get(i).getTitle());
        return s.toString();
    }
}
