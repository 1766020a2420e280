/*
 * A stand-in for the GeoWorld app's backend, which does not exist here: the account side of the
 * API: log in, register, users and profiles, professional sections,
 * publications, pages, connections, directory and nearby (with the news/events/jobs feeds), the
 * alias mapper and the plain web pages. Every answer is computed from BackendServer's store.
 */
package com.telsafen.geoworld.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telsafen.geoworld.backend.BackendServer.Actor;
import com.telsafen.geoworld.backend.BackendServer.ApiError;
import com.telsafen.geoworld.backend.BackendServer.Reply;
import com.telsafen.geoworld.backend.BackendServer.Req;

import org.apache.commons.codec.binary.Base32;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import static com.telsafen.geoworld.backend.BackendServer.arr;
import static com.telsafen.geoworld.backend.BackendServer.contactPage;
import static com.telsafen.geoworld.backend.BackendServer.data;
import static com.telsafen.geoworld.backend.BackendServer.distanceKm;
import static com.telsafen.geoworld.backend.BackendServer.escape;
import static com.telsafen.geoworld.backend.BackendServer.flag;
import static com.telsafen.geoworld.backend.BackendServer.html;
import static com.telsafen.geoworld.backend.BackendServer.ids;
import static com.telsafen.geoworld.backend.BackendServer.now;
import static com.telsafen.geoworld.backend.BackendServer.num;
import static com.telsafen.geoworld.backend.BackendServer.obj;
import static com.telsafen.geoworld.backend.BackendServer.ok;
import static com.telsafen.geoworld.backend.BackendServer.parseDate;
import static com.telsafen.geoworld.backend.BackendServer.parseLocation;
import static com.telsafen.geoworld.backend.BackendServer.slice;
import static com.telsafen.geoworld.backend.BackendServer.str;

final class AccountRoutes {
    private static final String[] SECTIONS = {"educational_background", "work_experience", "awards", "languages", "publications"};
    private static final String[] USER_FLAGS = {"notifications_email", "network_updates_email", "index_announcements_email", "major_announcements_email"};
    private static final String[] MOBILE_FLAGS = {"notifications_email_mobile", "network_updates_email_mobile", "index_announcements_email_mobile", "major_announcements_email_mobile"};
    private static final double NEARBY_KM = 100;

    private AccountRoutes() {
    }

    static void register(BackendServer s) {
        auth(s);
        profile(s);
        techbio(s);
        pages(s);
        connections(s);
        directory(s);
        aliasesAndWebPages(s);
    }

    // ------------------------------------------------------------------ 1.1 auth / users

    private static void auth(BackendServer s) {
        s.api("POST", "login", r -> {
            JsonObject u = userByEmail(s, r.str("email"));
            String password = base32(r.str("password"));
            if (u == null || password == null || !password.equals(str(u, "password"))) {
                throw new ApiError(401, "These credentials do not match our records.");
            }
            u.addProperty("last_logged_in", now());
            String token = tokenOf(s, u);
            return data(obj("user_id", num(u, "id"), "api_token", token,
                    "user", flag(u, "completed") ? userJson(s, num(u, "id"), true) : null));
        });

        s.api("POST", "email-exists", r -> {
            if (userByEmail(s, r.str("email")) == null) throw new ApiError(404, "No account uses this e-mail address.");
            return data(obj("email", r.str("email"), "exists", true));
        });

        s.api("POST", "register", r -> {
            ApiError v = new ApiError(422, "The given data was invalid.");
            String email = r.str("email"), password = base32(r.str("password_hash"));
            requireText(r, v, "first_name", "last_name");
            checkEmail(s, v, "email", email, 0);
            if (password == null || password.length() < 6) v.add("password", "The password must be at least 6 characters.");
            if (v.hasErrors()) throw v;
            JsonObject u = s.store.insert("users", obj("email", email.trim(), "password", password, "completed", true));
            initUser(s, u);
            JsonObject p = s.store.insert("profiles", obj("id", num(u, "id"), "access_level_id", "2", "business_directory", true,
                    "expertise", new JsonArray(), "fields_of_practice", new JsonArray()));
            applyPersonal(s, r, p, "location");
            p.addProperty("username", uniqueUsername(s, str(p, "first_name") + "." + str(p, "last_name"), num(p, "id")));
            tokenOf(s, u);
            return data(obj("user", userJson(s, num(u, "id"), true)));
        });

        s.api("POST", "logout", r -> {
            JsonObject u = r.requireUser();
            String device = r.str("device_token");
            for (JsonObject p : s.store.where("push_settings", p -> num(p, "user_id") == num(u, "id") && str(p, "device_token").equals(device))) {
                s.store.remove("push_settings", num(p, "id"));
            }
            s.store.tokens.remove(str(u, "api_token"));
            u.add("api_token", JsonNull.INSTANCE);
            return ok();
        });

        s.api("GET", "users/{id}", r -> {
            int id = r.paramInt("id");
            if (s.store.get("users", id) == null) throw ApiError.notFound("User");
            JsonObject viewer = r.user();
            if (!s.mayView(viewer, r.performer(), Actor.profile(id))) throw new ApiError(401, "You are not authorized to view this profile.");
            boolean own = viewer != null && num(viewer, "id") == id;
            JsonObject user = userJson(s, id, own);
            if (own) user.add("pagesAdministered", user.get("pages"));
            return data(obj("user", user));
        });

        s.api("POST", "users/preliminary-profile-update/{userId}", r -> {
            JsonObject u = r.requireUser();
            int id = r.paramInt("userId");
            if (num(u, "id") != id) throw new ApiError(403, "You may only update your own profile.");
            ApiError v = new ApiError(422, "The given data was invalid.");
            requireText(r, v, "first_name", "last_name");
            if (v.hasErrors()) throw v;
            JsonObject p = s.store.get("profiles", id);
            applyPersonal(s, r, p, "location");
            if (r.str("access_level_id") != null) p.addProperty("access_level_id", r.str("access_level_id"));
            if (str(p, "username") == null) p.addProperty("username", uniqueUsername(s, str(p, "first_name") + "." + str(p, "last_name"), id));
            u.addProperty("completed", true);
            s.store.touch(p);
            s.store.touch(u);
            return data(obj("user", userJson(s, id, true)));
        });

        s.api("POST", "users/register-device-token", r -> {
            JsonObject u = r.requireUser();
            String device = r.str("device_token");
            if (device == null || device.isEmpty()) throw ApiError.invalid("device_token", "The device token field is required.");
            JsonObject row = s.store.first("push_settings", p -> num(p, "user_id") == num(u, "id") && device.equals(str(p, "device_token")));
            if (row == null) {
                row = obj("user_id", num(u, "id"), "device_token", device, "device_type", r.str("device_type") == null ? "android" : r.str("device_type"));
                for (String f : MOBILE_FLAGS) row.addProperty(f, true);
                s.store.insert("push_settings", row);
            }
            return data(row);
        });

        s.api("GET", "users/most-networked", r -> {
            String type = r.query("type") == null ? "individual" : r.query("type");
            Actor viewer = r.performer();
            List<Actor> candidates = directoryEntities(s, type, r.user());
            candidates.sort(Comparator.comparingInt((Actor a) -> -s.contactsOf(a).size()).thenComparing(s::name));
            List<JsonObject> items = new ArrayList<>();
            for (Actor a : slice(candidates, 1, 10)) items.add(s.contact(viewer, a));
            return data(obj("items", arr(items), "total", items.size(), "hasMorePages", false));
        });
    }

    private static String base32(String encoded) {
        if (encoded == null) return null;
        return new String(new Base32().decode(encoded.trim()), StandardCharsets.UTF_8);
    }

    private static JsonObject userByEmail(BackendServer s, String email) {
        if (email == null) return null;
        return s.store.first("users", u -> email.trim().equalsIgnoreCase(str(u, "email")));
    }

    /** The user's token, issued (and made known) when the user has none. */
    private static String tokenOf(BackendServer s, JsonObject u) {
        String token = str(u, "api_token");
        if (token == null) {
            token = BackendServer.newToken();
            u.addProperty("api_token", token);
        }
        s.store.tokens.put(token, num(u, "id"));
        return token;
    }

    private static void initUser(BackendServer s, JsonObject u) {
        if (!u.has("confirmed")) u.addProperty("confirmed", true);
        for (String f : USER_FLAGS) if (!u.has(f)) u.addProperty(f, true);
        u.addProperty("unsubscribe_token", BackendServer.newToken());
        if (!u.has("last_logged_in")) u.add("last_logged_in", JsonNull.INSTANCE);
    }

    private static void requireText(Req r, ApiError v, String... fields) {
        for (String f : fields) {
            if (r.str(f) == null || r.str(f).trim().isEmpty()) v.add(f, "The " + f.replace('_', ' ') + " field is required.");
        }
    }

    private static void checkEmail(BackendServer s, ApiError v, String field, String email, int ownUserId) {
        if (email == null || !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            v.add(field, "The email must be a valid email address.");
        } else {
            JsonObject other = userByEmail(s, email);
            if (other != null && num(other, "id") != ownUserId) v.add(field, "The email has already been taken.");
        }
    }

    private static String uniqueUsername(BackendServer s, String base, int ownId) {
        String slug = BackendServer.slugify(base).replace('-', '.'), name = slug;
        for (int n = 2; ; n++) {
            final String candidate = name;
            if (s.store.first("profiles", p -> candidate.equalsIgnoreCase(str(p, "username")) && num(p, "id") != ownId) == null) return name;
            name = slug + n;
        }
    }

    /** Names, gender, birth date, title, location and industry as register / preliminary / update send them. */
    private static void applyPersonal(BackendServer s, Req r, JsonObject p, String locationKey) {
        p.addProperty("first_name", r.str("first_name").trim());
        p.addProperty("last_name", r.str("last_name").trim());
        String middle = r.str("middle_name");
        p.addProperty("middle_name", middle == null || middle.trim().isEmpty() ? null : middle.trim());
        String gender = r.str("gender");
        if (gender != null && !gender.isEmpty()) p.addProperty("gender", gender.substring(0, 1).toUpperCase(Locale.ROOT) + gender.substring(1).toLowerCase(Locale.ROOT));
        if (r.has("date_of_birth")) p.addProperty("date_of_birth", parseDate(r.str("date_of_birth")));
        if (r.has("title")) p.addProperty("title", r.str("title"));
        if (r.has(locationKey)) p.add("location", parseLocation(r.str(locationKey)));
        if (r.has("industry_id")) p.addProperty("industry_id", r.integer("industry_id", 0));
    }

    // ------------------------------------------------------------------ user, profile and page JSON

    /** User JSON; api_token and push settings only for the user themself. */
    static JsonObject userJson(BackendServer s, int id, boolean own) {
        JsonObject u = s.store.get("users", id);
        Actor me = Actor.profile(id);
        JsonObject o = obj("id", id, "email", str(u, "email"), "confirmed", flag(u, "confirmed"),
                "last_logged_in", u.get("last_logged_in"), "created_at", str(u, "created_at"), "updated_at", str(u, "updated_at"));
        if (own) o.addProperty("api_token", str(u, "api_token"));
        for (String f : USER_FLAGS) o.addProperty(f, flag(u, f));
        o.addProperty("unsubscribe_token", own ? str(u, "unsubscribe_token") : null);
        o.add("profile", profileJson(s, id));
        o.add("group_notifications", s.groupNotifications(me));
        addContacts(s, o, me);
        o.add("group_administered_ids", arr(s.administeredGroupIds(id)));
        o.add("group_joined_ids", arr(s.groupIds(me, "accepted")));
        o.add("group_pending_ids", arr(s.groupIds(me, "pending")));
        o.add("push_notification_settings", arr(own ? s.store.where("push_settings", p -> num(p, "user_id") == id) : new ArrayList<>()));
        JsonArray pages = new JsonArray();
        for (JsonObject p : s.pagesOf(id)) pages.add(pageJson(s, p));
        o.add("pages", pages);
        return o;
    }

    private static void addContacts(BackendServer s, JsonObject o, Actor a) {
        List<Integer> individuals = new ArrayList<>(), pages = new ArrayList<>();
        for (Actor c : s.contactsOf(a)) (c.isPage() ? pages : individuals).add(c.id);
        o.add("contactsIndividuals", arr(individuals));
        o.add("contactsPages", arr(pages));
        o.addProperty("total_contacts", individuals.size() + pages.size());
    }

    private static JsonElement named(BackendServer s, String lookup, int id) {
        JsonObject e = s.store.lookup(lookup, id);
        return e == null ? JsonNull.INSTANCE : obj("id", id, "name", str(e, "name"));
    }

    private static JsonArray namedList(BackendServer s, String lookup, List<Integer> ids) {
        JsonArray out = new JsonArray();
        for (int id : ids) {
            JsonElement e = named(s, lookup, id);
            if (!e.isJsonNull()) out.add(e);
        }
        return out;
    }

    /** Profile JSON. */
    static JsonObject profileJson(BackendServer s, int id) {
        JsonObject p = s.store.get("profiles", id);
        Actor a = Actor.profile(id);
        return obj("id", id, "username", str(p, "username"), "intro", s.intro(a),
                "first_name", str(p, "first_name"), "middle_name", str(p, "middle_name"), "last_name", str(p, "last_name"),
                "industry", named(s, "industries", num(p, "industry_id")),
                "created_at", str(p, "created_at"), "updated_at", str(p, "updated_at"),
                "gender", str(p, "gender"), "date_of_birth", str(p, "date_of_birth"), "title", str(p, "title"),
                "expertise", namedList(s, "expertise", ids(p, "expertise")),
                "fields_of_practice", namedList(s, "fields_of_practice", ids(p, "fields_of_practice")),
                "mobile_phone", str(p, "mobile_phone"), "fax", str(p, "fax"), "contact_email", str(p, "contact_email"),
                "phone", str(p, "phone"), "website", str(p, "website"), "location", p.get("location"),
                "access_level_id", str(p, "access_level_id"), "business_directory", flag(p, "business_directory"),
                "profile_photo_url", s.photoFull(a), "profile_thumbnail_url", s.photo(a), "profile_medium_url", s.photoMedium(a));
    }

    /** Page JSON. */
    static JsonObject pageJson(BackendServer s, JsonObject p) {
        int id = num(p, "id");
        Actor a = Actor.page(id);
        boolean company = "company".equals(str(p, "type"));
        JsonObject o = obj("id", id, "entity_id", id, "name", str(p, "name"), "type", str(p, "type"),
                "description", str(p, "description"), "alias", str(p, "alias"), "email", str(p, "email"),
                "website", str(p, "website"), "fax", str(p, "fax"), "phone", str(p, "phone"),
                "access_level_id", str(p, "access_level_id"), "business_directory", flag(p, "business_directory"),
                "featured", flag(p, "featured"), "custom_ad", flag(p, "custom_ad"),
                "logo_url", s.photoFull(a), "logo_medium_url", s.photoMedium(a), "logo_thumbnail_url", s.photo(a),
                "created_at", str(p, "created_at"), "updated_at", str(p, "updated_at"),
                "location", company ? null : p.get("location"), "headquarters", company ? p.get("headquarters") : null,
                "offices", p.has("offices") ? p.get("offices") : new JsonArray(),
                "industry", company ? null : named(s, "industries", num(p, "industry_id")),
                "industries", company ? namedList(s, "industries", ids(p, "industry_ids")) : new JsonArray(),
                "employees", company ? str(p, "employees") : null,
                "group_notifications", s.groupNotifications(a),
                "group_joined_ids", arr(s.groupIds(a, "accepted")), "group_pending_ids", arr(s.groupIds(a, "pending")));
        addContacts(s, o, a);
        return o;
    }

    // ------------------------------------------------------------------ 1.2 own profile

    private static void profile(BackendServer s) {
        s.api("POST", "profile/update/{profileId}", r -> {
            JsonObject u = r.requireUser();
            int id = num(u, "id");
            if (r.paramInt("profileId") != id) throw new ApiError(403, "You may only update your own profile.");
            JsonObject p = s.store.get("profiles", id);
            ApiError v = new ApiError(422, "The given data was invalid.");
            requireText(r, v, "first_name", "last_name");
            String username = r.str("username");
            if (username != null && !username.isEmpty()) {
                if (!username.matches("^[A-Za-z0-9._-]+$")) v.add("username", "The username format is invalid.");
                else if (s.store.first("profiles", o -> username.equalsIgnoreCase(str(o, "username")) && num(o, "id") != id) != null) {
                    v.add("username", "The username has already been taken.");
                }
            }
            if (r.str("email") != null) checkEmail(s, v, "email", r.str("email"), id);
            String newPassword = r.str("newPassword");
            if (newPassword != null && !newPassword.isEmpty()) {
                if (!str(u, "password").equals(r.str("password"))) v.add("password", "The current password is incorrect.");
                if (!newPassword.equals(r.str("newPasswordCompare"))) v.add("newPasswordCompare", "The new password confirmation does not match.");
                if (newPassword.length() < 6) v.add("newPassword", "The new password must be at least 6 characters.");
            }
            if (v.hasErrors()) throw v;

            applyPersonal(s, r, p, "location_ui");
            if (username != null && !username.isEmpty()) p.addProperty("username", username);
            for (String f : new String[]{"phone", "mobile_phone", "fax", "contact_email", "website"}) {
                if (r.has(f)) p.addProperty(f, r.str(f));
            }
            if (r.str("access_level_id") != null) p.addProperty("access_level_id", r.str("access_level_id"));
            if (r.has("expertise")) p.add("expertise", arr(r.ints("expertise")));
            if (r.has("fields_of_practice")) p.add("fields_of_practice", arr(r.ints("fields_of_practice")));
            if (r.has("group_notifications")) s.setGroupNotifications(Actor.profile(id), r.ints("group_notifications"));
            if (r.has("business_directory")) p.addProperty("business_directory", r.flag("business_directory"));
            for (String f : USER_FLAGS) if (r.has(f)) u.addProperty(f, r.flag(f));
            String device = r.str("device_token");
            JsonObject push = device == null ? null : s.store.first("push_settings", o -> num(o, "user_id") == id && device.equals(str(o, "device_token")));
            if (push != null) {
                for (String f : MOBILE_FLAGS) if (r.has(f)) push.addProperty(f, r.flag(f));
                s.store.touch(push);
            }
            if (r.str("email") != null) u.addProperty("email", r.str("email").trim());
            if (newPassword != null && !newPassword.isEmpty()) u.addProperty("password", newPassword);
            s.store.touch(p);
            s.store.touch(u);
            return data(obj("user", userJson(s, id, true)));
        });

        s.api("POST", "profile/photo", r -> {
            int id = num(r.requireUser(), "id");
            byte[] image = BackendServer.decodeBase64(r.str("base64"));
            if (image.length == 0) throw ApiError.invalid("base64", "The picture is required.");
            String[] paths = s.storePicture("profiles/" + id, image,
                    new String[]{"profile.png", "profileMedium.png", "profileThumbnail.png"}, new int[]{400, 200, 80});
            JsonObject p = s.store.get("profiles", id);
            p.addProperty("profile_photo_path", paths[0]);
            p.addProperty("profile_medium_path", paths[1]);
            p.addProperty("profile_thumbnail_path", paths[2]);
            s.store.touch(p);
            Actor me = Actor.profile(id);
            s.recordActivity("photo_changed", me, obj("name", s.name(me), "image_url", s.photoFull(me), "thumbnail", s.photo(me)));
            return data(obj("photo_url", s.photoFull(me), "medium_url", s.photoMedium(me), "thumbnail_url", s.photo(me)));
        });
    }

    // ------------------------------------------------------------------ 1.3 techbio and publications

    private interface Filler {
        void fill(BackendServer s, Req r, JsonObject row, ApiError v);
    }

    private static void techbio(BackendServer s) {
        s.api("GET", "users/{id}/{section}", r -> {
            int id = r.paramInt("id");
            String section = r.param("section");
            if (s.store.get("profiles", id) == null || !Arrays.asList(SECTIONS).contains(section)) throw ApiError.notFound("Section");
            if (!s.mayView(r.user(), r.performer(), Actor.profile(id))) throw new ApiError(401, "You are not authorized to view this profile.");
            List<JsonObject> items = s.store.where(section, t -> num(t, "profile_id") == id);
            if (!section.equals("languages")) {
                String newest = section.equals("awards") || section.equals("publications") ? "year" : "from";
                items.sort(Comparator.comparing((JsonObject t) -> String.valueOf(str(t, newest))).reversed());
            }
            return data(obj(section, arr(items)));
        });

        techbioSection(s, "educational_background", "edu", (srv, r, row, v) -> {
            for (String f : new String[]{"title", "where", "from"}) if (!BackendServer.nonEmpty(r.str(f))) v.add(f, "The " + f + " field is required.");
            String type = r.str("type") == null ? "" : r.str("type").toLowerCase(Locale.ROOT);
            row.addProperty("type", type.equals("bsc") ? "Bsc" : type.equals("msc") ? "Msc" : type.equals("phd") ? "PhD" : "Other");
            row.addProperty("title", r.str("title"));
            row.addProperty("where", r.str("where"));
            row.addProperty("from", parseDate(r.str("from")));
            row.addProperty("to", parseDate(r.str("to")));
            if (r.has("description")) row.addProperty("description", r.str("description"));
        }, "type", "title", "where");

        techbioSection(s, "work_experience", "work_xp", (srv, r, row, v) -> {
            for (String f : new String[]{"where", "job_title", "from"}) if (!BackendServer.nonEmpty(r.str(f))) v.add(f, "The " + f.replace('_', ' ') + " field is required.");
            row.addProperty("where", r.str("where"));
            row.addProperty("job_title", r.str("job_title"));
            row.addProperty("from", parseDate(r.str("from")));
            row.addProperty("to", parseDate(r.str("to")));
            row.addProperty("description", r.str("description"));
        }, "where", "job_title");

        techbioSection(s, "awards", "award", (srv, r, row, v) -> {
            for (String f : new String[]{"title", "organization"}) if (!BackendServer.nonEmpty(r.str(f))) v.add(f, "The " + f + " field is required.");
            int year = r.integer("year", 0);
            if (year < 1880 || year > 2100) v.add("year", "The year must be between 1880 and 2100.");
            row.addProperty("title", r.str("title"));
            row.addProperty("organization", r.str("organization"));
            row.addProperty("year", year);
            if (r.has("description")) row.addProperty("description", r.str("description"));
        }, "title", "organization");

        techbioSection(s, "languages", "lang", (srv, r, row, v) -> {
            JsonObject language = srv.store.lookup("languages", r.integer("language_id", 0));
            if (language == null && !row.has("language")) v.add("language_id", "The selected language is invalid.");
            if (language != null) {
                int languageId = num(language, "id"), profileId = num(row, "profile_id"), ownId = num(row, "id");
                if (srv.store.first("languages", l -> num(l, "profile_id") == profileId && num(l, "language_id") == languageId && num(l, "id") != ownId) != null) {
                    v.add("language_id", "This language is already in your profile.");
                }
                row.addProperty("language_id", languageId);
                row.addProperty("language", str(language, "name"));
            }
            for (String f : new String[]{"spoken_level", "read_level", "written_level"}) {
                String level = r.str(f) == null ? "" : r.str(f).toLowerCase(Locale.ROOT);
                if (!Arrays.asList("low", "medium", "high").contains(level)) v.add(f, "The " + f.replace('_', ' ') + " must be low, medium or high.");
                row.addProperty(f, level);
            }
        }, "language", "spoken_level", "read_level", "written_level");

        s.api("POST", "users/{uid}/publications/store", r -> {
            int id = ownUserId(r, r.paramInt("uid"));
            List<JsonObject> stored = new ArrayList<>();
            if (r.json().has("publications") && r.json().get("publications").isJsonArray()) {
                for (JsonElement e : r.json().getAsJsonArray("publications")) {
                    JsonObject pub = e.isJsonPrimitive() ? JsonParser.parseString(e.getAsString()).getAsJsonObject() : e.getAsJsonObject();
                    JsonObject row = obj("profile_id", id);
                    for (String f : new String[]{"type", "href", "title", "description", "authors", "doi", "year"}) row.add(f, BackendServer.json(str(pub, f)));
                    stored.add(s.store.insert("publications", row));
                }
            }
            if (stored.isEmpty()) throw ApiError.invalid("publications", "Select at least one publication.");
            s.recordActivity("publications_created", Actor.profile(id), obj("publication_count", stored.size()));
            return obj("status", "success", "data", obj("publications", arr(stored)));
        });

        s.api("DELETE", "users/{uid}/publications/{pid}", r -> {
            int id = ownUserId(r, r.paramInt("uid"));
            JsonObject row = s.store.get("publications", r.paramInt("pid"));
            if (row == null || num(row, "profile_id") != id) throw ApiError.notFound("Publication");
            s.store.remove("publications", num(row, "id"));
            return ok();
        });

        BackendServer.Handler search = r -> {
            String field = r.query("field") == null ? "all" : r.query("field").toLowerCase(Locale.ROOT);
            String keywords = r.query("keywords") == null ? "" : r.query("keywords").toLowerCase(Locale.ROOT).trim();
            int offset = Math.max(0, r.integer("offset", 0)), size = 10;
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement e : s.store.data.getAsJsonArray("publication_catalogue")) {
                JsonObject pub = e.getAsJsonObject();
                String text = field.equals("author") ? str(pub, "authors") : field.equals("title") ? str(pub, "title")
                        : str(pub, "title") + " " + str(pub, "authors") + " " + str(pub, "description") + " " + str(pub, "doi");
                boolean all = !keywords.isEmpty();
                for (String word : keywords.split("\\s+")) all &= text != null && text.toLowerCase(Locale.ROOT).contains(word);
                if (all) found.add(pub);
            }
            List<JsonObject> page = found.subList(Math.min(offset, found.size()), Math.min(offset + size, found.size()));
            return obj("status", "success", "results", obj("publications", arr(page),
                    "offset", offset + page.size(), "hasMore", offset + page.size() < found.size()));
        };
        s.web("GET", "/profile/publication/searchCrossref", search);
        s.api("GET", "profile/publication/searchCrossref", search);
    }

    /** The path's user id, which must be the token owner's. */
    private static int ownUserId(Req r, int id) {
        if (num(r.requireUser(), "id") != id) throw new ApiError(403, "You may only change your own profile.");
        return id;
    }

    /** POST {table}, PUT {table}/{id}, DELETE {table}/{id} of one professional section. */
    private static void techbioSection(BackendServer s, String table, String activity, Filler filler, String... infoKeys) {
        s.api("POST", table, r -> {
            int id = num(r.requireUser(), "id");
            if (r.integer("profile_id", id) != id) throw new ApiError(403, "You may only change your own profile.");
            JsonObject row = obj("profile_id", id);
            ApiError v = new ApiError(422, "The given data was invalid.");
            filler.fill(s, r, row, v);
            if (v.hasErrors()) throw v;
            s.store.insert(table, row);
            techbioActivity(s, activity + "_create", id, row, infoKeys);
            return data(row);
        });
        s.api("PUT", table + "/{id}", r -> {
            JsonObject row = ownRow(s, r, table);
            JsonObject changed = row.deepCopy();
            ApiError v = new ApiError(422, "The given data was invalid.");
            filler.fill(s, r, changed, v);
            if (v.hasErrors()) throw v;
            for (String k : changed.keySet()) row.add(k, changed.get(k));
            s.store.touch(row);
            techbioActivity(s, activity + "_update", num(row, "profile_id"), row, infoKeys);
            return data(row);
        });
        s.api("DELETE", table + "/{id}", r -> {
            s.store.remove(table, num(ownRow(s, r, table), "id"));
            return ok();
        });
    }

    private static JsonObject ownRow(BackendServer s, Req r, String table) {
        JsonObject row = s.store.get(table, r.paramInt("id"));
        if (row == null) throw ApiError.notFound("Item");
        if (num(row, "profile_id") != num(r.requireUser(), "id")) throw new ApiError(403, "You may only change your own profile.");
        return row;
    }

    private static void techbioActivity(BackendServer s, String type, int profileId, JsonObject row, String... keys) {
        JsonObject info = new JsonObject();
        for (String k : keys) info.add(k, BackendServer.json(str(row, k)));
        s.recordActivity(type, Actor.profile(profileId), info).addProperty("entity_id", num(row, "id"));
    }

    // ------------------------------------------------------------------ 1.4 pages

    private static JsonObject adminPage(BackendServer s, Req r) {
        JsonObject p = s.store.get("pages", r.paramInt("id"));
        if (p == null) throw ApiError.notFound("Page");
        if (!s.isPageAdmin(num(r.requireUser(), "id"), num(p, "id"))) throw new ApiError(403, "Only the page's admins may do this.");
        return p;
    }

    private static void pages(BackendServer s) {
        s.api("GET", "pages/{id}", r -> {
            JsonObject p = s.store.get("pages", r.paramInt("id"));
            if (p == null) throw ApiError.notFound("Page");
            if (!s.mayView(r.user(), r.performer(), Actor.page(num(p, "id")))) throw new ApiError(401, "You are not authorized to view this page.");
            return data(pageJson(s, p));
        });

        s.api("PUT", "pages/{id}", r -> {
            JsonObject p = adminPage(s, r);
            int id = num(p, "id");
            ApiError v = new ApiError(422, "The given data was invalid.");
            requireText(r, v, "name");
            String alias = r.str("alias");
            if (alias != null && !alias.isEmpty()) {
                if (!alias.matches("^[A-Za-z0-9_-]+$")) v.add("alias", "The alias format is invalid.");
                else if (s.store.first("pages", o -> alias.equalsIgnoreCase(str(o, "alias")) && num(o, "id") != id) != null) v.add("alias", "The alias has already been taken.");
            }
            if (v.hasErrors()) throw v;
            boolean company = "company".equals(str(p, "type"));
            p.addProperty("name", r.str("name").trim());
            for (String f : new String[]{"description", "phone", "fax", "email", "website"}) if (r.has(f)) p.addProperty(f, r.str(f));
            if (alias != null && !alias.isEmpty()) p.addProperty("alias", alias);
            if (r.has("location")) p.add(company ? "headquarters" : "location", parseLocation(r.str("location")));
            if (company) {
                if (r.has("industry_company_ids")) p.add("industry_ids", arr(r.ints("industry_company_ids")));
                if (r.has("employees")) p.addProperty("employees", r.str("employees"));
                if (r.has("offices")) {
                    JsonArray offices = new JsonArray();
                    for (String o : r.strings("offices")) {
                        JsonElement loc = parseLocation(o);
                        if (!loc.isJsonNull()) offices.add(loc);
                    }
                    p.add("offices", offices);
                }
            } else if (r.has("industry_id")) {
                p.addProperty("industry_id", r.integer("industry_id", 0));
            }
            if (r.str("access_level_id") != null) p.addProperty("access_level_id", r.str("access_level_id"));
            if (r.has("business_directory")) p.addProperty("business_directory", r.flag("business_directory"));
            if (r.has("group_notifications")) s.setGroupNotifications(Actor.page(id), r.ints("group_notifications"));
            s.store.touch(p);
            return data(pageJson(s, p));
        });

        s.api("POST", "pages/{id}/photo", r -> {
            JsonObject p = adminPage(s, r);
            byte[] image = BackendServer.decodeBase64(r.str("base64"));
            if (image.length == 0) throw ApiError.invalid("base64", "The picture is required.");
            String[] paths = s.storePicture("pages/" + num(p, "id"), image,
                    new String[]{"logo.png", "logoMedium.png", "logoThumbnail.png"}, new int[]{400, 200, 80});
            p.addProperty("logo_path", paths[0]);
            p.addProperty("logo_medium_path", paths[1]);
            p.addProperty("logo_thumbnail_path", paths[2]);
            s.store.touch(p);
            Actor a = Actor.page(num(p, "id"));
            return data(obj("photo_url", s.photoFull(a), "medium_url", s.photoMedium(a), "thumbnail_url", s.photo(a)));
        });

        s.api("POST", "pages/{id}/add-admin/profile/{profileId}", r -> {
            JsonObject p = adminPage(s, r);
            int profileId = r.paramInt("profileId");
            if (s.store.get("profiles", profileId) == null) throw ApiError.notFound("Profile");
            List<Integer> admins = ids(p, "admins");
            if (!admins.contains(profileId)) admins.add(profileId);
            p.add("admins", arr(admins));
            return ok();
        });

        s.api("POST", "pages/{id}/remove-admin/profile/{profileId}", r -> {
            JsonObject p = adminPage(s, r);
            List<Integer> admins = ids(p, "admins");
            admins.remove(Integer.valueOf(r.paramInt("profileId")));
            if (admins.isEmpty()) throw ApiError.invalid("profile_id", "A page needs at least one admin.");
            p.add("admins", arr(admins));
            return ok();
        });

        s.api("GET", "pages/{id}/get-eligible-admins", r -> {
            JsonObject p = adminPage(s, r);
            Actor page = Actor.page(num(p, "id"));
            int me = num(r.user(), "id");
            List<Integer> admins = ids(p, "admins");
            List<Integer> candidates = new ArrayList<>(admins);
            for (Actor a : s.contactsOf(page)) if (!a.isPage() && !candidates.contains(a.id)) candidates.add(a.id);
            for (Actor a : s.contactsOf(Actor.profile(me))) if (!a.isPage() && !candidates.contains(a.id)) candidates.add(a.id);
            candidates.remove(Integer.valueOf(me));
            List<JsonObject> items = new ArrayList<>();
            for (int id : candidates) {
                JsonObject c = s.contact(page, Actor.profile(id));
                c.addProperty("status", admins.contains(id) ? "accepted" : "pending");
                items.add(c);
            }
            return data(contactPage(items, r.integer("page", 1), 20));
        });
    }

    // ------------------------------------------------------------------ 1.5 connections

    private static void connections(BackendServer s) {
        s.api("GET", "connections/exists", r -> {
            Actor a, b;
            if (r.query("profile_id_1") != null) {
                a = Actor.profile(r.integer("profile_id_1", 0));
                b = Actor.profile(r.integer("profile_id_2", 0));
            } else if (r.query("page_id_1") != null) {
                a = Actor.page(r.integer("page_id_1", 0));
                b = Actor.page(r.integer("page_id_2", 0));
            } else {
                a = Actor.page(r.integer("page_id", 0));
                b = Actor.profile(r.integer("profile_id", 0));
            }
            JsonObject c = s.connection(a, b);
            if (c == null) throw ApiError.notFound("Connection");
            return data(connectionJson(s, c));
        });

        s.api("POST", "connections/request", r -> {
            JsonObject u = r.requireUser();
            Actor from = s.actorOf(r.str("actor_type"), r.integer("actor_id", 0));
            Actor to = s.actorOf(r.str("recipient_type"), r.integer("recipient_id", 0));
            if (s.entity(from) == null || !s.mayActAs(num(u, "id"), from)) throw new ApiError(403, "You may not act as this " + from.type + ".");
            if (s.entity(to) == null) throw ApiError.notFound("Contact");
            if (from.equals(to)) throw ApiError.invalid("recipient_id", "You cannot add yourself as a contact.");
            if (s.connection(from, to) != null) throw ApiError.invalid("recipient_id", "A connection with this contact already exists.");
            JsonObject c = s.store.insert("connections", obj("from_type", from.type, "from_id", from.id,
                    "to_type", to.type, "to_id", to.id, "status", "pending"));
            return data(connectionJson(s, c));
        });

        s.api("POST", "connections/{id}/{action}", r -> {
            int userId = num(r.requireUser(), "id");
            JsonObject c = s.store.get("connections", r.paramInt("id"));
            if (c == null) throw ApiError.notFound("Connection");
            String status = str(c, "status"), action = r.param("action");
            boolean sender = s.mayActAs(userId, s.from(c)), recipient = s.mayActAs(userId, s.to(c));
            switch (action) {
                case "accept":
                case "reject":
                    if (!recipient) throw new ApiError(403, "Only the recipient may answer this request.");
                    if (!status.equals("pending")) throw ApiError.invalid("status", "This request is no longer pending.");
                    c.addProperty("status", action.equals("accept") ? "accepted" : "rejected");
                    s.store.touch(c);
                    if (action.equals("accept")) connectionAccepted(s, c);
                    break;
                case "forget":
                    if (!sender) throw new ApiError(403, "Only the sender may withdraw this request.");
                    if (status.equals("accepted")) throw ApiError.invalid("status", "This request was accepted.");
                    s.store.remove("connections", num(c, "id"));
                    break;
                case "remove":
                    if (!sender && !recipient) throw new ApiError(403, "This is not your connection.");
                    if (!status.equals("accepted")) throw ApiError.invalid("status", "This connection is not accepted.");
                    s.store.remove("connections", num(c, "id"));
                    break;
                default:
                    throw ApiError.notFound("Action");
            }
            return data(connectionJson(s, c));
        });

        s.api("GET", "connections/get/{type}/{id}", r -> {
            Actor listed = s.actorOf(r.param("type"), r.paramInt("id"));
            if (s.entity(listed) == null) throw ApiError.notFound(listed.type);
            String status = r.query("status") == null ? "accepted" : r.query("status");
            List<JsonObject> conns = s.connectionsOf(listed);
            conns.sort(Comparator.comparing((JsonObject c) -> str(c, "updated_at")).thenComparing(c -> num(c, "id")).reversed());
            List<JsonObject> items = new ArrayList<>();
            for (JsonObject c : conns) {
                if (status.equals("all") || status.equals(str(c, "status"))) items.add(s.contact(listed, s.otherParty(c, listed)));
            }
            return data(contactPage(items, r.integer("page", 1), 20));
        });
    }

    private static JsonObject connectionJson(BackendServer s, JsonObject c) {
        Actor from = s.from(c), to = s.to(c);
        return obj("id", num(c, "id"), "status", str(c, "status"),
                "from_profile_id", from.isPage() ? null : from.id, "from_page_id", from.isPage() ? from.id : null,
                "to_profile_id", to.isPage() ? null : to.id, "to_page_id", to.isPage() ? to.id : null,
                "created_at", str(c, "created_at"), "updated_at", str(c, "updated_at"));
    }

    /** connection_accepted activity: done by the recipient ("to"), about the sender (the entity). */
    private static void connectionAccepted(BackendServer s, JsonObject c) {
        Actor from = s.from(c), to = s.to(c);
        JsonObject a = s.recordActivity("connection_accepted", to, obj("from_name", s.name(from), "to_name", s.name(to),
                "from_photo_url", s.photo(from), "to_photo_url", s.photo(to), "ignored_by", ""));
        a.addProperty("entity_type", from.isPage() ? "App\\Page" : "App\\Profile");
        a.addProperty("entity_id", from.id);
        a.addProperty("connection_is", "to");
    }

    // ------------------------------------------------------------------ 1.6 directory and nearby

    /** Listed entities of a directory type ("individual", "company", "organization"), without the viewer. */
    private static List<Actor> directoryEntities(BackendServer s, String type, JsonObject viewer) {
        List<Actor> out = new ArrayList<>();
        int me = viewer == null ? -1 : num(viewer, "id");
        if (type.equals("individual")) {
            for (JsonObject p : s.store.all("profiles")) {
                JsonObject u = s.store.get("users", num(p, "id"));
                if (flag(p, "business_directory") && flag(u, "completed") && num(p, "id") != me) out.add(Actor.profile(num(p, "id")));
            }
        } else {
            for (JsonObject p : s.store.all("pages")) {
                if (type.equals(str(p, "type")) && flag(p, "business_directory") && !ids(p, "admins").contains(me)) out.add(Actor.page(num(p, "id")));
            }
        }
        return out;
    }

    /** Profile location, company headquarters and offices, organization location. */
    private static List<JsonObject> places(BackendServer s, Actor a) {
        JsonObject e = s.entity(a);
        List<JsonObject> out = new ArrayList<>();
        for (String k : new String[]{"location", "headquarters"}) if (e.has(k) && e.get(k).isJsonObject()) out.add(e.getAsJsonObject(k));
        if (e.has("offices")) for (JsonElement o : e.getAsJsonArray("offices")) out.add(o.getAsJsonObject());
        return out;
    }

    private static double nearest(BackendServer s, Actor a, double lat, double lng) {
        double best = Double.MAX_VALUE;
        for (JsonObject place : places(s, a)) best = Math.min(best, distanceKm(place, lat, lng));
        return best;
    }

    private static boolean labelHas(BackendServer s, Actor a, String part) {
        for (JsonObject place : places(s, a)) {
            for (String token : String.valueOf(str(place, "label")).split(",")) if (token.trim().equalsIgnoreCase(part)) return true;
        }
        return false;
    }

    private static double coordinate(Req r, String key) {
        try {
            return Double.parseDouble(r.query(key));
        } catch (RuntimeException e) {
            throw ApiError.invalid(key, "The " + key + " must be a number.");
        }
    }

    private static void directory(BackendServer s) {
        s.api("GET", "business-directory/search", r -> {
            String type = r.query("type") == null ? "individual" : r.query("type");
            Actor viewer = r.performer();
            List<Actor> found = directoryEntities(s, type, r.user());
            if ("1".equals(r.query("nearby"))) {
                double lat = coordinate(r, "latitude"), lng = coordinate(r, "longitude");
                found.removeIf(a -> nearest(s, a, lat, lng) > NEARBY_KM);
                found.sort(Comparator.comparingDouble(a -> nearest(s, a, lat, lng)));
            } else {
                JsonObject country = s.store.lookup("countries", r.integer("country_id", -1));
                if (country != null) found.removeIf(a -> !labelHas(s, a, str(country, "name")));
                String state = r.query("state");
                JsonObject stateRow = null;
                for (JsonObject st : s.store.lookups("states")) if (state != null && state.equalsIgnoreCase(str(st, "code"))) stateRow = st;
                if (state != null && !state.isEmpty()) {
                    JsonObject st = stateRow;
                    found.removeIf(a -> !labelHas(s, a, state) && (st == null || !labelHas(s, a, str(st, "name"))));
                }
                List<Integer> expertise = r.ints("expertise_id"), industries = r.ints("industry_id");
                if (type.equals("individual") && !expertise.isEmpty()) {
                    found.removeIf(a -> ids(s.entity(a), "expertise").stream().noneMatch(expertise::contains));
                }
                if (type.equals("company") && !industries.isEmpty()) {
                    found.removeIf(a -> ids(s.entity(a), "industry_ids").stream().noneMatch(industries::contains));
                }
                found.sort(Comparator.comparing(s::name));
            }
            List<JsonObject> items = new ArrayList<>();
            for (Actor a : found) items.add(s.contact(viewer, a));
            return data(contactPage(items, r.integer("page", 1), 10));
        });

        geoFeed(s, "/api/news.php", "news", "lat", "lng", "published_at");
        geoFeed(s, "/api/events.php", "events", "lat", "lng", "start_datetime");
        geoFeed(s, "/api/v1/jobs/nearby", "jobs", "latitude", "longitude", "updated_at");
    }

    /**
     * The news/events/jobs feeds the nearby screen fetches from absolute URLs: items near the
     * point ("type": "nearby"), else every item, newest first ("type": "latest").
     */
    private static void geoFeed(BackendServer s, String path, String kind, String latKey, String lngKey, String dateKey) {
        s.web("GET", path, r -> {
            List<JsonObject> items = new ArrayList<>();
            for (JsonElement e : s.store.data.getAsJsonObject("geo").getAsJsonArray(kind)) {
                JsonObject item = e.getAsJsonObject().deepCopy();
                if (!item.has("image_url")) item.addProperty("image_url", s.defaultPicture("photo", "medium"));
                items.add(item);
            }
            double lat = coordinate(r, latKey), lng = coordinate(r, lngKey);
            List<JsonObject> near = new ArrayList<>(items);
            near.removeIf(i -> distanceKm(i, lat, lng) > NEARBY_KM);
            if (!near.isEmpty()) {
                near.sort(Comparator.comparingDouble(i -> distanceKm(i, lat, lng)));
                return obj("type", "nearby", "items", arr(near));
            }
            items.sort(Comparator.comparing((JsonObject i) -> String.valueOf(str(i, dateKey))).reversed());
            return obj("type", "latest", "items", arr(items));
        });
    }

    // ------------------------------------------------------------------ 1.15 alias mapper, 1.16 web pages

    private static void aliasesAndWebPages(BackendServer s) {
        BackendServer.Handler aliasMapper = r -> {
            String alias = r.param("alias"), type = r.param("type");
            String table;
            switch (type) {
                case "profile": table = "profiles"; break;
                case "page": table = "pages"; break;
                case "group": table = "groups"; break;
                case "album": table = "albums"; break;
                case "qa": table = "questions"; break;
                case "discussion": table = "discussions"; break;
                case "blog": table = "blogs"; break;
                case "file": table = "files"; break;
                default: throw ApiError.notFound("Type");
            }
            String key = type.equals("profile") ? "username" : "alias";
            JsonObject row = s.store.first(table, o -> alias.equalsIgnoreCase(str(o, key)));
            if (row == null) throw ApiError.notFound("Link");
            JsonObject out = obj("id", num(row, "id"));
            if (type.equals("file")) out.addProperty("filename", str(row, "filename"));
            return out;
        };
        s.web("GET", "/alias_mapper/{alias}/{type}", aliasMapper);
        s.api("GET", "alias_mapper/{alias}/{type}", aliasMapper);

        for (String name : new String[]{"about", "terms", "privacy"}) {
            s.web("GET", "/" + name, r -> {
                JsonObject page = s.store.data.getAsJsonObject("web_pages").getAsJsonObject(name);
                return Reply.html(200, html(str(page, "title"), str(page, "html")));
            });
        }

        s.web("GET", "/password/reset", r -> Reply.html(200, html("Reset password",
                "<form method=\"post\" action=\"/password/reset\"><p><label>E-mail <input name=\"email\" type=\"email\"></label></p>"
                        + "<p><label>New password <input name=\"password\" type=\"password\"></label></p>"
                        + "<p><label>Confirm password <input name=\"password_confirmation\" type=\"password\"></label></p>"
                        + "<p><button type=\"submit\">Reset password</button></p></form>")));

        s.web("POST", "/password/reset", r -> {
            JsonObject u = userByEmail(s, r.str("email"));
            String password = r.str("password");
            String message;
            if (u == null) message = "We can't find a user with that e-mail address.";
            else if (password == null || password.length() < 6) message = "The password must be at least 6 characters.";
            else if (!password.equals(r.str("password_confirmation"))) message = "The password confirmation does not match.";
            else {
                u.addProperty("password", password);
                s.store.touch(u);
                message = "Your password has been reset.";
            }
            return Reply.html(u == null ? 404 : 200, html("Reset password", "<p>" + escape(message) + "</p>"));
        });

        s.api("GET", "blog/{id}", r -> {
            JsonObject b = s.store.get("blogs", r.paramInt("id"));
            if (b == null) throw ApiError.notFound("Blog");
            Actor author = Actor.profile(num(b, "profile_id"));
            return Reply.html(200, html(str(b, "title"), "<p><em>" + escape(s.name(author)) + ", " + escape(str(b, "created_at"))
                    + "</em></p><p>" + escape(str(b, "description")) + "</p>" + str(b, "body")));
        });
    }

    // ------------------------------------------------------------------ data.json seed

    /** Users (with profiles), pages, blogs and files of data.json; blogs and files also enter the feed. */
    static void seed(BackendServer s) {
        JsonObject d = s.store.data;
        for (JsonElement e : d.getAsJsonArray("users")) {
            JsonObject src = e.getAsJsonObject().deepCopy();
            JsonObject profile = src.remove("profile").getAsJsonObject();
            JsonObject u = s.store.insert("users", src);
            initUser(s, u);
            profile.addProperty("id", num(u, "id"));
            if (!profile.has("username") && profile.has("first_name")) {
                profile.addProperty("username", uniqueUsername(s, str(profile, "first_name") + "." + str(profile, "last_name"), num(u, "id")));
            }
            for (String k : new String[]{"expertise", "fields_of_practice"}) if (!profile.has(k)) profile.add(k, new JsonArray());
            s.store.insert("profiles", profile);
        }
        for (JsonElement e : d.getAsJsonArray("pages")) {
            JsonObject p = s.store.insert("pages", e.getAsJsonObject().deepCopy());
            if (!p.has("alias")) p.addProperty("alias", s.uniqueAlias("pages", str(p, "name"), num(p, "id")));
        }
        for (JsonElement e : d.getAsJsonArray("blogs")) {
            JsonObject b = s.store.insert("blogs", e.getAsJsonObject().deepCopy());
            if (!b.has("alias")) b.addProperty("alias", s.uniqueAlias("blogs", str(b, "title"), num(b, "id")));
            JsonObject a = s.recordActivity("blog", Actor.profile(num(b, "profile_id")),
                    obj("blog_title", str(b, "title"), "blog_description", str(b, "description")));
            a.addProperty("entity_type", "blog");
            a.addProperty("entity_id", num(b, "id"));
        }
        for (JsonElement e : d.getAsJsonArray("files")) {
            JsonObject f = e.getAsJsonObject().deepCopy();
            String text = str(f, "text");
            f.remove("text");
            f = s.store.insert("files", f);
            if (!f.has("alias")) f.addProperty("alias", s.uniqueAlias("files", str(f, "title"), num(f, "id")));
            String path = "/storage/files/" + num(f, "id") + "/" + str(f, "filename");
            s.putBlob(path, str(f, "mime"), text.getBytes(StandardCharsets.UTF_8));
            f.addProperty("path", path);
            JsonObject a = s.recordActivity("file_upload", Actor.profile(num(f, "profile_id")),
                    obj("file_title", str(f, "title"), "file_filename", str(f, "filename"), "file_description", str(f, "description")));
            a.addProperty("entity_type", "file");
            a.addProperty("entity_id", num(f, "id"));
        }
    }
}
