/*
 * Shows a paged, pull-to-refresh feed of activity items from the API and lets the user start a
 * post by tapping the text box or the camera button. onCreateView builds the list and calls
 * requestActivities for the first page. Scrolling to the last row asks for the next page. A swipe
 * either asks for a page or, once a date is known, calls requestNewActivities to put newer items
 * at the top. Both request methods share the activityItems list, the adapter, the waitingResponse
 * flag and the two dates: the first successful page sets pivotActivityDate, sent with every later
 * page request, and lastActivityDate, sent with refresh requests.
 */
package com.telsafen.geoworld.fragments.main_activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.activities.BaseActivity;
import com.telsafen.geoworld.activities.PostCreateActivity;
import com.telsafen.geoworld.adapters.ActivityAdapter;
import com.telsafen.geoworld.helpers.ConstantValuesHelper;
import com.telsafen.geoworld.helpers.VolleyHelper;
import com.telsafen.geoworld.models.ActivityItem;
import com.telsafen.geoworld.models.User;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Each fragment's own page counter. clearPreviousResults resets it to 1 each time a view is
     * created.
     */
    private int page = 0;

    private OnFragmentInteractionListener mListener;

    private String partialUrl;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView activityRecyclerView;
    List<ActivityItem> activityItems;
    private ActivityAdapter activityAdapter;
    private ProgressBar progressBar;
    private TextView noActivitiesText;

    private BaseActivity parentActivity;

    /**
     * CURRENT_ENTITY is used when the fragment has no arguments, and its URL is built from
     * ConstantValuesHelper on each request; OTHER_ENTITY uses the partial_url argument as given.
     */
    protected enum Type {
        CURRENT_ENTITY, OTHER_ENTITY
    }

    private Type mode;

    /**
     * Action types dropped from the feed, both when pages load and when a refresh adds items;
     * items whose isShare() is true are dropped in the same checks.
     */
    private final String[] EXCLUDE_ACTION_TYPES = new String[] {
            "blog_comment_create"
    };

    /**
     * Set by the scroll and swipe handlers before they start a request and cleared in every
     * response and error callback, so a second paging or refresh request is not started while one
     * is pending.
     */
    private boolean waitingResponse = false;
    /**
     * Copied from the server's hasMorePages flag after a successful page; it starts false, so
     * scroll paging cannot begin before the first page arrives.
     */
    private boolean hasMorePages = false;

    /**
     * Set once from the first successful page response and appended to every later page request;
     * clearPreviousResults does not reset it.
     */
    private Date pivotActivityDate = null;
    /**
     * Starts as the same server pivot date and then becomes the updatedAt of the first item in
     * each non-empty refresh response; once it is non-null, a swipe calls requestNewActivities
     * instead of requestActivities.
     */
    private Date lastActivityDate = null;

    /**
     * Any argument bundle puts the fragment in OTHER_ENTITY mode in onCreate, so only fragments
     * made here use a caller-supplied URL.
     */
    public static ActivityFragment newInstance(String partialUrl) {
        ActivityFragment fragment = new ActivityFragment();
        Bundle args = new Bundle();
        args.putString("partial_url", partialUrl);
        fragment.setArguments(args);
        return fragment;
    }

    public ActivityFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The host must be a BaseActivity or this cast throws; the cached reference is used for
        // toasts and croutons in every request callback.
        parentActivity = (BaseActivity) getActivity();

        // The mode depends only on whether an argument bundle exists, not on the value stored
        // under partial_url.
        if (getArguments() != null) {
            partialUrl = getArguments().getString("partial_url");
            mode = Type.OTHER_ENTITY;
        }
        else {
            mode = Type.CURRENT_ENTITY;
        }

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_activity, container, false);

        ImageButton cameraBtn = (ImageButton) view.findViewById(R.id.activity_camera_btn);
        final EditText postText = (EditText) view.findViewById(R.id.post_text);
        // Without focus the box never opens the keyboard, so a tap goes to the click listener,
        // which opens PostCreateActivity.
        postText.setFocusable(false);

        postText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().startActivity(new Intent(getActivity(), PostCreateActivity.class));
            }
        });

        // The posting controls are only shown for the current entity's own feed.
        if (mode == Type.OTHER_ENTITY) {
            cameraBtn.setVisibility(View.GONE);
            postText.setVisibility(View.GONE);
        }

        noActivitiesText = (TextView) view.findViewById(R.id.no_activities_text);
        progressBar = (ProgressBar) view.findViewById(R.id.activities_progressBar);
        User.getInstance();
        activityItems = new ArrayList<>();
        activityRecyclerView = (RecyclerView) view.findViewById(R.id.activity_recycler_view);
        activityAdapter = new ActivityAdapter(getContext(), activityItems, this);
        activityRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        activityRecyclerView.setAdapter(activityAdapter);
        activityRecyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0); // Disable view recycling

        activityRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int totalItem = recyclerView.getLayoutManager().getItemCount();
                int lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();

                // With 20 rows, paging starts when position 19 is the last visible one. With an
                // empty list, findLastVisibleItemPosition returns -1, which equals 0 - 1, so the
                // totalItem != 0 check is what stops a request there.
                if (lastVisibleItem == totalItem - 1 & !waitingResponse) {
                    if (hasMorePages && totalItem != 0) {
                        waitingResponse = true;
                        parentActivity.showToast("Loading...", Toast.LENGTH_SHORT);
                        requestActivities();
                    }
                }
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Before the first successful page lastActivityDate is null, so a swipe retries
                // the page request; after that it fetches only newer items. While a request is
                // pending the swipe does nothing, and that request's callback stops the spinner.
                if (!waitingResponse) {
                    if (lastActivityDate != null)
                        requestNewActivities();
                    else
                        requestActivities();
                    waitingResponse = true;
                }
            }
        });

        cameraBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runtime camera permission exists only from API 23; on older versions it is
                // granted at install, so the camera post opens directly.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The permission is not requested here; when it is missing, the dialog can
                    // only send the user to the system settings page.
                    if (getActivity().checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        startActivity(new Intent(getContext(), PostCreateActivity.class)
                                .putExtra("camera", true));
                    }
                    else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage("You must let GeoWorld access your camera to perform this action")
                                .setPositiveButton("GO TO SETTINGS", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        // A package-scheme URI with this app's package name makes
                                        // the settings action open this app's own details page.
                                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                        intent.setData(uri);
                                        getActivity().startActivity(intent);
                                        dialog.dismiss();
                                    }
                                });
                        AlertDialog confirmDialog = builder.create();
                        confirmDialog.show();
                    }
                }
                else {
                    startActivity(new Intent(getContext(), PostCreateActivity.class)
                            .putExtra("camera", true));
                }
            }
        });

        // Resets the page counter to 1 and shows the progress bar before the first page is
        // fetched.
        clearPreviousResults();
        requestActivities();

        return view;
    }

    /**
     * Empties the shared list and the adapter view, puts paging back on the first page and blocks
     * scroll paging until a response sets hasMorePages again; the two dates and waitingResponse
     * are left as they are.
     */
    private void clearPreviousResults() {
        progressBar.setVisibility(View.VISIBLE);
        activityItems.clear();
        activityAdapter.notifyDataSetChanged();
        page = 1;
        hasMorePages = false;
    }

    /**
     * Fetches the current page and appends the kept items to the end of the list; page advances
     * only when the response has items or is not the first page.
     */
    private void requestActivities() {
        VolleyHelper volley = new VolleyHelper(getActivity(), ConstantValuesHelper.getBaseApiUrl());
        if (mode == Type.CURRENT_ENTITY) {
            // Rebuilt on each call so the request follows whichever entity ConstantValuesHelper
            // reports at that moment.
            partialUrl = "activity?mode=full&type=" + ConstantValuesHelper.getCurrentEntity().getEntityType() + "&id=" + ConstantValuesHelper.getCurrentEntity().getId();
        }
        // A URL that already has a query string gets "&page=1"; one without gets "?page=1".
        String separator = partialUrl.contains("?") ? "&" : "?";
        String url = partialUrl + separator + "page=" + page;
        // Final so the response callback can parse the server's pivot date with the same pattern
        // used to send it; both formatting and parsing use the device's default time zone.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (pivotActivityDate != null)
            url = url + "&pivot_activity_date=" + Uri.encode(sdf.format(pivotActivityDate));

        volley.get(
                url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONObject data = response.getJSONObject("data");
                            JSONArray resultActivityItems = data.getJSONArray("activities");

                            // Both dates come from the same pivot_activity_date field, and only
                            // while each is still null. If the field is missing, getString throws
                            // JSONException before any item is added, and the error toast is
                            // shown.
                            if (pivotActivityDate == null)
                                pivotActivityDate = sdf.parse(data.getString("pivot_activity_date"));
                            if (lastActivityDate == null)
                                lastActivityDate = sdf.parse(data.getString("pivot_activity_date"));

                            // Only an empty first page shows the empty-state text; an empty later
                            // page adds nothing and leaves page unchanged.
                            if (resultActivityItems.length() == 0 && page == 1) {
                                noActivitiesText.setText("No activities");
                                noActivitiesText.setVisibility(View.VISIBLE);
                            } else {
                                for (int i = 0; i < resultActivityItems.length(); i++) {
                                    JSONObject jsonActivityItem = resultActivityItems.getJSONObject(i);
                                    ActivityItem item = getActivityItem(jsonActivityItem);
                                    // Filtering happens after parsing, and page still advances by
                                    // one, so a page whose items are all excluded adds no rows but
                                    // is not fetched again.
                                    if (!Arrays.asList(EXCLUDE_ACTION_TYPES).contains(item.getActionType()) && !item.isShare())
                                        activityItems.add(item);
                                }
                                noActivitiesText.setVisibility(View.GONE);
                                page++;
                            }
                            activityAdapter.notifyDataSetChanged();
                            progressBar.setVisibility(View.GONE);
                            // Read last, so a response without this key keeps the items already
                            // added and the page increment, but leaves hasMorePages unchanged.
                            hasMorePages = data.getBoolean("hasMorePages");
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                            parentActivity.showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            parentActivity.showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
                        }
                        // Runs after success and after either caught exception, so the spinner and
                        // the in-flight flag are cleared in those cases.
                        swipeRefreshLayout.setRefreshing(false);
                        waitingResponse = false;
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            // Volley leaves networkResponse null when no HTTP response arrived,
                            // such as on a timeout; otherwise the body is decoded with the charset
                            // from the headers, defaulting to utf-8, and must be JSON or the
                            // generic toast is shown.
                            NetworkResponse response = error.networkResponse;
                            if (response != null) {
                                String res = new String(
                                        response.data,
                                        HttpHeaderParser.parseCharset(response.headers, "utf-8")
                                );
                                VolleyHelper.showJsonResponseMessages(
                                        parentActivity,
                                        new JSONObject(res)
                                );
                            }
                            else {
                                parentActivity.showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
                            }
                        } catch(UnsupportedEncodingException | JSONException e){
                            e.printStackTrace();
                            parentActivity.showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
                        }
                        swipeRefreshLayout.setRefreshing(false);
                        waitingResponse = false;
                    }
                }
        );
    }

    /**
     * Asks for items newer than lastActivityDate and inserts them at the top; it needs
     * lastActivityDate non-null because it is formatted unguarded, which the swipe handler
     * ensures. No page or pivot parameter is sent.
     */
    private void requestNewActivities() {
        VolleyHelper volley = new VolleyHelper(getActivity(), ConstantValuesHelper.getBaseApiUrl());
        if (mode == Type.CURRENT_ENTITY) {
            partialUrl = "activity?mode=full&type=" + ConstantValuesHelper.getCurrentEntity().getEntityType() + "&id=" + ConstantValuesHelper.getCurrentEntity().getId();
        }
        String separator = partialUrl.contains("?") ? "&" : "?";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String url = partialUrl + separator + "last_activity_date=" + Uri.encode(sdf.format(lastActivityDate));

        volley.get(
                url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONObject data = response.getJSONObject("data");
                            JSONArray resultActivityItems = data.getJSONArray("activities");
                            int newItemsCount = 0;
                            int itemsLength = resultActivityItems.length();
                            JSONObject jsonActivityItem;
                            if (itemsLength > 0) {
                                jsonActivityItem = resultActivityItems.getJSONObject(0);
                                // Taken from element 0 before filtering, so the date moves forward
                                // even when that item is excluded or already in the list.
                                lastActivityDate = getActivityItem(jsonActivityItem).getUpdatedAt();
                                // Walking backwards and inserting each item at index 0 keeps the
                                // response order at the top: for a response [A, B, C], C goes in
                                // first, then B, then A, so the list starts A, B, C.
                                for (int i = itemsLength - 1; i >= 0; i--) {
                                    jsonActivityItem = resultActivityItems.getJSONObject(i);
                                    ActivityItem newActivity = getActivityItem(jsonActivityItem);
                                    // activityExists drops items already shown, so an overlap with
                                    // the previous refresh or with loaded pages adds nothing
                                    // twice.
                                    if (!activityExists(newActivity) && !Arrays.asList(EXCLUDE_ACTION_TYPES).contains(newActivity.getActionType()) && !newActivity.isShare()) {
                                        activityItems.add(0, newActivity);
                                        newItemsCount++;
                                    }
                                }
                            }
                            // Only kept items are counted: 1 gives "1 new activity added.", 3
                            // gives "3 new activities added.", 0 gives the info message.
                            if (newItemsCount == 0)
                                parentActivity.showCrouton("No new activity.", Style.INFO);
                            else
                                parentActivity.showCrouton(newItemsCount + " new activit" + (newItemsCount > 1 ? "ies" : "y") + " added.", Style.CONFIRM);
                            activityAdapter.notifyDataSetChanged();
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                            parentActivity.showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
                        }
                        // Cleared after both the success path and a JSONException, so the next
                        // swipe can start a request.
                        waitingResponse = false;
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            NetworkResponse response = error.networkResponse;
                            if(response != null){
                                String res = new String(
                                        response.data,
                                        HttpHeaderParser.parseCharset(response.headers, "utf-8")
                                );
                                VolleyHelper.showJsonResponseMessages(
                                        parentActivity,
                                        new JSONObject(res)
                                );
                            }
                            else {
                                parentActivity.showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
                            }
                        } catch(UnsupportedEncodingException | JSONException e){
                            e.printStackTrace();
                            parentActivity.showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
                        }
                        swipeRefreshLayout.setRefreshing(false);
                        waitingResponse = false;
                    }
                }
        );
    }

    /**
     * Converts an org.json object into an ActivityItem by reparsing its text with Gson's
     * JsonParser, writing it back out and deserializing it with the same date pattern the requests
     * use, so date fields such as updatedAt become Date values.
     */
    private ActivityItem getActivityItem(JSONObject jsonItem) {
        JsonParser jsonParser = new JsonParser();
        JsonObject gsonObject = (JsonObject) jsonParser.parse(jsonItem.toString());
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        return gson.fromJson(gson.toJson(gsonObject), ActivityItem.class);
    }

    /**
     * Linear scan over the shown list comparing ids with ==; each refreshed item therefore costs
     * one pass over all loaded items.
     */
    private boolean activityExists(ActivityItem activityItem) {
        boolean exists = false;
        for (ActivityItem existingActivityItem : activityItems) {
            if (existingActivityItem.getId() == activityItem.getId()) {
                exists = true;
                break;
            }
        }
        return exists;
    }

    /**
     * Forwards the URI to the host's listener; after onDetach the listener is null and nothing
     * happens.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener, or attaching the
        // fragment throws a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onRefresh() {
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Implemented by the host activity to receive the URIs passed to onButtonPressed.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

}
