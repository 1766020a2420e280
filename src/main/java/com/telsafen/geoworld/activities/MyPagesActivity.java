/*
 * Lists the pages the current user administers in a vertical RecyclerView, taken from the same
 * list the menu checks when deciding whether to show its "My Pages" tile.
 */
package com.telsafen.geoworld.activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.telsafen.geoworld.R;
import com.telsafen.geoworld.adapters.PageAdapter;
import com.telsafen.geoworld.models.Page;
import com.telsafen.geoworld.models.User;

import java.util.List;

public class MyPagesActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private List<Page> myPages;
    private PageAdapter pagesAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isBackable = true;
        shouldShowLogo = false;
        name = "My Pages";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_pages);

        // The adapter is handed the list held by the shared User instance.
        myPages = User.getInstance().getPagesAdministered();
        pagesAdapter = new PageAdapter(MyPagesActivity.this, myPages);

        recyclerView = (RecyclerView)findViewById(R.id.pages_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(pagesAdapter);
        // Keep no recycled views of type 0
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
    }
}
