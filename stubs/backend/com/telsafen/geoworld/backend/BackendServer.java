/*
 * A stand-in for the GeoWorld app's backend, which does not exist here: one small HTTP server
 * (JDK com.sun.net.httpserver + Gson) on 127.0.0.1 that keeps its data in memory and computes
 * every answer from what is stored. Compiled for the tests and the start only, not into the app.
 *
 * Public API (stable; AccountRoutes and ContentRoutes register against it):
 *   new BackendServer(port)   binds 127.0.0.1:port at once (0 = a free port; getPort() tells it),
 *                             loads data.json from the class path and registers the routes;
 *   start() / stop()          serve / stop serving;  main(args) runs it standalone (port = args[0],
 *                             default 8765).  url(path) = "http://127.0.0.1:<port>" + path.
 *   Routing:  api(method, "groups/{id}/join", handler)  path under /api, api_token required (the
 *             admin token or a user's token, query parameter or "Authorization: Bearer");
 *             web(method, "/about", handler)             absolute path, no token.
 *             "{name}" matches one segment, a last "{name*}" the rest; the most literal match wins.
 *             Handler: Object handle(Req r) -> a JsonElement (sent 200 as JSON) or a Reply.
 *             Errors: throw ApiError (JSON {"code","message","errors":{field:[msg]}}).
 *   Req:      param(name) path parameter; query(name)/queryAll(name) (also "name[]");
 *             json() the JSON body (never null); str/integer/ints/flag(name) read body, multipart
 *             text part, form field or query, in that order; part(name)/parts() multipart files;
 *             user() the token owner's users row (null for the admin token);
 *             actor() acting entity = page_id/profile_id in body or query, else the performer
 *             ("performer_type=page&performer_id=<id>"), else the user's profile;
 *             performer() ignores explicit ids; requireUser()/requireActor() throw 401/403.
 *   Store:    store.table(name) id -> row (Gson JsonObject), insert/get/all/where/first/remove/touch;
 *             rows carry "id", "created_at", "updated_at" ("yyyy-MM-dd HH:mm:ss").
 *             store.blobs: storage path -> Blob (served publicly under /storage/...).
 *             store.data: the parsed data.json; lookup(table, id) reads its "lookups".
 *   Tables:   users, profiles (id = user id), pages (admins = [profile ids]), connections
 *             {from_type, from_id, to_type, to_id, status}, groups, group_members {group_id,
 *             member_type "profile"|"page", member_id, status "accepted"|"pending", is_admin,
 *             notifications}, activities, blogs, files {title, filename, description, alias, path,
 *             mime, profile_id|page_id, group_id}, push_settings, techbio tables, publications.
 *   Entities: Actor(type "profile"|"page", id); actorOf(type, id) also takes individual/company/
 *             organization/App\Profile/App\Page; entity, name, photo (thumbnail), photoMedium,
 *             intro, like, entityType, mayActAs, isPageAdmin, pagesOf, mayView (access levels).
 *   Network:  connection(a, b), connectionsOf(a), contactsOf(a), from(c), to(c), otherParty(c, a),
 *             contact(viewer, other) (Contact JSON), contactPage(items, page, size).
 *   Groups:   groupIds(actor, status), administeredGroupIds(profileId), groupNotifications(actor).
 *   Feed:     recordActivity(type, actor, info) stores an activity and returns the
 *             row; callers may set entity_type, entity_id, group_id, connection_is on it.
 *   Helpers:  now(), parseDate(text), snippet(html, n), slugify, uniqueAlias(table, base, id),
 *             parseLocation("label@lat@lng"), distanceKm, obj(k, v, ...), json(v), arr(list),
 *             data(v) = {"data": v}, ok(), str/num/flag/ids(row, key), slice/hasMore (paging),
 *             decodeBase64, storePicture(dir, bytes, names, widths), scalePng, putBlob,
 *             defaultPicture(kind, size), html(title, body).
 *   Order: data.json is loaded, AccountRoutes registers and seeds users, pages, blogs and files,
 *   then ContentRoutes registers its routes.
 *   Table names for ContentRoutes (the alias mapper reads them): groups, group_members,
 *   discussions, discussion_replies, questions, answers, files, posts, post_comments, likes,
 *   albums, photos; rows reachable by a web link carry a unique "alias" (uniqueAlias).
 */
package com.telsafen.geoworld.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class BackendServer {
    public static final int DEFAULT_PORT = 8765;
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public final Store store;
    public final String adminToken;
    private final HttpServer http;
    private final int port;
    private final List<Route> routes = new ArrayList<>();

    public BackendServer(int port) {
        System.setProperty("java.awt.headless", "true");
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        this.port = http.getAddress().getPort();
        http.createContext("/", this::dispatch);
        store = new Store(loadData());
        adminToken = str(store.data, "admin_token");
        web("GET", "/storage/{path*}", r -> {
            Blob b = store.blobs.get("/storage/" + r.param("path"));
            if (b == null) throw ApiError.notFound("File");
            return Reply.bytes(b.contentType, b.bytes);
        });
        AccountRoutes.register(this);
        AccountRoutes.seed(this);
        ContentRoutes.register(this);
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return port;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port + path;
    }

    public static void main(String[] args) {
        BackendServer server = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Backend stand-in listening on " + server.url("") + " (API under /api)");
    }

    private static JsonObject loadData() {
        try (InputStream in = BackendServer.class.getResourceAsStream("data.json")) {
            if (in == null) throw new IllegalStateException("data.json is not on the class path beside BackendServer");
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ------------------------------------------------------------------ routing

    public interface Handler {
        Object handle(Req r) throws Exception;
    }

    private static final class Route {
        final String method;
        final String[] segs;
        final boolean token;
        final Handler handler;
        int literals;

        Route(String method, String pattern, boolean token, Handler handler) {
            this.method = method;
            this.segs = split(pattern);
            this.token = token;
            this.handler = handler;
            for (String s : segs) if (!s.startsWith("{")) literals++;
        }

        Map<String, String> match(String[] path) {
            Map<String, String> params = new HashMap<>();
            for (int i = 0; i < segs.length; i++) {
                String s = segs[i];
                if (s.startsWith("{") && s.endsWith("*}")) {
                    if (i >= path.length) return null;
                    params.put(s.substring(1, s.length() - 2), String.join("/", java.util.Arrays.copyOfRange(path, i, path.length)));
                    return params;
                }
                if (i >= path.length) return null;
                if (s.startsWith("{")) params.put(s.substring(1, s.length() - 1), path[i]);
                else if (!s.equals(path[i])) return null;
            }
            return segs.length == path.length ? params : null;
        }
    }

    private static String[] split(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) out.add(s);
        return out.toArray(new String[0]);
    }

    /** An API route: pattern relative to /api, a valid api_token required. */
    public void api(String method, String pattern, Handler handler) {
        routes.add(new Route(method, "/api/" + pattern, true, handler));
    }

    /** A route at an absolute path (web pages, storage, public feeds), no token. */
    public void web(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, false, handler));
    }

    private void dispatch(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String[] path = split(ex.getRequestURI().getRawPath());
            for (int i = 0; i < path.length; i++) path[i] = decode(path[i]);
            Route best = null;
            Map<String, String> bestParams = null;
            boolean pathKnown = false;
            for (Route route : routes) {
                Map<String, String> p = route.match(path);
                if (p == null) continue;
                pathKnown = true;
                if (!route.method.equalsIgnoreCase(ex.getRequestMethod())) continue;
                if (best == null || route.literals > best.literals) {
                    best = route;
                    bestParams = p;
                }
            }
            if (best == null) throw new ApiError(pathKnown ? 405 : 404, pathKnown ? "Method not allowed." : "Not found.");
            Req r = new Req(this, ex, bestParams);
            synchronized (store) {
                if (best.token && r.token() == null) throw new ApiError(401, "Unauthenticated.");
                Object out = best.handler.handle(r);
                reply = out instanceof Reply ? (Reply) out : Reply.json(200, (JsonElement) out);
            }
        } catch (ApiError e) {
            reply = Reply.json(e.status, e.body());
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.json(500, obj("code", 500, "message", "Server error: " + e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    // ------------------------------------------------------------------ request

    public static final class Part {
        public final String name, filename, contentType;
        public final byte[] bytes;

        Part(String name, String filename, String contentType, byte[] bytes) {
            this.name = name;
            this.filename = filename;
            this.contentType = contentType;
            this.bytes = bytes;
        }

        public String text() {
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    public static final class Req {
        public final BackendServer server;
        public final String method, path;
        public final byte[] body;
        private final Map<String, String> params;
        private final Map<String, List<String>> query = new LinkedHashMap<>();
        private final Map<String, String> form = new LinkedHashMap<>();
        private final List<Part> parts = new ArrayList<>();
        private final String authorization;
        private JsonObject json = new JsonObject();

        Req(BackendServer server, HttpExchange ex, Map<String, String> params) throws IOException {
            this.server = server;
            this.method = ex.getRequestMethod();
            this.path = ex.getRequestURI().getRawPath();
            this.params = params;
            this.authorization = ex.getRequestHeaders().getFirst("Authorization");
            parsePairs(ex.getRequestURI().getRawQuery(), query);
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            ct = ct == null ? "" : ct;
            if (ct.startsWith("multipart/")) {
                parseMultipart(ct);
            } else if (ct.startsWith("application/x-www-form-urlencoded")) {
                Map<String, List<String>> f = new LinkedHashMap<>();
                parsePairs(new String(body, StandardCharsets.UTF_8), f);
                for (Map.Entry<String, List<String>> e : f.entrySet()) form.put(e.getKey(), e.getValue().get(0));
            } else if (body.length > 0) {
                try {
                    JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                    if (e.isJsonObject()) json = e.getAsJsonObject();
                } catch (RuntimeException ignored) {
                    // not JSON: no JSON fields
                }
            }
        }

        private static void parsePairs(String raw, Map<String, List<String>> into) {
            if (raw == null) return;
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = decode(eq < 0 ? pair : pair.substring(0, eq));
                String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
                into.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
            }
        }

        private void parseMultipart(String ct) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ct);
            if (!m.find()) return;
            byte[] delim = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
                start += 2; // CRLF after the boundary
                int next = indexOf(body, delim, start);
                if (next < 0) break;
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (headerEnd < 0 || headerEnd > next) break;
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                int contentEnd = next - 2; // CRLF before the boundary
                byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, contentEnd));
                String name = headerValue(headers, "name"), filename = headerValue(headers, "filename");
                Matcher t = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(headers);
                parts.add(new Part(name, filename, t.find() ? t.group(1).trim() : null, content));
                pos = next;
            }
        }

        private static String headerValue(String headers, String key) {
            Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
            return m.find() ? m.group(1) : null;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
                return i;
            }
            return -1;
        }

        public String param(String name) {
            return params.get(name);
        }

        public int paramInt(String name) {
            try {
                return Integer.parseInt(params.get(name));
            } catch (NumberFormatException e) {
                throw ApiError.notFound("Resource");
            }
        }

        /** First query value of name (or of "name[]"), null when absent. */
        public String query(String name) {
            List<String> all = queryAll(name);
            return all.isEmpty() ? null : all.get(0);
        }

        public List<String> queryAll(String name) {
            List<String> out = new ArrayList<>();
            if (query.containsKey(name)) out.addAll(query.get(name));
            if (query.containsKey(name + "[]")) out.addAll(query.get(name + "[]"));
            return out;
        }

        public JsonObject json() {
            return json;
        }

        public List<Part> parts() {
            return parts;
        }

        /** The multipart part of that name (a file or a text field), or null. */
        public Part part(String name) {
            for (Part p : parts) if (name.equals(p.name)) return p;
            return null;
        }

        public boolean has(String name) {
            return json.has(name) || part(name) != null || form.containsKey(name) || query(name) != null;
        }

        /** A field from the JSON body, a multipart text part, a form field or the query. */
        public String str(String name) {
            if (json.has(name)) {
                JsonElement e = json.get(name);
                if (e.isJsonNull()) return null;
                return e.isJsonPrimitive() ? e.getAsString() : e.toString();
            }
            Part p = part(name);
            if (p != null && p.filename == null) return p.text();
            if (form.containsKey(name)) return form.get(name);
            return query(name);
        }

        public int integer(String name, int def) {
            String s = str(name);
            if (s == null) return def;
            try {
                return (int) Double.parseDouble(s.trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        public Integer intOrNull(String name) {
            String s = str(name);
            if (s == null || s.trim().isEmpty()) return null;
            try {
                return (int) Double.parseDouble(s.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }

        /** 1/0, true/false, "1"/"true". */
        public boolean flag(String name) {
            String s = str(name);
            return s != null && (s.equals("1") || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("on"));
        }

        /** Integers from a JSON array, or from repeated query/form values ("name[]"). */
        public List<Integer> ints(String name) {
            List<Integer> out = new ArrayList<>();
            if (json.has(name) && json.get(name).isJsonArray()) {
                for (JsonElement e : json.getAsJsonArray(name)) {
                    try {
                        out.add((int) Double.parseDouble(e.getAsString()));
                    } catch (RuntimeException ignored) {
                        // skip non-numbers
                    }
                }
                return out;
            }
            for (String s : queryAll(name)) {
                try {
                    out.add(Integer.parseInt(s.trim()));
                } catch (NumberFormatException ignored) {
                    // skip non-numbers
                }
            }
            return out;
        }

        /** Strings from a JSON array (nulls kept out). */
        public List<String> strings(String name) {
            List<String> out = new ArrayList<>();
            if (json.has(name) && json.get(name).isJsonArray()) {
                for (JsonElement e : json.getAsJsonArray(name)) if (!e.isJsonNull()) out.add(e.isJsonPrimitive() ? e.getAsString() : e.toString());
            } else {
                out.addAll(queryAll(name));
            }
            return out;
        }

        /** The token sent (query api_token or Authorization: Bearer) if it is known, else null. */
        public String token() {
            String t = query("api_token");
            if (t == null && authorization != null && authorization.startsWith("Bearer ")) t = authorization.substring(7).trim();
            if (t == null) return null;
            if (t.equals(server.adminToken) || server.store.tokens.containsKey(t)) return t;
            return null;
        }

        /** The users row of the token owner; null for the admin token or no token. */
        public JsonObject user() {
            String t = token();
            Integer id = t == null ? null : server.store.tokens.get(t);
            return id == null ? null : server.store.get("users", id);
        }

        public JsonObject requireUser() {
            JsonObject u = user();
            if (u == null) throw new ApiError(401, "Unauthenticated.");
            return u;
        }

        /** The page named by performer_type=page&performer_id=N, else the user's profile. */
        public Actor performer() {
            String type = query("performer_type");
            Integer id = null;
            try {
                id = query("performer_id") == null ? null : Integer.valueOf(query("performer_id"));
            } catch (NumberFormatException ignored) {
                // no performer
            }
            if (type != null && id != null) return server.actorOf(type, id);
            JsonObject u = user();
            return u == null ? null : Actor.profile(num(u, "id"));
        }

        /** Explicit page_id / profile_id (body, part or query), else the performer. */
        public Actor actor() {
            Integer pageId = intOrNull("page_id");
            if (pageId != null && pageId > 0) return Actor.page(pageId);
            Integer profileId = intOrNull("profile_id");
            if (profileId != null && profileId > 0) return Actor.profile(profileId);
            return performer();
        }

        /** actor(), which the token owner must be allowed to act as (own profile or a page they administer). */
        public Actor requireActor() {
            JsonObject u = requireUser();
            Actor a = actor();
            if (a == null || server.entity(a) == null) throw ApiError.notFound("Profile or page");
            if (!server.mayActAs(num(u, "id"), a)) throw new ApiError(403, "You may not act as this " + a.type + ".");
            return a;
        }
    }

    // ------------------------------------------------------------------ responses and errors

    public static final class Reply {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(int status, JsonElement e) {
            return new Reply(status, "application/json; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
        }

        public static Reply html(int status, String html) {
            return new Reply(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }

        public static Reply bytes(String contentType, byte[] body) {
            return new Reply(200, contentType == null ? "application/octet-stream" : contentType, body);
        }
    }

    public static class ApiError extends RuntimeException {
        public final int status;
        private final Map<String, List<String>> errors = new LinkedHashMap<>();

        public ApiError(int status, String message) {
            super(message);
            this.status = status;
        }

        public static ApiError invalid(String field, String message) {
            return new ApiError(422, "The given data was invalid.").add(field, message);
        }

        public static ApiError notFound(String what) {
            return new ApiError(404, what + " not found.");
        }

        public ApiError add(String field, String message) {
            errors.computeIfAbsent(field, k -> new ArrayList<>()).add(message);
            return this;
        }

        public boolean hasErrors() {
            return !errors.isEmpty();
        }

        public JsonObject body() {
            JsonObject e = new JsonObject();
            for (Map.Entry<String, List<String>> x : errors.entrySet()) e.add(x.getKey(), arr(x.getValue()));
            return obj("code", status, "message", getMessage(), "errors", e);
        }
    }

    // ------------------------------------------------------------------ store

    public static final class Blob {
        public final String contentType;
        public final byte[] bytes;

        public Blob(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    public static final class Store {
        public final JsonObject data;
        public final Map<String, Blob> blobs = new HashMap<>();
        /** api token -> user id */
        public final Map<String, Integer> tokens = new HashMap<>();
        private final Map<String, LinkedHashMap<Integer, JsonObject>> tables = new HashMap<>();
        private final Map<String, Integer> sequences = new HashMap<>();

        Store(JsonObject data) {
            this.data = data;
        }

        public LinkedHashMap<Integer, JsonObject> table(String name) {
            return tables.computeIfAbsent(name, k -> new LinkedHashMap<>());
        }

        public int nextId(String table) {
            int id = sequences.getOrDefault(table, 0) + 1;
            sequences.put(table, id);
            return id;
        }

        /** Stores row with its own "id" if it has one (> 0), else the next id; sets the dates. */
        public JsonObject insert(String table, JsonObject row) {
            int id = row.has("id") && row.get("id").getAsInt() > 0 ? row.get("id").getAsInt() : nextId(table);
            sequences.put(table, Math.max(sequences.getOrDefault(table, 0), id));
            row.addProperty("id", id);
            String now = now();
            if (!row.has("created_at")) row.addProperty("created_at", now);
            if (!row.has("updated_at")) row.addProperty("updated_at", str(row, "created_at"));
            table(table).put(id, row);
            return row;
        }

        public JsonObject get(String table, int id) {
            return table(table).get(id);
        }

        public List<JsonObject> all(String table) {
            return new ArrayList<>(table(table).values());
        }

        public List<JsonObject> where(String table, Predicate<JsonObject> p) {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject row : table(table).values()) if (p.test(row)) out.add(row);
            return out;
        }

        public JsonObject first(String table, Predicate<JsonObject> p) {
            for (JsonObject row : table(table).values()) if (p.test(row)) return row;
            return null;
        }

        public JsonObject remove(String table, int id) {
            return table(table).remove(id);
        }

        public void touch(JsonObject row) {
            row.addProperty("updated_at", now());
        }

        /** A named entry of data.json "lookups" (e.g. "industries") by id, or null. */
        public JsonObject lookup(String table, int id) {
            JsonObject lookups = data.getAsJsonObject("lookups");
            if (lookups == null || !lookups.has(table)) return null;
            for (JsonElement e : lookups.getAsJsonArray(table)) if (num(e.getAsJsonObject(), "id") == id) return e.getAsJsonObject();
            return null;
        }

        public List<JsonObject> lookups(String table) {
            List<JsonObject> out = new ArrayList<>();
            JsonObject lookups = data.getAsJsonObject("lookups");
            if (lookups != null && lookups.has(table)) for (JsonElement e : lookups.getAsJsonArray(table)) out.add(e.getAsJsonObject());
            return out;
        }
    }

    // ------------------------------------------------------------------ actors and entities

    public static final class Actor {
        public final String type;
        public final int id;

        public Actor(String type, int id) {
            this.type = type;
            this.id = id;
        }

        public static Actor profile(int id) {
            return new Actor("profile", id);
        }

        public static Actor page(int id) {
            return new Actor("page", id);
        }

        public boolean isPage() {
            return type.equals("page");
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Actor && ((Actor) o).type.equals(type) && ((Actor) o).id == id;
        }

        @Override
        public int hashCode() {
            return type.hashCode() * 31 + id;
        }

        @Override
        public String toString() {
            return type + ":" + id;
        }
    }

    /** profile/individual/user/App\Profile -> profile; page/company/organization/App\Page -> page. */
    public Actor actorOf(String type, int id) {
        String t = type == null ? "" : type.toLowerCase(Locale.ROOT);
        if (t.contains("page") || t.equals("company") || t.equals("organization")) return Actor.page(id);
        return Actor.profile(id);
    }

    public JsonObject entity(Actor a) {
        return a == null ? null : store.get(a.isPage() ? "pages" : "profiles", a.id);
    }

    public String name(Actor a) {
        JsonObject e = entity(a);
        if (e == null) return "";
        if (a.isPage()) return str(e, "name");
        StringBuilder sb = new StringBuilder();
        for (String k : new String[]{"first_name", "middle_name", "last_name"}) {
            String v = str(e, k);
            if (v != null && !v.isEmpty()) sb.append(sb.length() > 0 ? " " : "").append(v);
        }
        return sb.toString();
    }

    private String picture(Actor a, String profileKey, String pageKey, String size) {
        JsonObject e = entity(a);
        String path = e == null ? null : str(e, a.isPage() ? pageKey : profileKey);
        return path != null ? url(path) : defaultPicture(a.isPage() ? "page" : "profile", size);
    }

    /** Thumbnail picture URL of a profile or page. */
    public String photo(Actor a) {
        return picture(a, "profile_thumbnail_path", "logo_thumbnail_path", "thumbnail");
    }

    public String photoMedium(Actor a) {
        return picture(a, "profile_medium_path", "logo_medium_path", "medium");
    }

    public String photoFull(Actor a) {
        return picture(a, "profile_photo_path", "logo_path", "full");
    }

    /** Profile: current job ("Title at Place") or industry name; page: industry name or employee range. */
    public String intro(Actor a) {
        JsonObject e = entity(a);
        if (e == null) return null;
        if (!a.isPage()) {
            for (JsonObject w : store.where("work_experience", w -> num(w, "profile_id") == a.id)) {
                if (str(w, "to") == null) return str(w, "job_title") + " at " + str(w, "where");
            }
        }
        if ("company".equals(str(e, "type")) && str(e, "employees") != null) return "Employees: " + str(e, "employees");
        JsonObject industry = store.lookup("industries", num(e, "industry_id"));
        return industry == null ? null : str(industry, "name");
    }

    /** "individual", "company" or "organization". */
    public String entityType(Actor a) {
        if (!a.isPage()) return "individual";
        JsonObject e = entity(a);
        return e == null ? "company" : str(e, "type");
    }

    /** The Like shape. */
    public JsonObject like(Actor a) {
        return obj("profile_id", a.isPage() ? 0 : a.id, "page_id", a.isPage() ? a.id : 0, "name", name(a), "photo", photo(a));
    }

    public boolean isPageAdmin(int userId, int pageId) {
        JsonObject p = store.get("pages", pageId);
        return p != null && ids(p, "admins").contains(userId);
    }

    public boolean mayActAs(int userId, Actor a) {
        return a.isPage() ? isPageAdmin(userId, a.id) : a.id == userId;
    }

    public List<JsonObject> pagesOf(int userId) {
        return store.where("pages", p -> ids(p, "admins").contains(userId));
    }

    /**
     * Access levels: "2" public, "1" logged-in users, "-2" connections only, "0" private; the
     * owner (the profile's user, a page admin) always passes.
     */
    public boolean mayView(JsonObject viewerUser, Actor viewerActor, Actor target) {
        JsonObject e = entity(target);
        if (e == null) return false;
        int viewerId = viewerUser == null ? -1 : num(viewerUser, "id");
        if (viewerUser != null && mayActAs(viewerId, target)) return true;
        String level = str(e, "access_level_id");
        if (level == null || level.equals("2")) return true;
        if (level.equals("1")) return viewerUser != null;
        if (level.equals("-2") && viewerUser != null) {
            JsonObject c1 = connection(Actor.profile(viewerId), target);
            JsonObject c2 = viewerActor == null ? null : connection(viewerActor, target);
            return c1 != null && "accepted".equals(str(c1, "status")) || c2 != null && "accepted".equals(str(c2, "status"));
        }
        return false;
    }

    // ------------------------------------------------------------------ connections

    public Actor from(JsonObject c) {
        return new Actor(str(c, "from_type"), num(c, "from_id"));
    }

    public Actor to(JsonObject c) {
        return new Actor(str(c, "to_type"), num(c, "to_id"));
    }

    public Actor otherParty(JsonObject c, Actor a) {
        return from(c).equals(a) ? to(c) : from(c);
    }

    /** The connection between a and b in either direction, or null. */
    public JsonObject connection(Actor a, Actor b) {
        return store.first("connections", c -> from(c).equals(a) && to(c).equals(b) || from(c).equals(b) && to(c).equals(a));
    }

    public List<JsonObject> connectionsOf(Actor a) {
        return store.where("connections", c -> from(c).equals(a) || to(c).equals(a));
    }

    /** The parties connected (accepted) with a. */
    public List<Actor> contactsOf(Actor a) {
        List<Actor> out = new ArrayList<>();
        for (JsonObject c : connectionsOf(a)) if ("accepted".equals(str(c, "status"))) out.add(otherParty(c, a));
        return out;
    }

    /** Contact JSON of other as seen from viewer (status, role, connection_id). */
    public JsonObject contact(Actor viewer, Actor other) {
        JsonObject conn = viewer == null ? null : connection(viewer, other);
        JsonObject e = entity(other);
        JsonObject c = obj("id", other.id, "connection_id", conn == null ? null : num(conn, "id"),
                "imageUrl", photoMedium(other), "name", name(other), "intro", intro(other),
                "type", entityType(other), "role", conn != null && from(conn).equals(other) ? "sender" : "receiver");
        JsonElement loc = e.get(other.isPage() && "company".equals(str(e, "type")) ? "headquarters" : "location");
        if (loc != null && loc.isJsonObject()) {
            String label = str(loc.getAsJsonObject(), "label");
            if (label != null) {
                c.addProperty("address", label);
                c.addProperty("country", label.substring(label.lastIndexOf(',') + 1).trim());
            }
        }
        if (other.isPage() && str(e, "description") != null) c.addProperty("about", str(e, "description"));
        if (nonEmpty(str(e, "website"))) c.addProperty("website", str(e, "website"));
        String email = str(e, other.isPage() ? "email" : "contact_email");
        if (nonEmpty(email)) c.addProperty("email", email);
        JsonObject dated = conn != null ? conn : e;
        c.addProperty("created_at", str(dated, "created_at"));
        c.addProperty("updated_at", str(dated, "updated_at"));
        c.addProperty("status", conn == null ? "directory" : str(conn, "status"));
        return c;
    }

    /** {"items": one page of items, "total": n, "hasMorePages": b}. */
    public static JsonObject contactPage(List<JsonObject> items, int page, int size) {
        return obj("items", arr(slice(items, page, size)), "total", items.size(), "hasMorePages", hasMore(items.size(), page, size));
    }

    // ------------------------------------------------------------------ groups (rows written by ContentRoutes)

    public List<Integer> groupIds(Actor a, String status) {
        List<Integer> out = new ArrayList<>();
        for (JsonObject m : store.where("group_members", m -> a.type.equals(str(m, "member_type")) && num(m, "member_id") == a.id && status.equals(str(m, "status")))) {
            out.add(num(m, "group_id"));
        }
        return out;
    }

    public List<Integer> administeredGroupIds(int profileId) {
        List<Integer> out = new ArrayList<>();
        for (JsonObject m : store.where("group_members", m -> "profile".equals(str(m, "member_type")) && num(m, "member_id") == profileId && flag(m, "is_admin"))) {
            out.add(num(m, "group_id"));
        }
        return out;
    }

    /** GroupNotification list: [{id, name, notifications}] over the actor's accepted groups. */
    public JsonArray groupNotifications(Actor a) {
        JsonArray out = new JsonArray();
        for (JsonObject m : store.where("group_members", m -> a.type.equals(str(m, "member_type")) && num(m, "member_id") == a.id && "accepted".equals(str(m, "status")))) {
            JsonObject g = store.get("groups", num(m, "group_id"));
            if (g != null) out.add(obj("id", num(g, "id"), "name", str(g, "name"), "notifications", flag(m, "notifications")));
        }
        return out;
    }

    /** Sets the notifications flag of each accepted membership of a: on for the given group ids. */
    public void setGroupNotifications(Actor a, List<Integer> groupIdsOn) {
        for (JsonObject m : store.where("group_members", m -> a.type.equals(str(m, "member_type")) && num(m, "member_id") == a.id)) {
            m.addProperty("notifications", groupIdsOn.contains(num(m, "group_id")));
        }
    }

    // ------------------------------------------------------------------ feed

    /**
     * Stores an activity item done by actor. info gets profile_name and
     * profile_thumbnail of the actor unless given. Returns the row: set entity_type, entity_id,
     * group_id or connection_is on it as needed.
     */
    public JsonObject recordActivity(String type, Actor actor, JsonObject info) {
        if (!info.has("profile_name")) info.addProperty("profile_name", name(actor));
        if (!info.has("profile_thumbnail")) info.addProperty("profile_thumbnail", photo(actor));
        JsonObject a = obj("action_type", type, "entity_type", "", "entity_id", 0,
                "user_id", actor.isPage() ? 0 : actor.id, "profile_id", actor.isPage() ? 0 : actor.id,
                "page_id", actor.isPage() ? actor.id : 0, "group_id", 0, "info", info);
        return store.insert("activities", a);
    }

    // ------------------------------------------------------------------ text, dates, places

    public static String now() {
        return new SimpleDateFormat(DATE_FORMAT).format(new Date());
    }

    private static final String[] MONTHS = {"jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec"};

    /**
     * Reads a date the app typed ("2001-03-04", "04/03/2001", "4 March 2001", "March4,2001",
     * "2001-03-04 00:00:00", ...) into "yyyy-MM-dd 00:00:00"; null when nothing date-like.
     */
    public static String parseDate(String text) {
        if (text == null || text.trim().isEmpty()) return null;
        try {
            return new SimpleDateFormat(DATE_FORMAT).format(new SimpleDateFormat(DATE_FORMAT).parse(text.trim()));
        } catch (ParseException ignored) {
            // other forms below
        }
        List<Integer> nums = new ArrayList<>();
        Matcher m = Pattern.compile("\\d+").matcher(text);
        while (m.find()) nums.add(Integer.parseInt(m.group()));
        int month = -1;
        String lower = text.toLowerCase(Locale.ROOT);
        for (int i = 0; i < MONTHS.length; i++) if (lower.contains(MONTHS[i])) month = i + 1;
        int y, mo, d;
        if (month > 0 && !nums.isEmpty()) {
            y = Collections.max(nums);
            nums.remove(Integer.valueOf(y));
            mo = month;
            d = nums.isEmpty() ? 1 : nums.get(0);
        } else if (nums.size() >= 3) {
            if (nums.get(0) > 31) {
                y = nums.get(0);
                mo = nums.get(1);
                d = nums.get(2);
            } else {
                y = nums.get(2);
                if (nums.get(1) > 12) {
                    mo = nums.get(0);
                    d = nums.get(1);
                } else {
                    d = nums.get(0);
                    mo = nums.get(1);
                }
            }
        } else if (nums.size() == 2) {
            y = Math.max(nums.get(0), nums.get(1));
            mo = Math.min(nums.get(0), nums.get(1));
            d = 1;
        } else {
            return null;
        }
        if (mo < 1 || mo > 12 || d < 1 || d > 31 || y < 1000) return null;
        return String.format(Locale.ROOT, "%04d-%02d-%02d 00:00:00", y, mo, d);
    }

    /** Text without HTML tags, cut to at most n characters (with "..." when cut). */
    public static String snippet(String html, int n) {
        if (html == null) return "";
        String text = html.replaceAll("(?s)<[^>]*>", " ").replace("&nbsp;", " ").replace("&amp;", "&")
                .replace("&lt;", "<").replace("&gt;", ">").replaceAll("\\s+", " ").trim();
        return text.length() <= n ? text : text.substring(0, n).trim() + "...";
    }

    public static String slugify(String text) {
        String s = Normalizer.normalize(text == null ? "" : text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        s = s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
        return s.isEmpty() ? "item" : s;
    }

    /** slugify(base), made unique in table's "alias" column (ignoring the row with ownId). */
    public String uniqueAlias(String table, String base, int ownId) {
        String slug = slugify(base), alias = slug;
        for (int n = 2; ; n++) {
            final String a = alias;
            if (store.first(table, r -> a.equals(str(r, "alias")) && num(r, "id") != ownId) == null) return alias;
            alias = slug + "-" + n;
        }
    }

    /** "label@lat@lng" -> {label, latitude, longitude}; JsonNull when empty. */
    public static JsonElement parseLocation(String input) {
        if (input == null || input.trim().isEmpty()) return JsonNull.INSTANCE;
        String label = input;
        double lat = 0, lng = 0;
        int b = input.lastIndexOf('@'), a = b > 0 ? input.lastIndexOf('@', b - 1) : -1;
        if (a >= 0) {
            label = input.substring(0, a);
            try {
                lat = Double.parseDouble(input.substring(a + 1, b));
                lng = Double.parseDouble(input.substring(b + 1));
            } catch (NumberFormatException e) {
                label = input;
            }
        }
        if (label.equals("null") || label.trim().isEmpty()) return JsonNull.INSTANCE;
        return obj("label", label, "latitude", lat, "longitude", lng);
    }

    public static double distanceKm(JsonObject location, double lat, double lng) {
        double la1 = Math.toRadians(location.get("latitude").getAsDouble()), la2 = Math.toRadians(lat);
        double dLa = la2 - la1, dLo = Math.toRadians(lng - location.get("longitude").getAsDouble());
        double h = Math.sin(dLa / 2) * Math.sin(dLa / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dLo / 2) * Math.sin(dLo / 2);
        return 6371 * 2 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    public static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + escape(title) + "</title></head><body><h1>" + escape(title) + "</h1>" + body + "</body></html>";
    }

    public static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static boolean nonEmpty(String s) {
        return s != null && !s.trim().isEmpty();
    }

    // ------------------------------------------------------------------ JSON helpers

    /** A JsonObject from key/value pairs; values go through json(). */
    public static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) o.add((String) kv[i], json(kv[i + 1]));
        return o;
    }

    public static JsonElement json(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof String) return new JsonPrimitive((String) v);
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof Iterable) return arr((Iterable<?>) v);
        return new JsonPrimitive(v.toString());
    }

    public static JsonArray arr(Iterable<?> items) {
        JsonArray a = new JsonArray();
        for (Object o : items) a.add(json(o));
        return a;
    }

    /** {"data": v} */
    public static JsonObject data(Object v) {
        return obj("data", v);
    }

    /** {"data": {}} for answers the app ignores. */
    public static JsonObject ok() {
        return data(new JsonObject());
    }

    /** String value of row[key]; null when absent or JSON null. */
    public static String str(JsonObject row, String key) {
        JsonElement e = row == null ? null : row.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** int value of row[key]; 0 when absent, null or not a number. */
    public static int num(JsonObject row, String key) {
        try {
            String s = str(row, key);
            return s == null ? 0 : (int) Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean flag(JsonObject row, String key) {
        String s = str(row, key);
        return s != null && (s.equals("true") || s.equals("1"));
    }

    /** An int list stored under key (empty when absent). */
    public static List<Integer> ids(JsonObject row, String key) {
        List<Integer> out = new ArrayList<>();
        JsonElement e = row == null ? null : row.get(key);
        if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) out.add(x.getAsInt());
        return out;
    }

    public static <T> List<T> slice(List<T> all, int page, int size) {
        int from = Math.max(0, (Math.max(page, 1) - 1) * size);
        return from >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    public static boolean hasMore(int total, int page, int size) {
        return Math.max(page, 1) * size < total;
    }

    public static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    // ------------------------------------------------------------------ pictures and files

    /** Stores bytes under a storage path ("/storage/...") and returns its public URL. */
    public String putBlob(String path, String contentType, byte[] bytes) {
        store.blobs.put(path, new Blob(contentType, bytes));
        return url(path);
    }

    /** Plain base64 or a data URI ("data:image/png;base64,...") to bytes. */
    public static byte[] decodeBase64(String text) {
        if (text == null) return new byte[0];
        String s = text.contains(",") && text.startsWith("data:") ? text.substring(text.indexOf(',') + 1) : text;
        return Base64.getMimeDecoder().decode(s.replaceAll("\\s", ""));
    }

    /** The picture scaled to width px (height kept in ratio) as PNG; the input itself if it is no image. */
    public static byte[] scalePng(byte[] image, int width) {
        try {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(image));
            if (src == null) return image;
            int height = Math.max(1, src.getHeight() * width / Math.max(1, src.getWidth()));
            BufferedImage dst = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = dst.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(src, 0, 0, width, height, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(dst, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            return image;
        }
    }

    /**
     * Stores one uploaded picture in several widths under /storage/{dir}/{names[i]} and returns
     * the storage paths (store these in rows; url(path) makes them public URLs).
     */
    public String[] storePicture(String dir, byte[] image, String[] names, int[] widths) {
        String[] paths = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            paths[i] = "/storage/" + dir + "/" + names[i];
            putBlob(paths[i], "image/png", scalePng(image, widths[i]));
        }
        return paths;
    }

    /**
     * URL of a default picture drawn in code: kind "profile" | "page" | "group" | "photo",
     * size "full" | "medium" | "thumbnail". Profile defaults are named profile.png,
     * profileMedium.png, profileThumbnail.png in one folder (the app swaps Thumbnail for Medium).
     */
    public String defaultPicture(String kind, String size) {
        String name = kind.equals("profile")
                ? (size.equals("full") ? "profile.png" : size.equals("medium") ? "profileMedium.png" : "profileThumbnail.png")
                : size + ".png";
        String path = "/storage/defaults/" + kind + "/" + name;
        if (!store.blobs.containsKey(path)) {
            putBlob(path, "image/png", drawDefault(kind, size.equals("full") ? 400 : size.equals("medium") ? 200 : 80));
        }
        return url(path);
    }

    private static byte[] drawDefault(String kind, int s) {
        BufferedImage img = new BufferedImage(s, s, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0xCFD8DC));
        g.fillRect(0, 0, s, s);
        g.setColor(new Color(0x90A4AE));
        if (kind.equals("profile")) {
            g.fillOval(s * 3 / 10, s / 6, s * 2 / 5, s * 2 / 5);
            g.fillOval(s / 6, s * 3 / 5, s * 2 / 3, s * 2 / 3);
        } else if (kind.equals("page")) {
            g.fillRect(s / 4, s / 5, s / 2, s * 4 / 5);
            g.setColor(new Color(0xCFD8DC));
            for (int y = s / 4; y < s * 4 / 5; y += s / 8) g.fillRect(s / 3, y, s / 3, s / 16);
        } else if (kind.equals("group")) {
            for (int i = 0; i < 3; i++) g.fillOval(s / 10 + i * s * 3 / 10, s / 3, s / 4, s / 4);
            g.fillRect(s / 10, s * 5 / 8, s * 4 / 5, s / 4);
        } else {
            g.fillPolygon(new int[]{s / 8, s * 3 / 8, s * 5 / 8}, new int[]{s * 3 / 4, s * 3 / 8, s * 3 / 4}, 3);
            g.fillPolygon(new int[]{s * 3 / 8, s * 5 / 8, s * 7 / 8}, new int[]{s * 3 / 4, s / 2, s * 3 / 4}, 3);
        }
        g.dispose();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
