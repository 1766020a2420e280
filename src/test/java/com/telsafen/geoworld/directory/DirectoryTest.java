/*
 * Drives the directory search of the main screen against the test backend of BackendTestBase, the
 * way a signed-in user would. directoryTab opens the Directory tab, and choose and
 * MultiSelectionSpinner.setSelectedItems fill in the filters. A tap on submit then either raises a
 * dialog, which message reads and answer closes, or starts DirectoryResultsActivity, whose cards
 * names reads in order. deviceAt feeds a GPS fix to the shadow LocationManager for the nearby
 * search, and NearbyTest reuses these static helpers and the two user constants.
 */
package com.telsafen.geoworld.directory;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.telsafen.geoworld.BackendTestBase;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.activities.DirectoryResultsActivity;
import com.telsafen.geoworld.activities.MainActivity;
import com.telsafen.geoworld.views.MultiSelectionSpinner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class DirectoryTest extends BackendTestBase {

    /**
     * These are the two users signed in across the directory tests; NearbyTest imports both.
     */
    static final String MARIA = "maria.lopez@geoworld.test", JONAS = "jonas.weber@geoworld.test";

    /** The names on the cards of a list, in order. */
    static List<String> names(RecyclerView list, int nameId) {
        // A RecyclerView adds no child views until it is measured and laid out, so without these
        // two steps getChildCount would be 0. Only cards that fit in the 1080 by 1920 area become
        // children, so the names returned are those of the cards laid out there.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(nameId)).getText().toString());
        }
        return names;
    }

    /** The device reports this place as its current location. */
    static void deviceAt(double latitude, double longitude) {
        Context app = RuntimeEnvironment.getApplication();
        // Fine location is granted and the GPS provider enabled before the fix is simulated, and
        // the fix carries the current time.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(location);
    }

    /**
     * Reads the message text of the most recent dialog, which is the validation message shown
     * after a refused submit.
     */
    static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Clicks a button of the most recent dialog, such as Dialog.BUTTON_POSITIVE to confirm the
     * nearby search.
     */
    static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    private MainActivity directoryTab(String email) throws Exception {
        signIn(email);
        MainActivity main = open(MainActivity.class);
        // Each call removes one started intent, so the empty loop drains the queue. The next
        // nextStarted(main) in a test then returns the search started by submit, not the earlier
        // permission request.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the permission request of the main screen
        }
        main.findViewById(R.id.main_navigation_directory).performClick();
        // The submit button exists only once the directory view has been built, so this wait marks
        // the tab as ready for choose.
        waitUntil(() -> main.findViewById(R.id.submitBtn) != null);
        return main;
    }

    private static void choose(Activity screen, int spinnerId, String label) {
        Spinner spinner = screen.findViewById(spinnerId);
        // Every position is checked, so if a label occurs twice the last match is selected. A
        // label that is absent selects nothing, and the wait below is then never satisfied.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (label.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
            }
        }
        // Waiting until the spinner reports the label lets the selection take effect before the
        // test checks the visibilities that follow from it.
        waitUntil(() -> label.equals(spinner.getSelectedItem()));
    }

    @Test
    public void companiesOfACountryAndIndustry() throws Exception {
        MainActivity main = directoryTab(JONAS);
        choose(main, R.id.typeSpinner, "Companies");
        choose(main, R.id.countrySpinner, "France");
        ((MultiSelectionSpinner) main.findViewById(R.id.industrySpinner)).setSelectedItems(new String[]{"Mining"});
        main.findViewById(R.id.submitBtn).performClick();

        // The submit tap starts the results screen with the filters as extras, and opening that
        // intent runs the search there.
        DirectoryResultsActivity results = open(nextStarted(main));
        waitUntil(() -> shows(results, "Found 1 companies"));
        assertEquals("[Terra Drilling SA]",
                names(results.findViewById(R.id.directory_results_recycler_view), R.id.contact_name).toString());
    }

    @Test
    public void searchFiltersAreCheckedAndShownByTypeAndCountry() throws Exception {
        MainActivity main = directoryTab(MARIA);
        choose(main, R.id.typeSpinner, "Individuals");
        // For individuals the expertise filter is shown and the state filter is hidden, and
        // submitting without expertise is refused with a dialog.
        assertEquals(View.VISIBLE, main.findViewById(R.id.expertiseSpinner).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.stateSpinner).getVisibility());
        main.findViewById(R.id.submitBtn).performClick();
        assertEquals("You must select expertise", message());

        choose(main, R.id.typeSpinner, "Companies");
        assertEquals(View.GONE, main.findViewById(R.id.expertiseSpinner).getVisibility());
        // Choosing United States reveals the state filter.
        choose(main, R.id.countrySpinner, "United States");
        assertEquals(View.VISIBLE, main.findViewById(R.id.stateSpinner).getVisibility());
        main.findViewById(R.id.submitBtn).performClick();
        assertEquals("You must select industry", message());
        // With no industry chosen, the search does not start at all.
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        ((MultiSelectionSpinner) main.findViewById(R.id.industrySpinner)).setSelectedItems(new String[]{"Mining"});
        main.findViewById(R.id.submitBtn).performClick();
        Intent search = nextStarted(main);
        // No state is chosen in this test, so "CA" is the value the state spinner holds by default
        // once the country is United States.
        assertEquals("CA", search.getStringExtra("state"));
        DirectoryResultsActivity results = open(search);
        waitUntil(() -> shows(results, "No results found"));
    }

    @Test
    public void peopleNearTheCurrentLocation() throws Exception {
        MainActivity main = directoryTab(JONAS);
        // NearbyTest uses the same coordinates for the device, and the same individual is found
        // near them there.
        deviceAt(45.76, 4.84);
        choose(main, R.id.nearbySpinner, "Yes");
        // Searching nearby takes the place of the country filter, so the country spinner is
        // hidden.
        assertEquals(View.GONE, main.findViewById(R.id.countrySpinner).getVisibility());
        main.findViewById(R.id.submitBtn).performClick();
        // The nearby submit asks for confirmation first, and the positive button sends the search.
        answer(Dialog.BUTTON_POSITIVE);

        Intent search = nextStarted(main);
        // The nearby flag travels as the int extra 1; the default of 0 would mean the flag was
        // missing.
        assertEquals(1, search.getIntExtra("nearby", 0));
        DirectoryResultsActivity results = open(search);
        waitUntil(() -> shows(results, "Found 1 individuals"));
        assertEquals("[Maria Lopez]",
                names(results.findViewById(R.id.directory_results_recycler_view), R.id.contact_name).toString());
    }
}
