/*
 * Shows albums as card_album cards whose photo-count button, thumbnail and title all open
 * AlbumActivity for that album's id. The thumbnail is decoded from a base64 string by Helper
 * rather than loaded over the network. An info button shows on cards only after
 * setShowInfoBox(true). It opens a scrollable dialog listing the album owner, plus the group when
 * the owner has a positive group id, and each row opens the matching profile, page or group
 * screen. The dialog inflates through BaseActivity, so the info box needs the constructor's
 * context to be a BaseActivity.
 */
package com.telsafen.geoworld.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telsafen.geoworld.R;
import com.telsafen.geoworld.activities.AlbumActivity;
import com.telsafen.geoworld.activities.BaseActivity;
import com.telsafen.geoworld.activities.GroupActivity;
import com.telsafen.geoworld.activities.PageActivity;
import com.telsafen.geoworld.activities.ProfileActivity;
import com.telsafen.geoworld.helpers.Helper;
import com.telsafen.geoworld.models.Album;
import com.telsafen.geoworld.models.AlbumOwner;
import com.squareup.picasso.Picasso;

import java.util.List;

public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.MyViewHolder> {

    private Context mContext;
    private List<Album> albums;
    /**
     * Starts false, so info buttons stay hidden unless setShowInfoBox(true) is called; the flag is
     * read only while binding.
     */
    private boolean showInfoBox = false;
    private Fragment fragment;

    public AlbumAdapter(Context mContext, List<Album> albums) {
        this.mContext = mContext;
        this.albums = albums;
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView albumTitle;
        public ImageView albumImage;
        public CardView cardView;
        public Button albumPhotosNum;
        ImageButton infoBtn;

        public MyViewHolder(View view) {
            super(view);
            albumTitle = (TextView) view.findViewById(R.id.album_title);
            albumImage = (ImageView) view.findViewById(R.id.album_image);
            cardView = (CardView) view.findViewById(R.id.album_card_view);
            albumPhotosNum = (Button) view.findViewById(R.id.album_photo_num);
            infoBtn = (ImageButton) view.findViewById(R.id.info_btn);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_album, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final Album album = albums.get(position);

        // The vector icon is built through VectorDrawableCompat on each bind and set as the left
        // drawable of the count button.
        Drawable btnIcon = VectorDrawableCompat.create(mContext.getResources(),
                R.drawable.ic_photo_camera_small, null);

        holder.albumPhotosNum.setCompoundDrawablesWithIntrinsicBounds(btnIcon, null, null, null);
        // Concatenating with "" turns the count into text, so setText shows the number rather than
        // taking a numeric argument.
        holder.albumPhotosNum.setText(album.getPhotoCount() + "");
        holder.albumImage.setImageBitmap(Helper.decodeBase64Image(album.getPreviewThumb64()));
        holder.albumTitle.setText(album.getTitle());

        // One listener is shared by three views, so tapping the count, the image or the title
        // opens the same album.
        View.OnClickListener openAlbum = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mContext.startActivity(new Intent(mContext, AlbumActivity.class)
                        .putExtra("album_id", album.getId()));
            }
        };

        holder.albumPhotosNum.setOnClickListener(openAlbum);
        holder.albumImage.setOnClickListener(openAlbum);
        holder.albumTitle.setOnClickListener(openAlbum);

        // Both branches set visibility because holders are recycled and may carry the other state
        // from a previous bind.
        if (showInfoBox) {
            holder.infoBtn.setVisibility(View.VISIBLE);
            holder.infoBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showInfoBox(album);
                }
            });
        } else {
            holder.infoBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    /**
     * Rows already bound keep their old info-button state until they are rebound, so call this
     * before the list is shown or refresh the adapter after it.
     */
    public void setShowInfoBox(boolean showInfoBox) {
        this.showInfoBox = showInfoBox;
    }

    private void showInfoBox(Album album) {
        LinearLayout infoBoxLayout = new LinearLayout(mContext);
        infoBoxLayout.setOrientation(LinearLayout.VERTICAL);
        final AlbumOwner owner = album.getOwner();

        // The cast requires mContext to be a BaseActivity. The view is inflated with no parent, so
        // it gets layout params only when addView attaches it below, which is why the margin
        // change comes after addView.
        View ownerInfoLayout = ((BaseActivity)mContext).getLayoutInflater().inflate(R.layout.layout_profile_image_and_name, null);
        ImageView ownerPhoto = (ImageView) ownerInfoLayout.findViewById(R.id.profile_image);
        Picasso.with(mContext).load(Uri.parse(owner.getPhoto())).into(ownerPhoto);

        TextView ownerName = (TextView) ownerInfoLayout.findViewById(R.id.profile_name);
        ownerName.setText(owner.getName());

        View.OnClickListener openProfile = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the "profile" and "page" owner types open a screen; any other type makes
                // the tap do nothing.
                if (owner.getType().equals("profile")) {
                    mContext.startActivity(new Intent(mContext, ProfileActivity.class).putExtra("userId", owner.getId()));
                } else if (owner.getType().equals("page")) {
                    mContext.startActivity(new Intent(mContext, PageActivity.class).putExtra("pageId", owner.getId()));
                }
            }
        };

        ownerPhoto.setOnClickListener(openProfile);
        ownerName.setOnClickListener(openProfile);

        infoBoxLayout.addView(ownerInfoLayout);

        // Once the LinearLayout has attached it, the view has margin params, so this keeps the
        // other margins and sets only the top to 24 dp; requestLayout applies the change.
        if (ownerInfoLayout.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) ownerInfoLayout.getLayoutParams();
            p.setMargins(p.leftMargin, Helper.dpToPx(mContext, 24), p.rightMargin, p.bottomMargin);
            ownerInfoLayout.requestLayout();
        }


        // The group row appears only for a positive group id; zero or a negative id means the
        // owner has no group.
        if (album.getOwner().getGroupId() > 0) {
            View groupInfoLayout = ((BaseActivity)mContext).getLayoutInflater().inflate(R.layout.layout_profile_image_and_name, null);
            ImageView groupPhoto = (ImageView) groupInfoLayout.findViewById(R.id.profile_image);
            Picasso.with(mContext).load(Uri.parse(owner.getGroupPhoto())).into(groupPhoto);

            TextView groupName = (TextView) groupInfoLayout.findViewById(R.id.profile_name);
            groupName.setText(owner.getGroupName());


            View.OnClickListener openGroup = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mContext.startActivity(new Intent(mContext, GroupActivity.class).putExtra("groupId", owner.getGroupId()));
                }
            };

            groupPhoto.setOnClickListener(openGroup);
            groupName.setOnClickListener(openGroup);

            infoBoxLayout.addView(groupInfoLayout);

            if (groupInfoLayout.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) groupInfoLayout.getLayoutParams();
                // The group row gets a 16 dp top margin, smaller than the 24 dp given to the owner
                // row above it.
                p.setMargins(p.leftMargin, Helper.dpToPx(mContext, 16), p.rightMargin, p.bottomMargin);
                groupInfoLayout.requestLayout();
            }
        }

        // The ScrollView keeps the one or two rows reachable when the dialog is shorter than its
        // content.
        ScrollView infoBoxScrollView = new ScrollView(mContext);
        infoBoxScrollView.addView(infoBoxLayout);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // The title is plural under the same group-id test that added the group row; Ok has a null
        // listener, so it only closes the dialog.
        builder
                .setTitle((album.getOwner().getGroupId() > 0) ? "Album Owners" : "Album Owner")
                .setView(infoBoxScrollView)
                .setPositiveButton("Ok", null)
                .create().show();
    }
}
