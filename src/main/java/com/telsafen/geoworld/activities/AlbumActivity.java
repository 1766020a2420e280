/*
 * Shows one album's photos one at a time and lets the user swipe through them, like or unlike
 * them, view them fullscreen and save them to the device; album owners can also edit or delete the
 * album and its photos. onCreate loads the album JSON through volley and then calls buildUI. A
 * swipe moves the shared position index, and a photo not yet in the album's list is fetched with
 * fetchPhoto and appended. The album and position fields are read by getLoadedPhoto, which the
 * display, edit, delete and download paths all use, so the album must have loaded before any of
 * them run. Album likes go through one LikesHelper kept in a field, while photo likes get a new
 * LikesHelper each time a photo is shown.
 */
package com.telsafen.geoworld.activities;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.helpers.Helper;
import com.telsafen.geoworld.helpers.LikesHelper;
import com.telsafen.geoworld.helpers.VolleyHelper;
import com.telsafen.geoworld.models.Album;
import com.telsafen.geoworld.models.Like;
import com.telsafen.geoworld.models.Photo;
import com.telsafen.geoworld.models.User;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AlbumActivity extends BaseActivity implements View.OnClickListener {

	ImageView previewImage;
	ImageView fullscreenImage;
	TextView albumPositionDescription;
	int albumId;
	/**
	 * Zero-based index into album.getPhotos() of the photo on screen; users see it as position +
	 * 1.
	 */
	int position = 0;
	/**
	 * Stays null until the first album response has been parsed; buildUI, showAll and the dialogs
	 * dereference it.
	 */
	Album album;
	List<Bitmap> bitmaps = new ArrayList<>();
	/**
	 * Decoded preview image now on screen; it is recycled before setPhoto replaces it and again in
	 * onDestroy.
	 */
	private Bitmap bitmap;
	/**
	 * Created only in buildUI, so the album options dialog cannot run before the album has loaded.
	 */
	private LikesHelper albumLikesHelper;
	ImageButton photoOptionsBtn;
	ImageButton photoFullScreenBtn;
	ImageButton downloadImageBtn;
	Button likeBtn;
	TextView likesText;
	TextView imageDescription;
	private ConstraintLayout progressBarLayout;

	/**
	 * Selects whether editing, saving and deleting act on the album or on the photo at position.
	 */
	enum ActionMode {
		ALBUM,
		PHOTO
	}

	public AlbumActivity() {
		// Set in the constructor so these inherited flags already hold when any lifecycle method
		// runs, including super.onCreate.
		this.isBackable = true;
		this.shouldShowLogo = false;
		this.isMenuEnabled = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The menu item, orientation and name are assigned before super.onCreate, so they are in
		// place when the base class's onCreate runs.
		visibleOptionMenuItemIds.add(R.id.more_items_btn);
		orientation = Orientation.PORTRAIT;
		// Falls back to 100 when the intent has no album_id; the id is used in both the album URL
		// and the photo fetch URL.
		albumId = getIntent().getIntExtra("album_id", 100);
		name = "Album";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album);
		progressBarLayout = findViewById(R.id.progress_bar_layout);
		likeBtn = findViewById(R.id.like_btn);
		albumPositionDescription = findViewById(R.id.album_position);
		imageDescription = findViewById(R.id.image_description);
		likesText = findViewById(R.id.likes_text);
		photoOptionsBtn = findViewById(R.id.image_options_btn);
		photoOptionsBtn.setOnClickListener(this);
		photoFullScreenBtn = findViewById(R.id.image_fullscreen_btn);
		photoFullScreenBtn.setOnClickListener(this);
		downloadImageBtn = findViewById(R.id.image_download_btn);
		downloadImageBtn.setOnClickListener(this);
		fullscreenImage = findViewById(R.id.fullscreen_image);
		fullscreenImage.setOnClickListener(this);
		fullscreenImage.bringToFront();
		previewImage = findViewById(R.id.preview_image);
		previewImage.setOnTouchListener(new OnSwipeTouchListener(this) {
			@Override
			public void onSwipeLeft() {
				// Stops at the last photo by the server's count. With a count of 5, position 4
				// does nothing. With 3 photos loaded, moving to position 3 fetches the photo;
				// moving to position 1 shows the one already in the list.
				if (position + 1 != album.getPhotoCount()) {
					position++;
					if (album.getPhotos().size() == position) {
						fetchPhoto();
					} else {
						setPhotoInformation();
					}
				}
			}

			@Override
			public void onSwipeRight() {
				// Going back never needs a fetch, because photos are appended in order and every
				// index below position is already in the list.
				if (position != 0) {
					position--;
					setPhotoInformation();
				}
			}
		});
		// The controls stay hidden behind the progress view until the album arrives, since showAll
		// needs a non-null album.
		hideAll();
		showProgress("Loading Album...");
		volley.get("albums/" + albumId, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					// The album object under data.album is re-parsed as a Gson tree so that a Gson
					// set to the "yyyy-MM-dd HH:mm:ss" date format can map it onto Album.
					JSONObject albumJson = response.getJSONObject("data").getJSONObject("album");
					JsonParser jsonParser = new JsonParser();
					JsonObject gsonObject = (JsonObject) jsonParser.parse(albumJson.toString());
					Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
					album = gson.fromJson(gson.toJson(gsonObject), Album.class);
					// album is assigned first because showAll checks ownership on it; buildUI then
					// shows the photo at position 0.
					showAll();
					dismissProgress();
					buildUI();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, getProgressErrorListener());
	}

	@Override
	protected void onDestroy() {
		if (bitmap != null) {
			bitmap.recycle();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The options need the album, which is missing until it has loaded and after a failed load.
		if (item.getItemId() == R.id.more_items_btn && album != null) {
			showAlbumOptionsDialog();
		}
		return super.onOptionsItemSelected(item);
	}

	private void buildUI() {
		// showAll repeats this ownership check, so the photo options button stays hidden for
		// non-owners after fullscreen is closed.
		if (!album.hasOwner(User.getInstance())) {
			photoOptionsBtn.setVisibility(View.GONE);
		}
		setPhotoInformation();
		// Album Like / Unlike button separate to photo like section
		albumLikesHelper = new LikesHelper(AlbumActivity.this, null, Like.currentEntityHasLiked(album.getLikes()), album.getLikes().size(), "album", album.getId()) {
			// The album has no like layout on this screen, so the sync is left empty and feedback
			// comes only from the croutons below.
			@Override
			public void syncLikesLayout() {

			}

			@Override
			public void onLikeSuccess() {
				super.onLikeSuccess();
				showCrouton("Liked", Style.CONFIRM);
			}

			@Override
			public void onUnlikeSuccess() {
				super.onUnlikeSuccess();
				showCrouton("Unliked", Style.INFO);
			}
		};
	}

	@Override
	public void onClick(View v) {
		// Tapping the fullscreen image closes it and restores the normal controls.
		if (v == fullscreenImage) {
			showAll();
			fullscreenImage.setVisibility(View.GONE);
		}
		if (v == photoOptionsBtn) {
			showPhotoOptionsDialog();
		}
		if (v == downloadImageBtn) {
			Photo loadedPhoto = getLoadedPhoto();
			// Only the png, jpg and jpeg data-URI prefixes are removed; the remaining text is
			// decoded as plain base64.
			String base64 = loadedPhoto.getSrc64();
			base64 = base64.replace("data:image/png;base64,", "").replace("data:image/jpg;base64,", "").replace("data:image/jpeg;base64,", "");

			// Saved files go to Pictures/GeoWorld on external storage, named with the photo's own
			// filename.
			File baseDir = new File(Environment.getExternalStorageDirectory().toString() + "/Pictures/GeoWorld");
			String filePath = Environment.getExternalStorageDirectory().toString() + "/Pictures/GeoWorld/" + loadedPhoto.getFilename();
			File file = new File(filePath);
			FileOutputStream fos = null;
			try{
		    // The canonical path must lie inside the folder. For example, a filename of "../x.jpg"
		    // resolves to Pictures/x.jpg and throws here, before anything is created or written.
		    if (!file.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator)) {
			    throw new IOException("Photo file name outside of download folder");
		    }
		    // The folder exists only once a photo was taken with the album form's camera.
		    baseDir.mkdirs();
		    file.createNewFile();
		    if (base64 != null) {
			    fos = new FileOutputStream(file);
			    // Flag 0 is Base64.DEFAULT.
			    byte[] decodedString = Base64.decode(base64, 0);
			    fos.write(decodedString);
			    fos.flush();
			    fos.close();
				}
				// Reached only when every earlier step succeeded; any exception skips both the
				// toast and the notification.
				showToast("Photo saved to device.", Toast.LENGTH_LONG);
		    fileDownloadedNotification(loadedPhoto.getFilename(), filePath);
			} catch (Exception e){}
		}
		if (v == photoFullScreenBtn) {
			// Fullscreen decodes the image again from base64 into a bitmap of its own, separate
			// from the recycled preview bitmap.
			hideAll();
			fullscreenImage.setVisibility(View.VISIBLE);
			fullscreenImage.setImageBitmap(Helper.decodeBase64Image(getLoadedPhoto().getSrc64()));
		}
	}

	/**
	 * Prefills the title and description from the album or the current photo; Save passes the
	 * edited text to saveDetails with the same mode.
	 */
	private void showEditInformationDialog(final ActionMode mode) {
		String dialogTitle;
		View customView = getLayoutInflater().inflate(R.layout.layout_title_description_dialogue, null);
		final EditText titleTextView = customView.findViewById(R.id.title_text_view);
		final EditText descriptionTextView = customView.findViewById(R.id.description_text_view);
		if (mode == ActionMode.ALBUM) {
			dialogTitle = "Edit Album Information";
			titleTextView.setText(album.getTitle());
			descriptionTextView.setText(album.getDescription());
		} else {
			Photo loadedPhoto = getLoadedPhoto();
			dialogTitle = "Edit Photo Information";
			titleTextView.setText(loadedPhoto.getTitle());
			descriptionTextView.setText(loadedPhoto.getDescription());
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(AlbumActivity.this);
		builder.setTitle(dialogTitle);
		builder.setView(customView);
		builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				saveDetails(mode, titleTextView.getText().toString(), descriptionTextView.getText().toString());
			}
		});
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
		// show() returns the dialog, whose positive button can be fetched only once it is shown;
		// the watcher below keeps using it.
		final AlertDialog detailsDialog = builder.show();
		// Save starts disabled only when the prefilled title is empty. After any edit, it is
		// enabled only while the title has more than one character: typing "A" keeps it disabled,
		// and "Ab" enables it.
		if (titleTextView.getText() == null || titleTextView.getText().toString().equals("")) {
			detailsDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		}
		titleTextView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() > 1) {
					detailsDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
				} else {
					detailsDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	private void showAlbumOptionsDialog() {
		final String[] options;
		// Owners get five entries and everyone else two; Like or Unlike is then added from the
		// album helper's current state.
		if (album.hasOwner(User.getInstance())) {
			options = new String[] { "View Information", "Edit Information", "Add Photos", "Delete", "View Likes" };
		}
		else {
			options = new String[] { "View Information", "View Likes" };
		}
		// Copied into an ArrayList because the list from Arrays.asList has a fixed size and add
		// would throw.
		final List<String> optionsList = new ArrayList<>(Arrays.asList(options));
		if (albumLikesHelper.hasLiked()) {
			optionsList.add("Unlike");
		} else {
			optionsList.add("Like");
		}
		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(AlbumActivity.this);
		View convertView = getLayoutInflater().inflate(R.layout.list, null);
		alertDialog.setView(convertView);
		alertDialog.setTitle("Album Options");
		alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		ListView lv = convertView.findViewById(R.id.listView1);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, optionsList);
		lv.setAdapter(adapter);
		final AlertDialog dialog = alertDialog.show();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The switch matches on the label text, so the labels above and these case strings
				// must stay identical.
				switch (optionsList.get(position)) {
				case "View Information":
					dialog.dismiss();
					String albumDescription = album.getDescription();
					String infoText;
					// A null description and an empty one both show the title only.
					if (albumDescription == null || (albumDescription != null && albumDescription.equals(""))) {
						infoText = "Title: " + album.getTitle();
					} else {
						infoText = "Title: " + album.getTitle() + "\n\nDescription: " + albumDescription;
					}
					showDialog("Album Information", infoText, R.drawable.ic_company_about_tab);
					break;
				case "Edit Information":
					dialog.dismiss();
					showEditInformationDialog(ActionMode.ALBUM);
					break;
				case "Add Photos":
					dialog.dismiss();
					// group_id is passed on only if this activity received one; otherwise the
					// upload form gets a null extra.
					String groupId = null;
					if (getIntent().hasExtra("group_id")) {
						groupId = getIntent().getStringExtra("group_id");
					}
					startActivity(new Intent(AlbumActivity.this, AlbumUploadFormActivity.class)
							.putExtra("group_id", groupId)
							.putExtra("add_photos", true)
							.putExtra("album_id", album.getId())
							.putExtra("album_title", album.getTitle())
							.putExtra("album_description", album.getDescription())
					);
					break;
				case "View Likes":
					dialog.dismiss();
					albumLikesHelper.showLikedByListing();
					break;
				case "Delete":
					dialog.dismiss();
					// The album is deleted only after the user confirms.
					Helper.showConfirmDialog(AlbumActivity.this, "Are you sure you want to delete this album?", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							delete(ActionMode.ALBUM);
						}
					});
					break;

				case "Like":
					dialog.dismiss();
					albumLikesHelper.like();
					break;

				case "Unlike":
					dialog.dismiss();
					albumLikesHelper.unlike();
					break;
				}
			}
		});
	}

	/**
	 * Reachable only by owners, because the photo options button is hidden for everyone else.
	 */
	private void showPhotoOptionsDialog() {
		final String[] options = new String[] { "Edit Information", "Delete" };
		final List<String> optionsList = Arrays.asList(options);
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(AlbumActivity.this);
		final View convertView = getLayoutInflater().inflate(R.layout.list, null);
		alertDialog.setView(convertView);
		alertDialog.setTitle("Photo Options");
		alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		ListView lv = convertView.findViewById(R.id.listView1);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, optionsList);
		lv.setAdapter(adapter);
		final AlertDialog dialog = alertDialog.show();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Looks up the label in the options array, which has the same order as the
				// adapter's list.
				switch (options[position]) {
				case "Edit Information":
					dialog.dismiss();
					showEditInformationDialog(ActionMode.PHOTO);
					break;
				case "Delete":
					dialog.dismiss();
					Helper.showConfirmDialog(AlbumActivity.this, "Are you sure you want to delete this photo?", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							delete(ActionMode.PHOTO);
						}
					});
					break;
				}
			}
		});
	}

	/**
	 * Returns null before the album has loaded. Callers use the result directly, and get(position)
	 * needs position to be less than the list size.
	 */
	private Photo getLoadedPhoto() {
		if (album != null && album.getPhotos() != null)
			return album.getPhotos().get(position);
		else
			return null;
	}

	/**
	 * hideAll and showAll switch the same set of controls, around the loading state and fullscreen
	 * mode.
	 */
	private void hideAll() {
		previewImage.setVisibility(View.GONE);
		photoOptionsBtn.setVisibility(View.GONE);
		downloadImageBtn.setVisibility(View.GONE);
		photoFullScreenBtn.setVisibility(View.GONE);
		likeBtn.setVisibility(View.GONE);
		likesText.setVisibility(View.GONE);
		imageDescription.setVisibility(View.GONE);
		albumPositionDescription.setVisibility(View.GONE);
	}

	private void showAll() {
		previewImage.setVisibility(View.VISIBLE);
		if (album.hasOwner(User.getInstance())) {
			photoOptionsBtn.setVisibility(View.VISIBLE);
		}
		downloadImageBtn.setVisibility(View.VISIBLE);
		photoFullScreenBtn.setVisibility(View.VISIBLE);
		likeBtn.setVisibility(View.VISIBLE);
		// Matches the text syncLikesLayout writes for zero likes, so a photo without likes keeps
		// the count hidden.
		if (!likesText.getText().equals("0 Like")) {
			likesText.setVisibility(View.VISIBLE);
		}
		imageDescription.setVisibility(View.VISIBLE);
		albumPositionDescription.setVisibility(View.VISIBLE);
	}

	private void setPhotoInformation() {
		// Order: image and position label, then description and image height, then like controls.
		setPhoto();
		setPhotoDescription();
		setPhotoLikes();
	}

	private void setPhoto() {
		final Photo loadedPhoto = getLoadedPhoto();
		previewImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// The loading drawable is replaced by the decoded bitmap later in this same call.
		previewImage.setImageDrawable(getResources().getDrawable(R.mipmap.ic_loading));
		String base64Encoded = loadedPhoto.getSrc64();
		// The old bitmap is recycled before decoding the next, so only one preview bitmap is held
		// at a time.
		if (bitmap != null) {
			bitmap.recycle();
		}
		bitmap = Helper.decodeBase64Image(base64Encoded);
		previewImage.setImageBitmap(bitmap);
		// For example, position 1 with a photo count of 5 shows "Photo 2 of 5".
		albumPositionDescription.setText("Photo " + (position + 1) + " of " + album.getPhotoCount());
	}

	private void setPhotoDescription() {
		final Photo loadedPhoto = getLoadedPhoto();
		// With a description the image is 250dp tall to leave room for the text; with null it
		// grows to 320dp. An empty but non-null description still takes the shorter layout.
		if (loadedPhoto.getDescription() != null) {
			previewImage.getLayoutParams().height = Helper.dpToPx(AlbumActivity.this, 250);
			imageDescription.setVisibility(View.VISIBLE);
			imageDescription.setText(loadedPhoto.getDescription());
		} else {
			imageDescription.setVisibility(View.GONE);
			previewImage.getLayoutParams().height = Helper.dpToPx(AlbumActivity.this, 320);
			imageDescription.setText(null);
		}
	}

	private void setPhotoLikes() {
		final Photo loadedPhoto = getLoadedPhoto();
		// A new helper is built for each photo shown, and its sync rebinds likeBtn and likesText,
		// so both act on the photo at position.
		LikesHelper likesHelper = new LikesHelper(AlbumActivity.this, null, Like.currentEntityHasLiked(loadedPhoto.getLikes()), loadedPhoto.getLikes().size(), "photo", loadedPhoto.getId()) {
			@Override
			public void syncLikesLayout() {
				if (hasLiked) {
					likeBtn.setText("Unlike");
					likeBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							unlike();
						}
					});
				} else {
					likeBtn.setText("Like");
					likeBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							like();
						}
					});
				}
				// 0 hides the count; 1 shows "1 Like" and 3 shows "3 Likes".
				if (likesCount == 0) {
					likesText.setVisibility(View.GONE);
				} else {
					likesText.setVisibility(View.VISIBLE);
				}
				likesText.setText(likesCount + " Like" + (likesCount > 1 ? "s" : ""));
				likesText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						showLikedByListing();
					}
				});
			}

			@Override
			public void like() {
				super.like();
				// After the request, the local photo's likes are updated and written back to the
				// album at position, so swiping back shows the new state without a fetch.
				List<Like> likes = LikesHelper.addCurrentEntityToLikes(loadedPhoto.getLikes());
				loadedPhoto.setLikes(likes);
				album.updatePhoto(loadedPhoto, position);
			}

			@Override
			public void unlike() {
				super.unlike();
				List<Like> likes = LikesHelper.removeWithCurrentEntityFromLikes(loadedPhoto.getLikes());
				loadedPhoto.setLikes(likes);
				album.updatePhoto(loadedPhoto, position);
			}
		};
		likesHelper.syncLikesLayout();
	}

	private void delete(final ActionMode mode) {
		String method = null;
		if (mode == ActionMode.ALBUM) {
			// The endpoint is chosen by mode: the whole album, or the photo now shown.
			method = "albums/" + album.getId();
		} else if (mode == ActionMode.PHOTO){
			method = "photos/" + getLoadedPhoto().getId();
		}
		volley.delete(method, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (mode == ActionMode.ALBUM) {
					// After the album is deleted, the app returns to MainActivity and clears the
					// activities above it.
					startActivity(new Intent(AlbumActivity.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
				} else if (mode == ActionMode.PHOTO) {
					showCrouton("Photo deleted", Style.INFO);
					album.removePhotoAt(position);
					// Steps back one photo. At position 0 it stays put, so the photo that moved
					// into index 0 is shown. For example, deleting position 2 of 3 loaded photos
					// leaves 2 photos and shows position 1.
					if (position != 0) {
						position--;
					}
					// Removing the only loaded photo leaves nothing at this position yet, so the
					// next photo is fetched as a swipe would.
					if (album.getPhotos().size() == position) {
						fetchPhoto();
						return;
					}
					setPhotoInformation();
				}
			}
		}, VolleyHelper.getGenericErrorListener(AlbumActivity.this));
	}

	private void saveDetails(final ActionMode mode, final String title, final String description) {
		String method = null;
		// Sends a PUT with the new title and description, and changes the local model only after
		// the server answers.
		if (mode == ActionMode.ALBUM) {
			method = "albums/" + album.getId();
		} else if (mode == ActionMode.PHOTO) {
			method = "photos/" + getLoadedPhoto().getId();
		}
		JSONObject json = new JSONObject();
		try {
			json.put("title", title);
			json.put("description", description);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		volley.put(method, json, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (mode == ActionMode.ALBUM) {
					album.setTitle(title);
					album.setDescription(description);
					showCrouton("Album details updated", Style.INFO);
				} else if (mode == ActionMode.PHOTO) {
					// Only the photo path redraws its description; the album's new title and
					// description appear the next time they are read.
					getLoadedPhoto().setTitle(title);
					getLoadedPhoto().setDescription(description);
					setPhotoDescription();
					showCrouton("Photo details updated", Style.INFO);
				}
			}
		}, VolleyHelper.getGenericErrorListener(AlbumActivity.this));
	}

	private void fetchPhoto() {
		// The preview and description are hidden behind the progress view until the photo arrives.
		previewImage.setVisibility(View.GONE);
		imageDescription.setVisibility(View.GONE);
		progressBarLayout.setVisibility(View.VISIBLE);
		// The server numbers photos from 1, so position 3 requests photo=4.
		volley.get("albums/" + albumId + "/photos?photo=" + (position + 1), null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					JSONObject photoJson = response.getJSONObject("data").getJSONObject("photo");
					JsonParser jsonParser = new JsonParser();
					JsonObject gsonObject = (JsonObject) jsonParser.parse(photoJson.toString());
					Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
					Photo photo = gson.fromJson(gson.toJson(gsonObject), Photo.class);
					// Appended rather than inserted, so both callers check that the list size
					// equals position before calling.
					album.getPhotos().add(photo);
					previewImage.setVisibility(View.VISIBLE);
					imageDescription.setVisibility(View.VISIBLE);
					progressBarLayout.setVisibility(View.GONE);
					setPhotoInformation();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, VolleyHelper.getGenericErrorListener(AlbumActivity.this));
	}

	private class OnSwipeTouchListener implements View.OnTouchListener {

			private final GestureDetector gestureDetector;

			public OnSwipeTouchListener (Context ctx){
				gestureDetector = new GestureDetector(ctx, new GestureListener());
			}

			public void onSwipeLeft() {
			}

			public void onSwipeRight() {
			}

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}

			private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

				private static final int SWIPE_DISTANCE_THRESHOLD = 100;
				private static final int SWIPE_VELOCITY_THRESHOLD = 100;

				/**
				 * Returning true from onDown lets GestureDetector keep following the gesture and
				 * deliver onFling.
				 */
				@Override
				public boolean onDown(MotionEvent e) {
					return true;
				}

				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
					boolean result = false;
					float distanceX = e2.getX() - e1.getX();
					float distanceY = e2.getY() - e1.getY();
					// A fling counts only when horizontal travel exceeds vertical travel and both
					// distance and velocity pass 100. For example, dx = -150, dy = 40 and vx =
					// -800 is a left swipe, which moves to the next photo.
					if (Math.abs(distanceX) > Math.abs(distanceY) && Math.abs(distanceX) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
						if (distanceX > 0)
							onSwipeRight();
						else
							onSwipeLeft();
						result = true;
					}
					return result;
				}
			}
		}

	@Override
	public void onBackPressed() {
		// Back first closes fullscreen through the fullscreen image's click handler; only when
		// fullscreen is closed does it leave the activity.
		if (fullscreenImage.getVisibility() == View.VISIBLE) {
			fullscreenImage.performClick();
		}
		else
			super.onBackPressed();
	}

	private void fileDownloadedNotification(String filename, String filepath) {
		File temp_file = new File(filepath);
		// Tapping the notification sends ACTION_VIEW for the saved file, with a MIME type taken
		// from its path.
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(temp_file), Helper.getMimeType(temp_file.getAbsolutePath()));
		PendingIntent pendingIntent = PendingIntent.getActivity(this,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_notification_geoworld)
				.setContentTitle("File downloaded")
				.setAutoCancel(true)
				.setContentText(filename);
		builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
		builder.setLights(Color.GREEN, 500, 500);
		builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE );
		builder.setContentIntent(pendingIntent);

		// Sets an ID for the notification
		int mNotificationId = (int) System.currentTimeMillis();
		// Gets an instance of the NotificationManager service
		NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Builds the notification and issues it.
		mNotifyMgr.notify(mNotificationId, builder.build());
	}

}
