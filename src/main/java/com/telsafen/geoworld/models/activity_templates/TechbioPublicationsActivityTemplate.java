/*
 * Builds the activity-feed entry for new publications, using the inherited `info` and `context`
 * fields. The summary has two links: the actor's name opens their profile, and the count phrase
 * opens ProfileActivity for that user with the Publications section requested. getContent returns
 * an empty layout, so the summary line carries all of the information.
 */
package com.telsafen.geoworld.models.activity_templates;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.LinearLayout;

import com.telsafen.geoworld.activities.ProfileActivity;
import com.telsafen.geoworld.helpers.Helper;
import com.telsafen.geoworld.models.ActivityItem;

class TechbioPublicationsActivityTemplate extends ActivityTemplate {

    public TechbioPublicationsActivityTemplate(Context context, ActivityItem activityItem) {
        super(context, activityItem);
    }


    @Override
    public Spannable getSummary() {
        ClickableSpan profileClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                openActivityActorProfile();
            }
        };

        // Passes the id from getUserOrProfileId as "userId" and "Publications" as "techbioItem",
        // so the profile screen can open at that section.
        ClickableSpan publicationSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                context.startActivity(new Intent(context, ProfileActivity.class).putExtra("userId", getUserOrProfileId()).putExtra("techbioItem", "Publications"));
            }
        };

        Spannable summary = new SpannableString("");
        summary = Helper.addClickableToSpan(summary, info.getProfileName(), profileClickableSpan);
        summary = Helper.addTextToSpan(summary, " added ");
        // The count is turned into text by concatenation, so a count of 3 gives the link text "3
        // new publications ".
        summary = Helper.addClickableToSpan(summary, info.getPublicationCount() + " new publications ", publicationSpan);

        return summary;

    }

    @Override
    public View getContent() {
        // Has no children, so nothing is drawn below the summary for this entry type.
        LinearLayout containerLayout = new LinearLayout(context);

        return containerLayout;

    }
}
