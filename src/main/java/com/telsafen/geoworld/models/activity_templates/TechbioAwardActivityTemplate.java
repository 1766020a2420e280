/*
 * Builds the feed entry for an award being added or updated. The summary is the actor's name,
 * clickable to their profile, followed by a phrase chosen from the action type. The content is a
 * rounded light grey box holding the award's title and organization.
 */
package com.telsafen.geoworld.models.activity_templates;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telsafen.geoworld.helpers.Helper;
import com.telsafen.geoworld.models.ActivityItem;
import com.telsafen.geoworld.models.enums.ActionType;

class TechbioAwardActivityTemplate extends ActivityTemplate {

    /**
     * Chooses the summary wording. Only CREATE is tested, so any other value, null included, gives
     * the "has updated award" text.
     */
    ActionType actionType;

    public TechbioAwardActivityTemplate(Context context, ActivityItem activityItem, ActionType actionType) {
        super(context, activityItem);
        this.actionType = actionType;
    }

    @Override
    public Spannable getSummary() {
        /*
         * User name, short text
         * */
        ClickableSpan clickSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openActivityActorProfile();
            }
        };
        Spannable spannable = new SpannableString("");
        spannable = Helper.addClickableToSpan(spannable, info.getProfileName(), clickSpan);
        // With ActionType.CREATE the text reads "<name> added new award ". With anything else it
        // reads "<name> has updated award ".
        if(actionType == ActionType.CREATE) {
            spannable = Helper.addTextToSpan(spannable, " added new award ");
        } else {
            spannable = Helper.addTextToSpan(spannable, " has updated award ");
        }
        return spannable;
    }

    @Override
    public View getContent() {
        LinearLayout layout = new LinearLayout(context);
        // Rounds and colors the layout with corner value 10 and RGB 228,228,228. The result is
        // cast to LinearLayout, so the helper must hand back a LinearLayout or the cast throws.
        LinearLayout background = (LinearLayout) Helper.roundAndColorize(layout, 10, Color.rgb(228,228,228));
        background.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // 5 dp of padding, converted to pixels for the screen density.
        int padding = Helper.dpToPx(context, 5);
        background.setPadding(padding, padding, padding, padding);

        TextView awardTitle = new TextView(context);
        // Joins the title and organization with a comma, so title "Best Paper" and organization
        // "Society" show as "Best Paper, Society".
        awardTitle.setText(info.getTitle() + ", " + info.getOrganization());
        background.addView(awardTitle);
        return background;
    }
}
