/*
 * Lets the user pick up to twenty photos from the camera or a gallery picker, preview them in a
 * fixed grid of image slots, and upload them with the gotev upload service, either as a new album
 * or into an existing one. onCreate chooses the upload mode from the intent extras and wires the
 * media menu and slot listeners. onActivityResult passes picked files to addImages, which fills
 * the first free slot for each photo and records its file path in imagePaths. The check menu item
 * goes through the details dialog in preSubmit in create mode, and straight to submit in add mode;
 * submit builds a multipart request from imagePaths and the album fields. The mode and camera file
 * must be set before the picker returns, because result handling reads them rather than the
 * request code.
 */
package com.telsafen.geoworld.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatDrawableManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telsafen.geoworld.R;
import com.telsafen.geoworld.helpers.ConstantValuesHelper;
import com.telsafen.geoworld.helpers.Log;
import com.telsafen.geoworld.helpers.SharedPreferenceHelper;
import com.telsafen.geoworld.helpers.VolleyHelper;
import com.telsafen.geoworld.helpers.XmlToHashMapUtil;
import com.telsafen.geoworld.models.ActionEntity;
import com.telsafen.geoworld.models.Profile;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.gotev.uploadservice.MultipartUploadRequest;
import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadService;
import net.gotev.uploadservice.UploadStatusDelegate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state lives in fields shared by the listeners: imagePaths is the only record of chosen
 * photos, and the twenty preview views only display them.
 */
public class AlbumUploadFormActivity extends BaseActivity {

    /**
     * Which picker was launched last; onActivityResult and addImages branch on it instead of on
     * the request code.
     */
    enum Mode {PHOTO_MODE, PHOTO_MODE_CAMERA}
    /**
     * Create mode posts to albums with title, description and access level; add mode posts to the
     * album's add-photos endpoint with photos only.
     */
    enum UploadMode {CREATE_NEW_ALBUM, ADD_PHOTOS_TO_ALBUM}

    private UploadMode uploadMode;

    /**
     * Request code given to the camera intent; results are told apart by mode, not by this value.
     */
    private static final int CAMERA_REQUEST = 1888;

    Spinner accessLevelId;
    /**
     * Maps each access-level label shown in the spinner to the value sent as access_level_id; it
     * is filled in preSubmit, so it stays null in add mode, where submit does not read it.
     */
    private Map<String,String> accessLevelMap;

    /**
     * Matches the twenty preview slots built in onCreate, so a free slot exists whenever the
     * remaining count is above zero.
     */
    private static final int MAX_PHOTOS_UPLOAD = 20;
    /**
     * Retry count handed to each multipart upload request.
     */
    private static final int MAX_RETRIES = 2;

    private Mode mode;

    EditText albumTitleTextView;
    EditText albumDescriptionTextView;
    String albumTitle;
    String albumDescription;
    /**
     * Set from the intent only in add mode; it defaults to -1 when the extra is absent.
     */
    int albumId;

    FloatingActionMenu floatingActionMenuMedia;
    FloatingActionButton floatingActionCameraBtn;
    FloatingActionButton floatingActionGalleryBtn;
    LinearLayout layoutInfo;
    LinearLayout photosLayout;
    private TextView photosLabel;

    /**
     * Target file the camera app writes into; it is kept across recreation so addImages can still
     * find it.
     */
    File cameraFile;

    /**
     * Chosen photos keyed by the slot that previews them; insertion order is the order files are
     * attached as photo_0, photo_1 and so on, and the map's size drives the remaining-photo count.
     */
    LinkedHashMap<ImageView, Uri> imagePaths = new LinkedHashMap<>();
    /**
     * Fixed preview slots in layout order; the first slot with no entry in imagePaths is filled
     * next.
     */
    private List<ImageView> imageViews = new ArrayList<>();



    ActionEntity actionEntity;

    {
        // Defaults for a new album; onCreate overrides the title and upload mode when the activity
        // is launched to add photos.
        isBackable = true;
        shouldShowLogo = false;
        isMenuEnabled = false;
        name = "Create Album";
        uploadMode = UploadMode.CREATE_NEW_ALBUM;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The add-photos extras replace the defaults before super.onCreate runs; albumTitle and
        // albumDescription are read here, but only create mode sends them.
        if(getIntent().getBooleanExtra("add_photos", false))
        {
            albumId = getIntent().getIntExtra("album_id", -1);
            albumTitle = getIntent().getStringExtra("album_title");
            albumDescription = getIntent().getStringExtra("album_description");
            name = "Add Photos";
            uploadMode = UploadMode.ADD_PHOTOS_TO_ALBUM;
        }
        super.onCreate(savedInstanceState);
        // A camera or gallery app may outlive this activity; its result is read by the mode and
        // camera file kept for it.
        if(savedInstanceState != null)
        {
            mode = (Mode) savedInstanceState.getSerializable("mode");
            cameraFile = (File) savedInstanceState.getSerializable("camera_file");
        }
        setContentView(R.layout.activity_album_create);
        // The profile or page acting now decides which owner id the create request carries.
        actionEntity = ConstantValuesHelper.getCurrentEntity();

        layoutInfo = (LinearLayout) findViewById(R.id.layout_info);
        photosLayout = (LinearLayout) findViewById(R.id.photo_preview);
        photosLabel = (TextView) findViewById(R.id.post_photos_label);
        floatingActionMenuMedia = (FloatingActionMenu) findViewById(R.id.material_design_android_floating_action_menu);
        floatingActionMenuMedia.bringToFront();
        floatingActionCameraBtn = (FloatingActionButton) findViewById(R.id.material_design_floating_action_menu_item1);
        floatingActionGalleryBtn = (FloatingActionButton) findViewById(R.id.material_design_floating_action_menu_item2);
        floatingActionCameraBtn.setImageDrawable(AppCompatDrawableManager.get().getDrawable(this, R.drawable.ic_photo_camera));
        floatingActionCameraBtn.setColorNormalResId(R.color.colorPrimary);
        floatingActionCameraBtn.setColorPressedResId(R.color.colorAccent);
        floatingActionCameraBtn.setColorDisabledResId(android.R.color.darker_gray);
        floatingActionGalleryBtn.setImageDrawable(AppCompatDrawableManager.get().getDrawable(this, R.drawable.ic_media_white));
        floatingActionGalleryBtn.setColorNormalResId(R.color.colorPrimary);
        floatingActionGalleryBtn.setColorPressedResId(R.color.colorAccent);
        floatingActionGalleryBtn.setColorDisabledResId(android.R.color.darker_gray);

        floatingActionMenuMedia.setOnMenuButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons are re-enabled or disabled on each open. With 20 photos chosen the
                // count is 0 and both are greyed out; with 19 chosen, one more can be added.
                int remainingPhotos = getRemainingImageUploadCount();

                if(remainingPhotos == 0)
                {
                    floatingActionCameraBtn.setEnabled(false);
                    floatingActionGalleryBtn.setEnabled(false);
                }
                else
                {
                    floatingActionCameraBtn.setEnabled(true);
                    floatingActionGalleryBtn.setEnabled(true);
                }

                if (floatingActionMenuMedia.isOpened())
                    floatingActionMenuMedia.close(true);
                else
                    floatingActionMenuMedia.open(true);
            }
        });

        floatingActionCameraBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty VM policy is installed before a file Uri is handed to another app, so
                // StrictMode's VM checks do not act on that Uri.
                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder.build());
                // mkdir creates only the last folder, so the Pictures directory on external
                // storage must already exist for this folder to be made.
                File parent = new File(Environment.getExternalStorageDirectory().toString() + "/Pictures/GeoWorld");

                if(!parent.exists()){
                    parent.mkdir();
                }

                Calendar cal = Calendar.getInstance();
                // Naming by current milliseconds gives each shot its own file, e.g.
                // 1234567890123.jpg.
                cameraFile = new File(parent, cal.getTimeInMillis() + ".jpg");

                try {
                    // An existing file of that name is replaced by an empty one, so the camera
                    // writes into a fresh file. An IOException here is only printed, and the
                    // capture still starts.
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
                i.putExtra(MediaStore.EXTRA_OUTPUT, capturedImageUri);
                startActivityForResult(i, CAMERA_REQUEST);
                // onActivityResult reads mode and arrives only after this handler returns, so
                // setting it after the launch still takes effect.
                mode = Mode.PHOTO_MODE_CAMERA;
            }
        });

        floatingActionGalleryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker limit equals the free slot count, so a multi-select cannot pick more
                // photos than addImages has slots for. Request code 2 is not checked on return.
                ImagePicker.create(AlbumUploadFormActivity.this)
                        .multi()
                        .limit(getRemainingImageUploadCount())
                        .showCamera(false)
                        .returnAfterFirst(false)
                        .start(2);

                mode = Mode.PHOTO_MODE;
            }
        });

        // Twenty slots, one per allowed photo; their order fixes which slot is filled first.
        imageViews.add((ImageView) findViewById(R.id.media_0));
        imageViews.add((ImageView) findViewById(R.id.media_1));
        imageViews.add((ImageView) findViewById(R.id.media_2));
        imageViews.add((ImageView) findViewById(R.id.media_3));
        imageViews.add((ImageView) findViewById(R.id.media_4));
        imageViews.add((ImageView) findViewById(R.id.media_5));
        imageViews.add((ImageView) findViewById(R.id.media_6));
        imageViews.add((ImageView) findViewById(R.id.media_7));
        imageViews.add((ImageView) findViewById(R.id.media_8));
        imageViews.add((ImageView) findViewById(R.id.media_9));
        imageViews.add((ImageView) findViewById(R.id.media_10));
        imageViews.add((ImageView) findViewById(R.id.media_11));
        imageViews.add((ImageView) findViewById(R.id.media_12));
        imageViews.add((ImageView) findViewById(R.id.media_13));
        imageViews.add((ImageView) findViewById(R.id.media_14));
        imageViews.add((ImageView) findViewById(R.id.media_15));
        imageViews.add((ImageView) findViewById(R.id.media_16));
        imageViews.add((ImageView) findViewById(R.id.media_17));
        imageViews.add((ImageView) findViewById(R.id.media_18));
        imageViews.add((ImageView) findViewById(R.id.media_19));

        for(ImageView imageView : imageViews)
        {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dropping the entry frees the slot for getNextAvailableImageViewSlot and
                    // raises the remaining count by one.
                    imagePaths.remove(v);
                    ((ImageView) v).setImageDrawable(null);
                    v.setVisibility(View.GONE);

                    // Every child of a slot's parent row is cast to ImageView, so those rows must
                    // contain only image slots.
                    LinearLayout parentPicLayout = (LinearLayout) v.getParent();
                    int emptyChildDrawable = 0;

                    for(int i = 0; i < parentPicLayout.getChildCount(); i++)
                    {
                        ImageView iv = (ImageView) parentPicLayout.getChildAt(i);

                        if(iv.getDrawable() == null)
                            emptyChildDrawable += 1;
                    }

                    // A row is hidden when exactly two of its children have no drawable, e.g. the
                    // slot just cleared plus one other empty slot.
                    if(emptyChildDrawable == 2)
                    {
                        parentPicLayout.setVisibility(View.GONE);
                    }

                    // A remaining count back at 20 means no photos are left, so the preview gives
                    // way to the info layout and the check button is removed from the menu.
                    if(getRemainingImageUploadCount() == MAX_PHOTOS_UPLOAD)
                    {
                        hidePhotoPreview();
                        visibleOptionMenuItemIds.clear();
                        invalidateOptionsMenu();
                    }
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored for when the activity is destroyed while the camera or picker is open; onCreate
        // restores both values.
        outState.putSerializable("mode", mode);
        outState.putSerializable("camera_file", cameraFile);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Create mode asks for album details first; add mode uploads at once to the known album
        // id. In both cases the item is still passed to the base class afterwards.
        if (item.getItemId() == R.id.check_btn && uploadMode == UploadMode.CREATE_NEW_ALBUM)
            preSubmit();

        if (item.getItemId() == R.id.check_btn && uploadMode == UploadMode.ADD_PHOTOS_TO_ALBUM)
            submit();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The request code is not checked; the saved mode decides how data is read. A cancelled
        // pick leaves the chosen photos untouched.
        if (resultCode == RESULT_OK) {

            switch (mode) {
                case PHOTO_MODE:
                    addImages(data);
                    break;

                case PHOTO_MODE_CAMERA:
                    // For the camera, data is not read; addImages takes the photo from cameraFile
                    // instead.
                    addImages(data);
                    break;
            }
        }

        // The media menu is closed without animation after every result, whether it succeeded or
        // not.
        if (floatingActionMenuMedia.isOpened())
            floatingActionMenuMedia.close(false);
    }

    public void preSubmit()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Enter Album Details");
        View albumDetailsView = getLayoutInflater().inflate(R.layout.layout_album_create_details, null);

        accessLevelId = (Spinner) albumDetailsView.findViewById(R.id.spinner);

        // Spinner labels are the map's keys in iteration order; submit turns the selected label
        // back into an id through the same map.
        accessLevelMap = XmlToHashMapUtil.getHashMapResource(this, R.xml.access_level_map);
        List<String> accessLevelOptions = new ArrayList<>(accessLevelMap.keySet());
        ArrayAdapter<String> accessLevelsAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, accessLevelOptions);

        accessLevelId.setAdapter(accessLevelsAdapter);

        TextView spinnerLabel = (TextView) albumDetailsView.findViewById(R.id.spinner_label);

        // Within a group the access-level picker is hidden, but the spinner keeps its adapter and
        // submit still sends its selected value.
        if(getIntent().getStringExtra("group_id") != null) {
            accessLevelId.setVisibility(View.GONE);
            spinnerLabel.setVisibility(View.GONE);
        }

        albumTitleTextView = (EditText) albumDetailsView.findViewById(R.id.album_title_text_view);
        albumDescriptionTextView = (EditText) albumDetailsView.findViewById(R.id.album_description_text_view);
        builder.setView(albumDetailsView);

        builder.setPositiveButton("Create Album", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Fields are read only on confirm, so title and description reflect the final
                // dialog text.
                albumTitle = albumTitleTextView.getText().toString();
                albumDescription = albumDescriptionTextView.getText().toString();
                submit();
            }
        });

        builder.setNegativeButton("Back", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        // getButton works only once the dialog is shown, so the button is disabled and the watcher
        // attached after show.
        final AlertDialog detailsDialog = builder.show();

        detailsDialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
        albumTitleTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The title needs at least two characters: typing A keeps Create Album disabled,
                // and AB enables it.
                if (s.length() > 1) {
                    detailsDialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    detailsDialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void addImages(Intent data)
    {
        // Gallery results come from the picker's image list; each image takes the next free slot,
        // and its path is stored for upload.
        if(mode == Mode.PHOTO_MODE)
        {
            for (Image image : ImagePicker.getImages(data))
            {
                File file = new File(image.getPath());
                // Parsing a plain path gives a Uri with no scheme whose string is that path, and
                // submit later hands that string to the uploader.
                Uri uri = Uri.parse(file.toString());

                ImageView pic = getNextAvailableImageViewSlot();
                imagePaths.put(pic, uri);
                pic.setVisibility(View.VISIBLE);
                LinearLayout parentPicLayout = (LinearLayout) pic.getParent();

                if(parentPicLayout.getVisibility() == View.GONE)
                    parentPicLayout.setVisibility(View.VISIBLE);

                // RGB_565 uses two bytes per pixel instead of four, and fit scales the image to
                // the slot's size, which keeps twenty thumbnails small in memory.
                Picasso.with(getBaseContext()).load(file).config(Bitmap.Config.RGB_565).fit().centerInside().into(pic);
            }
        }
        else if (mode == Mode.PHOTO_MODE_CAMERA)
        {
            // The camera returns a single photo written to cameraFile; the preview loads it
            // through a file Uri, while the stored value is the plain path.
            ImageView pic = getNextAvailableImageViewSlot();
            Uri imageUri = Uri.fromFile(cameraFile);
            imagePaths.put(pic, Uri.parse(cameraFile.toString()));
            Picasso.with(getBaseContext()).load(imageUri).config(Bitmap.Config.RGB_565).fit().centerInside().into(pic);
            pic.setVisibility(View.VISIBLE);
            LinearLayout parentPicLayout = (LinearLayout) pic.getParent();

            if(parentPicLayout.getVisibility() == View.GONE)
                parentPicLayout.setVisibility(View.VISIBLE);
        }

        // Any result shows the preview area and adds the check button, which the menu picks up
        // when it is invalidated.
        showPhotoPreview();
        visibleOptionMenuItemIds.add(R.id.check_btn);
        invalidateOptionsMenu();
    }

    private int getRemainingImageUploadCount()
    {
        // Remaining count: e.g. 3 photos chosen leaves 17, and it reaches 0 when all slots hold a
        // photo.
        return MAX_PHOTOS_UPLOAD - imagePaths.size();
    }

    private ImageView getNextAvailableImageViewSlot()
    {
        ImageView view;

        // Scanning in list order fills the lowest free slot first, so a slot freed by tapping is
        // reused before later ones; null is returned when all twenty are taken.
        for(Iterator<ImageView> iterator = imageViews.iterator(); iterator.hasNext();)
        {
            view = iterator.next();

            if(imagePaths.get(view) == null)
                return view;
        }

        return null;
    }

    /**
     * Preview and info layouts are toggled as a pair, so only one of them is visible at a time.
     */
    private void hidePhotoPreview()
    {
        LinearLayout layout = (LinearLayout) findViewById(R.id.photo_preview);
        layout.setVisibility(View.GONE);
        layoutInfo.setVisibility(View.VISIBLE);
    }

    private void showPhotoPreview()
    {
        LinearLayout layout = (LinearLayout) findViewById(R.id.photo_preview);
        layout.setVisibility(View.VISIBLE);
        layoutInfo.setVisibility(View.GONE);
    }

    private void submit()
    {
        try {
            // Create mode posts to albums; add mode posts to albums/<id>/add-photos, e.g.
            // albums/7/add-photos for album 7.
            MultipartUploadRequest mur = new MultipartUploadRequest(this,
                    constructUrl(uploadMode == UploadMode.CREATE_NEW_ALBUM ? "albums" : "albums/" + albumId + "/add-photos")
            ).setUtf8Charset().setMaxRetries(MAX_RETRIES);

            if(!imagePaths.isEmpty()) {
                int i = 0;

                // Parts are numbered only over entries that have a value, e.g. three photos become
                // photo_0, photo_1 and photo_2.
                for (Map.Entry<ImageView, Uri> entry : imagePaths.entrySet()) {
                    if(entry.getValue() != null) {
                        Uri uri = Uri.parse(entry.getValue().toString());
                        mur.addFileToUpload(uri.toString(), "photo_" + i);
                        i++;
                    }
                }

                // photos_count is the map's size, counting every entry, and it is sent only when
                // photos exist.
                mur.addParameter("photos_count", String.valueOf(imagePaths.size()));
            }

            // Album fields go only with a new album; adding photos sends just the files and their
            // count.
            if(uploadMode == UploadMode.CREATE_NEW_ALBUM) {
                // A Profile owner is sent as profile_id; any other acting entity is sent as
                // page_id.
                if (actionEntity instanceof Profile)
                    mur.addParameter("profile_id", String.valueOf(actionEntity.getId()));
                else
                    mur.addParameter("page_id", String.valueOf(actionEntity.getId()));

                if(getIntent().getStringExtra("group_id") != null)
                    mur.addParameter("group_id", String.valueOf(getIntent().getStringExtra("group_id")));

                mur.addParameter("title", albumTitle);

                if(albumDescription != null)
                    mur.addParameter("description", albumDescription);

                // The spinner shows labels, so the selected label is mapped back to its id here.
                mur.addParameter("access_level_id", accessLevelMap.get(accessLevelId.getSelectedItem()));
            }

            /** Display progress bar if has files to upload */

            final ProgressDialog mProgressDialog = new ProgressDialog(this);

            // Only uploads with files can be cancelled from the dialog, and cancelling stops every
            // running upload in the service.
            if(!imagePaths.isEmpty()) {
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
                    // The dialog is shown on each progress event; when there are files it shows
                    // uploadInfo's percent as a bar, without the percent text.
                    if(!imagePaths.isEmpty()) {
                        mProgressDialog.setProgressPercentFormat(null);
                        mProgressDialog.setProgress(uploadInfo.getProgressPercent());
                    }

                    mProgressDialog.show();
                }

                @Override
                public void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, Exception exception) {
                    // With no server response, or one that is not JSON, only a general message is
                    // shown.
                    mProgressDialog.dismiss();
                    JSONObject json = null;

                    // No server response when the request failed before reaching the server
                    if (serverResponse == null)
                    {
                        showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
                        return;
                    }

                    try {
                        // A JSON body is displayed through VolleyHelper's message display; a body
                        // that is not JSON falls back to the general toast.
                        json = new JSONObject(serverResponse.getBodyAsString());
                        VolleyHelper.showJsonResponseMessages(AlbumUploadFormActivity.this, json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
                    }
                }

                @Override
                public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
                    // On success MainActivity is started with clear-top and new-task flags, so if
                    // it is already in the task, the activities above it, this form included, are
                    // cleared.
                    mProgressDialog.hide();
                    Intent intent = new Intent(AlbumUploadFormActivity.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }

                @Override
                public void onCancelled(Context context, UploadInfo uploadInfo) {
                    // A cancelled upload only hides the dialog and leaves the form and the chosen
                    // photos as they were.
                    mProgressDialog.hide();
                }
            });

            // The upload runs in the service and reports back through the delegate above; a
            // failure while building the request is only logged.
            mur.startUpload();

            } catch (Exception exc) {
                Log.e("AndroidUploadService", exc.getMessage());
            }
    }

    private String constructUrl(String method)
    {
        // The token is joined with ? unless method already has a query, in which case & is used:
        // albums gives albums?api_token=..., while albums?x=1 gives albums?x=1&api_token=...
        String delim = "?";

        if(method.contains("?"))
            delim = "&";

        // resolveActionPerformer's result is appended with no separator added here. When no token
        // is stored, the null default is concatenated as the text null.
        return ConstantValuesHelper.getBaseApiUrl() + "/" + method
                + delim + "api_token=" + SharedPreferenceHelper.getSharedPreferenceString(this, "API_TOKEN", null)
                + ConstantValuesHelper.resolveActionPerformer();
    }
}
