/*
 * Hosts the signed-in screen. A bottom navigation bar swaps four fragments into R.id.fragment,
 * starting with ActivityFragment. onCreate also starts RegistrationService when Helper reports it
 * is not running, requests storage, camera and fine-location permissions on Android 6.0 and later,
 * and reads the REDIR_MESSAGE and REDIR_TAB extras to show a message or preselect a tab. The
 * activity serves as the interaction listener for its fragments; refresh rebuilds whichever
 * fragment is visible, and Back sends the app to the home screen instead of closing it.
 */
package com.telsafen.geoworld.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.telsafen.geoworld.R;
import com.telsafen.geoworld.adapters.QuestionAdapter;
import com.telsafen.geoworld.fragments.main_activity.ActivityFragment;
import com.telsafen.geoworld.fragments.main_activity.ContactsFragment;
import com.telsafen.geoworld.fragments.main_activity.DirectoryFragment;
import com.telsafen.geoworld.fragments.main_activity.QuestionListingFragment;
import com.telsafen.geoworld.helpers.Helper;
import com.telsafen.geoworld.models.Question;
import com.telsafen.geoworld.services.RegistrationService;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends BaseActivity implements ActivityFragment.OnFragmentInteractionListener,
        ContactsFragment.OnFragmentInteractionListener, DirectoryFragment.OnFragmentInteractionListener,
        QuestionListingFragment.OnFragmentInteractionListener {

    /**
     * Set default fragment on load
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Show these items in the options menu
        visibleOptionMenuItemIds.add(R.id.use_as_btn);
        // The ids are added before super.onCreate, so they are already in the list while the base
        // class runs.
        visibleOptionMenuItemIds.add(R.id.search_btn);

        super.onCreate(savedInstanceState);
        // The base onCreate may finish this activity; returning here skips layout, fragment,
        // service and permission setup.
        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.activity_main);
        // The activity tab is shown first, and a REDIR_TAB extra further down may replace it.
        switchToActivityFragment();

        BottomNavigationView navigation =  (BottomNavigationView) findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        // Start the registration service if it isn't running
        if (Helper.isServiceRunning(this, RegistrationService.class) == false) {
            startService(new Intent(this, RegistrationService.class));
        }

        // Ask for permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionList = new ArrayList<>();

            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.CAMERA);
            }

            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }

            // Only the missing permissions are requested, in a single batch; 10000 is the request
            // code that the result callback receives.
            if (!permissionList.isEmpty()) {
                requestPermissions(permissionList.toArray(new String[permissionList.size()]), 10000);
            }
        }

        // Show a message passed along with a redirect
        if (this.getIntent().hasExtra("REDIR_MESSAGE")) {
            showCrouton(this.getIntent().getStringExtra("REDIR_MESSAGE"), Style.INFO);
        }

        // Each check calls hasExtra first so getStringExtra is not null when equals runs;
        // setSelectedItemId fires the navigation listener, which swaps the fragment, and an
        // unrecognised value keeps the activity tab.
        if (getIntent().hasExtra("REDIR_TAB") && getIntent().getStringExtra("REDIR_TAB").equals("CONTACTS")) {
            navigation.setSelectedItemId(R.id.main_navigation_contacts);
        }

        if (getIntent().hasExtra("REDIR_TAB") && getIntent().getStringExtra("REDIR_TAB").equals("DIRECTORY")) {
            navigation.setSelectedItemId(R.id.main_navigation_directory);
        }

        if (getIntent().hasExtra("REDIR_TAB") && getIntent().getStringExtra("REDIR_TAB").equals("QA")) {
            navigation.setSelectedItemId(R.id.main_navigation_question_answer);
        }

    }

    private BottomNavigationView.OnNavigationItemSelectedListener
            mOnNavigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // Returning true marks the tapped item as selected; unknown ids return false and leave
            // the selection unchanged.
            switch (item.getItemId()) {
                case R.id.main_navigation_activity:
                    switchToActivityFragment();

                    return true;
                case R.id.main_navigation_contacts:
                    switchToContactsFragment();

                    return true;
                case R.id.main_navigation_directory:
                    switchToDirectoryFragment();

                    return true;
                case R.id.main_navigation_question_answer:
                    switchToQuestionListingFragment();

                    return true;
            }
            return false;
        }

    };

    // Minimize app on back button press
    @Override
    public void onBackPressed()
    {
        // Launching the home screen as a new task moves the app to the background without
        // finishing this activity.
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory( Intent.CATEGORY_HOME );
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(homeIntent);
    }

    @Override
    public void onFragmentInteraction(Uri uri){

    }

    @Override
    public void refresh() {
        // Detaching and then reattaching in one transaction tears down and rebuilds the fragment's
        // view while keeping the same fragment instance.
        Fragment visibleFragment = getVisibleFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.detach(visibleFragment).attach(visibleFragment).commit();
    }

    @Override
    public void onFragmentInteraction(JSONObject data,
                                      List<Question> questions, QuestionAdapter questionAdapter, int page) {
    }

    /**
     * Switch to the fragment for the activity tab
     */
    public void switchToActivityFragment() {
        // Each switch builds a new fragment and replace removes the previous one, so a tab's state
        // is not kept between switches.
        getSupportActionBar().setTitle(name);
        FragmentManager manager = getSupportFragmentManager();
        manager.beginTransaction().replace(R.id.fragment, new ActivityFragment()).commit();
    }

    /**
     * Switch to the ContactsFragment
     */
    public void switchToContactsFragment() {
        getSupportActionBar().setTitle(name);

        FragmentManager manager = getSupportFragmentManager();
        manager.beginTransaction().replace(R.id.fragment, new ContactsFragment()).commit();
    }

    /**
     * Switch to the DirectoryFragment
     */
    private void switchToDirectoryFragment() {
        getSupportActionBar().setTitle(name);

        FragmentManager manager = getSupportFragmentManager();
        manager.beginTransaction().replace(R.id.fragment, new DirectoryFragment()).commit();
    }

    /**
     * Switch to the QuestionListingFragment
     */
    private void switchToQuestionListingFragment() {
        // Unlike the other tabs, this one clears the title and builds its fragment through
        // newInstance instead of a constructor.
        getSupportActionBar().setTitle("");
        QuestionListingFragment qlFrag = QuestionListingFragment.newInstance("questions", null);
        FragmentManager manager = getSupportFragmentManager();
        manager.beginTransaction().replace(R.id.fragment, qlFrag).commit();
    }
}
