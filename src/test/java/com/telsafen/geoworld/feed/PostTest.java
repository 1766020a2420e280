package com.telsafen.geoworld.feed;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.activities.MainActivity;
import com.telsafen.geoworld.activities.PostActivity;
import com.telsafen.geoworld.activities.PostCreateActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PostTest extends FeedTestBase {

    @Test
    public void shareUpdateWithPhotosShowsInTheFeed() throws Exception {
        MainActivity main = home(MARIA);
        feed(main);
        main.findViewById(R.id.post_text).performClick();
        PostCreateActivity create = open(nextStarted(main));
        FloatingActionMenu postMenu = create.findViewById(R.id.floatingActionMenuPost);
        assertFalse(postMenu.isEnabled());
        type(create, R.id.post_text, "Core samples from Grenoble");
        assertTrue(postMenu.isEnabled());

        FloatingActionMenu media = create.findViewById(R.id.material_design_android_floating_action_menu);
        child(media, FloatingActionButton.class).performClick();
        create.findViewById(R.id.material_design_floating_action_menu_item2).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(create).getNextStartedActivityForResult();
        File a = picture(create, "core1.png"), b = picture(create, "core2.png");
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(a));
        clip.addItem(new ClipData.Item(Uri.fromFile(b)));
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(create).receiveResult(picker.intent, Activity.RESULT_OK, picked);
        assertTrue(create.findViewById(R.id.media_1).isShown());

        child(postMenu, FloatingActionButton.class).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(create).getComponent().getClassName());
        RecyclerView rv = feed(open(MainActivity.class));
        View card = card(rv, "Maria Lopez made a new post");
        System.out.println("FEED " + summaries(rv));
        assertEquals("Core samples from Grenoble", ((TextView) card.findViewById(R.id.description)).getText().toString());
        assertTrue(card.findViewById(R.id.thumbnail_2).isShown());
    }

    @Test
    public void openPostFromTheFeed() throws Exception {
        post(1, "Map at https://geoworld.test/karst today", "a.png", "b.png");
        MainActivity main = home(MARIA);
        RecyclerView rv = feed(main);
        card(rv, "Maria Lopez made a new post").findViewById(R.id.activity_card_view).performClick();
        PostActivity post = open(nextStarted(main));
        TextView text = post.findViewById(R.id.post_text);
        waitUntil(() -> text.getText().length() > 0);
        System.out.println("POSTTEXT " + text.getText() + " name " + ((TextView) post.findViewById(R.id.poster_name)).getText()
            + " at " + ((TextView) post.findViewById(R.id.posted_at)).getText());
        tapLink(text, "https://geoworld.test/karst");
        Intent web = shadowOf(post).getNextStartedActivity();
        System.out.println("LINK " + web);
        assertTrue(post.findViewById(R.id.photo_1).isShown());
        post.findViewById(R.id.photo_1).performClick();
        Intent gallery = nextStarted(post);
        System.out.println("GAL " + gallery + " " + java.util.Arrays.toString(gallery.getStringArrayExtra("images")));
        Activity g = open(gallery);
        System.out.println("GTITLE " + g.getTitle());
    }

    @Test
    public void editAndDeleteMyPostAndComment() throws Exception {
        int id = post(1, "Draft text");
        home(MARIA);
        PostActivity post = open(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), PostActivity.class).putExtra("id", String.valueOf(id)).putExtra("commentable", true));
        TextView text = post.findViewById(R.id.post_text);
        waitUntil(() -> text.getText().length() > 0);
        System.out.println("DIALOG " + dialog().isShowing());
        EditText box = dialog().findViewById(R.id.edit_text_dialogue);
        box.setText("First comment");
        press(AlertDialog.BUTTON_POSITIVE);
        for (int i = 0; i < 30; i++) waitUntil(() -> true);
        System.out.println("COMMENTS " + server.store.all("post_comments"));
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            String n = e.getKey().getName();
            if (n.contains("Volley") || n.contains("HTTP") || n.contains("Picasso") || n.contains("main")) {
                System.out.println("THREAD " + n + " " + e.getKey().getState());
                for (int i = 0; i < Math.min(8, e.getValue().length); i++) System.out.println("    " + e.getValue()[i]);
            }
        }
        System.out.println("TOAST " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " label " + ((TextView) post.findViewById(R.id.comments_label)).getText() + " dlg " + dialog().isShowing());
        waitUntil(() -> shows(post, "Comment Added"));
        System.out.println("LABEL " + ((TextView) post.findViewById(R.id.comments_label)).getText());
        post.findViewById(R.id.comment_actions_btn).performClick();
        System.out.println("ACTIONS " + dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        press(AlertDialog.BUTTON_NEGATIVE);
        box = dialog().findViewById(R.id.edit_text_dialogue);
        box.setText("Edited comment");
        press(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> shows(post, "Comment Edited"));
        post.findViewById(R.id.comment_actions_btn).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        press(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> shows(post, "Comment Deleted"));

        assertTrue(menu(post).findItem(R.id.edit_profile_btn).isVisible());
        shadowOf(post).clickMenuItem(R.id.edit_profile_btn);
        box = dialog().findViewById(R.id.edit_text_dialogue);
        box.setText("Final text");
        press(AlertDialog.BUTTON_POSITIVE);
        for (int i = 0; i < 30; i++) waitUntil(() -> true);
        System.out.println("TOAST2 " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " posts " + server.store.all("posts") + " dlg " + dialog().isShowing() + " text " + text.getText());
        try { waitUntil(() -> text.getText().toString().equals("Final text")); } catch (AssertionError e) {
        System.out.println("TOAST3 " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " posts " + server.store.all("posts") + " n " + org.robolectric.shadows.ShadowToast.shownToastCount());
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e2 : Thread.getAllStackTraces().entrySet()) {
                System.out.println("THREAD " + e2.getKey().getName() + " " + e2.getKey().getState());
                for (int i = 0; i < Math.min(12, e2.getValue().length); i++) System.out.println("    " + e2.getValue()[i]);
        }
        throw e; }
        System.out.println("EDITED " + ((TextView) post.findViewById(R.id.posted_at)).getText());
        shadowOf(post).clickMenuItem(R.id.del_item_btn);
        press(AlertDialog.BUTTON_POSITIVE);
        System.out.println("DEL " + nextStarted(post));
    }

    static File picture(Activity a, String name) throws Exception {
        File f = new File(a.getCacheDir(), name);
        Files.write(f.toPath(), ("png " + name).getBytes());
        return f;
    }
}
