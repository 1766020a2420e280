/*
 * Lists question tags in three groups, one per bottom-navigation tab, each row showing a tag name
 * and its question count. onCreate wires the views and calls requestTagGroups, whose response
 * populateTabs splits into the three LinearLayouts, building each row with createTagRow, before
 * the progress bar is hidden and the tabs are shown. The navigation listener keeps one group's
 * frame visible at a time. Tapping a row opens QuestionsListingActivity filtered to that single
 * tag id.
 */
package com.telsafen.geoworld.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.helpers.VolleyHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

 public class QuestionTagGroupsActivity extends BaseActivity {

    /**
     * Row text size in density-independent units, converted to pixels in createTagRow.
     */
    private static final int TEXT_SIZE_IN_DP = 10;

    private TextView mTextMessage;

    /**
     * Hides all three frames, then shows the one for the picked tab; returning true lets the item
     * show as selected, while an unknown id returns false with every frame hidden. It reads the
     * frame fields at tap time, so onCreate must assign them before the navigation can be used, as
     * it does.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {

            relatedToFrameLayout.setVisibility(View.GONE);
            broadDisciplineFrameLayout.setVisibility(View.GONE);
            specificFieldsFrameLayout.setVisibility(View.GONE);

            switch (item.getItemId()) {
                case R.id.navigation_related_to:
                    relatedToFrameLayout.setVisibility(View.VISIBLE);
                    return true;
                case R.id.navigation_broad_discipline:
                    broadDisciplineFrameLayout.setVisibility(View.VISIBLE);
                    return true;
                case R.id.navigation_specific_fields:
                    specificFieldsFrameLayout.setVisibility(View.VISIBLE);
                    return true;
            }
            return false;
        }

    };
    private BottomNavigationView navigation;
    private FrameLayout relatedToFrameLayout;
    private FrameLayout broadDisciplineFrameLayout;
    private FrameLayout specificFieldsFrameLayout;
    private LinearLayout relatedToLayout;
    private LinearLayout broadDisciplineLayout;
    private LinearLayout specificFieldsLayout;
    private Map<String, String> relatedToMap;
    private Map<String, String> broadDisciplineMap;
    private Map<String, String> specificFieldsMap;
    private ProgressBar progressBar;
    private ScrollView scrollView;

     @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Assigned before super.onCreate so they are already set when the base onCreate runs.
        isBackable = true;
        shouldShowLogo = false;
        name = "Q&A grouped by tag";

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_tag_groups);


        navigation = (BottomNavigationView) findViewById(R.id.tag_group_navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        relatedToFrameLayout = (FrameLayout) findViewById(R.id.related_to_frame);
        broadDisciplineFrameLayout = (FrameLayout) findViewById(R.id.broad_discipline_frame);
        specificFieldsFrameLayout = (FrameLayout) findViewById(R.id.specific_fields_frame);

        relatedToLayout = (LinearLayout) findViewById(R.id.related_to_layout);
        broadDisciplineLayout = (LinearLayout) findViewById(R.id.broad_discipline_layout);
        specificFieldsLayout = (LinearLayout) findViewById(R.id.specific_fields_layout);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        scrollView = (ScrollView) findViewById(R.id.tag_group_scrollView);

        requestTagGroups();

    }

    /**
     * GETs questions/tag-groups and passes the "tagGroups" object under "data" to populateTabs
     * before revealing the content. Because populateTabs catches its own JSONException, a partly
     * malformed body still reveals the tabs with the rows built so far; only a missing "data" or
     * "tagGroups" key keeps the progress bar showing.
     */
    private void requestTagGroups() {
        volley.get("questions/tag-groups", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject tagGroups = response.getJSONObject("data").getJSONObject("tagGroups");
                    populateTabs(tagGroups);
                    progressBar.setVisibility(View.GONE);
                    navigation.setVisibility(View.VISIBLE);
                    scrollView.setVisibility(View.VISIBLE);


                } catch (JSONException e) {
                    e.printStackTrace();
                    showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Error bodies are decoded with the charset named in the response headers, falling
                // back to UTF-8, and parsed as JSON so the server's messages can be shown; no
                // response or an unparseable body gives the generic toast.
                try {
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        String res = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers, "utf-8"));
                        JSONObject jsonResponse = new JSONObject(res);
                        VolleyHelper.showJsonResponseMessages(QuestionTagGroupsActivity.this, jsonResponse);
                    } else {
                        showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
                    }
                } catch (UnsupportedEncodingException | JSONException e) {
                    e.printStackTrace();
                    showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
                }
            }
        });
    }

    /**
     * Groups are read under the exact keys "Related To", "Broad Discipline" and "Specific fields",
     * in that order, and each tag needs "name", "count" and "id". The first missing key or field
     * stops the method with a toast, so rows already added stay while later groups remain empty.
     * Rows are appended to the layouts, not replacing earlier children.
     */
    private void populateTabs(JSONObject tagGroups) {

        try {
            JSONArray tags = tagGroups.getJSONArray("Related To");
            for (int i = 0; i < tags.length(); i++) {
                JSONObject tag = tags.getJSONObject(i);
                LinearLayout tagRow = createTagRow(tag.getString("name"), tag.getInt("count"), tag.getInt("id"));
                relatedToLayout.addView(tagRow);
            }

            tags = tagGroups.getJSONArray("Broad Discipline");
            for (int i = 0; i < tags.length(); i++) {
                JSONObject tag = tags.getJSONObject(i);
                LinearLayout tagRow = createTagRow(tag.getString("name"), tag.getInt("count"), tag.getInt("id"));
                broadDisciplineLayout.addView(tagRow);
            }

            tags = tagGroups.getJSONArray("Specific fields");
            for (int i = 0; i < tags.length(); i++) {
                JSONObject tag = tags.getJSONObject(i);
                LinearLayout tagRow = createTagRow(tag.getString("name"), tag.getInt("count"), tag.getInt("id"));
                specificFieldsLayout.addView(tagRow);
            }


        } catch (JSONException e) {
            e.printStackTrace();
            showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
        }

    }

    /**
     * Builds one clickable row: a bold white label that takes the remaining width through its
     * weight of 1, and a fixed-width count box sized from R.dimen.question_tag_count, both on the
     * same rounded background.
     */
    private LinearLayout createTagRow(String tagLabel, final int tagCount, final int tagId) {

        final float scale = getResources().getDisplayMetrics().density;
        // For example, at a density of 2.625 this gives 10 × 2.625 = 26.25, truncated to 26
        // pixels; setting the size in COMPLEX_UNIT_PX below keeps it from being scaled a second
        // time.
        final int textSize = (int) (TEXT_SIZE_IN_DP * scale);

        final LinearLayout tagRow = new LinearLayout(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The margin here and the padding below are raw pixels, not dp, so their size on screen
        // changes with density.
        layoutParams.setMargins(0, 0 , 0, 10);
        tagRow.setLayoutParams(layoutParams);
        tagRow.setOrientation(LinearLayout.HORIZONTAL);

        TextView tagLabelTextView = new TextView(this);
        tagLabelTextView.setText(tagLabel);
        tagLabelTextView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        tagLabelTextView.setBackgroundResource(R.drawable.contact_add_round_button);
        tagLabelTextView.setTextColor(Color.WHITE);
        tagLabelTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        tagLabelTextView.setTypeface(tagLabelTextView.getTypeface(), Typeface.BOLD);
        tagLabelTextView.setPadding(10, 20, 10, 20);

        TextView tagCountTextView = new TextView(this);
        tagCountTextView.setText(tagCount + "");
        tagCountTextView.setLayoutParams(new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.question_tag_count), ViewGroup.LayoutParams.MATCH_PARENT));
        tagCountTextView.setBackgroundResource(R.drawable.contact_add_round_button);
        tagCountTextView.setTextColor(Color.WHITE);
        tagCountTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        tagCountTextView.setTypeface(tagLabelTextView.getTypeface(), Typeface.BOLD);
        tagCountTextView.setPadding(10, 20, 10, 20);
        tagCountTextView.setGravity(Gravity.CENTER);

        tagRow.addView(tagLabelTextView);
        tagRow.addView(tagCountTextView);

        tagRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listing screen takes a list of tag ids under "tag_ids"; here it holds only
                // this row's id.
                ArrayList<Integer> tagIds = new ArrayList<>();
                tagIds.add(tagId);
                Intent intent = new Intent(QuestionTagGroupsActivity.this, QuestionsListingActivity.class)
                        .putExtra("tag_ids", tagIds);
                startActivity(intent);
            }
        });

        return tagRow;

    }
}
