/*
 * Collects up to six photos, one video and up to six documents chosen in outside pickers, previews
 * them, and returns their Uri strings when the check menu item is chosen. The floating menu starts
 * one of three pickers and records a Mode, and onActivityResult reads the result by that mode, not
 * by request code, before resetting it to null. Photos and files are kept in maps keyed by their
 * preview views, where a null value marks a free slot. The remaining counts come from counting
 * those nulls, and they set picker limits, enable or disable the buttons and fill the labels. The
 * info prompt reappears whenever both the photo and the file previews are gone.
 */
package com.telsafen.geoworld.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.AppCompatDrawableManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.telsafen.geoworld.R;
import com.telsafen.geoworld.helpers.Helper;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.nononsenseapps.filepicker.Utils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lets the user pick photos, a video and files, and returns their Uri's.
 */

public class MediaPickerActivity extends BaseActivity {


    /**
     * Extensions handed to the file picker as the allowed document types.
     */
    private static final String[] FILE_EXTENSIONS = {".txt", ".pdf", ".doc", ".docx", ".csv", ".ppt", ".xls", ".xlsx"};
    /**
     * Set by the button that launched a picker and read once in onActivityResult, which then
     * clears it.
     */
    Mode mode;
    Uri videoUri;
    /**
     * File slots: each row layout maps to its chosen Uri, or null when free; as a HashMap its
     * iteration order, and so the fill and return order, is unspecified.
     */
    HashMap<LinearLayout, Uri> files;
    /**
     * Photo slots in insertion order media_0 to media_5, so photos fill the first free view and
     * are returned in view order; a null value means the slot is free.
     */
    LinkedHashMap<ImageView, Uri> photos;
    FloatingActionMenu floatingActionMenuMedia;
    FloatingActionButton floatingActionPhotosBtn;
    FloatingActionButton floatingActionFilesBtn;
    FloatingActionButton floatingActionVideoBtn;
    // Used to determine if the info prompt is shown
    LinearLayout photosLayout;
    LinearLayout filesLayout;
    LinearLayout videoLayout;
    LinearLayout layoutInfo;
    private TextView photosLabel;
    private TextView filesLabel;
    private VideoView videoView;
    /**
     * When true, the video button stays disabled even if no video is chosen yet.
     */
    private boolean disableVideoBtn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These fields are assigned before super.onCreate, so they are already set when the base
        // class's onCreate runs.
        isBackable = true;
        shouldShowLogo = false;
        isMenuEnabled = false;
        name = "Media Picker";
        // Reads disable_video_btn from the launching intent, defaulting to false.
        getIntentExtras();
        visibleOptionMenuItemIds.add(R.id.check_btn);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_picker);


        // Handle layouts
        layoutInfo = (LinearLayout) findViewById(R.id.layout_info);
        photosLayout = (LinearLayout) findViewById(R.id.photo_preview);
        filesLayout = (LinearLayout) findViewById(R.id.file_preview);

        photosLabel = (TextView) findViewById(R.id.post_photos_label);
        filesLabel = (TextView) findViewById(R.id.post_files_label);
        // FAB buttons
        floatingActionMenuMedia = (FloatingActionMenu) findViewById(R.id.material_design_android_floating_action_menu);
        floatingActionMenuMedia.bringToFront();

        floatingActionPhotosBtn = (FloatingActionButton) findViewById(R.id.material_design_floating_action_menu_item1);
        floatingActionVideoBtn = (FloatingActionButton) findViewById(R.id.material_design_floating_action_menu_item2);
        floatingActionFilesBtn = (FloatingActionButton) findViewById(R.id.material_design_floating_action_menu_item3);


        floatingActionFilesBtn.setImageDrawable(AppCompatDrawableManager.get().getDrawable(this, R.drawable.ic_file));
        floatingActionFilesBtn.setColorNormalResId(R.color.colorPrimary);
        floatingActionFilesBtn.setColorPressedResId(R.color.colorAccent);
        floatingActionFilesBtn.setColorDisabledResId(android.R.color.darker_gray);


        floatingActionPhotosBtn.setImageDrawable(AppCompatDrawableManager.get().getDrawable(this, R.drawable.ic_media_white));
        floatingActionPhotosBtn.setColorNormalResId(R.color.colorPrimary);
        floatingActionPhotosBtn.setColorPressedResId(R.color.colorAccent);
        floatingActionPhotosBtn.setColorDisabledResId(android.R.color.darker_gray);


        floatingActionVideoBtn.setImageDrawable(AppCompatDrawableManager.get().getDrawable(this, R.drawable.ic_video));
        floatingActionVideoBtn.setColorNormalResId(R.color.colorPrimary);
        floatingActionVideoBtn.setColorPressedResId(R.color.colorAccent);
        floatingActionVideoBtn.setColorDisabledResId(android.R.color.darker_gray);

        // Each menu button press toggles the menu and recomputes which picker buttons are usable,
        // so the enabled states are only refreshed here, not when a result arrives.
        floatingActionMenuMedia.setOnMenuButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (floatingActionMenuMedia.isOpened()) {
                    floatingActionMenuMedia.close(true);
                } else {
                    floatingActionMenuMedia.open(true);
                }

                if (getRemainingImageUploadCount() == 0) {
                    floatingActionPhotosBtn.setEnabled(false);
                } else {
                    floatingActionPhotosBtn.setEnabled(true);
                }

                if (getRemainingFileUploadCount() == 0) {
                    floatingActionFilesBtn.setEnabled(false);
                } else {
                    floatingActionFilesBtn.setEnabled(true);
                }

                // The video button needs both a free video slot and no disable flag from the
                // caller.
                if (getRemainingVideoUploadCount() == 0 || disableVideoBtn) {
                    floatingActionVideoBtn.setEnabled(false);
                } else {
                    floatingActionVideoBtn.setEnabled(true);
                }

            }
        });


        floatingActionPhotosBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mode = Mode.PHOTO_MODE;

                // The picker limit equals the free photo slots, which keeps the number of returned
                // images within the slots the result handler fills.
                ImagePicker.create(MediaPickerActivity.this)
                        .multi() // multi mode
                        .limit(getRemainingImageUploadCount()) // at most the number of free photo slots
                        .showCamera(false) // don't show camera
                        .returnAfterFirst(false)
                        .start(2); // start image picker activity with request code

            }
        });

        floatingActionVideoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mode = Mode.VIDEO_MODE;

                // Video uses the system pick action on external video media; its result is handled
                // in the VIDEO_MODE branch.
                Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(i, SELECT_VIDEO);
            }
        });


        floatingActionFilesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mode = Mode.FILE_MODE;
                // Request code 112, the free file slot count and the extension list go to the
                // shared helper; the result is parsed in the FILE_MODE branch.
                Helper.startMultiMediaPickerActivity(MediaPickerActivity.this, 112, getRemainingFileUploadCount(), FILE_EXTENSIONS);
            }
        });

        // Handle photo previews next!
        photos = new LinkedHashMap<>();
        photos.put((ImageView) findViewById(R.id.media_0), null);
        photos.put((ImageView) findViewById(R.id.media_1), null);
        photos.put((ImageView) findViewById(R.id.media_2), null);
        photos.put((ImageView) findViewById(R.id.media_3), null);
        photos.put((ImageView) findViewById(R.id.media_4), null);
        photos.put((ImageView) findViewById(R.id.media_5), null);


        // Tapping a photo preview removes that photo: its slot is freed, cleared and hidden.
        for (final ImageView imageView : photos.keySet()) {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The preview's parent row is expected to hold only ImageViews that are keys
                    // in photos, since every child is cast and looked up.
                    LinearLayout parentLayout = (LinearLayout) v.getParent();
                    int emptyUriCount = 0;

                    for (int i = 0; i < parentLayout.getChildCount(); i++) {
                        ImageView iv = (ImageView) parentLayout.getChildAt(i);
                        if (iv == imageView) {
                            photos.put(iv, null);
                            iv.setImageDrawable(null);
                            iv.setVisibility(View.GONE);

                        }
                        // Counted after the tapped view is cleared, so the freed slot counts as
                        // empty.
                        if (photos.get(iv) == null) {
                            emptyUriCount++;
                        }
                    }

                    // No photo Uri's available in this row
                    if (emptyUriCount == parentLayout.getChildCount()) {
                        // The whole row hides only when every view in it now has a null Uri.
                        parentLayout.setVisibility(View.GONE);
                    }

                    // If no photos are left
                    if (getRemainingImageUploadCount() == MAX_PHOTOS_UPLOAD) {
                        photosLayout.setVisibility(View.GONE);
                    }
                    // For example, with four photos and one removed, three slots are left and the
                    // label reads Photos (3/6).
                    photosLabel.setText("Photos (" + (MAX_PHOTOS_UPLOAD - getRemainingImageUploadCount()) + "/" + MAX_PHOTOS_UPLOAD + ")");

                    if (photosLayout.getVisibility() == View.GONE && filesLayout.getVisibility() == View.GONE) {
                        layoutInfo.setVisibility(View.VISIBLE);
                    }


                }
            });

        }

        //Video Upload preview
        videoView = (VideoView) findViewById(R.id.videoView);

        ImageButton mPlayButton = (ImageButton) findViewById(R.id.video_play_button);
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between playing and paused, swapping the icon to show the next action.
                if (!videoView.isPlaying()) {
                    ((ImageButton) v).setImageDrawable(AppCompatDrawableManager.get().getDrawable(MediaPickerActivity.this, android.R.drawable.ic_media_pause));

                    videoView.start();
                } else {
                    ((ImageButton) v).setImageDrawable(AppCompatDrawableManager.get().getDrawable(MediaPickerActivity.this, android.R.drawable.ic_media_play));
                    videoView.pause();
                }
            }
        });

        ImageButton videoRemoveButton = (ImageButton) findViewById(R.id.video_delete_btn);
        videoRemoveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback is stopped before the preview is hidden and the Uri cleared.
                if (videoView.isPlaying()) {
                    videoView.stopPlayback();
                }
                hideVideoPreview();
            }
        });


        // Handle files preview next!
        files = new HashMap<>();
        // All six file rows start free.
        files.put((LinearLayout) findViewById(R.id.files_layout_0), null);
        files.put((LinearLayout) findViewById(R.id.files_layout_1), null);
        files.put((LinearLayout) findViewById(R.id.files_layout_2), null);
        files.put((LinearLayout) findViewById(R.id.files_layout_3), null);
        files.put((LinearLayout) findViewById(R.id.files_layout_4), null);
        files.put((LinearLayout) findViewById(R.id.files_layout_5), null);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes are not checked; the mode set by the launching button decides which branch
        // runs.
        if (resultCode == RESULT_OK && mode == Mode.VIDEO_MODE) {
            videoUri = data.getData();
            videoView.setVideoURI(videoUri);
            showVideoPreview();

        } else if (mode == Mode.PHOTO_MODE && resultCode == RESULT_OK && data != null) {
            // Handles images


            layoutInfo.setVisibility(View.GONE);
            // Picking photos hides the info prompt and shows the photo section.
            photosLayout.setVisibility(View.VISIBLE);


            List<Image> images = ImagePicker.getImages(data);
            for (Image image : images) {
                // Takes the first free slot in view order.
                ImageView imageView = getNextAvailableImageViewSlot();

                File file = new File(image.getPath());
                // The stored Uri is the image's file path parsed as a Uri, not a content Uri.
                Uri uri = Uri.parse(file.toString());

                photos.put(imageView, uri);


                imageView.setVisibility(View.VISIBLE);
                // A row hidden after its last photo was removed is shown again when a new photo
                // lands in it.
                if (((LinearLayout) imageView.getParent()).getVisibility() == View.GONE) {
                    ((LinearLayout) imageView.getParent()).setVisibility(View.VISIBLE);
                }

                // RGB_565 uses two bytes per pixel instead of four for ARGB_8888, and fit with
                // centerInside scales the image to the view's bounds; the callbacks only log.
                Picasso.with(getBaseContext())
                        .load(file)

                        .config(Bitmap.Config.RGB_565)

                        .fit().centerInside()

                        .into(imageView, new com.squareup.picasso.Callback() {

                            @Override
                            public void onSuccess() {
                                Log.d("Picasso", "Success loading image from uri:PICASSO");
                            }

                            @Override
                            public void onError() {

                                Log.d("Picasso", "Cannot load image");
                            }
                        });
            }
            // Updated once after all new images are placed.
            photosLabel.setText("Photos (" + (MAX_PHOTOS_UPLOAD - getRemainingImageUploadCount()) + "/" + MAX_PHOTOS_UPLOAD + ")");


        } else if (mode == Mode.FILE_MODE && resultCode == RESULT_OK) {
            // Use the provided utility method to parse the result
            List<Uri> files = Utils.getSelectedFilesFromResult(data);
            // The local list named files shadows the field, so the slot map is reached through
            // this.files below.
            for (Uri uri : files) {


                // Takes a free row in the map's iteration order, then marks it used by storing the
                // Uri.
                LinearLayout fileLayout = getNextAvailableFileSlot();
                fileLayout.setVisibility(View.VISIBLE);
                this.files.put(fileLayout, uri);


                if (((LinearLayout) fileLayout.getParent()).getVisibility() == View.GONE) {
                    ((LinearLayout) fileLayout.getParent()).setVisibility(View.VISIBLE);
                }

                // Each file row is expected to hold the name label at child 0 and the delete
                // button at child 1.
                TextView filenameLabel = (TextView) fileLayout.getChildAt(0);
                ImageButton fileDeleteBtn = (ImageButton) fileLayout.getChildAt(1);

                // Only the last path segment of the Uri is shown as the file name.
                filenameLabel.setText(uri.getLastPathSegment());

                // The listener is set each time the row is filled, replacing any earlier one.
                fileDeleteBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LinearLayout parent = (LinearLayout) v.getParent();
                        // Setting the value back to null frees the slot for the next file pick and
                        // drops it from the returned list.
                        MediaPickerActivity.this.files.put(parent, null);
                        parent.setVisibility(View.GONE);

                        // If no files are left
                        if (getRemainingFileUploadCount() == MAX_FILES_UPLOAD) {
                            filesLayout.setVisibility(View.GONE);
                        }
                        // The subtraction runs before the string concatenation, so this gives, for
                        // example, Files (2/6).
                        filesLabel.setText("Files (" + (MAX_FILES_UPLOAD - getRemainingFileUploadCount() + "/" + MAX_FILES_UPLOAD + ")"));

                        if (photosLayout.getVisibility() == View.GONE && filesLayout.getVisibility() == View.GONE) {
                            layoutInfo.setVisibility(View.VISIBLE);
                        }
                    }
                });

                filesLabel.setText("Files (" + (MAX_FILES_UPLOAD - getRemainingFileUploadCount()) + "/" + MAX_FILES_UPLOAD + ")");

            }

        }
        // Clearing the mode means a later result matches no branch until a picker button sets it
        // again.
        mode = null;

        // After any result the floating menu is toggled: closed if open, opened if closed.
        if (floatingActionMenuMedia.isOpened()) {
            floatingActionMenuMedia.close(true);
        } else {
            floatingActionMenuMedia.open(true);
        }

    }


    /**
     * @return The number of image Uri's available for storing a photo
     */
    private int getRemainingImageUploadCount() {
        // Counts null-valued entries; on start all six are null, so this returns 6.
        int emptyUris = 0;
        for (Map.Entry<ImageView, Uri> entry : photos.entrySet()) {
            if (entry.getValue() == null)
                emptyUris++;
        }
        return emptyUris;
    }

    /**
     * @return The number of file Uri's available for storing a file
     */
    private int getRemainingFileUploadCount() {
        // Counts free file rows the same way; 6 when no file is chosen.
        int emptyUris = 0;
        for (Map.Entry<LinearLayout, Uri> entry : files.entrySet()) {
            if (entry.getValue() == null)
                emptyUris++;
        }
        return emptyUris;
    }

    /**
     * @return The number of video Uri's available for storing a video
     */
    private int getRemainingVideoUploadCount() {
        // One video slot: 1 while no video Uri is held, 0 once one is chosen.
        return (videoUri == null) ? 1 : 0;
    }

    /**
     * @return The available ImageView for putting a photo on
     */

    private ImageView getNextAvailableImageViewSlot() {
        // Returns the first view with a null Uri, or null when all six are used.
        for (Map.Entry<ImageView, Uri> entry : photos.entrySet()) {
            if (entry.getValue() == null)
                return entry.getKey();
        }
        return null;
    }

    /**
     * @return The available LinearLayout for putting file information on
     */

    private LinearLayout getNextAvailableFileSlot() {
        // Returns a row with a null Uri in HashMap order, or null when all rows are used.
        for (LinearLayout layout : files.keySet()) {
            if (files.get(layout) == null)
                return layout;
        }
        return null;
    }


    /**
     * Records which picker was launched so onActivityResult knows how to read its data.
     */
    static enum Mode {PHOTO_MODE, VIDEO_MODE, FILE_MODE}

    private void hideVideoPreview() {
        LinearLayout layout = (LinearLayout) findViewById(R.id.video_preview);
        // Clearing the Uri frees the video slot, so the video button can be enabled on the next
        // menu press.
        videoUri = null;
        videoView.setVideoURI(null);
        layout.setVisibility(View.GONE);

        // Shows the info prompt again when nothing else is being previewed.
        if (photosLayout.getVisibility() == View.GONE && filesLayout.getVisibility() == View.GONE) {
            layoutInfo.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Shows the video preview and hides the info prompt without changing the photo or file
     * sections.
     */
    private void showVideoPreview() {
        ((LinearLayout) findViewById(R.id.video_preview)).setVisibility(View.VISIBLE);
        layoutInfo.setVisibility(View.GONE);
    }


    /**
     * Six slots each for files and photos, matching the six preview views registered in onCreate.
     */
    private static final int MAX_FILES_UPLOAD = 6;
    private static final int MAX_PHOTOS_UPLOAD = 6;
    /**
     * Request code for the system video pick.
     */
    private static final int SELECT_VIDEO = 123;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle item selection
        if (item.getItemId() == R.id.check_btn) {
            // The result carries photo_uris and file_uris as String arrays holding only filled
            // slots, and video_uri as a string that is empty when no video is chosen.
            Intent returnIntent = new Intent();
            returnIntent.putExtra("photo_uris", getPhotoUris());
            returnIntent.putExtra("file_uris", getFileUris());
            returnIntent.putExtra("video_uri", (videoUri == null) ? "" : videoUri.toString());
            setResult(RESULT_OK, returnIntent);
            finish();
        }
        // The base class handling runs for every item, including after finish for the check item.
        return super.onOptionsItemSelected(item);
    }

    // ALL HELPER METHODS

    private String[] getFileUris() {
        ArrayList<String> fileUris = new ArrayList<>();
        // Skips free slots; the order follows the HashMap, not the row layout.
        for (LinearLayout fileLayout : this.files.keySet()) {
            if (files.get(fileLayout) != null) {
                fileUris.add(files.get(fileLayout).toString());
            }
        }
        // A zero-length array is returned when no file is chosen.
        return fileUris.toArray(new String[fileUris.size()]);
    }

    private String[] getPhotoUris() {
        ArrayList<String> photoUris = new ArrayList<>();
        // Iterates in slot order, so photos come back in the order of their preview views.
        for (ImageView imageView : photos.keySet()) {
            if (photos.get(imageView) != null)
                photoUris.add(photos.get(imageView).toString());
        }
        return photoUris.toArray(new String[photoUris.size()]);
    }

    /**
     * Gets required extras
     */
    private void getIntentExtras() {

        // Without the extra the flag stays false and the video button depends only on the free
        // video slot.
        disableVideoBtn = (getIntent().getBooleanExtra("disable_video_btn", false));
    }
}
