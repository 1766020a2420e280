/*
 * Group editing screen whose bottom navigation swaps an info fragment and a settings fragment
 * inside R.id.content, starting on info. The options menu adds an entry that opens the page admins
 * editor. Both fragment interaction callbacks are implemented with empty bodies.
 */
package com.telsafen.geoworld.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import com.telsafen.geoworld.R;
import com.telsafen.geoworld.fragments.group_edit.InfoFragment;
import com.telsafen.geoworld.fragments.group_edit.SettingsFragment;

public class GroupEditActivity extends BaseActivity implements InfoFragment.OnFragmentInteractionListener, SettingsFragment.OnFragmentInteractionListener {

    private TextView mTextMessage;

    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        // Returning true marks the tapped item as selected; false for unknown ids leaves the
        // selection unchanged.
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_info:
                    switchToInfoFragment();
                    return true;
                case R.id.navigation_settings:
                    switchToSettingsFragment();
                    return true;
                default:
                    return false;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Added before super.onCreate, so the back button is in place by the time the base class
        // sets itself up.
        visibleOptionMenuItemIds.add(R.id.back_btn);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_edit);

        BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        // Shows the info tab on first creation.
        switchToInfoFragment();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The base menu is built first, and the admins menu is then inflated on top of it.
        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.edit_admins_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base class sees every item first, and this method reports each item as handled
        // whatever it is.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.editAdmins:
                startActivity(new Intent(this, PageAdminsEditActivity.class));
                break;
            default:
                break;
        }
        return true;
    }

    private void switchToInfoFragment(){
        //replace fragment
        FragmentManager manager = getSupportFragmentManager();
        // Each switch builds a new fragment instance and does not add the transaction to the back
        // stack. Tab state is therefore not kept, and back does not step through earlier tabs.
        manager.beginTransaction().replace(R.id.content, new InfoFragment()).commit();
    }

    private void switchToSettingsFragment(){
        //replace fragment
        FragmentManager manager = getSupportFragmentManager();
        manager.beginTransaction().replace(R.id.content, new SettingsFragment()).commit();
    }

    @Override
    public void onInfoFragmentInteraction(Uri uri) {

    }

    @Override
    public void onSettingsFragmentInteraction(Uri uri) {

    }
}
