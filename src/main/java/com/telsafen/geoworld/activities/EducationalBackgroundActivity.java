/*
 * Form screen that creates or edits one educational background entry (degree type, title,
 * institution and a date range) and sends it to the API. onCreate binds the views, registers the
 * field layouts that show errors, sets up the degree spinner and the two date pickers, and in edit
 * mode fills the form from the Techbio passed in the Intent. submit runs the annotation validator
 * plus manual end-date checks, then performRequest POSTs a new entry or PUTs to the entry's id.
 * The body comes from getSerializedFormObject. On success the screen opens ProfileActivity; on
 * failure it shows the server's messages or a generic toast. The LocalDate fields mirror the
 * chosen dates, so the start and end dates can be compared without parsing the displayed text.
 */
package com.telsafen.geoworld.activities;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.adapters.SpinnerWithHintAdapter;
import com.telsafen.geoworld.helpers.ConstantValuesHelper;
import com.telsafen.geoworld.helpers.Helper;
import com.telsafen.geoworld.helpers.VolleyHelper;
import com.telsafen.geoworld.models.Techbio;
import com.telsafen.geoworld.models.User;
import com.telsafen.geoworld.models.enums.Mode;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Order;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.json.JSONException;
import org.json.JSONObject;

public class EducationalBackgroundActivity extends BaseFormValidationActivity {

    Spinner degreeType;

    @NotEmpty(trim = true)
    @Order(1)
    EditText degreeTitle;

    @NotEmpty(trim = true)
    @Order(2)
    EditText educationalInstitution;

    @NotEmpty(trim = true)
    @Order(3)
    EditText startDate;

    CheckBox finished;

    /**
     * Has an order but no rule annotation; its required and after-start checks are made by hand in
     * submit because they depend on the finished checkbox.
     */
    @Order(4)
    EditText endDate;
    TextInputLayout endDateInputLayout;

    private DatePickerDialog startDatePicker;
    private DatePickerDialog endDatePicker;

    /**
     * Set only by the date pickers or by fillFormFields. They stay null until a date is chosen or
     * loaded.
     */
    private LocalDate startDateObject;
    private LocalDate endDateObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(mode.getKey() + " Educational Background");
        setContentView(R.layout.activity_educational_background);

        form = (ScrollView) findViewById(R.id.edu_form_view);
        degreeType = (Spinner) findViewById(R.id.degreeType);
        degreeTitle = (EditText) findViewById(R.id.degreeTitle);
        educationalInstitution = (EditText) findViewById(R.id.educationalInstitution);
        startDate = (EditText) findViewById(R.id.startDate);
        finished = (CheckBox) findViewById(R.id.finished);
        endDate = (EditText) findViewById(R.id.endDate);
        endDateInputLayout = (TextInputLayout) findViewById(R.id.endDateInputLayout);

        // Keys are the field names, which submit uses to find the layout whose error it sets.
        formInputLayoutMap.put("degreeTitle",
                (TextInputLayout) findViewById(R.id.degreeTitleInputLayout));
        formInputLayoutMap.put("educationalInstitution",
                (TextInputLayout) findViewById(R.id.educationalInstitutionInputLayout));
        formInputLayoutMap.put("startDate",
                (TextInputLayout) findViewById(R.id.startDateInputLayout));
        formInputLayoutMap.put("endDate",
                (TextInputLayout) findViewById(R.id.endDateInputLayout));

        setValidateOnFieldChange();

        ArrayList<String> degreeTypeOptions =
                new ArrayList<>(Arrays.asList(getResources()
                        .getStringArray(R.array.degree_type_array)));
        // The hint text is appended after the degree options, so it is the last entry;
        // setSelection(0) picks the first real degree option.
        degreeTypeOptions.add("[Select Degree Type]");
        SpinnerWithHintAdapter adapter = new SpinnerWithHintAdapter(this,
                degreeTypeOptions);
        degreeType.setAdapter(adapter);
        degreeType.setSelection(0);

        startDatePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year,
                                  int month, int day) {
                startDate.setText(Helper.formatDate(year, month, day));
                // DatePicker months are zero-based, so picking 15 March 2020 delivers month 2 and
                // stores LocalDate(2020, 3, 15). The display text is formatted from the raw
                // zero-based month.
                startDateObject = new LocalDate(year, month + 1, day);
            }
        }, 2000, 1, 1);
        endDatePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year,
                                  int month, int day) {
                endDate.setText(Helper.formatDate(year, month, day));
                endDateObject = new LocalDate(year, month + 1, day);
            }
        }, 2000, 1, 1);
        // Not focusable, so a tap opens the picker instead of the keyboard, and the text can only
        // come from a picker.
        startDate.setFocusable(false);
        startDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDatePicker.show();
            }
        });
        endDate.setFocusable(false);
        endDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endDatePicker.show();
            }
        });
        finished.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // INVISIBLE hides the end date but keeps its space, so the layout below does not
                // move when the box is toggled.
                if (finished.isChecked()) {
                    endDateInputLayout.setVisibility(View.INVISIBLE);
                } else {
                    endDateInputLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        // In edit mode the entity comes from the "educationalBackground" extra and must be a
        // Techbio, because of the casts here and in performRequest.
        if (mode == Mode.EDIT) {
            formEntity = (Techbio) getIntent().getSerializableExtra("educationalBackground");
            fillFormFields();
        }
    }

    @Override
    protected void submit() {
        // The two end-date checks below can only set isValidForm to false, adding their failures
        // to the validator's result. Both are skipped when finished is checked.
        validator.validate();
        if (!finished.isChecked() && endDate.getText().toString().equals("")) {
            formInputLayoutMap.get("endDate").setError("This field is required");
            formInputLayoutMap.get("endDate").setErrorEnabled(true);
            isValidForm = false;
        }
        // The end date must be strictly later than the start date. For example, start and end both
        // on 1 Sep 2015 fail, because isAfter is false for equal dates.
        if (!finished.isChecked() && !endDate.getText().toString().equals("") &&
                startDateObject != null && !endDateObject.isAfter(startDateObject)) {
            formInputLayoutMap.get("endDate").setError("End date must be after start date");
            formInputLayoutMap.get("endDate").setErrorEnabled(true);
            isValidForm = false;
        }
        // isFormSubmitting blocks a second request while one is pending. Only the error listener
        // clears it; success leaves for ProfileActivity.
        if (isValidForm && !isFormSubmitting) {
            isFormSubmitting = true;
            performRequest();
        }
    }

    @Override
    protected void performRequest() {

        VolleyHelper volley
                = new VolleyHelper(EducationalBackgroundActivity.this,
                ConstantValuesHelper.getBaseApiUrl());

        // Shared by the create and edit requests. It re-enables submission, then shows the
        // server's JSON messages when there is a response body, or a generic toast when there is
        // no response or the body can't be decoded or parsed.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                isFormSubmitting = false;
                try {
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        String res = new String(response.data,
                                HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                        VolleyHelper.showJsonResponseMessages(EducationalBackgroundActivity.this,
                                new JSONObject(res));
                    } else {
                        Toast.makeText(EducationalBackgroundActivity.this,
                                "An unexpected error has occurred",
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (UnsupportedEncodingException | JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(EducationalBackgroundActivity.this,
                            "An unexpected error has occurred",
                            Toast.LENGTH_SHORT).show();
                }
            }
        };

        if (mode == Mode.CREATE) {
            volley.post("educational_background",
                    getSerializedFormObject(), new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // CLEAR_TOP with NEW_TASK brings an existing ProfileActivity forward
                            // and removes the activities above it. The message in "techbioUpdate"
                            // goes with the intent.
                            startActivity(new Intent(EducationalBackgroundActivity.this,
                                    ProfileActivity.class)
                                    .putExtra("userId", User.getInstance().getId())
                                    .putExtra("techbioUpdate", "Educational background added")
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                            | Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                    }, errorListener);
        } else if (mode == Mode.EDIT) {
            // Edit mode updates the existing entry at educational_background/{id} with the same
            // body used for creation.
            volley.put("educational_background/"
                            + ((Techbio) formEntity).getId(),
                    getSerializedFormObject(), new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            startActivity(new Intent(EducationalBackgroundActivity.this,
                                    ProfileActivity.class)
                                    .putExtra("userId", User.getInstance().getId())
                                    .putExtra("techbioUpdate", "Educational background updated")
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                            | Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                    }, errorListener);
        }
    }

    private JSONObject getSerializedFormObject() {
        String eduType = degreeType.getSelectedItem().toString();
        JSONObject json = new JSONObject();
        try {
            json.put("profile_id", User.getInstance().getProfile().getId());
            // Labels containing "Bachelor" map to "bsc" and labels containing "Master" map to
            // "msc"; any other label maps to "phd".
            json.put("type", eduType.contains("Bachelor") ? "bsc" :
                    (eduType.contains("Master") ? "msc" : "phd"));
            json.put("title", degreeTitle.getText().toString());
            json.put("where", educationalInstitution.getText().toString());
            // All whitespace is stripped from the displayed date text before it is sent. "to" is
            // left out entirely when finished is checked.
            json.put("from", startDate.getText().toString().replaceAll("\\s", ""));
            if (!finished.isChecked()) {
                json.put("to", endDate.getText().toString().replaceAll("\\s", ""));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    void fillFormFields() {
        String degreeTypeString = ((Techbio) formEntity).getType();
        String degreeTitleString = ((Techbio) formEntity).getTitle(false);
        String whereString = ((Techbio) formEntity).getWhere();
        Date from = ((Techbio) formEntity).getFrom();
        Date to = ((Techbio) formEntity).getTo();
        int degreeTypeSelectionIndex;
        // The indices assume the first three entries of degree_type_array are the Bsc, Msc and PhD
        // options in that order.
        if (degreeTypeString.equals("Bsc")) {
            degreeTypeSelectionIndex = 0;
        } else if (degreeTypeString.equals("Msc")) {
            degreeTypeSelectionIndex = 1;
        } else if (degreeTypeString.equals("PhD")) {
            degreeTypeSelectionIndex = 2;
        } else {
            degreeTypeSelectionIndex = -1;
        }
        degreeType.setSelection(degreeTypeSelectionIndex);
        degreeTitle.setText(degreeTitleString);
        educationalInstitution.setText(whereString);
        if (from != null) {
            DateTime fromDt = new DateTime(from);
            // Joda months are 1-based while formatDate receives the picker's zero-based month, so
            // 5 March 2012 is passed as (2012, 2, 5).
            startDate.setText(Helper.formatDate(fromDt.getYear(), fromDt.getMonthOfYear() - 1,
                    fromDt.getDayOfMonth()));
            startDateObject = fromDt.toLocalDate();
            // Replaces the picker created in onCreate so it opens on the stored date. The click
            // listener reads the startDatePicker field when tapped, so it shows this new dialog.
            startDatePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year,
                                      int month, int day) {
                    startDate.setText(Helper.formatDate(year, month, day));
                    // DatePicker months are zero-based, LocalDate months start at 1
                    startDateObject = new LocalDate(year, month + 1, day);
                }
            }, fromDt.getYear(), fromDt.getMonthOfYear() - 1, fromDt.getDayOfMonth());
        }
        if (to != null) {
            // performClick toggles the checkbox and runs its listener, so the end-date layout's
            // visibility follows the new checked state.
            finished.performClick();
            DateTime toDt = new DateTime(to);
            endDate.setText(Helper.formatDate(toDt.getYear(), toDt.getMonthOfYear() - 1,
                    toDt.getDayOfMonth()));
            endDateObject = toDt.toLocalDate();
            // Rebuilt for the same reason as the start picker, so the end-date dialog opens on the
            // stored end date.
            endDatePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year,
                                      int month, int day) {
                    endDate.setText(Helper.formatDate(year, month, day));
                    endDateObject = new LocalDate(year, month + 1, day);
                }
            }, toDt.getYear(), toDt.getMonthOfYear() - 1, toDt.getDayOfMonth());
        }
    }

}
