package com.telsafen.geoworld.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.telsafen.geoworld.BackendTestBase;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.activities.BaseActivity;
import com.telsafen.geoworld.activities.ProfileActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static com.telsafen.geoworld.backend.BackendServer.obj;
import static org.robolectric.Shadows.shadowOf;

/** Steps shared by the contact and profile tests. */
public abstract class ProfileTestBase extends BackendTestBase {

    /** Lets two seconds pass, for answers that change nothing on the screen. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 2000;
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    /** Signs in as another user; what the screens so far started is left behind. */
    protected static void switchUser(String email) throws Exception {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // drop it
        }
        signIn(email);
    }

    /** Shows a section of the Professional tab. */
    protected static void showSection(ProfileActivity profile, int section) {
        Spinner spinner = profile.findViewById(R.id.techbio_spinner);
        if (spinner.getSelectedItemPosition() != section) {
            // The first section's answer, coming after the chosen one's, would replace it.
            waitUntil(() -> profile.findViewById(R.id.techbio_progress_bar).getVisibility() == View.GONE);
            // Selected as on a device, once: Robolectric's setSelection(int) also calls the
            // listener itself, and the second load's answer would replace the rows shown.
            spinner.setSelection(section, false);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a user's profile as a link or a name tap does, and waits until it is shown. */
    protected static ProfileActivity openProfile(int userId) throws Exception {
        return openProfile(new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("userId", userId));
    }

    protected static ProfileActivity openProfile(Intent intent) throws Exception {
        ProfileActivity profile = open(intent);
        waitUntil(() -> profile.findViewById(R.id.profile_layout).getVisibility() == View.VISIBLE);
        return profile;
    }

    /** Whether the action bar's menu shows the item. */
    protected static boolean menuShows(Activity activity, int id) {
        Menu menu;
        try {
            Field field = BaseActivity.class.getDeclaredField("optionsMenu");
            field.setAccessible(true);
            menu = (Menu) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        MenuItem item = menu == null ? null : menu.findItem(id);
        return item != null && item.isVisible();
    }

    /** Lays the list out as a screen would and returns its rows. */
    protected static List<View> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 5000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** The message of the dialog shown last. */
    protected static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps a button of the (support library) alert dialog shown last. */
    protected static void tapDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A connection the stand-in stores as if one profile had asked the other. */
    protected void connect(int fromProfile, String toType, int toId, String status) {
        server.store.insert("connections", obj("from_type", "profile", "from_id", fromProfile,
                "to_type", toType, "to_id", toId, "status", status));
    }
}
