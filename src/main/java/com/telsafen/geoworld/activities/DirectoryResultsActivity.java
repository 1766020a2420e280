/*
 * Runs a paged business-directory search and shows the results as a scrolling list of contacts.
 * initializeSearchParameters copies the filters from the launching Intent into fields,
 * buildUriParameters turns those fields and the current page into a query string, and search sends
 * it through VolleyHelper and appends the returned Contact entries to the list the ContactAdapter
 * displays. The fields page, hasMorePages and waitingResponse are shared between the scroll
 * listener and the response callbacks. Together they decide when the next page is requested and
 * which page number is sent. initializeSearchParameters must run before the first search, because
 * buildUriParameters reads every filter field.
 */
package com.telsafen.geoworld.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.adapters.ContactAdapter;
import com.telsafen.geoworld.helpers.ConstantValuesHelper;
import com.telsafen.geoworld.helpers.VolleyHelper;
import com.telsafen.geoworld.models.Contact;
import com.telsafen.geoworld.models.User;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectoryResultsActivity extends BaseActivity {

    /**
     * Relative endpoint path; it already ends with "?", so the string from buildUriParameters is
     * appended directly as the query.
     */
    private final String uri = "business-directory/search?";

    private TextView infoText;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private ContactAdapter contactAdapter;
    private List<Contact> contacts;
    /**
     * Number of the next page to request; it starts at 1 and only advances after a response that
     * carried at least one item.
     */
    private int page = 1;
    /**
     * Stays false until the first response sets it. While false, no page parameter is sent and
     * scrolling never triggers another request.
     */
    boolean hasMorePages;
    /**
     * Set just before a scroll-triggered request and cleared at the end of every success or error
     * callback, so only one page load is in flight at a time.
     */
    boolean waitingResponse;

    String type;
    int nearby;
    double latitude;
    double longitude;
    int countryId;
    String state;
    int[] expertiseIds;
    int[] industryIds;
    int profileId;
    int pageId;

    VolleyHelper volley;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isBackable = true;
        isMenuEnabled = false;
        shouldShowLogo = false;
        name = "Directory Search Results";

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_directory_results);

        volley = new VolleyHelper(this, ConstantValuesHelper.getBaseApiUrl());

        recyclerView = (RecyclerView) findViewById(R.id.directory_results_recycler_view);
        infoText = (TextView) findViewById(R.id.directory_results_info_text);
        progressBar = (ProgressBar) findViewById(R.id.directory_results_progressBar);

        contacts = new ArrayList<>();
        contactAdapter = new ContactAdapter(this, contacts, ContactAdapter.Type.DIRECTORY_RESULTS);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(contactAdapter);
        // A limit of 0 for view type 0 keeps no recycled views of that type, so rows of that type
        // are created fresh rather than reused.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int totalItem = recyclerView.getLayoutManager().getItemCount();
                int lastVisibleItem =
                        ((LinearLayoutManager) recyclerView.getLayoutManager())
                                .findLastVisibleItemPosition();
                // onScrolled fires many times per gesture. The next page is requested only when
                // the last row is visible, no request is pending, the server reported more pages
                // and the list is not empty.
                if (lastVisibleItem == totalItem - 1 & !waitingResponse && hasMorePages &&
                        totalItem != 0) {
                    waitingResponse = true;
                    showProgress("Loading more...");
                    search();
                }
            }
        });

        // Filters must be in place before search(), because buildUriParameters reads them.
        initializeSearchParameters();
        search();
    }

    /**
     * Requests one page. The success callback appends that page's items and advances page; both
     * callbacks clear waitingResponse.
     */
    private void search() {
        volley.get(uri + buildUriParameters(), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject data = response.getJSONObject("data");
                    JSONArray listings = data.getJSONArray("items");
                    // An empty first page shows the "No results found" text. An empty later page
                    // adds nothing and leaves page unchanged.
                    if (listings.length() == 0 && page == 1) {
                        infoText.setText("No results found");
                        infoText.setVisibility(View.VISIBLE);
                    } else {
                        if (page == 1) {
                            int total = data.getInt("total");
                            infoText.setText("Found " + total + " " +
                                    (type.equals("company") ? "companies" : type + "s"));
                            infoText.setVisibility(View.VISIBLE);
                        }
                        for (int i = 0; i < listings.length(); i++) {
                            JSONObject listing = listings.getJSONObject(i);
                            contacts.add(new Contact(listing));
                        }
                        page++;
                    }
                    dismissProgress();
                    contactAdapter.notifyDataSetChanged();
                    progressBar.setVisibility(View.GONE);
                    // Read after the list is refreshed. If the key is missing, the JSONException
                    // handler below shows the generic toast, and hasMorePages keeps its old value.
                    hasMorePages = data.getBoolean("hasMorePages");

                } catch (JSONException e) {
                    e.printStackTrace();
                    dismissProgress();
                    showToast("An unexpected error has occurred",
                            Toast.LENGTH_SHORT);
                }
                // Reached on success and after a JSON failure alike, so a malformed response does
                // not block later scroll loads.
                waitingResponse = false;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgress();
                try {
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        String res = new String(response.data,
                                HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                        VolleyHelper.showJsonResponseMessages(DirectoryResultsActivity.this,
                                new JSONObject(res));
                    } else {
                        showToast("An unexpected error has occurred",
                                Toast.LENGTH_SHORT);
                    }
                } catch (UnsupportedEncodingException | JSONException e) {
                    e.printStackTrace();
                    showToast("An unexpected error has occurred",
                            Toast.LENGTH_SHORT);
                }
                waitingResponse = false;
            }
        });
    }

    private void initializeSearchParameters() {
        Intent intent = getIntent();
        type = intent.getStringExtra("type");
        nearby = intent.getIntExtra("nearby", 0);
        latitude = intent.getDoubleExtra("latitude", 0);
        longitude = intent.getDoubleExtra("longitude", 0);
        // countryId arrives as a string extra and must be a decimal integer when present; when
        // absent it becomes -1.
        countryId = intent.getStringExtra("countryId") != null ?
                Integer.parseInt(intent.getStringExtra("countryId")) : -1;
        state = intent.getStringExtra("state");
        expertiseIds = intent.getIntArrayExtra("expertiseIds");
        industryIds = intent.getIntArrayExtra("industryIds");
        profileId = User.getInstance().getId();
        pageId = -1;
    }

    private String buildUriParameters() {
        StringBuilder sb = new StringBuilder(256);
        sb.append("type=" + type + "&");
        sb.append("nearby=" + nearby + "&");
        // Nearby mode sends only coordinates. Otherwise the country, the optional URL-encoded
        // state and, depending on type, the repeated expertise_id[] or industry_id[] values are
        // sent; the matching id array extra must be present for that type.
        if (nearby == 1) {
            sb.append("latitude=" + latitude + "&");
            sb.append("longitude=" + longitude + "&");
        } else {
            sb.append("country_id=" + countryId + "&");
            if (state != null) {
                sb.append("state=" + Uri.encode(state) + "&");
            }
            if (type.equals("individual")) {
                for (int expertiseId : expertiseIds) {
                    sb.append("expertise_id[]=" + expertiseId + "&");
                }
            }
            if (type.equals("company")) {
                for (int industryId : industryIds) {
                    sb.append("industry_id[]=" + industryId + "&");
                }
            }
        }
        // On the first call hasMorePages is false, so no page is sent. Example: type=company,
        // nearby=0, countryId=5, industryIds {3,7} gives
        // "type=company&nearby=0&country_id=5&industry_id[]=3&industry_id[]=7&". After a response
        // with hasMorePages true, a later call appends "page=2".
        if (hasMorePages) sb.append("page=" + page);
        return sb.toString();
    }

}
