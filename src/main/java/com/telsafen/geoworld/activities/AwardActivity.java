/*
 * Form for creating or editing an award with required title, organization and year fields. The
 * year is chosen from a reused NumberPicker dialog, not typed. The base class reads mode from the
 * intent; in edit mode the Techbio from the "award" extra fills the fields. When the base submit
 * finds the form valid, performRequest sends the form JSON with POST or PUT. On success it reopens
 * ProfileActivity with a status message; on failure it shows the server's messages.
 */
package com.telsafen.geoworld.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.helpers.ConstantValuesHelper;
import com.telsafen.geoworld.helpers.VolleyHelper;
import com.telsafen.geoworld.models.Techbio;
import com.telsafen.geoworld.models.User;
import com.telsafen.geoworld.models.enums.Mode;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Order;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class AwardActivity extends BaseFormValidationActivity {

	@NotEmpty(trim = true)
	@Order(1)
	EditText title;

	@NotEmpty(trim = true)
	@Order(2)
        EditText organization;

	@NotEmpty(trim = true)
	@Order(3)
        EditText year;


    private NumberPicker yearPicker;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mode is only set inside the base onCreate, so this line must come after super.onCreate.
		setActionBarTitle(mode.getKey()+ " Award");
		setContentView(R.layout.activity_award);

		form = (ScrollView) findViewById(R.id.award_form_view);
		title = (EditText) findViewById(R.id.title);
		organization = (EditText) findViewById(R.id.organization);
		year = (EditText) findViewById(R.id.year);

        // One picker instance is kept for the whole activity, so the last chosen year is
        // preselected the next time the dialog opens; the range is 1880 to 2100, starting at 1990.
        yearPicker = new NumberPicker(this);
        yearPicker.setMinValue(1880);
        yearPicker.setMaxValue(2100);
        yearPicker.setValue(1990);
        // The year field is not focusable, so a tap opens the picker dialog and the keyboard never
        // appears.
        year.setFocusable(false);
        year.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showYearDialog();
            }
        });

	    formInputLayoutMap.put("title", (TextInputLayout) findViewById(R.id.titleInputLayout));
            formInputLayoutMap.put("organization", (TextInputLayout) findViewById(R.id.organizationInputLayout));
            formInputLayoutMap.put("year", (TextInputLayout) findViewById(R.id.yearInputLayout));
	    // This must follow the map entries above, because it attaches watchers only to the layouts
	    // already in the map.
	    setValidateOnFieldChange();

		if (this.mode == Mode.EDIT) {
			// The intent extra is cast to Techbio, and fillFormFields runs only after all the
			// EditTexts have been bound.
			this.formEntity = (Techbio) getIntent().getSerializableExtra("award");
			fillFormFields();
		}
	}

	@Override
	void performRequest() {

		VolleyHelper volley = new VolleyHelper(this, ConstantValuesHelper.getBaseApiUrl());
		Response.ErrorListener errorListener = new Response.ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError error) {
				// Clearing the flag lets the user submit again after a failure; on success it
				// stays set because the screen navigates away.
				AwardActivity.this.isFormSubmitting = false;
				try {
					NetworkResponse response = error.networkResponse;
					// no response body when the request failed before reaching the server
					if (response == null) {
						Toast.makeText(AwardActivity.this, "An unexpected error has occurred", Toast.LENGTH_SHORT).show();
						return;
					}
					// The body is decoded with the charset from the response headers, falling back
					// to utf-8, and then parsed as JSON so the server's messages can be shown.
					String res = new String(response.data,
							HttpHeaderParser.parseCharset(response.headers, "utf-8"));

					VolleyHelper.showJsonResponseMessages(AwardActivity.this, new JSONObject(res));
				} catch (UnsupportedEncodingException | JSONException e) {
					e.printStackTrace();
					Toast.makeText(AwardActivity.this, "An unexpected error has occurred", Toast.LENGTH_SHORT).show();
				}
			}
		};

		// Create sends a POST to "awards"; edit sends a PUT to "awards/{id}" using the id of the
		// entity being edited.
		if (this.mode == Mode.CREATE) {
			volley.post("awards", this.getSerializedFormObject(), new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					// CLEAR_TOP brings an existing ProfileActivity to the front and drops the
					// activities above it, this form included; the techbioUpdate extra carries the
					// message to show.
					startActivity(
							new Intent(AwardActivity.this, ProfileActivity.class)
									.putExtra("userId", User.getInstance().getId())
									.putExtra("techbioUpdate", "Award added")
									.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
				}
			}, errorListener);
		} else if (this.mode == Mode.EDIT) {

			volley.put("awards/" + ((Techbio) this.formEntity).getId(), this.getSerializedFormObject(), new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					startActivity(
							new Intent(AwardActivity.this, ProfileActivity.class)
									.putExtra("userId", User.getInstance().getId())
									.putExtra("techbioUpdate", "Award updated")
									.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
				}
			}, errorListener);
		}
	}

	/**
	 * get form input values in JSONObject format
	 */
	private JSONObject getSerializedFormObject() {
		// Returns profile_id, title, organization and year, with the year sent as text. If a put
		// throws, the error is only logged and the partly filled object is still returned.
		JSONObject json = new JSONObject();
		try {
			json.put("profile_id", User.getInstance().getProfile().getId());

			json.put("title", title.getText().toString());
			json.put("organization", organization.getText().toString());

			json.put("year", year.getText().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	@Override
	void fillFormFields() {
        this.title.setText(((Techbio) this.formEntity).getTitle(false));
        this.organization.setText(((Techbio) this.formEntity).getOrganization());
        // Concatenating with "" turns the numeric year into text, e.g. 2005 becomes "2005".
        this.year.setText("" + ((Techbio) this.formEntity).getYear());
	}



    public void showYearDialog(){

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Select Year");

        NumberPicker picker = yearPicker;

        // The reused picker may still belong to a previous dialog; a View can have only one
        // parent, so it is detached before setView.
        ViewGroup parent = (ViewGroup) picker.getParent();
        if (parent != null) {
            parent.removeView(picker);
        }
        alert.setView(picker);

        alert.setPositiveButton("Set", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // Setting the text fires the field's TextWatcher, so the year is revalidated right
                // away.
                year.setText(Integer.toString(yearPicker.getValue()));
            }
        });


        alert.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.
                        dialog.dismiss();

                    }
                });

        alert.show();
    }

}
