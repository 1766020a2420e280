/*
 * Shows a fixed list of names in a ListView and filters it as the user types into the action-bar
 * SearchView. onCreate builds the full list in allItems and a first adapter. onCreateOptionsMenu
 * wires the search view so that each text change calls relevantContacts and swaps in a new adapter
 * over the matching subset. allItems is never changed, so each filter starts again from the full
 * list rather than from the previous result.
 */
package com.telsafen.geoworld.activities;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.telsafen.geoworld.R;
import com.telsafen.geoworld.adapters.EntityItemAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContactSearchActivity extends BaseActivity {

    ListView contactList;
    ArrayList<String> allItems;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // These flags and visible item ids are set before super.onCreate, so anything the base
        // onCreate does with them already sees this setup; the search item is included because
        // onCreateOptionsMenu reads its action view.
        isMenuEnabled = false;

        visibleOptionMenuItemIds.add(R.id.android_search_btn);

        // mark back button as active, so it can appear in actionbar
        visibleOptionMenuItemIds.add(R.id.back_btn);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.entity_list);

        contactList = (ListView) findViewById(R.id.entityList);

        // One name appears twice in this list; both copies stay as separate rows and both show up
        // in any search that matches them.
        String[] itemsStr = {"Nora Halvorsen", "Tomas Lindqvist", "Priya Anand",
                "Tomas Lindqvist", "Jonas Weber", "Elena Marsh", "Oskar Varga"};

        /*
        * List with all items to be displayed
        * */
        allItems = new ArrayList<String>(Arrays.asList(itemsStr));

        /**
         * Fill list view
         * */
        EntityItemAdapter adapter = new EntityItemAdapter(this, allItems);

        contactList.setAdapter(adapter);

        /*
        * Show the full name of the clicked contact
        * */
        contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position,
                                    long id) {
                TextView fullNameTextView = (TextView) ((View) contactList.getAdapter().getItem(position)).findViewById(R.id.fullName);

                String fullName = (String) fullNameTextView.getText();

                Toast.makeText(ContactSearchActivity.this, fullName, Toast.LENGTH_SHORT).show();
            }
        });

    }


//---------------------------------ActionBar configuration---------------------------------------//

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.android_search_btn).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // Keeps the search field expanded instead of collapsed to an icon.
        searchView.setIconifiedByDefault(false);

        // Returning true on submit marks the query as handled, so SearchView runs no default
        // search action. All filtering happens on text change, which rebuilds the adapter on each
        // keystroke and returns false so SearchView also runs its default handling.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                ArrayList<String> relevantContacts = relevantContacts(s);
                EntityItemAdapter adapter = new EntityItemAdapter(ContactSearchActivity.this, relevantContacts);
                contactList.setAdapter(adapter);

                return false;
            }
        });

        return true;
    }

    /**
     * Returns the names from allItems that contain s anywhere, ignoring case, in their original
     * order. Pattern.quote makes s literal, so a query such as "a (" matches only that text and
     * does not throw a syntax error. Typing "lind" keeps both copies of the duplicated name.
     */
    public ArrayList<String> relevantContacts(String s) {
        // Match the keyword literally, so characters like '(' don't break the search
        Pattern p = Pattern.compile(Pattern.quote(s), Pattern.CASE_INSENSITIVE);

        ArrayList<String> relevantContacts = new ArrayList<String>();

        for (int i = 0; i < allItems.size(); i++) {

            String fullName = allItems.get(i);

            Matcher m = p.matcher(fullName);

            if (m.find()) {
                relevantContacts.add(fullName);
            }
        }

        return relevantContacts;
    }

}
