/*
 * Shows a list of group discussions as cards in a RecyclerView, each with a title, a reply count,
 * a "last action" line whose actor name can be tapped, and a date. onCreateViewHolder inflates the
 * card layout, MyViewHolder looks up its views once, and onBindViewHolder fills them for each
 * position from the list passed in. The adapter keeps that list by reference, so the caller's
 * later changes show once it notifies the adapter. Tapping the actor name opens that actor's
 * profile or page, and tapping the title opens the discussion screen for a result.
 */
package com.telsafen.geoworld.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telsafen.geoworld.R;
import com.telsafen.geoworld.activities.BaseActivity;
import com.telsafen.geoworld.activities.GroupDiscussionAndRepliesActivity;
import com.telsafen.geoworld.activities.PageActivity;
import com.telsafen.geoworld.activities.ProfileActivity;
import com.telsafen.geoworld.helpers.ConstantValuesHelper;
import com.telsafen.geoworld.models.GroupDiscussion;

import java.util.List;

public class GroupDiscussionAdapter extends RecyclerView.Adapter<GroupDiscussionAdapter.MyViewHolder> {
    private List<GroupDiscussion> groupDiscussions;
    private Context            mContext;
    private Fragment           fragment;

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView replyCount;
        public TextView lastAction;
        public TextView lastActionDate;
        public ImageView image;
        public CardView cardView;
        public LinearLayout groupDiscussionTitleLayout;

        public MyViewHolder (View view) {
            super (view);
            title                    = (TextView) view.findViewById (R.id.group_discussion_title);
            replyCount               = (TextView) view.findViewById (R.id.reply_count);
            lastAction               = (TextView) view.findViewById (R.id.last_action_text);
            lastActionDate           = (TextView) view.findViewById (R.id.last_action_date_text);
            image                    = (ImageView) view.findViewById (R.id.group_discussion_image);
            // itemView is set by super(view), so this is the same lookup as on the view argument.
            cardView                 = (CardView) itemView.findViewById (R.id.group_discussion_card_view);
            groupDiscussionTitleLayout = (LinearLayout) view.findViewById (R.id.group_discussion_title_layout);
        }
    }

    /**
     * fragment may be null, but then mContext must be a BaseActivity, because the title click
     * casts it to one to start the activity.
     */
    public GroupDiscussionAdapter (Context mContext, List<GroupDiscussion> groupDiscussions, Fragment fragment) {
        this.mContext = mContext;
        this.groupDiscussions = groupDiscussions;
        this.fragment = fragment;
    }

    @Override
    public MyViewHolder onCreateViewHolder (ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from (parent.getContext ())
                .inflate (R.layout.card_group_discussion, parent, false);

        return new MyViewHolder (itemView);
    }

    @Override
    public void onBindViewHolder (MyViewHolder holder, final int position) {
        final GroupDiscussion groupDiscussion = groupDiscussions.get (position);
        // The tag holds the adapter position this card was last bound to.
        holder.cardView.setTag (position);
        holder.title.setText (groupDiscussion.getTitle ());
        final int          replies    = groupDiscussion.getReplyCount ();
        if (replies > 0) {
            holder.replyCount.setVisibility (View.VISIBLE);
            // Builds the label from the count, so 1 gives "1 Reply" and 3 gives "3 Replies"; a
            // count of zero sets the view to GONE so a recycled card does not keep an older count.
            holder.replyCount.setText (groupDiscussion.getReplyCount () + (replies == 1 ? " Reply" : " Replies"));
        } else {
            holder.replyCount.setVisibility (View.GONE);
        }

        /**
         * Generate the string for the last action
         * Replacing the clickable part with a clickable span
         */
        String lastAction;
        // Picks the prefix: any reply gives "Last reply by ", no replies with equal created and
        // updated times gives "Created by ", otherwise "Last updated by ".
        if (groupDiscussion.getReplyCount () > 0) {
            lastAction = "Last reply by ";
        } else {
            if (groupDiscussion.getCreatedAtDateTime ().isEqual (groupDiscussion.getUpdatedAtDateTime ())) {
                lastAction = "Created by ";
            } else {
                lastAction = "Last updated by ";
            }
        }
        String lastActionComplete = lastAction + groupDiscussion.getLastActorName ();
        Spannable spannableText = new SpannableString (lastActionComplete);
        ClickableSpan clickableSpan = new ClickableSpan () {
            @Override
            public void onClick (View textView) {
                // Actor types other than INDIVIDUAL and PAGE make the tap do nothing.
                if (groupDiscussion.getActorType () == GroupDiscussion.Type.INDIVIDUAL) {
                    mContext.startActivity (new Intent (mContext, ProfileActivity.class)
                            .putExtra ("userId", groupDiscussion.getLastActorId ()));
                } else if (groupDiscussion.getActorType () == GroupDiscussion.Type.PAGE) {
                    mContext.startActivity (new Intent (mContext, PageActivity.class)
                            .putExtra ("pageId", groupDiscussion.getLastActorId ()));
                }
            }
        };

        // The span runs from the end of the prefix to the end of the text, so only the actor name
        // is tappable; for example "Created by " is 11 characters, so a 5-character name gets the
        // span 11 to 16.
        spannableText.setSpan (clickableSpan, lastAction.length (), lastActionComplete.length (),
                               Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan.
        holder.lastAction.setMovementMethod (LinkMovementMethod.getInstance ());
        holder.lastAction.setText (spannableText, TextView.BufferType.SPANNABLE);

        /**
         * Set last action date
         */
        if (groupDiscussion.getReplyCount () > 0) {
            // The date matches the prefix chosen above: the last reply time when there are
            // replies, else the updated time, which equals the created time in the "Created by "
            // case.
            holder.lastActionDate.setText (groupDiscussion.getLastRepliedAtDateTime ().toString (ConstantValuesHelper.getDateFormat ()));
        } else {
            holder.lastActionDate.setText (groupDiscussion.getUpdatedAtDateTime ().toString (ConstantValuesHelper.getDateFormat ()));
        }

        holder.title.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                Intent grIntent = new Intent (mContext, GroupDiscussionAndRepliesActivity.class);
                grIntent.putExtra ("group_discussion_id", groupDiscussion.getId ());
                grIntent.putExtra ("group_id", groupDiscussion.getGroupId ());

                // With a fragment, the request code 108 result goes to the fragment's
                // onActivityResult; without one, it goes to the hosting activity's.
                if (fragment == null) {
                    ((BaseActivity)mContext).startActivityForResult (grIntent, 108);
                } else {
                    fragment.startActivityForResult (grIntent, 108);
                }
            }
        });
    }

    @Override
    public int getItemCount () {
        // The row count is read straight from the shared list, so it changes whenever the caller
        // changes that list.
        return groupDiscussions.size ();
    }

}
