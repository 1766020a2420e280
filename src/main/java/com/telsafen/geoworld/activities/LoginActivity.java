/*
 * Signs a user in. The Saripaar validator checks the form, and on success the email and a Base32
 * form of the password are posted to the "login" endpoint after a 1.5 second delay. The reply
 * picks the next screen: a non-null "user" object becomes a saved User with its Pages, its token
 * is stored and MainActivity opens; otherwise the user id and token go to
 * PreliminaryProfileUpdateActivity. Until a user is saved, the API_TOKEN preference keeps the
 * admin value written in onCreate. Failures appear as croutons, toasts or inline field errors.
 */
package com.telsafen.geoworld.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.helpers.ConstantValuesHelper;
import com.telsafen.geoworld.helpers.SharedPreferenceHelper;
import com.telsafen.geoworld.helpers.VolleyHelper;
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

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.commons.codec.binary.Base32;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements Validator.ValidationListener {

    /**
     * Holds the activity itself, so the anonymous listeners below can pass it as a Context without
     * writing LoginActivity.this.
     */
    Context context = this;
    /**
     * Saripaar reads these annotations when validate() runs: email must be non-empty and a
     * well-formed address, while password need only be non-empty.
     */
    @NotEmpty @Email
    EditText email;
    @NotEmpty
    EditText password;
    Button loginBtn;
    Button registerBtn;
    Button resetPasswordBtn;
    /**
     * Built in onCreate with this activity as both the annotated target and the listener, so
     * validate() reports back through onValidationSucceeded or onValidationFailed.
     */
    Validator validator;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Don't allow menu here
        isMenuEnabled = false;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        // Use the admin token for API calls made from this screen
        SharedPreferenceHelper.setSharedPreferenceString(this, "API_TOKEN", ConstantValuesHelper.getApiTokenAdmin());

        // The views can only be looked up after setContentView; before it, findViewById would
        // return null.
        email = (EditText) findViewById(R.id.email);
        password = (EditText) findViewById(R.id.password);
        registerBtn = (Button) findViewById(R.id.registerBtn);
        resetPasswordBtn = (Button) findViewById(R.id.resetPasswordBtn);
        loginBtn = (Button) findViewById(R.id.loginBtn);

        // Initialize validator
        validator = new Validator(this);
        validator.setValidationListener(this);

        // Prefill and inform user if account exists
        Boolean accountExists = getIntent().getBooleanExtra("ACCOUNT_EXISTS", false);
        String existingEmail = getIntent().getStringExtra("email");
        // ACCOUNT_EXISTS defaults to false, so a plain launch leaves the form empty; when it is
        // set, the passed email is filled in and focus moves to the password field.
        if (accountExists) {
            showCrouton("Account already exists", Style.INFO);
            email.setText(existingEmail);
            password.requestFocus();
        }

        // Pressing Done in the password field hides the keyboard and takes the same path as
        // tapping Login; other editor actions return false so the system still handles them.
        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override

            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    View view = getCurrentFocus();
                    // getCurrentFocus returns null when no view holds focus, and then there is no
                    // window token to hide the keyboard with.
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    loginBtn.performClick();
                    handled = true;
                }
                return handled;
            }
        });

        // Navigate to registration screen
        registerBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent registerIntent = new Intent(context, RegisterActivity.class);
                startActivity(registerIntent);
            }
        });

        // Navigate to password reset page
        resetPasswordBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The reset page is a web URL, so an ACTION_VIEW intent opens it in whatever app
                // handles that address.
                String url = getResources().getString(R.string.reset_password_url);
                Intent i = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
                context.startActivity(i);
            }
        });

        // Validate inputs and login if success
        loginBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The outcome does not come back from this call; it arrives through the
                // onValidationSucceeded or onValidationFailed callbacks below.
                validator.validate();
            }
        });
    }

    /**
     * Runs only once every annotated field passes; showProgress here is paired with
     * dismissProgress at the start of both the success and error callbacks.
     */
    @Override
    public void onValidationSucceeded() {
        // Disable touch events
        showProgress("Logging in...");

        // Endpoint for the login request
        final String url = "login";

        // Encode the password with base 32
        Base32 base32 = new Base32();
        // Base32 turns each 5 bits into one character and pads to a multiple of 8, so for example
        // "ab" (bytes 0x61 0x62) becomes MFRA====; getBytes uses the platform default charset.
        String base32Password = base32.encodeAsString(password.getText().toString().getBytes());

        try {
            final JSONObject json = new JSONObject();
            json.put("email", email.getText());
            json.put("password", base32Password);
            json.put("domain",  "android");

            // Delay the request slightly
            Handler handler = new Handler();
            // The Handler is created on the main thread, so the request is sent from there after
            // 1500 ms; url and json are final so the Runnable can capture them.
            handler.postDelayed(new Runnable() {
                public void run() {
                    volley.post(url, json, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Enable touch events
                            dismissProgress();

                            try {
                                // A missing "data", "user_id" or "api_token" key throws
                                // JSONException, which ends in the generic toast.
                                JSONObject data = response.getJSONObject("data");

                                // Log in directly if the user is present, else go to the profile update
                                String userId = data.getString("user_id");
                                String apiToken = data.getString("api_token");
                                // isNull is true both for a missing key and for an explicit JSON
                                // null, so either case sends the user to the profile update
                                // screen.
                                if (!data.isNull("user")) {
                                    completeUserLogin(data.getJSONObject("user"), apiToken);
                                } else {
                                    redirectToPreliminaryProfileUpdate(userId, apiToken);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Enable touch events
                            dismissProgress();

                            // Display the error message
                            if (error instanceof AuthFailureError) {
                                showCrouton("These credentials do not match our records", Style.ALERT);
                            } else {
                                try {
                                    NetworkResponse response = error.networkResponse;
                                    // networkResponse is null when no HTTP reply arrived, for
                                    // example on a timeout or with no connection, so there is no
                                    // body to read.
                                    if (response == null) {
                                        showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
                                        return;
                                    }
                                    // The body is decoded with the charset named in Content-Type,
                                    // falling back to UTF-8, and then passed as JSON to
                                    // VolleyHelper; a body that is not JSON throws and ends in the
                                    // generic toast.
                                    String res = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));

                                    VolleyHelper.showJsonResponseMessages(LoginActivity.this, new JSONObject(res));
                                } catch (UnsupportedEncodingException | JSONException e) {
                                    e.printStackTrace();
                                    showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
                                }
                            }
                        }
                    });
                }
            }, 1500);


        } catch (JSONException e) {
            // If building the JSON body fails, the delayed request is never posted.
            e.printStackTrace();
        }



    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        // Saripaar reports one entry per failing view: an EditText gets an inline error, and any
        // other view gets a long toast.
        for (ValidationError error : errors) {
            View view = error.getView();
            // The collated message joins the messages of every rule that this view failed into a
            // single string.
            String message = error.getCollatedErrorMessage(this);

            // Display error messages
            if (view instanceof EditText) {
                ((EditText) view).setError(message);
            } else {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Go to preliminary profile update if not yet done
     *
     * @param userId
     * @param apiToken
     */
    public void redirectToPreliminaryProfileUpdate(String userId, String apiToken) {
        // The id and token travel as intent extras, so on this path the API_TOKEN preference keeps
        // the admin value.
        Intent ppuIntent = new Intent(this, PreliminaryProfileUpdateActivity.class);
        ppuIntent.putExtra("user_id", userId);
        ppuIntent.putExtra("api_token", apiToken);
        startActivity(ppuIntent);
    }

    /**
     * Transform the JSON response into a User model and persist data locally.
     *
     * @param userJson
     * @param apiToken
     */
    public void completeUserLogin(JSONObject userJson, String apiToken) {
        try {
            // Convert the JSON into a user object
            JsonParser jsonParser = new JsonParser();
            // The org.json object is re-parsed into a Gson tree so Gson can map it with the date
            // format below, which expects year-month-day then hour:minute:second on a 24-hour
            // clock.
            JsonObject gsonObject = (JsonObject) jsonParser.parse(userJson.toString());
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
            User user = gson.fromJson(gson.toJson(gsonObject), User.class);

            // Associate the existing object pages with the user resource
            JSONArray pages = userJson.getJSONArray("pages");
            for (int i = 0; i < pages.length(); i++) {
                JSONObject pageObject = pages.getJSONObject(i);

                // Each page is mapped with the same Gson instance, so its dates follow the same
                // format.
                Page page = gson.fromJson(pageObject.toString(), Page.class);
                user.addPage(page);
            }

            // Preferences are written and MainActivity started only when save returns true; a
            // false return leaves the user on this screen with no further message.
            if (user.save() == true) {
                showCrouton("Login Success", Style.CONFIRM);

                // Mark the update as done and store the user's token
                SharedPreferenceHelper.setSharedPreferenceBoolean(this, "UPDATE_DONE", true);
                // The user's own token replaces the admin token written in onCreate.
                SharedPreferenceHelper.setSharedPreferenceString(this, "API_TOKEN", apiToken);

                // Get and save default current entity
                ConstantValuesHelper.initializeCurrentEntity(this);

                // Go to main activity
                Intent mainIntent = new Intent(this, MainActivity.class);
                startActivity(mainIntent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
        }
    }
}
