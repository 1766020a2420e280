// Stand-in for the place picker of play-services-places, which is not served here (and whose
// places host no machine here has): the user types a label, a latitude and a longitude and
// confirms; the activity returns RESULT_OK with the extras "label" (String), "latitude" and
// "longitude" (double).
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class PlacePickerActivity extends Activity {

    private EditText label;
    private EditText latitude;
    private EditText longitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Pick a place");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        label = field(layout, "Place name", InputType.TYPE_CLASS_TEXT);
        int number = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
        latitude = field(layout, "Latitude (-90 to 90)", number);
        longitude = field(layout, "Longitude (-180 to 180)", number);

        Button select = new Button(this);
        select.setText("Select");
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select();
            }
        });
        layout.addView(select);
        setContentView(layout);
    }

    private EditText field(LinearLayout layout, String hint, int inputType) {
        EditText editText = new EditText(this);
        editText.setHint(hint);
        editText.setInputType(inputType);
        editText.setSingleLine(true);
        layout.addView(editText);
        return editText;
    }

    private void select() {
        Double lat = coordinate(latitude, 90);
        Double lng = coordinate(longitude, 180);
        if (lat == null || lng == null)
            return;
        setResult(RESULT_OK, new Intent()
                .putExtra("label", label.getText().toString().trim())
                .putExtra("latitude", lat.doubleValue())
                .putExtra("longitude", lng.doubleValue()));
        finish();
    }

    /** The number typed in the field if it lies within +-limit, else null with an error shown on the field. */
    private static Double coordinate(EditText field, int limit) {
        try {
            double value = Double.parseDouble(field.getText().toString().trim());
            if (Math.abs(value) <= limit)
                return value;
        } catch (NumberFormatException e) {
            // reported below
        }
        field.setError("Enter a number from " + (-limit) + " to " + limit);
        return null;
    }
}
