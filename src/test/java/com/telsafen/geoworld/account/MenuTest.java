/*
 * Covers the side menu and account actions: the grid entries each user sees, the profile links,
 * the about/terms/privacy dialog, logout cleanup and acting as a page. openMenu reaches
 * MenuActivity the way a user does, through the main screen's menu item. The helpers read grid
 * labels, tap entries by label and build the options menu on demand. Results are checked on the
 * app side (started intents, shared preferences, current entity) and on the server side through
 * server.store, whose tables record what the app sent.
 */
package com.telsafen.geoworld.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.telsafen.geoworld.BackendTestBase;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.activities.LoginActivity;
import com.telsafen.geoworld.activities.MainActivity;
import com.telsafen.geoworld.activities.MenuActivity;
import com.telsafen.geoworld.activities.MyPagesActivity;
import com.telsafen.geoworld.activities.PostActivity;
import com.telsafen.geoworld.activities.ProfileActivity;
import com.telsafen.geoworld.activities.ProfileEditActivity;
import com.telsafen.geoworld.activities.WebViewBrowserActivity;
import com.telsafen.geoworld.helpers.ConstantValuesHelper;
import com.telsafen.geoworld.helpers.SharedPreferenceHelper;
import com.telsafen.geoworld.models.Page;
import com.telsafen.geoworld.services.RegistrationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MenuTest extends BackendTestBase {

    /** The side menu, opened from the main screen's menu item. */
    private MenuActivity openMenu() throws Exception {
        // The main screen needs a signed-in user; otherwise it starts the login screen, and the
        // intent check below fails.
        MainActivity main = open(MainActivity.class);
        // clickMenuItem returns false when no item with that id took the click, so the assertTrue
        // catches a missing menu button.
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_btn));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
        // The intent that was checked is the one opened, so any extras the main screen set reach
        // the menu.
        return open(next);
    }

    private static List<String> labels(GridView grid) {
        List<String> labels = new ArrayList<>();
        // Labels are read from the adapter rather than from laid-out child views, so every entry
        // counts even without a layout pass.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            labels.add((String) grid.getAdapter().getItem(i));
        }
        return labels;
    }

    private static void tap(GridView grid, String label) {
        int position = labels(grid).indexOf(label);
        // The view comes fresh from the adapter, because the grid may not be laid out, and the
        // position also serves as the item id.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    /** The options menu as the system builds it when the user opens it. */
    private static Menu optionsMenu(Activity activity) {
        // RoboMenu is Robolectric's fake menu. Running both callbacks in order mirrors the system,
        // so visibility set in onPrepareOptionsMenu is reflected.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static String deviceToken() {
        // Both token helpers default to null, so null means the key is absent from shared
        // preferences.
        return SharedPreferenceHelper.getSharedPreferenceString(RuntimeEnvironment.getApplication(), "DEVICE_TOKEN", null);
    }

    private static String apiToken() {
        return SharedPreferenceHelper.getSharedPreferenceString(RuntimeEnvironment.getApplication(), "API_TOKEN", null);
    }

    @Test
    public void theSideMenuOffersMyPagesOnlyToPageAdmins() throws Exception {
        signIn("maria.lopez@geoworld.test");
        MenuActivity menu = openMenu();
        assertTrue(shows(menu, "Maria Lopez"));
        GridView grid = menu.findViewById(R.id.menu_grid_view);
        // The order is checked too; "My Pages" leads the grid only for a user who runs a page.
        assertEquals(Arrays.asList("My Pages", "Nearby", "Groups", "Photos", "Logout"), labels(grid));
        tap(grid, "My Pages");
        assertEquals(MyPagesActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        menu.findViewById(R.id.profile_picture).performClick();
        Intent profile = shadowOf(menu).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The profile picture opens the signed-in user's own profile, passed as the userId extra,
        // which is 1 here.
        assertEquals(1, profile.getIntExtra("userId", 0));
        menu.findViewById(R.id.edit_profile_btn).performClick();
        assertEquals(ProfileEditActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        // A user who runs no page: the web-made account once its profile is complete.
        server.store.get("users", 3).addProperty("completed", true);
        // Empties the queue of started activities, so that openMenu after the second sign-in reads
        // its own intent first.
        while (shadowOf(menu).getNextStartedActivity() != null) {
            // the permission request of the main screen
        }
        signIn("elena.petrou@geoworld.test");
        // A user who runs no page sees the same entries without "My Pages".
        assertEquals(Arrays.asList("Nearby", "Groups", "Photos", "Logout"),
                labels((GridView) openMenu().findViewById(R.id.menu_grid_view)));
    }

    @Test
    public void aboutTermsAndPrivacyOpenTheStandInsPages() throws Exception {
        signIn("maria.lopez@geoworld.test");
        MenuActivity menu = openMenu();
        String[] pages = {"/about", "/terms", "/privacy"};
        String[] titles = {"About GeoWorld", "Terms of Service", "Privacy Policy"};
        // The overflow dialog is reopened on each round, because picking an item closes it.
        for (int i = 0; i < 3; i++) {
            shadowOf(menu).clickMenuItem(R.id.more_items_btn);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Each time the dialog opens, it must also show the version line.
            assertNotNull(find(dialog.getWindow().getDecorView(), "Version: 1.5"));
            ListView list = dialog.findViewById(R.id.listView1);
            // List positions 0, 1 and 2 lead to about, terms and privacy, in the same order as the
            // pages and titles arrays.
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            assertFalse(dialog.isShowing());
            Intent next = shadowOf(menu).getNextStartedActivity();
            assertEquals(WebViewBrowserActivity.class.getName(), next.getComponent().getClassName());
            WebViewBrowserActivity browser = open(next);
            String url = shadowOf((WebView) browser.findViewById(R.id.web_view_browser)).getLastLoadedUrl();
            assertEquals(server.url(pages[i] + "?mobile=1"), url);
            // RegisterTest.fetch downloads the same URL over HTTP to check the page's title, since
            // the WebView shadow only records the loaded URL.
            assertTrue(RegisterTest.fetch(url).contains(titles[i]));
        }
    }

    @Test
    public void logoutRestoresTheAdminTokenAndGoesToLogin() throws Exception {
        signIn("maria.lopez@geoworld.test");
        // Kept so that, after logout, the test can check the server no longer holds this token.
        String userToken = apiToken();
        MenuActivity menu = openMenu();
        // The main screen started the device registration; run it as the system does.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Robolectric does not run started services, so the service is built from the recorded
        // intent and onStartCommand is called with flags 0 and start id 1.
        Robolectric.buildService(RegistrationService.class, service).create().startCommand(0, 1);
        // Registration finishes asynchronously and counts as done once the device token is in
        // shared preferences.
        waitUntil(() -> deviceToken() != null);
        // Exactly one push_settings row on the server carries this device token, which shows the
        // registration was sent.
        assertEquals(1, server.store.where("push_settings", p -> deviceToken().equals(p.get("device_token").getAsString())).size());

        // Screens started before the logout are not what it leads to.
        while (shadowOf(menu).getNextStartedActivity() != null) {
        }
        tap((GridView) menu.findViewById(R.id.menu_grid_view), "Logout");
        assertEquals(LoginActivity.class.getName(), nextStarted(menu).getComponent().getClassName());
        // Logout replaces the user's token in API_TOKEN with the server's admin token.
        assertEquals(server.adminToken, apiToken());
        // With a true default, a missing key would fail this check, so logout must store false
        // explicitly.
        assertFalse(SharedPreferenceHelper.getSharedPreferenceBoolean(RuntimeEnvironment.getApplication(), "UPDATE_DONE", true));
        // The device token is cleared locally, and the server's push settings are emptied as well.
        assertNull(deviceToken());
        assertTrue(server.store.all("push_settings").isEmpty());
        // The stand-in no longer knows the user's token.
        assertFalse(server.store.tokens.containsKey(userToken));
        // The stored user stays, but the gate now sends every screen to the login screen.
        MainActivity main = open(MainActivity.class);
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void usingGeoWorldAsAPageMakesLaterActionsThePages() throws Exception {
        signIn("maria.lopez@geoworld.test");
        MainActivity main = open(MainActivity.class);
        // The "use as" item opens a chooser that lists the user's own profile first, then the page
        // they run.
        assertTrue(shadowOf(main).clickMenuItem(R.id.use_as_btn));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView options = ((android.support.v7.app.AlertDialog) dialog).getListView();
        assertEquals("Maria Lopez", options.getAdapter().getItem(0));
        assertEquals("Terra Drilling SA", options.getAdapter().getItem(1));
        // Position 1 picks the page, so page 1 becomes the current entity.
        options.performItemClick(options.getAdapter().getView(1, null, options), 1, 1);
        assertTrue(ConstantValuesHelper.getCurrentEntity() instanceof Page);
        assertEquals(1, ConstantValuesHelper.getCurrentEntity().getId());

        // Later: a like of Jonas's post arrives as the page's (the request names no liker).
        int postId = api(2, "POST", "posts/store", "{\"post\":\"Core samples are in.\",\"profile_id\":2}")
                .getAsJsonObject().getAsJsonObject("post").get("id").getAsInt();
        // PostActivity takes the post id as a string extra.
        PostActivity post = open(new Intent(RuntimeEnvironment.getApplication(), PostActivity.class).putExtra("id", String.valueOf(postId)));
        // The like button appears only after the post loads, so the wait requires it to both exist
        // and be shown.
        waitUntil(() -> post.findViewById(R.id.like_btn) != null && post.findViewById(R.id.like_btn).isShown());
        post.findViewById(R.id.like_btn).performClick();
        waitUntil(() -> server.store.first("likes", l -> l.get("entity_id").getAsInt() == postId) != null);
        JsonObject like = server.store.first("likes", l -> l.get("entity_id").getAsInt() == postId);
        // The server recorded the page as the liker, not the user's profile.
        assertEquals("page", like.get("actor_type").getAsString());
        assertEquals(1, like.get("actor_id").getAsInt());

        // And so does a contact request to Jonas from his profile.
        ProfileActivity profile = open(new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("userId", 2));
        // optionsMenu rebuilds the menu on each poll, so visibility set once the profile has
        // loaded is seen.
        waitUntil(() -> optionsMenu(profile).findItem(R.id.add_contact_btn).isVisible());
        shadowOf(profile).clickMenuItem(R.id.add_contact_btn);
        waitUntil(() -> server.store.first("connections", c -> c.get("to_id").getAsInt() == 2) != null);
        JsonObject request = server.store.first("connections", c -> c.get("to_id").getAsInt() == 2);
        assertEquals("page", request.get("from_type").getAsString());
        // The contact request, too, is sent from page 1.
        assertEquals(1, request.get("from_id").getAsInt());
    }
}
