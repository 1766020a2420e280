/*
 * Builds the form in onCreate, ties each date field to a DatePickerDialog and, in edit mode, fills
 * the fields from the Techbio passed under "workExperience". On submit the inherited validator
 * runs, then two end-date rules can only clear isValidForm. A valid form that is not already being
 * sent goes to performRequest, which POSTs a new entry or PUTs to the entry's id. Success opens
 * ProfileActivity for the signed-in user with a message under "techbioUpdate". Failure shows the
 * server's messages and allows another submit. The date texts and the two LocalDate fields are
 * kept in step, and the end-date check compares the LocalDates.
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
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.helpers.ConstantValuesHelper;
import com.telsafen.geoworld.helpers.Helper;
import com.telsafen.geoworld.helpers.VolleyHelper;
import com.telsafen.geoworld.models.Techbio;
import com.telsafen.geoworld.models.User;
import com.telsafen.geoworld.models.enums.Mode;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Order;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Add and edit form of a work-experience entry: company, job title, start date, end date (left
 * out while "current" is ticked) and description.
 */
public class WorkExperienceActivity extends BaseFormValidationActivity {

    @NotEmpty(trim = true)
    @Order(1)
    EditText company;

    @NotEmpty(trim = true)
    @Order(2)
    EditText jobTitle;

    @NotEmpty(trim = true)
    @Order(3)
    EditText startDate;

    /**
     * Ticked means the job is ongoing: the end date is hidden, not checked and not sent.
     */
    CheckBox current;

    @Order(4)
    EditText endDate;
    TextInputLayout endDateInputLayout;

    EditText description;

    private DatePickerDialog startDatePicker;
    private DatePickerDialog endDatePicker;

    /**
     * Parsed copies of the chosen dates. They stay null until a date is picked or loaded, and the
     * order check is skipped while the start date is null.
     */
    private LocalDate startDateObject;
    private LocalDate endDateObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(mode.getKey() + " Work Experience");
        setContentView(R.layout.activity_work_experience);

        form = (ScrollView) findViewById(R.id.work_form_view);
        company = (EditText) findViewById(R.id.company);
        jobTitle = (EditText) findViewById(R.id.jobTitle);
        startDate = (EditText) findViewById(R.id.startDate);
        current = (CheckBox) findViewById(R.id.current);
        endDate = (EditText) findViewById(R.id.endDate);
        endDateInputLayout = (TextInputLayout) findViewById(R.id.endDateInputLayout);
        description = (EditText) findViewById(R.id.description);

        // The keys are the views' resource entry names, which BaseActivity.basicOnValidationFailed
        // uses to find the layout that shows an error. Description has no layout here.
        formInputLayoutMap.put("company", (TextInputLayout) findViewById(R.id.companyInputLayout));
        formInputLayoutMap.put("jobTitle", (TextInputLayout) findViewById(R.id.jobTitleInputLayout));
        formInputLayoutMap.put("startDate", (TextInputLayout) findViewById(R.id.startDateInputLayout));
        formInputLayoutMap.put("endDate", endDateInputLayout);

        setValidateOnFieldChange();

        // DatePicker months are zero-based, as Helper.formatDate takes them; LocalDate months
        // start at 1.
        startDatePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                startDate.setText(Helper.formatDate(year, month, day));
                // Picking 10 March 2015 gives month 2, so the text comes from (2015, 2, 10) and
                // the LocalDate is 2015-03-10. Both pickers open on 1 January 2000, month 0.
                startDateObject = new LocalDate(year, month + 1, day);
            }
        }, 2000, 0, 1);
        endDatePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                endDate.setText(Helper.formatDate(year, month, day));
                endDateObject = new LocalDate(year, month + 1, day);
            }
        }, 2000, 0, 1);
        // The dates change only through the pickers or fillFormFields, which keep the text and the
        // LocalDate in step.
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
        current.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // INVISIBLE rather than GONE keeps the row's space, so the description field below
                // does not move when the box is toggled.
                endDateInputLayout.setVisibility(current.isChecked() ? View.INVISIBLE : View.VISIBLE);
            }
        });

        // This runs last because fillFormFields updates the pickers, which must already exist.
        if (mode == Mode.EDIT) {
            formEntity = (Techbio) getIntent().getSerializableExtra("workExperience");
            fillFormFields();
        }
    }

    @Override
    protected void submit() {
        // The checks below only ever set isValidForm to false, so they add to the validator's
        // result and never undo one of its errors.
        validator.validate();
        // The end date is required only while "current" is unticked, and must then be after the
        // start date.
        if (!current.isChecked() && endDate.getText().toString().equals("")) {
            endDateInputLayout.setError("This field is required");
            endDateInputLayout.setErrorEnabled(true);
            isValidForm = false;
        }
        // The text is non-empty only after a picker or fillFormFields has set endDateObject, so
        // endDateObject is not null here. Equal dates fail: 2015-03-10 to 2015-03-10 gives isAfter
        // false and the error.
        if (!current.isChecked() && !endDate.getText().toString().equals("") &&
                startDateObject != null && !endDateObject.isAfter(startDateObject)) {
            endDateInputLayout.setError("End date must be after start date");
            endDateInputLayout.setErrorEnabled(true);
            isValidForm = false;
        }
        // isFormSubmitting blocks a second request while one is pending. Only the error listener
        // clears it, because success leaves the screen.
        if (isValidForm && !isFormSubmitting) {
            isFormSubmitting = true;
            performRequest();
        }
    }

    @Override
    void performRequest() {

        // A helper on the base API URL, built for this request.
        VolleyHelper volley = new VolleyHelper(this, ConstantValuesHelper.getBaseApiUrl());

        // Both requests share this listener. It frees the form for another submit, then shows the
        // server's JSON messages, decoded with the response charset or UTF-8 when the headers give
        // none. It shows a toast instead when there is no response or the body is not JSON.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                isFormSubmitting = false;
                try {
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        String res = new String(response.data,
                                HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                        VolleyHelper.showJsonResponseMessages(WorkExperienceActivity.this,
                                new JSONObject(res));
                    } else {
                        Toast.makeText(WorkExperienceActivity.this,
                                "An unexpected error has occurred", Toast.LENGTH_SHORT).show();
                    }
                } catch (UnsupportedEncodingException | JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(WorkExperienceActivity.this,
                            "An unexpected error has occurred", Toast.LENGTH_SHORT).show();
                }
            }
        };

        if (mode == Mode.CREATE) {
            volley.post("work_experience", getSerializedFormObject(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // With CLEAR_TOP, an existing ProfileActivity in the stack is brought back and
                    // the screens above it are finished, this form among them.
                    startActivity(new Intent(WorkExperienceActivity.this, ProfileActivity.class)
                            .putExtra("userId", User.getInstance().getId())
                            .putExtra("techbioUpdate", "Work experience added")
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }, errorListener);
        } else if (mode == Mode.EDIT) {
            // The path uses the id of the entry from the edit extra, so this branch needs
            // formEntity to be set.
            volley.put("work_experience/" + ((Techbio) formEntity).getId(), getSerializedFormObject(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    startActivity(new Intent(WorkExperienceActivity.this, ProfileActivity.class)
                            .putExtra("userId", User.getInstance().getId())
                            .putExtra("techbioUpdate", "Work experience updated")
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }, errorListener);
        }
    }

    private JSONObject getSerializedFormObject() {
        JSONObject json = new JSONObject();
        try {
            // The server takes the company as "where" and the dates as "from" and "to"; the
            // profile id is the signed-in user's.
            json.put("profile_id", User.getInstance().getProfile().getId());
            json.put("where", company.getText().toString());
            json.put("job_title", jobTitle.getText().toString());
            // Whitespace is stripped from the shown dates, as the educational background form
            // does; "to" is left out while the job is current.
            json.put("from", startDate.getText().toString().replaceAll("\\s", ""));
            if (!current.isChecked()) {
                json.put("to", endDate.getText().toString().replaceAll("\\s", ""));
            }
            json.put("description", description.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    void fillFormFields() {
        Techbio workExperience = (Techbio) formEntity;
        company.setText(workExperience.getWhere());
        jobTitle.setText(workExperience.getJobTitle());
        description.setText(workExperience.getDescription());

        // Joda months run from 1 to 12, while the picker and Helper.formatDate take 0 to 11, hence
        // the minus one: month 3 becomes 2.
        Date from = workExperience.getFrom();
        Date to = workExperience.getTo();
        if (from != null) {
            DateTime fromDt = new DateTime(from);
            startDate.setText(Helper.formatDate(fromDt.getYear(), fromDt.getMonthOfYear() - 1,
                    fromDt.getDayOfMonth()));
            startDateObject = fromDt.toLocalDate();
            startDatePicker.updateDate(fromDt.getYear(), fromDt.getMonthOfYear() - 1, fromDt.getDayOfMonth());
        }
        // With no end date, the else branch uses performClick, which toggles the box and also runs
        // its click listener, so the end-date layout is hidden as well; a plain setChecked would
        // not run the listener.
        if (to != null) {
            DateTime toDt = new DateTime(to);
            endDate.setText(Helper.formatDate(toDt.getYear(), toDt.getMonthOfYear() - 1,
                    toDt.getDayOfMonth()));
            endDateObject = toDt.toLocalDate();
            endDatePicker.updateDate(toDt.getYear(), toDt.getMonthOfYear() - 1, toDt.getDayOfMonth());
        } else {
            // No end date means the job is current: tick the box and hide the end date.
            current.performClick();
        }
    }

}
