/*
 * Exercises login end to end: the redirect of a signed-out launch, a successful sign-in, a
 * credential error from the server, local email validation and the reset-password link. A
 * successful sign-in stores the user, the token and the current entity in shared preferences and
 * ConstantValuesHelper. Tests act through the base class helpers signIn, open, type, shows,
 * waitUntil and nextStarted against the backend test server. They then inspect Robolectric shadows
 * for started activities, started services and dialogs.
 */
package com.telsafen.geoworld.account;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.widget.EditText;

import com.telsafen.geoworld.BackendTestBase;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.activities.LoginActivity;
import com.telsafen.geoworld.activities.MainActivity;
import com.telsafen.geoworld.fragments.main_activity.ActivityFragment;
import com.telsafen.geoworld.helpers.ConstantValuesHelper;
import com.telsafen.geoworld.helpers.SharedPreferenceHelper;
import com.telsafen.geoworld.models.Profile;
import com.telsafen.geoworld.models.User;
import com.telsafen.geoworld.services.RegistrationService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends BackendTestBase {

    @Test
    public void launchWhileSignedOutLeadsToLogin() throws Exception {
        MainActivity main = open(MainActivity.class);
        // Both effects are required: the login screen is started, and the main screen finishes
        // rather than staying behind it.
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void logInReachesTheMainScreenWithTheUserStored() throws Exception {
        signIn("maria.lopez@geoworld.test");
        assertNotNull(User.getInstance());
        MainActivity main = open(MainActivity.class);
        // The bottom navigation view exists only once the main layout is inflated, so finding it
        // shows the screen got past the gate.
        assertNotNull(main.findViewById(R.id.navigation));
    }

    @Test
    public void launchWhileSignedInShowsTheFeedAndRegistersTheDevice() throws Exception {
        signIn("maria.lopez@geoworld.test");
        // Opening through the package's launch intent follows the launcher's path, rather than an
        // explicit MainActivity intent.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity main = open(launch);
        assertFalse(main.isFinishing());
        BottomNavigationView navigation = main.findViewById(R.id.navigation);
        // The activity tab is the default selection, and its fragment fills the R.id.fragment
        // container.
        assertEquals(R.id.main_navigation_activity, navigation.getSelectedItemId());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof ActivityFragment);
        // Opening the signed-in main screen must have started RegistrationService, read here from
        // the application shadow's queue of started services.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RegistrationService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void logInStoresTheUserTheTokenAndTheProfileAsCurrentEntity() throws Exception {
        signIn("jonas.weber@geoworld.test");
        User user = User.getInstance();
        assertEquals("Jonas", user.getProfile().getFirstName());
        // This user runs exactly one page, and the user object carries it after login.
        assertEquals(1, user.getPagesAdministered().size());
        String token = SharedPreferenceHelper.getSharedPreferenceString(RuntimeEnvironment.getApplication(), "API_TOKEN", null);
        // The stored API_TOKEN must equal the token the server holds for user 2.
        assertEquals(server.store.get("users", 2).get("api_token").getAsString(), token);
        assertTrue(SharedPreferenceHelper.getSharedPreferenceBoolean(RuntimeEnvironment.getApplication(), "UPDATE_DONE", false));
        // After login the current entity is the user's own profile, with id 2.
        assertTrue(ConstantValuesHelper.getCurrentEntity() instanceof Profile);
        assertEquals(2, ConstantValuesHelper.getCurrentEntity().getId());
    }

    @Test
    public void wrongPasswordShowsTheCredentialsMessage() throws Exception {
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.email, "maria.lopez@geoworld.test");
        type(login, R.id.password, "secret13");
        login.findViewById(R.id.loginBtn).performClick();
        // The server's rejection reaches the screen asynchronously, so the check polls until the
        // message text is shown.
        waitUntil(() -> shows(login, "These credentials do not match our records"));
        // On rejection no screen is started and no user is stored.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(User.getInstance());
    }

    @Test
    public void malformedEmailGetsAFieldErrorAndNothingIsSent() throws Exception {
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.email, "alice.example.com");
        type(login, R.id.password, PASSWORD);
        login.findViewById(R.id.loginBtn).performClick();
        // The main looper is advanced three seconds, so work the click scheduled has run before
        // the checks below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("Invalid email", ((EditText) login.findViewById(R.id.email)).getError().toString());
        // Only the email field is flagged; the valid password field keeps no error.
        assertNull(((EditText) login.findViewById(R.id.password)).getError());
        // The progress dialog opens just before the request is sent.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void resetPasswordOpensTheResetPage() throws Exception {
        LoginActivity login = open(LoginActivity.class);
        login.findViewById(R.id.resetPasswordBtn).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The reset page opens through ACTION_VIEW at the server's /password/reset path, outside
        // the app's own browser screen.
        assertEquals(Uri.parse(server.url("/password/reset")), intent.getData());
    }
}
