/*
 * Robolectric tests for the Professional tab of the profile screen, where section 0 holds
 * education, 1 work experience, 2 awards, 3 languages and 4 publications. Each test signs in,
 * opens profile 1, starts an add or edit form through add or edit, fills it through the real
 * widgets and dialogs, and saves with the check menu item. backToProfile then follows the intent
 * the form starts, opens that new ProfileActivity and returns the rows of the chosen section.
 * Later steps must therefore use those rows and their context rather than the first profile. The
 * test server's store seeds entries and is read back to check what was saved.
 */
package com.telsafen.geoworld.profile;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.activities.AwardActivity;
import com.telsafen.geoworld.activities.EducationalBackgroundActivity;
import com.telsafen.geoworld.activities.LanguageActivity;
import com.telsafen.geoworld.activities.ProfileActivity;
import com.telsafen.geoworld.activities.WorkExperienceActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.telsafen.geoworld.backend.BackendServer.obj;
import static com.telsafen.geoworld.backend.BackendServer.str;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Professional background: education, work experience, awards and languages. */
public class TechbioTest extends ProfileTestBase {

    @Test
    public void educationIsAddedFromTheProfileAndAnEarlierEndIsRefused() throws Exception {
        signIn("maria.lopez@geoworld.test");
        ProfileActivity profile = openProfile(1);
        // Section 0 is education; the form is opened from the intent that the section's add button
        // starts.
        EducationalBackgroundActivity form = open(add(profile, 0));
        ((Spinner) form.findViewById(R.id.degreeType)).setSelection(1);
        type(form, R.id.degreeTitle, "Engineering Geology");
        type(form, R.id.educationalInstitution, "Grenoble Alpes University");
        form.findViewById(R.id.finished).performClick();
        // DatePicker months count from zero, so (2003, 5, 30) is 30 June 2003; with no start date
        // yet, the save is refused on the start field and no activity is started.
        pickDate(form, R.id.endDate, 2003, 5, 30);
        shadowOf(form).clickMenuItem(R.id.check_btn);
        assertEquals("This field is required", error(form, R.id.startDateInputLayout));
        assertNull(shadowOf(form).getNextStartedActivity());

        // 1 September 2004 lies after the June 2003 end, so the save is now refused on the end
        // field instead.
        pickDate(form, R.id.startDate, 2004, 8, 1);
        shadowOf(form).clickMenuItem(R.id.check_btn);
        assertEquals("End date must be after start date", error(form, R.id.endDateInputLayout));
        assertNull(shadowOf(form).getNextStartedActivity());

        // Moving the end to 30 June 2006 makes the pair valid, so the form returns to the profile
        // with the added message.
        pickDate(form, R.id.endDate, 2006, 5, 30);
        View row = backToProfile(form, "Educational background added", 0).get(0);
        assertEquals("Msc or equivalent", text(row, R.id.techbio_basic_title));
        // The subtitle joins title, institution and both dates as short month and year, so month
        // index 8 prints as Sep.
        assertEquals("Engineering Geology - Grenoble Alpes University - Sep 2004 - Jun 2006",
                text(row, R.id.techbio_basic_subtitle));
    }

    @Test
    public void educationEditShowsItsDatesAndDeleteRemovesIt() throws Exception {
        // Dates are stored as full timestamps; the returned object is read again after the save to
        // see the updated values.
        JsonObject stored = server.store.insert("educational_background", obj("profile_id", 1, "type", "Msc",
                "title", "Engineering Geology", "where", "Grenoble Alpes University",
                "from", "2004-09-01 00:00:00", "to", "2006-06-30 00:00:00"));
        signIn("maria.lopez@geoworld.test");
        ProfileActivity profile = openProfile(1);
        EducationalBackgroundActivity form = open(edit(profile, 0));
        // The form shows only the date part of each stored timestamp.
        assertEquals("2004-09-01", text(form, R.id.startDate));
        assertEquals("2006-06-30", text(form, R.id.endDate));
        assertFalse(((CheckBox) form.findViewById(R.id.finished)).isChecked());
        form.findViewById(R.id.startDate).performClick();
        // The picker opens on the stored start, and month 8 counted from zero is September.
        assertEquals(8, ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getMonth());
        // (2004, 9, 15) is 15 October 2004, saved with a zero time as "2004-10-15 00:00:00" while
        // the end stays unchanged.
        pickDate(form, R.id.startDate, 2004, 9, 15);

        View row = backToProfile(form, "Educational background updated", 0).get(0);
        assertEquals("2004-10-15 00:00:00", str(stored, "from"));
        assertEquals("2006-06-30 00:00:00", str(stored, "to"));
        assertEquals("Engineering Geology - Grenoble Alpes University - Oct 2004 - Jun 2006",
                text(row, R.id.techbio_basic_subtitle));

        // The row belongs to the profile opened by backToProfile, which is the screen that must
        // show the deletion.
        ProfileActivity shown = (ProfileActivity) row.getContext();
        row.findViewById(R.id.techbio_basic_edit_btn).performClick();
        // In this entry's dialog the positive button deletes, while edit uses the negative one.
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Are you sure you want to delete this educational background?", dialogMessage());
        // The second positive tap confirms the deletion asked about in the message above.
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> shows(shown, "Item deleted"));
        assertEquals(0, list(shown).getAdapter().getItemCount());
        assertTrue(server.store.all("educational_background").isEmpty());
    }

    /** A card drawn again for an entry without a description, as scrolling does, offers none. */
    @Test
    public void aCardBoundAgainToAnEntryWithoutDescriptionOffersNone() throws Exception {
        // The first entry carries a description and the second has none, so the two rows differ in
        // their description button.
        server.store.insert("educational_background", obj("profile_id", 1, "type", "PhD", "title", "Hydrogeology",
                "where", "Lyon", "from", "2006-09-01 00:00:00", "to", "2010-06-30 00:00:00", "description", "Karst springs."));
        server.store.insert("educational_background", obj("profile_id", 1, "type", "Msc", "title", "Engineering Geology",
                "where", "Grenoble Alpes University", "from", "2004-09-01 00:00:00", "to", "2006-06-30 00:00:00"));
        signIn("maria.lopez@geoworld.test");
        ProfileActivity profile = openProfile(1);
        RecyclerView list = list(profile);
        // Both entries must be bound before the first row is read.
        waitUntil(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() == 2);
        View row = rows(list).get(0);
        assertTrue(row.findViewById(R.id.techbio_basic_description_btn).isShown());

        // Binding the first row's holder to position 1 copies what recycling does; the button must
        // be hidden again rather than left visible from the previous entry.
        list.getAdapter().bindViewHolder(list.getChildViewHolder(row), 1);
        assertEquals("Msc or equivalent", text(row, R.id.techbio_basic_title));
        assertFalse(row.findViewById(R.id.techbio_basic_description_btn).isShown());
    }

    @Test
    public void currentJobIsAddedThenGivenAnEnd() throws Exception {
        signIn("maria.lopez@geoworld.test");
        ProfileActivity profile = openProfile(1);
        WorkExperienceActivity form = open(add(profile, 1));
        type(form, R.id.company, "Terra Drilling SA");
        type(form, R.id.jobTitle, "Site geologist");
        // 30 June 2018 is picked as an end before any start, so the save fails on the missing
        // start.
        pickDate(form, R.id.endDate, 2018, 5, 30);
        shadowOf(form).clickMenuItem(R.id.check_btn);
        assertEquals("This field is required", error(form, R.id.startDateInputLayout));
        // 1 March 2019 starts after that end, but ticking current next hides the end date, so it
        // no longer blocks the save.
        pickDate(form, R.id.startDate, 2019, 2, 1);
        form.findViewById(R.id.current).performClick();
        assertFalse(form.findViewById(R.id.endDate).isShown());
        View row = backToProfile(form, "Work experience added", 1).get(0);
        // A current job prints its start as short month and year, followed by Present.
        assertEquals("Terra Drilling SA : Mar 2019 - Present", text(row, R.id.techbio_basic_title));
        assertEquals("Site geologist", text(row, R.id.techbio_basic_subtitle));
        // Opening profile 1 again checks that the intro line is built from the job title and
        // company of the current job.
        assertEquals("Site geologist at Terra Drilling SA", text(openProfile(1), R.id.intro));

        form = open(edit((ProfileActivity) row.getContext(), 0));
        assertEquals("2019-03-01", text(form, R.id.startDate));
        // A job saved as current reopens with the box ticked; tapping it unticks the box so that
        // an end can be given.
        assertTrue(((CheckBox) form.findViewById(R.id.current)).isChecked());
        form.findViewById(R.id.current).performClick();
        // An end equal to the start (1 March 2019) is refused too, so the end must come strictly
        // later.
        pickDate(form, R.id.endDate, 2019, 2, 1);
        shadowOf(form).clickMenuItem(R.id.check_btn);
        assertEquals("End date must be after start date", error(form, R.id.endDateInputLayout));
        // (2023, 6, 31) is 31 July 2023, printed as Jul 2023.
        pickDate(form, R.id.endDate, 2023, 6, 31);
        row = backToProfile(form, "Work experience updated", 1).get(0);
        assertEquals("Terra Drilling SA : Mar 2019 - Jul 2023", text(row, R.id.techbio_basic_title));
    }

    @Test
    public void awardNeedsItsOrganizationAndIsEdited() throws Exception {
        signIn("maria.lopez@geoworld.test");
        ProfileActivity profile = openProfile(1);
        AwardActivity form = open(add(profile, 2));
        type(form, R.id.title, "Young Geologist Award");
        // The year field opens an AlertDialog whose NumberPicker is found by searching the
        // dialog's view tree.
        form.findViewById(R.id.year).performClick();
        AlertDialog yearDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findPicker(yearDialog.getWindow().getDecorView()).setValue(2012);
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        // The chosen year is written to the field as plain digits.
        assertEquals("2012", text(form, R.id.year));
        shadowOf(form).clickMenuItem(R.id.check_btn);
        // Title and year alone are not enough: the organization is required, and no activity
        // starts.
        assertEquals("This field is required", error(form, R.id.organizationInputLayout));
        assertNull(shadowOf(form).getNextStartedActivity());

        type(form, R.id.organization, "Geological Society of France");
        View row = backToProfile(form, "Award added", 2).get(0);
        // The row title joins the award title and the organization, and the year becomes the
        // subtitle.
        assertEquals("Young Geologist Award - Geological Society of France", text(row, R.id.techbio_basic_title));
        assertEquals("2012", text(row, R.id.techbio_basic_subtitle));

        form = open(edit((ProfileActivity) row.getContext(), 0));
        // The edit form is filled from the stored award, so only the title needs retyping.
        assertEquals("Geological Society of France", text(form, R.id.organization));
        type(form, R.id.title, "Best Paper Award");
        row = backToProfile(form, "Award updated", 2).get(0);
        assertEquals("Best Paper Award - Geological Society of France", text(row, R.id.techbio_basic_title));
    }

    @Test
    public void languagesSpokenAreNotOfferedAgainAndKeepTheirNameOnEdit() throws Exception {
        signIn("maria.lopez@geoworld.test");
        ProfileActivity profile = openProfile(1);
        LanguageActivity form = open(add(profile, 3));
        select(form, R.id.language, "French");
        // Only the spoken level is chosen; the read level is left at its first option, which the
        // row shows as Low.
        select(form, R.id.spokenLevel, "High");
        View row = backToProfile(form, "Language added", 3).get(0);
        assertEquals("French", text(row, R.id.techbio_lang_language));
        assertEquals("High", text(row, R.id.techbio_lang_spoken_level));
        assertEquals("Low", text(row, R.id.techbio_lang_read_level));

        ProfileActivity shown = (ProfileActivity) row.getContext();
        form = open(add(shown, 3));
        // A language already on the profile is left out of the add form's choices, while the
        // others stay.
        assertFalse(options(form.findViewById(R.id.language)).contains("French"));
        assertTrue(options(form.findViewById(R.id.language)).contains("German"));

        form = open(edit(shown, 0));
        Spinner language = form.findViewById(R.id.language);
        assertEquals("French", language.getSelectedItem());
        // When editing, the language is fixed: the spinner shows the saved name and is disabled.
        assertFalse(language.isEnabled());
        select(form, R.id.writtenLevel, "Medium");
        row = backToProfile(form, "Language updated", 3).get(0);
        assertEquals("Medium", text(row, R.id.techbio_lang_written_level));
        // The level is shown capitalised but stored in lower case.
        assertEquals("medium", str(server.store.all("languages").get(0), "written_level"));
    }

    @Test
    public void languageAddOpensWhenTheLanguagesCouldNotLoadAfterPublications() throws Exception {
        // A publication gives section 4 one row to load before the server goes away.
        server.store.insert("publications", obj("profile_id", 1, "type", "article",
                "title", "Slope stability in the Alps", "authors", "Maria Lopez", "year", "2015"));
        signIn("maria.lopez@geoworld.test");
        ProfileActivity profile = openProfile(1);
        showSection(profile, 4);
        waitUntil(() -> list(profile).getVisibility() == View.VISIBLE && list(profile).getAdapter().getItemCount() == 1);

        // With the server stopped, switching to languages fails and shows the error toast.
        server.stop();
        showSection(profile, 3);
        waitUntil(() -> ShadowToast.showedToast("Error retrieving user data"));
        LanguageActivity form = open(add(profile, 3));
        // Since no languages could be loaded, none are left out and French is still offered.
        assertTrue(options(form.findViewById(R.id.language)).contains("French"));
    }

    /** Shows a section of the Professional tab and taps its add button. */
    private static Intent add(ProfileActivity profile, int section) {
        // Waiting for the add button covers the section's loading after the switch.
        showSection(profile, section);
        View add = profile.findViewById(R.id.techbio_add_btn);
        waitUntil(add::isShown);
        add.performClick();
        return nextStarted(profile);
    }

    /** Taps the edit button of a row of the section shown, then the dialog's EDIT. */
    private static Intent edit(ProfileActivity profile, int position) {
        RecyclerView list = list(profile);
        // Waiting on the adapter count covers a section that is still loading.
        waitUntil(() -> list.getAdapter().getItemCount() > position);
        View row = rows(list).get(position);
        View button = row.findViewById(R.id.techbio_basic_edit_btn);
        (button != null ? button : row.findViewById(R.id.techbio_lang_edit_btn)).performClick();
        // In the row's dialog the negative button is EDIT, and the positive one deletes.
        tapDialog(DialogInterface.BUTTON_NEGATIVE);
        return nextStarted(profile);
    }

    /** Confirms the form and opens the profile it returns to; returns the rows of the section. */
    private static List<View> backToProfile(Activity form, String message, int section) throws Exception {
        shadowOf(form).clickMenuItem(R.id.check_btn);
        Intent next = nextStarted(form);
        // The form must return by starting ProfileActivity; any other target fails here.
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
        ProfileActivity profile = openProfile(next);
        waitUntil(() -> shows(profile, message));
        showSection(profile, section);
        RecyclerView list = list(profile);
        // Waiting until the list is visible and non-empty makes the returned rows those of the
        // newly shown section.
        waitUntil(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() > 0);
        return rows(list);
    }

    private static RecyclerView list(ProfileActivity profile) {
        // Every section fills this same list.
        return profile.findViewById(R.id.techbio_recycler_view);
    }

    /**
     * Month counts from zero as in DatePicker, so 5 is June. The field's click opens the dialog,
     * the date is set and confirmed with OK, and the main looper is run so posted work finishes
     * before the caller checks the form.
     */
    private static void pickDate(Activity form, int field, int year, int month, int day) {
        form.findViewById(field).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void select(Activity form, int spinnerId, String option) {
        Spinner spinner = form.findViewById(spinnerId);
        // The option is found by its label as listed by options, and its index is used as the
        // spinner position.
        spinner.setSelection(options(spinner).indexOf(option));
    }

    private static List<String> options(Spinner spinner) {
        // Collects the toString of each adapter item in order, so labels can be both checked and
        // indexed.
        List<String> options = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) options.add(spinner.getAdapter().getItem(i).toString());
        return options;
    }

    private static NumberPicker findPicker(View view) {
        // Depth-first search of the view tree for the first NumberPicker, returning null when
        // there is none.
        if (view instanceof NumberPicker) return (NumberPicker) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                NumberPicker found = findPicker(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        // Reads a TextView's text from a whole screen; the overload below reads it from within one
        // row.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String error(Activity form, int layoutId) {
        // A missing error stays null so it can be checked with assertNull; otherwise it is turned
        // into a String for assertEquals.
        CharSequence error = ((TextInputLayout) form.findViewById(layoutId)).getError();
        return error == null ? null : error.toString();
    }
}
