/*
 * Shows the accepted members of a group as markers on a Google map and opens a member's profile or
 * page from the marker's info window. onCreate requests the member list with the map flag and
 * parses each entry into membershipList. Only then does it ask for the map, so onMapReady sees the
 * full list. onMapReady adds one marker per membership and tags it with that membership's list
 * index, which the info window adapter and the info window click handler both use to find the
 * member again. markerSet, keyed by marker id, is shared with the adapter and records whether a
 * marker's picture has been requested. InfoWindowRefresher reopens the window when that first load
 * finishes.
 */
package com.telsafen.geoworld.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.helpers.ConstantValuesHelper;
import com.telsafen.geoworld.helpers.VolleyHelper;
import com.telsafen.geoworld.models.Group;
import com.telsafen.geoworld.models.GroupMembership;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupMembersActivity extends BaseActivity implements OnMapReadyCallback {

    /**
     * The list is index-aligned with the marker tags: marker i shows membershipList.get(i), so the
     * list must not be reordered once markers exist.
     */
    private List<GroupMembership> membershipList;
    private GoogleMap mMap;
    private LinearLayout mapLayout;
    private Group group;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isBackable = true;
        shouldShowLogo = false;
        name = "Members";
        // The group is read before super.onCreate; here only its id is used, to build the request
        // URL.
        group = (Group) getIntent().getSerializableExtra("group");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_members);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mapLayout = (LinearLayout) findViewById(R.id.map_layout);
        membershipList = new ArrayList<>();

        // A new VolleyHelper for the base API URL replaces the inherited volley field before the
        // request is made.
        volley = new VolleyHelper(getBaseContext(), ConstantValuesHelper.getBaseApiUrl());

        volley.get("groups/" + group.getId() + "/membership/accepted?map=1", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray data = response.getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        Gson gson = new GsonBuilder().create();
                        JSONObject membershipObject = data.getJSONObject(i);
                        GroupMembership groupMembership = gson.fromJson(membershipObject.toString(), GroupMembership.class);
                        membershipList.add(groupMembership);
                    }

                    // The map is requested only after every entry has parsed. If the response
                    // cannot be parsed, the map is never requested and the progress bar stays
                    // visible.
                    SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
                    mapFragment.getMapAsync(GroupMembersActivity.this);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a failed request only a toast is shown; the map is not requested, so the
                // progress bar stays visible.
                showToast("Error retrieving group membership data", Toast.LENGTH_SHORT);
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        progressBar.setVisibility(View.GONE);
        mapLayout.setVisibility(View.VISIBLE);
        // Every marker id starts at false, meaning its picture has not yet been requested for an
        // info window.
        Hashtable<String, Boolean> markerSet = new Hashtable<>();
        for (int i = 0; i < membershipList.size(); i++) {
            GroupMembership membership = membershipList.get(i);
            LatLng coordinates = new LatLng(membership.getLatitude(), membership.getLongitude());
            MarkerOptions markerOptions = new MarkerOptions();
            // A non-null intro becomes the marker title.
            if (membership.getIntro() != null)
                markerOptions.title(membership.getIntro());

            // The icon depends on entity type: individual and company each get their own marker,
            // and any other value gets the organization marker.
            if (membership.getEntityType().equals("individual"))
                markerOptions.icon(bitmapDescriptorFromVector(this, R.drawable.ic_marker_personal));
            else if (membership.getEntityType().equals("company"))
                markerOptions.icon(bitmapDescriptorFromVector(this, R.drawable.ic_marker_company));
            else
                markerOptions.icon(bitmapDescriptorFromVector(this, R.drawable.ic_marker_organization));

            //Add to map
            Marker marker = mMap.addMarker(markerOptions.position(coordinates));
            markerSet.put(marker.getId(), false);

            // The tag is the list index i, boxed as an Integer; the (int) casts in the adapter and
            // the click handler unbox it.
            marker.setTag(i);
        }
        mMap.setInfoWindowAdapter(new MapInfoWindowAdapter(this, markerSet));
        // Tapping an info window opens ProfileActivity with the entity id for individuals and
        // PageActivity for every other type.
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                GroupMembership membership = membershipList.get((int) marker.getTag());
                if (membership.getEntityType().equals("individual"))
                    startActivity(new Intent(GroupMembersActivity.this, ProfileActivity.class).putExtra("userId", membership.getEntityId()));
                else
                    startActivity(new Intent(GroupMembersActivity.this, PageActivity.class).putExtra("pageId", membership.getEntityId()));
            }
        });
    }

    /**
     * Map markers take a BitmapDescriptor, so the drawable is drawn onto an ARGB_8888 bitmap at
     * its intrinsic width and height, and that bitmap is wrapped. A drawable of 48 by 48 pixels
     * gives a 48 by 48 bitmap.
     */
    private BitmapDescriptor bitmapDescriptorFromVector(Context context, @DrawableRes int vectorResId) {
        Drawable vectorDrawable = ContextCompat.getDrawable(context, vectorResId);
        vectorDrawable.setBounds(0, 0, vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Adapter to show custom made InfoWindow
     */
    private class MapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private Context context;
        private final Hashtable<String, Boolean> markerSet;

        public MapInfoWindowAdapter(Context context, Hashtable<String, Boolean> markerSet) {
            this.context = context;
            this.markerSet = markerSet;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // Returning null makes the map use its default window frame and ask getInfoContents
            // for the inner view.
            return null;
        }

        @Override
        public View getInfoContents(final Marker marker) {
            // The content view is rebuilt on each opening, from the membership found through the
            // marker's tag.
            final GroupMembership membership = membershipList.get((int) marker.getTag());
            View view = getLayoutInflater().inflate(R.layout.map_info_window_layout, null);
            ImageView profilePicture = (ImageView) view.findViewById(R.id.map_profile_pic);
            // The first opening of a marker sets its flag to true and loads the picture with a
            // placeholder and a refresher callback. Every later opening, including the one the
            // refresher triggers, loads without a callback, so a refresh never starts another
            // refresh.
            boolean isImageLoaded = markerSet.get(marker.getId());
            if (isImageLoaded)
                Picasso.with(GroupMembersActivity.this).load(membership.getImageUrl()).into(profilePicture);
            else {
                isImageLoaded = true;
                markerSet.put(marker.getId(), isImageLoaded);
                Picasso.with(GroupMembersActivity.this)
                        .load(membership.getImageUrl())
                        .placeholder(R.mipmap.profile_default).into(profilePicture, new InfoWindowRefresher(marker));
            }
            View.OnClickListener profileClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (membership.getEntityType().equals("individual"))
                        startActivity(new Intent(GroupMembersActivity.this, ProfileActivity.class).putExtra("userId", membership.getEntityId()));
                    else
                        startActivity(new Intent(GroupMembersActivity.this, PageActivity.class).putExtra("pageId", membership.getEntityId()));
                }
            };
            TextView profileNameLabel = (TextView) view.findViewById(R.id.profile_name_label);
            profileNameLabel.setPaintFlags(profileNameLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG); //This is to make the text look like a link
            profileNameLabel.setText(membership.getName());
            profilePicture.setOnClickListener(profileClickListener);
            profileNameLabel.setOnClickListener(profileClickListener);
            TextView profileIntroLabel = (TextView) view.findViewById(R.id.profile_intro_label);

            // The intro is shown only for individuals with a non-empty intro; otherwise the label
            // keeps its layout text.
            if (membership.getEntityType().equals("individual") && membership.getIntro()!=null && !membership.getIntro().equals("")) {
                profileIntroLabel.setText(membership.getIntro());
            }

            //Because the info window caches everything the first time it is opened we need to refresh its info every now and then, so in this case every time it loads its resources
            return view;
        }
    }

    //Refreshes info on the info window to show loaded image
    private class InfoWindowRefresher implements com.squareup.picasso.Callback {

        private Marker markerToRefresh;

        public InfoWindowRefresher(Marker markerToRefresh) {
            this.markerToRefresh = markerToRefresh;
        }


        @Override
        public void onSuccess() {
            // Reopening the window makes the map call getInfoContents again and draw the window
            // anew, this time through the branch without a callback.
            markerToRefresh.showInfoWindow();
        }

        @Override
        public void onError() {

        }
    }
}
