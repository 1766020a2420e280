package com.telsafen.geoworld.helpers;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends JSON requests on the base URL it was made with, through one request queue per
 * application. Every request to that base carries the stored API token and the action performer
 * (ConstantValuesHelper.resolveActionPerformer) as query parameters; answers must be JSON objects.
 */
public class VolleyHelper {

    private static RequestQueue requestQueue;
    private static Context requestQueueContext;

    private Context context;
    private String baseUrl;

    public VolleyHelper(Context context, String baseUrl) {
        this.context = context;
        this.baseUrl = baseUrl;
    }

    private static RequestQueue getRequestQueue(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (requestQueue == null || requestQueueContext != applicationContext) {
            requestQueue = Volley.newRequestQueue(applicationContext);
            requestQueueContext = applicationContext;
        }
        return requestQueue;
    }

    /**
     * Joins path to the base URL with "/" and appends api_token and the action performer, with
     * "&" if path already carries a query.
     */
    private String buildUrl(String path) {
        String apiToken = SharedPreferenceHelper.getSharedPreferenceString(context, "API_TOKEN", ConstantValuesHelper.getApiTokenAdmin());
        return baseUrl + "/" + path
                + (path.contains("?") ? "&" : "?") + "api_token=" + apiToken
                + ConstantValuesHelper.resolveActionPerformer();
    }

    private void send(int method, String url, JSONObject body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        getRequestQueue(context).add(new JsonObjectRequest(method, url, body, listener, errorListener));
    }

    public void get(String path, JSONObject body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.GET, buildUrl(path), body, listener, errorListener);
    }

    public void post(String path, JSONObject body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.POST, buildUrl(path), body, listener, errorListener);
    }

    public void put(String path, JSONObject body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.PUT, buildUrl(path), body, listener, errorListener);
    }

    public void delete(String path, JSONObject body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.DELETE, buildUrl(path), body, listener, errorListener);
    }

    /**
     * GET on an absolute URL, sent as it is (no token, no performer).
     */
    public void getExternal(String url, JSONObject body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.GET, url, body, listener, errorListener);
    }

    public static Response.ErrorListener getGenericErrorListener(Context context) {
        return new GenericErrorListener(context);
    }

    /**
     * Shows the messages of an error body {"code":..,"message":..,"errors":{field:[messages]}}:
     * every message under "errors", or "message" when "errors" holds none. Throws if the body has neither.
     */
    public static void showJsonResponseMessages(Context context, JSONObject json) throws JSONException {
        StringBuilder messages = new StringBuilder();
        if (json.has("errors")) {
            JSONObject errors = json.getJSONObject("errors");
            Iterator<String> fields = errors.keys();
            while (fields.hasNext()) {
                JSONArray fieldMessages = errors.getJSONArray(fields.next());
                for (int i = 0; i < fieldMessages.length(); i++) {
                    if (messages.length() > 0) {
                        messages.append("\n");
                    }
                    messages.append(fieldMessages.getString(i));
                }
            }
        }
        if (messages.length() == 0) {
            messages.append(json.getString("message"));
        }
        Toast.makeText(context, messages.toString(), Toast.LENGTH_LONG).show();
    }

    /**
     * Shows the messages of a JSON error body, or "An unexpected error has occurred" when there
     * is no body or it cannot be read.
     */
    public static class GenericErrorListener implements Response.ErrorListener {

        private Context context;

        public GenericErrorListener(Context context) {
            this.context = context;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            NetworkResponse response = error.networkResponse;
            if (response != null) {
                try {
                    String body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                    showJsonResponseMessages(context, new JSONObject(body));
                    return;
                } catch (UnsupportedEncodingException | JSONException e) {
                    e.printStackTrace();
                }
            }
            Toast.makeText(context, "An unexpected error has occurred", Toast.LENGTH_SHORT).show();
        }
    }
}
