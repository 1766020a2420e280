/*
 * Tracks whether the current user has liked one entity (a type plus an id) and how many likes it
 * has, and sends "like" and "unlike" POST requests for it through VolleyHelper. When a
 * LinearLayout is given, it inflates a like/unlike/counter button bar into that layout and keeps
 * the bar in step with the state. A waitingResponse flag allows only one request at a time; the
 * success or error callback clears it. The success callbacks change hasLiked and likesCount
 * locally and call syncLikesLayout. Static helpers add or remove a Like for the app's current
 * entity in a list.
 */
package com.telsafen.geoworld.helpers;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.activities.BaseActivity;
import com.telsafen.geoworld.activities.LikesListingActivity;
import com.telsafen.geoworld.models.ActionEntity;
import com.telsafen.geoworld.models.Like;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LikesHelper implements Serializable {
    protected Context context;
    /**
     * Local view of the server state; it changes only in the success callbacks or through the
     * setters, never from a response body.
     */
    protected boolean hasLiked = false;
    protected int likesCount = 0;
    protected int likeEntityId;
    protected String likeEntityType;
    /**
     * Set when a request is sent and cleared by the success or error callback; while it is set,
     * like() and unlike() do nothing, so repeated taps send a single request.
     */
    protected boolean waitingResponse = false;

    protected VolleyHelper volley;

    private LinearLayout likesParentLayout;
    private View likeLayout;
    private Button likeBtn, unlikeBtn, likesCounterBtn;

    /**
     * likesLayout may be null, giving a headless helper: no views are built and every button
     * access below is guarded by the parent check. A non-null layout requires context to be a
     * BaseActivity, because buildLikesLayout casts it.
     */
    public LikesHelper(Context context, LinearLayout likesLayout, boolean hasLiked, int likesCount,
                       String likeEntityType, int likeEntityId)
    {
        this.hasLiked = hasLiked;
        this.likesCount = likesCount;
        this.likeEntityId = likeEntityId;
        this.likeEntityType = likeEntityType;
        this.likesParentLayout = likesLayout;
        this.context = context;

        this.volley = new VolleyHelper(context, ConstantValuesHelper.getBaseApiUrl());

        if (likesLayout != null) {
            buildLikesLayout();
        }
    }

    /**
     * The button is disabled and the flag is set before the request is sent; both are restored by
     * onLikeSuccess or onLikeError.
     */
    public void like() {
        if (!this.waitingResponse) {
            waitingResponse = true;

            if (likesParentLayout != null) {
                likeBtn.setEnabled(false);
            }

            JSONObject json = getLikeAPICallJson();

            // A null body means getEntityJson failed and has already shown a toast, so no request
            // is made.
            if (json != null) {
                volley.post("like", json, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        onLikeSuccess();
                    }
                }, getLikeErrorListener());
            }
        }
    }

    /**
     * Public hook for the request body; a subclass can override it to send a different body to the
     * "like" endpoint.
     */
    public JSONObject getLikeAPICallJson() {
        return getEntityJson();
    }

    /**
     * The response body is ignored. For example, a count of 4 becomes 5, and the bar then shows
     * unlike instead of like with a counter of 5.
     */
    public void onLikeSuccess() {
        waitingResponse = false;

        hasLiked = true;
        likesCount += 1;

        syncLikesLayout();

        if (likesParentLayout != null) {
            likeBtn.setEnabled(true);
        }
    }

    public Response.ErrorListener getLikeErrorListener() {
        return new VolleyHelper.GenericErrorListener(context) {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The generic handling runs first, then the local state is reset so the user can
                // try again.
                super.onErrorResponse(error);
                onLikeError();
            }
        };
    }

    public void onLikeError() {
        waitingResponse = false;

        if (likesParentLayout != null) {
            likeBtn.setEnabled(true);
        }
    }

    /**
     * Mirrors like(): it disables unlikeBtn and posts to "unlike" with the same entity body.
     */
    public void unlike() {
        if (!this.waitingResponse) {
            waitingResponse = true;

            if (likesParentLayout != null) {
                unlikeBtn.setEnabled(false);
            }

            JSONObject json = getUnlikeAPICallJson();

            if (json != null) {
                volley.post("unlike", json, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        onUnlikeSuccess();
                    }
                }, getUnlikeErrorListener());
            }
        }
    }

    public JSONObject getUnlikeAPICallJson() {
        return getEntityJson();
    }

    /**
     * For example, a count of 1 becomes 0, so syncLikesLayout hides the counter and shows the like
     * button again.
     */
    public void onUnlikeSuccess() {
        waitingResponse = false;

        hasLiked = false;
        likesCount -= 1;

        syncLikesLayout();

        if (likesParentLayout != null) {
            unlikeBtn.setEnabled(true);
        }
    }

    public Response.ErrorListener getUnlikeErrorListener() {
        return new VolleyHelper.GenericErrorListener(context) {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                onUnlikeError();
            }
        };
    }

    public void onUnlikeError() {
        waitingResponse = false;

        if (likesParentLayout != null) {
            unlikeBtn.setEnabled(true);
        }
    }

    /**
     * The inflated bar is attached to likesParentLayout, and the three buttons are looked up in
     * it. This must happen before like(), unlike() or syncLikesLayout use the buttons;
     * setLikesLayoutParent alone does not build them.
     */
    public void buildLikesLayout() {
        likeLayout = ((BaseActivity)context).getLayoutInflater().inflate(R.layout.layout_likes, null);

        likesParentLayout.addView(likeLayout);

        likeBtn = (Button) likeLayout.findViewById(R.id.like_btn);
        unlikeBtn = (Button) likeLayout.findViewById(R.id.unlike_btn);
        likesCounterBtn = (Button) likeLayout.findViewById(R.id.likes_counter_btn);

        // Enables vector drawables from resources before the thumb icons are created and set on
        // the buttons.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
            /* Set vector thumbs icon */
        Drawable btnIcon = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_thumb_up_custom, null);
        likeBtn.setCompoundDrawablesWithIntrinsicBounds(btnIcon, null, null, null);

        btnIcon = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_thumb_down_custom, null);
        unlikeBtn.setCompoundDrawablesWithIntrinsicBounds(btnIcon, null, null, null);

        syncLikesLayout();
    }

    public void syncLikesLayout() {
        // Without a layout there are no buttons to sync.
        if (likesParentLayout == null) {
            return;
        }

        // Exactly one of like and unlike is visible at a time, chosen by hasLiked.
        if (hasLiked) {
            likeBtn.setVisibility(View.GONE);
            unlikeBtn.setVisibility(View.VISIBLE);
        } else {
            likeBtn.setVisibility(View.VISIBLE);
            unlikeBtn.setVisibility(View.GONE);
        }

        // The counter is shown only for a positive count, so zero likes hide it.
        if (likesCount > 0) {
            likesCounterBtn.setVisibility(View.VISIBLE);
            likesCounterBtn.setText(likesCount+"");
        } else {
            likesCounterBtn.setVisibility(View.GONE);
        }

        // Listeners are bound again on every sync; setOnClickListener replaces the earlier ones,
        // so each button keeps a single handler.
        setLikesLayoutListeners();
    }

    public void setLikesLayoutListeners() {
        likeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                like();
            }
        });
        unlikeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unlike();
            }
        });
        likesCounterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLikedByListing();
            }
        });
    }

    /**
     * Opens the listing with the same entity_type and entity_id keys that the API body uses.
     */
    public void showLikedByListing() {
        Intent llIntent = new Intent(context, LikesListingActivity.class);
        llIntent.putExtra("entity_type", likeEntityType);
        llIntent.putExtra("entity_id", likeEntityId);

        context.startActivity(llIntent);
    }

    /**
     * Builds {"entity_type": ..., "entity_id": ...}. If a JSONException occurs, it shows a toast
     * and returns null, and callers skip the request.
     */
    private JSONObject getEntityJson() {
        JSONObject json = null;

        try {
            json = new JSONObject();

            json.put("entity_type", this.likeEntityType);
            json.put("entity_id", this.likeEntityId);
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(context, "An unexpected error has occurred", Toast.LENGTH_SHORT).show();
            json = null;
        }

        return json;
    }

    public void setHasLiked(boolean liked) { this.hasLiked = liked; }

    public void setLikesCount(int count) { this.likesCount = count; }

    public void setLikesLayoutParent(LinearLayout likesParentLayout) {
        this.likesParentLayout = likesParentLayout;
    }

    public boolean hasLiked() {
        return hasLiked;
    }

    public int getLikesCount() {
        return likesCount;
    }

    /**
     * The list is changed in place and also returned. A profile entity sets profileId, a page sets
     * pageId, and any other type adds a Like with neither id set.
     */
    public static List<Like> addCurrentEntityToLikes(List<Like> likes) {
        ActionEntity currentEntity = ConstantValuesHelper.getCurrentEntity();
        Like like = new Like();

        if (currentEntity.getEntityType().equals("profile")) {
            like.setProfileId(currentEntity.getId());
        } else if (currentEntity.getEntityType().equals("page")) {
            like.setPageId(currentEntity.getId());
        }

        likes.add(like);

        return likes;
    }

    /**
     * An entry matches when the current entity's id equals its profileId (for a profile) or its
     * pageId (for a page). Matches are removed from the given list in place.
     */
    public static List<Like> removeWithCurrentEntityFromLikes(List<Like> likes) {
        ActionEntity currentEntity = ConstantValuesHelper.getCurrentEntity();

        for(int i=0; i<likes.size(); i++) {
            if (( currentEntity.getEntityType().equals("profile") && currentEntity.getId() == likes.get(i).getProfileId() ) ||
                    ( currentEntity.getEntityType().equals("page") && currentEntity.getId() == likes.get(i).getPageId() ))
            {
                likes.remove(i);
            }
        }

        return likes;
    }
}
