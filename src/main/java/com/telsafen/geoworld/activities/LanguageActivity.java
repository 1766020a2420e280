/*
 * A form that adds or edits one language entry, with read, spoken and written levels, on the
 * current user's profile. The "mode" extra decides the path. CREATE offers the languages from the
 * language_map resource, minus those passed in "languages", and POSTs the entry. EDIT takes the
 * "language" Techbio from the intent, fills the form, locks the language and PUTs to
 * languages/{id}. The check menu item calls submit; on success the app returns to ProfileActivity
 * with a message, and the back key asks for confirmation first.
 */
package com.telsafen.geoworld.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.helpers.ConstantValuesHelper;
import com.telsafen.geoworld.helpers.VolleyHelper;
import com.telsafen.geoworld.helpers.XmlToHashMapUtil;
import com.telsafen.geoworld.models.Techbio;
import com.telsafen.geoworld.models.User;
import com.telsafen.geoworld.models.enums.Mode;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LanguageActivity extends BaseActivity {

    private Mode mode;
    Techbio formEntity;
    Spinner language, readLevel, spokenLevel, writtenLevel;

    /**
     * Maps keys to language names, read from XML; the spinner shows the names, and submit turns
     * the chosen name back into its key for "language_id".
     */
    Map<String, String> languageMap;
    ArrayList<String> languageOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isBackable = true;
        isMenuEnabled = false;
        shouldShowLogo = false;

        mode = (Mode) getIntent().getSerializableExtra("mode");
        // The title is the mode's key followed by " Language".
        name = mode.getKey() + " Language";
        visibleOptionMenuItemIds.add(R.id.check_btn);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);

        language = (Spinner) findViewById(R.id.language);
        readLevel = (Spinner) findViewById(R.id.readLevel);
        spokenLevel = (Spinner) findViewById(R.id.spokenLevel);
        writtenLevel = (Spinner) findViewById(R.id.writtenLevel);

        // Must be loaded before setLanguageAdapter and fillFormFields, which both read it.
        languageMap = XmlToHashMapUtil.getHashMapResource(this, R.xml.language_map);
        setLanguageAdapter();

        if (mode == Mode.EDIT) {
            formEntity = (Techbio) getIntent().getSerializableExtra("language");
            fillFormFields();
        }
    }

    private void setLanguageAdapter() {
        // Options come in the order in which the map returns its values.
        languageOptions = new ArrayList<>(languageMap.values());

        if (mode == Mode.CREATE) {
            String[] languagesUserSpeaks = getIntent().getStringArrayExtra("languages");

            // Languages passed in "languages" are taken out of the choices; this happens only in
            // CREATE mode.
            for (String language : languagesUserSpeaks)
                removeLanguage(language);
        }

        ArrayAdapter<String> languageAdapter = new ArrayAdapter<String>(
                this,
                android.R.layout.simple_spinner_dropdown_item,
                languageOptions);
        language.setAdapter(languageAdapter);
        language.setSelection(0);
    }

    private void removeLanguage(String language) {
        // Collect the matching entries first, then remove them
        List<String> languagesToRemove = new ArrayList<>();

        for (int i = 0; i < languageOptions.size(); i++) {
            if (languageOptions.get(i).equals(language)) {
                languagesToRemove.add(languageOptions.get(i));
            }
        }

        // Each remove(Object) call drops the first equal entry, so a name collected twice removes
        // two copies.
        for (int i = 0; i < languagesToRemove.size(); i++) {
            languageOptions.remove(languagesToRemove.get(i));
        }
    }

    private void fillFormFields() {
        int selectedIndex = -1;

        // Finds the spinner position whose name equals the entry's language.
        for (int i = 0; i < languageOptions.size(); i++) {
            String language = languageOptions.get(i);
            if (language.equals(formEntity.getLanguage())) {
                selectedIndex = i;
                break;
            }
        }

        language.setSelection(selectedIndex);
        // The language of an existing entry cannot be changed
        if (mode == Mode.EDIT)
            language.setEnabled(false);

        // Turns level names into spinner positions, for example "Medium" lowercased to "medium"
        // gives 1; this relies on the level spinners listing the levels at positions 0, 1 and 2.
        Map<String, Integer> levelMap = new HashMap<>();
        levelMap.put("low", 0);
        levelMap.put("medium", 1);
        levelMap.put("high", 2);
        readLevel.setSelection(levelMap.get(formEntity.getReadLevel().toLowerCase()));
        spokenLevel.setSelection(levelMap.get(formEntity.getSpokenLevel().toLowerCase()));
        writtenLevel.setSelection(levelMap.get(formEntity.getWrittenLevel().toLowerCase()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.check_btn:
                submit();
                break;
            default:
                break;
        }
        // After submit, the item is still passed on to the base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Are you sure you want to go back?");
        builder.setMessage("Any unsaved changes will be lost");
        builder.setCancelable(true);

        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                // Calling the super method skips this override, so the confirmation dialog is not
                // shown again.
                LanguageActivity.super.onBackPressed();
            }
        });

        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void submit() {

        VolleyHelper volley = new VolleyHelper(this, ConstantValuesHelper.getBaseApiUrl());
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    NetworkResponse response = error.networkResponse;
                    // No network response, as with no connection, gives only the generic toast.
                    if (response == null) {
                        Toast.makeText(LanguageActivity.this, "An unexpected error has occurred", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The body is decoded with the charset from the headers, defaulting to utf-8,
                    // then parsed as JSON for its messages; a body that is not JSON falls into the
                    // catch and the generic toast.
                    String res = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                    JSONObject jsonRes = new JSONObject(res);
                    VolleyHelper.showJsonResponseMessages(LanguageActivity.this, jsonRes);
                } catch (UnsupportedEncodingException | JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(LanguageActivity.this, "An unexpected error has occurred", Toast.LENGTH_SHORT).show();
                }

            }
        };
        if (mode == Mode.CREATE) {
            volley.post("languages",
                    getSerializedFormObject(),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // CLEAR_TOP removes the activities above an existing ProfileActivity,
                            // which gets the user id and the message to show.
                            startActivity(new Intent(LanguageActivity.this, ProfileActivity.class)
                                    .putExtra("userId", User.getInstance().getId())
                                    .putExtra("techbioUpdate", "Language added")
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
                        }

                    }, errorListener);
        } else if (mode == Mode.EDIT) {
            // Editing sends a PUT to the entry's own id instead of a POST to the collection.
            volley.put("languages/" + formEntity.getId(),
                    getSerializedFormObject(),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            startActivity(new Intent(LanguageActivity.this, ProfileActivity.class)
                                    .putExtra("userId", User.getInstance().getId())
                                    .putExtra("techbioUpdate", "Language updated")
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
                        }

                    }, errorListener);
        }
    }

    /**
     * Builds the request body; levels are sent lowercased, for example "High" as "high", the same
     * form that fillFormFields looks up in levelMap.
     */
    private JSONObject getSerializedFormObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("profile_id", User.getInstance().getProfile().getId());
            json.put("language_id", XmlToHashMapUtil.getKeyFromValue(languageMap, language.getSelectedItem().toString()));
            json.put("spoken_level", spokenLevel.getSelectedItem().toString().toLowerCase());
            json.put("read_level", readLevel.getSelectedItem().toString().toLowerCase());
            json.put("written_level", writtenLevel.getSelectedItem().toString().toLowerCase());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }
}
