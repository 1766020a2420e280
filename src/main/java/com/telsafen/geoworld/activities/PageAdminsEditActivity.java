/*
 * Lists profiles eligible to be admins of one page and lets each one be added or removed. onCreate
 * looks the page up through the User singleton, then hosts a ContactListingFragment that loads
 * pages/{id}/get-eligible-admins and passes every card to PageAdminCardModifier. The modifier puts
 * an add button on PENDING contacts and a remove button on the rest. A click asks for confirmation
 * through the adapter and posts the action. On success it swaps the button and flips the contact's
 * status locally, so a later rebind shows the matching button.
 */
package com.telsafen.geoworld.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.adapters.ContactAdapter;
import com.telsafen.geoworld.fragments.ContactListingFragment;
import com.telsafen.geoworld.helpers.ConstantValuesHelper;
import com.telsafen.geoworld.helpers.VolleyHelper;
import com.telsafen.geoworld.interfaces.ContactCardModifier;
import com.telsafen.geoworld.models.Contact;
import com.telsafen.geoworld.models.Page;
import com.telsafen.geoworld.models.User;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PageAdminsEditActivity extends BaseActivity implements ContactListingFragment.OnFragmentInteractionListener, Serializable {
    private Page userPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isMenuEnabled = false;
        isBackable = true;
        shouldShowLogo = false;
        name = "Edit Admins";
        visibleOptionMenuItemIds.add(R.id.android_search_btn);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_admins_edit);
        // The page id arrives as a serializable extra and is unboxed; the page itself is read from
        // the User singleton rather than fetched.
        int pageId = (Integer) getIntent().getSerializableExtra("pageId");
        userPage = User.getInstance().getPage(pageId);
        String partialUrl = "pages/" + userPage.getId() + "/get-eligible-admins";
        PageAdminCardModifier paCardModifier = new PageAdminCardModifier(userPage);
        ContactAdapter.Type adapterType = ContactAdapter.Type.CUSTOM_MODIFIER;
        ContactListingFragment clFrag = ContactListingFragment.newInstance(partialUrl, adapterType, paCardModifier);

        FragmentManager manager = getSupportFragmentManager();
        manager.beginTransaction().replace(R.id.fragment, clFrag).commit();
    }


    /**
     * Left empty, so nothing in this activity reacts to the data the listing fragment loads.
     */
    @Override
    public void onFragmentInteraction(JSONObject response, List<Contact> contactList, ContactAdapter adapter, int totalItems) {
    }

    /**
     * Holds the page plus the adapter, context, activity and contact list captured from the latest
     * modifyCard call; button callbacks read these fields when clicked.
     */
    public class PageAdminCardModifier implements ContactCardModifier {
        Page page;
        Context context;
        BaseActivity activity;
        List<Contact> contacts;
        ContactAdapter adapter;

        public PageAdminCardModifier(Page page) {
            // Enables AppCompat's process-wide support for loading vector drawables from resources
            // before any card buttons are built.
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
            this.page = page;
        }

        @Override
        public List<Contact> modifyCard(RecyclerView.Adapter adapter, Context context, List<Contact> contacts, ContactAdapter.MyViewHolder holder, int position) {
            this.adapter  = (ContactAdapter) adapter;
            this.context = context;
            this.activity = (BaseActivity)context;
            this.contacts = contacts;
            holder.btnLinearLayout.setVisibility(View.VISIBLE);
            // PENDING gets the add button; any other status gets the remove button.
            if (contacts.get(position).getStatus() == Contact.Status.PENDING) {
                holder.btnLinearLayout.addView(getAddAdminBtn(position, holder));
            } else {
                holder.btnLinearLayout.addView(getRemoveAdminBtn(position, holder));
            }

            return contacts;
        }

        /**
         * position and holder are captured so that the confirmed action updates this same card.
         */
        private ImageButton getAddAdminBtn(final int position, final ContactAdapter.MyViewHolder holder) {
            final Contact contact = contacts.get(position);
            View.OnClickListener btnListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    adapter.showConfirmDialog("Add " + contact.getName() + " as admin?",  new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            performAction("add-admin", position, holder);
                        }
                    });
                }
            };
            return getImageBtn(R.drawable.contact_add_round_button, R.drawable.ic_add_contact, btnListener);
        }

        private ImageButton getRemoveAdminBtn(final int position, final ContactAdapter.MyViewHolder holder) {
            final Contact  contact = contacts.get(position);
            View.OnClickListener btnListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    adapter.showConfirmDialog("Remove  " + contact.getName() + " from admin?",  new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            performAction("remove-admin", position, holder);
                        }
                    });
                }
            };
            return getImageBtn(R.drawable.contact_remove_round_button, R.drawable.ic_remove_user, btnListener);
        }

        private ImageButton getImageBtn(int backgroundDrawable, int imageDrawable,  View.OnClickListener clickListener) {
            ImageButton newImageBtn = new ImageButton(context);
            Drawable backgroundBtnDrawable = ResourcesCompat.getDrawable(context.getResources(),  backgroundDrawable, null);
            newImageBtn.setBackground(backgroundBtnDrawable);
            Drawable imageBtnDrawable = ResourcesCompat.getDrawable(context.getResources(),  imageDrawable, null);
            newImageBtn.setImageDrawable(imageBtnDrawable);
            // 60 by 60 pixels, since LinearLayout.LayoutParams takes raw pixel sizes.
            newImageBtn.setLayoutParams(new LinearLayout.LayoutParams(60, 60));
            newImageBtn.setOnClickListener(clickListener);
            return newImageBtn;
        }


        /**
         * Posts with no body to pages/{pageId}/{action}/profile/{entityId}; for example,
         * remove-admin on page 7 for entity 42 gives pages/7/remove-admin/profile/42.
         */
        private void performAction(final String action, final int position, final ContactAdapter.MyViewHolder holder) {
            final Contact contact = contacts.get(position);
            // A new VolleyHelper is made for each request, bound to the captured activity and the
            // base API URL.
            final VolleyHelper volley = new VolleyHelper(activity, ConstantValuesHelper.getBaseApiUrl());
            activity.showProgress("Loading..");
            volley.post("pages/" + page.getId() + "/" + action + "/profile/" + contact.getEntityId(), null, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    // Any successful response counts as done: the body is not read, the card's
                    // button is replaced, and the status is set to ACCEPTED or PENDING to match
                    // the new button.
                    if (action.equals("add-admin")) {
                        activity.showCrouton("New Admin Added!", Style.CONFIRM);
                        holder.btnLinearLayout.removeAllViews();
                        holder.btnLinearLayout.addView(getRemoveAdminBtn(position, holder));
                        contact.setStatus(Contact.Status.ACCEPTED);
                    } else {
                        activity.showCrouton("Admin removed.", Style.CONFIRM);
                        holder.btnLinearLayout.removeAllViews();
                        holder.btnLinearLayout.addView(getAddAdminBtn(position, holder));
                        contact.setStatus(Contact.Status.PENDING);
                    }
                    activity.dismissProgress();

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    try {
                        NetworkResponse response = error.networkResponse;
                        if (response != null) {
                            // The error body is decoded with the charset named in the response
                            // headers, defaulting to utf-8, and the messages in its JSON are
                            // shown. With no response, or when decoding or parsing fails, a
                            // generic toast is shown instead.
                            String res = new String(response.data,
                                    HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                            JSONObject obj = new JSONObject(res);
                            VolleyHelper.showJsonResponseMessages(context, obj);

                        } else {
                            activity.showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
                        }

                    } catch (UnsupportedEncodingException | JSONException e) {
                        e.printStackTrace();
                        activity.showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
                    }
                    // Runs after each handled error path, including the caught exceptions, so the
                    // progress indicator is dismissed.
                    activity.dismissProgress();
                }
            });
        }
    }
}
