/*
 * Lists groups and shows one action button per card, chosen from how the acting profile or page
 * relates to the group: options for a profile that is an admin, leave for a member, pending for a
 * request awaiting approval, and join otherwise. The constructor builds a JSON body naming the
 * acting entity, which is sent with join and leave requests. Buttons lead through confirmation or
 * option dialogs to handleAction, which opens the edit form, joins or leaves. On success the group
 * id lists on the Page or the User singleton are updated, the current entity is read again, the
 * card's buttons are switched and a Crouton is shown, which requires the context to be an
 * Activity.
 */
package com.telsafen.geoworld.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.activities.GroupActivity;
import com.telsafen.geoworld.activities.GroupAdminsEditActivity;
import com.telsafen.geoworld.activities.GroupFormActivity;
import com.telsafen.geoworld.helpers.ConstantValuesHelper;
import com.telsafen.geoworld.helpers.Helper;
import com.telsafen.geoworld.helpers.VolleyHelper;
import com.telsafen.geoworld.models.ActionEntity;
import com.telsafen.geoworld.models.Group;
import com.telsafen.geoworld.models.Page;
import com.telsafen.geoworld.models.Profile;
import com.telsafen.geoworld.models.User;
import com.telsafen.geoworld.models.enums.GroupAction;
import com.telsafen.geoworld.models.enums.Mode;
import com.squareup.picasso.Picasso;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows list of group affiliated to the profile or page
 */

public class GroupsAdapter extends RecyclerView.Adapter<GroupsAdapter.MyViewHolder> implements Serializable {

    private Context mContext;
    private List<Group> groups;
    /**
     * Acting entity. A Profile uses the User singleton for membership checks; anything else is
     * cast to Page.
     */
    private ActionEntity currentEntity;
    /**
     * Request body holding the acting entity's id, built once in the constructor and reused for
     * every join and leave.
     */
    private JSONObject currentEntityIdJson = null;
    /**
     * Created once and shared by all join and leave requests from this adapter.
     */
    private final VolleyHelper volley;

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView name, info, type;
        public ImageView image;
        public ImageButton groupOptionsBtn, joinGroupBtn, leaveGroupBtn, pendingBtn;
        public CardView cardView;


        public MyViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.group_name);
            info = view.findViewById(R.id.group_info_label);
            type = view.findViewById(R.id.group_membership_type_label);
            image = view.findViewById(R.id.group_image);
            groupOptionsBtn = view.findViewById(R.id.group_options_btn);
            joinGroupBtn = view.findViewById(R.id.group_join_btn);
            leaveGroupBtn = view.findViewById(R.id.group_leave_btn);
            pendingBtn = view.findViewById(R.id.group_pending_btn);
            cardView = itemView.findViewById(R.id.group_card_view);
        }
    }


    public GroupsAdapter(Context mContext, List<Group> groups, ActionEntity entity) {
        this.mContext = mContext;
        this.groups = groups;
        this.currentEntity = entity;

        volley = new VolleyHelper(mContext, ConstantValuesHelper.getBaseApiUrl());

        try {
            // request body identifying the acting profile or page
            currentEntityIdJson = new JSONObject();
            // Only a Profile is sent as profile_id; every other entity type is sent as page_id.
            if(entity instanceof Profile) {
                currentEntityIdJson.put("profile_id", entity.getId());
            } else {
                currentEntityIdJson.put("page_id", entity.getId());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(mContext, "An unexpected error has occurred", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_group, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        final Group group = groups.get(position);
        holder.cardView.setTag(position); // sets group index to the card_view

        holder.name.setText(group.getName());
        // Shows the group's membership text as returned by the model.
        holder.type.setText(group.getMembership());
        // For a group with 42 members this shows Members: 42.
        String info = "Members: "+group.getTotalMembers();
        holder.info.setText(info);

        // When there is no photo, the pending load is cancelled and the image cleared, so a
        // recycled card cannot later receive another group's picture.
        if(group.getPhotoUrl() != null) {
            Picasso.with(mContext).load(Uri.parse(group.getPhotoUrl())).into(holder.image);
        } else {
            Picasso.with(mContext).cancelRequest(holder.image);
            holder.image.setImageDrawable(null);
        }


        // The whole group is passed to GroupActivity as a Serializable extra under the key group.
        View.OnClickListener groupVisitListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("group", group);
                mContext.startActivity(
                        new Intent(mContext, GroupActivity.class)
                                .putExtras(bundle)
                );
            }
        };
        holder.image.setOnClickListener(groupVisitListener);
        holder.name.setOnClickListener(groupVisitListener);

        /* Configure button*/
        holder.groupOptionsBtn.setVisibility(View.GONE);
        holder.joinGroupBtn.setVisibility(View.GONE);
        holder.leaveGroupBtn.setVisibility(View.GONE);
        holder.pendingBtn.setVisibility(View.GONE);
        // All four buttons are hidden first, and exactly one is made visible below. For a profile,
        // the User singleton is checked with admin first, so an admin sees the options button even
        // when also a member. A page has no admin branch, so it never sees the options button.
        if(currentEntity instanceof Profile) {
            User user = User.getInstance();
            if (user.isAdminOf(group)) {
                holder.groupOptionsBtn.setVisibility(View.VISIBLE);
            } else if (user.isMemberOf(group)) {
                holder.leaveGroupBtn.setVisibility(View.VISIBLE);
            } else if (user.isPendingMemberOf(group)) {
                holder.pendingBtn.setVisibility(View.VISIBLE);
            } else {
                holder.joinGroupBtn.setVisibility(View.VISIBLE);
            }
        } else {
            Page page = (Page) currentEntity;

            if(page.isMemberOf(group)) {
                holder.leaveGroupBtn.setVisibility(View.VISIBLE);
            } else if(page.isPendingMemberOf(group)){
                holder.pendingBtn.setVisibility(View.VISIBLE);
            } else {
                holder.joinGroupBtn.setVisibility(View.VISIBLE);
            }
        }

        // The dialog has three buttons: ADMINS opens GroupAdminsEditActivity with a group_id
        // extra, EDIT goes through handleAction, and CANCEL only closes the dialog.
        holder.groupOptionsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setCancelable(true);
                builder.setPositiveButton(
                        "ADMINS",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                mContext.startActivity(new Intent(mContext, GroupAdminsEditActivity.class)
                                        .putExtra("group_id", group.getId())
                                );
                            }
                        }
                );
                builder.setNegativeButton(
                        "EDIT",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                handleAction(group, GroupAction.EDIT, holder);
                            }
                        }
                );
                builder.setNeutralButton("CANCEL",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }
                );
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        holder.joinGroupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Helper.showConfirmDialog(mContext, "Are you sure you want to join this group?",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handleAction(group, GroupAction.JOIN, holder);
                        }
                    }
                );
            }
        });

        holder.leaveGroupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Helper.showConfirmDialog(mContext, "Are you sure you want to leave this group?",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handleAction(group, GroupAction.LEAVE, holder);
                            }
                        }
                );
            }
        });

        // Withdrawing a pending request reuses LEAVE, which posts to the same membership removal
        // endpoint used for leaving.
        holder.pendingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Helper.showConfirmDialog(mContext, "Are you sure you want to remove group join request?",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handleAction(group, GroupAction.LEAVE, holder);
                            }
                        }
                );
            }
        });

    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    /**
     * Builds a confirm dialog with this adapter's context. Cancel has no listener and only closes
     * the dialog; the given listener runs only for Yes.
     */
    public void showConfirmDialog(String msg, final DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(mContext)
                .setTitle("GeoWorld")
                .setMessage(msg)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Yes", listener)
                .create()
                .show();
    }

    /**
     * Routes EDIT, JOIN and LEAVE to their methods; any other GroupAction only shows a toast
     * naming the action's key.
     */
    private void handleAction(final Group group, GroupAction action, final MyViewHolder holder) {
        if(action == GroupAction.EDIT) {
            // only admin user can be here
            editGroup(group);
        } else if(action == GroupAction.JOIN) {
            joinGroup(group, holder);
        } else if(action == GroupAction.LEAVE) {
            leaveGroup(group, holder);
        } else  {
            Toast.makeText(
                    mContext,
                    "Action for action " + action.getKey() + " cannot be done",
                    Toast.LENGTH_SHORT
            ).show();
        }
    }

    /**
     * Opens the group form in edit mode, passing the group and Mode.EDIT as Serializable extras.
     */
    private void editGroup(final Group group) {
        Bundle args = new Bundle();
        args.putSerializable("group", group);
        args.putSerializable("mode", Mode.EDIT);
        mContext.startActivity(
                new Intent(mContext, GroupFormActivity.class)
                        .putExtras(args)
        );
    }

    /**
     * Posts the acting entity's id body to groups/{id}/join. On success the join button is hidden
     * and the group is recorded as joined or pending.
     */
    private void joinGroup(final Group group, final MyViewHolder holder) {
        volley.post("groups/"+group.getId()+"/join", currentEntityIdJson, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                holder.joinGroupBtn.setVisibility(View.GONE);

                String msg;
                GroupActivity.GroupIdType idType;
                // An open group counts as joined at once and shows the leave button. Any other
                // group is recorded as pending and shows the pending button, which lets the user
                // withdraw the request.
                if(group.isOpen()) {
                    msg = "Membership Accepted";
                    idType = GroupActivity.GroupIdType.JOINED;
                    holder.leaveGroupBtn.setVisibility(View.VISIBLE);
                } else {
                    msg = "Membership Pending";
                    idType = GroupActivity.GroupIdType.PENDING;
                    holder.pendingBtn.setVisibility(View.VISIBLE);
                }

                // Records the group in the acting entity's list for the chosen type; leave calls
                // the same method with true to take it out again.
                if(currentEntity instanceof Page) {
                    ((Page) currentEntity).updateGroupIds(group, idType, false);
                } else {
                    User.getInstance().updateGroupIds(group, idType, false);
                }

                // The current entity is read again after the update so that later binds use the
                // value held by ConstantValuesHelper.
                currentEntity = ConstantValuesHelper.getCurrentEntity();
                Crouton.makeText((Activity) mContext, msg, Style.CONFIRM).show();
            }
        }, VolleyHelper.getGenericErrorListener(mContext));
    }

    /**
     * Posts to groups/{id}/membership/remove. This serves both leaving a joined group and
     * withdrawing a pending request.
     */
    private void leaveGroup(final Group group, final MyViewHolder holder) {
        volley.post("groups/" + group.getId() + "/membership/remove", currentEntityIdJson, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // update group state on current entity (page or profile)
                if(currentEntity instanceof Page) {
                    ((Page) currentEntity).updateGroupIds(group, GroupActivity.GroupIdType.JOINED, true);
                    ((Page) currentEntity).updateGroupIds(group, GroupActivity.GroupIdType.PENDING, true);
                } else {
                    // Both the joined and pending lists are cleared for this group, because the
                    // same call handles either state.
                    User.getInstance().updateGroupIds(group, GroupActivity.GroupIdType.JOINED, true);
                    User.getInstance().updateGroupIds(group, GroupActivity.GroupIdType.PENDING, true);
                }

                currentEntity = ConstantValuesHelper.getCurrentEntity();
                // The card goes back to the join state whichever button started the request.
                holder.leaveGroupBtn.setVisibility(View.GONE);
                holder.pendingBtn.setVisibility(View.GONE);
                holder.joinGroupBtn.setVisibility(View.VISIBLE);
                Crouton.makeText((Activity) mContext, "Removal successful", Style.CONFIRM).show();
            }
        }, VolleyHelper.getGenericErrorListener(mContext));

    }
}
