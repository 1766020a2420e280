/*
 * Tests the Nearby listing reached from the side menu. nearby taps the menu's second grid item,
 * checks that the place dialog ignores the back key, and answers it: positive for the device
 * location set by DirectoryTest.deviceAt, negative for the signed-in user's profile location.
 * NearbyListingActivity runs a search for each of its tabs, and tab waits for a tab's list to
 * fill, selects the tab and reads its card titles through DirectoryTest.names. When a search finds
 * nothing near, the screen falls back to the most networked or the latest entries and says so in a
 * toast, which the tests that move the profile to Sydney check.
 */
package com.telsafen.geoworld.directory;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.TabHost;

import com.google.gson.JsonParser;
import com.telsafen.geoworld.BackendTestBase;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.activities.MenuActivity;
import com.telsafen.geoworld.activities.NearbyListingActivity;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.telsafen.geoworld.directory.DirectoryTest.JONAS;
import static com.telsafen.geoworld.directory.DirectoryTest.MARIA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class NearbyTest extends BackendTestBase {

    /** From the side menu's Nearby item, with the place the user picks in its dialog. */
    private static NearbyListingActivity nearby(int button) throws Exception {
        MenuActivity menu = open(MenuActivity.class);
        GridView grid = menu.findViewById(R.id.menu_grid_view);
        // The adapter builds the item view at position 1, so performItemClick gives the grid a
        // real view with position 1 and id 1, as a tap would.
        View item = grid.getAdapter().getView(1, null, grid);
        grid.performItemClick(item, 1, 1);
        Dialog where = ShadowDialog.getLatestDialog();
        where.onBackPressed();
        // Back was just pressed and the dialog is still open, so the user has to choose one of its
        // buttons.
        assertTrue(where.isShowing());
        DirectoryTest.answer(button);
        // The chosen button starts NearbyListingActivity, which is opened from the intent the menu
        // started.
        return open(nextStarted(menu));
    }

    /** Nearby of Maria's profile location, moved to Sydney, where nothing of the directory is near. */
    private NearbyListingActivity nearbyOfMariaInSydney() throws Exception {
        // Profile 1 is the profile of MARIA, who signs in next. Giving it a location on the far
        // side of the world leaves the nearby searches without matches, which forces the
        // fallbacks.
        server.store.get("profiles", 1).add("location", JsonParser.parseString(
                "{\"label\": \"Sydney, Australia\", \"latitude\": -33.87, \"longitude\": 151.21}"));
        signIn(MARIA);
        // The negative button searches around the profile location, not around the device.
        return nearby(Dialog.BUTTON_NEGATIVE);
    }

    /** The card titles of a tab, once its search has answered with that many, as the user then taps it. */
    private static List<String> tab(NearbyListingActivity nearby, String tag, int titleId, int count) {
        TabHost tabs = nearby.findViewById(R.id.tabHost);
        RecyclerView list = list(nearby, tag);
        // The wait comes before the tab is selected, so the search has to fill the list on its
        // own. With a count of 0 the wait returns at once, and the list is read in whatever state
        // it has.
        waitUntil(() -> list.getAdapter().getItemCount() >= count);
        tabs.setCurrentTabByTag(tag);
        return DirectoryTest.names(list, titleId);
    }

    /** The list of a tab. */
    private static RecyclerView list(NearbyListingActivity nearby, String tag) {
        // The list is taken from the tab spec's content view through Robolectric's ShadowTabHost,
        // so it can be reached whichever tab is current.
        ShadowTabHost shadow = Shadow.extract(nearby.findViewById(R.id.tabHost));
        ShadowTabHost.ShadowTabSpec spec = Shadow.extract(shadow.getSpecByTag(tag));
        return (RecyclerView) spec.getContentView();
    }

    @Test
    public void peopleCompaniesNewsEventsAndJobsNearTheUser() throws Exception {
        signIn(JONAS);
        DirectoryTest.deviceAt(45.76, 4.84);
        NearbyListingActivity nearby = nearby(Dialog.BUTTON_POSITIVE);

        assertEquals("[Maria Lopez]", tab(nearby, "Individuals", R.id.contact_name, 1).toString());
        assertEquals("[Terra Drilling SA]", tab(nearby, "Companies", R.id.contact_name, 1).toString());
        assertEquals("[Lyon opens a new geotechnical laboratory]", tab(nearby, "News", R.id.geo_title, 1).toString());
        assertEquals("[Alpine Geohazards Workshop]", tab(nearby, "Events", R.id.geo_title, 1).toString());
        assertEquals("[Field geologist (m/f/d)]", tab(nearby, "Jobs", R.id.geo_title, 1).toString());
        // No toast means that none of the searches fell back to most networked or latest results.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tabsLookedAtBeforeTheirSearchesAnsweredShowTheirResults() throws Exception {
        signIn(JONAS);
        DirectoryTest.deviceAt(45.76, 4.84);
        NearbyListingActivity nearby;
        // The server answers only once the user has looked at the Individuals and News tabs.
        synchronized (server.store) {
            nearby = nearby(Dialog.BUTTON_POSITIVE);
            // With a count of 0, tab does not wait, so both lists are read while their searches
            // are still unanswered and show no cards.
            assertEquals("[]", tab(nearby, "Individuals", R.id.contact_name, 0).toString());
            assertEquals("[]", tab(nearby, "News", R.id.geo_title, 0).toString());
        }
        // Once the lock is released, the answers still reach the tabs that were opened while
        // empty.
        assertEquals("[Maria Lopez]", tab(nearby, "Individuals", R.id.contact_name, 1).toString());
        assertEquals("[Lyon opens a new geotechnical laboratory]", tab(nearby, "News", R.id.geo_title, 1).toString());
    }

    @Test
    public void nothingNearTheProfileFallsBackToMostNetworkedAndLatest() throws Exception {
        NearbyListingActivity nearby = nearbyOfMariaInSydney();
        // Waiting on the toast, not on the list, makes sure the individuals search took its
        // fallback path.
        waitUntil(() -> "No individuals close to you were found. Showing most networked".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("[Jonas Weber]", tab(nearby, "Individuals", R.id.contact_name, 1).toString());

        assertEquals("[Geoscience Society of Berlin]", tab(nearby, "Organizations", R.id.contact_name, 1).toString());
        // Read right after the organizations list has filled, the latest toast belongs to that
        // search.
        assertEquals("No organizations close to you were found. Showing most networked", ShadowToast.getTextOfLatestToast());
        // News falls back to the latest items, not the most networked, so all three news entries
        // are listed in the order the fallback returns them.
        assertEquals("[Lyon opens a new geotechnical laboratory, Berlin maps its groundwater in 3D, Earthquake early warning tested in Athens]",
                tab(nearby, "News", R.id.geo_title, 3).toString());
        assertEquals("No news items close to you were found. Showing the latest", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNewsCardReboundToNewsWithoutFieldsShowsNoFields() throws Exception {
        // The third stored news entry loses its fields before the screen loads, so that entry
        // binds with no fields.
        server.store.data.getAsJsonObject("geo").getAsJsonArray("news").get(2).getAsJsonObject().remove("fields");
        NearbyListingActivity nearby = nearbyOfMariaInSydney();
        List<String> titles = tab(nearby, "News", R.id.geo_title, 3);
        RecyclerView list = list(nearby, "News");
        // Scrolling rebinds the card of the Lyon news, which has fields, to the Athens news, which has none.
        RecyclerView.ViewHolder card = list.findViewHolderForAdapterPosition(titles.indexOf("Lyon opens a new geotechnical laboratory"));
        // A card bound to news that has fields shows the extra text.
        assertEquals(View.VISIBLE, card.itemView.findViewById(R.id.geo_extra_text).getVisibility());
        list.getAdapter().bindViewHolder(card, titles.indexOf("Earthquake early warning tested in Athens"));
        // This checks that binding a news item without fields hides the extra text that the
        // previous item left visible.
        assertEquals(View.GONE, card.itemView.findViewById(R.id.geo_extra_text).getVisibility());
    }

    @Test
    public void anEmptyMostNetworkedFallbackEndsTheSearchWithAnEmptyList() throws Exception {
        NearbyListingActivity nearby = nearbyOfMariaInSydney();
        // reduce keeps the last element of the stream, so this is the most recently shown
        // ProgressDialog, the one this screen opened.
        Dialog progress = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).reduce((a, b) -> b).get();
        // Waiting for one card in each of the other tabs means their searches have all answered
        // before Companies is checked.
        for (String tag : new String[] {"Individuals", "Organizations"}) {
            tab(nearby, tag, R.id.contact_name, 1);
        }
        for (String tag : new String[] {"News", "Events", "Jobs"}) {
            tab(nearby, tag, R.id.geo_title, 1);
        }
        TabHost tabs = nearby.findViewById(R.id.tabHost);
        // Each try switches to Jobs and back to Companies, so the Companies tab is selected afresh
        // until its fallback toast appears.
        waitUntil(() -> {
            tabs.setCurrentTabByTag("Jobs");
            tabs.setCurrentTabByTag("Companies");
            return "No companies close to you were found. Showing most networked".equals(ShadowToast.getTextOfLatestToast());
        });
        // Every other search has answered: only the most networked companies' answer closes the dialog.
        waitUntil(() -> !progress.isShowing());
        // The most networked companies answer holds no entries, so the Companies list stays at
        // zero cards.
        assertEquals("[]", tab(nearby, "Companies", R.id.contact_name, 0).toString());
    }
}
