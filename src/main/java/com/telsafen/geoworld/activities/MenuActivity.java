/*
 * Shows the signed-in user's home menu. It displays a name and profile picture from the shared
 * User instance, and a grid of tiles built from two parallel lists of labels and icon resources.
 * Tapping a tile acts on its visible label: it opens a listing screen, asks which location to
 * search nearby, or logs out. The picture and edit button open the profile screens, and the
 * options button opens a dialog whose items map by index to site paths shown in a web view. Logout
 * posts the device token to the server and, on success, resets stored tokens before returning to
 * login.
 */
package com.telsafen.geoworld.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.adapters.MenuAdapter;
import com.telsafen.geoworld.helpers.ConstantValuesHelper;
import com.telsafen.geoworld.helpers.LocationHelper;
import com.telsafen.geoworld.helpers.SharedPreferenceHelper;
import com.telsafen.geoworld.helpers.VolleyHelper;
import com.telsafen.geoworld.models.ActionEntity;
import com.telsafen.geoworld.models.Location;
import com.telsafen.geoworld.models.Page;
import com.telsafen.geoworld.models.Profile;
import com.telsafen.geoworld.models.User;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuActivity extends BaseActivity {

    private Button editProfileBtn;
    private TextView userName;
    private ImageView profilePicture;
    private GridView menuGridView;
    private User user = User.getInstance();
    /**
     * Labels and icon resources are kept in parallel, so index i of each list describes the same
     * grid tile; any new tile must be added to both lists at the same position.
     */
    private List<String> menuItemTextList = new ArrayList<String>();
    private List<Integer> menuItemImagesList = new ArrayList<Integer>();

    /**
     * The tile lists are filled in the constructor, so they reflect the user's administered pages
     * at the moment this activity object is created; "My Pages" comes first only when that list is
     * non-empty, giving five tiles or four.
     */
    public MenuActivity() {
        if (!user.getPagesAdministered().isEmpty()) {
            menuItemTextList.add("My Pages");
            menuItemImagesList.add(R.mipmap.ic_menu_my_pages);
        }

        menuItemTextList.add("Nearby");
        menuItemImagesList.add(R.mipmap.ic_menu_nearby);

        menuItemTextList.add("Groups");
        menuItemImagesList.add(R.mipmap.ic_menu_groups);

        menuItemTextList.add("Photos");
        menuItemImagesList.add(R.mipmap.ic_menu_photos);

        menuItemTextList.add("Logout");
        menuItemImagesList.add(R.mipmap.ic_menu_logout);

        // Registers the more-items button id in the inherited list of visible option items; its
        // click is handled in onOptionsItemSelected.
        visibleOptionMenuItemIds.add(R.id.more_items_btn);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The inherited screen settings are assigned before super.onCreate runs, so they are
        // already in place when the base class sets itself up.
        isMenuEnabled = false;
        isBackable = true;
        shouldShowLogo = false;
        name = "Menu";
        orientation = Orientation.PORTRAIT;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        profilePicture = (ImageView) findViewById(R.id.profile_picture);
        userName = (TextView) findViewById(R.id.menu_name);
        userName.setText(user.getProfile().getFullName());
        // Picasso loads only when a medium URL exists; otherwise the picture view keeps whatever
        // the layout gives it.
        if (user.getProfile().getProfileMediumUrl() != null)
            Picasso.with(MenuActivity.this).load(Uri.parse(user.getProfile().getProfileMediumUrl())).into(profilePicture);

        menuGridView = (GridView) findViewById(R.id.menu_grid_view);
        // The adapter gets both parallel lists, and tile order in the grid follows list order.
        menuGridView.setAdapter(new MenuAdapter(getBaseContext(), menuItemTextList, menuItemImagesList));
        menuGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> p, View v, int position,
                                    long id) {
                // The action is picked by the tile's shown text, not its position, because
                // positions shift by one when "My Pages" is absent; each case label must match a
                // string added in the constructor exactly, or the tap does nothing.
                TextView menuItemTextView = (TextView) v.findViewById(R.id.android_gridview_text);
                String menuItem = (String) menuItemTextView.getText();
                switch (menuItem) {
                    case "My Pages":
                        startActivity(new Intent(MenuActivity.this, MyPagesActivity.class));
                        break;

                    case "Nearby":
                        AlertDialog.Builder builder = new AlertDialog.Builder(MenuActivity.this);
                        // The dialog cannot be cancelled, so the user has to choose one of the two
                        // location sources.
                        builder.setMessage("Which location do you want to use?")
                                .setCancelable(false)
                                .setPositiveButton("Current Location", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The nearby screen opens only when onResult fires, with
                                        // the coordinates passed as "lat" and "lng" extras.
                                        LocationHelper locationHelper = new LocationHelper(MenuActivity.this);
                                        locationHelper.getCurrentLocation();
                                        locationHelper.setOnResultListener(new LocationHelper.OnResultListener() {
                                            @Override
                                            public void onResult(String locationName, double latitude, double longitude) {
                                                startActivity(new Intent(MenuActivity.this, NearbyListingActivity.class).putExtra("lat", latitude).putExtra("lng", longitude));
                                            }
                                        });
                                    }
                                })
                                .setNegativeButton("Profile location", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Uses the location of the current entity: a Profile's
                                        // location, or else a Page's base location, since any
                                        // entity that is not a Profile is cast to Page.
                                        ActionEntity currentEntity = ConstantValuesHelper.getCurrentEntity();
                                        Location currentEntityLocation;
                                        if(currentEntity instanceof Profile)
                                            currentEntityLocation = ((Profile) currentEntity).getLocation();
                                        else
                                            currentEntityLocation = ((Page) currentEntity).getBaseLocation();
                                        startActivity(new Intent(MenuActivity.this, NearbyListingActivity.class).putExtra("lat", currentEntityLocation.getLatitude()).putExtra("lng", currentEntityLocation.getLongitude()));
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                        break;

                    case "Groups":
                        startActivity(new Intent(MenuActivity.this, GroupListingActivity.class));
                        break;

                    case "Photos":
                        startActivity(new Intent(MenuActivity.this, AlbumListingActivity.class));
                        break;

                    case "Logout":
                        logout();
                        break;
                }
            }
        });

        // Tapping the picture opens the profile screen for the current user's own id.
        profilePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MenuActivity.this, ProfileActivity.class);
                intent.putExtra("userId", User.getInstance().getId());
                startActivity(intent);
            }
        });

        editProfileBtn = (Button) findViewById(R.id.edit_profile_btn);
        editProfileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MenuActivity.this, ProfileEditActivity.class));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the more-items button has its own action, and every item is still passed on to the
        // base class.
        switch (item.getItemId()) {
            case R.id.more_items_btn:
                showGeoworldDialog();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showGeoworldDialog(){
        // The options and the urls are paired by index: tapping "Terms of Use" at position 1 opens
        // the base URL plus "/terms?mobile=1".
        final String[] options = {"About", "Terms of Use", "Privacy Policy"};
        // Paths on the base URL, in the same order as the options
        final String[] urls = {"/about", "/terms", "/privacy"};
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        // The list is inflated into a custom view set on the dialog, so item clicks are attached
        // to that ListView below rather than to the dialog.
        final View convertView = inflater.inflate(R.layout.list, null);
        alertDialog.setView(convertView);
        // The negative button only closes the dialog.
        alertDialog.setNegativeButton("Version: 1.5",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

        ListView lv = (ListView) convertView.findViewById(R.id.listView1);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, options);
        lv.setAdapter(adapter);
        // show returns the dialog, which the list's click handler dismisses before starting the
        // web view.
        final AlertDialog dialog = alertDialog.show();

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                startActivity(new Intent(MenuActivity.this,WebViewBrowserActivity.class).putExtra("URL", ConstantValuesHelper.getBaseUrl() + urls[position] + "?mobile=1"));
            }
        });
    }

    private void logout() {
        // The progress indicator is closed on every path: success, a server error, or a failure to
        // build the JSON body.
        showProgress("Logging out...");

        JSONObject json = new JSONObject();
        try {
            json.put("device_type", "android");
            // Sends the saved device token, or null when none is stored, along with the platform
            // name.
            json.put("device_token", SharedPreferenceHelper.getSharedPreferenceString(this, "DEVICE_TOKEN", null));

            volley.post("logout", json, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    // On success, the stored API token is replaced with the admin token from
                    // ConstantValuesHelper, the update flag is cleared and the device token is
                    // removed before the login screen opens.
                    SharedPreferenceHelper.setSharedPreferenceString(MenuActivity.this, "API_TOKEN", ConstantValuesHelper.getApiTokenAdmin());
                    SharedPreferenceHelper.setSharedPreferenceBoolean(MenuActivity.this, "UPDATE_DONE", false);
                    SharedPreferenceHelper.setSharedPreferenceString(MenuActivity.this, "DEVICE_TOKEN", null);
                    Intent loginIntent = new Intent(MenuActivity.this, LoginActivity.class);
                    startActivity(loginIntent);

                    dismissProgress();
                }
            }, (new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    try {
                        NetworkResponse response = error.networkResponse;
                        if (response != null) {
                            // When the server replied, its body is decoded with the charset named
                            // in the headers, falling back to UTF-8, and parsed as JSON for
                            // VolleyHelper to show its messages; with no response at all, a
                            // generic toast is shown instead.
                            String res = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));

                            VolleyHelper.showJsonResponseMessages(MenuActivity.this, new JSONObject(res));
                        } else {
                            Toast.makeText(MenuActivity.this, "An unexpected error has occurred", Toast.LENGTH_SHORT).show();
                        }

                    } catch (UnsupportedEncodingException | JSONException e) {
                        // A body that is not valid JSON, or an unsupported charset, ends in the
                        // same generic toast.
                        e.printStackTrace();
                        Toast.makeText(MenuActivity.this, "An unexpected error has occurred", Toast.LENGTH_SHORT).show();
                    }

                    dismissProgress();
                }
            }));
        } catch (JSONException e) {
            // If the request body cannot be built, no request is sent, so the progress indicator
            // is closed here.
            e.printStackTrace();
            dismissProgress();
        }
    }
}
