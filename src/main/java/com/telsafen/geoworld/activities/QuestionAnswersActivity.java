/*
 * Shows one question with its answers, tags, asker details and an optional embedded video, and
 * lets the asker edit or delete it. onCreate reads the question id and calls requestQuestion,
 * whose response becomes a Question model that populateQuestion binds to the views;
 * populateQuestion runs again through changeQuestion whenever a child activity returns an updated
 * question. The page stays hidden behind a progress bar until the HTML body finishes loading. On
 * leaving, returnResult sends the question back with result code 101 if it or its answers changed,
 * while a successful delete finishes with result code 102.
 */
package com.telsafen.geoworld.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.adapters.AnswerAdapter;
import com.telsafen.geoworld.helpers.ConstantValuesHelper;
import com.telsafen.geoworld.helpers.Helper;
import com.telsafen.geoworld.helpers.VideoEnabledWebChromeClient;
import com.telsafen.geoworld.helpers.VolleyHelper;
import com.telsafen.geoworld.models.Answer;
import com.telsafen.geoworld.models.Question;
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

public class QuestionAnswersActivity extends BaseActivity {

    /**
     * Server id of the shown question, read once in onCreate and used to build the fetch and
     * delete paths and the create-answer intent.
     */
    private int question_id;
    /**
     * Current model behind the views; replaced by the fetched copy or by one returned from an edit
     * or answer screen, and sent back to the caller as the "question" result extra.
     */
    private Question question;
    private List<Answer> answers;
    /**
     * HTML style prefix from Helper.getCSS, prepended to the question body; empty until onCreate
     * fills it.
     */
    private String CSS = "";
    private ImageButton questionOptions;
    private VideoEnabledWebView questionVideo = null;
    private Uri videoUri;
    private String videoElement;
    private RecyclerView recyclerView;
    /**
     * Stays null until the first response is bound, which is why returnResult checks it before
     * asking whether answers changed.
     */
    private AnswerAdapter answerAdapter = null;
    private ImageView askerImage;
    private TextView questionTitle, questionDate, askerName, askerIntro, answerCount;
    private boolean isAsker = false;
    private WebView questionContent;
    private TagGroup questionTagsGroup;
    private ProgressBar progressBar;
    private NestedScrollView qaScrollView;
    /**
     * Set only by changeQuestion; together with the adapter's own flag it decides whether
     * returnResult sends result code 101.
     */
    private boolean questionAltered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // These base-class fields are assigned before super.onCreate, so they are already set when
        // the base onCreate runs.
        isMenuEnabled = true;
        isBackable = true;
        shouldShowLogo = false;
        name = "Q&A";
        visibleOptionMenuItemIds.add(R.id.use_as_btn);
        visibleOptionMenuItemIds.add(R.id.add_answer_btn);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_answers);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        CSS = Helper.getCSS(this);

        progressBar = (ProgressBar) findViewById(R.id.qa_progressBar);
        qaScrollView = (NestedScrollView) findViewById(R.id.qa_scrollView);

        questionOptions = (ImageButton) findViewById(R.id.question_options_btn);

        // Bundle.getInt returns 0 when the "question_id" extra is missing, so the request would
        // then ask for question 0.
        question_id = getIntent().getExtras().getInt("question_id");

        requestQuestion();

    }


    /**
     * Fetches the question for the current user at questions/{question_id}/user/{userId}. The
     * "question" object under "data" is mapped onto Question with the server's "yyyy-MM-dd
     * HH:mm:ss" date pattern and then bound by populateQuestion. A malformed body shows a toast
     * and leaves the progress bar up; transport and HTTP errors go to the shared VolleyHelper
     * listener.
     */
    private void requestQuestion() {
        volley.get("questions/" + question_id + "/user/" + User.getInstance().getId(), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject resQuestion = response.getJSONObject("data").getJSONObject("question");
                    // throws when the response carries no answers array
                    resQuestion.getJSONArray("answers");

                    JsonParser jsonParser = new JsonParser();
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                    // Moves the data from the org.json object into Gson's tree model by way of its
                    // string form, since Gson deserializes from its own types or text.
                    JsonObject questionJsonObject = (JsonObject) jsonParser.parse(resQuestion.toString());
                    question = gson.fromJson(gson.toJson(questionJsonObject), Question.class);
                    populateQuestion();
                } catch (JSONException e) {
                    e.printStackTrace();
                    showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
                }
            }
        }, VolleyHelper.getGenericErrorListener(this));
    }

    /**
     * Binds the current question to every view and can run more than once: each call builds a
     * fresh AnswerAdapter over question.getAnswers(), reloads the HTML body, resets the tags and
     * reattaches the click listeners, so after changeQuestion the screen reflects the new model
     * without fetching again.
     */
    private void populateQuestion() {
        answers = question.getAnswers();
        answerAdapter = new AnswerAdapter(this, answers, question);
        recyclerView = (RecyclerView) findViewById(R.id.answers_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(answerAdapter);
        // With a pool size of 0 for view type 0, rows of that type are not kept for reuse once
        // scrolled away, so later binds get newly created holders.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0,0);
        // The list sits inside the NestedScrollView, so it hands scrolling to that parent instead
        // of scrolling on its own.
        recyclerView.setNestedScrollingEnabled(false);

        questionTitle = (TextView) findViewById(R.id.question_title);
        questionContent = (WebView) findViewById(R.id.question_content);
        questionDate = (TextView) findViewById(R.id.question_date);
        questionVideo = (VideoEnabledWebView) findViewById(R.id.question_video);
        questionTagsGroup = (TagGroup) findViewById(R.id.question_tags);
        askerImage = (ImageView) findViewById(R.id.asker_image);
        askerName = (TextView) findViewById(R.id.asker_name);
        askerIntro = (TextView) findViewById(R.id.asker_intro);
        answerCount = (TextView) findViewById(R.id.answer_count);

        askerName.setText(question.getAskerName());

        // Anonymous questions keep whatever image and intro the layout already shows, and they get
        // no profile click listeners below.
        if (!question.isAnonymous()) {
            Picasso.with(getBaseContext()).load(question.getAskerImageUrl()).into(askerImage);
            if (question.getAskerIntro() != null) {
                askerIntro.setVisibility(View.VISIBLE);
                askerIntro.setText(question.getAskerIntro());
            }
        }

        if (question.hasVideo()) {
            questionVideo.setVisibility(View.VISIBLE);
            setupVideo(question.getVideoUrl(), qaScrollView, questionVideo);
        }
        questionTitle.setText(question.getTitle());
        String updatedMark = " - Edited";
        // The suffix is dropped only when both timestamps are equal; for example, created at 10:00
        // and updated at 10:05 shows the 10:05 time followed by " - Edited".
        if (question.getCreatedAtDateTime().isEqual(question.getUpdatedAtDateTime())) updatedMark = "";
        questionDate.setText(question.getUpdatedAtDateTime().toString(ConstantValuesHelper.getDateTimeFormat()) + updatedMark);

        questionContent.setVerticalScrollBarEnabled(false);
        questionContent.setHorizontalScrollBarEnabled(false);
        questionContent.setBackgroundColor(Color.TRANSPARENT);
        // A null base URL loads the CSS-prefixed body as inline HTML decoded as UTF-8.
        questionContent.loadDataWithBaseURL(null, CSS + question.getQuestion(),"text/html", "UTF-8", null);
        questionContent.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                Log.e("progress", progress + "");
                // The scroll view holding the whole page is revealed only when the body reports
                // full progress, so the page appears after its HTML has loaded.
                if (progress == 100) {
                    progressBar.setVisibility(View.GONE);
                    qaScrollView.setVisibility(View.VISIBLE);
                }
            }
        });

        List<String> questionTagsList = question.getQuestionTagsNames();
        String[] questionTags = new String[questionTagsList.size()];

        for (int i = 0; i < questionTagsList.size(); i++) {
            questionTags[i] = questionTagsList.get(i);
        }

        questionTagsGroup.setTags(questionTags);

        // Zero answers leaves the count text as it was; otherwise 1 gives "1 Answer" and 3 gives
        // "3 Answers".
        if (question.getAnswerCount() > 0) {
            answerCount.setText(question.getAnswerCount() + " Answer" + ((question.getAnswerCount() > 1) ? "s" : ""));
        }

        View.OnClickListener profileLinkListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!question.isAnonymous()) {
                    // Individual askers open ProfileActivity with "userId" and page askers open
                    // PageActivity with "pageId"; any other asker type does nothing on tap.
                    if (question.getAskerType() == Question.Type.INDIVIDUAL) {
                        startActivity(new Intent(QuestionAnswersActivity.this, ProfileActivity.class)
                                .putExtra("userId", question.getAskerId()));
                    } else if (question.getAskerType() == Question.Type.PAGE) {
                        startActivity(new Intent(QuestionAnswersActivity.this, PageActivity.class)
                                .putExtra("pageId", question.getAskerId()));
                    }
                }

            }
        };

        if (!question.isAnonymous()) {
            askerImage.setOnClickListener(profileLinkListener);
            askerName.setOnClickListener(profileLinkListener);
        }

        // Only shown and wired when currentEntityIsAsker() is true; the dialog maps DELETE to a
        // second confirmation, EDIT to editQuestion and CANCEL to a plain dismissal.
        if (question.currentEntityIsAsker()) {
            questionOptions.setVisibility(View.VISIBLE);
            questionOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(QuestionAnswersActivity.this);

                    builder.setCancelable(true);
                    builder.setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // The chooser closes first, and deleteQuestion runs only after the
                            // user confirms in the second dialog.
                            dialog.dismiss();
                            Helper.showConfirmDialog(QuestionAnswersActivity.this,
                                    "Are you sure you want to delete this question?",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            deleteQuestion();
                                        }
                                    });
                        }
                    });
                    builder.setNegativeButton("EDIT", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            editQuestion();
                        }
                    });
                    builder.setNeutralButton("CANCEL", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();

                }
            });
        }
    }

    /**
     * Add answer opens AnswerActivity in create mode with request code 102, which onActivityResult
     * matches; every item, this one included, is still passed on to the base handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.add_answer_btn:
                Intent createAnswerIntent = new Intent(this, AnswerActivity.class);
                createAnswerIntent.putExtra("action_type", "create");
                createAnswerIntent.putExtra("question_id", question_id);
                startActivityForResult(createAnswerIntent, 102);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Result code 101 from a child means it returned an updated Question in the "question" extra,
     * and the request code only picks the message: 101 for an edit of this question, 102 for a new
     * answer, 103 for an updated answer. A null extra leaves the screen unchanged, but the message
     * still shows.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 103 && resultCode == 101) {
            Question updatedQuestion = (Question) data.getSerializableExtra("question");
            changeQuestion(updatedQuestion);
            showCrouton("Answer Updated", Style.CONFIRM);
        }
        if (requestCode == 102 && resultCode == 101) {
            Question updatedQuestion = (Question) data.getSerializableExtra("question");
            changeQuestion(updatedQuestion);
            showCrouton("Answer Created", Style.CONFIRM);
        }
        if (requestCode == 101 && resultCode == 101) {
            Question updatedQuestion = (Question) data.getSerializableExtra("question");
            changeQuestion(updatedQuestion);
            showCrouton("Edit Successful", Style.CONFIRM);
        }
    }

    /**
     * Marks the question altered so the caller learns of it on exit, then rebinds all views to the
     * new model.
     */
    private void changeQuestion(Question newQuestion) {
        if (newQuestion != null) {
            questionAltered = true;
            question = newQuestion;
            populateQuestion();
        }
    }

    /**
     * Hands the whole Question to QuestionActivity in edit mode; its reply comes back through
     * onActivityResult under request code 101.
     */
    private void editQuestion() {
        Intent editQuestionIntent = new Intent(this, QuestionActivity.class);
        editQuestionIntent.putExtra("action_type", "edit");
        editQuestionIntent.putExtra("question", question);
        startActivityForResult(editQuestionIntent, 101);
    }

    /**
     * Posts to questions/{id}/user/{userId}/delete; on success it returns the deleted question
     * with result code 102 and closes, while failures go to the generic error listener and the
     * screen stays open.
     */
    private void deleteQuestion() {
        volley.post("questions/" + question_id + "/user/" + User.getInstance().getId() + "/delete", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Intent intent = new Intent();
                intent.putExtra("question", question);
                setResult(102, intent);
                finish();
            }
        }, VolleyHelper.getGenericErrorListener(this));
    }

    @Override
    public void onBackPressed() {
        // The result has to be set before super.onBackPressed finishes the activity, or the caller
        // would not receive it.
        returnResult();
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Also called here so exits other than the back key reach returnResult too.
        returnResult();
        super.onDestroy();
    }

    /**
     * Sets result 101 with the current question only when changeQuestion has run or the adapter
     * reports changed answers; otherwise any earlier result stays as it was.
     */
    public void returnResult() {
        boolean answersAreAltered = (answerAdapter != null && answerAdapter.answersAreAltered());
        if (questionAltered || answersAreAltered) {
            Intent intent = new Intent();
            intent.putExtra("question", question);
            setResult(101, intent);
        }
    }

    /**
     * Plays the given URL in videoView. VideoEnabledWebChromeClient receives the normal layout,
     * the full-screen container and an inflated loading view, and the callback below switches the
     * window between the two states.
     */
    private void setupVideo(String video, View scrollView, VideoEnabledWebView videoView) {

        View nonVideoLayout = findViewById(R.id.nonVideoLayout);
        ViewGroup videoLayout = (ViewGroup) findViewById(R.id.videoLayout);
        View loadingView = getLayoutInflater().inflate(R.layout.video_progress, null);

        VideoEnabledWebChromeClient webChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, loadingView, videoView)
                {
                    // This empty override gives the video page's loading progress no visible
                    // effect; the page-wide progress bar is driven only by the question body's
                    // client.
                    @Override
                    public void onProgressChanged(WebView view, int progress)  {
                    }
        };
        webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
            @Override
            public void toggledFullscreen(boolean fullscreen) {
                // Entering full screen ORs the full-screen and keep-screen-on bits into the window
                // flags, sets low-profile system bars on API 14 and up, and hides the page and
                // action bar; leaving clears the same bits with AND-NOT and restores each of them,
                // so the two branches must stay in step.
                if (fullscreen) {
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    }

                    scrollView.setVisibility(View.GONE);
                    getSupportActionBar().hide();

                }
                else {
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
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
        videoView.setWebChromeClient(webChromeClient);
        videoView.setWebViewClient(new InsideWebViewClient());
        videoView.loadUrl(video);
    }
    private class InsideWebViewClient extends WebViewClient {
        @Override
        // Force links to be opened inside WebView and not in Default Browser
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true after loading the URL tells the WebView that this client has already
            // handled the navigation.
            view.loadUrl(url);
            return true;
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }
}
