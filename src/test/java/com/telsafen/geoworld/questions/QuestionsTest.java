/*
 * Robolectric tests for questions and answers against the test server. Questions and answers are
 * seeded through the API as users 1, 2 or 3, a user is signed in, and the Q&A tab of MainActivity,
 * the tag groups screen, the question listing and QuestionAnswersActivity are driven through
 * menus, dialogs and forms. Forms that end by returning a result are handed back to the screen
 * that opened them with returnResult, and the tests then check the screens and the server store.
 * Several tests rebind a view holder to another position to check that binding resets every part
 * it changed. Dialog, WebView and list helpers are shared with GroupDiscussionsTest.
 */
package com.telsafen.geoworld.questions;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.telsafen.geoworld.BackendTestBase;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.activities.AnswerActivity;
import com.telsafen.geoworld.activities.MainActivity;
import com.telsafen.geoworld.activities.QuestionActivity;
import com.telsafen.geoworld.activities.QuestionAnswersActivity;
import com.telsafen.geoworld.activities.QuestionTagGroupsActivity;
import com.telsafen.geoworld.activities.QuestionsListingActivity;
import com.telsafen.geoworld.views.MultiSelectionSpinner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import static com.telsafen.geoworld.discussions.GroupDiscussionsTest.dialog;
import static com.telsafen.geoworld.discussions.GroupDiscussionsTest.press;
import static com.telsafen.geoworld.discussions.GroupDiscussionsTest.returnResult;
import static com.telsafen.geoworld.discussions.GroupDiscussionsTest.richText;
import static com.telsafen.geoworld.discussions.GroupDiscussionsTest.rows;
import static com.telsafen.geoworld.discussions.GroupDiscussionsTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class QuestionsTest extends BackendTestBase {

    /**
     * The tests treat MARIA as user 1 and JONAS as user 2, as the names the screens show confirm.
     */
    private static final String MARIA = "maria.lopez@geoworld.test";
    private static final String JONAS = "jonas.weber@geoworld.test";

    /** A question with one tag of each group (ids of data.json's question_tags). */
    private int question(int user, String title, int relatedTo, int broadDiscipline, int specificField) throws Exception {
        // The title goes into the JSON body as it is, so it must not contain quotes or
        // backslashes; the new id is read from the response's question object. Tag 3 is the
        // Research tag, as the listing's tag_ids [3] shows.
        return api(user, "POST", "questions/user/" + user + "/store", "{\"title\":\"" + title + "\",\"question\":\"<p>Why?</p>\","
                + "\"relatedTo\":[" + relatedTo + "],\"broadDiscipline\":[" + broadDiscipline + "],\"specificFields\":[" + specificField + "]}")
                .getAsJsonObject().getAsJsonObject("question").get("id").getAsInt();
    }

    private void answer(int user, int questionId, String text) throws Exception {
        // The text is wrapped in one paragraph, which the answer's WebView later shows as
        // <p>text</p>.
        api(user, "POST", "questions/" + questionId + "/user/" + user + "/answers/store", "{\"answer\":\"<p>" + text + "</p>\"}");
    }

    private static MainActivity qaTab() throws Exception {
        MainActivity main = open(MainActivity.class);
        main.findViewById(R.id.main_navigation_question_answer).performClick();
        // The progress bar is looked up twice because it is null until the tab's views exist; the
        // wait ends once it is gone.
        waitUntil(() -> main.findViewById(R.id.questions_progressBar) != null
                && main.findViewById(R.id.questions_progressBar).getVisibility() == View.GONE);
        return main;
    }

    private static void menu(Activity a, int id) {
        ((Toolbar) a.findViewById(R.id.action_bar)).getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RecyclerView questions(Activity a) {
        return rows(a, R.id.questions_recycler_view);
    }

    private static QuestionAnswersActivity read(Intent intent) throws Exception {
        QuestionAnswersActivity read = open(intent);
        // Waits until the question's WebView has been given its HTML, which comes only after the
        // question has loaded.
        waitUntil(() -> read.findViewById(R.id.question_content) != null
                && shadowOf((WebView) read.findViewById(R.id.question_content)).getLastLoadDataWithBaseURL() != null);
        shown(read, R.id.question_content);
        rows(read, R.id.answers_recycler_view);
        return read;
    }

    private static QuestionAnswersActivity read(int questionId) throws Exception {
        // Opens the reader for a question whose id is given as the question_id extra.
        return read(new Intent(RuntimeEnvironment.getApplication(), QuestionAnswersActivity.class).putExtra("question_id", questionId));
    }

    private static View answerRow(Activity read, int position, int id) {
        // Returns a view inside the answer card at that adapter position; the card must already be
        // laid out, as read arranges.
        return ((RecyclerView) read.findViewById(R.id.answers_recycler_view)).findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /** Ticks the labels in the spinner's multiple-choice dialog. */
    private static void pick(MultiSelectionSpinner spinner, String... labels) {
        // The spinner's click opens a multiple-choice dialog.
        spinner.performClick();
        ListView list = dialog().getListView();
        for (String label : labels) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Each label is matched by equals against every item in the dialog's list.
                if (label.equals(list.getAdapter().getItem(i))) {
                    list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                }
            }
        }
        // OK applies the ticked labels to the spinner.
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void browseQuestionsPageByPage() throws Exception {
        // Twelve questions by user 2 share the same tags; only 10 arrive on the first page, and
        // Question 12 is among them.
        for (int i = 1; i <= 12; i++) question(2, "Question " + i, 1, 5, 9);
        signIn(MARIA);
        MainActivity main = qaTab();
        RecyclerView list = questions(main);
        assertEquals(10, list.getAdapter().getItemCount());
        assertTrue(shows(main, "Question 12"));
        assertTrue(shows(main, "Created by Jonas Weber"));
        assertTrue(shows(main, "0 Answers"));
        // Scrolling to the tenth row, the last of the first page, makes the list load the
        // remaining two.
        list.scrollToPosition(9);
        questions(main);
        waitUntil(() -> list.getAdapter().getItemCount() == 12);

        // Tapping a question's title opens its answers screen.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.question_title).performClick();
        assertEquals(QuestionAnswersActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void searchQuestionsByKeywordsAndTags() throws Exception {
        // Only the second question has "hazard" in its title, and its broad discipline differs
        // from the other two.
        question(2, "Groundwater in karst", 3, 8, 13);
        question(2, "Seismic hazard maps", 3, 6, 11);
        question(2, "A career in mining", 2, 5, 9);
        signIn(MARIA);
        MainActivity main = qaTab();
        menu(main, R.id.android_search_btn);
        ((EditText) dialog().findViewById(R.id.keywords)).setText("hazard");
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> questions(main).getAdapter().getItemCount() == 1);
        assertTrue(shows(main, "Seismic hazard maps"));

        menu(main, R.id.android_search_btn);
        AlertDialog search = dialog();
        // Picking two broad disciplines finds questions tagged with either of them: the karst and
        // mining questions, but not the seismic one.
        pick((MultiSelectionSpinner) search.findViewById(R.id.broadDiscipline), "Hydrology", "Geology");
        search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> questions(main).getAdapter().getItemCount() == 2);
        assertTrue(shows(main, "Groundwater in karst"));
        assertTrue(shows(main, "A career in mining"));
    }

    /** Maria's tag groups, opened from the Q&A tab's menu once loaded. */
    private QuestionTagGroupsActivity tagsScreen() throws Exception {
        signIn(MARIA);
        MainActivity main = qaTab();
        menu(main, R.id.tags_btn);
        QuestionTagGroupsActivity tags = open(nextStarted(main));
        // The scroll view appears once the tag groups have loaded.
        waitUntil(() -> tags.findViewById(R.id.tag_group_scrollView).isShown());
        return tags;
    }

    @Test
    public void browseQuestionsByTagPageByPage() throws Exception {
        // Eleven questions share tag 3, and one other question has different tags in each group.
        for (int i = 1; i <= 11; i++) question(2, "Karst " + i, 3, 8, 13);
        question(2, "A career in mining", 2, 5, 9);
        QuestionTagGroupsActivity tags = tagsScreen();
        View research = find(tags.getWindow().getDecorView(), "Research");
        // Each tag label sits in a row whose second child shows that tag's question count, here 11
        // for Research.
        assertEquals("11", ((TextView) ((ViewGroup) research.getParent()).getChildAt(1)).getText().toString());
        tags.findViewById(R.id.navigation_specific_fields).performClick();
        // The specific fields group lists the other question's tag with a count of 1.
        assertEquals("1", ((TextView) ((ViewGroup) find(tags.getWindow().getDecorView(), "Mineralogy").getParent()).getChildAt(1)).getText().toString());
        ((View) research.getParent()).performClick();
        Intent listing = nextStarted(tags);
        // The tag ids travel as a serializable ArrayList, here holding only Research's id 3.
        assertEquals(new ArrayList<>(Arrays.asList(3)), listing.getSerializableExtra("tag_ids"));
        QuestionsListingActivity byTag = open(listing);
        waitUntil(() -> byTag.findViewById(R.id.questions_progressBar).getVisibility() == View.GONE);
        RecyclerView list = questions(byTag);
        // The listing pages like the main list: 10 at first, and the 11th after scrolling to the
        // last row.
        assertEquals(10, list.getAdapter().getItemCount());
        list.scrollToPosition(9);
        questions(byTag);
        waitUntil(() -> list.getAdapter().getItemCount() == 11);
        // The question without the Research tag is not listed.
        assertFalse(shows(byTag, "A career in mining"));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void tagLabelsKeepTheirSizeOnADenseScreen() throws Exception {
        question(2, "Karst 1", 3, 8, 13);
        QuestionTagGroupsActivity tags = tagsScreen();
        TextView research = (TextView) find(tags.getWindow().getDecorView(), "Research");
        // 10 dp on a screen of 3 pixels a dp
        assertEquals(30f, research.getTextSize(), 0.5f);
        // The count beside the label keeps the same 10 dp size.
        assertEquals(30f, ((TextView) ((ViewGroup) research.getParent()).getChildAt(1)).getTextSize(), 0.5f);
    }

    @Test
    public void askAQuestionWithATagOfEachGroup() throws Exception {
        signIn(MARIA);
        MainActivity main = qaTab();
        menu(main, R.id.add_item_btn);
        Intent formIntent = nextStarted(main);
        QuestionActivity form = open(formIntent);
        richText(form, R.id.question_content, "How deep is the water table?");
        shadowOf(form).clickMenuItem(R.id.check_btn);
        // With content but no title, the save stops on the title field.
        assertTrue(((TextInputLayout) form.findViewById(R.id.question_title_InputLayout)).getError() != null);

        type(form, R.id.question_title, "Groundwater in karst");
        shadowOf(form).clickMenuItem(R.id.check_btn);
        // With a title but no tags, the first complaint is about Related To.
        assertEquals("At least one \"Related To\" tag is required.", ShadowToast.getTextOfLatestToast());
        pick(form.findViewById(R.id.related_to), "Research");
        pick(form.findViewById(R.id.broad_discipline), "Hydrology");
        // With Related To and Broad Discipline chosen, the save stops on the missing Specific
        // Fields.
        shadowOf(form).clickMenuItem(R.id.check_btn);
        assertEquals("At least one \"Specific Fields\" tag is required.", ShadowToast.getTextOfLatestToast());
        pick(form.findViewById(R.id.specific_fields), "Hydrogeology", "Petrology");
        // An empty temporary .mp4 file is given as the video path.
        File video = File.createTempFile("dye", ".mp4");
        form.findViewById(R.id.upload_files_btn).performClick();
        // The file picker's result is delivered by hand, with no photos, no files and the video's
        // path.
        shadowOf(form).receiveResult(nextStarted(form), Activity.RESULT_OK, new Intent().putExtra("photo_uris", new String[0])
                .putExtra("file_uris", new String[0]).putExtra("video_uri", video.getPath()));
        shadowOf(form).clickMenuItem(R.id.check_btn);
        // After the save, the form's result goes back to the main screen, whose list then holds
        // the new question and which starts its reader.
        returnResult(form, main, formIntent);
        assertEquals(1, questions(main).getAdapter().getItemCount());
        QuestionAnswersActivity read = read(nextStarted(main));
        assertTrue(shows(read, "Groundwater in karst"));
        assertTrue(shows(read, "Hydrogeology"));
        assertTrue(shows(read, "Petrology"));
        assertTrue(shadowOf((WebView) read.findViewById(R.id.question_content)).getLastLoadDataWithBaseURL().data
                .contains("How deep is the water table?"));
        assertTrue(read.findViewById(R.id.question_video).isShown());
        // The video URL ends with a dash and the uploaded file's name.
        assertTrue(shadowOf((WebView) read.findViewById(R.id.question_video)).getLastLoadedUrl().endsWith("-" + video.getName()));
    }

    @Test
    public void readAQuestionAndItsAnswers() throws Exception {
        int id = question(1, "Groundwater in karst", 3, 8, 13);
        answer(2, id, "Tracer tests.");
        signIn(JONAS);
        QuestionAnswersActivity read = read(id);
        assertTrue(shows(read, "Groundwater in karst"));
        assertTrue(shows(read, "Maria Lopez"));
        assertTrue(shows(read, "Research"));
        assertTrue(shows(read, "1 Answer"));
        assertTrue(shows(read, "Jonas Weber"));
        assertTrue(shadowOf((WebView) answerRow(read, 0, R.id.answer_content)).getLastLoadDataWithBaseURL().data.endsWith("<p>Tracer tests.</p>"));
        // Jonas did not ask the question, so both the question's options and the accept button are
        // hidden.
        assertFalse(read.findViewById(R.id.question_options_btn).isShown());
        assertFalse(answerRow(read, 0, R.id.answer_accept_btn).isShown());
    }

    @Test
    public void theAskerEditsAndDeletesTheQuestion() throws Exception {
        int id = question(1, "Groundwater in karst", 3, 8, 13);
        // A video URL is set directly on the stored question so the edit form has a video to
        // delete.
        server.store.get("questions", id).addProperty("video_url", "http://127.0.0.1:8765/storage/dye.mp4");
        signIn(MARIA);
        MainActivity main = qaTab();
        questions(main).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.question_title).performClick();
        Intent readIntent = nextStarted(main);
        QuestionAnswersActivity read = read(readIntent);

        read.findViewById(R.id.question_options_btn).performClick();
        // In the question's options dialog the negative button edits and the positive one deletes.
        press(DialogInterface.BUTTON_NEGATIVE);
        Intent editIntent = nextStarted(read);
        QuestionActivity edit = open(editIntent);
        assertTrue(shows(edit, "Hydrology"));
        type(edit, R.id.question_title, "Groundwater in karst aquifers");
        edit.findViewById(R.id.delete_video).performClick();
        shadowOf(edit).clickMenuItem(R.id.check_btn);
        returnResult(edit, read, editIntent);
        waitUntil(() -> shows(read, "Edit Successful"));
        assertTrue(shows(read, "Groundwater in karst aquifers"));
        // A fresh reader confirms that the video was removed on the server, not only on screen.
        assertFalse(read(id).findViewById(R.id.question_video).isShown());

        read.findViewById(R.id.question_options_btn).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // The second positive tap confirms the deletion.
        press(DialogInterface.BUTTON_POSITIVE);
        // The reader's result returns to the main screen, which then shows the deletion message
        // and an empty list.
        returnResult(read, main, readIntent);
        waitUntil(() -> shows(main, "Question deleted"));
        assertEquals(0, questions(main).getAdapter().getItemCount());
        assertNull(server.store.get("questions", 1));
    }

    @Test
    public void answerAQuestionWithAFile() throws Exception {
        int id = question(1, "Groundwater in karst", 3, 8, 13);
        signIn(JONAS);
        QuestionAnswersActivity read = read(id);
        shadowOf(read).clickMenuItem(R.id.add_answer_btn);
        Intent answerIntent = nextStarted(read);
        AnswerActivity form = open(answerIntent);
        shadowOf(form).clickMenuItem(R.id.check_btn);
        // An answer with no content is refused on its content field.
        assertTrue(((TextInputLayout) form.findViewById(R.id.answer_content_InputLayout)).getError() != null);

        richText(form, R.id.answer_content, "Tracer tests.");
        File notes = File.createTempFile("tracer", ".txt");
        Files.write(notes.toPath(), "dye arrived after 3 days".getBytes());
        form.findViewById(R.id.upload_files_btn).performClick();
        Intent pickerIntent = nextStarted(form);
        // Answers may carry files but no video, so the picker is asked to disable its video
        // button.
        assertTrue(pickerIntent.getBooleanExtra("disable_video_btn", false));
        shadowOf(form).receiveResult(pickerIntent, Activity.RESULT_OK, new Intent().putExtra("photo_uris", new String[0])
                .putExtra("file_uris", new String[]{"file://" + notes.getPath()}).putExtra("video_uri", ""));
        shadowOf(form).clickMenuItem(R.id.check_btn);
        returnResult(form, read, answerIntent);
        waitUntil(() -> shows(read, "Answer Created"));
        assertTrue(shows(read, "1 Answer"));
        rows(read, R.id.answers_recycler_view);
        String html = shadowOf((WebView) answerRow(read, 0, R.id.answer_content)).getLastLoadDataWithBaseURL().data;
        // The answer's HTML keeps the text plus a link whose text is the file's name; the HTML
        // itself is the failure message.
        assertTrue(html, html.contains("Tracer tests.") && html.contains(notes.getName() + "</a>"));
    }

    @Test
    public void addAnAnswerBeforeTheQuestionHasLoaded() throws Exception {
        int id = question(1, "Groundwater in karst", 3, 8, 13);
        signIn(JONAS);
        // The server answers only once the user has asked to add an answer.
        synchronized (server.store) {
            QuestionAnswersActivity read = open(new Intent(RuntimeEnvironment.getApplication(), QuestionAnswersActivity.class)
                    .putExtra("question_id", id));
            // Adding an answer uses the question id from the intent, so it works before anything
            // has loaded.
            shadowOf(read).clickMenuItem(R.id.add_answer_btn);
            Intent answerIntent = shadowOf(read).getNextStartedActivity();
            assertEquals(AnswerActivity.class.getName(), answerIntent.getComponent().getClassName());
            assertEquals(id, answerIntent.getIntExtra("question_id", -1));
        }
    }

    @Test
    public void theResponderEditsAnAnswerAndTheAskerMayOnlyDeleteIt() throws Exception {
        int id = question(1, "Groundwater in karst", 3, 8, 13);
        answer(2, id, "Tracer tests.");
        signIn(JONAS);
        QuestionAnswersActivity read = read(id);
        // Jonas wrote this answer, so the negative button of its options dialog edits it.
        answerRow(read, 0, R.id.answer_options_btn).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        Intent editIntent = nextStarted(read);
        AnswerActivity edit = open(editIntent);
        richText(edit, R.id.answer_content, "Tracer tests with dye.");
        shadowOf(edit).clickMenuItem(R.id.check_btn);
        returnResult(edit, read, editIntent);
        waitUntil(() -> shows(read, "Answer Updated"));

        signIn(MARIA);
        QuestionAnswersActivity own = read(id);
        answerRow(own, 0, R.id.answer_options_btn).performClick();
        // The asker gets no edit button on someone else's answer, only delete.
        assertFalse(dialog().getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> shows(own, "Answer deleted"));
        assertEquals(0, ((RecyclerView) own.findViewById(R.id.answers_recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void voteOnAnAnswerOnlyOnce() throws Exception {
        int id = question(1, "Groundwater in karst", 3, 8, 13);
        answer(2, id, "Tracer tests.");
        signIn(JONAS);
        // Jonas cannot vote on his own answer.
        assertFalse(answerRow(read(id), 0, R.id.upvote_btn).isShown());

        signIn(MARIA);
        QuestionAnswersActivity read = read(id);
        answerRow(read, 0, R.id.upvote_btn).performClick();
        // After one upvote both vote buttons hide and the count reads 1.
        waitUntil(() -> !answerRow(read, 0, R.id.upvote_btn).isShown());
        assertFalse(answerRow(read, 0, R.id.downvote_btn).isShown());
        assertEquals("1", ((TextView) answerRow(read, 0, R.id.vote_count_btn)).getText().toString());

        // Reopening shows the same state, so the vote is kept by the server.
        QuestionAnswersActivity again = read(id);
        assertFalse(answerRow(again, 0, R.id.downvote_btn).isShown());
        assertEquals("1", ((TextView) answerRow(again, 0, R.id.vote_count_btn)).getText().toString());
    }

    @Test
    public void theAskerAcceptsOneAnswerOnce() throws Exception {
        int id = question(1, "Groundwater in karst", 3, 8, 13);
        answer(2, id, "Tracer tests.");
        answer(2, id, "Pumping tests.");
        signIn(MARIA);
        QuestionAnswersActivity read = read(id);
        // The asker accepts the second answer after a warning that acceptance can happen only
        // once.
        answerRow(read, 1, R.id.answer_accept_btn).performClick();
        assertTrue(find(dialog().getWindow().getDecorView(), "Are you sure? You can accept an answer only once.") != null);
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> shows(read, "Answer accepted!"));
        assertTrue(answerRow(read, 1, R.id.answer_accepted_btn).isShown());
        // Once one answer is accepted, the others lose their accept button.
        assertFalse(answerRow(read, 0, R.id.answer_accept_btn).isShown());

        // Reopening shows that the acceptance was stored on the server.
        QuestionAnswersActivity again = read(id);
        assertTrue(answerRow(again, 1, R.id.answer_accepted_btn).isShown());
        assertFalse(answerRow(again, 0, R.id.answer_accept_btn).isShown());
    }

    /** A question row drawn again for another question, as scrolling does, shows that question's count only. */
    @Test
    public void aQuestionRowBoundAgainShowsOnlyItsOwnCount() throws Exception {
        // The first question gets an accepted answer, the second none and the third an answer not
        // yet accepted; each case shows a different count view.
        int accepted = question(1, "Groundwater in karst", 3, 8, 13);
        answer(2, accepted, "Tracer tests.");
        // The asker accepts the only answer that exists at this point through the API.
        api(1, "POST", "answers/" + server.store.all("answers").get(0).get("id").getAsInt() + "/user/1/accept", null);
        question(1, "Seismic hazard maps", 3, 6, 11);
        answer(2, question(1, "A career in mining", 2, 5, 9), "Start in a quarry.");
        signIn(MARIA);
        RecyclerView list = questions(qaTab());
        // Rows are found by title, so the test does not depend on the list's order.
        RecyclerView.ViewHolder holder = list.findContainingViewHolder(find(list, "Groundwater in karst"));
        int unanswered = list.findContainingViewHolder(find(list, "Seismic hazard maps")).getAdapterPosition();
        int answered = list.findContainingViewHolder(find(list, "A career in mining")).getAdapterPosition();
        View row = holder.itemView;
        assertTrue(row.findViewById(R.id.accepted_answered_count).isShown());

        // Binding the accepted question's holder to the other positions copies recycling: each
        // binding must hide the count views it does not use.
        list.getAdapter().bindViewHolder(holder, unanswered);
        assertFalse(row.findViewById(R.id.accepted_answered_count).isShown());
        assertTrue(row.findViewById(R.id.unanswered_count).isShown());
        list.getAdapter().bindViewHolder(holder, answered);
        assertFalse(row.findViewById(R.id.unanswered_count).isShown());
        assertTrue(row.findViewById(R.id.answered_count).isShown());
    }

    /** An answer card drawn again for another answer, as scrolling does, shows only that answer's parts. */
    @Test
    public void anAnswerCardBoundAgainShowsOnlyItsOwnAnswersParts() throws Exception {
        int id = question(1, "Groundwater in karst", 3, 8, 13);
        answer(2, id, "Tracer tests.");
        // Jonas's answer is then accepted, and the third user's answer is not.
        answer(3, id, "Pumping tests.");
        api(1, "POST", "answers/" + server.store.all("answers").get(0).get("id").getAsInt() + "/user/1/accept", null);
        signIn(JONAS);
        QuestionAnswersActivity read = read(id);
        RecyclerView list = read.findViewById(R.id.answers_recycler_view);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
        View card = holder.itemView;
        // The first card is the accepted answer, shown with its badge and the responder's intro.
        assertTrue(card.findViewById(R.id.answer_accepted_btn).isShown());
        assertTrue(card.findViewById(R.id.responder_intro).isShown());

        // Rebinding that holder to the other answer must undo the accepted styling: no badge, no
        // top padding, no background and no intro.
        list.getAdapter().bindViewHolder(holder, 1);
        assertFalse(card.findViewById(R.id.answer_accepted_btn).isShown());
        assertEquals(0, card.findViewById(R.id.card_layout).getPaddingTop());
        assertNull(card.findViewById(R.id.card_layout).getBackground());
        // That answer is not Jonas's, so he gets vote buttons but no options.
        assertFalse(card.findViewById(R.id.answer_options_btn).isShown());
        assertTrue(card.findViewById(R.id.upvote_btn).isShown());
        assertTrue(card.findViewById(R.id.downvote_btn).isShown());
        assertFalse(card.findViewById(R.id.responder_intro).isShown());
    }
}
