/*
 * The shop gadget (take_away) of the stand-in server: its catalogue from demo-app.json "shop"
 * ({gadgetId: {categories:[{id,name,parentId?}], products:[{id,categoryId,name,price,...}]}}) and a
 * cart per signed-in user, else per api_session_token (handed out as apiSessionToken by the first add).
 * Entries get type ("category"/"product") and parentId (0 at the root); categories productsCount and
 * itemsCount (subcategories); products categoryName and subproducts ([] without options). Prefix G = A + "/gadgets/{g}".
 *   GET G/take_away/datas.json ?category_id&page&per_page(20)&load=categories|items -> {items,totalPagesCount}
 *       (both kinds, subcategories first, without load)
 *   GET G/datas/{id}.json, G/take_away/categories/{id}.json -> entry
 *   GET G/take_away/datas/{id}/next|prev.json -> neighbour product in its category; 404 at the end
 *   GET G/take_away/categories/{id}/next|prev.json -> neighbour category on its level; 404 at the end
 *   POST G/take_away/cart/items.json {item:{productId,subProductIds,pricedSizeId,customPrice,quantity},apiSessionToken}
 *       -> {itemsAdded,apiSessionToken}; the first units of a product are at least its baseQty;
 *       422 beyond the stock (remainingQuantity unless isRemainingQuantityNotLimited), unknown size or option
 *   POST G/take_away/cart/products/{id}/add.json {apiSessionToken} -> {itemsAdded}: one more unit of the product's last line
 *   DELETE G/take_away/cart/products/{id}/remove.json ?api_session_token -> {itemsRemoved}: one unit, or all
 *       of the product when that would leave fewer than its baseQty
 *   GET G/take_away/cart.json ?api_session_token -> cartOrder: the cart in TakeAwayOrder's JSON
 *       {gadgetId,totalPrice,count,taxTitle,taxPercent,taxAmount,items:[OrderItem {id,title,productId,pricedSizeId,
 *       subProductIds,quantity,price (unit, without options),initialPrice,discount,totalPrice,available,size?,
 *       subProducts:[{subProduct:{id,name,price},title,price,quantity}],product (as now, addedWidgetId = gadget)}]};
 *       totalPrice (tax included, the shop's taxPercent) counts the available lines only (stock left, no deletedAt); while the
 *       owner's last order waits for its payment and the cart's available lines are its lines, that order (its totalPrice with options)
 *   PUT G/take_away/cart.json {items:[{productId,quantity}],apiSessionToken} sets a product's quantity
 *       (0 removes it); 422 below its baseQty or beyond the stock
 * Tests read a cart with ShopRoutes.cart(server, gadgetId, userTokenOrSessionToken), change a product with updateProduct. Owner keys (of carts and
 * orders): "user:" + token, else the session token. placeOrder(gadgetId, key, fields) turns a cart into an order.
 */
package com.lannoren.server;

import com.google.gson.*;
import java.util.*;

public final class ShopRoutes {
    static final String G = DemoServer.A + "/gadgets/{g}";
    final DemoServer s;
    final Map<String, JsonArray> carts = new HashMap<>();
    /** Each cart owner's placed orders (key as for carts), in TakeAwayOrder's JSON. */
    final Map<String, JsonArray> orders = new HashMap<>();
    /** Takes an unpaid order's lines out of its owner's cart: they stay there, for the payment screen to read, until it is paid. */
    final Map<JsonObject, Runnable> unpaidLines = new IdentityHashMap<>();

    private ShopRoutes(DemoServer s) { this.s = s; }

    static void register(DemoServer s) {
        ShopRoutes shop = new ShopRoutes(s);
        s.shop = shop;
        s.on("GET", G + "/take_away/datas.json", shop::page);
        s.on("GET", G + "/datas/{id}.json", r -> shop.entry(r, "products"));
        s.on("GET", G + "/take_away/categories/{id}.json", r -> shop.entry(r, "categories"));
        s.on("GET", G + "/take_away/datas/{id}/{dir}.json", r -> shop.neighbour(r, "products", "categoryId"));
        s.on("GET", G + "/take_away/categories/{id}/{dir}.json", r -> shop.neighbour(r, "categories", "parentId"));
        s.on("POST", G + "/take_away/cart/items.json", shop::add);
        s.on("POST", G + "/take_away/cart/products/{id}/add.json", shop::addOne);
        s.on("DELETE", G + "/take_away/cart/products/{id}/remove.json", shop::removeOne);
        s.on("GET", G + "/take_away/cart.json", r -> shop.cartOrPending(r.id("g"), shop.key(shop.cart(r, r.query.get("api_session_token"), false))));
        s.on("PUT", G + "/take_away/cart.json", shop::update);
    }

    JsonObject shop(long g) {
        JsonElement e = s.data.getAsJsonObject("shop").get(String.valueOf(g));
        if (e == null) throw new DemoServer.Fail(404, "Not a shop gadget");
        return e.getAsJsonObject();
    }

    List<JsonObject> list(long g, String kind, String key, double parent) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : shop(g).getAsJsonArray(kind)) if (num(e.getAsJsonObject(), key) == parent) out.add(e.getAsJsonObject());
        return out;
    }

    JsonObject find(long g, String kind, double id) {
        for (JsonElement e : shop(g).getAsJsonArray(kind)) if (e.getAsJsonObject().get("id").getAsLong() == id) return e.getAsJsonObject();
        throw new DemoServer.Fail(404, "No such " + (kind.equals("products") ? "product" : "category"));
    }

    /** The entry as the app reads it. */
    JsonObject out(long g, JsonObject e, boolean category) {
        JsonObject o = e.deepCopy();
        o.addProperty("type", category ? "category" : "product");
        o.addProperty("parentId", (long) num(e, category ? "parentId" : "categoryId"));
        if (category) {
            o.addProperty("productsCount", list(g, "products", "categoryId", num(e, "id")).size());
            o.addProperty("itemsCount", list(g, "categories", "parentId", num(e, "id")).size());
        } else {
            o.addProperty("categoryName", DemoServer.str(find(g, "categories", num(e, "categoryId")), "name"));
            if (!o.has("subproducts")) o.add("subproducts", new JsonArray());
        }
        return o;
    }

    Object page(DemoServer.Req r) {
        long g = r.id("g"), parent = Long.parseLong(r.query.getOrDefault("category_id", "0"));
        String load = r.query.getOrDefault("load", "");
        List<JsonObject> all = new ArrayList<>();
        if (!load.equals("items")) for (JsonObject c : list(g, "categories", "parentId", parent)) all.add(out(g, c, true));
        if (!load.equals("categories")) for (JsonObject p : list(g, "products", "categoryId", parent)) all.add(out(g, p, false));
        int perPage = Integer.parseInt(r.query.getOrDefault("per_page", "20")), page = Integer.parseInt(r.query.getOrDefault("page", "1"));
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * perPage; i >= 0 && i < Math.min(all.size(), page * perPage); i++) items.add(all.get(i));
        JsonObject o = DemoServer.obj("items", items);
        o.addProperty("totalPagesCount", (all.size() + perPage - 1) / perPage);
        return o;
    }

    Object entry(DemoServer.Req r, String kind) {
        return out(r.id("g"), find(r.id("g"), kind, r.id("id")), kind.equals("categories"));
    }

    Object neighbour(DemoServer.Req r, String kind, String key) {
        long g = r.id("g");
        JsonObject e = find(g, kind, r.id("id"));
        List<JsonObject> level = list(g, kind, key, num(e, key));
        int i = level.indexOf(e) + ("next".equals(r.path.get("dir")) ? 1 : -1);
        if (i < 0 || i >= level.size()) throw new DemoServer.Fail(404, "No more entries this way");
        return out(g, level.get(i), kind.equals("categories"));
    }

    /** The owner key of a cart and its orders: "user:" + the signed-in user's token, else the session. */
    String owner(DemoServer.Req r, String session) {
        return r.auth != null && s.byToken(r.token()) != null ? "user:" + r.token() : session;
    }

    /** The owner key of a user's token or a session token. */
    static String owner(DemoServer s, String key) {
        return s.byToken(key) != null ? "user:" + key : key;
    }

    /** The cart of the signed-in user, else of the session; with create, a new session when there is none. */
    JsonArray cart(DemoServer.Req r, String session, boolean create) {
        String key = owner(r, session);
        if (key == null || key.isEmpty()) {
            if (!create) return new JsonArray();
            key = Long.toHexString(s.random.nextLong()) + Long.toHexString(s.random.nextLong());
        }
        return carts.computeIfAbsent(key, k -> new JsonArray());
    }

    String key(JsonArray cart) {
        for (Map.Entry<String, JsonArray> e : carts.entrySet()) if (e.getValue() == cart) return e.getKey();
        return null;
    }

    int count(JsonArray cart, double productId) {
        int n = 0;
        for (JsonElement l : cart) if (num(l.getAsJsonObject(), "productId") == productId) n += (int) num(l.getAsJsonObject(), "quantity");
        return n;
    }

    /** Refuses a quantity of the product beyond its stock. */
    static void checkStock(JsonObject p, int quantity) {
        if (!DemoServer.bool(p, "isRemainingQuantityNotLimited") && quantity > num(p, "remainingQuantity"))
            throw new DemoServer.Fail(422, "Only " + num(p, "remainingQuantity") + " of " + DemoServer.str(p, "name") + " left");
    }

    Object add(DemoServer.Req r) {
        long g = r.id("g");
        JsonObject in = r.body.getAsJsonObject("item");
        if (in == null) throw new DemoServer.Fail(422, "item is missing");
        JsonObject p = find(g, "products", num(in, "productId"));
        JsonArray cart = cart(r, DemoServer.str(r.body, "apiSessionToken"), true);
        int have = count(cart, num(p, "id")), quantity = (int) Math.max(1, num(in, "quantity"));
        if (have == 0) quantity = (int) Math.max(quantity, num(p, "baseQty"));
        checkStock(p, have + quantity);
        double price = num(p, "price");
        JsonObject line = DemoServer.obj("productId", p.get("id"));
        line.addProperty("title", DemoServer.str(p, "name"));
        if (in.has("pricedSizeId") && !in.get("pricedSizeId").isJsonNull()) {
            price = option(p.getAsJsonArray("pricedSizes"), num(in, "pricedSizeId"), "size");
            line.add("pricedSizeId", in.get("pricedSizeId"));
        } else if (in.has("customPrice") && !in.get("customPrice").isJsonNull()
                && DemoServer.bool(s.gadget(g).getAsJsonObject("settings"), "isAllowCustomPrices")) {
            price = in.get("customPrice").getAsDouble();
        }
        JsonArray ids = new JsonArray();
        if (in.get("subProductIds") instanceof JsonArray sub) for (JsonElement id : sub) {
            JsonArray children = new JsonArray();
            if (p.has("subproducts")) for (JsonElement group : p.getAsJsonArray("subproducts")) children.addAll(group.getAsJsonObject().getAsJsonArray("children"));
            price += option(children, id.getAsLong(), "option");
            ids.add(id);
        }
        line.add("subProductIds", ids);
        line.addProperty("price", price);
        for (JsonElement l : cart) {
            JsonObject o = l.getAsJsonObject();
            if (o.get("productId").equals(line.get("productId")) && o.get("subProductIds").equals(ids)
                    && Objects.equals(o.get("pricedSizeId"), line.get("pricedSizeId")) && o.get("price").equals(line.get("price"))) line = o;
        }
        if (!line.has("quantity")) cart.add(line);
        line.addProperty("quantity", (long) num(line, "quantity") + quantity);
        JsonObject o = DemoServer.obj("itemsAdded", quantity);
        if (r.auth == null || s.byToken(r.token()) == null) o.addProperty("apiSessionToken", key(cart));
        return o;
    }

    static double option(JsonArray options, double id, String what) {
        if (options != null) for (JsonElement e : options) if (num(e.getAsJsonObject(), "id") == id) return num(e.getAsJsonObject(), "price");
        throw new DemoServer.Fail(422, "No such " + what + " " + id);
    }

    Object addOne(DemoServer.Req r) {
        JsonArray cart = cart(r, DemoServer.str(r.body, "apiSessionToken"), false);
        JsonObject p = find(r.id("g"), "products", r.id("id")), last = null;
        for (JsonElement l : cart) if (num(l.getAsJsonObject(), "productId") == num(p, "id")) last = l.getAsJsonObject();
        if (last == null) return DemoServer.obj("itemsAdded", 0);
        checkStock(p, count(cart, num(p, "id")) + 1);
        last.addProperty("quantity", (long) num(last, "quantity") + 1);
        return DemoServer.obj("itemsAdded", 1);
    }

    Object removeOne(DemoServer.Req r) {
        JsonArray cart = cart(r, r.query.get("api_session_token"), false);
        JsonObject p = find(r.id("g"), "products", r.id("id"));
        int have = count(cart, num(p, "id"));
        if (have == 0) return DemoServer.obj("itemsRemoved", 0);
        if (have - 1 < num(p, "baseQty")) {
            for (Iterator<JsonElement> i = cart.iterator(); i.hasNext(); ) if (num(i.next().getAsJsonObject(), "productId") == num(p, "id")) i.remove();
            return DemoServer.obj("itemsRemoved", have);
        }
        JsonObject last = null;
        for (JsonElement l : cart) if (num(l.getAsJsonObject(), "productId") == num(p, "id")) last = l.getAsJsonObject();
        last.addProperty("quantity", (long) num(last, "quantity") - 1);
        if (num(last, "quantity") == 0) cart.remove(last);
        return DemoServer.obj("itemsRemoved", 1);
    }

    Object update(DemoServer.Req r) {
        long g = r.id("g");
        JsonArray cart = cart(r, DemoServer.str(r.body, "apiSessionToken"), false);
        JsonArray items = r.body.getAsJsonArray("items");
        if (items != null) for (JsonElement e : items) {
            JsonObject p = find(g, "products", num(e.getAsJsonObject(), "productId"));
            int quantity = (int) num(e.getAsJsonObject(), "quantity"), have = count(cart, num(p, "id"));
            if (quantity > 0 && quantity < num(p, "baseQty"))
                throw new DemoServer.Fail(422, "The minimum order of " + DemoServer.str(p, "name") + " is " + num(p, "baseQty"));
            checkStock(p, quantity);
            if (have == 0 && quantity > 0) throw new DemoServer.Fail(422, DemoServer.str(p, "name") + " is not in the cart");
            // The change goes to the product's last lines.
            for (int i = cart.size() - 1; i >= 0 && have != quantity; i--) {
                JsonObject l = cart.get(i).getAsJsonObject();
                if (num(l, "productId") != num(p, "id")) continue;
                long q = (long) Math.max(0, num(l, "quantity") + quantity - have);
                have += (int) (q - num(l, "quantity"));
                l.addProperty("quantity", q);
                if (q == 0) cart.remove(i);
            }
        }
        return null;
    }

    /** The owner's cart (key as in carts) in TakeAwayOrder's JSON. */
    JsonObject cartOrder(long g, String key) {
        JsonArray items = new JsonArray(), cart = key == null ? null : carts.get(key);
        double total = 0;
        int count = 0;
        if (cart != null) for (JsonElement e : cart) {
            JsonObject it = orderItem(g, e.getAsJsonObject(), items.size() + 1);
            if (it.get("available").getAsBoolean()) total += num(it, "totalPrice");
            count += (int) num(it, "quantity");
            items.add(it);
        }
        JsonObject o = DemoServer.obj("items", items), shop = shop(g);
        double tax = num(shop, "taxPercent");
        o.addProperty("gadgetId", g);
        o.addProperty("totalPrice", round(total));
        o.addProperty("count", count);
        o.add("taxTitle", shop.get("taxTitle"));
        o.addProperty("taxPercent", tax);
        o.addProperty("taxAmount", round(total * (1 - 1 / (1 + tax / 100))));
        return o;
    }

    /** What cart.json answers: the owner's last order while it waits for its payment and the cart's available lines are its lines, else the cart. */
    JsonObject cartOrPending(long g, String key) {
        JsonObject cart = cartOrder(g, key);
        JsonArray mine = orders.getOrDefault(key, new JsonArray()), available = new JsonArray();
        for (JsonElement e : cart.getAsJsonArray("items")) if (e.getAsJsonObject().get("available").getAsBoolean()) available.add(e);
        JsonObject last = mine.isEmpty() ? null : mine.get(mine.size() - 1).getAsJsonObject();
        return last != null && unpaidLines.containsKey(last) && last.get("items").equals(available) ? last : cart;
    }

    /** A cart or order line as OrderItem, with its product as it is now. */
    JsonObject orderItem(long g, JsonObject l, long id) {
        JsonObject p = find(g, "products", num(l, "productId")), it = l.deepCopy(), product = p.deepCopy();
        product.addProperty("addedWidgetId", g);
        if (!product.has("photo")) product.add("photo", new JsonObject());
        it.addProperty("id", id);
        it.add("product", product);
        JsonArray subs = new JsonArray(), children = new JsonArray();
        if (p.has("subproducts")) for (JsonElement group : p.getAsJsonArray("subproducts")) children.addAll(group.getAsJsonObject().getAsJsonArray("children"));
        double options = 0;
        for (JsonElement sid : l.getAsJsonArray("subProductIds")) for (JsonElement c : children) {
            if (c.getAsJsonObject().get("id").getAsLong() != sid.getAsLong()) continue;
            JsonObject sub = DemoServer.obj("subProduct", c);
            sub.add("title", c.getAsJsonObject().get("name"));
            sub.add("price", c.getAsJsonObject().get("price"));
            sub.add("quantity", l.get("quantity"));
            options += num(c.getAsJsonObject(), "price");
            subs.add(sub);
        }
        it.add("subProducts", subs);
        double price = round(num(l, "price") - options);
        boolean plain = !l.has("pricedSizeId") && price == num(p, "price");
        if (l.has("pricedSizeId")) for (JsonElement z : p.getAsJsonArray("pricedSizes"))
            if (num(z.getAsJsonObject(), "id") == num(l, "pricedSizeId")) it.add("size", z);
        it.addProperty("price", price);
        it.addProperty("initialPrice", plain && num(p, "initialPrice") > 0 ? num(p, "initialPrice") : price);
        it.addProperty("discount", plain ? num(p, "discount") : 0);
        it.addProperty("totalPrice", round(num(l, "price") * num(l, "quantity")));
        it.addProperty("available", !p.has("deletedAt") && (DemoServer.bool(p, "isRemainingQuantityNotLimited") || num(p, "remainingQuantity") > 0));
        return it;
    }

    /**
     * Turns the owner's cart into a placed order (its available lines, with fields such as deliveryType and
     * paymentSolution, status "unpaid") and adds the order to the owner's history; the lines leave the cart
     * when the order is paid (paid), and stay in it when the order is left unpaid.
     */
    JsonObject placeOrder(long g, String key, JsonObject fields) {
        synchronized (s) {
            JsonObject o = cartOrder(g, key);
            JsonArray items = new JsonArray();
            List<Integer> placed = new ArrayList<>();
            for (JsonElement e : o.getAsJsonArray("items")) if (e.getAsJsonObject().get("available").getAsBoolean()) {
                items.add(e);
                placed.add(0, (int) num(e.getAsJsonObject(), "id") - 1);
            }
            if (items.isEmpty()) throw new DemoServer.Fail(422, "The cart is empty");
            long id = 1;
            for (JsonArray list : orders.values()) id += list.size();
            o.add("items", items);
            o.addProperty("id", id);
            o.addProperty("status", "unpaid");
            o.addProperty("createdAt", java.time.OffsetDateTime.now(java.time.ZoneOffset.UTC).withNano(0).toString());
            o.add("qrCodeImage", DemoServer.obj("original", "ORDER-" + id + "-" + Long.toHexString(s.random.nextLong())));
            if (fields != null) for (String k : fields.keySet()) o.add(k, fields.get(k));
            JsonArray cart = carts.get(key), lines = new JsonArray();
            for (int i : placed) lines.add(cart.get(i));
            unpaidLines.put(o, () -> lines.forEach(cart::remove));
            orders.computeIfAbsent(key, k -> new JsonArray()).add(o);
            return o;
        }
    }

    /** The order is paid: its lines leave the cart. */
    void paid(JsonObject order) {
        order.addProperty("status", "paid");
        Runnable leave = unpaidLines.remove(order);
        if (leave != null) leave.run();
    }

    static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    /** A cart as GET cart.json answers it, for tests: by a user's token or a session token. */
    public static JsonObject cart(DemoServer s, long gadgetId, String key) {
        synchronized (s) {
            JsonArray cart = s.shop.carts.get(owner(s, key));
            return s.shop.cartOrder(gadgetId, cart == null ? null : s.shop.key(cart));
        }
    }

    /** Changes a product of the catalogue, for tests (e.g. {"remainingQuantity":0} or {"deletedAt":"..."}). */
    public static void updateProduct(DemoServer s, long gadgetId, long productId, String patch) {
        synchronized (s) {
            JsonObject p = s.shop.find(gadgetId, "products", productId);
            JsonParser.parseString(patch).getAsJsonObject().entrySet().forEach(e -> p.add(e.getKey(), e.getValue()));
        }
    }

    static double num(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsDouble() : 0;
    }
}
