/*
 * Robolectric tests of the home screen and the screens it opens, run against the test server
 * reached through ServerRule. launch builds MainActivity and waits until the gadget list shows
 * more than ten titled rows and GadgetUpdateService has stopped; titles reads the rows' titles.
 * Most tests call launch, some after first changing the server's status or users. Together they
 * cover the list's order and layout, taps on gadgets and banners, the menu, search, sign-in states
 * and a start with the server stopped.
 */
package com.lannoren.appmakerstorenative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.data.realm.RealmAppStatus;
import com.lannoren.appmakerstorenative.data.realm.RealmGadget;
import com.lannoren.appmakerstorenative.data.user_realm.UserToken;
import com.lannoren.appmakerstorenative.fragments.GadgetListFragment;
import com.lannoren.appmakerstorenative.fragments.login.LoginFragment;
import com.lannoren.appmakerstorenative.fragments.login.PhoneConfirmFragment;
import com.lannoren.appmakerstorenative.fragments.privacy_policy.PrivacyPolicyFragment;
import com.lannoren.appmakerstorenative.gadgets.blog.BlogMainFragment;
import com.lannoren.appmakerstorenative.gadgets.booking.BookingMainFragment;
import com.lannoren.appmakerstorenative.gadgets.information.InformationMainFragment;
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayActivity;
import com.lannoren.appmakerstorenative.managers.BannerSwitcher;
import com.lannoren.appmakerstorenative.utils.AppContentSettings;
import com.lannoren.server.Host;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The h3000dp qualifier gives a very tall screen, so the RecyclerView lays out enough rows at once
 * for titles, which reads only attached children, to see more than ten.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")
public class HomeScreenTest {
    @Rule
    public final ServerRule server = new ServerRule();

    /**
     * The policy text the privacy dialogs are expected to show, both from the menu and at a first
     * run with the server stopped.
     */
    private static final String POLICY = "We keep your data only to run your account.";

    /**
     * Shared with NotificationsTest. It fails the calling test if the list is not ready within
     * 30000 ms, and otherwise returns the running activity.
     */
    static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rvGadgets);
        // each gadget the update stores reloads the content, and the banners start again from the first
        assertTrue(Host.runUntil(() -> titles(list).size() > 10 && !Host.running(GadgetUpdateService.class), 30000));
        return activity;
    }

    /**
     * Titles of the attached rows in display order. A child without a tvTitle is skipped, so an
     * index here can be smaller than the child's index in the list.
     */
    static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.tvTitle);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    @Test
    public void launchShowsTheServersGadgetsInTheirOrder() {
        MainActivity activity = launch();
        List<String> shown = titles(activity.findViewById(R.id.rvGadgets));
        try (Realm realm = Realm.getDefaultInstance()) {
            // Only stored gadgets with isSub false, ordered by position, are compared; the first
            // two must match the first two shown titles.
            List<RealmGadget> stored = realm.where(RealmGadget.class).equalTo("isSub", false).sort("position").findAll();
            assertEquals(stored.get(0).getTitle(), shown.get(0));
            assertEquals(stored.get(1).getTitle(), shown.get(1));
        }
    }

    @Test
    public void theThemeChoosesTheListLayout() {
        server.server.updateStatus("{\"appContent\":{\"mobileTheme\":\"theme2\"}}");
        // This first activity only triggers the content download; it is not checked.
        Robolectric.buildActivity(MainActivity.class).setup();
        // the first launch stores the content; the home screen built after it takes its theme
        assertTrue(Host.runUntil(() -> "theme2".equals(AppContentSettings.getInstance().getMobileTheme()), 20000));
        MainActivity activity = launch();
        RecyclerView list = activity.findViewById(R.id.rvGadgets);
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
    }

    @Test
    public void tappingAGadgetOpensItsScreen() {
        MainActivity activity = launch();
        RecyclerView list = activity.findViewById(R.id.rvGadgets);
        // The 1 added to the title's index assumes a single untitled child before the titled rows,
        // since titles skips such children.
        list.getChildAt(1 + titles(list).indexOf("Booking")).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GadgetActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(BookingMainFragment.class.getName(), started.getStringExtra(ThemedActivity.EXTRA_FRAGMENT));
        // gadget_id is read as a long from the argument bundle, and 108 is the id expected for the
        // Booking gadget.
        assertEquals(108, started.getBundleExtra(ThemedActivity.EXTRA_ARGS).getLong("gadget_id"));
    }

    @Test
    public void theMenuSharesShowsThePolicyAndOpensTheProfile() {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.menu_item_share);
        // The share item starts a chooser, so the share intent itself is read from the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Try the Demo Shop app! https://play.google.com/store/apps/details?id=" + activity.getPackageName(),
                share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.menu_item_info);
        // The dialog may appear after the click returns. The result of this wait is unused, and
        // the lookup and cast below fail if the dialog never came.
        Host.runUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(PrivacyPolicyFragment.TAG) != null, 5000);
        DialogFragment policy = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(PrivacyPolicyFragment.TAG);
        assertEquals(POLICY, ((TextView) policy.getDialog().findViewById(android.R.id.message)).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.menu_item_profile);
        assertEquals(ShowUserActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theSearchListsTheServersHits() {
        Intent query = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Booking");
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, query).setup().get();
        ListView results = activity.findViewById(R.id.lvResults);
        assertTrue(Host.runUntil(() -> results.getCount() > 0, 10000));
        shadowOf(results).performItemClick(0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookingMainFragment.class.getName(), started.getStringExtra(ThemedActivity.EXTRA_FRAGMENT));
    }

    @Test
    public void aSearchHitOpensTheProduct() {
        // Unlike the search above, this one runs after launch has stored the home content.
        launch();
        Intent query = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "pizza");
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, query).setup().get();
        ListView results = activity.findViewById(R.id.lvResults);
        assertTrue(Host.runUntil(() -> results.getCount() > 0, 10000));
        assertEquals("Pizza", results.getItemAtPosition(0).toString());
        shadowOf(results).performItemClick(0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Robolectric only records started intents, so the recorded one is used to build the
        // product's TakeAwayActivity for real.
        TakeAwayActivity shop = Robolectric.buildActivity(TakeAwayActivity.class, started).setup().get();
        // Waits for the scroll view to exist and for its tvTitle to read Pizza, the product the
        // hit named.
        assertTrue(Host.runUntil(() -> shop.findViewById(R.id.scrollView) != null
                && "Pizza".equals(((TextView) shop.findViewById(R.id.scrollView).findViewById(R.id.tvTitle)).getText().toString()), 10000));
    }

    @Test
    public void aBannerTapOpensItsLink() {
        MainActivity activity = launch();
        // launch waits for the update to finish, which leaves the banners at their first one; this
        // tap expects that first banner.
        activity.findViewById(R.id.free_banner).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/sale", started.getDataString());

        // The next banners open an item of a gadget, then a gadget.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(BannerSwitcher.SWITCH_DELAY_MS));
        // Idling the main looper for one SWITCH_DELAY_MS moves the switcher on to the next banner
        // before each of these taps.
        activity.findViewById(R.id.free_banner).performClick();
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(InformationMainFragment.class.getName(), started.getStringExtra(ThemedActivity.EXTRA_FRAGMENT));
        // ARG_ITEM_ID is read as a long from the arguments; the second banner is expected to name
        // item 1.
        assertEquals(1, started.getBundleExtra(ThemedActivity.EXTRA_ARGS).getLong(GadgetTransactionImpl.ARG_ITEM_ID));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(BannerSwitcher.SWITCH_DELAY_MS));
        activity.findViewById(R.id.free_banner).performClick();
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BlogMainFragment.class.getName(), started.getStringExtra(ThemedActivity.EXTRA_FRAGMENT));
    }

    @Test
    public void aSignedInUserWhoNoLongerExistsIsLoggedOut() {
        UserToken.saveUserToken("demo-token-1");
        // The server no longer has the account behind the token, and the app is expected to notice
        // this after launching and sign out.
        server.server.deleteUser("demo@example.com");
        launch();
        assertTrue(Host.runUntil(() -> !UserToken.isAuthorized(), 10000));
    }

    @Test
    public void aSignedInUserWithAnUnconfirmedPhoneIsAskedToConfirmIt() {
        UserToken.saveUserToken("demo-token-1");
        server.server.updateUser("demo@example.com", "{\"isSmsConfirmation\":true}");
        MainActivity activity = launch();
        // getNextStartedActivity takes one recorded intent per call, so the poll skips past any
        // other screens started before the phone confirmation.
        assertTrue(Host.runUntil(() -> {
            Intent started = shadowOf(activity).getNextStartedActivity();
            return started != null && PhoneConfirmFragment.class.getName().equals(started.getStringExtra(ThemedActivity.EXTRA_FRAGMENT));
        }, 10000));
        assertTrue(UserToken.isAuthorized());
    }

    @Test
    public void withTheServerDownTheStoredHomeScreenShows() {
        // This first launch, with the server up, stores the home content that the second launch
        // has to show without it.
        launch();
        server.server.stop();
        List<Throwable> crashes = new ArrayList<>(); // on a device, one ends the app
        // Exceptions left uncaught on this thread are collected instead of ending the run, so they
        // can be asserted on together afterwards.
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        launch();
        boolean[] updated = {false}; // a later start's receiver is the one told
        // A fresh update start with its own receiver, so the test can tell when the attempt
        // against the stopped server has ended.
        GadgetUpdateService.Companion.start(RuntimeEnvironment.getApplication(), new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                updated[0] = true;
            }
        });
        assertTrue(Host.runUntil(() -> updated[0], 10000));
        // Reset before asserting, so the handler does not stay on the thread after this test.
        Thread.currentThread().setUncaughtExceptionHandler(null);
        assertEquals(List.of(), crashes);
        // the first-run policy dialog shows the stored server text
        assertEquals(POLICY, ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void loggingOutOfAProtectedAppShowsTheLoginAndSigningInTheHomeScreen() {
        // The app is marked protected on the server, so it is expected to require sign-in.
        server.server.updateStatus("{\"isProtection\":true}");
        GadgetUpdateService.Companion.start(RuntimeEnvironment.getApplication(), null);
        // The update is run and awaited first, so the stored status already says protected when
        // MainActivity starts.
        assertTrue(Host.runUntil(() -> RealmAppStatus.getInstance().isProtection(), 10000));
        UserToken.saveUserToken("demo-token-1");
        server.server.updateUser("demo@example.com", "{\"token\":\"demo-token-2\"}"); // the app's token is no longer known
        // Built directly rather than through launch, whose wait for more than ten rows would fail
        // while the login shows.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Host.runUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoginFragment, 10000));
        View root = activity.getWindow().getDecorView();
        ((TextView) root.findViewById(R.id.etLogin)).setText("demo@example.com");
        ((TextView) root.findViewById(R.id.etPassword)).setText("secret1");
        root.findViewById(R.id.btnLogin).performClick();
        // Signing in is expected to put GadgetListFragment in the container and fill the list
        // within 20000 ms.
        assertTrue(Host.runUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof GadgetListFragment
                && titles(activity.findViewById(R.id.rvGadgets)).size() > 10, 20000));
    }
}
