/*
 * Gson-mapped answer to a question, with responder details, vote count, acceptance and voting
 * flags. getResponderType turns the responder_type string into the Type enum, and
 * currentEntityIsResponder compares that type and the responder id with the entity from
 * ConstantValuesHelper.getCurrentEntity to tell whether the current entity wrote the answer.
 * Acceptance and allowVoting are the only state that can change after parsing.
 */
package com.telsafen.geoworld.models;

import com.telsafen.geoworld.helpers.ConstantValuesHelper;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

import org.joda.time.DateTime;

@SuppressWarnings("ALL")
public class Answer implements Serializable {
    public enum Type {
        INDIVIDUAL,
        PAGE
    }

    /**
     * Initializers give not-accepted and voting-allowed defaults, which Gson keeps when it builds
     * through the implicit no-arg constructor and the key is absent.
     */
    @SerializedName("accepted")
    private int accepted = 0;

    @SerializedName("allow_voting")
    private boolean allowVoting = true;

    private int id;

    @SerializedName("question_id")
    private String questionId;

    @SerializedName("responder_name")
    private String responderName;

    @SerializedName("responder_id")
    private int responderId;

    @SerializedName("vote_count")
    private int voteCount;

    @SerializedName("created_at")
    private Date createdAt;

    @SerializedName("updated_at")
    private Date updatedAt;

    @SerializedName("answer")
    private String answer;

    @SerializedName("responder_image_url")
    private String responderImageUrl;

    @SerializedName("responder_type")
    private String responderType;

    @SerializedName("responder_intro")
    private String responderIntro;

    @SerializedName("anonymous")
    private int anonymous;

    /* Accessors */

    public boolean isAccepted() {
        // Any non-zero value counts as accepted, not only 1.
        return accepted != 0;
    }

    public int getId() {
        return id;
    }

    public String getQuestionId() {
        return questionId;
    }

    public String getResponderName() {
        return responderName;
    }

    public int getResponderId() {
        return responderId;
    }

    public int getVoteCount() {
        return voteCount;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    /* Helper functions */

    @SuppressWarnings("NullableProblems")
    public DateTime getCreatedAtDateTime() {
        // Joda treats a null Date as the current instant, so a missing created_at yields now
        // instead of failing; the same holds for getUpdatedAtDateTime.
        return new DateTime(createdAt);
    }

    @SuppressWarnings("NullableProblems")
    public DateTime getUpdatedAtDateTime() {
        return new DateTime(updatedAt);
    }

    public String getAnswer() {
        return answer;
    }

    public String getResponderImageUrl() {
        return responderImageUrl;
    }

    public Type getResponderType(){
        // null stays null; "profile" maps to INDIVIDUAL and every other string, for example
        // "group", maps to PAGE.
        return responderType == null ? null : (responderType.equals("profile") ? Type.INDIVIDUAL : Type.PAGE);
    }

    public boolean votingIsAllowed() {
        return allowVoting;
    }

    public void setAllowVoting(boolean allowVoting) {
        this.allowVoting = allowVoting;
    }

    public void setAccepted(int accepted) {
        this.accepted = accepted;
    }

    public String getResponderIntro(){
        return responderIntro;
    }

    public Boolean isAnonymous(){
        return anonymous == 1;
    }

    public boolean currentEntityIsResponder(){
        boolean answeredByCurrentEntity = false;
        if(getResponderType() != null){
            ActionEntity entity = ConstantValuesHelper.getCurrentEntity();

            int entityId = getResponderId();

            boolean inAnswerIsIndividual = getResponderType() == Type.INDIVIDUAL;
            boolean inAnswerIsPage = getResponderType() == Type.PAGE;

            // True only when the current entity is a Profile and the responder type is INDIVIDUAL,
            // or a Page and the type is PAGE, with equal ids; Page 4 against an INDIVIDUAL
            // responder 4 gives false, and a null responder type skips this check and returns
            // false.
            if(!((entity instanceof Profile && inAnswerIsIndividual
                    && ((Profile) entity).getId() == entityId)
                    || (entity instanceof Page && inAnswerIsPage
                    && ((Page) entity).getId() == entityId)))
                answeredByCurrentEntity = false;
            else answeredByCurrentEntity = true;
        }

        return answeredByCurrentEntity;
    }
}
