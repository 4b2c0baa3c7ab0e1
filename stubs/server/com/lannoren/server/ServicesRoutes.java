/*
 * The stand-in server's part for the notificator, the stamp cards and push registration (demo data: the gadgets'
 * "templates" and the top-level "stamps" of demo-app.json; all else lives in memory for the server's run).
 *   GET  gadgets/{id}/notificator/message_templates?page&per_page -> [{id,text}];  POST {text} -> template;  DELETE .../{tid}
 *   GET  gadgets/{id}/notificator/message_logs?page&per_page -> the user's [{id,subtype,recipients}] (sign-in needed)
 *   POST gadgets/{id}/notificator/message_logs {subtype: sms|email|whatsapp|facebook_messenger, recipients} -> log
 *   GET  gadgets/{id}/stamp/items.json?session_id -> {items:[card + the session's issuances], serverTime}
 *   POST gadgets/{id}/stamp/create.json?stamp_data_id&session_id {code} -> {item}: 422 on a wrong code; a full card is
 *        started anew when the card's "resetWhenFull" says so, else refused (422) until cleared
 *   POST gadgets/{id}/stamp/clear.json?stamp_data_id&session_id {code} -> {item}: clears a full (or unlimited) card
 *   POST /pm_api/gcm_registration {method:"register",id,params:{registration_id,viewuid,udid}} -> {id,result:true};
 *        400 with a JSON-RPC error otherwise. Tests read registrations with registrations(server).
 *   GET  end_users/locations.json -> the user's [{id,title,address,city,region,zipcode,country,phone,companyNumber,
 *        customFields:[{id,title,value}]}];  POST (a location) -> location with id;  PUT .../locations/{id}.json;
 *        DELETE .../locations/{id}.json -> the removed one. 422 when a field that a take_away gadget's settings
 *        "locationObligatories" (tags title|country|city|address|zipcode|phone|company_number|region) or an
 *        obligatory one of its "deliveryCustomFields" names is blank.
 */
package com.lannoren.server;

import com.google.gson.*;
import java.util.*;

public final class ServicesRoutes {
    private static final String G = DemoServer.A + "/gadgets/{gadget-id}";
    private static final Map<String, String> FIELDS = Map.of("title", "title", "country", "country", "city", "city", "address", "address",
            "zipcode", "zipcode", "phone", "phone", "company_number", "companyNumber", "region", "region");
    private static final Set<String> SUBTYPES = Set.of("sms", "email", "whatsapp", "facebook_messenger");
    private static final Map<DemoServer, Map<String, String>> REGISTRATIONS = Collections.synchronizedMap(new WeakHashMap<>());

    private ServicesRoutes() {}

    /** The push tokens the server accepted, by device (udid, or the token itself without one). */
    public static Map<String, String> registrations(DemoServer s) { return REGISTRATIONS.getOrDefault(s, Map.of()); }

    static void register(DemoServer s) {
        Map<Long, JsonArray> logs = new HashMap<>();
        Map<String, JsonArray> issuances = new HashMap<>();
        Map<String, String> registrations = new HashMap<>();
        REGISTRATIONS.put(s, registrations);
        long[] ids = {1000};

        s.on("GET", G + "/notificator/message_templates", r -> page(templates(s, r.id("gadget-id")), r));
        s.on("POST", G + "/notificator/message_templates", r -> {
            r.user();
            if (DemoServer.str(r.body, "text").isBlank()) throw new DemoServer.Fail(422, "Text can't be blank");
            JsonObject t = DemoServer.obj("id", ++ids[0]);
            t.addProperty("text", DemoServer.str(r.body, "text"));
            templates(s, r.id("gadget-id")).add(t);
            return t;
        });
        s.on("DELETE", G + "/notificator/message_templates/{id}", r -> {
            r.user();
            JsonArray list = templates(s, r.id("gadget-id"));
            for (JsonElement t : list)
                if (t.getAsJsonObject().get("id").getAsLong() == r.id("id")) {
                    list.remove(t);
                    return t;
                }
            throw new DemoServer.Fail(404, "No such template");
        });
        s.on("GET", G + "/notificator/message_logs", r -> {
            JsonArray mine = new JsonArray();
            for (JsonElement l : logs.getOrDefault(r.user().get("id").getAsLong(), new JsonArray()))
                if (l.getAsJsonObject().get("gadgetId").getAsLong() == r.id("gadget-id")) mine.add(l);
            return page(mine, r);
        });
        s.on("POST", G + "/notificator/message_logs", r -> {
            long user = r.user().get("id").getAsLong(), gadget = r.id("gadget-id");
            if (!"notificator".equals(DemoServer.str(s.gadget(gadget), "key"))) throw new DemoServer.Fail(404, "Not a notificator gadget");
            if (!SUBTYPES.contains(DemoServer.str(r.body, "subtype"))) throw new DemoServer.Fail(422, "Subtype is invalid");
            JsonObject l = DemoServer.obj("id", ++ids[0]);
            l.addProperty("gadgetId", gadget);
            l.addProperty("subtype", DemoServer.str(r.body, "subtype"));
            l.addProperty("recipients", DemoServer.str(r.body, "recipients"));
            logs.computeIfAbsent(user, k -> new JsonArray()).add(l);
            return l;
        });

        s.on("GET", G + "/stamp/items.json", r -> {
            JsonArray items = new JsonArray();
            for (JsonElement c : cards(s, r.id("gadget-id"))) items.add(view(c.getAsJsonObject(), issuances.get(key(r, c))));
            JsonObject out = DemoServer.obj("items", items);
            out.addProperty("serverTime", System.currentTimeMillis());
            return out;
        });
        for (boolean clear : new boolean[]{false, true}) s.on("POST", G + "/stamp/" + (clear ? "clear" : "create") + ".json", r -> {
            JsonObject card = null;
            for (JsonElement c : cards(s, r.id("gadget-id")))
                if (c.getAsJsonObject().get("id").getAsString().equals(r.query.get("stamp_data_id"))) card = c.getAsJsonObject();
            if (card == null) throw new DemoServer.Fail(404, "No such stamp card");
            if (!DemoServer.str(card, "code").equals(DemoServer.str(r.body, "code").trim())) throw new DemoServer.Fail(422, "Code is not correct");
            JsonArray list = issuances.computeIfAbsent(key(r, card), k -> new JsonArray());
            boolean unlimited = DemoServer.bool(card, "isUnlimited");
            int count = current(list);
            boolean full = !unlimited && count >= card.get("quantity").getAsInt();
            if (clear && !full && !(unlimited && count > 0)) throw new DemoServer.Fail(422, "The card is not full yet");
            if (!clear && full && !DemoServer.bool(card, "resetWhenFull")) throw new DemoServer.Fail(422, "The card is full");
            if (clear || full) for (JsonElement i : list) i.getAsJsonObject().addProperty("isCleared", true);
            if (!clear) {
                JsonObject i = DemoServer.obj("id", ++ids[0]);
                i.addProperty("createdAt", System.currentTimeMillis());
                i.addProperty("isCleared", false);
                list.add(i);
            }
            return DemoServer.obj("item", view(card, list));
        });

        Map<Long, JsonArray> locations = s.locations;
        s.on("GET", DemoServer.U + "/locations.json", r -> locations.getOrDefault(r.user().get("id").getAsLong(), new JsonArray()));
        s.on("POST", DemoServer.U + "/locations.json", r -> {
            JsonObject l = location(s, r.body, ++ids[0]);
            locations.computeIfAbsent(r.user().get("id").getAsLong(), k -> new JsonArray()).add(l);
            return l;
        });
        s.on("PUT", DemoServer.U + "/locations/{id}.json", r -> {
            JsonArray mine = locations.getOrDefault(r.user().get("id").getAsLong(), new JsonArray());
            for (int i = 0; i < mine.size(); i++)
                if (mine.get(i).getAsJsonObject().get("id").getAsLong() == r.id("id")) {
                    JsonObject l = location(s, r.body, r.id("id"));
                    mine.set(i, l);
                    return l;
                }
            throw new DemoServer.Fail(404, "No such location");
        });
        s.on("DELETE", DemoServer.U + "/locations/{id}.json", r -> {
            JsonArray mine = locations.getOrDefault(r.user().get("id").getAsLong(), new JsonArray());
            for (int i = 0; i < mine.size(); i++) if (mine.get(i).getAsJsonObject().get("id").getAsLong() == r.id("id")) return mine.remove(i);
            throw new DemoServer.Fail(404, "No such location");
        });

        s.on("POST", "/pm_api/gcm_registration", r -> {
            JsonObject params = r.body.getAsJsonObject("params");
            String token = DemoServer.str(params, "registration_id");
            if (!"register".equals(DemoServer.str(r.body, "method")) || token.isBlank()) {
                DemoServer.Fail f = new DemoServer.Fail(400, "Invalid params");
                f.body.add("id", r.body.get("id"));
                throw f;
            }
            String udid = DemoServer.str(params, "udid");
            registrations.put(udid.isEmpty() ? token : udid, token);
            JsonObject out = DemoServer.obj("id", r.body.get("id"));
            out.addProperty("result", true);
            return out;
        });
    }

    static JsonObject location(DemoServer s, JsonObject in, long id) {
        JsonObject l = DemoServer.obj("id", id);
        for (String k : FIELDS.values()) if (!DemoServer.str(in, k).isBlank()) l.addProperty(k, DemoServer.str(in, k).trim());
        l.add("customFields", in.get("customFields") instanceof JsonArray a ? a : new JsonArray());
        List<String> errors = new ArrayList<>();
        for (JsonElement e : s.gadgets) {
            JsonObject g = e.getAsJsonObject(), settings = g.getAsJsonObject("settings");
            if (!"take_away".equals(DemoServer.str(g, "key")) || settings == null) continue;
            if (settings.get("locationObligatories") instanceof JsonArray tags) for (JsonElement t : tags) {
                String field = FIELDS.get(DemoServer.str(t.getAsJsonObject(), "value"));
                if (field != null && !l.has(field) && !errors.contains(field + " can't be blank")) errors.add(field + " can't be blank");
            }
            if (settings.get("deliveryCustomFields") instanceof JsonArray fields) for (JsonElement f : fields) {
                JsonObject field = f.getAsJsonObject();
                if (!DemoServer.bool(field, "isObligatory")) continue;
                boolean filled = false;
                for (JsonElement v : l.getAsJsonArray("customFields"))
                    filled |= v.getAsJsonObject().get("id").getAsLong() == field.get("id").getAsLong() && !DemoServer.str(v.getAsJsonObject(), "value").isBlank();
                if (!filled) errors.add(DemoServer.str(field, "title") + " can't be blank");
            }
        }
        if (!errors.isEmpty()) throw new DemoServer.Fail(422, String.join("\n", errors));
        return l;
    }

    static JsonArray templates(DemoServer s, long gadget) {
        JsonObject g = s.gadget(gadget);
        if (!g.has("templates")) g.add("templates", new JsonArray());
        return g.getAsJsonArray("templates");
    }

    static JsonArray cards(DemoServer s, long gadget) {
        JsonObject all = s.data.getAsJsonObject("stamps");
        JsonElement cards = all == null ? null : all.get(String.valueOf(gadget));
        if (cards == null) throw new DemoServer.Fail(404, "Not a stamp gadget");
        return cards.getAsJsonArray();
    }

    static String key(DemoServer.Req r, JsonElement card) {
        return r.path.get("gadget-id") + "/" + card.getAsJsonObject().get("id") + "/" + r.query.getOrDefault("session_id", "");
    }

    static int current(JsonArray list) {
        int n = 0;
        for (JsonElement i : list) if (!DemoServer.bool(i.getAsJsonObject(), "isCleared")) n++;
        return n;
    }

    /** The card as the app sees it: without its codes, with the session's stamps and the time of the last one. */
    static JsonObject view(JsonObject card, JsonArray list) {
        JsonObject v = card.deepCopy();
        v.remove("code");
        v.remove("resetWhenFull");
        v.add("issuances", list == null ? new JsonArray() : list.deepCopy());
        long last = 0;
        if (list != null) for (JsonElement i : list) last = Math.max(last, i.getAsJsonObject().get("createdAt").getAsLong());
        v.addProperty("lastUpdateMillis", last);
        return v;
    }

    static JsonArray page(JsonArray all, DemoServer.Req r) {
        int page = Math.max(1, Integer.parseInt(r.query.getOrDefault("page", "1"))), per = Integer.parseInt(r.query.getOrDefault("per_page", "100"));
        JsonArray out = new JsonArray();
        for (int i = (page - 1) * per; i < Math.min(all.size(), page * per); i++) out.add(all.get(i));
        return out;
    }
}
