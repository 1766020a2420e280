/*
 * Shows a paged list of one group's discussions, fetched from the server and appended as the user
 * scrolls. onCreateView builds the list, resets paging to page 1 and sends the first request. The
 * scroll listener asks for later pages while the server reports more pages and no paged request is
 * pending. Each response is checked against the request counter, parsed with Gson, appended and
 * handed to the host activity, which onAttach requires to implement OnFragmentInteractionListener.
 * onActivityResult keeps the list in step with discussions created, edited or deleted in the
 * screens this fragment launches.
 */
package com.telsafen.geoworld.fragments.group_activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.activities.BaseActivity;
import com.telsafen.geoworld.activities.GroupDiscussionActivity;
import com.telsafen.geoworld.activities.GroupDiscussionAndRepliesActivity;
import com.telsafen.geoworld.adapters.GroupDiscussionAdapter;
import com.telsafen.geoworld.helpers.ConstantValuesHelper;
import com.telsafen.geoworld.helpers.VolleyHelper;
import com.telsafen.geoworld.models.Group;
import com.telsafen.geoworld.models.GroupDiscussion;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupDiscussionListingFragment extends Fragment {

    /**
     * tagId numbers requests so stale responses can be recognised; page starts at 0 but
     * clearPreviousResults sets it to 1 before the first request, and each non-empty response
     * advances it.
     */
    private int tagId = 1, page = 0;
    private BaseActivity parentActivity;
    private String partialUrl;
    private Group group;
    /**
     * waitingResponse blocks overlapping scroll-triggered requests and is cleared on every
     * completion path; hasMorePages comes from the last accepted response and gates further
     * loading.
     */
    private boolean waitingResponse = false, hasMorePages = false;
    private String keywords = "";
    private SearchView searchView = null;

    private GroupDiscussionAdapter groupDiscussionAdapter;
    private ProgressBar progressBar;
    private LayoutInflater inflater;
    private ViewGroup container;
    private List<GroupDiscussion> groupDiscussions;

    private TextView noGroupDiscussionsText;
    private Button createDiscussionBtn;
    private RecyclerView recyclerView;
    private View view;
    private OnFragmentInteractionListener mListener;

    public GroupDiscussionListingFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the URL fragment and the group in the arguments bundle so onCreate can read them back
     * when the fragment is recreated.
     */
    public static GroupDiscussionListingFragment newInstance(String partialUrl, Group group) {
        GroupDiscussionListingFragment fragment = new GroupDiscussionListingFragment();
        Bundle args = new Bundle();
        args.putString("partial_url", partialUrl);
        args.putSerializable("group", group);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a BaseActivity, since its toast and crouton helpers are used
        // throughout; any other host fails this cast.
        parentActivity = (BaseActivity) getActivity();
        setHasOptionsMenu(true);

        // Expects the arguments written by newInstance; both values feed the request URL and the
        // create screen.
        partialUrl = getArguments().getString("partial_url");
        group = (Group) getArguments().getSerializable("group");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.inflater = inflater;
        this.container = container;
        view = inflater.inflate(R.layout.fragment_group_discussion_listing, container, false);

        progressBar = (ProgressBar) view.findViewById(R.id.group_discussions_progressBar);
        groupDiscussions = new ArrayList<>();
        groupDiscussionAdapter = new GroupDiscussionAdapter(getActivity(), groupDiscussions, this);
        recyclerView = (RecyclerView) view.findViewById(R.id.group_discussions_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(groupDiscussionAdapter);
        // A pool size of 0 for view type 0 keeps no recycled rows of that type, so replacement
        // rows are inflated fresh.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
        noGroupDiscussionsText = (TextView) view.findViewById(R.id.no_group_discussions_text);
        createDiscussionBtn = (Button) view.findViewById(R.id.group_discussion_create_btn);
        createDiscussionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createGroupDiscussion();
            }
        });

        // Only members of the group see the create button; for others it is removed from layout
        // entirely.
        if (!ConstantValuesHelper.currentEntityIsMemberOf(group)) {
            createDiscussionBtn.setVisibility(View.GONE);
        }

        // Load the next page when the last item becomes visible
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int totalItem = recyclerView.getLayoutManager().getItemCount();
                int lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();

                if ((lastVisibleItem == totalItem - 1) & !waitingResponse) {
                    // On an empty list findLastVisibleItemPosition returns -1, which equals
                    // totalItem - 1, so the totalItem check is what stops loading when nothing is
                    // shown yet.
                    if (hasMorePages && totalItem != 0) {
                        // Set before the request so further scroll events during the round trip do
                        // not send duplicate page requests.
                        waitingResponse = true;
                        parentActivity.showToast("Loading...", Toast.LENGTH_SHORT);
                        requestGroupDiscussions();
                    }
                }
            }
        });

        // Resets the list and paging state before the first request, so a recreated view always
        // starts again from page 1.
        this.clearPreviousResults();

        requestGroupDiscussions();

        return view;
    }

    private void clearPreviousResults() {
        progressBar.setVisibility(View.VISIBLE);
        groupDiscussions.clear();
        groupDiscussionAdapter.notifyDataSetChanged();

        page = 1;
        hasMorePages = false;
    }

    private void requestGroupDiscussions() {
        try {
            VolleyHelper volley = new VolleyHelper(getActivity(), ConstantValuesHelper.getBaseApiUrl());
            // Chooses the separator from the existing URL: "list" becomes "list?page=1" and
            // "list?x=y" becomes "list?x=y&page=1", then "&tagId=1" is appended.
            String requestUrl = partialUrl
                    .concat(partialUrl.contains("?") ? "&" : "?")
                    .concat("page=").concat(page + "");

            requestUrl = requestUrl.concat("&tagId=").concat(tagId + "");
            // Keywords are added only when non-empty and are URL-encoded, so "a b" is sent as
            // "keywords=a+b".
            requestUrl = requestUrl.concat(keywords.equals("") ? "" : "&keywords=" + URLEncoder.encode(keywords, "UTF-8"));

            // Each fragment draws ids from its own counter. For example, the first request sends
            // tagId=1 and leaves the counter at 2, so only a response carrying 1 is applied.
            tagId++;

            volley.get(requestUrl, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        JSONObject data = response.getJSONObject("data");
                        JSONArray resultGroupDiscussions = data.getJSONArray("groupDiscussions");
                        data.getString("total");
                        int responseTagId = data.getInt("tagId");

                        // Ignore responses to requests that were superseded by a newer one
                        if (responseTagId != tagId - 1)
                            return;

                        // An empty first page shows the empty-state text and leaves page at 1; an
                        // empty later page takes the else branch, hides the text and still
                        // advances page.
                        if (resultGroupDiscussions.length() == 0 && page == 1) {
                            noGroupDiscussionsText.setText("No group discussions");
                            noGroupDiscussionsText.setVisibility(View.VISIBLE);
                        } else {
                            noGroupDiscussionsText.setVisibility(View.GONE);
                            for (int i = 0; i < resultGroupDiscussions.length(); i++) {
                                JSONObject resGroupDiscussion = resultGroupDiscussions.getJSONObject(i);
                                JsonParser jsonParser = new JsonParser();
                                // Each org.json item is converted to a Gson tree and then mapped
                                // onto GroupDiscussion, with the date pattern below used for any
                                // Date fields.
                                JsonObject gsonObject = (JsonObject) jsonParser.parse(resGroupDiscussion.toString());
                                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

                                GroupDiscussion tempGroupDiscussion = gson.fromJson(gson.toJson(gsonObject), GroupDiscussion.class);
                                groupDiscussions.add(tempGroupDiscussion);

                            }

                            // Advanced once per accepted non-empty response, so after page 1
                            // arrives the next scroll request asks for page 2.
                            page = page + 1;
                        }
                        groupDiscussionAdapter.notifyDataSetChanged();

                        progressBar.setVisibility(View.GONE);
                        // Read after the items are added; if the field is missing, the
                        // JSONException handler shows the error toast and paging stays as it was.
                        hasMorePages = data.getBoolean("hasMorePages");

                        // Forwards the response data, the shared list, the adapter and the
                        // already-incremented page to the host activity.
                        onGroupDiscussionResultsReceived(data, groupDiscussions, groupDiscussionAdapter, page);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        parentActivity.showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
                    }
                    // Cleared even for stale responses and parse failures, so a later scroll can
                    // retry.
                    waitingResponse = false;
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    try {
                        NetworkResponse response = error.networkResponse;
                        // When the server sent a body, it is decoded with the charset from the
                        // headers (UTF-8 if none) and its messages are shown; a body that is not
                        // JSON falls through to the generic toast.
                        if (response != null) {

                            String res = new String(response.data,
                                    HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                            VolleyHelper.showJsonResponseMessages(parentActivity, new JSONObject(res));
                        } else {
                            parentActivity.showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
                        }
                    } catch (UnsupportedEncodingException | JSONException e) {
                        e.printStackTrace();
                        parentActivity.showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
                    }
                    waitingResponse = false;
                }
            });

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            parentActivity.showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
            waitingResponse = false;
        }

    }

    /**
     * Skips the callback when the fragment is detached, because onDetach clears the listener.
     */
    public void onGroupDiscussionResultsReceived(JSONObject data, List<GroupDiscussion> groupDiscussions, GroupDiscussionAdapter groupDiscussionAdapter, int page) {
        if (mListener != null) {
            mListener.onFragmentInteraction(data, groupDiscussions, groupDiscussionAdapter, page);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast at attach time, so a host without the listener never reaches the response
        // path.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result 100 from the create screen (request 106) carries the new discussion; it is put at
        // the top and then opened in the discussion-and-replies screen under request 108.
        if (requestCode == 106 && resultCode == 100) {
            GroupDiscussion newGroupDiscussion = (GroupDiscussion) data.getSerializableExtra("group_discussion");
            groupDiscussions.add(0, newGroupDiscussion);
            groupDiscussionAdapter.notifyDataSetChanged();

            Intent showDiscussionIntent = new Intent(parentActivity, GroupDiscussionAndRepliesActivity.class);
            showDiscussionIntent.putExtra("group_discussion_id", newGroupDiscussion.getId());
            showDiscussionIntent.putExtra("group_id", newGroupDiscussion.getGroupId());
            startActivityForResult(showDiscussionIntent, 108);
        }

        // Request 108 returns 101 for an edited discussion, replacing the first list entry with
        // the same id, or 102 for a deleted one, removing that entry; when no id matches, the list
        // is left unchanged.
        if (requestCode == 108) {
            if (resultCode == 101) {
                GroupDiscussion updatedGroupDiscussion = (GroupDiscussion) data.getSerializableExtra("group_discussion");
                for(int i=0; i< groupDiscussions.size(); i++){
                    if(groupDiscussions.get(i).getId() == updatedGroupDiscussion.getId()){
                        groupDiscussions.set(i, updatedGroupDiscussion);
                        groupDiscussionAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            } else if (resultCode == 102) {
                GroupDiscussion updatedGroupDiscussion = (GroupDiscussion) data.getSerializableExtra("group_discussion");
                for(int i=0; i< groupDiscussions.size(); i++){
                    if(groupDiscussions.get(i).getId() == updatedGroupDiscussion.getId()){
                        groupDiscussions.remove(i);
                        groupDiscussionAdapter.notifyDataSetChanged();
                        break;
                    }
                }
                // The deletion confirmation is shown even if the discussion was not in the loaded
                // pages.
                parentActivity.showCrouton("Group Discussion deleted", Style.CONFIRM);
            }
        }
    }

    /**
     * Opens the editor in create mode for this group; request code 106 routes its result to the
     * creation branch of onActivityResult.
     */
    private void createGroupDiscussion() {
        Intent createGroupDiscussionIntent = new Intent(getActivity(), GroupDiscussionActivity.class);
        createGroupDiscussionIntent.putExtra("action_type", "create");
        createGroupDiscussionIntent.putExtra("group", group);
        startActivityForResult(createGroupDiscussionIntent, 106);
    }

    /**
     * Implemented by the host activity, which receives every accepted page of results together
     * with the shared list and adapter.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(JSONObject data, List<GroupDiscussion> groupDiscussions, GroupDiscussionAdapter groupDiscussionAdapter, int page);
    }
}
