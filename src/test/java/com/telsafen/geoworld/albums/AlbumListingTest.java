/*
 * Checks the album list reached from the side menu, and the media tab of another user's profile.
 * Albums are seeded with createAlbum from AlbumTestBase. The owner's albums are listed and one is
 * opened; another user sees only the albums the visibility argument allows. layOut measures the
 * views so that withText can find rows by their text.
 */
package com.telsafen.geoworld.albums;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TabHost;

import com.telsafen.geoworld.R;
import com.telsafen.geoworld.activities.AlbumActivity;
import com.telsafen.geoworld.activities.AlbumListingActivity;
import com.telsafen.geoworld.activities.MenuActivity;
import com.telsafen.geoworld.activities.ProfileActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class AlbumListingTest extends AlbumTestBase {

    @Test
    public void photosInTheSideMenuListsTheOwnAlbumsAndOpensOne() throws Exception {
        signIn(MARIA);
        // The last argument, 3, reappears as the row's text "3" in the listing.
        int id = createAlbum(1, "Lyon field trip", "2", 3);
        MenuActivity menu = open(MenuActivity.class);
        GridView grid = menu.findViewById(R.id.menu_grid_view);
        // A layout pass gives the grid child views, which the text search needs.
        layOut(grid);
        View photos = withText(grid, "Photos");
        int position = grid.getPositionForView(photos);
        grid.performItemClick(grid.getChildAt(position), position, position);
        Intent listingIntent = nextStarted(menu);
        assertEquals(AlbumListingActivity.class.getName(), listingIntent.getComponent().getClassName());

        AlbumListingActivity listing = open(listingIntent);
        RecyclerView albums = listing.findViewById(R.id.albums_recycler_view);
        waitUntil(() -> albums.getAdapter().getItemCount() == 1);
        layOut(albums);
        assertNotNull(withText(albums, "3"));
        // The cover image must be set on the row's ImageView as a bitmap.
        assertNotNull(((BitmapDrawable) ((ImageView) albums.findViewById(R.id.album_image)).getDrawable()).getBitmap());
        withText(albums, "Lyon field trip").performClick();
        Intent album = nextStarted(listing);
        assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
        // Tapping the title opens that album, passing the id createAlbum returned as album_id.
        assertEquals(id, album.getIntExtra("album_id", 0));
    }

    @Test
    public void theMediaTabOfAnotherProfileShowsOnlyTheAlbumsTheVisitorMaySee() throws Exception {
        createAlbum(1, "Lyon field trip", "2", 1);
        // The two albums differ only in their third argument, "2" and "0"; for the visitor only
        // the first is listed.
        createAlbum(1, "Family", "0", 1);
        signIn(JONAS);
        ProfileActivity profile = open(new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("userId", 1));
        TabHost tabs = profile.findViewById(R.id.tabHost);
        // The profile has loaded once the Professional tab is current, and only then is the Media
        // tab chosen.
        waitUntil(() -> "Professional".equals(tabs.getCurrentTabTag()));
        // Robolectric's TabHost keeps no tab views, so the tab is chosen as a tap on it does.
        tabs.setCurrentTabByTag("Media");
        waitUntil(() -> profile.findViewById(R.id.albums_recycler_view) != null
                && ((RecyclerView) profile.findViewById(R.id.albums_recycler_view)).getAdapter().getItemCount() > 0);
        RecyclerView albums = profile.findViewById(R.id.albums_recycler_view);
        // Exactly one of the two albums reaches the visitor's list.
        assertEquals(1, albums.getAdapter().getItemCount());
        layOut(albums);
        assertNotNull(withText(albums, "Lyon field trip"));
        // The add-album button is hidden on someone else's profile.
        assertEquals(View.GONE, profile.findViewById(R.id.add_album_btn).getVisibility());
    }
}
