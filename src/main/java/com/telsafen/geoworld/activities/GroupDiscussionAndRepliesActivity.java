/*
 * Shows one group discussion and its replies. onCreate reads the discussion id from the launching
 * intent and fetches it over Volley. The response is parsed by Gson into the groupDiscussion
 * field, and populateGroupDiscussion binds that object to the views, the replies list, the likes
 * bar and an optional embedded video. Reply creation and discussion editing run in other
 * activities started for a result. Request codes 104, 105 and 107 with result code 101 carry back
 * a serialized discussion that replaces the field and re-binds every view. On back or destroy,
 * returnResult reports 101 with the current discussion if it or its replies changed, while a
 * successful delete reports 102 and finishes.
 */
package com.telsafen.geoworld.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.adapters.GroupDiscussionReplyAdapter;
import com.telsafen.geoworld.helpers.ConstantValuesHelper;
import com.telsafen.geoworld.helpers.Helper;
import com.telsafen.geoworld.helpers.LikesHelper;
import com.telsafen.geoworld.helpers.VideoEnabledWebChromeClient;
import com.telsafen.geoworld.helpers.VolleyHelper;
import com.telsafen.geoworld.models.GroupDiscussion;
import com.telsafen.geoworld.models.GroupDiscussionReply;
import com.telsafen.geoworld.models.Like;
import com.telsafen.geoworld.models.User;
import com.telsafen.geoworld.views.VideoEnabledWebView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.picasso.Picasso;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.List;

import me.gujun.android.taggroup.TagGroup;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupDiscussionAndRepliesActivity extends BaseActivity {
    /**
     * Read once from the "group_discussion_id" extra and used to build both the fetch URL and the
     * delete URL.
     */
    private int groupDiscussionId;
    /**
     * HTML prefix put in front of the post body so the post content picks up the app's styling.
     */
    private String CSS = "";
    private WebView groupDiscussionContent;
    private ProgressBar progressBar;
    private VideoEnabledWebView groupDiscussionVideo;
    private Uri videoUri;
    private NestedScrollView discScrollView;
    private TextView posterName;
    private ImageView posterImage;
    private TextView posterIntro;
    private TagGroup groupDiscussionTagsGroup;
    private ImageButton groupDiscussionOptions;
    private RecyclerView recyclerView;
    /**
     * Stays null until the first successful fetch; returnResult checks for null so leaving before
     * data arrives does not crash.
     */
    private GroupDiscussionReplyAdapter repliesAdapter = null;
    private boolean isPoster = false;
    private TextView groupDiscussionTitle;
    private TextView groupDiscussionDate;
    private TextView replyCount;
    private List<GroupDiscussionReply> replies;
    private String videoElement;
    /**
     * Null until the fetch responds; the add-reply menu action is ignored while it is null.
     */
    private GroupDiscussion groupDiscussion = null;
    private boolean discussion = false;
    /**
     * Set only by changeGroupDiscussion, so any discussion returned by a child activity makes
     * returnResult report a change.
     */
    private boolean discussionAltered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isMenuEnabled = true;
        isBackable = true;
        shouldShowLogo = false;
        name = "Discussion";
        // Options-menu items this screen wants shown; add_reply_btn is acted on in
        // onOptionsItemSelected.
        visibleOptionMenuItemIds.add(R.id.use_as_btn);
        visibleOptionMenuItemIds.add(R.id.add_reply_btn);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_group_discussion_and_replies);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        CSS = Helper.getCSS(this);
        progressBar = (ProgressBar)findViewById(R.id.group_discussion_progressBar);
        discScrollView = (NestedScrollView)findViewById(R.id.group_discussion_scrollView);
        groupDiscussionOptions = (ImageButton)findViewById(R.id.group_discussion_options_btn);

        // getExtras() must be non-null here; if the key is absent, getInt returns 0 and the
        // request goes to "group-discussions/0".
        groupDiscussionId = getIntent().getExtras().getInt("group_discussion_id");
        requestGroupDiscussion();
    }

    /**
     * Fetches the discussion asynchronously; only a success calls populateGroupDiscussion, and
     * network errors go to the shared generic error listener.
     */
    private void requestGroupDiscussion() {
        volley.get("group-discussions/" + groupDiscussionId, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Expects a body shaped like {"data":{"groupDiscussion":{...}}}; a missing key
                    // throws JSONException, which ends in the error toast and leaves the screen
                    // unpopulated.
                    JSONObject resGroupDiscussion =  response.getJSONObject("data").getJSONObject("groupDiscussion");

                    JsonParser jsonParser = new JsonParser();
                    Gson gson = new GsonBuilder()
                            .setDateFormat("yyyy-MM-dd HH:mm:ss")
                            .create();
                    // The org.json object is turned into text, parsed into a Gson tree, serialized
                    // again and mapped to GroupDiscussion, so Date fields must match the
                    // "yyyy-MM-dd HH:mm:ss" pattern set above.
                    JsonObject groupDiscussionJsonObject = (JsonObject)jsonParser.parse(resGroupDiscussion.toString());
                    groupDiscussion = gson.fromJson(gson.toJson(groupDiscussionJsonObject), GroupDiscussion.class);

                    populateGroupDiscussion();
                } catch (JSONException e) {
                    e.printStackTrace();
                    showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
                }
            }
        }, VolleyHelper.getGenericErrorListener(this));
    }

    /**
     * Runs after the first fetch and again after every discussion returned by a child activity, so
     * each time it looks up the views again, builds a new adapter over the current replies and
     * re-applies every binding.
     */
    private void populateGroupDiscussion()  {
        replies = groupDiscussion.getReplies();
        repliesAdapter = new GroupDiscussionReplyAdapter(this, replies, groupDiscussion);
        recyclerView = (RecyclerView) findViewById(R.id.replies_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(repliesAdapter);
        // Disable recycling of reply item views
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
        // Lets the list scroll together with the surrounding NestedScrollView instead of scrolling
        // on its own.
        recyclerView.setNestedScrollingEnabled(false);

        groupDiscussionTitle = (TextView) findViewById(R.id.group_discussion_title);
        groupDiscussionVideo = (VideoEnabledWebView) findViewById(R.id.group_discussion_video);
        groupDiscussionContent = (WebView) findViewById(R.id.group_discussion_content);
        groupDiscussionTagsGroup = (TagGroup) findViewById(R.id.group_discussion_tags);
        groupDiscussionDate = (TextView) findViewById(R.id.group_discussion_date);
        posterIntro = (TextView) findViewById(R.id.poster_intro);
        posterImage = (ImageView) findViewById(R.id.poster_image);
        posterName = (TextView) findViewById(R.id.poster_name);
        replyCount = (TextView) findViewById(R.id.reply_count);

        // The video view is only made visible and loaded when the discussion reports a video.
        if (groupDiscussion.hasVideo()) {
            groupDiscussionVideo.setVisibility(View.VISIBLE);
            setupVideo(groupDiscussion.getVideoUrl(), discScrollView, groupDiscussionVideo);
        }
        groupDiscussionTitle.setText(groupDiscussion.getTitle());
        posterName.setText(groupDiscussion.getPosterName());
        Picasso.with(getBaseContext()).load(groupDiscussion.getPosterImageUrl()).into(posterImage);

        if (groupDiscussion.getPosterIntro() != null) {
            posterIntro.setVisibility(View.VISIBLE);
            posterIntro.setText(groupDiscussion.getPosterIntro());
        }

        // Equal created and updated timestamps mean the post was never changed; otherwise the
        // shown updated time gets " - Edited" appended.
        String updatedMark = " - Edited";
        if (groupDiscussion.getCreatedAtDateTime().isEqual(groupDiscussion.getUpdatedAtDateTime())) {
            updatedMark = "";
        }

        groupDiscussionDate.setText(groupDiscussion.getUpdatedAtDateTime().toString(ConstantValuesHelper.getDateTimeFormat()) + updatedMark);
        groupDiscussionContent.setVerticalScrollBarEnabled(false);
        groupDiscussionContent.setHorizontalScrollBarEnabled(false);
        groupDiscussionContent.setBackgroundColor(Color.TRANSPARENT);
        // A null base URL is passed; the CSS string is simply concatenated in front of the post
        // HTML.
        groupDiscussionContent.loadDataWithBaseURL(null, CSS + groupDiscussion.getPost(), "text/html", "UTF-8", null);
        // The page stays hidden behind the progress bar until this client reports progress 100, at
        // which point the bar is removed and the scroll view shown.
        groupDiscussionContent.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                Log.e("progress", "" + progress);
                if (progress == 100) {
                    progressBar.setVisibility(View.GONE);
                    discScrollView.setVisibility(View.VISIBLE);
                }
            }
        });

        // The tag list is copied into an array because setTags is called with a String[].
        List<String> groupDiscussionTagsList = groupDiscussion.getTags();
        String[] groupDiscussionTags = new String[groupDiscussionTagsList.size()];
        for (int i = 0; i < groupDiscussionTagsList.size(); i++) {
            groupDiscussionTags[i] = groupDiscussionTagsList.get(i);
        }

        groupDiscussionTagsGroup.setTags(groupDiscussionTags);

        // Only a positive count changes the label: 1 gives "1 Reply" and 3 gives "3 Replies".
        if (groupDiscussion.getReplyCount() > 0) {
            replyCount.setText(groupDiscussion.getReplyCount() + (groupDiscussion.getReplyCount() > 1 ? " Replies" : " Reply"));
        }

        // Tapping the poster's image or name opens a profile for an individual poster or a page
        // for a page poster; any other poster type does nothing.
        View.OnClickListener profileLinkListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (groupDiscussion.getPosterType() == GroupDiscussion.Type.INDIVIDUAL) {
                    GroupDiscussionAndRepliesActivity.this.startActivity(new Intent(GroupDiscussionAndRepliesActivity.this, ProfileActivity.class).putExtra("userId", groupDiscussion.getPosterId()));
                } else if (groupDiscussion.getPosterType() == GroupDiscussion.Type.PAGE) {
                    GroupDiscussionAndRepliesActivity.this.startActivity(new Intent(GroupDiscussionAndRepliesActivity.this, PageActivity.class).putExtra("pageId", groupDiscussion.getPosterId()));
                }
            }
        };

        posterImage.setOnClickListener(profileLinkListener);
        posterName.setOnClickListener(profileLinkListener);

        // Only the poster gets the options button; DELETE opens a second confirmation before
        // deleteGroupDiscussion runs, and EDIT goes straight to editGroupDiscussion.
        if (groupDiscussion.currentEntityIsPoster()) {
            groupDiscussionOptions.setVisibility(View.VISIBLE);

            groupDiscussionOptions.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(GroupDiscussionAndRepliesActivity.this);
                    builder.setCancelable(true);
                    builder.setPositiveButton("DELETE",
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, int id) {
                                    dialog.dismiss();

                                    Helper.showConfirmDialog(GroupDiscussionAndRepliesActivity.this, "Are you sure you want to delete this group discussion?", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            deleteGroupDiscussion();
                                        }
                                    });
                                }
                            });

                    builder.setNegativeButton("EDIT",
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    editGroupDiscussion();
                                }
                            });

                    builder.setNeutralButton("CANCEL",
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            });
        }


        LinearLayout likesParentLayout = (LinearLayout) findViewById(R.id.likes_parent_layout);
        // Cleared first so that re-populating after a change does not stack a second likes bar
        // under the first.
        likesParentLayout.removeAllViews();

        // LikesHelper gets whether the current entity has already liked, the like count, the
        // "discussion" type and the discussion id.
        new LikesHelper(GroupDiscussionAndRepliesActivity.this, likesParentLayout, Like.currentEntityHasLiked(groupDiscussion.getLikes()), groupDiscussion.getLikes().size(), "discussion", groupDiscussion.getId());
    }

    /**
     * Adding a reply opens the reply screen in create mode with request code 104; every item still
     * falls through to the base-class handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.add_reply_btn:
                if (groupDiscussion != null) {
                    Intent createReplyIntent = new Intent(this, GroupDiscussionReplyActivity.class);
                    createReplyIntent.putExtra("action_type", "create");
                    createReplyIntent.putExtra("group_discussion_id", groupDiscussion.getId());
                    startActivityForResult(createReplyIntent, 104);
                }

                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each handled request code needs result code 101 and a "group_discussion" extra; any
        // other result leaves the screen as it is.
        if(requestCode == 105){
            if(resultCode == 101){
                GroupDiscussion updatedGroupDiscussion = (GroupDiscussion)data.getSerializableExtra("group_discussion");
                changeGroupDiscussion(updatedGroupDiscussion);
                showCrouton("Reply Updated", Style.CONFIRM);
            }
        }

        if(requestCode == 104) {
            if(resultCode == 101) {
                GroupDiscussion updatedGroupDiscussion = (GroupDiscussion)data.getSerializableExtra("group_discussion");
                changeGroupDiscussion(updatedGroupDiscussion);
                showCrouton("Reply Created", Style.CONFIRM);
            }
        }

        if(requestCode == 107) {
            if(resultCode == 101) {
                GroupDiscussion updatedGroupDiscussion = (GroupDiscussion)data.getSerializableExtra("group_discussion");
                changeGroupDiscussion(updatedGroupDiscussion);
                showCrouton("Edit Successful", Style.CONFIRM);
            }
        }
    }

    /**
     * A null discussion is ignored; otherwise the new object replaces the old one, the change flag
     * is set and every view is rebound.
     */
    private void changeGroupDiscussion(GroupDiscussion newGroupDiscussion) {
        if (newGroupDiscussion != null) {
            discussionAltered = true;
            groupDiscussion = newGroupDiscussion;
            populateGroupDiscussion();
        }
    }

    /**
     * Sends the current discussion object as a serializable extra in edit mode; its result comes
     * back under request code 107.
     */
    private void editGroupDiscussion() {
        Intent editGroupDiscussionIntent = new Intent(this, GroupDiscussionActivity.class);
        editGroupDiscussionIntent.putExtra("action_type", "edit");
        editGroupDiscussionIntent.putExtra("group_discussion", groupDiscussion);
        startActivityForResult(editGroupDiscussionIntent, 107);
    }

    /**
     * Posts the delete for the id from the intent and the current user's id; on success the screen
     * returns 102 with the deleted discussion and closes itself.
     */
    private void deleteGroupDiscussion() {
        volley.post("group-discussions/" + groupDiscussionId + "/user/" + User.getInstance().getId() + "/delete", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Intent intent = new Intent();
                intent.putExtra("group_discussion", groupDiscussion);

                setResult(102, intent);
                finish();
            }
        }, VolleyHelper.getGenericErrorListener(this));
    }

    @Override
    public void onBackPressed()
    {
        // The result has to be set before super.onBackPressed finishes the activity, or the caller
        // would not receive it.
        returnResult();

        super.onBackPressed();
    }

    @Override
    public void onDestroy()
    {
        // Covers exits that do not pass through the back button.
        returnResult();

        super.onDestroy();
    }

    /**
     * Sets result 101 with the current discussion only when the discussion itself or any reply, as
     * tracked by the adapter, was changed; otherwise any result set earlier stays in place.
     */
    public void returnResult(){
        boolean repliesAltered = repliesAdapter != null && repliesAdapter.repliesAreAltered();

        if(discussionAltered || repliesAltered) {
            Intent intent = new Intent();
            intent.putExtra("group_discussion", groupDiscussion);

            setResult(101, intent);
        }
    }

    /**
     * Wires the embedded video WebView to a chrome client that can move playback into videoLayout
     * for fullscreen, with loadingView shown while the video loads. The client's progress callback
     * is overridden to do nothing.
     */
    private void setupVideo(String video, final View scrollView, VideoEnabledWebView videoView) {
        View nonVideoLayout = findViewById(R.id.nonVideoLayout);
        ViewGroup videoLayout = (ViewGroup) findViewById(R.id.videoLayout);

        View loadingView = getLayoutInflater().inflate(R.layout.video_progress, null);


        VideoEnabledWebChromeClient webChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, loadingView, videoView)
        {
            @Override
            public void onProgressChanged(WebView view, int progress) {
            }
        };
        // Entering fullscreen adds the fullscreen and keep-screen-on window flags and hides the
        // scroll view and action bar; leaving clears those same flags with &= ~ and shows both
        // again.
        webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback()
        {
            @Override
            public void toggledFullscreen(boolean fullscreen)
            {
                if (fullscreen)
                {
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);
                    // System UI visibility flags are only applied on API level 14 (Ice Cream
                    // Sandwich) and newer.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    {
                        //noinspection all
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    }
                    scrollView.setVisibility(View.GONE);
                    getSupportActionBar().hide();
                }
                else
                {
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    {
                        //noinspection all
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }

                    scrollView.setVisibility(View.VISIBLE);
                    getSupportActionBar().show();
                }

            }
        });

        videoView.setWebChromeClient(webChromeClient);
        // Keeps any links followed inside the video frame in this WebView.
        videoView.setWebViewClient(new InsideWebViewClient());
        videoView.loadUrl(video);
    }

    /**
     * Returning true after loading the URL in the same view stops the system from passing the
     * navigation to another app.
     */
    private class InsideWebViewClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
        }
    }
}
