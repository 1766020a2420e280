/*
 * Binds a group's membership entries into cards, showing accept and reject buttons for pending
 * entries and a remove button for every other status. Each button first asks for confirmation
 * through Helper.showConfirmDialog, then posts to the groups API using the stored group id and the
 * member's profile_id or page_id. The success listener changes the shared memberships list or the
 * entry's status, refreshes the row and shows a confirmation message. That message is shown by
 * casting the context to GroupMembershipManagementActivity, so the adapter must be created with
 * that activity as its context.
 */
package com.telsafen.geoworld.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.activities.GroupMembershipManagementActivity;
import com.telsafen.geoworld.activities.PageActivity;
import com.telsafen.geoworld.activities.ProfileActivity;
import com.telsafen.geoworld.helpers.ConstantValuesHelper;
import com.telsafen.geoworld.helpers.Helper;
import com.telsafen.geoworld.helpers.VolleyHelper;
import com.telsafen.geoworld.models.GroupMembership;
import com.squareup.picasso.Picasso;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.List;

import org.json.JSONObject;

/**
 * Displays Membership entry
 */

public class GroupMembershipAdapter extends RecyclerView.Adapter<GroupMembershipAdapter.MyViewHolder> {

    /**
     * Used for image loading, starting activities and confirm dialogs, and cast to
     * GroupMembershipManagementActivity when a request succeeds.
     */
    private Context mContext;
    /**
     * Held by reference, not copied; remove and reject delete entries from it, so the caller's
     * list changes as well.
     */
    private List<GroupMembership> memberships;
    /**
     * Group whose memberships are shown; every request path starts with groups/ followed by this
     * id.
     */
    int groupId;

    /**
     * Caches the card's child views once per inflated card, so binding does not search the view
     * tree again.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView name, intro;
        public ImageView image;
        public ImageButton membershipRemoveBtn, membershipAcceptBtn, membershipRejectBtn;
        public CardView cardView;
        public LinearLayout membershipActionLayout;

        public MyViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.contact_membership_name);
            intro = view.findViewById(R.id.contact_membership_intro);
            image = view.findViewById(R.id.contact_image);
            membershipRemoveBtn = view.findViewById(R.id.membership_remove_btn);
            membershipAcceptBtn = view.findViewById(R.id.membership_accept_btn);
            membershipRejectBtn = view.findViewById(R.id.membership_reject_btn);
            // itemView is the same view passed to super, so this lookup matches the others.
            cardView = itemView.findViewById(R.id.group_membership_card_view);
            membershipActionLayout = view.findViewById(R.id.membership_actions_layout);
        }
    }


    public GroupMembershipAdapter(Context mContext, List<GroupMembership> memberships, int groupId) {
        this.mContext = mContext;
        this.memberships = memberships;
        this.groupId = groupId;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the card itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_group_membership, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // Listeners below capture this membership object rather than the position, so a later
        // action still targets the entry that was bound.
        final GroupMembership membership = memberships.get(position);
        holder.cardView.setTag(position);

        holder.name.setText(membership.getName());
        // Image and intro are only set when present; a null URL shows the default picture and a
        // null intro clears the text, so a rebound row keeps nothing of the previous member.
        if(membership.getImageUrl() != null) {
            Picasso.with(mContext).load(Uri.parse(membership.getImageUrl()))
                .into(holder.image);
        } else {
            Picasso.with(mContext).cancelRequest(holder.image);
            holder.image.setImageResource(R.mipmap.profile_default);
        }

        if(membership.getIntro() != null) {
            holder.intro.setText(membership.getIntro());
        } else {
            holder.intro.setText("");
        }

        // Individuals open ProfileActivity with a userId extra; any other entity type opens
        // PageActivity with a pageId extra, both using the entity id.
        View.OnClickListener profileListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(membership.getEntityType().equals("individual")) {
                    mContext.startActivity(new Intent(mContext, ProfileActivity.class)
                            .putExtra("userId", membership.getEntityId()));
                } else {
                    mContext.startActivity(new Intent(mContext, PageActivity.class)
                            .putExtra("pageId", membership.getEntityId()));
                }
            }
        };

        holder.image.setOnClickListener(profileListener);
        holder.name.setOnClickListener(profileListener);

        // Both branches set all three buttons, so a recycled card never keeps the buttons of the
        // entry it showed before.
        if(membership.getStatus().equals("pending")) {
            holder.membershipAcceptBtn.setVisibility(View.VISIBLE);
            holder.membershipRejectBtn.setVisibility(View.VISIBLE);
            holder.membershipRemoveBtn.setVisibility(View.GONE);
        } else {
            holder.membershipAcceptBtn.setVisibility(View.GONE);
            holder.membershipRejectBtn.setVisibility(View.GONE);
            holder.membershipRemoveBtn.setVisibility(View.VISIBLE);
        }

        // The request runs only from the dialog's confirm listener, so dismissing the dialog sends
        // nothing.
        holder.membershipAcceptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Helper.showConfirmDialog(mContext, "Are you sure you want to add this member to the group?",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                acceptMembership(membership, holder);
                            }
                        }
                );
            }
        });

        holder.membershipRemoveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Helper.showConfirmDialog(mContext, "Are you sure you want to remove this member from the group?",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                removeMembership(membership, holder);
                            }
                        }
                );
            }
        });

        holder.membershipRejectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Helper.showConfirmDialog(mContext, "Are you sure you want to reject this member from joining the group?",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                rejectMembership(membership, holder);
                            }
                        }
                );
            }
        });
    }

    /**
     * Builds a query string for the member. For example, group 7 and an individual with entity id
     * 12 give groups/7/membership/update?status=accepted&profile_id=12. The request body is null.
     */
    private void acceptMembership(final GroupMembership membership, final MyViewHolder holder) {
        VolleyHelper volley = new VolleyHelper(mContext, ConstantValuesHelper.getBaseApiUrl());

        String param;
        if(membership.getEntityType().equals("individual")) {
            param = "profile_id=" + membership.getEntityId();
        } else {
            param = "page_id=" + membership.getEntityId();
        }

        volley.post("groups/"+groupId+"/membership/update?status=accepted&"+param, null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // change item layout
                    int position = holder.getAdapterPosition();
                    // The status is updated on the model so that the rebind triggered below picks
                    // the non-pending branch and shows only the remove button.
                    membership.setStatus("accepted");
                    holder.membershipAcceptBtn.setVisibility(View.GONE);
                    holder.membershipRejectBtn.setVisibility(View.GONE);
                    holder.membershipRemoveBtn.setVisibility(View.VISIBLE);
                    // Triggers onBindViewHolder again for this row, which redraws it from the
                    // updated model.
                    notifyItemChanged(position);

                    ((GroupMembershipManagementActivity) mContext).showCrouton(
                            "Member has been accepted to the group", Style.CONFIRM
                    );
                }
            }, VolleyHelper.getGenericErrorListener(mContext)
        );
    }

    /**
     * Posts to groups/{groupId}/membership/remove with profile_id or page_id in the query. For
     * example, a page with id 3 in group 7 gives groups/7/membership/remove?page_id=3.
     */
    private void removeMembership(final GroupMembership membership, final MyViewHolder holder) {
        VolleyHelper volley = new VolleyHelper(mContext, ConstantValuesHelper.getBaseApiUrl());


        String param;
        if(membership.getEntityType().equals("individual")) {
            param = "profile_id=" + membership.getEntityId();
        } else {
            param = "page_id=" + membership.getEntityId();
        }

        // The entry is dropped from the list only after the server succeeds; on failure the
        // generic error listener handles the response and the row stays.
        volley.post("groups/" + groupId + "/membership/remove?" + param, null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // change item layout
                    int position = memberships.indexOf(membership);
                    // Removing by object rather than by index finds the right entry even if the
                    // list shifted since bind; its index, not the holder's position (the holder may
                    // have been rebound meanwhile), is what is passed to notify.
                    memberships.remove(membership);
                    notifyItemRemoved(position);

                    ((GroupMembershipManagementActivity) mContext).showCrouton(
                            "Member has been removed from group", Style.CONFIRM
                    );
                }
            }, VolleyHelper.getGenericErrorListener(mContext)
        );
    }

    /**
     * Same parameters as accept but with status=rejected. On success the entry is removed from the
     * list, as for removal, rather than kept with a new status.
     */
    private void rejectMembership(final GroupMembership membership, final MyViewHolder holder) {
        VolleyHelper volley = new VolleyHelper(mContext, ConstantValuesHelper.getBaseApiUrl());
        String param;
        if(membership.getEntityType().equals("individual")) {
            param = "profile_id=" + membership.getEntityId();
        } else {
            param = "page_id=" + membership.getEntityId();
        }

        volley.post("groups/"+groupId+"/membership/update?status=rejected&"+param, null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // change item layout
                    int position = memberships.indexOf(membership);
                    memberships.remove(membership);
                    // Uses the index found before removal so the RecyclerView animates the row
                    // that was actually removed.
                    notifyItemRemoved(position);

                    ((GroupMembershipManagementActivity) mContext).showCrouton(
                            "Member request rejected from joining the group",
                            Style.CONFIRM
                    );
                }
            }, VolleyHelper.getGenericErrorListener(mContext)
        );
    }
    /**
     * Reads the shared list, so a removal is reflected in the count right away.
     */
    @Override
    public int getItemCount() {
        return memberships.size();
    }
}
