package com.telsafen.geoworld.profile;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.support.v7.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.telsafen.geoworld.R;
import com.telsafen.geoworld.activities.AddPublicationsActivity;
import com.telsafen.geoworld.activities.ProfileActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J27 publications: search the catalogue, store the ticked ones, delete from the card. */
public class PublicationsTest extends ProfileJobTest {

    @Test
    public void tickedResultsAreStoredAndOneIsDeletedFromItsCard() throws Exception {
        signIn("maria.lopez@geoworld.test");
        ProfileActivity profile = openProfile(1);
        showSection(profile, 4);
        waitUntil(() -> profile.findViewById(R.id.techbio_add_btn).isShown());
        profile.findViewById(R.id.techbio_add_btn).performClick();
        AddPublicationsActivity add = open(nextStarted(profile));
        assertEquals("Maria Lopez", ((SearchView) add.findViewById(R.id.publications_search_view)).getQuery().toString());

        add.findViewById(R.id.search_btn).performClick();
        RecyclerView results = add.findViewById(R.id.publications_recycler_view);
        waitUntil(() -> results.getAdapter().getItemCount() == 5);
        List<View> rows = rows(results);
        rows.get(0).findViewById(R.id.publications_checkbox).performClick();
        rows.get(2).findViewById(R.id.publications_checkbox).performClick();
        List<String> ticked = new ArrayList<>();
        ticked.add(title(rows.get(0)));
        ticked.add(title(rows.get(2)));
        shadowOf(add).clickMenuItem(R.id.check_btn);

        Intent next = nextStarted(add);
        assertEquals("Publications added", next.getStringExtra("techbioUpdate"));
        ProfileActivity back = openProfile(next);
        waitUntil(() -> shows(back, "Publications added"));
        showSection(back, 4);
        RecyclerView section = back.findViewById(R.id.techbio_recycler_view);
        waitUntil(() -> section.getVisibility() == View.VISIBLE && section.getAdapter().getItemCount() == 2);
        List<View> cards = rows(section);
        assertTrue(ticked.contains(title(cards.get(0))) && ticked.contains(title(cards.get(1))));
        assertFalse(cards.get(0).findViewById(R.id.publications_checkbox).isShown());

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
        search.setQuery("", false);
        add.findViewById(R.id.search_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(add.findViewById(R.id.no_results_text).isShown());

        ((Spinner) add.findViewById(R.id.field_spinner)).setSelection(2);
        search.setQuery("10.5555", false);
        add.findViewById(R.id.search_btn).performClick();
        RecyclerView results = add.findViewById(R.id.publications_recycler_view);
        waitUntil(() -> results.getAdapter().getItemCount() == 10);
        assertFalse(add.findViewById(R.id.no_results_text).isShown());
        rows(results);
        waitUntil(() -> results.getAdapter().getItemCount() == 12);

        shadowOf(add).clickMenuItem(R.id.check_btn);
        settle();
        assertNull(shadowOf(add).getNextStartedActivity());
        assertTrue(server.store.all("publications").isEmpty());
    }

    private static String title(View card) {
        return ((TextView) card.findViewById(R.id.publication_title)).getText().toString();
    }
}
