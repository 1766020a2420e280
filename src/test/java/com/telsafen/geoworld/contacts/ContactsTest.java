/*
 * Tests contact requests between users and pages from four places: the profile menu, the contacts
 * tab in MainActivity, directory result cards, and another user's contacts listing. Each test
 * seeds connection records with connect, signs in, and acts through menu items, card buttons and
 * confirmation dialogs. It then waits for a toast or a list count, and checks both the visible
 * buttons and the connections store. assertOnlyConnectionItem and assertButtons check every item
 * of their fixed sets each time, so an extra visible button fails just as a missing one does.
 * switchUser changes the signed-in user in the middle of a test to look at the other side of the
 * same request.
 */
package com.telsafen.geoworld.contacts;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.telsafen.geoworld.R;
import com.telsafen.geoworld.activities.ContactsListingActivity;
import com.telsafen.geoworld.activities.DirectoryResultsActivity;
import com.telsafen.geoworld.activities.MainActivity;
import com.telsafen.geoworld.activities.ProfileActivity;
import com.telsafen.geoworld.profile.ProfileTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static com.telsafen.geoworld.backend.BackendServer.str;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My contacts, send a request, answer, withdraw or remove it, someone's contacts. */
public class ContactsTest extends ProfileTestBase {

    /**
     * These are the profile menu's connection items; at most one of them is expected to show at a
     * time.
     */
    private static final int[] CONNECTION_ITEMS = {R.id.add_contact_btn, R.id.contact_pending_btn,
            R.id.contact_accept_btn, R.id.contact_remove_btn};

    @Test
    public void requestFromTheProfileMenuIsAcceptedThenRemovedAndCountsFollow() throws Exception {
        signIn("maria.lopez@geoworld.test");
        ProfileActivity jonas = openProfile(2);
        // The menu item appears only after the profile's connection state has loaded, hence the
        // wait.
        waitUntil(() -> menuShows(jonas, R.id.add_contact_btn));
        shadowOf(jonas).clickMenuItem(R.id.add_contact_btn);
        waitUntil(() -> shows(jonas, "Contact request was sent"));
        // After sending, the add item gives way to pending alone.
        assertOnlyConnectionItem(jonas, R.id.contact_pending_btn);

        switchUser("jonas.weber@geoworld.test");
        ProfileActivity maria = openProfile(1);
        waitUntil(() -> menuShows(maria, R.id.contact_accept_btn));
        shadowOf(maria).clickMenuItem(R.id.contact_accept_btn);
        waitUntil(() -> shows(maria, "Contact added!"));
        assertOnlyConnectionItem(maria, R.id.contact_remove_btn);
        // The count is read from a freshly opened profile, so it reflects the server after the
        // accept.
        assertEquals("1", count(openProfile(1)));

        shadowOf(maria).clickMenuItem(R.id.contact_remove_btn);
        assertEquals("Are you sure you want to remove this contact?", dialogMessage());
        // Removing goes through a confirmation dialog, and its positive button confirms.
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> shows(maria, "Contact removed"));
        assertOnlyConnectionItem(maria, R.id.add_contact_btn);
        // After the removal, the reopened profile counts 0 and the add item is back.
        assertEquals("0", count(openProfile(1)));
    }

    @Test
    public void contactsTabListsContactsAndRequestsWithTheirButtons() throws Exception {
        connect(3, "profile", 2, "accepted");
        connect(1, "profile", 2, "pending");
        connect(2, "page", 1, "pending");
        signIn("jonas.weber@geoworld.test");
        MainActivity main = open(MainActivity.class);
        main.findViewById(R.id.main_navigation_contacts).performClick();
        // The default spinner position lists accepted contacts only, so 1 row.
        RecyclerView list = waitForList(main, 1);
        View elena = rows(list).get(0);
        assertEquals("Elena Petrou", name(elena));
        assertButtons(elena, R.id.contact_remove_btn);

        ((Spinner) main.findViewById(R.id.contacts_status_spinner)).setSelection(1);
        List<View> pending = rows(waitForList(main, 2));
        View maria = row(pending, "Maria Lopez"), page = row(pending, "Terra Drilling SA");
        // An incoming request offers accept and reject and shows a timestamp. The request to the
        // page offers only forget.
        assertButtons(maria, R.id.contact_accept_btn, R.id.contact_reject_btn);
        assertTrue(maria.findViewById(R.id.contact_timestamp).isShown());
        assertButtons(page, R.id.contact_forget_btn);

        maria.findViewById(R.id.contact_accept_btn).performClick();
        assertEquals("Are you sure you want to accept this request?", dialogMessage());
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        // Accepting moves the request out of the pending list, taking it from 2 rows to 1.
        waitUntil(() -> shows(main, "Contact added!") && list(main).getAdapter().getItemCount() == 1);
        row(rows(list(main)), "Terra Drilling SA").findViewById(R.id.contact_forget_btn).performClick();
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> shows(main, "Request removed") && list(main).getAdapter().getItemCount() == 0);

        ((Spinner) main.findViewById(R.id.contacts_status_spinner)).setSelection(0);
        List<View> contacts = rows(waitForList(main, 2));
        assertButtons(row(contacts, "Maria Lopez"), R.id.contact_remove_btn);
        // Forgetting deletes the page connection record outright.
        assertNull(server.store.first("connections", c -> "page".equals(str(c, "to_type"))));
    }

    @Test
    public void rejectedRequestStaysPendingForItsSenderUntilWithdrawn() throws Exception {
        connect(1, "profile", 2, "pending");
        signIn("jonas.weber@geoworld.test");
        MainActivity main = open(MainActivity.class);
        main.findViewById(R.id.main_navigation_contacts).performClick();
        // The main looper is idled so that the tab's views exist before the spinner is set.
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) main.findViewById(R.id.contacts_status_spinner)).setSelection(1);
        rows(waitForList(main, 1)).get(0).findViewById(R.id.contact_reject_btn).performClick();
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> shows(main, "Request removed") && list(main).getAdapter().getItemCount() == 0);
        ProfileActivity maria = openProfile(1);
        // settle runs before the assertion because the expected state shows nothing, which
        // waitUntil cannot wait for.
        settle();
        // For the user who rejected it, the sender's profile shows no connection item at all.
        assertOnlyConnectionItem(maria, 0);

        switchUser("maria.lopez@geoworld.test");
        ProfileActivity jonas = openProfile(2);
        waitUntil(() -> menuShows(jonas, R.id.contact_pending_btn));
        // The sender still sees the request as pending.
        assertOnlyConnectionItem(jonas, R.id.contact_pending_btn);
        shadowOf(jonas).clickMenuItem(R.id.contact_pending_btn);
        // In the pending item's dialog, the negative button withdraws the request, and afterwards
        // no connection record is left.
        tapDialog(DialogInterface.BUTTON_NEGATIVE);
        waitUntil(() -> shows(jonas, "Request removed"));
        assertOnlyConnectionItem(jonas, R.id.add_contact_btn);
        assertNull(server.store.first("connections", c -> true));
    }

    @Test
    public void notificationAcceptAcceptsWhenTheProfileOpens() throws Exception {
        connect(1, "profile", 2, "pending");
        signIn("jonas.weber@geoworld.test");
        // The accept extra makes the profile accept the pending request as soon as it opens, with
        // no menu tap.
        ProfileActivity maria = open(new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)
                .putExtra("userId", 1).putExtra("accept", true).putExtra("notification_id", 7));
        waitUntil(() -> shows(maria, "Contact added!"));
        assertOnlyConnectionItem(maria, R.id.contact_remove_btn);
        assertEquals("accepted", str(server.store.first("connections", c -> true), "status"));
    }

    @Test
    public void directoryCardRemovesAContactAndSendsANewRequest() throws Exception {
        connect(1, "profile", 2, "accepted");
        signIn("maria.lopez@geoworld.test");
        // Type "individual" with empty expertise and industry arrays is the search these results
        // use here, and it finds the one contact.
        DirectoryResultsActivity results = open(new Intent(RuntimeEnvironment.getApplication(), DirectoryResultsActivity.class)
                .putExtra("type", "individual").putExtra("expertiseIds", new int[0]).putExtra("industryIds", new int[0]));
        RecyclerView list = results.findViewById(R.id.directory_results_recycler_view);
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        View jonas = rows(list).get(0);
        assertEquals("Jonas Weber", name(jonas));
        assertButtons(jonas, R.id.contact_remove_btn);

        jonas.findViewById(R.id.contact_remove_btn).performClick();
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> shows(results, "Contact removed"));
        // The card reference held from before updates in place, so the same view now shows only
        // the add button.
        assertButtons(jonas, R.id.contact_add_btn);

        jonas.findViewById(R.id.contact_add_btn).performClick();
        assertEquals("Are you sure you want to send a request to this contact?", dialogMessage());
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> shows(results, "Request sent."));
        // After sending, the card shows the pending button and the stored status is "pending".
        assertButtons(jonas, R.id.pending_btn);
        assertEquals("pending", str(server.store.first("connections", c -> true), "status"));
    }

    @Test
    public void aRequestCardReboundToAnotherRequestShowsOnlyItsButtonsAndDetails() throws Exception {
        connect(1, "profile", 2, "pending");
        connect(3, "profile", 2, "pending");
        connect(2, "page", 1, "pending");
        signIn("jonas.weber@geoworld.test");
        MainActivity main = open(MainActivity.class);
        main.findViewById(R.id.main_navigation_contacts).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) main.findViewById(R.id.contacts_status_spinner)).setSelection(1);
        // Three incoming or outgoing pending rows are listed: two from users and one for the page.
        RecyclerView list = waitForList(main, 3);
        List<View> pending = rows(list);
        RecyclerView.ViewHolder page = list.getChildViewHolder(row(pending, "Terra Drilling SA"));
        RecyclerView.ViewHolder maria = list.getChildViewHolder(row(pending, "Maria Lopez"));

        // Scrolling rebinds the page's card to Elena's request: she has no country and no about text.
        int pagePosition = page.getAdapterPosition();
        // bindViewHolder is called by hand to stand for recycling. The page's holder is bound to
        // the third user's request, which has no country or about text, so fields left from the
        // page's data must be hidden.
        list.getAdapter().bindViewHolder(page, list.getChildAdapterPosition(row(pending, "Elena Petrou")));
        // Only accept and reject may show, so the page's forget button must be cleared on rebind.
        assertButtons(page.itemView, R.id.contact_accept_btn, R.id.contact_reject_btn);
        assertFalse(page.itemView.findViewById(R.id.contact_country).isShown());
        assertFalse(page.itemView.findViewById(R.id.contact_about).isShown());
        // Binding the holder back to its own position leaves the list as it was before the next
        // step.
        list.getAdapter().bindViewHolder(page, pagePosition);

        // Maria's card, her request accepted, is reused for the page's request.
        maria.itemView.findViewById(R.id.contact_accept_btn).performClick();
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> shows(main, "Contact added!") && list.getAdapter().getItemCount() == 2);
        // The holder that showed the accepted request is bound to the page's request. Any
        // visibility or enabled state left by the accept must be reset, so forget shows and is
        // enabled and accept is gone.
        list.getAdapter().bindViewHolder(maria, list.getChildAdapterPosition(row(rows(list), "Terra Drilling SA")));
        View forget = maria.itemView.findViewById(R.id.contact_forget_btn);
        assertEquals(View.VISIBLE, forget.getVisibility());
        assertTrue(forget.isEnabled());
        assertEquals(View.GONE, maria.itemView.findViewById(R.id.contact_accept_btn).getVisibility());
    }

    @Test
    public void someonesContactsOpenFromTheirContactsCount() throws Exception {
        connect(1, "profile", 2, "accepted");
        connect(1, "page", 2, "accepted");
        connect(1, "page", 1, "pending");
        signIn("jonas.weber@geoworld.test");
        ProfileActivity maria = openProfile(1);
        // Only the two accepted connections count; the pending one does not.
        assertEquals("2", count(maria));
        maria.findViewById(R.id.contacts_count).performClick();
        // Tapping the count opens ContactsListingActivity for that profile.
        Intent next = nextStarted(maria);
        assertEquals(ContactsListingActivity.class.getName(), next.getComponent().getClassName());
        ContactsListingActivity listing = open(next);
        RecyclerView list = listing.findViewById(R.id.contacts_recycler_view);
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
        List<String> names = new ArrayList<>();
        for (View row : rows(list)) {
            names.add(name(row));
            // When viewing someone else's contacts, no row shows its button bar.
            assertFalse(row.findViewById(R.id.btn_LinearLayout).isShown());
        }
        assertTrue(names.contains("Jonas Weber") && names.contains("Geoscience Society of Berlin"));
    }

    private static String count(ProfileActivity profile) {
        // The count is compared as displayed text, for example "2".
        return ((TextView) profile.findViewById(R.id.contacts_count)).getText().toString();
    }

    /** The one connection item of the menu that shows (0: none). */
    private static void assertOnlyConnectionItem(ProfileActivity profile, int shown) {
        // Each assertion message is the item's resource entry name, so a failure names the item. A
        // shown value of 0 matches no id, so every item must then be hidden.
        for (int id : CONNECTION_ITEMS) {
            assertEquals(profile.getResources().getResourceEntryName(id), id == shown, menuShows(profile, id));
        }
    }

    /**
     * Every action button a contact card can carry. assertButtons expects all of those not listed
     * to be hidden.
     */
    private static final int[] CARD_BUTTONS = {R.id.contact_add_btn, R.id.contact_accept_btn, R.id.contact_remove_btn,
            R.id.contact_reject_btn, R.id.contact_forget_btn, R.id.pending_btn};

    private static void assertButtons(View card, int... shown) {
        List<Integer> expected = new ArrayList<>();
        for (int id : shown) expected.add(id);
        for (int id : CARD_BUTTONS) {
            // isShown is false when a parent is hidden too, so a button inside a hidden container
            // counts as not shown.
            assertEquals(card.getResources().getResourceEntryName(id), expected.contains(id), card.findViewById(id).isShown());
        }
    }

    private static RecyclerView list(MainActivity main) {
        return main.findViewById(R.id.contacts_recycler_view);
    }

    private static RecyclerView waitForList(MainActivity main, int count) {
        // The recycler view may not exist yet while the tab's content is still being built, hence
        // the null check before reading the count.
        waitUntil(() -> list(main) != null && list(main).getAdapter().getItemCount() == count);
        return list(main);
    }

    private static String name(View card) {
        return ((TextView) card.findViewById(R.id.contact_name)).getText().toString();
    }

    /**
     * A missing name throws right away, so a test fails at the lookup rather than later on a null
     * row.
     */
    private static View row(List<View> rows, String name) {
        for (View row : rows) if (name.equals(name(row))) return row;
        throw new AssertionError("no row " + name);
    }
}
