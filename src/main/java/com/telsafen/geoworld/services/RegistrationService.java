/*
 * Registers this device's GCM token with the server. The IntentService runs onHandleIntent off the
 * main thread, which the blocking token fetch needs. A POST is sent only when no token is stored
 * under "DEVICE_TOKEN" or the stored one differs from the new one. The new token is saved only in
 * the success listener, so a failed request leaves the old value and a later run tries again. The
 * response's "data" object is parsed into push-notification settings, added to the User
 * singleton's list, and saved.
 */
package com.telsafen.geoworld.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.android.volley.Response;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.helpers.ConstantValuesHelper;
import com.telsafen.geoworld.helpers.Log;
import com.telsafen.geoworld.helpers.SharedPreferenceHelper;
import com.telsafen.geoworld.helpers.VolleyHelper;
import com.telsafen.geoworld.models.PushNotificationsSettings;
import com.telsafen.geoworld.models.User;
import com.google.android.gms.iid.InstanceID;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationService extends IntentService {

    public RegistrationService() {
        super("RegistrationService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        try {
            InstanceID instanceId = InstanceID.getInstance(getApplicationContext());
            // Fetches the token for the sender id in the app's resources; this blocks on the
            // network and throws IOException if it fails.
            final String generatedDeviceToken = instanceId.getToken(getString(R.string.gcm_defaultSenderId), "GCM", null);
            String storedDeviceToken = SharedPreferenceHelper.getSharedPreferenceString(RegistrationService.this, "DEVICE_TOKEN", null);

            // The check amounts to "nothing stored, or stored differs": with stored "abc" and
            // generated "abc" nothing is sent, and with stored "abc" and generated "xyz" the new
            // token is posted.
            if (storedDeviceToken == null || (storedDeviceToken != null && !storedDeviceToken.equals(generatedDeviceToken))) {
                VolleyHelper volleyHelper = new VolleyHelper(RegistrationService.this, ConstantValuesHelper.getBaseApiUrl());
                volleyHelper.post("users/register-device-token", getDeviceTokenObject(generatedDeviceToken), new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The token is saved before "data" is read, so a response without
                            // "data" still records the token even though no settings are added.
                            SharedPreferenceHelper.setSharedPreferenceString(RegistrationService.this, "DEVICE_TOKEN", generatedDeviceToken);
                            JSONObject data = response.getJSONObject("data");
                            // This date format is used to parse any date fields in the returned
                            // settings.
                            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                            PushNotificationsSettings pushNotificationsSettings = gson
                                    .fromJson(data.toString(), PushNotificationsSettings.class);

                            User user = User.getInstance();
                            List<PushNotificationsSettings> notificationsSettingsArrayList = user.getPushNotificationsSettingsList();
                            // The parsed settings are appended with no check for an existing
                            // entry, so each successful registration adds one more item before the
                            // user is saved.
                            notificationsSettingsArrayList.add(pushNotificationsSettings);
                            user.setPushNotificationsSettingsList(notificationsSettingsArrayList);
                            user.save();

                            Log.d("Device Registered", "device token stored");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }
                }, VolleyHelper.getGenericErrorListener(RegistrationService.this));

            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds the request body from the token, the current User singleton's id read at call time,
     * and the fixed device type "android"; a JSONException is only printed, and the object built
     * so far is returned.
     */
    private JSONObject getDeviceTokenObject(String generatedDeviceToken) {
        JSONObject deviceTokenObject = new JSONObject();
        try {
            deviceTokenObject.put("device_token", generatedDeviceToken);
            deviceTokenObject.put("user_id", User.getInstance().getId());
            deviceTokenObject.put("device_type", "android");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return deviceTokenObject;
    }
}
