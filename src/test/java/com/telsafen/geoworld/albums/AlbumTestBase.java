package com.telsafen.geoworld.albums;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.telsafen.geoworld.BackendTestBase;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.activities.AlbumActivity;


import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** Albums made beforehand through the stand-in's multipart albums upload, and small view helpers. */
abstract class AlbumTestBase extends BackendTestBase {

    static final String MARIA = "maria.lopez@geoworld.test";
    static final String JONAS = "jonas.weber@geoworld.test";

    /** A small PNG of one colour. */
    static byte[] png(int rgb) throws Exception {
        BufferedImage image = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++)
            for (int y = 0; y < 6; y++)
                image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * Uploads an album of the given photo count for the user's profile with the access level, as
     * the upload form does; returns the album's id.
     */
    int createAlbum(int userId, String title, String accessLevel, int photos) throws Exception {
        String token = "albums-test-" + userId;
        server.store.tokens.put(token, userId);
        String boundary = "----albums-test";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String[][] fields = {{"photos_count", String.valueOf(photos)}, {"profile_id", String.valueOf(userId)},
                {"title", title}, {"access_level_id", accessLevel}};
        for (String[] f : fields)
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n"
                    + f[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < photos; i++) {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"photo_" + i
                    + "\"; filename=\"photo" + i + ".png\"\r\nContent-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.write(png(Color.HSBtoRGB(i / 20f, 1, 1)));
            body.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpURLConnection c = (HttpURLConnection) new URL(server.url("/api/albums?api_token=" + token)).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = c.getOutputStream()) {
            body.writeTo(out);
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; )
                answer.write(buffer, 0, n);
        }
        return new JSONObject(answer.toString("UTF-8")).getJSONObject("data").getJSONObject("album").getInt("id");
    }

    /** Whether the activity's options menu, as it would build it now, shows the item. */
    static boolean optionShown(Activity activity, int itemId) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu.findItem(itemId).isVisible();
    }

    /** Opens the album as its card does and waits for its first photo. */
    AlbumActivity openAlbum(int id, int count) throws Exception {
        AlbumActivity album = open(new Intent(RuntimeEnvironment.getApplication(), AlbumActivity.class).putExtra("album_id", id));
        waitUntil(() -> shows(album, "Photo 1 of " + count));
        return album;
    }

    /** The options of the dialog that lists them. */
    static List<String> options() {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.add((String) list.getAdapter().getItem(i));
        return out;
    }

    /** Taps the option in the dialog that lists them. */
    static void choose(String option) {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
        int i = options().indexOf(option);
        list.performItemClick(null, i, i);
    }

    /** Lays the view out on a phone-sized screen so that lists bind their rows. */
    static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** The view showing exactly this text under the root, shown or not. */
    static View withText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }
}
