/*
 * Form for creating or editing a group, driven by the "mode" and "group" intent extras, which
 * choose the title, the visible fields and the endpoint. The description is written in the HTML
 * editor (request 113) and kept in htmlDescription, while the EditText shows only a placeholder.
 * The location comes from LocationHelper's picker (request 1), which fills the label and
 * coordinates. performRequest posts the JSON from getSerializedFormObject to "groups" or
 * "groups/{id}". On create, it records the new id on the stored User; on success it returns to the
 * group listing with a message. Server validation errors are shown from the error body.
 */
package com.telsafen.geoworld.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.helpers.ConstantValuesHelper;
import com.telsafen.geoworld.helpers.Helper;
import com.telsafen.geoworld.helpers.LocationHelper;
import com.telsafen.geoworld.helpers.VolleyHelper;
import com.telsafen.geoworld.helpers.XmlToHashMapUtil;
import com.telsafen.geoworld.models.Group;
import com.telsafen.geoworld.models.User;
import com.telsafen.geoworld.models.enums.Mode;
import com.mobsandgeeks.saripaar.annotation.Digits;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.Length;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Optional;
import com.mobsandgeeks.saripaar.annotation.Order;
import com.mobsandgeeks.saripaar.annotation.Url;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupFormActivity extends BaseFormValidationActivity {
    @NotEmpty(trim = true)
    @Order(1)
    private EditText groupName;

    @NotEmpty(trim = true)
    @Order(2)
    private EditText description;
    /**
     * The description actually sent to the server. It is null in create mode until the editor
     * returns something.
     */
    private String htmlDescription;

    private EditText location;
    private LocationHelper locationHelper;
    /**
     * Null until the location picker returns. The label and coordinates are sent only when the
     * label is non-empty.
     */
    private String locationLabel;
    private double latitude;
    private double longitude;

    @Email
    @NotEmpty(trim = true)
    @Order(3)
    private EditText email;

    /**
     * Optional, so an empty field passes; otherwise it must be exactly 10 digits. For example,
     * "555123" fails with the length message.
     */
    @Digits(integer = 10)
    @Length(max = 10, message = "Phone must be a 10-digit number", min = 10)
    @Optional
    @Order(4)
    private EditText phone;

    @Digits(integer = 10)
    @Length(max = 10, message = "Fax must be a 10-digit number", min = 10)
    @Optional
    @Order(5)
    private EditText fax;

    /**
     * Optional URL. Gaining focus runs its text through Helper.addHttp.
     */
    @Optional
    @Order(6)
    @Url
    private EditText website;

    @NotEmpty(trim = true)
    @Order(6)
    private EditText alias;

    private Spinner category;
    private Spinner membership;
    private String url;
    private String loadingMsg;
    private String returnMsg;

    /**
     * Maps each category label shown in the spinner to the category id string sent as
     * "category_id".
     */
    private Map<String, String> categoryMap;

    Group group;
    /**
     * Index 0 is "Open" and index 1 is "Closed". The chosen label is lowercased when sent, and
     * fillFormFields maps the stored value back to these indexes.
     */
    private static final String[] GROUP_MEMBERSHIP = {
            "Open", "Closed"
    };
    List<String> categoryOptions;
    List<String> membershipOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.isBackable = true;
        this.shouldShowLogo = false;
        this.isMenuEnabled = false;

        // Both extras are read before super.onCreate. getExtras() must be non-null, and mode is
        // dereferenced right away to build the title.
        this.mode = (Mode) this.getIntent().getSerializableExtra("mode");
        this.group = (Group) this.getIntent().getExtras().getSerializable("group");

        // The "Add" key gives "Create Group"; any other key is followed by " Group".
        this.name = (this.mode.getKey().equals("Add")) ? "Create Group" : this.mode.getKey()+" Group";
        this.visibleOptionMenuItemIds.add(R.id.check_btn);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group);

        this.form = (ScrollView) findViewById(R.id.group_form_view);
        this.groupName = (EditText) findViewById(R.id.group_name_form);
        this.description = (EditText) findViewById(R.id.description);
        this.location = (EditText) findViewById(R.id.location);
        this.email = (EditText) findViewById(R.id.email);
        this.phone = (EditText) findViewById(R.id.phone);
        this.fax = (EditText) findViewById(R.id.fax);
        this.website = (EditText) findViewById(R.id.website);
        this.alias = (EditText) findViewById(R.id.alias);


        category = (Spinner) findViewById(R.id.category);
        categoryMap = XmlToHashMapUtil.getHashMapResource(this, R.xml.group_category_map);
        // The spinner lists the labels in the map's key iteration order.
        categoryOptions = new ArrayList<>(categoryMap.keySet());
        ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, categoryOptions);
        category.setAdapter(categoryAdapter);

        membership = (Spinner) findViewById(R.id.membership);
        ArrayAdapter membershipAdapter = new ArrayAdapter(this, R.layout.support_simple_spinner_dropdown_item, GROUP_MEMBERSHIP);
        membership.setAdapter(membershipAdapter);

        this.formInputLayoutMap.put("group_name_form", (TextInputLayout) findViewById((R.id.groupNameInputLayout)));
        this.formInputLayoutMap.put("description", (TextInputLayout) findViewById((R.id.descriptionInputLayout)));
        this.formInputLayoutMap.put("location", (TextInputLayout) findViewById((R.id.locationInputLayout)));
        this.formInputLayoutMap.put("email", (TextInputLayout) findViewById((R.id.emailInputLayout)));
        this.formInputLayoutMap.put("phone", (TextInputLayout) findViewById((R.id.phoneInputLayout)));
        this.formInputLayoutMap.put("fax", (TextInputLayout) findViewById((R.id.faxInputLayout)));
        this.formInputLayoutMap.put("website", (TextInputLayout) findViewById((R.id.websiteInputLayout)));
        this.formInputLayoutMap.put("alias", (TextInputLayout) findViewById((R.id.aliasInputLayout)));

        locationHelper = new LocationHelper(this);
        // Id 1 is the request code that onActivityResult checks before forwarding to the helper.
        locationHelper.setLocationPickerActivityId(1);
        locationHelper.setListenerOnLocation(location);
        // Stores the picked label and coordinates for serialization and shows the label in the
        // field.
        locationHelper.setOnResultListener(new LocationHelper.OnResultListener() {
            @Override
            public void onResult(String label, double latitude, double longitude) {
                GroupFormActivity.this.locationLabel = label;
                GroupFormActivity.this.latitude = latitude;
                GroupFormActivity.this.longitude = longitude;
                location.setText(label);
            }
        });

        this.website.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    website.setText(Helper.addHttp(website.getText().toString()));
                }
            }
        });

        this.setValidateOnFieldChange();

        // Only edit mode shows the alias and settings section and pre-fills the fields;
        // htmlDescription starts from the group's stored description.
        if (this.mode == Mode.EDIT) {
            this.alias.setVisibility(View.VISIBLE);
            ((TextInputLayout) findViewById(R.id.aliasInputLayout)).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.settings_header)).setVisibility(View.VISIBLE);
            this.fillFormFields();
            this.url = "groups/" + this.group.getId();
            this.htmlDescription = this.group.getDescription();
            this.returnMsg = "Group updated";

        } else if (this.mode == Mode.CREATE) {
            this.url = "groups";
            this.returnMsg = "Group created";
        }

        // Tapping the non-focusable description opens the HTML editor with the current HTML under
        // request 113.
        this.description.setFocusable(false);
        this.description.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent rteEditor = new Intent(GroupFormActivity.this, HtmlEditorActivity.class);
                rteEditor.putExtra("html_content", htmlDescription);
                startActivityForResult(rteEditor, 113);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The check button submits, and super still receives the item afterwards.
        if(item.getItemId() == R.id.check_btn) {
            submit();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the URL and messages for the mode, shows progress and posts the serialized form. Create
     * and edit both use POST, differing only in URL; for example, group 12 posts to "groups/12".
     */
    @Override
    void performRequest() {
        if (this.mode == Mode.EDIT) {
            this.url = "groups/" + this.group.getId();
            this.loadingMsg = "Updating Group...";
            this.returnMsg = "Group updated";

        } else if (this.mode == Mode.CREATE) {
            this.url = "groups";
            this.loadingMsg = "Creating Group...";
            this.returnMsg = "Group created";
        }

        // A fresh VolleyHelper against the base API URL is created for this request.
        VolleyHelper volley = new VolleyHelper(this, ConstantValuesHelper.getBaseApiUrl());

        this.showProgress(this.loadingMsg);

        volley.post(this.url, this.getSerializedFormObject(), new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Create only: the new id from data.id is added to the user's joined groups
                    // and administered ids, then the user is saved.
                    if (mode == Mode.CREATE) {
                        int newGroupId = response.getJSONObject("data").getInt("id");
                        User user = User.getInstance();
                        user.updateGroupIdsWithNewId(newGroupId, GroupActivity.GroupIdType.JOINED, false);
                        List<Integer> groupAdministeredIds = user.getGroupsAdministeredIds();
                        groupAdministeredIds.add(newGroupId);
                        user.setGroupsAdministeredIds(groupAdministeredIds);
                        user.save();
                    }
                    // CLEAR_TOP brings an existing listing to the top and removes the activities
                    // above it. The "crouton" extra carries the success message.
                    startActivity(new Intent(GroupFormActivity.this, GroupListingActivity.class)
                            .putExtra("crouton", GroupFormActivity.this.returnMsg)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Clears the submitting flag so the form can be sent again after an error.
                GroupFormActivity.this.isFormSubmitting = false;
                GroupFormActivity.this.dismissProgress();
                try {
                    NetworkResponse response = error.networkResponse;
                    // No response body, e.g. on timeout or lost connection
                    if (response == null) {
                        Toast.makeText(GroupFormActivity.this, "An unexpected error has occurred",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The body is decoded with the charset from the response headers, defaulting
                    // to utf-8. It is then parsed as JSON so the server's messages can be
                    // displayed.
                    String res = new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                    JSONObject jsonRes = new JSONObject(res);
                    VolleyHelper.showJsonResponseMessages(GroupFormActivity.this, jsonRes);

                } catch (UnsupportedEncodingException | JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(GroupFormActivity.this, "An unexpected error has occurred",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    void fillFormFields() {
        this.groupName.setText(this.group.getName());
        this.description.setText("Tap to show editor...");
        this.email.setText(this.group.getEmail());

        // Converts the stored category id to a spinner position by subtracting one; for example,
        // id "3" selects position 2. This matches only when the spinner lists categories in id
        // order starting at 1.
        this.category.setSelection(Integer.parseInt(this.group.getCategoryId()) - 1);
        // Only "open" selects Open; any other stored value selects Closed.
        if(this.group.getMembership().equals("open")){
            membership.setSelection(0);
        }else{
            membership.setSelection(1);
        }

        this.website.setText(this.group.getWebsite());
        this.phone.setText(this.group.getPhone());
        this.fax.setText(this.group.getFax());
        this.alias.setText(this.group.getAlias());
        this.location.setText(this.group.getFullLocation());
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Location results are forwarded only for request 1 with RESULT_OK.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            locationHelper.onLocationPickerActivityResult(requestCode, resultCode, data);
        }
        if (requestCode == 113 && resultCode == RESULT_OK) {
            // Blank editor output clears the field, so the NotEmpty check on description fails;
            // non-blank output restores the placeholder.
            htmlDescription = data.getStringExtra("html_content");
            this.description.setText("");
            if (htmlDescription != null && !htmlDescription.trim().equals("")) {
                this.description.setText("Tap to show editor...");
            }
        }
    }

    /**
     * Builds the request body. Website, phone and fax are included only when non-empty, and
     * location only when a label was picked. A null htmlDescription leaves the "description" key
     * out, because org.json drops keys put with null.
     */
    private JSONObject getSerializedFormObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", this.groupName.getText().toString());
            json.put("description", this.htmlDescription);
            // Translates the selected label back to its category id through categoryMap.
            json.put("category_id", this.categoryMap.get(this.category.getSelectedItem().toString()));
            json.put("membership", this.membership.getSelectedItem().toString().toLowerCase());
            json.put("email", this.email.getText().toString());
            if(!this.website.getText().toString().isEmpty()){
                json.put("website", this.website.getText().toString());
            }
            if(!this.phone.getText().toString().isEmpty()){
                json.put("phone", this.phone.getText().toString());
            }
            if(!this.fax.getText().toString().isEmpty()){
                json.put("fax", this.fax.getText().toString());
            }
            if(this.locationLabel != null && !this.locationLabel.isEmpty()) {
                json.put("location_label", this.locationLabel);
                json.put("latitude", this.latitude);
                json.put("longitude", this.longitude);
            }

            // Alias is sent only in edit mode, where its field is visible.
            if (this.mode == Mode.EDIT) {
                json.put("alias", this.alias.getText().toString());
            }

        } catch (JSONException e) {
            // On a JSONException the partly filled object is still returned and posted.
            e.printStackTrace();
        }
        return json;
    }
}
