/*
 * Lists who liked an entity, named by the "entity_type" and "entity_id" extras. onCreate reuses
 * the contacts listing layouts, setting the adapter over a shared list, and makes one request. The
 * response's likes are parsed into Like objects and appended to that list, or a "No Results" text
 * is shown when there are none.
 */
package com.telsafen.geoworld.activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.adapters.LikesAdapter;
import com.telsafen.geoworld.helpers.VolleyHelper;
import com.telsafen.geoworld.models.Like;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LikesListingActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private LikesAdapter likesAdapter;
    private List<Like> likes;

    private String likeEntityType;
    private int likeEntityId;
    private JSONObject json;

    private ProgressBar progressBar;
    private View likesListingLayout;
    private TextView noLikesText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isMenuEnabled = false;
        isBackable = true;
        shouldShowLogo = false;
        name = "Liked By";
        super.onCreate(savedInstanceState);
        // The contacts listing layout is reused: the fragment layout is inflated and added into
        // the frame, and the views below are looked up inside that inflated layout.
        setContentView(R.layout.activity_contacts_listing);
        likesListingLayout = getLayoutInflater().inflate(R.layout.fragment_contact_listing, null);
        FrameLayout layoutParent = (FrameLayout) findViewById(R.id.fragment);
        layoutParent.addView(likesListingLayout);

        progressBar = (ProgressBar) likesListingLayout.findViewById(R.id.contacts_progressBar);

        likes = new ArrayList<>();
        likesAdapter = new LikesAdapter(this, likes);
        recyclerView = (RecyclerView) likesListingLayout.findViewById(R.id.contacts_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(likesAdapter);
        // Keeps no spare views of view type 0 in the pool, so rows of that type are not reused
        // from it.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);

        noLikesText = (TextView) likesListingLayout.findViewById(R.id.noContactsText);

        likeEntityType = getIntent().getStringExtra("entity_type");
        // -1 is used when the extra is missing and is sent as-is in the query.
        likeEntityId = getIntent().getIntExtra("entity_id", -1);

        requestLikes();
    }

    private void requestLikes() {
        // For example, type "post" with id 12 gives "likes?entity_type=post&entity_id=12"; the
        // values are not URL-encoded.
        String url = "likes?entity_type=" + likeEntityType + "&entity_id=" + likeEntityId;
        volley.get(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray likesJsonArray = response.getJSONObject("data").getJSONArray("likes");
                    // An empty array shows the text and leaves the list empty.
                    if (likesJsonArray.length() == 0) {
                        noLikesText.setText("No Results");
                        noLikesText.setVisibility(View.VISIBLE);
                    } else {
                        noLikesText.setVisibility(View.GONE);

                        Like likeItem;
                        for (int i = 0; i < likesJsonArray.length(); i++) {
                            JSONObject like = likesJsonArray.getJSONObject(i);
                            JsonParser jsonParser = new JsonParser();
                            JsonObject gsonObject = (JsonObject) jsonParser.parse(like.toString());

                            // Each like goes from org.json to a Gson tree and back to a JSON
                            // string before becoming a Like, with dates read as "yyyy-MM-dd
                            // HH:mm:ss".
                            Gson gson = new GsonBuilder()
                                    .setDateFormat("yyyy-MM-dd HH:mm:ss")
                                    .create();
                            likeItem = gson.fromJson(gson.toJson(gsonObject), Like.class);
                            likes.add(likeItem);
                        }
                    }

                    likesAdapter.notifyDataSetChanged();
                    // The progress bar is hidden only on this path; a parse failure goes to the
                    // catch below instead.
                    progressBar.setVisibility(View.GONE);
                } catch (JSONException e) {
                    e.printStackTrace();
                    showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
                }
            }

        }, VolleyHelper.getGenericErrorListener(this)

        );

    }
}
