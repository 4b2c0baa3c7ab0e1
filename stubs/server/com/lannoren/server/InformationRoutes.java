/*
 * The information gadget's server part: its tree (categories and articles with text, tags, places
 * and ratings) under "information" -> gadget id in demo-app.json, the gadget's tags in its settings.
 *   GET  gadgets/{id}.json        without "page": the gadget with all its items in informationItems;
 *        with page (5 a page), category_id, q (title or text), tags + tags_condition (or|and),
 *        all_levels (every level below the category), latitude + longitude (nearest first):
 *        that page in informationItems, with totalPagesCount and totalItemsCount (of the category's own level)
 *   GET  gadgets/{id}/datas/{item}.json   one item
 *   POST gadgets/{id}/information/{item}/ratings/create.json {rating: 1-5, comment} -> the rating, shown at once
 *   POST gadgets/{id}/information.json {title, description, categoryId} / information/{item}/update.json
 *        (team members, "isTeamMember" on the user) -> the item
 */
package com.lannoren.server;

import com.google.gson.*;
import java.util.*;

final class InformationRoutes {
    static final int PAGE = 5;

    static void register(DemoServer s) {
        String g = DemoServer.A + "/gadgets/{id}";
        s.on("GET", g + ".json", r -> {
            JsonArray items = items(s, r.id("id"));
            if (items == null) return s.gadget(r.id("id"));
            JsonObject out = s.gadget(r.id("id")).deepCopy();
            if (!r.query.containsKey("page")) {
                out.add("informationItems", items);
                return out;
            }
            List<JsonObject> found = find(items, r.query);
            int page = Integer.parseInt(r.query.get("page")), pages = (found.size() + PAGE - 1) / PAGE;
            JsonArray list = new JsonArray();
            found.subList(Math.min(found.size(), (page - 1) * PAGE), Math.min(found.size(), page * PAGE)).forEach(list::add);
            out.add("informationItems", list);
            out.addProperty("totalPagesCount", pages);
            long level = Long.parseLong(r.query.getOrDefault("category_id", "0"));
            out.addProperty("totalItemsCount", found.stream().filter(i -> level(i, level)).count());
            return out;
        });
        s.routes.add(0, s.routes.remove(s.routes.size() - 1)); // before the plain gadget route
        s.on("GET", g + "/datas/{item}.json", r -> items(s, r.id("id")) == null ? DemoServer.PASS : item(s, r.id("id"), r.id("item")));
        s.on("POST", g + "/information/{item}/ratings/create.json", r -> {
            JsonObject item = item(s, r.id("id"), r.id("item"));
            int stars = r.body.has("rating") ? r.body.get("rating").getAsInt() : 0;
            if (stars < 1 || stars > 5) throw new DemoServer.Fail(422, "Rating must be 1 to 5");
            JsonObject rating = DemoServer.obj("id", ++ids[0]);
            rating.addProperty("rating", stars);
            rating.addProperty("comment", DemoServer.str(r.body, "comment"));
            JsonObject user = r.auth == null ? null : s.byToken(r.token());
            rating.addProperty("author", user == null ? "Guest" : DemoServer.str(user, "firstName"));
            item.getAsJsonArray("ratings").add(rating);
            return rating;
        });
        s.on("POST", g + "/information.json", r -> {
            team(r);
            JsonObject category = item(s, r.id("id"), r.body.get("categoryId").getAsLong());
            JsonObject item = DemoServer.obj("id", ++ids[0]);
            item.addProperty("type", "item");
            item.add("categoryId", category.get("id"));
            items(s, r.id("id")).add(item);
            return edit(item, r.body);
        });
        s.on("POST", g + "/information/{item}/update.json", r -> {
            team(r);
            return edit(item(s, r.id("id"), r.id("item")), r.body);
        });
    }

    static final long[] ids = {1000};

    static void team(DemoServer.Req r) {
        if (!DemoServer.bool(r.user(), "isTeamMember")) throw new DemoServer.Fail(403, "Only team members may do this");
    }

    static JsonObject edit(JsonObject item, JsonObject body) {
        for (String k : List.of("title", "description")) if (body.has(k)) item.add(k, body.get(k));
        return item;
    }

    /** The gadget's items, completed with their gadget, counts and empty lists; null for other gadgets. */
    static JsonArray items(DemoServer s, long gadgetId) {
        JsonObject all = s.data.getAsJsonObject("information");
        if (all == null || !all.has(String.valueOf(gadgetId))) return null;
        JsonArray items = all.getAsJsonArray(String.valueOf(gadgetId));
        for (JsonElement e : items) {
            JsonObject i = e.getAsJsonObject();
            i.addProperty("gadgetId", gadgetId);
            for (String k : List.of("tags", "contacts", "ratings")) if (!i.has(k)) i.add(k, new JsonArray());
            int count = 0;
            for (JsonElement o : items) if (level(o.getAsJsonObject(), i.get("id").getAsLong())) count++;
            i.addProperty("totalItemsCount", count);
        }
        return items;
    }

    static JsonObject item(DemoServer s, long gadgetId, long id) {
        JsonArray items = items(s, gadgetId);
        if (items != null) for (JsonElement e : items) if (e.getAsJsonObject().get("id").getAsLong() == id) return e.getAsJsonObject();
        throw new DemoServer.Fail(404, "No item " + id);
    }

    /** Whether the item is at the level: a category under it, or an article filed in it. */
    static boolean level(JsonObject i, long level) {
        String key = "category".equals(DemoServer.str(i, "type")) ? "parentId" : "categoryId";
        return i.has(key) && i.get(key).getAsLong() == level;
    }

    static List<JsonObject> find(JsonArray items, Map<String, String> q) {
        Set<Long> levels = new HashSet<>(List.of(Long.parseLong(q.getOrDefault("category_id", "0"))));
        if ("true".equals(q.get("all_levels"))) {
            for (int size = 0; size != levels.size(); ) {
                size = levels.size();
                for (JsonElement e : items) {
                    JsonObject i = e.getAsJsonObject();
                    if ("category".equals(DemoServer.str(i, "type")) && levels.contains(i.get("parentId").getAsLong())) levels.add(i.get("id").getAsLong());
                }
            }
        }
        String text = q.getOrDefault("q", "").toLowerCase(Locale.ROOT);
        List<String> tags = q.containsKey("tags") ? List.of(q.get("tags").split(",")) : List.of();
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : items) {
            JsonObject i = e.getAsJsonObject();
            if (levels.stream().noneMatch(l -> level(i, l))) continue;
            String words = (DemoServer.str(i, "title") + " " + DemoServer.str(i, "description")).toLowerCase(Locale.ROOT);
            if (!words.contains(text)) continue;
            List<String> own = new ArrayList<>();
            for (JsonElement t : i.getAsJsonArray("tags")) own.add(DemoServer.str(t.getAsJsonObject(), "value"));
            boolean any = tags.stream().anyMatch(own::contains);
            if (!tags.isEmpty() && ("and".equals(q.get("tags_condition")) ? !own.containsAll(tags) : !any)) continue;
            found.add(i);
        }
        if (q.containsKey("latitude")) {
            double lat = Double.parseDouble(q.get("latitude")), lng = Double.parseDouble(q.get("longitude"));
            found.sort(Comparator.comparingDouble(i -> !i.has("latitude") ? Double.MAX_VALUE
                    : Math.hypot(i.get("latitude").getAsDouble() - lat, i.get("longitude").getAsDouble() - lng)));
        }
        return found;
    }
}
