/*
 * Exercises the company page screens against the test backend. Tests cover viewing a page as a
 * visitor and as an admin, changing its picture through the picker and cropper, and listing the
 * user's pages. They also cover editing details and offices, validation errors, and adding,
 * removing and searching admins. Static helpers open a screen for a page id, read whether an
 * action-bar menu item is visible, and fetch the last for-result start after running pending
 * main-looper work. A layout helper sizes a view so a RecyclerView creates its children. Results
 * are checked on screen, in the test server's store and in the cached User model.
 */
package com.telsafen.geoworld.pages;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TabHost;
import android.widget.TextView;

import com.telsafen.geoworld.BackendTestBase;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.activities.MenuActivity;
import com.telsafen.geoworld.activities.MyPagesActivity;
import com.telsafen.geoworld.activities.PageActivity;
import com.telsafen.geoworld.activities.PageAdminsEditActivity;
import com.telsafen.geoworld.activities.PageEditActivity;
import com.telsafen.geoworld.models.User;
import com.telsafen.geoworld.views.MultiSelectionSpinner;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PagesTest extends BackendTestBase {

    /**
     * Maria administers page 1 and Jonas does not, as the menu checks below show.
     */
    static final String MARIA = "maria.lopez@geoworld.test", JONAS = "jonas.weber@geoworld.test";

    /**
     * Every page screen here reads its page from the int extra pageId.
     */
    static Intent pageIntent(Class<?> screen, int pageId) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("pageId", pageId);
    }

    /**
     * An item that is missing from the menu counts as hidden, just like one that exists but is
     * invisible.
     */
    static boolean menuShows(Activity activity, int id) {
        Toolbar bar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        MenuItem item = bar.getMenu().findItem(id);
        return item != null && item.isVisible();
    }

    /** The screen the activity started last, for a result. */
    static ShadowActivity.IntentForResult lastStartedForResult(Activity activity) {
        // Idling the main looper first runs pending posted work, so a start made from a callback
        // is already in the shadow's queue.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    static void layout(View view) {
        // Measuring and laying out at an exact 1080 by 1920 gives a RecyclerView the layout pass
        // it needs to create and bind its children. Without it, getChildCount stays 0.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    @Test
    public void visitorSeesThePageItsAboutTabAndItsPlaceOnTheMap() throws Exception {
        signIn(JONAS);
        PageActivity page = open(pageIntent(PageActivity.class, 1));
        waitUntil(() -> shows(page, "Terra Drilling SA"));
        assertTrue(shows(page, "Lyon, France"));
        assertTrue(shows(page, "Geotechnical drilling and site investigation across the Alps."));
        assertTrue(shows(page, "Industries: Mining, Engineering and Construction"));
        assertTrue(shows(page, "Offices:\nGrenoble, France"));
        TabHost tabs = page.findViewById(R.id.tabHost);
        // The tab contents load asynchronously, so each tab switch waits for its empty-state text.
        tabs.setCurrentTabByTag("Activity");
        waitUntil(() -> shows(page, "No activities"));
        tabs.setCurrentTabByTag("Media");
        waitUntil(() -> shows(page, "No albums"));
        // A visitor has no button for adding albums.
        assertFalse(page.findViewById(R.id.add_album_btn).isShown());
        // not one of its admins: no edit items, but the contact menu
        waitUntil(() -> menuShows(page, R.id.add_contact_btn));
        assertFalse(menuShows(page, R.id.edit_profile_btn));
        assertFalse(menuShows(page, R.id.edit_profile_picture_btn));

        page.findViewById(R.id.location).performClick();
        // Tapping the location opens a dialog with the page's place on the map.
        Dialog map = ShadowDialog.getLatestDialog();
        assertTrue(map.isShowing());
    }

    @Test
    public void aPageThatCannotBeLoadedLeavesNoLoadingDialog() throws Exception {
        signIn(JONAS);
        // Page 99 does not exist on the test server.
        open(pageIntent(PageActivity.class, 99));
        waitUntil(() -> "Error retrieving page data".equals(ShadowToast.getTextOfLatestToast()));
        // After the error, the latest dialog, which is the loading one, must already be dismissed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void adminChangesThePagePicture() throws Exception {
        signIn(MARIA);
        PageActivity page = open(pageIntent(PageActivity.class, 1));
        waitUntil(() -> menuShows(page, R.id.edit_profile_picture_btn));
        assertTrue(menuShows(page, R.id.edit_profile_btn));
        // The photo URL before the change, compared with the one after the upload.
        String before = User.getInstance().getPage(1).getPagePhotoUrl();

        shadowOf(page).clickMenuItem(R.id.edit_profile_picture_btn);
        ShadowActivity.IntentForResult pick = lastStartedForResult(page);
        // The picture item asks the system for content with ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File picture = new File(page.getCacheDir(), "logo.png");
        // Writes a real 400 by 300 PNG, so the cropper finds a decodable image at the Uri handed
        // back as the pick result.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        ShadowActivity.IntentForResult crop = lastStartedForResult(page);
        // Creates the cropper from the page's crop intent. The result code and intent it has set
        // are handed back to the page.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).create().get();
        shadowOf(page).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        waitUntil(() -> shows(page, "Page photo Updated!"));
        String after = User.getInstance().getPage(1).getPagePhotoUrl();
        assertNotEquals(before, after);
        // The upload leaves a logo_path on the stored page.
        assertTrue(server.store.get("pages", 1).has("logo_path"));
    }

    @Test
    public void myPagesListsTheUsersPagesWithEditAndAdmins() throws Exception {
        signIn(MARIA);
        MenuActivity menu = open(MenuActivity.class);
        GridView grid = menu.findViewById(R.id.menu_grid_view);
        // Position 0 of the menu grid is the My Pages entry.
        View myPages = grid.getAdapter().getView(0, null, grid);
        assertEquals("My Pages", ((TextView) myPages.findViewById(R.id.android_gridview_text)).getText());
        grid.performItemClick(myPages, 0, 0);
        MyPagesActivity pages = open(nextStarted(menu));

        RecyclerView list = pages.findViewById(R.id.pages_recycler_view);
        layout(list);
        // Maria has exactly one page, so exactly one card is laid out.
        assertEquals(1, list.getChildCount());
        View card = list.getChildAt(0);
        assertEquals("Terra Drilling SA", ((TextView) card.findViewById(R.id.page_name)).getText().toString());

        // The edit button asks which part to edit: the negative button opens the details editor
        // and the positive one the admins editor.
        card.findViewById(R.id.page_edit_btn).performClick();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        Intent edit = nextStarted(pages);
        assertEquals(PageEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(1, edit.getIntExtra("pageId", 0));

        card.findViewById(R.id.page_edit_btn).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals(PageAdminsEditActivity.class.getName(), nextStarted(pages).getComponent().getClassName());
    }

    @Test
    public void adminEditsThePageFromItsScreen() throws Exception {
        signIn(MARIA);
        PageActivity page = open(pageIntent(PageActivity.class, 1));
        waitUntil(() -> menuShows(page, R.id.edit_profile_btn));
        shadowOf(page).clickMenuItem(R.id.edit_profile_btn);
        PageEditActivity edit = open(nextStarted(page));
        assertEquals("Terra Drilling SA", ((TextView) edit.findViewById(R.id.page_name)).getText().toString());

        // type comes from the test base and fills the field with the given id.
        type(edit, R.id.about, "Drilling and monitoring in the Alps.");
        type(edit, R.id.phone_number, "0472000000");
        // An empty fax is accepted, since the save below succeeds with it.
        type(edit, R.id.fax, "");
        edit.findViewById(R.id.offices_btn).performClick();
        // Confirming a new office starts a place picker for a result. Its answer carries label,
        // latitude and longitude extras.
        ShadowDialog.getLatestDialog().findViewById(R.id.new_office_btn).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowActivity.IntentForResult picker = lastStartedForResult(edit);
        shadowOf(edit).receiveResult(picker.intent, Activity.RESULT_OK, new Intent()
                .putExtra("label", "Chamonix, France").putExtra("latitude", 45.92).putExtra("longitude", 6.87));
        // The page already had one office, so adding one gives "2 Offices".
        assertEquals("2 Offices", ((TextView) edit.findViewById(R.id.offices_btn)).getText().toString());

        shadowOf(edit).clickMenuItem(R.id.check_btn);
        waitUntil(() -> shows(edit, "Page Updated"));
        // The new office is stored at index 1 of the page's offices array.
        assertEquals("Chamonix, France", server.store.get("pages", 1).getAsJsonArray("offices").get(1).getAsJsonObject().get("label").getAsString());
        assertEquals("Drilling and monitoring in the Alps.", server.store.get("pages", 1).get("description").getAsString());
        assertEquals("0472000000", User.getInstance().getPage(1).getPhone());
    }

    @Test
    public void aPlacePickedForTheSecondOfficeAfterTheListWasRedrawnIsStored() throws Exception {
        signIn(MARIA);
        PageEditActivity edit = open(pageIntent(PageEditActivity.class, 1));
        edit.findViewById(R.id.offices_btn).performClick();
        Dialog offices = ShadowDialog.getLatestDialog();
        offices.findViewById(R.id.new_office_btn).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(edit).receiveResult(lastStartedForResult(edit).intent, Activity.RESULT_OK, new Intent()
                .putExtra("label", "Chamonix, France").putExtra("latitude", 45.92).putExtra("longitude", 6.87));
        // Running pending work redraws the office list, so the row at position 1 is bound again
        // before it is tapped.
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = offices.findViewById(R.id.offices_recycler_view);
        // Tapping that office row opens the place picker again for that entry.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.office).performClick();
        shadowOf(edit).receiveResult(lastStartedForResult(edit).intent, Activity.RESULT_OK, new Intent()
                .putExtra("label", "Annecy, France").putExtra("latitude", 45.9).putExtra("longitude", 6.13));
        type(edit, R.id.phone_number, "0472000000");
        shadowOf(edit).clickMenuItem(R.id.check_btn);
        waitUntil(() -> shows(edit, "Page Updated"));
        // The second pick replaces the office at index 1 instead of adding a third one.
        assertEquals("Annecy, France", server.store.get("pages", 1).getAsJsonArray("offices").get(1).getAsJsonObject().get("label").getAsString());
    }

    @Test
    public void pageEditChecksPhoneAliasAndIndustryBeforeSaving() throws Exception {
        signIn(MARIA);
        PageEditActivity edit = open(pageIntent(PageEditActivity.class, 1));
        View info = edit.findViewById(R.id.info_FrameLayout), settings = edit.findViewById(R.id.settings_FrameLayout);

        // A five-digit number fails the phone format check, and the error is shown on its input
        // layout.
        type(edit, R.id.phone_number, "12345");
        shadowOf(edit).clickMenuItem(R.id.check_btn);
        assertEquals("The format is invalid.", ((TextInputLayout) edit.findViewById(R.id.phone_number_InputLayout)).getError());

        type(edit, R.id.phone_number, "0472000000");
        type(edit, R.id.fax, "");
        // An alias with a space fails. That error switches the form to the settings section and
        // hides the info section.
        type(edit, R.id.alias, "my page");
        shadowOf(edit).clickMenuItem(R.id.check_btn);
        assertEquals("The alias format is invalid.", ((TextInputLayout) edit.findViewById(R.id.alias_InputLayout)).getError());
        assertEquals(View.VISIBLE, settings.getVisibility());
        assertEquals(View.GONE, info.getVisibility());

        type(edit, R.id.alias, "terra_drilling");
        ((MultiSelectionSpinner) edit.findViewById(R.id.company_industry)).setSelectedItems(new String[0]);
        shadowOf(edit).clickMenuItem(R.id.check_btn);
        assertEquals("Industry is required.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, info.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        // The stored alias is still terra-drilling, the alias the company link uses, so nothing
        // was saved while the industry was missing.
        assertEquals("terra-drilling", server.store.get("pages", 1).get("alias").getAsString());
    }

    @Test
    public void adminAddsAndRemovesAnotherAdmin() throws Exception {
        // An accepted connection from profile 2 to profile 1 makes Jonas Weber a contact of Maria,
        // which makes him eligible as an admin.
        server.store.insert("connections", com.google.gson.JsonParser.parseString(
                "{\"from_type\":\"profile\",\"from_id\":2,\"to_type\":\"profile\",\"to_id\":1,\"status\":\"accepted\"}").getAsJsonObject());
        signIn(MARIA);
        PageAdminsEditActivity admins = open(pageIntent(PageAdminsEditActivity.class, 1));
        RecyclerView list = admins.findViewById(R.id.contacts_recycler_view);
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        layout(list);
        View card = list.getChildAt(0);
        assertEquals("Jonas Weber", ((TextView) card.findViewById(R.id.contact_name)).getText().toString());

        LinearLayout buttons = card.findViewById(R.id.btn_LinearLayout);
        // The last button of the card toggles admin rights. The same button is clicked again
        // further down to remove him.
        buttons.getChildAt(buttons.getChildCount() - 1).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> shows(admins, "New Admin Added!"));
        // Admins are stored as an array of profile ids, here Maria's 1 and Jonas's 2.
        assertEquals("[1,2]", server.store.get("pages", 1).get("admins").toString());
        Crouton.cancelAllCroutons(); // its time on screen has passed

        buttons.getChildAt(buttons.getChildCount() - 1).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> shows(admins, "Admin removed."));
        assertEquals("[1]", server.store.get("pages", 1).get("admins").toString());
    }

    @Test
    public void adminSearchNarrowsTheEligibleContactsAndClearingBringsAllBack() throws Exception {
        // Two accepted contacts, profiles 2 and 3, give two eligible rows before any search.
        for (int from : new int[] {2, 3}) {
            server.store.insert("connections", com.google.gson.JsonParser.parseString("{\"from_type\":\"profile\",\"from_id\":"
                    + from + ",\"to_type\":\"profile\",\"to_id\":1,\"status\":\"accepted\"}").getAsJsonObject());
        }
        signIn(MARIA);
        PageAdminsEditActivity admins = open(pageIntent(PageAdminsEditActivity.class, 1));
        RecyclerView list = admins.findViewById(R.id.contacts_recycler_view);
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
        Toolbar bar = admins.findViewById(android.support.v7.appcompat.R.id.action_bar);
        SearchView search = (SearchView) bar.getMenu().findItem(R.id.android_search_btn).getActionView();

        // Matching ignores case, so mixed-case eLENA leaves only Elena Petrou.
        search.setQuery("eLENA", false);
        // Lays the list out again, so the filtered row exists as child 0.
        layout(list);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Elena Petrou", ((TextView) list.getChildAt(0).findViewById(R.id.contact_name)).getText().toString());
        search.setQuery("", false);
        assertEquals(2, list.getAdapter().getItemCount());
    }
}
