package com.telsafen.geoworld.fragments.main_activity;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telsafen.geoworld.R;
import com.telsafen.geoworld.adapters.ContactAdapter;
import com.telsafen.geoworld.fragments.ContactListingFragment;
import com.telsafen.geoworld.helpers.ConstantValuesHelper;
import com.telsafen.geoworld.models.ActionEntity;
import com.telsafen.geoworld.models.Contact;

import java.util.List;

import org.json.JSONObject;

/**
 * The Contacts tab: the current entity's contacts, accepted and pending, listed by a nested
 * ContactListingFragment in USER_CONTACTS mode, so each card carries its remove, forget, accept or
 * reject button.
 */
public class ContactsFragment extends Fragment implements ContactListingFragment.OnFragmentInteractionListener {

    public ContactsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contacts, container, false);

        // Read on every view creation, so a refresh after switching identity lists the new
        // entity's contacts. Example: profile 5 gives "connections/get/profile/5?pending=1".
        ActionEntity currentEntity = ConstantValuesHelper.getCurrentEntity();
        String partialUrl = "connections/get/" + currentEntity.getEntityType() + "/" + currentEntity.getId() + "?pending=1";

        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.contacts_fragment, ContactListingFragment.newInstance(partialUrl, ContactAdapter.Type.USER_CONTACTS, null))
                .commit();

        return view;
    }

    @Override
    public void onFragmentInteraction(JSONObject data, List<Contact> contacts, ContactAdapter contactAdapter, int page) {
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);

        void refresh();
    }
}
