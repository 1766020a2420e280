/*
 * Renders a new-contact feed item between two sides, from and to, placing them left and right by
 * the item's connectionIs value. Names, photos and click targets all follow that value. With to,
 * the to side is on the left and a click there opens the item's owner, while the from side on the
 * right opens the item's entity; otherwise the order flips. It also overrides the actor ids and
 * photo for from items, and hides items depending on which side ignored_by names and on the
 * current entity.
 */
package com.telsafen.geoworld.models.activity_templates;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AppCompatDelegate;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telsafen.geoworld.R;
import com.telsafen.geoworld.activities.BaseActivity;
import com.telsafen.geoworld.activities.PageActivity;
import com.telsafen.geoworld.activities.ProfileActivity;
import com.telsafen.geoworld.helpers.ConstantValuesHelper;
import com.telsafen.geoworld.helpers.Helper;
import com.telsafen.geoworld.models.ActionEntity;
import com.telsafen.geoworld.models.ActivityItem;
import com.squareup.picasso.Picasso;

public class ConnectionAcceptedActivityTemplate extends ActivityTemplate {
  public ConnectionAcceptedActivityTemplate(Context context, ActivityItem item) {
    super(context, item);
  }

  /**
   * For a from item whose entity is a profile, the from photo is used; every other case, including
   * a page entity, uses the to photo. Both are resized to medium.
   */
  public String getActivityPhoto() {
    String activityPhoto;
    if (activityItem.getConnectionIs().equals("from") && activityItem.getEntityType().equals("App\\Profile")) {
      activityPhoto = thumbnailToMedium(info.getFromPhotoUrl());
    } else {
      activityPhoto = thumbnailToMedium(info.getToPhotoUrl());
    }

    return activityPhoto;
  }

  /**
   * A from item on a profile entity reports the entity id as the actor; all other cases defer to
   * the base user-or-profile rule.
   */
  public int getUserOrProfileId() {
    if (activityItem.getConnectionIs().equals("from") && activityItem.getEntityType().equals("App\\Profile")) {
      return activityItem.getEntityId();
    } else {
      return super.getUserOrProfileId();
    }
  }

  /**
   * Mirrors getUserOrProfileId for page entities; openActivityActorProfile only reaches this when
   * the user-or-profile id is 0.
   */
  public int getPageId() {
    if (activityItem.getConnectionIs().equals("from") && activityItem.getEntityType().equals("App\\Page")) {
      return activityItem.getEntityId();
    } else {
      return super.getPageId();
    }
  }

  public Spannable getSummary() {
    ClickableSpan from = new ClickableSpan() {
      @Override
      public void onClick(View v) {
        goToLeftProfile();
      }
    };
    ClickableSpan to = new ClickableSpan() {
      @Override
      public void onClick(View v) {
        goToRightProfile();
      }
    };

    Spannable summary = new SpannableString("");
    summary = Helper.addClickableToSpan(summary, getLeftName(), from);
    summary = Helper.addTextToSpan(summary, " added a new contact ");
    summary = Helper.addClickableToSpan(summary, getRightName(), to);

    return summary;
  }

  @Override
  public View getContent() {
    View summaryContent;

    // Enables AppCompat vector drawables from resources before inflation so the layout's vector
    // icons can load.
    AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

    summaryContent = ((BaseActivity)context).getLayoutInflater().inflate(R.layout.layout_template_connection_accepted, null);

    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    summaryContent.setLayoutParams(lp);

    ImageView fromImage = (ImageView) summaryContent.findViewById(R.id.image_left);
    fromImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        goToLeftProfile();
      }
    });
    // Picasso loads each side's photo, resized to the medium variant, asynchronously into its
    // image.
    Picasso.with(context).load(Uri.parse(thumbnailToMedium(getLeftPhotoUrl()))).into(fromImage);

    ImageView toImage = (ImageView) summaryContent.findViewById(R.id.image_right);
    toImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        goToRightProfile();
      }
    });
    Picasso.with(context).load(Uri.parse(thumbnailToMedium(getRightPhotoUrl()))).into(toImage);

    ImageView connIcon = (ImageView) summaryContent.findViewById(R.id.icon);
    connIcon.setBackgroundResource(R.drawable.ic_compare_arrows_green);

    return summaryContent;
  }

  /**
   * Any entity type other than App\Profile, not just App\Page, opens the page screen.
   */
  private void openActivityEntityProfile() {
    if (activityItem.getEntityType().equals("App\\Profile")) {
      context.startActivity(new Intent(context, ProfileActivity.class).putExtra("userId", activityItem.getEntityId()));
    } else {
      context.startActivity(new Intent(context, PageActivity.class).putExtra("pageId", activityItem.getEntityId()));
    }
  }

  /**
   * Any value other than to, including from, puts the from side on the left; the same split drives
   * the other left and right helpers.
   */
  private String getLeftName() {
    if (activityItem.getConnectionIs().equals("to")) {
      return info.getToName();
    } else {
      return info.getFromName();
    }
  }

  private String getRightName() {
    if (activityItem.getConnectionIs().equals("to")) {
      return info.getFromName();
    } else {
      return info.getToName();
    }
  }

  private String getLeftPhotoUrl() {
    if (activityItem.getConnectionIs().equals("to")) {
      return info.getToPhotoUrl();
    } else {
      return info.getFromPhotoUrl();
    }
  }

  private String getRightPhotoUrl() {
    if (activityItem.getConnectionIs().equals("to")) {
      return info.getFromPhotoUrl();
    } else {
      return info.getToPhotoUrl();
    }
  }

  private void goToLeftProfile() {
    if (activityItem.getConnectionIs().equals("to")) {
      goToActivityOwnerProfile();
    } else {
      openActivityEntityProfile();
    }
  }

  private void goToRightProfile() {
    if (activityItem.getConnectionIs().equals("to")) {
      openActivityEntityProfile();
    } else {
      goToActivityOwnerProfile();
    }
  }

  /**
   * Unlike the base getUserOrProfileId, this prefers the profile id: profileId 5 and userId 9 open
   * profile 5. With both at 0 it falls back to the page id, and it does nothing if that is 0 too.
   */
  private void goToActivityOwnerProfile() {
    if (activityItem.getProfileId() != 0 || activityItem.getUserId() != 0) {
      int id = activityItem.getProfileId() != 0 ? activityItem.getProfileId() : activityItem.getUserId();
      context.startActivity(new Intent(context, ProfileActivity.class).putExtra("userId", id));
    } else if (activityItem.getPageId() != 0) {
      context.startActivity(new Intent(context, PageActivity.class).putExtra("pageId", activityItem.getPageId()));
    }
  }

  public boolean hideItem() {
    // The item is hidden in two cases. In the first, ignored_by is from and the item's entity,
    // page or profile, is the current entity. In the second, ignored_by is to and the item's own
    // page or profile id matches the current entity of that type. For example, ignored_by to,
    // current profile 12 and item profileId 12 hides the item; any other ignored_by value never
    // hides it.
    ActionEntity currentEntity = ConstantValuesHelper.getCurrentEntity();
    return (info.getIgnored_by().equals("from")) && (activityItem.getEntityType().equals("App\\Page")
        && currentEntity.getEntityType().equals("page") && activityItem.getEntityId() == currentEntity.getId()
        || activityItem.getEntityType().equals("App\\Profile") && currentEntity.getEntityType().equals("profile") && activityItem.getEntityId() == currentEntity.getId())
        || (info.getIgnored_by().equals("to")
        && (currentEntity.getEntityType().equals("page") && activityItem.getPageId() == currentEntity.getId() ||
        currentEntity.getEntityType().equals("profile") && activityItem.getProfileId() == currentEntity.getId()));
  }
}
