/*
 * Loads a user's profile from the server, fills an editable form with it, and posts the edited
 * profile back. onCreate reads the user id and API token from the launching intent and stores the
 * token. It binds the views, builds the title and industry spinner options from XML maps, then
 * calls fillProfileInfo. A successful GET flows into populateForm, which sets the fields plus the
 * date and location state, and then into setFieldListeners, which wires the pickers, the
 * gender-dependent title list and the update button. Pressing update runs the validator; on
 * success the profile is posted, the returned user is saved locally and MainActivity opens, while
 * a failed profile load and the back button both restore the admin token.
 */
package com.telsafen.geoworld.activities;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import com.telsafen.geoworld.helpers.LocationHelper;
import com.telsafen.geoworld.helpers.SharedPreferenceHelper;
import com.telsafen.geoworld.helpers.VolleyHelper;
import com.telsafen.geoworld.helpers.XmlToHashMapUtil;
import com.telsafen.geoworld.models.Page;
import com.telsafen.geoworld.models.User;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Optional;
import com.mobsandgeeks.saripaar.annotation.Pattern;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the Saripaar validation listener: the annotated EditText fields below are checked by
 * validator.validate(), which then calls onValidationSucceeded or onValidationFailed.
 */
public class PreliminaryProfileUpdateActivity extends BaseActivity implements Validator.ValidationListener{
    private ScrollView profileUpdateScrollView;
    private Context context = this;

    /**
     * Email must be non-empty after trimming and match the email rule, even though
     * setFieldListeners disables the field so it cannot be edited.
     */
    @Email
    @NotEmpty(trim = true)
    private EditText email;

    /**
     * Required after trimming; the pattern limits the first name to a fixed character set plus
     * space, comma, period, apostrophe and hyphen, with at least one character.
     */
    @NotEmpty(trim = true)
    @Pattern(regex =  "^[a-zA-Z\u00e0\u00e1\u00e2\u00e4\u00e3\u00e5\u0105\u010d\u0107\u0119\u00e8\u00e9\u00ea\u00eb\u0117\u012f\u00ec\u00ed\u00ee\u00ef\u0142\u0144\u00f2\u00f3\u00f4\u00f6\u00f5\u00f8\u00f9\u00fa\u00fb\u00fc\u0173\u016b\u00ff\u00fd\u017c\u017a\u00f1\u00e7\u010d\u0161\u017e\u00c0\u00c1\u00c2\u00c4\u00c3\u00c5\u0104\u0106\u010c\u0116\u0118\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u012e\u0141\u0143\u00d2\u00d3\u00d4\u00d6\u00d5\u00d8\u00d9\u00da\u00db\u00dc\u0172\u016a\u0178\u00dd\u017b\u0179\u00d1\u00df\u00c7\u0152\u00c6\u010c\u0160\u017d\u2202\u00f0 ,.'-]+$", message = "The first name format is invalid.")
    private EditText firstName;

    /**
     * Optional lets an empty middle name pass; a non-empty one must match the same pattern as the
     * first name.
     */
    @Optional
    @Pattern(regex =  "^[a-zA-Z\u00e0\u00e1\u00e2\u00e4\u00e3\u00e5\u0105\u010d\u0107\u0119\u00e8\u00e9\u00ea\u00eb\u0117\u012f\u00ec\u00ed\u00ee\u00ef\u0142\u0144\u00f2\u00f3\u00f4\u00f6\u00f5\u00f8\u00f9\u00fa\u00fb\u00fc\u0173\u016b\u00ff\u00fd\u017c\u017a\u00f1\u00e7\u010d\u0161\u017e\u00c0\u00c1\u00c2\u00c4\u00c3\u00c5\u0104\u0106\u010c\u0116\u0118\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u012e\u0141\u0143\u00d2\u00d3\u00d4\u00d6\u00d5\u00d8\u00d9\u00da\u00db\u00dc\u0172\u016a\u0178\u00dd\u017b\u0179\u00d1\u00df\u00c7\u0152\u00c6\u010c\u0160\u017d\u2202\u00f0 ,.'-]+$", message = "The middle name format is invalid.")
    private EditText middleName;

    /**
     * Required, with the same character pattern as the first name.
     */
    @NotEmpty(trim = true)
    @Pattern(regex =  "^[a-zA-Z\u00e0\u00e1\u00e2\u00e4\u00e3\u00e5\u0105\u010d\u0107\u0119\u00e8\u00e9\u00ea\u00eb\u0117\u012f\u00ec\u00ed\u00ee\u00ef\u0142\u0144\u00f2\u00f3\u00f4\u00f6\u00f5\u00f8\u00f9\u00fa\u00fb\u00fc\u0173\u016b\u00ff\u00fd\u017c\u017a\u00f1\u00e7\u010d\u0161\u017e\u00c0\u00c1\u00c2\u00c4\u00c3\u00c5\u0104\u0106\u010c\u0116\u0118\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u012e\u0141\u0143\u00d2\u00d3\u00d4\u00d6\u00d5\u00d8\u00d9\u00da\u00db\u00dc\u0172\u016a\u0178\u00dd\u017b\u0179\u00d1\u00df\u00c7\u0152\u00c6\u010c\u0160\u017d\u2202\u00f0 ,.'-]+$", message = "The last name format is invalid.")
    private EditText lastName;

    /**
     * Holds the formatted date of birth, filled by populateForm or the date picker rather than
     * typed, and must be non-empty to validate.
     */
    @NotEmpty(trim = true)
    private EditText textDate;

    /**
     * Its option list depends on the checked gender; the chosen label is looked up in titleMap
     * before sending.
     */
    private Spinner title;

    private Spinner industry;

    /**
     * Shows only the location label; the coordinates that go with it are kept in latitude and
     * longitude.
     */
    @NotEmpty(trim = true)
    private EditText location;

    private RadioGroup gender;

    /**
     * Created in setFieldListeners at the date loaded from the profile, so it exists only after a
     * successful profile load.
     */
    private DatePickerDialog dateOfBirth;

    private Button updateBtn;

    /**
     * Both come from the launching intent; userId forms the GET and POST URLs.
     */
    private String userId = null;
    private String api_token = null;

    private Validator validator;

    /**
     * Maps a field name to the TextInputLayout that shows its error; passed to
     * basicOnValidationFailed and cleared on successful validation.
     */
    Map<String, TextInputLayout> inputLayoutMap;
    private ArrayList<String> industryOptions;
    private ArrayList<String> maleTitleOptions;
    private ArrayList<String> femaleTitleOptions;
    /**
     * titleMap and industryMap map each spinner label to the value sent to the server, the title
     * name and the industry id.
     */
    Map<String, String> titleMap;
    Map<String, String> industryMap;

    /**
     * Assigned only at the end of populateForm, so it stays null if parsing fails; fillProfileInfo
     * checks it before wiring listeners.
     */
    private LocationHelper locationHelper;
    /**
     * Request code given to the location picker and compared in onActivityResult.
     */
    private final int LOCATION_PICKER_ACTIVITY_ID = 1;
    /**
     * Together with locationLabel these make up the location string posted as
     * label@latitude@longitude.
     */
    double latitude;
    double longitude;
    String locationLabel = "";

    /**
     * Date the picker opens on when the profile has no date of birth; the month is 1-based here
     * and reduced by one for DatePickerDialog.
     */
    int startYear = 1985;
    int startMonth = 1;
    int startDay = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.isMenuEnabled = false;
        this.isBackable = true;
        this.name = "Update Profile";
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preliminary_profile_update);

        this.userId = getIntent().getStringExtra("user_id");
        this.api_token = getIntent().getStringExtra("api_token");

        // Stores the intent's token under API_TOKEN; redirectLogin and onBackPressed replace it
        // with the admin token when leaving this screen.
        SharedPreferenceHelper.setSharedPreferenceString(this, "API_TOKEN", api_token);

        profileUpdateScrollView = (ScrollView) findViewById(R.id.profileUpdateScrollView);

        email = (EditText) findViewById(R.id.email);
        firstName = (EditText) findViewById(R.id.firstName);
        middleName = (EditText) findViewById(R.id.middleName);
        lastName = (EditText) findViewById(R.id.lastName);
        textDate = (EditText) findViewById(R.id.textDate);
        industry = (Spinner) findViewById(R.id.industry);
        title = (Spinner) findViewById(R.id.title);
        location = (EditText) findViewById(R.id.location);
        gender = (RadioGroup) findViewById(R.id.gender);

        titleMap = XmlToHashMapUtil.getHashMapResource(this, R.xml.spinner_profile_title_map);
        // The hint label is appended as the last option; the spinner is then selected at the
        // adapter's count, a step populateForm and the gender listener repeat before choosing a
        // real title.
        ArrayList<String> titleOptions = new ArrayList<>(titleMap.keySet());
        titleOptions.add("[Select Title]");
        // The male list drops Mrs. and Ms., the female list drops Mr.; any other titles stay in
        // both lists.
        maleTitleOptions = new ArrayList<>(titleOptions);
        maleTitleOptions.remove("Mrs.");
        maleTitleOptions.remove("Ms.");

        femaleTitleOptions = new ArrayList<>(titleOptions);
        femaleTitleOptions.remove("Mr.");


        SpinnerWithHintAdapter maleTitleAdapter = new SpinnerWithHintAdapter(context, maleTitleOptions);
        title.setAdapter(maleTitleAdapter);
        title.setSelection(maleTitleAdapter.getCount());

        industryMap = XmlToHashMapUtil.getHashMapResource(this, R.xml.spinner_profile_industry_map);
        industryOptions = new ArrayList<>(industryMap.keySet());
        industryOptions.add("[Select Industry]");
        SpinnerWithHintAdapter industryAdapter = new SpinnerWithHintAdapter(context, industryOptions);
        industry.setAdapter(industryAdapter);
        industry.setSelection(industryAdapter.getCount());

        inputLayoutMap = new HashMap<>();
        inputLayoutMap.put("email", (TextInputLayout) findViewById(R.id.emailInputLayout));
        inputLayoutMap.put("firstName", (TextInputLayout) findViewById(R.id.firstNameInputLayout));
        inputLayoutMap.put("middleName", (TextInputLayout) findViewById(R.id.middleNameInputLayout));
        inputLayoutMap.put("lastName", (TextInputLayout) findViewById(R.id.lastNameInputLayout));
        inputLayoutMap.put("textDate", (TextInputLayout) findViewById(R.id.dateOfBirthInputLayout));
        inputLayoutMap.put("location", (TextInputLayout) findViewById(R.id.locationInputLayout));

        updateBtn = (Button) findViewById(R.id.updateBtn);

        // The validator reads this activity's annotated fields, and the listener receives the
        // outcome of validate().
        this.validator = new Validator(this);
        this.validator.setValidationListener(PreliminaryProfileUpdateActivity.this);

        // Called last so every view and both spinner maps exist before the response handler fills
        // them.
        fillProfileInfo();
    }

    /**
     * Shows a progress indicator and requests users/{userId}; success fills the form and attaches
     * listeners only if parsing reached the location step, while failure shows a toast and goes to
     * login.
     */
    public void fillProfileInfo() {
        showProgress("Loading...");

        volley.get("users/" + userId, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        populateForm(response);
                        // populateForm creates locationHelper last; without it the profile could
                        // not be read and the screen has gone back to login.
                        if (locationHelper != null) {
                            setFieldListeners();
                        }
                        dismissProgress();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showToast("Error retrieving user data", Toast.LENGTH_SHORT);
                        // Also swaps the stored token for the admin token before opening
                        // LoginActivity.
                        redirectLogin();
                    }
                }
        );
    }

    /**
     * Expects data.user with an email and a profile object; null profile fields become empty
     * strings. A missing required key throws JSONException, which sends the user to login before
     * locationHelper is created.
     */
    public void populateForm(JSONObject data) {
        try {
            JSONObject user = data.getJSONObject("data").getJSONObject("user");
            JSONObject profile = user.getJSONObject("profile");


            String emailVal;
            if (user.isNull("email")) emailVal = ""; else emailVal = user.getString("email");

            String firstNameVal;
            if (profile.isNull("first_name")) firstNameVal = ""; else firstNameVal = profile.getString("first_name");

            String middleNameVal;
            if (profile.isNull("middle_name")) middleNameVal = ""; else middleNameVal = profile.getString("middle_name");

            String lastNameVal;
            if (profile.isNull("last_name")) lastNameVal = ""; else lastNameVal = profile.getString("last_name");

            String textDateVal;
            if (profile.isNull("date_of_birth")) textDateVal = ""; else textDateVal = profile.getString("date_of_birth");
            // Turns a server date such as "1990-05-17 00:00:00" into "1990/05/17" by replacing
            // hyphens and dropping everything after the first space; an empty value stays empty.
            textDateVal = textDateVal.replace("-", "/").split(" ")[0];

            email.setText(emailVal);
            firstName.setText(firstNameVal);
            middleName.setText(middleNameVal);
            lastName.setText(lastNameVal);
            if (!textDateVal.equals("")){
                // Trace: "1990/05/17" gives startYear 1990, startMonth 5, startDay 17; formatDate
                // then gets month 4, the 0-based form the date picker also passes.
                startYear = Integer.parseInt(textDateVal.split("/")[0]);
                startMonth = Integer.parseInt(textDateVal.split("/")[1]);
                startDay = Integer.parseInt(textDateVal.split("/")[2]);
                this.textDate.setText(Helper.formatDate(startYear, startMonth - 1, startDay));
            }

            // The industry is matched by its name against the spinner labels; with no industry the
            // hint stays selected.
            if (!profile.isNull("industry")) {
                JSONObject industry_obj = profile.getJSONObject("industry");
                industry.setSelection(((SpinnerWithHintAdapter) industry.getAdapter()).getPosition(industry_obj.getString("name")));
            }

            SpinnerWithHintAdapter adapter_title = null;
            // gender is read with getString, so a profile without that key throws into the catch.
            // Male or Female checks the radio and picks the matching title list; any other value
            // uses the male list with no radio checked.
            if (profile.getString("gender").equals("Male")) {
                RadioButton maleRadio = (RadioButton) findViewById(R.id.male);
                maleRadio.setChecked(true);
                adapter_title = new SpinnerWithHintAdapter(this, maleTitleOptions);
            } else if (profile.getString("gender").equals("Female")){
                RadioButton femaleRadio = (RadioButton) findViewById(R.id.female);
                femaleRadio.setChecked(true);
                adapter_title = new SpinnerWithHintAdapter(this, femaleTitleOptions);
            } else {
                adapter_title = new SpinnerWithHintAdapter(this, maleTitleOptions);
            }
            // Shows the hint first, then selects the stored title by its label when one is
            // present.
            title.setAdapter(adapter_title);
            title.setSelection(adapter_title.getCount());
            if (!profile.isNull("title") && !profile.getString("title").equals(""))
                title.setSelection(((SpinnerWithHintAdapter) title.getAdapter()).getPosition(profile.getString("title")));

            // The location object supplies the label and coordinates kept for the POST, and the
            // helper is seeded with them; without a location the helper is built empty.
            if (!profile.isNull("location")) {
                JSONObject locationJSON = profile.getJSONObject("location");
                location.setText(locationJSON.getString("label"));
                locationLabel = locationJSON.getString("label");
                latitude = locationJSON.getDouble("latitude");
                longitude = locationJSON.getDouble("longitude");
                locationHelper = new LocationHelper(this, locationLabel, latitude, longitude);
            } else {
             locationHelper = new LocationHelper(this);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
            redirectLogin();
            showToast("An unexpected error has occurred.", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Needs locationHelper to be non-null, so it runs only after populateForm parsed the profile.
     * It builds the date picker at the loaded date, hooks the location field to the picker, swaps
     * title lists on gender change, locks the email and makes the update button validate.
     */
    public void setFieldListeners() {
        // Date Picker from date of birth of person
        dateOfBirth = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int selectedyear, int monthOfYear, int selectedday) {
                // monthOfYear arrives 0-based from the picker and is passed unchanged to
                // formatDate.
                textDate.setText(Helper.formatDate(selectedyear, monthOfYear, selectedday));
            }
        }, startYear, startMonth-1, startDay);

        textDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            dateOfBirth.show();
            }
        });

        // Focus as well as a click opens the picker, so reaching the field by keyboard navigation
        // also shows it.
        textDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                 dateOfBirth.show();
                }
            }
        });

        // Uses the same request code that onActivityResult compares; the result listener updates
        // the label and coordinates that are posted later.
        locationHelper.setLocationPickerActivityId(LOCATION_PICKER_ACTIVITY_ID);
        locationHelper.setListenerOnLocation(location);
        locationHelper.setOnResultListener(new LocationHelper.OnResultListener() {
            @Override
            public void onResult(String label, double lat, double lon) {
                locationLabel = label;
                latitude = lat;
                longitude = lon;

                location.setText(label);
            }
        });


        // Rebuilds the title list for the newly checked gender, reading the selection before
        // swapping adapters. Only Dr. or Prof. is carried over; any other title resets to the
        // hint. For example, switching with "Dr." selected keeps "Dr.", while with "Mr." selected
        // the hint is shown.
        gender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                SpinnerWithHintAdapter adapter_title = null;
                if(checkedId == R.id.male){
                    adapter_title = new SpinnerWithHintAdapter(context, maleTitleOptions);
                } else if (checkedId == R.id.female) {
                    adapter_title = new SpinnerWithHintAdapter(context, femaleTitleOptions);
                }

                String previous_selected = title.getSelectedItem().toString();

                title.setAdapter(adapter_title);
                title.setSelection(adapter_title.getCount());

                if (previous_selected.equals("Dr.") || previous_selected.equals("Prof."))
                    title.setSelection(adapter_title.getPosition(previous_selected));
            }
        });


        // The email is shown but cannot be edited; its loaded value is still sent in the update
        // body.
        email.setEnabled(false);


        updateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The result arrives in onValidationSucceeded or onValidationFailed.
                validator.validate();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == locationHelper.locationPickerActivityId && resultCode == RESULT_OK) {
            locationHelper.onLocationPickerActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onValidationSucceeded() {
		// Parts are joined with spaces even when the middle name is empty, e.g. "Ann  Lee"; the
		// check is case-insensitive, so "Administrator" in any name part is refused too.
		String fullName = firstName.getText().toString() + " " +middleName.getText().toString() + " " + lastName.getText().toString();

		if(fullName.toLowerCase().contains("admin")){
			showAlertDialog("Please enter your full name");

		} else{

			// Clears errors left from an earlier failed validation before submitting.
			for (TextInputLayout inputLayout : inputLayoutMap.values()) {
				inputLayout.setError(null);
				inputLayout.setErrorEnabled(false);
			}

			if (validateSpinnersWithHint()) {

				try {
					// Spinner labels are mapped to server values; validateSpinnersWithHint has
					// just confirmed neither spinner is on its hint.
					String industry_id = industryMap.get(industry.getSelectedItem().toString());
					String title_name = titleMap.get(title.getSelectedItem().toString());

					String middleNameVal = middleName.getText().toString();

					// Relies on a gender radio being checked; the value sent is that radio's text
					// in lower case.
					RadioButton genderRadio = (RadioButton) findViewById(gender.getCheckedRadioButtonId());
					String gender = genderRadio.getText().toString().toLowerCase();

					String locationVal = locationLabel + "@" + latitude + "@" + longitude;

					JSONObject json = new JSONObject();
					json.put("first_name", this.firstName.getText());
					json.put("last_name", this.lastName.getText());
					json.put("gender", gender);
					json.put("date_of_birth", this.textDate.getText());
					json.put("title", title_name);
					json.put("location", locationVal);
					json.put("email", this.email.getText());
					// Fixed values sent with every update from this screen.
					json.put("access_level_id", 2);
					json.put("domain", "android");
					json.put("industry_id", industry_id);

					// An empty middle name is sent as JSON null instead of an empty string.
					if (!middleNameVal.isEmpty()) {
						json.put("middle_name", middleNameVal);
					} else {
						json.put("middle_name", JSONObject.NULL);
					}

					showProgress("Loading...");

					volley.post("users/preliminary-profile-update/" + this.userId, json,
							new Response.Listener<JSONObject>() {
								@Override
								public void onResponse(JSONObject response) {
									try {
										// Converts the returned user with Gson using the server's
										// "yyyy-MM-dd HH:mm:ss" date format, then parses each
										// entry of pages separately and attaches it to the user.
										JSONObject userJSON = response.getJSONObject("data").getJSONObject("user");
										JsonParser jsonParser = new JsonParser();
										JsonObject gsonObject = (JsonObject) jsonParser.parse(userJSON.toString());
										Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
										User user = gson.fromJson(gson.toJson(gsonObject), User.class);
										JSONArray pages = userJSON.getJSONArray("pages");
										for (int i = 0; i < pages.length(); i++) {
											JSONObject pageJSON = pages.getJSONObject(i);
											Page page = gson.fromJson(pageJSON.toString(), Page.class);
											user.addPage(page);
										}
										// Only when the local save succeeds is the update flagged
										// done, the current entity initialized and MainActivity
										// opened.
										if (user.save()) {
											SharedPreferenceHelper.setSharedPreferenceBoolean(PreliminaryProfileUpdateActivity.this, "UPDATE_DONE", true);
											ConstantValuesHelper.initializeCurrentEntity(PreliminaryProfileUpdateActivity.this);
											startActivity(new Intent(PreliminaryProfileUpdateActivity.this, MainActivity.class));

											dismissProgress();
										}
									} catch (JSONException ex) {
										ex.printStackTrace();
										showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
									}
								}
							}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							try {
								dismissProgress();
								NetworkResponse response = error.networkResponse;
								// No response body, e.g. when the device is offline
								if (response == null) {
									showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
									return;
								}
								// Decodes the error body with the charset from the response
								// headers, defaulting to UTF-8, and shows the server's messages
								// from its JSON.
								String res = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
								VolleyHelper.showJsonResponseMessages(PreliminaryProfileUpdateActivity.this, new JSONObject(res));
							} catch (UnsupportedEncodingException | JSONException ex) {
								ex.printStackTrace();
								showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
							}
						}
					}
					);
				} catch (JSONException ex) {
					ex.printStackTrace();
					redirectLogin();
					showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
				}
			}
		}


    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        validateSpinnersWithHint();
        ArrayList<View> viewErrors = basicOnValidationFailed(errors, inputLayoutMap);
        if (!viewErrors.isEmpty()) focusOnView(viewErrors.get(0), profileUpdateScrollView);
    }

    /**
     * Returns false if either spinner still shows its hint; both are checked so each missing
     * choice gets its own toast.
     */
    private boolean validateSpinnersWithHint(){
        boolean flag = true;
        if (SpinnerWithHintAdapter.Validator.spinnerWithHintIsEmpty(industry)) {
            Toast.makeText(context, "You must select Industry.", Toast.LENGTH_LONG).show();
            flag = false;
        }

        if (SpinnerWithHintAdapter.Validator.spinnerWithHintIsEmpty(title)) {
            Toast.makeText(context, "You must select Title.", Toast.LENGTH_LONG).show();
            flag = false;
        }

        return flag;
    }

    /**
     * Stores the admin token as the API token before opening the login screen.
     */
    private void redirectLogin() {
        SharedPreferenceHelper.setSharedPreferenceString(this, "API_TOKEN", ConstantValuesHelper.getApiTokenAdmin());
        Intent intent = new Intent(context, LoginActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        SharedPreferenceHelper.setSharedPreferenceString(this, "API_TOKEN", ConstantValuesHelper.getApiTokenAdmin());
        super.onBackPressed();
    }
}
