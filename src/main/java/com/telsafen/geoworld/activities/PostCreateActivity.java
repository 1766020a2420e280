/*
 * Collects a post for the current profile or page and sends it to the server as one multipart
 * upload: text plus up to six photos or a single video. Text edits drive a character counter and
 * switch the post button on or off. Camera, gallery and video pickers are launched from a floating
 * menu. Each remembers which picker ran in `mode`, so onActivityResult places the result in a free
 * photo slot or the video preview. post() builds the request from `imagePaths`, `videoPath` and
 * the text, and a progress dialog follows the upload until it finishes, fails or is cancelled.
 */
package com.telsafen.geoworld.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatDrawableManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.telsafen.geoworld.R;
import com.telsafen.geoworld.helpers.ConstantValuesHelper;
import com.telsafen.geoworld.helpers.Log;
import com.telsafen.geoworld.helpers.SharedPreferenceHelper;
import com.telsafen.geoworld.helpers.VolleyHelper;
import com.telsafen.geoworld.models.ActionEntity;
import com.telsafen.geoworld.models.Page;
import com.telsafen.geoworld.models.Profile;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.squareup.picasso.Picasso;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.gotev.uploadservice.MultipartUploadRequest;
import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadService;
import net.gotev.uploadservice.UploadStatusDelegate;

import org.json.JSONException;
import org.json.JSONObject;

public class PostCreateActivity extends BaseActivity {

    private EditText postEditTextView;
    private TextView characterCounter;
    /**
     * Read from the layout before any edit, so the counter can turn back from red to its original
     * color when the text shrinks under the limit again.
     */
    private int characterCounterDefaultTextColor;
    private VideoView videoView;
    ActionEntity actionEntity;
    /**
     * Matches the six slot views added in onCreate; the remaining-count arithmetic relies on
     * exactly one `imagePaths` entry per filled slot.
     */
    private final int MAX_PHOTOS_UPLOAD = 6;
    /**
     * Request codes for the launched pickers; onActivityResult does not read them and routes
     * results by `mode` instead.
     */
    private static final int SELECT_VIDEO = 123;
    private static final int MAX_CHARACTERS_POST = 2000;
    private static final int CAMERA_REQUEST = 1888;
    private static final int MAX_RETRIES = 2;

    FloatingActionMenu floatingActionMenuMedia;
    FloatingActionButton floatingActionCameraBtn;
    FloatingActionButton floatingActionGalleryBtn;
    FloatingActionButton floatingActionVideoBtn;
    FloatingActionMenu floatingActionMenuPost;
    View.OnClickListener floatingActionMenuPostClickListener;

    /**
     * Non-null only while a video is chosen; while it is set, every media button is disabled and
     * post() sends it as the "video" part.
     */
    Uri videoPath;
    /**
     * The file the camera app is told to write into; it is kept in the saved state so a recreated
     * screen can still load the photo.
     */
    File cameraFile;

    /**
     * A slot view counts as filled exactly when it has a key here, so removing the key frees the
     * slot and lowers the size-based counts.
     */
    HashMap<ImageView, Uri> imagePaths = new HashMap<>();
    private List<ImageView> imageViews = new ArrayList<>();
    /**
     * Set when a picker is launched and read when its result comes back, to choose between adding
     * photos and adding a video.
     */
    private Mode mode;

    /**
     * Example: with four photos chosen, 6 - 4 = 2 more may be added; 0 means every slot is full.
     */
    private int getRemainingImageUploadCount() {
        return MAX_PHOTOS_UPLOAD - imagePaths.size();
    }

    /**
     * Scans slots in the order they were added in onCreate, so photos fill media_0 first; returns
     * null once all six are taken.
     */
    private ImageView getNextAvailableImageViewSlot() {
        for (ImageView view : imageViews) {
            if (imagePaths.get(view) == null) {
                return view;
            }
        }
        return null;
    }

    /**
     * Sets the base screen's flags and title before onCreate runs, and adds the use_as_btn item to
     * the option menu ids the base class keeps.
     */
    public PostCreateActivity() {
        super();
        shouldShowLogo = false;
        isBackable = true;
        name = "Share Update";
        visibleOptionMenuItemIds.add(R.id.use_as_btn);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A camera, gallery or video app may outlive this activity; its result is read by the
        // mode and camera file kept for it.
        if (savedInstanceState != null) {
            mode = (Mode) savedInstanceState.getSerializable("mode");
            cameraFile = (File) savedInstanceState.getSerializable("camera_file");
        }
        setContentView(R.layout.activity_post_create);
        // Any entity that is not a Profile is treated as a Page, both for the hint below and for
        // the id parameter in post().
        actionEntity = ConstantValuesHelper.getCurrentEntity();

        postEditTextView = (EditText) findViewById(R.id.post_text);
        characterCounter = (TextView) findViewById(R.id.char_counter_post);
        characterCounterDefaultTextColor = characterCounter.getCurrentTextColor();
        postEditTextView.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Example: at 2005 characters the remainder is -5 and the counter turns red;
                // post() still refuses to send until the text is back within 2000.
                int remainder = MAX_CHARACTERS_POST - s.length();
                characterCounter.setText("Remaining Characters: "+remainder);
                if (remainder < 0) {
                    characterCounter.setTextColor(Color.RED);
                }
                else {
                    characterCounter.setTextColor(characterCounterDefaultTextColor);
                }
                // The post button gets its click listener only while there is text, and loses it
                // when the text becomes empty, so an empty post cannot be started.
                if (s.length() > 0 && floatingActionMenuPost != null ) {
                    floatingActionMenuPost.setOnMenuButtonClickListener(floatingActionMenuPostClickListener);
                    floatingActionMenuPost.setEnabled(true);
                    floatingActionMenuPost.setMenuButtonColorNormal(getResources().getColor(R.color.custom_holo_blue_dark));
                }
                else if (s.length() == 0 && floatingActionMenuPost != null ) {
                    floatingActionMenuPost.setMenuButtonColorNormal(Color.GRAY);
                    floatingActionMenuPost.setOnMenuButtonClickListener(null);
                    floatingActionMenuPost.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });
        if (actionEntity instanceof Profile) {
            postEditTextView.setHint("Hello " + ((Profile) actionEntity).getFullName() + ", what's on your mind today?");
        }
        else {
            postEditTextView.setHint("Hello " + ((Page) actionEntity).getName() + ", what's on your mind today?");
        }
        imageViews.add((ImageView) findViewById(R.id.media_0));
        imageViews.add((ImageView) findViewById(R.id.media_1));
        imageViews.add((ImageView) findViewById(R.id.media_2));
        imageViews.add((ImageView) findViewById(R.id.media_3));
        imageViews.add((ImageView) findViewById(R.id.media_4));
        imageViews.add((ImageView) findViewById(R.id.media_5));

        // Tapping a shown thumbnail removes that photo: its map entry is dropped, the image
        // cleared and the slot hidden, so the slot can be reused.
        for(ImageView imageView : imageViews) {
            imageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    imagePaths.remove(v);
                    ((ImageView) v).setImageDrawable(null);
                    v.setVisibility(View.GONE);

                    // Example: removing the last of one photo leaves 6 free of 6, so the whole
                    // photo row is hidden.
                    if (getRemainingImageUploadCount() == MAX_PHOTOS_UPLOAD) {
                        hidePhotoPreview();
                    }
                }
            });
        }

        // Video
        videoView = (VideoView) findViewById(R.id.videoView);
        ImageButton mPlayButton = (ImageButton) findViewById(R.id.video_play_button);
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button icon shows the action the next tap will perform: pause while playing,
                // play while paused.
                if (videoView.isPlaying()) {
                    ((ImageButton) v).setImageDrawable(AppCompatDrawableManager.get().getDrawable(PostCreateActivity.this, android.R.drawable.ic_media_play));
                    videoView.pause();
                }
                else {
                    ((ImageButton)v).setImageDrawable(AppCompatDrawableManager.get().getDrawable(PostCreateActivity.this, android.R.drawable.ic_media_pause));
                    videoView.start();
                }
            }
        });
        ImageButton videoRemoveButton = (ImageButton) findViewById(R.id.video_delete_btn);
        videoRemoveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (videoView.isPlaying()) {
                    videoView.stopPlayback();
                }
                // Besides hiding the preview, this clears `videoPath`, so the video is left out of
                // the post and the media buttons can be enabled again.
                hideVideoPreview();
            }
        });
        floatingActionMenuUI();
    }

    private void hidePhotoPreview() {
        LinearLayout layout = (LinearLayout) findViewById(R.id.photo_preview);
        layout.setVisibility(View.GONE);
    }

    private void showPhotoPreview() {
        LinearLayout layout = (LinearLayout) findViewById(R.id.photo_preview);
        layout.setVisibility(View.VISIBLE);
        // Photo and video previews are exclusive: showing photos clears any chosen video through
        // hideVideoPreview.
        hideVideoPreview();
    }

    private void hideVideoPreview() {
        LinearLayout layout = (LinearLayout) findViewById(R.id.video_preview);
        layout.setVisibility(View.GONE);
        // Clearing the URI stops the view from holding the old video, and the null path is what
        // post() and the media menu check.
        videoView.setVideoURI(null);
        videoPath = null;
    }

    private void showVideoPreview() {
        LinearLayout pcPreviewLayout = (LinearLayout) findViewById(R.id.video_preview);
        pcPreviewLayout.setVisibility(View.VISIBLE);
        hidePhotoPreview();
    }

    private void floatingActionMenuUI() {
        floatingActionMenuPost = (FloatingActionMenu) findViewById(R.id.floatingActionMenuPost);
        floatingActionMenuPostClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rechecks the length at click time; the button is enabled for any non-empty text,
                // including text over the 2000 limit.
                if (postEditTextView.getText().length() > 0 && postEditTextView.getText().length() <= MAX_CHARACTERS_POST) {
                    post();
                } else {
                    showCrouton("You must write something", Style.INFO);
                }
            }
        };
        Drawable checkIcon = VectorDrawableCompat.create(getResources(), R.drawable.ic_check_white, null);
        floatingActionMenuPost.getMenuIconView().setImageDrawable(checkIcon);
        // Starts grey and disabled to match the empty text box; the text watcher changes this on
        // each edit.
        floatingActionMenuPost.setMenuButtonColorNormal(Color.GRAY);
        floatingActionMenuPost.setEnabled(false);
        floatingActionMenuPost.setIconAnimated(false);
        floatingActionMenuPost.bringToFront();

        floatingActionMenuMedia = (FloatingActionMenu) findViewById(R.id.material_design_android_floating_action_menu);
        floatingActionMenuMedia.bringToFront();
        floatingActionCameraBtn = (FloatingActionButton) findViewById(R.id.material_design_floating_action_menu_item1);
        floatingActionGalleryBtn = (FloatingActionButton) findViewById(R.id.material_design_floating_action_menu_item2);
        floatingActionVideoBtn = (FloatingActionButton) findViewById(R.id.material_design_floating_action_menu_item3);
        floatingActionCameraBtn.setImageDrawable(AppCompatDrawableManager.get().getDrawable(this,R.drawable.ic_photo_camera));
        floatingActionCameraBtn.setColorNormalResId(R.color.colorPrimary);
        floatingActionCameraBtn.setColorPressedResId(R.color.colorAccent);
        floatingActionCameraBtn.setColorDisabledResId(android.R.color.darker_gray);
        floatingActionGalleryBtn.setImageDrawable(AppCompatDrawableManager.get().getDrawable(this, R.drawable.ic_media_white));
        floatingActionGalleryBtn.setColorNormalResId(R.color.colorPrimary);
        floatingActionGalleryBtn.setColorPressedResId(R.color.colorAccent);
        floatingActionGalleryBtn.setColorDisabledResId(android.R.color.darker_gray);
        floatingActionVideoBtn.setImageDrawable(AppCompatDrawableManager.get().getDrawable(this, R.drawable.ic_video));
        floatingActionVideoBtn.setColorNormalResId(R.color.colorPrimary);
        floatingActionVideoBtn.setColorPressedResId(R.color.colorAccent);
        floatingActionVideoBtn.setColorDisabledResId(android.R.color.darker_gray);

        floatingActionMenuMedia.setOnMenuButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Button states are recomputed each time the menu opens. Example: with two photos,
                // remaining is 4, so video is disabled while camera and gallery stay enabled.
                int remainingPhotos = getRemainingImageUploadCount();
                if (remainingPhotos != MAX_PHOTOS_UPLOAD) {
                    floatingActionVideoBtn.setEnabled(false);
                } else {
                    floatingActionVideoBtn.setEnabled(true);
                }
                if (remainingPhotos == 0) {
                    floatingActionCameraBtn.setEnabled(false);
                    floatingActionGalleryBtn.setEnabled(false);
                } else {
                    floatingActionCameraBtn.setEnabled(true);
                    floatingActionGalleryBtn.setEnabled(true);
                }
                // A chosen video overrides the photo rules above and disables all three buttons.
                if (videoPath != null) {
                    floatingActionCameraBtn.setEnabled(false);
                    floatingActionGalleryBtn.setEnabled(false);
                    floatingActionVideoBtn.setEnabled(false);
                }
                if (floatingActionMenuMedia.isOpened()) {
                    floatingActionMenuMedia.close(true);
                } else {
                    floatingActionMenuMedia.open(true);
                }
            }
        });

        floatingActionCameraBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder.build());
                // Photos are stored under Pictures/GeoWorld on external storage; mkdir creates
                // only that last folder level.
                File parent = new File(Environment.getExternalStorageDirectory().toString() + "/Pictures/GeoWorld");
                if (!parent.exists()) {
                    parent.mkdir();
                }
                Calendar cal = Calendar.getInstance();
                // The file is named by the current time in milliseconds, for example
                // 1500000000000.jpg.
                cameraFile = new File(parent, cal.getTimeInMillis() + ".jpg");
                // Any existing file of that name is replaced by a new empty one; on IOException
                // the trace is printed and the camera is still launched.
                try {
                    if (!cameraFile.exists()) {
                        cameraFile.createNewFile();
                    } else {
                        cameraFile.delete();
                        cameraFile.createNewFile();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Uri capturedImageUri = Uri.fromFile(cameraFile);
                Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // EXTRA_OUTPUT makes the camera app save the full image into cameraFile rather
                // than returning it in the result intent.
                i.putExtra(MediaStore.EXTRA_OUTPUT, capturedImageUri);
                startActivityForResult(i, CAMERA_REQUEST);
                // Setting the mode after startActivityForResult still works, because the result is
                // delivered later to onActivityResult.
                mode = Mode.PHOTO_MODE_CAMERA;
            }
        });

        floatingActionGalleryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker's limit is the number of free slots, so a selection cannot exceed the
                // slots left; its result is routed here by `mode`.
                ImagePicker.create(PostCreateActivity.this)
                        .multi() // multi mode
                        .limit(getRemainingImageUploadCount()) // max images can be selected
                        .showCamera(false) // show camera or not
                        .returnAfterFirst(false)
                        .start(2); // start image picker activity with request code
                mode = Mode.PHOTO_MODE;
            }
        });

        floatingActionVideoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picks an existing video from the media store; the returned content URI becomes
                // `videoPath`.
                Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(i, SELECT_VIDEO);
                mode = Mode.VIDEO_MODE;
            }
        });
        if (mode == null && getIntent().getBooleanExtra("camera",false)) {
            // With the "camera" extra set to true, the camera opens at once when the screen
            // starts. A screen recreated after that has its mode back, and it opens no second
            // camera.
            floatingActionCameraBtn.performClick();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are restored in onCreate so that a result arriving after recreation is still
        // routed to the right handler.
        outState.putSerializable("mode", mode);
        outState.putSerializable("camera_file", cameraFile);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed picker adds nothing; otherwise the remembered mode decides the
        // handler, whatever the request code was.
        if (resultCode == RESULT_OK) {
            switch (mode) {
                case PHOTO_MODE:
                    addImages(data);
                    break;
                case PHOTO_MODE_CAMERA:
                    addImages(data);
                    break;
                case VIDEO_MODE:
                    addVideo(data);
                    break;
            }
        }
        // Closes the media menu without animation so it is not left open over the new preview.
        if (floatingActionMenuMedia.isOpened()) {
            floatingActionMenuMedia.close(false);
        }
    }

    private void addImages(Intent data) {
        // Gallery results carry one entry per chosen image, and each fills the next free slot.
        if (mode == Mode.PHOTO_MODE) {
            for(Image image : ImagePicker.getImages(data)) {
                File file = new File(image.getPath());
                // The key value is the plain file path parsed as a Uri; post() turns it back into
                // a string for the upload.
                Uri uri = Uri.parse(file.toString());

                ImageView pic = getNextAvailableImageViewSlot();
                imagePaths.put(pic, uri);
                pic.setVisibility(View.VISIBLE);
                // RGB_565 uses two bytes per pixel instead of four, which halves the memory of
                // each thumbnail.
                Picasso.with(getBaseContext())
                        .load(file)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerInside()
                        .into(pic);
            }
        }
        else if ( mode == Mode.PHOTO_MODE_CAMERA){
            // Camera results are read from cameraFile rather than from the intent, since the image
            // was written there.
            ImageView pic = getNextAvailableImageViewSlot();
            Uri imageUri = Uri.fromFile(cameraFile);
            imagePaths.put(pic, Uri.parse(cameraFile.toString()));
            Picasso.with(getBaseContext())
                    .load(imageUri)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerInside()
                    .into(pic);
            pic.setVisibility(View.VISIBLE);
        }
        // Showing the photo row also hides and clears any video preview.
        showPhotoPreview();
    }

    private void addVideo(Intent data) {
        // Stores the picked video's URI; its string form is what post() passes to the upload.
        videoPath = data.getData();
        videoView.setVideoURI(videoPath);
        showVideoPreview();
    }

    enum Mode {
        PHOTO_MODE,
        PHOTO_MODE_CAMERA,
        VIDEO_MODE
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation first, because leaving drops the text and any chosen media.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Are you sure you want to go back?");
        builder.setMessage("Your post content along with media will be lost");
        builder.setCancelable(true);
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                // Only the YES answer reaches the default back handling; NO and tapping outside
                // just close the dialog.
                PostCreateActivity.super.onBackPressed();
            }
        });
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void post() {
        try {
            // The upload goes to posts/store with UTF-8 names and values, and the request is
            // retried up to MAX_RETRIES times.
            MultipartUploadRequest mur = new MultipartUploadRequest(this, constructUrl("posts/store"))
                    .setUtf8Charset()
                    .setMaxRetries(MAX_RETRIES);
            if (videoPath != null) {
                mur.addFileToUpload(videoPath.toString(), "video");
            }

            if (!imagePaths.isEmpty()) {
                // Parts are numbered photo_0, photo_1 and so on in the map's iteration order,
                // which need not match slot order.
                int i = 0;
                for(Map.Entry<ImageView,Uri> entry : imagePaths.entrySet()) {
                    if (entry.getValue() != null) {
                        Uri uri = Uri.parse(entry.getValue().toString());
                        mur.addFileToUpload(uri.toString(), "photo_" + i);
                        i++;
                    }
                }
                // Example: three chosen photos send photos_count "3" next to parts photo_0 to
                // photo_2.
                mur.addParameter("photos_count",String.valueOf(imagePaths.size()));
            }
            mur.addParameter("post", postEditTextView.getText().toString());
            // The server receives either profile_id or page_id, depending on the entity type.
            if (actionEntity instanceof Profile) {
                mur.addParameter("profile_id", String.valueOf(actionEntity.getId()));
            }
            else {
                mur.addParameter("page_id", String.valueOf(actionEntity.getId()));
            }
            final ProgressDialog mProgressDialog = new ProgressDialog(this);

            mProgressDialog.setMessage("Posting..");

            // Only uploads with media get the "Uploading..." text and a cancel listener, which
            // stops every running upload of the upload service.
            if (videoPath != null || !imagePaths.isEmpty()) {
                mProgressDialog.setMessage("Uploading...");
                mProgressDialog.setCancelable(true);
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        UploadService.stopAllUploads();
                    }
                });
            }
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mur.setDelegate(new UploadStatusDelegate() {
                @Override
                public void onProgress(Context context, UploadInfo uploadInfo) {

                    // The percent text is turned off and the bar set to the upload's progress; the
                    // dialog becomes visible on the first progress callback.
                    if (videoPath != null || !imagePaths.isEmpty()) {
                        mProgressDialog.setProgressPercentFormat(null);
                        mProgressDialog.setProgress(uploadInfo.getProgressPercent());
                    }
                    mProgressDialog.show();
                }

                @Override
                public void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, Exception exception) {
                    // The dialog is dismissed before any message, so the toast or server messages
                    // are not covered.
                    mProgressDialog.dismiss();

                    // No server response when the request failed before reaching the server
                    if (serverResponse == null) {
                        PostCreateActivity.this.showToast("An unexpected error has occurred",Toast.LENGTH_SHORT);
                        return;
                    }

                    JSONObject json;
                    try {
                        // A JSON body is passed to the shared helper to show its messages; a body
                        // that is not JSON ends with the generic toast.
                        json = new JSONObject(serverResponse.getBodyAsString());
                        VolleyHelper.showJsonResponseMessages(PostCreateActivity.this, json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        PostCreateActivity.this.showToast("An unexpected error has occurred",Toast.LENGTH_SHORT);
                    }
                }

                @Override
                public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {

                    mProgressDialog.hide();
                    // CLEAR_TOP removes activities above an existing MainActivity in the task, so
                    // a finished post returns to the main screen.
                    PostCreateActivity.this.startActivity(new Intent(PostCreateActivity.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));

                }

                @Override
                public void onCancelled(Context context, UploadInfo uploadInfo) {
                    // A cancelled upload only hides the dialog; the text and media stay in place
                    // and can be posted again.
                    mProgressDialog.hide();
                }
            });
            mur.startUpload();
        } catch (Exception exc) {
            // Errors raised while building or starting the request are only logged, and no dialog
            // is shown.
            Log.e("AndroidUploadService", exc.getMessage());
        }
    }

    private String constructUrl(String method) {
        // Example: "posts/store" contains no "?", so the URL becomes base +
        // "/posts/store?api_token=" + token, followed by the action performer text.
        String delim = "?";
        if (method.contains("?")) {
            delim = "&";
        }
        // When no API_TOKEN is stored, no user token is sent.
        return ConstantValuesHelper.getBaseApiUrl() + "/" + method + delim + "api_token=" + SharedPreferenceHelper.getSharedPreferenceString(this, "API_TOKEN", null) + ConstantValuesHelper.resolveActionPerformer();
    }

}
