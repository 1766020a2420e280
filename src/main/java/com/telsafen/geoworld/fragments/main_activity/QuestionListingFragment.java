/*
 * Shows a paged, filterable list of questions fetched as JSON from the app's API. onCreateView
 * builds the list and sends the first request. Scrolling to the bottom requests the next page. The
 * search dialog replaces the keyword and tag filters and restarts from page 1. The fields page,
 * hasMorePages, waitingResponse and the tagId counter tie each request to its reply, and each
 * applied reply goes to the host activity through OnFragmentInteractionListener. Results returned
 * by the create and edit screens change the loaded list in place.
 */
package com.telsafen.geoworld.fragments.main_activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.activities.BaseActivity;
import com.telsafen.geoworld.activities.QuestionActivity;
import com.telsafen.geoworld.activities.QuestionAnswersActivity;
import com.telsafen.geoworld.activities.QuestionTagGroupsActivity;
import com.telsafen.geoworld.adapters.QuestionAdapter;
import com.telsafen.geoworld.helpers.ConstantValuesHelper;
import com.telsafen.geoworld.helpers.VolleyHelper;
import com.telsafen.geoworld.helpers.XmlToHashMapUtil;
import com.telsafen.geoworld.models.Question;
import com.telsafen.geoworld.views.MultiSelectionSpinner;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionListingFragment extends Fragment {


    /**
     * Set while a scroll-triggered page request is in flight so the scroll listener does not start
     * another; the response and error listeners clear it.
     */
    private boolean waitingResponse;

    /**
     * Request counter sent as the tagId query parameter and incremented after each request; a
     * reply is applied only if it echoes the latest value sent, so replies to superseded requests
     * are dropped.
     */
    private int tagId;
    /**
     * Next page number to request; clearPreviousResults resets it to 1 and each applied reply
     * advances it.
     */
    private int page;

    private Button groupByTagBtn;
    private TextView noQuestionsText;
    private ProgressBar progressBar;
    private FloatingActionButton addQuestionBtn;

    private List<Question> questions;
    private QuestionAdapter questionAdapter;
    private RecyclerView recyclerView;
    /**
     * Copied from the reply's hasMorePages flag; scroll loading runs only while it is true.
     */
    private boolean hasMorePages;

    private BaseActivity parentActivity;
    private VolleyHelper volley;

    private String partialUrl;
    private String keywords;
    private SearchView searchView;

    /**
     * Tag ids sent as repeated questionTags[] parameters, first taken from the factory arguments
     * and then replaced by each search.
     */
    private List<Integer> questionTagIds;
    /**
     * Each map turns a display label (its key) into a tag id kept as a string; the maps are loaded
     * from XML resources in onCreateView.
     */
    private Map<String, String> relatedToMap;
    private Map<String, String> broadDisciplineMap;
    private Map<String, String> specificFieldsMap;
    private View view;
    /**
     * Kept from onCreateView so showSearchDialog can inflate its form later.
     */
    private ViewGroup container;
    private LayoutInflater inflater;

    private OnFragmentInteractionListener mListener;

    public QuestionListingFragment() {
        // Required empty public constructor
        waitingResponse = false;
        // The first request sends tagId=1, the next sends 2, and so on.
        tagId = 1;
        page = 0;
        hasMorePages = false;
        keywords = "";
        searchView = null;
        questionTagIds = null;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param partialUrl base URL of the question listing request.
     * @param tagIds question tag ids used as initial filter.
     * @return A new instance of fragment QuestionListingFragment.
     */
    public static QuestionListingFragment newInstance(String partialUrl, List<Integer> tagIds) {
        QuestionListingFragment fragment = new QuestionListingFragment();
        Bundle args = new Bundle();
        args.putString("partial_url", partialUrl);
        // The cast needs a Serializable list such as ArrayList; other List types throw
        // ClassCastException here.
        args.putSerializable("tag_ids", (Serializable) tagIds);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parentActivity = (BaseActivity) getActivity();

        // Without this, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);

        // Expects the arguments bundle written by newInstance.
        partialUrl = getArguments().getString("partial_url");
        questionTagIds = (List<Integer>) getArguments().getSerializable("tag_ids");
        volley = new VolleyHelper(getActivity(), ConstantValuesHelper.getBaseApiUrl());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        this.inflater = inflater;
        this.container = container;

        relatedToMap = XmlToHashMapUtil.getHashMapResource(getActivity(), R.xml.question_related_to);
        broadDisciplineMap = XmlToHashMapUtil.getHashMapResource(getActivity(), R.xml.question_broad_discipline);
        specificFieldsMap = XmlToHashMapUtil.getHashMapResource(getActivity(), R.xml.question_specific_fields);

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_question_listing, container, false);


        // init components
        progressBar = (ProgressBar) view.findViewById(R.id.questions_progressBar);

        questions = new ArrayList<Question>();
        questionAdapter = new QuestionAdapter(getActivity(), questions, QuestionListingFragment.this);

        recyclerView = (RecyclerView) view.findViewById(R.id.questions_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        recyclerView.setAdapter(questionAdapter);
        // A pool size of zero for view type 0 means rows of that type that scroll off are not kept
        // in the shared pool for reuse.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);

        noQuestionsText = (TextView) view.findViewById(R.id.noQuestionsText);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                int totalItem = recyclerView.getLayoutManager().getItemCount();
                int lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager())
                        .findLastVisibleItemPosition();

                // Loads the next page when the last item is visible, no request is pending, the
                // server reported more pages and the list is not empty; with 20 items, position 19
                // coming into view triggers it.
                if ((lastVisibleItem == totalItem - 1) & !waitingResponse) {
                    if (hasMorePages && totalItem != 0) {
                        waitingResponse = true;
                        parentActivity.showToast("Loading...", Toast.LENGTH_SHORT);
                        requestQuestions();
                    }
                }
            }
        });

        // Resets to page 1 and shows the progress bar before the first request.
        clearPreviousResults();
        requestQuestions();

        return view;
    }

    /**
     * Empties the list and resets paging so the next requestQuestions starts from the first page;
     * hasMorePages stays false until that reply arrives, which blocks scroll loading meanwhile.
     */
    private void clearPreviousResults() {
        progressBar.setVisibility(View.VISIBLE);
        questions.clear();
        questionAdapter.notifyDataSetChanged();
        page = 1;
        hasMorePages = false;
    }

    /**
     * Builds the query URL from the current page, counter, keywords and tags, then sends a GET
     * whose reply is handled asynchronously by the listeners below.
     */
    private void requestQuestions() {
        try {
            String delim;
            // Appends to a query string if partialUrl already has one; e.g. "questions?sort=new"
            // with page 2, tagId 3, no keywords and tags [5] becomes
            // "questions?sort=new&page=2&tagId=3&questionTags[]=5".
            if (partialUrl.contains("?")) {
                delim = "&";
            } else {
                delim = "?";
            }
            String url = partialUrl + delim + "page=" + page;

            url += "&tagId=" + tagId;
            // Keywords are URL-encoded as UTF-8, so spaces become "+"; an empty string adds no
            // parameter.
            url += (keywords.equals("")) ? "" : "&keywords=" + URLEncoder.encode(keywords, "UTF-8");
            url += "&" + getQuestionTagsParam();
            // Incremented right after the URL is built, so the matching reply must carry tagId -
            // 1.
            tagId++;
            volley.get(url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    try {
                        JSONObject data = response.getJSONObject("data");
                        JSONArray resultQuestions = data.getJSONArray("questions");
                        // the response must contain the total size of the filtered results
                        data.getString("total");

                        int responseTagId = data.getInt("tagId");
                        // A newer request was sent after this one, e.g. a search issued while a
                        // scroll load was pending, so this reply is ignored.
                        if (responseTagId != tagId - 1) {
                            return;
                        }


                        // An empty first page shows the placeholder text; any other reply appends
                        // its questions and advances page.
                        if (resultQuestions.length() == 0 && page == 1) {
                            noQuestionsText.setText("No questions");
                            noQuestionsText.setVisibility(View.VISIBLE);
                        } else {
                            noQuestionsText.setVisibility(View.GONE);
                            for (int i = 0; i < resultQuestions.length(); i++) {
                                JSONObject resQuestion = resultQuestions.getJSONObject(i);

                                JsonParser jsonParser = new JsonParser();
                                // Each item is converted from org.json into a Gson tree and back
                                // to JSON text so Gson can build a Question using the given
                                // timestamp format.
                                JsonObject gsonObject = (JsonObject) jsonParser.parse(resQuestion.toString());
                                final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                                Question tempQuestion = gson.fromJson(gson.toJson(gsonObject), Question.class);
                                questions.add(tempQuestion);
                            }
                            page++;
                        }
                        questionAdapter.notifyDataSetChanged();
                        progressBar.setVisibility(View.GONE);
                        // Read after the list is updated; a missing flag throws JSONException and
                        // shows the error toast.
                        hasMorePages = data.getBoolean("hasMorePages");

                        // Hands the host the raw data object, the shared list and adapter, and
                        // page already advanced to the next one to fetch.
                        onQuestionResultsReceived(data, questions, questionAdapter, page);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        parentActivity.showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
                    }
                    // Cleared after success or a parse failure so scrolling can request again.
                    waitingResponse = false;
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    try {
                        // Volley leaves networkResponse null when no HTTP reply came back, e.g. on
                        // a timeout or with no connection.
                        NetworkResponse response = error.networkResponse;
                        if (response != null) {
                            // Decodes the body with the charset from the Content-Type header,
                            // falling back to UTF-8, and expects the body to be JSON.
                            String res = new String(
                                    response.data,
                                    HttpHeaderParser.parseCharset(response.headers, "utf-8")
                            );
                            JSONObject jsonError = new JSONObject(res);
                            VolleyHelper.showJsonResponseMessages(parentActivity, jsonError);
                        } else {
                            parentActivity.showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
                        }
                    } catch (UnsupportedEncodingException | JSONException e) {
                        e.printStackTrace();
                        parentActivity.showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
                    }
                    waitingResponse = false;
                }
            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            parentActivity.showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
            waitingResponse = false;
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Hides every item the host inflated, then shows only the four this screen uses.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }

        MenuItem useAsBtn = menu.findItem(R.id.use_as_btn);
        useAsBtn.setVisible(true);

        MenuItem tagsBtn = menu.findItem(R.id.tags_btn);
        tagsBtn.setVisible(true);
        tagsBtn.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                parentActivity.startActivity(new Intent(parentActivity, QuestionTagGroupsActivity.class));
                // Returning false lets the click continue to the normal options-item handling
                // after the activity is started.
                return false;
            }
        });

        MenuItem createQuestion = menu.findItem(R.id.add_item_btn);
        createQuestion.setVisible(true);
        createQuestion.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                createQuestion();
                return false;
            }
        });

        MenuItem searchViewMenuItem = menu.findItem(R.id.android_search_btn);
        searchViewMenuItem.setVisible(true);
        // Removing the action view stops the item from expanding inline, so the click reaches the
        // listener below, which opens the dialog and consumes the click by returning true.
        searchViewMenuItem.setActionView(null);
        searchViewMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                showSearchDialog();
                return true;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Builds a form with three multi-select lists and a keyword field; each list offers the sorted
     * keys of its map as labels.
     */
    public void showSearchDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Search Q&A");

        View customSearchView = inflater.inflate(R.layout.qa_search, container, false);
        final MultiSelectionSpinner relatedTo = (MultiSelectionSpinner) customSearchView.findViewById(R.id.relatedTo);
        relatedTo.setDialogTitle("Related To");
        String[] relatedToKeysArray = relatedToMap.keySet().toArray(new String[relatedToMap.keySet().size()]);
        Arrays.sort(relatedToKeysArray);
        relatedTo.setItems(relatedToKeysArray);

        final MultiSelectionSpinner broadDiscipline = (MultiSelectionSpinner) customSearchView.findViewById(R.id.broadDiscipline);
        broadDiscipline.setDialogTitle("Broad Discipline");
        String[] broadDisciplineKeysArray = broadDisciplineMap.keySet().toArray(new String[broadDisciplineMap.keySet().size()]);
        Arrays.sort(broadDisciplineKeysArray);
        broadDiscipline.setItems(broadDisciplineKeysArray);

        final MultiSelectionSpinner specificFields = (MultiSelectionSpinner) customSearchView.findViewById(R.id.specificFields);
        specificFields.setDialogTitle("Specific Fields");
        String[] specificFieldsKeysArray = specificFieldsMap.keySet().toArray(new String[specificFieldsMap.keySet().size()]);
        Arrays.sort(specificFieldsKeysArray);
        specificFields.setItems(specificFieldsKeysArray);

        final EditText keywordsText = (EditText) customSearchView.findViewById(R.id.keywords);


        builder.setView(customSearchView);

        builder.setPositiveButton("Search", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                keywords = keywordsText.getText().toString();
                // Starts a new tag list, so filters from earlier searches or from the factory
                // arguments are replaced, not merged.
                questionTagIds = new ArrayList<Integer>();

                List<String> relatedToLabels = relatedTo.getSelectedStrings();
                for (int i = 0; i < relatedToLabels.size(); i++) {
                    // Each selected label is mapped back to its id string and parsed; tags are
                    // added in the order related, specific, then broad, and a value that is not an
                    // integer throws NumberFormatException.
                    questionTagIds.add(Integer.parseInt(relatedToMap.get(relatedToLabels.get(i))));
                }

                List<String> specificFieldsLabels = specificFields.getSelectedStrings();
                for (int i = 0; i < specificFieldsLabels.size(); i++) {
                    questionTagIds.add(Integer.parseInt(specificFieldsMap.get(specificFieldsLabels.get(i))));
                }

                List<String> broadDisciplineLabels = broadDiscipline.getSelectedStrings();
                for (int i = 0; i < broadDisciplineLabels.size(); i++) {
                    questionTagIds.add(Integer.parseInt(broadDisciplineMap.get(broadDisciplineLabels.get(i))));
                }
                // Restarts the listing from page 1 with the new filters; the new tagId causes any
                // pending reply to be ignored.
                clearPreviousResults();
                requestQuestions();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        // show() creates the dialog, which must exist before its positive button can be fetched
        // below.
        final AlertDialog searchDialog = builder.show();

        keywordsText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done key runs the same handler as the Search button.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    searchDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    return true;
                }
                return false;
            }
        });

    }

    /**
     * Joins tag ids as repeated array parameters, e.g. [3, 7] gives
     * "questionTags[]=3&questionTags[]=7"; null or empty gives "".
     */
    private String getQuestionTagsParam() {
        String param = "";
        if (questionTagIds != null && questionTagIds.size() > 0) {
            param = "questionTags[]=" + String.valueOf(questionTagIds.get(0));
            for (int i = 1; i < questionTagIds.size(); i++) {
                param += "&questionTags[]=" + String.valueOf(questionTagIds.get(i));
            }
        }
        return param;
    }

    /**
     * Forwards only while attached, because onDetach sets mListener to null.
     */
    public void onQuestionResultsReceived(JSONObject data, List<Question> questions, QuestionAdapter questionAdapter, int page) {
        if (mListener != null) {
            mListener.onFragmentInteraction(data, questions, questionAdapter, page);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, otherwise attaching fails with
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // after create QA
        if (requestCode == 100 && resultCode == 100) {
            Question newQuestion = (Question) data.getSerializableExtra("question");
            questions.add(0, newQuestion);
            questionAdapter.notifyDataSetChanged();

            Intent showQuestionIntent = new Intent(parentActivity, QuestionAnswersActivity.class);
            showQuestionIntent.putExtra("question_id", newQuestion.getId());
            startActivityForResult(showQuestionIntent, 109);
        }
        // after the edit/delete QA result returns
        if (requestCode == 109) {

            // Result 101 carries an edited question, which replaces the entry with the same id;
            // 102 carries a deleted one, which is removed by id. Only the first match is changed.
            if (resultCode == 101) {
                Question updatedQuestion = (Question) data.getSerializableExtra("question");

                for (int i = 0; i < questions.size(); i++) {
                    if (questions.get(i).getId() == updatedQuestion.getId()) {
                        questions.set(i, updatedQuestion);
                        questionAdapter.notifyDataSetChanged();
                        break;
                    }
                }
                return;
            } else if (resultCode == 102) {
                Question updatedQuestion = (Question) data.getSerializableExtra("question");
                for (int i = 0; i < questions.size(); i++) {
                    if (questions.get(i).getId() == updatedQuestion.getId()) {
                        questions.remove(i);
                        questionAdapter.notifyDataSetChanged();
                        break;
                    }
                }
                // The confirmation shows even if the question was not among the loaded pages.
                parentActivity.showCrouton("Question deleted", Style.CONFIRM);

                return;
            }
        }
    }

    /**
     * Request code 100 sends the result to the creation branch of onActivityResult.
     */
    private void createQuestion() {
        Intent createQuestionIntent = new Intent(getActivity(), QuestionActivity.class);
        createQuestionIntent.putExtra("action_type", "create");
        startActivityForResult(createQuestionIntent, 100);
    }

    /**
     * Implemented by the host activity to receive each applied page of results along with the
     * shared list and adapter.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(JSONObject data, List<Question> questions, QuestionAdapter questionAdapter, int page);
    }
}
