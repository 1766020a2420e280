package com.telsafen.geoworld.fragments.group_edit;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telsafen.geoworld.R;

/**
 * The Info tab of GroupEditActivity. The activity hands it no group, so the tab shows only
 * its layout.
 */
public class InfoFragment extends Fragment {

    public InfoFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_group_info, container, false);
    }

    public interface OnFragmentInteractionListener {
        void onInfoFragmentInteraction(Uri uri);
    }
}
