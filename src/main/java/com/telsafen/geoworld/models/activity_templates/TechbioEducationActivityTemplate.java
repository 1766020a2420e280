/*
 * Builds the activity-feed entry for an education change, using the `info` and `context` fields
 * inherited from ActivityTemplate. getSummary puts the actor's profile name first as a link to
 * their profile, then adds a phrase chosen by `actionType`. getContent returns a padded, rounded
 * grey box holding one text view: the degree type in bold, then the title and, on the next line,
 * the institution.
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

class TechbioEducationActivityTemplate extends ActivityTemplate {
    /**
     * Only CREATE gives the "added new" wording; EDIT, and also a null value, give the "has
     * updated" wording.
     */
    ActionType actionType;

    public TechbioEducationActivityTemplate(Context context, ActivityItem activityItem, ActionType actionType) {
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

        // Starts empty so that the clickable name is the first text and the phrase follows it;
        // each helper result is reassigned because the builder steps return the Spannable to
        // continue from.
        Spannable summary = new SpannableString("");
        summary = Helper.addClickableToSpan(summary, info.getProfileName(), profileClickableSpan);

        if (actionType == ActionType.CREATE) {
            summary = Helper.addTextToSpan(summary, " added new educational background ");
        } else {
            summary = Helper.addTextToSpan(summary, " has updated educational background ");
        }

        return summary;
    }

    @Override
    public View getContent() {
        LinearLayout containerLayout = new LinearLayout(context);

        // The helper's result is cast back to LinearLayout, so it must return a LinearLayout here
        // or a ClassCastException follows.
        LinearLayout techbioEduLayout = (LinearLayout) Helper.roundAndColorize(containerLayout, 10, Color.rgb(228, 228, 228));
        techbioEduLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Padding is given as 5dp and converted to pixels so the gap scales with screen density.
        int padding = Helper.dpToPx(context, 5);
        techbioEduLayout.setPadding(padding, padding, padding, padding);

        SpannableStringBuilder degreeTitleSpannable = new SpannableStringBuilder(info.getType() + " or equivalent: ");
        // The bold span is set before anything is appended and is exclusive at both ends, so only
        // the prefix is bold; for type "Bachelor" the first 24 characters, "Bachelor or
        // equivalent: ", are bold and the rest is plain.
        degreeTitleSpannable.setSpan(new StyleSpan(Typeface.BOLD), 0, degreeTitleSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView techbioDegreeText = new TextView(context);
        // String concatenation turns a null title or institution into the text "null" instead of
        // failing.
        degreeTitleSpannable.append(" " + info.getTitle() + "\n" + info.getWhere());
        techbioDegreeText.setText(degreeTitleSpannable);
        techbioEduLayout.addView(techbioDegreeText);

        return techbioEduLayout;
    }
}
