/*
 * Shows one page's profile. onCreate builds three tabs, hides the layout and fetches
 * pages/{pageId}. The JSON "data" object is parsed with Gson into page, which fills the header
 * views, loads the About fragment and is shared with the inherited profile logic through
 * baseProfileEntity. The Activity and Media tabs create their fragments on first selection and
 * keep them in fields, so later selections reuse them. Changing the page photo runs as a chain:
 * the options menu opens an image picker, its result starts a square crop, and the crop result is
 * base64-encoded and posted, after which the page's photo URLs, the user's saved copy and the
 * image caches are refreshed.
 */
package com.telsafen.geoworld.activities;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.fragments.AlbumsFragment;
import com.telsafen.geoworld.fragments.main_activity.ActivityFragment;
import com.telsafen.geoworld.fragments.page_activity.AboutFragment;
import com.telsafen.geoworld.helpers.Helper;
import com.telsafen.geoworld.helpers.VolleyHelper;
import com.telsafen.geoworld.models.Page;
import com.telsafen.geoworld.models.User;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class PageActivity extends BaseProfileActivity
        implements AboutFragment.OnFragmentInteractionListener, ActivityFragment.OnFragmentInteractionListener,
                AlbumsFragment.OnFragmentInteractionListener {

    private ImageView pagePicture;
    private TextView fullName;

    private TextView location;
    private FrameLayout mapFrame;
    private TextView intro;
    private ImageView contactsCountImage;
    private TextView contactsCount;
    private ConstraintLayout pageLayout;

    /**
     * Set only when the page request succeeds; buildPageUI and the tab builders read it
     * afterwards.
     */
    private Page page;
    private int pageId;
    /**
     * Guards loadAboutFragment so the About fragment is added once, whether buildPageUI or a
     * selection of the About tab triggers it first.
     */
    private boolean aboutTabIsLoaded = false;
    private TabHost host = null;
    private Bundle savedInstanceState;


    /**
     * Null until its tab is first selected; a non-null value means that tab's fragment has already
     * been committed.
     */
    private ActivityFragment actFrag = null;
    private AlbumsFragment albumsFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Configures inherited flags (back navigation, no logo, empty title) before the base
        // onCreate runs.
        this.isBackable = true;
        this.shouldShowLogo = false;
        this.name = "";
        this.savedInstanceState = savedInstanceState;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page);
        buildTabMenu();
        // Adds the use-as action to the inherited list of option items to show.
        visibleOptionMenuItemIds.add(R.id.use_as_btn);
        pageLayout = findViewById(R.id.page_layout);
        // Kept invisible until the page data arrives and buildPageUI has filled it.
        pageLayout.setVisibility(View.INVISIBLE);
        // Falls back to 1315 when the intent carries no pageId extra.
        pageId = getIntent().getIntExtra("pageId", 1315);

        this.showProgress("Loading...");
        volley.get("pages/" + pageId, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject data = response.getJSONObject("data");
                    // Date fields in the response are parsed with a year-month-day
                    // hour:minute:second pattern.
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                    page = gson.fromJson(data.toString(), Page.class);
                    baseProfileEntity = page;
                    // buildPageUI must run only after page is assigned, since every view it fills
                    // reads from page.
                    buildPageUI();

                    if (page.isFeatured()) {
                        ImageView featuredIcon = findViewById(R.id.featured_icon);
                        featuredIcon.setVisibility(View.VISIBLE);
                    }
                    pageLayout.setVisibility(View.VISIBLE);
                    dismissProgress();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgress();
                NetworkResponse response = error.networkResponse;
                // A 401 shows a toast and then closes the screen through the inherited back
                // handling. Any other failure, including one with no network response, only shows
                // a generic toast and leaves the layout hidden.
                if (response != null && error.networkResponse.statusCode == 401) {
                    showToast("Sorry, you are not authorized \nto access to this page.", Toast.LENGTH_SHORT);
                    PageActivity.super.onBackPressed();
                }
                else showToast("Error retrieving page data", Toast.LENGTH_SHORT);
            }
        });
    }


    /**
     * Registers the About, Activity and Media tabs with the tag strings that onTabChanged switches
     * on. Each tab is bound to a content view in the layout and shows an icon with an empty label.
     */
    private void buildTabMenu() {
        host = (TabHost) findViewById(R.id.tabHost);
        host.setup();

        //TAB 1 About
        TabHost.TabSpec spec = host.newTabSpec("About");
        spec.setContent(R.id.about_tab);
        spec.setIndicator("", VectorDrawableCompat.create(getResources(), R.drawable.ic_company_about_tab, null));
        host.addTab(spec);

        //Tab 2 Activity
        spec = host.newTabSpec("Activity");
        spec.setContent(R.id.activity_tab);
        spec.setIndicator("",VectorDrawableCompat.create(getResources(), R.drawable.ic_main_navigation_activity, null));
        host.addTab(spec);

        //Tab 3 Media
        spec = host.newTabSpec("Media");
        spec.setContent(R.id.tab3);
        spec.setIndicator("",VectorDrawableCompat.create(getResources(), R.drawable.ic_media, null));
        host.addTab(spec);

        // Applies the indicator background only to tab views that contain the standard title
        // TextView.
        for (int i = 0; i < host.getTabWidget().getChildCount(); i++) {
            View v = host.getTabWidget().getChildAt(i);
            TextView tv = (TextView) v.findViewById(android.R.id.title);
            if (tv != null)
                v.setBackgroundResource(R.drawable.tab_indicator_ab_example);
        }

        // Tab content is built on demand. Each builder checks its own guard, so reselecting a tab
        // does not add a second fragment.
        host.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                switch (tabId) {
                    case "Activity":
                        buildActivityTab();
                        break;
                    case "About":
                        loadAboutFragment();
                        break;
                    case "Media":
                        buildMediaTab();
                    default:
                        break;
                }
            }

        });
    }

    /**
     * Fills the header from page, so it may only be called after the page request has set page.
     */
    private void buildPageUI(){
        pagePicture = findViewById(R.id.profile_picture);
        fullName = findViewById(R.id.full_name);
        location = findViewById(R.id.location);
        intro = findViewById(R.id.intro);
        contactsCountImage = findViewById(R.id.contacts_count_image);
        contactsCount = findViewById(R.id.contacts_count);

        //Building page image
        Picasso.with(getBaseContext()).load(page.getPagePhotoUrl()).into(pagePicture);

        //Building page name
        fullName.setText(page.getName());

        //Building page location
        if (page.getBaseLocation() != null) {
            location.setText(page.getBaseLocation().verbose());
            final double lat = page.getBaseLocation().getLatitude();
            final double lon = page.getBaseLocation().getLongitude();
            // The map dialog is built once here from the base location's coordinates and is
            // reshown on each tap of the location text.
            final Dialog mapViewDialog = buildMapViewDialog(lat,lon);

            location.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mapViewDialog.show();
                }
            });
        } else location.setVisibility(View.GONE);
        // page intro
        if (page.getIntro() != null) intro.setText(page.getIntro());
        else intro.setVisibility(View.GONE);
        //page contacts count
        contactsCount.setText(String.valueOf(page.getTotalContactsCount()));

        // One listener serves both the count text and its icon. It opens the contacts listing with
        // type "page" and this page's id.
        View.OnClickListener contactsViewsListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent contactsListingIntent = new Intent(PageActivity.this, ContactsListingActivity.class);
                contactsListingIntent.putExtra("type", "page");
                contactsListingIntent.putExtra("id", page.getId());
                startActivity(contactsListingIntent);
            }
        };
        contactsCount.setOnClickListener(contactsViewsListener);
        contactsCountImage.setOnClickListener(contactsViewsListener);

        // The About tab is the first one added, so it is shown without any tab-change event and
        // its fragment is loaded here. The inherited context menu is resolved after
        // baseProfileEntity has been set.
        loadAboutFragment();
        resolveContextMenuItems();
    }

    private void loadAboutFragment() {
        if (!aboutTabIsLoaded) {
            AboutFragment aboutFrag = AboutFragment.newInstance(page);
            FragmentManager manager = getSupportFragmentManager();
            // replace swaps out whatever is already in the about_fragment container.
            manager.beginTransaction().replace(R.id.about_fragment, aboutFrag).commit();
            aboutTabIsLoaded = true;
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.edit_profile_picture_btn:
                showEditPagePictureDialog();
                break;
            default:
                break;
        }
        // Always delegates to the base class, so its menu handling still runs after the picture
        // option.
        return super.onOptionsItemSelected(item);
    }

    private void showEditPagePictureDialog() {
        // Opens the picker for a single image with a camera option. 110 is the request code that
        // onActivityResult checks before starting the crop.
        ImagePicker.create(this) // Activity or Fragment
                .single()
                .showCamera(true)
                .returnAfterFirst(false)
                .start(110); // start image picker activity with request code
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // First stage: a picked image is turned into a file URI and handed to the cropper. An
        // empty selection does nothing.
        if (requestCode == 110 && resultCode == RESULT_OK && data != null) {
            if (ImagePicker.getImages(data).size() > 0) {
                Image image = ImagePicker.getImages(data).get(0);
                File file = new File(image.getPath());
                Uri uri = Uri.parse("file://" + file.toString());

                // Cropping is locked to a 1:1 aspect ratio with rotation, flipping and auto-zoom
                // disabled. The output is requested at 201 by 201, and the crop must be between
                // 200 and 6000 pixels per side.
                CropImage.activity(uri)
                        .setActivityTitle("Crop Photo")
                        .setMinCropResultSize(200, 200)
                        .setMaxCropResultSize(6000, 6000)
                        .setAspectRatio(200, 200)
                        .setRequestedSize(201, 201)
                        .setAllowRotation(false)
                        .setAllowCounterRotation(false)
                        .setAllowFlipping(false)
                        .setAutoZoomEnabled(false)
                        .start(this);
            }
        }
        // Second stage: the cropper reports back with its own request code, checked separately
        // from the picker branch above.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                try {
                    Uri resultUri = result.getUri();
                    JSONObject json = new JSONObject();
                    // The cropped file is read from its path and sent as base64 together with the
                    // page id.
                    String base64 = Helper.encodeToBase64(resultUri.getPath());
                    json.put("page_id", page.getId());
                    json.put("base64", base64);
                    this.showProgress("Loading...");
                    volley.post("pages/" + page.getId() + "/photo", json, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            dismissProgress();
                            try {
                                showCrouton("Page photo Updated!", Style.CONFIRM);
                                JSONObject data = response.getJSONObject("data");
                                String imageUrl = data.getString("photo_url");
                                String mediumImageUrl = data.getString("medium_url");
                                String thumbnailImageUrl = data.getString("thumbnail_url");
                                // The response carries three sizes of the new photo. All three are
                                // stored on page, and the page is then saved through the User
                                // singleton.
                                page.setPagePhotoUrl(imageUrl);
                                page.setPageMediumUrl(mediumImageUrl);
                                page.setPageThumbnailUrl(thumbnailImageUrl);
                                User user = User.getInstance();
                                user.savePage(page);
                                // Cached copies of all three URLs are refreshed, and the header
                                // image reloads while bypassing both memory and network caches, so
                                // a URL that stays the same still shows the new photo.
                                Helper.refreshPicassoCache(getBaseContext(), page.getPagePhotoUrl());
                                Helper.refreshPicassoCache(getBaseContext(), page.getPageMediumUrl());
                                Helper.refreshPicassoCache(getBaseContext(), page.getPageThumbnailUrl());
                                Picasso.with(getBaseContext()).load(page.getPagePhotoUrl()).
                                        memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).
                                        into(pagePicture);
                                // Refreshes the inherited use-as icon after the photo change.
                                reloadUseAsIcon();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
                            }
                        }
                    },getProgressErrorListener());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
            }
        }
    }

    /**
     * Creates the activity feed fragment on first selection, pointed at this page; for example,
     * page id 12 gives activity?mode=tab&type=page&id=12.
     */
    private void buildActivityTab() {
        if (actFrag == null) {
            String partialUrl = "activity?mode=tab&type=page&id=" + page.getId();
            actFrag = ActivityFragment.newInstance(partialUrl);
            getSupportFragmentManager().beginTransaction().replace(R.id.profile_activity_fragment, actFrag).commit();
        }
    }

    private void buildMediaTab() {
        if (albumsFragment == null) {
            boolean shouldShowButton = false;
            // The album button is shown only when the inherited visitor is a Page whose id equals
            // this page's id.
            if (visitor instanceof  Page && visitor.getId() == page.getId()) shouldShowButton = true;
            String partialRequestUrl = "albums?type=page&id=" + page.getId();
            albumsFragment = AlbumsFragment.newInstance(shouldShowButton, null, partialRequestUrl);
            getSupportFragmentManager().beginTransaction().replace(R.id.profile_albums_fragment, albumsFragment).commit();
        }
    }
}
