/*
 * Loads a group's pending and accepted memberships with two separate requests and shows them
 * together in one list. fetchMembership appends each response's entries to the shared
 * membershipList and sets the flag for that status. Whichever response finishes parsing second
 * calls buildUI, which hides the progress bar and attaches the adapter. The order of rows
 * therefore follows the order in which the two responses arrive. If either request fails or cannot
 * be parsed, its flag stays false and buildUI never runs.
 */
package com.telsafen.geoworld.activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.adapters.GroupMembershipAdapter;
import com.telsafen.geoworld.helpers.ConstantValuesHelper;
import com.telsafen.geoworld.helpers.VolleyHelper;
import com.telsafen.geoworld.models.Group;
import com.telsafen.geoworld.models.GroupMembership;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupMembershipManagementActivity extends BaseActivity {
    private int groupId;
    private Group group;
    private List<GroupMembership> membershipList;
    private RecyclerView membersRecyclerView;
    private GroupMembershipAdapter groupMembershipAdapter;
    private ProgressBar progressBar;
    private boolean acceptedFlag;
    private boolean pendingFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        shouldShowLogo = false;
        isMenuEnabled = false;
        isBackable= true;
        name = "Group Membership";
        group = (Group) getIntent().getSerializableExtra("group");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_membership_management);
        
        // The group id comes from the group extra when present, otherwise from a groupId extra,
        // and is 25 when neither is given.
        if (getIntent().hasExtra("group")) {
            group = (Group) getIntent().getSerializableExtra("group");
            groupId = group.getId();
        } else
            groupId = getIntent().getIntExtra("groupId", 25);

        membershipList = new ArrayList<>();

        volley = new VolleyHelper(getBaseContext(), ConstantValuesHelper.getBaseApiUrl());

        // Both requests start together and nothing orders them, so either status may appear first
        // in the list.
        fetchMembership("pending");
        fetchMembership("accepted");
    }


    private void fetchMembership(final String status) {
        volley.get("groups/" + groupId + "/membership/" + status, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray data = response.getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        Gson gson = new GsonBuilder().create();
                        JSONObject membershipObject = data.getJSONObject(i);
                        GroupMembership groupMembership = gson.fromJson(membershipObject.toString(), GroupMembership.class);
                        membershipList.add(groupMembership);
                    }
                    // The flag is set only after all of this response's entries have been added;
                    // statuses other than pending and accepted set no flag.
                    if (status.equals("pending"))
                        pendingFlag = true;
                    else if (status.equals("accepted"))
                        acceptedFlag = true;

                    if (pendingFlag && acceptedFlag)
                        buildUI();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showToast("Error retrieving group membership data", Toast.LENGTH_SHORT);
            }
        });
    }

    private void buildUI() {
        // The views are looked up only here, once both lists have arrived; until then the progress
        // bar from the layout stays visible.
        progressBar = (ProgressBar) findViewById(R.id.progress_bar_membership);
        progressBar.setVisibility(View.GONE);
        membersRecyclerView = (RecyclerView) findViewById(R.id.memberships_recycler_view);
        // The adapter receives the shared list itself, holding both statuses, together with the
        // group id.
        groupMembershipAdapter = new GroupMembershipAdapter(this, membershipList, groupId);
        membersRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        membersRecyclerView.setAdapter(groupMembershipAdapter);
        // Holders of view type 0 are kept out of the recycled pool, so each such row is built
        // anew.
        membersRecyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
    }
}
