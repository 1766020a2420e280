/*
 * Shows each like as a contact card with the liker's name and photo; tapping the photo opens the
 * liker's profile or page.
 */
package com.telsafen.geoworld.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telsafen.geoworld.R;
import com.telsafen.geoworld.activities.PageActivity;
import com.telsafen.geoworld.activities.ProfileActivity;
import com.telsafen.geoworld.models.Like;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.List;

/**
 * Manages display of an entity's likes
 */

public class LikesAdapter extends RecyclerView.Adapter<LikesAdapter.MyViewHolder> implements Serializable {

    private Context mContext;
    private List<Like> likes;

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView name, intro;
        public ImageView image;
        public CardView cardView;

        public MyViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.contact_name);
            image = view.findViewById(R.id.contact_image);
            intro = view.findViewById(R.id.contact_intro);
            // itemView is the view passed to super, so this matches the other lookups.
            cardView = itemView.findViewById(R.id.contact_card_view);
        }
    }


    public LikesAdapter(Context mContext, List<Like> likes) {
        this.mContext = mContext;
        this.likes = likes;

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_contact, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        final Like like = likes.get(position);
        holder.cardView.setTag(position); // sets like index to the card_view

        holder.name.setText(like.getName());
        // The contact card's intro line is hidden, since a like has no intro text.
        holder.intro.setVisibility(View.GONE);
        if(like.getPhoto() != null) {
            // Swaps the thumbnail file name for the medium one so the card loads the larger
            // picture.
            Picasso.with(mContext).load(Uri.parse(like.getPhoto().replaceAll("profileThumbnail.png","profileMedium.png")))
                .into(holder.image);
        }

        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-zero profile id takes priority over a page id; when both are 0 the tap
                // does nothing.
                if(like.getProfileId() != 0) {
                    mContext.startActivity(new Intent(mContext, ProfileActivity.class)
                            .putExtra("userId", like.getProfileId())
                    );
                } else if(like.getPageId()!=0){
                    mContext.startActivity(new Intent(mContext, PageActivity.class)
                            .putExtra("pageId", like.getPageId())
                    );
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        // The count comes straight from the list passed in, which the adapter holds by reference.
        return likes.size();
    }

}
