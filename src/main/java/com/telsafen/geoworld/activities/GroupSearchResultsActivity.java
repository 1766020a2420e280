/*
 * Shows a paged list of groups for one category and an optional keyword, loaded from the API
 * through the inherited volley helper. onCreate reads the category and keyword from the intent and
 * loads page 1. The scroll listener asks for the next page when the last row comes into view. The
 * search dialog replaces the category and keyword and starts again at page 1. loadGroups builds
 * its URL from the shared page and keyword fields, and its callbacks fill the list that the
 * adapter also holds. The searches counter, captured per request, drops answers that belong to an
 * earlier search.
 */
package com.telsafen.geoworld.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.adapters.GroupsAdapter;
import com.telsafen.geoworld.helpers.ConstantValuesHelper;
import com.telsafen.geoworld.helpers.Helper;
import com.telsafen.geoworld.models.ActionEntity;
import com.telsafen.geoworld.models.Group;
import com.telsafen.geoworld.models.User;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupSearchResultsActivity extends BaseActivity {

    private RecyclerView groupsRecyclerView;
    private GroupsAdapter groupsAdapter;
    /**
     * True from the moment the scroll listener asks for a page until that request's response or
     * error arrives; while true, further scroll events ask for nothing.
     */
    private boolean waitingResponse;
    /**
     * Copied from the server's "hasMorePages" on each successful response; it stays false until
     * the first answer, so no scroll paging happens before then.
     */
    private boolean hasMorePages;
    /**
     * 1-based page number sent in the query: set to 1 for the first load and for each dialog
     * search, raised by the scroll listener and lowered again by the error callback.
     */
    private int page;
    /** Counts the searches run from the dialog; an answer to an earlier search is dropped. */
    private int searches;
    private String keyword;
    private List<Group> groups;
    private ProgressBar progressBar;
    private ActionEntity currentEntity;
    private TextView totalGroupsLabel;
    private TextView noGroupsFoundLabel;
    /**
     * Display name of the category, as it appears in the spinner; it goes through Helper.slugify
     * before it is put in the URL.
     */
    private String categoryAlias;
    /**
     * Choices for the dialog spinner, which inserts an "All" entry in front of them, so spinner
     * positions are one higher than the indexes here.
     */
    private String[] groupCategories = {"Alumni",
            "Board Level Committee",
            "Committee",
            "Event",
            "Research",
            "Student",
            "Technical Committee",
            "Other"};

    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        shouldShowLogo = false;
        name = "Search Results";
        isBackable = true;
        isMenuEnabled = false;
        visibleOptionMenuItemIds.add(R.id.search_btn);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_search);

        totalGroupsLabel = (TextView) findViewById(R.id.total_groups_label);
        noGroupsFoundLabel = (TextView) findViewById(R.id.no_groups_found_label);
        noGroupsFoundLabel.setVisibility(View.GONE);

        categoryAlias = getIntent().getStringExtra("category");
        keyword = getIntent().getStringExtra("keyword");
        groups = new ArrayList<>();
        currentEntity = ConstantValuesHelper.getCurrentEntity();
        user = User.getInstance();

        groupsRecyclerView = (RecyclerView) findViewById(R.id.groups_recycler_view);
        groupsAdapter = new GroupsAdapter(this, groups, currentEntity);
        groupsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        groupsRecyclerView.setAdapter(groupsAdapter);
        // Keeps no spare views of view type 0 in the pool, so rows of that type are not reused
        // from it.
        groupsRecyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
        groupsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // When the list is empty, findLastVisibleItemPosition returns -1, which equals 0 -
                // 1; the totalItem != 0 check below stops a request in that case. With 20 rows, a
                // request is made once position 19 is visible.
                int totalItem = recyclerView.getLayoutManager().getItemCount();
                int lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                if (lastVisibleItem == totalItem - 1 & !waitingResponse) {
                    if (hasMorePages && totalItem != 0) {
                        // Set before the request so that the many scroll events during loading do
                        // not queue more pages.
                        waitingResponse = true;
                        showToast("Loading...", Toast.LENGTH_SHORT);
                        // Raised before loadGroups because loadGroups reads the page field to
                        // build the URL.
                        page++;
                        String slug = Helper.slugify(categoryAlias);
                        loadGroups(slug);
                    }
                }
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.progress_bar_groups);

        page = 1;
        // The first load does not set waitingResponse, so only the hasMorePages check, still
        // false, keeps scrolling from firing a request before the answer.
        loadGroups(Helper.slugify(categoryAlias));
    }

    @Override
    public void showSearchDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Search Groups");
        View customSearchView = getLayoutInflater().inflate(R.layout.groups_search, null);

        // Copied into an ArrayList because the list from Arrays.asList has a fixed size and cannot
        // take the added "All".
        List<String> temp = new ArrayList<>(Arrays.asList(groupCategories));
        temp.add(0, "All");
        final Spinner spinner = (Spinner) customSearchView.findViewById(R.id.spinner);
        spinner.setAdapter(new ArrayAdapter(this, android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item, temp.toArray(new String[temp.size()])));

        // Preselects the entry equal to the current category; with no match, the spinner stays on
        // its first entry, "All".
        for (int i = 0; i < temp.size(); i++) {
            if (temp.get(i).equals(categoryAlias)) {
                spinner.setSelection(i);
            }
        }

        final EditText keywordsText = (EditText) customSearchView.findViewById(R.id.keywords);

        builder.setView(customSearchView);
        builder.setPositiveButton("Search", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The chosen text, "All" included, becomes the category and is slugified for the
                // URL.
                categoryAlias = (String) spinner.getSelectedItem();
                keyword = keywordsText.getText().toString();
                page = 1;
                // Bumping the counter makes any answer still pending from the previous request
                // fail the check in its callbacks, while page 1 makes the response clear the old
                // list.
                searches++;
                noGroupsFoundLabel.setVisibility(View.GONE);
                loadGroups(Helper.slugify(categoryAlias));
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        // show() returns the dialog, and the listeners below need its positive button, which is
        // fetched from this shown dialog.
        final AlertDialog searchDialog = builder.show();

        // The text watcher is added only after this, so the prefilled keyword does not change the
        // Search button's enabled state.
        keywordsText.setText(keyword);
        keywordsText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Runs the same positive-button handler as tapping Search, so the Done key
                    // starts the search with the current spinner and text.
                    searchDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    return true;
                }
                return false;
            }
        });

        keywordsText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Enable search only if there are two or more characters
                if (s.length() > 1)
                    searchDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                else
                    searchDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void loadGroups(String groupCategoryAlias) {
        // Captures the search number at request time, for comparison with the field when the
        // answer arrives.
        final int search = searches;
        progressBar.setVisibility(View.VISIBLE);
        String url = "groups/categories/" + groupCategoryAlias + "?page=" + page;
        if (keyword != null && !keyword.isEmpty()) {
            try {
                // URLEncoder encodes spaces as "+", which is turned into "%20"; for example "geo
                // data" becomes "geo+data", then "geo%20data". A literal "+" is encoded as "%2B",
                // so it is not affected.
                url += "&keyword=" + URLEncoder.encode(keyword.trim(), "UTF-8").replace("+", "%20");
            } catch (UnsupportedEncodingException e) {
                url += "&keyword=" + keyword.trim();
            }
        }
        // Replaces spaces still left in the URL, from the slug or from the unencoded fallback
        // keyword.
        volley.get(url.replaceAll(" ", "%20"), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (search != searches) return;
                try {
                    // Page 1 replaces the list, so a new search does not append to the old
                    // results; later pages append.
                    if (page == 1) groups.clear();

                    JSONObject data = response.getJSONObject("data");
                    JSONArray groupsJsonArray = data.getJSONArray("groups");
                    hasMorePages = data.getBoolean("hasMorePages");
                    int total = data.getInt("total");
                    if (total != 0) {
                        // For example, total 1 gives "Found 1 group" and total 5 gives "Found 5
                        // groups".
                        totalGroupsLabel.setText("Found " + total + " group" + (total > 1 ? "s" : ""));
                        totalGroupsLabel.setVisibility(View.VISIBLE);
                    } else {
                        totalGroupsLabel.setVisibility(View.GONE);
                    }

                    // Only an empty first page shows the empty label; an empty later page leaves
                    // the list as it was.
                    if(groupsJsonArray.length() == 0 && page == 1)
                        GroupSearchResultsActivity.this.noGroupsFoundLabel.setVisibility(View.VISIBLE);

                    Group entity;
                    for (int i = 0; i < groupsJsonArray.length(); i++) {
                        JSONObject groupEntityObject = groupsJsonArray.getJSONObject(i);
                        // Each group goes from org.json to a Gson tree, back to a JSON string and
                        // into a Group; dates are read with the pattern "yyyy-MM-dd HH:mm:ss".
                        JsonParser jsonParser = new JsonParser();
                        JsonObject gsonObject = (JsonObject) jsonParser.parse(groupEntityObject.toString());

                        Gson gson = new GsonBuilder()
                                .setDateFormat("yyyy-MM-dd HH:mm:ss")
                                .create();
                        entity = gson.fromJson(gson.toJson(gsonObject), Group.class);

                        groups.add(entity);
                    }

                    groupsAdapter.notifyDataSetChanged();
                    progressBar.setVisibility(View.GONE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached after both a full parse and a parse failure, so scrolling can ask for
                // pages again.
                waitingResponse = false;
            }

        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // An error for an earlier search is ignored entirely, so it neither shows
                        // a toast nor changes the page.
                        if (search != searches) return;
                        showToast("Error retrieving group data", Toast.LENGTH_SHORT);
                        // A failed next page is asked for again at the next scroll.
                        if (page > 1) page--;
                        progressBar.setVisibility(View.GONE);
                        waitingResponse = false;
                    }
                }

        );
    }
}
