/*
 * Shows a paged, category-filtered list of groups for the current entity, which is either a
 * Profile or a Page. onCreate builds the category list and wires a spinner and a RecyclerView to
 * the shared groups list. Choosing a category resets the list and sets page to 1 before calling
 * loadGroups. Scrolling to the last row raises page and calls loadGroups again for the same
 * category. loadGroups appends each parsed Group and updates hasMorePages, and the waitingResponse
 * flag keeps the scroll listener from starting a second page request before the first one answers.
 * The options menu opens a creation form or a search dialog that passes a category and keyword to
 * a results screen.
 */
package com.telsafen.geoworld.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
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
import com.telsafen.geoworld.models.Page;
import com.telsafen.geoworld.models.Profile;
import com.telsafen.geoworld.models.User;
import com.telsafen.geoworld.models.enums.Mode;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupListingActivity extends BaseActivity {

    /**
     * Base category labels. onCreate may replace this array with a longer copy that starts with
     * Mine and/or Joined, and every later lookup into it (spinner position, search dialog) reads
     * the replaced array.
     */
    private String[] groupCategories = {"Alumni", "Board Level Committee", "Committee", "Event", "Research", "Student", "Technical Committee", "Other"};
    private Spinner categorySpinner;
    private RecyclerView groupsRecyclerView;
    private ProgressBar progressBar;
    /**
     * Set from the latest answer and reset to false on each category change, so no further page is
     * fetched until the first page of the new category reports more.
     */
    private boolean hasMorePages;
    /**
     * One-based page number sent to the server; it is raised before a scroll fetch and lowered
     * again if that fetch fails.
     */
    private int page;
    private GroupsAdapter groupsAdapter;
    private List<Group> groups;
    private ActionEntity currentEntity;
    private User user;
    /**
     * True while a scroll-triggered page request is outstanding; both listeners in loadGroups
     * clear it.
     */
    private boolean waitingResponse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These BaseActivity settings are assigned before super.onCreate, so they are already in
        // place when that call runs.
        shouldShowLogo = false;
        name = "Groups";
        isBackable = true;
        isMenuEnabled = false;
        visibleOptionMenuItemIds.add(R.id.use_as_btn);
        visibleOptionMenuItemIds.add(R.id.add_item_btn);
        visibleOptionMenuItemIds.add(R.id.search_btn);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_listing);
        groups = new ArrayList<>();
        currentEntity = ConstantValuesHelper.getCurrentEntity();
        user = User.getInstance();

        //Determine which spinner options to show depending on profile groups user is admin and member of
        if (currentEntity instanceof Profile) {

            // Entries are inserted at index 0, Joined first and then Mine. A user who has both
            // ends up with Mine, Joined, Alumni, … (ten entries), and a user with neither keeps
            // the eight base entries.
            List<String> temp = new ArrayList<>(Arrays.asList(groupCategories));
            if (user.getGroupJoinedIds() == null || user.getGroupJoinedIds().isEmpty()) {
                //Do nothing
            } else {
                temp.add(0, "Joined");
            }
            if (user.getGroupsAdministeredIds() == null || user.getGroupsAdministeredIds().isEmpty()) {
                //Do nothing
            } else {
                temp.add(0, "Mine");
            }
            groupCategories = temp.toArray(new String[temp.size()]);
        } else {
            // Any entity that is not a Profile is cast to Page. A Page can only gain Joined,
            // giving Joined plus the eight base entries.
            List<String> temp = new ArrayList<>(Arrays.asList(groupCategories));
            if (((Page) currentEntity).getGroupsJoinedIds() == null || ((Page) currentEntity).getGroupsJoinedIds().isEmpty()) {
                //Do nothing
            } else {
                temp.add(0, "Joined");
            }
            groupCategories = temp.toArray(new String[temp.size()]);
        }

        categorySpinner = (Spinner) findViewById(R.id.groups_spinner);
        categorySpinner.setAdapter(new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, groupCategories));
        groupsRecyclerView = (RecyclerView) findViewById(R.id.groups_recycler_view);
        groupsAdapter = new GroupsAdapter(this, groups, currentEntity);
        groupsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        groupsRecyclerView.setAdapter(groupsAdapter);
        // Holders of view type 0 are not kept in the recycled pool, so each such row is built anew
        // rather than reused.
        groupsRecyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
        groupsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // This runs on every scroll step. A fetch starts only when the last row is
                // visible, no request is waiting, the last answer reported more pages and the list
                // is not empty.
                int totalItem = recyclerView.getLayoutManager().getItemCount();
                int lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                //We dont fetch data if we are already waiting a response
                boolean loadMore = lastVisibleItem == totalItem - 1 & !waitingResponse;

                // The totalItem check matters for an empty list. findLastVisibleItemPosition then
                // returns -1, which equals totalItem - 1 = -1, so loadMore alone would be true.
                if (loadMore && hasMorePages && totalItem != 0) {
                    waitingResponse = true;
                    showToast("Loading...", Toast.LENGTH_SHORT);
                    page++;
                    // The slug is built from the selected label the same way onItemSelected builds
                    // it, so the response listener's category check passes for this request.
                    String slug = Helper.slugify((String) categorySpinner.getSelectedItem());
                    loadGroups(slug);
                }

            }
        });

        progressBar = (ProgressBar) findViewById(R.id.progress_bar_groups);

        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Clearing hasMorePages and the list before the request stops the scroll listener
                // from asking for page 2 of the old category while page 1 of the new one is
                // loading.
                hasMorePages = false;
                groups.clear();
                groupsAdapter.notifyDataSetChanged();
                page = 1;
                String groupCategoryAlias = Helper.slugify(groupCategories[position]);
                loadGroups(groupCategoryAlias);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // When no Mine or Joined entry was added, position 6 is selected, which in the eight base
        // entries is Technical Committee. Otherwise the spinner stays on its first entry, Mine or
        // Joined.
        if (!groupCategories[0].equals("Mine") && !groupCategories[0].equals("Joined")) {
            categorySpinner.setSelection(6);
        }
        // A message passed by the launching screen under the crouton extra is shown as an info
        // crouton.
        if (getIntent().hasExtra("crouton")) {
            showCrouton(getIntent().getStringExtra("crouton"), Style.INFO);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the add button is handled here; every item, including this one, is still passed on
        // to BaseActivity.
        if (item.getItemId() == R.id.add_item_btn) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("mode", Mode.CREATE);
            startActivity(new Intent(this, GroupFormActivity.class).putExtras(bundle));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showSearchDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Search Groups");
        View customSearchView = getLayoutInflater().inflate(R.layout.groups_search, null);
        List<String> temp = new ArrayList<>(Arrays.asList(groupCategories));
        // Two identical checks are needed because up to two prefixed entries can exist. For
        // example, Mine, Joined, Alumni, … becomes Alumni, … and then All, Alumni, ….
        if (temp.get(0).equals("Mine") || temp.get(0).equals("Joined")) {
            temp.remove(0);
        }
        if (temp.get(0).equals("Mine") || temp.get(0).equals("Joined")) {
            temp.remove(0);
        }
        temp.add(0, "All");
        //ADD ALL AS THE FIRST
        final Spinner spinner = (Spinner) customSearchView.findViewById(R.id.spinner);
        spinner.setAdapter(new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, temp.toArray(new String[temp.size()])));
        final EditText keywordsText = (EditText) customSearchView.findViewById(R.id.keywords);

        builder.setView(customSearchView);

        builder.setPositiveButton("Search", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The category is sent as its display label, not as a slug, together with the raw
                // keyword text.
                startActivity(new Intent(GroupListingActivity.this, GroupSearchResultsActivity.class).
                        putExtra("category", (String) spinner.getSelectedItem()).putExtra("keyword", keywordsText.getText().toString()));
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
                dialog.dismiss();
            }
        });

        // The dialog's buttons only exist once it is shown, so Search is disabled right after show
        // and then toggled by the keyword watcher.
        final AlertDialog searchDialog = builder.show();
        searchDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        keywordsText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Pressing Done on the keyboard goes through the Search button's click instead of
                // opening the results screen directly.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    searchDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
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
                // Search is enabled only for two or more characters: "a" keeps it disabled, while
                // "ab" enables it.
                if (s.length() > 1) {
                    searchDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    searchDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Shows the progress bar and requests one page of the given category; the page field is read
     * at the moment the request URL is built.
     */
    private void loadGroups(final String groupCategoryAlias) {
        progressBar.setVisibility(View.VISIBLE);
        // The second page, for example, is requested as groups/categories/<slug>?page=2. Results
        // are appended to groups, so the caller must clear the list when the category changes.
        // An answer for a category that is no longer selected is dropped.
        volley.get("groups/categories/" + groupCategoryAlias + "?page=" + page, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Returning here also leaves waitingResponse, hasMorePages and the progress bar
                // unchanged.
                if (!groupCategoryAlias.equals(Helper.slugify((String) categorySpinner.getSelectedItem()))) {
                    return;
                }
                try {
                    JSONObject data = response.getJSONObject("data");
                    JSONArray groupsJsonArray = data.getJSONArray("groups");
                    // hasMorePages is stored before the groups are parsed, so it is updated even
                    // if a later item fails to parse.
                    hasMorePages = data.getBoolean("hasMorePages");

                    for (int i = 0; i < groupsJsonArray.length(); i++) {
                        // Each item is turned into text, parsed into a Gson tree, written out
                        // again and then read into a Group. The date pattern tells Gson to read
                        // date strings as year-month-day hour:minute:second.
                        JSONObject groupEntityObject = groupsJsonArray.getJSONObject(i);
                        JsonParser jsonParser = new JsonParser();
                        JsonObject gsonObject = (JsonObject) jsonParser.parse(groupEntityObject.toString());
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                        Group entity = gson.fromJson(gson.toJson(gsonObject), Group.class);
                        groups.add(entity);
                    }
                    // Groups added before an exception stay in the list, but the adapter is only
                    // notified here, after every item has parsed.
                    groupsAdapter.notifyDataSetChanged();
                    // In an answer, the progress bar is hidden only when parsing succeeds.
                    progressBar.setVisibility(View.GONE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // This is cleared after every successful HTTP response of the selected category,
                // even if parsing threw. The error listener clears it too, hides the progress bar
                // and steps back the page.
                waitingResponse = false;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // This uses the same category check as the success listener, so a failure for an
                // old category changes neither page nor the flags.
                if (!groupCategoryAlias.equals(Helper.slugify((String) categorySpinner.getSelectedItem()))) {
                    return;
                }
                showToast("Error retrieving group data", Toast.LENGTH_SHORT);
                // A failed next page is asked for again at the next scroll.
                if (page > 1) {
                    page--;
                }
                progressBar.setVisibility(View.GONE);
                waitingResponse = false;
            }
        });
    }
}
