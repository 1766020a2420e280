/*
 * Builds the feed entry for a new group discussion topic. The summary reads "<name> added a new
 * discussion topic <title> in group <group>", and the name, title and group are each clickable.
 * The content shows the topic snippet. Clicking the title or the content opens the discussion
 * screen, keyed by the activity's entity id. Likes are tagged "discussion", seeded from the
 * discussion likes in info, and written back there by syncInfoLikes.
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

public class GroupDiscussionCreateActivityTemplate extends ActivityTemplate {


    public GroupDiscussionCreateActivityTemplate(Context context, ActivityItem activityItem) {
        super(context, activityItem);
        likeEntityType = "discussion";
        // Seeds the inherited likes from info, so the starting count matches the stored discussion
        // likes.
        likes = info.getDiscussionLikes();
    }

    @Override
    public Spannable getSummary() {
       /*
        * User name, short text
        * */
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
        spannable = Helper.addTextToSpan(spannable, " added a new discussion topic ");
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
        // Renders the snippet through the inherited helper with this listener, so tapping the body
        // opens the discussion just as the title does.
        return getLayoutWithDescriptionAndListener(info.getTopicSnippet(), onClickListener);
    }

    private void goToGroupDiscussion() {
        Intent intent = new Intent(context, GroupDiscussionAndRepliesActivity.class);
        // For a topic-creation activity the entity id is passed as the discussion id, under the
        // "group_discussion_id" extra.
        intent.putExtra("group_discussion_id", activityItem.getEntityId());
        context.startActivity(intent);
    }

    @Override
    protected void syncInfoLikes() {
        // Writes the inherited likes back into the discussion likes held by info.
        info.setDiscussionLikes(likes);
    }
}
