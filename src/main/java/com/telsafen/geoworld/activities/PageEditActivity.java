/*
 * Lets the user edit an existing company or organization page on two tabs, Info and Settings, and
 * send the changes to the server. onCreate looks up the page by the "pageId" extra, sets the
 * base-class flags before super.onCreate, builds both tabs and fills them from the page. The
 * bottom navigation listener shows one tab's FrameLayout and points the shared `form` field at
 * that tab's scroll view. submit validates every annotated field, including those on the hidden
 * tab, then performRequest turns labels into ids and PUTs a JSON body to "pages/<id>". Location
 * picker results come back through onActivityResult, which routes them to the helper for the base
 * location or for offices by request code.
 */
package com.telsafen.geoworld.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.TextInputLayout;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.adapters.OfficeAdapter;
import com.telsafen.geoworld.helpers.LocationHelper;
import com.telsafen.geoworld.helpers.VolleyHelper;
import com.telsafen.geoworld.helpers.XmlToHashMapUtil;
import com.telsafen.geoworld.models.GroupNotification;
import com.telsafen.geoworld.models.Industry;
import com.telsafen.geoworld.models.Location;
import com.telsafen.geoworld.models.Page;
import com.telsafen.geoworld.models.User;
import com.telsafen.geoworld.views.MultiSelectionSpinner;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Optional;
import com.mobsandgeeks.saripaar.annotation.Order;
import com.mobsandgeeks.saripaar.annotation.Pattern;
import com.mobsandgeeks.saripaar.annotation.Url;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageEditActivity extends BaseFormValidationActivity {

    /**
     * True only while validate() runs inside submit, so onValidationFailed switches tabs for
     * submit-time failures and not for the per-field validation set up by
     * setValidateOnFieldChange.
     */
    boolean validationFromSubmit = false;
    private OfficeAdapter officeAdapter = null;
    /**
     * Request code for the base-location picker; setInfoFormFieldListeners hands it to
     * locationHelper, and onActivityResult compares against the helper's copy. The offices picker
     * uses 799 instead, so the two results can be told apart.
     */
    private final int LOCATION_PICKER_ACTIVITY_ID = 1;

    Page page;

    String locationLabel = "";
    double latitude;
    double longitude;
    /**
     * Created in infoFormSetup and replaced in populateInfoForm when the page has a base location,
     * so its listeners must be attached afterwards, as setInfoFormFieldListeners does; listeners
     * set earlier would stay on the discarded instance.
     */
    private LocationHelper locationHelper;

    /*
     *  Info tab
     */
    private ScrollView infoScrollView;

    @NotEmpty(trim = true)
    @Order(1)
    private EditText pageName;

    @NotEmpty(trim = true)
    @Order(2)
    private EditText about;

    @NotEmpty(trim = true)
    @Order(3)
    private EditText location;

    @Optional
    @Order(4)
    @Pattern(regex = "^[0-9]{10}$", message = "The format is invalid.")
    private EditText phoneNumber;

    @Optional
    @Order(5)
    @Pattern(regex = "^[0-9]{10}$", message = "The format is invalid.")
    private EditText fax;

    @Email
    @Optional
    @Order(6)
    private EditText contactEmail;

    @Optional
    @Order(7)
    @Url
    private EditText website;

    private Spinner employees;
    /**
     * Spinner options are the keys of the resource map, as display labels; the map values are the
     * ids sent to the server.
     */
    private ArrayList<String> employeesOptions;
    private Map<String,String> employeesMap;

    private Spinner organizationIndustry;
    private ArrayList<String> organizationIndustryOptions;
    private Map<String,String> organizationIndustryMap;

    /**
     * Multi-select with no validation annotation; submit checks by hand that a company has at
     * least one industry selected.
     */
    private MultiSelectionSpinner companyIndustry;
    private ArrayList<String> companyIndustryOptions;
    private Map<String, String> companyIndustryMap;

    private TextView phoneNumberInfo;
    private TextView faxInfo;

    /**
     * Lives on the Settings tab; switchToTabWithErrors matches its view id to decide which tab to
     * show after a failed submit.
     */
    @NotEmpty(trim = true)
    @Order(8)
    @com.mobsandgeeks.saripaar.annotation.Pattern(regex = "^[A-Za-z0-9_-]+$", message = "The alias format is invalid.")
    private TextView alias;

    private RecyclerView recyclerView;

    private LinearLayout officesLayout;
    private Button officesBtn;
    private Button newOfficeBtn;
    /**
     * Offices being edited, shared by reference with OfficeAdapter, so additions made in the
     * newOffice result listener appear after notifyDataSetChanged. It stays empty for pages that
     * are not featured, so those send an empty offices array.
     */
    private ArrayList<Location> newOffices;

    /**
     * Created only in buildOffices, so it is null for pages that are not featured;
     * onActivityResult checks isFeatured before using it.
     */
    private LocationHelper newOffice;

    /*
     *  Settings tab
     */
    private ScrollView settingsScrollView;

    private CheckBox businessDirectory;

    private Spinner accessLevelId;
    /**
     * Maps access-level labels to the ids sent as access_level_id.
     */
    private Map<String,String> accessLevelMap;

    private MultiSelectionSpinner groupNotifications;
    /**
     * Group name to group id as a string, built from the page's own groups in settingsFormSetup.
     */
    private Map<String,String> groupNotificationsMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The launching Intent must carry an Integer "pageId" extra, and User must hold that page;
        // later steps read page.getType() without a null check.
        int pageId = (Integer) getIntent().getSerializableExtra("pageId");
        page = User.getInstance().getPage(pageId);

        // These base-class fields are set before super.onCreate so they are in place when the base
        // class's onCreate runs.
        isMenuEnabled = false;
        isBackable = true;
        shouldShowLogo = false;
        name = "Edit " + (page.getType() == Page.Type.COMPANY ? "Company" : "Organization");

        visibleOptionMenuItemIds.add(R.id.check_btn);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_page_edit);

        final BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.page_navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        // Both tab containers are looked up before the setup methods and before any navigation
        // click can call hideAllTabs.
        infoFrameLayout = (FrameLayout) findViewById(R.id.info_FrameLayout);
        settingsFrameLayout = (FrameLayout) findViewById(R.id.settings_FrameLayout);

        infoFormSetup();
        settingsFormSetup();

        // Called after both forms are set up, so every annotated view is already assigned.
        setValidateOnFieldChange();

        // Hides the industry and employee rows that do not apply to this page type.
        changeFormBasedOnType();
    }

    /**
     * Left empty; populateInfoForm and populateSettingsForm fill the fields instead.
     */
    @Override
    void fillFormFields() {}

    private void infoFormSetup() {
        infoScrollView = (ScrollView) findViewById(R.id.info_scrollView);
        // Info is the starting tab, so `form` points at its scroll view until the navigation
        // listener changes it.
        form = infoScrollView;

        pageName = (EditText) findViewById(R.id.page_name);
        about = (EditText) findViewById(R.id.about);
        location = (EditText) findViewById(R.id.location);
        contactEmail = (EditText) findViewById(R.id.contact_email);
        phoneNumber = (EditText) findViewById(R.id.phone_number);
        fax = (EditText) findViewById(R.id.fax);
        website = (EditText) findViewById(R.id.website);

        companyIndustry = (MultiSelectionSpinner) findViewById(R.id.company_industry);
        companyIndustry.setDialogTitle("Industry");
        companyIndustryMap = XmlToHashMapUtil.getHashMapResource(this, R.xml.company_industry_map);
        // Company industries are shown in sorted order, while the two single-choice spinners below
        // keep the map's key order.
        String[] expertiseKeysArray = companyIndustryMap.keySet().toArray(new String[companyIndustryMap.keySet().size()]);
        Arrays.sort(expertiseKeysArray);
        companyIndustry.setItems(expertiseKeysArray);

        organizationIndustry = (Spinner) findViewById(R.id.organization_industry);
        organizationIndustryMap = XmlToHashMapUtil.getHashMapResource(this, R.xml.organization_industry_map);
        organizationIndustryOptions = new ArrayList<>(organizationIndustryMap.keySet());

        final ArrayAdapter<String> organizationIndustryAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, organizationIndustryOptions);
        organizationIndustry.setAdapter(organizationIndustryAdapter);

        employees = (Spinner) findViewById(R.id.employees);
        employeesMap = XmlToHashMapUtil.getHashMapResource(this, R.xml.company_employees_map);
        employeesOptions = new ArrayList<>(employeesMap.keySet());

        final ArrayAdapter<String> employeesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, employeesOptions);
        employees.setAdapter(employeesAdapter);

        formInputLayoutMap.put("page_name", (TextInputLayout) findViewById(R.id.page_name_InputLayout));
        formInputLayoutMap.put("about", (TextInputLayout) findViewById(R.id.about_InputLayout));
        formInputLayoutMap.put("location", (TextInputLayout) findViewById(R.id.location_InputLayout));
        formInputLayoutMap.put("contact_email", (TextInputLayout) findViewById(R.id.contact_email_InputLayout));
        formInputLayoutMap.put("phone_number", (TextInputLayout) findViewById(R.id.phone_number_InputLayout));
        formInputLayoutMap.put("fax", (TextInputLayout) findViewById(R.id.fax_InputLayout));
        formInputLayoutMap.put("website", (TextInputLayout) findViewById(R.id.website_InputLayout));

        phoneNumberInfo = (TextView) findViewById(R.id.phone_number_info);
        faxInfo = (TextView) findViewById(R.id.fax_info);

        officesLayout = (LinearLayout) findViewById(R.id.offices_layout);
        officesBtn = (Button) findViewById(R.id.offices_btn);

        locationHelper = new LocationHelper(this);

        newOffices = new ArrayList<>();

        // Must run before setInfoFormFieldListeners, because it may replace locationHelper.
        populateInfoForm();

        setInfoFormFieldListeners();

        // The offices editor is built only for featured pages; for all other pages officeAdapter
        // and newOffice stay null.
        if (page.isFeatured()) {
            buildOffices();
        }
    }

    /**
     * The button label follows the list size: 0 gives "Add Office", 1 gives "1 Office", 3 gives "3
     * Offices".
     */
    private void updateOfficesBtnText() {
        if (newOffices.size() == 0) {
            officesBtn.setText("Add Office");
        } else {
            officesBtn.setText(newOffices.size() + " Office" + (newOffices.size() > 1 ? "s" : ""));
        }
    }

    private void populateInfoForm() {
        // Null page values become "" so the fields never show the text "null".
        pageName.setText(page.getName() == null ? "" : page.getName());
        about.setText(page.getDescription() == null ? "" : page.getDescription());
        contactEmail.setText(page.getEmail() == null ? "" : page.getEmail());
        phoneNumber.setText(page.getPhone() == null ? "" : page.getPhone());
        fax.setText(page.getFax() == null ? "" : page.getFax());
        website.setText(page.getWebsite() == null ? "" : page.getWebsite());

        if (page.getEmployees() != null) {
            // The page stores the employees key, which is a value in employeesMap; getKeyByValue
            // gives back its display label, and the adapter gives that label's position.
            employees.setSelection( ((ArrayAdapter) employees.getAdapter()).getPosition(getKeyByValue(employeesMap, page.getEmployees().getKey())) );
        }
        if (page.getIndustry() != null) {
            // Organization industry is matched by the industry's name against the spinner labels.
            organizationIndustry.setSelection( ((ArrayAdapter) organizationIndustry.getAdapter()).getPosition(page.getIndustry().getName()) );
        }
        Location pageLocation = page.getBaseLocation();
        if (pageLocation != null) {
            location.setText(pageLocation.getLabel());
            locationLabel = pageLocation.getLabel();

            latitude = pageLocation.getLatitude();
            longitude = pageLocation.getLongitude();
            // A new helper seeded with the existing location replaces the empty one made in
            // infoFormSetup.
            locationHelper = new LocationHelper(this, locationLabel, latitude, longitude);
        }

        List<Industry> companyIndustryList = page.getIndustries();
        if (companyIndustryList != null) {
            List<String> companyIndustryKeys = new ArrayList<>();
            for (Industry companyIndustry : companyIndustryList) {
                companyIndustryKeys.add(companyIndustry.getKey());
            }
            // Preselects by industry key, so these keys must equal the item strings taken from
            // companyIndustryMap's keys.
            companyIndustry.setSelectedItems(companyIndustryKeys.toArray(new String[0]));
        }
    }

    private void setInfoFormFieldListeners() {
        locationHelper.setLocationPickerActivityId(LOCATION_PICKER_ACTIVITY_ID);
        locationHelper.setListenerOnLocation(location);
        // Once the location label and coordinates are ready, set the form's edittexts to this
        locationHelper.setOnResultListener(new LocationHelper.OnResultListener() {
            @Override
            public void onResult(String label, double latitude, double longitude) {
                locationLabel = label;
                PageEditActivity.this.latitude = latitude;
                PageEditActivity.this.longitude = longitude;

                location.setText(label);
            }
        });

        // The phone and fax info icons share this listener, so both show the same format note.
        final View.OnClickListener phoneNumberListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog("GeoWorld", "Number must be 10-digit without blank spaces or special characters. The area code will be calculated automatically based on your location", R.drawable.ic_info_black_24dp);
            }
        };

        phoneNumberInfo.setOnClickListener(phoneNumberListener);
        faxInfo.setOnClickListener(phoneNumberListener);

        website.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Normalizes the URL only when focus leaves the field, so typing is not
                // interrupted.
                if (!hasFocus) {
                    website.setText(addHttp(website.getText().toString()));
                }
            }
        });
    }

    private void settingsFormSetup() {
        settingsScrollView = (ScrollView) findViewById(R.id.settings_scrollView);

        businessDirectory = (CheckBox) findViewById(R.id.business_directory);
        alias = (EditText) findViewById(R.id.alias);
        formInputLayoutMap.put("alias", (TextInputLayout) findViewById(R.id.alias_InputLayout));

        accessLevelId = (Spinner) findViewById(R.id.access_level_id);
        accessLevelMap = XmlToHashMapUtil.getHashMapResource(this, R.xml.access_level_map);
        List<String> accessLevelOptions = new ArrayList<>(accessLevelMap.keySet());
        final ArrayAdapter<String> accessLevelsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, accessLevelOptions);
        accessLevelId.setAdapter(accessLevelsAdapter);

        groupNotifications = (MultiSelectionSpinner) findViewById(R.id.group_notifications);
        groupNotifications.setDialogTitle("Group Notifications");
        List<GroupNotification> userGroupNotificationsList = page.getGroupNotifications();
        // Duplicate group names collapse into one entry, and the later id wins.
        groupNotificationsMap = new ArrayMap<>();
        for (GroupNotification userGroupNotification : userGroupNotificationsList) {
            groupNotificationsMap.put(userGroupNotification.getName(), userGroupNotification.getId() + "");
        }
        String[] groupNamesArray = groupNotificationsMap.keySet().toArray(new String[groupNotificationsMap.keySet().size()]);
        Arrays.sort(groupNamesArray);
        groupNotifications.setItems(groupNamesArray);
        // The whole group row is hidden when the page has no groups, so the multi-select is never
        // shown empty.
        if (userGroupNotificationsList.isEmpty()) {
            ((LinearLayout) findViewById(R.id.group_notifications_Layout)).setVisibility(View.GONE);
        }

        // Runs after the items are set, because populateSettingsForm selects items by name.
        populateSettingsForm();

        setSettingsFormFieldListeners();
    }

    private void populateSettingsForm() {
        alias.setText(page.getAlias() == null ? "" : page.getAlias());

        businessDirectory.setChecked(page.isInBusinessDirectory());

        if (page.getAccessLevel() != null) {
            String accessLevelKey = page.getAccessLevel().getKey();
            // The access-level key is looked up among the map keys, so the keys here serve both as
            // labels and as keys.
            accessLevelId.setSelection( ((ArrayAdapter) accessLevelId.getAdapter()).getPosition(accessLevelKey) );
        }

        List<GroupNotification> userGroupNotificationsList = page.getGroupNotifications();
        List<String> groupNotificationNames = new ArrayList<>();
        for (GroupNotification userGroupNotification : userGroupNotificationsList) {
            // Only groups whose notifications are on start out selected.
            if (userGroupNotification.isNotifications()) {
                groupNotificationNames.add(userGroupNotification.getName());
            }
        }
        groupNotifications.setSelectedItems(groupNotificationNames.toArray(new String[0]));
    }

    private void setSettingsFormFieldListeners() {
    }

    public void buildOffices() {
        officesLayout.setVisibility(View.VISIBLE);

        // Works on a copy, so adding or deleting offices does not change the page's own list until
        // the server response is saved.
        newOffices = new ArrayList<>(page.getOffices());
        updateOfficesBtnText();
        // This subclass keeps the offices button label in step when the adapter deletes an office.
        officeAdapter = new OfficeAdapter(this, newOffices, null){
            @Override
            public void onOfficeDeleted(int position) {
                super.onOfficeDeleted(position);
                updateOfficesBtnText();
            }
        };

        View officesLayout = getLayoutInflater().inflate(R.layout.layout_offices, null);

        recyclerView = (RecyclerView) officesLayout.findViewById(R.id.offices_recycler_view);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(officeAdapter);
        // A pool size of zero for view type 0 means rows are never reused from the pool.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0,0); // Disable RecyclerView cache

        AlertDialog.Builder builder= new AlertDialog.Builder(this);
        builder.setView(officesLayout);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        // One dialog is built here and shown again on each offices-button click, so its list and
        // adapter stay the same throughout.
        final AlertDialog alertDialog = builder.create();

        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        newOfficeBtn = (Button) officesLayout.findViewById(R.id.new_office_btn);
        newOfficeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(PageEditActivity.this);
                builder.setTitle("Location");
                // "Set Current" asks the helper for the device location, and "Search" opens the
                // picker with request code 799; both end in the newOffice result listener below.
                builder.setNegativeButton("Set Current", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        newOffice.getCurrentLocation();
                    }
                });
                builder.setPositiveButton("Search", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        newOffice.startLocationPickerActivity(newOffice.locationPickerActivityId);
                    }
                });
                builder.show();
            }
        });

        officesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.show();

                // When there are no offices yet, the location chooser opens at once on top of the
                // list dialog.
                if (newOffices.size() == 0) {
                    newOfficeBtn.performClick();
                }
            }
        });

        // Assigned after the click listeners that use it; those listeners only run on later
        // clicks, so the field is set by then.
        newOffice = new LocationHelper(this);
        final int LOCATION_PICKER_ACTIVITY_ID = 799;
        newOffice.setLocationPickerActivityId(LOCATION_PICKER_ACTIVITY_ID);

        newOffice.setOnResultListener(new LocationHelper.OnResultListener() {
            @Override
            public void onResult(String label, double latitude, double longitude) {
                Location newOfficeLocation = new Location();
                newOfficeLocation.setLabel(label);
                newOfficeLocation.setLatitude(latitude);
                newOfficeLocation.setLongitude(longitude);

                // Appends to the list the adapter shares, then refreshes and scrolls so the new
                // row, at index size - 1, is visible.
                newOffices.add(newOfficeLocation);
                officeAdapter.notifyDataSetChanged();

                recyclerView.smoothScrollToPosition(newOffices.size() - 1);

                updateOfficesBtnText();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Check which request we're responding to
        if (requestCode == locationHelper.locationPickerActivityId) {
            // Make sure the request was successful
            if (resultCode == Activity.RESULT_OK) {
                locationHelper.onLocationPickerActivityResult(requestCode, resultCode, data);
            }
        }

        // isFeatured is tested first so the && stops before newOffice is read on pages where it
        // was never created.
        if (page.isFeatured() && requestCode == newOffice.locationPickerActivityId) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                newOffice.onLocationPickerActivityResult(requestCode, resultCode, data);
            }
        }

        // The adapter is passed every result with its codes, including results already handled
        // above.
        if (officeAdapter != null) {
            officeAdapter.onLocationPickerActivityResult(requestCode, resultCode, data);
        }
    }

    protected void submit() {
        // Add http to website if not present
        website.setText(addHttp(website.getText().toString()));

        // Turned on so fields on the hidden tab are checked too, and turned off afterwards so
        // per-field checks skip hidden views again.
        validator.validateInvisibleViews(true);
        validationFromSubmit = true;
        validator.validate();
        validationFromSubmit = false;
        validator.validateInvisibleViews(false);

        // The multi-select has no annotation, so the company industry rule is checked here; it
        // switches to Info, where the field is, and marks the form invalid.
        if (page.getType() == Page.Type.COMPANY && companyIndustry.getSelectedIndices().isEmpty()) {
            showToast("Industry is required.", Toast.LENGTH_SHORT);
            ((BottomNavigationItemView) findViewById(R.id.navigation_info)).performClick();
            isValidForm = false;
        }

        // isFormSubmitting blocks a second request while one is running; both response callbacks
        // clear it.
        if (isValidForm && !isFormSubmitting) {
            isFormSubmitting = true;
            performRequest();
        }
    }

    /**
     * The JSON body is built from the current views and fields; all lookups go from the displayed
     * label to the id in the matching map.
     */
    void performRequest() {
        try {
            String accessLevelIdValue = accessLevelMap.get(accessLevelId.getSelectedItem().toString());

            List<String> groupNotificationsLabels = groupNotifications.getSelectedStrings();
            int[] groupNotificationsIds = new int[groupNotificationsLabels.size()];
            int i;
            for (i = 0; i < groupNotificationsLabels.size(); i++) {
                // The ids were stored as getId() + "" in settingsFormSetup, so they parse back to
                // the original integers.
                groupNotificationsIds[i] = Integer.parseInt(groupNotificationsMap.get(groupNotificationsLabels.get(i)));
            }

            String locationInput = locationLabel + "@" + latitude + "@" + longitude;

            String employeesField = null;
            int[] companyIndustryIds = {};
            String[] officesInput = {};
            String organizationIndustryId = null;
            // Employees, company industries and offices are filled only for companies, and the
            // organization industry only otherwise; the fields left out stay at null or empty.
            if (page.getType() == Page.Type.COMPANY) {
                employeesField = employeesMap.get(employees.getSelectedItem().toString());

                List<String> companyIndustryLabels = companyIndustry.getSelectedStrings();
                companyIndustryIds = new int[companyIndustryLabels.size()];
                for (i = 0; i < companyIndustryLabels.size(); i++) {
                    companyIndustryIds[i] = Integer.parseInt(companyIndustryMap.get(companyIndustryLabels.get(i)));
                }

                officesInput = new String[newOffices.size()];
                for (i = 0; i < newOffices.size(); i++) {
                    // An office with an empty label leaves its slot null in officesInput rather
                    // than shrinking the array.
                    if (!newOffices.get(i).getLabel().equals("")) {
                        officesInput[i] = newOffices.get(i).getAsInputString();
                    }
                }
            } else {
                organizationIndustryId = organizationIndustryMap.get(organizationIndustry.getSelectedItem().toString());
            }

            JSONObject json = new JSONObject();
            json.put("domain", "android");
            json.put("type", page.getType() == Page.Type.COMPANY ? "company" : "organization");
            json.put("name", pageName.getText());
            json.put("description", about.getText());
            json.put("location", locationInput);
            // In org.json, putting null removes the key, so an organization omits
            // industry_company_ids and employees and a company omits industry_id.
            json.put("industry_company_ids", page.getType() == Page.Type.COMPANY ? new JSONArray(companyIndustryIds) : null);
            json.put("employees", employeesField);
            json.put("industry_id", organizationIndustryId);
            json.put("phone", phoneNumber.getText());
            json.put("fax", fax.getText());
            json.put("email", contactEmail.getText());
            json.put("website", website.getText());
            json.put("alias", alias.getText());
            json.put("access_level_id", accessLevelIdValue);
            // The checkbox is sent as 1 or 0, not as a boolean.
            json.put("business_directory", businessDirectory.isChecked() ? 1 : 0);
            json.put("group_notifications", new JSONArray(groupNotificationsIds));
            json.put("offices", new JSONArray(officesInput));

            showProgress("Saving");

            volley.put("pages/" + page.getId(), json, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    dismissProgress();
                    isFormSubmitting = false;

                    try {
                        // The updated page is read from "data" with dates in "yyyy-MM-dd HH:mm:ss"
                        // form; the confirmation shows only when savePage returns true.
                        JSONObject pageJson = response.getJSONObject("data");

                        Gson gson = new GsonBuilder()
                                .setDateFormat("yyyy-MM-dd HH:mm:ss")
                                .create();
                        Page updatedPage = gson.fromJson(pageJson.toString(), Page.class);
                        if (User.getInstance().savePage(updatedPage)) {
                            showCrouton("Page Updated", Style.CONFIRM);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dismissProgress();
                    isFormSubmitting = false;

                    String res;
                    try {
                        // networkResponse is null when no HTTP response arrived, and then only the
                        // generic toast is shown.
                        NetworkResponse response = error.networkResponse;

                        if (response != null) {
                            // The body is decoded with the charset from the response headers,
                            // falling back to utf-8, and then its messages are shown as JSON.
                            res = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));

                            JSONObject jsonObject = new JSONObject(res);

                            VolleyHelper.showJsonResponseMessages(PageEditActivity.this, jsonObject);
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
     * Tabs switch only for failures raised from submit; the base class then handles the errors for
     * every failure.
     */
    public void onValidationFailed(final List<ValidationError> errors) {
        if (validationFromSubmit) {
            switchToTabWithErrors(errors);
        }

        super.onValidationFailed(errors);
    }

    /**
     * Shows Settings if any error is on the alias field and Info otherwise; e.g. errors on
     * page_name and alias give Settings.
     */
    private void switchToTabWithErrors(final List<ValidationError> errors) {
        if (errors.size() == 0) {
            return;
        }

        boolean errorInSettings = false;

        for (ValidationError error : errors) {
            View view = error.getView();
            Integer viewId = view.getId();
            if (viewId.equals(R.id.alias)) {
                errorInSettings = true;
            }
        }

        BottomNavigationItemView btn;
        if (errorInSettings) {
            btn = (BottomNavigationItemView) findViewById(R.id.navigation_settings);
        } else {
            btn = (BottomNavigationItemView) findViewById(R.id.navigation_info);
        }

        btn.performClick();
    }

    private FrameLayout infoFrameLayout;
    private FrameLayout settingsFrameLayout;

    /**
     * The navigation listener calls this before showing the chosen tab, so exactly one tab is
     * visible after a known item is picked.
     */
    private void hideAllTabs() {
        infoFrameLayout.setVisibility(View.GONE);
        settingsFrameLayout.setVisibility(View.GONE);
    }

    private BottomNavigationView.OnNavigationItemSelectedListener
        mOnNavigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // Both tabs are hidden before the switch, so an unknown item id hides both and returns
            // false.
            hideAllTabs();

            switch (item.getItemId()) {
                case R.id.navigation_info:
                    form = infoScrollView;
                    infoFrameLayout.setVisibility(View.VISIBLE);
                    return true;
                case R.id.navigation_settings:
                    form = settingsScrollView;
                    settingsFrameLayout.setVisibility(View.VISIBLE);
                    return true;
            }
            return false;
        }
    };

    /**
     * Companies hide the organization industry row and relabel location as headquarters;
     * organizations hide company industry and employees, which matches the fields performRequest
     * sends for each type.
     */
    private void changeFormBasedOnType() {
        if (page.getType() == Page.Type.COMPANY) {
            ((LinearLayout) findViewById(R.id.organization_industy_Layout)).setVisibility(View.GONE);

            ((TextInputLayout) findViewById(R.id.location_InputLayout)).setHint("Headquarters Location*");
        } else {
            ((LinearLayout) findViewById(R.id.company_industry_Layout)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.employees_layout)).setVisibility(View.GONE);
        }
    }

    /**
     * Scans entries in iteration order and returns the first key whose value equals the given one,
     * using Objects.equals so a null value can match; returns null when nothing matches.
     */
    public static <T, E> T getKeyByValue(Map<T, E> map, E value) {
        for (Map.Entry<T, E> entry : map.entrySet()) {
            if (Objects.equals(value, entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    public String addHttp(String url) {
        if (!url.equals("")) {
            if (!url.startsWith("www.") && !url.startsWith("http://") && !url.startsWith("https://")) {
                url = "www." + url;
            }
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://" + url;
            }
        }
        return url;
    }
}
