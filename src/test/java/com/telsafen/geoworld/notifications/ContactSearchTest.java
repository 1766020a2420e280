/*
 * Drives the contact search screen against the test backend while signed in as one user. It finds
 * the visible SearchView by walking the window's view tree, types queries into it, and checks the
 * list's row count and the names read back through the adapter. It then taps a filtered row and
 * checks the toast. The test waits for the search view to appear before it types anything.
 */
package com.telsafen.geoworld.notifications;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.telsafen.geoworld.BackendTestBase;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.activities.ContactSearchActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class ContactSearchTest extends BackendTestBase {

    @Test
    public void typingFiltersTheListAndATapShowsTheName() throws Exception {
        signIn("maria.lopez@geoworld.test");
        ContactSearchActivity search = open(ContactSearchActivity.class);
        SearchView[] shown = new SearchView[1];
        // The one-element array lets the lambda hand back the view it found, since a lambda may
        // only capture effectively final locals. waitUntil keeps polling until the search view is
        // in the tree and shown.
        waitUntil(() -> (shown[0] = searchViewIn(search.getWindow().getDecorView())) != null);
        SearchView searchView = shown[0];
        ListView list = search.findViewById(R.id.entityList);
        // An empty query lists all seven contacts.
        assertEquals(7, list.getAdapter().getCount());

        // Matching ignores case: upper-case TOMAS still finds both entries carrying that name.
        searchView.setQuery("TOMAS", false);
        assertEquals(List.of("Tomas Lindqvist", "Tomas Lindqvist"), names(list));
        // A lone parenthesis, a special character in regular expressions, is expected to give an
        // empty list rather than an error.
        searchView.setQuery("(", false);
        assertEquals(0, list.getAdapter().getCount());
        searchView.setQuery("", false);
        assertEquals(7, list.getAdapter().getCount());

        searchView.setQuery("priya", false);
        // Once the list is filtered, position 0 is the single match, so the toast names that
        // contact and not the first one of the full list.
        list.performItemClick(null, 0, 0);
        assertEquals("Priya Anand", ShadowToast.getTextOfLatestToast());
    }

    /** The search view shown in the action bar. */
    private static SearchView searchViewIn(View view) {
        // The search is depth first and returns the first match. isShown is true only when the
        // view and all its ancestors are visible, so a hidden SearchView elsewhere in the tree is
        // skipped.
        if (view instanceof SearchView && view.isShown()) {
            return (SearchView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SearchView found = searchViewIn(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Renders every adapter position through getView instead of reading the ListView's children,
     * so the result does not depend on which rows are laid out.
     */
    private static List<String> names(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.fullName)).getText().toString());
        }
        return names;
    }
}
