/*
 * Renders a published-blog feed item. The summary links the actor and the post title, the content
 * card shows the blog description, and both open the post in an in-app web view. likeEntityType is
 * set to article while likes stay null, so hasLikeFunctionality reports false for this type.
 */
package com.telsafen.geoworld.models.activity_templates;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.view.View;

import com.telsafen.geoworld.activities.WebViewBrowserActivity;
import com.telsafen.geoworld.helpers.ConstantValuesHelper;
import com.telsafen.geoworld.helpers.Helper;
import com.telsafen.geoworld.helpers.SharedPreferenceHelper;
import com.telsafen.geoworld.models.ActivityItem;

public class BlogActivityTemplate extends ActivityTemplate {
  public BlogActivityTemplate(Context context, ActivityItem item) {
    super(context, item);
    this.likeEntityType = "article";
    this.likes = null;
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
    summary = Helper.addTextToSpan(summary, " published a blog post ");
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

    return getLayoutWithDescriptionAndListener(info.getBlogDescription(), onClickListener);
  }

  /**
   * Builds the post URL from the API base, the entity id and the stored API token, e.g. entity 7
   * gives base/blog/7?api_token=token, and opens it under a fixed title.
   */
  private void goToBlog() {
    String url = ConstantValuesHelper.getBaseApiUrl() + "/blog/" + activityItem.getEntityId()
        + "?api_token=" + SharedPreferenceHelper.getSharedPreferenceString(context, "API_TOKEN", null);
    String title = "Blog";
    context.startActivity(new Intent(context, WebViewBrowserActivity.class).putExtra("URL", url).putExtra("TITLE", title));
  }

  @Override
  protected void syncInfoLikes(){
    this.info.setBlogLikes(this.likes);
  }


}
