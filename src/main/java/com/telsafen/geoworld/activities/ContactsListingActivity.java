/*
 * Hosts one ContactListingFragment that lists the connections of the entity named by the launching
 * intent, under the partial URL connections/get/<type>/<id>; the fragment callback is a no-op.
 */
package com.telsafen.geoworld.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.telsafen.geoworld.R;
import com.telsafen.geoworld.adapters.ContactAdapter;
import com.telsafen.geoworld.fragments.ContactListingFragment;
import com.telsafen.geoworld.models.Contact;

import java.util.List;

import org.json.JSONObject;

public class ContactsListingActivity extends BaseActivity
        implements ContactListingFragment.OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        isMenuEnabled = false;
        isBackable = true;
        shouldShowLogo = false;
        name = "Contacts";

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contacts_listing);

        // getExtras() is null when the intent has no extras, so callers must supply both "type"
        // and "id"; a missing "id" reads as 0. For example, type x with id 7 gives
        // connections/get/x/7.
        String type =  getIntent().getExtras().getString("type");

        int id = getIntent().getExtras().getInt("id");

        String partialUrl = "connections/get/" + type + "/" + id;

        ContactAdapter.Type adapterType = ContactAdapter.Type.CUSTOM_MODIFIER;

        ContactListingFragment clFrag = ContactListingFragment.newInstance(partialUrl, adapterType, null);

        FragmentManager manager = getSupportFragmentManager();

        manager.beginTransaction().replace(R.id.fragment, clFrag).commit();
    }

    public void onFragmentInteraction(JSONObject data, List<Contact> contacts, ContactAdapter contactAdapter, int page) {}

}
