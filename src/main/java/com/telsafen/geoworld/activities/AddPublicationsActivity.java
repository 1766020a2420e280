/*
 * Lets the user search publications by author, title or all fields, starting with the profile's
 * full name as the query, and then send the chosen results to the server to be stored for the
 * current user. A submitted query clears the list and fetches the first page. Scrolling to the
 * last row fetches the next page, using the offset and hasMore values from the previous reply,
 * while waitingResponse blocks overlapping scroll requests. Each reply is parsed into Publication
 * objects and appended to the list that the adapter shares. The check menu item posts the
 * adapter's selected publications and, on success, opens the profile screen.
 */
package com.telsafen.geoworld.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.adapters.PublicationAdapter;
import com.telsafen.geoworld.helpers.ConstantValuesHelper;
import com.telsafen.geoworld.helpers.VolleyHelper;
import com.telsafen.geoworld.models.Profile;
import com.telsafen.geoworld.models.Publication;
import com.telsafen.geoworld.models.User;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mobsandgeeks.saripaar.annotation.Optional;
import com.mobsandgeeks.saripaar.annotation.Order;
import com.mobsandgeeks.saripaar.annotation.Select;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddPublicationsActivity extends BaseActivity {

    /**
     * Query text sent in the keywords parameter; taken from the profile name at start and replaced
     * on every submit.
     */
    private String keywords;
    private Profile profile;
    private TextView introductoryText, noResultsText, infoBox;
    private RecyclerView recyclerView;
    private ArrayList<Publication> publications;
    private PublicationAdapter publicationsAdapter;
    private SearchView searchView;
    /**
     * Search field sent in lowercase; read from the spinner only in onCreate and in
     * clearPreviousResults, so a new spinner choice applies from the next submit.
     */
    private String field;
    private Button searchButton;
    int check = 0;
    /**
     * Set true only by the scroll listener before a paged request, and cleared when any request
     * completes or fails.
     */
    boolean waitingResponse = false;
    /**
     * Comes from the last successful reply; it starts true so the first scroll can page.
     */
    boolean hasMore = true;
    /**
     * Paging position sent to the server; 0 marks a fresh search, and after each success it is
     * replaced by the reply's offset.
     */
    private int offset;
    ArrayList<Publication> selectedPublications = new ArrayList<>();

    /**
     * Spinner labels; the chosen label is lowercased into the field parameter, e.g. "Title"
     * becomes "title".
     */
    private static final String[] fields = new String[] {
            "Author", "Title", "All"
    };

    @Optional
    @Order(1)
    @Select
    private Spinner fieldSpinner; // Field

    /**
     * Assigned once in onCreate, from the profile name and the initial spinner field.
     */
    String currentKeywords, previousField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isMenuEnabled = false;
        isBackable = true;
        shouldShowLogo = false;
        name = "Add Publications";
        visibleOptionMenuItemIds.add(R.id.check_btn);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_publications);

        introductoryText = findViewById(R.id.introductory_text);
        noResultsText = findViewById(R.id.no_results_text);
        infoBox = findViewById(R.id.info_box);

        infoBox.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                showDialog("GeoWorld", "Previously saved publications are not shown." , R.drawable.ic_info_black_24dp);
            }
        });

        publications = new ArrayList<>();
        publicationsAdapter = new PublicationAdapter(this, publications);

        recyclerView = findViewById(R.id.publications_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(publicationsAdapter);
        // A pool size of 0 for view type 0 means rows are not kept in the recycled pool and are
        // built fresh instead.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Pages when the last row is visible: with 20 rows, a last visible position of 19
                // triggers a request using the stored offset.
                int totalItem = recyclerView.getLayoutManager().getItemCount();
                int lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                boolean isLastScrollPosition = (lastVisibleItem == totalItem - 1);

                if (!waitingResponse & isLastScrollPosition && hasMore) {
                    // An empty list has a total of 0, so no page is requested before a first
                    // search has filled it.
                    if (totalItem != 0) {
                        waitingResponse = true;
                        requestPublications();
                    }
                }
            }
        });

        fieldSpinner = findViewById(R.id.field_spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, fields);
        fieldSpinner.setPrompt("Search by:");
        fieldSpinner.setAdapter(adapter);

        profile = User.getInstance().getProfile();
        keywords = profile.getFullName();
        currentKeywords = profile.getFullName();

        // With no selection made, the spinner shows position 0, so the first search field is
        // "Author".
        field = fieldSpinner.getSelectedItem().toString();
        previousField = field;
        offset = 0;

        searchView = findViewById(R.id.publications_search_view);
        searchView.setQuery(keywords, false);
        // Read back from the view so keywords matches exactly what the search box holds.
        keywords = searchView.getQuery().toString();
        searchView.setIconified(false);
        // Keeps the search box expanded and editable instead of collapsing to an icon.
        searchView.setIconifiedByDefault(false);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String userKeywords) {
                submit(userKeywords);
                searchView.clearFocus();

                // Returning true marks the submit as handled, so SearchView takes no default
                // action.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing triggers no search; only a submit or the button does.
                return false;
            }
        });

        searchButton = findViewById(R.id.search_btn);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same path as a keyboard submit, using whatever text the box holds now.
                submit(searchView.getQuery().toString());
            }
        });
    }

    /**
     * Stores the query first, then resets offset to 0 so the request shows "Searching" and can
     * show the no-results text.
     */
    private void submit(String userKeywords) {
        keywords = userKeywords;
        clearPreviousResults();
        requestPublications();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base result is ignored and true is always returned.
        super.onOptionsItemSelected(item);

        if (item.getItemId() == R.id.check_btn) {
            // Only checks that something is selected; performRequest reads the selection again
            // itself.
            ArrayList<Publication> selectedPublications = publicationsAdapter.getSelectedPublication();
            if (!selectedPublications.isEmpty())
                performRequest();
        }

        return true;
    }

    /**
     * Resets the shared list and the offset, and picks up the current spinner choice for the next
     * request.
     */
    private void clearPreviousResults() {
        introductoryText.setVisibility(View.GONE);
        noResultsText.setVisibility(View.GONE);

        publications.clear();
        publicationsAdapter.notifyDataSetChanged();
        offset = 0;
        field = fieldSpinner.getSelectedItem().toString();
    }

    private void requestPublications() {
        // An empty query shows the no-results text without contacting the server.
        if (keywords.isEmpty()) {
            noResultsText.setVisibility(View.VISIBLE);
        } else {
            String message = "Loading More";
            if (offset == 0) {
                message = "Searching";
            }

            showProgress(message);

            // A helper is built for each search from the base URL; performRequest uses the
            // inherited volley field instead.
            VolleyHelper myVolley = new VolleyHelper(this, ConstantValuesHelper.getBaseUrl());

            try {
                // Relative path; for example field "Title", keywords "plate tectonics" and offset
                // 0 give field=title&keywords=plate+tectonics&offset=0, since URLEncoder turns
                // spaces into '+'.
                String url = "profile/publication/searchCrossref?field=" + field.toLowerCase() + "&keywords=" +
                        URLEncoder.encode(keywords, "UTF-8") + "&offset=" + offset;

                myVolley.get(url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String status = response.getString("status");

                            // Any other status adds nothing and leaves offset and hasMore
                            // unchanged; progress is still dismissed below.
                            if (status.equals("success")) {
                                JSONObject results = response.getJSONObject("results");
                                JSONArray resultPublications = results.getJSONArray("publications");


                                // The no-results text is shown only for the first page; an empty
                                // later page just ends paging through hasMore.
                                if (offset == 0 && resultPublications.length() == 0) {
                                    noResultsText.setVisibility(View.VISIBLE);
                                }
                                for (int i = 0; i < resultPublications.length(); i++) {

                                    JSONObject resPublication = resultPublications.getJSONObject(i);

                                    // Each item is converted from org.json to a Gson tree and then
                                    // to Publication, with dates expected in the form yyyy-MM-dd
                                    // HH:mm:ss.
                                    JsonParser jsonParser = new JsonParser();
                                    JsonObject gsonObject = (JsonObject) jsonParser.parse(resPublication.toString());

                                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

                                    Publication tempPublication = gson.fromJson(gson.toJson(gsonObject), Publication.class);
                                    publications.add(tempPublication);
                                }

                                publicationsAdapter.notifyDataSetChanged();
                                // The next scroll request resumes from this server-given offset.
                                offset = results.getInt("offset");
                                hasMore = results.getBoolean("hasMore");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
                        }

                        // Runs after both success and a parse failure, so scroll paging is enabled
                        // again.
                        dismissProgress();
                        waitingResponse = false;
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissProgress();
                        waitingResponse = false;
                        showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
                    }
                });
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                dismissProgress();
                waitingResponse = false;
                showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Each selected publication is serialized by Gson into a string element, so two selections
     * post {"publications":["{...}","{...}"]}: an array of JSON strings, not nested objects.
     */
    public void performRequest() {

        try {
            selectedPublications = publicationsAdapter.getSelectedPublication();

            if(!selectedPublications.isEmpty()){
                Gson gson = new Gson();

                JSONObject json = new JSONObject();
                JSONArray publArray = new JSONArray();
                for(int i = 0 ; i < selectedPublications.size() ; i++){
                    String publJsonString = gson.toJson(selectedPublications.get(i));
                    publArray.put(i, publJsonString);
                }
                json.put("publications", publArray);

                // One selection shows "Adding publication"; two or more add the "s".
                showProgress("Adding publication" + (selectedPublications.size() > 1? "s" : ""));

                volley.post("users/" + User.getInstance().getId() + "/publications/store", json, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                dismissProgress();

                                try {
                                    String status = response.getString("status");

                                    if(status.equals("success")) {
                                        // CLEAR_TOP lets an existing ProfileActivity in the task
                                        // come forward and closes the screens above it, and the
                                        // extras tell it which user to show and what update
                                        // message to use.
                                        startActivity(new Intent(AddPublicationsActivity.this, ProfileActivity.class)
                                                .putExtra("userId", User.getInstance().getId())
                                                .putExtra("techbioUpdate","Publications added")
                                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                        );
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

                                try {
                                    // With no HTTP reply, for example on a timeout,
                                    // networkResponse is null and only the generic toast shows;
                                    // otherwise the body is decoded with the reply's charset,
                                    // defaulting to UTF-8, and its messages are shown.
                                    NetworkResponse response = error.networkResponse;
                                    if(response != null) {
                                        String res = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                                        VolleyHelper.showJsonResponseMessages(AddPublicationsActivity.this, new JSONObject(res));
                                    } else {
                                        showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
                                    }
                                } catch (UnsupportedEncodingException | JSONException e) {
                                    e.printStackTrace();
                                    showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
                                }
                            }
                        }
                );
            }
        }
        catch(JSONException e){
            e.printStackTrace();
        }

    }

    @Override
    public void onBackPressed() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Are you sure you want to go back?");
        builder.setMessage("Any unsaved changes will be lost");
        builder.setCancelable(true);
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                // The qualified super call runs the activity's own back handling; a plain
                // onBackPressed call would reopen this dialog.
                AddPublicationsActivity.super.onBackPressed();
            }
        });
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Cancel event and close dialog
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
