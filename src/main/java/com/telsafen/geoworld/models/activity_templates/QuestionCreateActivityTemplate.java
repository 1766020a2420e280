/*
 * Builds the feed entry for a new Q&A question. The summary reads "<name> posted a question in the
 * Q&A: <title>", with the name opening the actor's profile and the title opening the question
 * screen. The content shows the question snippet through the inherited helper, and tapping it also
 * opens the question. No like type or likes are set here.
 */
package com.telsafen.geoworld.models.activity_templates;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.view.View;

import com.telsafen.geoworld.activities.QuestionAnswersActivity;
import com.telsafen.geoworld.helpers.Helper;
import com.telsafen.geoworld.models.ActivityItem;

public class QuestionCreateActivityTemplate extends ActivityTemplate{

    public QuestionCreateActivityTemplate(Context context, ActivityItem activityItem) {
        super(context, activityItem);
    }

    @Override
    public Spannable getSummary() {
        /*
         * User name, short question
         * */
        ClickableSpan userClick = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openActivityActorProfile();
            }
        };
        ClickableSpan questionClick = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                goToQuestion();
            }
        };

        Spannable spannable = new SpannableString("");
        spannable = Helper.addClickableToSpan(spannable, info.getProfileName(), userClick);
        spannable = Helper.addTextToSpan(spannable, " posted a question in the Q&A: ");
        spannable = Helper.addClickableToSpan(spannable, info.getQuestionTitle(), questionClick);
        return spannable;
    }

    @Override
    public View getContent() {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToQuestion();
            }
        };
        // Reuses the same listener logic as the title span, so the body and the title both lead to
        // the question screen.
        return getLayoutWithDescriptionAndListener(info.getQuestionSnippet(), onClickListener);
    }

    private void goToQuestion() {
        Intent intent = new Intent(context, QuestionAnswersActivity.class);
        // The activity's entity id is passed as the question id under the "question_id" extra.
        intent.putExtra("question_id", activityItem.getEntityId());
        context.startActivity(intent);
    }
}
