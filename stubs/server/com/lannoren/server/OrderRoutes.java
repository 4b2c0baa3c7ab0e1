/*
 * Checkout of the shop gadget (take_away) on the stand-in server: a cart becomes an order, and the order is settled.
 * Prefix G = A + "/gadgets/{g}/take_away/cart"; the owner (user or api_session_token) as in ShopRoutes.
 *   POST G/process.json (form) payment_type (one of the gadget's settings.paymentSolutions), delivery_type pick_up|delivery,
 *       delivery_location_id (one of the user's saved locations; delivery adds settings.deliveryPrice), discount_id
 *       (settings.discounts {id,name,percent}), drop_downs[id]=optionId (settings.takeAwayDropDowns; obligatory ones
 *       that apply are required, delivery-related ones apply to delivery only), custom_fields[id]=text
 *       (settings.customOrderFields; obligatory ones required), text_block -> {}; 422 otherwise. The order
 *       (ShopRoutes.placeOrder, status "unpaid") gets paymentSolution, deliveryType, deliveryLocation, deliveryPrice,
 *       discount, discountAmount, customOptions [{optionName,price}], customFields [{title,value}], textBlock and
 *       totalPrice = cart total - discount + options + delivery (taxAmount of it, tax included).
 *   The owner's last unpaid order of the payment type is settled (status "paid") by:
 *   POST G/request_invoice.json;  POST G/purchase/points.json (signed in; costs ceil(totalPrice / settings.amountForPoints)
 *       of the user's pointDetails for the gadget, 422 when fewer are available);
 *   POST G/confirm.json identifier (PayPal) and POST G/purchase/stripe.json stripe_token: billing stand-ins, 402 and
 *       the order stays unpaid unless a test has put the identifier or token in PAID.
 *   GET G/midtrans/token.json -> {token,client_key,order_id} (paymentId = token);  POST G/purchase/vipps.json -> {url (with
 *       orderId and amount = totalPrice),orderId} (paymentId = orderId): these services tell the shop of a payment themselves, so
 *       the order stays unpaid until a test puts its paymentId in PAID; the history then shows it paid (reported).
 *   A paid order's lines leave the cart (ShopRoutes.paid); until then the payment screen reads them there.
 */
package com.lannoren.server;

import com.google.gson.*;
import java.util.*;

public final class OrderRoutes {
    static final String G = DemoServer.A + "/gadgets/{g}/take_away/cart";
    /** Payment ids and card tokens the billing stand-ins answer paid for; empty at each start. */
    public static final Set<String> PAID = Collections.synchronizedSet(new HashSet<>());
    final DemoServer s;

    private OrderRoutes(DemoServer s) { this.s = s; }

    static void register(DemoServer s) {
        OrderRoutes o = new OrderRoutes(s);
        PAID.clear();
        s.on("POST", G + "/process.json", o::process);
        s.on("POST", G + "/request_invoice.json", r -> o.settle(o.unpaid(r, "invoice")));
        s.on("POST", G + "/purchase/points.json", o::points);
        s.on("POST", G + "/confirm.json", r -> o.billed(r, "paypal", "identifier"));
        s.on("POST", G + "/purchase/stripe.json", r -> o.billed(r, "stripe", "stripe_token"));
        s.on("GET", G + "/midtrans/token.json", r -> {
            JsonObject order = o.unpaid(r, "midtrans"), t = DemoServer.obj("token", "snap-" + order.get("id"));
            t.addProperty("client_key", "demo-client-key");
            t.addProperty("order_id", order.get("id").getAsString());
            order.add("paymentId", t.get("token"));
            return t;
        });
        s.on("POST", G + "/purchase/vipps.json", r -> {
            JsonObject order = o.unpaid(r, "vipps"), v = DemoServer.obj("url", "vipps://pay?orderId=" + order.get("id") + "&amount=" + order.get("totalPrice"));
            v.addProperty("orderId", order.get("id").getAsString());
            order.add("paymentId", v.get("orderId"));
            return v;
        });
    }

    String owner(DemoServer.Req r) {
        String key = s.shop.owner(r, r.body.has("api_session_token") ? DemoServer.str(r.body, "api_session_token") : r.query.get("api_session_token"));
        if (key == null || key.isEmpty()) throw new DemoServer.Fail(401, "Sign in first");
        return key;
    }

    static JsonArray list(JsonObject settings, String key) {
        return settings.has(key) && settings.get(key).isJsonArray() ? settings.getAsJsonArray(key) : new JsonArray();
    }

    static JsonObject byId(JsonArray list, String id) {
        for (JsonElement e : list) if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        return null;
    }

    /** One of the user's saved delivery locations. */
    JsonObject location(DemoServer.Req r, String id) {
        JsonObject l = byId(s.locations.getOrDefault(r.user().get("id").getAsLong(), new JsonArray()), id);
        if (l == null) throw new DemoServer.Fail(422, "Choose one of your delivery addresses");
        return l;
    }

    Object process(DemoServer.Req r) {
        long g = r.id("g");
        String key = owner(r), payment = DemoServer.str(r.body, "payment_type"), type = DemoServer.str(r.body, "delivery_type");
        JsonObject settings = s.gadget(g).getAsJsonObject("settings"), f = DemoServer.obj("paymentSolution", payment);
        boolean takes = false;
        for (JsonElement e : list(settings, "paymentSolutions")) takes |= DemoServer.str(e.getAsJsonObject(), "value").equals(payment);
        if (!takes) throw new DemoServer.Fail(422, "The shop takes no payment by " + payment);
        f.addProperty("deliveryType", type);
        double extra = 0;
        if (type.equals("delivery")) {
            f.add("deliveryLocation", location(r, DemoServer.str(r.body, "delivery_location_id")));
            extra += ShopRoutes.num(settings, "deliveryPrice");
            f.addProperty("deliveryPrice", ShopRoutes.num(settings, "deliveryPrice"));
        } else if (!type.equals("pick_up")) throw new DemoServer.Fail(422, "Choose pickup or delivery");
        JsonArray options = new JsonArray(), fields = new JsonArray();
        for (JsonElement e : list(settings, "takeAwayDropDowns")) {
            JsonObject d = e.getAsJsonObject();
            String chosen = DemoServer.str(r.body, "drop_downs[" + d.get("id") + "]");
            if (type.equals("pick_up") && DemoServer.bool(d, "isDeliveryRelated")) continue;
            if (chosen.isEmpty()) {
                if (DemoServer.bool(d, "isObligatory")) throw new DemoServer.Fail(422, "Choose " + DemoServer.str(d, "name"));
                continue;
            }
            JsonObject option = byId(list(d, "options"), chosen);
            if (option == null) throw new DemoServer.Fail(422, "No such option of " + DemoServer.str(d, "name"));
            JsonObject o = DemoServer.obj("optionName", DemoServer.str(d, "name") + ": " + DemoServer.str(option, "option"));
            o.addProperty("price", ShopRoutes.num(option, "price"));
            options.add(o);
            extra += ShopRoutes.num(option, "price");
        }
        for (JsonElement e : list(settings, "customOrderFields")) {
            JsonObject c = e.getAsJsonObject();
            String value = DemoServer.str(r.body, "custom_fields[" + c.get("id") + "]").trim();
            if (value.isEmpty() && DemoServer.bool(c, "isObligatory")) throw new DemoServer.Fail(422, DemoServer.str(c, "title") + " can't be blank");
            if (value.isEmpty()) continue;
            JsonObject o = DemoServer.obj("title", c.get("title"));
            o.addProperty("value", value);
            fields.add(o);
        }
        f.add("customOptions", options);
        f.add("customFields", fields);
        JsonObject cart = s.shop.cartOrder(g, key);
        double total = ShopRoutes.num(cart, "totalPrice"), discount = 0, tax = ShopRoutes.num(cart, "taxPercent");
        if (!DemoServer.str(r.body, "discount_id").isEmpty()) {
            JsonObject d = byId(list(settings, "discounts"), DemoServer.str(r.body, "discount_id"));
            if (d == null) throw new DemoServer.Fail(422, "No such discount");
            discount = ShopRoutes.round(total * ShopRoutes.num(d, "percent") / 100);
            f.add("discount", d);
            f.addProperty("discountAmount", discount);
        }
        double pay = ShopRoutes.round(total - discount + extra);
        f.addProperty("totalPrice", pay);
        f.addProperty("taxAmount", ShopRoutes.round(pay * (1 - 1 / (1 + tax / 100))));
        if (!DemoServer.str(r.body, "text_block").isEmpty()) f.add("textBlock", r.body.get("text_block"));
        s.shop.placeOrder(g, key, f);
        return new JsonObject();
    }

    /** The owner's last order waiting to be paid by the payment type. */
    JsonObject unpaid(DemoServer.Req r, String payment) {
        JsonArray mine = s.shop.orders.getOrDefault(owner(r), new JsonArray());
        for (int i = mine.size() - 1; i >= 0; i--) {
            JsonObject o = mine.get(i).getAsJsonObject();
            if (DemoServer.str(o, "status").equals("unpaid") && DemoServer.str(o, "paymentSolution").equals(payment)) return o;
        }
        throw new DemoServer.Fail(422, "No order waits for a payment by " + payment);
    }

    Object settle(JsonObject order) {
        s.shop.paid(order);
        return new JsonObject();
    }

    /** Midtrans and Vipps report a payment themselves: their order is paid once a test has put its paymentId in PAID. */
    static void reported(DemoServer s, JsonObject order) {
        if (DemoServer.str(order, "status").equals("unpaid") && PAID.contains(DemoServer.str(order, "paymentId"))) s.shop.paid(order);
    }

    Object points(DemoServer.Req r) {
        JsonObject user = r.user(), order = unpaid(r, "points"), mine = null;
        double perPoint = ShopRoutes.num(s.gadget(r.id("g")).getAsJsonObject("settings"), "amountForPoints");
        for (JsonElement e : list(user, "pointDetails")) {
            long g = e.getAsJsonObject().get("gadgetId").getAsLong();
            if (g == r.id("g") || (g == 0 && mine == null)) mine = e.getAsJsonObject();
        }
        int cost = (int) Math.ceil(ShopRoutes.num(order, "totalPrice") / perPoint);
        if (perPoint <= 0 || mine == null || ShopRoutes.num(mine, "available") < cost) throw new DemoServer.Fail(422, "Not enough points");
        mine.addProperty("available", (int) ShopRoutes.num(mine, "available") - cost);
        mine.addProperty("spent", (int) ShopRoutes.num(mine, "spent") + cost);
        order.addProperty("pointsSpent", cost);
        return settle(order);
    }

    /** A billing service's answer: paid only for an id a test has put in PAID. */
    Object billed(DemoServer.Req r, String payment, String field) {
        JsonObject order = unpaid(r, payment);
        if (!PAID.contains(DemoServer.str(r.body, field))) throw new DemoServer.Fail(402, "The payment is not completed");
        order.add("paymentId", r.body.get(field));
        return settle(order);
    }

    /** An owner's orders (by a user's token or a session token), for tests. */
    public static JsonArray orders(DemoServer s, String key) {
        synchronized (s) {
            return s.shop.orders.getOrDefault(ShopRoutes.owner(s, key), new JsonArray()).deepCopy();
        }
    }
}
