/*
 * Builds the feed entry for a reply in a group discussion. The summary reads "<name> replied on
 * the discussion topic <title> in group <group>", with the name, title and group clickable. The
 * content shows the reply snippet. Both the title and the content open the discussion screen,
 * using the discussion id held in info. Unlike the topic template, it sets no like type, seeds no
 * likes and does not override syncInfoLikes.
 */
package com.telsafen.geoworld.models.activity_templates;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.view.View;

import com.telsafen.geoworld.activities.GroupDiscussionAndRepliesActivity;
import com.telsafen.geoworld.helpers.Helper;
import com.telsafen.geoworld.models.ActivityItem;

public class GroupDiscussionReplyCreateActivityTemplate extends ActivityTemplate {

    public GroupDiscussionReplyCreateActivityTemplate(Context context, ActivityItem activityItem) {
        super(context, activityItem);
    }

    @Override
    public Spannable getSummary() {
        ClickableSpan profileClick = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openActivityActorProfile();
            }
        };
        ClickableSpan discussionClick = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                goToGroupDiscussion();
            }
        };
        ClickableSpan groupClick = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openGroupProfile(activityItem.getGroupId());
            }
        };
        Spannable spannable = new SpannableString("");
        spannable = Helper.addClickableToSpan(spannable, info.getProfileName(), profileClick);
        spannable = Helper.addTextToSpan(spannable, " replied on the discussion topic ");
        // Appends the clickable topic title and then " in group " to that result in one
        // expression.
        spannable = Helper.addTextToSpan(Helper.addClickableToSpan(spannable, info.getTopicTitle(), discussionClick), " in group ");
        spannable = Helper.addClickableToSpan(spannable, info.getGroupName(), groupClick);
        return spannable;
    }

    @Override
    public View getContent() {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToGroupDiscussion();
            }
        };
        // Shows the reply snippet, not the topic snippet, and tapping it opens the discussion.
        return getLayoutWithDescriptionAndListener(info.getReplySnippet(), onClickListener);
    }

    private void goToGroupDiscussion() {
        Intent intent = new Intent(context, GroupDiscussionAndRepliesActivity.class);
        // The extra carries info's discussion id rather than activityItem.getEntityId() as the
        // topic template does. The same "group_discussion_id" key is used, so both templates open
        // the same screen.
        intent.putExtra("group_discussion_id", info.getGroupDiscussionId());
        context.startActivity(intent);
    }
}
