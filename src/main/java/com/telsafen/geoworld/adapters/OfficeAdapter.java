/*
 * Shows an editable list of office locations as cards, each with a text field driven by a
 * LocationHelper and a delete button. Every bind builds a new helper for its card, gives it
 * request code 800 plus the position, and stores it at that index in locationHelpers. The hosting
 * screen must pass picker results to onLocationPickerActivityResult, which subtracts 800 to find
 * the helper. When a helper reports a pick, the office at that position is updated in place and
 * the whole list is redrawn.
 */
package com.telsafen.geoworld.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.telsafen.geoworld.R;
import com.telsafen.geoworld.activities.BaseActivity;
import com.telsafen.geoworld.helpers.LocationHelper;
import com.telsafen.geoworld.models.Location;

import java.util.ArrayList;
import java.util.List;

public class OfficeAdapter extends RecyclerView.Adapter<OfficeAdapter.MyViewHolder> {
    private Context mContext;
    /**
     * Held by reference, so deletions and picker results change the caller's own list.
     */
    private List<Location> offices;
    /**
     * Index i holds the helper from the latest bind of position i, and gaps stay null until that
     * position is bound.
     */
    private List<LocationHelper> locationHelpers;
    private Fragment fragment;

    public OfficeAdapter(Context mContext, List<Location> offices, Fragment fragment) {
        this.mContext = mContext;
        this.offices = offices;
        this.locationHelpers = new ArrayList<>();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_office, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final Location office = offices.get(position);
        holder.cardView.setTag(position);
        holder.officeEditText.setText(office.getLabel());
        holder.deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the position captured at bind time, and the redraw in onOfficeDeleted
                // rebinds the visible cards, which refreshes the positions their listeners hold.
                onOfficeDeleted(position);
            }
        });

        // A fresh helper is built on every bind from the office's current label and coordinates,
        // and the cast requires the adapter to be created with a BaseActivity context.
        LocationHelper locationHelper = new LocationHelper((BaseActivity) mContext,
                office.getLabel(), office.getLatitude(), office.getLongitude());
        // request codes for office location pickers start at 800
        locationHelper.setLocationPickerActivityId(800 + position);
        locationHelper.setListenerOnLocation(holder.officeEditText);
        locationHelper.setOnResultListener(new LocationHelper.OnResultListener() {
            @Override
            public void onResult(String address, double latitude, double longitude) {
                // The list may have shrunk since this bind, so an out-of-range position is
                // ignored: with three offices, deleting index 2 and then getting a result for
                // position 2 fails the check 2 < 2.
                if(position < offices.size()) {
                    offices.get(position).setLabel(address);
                    offices.get(position).setLatitude(latitude);
                    offices.get(position).setLongitude(longitude);
                    OfficeAdapter.this.notifyDataSetChanged();
                }
            }
        });

        // One helper per card, the one of its latest bind, so index position is that card's helper.
        while (this.locationHelpers.size() <= position) this.locationHelpers.add(null);
        // The loop above pads with nulls so set() has a slot: first binding position 3 into an
        // empty list adds four nulls, then index 3 is replaced.
        this.locationHelpers.set(position, locationHelper);
    }

    @Override
    public int getItemCount() {
        return offices.size();
    }

    public void onLocationPickerActivityResult(int requestCode, int resultCode, Intent data){
        // Cancelled or failed picks never reach a helper.
        if (resultCode == Activity.RESULT_OK) {
            // Maps the request code back to a card index, so code 802 gives index 2, and codes
            // below 800 give a negative offset and are not routed.
            int offsetRequestCode = requestCode - 800;
            if(offsetRequestCode >= 0){
                this.locationHelpers.get(offsetRequestCode).
                        onLocationPickerActivityResult(requestCode, resultCode, data);
            }
        }
    }

    public void onOfficeDeleted(int position){
        // Removes from the shared list and redraws all cards, while locationHelpers keeps its
        // entries until later binds overwrite them by index.
        offices.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Looks up the card's views once per inflated card so later binds reuse them.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public EditText officeEditText;
        public ImageButton deleteBtn;
        public LinearLayout questionTitleLayout;
        public CardView cardView;

        public MyViewHolder(View view) {
            super(view);
            officeEditText = (EditText) view.findViewById(R.id.office);
            deleteBtn =(ImageButton) view.findViewById(R.id.office_del_btn);
            cardView = (CardView) itemView.findViewById(R.id.office_card_view);
        }
    }
}
