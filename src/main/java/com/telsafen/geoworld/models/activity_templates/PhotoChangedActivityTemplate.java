/*
 * Builds the feed entry for a profile photo change. The summary reads "<name> has a new profile
 * photo", with the name opening the actor's profile. The content is a grey padded box holding the
 * new photo, which is also clickable to the profile. getActivityPhoto is overridden to return the
 * thumbnailToMedium form of the thumbnail, or null when info has none.
 */
package com.telsafen.geoworld.models.activity_templates;

import android.content.Context;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telsafen.geoworld.R;
import com.telsafen.geoworld.helpers.Helper;
import com.telsafen.geoworld.models.ActivityItem;
import com.squareup.picasso.Picasso;

public class PhotoChangedActivityTemplate extends ActivityTemplate {


    public PhotoChangedActivityTemplate(Context context, ActivityItem activityItem) {
        super(context, activityItem);
    }

    @Override
    public String getActivityPhoto() {
        // The null check comes before conversion, so a missing thumbnail yields null instead of
        // being passed to thumbnailToMedium.
        return info.getThumbnail() != null ? thumbnailToMedium(info.getThumbnail()) : null;
    }

    @Override
    public Spannable getSummary() {
        ClickableSpan profileClick = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openActivityActorProfile();
            }
        };
        Spannable spannable = new SpannableString("");
        // The name comes from info.getName(), where the other templates use getProfileName().
        spannable = Helper.addClickableToSpan(spannable, info.getName(), profileClick   );
        spannable = Helper.addTextToSpan(spannable, " has a new profile photo");
        return spannable;
    }

    @Override
    public View getContent() {
        LinearLayout layout = new LinearLayout(context);
        layout.setHorizontalGravity(Gravity.NO_GRAVITY);
        layout.setBackgroundResource(R.drawable.round_grey_background);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // 8 dp of padding, converted to pixels for the screen density.
        int padding = Helper.dpToPx(context, 8);
        layout.setPadding(padding, padding, padding, padding);

        ImageView photoView = new ImageView(context);
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivityActorProfile();
            }
        });
        // The photo is resized to 141 by 200 dp converted to pixels. At a density of 2.0 that
        // loads it at 282 by 400 pixels.
        int width = Helper.dpToPx(context, 141);
        int height = Helper.dpToPx(context, 200);
        Picasso.with(context).load(Uri.parse(info.getImageUrl())).resize(width, height).into(photoView);
        layout.addView(photoView);
        return layout;
    }

}
