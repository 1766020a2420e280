/*
 * Loads a contact list from the API page by page and shows it in a RecyclerView, with an optional
 * text filter from the host's search item. newInstance packs the URL, card type and modifier into
 * the arguments, onCreate unpacks them, and onCreateView builds two lists and asks for page 1.
 * loadedContacts keeps every contact received, and contacts holds the matching ones that the
 * adapter shows. A scroll listener asks for the next page when the last row is visible, and page,
 * hasMorePages and waitingResponse are shared between it and the response callbacks. The search
 * listener uses the lists and adapter built in onCreateView, so it relies on the view existing
 * first.
 */
package com.telsafen.geoworld.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.activities.BaseActivity;
import com.telsafen.geoworld.adapters.ContactAdapter;
import com.telsafen.geoworld.helpers.ConstantValuesHelper;
import com.telsafen.geoworld.helpers.VolleyHelper;
import com.telsafen.geoworld.interfaces.ContactCardModifier;
import com.telsafen.geoworld.models.Contact;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the contacts at partialUrl page by page ("page=N", answered with data.items and
 * data.hasMorePages) in a ContactAdapter of the given type, whose cards the optional modifier
 * changes. Each received page is reported to the listener. Where the host shows the search item,
 * the rows are the loaded contacts whose name contains its text.
 */
public class ContactListingFragment extends Fragment {

    /**
     * May already carry a query string; requestContacts then joins the page parameter with "&".
     */
    private String partialUrl;
    private ContactAdapter.Type type;
    private ContactCardModifier cardModifier;

    /**
     * The same list object is handed to the adapter, so it is changed in place and the adapter is
     * notified rather than the field being reassigned.
     */
    private List<Contact> contacts;
    /**
     * Every contact from every page received, kept so a changed search text can be applied to all
     * of them again.
     */
    private List<Contact> loadedContacts;
    /**
     * Last search text; applied both when the rows are rebuilt and to each newly received page.
     */
    private String query = "";
    private ContactAdapter contactAdapter;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView noContactsText;

    /**
     * Number of the next page to request; set to 1 in onCreateView and advanced only after a page
     * arrives.
     */
    private int page;
    /**
     * Stays false until a response says otherwise, so the scroll listener requests nothing before
     * the first answer.
     */
    private boolean hasMorePages;
    /**
     * Set by the scroll listener before a request and cleared at the end of both callbacks; the
     * first request in onCreateView does not set it.
     */
    private boolean waitingResponse;

    private BaseActivity parentActivity;
    private VolleyHelper volley;

    /**
     * Set in onAttach and cleared in onDetach; responses check it for null before reporting.
     */
    private OnFragmentInteractionListener mListener;

    public ContactListingFragment() {
        // Required empty public constructor
    }

    /**
     * @param partialUrl   path of the contact list, relative to the API base URL.
     * @param type         mode of the cards.
     * @param cardModifier changes each card in CUSTOM_MODIFIER mode; may be null.
     */
    public static ContactListingFragment newInstance(String partialUrl, ContactAdapter.Type type, ContactCardModifier cardModifier) {
        ContactListingFragment fragment = new ContactListingFragment();
        Bundle args = new Bundle();
        args.putString("partial_url", partialUrl);
        args.putSerializable("type", type);
        // A null modifier is stored as null and read back as null.
        args.putSerializable("card_modifier", cardModifier);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a BaseActivity, which ContactAdapter and the modifiers also expect.
        parentActivity = (BaseActivity) getActivity();

        partialUrl = getArguments().getString("partial_url");
        type = (ContactAdapter.Type) getArguments().getSerializable("type");
        cardModifier = (ContactCardModifier) getArguments().getSerializable("card_modifier");
        volley = new VolleyHelper(getActivity(), ConstantValuesHelper.getBaseApiUrl());
        // Without this call onCreateOptionsMenu is not called, and the search item is never hooked
        // up.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem searchItem = menu.findItem(R.id.android_search_btn);
        // The host menu may lack the search item or hide it; then no filter is attached and all
        // loaded contacts stay listed.
        if (searchItem != null && searchItem.isVisible() && searchItem.getActionView() instanceof SearchView) {
            ((SearchView) searchItem.getActionView()).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    // Submitting does nothing more, since the rows are already filtered on every
                    // change of the text.
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    // The rows are rebuilt from every loaded contact, so clearing the text brings
                    // all back.
                    query = s;
                    contacts.clear();
                    for (Contact contact : loadedContacts) {
                        if (matchesQuery(contact)) {
                            contacts.add(contact);
                        }
                    }
                    contactAdapter.notifyDataSetChanged();
                    return false;
                }
            });
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Case-insensitive substring test; for example the name "Anna Lee" matches the text "LEE".
     */
    private boolean matchesQuery(Contact contact) {
        return contact.getName().toLowerCase().contains(query.toLowerCase());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact_listing, container, false);

        progressBar = (ProgressBar) view.findViewById(R.id.contacts_progressBar);
        noContactsText = (TextView) view.findViewById(R.id.noContactsText);

        // The lists are rebuilt and page reset whenever the view is created again, so a new view
        // loads from page 1.
        contacts = new ArrayList<>();
        loadedContacts = new ArrayList<>();
        contactAdapter = new ContactAdapter(getActivity(), contacts, type, cardModifier);

        recyclerView = (RecyclerView) view.findViewById(R.id.contacts_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(contactAdapter);
        // Holders are never reused: modifiers add buttons to a card on every bind.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Counts the rows shown, which with a search text are only the matching contacts.
                int totalItem = recyclerView.getLayoutManager().getItemCount();
                int lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager())
                        .findLastVisibleItemPosition();
                // Example: 20 rows with row 19 visible starts a request. With no rows the last
                // visible position is -1, which equals 0 - 1, so totalItem != 0 keeps an empty
                // list from triggering one.
                if (lastVisibleItem == totalItem - 1 && !waitingResponse && hasMorePages && totalItem != 0) {
                    // Set before the request so further scroll events during it do not send the
                    // same page twice.
                    waitingResponse = true;
                    parentActivity.showToast("Loading...", Toast.LENGTH_SHORT);
                    requestContacts();
                }
            }
        });

        page = 1;
        hasMorePages = false;
        requestContacts();

        return view;
    }

    private void requestContacts() {
        // Example: "connections/get/profile/5?status=pending" on page 1 gives
        // "connections/get/profile/5?status=pending&page=1".
        String delim = partialUrl.contains("?") ? "&" : "?";
        // Example: "connections/get/profile/5" on page 2 gives "connections/get/profile/5?page=2".
        volley.get(partialUrl + delim + "page=" + page, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject data = response.getJSONObject("data");
                    JSONArray items = data.getJSONArray("items");
                    // Only an empty first page shows the message and leaves page at 1; an empty
                    // later page still advances page.
                    if (items.length() == 0 && page == 1) {
                        noContactsText.setText("No contacts");
                        noContactsText.setVisibility(View.VISIBLE);
                    } else {
                        noContactsText.setVisibility(View.GONE);
                        for (int i = 0; i < items.length(); i++) {
                            Contact contact = new Contact(items.getJSONObject(i));
                            // Every contact is kept, and only those matching the current search
                            // text are shown.
                            loadedContacts.add(contact);
                            if (matchesQuery(contact)) {
                                contacts.add(contact);
                            }
                        }
                        // page always holds the next page to request.
                        page++;
                    }
                    contactAdapter.notifyDataSetChanged();
                    progressBar.setVisibility(View.GONE);
                    // Read after the rows were added; if the key is missing the JSONException
                    // leaves hasMorePages unchanged, while the rows already added stay.
                    hasMorePages = data.getBoolean("hasMorePages");

                    if (mListener != null) {
                        // page has already been advanced here, so the listener receives the number
                        // of the next page to request.
                        mListener.onFragmentInteraction(data, contacts, contactAdapter, page);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    parentActivity.showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
                }
                // Cleared after success and after a JSON error alike, so a later scroll can
                // request again.
                waitingResponse = false;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // page is not advanced on failure, so a later scroll asks for the same page again
                // while hasMorePages is true.
                progressBar.setVisibility(View.GONE);
                try {
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        // The body is decoded with the charset from the response headers, or UTF-8
                        // when they name none.
                        String res = new String(response.data,
                                HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                        VolleyHelper.showJsonResponseMessages(parentActivity, new JSONObject(res));
                    } else {
                        parentActivity.showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
                    }
                } catch (UnsupportedEncodingException | JSONException e) {
                    e.printStackTrace();
                    parentActivity.showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
                }
                waitingResponse = false;
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A fragment nested in another one reports to that parent, otherwise to the activity.
        if (getParentFragment() instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) getParentFragment();
        } else if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Responses that arrive after detaching then skip the report instead of calling the old
        // host.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        /**
         * Receives the raw data object, the shown list, the adapter, and the next page number.
         */
        void onFragmentInteraction(JSONObject data, List<Contact> contacts, ContactAdapter contactAdapter, int page);
    }
}
