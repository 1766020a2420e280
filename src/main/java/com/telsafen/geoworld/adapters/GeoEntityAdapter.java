/*
 * Shows a list of GeoEntity items as cards from card_geo_entity, each with a title, an optional
 * picture, the entity's fields joined with commas and a date chosen by the entity's type. Tapping
 * a card opens the entity's URL in a browser. Each bind stores the entity in the holder's
 * currentItem, and the click listener reads it from there.
 */
package com.telsafen.geoworld.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telsafen.geoworld.R;
import com.telsafen.geoworld.helpers.ConstantValuesHelper;
import com.telsafen.geoworld.helpers.Helper;
import com.telsafen.geoworld.models.GeoEntity;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.List;

public class GeoEntityAdapter extends RecyclerView.Adapter<GeoEntityAdapter.MyViewHolder> {

    /**
     * Holds the caller's list itself; getItemCount and onBindViewHolder read it directly.
     */
    private List<GeoEntity> entities;
    private Context mContext;
    private Fragment fragment;

    public static class MyViewHolder extends RecyclerView.ViewHolder {

        /**
         * Replaced on every bind, so it always holds the entity the card currently shows.
         */
        public GeoEntity currentItem;
        public CardView cardView;
        public ImageView image;
        public TextView titleText;
        public TextView extraText;
        public TextView dateText;

        public MyViewHolder(View view) {
            super(view);
            cardView = (CardView) itemView.findViewById(R.id.geo_card_view);
            image = (ImageView) itemView.findViewById(R.id.geo_image);
            titleText = (TextView) itemView.findViewById(R.id.geo_title);
            extraText = (TextView) itemView.findViewById(R.id.geo_extra_text);
            dateText = (TextView) itemView.findViewById(R.id.geo_date_text);
        }
    }

    public GeoEntityAdapter(Context mContext, List<GeoEntity> entities) {
        this.mContext = mContext;
        this.entities = entities;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_geo_entity, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {

        GeoEntity entity = entities.get(position);

        holder.currentItem = entity;
        holder.titleText.setText(entity.getTitle());

        // Without an image URL the picture view is hidden and no Picasso load is started.
        if (entity.getImageUrl() != null) {
            holder.image.setVisibility(View.VISIBLE);
            Picasso.with(mContext)
                    .load(Uri.parse(entity.getImageUrl()))
                    .into(holder.image);
        } else {
            holder.image.setVisibility(View.GONE);
        }

        // show the entity's fields as a comma-separated list
        if (entity.getFields() != null) {
            holder.extraText.setVisibility(View.VISIBLE);
            // The field list is copied into an array sized to the list before being joined.
            holder.extraText.setText(Helper.implode(", ",
                    entity.getFields().toArray(new String[entity.getFields().size()])));
        } else {
            holder.extraText.setVisibility(View.GONE);
        }

        // getType() must not be null, since equals is called on it. News uses publishedAt, event
        // uses startDatetime and job uses updatedAt. For any other type the date text is not set
        // here.
        SimpleDateFormat sdf = new SimpleDateFormat(ConstantValuesHelper.getDateFormat());

        if (entity.getType().equals("news")) {
            holder.dateText.setText(sdf.format(entity.getPublishedAt()));
        }

        if (entity.getType().equals("event")) {
            holder.dateText.setText(sdf.format(entity.getStartDatetime()));
        }

        if (entity.getType().equals("job")) {
            holder.dateText.setText(sdf.format(entity.getUpdatedAt()));
        }

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads holder.currentItem when the tap happens, so it follows the entity bound
                // most recently rather than one captured earlier.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(holder.currentItem.getUrl()));
                mContext.startActivity(browserIntent);

            }
        });
    }

    @Override
    public int getItemCount() {
        return entities.size();
    }
}
