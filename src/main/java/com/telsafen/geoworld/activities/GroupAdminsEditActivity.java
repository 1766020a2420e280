/*
 * Lets the user grant and revoke admin rights in one group. onCreate reads the group id from the
 * launching intent and builds a contact listing fragment that loads that group's eligible admins.
 * It passes the fragment a card modifier that is called for each card. Each call stores the
 * adapter, context and list it receives and adds either an add or a remove button, chosen by the
 * contact's status. Tapping a button asks for confirmation through the adapter and posts the
 * action to the server. On success the card's button is swapped and the contact's status switches
 * between pending and accepted.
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

import com.android.volley.Response;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.adapters.ContactAdapter;
import com.telsafen.geoworld.fragments.ContactListingFragment;
import com.telsafen.geoworld.helpers.ConstantValuesHelper;
import com.telsafen.geoworld.helpers.VolleyHelper;
import com.telsafen.geoworld.interfaces.ContactCardModifier;
import com.telsafen.geoworld.models.Contact;
import com.telsafen.geoworld.models.Group;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

public class GroupAdminsEditActivity extends BaseActivity implements ContactListingFragment.OnFragmentInteractionListener, Serializable {
    private Group userGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These fields are inherited from BaseActivity and are assigned before super.onCreate
        // runs.
        isMenuEnabled = false;
        isBackable = true;
        shouldShowLogo = false;
        name = "Edit Admins";
        visibleOptionMenuItemIds.add(R.id.android_search_btn);

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_page_admins_edit);

        // The extra is unboxed from Integer, so if "group_id" is missing the cast yields null and
        // unboxing throws a NullPointerException.
        int groupId = (Integer) getIntent().getSerializableExtra("group_id");
        // This is a relative path; for example, group 7 gives "groups/7/get-eligible-admins".
        String partialUrl = "groups/" + groupId + "/get-eligible-admins";
        ContactCardModifier adminCardModifier = new GroupAdminCardModifier(groupId);
        ContactListingFragment clFrag = ContactListingFragment.newInstance(
                partialUrl,
                ContactAdapter.Type.CUSTOM_MODIFIER,
                adminCardModifier
        );

        FragmentManager manager = getSupportFragmentManager();
        manager.beginTransaction()
                .replace(R.id.fragment,
                        clFrag).commit();
    }

    /**
     * The listener interface requires this method; here it does nothing.
     */
    @Override
    public void onFragmentInteraction(JSONObject data, List<Contact> contacts, ContactAdapter adapter, int entity_id) {

    }

    /**
     * This is an inner class, so it keeps a reference to the enclosing activity. Its context,
     * adapter, activity and contacts fields are filled by modifyCard, not by the constructor, so
     * the button helpers and performAction work only after modifyCard has run at least once.
     */
    public class GroupAdminCardModifier implements ContactCardModifier {
        int groupId;
        Context context;
        ContactAdapter adapter;
        BaseActivity activity;
        List<Contact> contacts;

        public GroupAdminCardModifier(int groupId) {
            // This is a static, app-wide switch that lets vector drawables load from resources. It
            // is set here before any button images are created.
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
            this.groupId = groupId;
        }

        @Override
        public List<Contact> modifyCard(RecyclerView.Adapter adapter, Context context, final List<Contact> contacts, final ContactAdapter.MyViewHolder holder, final int position) {
            // These fields are overwritten on every call, so they hold whatever the most recently
            // bound card passed in. The casts throw ClassCastException if the adapter is not a
            // ContactAdapter or the context is not a BaseActivity.
            this.adapter = (ContactAdapter) adapter;
            this.context = context;
            activity = (BaseActivity) context;
            this.contacts = contacts;
            holder.btnLinearLayout.setVisibility(View.VISIBLE);

            // A PENDING contact is not yet an admin and gets the add button; every other status
            // gets the remove button.
            if (contacts.get(position).getStatus() == Contact.Status.PENDING) {
                holder.btnLinearLayout.addView(getAddAdminBtn(position, holder));
            } else {
                holder.btnLinearLayout.addView(getRemoveAdminBtn(position, holder));
            }
            return contacts;
        }

        /**
         * The contact is captured so the confirmation text can name it. Position and holder are
         * captured so that, after the dialog is confirmed, performAction can update the same card.
         */
        private ImageButton getAddAdminBtn(final int position, final ContactAdapter.MyViewHolder holder) {
            final Contact contact = contacts.get(position);
            View.OnClickListener btnListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    adapter.showConfirmDialog("Add " + contact.getName() + " as admin?", new DialogInterface.OnClickListener() {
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
            final Contact contact = contacts.get(position);
            View.OnClickListener btnListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    adapter.showConfirmDialog("Remove  " + contact.getName() + " from admin?", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            performAction("remove-admin", position, holder);
                        }
                    });
                }
            };
            return getImageBtn(R.drawable.contact_remove_round_button, R.drawable.ic_remove_user, btnListener);
        }

        private ImageButton getImageBtn(int backgroundDrawable, int imageDrawable, View.OnClickListener clickListener) {
            ImageButton newImageBtn = new ImageButton(context);
            Drawable btnDrawable = ResourcesCompat.getDrawable(
                    context.getResources(),
                    backgroundDrawable,
                    null
            );

            newImageBtn.setBackground(btnDrawable);
            btnDrawable = ResourcesCompat.getDrawable(
                    context.getResources(),
                    imageDrawable,
                    null
            );
            newImageBtn.setImageDrawable(btnDrawable);

            // LinearLayout.LayoutParams takes raw pixels, so the button is 60x60 px whatever the
            // screen density.
            newImageBtn.setLayoutParams(new LinearLayout.LayoutParams(60, 60));
            newImageBtn.setOnClickListener(clickListener);

            return newImageBtn;
        }

        /**
         * This sends a bodyless POST, for example to "groups/7/add-admin/profile/42". The progress
         * indicator is shown before the request and dismissed at the end of the success listener.
         */
        private void performAction(final String action, final int position, final ContactAdapter.MyViewHolder holder) {
            final Contact contact = contacts.get(position);
            VolleyHelper volley = new VolleyHelper(activity, ConstantValuesHelper.getBaseApiUrl());
            activity.showProgress("Loading..");
            volley.post(
                    "groups/" + groupId + "/" + action + "/profile/" + contact.getEntityId(),
                    null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Any action other than "add-admin" is treated as a removal.
                            if (action.equals("add-admin")) {
                                activity.showCrouton("New Admin Added!", Style.CONFIRM);
                                // Existing views are cleared before the replacement button is
                                // added, so the card shows only the button for the new state.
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
                    },
                    VolleyHelper.getGenericErrorListener(context)
            );

        }
    }
}
