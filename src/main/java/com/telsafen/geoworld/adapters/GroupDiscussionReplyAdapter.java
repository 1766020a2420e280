/*
 * Shows the replies to a group discussion as cards, each with the poster's name and image, an
 * optional intro, a date with an edit marker, and the reply HTML drawn in a WebView after a CSS
 * string built in the constructor. On each bind the adapter checks whether the current entity may
 * act on the reply. The author of the reply gets Delete and Edit, and the discussion's poster gets
 * Delete, but only when the three-argument constructor supplied the discussion. Delete asks for
 * confirmation, then deleteReply posts to the API; on success it removes the row and sets a flag
 * that the owning screen can read through repliesAreAltered().
 */
package com.telsafen.geoworld.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.activities.BaseActivity;
import com.telsafen.geoworld.activities.GroupDiscussionReplyActivity;
import com.telsafen.geoworld.activities.PageActivity;
import com.telsafen.geoworld.activities.ProfileActivity;
import com.telsafen.geoworld.helpers.ConstantValuesHelper;
import com.telsafen.geoworld.helpers.Helper;
import com.telsafen.geoworld.helpers.VolleyHelper;
import com.telsafen.geoworld.models.ActionEntity;
import com.telsafen.geoworld.models.GroupDiscussion;
import com.telsafen.geoworld.models.GroupDiscussionReply;
import com.telsafen.geoworld.models.Page;
import com.telsafen.geoworld.models.Profile;
import com.telsafen.geoworld.models.User;
import com.squareup.picasso.Picasso;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.List;

import org.json.JSONObject;

public class GroupDiscussionReplyAdapter extends RecyclerView.Adapter<GroupDiscussionReplyAdapter.MyViewHolder> {
    /**
     * Placed in front of each reply's HTML so every WebView gets the same styling.
     */
    private String CSS      = "";
    private List<GroupDiscussionReply> replies;
    private Context                    mContext;
    VolleyHelper     volley;
    private RecyclerView mRecyclerView;
    /**
     * Set to true only after a delete succeeds and never set back to false.
     */
    private boolean      repliesAreAltered  = false;
    /**
     * Stays null with the two-argument constructor, so the discussion-poster check is skipped and
     * only authors see the options button.
     */
    private GroupDiscussion groupDiscussion = null;

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView    posterImage;
        public TextView     posterName;
        public TextView     posterIntro;
        public TextView     replyDate;
        public WebView      replyContent;
        public ImageButton  replyOptions;
        public CardView     cardView;
        public LinearLayout cardLayout;

        public MyViewHolder (View view) {
            super (view);
            posterImage  = (ImageView) view.findViewById (R.id.poster_image);
            posterName   = (TextView) view.findViewById (R.id.poster_name);
            posterIntro  = (TextView) view.findViewById (R.id.poster_intro);
            replyDate    = (TextView) view.findViewById (R.id.reply_date);
            replyContent = (WebView) view.findViewById (R.id.reply_content);
            replyOptions = (ImageButton) view.findViewById (R.id.reply_options_btn);
            cardView     = (CardView) view.findViewById (R.id.reply_card_view);
            cardLayout   = (LinearLayout) view.findViewById (R.id.card_layout);
        }
    }

    /**
     * mContext must be a BaseActivity, since it is cast to one here; deleteReply also casts it to
     * an Activity for the confirmation message.
     */
    public GroupDiscussionReplyAdapter (Context mContext, List<GroupDiscussionReply> replies) {
        this.mContext = mContext;
        this.replies  = replies;
        volley        = new VolleyHelper (mContext, ConstantValuesHelper.getBaseApiUrl ());
        CSS           = Helper.getCSS ((BaseActivity) mContext);
    }

    public GroupDiscussionReplyAdapter (Context mContext, List<GroupDiscussionReply> replies,
                                        GroupDiscussion groupDiscussion) {
        this.mContext         = mContext;
        this.replies          = replies;
        this.groupDiscussion  = groupDiscussion;
        volley                = new VolleyHelper (mContext, ConstantValuesHelper.getBaseApiUrl ());
        CSS                   = Helper.getCSS ((BaseActivity) mContext);
    }

    @Override
    public MyViewHolder onCreateViewHolder (ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from (parent.getContext ())
                .inflate (R.layout.card_group_discussion_reply, parent, false);

        return new MyViewHolder (itemView);
    }

    @Override
    public void onBindViewHolder (MyViewHolder holder, final int position) {
        final GroupDiscussionReply reply      = replies.get (position);
        holder.cardView.setTag (position);
        holder.posterName.setText (reply.getPosterName ());
        // Picasso loads the image asynchronously into the recycled ImageView.
        Picasso.with (mContext).load (reply.getPosterImageUrl ()).into (holder.posterImage);

        // Show the updated mark if the reply was edited after creation
        String updatedMark = " - Edited";
        // When the created and updated times match, the mark is cleared, so only an edited reply
        // gets " - Edited" after its date.
        if (reply.getCreatedAtDateTime ().isEqual (reply.getUpdatedAtDateTime ())) {
            updatedMark = "";
        }

        /**
         * Show background info if present
         */
        if (reply.getPosterIntro () != null) {
            holder.posterIntro.setVisibility (View.VISIBLE);
            holder.posterIntro.setText (reply.getPosterIntro ());
        } else {
            // GONE for a null intro keeps a recycled card from showing a previous poster's intro.
            holder.posterIntro.setVisibility (View.GONE);
        }

        // The date shown is always the updated time; the mark tells whether that differs from the
        // creation time.
        holder.replyDate.setText (reply.getUpdatedAtDateTime ().toString (ConstantValuesHelper.getDateFormat ()) + updatedMark);

        holder.replyContent.setVerticalScrollBarEnabled (false);
        holder.replyContent.setHorizontalScrollBarEnabled (false);
        holder.replyContent.setBackgroundColor (Color.TRANSPARENT);

        // The HTML has no base URL and is the CSS string joined to the reply text, loaded as
        // text/html in UTF-8.
        holder.replyContent.loadDataWithBaseURL (
                null,
                CSS + reply.getReply (),
                "text/html", "UTF-8", null);

        View.OnClickListener profileLinkListener = new View.OnClickListener () {
            @Override
            public void onClick (View view) {
                // Poster types other than INDIVIDUAL and PAGE make the name and image taps do
                // nothing.
                if (reply.getPosterType () == GroupDiscussionReply.Type.INDIVIDUAL) {
                    mContext.startActivity (new Intent (mContext, ProfileActivity.class)
                            .putExtra ("userId", reply.getPosterId ()));
                } else if (reply.getPosterType () == GroupDiscussionReply.Type.PAGE) {
                    mContext.startActivity (new Intent (mContext, PageActivity.class)
                            .putExtra ("pageId", reply.getPosterId ()));
                }
            }
        };

        holder.posterName.setOnClickListener (profileLinkListener);
        holder.posterImage.setOnClickListener (profileLinkListener);


        /**
         * Show replyOptions to the reply poster or the group discussion poster.
         */
        ActionEntity currentEntity = ConstantValuesHelper.getCurrentEntity ();
        int respId = reply.getPosterId ();
        boolean resIsProfile = reply.getPosterType () == GroupDiscussionReply.Type.INDIVIDUAL;
        boolean resIsPage    = reply.getPosterType () == GroupDiscussionReply.Type.PAGE;
        // A reply counts as the user's own only when both the entity kind and the id match, so a
        // profile and a page that share a numeric id do not match each other.
        final boolean isOwnReply = (currentEntity instanceof Profile && resIsProfile && ((Profile) currentEntity).getId () == respId)
                                || (currentEntity instanceof Page && resIsPage && ((Page) currentEntity).getId () == respId);
        // The options button shows for the reply's author or the discussion's poster; the else
        // branch hides it again on recycled cards.
        if (isOwnReply || (groupDiscussion != null && groupDiscussion.currentEntityIsPoster ())) {
            holder.replyOptions.setVisibility (View.VISIBLE);
            holder.replyOptions.setOnClickListener (new View.OnClickListener () {
                @Override
                public void onClick (View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder (mContext);
                    builder.setCancelable (true);
                    // DELETE does not act at once; it closes this dialog and opens a second
                    // confirmation dialog.
                    builder.setPositiveButton ("DELETE", new DialogInterface.OnClickListener () {
                        @Override
                        public void onClick (DialogInterface dialog, int id) {
                            dialog.dismiss ();
                            Helper.showConfirmDialog (mContext,
                                    "Are you sure you want to delete this reply?",
                                    new DialogInterface.OnClickListener () {
                                        @Override
                                        public void onClick (DialogInterface dialogInterface, int which) {
                                            // Uses the position captured when this card was bound
                                            // to find the reply to delete.
                                            deleteReply (position);
                                        }
                                    });
                        }
                    });

                    /**
                     * Show edit option if reply belongs to user
                     */
                    if (isOwnReply) {
                        // Only the author gets EDIT; the reply goes in the intent, and request
                        // code 105 is sent back to the hosting BaseActivity.
                        builder.setNegativeButton ("EDIT", new DialogInterface.OnClickListener () {
                            @Override
                            public void onClick (DialogInterface dialog, int id) {
                                dialog.dismiss ();
                                Intent editReplyIntent = new Intent (mContext,
                                        GroupDiscussionReplyActivity.class);
                                editReplyIntent.putExtra ("action_type", "edit");
                                editReplyIntent.putExtra ("reply", reply);
                                ((BaseActivity) mContext).startActivityForResult (editReplyIntent, 105);
                            }
                        });
                    }

                    builder.setNeutralButton ("CANCEL", new DialogInterface.OnClickListener () {
                        @Override
                        public void onClick (DialogInterface dialog, int id) {
                            // cancel() closes the dialog and changes nothing.
                            dialog.cancel ();
                        }
                    });

                    AlertDialog alertDialog = builder.create ();
                    alertDialog.show ();
                }
            });
        } else {
            holder.replyOptions.setVisibility (View.GONE);
        }
    }

    @Override
    public int getItemCount () {
        return replies.size ();
    }

    /**
     * Posts with a null body to a path built from the reply id and the current user id; for
     * example reply 42 and user 7 give "group-discussion-replies/42/user/7/delete". On success it
     * shows a confirmation message, removes the item at position, redraws the whole list and sets
     * the altered flag. Errors go to the generic listener, which leaves the list unchanged.
     */
    private void deleteReply (final int position) {
        volley.post ("group-discussion-replies/" + replies.get (position).getId ()
                        + "/user/" + User.getInstance ().getId () + "/delete",
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse (JSONObject response) {
                        Crouton.makeText ((Activity) mContext,
                                "Reply deleted", Style.CONFIRM).show ();
                        replies.remove (position);
                        notifyDataSetChanged ();
                        repliesAreAltered = true;
                    }
                },
                VolleyHelper.getGenericErrorListener (mContext)
        );
    }

    @Override
    public void onAttachedToRecyclerView (RecyclerView recyclerView) {
        super.onAttachedToRecyclerView (recyclerView);
        // Stores the RecyclerView this adapter is attached to, after the base class has handled
        // the attach.
        mRecyclerView = recyclerView;
    }

    /**
     * Reports whether at least one reply was deleted through this adapter, so the caller can
     * decide whether to refresh its own data.
     */
    public boolean repliesAreAltered () {
        return repliesAreAltered;
    }
}
