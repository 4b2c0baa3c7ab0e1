/*
 * Exercises the user screens of ShowUserActivity against DemoServer: e-mail and phone sign-in,
 * sign-up with SMS confirmation, password recovery and change, profile editing, access requests to
 * a protected app, and the points list. The activity is started from a headless fragment on a
 * ThemedActivity. setUp clears the static token and the user Realm, because both survive between
 * tests. loadStatus stores the app status in the default Realm. login() or profile() then start
 * ShowUserActivity, and started() builds whichever activity the last recorded intent names.
 * await() idles the main looper and sleeps in turns until its condition holds, failing after ten
 * seconds. Codes, status and user data are set or read through rule.server.
 */
package com.lannoren.appmakerstorenative.fragments.login;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import com.lannoren.appmakerstorenative.AMSApplication;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.ServerRule;
import com.lannoren.appmakerstorenative.ShowUserActivity;
import com.lannoren.appmakerstorenative.ThemedActivity;
import com.lannoren.appmakerstorenative.data.entity.AppCredentials;
import com.lannoren.appmakerstorenative.data.entity.login.LoginModel;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser;
import com.lannoren.appmakerstorenative.data.user_realm.UserToken;
import com.lannoren.appmakerstorenative.managers.RealmUtils;
import io.realm.Realm;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6-13: the users' screens, reached as the home screen reaches them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class UsersTest {
    @Rule public ServerRule rule = new ServerRule();
    private FragmentActivity home;
    private Fragment homeFragment;

    @Before
    public void setUp() {
        UserToken.setStaticToken(null);
        RealmUtils.getUserRealm().executeTransaction(Realm::deleteAll); // the user realm outlives a test
        home = Robolectric.buildActivity(ThemedActivity.class).setup().get();
        homeFragment = new Fragment();
        // commitNow attaches the fragment synchronously, so the start helpers can launch
        // activities from it straight away.
        home.getSupportFragmentManager().beginTransaction().add(homeFragment, "home").commitNow();
    }

    /**
     * The API object the app itself uses; the calls made through it here return their results
     * directly, on the test thread.
     */
    static LannorenApi api() {
        return AMSApplication.get(RuntimeEnvironment.getApplication()).getApiComponent().getApi();
    }

    /** The status as the update service stores it. */
    void loadStatus() {
        // copyToRealmOrUpdate replaces any status stored earlier under the same primary key.
        Realm.getDefaultInstance().executeTransaction(r -> r.copyToRealmOrUpdate(api().getAppStatusRequest()));
    }

    /**
     * Signs in through the API instead of the login screen, then stores the token and user as the
     * app would, so profile screens open signed in.
     */
    void signInDemo() {
        RealmUser user = api().endUserLogin(new LoginModel("demo@example.com", "secret1"));
        UserToken.saveUserToken(user.getToken());
        RealmUser.save(user);
    }

    static void await(BooleanSupplier done) {
        // Each round runs pending main-thread tasks and then checks the condition; the 20 ms sleep
        // gives background threads and the server time to answer.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure.
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    static void awaitToast(String text) {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The activity the last start asked for, created. */
    @SuppressWarnings("unchecked")
    Activity started(Activity from) throws Exception {
        // Takes and removes the next started intent; the class named in its component decides
        // which activity is built.
        Intent intent = shadowOf(from).getNextStartedActivity();
        Activity a = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        // Runs the tasks the new activity posted during setup before the test touches it.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        // Runs whatever the click posted to the main looper before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    Activity login() throws Exception {
        // The login screen reads the status from the default Realm, so it must be stored first.
        loadStatus();
        ShowUserActivity.startWithLogin(homeFragment);
        return started(home);
    }

    @Test
    public void signInWithEmailRemembered() throws Exception {
        Activity login = login();
        View root = login.getWindow().getDecorView();
        click(root, R.id.btnLoginType); // the phone login is the default; this one signs in by e-mail
        type(root, R.id.etLogin, "demo@example.com");
        type(root, R.id.etPassword, "secret1");
        ((CompoundButton) root.findViewById(R.id.chbRememberMe)).setChecked(true);
        click(root, R.id.btnLogin);
        await(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // Clearing the in-memory token means the next read must find it in storage, which is what
        // "remember me" promises.
        UserToken.setStaticToken(null);
        assertEquals("demo-token-1", UserToken.getStaticToken());
        assertEquals("Dana", RealmUser.getUser().getFirstName());
    }

    @Test
    public void signInByPhoneWithChosenCode() throws Exception {
        Activity login = login();
        View root = login.getWindow().getDecorView();
        click(root, R.id.tvPhoneCode);
        // Peeked so the same intent can be handed back with the chooser's result; started()
        // consumes it next.
        Intent chooserIntent = shadowOf(login).peekNextStartedActivity();
        Activity chooser = started(login);
        android.widget.ListView list = (android.widget.ListView) ((FragmentActivity) chooser).getSupportFragmentManager().findFragmentById(R.id.container).getView();
        list.performItemClick(null, 0, 0); // Germany +49
        // Hands the chooser's result back to the login screen, as the system would.
        shadowOf(login).receiveResult(chooserIntent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("+49", ((TextView) root.findViewById(R.id.tvPhoneCode)).getText().toString());
        type(root, R.id.etLogin, "1701234567");
        type(root, R.id.etPassword, "secret1");
        click(root, R.id.btnLogin);
        await(login::isFinishing);
        assertEquals("demo-token-1", UserToken.getStaticToken());
    }

    @Test
    public void wrongPasswordShowsError() throws Exception {
        Activity login = login();
        View root = login.getWindow().getDecorView();
        click(root, R.id.btnLoginType);
        type(root, R.id.etLogin, "demo@example.com");
        type(root, R.id.etPassword, "wrong!");
        click(root, R.id.btnLogin);
        awaitToast("Login or password is incorrect");
        assertFalse(login.isFinishing());
        assertFalse(UserToken.isAuthorized());
    }

    static View dialog(FragmentActivity activity, String tag) {
        return ((Fragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    @Test
    public void signUpConfirmsPhoneBySms() throws Exception {
        Activity login = login();
        View root = login.getWindow().getDecorView();
        click(root, R.id.rbNewCustomer);
        // Choosing a new customer resets the phone code; the wait ends once it reads "+1".
        await(() -> "+1".equals(((TextView) root.findViewById(R.id.tvPhoneCode)).getText().toString()));
        type(root, R.id.etFirstName, "Nora");
        type(root, R.id.etLastName, "New");
        type(root, R.id.etEmail, "nora@example.com");
        type(root, R.id.etPhone, "5550100");
        type(root, R.id.etPassword, "secret9");
        ((CompoundButton) root.findViewById(R.id.switchPrivacyPolicy)).setChecked(true);
        click(root, R.id.btnSubmit);
        awaitToast("Registration is successful");
        Intent confirmIntent = shadowOf(login).peekNextStartedActivity();
        Activity confirm = started(login);
        View c = confirm.getWindow().getDecorView();
        // A wrong code first, to check the refusal.
        type(c, R.id.etCode, "0000");
        click(c, R.id.btnConfirm);
        awaitToast("Code is invalid");
        // The server keeps the SMS code under the full number: code "+1" plus "5550100" gives
        // "+15550100".
        type(c, R.id.etCode, rule.server.code("+15550100"));
        click(c, R.id.btnConfirm);
        await(confirm::isFinishing);
        // The confirmation result goes back to the login screen with no data intent.
        shadowOf(login).receiveResult(confirmIntent, shadowOf(confirm).getResultCode(), null);
        await(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(UserToken.isAuthorized());
        // Signing in through the API with the new credentials shows the account exists on the
        // server.
        assertEquals("Nora", api().endUserLogin(new LoginModel("nora@example.com", "secret9")).getFirstName());
    }

    @Test
    public void forgotPasswordByEmail() throws Exception {
        FragmentActivity login = (FragmentActivity) login();
        click(login.getWindow().getDecorView(), R.id.btnForgotPassword);
        // The recovery dialog is found under the tag LoginFragment.LOGIN.
        View d = dialog(login, LoginFragment.LOGIN);
        // Continuing with the e-mail empty must show the field error.
        click(d, R.id.btnContinue);
        assertEquals("This field can't be empty", ((com.rengwuxian.materialedittext.MaterialEditText) d.findViewById(R.id.etEmail)).getError());
        type(d, R.id.etEmail, "demo@example.com");
        click(d, R.id.btnContinue);
        awaitToast("We have sent you the instructions");
        // The server keeps a recovery code for the address only once the request arrived.
        assertNotNull(rule.server.code("demo@example.com"));
    }

    Activity profile() throws Exception {
        loadStatus();
        signInDemo();
        ShowUserActivity.startShowProfile(homeFragment);
        return started(home);
    }

    @Test
    public void editProfile() throws Exception {
        // profile() signs the demo user in before opening the screen, so the form is prefilled
        // from that account.
        Activity profile = profile();
        View root = profile.getWindow().getDecorView();
        assertEquals("Dana", ((TextView) root.findViewById(R.id.etFirstName)).getText().toString());
        type(root, R.id.etCity, "Berlin");
        click(root, R.id.btnSubmit);
        awaitToast("Profile updated");
        assertTrue(profile.isFinishing());
        // The new city is read back from the server, not from the screen.
        assertEquals("Berlin", api().getLoginUserItem().getCity());
    }

    @Test
    public void editProfileWithoutNetworkLeavesTheScreenFree() throws Exception {
        Activity profile = profile();
        View root = profile.getWindow().getDecorView();
        ConnectivityManager connectivity = (ConnectivityManager) profile.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the connection can be restored after the offline check.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null); // offline: nothing is sent
        click(root, R.id.btnSubmit);
        // Offline, the submit shows no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(connectivity).setActiveNetworkInfo(network); // online, but the server is gone
        // Online again but with nothing listening, so the request itself fails.
        rule.server.stop();
        click(root, R.id.btnSubmit);
        awaitToast("No network connection");
        // The progress dialog from the failed request has been closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void referralLinkAndBirthdateInArabic() throws Exception {
        // an obligatory referral link is a link, and the birthdate goes out as yyyy-MM-dd in a locale with its own digits
        rule.server.updateStatus("{\"endUserFields\":[{\"key\":\"referral_link\",\"isObligatory\":true},{\"key\":\"birthdate\",\"isObligatory\":false}]}");
        // Gives the demo user a stored referral link for the profile screen opened later.
        rule.server.updateUser("demo@example.com", "{\"refLink\":\"https://shop.example/r/dana\"}");
        Locale locale = Locale.getDefault();
        // Arabic is set as the default locale for this test only; the finally block restores the
        // old one so later tests keep theirs.
        Locale.setDefault(new Locale("ar"));
        try {
            View root = login().getWindow().getDecorView();
            click(root, R.id.rbNewCustomer);
            type(root, R.id.etRefLink, "https://shop.example/r/nora");
            type(root, R.id.etPassword, "secret9");
            ((CompoundButton) root.findViewById(R.id.switchPrivacyPolicy)).setChecked(true);
            click(root, R.id.btnSubmit);
            awaitToast("Registration is successful");
            // Submits the untouched profile of the demo user, sending its fields as formatted
            // under the Arabic locale.
            click(profile().getWindow().getDecorView(), R.id.btnSubmit);
            awaitToast("Profile updated");
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void changePassword() throws Exception {
        FragmentActivity profile = (FragmentActivity) profile();
        // The menu item opens the password dialog tagged "password".
        shadowOf(profile).clickMenuItem(R.id.menu_item_change_password);
        shadowOf(Looper.getMainLooper()).idle();
        View d = dialog(profile, "password");
        type(d, R.id.etCurrentPassword, "wrong1");
        type(d, R.id.etNewPassword, "secret2");
        type(d, R.id.etConfirmNewPassword, "secret2");
        click(d, R.id.btnChangePassword);
        // The wrong current password is refused by the server.
        awaitToast("The current password is invalid");
        type(d, R.id.etCurrentPassword, "secret1");
        click(d, R.id.btnChangePassword);
        awaitToast("The password is changed");
        // The token stays the same after the change, and only the new password signs in.
        assertEquals("demo-token-1", api().endUserLogin(new LoginModel("demo@example.com", "secret2")).getToken());
    }

    @Test
    public void requestAccessToProtectedApp() throws Exception {
        // The app is protected and registration is closed.
        rule.server.updateStatus("{\"isProtection\":true,\"canRegister\":false}");
        FragmentActivity login = (FragmentActivity) login();
        View root = login.getWindow().getDecorView();
        // With registration closed, the choice between new and existing customer is hidden.
        assertEquals(View.GONE, root.findViewById(R.id.rgCustomerType).getVisibility());
        click(root, R.id.btnRequestRegistration);
        Fragment loginFragment = login.getSupportFragmentManager().findFragmentById(R.id.container);
        // The access-request dialog is a child fragment of the login fragment, so it is looked up
        // in its child manager.
        View d = ((Fragment) loginFragment.getChildFragmentManager().findFragmentByTag("LoginRequestAccessFragment")).getView();
        // Waits until the captcha picture has loaded from the server.
        await(() -> ((android.widget.ImageView) d.findViewById(R.id.ivCaptcha)).getDrawable() != null);
        type(d, R.id.etEmail, "new@example.com");
        // A wrong answer first, to check the refusal.
        type(d, R.id.etCaptcha, "1");
        click(d, R.id.btnContinue);
        awaitToast("Captcha is invalid");
        // the same picture, answered right
        type(d, R.id.etCaptcha, rule.server.code("captcha"));
        click(d, R.id.btnContinue);
        awaitToast("Your request has been sent");
    }

    @Test
    public void loginLeftBeforeTheCredentialsCome() throws Exception {
        loadStatus();
        ShowUserActivity.startWithLogin(homeFragment);
        synchronized (rule.server) { // the server answers once the login's view is gone (the fragment kept, as under another screen)
            FragmentActivity login = Robolectric.buildActivity(ShowUserActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
            // Detaching removes the fragment's view but keeps the fragment in the manager.
            login.getSupportFragmentManager().beginTransaction().detach(login.getSupportFragmentManager().findFragmentById(R.id.container)).commitNow();
        }
        // AppCredentials is set once the server's answer has been handled.
        await(() -> AppCredentials.getInstance() != null);
        Thread.sleep(200); // the answer, handed to the main looper
        // Runs the delivered answer against the detached fragment; the test passes as long as
        // nothing throws.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pointsListThenLogout() throws Exception {
        // Gadget 101 is stored locally; the points row takes its title, "Shop", from it.
        Realm.getDefaultInstance().executeTransaction(r -> r.copyToRealmOrUpdate(api().getGadget(101, null)));
        FragmentActivity profile = (FragmentActivity) profile();
        shadowOf(profile).clickMenuItem(R.id.menu_item_points);
        shadowOf(Looper.getMainLooper()).idle();
        android.support.v7.widget.RecyclerView rv = profile.findViewById(R.id.rvPoints);
        // Waits until the list holds one row.
        await(() -> rv.getAdapter().getItemCount() == 1);
        // Builds and binds a view holder by hand, so the row's text can be read without a layout
        // pass.
        android.support.v7.widget.RecyclerView.ViewHolder holder = rv.getAdapter().createViewHolder(rv, rv.getAdapter().getItemViewType(0));
        rv.getAdapter().bindViewHolder(holder, 0);
        TextView description = holder.itemView.findViewById(R.id.tvDescription);
        assertEquals("Shop", ((TextView) holder.itemView.findViewById(R.id.tvTitle)).getText().toString());
        // The figures come from the server: 120 earned minus 20 spent leaves 100 available, at a
        // rate of 10 points to 1.0 EUR.
        assertEquals("10 points = 1.0EUR\nEarned points: 120\nSpent points: 20\nAvailable points: 100", description.getText().toString());
        shadowOf(profile).clickMenuItem(R.id.menu_item_logout);
        // Logging out sets the RESULT_LOGOUT result code for the caller.
        assertEquals(ShowUserActivity.RESULT_LOGOUT, shadowOf(profile).getResultCode());
    }
}
