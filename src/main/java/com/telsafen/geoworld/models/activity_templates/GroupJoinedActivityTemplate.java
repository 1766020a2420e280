/*
 * Builds the feed entry for a user joining a group. The summary reads "<name> joined the <group>
 * group", with the name opening the actor's profile and the group name opening the group. The
 * content inflates a two-image layout. Picasso loads the actor's photo on the left and the group
 * thumbnail on the right, each clickable to the matching profile, with a sign-in icon between
 * them. In this activity the entity id is the group's id, so both group clicks pass it.
 */
package com.telsafen.geoworld.models.activity_templates;

import android.content.Context;
import android.net.Uri;
import android.support.v7.app.AppCompatDelegate;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telsafen.geoworld.R;
import com.telsafen.geoworld.activities.BaseActivity;
import com.telsafen.geoworld.helpers.Helper;
import com.telsafen.geoworld.models.ActivityItem;
import com.squareup.picasso.Picasso;

public class GroupJoinedActivityTemplate extends ActivityTemplate {

    public GroupJoinedActivityTemplate(Context context, ActivityItem activityItem) {
        super(context, activityItem);
    }

    @Override
    public Spannable getSummary() {
        ClickableSpan userClick = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openActivityActorProfile();
            }
        };
        ClickableSpan groupClick = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // The entity id is used as the group id here, where the discussion and file
                // templates use getGroupId().
                openGroupProfile(activityItem.getEntityId());
            }
        };

        Spannable spannable = new SpannableString("");
        spannable = Helper.addClickableToSpan(spannable, info.getProfileName(), userClick);
        spannable = Helper.addTextToSpan(spannable, " joined the ");
        spannable = Helper.addClickableToSpan(spannable, info.getGroupName(), groupClick);
        spannable = Helper.addTextToSpan(spannable, " group");
        return spannable;
    }

    @Override
    public View getContent() {
        // Enables AppCompat loading of vector drawable resources before the layout is inflated and
        // the icon resource is applied.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // Reaches the layout inflater by casting context to BaseActivity, so this template needs a
        // context of that type or the cast throws ClassCastException.
        View view = ((BaseActivity) context).getLayoutInflater().inflate(R.layout.layout_template_connection_accepted, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ImageView leftImg = view.findViewById(R.id.image_left);
        leftImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivityActorProfile();
            }
        });
        // The actor photo from getActivityPhoto and, below, the group thumbnail both go through
        // thumbnailToMedium before Uri.parse.
        Picasso.with(context).load(Uri.parse(thumbnailToMedium(getActivityPhoto()))).into(leftImg);
        ImageView rightImg = view.findViewById(R.id.image_right);
        rightImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGroupProfile(activityItem.getEntityId());
            }
        });
        Picasso.with(context).load(Uri.parse(thumbnailToMedium(info.getGroupThumbnail()))).into(rightImg);
        ImageView icon = view.findViewById(R.id.icon);
        // The sign-in drawable is set as the icon's background, not its image source.
        icon.setBackgroundResource(R.drawable.ic_sign_in);

        return view;
    }

}
