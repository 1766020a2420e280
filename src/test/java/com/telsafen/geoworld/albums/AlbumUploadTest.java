/*
 * Drives the album upload form through Robolectric and checks what reaches the server's store. The
 * form is opened from the album listing, from an album's menu, or directly by intent. Photo slots
 * are filled by simulated gallery picks and camera captures. The order of helper calls matters:
 * tapMedia taps a media button, which starts the chooser or camera; only then can pick or the
 * camera step read that started intent with getNextStartedActivityForResult. shownPhotos reads the
 * preview slots back to confirm what the form holds. The tests also cover a form restored from
 * saved state, a send that fails, and the twenty-photo cap.
 */
package com.telsafen.geoworld.albums;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.gson.JsonObject;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.activities.AlbumActivity;
import com.telsafen.geoworld.activities.AlbumListingActivity;
import com.telsafen.geoworld.activities.AlbumUploadFormActivity;
import com.telsafen.geoworld.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AlbumUploadTest extends AlbumTestBase {

    /** Opens the media menu and taps its gallery or camera button. */
    private static void tapMedia(Activity form, int buttonId) {
        // The media buttons sit inside this floating action menu, so the menu is found first.
        FloatingActionMenu menu = form.findViewById(R.id.material_design_android_floating_action_menu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View child = menu.getChildAt(i);
            // Only id-less floating buttons are clicked here, which opens the menu. The gallery
            // and camera buttons carry ids, so this loop skips them, and only the one named by
            // buttonId is tapped below.
            if (child instanceof FloatingActionButton && child.getId() == View.NO_ID)
                child.performClick();
        }
        // A buttonId of 0 only opens the menu. atMostTwentyPhotosAreHeld uses this to read whether
        // the buttons are enabled without tapping either of them.
        if (buttonId != 0)
            form.findViewById(buttonId).performClick();
    }

    /** Answers the image chooser that the form started with the given number of PNG files. */
    private static void pick(Activity form, int count) throws Exception {
        // This takes the form's latest startActivityForResult. The assertion fails if the gallery
        // tap did not start an ACTION_GET_CONTENT chooser.
        ShadowActivity.IntentForResult chooser = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        // clip stays null when count is 0, so the result intent then carries no ClipData at all.
        ClipData clip = null;
        for (int i = 0; i < count; i++) {
            // System.nanoTime in the name keeps the files from a second pick in the same test from
            // overwriting the first pick's files.
            File file = new File(form.getCacheDir(), "pick" + System.nanoTime() + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Adding i to the colour makes each file's PNG bytes differ, for example index 0
                // and index 1 give two distinct images.
                out.write(png(0x3366cc + i));
            }
            ClipData.Item item = new ClipData.Item(Uri.fromFile(file));
            // The first item creates the ClipData with an image/png MIME type, and later items are
            // appended to it. A count above one therefore looks like a multi-select result.
            if (clip == null)
                clip = new ClipData("photos", new String[]{"image/png"}, item);
            else
                clip.addItem(item);
        }
        Intent result = new Intent();
        result.setClipData(clip);
        // The result is passed back with the very intent that started the chooser, so the shadow
        // can match it to the form's request code.
        shadowOf(form).receiveResult(chooser.intent, Activity.RESULT_OK, result);
    }

    /**
     * The preview is checked over the twenty slots media_0 to media_19, the same number as the cap
     * tested below. The result is 0 whenever the preview container itself is hidden, whatever the
     * slots report.
     */
    private static int shownPhotos(Activity form) {
        ViewGroup preview = form.findViewById(R.id.photo_preview);
        int n = 0;
        for (int i = 0; i < 20; i++) {
            // The slot ids are looked up by their resource names so that the loop can address each
            // numbered slot.
            ImageView slot = form.findViewById(form.getResources().getIdentifier("media_" + i, "id", form.getPackageName()));
            if (slot.getVisibility() == View.VISIBLE)
                n++;
        }
        return preview.getVisibility() == View.VISIBLE ? n : 0;
    }

    /**
     * Covers the flow from the listing's add button to a stored album. The check button must stay
     * hidden until a photo is held.
     */
    @Test
    public void createAnAlbumFromThePhotosScreen() throws Exception {
        signIn(MARIA);
        AlbumListingActivity listing = open(AlbumListingActivity.class);
        shadowOf(listing).clickMenuItem(R.id.add_item_btn);
        AlbumUploadFormActivity form = open(nextStarted(listing));
        assertFalse(optionShown(form, R.id.check_btn));

        tapMedia(form, R.id.material_design_floating_action_menu_item2);
        pick(form, 2);
        assertEquals(2, shownPhotos(form));
        assertTrue(optionShown(form, R.id.check_btn));

        shadowOf(form).clickMenuItem(R.id.check_btn);
        Dialog details = ShadowDialog.getLatestDialog();
        View create = details.findViewById(android.R.id.button1);
        ((EditText) details.findViewById(R.id.album_title_text_view)).setText("A");
        assertFalse(create.isEnabled());
        ((EditText) details.findViewById(R.id.album_title_text_view)).setText("Alpine boreholes");
        ((EditText) details.findViewById(R.id.album_description_text_view)).setText("Drilling season");
        assertTrue(create.isEnabled());
        ((Spinner) details.findViewById(R.id.spinner)).setSelection(1);
        create.performClick();

        // A successful upload starts MainActivity from the form.
        assertEquals(MainActivity.class.getName(), nextStarted(form).getComponent().getClassName());
        List<JsonObject> albums = server.store.all("albums");
        assertEquals(1, albums.size());
        JsonObject album = albums.get(0);
        assertEquals("Alpine boreholes", album.get("title").getAsString());
        assertEquals("Drilling season", album.get("description").getAsString());
        // Spinner position 1, chosen above, is stored as access level "0".
        assertEquals("0", album.get("access_level_id").getAsString());
        // Both picked photos are stored under the new album's id.
        assertEquals(2, server.store.where("photos", p -> p.get("album_id").getAsInt() == album.get("id").getAsInt()).size());
    }

    @Test
    public void addPhotosToAnAlbumWithCameraAndGallery() throws Exception {
        signIn(MARIA);
        // The album starts with one uploaded photo, so the count checked at the end includes it.
        int id = createAlbum(1, "Lyon field trip", "2", 1);
        AlbumActivity album = openAlbum(id, 1);
        shadowOf(album).clickMenuItem(R.id.more_items_btn);
        choose("Add Photos");
        AlbumUploadFormActivity form = open(nextStarted(album));
        // Opened through the album's "Add Photos" option, the form carries that text as its action
        // bar title.
        assertEquals("Add Photos", form.getSupportActionBar().getTitle());

        new File(Environment.getExternalStorageDirectory(), "Pictures").mkdirs();
        tapMedia(form, R.id.material_design_floating_action_menu_item1);
        ShadowActivity.IntentForResult camera = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The test plays the camera app. It writes a PNG to the EXTRA_OUTPUT uri that the form put
        // into the capture intent, and it returns RESULT_OK with no data intent.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            out.write(png(0x996633));
        }
        shadowOf(form).receiveResult(camera.intent, Activity.RESULT_OK, null);
        tapMedia(form, R.id.material_design_floating_action_menu_item2);
        pick(form, 1);
        // One camera shot plus one gallery pick give two filled slots.
        assertEquals(2, shownPhotos(form));

        shadowOf(form).clickMenuItem(R.id.check_btn);
        assertEquals(MainActivity.class.getName(), nextStarted(form).getComponent().getClassName());
        // The one photo from createAlbum plus the two added here makes 3 photos in the album.
        assertEquals(3, server.store.where("photos", p -> p.get("album_id").getAsInt() == id).size());
    }

    @Test
    public void aPhotoTakenWhileTheAppWasClosedIsKept() throws Exception {
        signIn(MARIA);
        new File(Environment.getExternalStorageDirectory(), "Pictures").mkdirs();
        ActivityController<AlbumUploadFormActivity> first = Robolectric.buildActivity(AlbumUploadFormActivity.class).setup();
        tapMedia(first.get(), R.id.material_design_floating_action_menu_item1);
        ShadowActivity.IntentForResult camera = shadowOf(first.get()).getNextStartedActivityForResult();
        Bundle saved = new Bundle();
        // State is saved after the camera intent has started, so the pending capture target can
        // only reach the second instance through this Bundle.
        first.pause().stop().saveInstanceState(saved);

        // A fresh instance is built from the saved Bundle, standing for the app reopened while the
        // camera was in use.
        AlbumUploadFormActivity form = Robolectric.buildActivity(AlbumUploadFormActivity.class).setup(saved).get();
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            out.write(png(0x996633));
        }
        // callOnActivityResult is used with the stored request code because the new instance never
        // started the camera intent itself, so receiveResult would have no started intent to
        // match.
        shadowOf(form).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        // The capture written to the saved uri must fill one slot and show the check button.
        assertEquals(1, shownPhotos(form));
        assertTrue(optionShown(form, R.id.check_btn));
    }

    @Test
    public void anUploadThatCannotBeSentClosesItsDialogAndSaysSo() throws Exception {
        signIn(MARIA);
        // The add_photos and album_id extras open the form in add mode without any album having
        // been created.
        AlbumUploadFormActivity form = open(new Intent(RuntimeEnvironment.getApplication(), AlbumUploadFormActivity.class)
                .putExtra("add_photos", true).putExtra("album_id", 1));
        tapMedia(form, R.id.material_design_floating_action_menu_item2);
        pick(form, 1);
        // Stopping the server before the check tap makes the send fail. The test then expects the
        // error toast and expects the latest dialog to be closed.
        server.stop();
        shadowOf(form).clickMenuItem(R.id.check_btn);
        waitUntil(() -> "An unexpected error has occurred".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void atMostTwentyPhotosAreHeld() throws Exception {
        signIn(MARIA);
        AlbumUploadFormActivity form = open(AlbumUploadFormActivity.class);
        View camera = form.findViewById(R.id.material_design_floating_action_menu_item1);
        View gallery = form.findViewById(R.id.material_design_floating_action_menu_item2);
        tapMedia(form, R.id.material_design_floating_action_menu_item2);
        // Twenty picks fill every slot.
        pick(form, 20);
        assertEquals(20, shownPhotos(form));
        // The menu is only opened here, so that the enabled state of the two buttons can be read.
        tapMedia(form, 0);
        assertFalse(camera.isEnabled());
        assertFalse(gallery.isEnabled());

        // Tapping a filled slot removes that photo, taking the count from 20 to 19, and that
        // re-enables both media buttons.
        form.findViewById(R.id.media_7).performClick();
        assertEquals(19, shownPhotos(form));
        tapMedia(form, 0);
        assertTrue(camera.isEnabled());
        assertTrue(gallery.isEnabled());
    }
}
