package com.telsafen.geoworld.feed;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telsafen.geoworld.BackendTestBase;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.activities.MainActivity;


import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the feed, post and like tests: arranging content through the backend's API, and the feed's cards. */
abstract class FeedTestBase extends BackendTestBase {

    static final String MARIA = "maria.lopez@geoworld.test";
    static final String JONAS = "jonas.weber@geoworld.test";

    /** Calls the backend's API with a token of the seeded user userId, as that user's app would. */
    JsonObject request(int userId, String method, String path, String json) throws IOException {
        return send(userId, method, path, "application/json", json == null ? null : json.getBytes(StandardCharsets.UTF_8));
    }

    /** Shares a post of userId's profile with one picture file per name, as PostCreateActivity uploads it; its id. */
    int post(int userId, String text, String... photos) throws IOException {
        return multipart(userId, "posts/store", new String[]{"post", text, "profile_id", String.valueOf(userId)}, photos)
                .getAsJsonObject("data").getAsJsonObject("post").get("id").getAsInt();
    }

    /** A multipart upload of the fields (name, value, ...) and one small PNG picture file per name. */
    JsonObject multipart(int userId, String path, String[] fields, String... pictures) throws IOException {
        String b = "feedtestboundary", head = "--" + b + "\r\nContent-Disposition: form-data; name=\"";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < fields.length; i += 2) {
            body.write((head + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        for (int i = 0; i < pictures.length; i++) {
            body.write((head + "photo_" + i + "\"; filename=\"" + pictures[i] + "\"\r\nContent-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.write(png());
            body.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        body.write(("--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return send(userId, "POST", path, "multipart/form-data; boundary=" + b, body.toByteArray());
    }

    /** userId's profile asks recipient (type "profile" or "page", id) to connect, which accepts through its admin adminId. */
    void connect(int userId, String type, int recipient, int adminId) throws IOException {
        int request = request(userId, "POST", "connections/request", "{\"actor_type\":\"profile\",\"actor_id\":" + userId
                + ",\"recipient_type\":\"" + type + "\",\"recipient_id\":" + recipient + "}").getAsJsonObject("data").get("id").getAsInt();
        request(adminId, "POST", "connections/" + request + "/accept", null);
    }

    /** The id of a new open group "Karst Club" that userId creates (and administers). */
    int group(int userId) throws IOException {
        return request(userId, "POST", "groups", "{\"name\":\"Karst Club\",\"category_id\":5,\"membership\":\"open\"}")
                .getAsJsonObject("data").get("id").getAsInt();
    }

    /** A small PNG picture. */
    static byte[] png() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private JsonObject send(int userId, String method, String path, String type, byte[] body) throws IOException {
        String token = "feed-test-token-" + userId;
        synchronized (server.store) {
            server.store.tokens.put(token, userId);
        }
        URL url = new URL(server.url("/api/" + path + (path.contains("?") ? "&" : "?") + "api_token=" + token));
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        assertEquals(path, 200, c.getResponseCode());
        return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** The body of a public URL the app was given (a download, a web page). */
    static String fetch(String url) throws IOException {
        return new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The activity feed of a screen, once its first page is shown, laid out tall enough to bind every card. */
    static RecyclerView feed(Activity activity) {
        waitUntil(() -> activity.findViewById(R.id.activities_progressBar) != null
                && activity.findViewById(R.id.activities_progressBar).getVisibility() == View.GONE);
        return layout(activity.findViewById(R.id.activity_recycler_view));
    }

    static RecyclerView layout(RecyclerView rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 40000);
        return rv;
    }

    /** Signs in and opens the main screen (the storage, camera and location permissions granted). */
    static MainActivity home(String email) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        signIn(email);
        return open(MainActivity.class);
    }

    /** Waits until the app starts an activity of that class (passing over other starts); its intent. */
    static Intent started(Activity from, Class<?> type) {
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Selects a tab of a profile, page or group screen (by its tag) once the screen has loaded and shows it; its feed. */
    static RecyclerView tab(Activity activity, String tag) {
        TabHost host = activity.findViewById(R.id.tabHost);
        waitUntil(() -> shadowOf(host).getSpecByTag(tag) != null && host.isShown());
        host.setCurrentTabByTag(tag);
        return feed(activity);
    }

    static Intent intent(Class<?> type) {
        return new Intent(RuntimeEnvironment.getApplication(), type);
    }

    /** The card whose summary line reads summary, or null. */
    static View card(RecyclerView rv, String summary) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            View c = rv.getChildAt(i);
            if (summary.equals(((TextView) c.findViewById(R.id.text)).getText().toString())
                    && c.findViewById(R.id.activity_card_view).getVisibility() == View.VISIBLE) {
                return c;
            }
        }
        return null;
    }

    /** The summaries of the shown cards, top first. */
    static String summaries(RecyclerView rv) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View c = rv.getChildAt(i).findViewById(R.id.activity_card_view);
            if (c.getVisibility() == View.VISIBLE) {
                s.append(((TextView) c.findViewById(R.id.text)).getText()).append('\n');
            }
        }
        return s.toString();
    }

    /** Taps the link of a text view that covers exactly this text. */
    static void tapLink(TextView view, String text) {
        Spanned s = (Spanned) view.getText();
        for (ClickableSpan span : s.getSpans(0, s.length(), ClickableSpan.class)) {
            if (text.equals(s.subSequence(s.getSpanStart(span), s.getSpanEnd(span)).toString())) {
                span.onClick(view);
                return;
            }
        }
        throw new AssertionError("no link " + text + " in " + s);
    }

    static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        return (AlertDialog) d;
    }

    /** The message of the dialog on top. */
    static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps a button of the dialog on top. */
    static void press(int which) {
        shadowOf(Looper.getMainLooper()).idle();
        dialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The options menu the action bar shows. */
    static Menu menu(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return child(activity.getWindow().getDecorView(), Toolbar.class).getMenu();
    }

    /** The first view of the class inside group, depth first. */
    static <T extends View> T child(View group, Class<T> type) {
        if (type.isInstance(group)) {
            return type.cast(group);
        }
        if (group instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) group).getChildCount(); i++) {
                T found = child(((ViewGroup) group).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
