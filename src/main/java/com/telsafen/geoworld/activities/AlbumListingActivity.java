/*
 * Shows an albums list by putting an AlbumsFragment, created with the arguments true, null, null,
 * into the layout's fragment container. It also handles the add menu item by opening the album
 * upload form.
 */
package com.telsafen.geoworld.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;

import com.telsafen.geoworld.R;
import com.telsafen.geoworld.fragments.AlbumsFragment;

public class AlbumListingActivity extends BaseActivity implements AlbumsFragment.OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isMenuEnabled = false;
        isBackable = true;
        shouldShowLogo = false;
        name = "Photos";
        // Both items are registered before super.onCreate, next to the other base-class flags.
        visibleOptionMenuItemIds.add(R.id.add_item_btn);
        visibleOptionMenuItemIds.add(R.id.use_as_btn);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_listing);
        AlbumsFragment clFrag = AlbumsFragment.newInstance(true, null, null);
        FragmentManager manager = getSupportFragmentManager();
        manager.beginTransaction()
                .replace(R.id.fragment, clFrag)
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.add_item_btn) {
            startActivity(new Intent(this, AlbumUploadFormActivity.class));
        }

        // The base class still gets every item, including the add button after it has launched the
        // form.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

}
