/*
 * Shows a person's profile entries as cards in a RecyclerView, mixing Techbio records and
 * Publication records in one list. getItemViewType picks one of three card kinds from each
 * object's runtime class and techbio type, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills it and attaches click listeners. For owners, a delete choice goes through
 * a confirmation dialog to handleAction, then deleteEntity builds a relative REST path and
 * performDelete sends an HTTP DELETE. On success, performDelete removes the item from the shared
 * list and refreshes the view. An edit choice starts the editing activity for that techbio type,
 * passing the entity and Mode.EDIT as extras.
 */
package com.telsafen.geoworld.adapters;

import android.app.Activity;
import android.content.ActivityNotFoundException;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.activities.AwardActivity;
import com.telsafen.geoworld.activities.EducationalBackgroundActivity;
import com.telsafen.geoworld.activities.LanguageActivity;
import com.telsafen.geoworld.activities.ProfileActivity;
import com.telsafen.geoworld.activities.WorkExperienceActivity;
import com.telsafen.geoworld.helpers.ConstantValuesHelper;
import com.telsafen.geoworld.helpers.Helper;
import com.telsafen.geoworld.helpers.VolleyHelper;
import com.telsafen.geoworld.models.Publication;
import com.telsafen.geoworld.models.Techbio;
import com.telsafen.geoworld.models.User;
import com.telsafen.geoworld.models.enums.Mode;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TechbioAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds Techbio and Publication objects in display order. The constructor stores the caller's
     * list reference itself, so removals made in performDelete are seen by the caller, and the
     * caller's changes are seen here.
     */
    private List<Object> items;
    /**
     * Used for dialogs, toasts and starting activities. performDelete casts it to Activity after a
     * successful delete, so it must be an Activity whenever a delete can succeed.
     */
    private Context mContext;
    /**
     * Only switches the visibility of edit and delete controls. Their click listeners are attached
     * whether or not the user is the owner.
     */
    private boolean isOwner;

    /**
     * View type codes that getItemViewType returns and that onCreateViewHolder and
     * onBindViewHolder branch on. The three values must stay distinct.
     */
    public static final int ITEM_TYPE_BASIC = 0;
    public static final int ITEM_TYPE_LANGUAGE = 1;
    public static final int ITEM_TYPE_PUBLICATION = 2;

    /**
     * Takes a raw List. Any element that is neither a Publication nor a language Techbio is
     * treated as a basic card and cast to Techbio when bound, so other classes would throw
     * ClassCastException.
     */
    public TechbioAdapter(Context context, List itemList, boolean isOwner) {
        this.mContext = context;
        this.items = itemList;
        this.isOwner = isOwner;
    }

    @Override
    public int getItemViewType(int position) {
        // The check order matters: a LANGUAGE Techbio gives 1, a Publication gives 2, and
        // everything else, including an AWARD or WORK_EXPERIENCE Techbio, gives 0.
        Object item = items.get(position);

        if (item instanceof Techbio && ((Techbio) item).getTechbioType() == Techbio.TechbioType.LANGUAGE) {
            return ITEM_TYPE_LANGUAGE;
        } else if (item instanceof Publication) {
            return ITEM_TYPE_PUBLICATION;
        } else {
            return ITEM_TYPE_BASIC;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        // The final else handles ITEM_TYPE_LANGUAGE, and it would also catch any unexpected
        // viewType value.
        if (viewType == ITEM_TYPE_BASIC) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_techbio_basic, parent, false);
            holder = new TechbioBasicViewHolder(itemView);
        } else if (viewType == ITEM_TYPE_PUBLICATION) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_publication, parent, false);
            holder = new PublicationsViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_techbio_lang, parent, false);
            holder = new TechbioLanguageViewHolder(itemView);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Recomputed from the position, which gives the same value RecyclerView used when it
        // created this holder, so the casts below match the holder's class.
        final int itemType = getItemViewType(position);
        // Declared final so the anonymous listeners can capture it. Listeners are set again on
        // every bind, so a recycled holder always acts on the item it currently shows.
        final Object entity = items.get(position);

        if (itemType == ITEM_TYPE_BASIC) {
            ((TechbioBasicViewHolder) holder).title.setText(((Techbio) entity).getTitle(true));
            ((TechbioBasicViewHolder) holder).subtitle.setText(((Techbio) entity).getSubtitle());

            // The button appears only for a non-null, non-empty description. Otherwise it is set
            // to GONE, so a recycled card does not keep a visible button from its previous item.
            if (((Techbio) entity).getDescription() != null && !((Techbio) entity).getDescription().equals("")) {
                ((TechbioBasicViewHolder) holder).descriptionButton.setVisibility(View.VISIBLE);

                ((TechbioBasicViewHolder) holder).descriptionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Built from mContext, not from the clicked view's context.
                        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                        alert.setTitle("Description");
                        alert.setMessage(((Techbio) entity).getDescription());

                        // Not cancelable, so only the OK button closes the description.
                        alert.setCancelable(false);
                        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                        AlertDialog alertDialog = alert.create();
                        alertDialog.show();
                    }
                });
            } else {
                ((TechbioBasicViewHolder) holder).descriptionButton.setVisibility(View.GONE);
            }

            // Hides or shows the edit button's parent rather than the button itself. This requires
            // that parent in the layout to be a LinearLayout, or the cast fails.
            if (isOwner) {
                ((LinearLayout) ((TechbioBasicViewHolder) holder).editButton.getParent()).setVisibility(View.VISIBLE);
            } else {
                ((LinearLayout) ((TechbioBasicViewHolder) holder).editButton.getParent()).setVisibility(View.GONE);
            }

            ((TechbioBasicViewHolder) holder).editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Owner menu titled with the entry's title. DELETE is the positive button,
                    // EDIT the negative and CANCEL the neutral; unlike the description dialog,
                    // this one can be cancelled.
                    AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                    alert.setMessage(((Techbio) entity).getTitle(true));
                    alert.setCancelable(true);
                    alert.setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Dismissed first, so the menu does not stay open underneath the
                            // confirmation dialog.
                            dialog.dismiss();

                            // The noun depends on the techbio type. For example, WORK_EXPERIENCE
                            // gives "Are you sure you want to delete this work experience?", and
                            // any enum value not listed ends with "item?".
                            String message = "Are you sure you want to delete this ";
                            switch (((Techbio) entity).getTechbioType()) {
                                case AWARD:
                                    message += "award?";
                                    break;
                                case EDUCATIONAL_BACKGROUND:
                                    message += "educational background?";
                                    break;
                                case WORK_EXPERIENCE:
                                    message += "work experience?";
                                    break;
                                case LANGUAGE:
                                    message += "language?";
                                    break;
                                default:
                                    message += "item?";
                                    break;
                            }
                            // The delete itself runs only from the listener passed to
                            // Helper.showConfirmDialog, not directly from the menu button.
                            Helper.showConfirmDialog(mContext, message, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    handleAction(entity, Mode.DELETE);
                                }
                            });
                        }
                    });

                    alert.setNegativeButton("EDIT", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();

                            // Routes through handleAction to editEntity, which starts the editing
                            // activity for this entry.
                            handleAction(entity, Mode.EDIT);
                        }
                    });

                    alert.setNeutralButton("CANCEL", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

                    AlertDialog alertDialog = alert.create();
                    alertDialog.show();
                }
            });
        } else if (itemType == ITEM_TYPE_LANGUAGE) {
            ((TechbioLanguageViewHolder) holder).language.setText(((Techbio) entity).getLanguage());
            ((TechbioLanguageViewHolder) holder).spokenLevel.setText(((Techbio) entity).getSpokenLevel());
            ((TechbioLanguageViewHolder) holder).readLevel.setText(((Techbio) entity).getReadLevel());
            ((TechbioLanguageViewHolder) holder).writtenLevel.setText(((Techbio) entity).getWrittenLevel());

            // Same parent-visibility toggle as the basic card, with the same LinearLayout
            // requirement on the layout.
            if (isOwner) {
                ((LinearLayout) ((TechbioLanguageViewHolder) holder).editButton.getParent()).setVisibility(View.VISIBLE);
            } else {
                ((LinearLayout) ((TechbioLanguageViewHolder) holder).editButton.getParent()).setVisibility(View.GONE);
            }

            ((TechbioLanguageViewHolder) holder).editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                    alert.setMessage(((Techbio) entity).getTitle(true));
                    alert.setCancelable(true);

                    // Language entries use a fixed confirmation message, because their type is
                    // already known in this branch.
                    alert.setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            String message = "Are you sure you want to delete this language?";
                            Helper.showConfirmDialog(mContext, message, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    handleAction(entity, Mode.DELETE);
                                }
                            });
                        }
                    });

                    // EDIT passes the entity to editEntity, which opens LanguageActivity for it.
                    alert.setNegativeButton("EDIT", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            handleAction(entity, Mode.EDIT);
                        }
                    });

                    alert.setNeutralButton("CANCEL", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

                    AlertDialog alertDialog = alert.create();
                    alertDialog.show();
                }
            });
        } else {    //Publication
            ((PublicationsViewHolder) holder).pubCheckBox.setVisibility(View.GONE);
            ((PublicationsViewHolder) holder).title.setText(((Publication) entity).getTitle());
            ((PublicationsViewHolder) holder).description.setText(((Publication) entity).getDescription());
            ((PublicationsViewHolder) holder).authors.setText(((Publication) entity).getAuthors());

            // Kept in a final local so the toggle and link listeners below can reach this holder's
            // views.
            final TechbioAdapter.PublicationsViewHolder publHolder = (TechbioAdapter.PublicationsViewHolder) holder;
            // Opens the publication's href with an ACTION_VIEW intent. If no installed app handles
            // it, ActivityNotFoundException is caught and a toast is shown instead of crashing.
            publHolder.href.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(((Publication) entity).getHref()));
                    try {
                        mContext.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(mContext, "No app can open this link", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Expanded state is read from the model's flag on every bind, so a card keeps its More
            // or Less state after it is scrolled away and recycled.
            if (((Publication) entity).isVisibleDetails()) {
                publHolder.description.setVisibility(View.VISIBLE);
                publHolder.href.setVisibility(View.VISIBLE);
                publHolder.detailsButton.setText("Less");
            } else {
                publHolder.description.setVisibility(View.GONE);
                publHolder.href.setVisibility(View.GONE);
                publHolder.detailsButton.setText("More");
            }

            publHolder.detailsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Flips the flag on the Publication and updates the views directly without
                    // notifying the adapter. Storing the flag in the model is what lets the next
                    // bind restore it.
                    if (!((Publication) entity).isVisibleDetails()) {
                        ((Publication) entity).setVisibleDetails(true);
                        publHolder.description.setVisibility(View.VISIBLE);
                        publHolder.href.setVisibility(View.VISIBLE);
                        publHolder.detailsButton.setText("Less");
                    } else {
                        ((Publication) entity).setVisibleDetails(false);
                        publHolder.description.setVisibility(View.GONE);
                        publHolder.href.setVisibility(View.GONE);
                        publHolder.detailsButton.setText("More");
                    }
                }
            });

            // Only the delete button itself is toggled here. Publication cards have no edit menu.
            if (isOwner) {
                ((TechbioAdapter.PublicationsViewHolder) holder).deleteButton.setVisibility(View.VISIBLE);
            } else {
                ((TechbioAdapter.PublicationsViewHolder) holder).deleteButton.setVisibility(View.GONE);
            }

            ((TechbioAdapter.PublicationsViewHolder) holder).deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Publications skip the three-button menu and go straight to confirmation.
                    String message = "Are you sure you want to delete this publication?";
                    Helper.showConfirmDialog(mContext, message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            handleAction(entity, Mode.DELETE);
                        }
                    });
                }
            });

            ((PublicationsViewHolder) holder).cardView.setOnClickListener(new View.OnClickListener() {
                // Tapping anywhere on the card opens the same link as the href text, with the same
                // fallback toast.
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(((Publication) entity).getHref()));
                    try {
                        mContext.startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(mContext, "No app can open this link", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Counts every element of the shared list, including any that were never bound.
        return items.size();
    }

    /**
     * Any mode other than DELETE or EDIT only produces a toast that names the mode's key.
     */
    private void handleAction(Object entity, Mode mode) {
        if (mode == Mode.DELETE) {
            deleteEntity(entity);
        } else if (mode == Mode.EDIT) {
            editEntity(entity);
        } else {
            Toast.makeText(mContext, "Action for mode " + mode.getKey() + "cannot be done", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * For each listed techbio type, starts the matching activity with the entity under a
     * type-specific extra key, plus "mode" set to EDIT. Because putExtra accepts both values,
     * Techbio and Mode are Serializable or Parcelable.
     */
    private void editEntity(Object entity) {
        if (entity instanceof Techbio) {
            Techbio.TechbioType currentTechbioType = ((Techbio) entity).getTechbioType();

            // A techbio type not listed in this switch starts no activity.
            switch (currentTechbioType) {
                case AWARD:
                    mContext.startActivity(new Intent(mContext, AwardActivity.class).putExtra("award", (Techbio) entity).putExtra("mode", Mode.EDIT));
                    break;
                case EDUCATIONAL_BACKGROUND:
                    mContext.startActivity(new Intent(mContext, EducationalBackgroundActivity.class).putExtra("educationalBackground", (Techbio) entity).putExtra("mode", Mode.EDIT));
                    break;
                case WORK_EXPERIENCE:
                    mContext.startActivity(new Intent(mContext, WorkExperienceActivity.class).putExtra("workExperience", (Techbio) entity).putExtra("mode", Mode.EDIT));
                    break;
                case LANGUAGE:
                    mContext.startActivity(new Intent(mContext, LanguageActivity.class).putExtra("language", (Techbio) entity).putExtra("mode", Mode.EDIT));
                    break;
            }
        } else if (entity instanceof Publication) {
        }
    }

    /**
     * Builds a path relative to the API base URL from a resource segment and the entity id. For
     * example, an AWARD with id 42 gives "awards/42".
     */
    private void deleteEntity(Object entity) {
        if (entity instanceof Techbio) {
            Techbio.TechbioType currentTechbioType = ((Techbio) entity).getTechbioType();
            // Every case that sends a request overwrites this first. A type without a case sends
            // nothing.
            String apiSubmodule = "";

            switch (currentTechbioType) {
                case AWARD:
                    apiSubmodule = "awards/";
                    performDelete(entity, apiSubmodule + ((Techbio) entity).getId());
                    break;
                case EDUCATIONAL_BACKGROUND:
                    apiSubmodule = "educational_background/";
                    performDelete(entity, apiSubmodule + ((Techbio) entity).getId());
                    break;
                case WORK_EXPERIENCE:
                    apiSubmodule = "work_experience/";
                    performDelete(entity, apiSubmodule + ((Techbio) entity).getId());
                    break;
                case LANGUAGE:
                    apiSubmodule = "languages/";
                    performDelete(entity, apiSubmodule + ((Techbio) entity).getId());
                    break;
            }
        } else if (entity instanceof Publication) {
            // Publications are nested under the current user. For example, user id 7 and
            // publication id 3 give "users/7/publications/3".
            String apiSubmodule = "users/" + User.getInstance().getId() + "/publications/";
            performDelete(entity, apiSubmodule + ((Publication) entity).getId());
        }
    }

    private void performDelete(final Object entity, String apiSubmodule) {
        // A new helper is created for each request, using the base API URL. The relative path is
        // handed to delete with a null body.
        VolleyHelper volley = new VolleyHelper(mContext, ConstantValuesHelper.getBaseApiUrl());

        // This listener runs only when the server reports success. Nothing is removed from the
        // list before that point.
        volley.delete(apiSubmodule, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The item is found again with equals instead of by the bound position, because
                // the list may have changed while the request was pending. If duplicates exist,
                // the last match wins.
                int indexToRemove = -1;

                for (int i = 0; i < items.size(); i++) {
                    Object item = items.get(i);
                    if (item instanceof Techbio && item.equals(entity)) {
                        indexToRemove = i;
                    } else if (item instanceof Publication && item.equals(entity)) {
                        indexToRemove = i;
                    }
                }

                // If the entity is no longer in the list, nothing is removed and no message is
                // shown.
                if (indexToRemove != -1) {
                    items.remove(indexToRemove);
                    // Rebinds the whole list, so positions captured earlier are refreshed.
                    notifyDataSetChanged();

                    // Casts the context to Activity before the instanceof check. Only a
                    // ProfileActivity host shows the "Item deleted" crouton.
                    Activity activity = (Activity) mContext;
                    if (activity instanceof ProfileActivity) {
                        ((ProfileActivity) activity).showCrouton("Item deleted", Style.INFO);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    // networkResponse is null when the request failed before any response came
                    // back.
                    NetworkResponse response = error.networkResponse;
                    // No response body when the request failed before reaching the server
                    if (response == null) {
                        Toast.makeText(mContext, "An unexpected error has occurred", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Decodes the error body using the charset from the response headers, falling
                    // back to utf-8. The parsed JSON then goes to showJsonResponseMessages.
                    String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                    VolleyHelper.showJsonResponseMessages(mContext, new JSONObject(jsonString));
                } catch (UnsupportedEncodingException | JSONException e) {
                    e.printStackTrace();

                    Toast.makeText(mContext, "An unexpected error has occurred", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Holder for techbio basic details.
     */
    public static class TechbioBasicViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView subtitle;
        public Button descriptionButton;
        public ImageButton editButton;
        public CardView cardView;

        /**
         * Looks up each view once, when the holder is created, so that binding only sets content
         * and listeners.
         */
        public TechbioBasicViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.techbio_basic_title);
            subtitle = (TextView) view.findViewById(R.id.techbio_basic_subtitle);
            descriptionButton = (Button) view.findViewById(R.id.techbio_basic_description_btn);
            editButton = (ImageButton) view.findViewById(R.id.techbio_basic_edit_btn);
            // itemView is the view passed to super, so this lookup searches the same layout as the
            // ones above.
            cardView = (CardView) itemView.findViewById(R.id.techbio_basic_card_view);
        }
    }

    /**
     * Holder for techbio language details.
     */
    public static class TechbioLanguageViewHolder extends RecyclerView.ViewHolder {
        public TextView language;
        public TextView spokenLevel;
        public TextView readLevel;
        public TextView writtenLevel;
        public ImageButton editButton;
        public CardView cardView;

        /**
         * readLevel is assigned before spokenLevel, but each field gets its own id, so the order
         * has no effect.
         */
        public TechbioLanguageViewHolder(View view) {
            super(view);
            language = (TextView) view.findViewById(R.id.techbio_lang_language);
            readLevel = (TextView) view.findViewById(R.id.techbio_lang_read_level);
            spokenLevel = (TextView) view.findViewById(R.id.techbio_lang_spoken_level);
            writtenLevel = (TextView) view.findViewById(R.id.techbio_lang_written_level);
            editButton = (ImageButton) view.findViewById(R.id.techbio_lang_edit_btn);
            cardView = (CardView) itemView.findViewById(R.id.techbio_lang_card_view);
        }
    }

    /**
     * Holder for publication details.
     */
    public static class PublicationsViewHolder extends RecyclerView.ViewHolder {
        /**
         * Present in the layout, but onBindViewHolder hides it on every bind in this adapter.
         */
        public CheckBox pubCheckBox;
        public TextView title;
        public TextView description;
        public TextView authors;
        public TextView href;
        public Button detailsButton;
        public ImageButton deleteButton;
        public CardView cardView;

        /**
         * The ids mix "publication_" and "publications_" prefixes, and each must match
         * card_publication exactly, or findViewById returns null.
         */
        public PublicationsViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.publication_title);
            description = (TextView) view.findViewById(R.id.publications_description);
            authors = (TextView) view.findViewById(R.id.publications_authors);
            href = (TextView) view.findViewById(R.id.publications_href);
            detailsButton = (Button) view.findViewById(R.id.publications_details_btn);
            deleteButton = (ImageButton) view.findViewById(R.id.publication_del_btn);
            pubCheckBox = (CheckBox) view.findViewById(R.id.publications_checkbox);
            cardView = (CardView) itemView.findViewById(R.id.publications_card_view);
        }
    }
}
