/*
 * Covers the publications flow. On AddPublicationsActivity the tests search the catalogue, tick
 * results and store them with the check item, which sends the user back to the profile. On the
 * profile's publications section, index 4, a card is deleted through a confirmation dialog. Two
 * tests rebind a recycled row to another position to show that ticks, expanded details and titles
 * follow the publication rather than the view. A tapped link that no app can open must produce a
 * toast. Results are read through rows(), which lays out the RecyclerView, and checked against
 * server.store.
 */
package com.telsafen.geoworld.profile;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.support.v7.widget.SearchView;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.telsafen.geoworld.R;
import com.telsafen.geoworld.activities.AddPublicationsActivity;
import com.telsafen.geoworld.activities.ProfileActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Publications: search the catalogue, store the ticked ones, delete from the card. */
public class PublicationsTest extends ProfileTestBase {

    @Test
    public void tickedResultsAreStoredAndOneIsDeletedFromItsCard() throws Exception {
        signIn("maria.lopez@geoworld.test");
        ProfileActivity profile = openProfile(1);
        // Index 4 of the section spinner lists publications, and the owner's add button appears
        // only once that section has loaded.
        showSection(profile, 4);
        waitUntil(() -> profile.findViewById(R.id.techbio_add_btn).isShown());
        profile.findViewById(R.id.techbio_add_btn).performClick();
        AddPublicationsActivity add = open(nextStarted(profile));
        // The search opens filled in with the profile owner's full name.
        assertEquals("Maria Lopez", ((SearchView) add.findViewById(R.id.publications_search_view)).getQuery().toString());

        add.findViewById(R.id.search_btn).performClick();
        RecyclerView results = add.findViewById(R.id.publications_recycler_view);
        // The default query returns five results.
        waitUntil(() -> results.getAdapter().getItemCount() == 5);
        List<View> rows = rows(results);
        // The first and third rows are ticked and their titles kept, because the order of the
        // stored cards is not fixed.
        rows.get(0).findViewById(R.id.publications_checkbox).performClick();
        rows.get(2).findViewById(R.id.publications_checkbox).performClick();
        List<String> ticked = new ArrayList<>();
        ticked.add(title(rows.get(0)));
        ticked.add(title(rows.get(2)));
        shadowOf(add).clickMenuItem(R.id.check_btn);

        // Saving starts the profile again with a "Publications added" extra, which
        // openProfile(next) then opens.
        Intent next = nextStarted(add);
        assertEquals("Publications added", next.getStringExtra("techbioUpdate"));
        ProfileActivity back = openProfile(next);
        waitUntil(() -> shows(back, "Publications added"));
        showSection(back, 4);
        RecyclerView section = back.findViewById(R.id.techbio_recycler_view);
        waitUntil(() -> section.getVisibility() == View.VISIBLE && section.getAdapter().getItemCount() == 2);
        List<View> cards = rows(section);
        // Either order of the two cards is accepted.
        assertTrue(ticked.contains(title(cards.get(0))) && ticked.contains(title(cards.get(1))));
        // Cards on the profile hide the checkbox that search results show.
        assertFalse(cards.get(0).findViewById(R.id.publications_checkbox).isShown());

        // The second card's title is kept so the test can check that only the first card is
        // removed.
        String kept = title(cards.get(1));
        cards.get(0).findViewById(R.id.publication_del_btn).performClick();
        assertEquals("Are you sure you want to delete this publication?", dialogMessage());
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> shows(back, "Item deleted") && section.getAdapter().getItemCount() == 1);
        assertEquals(kept, title(rows(section).get(0)));
        assertEquals(1, server.store.all("publications").size());
    }

    @Test
    public void searchPagesByOffsetAndEmptyChoicesSendNothing() throws Exception {
        signIn("maria.lopez@geoworld.test");
        AddPublicationsActivity add = open(new Intent(org.robolectric.RuntimeEnvironment.getApplication(),
                AddPublicationsActivity.class));
        SearchView search = add.findViewById(R.id.publications_search_view);
        // Only the main looper is idled here, not waited on, so the no-results text must appear
        // for the empty query right away.
        search.setQuery("", false);
        add.findViewById(R.id.search_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(add.findViewById(R.id.no_results_text).isShown());

        ((Spinner) add.findViewById(R.id.field_spinner)).setSelection(2);
        // With the third field option and this query, a first page of ten results comes back.
        search.setQuery("10.5555", false);
        add.findViewById(R.id.search_btn).performClick();
        RecyclerView results = add.findViewById(R.id.publications_recycler_view);
        waitUntil(() -> results.getAdapter().getItemCount() == 10);
        assertFalse(add.findViewById(R.id.no_results_text).isShown());
        // Laying out the list reaches its end, and the count then growing from 10 to 12 shows that
        // a next page was fetched by offset.
        rows(results);
        waitUntil(() -> results.getAdapter().getItemCount() == 12);

        // With nothing ticked, the check item must start no activity and store nothing; settle
        // gives any request time to arrive first.
        shadowOf(add).clickMenuItem(R.id.check_btn);
        settle();
        assertNull(shadowOf(add).getNextStartedActivity());
        assertTrue(server.store.all("publications").isEmpty());
    }

    /** A result row drawn again for another result, as scrolling does, shows that result; a link no app opens is said. */
    @Test
    public void aResultRowBoundAgainKeepsTheTickOfItsFormerPublication() throws Exception {
        signIn("maria.lopez@geoworld.test");
        AddPublicationsActivity add = open(new Intent(org.robolectric.RuntimeEnvironment.getApplication(),
                AddPublicationsActivity.class));
        add.findViewById(R.id.search_btn).performClick();
        RecyclerView results = add.findViewById(R.id.publications_recycler_view);
        waitUntil(() -> results.getAdapter().getItemCount() == 5);
        // The first row is ticked and its details expanded before it is reused, so all of that
        // state is in place when it is rebound.
        View row = rows(results).get(0);
        String ticked = title(row);
        row.findViewById(R.id.publications_checkbox).performClick();
        row.findViewById(R.id.publications_details_btn).performClick();
        // checkActivities(true) makes starting an activity that nothing resolves fail, which leads
        // the link tap to the "No app can open this link" toast.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).checkActivities(true);
        row.findViewById(R.id.publications_href).performClick();
        assertEquals("No app can open this link", ShadowToast.getTextOfLatestToast());

        // Rebinding the same holder to position 1 copies what recycling does; the tick, the
        // expanded description and the "More" label must come from the new result.
        results.getAdapter().bindViewHolder(results.getChildViewHolder(row), 1);
        assertFalse(((CheckBox) row.findViewById(R.id.publications_checkbox)).isChecked());
        assertFalse(row.findViewById(R.id.publications_description).isShown());
        assertEquals("More", ((TextView) row.findViewById(R.id.publications_details_btn)).getText().toString());
        // The save still stores the publication that was ticked first, so the tick belongs to that
        // publication, not to the reused view.
        shadowOf(add).clickMenuItem(R.id.check_btn);
        assertEquals("Publications added", nextStarted(add).getStringExtra("techbioUpdate"));
        assertEquals(ticked, server.store.all("publications").get(0).get("title").getAsString());
    }

    /** A publication card of the profile drawn again for another one shows that one's state; a link no app opens is said. */
    @Test
    public void aProfilePublicationCardBoundAgainShowsItsOwnDetails() throws Exception {
        // Two publications are stored for user 1 through the API rather than the UI; only the
        // first has a link.
        api(1, "POST", "users/1/publications/store", "{\"publications\":[{\"title\":\"Karst springs\",\"year\":\"2011\","
                + "\"href\":\"https://doi.org/10.5555/geo.2011.001\",\"description\":\"Tracer tests.\"},"
                + "{\"title\":\"Cave maps\",\"year\":\"2009\",\"description\":\"Survey of the Jura caves.\"}]}");
        signIn("maria.lopez@geoworld.test");
        ProfileActivity profile = openProfile(1);
        showSection(profile, 4);
        RecyclerView section = profile.findViewById(R.id.techbio_recycler_view);
        waitUntil(() -> section.getVisibility() == View.VISIBLE && section.getAdapter().getItemCount() == 2);
        View card = rows(section).get(0);
        card.findViewById(R.id.publications_details_btn).performClick();
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).checkActivities(true);
        card.findViewById(R.id.publications_href).performClick();
        card.performClick();
        // Two toasts are expected from the link tap and the card tap, and the last one says that
        // no app opens the link.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("No app can open this link", ShadowToast.getTextOfLatestToast());

        // Rebinding the expanded first card to position 1 must show the second publication's title
        // with its details collapsed.
        section.getAdapter().bindViewHolder(section.getChildViewHolder(card), 1);
        assertEquals("Cave maps", title(card));
        assertFalse(card.findViewById(R.id.publications_description).isShown());
        assertEquals("More", ((TextView) card.findViewById(R.id.publications_details_btn)).getText().toString());
    }

    private static String title(View card) {
        return ((TextView) card.findViewById(R.id.publication_title)).getText().toString();
    }
}
