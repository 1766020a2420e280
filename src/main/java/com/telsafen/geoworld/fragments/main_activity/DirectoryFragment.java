/*
 * Builds a directory search form whose spinners are filled from XML-backed label-to-id maps.
 * Listeners show or hide the filter rows depending on the nearby choice, the type and the country.
 * On submit, the chosen labels are turned into ids and passed as extras to the results activity. A
 * nearby search first asks, through a dialog, whether to use the device location or the current
 * entity's stored location, and it then drops the country, state and expertise or industry
 * filters. The hosting context must implement the nested listener interface, or attaching fails.
 */
package com.telsafen.geoworld.fragments.main_activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.telsafen.geoworld.R;
import com.telsafen.geoworld.activities.BaseActivity;
import com.telsafen.geoworld.activities.DirectoryResultsActivity;
import com.telsafen.geoworld.helpers.ConstantValuesHelper;
import com.telsafen.geoworld.helpers.LocationHelper;
import com.telsafen.geoworld.helpers.XmlToHashMapUtil;
import com.telsafen.geoworld.models.ActionEntity;
import com.telsafen.geoworld.models.Location;
import com.telsafen.geoworld.models.Page;
import com.telsafen.geoworld.models.Profile;
import com.telsafen.geoworld.views.MultiSelectionSpinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class DirectoryFragment extends Fragment {

    /**
     * Each header is hidden and shown together with its matching spinner, so the two always change
     * visibility as a pair.
     */
    private TextView countryHeader, stateHeader, typeHeader, expertiseHeader, industryHeader;
    private Spinner countrySpinner, stateSpinner, typeSpinner, nearbySpinner;
    private MultiSelectionSpinner expertiseSpinner, industrySpinner;
    private ArrayList<String> countryOptions, stateOptions, typeOptions, expertiseOptions, industryOptions;
    /**
     * Maps loaded in onCreateView. For state, type, expertise and industry, the keys are the
     * labels shown and the values are the ids sent on. The country map is used the other way
     * round: its values are shown and its keys are the ids.
     */
    Map<String, String> countryMap, stateMap, typeMap, expertiseMap, industryMap;
    private Button submitBtn;

    private OnFragmentInteractionListener mListener;

    public static DirectoryFragment newInstance(String param1, String param2) {
        DirectoryFragment fragment = new DirectoryFragment();
        return fragment;
    }

    public DirectoryFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout/fragment_directory for this fragment
        View view = inflater.inflate(R.layout.fragment_directory, container, false);

        countryHeader = view.findViewById(R.id.countryHeader);
        stateHeader = view.findViewById(R.id.stateHeader);
        typeHeader = view.findViewById(R.id.typeHeader);
        expertiseHeader = view.findViewById(R.id.expertiseHeader);
        industryHeader = view.findViewById(R.id.industryHeader);

        countrySpinner = view.findViewById(R.id.countrySpinner);
        stateSpinner = view.findViewById(R.id.stateSpinner);
        typeSpinner = view.findViewById(R.id.typeSpinner);
        expertiseSpinner = view.findViewById(R.id.expertiseSpinner);
        industrySpinner = view.findViewById(R.id.industrySpinner);
        nearbySpinner = view.findViewById(R.id.nearbySpinner);

        // Create an ArrayAdapter from the country names and a default spinner layout
        countryMap = XmlToHashMapUtil.getHashMapResource(getActivity(), R.xml.country_map);
        // Countries are listed by map value in whatever order the map iterates, not sorted. The
        // selected name is turned back into its key in resolveSearchParameters.
        ArrayList<String> countrySpinnerOptions = new ArrayList<String>(countryMap.values());
        // Specify the layout to use when the list of choices appears
        ArrayAdapter<String> countrySpinnerAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, countrySpinnerOptions);
        countrySpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        countrySpinner.setAdapter(countrySpinnerAdapter);

        stateMap = XmlToHashMapUtil.getHashMapResource(getActivity(), R.xml.state_map);
        // The state spinner shows map keys; stateMap.get later turns the chosen key into the value
        // sent as the state extra.
        ArrayList<String> stateSpinnerOptions = new ArrayList<String>(stateMap.keySet());
        ArrayAdapter<String> stateSpinnerAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, stateSpinnerOptions);
        stateSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        stateSpinner.setAdapter(stateSpinnerAdapter);

        typeMap = XmlToHashMapUtil.getHashMapResource(getActivity(), R.xml.gbd_type_map);
        ArrayList<String> typeSpinnerOptions = new ArrayList<String>(typeMap.keySet());
        ArrayAdapter<String> typeSpinnerAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, typeSpinnerOptions);
        typeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(typeSpinnerAdapter);

        expertiseMap = XmlToHashMapUtil.getHashMapResource(getActivity(), R.xml.individual_expertise_map);
        // The keys are sorted alphabetically before being handed to the multi-selection spinner.
        // getSelectedStrings later returns these same labels, which are looked up in expertiseMap.
        String[] expertiseKeysArray = expertiseMap.keySet().toArray(new String[expertiseMap.keySet().size()]);
        Arrays.sort(expertiseKeysArray);
        expertiseSpinner.setItems(expertiseKeysArray);

        industryMap = XmlToHashMapUtil.getHashMapResource(getActivity(), R.xml.company_industry_map);
        String[] industryKeysArray = industryMap.keySet().toArray(new String[industryMap.keySet().size()]);
        Arrays.sort(industryKeysArray);
        industrySpinner.setItems(industryKeysArray);

        // Hides both category rows first, then reveals at most one of them. For example, type
        // "Companies" with nearby "No" shows only the industry row, while nearby "Yes" leaves both
        // hidden.
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                expertiseSpinner.setVisibility(View.GONE);
                expertiseHeader.setVisibility(View.GONE);
                industrySpinner.setVisibility(View.GONE);
                industryHeader.setVisibility(View.GONE);
                // The cases match the type labels literally; any other label falls through and
                // leaves both category rows hidden.
                switch (typeSpinner.getSelectedItem().toString()){
                    case "Individuals":
                        if(nearbySpinner.getSelectedItem().toString().equals("No")) {
                            expertiseSpinner.setVisibility(View.VISIBLE);
                            expertiseHeader.setVisibility(View.VISIBLE);
                        }
                        break;
                    case "Companies":
                        if(nearbySpinner.getSelectedItem().toString().equals("No")) {
                            industrySpinner.setVisibility(View.VISIBLE);
                            industryHeader.setVisibility(View.VISIBLE);
                        }
                        break;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        // Resets every conditional row and rebuilds visibility from the current country and type
        // selections. Choosing "Yes" therefore hides all location and category filters, and
        // choosing "No" restores the rows that fit the other spinners.
        nearbySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                countrySpinner.setVisibility(View.GONE);
                countryHeader.setVisibility(View.GONE);
                stateSpinner.setVisibility(View.GONE);
                stateHeader.setVisibility(View.GONE);
                expertiseSpinner.setVisibility(View.GONE);
                expertiseHeader.setVisibility(View.GONE);
                industrySpinner.setVisibility(View.GONE);
                industryHeader.setVisibility(View.GONE);
                if(nearbySpinner.getSelectedItem().toString().equals("No")) {
                    countrySpinner.setVisibility(View.VISIBLE);
                    countryHeader.setVisibility(View.VISIBLE);
                    if (countrySpinner.getSelectedItem().toString().equals("United States")) {
                        stateSpinner.setVisibility(View.VISIBLE);
                        stateHeader.setVisibility(View.VISIBLE);
                    }
                    if (typeSpinner.getSelectedItem().toString().equals("Individuals")) {
                        expertiseHeader.setVisibility(View.VISIBLE);
                        expertiseSpinner.setVisibility(View.VISIBLE);
                    }
                    if (typeSpinner.getSelectedItem().toString().equals("Companies")) {
                        industryHeader.setVisibility(View.VISIBLE);
                        industrySpinner.setVisibility(View.VISIBLE);
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        // Only the state row depends on the country; "United States" is the single value that
        // reveals it.
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                stateSpinner.setVisibility(View.GONE);
                stateHeader.setVisibility(View.GONE);
                if (countrySpinner.getSelectedItem().toString().equals("United States")) {
                    stateSpinner.setVisibility(View.VISIBLE);
                    stateHeader.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        submitBtn = view.findViewById(R.id.submitBtn);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the label "Yes" counts as nearby; any other selection runs the non-nearby
                // path.
                boolean nearby = nearbySpinner.getSelectedItem().toString().equals("Yes");
                if(!nearby){
                    // A non-nearby search carries no coordinates, so both are passed as null.
                    resolveSearchParameters(0, null, null);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage("Which location do you want to use?")
                            .setCancelable(false)
                            .setPositiveButton("Current Location", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The coordinates come back through the result listener, which
                                    // starts a nearby search with them; the label argument is not
                                    // used.
                                    LocationHelper locationHelper = new LocationHelper((BaseActivity) getActivity());
                                    locationHelper.getCurrentLocation();
                                    locationHelper.setOnResultListener((label, latitude, longitude) -> resolveSearchParameters(1, latitude, longitude));
                                }
                            })
                            .setNegativeButton("Profile location", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Location currentEntityLocation;
                                    // The current entity is expected to be a Profile or a Page.
                                    // Anything that is not a Profile is cast to Page and takes its
                                    // base location.
                                    ActionEntity currentEntity = ConstantValuesHelper.getCurrentEntity();
                                    if (currentEntity instanceof Profile){
                                        currentEntityLocation = ((Profile) currentEntity).getLocation();
                                    } else {
                                        currentEntityLocation = ((Page) currentEntity).getBaseLocation();
                                    }
                                    resolveSearchParameters(1, currentEntityLocation.getLatitude(), currentEntityLocation.getLongitude());
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });

        // Needed so that onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);

        return view;
    }

    /**
     * Validates the form, converts the labels to ids and starts the results screen. nearby is 0 or
     * 1; lat and lon are null when nearby is 0. Returns early, without navigating, when a required
     * multi-selection is empty.
     */
    private void resolveSearchParameters(int nearby, Double lat, Double lon){
        String country;
        String state = null;
        // The type label is mapped to its id value, which is compared below with "individual" and
        // "company"; a label missing from typeMap gives null here.
        String type = typeMap.get(typeSpinner.getSelectedItem().toString());
        int[] expertiseIds = null;
        int[] industryIds = null;

        // Filters are collected only for non-nearby searches; nearby searches keep country, state
        // and both id arrays null.
        if(nearby == 0) {
            //validate expertise spinner
            if (type.equals("individual")) {
                List<String> selectedExpertiseStrings = expertiseSpinner.getSelectedStrings();
                // An empty selection shows an alert on the hosting BaseActivity and stops without
                // starting the results activity.
                if(selectedExpertiseStrings.isEmpty()){
                    ((BaseActivity) getActivity()).showAlertDialog("You must select expertise");
                    return;
                } else {
                    expertiseIds = new int[selectedExpertiseStrings.size()];
                    for(int i = 0; i < selectedExpertiseStrings.size(); i++){
                        // Each selected label is looked up and parsed as an int. For example, two
                        // labels mapping to "3" and "7" give {3, 7}, in the order
                        // getSelectedStrings returns them.
                        expertiseIds[i] = Integer.parseInt(expertiseMap.get(selectedExpertiseStrings.get(i)));
                    }
                }
            }

            //validate industry spinner
            if (type.equals("company")) {
                List<String> selectedIndustryStrings = industrySpinner.getSelectedStrings();
                if(selectedIndustryStrings.isEmpty()){
                    ((BaseActivity) getActivity()).showAlertDialog("You must select industry");
                    return;
                } else {
                    industryIds = new int[selectedIndustryStrings.size()];
                    for(int i = 0; i < selectedIndustryStrings.size(); i++){
                        industryIds[i] = Integer.parseInt(industryMap.get(selectedIndustryStrings.get(i)));
                    }
                }
            }

            // Reverses the country map lookup, since the spinner shows values but the search needs
            // the key.
            country = XmlToHashMapUtil.getKeyFromValue(countryMap, countrySpinner.getSelectedItem().toString());
            // The state is read even when its row is hidden; it is attached to the intent only
            // under the United States check below.
            state = stateMap.get(stateSpinner.getSelectedItem().toString());
        } else {
            country = null;
        }

        //navigate to the next activity
        Intent intent = new Intent(getActivity(), DirectoryResultsActivity.class);
        intent.putExtra("type", type);
        // The latitude and longitude extras are boxed Doubles and may be null for non-nearby
        // searches.
        intent.putExtra("nearby", nearby);
        intent.putExtra("latitude", lat);
        intent.putExtra("longitude", lon);
        intent.putExtra("countryId", country);
        // The state extra is added only when the country spinner shows "United States". This check
        // also runs for nearby searches, where state is still null.
        if(countrySpinner.getSelectedItem().toString().equals("United States")) {
            intent.putExtra("state", state);
        }
        // Only one of the id arrays can be non-null: expertise for individuals, industry for
        // companies, and neither for nearby searches.
        intent.putExtra("expertiseIds", expertiseIds);
        intent.putExtra("industryIds", industryIds);
        startActivity(intent);
    }

    /**
     * Forwards to the host only while attached; mListener is null before onAttach and after
     * onDetach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Hides every item in the shared menu, then shows only use_as_btn. The menu must contain both
     * use_as_btn and search_btn, because findItem results are used without null checks.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        for(int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }
        menu.findItem(R.id.use_as_btn).setVisible(true);
        MenuItem searchViewMenuItem = menu.findItem(R.id.search_btn);
        searchViewMenuItem.setVisible(false);
    }

    /**
     * The host context must implement OnFragmentInteractionListener, otherwise attaching throws a
     * RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        // Dropping the reference stops onButtonPressed from calling a host this fragment has left.
        super.onDetach();
        mListener = null;
    }

    /**
     * Callback the host implements to receive URIs from onButtonPressed.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
