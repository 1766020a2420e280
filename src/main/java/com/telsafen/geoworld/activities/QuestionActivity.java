/*
 * Drives a form that creates or edits a question: a title, an HTML body written in a separate
 * editor activity, three multi-select tag lists and media attachments chosen in a picker activity.
 * onCreate reads the "action_type" extra and fills the tag lists from XML maps of label to id; in
 * edit mode it also fills the form from the passed Question. submit validates, then
 * uploadFilesForAction builds the request JSON, uploads any picked media first and adds the
 * returned "saved_files", then posts a create or update. The server's question is parsed back into
 * a Question and returned to the caller through setResult and finish. htmlContent, the URI arrays
 * and disableVideoBtn carry state between the child activities and the submit path.
 */
package com.telsafen.geoworld.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;

import com.android.volley.Response;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.helpers.FileUploadingHelper;
import com.telsafen.geoworld.helpers.VolleyHelper;
import com.telsafen.geoworld.helpers.XmlToHashMapUtil;
import com.telsafen.geoworld.models.Question;
import com.telsafen.geoworld.models.QuestionTag;
import com.telsafen.geoworld.models.User;
import com.telsafen.geoworld.models.enums.ActionType;
import com.telsafen.geoworld.views.MultiSelectionSpinner;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Order;
import com.onegravity.rteditor.RTManager;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionActivity extends BaseFormValidationActivity {
    /**
     * Holds "create" or "edit" from the launching intent; it picks the screen title, whether the
     * form is prefilled and which endpoint submit uses.
     */
    private String actionType;
    /**
     * These annotations are read by the Saripaar validator that submit runs; Order sets the
     * sequence in which fields are checked.
     */
    @NotEmpty(trim = true)
    @Order(1)
    private EditText title;
    /**
     * Never typed into: it only shows a placeholder, so the NotEmpty rule passes only while the
     * placeholder is set, which tracks whether htmlContent has a body.
     */
    @NotEmpty(trim = true)
    @Order(2)
    private EditText rtEditText = null;
    private MultiSelectionSpinner relatedTo, broadDiscipline, specificFields;
    /**
     * Set to empty arrays in onCreate so the length checks in uploadFilesForAction work before
     * anything is picked; each picker result replaces them.
     */
    private String[] newPhotoUris, newFileUris, newVideoUris;
    /**
     * htmlContent is the real body that is sent as "question"; newVideoUri is the single video
     * path from the picker.
     */
    private String newVideoUri = "", htmlContent = "";
    /**
     * Passed to the media picker; it is true while an existing video is kept, so a second one
     * cannot be added.
     */
    private boolean disableVideoBtn = false;
    private String SelectedPDF;
    private CheckBox deleteVideo;
    private Question question = null;
    /**
     * Each map goes from a display label, shown in a spinner, to the id string sent to the server.
     */
    private Map<String, String> relatedToMap, broadDisciplineMap, specificFieldsMap;
    private RTManager mRTManager;
    private Button uploadFileBtn;
    private ProgressDialog fileUploadProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extra must be present, since equals is called on it straight away.
        actionType = getIntent().getStringExtra("action_type");

        isMenuEnabled = false;
        isBackable = true;
        shouldShowLogo = false;
        name = actionType.equals("create") ? "New Question" : "Edit Question";
        visibleOptionMenuItemIds.add(R.id.check_btn);
        // Screen title, back behaviour and menu items are set before super.onCreate runs.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_question);

        newPhotoUris = new String[0];
        newFileUris = new String[0];
        newVideoUris = new String[0];

        deleteVideo = (CheckBox) findViewById(R.id.delete_video);
        title = (EditText) findViewById(R.id.question_title);
        relatedToMap = XmlToHashMapUtil.getHashMapResource(this, R.xml.question_related_to);
        broadDisciplineMap = XmlToHashMapUtil.getHashMapResource(this, R.xml.question_broad_discipline);
        specificFieldsMap = XmlToHashMapUtil.getHashMapResource(this, R.xml.question_specific_fields);
        formInputLayoutMap.put("question_title", (TextInputLayout) findViewById(R.id.question_title_InputLayout));
        formInputLayoutMap.put("question_content", (TextInputLayout) findViewById(R.id.question_content_InputLayout));
        form = (ScrollView) findViewById(R.id.question_form_scrollView);

        relatedTo = (MultiSelectionSpinner) findViewById(R.id.related_to);
        relatedTo.setDialogTitle("Related To");
        // Keys are sorted so the list order does not follow map iteration order; ids are found
        // later by looking up the selected label.
        String[] relatedToKeysArray = relatedToMap.keySet().toArray(new String[relatedToMap.keySet().size()]);
        Arrays.sort(relatedToKeysArray);
        relatedTo.setItems(relatedToKeysArray);

        broadDiscipline = (MultiSelectionSpinner) findViewById(R.id.broad_discipline);
        broadDiscipline.setDialogTitle("Broad Discipline");
        String[] broadDisciplineKeysArray = broadDisciplineMap.keySet().toArray(new String[broadDisciplineMap.keySet().size()]);
        Arrays.sort(broadDisciplineKeysArray);
        broadDiscipline.setItems(broadDisciplineKeysArray);

        specificFields = (MultiSelectionSpinner) findViewById(R.id.specific_fields);
        specificFields.setDialogTitle("Specific Fields");
        String[] specificFieldsKeysArray = specificFieldsMap.keySet().toArray(new String[specificFieldsMap.keySet().size()]);
        Arrays.sort(specificFieldsKeysArray);
        specificFields.setItems(specificFieldsKeysArray);

        uploadFileBtn = (Button) findViewById(R.id.upload_files_btn);
        // The attach icon is loaded as a vector drawable through the compat loader.
        Drawable ic = VectorDrawableCompat.create(getResources(), R.drawable.ic_attach_file_white, null);
        uploadFileBtn.setCompoundDrawablesWithIntrinsicBounds(ic, null, null, null);
        uploadFileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mediaIntent = new Intent(QuestionActivity.this, MediaPickerActivity.class);
                mediaIntent.putExtra("disable_video_btn", disableVideoBtn);
                // Request code 112 is handled in onActivityResult, which replaces all three URI
                // arrays.
                startActivityForResult(mediaIntent, 112);
            }
        });


        rtEditText = (EditText) findViewById(R.id.question_content);
        // Not focusable, so no keyboard opens; a tap opens the HTML editor instead, seeded with
        // the current body, under request code 100.
        rtEditText.setFocusable(false);
        rtEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent rteEditor = new Intent(QuestionActivity.this, HtmlEditorActivity.class);
                rteEditor.putExtra("html_content", htmlContent);
                startActivityForResult(rteEditor, 100);
            }
        });

        // Edit mode needs a Serializable "question" extra. The spinners already have their items
        // at this point, so the saved tag names can be matched.
        if (actionType.equals("edit")) {
            question = (Question) getIntent().getSerializableExtra("question");
            populateQuestionForm();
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
        // isValidForm is read right after validate() returns, so this check relies on the
        // validator having updated it.
        validator.validate();

        if (isValidForm) {
            // Only the first empty tag group is reported; one selection in each group is required
            // before anything is uploaded.
            if (relatedTo.getSelectedIndices().isEmpty()) {
                showToast("At least one \"Related To\" tag is required.", Toast.LENGTH_LONG);
                isValidForm = false;
            } else if (broadDiscipline.getSelectedIndices().isEmpty()) {
                showToast("At least one \"Broad Discipline\" tag is required.", Toast.LENGTH_LONG);
                isValidForm = false;
            } else if (specificFields.getSelectedIndices().isEmpty()) {
                showToast("At least one \"Specific Fields\" tag is required.", Toast.LENGTH_LONG);
                isValidForm = false;
            }
        }

        if (isValidForm) {
            // Any other action type passes validation but sends nothing.
            if (actionType.equals("create")) {
                uploadFilesForAction(ActionType.CREATE);
            } else if (actionType.equals("edit")) {
                uploadFilesForAction(ActionType.EDIT);
            }
        }
    }

    private void populateQuestionForm() {
        title.setText(question.getTitle());

        // The placeholder stands in for the existing body, which satisfies NotEmpty; the HTML
        // itself is kept in htmlContent for the editor and for submit.
        rtEditText.setText("Tap to show editor...");
        htmlContent = question.getQuestion();

        List<QuestionTag> relatedToTagList = question.getRelatedToTags();
        List<String> relatedToKeys = new ArrayList<>();
        for (QuestionTag tempRelatedToTag : relatedToTagList) {
            relatedToKeys.add(tempRelatedToTag.getName());
        }
        // Tags are selected by name, so names from the server must match labels in the XML map to
        // be shown as selected.
        relatedTo.setSelectedItems(relatedToKeys.toArray(new String[0]));

        List<QuestionTag> broadDisciplineTagList = question.getBroadDisciplineTags();
        List<String> broadDisciplineKeys = new ArrayList<>();
        for (QuestionTag tempBroadDisciplineTag : broadDisciplineTagList) {
            broadDisciplineKeys.add(tempBroadDisciplineTag.getName());
        }
        broadDiscipline.setSelectedItems(broadDisciplineKeys.toArray(new String[0]));

        List<QuestionTag> specificFieldTagList = question.getSpecificFieldsTags();
        List<String> specificFieldKeys = new ArrayList<>();
        for (QuestionTag profSpecificFieldsTag : specificFieldTagList) {
            specificFieldKeys.add(profSpecificFieldsTag.getName());
        }
        specificFields.setSelectedItems(specificFieldKeys.toArray(new String[0]));

        // The delete checkbox appears only for a question that already has a video. The picker's
        // video option starts disabled and comes back only once delete is checked.
        if (question.hasVideo()) {
            deleteVideo.setVisibility(View.VISIBLE);
            disableVideoBtn = question.hasVideo();
            deleteVideo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    disableVideoBtn = !isChecked;
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The placeholder is cleared first, so an empty body from the editor makes the content
        // field fail NotEmpty on the next submit.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            htmlContent = data.getStringExtra("html_content");
            rtEditText.setText("");

            if (htmlContent != null && !htmlContent.equals("")) {
                rtEditText.setText("Tap to show editor...");
            }
        } else if (requestCode == 101 && resultCode == RESULT_OK) {
            htmlContent = data.getStringExtra("html_content");
            rtEditText.setText("");

            // Unlike code 100, this branch trims the body: "   " leaves the field empty here but
            // sets the placeholder under 100.
            if (htmlContent != null && !htmlContent.trim().equals("")) {
                rtEditText.setText("Tap to show editor...");
            }
        } else if (requestCode == 111 && resultCode == RESULT_OK) {

        } else if (requestCode == 112 && resultCode == RESULT_OK) {
            // A picker result replaces the previous selection as a whole, so earlier picks are
            // dropped, not merged.
            newPhotoUris = data.getStringArrayExtra("photo_uris");
            newFileUris = data.getStringArrayExtra("file_uris");
            newVideoUri = data.getStringExtra("video_uri");

            // The picker must return a non-null "video_uri"; one non-empty path becomes a
            // one-element array, and "" clears the video list.
            if (!newVideoUri.equals("")) {
                newVideoUris = new String[1];
                newVideoUris[0] = newVideoUri;
            } else {
                newVideoUris = new String[0];
            }
        }
    }

    public void uploadFilesForAction(final ActionType action) {
        final JSONObject questionJson = getJsonQuestion();
        if (questionJson != null) {
            // When an edited question keeps its existing video, any newly picked video is dropped
            // so that only the existing one stays attached.
            if (!deleteVideo.isChecked() && question != null && question.hasVideo()) {
                newVideoUris = new String[0];
            }

            // Media is uploaded only if at least one URI is pending, for example 2 photos, 0 files
            // and 0 videos. The create or update then runs from the upload callback, after
            // "saved_files" from the response's "data" is added to the question JSON.
            if (newFileUris.length > 0 || newPhotoUris.length > 0 || newVideoUris.length > 0) {
                FileUploadingHelper fileUploadingHelper = new FileUploadingHelper(this);
                fileUploadingHelper.setUploadStatusDelegate(new FileUploadingHelper.CustomUploadStatusDelegate(this) {
                    @Override
                    public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
                        super.onCompleted(context, uploadInfo, serverResponse);
                        try {
                            JSONObject resJsonObject = new JSONObject(serverResponse.getBodyAsString());
                            JSONObject savedFiles = resJsonObject.getJSONObject("data")
                                    .getJSONObject("saved_files");
                            questionJson.put("saved_files", savedFiles);

                            if (action == ActionType.CREATE) {
                                createQuestion(questionJson);
                            } else {
                                updateQuestion(questionJson);
                            }
                        } catch (JSONException e) {
                            // A response without data.saved_files ends here: the question is not
                            // posted and only a toast is shown.
                            e.printStackTrace();
                            QuestionActivity.this.showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
                        }
                    }
                });
                // Files, photos and videos go in one multipart request to the shared
                // multiple-upload endpoint.
                fileUploadingHelper.mediaPickerResultsUploadMultipart("files/multiple-upload",
                        newFileUris, newPhotoUris, newVideoUris);
            } else {
                // With nothing to upload, the JSON is posted straight away and carries no
                // "saved_files" key.
                if (action == ActionType.CREATE) {
                    createQuestion(questionJson);
                } else {
                    updateQuestion(questionJson);
                }
            }
        }
    }

    /**
     * Returns null after a JSONException, which makes uploadFilesForAction do nothing.
     */
    public JSONObject getJsonQuestion() {
        JSONObject questionJson;
        try {
            questionJson = new JSONObject();
            List<String> relatedToLabels = relatedTo.getSelectedStrings();
            int[] relatedToIds = new int[relatedToLabels.size()];
            for (int i = 0; i < relatedToLabels.size(); i++) {
                // Each selected label is mapped to its id string and parsed as an int. A
                // non-numeric id throws NumberFormatException, which the JSONException catch below
                // does not cover.
                relatedToIds[i] = Integer.parseInt(relatedToMap.get(relatedToLabels.get(i)));
            }

            List<String> broadDisciplineLabels = broadDiscipline.getSelectedStrings();
            int[] broadDisciplineIds = new int[broadDisciplineLabels.size()];
            for (int i = 0; i < broadDisciplineLabels.size(); i++) {
                broadDisciplineIds[i] = Integer.parseInt(broadDisciplineMap.get(broadDisciplineLabels.get(i)));
            }

            List<String> specificFieldsLabels = specificFields.getSelectedStrings();
            int[] specificFieldsIds = new int[specificFieldsLabels.size()];
            for (int i = 0; i < specificFieldsLabels.size(); i++) {
                specificFieldsIds[i] = Integer.parseInt(specificFieldsMap.get(specificFieldsLabels.get(i)));
            }

            // The key is sent only when checked; leaving the box unchecked omits "deleteVideo"
            // rather than sending false.
            if (deleteVideo.isChecked()) {
                questionJson.put("deleteVideo", true);
            }
            questionJson.put("title", title.getText());
            questionJson.put("question", htmlContent);

            // Each int id array becomes a JSON array, for example ids 3 and 7 give [3,7].
            questionJson.put("relatedTo", new JSONArray(relatedToIds));
            questionJson.put("broadDiscipline", new JSONArray(broadDisciplineIds));
            questionJson.put("specificFields", new JSONArray(specificFieldsIds));
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(QuestionActivity.this,
                    "An unexpected error has occurred", Toast.LENGTH_SHORT).show();
            questionJson = null;
        }

        return questionJson;
    }

    public void createQuestion(JSONObject questionJson) {
        showProgress("Loading...");
        // The create endpoint is scoped to the current user's id from the User singleton.
        volley.post("questions/user/" + User.getInstance().getId() + "/store", questionJson,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The progress dialog is dismissed before parsing, so a parse failure
                        // leaves the form open with just a toast.
                        dismissProgress();
                        try {
                            JSONObject resQuestion = response.getJSONObject("data").getJSONObject("question");

                            JsonParser jsonParser = new JsonParser();
                            // The returned question is turned back into a Question through Gson.
                            // The date format must match how the server writes timestamps for the
                            // date fields to parse.
                            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                            JsonObject questionJsonObject = (JsonObject) jsonParser.parse(resQuestion.toString());
                            Question updatedQuestion = gson.fromJson(gson.toJson(questionJsonObject), Question.class);
                            // Result code 100 tells the caller a question was created; it is not
                            // RESULT_OK.
                            finishActivityWithResult(updatedQuestion, 100);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(QuestionActivity.this,
                                    "An unexpected error has occurred", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, VolleyHelper.getGenericErrorListener(this));
    }

    public void updateQuestion(JSONObject questionJson) {
        showProgress("Loading...");
        // The update URL needs question's id, which is only set in edit mode from the launching
        // intent.
        volley.post("questions/" + question.getId() + "/user/" + User.getInstance().getId() + "/update", questionJson,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // The confirmation crouton is shown before the response is parsed, so it
                        // appears even if parsing fails.
                        QuestionActivity.this.showCrouton("Question created", Style.CONFIRM);
                        dismissProgress();
                        try {
                            JSONObject resQuestion = response.getJSONObject("data").getJSONObject("question");

                            JsonParser jsonParser = new JsonParser();
                            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                            JsonObject questionJsonObject = (JsonObject) jsonParser.parse(resQuestion.toString());
                            Question updatedQuestion = gson.fromJson(gson.toJson(questionJsonObject), Question.class);
                            // Result code 101 marks an update, so the caller can tell it apart
                            // from a create's 100.
                            finishActivityWithResult(updatedQuestion, 101);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(QuestionActivity.this,
                                    "An unexpected error has occurred", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, VolleyHelper.getGenericErrorListener(this));
    }

    public void finishActivityWithResult(Question question, int resultCode) {
        Intent intent = new Intent();
        // The caller reads the saved question back from the result intent under the "question"
        // key.
        intent.putExtra("question", question);
        setResult(resultCode, intent);
        finish();
    }
}
