package com.telsafen.geoworld.fragments.main_activity;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.telsafen.geoworld.R;
import com.telsafen.geoworld.adapters.ContactAdapter;
import com.telsafen.geoworld.fragments.ContactListingFragment;
import com.telsafen.geoworld.helpers.ConstantValuesHelper;
import com.telsafen.geoworld.models.ActionEntity;
import com.telsafen.geoworld.models.Contact;

import java.util.List;

import org.json.JSONObject;

/**
 * The Contacts tab: the current entity's accepted contacts or its pending requests, as chosen in
 * the spinner, listed by a nested ContactListingFragment in USER_CONTACTS mode, so each card
 * carries its remove, forget, accept or reject button.
 */
public class ContactsFragment extends Fragment implements ContactListingFragment.OnFragmentInteractionListener {

    private static final String[] STATUS_OPTIONS = {Contact.Status.ACCEPTED.getValue(), Contact.Status.PENDING.getValue()};

    public ContactsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contacts, container, false);

        Spinner statusSpinner = (Spinner) view.findViewById(R.id.contacts_status_spinner);
        ArrayAdapter<String> statusAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, STATUS_OPTIONS);
        statusSpinner.setAdapter(statusAdapter);
        // Also fires for the first option once the spinner is laid out, which loads the list.
        statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showContacts(Contact.Status.fromString(STATUS_OPTIONS[position]));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        return view;
    }

    /**
     * The current entity is read on every load, so a refresh after switching identity lists the
     * new entity's contacts. Example: profile 5 and PENDING give
     * "connections/get/profile/5?status=pending".
     */
    private void showContacts(Contact.Status status) {
        ActionEntity currentEntity = ConstantValuesHelper.getCurrentEntity();
        String partialUrl = "connections/get/" + currentEntity.getEntityType() + "/" + currentEntity.getId()
                + "?status=" + status.getKey();

        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.contacts_fragment, ContactListingFragment.newInstance(partialUrl, ContactAdapter.Type.USER_CONTACTS, null))
                .commit();
    }

    @Override
    public void onFragmentInteraction(JSONObject data, List<Contact> contacts, ContactAdapter contactAdapter, int page) {
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);

        void refresh();
    }
}
