/*
 * Builds the activity-feed entry for a language change, using the inherited `info` and `context`
 * fields. The summary is the actor's name, linked to their profile, followed by "added new
 * language" for CREATE or "has updated language" otherwise. The content is inflated from a layout
 * resource: the item row gets rounded grey styling, the language name is shown as given, and the
 * spoken, read and written levels pass through capitalizeFirstLetter.
 */
package com.telsafen.geoworld.models.activity_templates;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telsafen.geoworld.R;
import com.telsafen.geoworld.helpers.Helper;
import com.telsafen.geoworld.models.ActivityItem;
import com.telsafen.geoworld.models.enums.ActionType;

class TechbioLanguageActivityTemplate extends ActivityTemplate {
    /**
     * CREATE selects the "added new" phrase; any other value, null included, selects "has
     * updated".
     */
    ActionType actionType;

    public TechbioLanguageActivityTemplate(Context context, ActivityItem activityItem, ActionType actionType) {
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

        Spannable summary = new SpannableString("");
        summary = Helper.addClickableToSpan(summary, info.getProfileName(), profileClickableSpan);


        if (actionType == ActionType.CREATE) {
            summary = Helper.addTextToSpan(summary, " added new language ");
        } else {
            summary = Helper.addTextToSpan(summary, " has updated language ");
        }

        return summary;
    }

    @Override
    public View getContent() {
        LinearLayout containerLayout = new LinearLayout(context);

        // `containerLayout` is passed only so the inflated root gets layout params from a
        // LinearLayout parent; attachToRoot is false, so the root is not added to it and is what
        // gets returned.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_template_language, containerLayout, false);


        LinearLayout itemLayout = view.findViewById(R.id.item_layout);
        // Styling goes on the inner item row, not on the returned root, and the cast requires the
        // helper to return a LinearLayout.
        LinearLayout langLayout = (LinearLayout) Helper.roundAndColorize(itemLayout, 10, Color.rgb(228, 228, 228));
        langLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView language = view.findViewById(R.id.techbio_lang_language);
        language.setText(info.getLanguage());

        TextView spokenLevel = view.findViewById(R.id.techbio_lang_spoken_level);
        // Level values are capitalized for display, while the language name at `language` is shown
        // exactly as stored.
        spokenLevel.setText(Helper.capitalizeFirstLetter(info.getSpokenLevel()));

        TextView readLevel = view.findViewById(R.id.techbio_lang_read_level);
        readLevel.setText(Helper.capitalizeFirstLetter(info.getReadLevel()));

        TextView writtenLevel = view.findViewById(R.id.techbio_lang_written_level);
        writtenLevel.setText(Helper.capitalizeFirstLetter(info.getWrittenLevel()));




        // Returns the inflated root, which holds the styled row and the four filled text views.
        return view;

    }
}
