/*
 * Exercises the album viewer on albums uploaded with createAlbum. It covers paging by swipe,
 * fullscreen, owner-only menu entries, editing and deleting an album or a photo, liking, a failed
 * load, and saving a photo to the device. createAlbum always uploads with its own token for the
 * user id it is given. Whether signIn comes before or after it therefore does not change the
 * owner, only who is viewing. The tests wait on text the activity shows, such as "Photo n of m" or
 * toasts, or they read the server's store directly.
 */
package com.telsafen.geoworld.albums;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telsafen.geoworld.R;
import com.telsafen.geoworld.activities.AlbumActivity;
import com.telsafen.geoworld.activities.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AlbumViewTest extends AlbumTestBase {

    /** A quick horizontal fling over the photo. */
    private static void swipe(View view, boolean toTheLeft) {
        // All three events share downTime t, with event times 0, 40 and 80 ms after it. A left
        // swipe runs x from 900 through 500 to 100 at y 300, so 800 px in 80 ms, which is fast
        // enough to count as a fling.
        long t = SystemClock.uptimeMillis();
        float from = toTheLeft ? 900 : 100, to = toTheLeft ? 100 : 900;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, (from + to) / 2, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, to, 300, 0));
    }

    @Test
    public void viewAnAlbumAPhotoAtATime() throws Exception {
        signIn(MARIA);
        int id = createAlbum(1, "Lyon field trip", "2", 3);
        // openAlbum returns only once "Photo 1 of 3" is shown, so the swipes start on the first
        // photo.
        AlbumActivity album = openAlbum(id, 3);
        View photo = album.findViewById(R.id.preview_image);
        swipe(photo, true);
        waitUntil(() -> shows(album, "Photo 2 of 3"));
        swipe(photo, true);
        waitUntil(() -> shows(album, "Photo 3 of 3"));
        // Here a left swipe on the last photo and then a right swipe must land on 2 of 3. The
        // viewer must therefore not move past photo 3.
        swipe(photo, true);
        swipe(photo, false);
        assertTrue(shows(album, "Photo 2 of 3"));

        // The fullscreen button swaps which image view is visible.
        album.findViewById(R.id.image_fullscreen_btn).performClick();
        assertEquals(View.VISIBLE, album.findViewById(R.id.fullscreen_image).getVisibility());
        assertEquals(View.GONE, photo.getVisibility());
        // A back press while in fullscreen only leaves fullscreen, restoring the preview, and the
        // activity stays open.
        album.onBackPressed();
        assertEquals(View.GONE, album.findViewById(R.id.fullscreen_image).getVisibility());
        assertEquals(View.VISIBLE, photo.getVisibility());
    }

    @Test
    public void onlyTheOwnerGetsTheEditingOptions() throws Exception {
        // The album is uploaded for user 1 before anyone signs in. The signed-in viewer is then
        // another user, who does not own it.
        int id = createAlbum(1, "Lyon field trip", "2", 1);
        signIn(JONAS);
        AlbumActivity album = openAlbum(id, 1);
        assertEquals(View.GONE, album.findViewById(R.id.image_options_btn).getVisibility());
        shadowOf(album).clickMenuItem(R.id.more_items_btn);
        // A non-owner's menu lists only the viewing and liking entries. The edit, add and delete
        // entries are absent.
        assertEquals(Arrays.asList("View Information", "View Likes", "Like"), options());
        choose("View Information");
        assertEquals("Title: Lyon field trip",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void editTheAlbumAndAPhoto() throws Exception {
        signIn(MARIA);
        int id = createAlbum(1, "Lyon field trip", "2", 2);
        AlbumActivity album = openAlbum(id, 2);
        shadowOf(album).clickMenuItem(R.id.more_items_btn);
        // The owner gets the full list of six options, in this order.
        assertEquals(Arrays.asList("View Information", "Edit Information", "Add Photos", "Delete", "View Likes", "Like"), options());
        choose("Edit Information");
        Dialog edit = ShadowDialog.getLatestDialog();
        EditText title = edit.findViewById(R.id.title_text_view);
        assertEquals("Lyon field trip", title.getText().toString());
        // A one-character title disables Save (button1). The longer title below enables it again.
        title.setText("L");
        assertFalse(edit.findViewById(android.R.id.button1).isEnabled());
        title.setText("Lyon and Grenoble");
        ((EditText) edit.findViewById(R.id.description_text_view)).setText("Two days of outcrops");
        edit.findViewById(android.R.id.button1).performClick();
        waitUntil(() -> shows(album, "Album details updated"));
        // The new title must be written to the stored album record.
        assertEquals("Lyon and Grenoble", server.store.get("albums", id).get("title").getAsString());

        album.findViewById(R.id.image_options_btn).performClick();
        choose("Edit Information");
        Dialog photoEdit = ShadowDialog.getLatestDialog();
        // The photo's edit dialog opens with Save disabled before any text is typed.
        assertFalse(photoEdit.findViewById(android.R.id.button1).isEnabled());
        ((EditText) photoEdit.findViewById(R.id.title_text_view)).setText("Fourvière outcrop");
        ((EditText) photoEdit.findViewById(R.id.description_text_view)).setText("Gneiss under the basilica");
        photoEdit.findViewById(android.R.id.button1).performClick();
        waitUntil(() -> shows(album, "Photo details updated"));
        // The edited photo description appears in the viewer.
        assertTrue(shows(album, "Gneiss under the basilica"));
    }

    @Test
    public void deleteAPhotoThenTheAlbum() throws Exception {
        signIn(MARIA);
        int id = createAlbum(1, "Lyon field trip", "2", 3);
        // Without a swipe, the photo options below act on photo 1 of the 3.
        AlbumActivity album = openAlbum(id, 3);
        album.findViewById(R.id.image_options_btn).performClick();
        choose("Delete");
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to delete this photo?",
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.findViewById(android.R.id.button1).performClick();
        waitUntil(() -> shows(album, "Photo deleted"));
        // After the delete the viewer re-counts to 2 photos. The store must also hold 2 photos.
        waitUntil(() -> shows(album, "Photo 1 of 2"));
        assertEquals(2, server.store.all("photos").size());

        shadowOf(album).clickMenuItem(R.id.more_items_btn);
        choose("Delete");
        // Deleting the album from the menu goes straight on to MainActivity, and the store keeps
        // no albums.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(album).getComponent().getClassName());
        assertTrue(server.store.all("albums").isEmpty());
    }

    @Test
    public void afterADeleteTheRemainingPhotoShowsItsOwnDescriptionAndTakesTheLike() throws Exception {
        signIn(MARIA);
        int id = createAlbum(1, "Lyon field trip", "2", 2);
        // Descriptions are set on the stored photo records after upload but before opening, so the
        // viewer loads them.
        List<com.google.gson.JsonObject> photos = server.store.all("photos");
        photos.get(0).addProperty("description", "Gneiss under the basilica");
        photos.get(1).addProperty("description", "Loess of the Croix-Rousse");
        AlbumActivity album = openAlbum(id, 2);
        // The swipe moves to the second photo, which the following option taps then delete.
        swipe(album.findViewById(R.id.preview_image), true);
        waitUntil(() -> shows(album, "Loess of the Croix-Rousse"));
        album.findViewById(R.id.image_options_btn).performClick();
        choose("Delete");
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        waitUntil(() -> shows(album, "Photo 1 of 1"));
        // The remaining first photo must show its own description, not the one from the deleted
        // photo.
        assertTrue(shows(album, "Gneiss under the basilica"));

        album.findViewById(R.id.like_btn).performClick();
        waitUntil(() -> !server.store.all("likes").isEmpty());
        // The like must target the remaining photo's id, not the deleted one's.
        assertEquals(photos.get(0).get("id"), server.store.all("likes").get(0).get("entity_id"));
    }

    @Test
    public void anAlbumThatCannotBeLoadedLeavesItsScreenFree() throws Exception {
        signIn(MARIA);
        // With the server stopped before the activity opens, loading the album fails.
        server.stop();
        AlbumActivity album = open(new Intent(RuntimeEnvironment.getApplication(), AlbumActivity.class).putExtra("album_id", 1));
        waitUntil(() -> "An unexpected error has occurred".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(album).clickMenuItem(R.id.more_items_btn);
        // With nothing loaded, the menu button must open no options dialog. The latest dialog
        // therefore stays closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void savePhotoToTheDevice() throws Exception {
        // The signed-in user is not the owner, so saving is available to any viewer of the album.
        signIn(JONAS);
        int id = createAlbum(1, "Lyon field trip", "2", 1);
        AlbumActivity album = openAlbum(id, 1);
        album.findViewById(R.id.image_download_btn).performClick();
        assertEquals("Photo saved to device.", ShadowToast.getTextOfLatestToast());
        // The file is saved under Pictures/GeoWorld with the uploaded filename; createAlbum names
        // the first photo photo0.png.
        File saved = new File(Environment.getExternalStorageDirectory(), "Pictures/GeoWorld/photo0.png");
        // The saved bytes must equal the blob stored for the photo's path.
        assertArrayEquals(server.store.blobs.get(server.store.all("photos").get(0).get("path").getAsString()).bytes,
                Files.readAllBytes(saved.toPath()));
        NotificationManager manager = (NotificationManager) album.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notes = shadowOf(manager).getAllNotifications();
        // Exactly one "File downloaded" notification is posted, and its text is the file name.
        assertEquals(1, notes.size());
        assertEquals("File downloaded", shadowOf(notes.get(0)).getContentTitle().toString());
        assertEquals("photo0.png", shadowOf(notes.get(0)).getContentText().toString());
    }

    @Test
    public void aFileNameThatLeavesTheFolderIsRefused() throws Exception {
        signIn(MARIA);
        int id = createAlbum(1, "Lyon field trip", "2", 1);
        // The stored filename is changed so that it would climb out of the GeoWorld folder.
        server.store.all("photos").get(0).addProperty("filename", "../escaped.png");
        AlbumActivity album = openAlbum(id, 1);
        album.findViewById(R.id.image_download_btn).performClick();
        // A refused save shows no toast, writes no file one level up in Pictures, and posts no
        // notification.
        assertNull(ShadowToast.getLatestToast());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Pictures/escaped.png").exists());
        assertTrue(shadowOf((NotificationManager) album.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }
}
