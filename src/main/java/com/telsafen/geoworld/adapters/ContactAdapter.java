/*
 * Binds a list of Contact objects to RecyclerView cards inflated from card_contact. Each card
 * shows the contact's name, intro, country, about text, picture and, for pending requests, a date,
 * and taps open a profile or page screen. The Type given at construction decides how the action
 * buttons are set up: CUSTOM_MODIFIER hands every card to a ContactCardModifier, which may also
 * replace the adapter's list, while the other two types go through configureStatuses. Confirmed
 * button taps reach actionRequest or sendContactRequest, which post to the API through
 * VolleyHelper and, on success, change the shared contacts list and the card in place. Crouton
 * messages cast the context to Activity, so the adapter must be built with an Activity as its
 * context.
 */
package com.telsafen.geoworld.adapters;

import android.app.Activity;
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

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.activities.PageActivity;
import com.telsafen.geoworld.activities.ProfileActivity;
import com.telsafen.geoworld.helpers.ConstantValuesHelper;
import com.telsafen.geoworld.helpers.VolleyHelper;
import com.telsafen.geoworld.interfaces.ContactCardModifier;
import com.telsafen.geoworld.models.Contact;
import com.telsafen.geoworld.models.User;
import com.squareup.picasso.Picasso;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.MyViewHolder> implements Serializable {

    /**
     * Used for starting activities, building dialogs, Picasso loads and Volley requests; view
     * inflation uses the parent's context instead.
     */
    private Context mContext;
    /**
     * Holds the caller's list itself, since the constructors do not copy it; actionRequest removes
     * items from it and a custom modifier can replace it during binding.
     */
    private List<Contact> contacts;
    private Type type;
    /**
     * Stays null unless the four-argument constructor is used; with CUSTOM_MODIFIER and a null
     * modifier, a card gets no button setup at all.
     */
    private ContactCardModifier customCardModifier = null;

    // Determines what to show on the contacts list card
    public static enum Type {
        /**
         * USER_CONTACTS shows remove, forget, accept and reject by status and role, plus the
         * pending date; DIRECTORY_RESULTS shows remove, add or pending by status; CUSTOM_MODIFIER
         * leaves the buttons to the modifier.
         */
        USER_CONTACTS, DIRECTORY_RESULTS, CUSTOM_MODIFIER
    }

    /**
     * Looks up every card view once, when the holder is created, and keeps all six buttons so
     * configureStatuses can toggle them for whichever contact the holder is bound to.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView name, intro, about, country, timestamp;
        public ImageButton addContactBtn, acceptContactBtn, removeContactBtn, rejectContactBtn, forgetContactBtn, pendingContactBtn;
        public ImageView image;
        public LinearLayout btnLinearLayout;
        public CardView cardView;

        public MyViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.contact_name);
            intro = (TextView) view.findViewById(R.id.contact_intro);
            about = (TextView) view.findViewById(R.id.contact_about);
            country = (TextView) view.findViewById(R.id.contact_country);
            timestamp = (TextView) view.findViewById(R.id.contact_timestamp);
            image = (ImageView) view.findViewById(R.id.contact_image);
            addContactBtn = (ImageButton) view.findViewById(R.id.contact_add_btn);
            acceptContactBtn = (ImageButton) view.findViewById(R.id.contact_accept_btn);
            removeContactBtn = (ImageButton) view.findViewById(R.id.contact_remove_btn);
            rejectContactBtn = (ImageButton) view.findViewById(R.id.contact_reject_btn);
            forgetContactBtn = (ImageButton) view.findViewById(R.id.contact_forget_btn);
            pendingContactBtn = (ImageButton) view.findViewById(R.id.pending_btn);
            // itemView is the same view just passed to super, so this lookup matches the others
            // that use view.
            cardView = (CardView) itemView.findViewById(R.id.contact_card_view);
            btnLinearLayout = (LinearLayout) view.findViewById(R.id.btn_LinearLayout);

        }
    }

    /**
     * Leaves customCardModifier null, so it suits the USER_CONTACTS and DIRECTORY_RESULTS types.
     */
    public ContactAdapter(Context mContext, List<Contact> contacts, Type type) {
        this.mContext = mContext;
        this.contacts = contacts;
        this.type = type;
    }

    public ContactAdapter(Context mContext, List<Contact> contacts, Type type, ContactCardModifier customCardModifier) {
        this.mContext = mContext;
        this.contacts = contacts;
        this.type = type;
        this.customCardModifier = customCardModifier;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every viewType uses the same layout; attachToRoot is false because the RecyclerView adds
        // the view itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_contact, parent, false);

        return new MyViewHolder(itemView);
    }

    /**
     * Fills a card from contacts.get(position). Country and about text are hidden, and the image is
     * the default picture, when the contact has a null value for them.
     */
    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        // Declared final so the listeners created below can capture the contact bound at this
        // position.
        final Contact contact = contacts.get(position);

        // INDIVIDUAL contacts open ProfileActivity with the entity id as "userId", and PAGE
        // contacts open PageActivity with it as "pageId"; for any other type the tap does nothing.
        View.OnClickListener openProfileListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (contact.getType() == Contact.Type.INDIVIDUAL) {
                    mContext.startActivity(
                            new Intent(mContext, ProfileActivity.class)
                                    .putExtra("userId", contact.getEntityId())
                    );
                } else if (contact.getType() == Contact.Type.PAGE) {
                    mContext.startActivity(
                        new Intent(mContext, PageActivity.class)
                                .putExtra("pageId", contact.getEntityId())
                    );
                }
            }
        };


        holder.image.setOnClickListener(openProfileListener);
        holder.name.setOnClickListener(openProfileListener);
        holder.intro.setOnClickListener(openProfileListener);
        // The card listener reads the position back from this tag. Binding again, for example
        // after notifyItemRangeChanged, rewrites the tag with the card's current position.
        holder.cardView.setTag(position);
        holder.name.setText(contact.getName());
        holder.intro.setText(contact.getIntro());

        if (contact.getCountry() != null) {
            holder.country.setText(contact.getCountry());
            holder.country.setVisibility(View.VISIBLE);
            holder.country.setOnClickListener(openProfileListener);
        } else {
            holder.country.setVisibility(View.GONE);
        }

        if (contact.getAbout() != null) {
            holder.about.setText(contact.getAbout());
            holder.about.setVisibility(View.VISIBLE);
        } else {
            holder.about.setVisibility(View.GONE);
        }

        // In the else branch, cancelling the pending request keeps a slow load started for an
        // earlier contact on this reused holder from replacing the default picture.
        if (contact.getImageUrl() != null) {
            Picasso.with(mContext)
                    .load(Uri.parse(contact.getImageUrl()))
                    .into(holder.image);
        } else {
            Picasso.with(mContext).cancelRequest(holder.image);
            holder.image.setImageResource(R.mipmap.profile_default);
        }

        // The modifier's return value becomes the adapter's list, so it can swap the data.
        // configureStatuses is skipped, which leaves the buttons as the modifier sets them.
        if (type == Type.CUSTOM_MODIFIER) {
            if (customCardModifier != null) {
                this.contacts = customCardModifier.modifyCard(this, mContext, contacts, holder, position);
            }
        } else {
            configureStatuses(contact, holder);
        }

        // Only pending entries in the user's own contacts show a date, formatted from
        // getCreatedAt() with the app's date pattern; every other card hides the timestamp view so
        // a reused holder loses its old date.
        if (type == Type.USER_CONTACTS && contact.getStatus() == Contact.Status.PENDING) {
            String date = contact.getCreatedAt().toString(ConstantValuesHelper.getDateFormat());
            holder.timestamp.setVisibility(View.VISIBLE);
            holder.timestamp.setText(date);
        } else {
            holder.timestamp.setVisibility(View.GONE);
        }

        /**
         * On click event for pages
         */
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Uses the tag stored at bind time rather than the captured position.
                int position = (int) v.getTag();
                final Contact contact = contacts.get(position);

                if (contact.getType() == Contact.Type.PAGE) {

                    boolean hasWebsite = false, hasEmail = false;

                    if (contact.getWebsite() != null) {
                        hasWebsite = true;
                    }

                    if (contact.getEmail() != null) {
                        hasEmail = true;
                    }

                    // When a page has neither a website nor an email, no dialog is shown.
                    if (hasWebsite || hasEmail) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setMessage("Contact")
                                .setCancelable(false)
                                .setPositiveButton("Visit Website", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        if (contact.getWebsite() == null) {
                                            return;
                                        }
                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(contact.getWebsite()));
                                        mContext.startActivity(browserIntent);
                                    }
                                })
                                .setNegativeButton("Send Email", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        if (contact.getEmail() == null) {
                                            return;
                                        }
                                        // Uri.fromParts builds the mailto URI from the raw
                                        // address. The chooser lets the user pick which app
                                        // handles ACTION_SENDTO.
                                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                                "mailto", contact.getEmail(), null));

                                        mContext.startActivity(Intent.createChooser(emailIntent, "Send email..."));
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }

            }
        });

    }


    /**
     * Shows the action buttons for a non-custom card. Listeners are attached to every button
     * whatever its visibility, so visibility alone decides which ones the user can tap. Every
     * button is hidden first, so a rebound card shows only the buttons of its new contact.
     */
    private void configureStatuses(final Contact contact, final MyViewHolder holder) {
        // The row is shown for every non-custom card. Both branches below then set listeners on
        // the same shared buttons, so the listeners from the last bind replace earlier ones.
        holder.btnLinearLayout.setVisibility(View.VISIBLE);
        holder.addContactBtn.setVisibility(View.GONE);
        holder.acceptContactBtn.setVisibility(View.GONE);
        holder.removeContactBtn.setVisibility(View.GONE);
        holder.rejectContactBtn.setVisibility(View.GONE);
        holder.forgetContactBtn.setVisibility(View.GONE);
        holder.pendingContactBtn.setVisibility(View.GONE);

        // Directory mapping: ACCEPTED shows remove, DIRECTORY shows add, and PENDING or REJECTED
        // show the pending button. Any other status leaves all buttons hidden.
        if (type == Type.DIRECTORY_RESULTS) {

            if (contact.getStatus() == Contact.Status.ACCEPTED) {
                holder.removeContactBtn.setVisibility(View.VISIBLE);
            }

            if (contact.getStatus() == Contact.Status.DIRECTORY) {
                holder.addContactBtn.setVisibility(View.VISIBLE);
            }

            if (contact.getStatus() == Contact.Status.PENDING || contact.getStatus() == Contact.Status.REJECTED) {
                holder.pendingContactBtn.setVisibility(View.VISIBLE);
            }

            // Removes by the contact's connection id through actionRequest, only after the user
            // confirms.
            holder.removeContactBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showConfirmDialog("Are you sure you want to remove this contact?", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            actionRequest(holder, contact.getConnectionId(), "remove");
                        }
                    });
                }
            });

            // After confirmation, sends a new request built from the contact's entity type and id
            // rather than a connection id.
            holder.addContactBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showConfirmDialog("Are you sure you want to send a request to this contact?", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            sendContactRequest(holder, contact);
                        }
                    });
                }
            });

            // Only informs the user. No request is sent, and OK just dismisses the dialog.
            holder.pendingContactBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    new AlertDialog.Builder(mContext)
                            .setTitle("Your contact request is pending")
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            })
                            .create()
                            .show();
                }
            });

        } else {

            // Own-contacts mapping: ACCEPTED shows remove, PENDING with role RECEIVER shows
            // forget, and PENDING with role SENDER shows accept and reject. Other combinations
            // show no button.
            if (contact.getStatus() == Contact.Status.ACCEPTED) {
                holder.removeContactBtn.setVisibility(View.VISIBLE);
            }

            if (contact.getStatus() == Contact.Status.PENDING && contact.getRole() == Contact.Role.RECEIVER) {
                holder.forgetContactBtn.setVisibility(View.VISIBLE);
            }

            if (contact.getStatus() == Contact.Status.PENDING && contact.getRole() == Contact.Role.SENDER) {
                holder.acceptContactBtn.setVisibility(View.VISIBLE);
                holder.rejectContactBtn.setVisibility(View.VISIBLE);
            }

            holder.removeContactBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showConfirmDialog("Are you sure you want to remove this contact?", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            actionRequest(holder, contact.getConnectionId(), "remove");
                        }
                    });
                }
            });

            /**
             * On Click Action for confirmation of request removal
             */
            holder.forgetContactBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showConfirmDialog("Are you sure you want to remove this request?", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            actionRequest(holder, contact.getConnectionId(), "forget");
                        }
                    });
                }
            });

            /**
             * On Click Action for Accepting Contact
             */
            holder.acceptContactBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showConfirmDialog("Are you sure you want to accept this request?", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            actionRequest(holder, contact.getConnectionId(), "accept");
                        }
                    });


                }
            });

            /**
             * On Click Action for Rejecting Contact
             */
            holder.rejectContactBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showConfirmDialog("Are you sure you want to remove this request?", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            actionRequest(holder, contact.getConnectionId(), "reject");
                        }
                    });
                }
            });

        }

    }

    @Override
    public int getItemCount() {
        // Counts the current list, which reflects removals in actionRequest and any list swapped
        // in by a custom modifier.
        return contacts.size();
    }

    /**
     * "Cancel" has no listener, so it only dismisses the dialog; "Yes" runs the given listener,
     * which is where the callers start their network requests.
     */
    public void showConfirmDialog(String msg, DialogInterface.OnClickListener listener) {

        AlertDialog alert = new AlertDialog.Builder(mContext)
                .setTitle("GeoWorld")
                .setMessage(msg)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Yes", listener)
                .create();
                alert.show();

    }

    /**
     * Performs an action on a connection and updates the card or removes it from the list
     *
     * @param holder      MyViewHolder
     * @param connection  Contact/Connection Id
     * @param action      maybe "remove", "accept", "reject", "forget"
     */
    private void actionRequest(final MyViewHolder holder, final int connection, final String action) {

        // The buttons stay disabled while the request is in flight, so the same action cannot be
        // posted twice. Both the answer and the error enable them again, since the holder is kept
        // or reused for other contacts.
        holder.acceptContactBtn.setEnabled(false);
        holder.removeContactBtn.setEnabled(false);
        holder.rejectContactBtn.setEnabled(false);
        holder.forgetContactBtn.setEnabled(false);

        VolleyHelper volley = new VolleyHelper(mContext, ConstantValuesHelper.getBaseApiUrl());
        // The action is part of the path, relative to the base API URL, and the body is null. For
        // example, connection 42 with "accept" posts to connections/42/accept.
        volley.post("connections/" + connection + "/" + action, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {

                        holder.acceptContactBtn.setEnabled(true);
                        holder.removeContactBtn.setEnabled(true);
                        holder.rejectContactBtn.setEnabled(true);
                        holder.forgetContactBtn.setEnabled(true);

                        String msg = "Success";

                        // An action string other than the four listed keeps the generic "Success"
                        // message.
                        switch (action) {

                            case "accept":
                                msg = "Contact added!";
                                break;

                            case "remove":
                                msg = "Contact removed";
                                break;

                            case "reject":
                                msg = "Request removed";
                                break;

                            case "forget":
                                msg = "Request removed";
                                break;
                        }

                        Crouton.makeText((Activity) mContext, msg, Style.CONFIRM).show();

                        // In directory results a removed contact stays listed. The card switches
                        // from remove to add, and the status becomes DIRECTORY so a later bind
                        // shows the add button again.
                        if (type == Type.DIRECTORY_RESULTS && action.equals("remove")) {

                            holder.removeContactBtn.setVisibility(View.GONE);
                            holder.addContactBtn.setVisibility(View.VISIBLE);

                            // getAdapterPosition returns NO_POSITION when the holder is no longer
                            // tied to an item, and the list is then left unchanged.
                            int position = holder.getAdapterPosition();
                            if (position != RecyclerView.NO_POSITION) {
                                Contact contact = contacts.get(position);
                                contact.setStatus(Contact.Status.DIRECTORY);
                            }

                        } else {

                            int position = holder.getAdapterPosition();

                            if (position != RecyclerView.NO_POSITION) {
                                // The row is removed for accept, reject, forget, and for remove
                                // outside directory results. notifyItemRangeChanged rebinds the
                                // cards from that position on, so their tags point at their new
                                // indexes. Example: removing index 2 from five contacts leaves
                                // four and rebinds from index 2.
                                contacts.remove(position);
                                notifyItemRemoved(position);
                                notifyItemRangeChanged(position, contacts.size());
                            }


                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        holder.acceptContactBtn.setEnabled(true);
                        holder.removeContactBtn.setEnabled(true);
                        holder.rejectContactBtn.setEnabled(true);
                        holder.forgetContactBtn.setEnabled(true);

                        try {
                            // When the server replied, the body is decoded with the charset from
                            // its headers (UTF-8 if none is given), parsed as JSON and passed to
                            // showJsonResponseMessages. With no HTTP response at all, a generic
                            // alert is shown.
                            NetworkResponse networkResponse = error.networkResponse;
                            if (networkResponse != null) {
                                String errorMessage = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                                JSONObject errors = new JSONObject(errorMessage);
                                VolleyHelper.showJsonResponseMessages(mContext, errors);
                            } else {
                                Crouton.makeText((Activity) mContext, "An unexpected error has occurred", Style.ALERT).show();
                            }
                        } catch (UnsupportedEncodingException | JSONException e) {
                            e.printStackTrace();
                            Crouton.makeText((Activity) mContext, "An unexpected error has occurred", Style.ALERT).show();
                        }
                    }
                }
        );

    }

    /**
     * Send and process Contact Request
     * @param holder MyViewHolder
     * @param entity Contact the request is sent to
     */
    private void sendContactRequest(final MyViewHolder holder, final Contact entity) {

        // The try covers only building the JSON body; if a put fails, the stack trace is printed
        // and no request is sent.
        try {

            VolleyHelper volley = new VolleyHelper(mContext, ConstantValuesHelper.getBaseApiUrl());

            // This local variable hides the adapter's type field inside this method. The actor is
            // always the signed-in User, sent as "profile".
            String type = "profile"; // default
            int id = User.getInstance().getId();

            JSONObject postData = new JSONObject();
            postData.put("actor_type", type);
            postData.put("actor_id", id);
            postData.put("recipient_type", entity.getTypeAlias());
            postData.put("recipient_id", entity.getEntityId());

            // On success the card switches from add to pending right away. The entity's status is
            // set to PENDING so a later bind keeps the pending button.
            volley.post("connections/request", postData, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {

                    String msg = "Request sent.";

                    Crouton.makeText((Activity) mContext, msg, Style.CONFIRM).show();

                    holder.addContactBtn.setVisibility(View.GONE);
                    holder.pendingContactBtn.setVisibility(View.VISIBLE);
                    entity.setStatus(Contact.Status.PENDING);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    try {
                        NetworkResponse networkResponse = error.networkResponse;
                        if (networkResponse != null) {
                            String errorMessage = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                            JSONObject errors = new JSONObject(errorMessage);
                            VolleyHelper.showJsonResponseMessages(mContext, errors);
                        } else {
                            Crouton.makeText((Activity) mContext, "An unexpected error has occurred", Style.ALERT).show();
                        }
                    } catch (UnsupportedEncodingException | JSONException e) {
                        e.printStackTrace();
                        Crouton.makeText((Activity) mContext, "An unexpected error has occurred", Style.ALERT).show();
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
