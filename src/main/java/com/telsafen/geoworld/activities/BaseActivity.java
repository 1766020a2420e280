package com.telsafen.geoworld.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mobsandgeeks.saripaar.ValidationError;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.helpers.ConstantValuesHelper;
import com.telsafen.geoworld.helpers.SharedPreferenceHelper;
import com.telsafen.geoworld.helpers.VolleyHelper;
import com.telsafen.geoworld.models.ActionEntity;
import com.telsafen.geoworld.models.EntitySnippet;
import com.telsafen.geoworld.models.Page;
import com.telsafen.geoworld.models.Profile;
import com.telsafen.geoworld.models.User;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base of every screen. Subclasses set the fields below before super.onCreate. It sends the user
 * to LoginActivity while no user is stored or the profile update is not done, switches the
 * current entity when a notification asks for it, sets up the action bar and the one options menu
 * (R.menu.options_menu, of which only the ids in visibleOptionMenuItemIds show), and offers the
 * dialogs, messages and progress indicator the screens use.
 */
public class BaseActivity extends AppCompatActivity {

    public enum Orientation {
        PORTRAIT
    }

    // Shows the Up arrow, which goes back.
    protected boolean isBackable = false;
    // Shows the menu_btn item, which opens MenuActivity.
    protected boolean isMenuEnabled = true;
    protected boolean shouldShowLogo = true;
    // The action bar title; null keeps the activity's label.
    protected String name = null;
    // Null leaves the orientation free.
    protected Orientation orientation = null;
    protected List<Integer> visibleOptionMenuItemIds = new ArrayList<Integer>();
    protected VolleyHelper volley = new VolleyHelper(this, ConstantValuesHelper.getBaseApiUrl());

    private Menu optionsMenu;
    private ProgressDialog progressDialog;
    // Picasso keeps only a weak reference to its target.
    private Target useAsIconTarget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The sign-in screens and the browser that Register's terms links open need no user.
        if (!(this instanceof LoginActivity || this instanceof RegisterActivity || this instanceof PreliminaryProfileUpdateActivity
                || this instanceof WebViewBrowserActivity)
                && (User.getInstance() == null || !SharedPreferenceHelper.getSharedPreferenceBoolean(this, "UPDATE_DONE", false))) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        // Set by NotificationDataHolder; removed once applied, so a recreation does not apply it
        // again.
        Intent intent = getIntent();
        if (intent.getBooleanExtra("switch_current_entity", false)) {
            ConstantValuesHelper.setCurrentEntity(this, intent.getStringExtra("target_entity_type"), intent.getIntExtra("target_entity_id", -1));
            intent.removeExtra("switch_current_entity");
        }

        if (orientation == Orientation.PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        ActionBar actionBar = getSupportActionBar();
        if (name != null) {
            actionBar.setTitle(name);
        }
        actionBar.setDisplayHomeAsUpEnabled(isBackable);
        if (shouldShowLogo) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setLogo(getApplicationInfo().icon);
            actionBar.setDisplayUseLogoEnabled(true);
        }
    }

    @Override
    protected void onDestroy() {
        Crouton.clearCroutonsForActivity(this);
        super.onDestroy();
    }

    /**
     * Inflates every option item and shows only the listed ones. invalidateOptionsMenu builds the
     * menu again, so later changes to the list take effect.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_menu, menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            item.setVisible(visibleOptionMenuItemIds.contains(item.getItemId()));
        }
        optionsMenu = menu;
        reloadUseAsIcon();
        return true;
    }

    /**
     * Runs after fragments have adjusted the menu, so the menu item follows isMenuEnabled on
     * every screen.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.menu_btn);
        if (menuItem != null) {
            menuItem.setVisible(isMenuEnabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            case R.id.back_btn:
                onBackPressed();
                return true;
            case R.id.use_as_btn:
                showUseAsDialog();
                return true;
            case R.id.search_btn:
                showSearchDialog();
                return true;
            case R.id.menu_btn:
                startActivity(new Intent(this, MenuActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Lets the user act as their profile or as one of the pages they administer.
     */
    protected void showUseAsDialog() {
        final List<EntitySnippet> options = User.getInstance().getGeoWorldAsOptions();
        ActionEntity currentEntity = ConstantValuesHelper.getCurrentEntity();
        String[] names = new String[options.size()];
        int current = -1;
        for (int i = 0; i < options.size(); i++) {
            EntitySnippet option = options.get(i);
            names[i] = option.getName();
            if (option.getType().equals(currentEntity.getEntityType())
                    && (option.getType().equals("profile") || option.getId() == currentEntity.getId())) {
                current = i;
            }
        }

        final int currentIndex = current;
        new AlertDialog.Builder(this)
                .setTitle("Use GeoWorld as")
                .setSingleChoiceItems(names, current, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (which != currentIndex) {
                            EntitySnippet option = options.get(which);
                            ConstantValuesHelper.setCurrentEntity(BaseActivity.this, option.getType(), option.getId());
                            reloadUseAsIcon();
                            refresh();
                        }
                    }
                })
                .show();
    }

    /**
     * Default search: the directory search of the main screen. Screens with their own search
     * override this.
     */
    public void showSearchDialog() {
        startActivity(new Intent(this, MainActivity.class)
                .putExtra("REDIR_TAB", "DIRECTORY")
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    /**
     * Reloads the screen, e.g. after the current entity changed.
     */
    public void refresh() {
        recreate();
    }

    /**
     * Shows the current entity's picture on the use_as item, or its name while there is no
     * picture.
     */
    public void reloadUseAsIcon() {
        if (optionsMenu == null) {
            return;
        }
        final MenuItem useAsItem = optionsMenu.findItem(R.id.use_as_btn);
        ActionEntity currentEntity = ConstantValuesHelper.getCurrentEntity();
        if (useAsItem == null || currentEntity == null) {
            return;
        }

        String title;
        String pictureUrl;
        if (currentEntity instanceof Page) {
            title = ((Page) currentEntity).getName();
            pictureUrl = ((Page) currentEntity).getPageThumbnailUrl();
        } else {
            title = ((Profile) currentEntity).getFullName();
            pictureUrl = ((Profile) currentEntity).getProfileThumbnailUrl();
        }
        useAsItem.setTitle(title);

        if (pictureUrl == null || pictureUrl.isEmpty()) {
            useAsItem.setIcon(null);
            return;
        }
        useAsIconTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                useAsItem.setIcon(new BitmapDrawable(getResources(), bitmap));
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                useAsItem.setIcon(null);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        int size = (int) (32 * getResources().getDisplayMetrics().density);
        Picasso.with(this).load(pictureUrl).resize(size, size).centerCrop().into(useAsIconTarget);
    }

    public Fragment getVisibleFragment() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible()) {
                return fragment;
            }
        }
        return null;
    }

    public void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    public void showToast(String message, int duration) {
        Toast.makeText(this, message, duration).show();
    }

    public void showCrouton(String message, Style style) {
        Crouton.makeText(this, message, style).show();
    }

    /**
     * A progress dialog that cannot be cancelled, so the screen takes no input until
     * dismissProgress.
     */
    public void showProgress(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * The generic error listener, which first closes the progress dialog: it cannot be cancelled,
     * so a failed request would leave the screen stuck.
     */
    public Response.ErrorListener getProgressErrorListener() {
        return new VolleyHelper.GenericErrorListener(this) {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgress();
                super.onErrorResponse(error);
            }
        };
    }

    public void showAlertDialog(String message) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    public void showDialog(String title, String message, int icon) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setIcon(icon)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Puts each error's message on the TextInputLayout stored under the resource entry name of
     * the failing view, or shows it as a toast if there is none. Returns the layouts (or views)
     * in error order.
     */
    public ArrayList<View> basicOnValidationFailed(List<ValidationError> errors, Map<String, TextInputLayout> inputLayoutMap) {
        ArrayList<View> errorViews = new ArrayList<View>();
        for (ValidationError error : errors) {
            View view = error.getView();
            String message = error.getCollatedErrorMessage(this);
            TextInputLayout inputLayout = inputLayoutMap.get(getResources().getResourceEntryName(view.getId()));
            if (inputLayout != null) {
                inputLayout.setErrorEnabled(true);
                inputLayout.setError(message);
                errorViews.add(inputLayout);
            } else {
                showToast(message, Toast.LENGTH_LONG);
                errorViews.add(view);
            }
        }
        return errorViews;
    }

    /**
     * Scrolls scrollView so that view, one of its descendants, is at the top.
     */
    public void focusOnView(final View view, final ScrollView scrollView) {
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                Rect rect = new Rect();
                view.getDrawingRect(rect);
                scrollView.offsetDescendantRectToMyCoords(view, rect);
                scrollView.smoothScrollTo(0, rect.top);
            }
        });
    }

    /**
     * A dialog with a map centred on a marker at the given position.
     */
    public Dialog buildMapViewDialog(final double lat, final double lng) {
        Dialog dialog = new Dialog(this);
        MapView mapView = new MapView(this);
        mapView.onCreate(null);
        mapView.onResume();
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                LatLng position = new LatLng(lat, lng);
                googleMap.addMarker(new MarkerOptions().position(position));
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15));
            }
        });
        int height = (int) (300 * getResources().getDisplayMetrics().density);
        dialog.setContentView(mapView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        return dialog;
    }
}
