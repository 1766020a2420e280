/*
 * Lets the user write a new reply to a group discussion, or edit an existing one. The reply body
 * is written in a separate HTML editor activity, opened by tapping a non-focusable field.
 * Attachments come from a media picker activity. Both results arrive through onActivityResult and
 * are stored in htmlContent and the URI arrays. On submit, uploadFilesForAction first uploads any
 * attachments and adds the server's saved_files to the JSON. It then calls createReply or
 * updateReply, and each of those posts the JSON and finishes with the returned GroupDiscussion.
 * The launching intent must carry "action_type" together with either "group_discussion_id"
 * (create) or a serialized "reply" (edit).
 */
package com.telsafen.geoworld.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;

import com.android.volley.Response;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.helpers.FileUploadingHelper;
import com.telsafen.geoworld.helpers.VolleyHelper;
import com.telsafen.geoworld.models.GroupDiscussion;
import com.telsafen.geoworld.models.GroupDiscussionReply;
import com.telsafen.geoworld.models.User;
import com.telsafen.geoworld.models.enums.ActionType;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Order;
import com.onegravity.rteditor.RTManager;

import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupDiscussionReplyActivity extends BaseFormValidationActivity {

    /**
     * Taken from the "action_type" extra and compared with "create" and "edit". It is dereferenced
     * before super.onCreate, so the extra must be present.
     */
    private String actionType;

    /**
     * Validated by Saripaar as non-empty after trimming. The field only ever shows a placeholder,
     * never the HTML itself, so it passes only when the editor returned non-blank content or in
     * edit mode.
     */
    @NotEmpty(trim = true)
    @Order(1)
    private EditText rtEditText = null;

    private Button uploadFileBtn;

    /**
     * Replaced wholesale by each media picker result, not appended to. Their lengths decide
     * whether an upload happens before the post.
     */
    private String[] newPhotoUris;
    private String[] newFileUris;
    /**
     * Single video URI from the picker. newVideoUris wraps it as a one-element array, or holds an
     * empty array when it is "", because the upload helper expects arrays.
     */
    private String newVideoUri = "";
    private String[] newVideoUris = new String[]{};

    /**
     * Stays at -1 unless create mode reads the "group_discussion_id" extra. It is only used to
     * build the create URL.
     */
    private int group_discussion_id = -1;
    /**
     * Set only in edit mode; its id builds the update URL.
     */
    private GroupDiscussionReply reply;

    private RTManager mRTManager;
    /**
     * The reply body that is actually sent as "reply". It is handed to the HTML editor and
     * replaced by whatever the editor returns.
     */
    private String htmlContent = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The action type, the flags and the title are assigned before super.onCreate, so the
        // values are in place by the time the base class's onCreate runs.
        actionType = getIntent().getStringExtra("action_type");

        isMenuEnabled = false;
        isBackable = true;
        shouldShowLogo = false;
        // Any value other than "create" gets the edit title.
        name = (actionType.equals("create")) ? "New Reply" : "Edit Reply";
        visibleOptionMenuItemIds.add(R.id.check_btn);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_discussion_reply);

        // Reset to empty arrays so uploadFilesForAction can read their lengths even if the picker
        // never returns.
        newPhotoUris = new String[]{};
        newFileUris = new String[]{};
        newVideoUris = new String[]{};
        formInputLayoutMap.put("reply_content", (TextInputLayout) findViewById(R.id.reply_content_InputLayout));
        form = (ScrollView) findViewById(R.id.reply_form_scrollView);

        // Assign available buttons
        uploadFileBtn = (Button) findViewById(R.id.upload_files_btn);
        Drawable btnIcon = VectorDrawableCompat.create(getResources(), R.drawable.ic_attach_file_white, null);
        uploadFileBtn.setCompoundDrawablesWithIntrinsicBounds(btnIcon, null, null, null);

        uploadFileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mediaIntent = new Intent(GroupDiscussionReplyActivity.this, MediaPickerActivity.class);
                mediaIntent.putExtra("disable_video_btn", true);
                // Request code 112 routes the picker result to the attachment branch of
                // onActivityResult; the picker's video button is disabled.
                startActivityForResult(mediaIntent, 112);
            }
        });

        rtEditText = (EditText) this.findViewById(R.id.reply_content);

        // Non-focusable field that opens the HTML editor when tapped
        rtEditText.setFocusable(false);
        rtEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent rteEditor = new Intent(GroupDiscussionReplyActivity.this, HtmlEditorActivity.class);
                rteEditor.putExtra("html_content", htmlContent);
                // Request code 105 routes the editor's HTML back into htmlContent.
                startActivityForResult(rteEditor, 105);
            }
        });

        // Edit mode shows the placeholder immediately, so validation passes, and seeds the editor
        // with the existing reply. Every other action type reads the discussion id, defaulting to
        // -1.
        if (actionType.equals("edit")) {
            reply = (GroupDiscussionReply) getIntent().getSerializableExtra("reply");
            rtEditText.setText("Tap to show editor...");
            htmlContent = reply.getReply();

        } else {
            group_discussion_id = getIntent().getIntExtra("group_discussion_id", -1);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled results and unknown request codes change nothing.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 105 && resultCode == RESULT_OK) {
            htmlContent = data.getStringExtra("html_content");
            // The field is cleared first, so blank editor output leaves it empty and the NotEmpty
            // check fails on submit. For example, an editor result of "  " trims to "", so no
            // placeholder is set.
            rtEditText.setText("");
            if (htmlContent != null && !htmlContent.trim().equals("")) {
                rtEditText.setText("Tap to show editor...");
            }
        } else if (requestCode == 112
                && resultCode == RESULT_OK) {

            newPhotoUris = data.getStringArrayExtra("photo_uris");
            newFileUris = data.getStringArrayExtra("file_uris");
            newVideoUri = data.getStringExtra("video_uri");
            if (!newVideoUri.equals("")) {
                newVideoUris = new String[]{newVideoUri};
            } else {
                newVideoUris = new String[]{};
            }
        }
    }

    @Override
    protected void submit() {
        // The post proceeds only when isValidForm holds after validation. An action type other
        // than "create" or "edit" does nothing.
        validator.validate();
        if (isValidForm) {
            if (actionType.equals("create")) {
                uploadFilesForAction(ActionType.CREATE);
            } else if (actionType.equals("edit")) {
                uploadFilesForAction(ActionType.EDIT);
            }
        }
    }

    /**
     * Builds the request JSON, then either uploads the attachments and posts from the upload
     * callback, or posts straight away when there is nothing to upload. A JSONException here shows
     * a toast and nothing is sent.
     */
    public void uploadFilesForAction(final ActionType action) {
        try {
            final JSONObject replyJson = new JSONObject();
            replyJson.put("reply", this.htmlContent);
            if (replyJson != null) {
                // Any file, photo or video triggers a multipart upload first.
                if (newFileUris.length > 0 || newPhotoUris.length > 0
                        || !newVideoUri.equals("")) {
                    FileUploadingHelper fileUploadingHelper = new FileUploadingHelper(this);
                    // onCompleted runs after the upload finishes. It takes data.saved_files from
                    // the server body and adds it to replyJson before posting. A parse failure
                    // shows a toast and skips the post.
                    fileUploadingHelper.setUploadStatusDelegate(new FileUploadingHelper.CustomUploadStatusDelegate(this) {
                        @Override
                        public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
                            super.onCompleted(context, uploadInfo, serverResponse);
                            try {
                                JSONObject jsonResponse = new JSONObject(serverResponse.getBodyAsString());
                                JSONObject savedFiles = jsonResponse.getJSONObject("data").getJSONObject("saved_files");
                                replyJson.put("saved_files", savedFiles);

                                if (action == ActionType.CREATE) {
                                    createReply(replyJson);
                                } else {
                                    updateReply(replyJson);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                showToast("An unexpected error has occurred",
                                        Toast.LENGTH_SHORT);
                            }
                        }
                    });
                    fileUploadingHelper.mediaPickerResultsUploadMultipart("files/multiple-upload", newFileUris, newPhotoUris, newVideoUris);
                } else {
                    // With no attachments, the JSON holds only "reply".
                    if (action == ActionType.CREATE) {
                        createReply(replyJson);
                    } else {
                        updateReply(replyJson);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "An unexpected error has occurred",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts to a URL built from the discussion id and the current user id; for example, discussion
     * 7 and user 3 give "group-discussions/7/user/3/group-discussion-replies/store". The
     * response's data.groupDiscussion becomes a GroupDiscussion returned to the caller. Network
     * errors go to the shared generic listener.
     */
    private void createReply(JSONObject replyJson) {
        showProgress("Loading...");
        volley.post("group-discussions/" + group_discussion_id + "/user/"
                + User.getInstance().getId() + "/group-discussion-replies/store", replyJson, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                dismissProgress();
                try {
                    JSONObject resGroupDiscussion = response.getJSONObject("data").getJSONObject("groupDiscussion");

                    JsonParser jsonParser = new JsonParser();
                    // The pattern tells Gson how to parse the date strings in the server's
                    // discussion JSON.
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                    // The org.json object is re-parsed into a Gson tree and serialized again, so
                    // that Gson can map it onto the model class.
                    JsonObject groupDiscussionJsonObject = (JsonObject) jsonParser.parse(resGroupDiscussion.toString());
                    GroupDiscussion updatedGroupDiscussion = gson.fromJson(gson.toJson(groupDiscussionJsonObject), GroupDiscussion.class);

                    finishActivityWithResult(updatedGroupDiscussion);

                } catch (JSONException e) {
                    e.printStackTrace();
                    showToast("An unexpected error has occurred",
                            Toast.LENGTH_SHORT);
                }
            }
        }, VolleyHelper.getGenericErrorListener(this));
    }

    /**
     * Posts the edited reply to "group-discussion-replies/{replyId}/user/{userId}/update". The
     * server answers with the whole parent discussion, which is converted exactly as in
     * createReply.
     */
    private void updateReply(JSONObject replyJson) {
        showProgress("Loading...");
        volley.post("group-discussion-replies/" + reply.getId() + "/user/"
                + User.getInstance().getId() + "/update", replyJson, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                dismissProgress();
                try {
                    JSONObject resGroupDiscussion = response.getJSONObject("data").getJSONObject("groupDiscussion");

                    JsonParser jsonParser = new JsonParser();
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                    JsonObject groupDiscussionJsonObject = (JsonObject) jsonParser.parse(resGroupDiscussion.toString());
                    GroupDiscussion updatedGroupDiscussion = gson.fromJson(gson.toJson(groupDiscussionJsonObject), GroupDiscussion.class);

                    finishActivityWithResult(updatedGroupDiscussion);

                } catch (JSONException e) {
                    e.printStackTrace();
                    showToast("An unexpected error has occurred",
                            Toast.LENGTH_SHORT);
                }
            }
        }, VolleyHelper.getGenericErrorListener(this));
    }

    public void finishActivityWithResult(GroupDiscussion groupDiscussion) {
        Intent intent = new Intent();
        // Activity finished ok, return the data
        intent.putExtra("group_discussion", groupDiscussion);
        // The result code is 101 rather than RESULT_OK, so the caller must check for 101 to read
        // "group_discussion".
        setResult(101, intent);
        finish();
    }

    /**
     * Left empty because submit in this class performs the posting itself.
     */
    @Override
    void performRequest() {

    }

    @Override
    void fillFormFields() {

    }
}
