/*
 * Stand-in for the app's backend server, which cannot be had: a small in-memory HTTP server that
 * answers the paths of LannorenApi.kt with Gson JSON (property names as the app reads them).
 * Demo data: stubs/server/demo-app.json, loaded on every start; all state lives in memory.
 *
 * Use: DemoServer s = new DemoServer(); int port = s.start(0); ... s.stop();   (or run main [port])
 * Auth: "Authorization: Bearer <token>" (a bare token is accepted too); the token is RealmUser.token.
 * Errors: status code + {"error":{"message":"..."}}, plus "token" on a 422 sign-in of an unconfirmed phone.
 * Void calls answer 200 with an empty body. Images: /images/<name> (uploads, else a solid PNG; a captcha's shows its code).
 * Stream: /streams/radio.wav (a second of silence), the demo radio gadget's settings.url.
 *   GET  status.json          status fields + appContent + gadgets:[{id,updatedAt}]
 *   GET  your-app-uid.json    appContent;  GET gadgets/{id}.json: gadget;  GET gadgets/{id}/promo/datas.json
 *        (content gadgets carry their items: blogItems, goodsItems, youTubeItems, facebookItems, rssItems)
 *   GET  countries.json       [{id,title,iso2,phoneCode}];  GET credentials.json
 *   GET  end_users/me/check.json   {"exists":true}, {"exists":false} (unknown token), {"exists":null} (phone unconfirmed)
 *   POST signup {endUser:{password,email,firstName,...,female,birthdate:"yyyy-MM-dd",profileImage:base64,
 *        customFields:{id:value},privacyPolicyAccepted,socialModelsList}} -> user; 422 invalid, 403 closed
 *   POST signin {login,password} | {socialModel:{provider,userId}} -> user; 400 wrong; 422+token unconfirmed phone
 *   GET me.json, PUT me/update.json (as signup) -> user;  PUT me/change_password.json {password:{current,new}} (403)
 *   POST forgot_password {email|phone} sends a code;  POST reset_password {email|phone,code,password}
 *   POST me/confirm/sms.json {code};  POST me/confirm.json {} resends the SMS code
 *   PUT authentications/link/{provider}.json {userId} / DELETE .../unlink/{provider}.json -> {provider,userId}
 *   GET /api_captcha/new.json -> {captchaKey,captchaUrl};  POST request_access {email,captcha,captchaKey} -> {}
 *        (a captcha stays valid until a request with it is accepted)
 *   GET datas_search.json?q[text] -> [{title,gadgetId,gadgetKey,itemId}]: gadgets and their items (content items,
 *        the shop's products, the information items) whose title (or name) holds the text; itemId 0 for a gadget
 * Tests read sent codes with code(phoneOrEmail) and the last captcha's answer with code("captcha").
 */
package com.lannoren.server;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.*;
import java.util.regex.*;
import javax.imageio.ImageIO;
import javax.sound.sampled.*;

public class DemoServer {
    static final String A = "/native/api/v19/apps/your-app-uid", U = A + "/end_users";
    static final Map<String, String[]> FIELDS = Map.of("name", new String[]{"firstName", "lastName"},
            "gender", new String[]{"isFemale"}, "birthdate", new String[]{"birth"}, "avatar", new String[]{"avatar"},
            "referral_link", new String[]{"refLink"}, "contact_email", new String[]{"contactEmail"},
            "country_id", new String[]{"countryId"});
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    interface Handler { Object on(Req r); }
    /** A handler's answer that lets the next route of the same path answer. */
    static final Object PASS = new Object();
    record Route(String method, Pattern path, List<String> names, Handler h) {}
    static class Fail extends RuntimeException {
        final int status; final JsonObject body = new JsonObject();
        Fail(int status, String message) { this.status = status; body.add("error", obj("message", message)); }
    }
    class Req {
        final Map<String, String> path = new HashMap<>(), query = new HashMap<>();
        JsonObject body = new JsonObject(); String auth, type; byte[] raw;
        long id(String name) { try { return Long.parseLong(path.get(name)); } catch (NumberFormatException e) { throw new Fail(404, "No such id"); } }
        String token() { return auth == null ? null : auth.substring(auth.lastIndexOf(' ') + 1); }
        JsonObject user() {
            if (auth == null) throw new Fail(401, "Sign in first");
            JsonObject u = byToken(token());
            if (u == null) throw new Fail(401, "Unknown token");
            return u;
        }
    }

    final List<Route> routes = new ArrayList<>();
    final Map<String, String> codes = new HashMap<>(), captchas = new HashMap<>();
    final Map<String, byte[]> uploads = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    JsonObject data, status; JsonArray gadgets, users;
    ShopRoutes shop;
    /** Each user's saved delivery locations, by user id. */
    final Map<Long, JsonArray> locations = new HashMap<>();
    HttpServer server;

    public static void main(String[] args) throws Exception {
        int port = new DemoServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Demo server on http://127.0.0.1:" + port);
    }

    public synchronized int start(int port) throws Exception {
        Path file = Paths.get("stubs/server/demo-app.json");
        if (!Files.exists(file)) file = Paths.get(DemoServer.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .resolve("../../stubs/server/demo-app.json");
        data = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        status = data.getAsJsonObject("status"); gadgets = data.getAsJsonArray("gadgets"); users = data.getAsJsonArray("users");
        for (JsonElement e : gadgets) {
            JsonObject g = e.getAsJsonObject();
            if (!g.has("icon")) g.add("icon", obj("original", "/images/icon-" + str(g, "key") + ".png"));
            if (!g.has("isSub")) g.addProperty("isSub", false);
            if (!g.has("isFinished")) g.addProperty("isFinished", true);
            g.addProperty("updatedAt", System.currentTimeMillis());
        }
        routes.clear(); codes.clear(); captchas.clear(); uploads.clear(); locations.clear();
        on("GET", A + "/status.json", r -> statusJson());
        on("GET", A + ".json", r -> status.get("appContent"));
        on("GET", A + "/gadgets/{gadget-id}.json", r -> gadget(r.id("gadget-id")));
        on("GET", A + "/gadgets/{added-widget-id}/promo/datas.json", r -> {
            JsonElement p = data.getAsJsonObject("promo").get(String.valueOf(r.id("added-widget-id")));
            if (p == null) throw new Fail(404, "Not a promo gadget");
            return p;
        });
        on("GET", A + "/datas_search.json", r -> search(r.query.getOrDefault("q[text]", "")));
        on("GET", "/native/api/v19/countries.json", r -> data.get("countries"));
        on("GET", A + "/credentials.json", r -> data.get("credentials"));
        on("GET", "/images/{name}", r -> image(r.path.get("name")));
        on("GET", "/streams/radio.wav", r -> silence());
        on("GET", U + "/me/check.json", r -> {
            if (r.auth == null) throw new Fail(401, "Sign in first");
            JsonObject u = byToken(r.token());
            return "{\"exists\":" + (u == null ? "false" : bool(u, "isSmsConfirmation") ? "null" : "true") + "}";
        });
        on("GET", U + "/me.json", r -> pub(r.user()));
        on("POST", U + "/signup.json", this::signUp);
        on("POST", U + "/signin.json", this::signIn);
        on("PUT", U + "/me/update.json", r -> {
            JsonObject u = r.user(), in = r.body.getAsJsonObject("endUser");
            JsonObject copy = u.deepCopy();
            check(copy, in == null ? new JsonObject() : in, false);
            for (String k : copy.keySet()) u.add(k, copy.get(k));
            return pub(u);
        });
        on("PUT", U + "/me/change_password.json", r -> {
            JsonObject u = r.user(), p = r.body.getAsJsonObject("password");
            if (p == null || !str(u, "password").equals(str(p, "current"))) throw new Fail(403, "Current password is invalid");
            u.addProperty("password", password(str(p, "new")));
            return null;
        });
        on("POST", U + "/forgot_password.json", r -> {
            String to = recipient(r.body);
            if (find(to) == null) throw new Fail(404, "No user with this e-mail or phone");
            send(to);
            return null;
        });
        on("POST", U + "/reset_password.json", r -> {
            String to = recipient(r.body);
            JsonObject u = find(to);
            if (u == null || !str(r.body, "code").equals(codes.get(key(to)))) throw new Fail(422, "Code is invalid");
            u.addProperty("password", password(str(r.body, "password")));
            if (key(to).equals(key(str(u, "phone")))) u.addProperty("isSmsConfirmation", false);
            codes.remove(key(to));
            return null;
        });
        on("POST", U + "/me/confirm/sms.json", r -> {
            JsonObject u = r.user();
            if (!str(r.body, "code").equals(codes.get(key(str(u, "phone"))))) throw new Fail(422, "Code is invalid");
            codes.remove(key(str(u, "phone")));
            u.addProperty("isSmsConfirmation", false);
            return null;
        });
        on("POST", U + "/me/confirm.json", r -> {
            JsonObject u = r.user();
            if (str(u, "phone").isEmpty()) throw new Fail(422, "No phone to confirm");
            send(str(u, "phone"));
            return null;
        });
        on("PUT", U + "/authentications/link/{provider}.json", r -> {
            JsonObject u = r.user(), s = obj("provider", r.path.get("provider"));
            s.addProperty("userId", str(r.body, "userId"));
            if (str(s, "userId").isEmpty()) throw new Fail(422, "userId can't be blank");
            JsonObject other = linked(s);
            if (other != null && other != u) throw new Fail(422, "Account is linked to another user");
            unlink(u, str(s, "provider")).add(s);
            return s;
        });
        on("DELETE", U + "/authentications/unlink/{provider}.json", r -> {
            unlink(r.user(), r.path.get("provider"));
            return obj("provider", r.path.get("provider"));
        });
        on("GET", "/api_captcha/new.json", r -> {
            String key = Long.toHexString(random.nextLong()), answer = String.valueOf(10000 + random.nextInt(90000));
            captchas.put(key, answer);
            codes.put("captcha", answer);
            JsonObject c = obj("captchaKey", key);
            c.addProperty("captchaUrl", "/images/captcha-" + key + ".png");
            return c;
        });
        on("POST", U + "/request_access.json", r -> {
            String email = str(r.body, "email"), answer = captchas.get(str(r.body, "captchaKey"));
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(422, "Email is invalid");
            if (answer == null || !answer.equals(str(r.body, "captcha").trim())) throw new Fail(422, "Captcha is invalid");
            if (find(email) != null) throw new Fail(422, "Email is already registered");
            captchas.remove(str(r.body, "captchaKey"));
            return new JsonObject();
        });
        BookingRoutes.register(this);
        InformationRoutes.register(this);
        ServicesRoutes.register(this);
        ShopRoutes.register(this);
        OrderRoutes.register(this);
        HistoryRoutes.register(this);

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    /** The gadgets, and their items (content items, the shop's products, the information items), whose title or name holds the text. */
    JsonArray search(String text) {
        JsonArray hits = new JsonArray();
        String needle = text.trim().toLowerCase(Locale.ROOT);
        if (needle.isEmpty()) return hits;
        for (JsonElement e : gadgets) {
            JsonObject g = e.getAsJsonObject();
            long id = g.get("id").getAsLong();
            List<JsonObject> found = new ArrayList<>(List.of(g));
            List<JsonArray> lists = new ArrayList<>();
            for (String k : List.of("blogItems", "goodsItems", "youTubeItems", "facebookItems", "rssItems")) if (g.has(k)) lists.add(g.getAsJsonArray(k));
            if (data.getAsJsonObject("shop").has(String.valueOf(id))) lists.add(shop.shop(id).getAsJsonArray("products"));
            JsonArray information = InformationRoutes.items(this, id);
            if (information != null) lists.add(information);
            for (JsonArray list : lists) for (JsonElement i : list) found.add(i.getAsJsonObject());
            for (JsonObject o : found) {
                String title = str(o, o.has("title") ? "title" : "name");
                if (!title.toLowerCase(Locale.ROOT).contains(needle)) continue;
                JsonObject hit = obj("title", title);
                hit.addProperty("gadgetId", id);
                hit.addProperty("gadgetKey", str(g, "key"));
                hit.addProperty("itemId", o == g || !o.has("id") ? 0 : o.get("id").getAsLong());
                hits.add(hit);
            }
        }
        return hits;
    }

    public void stop() { // not synchronized: HttpServer.stop waits for a running handler
        HttpServer s = server;
        if (s != null) s.stop(0);
    }

    /** The last code sent to this phone or e-mail address, or (to = "captcha") the last captcha's answer. */
    public synchronized String code(String to) { return codes.get(key(to)); }

    /** Merges a JSON patch into a gadget and bumps its updatedAt, so the app fetches it again. */
    public synchronized void updateGadget(long id, String patch) {
        JsonObject g = gadget(id);
        merge(g, JsonParser.parseString(patch).getAsJsonObject());
        g.addProperty("updatedAt", Math.max(System.currentTimeMillis(), g.get("updatedAt").getAsLong() + 1));
    }

    /** Merges a JSON patch into the app status (appContent included). */
    public synchronized void updateStatus(String patch) { merge(status, JsonParser.parseString(patch).getAsJsonObject()); }

    /** Deletes a user (by e-mail, login or phone); its token becomes unknown. */
    public synchronized boolean deleteUser(String login) { return users.remove(find(login)); }

    /** Merges a JSON patch into a user (by e-mail, login or phone). */
    public synchronized void updateUser(String login, String patch) { merge(find(login), JsonParser.parseString(patch).getAsJsonObject()); }

    void on(String method, String template, Handler h) {
        List<String> names = new ArrayList<>();
        StringBuilder re = new StringBuilder();
        Matcher m = Pattern.compile("\\{([^}]+)}").matcher(template);
        int last = 0;
        while (m.find()) {
            re.append(Pattern.quote(template.substring(last, m.start()))).append("([^/]+)");
            names.add(m.group(1));
            last = m.end();
        }
        routes.add(new Route(method, Pattern.compile(re + Pattern.quote(template.substring(last))), names, h));
    }

    synchronized void handle(HttpExchange x) {
        int code = 200; Object out;
        try {
            Req r = new Req();
            r.auth = x.getRequestHeaders().getFirst("Authorization");
            form(x.getRequestURI().getRawQuery(), r.query);
            r.raw = x.getRequestBody().readAllBytes();
            String body = new String(r.raw, StandardCharsets.UTF_8).trim();
            String type = r.type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
            if (type.contains("form-urlencoded")) {
                Map<String, String> f = new HashMap<>();
                form(body, f);
                f.forEach(r.body::addProperty);
            } else if (body.startsWith("{")) r.body = JsonParser.parseString(body).getAsJsonObject();
            out = null;
            boolean found = false;
            for (Route route : routes) {
                Matcher m = route.path.matcher(x.getRequestURI().getRawPath());
                if (!route.method.equals(x.getRequestMethod()) || !m.matches()) continue;
                for (int i = 0; i < route.names.size(); i++) r.path.put(route.names.get(i), URLDecoder.decode(m.group(i + 1), StandardCharsets.UTF_8));
                out = route.h.on(r);
                if (out == PASS) continue;
                found = true;
                break;
            }
            if (!found) throw new Fail(404, "No route for " + x.getRequestMethod() + " " + x.getRequestURI().getPath());
        } catch (Fail f) {
            code = f.status; out = f.body;
        } catch (Exception e) {
            code = 400; out = new Fail(400, "Bad request: " + e).body;
        }
        try {
            byte[] bytes = out instanceof byte[] b ? b : out == null ? new byte[0]
                    : (out instanceof String s ? s : GSON.toJson(out))
                    .replaceAll("\"/(images|streams)/", "\"http://127.0.0.1:" + server.getAddress().getPort() + "/$1/").getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", out instanceof byte[] ? (bytes[0] == (byte) 0x89 ? "image/png" : bytes[0] == 'R' ? "audio/wav" : "image/jpeg") : "application/json; charset=utf-8");
            x.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            x.getResponseBody().write(bytes);
        } catch (Exception ignored) {
        } finally {
            x.close();
        }
    }

    JsonObject statusJson() {
        JsonObject s = status.deepCopy();
        JsonArray list = new JsonArray();
        for (JsonElement e : gadgets) {
            JsonObject g = obj("id", e.getAsJsonObject().get("id"));
            g.add("updatedAt", e.getAsJsonObject().get("updatedAt"));
            list.add(g);
        }
        s.add("gadgets", list);
        return s;
    }

    JsonObject gadget(long id) {
        for (JsonElement e : gadgets) if (e.getAsJsonObject().get("id").getAsLong() == id) return e.getAsJsonObject();
        throw new Fail(404, "No gadget " + id);
    }

    byte[] image(String name) {
        if (uploads.containsKey(name)) return uploads.get(name);
        String code = name.matches("captcha-\\w+\\.png") ? captchas.get(name.substring(8, name.length() - 4)) : null;
        try {
            System.setProperty("java.awt.headless", "true");
            int w = code == null ? 32 : 120, h = code == null ? 32 : 40;
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            int[] px = new int[w * h];
            Arrays.fill(px, Color.HSBtoRGB((name.hashCode() & 255) / 255f, .6f, .9f));
            img.setRGB(0, 0, w, h, px, 0, w);
            if (code != null) { // the captcha's picture shows its code
                Graphics2D g = img.createGraphics();
                g.setColor(Color.BLACK);
                g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 28));
                g.drawString(code, 12, 30);
                g.dispose();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** One second of 8 kHz 16-bit mono silence, as a WAV file. */
    static byte[] silence() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[16000]), new AudioFormat(8000, 16, 1, true, false), 8000),
                    AudioFileFormat.Type.WAVE, out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    Object signUp(Req r) {
        if (!bool(status, "canRegister")) throw new Fail(403, "Registration is closed");
        JsonObject in = r.body.getAsJsonObject("endUser");
        if (in == null) throw new Fail(422, "endUser is missing");
        long id = 1;
        for (JsonElement e : users) id = Math.max(id, e.getAsJsonObject().get("id").getAsLong() + 1);
        JsonObject u = obj("id", id);
        u.addProperty("token", Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong()));
        u.add("customFields", new JsonArray());
        u.add("socialModelsList", in.has("socialModelsList") ? in.get("socialModelsList") : new JsonArray());
        JsonArray points = new JsonArray();
        for (JsonElement g : gadgets)
            if ("take_away".equals(str(g.getAsJsonObject(), "key"))) points.add(points(g.getAsJsonObject().get("id").getAsLong()));
        if (bool(status.getAsJsonObject("appContent"), "isSharedTAPoints")) points.add(points(0));
        u.add("pointDetails", points);
        check(u, in, true);
        u.addProperty("isSmsConfirmation", !str(u, "phone").isEmpty());
        if (!str(u, "phone").isEmpty()) send(str(u, "phone"));
        users.add(u);
        return pub(u);
    }

    Object signIn(Req r) {
        JsonObject u = null, social = r.body.getAsJsonObject("socialModel");
        if (social != null) {
            u = linked(social);
            if (u == null) throw new Fail(400, "No account is linked to this " + str(social, "provider") + " user");
        } else {
            u = find(str(r.body, "login"));
            if (u == null || !str(u, "password").equals(str(r.body, "password"))) throw new Fail(400, "Login or password is incorrect");
        }
        if (bool(u, "isSmsConfirmation")) {
            Fail f = new Fail(422, "Phone is not confirmed");
            f.body.add("token", u.get("token"));
            throw f;
        }
        return pub(u);
    }

    /** Copies the endUser fields of a sign-up or update into u and validates the result. */
    void check(JsonObject u, JsonObject in, boolean signUp) {
        List<String> errors = new ArrayList<>();
        for (String k : List.of("firstName", "lastName", "login", "email", "phone", "city", "zip", "address", "contactEmail", "refLink"))
            if (in.has(k) && !in.get(k).isJsonNull()) u.addProperty(k, in.get(k).getAsString().trim());
        if (in.has("countryId") && !in.get("countryId").isJsonNull()) u.add("countryId", in.get("countryId"));
        if (in.has("female") && !in.get("female").isJsonNull()) u.add("isFemale", in.get("female"));
        if (!str(in, "birthdate").isEmpty()) {
            try {
                u.addProperty("birth", LocalDate.parse(str(in, "birthdate")).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli());
            } catch (RuntimeException e) {
                errors.add("Birthdate must be yyyy-MM-dd");
            }
        }
        if (!str(in, "profileImage").isEmpty()) {
            String name = "u" + u.get("id") + "-" + uploads.size() + ".jpg";
            uploads.put(name, Base64.getMimeDecoder().decode(str(in, "profileImage")));
            u.add("avatar", obj("original", "/images/" + name));
        }
        if (in.get("customFields") instanceof JsonObject c) {
            JsonArray list = new JsonArray();
            for (String k : c.keySet()) {
                JsonObject f = obj("id", Long.parseLong(k));
                f.add("value", c.get(k));
                list.add(f);
            }
            u.add("customFields", list);
        }
        if (signUp) {
            u.addProperty("password", str(in, "password"));
            if (str(in, "password").length() < 6) errors.add("Password is too short (minimum is 6 characters)");
            if (!bool(in, "privacyPolicyAccepted")) errors.add("Privacy policy must be accepted");
        }
        for (JsonElement e : status.getAsJsonArray("endUserFields")) {
            String key = str(e.getAsJsonObject(), "key");
            if (bool(e.getAsJsonObject(), "isObligatory"))
                for (String p : FIELDS.getOrDefault(key, new String[]{key}))
                    if (!u.has(p) || u.get(p).isJsonNull() || str(u, p).isEmpty()) errors.add(p + " can't be blank");
        }
        for (JsonElement e : status.getAsJsonArray("customFields")) {
            JsonObject f = e.getAsJsonObject();
            boolean filled = false;
            for (JsonElement v : u.getAsJsonArray("customFields"))
                filled |= v.getAsJsonObject().get("id").equals(f.get("id")) && !str(v.getAsJsonObject(), "value").isEmpty();
            if (bool(f, "isObligatory") && !filled) errors.add(str(f, "title") + " can't be blank");
        }
        if (!str(u, "email").isEmpty() && !str(u, "email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) errors.add("Email is invalid");
        boolean country = !u.has("countryId") || u.get("countryId").isJsonNull();
        for (JsonElement c : data.getAsJsonArray("countries")) country |= c.getAsJsonObject().get("id").equals(u.get("countryId"));
        if (!country) errors.add("Country is unknown");
        for (String k : List.of("email", "login", "phone")) {
            JsonObject other = str(u, k).isEmpty() ? null : find(str(u, k));
            if (other != null && !other.get("id").equals(u.get("id"))) errors.add(k + " has already been taken");
        }
        if (!errors.isEmpty()) throw new Fail(422, String.join("\n", errors));
    }

    JsonObject find(String login) {
        String digits = login.replaceAll("[^0-9]", "");
        for (JsonElement e : users) {
            JsonObject u = e.getAsJsonObject();
            if (!login.isEmpty() && (login.equalsIgnoreCase(str(u, "email")) || login.equalsIgnoreCase(str(u, "login"))
                    || !login.contains("@") && digits.length() > 4 && digits.equals(str(u, "phone").replaceAll("[^0-9]", "")))) return u;
        }
        return null;
    }

    JsonObject byToken(String token) {
        for (JsonElement e : users) if (token.equals(str(e.getAsJsonObject(), "token"))) return e.getAsJsonObject();
        return null;
    }

    JsonObject linked(JsonObject social) {
        for (JsonElement o : users)
            for (JsonElement s : o.getAsJsonObject().getAsJsonArray("socialModelsList"))
                if (str(s.getAsJsonObject(), "provider").equals(str(social, "provider"))
                        && str(s.getAsJsonObject(), "userId").equals(str(social, "userId"))) return o.getAsJsonObject();
        return null;
    }

    JsonArray unlink(JsonObject u, String provider) {
        JsonArray list = u.getAsJsonArray("socialModelsList");
        for (int i = list.size() - 1; i >= 0; i--) if (provider.equals(str(list.get(i).getAsJsonObject(), "provider"))) list.remove(i);
        return list;
    }

    void send(String to) { codes.put(key(to), String.valueOf(1000 + random.nextInt(9000))); }

    static String key(String to) { return to.contains("@") ? to.toLowerCase() : to.replaceAll("[^0-9a-z]", ""); }

    static String recipient(JsonObject body) {
        String to = str(body, "email").isEmpty() ? str(body, "phone") : str(body, "email");
        if (to.isEmpty()) throw new Fail(422, "E-mail or phone can't be blank");
        return to;
    }

    static String password(String p) {
        if (p.length() < 6) throw new Fail(422, "Password is too short (minimum is 6 characters)");
        return p;
    }

    static JsonObject points(long gadgetId) {
        JsonObject p = obj("gadgetId", gadgetId);
        for (String k : List.of("total", "spent", "available")) p.addProperty(k, 0);
        return p;
    }

    static JsonObject pub(JsonObject u) {
        JsonObject o = u.deepCopy();
        o.remove("password");
        return o;
    }

    static void merge(JsonObject into, JsonObject patch) {
        for (String k : patch.keySet())
            if (into.get(k) instanceof JsonObject o && patch.get(k) instanceof JsonObject p) merge(o, p);
            else into.add(k, patch.get(k));
    }

    static void form(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            into.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    static JsonObject obj(String key, Object value) {
        JsonObject o = new JsonObject();
        o.add(key, value instanceof JsonElement e ? e : GSON.toJsonTree(value));
        return o;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static boolean bool(JsonObject o, String key) { return o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsBoolean(); }
}
