/*
 * Screen for writing a new answer to a question or editing an existing one. The answer body is
 * edited in HtmlEditorActivity and kept in htmlContent. Optional attachments are chosen in
 * MediaPickerActivity, and their URIs are stored in the newFileUris, newPhotoUris and newVideoUris
 * fields by onActivityResult. On submit, the form is validated and any attachments are uploaded
 * first; the upload callback then adds the server's saved_files to the JSON. Only after that is
 * createAnswer or updateAnswer posted. Both post paths parse the question that comes back with
 * Gson and hand it to the caller through finishActivityWithResult.
 */
package com.telsafen.geoworld.activities;

import android.app.Activity;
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
import com.telsafen.geoworld.models.Answer;
import com.telsafen.geoworld.models.Question;
import com.telsafen.geoworld.models.User;
import com.telsafen.geoworld.models.enums.ActionType;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Order;
import com.onegravity.rteditor.RTManager;

import de.keyboardsurfer.android.widget.crouton.Style;

import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class AnswerActivity extends BaseFormValidationActivity{


    private String actionType;
    private Answer answer;
    private RTManager mRTManager;
    private Button uploadFileBtn;
    private String[] newFileUris;
    private String[] newPhotoUris;

    private static final int MAX_UPLOADED_FILES = -1;


    @NotEmpty(trim = true)
    @Order(1)
    private EditText rtEditText = null;
    private int question_id = -1;
    private String[] newVideoUris = {};
    private String newVideoUri = "";
    private String htmlContent = "";


    protected void onCreate(Bundle savedInstanceState) {
        // This must be set before super onCreate is called!
        this.actionType = getIntent().getStringExtra("action_type");
        this.isMenuEnabled = false;
        this.isBackable = true;
        this.shouldShowLogo = false;
        // Only the exact value "create" gives "New Answer"; every other action_type gets the edit
        // title.
        this.name = this.actionType.equals("create")?"New Answer":"Edit Answer";

        // The check button id must be registered before super.onCreate so that the base activity's
        // menu setup can see it.
        this.visibleOptionMenuItemIds.add(R.id.check_btn);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answer);

        // Starting with empty arrays lets uploadFilesForAction test their lengths even when the
        // media picker never returned.
        newPhotoUris = new String[]{};
        newFileUris = new String[]{};
        newVideoUris = new String[]{};

        // The "answer_content" key ties the content field to its TextInputLayout, so the base
        // class can show validation errors there.
        formInputLayoutMap.put("answer_content",(TextInputLayout) findViewById(R.id.answer_content_InputLayout));

        form = (ScrollView) findViewById(R.id.answer_form_scrollView);

        this.uploadFileBtn = (Button) findViewById(R.id.upload_files_btn);
        Drawable btnIcon = VectorDrawableCompat.create(getResources(), R.drawable.ic_attach_file_white, null);
        uploadFileBtn.setCompoundDrawablesWithIntrinsicBounds(btnIcon, null, null, null);

        uploadFileBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent mediaIntent = new Intent( AnswerActivity.this,  MediaPickerActivity.class);

                mediaIntent.putExtra("disable_video_btn", true);
                // Request code 112 is matched in onActivityResult to read the picked media.
                startActivityForResult(mediaIntent, 112);
            }
        });


        rtEditText = (EditText) findViewById(R.id.answer_content);
        // The field only shows a placeholder and is not focusable, so a tap opens the editor
        // instead of the keyboard; the real content lives in htmlContent.
        rtEditText.setFocusable(false);
        rtEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent rteEditor = new Intent(AnswerActivity.this, HtmlEditorActivity.class);
                rteEditor.putExtra("html_content",htmlContent);

                startActivityForResult(rteEditor, 103);

            }
        });



        // In edit mode the placeholder is set right away so the @NotEmpty rule passes for existing
        // content; in create mode question_id falls back to -1 when the extra is absent.
        if(this.actionType.equals("edit")){
            this.answer = (Answer) getIntent().getSerializableExtra("answer");
            rtEditText.setText("Tap to show editor...");
            htmlContent = answer.getAnswer();

        }else{
            this.question_id = getIntent().getIntExtra("question_id", -1);

        }


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);


        // Code 103 is the HTML editor result; results from a cancelled editor or picker leave the
        // previous state untouched.
        if(requestCode == 103 && resultCode == Activity.RESULT_OK) {

            htmlContent = data.getStringExtra("html_content");
            // The text is cleared first and the placeholder restored only for non-blank content,
            // so @NotEmpty on the field fails exactly when the edited HTML is empty or whitespace.
            rtEditText.setText("");
            if(htmlContent != null && ! htmlContent.trim().equals("")) {
                rtEditText.setText("Tap to show editor...");
            }


        }else if(requestCode==112 && resultCode == Activity.RESULT_OK){

            // A picker result replaces the whole previous selection rather than adding to it.
            newPhotoUris = data.getStringArrayExtra("photo_uris");
            newFileUris = data.getStringArrayExtra("file_uris");
            newVideoUri = data.getStringExtra("video_uri");

            // The single video URI string is turned into a zero- or one-element array, the form
            // the upload helper takes.
            if(! newVideoUri.equals("")){
                newVideoUris = new String[]{newVideoUri};
            }else{
                newVideoUris = new String[]{};
            }

        }
    }

    /**
     * Replaces the base submit so that the create/update flow goes through uploadFilesForAction;
     * performRequest stays empty here.
     */
    protected void submit(){
        this.validator.validate();

        if(this.isValidForm){

            // "create" maps to ActionType.CREATE and "edit" to ActionType.EDIT; any other
            // action_type sends nothing.
            if(this.actionType.equals("create")) {

                uploadFilesForAction(ActionType.CREATE);

            }else if(this.actionType.equals("edit")){

                uploadFilesForAction(ActionType.EDIT);
            }

        }
    }

    /**
     * Builds {"answer": htmlContent}. With attachments, it uploads them to "files/multiple-upload"
     * and sends the answer only from the upload completion callback. Without attachments, it sends
     * the answer directly.
     */
    public void uploadFilesForAction(final ActionType action){
        try {


            final JSONObject answerJson = new JSONObject();
            answerJson.put("answer", htmlContent);

            if(answerJson != null){



                    // The video check uses the newVideoUri string, not the newVideoUris array.
                    if(newFileUris.length > 0 ||
                            newPhotoUris.length > 0 ||
                            ! newVideoUri.equals("")){


                        FileUploadingHelper fileUploadingHelper = new FileUploadingHelper(this);

                    // The delegate runs when the multipart upload completes; the base delegate's
                    // onCompleted is called before the answer is sent.
                    fileUploadingHelper.setUploadStatusDelegate(new FileUploadingHelper.CustomUploadStatusDelegate(this){
                        @Override
                        public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
                            super.onCompleted(context, uploadInfo, serverResponse);

                            try {

                                JSONObject jsonResponse = new JSONObject(serverResponse.getBodyAsString());
                                // Expects a body like {"data":{"saved_files":{...}}}. A missing
                                // key throws JSONException, which shows a toast, and no answer
                                // request is made.
                                JSONObject savedFiles = jsonResponse.getJSONObject("data").getJSONObject("saved_files");

                                answerJson.put("saved_files", savedFiles);


                                // The answer request starts only after the upload result is
                                // merged, so the server receives the saved file references with
                                // the answer.
                                if(action == ActionType.CREATE){
                                    createAnswer(answerJson);
                                }else{
                                    updateAnswer(answerJson);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                showToast("An unexpected error has occurred",Toast.LENGTH_SHORT);
                            }

                        }


                    });


                        fileUploadingHelper.mediaPickerResultsUploadMultipart("files/multiple-upload", newFileUris, newPhotoUris, newVideoUris);

                }else{

                        if(action == ActionType.CREATE){
                            createAnswer(answerJson);
                        }else{
                            updateAnswer(answerJson);
                        }

                }


            }

        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "An unexpected error has occurred", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * post a new answer to the question and finish with the updated question
     */
     private void createAnswer(JSONObject json) {



        showProgress("Loading...");

        // Builds the URL from the question and the logged-in user, e.g. question_id 7 and user id
        // 3 give "questions/7/user/3/answers/store".
        volley.post("questions/" + question_id + "/user/" + User.getInstance().getId() + "/answers/store",json,

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dismissProgress();
                        showCrouton("Answer created!", Style.CONFIRM);


                    try {

                        // The updated question is read from response.data.question.
                        JSONObject resQuestion = response.getJSONObject("data").getJSONObject("question");

                        JsonParser jsonParser = new JsonParser();
                        Gson gson = new GsonBuilder()
                                .setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                        // The org.json object is re-parsed into a Gson tree so the Gson instance
                        // with the "yyyy-MM-dd HH:mm:ss" date format can map it onto Question.
                        JsonObject questionJsonObject = (JsonObject) jsonParser.parse(resQuestion.toString());
                        Question updatedQuestion =
                                gson.fromJson(gson.toJson(questionJsonObject), Question.class);

                        // Returning the refreshed question lets the caller show the new answer
                        // without fetching it again.
                        finishActivityWithResult(updatedQuestion);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
                    }
                    }

                }, VolleyHelper.getGenericErrorListener(this));
    }

    /**
     * post the edited answer and finish with the updated question
     * @param json
     */
    private void updateAnswer(JSONObject json) {

        showProgress("Loading...");

        // Uses the id of the answer passed in the "answer" extra, e.g. answer 12 and user 3 give
        // "answers/12/user/3/update".
        volley.post("answers/"+answer.getId()+ "/user/" + User.getInstance().getId() + "/update",json,

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dismissProgress();
                        showCrouton("Answer Edited!", Style.CONFIRM);

                        try {


                            // Same response handling as createAnswer: data.question is mapped to a
                            // Question and returned to the caller.
                            JSONObject resQuestion = response.getJSONObject("data").getJSONObject("question");

                            JsonParser jsonParser = new JsonParser();
                            Gson gson = new GsonBuilder()
                                    .setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                            JsonObject questionJsonObject = (JsonObject) jsonParser.parse(resQuestion.toString());
                            Question updatedQuestion =
                                    gson.fromJson(gson.toJson(questionJsonObject), Question.class);

                            finishActivityWithResult(updatedQuestion);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
                        }
                    }
                }, VolleyHelper.getGenericErrorListener(this));
    }


    /**
     * finish activity and return to activity that launched it with result
     */
    public void finishActivityWithResult(Question question){

        Intent intent = new Intent();
        intent.putExtra("question",question);

        // The caller must check for result code 101, not RESULT_OK, to read the "question" extra.
        setResult(101,intent);
        finish();
    }


    /**
     * Empty because the requests are sent from uploadFilesForAction via the overridden submit.
     */
    @Override
    void performRequest() {

    }

    /**
     * Nothing to prefill: the edit content goes into htmlContent in onCreate, not into form
     * fields.
     */
    @Override
    void fillFormFields() {
    }




}
