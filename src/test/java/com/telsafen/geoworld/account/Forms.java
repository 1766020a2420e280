/*
 * Drives the account form widgets in Robolectric tests the way a user would. pickDate and
 * pickPlace go through the dialog or picker activity that tapping the field opens, then idle the
 * main looper so the app's handling has run before the caller checks the form. select and error
 * set a spinner or read an input layout directly.
 */
package com.telsafen.geoworld.account;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.google.android.gms.location.places.ui.PlacePickerActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What a user does on the account forms: picking a date, a place and a spinner item. */
@SuppressWarnings("unchecked")
final class Forms {

    private Forms() {
    }

    /** Taps the date field and sets the date in the picker that opens. */
    static void pickDate(Activity activity, int fieldId, int year, int month0, int day) {
        activity.findViewById(fieldId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog just opened by the tap is the latest one; month0 is zero-based as
        // DatePickerDialog expects, so 0 is January.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month0, day);
        // The positive button fires the app's date-set listener, which fills the field.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the location field, types the place into the picker, selects it and hands the result back. */
    static void pickPlace(Activity activity, int fieldId, String label, String lat, String lng) {
        activity.findViewById(fieldId).performClick();
        // The tap starts the picker for a result; its intent is later needed to route the result
        // back.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Drops the same launch from the plain started list so a later nextStarted does not take
        // the picker for a new screen.
        shadowOf(activity).getNextStartedActivity();
        assertEquals(PlacePickerActivity.class.getName(), started.intent.getComponent().getClassName());
        PlacePickerActivity picker = Robolectric.buildActivity(PlacePickerActivity.class, started.intent).setup().get();
        // The picker's layout is expected to hold the label, latitude and longitude fields
        // followed by the select button.
        ViewGroup form = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(label);
        ((EditText) form.getChildAt(1)).setText(lat);
        ((EditText) form.getChildAt(2)).setText(lng);
        form.getChildAt(3).performClick();
        // Delivers the picker's result as onActivityResult would receive it from the system.
        shadowOf(activity).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void select(Activity activity, int spinnerId, String item) {
        Spinner spinner = activity.findViewById(spinnerId);
        // getPosition gives -1 for an item the adapter lacks, which the assertion reports by name.
        int position = ((ArrayAdapter<String>) spinner.getAdapter()).getPosition(item);
        assertTrue(item, position >= 0 && position < spinner.getAdapter().getCount());
        spinner.setSelection(position);
    }

    static String error(Activity activity, int inputLayoutId) {
        CharSequence error = ((android.support.design.widget.TextInputLayout) activity.findViewById(inputLayoutId)).getError();
        // Null when the input layout shows no error.
        return error == null ? null : error.toString();
    }
}
