/*
 * Drives the take-away cart through Robolectric against the local test server. Each test first
 * fills the signed-in user's cart through the app's API, then opens the shop from the main screen
 * and taps into the cart. The static helpers add, openShop and rowOf are also used by
 * CheckoutTest, so both test classes depend on how they behave. Assertions read the views' text.
 * Where a change must reach the server, waitFor polls the server's copy of cart 101 until the
 * saved count matches. Each test sets the activity field before it uses row, text or details.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lannoren.appmakerstorenative.AMSApplication;
import com.lannoren.appmakerstorenative.MainActivity;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.ServerRule;
import com.lannoren.appmakerstorenative.data.entity.TakeAwayAddToCartEntity;
import com.lannoren.appmakerstorenative.data.user_realm.UserToken;
import com.lannoren.appmakerstorenative.managers.CartController;
import com.lannoren.server.Host;
import com.lannoren.server.ShopRoutes;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import io.realm.Realm;

/** The cart from the shop's bottom bar: rows, quantities within their limits, unavailable lines, totals with tax. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")
public class CartTest {
    /**
     * This is an instance rule, so JUnit applies a new ServerRule around each test. The ShopRoutes
     * calls reach the rule's server field.
     */
    @Rule
    public final ServerRule server = new ServerRule();
    /**
     * Each test sets this from openShop. row, text and details dereference it, so calling them
     * before it is set throws a NullPointerException.
     */
    Activity activity;

    /**
     * Runs before every test, so the API calls in add and the cart screens use the same token that
     * serverCart passes to ShopRoutes.
     */
    @Before
    public void signIn() {
        UserToken.saveUserToken("demo-token-1");
    }

    /** Puts units of a product (in a size) in the signed-in user's cart, as the product's screen does. */
    static void add(long productId, Long sizeId, int quantity) {
        // Goes straight through the API rather than the product screen. The 101 is the same shop
        // id that serverCart and the Realm checks use. A null sizeId leaves the item without a
        // priced size.
        TakeAwayAddToCartEntity entity = new TakeAwayAddToCartEntity();
        entity.getItem().setProductId(productId);
        entity.getItem().setPricedSizeId(sizeId);
        entity.getItem().setQuantity(quantity);
        AMSApplication.get(org.robolectric.RuntimeEnvironment.getApplication()).getApiComponent().getApi().takeAwayAddToCart(101, entity);
    }

    /** From the app's start: the Shop row, then the bottom bar's button. */
    static Activity openShop(int button) {
        // setup() takes MainActivity through create, start and resume, so its gadget list starts
        // loading. The Shop row is polled for up to 30 s before it is clicked, because clicking a
        // null row would throw.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView gadgets = main.findViewById(R.id.rvGadgets);
        assertTrue(Host.runUntil(() -> rowOf(gadgets, R.id.tvTitle, "Shop") != null, 30000));
        rowOf(gadgets, R.id.tvTitle, "Shop").performClick();
        // The click only records the started Intent, so the TakeAwayActivity is built here from
        // that recorded Intent.
        Intent shop = shadowOf(main).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(TakeAwayActivity.class, shop).setup().get();
        assertTrue(Host.runUntil(() -> rowOf(activity.findViewById(R.id.rvItems), R.id.tvTitle, "Drinks") != null, 10000));
        activity.findViewById(button).performClick();
        // The condition never holds, so this call only lets the tapped screen's pending work run
        // for 100 ms. Its result is ignored.
        Host.runUntil(() -> false, 100);
        return activity;
    }

    /**
     * Returns the first child whose view with the given id has text ending in name, so "Coffee"
     * finds the row titled "Shop Coffee". A null list gives null, so the method can be polled
     * before a screen exists. Rows that are not laid out as children are not found.
     */
    static View rowOf(RecyclerView list, int id, String name) {
        if (list == null) return null;
        // The measure and the layout at 480 by 4000 pixels let the RecyclerView bind its rows as
        // children, so they can be searched.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(id);
            if (title != null && title.getText().toString().endsWith(name)) return list.getChildAt(i);
        }
        return null;
    }

    View row(String name) {
        return rowOf(activity.findViewById(R.id.rvProducts), R.id.take_away_name, name);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Polls the condition for up to 10 s and fails with the given label if it never holds.
     */
    void waitFor(String what, java.util.function.BooleanSupplier condition) {
        assertTrue(what, Host.runUntil(condition, 10000));
    }

    JsonObject serverCart() {
        return ShopRoutes.cart(server.server, 101, "demo-token-1");
    }

    /**
     * Lemonade has 0 remaining, so its row shows as unavailable and adds nothing to the total, yet
     * it still counts: 1 coffee + 2 orange juices + 2 lemonades gives 5. The total 9.50 is coffee
     * 3.50 plus 2 × 3.00. The VAT shown is the share already included: 9.50 × 20 / 120 = 1.58.
     */
    @Test
    public void changesQuantitiesRemovesTheUnavailableAndGoesOnWithTheTotalAndTax() {
        add(2001, 12L, 1);
        add(2002, null, 2);
        add(2003, null, 2);
        ShopRoutes.updateProduct(server.server, 101, 2003, "{\"remainingQuantity\":0}");
        activity = openShop(R.id.btnCart);
        waitFor("cart rows", () -> row("Lemonade") != null);
        assertEquals("Shop Coffee", ((TextView) row("Coffee").findViewById(R.id.take_away_name)).getText().toString());
        assertEquals(View.VISIBLE, row("Lemonade").findViewById(R.id.flUnavailable).getVisibility());
        assertEquals("Total: 9.50 EUR", text(R.id.tvTotal));
        assertEquals("VAT 20.0%: 1.58 EUR", text(R.id.tvTax));
        assertEquals("5", text(R.id.tvCount));

        // One more orange juice adds 3.00, giving 12.50, with included VAT 12.50 / 6 = 2.08.
        // Removing the 3.50 coffee then leaves 9.00.
        row("Orange juice").findViewById(R.id.btnPlus).performClick();
        assertEquals("Total: 12.50 EUR", text(R.id.tvTotal));
        assertEquals("VAT 20.0%: 2.08 EUR", text(R.id.tvTax));
        row("Coffee").findViewById(R.id.take_away_remove_position).performClick();
        waitFor("coffee removed", () -> row("Coffee") == null);
        assertEquals("Total: 9.00 EUR", text(R.id.tvTotal));

        // Confirming the dialog moves on to order processing. By then the server's cart holds only
        // the three orange juices, at 9.00 with 1.50 tax, and the local Realm copy no longer
        // counts any lemonade.
        activity.findViewById(R.id.btnContinue).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("process order", () -> ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentByTag("tag_fragment_process_order") != null);
        JsonObject cart = serverCart();
        assertEquals(3, cart.get("count").getAsInt());
        assertEquals(9.0, cart.get("totalPrice").getAsDouble(), 0.001);
        assertEquals(1.5, cart.get("taxAmount").getAsDouble(), 0.001);
        try (Realm realm = Realm.getDefaultInstance()) {
            assertEquals(0, CartController.getTotalProductCount(realm, 101, 2003));
            assertEquals(3, CartController.getTotalProductCount(realm, 101, 2002));
        }
    }

    /**
     * Lemonade starts at 2 and plus leaves it at 2. Minus on the soup at 2 removes the whole row
     * instead of lowering it to 1. Going back to the product list saves the cart, which the server
     * then counts as the 2 lemonades.
     */
    @Test
    public void keepsQuantitiesWithinTheBaseAndTheStock() {
        add(2005, null, 2);
        add(2003, null, 2);
        activity = openShop(R.id.btnCart);
        waitFor("cart rows", () -> row("Soup") != null);
        row("Lemonade").findViewById(R.id.btnPlus).performClick();
        assertEquals("2", ((TextView) row("Lemonade").findViewById(R.id.tvQuantity)).getText().toString());
        row("Soup").findViewById(R.id.btnMinus).performClick();
        waitFor("soup removed", () -> row("Soup") == null);
        activity.findViewById(R.id.btnProducts).performClick();
        waitFor("saved", () -> serverCart().get("count").getAsInt() == 2);
        assertEquals("2", text(R.id.tvCount));
    }

    /**
     * The second removal is tapped straight after the first, with no wait between them, and the
     * list must still end with exactly the coffee and soup rows. 11.50 is coffee 3.50 plus 2 ×
     * 4.00 soup. One more coffee makes 15.00, and the server then counts 2 coffees and 2 soups.
     */
    @Test
    public void removesTwoRowsOneAfterTheOther() {
        add(2001, 12L, 1);
        add(2002, null, 1);
        add(2003, null, 1);
        add(2005, null, 2);
        activity = openShop(R.id.btnCart);
        waitFor("cart rows", () -> row("Soup") != null);
        row("Orange juice").findViewById(R.id.take_away_remove_position).performClick();
        row("Lemonade").findViewById(R.id.take_away_remove_position).performClick();
        RecyclerView list = activity.findViewById(R.id.rvProducts);
        waitFor("two rows", () -> row("Lemonade") == null && list.getChildCount() == 2);
        assertTrue(row("Coffee") != null && row("Soup") != null);
        assertEquals("Total: 11.50 EUR", text(R.id.tvTotal));
        row("Coffee").findViewById(R.id.btnPlus).performClick();
        assertEquals("Total: 15.00 EUR", text(R.id.tvTotal));
        waitFor("saved", () -> serverCart().get("count").getAsInt() == 4);
    }

    /**
     * The pizza is added with two sub products, and the lemonade's price is set to 0 before the
     * lemonade is added. After the pizza is removed, the soup row must hide its size, and the
     * lemonade row must hide its pack count and show an empty price.
     */
    @Test
    public void rowsBoundAgainShowOnlyTheirOwnLinesSizePackAndPrice() {
        TakeAwayAddToCartEntity pizza = new TakeAwayAddToCartEntity();
        pizza.getItem().setProductId(2004);
        pizza.getItem().setSubProductIds(java.util.List.of(301, 304));
        pizza.getItem().setQuantity(1);
        AMSApplication.get(org.robolectric.RuntimeEnvironment.getApplication()).getApiComponent().getApi().takeAwayAddToCart(101, pizza);
        add(2001, 12L, 1);
        add(2005, null, 2);
        ShopRoutes.updateProduct(server.server, 101, 2003, "{\"price\":0}");
        add(2003, null, 1);
        activity = openShop(R.id.btnCart);
        waitFor("cart rows", () -> row("Lemonade") != null);
        // The pizza goes with its two option rows, so each line below it is shown in the row of the line above it
        row("Pizza").findViewById(R.id.take_away_remove_position).performClick();
        waitFor("pizza removed", () -> row("Pizza") == null);
        assertEquals(View.GONE, row("Soup").findViewById(R.id.take_away_product_size).getVisibility());
        assertEquals(View.GONE, row("Lemonade").findViewById(R.id.tvPiecesInPack).getVisibility());
        assertEquals("", ((TextView) row("Lemonade").findViewById(R.id.take_away_price)).getText().toString());
    }

    /** The rows of the order's details, as "title = value". */
    String details() {
        // Children without a tvTitle are skipped. Each kept row is written as title, " = ", value
        // and a newline, so one contains check can match several consecutive rows.
        StringBuilder out = new StringBuilder();
        android.view.ViewGroup rows = activity.findViewById(R.id.llPricesContainer);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = rows.getChildAt(i).findViewById(R.id.tvTitle), value = rows.getChildAt(i).findViewById(R.id.tvValue);
            if (title != null) out.append(title.getText()).append(" = ").append(value.getText()).append("\n");
        }
        return out.toString();
    }

    /**
     * Coffee 3.50 plus two orange juices at 3.00 makes the 9.50 order, paid with pick-up. The
     * coffee is made out of stock after payment, so buying again restores only the orange juices.
     * The toast then reports one product not added, and the server cart counts 2.
     */
    @Test
    public void showsThePaidOrderWithItsTotalTaxAndCodeAndBuysItAgain() {
        add(2001, 12L, 1);
        add(2002, null, 2);
        activity = openShop(R.id.btnCart);
        waitFor("cart rows", () -> row("Coffee") != null);
        activity.findViewById(R.id.btnContinue).performClick();
        waitFor("process order", () -> activity.findViewById(R.id.btnChooseDeliveryType) != null);
        activity.findViewById(R.id.btnChooseDeliveryType).performClick();
        Host.runUntil(() -> false, 100);
        View chooser = ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container).getView();
        chooser.findViewById(R.id.btnPickupType).performClick();
        chooser.findViewById(R.id.btnContinue).performClick();
        Host.runUntil(() -> false, 100);
        activity.findViewById(R.id.btnContinue).performClick();
        waitFor("paid", () -> activity.findViewById(R.id.tvMessage) != null && text(R.id.tvMessage).equals("Thank you for your order!"));
        ShopRoutes.updateProduct(server.server, 101, 2001, "{\"remainingQuantity\":0}");

        activity.findViewById(R.id.btnOrderHistory).performClick();
        waitFor("history", () -> rowOf(activity.findViewById(R.id.rvOrders), R.id.tvTitle, "Ord #1 (2)") != null);
        View row = rowOf(activity.findViewById(R.id.rvOrders), R.id.tvTitle, "Ord #1 (2)");
        assertTrue(((TextView) row.findViewById(R.id.tvSubtitle)).getText().toString().endsWith("9.50 EUR"));
        assertEquals("Paid", ((TextView) row.findViewById(R.id.tvStatus)).getText().toString());

        row.performClick();
        waitFor("details", () -> activity.findViewById(R.id.llPricesContainer) != null);
        String details = details();
        assertTrue(details, details.contains("Payment: = Invoice\nPickup or delivery = Pick-up\n"));
        assertTrue(details, details.contains("Orange juice (2) = 7.50 EUR\n"));
        assertTrue(details, details.contains("Discount = -1.50 EUR\nIncluding tax = 1.58 EUR\nTOTAL = 9.50 EUR\n"));

        activity.findViewById(R.id.btnQrCode).performClick();
        Host.runUntil(() -> false, 100);
        android.support.v4.app.DialogFragment qr = null;
        // Scans the attached fragments for the QR dialog. If none is found, qr stays null and the
        // next line throws.
        for (android.support.v4.app.Fragment f : ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager().getFragments())
            if (f instanceof com.lannoren.appmakerstorenative.gadgets.poi.QrcodeDialogFragment) qr = (android.support.v4.app.DialogFragment) f;
        assertNotNull(((android.widget.ImageView) qr.getView()).getDrawable());
        qr.dismiss();

        activity.findViewById(R.id.fab).performClick();
        waitFor("cart again", () -> row("Orange juice") != null);
        assertEquals("1 products could not be added", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertNull(row("Coffee"));
        assertEquals(2, serverCart().get("count").getAsInt());
    }
}
