/*
 * Runs a two-step sign-up screen. The first step only checks the typed e-mail and asks the
 * server's "email-exists" endpoint whether the account is already there. A successful reply sends
 * the user to LoginActivity, and an error body whose code is 404 reveals the rest of the form. The
 * Saripaar Validator then checks the annotated fields and this class checks the two hint spinners;
 * only when both pass does it post a "register" request. The user object in the reply is saved,
 * and then MainActivity opens. The location picker reports its result through LocationHelper, and
 * the chosen label and coordinates are kept in fields for the request.
 */
package com.telsafen.geoworld.activities;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.adapters.SpinnerWithHintAdapter;
import com.telsafen.geoworld.helpers.ConstantValuesHelper;
import com.telsafen.geoworld.helpers.Helper;
import com.telsafen.geoworld.helpers.LocationHelper;
import com.telsafen.geoworld.helpers.SharedPreferenceHelper;
import com.telsafen.geoworld.helpers.VolleyHelper;
import com.telsafen.geoworld.helpers.XmlToHashMapUtil;
import com.telsafen.geoworld.models.User;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Checked;
import com.mobsandgeeks.saripaar.annotation.ConfirmPassword;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Optional;
import com.mobsandgeeks.saripaar.annotation.Password;
import com.mobsandgeeks.saripaar.annotation.Pattern;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base32;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own Saripaar ValidationListener, so validator.validate() calls back into
 * onValidationSucceeded or onValidationFailed below.
 */
public class RegisterActivity extends BaseActivity implements Validator.ValidationListener
{
    /**
     * Held separately because inside the anonymous listeners below, "this" is the listener, not
     * the activity.
     */
    private Context context = this;

    /**
     * Scroll container used in onValidationFailed to bring the first invalid view into sight.
     */
    private ScrollView registerForm;
    @Email
    @NotEmpty(trim = true)
    private EditText email;
    /**
     * Accepts one or more ASCII letters, the listed accented letters, spaces, commas, periods,
     * apostrophes and hyphens; "Anne-Marie O'Neil" passes, while "Jo3" fails on the digit. The
     * middle and last names below use the same pattern.
     */
    @NotEmpty(trim = true)
    @Pattern(regex="^[a-zA-Zàáâäãåąčćęèéêëėįìíîïłńòóôöõøùúûüųūÿýżźñçčšž" +
            "ÀÁÂÄÃÅĄĆČĖĘÈÉÊËÌÍÎÏĮŁŃÒÓÔÖÕØÙÚÛÜŲŪŸÝŻŹÑßÇŒÆČŠŽ∂ð"
            + " ,.'-]+$", message="The first name format is invalid.")
    private EditText firstName;
    @Optional
    @Pattern(regex="^[a-zA-Zàáâäãåąčćęèéêëėįìíîïłńòóôöõøùúûüųūÿýżźñçčšž" +
            "ÀÁÂÄÃÅĄĆČĖĘÈÉÊËÌÍÎÏĮŁŃÒÓÔÖÕØÙÚÛÜŲŪŸÝŻŹÑßÇŒÆČŠŽ∂ð"
            + " ,.'-]+$", message="The middle name format is invalid.")
    private EditText middleName;
    @NotEmpty(trim = true)
    @Pattern(regex="^[a-zA-Zàáâäãåąčćęèéêëėįìíîïłńòóôöõøùúûüųūÿýżźñçčšž" +
            "ÀÁÂÄÃÅĄĆČĖĘÈÉÊËÌÍÎÏĮŁŃÒÓÔÖÕØÙÚÛÜŲŪŸÝŻŹÑßÇŒÆČŠŽ∂ð"
            + " ,.'-]+$", message="The last name format is invalid.")
    private EditText lastName;
    /**
     * Needs at least six characters, plus at least one ASCII letter and one digit from the
     * lookaheads: "abc123" passes, and "abcdef" fails for lack of a digit.
     */
    @NotEmpty(trim = true)
    @Password(min=6)
    @Pattern(regex = "^.*(?=.{2,})(?=.*[a-zA-Z])(?=.*[0-9])(?=.*[\\d]).*$")
    private EditText password;
    @ConfirmPassword
    @NotEmpty(trim = true)
    private EditText passwordConfirmation;
    @NotEmpty(trim = true)
    private TextView textDate;
    private TextView passwordRules;


    private RadioGroup gender;
    private RadioButton male;
    private RadioButton female;
    /**
     * Gender-specific copies of the title list, built in onCreate and swapped into the title
     * spinner when the gender radio changes.
     */
    private ArrayList<String> maleTitleOptions;
    private ArrayList<String> femaleTitleOptions;
    private ArrayList<String> industryOptions;
    /**
     * Saripaar fails validation with this message while the box is unchecked.
     */
    @Checked(message="You must agree to the terms of service.")
    private CheckBox termsOfServiceCheckBox;
    private TextView termsPrivacyText;

    private DatePickerDialog dateOfBirth;
    /**
     * Receives the zero-based month from the dialog and passes it unchanged to Helper.formatDate.
     */
    private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
            textDate.setText(Helper.formatDate(selectedYear, selectedMonth, selectedDay));
        }
    };

    private LinearLayout formExceptEmail;
    private Button registerBtn;
    private Button submitEmailBtn;
    private Validator validator;

    /**
     * Keys spell the names of the validated fields, so a field can be matched to its
     * TextInputLayout when errors are shown or cleared.
     */
    Map<String, TextInputLayout> inputLayoutMap;
    /**
     * Both maps go from the label shown in a spinner to the value sent to the server;
     * onValidationSucceeded looks them up by the selected label.
     */
    Map<String, String> industryMap;
    Map<String, String> titleMap;

    private Spinner industry;
    private Spinner title;

    /**
     * Request code handed to LocationHelper and compared in onActivityResult.
     */
    private final int LOCATION_PICKER_ACTIVITY_ID = 1;
    @NotEmpty(trim = true)
    private EditText location;
    /**
     * Written only by the LocationHelper result listener; they stay 0.0 until a location is
     * picked.
     */
    double latitude;
    double longitude;
    String locationLabel = "";
    private LocationHelper locationHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so they are already in place when BaseActivity's onCreate
        // runs.
        this.isMenuEnabled = false;
        this.isBackable = true;
        this.name = "Register";

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        registerForm = (ScrollView) findViewById(R.id.registerForm);
        email = (EditText) findViewById(R.id.email);
        firstName = (EditText) findViewById(R.id.firstName);
        middleName = (EditText) findViewById(R.id.middleName);
        lastName = (EditText) findViewById(R.id.lastName);
        password = (EditText) findViewById(R.id.password);
        passwordConfirmation = (EditText) findViewById(R.id.passwordConfirmation);
        textDate = (TextView) findViewById(R.id.textDate);
        termsOfServiceCheckBox = (CheckBox) findViewById(R.id.termsOfServiceCheckBox);
        termsPrivacyText = (TextView) findViewById(R.id.termsPrivacyText);
        industry = (Spinner) findViewById(R.id.industry);
        title = (Spinner) findViewById(R.id.title);
        location = (EditText) findViewById(R.id.location);

        gender = (RadioGroup) findViewById(R.id.gender);
        male = (RadioButton) findViewById(R.id.male);
        female = (RadioButton) findViewById(R.id.female);

        // The map keys become the spinner labels, and the hint string is appended after them, so
        // it holds the list's last index.
        titleMap = XmlToHashMapUtil.getHashMapResource(this, R.xml.spinner_profile_title_map);
        ArrayList<String> titleOptions = new ArrayList<>(titleMap.keySet());
        titleOptions.add("[Select Title]");

        // Removing a title that is absent leaves the list unchanged. Male titles drop "Mrs." and
        // "Ms.", while female titles drop "Mr.", and every other title stays in both.
        maleTitleOptions = new ArrayList<>(titleOptions);
        maleTitleOptions.remove("Mrs.");
        maleTitleOptions.remove("Ms.");
        femaleTitleOptions = new ArrayList<>(titleOptions);
        femaleTitleOptions.remove("Mr.");

        // The male list is the starting adapter. The selection is set to adapter.getCount(), the
        // position used for the hint entry, so no real title starts selected.
        SpinnerWithHintAdapter adapter = new SpinnerWithHintAdapter(context, maleTitleOptions);
        title.setAdapter(adapter);
        title.setSelection(adapter.getCount());

        industryMap = XmlToHashMapUtil.getHashMapResource(this, R.xml.spinner_profile_industry_map);
        industryOptions = new ArrayList<>(industryMap.keySet());
        industryOptions.add("[Select Industry]");

        SpinnerWithHintAdapter industryAdapter = new SpinnerWithHintAdapter(context, industryOptions);
        industry.setAdapter(industryAdapter);
        industry.setSelection(industryAdapter.getCount());

        // Only these eight layouts take part in error display and clearing; the spinners and the
        // terms checkbox report through toasts instead.
        inputLayoutMap = new HashMap<>();
        inputLayoutMap.put("email", (TextInputLayout) findViewById(R.id.emailInputLayout));
        inputLayoutMap.put("firstName", (TextInputLayout) findViewById(R.id.firstNameInputLayout));
        inputLayoutMap.put("middleName", (TextInputLayout) findViewById(R.id.middleNameInputLayout));
        inputLayoutMap.put("lastName", (TextInputLayout) findViewById(R.id.lastNameInputLayout));
        inputLayoutMap.put("password", (TextInputLayout) findViewById(R.id.passwordInputLayout));
        inputLayoutMap.put("passwordConfirmation", (TextInputLayout) findViewById(R.id.passwordConfirmationInputLayout));
        inputLayoutMap.put("textDate", (TextInputLayout) findViewById(R.id.dateOfBirthInputLayout));
        inputLayoutMap.put("location", (TextInputLayout) findViewById(R.id.locationInputLayout));

        // DatePickerDialog months are zero-based, so the dialog opens on 1 February 1985.
        dateOfBirth = new DatePickerDialog(context, datePickerListener, 1985, 1, 1);
        dateOfBirth.setTitle("Date of Birth");

        passwordRules = (TextView) findViewById(R.id.passwordRules);

        formExceptEmail = (LinearLayout) findViewById(R.id.formExceptEmail);
        registerBtn = (Button) findViewById(R.id.registerBtn);

        // Saripaar reads the validation annotations on this activity's fields; validate() is
        // called only from the register button.
        validator = new Validator(this);
        validator.setValidationListener(this);

        submitEmailBtn = (Button) findViewById(R.id.submitEmailBtn);
        submitEmailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view is looked up again on every click and reassigned to the field that the
                // callbacks below read.
                email = (EditText) findViewById(R.id.email);
                if(myValidateEmail(email))
                {
                    try{
                        final JSONObject json = new JSONObject();
                        json.put("email", email.getText());

                        // The progress dialog appears at once, but the request is sent only after
                        // the 1500 ms delay.
                        showProgress("Checking e-mail...");
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                volley.post("email-exists", json,
                                        new Response.Listener<JSONObject>() {
                                            @Override
                                            public void onResponse(JSONObject response) {
                                                // A successful "email-exists" reply means the
                                                // account is there, so the user goes to login with
                                                // the typed address and ACCOUNT_EXISTS set.
                                                Intent loginIntent = new Intent(context, LoginActivity.class);
                                                loginIntent.putExtra("ACCOUNT_EXISTS", true);
                                                loginIntent.putExtra("email", email.getText().toString());
                                                context.startActivity(loginIntent);
                                            }
                                        },
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                dismissProgress();
                                                String responseString;
                                                try
                                                {
                                                    NetworkResponse response = error.networkResponse;
                                                    // A null networkResponse means no HTTP reply reached
                                                    // the client, so there is no body to parse.
                                                    if (response == null)
                                                    {
                                                        Toast.makeText(RegisterActivity.this, "An unexpected error has occurred", Toast.LENGTH_SHORT).show();
                                                        return;
                                                    }
                                                    responseString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                                                    JSONObject jsonObject = new JSONObject(responseString);
                                                    // The server signals "no such account" through a
                                                    // "code" of 404 in the JSON error body. Only that
                                                    // case opens the full form; any other code shows the
                                                    // server's messages.
                                                    if(jsonObject.getInt("code") == 404)
                                                    {
                                                        showFullRegisterForm();
                                                        email.clearFocus();
                                                    }
                                                    else
                                                    {
                                                        VolleyHelper.showJsonResponseMessages(RegisterActivity.this, jsonObject);
                                                    }
                                                } catch (UnsupportedEncodingException |JSONException e)
                                                {
                                                    e.printStackTrace();
                                                    Toast toast = Toast.makeText(RegisterActivity.this, "An unexpected error has occurred", Toast.LENGTH_SHORT);
                                                    toast.show();
                                                }
                                            }
                                        });
                            }
                        }, 1500);
                    }catch(JSONException e){
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Runs once the e-mail is known to be new. It wires up the rest of the form: date, terms
     * links, password rules, gender-to-title syncing, the register button and location picking. It
     * then hides the e-mail submit button and shows the remaining fields. Both a click on the date
     * field and focus landing on it open the dialog.
     */
    private void showFullRegisterForm()
    {
        /** Edit Text onClick and onFocus **/
        textDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dateOfBirth.show();
            }
        });
        textDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus)
                {
                    dateOfBirth.show();
                }
            }
        });

        // Moves focus to the industry spinner, away from the e-mail field.
        industry.requestFocus();

        Spannable text = new SpannableString("I accept the ");
        text = Helper.addTextToSpan(Helper.addClickableToSpan(text, "terms", new ClickableSpan() {
            @Override
            public void onClick(View view) {
                RegisterActivity.this.startActivity(new Intent(RegisterActivity.this, WebViewBrowserActivity.class)
                        .putExtra("URL", ConstantValuesHelper.getBaseUrl()+"/terms?mobile=1"));
            }
        }), " of use and the ");
        text = Helper.addTextToSpan(Helper.addClickableToSpan(text, "privacy", new ClickableSpan() {
            @Override
            public void onClick(View view) {
                RegisterActivity.this.startActivity(new Intent(RegisterActivity.this, WebViewBrowserActivity.class)
                        .putExtra("URL", ConstantValuesHelper.getBaseUrl()+"/privacy?mobile=1"));
            }
        }), " policy");

        // Without LinkMovementMethod, taps on the text would not reach the ClickableSpans.
        termsPrivacyText.setMovementMethod(LinkMovementMethod.getInstance());
        termsPrivacyText.setText(text, TextView.BufferType.SPANNABLE);

        /** onClickListener for password rules **/
        passwordRules.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(RegisterActivity.this);
                builder.setTitle("Password Rules");
                builder.setView(R.layout.password_rules);
                builder.setPositiveButton("OK", null);
                builder.show();
            }
        });

        // Swaps the title list to match the chosen gender and resets the spinner to the hint,
        // keeping the old choice only for titles present in both lists.
        gender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                SpinnerWithHintAdapter adapter = null;
                if(checkedId == R.id.male)
                {
                    adapter = new SpinnerWithHintAdapter(context, maleTitleOptions);
                }
                else if(checkedId == R.id.female)
                {
                    adapter = new SpinnerWithHintAdapter(context, femaleTitleOptions);
                }

                // Read before the adapter is replaced, since the new adapter resets what
                // getSelectedItem returns.
                String previousSelected = title.getSelectedItem().toString();

                title.setAdapter(adapter);
                title.setSelection(adapter.getCount());

                // For example, "Dr." chosen while male survives a switch to female, but "Mr."
                // falls back to the hint because the female list lacks it.
                if(previousSelected.equals("Dr.") || previousSelected.equals("Prof."))
                    title.setSelection(adapter.getPosition(previousSelected));
            }
        });

        // Switching visibility leaves the e-mail field in view above the revealed fields.
        submitEmailBtn.setVisibility(View.GONE);
        formExceptEmail.setVisibility(View.VISIBLE);

        /** Button onClickListeners for registration **/
        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Validation runs all annotated fields and answers through the listener methods
                // below.
                validator.validate();
            }
        });

        /* setup location listener */
        setLocationListener();
    }

    /**
     * Configures a LocationHelper on the location field. The picked label and coordinates are
     * stored for the register request, and the label is shown in the field.
     */
    private void setLocationListener() {
        locationHelper = new LocationHelper(this);
        locationHelper.setLocationPickerActivityId(LOCATION_PICKER_ACTIVITY_ID);
        locationHelper.setListenerOnLocation(location);
        // The three stored values are later joined as label@latitude@longitude in
        // onValidationSucceeded.
        locationHelper.setOnResultListener(new LocationHelper.OnResultListener() {
            @Override
            public void onResult(String locationLabel, double latitude, double longitude) {
                RegisterActivity.this.locationLabel = locationLabel;
                RegisterActivity.this.latitude = latitude;
                RegisterActivity.this.longitude = longitude;
                RegisterActivity.this.location.setText(locationLabel);
            }
        });
    }

    /**
     * Passes location picker results on to LocationHelper, which then calls the result listener
     * set in setLocationListener.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results with other request codes, and cancelled picks, are ignored, which leaves any
        // earlier location in place.
        if (requestCode == locationHelper.locationPickerActivityId) {
            if (resultCode == RESULT_OK) {
                locationHelper.onLocationPickerActivityResult(requestCode, resultCode, data);
            }
        }
    }


    /**
     * Clears old field errors, then checks the spinners. If both have a real choice, it builds and
     * posts the registration JSON from the form values.
     */
    public void onValidationSucceeded()
    {
        removeErrorMessages();
        if(validateSpinnersWithHint())
        {
            try
            {
                Base32 base32 = new Base32();
                // The password bytes, in the platform default charset, are sent Base32-encoded
                // under "password_hash".
                String base32Password = base32.encodeAsString(password.getText().toString().getBytes());

                // The labels shown in the spinners map to the values the server expects through
                // the maps loaded in onCreate.
                String industryId = industryMap.get(industry.getSelectedItem().toString());
                String titleName = titleMap.get(title.getSelectedItem().toString());

                String middle_name = middleName.getText().toString();

                // Uses the text of the checked radio button in lower case, so a label "Male" is
                // sent as "male".
                RadioButton radioButton = (RadioButton) findViewById(gender.getCheckedRadioButtonId());
                String gender = radioButton.getText().toString().toLowerCase();

                String locationInput = locationLabel + "@" + this.latitude + "@" + this.longitude;

                final JSONObject json = new JSONObject();
                json.put("first_name", Helper.capitalizeFirstLetterSequence(firstName.getText().toString()));
                json.put("last_name", Helper.capitalizeFirstLetterSequence(lastName.getText().toString()));
                json.put("gender", gender);
                json.put("date_of_birth", textDate.getText());
                json.put("title", titleName);
                json.put("location", locationInput);
                json.put("email", email.getText());
                // Every registration from this screen sends access level 2 and domain "android".
                json.put("access_level_id", 2);
                json.put("password_hash", base32Password);
                json.put("domain", "android");
                json.put("industry_id", industryId);
                // The middle name key is left out entirely when the field is empty.
                if (!middle_name.isEmpty())
                    json.put("middle_name", Helper.capitalizeFirstLetterSequence(middle_name));

                showProgress("Loading...");
                volley.post("register", json,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    // The user object is taken from data.user and turned into a
                                    // Gson tree. It is mapped onto User with a "yyyy-MM-dd
                                    // HH:mm:ss" date format.
                                    JSONObject userJson = response.getJSONObject("data").getJSONObject("user");

                                    JsonParser jsonParser = new JsonParser();
                                    JsonObject gsonObject = (JsonObject) jsonParser.parse(userJson.toString());

                                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                                    User user = gson.fromJson(gson.toJson(gsonObject), User.class);
                                    // Only when save() returns true are the preference flag, the
                                    // current entity and the switch to MainActivity carried out.
                                    if(user.save())
                                    {
                                        SharedPreferenceHelper.setSharedPreferenceBoolean(RegisterActivity.this, "UPDATE_DONE", true);
                                        ConstantValuesHelper.initializeCurrentEntity(RegisterActivity.this);
                                        RegisterActivity.this.startActivity(new Intent(RegisterActivity.this, MainActivity.class));
                                        dismissProgress();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast toast = Toast.makeText(RegisterActivity.this, "An unexpected error has occurred", Toast.LENGTH_SHORT);
                                    toast.show();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                dismissProgress();
                                String responseString;
                                try
                                {
                                    // Same handling as the e-mail check: no HTTP reply gives a
                                    // generic toast; otherwise the JSON body's messages are shown.
                                    NetworkResponse response = error.networkResponse;
                                    if (response == null)
                                    {
                                        Toast.makeText(RegisterActivity.this, "An unexpected error has occurred", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    responseString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                                    VolleyHelper.showJsonResponseMessages(RegisterActivity.this, new JSONObject(responseString));
                                } catch (UnsupportedEncodingException |JSONException e)
                                {
                                    e.printStackTrace();
                                    Toast toast = Toast.makeText(RegisterActivity.this, "An unexpected error has occurred", Toast.LENGTH_SHORT);
                                    toast.show();
                                }
                            }
                        });
            }
            catch(JSONException e)
            {
                e.printStackTrace();
                Toast toast = Toast.makeText(RegisterActivity.this, "An unexpected error has occurred", Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    /**
     * Runs the spinner check for its toasts, ignoring its result. It shows the field errors
     * through the base class and scrolls to the first view with an error, if any.
     */
    public void onValidationFailed(List<ValidationError> errors)
    {
        validateSpinnersWithHint();
        // The returned list's first entry is treated as the view to focus; an empty list means no
        // scrolling.
        ArrayList<View> errorViews = basicOnValidationFailed(errors, inputLayoutMap);
        if(!errorViews.isEmpty())
            focusOnView(errorViews.get(0), registerForm);
    }

    /**
     * Clears every mapped layout before a new submission, so errors from an earlier failed attempt
     * do not linger.
     */
    private void removeErrorMessages()
    {
        for(TextInputLayout inputLayout : inputLayoutMap.values())
        {
            inputLayout.setError(null);
            // Turning error display off also removes the space the layout reserved for the
            // message.
            inputLayout.setErrorEnabled(false);
        }
    }

    /**
     * Client side email validation; shows the error on the email input layout.
     */
    private boolean myValidateEmail(EditText email) {
        // Returns true only for non-empty text matching Patterns.EMAIL_ADDRESS. A failing check
        // only sets a new message, while a pass clears and disables the error.
        boolean toReturn = false;
        String err;

        TextInputLayout emailInputLayout = (TextInputLayout) findViewById(R.id.emailInputLayout);

        // Emptiness is tested first, so a blank field gets "This field is required." and not the
        // format message.
        if (TextUtils.isEmpty(email.getText().toString()))
        {
            err = "This field is required.";
            emailInputLayout.setError(err);
        }
        else
        if (!isValidEmail(email.getText().toString()))
        {
            err = "Email Address is not valid.";
            emailInputLayout.setError(err);
        }
        else
        {
            emailInputLayout.setError(null);
            emailInputLayout.setErrorEnabled(false);
            toReturn = true;
        }

        return toReturn;
    }

    /**
     * Null or empty input returns false before the pattern is tried.
     */
    public static final boolean isValidEmail(CharSequence target) {
        return (!TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches());
    }

    /**
     * Both spinners are checked on every call, so two toasts can appear; the result is false if
     * either one is still on its hint.
     */
    private boolean validateSpinnersWithHint()
    {
        boolean ret= true;
        // SpinnerWithHintAdapter decides whether the spinner's current selection counts as empty.
        if(SpinnerWithHintAdapter.Validator.spinnerWithHintIsEmpty(industry))
        {
            Toast.makeText(context, "You must select Industry.", Toast.LENGTH_LONG).show();
            ret= false;
        }
        if(SpinnerWithHintAdapter.Validator.spinnerWithHintIsEmpty(title))
        {
            Toast.makeText(context, "You must select Title.", Toast.LENGTH_LONG).show();
            ret= false;
        }
        return ret;
    }
}
