/*
 * Shows one user's profile: onCreate fetches "users/{userId}", maps the JSON into a User and
 * Profile, then buildProfileUI fills the header and sets up three tabs. The Professional tab has a
 * spinner of five sections; each selection calls loadTechbio, which refills the shared techbios
 * list that the RecyclerView adapter reads. The Activity and Media tabs create their fragments on
 * first selection and reuse them after that. Picking a new profile photo runs an image picker,
 * then a fixed-ratio crop, then a Base64 upload, and finally reloads the cached images. Every
 * network call goes through the inherited volley helper, and its callbacks update the views.
 */
package com.telsafen.geoworld.activities;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.adapters.TechbioAdapter;
import com.telsafen.geoworld.fragments.AlbumsFragment;
import com.telsafen.geoworld.fragments.main_activity.ActivityFragment;
import com.telsafen.geoworld.helpers.Helper;
import com.telsafen.geoworld.helpers.VolleyHelper;
import com.telsafen.geoworld.models.Profile;
import com.telsafen.geoworld.models.Publication;
import com.telsafen.geoworld.models.Techbio;
import com.telsafen.geoworld.models.User;
import com.telsafen.geoworld.models.enums.Mode;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends BaseProfileActivity implements
        ActivityFragment.OnFragmentInteractionListener, AlbumsFragment.OnFragmentInteractionListener {

    /**
     * Spinner labels, in display order. The position of a spinner item indexes this array, and
     * both switch statements below match these exact strings, so renaming a label means changing
     * those switches as well.
     */
    private static final String[] TECHBIO_SPINNER_ARRAY = {"Educational Background",
            "Work Experience",
            "Honors & Awards",
            "Languages",
            "Publications"};
    String connectionId;
    String connectionFromProfileId;
    String connectionToProfileId;
    String connectionFromPageId;
    String connectionToPageId;
    String connectionStatus;
    User user;
    /**
     * Shared with techbioAdapter, which keeps this same list instance. It holds Techbio objects
     * for four sections and Publication objects for "publications", so it is typed as Object.
     */
    List<Object> techbios;

    // variables
    private ConstraintLayout profileLayout;
    private ImageView profilePicture;
    private TextView fullName;
    private TextView location;
    private TextView intro;
    private ImageView contactsCountImage;
    private TextView contactsCount;
    private TabHost host;
    /**
     * Set once the user request succeeds, and copied into baseProfileEntity. Every method after
     * buildProfileUI assumes it is not null.
     */
    Profile profile;
    Response.ErrorListener errorListener;
    /**
     * Id of the displayed user. It forms the path of the main request and of every techbio
     * request.
     */
    private int userId;

    private TechbioAdapter techbioAdapter;
    private Spinner techbioSpinner;
    private ProgressBar techbioProgressBar;
    private RecyclerView techbioRecyclerView;
    private LinearLayout techbioEmptyLayout;
    private ImageButton techbioAddBtn;
    private Button techbioAddEmptyBtn;
    /**
     * Optional spinner label passed in by the caller. It is applied in setTechbioTab to open the
     * matching section straight away.
     */
    private String techbioItem;
    /**
     * Created lazily by buildActivityTab. Null means the fragment has not been attached yet.
     */
    private ActivityFragment actFrag = null;
    private AlbumsFragment albumsFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These inherited fields are set before super.onCreate, so base setup that runs during
        // that call already sees the values for this screen.
        isBackable = true;
        shouldShowLogo = false;
        name = "Profile";
        visibleOptionMenuItemIds.add(R.id.use_as_btn);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);

        profileLayout = findViewById(R.id.profile_layout);
        // The whole layout stays hidden until the user request succeeds. On a failed request it is
        // never shown.
        profileLayout.setVisibility(View.INVISIBLE);

        Intent intent = getIntent();

        // If the intent carries no "userId" extra, the fixed fallback value is used.
        userId = intent.getIntExtra("userId", 29);
        techbioItem = intent.getStringExtra("techbioItem");

        showProgress("Loading...");
        // GET "users/{userId}". On success the profile UI is built and the layout is revealed. On
        // failure only the progress dialog is dismissed and a message is shown.
        volley.get("users/" + userId, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject userJson = response.getJSONObject("data").getJSONObject("user");

                    JsonParser jsonParser = new JsonParser();
                    // The org.json object is turned back into text and parsed into a Gson tree.
                    // Gson then maps it to User, with dates read in the "yyyy-MM-dd HH:mm:ss"
                    // format.
                    JsonObject gsonObject = (JsonObject) jsonParser.parse(userJson.toString());
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                    user = gson.fromJson(gson.toJson(gsonObject), User.class);
                    profile = user.getProfile();
                    baseProfileEntity = profile;

                    buildProfileUI();
                    profileLayout.setVisibility(View.VISIBLE);
                    dismissProgress();

                } catch (JSONException e) {
                    e.printStackTrace();
                    dismissProgress();
                    showToast("Error retrieving user data", Toast.LENGTH_SHORT);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgress();

                NetworkResponse response = error.networkResponse;
                // An HTTP 401 closes this screen after the toast. Any other failure, including one
                // with no network response, leaves the screen open with the layout hidden.
                if (response != null && error.networkResponse.statusCode == 401) {
                    showToast("Sorry, you are not authorized \n" +
                            "to access to this page.", Toast.LENGTH_SHORT);
                    ProfileActivity.super.onBackPressed();
                } else
                    showToast("Error retrieving user data", Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Called only from the user-request callback, after profile and user are set. It fills the
     * header, wires the click handlers, builds the three tabs in order, and then handles the
     * intent extra and the menu items.
     */
    private void buildProfileUI() {
        profilePicture = findViewById(R.id.profile_picture);
        fullName = findViewById(R.id.full_name);
        location = findViewById(R.id.location);
        intro = findViewById(R.id.intro);

        contactsCountImage = findViewById(R.id.contacts_count_image);
        contactsCount = findViewById(R.id.contacts_count);

        Picasso.with(getBaseContext()).load(profile.getProfilePhotoUrl()).into(profilePicture);
        fullName.setText(profile.getFullName());
        // A profile without a location hides the location text. With a location, the map dialog is
        // built once here and reused on every tap.
        if (profile.getLocation() != null) {
            location.setText(profile.getLocation().verbose());
            double lat = profile.getLocation().getLatitude();
            double lon = profile.getLocation().getLongitude();
            final Dialog mapViewDialog = buildMapViewDialog(lat, lon);
            location.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mapViewDialog.show();
                }
            });
        } else {
            location.setVisibility(View.GONE);
        }

        if (profile.getIntro() != null) {
            intro.setText(profile.getIntro());
        } else {
            intro.setVisibility(View.GONE);
        }
        contactsCount.setText(String.valueOf(user.getTotalContactsCount()));

        // The count text and its icon share one listener. It opens the contacts listing with type
        // "profile" and this profile's id.
        View.OnClickListener contactsViewsListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent contactsListingIntent = new Intent(ProfileActivity.this,ContactsListingActivity.class);
                contactsListingIntent.putExtra("type","profile");
                contactsListingIntent.putExtra("id",profile.getId());
                startActivity(contactsListingIntent);
            }
        };
        contactsCount.setOnClickListener(contactsViewsListener);
        contactsCountImage.setOnClickListener(contactsViewsListener);

        host = (TabHost) findViewById(R.id.tabHost);
        host.setup();

        // The Professional tab is added first, so it is the tab shown when the host opens.
        TabHost.TabSpec spec = host.newTabSpec("Professional");
        setTechbioTab(spec);



        spec = host.newTabSpec("Activity");
        spec.setContent(R.id.activity_tab);
        spec.setIndicator("", VectorDrawableCompat.create(getResources(), R.drawable.ic_main_navigation_activity, null));
        host.addTab(spec);

        spec = host.newTabSpec("Media");
        spec.setContent(R.id.tab3);
        spec.setIndicator("", VectorDrawableCompat.create(getResources(), R.drawable.ic_media, null));
        host.addTab(spec);


        // Choosing "Activity" falls through to the "Media" case, so it builds both fragments.
        // Choosing "Media" builds only the albums fragment. Both builders return early once their
        // fragment exists, so repeated tab switches add nothing.
        host.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                switch (tabId) {
                    case "Activity":
                        buildActivityTab(); //falls through
                    case "Media":
                        buildMediaTab();
                        break;
                    default:
                        break;
                }
            }
        });


        // Only tab widgets that contain a standard title TextView get the custom background
        // drawable.
        for (int i = 0; i < host.getTabWidget().getChildCount(); i++) {
            View v = host.getTabWidget().getChildAt(i);
            TextView tv = v.findViewById(android.R.id.title);
            if (tv != null) {
                v.setBackgroundResource(R.drawable.tab_indicator_ab_example);
            }
        }

        resolveIntentExtra();
        resolveContextMenuItems();
    }

    /**
     * If the intent carries "techbioUpdate", that text is shown as an info crouton.
     */
    private void resolveIntentExtra() {
        String techbioUpdate = getIntent().getStringExtra("techbioUpdate");
        if (techbioUpdate != null)
            showCrouton(techbioUpdate, Style.INFO);
    }

    /**
     * Must run after host.setup(), because it adds the tab itself. It creates the techbios list
     * and hands it to the adapter, so later loads must mutate this list in place rather than
     * replace it.
     */
    private void setTechbioTab(TabHost.TabSpec spec) {
        techbios = new ArrayList<>();
        techbioProgressBar = findViewById(R.id.techbio_progress_bar);
        techbioSpinner = findViewById(R.id.techbio_spinner);
        techbioSpinner.setAdapter(new ArrayAdapter<>(this,
                R.layout.support_simple_spinner_dropdown_item, TECHBIO_SPINNER_ARRAY));
        techbioEmptyLayout = findViewById(R.id.techbio_empty_layout);
        techbioAddBtn = findViewById(R.id.techbio_add_btn);
        techbioAddEmptyBtn = findViewById(R.id.techbio_add_btn_empty);
        techbioRecyclerView = findViewById(R.id.techbio_recycler_view);
        techbioAdapter = new TechbioAdapter(this, techbios, visitorIsOwner());
        techbioRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        techbioRecyclerView.setAdapter(techbioAdapter);
        // A pool size of 0 for view type 0 means views of that type are not kept for reuse, so the
        // RecyclerView creates a new holder instead of reusing a recycled one.
        techbioRecyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);

        spec.setContent(R.id.techbio_tab);
        spec.setIndicator("", VectorDrawableCompat.create(getResources(), R.drawable.ic_professional, null));
        host.addTab(spec);


        // An Android Spinner also reports its initial selection, so position 0 ("Educational
        // Background") loads without any user action. Each later change reloads the chosen section
        // into the shared list.
        techbioSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (TECHBIO_SPINNER_ARRAY[position]) {
                    case "Educational Background":
                        loadTechbio("educational_background");
                        break;
                    case "Work Experience":
                        loadTechbio("work_experience");
                        break;
                    case "Honors & Awards":
                        loadTechbio("awards");
                        break;
                    case "Languages":
                        loadTechbio("languages");
                        break;
                    default:
                        loadTechbio("publications");
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Visitors who do not own the profile never see the add button. loadTechbio can show it
        // again only for the owner.
        if (!visitorIsOwner())
            techbioAddBtn.setVisibility(View.GONE);

        techbioAddBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add button opens the create screen for the section currently selected in the
                // spinner. Languages also passes the current entries from getLanguages. The
                // default branch opens the educational-background screen without a mode.
                String techbioSpinnerOption = techbioSpinner.getSelectedItem().toString();
                switch (techbioSpinnerOption) {
                    case "Educational Background":
                        startActivity(new Intent(ProfileActivity.this, EducationalBackgroundActivity.class)
                                .putExtra("mode", Mode.CREATE));
                        break;
                    case "Work Experience":
                        startActivity(new Intent(ProfileActivity.this, WorkExperienceActivity.class)
                                .putExtra("mode", Mode.CREATE));
                        break;
                    case "Honors & Awards":
                        startActivity(new Intent(ProfileActivity.this, AwardActivity.class)
                                .putExtra("mode", Mode.CREATE));
                        break;
                    case "Languages":
                        startActivity(new Intent(ProfileActivity.this, LanguageActivity.class)
                                .putExtra("mode", Mode.CREATE)
                                .putExtra("languages", getLanguages()));
                        break;
                    case "Publications":
                        startActivity(new Intent(ProfileActivity.this, AddPublicationsActivity.class)
                                .putExtra("mode", Mode.CREATE));
                        break;
                    default:
                        startActivity(new Intent(ProfileActivity.this, EducationalBackgroundActivity.class));
                        break;
                }
            }
        });
        // The extra must equal one of the labels exactly. For example, "Languages" selects index
        // 3.
        if (techbioItem != null)
            techbioSpinner.setSelection(Arrays.asList(TECHBIO_SPINNER_ARRAY).indexOf(techbioItem));

    }

    /**
     * The languages of the Techbio entries. The list holds languages once "languages" has loaded;
     * until then it may still hold another section's entries, and a publication gives null.
     */
    private String[] getLanguages() {
        String[] languageArray = new String[techbios.size()];
        for (int i = 0; i < techbios.size(); i++) {
            languageArray[i] = techbios.get(i) instanceof Techbio
                    ? ((Techbio) techbios.get(i)).getLanguage() : null;
        }
        return languageArray;
    }

    /**
     * The uri argument is used twice: as the path suffix and as the JSON key inside "data". For
     * example, "awards" requests users/{userId}/awards and reads data.awards, tagging each entry
     * as AWARD.
     */
    private void loadTechbio(final String uri) {
        techbioProgressBar.setVisibility(View.VISIBLE);
        techbioRecyclerView.setVisibility(View.GONE);
        volley.get("users/" + userId + "/" + uri, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The list is cleared before parsing, so the adapter never shows entries from the
                // previous section mixed with the new ones.
                techbios.clear();
                try {
                    JSONObject data = response.getJSONObject("data");
                    JSONArray techbioJsonArray = data.getJSONArray(uri);
                    for (int i = 0; i < techbioJsonArray.length(); i++) {
                        JSONObject techbioEntityObject = techbioJsonArray.getJSONObject(i);

                        JsonParser jsonParser = new JsonParser();
                        // Each element makes the same org.json-to-Gson round trip as the user
                        // object. Publications map to the Publication class. The other four
                        // sections map to Techbio and are tagged with their type.
                        JsonObject gsonObject = (JsonObject) jsonParser.parse(techbioEntityObject.toString());
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                        Object entity = null;
                        switch (uri) {
                            case "educational_background":
                                entity = gson.fromJson(gson.toJson(gsonObject), Techbio.class);
                                ((Techbio) entity).setTechbioType(Techbio.TechbioType.EDUCATIONAL_BACKGROUND);
                                break;
                            case "work_experience":
                                entity = gson.fromJson(gson.toJson(gsonObject), Techbio.class);
                                ((Techbio) entity).setTechbioType(Techbio.TechbioType.WORK_EXPERIENCE);
                                break;
                            case "awards":
                                entity = gson.fromJson(gson.toJson(gsonObject), Techbio.class);
                                ((Techbio) entity).setTechbioType(Techbio.TechbioType.AWARD);
                                break;
                            case "languages":
                                entity = gson.fromJson(gson.toJson(gsonObject), Techbio.class);
                                ((Techbio) entity).setTechbioType(Techbio.TechbioType.LANGUAGE);
                                break;
                            case "publications":
                                entity = gson.fromJson(gson.toJson(gsonObject), Publication.class);
                                break;
                        }
                        techbios.add(entity);
                    }
                    // An empty result shows the empty layout, and shows the add button to the
                    // owner. A non-empty result hides the empty layout.
                    if (techbios.isEmpty()) {
                        techbioEmptyLayout.setVisibility(View.VISIBLE);
                        if (visitorIsOwner())
                            techbioAddBtn.setVisibility(View.VISIBLE);
                    } else
                        techbioEmptyLayout.setVisibility(View.GONE);
                    techbioAdapter.notifyDataSetChanged();
                    techbioProgressBar.setVisibility(View.GONE);
                    techbioRecyclerView.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showToast("Error retrieving user data", Toast.LENGTH_SHORT);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.edit_profile_picture_btn:
                showEditProfilePictureDialog();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens a single-image picker that also offers the camera. The request code 110 is matched
     * again in onActivityResult.
     */
    private void showEditProfilePictureDialog() {
        ImagePicker.create(this)
                .single()
                .showCamera(true)
                .returnAfterFirst(false) // set whether pick action or camera action should return immediate result or not
                .start(110);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Step one: a picked image is handed to the cropper. The crop is locked to a 141:200
        // aspect ratio, with the maximum size set at 30 times the minimum (141x30=4230,
        // 200x30=6000). Rotation, flipping and auto-zoom are turned off.
        if (requestCode == 110 && resultCode == RESULT_OK &&
                data != null && ImagePicker.getImages(data).size() > 0) {

            Image image = ImagePicker.getImages(data).get(0);
            File file = new File(image.getPath());
            Uri uri = Uri.parse("file://" + file.toString());

            CropImage.activity(uri)
                    .setActivityTitle("Crop Photo")
                    .setMinCropResultSize(141, 200)
                    .setMaxCropResultSize(4230, 6000)
                    .setAspectRatio(141, 200)
                    .setRequestedSize(142, 201)
                    .setAllowRotation(false)
                    .setAllowCounterRotation(false)
                    .setAllowFlipping(false)
                    .setAutoZoomEnabled(false)
                    .start(this);
        }
        // Step two: a successful crop is Base64-encoded from its file path and posted to
        // "profile/photo". The profile_id sent comes from User.getInstance(), not from the user
        // field of this screen.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                try {
                    Uri resultUri = result.getUri();
                    final JSONObject json = new JSONObject();
                    String base64 = Helper.encodeToBase64(resultUri.getPath());
                    json.put("profile_id", User.getInstance().getProfile().getId());
                    json.put("base64", base64);

                    showProgress("Loading...");
                    volley.post("profile/photo", json, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            dismissProgress();
                            try {
                                showCrouton("Profile photo Updated!", Style.CONFIRM);
                                JSONObject data = response.getJSONObject("data");
                                String imageUrl = data.getString("photo_url");
                                String mediumImageUrl = data.getString("medium_url");
                                String thumbnailImageUrl = data.getString("thumbnail_url");

                                // The three returned URLs replace the ones on the local profile,
                                // and the user is saved. Each URL is then dropped from Picasso's
                                // cache, so the new photo is fetched instead of the old cached
                                // image.
                                profile.setProfilePhotoUrl(imageUrl);
                                profile.setProfileMediumUrl(mediumImageUrl);
                                profile.setProfileThumbnailUrl(thumbnailImageUrl);
                                user.setProfile(profile);
                                user.save();
                                Helper.refreshPicassoCache(getBaseContext(), profile.getProfilePhotoUrl());
                                Helper.refreshPicassoCache(getBaseContext(), profile.getProfileMediumUrl());
                                Helper.refreshPicassoCache(getBaseContext(), profile.getProfileThumbnailUrl());
                                // The header image is loaded with both memory and network caching
                                // bypassed, so the upload result shows at once.
                                Picasso.with(getBaseContext()).load(profile.getProfilePhotoUrl())
                                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                                        .networkPolicy(NetworkPolicy.NO_CACHE)
                                        .into(profilePicture);
                                reloadUseAsIcon();
                                reCacheProfileMediumPhoto();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
                            }
                        }
                    }, VolleyHelper.getGenericErrorListener(this));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                result.getError();
            }
        }
    }

    /**
     * Loads the medium photo URL into a hidden, temporary ImageView, bypassing caches. The view is
     * attached to profileLayout only while the request is issued.
     */
    private void reCacheProfileMediumPhoto() {
        ImageView temp = new ImageView(getBaseContext());
        temp.setVisibility(View.INVISIBLE);
        profileLayout.addView(temp);

        Picasso.with(getBaseContext()).load(profile.getProfileMediumUrl())
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .into(temp);
        profileLayout.removeView(temp);
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    /**
     * The first call attaches an ActivityFragment for this profile's activity feed in place of the
     * placeholder container. Later calls do nothing.
     */
    private void buildActivityTab() {
        if (actFrag == null) {
            String partialUrl = "activity?mode=tab&type=profile&id=" + profile.getId();
            actFrag = ActivityFragment.newInstance(partialUrl);

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.profile_activity_fragment, actFrag)
                    .commit();

        }
    }

    /**
     * The first call attaches an AlbumsFragment for this profile and passes whether the visitor
     * owns it. Later calls do nothing.
     */
    private void buildMediaTab() {
        if (albumsFragment == null) {
            String partialRequestUrl = "albums?type=profile&id=" + profile.getId();
            albumsFragment = AlbumsFragment.newInstance(visitorIsOwner(), null, partialRequestUrl);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.profile_albums_fragment, albumsFragment)
                    .commit();
        }
    }
}
