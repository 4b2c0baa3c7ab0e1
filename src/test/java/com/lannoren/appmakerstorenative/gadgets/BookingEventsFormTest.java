/*
 * Tests the booking calendar, the events list and editor, and the form editor, each opened in
 * GadgetActivity with a "gadget_id" argument. setUp saves a user token and copies gadgets 108, 109
 * and 110 from DemoServer into the default Realm, which the screens read. dayView walks the
 * calendar's view tree and matches day cells through a reflective getDate call, and marked()
 * checks a cell for a DotSpan. times() and events() return a list only once it has an adapter, so
 * wait conditions can test for non-null. Each outcome is checked on the screen and in the gadget
 * JSON the server keeps, read through BookingRoutes.gadget.
 */
package com.lannoren.appmakerstorenative.gadgets;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import com.google.gson.JsonObject;
import com.lannoren.appmakerstorenative.AMSApplication;
import com.lannoren.appmakerstorenative.GadgetActivity;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.ServerRule;
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmBookingItem;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.lannoren.appmakerstorenative.data.user_realm.UserToken;
import com.lannoren.appmakerstorenative.gadgets.booking.BookingMainFragment;
import com.lannoren.appmakerstorenative.gadgets.events.EventsMainFragment;
import com.lannoren.appmakerstorenative.gadgets.form_editor.FormEditorMainFragment;
import com.lannoren.appmakerstorenative.managers.RealmContentManager;
import com.lannoren.server.BookingRoutes;
import com.lannoren.server.Host;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;
import io.realm.Realm;
import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Map;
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

/** Jobs 31-33: booking, events and the form editor, opened as GadgetTransactionImpl opens them. */
@RunWith(RobolectricTestRunner.class)
public class BookingEventsFormTest {
    @Rule public ServerRule rule = new ServerRule();

    static LannorenApi api() {
        return AMSApplication.get(RuntimeEnvironment.getApplication()).getApiComponent().getApi();
    }

    @Before
    public void setUp() {
        UserToken.saveUserToken("demo-token-1");
        // Booking, events and form editor, in that order; all three must be stored before their
        // screens open.
        for (long id : new long[]{108, 109, 110})
            RealmContentManager.INSTANCE.addGadgetToRealm(Realm.getDefaultInstance(), api().getGadget(id, null));
    }

    static GadgetActivity open(Class<?> screen, long gadgetId) {
        Bundle args = new Bundle();
        args.putLong("gadget_id", gadgetId);
        return Robolectric.buildActivity(GadgetActivity.class,
                GadgetActivity.getStartIntent(RuntimeEnvironment.getApplication(), screen.getName(), args)).setup().get();
    }

    static void await(java.util.function.BooleanSupplier done) {
        // Host.runUntil polls for up to ten seconds; a timeout fails the test here.
        assertTrue(Host.runUntil(done, 10000));
    }

    /** The calendar's view of the day. */
    static CheckedTextView dayView(View v, CalendarDay day) {
        // Depth-first search; the first matching cell in child order is returned.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                CheckedTextView found = dayView(((ViewGroup) v).getChildAt(i), day);
                if (found != null) return found;
            }
        } else if (v instanceof CheckedTextView) {
            try {
                // getDeclaredMethod searches only the cell's own class; any reflective failure
                // becomes an AssertionError.
                java.lang.reflect.Method date = v.getClass().getDeclaredMethod("getDate");
                date.setAccessible(true);
                if (day.equals(date.invoke(v))) return (CheckedTextView) v;
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        // null when no cell for the day is shown, for example before the calendar reaches its
        // month.
        return null;
    }

    static boolean marked(CheckedTextView v) {
        // True only for Spanned text with at least one DotSpan over the whole text.
        return v.getText() instanceof Spanned && ((Spanned) v.getText()).getSpans(0, v.length(), DotSpan.class).length > 0;
    }

    static ListView times(GadgetActivity a) {
        ListView times = a.findViewById(R.id.lvTimes);
        return times != null && times.getAdapter() != null ? times : null;
    }

    /** Opens the time list of the day after tomorrow. */
    static CalendarDay pickDay(GadgetActivity a) {
        Calendar c = Calendar.getInstance();
        // Calendar.add carries over month ends: from the 30th of a 31-day month, two days on is
        // the 1st of the next month. setCurrentDate below brings that month into view.
        c.add(Calendar.DAY_OF_MONTH, 2);
        CalendarDay day = CalendarDay.from(c);
        MaterialCalendarView calendar = a.findViewById(R.id.materialCalendarView);
        calendar.setCurrentDate(day);
        await(() -> dayView(calendar, day) != null);
        // The day must start unmarked, so the mark seen later comes from the booking.
        assertFalse(marked(dayView(calendar, day)));
        dayView(calendar, day).performClick();
        // The gadget offers four times for the day; the wait ends once all of them are listed.
        await(() -> times(a) != null && times(a).getAdapter().getCount() == 4);
        return day;
    }

    @Test
    public void bookingATimeMarksTheDay() {
        GadgetActivity a = open(BookingMainFragment.class, 108);
        CalendarDay day = pickDay(a);
        // Books the second listed time.
        shadowOf(times(a)).performItemClick(1);
        // After the booking the screen shows the calendar again.
        await(() -> a.findViewById(R.id.materialCalendarView) != null);
        CheckedTextView view = dayView(a.findViewById(R.id.materialCalendarView), day);
        assertTrue(marked(view));
        // The server stored exactly one booking.
        assertEquals(1, BookingRoutes.gadget(rule.server, 108).getAsJsonArray("bookingItems").size());
    }

    @Test
    public void aTakenTimeIsRefused() {
        GadgetActivity a = open(BookingMainFragment.class, 108);
        CalendarDay day = pickDay(a);
        Calendar nine = day.getCalendar();
        nine.set(Calendar.HOUR_OF_DAY, 9);
        JsonObject body = new JsonObject();
        // The API takes startAt in seconds, so milliseconds are divided by 1000.
        body.addProperty("startAt", nine.getTimeInMillis() / 1000);
        api().createBooking(108, body); // booked meanwhile, while the list still offers it
        // Taps the first listed time, which the API call above has just booked.
        shadowOf(times(a)).performItemClick(0);
        await(() -> "This time is already booked".equals(ShadowToast.getTextOfLatestToast()));
        // The time list is still shown after the refusal.
        assertNotNull(times(a));
        // Nothing was stored locally for the refused booking.
        assertEquals(0, Realm.getDefaultInstance().where(RealmBookingItem.class).count());
    }

    @Test
    public void createsAnEventWithAPictureAndEditsItsTitle() throws Exception {
        GadgetActivity a = open(EventsMainFragment.class, 109);
        shadowOf(a).clickMenuItem(R.id.menu_item_add);
        await(() -> a.findViewById(R.id.etTitle) != null);
        ((EditText) a.findViewById(R.id.etTitle)).setText("Wine tasting");
        File picture = new File(a.getFilesDir(), "wine.jpg");
        // A small file that begins with the JPEG start marker 0xFF 0xD8; its exact bytes are
        // compared with the upload later.
        Files.write(picture.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.findViewById(R.id.ivPicture).performClick();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1); // the gallery
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        // Answers the gallery request with the file's Uri, as a picker would.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        a.findViewById(R.id.tvDate).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 4 is May.
        date.updateDate(2030, 4, 20);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the date opens a time picker.
        await(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(a).clickMenuItem(R.id.menu_item_save);
        await(() -> events(a) != null && events(a).getAdapter().getCount() == 1);
        JsonObject event = BookingRoutes.gadget(rule.server, 109).getAsJsonArray("eventsItems").get(0).getAsJsonObject();
        // The bytes the server serves for the event's photo equal the file that was picked.
        assertArrayEquals(Files.readAllBytes(picture.toPath()), image(event));
        shadowOf(events(a)).performItemClick(0);
        await(() -> a.findViewById(R.id.etTitle) != null);
        EditText title = a.findViewById(R.id.etTitle);
        assertEquals("Wine tasting", title.getText().toString());
        title.setText("Wine and cheese");
        shadowOf(a).clickMenuItem(R.id.menu_item_save);
        await(() -> events(a) != null && events(a).getAdapter().getItem(0).toString().startsWith("Wine and cheese"));
        event = BookingRoutes.gadget(rule.server, 109).getAsJsonArray("eventsItems").get(0).getAsJsonObject();
        assertEquals("Wine and cheese", event.get("name").getAsString());
        // Still one event, so the edit changed the existing event rather than adding another.
        assertEquals(1, BookingRoutes.gadget(rule.server, 109).getAsJsonArray("eventsItems").size());
    }

    static ListView events(GadgetActivity a) {
        ListView events = a.findViewById(R.id.lvEvents);
        return events != null && events.getAdapter() != null ? events : null;
    }

    static byte[] image(JsonObject event) throws Exception {
        try (java.io.InputStream in = new java.net.URL(event.getAsJsonObject("photo").get("original").getAsString()
                .replace("/images/", System.getProperty("lannoren.api") + "/images/")).openStream()) {
            return in.readAllBytes();
        }
    }

    static ViewGroup field(GadgetActivity a, int index) {
        // Each child of R.id.llGadget is one form field, in display order.
        return (ViewGroup) ((ViewGroup) a.findViewById(R.id.llGadget)).getChildAt(index);
    }

    static String dialogMessage() {
        // null when no dialog has been shown; otherwise the text of the dialog's standard message
        // view.
        return ShadowDialog.getLatestDialog() == null ? null
                : String.valueOf(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText());
    }

    @Test
    public void aFilledFormIsSentAndKeepsItsName() {
        GadgetActivity a = open(FormEditorMainFragment.class, 110);
        // The form gadget builds eight fields.
        await(() -> ((ViewGroup) a.findViewById(R.id.llGadget)).getChildCount() == 8);
        // The form logic keeps the third field hidden until the matching topic is chosen.
        assertEquals(View.GONE, field(a, 2).getVisibility());
        ((EditText) field(a, 0).getChildAt(1)).setText("Dana");
        ((Spinner) field(a, 1).getChildAt(1)).setSelection(2); // Complaint
        await(() -> field(a, 2).getVisibility() == View.VISIBLE);
        ((EditText) field(a, 2).getChildAt(1)).setText("Cold soup");
        ((CheckBox) field(a, 3).getChildAt(2)).setChecked(true); // Phone
        LocationManager locations = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.52);
        here.setLongitude(13.4);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        field(a, 6).getChildAt(2).performClick(); // my location, answered on the main looper
        // The condition is never true, so this just runs the looper for 100 ms, letting the
        // location answer arrive.
        Host.runUntil(() -> false, 100);
        field(a, 7).findViewById(R.id.btnTime).performClick();
        // The timer field starts at zero.
        assertTrue(((TextView) field(a, 7).findViewById(R.id.tvMessage)).getText().toString().contains("Duration: 00:00:0"));
        a.findViewById(R.id.btnSend).performClick();
        await(() -> a.getString(R.string.data_sent_successfully).equals(dialogMessage()));
        JsonObject result = BookingRoutes.gadget(rule.server, 110).getAsJsonArray("results").get(0).getAsJsonObject();
        // In the results, the field at index i is keyed field[i+1], so the location at index 6 is
        // field[7].
        assertEquals("Dana", result.get("field[1]").getAsString());
        // The select sends the chosen option's id, 22 for Complaint, not its title.
        assertEquals("22", result.get("field[2]").getAsString());
        assertEquals("Cold soup", result.get("field[3]").getAsString());
        assertEquals("42", result.get("field[4][0]").getAsString());
        assertTrue(result.has("field[8][end_at]"));
        assertEquals("52.52", result.get("field[7][latitude]").getAsString());
        assertEquals("Dana", ((EditText) field(a, 0).getChildAt(1)).getText().toString()); // kept after submit
        // After sending, the first field keeps its text while the third is cleared.
        assertEquals("", ((EditText) field(a, 2).getChildAt(1)).getText().toString());
    }

    @Test
    public void aRequiredFieldTheLogicHidesDoesNotBlockSending() {
        // Leaves gadget 110 with two items: a select, and a mandatory textarea that the logic
        // hides.
        rule.server.updateGadget(110, "{\"formEditorItems\": [{\"id\": 2, \"gadgetId\": 110, \"position\": 2, \"elementType\": \"select\", \"title\": \"Topic\", \"options\": [{\"id\": 22, \"title\": \"Complaint\"}]},"
                + " {\"id\": 3, \"gadgetId\": 110, \"position\": 3, \"elementType\": \"textarea\", \"title\": \"What went wrong?\", \"isMandatory\": true}]}");
        // Stores the changed gadget again, so the screen builds from the new items.
        RealmContentManager.INSTANCE.addGadgetToRealm(Realm.getDefaultInstance(), api().getGadget(110, null));
        GadgetActivity a = open(FormEditorMainFragment.class, 110);
        await(() -> ((ViewGroup) a.findViewById(R.id.llGadget)).getChildCount() == 2);
        // The mandatory field starts hidden.
        assertEquals(View.GONE, field(a, 1).getVisibility());
        a.findViewById(R.id.btnSend).performClick();
        await(() -> a.getString(R.string.data_sent_successfully).equals(dialogMessage()));
        // The server stored one result even though the hidden mandatory field is empty.
        assertEquals(1, BookingRoutes.gadget(rule.server, 110).getAsJsonArray("results").size());
    }

    @Test
    public void aMissingRequiredFieldIsRefused() {
        GadgetActivity a = open(FormEditorMainFragment.class, 110);
        await(() -> ((ViewGroup) a.findViewById(R.id.llGadget)).getChildCount() == 8);
        a.findViewById(R.id.btnSend).performClick();
        // The device refuses before sending and shows its error dialog.
        assertEquals(a.getString(R.string.please_fix_errors_and_try_again), dialogMessage());
        assertEquals(View.VISIBLE, field(a, 0).findViewById(R.id.tvError).getVisibility());
        try {
            // Sends only the time field directly through the API; the server answers HTTP 422 with
            // a blank-name error.
            api().formEditorSendRequest(110, Map.of("field[8][start_at]", "1", "field[8][end_at]", "2"));
            fail();
        } catch (RetrofitError e) {
            assertEquals(422, e.getResponse().getStatus());
            assertTrue(e.getBodyAs(ErrorResponse.class).toString(), ((ErrorResponse) e.getBodyAs(ErrorResponse.class)).getError().getMessage().contains("Name can't be blank"));
        }
        // No results key exists for the gadget, so nothing was stored by either attempt.
        assertNull(BookingRoutes.gadget(rule.server, 110).get("results"));
    }
}
