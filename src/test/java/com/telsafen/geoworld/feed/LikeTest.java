/*
 * Drives the update, post and comment screens through Robolectric against the test server,
 * checking both what the views show and what the server's store holds afterwards. Each test seeds
 * posts or comments through the server first, opens the home screen as one account, then acts
 * through the views. waitUntil polls until an asynchronous server round trip shows on screen.
 * started and open follow the intent that one screen launches into the next activity. commentRow
 * and file are shared with other feed tests: one finds a comment's row, the other writes small
 * fake media files.
 */
package com.telsafen.geoworld.feed;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.telsafen.geoworld.R;
import com.telsafen.geoworld.activities.LikesListingActivity;
import com.telsafen.geoworld.activities.MainActivity;
import com.telsafen.geoworld.activities.PostActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Like and unlike with the count, see who liked. */
public class LikeTest extends FeedTestBase {

    /**
     * JSON body for seeding a like; %d takes a post id, so String.format(LIKE, 7) gives
     * entity_type post with entity_id 7.
     */
    static final String LIKE = "{\"entity_type\":\"post\",\"entity_id\":%d}";

    @Test
    public void likeAndUnlikeAFeedCard() throws Exception {
        // The returned post id fills the like template below, so the post starts with one like
        // from profile 2 and the counter reads 1 before any tap.
        int id = post(1, "Sunrise over the quarry");
        request(2, "POST", "like", String.format(LIKE, id));
        MainActivity main = home(MARIA);
        View card = card(feed(main), "Maria Lopez made a new post");
        Button like = card.findViewById(R.id.like_btn), unlike = card.findViewById(R.id.unlike_btn);
        TextView count = card.findViewById(R.id.likes_counter_btn);
        assertEquals("1", count.getText().toString());
        assertTrue(like.isShown());

        // Two taps land before the reply arrives. The counter goes from 1 to 2 and the store then
        // holds 2 likes, so the second tap adds no like of its own.
        like.performClick();
        like.performClick();
        waitUntil(unlike::isShown);
        assertEquals("2", count.getText().toString());
        assertFalse(like.isShown());
        assertEquals(2, server.store.all("likes").size());
        // No toast means neither tap produced an error message.
        assertNull(ShadowToast.getTextOfLatestToast());
        // A fresh MainActivity reloads the feed, so the unlike button and the count of 2 must come
        // from the server rather than from the old card.
        card = card(feed(open(MainActivity.class)), "Maria Lopez made a new post");
        assertTrue(card.findViewById(R.id.unlike_btn).isShown());
        assertEquals("2", ((TextView) card.findViewById(R.id.likes_counter_btn)).getText().toString());

        card.findViewById(R.id.unlike_btn).performClick();
        // card was reassigned above and so is not effectively final; the lambda needs this final
        // copy of it.
        View after = card;
        waitUntil(() -> after.findViewById(R.id.like_btn).isShown());
        assertEquals("1", ((TextView) card.findViewById(R.id.likes_counter_btn)).getText().toString());
        // Unliking removes only this account's like; the seeded like from profile 2 remains,
        // leaving one row.
        assertEquals(1, server.store.all("likes").size());
    }

    @Test
    public void likeAPostAndItsCommentThenSeeWhoLiked() throws Exception {
        int id = post(2, "Seismic survey done");
        request(2, "POST", "like", String.format(LIKE, id));
        request(2, "POST", "post-comments/store", "{\"comment\":\"Data next week\",\"post_id\":" + id + ",\"profile_id\":2}");
        home(MARIA);
        PostActivity post = open(intent(PostActivity.class).putExtra("id", String.valueOf(id)));
        waitUntil(() -> shows(post, "Data next week"));
        // The post's like bar and each comment row use the same button ids, so every lookup is
        // scoped to its own parent view.
        View postLikes = post.findViewById(R.id.likes_parent_layout);
        View commentLikes = PostTest.commentRow(post, "Data next week");
        // A comment with no likes hides its counter; the counter appears only once the count
        // reaches 1.
        assertFalse(commentLikes.findViewById(R.id.likes_counter_btn).isShown());
        commentLikes.findViewById(R.id.like_btn).performClick();
        waitUntil(() -> commentLikes.findViewById(R.id.unlike_btn).isShown());
        assertEquals("1", ((TextView) commentLikes.findViewById(R.id.likes_counter_btn)).getText().toString());
        postLikes.findViewById(R.id.like_btn).performClick();
        waitUntil(() -> postLikes.findViewById(R.id.unlike_btn).isShown());

        // Tapping the post's counter starts the likes listing. Its two likers are the seeded like
        // from profile 2 and this account's tap.
        postLikes.findViewById(R.id.likes_counter_btn).performClick();
        LikesListingActivity likers = open(started(post, LikesListingActivity.class));
        assertEquals("Liked By", likers.getSupportActionBar().getTitle());
        RecyclerView rows = layout(likers.findViewById(R.id.contacts_recycler_view));
        waitUntil(() -> rows.getAdapter().getItemCount() == 2);
        // A second layout after the adapter fills binds the rows, so shows() can find the names in
        // them.
        layout(rows);
        assertTrue(shows(likers, "Jonas Weber") && shows(likers, "Maria Lopez"));

        commentLikes.findViewById(R.id.unlike_btn).performClick();
        waitUntil(() -> commentLikes.findViewById(R.id.like_btn).isShown());
        // The listing is opened directly for the comment, using the id of the only stored post
        // comment, to reach the empty state after the unlike.
        LikesListingActivity none = open(intent(LikesListingActivity.class).putExtra("entity_type", "post_comment")
                .putExtra("entity_id", server.store.all("post_comments").get(0).get("id").getAsInt()));
        waitUntil(() -> shows(none, "No Results"));
    }

    @Test
    public void actingAsAPageLikesAsThePage() throws Exception {
        post(2, "Seismic survey done");
        connect(2, "page", 1, 1);
        MainActivity main = home(MARIA);
        feed(main);
        // The use_as menu opens a list of identities to act as. Item 1 is the page connected
        // above, and choosing it makes later likes come from that page.
        shadowOf(main).clickMenuItem(R.id.use_as_btn);
        ListView choices = dialog().getListView();
        assertEquals("Terra Drilling SA", choices.getAdapter().getItem(1).toString());
        choices.performItemClick(null, 1, 1);

        // A new MainActivity is opened after the switch, so the feed is built while acting as the
        // page.
        main = open(MainActivity.class);
        View card = card(feed(main), "Jonas Weber made a new post");
        card.findViewById(R.id.like_btn).performClick();
        waitUntil(() -> card.findViewById(R.id.unlike_btn).isShown());
        card.findViewById(R.id.likes_counter_btn).performClick();
        LikesListingActivity likers = open(started(main, LikesListingActivity.class));
        waitUntil(() -> shows(likers, "Terra Drilling SA"));
        // The like is recorded for the page alone, so the account's own name must not appear among
        // the likers.
        assertFalse(shows(likers, "Maria Lopez"));
    }

    @Test
    public void albumAndDiscussionCardsHaveTheirOwnLikes() throws Exception {
        multipart(1, "albums", new String[]{"title", "Quarry walls", "profile_id", "1", "access_level_id", "2"}, "wall.png");
        int group = group(1);
        request(1, "POST", "groups/" + group + "/group-discussions/user/1/store", "{\"title\":\"Cave maps\",\"post\":\"Who has them?\"}");
        MainActivity main = home(MARIA);
        RecyclerView rv = feed(main);
        // Album and discussion cards carry their own like controls; each must go from unliked to a
        // count of 1.
        for (String summary : new String[]{"Maria Lopez created a new album Quarry walls",
                "Maria Lopez added a new discussion topic Cave maps in group Karst Club"}) {
            View card = card(rv, summary);
            card.findViewById(R.id.like_btn).performClick();
            waitUntil(() -> card.findViewById(R.id.unlike_btn).isShown());
            assertEquals("1", ((TextView) card.findViewById(R.id.likes_counter_btn)).getText().toString());
        }
        // Sorting the stored entity types makes the check independent of the order in which the
        // two likes arrived.
        assertEquals("[album, discussion]", server.store.all("likes").stream().map(l -> l.get("entity_type").getAsString())
                .sorted().collect(java.util.stream.Collectors.toList()).toString());
    }
}
