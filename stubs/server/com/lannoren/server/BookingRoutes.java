package com.lannoren.server;

import com.google.gson.*;
import java.nio.charset.StandardCharsets;
import java.time.*;
import java.util.*;

/**
 * Booking, events and form editor routes; their state lives in the gadget's entry:
 *   GET  booking/day.json?year&month(1-12)&day  {times:[{startAt (unix s),isBooked}]} from settings.bookingTimes ["HH:mm"]
 *   POST booking/create.json {startAt} (signed in) -> adds {gadgetId,startAt} to bookingItems; 422 when taken, not offered
 *        or outside today+aheadDaysUnavailable .. that+aheadDays
 *   POST guestlist.json / PUT guestlist/{id}.json {widget_guestlist_data:{name,description,address,start_at,auto_approve}}
 *        (signed in) -> the event in eventsItems {id,gadgetId,name,description,address,startAt,autoApprove,photo};
 *        PUT multipart with a file part sets its photo; 422 without name or start_at
 *   POST form_editor/create_result.json field[id]...=value -> adds the fields to results; 422 names the empty
 *        mandatory formEditorItems that the conditionalLogicContainer shows
 */
public final class BookingRoutes {
    private BookingRoutes() {}

    static void register(DemoServer s) {
        String g = DemoServer.A + "/gadgets/{added-widget-id}";
        s.on("GET", g + "/booking/day.json", r -> {
            JsonObject gadget = s.gadget(r.id("added-widget-id"));
            LocalDate day = LocalDate.of(Integer.parseInt(r.query.get("year")), Integer.parseInt(r.query.get("month")), Integer.parseInt(r.query.get("day")));
            JsonArray times = new JsonArray();
            for (long at : times(gadget, day)) {
                JsonObject t = DemoServer.obj("startAt", at);
                t.addProperty("isBooked", booked(gadget, at));
                times.add(t);
            }
            return DemoServer.obj("times", times);
        });
        s.on("POST", g + "/booking/create.json", r -> {
            r.user();
            JsonObject gadget = s.gadget(r.id("added-widget-id")), settings = gadget.getAsJsonObject("settings");
            long at = r.body.has("startAt") ? r.body.get("startAt").getAsLong() : 0;
            LocalDate day = Instant.ofEpochSecond(at).atZone(ZoneId.systemDefault()).toLocalDate();
            LocalDate first = LocalDate.now().plusDays(settings.get("aheadDaysUnavailable").getAsInt());
            if (day.isBefore(first) || day.isAfter(first.plusDays(settings.get("aheadDays").getAsInt()))) throw new DemoServer.Fail(422, "This day can't be booked");
            if (!times(gadget, day).contains(at)) throw new DemoServer.Fail(422, "No booking at this time");
            if (booked(gadget, at)) throw new DemoServer.Fail(422, "This time is already booked");
            JsonObject b = DemoServer.obj("gadgetId", gadget.get("id"));
            b.addProperty("startAt", at);
            list(gadget, "bookingItems").add(b);
            return null;
        });
        s.on("POST", g + "/guestlist.json", r -> event(s, r, 0));
        s.on("PUT", g + "/guestlist/{item-id}.json", r -> event(s, r, r.id("item-id")));
        s.on("POST", g + "/form_editor/create_result.json", r -> {
            JsonObject gadget = s.gadget(r.id("added-widget-id"));
            List<String> errors = new ArrayList<>();
            for (JsonElement e : list(gadget, "formEditorItems")) {
                JsonObject item = e.getAsJsonObject();
                boolean filled = sent(r.body, item.get("id"), v -> !v.isBlank());
                if (DemoServer.bool(item, "isMandatory") && !filled && shown(gadget, item.get("id"), r.body)) errors.add(DemoServer.str(item, "title") + " can't be blank");
            }
            if (!errors.isEmpty()) throw new DemoServer.Fail(422, String.join("\n", errors));
            list(gadget, "results").add(r.body);
            return null;
        });
    }

    /** A copy of the gadget's entry with what the app stored in it (bookingItems, eventsItems, results). */
    public static JsonObject gadget(DemoServer s, long id) {
        synchronized (s) {
            return s.gadget(id).deepCopy();
        }
    }

    static List<Long> times(JsonObject gadget, LocalDate day) {
        List<Long> times = new ArrayList<>();
        for (JsonElement t : gadget.getAsJsonObject("settings").getAsJsonArray("bookingTimes"))
            times.add(day.atTime(LocalTime.parse(t.getAsString())).atZone(ZoneId.systemDefault()).toEpochSecond());
        return times;
    }

    static boolean booked(JsonObject gadget, long at) {
        for (JsonElement b : list(gadget, "bookingItems")) if (b.getAsJsonObject().get("startAt").getAsLong() == at) return true;
        return false;
    }

    /** Whether the form's conditional logic shows the field {id}, read from the sent fields as the app reads its shown fields. */
    static boolean shown(JsonObject gadget, JsonElement id, JsonObject body) {
        JsonObject container = gadget.getAsJsonObject("conditionalLogicContainer");
        for (JsonElement e : container == null ? new JsonArray() : list(container, "conditionalLogicFormEditorArrayList")) {
            JsonObject logic = e.getAsJsonObject();
            if (!id.equals(logic.get("id"))) continue;
            List<Boolean> results = new ArrayList<>();
            for (JsonElement rule : list(logic, "rules")) {
                boolean has = sent(body, rule.getAsJsonObject().get("fieldId"), DemoServer.str(rule.getAsJsonObject(), "value")::equals);
                results.add(has != DemoServer.bool(rule.getAsJsonObject(), "isNot"));
            }
            return (DemoServer.bool(logic, "isAny") ? results.contains(true) : !results.contains(false)) == (!logic.has("isShow") || DemoServer.bool(logic, "isShow"));
        }
        return true;
    }

    /** Whether a sent value of the field {id} (field[id] or one of its field[id][...]) passes {value}. */
    static boolean sent(JsonObject body, JsonElement id, java.util.function.Predicate<String> value) {
        String key = "field[" + id + "]";
        return body.keySet().stream().anyMatch(k -> (k.equals(key) || k.startsWith(key + "[")) && value.test(DemoServer.str(body, k)));
    }

    static JsonArray list(JsonObject o, String key) {
        if (!(o.get(key) instanceof JsonArray)) o.add(key, new JsonArray());
        return o.getAsJsonArray(key);
    }

    static JsonObject event(DemoServer s, DemoServer.Req r, long itemId) {
        r.user();
        JsonObject gadget = s.gadget(r.id("added-widget-id")), e = null;
        JsonArray events = list(gadget, "eventsItems");
        long next = 1;
        for (JsonElement o : events) {
            next = Math.max(next, o.getAsJsonObject().get("id").getAsLong() + 1);
            if (o.getAsJsonObject().get("id").getAsLong() == itemId) e = o.getAsJsonObject();
        }
        if (itemId > 0 && e == null) throw new DemoServer.Fail(404, "No such event");
        if (r.type.startsWith("multipart/")) {
            byte[] picture = filePart(r.raw, r.type.substring(r.type.indexOf("boundary=") + 9));
            if (e == null || picture == null) throw new DemoServer.Fail(422, "Picture is missing");
            String name = "event-" + itemId + "-" + s.uploads.size() + ".jpg";
            s.uploads.put(name, picture);
            e.add("photo", DemoServer.obj("original", "/images/" + name));
            return e;
        }
        JsonObject in = r.body.getAsJsonObject("widget_guestlist_data");
        if (in == null || DemoServer.str(in, "name").isBlank()) throw new DemoServer.Fail(422, "Name can't be blank");
        if (!in.has("start_at") || in.get("start_at").getAsLong() <= 0) throw new DemoServer.Fail(422, "Start can't be blank");
        if (e == null) {
            e = DemoServer.obj("id", next);
            e.add("gadgetId", gadget.get("id"));
            events.add(e);
        }
        e.addProperty("name", DemoServer.str(in, "name"));
        e.addProperty("description", DemoServer.str(in, "description"));
        e.addProperty("address", DemoServer.str(in, "address"));
        e.addProperty("startAt", in.get("start_at").getAsLong());
        e.addProperty("autoApprove", DemoServer.bool(in, "auto_approve"));
        return e;
    }

    /** The content of the multipart body's first file part. */
    static byte[] filePart(byte[] raw, String boundary) {
        for (String part : new String(raw, StandardCharsets.ISO_8859_1).split("--" + boundary)) {
            int start = part.indexOf("\r\n\r\n");
            if (start > 0 && part.substring(0, start).contains("filename=")) return part.substring(start + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
        }
        return null;
    }
}
