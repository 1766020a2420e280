/*
 * Tests group discussions end to end against the test backend. Setup helpers create groups,
 * discussions and replies through api as numbered users, and then a signed-in user drives the
 * discussions tab of GroupActivity, the discussion form, the reading screen with its replies, and
 * the media picker. Each form is started by one screen and answered back to it by returnResult,
 * which waits for the form to finish and hands its result to the caller with the intent that
 * started it; richText runs the rich-text editor the same way. Rows are read only after rows has
 * laid out a list. Dialog buttons are pressed with press, which idles the main looper so the
 * click's effects have run before the next step.
 */
package com.telsafen.geoworld.discussions;

import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.telsafen.geoworld.BackendTestBase;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.activities.GroupActivity;
import com.telsafen.geoworld.activities.GroupDiscussionActivity;
import com.telsafen.geoworld.activities.GroupDiscussionAndRepliesActivity;
import com.telsafen.geoworld.activities.GroupDiscussionReplyActivity;
import com.telsafen.geoworld.activities.HtmlEditorActivity;
import com.telsafen.geoworld.activities.MediaPickerActivity;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GroupDiscussionsTest extends BackendTestBase {

    /**
     * In the api calls MARIA acts as user 1 and JONAS as user 2, so a discussion posted by user 1
     * shows its poster when MARIA is signed in.
     */
    private static final String MARIA = "maria.lopez@geoworld.test";
    private static final String JONAS = "jonas.weber@geoworld.test";

    /** Maria's open group, which Jonas has joined. */
    private int group() throws Exception {
        // User 1 creates an open group in category 5 and user 2 joins it, so both can post in it;
        // the id comes from the creation response.
        int id = api(1, "POST", "groups", "{\"name\":\"Field Mappers\",\"category_id\":5,\"membership\":\"open\"}")
                .getAsJsonObject().get("id").getAsInt();
        api(2, "POST", "groups/" + id + "/join", "{}");
        return id;
    }

    /**
     * Posts a discussion into the group as the given user, with a fixed HTML body and the keyword
     * "faults", and returns its id from the groupDiscussion object of the response. The title is
     * inserted into the JSON text as it is.
     */
    private int discussion(int user, int groupId, String title) throws Exception {
        return api(user, "POST", "groups/" + groupId + "/group-discussions/user/" + user + "/store",
                "{\"title\":\"" + title + "\",\"post\":\"<p>Notes</p>\",\"tagArray\":[\"faults\"]}")
                .getAsJsonObject().getAsJsonObject("groupDiscussion").get("id").getAsInt();
    }

    /**
     * Posts a reply as the given user and returns the id of the first reply in the discussion the
     * response carries; when the discussion has a single reply, that is the new one.
     */
    private int reply(int user, int discussionId, String text) throws Exception {
        return api(user, "POST", "group-discussions/" + discussionId + "/user/" + user + "/group-discussion-replies/store",
                "{\"reply\":\"<p>" + text + "</p>\"}").getAsJsonObject().getAsJsonObject("groupDiscussion")
                .getAsJsonArray("replies").get(0).getAsJsonObject().get("id").getAsInt();
    }

    private static GroupActivity discussionsTab(int groupId) throws Exception {
        GroupActivity group = open(new Intent(RuntimeEnvironment.getApplication(), GroupActivity.class).putExtra("groupId", groupId));
        // A non-empty full_name means the group itself has loaded before the tab is switched.
        waitUntil(() -> ((TextView) group.findViewById(R.id.full_name)).length() > 0);
        // The tab host of the test runtime keeps its tabs without views: the tab is chosen by its tag.
        ((TabHost) group.findViewById(R.id.tabHost)).setCurrentTabByTag("Group Discussions");
        // The progress bar is looked up again on each check because it exists only once the tab's
        // view is built; GONE marks the loading as done.
        waitUntil(() -> group.findViewById(R.id.group_discussions_progressBar) != null
                && group.findViewById(R.id.group_discussions_progressBar).getVisibility() == View.GONE);
        return group;
    }

    private static GroupDiscussionAndRepliesActivity read(Intent intent) throws Exception {
        GroupDiscussionAndRepliesActivity read = open(intent);
        // The discussion is put into the WebView with loadDataWithBaseURL, so a non-null last load
        // means the page data has arrived.
        waitUntil(() -> read.findViewById(R.id.group_discussion_content) != null
                && shadowOf((WebView) read.findViewById(R.id.group_discussion_content)).getLastLoadDataWithBaseURL() != null);
        // The load is reported finished only after that, because shown calls into the page's web
        // chrome client.
        shown(read, R.id.group_discussion_content);
        return read;
    }

    private static GroupDiscussionAndRepliesActivity read(int discussionId) throws Exception {
        return read(new Intent(RuntimeEnvironment.getApplication(), GroupDiscussionAndRepliesActivity.class)
                .putExtra("group_discussion_id", discussionId));
    }

    /** The web view reports its page loaded, as the device's web engine does. */
    public static void shown(Activity a, int webViewId) {
        WebView web = a.findViewById(webViewId);
        // Robolectric's WebView does not render pages, so the end of loading is reported by
        // calling onProgressChanged with 100 directly. The activity must have set a
        // WebChromeClient, otherwise this call fails.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
    }

    public static RecyclerView rows(Activity a, int id) {
        RecyclerView rv = a.findViewById(id);
        // As in DirectoryTest.names, the measure and layout at 1080 by 1920 create the row views,
        // so that findViewHolderForAdapterPosition and text lookups can find the rows in that
        // area.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    /** Writes the text in the rich-text editor that a tap on the field opens, and returns it to the form. */
    public static void richText(Activity form, int fieldId, String text) throws Exception {
        form.findViewById(fieldId).performClick();
        // The tap starts the editor for a result, and its intent is kept so that the result can be
        // matched to it.
        Intent editorIntent = shadowOf(form).getNextStartedActivity();
        HtmlEditorActivity editor = open(editorIntent);
        type(editor, R.id.html_editor_text, text);
        // The check item of the editor's menu ends the edit, and returnResult waits for the finish
        // it causes.
        shadowOf(editor).clickMenuItem(R.id.check_btn);
        returnResult(editor, form, editorIntent);
    }

    /**
     * Waits until the form has finished, then gives its result to the screen that started it. The system
     * destroys the finished form; what its onDestroy does (dropping its croutons) is done here.
     */
    public static void returnResult(Activity form, Activity caller, Intent started) {
        // The result code and intent are final only once the form is finishing, so they are read
        // after this wait.
        waitUntil(form::isFinishing);
        Crouton.clearCroutonsForActivity(form);
        // Robolectric matches the result to its request by the started intent, so this must be the
        // intent the caller started.
        shadowOf(caller).receiveResult(started, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
    }

    public static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static void press(int which) {
        dialog().getButton(which).performClick();
        // Idling the main looper runs the work the click posted, such as the dismissal or a
        // follow-up dialog, so that a second press acts on the next dialog.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static <T extends View> T first(View root, Class<T> type) {
        // A depth-first search that checks each view before its children and returns the first
        // match, or null when no view of the type is under root.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void browseTheGroupsDiscussionsPageByPage() throws Exception {
        int groupId = group();
        // Twelve discussions are more than the first page of ten, so a second page of two is
        // needed.
        for (int i = 1; i <= 12; i++) discussion(2, groupId, "Topic " + i);
        signIn(MARIA);
        GroupActivity group = discussionsTab(groupId);
        RecyclerView list = group.findViewById(R.id.group_discussions_recycler_view);
        // Only ten discussions are in the adapter before any scroll.
        assertEquals(10, list.getAdapter().getItemCount());
        rows(group, R.id.group_discussions_recycler_view);
        assertTrue(shows(group, "Topic 12"));
        assertTrue(shows(group, "Created by Jonas Weber"));
        // Scrolling to the tenth row, the last one loaded, and laying the list out again loads the
        // next page; the wait ends when both extra rows are in.
        list.scrollToPosition(9);
        rows(group, R.id.group_discussions_recycler_view);
        waitUntil(() -> list.getAdapter().getItemCount() == 12);

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.group_discussion_title).performClick();
        Intent readIntent = nextStarted(group);
        // A tap on a row's title opens the reading screen for that discussion.
        assertEquals(GroupDiscussionAndRepliesActivity.class.getName(), readIntent.getComponent().getClassName());
    }

    @Test
    public void eachGroupsDiscussionsPageOnTheirOwn() throws Exception {
        int groupId = group();
        for (int i = 1; i <= 12; i++) discussion(2, groupId, "Topic " + i);
        int otherId = api(1, "POST", "groups", "{\"name\":\"Core Loggers\",\"category_id\":5,\"membership\":\"open\"}")
                .getAsJsonObject().get("id").getAsInt();
        signIn(MARIA);
        GroupActivity group = discussionsTab(groupId);
        // Opening the tab of a second group, which has no discussions, must not change the paging
        // of the first group.
        discussionsTab(otherId);
        RecyclerView list = group.findViewById(R.id.group_discussions_recycler_view);
        list.scrollToPosition(9);
        rows(group, R.id.group_discussions_recycler_view);
        waitUntil(() -> list.getAdapter().getItemCount() > 10);
        // The count must be exactly twelve, so the second page was fetched for this group and was
        // not added twice.
        assertEquals(12, list.getAdapter().getItemCount());
    }

    @Test
    public void startADiscussionWithKeywordsRichTextAndAPhoto() throws Exception {
        int groupId = group();
        signIn(MARIA);
        GroupActivity group = discussionsTab(groupId);
        group.findViewById(R.id.group_discussion_create_btn).performClick();
        Intent formIntent = nextStarted(group);
        GroupDiscussionActivity form = open(formIntent);

        type(form, R.id.group_discussion_title, "Mapping faults in the Pyrenees");
        richText(form, R.id.group_discussion_content, "Who has field notes?");
        // The keywords button opens a dialog whose text field is found by its type with first.
        form.findViewById(R.id.group_discussion_tags_btn).performClick();
        first(dialog().getWindow().getDecorView(), EditText.class).setText("faults");
        // press idles the looper, so the keyword is on the form before shows checks for it.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shows(form, "faults"));

        File photo = File.createTempFile("outcrop", ".png");
        // The file starts with the PNG signature bytes so that it reads as a PNG image.
        Files.write(photo.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        form.findViewById(R.id.upload_files_btn).performClick();
        Intent pickerIntent = nextStarted(form);
        assertEquals(MediaPickerActivity.class.getName(), pickerIntent.getComponent().getClassName());
        // The picker's answer is given directly: one photo path, no files and an empty video
        // extra, the same three extras that MediaPickerActivity returns.
        shadowOf(form).receiveResult(pickerIntent, Activity.RESULT_OK, new Intent().putExtra("photo_uris", new String[]{photo.getPath()})
                .putExtra("file_uris", new String[0]).putExtra("video_uri", ""));

        shadowOf(form).clickMenuItem(R.id.check_btn);
        // After the save, the group screen receives the result, adds the new discussion to its
        // list and opens it for reading.
        returnResult(form, group, formIntent);
        assertEquals(1, ((RecyclerView) group.findViewById(R.id.group_discussions_recycler_view)).getAdapter().getItemCount());
        GroupDiscussionAndRepliesActivity read = read(nextStarted(group));
        assertTrue(shows(read, "Mapping faults in the Pyrenees"));
        assertTrue(shows(read, "Maria Lopez"));
        assertTrue(shows(read, "faults"));
        String html = shadowOf((WebView) read.findViewById(R.id.group_discussion_content)).getLastLoadDataWithBaseURL().data;
        // The editor's text arrives as a paragraph marked left to right.
        assertTrue(html, html.contains("<p dir=\"ltr\">Who has field notes?</p>"));
        // The photo is uploaded to the test server and embedded as an image whose file name begins
        // with "0-outcrop", after the temp file's prefix.
        assertTrue(html, html.matches("(?s).*<img src=\"http://127.0.0.1:8765/storage/files/\\d+/0-outcrop.*"));
    }

    @Test
    public void onlyMembersStartDiscussionsAndATitleIsRequired() throws Exception {
        int groupId = group();
        int other = api(2, "POST", "groups", "{\"name\":\"Seismic Lab\",\"category_id\":5,\"membership\":\"open\"}")
                .getAsJsonObject().get("id").getAsInt();
        signIn(MARIA);
        // The second group was created by user 2 and MARIA never joined it, so its create button
        // is hidden.
        assertFalse(discussionsTab(other).findViewById(R.id.group_discussion_create_btn).isShown());

        GroupActivity group = discussionsTab(groupId);
        group.findViewById(R.id.group_discussion_create_btn).performClick();
        GroupDiscussionActivity form = open(nextStarted(group));
        // Only the body is filled in, and the title stays empty.
        richText(form, R.id.group_discussion_content, "Body only");
        shadowOf(form).clickMenuItem(R.id.check_btn);
        assertTrue(((TextInputLayout) form.findViewById(R.id.group_discussion_title_InputLayout)).getError() != null);
        // With the error set, the form stays open and returns nothing.
        assertFalse(form.isFinishing());
    }

    @Test
    public void readADiscussionWithItsKeywordsLikesAndReplies() throws Exception {
        int groupId = group();
        // The discussion is posted by user 1, answered by user 2, and then read as JONAS, who is
        // not its poster.
        int id = discussion(1, groupId, "Core samples");
        reply(2, id, "I have three.");
        signIn(JONAS);
        GroupDiscussionAndRepliesActivity read = read(id);
        assertTrue(shows(read, "Core samples"));
        assertTrue(shows(read, "Maria Lopez"));
        assertTrue(shows(read, "faults"));
        assertTrue(shows(read, "1 Reply"));
        // The discussion's options are hidden for a reader who did not post it.
        assertFalse(read.findViewById(R.id.group_discussion_options_btn).isShown());
        RecyclerView replies = rows(read, R.id.replies_recycler_view);
        assertTrue(shows(read, "Jonas Weber"));
        String html = shadowOf((WebView) replies.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.reply_content))
                .getLastLoadDataWithBaseURL().data;
        // The reply's WebView data ends with the reply HTML exactly as it was stored.
        assertTrue(html.endsWith("<p>I have three.</p>"));
    }

    @Test
    public void thePosterEditsAndDeletesTheDiscussion() throws Exception {
        int groupId = group();
        discussion(1, groupId, "Core samples");
        signIn(MARIA);
        GroupActivity group = discussionsTab(groupId);
        RecyclerView list = rows(group, R.id.group_discussions_recycler_view);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.group_discussion_title).performClick();
        Intent readIntent = nextStarted(group);
        GroupDiscussionAndRepliesActivity read = read(readIntent);

        read.findViewById(R.id.group_discussion_options_btn).performClick();
        // In the options dialog the negative button edits and the positive button deletes.
        press(DialogInterface.BUTTON_NEGATIVE);
        Intent editIntent = nextStarted(read);
        GroupDiscussionActivity edit = open(editIntent);
        // The edit form is filled from the existing discussion, with its title and keywords.
        assertEquals("Core samples", ((EditText) edit.findViewById(R.id.group_discussion_title)).getText().toString());
        assertTrue(shows(edit, "faults"));
        type(edit, R.id.group_discussion_title, "Core samples 2019");
        shadowOf(edit).clickMenuItem(R.id.check_btn);
        // The edit result goes back to the reading screen, which then shows the new title.
        returnResult(edit, read, editIntent);
        waitUntil(() -> shows(read, "Edit Successful"));
        assertTrue(shows(read, "Core samples 2019"));

        read.findViewById(R.id.group_discussion_options_btn).performClick();
        // The first positive press chooses delete and the second confirms it; press idles between
        // them, so the confirmation is the latest dialog.
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        // Deleting finishes the reading screen, and its result makes the group list drop the
        // discussion.
        returnResult(read, group, readIntent);
        waitUntil(() -> shows(group, "Group Discussion deleted"));
        // The list loaded at the start is now empty, and the backend no longer holds discussion 1.
        assertEquals(0, list.getAdapter().getItemCount());
        assertNull(server.store.get("discussions", 1));
    }

    @Test
    public void replyToADiscussion() throws Exception {
        int groupId = group();
        int id = discussion(1, groupId, "Core samples");
        signIn(JONAS);
        GroupDiscussionAndRepliesActivity read = read(id);
        shadowOf(read).clickMenuItem(R.id.add_reply_btn);
        Intent replyIntent = nextStarted(read);
        GroupDiscussionReplyActivity reply = open(replyIntent);
        // An empty reply is refused with an error on its input layout, and the form stays open.
        shadowOf(reply).clickMenuItem(R.id.check_btn);
        assertTrue(((TextInputLayout) reply.findViewById(R.id.reply_content_InputLayout)).getError() != null);

        richText(reply, R.id.reply_content, "I have three.");
        shadowOf(reply).clickMenuItem(R.id.check_btn);
        returnResult(reply, read, replyIntent);
        // Creating the reply returns to the reading screen, which raises the reply count to one.
        waitUntil(() -> shows(read, "Reply Created"));
        assertTrue(shows(read, "1 Reply"));
        rows(read, R.id.replies_recycler_view);
        assertTrue(shows(read, "Jonas Weber"));
    }

    @Test
    public void theReplierEditsAReplyAndThePosterMayOnlyDeleteIt() throws Exception {
        int groupId = group();
        int id = discussion(1, groupId, "Core samples");
        reply(2, id, "I have three.");
        signIn(JONAS);
        GroupDiscussionAndRepliesActivity read = read(id);
        RecyclerView replies = rows(read, R.id.replies_recycler_view);
        replies.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.reply_options_btn).performClick();
        // For the user who wrote the reply, the negative button edits it.
        press(DialogInterface.BUTTON_NEGATIVE);
        Intent editIntent = nextStarted(read);
        GroupDiscussionReplyActivity edit = open(editIntent);
        richText(edit, R.id.reply_content, "I have four.");
        shadowOf(edit).clickMenuItem(R.id.check_btn);
        returnResult(edit, read, editIntent);
        waitUntil(() -> shows(read, "Reply Updated"));

        signIn(MARIA);
        GroupDiscussionAndRepliesActivity own = read(id);
        rows(own, R.id.replies_recycler_view).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.reply_options_btn).performClick();
        // The poster of the discussion did not write the reply, so the edit button is hidden and
        // only delete remains.
        assertFalse(dialog().getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        press(DialogInterface.BUTTON_POSITIVE);
        // Delete, then confirm.
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> shows(own, "Reply deleted"));
        assertEquals(0, ((RecyclerView) own.findViewById(R.id.replies_recycler_view)).getAdapter().getItemCount());
    }

    /** The holder of the list's row that shows the text. */
    private static RecyclerView.ViewHolder holder(RecyclerView list, String text) {
        // Climbs from the view that shows the text up to the list's direct child, the row's item
        // view. The text must be inside one of the list's rows.
        View v = find(list, text);
        while (v.getParent() != list) v = (View) v.getParent();
        return list.getChildViewHolder(v);
    }

    @Test
    public void reboundCardsShowOnlyTheirOwnReplyCountIntroAndOptions() throws Exception {
        int groupId = group();
        // User 3 joins so that a third member can reply.
        api(3, "POST", "groups/" + groupId + "/join", "{}");
        int answered = discussion(1, groupId, "Core samples");
        discussion(1, groupId, "Field maps");
        reply(2, answered, "I have three.");
        reply(3, answered, "Mine are in Athens.");
        signIn(JONAS);
        GroupActivity group = discussionsTab(groupId);
        RecyclerView list = rows(group, R.id.group_discussions_recycler_view);
        // Scrolling rebinds the card of the discussion with replies to the one without.
        RecyclerView.ViewHolder card = holder(list, "Core samples");
        // Binding the same holder to another position simulates reuse while scrolling; the
        // discussion without replies must hide the reply count left by the previous one.
        list.getAdapter().bindViewHolder(card, holder(list, "Field maps").getAdapterPosition());
        assertFalse(card.itemView.findViewById(R.id.reply_count).isShown());

        GroupDiscussionAndRepliesActivity read = read(answered);
        RecyclerView replies = rows(read, R.id.replies_recycler_view);
        // Jonas's own reply, rebound to Elena's: she has no intro, and her reply is not his to edit or delete.
        RecyclerView.ViewHolder own = holder(replies, "Jonas Weber");
        // Before it is rebound, the holder of JONAS's own reply shows its options button.
        assertTrue(own.itemView.findViewById(R.id.reply_options_btn).isShown());
        replies.getAdapter().bindViewHolder(own, holder(replies, "Elena Petrou").getAdapterPosition());
        assertFalse(own.itemView.findViewById(R.id.poster_intro).isShown());
        assertFalse(own.itemView.findViewById(R.id.reply_options_btn).isShown());
    }

    @Test
    public void pickPhotosAndFilesWithinTheirLimitsAndNoVideoWhenTheFormSaysSo() throws Exception {
        signIn(MARIA);
        // The extra disables the video button of the picker.
        MediaPickerActivity picker = open(new Intent(RuntimeEnvironment.getApplication(), MediaPickerActivity.class)
                .putExtra("disable_video_btn", true));
        View photos = picker.findViewById(R.id.material_design_floating_action_menu_item1);
        View video = picker.findViewById(R.id.material_design_floating_action_menu_item2);
        View menuButton = null;
        ViewGroup menu = picker.findViewById(R.id.material_design_android_floating_action_menu);
        // The menu's own toggle is the floating action button that is none of the three items, and
        // it is clicked to open the menu before the item states are checked.
        for (int i = 0; i < menu.getChildCount(); i++) {
            View child = menu.getChildAt(i);
            if (child instanceof FloatingActionButton && child != photos && child != video
                    && child.getId() != R.id.material_design_floating_action_menu_item3) menuButton = child;
        }
        menuButton.performClick();
        assertTrue(photos.isEnabled());
        assertFalse(video.isEnabled());

        photos.performClick();
        Intent chooser = shadowOf(picker).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        ClipData seven = null;
        // Seven photos are picked at once, one more than the limit of six.
        for (int i = 0; i < 7; i++) {
            File photo = File.createTempFile("photo" + i, ".png");
            ClipData.Item item = new ClipData.Item(Uri.fromFile(photo));
            if (seven == null) seven = new ClipData("photos", new String[]{"image/png"}, item);
            else seven.addItem(item);
        }
        Intent picked = new Intent();
        picked.setClipData(seven);
        shadowOf(picker).receiveResult(chooser, Activity.RESULT_OK, picked);
        // Only six photos are kept, and the counter shows the limit reached.
        assertTrue(shows(picker, "Photos (6/6)"));
        menuButton.performClick();
        // At the limit the photos button is disabled.
        assertFalse(photos.isEnabled());

        // Tapping the first thumbnail removes it, which frees one place.
        picker.findViewById(R.id.media_0).performClick();
        assertTrue(shows(picker, "Photos (5/6)"));

        picker.findViewById(R.id.material_design_floating_action_menu_item3).performClick();
        Intent filePicker = shadowOf(picker).getNextStartedActivity();
        // The file picker is given a limit of six files, apart from the five photos already
        // chosen.
        assertEquals(6, filePicker.getIntExtra("com.telsafen.geoworld.MAX_FILES", 0));
        // The file picker's result carries its paths in the "nononsense.intent.PATHS" list.
        shadowOf(picker).receiveResult(filePicker, Activity.RESULT_OK, new Intent().putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                .putStringArrayListExtra("nononsense.intent.PATHS", new ArrayList<>(Arrays.asList("file:///sdcard/logs.pdf"))));
        assertTrue(shows(picker, "Files (1/6)"));
        assertTrue(shows(picker, "logs.pdf"));
        shadowOf(picker).clickMenuItem(R.id.check_btn);
        // The check item puts the kept photos, the file paths and an empty video extra into the
        // result.
        assertEquals(5, shadowOf(picker).getResultIntent().getStringArrayExtra("photo_uris").length);
        assertEquals("file:///sdcard/logs.pdf", shadowOf(picker).getResultIntent().getStringArrayExtra("file_uris")[0]);
        assertEquals("", shadowOf(picker).getResultIntent().getStringExtra("video_uri"));
    }
}
