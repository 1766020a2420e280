/*
 * Binds each ActivityItem in a shared list to a card_activity card, using ActivityTemplate.create
 * to turn the item into a summary, a content view, a photo, a date and like data. onBindViewHolder
 * collapses the card when there is no template or the template asks to be hidden. Otherwise it
 * wires likes through LikesHelper, a comment button and card tap for "post" items, and an options
 * button that leads through two dialogs to deletion. The list passed to the constructor is held by
 * reference and changed in place: like callbacks replace entries, and a successful delete removes
 * one and then calls notifyDataSetChanged. Deletes go through one VolleyHelper built per adapter
 * against the base API URL.
 */
package com.telsafen.geoworld.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.activities.PostActivity;
import com.telsafen.geoworld.helpers.ConstantValuesHelper;
import com.telsafen.geoworld.helpers.Helper;
import com.telsafen.geoworld.helpers.LikesHelper;
import com.telsafen.geoworld.helpers.VolleyHelper;
import com.telsafen.geoworld.models.ActionEntity;
import com.telsafen.geoworld.models.ActivityItem;
import com.telsafen.geoworld.models.Like;
import com.telsafen.geoworld.models.User;
import com.telsafen.geoworld.models.activity_templates.ActivityTemplate;
import com.squareup.picasso.Picasso;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.List;

import org.json.JSONObject;

public class ActivityAdapter extends RecyclerView.Adapter<ActivityAdapter.MyViewHolder> {

    private Context mContext;
    /**
     * Assigned by reference, so the like and delete callbacks below change the caller's own list,
     * not a copy.
     */
    private List<ActivityItem> activityItems;
    private Fragment fragment;
    /**
     * Built once in the constructor, so every delete request from this adapter shares the same
     * helper and base URL.
     */
    private final VolleyHelper volley;

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView timestamp, text;
        public ImageView profilePicture;
        public Button commentButton;
        public ImageButton optionsButton;
        public LinearLayout likesParentLayout, activityContentLayout, actionsLayout;
        public CardView cardView;

        public MyViewHolder(View view) {
            super(view);
            timestamp = (TextView) view.findViewById(R.id.timestamp);
            text = (TextView) view.findViewById(R.id.text);
            profilePicture = (ImageView) view.findViewById(R.id.profile_picture);
            commentButton = (Button) view.findViewById(R.id.comment_btn);
            optionsButton = (ImageButton) view.findViewById(R.id.options_btn);
            likesParentLayout = (LinearLayout) view.findViewById(R.id.likes_parent_layout);
            activityContentLayout = (LinearLayout) view.findViewById(R.id.activity_content);
            actionsLayout = (LinearLayout) view.findViewById(R.id.actions_layout);

            // itemView is the same view passed to super, so this lookup resolves the same way as
            // the ones above.
            cardView = (CardView) itemView.findViewById(R.id.activity_card_view);
        }
    }

    public ActivityAdapter(Context mContext, List<ActivityItem> activityItems, Fragment fragment) {
        this.mContext = mContext;
        this.activityItems = activityItems;
        this.fragment = fragment;

        volley = new VolleyHelper(mContext, ConstantValuesHelper.getBaseApiUrl());
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_activity, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final ActivityItem activityItem = activityItems.get(position);
        // Records the bind-time adapter position on the card as its tag.
        holder.cardView.setTag(position);
        final ActivityTemplate template = ActivityTemplate.create(mContext, activityItem);

        // Holders are recycled, so a collapsed card must be made VISIBLE again on the next bind;
        // the early return leaves every other view in this holder untouched for hidden items.
        if (template == null || template.hideItem()) {
            holder.cardView.setVisibility(View.GONE);
            return;
        }
        holder.cardView.setVisibility(View.VISIBLE);

        // Cleared on every bind because a recycled holder may still hold like views from its
        // previous item; LikesHelper is given this layout to fill.
        holder.likesParentLayout.removeAllViews();
        // The LikesHelper is not stored anywhere; it gets the layout, whether the current entity
        // has already liked the item, the like count, and the entity type and id. Its overridden
        // callbacks keep the template and the shared list in step with each like or unlike.
        if (template.hasLikeFunctionality()) {
            // likes functionality
            new LikesHelper(mContext, holder.likesParentLayout, Like.currentEntityHasLiked(template.getLikes()),
                    template.getLikesCount(), template.getLikeEntityType(), template.getLikeEntityId()) {
                @Override
                public void onLikeSuccess() {
                    super.onLikeSuccess();
                    // The template updates its own like state before getActivityItem() is read, so
                    // the entry written back into the list already carries the new like.
                    template.entityLiked();
                    // This replaces the list entry of this item, wherever it is now.
                    activityItems.set(activityItems.indexOf(activityItem), template.getActivityItem());
                }

                @Override
                public void onUnlikeSuccess() {
                    super.onUnlikeSuccess();
                    template.entityUnliked();
                    // Same order as the like path: parent handling, then the template state, then
                    // the list entry found by indexOf at callback time.
                    activityItems.set(activityItems.indexOf(activityItem), template.getActivityItem());
                }
            };
            holder.likesParentLayout.setVisibility(View.VISIBLE);
        } else {
            holder.likesParentLayout.setVisibility(View.GONE);
        }

        // update card layout with activity content
        holder.text.setMovementMethod(LinkMovementMethod.getInstance());
        // A spannable buffer together with LinkMovementMethod lets links inside the summary
        // respond to taps.
        holder.text.setText(template.getSummary(), TextView.BufferType.SPANNABLE);

        // The template's content view replaces what activityContentLayout held.
        holder.activityContentLayout.removeAllViews();
        holder.activityContentLayout.addView(template.getContent());

        //profile pic layout
        if (template.getActivityPhoto() != null) {
            // A 45 dp square, converted to pixels by Helper.dpToPx, so the photo is sized to match
            // the screen density.
            int dimension = Helper.dpToPx(mContext, 45);
            Picasso.with(mContext).load(Uri.parse(template.getActivityPhoto()))
                    .resize(dimension, dimension).into(holder.profilePicture);
        } else {
            // With no photo, any pending Picasso load into this recycled ImageView is cancelled
            // and the image cleared, so the previous item's picture cannot show or arrive late.
            Picasso.with(mContext).cancelRequest(holder.profilePicture);
            holder.profilePicture.setImageDrawable(null);
        }

        holder.profilePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                template.openActivityActorProfile();
            }
        });


        // Formatting timestamp
        holder.timestamp.setText(template.getDate());


        // Displaying actions buttons
        if (!activityItem.getActionType().equals("post")) {
            // Every action type other than "post" hides the button, and getActionType() must not
            // be null because equals is called on it.
            holder.commentButton.setVisibility(View.GONE);
        } else {
            holder.commentButton.setVisibility(View.VISIBLE);
            holder.commentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The entity id goes as a String extra under "id" with "commentable" true; the
                    // card tap below sends the same id without that flag.
                    mContext.startActivity(new Intent(mContext, PostActivity.class)
                            .putExtra("id", String.valueOf(activityItem.getEntityId()))
                            .putExtra("commentable", true));
                }
            });
        }

        /**
         * Click listener to redirect user to the source post
         */
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps on non-post cards do nothing, but the listener is still set on each bind,
                // replacing the one left by the holder's previous item.
                if (activityItem.getActionType().equals("post")) {
                    // if the user tapped just any activity item, redirect to its source (entity post)
                    mContext.startActivity(new Intent(mContext, PostActivity.class)
                            .putExtra("id", String.valueOf(activityItem.getEntityId())));
                }
            }
        });

        ActionEntity currentEntity = ConstantValuesHelper.getCurrentEntity();
        // For "group_joined" the entity id is itself the group; other types use the item's group
        // id. For example, a "group_joined" item with entity id 7 checks admin rights for group 7.
        int groupId = activityItem.getActionType().equals("group_joined") ? activityItem.getEntityId() : activityItem.getGroupId();
        // Ordinary delete rights count only outside any group (groupId 0); inside a group, only
        // administrators of that group get the button.
        boolean canDelete = groupId == 0 && currentEntity.canDeleteActivity(activityItem);
        boolean isGroupAdmin = User.getInstance().getGroupsAdministeredIds().contains(groupId);

        //visibility of optionsButton
        if (canDelete || isGroupAdmin) {
            holder.optionsButton.setVisibility(View.VISIBLE);
            holder.optionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    final String title = "Are you sure you want to delete this activity item?";

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

                    // set dialog message
                    alertDialogBuilder.setCancelable(true);
                    // DELETE dismisses this first dialog and opens a second confirmation through
                    // Helper.showConfirmDialog; the request is sent only from that second dialog's
                    // callback.
                    alertDialogBuilder.setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            Helper.showConfirmDialog(mContext, title, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    deleteActivity(activityItem);
                                }
                            });

                        }
                    });

                    // CANCEL just cancels the dialog; setCancelable(true) above also lets back or
                    // an outside tap close it.
                    alertDialogBuilder.setNeutralButton("CANCEL",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    // create alert dialog
                    AlertDialog alertDialog = alertDialogBuilder.create();

                    // show it
                    alertDialog.show();

                }
            });
        } else {
            holder.optionsButton.setVisibility(View.GONE);
        }

        // This check must come after the likes, options and comment visibilities are all set in
        // this bind, because it reads them; the row collapses only when none of the three is
        // VISIBLE.
        if (holder.likesParentLayout.getVisibility() != View.VISIBLE
                && holder.optionsButton.getVisibility() != View.VISIBLE
                && holder.commentButton.getVisibility() != View.VISIBLE) {
            // hide the actions layout if all child elements are not visible
            holder.actionsLayout.setVisibility(View.GONE);
        } else {
            holder.actionsLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Posts to activities/{id}/delete with no body. On success it shows a Crouton, which needs
     * mContext to be an Activity, removes the item from the shared list and redraws every row with
     * notifyDataSetChanged. Errors go to the generic listener and leave the list as it was.
     */
    private void deleteActivity(final ActivityItem activityItem) {
        volley.post("activities/" + activityItem.getId() + "/delete", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Crouton.makeText((Activity) mContext, "Activity deleted", Style.CONFIRM).show();
                activityItems.remove(activityItem);
                notifyDataSetChanged();
            }
        }, VolleyHelper.getGenericErrorListener(mContext));
    }

    @Override
    public int getItemCount() {
        // Counts every item, including those whose cards are collapsed in onBindViewHolder, so
        // hidden items still take a row position.
        return activityItems.size();
    }
}
