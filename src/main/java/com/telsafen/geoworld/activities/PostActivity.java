/*
 * Shows one post, loaded from the API by the id in the launching intent, with its poster, text
 * with tappable links, up to six photos, an optional embedded video, likes and comments. onCreate
 * starts the request, and its callback parses the post with Gson, works out whether the current
 * entity owns it, adjusts the options menu and then calls buildUI, which binds the views that
 * every later handler uses. Comments are kept in parallel in post.getComments(), the commentViews
 * list and the children of commentsLayout, with separators tracked in commentViewsHorizontalLines;
 * addComment, editComment and deleteComment update these after each server reply. One edit-text
 * dialog serves adding a comment, editing the post and editing a comment.
 */
package com.telsafen.geoworld.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.helpers.ConstantValuesHelper;
import com.telsafen.geoworld.helpers.Helper;
import com.telsafen.geoworld.helpers.LikesHelper;
import com.telsafen.geoworld.helpers.VideoEnabledWebChromeClient;
import com.telsafen.geoworld.helpers.VolleyHelper;
import com.telsafen.geoworld.models.ActionEntity;
import com.telsafen.geoworld.models.Like;
import com.telsafen.geoworld.models.Page;
import com.telsafen.geoworld.models.Post;
import com.telsafen.geoworld.models.PostComment;
import com.telsafen.geoworld.models.Profile;
import com.telsafen.geoworld.models.User;
import com.telsafen.geoworld.views.VideoEnabledWebView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.picasso.Picasso;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on inherited state (isMenuEnabled, isBackable, shouldShowLogo, name,
 * visibleOptionMenuItemIds, volley) and inherited helpers for progress, toasts and croutons, all
 * of which onCreate and the handlers below set or call.
 */
public class PostActivity extends BaseActivity {

    private VideoEnabledWebView postVideoView;
    /**
     * Video URLs of the loaded post; buildUI passes only the first one to setupVideo and hides the
     * player when the array is empty.
     */
    private static String videos[];
    private TextView postText;
    /**
     * Photo URLs in server order; entry i is drawn into imageViews slot i, and the whole array is
     * handed to the gallery on a tap.
     */
    private String images[];
    /**
     * The six photo slots in photo_0 to photo_5 order, so the buildUI loop can index them by photo
     * position.
     */
    private List<ImageView> imageViews;
    private ImageView photo0;
    private ImageView photo1;
    private ImageView photo2;
    private ImageView photo3;
    private ImageView photo4;
    private ImageView photo5;
    private TextView postedAt;
    /**
     * Built once in onCreate from the app's configured pattern and used for both the post and the
     * comment timestamps.
     */
    SimpleDateFormat sdf;
    private TextView posterName;
    /**
     * Null until the GET request succeeds; buildUI and every later handler read it, so they all
     * depend on that request having completed.
     */
    Post post;
    private TextView posterIntro;
    private ImageView posterProfilePic;
    private ScrollView scrollView;
    private Button postCommentBtn;
    private LinearLayout commentsLayout;
    /**
     * One view per comment, in the same order as post.getComments() and tagged with the comment
     * id; editComment reuses an index from this list on post.getComments(), so the two must stay
     * aligned.
     */
    private List<View> commentViews;
    private LinearLayout likesParentLayout;
    /**
     * Set in the response callback when the visitor is the posting profile or an admin of the
     * posting page; it stays false otherwise.
     */
    boolean isVisitorPostOwner;
    /**
     * The profile or page the user is acting as; its runtime type decides whether requests carry
     * profile_id or page_id.
     */
    ActionEntity visitor;
    private TextView postCommentsLabel;
    private boolean shouldShowCommentBox;
    /**
     * This maps each comment view to the separator drawn above it (see buildUI).
     */
    private Map<View, View> commentViewsHorizontalLines;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isMenuEnabled = false;
        isBackable = true;
        shouldShowLogo = false;
        name = "Post";

        visitor = ConstantValuesHelper.getCurrentEntity();

        // The owner-only items are appended later, inside the response callback, and
        // invalidateOptionsMenu is called there so the menu is rebuilt with them.
        visibleOptionMenuItemIds.add(R.id.use_as_btn);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post);

        // Formatting happens on the UI thread through this single instance in buildUI and
        // generateCommentView.
        sdf = new SimpleDateFormat(ConstantValuesHelper.getDateTimeFormat());

        volley = new VolleyHelper(getBaseContext(), ConstantValuesHelper.getBaseApiUrl());
        // The progress indicator stays up until the success callback dismisses it; failures go to
        // the listener from getProgressErrorListener.
        showProgress("Loading...");

        // The id is placed directly into the request path "posts/{id}".
        String postId = getIntent().getStringExtra("id");
        // The flag defaults to false. When it is true, the add-comment dialog opens once the UI is
        // built (see buildUI).
        shouldShowCommentBox = getIntent().getBooleanExtra("commentable", false);

        // The listener below runs only for a successful response; errors are routed to the
        // progress error listener.
        volley.get("posts/" + postId, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Expects a body shaped as {"data":{"post":{...}}}; a missing key
                            // throws JSONException, which is only logged below, so buildUI is
                            // never reached and the screen stays on the progress indicator.
                            JSONObject postJson = response.getJSONObject("data").getJSONObject("post");
                            JsonParser jsonParser = new JsonParser();

                            // The org.json object is reparsed into a Gson tree and serialized back
                            // so Gson can map it onto Post.
                            JsonObject gsonObject = (JsonObject) jsonParser.parse(postJson.toString());

                            // The pattern "yyyy-MM-dd HH:mm:ss" lets Gson read the created and
                            // updated timestamps into Date fields; the same builder setup is
                            // repeated in every response handler below.
                            Gson gson = new GsonBuilder()
                                    .setDateFormat("yyyy-MM-dd HH:mm:ss")
                                    .create();

                            post = gson.fromJson(gson.toJson(gsonObject), Post.class);

                            // The lists become arrays because the gallery extra is passed with
                            // Bundle.putStringArray.
                            images = post.getPhotos().toArray(new String[post.getPhotos().size()]);
                            videos = post.getVideo().toArray(new String[post.getVideo().size()]);

                            // A profile visitor owns the post when the poster's profile id equals
                            // its id; a page visitor owns it when the current user administers the
                            // poster's page.
                            if (visitor instanceof Profile && post.getPoster().getProfileId() == visitor.getId()) {
                                isVisitorPostOwner = true;
                            }
                            else if (visitor instanceof Page && User.getInstance().isAdminOfPage(post.getPoster().getPageId())) {
                                isVisitorPostOwner = true;
                            }

                            // Ownership has to be known before buildUI, because
                            // generateCommentView reads isVisitorPostOwner to decide whether to
                            // show each comment's actions button.
                            if (isVisitorPostOwner) {
                                visibleOptionMenuItemIds.add(R.id.edit_profile_btn);
                                visibleOptionMenuItemIds.add(R.id.del_item_btn);
                            }

                            // Asks Android to rebuild the options menu, so the ids added above can
                            // take effect now that ownership is known.
                            invalidateOptionsMenu();

                            dismissProgress();
                            // Called last, after post, images, videos and isVisitorPostOwner are
                            // all set, since buildUI reads each of them.
                            buildUI();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, getProgressErrorListener()
        );
    }

    /**
     * Binds every view of the screen from the loaded post, wires their click handlers, lays out
     * the comments with separators and, when requested by the intent, opens the add-comment
     * dialog; onCreate calls it once per successful load.
     */
    private void buildUI() {
        scrollView = (ScrollView) findViewById(R.id.post_scroll_view);

        posterName = (TextView) findViewById(R.id.poster_name);
        posterName.setText(post.getPoster().getName());
        posterName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                visitEntityPosterProfile(post);
            }
        });

        posterIntro = (TextView) findViewById(R.id.poster_intro);
        // A null intro hides the line entirely instead of leaving an empty gap; otherwise
        // getIntro(50) supplies the text.
        if (post.getPoster().getIntro() == null) {
            posterIntro.setVisibility(View.GONE);

        } else {
            posterIntro.setText(post.getPoster().getIntro(50));
        }

        likesParentLayout = (LinearLayout) findViewById(R.id.likes_parent_layout);

        postCommentsLabel = (TextView) findViewById(R.id.comments_label);
        setCommentsLabel();

        postedAt = (TextView) findViewById(R.id.posted_at);
        // Dates are compared by instant, so any difference between createdAt and updatedAt,
        // however small, adds the " - Edited" suffix.
        postedAt.setText(sdf.format(post.getCreatedAt()));

        if (post.getCreatedAt().compareTo(post.getUpdatedAt()) != 0) {
            postedAt.setText(postedAt.getText() + " - Edited");
        }

        posterProfilePic = (ImageView) findViewById(R.id.poster_profile_pic);
        // The placeholder shows until Picasso has loaded the poster's photo.
        Picasso.with(this).load(Uri.parse(post.getPoster().getPhotoUrl()))
                .placeholder(R.mipmap.profile_default).into(posterProfilePic);

        posterProfilePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                visitEntityPosterProfile(post);
            }
        });

        // urls lists the links found in the text, and urlMap maps each link string to an int[] of
        // {start, end} character positions used for its span.
        ArrayList<String> urls = Helper.extractUrls(post.getPost());
        HashMap<String, int[]> urlMap = Helper.urlPositions(post.getPost());

        SpannableString ss = new SpannableString(post.getPost());

        for (String url : urls) {
            // Each link gets its own span: setting one span again only moves it to the later link.
            ClickableSpan urlClickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View textView) {
                    TextView tv = (TextView) textView;
                    Spanned s = (Spanned) tv.getText();
                    // The span reads its own range back from the displayed text, so the opened
                    // address is exactly the characters it covers rather than a value captured in
                    // the loop.
                    int start = s.getSpanStart(this);
                    int end = s.getSpanEnd(this);
                    String url = s.subSequence(start, end).toString();

                    // ACTION_VIEW lets whichever installed app handles the address open it.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                }
            };

            // The range is looked up by the link's string; array[0] is the inclusive start and
            // array[1] the exclusive end, so a link occupying characters 4 to 16 of the text gets
            // a span over positions 4 through 15.
            int[] array = urlMap.get(url);
            ss.setSpan(urlClickableSpan, array[0], array[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        postText = (TextView) findViewById(R.id.post_text);
        postText.setText(ss);

        // Without LinkMovementMethod the TextView does not route taps to ClickableSpan; the
        // transparent highlight removes the colored flash on the tapped link.
        postText.setMovementMethod(LinkMovementMethod.getInstance());
        postText.setHighlightColor(Color.TRANSPARENT);


        photo0 = (ImageView) findViewById(R.id.photo_0);
        photo1 = (ImageView) findViewById(R.id.photo_1);
        photo2 = (ImageView) findViewById(R.id.photo_2);
        photo3 = (ImageView) findViewById(R.id.photo_3);
        photo4 = (ImageView) findViewById(R.id.photo_4);
        photo5 = (ImageView) findViewById(R.id.photo_5);

        // The add order must match photo_0 to photo_5, because the loop below maps photo i to list
        // entry i.
        imageViews = new ArrayList<>();
        imageViews.add(photo0);
        imageViews.add(photo1);
        imageViews.add(photo2);
        imageViews.add(photo3);
        imageViews.add(photo4);
        imageViews.add(photo5);

        // Only the first images.length slots are configured; slots with no photo keep their layout
        // defaults.
        for (int i = 0; i < images.length; i++) {
            final ImageView imageView = imageViews.get(i);
            // A final copy of i is needed for the anonymous listener to capture the tapped photo's
            // index.
            final int j = i;

            // The height is set before Picasso's fit() below, which sizes the image to the view's
            // measured bounds.
            imageView.getLayoutParams().height = Helper.dpToPx(this, 100);

            // Only slots 0 to 2 receive the 8dp bottom margin; slots 3 to 5 keep the margin from
            // the layout.
            if (i < 3) {
                ((ViewGroup.MarginLayoutParams) imageView.getLayoutParams()).bottomMargin = Helper.dpToPx(this, 8);
            }

            Picasso.with(this).load(images[i]).placeholder(R.mipmap.ic_loading).fit().into(imageView);

            imageView.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     Intent intent = new Intent(PostActivity.this, ImageGalleryActivity.class);

                     Bundle bundle = new Bundle();
                     // The gallery receives every photo URL plus the tapped one, so it can open at
                     // that photo and still page through the rest.
                     bundle.putStringArray("images", images);
                     bundle.putString("image", images[j]);

                     intent.putExtras(bundle);
                     startActivity(intent);
                 }
             }
            );
        }

        postVideoView = (VideoEnabledWebView) findViewById(R.id.post_video);

        // Only the first video URL is loaded; with no videos the player view is hidden.
        if (videos.length > 0) {
            setupVideo(videos[0]);
        }
        else {
            postVideoView.setVisibility(View.GONE);
        }

        postCommentBtn = (Button) findViewById(R.id.comment_btn);
        postCommentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Passing null puts the shared dialog into add-comment mode.
               showCustomEditTextDialogue(null);
            }
        });

        commentsLayout = (LinearLayout) findViewById(R.id.post_comments_layout);

        setCommentsLabel();

        // The comments container is hidden for a post with no comments; addComment makes it
        // visible again.
        if (post.getComments().isEmpty()) {
            commentsLayout.setVisibility(View.GONE);
        }

        commentViews = generateCommentViews();
        commentViewsHorizontalLines = new LinkedHashMap<>();

        // A separator follows every comment view except the last and is stored under the view that
        // comes after it, so for comments A, B and C the layout reads A, line1, B, line2, C and
        // the map holds B to line1 and C to line2; the first comment never has an entry.
        for (int i = 0; i < commentViews.size(); i++) {
            View commentView = commentViews.get(i);
            commentsLayout.addView(commentView);

            if (i != commentViews.size() - 1) {
                View horizontalLineView = generateHorizontalLineView();
                commentsLayout.addView(horizontalLineView);

                commentViewsHorizontalLines.put(commentViews.get(i + 1), horizontalLineView);
            }
        }

        // The helper receives the post's like count and whether the current entity already liked
        // it, with the type string "post" and the post id.
        new LikesHelper(this, likesParentLayout, Like.currentEntityHasLiked(post.getLikes()),
                post.getLikes().size(), "post", post.getId());

        if (shouldShowCommentBox) {
            // performClick runs the listener set above, so the dialog opens just as if the user
            // had tapped the button.
            postCommentBtn.performClick();
        }
    }

    /**
     * Opens the profile or page screen of a post's poster or a comment's commentator: a type of
     * "profile" opens ProfileActivity with userId, any other type opens PageActivity with pageId,
     * and an object that is neither Post nor PostComment only shows a toast.
     */
    private void visitEntityPosterProfile(Object entity) {
        // checking entity instance
        if (entity instanceof Post) {
            if (((Post) entity).getPoster().getType().equals("profile")) {
                startActivity(new Intent(PostActivity.this, ProfileActivity.class)
                        .putExtra("userId", ((Post) entity).getPoster().getProfileId())
                );
            }
            else {
                startActivity(new Intent(PostActivity.this, PageActivity.class)
                        .putExtra("pageId", ((Post) entity).getPoster().getPageId())
                );
            }
        }
        else if (entity instanceof PostComment) {
            if (((PostComment) entity).getCommentator().getType().equals("profile")) {
                startActivity(new Intent(PostActivity.this, ProfileActivity.class)
                        .putExtra("userId", ((PostComment) entity).getCommentator().getProfileId())
                );
            }
            else {
                startActivity(new Intent(PostActivity.this, PageActivity.class)
                        .putExtra("pageId", ((PostComment) entity).getCommentator().getPageId())
                );
            }
        }
        else {
            showToast("Could not load poster profile", Toast.LENGTH_LONG);
        }
    }

    /**
     * Configures the embedded player for one video URL: the chrome client gets the normal layout,
     * the fullscreen container, a loading view and the web view, and the callback below switches
     * the window between normal and fullscreen.
     */
    private void setupVideo(String video) {
        View nonVideoLayout = findViewById(R.id.nonVideoLayout);
        ViewGroup videoLayout = (ViewGroup) findViewById(R.id.videoLayout);

        View loadingView = getLayoutInflater().inflate(R.layout.video_progress, null);

        VideoEnabledWebChromeClient webChromeClient =
                new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, loadingView, postVideoView)
        {
            // Overridden with an empty body, so progress changes cause no action here.
            @Override
            public void onProgressChanged(WebView view, int progress) {
            }
        };

        // Entering fullscreen sets the fullscreen and keep-screen-on window flags, dims the system
        // bars and hides the scroll view and action bar; leaving clears exactly those two flags
        // and restores the rest, so each change in one branch is undone in the other.
        webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback()
             {
                 @Override
                 public void toggledFullscreen(boolean fullscreen)
                 {
                     if (fullscreen) {
                         WindowManager.LayoutParams attrs =
                                 getWindow().getAttributes();

                         // The bitwise OR adds the flags without clearing any other window flags
                         // already set.
                         attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                         attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

                         getWindow().setAttributes(attrs);

                         // setSystemUiVisibility requires API level 14, so older devices skip the
                         // system bar change.
                         if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                 getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                         }

                         scrollView.setVisibility(View.GONE);
                         getSupportActionBar().hide();
                     }


                     else {
                         WindowManager.LayoutParams attrs = getWindow().getAttributes();
                         // AND with the complement clears only these bits and leaves the remaining
                         // flags untouched.
                         attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                         attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                         getWindow().setAttributes(attrs);

                         if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                             getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                         }

                         scrollView.setVisibility(View.VISIBLE);
                         getSupportActionBar().show();
                     }

                 }
             });

        // Both clients are attached before loadUrl so that the first page load already goes
        // through them.
        postVideoView.setWebChromeClient(webChromeClient);

        // Call private class InsideWebViewClient
        postVideoView.setWebViewClient(new InsideWebViewClient());
        // The video URL is loaded directly as a page in the web view.
        postVideoView.loadUrl(video);
    }

    /**
     * Builds a gray separator 2 pixels tall with 8-pixel top and bottom margins; these values are
     * raw pixels, unlike the photo sizes that pass through dpToPx.
     */
    private View generateHorizontalLineView() {
        View view = new View(this);
        view.setBackgroundColor(Color.GRAY);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 2);

        params.setMargins(0, 8, 0, 8);
        view.setLayoutParams(params);

        return view;
    }

    /**
     * Produces the comment views in the order of post.getComments(), which editComment and
     * addComment depend on to keep the list and the comments aligned.
     */
    private List<View> generateCommentViews() {
        List<View> commentViews = new ArrayList<>();
        View commentView;

        for (PostComment comment: post.getComments()) {
            commentView = generateCommentView(comment);
            commentViews.add(commentView);
        }

        return commentViews;
    }

    /**
     * Builds the view for one comment: photo and name open the commentator's screen, the actions
     * button offers delete or edit by ownership, and the comment id is stored as the view tag so
     * later handlers can find it.
     */
    private View generateCommentView(final PostComment comment) {
        LayoutInflater vi = getLayoutInflater();
        // Inflated without a parent; the caller adds the view to commentsLayout.
        View v = vi.inflate(R.layout.layout_post_comment, null);

        ImageView commentatorProfilePic = (ImageView) v.findViewById(R.id.commentator_profile_pic);
        Picasso.with(this).load(comment.getCommentator().getPhotoUrl())
                .placeholder(R.mipmap.profile_default).into(commentatorProfilePic);

        commentatorProfilePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                visitEntityPosterProfile(comment);
            }
        });

        TextView commentatorName = (TextView) v.findViewById(R.id.commentator_name);
        commentatorName.setText(comment.getCommentator().getName());
        commentatorName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                visitEntityPosterProfile(comment);
            }
        });

        TextView commentatorIntro = (TextView) v.findViewById(R.id.commentator_intro);
        if (comment.getCommentator().getIntro() == null) {
            commentatorIntro.setVisibility(View.GONE);
        } else {
            commentatorIntro.setText(comment.getCommentator().getIntro(50));
        }

        TextView commentedAt = (TextView) v.findViewById(R.id.commented_at);
        commentedAt.setText(sdf.format(comment.getCreatedAt()));

        if (comment.getCreatedAt().compareTo(comment.getUpdatedAt()) != 0) {
            commentedAt.setText(commentedAt.getText() + " - Edited");
        }

        TextView commentText = (TextView) v.findViewById(R.id.comment_text_view);
        commentText.setText(comment.getComment());

        Button actionsButton = (Button) v.findViewById(R.id.comment_actions_btn);

        Button commentLikeButton = (Button) v.findViewById(R.id.comment_like_btn);
        // VectorDrawableCompat lets the vector icons load on versions without native vector
        // support; each icon is placed at the button's left.
        Drawable btnIcon = VectorDrawableCompat.create(getResources(), R.drawable.ic_thumb_up_custom, null);

        commentLikeButton.setCompoundDrawablesWithIntrinsicBounds(btnIcon, null, null, null);

        btnIcon = VectorDrawableCompat.create(getResources(), R.drawable.ic_more, null);
        actionsButton.setCompoundDrawablesWithIntrinsicBounds(btnIcon, null, null, null);

        // Ownership of the comment is worked out the same way as ownership of the post in
        // onCreate, but against the commentator.
        boolean isVisitorCommentOwner = false;

        if (visitor instanceof Profile && comment.getCommentator().getProfileId() == visitor.getId()) {
            isVisitorCommentOwner = true;
        }
        else if (visitor instanceof Page && User.getInstance().isAdminOfPage(comment.getCommentator().getPageId())) {
            isVisitorCommentOwner = true;
        }

        // The actions button stays visible for the commentator or the post owner; for example a
        // post owner looking at someone else's comment sees it with DELETE only, while the
        // commentator also gets EDIT.
        if (!isVisitorCommentOwner && !isVisitorPostOwner) {
            actionsButton.setVisibility(View.GONE);
        }

        // A final copy is needed so the anonymous click listener can read the ownership result.
        final boolean finalIsVisitorCommentOwner = isVisitorCommentOwner;
        actionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(PostActivity.this);
                builder.setCancelable(true);

                // Deletion goes through a second confirmation dialog before deleteComment sends
                // the request.
                builder.setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        Helper.showConfirmDialog(PostActivity.this, "Are you sure you want to delete this comment?", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                deleteComment(comment);
                            }
                        });
                    }
                });

                // EDIT is offered only to the commentator, not to a post owner who did not write
                // the comment.
                if (finalIsVisitorCommentOwner) {
                    builder.setNegativeButton("EDIT",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    showCustomEditTextDialogue(comment);
                                }
                            }
                    );
                }

                builder.setNeutralButton("CANCEL", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });

        // The id is stored boxed and read back with an (int) cast in editComment and
        // deleteComment, so the tag has to stay an Integer.
        v.setTag(comment.getId());

        LinearLayout likesLayout = (LinearLayout) v.findViewById(R.id.likes_parent_layout);
        // Each comment gets its own likes helper with the type string "post_comment" and the
        // comment's id.
        new LikesHelper(this, likesLayout, Like.currentEntityHasLiked(comment.getLikes()),
                comment.getLikes().size(), "post_comment", comment.getId());

        return v;
    }

    /**
     * The edit item opens the shared dialog in edit-post mode, and the delete item asks for
     * confirmation before deletePost; both paths then fall through to the base handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.edit_profile_btn) {
            showCustomEditTextDialogue(post);
        }

        if (item.getItemId() == R.id.del_item_btn) {
            Helper.showConfirmDialog(this, "Are you sure you want to delete this post?", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    deletePost();
                }
            });
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A null object means "add a new comment", a Post means "edit the post", and a PostComment
     * means "edit that comment". The title, the prefilled text and the request chosen below all
     * follow from this.
     */
    private void showCustomEditTextDialogue(final Object object) {
        View customView = getLayoutInflater().inflate(R.layout.edit_text_dialogue, null);
        final EditText text = (EditText) customView.findViewById(R.id.edit_text_dialogue);

        String dialogTitle;
        // Stays null in add-comment mode, and setText(null) leaves the field empty.
        String dialogText = null;

        if (object instanceof Post) {
            dialogTitle = "Edit Post";
            dialogText = ((Post) object).getPost();
        }
        else if (object instanceof PostComment) {
            dialogTitle = "Edit Post Comment";
            dialogText = ((PostComment) object).getComment();
        }
        else {
            dialogTitle = "Add Comment";
        }

        text.setText(dialogText);

        // The positive label reads "Post" when adding a comment and "Save" when editing.
        final AlertDialog mAlertDialog = new AlertDialog.Builder(this)
                .setView(customView)
                .setTitle(dialogTitle)
                .setPositiveButton(object == null ? "Post" : "Save", null) //Set to null. We override the onclick
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            }
                )
                .create();

        mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialog) {
                // The positive button only exists once the dialog is shown, so its listener is
                // replaced here. With this listener the dialog closes only through the explicit
                // dismiss below, not on every press.
                Button b = mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Empty input is ignored and the dialog stays open; text made only of
                        // spaces still has a length above zero and is sent.
                        if (text.getText().length() > 0) {
                            if (object == null) {
                                addComment(text.getText().toString());
                            }
                            else if (object instanceof Post) {
                                editPost(text.getText().toString());
                            }
                            else if (object instanceof PostComment) {
                                editComment((PostComment) object, text.getText().toString());
                            }

                            // The dialog closes as soon as the request is started, before the
                            // server has replied.
                            dialog.dismiss();
                        }
                    }
                });
            }
        });

        mAlertDialog.show();
    }

    /**
     * Deletes the post on the server, naming the acting entity as a profile_id or page_id query
     * parameter, and on success opens MainActivity.
     */
    private void deletePost() {
        String visitorQuery = null;

        if (visitor instanceof Profile) {
            visitorQuery = "profile_id=" + visitor.getId();
        }
        else if (visitor instanceof Page) {
            visitorQuery = "page_id=" + visitor.getId();
        }

        volley.delete("posts/delete/" + post.getId() + "?" + visitorQuery, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                startActivity(new Intent(PostActivity.this, MainActivity.class));
            }
        }, VolleyHelper.getGenericErrorListener(this)
        );
    }
    /**
     * Sends the new text with the acting entity's profile_id or page_id, then updates the shown
     * text and the stored post from the server's reply.
     */
    private void editPost(final String newPostText) {
        try {
            JSONObject object = new JSONObject();
            object.put("post", newPostText);

            if (visitor instanceof Profile) {
                object.put("profile_id", visitor.getId());
            }
            else if (visitor instanceof Page) {
                object.put("page_id", visitor.getId());
            }

            volley.put("posts/update/" + post.getId(), object, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                JSONObject postJson = response.getJSONObject("data").getJSONObject("post");
                                JsonParser jsonParser = new JsonParser();

                                JsonObject gsonObject = (JsonObject) jsonParser.parse(postJson.toString());

                                Gson gson = new GsonBuilder()
                                        .setDateFormat("yyyy-MM-dd HH:mm:ss")
                                        .create();

                                Post post = gson.fromJson(gson.toJson(gsonObject), Post.class);

                                // The text comes from the server's version of the post rather than
                                // from the dialog input.
                                postText.setText(post.getPost());
                                // The shown post keeps its comments; only its text follows the
                                // edit, so the edit dialog opens with it.
                                PostActivity.this.post.setPost(post.getPost());

                                postedAt.setText(postedAt.getText() + " - Edited");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, VolleyHelper.getGenericErrorListener(this)
            );

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a comment on the server and, from the reply, appends it to the stored comments, the
     * layout and commentViews, adding a separator when an earlier comment exists.
     */
    private void addComment(String commentText) {
        try {
            JSONObject object = new JSONObject();
            object.put("comment", commentText);
            object.put("post_id", post.getId());

            if (visitor instanceof Profile) {
                object.put("profile_id", visitor.getId());
            }
            else if (visitor instanceof Page) {
                object.put("page_id", visitor.getId());
            }

            // The body carries comment, post_id and either profile_id or page_id; the reply is
            // read from data.post_comment.
            volley.post("post-comments/store", object, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                JSONObject postCommentJson = response.getJSONObject("data").getJSONObject("post_comment");
                                JsonParser jsonParser = new JsonParser();

                                JsonObject gsonObject = (JsonObject) jsonParser.parse(postCommentJson.toString());

                                Gson gson = new GsonBuilder()
                                        .setDateFormat("yyyy-MM-dd HH:mm:ss")
                                        .create();

                                PostComment comment = gson.fromJson(gson.toJson(gsonObject), PostComment.class);
                                // This must run before the size check below and before
                                // setCommentsLabel, because both read the updated list.
                                post.getComments().add(comment);

                                View commentView = generateCommentView(comment);

                                // The size is checked after the new comment was added above, so
                                // "> 1" means an earlier comment exists. In that case the
                                // separator goes in before the new view and is keyed by it,
                                // matching the layout built in buildUI. Example: the first comment
                                // on a post gives size 1 and no line; the second gives size 2 and
                                // one line.
                                if (post.getComments().size() > 1) {
                                    View horizontalLineView = generateHorizontalLineView();
                                    commentsLayout.addView(horizontalLineView);

                                    commentViewsHorizontalLines.put(commentView, horizontalLineView);
                                }

                                // The view is added after its separator and to the end of
                                // commentViews, keeping the list in the same order as
                                // post.getComments().
                                commentsLayout.addView(commentView);
                                commentViews.add(commentView);

                                // Needed because buildUI hid the container when the post had no
                                // comments.
                                commentsLayout.setVisibility(View.VISIBLE);

                                // Posting the runnable defers the scroll until after the layout
                                // pass, so fullScroll reaches the view that was just added.
                                scrollView.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                                        showCrouton("Comment Added", Style.INFO);
                                        setCommentsLabel();
                                    }
                                });

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, VolleyHelper.getGenericErrorListener(this)
            );

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the new text for one comment and, from the server's reply, swaps the comment's old
     * view for a freshly built one in both the layout and commentViews, and replaces the stored
     * comment.
     */
    private void editComment(final PostComment comment, String newCommentText) {
        try {
            JSONObject object = new JSONObject();
            object.put("comment", newCommentText);

            if (visitor instanceof Profile) {
                object.put("profile_id", visitor.getId());
            }
            else if (visitor instanceof Page) {
                object.put("page_id", visitor.getId());
            }

            volley.put("post-comments/update/" + comment.getId(), object, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                JSONObject postCommentJson = response.getJSONObject("data").getJSONObject("post_comment");
                                JsonParser jsonParser = new JsonParser();

                                JsonObject gsonObject = (JsonObject) jsonParser.parse(postCommentJson.toString());

                                Gson gson = new GsonBuilder()
                                        .setDateFormat("yyyy-MM-dd HH:mm:ss")
                                        .create();

                                // This reply object shadows the parameter, so from here on the tag
                                // lookups and the replacement use the server's version.
                                PostComment comment = gson.fromJson(gson.toJson(gsonObject), PostComment.class);
                                View updatedCommentView = generateCommentView(comment);

                                View viewToReplace = null;
                                int viewToReplaceIndexInList = -1;
                                int viewToReplaceIndexInLayout = -1;

                                // Finding view to replace in commentViews list of views
                                for (int i = 0; i < commentViews.size(); i++) {
                                    View view = commentViews.get(i);

                                    if (((int) view.getTag()) == comment.getId()) {
                                        viewToReplace = view;
                                        viewToReplaceIndexInList = i;

                                        break;
                                    }
                                }


                                // Finding view to replace in comments linear layout
                                for (int i = 0; i < commentsLayout.getChildCount(); i++) {
                                    View view = commentsLayout.getChildAt(i);
                                    Object tag = view.getTag();

                                    // Separators carry no tag, hence the null check before the
                                    // cast.
                                    if (tag != null && ((int) tag) == comment.getId()) {
                                        viewToReplaceIndexInLayout = i;

                                        break;
                                    }
                                }

                                // The replacement happens only when the comment was found in both
                                // places; otherwise nothing on screen changes.
                                if (viewToReplaceIndexInLayout >= 0 && viewToReplaceIndexInList >= 0) {
                                    // Replacing existing view in both layout and list

                                    commentsLayout.removeView(viewToReplace);
                                    commentViews.remove(viewToReplace);

                                    commentsLayout.addView(updatedCommentView, viewToReplaceIndexInLayout);
                                    commentViews.add(viewToReplaceIndexInList, updatedCommentView);
                                    // The list index is reused for post.getComments() because both
                                    // are built and appended in the same order.
                                    post.getComments().set(viewToReplaceIndexInList, comment);

                                    showCrouton("Comment Edited", Style.INFO);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, VolleyHelper.getGenericErrorListener(this)
            );

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes a comment on the server and, on success, removes its view, hides separators that no
     * longer sit between comments, updates the stored list and refreshes the label.
     */
    private void deleteComment(final PostComment comment) {
        volley.delete("post-comments/delete/" + comment.getId(), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                View viewToDelete = null;

                // The loop has no break, so if two views carried the same id the last one would be
                // the one removed.
                for (View view : commentViews) {
                    if ((int) view.getTag() == comment.getId()) {
                        viewToDelete = view;
                    }
                }

                if (viewToDelete != null) {
                    commentsLayout.removeView(viewToDelete);
                    commentViews.remove(viewToDelete);

                    // The separator keyed by the removed view is the line above it, so deleting B
                    // from A, line1, B, line2, C hides line1 and leaves A, line2, C.
                    if (commentViewsHorizontalLines.get(viewToDelete) != null) {
                        commentViewsHorizontalLines.get(viewToDelete).setVisibility(View.GONE);
                    }
                }

                // With a single comment left, every tracked separator is hidden; separators are
                // only hidden, never removed from the layout or the map.
                if (commentViews.size() == 1) {
                    for (Map.Entry<View, View> entry: commentViewsHorizontalLines.entrySet()) {
                        if (entry.getValue() != null) {
                            entry.getValue().setVisibility(View.GONE);
                        }
                    }
                }

                if (commentViews.isEmpty()) {
                    commentsLayout.setVisibility(View.GONE);
                }

                // The comment removed is the object captured when its view was built, which is the
                // instance stored in post.getComments().
                post.getComments().remove(comment);

                setCommentsLabel();
                showCrouton("Comment Deleted", Style.INFO);
            }
        }, VolleyHelper.getGenericErrorListener(this)
        );
    }

    /**
     * Builds the label from the stored comment count: an empty list gives an empty label, one
     * comment gives "1 Comment", and three give "3 Comments".
     */
    private void setCommentsLabel() {
        String commentsText = "";

        if (!post.getComments().isEmpty()) {
            if (post.getComments().size() > 1) {
                commentsText = post.getComments().size() + " Comments";
            } else {
                commentsText = post.getComments().size() + " Comment";
            }
        }

        postCommentsLabel.setText(commentsText);
    }

    /**
     * Makes links followed inside the video web view load there by loading the URL itself and
     * returning true, which tells the web view the navigation has been handled.
     */
    private class InsideWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Force links to be opened inside WebView and not in Default Browser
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
