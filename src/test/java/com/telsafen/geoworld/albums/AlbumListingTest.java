package com.telsafen.geoworld.albums;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.GridView;

import com.telsafen.geoworld.R;
import com.telsafen.geoworld.activities.AlbumActivity;
import com.telsafen.geoworld.activities.AlbumListingActivity;
import com.telsafen.geoworld.activities.MenuActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class AlbumListingTest extends AlbumTestBase {

    @Test
    public void photosInTheSideMenuListsTheOwnAlbumsAndOpensOne() throws Exception {
        signIn(MARIA);
        int id = createAlbum(1, "Lyon field trip", "2", 3);
        MenuActivity menu = open(MenuActivity.class);
        GridView grid = menu.findViewById(R.id.menu_grid_view);
        layOut(grid);
        android.view.View photos = withText(grid, "Photos");
        int position = grid.getPositionForView(photos);
        grid.performItemClick(grid.getChildAt(position), position, position);
        Intent listingIntent = nextStarted(menu);
        assertEquals(AlbumListingActivity.class.getName(), listingIntent.getComponent().getClassName());

        AlbumListingActivity listing = open(listingIntent);
        RecyclerView albums = listing.findViewById(R.id.albums_recycler_view);
        waitUntil(() -> albums.getAdapter().getItemCount() == 1);
        layOut(albums);
        assertNotNull(withText(albums, "3"));
        withText(albums, "Lyon field trip").performClick();
        Intent album = nextStarted(listing);
        assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
        assertEquals(id, album.getIntExtra("album_id", 0));
    }
}
