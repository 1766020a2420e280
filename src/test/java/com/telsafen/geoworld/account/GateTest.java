/*
 * Checks which screens open with no signed-in user, and how the main screen applies an entity
 * switch that its launch intent asks for. Each test opens activities through the base class's open
 * helper, with the backend test server behind them. It then reads the finishing flag, the next
 * started activity or the current entity held by ConstantValuesHelper.
 */
package com.telsafen.geoworld.account;

import android.app.Activity;
import android.content.Intent;

import com.telsafen.geoworld.BackendTestBase;
import com.telsafen.geoworld.activities.LoginActivity;
import com.telsafen.geoworld.activities.MainActivity;
import com.telsafen.geoworld.activities.ProfileActivity;
import com.telsafen.geoworld.activities.RegisterActivity;
import com.telsafen.geoworld.activities.WebViewBrowserActivity;
import com.telsafen.geoworld.helpers.ConstantValuesHelper;
import com.telsafen.geoworld.models.Page;
import com.telsafen.geoworld.models.Profile;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GateTest extends BackendTestBase {

    /**
     * Builds an explicit intent for the given screen on the Robolectric application context, so
     * extras can be chained onto it before opening.
     */
    private static Intent intent(Class<? extends Activity> type) {
        return new Intent(RuntimeEnvironment.getApplication(), type);
    }

    @Test
    public void signedOutOnlyTheSignInScreensAndTheBrowserOpen() throws Exception {
        assertFalse(open(LoginActivity.class).isFinishing());
        assertFalse(open(RegisterActivity.class).isFinishing());
        // The browser screen takes its page from the "URL" extra, and it stays open with no one
        // signed in, unlike the screens in the loop below.
        assertFalse(open(intent(WebViewBrowserActivity.class).putExtra("URL", server.url("/terms?mobile=1"))).isFinishing());
        for (Class<? extends Activity> type : Arrays.asList(MainActivity.class, ProfileActivity.class)) {
            Activity screen = open(type);
            // The simple name labels the assertion, so a failure says which screen stayed open.
            assertTrue(type.getSimpleName(), screen.isFinishing());
            // A gated screen must both finish itself and start the login screen, so both effects
            // are checked.
            assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void aNotificationSwitchesTheCurrentEntityToAPageTheUserRuns() throws Exception {
        signIn("maria.lopez@geoworld.test");
        // The extras ask the main screen to switch to page 1. The Page assertion below shows that
        // this user runs page 1.
        MainActivity main = open(intent(MainActivity.class).putExtra("switch_current_entity", true)
                .putExtra("target_entity_type", "page").putExtra("target_entity_id", 1));
        assertTrue(ConstantValuesHelper.getCurrentEntity() instanceof Page);
        assertEquals(1, ConstantValuesHelper.getCurrentEntity().getId());
        // Applied once: the screen's intent no longer asks for it.
        assertFalse(main.getIntent().hasExtra("switch_current_entity"));

        // A page run by someone else leaves the user acting as their own profile.
        open(intent(MainActivity.class).putExtra("switch_current_entity", true)
                .putExtra("target_entity_type", "page").putExtra("target_entity_id", 2));
        // Page 2 is not run by this user, so the current entity falls back to the user's own
        // profile, whose id is 1.
        assertTrue(ConstantValuesHelper.getCurrentEntity() instanceof Profile);
        assertEquals(1, ConstantValuesHelper.getCurrentEntity().getId());
    }
}
