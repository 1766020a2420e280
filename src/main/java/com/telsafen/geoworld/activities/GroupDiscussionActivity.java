/*
 * Runs the form that creates or edits a group discussion; the "action_type" intent extra chooses
 * which. The form collects a title, HTML content edited in a separate editor activity (request
 * 113), keyword chips, and attachments chosen in a media picker (request 112). On submit, the form
 * is validated and turned into JSON. If new attachments exist, they are uploaded first and the
 * server's "saved_files" object is added to the JSON before the create or update POST; otherwise
 * the POST is sent at once. The discussion the server returns is mapped with Gson and handed back
 * to the caller with result code 100 for a create or 101 for an edit.
 */
package com.telsafen.geoworld.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.Toast;

import com.android.volley.Response;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.helpers.FileUploadingHelper;
import com.telsafen.geoworld.helpers.VolleyHelper;
import com.telsafen.geoworld.models.Group;
import com.telsafen.geoworld.models.GroupDiscussion;
import com.telsafen.geoworld.models.Tag;
import com.telsafen.geoworld.models.User;
import com.telsafen.geoworld.models.enums.ActionType;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Order;
import com.onegravity.rteditor.RTManager;
import com.plumillonforge.android.chipview.Chip;
import com.plumillonforge.android.chipview.ChipView;
import com.plumillonforge.android.chipview.OnChipClickListener;

import java.util.ArrayList;
import java.util.List;

import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupDiscussionActivity extends BaseFormValidationActivity {
    private String actionType;
    private ChipView chipDefault;
    private Button uploadFileBtn;
    /**
     * The URI arrays come from the media picker. They start empty in onCreate so the length checks
     * in uploadFilesForAction never run on null.
     */
    private String[] newFileUris;
    private String[] newPhotoUris;
    private String[] newVideoUris;
    private ProgressDialog fileUploadProgressDialog;
    private CheckBox deleteVideo;

    /**
     * Saripaar validation: with trim = true, a title of only whitespace counts as empty, and Order
     * sets the order in which fields are checked.
     */
    @NotEmpty(trim = true)
    @Order(1)
    private EditText title;

    private List<Chip> discussionTags;

    /**
     * This field only holds placeholder text. The real HTML is kept in htmlContent, so this check
     * passes only when the placeholder has been set.
     */
    @NotEmpty(trim = true)
    @Order(2)
    private EditText rtEditText = null;
    private RTManager mRTManager;
    private GroupDiscussion groupDiscussion = null;
    private String newVideoUri = "";
    private String htmlContent = "";
    /**
     * This flag is sent to the media picker. It is true while an edited discussion still has a
     * video that the user has not marked for deletion.
     */
    private boolean disableVideoBtn = false;


    private String SelectedPDF;

    /**
     * This is set only when creating; createGroupDiscussion uses it to build its URL.
     */
    private Group group;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // actionType is read before super.onCreate because the screen name depends on it. A
        // missing extra makes the equals call throw a NullPointerException.
        actionType = getIntent().getStringExtra("action_type");

        isMenuEnabled = false;
        isBackable = true;
        shouldShowLogo = false;
        name = actionType.equals("create") ? "New Discussion" : "Edit Discussion";
        visibleOptionMenuItemIds.add(R.id.check_btn);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_discussion);

        newPhotoUris = new String[0];
        newFileUris = new String[0];
        newVideoUris = new String[0];
        deleteVideo = (CheckBox) findViewById(R.id.delete_video);
        title = (EditText) findViewById(R.id.group_discussion_title);
        // TextInputLayouts are registered under string keys in the inherited formInputLayoutMap.
        formInputLayoutMap.put("group_discussion_title", (TextInputLayout) findViewById(R.id.group_discussion_title_InputLayout));
        formInputLayoutMap.put("group_discussion_content", (TextInputLayout) findViewById(R.id.group_discussion_content_InputLayout));
        form = (ScrollView) findViewById(R.id.group_discussion_form_scrollView);

        uploadFileBtn = (Button) findViewById(R.id.upload_files_btn);
        Drawable btnIcon = VectorDrawableCompat.create(getResources(), R.drawable.ic_attach_file_white, null);
        uploadFileBtn.setCompoundDrawablesWithIntrinsicBounds(btnIcon, null, null, null);
        uploadFileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mediaIntent = new Intent(GroupDiscussionActivity.this, MediaPickerActivity.class);

                mediaIntent.putExtra("disable_video_btn", disableVideoBtn);
                // The picker's result is handled under request code 112 in onActivityResult.
                GroupDiscussionActivity.this.startActivityForResult(mediaIntent, 112);
            }
        });

        rtEditText = (EditText) findViewById(R.id.group_discussion_content);
        // The field is made non-focusable so tapping it opens the HTML editor instead of the
        // keyboard. The editor receives the current htmlContent and replies under request code
        // 113.
        rtEditText.setFocusable(false);

        rtEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent rteEditor = new Intent(GroupDiscussionActivity.this, HtmlEditorActivity.class);
                rteEditor.putExtra("html_content", htmlContent);
                startActivityForResult(rteEditor, 113);
            }
        });

        chipDefault = (ChipView) findViewById(R.id.group_discussion_chipview);
        discussionTags = new ArrayList<>();

        chipDefault.setChipList(discussionTags);
        chipDefault.setOnChipClickListener(new OnChipClickListener() {
            @Override
            public void onChipClick(Chip chip) {
                // Matches are gathered first and removed afterwards, because removing while
                // iterating would throw ConcurrentModificationException. Every chip with the
                // tapped text is removed, so duplicates go together.
                List<Chip> toRemove = new ArrayList<Chip>();
                for (Chip existingChip : discussionTags)
                    if (existingChip.getText().equals(chip.getText()))
                        toRemove.add(existingChip);

                for (Chip removingChip : toRemove) {
                    discussionTags.remove(removingChip);
                }

                // The list is reassigned so the ChipView redraws without the removed chips.
                chipDefault.setChipList(discussionTags);
            }
        });

        final ImageButton addKeywordBtn = (ImageButton) findViewById(R.id.group_discussion_tags_btn);
        addKeywordBtn.setColorFilter(Color.argb(255, 30, 96, 57));
        addKeywordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(GroupDiscussionActivity.this);
                builder.setTitle("Add Keyword");

                final EditText input = new EditText(GroupDiscussionActivity.this);
                input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                builder.setView(input);

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is added as typed, so empty or repeated input becomes its own
                        // chip.
                        discussionTags.add(new Tag(input.getText().toString()));
                        chipDefault.setChipList(discussionTags);
                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.show();
            }
        });

        // In edit mode the form is filled from the passed discussion and group stays null. In
        // create mode groupDiscussion stays null. createGroupDiscussion and updateGroupDiscussion
        // each use only their own one of these.
        if (actionType.equals("edit")) {
            groupDiscussion = (GroupDiscussion) getIntent().getSerializableExtra("group_discussion");
            populateGroupDiscussionForm();
        } else if (actionType.equals("create")) {
            group = (Group) getIntent().getSerializableExtra("group");
        }
    }

    @Override
    void performRequest() {
    }

    @Override
    void fillFormFields() {
    }

    @Override
    protected void submit() {
        // isValidForm is read right after validate(), so this relies on the validator having
        // updated that flag by this point.
        validator.validate();
        if (isValidForm) {
            if (actionType.equals("create")) {
                uploadFilesForAction(ActionType.CREATE);
            } else if (actionType.equals("edit")) {
                uploadFilesForAction(ActionType.EDIT);
            }
        }
    }

    private void populateGroupDiscussionForm() {
        title.setText(groupDiscussion.getTitle());
        // The placeholder is shown instead of the HTML itself. It also gives the field text so the
        // NotEmpty check passes.
        rtEditText.setText("Tap to show editor...");
        htmlContent = groupDiscussion.getPost();

        for (String tagName : groupDiscussion.getTags()) {
            chipDefault.add(new Tag(tagName));
        }

        // show check box if group discussion has video
        if (groupDiscussion.hasVideo()) {
            deleteVideo.setVisibility(View.VISIBLE);
            // Editing a discussion that has a video starts with the picker's video button
            // disabled.
            disableVideoBtn = groupDiscussion.hasVideo();

            deleteVideo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Checking the delete box re-enables video picking so a replacement can be
                    // chosen; unchecking it disables picking again.
                    disableVideoBtn = !isChecked;
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The field is cleared first and gets the placeholder back only for non-blank HTML. Blank
        // content therefore leaves the field empty, and validation then rejects it.
        if (requestCode == 113 && resultCode == Activity.RESULT_OK) {
            htmlContent = data.getStringExtra("html_content");

            rtEditText.setText("");
            if (htmlContent != null && !htmlContent.trim().equals("")) {
                rtEditText.setText("Tap to show editor...");
            }
        }
        else if (requestCode == 112 && resultCode == Activity.RESULT_OK) {
            newPhotoUris = data.getStringArrayExtra("photo_uris");
            newFileUris = data.getStringArrayExtra("file_uris");
            newVideoUri = data.getStringExtra("video_uri");

            // getStringExtra returns null if "video_uri" is absent, and this equals call would
            // then throw. For example, "" gives an empty array and any other value gives a
            // one-element array.
            if (!newVideoUri.equals("")) {
                newVideoUris = new String[]{newVideoUri};
            } else {
                newVideoUris = new String[]{};
            }
        }
    }

    public void uploadFilesForAction(final ActionType action) {
        final JSONObject groupDiscussionJson = getJsonGroupDiscussion();

        if (groupDiscussionJson != null) {
            // When an edited discussion keeps its existing video (delete box unchecked), any newly
            // picked video is dropped before uploading.
            if (!deleteVideo.isChecked() && groupDiscussion != null) {
                if (groupDiscussion.hasVideo()) {
                    newVideoUris = new String[]{};
                }
            }

            // With no new files, photos or videos, the JSON is posted directly and no upload
            // happens.
            if (!(newFileUris.length > 0 || newPhotoUris.length > 0 || newVideoUris.length > 0)) {
                if (action == ActionType.CREATE) {
                    createGroupDiscussion(groupDiscussionJson);
                }
                else {
                    updateGroupDiscussion(groupDiscussionJson);
                }
            }
            else {
                FileUploadingHelper fileUploadingHelper = new FileUploadingHelper(this);
                // When the upload completes, "data.saved_files" is read from the response body and
                // attached to the JSON before create or update runs. A parse failure only shows a
                // toast, so nothing is posted.
                fileUploadingHelper.setUploadStatusDelegate(new FileUploadingHelper.CustomUploadStatusDelegate(this) {
                    @Override
                    public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
                        super.onCompleted(context, uploadInfo, serverResponse);

                        try {
                            JSONObject savedFiles = new JSONObject(serverResponse.getBodyAsString())
                                    .getJSONObject("data")
                                    .getJSONObject("saved_files");

                            groupDiscussionJson.put("saved_files", savedFiles);

                            if (action == ActionType.CREATE) {
                                createGroupDiscussion(groupDiscussionJson);
                            }
                            else {
                                updateGroupDiscussion(groupDiscussionJson);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
                        }
                    }
                });

                fileUploadingHelper.mediaPickerResultsUploadMultipart(
                        "files/multiple-upload",
                        newFileUris,
                        newPhotoUris,
                        newVideoUris
                );
            }
        }
    }

    /**
     * The result is null only after a JSONException, which has already shown a toast;
     * uploadFilesForAction then does nothing.
     */
    public JSONObject getJsonGroupDiscussion() {
        JSONObject groupDiscussionJson = null;

        try {
            groupDiscussionJson = new JSONObject();

            // The "deleteVideo" key is added only when the box is checked; otherwise it is left
            // out.
            if (deleteVideo.isChecked()) {
                groupDiscussionJson.put("deleteVideo", true);
            }

            // The array is sized to the chip count, and each slot is filled with one chip's text
            // in list order; for example, three chips give a three-element tagArray.
            String[] tagArray = new String[chipDefault.getChipList().size()];

            int t = 0;
            for (Chip tag : chipDefault.getChipList()) {
                tagArray[t] = tag.getText();
                t++;
            }

            groupDiscussionJson.put("title", title.getText());
            groupDiscussionJson.put("post", htmlContent);
            groupDiscussionJson.put("tagArray", new JSONArray(tagArray));
        }
        catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "An unexpected error has occurred", Toast.LENGTH_SHORT).show();
            groupDiscussionJson = null;
        }

        return groupDiscussionJson;
    }

    public void createGroupDiscussion(JSONObject json) {
        showProgress("Loading...");

        // For example, group 5 and user 9 give "groups/5/group-discussions/user/9/store". volley
        // is inherited from the base class.
        volley.post(
                "groups/" + group.getId() + "/group-discussions/user/" + User.getInstance().getId() + "/store",
                json,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Progress is dismissed before parsing, so it closes even if parsing
                        // fails.
                        dismissProgress();

                        try {
                            JSONObject resGroupDiscussion = response.getJSONObject("data").getJSONObject("groupDiscussion");
                            JsonParser jsonParser = new JsonParser();
                            // Dates in the response must match "yyyy-MM-dd HH:mm:ss" for Gson to
                            // map them.
                            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                            JsonObject groupDiscussionJsonObject = (JsonObject) jsonParser.parse(resGroupDiscussion.toString());
                            // The org.json object is parsed into a Gson tree, serialized again,
                            // and mapped onto GroupDiscussion.
                            GroupDiscussion newGroupDiscussion = gson.fromJson(gson.toJson(groupDiscussionJsonObject), GroupDiscussion.class);
                            finishActivityWithResult(newGroupDiscussion, 100);
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(GroupDiscussionActivity.this, "An unexpected error has occurred", Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                VolleyHelper.getGenericErrorListener(this)
        );
    }

    public void updateGroupDiscussion(JSONObject json) {
        showProgress("Loading...");

        // Updates are addressed by the discussion id and the user id, not by the group id.
        volley.post(
                "group-discussions/" + groupDiscussion.getId() + "/user/" + User.getInstance().getId() + "/update",
                json,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dismissProgress();

                        try {
                            JSONObject resGroupDiscussion = response.getJSONObject("data").getJSONObject("groupDiscussion");
                            JsonParser jsonParser = new JsonParser();
                            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                            JsonObject groupDiscussionJsonObject = (JsonObject) jsonParser.parse(resGroupDiscussion.toString());
                            GroupDiscussion updatedGroupDiscussion = gson.fromJson(gson.toJson(groupDiscussionJsonObject), GroupDiscussion.class);
                            // Result code 101 marks an update, and 100 marks a create.
                            finishActivityWithResult(updatedGroupDiscussion, 101);
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(GroupDiscussionActivity.this, "An unexpected error has occurred", Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                VolleyHelper.getGenericErrorListener(this)
        );
    }

    /**
     * The discussion is returned as an extra, and the custom result code is used in place of
     * RESULT_OK; for example, a created discussion comes back with 100.
     */
    public void finishActivityWithResult(GroupDiscussion groupDiscussion, int resultCode) {
        Intent intent = new Intent();
        intent.putExtra("group_discussion", groupDiscussion);
        setResult(resultCode, intent);
        finish();
    }
}
