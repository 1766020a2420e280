/*
 * Renders a blog-comment feed item as the actor's link, a fixed phrase and the linked blog title,
 * with the comment snippet shown in the shared card. The title span and the card click both call
 * goToBlog. No likes are set, so this type has no like support.
 */
package com.telsafen.geoworld.models.activity_templates;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Toast;

import com.telsafen.geoworld.helpers.Helper;
import com.telsafen.geoworld.models.ActivityItem;

public class BlogCommentCreateActivityTemplate extends ActivityTemplate {
  public BlogCommentCreateActivityTemplate(Context context, ActivityItem item) {
    super(context, item);
  }

  public Spannable getSummary() {
    ClickableSpan profileSpan = new ClickableSpan() {
      @Override
      public void onClick(View widget) {
        openActivityActorProfile();
      }
    };
    ClickableSpan blogSpan = new ClickableSpan() {
      @Override
      public void onClick(View widget) {
        goToBlog();
      }
    };

    Spannable summary = new SpannableString("");
    summary = Helper.addClickableToSpan(summary, info.getProfileName(), profileSpan);
    summary = Helper.addTextToSpan(summary, " made a comment on blog post ");
    summary = Helper.addClickableToSpan(summary, info.getBlogTitle(), blogSpan);

    return summary;
  }

  @Override
  public View getContent() {

    View.OnClickListener onClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        goToBlog();
      }
    };

    // The shared card strips the snippet's HTML and puts the same listener on its button and its
    // body.
    return getLayoutWithDescriptionAndListener(info.getCommentSnippet(), onClickListener);
  }

  private void goToBlog() {
    Toast.makeText(context, "Implement later...", Toast.LENGTH_SHORT).show();
  }

}
