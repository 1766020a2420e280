/*
 * Tests the form shown to a user whose profile is incomplete. Login routes to this form without
 * storing a user, and the form is prefilled from the server. It refuses a name with an alert, then
 * saves the profile and starts the main screen. A second test passes a token the server does not
 * know and checks that the form returns to login with the admin token restored. Forms helpers fill
 * the spinners and the place picker, and results are read back from server.store.
 */
package com.telsafen.geoworld.account;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.telsafen.geoworld.BackendTestBase;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.activities.LoginActivity;
import com.telsafen.geoworld.activities.MainActivity;
import com.telsafen.geoworld.activities.PreliminaryProfileUpdateActivity;
import com.telsafen.geoworld.helpers.SharedPreferenceHelper;
import com.telsafen.geoworld.models.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PreliminaryProfileTest extends BackendTestBase {

    private static String apiToken() {
        return SharedPreferenceHelper.getSharedPreferenceString(RuntimeEnvironment.getApplication(), "API_TOKEN", null);
    }

    @Test
    public void aUserWithoutAProfileCompletesItAndReachesTheMainScreen() throws Exception {
        // An account made on the web site, with a birth date but no profile yet.
        server.store.get("profiles", 3).addProperty("date_of_birth", "1988-07-09 00:00:00");
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.email, "elena.petrou@geoworld.test");
        type(login, R.id.password, PASSWORD);
        login.findViewById(R.id.loginBtn).performClick();
        Intent next = nextStarted(login);
        assertEquals(PreliminaryProfileUpdateActivity.class.getName(), next.getComponent().getClassName());
        // No user is stored until the form is submitted.
        assertNull(User.getInstance());

        PreliminaryProfileUpdateActivity form = open(next);
        // The form loads its data asynchronously, and the email text is the sign it has arrived.
        // The field stays disabled, so the address cannot be changed here.
        waitUntil(() -> "elena.petrou@geoworld.test".equals(text(form, R.id.email)));
        assertFalse(form.findViewById(R.id.email).isEnabled());
        assertEquals("Elena", text(form, R.id.firstName));
        // The date field shows only the date part of the stored "1988-07-09 00:00:00".
        assertEquals("1988-07-09", text(form, R.id.textDate));

        type(form, R.id.lastName, "Kadmin");
        form.findViewById(R.id.female).performClick();
        // Forms.select picks a spinner entry by its label.
        Forms.select(form, R.id.title, "Dr.");
        Forms.select(form, R.id.industry, "Government");
        Forms.pickPlace(form, R.id.location, "Athens, Greece", "37.98", "23.73");
        form.findViewById(R.id.updateBtn).performClick();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("Please enter your full name", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // The server still holds the original last name, so the refused submit sent nothing.
        assertEquals("Petrou", server.store.get("profiles", 3).get("last_name").getAsString());

        // The alert is dismissed before the corrected name is typed and submitted again.
        alert.dismiss();
        type(form, R.id.lastName, "Petrou-Adams");
        form.findViewById(R.id.updateBtn).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(form).getComponent().getClassName());

        JsonObject profile = server.store.get("profiles", 3);
        assertEquals("Petrou-Adams", profile.get("last_name").getAsString());
        assertEquals("Female", profile.get("gender").getAsString());
        assertEquals("Dr.", profile.get("title").getAsString());
        // The "Government" choice is sent as industry id 6.
        assertEquals(6, profile.get("industry_id").getAsInt());
        assertTrue(profile.get("date_of_birth").getAsString().startsWith("1988-07-09"));
        assertEquals("Athens, Greece", profile.getAsJsonObject("location").get("label").getAsString());
        // Saving marks the user completed on the server, and the user is then stored locally with
        // the server's token.
        assertTrue(server.store.get("users", 3).get("completed").getAsBoolean());
        assertEquals(3, User.getInstance().getId());
        assertEquals(server.store.get("users", 3).get("api_token").getAsString(), apiToken());
    }

    @Test
    public void aFailedLoadGoesBackToLoginWithTheAdminToken() throws Exception {
        PreliminaryProfileUpdateActivity form = open(new Intent(RuntimeEnvironment.getApplication(),
                PreliminaryProfileUpdateActivity.class).putExtra("user_id", "3").putExtra("api_token", "no-such-token"));
        Intent next = nextStarted(form);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(ShadowToast.showedToast("Error retrieving user data"));
        // On that failure a toast reports the error, and API_TOKEN falls back to the server's
        // admin token.
        assertEquals(server.adminToken, apiToken());
    }

    private static String text(PreliminaryProfileUpdateActivity form, int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }
}
