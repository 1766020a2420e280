/*
 * Edits the current user's profile across four tabbed panes: personal, professional, account and
 * notifications. onCreate builds each pane in turn. A setup method finds its views and fills
 * spinners from XML label-to-value maps, a populate method copies the cached User and Profile into
 * the widgets, and a listener method wires up pickers and info dialogs. submit() normalises the
 * website, runs the annotation rules over every pane, hidden ones included, and then the extra
 * checks in customValidate; on failure it moves to the tab holding an error. When the form is
 * valid, sendUpdateProfileRequest maps labels back to ids, posts a JSON body and saves the user
 * that comes back.
 */
package com.telsafen.geoworld.activities;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.TextInputLayout;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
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
import com.telsafen.geoworld.models.Expertise;
import com.telsafen.geoworld.models.FieldOfPractice;
import com.telsafen.geoworld.models.GroupNotification;
import com.telsafen.geoworld.models.Location;
import com.telsafen.geoworld.models.Page;
import com.telsafen.geoworld.models.Profile;
import com.telsafen.geoworld.models.PushNotificationsSettings;
import com.telsafen.geoworld.models.User;
import com.telsafen.geoworld.views.MultiSelectionSpinner;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.ConfirmPassword;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Optional;
import com.mobsandgeeks.saripaar.annotation.Order;
import com.mobsandgeeks.saripaar.annotation.Password;
import com.mobsandgeeks.saripaar.annotation.Pattern;
import com.mobsandgeeks.saripaar.annotation.Url;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileEditActivity extends BaseFormValidationActivity {

    /**
     * Trimmed text must be non-empty and use only Latin letters (accented ones included), spaces,
     * commas, dots, apostrophes and hyphens.
     */
    @NotEmpty(trim = true)
    @Order(1)
    @Pattern(regex = "^[a-zA-ZàáâäãåąčćęèéêëėįìíîïłńòóôöõøùúûüųūÿýżźñçčšžÀÁÂÄÃÅĄĆČĖĘÈÉÊËÌÍÎÏĮŁŃÒÓÔÖÕØÙÚÛÜŲŪŸÝŻŹÑßÇŒÆČŠŽ∂ð ,.'-]+$", message = "The first name format is invalid.")
    private EditText firstName;

    @Optional
    @Order(2)
    @Pattern(regex = "^[a-zA-ZàáâäãåąčćęèéêëėįìíîïłńòóôöõøùúûüųūÿýżźñçčšžÀÁÂÄÃÅĄĆČĖĘÈÉÊËÌÍÎÏĮŁŃÒÓÔÖÕØÙÚÛÜŲŪŸÝŻŹÑßÇŒÆČŠŽ∂ð ,.'-]+$", message = "The middle name format is invalid.")
    private EditText middleName;

    @NotEmpty(trim = true)
    @Order(3)
    @Pattern(regex = "^[a-zA-ZàáâäãåąčćęèéêëėįìíîïłńòóôöõøùúûüųūÿýżźñçčšžÀÁÂÄÃÅĄĆČĖĘÈÉÊËÌÍÎÏĮŁŃÒÓÔÖÕØÙÚÛÜŲŪŸÝŻŹÑßÇŒÆČŠŽ∂ð ,.'-]+$", message = "The last name format is invalid.")
    private EditText lastName;

    /**
     * Only checked for being non-empty; its text always comes from Helper.formatDate, through
     * populatePersonalForm or the date picker.
     */
    @NotEmpty(trim = true)
    @Order(4)
    private EditText textDate;

    @NotEmpty(trim = true)
    @Order(5)
    private EditText location;

    /**
     * Empty passes; otherwise it must be exactly ten digits, so "5551234567" passes while
     * "555-123-4567" or a nine-digit number fails.
     */
    @Optional
    @Order(6)
    @Pattern(regex = "^[0-9]{10}$", message = "The format is invalid.")
    private EditText phoneNumber;

    @Optional
    @Order(7)
    @Pattern(regex = "^[0-9]{10}$", message = "The format is invalid.")
    private EditText mobilePhoneNumber;

    @Optional
    @Order(8)
    @Pattern(regex = "^[0-9]{10}$", message = "The format is invalid.")
    private EditText fax;

    @Optional
    @Order(9)
    @Email
    private EditText contactEmail;

    @Optional
    @Order(10)
    @Url
    private EditText website;

    /**
     * At least one character, limited to letters, digits, dots, underscores and hyphens;
     * "jane_doe.2" passes and "jane doe" fails.
     */
    @NotEmpty(trim = true)
    @Order(11)
    @Pattern(regex = "^[A-Za-z0-9._-]+$", message = "The username format is invalid.")
    EditText username;

    @NotEmpty(trim = true)
    @Order(12)
    @Email
    EditText accountEmail;

    /**
     * Optional to the annotation rules, but customValidate makes it required whenever a new
     * password is typed.
     */
    @Optional
    @Order(13)
    private TextView currentPassword;

    /**
     * Empty skips these rules; otherwise it needs six or more characters with at least one letter
     * and one digit, so "abc123" passes and "abcdefg" fails.
     */
    @Optional
    @Order(14)
    @Password(min = 6)
    @Pattern(regex = "^.*(?=.{2,})(?=.*[a-zA-Z])(?=.*[0-9])(?=.*[\\d]).*$")
    private TextView newPassword;

    @ConfirmPassword
    @Order(15)
    private TextView newPasswordConfirmation;

    private MenuItem updateBtn;
    private User user;
    private Profile profile;
    private Validator validator;
    private FrameLayout personalFrameLayout;
    private FrameLayout professionalFrameLayout;
    private FrameLayout accountFrameLayout;
    private FrameLayout notificationsFrameLayout;
    private ScrollView personalScrollView;
    private ScrollView professionalScrollView;
    private DatePickerDialog dateOfBirth;
    private Spinner title;
    /**
     * Maps each title label shown in the spinner to the value sent as "title".
     */
    private Map<String,String> titleMap;
    private ArrayList<String> titleOptions;
    private ArrayList<String> femaleTitleOptions;
    private ArrayList<String> maleTitleOptions;
    private ArrayList<String> industryOptions;
    private MultiSelectionSpinner expertise;
    private MultiSelectionSpinner fieldsOfPractice;
    private MultiSelectionSpinner groupNotifications;
    private Spinner industry;
    private CheckBox businessDirectory;
    private RadioGroup gender;
    /**
     * These maps take a label shown in a spinner to its id, stored as a string and parsed to int
     * when the request is built.
     */
    private Map<String, String> expertiseMap;
    private Map<String, String> fieldsOfPracticeMap;
    private Map<String, String> industryMap;
    private ScrollView accountScrollView;
    /**
     * Scroll view of the tab on screen; focusOnView scrolls it to the first error, and both the
     * navigation listener and switchToTabWithErrors keep it in step.
     */
    private ScrollView currentScrollView;
    private ScrollView notificationsScrollView;
    private Spinner accessLevelId;
    private Map<String, String> accessLevelMap;

    private CheckBox notificationsEmail;
    private CheckBox networkUpdatesEmail;
    private CheckBox indexAnnouncementsEmail;
    private CheckBox majorAnnouncementsEmail;

    private CheckBox notificationsEmailMobile;
    private CheckBox networkUpdatesEmailMobile;
    private CheckBox indexAnnouncementsEmailMobile;
    private CheckBox majorAnnouncementsEmailMobile;
    private TextView usernameInfo;

    private TextView accountEmailInfo;
    private TextView passwordRules;

    /**
     * Group name to group id (as a string), built from the user's group notifications; a repeated
     * name keeps the last id put.
     */
    private Map<String, String> groupNotificationsMap;


    private TextView dateOfBirthInfo;

    private TextView phoneNumberInfo;

    private TextView mobilePhoneNumberInfo;

    private TextView faxInfo;

    /**
     * Decides which tab a validation error belongs to. Each id's resource entry name must equal a
     * key of formInputLayoutMap, e.g. R.id.firstName → "firstName".
     */
    private Integer[] personalViewIds = {R.id.firstName, R.id.middleName, R.id.lastName, R.id.textDate, R.id.location, R.id.contactEmail, R.id.phoneNumber, R.id.mobilePhoneNumber, R.id.fax, R.id.website};
    /**
     * Empty, so no annotation error is ever routed to the professional tab; that tab is flagged
     * only by the industry spinner check.
     */
    private Integer[] professionalViewIds = {};
    private Integer[] accountViewIds = {R.id.username, R.id.accountEmail, R.id.currentPassword, R.id.newPassword, R.id.newPasswordConfirmation};

    private LocationHelper locationHelper;

    /**
     * Request code handed to the LocationHelper; onActivityResult compares results against the
     * helper's locationPickerActivityId.
     */
    private final int LOCATION_PICKER_ACTIVITY_ID = 1;

    /**
     * Chosen location, joined into location_ui when sending. With no stored location and nothing
     * picked they remain 0.0, 0.0 and "".
     */
    double longitude;
    double latitude;
    String locationLabel = "";
    /**
     * Initial date-picker values. startMonth is 1-based like Joda's getMonthOfYear and gets 1
     * subtracted wherever a 0-based month is needed; the default is 1 January 1985.
     */
    int startYear = 1985;
    int startMonth = 1;
    int startDay = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Base-class fields are assigned before super.onCreate, so anything the base class does
        // there already sees these values.
        isMenuEnabled = false;
        isBackable = true;
        shouldShowLogo = false;
        name = "Edit Profile";
        visibleOptionMenuItemIds.add(R.id.check_btn);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit);
        // The shared User instance and its Profile are read once here; every populate method
        // copies from these references.
        user = User.getInstance();

        profile = user.getProfile();

        validator = new Validator(this);
        validator.setValidationListener(this);
        // Fields on the hidden tabs must be validated too, or errors on a tab that is not on
        // screen would pass unnoticed.
        validator.validateInvisibleViews(true);

        personalFrameLayout = (FrameLayout) findViewById(R.id.personalFrameLayout);
        professionalFrameLayout = (FrameLayout) findViewById(R.id.professionalFrameLayout);
        accountFrameLayout = (FrameLayout) findViewById(R.id.accountFrameLayout);
        notificationsFrameLayout = (FrameLayout) findViewById(R.id.notificationsFrameLayout);

        // Created before the setup calls below because each one puts its TextInputLayouts into it,
        // keyed by field name.
        formInputLayoutMap = new HashMap<>();

        // The personal setup runs first and sets currentScrollView to its pane; each populate step
        // relies on the maps built earlier in its own setup.
        personalFormSetup();
        professionalFormSetup();
        accountFormSetup();
        notificationsFormSetup();


        setValidateOnFieldChange();

        BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

    }

    /**
     * Finds the personal views, builds the gender-specific title lists, registers the input
     * layouts, and then fills the fields and attaches their listeners.
     */
    private void personalFormSetup() {
        personalScrollView = (ScrollView) findViewById(R.id.personalScrollView);
        currentScrollView = personalScrollView;

        firstName = (EditText) findViewById(R.id.firstName);
        middleName = (EditText) findViewById(R.id.middleName);
        lastName = (EditText) findViewById(R.id.lastName);
        textDate = (EditText) findViewById(R.id.textDate);
        title = (Spinner) findViewById(R.id.title);
        location = (EditText) findViewById(R.id.location);
        gender = (RadioGroup) findViewById(R.id.gender);
        contactEmail = (EditText) findViewById(R.id.contactEmail);
        phoneNumber = (EditText) findViewById(R.id.phoneNumber);
        mobilePhoneNumber = (EditText) findViewById(R.id.mobilePhoneNumber);
        fax = (EditText) findViewById(R.id.fax);
        website = (EditText) findViewById(R.id.website);


        // Labels keep the map's key order with the "[Select Title]" hint added last; the spinner
        // starts on position getCount(), and customValidate rejects the form while the title
        // spinner reports empty.
        titleMap = XmlToHashMapUtil.getHashMapResource(this, R.xml.spinner_profile_title_map);
        titleOptions = new ArrayList<String>(titleMap.keySet());
        titleOptions.add("[Select Title]");

        // remove(Object) drops the first match and does nothing if the label is absent; every
        // other title stays in both lists, which the gender listener relies on for "Dr." and
        // "Prof.".
        maleTitleOptions = new ArrayList<String>(titleOptions);
        maleTitleOptions.remove("Mrs.");
        maleTitleOptions.remove("Ms.");

        femaleTitleOptions = new ArrayList<>(titleOptions);
        femaleTitleOptions.remove("Mr.");

        SpinnerWithHintAdapter adapter = new SpinnerWithHintAdapter(this, maleTitleOptions);
        // A gender key of "Male" picks the male list, and any other non-null key picks the female
        // list. With no gender the male list stays, matching the Male button the layout checks.
        if (profile.getGender() != null) {
            if (profile.getGender().getKey().equals("Male")) {
                adapter = new SpinnerWithHintAdapter(this, maleTitleOptions);
            } else {
                adapter = new SpinnerWithHintAdapter(this, femaleTitleOptions);
            }
        }
        title.setAdapter(adapter);
        title.setSelection(adapter.getCount());

        // Keys must equal the resource entry names of the fields' view ids, since
        // switchToTabWithErrors looks layouts up by getResourceEntryName; "textDate" holds the
        // date-of-birth layout.
        formInputLayoutMap.put("firstName", (TextInputLayout) findViewById(R.id.firstNameInputLayout));
        formInputLayoutMap.put("middleName", (TextInputLayout) findViewById(R.id.middleNameInputLayout));
        formInputLayoutMap.put("lastName", (TextInputLayout) findViewById(R.id.lastNameInputLayout));
        formInputLayoutMap.put("textDate", (TextInputLayout) findViewById(R.id.dateOfBirthInputLayout));
        formInputLayoutMap.put("location", (TextInputLayout) findViewById(R.id.locationInputLayout));
        formInputLayoutMap.put("contactEmail", (TextInputLayout) findViewById(R.id.contactEmailInputLayout));
        formInputLayoutMap.put("phoneNumber", (TextInputLayout) findViewById(R.id.phoneNumberInputLayout));
        formInputLayoutMap.put("mobilePhoneNumber", (TextInputLayout) findViewById(R.id.mobilePhoneNumberInputLayout));
        formInputLayoutMap.put("fax", (TextInputLayout) findViewById(R.id.faxInputLayout));
        formInputLayoutMap.put("website", (TextInputLayout) findViewById(R.id.websiteInputLayout));

        dateOfBirthInfo = (TextView) findViewById(R.id.dateOfBirthInfo);
        phoneNumberInfo = (TextView) findViewById(R.id.phoneNumberInfo);
        mobilePhoneNumberInfo = (TextView) findViewById(R.id.mobilePhoneInfo);
        faxInfo = (TextView) findViewById(R.id.faxInfo);


        // Replaced in populatePersonalForm, which builds the helper again with or without a stored
        // location.
        locationHelper = new LocationHelper(this);

        populatePersonalForm();
        setPersonalFormFieldListeners();
    }

    /**
     * Null profile values become empty text, so the fields never show "null".
     */
    private void populatePersonalForm() {
        firstName.setText(profile.getFirstName() == null ? "" : profile.getFirstName());
        middleName.setText(profile.getMiddleName() == null ? "" : profile.getMiddleName());
        lastName.setText(profile.getLastName() == null ? "" : profile.getLastName());
        contactEmail.setText(profile.getContactEmail() == null ? "" : profile.getContactEmail());
        phoneNumber.setText(profile.getPhone() == null ? "" : profile.getPhone());
        mobilePhoneNumber.setText(profile.getMobilePhone() == null ? "" : profile.getMobilePhone());
        fax.setText(profile.getFax() == null ? "" : profile.getFax());
        website.setText(profile.getWebsite() == null ? "" : profile.getWebsite());

        if (profile.getTitle() != null) {
            // Looks up the stored title key in whichever list the gender picked above, male or
            // female.
            title.setSelection(((SpinnerWithHintAdapter) title.getAdapter()).getPosition(profile.getTitle().getKey()));
        }

        if (profile.getLocation() != null) {
            final Location profLocation = profile.getLocation();

            this.location.setText(profLocation.getLabel());
            locationLabel = profLocation.getLabel();
            latitude = profLocation.getLatitude();
            longitude = profLocation.getLongitude();

            // Rebuilt with the stored label and coordinates; it must exist before
            // setPersonalFormFieldListeners, which attaches the listeners to this instance.
            locationHelper = new LocationHelper(this, locationLabel, latitude, longitude);

        } else {
            locationHelper = new LocationHelper(this);
        }

        if (profile.getDateOfBirth() != null) {
            // The stored date is converted to 1-based parts; for 15 March 2000, startMonth becomes
            // 3 and formatDate gets 2, the same 0-based month the picker passes to onDateSet.
            DateTime dob = new DateTime(profile.getDateOfBirth());
            startYear = dob.getYear();
            startMonth = dob.getMonthOfYear();
            startDay = dob.getDayOfMonth();
            textDate.setText(Helper.formatDate(startYear, startMonth - 1, startDay));
        }

        // Only "Male" and "Female" check a button; any other key leaves whatever the layout checks
        // by default.
        if (profile.getGender() != null) {
            if (profile.getGender().getKey().equals("Male")) {
                RadioButton maleButton = (RadioButton) findViewById(R.id.male);
                maleButton.setChecked(true);
            } else if (profile.getGender().getKey().equals("Female")) {
                RadioButton femaleButton = (RadioButton) findViewById(R.id.female);
                femaleButton.setChecked(true);
            }
        }
    }

    /**
     * Runs after populatePersonalForm, so the dialog is built with the stored date and the
     * listeners go to the final LocationHelper.
     */
    private void setPersonalFormFieldListeners() {
        dateOfBirth = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
                textDate.setText(Helper.formatDate(selectedYear, selectedMonth, selectedDay));
            }
        }, startYear, startMonth - 1, startDay);

        // Not focusable, so a tap opens the date picker instead of the keyboard, and text can only
        // come from the picker.
        textDate.setFocusable(false);
        textDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dateOfBirth.show();
            }
        });
        locationHelper.setLocationPickerActivityId(LOCATION_PICKER_ACTIVITY_ID);
        locationHelper.setListenerOnLocation(location);
        // Keeps the label and coordinates that build location_ui in step with what the location
        // field shows.
        locationHelper.setOnResultListener(new LocationHelper.OnResultListener() {
            @Override
            public void onResult(String label, double latitude, double longitude) {
                locationLabel = label;
                ProfileEditActivity.this.latitude = latitude;
                ProfileEditActivity.this.longitude = longitude;
                location.setText(label);
            }
        });
        dateOfBirthInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog("GeoWorld", "Date of birth will not be publicly posted, but is needed for security purposes",
                        R.drawable.ic_info_black_24dp);
            }
        });
        // Changing gender swaps the title list. The selection resets to the hint unless the old
        // choice was "Dr." or "Prof.", which are selected again; e.g. "Mrs." switched to male
        // becomes the hint, while "Dr." stays.
        gender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                SpinnerWithHintAdapter adapter = null;
                if (checkedId == R.id.female)
                    adapter = new SpinnerWithHintAdapter(ProfileEditActivity.this, femaleTitleOptions);
                else if (checkedId == R.id.male)
                    adapter = new SpinnerWithHintAdapter(ProfileEditActivity.this, maleTitleOptions);

                // Read before setAdapter, because installing the new adapter changes the current
                // selection.
                String previousSelected = title.getSelectedItem().toString();
                title.setAdapter(adapter);
                title.setSelection(adapter.getCount());
                if (previousSelected.equals("Dr.") || previousSelected.equals("Prof.")) {
                    title.setSelection(adapter.getPosition(previousSelected));
                }
            }
        });
        // One listener is shared by the three number info icons, since all three fields follow the
        // same ten-digit rule.
        View.OnClickListener phoneNumberListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog("GeoWorld", "Number must be 10-digit without blank spaces or special characters. The area code will be calculated automatically based on your location",
                        R.drawable.ic_info_black_24dp);
            }
        };
        phoneNumberInfo.setOnClickListener(phoneNumberListener);
        mobilePhoneNumberInfo.setOnClickListener(phoneNumberListener);
        faxInfo.setOnClickListener(phoneNumberListener);
    }

    /**
     * Fills the two multi-select spinners with their map labels in sorted order, and fills the
     * industry spinner in the map's key order with a hint added last.
     */
    private void professionalFormSetup() {
        professionalScrollView = (ScrollView) findViewById(R.id.professionalScrollView);

        fieldsOfPractice = (MultiSelectionSpinner) findViewById(R.id.fieldsOfPractice);
        fieldsOfPractice.setDialogTitle("Field of Practice");
        fieldsOfPracticeMap = XmlToHashMapUtil.getHashMapResource(this, R.xml.individual_fields_of_practice_map);
        // Arrays.sort uses String natural order, so uppercase labels sort before lowercase ones.
        String[] fieldsOfPracticeKeysArray = fieldsOfPracticeMap.keySet().toArray(new String[fieldsOfPracticeMap.keySet().size()]);
        Arrays.sort(fieldsOfPracticeKeysArray);
        fieldsOfPractice.setItems(fieldsOfPracticeKeysArray);

        expertise = (MultiSelectionSpinner) findViewById(R.id.expertise);
        expertise.setDialogTitle("Expertise");
        expertiseMap = XmlToHashMapUtil.getHashMapResource(this, R.xml.individual_expertise_map);
        String[] expertiseKeysArray = expertiseMap.keySet().toArray(new String[expertiseMap.keySet().size()]);
        Arrays.sort(expertiseKeysArray);
        expertise.setItems(expertiseKeysArray);

        industry = (Spinner) findViewById(R.id.industry);
        industryMap = XmlToHashMapUtil.getHashMapResource(this, R.xml.spinner_profile_industry_map);
        industryOptions = new ArrayList<String>(industryMap.keySet());
        industryOptions.add("[Select Industry]");
        SpinnerWithHintAdapter adapter = new SpinnerWithHintAdapter(this, industryOptions);
        industry.setAdapter(adapter);
        industry.setSelection(adapter.getCount());

        populateProfessionalForm();
        setProfessionalFormFieldListeners();
    }

    /**
     * The profile's keys are handed to setSelectedItems, so they are matched against the map
     * labels given to setItems above.
     */
    private void populateProfessionalForm() {
        List<Expertise> profExpertiseList = profile.getExpertise();
        List<String> expertiseKeys = new ArrayList<String>();
        for (Expertise profExpertise : profExpertiseList) {
            expertiseKeys.add(profExpertise.getKey());
        }
        expertise.setSelectedItems(expertiseKeys.toArray(new String[0]));

        List<FieldOfPractice> profFieldsOfPracticeList = profile.getFieldsOfPractice();
        List<String> fieldsOfPracticeKeys = new ArrayList<String>();
        for (FieldOfPractice profFieldOfPractice : profFieldsOfPracticeList) {
            fieldsOfPracticeKeys.add(profFieldOfPractice.getKey());
        }
        fieldsOfPractice.setSelectedItems(fieldsOfPracticeKeys.toArray(new String[0]));

        if (profile.getIndustry() != null) {
            industry.setSelection(((SpinnerWithHintAdapter) industry.getAdapter()).getPosition(profile.getIndustry().getKey()));
        }
    }

    private void setProfessionalFormFieldListeners() {
    }

    /**
     * Access levels use a plain ArrayAdapter with no hint entry, so a non-empty list always has an
     * item selected.
     */
    private void accountFormSetup() {
        accountScrollView = (ScrollView) findViewById(R.id.accountScrollView);
        businessDirectory = (CheckBox) findViewById(R.id.businessDirectory);
        username = (EditText) findViewById(R.id.username);
        accountEmail = (EditText) findViewById(R.id.accountEmail);
        // These are declared as TextView, but the views are cast to EditText here.
        currentPassword = (EditText) findViewById(R.id.currentPassword);
        newPassword = (EditText) findViewById(R.id.newPassword);
        newPasswordConfirmation = (EditText) findViewById(R.id.newPasswordConfirmation);
        formInputLayoutMap.put("username", (TextInputLayout) findViewById(R.id.usernameInputLayout));
        formInputLayoutMap.put("accountEmail", (TextInputLayout) findViewById(R.id.accountEmailInputLayout));
        formInputLayoutMap.put("currentPassword", (TextInputLayout) findViewById(R.id.currentPasswordInputLayout));
        formInputLayoutMap.put("newPassword", (TextInputLayout) findViewById(R.id.newPasswordInputLayout));
        formInputLayoutMap.put("newPasswordConfirmation", (TextInputLayout) findViewById(R.id.newPasswordConfirmationInputLayout));

        accessLevelId = (Spinner) findViewById(R.id.accessLevelId);
        accessLevelMap = XmlToHashMapUtil.getHashMapResource(this, R.xml.access_level_map);
        List<String> accessLevelOptions = new ArrayList<>(accessLevelMap.keySet());
        ArrayAdapter<String> accessLevelsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, accessLevelOptions);
        accessLevelId.setAdapter(accessLevelsAdapter);
        usernameInfo = (TextView) findViewById(R.id.usernameInfo);
        accountEmailInfo = (TextView) findViewById(R.id.accountEmailInfo);
        passwordRules = (TextView) findViewById(R.id.passwordRules);

        populateAccountForm();
        setAccountFormFieldListeners();
    }

    /**
     * The account email comes from the User, not the Profile; business directory is only ever set
     * to checked, so otherwise the layout's default holds.
     */
    private void populateAccountForm() {
        username.setText(profile.getUsername() == null ? "" : profile.getUsername());
        accountEmail.setText(user.getEmail() == null ? "" : user.getEmail());
        if (profile.getAccessLevel() != null) {
            String accessLevelKey = profile.getAccessLevel().getKey();
            accessLevelId.setSelection(((ArrayAdapter) accessLevelId.getAdapter()).getPosition(accessLevelKey));
        }
        if (profile.isBusinessDirectory()) {
            businessDirectory.setChecked(true);
        }
    }

    private void setAccountFormFieldListeners() {
        usernameInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog("GeoWorld", "Only dash(\"-\"), underscore(\"_\") and dot(\".\") is allowed between words",
                        R.drawable.ic_info_black_24dp);
            }
        });
        // The email cannot be changed in this form; the CHANGE button opens a mail chooser with
        // the subject and body filled in, and ACTION_SENDTO with "mailto:" limits the choices to
        // email apps.
        accountEmailInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(ProfileEditActivity.this);
                builder.setCancelable(true);
                builder.setTitle("GeoWorld");
                builder.setIcon(R.drawable.ic_info_black_24dp);
                builder.setMessage("Changing your email address will have an impact on your login credentials. To change it you will need to contact the administrators.");
                builder.setPositiveButton("CHANGE",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                Intent intent = new Intent(Intent.ACTION_SENDTO);
                                intent.setData(Uri.parse("mailto:"));
                                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"admin@app.example"});
                                intent.putExtra(Intent.EXTRA_SUBJECT, "User Email Change Request");
                                intent.putExtra(Intent.EXTRA_TEXT, "Hello, \nI would like to change my user account's email from... to... \n");
                                startActivity(Intent.createChooser(intent, "Email via..."));
                            }
                        });
                builder.setNegativeButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });


                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });
        passwordRules.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(ProfileEditActivity.this);
                builder.setTitle("Password Rules");
                builder.setView(R.layout.password_rules);

                // A null listener means the OK button just closes the dialog.
                builder.setPositiveButton("OK", null);

                builder.show();
            }
        });
    }

    /**
     * Builds the group list from the user's own group notifications; when the user has none, the
     * whole group section is hidden.
     */
    private void notificationsFormSetup() {
        notificationsScrollView = (ScrollView) findViewById(R.id.notificationsScrollView);

        notificationsEmail = (CheckBox) findViewById(R.id.notificationsEmail);
        networkUpdatesEmail = (CheckBox) findViewById(R.id.networkUpdatesEmail);
        indexAnnouncementsEmail = (CheckBox) findViewById(R.id.indexAnnouncementsEmail);
        majorAnnouncementsEmail = (CheckBox) findViewById(R.id.majorAnnouncementsEmail);
        notificationsEmailMobile = (CheckBox) findViewById(R.id.notificationsEmailMobile);
        networkUpdatesEmailMobile = (CheckBox) findViewById(R.id.networkUpdatesEmailMobile);
        indexAnnouncementsEmailMobile = (CheckBox) findViewById(R.id.indexAnnouncementsEmailMobile);
        majorAnnouncementsEmailMobile = (CheckBox) findViewById(R.id.majorAnnouncementsEmailMobile);

        groupNotifications = (MultiSelectionSpinner) findViewById(R.id.groupNotifications);
        groupNotifications.setDialogTitle("Group Notifications");
        List<GroupNotification> userGroupNotificationsList = user.getGroupNotifications();
        groupNotificationsMap = new ArrayMap<>();
        for (GroupNotification userGroupNotification : userGroupNotificationsList) {
            // The id is stored as a string so that sendUpdateProfileRequest can parse it the same
            // way as the XML-based maps.
            groupNotificationsMap.put(userGroupNotification.getName(), userGroupNotification.getId() + "");
        }
        String[] groupNamesArray = groupNotificationsMap.keySet().toArray(new String[groupNotificationsMap.keySet().size()]);
        Arrays.sort(groupNamesArray);
        groupNotifications.setItems(groupNamesArray);

        if (userGroupNotificationsList.isEmpty()) {
            LinearLayout groupNotificationsLayout = (LinearLayout) findViewById(R.id.groupNotificationsLayout);
            groupNotificationsLayout.setVisibility(View.GONE);
        }

        populateNotificationsForm();
        setNotificationsFormListeners();
    }

    /**
     * Email flags come from the User and the mobile flags from this device's push settings. A box
     * is only ever set to checked, so a false flag or a missing device entry leaves the layout
     * default.
     */
    private void populateNotificationsForm() {
        if (user.isNotificationsEmail()) {
            notificationsEmail.setChecked(true);
        }
        if (user.isNetworkUpdatesEmail()) {
            networkUpdatesEmail.setChecked(true);
        }
        if (user.isIndexAnnouncementsEmail()) {
            indexAnnouncementsEmail.setChecked(true);
        }
        if (user.isMajorAnnouncementsEmail()) {
            majorAnnouncementsEmail.setChecked(true);
        }

        PushNotificationsSettings pushSettings = getUserPushNotificationsSettings();

        if (pushSettings != null) {
            if (pushSettings.isNotificationsEmailMobile()) {
                notificationsEmailMobile.setChecked(true);
            }
            if (pushSettings.isNetworkUpdatesEmailMobile()) {
                networkUpdatesEmailMobile.setChecked(true);
            }
            if (pushSettings.isIndexAnnouncementsEmailMobile()) {
                indexAnnouncementsEmailMobile.setChecked(true);
            }
            if (pushSettings.isMajorAnnouncementsEmailMobile()) {
                majorAnnouncementsEmailMobile.setChecked(true);
            }
        }

        // Groups are preselected by name for each entry whose isNotifications is true.
        List<GroupNotification> userGroupNotificationsList = user.getGroupNotifications();
        List<String> groupNotificationNames = new ArrayList<>();
        for (GroupNotification userGroupNotification : userGroupNotificationsList) {
            if (userGroupNotification.isNotifications()) {
                groupNotificationNames.add(userGroupNotification.getName());
            }
        }

        groupNotifications.setSelectedItems(groupNotificationNames.toArray(new String[0]));
    }


    /**
     * Returns the first settings entry whose device token equals this device's token and whose
     * type is "android", or null when none matches.
     */
    private PushNotificationsSettings getUserPushNotificationsSettings() {
        List<PushNotificationsSettings> pushNotificationsSettingsList =
                User.getInstance().getPushNotificationsSettingsList();
        PushNotificationsSettings settings;
        for (Iterator<PushNotificationsSettings> iterator = pushNotificationsSettingsList.iterator(); iterator.hasNext(); ) {
            settings = iterator.next();
            if (settings.getDeviceToken().equals(ConstantValuesHelper.getDeviceToken(this)) &&
                    settings.getDeviceType().equals("android")) {
                return settings;
            }
        }
        return null;
    }


    private void setNotificationsFormListeners() {
    }

    /**
     * Only a RESULT_OK from the location picker is passed on; a cancelled pick leaves the current
     * location fields as they were.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == locationHelper.locationPickerActivityId) {
            if (resultCode == RESULT_OK) {
                locationHelper.onLocationPickerActivityResult(requestCode, resultCode, data);
            }
        }
    }


    /**
     * Hides every pane, shows the selected one and updates currentScrollView; returning true marks
     * the item as selected. switchToTabWithErrors also reaches this code through performClick.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            hideAllTabs();

            switch (item.getItemId()) {
                case R.id.navigation_personal:
                    currentScrollView = personalScrollView;
                    personalFrameLayout.setVisibility(View.VISIBLE);
                    return true;
                case R.id.navigation_professional:
                    currentScrollView = professionalScrollView;
                    professionalFrameLayout.setVisibility(View.VISIBLE);
                    return true;
                case R.id.navigation_account:
                    currentScrollView = accountScrollView;
                    accountFrameLayout.setVisibility(View.VISIBLE);
                    return true;
                case R.id.navigation_notifications:
                    currentScrollView = notificationsScrollView;
                    notificationsFrameLayout.setVisibility(View.VISIBLE);
                    return true;
            }
            return false;
        }
    };

    /**
     * The annotation rules passed, but the custom checks can still fail, so the tab switch runs
     * with no error list and only customValidate's result decides whether the base success
     * handling runs.
     */
    @Override
    public void onValidationSucceeded() {
        switchToTabWithErrors(null);
        if (customValidate()) {
            super.onValidationSucceeded();
        } else {
            isValidForm = false;
        }
    }

    /**
     * Turns the labels chosen in the spinners back into ids through their maps, builds the JSON
     * body from all four panes, and posts it.
     */
    public void sendUpdateProfileRequest() {
        try {

            // Before a submit gets here, customValidate has already rejected the hint label, which
            // titleMap has no entry for.
            String titleName = titleMap.get(title.getSelectedItem().toString());
            String middleNameValue = middleName.getText().toString();
            String phoneVal = phoneNumber.getText().toString();
            String mobilePhoneVal = mobilePhoneNumber.getText().toString();
            String faxVal = fax.getText().toString();
            String contactEmailValue = contactEmail.getText().toString();
            String websiteVal = website.getText().toString();

            // Sends the checked button's visible text in lowercase, e.g. "Male" becomes "male".
            RadioButton radioButton = (RadioButton) findViewById(gender.getCheckedRadioButtonId());
            String gender = radioButton.getText().toString().toLowerCase();

            String locationInput = locationLabel + "@" + latitude + "@" + longitude;

            String industryId = industryMap.get(industry.getSelectedItem().toString());
            List<String> expertiseLabels = expertise.getSelectedStrings();
			
            // Each selected label is replaced by its parsed id; a non-numeric value would throw
            // NumberFormatException, which the JSONException handler below does not catch.
            int[] expertiseIds = new int[expertiseLabels.size()];
            for (int i = 0; i < expertiseLabels.size(); i++) {
                expertiseIds[i] = Integer.parseInt(expertiseMap.get(expertiseLabels.get(i)));
            }
            
            List<String> fieldsOfPracticeLabels = fieldsOfPractice.getSelectedStrings();
            int[] fieldsOfPracticeIds = new int[fieldsOfPracticeLabels.size()];
            for (int i = 0; i < fieldsOfPracticeLabels.size(); i++) {
                fieldsOfPracticeIds[i] = Integer.parseInt(fieldsOfPracticeMap.get(fieldsOfPracticeLabels.get(i)));
            }

            String accessLevelIdValue = accessLevelMap.get(accessLevelId.getSelectedItem().toString());

            List<String> groupNotificationsLabels = groupNotifications.getSelectedStrings();
            int[] groupNotificationsIds = new int[groupNotificationsLabels.size()];
            for (int i = 0; i < groupNotificationsLabels.size(); i++) {
                groupNotificationsIds[i] = Integer.parseInt(groupNotificationsMap.get(groupNotificationsLabels.get(i)));
            }

            JSONObject json = new JSONObject();
            json.put("domain", "android");
            json.put("first_name", firstName.getText());
            json.put("last_name", lastName.getText());
            json.put("gender", gender);
            json.put("date_of_birth", textDate.getText());
            json.put("title", titleName);
            json.put("location_ui", locationInput);
            json.put("industry_id", industryId);
            json.put("username", username.getText());
            json.put("email", accountEmail.getText());

            json.put("middle_name", middleNameValue);
            json.put("phone", phoneVal);
            json.put("mobile_phone", mobilePhoneVal);
            json.put("fax", faxVal);
            json.put("contact_email", contactEmailValue);
            json.put("website", websiteVal);

            json.put("access_level_id", accessLevelIdValue);
            // Each int array becomes a JSON array of numbers; an empty selection is sent as [].
            json.put("expertise", new JSONArray(expertiseIds));
            json.put("fields_of_practice", new JSONArray(fieldsOfPracticeIds));
            json.put("group_notifications", new JSONArray(groupNotificationsIds));

            // Checkboxes are sent as 1 for checked and 0 for unchecked.
            json.put("notifications_email", notificationsEmail.isChecked() ? 1 : 0);
            json.put("network_updates_email", networkUpdatesEmail.isChecked() ? 1 : 0);
            json.put("index_announcements_email", indexAnnouncementsEmail.isChecked() ? 1 : 0);
            json.put("major_announcements_email", majorAnnouncementsEmail.isChecked() ? 1 : 0);
            json.put("notifications_email_mobile", notificationsEmailMobile.isChecked() ? 1 : 0);
            json.put("network_updates_email_mobile", networkUpdatesEmailMobile.isChecked() ? 1 : 0);
            json.put("index_announcements_email_mobile", indexAnnouncementsEmailMobile.isChecked() ? 1 : 0);
            json.put("major_announcements_email_mobile", majorAnnouncementsEmailMobile.isChecked() ? 1 : 0);
            json.put("device_token", ConstantValuesHelper.getDeviceToken(this));

            // set business directory
            json.put("business_directory", businessDirectory.isChecked() ? 1 : 0);


            // Password keys are sent only when a new password is typed; otherwise the request
            // leaves the password alone.
            if (!newPassword.getText().toString().isEmpty()) {
                json.put("password", currentPassword.getText());
                json.put("newPassword", newPassword.getText());
                json.put("newPasswordCompare", newPasswordConfirmation.getText());
            }

            // The progress dialog is dismissed in the success callback, the error callback and the
            // outer catch.
            showProgress("Saving");
            volley.post("profile/update/" + profile.getId(), json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            dismissProgress();
                            try {
                                // Reads data.user from the response and builds a User with Gson,
                                // using the date pattern yyyy-MM-dd HH:mm:ss; pages are parsed one
                                // by one and added through addPage.
                                JSONObject userJson = response.getJSONObject("data").getJSONObject("user");
                                JsonParser jsonParser = new JsonParser();
                                JsonObject gsonObject = (JsonObject) jsonParser.parse(userJson.toString());
                                Gson gson = new GsonBuilder()
                                        .setDateFormat("yyyy-MM-dd HH:mm:ss")
                                        .create();
                                User user = gson.fromJson(gson.toJson(gsonObject), User.class);

                                JSONArray pages = userJson.getJSONArray("pages");
                                for (int i = 0; i < pages.length(); i++) {
                                    JSONObject pageObject = pages.getJSONObject(i);
                                    Page page = gson.fromJson(pageObject.toString(), Page.class);
                                    user.addPage(page);
                                }

                                // UPDATE_DONE is set and the confirmation shown only when save()
                                // returns true.
                                if (user.save()) {
                                    SharedPreferenceHelper.setSharedPreferenceBoolean(ProfileEditActivity.this, "UPDATE_DONE", true);
                                    showCrouton("Updated", Style.CONFIRM);
                                }


                                // Password fields are cleared after any response that parses,
                                // whether or not the save succeeded.
                                currentPassword.setText("");
                                newPassword.setText("");
                                newPasswordConfirmation.setText("");


                            } catch (JSONException e) {
                                e.printStackTrace();
                                showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            dismissProgress();
                            try {
                                // With an error response, its body is decoded using the charset
                                // from its headers, falling back to UTF-8, and its messages are
                                // shown; without one, only a generic toast appears.
                                NetworkResponse response = error.networkResponse;
                                if (response != null) {
                                    String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                                    VolleyHelper.showJsonResponseMessages(ProfileEditActivity.this, new JSONObject(jsonString));
                                } else {
                                    showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
                                }
                            } catch (UnsupportedEncodingException | JSONException e) {
                                e.printStackTrace();
                                showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
                            }
                        }
                    });

        } catch (JSONException e) {
            e.printStackTrace();
            dismissProgress();
            showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Marks the form invalid and shows the annotation errors, then runs customValidate so its
     * messages appear in the same pass, then moves to the right tab and scrolls to its first
     * error.
     */
    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        isValidForm = false;
        basicOnValidationFailed(errors, formInputLayoutMap);

        customValidate();

        ArrayList<View> errorViews = switchToTabWithErrors(errors);

        if (!errorViews.isEmpty()) {
            focusOnView(errorViews.get(0), currentScrollView);
        }
    }

    @Override
    protected void submit() {
        String url = website.getText().toString().trim();
        if (!url.equals("")) {
            if (!url.startsWith("www.") && !url.startsWith("http://") && !url.startsWith("https://"))
                url = "www." + url;
            if (!url.startsWith("http://") && !url.startsWith("https://"))
                url = "http://" + url;
        }
        website.setText(url);
        validator.validateInvisibleViews(true);
        // Sending depends on isValidForm as it stands once validate() returns; the failure handler
        // and customValidate both set it to false.
        validator.validate();
        if (isValidForm) {
            sendUpdateProfileRequest();
        }
    }

    @Override
    void performRequest() {

    }

    @Override
    void fillFormFields() {

    }

    /**
     * All three checks run with no early return, so every failing message appears at once; returns
     * false if any check fails.
     */
    private boolean customValidate() {
        boolean flag = true;
        if (SpinnerWithHintAdapter.Validator.spinnerWithHintIsEmpty(industry)) {
            Toast.makeText(this, "You must select Industry.", Toast.LENGTH_LONG).show();
            flag = false;
        }

        if (SpinnerWithHintAdapter.Validator.spinnerWithHintIsEmpty(title)) {
            Toast.makeText(this, "You must select Title.", Toast.LENGTH_LONG).show();
            flag = false;
        }

        // A new password without the current one marks the current-password layout with an error.
        if (!newPassword.getText().toString().isEmpty() && currentPassword.getText().toString().isEmpty()) {
            TextInputLayout pass = (TextInputLayout) findViewById(R.id.currentPasswordInputLayout);
            pass.setError("This field is required when changing password.");
            flag = false;
        }
        return flag;
    }

    /**
     * Chooses the tab to show and returns the error layouts to focus on that tab. If the visible
     * tab has errors it stays; otherwise the first tab with errors is opened, in the order
     * personal, professional, account. Example: on the account tab with a bad phone number, the
     * personal tab opens and the phone layout is returned.
     */
    private ArrayList<View> switchToTabWithErrors(List<ValidationError> errors) {

        Boolean personalIsVisible = false;
        Boolean professionalIsVisible = false;
        Boolean accountIsVisible = false;

        // The notifications pane is not checked, so when it is visible none of these flags is set
        // and any error moves to another tab.
        if (personalFrameLayout.getVisibility() == View.VISIBLE) {
            personalIsVisible = true;
        } else if (professionalFrameLayout.getVisibility() == View.VISIBLE) {
            professionalIsVisible = true;
        } else if (accountFrameLayout.getVisibility() == View.VISIBLE) {
            accountIsVisible = true;
        }

        ArrayList<View> errorViews = new ArrayList<>();

        ArrayList<View> professionalErrorViews = new ArrayList<>();
        ArrayList<View> accountErrorViews = new ArrayList<>();

        Boolean errorInPersonal = false;
        Boolean errorInProfessional = false;
        Boolean errorInAccount = false;
        if (errors != null) {
            for (ValidationError error : errors) {
                Integer viewId = error.getView().getId();
                // Arrays.asList over Integer[] compares with equals, so the boxed view id matches
                // by value.
                if (Arrays.asList(personalViewIds).contains(viewId)) {
                    errorInPersonal = true;
                    // Personal error layouts go straight into errorViews, which is what gets
                    // returned when the personal tab ends up shown.
                    errorViews.add(formInputLayoutMap.get(getResources().getResourceEntryName(viewId)));
                } else if (Arrays.asList(professionalViewIds).contains(viewId)) {
                    errorInProfessional = true;
                    professionalErrorViews.add(formInputLayoutMap.get(getResources().getResourceEntryName(viewId)));
                } else if (Arrays.asList(accountViewIds).contains(viewId)) {
                    errorInAccount = true;
                    accountErrorViews.add(formInputLayoutMap.get(getResources().getResourceEntryName(viewId)));
                }

            }
        }

        // The custom checks set tab flags without adding any view, so a tab flagged only by them
        // returns an empty list and nothing gets focus.
        if (SpinnerWithHintAdapter.Validator.spinnerWithHintIsEmpty(industry)) {
            errorInProfessional = true;
        }

        if (SpinnerWithHintAdapter.Validator.spinnerWithHintIsEmpty(title)) {
            errorInPersonal = true;
        }
        if (!newPassword.getText().toString().isEmpty() && currentPassword.getText().toString().isEmpty()) {
            errorInAccount = true;
        }

        if (!errorInPersonal && !errorInProfessional && !errorInAccount) {
            errorViews = new ArrayList<>();
        } else {
            if (errorInPersonal && personalIsVisible) {
                // Keep the personal error views already collected
            } else if (errorInProfessional && professionalIsVisible) {
                errorViews = professionalErrorViews;
            } else if (errorInAccount && accountIsVisible) {
                errorViews = accountErrorViews;
            } else {
                // Clicking the navigation item runs the listener, which shows the chosen pane and
                // selects its tab button.
                hideAllTabs();
                if (errorInPersonal) {
                    currentScrollView = personalScrollView;
                    BottomNavigationItemView btn = (BottomNavigationItemView) findViewById(R.id.navigation_personal);
                    btn.performClick();
                } else if (errorInProfessional) {
                    currentScrollView = professionalScrollView;
                    BottomNavigationItemView btn = (BottomNavigationItemView) findViewById(R.id.navigation_professional);
                    btn.performClick();
                    errorViews = professionalErrorViews;
                } else if (errorInAccount) {
                    currentScrollView = accountScrollView;
                    BottomNavigationItemView btn = (BottomNavigationItemView) findViewById(R.id.navigation_account);
                    btn.performClick();
                    errorViews = accountErrorViews;
                } else {
                    errorViews = new ArrayList<>();
                }
            }
        }
        return errorViews;
    }

    private void hideAllTabs() {
        personalFrameLayout.setVisibility(View.GONE);
        professionalFrameLayout.setVisibility(View.GONE);
        accountFrameLayout.setVisibility(View.GONE);
        notificationsFrameLayout.setVisibility(View.GONE);
    }

}
