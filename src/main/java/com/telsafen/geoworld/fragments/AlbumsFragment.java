package com.telsafen.geoworld.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.activities.AlbumUploadFormActivity;
import com.telsafen.geoworld.activities.BaseActivity;
import com.telsafen.geoworld.adapters.AlbumAdapter;
import com.telsafen.geoworld.helpers.ConstantValuesHelper;
import com.telsafen.geoworld.helpers.VolleyHelper;
import com.telsafen.geoworld.models.ActionEntity;
import com.telsafen.geoworld.models.Album;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the albums at partialUrl (answered with data.albums) in AlbumAdapter cards. Without a
 * partialUrl it lists the current entity's albums. With showButton, an add button opens the album
 * upload form, for the given group when groupId is set.
 */
public class AlbumsFragment extends Fragment {

    private boolean showButton;
    private String groupId;
    private String partialUrl;

    private List<Album> albums;
    private AlbumAdapter albumAdapter;
    private ProgressBar progressBar;
    private TextView noAlbumsText;

    private BaseActivity parentActivity;
    private VolleyHelper volley;

    public AlbumsFragment() {
        // Required empty public constructor
    }

    /**
     * @param showButton whether the add button is shown.
     * @param groupId    id of the group the albums belong to, or null.
     * @param partialUrl path of the album list, relative to the API base URL, or null for the
     *                   current entity's albums.
     */
    public static AlbumsFragment newInstance(boolean showButton, String groupId, String partialUrl) {
        AlbumsFragment fragment = new AlbumsFragment();
        Bundle args = new Bundle();
        args.putBoolean("show_button", showButton);
        args.putString("group_id", groupId);
        args.putString("partial_url", partialUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parentActivity = (BaseActivity) getActivity();

        showButton = getArguments().getBoolean("show_button");
        groupId = getArguments().getString("group_id");
        partialUrl = getArguments().getString("partial_url");
        volley = new VolleyHelper(getActivity(), ConstantValuesHelper.getBaseApiUrl());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_albums, container, false);

        progressBar = (ProgressBar) view.findViewById(R.id.albums_progressBar);
        noAlbumsText = (TextView) view.findViewById(R.id.noAlbumsText);

        albums = new ArrayList<>();
        albumAdapter = new AlbumAdapter(getActivity(), albums);
        // A group's albums come from several members, so their cards offer the owner info box.
        albumAdapter.setShowInfoBox(groupId != null);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.albums_recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        recyclerView.setAdapter(albumAdapter);

        Button addAlbumBtn = (Button) view.findViewById(R.id.add_album_btn);
        if (showButton) {
            addAlbumBtn.setVisibility(View.VISIBLE);
            addAlbumBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // AlbumUploadFormActivity reads "group_id" as a String; null means no group.
                    startActivity(new Intent(getActivity(), AlbumUploadFormActivity.class)
                            .putExtra("group_id", groupId));
                }
            });
        } else {
            addAlbumBtn.setVisibility(View.GONE);
        }

        requestAlbums();

        return view;
    }

    private void requestAlbums() {
        String url = partialUrl;
        if (url == null) {
            // Example: profile 5 gives "albums?type=profile&id=5".
            ActionEntity currentEntity = ConstantValuesHelper.getCurrentEntity();
            url = "albums?type=" + currentEntity.getEntityType() + "&id=" + currentEntity.getId();
        }
        volley.get(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray albumsJson = response.getJSONObject("data").getJSONArray("albums");
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                    for (int i = 0; i < albumsJson.length(); i++) {
                        albums.add(gson.fromJson(albumsJson.getJSONObject(i).toString(), Album.class));
                    }
                    noAlbumsText.setVisibility(albums.isEmpty() ? View.VISIBLE : View.GONE);
                    albumAdapter.notifyDataSetChanged();
                    progressBar.setVisibility(View.GONE);
                } catch (JSONException e) {
                    e.printStackTrace();
                    parentActivity.showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
                }
            }
        }, VolleyHelper.getGenericErrorListener(getActivity()));
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
