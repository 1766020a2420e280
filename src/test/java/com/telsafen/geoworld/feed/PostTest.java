/*
 * Drives creating, viewing, editing and deleting posts and their comments through Robolectric,
 * with the test server's store as the record of what was sent. Tests reach the post editor from
 * the feed or directly. They feed it picker and camera results through the activity shadow, then
 * follow the started intents back to the feed or into the post screen. Permission rules are
 * checked from two accounts: the poster may edit and delete the post and remove others' comments,
 * while a commenter may change only their own comment. The two static helpers at the end are
 * shared with LikeTest.
 */
package com.telsafen.geoworld.feed;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.activities.ImageGalleryActivity;
import com.telsafen.geoworld.activities.MainActivity;
import com.telsafen.geoworld.activities.PostActivity;
import com.telsafen.geoworld.activities.PostCreateActivity;
import com.telsafen.geoworld.activities.ProfileActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Share an update, open a post, edit or delete my post, comment, edit or delete a comment. */
public class PostTest extends FeedTestBase {

    @Test
    public void shareAnUpdateWithPhotosFromTheFeed() throws Exception {
        MainActivity main = home(MARIA);
        feed(main);
        main.findViewById(R.id.post_text).performClick();
        PostCreateActivity create = open(started(main, PostCreateActivity.class));
        FloatingActionMenu send = create.findViewById(R.id.floatingActionMenuPost);
        assertFalse(send.isEnabled());
        type(create, R.id.post_text, "Core samples from Grenoble");
        assertTrue(send.isEnabled());

        // The first FloatingActionButton inside the media menu opens it, and item2 then starts a
        // GET_CONTENT picker for a result.
        child(create.findViewById(R.id.material_design_android_floating_action_menu), FloatingActionButton.class).performClick();
        create.findViewById(R.id.material_design_floating_action_menu_item2).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(create).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // The picker's answer carries two file URIs in ClipData, so the editor receives several
        // images at once; the label argument is left empty.
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(file(create, "core1.png")));
        clip.addItem(new ClipData.Item(Uri.fromFile(file(create, "core2.png"))));
        Intent picked = new Intent();
        picked.setClipData(clip);
        // Delivering the result by hand stands in for the user picking the two images.
        shadowOf(create).receiveResult(picker.intent, Activity.RESULT_OK, picked);
        assertTrue(create.findViewById(R.id.media_1).isShown());

        // Sending returns to MainActivity. The card then shows thumbnail_2 but not thumbnail_3,
        // matching the two photos attached.
        child(send, FloatingActionButton.class).performClick();
        started(create, MainActivity.class);
        View card = card(feed(open(MainActivity.class)), "Maria Lopez made a new post");
        assertEquals("Core samples from Grenoble", ((TextView) card.findViewById(R.id.description)).getText().toString());
        assertTrue(card.findViewById(R.id.thumbnail_2).isShown());
        assertFalse(card.findViewById(R.id.thumbnail_3).isShown());
    }

    @Test
    public void shareAPhotoFromTheCameraButtonAndAVideoThatPlaysInThePost() throws Exception {
        MainActivity main = home(MARIA);
        feed(main);
        // The camera button opens the editor with the boolean extra camera set, and the editor
        // itself then asks for ACTION_IMAGE_CAPTURE.
        main.findViewById(R.id.activity_camera_btn).performClick();
        Intent withCamera = started(main, PostCreateActivity.class);
        assertTrue(withCamera.getBooleanExtra("camera", false));
        // The Pictures folder under external storage is made before the editor opens with the
        // camera extra.
        new File(Environment.getExternalStorageDirectory(), "Pictures").mkdirs();
        PostCreateActivity create = open(withCamera);
        ShadowActivity.IntentForResult camera = shadowOf(create).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera result carries an empty intent, yet media_0 still appears, so the editor does
        // not rely on data in the result.
        shadowOf(create).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        assertTrue(create.findViewById(R.id.media_0).isShown());
        type(create, R.id.post_text, "Outcrop");
        child(create.findViewById(R.id.floatingActionMenuPost), FloatingActionButton.class).performClick();
        started(create, MainActivity.class);
        // The stored post has exactly one photo, the one from the camera.
        assertEquals(1, server.store.all("posts").get(0).getAsJsonArray("photos").size());

        // A second editor opened without extras is used to attach a video through item3, which
        // starts an ACTION_PICK for a result.
        create = open(intent(PostCreateActivity.class));
        create.findViewById(R.id.material_design_floating_action_menu_item3).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(create).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        shadowOf(create).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file(create, "drill.mp4"))));
        assertTrue(create.findViewById(R.id.video_preview).isShown());
        type(create, R.id.post_text, "Drilling at 2100 m");
        child(create.findViewById(R.id.floatingActionMenuPost), FloatingActionButton.class).performClick();
        started(create, MainActivity.class);

        main = open(MainActivity.class);
        card(feed(main), "Maria Lopez made a new post").findViewById(R.id.activity_card_view).performClick();
        PostActivity post = open(started(main, PostActivity.class));
        WebView video = post.findViewById(R.id.post_video);
        waitUntil(() -> shadowOf(video).getLastLoadedUrl() != null);
        // file() wrote "video drill.mp4" into the picked file, so fetching the URL the post's
        // WebView loaded must return exactly those bytes.
        assertEquals("video drill.mp4", fetch(shadowOf(video).getLastLoadedUrl()));
    }

    @Test
    public void anUpdateNeedsOneTo2000Characters() throws Exception {
        home(MARIA);
        PostCreateActivity create = open(intent(PostCreateActivity.class));
        FloatingActionMenu send = create.findViewById(R.id.floatingActionMenuPost);
        // new String(new char[2001]) holds 2001 NUL chars, and replace turns them into 2001
        // letters. The counter shows 2000 minus 2001, which is -1, in red.
        type(create, R.id.post_text, new String(new char[2001]).replace('\0', 'a'));
        TextView counter = create.findViewById(R.id.char_counter_post);
        assertEquals("Remaining Characters: -1", counter.getText().toString());
        assertEquals(Color.RED, counter.getCurrentTextColor());
        // Over the limit, Send is still tappable and answers with the message instead of posting.
        child(send, FloatingActionButton.class).performClick();
        waitUntil(() -> shows(create, "You must write something"));
        // Emptying the text disables Send again, and nothing has reached the server's posts.
        type(create, R.id.post_text, "");
        assertFalse(send.isEnabled());
        assertTrue(server.store.all("posts").isEmpty());

        // Backing out of a started update asks first; the positive button discards it and finishes
        // the editor.
        create.onBackPressed();
        assertEquals("Your post content along with media will be lost", message());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(create.isFinishing());
    }

    @Test
    public void aPhotoTakenWhileTheAppWasClosedIsKept() throws Exception {
        MainActivity main = home(MARIA);
        feed(main);
        main.findViewById(R.id.activity_camera_btn).performClick();
        Intent withCamera = started(main, PostCreateActivity.class);
        new File(Environment.getExternalStorageDirectory(), "Pictures").mkdirs();
        // The first editor is built by hand so it can be paused, stopped and saved while the
        // camera is out, as if the system reclaimed it.
        ActivityController<PostCreateActivity> first = Robolectric.buildActivity(PostCreateActivity.class, withCamera).setup();
        ShadowActivity.IntentForResult camera = shadowOf(first.get()).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Bundle saved = new Bundle();
        first.pause().stop().saveInstanceState(saved);

        // A second instance restored from the saved bundle stands for the editor the system
        // recreates on return.
        PostCreateActivity create = Robolectric.buildActivity(PostCreateActivity.class, withCamera).setup(saved).get();
        // Drains every activity the restored editor starts; none may be another camera request, or
        // the photo already being taken would be asked for twice.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(create).getNextStartedActivityForResult()) != null; ) {
            assertNotEquals(MediaStore.ACTION_IMAGE_CAPTURE, next.intent.getAction());
        }
        // The photo is written to the output path that the first editor's camera intent named,
        // then the result is sent with that first request code. The restored editor must still
        // accept it.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(output.getPath()).toPath(), png());
        shadowOf(create).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        assertTrue(create.findViewById(R.id.media_0).isShown());
        type(create, R.id.post_text, "Outcrop");
        child(create.findViewById(R.id.floatingActionMenuPost), FloatingActionButton.class).performClick();
        started(create, MainActivity.class);
        String photo = server.store.all("posts").get(0).getAsJsonArray("photos").get(0).getAsString();
        // The server's blob for the stored photo holds the same bytes as the PNG written above.
        assertArrayEquals(png(), server.store.blobs.get(photo).bytes);
    }

    @Test
    public void aRefusedOrUnsentUpdateClosesItsDialogAndSaysSo() throws Exception {
        home(MARIA);
        PostCreateActivity create = open(intent(PostCreateActivity.class));
        View send = child(create.findViewById(R.id.floatingActionMenuPost), FloatingActionButton.class);
        // A text of spaces only passes the editor but is refused by the server; its validation
        // message shows as a toast and the progress dialog closes.
        type(create, R.id.post_text, "   ");
        send.performClick();
        waitUntil(() -> "The post field is required.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // With the server stopped, sending fails with the generic message, and the dialog must
        // close again.
        server.stop();
        type(create, R.id.post_text, "Outcrop");
        send.performClick();
        waitUntil(() -> "An unexpected error has occurred".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aPostThatCannotBeLoadedLeavesItsScreenFree() throws Exception {
        home(MARIA);
        // The server is down before the post screen opens, so loading fails; the toast appears and
        // no loading dialog stays open.
        server.stop();
        open(intent(PostActivity.class).putExtra("id", "1"));
        waitUntil(() -> "An unexpected error has occurred".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void openAPostWithItsLinkPhotosAndPoster() throws Exception {
        // The seeded post has two links and two photos, a.png and b.png, stored as 0-a.png and
        // 1-b.png under the post's storage path.
        post(1, "Map at https://geoworld.test/karst and https://geoworld.test/caves today", "a.png", "b.png");
        MainActivity main = home(MARIA);
        card(feed(main), "Maria Lopez made a new post").findViewById(R.id.activity_card_view).performClick();
        PostActivity post = open(started(main, PostActivity.class));
        TextView text = post.findViewById(R.id.post_text);
        waitUntil(() -> text.getText().length() > 0);
        assertEquals("Map at https://geoworld.test/karst and https://geoworld.test/caves today", text.getText().toString());
        // Each tapped link starts a view intent whose data is exactly that URL.
        tapLink(text, "https://geoworld.test/karst");
        assertEquals(Uri.parse("https://geoworld.test/karst"), shadowOf(post).getNextStartedActivity().getData());
        tapLink(text, "https://geoworld.test/caves");
        assertEquals(Uri.parse("https://geoworld.test/caves"), shadowOf(post).getNextStartedActivity().getData());
        assertFalse(post.findViewById(R.id.post_video).isShown());

        // photo_1 is the second photo, counting from 0. The gallery intent carries both URLs in
        // order, and image points to 1-b.png.
        post.findViewById(R.id.photo_1).performClick();
        Intent photos = started(post, ImageGalleryActivity.class);
        assertArrayEquals(new String[]{server.url("/storage/posts/1/0-a.png"), server.url("/storage/posts/1/1-b.png")},
                photos.getStringArrayExtra("images"));
        assertEquals(server.url("/storage/posts/1/1-b.png"), photos.getStringExtra("image"));
        ImageGalleryActivity gallery = open(photos);
        assertEquals("Photos", gallery.getSupportActionBar().getTitle());

        // Tapping the poster's name opens ProfileActivity with userId 1, the author of the seeded
        // post.
        post.findViewById(R.id.poster_name).performClick();
        assertEquals(1, started(post, ProfileActivity.class).getIntExtra("userId", 0));
    }

    @Test
    public void editAndDeleteMyPost() throws Exception {
        int id = post(1, "Draft text");
        home(MARIA);
        PostActivity post = open(intent(PostActivity.class).putExtra("id", String.valueOf(id)));
        TextView text = post.findViewById(R.id.post_text);
        waitUntil(() -> text.getText().length() > 0);
        // The author of the post sees both the edit and the delete menu items once the post has
        // loaded.
        assertTrue(menu(post).findItem(R.id.edit_profile_btn).isVisible());
        assertTrue(menu(post).findItem(R.id.del_item_btn).isVisible());

        shadowOf(post).clickMenuItem(R.id.edit_profile_btn);
        EditText box = dialog().findViewById(R.id.edit_text_dialogue);
        assertEquals("Draft text", box.getText().toString());
        // An empty edit is refused: pressing OK leaves the dialog open and changes nothing.
        box.setText("");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(dialog().isShowing());
        box.setText("Final text");
        press(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> text.getText().toString().equals("Final text"));
        // After a successful edit the timestamp line ends with " - Edited", and reopening the
        // dialog starts from the new text.
        assertTrue(((TextView) post.findViewById(R.id.posted_at)).getText().toString().endsWith(" - Edited"));
        shadowOf(post).clickMenuItem(R.id.edit_profile_btn);
        assertEquals("Final text", ((EditText) dialog().findViewById(R.id.edit_text_dialogue)).getText().toString());
        press(AlertDialog.BUTTON_NEGATIVE);

        shadowOf(post).clickMenuItem(R.id.del_item_btn);
        // Confirming the delete returns to MainActivity and removes the only stored post.
        press(AlertDialog.BUTTON_POSITIVE);
        started(post, MainActivity.class);
        assertTrue(server.store.all("posts").isEmpty());
    }

    @Test
    public void commentFromTheFeedCard() throws Exception {
        post(1, "Anyone near Lyon?");
        MainActivity main = home(MARIA);
        // The card's comment button opens the post screen and then the comment dialog.
        card(feed(main), "Maria Lopez made a new post").findViewById(R.id.comment_btn).performClick();
        PostActivity post = open(started(main, PostActivity.class));
        waitUntil(() -> ((TextView) post.findViewById(R.id.post_text)).getText().length() > 0);
        // An empty comment keeps the dialog open and sends nothing to the server.
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(dialog().isShowing());
        assertTrue(server.store.all("post_comments").isEmpty());

        ((EditText) dialog().findViewById(R.id.edit_text_dialogue)).setText("I am, on Friday");
        press(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> shows(post, "Comment Added"));
        // The label counts comments in the singular for one, as "1 Comment".
        assertEquals("1 Comment", ((TextView) post.findViewById(R.id.comments_label)).getText().toString());
        assertTrue(shows(post, "I am, on Friday"));
        assertEquals("I am, on Friday", server.store.all("post_comments").get(0).get("comment").getAsString());
    }

    @Test
    public void editAndDeleteMyComment() throws Exception {
        int id = post(2, "Seismic survey done");
        request(1, "POST", "post-comments/store", "{\"comment\":\"Great work\",\"post_id\":" + id + ",\"profile_id\":1}");
        home(MARIA);
        PostActivity post = open(intent(PostActivity.class).putExtra("id", String.valueOf(id)));
        waitUntil(() -> shows(post, "Great work"));
        // comment_actions_btn opens a dialog whose negative button edits and whose positive button
        // deletes; here the negative one is pressed first.
        post.findViewById(R.id.comment_actions_btn).performClick();
        press(AlertDialog.BUTTON_NEGATIVE);
        EditText box = dialog().findViewById(R.id.edit_text_dialogue);
        assertEquals("Great work", box.getText().toString());
        box.setText("Great work, Jonas");
        press(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> shows(post, "Comment Edited"));
        assertTrue(shows(post, "Great work, Jonas"));

        post.findViewById(R.id.comment_actions_btn).performClick();
        // Deleting takes two steps: the positive action button, then a separate confirmation
        // dialog.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Are you sure you want to delete this comment?", message());
        press(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> shows(post, "Comment Deleted"));
        assertFalse(shows(post, "Great work, Jonas"));
        // With no comments left, the label is empty rather than "0 Comments".
        assertEquals("", ((TextView) post.findViewById(R.id.comments_label)).getText().toString());
    }

    @Test
    public void onlyOwnersChangeAPostAndThePosterMayOnlyDeleteOthersComments() throws Exception {
        int id = post(1, "Field trip on Saturday");
        request(2, "POST", "post-comments/store", "{\"comment\":\"Count me in\",\"post_id\":" + id + ",\"profile_id\":2}");
        request(1, "POST", "post-comments/store", "{\"comment\":\"Bring boots\",\"post_id\":" + id + ",\"profile_id\":1}");
        // Seen from the JONAS account, which did not write the post, neither post menu item is
        // visible. Only his own comment offers actions.
        home(JONAS);
        PostActivity post = open(intent(PostActivity.class).putExtra("id", String.valueOf(id)));
        waitUntil(() -> shows(post, "Bring boots"));
        assertFalse(menu(post).findItem(R.id.edit_profile_btn).isVisible());
        assertFalse(menu(post).findItem(R.id.del_item_btn).isVisible());
        assertTrue(commentRow(post, "Count me in").findViewById(R.id.comment_actions_btn).isShown());
        assertFalse(commentRow(post, "Bring boots").findViewById(R.id.comment_actions_btn).isShown());

        // As the post's author, MARIA may act on the other account's comment, but its dialog hides
        // the edit button, so only delete remains.
        home(MARIA);
        PostActivity mine = open(intent(PostActivity.class).putExtra("id", String.valueOf(id)));
        waitUntil(() -> shows(mine, "Count me in"));
        commentRow(mine, "Count me in").findViewById(R.id.comment_actions_btn).performClick();
        assertFalse(dialog().getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
        press(AlertDialog.BUTTON_POSITIVE);
        // The first press chooses delete and the second confirms. One comment of the two is left,
        // so the label reads "1 Comment".
        press(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> shows(mine, "Comment Deleted"));
        assertEquals("1 Comment", ((TextView) mine.findViewById(R.id.comments_label)).getText().toString());
    }

    /** The comment row showing this text. */
    static View commentRow(Activity post, String comment) {
        // Comment rows are found by their text, then the search climbs to the first ancestor
        // carrying a tag, which the tests treat as the row. Such an ancestor must exist above the
        // matched view.
        View row = find(post.findViewById(R.id.post_comments_layout), comment);
        while (row.getTag() == null) {
            row = (View) row.getParent();
        }
        return row;
    }

    /**
     * Writes a tiny fake media file into the activity's cache dir and returns it; the file is not
     * a real image or video.
     */
    static File file(Activity a, String name) throws Exception {
        File f = new File(a.getCacheDir(), name);
        // The content is the name prefixed by "video " for .mp4 files and "png " otherwise. For
        // example, "drill.mp4" becomes "video drill.mp4", which the video test expects back from
        // the server.
        Files.write(f.toPath(), ((name.endsWith(".mp4") ? "video " : "png ") + name).getBytes());
        return f;
    }
}
