/*
 * Builds the activity-feed entry for a work-experience change, using the inherited `info` and
 * `context` fields. getSummary links the actor's profile name and then adds "added new work
 * experience" for CREATE or "has updated work experience" for any other action. getContent returns
 * a padded, rounded grey box with one text view that shows the employer and a "Job Title" label in
 * bold, followed by the job title in plain text.
 */
package com.telsafen.geoworld.models.activity_templates;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telsafen.geoworld.helpers.Helper;
import com.telsafen.geoworld.models.ActivityItem;
import com.telsafen.geoworld.models.enums.ActionType;

class TechbioWorkExperienceActivityTemplate extends ActivityTemplate {
    /**
     * Only CREATE selects the "added new" phrase; EDIT and null both select "has updated".
     */
    ActionType actionType;

    public TechbioWorkExperienceActivityTemplate(Context context, ActivityItem activityItem, ActionType actionType) {
        super(context, activityItem);
        this.actionType = actionType;
    }


    @Override
    public Spannable getSummary() {
        ClickableSpan profileClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                openActivityActorProfile();
            }
        };

        // Starts empty so that the profile link comes first; the result of each helper call is
        // reassigned and used for the next step.
        Spannable summary = new SpannableString("");
        summary = Helper.addClickableToSpan(summary, info.getProfileName(), profileClickableSpan);

        if (actionType == ActionType.CREATE) {
            summary = Helper.addTextToSpan(summary, " added new work experience ");
        } else {
            summary = Helper.addTextToSpan(summary, " has updated work experience ");
        }





        return summary;
    }

    @Override
    public View getContent() {
        LinearLayout containerLayout = new LinearLayout(context);

        // The result is cast to LinearLayout, so the helper must return one for this container or
        // a ClassCastException is thrown.
        LinearLayout workExpLayout = (LinearLayout) Helper.roundAndColorize(containerLayout, 10, Color.rgb(228, 228, 228));
        workExpLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // 5dp is converted to pixels so the inner spacing matches across screen densities.
        int padding = Helper.dpToPx(context, 5);
        workExpLayout.setPadding(padding, padding, padding, padding);

        SpannableStringBuilder companyTitleSpannable = new SpannableStringBuilder(info.getWhere() + "\nJob Title");
        // The bold span covers only the text present when it is set and is exclusive at both ends;
        // for employer "City Lab" the bold part is "City Lab\nJob Title" and the appended ":
        // Analyst" stays plain.
        companyTitleSpannable.setSpan(new StyleSpan(Typeface.BOLD), 0, companyTitleSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView techbioOrgText = new TextView(context);
        companyTitleSpannable.append(": " + info.getJobTitle());
        techbioOrgText.setText(companyTitleSpannable);
        workExpLayout.addView(techbioOrgText);



        return workExpLayout;
    }
}
