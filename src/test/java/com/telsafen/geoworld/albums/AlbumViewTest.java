package com.telsafen.geoworld.albums;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telsafen.geoworld.R;
import com.telsafen.geoworld.activities.AlbumActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AlbumViewTest extends AlbumTestBase {

    private AlbumActivity openAlbum(int id, int count) throws Exception {
        AlbumActivity album = open(new Intent(RuntimeEnvironment.getApplication(), AlbumActivity.class).putExtra("album_id", id));
        waitUntil(() -> shows(album, "Photo 1 of " + count));
        return album;
    }

    /** A quick horizontal fling over the photo. */
    private static void swipe(View view, boolean toTheLeft) {
        long t = SystemClock.uptimeMillis();
        float from = toTheLeft ? 900 : 100, to = toTheLeft ? 100 : 900;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, (from + to) / 2, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, to, 300, 0));
    }

    /** The options of the dialog that lists them. */
    private static List<String> options() {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.add((String) list.getAdapter().getItem(i));
        return out;
    }

    private static void choose(String option) {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
        int i = options().indexOf(option);
        list.performItemClick(null, i, i);
    }

    @Test
    public void viewAnAlbumAPhotoAtATime() throws Exception {
        signIn(MARIA);
        int id = createAlbum(1, "Lyon field trip", "2", 3);
        AlbumActivity album = openAlbum(id, 3);
        View photo = album.findViewById(R.id.preview_image);
        swipe(photo, true);
        waitUntil(() -> shows(album, "Photo 2 of 3"));
        swipe(photo, true);
        waitUntil(() -> shows(album, "Photo 3 of 3"));
        swipe(photo, true);
        swipe(photo, false);
        assertTrue(shows(album, "Photo 2 of 3"));

        album.findViewById(R.id.image_fullscreen_btn).performClick();
        assertEquals(View.VISIBLE, album.findViewById(R.id.fullscreen_image).getVisibility());
        assertEquals(View.GONE, photo.getVisibility());
        album.onBackPressed();
        assertEquals(View.GONE, album.findViewById(R.id.fullscreen_image).getVisibility());
        assertEquals(View.VISIBLE, photo.getVisibility());
    }

    @Test
    public void onlyTheOwnerGetsTheEditingOptions() throws Exception {
        int id = createAlbum(1, "Lyon field trip", "2", 1);
        signIn(JONAS);
        AlbumActivity album = openAlbum(id, 1);
        assertEquals(View.GONE, album.findViewById(R.id.image_options_btn).getVisibility());
        org.robolectric.Shadows.shadowOf(album).clickMenuItem(R.id.more_items_btn);
        assertEquals(Arrays.asList("View Information", "View Likes", "Like"), options());
        choose("View Information");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void editTheAlbumAndAPhoto() throws Exception {
        signIn(MARIA);
        int id = createAlbum(1, "Lyon field trip", "2", 2);
        AlbumActivity album = openAlbum(id, 2);
        org.robolectric.Shadows.shadowOf(album).clickMenuItem(R.id.more_items_btn);
        assertEquals(Arrays.asList("View Information", "Edit Information", "Add Photos", "Delete", "View Likes", "Like"), options());
        choose("Edit Information");
        Dialog edit = ShadowDialog.getLatestDialog();
        EditText title = edit.findViewById(R.id.title_text_view);
        assertEquals("Lyon field trip", title.getText().toString());
        title.setText("L");
        assertTrue(!edit.findViewById(android.R.id.button1).isEnabled());
        title.setText("Lyon and Grenoble");
        ((EditText) edit.findViewById(R.id.description_text_view)).setText("Two days of outcrops");
        edit.findViewById(android.R.id.button1).performClick();
        waitUntil(() -> shows(album, "Album details updated"));
        assertEquals("Lyon and Grenoble", server.store.get("albums", id).get("title").getAsString());

        album.findViewById(R.id.image_options_btn).performClick();
        choose("Edit Information");
        Dialog photoEdit = ShadowDialog.getLatestDialog();
        assertTrue(!photoEdit.findViewById(android.R.id.button1).isEnabled());
        ((EditText) photoEdit.findViewById(R.id.title_text_view)).setText("Fourvière outcrop");
        ((EditText) photoEdit.findViewById(R.id.description_text_view)).setText("Gneiss under the basilica");
        photoEdit.findViewById(android.R.id.button1).performClick();
        waitUntil(() -> shows(album, "Photo details updated"));
        assertTrue(shows(album, "Gneiss under the basilica"));
    }

    @Test
    public void deleteAPhotoThenTheAlbum() throws Exception {
        signIn(MARIA);
        int id = createAlbum(1, "Lyon field trip", "2", 3);
        AlbumActivity album = openAlbum(id, 3);
        album.findViewById(R.id.image_options_btn).performClick();
        choose("Delete");
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to delete this photo?",
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.findViewById(android.R.id.button1).performClick();
        waitUntil(() -> shows(album, "Photo deleted"));
        waitUntil(() -> shows(album, "Photo 1 of 2"));
        assertEquals(2, server.store.all("photos").size());

        org.robolectric.Shadows.shadowOf(album).clickMenuItem(R.id.more_items_btn);
        choose("Delete");
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertEquals(com.telsafen.geoworld.activities.MainActivity.class.getName(), nextStarted(album).getComponent().getClassName());
        assertTrue(server.store.all("albums").isEmpty());
    }
}
