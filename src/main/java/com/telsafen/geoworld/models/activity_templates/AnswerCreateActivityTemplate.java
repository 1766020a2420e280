/*
 * Renders a new-answer feed item as the actor's link plus the linked question title, with a
 * snippet card of the answer below. Clicking the title or the card opens that question's answers.
 * No likes are set, so this type has no like support.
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

public class AnswerCreateActivityTemplate extends ActivityTemplate {
  public AnswerCreateActivityTemplate(Context context, ActivityItem item) {
    super(context, item);
  }

  public Spannable getSummary() {
    ClickableSpan profileSpan = new ClickableSpan() {
      @Override
      public void onClick(View widget) {
        openActivityActorProfile();
      }
    };
    ClickableSpan questionSpan = new ClickableSpan() {
      @Override
      public void onClick(View widget) {
        goToQuestion();
      }
    };

    Spannable summary = new SpannableString("");
    summary = Helper.addClickableToSpan(summary, info.getProfileName(), profileSpan);
    summary = Helper.addTextToSpan(summary, " answered a question in the Q&A: ");
    summary = Helper.addClickableToSpan(summary, info.getQuestionTitle(), questionSpan);

    return summary;
  }

  @Override
  public View getContent() {

    View.OnClickListener onClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        goToQuestion();
      }
    };

    // The answer snippet goes through the shared card, which strips its HTML.
    return getLayoutWithDescriptionAndListener(info.getAnswerSnippet(), onClickListener);
  }

  /**
   * Uses the question id from info, not the item's entity id.
   */
  private void goToQuestion() {
    Intent questionIntent = new Intent(context, QuestionAnswersActivity.class);
    questionIntent.putExtra("question_id", this.info.getQuestionId());
    context.startActivity(questionIntent);
  }
}
