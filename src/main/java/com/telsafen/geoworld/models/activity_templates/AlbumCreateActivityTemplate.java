/*
 * Renders an album-creation feed item. The summary links the actor, the album title and, when
 * present, the group; the content card shows the album description plus up to three decoded
 * thumbnails. Every album click opens the album screen with the entity and group ids. Likes come
 * from the info's album likes and are written back there by syncInfoLikes, which the base
 * getActivityItem calls.
 */
package com.telsafen.geoworld.models.activity_templates;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telsafen.geoworld.R;
import com.telsafen.geoworld.activities.AlbumActivity;
import com.telsafen.geoworld.activities.BaseActivity;
import com.telsafen.geoworld.helpers.Helper;
import com.telsafen.geoworld.models.ActivityItem;

import java.util.ArrayList;
import java.util.List;

public class AlbumCreateActivityTemplate extends ActivityTemplate {
  /**
   * Reading the album likes here enables like support whenever the info supplies a non-null list.
   */
  public AlbumCreateActivityTemplate(Context context, ActivityItem item) {
    super(context, item);
    this.likeEntityType = "album";
    this.likes = info.getAlbumLikes();
  }

  public Spannable getSummary() {
    ClickableSpan profileSpan = new ClickableSpan() {
      @Override
      public void onClick(View widget) {
        openActivityActorProfile();
      }
    };
    ClickableSpan albumSpan = new ClickableSpan() {
      @Override
      public void onClick(View widget) {
        goToAlbum();
      }
    };

    Spannable summary = new SpannableString("");
    summary = Helper.addClickableToSpan(summary, info.getProfileName(), profileSpan);
    summary = Helper.addTextToSpan(summary, " created a new album ");
    summary = Helper.addClickableToSpan(summary, info.getAlbumTitle(), albumSpan);

    // A group id of 0 means the album is not tied to a group, so the group phrase is left out.
    if (activityItem.getGroupId() != 0) {
      ClickableSpan groupSpan = new ClickableSpan() {
        @Override
        public void onClick(View widget) {
          openGroupProfile(activityItem.getGroupId());
        }
      };
      summary = Helper.addTextToSpan(summary, " for group ");
      summary = Helper.addClickableToSpan(summary, info.getGroupName(), groupSpan);
    }

    return summary;
  }

  @Override
  public View getContent() {
    View summaryContent;

    summaryContent = ((BaseActivity) context).getLayoutInflater().inflate(R.layout.layout_template_album_create, null);

    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    summaryContent.setLayoutParams(lp);

    TextView albumDescription = (TextView) summaryContent.findViewById(R.id.description);
    List<ImageView> albumThumbnails = new ArrayList<>();
    albumThumbnails.add((ImageView) summaryContent.findViewById(R.id.thumbnail_1));
    albumThumbnails.add((ImageView) summaryContent.findViewById(R.id.thumbnail_2));
    albumThumbnails.add((ImageView) summaryContent.findViewById(R.id.thumbnail_3));

    // The description view keeps the visibility the layout gives it unless there is non-empty
    // text, which is stripped of HTML before display.
    if (info.getAlbumDescription() != null && !info.getAlbumDescription().equals("")) {
      String desc = info.getAlbumDescription();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        desc = Html.fromHtml(desc, Html.FROM_HTML_MODE_LEGACY).toString();
      } else {
        desc = Html.fromHtml(desc).toString();
      }
      albumDescription.setText(desc);
      albumDescription.setVisibility(View.VISIBLE);
    }

    int i = 0;
    // Caps the loop at the three image views. For example, five thumbnails fill views one to three
    // and a single thumbnail fills only the first, while the counter i keeps each decoded image
    // aligned with its view.
    for (String thumbnail : info.getThumbnails().subList(0, Math.min(3, info.getThumbnails().size()))) {
      albumThumbnails.get(i).setImageBitmap(Helper.decodeBase64Image(thumbnail));
      albumThumbnails.get(i).setVisibility(View.VISIBLE);
      i++;
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        goToAlbum();
      }
    };

    summaryContent.setOnClickListener(onClickListener);

    return summaryContent;
  }

  /**
   * Passes the group id even when it is 0.
   */
  private void goToAlbum() {
    context.startActivity(new Intent(context, AlbumActivity.class)
        .putExtra("album_id", activityItem.getEntityId())
        .putExtra("group_id", activityItem.getGroupId()));
  }

  @Override
  protected void syncInfoLikes(){
    this.info.setAlbumLikes(this.likes);
  }
}
