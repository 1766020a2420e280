/*
 * Checks how ProfileActivity shows a profile to its owner and to visitors. It covers the header
 * text, a Professional section, the Activity and Media tabs, the map opened from the location,
 * refusal by access level, and replacing the photo through a picker and a cropper. Each test seeds
 * server.store, signs in, opens a profile by user id and waits for the asynchronous answers before
 * asserting. Two text helpers read a TextView from an activity or from a row, and markers reaches
 * by reflection into the map view for the markers it placed.
 */
package com.telsafen.geoworld.profile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.activities.ProfileActivity;
import com.telsafen.geoworld.backend.BackendServer.Actor;
import com.telsafen.geoworld.models.User;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import static com.telsafen.geoworld.backend.BackendServer.obj;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** View a profile, its access levels, and its location on a map. */
public class ProfileViewTest extends ProfileTestBase {

    @Test
    public void visitorSeesHeaderSectionsActivityAndMedia() throws Exception {
        // The award is inserted before sign-in, so the awards section loaded later returns it.
        server.store.insert("awards", obj("profile_id", 1, "title", "Young Geologist Award",
                "organization", "Geological Society of France", "year", 2012));
        // Signing in as another user makes this a visit, so owner controls such as the add buttons
        // must stay hidden.
        signIn("jonas.weber@geoworld.test");
        ProfileActivity profile = openProfile(1);

        assertEquals("Maria Lopez", text(profile, R.id.full_name));
        assertEquals("Lyon, France", text(profile, R.id.location));
        assertEquals("Environmental Services", text(profile, R.id.intro));
        assertEquals("0", text(profile, R.id.contacts_count));
        assertFalse(profile.findViewById(R.id.techbio_add_btn).isShown());
        // This profile's first section is empty; waiting for its message makes sure its answer has
        // arrived before another section is chosen.
        waitUntil(() -> shows(profile, "Nothing to show yet."));

        // Index 2 of the section spinner lists awards.
        showSection(profile, 2);
        RecyclerView sections = profile.findViewById(R.id.techbio_recycler_view);
        // The test waits on the adapter count first, because rows exist only once rows() lays the
        // list out.
        waitUntil(() -> sections.getAdapter().getItemCount() == 1);
        View award = rows(sections).get(0);
        // The title and the organization are joined with " - ", and the year goes into the
        // subtitle.
        assertEquals("Young Geologist Award - Geological Society of France", text(award, R.id.techbio_basic_title));
        assertEquals("2012", text(award, R.id.techbio_basic_subtitle));
        assertFalse(award.findViewById(R.id.techbio_basic_edit_btn).isShown());

        TabHost tabs = profile.findViewById(R.id.tabHost);
        // Tabs are chosen by tag, and each tab loads its own content, hence a wait after each
        // switch.
        tabs.setCurrentTabByTag("Activity");
        waitUntil(() -> shows(profile, "Maria Lopez published a blog post Notes from the Alpine drilling season"));
        tabs.setCurrentTabByTag("Media");
        waitUntil(() -> shows(profile, "No albums"));
        assertFalse(profile.findViewById(R.id.add_album_btn).isShown());
    }

    @Test
    public void locationOpensAMapWithAMarkerThere() throws Exception {
        signIn("maria.lopez@geoworld.test");
        ProfileActivity profile = openProfile(2);
        // Tapping the location opens a dialog whose content view holds a MapView as its first
        // child.
        profile.findViewById(R.id.location).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        MapView map = (MapView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        // Markers are added only once the map is ready, which happens asynchronously.
        waitUntil(() -> !markers(map).isEmpty());
        Marker marker = markers(map).get(0);
        assertEquals(52.52, marker.getPosition().latitude, 1e-9);
        assertEquals(13.405, marker.getPosition().longitude, 1e-9);
    }

    @Test
    public void accessLevelRefusesVisitorsItDoesNotAdmit() throws Exception {
        // Profile 2's access level is set before the viewer signs in, while no connection links
        // the two profiles yet.
        server.store.get("profiles", 2).addProperty("access_level_id", "-2");
        signIn("maria.lopez@geoworld.test");
        // open is used rather than openProfile, because a refused profile never shows its layout
        // and openProfile would wait for it forever.
        ProfileActivity refused = open(new Intent(org.robolectric.RuntimeEnvironment.getApplication(),
                ProfileActivity.class).putExtra("userId", 2));
        // A refused visit finishes the activity and explains itself in a toast.
        waitUntil(refused::isFinishing);
        assertEquals("Sorry, you are not authorized \nto access to this page.", ShadowToast.getTextOfLatestToast());

        // Once an accepted connection from profile 1 to profile 2 exists, the same profile opens
        // normally.
        connect(1, "profile", 2, "accepted");
        assertEquals("Jonas Weber", text(openProfile(2), R.id.full_name));
    }

    @Test
    public void ownerChangesThePictureThroughPickerAndCropper() throws Exception {
        signIn("maria.lopez@geoworld.test");
        ProfileActivity profile = openProfile(1);
        waitUntil(() -> menuShows(profile, R.id.edit_profile_picture_btn));
        shadowOf(profile).clickMenuItem(R.id.edit_profile_picture_btn);
        // The picker is started for a result, so the test has to answer it through receiveResult.
        Intent picker = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());

        // A 300 by 400 blue bitmap is saved as a PNG in the cache directory, so the picker result
        // carries a real file URI.
        Bitmap picture = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        File file = new File(profile.getCacheDir(), "camera.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(profile).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The picked image goes to the cropper; building CropImageActivity with that intent yields
        // its result code and intent, which are fed back as if the user had confirmed the crop.
        Intent crop = shadowOf(profile).getNextStartedActivityForResult().intent;
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).create().get();
        shadowOf(profile).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        // After the upload, the same URL must appear in the user singleton and in the server's
        // photo for profile 1, and the stored file must not be empty.
        waitUntil(() -> shows(profile, "Profile photo Updated!"));
        String url = server.url("/storage/profiles/1/profile.png");
        assertEquals(url, User.getInstance().getProfile().getProfilePhotoUrl());
        assertEquals(url, server.photoFull(Actor.profile(1)));
        assertTrue(server.store.blobs.get("/storage/profiles/1/profile.png").bytes.length > 0);
    }

    private static String text(ProfileActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The markers of the maps stand-in's map, which keeps them to itself. */
    @SuppressWarnings("unchecked")
    private static List<Marker> markers(MapView view) {
        // MapView's "map" field and GoogleMap's "markers" field are private, so they are read by
        // reflection; a missing field becomes an AssertionError and fails the test.
        try {
            Field mapField = MapView.class.getDeclaredField("map");
            mapField.setAccessible(true);
            Field markersField = GoogleMap.class.getDeclaredField("markers");
            markersField.setAccessible(true);
            return (List<Marker>) markersField.get(mapField.get(view));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
