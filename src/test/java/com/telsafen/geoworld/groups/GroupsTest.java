/*
 * Exercises the groups screens through Robolectric against the test server: listing by category
 * with paged loading, search, the create and edit form, the group screen with its tabs and menu,
 * joining and leaving, members on a map, and membership and admin management. Fixtures are written
 * straight into the server store through group and member, and membership reads a row back so
 * tests can check what a request changed. The list, row and tap helpers lay out RecyclerViews and
 * find views by text, because rows are bound only after layout. Dialog answers and menu taps go
 * through answer and menu, which check what a user could actually see.
 */
package com.telsafen.geoworld.groups;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TabHost;

import com.google.android.gms.maps.MapView;
import com.google.gson.JsonObject;
import com.telsafen.geoworld.BackendTestBase;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.activities.GroupActivity;
import com.telsafen.geoworld.activities.GroupAdminsEditActivity;
import com.telsafen.geoworld.activities.GroupEditActivity;
import com.telsafen.geoworld.activities.GroupFormActivity;
import com.telsafen.geoworld.activities.GroupListingActivity;
import com.telsafen.geoworld.activities.GroupMembersActivity;
import com.telsafen.geoworld.activities.GroupMembershipManagementActivity;
import com.telsafen.geoworld.activities.GroupSearchResultsActivity;
import com.telsafen.geoworld.activities.HtmlEditorActivity;
import com.telsafen.geoworld.activities.MenuActivity;
import com.telsafen.geoworld.activities.PageActivity;
import com.telsafen.geoworld.activities.ProfileActivity;
import com.telsafen.geoworld.backend.BackendServer;
import com.telsafen.geoworld.models.User;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

import static com.telsafen.geoworld.backend.BackendServer.obj;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Both custom shadows replace Robolectric's defaults for TabHost and its TabSpec throughout this
 * class, so the tab views really exist.
 */
@Config(shadows = {GroupsTest.RealTabHost.class, GroupsTest.RealTabSpec.class})
public class GroupsTest extends BackendTestBase {

    /** Lets TabHost build its real tab views (Robolectric's own shadows only keep the tab specs). */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    // Declares no methods, so the real TabSpec code runs in place of Robolectric's recording
    // shadow.
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    // Login names for the two accounts. The tests treat MARIA as profile 1 and JONAS as profile 2.
    private static final String MARIA = "maria.lopez@geoworld.test", JONAS = "jonas.weber@geoworld.test";

    /** Spinners tell their selection once, after layout, as on a device (not at once as well). */
    @Before
    public void realSpinnerSelection() {
        // Set before each test so every spinner built in it reports selection as a device would.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void fakeSpinnerSelection() {
        // Cleared after each test so the setting does not carry over to other test classes.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** Stores a group whose admin (a profile) is an accepted member, as the server's create does. */
    private int group(String name, int categoryId, String membership, int adminId) {
        // The description is wrapped in a paragraph, and the email is built from the admin id.
        JsonObject g = server.store.insert("groups", obj("name", name, "description", "<p>About " + name + "</p>",
                "category_id", categoryId, "membership", membership, "email", "board@" + adminId + ".test"));
        // The alias comes from the group name and must not clash with other groups; the edit test
        // expects "alpine-slopes" for "Alpine Slopes".
        g.addProperty("alias", server.uniqueAlias("groups", name, g.get("id").getAsInt()));
        // The admin's membership row is created as accepted and then flagged as admin.
        member(g.get("id").getAsInt(), "profile", adminId, "accepted").addProperty("is_admin", true);
        return g.get("id").getAsInt();
    }

    // Inserts a membership row of a given status, not admin and with notifications on, and returns
    // it for callers to adjust.
    private JsonObject member(int groupId, String type, int id, String status) {
        return server.store.insert("group_members", obj("group_id", groupId, "member_type", type, "member_id", id,
                "status", status, "is_admin", false, "notifications", true));
    }

    // Finds the first membership row for the group and member. Tests assert null from it once a
    // leave, reject or removal has taken effect.
    private JsonObject membership(int groupId, String type, int id) {
        return server.store.first("group_members", m -> m.get("group_id").getAsInt() == groupId
                && type.equals(m.get("member_type").getAsString()) && m.get("member_id").getAsInt() == id);
    }

    /** Lays the list out so that it binds its rows. */
    private static RecyclerView list(Activity activity, int id) {
        // An exact 1080 by 1920 measure and layout makes the RecyclerView create and bind its
        // visible rows, which it does not do by itself under Robolectric.
        RecyclerView rv = activity.findViewById(id);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    private static int rows(Activity activity, int id) {
        RecyclerView rv = activity.findViewById(id);
        // Returns -1 while the list or its adapter is missing, so waits for a count of 0 are not
        // satisfied before loading.
        return rv == null || rv.getAdapter() == null ? -1 : rv.getAdapter().getItemCount();
    }

    private static void tap(Activity activity, String text) {
        // Searches the whole window for a view showing the text and clicks it.
        find(activity.getWindow().getDecorView(), text).performClick();
    }

    /** The row of a list that shows the text. */
    private static View row(Activity activity, int listId, String text) {
        // Climbs from the matched text to the direct child of the RecyclerView, the row's item
        // view.
        View v = find(list(activity, listId), text);
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }

    private static boolean tabShown(Activity activity, int index) {
        // Reads the visibility of the tab indicator at the index, counting from 0.
        return ((TabHost) activity.findViewById(R.id.tabHost)).getTabWidget().getChildAt(index).getVisibility() == View.VISIBLE;
    }

    /** Taps a button of the dialog on top. */
    private static void answer(int which) {
        // Dialogs here are either support or framework AlertDialogs, with no shared getButton, so
        // each is cast to its own type; any other dialog type fails the cast.
        Dialog d = ShadowDialog.getLatestDialog();
        Button b = d instanceof android.support.v7.app.AlertDialog ? ((android.support.v7.app.AlertDialog) d).getButton(which)
                : ((android.app.AlertDialog) d).getButton(which);
        b.performClick();
    }

    /** Taps an item of the action bar, which must be shown. */
    private static void menu(Activity activity, int id) {
        // The assertion keeps a test from firing an item the user could not see, since
        // clickMenuItem would act on it either way.
        assertTrue(menuShows(activity, id));
        shadowOf(activity).clickMenuItem(id);
    }

    /** Whether the action bar shows the item (BaseActivity keeps the menu it built). */
    private static boolean menuShows(Activity activity, int id) {
        // Idling the main looper first lets a pending menu rebuild run, so visibility reflects the
        // latest state.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        try {
            // The menu is read from BaseActivity's private optionsMenu field by reflection; if the
            // lookup fails, the test fails with an AssertionError.
            java.lang.reflect.Field f = com.telsafen.geoworld.activities.BaseActivity.class.getDeclaredField("optionsMenu");
            f.setAccessible(true);
            return ((android.view.Menu) f.get(activity)).findItem(id).isVisible();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static String error(Activity activity, int layoutId) {
        // Returns the TextInputLayout's error as a string, or null when the field has none.
        CharSequence e = ((TextInputLayout) activity.findViewById(layoutId)).getError();
        return e == null ? null : e.toString();
    }

    private GroupListingActivity listing() throws Exception {
        GroupListingActivity listing = open(GroupListingActivity.class);
        // The progress bar disappearing marks the first page as loaded; list() then binds its
        // rows.
        waitUntil(() -> listing.findViewById(R.id.progress_bar_groups).getVisibility() == View.GONE);
        list(listing, R.id.groups_recycler_view);
        return listing;
    }

    private GroupActivity groupScreen(int id) throws Exception {
        // The screen is started for a group by the groupId extra. It counts as loaded once
        // group_layout becomes visible.
        GroupActivity screen = open(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), GroupActivity.class)
                .putExtra("groupId", id));
        waitUntil(() -> screen.findViewById(R.id.group_layout).getVisibility() == View.VISIBLE);
        return screen;
    }

    @Test
    public void browseGroupsFromTheSideMenuPageByPage() throws Exception {
        // Twelve open groups in category 7, more than the first page of 10 holds, so paging can be
        // seen.
        for (int i = 1; i <= 12; i++) group("Tunnel Committee " + i, 7, "open", 2);
        signIn(MARIA);
        MenuActivity menu = open(MenuActivity.class);
        // The grid item is the parent of the label's view; its position in the grid is looked up
        // for performItemClick.
        View item = (View) find(menu.getWindow().getDecorView(), "Groups").getParent();
        GridView grid = menu.findViewById(R.id.menu_grid_view);
        grid.performItemClick(item, grid.getPositionForView(item), 0);
        GroupListingActivity listing = open(nextStarted(menu));
        // The first page delivers at least 10 rows, and the spinner starts on "Technical
        // Committee".
        waitUntil(() -> rows(listing, R.id.groups_recycler_view) >= 10);
        assertEquals("Technical Committee", ((Spinner) listing.findViewById(R.id.groups_spinner)).getSelectedItem());
        list(listing, R.id.groups_recycler_view);
        assertTrue(shows(listing, "Tunnel Committee 12"));
        // Scrolling to position 9, the last row of the first page, asks for the next page, which
        // brings the count to 12 = 10 + 2.
        list(listing, R.id.groups_recycler_view).scrollToPosition(9);
        waitUntil(() -> rows(listing, R.id.groups_recycler_view) == 12);
    }

    @Test
    public void mineAndJoinedLeadTheCategoriesOfAMember() throws Exception {
        group("Berlin Tunnelling", 7, "open", 2);
        // JONAS administers Berlin Tunnelling and is an accepted member of Karst Alumni, run by
        // profile 1.
        member(group("Karst Alumni", 1, "closed", 1), "profile", 2, "accepted");
        signIn(JONAS);
        GroupListingActivity listing = listing();
        Spinner spinner = listing.findViewById(R.id.groups_spinner);
        // For a member, Mine and Joined come before the categories. Mine is selected first, so his
        // own group shows and the other does not.
        assertEquals("Mine", spinner.getItemAtPosition(0));
        assertEquals("Joined", spinner.getItemAtPosition(1));
        assertEquals("Alumni", spinner.getItemAtPosition(2));
        assertTrue(shows(listing, "Berlin Tunnelling"));
        assertFalse(shows(listing, "Karst Alumni"));
        spinner.setSelection(1);
        // Joined lists 2 groups: the one he runs, where he is an accepted admin member, and the
        // one he joined.
        waitUntil(() -> rows(listing, R.id.groups_recycler_view) == 2);
        list(listing, R.id.groups_recycler_view);
        assertTrue(shows(listing, "Karst Alumni"));
    }

    @Test
    public void anotherCategoryPickedBeforeTheNextPageShowsOnlyItsGroups() throws Exception {
        for (int i = 1; i <= 12; i++) group("Tunnel Committee " + i, 7, "open", 2);
        group("Karst Research Circle", 5, "open", 2);
        signIn(MARIA);
        GroupListingActivity listing = open(GroupListingActivity.class);
        View progress = listing.findViewById(R.id.progress_bar_groups);
        waitUntil(() -> progress.getVisibility() == View.GONE);
        RecyclerView rv = listing.findViewById(R.id.groups_recycler_view);
        // The server answers neither page before both are asked for.
        synchronized (server.store) {
            rv.scrollToPosition(9);
            waitUntil(() -> "Loading...".equals(ShadowToast.getTextOfLatestToast()));
            ((Spinner) listing.findViewById(R.id.groups_spinner)).setSelection(4);
            waitUntil(() -> rows(listing, R.id.groups_recycler_view) == 0);
            // The user drags the emptied list.
            rv.scrollBy(0, -3000);
        }
        waitUntil(() -> progress.getVisibility() == View.GONE);
        // After the lock is released, half a second allows a late answer for the first category's
        // next page to arrive before the list is checked.
        Thread.sleep(500); // the first category's next page would have come by now
        shadowOf(android.os.Looper.getMainLooper()).idle();
        list(listing, R.id.groups_recycler_view);
        assertTrue(shows(listing, "Karst Research Circle"));
        // Exactly 1 row, the new category's only group, so no page of the earlier category was
        // appended.
        assertEquals(1, rows(listing, R.id.groups_recycler_view));
    }

    /** The server is back after an outage, with the tokens and groups it held. */
    private void restart() {
        // Builds a fresh server on the same port and copies the tokens and the two group tables,
        // so sessions and groups survive. Other tables are not copied.
        BackendServer down = server;
        server = new BackendServer(BackendServer.DEFAULT_PORT);
        server.store.tokens.putAll(down.store.tokens);
        for (String table : new String[] {"groups", "group_members"}) {
            server.store.table(table).putAll(down.store.table(table));
        }
        // The new server must be started; the server field now points at it, so later store reads
        // use its data.
        server.start();
    }

    /** A next page fails while the server is down and comes at the next scroll once it is back. */
    private void nextPageAfterAnOutage(Activity screen) {
        RecyclerView rv = screen.findViewById(R.id.groups_recycler_view);
        // Clearing old toasts ensures the wait below matches a toast produced by this failure.
        ShadowToast.reset();
        server.stop();
        rv.scrollToPosition(9);
        waitUntil(() -> "Error retrieving group data".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the progress bar is hidden again rather than left spinning.
        assertEquals(View.GONE, screen.findViewById(R.id.progress_bar_groups).getVisibility());
        restart();
        // The list goes back to the top and is checked to show position 0, so the next move to 9
        // is a new scroll that can trigger loading.
        rv.scrollToPosition(0);
        waitUntil(() -> rv.getChildAdapterPosition(rv.getChildAt(0)) == 0);
        rv.scrollToPosition(9);
        // The retried page arrives: 12 rows = the first 10 + 2.
        waitUntil(() -> rows(screen, R.id.groups_recycler_view) == 12);
    }

    @Test
    public void aNextPageThatFailedIsAskedForAgainAtTheNextScroll() throws Exception {
        for (int i = 1; i <= 12; i++) group("Tunnel Committee " + i, 7, "open", 2);
        signIn(MARIA);
        GroupListingActivity listing = open(GroupListingActivity.class);
        // The listing starts with exactly the 10 rows of its first page.
        waitUntil(() -> rows(listing, R.id.groups_recycler_view) == 10);
        nextPageAfterAnOutage(listing);
        menu(listing, R.id.search_btn);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.keywords)).setText("tunnel");
        answer(DialogInterface.BUTTON_POSITIVE);
        GroupSearchResultsActivity results = open(nextStarted(listing));
        // Search results page the same way: all 12 groups match "tunnel", and the retry after an
        // outage must work there too.
        waitUntil(() -> shows(results, "Found 12 groups"));
        nextPageAfterAnOutage(results);
    }

    @Test
    public void searchGroupsByKeywordOfTwoLettersOrMore() throws Exception {
        group("Karst Hydrology Circle", 5, "open", 2);
        group("Seismic Network", 7, "open", 2);
        signIn(MARIA);
        GroupListingActivity listing = listing();
        menu(listing, R.id.search_btn);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        EditText keyword = dialog.findViewById(R.id.keywords);
        // A single letter keeps the search button disabled; at least two are needed.
        keyword.setText("k");
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        keyword.setText("karst");
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent search = nextStarted(listing);
        // Searching from the listing sends the category "All" with the keywords.
        assertEquals("All", search.getStringExtra("category"));
        GroupSearchResultsActivity results = open(search);
        waitUntil(() -> shows(results, "Found 1 group"));
        list(results, R.id.groups_recycler_view);
        assertTrue(shows(results, "Karst Hydrology Circle"));

        // A second search from the results screen replaces the earlier count line with the
        // no-match message.
        menu(results, R.id.search_btn);
        dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.keywords)).setText("granite");
        answer(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> shows(results, "No groups found."));
        assertFalse(shows(results, "Found 1 group"));
    }

    @Test
    public void createGroupWithTheFormAndTheEditor() throws Exception {
        signIn(MARIA);
        GroupListingActivity listing = listing();
        menu(listing, R.id.add_item_btn);
        GroupFormActivity form = open(nextStarted(listing));
        type(form, R.id.group_name_form, "Alpine Slopes");
        // The description field opens HtmlEditorActivity; its html_content result becomes the
        // description.
        form.findViewById(R.id.description).performClick();
        Intent editor = nextStarted(form);
        assertEquals(HtmlEditorActivity.class.getName(), editor.getComponent().getClassName());
        shadowOf(form).receiveResult(editor, Activity.RESULT_OK, new Intent().putExtra("html_content", "<p>Moraine stability</p>"));
        ((Spinner) form.findViewById(R.id.category)).setSelection(4);
        ((Spinner) form.findViewById(R.id.membership)).setSelection(1);
        form.findViewById(R.id.location).performClick();
        // The location picker's label result becomes the group's address; its coordinates are sent
        // along with it.
        shadowOf(form).receiveResult(nextStarted(form), Activity.RESULT_OK, new Intent().putExtra("label", "Grenoble, France")
                .putExtra("latitude", 45.19).putExtra("longitude", 5.72));
        type(form, R.id.email, "slopes@alps.test");
        type(form, R.id.phone, "0476000000");
        shadowOf(form).clickMenuItem(R.id.check_btn);
        // Saving starts the listing again with a crouton message extra instead of finishing the
        // form.
        Intent back = nextStarted(form);
        assertEquals("Group created", back.getStringExtra("crouton"));

        JsonObject g = server.store.first("groups", r -> "Alpine Slopes".equals(r.get("name").getAsString()));
        assertEquals("<p>Moraine stability</p>", g.get("description").getAsString());
        assertEquals(5, g.get("category_id").getAsInt());
        assertEquals("closed", g.get("membership").getAsString());
        assertEquals("Grenoble, France", g.get("address").getAsString());
        int id = g.get("id").getAsInt();
        // The creator becomes an admin member on the server, and the local User records the group
        // as both administered and joined.
        assertTrue(membership(id, "profile", 1).get("is_admin").getAsBoolean());
        assertTrue(User.getInstance().getGroupsAdministeredIds().contains(id));
        assertTrue(User.getInstance().getGroupJoinedIds().contains(id));

        GroupListingActivity mine = open(back);
        waitUntil(() -> shows(mine, "Group created"));
        // The listing reopened after creation selects Mine, which holds the single new group.
        assertEquals("Mine", ((Spinner) mine.findViewById(R.id.groups_spinner)).getSelectedItem());
        waitUntil(() -> rows(mine, R.id.groups_recycler_view) == 1);
    }

    @Test
    public void groupFormChecksItsFields() throws Exception {
        signIn(MARIA);
        // The form is opened directly in CREATE mode with every field empty.
        GroupFormActivity form = open(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), GroupFormActivity.class)
                .putExtra("mode", com.telsafen.geoworld.models.enums.Mode.CREATE));
        // Validation runs one field at a time: each save attempt is answered by the first
        // remaining error, then that field is filled before the next attempt.
        shadowOf(form).clickMenuItem(R.id.check_btn);
        assertTrue(error(form, R.id.groupNameInputLayout) != null);
        type(form, R.id.group_name_form, "Alpine Slopes");
        shadowOf(form).clickMenuItem(R.id.check_btn);
        assertTrue(error(form, R.id.descriptionInputLayout) != null);
        form.findViewById(R.id.description).performClick();
        shadowOf(form).receiveResult(nextStarted(form), Activity.RESULT_OK,
                new Intent().putExtra("html_content", "<p>Moraines</p>"));
        type(form, R.id.email, "slopes-at-alps");
        shadowOf(form).clickMenuItem(R.id.check_btn);
        assertTrue(error(form, R.id.emailInputLayout) != null);
        type(form, R.id.email, "slopes@alps.test");
        // Nine digits are one short of the 10 the phone check needs.
        type(form, R.id.phone, "047600000");
        shadowOf(form).clickMenuItem(R.id.check_btn);
        assertEquals("Phone must be a 10-digit number", error(form, R.id.phoneInputLayout));
        // The phone is cleared first so that only the 11-digit fax can cause the next error.
        type(form, R.id.phone, "");
        type(form, R.id.fax, "04760000001");
        shadowOf(form).clickMenuItem(R.id.check_btn);
        assertTrue(error(form, R.id.faxInputLayout).contains("Fax must be a 10-digit number"));
        type(form, R.id.fax, "");
        type(form, R.id.website, "not a site");
        shadowOf(form).clickMenuItem(R.id.check_btn);
        assertTrue(error(form, R.id.websiteInputLayout) != null);
        // No failed save started an activity or stored a group.
        assertNull(shadowOf(form).getNextStartedActivity());
        assertTrue(server.store.all("groups").isEmpty());
    }

    @Test
    public void editGroupRequiresItsAlias() throws Exception {
        // Profile 1 administers the group, so MARIA sees the edit menu.
        int id = group("Alpine Slopes", 5, "open", 1);
        signIn(MARIA);
        GroupActivity screen = groupScreen(id);
        menu(screen, R.id.edit_profile_btn);
        GroupFormActivity form = open(nextStarted(screen));
        assertEquals("Alpine Slopes", ((EditText) form.findViewById(R.id.group_name_form)).getText().toString());
        // Category 5 reads back as "Research", and the alias field is filled from the stored
        // alias.
        assertEquals("Research", ((Spinner) form.findViewById(R.id.category)).getSelectedItem());
        assertEquals("alpine-slopes", ((EditText) form.findViewById(R.id.alias)).getText().toString());
        type(form, R.id.alias, "");
        shadowOf(form).clickMenuItem(R.id.check_btn);
        assertTrue(error(form, R.id.aliasInputLayout) != null);
        type(form, R.id.alias, "slopes");
        type(form, R.id.group_name_form, "Alpine Slopes Network");
        shadowOf(form).clickMenuItem(R.id.check_btn);
        assertEquals("Group updated", nextStarted(form).getStringExtra("crouton"));
        JsonObject g = server.store.get("groups", id);
        assertEquals("Alpine Slopes Network", g.get("name").getAsString());
        assertEquals("slopes", g.get("alias").getAsString());
        // The description was not touched, so it keeps the value that group() stored.
        assertEquals("<p>About Alpine Slopes</p>", g.get("description").getAsString());
    }

    @Test
    public void deleteGroupAfterConfirming() throws Exception {
        int id = group("Alpine Slopes", 5, "open", 1);
        signIn(MARIA);
        GroupActivity screen = groupScreen(id);
        menu(screen, R.id.del_item_btn);
        // Cancelling keeps the group; only the positive answer deletes it.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(server.store.get("groups", id) != null);
        menu(screen, R.id.del_item_btn);
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent back = nextStarted(screen);
        assertEquals(GroupListingActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("Group deleted", back.getStringExtra("crouton"));
        assertNull(server.store.get("groups", id));
        // Deleting the group also removes every membership row that pointed to it.
        assertTrue(server.store.where("group_members", m -> m.get("group_id").getAsInt() == id).isEmpty());
    }

    @Test
    public void viewGroupFromItsCardWithAboutAndMemberTabs() throws Exception {
        int id = group("Karst Hydrology Circle", 7, "open", 2);
        JsonObject g = server.store.get("groups", id);
        // Extra fields are written to the stored row before the listing loads, so the about tab
        // can show them.
        g.addProperty("description", "<p>Tracer tests, spring monitoring and recharge estimates for karst aquifers.</p>");
        g.addProperty("website", "karst.test");
        g.addProperty("phone", "0301234567");
        g.addProperty("address", "Berlin, Germany");
        signIn(MARIA);
        GroupListingActivity listing = listing();
        // The account is not a member, so the group's card offers the join button.
        assertEquals(View.VISIBLE, row(listing, R.id.groups_recycler_view, "Karst Hydrology Circle")
                .findViewById(R.id.group_join_btn).getVisibility());
        tap(listing, "Karst Hydrology Circle");
        GroupActivity screen = open(nextStarted(listing));
        // The summary line joins category, membership type and member count; the 1 is the admin
        // created by group().
        assertTrue(shows(screen, "Technical Committee | Open | 1 members"));
        assertTrue(shows(screen, "Germany"));
        // The long description is shown cut short, with a "Read more" link.
        assertTrue(shows(screen, "Tracer tests, spring monitoring and recharge estimates for k..."));
        assertTrue(shows(screen, "Read more"));
        assertTrue(shows(screen, "board@2.test"));
        assertTrue(shows(screen, "0301234567"));
        assertTrue(shows(screen, "Berlin, Germany"));
        // A non-member sees join in the action bar but neither edit nor delete.
        assertTrue(menuShows(screen, R.id.join_group_btn));
        assertFalse(menuShows(screen, R.id.edit_profile_btn));
        assertFalse(menuShows(screen, R.id.del_item_btn));
        for (int i = 1; i < 4; i++) assertTrue(tabShown(screen, i));
        TabHost tabs = screen.findViewById(R.id.tabHost);
        // Visiting each tab in turn creates its fragment; idling lets those transactions finish
        // before the fragments are looked up.
        tabs.setCurrentTab(1);
        tabs.setCurrentTab(2);
        tabs.setCurrentTab(3);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.group_discussions_fragment) != null);
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.profile_activity_fragment) != null);
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.profile_albums_fragment) != null);
    }

    @Test
    public void closedGroupShowsOnlyAboutToOutsiders() throws Exception {
        int id = group("Board of Examiners", 2, "closed", 2);
        signIn(MARIA);
        GroupActivity screen = groupScreen(id);
        assertTrue(shows(screen, "Board Level Committee | Closed | 1 members"));
        // An outsider to a closed group sees none of the tabs after the about tab.
        for (int i = 1; i < 4; i++) assertFalse(tabShown(screen, i));
    }

    @Test
    public void changeGroupPictureAsAdmin() throws Exception {
        int id = group("Alpine Slopes", 5, "open", 1);
        signIn(MARIA);
        GroupActivity screen = groupScreen(id);
        menu(screen, R.id.edit_profile_picture_btn);
        Intent pick = nextStarted(screen);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A real 300 by 200 PNG is written, so the crop step has a decodable image.
        java.io.File picture = new java.io.File(screen.getCacheDir(), "slope.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
            android.graphics.Bitmap.createBitmap(300, 200, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picture)));
        Intent crop = nextStarted(screen);
        // The cropper activity is run on the crop intent, and its own result is handed back to the
        // group screen.
        Activity cropper = org.robolectric.Robolectric.buildActivity(com.theartofdev.edmodo.cropper.CropImageActivity.class, crop).setup().get();
        shadowOf(screen).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        waitUntil(() -> shows(screen, "Group photo Updated!"));
        assertTrue(server.store.get("groups", id).has("photo_path"));
    }

    @Test
    public void joinAndLeaveAnOpenGroup() throws Exception {
        int id = group("Karst Hydrology Circle", 7, "open", 2);
        signIn(MARIA);
        GroupActivity screen = groupScreen(id);
        // Joining an open group is accepted immediately, and the local User records the join.
        menu(screen, R.id.join_group_btn);
        answer(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> shows(screen, "Membership Accepted"));
        assertEquals("accepted", membership(id, "profile", 1).get("status").getAsString());
        assertTrue(User.getInstance().getGroupJoinedIds().contains(id));
        assertTrue(menuShows(screen, R.id.leave_group_btn));
        assertFalse(menuShows(screen, R.id.join_group_btn));
        // Clearing the shown crouton lets the next message appear instead of waiting in the queue
        // behind it.
        Crouton.cancelAllCroutons();
        menu(screen, R.id.leave_group_btn);
        answer(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> shows(screen, "Removal successful"));
        assertNull(membership(id, "profile", 1));
        assertFalse(User.getInstance().getGroupJoinedIds().contains(id));
        assertTrue(menuShows(screen, R.id.join_group_btn));
    }

    @Test
    public void closedGroupKeepsTheRequestPendingUntilCancelled() throws Exception {
        // Closed group: the request stays pending, the User lists it as pending, and tab 1 stays
        // hidden.
        int id = group("Board of Examiners", 2, "closed", 2);
        signIn(MARIA);
        GroupActivity screen = groupScreen(id);
        menu(screen, R.id.join_group_btn);
        answer(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> shows(screen, "Membership Pending"));
        assertEquals("pending", membership(id, "profile", 1).get("status").getAsString());
        assertTrue(User.getInstance().getGroupPendingIds().contains(id));
        assertFalse(tabShown(screen, 1));
        Crouton.cancelAllCroutons();
        // While pending, the action bar offers contact_pending_btn, which withdraws the request.
        menu(screen, R.id.contact_pending_btn);
        answer(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> shows(screen, "Join Request removed"));
        assertNull(membership(id, "profile", 1));
        assertFalse(User.getInstance().getGroupPendingIds().contains(id));
    }

    @Test
    public void aGroupThatCannotBeLoadedOrJoinedLeavesNoLoadingDialog() throws Exception {
        int id = group("Karst Hydrology Circle", 7, "open", 2);
        signIn(MARIA);
        GroupActivity screen = groupScreen(id);
        // The admin, profile 2, deletes the group through the API after the screen has loaded, so
        // the join request finds nothing.
        api(2, "DELETE", "groups/" + id, null);
        menu(screen, R.id.join_group_btn);
        answer(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> "Group not found.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        ShadowToast.reset();
        // Opening the deleted group gives the same toast, and no loading dialog remains.
        open(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), GroupActivity.class).putExtra("groupId", id));
        waitUntil(() -> "Group not found.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void pageJoinsAGroupFromItsCard() throws Exception {
        int id = group("Tunnel Committee", 7, "open", 2);
        signIn(MARIA);
        GroupListingActivity listing = listing();
        menu(listing, R.id.use_as_btn);
        android.support.v7.app.AlertDialog useAs = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Choosing item 1 of the use_as list switches to acting as the page; listing() then
        // reopens the list in that role.
        useAs.getListView().performItemClick(null, 1, 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        GroupListingActivity asPage = listing();
        row(asPage, R.id.groups_recycler_view, "Tunnel Committee").findViewById(R.id.group_join_btn).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> shows(asPage, "Membership Accepted"));
        // The membership is written for the page with id 1, while the account's own profile gets
        // none.
        assertEquals("accepted", membership(id, "page", 1).get("status").getAsString());
        assertNull(membership(id, "profile", 1));
        // The current entity, cast to Page, records the joined group locally, and the card now
        // offers leave.
        assertTrue(((com.telsafen.geoworld.models.Page) com.telsafen.geoworld.helpers.ConstantValuesHelper.getCurrentEntity())
                .getGroupsJoinedIds().contains(id));
        assertEquals(View.VISIBLE, row(asPage, R.id.groups_recycler_view, "Tunnel Committee")
                .findViewById(R.id.group_leave_btn).getVisibility());
    }

    /** Taps the map where the marker of the place stands (camera at 0,0, zoom 2; 32dp markers). */
    private static void tapMarker(MapView map, double lat, double lng) {
        float density = map.getResources().getDisplayMetrics().density;
        // The world is 256 pixels wide per tile at zoom 0, doubling per zoom level: 256 × density
        // × 4 at zoom 2.
        double world = 256 * density * 4, sin = Math.sin(Math.toRadians(lat));
        // Longitude maps linearly. With density 1, lng 13.3777 gives (193.3777/360 − 0.5) × 1024,
        // about 38 px right of centre.
        float x = (float) (map.getWidth() / 2.0 + ((lng + 180) / 360 - 0.5) * world);
        // Latitude uses the Mercator formula. With density 1, lat 52.5163 gives about 176 px above
        // centre, and 16dp more reaches the middle of a bottom-anchored 32dp marker.
        float y = (float) (map.getHeight() / 2.0 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI) * world) - 16 * density;
        // A down and an up at the same point and time make a tap.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    // Depth-first search of the view tree for the first MapView; returns null when there is none.
    private static MapView mapOf(View view) {
        if (view instanceof MapView) return (MapView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                MapView found = mapOf(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void membersOnAMapOpenTheirProfileOrPage() throws Exception {
        // Profile 3 administers the group, profile 1 and page 2 are accepted members, and profile
        // 2's request is pending.
        int id = group("Geohazards Network", 7, "open", 3);
        member(id, "profile", 1, "accepted");
        member(id, "page", 2, "accepted");
        member(id, "profile", 2, "pending");
        signIn(MARIA);
        GroupActivity screen = groupScreen(id);
        // Tapping the intro as a plain member opens the members screen, with its map.
        screen.findViewById(R.id.intro).performClick();
        GroupMembersActivity members = open(nextStarted(screen));
        waitUntil(() -> members.findViewById(R.id.map_layout).getVisibility() == View.VISIBLE);
        MapView map = mapOf(members.getWindow().getDecorView());
        tapMarker(map, 52.5163, 13.3777);
        // The marker's info window shows the page's name; clicking the map's last child then opens
        // PageActivity for page 2.
        assertTrue(shows(members, "Geoscience Society of Berlin"));
        map.getChildAt(map.getChildCount() - 1).performClick();
        Intent page = nextStarted(members);
        assertEquals(PageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(2, page.getIntExtra("pageId", 0));
        // The second marker belongs to profile 1, and its info window opens ProfileActivity with
        // userId 1.
        tapMarker(map, 45.764, 4.8357);
        assertTrue(shows(members, "Maria Lopez"));
        map.getChildAt(map.getChildCount() - 1).performClick();
        Intent profile = nextStarted(members);
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(1, profile.getIntExtra("userId", 0));
    }

    /** Maria's closed board, with two pending requests and an accepted page, opened on its member management. */
    private GroupMembershipManagementActivity boardManagement(int id) throws Exception {
        // The caller passes a group administered by profile 1, so MARIA manages it.
        member(id, "profile", 2, "pending");
        member(id, "profile", 3, "pending");
        member(id, "page", 2, "accepted");
        signIn(MARIA);
        GroupActivity screen = groupScreen(id);
        screen.findViewById(R.id.intro).performClick();
        // For the admin, tapping the intro asks first; the positive answer opens membership
        // management.
        answer(DialogInterface.BUTTON_POSITIVE);
        GroupMembershipManagementActivity management = open(nextStarted(screen));
        // 4 rows: the admin, the two pending requests and the accepted page.
        waitUntil(() -> rows(management, R.id.memberships_recycler_view) == 4);
        return management;
    }

    @Test
    public void approveRejectAndRemoveMembers() throws Exception {
        int id = group("Board of Examiners", 2, "closed", 1);
        GroupMembershipManagementActivity management = boardManagement(id);
        row(management, R.id.memberships_recycler_view, "Jonas Weber").findViewById(R.id.membership_accept_btn).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // Accepting turns profile 2's pending row into an accepted one.
        waitUntil(() -> shows(management, "Member has been accepted to the group"));
        assertEquals("accepted", membership(id, "profile", 2).get("status").getAsString());
        Crouton.cancelAllCroutons();
        row(management, R.id.memberships_recycler_view, "Elena Petrou").findViewById(R.id.membership_reject_btn).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> shows(management, "Member request rejected from joining the group"));
        // Rejecting deletes profile 3's pending row outright.
        assertNull(membership(id, "profile", 3));
        Crouton.cancelAllCroutons();
        row(management, R.id.memberships_recycler_view, "Geoscience Society of Berlin").findViewById(R.id.membership_remove_btn).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> shows(management, "Member has been removed from group"));
        assertNull(membership(id, "page", 2));
        // Removing the page leaves 2 rows: the admin and the newly accepted profile 2.
        assertEquals(2, rows(management, R.id.memberships_recycler_view));
    }

    @Test
    public void aGroupCardReboundToOtherGroupsShowsOnlyTheirMembershipButton() throws Exception {
        // Four groups, one for each card state: one run by the account, one joined, one pending,
        // and one it has no link to.
        group("Tunnel Committee", 7, "open", 1);
        member(group("Seismic Network", 7, "open", 2), "profile", 1, "accepted");
        member(group("Board of Examiners", 7, "closed", 2), "profile", 1, "pending");
        group("Karst Hydrology Circle", 7, "open", 2);
        signIn(MARIA);
        GroupListingActivity listing = listing();
        Spinner spinner = listing.findViewById(R.id.groups_spinner);
        // Position 8 is the category all four groups share.
        spinner.setSelection(8);
        assertEquals("Technical Committee", spinner.getSelectedItem());
        waitUntil(() -> rows(listing, R.id.groups_recycler_view) == 4);
        RecyclerView rv = list(listing, R.id.groups_recycler_view);
        // The card bound to the group the account runs is the one rebound below.
        RecyclerView.ViewHolder card = rv.getChildViewHolder(row(listing, R.id.groups_recycler_view, "Tunnel Committee"));
        String[] groups = {"Seismic Network", "Board of Examiners", "Karst Hydrology Circle", "Tunnel Committee"};
        // buttons[i] is the one button expected for groups[i]; the others must be hidden.
        int[] buttons = {R.id.group_leave_btn, R.id.group_pending_btn, R.id.group_join_btn, R.id.group_options_btn};
        int[] positions = new int[4];
        for (int i = 0; i < 4; i++) positions[i] = rv.getChildAdapterPosition(row(listing, R.id.groups_recycler_view, groups[i]));
        // Scrolling rebinds the card of the group Maria runs to each other group in turn, and back.
        for (int i = 0; i < 4; i++) {
            rv.getAdapter().bindViewHolder(card, positions[i]);
            for (int button : buttons) {
                // The group name is the assertion message, so a failure says which group's binding
                // left a wrong button visible.
                assertEquals(groups[i], button == buttons[i], card.itemView.findViewById(button).isShown());
            }
        }
    }

    /** Taps a button of a member's row and confirms; before the answer, scrolling gives the row to another member. */
    private static void tapThenScroll(Activity management, String member, int button, String other) {
        // The holder is taken before the tap, then rebound to another member's position before the
        // server answers, so the reply must act on the member tapped.
        RecyclerView rv = list(management, R.id.memberships_recycler_view);
        RecyclerView.ViewHolder card = rv.getChildViewHolder(row(management, R.id.memberships_recycler_view, member));
        card.itemView.findViewById(button).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        rv.getAdapter().bindViewHolder(card, rv.getChildAdapterPosition(row(management, R.id.memberships_recycler_view, other)));
        // Relaying out restores the rows after the manual bind.
        rv.requestLayout();
        list(management, R.id.memberships_recycler_view);
    }

    @Test
    public void memberRowsReboundOrScrolledDuringARequestKeepToTheirMembers() throws Exception {
        GroupMembershipManagementActivity management = boardManagement(group("Board of Examiners", 2, "closed", 1));
        RecyclerView rv = list(management, R.id.memberships_recycler_view);
        View jonas = row(management, R.id.memberships_recycler_view, "Jonas Weber");
        RecyclerView.ViewHolder card = rv.getChildViewHolder(jonas);
        int jonasAt = rv.getChildAdapterPosition(jonas);
        int societyAt = rv.getChildAdapterPosition(row(management, R.id.memberships_recycler_view, "Geoscience Society of Berlin"));
        int elenaAt = rv.getChildAdapterPosition(row(management, R.id.memberships_recycler_view, "Elena Petrou"));
        int[] buttons = {R.id.membership_accept_btn, R.id.membership_reject_btn, R.id.membership_remove_btn};

        // Jonas's request row, rebound to the accepted society and then to Elena's request (she has no intro).
        rv.getAdapter().bindViewHolder(card, societyAt);
        for (int button : buttons) assertEquals(button == R.id.membership_remove_btn, card.itemView.findViewById(button).isShown());
        rv.getAdapter().bindViewHolder(card, elenaAt);
        for (int button : buttons) assertEquals(button != R.id.membership_remove_btn, card.itemView.findViewById(button).isShown());
        // Profile 3 has no intro, so a rebound row must clear the text left by the previous
        // member.
        assertEquals("", ((android.widget.TextView) card.itemView.findViewById(R.id.contact_membership_intro)).getText().toString());
        // Binding back to profile 2's position restores the holder before the requests.
        rv.getAdapter().bindViewHolder(card, jonasAt);

        tapThenScroll(management, "Elena Petrou", R.id.membership_reject_btn, "Geoscience Society of Berlin");
        waitUntil(() -> shows(management, "Member request rejected from joining the group"));
        list(management, R.id.memberships_recycler_view);
        // The reject removed profile 3's row even though its holder had been given to the page,
        // and the page's row stays.
        assertFalse(shows(management, "Elena Petrou"));
        assertTrue(shows(management, "Geoscience Society of Berlin"));
        Crouton.cancelAllCroutons();
        tapThenScroll(management, "Geoscience Society of Berlin", R.id.membership_remove_btn, "Jonas Weber");
        waitUntil(() -> shows(management, "Member has been removed from group"));
        list(management, R.id.memberships_recycler_view);
        assertFalse(shows(management, "Geoscience Society of Berlin"));
        // Likewise, the removal took the page's row, and profile 2's row remains.
        assertTrue(shows(management, "Jonas Weber"));
    }

    @Test
    public void addAndRemoveGroupAdmins() throws Exception {
        int id = group("Alpine Slopes", 5, "open", 1);
        member(id, "profile", 2, "accepted");
        signIn(MARIA);
        GroupListingActivity listing = listing();
        row(listing, R.id.groups_recycler_view, "Alpine Slopes").findViewById(R.id.group_options_btn).performClick();
        // The options button's dialog opens admin editing for the group, with its id in the
        // group_id extra.
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent admins = nextStarted(listing);
        assertEquals(id, admins.getIntExtra("group_id", 0));
        GroupAdminsEditActivity edit = open(admins);
        // The one row is profile 2, the only non-admin member.
        waitUntil(() -> rows(edit, R.id.contacts_recycler_view) == 1);
        ViewGroup buttons = row(edit, R.id.contacts_recycler_view, "Jonas Weber").findViewById(R.id.btn_LinearLayout);
        // The last button in the row's button bar adds an admin; after the change the same slot
        // removes one.
        buttons.getChildAt(buttons.getChildCount() - 1).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> shows(edit, "New Admin Added!"));
        assertTrue(membership(id, "profile", 2).get("is_admin").getAsBoolean());
        Crouton.cancelAllCroutons();
        buttons.getChildAt(buttons.getChildCount() - 1).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> shows(edit, "Admin removed."));
        assertFalse(membership(id, "profile", 2).get("is_admin").getAsBoolean());
    }

    @Test
    public void groupEditScreenOpensWithItsInfoAndSettingsTabs() throws Exception {
        signIn(MARIA);
        GroupEditActivity edit = open(GroupEditActivity.class);
        assertTrue(shows(edit, "Group information"));
        // Switching the bottom navigation to settings swaps the information section for the
        // settings section.
        edit.findViewById(R.id.navigation_settings).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shows(edit, "Group settings"));
        assertFalse(shows(edit, "Group information"));
    }
}
