/*
 * Turns a feed activity item into a displayable template. create picks a subclass by the item's
 * action type string, and each subclass supplies the clickable summary text and the content view,
 * while this base class provides shared date, photo, navigation and like handling. Like state
 * lives in the likes list, which subclasses fill in their constructors. entityLiked and
 * entityUnliked replace that list, and getActivityItem pushes it back into the item through the
 * syncInfoLikes hook. A null likes list means the activity type has no like support.
 */
package com.telsafen.geoworld.models.activity_templates;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v7.app.AppCompatDelegate;
import android.text.Html;
import android.text.Spannable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telsafen.geoworld.R;
import com.telsafen.geoworld.activities.BaseActivity;
import com.telsafen.geoworld.activities.GroupActivity;
import com.telsafen.geoworld.activities.PageActivity;
import com.telsafen.geoworld.activities.ProfileActivity;
import com.telsafen.geoworld.helpers.ConstantValuesHelper;
import com.telsafen.geoworld.helpers.LikesHelper;
import com.telsafen.geoworld.models.ActionEntity;
import com.telsafen.geoworld.models.ActivityInfo;
import com.telsafen.geoworld.models.ActivityItem;
import com.telsafen.geoworld.models.Like;
import com.telsafen.geoworld.models.enums.ActionType;

import java.io.Serializable;
import java.util.List;

import org.joda.time.DateTime;

public class ActivityTemplate implements Serializable{
  /**
   * Maps each known action type to its template; the create and update variants of the techbio
   * types share one class and differ only by ActionType. Any unlisted action type falls through
   * and yields null, so callers must handle a null result. A null action type makes the string
   * switch throw NullPointerException.
   */
  public static ActivityTemplate create(Context context, ActivityItem item) {
    ActivityTemplate activityTemplate = null;
    String actionType = item.getActionType();

    switch (actionType) {
      case "connection_accepted":
        activityTemplate =  new ConnectionAcceptedActivityTemplate(context, item);
        break;
      case "group_joined":
        activityTemplate =  new GroupJoinedActivityTemplate(context, item);
        break;
      case "photo_changed":
        activityTemplate =  new PhotoChangedActivityTemplate(context, item);
        break;
      case "file_upload":
        activityTemplate = new FileUploadActivityTemplate(context, item);
        break;
      case "question_create":
        activityTemplate = new QuestionCreateActivityTemplate(context, item);
        break;
      case "answer_create":
        activityTemplate = new AnswerCreateActivityTemplate(context, item);
        break;
      case "blog":
        activityTemplate = new BlogActivityTemplate(context, item);
        break;
      case "blog_comment_create":
        activityTemplate = new BlogCommentCreateActivityTemplate(context, item);
        break;
      case "group_discussion_create":
        activityTemplate = new GroupDiscussionCreateActivityTemplate(context, item);
        break;
      case "group_discussion_reply_create":
        activityTemplate = new GroupDiscussionReplyCreateActivityTemplate(context, item);
        break;
      case "album_create":
        activityTemplate = new AlbumCreateActivityTemplate(context, item);
        break;
      case "edu_create":
        activityTemplate = new TechbioEducationActivityTemplate(context, item, ActionType.CREATE);
        break;
      case "edu_update":
        activityTemplate = new TechbioEducationActivityTemplate(context, item, ActionType.EDIT);
        break;
      case "work_xp_create":
        activityTemplate = new TechbioWorkExperienceActivityTemplate(context, item, ActionType.CREATE);
        break;
      case "work_xp_update":
        activityTemplate = new TechbioWorkExperienceActivityTemplate(context, item, ActionType.EDIT);
        break;case "award_create":
        activityTemplate = new TechbioAwardActivityTemplate(context, item, ActionType.CREATE);
        break;
      case "award_update":
        activityTemplate = new TechbioAwardActivityTemplate(context, item, ActionType.EDIT);
        break;
      case "lang_create":
        activityTemplate = new TechbioLanguageActivityTemplate(context, item, ActionType.CREATE);
        break;
      case "lang_update":
        activityTemplate = new TechbioLanguageActivityTemplate(context, item, ActionType.EDIT);
        break;
      case "publications_created":
        activityTemplate = new TechbioPublicationsActivityTemplate(context, item);
        break;
      case "post":
        activityTemplate = new PostActivityTemplate(context, item);
        break;

    }
    return activityTemplate;
  }

  protected Context context;
  protected ActivityItem activityItem;
  /**
   * Taken from the item at construction; getActivityItem writes it back after syncing likes.
   */
  protected ActivityInfo info;

  /**
   * Null unless a subclass assigns it, and hasLikeFunctionality treats null as no like support.
   */
  List<Like> likes = null;
  String likeEntityType = null;

  public ActivityTemplate(Context context, ActivityItem item) {
    this.context = context;
    this.activityItem = item;
    this.info = item.getInfo();
  }

  /**
   * Returns the profile thumbnail URL rewritten to its medium size, or null when the item has no
   * thumbnail.
   */
  public String getActivityPhoto() {
    String activityPhoto = null;
    if (info.getProfileThumbnail() != null) {
      activityPhoto = thumbnailToMedium(info.getProfileThumbnail());
    }
    return activityPhoto;
  }

  /**
   * Swaps the thumbnail file name for the medium one, e.g. .../profileThumbnail.png becomes
   * .../profileMedium.png; URLs without that name come back unchanged.
   */
  protected String thumbnailToMedium(String url) {
      return url.replaceAll("profileThumbnail.png", "profileMedium.png");
  }

  /**
   * The user id wins when it is non-zero; otherwise the profile id is used, e.g. userId 0 and
   * profileId 42 give 42. A result of 0 means neither is set.
   */
  public int getUserOrProfileId() {
    return (activityItem.getUserId() != 0) ? activityItem.getUserId() : activityItem.getProfileId();
  }

  public int getPageId() {
    return activityItem.getPageId();
  }

  /**
   * Shows the update time in the app-wide format and appends the edited marker only when it
   * differs from the creation time; an item never edited shows its creation moment with no marker.
   */
  public String getDate() {
    DateTime cAt = new DateTime(activityItem.getCreatedAt());
    DateTime uAt = new DateTime(activityItem.getUpdatedAt());
    String actionDate = uAt.toString(ConstantValuesHelper.getDateTimeFormat());
    if (!uAt.isEqual(cAt)) {
      actionDate += " - Edited";
    }
    return actionDate;
  }

  /**
   * Subclasses override this to filter items out of the feed; the default keeps every item.
   */
  public boolean hideItem() {
    return false;
  }

  public Spannable getSummary() { return null; }
  public View getContent() { return null; }

  /**
   * Opens the actor's profile when a user or profile id exists, otherwise the page when a page id
   * exists; with both zero nothing happens.
   */
  public void openActivityActorProfile() {
    if (getUserOrProfileId() != 0) {
      context.startActivity(new Intent(context, ProfileActivity.class).putExtra("userId", getUserOrProfileId()));
    }
    else if (getPageId() != 0) {
      context.startActivity(new Intent(context, PageActivity.class).putExtra("pageId", getPageId()));
    }
  }

  /**
   * Builds the snippet card that several subclasses share. It requires the context to be a
   * BaseActivity for its inflater, renders the description's HTML down to plain text, and attaches
   * one listener to both the details button and the whole card, so either click navigates the same
   * way.
   */
  protected View getLayoutWithDescriptionAndListener(String description, View.OnClickListener onClickListener) {
    View summaryContent;
    AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

    summaryContent = ((BaseActivity)context).getLayoutInflater().inflate(R.layout.layout_template_question_create, null);

    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    summaryContent.setLayoutParams(lp);

    TextView descriptionView = (TextView) summaryContent.findViewById(R.id.description);
    Button viewDetailsButton = (Button) summaryContent.findViewById(R.id.entity_link);
    String desc;

    // The flag-taking fromHtml overload exists only from API 24; older versions use the
    // single-argument form.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      desc = Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY).toString();
    }
    else {
      desc = Html.fromHtml(description).toString();
    }
    descriptionView.setText(desc);

    viewDetailsButton.setOnClickListener(onClickListener);
    summaryContent.setOnClickListener(onClickListener);

    return summaryContent;
  }

  public void openGroupProfile(int groupId) {
    context.startActivity(new Intent(context, GroupActivity.class).putExtra("groupId", groupId));
  }

  /**
   * Hook for subclasses that have likes, letting them copy the likes list back into info; the base
   * does nothing.
   */
  protected void syncInfoLikes(){

  }

  public String getLikeEntityType() {
    return likeEntityType;
  }

  public boolean hasLikeFunctionality() {
    return likes != null;
  }

  /**
   * Expects a non-null likes list, so check hasLikeFunctionality first.
   */
  public int getLikesCount() {
    return this.likes.size();
  }

  public int getLikeEntityId() {
    return activityItem.getEntityId();
  }

  /**
   * Check if the current profile or page has liked that entity
   */
  public boolean hasLiked() {
    // A like matches when its profile id equals the current profile's id, or its page id equals
    // the current page's id. The type check keeps a profile id from matching a page like that has
    // the same number. Needs likes to be non-null.
    ActionEntity currentEntity = ConstantValuesHelper.getCurrentEntity();
    for (Like like : this.likes) {
      if ((currentEntity.getEntityType().equals("profile") && currentEntity.getId() == like.getProfileId())
          || (currentEntity.getEntityType().equals("page") && currentEntity.getId() == like.getPageId())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Replaces the likes list with whatever the helper returns; getActivityItem later carries the
   * change into the item.
   */
  public void entityLiked(){
    this.likes = LikesHelper.addCurrentEntityToLikes(this.likes);
  }

  public void entityUnliked(){
    this.likes = LikesHelper.removeWithCurrentEntityFromLikes(this.likes);
  }

  /**
   * Syncs likes into info before attaching it, so the returned item carries any like or unlike
   * made through this template.
   */
  public ActivityItem getActivityItem() {
    syncInfoLikes();
    this.activityItem.setInfo(this.info);
    return this.activityItem;
  }

  public List<Like> getLikes() {
    return this.likes;
  }
}
