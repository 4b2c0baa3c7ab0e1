/*
 * The shop's order history (orders kept in ShopRoutes.orders by owner key "user:" + token, placed with
 * ShopRoutes.placeOrder). Items come with their product as it is now and "available" (stock left, no deletedAt).
 *   GET U/orders/period/{period}.json (signed in) -> {orders:[TakeAwayOrder]} newest first; period week|month|year|all
 *   POST A/gadgets/{g}/take_away/orders/{id}/reorder.json (signed in) -> the cart (ShopRoutes.cartOrder) after the
 *       order's available products went in again, at today's product or size price plus the options, as many as the stock allows
 */
package com.lannoren.server;

import com.google.gson.*;
import java.time.OffsetDateTime;
import java.util.*;

final class HistoryRoutes {
    private HistoryRoutes() {}

    static void register(DemoServer s) {
        s.on("GET", DemoServer.U + "/orders/period/{period}.json", r -> history(s, r));
        s.on("POST", ShopRoutes.G + "/take_away/orders/{id}/reorder.json", r -> reorder(s, r));
    }

    static JsonArray orders(DemoServer s, DemoServer.Req r) {
        r.user();
        JsonArray out = new JsonArray();
        for (JsonElement e : s.shop.orders.getOrDefault("user:" + r.token(), new JsonArray())) {
            OrderRoutes.reported(s, e.getAsJsonObject());
            JsonObject o = e.getAsJsonObject().deepCopy();
            long g = o.get("gadgetId").getAsLong();
            for (JsonElement i : o.getAsJsonArray("items")) {
                JsonObject it = i.getAsJsonObject(), p = s.shop.find(g, "products", ShopRoutes.num(it, "productId")).deepCopy();
                p.addProperty("addedWidgetId", g);
                if (!p.has("photo")) p.add("photo", new JsonObject());
                it.add("product", p);
                it.addProperty("available", !p.has("deletedAt") && (DemoServer.bool(p, "isRemainingQuantityNotLimited") || ShopRoutes.num(p, "remainingQuantity") > 0));
            }
            out.add(o);
        }
        return out;
    }

    static Object history(DemoServer s, DemoServer.Req r) {
        Integer days = Map.of("week", 7, "month", 31, "year", 366).get(r.path.get("period"));
        List<JsonElement> list = new ArrayList<>();
        for (JsonElement e : orders(s, r))
            if (days == null || OffsetDateTime.parse(DemoServer.str(e.getAsJsonObject(), "createdAt")).isAfter(OffsetDateTime.now().minusDays(days))) list.add(0, e);
        JsonArray out = new JsonArray();
        list.forEach(out::add);
        return DemoServer.obj("orders", out);
    }

    static Object reorder(DemoServer s, DemoServer.Req r) {
        long g = r.id("g");
        JsonObject order = null;
        for (JsonElement e : orders(s, r)) if (e.getAsJsonObject().get("id").getAsLong() == r.id("id")) order = e.getAsJsonObject();
        if (order == null) throw new DemoServer.Fail(404, "No such order");
        JsonArray cart = s.shop.carts.computeIfAbsent("user:" + r.token(), k -> new JsonArray());
        for (JsonElement i : order.getAsJsonArray("items")) {
            JsonObject it = i.getAsJsonObject(), p = it.getAsJsonObject("product");
            if (!it.get("available").getAsBoolean() || ShopRoutes.num(it, "productId") != ShopRoutes.num(p, "id")) continue;
            int have = s.shop.count(cart, ShopRoutes.num(p, "id"));
            long quantity = (long) ShopRoutes.num(it, "quantity");
            if (!DemoServer.bool(p, "isRemainingQuantityNotLimited")) quantity = Math.min(quantity, (long) ShopRoutes.num(p, "remainingQuantity") - have);
            if (quantity <= 0) continue;
            double price = it.has("pricedSizeId") ? ShopRoutes.option(p.getAsJsonArray("pricedSizes"), ShopRoutes.num(it, "pricedSizeId"), "size") : ShopRoutes.num(p, "price");
            for (JsonElement sub : it.getAsJsonArray("subProducts")) price += ShopRoutes.num(sub.getAsJsonObject().getAsJsonObject("subProduct"), "price");
            JsonObject line = DemoServer.obj("productId", p.get("id"));
            line.add("title", p.get("name"));
            if (it.has("pricedSizeId")) line.add("pricedSizeId", it.get("pricedSizeId"));
            line.add("subProductIds", it.get("subProductIds"));
            line.addProperty("price", price);
            line.addProperty("quantity", quantity);
            cart.add(line);
        }
        return s.shop.cartOrder(g, "user:" + r.token());
    }
}
