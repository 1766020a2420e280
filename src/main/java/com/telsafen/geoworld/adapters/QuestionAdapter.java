/*
 * Lists questions as cards with a title, an answer-count badge, a "last action" line and its date.
 * The badge is one of three text views chosen by state: accepted answer, answered, or unanswered.
 * The last-action line makes the latest actor's name a clickable span that opens a profile or a
 * page, unless the question is anonymous. Tapping the title opens the question's answers for a
 * result with request code 109, started through the fragment when one was given, otherwise through
 * the hosting activity.
 */
package com.telsafen.geoworld.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telsafen.geoworld.R;
import com.telsafen.geoworld.activities.BaseActivity;
import com.telsafen.geoworld.activities.PageActivity;
import com.telsafen.geoworld.activities.ProfileActivity;
import com.telsafen.geoworld.activities.QuestionAnswersActivity;
import com.telsafen.geoworld.helpers.ConstantValuesHelper;
import com.telsafen.geoworld.models.Question;

import java.util.List;

public class QuestionAdapter extends RecyclerView.Adapter<QuestionAdapter.MyViewHolder> {
    private Context mContext;
    private List<Question> questions;
    /**
     * Optional, and when null, mContext must be a BaseActivity so the answers screen can be
     * started for a result from it.
     */
    private Fragment fragment;

    public QuestionAdapter(Context mContext, List<Question> questions, Fragment fragment) {
        this.mContext = mContext;
        this.questions = questions;
        this.fragment = fragment;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_question, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final Question question = questions.get(position);
        holder.cardView.setTag(position);
        holder.title.setText(question.getTitle());

        TextView answersCount;

        // An accepted answer outranks the count: 3 answers with one accepted use
        // acceptedAnsweredCount, 3 with none accepted use answeredCount, and 0 use
        // unansweredCount.
        if(question.hasAcceptedAnswer()){
            answersCount = holder.acceptedAnsweredCount;
        } else {
            if (question.getAnswerCount() > 0) {
                answersCount = holder.answeredCount;
            } else {
                answersCount = holder.unansweredCount;
            }
        }

        // All three badges are hidden before one is shown, since a recycled holder may still show
        // the badge chosen for another question.
        holder.acceptedAnsweredCount.setVisibility(View.GONE);
        holder.answeredCount.setVisibility(View.GONE);
        holder.unansweredCount.setVisibility(View.GONE);
        answersCount.setVisibility(View.VISIBLE);
        // Singular only for exactly one, so 1 gives "1 Answer" and 0 gives "0 Answers".
        answersCount.setText("" + question.getAnswerCount() + (question.getAnswerCount() == 1 ? " Answer" : " Answers"));

        // Last action
        String lastAction;
        // Any answer makes the line about answering, and otherwise equal created and updated times
        // mean the question was never edited.
        if (question.getAnswerCount() > 0) {
            lastAction = "Last answered by ";
        } else {

            if(question.getCreatedAtDateTime().isEqual(question.getUpdatedAtDateTime()))
                lastAction = "Created by ";
            else
                lastAction = "Last updated by ";
        }
        // The actor name follows the prefix directly, so the clickable part starts at the prefix's
        // length.
        String lastActionComplete = lastAction + question.getLastActorName();
        Spannable spannable = new SpannableString(lastActionComplete);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                // Anonymous questions keep the link style, but taps do nothing, and an actor type
                // other than INDIVIDUAL or PAGE also does nothing.
                if(! question.isAnonymous()) {
                    if (question.getActorType() == Question.Type.INDIVIDUAL)
                        mContext.startActivity(new Intent(mContext, ProfileActivity.class).
                                                           putExtra("userId", question.getLastActorId()));
                    else if (question.getActorType() == Question.Type.PAGE)
                        mContext.startActivity(new Intent(mContext, PageActivity.class).
                                                           putExtra("pageId", question.getLastActorId()));
                }
            }
        };
        // Only the name is clickable: "Created by " is 11 characters, so with a four-letter name
        // the span covers offsets 11 to 15.
        spannable.setSpan(clickableSpan, lastAction.length(),
                                         lastActionComplete.length(),
                                         Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
        holder.lastAction.setMovementMethod(LinkMovementMethod.getInstance());
        holder.lastAction.setText(spannable, TextView.BufferType.SPANNABLE);

        // Last action date
        if(question.getAnswerCount() > 0) {
            // The date matches the chosen label: the last answer time when answered, otherwise the
            // update time, which equals the creation time when the question is unedited.
            holder.lastActionDate.setText(question.getLastAnsweredAtDateTime().
                                          toString(ConstantValuesHelper.getDateFormat()));
        } else{
            holder.lastActionDate.setText(question.getUpdatedAtDateTime().
                                          toString(ConstantValuesHelper.getDateFormat()));
        }

        holder.title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent qaIntent = new Intent(mContext, QuestionAnswersActivity.class);
                qaIntent.putExtra("question_id", question.getId());

                // Starting through the fragment sends the result to the fragment's
                // onActivityResult with code 109, and without one it goes to the activity.
                if(fragment == null) ((BaseActivity)mContext).startActivityForResult(qaIntent, 109);
                else fragment.startActivityForResult(qaIntent, 109);
            }
        });
    }

    @Override
    public int getItemCount() {
        return questions.size();
    }

    /**
     * Looks up the card's views once per inflated card so later binds reuse them.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView answeredCount;
        public TextView unansweredCount;
        public TextView acceptedAnsweredCount;
        public TextView lastAction;
        public TextView lastActionDate;
        public LinearLayout questionTitleLayout;
        public CardView cardView;

        public MyViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.question_title);
            answeredCount = (TextView) view.findViewById(R.id.answered_count);
            unansweredCount = (TextView) view.findViewById(R.id.unanswered_count);
            acceptedAnsweredCount = (TextView) view.findViewById(R.id.accepted_answered_count);
            lastAction = (TextView) view.findViewById(R.id.last_action_text);
            lastActionDate = (TextView) view.findViewById(R.id.last_action_date_text);
            cardView = (CardView) itemView.findViewById(R.id.question_card_view);
            questionTitleLayout = (LinearLayout) view.findViewById(R.id.question_title_layout);
        }
    }
}
