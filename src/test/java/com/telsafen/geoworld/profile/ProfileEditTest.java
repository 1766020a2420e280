/*
 * Drives the profile edit screen under Robolectric against the in-test backend. Each test signs
 * in, opens ProfileEditActivity and types into fields across the Personal, Professional, Account
 * and Notifications tabs. It then presses the check menu item. A save is judged by the "Updated"
 * message and by the rows in server.store, and a rejected field by the tab left visible and by the
 * TextInputLayout error or toast. The helpers at the end read field text, layout errors and which
 * of the four tab frames is visible.
 */
package com.telsafen.geoworld.profile;

import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.activities.ProfileActivity;
import com.telsafen.geoworld.activities.ProfileEditActivity;
import com.telsafen.geoworld.models.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static com.telsafen.geoworld.backend.BackendServer.str;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Edit profile: its four tabs, its checks, and the tab a failing field opens. */
public class ProfileEditTest extends ProfileTestBase {

    @Test
    public void ownerEditsPersonalAndAccountFields() throws Exception {
        // The signed-in user owns profile 1, so that profile's menu can offer the edit button.
        signIn("maria.lopez@geoworld.test");
        ProfileActivity profile = openProfile(1);
        // The options menu is filled only after the profile has loaded, so clicking any earlier
        // would find no item.
        waitUntil(() -> menuShows(profile, R.id.edit_profile_btn));
        shadowOf(profile).clickMenuItem(R.id.edit_profile_btn);
        // The profile launches the edit screen by intent; nextStarted takes that intent and open
        // runs it.
        ProfileEditActivity edit = open(nextStarted(profile));
        assertEquals("Maria", text(edit, R.id.firstName));
        assertEquals("maria.lopez@geoworld.test", text(edit, R.id.accountEmail));

        type(edit, R.id.phoneNumber, "0612345678");
        type(edit, R.id.website, "terra-drilling.test/maria");
        // The access spinner and the password fields sit on the Account tab, so it is opened
        // before they are set.
        edit.findViewById(R.id.navigation_account).performClick();
        Spinner access = edit.findViewById(R.id.accessLevelId);
        // The entry is picked by its label rather than by a fixed index, so it still works if the
        // adapter's order changes.
        access.setSelection(((ArrayAdapter<String>) access.getAdapter()).getPosition("Connections"));
        type(edit, R.id.currentPassword, PASSWORD);
        type(edit, R.id.newPassword, "newpass34");
        type(edit, R.id.newPasswordConfirmation, "newpass34");
        shadowOf(edit).clickMenuItem(R.id.check_btn);
        // Saving is asynchronous, so the test waits for the message rather than for a fixed delay.
        waitUntil(() -> shows(edit, "Updated"));

        assertEquals("http://www.terra-drilling.test/maria", text(edit, R.id.website));
        assertEquals("", text(edit, R.id.newPassword));
        JsonObject stored = server.store.get("profiles", 1);
        assertEquals("0612345678", str(stored, "phone"));
        assertEquals("http://www.terra-drilling.test/maria", str(stored, "website"));
        // Picking "Connections" in the spinner is expected to be stored as this id.
        assertEquals("-2", str(stored, "access_level_id"));
        assertEquals("newpass34", str(server.store.get("users", 1), "password"));
        // The in-memory user singleton is refreshed as well as the backend row.
        assertEquals("0612345678", User.getInstance().getProfile().getPhone());
    }

    @Test
    public void failingFieldOpensItsTabWithItsMessage() throws Exception {
        signIn("maria.lopez@geoworld.test");
        ProfileEditActivity edit = open(ProfileEditActivity.class);

        // The test starts on Account, so switching to Personal shows that the screen moves to the
        // tab of the failing field.
        edit.findViewById(R.id.navigation_account).performClick();
        type(edit, R.id.phoneNumber, "555-123-4567");
        shadowOf(edit).clickMenuItem(R.id.check_btn);
        assertTabShown(edit, R.id.personalFrameLayout);
        // Dashes make the phone number fail its format check, and nothing is sent.
        assertEquals("The format is invalid.", error(edit, R.id.phoneNumberInputLayout));

        type(edit, R.id.phoneNumber, "5551234567");
        // The phone is corrected first so that the username, which a space makes invalid, becomes
        // the first failing field.
        type(edit, R.id.username, "maria lopez");
        shadowOf(edit).clickMenuItem(R.id.check_btn);
        assertTabShown(edit, R.id.accountFrameLayout);
        assertEquals("The username format is invalid.", error(edit, R.id.usernameInputLayout));

        type(edit, R.id.username, "maria.lopez");
        type(edit, R.id.newPassword, "newpass34");
        type(edit, R.id.newPasswordConfirmation, "newpass34");
        // Saving from Notifications shows that a missing current password still brings the user
        // back to Account.
        edit.findViewById(R.id.navigation_notifications).performClick();
        shadowOf(edit).clickMenuItem(R.id.check_btn);
        assertTabShown(edit, R.id.accountFrameLayout);
        assertEquals("This field is required when changing password.", error(edit, R.id.currentPasswordInputLayout));

        type(edit, R.id.newPassword, "");
        type(edit, R.id.newPasswordConfirmation, "");
        // Emptying both new-password fields removes the need for the current password, so the
        // website check is reached.
        type(edit, R.id.website, "not a site");
        shadowOf(edit).clickMenuItem(R.id.check_btn);
        assertTabShown(edit, R.id.personalFrameLayout);
        assertEquals("Invalid URL", error(edit, R.id.websiteInputLayout));

        type(edit, R.id.website, "");
        Spinner title = edit.findViewById(R.id.title);
        // A selection of getCount() points one past the last entry, leaving no valid title; this
        // error comes as a toast rather than as a field error.
        title.setSelection(title.getAdapter().getCount());
        edit.findViewById(R.id.navigation_professional).performClick();
        shadowOf(edit).clickMenuItem(R.id.check_btn);
        assertTabShown(edit, R.id.personalFrameLayout);
        assertEquals("You must select Title.", ShadowToast.getTextOfLatestToast());

        // This waits for any late request; the stored phone still being null shows that none of
        // the five attempts saved.
        settle();
        assertNull(str(server.store.get("profiles", 1), "phone"));
    }

    @Test
    public void aProfileWithoutGenderOpensWithTheMaleTitlesAndIsSaved() throws Exception {
        // Gender is removed from profile 2 before sign-in, so the screen loads a profile that has
        // none.
        server.store.get("profiles", 2).remove("gender");
        signIn("jonas.weber@geoworld.test");
        ProfileEditActivity edit = open(ProfileEditActivity.class);
        assertEquals("Mr.", ((Spinner) edit.findViewById(R.id.title)).getSelectedItem());
        assertTrue(((RadioButton) edit.findViewById(R.id.male)).isChecked());
        shadowOf(edit).clickMenuItem(R.id.check_btn);
        waitUntil(() -> shows(edit, "Updated"));
        // Saving without touching the form writes the defaulted gender back to the backend.
        assertEquals("Male", str(server.store.get("profiles", 2), "gender"));
    }

    private static String text(ProfileEditActivity edit, int id) {
        return ((EditText) edit.findViewById(id)).getText().toString();
    }

    /**
     * This returns null when the layout shows no error, so comparing it with an expected message
     * fails clearly.
     */
    private static String error(ProfileEditActivity edit, int layoutId) {
        CharSequence error = ((TextInputLayout) edit.findViewById(layoutId)).getError();
        return error == null ? null : error.toString();
    }

    private static void assertTabShown(ProfileEditActivity edit, int frameId) {
        for (int id : new int[]{R.id.personalFrameLayout, R.id.professionalFrameLayout, R.id.accountFrameLayout,
                R.id.notificationsFrameLayout}) {
            // The resource entry name is the assertion message, so a failure names the frame with
            // the wrong visibility.
            assertEquals(edit.getResources().getResourceEntryName(id), id == frameId,
                    edit.findViewById(id).getVisibility() == View.VISIBLE);
        }
        // isShown also checks the parent views, so the frame must really be on screen, not only
        // marked visible.
        assertTrue(edit.findViewById(frameId).isShown());
    }
}
