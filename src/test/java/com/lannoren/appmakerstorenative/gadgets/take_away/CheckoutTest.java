/*
 * Runs the checkout that follows the cart, on the same Robolectric setup and test server as
 * CartTest, and reuses its add, openShop and rowOf. setUp leaves each test on the process-order
 * screen with two pizzas, an order total of 19.00, and an out-of-stock lemonade. The private
 * helpers then choose pickup or delivery, add cutlery and a discount, and pick a payment solution
 * by its label. Each test checks the amounts on screen and the order as the server stores it, read
 * through lastOrder. Card, Midtrans and Vipps orders stay unpaid until the test adds the token or
 * payment id to OrderRoutes.PAID.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v7.app.AlertDialog;
import com.lannoren.server.ShopRoutes;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lannoren.appmakerstorenative.AMSApplication;
import com.lannoren.appmakerstorenative.GadgetActivity;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.ServerRule;
import com.lannoren.appmakerstorenative.ThemedActivity;
import com.lannoren.appmakerstorenative.data.entity.AppCredentials;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser;
import com.lannoren.appmakerstorenative.data.user_realm.UserToken;
import com.lannoren.appmakerstorenative.gadgets.take_away.payment.StripeDialogFragment;
import com.lannoren.appmakerstorenative.gadgets.take_away.payment.TakeAwayPaymentFragment;
import com.lannoren.appmakerstorenative.gadgets.take_away.process_order.TakeAwayDeliveryChooserFragment;
import com.lannoren.appmakerstorenative.gadgets.take_away.process_order.TakeAwayProcessOrderFragment;
import com.lannoren.server.Host;
import com.lannoren.server.OrderRoutes;
import com.midtrans.sdk.corekit.core.MidtransSDK;
import com.midtrans.sdk.corekit.models.snap.TransactionResult;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.realm.Realm;

/** Checkout from the cart: delivery to a saved address, options, discount, and the payment branches. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")
public class CheckoutTest {
    @Rule
    public final ServerRule server = new ServerRule();
    /**
     * Passed as the request code when the test hands a card token to the top fragment's
     * onActivityResult.
     */
    private static final int STRIPE = 784583;
    private TakeAwayActivity activity;
    private LannorenApi api;

    /** From the app's start, signed in: the cart (two pizzas, and a lemonade now out of stock) goes on to the checkout. */
    @Before
    public void setUp() {
        UserToken.saveUserToken("demo-token-1");
        // The app's credentials are fetched from the server and stored in the default Realm before
        // any screen opens.
        api = AMSApplication.get(RuntimeEnvironment.getApplication()).getApiComponent().getApi();
        AppCredentials credentials = api.getAppCredentials();
        Realm.getDefaultInstance().executeTransaction(realm -> realm.copyToRealm(credentials));
        CartTest.add(2004, null, 2);
        CartTest.add(2003, null, 1);
        // The lemonade is made unavailable. As in CartTest, continuing with an unavailable line
        // opens a dialog, whose positive button is pressed below.
        ShopRoutes.updateProduct(server.server, 101, 2003, "{\"remainingQuantity\":0}");
        activity = (TakeAwayActivity) CartTest.openShop(R.id.btnCart);
        waitFor("cart rows", () -> CartTest.rowOf(view(R.id.rvProducts), R.id.take_away_name, "Pizza") != null);
        view(R.id.btnContinue).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("process order", () -> top() instanceof TakeAwayProcessOrderFragment);
        // Gives the process-order screen another 200 ms once it is on top.
        Host.runUntil(() -> false, 200);
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void waitFor(String what, java.util.function.BooleanSupplier condition) {
        assertTrue(what, Host.runUntil(condition, 10000));
    }

    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Takes the last order in the server's list for the token. With no orders the index is -1 and
     * get throws.
     */
    private JsonObject lastOrder() {
        com.google.gson.JsonArray orders = OrderRoutes.orders(server.server, "demo-token-1");
        return orders.get(orders.size() - 1).getAsJsonObject();
    }

    /**
     * type is a button id in the chooser, R.id.btnPickupType or R.id.btnDeliveryType. Only the
     * delivery type goes through creating an address.
     */
    private void chooseDelivery(int type) {
        view(R.id.btnChooseDeliveryType).performClick();
        Host.runUntil(() -> false, 100);
        View chooser = top().getView();
        assertTrue(top() instanceof TakeAwayDeliveryChooserFragment);
        chooser.findViewById(type).performClick();
        if (type == R.id.btnDeliveryType) {
            // A new address, saved with the user's delivery locations and chosen
            chooser.findViewById(R.id.btnCreateLocation).performClick();
            // The address form is started for a result. It is built from the recorded Intent, and
            // its result code and Intent are fed back with receiveResult.
            Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
            ThemedActivity form = Robolectric.buildActivity(ThemedActivity.class, request).setup().get();
            int[] fields = {R.id.etTitle, R.id.etAddress, R.id.etCity, R.id.etZip};
            String[] values = {"Home", "Main St 1", "Berlin", "10115"};
            for (int i = 0; i < fields.length; i++) ((TextView) form.findViewById(fields[i])).setText(values[i]);
            shadowOf(form).clickMenuItem(R.id.action_save);
            waitFor("saved", form::isFinishing);
            shadowOf(activity).receiveResult(request, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
            // A single location on the server afterwards shows that the form's save went through
            // the API.
            assertEquals(1, api.getDeliveryLocations().size());
        }
        chooser.findViewById(R.id.btnContinue).performClick();
        Host.runUntil(() -> false, 100);
        assertTrue(top() instanceof TakeAwayProcessOrderFragment);
    }

    /** Cutlery (0.50) and the Student discount (10 % of the cart) */
    private void cutleryAndStudentDiscount() {
        ((Spinner) ((View) view(R.id.llDropDowns)).findViewById(R.id.spinner)).setSelection(1);
        // Position 1 of the first dropdown is the cutlery, and position 1 of the discount spinner
        // is the Student discount. 10 % of the 19.00 cart gives the -1.90 shown.
        Host.runUntil(() -> false, 100);
        view(R.id.btnAdditionalDiscount).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity chooser = Robolectric.buildActivity(GadgetActivity.class, request).setup().get();
        ((Spinner) chooser.findViewById(R.id.spinnerDiscounts)).setSelection(1);
        chooser.findViewById(R.id.btnApply).performClick();
        shadowOf(activity).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        assertEquals("-1.90 EUR", text(R.id.tvAdditionalDiscount));
    }

    /**
     * Selects the spinner entry whose label equals solution. If several match, the last one wins.
     * With no match the current selection stays, and continue pays with it.
     */
    private void pay(String solution) {
        Spinner spinner = view(R.id.spinnerPaymentSolution);
        for (int i = 0; i < spinner.getCount(); i++) if (spinner.getItemAtPosition(i).toString().equals(solution)) spinner.setSelection(i);
        view(R.id.btnContinue).performClick();
        Host.runUntil(() -> false, 100);
    }

    /**
     * The cart's 19.00 plus 4.50 delivery gives 23.50. Adding 0.50 cutlery and taking off the 1.90
     * discount gives 22.10, which the server also stores as the paid order's total. The server's
     * cart is empty afterwards.
     */
    @Test
    public void deliversToASavedAddressWithOptionsAndDiscountAndPaysByInvoice() {
        assertEquals("19.00 EUR", text(R.id.tvOrderTotal));

        chooseDelivery(R.id.btnDeliveryType);
        assertEquals("Address: Main St 1, 10115, Berlin", text(R.id.tvFixedAddress));
        assertEquals("4.50 EUR", text(R.id.tvDeliveryPrice));
        assertEquals("23.50 EUR", text(R.id.tvTotalPay));

        cutleryAndStudentDiscount();
        assertEquals("22.10 EUR", text(R.id.tvTotalPay));

        pay("Invoice");
        waitFor("paid", () -> view(R.id.tvMessage) != null && text(R.id.tvMessage).equals("Thank you for your order!"));
        JsonObject order = lastOrder();
        assertEquals("paid", order.get("status").getAsString());
        assertEquals("delivery", order.get("deliveryType").getAsString());
        assertEquals("Main St 1", order.getAsJsonObject("deliveryLocation").get("address").getAsString());
        assertEquals(22.10, order.get("totalPrice").getAsDouble(), 0.001);
        assertEquals(0, api.takeAwayShowCartItems(101, null).getItems().size());

        view(R.id.btnOrderHistory).performClick();
        waitFor("history", () -> CartTest.rowOf(view(R.id.rvOrders), R.id.tvTitle, "Ord #1 (1)") != null);
        View row = CartTest.rowOf(view(R.id.rvOrders), R.id.tvTitle, "Ord #1 (1)");
        assertTrue(((TextView) row.findViewById(R.id.tvSubtitle)).getText().toString().endsWith("22.10 EUR"));
        assertEquals(activity.getString(R.string.order_status_paid), ((TextView) row.findViewById(R.id.tvStatus)).getText().toString());
    }

    /**
     * The first token is refused because OrderRoutes.PAID does not hold it yet, and the order
     * stays unpaid. Once the token is added, the same result pays the order at 19.0, the cart
     * total, with nothing added for pickup.
     */
    @Test
    public void aCardPaymentStaysUnpaidUntilTheBillingServiceAnswersPaid() {
        chooseDelivery(R.id.btnPickupType);
        pay("Card (Stripe)");
        waitFor("card dialog", () -> activity.getSupportFragmentManager().findFragmentByTag(StripeDialogFragment.class.getSimpleName()) != null);
        assertEquals("unpaid", lastOrder().get("status").getAsString());

        // The card's token, as the Stripe dialog hands it back
        Intent token = new Intent().putExtra("stripe_token_arg", "tok_demo");
        top().onActivityResult(STRIPE, Activity.RESULT_OK, token);
        String failed = activity.getString(R.string.take_away_error_payment_error);
        waitFor("refused", () -> text(R.id.tvMessage).equals(failed));
        assertEquals("unpaid", lastOrder().get("status").getAsString());

        OrderRoutes.PAID.add("tok_demo");
        top().onActivityResult(STRIPE, Activity.RESULT_OK, token);
        waitFor("paid", () -> text(R.id.tvMessage).equals("Thank you for your order!"));
        assertEquals("paid", lastOrder().get("status").getAsString());
        assertEquals(19.0, lastOrder().get("totalPrice").getAsDouble(), 0.001);
    }

    /**
     * RealmUser.save stores the logged-in user before Points is chosen. The first point account's
     * available points are expected to be 100 - 19 after the 19.00 order.
     */
    @Test
    public void pointsPayAnOrderOnePointPerEuro() {
        RealmUser.save(api.getLoginUserItem());
        chooseDelivery(R.id.btnPickupType);
        pay("Points");
        waitFor("paid", () -> view(R.id.tvMessage) != null && text(R.id.tvMessage).equals("Thank you for your order!"));
        assertEquals("paid", lastOrder().get("status").getAsString());
        assertEquals(100 - 19, api.getLoginUserItem().getPointDetails().get(0).getAvailable());

        // Back on the payment screen returns to the shop's products.
        activity.onBackPressed();
        waitFor("products", () -> top() instanceof TakeAwayMainFragment);
    }

    /**
     * Pickup with cutlery and the discount gives 19.00 + 0.50 - 1.90 = 17.60, which must reach
     * PayPal as the string "17.60". Backing out of PayPal's activity returns a result that the
     * screen shows as canceled, and the order stays unpaid.
     */
    @Test
    public void payPalIsAskedForTheOrderTotalAndComesBackCanceled() throws Exception {
        chooseDelivery(R.id.btnPickupType);
        // the order's total (17.60, not exact in binary) differs from the cart's sum (19.00)
        cutleryAndStudentDiscount();
        assertEquals("17.60 EUR", text(R.id.tvTotalPay));
        pay("PayPal");
        waitFor("paypal", () -> shadowOf(activity).peekNextStartedActivityForResult().intent.hasExtra(PaymentActivity.EXTRA_PAYMENT));
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        PayPalPayment payment = request.getParcelableExtra(PaymentActivity.EXTRA_PAYMENT);
        assertEquals("17.60", payment.toJSONObject().getString("amount"));
        Activity paypal = Robolectric.buildActivity(PaymentActivity.class, request).setup().get();
        paypal.onBackPressed();
        shadowOf(activity).receiveResult(request, shadowOf(paypal).getResultCode(), shadowOf(paypal).getResultIntent());
        String canceled = activity.getString(R.string.take_away_error_payment_canceled);
        waitFor("canceled", () -> text(R.id.tvMessage).equals(canceled));
        assertEquals("unpaid", lastOrder().get("status").getAsString());
    }

    /** The order stays unpaid until its payment service reports it paid (a test puts its payment's id in PAID); the history then shows it paid. */
    private void paidOnceReported() {
        // lastOrder is read twice: first to check the status, then for the paymentId that marks
        // the order paid before the history opens.
        assertEquals("unpaid", lastOrder().get("status").getAsString());
        OrderRoutes.PAID.add(lastOrder().get("paymentId").getAsString());
        view(R.id.btnOrderHistory).performClick();
        waitFor("history", () -> CartTest.rowOf(view(R.id.rvOrders), R.id.tvTitle, "Ord #1 (1)") != null);
        View row = CartTest.rowOf(view(R.id.rvOrders), R.id.tvTitle, "Ord #1 (1)");
        assertEquals(activity.getString(R.string.order_status_paid), ((TextView) row.findViewById(R.id.tvStatus)).getText().toString());
    }

    @Test
    public void midtransIsAskedForTheOrderTotalAndPaysOnlyWhenItReportsIt() {
        // nextStatus makes the Midtrans payment report failure. The message carries the amount as
        // 17.6 for order 1, and the order is paid only once its payment id is reported.
        MidtransSDK.nextStatus = TransactionResult.STATUS_FAILED;
        chooseDelivery(R.id.btnPickupType);
        cutleryAndStudentDiscount();
        assertEquals("17.60 EUR", text(R.id.tvTotalPay));
        pay("Midtrans");
        waitFor("failed", () -> view(R.id.tvMessage) != null && text(R.id.tvMessage).endsWith("Payment failed for order 1, amount 17.6"));
        paidOnceReported();
    }

    @Test
    public void vippsIsAskedForTheOrderTotalAndPaysOnlyWhenItReportsIt() {
        // Registers a package named TakeAwayPaymentFragment.VIPPS_PACKAGE with Robolectric's
        // package manager. The app can then find it installed, and Vipps is started with a data
        // Uri whose amount parameter is the 19.0 total. A canceled result shows the canceled
        // message at once, with no wait.
        PackageInfo vipps = new PackageInfo();
        vipps.packageName = TakeAwayPaymentFragment.VIPPS_PACKAGE;
        vipps.applicationInfo = new ApplicationInfo();
        vipps.applicationInfo.packageName = vipps.packageName;
        shadowOf(activity.getPackageManager()).installPackage(vipps);
        chooseDelivery(R.id.btnPickupType);
        pay("Vipps");
        waitFor("vipps", () -> shadowOf(activity).peekNextStartedActivityForResult().intent.getData() != null);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("19.0", request.getData().getQueryParameter("amount"));
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.take_away_error_payment_canceled), text(R.id.tvMessage));
        paidOnceReported();
    }
}
