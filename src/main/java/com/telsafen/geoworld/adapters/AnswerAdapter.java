/*
 * Binds a list of Answer objects to answer cards in a RecyclerView, and renders each answer's HTML
 * in a WebView behind a CSS prefix that is fetched once when the adapter is built.
 * onBindViewHolder sets each card's visibility and click handlers from the answer's flags and the
 * optional question. Those handlers call voteAnswer, acceptAnswer and deleteAnswer, which POST to
 * the API through one shared VolleyHelper. On success the callbacks update the shared answers
 * list, the bound card and the answersAreAltered flag. Both constructors cast the context to
 * BaseActivity, so the context must be an activity.
 */
package com.telsafen.geoworld.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.activities.AnswerActivity;
import com.telsafen.geoworld.activities.BaseActivity;
import com.telsafen.geoworld.activities.PageActivity;
import com.telsafen.geoworld.activities.ProfileActivity;
import com.telsafen.geoworld.helpers.ConstantValuesHelper;
import com.telsafen.geoworld.helpers.Helper;
import com.telsafen.geoworld.helpers.VolleyHelper;
import com.telsafen.geoworld.models.Answer;
import com.telsafen.geoworld.models.Question;
import com.telsafen.geoworld.models.User;
import com.squareup.picasso.Picasso;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.List;

import org.json.JSONObject;

/**
 * This is the adapter class for the answer cards.
 */
public class AnswerAdapter extends RecyclerView.Adapter<AnswerAdapter.MyViewHolder> {
    /**
     * Used for Picasso, dialogs, starting activities and resources, and cast to BaseActivity or
     * Activity wherever an activity is needed.
     */
    private Context mContext;
    /**
     * The caller's own list, not a copy: deleteAnswer removes from it and the callbacks mutate its
     * items, so the caller sees those changes.
     */
    private List<Answer> answers;
    /**
     * HTML prefix placed before every answer body so the WebView applies the app's styles.
     */
    private String CSS = "";
    /**
     * One client shared by the vote, accept and delete requests, built on the base API URL.
     */
    VolleyHelper volley;
    /**
     * Set only in onAttachedToRecyclerView; acceptAnswer walks its children, so an accept can only
     * succeed once the adapter is attached.
     */
    private RecyclerView mRecyclerView;
    /**
     * Becomes true after a successful accept or delete and is never set back to false in this
     * class.
     */
    private boolean answersAreAltered = false;     //if any of the answers are altered
    /**
     * Null when the two-argument constructor is used, which hides the accept button and limits the
     * options button to the responder's own answers.
     */
    private Question question = null;

    /**
     * Leaves question null, so no answer can be accepted through this adapter.
     */
    public AnswerAdapter(Context mContext, List<Answer> answers) {
        this.mContext = mContext;
        this.answers = answers;
        volley = new VolleyHelper(mContext, ConstantValuesHelper.getBaseApiUrl());
        CSS = Helper.getCSS((BaseActivity) mContext);
    }

    /**
     * Supplying the question lets its asker delete and accept answers from these cards.
     */
    public AnswerAdapter(Context mContext, List<Answer> answers, Question question) {
        this.mContext = mContext;
        this.answers = answers;
        this.question = question;
        volley = new VolleyHelper(mContext, ConstantValuesHelper.getBaseApiUrl());
        CSS = Helper.getCSS((BaseActivity) mContext);
    }

    /**
     * Looks up every child view of the card once, so binding can reuse them without further
     * findViewById calls.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView responderImage;
        public TextView responderName;
        public TextView responderIntro;
        public TextView answerDate;
        public WebView answerContent;
        public ImageButton answerOptions;
        public ImageButton acceptBtn;
        public ImageButton upvoteBtn;
        public ImageButton downvoteBtn;
        public ImageButton acceptedAnsweredBtn;
        public Button voteCountBtn;
        public CardView cardView;
        public LinearLayout cardLayout;

        public MyViewHolder(View view) {
            super(view);
            responderImage = (ImageView) view.findViewById(R.id.responder_image);
            responderName = (TextView) view.findViewById(R.id.responder_name);
            responderIntro = (TextView) view.findViewById(R.id.responder_intro);
            answerDate = (TextView) view.findViewById(R.id.answer_date);
            answerContent = (WebView) view.findViewById(R.id.answer_content);
            answerOptions = (ImageButton) view.findViewById(R.id.answer_options_btn);
            acceptBtn = (ImageButton) view.findViewById(R.id.answer_accept_btn);
            upvoteBtn = (ImageButton) view.findViewById(R.id.upvote_btn);
            downvoteBtn = (ImageButton) view.findViewById(R.id.downvote_btn);
            acceptedAnsweredBtn = (ImageButton) view.findViewById(R.id.answer_accepted_btn);
            voteCountBtn = (Button) view.findViewById(R.id.vote_count_btn);
            cardView = (CardView) view.findViewById(R.id.answer_card_view);
            cardLayout = (LinearLayout) view.findViewById(R.id.card_layout);
        }
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the view itself; the parent is
        // passed only so the layout params resolve.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_answer, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // Holders are recycled, so each branch below sets its views explicitly; otherwise a card
        // could keep the image, listeners or styling of the answer it showed before.
        final Answer answer = answers.get(position);

        holder.cardView.setTag(position);

        holder.responderName.setText(answer.getResponderName());

        // Anonymous answers show no picture, no intro and no profile link.
        if (!answer.isAnonymous()) {

            Picasso.with(mContext)
                    .load(answer.getResponderImageUrl())
                    .into(holder.responderImage);
            if (answer.getResponderIntro() != null) {
                holder.responderIntro.setVisibility(View.VISIBLE);
                holder.responderIntro.setText(answer.getResponderIntro());
            } else {
                holder.responderIntro.setVisibility(View.GONE);
            }
        } else {
            // Cancels any pending Picasso load so an image requested for an earlier answer cannot
            // land on this anonymous card.
            Picasso.with(mContext).cancelRequest(holder.responderImage);
            holder.responderImage.setImageDrawable(null);
            holder.responderIntro.setVisibility(View.GONE);
        }
        // The suffix is kept only when the created and updated times differ; created 10:00 and
        // updated 10:05 shows the 10:05 time followed by " - Edited".
        String edited = " - Edited";
        if (answer.getCreatedAtDateTime().isEqual(answer.getUpdatedAtDateTime()))
            edited = "";
        holder.voteCountBtn.setText(String.valueOf(answer.getVoteCount()));
        holder.voteCountBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_thumb_up_custom, 0, 0, 0);
        // The color is resolved through ContextCompat and applied to the vote count button with a
        // corner radius of 8.
        int colorToUse = ContextCompat.getColor(mContext, R.color.custom_holo_blue_dark);

        Helper.roundAndColorize(holder.voteCountBtn, 8, colorToUse);

        // Shows the updated time, which equals the created time for an answer that was never
        // edited.
        holder.answerDate.setText(answer.getUpdatedAtDateTime().toString(ConstantValuesHelper.getDateTimeFormat()) + edited);

        holder.answerContent.setVerticalScrollBarEnabled(false);
        holder.answerContent.setHorizontalScrollBarEnabled(false);
        holder.answerContent.setBackgroundColor(Color.TRANSPARENT);
        // The CSS string comes first so its styles apply to the answer's HTML; the transparent
        // background lets the card show through the WebView.
        holder.answerContent.loadDataWithBaseURL(null, CSS + answer.getAnswer(),
                "text/html", "UTF-8", null);

        /**
         * This is linked to the user profile when i click on the profile picture or the name
         */
        View.OnClickListener profileLinkListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!answer.isAnonymous()) { //if it is not anonymous go to profile/page
                    // Responder types other than INDIVIDUAL and PAGE do nothing on click.
                    if (answer.getResponderType() == Answer.Type.INDIVIDUAL)
                        mContext.startActivity(new Intent(mContext, ProfileActivity.class)
                                .putExtra("userId", answer.getResponderId()));
                    else if (answer.getResponderType() == Answer.Type.PAGE)
                        mContext.startActivity(new Intent(mContext, PageActivity.class)
                                .putExtra("pageId", answer.getResponderId()));
                }
            }
        };


        if (!answer.isAnonymous()) {   //then set the URL for the user's profile
            holder.responderName.setOnClickListener(profileLinkListener);
            holder.responderImage.setOnClickListener(profileLinkListener);
        } else {
            // Clearing the listeners stops a recycled holder from still linking to the previous
            // responder's profile.
            holder.responderName.setOnClickListener(null);
            holder.responderImage.setOnClickListener(null);
        }


        // The vote buttons are hidden here when voting is not allowed and shown otherwise.
        if (!answer.votingIsAllowed()) { //then you cant vote again
            holder.upvoteBtn.setVisibility(View.GONE);
            holder.downvoteBtn.setVisibility(View.GONE);
        } else {
            holder.upvoteBtn.setVisibility(View.VISIBLE);
            holder.downvoteBtn.setVisibility(View.VISIBLE);
        }

        /**
         * Change the up/down vote
         */
        holder.upvoteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the position captured at bind time to find the answer, and the holder so
                // the result updates this card.
                voteAnswer(position, holder, "upvote");
            }
        });
        holder.downvoteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                voteAnswer(position, holder, "downvote");
            }
        });


        // Options appear on the responder's own answer, or on any answer to the asker's question;
        // only the responder also gets EDIT.
        if (answer.currentEntityIsResponder() ||
                (question != null && question.currentEntityIsAsker())) { //if answer is yours or question is yours
            holder.answerOptions.setVisibility(View.VISIBLE);
            holder.answerOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setCancelable(true);
                    // DELETE closes this dialog and asks again before deleteAnswer runs.
                    builder.setPositiveButton("DELETE",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    Helper.showConfirmDialog(mContext,
                                            "Are you sure you want to delete this answer?",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    deleteAnswer(position);
                                                }
                                            });
                                }
                            });
                    if (answer.currentEntityIsResponder()) {
                        builder.setNegativeButton("EDIT", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                //now go to edit activity to edit answer
                                Intent editAnswerIntent = new Intent(mContext, AnswerActivity.class);
                                // Opens AnswerActivity in edit mode with the Answer as an extra;
                                // the result goes to the hosting activity's onActivityResult under
                                // request code 103, not to this adapter.
                                editAnswerIntent.putExtra("action_type", "edit");
                                editAnswerIntent
                                        .putExtra("answer", answer);
                                ((BaseActivity) mContext).startActivityForResult(editAnswerIntent, 103);
                            }
                        });
                    }
                    builder.setNeutralButton("CANCEL", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // CANCEL only closes the dialog, leaving the answer unchanged.
                            dialog.cancel();
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            });
        } else {
            holder.answerOptions.setVisibility(View.GONE);
        }

        //if needed change style
        if (answer.isAccepted()) { //then set the card accepted
            // Shows the accepted badge and a padded border around the card.
            setCardAccepted(holder);
        } else {
            // Undoes accepted styling that a recycled holder may still carry.
            holder.acceptedAnsweredBtn.setVisibility(View.GONE);
            holder.cardLayout.setPadding(0, 0, 0, 0);
            holder.cardLayout.setBackground(null);
        }

        /**
         * For the asker accept the best answers
         */
        if (question != null && question.currentEntityIsAsker() &&
                !question.hasAcceptedAnswer()) { //if it is yours and there is no accepted answer yet
            // Shown only to the asker while the question has no accepted answer, behind a
            // confirmation.
            holder.acceptBtn.setVisibility(View.VISIBLE);
            holder.acceptBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Helper.showConfirmDialog(mContext, "Are you sure? " +
                                    "You can accept an answer only once.",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    acceptAnswer(position, holder);
                                }
                            });
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return answers.size();
    }


    //vote the answer - this is executed by the current entity
    private void voteAnswer(final int position, final MyViewHolder holder, final String vote) {
        // Posts with a null body to a path such as "answers/12/user/5/upvote" for answer 12, user
        // 5 and an upvote, relative to the base URL. Errors go to the generic listener and leave
        // the card unchanged.
        volley.post("answers/" + answers.get(position).getId() + "/user/"
                        + User.getInstance().getId() + "/" + vote,
                null,
                new Response.Listener < JSONObject > () {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Hiding the buttons and clearing allowVoting makes a later rebind keep
                        // them hidden, since onBindViewHolder checks votingIsAllowed().
                        holder.upvoteBtn.setVisibility(View.GONE);
                        holder.downvoteBtn.setVisibility(View.GONE);

                        answers.get(position).setAllowVoting(false);
                        // The text shows the model count adjusted by one: a count of 4 shows 5
                        // after an upvote and 3 after a downvote.
                        if (vote.equals("upvote"))
                            holder.voteCountBtn.setText(String.valueOf(answers.get(position).getVoteCount() + 1));
                        else
                            holder.voteCountBtn.setText(String.valueOf(answers.get(position).getVoteCount() - 1));
                    }
                }, VolleyHelper.getGenericErrorListener(mContext));
    }

    /**
     * Accept this answer as correct - this is called from ASKER
     */
    private void acceptAnswer(final int position, final MyViewHolder holder) {
        // Same path pattern as voting, ending in "/accept".
        volley.post("answers/" + answers.get(position).getId() + "/user/"
                        + User.getInstance().getId() + "/accept",
                null,
                new Response.Listener < JSONObject > () {
                    @Override
                    public void onResponse(JSONObject response) {
                        Crouton.makeText((Activity) mContext, "Answer accepted!",
                                Style.CONFIRM).show();
                        // Styles the clicked card right away; the model and question updates below
                        // cover later binds.
                        setCardAccepted(holder);

                        //now update the answers
                        answers.get(position).setAccepted(1);

                        //update the question
                        if (question != null)
                            question.setAccepted(true);

                        //now hide the accept buttons of all the shown answers
                        int count = mRecyclerView.getChildCount();
                        // Visits only the child views the RecyclerView currently holds and hides
                        // the accept button on each.
                        for (int i = 0; i < count; i++) {
                            View child = mRecyclerView.getChildAt(i);
                            // This local holder shadows the parameter of the same name for the
                            // rest of the loop body.
                            AnswerAdapter.MyViewHolder holder = (AnswerAdapter.MyViewHolder)
                                    mRecyclerView.getChildViewHolder(child);

                            holder.acceptBtn.setVisibility(View.GONE);
                        }
                        // Tells the caller through answersAreAltered() that the data changed.
                        answersAreAltered = true;
                    }
                }, VolleyHelper.getGenericErrorListener(mContext));
    }

    /**
     * Delete this answer
     */
    private void deleteAnswer(final int position) {
        // The answer is captured before the request so that on success it is removed as an object,
        // not by a position that may have shifted.
        final Answer answer = answers.get(position);
        volley.post("answers/" + answer.getId()
                        + "/user/" + User.getInstance().getId() +
                        "/" + "delete",
                null,
                new Response.Listener < JSONObject > () {
                    @Override
                    public void onResponse(JSONObject response) {
                        Crouton.makeText((Activity) mContext, "Answer deleted",
                                Style.CONFIRM).show();
                        //now update the adapter
                        answers.remove(answer);
                        // Rebinds every card, which also refreshes the positions captured by their
                        // click listeners after the removal.
                        notifyDataSetChanged();
                        answersAreAltered = true;

                    }
                }, VolleyHelper.getGenericErrorListener(mContext));
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept for acceptAnswer, which needs the visible children to hide their accept buttons.
        mRecyclerView = recyclerView;
    }

    private void setCardAccepted(MyViewHolder holder) {
        holder.acceptBtn.setVisibility(View.GONE);
        holder.acceptedAnsweredBtn.setVisibility(View.VISIBLE);
        final float scale = mContext.getResources().getDisplayMetrics().density;
        // Converts 5 dp to pixels with rounding: a density of 2.0 gives 10.5, cast to 10; a
        // density of 1.5 gives 8.
        int borderSize = (int) (5 * scale + 0.5f);
        holder.cardLayout.setPadding(borderSize, borderSize, borderSize, borderSize);
        // Get a reference to a drawable
        Drawable shape = ContextCompat.getDrawable(mContext, R.drawable.custom_borders_round);
        // Set the view's background
        holder.cardLayout.setBackground(shape);
    }

    //to check if some of the answers are altered
    public boolean answersAreAltered() {
        // Lets the caller see whether any accept or delete succeeded while this adapter was in
        // use.
        return answersAreAltered;
    }
}
