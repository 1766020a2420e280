/*
 * Lists pages as cards with a name and a photo. Tapping the photo opens the page, and the edit
 * button opens a dialog offering to edit the page or its admins. Each route sends the page id as
 * the "pageId" extra. Photos load through Picasso from the page's URL, and a default image is
 * shown when the URL is null. The adapter only reads the list it is given.
 */
package com.telsafen.geoworld.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telsafen.geoworld.R;
import com.telsafen.geoworld.activities.PageActivity;
import com.telsafen.geoworld.activities.PageAdminsEditActivity;
import com.telsafen.geoworld.activities.PageEditActivity;
import com.telsafen.geoworld.models.Page;
import com.squareup.picasso.Picasso;

import java.util.List;

public class PageAdapter extends RecyclerView.Adapter<PageAdapter.MyViewHolder> {
    private Context mContext;
    private List<Page> pages;

    public PageAdapter(Context mContext, List<Page> pages) {
        this.mContext = mContext;
        this.pages = pages;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_page, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final Page page = pages.get(position);
        holder.cardView.setTag(position);
        holder.name.setText(page.getName());
        // Views are recycled, so both branches must set the image, and without cancelRequest a
        // load still pending for an earlier page on this holder could finish after the default is
        // set and replace it.
        if(page.getPagePhotoUrl() != null) {
            // Picasso.with returns a shared instance, and into() supersedes any earlier request
            // for the same ImageView.
            Picasso.with(this.mContext).load(Uri.parse(page.getPagePhotoUrl())).into(holder.image);
        } else {
            Picasso.with(this.mContext).cancelRequest(holder.image);
            holder.image.setImageResource(R.mipmap.profile_default);
        }
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page id travels under the key "pageId", which every screen launched here is
                // given.
                mContext.startActivity(new Intent(mContext, PageActivity.class).
                                                               putExtra("pageId", page.getId()));
            }
        });

        // Button handlers are reset on every bind so a recycled holder never keeps the previous
        // page's dialog.
        defaultBtnActions(holder, page);

    }

    /**
     * Gives the edit button a three-way dialog: EDIT opens PageEditActivity, ADMINS opens
     * PageAdminsEditActivity, and CANCEL closes it, and because the dialog is cancelable, tapping
     * outside or pressing back also closes it.
     */
    private void defaultBtnActions(MyViewHolder holder, final Page page) {
        holder.pageEditBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The builder needs an activity-backed mContext, since showing a dialog requires a
                // window.
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setMessage("Manage " + page.getName());
                builder.setCancelable(true);

                // EDIT is set as the negative button and ADMINS as the positive one, so the
                // platform places them by role, not by the order they are set.
                builder.setNegativeButton("EDIT", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mContext.startActivity(new Intent(mContext, PageEditActivity.class).
                                                               putExtra("pageId", page.getId()));
                    }
                });
                builder.setPositiveButton("ADMINS", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mContext.startActivity(new Intent(mContext, PageAdminsEditActivity.class).
                                putExtra("pageId", page.getId()));
                    }
                });
                builder.setNeutralButton("CANCEL", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }

    /**
     * Looks up the card's views once per inflated card so later binds reuse them.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public ImageView image;
        public ImageButton pageEditBtn;
        public CardView cardView;
        public LinearLayout btnLinearLayout;

        public MyViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.page_name);
            image = (ImageView) view.findViewById(R.id.page_image);
            pageEditBtn = (ImageButton) view.findViewById(R.id.page_edit_btn);
            cardView = (CardView) itemView.findViewById(R.id.page_card_view);
            btnLinearLayout = (LinearLayout) view.findViewById(R.id.btn_LinearLayout);
        }
    }
}
