/*
 * A stand-in for the GeoWorld app's backend, which does not exist here: the content side of the
 * API: groups, group discussions, questions and answers, uploaded files, posts
 * and comments, likes, albums and photos, and the activity feed. Every answer is computed from
 * BackendServer's store. Rows written here carry their author as actor_type/actor_id.
 */
package com.telsafen.geoworld.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.telsafen.geoworld.backend.BackendServer.Actor;
import com.telsafen.geoworld.backend.BackendServer.ApiError;
import com.telsafen.geoworld.backend.BackendServer.Blob;
import com.telsafen.geoworld.backend.BackendServer.Part;
import com.telsafen.geoworld.backend.BackendServer.Reply;
import com.telsafen.geoworld.backend.BackendServer.Req;

import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import static com.telsafen.geoworld.backend.BackendServer.arr;
import static com.telsafen.geoworld.backend.BackendServer.contactPage;
import static com.telsafen.geoworld.backend.BackendServer.data;
import static com.telsafen.geoworld.backend.BackendServer.escape;
import static com.telsafen.geoworld.backend.BackendServer.flag;
import static com.telsafen.geoworld.backend.BackendServer.hasMore;
import static com.telsafen.geoworld.backend.BackendServer.now;
import static com.telsafen.geoworld.backend.BackendServer.num;
import static com.telsafen.geoworld.backend.BackendServer.obj;
import static com.telsafen.geoworld.backend.BackendServer.ok;
import static com.telsafen.geoworld.backend.BackendServer.slice;
import static com.telsafen.geoworld.backend.BackendServer.snippet;
import static com.telsafen.geoworld.backend.BackendServer.str;

public final class ContentRoutes {
    private static final int PAGE_SIZE = 10;
    private static final String INVALID = "The given data was invalid.";
    /** Likeable entity types -> their tables. */
    private static final Map<String, String> LIKEABLE = new LinkedHashMap<>();
    /** Body keys of the question tag groups -> the parent names of data.json's question_tags. */
    private static final Map<String, String> TAG_GROUPS = new LinkedHashMap<>();

    static {
        LIKEABLE.put("post", "posts");
        LIKEABLE.put("post_comment", "post_comments");
        LIKEABLE.put("discussion", "discussions");
        LIKEABLE.put("album", "albums");
        LIKEABLE.put("photo", "photos");
        TAG_GROUPS.put("relatedTo", "Related To");
        TAG_GROUPS.put("broadDiscipline", "Broad Discipline");
        TAG_GROUPS.put("specificFields", "Specific fields");
    }

    private ContentRoutes() {
    }

    public static void register(BackendServer s) {
        posts(s);
        likes(s);
        feed(s);
        groups(s);
        discussions(s);
        questions(s);
        files(s);
        albums(s);
    }

    // ------------------------------------------------------------------ shared helpers

    /** The author of a row written here. */
    private static Actor by(JsonObject row) {
        return new Actor(str(row, "actor_type"), num(row, "actor_id"));
    }

    private static JsonObject owned(JsonObject row, Actor a) {
        row.addProperty("actor_type", a.type);
        row.addProperty("actor_id", a.id);
        return row;
    }

    private static JsonObject row(BackendServer s, String table, int id, String what) {
        JsonObject o = s.store.get(table, id);
        if (o == null) throw ApiError.notFound(what);
        return o;
    }

    private static int userId(Req r) {
        return num(r.requireUser(), "id");
    }

    /** The token owner, who must be the {userId} of the path. */
    private static int pathUser(Req r) {
        int id = userId(r);
        if (r.paramInt("userId") != id) throw new ApiError(403, "This is not your account.");
        return id;
    }

    /** 403 unless the token owner may act as one of the given entities. */
    private static void mustBe(BackendServer s, Req r, String message, Actor... allowed) {
        int id = userId(r);
        for (Actor a : allowed) if (a != null && s.mayActAs(id, a)) return;
        throw new ApiError(403, message);
    }

    private static String text(Req r, ApiError v, String field, int min, int max) {
        String t = r.str(field);
        if (t == null || t.trim().length() < min) v.add(field, min <= 1 ? "The " + field + " field is required." : "The " + field + " must be at least " + min + " characters.");
        else if (t.length() > max) v.add(field, "The " + field + " may not be greater than " + max + " characters.");
        return t == null ? null : t.trim();
    }

    private static void check(ApiError v) {
        if (v.hasErrors()) throw v;
    }

    private static ApiError invalid() {
        return new ApiError(422, INVALID);
    }

    /** Newest first by the given date, then by id. */
    private static List<JsonObject> newestFirst(List<JsonObject> rows, Function<JsonObject, String> date) {
        Comparator<JsonObject> c = Comparator.comparing(date);
        rows.sort(c.thenComparingInt(o -> num(o, "id")).reversed());
        return rows;
    }

    private static List<JsonObject> byId(List<JsonObject> rows) {
        rows.sort(Comparator.comparingInt(o -> num(o, "id")));
        return rows;
    }

    /** Every word of keywords occurs in one of the texts (HTML tags ignored); true without keywords. */
    private static boolean matches(String keywords, String... texts) {
        if (keywords == null || keywords.trim().isEmpty()) return true;
        StringBuilder all = new StringBuilder();
        for (String t : texts) all.append(' ').append(snippet(t, Integer.MAX_VALUE));
        String hay = all.toString().toLowerCase(Locale.ROOT);
        for (String w : keywords.toLowerCase(Locale.ROOT).trim().split("\\s+")) if (!hay.contains(w)) return false;
        return true;
    }

    private static String verbose(String date) {
        try {
            return new SimpleDateFormat("d MMM yyyy, HH:mm", Locale.ENGLISH).format(new SimpleDateFormat(BackendServer.DATE_FORMAT).parse(date));
        } catch (Exception e) {
            return date;
        }
    }

    /** Poster / Commentator JSON. */
    private static JsonObject poster(BackendServer s, Actor a) {
        return obj("profile_id", a.isPage() ? 0 : a.id, "page_id", a.isPage() ? a.id : 0, "entity_id", a.id,
                "name", s.name(a), "type", a.type, "intro", s.intro(a), "photo", s.photo(a));
    }

    private static JsonArray urls(BackendServer s, JsonObject row, String key) {
        JsonArray out = new JsonArray();
        JsonElement e = row.get(key);
        if (e != null && e.isJsonArray()) for (JsonElement p : e.getAsJsonArray()) out.add(s.url(p.getAsString()));
        return out;
    }

    private static String safeName(String name) {
        String n = name == null ? "" : name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return n.isEmpty() ? "file" : n;
    }

    private static String mime(Part p) {
        if (p.contentType != null && !p.contentType.startsWith("application/octet-stream")) return p.contentType;
        String guess = URLConnection.guessContentTypeFromName(safeName(p.filename));
        return guess == null ? "application/octet-stream" : guess;
    }

    /** The uploaded file parts whose names start with prefix, in part order. */
    private static List<Part> uploads(Req r, String prefix) {
        List<Part> out = new ArrayList<>();
        for (Part p : r.parts()) if (p.filename != null && p.name != null && p.name.startsWith(prefix)) out.add(p);
        return out;
    }

    private static String storeUpload(BackendServer s, String dir, int n, Part p) {
        String path = "/storage/" + dir + "/" + n + "-" + safeName(p.filename);
        s.putBlob(path, mime(p), p.bytes);
        return path;
    }

    private static void removeActivities(BackendServer s, Predicate<JsonObject> p) {
        for (JsonObject a : s.store.where("activities", p)) s.store.remove("activities", num(a, "id"));
    }

    private static Predicate<JsonObject> about(String entityType, int id) {
        return a -> entityType.equals(str(a, "entity_type")) && num(a, "entity_id") == id;
    }

    private static JsonObject recordAbout(BackendServer s, String type, Actor actor, JsonObject info, String entityType, int entityId, int groupId) {
        JsonObject a = s.recordActivity(type, actor, info);
        a.addProperty("entity_type", entityType);
        a.addProperty("entity_id", entityId);
        a.addProperty("group_id", groupId);
        return a;
    }

    private static void touchActivities(BackendServer s, String entityType, int id) {
        for (JsonObject a : s.store.where("activities", about(entityType, id))) s.store.touch(a);
    }

    // ------------------------------------------------------------------ 1.11 posts and comments

    private static JsonObject postJson(BackendServer s, JsonObject p) {
        int id = num(p, "id");
        Actor a = by(p);
        JsonArray comments = new JsonArray();
        for (JsonObject c : byId(s.store.where("post_comments", c -> num(c, "post_id") == id))) comments.add(commentJson(s, c));
        return obj("id", id, "post", str(p, "post"), "poster_profile_id", a.isPage() ? 0 : a.id, "poster_page_id", a.isPage() ? a.id : 0,
                "created_at", str(p, "created_at"), "updated_at", str(p, "updated_at"), "poster", poster(s, a),
                "comments", comments, "photos", urls(s, p, "photos"), "video", urls(s, p, "video"), "likes", likes(s, "post", id));
    }

    private static JsonObject commentJson(BackendServer s, JsonObject c) {
        int id = num(c, "id");
        return obj("id", id, "post_id", num(c, "post_id"), "comment", str(c, "comment"), "created_at", str(c, "created_at"),
                "updated_at", str(c, "updated_at"), "commentator", poster(s, by(c)), "likes", likes(s, "post_comment", id));
    }

    private static void posts(BackendServer s) {
        s.api("GET", "posts/{id}", r -> data(obj("post", postJson(s, row(s, "posts", r.paramInt("id"), "Post")))));

        s.api("POST", "posts/store", r -> {
            Actor a = r.requireActor();
            ApiError v = invalid();
            String text = text(r, v, "post", 1, 2000);
            List<Part> photos = uploads(r, "photo_");
            Part video = r.part("video");
            if (photos.size() > 6) v.add("photos", "A post may have at most 6 photos.");
            if (video != null && video.filename == null) video = null;
            if (video != null && !photos.isEmpty()) v.add("video", "A post has either photos or a video.");
            check(v);
            JsonObject p = s.store.insert("posts", owned(obj("post", text), a));
            int id = num(p, "id");
            JsonArray photoPaths = new JsonArray(), videoPaths = new JsonArray();
            for (int i = 0; i < photos.size(); i++) photoPaths.add(storeUpload(s, "posts/" + id, i, photos.get(i)));
            if (video != null) videoPaths.add(storeUpload(s, "posts/" + id, 0, video));
            p.add("photos", photoPaths);
            p.add("video", videoPaths);
            recordAbout(s, "post", a, new JsonObject(), "post", id, 0);
            return data(obj("post", postJson(s, p)));
        });

        s.api("PUT", "posts/update/{id}", r -> {
            JsonObject p = row(s, "posts", r.paramInt("id"), "Post");
            mustBe(s, r, "Only the poster may edit this post.", by(p));
            ApiError v = invalid();
            String text = text(r, v, "post", 1, 2000);
            check(v);
            p.addProperty("post", text);
            s.store.touch(p);
            touchActivities(s, "post", num(p, "id"));
            return data(obj("post", postJson(s, p)));
        });

        s.api("DELETE", "posts/delete/{id}", r -> {
            JsonObject p = row(s, "posts", r.paramInt("id"), "Post");
            mustBe(s, r, "Only the poster may delete this post.", by(p));
            int id = num(p, "id");
            for (JsonObject c : s.store.where("post_comments", c -> num(c, "post_id") == id)) {
                removeLikes(s, "post_comment", num(c, "id"));
                s.store.remove("post_comments", num(c, "id"));
            }
            removeLikes(s, "post", id);
            removeActivities(s, about("post", id));
            s.store.remove("posts", id);
            return ok();
        });

        s.api("POST", "post-comments/store", r -> {
            Actor a = r.requireActor();
            ApiError v = invalid();
            String comment = text(r, v, "comment", 1, 2000);
            JsonObject p = s.store.get("posts", r.integer("post_id", 0));
            if (p == null) v.add("post_id", "The post does not exist.");
            check(v);
            JsonObject c = s.store.insert("post_comments", owned(obj("post_id", num(p, "id"), "comment", comment), a));
            return data(obj("post_comment", commentJson(s, c)));
        });

        s.api("PUT", "post-comments/update/{id}", r -> {
            JsonObject c = row(s, "post_comments", r.paramInt("id"), "Comment");
            mustBe(s, r, "Only the commentator may edit this comment.", by(c));
            ApiError v = invalid();
            String comment = text(r, v, "comment", 1, 2000);
            check(v);
            c.addProperty("comment", comment);
            s.store.touch(c);
            return data(obj("post_comment", commentJson(s, c)));
        });

        s.api("DELETE", "post-comments/delete/{id}", r -> {
            JsonObject c = row(s, "post_comments", r.paramInt("id"), "Comment");
            JsonObject p = s.store.get("posts", num(c, "post_id"));
            mustBe(s, r, "Only the commentator or the poster may delete this comment.", by(c), p == null ? null : by(p));
            removeLikes(s, "post_comment", num(c, "id"));
            s.store.remove("post_comments", num(c, "id"));
            return ok();
        });
    }

    // ------------------------------------------------------------------ 1.12 likes

    /** The Like list of an entity, oldest first. */
    private static JsonArray likes(BackendServer s, String type, int id) {
        JsonArray out = new JsonArray();
        for (JsonObject l : byId(s.store.where("likes", l -> type.equals(str(l, "entity_type")) && num(l, "entity_id") == id))) out.add(s.like(by(l)));
        return out;
    }

    private static void removeLikes(BackendServer s, String type, int id) {
        for (JsonObject l : s.store.where("likes", l -> type.equals(str(l, "entity_type")) && num(l, "entity_id") == id)) s.store.remove("likes", num(l, "id"));
    }

    /** entity_type and entity_id of the request, checked to name a likeable row. */
    private static JsonObject likeable(BackendServer s, Req r) {
        String table = LIKEABLE.get(r.str("entity_type"));
        if (table == null) throw ApiError.invalid("entity_type", "This cannot be liked.");
        return row(s, table, r.integer("entity_id", 0), "Liked item");
    }

    private static void likes(BackendServer s) {
        s.api("POST", "like", r -> {
            Actor a = r.requireActor();
            String type = r.str("entity_type");
            int id = num(likeable(s, r), "id");
            if (s.store.first("likes", l -> type.equals(str(l, "entity_type")) && num(l, "entity_id") == id && by(l).equals(a)) != null) {
                throw ApiError.invalid("entity_id", "You already like this.");
            }
            s.store.insert("likes", owned(obj("entity_type", type, "entity_id", id), a));
            return data(obj("likes", likes(s, type, id)));
        });

        s.api("POST", "unlike", r -> {
            Actor a = r.requireActor();
            String type = r.str("entity_type");
            int id = num(likeable(s, r), "id");
            JsonObject l = s.store.first("likes", o -> type.equals(str(o, "entity_type")) && num(o, "entity_id") == id && by(o).equals(a));
            if (l == null) throw ApiError.invalid("entity_id", "You do not like this.");
            s.store.remove("likes", num(l, "id"));
            return data(obj("likes", likes(s, type, id)));
        });

        s.api("GET", "likes", r -> {
            likeable(s, r);
            return data(obj("likes", likes(s, r.str("entity_type"), r.integer("entity_id", 0))));
        });
    }

    // ------------------------------------------------------------------ 1.14 activity feed

    /** The profile or page that did an activity. */
    private static Actor doer(JsonObject a) {
        return num(a, "page_id") != 0 ? Actor.page(num(a, "page_id")) : Actor.profile(num(a, "profile_id"));
    }

    /** The other party of a connection_accepted item (its entity), else null. */
    private static Actor connectionEntity(JsonObject a) {
        if (!"connection_accepted".equals(str(a, "action_type"))) return null;
        return new Actor(str(a, "entity_type").contains("Page") ? "page" : "profile", num(a, "entity_id"));
    }

    /** The group an item belongs to (group_joined names it as its entity), 0 for none. */
    private static int groupOf(JsonObject a) {
        return "group_joined".equals(str(a, "action_type")) ? num(a, "entity_id") : num(a, "group_id");
    }

    /**
     * Which items a feed shows. tab: the entity's own items (a group: the group's items);
     * full: the items of the entity, of its contacts and of its groups. Items of closed groups
     * are only shown to the viewer when they are a member, new albums only to who may see them.
     */
    private static Predicate<JsonObject> feedFilter(BackendServer s, Req r, String mode, String type, int id) {
        return entityFilter(s, r, mode, type, id).and(a -> !"album_create".equals(str(a, "action_type"))
                || s.store.get("albums", num(a, "entity_id")) == null || mayViewAlbum(s, r, s.store.get("albums", num(a, "entity_id"))));
    }

    private static Predicate<JsonObject> entityFilter(BackendServer s, Req r, String mode, String type, int id) {
        if ("group".equals(type)) {
            readableGroup(s, r, row(s, "groups", id, "Group"));
            return a -> groupOf(a) == id;
        }
        Actor target = s.actorOf(type, id);
        if (s.entity(target) == null) throw ApiError.notFound(target.type);
        Set<Integer> groups = new HashSet<>(s.groupIds(target, "accepted"));
        Set<Integer> viewerGroups = new HashSet<>();
        if (r.performer() != null) viewerGroups.addAll(s.groupIds(r.performer(), "accepted"));
        if (r.user() != null) viewerGroups.addAll(s.groupIds(Actor.profile(num(r.user(), "id")), "accepted"));
        Predicate<JsonObject> groupVisible = a -> {
            JsonObject g = s.store.get("groups", groupOf(a));
            return g == null || "open".equals(str(g, "membership")) || viewerGroups.contains(num(g, "id"));
        };
        if ("tab".equals(mode)) return a -> (doer(a).equals(target) || target.equals(connectionEntity(a))) && groupVisible.test(a);
        Set<Actor> circle = new HashSet<>(s.contactsOf(target));
        circle.add(target);
        return a -> (circle.contains(doer(a)) || target.equals(connectionEntity(a)) || groups.contains(groupOf(a))) && groupVisible.test(a);
    }

    /** A copy of the item whose info shows the current names, texts, photos and likes. */
    private static JsonObject feedItem(BackendServer s, JsonObject a) {
        JsonObject o = a.deepCopy();
        JsonObject info = o.getAsJsonObject("info");
        String type = str(o, "action_type");
        int id = num(o, "entity_id");
        Actor d = doer(o);
        if (!type.equals("connection_accepted")) {
            info.addProperty("profile_name", s.name(d));
            info.addProperty("profile_thumbnail", s.photo(d));
        }
        JsonObject g = s.store.get("groups", groupOf(o));
        if (g != null && info.has("group_name")) info.addProperty("group_name", str(g, "name"));
        if (g != null && info.has("group_thumbnail")) info.addProperty("group_thumbnail", groupPhoto(s, g, true));
        if (type.equals("post") && s.store.get("posts", id) != null) {
            JsonObject p = s.store.get("posts", id);
            JsonArray comments = new JsonArray();
            for (JsonObject c : byId(s.store.where("post_comments", c -> num(c, "post_id") == id))) comments.add(obj("id", num(c, "id")));
            info.addProperty("poster_name", s.name(d));
            info.addProperty("poster_photo", s.photo(d));
            info.addProperty("post_text", str(p, "post"));
            info.add("post_photos", urls(s, p, "photos"));
            info.add("post_video", urls(s, p, "video"));
            info.add("comments", comments);
            info.add("post_likes", likes(s, "post", id));
        } else if (type.equals("album_create") && s.store.get("albums", id) != null) {
            JsonObject al = s.store.get("albums", id);
            JsonArray thumbs = new JsonArray();
            for (JsonObject ph : slice(photosOf(s, id), 1, 3)) thumbs.add(str(ph, "thumb64"));
            info.addProperty("album_title", str(al, "title"));
            info.addProperty("album_description", str(al, "description"));
            info.add("thumbnails", thumbs);
            info.add("album_likes", likes(s, "album", id));
        } else if (type.equals("group_discussion_create") && s.store.get("discussions", id) != null) {
            JsonObject dis = s.store.get("discussions", id);
            info.addProperty("topic_title", str(dis, "title"));
            info.addProperty("topic_snippet", snippet(str(dis, "post"), 200));
            info.add("discussion_likes", likes(s, "discussion", id));
        }
        return o;
    }

    private static JsonArray feedJson(BackendServer s, List<JsonObject> items) {
        JsonArray out = new JsonArray();
        for (JsonObject a : items) out.add(feedItem(s, a));
        return out;
    }

    private static void feed(BackendServer s) {
        s.api("GET", "activity", r -> {
            List<JsonObject> items = newestFirst(s.store.where("activities",
                    feedFilter(s, r, r.query("mode"), r.query("type"), r.integer("id", 0))), a -> str(a, "updated_at"));
            String last = r.query("last_activity_date");
            if (last != null) {
                items.removeIf(a -> str(a, "updated_at").compareTo(last) < 0);
                return data(obj("activities", feedJson(s, items), "pivot_activity_date", now(), "hasMorePages", false));
            }
            String pivot = r.query("pivot_activity_date") != null ? r.query("pivot_activity_date") : now();
            items.removeIf(a -> str(a, "updated_at").compareTo(pivot) > 0);
            int page = r.integer("page", 1);
            return data(obj("activities", feedJson(s, slice(items, page, PAGE_SIZE)), "pivot_activity_date", pivot,
                    "hasMorePages", hasMore(items.size(), page, PAGE_SIZE)));
        });

        // Own items go; a connection_accepted item is only hidden for the side that deletes it
        // ("to" = the one who accepted, "from" = the other party) until both sides did.
        s.api("POST", "activities/{id}/delete", r -> {
            JsonObject a = row(s, "activities", r.paramInt("id"), "Activity");
            int user = userId(r);
            int group = groupOf(a);
            if (group != 0 && s.administeredGroupIds(user).contains(group)) {
                s.store.remove("activities", num(a, "id"));
                return ok();
            }
            Actor me = r.performer(), other = connectionEntity(a);
            if (other != null) {
                String side = doer(a).equals(me) ? "to" : other.equals(me) ? "from" : null;
                if (side == null) throw new ApiError(403, "You may not delete this activity.");
                JsonObject info = a.getAsJsonObject("info");
                String before = str(info, "ignored_by");
                if (before != null && !before.isEmpty() && !before.equals(side)) s.store.remove("activities", num(a, "id"));
                else info.addProperty("ignored_by", side);
                return ok();
            }
            mustBe(s, r, "You may not delete this activity.", doer(a));
            s.store.remove("activities", num(a, "id"));
            return ok();
        });
    }

    // ------------------------------------------------------------------ 1.7 groups

    private static JsonObject membership(BackendServer s, int groupId, Actor a) {
        return s.store.first("group_members", m -> num(m, "group_id") == groupId && a.type.equals(str(m, "member_type")) && num(m, "member_id") == a.id);
    }

    private static boolean isMember(BackendServer s, int groupId, Actor a) {
        JsonObject m = membership(s, groupId, a);
        return m != null && "accepted".equals(str(m, "status"));
    }

    private static List<JsonObject> members(BackendServer s, int groupId, String status) {
        return byId(s.store.where("group_members", m -> num(m, "group_id") == groupId && status.equals(str(m, "status"))));
    }

    /** The group of the path, which the token owner must administer. */
    private static JsonObject adminGroup(BackendServer s, Req r) {
        JsonObject g = row(s, "groups", r.paramInt("id"), "Group");
        if (!s.administeredGroupIds(userId(r)).contains(num(g, "id"))) throw new ApiError(403, "Only the group's admins may do this.");
        return g;
    }

    /** Closed groups show their content to their members and admins only. */
    private static void readableGroup(BackendServer s, Req r, JsonObject g) {
        int id = num(g, "id");
        if ("open".equals(str(g, "membership"))) return;
        JsonObject u = r.user();
        if (u != null && (s.administeredGroupIds(num(u, "id")).contains(id) || isMember(s, id, Actor.profile(num(u, "id"))))) return;
        Actor me = r.performer();
        if (me != null && isMember(s, id, me)) return;
        throw new ApiError(403, "Only members can see this closed group's content.");
    }

    private static void requireMember(BackendServer s, int groupId, Actor a) {
        if (!isMember(s, groupId, a)) throw new ApiError(403, "Only members of this group may do this.");
    }

    private static String groupPhoto(BackendServer s, JsonObject g, boolean thumbnail) {
        String path = str(g, thumbnail ? "thumbnail_path" : "photo_path");
        return path != null ? s.url(path) : s.defaultPicture("group", thumbnail ? "thumbnail" : "full");
    }

    /** Group JSON. */
    private static JsonObject groupJson(BackendServer s, JsonObject g) {
        int id = num(g, "id");
        String label = str(g, "address");
        int comma = label == null ? -1 : label.lastIndexOf(',');
        JsonObject category = s.store.lookup("group_categories", num(g, "category_id"));
        return obj("id", id, "name", str(g, "name"), "description", str(g, "description"), "email", str(g, "email"),
                "website", str(g, "website"), "phone", str(g, "phone"), "fax", str(g, "fax"),
                "address", comma < 0 ? label : label.substring(0, comma).trim(), "city", null,
                "latitude", g.get("latitude"), "longitude", g.get("longitude"), "alias", str(g, "alias"),
                "total_members", members(s, id, "accepted").size(), "membership", str(g, "membership"),
                "country_name", comma < 0 ? null : label.substring(comma + 1).trim(),
                "category_name", str(category, "name"), "category_id", String.valueOf(num(g, "category_id")),
                "group_photo_url", groupPhoto(s, g, false), "group_photo_thumbnail_url", groupPhoto(s, g, true),
                "created_at", str(g, "created_at"), "updated_at", str(g, "updated_at"));
    }

    /** GroupMembership JSON (models/GroupMembership.java). */
    private static JsonObject membershipJson(BackendServer s, JsonObject m) {
        Actor a = new Actor(str(m, "member_type"), num(m, "member_id"));
        JsonObject e = s.entity(a);
        JsonElement loc = e == null ? null : e.get(a.isPage() && "company".equals(str(e, "type")) ? "headquarters" : "location");
        JsonObject l = loc != null && loc.isJsonObject() ? loc.getAsJsonObject() : null;
        return obj("entity_id", a.id, "entity_type", s.entityType(a), "name", s.name(a), "intro", s.intro(a),
                "image_url", s.photoMedium(a), "status", str(m, "status"), "is_admin", flag(m, "is_admin"),
                "latitude", l == null ? 0 : l.get("latitude"), "longitude", l == null ? 0 : l.get("longitude"));
    }

    private static void groupJoined(BackendServer s, JsonObject g, Actor a) {
        recordAbout(s, "group_joined", a, obj("group_name", str(g, "name"), "group_thumbnail", groupPhoto(s, g, true)),
                "group", num(g, "id"), num(g, "id"));
    }

    /** Fields of the group form (create and edit). */
    private static void applyGroupForm(BackendServer s, Req r, JsonObject g, boolean create) {
        ApiError v = invalid();
        String name = text(r, v, "name", 1, 255);
        Integer category = r.intOrNull("category_id");
        if (category == null || s.store.lookup("group_categories", category) == null) v.add("category_id", "The selected category is invalid.");
        String membership = r.str("membership");
        if (!"open".equals(membership) && !"closed".equals(membership)) v.add("membership", "The membership must be open or closed.");
        String email = r.str("email");
        if (email != null && !email.trim().isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) v.add("email", "The email must be a valid email address.");
        String alias = r.str("alias");
        int id = num(g, "id");
        if (!create && alias != null) {
            if (!alias.matches("^[A-Za-z0-9_-]+$")) v.add("alias", "The alias format is invalid.");
            else if (s.store.first("groups", o -> alias.equalsIgnoreCase(str(o, "alias")) && num(o, "id") != id) != null) v.add("alias", "The alias has already been taken.");
        }
        check(v);
        g.addProperty("name", name);
        g.addProperty("category_id", category);
        g.addProperty("membership", membership);
        for (String f : new String[]{"description", "email", "website", "phone", "fax"}) if (r.has(f)) g.addProperty(f, r.str(f));
        if (r.has("location_label")) {
            JsonElement loc = BackendServer.parseLocation(r.str("location_label") + "@" + r.str("latitude") + "@" + r.str("longitude"));
            g.add("address", loc.isJsonNull() ? loc : loc.getAsJsonObject().get("label"));
            g.add("latitude", loc.isJsonNull() ? loc : loc.getAsJsonObject().get("latitude"));
            g.add("longitude", loc.isJsonNull() ? loc : loc.getAsJsonObject().get("longitude"));
        }
        if (!create && alias != null) g.addProperty("alias", alias);
    }

    private static void deleteGroup(BackendServer s, int id) {
        for (JsonObject d : s.store.where("discussions", d -> num(d, "group_id") == id)) deleteDiscussion(s, d);
        for (JsonObject al : s.store.where("albums", al -> num(al, "group_id") == id)) deleteAlbum(s, al);
        for (JsonObject m : s.store.where("group_members", m -> num(m, "group_id") == id)) s.store.remove("group_members", num(m, "id"));
        removeActivities(s, a -> groupOf(a) == id);
        s.store.remove("groups", id);
    }

    private static void groups(BackendServer s) {
        s.api("GET", "groups/categories/{slug}", r -> {
            String slug = r.param("slug").toLowerCase(Locale.ROOT).replaceAll("[-_\\s]+", "-");
            Predicate<JsonObject> in;
            if (slug.equals("all")) {
                in = g -> true;
            } else if (slug.equals("mine")) {
                List<Integer> mine = s.administeredGroupIds(userId(r));
                in = g -> mine.contains(num(g, "id"));
            } else if (slug.equals("joined")) {
                Actor me = r.performer();
                List<Integer> joined = me == null ? new ArrayList<>() : s.groupIds(me, "accepted");
                in = g -> joined.contains(num(g, "id"));
            } else {
                JsonObject category = null;
                for (JsonObject c : s.store.lookups("group_categories")) if (BackendServer.slugify(str(c, "name")).equals(slug)) category = c;
                if (category == null) throw ApiError.notFound("Category");
                int cid = num(category, "id");
                in = g -> num(g, "category_id") == cid;
            }
            String keyword = r.query("keyword");
            List<JsonObject> found = newestFirst(s.store.where("groups", g -> in.test(g) && matches(keyword, str(g, "name"), str(g, "description"))),
                    g -> str(g, "created_at"));
            int page = r.integer("page", 1);
            JsonArray out = new JsonArray();
            for (JsonObject g : slice(found, page, PAGE_SIZE)) out.add(groupJson(s, g));
            return data(obj("groups", out, "total", found.size(), "hasMorePages", hasMore(found.size(), page, PAGE_SIZE)));
        });

        s.api("GET", "groups/{id}", r -> data(groupJson(s, row(s, "groups", r.paramInt("id"), "Group"))));

        s.api("POST", "groups", r -> {
            int user = userId(r);
            JsonObject g = new JsonObject();
            applyGroupForm(s, r, g, true);
            g.addProperty("creator_profile_id", user);
            s.store.insert("groups", g);
            g.addProperty("alias", s.uniqueAlias("groups", str(g, "name"), num(g, "id")));
            s.store.insert("group_members", obj("group_id", num(g, "id"), "member_type", "profile", "member_id", user,
                    "status", "accepted", "is_admin", true, "notifications", true));
            return data(groupJson(s, g));
        });

        s.api("POST", "groups/{id}", r -> {
            JsonObject g = adminGroup(s, r);
            applyGroupForm(s, r, g, false);
            s.store.touch(g);
            return data(groupJson(s, g));
        });

        s.api("DELETE", "groups/{id}", r -> {
            deleteGroup(s, num(adminGroup(s, r), "id"));
            return ok();
        });

        s.api("POST", "groups/{id}/photo", r -> {
            JsonObject g = adminGroup(s, r);
            byte[] image = BackendServer.decodeBase64(r.str("base64"));
            if (image.length == 0) throw ApiError.invalid("base64", "The picture is required.");
            String[] paths = s.storePicture("groups/" + num(g, "id"), image, new String[]{"photo.png", "thumbnail.png"}, new int[]{400, 80});
            g.addProperty("photo_path", paths[0]);
            g.addProperty("thumbnail_path", paths[1]);
            s.store.touch(g);
            return data(obj("photo_url", groupPhoto(s, g, false), "thumbnail_url", groupPhoto(s, g, true)));
        });

        s.api("POST", "groups/{id}/join", r -> {
            JsonObject g = row(s, "groups", r.paramInt("id"), "Group");
            Actor a = r.requireActor();
            int id = num(g, "id");
            JsonObject m = membership(s, id, a);
            if (m != null) throw ApiError.invalid("group_id", "accepted".equals(str(m, "status")) ? "You are already a member of this group." : "Your request to join is pending.");
            boolean open = "open".equals(str(g, "membership"));
            s.store.insert("group_members", obj("group_id", id, "member_type", a.type, "member_id", a.id,
                    "status", open ? "accepted" : "pending", "is_admin", false, "notifications", true));
            if (open) groupJoined(s, g, a);
            return data(obj("status", open ? "accepted" : "pending"));
        });

        // The member leaves (or withdraws a request), or an admin removes them.
        s.api("POST", "groups/{id}/membership/remove", r -> {
            JsonObject g = row(s, "groups", r.paramInt("id"), "Group");
            int id = num(g, "id");
            Actor a = r.actor();
            JsonObject m = a == null ? null : membership(s, id, a);
            if (m == null) throw ApiError.notFound("Membership");
            if (!s.mayActAs(userId(r), a) && !s.administeredGroupIds(userId(r)).contains(id)) throw new ApiError(403, "Only the member or the group's admins may do this.");
            if (flag(m, "is_admin") && s.store.where("group_members", o -> num(o, "group_id") == id && flag(o, "is_admin")).size() == 1) {
                throw ApiError.invalid("group_id", "The last admin cannot leave the group.");
            }
            s.store.remove("group_members", num(m, "id"));
            return ok();
        });

        s.api("POST", "groups/{id}/membership/update", r -> {
            JsonObject g = adminGroup(s, r);
            Actor a = r.actor();
            JsonObject m = a == null ? null : membership(s, num(g, "id"), a);
            if (m == null || !"pending".equals(str(m, "status"))) throw ApiError.notFound("Membership request");
            String status = r.query("status");
            if ("accepted".equals(status)) {
                m.addProperty("status", "accepted");
                s.store.touch(m);
                groupJoined(s, g, a);
            } else if ("rejected".equals(status)) {
                s.store.remove("group_members", num(m, "id"));
            } else {
                throw ApiError.invalid("status", "The status must be accepted or rejected.");
            }
            return ok();
        });

        s.api("GET", "groups/{id}/membership/{status}", r -> {
            JsonObject g = row(s, "groups", r.paramInt("id"), "Group");
            String status = r.param("status");
            if (status.equals("pending")) adminGroup(s, r);
            else readableGroup(s, r, g);
            JsonArray out = new JsonArray();
            for (JsonObject m : members(s, num(g, "id"), status)) {
                JsonObject j = membershipJson(s, m);
                if (!"1".equals(r.query("map")) || j.get("latitude").getAsDouble() != 0 || j.get("longitude").getAsDouble() != 0) out.add(j);
            }
            return data(out);
        });

        s.api("POST", "groups/{id}/add-admin/profile/{profileId}", r -> {
            JsonObject g = adminGroup(s, r);
            JsonObject m = membership(s, num(g, "id"), Actor.profile(r.paramInt("profileId")));
            if (m == null || !"accepted".equals(str(m, "status"))) throw ApiError.invalid("profile_id", "Only members can become admins.");
            m.addProperty("is_admin", true);
            return ok();
        });

        s.api("POST", "groups/{id}/remove-admin/profile/{profileId}", r -> {
            JsonObject g = adminGroup(s, r);
            int id = num(g, "id");
            JsonObject m = membership(s, id, Actor.profile(r.paramInt("profileId")));
            if (m == null || !flag(m, "is_admin")) throw ApiError.notFound("Admin");
            if (s.store.where("group_members", o -> num(o, "group_id") == id && flag(o, "is_admin")).size() == 1) {
                throw ApiError.invalid("profile_id", "A group needs at least one admin.");
            }
            m.addProperty("is_admin", false);
            return ok();
        });

        s.api("GET", "groups/{id}/get-eligible-admins", r -> {
            JsonObject g = adminGroup(s, r);
            int me = userId(r);
            List<JsonObject> items = new ArrayList<>();
            for (JsonObject m : members(s, num(g, "id"), "accepted")) {
                if (!"profile".equals(str(m, "member_type")) || num(m, "member_id") == me) continue;
                JsonObject c = s.contact(Actor.profile(me), Actor.profile(num(m, "member_id")));
                c.addProperty("status", flag(m, "is_admin") ? "accepted" : "pending");
                items.add(c);
            }
            return data(contactPage(items, r.integer("page", 1), 20));
        });
    }

    // ------------------------------------------------------------------ 1.8 group discussions

    private static JsonObject replyJson(BackendServer s, JsonObject rep) {
        Actor a = by(rep);
        return obj("id", num(rep, "id"), "group_discussion_id", num(rep, "discussion_id"), "reply", str(rep, "reply"),
                "poster_id", a.id, "poster_type", a.type, "poster_name", s.name(a), "poster_intro", s.intro(a),
                "poster_image_url", s.photo(a), "created_at", str(rep, "created_at"), "updated_at", str(rep, "updated_at"));
    }

    private static List<JsonObject> repliesOf(BackendServer s, int discussionId) {
        return byId(s.store.where("discussion_replies", rep -> num(rep, "discussion_id") == discussionId));
    }

    /** Date of the last reply, else of the discussion. */
    private static String lastReplied(BackendServer s, JsonObject d) {
        List<JsonObject> replies = repliesOf(s, num(d, "id"));
        return str(replies.isEmpty() ? d : replies.get(replies.size() - 1), "created_at");
    }

    /** GroupDiscussion JSON. */
    private static JsonObject discussionJson(BackendServer s, JsonObject d) {
        int id = num(d, "id");
        Actor a = by(d);
        List<JsonObject> replies = repliesOf(s, id);
        JsonObject last = replies.isEmpty() ? d : replies.get(replies.size() - 1);
        Actor la = by(last);
        JsonArray rs = new JsonArray();
        for (JsonObject rep : replies) rs.add(replyJson(s, rep));
        return obj("id", id, "group_id", num(d, "group_id"), "title", str(d, "title"), "post", str(d, "post"), "alias", str(d, "alias"),
                "reply_count", replies.size(), "last_actor_id", la.id, "last_actor_name", s.name(la), "last_actor_type", la.type,
                "last_replied_at", str(last, "created_at"), "created_at", str(d, "created_at"), "updated_at", str(d, "updated_at"),
                "poster_id", a.id, "poster_type", a.type, "poster_name", s.name(a), "poster_intro", s.intro(a),
                "poster_image_url", s.photo(a), "verbose_date", verbose(str(d, "created_at")), "video_url", d.get("video_url"),
                "replies", rs, "tags", d.has("tags") ? d.get("tags") : new JsonArray(), "likes", likes(s, "discussion", id));
    }

    private static void discussionForm(Req r, JsonObject d, boolean create) {
        ApiError v = invalid();
        String title = text(r, v, "title", 1, 255);
        String post = text(r, v, "post", 1, 65535);
        check(v);
        d.addProperty("title", title);
        d.addProperty("post", post);
        if (create || r.has("tagArray")) {
            List<String> tags = new ArrayList<>();
            for (String t : r.strings("tagArray")) if (!t.trim().isEmpty() && !tags.contains(t.trim())) tags.add(t.trim());
            d.add("tags", arr(tags));
        }
    }

    private static void deleteDiscussion(BackendServer s, JsonObject d) {
        int id = num(d, "id");
        for (JsonObject rep : repliesOf(s, id)) deleteReply(s, rep);
        removeLikes(s, "discussion", id);
        removeActivities(s, about("discussion", id));
        s.store.remove("discussions", id);
    }

    private static void deleteReply(BackendServer s, JsonObject rep) {
        removeActivities(s, about("group_discussion_reply", num(rep, "id")));
        s.store.remove("discussion_replies", num(rep, "id"));
    }

    private static void discussions(BackendServer s) {
        s.api("GET", "groups/{id}/group-discussions", r -> {
            JsonObject g = row(s, "groups", r.paramInt("id"), "Group");
            readableGroup(s, r, g);
            int gid = num(g, "id");
            String keywords = r.query("keywords");
            List<JsonObject> found = newestFirst(s.store.where("discussions", d -> num(d, "group_id") == gid && matches(keywords, str(d, "title"), str(d, "post"))),
                    d -> lastReplied(s, d));
            int page = r.integer("page", 1);
            JsonArray out = new JsonArray();
            for (JsonObject d : slice(found, page, PAGE_SIZE)) out.add(discussionJson(s, d));
            return data(obj("groupDiscussions", out, "total", found.size(), "tagId", r.integer("tagId", 0),
                    "hasMorePages", hasMore(found.size(), page, PAGE_SIZE)));
        });

        s.api("POST", "groups/{id}/group-discussions/user/{userId}/store", r -> {
            pathUser(r);
            JsonObject g = row(s, "groups", r.paramInt("id"), "Group");
            Actor a = r.requireActor();
            requireMember(s, num(g, "id"), a);
            JsonObject d = owned(obj("group_id", num(g, "id")), a);
            discussionForm(r, d, true);
            attach(s, r, d, "post", g);
            s.store.insert("discussions", d);
            d.addProperty("alias", s.uniqueAlias("discussions", str(d, "title"), num(d, "id")));
            recordAbout(s, "group_discussion_create", a, obj("group_name", str(g, "name")), "discussion", num(d, "id"), num(g, "id"));
            return data(obj("groupDiscussion", discussionJson(s, d)));
        });

        s.api("GET", "group-discussions/{id}", r -> {
            JsonObject d = row(s, "discussions", r.paramInt("id"), "Discussion");
            readableGroup(s, r, row(s, "groups", num(d, "group_id"), "Group"));
            return data(obj("groupDiscussion", discussionJson(s, d)));
        });

        s.api("POST", "group-discussions/{id}/user/{userId}/update", r -> {
            pathUser(r);
            JsonObject d = row(s, "discussions", r.paramInt("id"), "Discussion");
            mustBe(s, r, "Only the poster may edit this discussion.", by(d));
            discussionForm(r, d, false);
            attach(s, r, d, "post", s.store.get("groups", num(d, "group_id")));
            s.store.touch(d);
            touchActivities(s, "discussion", num(d, "id"));
            return data(obj("groupDiscussion", discussionJson(s, d)));
        });

        s.api("POST", "group-discussions/{id}/user/{userId}/delete", r -> {
            int user = pathUser(r);
            JsonObject d = row(s, "discussions", r.paramInt("id"), "Discussion");
            if (!s.administeredGroupIds(user).contains(num(d, "group_id"))) mustBe(s, r, "Only the poster or the group's admins may delete this discussion.", by(d));
            deleteDiscussion(s, d);
            return ok();
        });

        s.api("POST", "group-discussions/{id}/user/{userId}/group-discussion-replies/store", r -> {
            pathUser(r);
            JsonObject d = row(s, "discussions", r.paramInt("id"), "Discussion");
            JsonObject g = row(s, "groups", num(d, "group_id"), "Group");
            Actor a = r.requireActor();
            requireMember(s, num(g, "id"), a);
            ApiError v = invalid();
            String reply = text(r, v, "reply", 1, 65535);
            check(v);
            JsonObject rep = owned(obj("discussion_id", num(d, "id"), "reply", reply), a);
            attach(s, r, rep, "reply", g);
            s.store.insert("discussion_replies", rep);
            recordAbout(s, "group_discussion_reply_create", a, obj("topic_title", str(d, "title"), "reply_snippet", snippet(reply, 200),
                    "group_name", str(g, "name"), "group_discussion_id", num(d, "id")), "group_discussion_reply", num(rep, "id"), num(g, "id"));
            return data(obj("groupDiscussion", discussionJson(s, d)));
        });

        s.api("POST", "group-discussion-replies/{id}/user/{userId}/update", r -> {
            pathUser(r);
            JsonObject rep = row(s, "discussion_replies", r.paramInt("id"), "Reply");
            mustBe(s, r, "Only the poster may edit this reply.", by(rep));
            ApiError v = invalid();
            String reply = text(r, v, "reply", 1, 65535);
            check(v);
            JsonObject d = row(s, "discussions", num(rep, "discussion_id"), "Discussion");
            rep.addProperty("reply", reply);
            attach(s, r, rep, "reply", s.store.get("groups", num(d, "group_id")));
            s.store.touch(rep);
            for (JsonObject a : s.store.where("activities", about("group_discussion_reply", num(rep, "id")))) {
                a.getAsJsonObject("info").addProperty("reply_snippet", snippet(str(rep, "reply"), 200));
                s.store.touch(a);
            }
            return data(obj("groupDiscussion", discussionJson(s, d)));
        });

        s.api("POST", "group-discussion-replies/{id}/user/{userId}/delete", r -> {
            int user = pathUser(r);
            JsonObject rep = row(s, "discussion_replies", r.paramInt("id"), "Reply");
            JsonObject d = s.store.get("discussions", num(rep, "discussion_id"));
            if (d == null || !s.administeredGroupIds(user).contains(num(d, "group_id"))) {
                mustBe(s, r, "Only the reply's poster, the discussion's poster or the group's admins may delete this reply.", by(rep), d == null ? null : by(d));
            }
            deleteReply(s, rep);
            return d == null ? ok() : data(obj("groupDiscussion", discussionJson(s, d)));
        });
    }

    // ------------------------------------------------------------------ 1.9 questions and answers

    private static JsonArray questionTags(BackendServer s, JsonObject q) {
        JsonArray out = new JsonArray();
        for (int id : BackendServer.ids(q, "tags")) {
            JsonObject t = s.store.lookup("question_tags", id);
            if (t != null) out.add(obj("id", id, "name", str(t, "name"), "parent_id", num(t, "parent_id"), "parent_name", str(t, "parent_name")));
        }
        return out;
    }

    private static List<JsonObject> answersOf(BackendServer s, int questionId) {
        return byId(s.store.where("answers", a -> num(a, "question_id") == questionId));
    }

    private static int voteCount(JsonObject answer) {
        int n = 0;
        for (Map.Entry<String, JsonElement> e : answer.getAsJsonObject("votes").entrySet()) n += e.getValue().getAsInt();
        return n;
    }

    /** Answer JSON; allow_voting for the viewing user. */
    private static JsonObject answerJson(BackendServer s, JsonObject an, int viewer) {
        Actor a = by(an);
        boolean mayVote = !an.getAsJsonObject("votes").has(String.valueOf(viewer)) && !s.mayActAs(viewer, a);
        return obj("id", num(an, "id"), "question_id", String.valueOf(num(an, "question_id")), "answer", str(an, "answer"),
                "accepted", flag(an, "accepted") ? 1 : 0, "allow_voting", mayVote, "vote_count", voteCount(an),
                "responder_id", a.id, "responder_type", a.type, "responder_name", s.name(a), "responder_image_url", s.photo(a),
                "responder_intro", s.intro(a), "anonymous", 0, "created_at", str(an, "created_at"), "updated_at", str(an, "updated_at"));
    }

    /** Question JSON with its answers as the viewing user sees them. */
    private static JsonObject questionJson(BackendServer s, JsonObject q, int viewer) {
        int id = num(q, "id");
        Actor a = by(q);
        List<JsonObject> answers = answersOf(s, id);
        JsonObject last = answers.isEmpty() ? q : answers.get(answers.size() - 1);
        Actor la = by(last);
        JsonArray as = new JsonArray();
        boolean accepted = false;
        for (JsonObject an : answers) {
            as.add(answerJson(s, an, viewer));
            accepted |= flag(an, "accepted");
        }
        return obj("id", id, "title", str(q, "title"), "question", str(q, "question"), "alias", str(q, "alias"), "anonymous", 0,
                "asker_id", a.id, "asker_type", a.type, "asker_name", s.name(a), "asker_image_url", s.photo(a), "asker_intro", s.intro(a),
                "video_url", q.get("video_url"), "verbose_date", verbose(str(q, "created_at")),
                "last_actor_id", la.id, "last_actor_name", s.name(la), "last_actor_type", la.type,
                "question_tags", questionTags(s, q), "answer_count", answers.size(), "last_answered_at", str(last, "created_at"),
                "created_at", str(q, "created_at"), "updated_at", str(q, "updated_at"), "answers", as, "has_accepted", accepted);
    }

    private static void questionForm(BackendServer s, Req r, JsonObject q) {
        ApiError v = invalid();
        String title = text(r, v, "title", 1, 255);
        String question = text(r, v, "question", 1, 65535);
        List<Integer> tags = new ArrayList<>();
        for (Map.Entry<String, String> group : TAG_GROUPS.entrySet()) {
            List<Integer> ids = r.ints(group.getKey());
            if (ids.isEmpty()) v.add(group.getKey(), "Choose at least one tag of " + group.getValue() + ".");
            for (int id : ids) {
                JsonObject t = s.store.lookup("question_tags", id);
                if (t == null || !group.getValue().equals(str(t, "parent_name"))) v.add(group.getKey(), "The tag " + id + " is not one of " + group.getValue() + ".");
                else if (!tags.contains(id)) tags.add(id);
            }
        }
        check(v);
        q.addProperty("title", title);
        q.addProperty("question", question);
        q.add("tags", arr(tags));
    }

    private static void deleteAnswer(BackendServer s, JsonObject an) {
        removeActivities(s, about("answer", num(an, "id")));
        s.store.remove("answers", num(an, "id"));
    }

    private static void questions(BackendServer s) {
        s.api("GET", "questions", r -> {
            int viewer = r.user() == null ? 0 : num(r.user(), "id");
            String keywords = r.query("keywords");
            List<Integer> tags = r.ints("questionTags");
            List<JsonObject> found = newestFirst(s.store.where("questions", q -> matches(keywords, str(q, "title"), str(q, "question"))
                    && (tags.isEmpty() || BackendServer.ids(q, "tags").stream().anyMatch(tags::contains))), q -> {
                        List<JsonObject> answers = answersOf(s, num(q, "id"));
                        return str(answers.isEmpty() ? q : answers.get(answers.size() - 1), "created_at");
                    });
            int page = r.integer("page", 1);
            JsonArray out = new JsonArray();
            for (JsonObject q : slice(found, page, PAGE_SIZE)) out.add(questionJson(s, q, viewer));
            return data(obj("questions", out, "total", found.size(), "tagId", r.integer("tagId", 0),
                    "hasMorePages", hasMore(found.size(), page, PAGE_SIZE)));
        });

        s.api("GET", "questions/tag-groups", r -> {
            JsonObject groups = new JsonObject();
            for (String name : TAG_GROUPS.values()) groups.add(name, new JsonArray());
            List<JsonObject> all = s.store.all("questions");
            for (JsonObject t : s.store.lookups("question_tags")) {
                int id = num(t, "id");
                long count = all.stream().filter(q -> BackendServer.ids(q, "tags").contains(id)).count();
                JsonArray group = groups.getAsJsonArray(str(t, "parent_name"));
                if (group != null) group.add(obj("id", id, "name", str(t, "name"), "count", count));
            }
            return data(obj("tagGroups", groups));
        });

        s.api("POST", "questions/user/{userId}/store", r -> {
            int user = pathUser(r);
            Actor a = r.requireActor();
            JsonObject q = owned(new JsonObject(), a);
            questionForm(s, r, q);
            attach(s, r, q, "question", null);
            s.store.insert("questions", q);
            q.addProperty("alias", s.uniqueAlias("questions", str(q, "title"), num(q, "id")));
            recordAbout(s, "question_create", a, obj("question_title", str(q, "title"), "question_snippet", snippet(str(q, "question"), 200)),
                    "question", num(q, "id"), 0);
            return data(obj("question", questionJson(s, q, user)));
        });

        s.api("GET", "questions/{id}/user/{userId}", r -> {
            int user = pathUser(r);
            return data(obj("question", questionJson(s, row(s, "questions", r.paramInt("id"), "Question"), user)));
        });

        s.api("POST", "questions/{id}/user/{userId}/update", r -> {
            int user = pathUser(r);
            JsonObject q = row(s, "questions", r.paramInt("id"), "Question");
            mustBe(s, r, "Only the asker may edit this question.", by(q));
            questionForm(s, r, q);
            attach(s, r, q, "question", null);
            s.store.touch(q);
            for (JsonObject a : s.store.where("activities", about("question", num(q, "id")))) {
                a.getAsJsonObject("info").addProperty("question_title", str(q, "title"));
                a.getAsJsonObject("info").addProperty("question_snippet", snippet(str(q, "question"), 200));
                s.store.touch(a);
            }
            return data(obj("question", questionJson(s, q, user)));
        });

        s.api("POST", "questions/{id}/user/{userId}/delete", r -> {
            pathUser(r);
            JsonObject q = row(s, "questions", r.paramInt("id"), "Question");
            mustBe(s, r, "Only the asker may delete this question.", by(q));
            for (JsonObject an : answersOf(s, num(q, "id"))) deleteAnswer(s, an);
            removeActivities(s, about("question", num(q, "id")));
            s.store.remove("questions", num(q, "id"));
            return ok();
        });

        s.api("POST", "questions/{id}/user/{userId}/answers/store", r -> {
            int user = pathUser(r);
            JsonObject q = row(s, "questions", r.paramInt("id"), "Question");
            Actor a = r.requireActor();
            ApiError v = invalid();
            String answer = text(r, v, "answer", 1, 65535);
            check(v);
            JsonObject an = owned(obj("question_id", num(q, "id"), "answer", answer, "accepted", false, "votes", new JsonObject()), a);
            attach(s, r, an, "answer", null);
            s.store.insert("answers", an);
            recordAbout(s, "answer_create", a, obj("question_title", str(q, "title"), "answer_snippet", snippet(str(an, "answer"), 200),
                    "question_id", num(q, "id")), "answer", num(an, "id"), 0);
            return data(obj("question", questionJson(s, q, user)));
        });

        s.api("POST", "answers/{id}/user/{userId}/{action}", r -> {
            int user = pathUser(r);
            JsonObject an = row(s, "answers", r.paramInt("id"), "Answer");
            JsonObject q = row(s, "questions", num(an, "question_id"), "Question");
            JsonObject votes = an.getAsJsonObject("votes");
            switch (r.param("action")) {
                case "update": {
                    mustBe(s, r, "Only the responder may edit this answer.", by(an));
                    ApiError v = invalid();
                    String answer = text(r, v, "answer", 1, 65535);
                    check(v);
                    an.addProperty("answer", answer);
                    attach(s, r, an, "answer", null);
                    s.store.touch(an);
                    for (JsonObject a : s.store.where("activities", about("answer", num(an, "id")))) {
                        a.getAsJsonObject("info").addProperty("answer_snippet", snippet(str(an, "answer"), 200));
                        s.store.touch(a);
                    }
                    return data(obj("question", questionJson(s, q, user)));
                }
                case "upvote":
                case "downvote":
                    if (s.mayActAs(user, by(an))) throw new ApiError(403, "You cannot vote on your own answer.");
                    if (votes.has(String.valueOf(user))) throw ApiError.invalid("vote", "You have already voted on this answer.");
                    votes.addProperty(String.valueOf(user), r.param("action").equals("upvote") ? 1 : -1);
                    return data(obj("answer", answerJson(s, an, user)));
                case "accept":
                    mustBe(s, r, "Only the asker may accept an answer.", by(q));
                    for (JsonObject other : answersOf(s, num(q, "id"))) {
                        if (flag(other, "accepted")) throw ApiError.invalid("accepted", "An answer to this question is already accepted.");
                    }
                    an.addProperty("accepted", true);
                    s.store.touch(q);
                    return data(obj("answer", answerJson(s, an, user)));
                case "delete":
                    mustBe(s, r, "Only the responder or the asker may delete this answer.", by(an), by(q));
                    deleteAnswer(s, an);
                    return data(obj("question", questionJson(s, q, user)));
                default:
                    throw ApiError.notFound("Action");
            }
        });
    }

    // ------------------------------------------------------------------ 1.10 files

    /**
     * Attaches the uploads named by the body's saved_files ({"files": [ids], "photos": [ids],
     * "video": id}) to a discussion, reply, question or answer: photos and files are appended to
     * its HTML, the video becomes its video_url; each file also makes a file_upload feed item.
     * deleteVideo drops the current video first.
     */
    private static void attach(BackendServer s, Req r, JsonObject row, String htmlKey, JsonObject group) {
        if (r.flag("deleteVideo")) row.add("video_url", JsonNull.INSTANCE);
        JsonElement saved = r.json().get("saved_files");
        if (saved == null || !saved.isJsonObject()) return;
        int user = userId(r);
        Map<JsonObject, String> chosen = new LinkedHashMap<>();
        for (String kind : new String[]{"photos", "files", "video"}) {
            JsonElement e = saved.getAsJsonObject().get(kind);
            JsonArray ids = e == null || e.isJsonNull() ? new JsonArray() : e.isJsonArray() ? e.getAsJsonArray() : arr(Collections.singletonList(e));
            for (JsonElement id : ids) {
                JsonObject f = s.store.get("files", id.getAsInt());
                if (f == null || num(f, "user_id") != user || flag(f, "attached")) throw ApiError.invalid("saved_files", "An uploaded file is unknown or already in use.");
                chosen.put(f, kind);
            }
        }
        StringBuilder html = new StringBuilder(str(row, htmlKey) == null ? "" : str(row, htmlKey));
        for (Map.Entry<JsonObject, String> c : chosen.entrySet()) {
            JsonObject f = c.getKey();
            String url = s.url(str(f, "path"));
            f.addProperty("attached", true);
            if (c.getValue().equals("video")) {
                row.addProperty("video_url", url);
            } else if (c.getValue().equals("photos")) {
                html.append("<p><img src=\"").append(escape(url)).append("\" style=\"max-width:100%\"></p>");
            } else {
                html.append("<p><a href=\"").append(escape(url)).append("\">").append(escape(str(f, "title"))).append("</a></p>");
                int groupId = group == null ? 0 : num(group, "id");
                f.addProperty("group_id", groupId);
                recordAbout(s, "file_upload", by(f), obj("file_title", str(f, "title"), "file_filename", str(f, "filename"),
                        "file_description", str(f, "description"), "group_name", group == null ? null : str(group, "name")), "file", num(f, "id"), groupId);
            }
        }
        row.addProperty(htmlKey, html.toString());
    }

    private static void files(BackendServer s) {
        s.api("POST", "files/multiple-upload", r -> {
            int user = userId(r);
            Actor a = r.requireActor();
            JsonArray files = new JsonArray(), photos = new JsonArray();
            JsonElement video = JsonNull.INSTANCE;
            for (Part p : r.parts()) {
                if (p.filename == null || p.name == null) continue;
                String kind = p.name.startsWith("file_") ? "files" : p.name.startsWith("photo_") ? "photos" : p.name.equals("video") ? "video" : null;
                if (kind == null) continue;
                String name = safeName(p.filename);
                JsonObject f = s.store.insert("files", owned(obj("title", name, "filename", name, "description", "", "mime", mime(p),
                        "kind", kind, "user_id", user, "attached", false, "group_id", 0), a));
                int id = num(f, "id");
                f.addProperty("alias", s.uniqueAlias("files", name, id));
                f.addProperty("path", storeUpload(s, "files/" + id, 0, p));
                if (kind.equals("files")) files.add(id);
                else if (kind.equals("photos")) photos.add(id);
                else video = BackendServer.json(id);
            }
            if (files.size() + photos.size() == 0 && video.isJsonNull()) throw ApiError.invalid("files", "No file was uploaded.");
            return data(obj("saved_files", obj("files", files, "photos", photos, "video", video)));
        });

        s.api("GET", "files/{id}", r -> {
            JsonObject f = row(s, "files", r.paramInt("id"), "File");
            Blob b = s.store.blobs.get(str(f, "path"));
            if (b == null) throw ApiError.notFound("File");
            return Reply.bytes(b.contentType, b.bytes);
        });
    }

    // ------------------------------------------------------------------ 1.13 albums and photos

    private static List<JsonObject> photosOf(BackendServer s, int albumId) {
        return byId(s.store.where("photos", p -> num(p, "album_id") == albumId));
    }

    /** Photo JSON (models/Photo.java): the picture as base64 in src64. */
    private static JsonObject photoJson(BackendServer s, JsonObject p) {
        Blob b = s.store.blobs.get(str(p, "path"));
        return obj("id", num(p, "id"), "album_id", num(p, "album_id"), "title", str(p, "title"), "description", str(p, "description"),
                "filename", str(p, "filename"), "src64", b == null ? "" : Base64.getEncoder().encodeToString(b.bytes),
                "likes", likes(s, "photo", num(p, "id")), "created_at", str(p, "created_at"), "updated_at", str(p, "updated_at"));
    }

    /** Album JSON; photos holds the first photo only when asked for. */
    private static JsonObject albumJson(BackendServer s, JsonObject al, boolean withFirstPhoto) {
        int id = num(al, "id");
        Actor k = by(al);
        JsonObject g = s.store.get("groups", num(al, "group_id"));
        List<JsonObject> photos = photosOf(s, id);
        JsonArray first = new JsonArray();
        if (withFirstPhoto && !photos.isEmpty()) first.add(photoJson(s, photos.get(0)));
        JsonObject keeper = obj("id", k.id, "type", k.type, "name", s.name(k), "photo", s.photo(k), "group_id", num(al, "group_id"),
                "group_name", g == null ? null : str(g, "name"), "group_photo", g == null ? null : groupPhoto(s, g, true));
        return obj("id", id, "title", str(al, "title"), "description", str(al, "description"), "alias", str(al, "alias"),
                "access_level_id", str(al, "access_level_id"), "created_at", str(al, "created_at"), "updated_at", str(al, "updated_at"),
                "photos", first, "keeper", keeper, "group_id", num(al, "group_id"), "likes", likes(s, "album", id),
                "preview_thumb_64", photos.isEmpty() ? "" : str(photos.get(0), "thumb64"), "photo_count", photos.size());
    }

    /** The keeper (or a page admin acting for it) and the admins of the album's group. */
    private static boolean mayEditAlbum(BackendServer s, int userId, JsonObject al) {
        return s.mayActAs(userId, by(al)) || num(al, "group_id") != 0 && s.administeredGroupIds(userId).contains(num(al, "group_id"));
    }

    /** Access levels as for profiles: "2" public, "1" members, "-2" the keeper's contacts, "0" the keeper. */
    private static boolean mayViewAlbum(BackendServer s, Req r, JsonObject al) {
        JsonObject u = r.user();
        if (u != null && mayEditAlbum(s, num(u, "id"), al)) return true;
        String level = str(al, "access_level_id");
        if (level == null || level.equals("2")) return true;
        if (level.equals("1")) return u != null;
        if (level.equals("-2") && u != null) {
            List<Actor> contacts = s.contactsOf(by(al));
            return contacts.contains(Actor.profile(num(u, "id"))) || contacts.contains(r.performer());
        }
        return false;
    }

    private static JsonObject viewableAlbum(BackendServer s, Req r) {
        JsonObject al = row(s, "albums", r.paramInt("id"), "Album");
        if (!mayViewAlbum(s, r, al)) throw new ApiError(403, "You may not see this album.");
        return al;
    }

    private static JsonObject editableAlbum(BackendServer s, Req r, JsonObject al) {
        if (!mayEditAlbum(s, userId(r), al)) throw new ApiError(403, "Only the album's owner may do this.");
        return al;
    }

    /** Stores the photo_i parts of the request in the album (at least one, at most 20). */
    private static void addPhotos(BackendServer s, Req r, JsonObject al) {
        List<Part> parts = uploads(r, "photo_");
        if (parts.isEmpty()) throw ApiError.invalid("photos", "Choose at least one photo.");
        if (parts.size() > 20) throw ApiError.invalid("photos", "At most 20 photos can be uploaded at once.");
        int albumId = num(al, "id");
        for (Part p : parts) {
            JsonObject ph = s.store.insert("photos", obj("album_id", albumId, "title", "", "description", null, "filename", safeName(p.filename)));
            ph.addProperty("path", storeUpload(s, "albums/" + albumId, num(ph, "id"), p));
            ph.addProperty("thumb64", Base64.getEncoder().encodeToString(BackendServer.scalePng(p.bytes, 200)));
        }
    }

    private static void deleteAlbum(BackendServer s, JsonObject al) {
        int id = num(al, "id");
        for (JsonObject p : photosOf(s, id)) {
            removeLikes(s, "photo", num(p, "id"));
            s.store.blobs.remove(str(p, "path"));
            s.store.remove("photos", num(p, "id"));
        }
        removeLikes(s, "album", id);
        removeActivities(s, about("album", id));
        s.store.remove("albums", id);
    }

    private static void infoForm(Req r, JsonObject row, boolean titleRequired) {
        ApiError v = invalid();
        String title = r.has("title") || titleRequired ? text(r, v, "title", titleRequired ? 2 : 0, 255) : null;
        check(v);
        if (title != null) row.addProperty("title", title);
        if (r.has("description")) row.addProperty("description", r.str("description"));
    }

    private static void albums(BackendServer s) {
        s.api("GET", "albums", r -> {
            String type = r.query("type");
            int id = r.integer("id", 0);
            Predicate<JsonObject> in;
            if ("group".equals(type)) {
                readableGroup(s, r, row(s, "groups", id, "Group"));
                in = al -> num(al, "group_id") == id;
            } else {
                Actor keeper = s.actorOf(type, id);
                in = al -> by(al).equals(keeper) && num(al, "group_id") == 0;
            }
            JsonArray out = new JsonArray();
            for (JsonObject al : newestFirst(s.store.where("albums", al -> in.test(al) && mayViewAlbum(s, r, al)), al -> str(al, "created_at"))) {
                out.add(albumJson(s, al, false));
            }
            return data(obj("albums", out));
        });

        s.api("POST", "albums", r -> {
            Actor a = r.requireActor();
            Integer groupId = r.intOrNull("group_id");
            JsonObject g = groupId == null || groupId == 0 ? null : row(s, "groups", groupId, "Group");
            if (g != null) requireMember(s, num(g, "id"), a);
            JsonObject al = owned(obj("group_id", g == null ? 0 : num(g, "id"), "description", null,
                    "access_level_id", r.str("access_level_id") == null ? "2" : r.str("access_level_id")), a);
            infoForm(r, al, true);
            if (uploads(r, "photo_").isEmpty()) throw ApiError.invalid("photos", "Choose at least one photo.");
            s.store.insert("albums", al);
            al.addProperty("alias", s.uniqueAlias("albums", str(al, "title"), num(al, "id")));
            addPhotos(s, r, al);
            recordAbout(s, "album_create", a, obj("group_name", g == null ? null : str(g, "name")), "album", num(al, "id"), num(al, "group_id"));
            return data(obj("album", albumJson(s, al, true)));
        });

        s.api("GET", "albums/{id}", r -> data(obj("album", albumJson(s, viewableAlbum(s, r), true))));

        s.api("PUT", "albums/{id}", r -> {
            JsonObject al = editableAlbum(s, r, row(s, "albums", r.paramInt("id"), "Album"));
            infoForm(r, al, false);
            s.store.touch(al);
            return data(obj("album", albumJson(s, al, false)));
        });

        s.api("DELETE", "albums/{id}", r -> {
            deleteAlbum(s, editableAlbum(s, r, row(s, "albums", r.paramInt("id"), "Album")));
            return ok();
        });

        s.api("POST", "albums/{id}/add-photos", r -> {
            JsonObject al = editableAlbum(s, r, row(s, "albums", r.paramInt("id"), "Album"));
            addPhotos(s, r, al);
            s.store.touch(al);
            return data(obj("album", albumJson(s, al, false)));
        });

        s.api("GET", "albums/{id}/photos", r -> {
            List<JsonObject> photos = photosOf(s, num(viewableAlbum(s, r), "id"));
            int n = r.integer("photo", 1);
            if (n < 1 || n > photos.size()) throw ApiError.notFound("Photo");
            return data(obj("photo", photoJson(s, photos.get(n - 1))));
        });

        s.api("PUT", "photos/{id}", r -> {
            JsonObject p = row(s, "photos", r.paramInt("id"), "Photo");
            editableAlbum(s, r, row(s, "albums", num(p, "album_id"), "Album"));
            infoForm(r, p, false);
            s.store.touch(p);
            return data(obj("photo", photoJson(s, p)));
        });

        s.api("DELETE", "photos/{id}", r -> {
            JsonObject p = row(s, "photos", r.paramInt("id"), "Photo");
            JsonObject al = editableAlbum(s, r, row(s, "albums", num(p, "album_id"), "Album"));
            if (photosOf(s, num(al, "id")).size() == 1) throw ApiError.invalid("photo", "An album needs at least one photo; delete the album instead.");
            removeLikes(s, "photo", num(p, "id"));
            s.store.blobs.remove(str(p, "path"));
            s.store.remove("photos", num(p, "id"));
            return ok();
        });
    }
}
