/*
 * Robolectric tests that seed content through the backend's API as numbered users, open the app's
 * screens and check the activity feed's cards, dialogs and the server's stored activities. Each
 * test first arranges data with the base helpers (post, multipart, request, connect, group), then
 * signs in with home and reads a feed only after feed or tab has waited for its first page and
 * laid it out tall. The two static helpers here let tests read every text of a view and fire a
 * pull-to-refresh without a touch gesture.
 */
package com.telsafen.geoworld.feed;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.telsafen.geoworld.R;
import com.telsafen.geoworld.activities.GroupActivity;
import com.telsafen.geoworld.activities.MainActivity;
import com.telsafen.geoworld.activities.PageActivity;
import com.telsafen.geoworld.activities.ProfileActivity;
import com.telsafen.geoworld.activities.WebViewBrowserActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Browse the feed, delete a feed item, download a shared file, read a blog post. */
public class FeedTest extends FeedTestBase {

    /**
     * The summary line of Maria's post cards; card returns only the first visible card with it, so
     * tests using it keep a single such post in view or rely on the top one.
     */
    static final String MY_POST = "Maria Lopez made a new post";

    @Test
    public void homeFeedPagesOnScrollAndPullToRefreshAddsNewerItems() throws Exception {
        for (int i = 1; i <= 11; i++) {
            post(1, "Field note " + i);
        }
        MainActivity main = home(MARIA);
        RecyclerView rv = feed(main);
        // Eleven posts plus the seeded blog post make twelve items, so the first page holds ten
        // and two are left for the next page.
        assertEquals(10, rv.getAdapter().getItemCount());

        // Scrolling far past the end asks for the next page; the toast is the only sign shown
        // while it loads.
        rv.scrollBy(0, 5000);
        assertEquals("Loading...", ShadowToast.getTextOfLatestToast());
        waitUntil(() -> rv.getAdapter().getItemCount() == 12);
        // New rows must be laid out again before their child views can be read.
        layout(rv);
        // The seeded blog post is the oldest item, so it ends the second page.
        assertTrue(summaries(rv).endsWith("Maria Lopez published a blog post Notes from the Alpine drilling season\n"));

        // The new post is stored after the feed loaded, so only a refresh can bring it in.
        post(1, "Fresh from the field");
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_container);
        pull(swipe);
        waitUntil(() -> shows(main, "1 new activity added."));
        layout(rv);
        assertEquals(13, rv.getAdapter().getItemCount());
        // Child 0 is the top card: a refresh puts newer items above the loaded ones, not at the
        // end.
        assertEquals("Fresh from the field", ((TextView) rv.getChildAt(0).findViewById(R.id.description)).getText().toString());
        // The refresh listener must stop the spinner that pull turned on.
        assertFalse(swipe.isRefreshing());
        pull(swipe);
        // Waiting for the first result to go away first makes sure the second refresh really
        // replaced the message before the new one is checked.
        waitUntil(() -> !shows(main, "1 new activity added."));
        waitUntil(() -> shows(main, "No new activity."));
        // An empty refresh adds nothing: still thirteen items.
        assertEquals(13, rv.getAdapter().getItemCount());
    }

    @Test
    public void homeFeedPagesOnAfterAProfileFeedWasPaged() throws Exception {
        for (int i = 1; i <= 11; i++) {
            post(1, "Field note " + i);
        }
        MainActivity main = home(MARIA);
        // The home feed's first page must be in before the profile screen opens on top of it.
        waitUntil(() -> main.findViewById(R.id.activities_progressBar).getVisibility() == View.GONE);
        RecyclerView profile = tab(open(intent(ProfileActivity.class).putExtra("userId", 1)), "Activity");
        // tab lays the profile list out tall, and reaching twelve items means it fetched past its
        // first page of ten.
        waitUntil(() -> profile.getAdapter().getItemCount() == 12);

        RecyclerView home = layout(main.findViewById(R.id.activity_recycler_view));
        // The home list, laid out again, must still fetch its own second page after the profile
        // feed paged.
        waitUntil(() -> home.getAdapter().getItemCount() == 12);
    }

    /** Every text shown in the view, one a line. */
    static String texts(View view) {
        // Text views end the recursion; any TextView subclass counts, and visibility is not
        // checked, so hidden texts are included too.
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder s = new StringBuilder();
        // Views that are neither text nor group add nothing; groups add their children depth
        // first, in child order.
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                s.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return s.toString();
    }

    /** The user's pull on the list: the swipe layout shows its spinner and calls its refresh listener. */
    static void pull(SwipeRefreshLayout swipe) throws Exception {
        // The refresh listener is private in SwipeRefreshLayout, so it is read by reflection; if
        // the field is not there, getDeclaredField throws NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The spinner is turned on before the callback, as a real swipe would, so the listener's
        // own code has to turn it off.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    @Test
    public void homeFeedHoldsContactsItemsAndProfileAndPageTabsOnlyTheirOwn() throws Exception {
        post(2, "Seismic survey done");
        // A post of page 1 made by its admin, user 1; it must show on the page's tab but not in
        // Maria's home feed.
        multipart(1, "posts/store", new String[]{"post", "Rig for rent", "page_id", "1"});
        MainActivity main = home(MARIA);
        // Before the connection Maria's home feed holds none of Jonas's items.
        assertFalse(summaries(feed(main)).contains("Jonas Weber"));

        // Jonas's profile asks Maria's profile to connect and Maria accepts, so his items join her
        // feed.
        connect(2, "profile", 1, 1);
        // A fresh MainActivity reloads the feed from the server, since the open one was loaded
        // before the connection.
        assertEquals("Maria Lopez added a new contact Jonas Weber\n"
                + "Jonas Weber made a new post\n"
                + "Jonas Weber uploaded the file Field trip checklist\n"
                + "Maria Lopez published a blog post Notes from the Alpine drilling season\n", summaries(feed(open(MainActivity.class))));

        ProfileActivity jonas = open(intent(ProfileActivity.class).putExtra("userId", 2));
        assertEquals("Maria Lopez added a new contact Jonas Weber\n"
                + "Jonas Weber made a new post\n"
                + "Jonas Weber uploaded the file Field trip checklist\n", summaries(tab(jonas, "Activity")));
        // Maria sees no post box on another user's profile.
        assertFalse(jonas.findViewById(R.id.post_text).isShown());
        assertEquals("Terra Drilling SA made a new post\n", summaries(tab(open(intent(PageActivity.class).putExtra("pageId", 1)), "Activity")));
    }

    @Test
    public void everyKindOfActionShowsAsItsCard() throws Exception {
        // The profile photo is sent as Base64 in JSON, not as a multipart file.
        String png = java.util.Base64.getEncoder().encodeToString(png());
        request(1, "POST", "profile/photo", "{\"base64\":\"" + png + "\"}");
        request(1, "POST", "educational_background", "{\"type\":\"PhD\",\"title\":\"Hydrogeology\",\"where\":\"Lyon\",\"from\":\"2005-09-01\"}");
        request(1, "POST", "work_experience", "{\"where\":\"Terra Drilling\",\"job_title\":\"Geologist\",\"from\":\"2010-01-01\"}");
        // The award is created and then updated, so two separate items are expected: added and
        // updated.
        int award = request(1, "POST", "awards", "{\"title\":\"Young scientist\",\"organization\":\"EGU\",\"year\":2019}")
                .getAsJsonObject("data").get("id").getAsInt();
        request(1, "PUT", "awards/" + award, "{\"title\":\"Young scientist award\",\"organization\":\"EGU\",\"year\":2019}");
        request(1, "POST", "languages", "{\"language_id\":2,\"spoken_level\":\"high\",\"read_level\":\"high\",\"written_level\":\"medium\"}");
        request(1, "POST", "users/1/publications/store", "{\"publications\":[{\"title\":\"Karst springs\",\"year\":\"2011\"}]}");
        // Jonas creates and administers the group; Maria only joins it.
        int group = group(2);
        request(1, "POST", "groups/" + group + "/join", null);
        int topic = request(1, "POST", "groups/" + group + "/group-discussions/user/1/store", "{\"title\":\"Cave maps\",\"post\":\"Who has them?\"}")
                .getAsJsonObject("data").getAsJsonObject("groupDiscussion").get("id").getAsInt();
        request(1, "POST", "group-discussions/" + topic + "/user/1/group-discussion-replies/store", "{\"reply\":\"<p>I do</p>\"}");
        int question = request(1, "POST", "questions/user/1/store", "{\"title\":\"Best tracer?\",\"question\":\"<p>For karst</p>\","
                + "\"relatedTo\":[3],\"broadDiscipline\":[8],\"specificFields\":[13]}").getAsJsonObject("data").getAsJsonObject("question").get("id").getAsInt();
        request(1, "POST", "questions/" + question + "/user/1/answers/store", "{\"answer\":\"<p>Uranine</p>\"}");
        multipart(1, "albums", new String[]{"title", "Quarry walls", "profile_id", "1", "access_level_id", "2"}, "wall.png");
        post(1, "Back from the field");
        MainActivity main = home(MARIA);
        RecyclerView rv = feed(main);
        rv.scrollBy(0, 5000);
        // Fourteen actions plus the seeded blog post make fifteen items, more than one page, so
        // the scroll loads the rest.
        waitUntil(() -> rv.getAdapter().getItemCount() == 15);
        // Some summaries end with a space before the newline, and the expected text must keep it.
        assertEquals("Maria Lopez made a new post\n"
                + "Maria Lopez created a new album Quarry walls\n"
                + "Maria Lopez answered a question in the Q&A: Best tracer?\n"
                + "Maria Lopez posted a question in the Q&A: Best tracer?\n"
                + "Maria Lopez replied on the discussion topic Cave maps in group Karst Club\n"
                + "Maria Lopez added a new discussion topic Cave maps in group Karst Club\n"
                + "Maria Lopez joined the Karst Club group\n"
                + "Maria Lopez added 1 new publications \n"
                + "Maria Lopez added new language \n"
                + "Maria Lopez has updated award \n"
                + "Maria Lopez added new award \n"
                + "Maria Lopez added new work experience \n"
                + "Maria Lopez added new educational background \n"
                + "Maria Lopez has a new profile photo\n"
                + "Maria Lopez published a blog post Notes from the Alpine drilling season\n", summaries(layout(rv)));
        String texts = texts(rv);
        // These are parts of the card bodies, not summaries, such as the name of language 2 and
        // the answer's text with its HTML tags gone.
        for (String shown : new String[]{"French", "Young scientist award", "EGU", "Geologist", "Hydrogeology", "Uranine", "I do", "For karst"}) {
            assertTrue(shown + " in " + texts, texts.contains(shown));
        }
        // No card may show a missing value as the word null, hidden texts included.
        assertFalse(texts, texts.contains("null"));
    }

    @Test
    public void deletingMyFeedItemTakesTwoConfirmations() throws Exception {
        post(1, "Wrong photo, sorry");
        post(2, "Seismic survey done");
        connect(2, "profile", 1, 1);
        MainActivity main = home(MARIA);
        RecyclerView rv = feed(main);
        // The options button shows only on the signed-in user's own items.
        assertFalse(card(rv, "Jonas Weber made a new post").findViewById(R.id.options_btn).isShown());
        assertTrue(card(rv, "Maria Lopez added a new contact Jonas Weber").findViewById(R.id.options_btn).isShown());

        card(rv, MY_POST).findViewById(R.id.options_btn).performClick();
        // The neutral button leaves the item: the store still holds five activities.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(4, server.store.all("activities").size() - 1);
        card(rv, MY_POST).findViewById(R.id.options_btn).performClick();
        // The first positive press only opens a second dialog; nothing is deleted yet.
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(dialog().isShowing());
        assertEquals(5, server.store.all("activities").size());
        press(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> shows(main, "Activity deleted"));
        layout(rv);
        assertNull(card(rv, MY_POST));
        // A reloaded feed proves the delete reached the backend, not just the list.
        assertNull(card(feed(open(MainActivity.class)), MY_POST));
    }

    @Test
    public void deletingWhileNewerItemsArriveDeletesTheConfirmedItem() throws Exception {
        post(1, "Wrong photo, sorry");
        MainActivity main = home(MARIA);
        RecyclerView rv = feed(main);
        post(1, "Fresh from the field");
        // The refresh is started before the delete dialog opens, so its new item arrives while the
        // dialog is up.
        pull(main.findViewById(R.id.swipe_container));
        card(rv, MY_POST).findViewById(R.id.options_btn).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> shows(main, "1 new activity added."));
        // The second confirmation comes after the list has shifted, and must still delete the item
        // first chosen.
        press(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> shows(main, "Activity deleted"));
        // Reading a freshly loaded feed checks what the server kept.
        String texts = texts(feed(open(MainActivity.class)));
        assertTrue(texts, texts.contains("Fresh from the field"));
        assertFalse(texts, texts.contains("Wrong photo, sorry"));
    }

    /** A card drawn again for another item, as scrolling does, shows only that item's parts. */
    @Test
    public void aCardBoundAgainShowsOnlyItsNewItemsParts() throws Exception {
        post(2, "Seismic survey done");
        post(1, "Wrong photo, sorry");
        connect(2, "profile", 1, 1);
        connect(3, "profile", 1, 1);
        // Elena's accepted connection is deleted through the API after the fact, which leaves the
        // feed a row whose whole view is hidden.
        int elena = server.store.first("activities", a -> a.get("action_type").getAsString().equals("connection_accepted")
                && a.get("entity_id").getAsInt() == 3).get("id").getAsInt();
        request(1, "POST", "activities/" + elena + "/delete", null);
        RecyclerView rv = feed(home(MARIA));
        int file = rv.getChildAdapterPosition(card(rv, "Jonas Weber uploaded the file Field trip checklist"));
        int jonas = rv.getChildAdapterPosition(card(rv, "Jonas Weber made a new post"));
        // Stays -1 if no row is GONE, and binding that position would fail below.
        int hidden = -1;
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (rv.getChildAt(i).getVisibility() == View.GONE) hidden = rv.getChildAdapterPosition(rv.getChildAt(i));
        }
        int mine = rv.getChildAdapterPosition(card(rv, MY_POST));
        // One holder is bound in turn to other items' positions, as a recycled row would be.
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(mine);
        View c = holder.itemView;

        // The file card has no likes or options and exactly one content view, so parts from
        // Maria's post must not remain.
        rv.getAdapter().bindViewHolder(holder, file);
        assertFalse(c.findViewById(R.id.likes_parent_layout).isShown());
        assertFalse(c.findViewById(R.id.options_btn).isShown());
        assertEquals(1, ((ViewGroup) c.findViewById(R.id.activity_content)).getChildCount());

        rv.getAdapter().bindViewHolder(holder, jonas);
        assertTrue(c.findViewById(R.id.comment_btn).isShown());
        // One child only: views added by earlier binds must not pile up in the likes layout.
        assertEquals(1, ((ViewGroup) c.findViewById(R.id.likes_parent_layout)).getChildCount());

        // Binding a hidden item and then Maria's post must show the card and its options button
        // again.
        rv.getAdapter().bindViewHolder(holder, hidden);
        rv.getAdapter().bindViewHolder(holder, mine);
        assertTrue(c.isShown());
        assertTrue(c.findViewById(R.id.options_btn).isShown());
    }

    @Test
    public void groupAdminMayDeleteAMembersItemInTheGroupTab() throws Exception {
        // Maria creates the group and so administers it; Jonas is only a member.
        int group = group(1);
        request(2, "POST", "groups/" + group + "/join", null);
        request(2, "POST", "groups/" + group + "/group-discussions/user/2/store", "{\"title\":\"Cave maps\",\"post\":\"Who has them?\"}");
        String topic = "Jonas Weber added a new discussion topic Cave maps in group Karst Club";
        // home signs Maria in, so the group screen below is opened as her.
        MainActivity main = home(MARIA);
        GroupActivity groupScreen = open(intent(GroupActivity.class).putExtra("groupId", group));
        RecyclerView rv = tab(groupScreen, "Activity");
        assertEquals(topic + "\nJonas Weber joined the Karst Club group\n", summaries(rv));
        card(rv, topic).findViewById(R.id.options_btn).performClick();
        // The admin deletes Jonas's topic through the same two confirmations as an author.
        press(AlertDialog.BUTTON_POSITIVE);
        press(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> shows(groupScreen, "Activity deleted"));
        assertEquals("Jonas Weber joined the Karst Club group\n", summaries(layout(rv)));
    }

    @Test
    public void downloadASharedFileAfterTheStoragePermission() throws Exception {
        MainActivity main = home(JONAS);
        // home granted storage; it is taken back so the first tap meets a refusal.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TextView summary = card(feed(main), "Jonas Weber uploaded the file Field trip checklist").findViewById(R.id.text);
        tapLink(summary, "Field trip checklist");
        // Running the main looper lets the refusal dialog appear before its message is read.
        shadowOf(main.getMainLooper()).idle();
        assertEquals("You must let GeoWorld access your files to perform this action", message());
        DownloadManager downloads = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        // No download may be queued without the permission.
        assertEquals(0, shadowOf(downloads).getRequestCount());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tapLink(summary, "Field trip checklist");
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals("field-trip-checklist.txt", shadowOf(request).getTitle().toString());
        // The download's URI points at the served file, whose body is checked.
        assertTrue(fetch(shadowOf(request).getUri().toString()).contains("- compass-clinometer"));
    }

    @Test
    public void readABlogPostFromItsCard() throws Exception {
        MainActivity main = home(MARIA);
        View blog = card(feed(main), "Maria Lopez published a blog post Notes from the Alpine drilling season");
        tapLink((TextView) blog.findViewById(R.id.text), "Notes from the Alpine drilling season");
        // started skips other activity starts until the browser's intent shows up.
        WebViewBrowserActivity browser = open(started(main, WebViewBrowserActivity.class));
        assertEquals("Blog", browser.getSupportActionBar().getTitle());
        // The page the WebView last loaded is fetched again to check it is the blog post.
        String url = shadowOf((WebView) browser.findViewById(R.id.web_view_browser)).getLastLoadedUrl();
        String page = fetch(url);
        assertTrue(page, page.contains("<h1>Notes from the Alpine drilling season</h1>") && page.contains("inclinometers"));
    }
}
