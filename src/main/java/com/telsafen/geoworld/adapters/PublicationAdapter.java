/*
 * Shows publications as checkable cards with a title and authors, plus a collapsible area holding
 * the description and a link. Check state and whether details are expanded live on each
 * Publication object, so a recycled card restores them on bind and getSelectedPublication can
 * later gather the checked ones. Tapping the link hands the href to whichever installed app can
 * view it, with a toast when none can. The delete button is hidden on every bind.
 */
package com.telsafen.geoworld.adapters;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.telsafen.geoworld.R;
import com.telsafen.geoworld.models.Publication;

import java.util.ArrayList;

public class PublicationAdapter extends RecyclerView.Adapter<PublicationAdapter.MyViewHolder> {
    private Activity activity;
    /**
     * Held by reference, so checking a box writes into these objects, which getSelectedPublication
     * later reads.
     */
    private ArrayList<Publication> publications;


    private static LayoutInflater inflater=null;

    public PublicationAdapter(Activity activity, ArrayList<Publication> publications) {
        this.activity = activity;
        inflater = activity.getLayoutInflater();
        this.publications = publications;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_publication, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final Publication publication = publications.get(position);
        // Hidden on every bind, so these cards never offer deletion.
        holder.deleteButton.setVisibility(View.GONE);
        holder.title.setText(publication.getTitle());
        holder.description.setText(publication.getDescription());
        holder.authors.setText(publication.getAuthors());
        holder.href.setText(publication.getHref());
        // The old listener is removed first, because setChecked on a recycled holder would
        // otherwise fire the previous publication's listener and overwrite its selection with this
        // publication's state.
        holder.pubCheckBox.setOnCheckedChangeListener(null);
        holder.pubCheckBox.setChecked(publication.isSelected());
        holder.pubCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Stores the choice on the model so it survives scrolling and recycling.
                publication.setSelected(isChecked);
            }
        });

        holder.href.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The href is opened through ACTION_VIEW. If no installed app handles the URI,
                // a toast says so.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW).
                        setData(Uri.parse(publication.getHref()));
                try {
                    activity.startActivity(browserIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(activity, "No app can open this link", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Restores the saved expanded state, since the holder may still show another publication's
        // layout.
        if(publication.isVisibleDetails()){
            holder.description.setVisibility(View.VISIBLE);
            holder.href.setVisibility(View.VISIBLE);
            holder.detailsButton.setText("Less");

        } else {
            holder.description.setVisibility(View.GONE);
            holder.href.setVisibility(View.GONE);
            holder.detailsButton.setText("More");
        }
        // Changes the model flag and the views together, so the next bind of this publication
        // shows the same state without a redraw.
        holder.detailsButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                 if(!publication.isVisibleDetails()) {
                     publication.setVisibleDetails(true);
                     holder.description.setVisibility(View.VISIBLE);
                     holder.href.setVisibility(View.VISIBLE);
                     holder.detailsButton.setText("Less");
                 }else{
                     publication.setVisibleDetails(false);
                     holder.description.setVisibility(View.GONE);
                     holder.href.setVisibility(View.GONE);
                     holder.detailsButton.setText("More");
                 }
            }
        });

    }

    @Override
    public int getItemCount() {
        return publications.size();
    }


    /**
     * Walks the publications in list order and returns a new list of the checked ones, which is
     * empty when none are checked and holds the same Publication objects, not copies.
     */
    public ArrayList<Publication> getSelectedPublication(){
        ArrayList<Publication> selectedPublication = new ArrayList<>();
        for(Publication publication: this.publications){
            if(publication.isSelected()){
                selectedPublication.add(publication);
            }
        }
        return selectedPublication;
    }


    /**
     * Looks up the card's views once per inflated card so later binds reuse them.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView url, title, description, authors, href;
        private final Button detailsButton;
        ImageButton deleteButton;
        public CheckBox pubCheckBox;
        private final CardView cardView;

        public MyViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.publication_title);
            description = (TextView) view.findViewById(R.id.publications_description);
            authors = (TextView) view.findViewById(R.id.publications_authors);
            href = (TextView) view.findViewById(R.id.publications_href);
            detailsButton = (Button) view.findViewById(R.id.publications_details_btn);
            deleteButton = (ImageButton) view.findViewById(R.id.publication_del_btn);
            pubCheckBox = (CheckBox)view.findViewById(R.id.publications_checkbox);
            cardView = (CardView) itemView.findViewById(R.id.publications_card_view);
        }
    }
}
