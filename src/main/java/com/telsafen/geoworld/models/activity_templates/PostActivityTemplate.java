/*
 * Builds the feed entry for a post. The summary reads "<poster> made a new post". The content is
 * inflated from the post layout and shows the post text, a comment count, and either one large
 * photo or up to six thumbnails. getActivityPhoto returns the thumbnailToMedium form of the
 * poster's photo. Likes are tagged "post", seeded from info's post likes, and written back by
 * syncInfoLikes.
 */
package com.telsafen.geoworld.models.activity_templates;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telsafen.geoworld.R;
import com.telsafen.geoworld.activities.BaseActivity;
import com.telsafen.geoworld.helpers.Helper;
import com.telsafen.geoworld.models.ActivityItem;
import com.telsafen.geoworld.models.activityTemplates.PostCommentInfo;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

class PostActivityTemplate extends ActivityTemplate{

    public PostActivityTemplate(Context context, ActivityItem activityItem) {
        super(context, activityItem);
        likeEntityType = "post";
        // Seeds the inherited likes from info, so the starting count matches the stored post
        // likes.
        likes = info.getPostLikes();
    }

    @Override
    public String getActivityPhoto() {
        return thumbnailToMedium(info.getPosterPhoto());
    }

    @Override
    public Spannable getSummary() {
        ClickableSpan clickSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openActivityActorProfile();
            }
        };
        Spannable spannable = new SpannableString("");
        spannable = Helper.addClickableToSpan(spannable, info.getPosterName(), clickSpan);
        spannable = Helper.addTextToSpan(spannable, " made a new post");
        return spannable;
    }

    @Override
    public View getContent() {
        // Casts context to BaseActivity for its layout inflater, so a context of another type
        // throws ClassCastException.
        View view = ((BaseActivity) context).getLayoutInflater().inflate(R.layout.layout_template_post, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView content = view.findViewById(R.id.description);
        // Passes 150 to getPostText, which applies whatever shortening info defines.
        content.setText(info.getPostText(150));

        TextView commentsCount = view.findViewById(R.id.comments_counter);
        List<PostCommentInfo> postComments = info.getPostComments();
        // A null or empty list hides the counter. Otherwise one comment shows "1 comment" and
        // three show "3 comments".
        if(postComments != null && postComments.size() > 0) {
            String commentsCountText = postComments.size() + ((postComments.size() > 1) ? " comments" : " comment");
            commentsCount.setText(commentsCountText);
        } else {
            commentsCount.setVisibility(View.GONE);
        }

        // Exactly one photo fills the large single view, fitted and center-cropped. Two or more
        // photos use the thumbnail grid. With none, neither is touched and both keep the
        // visibility set in the layout.
        if(info.getPostPhotos().size() == 1) {
            ImageView photoView = view.findViewById(R.id.single_photo);
            photoView.setVisibility(View.VISIBLE);
            String imgUrl = info.getPostPhotos().get(0);
            Picasso.with(context)
                    .load(imgUrl)
                    .placeholder(R.mipmap.ic_loading)
                    .fit()
                    .centerCrop()
                    .into(photoView);
        } else if(info.getPostPhotos().size() > 1) {
            // Six fixed thumbnail slots, filled in order from index 0.
            List<ImageView> thumbnails = new ArrayList<>();
            thumbnails.add((ImageView) view.findViewById(R.id.thumbnail_1));
            thumbnails.add((ImageView) view.findViewById(R.id.thumbnail_2));
            thumbnails.add((ImageView) view.findViewById(R.id.thumbnail_3));
            thumbnails.add((ImageView) view.findViewById(R.id.thumbnail_4));
            thumbnails.add((ImageView) view.findViewById(R.id.thumbnail_5));
            thumbnails.add((ImageView) view.findViewById(R.id.thumbnail_6));
            // Every thumbnail is loaded as an 80 dp square, converted to pixels.
            int photoSize = Helper.dpToPx(context, 80);
            int i = 0;
            // Show at most six thumbnails
            for(String photoUrl : info.getPostPhotos()) {
                Picasso.with(context).load(photoUrl).placeholder(R.mipmap.ic_loading).resize(photoSize, photoSize).into(thumbnails.get(i));
                thumbnails.get(i).setVisibility(View.VISIBLE);
                i++;
                // With eight photos, i reaches 6 after the sixth slot and the loop stops, so
                // photos seven and eight are not shown. With three photos, slots four to six keep
                // the layout's visibility.
                if(i > 5){
                    break;
                }
            }
        }
        return view;
    }

    @Override
    protected void syncInfoLikes() {
        // Writes the inherited likes back into the post likes held by info.
        info.setPostLikes(likes);
    }
}
