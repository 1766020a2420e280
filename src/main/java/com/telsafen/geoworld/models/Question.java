/*
 * Models a Q&A question as read from JSON, holding asker and last-actor details, tags, answers and
 * timestamps. Asker and actor type strings turn into the nested Type enum. Tag getters sort the
 * tag list by parent category name. currentEntityIsAsker compares the asker with the entity from
 * ConstantValuesHelper. Dates can be wrapped as Joda DateTime values.
 */
package com.telsafen.geoworld.models;

import com.telsafen.geoworld.helpers.ConstantValuesHelper;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

public class Question implements Serializable {
    @SerializedName("id")
    private int id;
    /**
     * Stored as an int; isAnonymous treats only 1 as true.
     */
    @SerializedName("anonymous")
    private int anonymous;
    @SerializedName("question")
    private String question;
    @SerializedName("asker_id")
    private int askerId;
    @SerializedName("asker_type")
    private String askerType;
    @SerializedName("asker_image_url")
    private String askerImageUrl;
    @SerializedName("asker_name")
    private String askerName;
    @SerializedName("asker_intro")
    private String askerIntro;
    @SerializedName("video_url")
    private String videoUrl;
    @SerializedName("verbose_date")
    private String verboseDate;
    @SerializedName("last_actor_id")
    private int lastActorId;
    @SerializedName("last_actor_name")
    private String lastActorName;
    @SerializedName("last_actor_type")
    private String lastActorType;
    /**
     * Every tag getter iterates this list without a null check, so it must be present; each tag
     * also needs a non-null parent name.
     */
    @SerializedName("question_tags")
    private List<QuestionTag> questionTags;
    @SerializedName("answer_count")
    private int answerCount;
    private String title;
    @SerializedName("last_answered_at")
    private Date lastAnsweredAt;
    @SerializedName("created_at")
    private Date createdAt;
    @SerializedName("updated_at")
    private Date updatedAt;
    private List<Answer> answers;
    @SerializedName("has_accepted")
    private boolean hasAccepted;

    /**
     * Gson uses this no-arg constructor when one exists, then overwrites hasAccepted if
     * has_accepted is present.
     */
    public Question() {
        this.hasAccepted = false;
    }

    public int getId() {
        return this.id;
    }

    public String getTitle() {
        return this.title;
    }

    public int getAnswerCount() {
        return answerCount;
    }

    public String getLastActorName() {
        return this.lastActorName;
    }

    public String getAskerIntro() {
        return this.askerIntro;
    }

    public boolean hasAcceptedAnswer() {
        return hasAccepted;
    }

    public Date getCreatedAt() {
        return this.createdAt;
    }

    public Date getUpdatedAt() {
        return this.updatedAt;
    }

    public Date getLastAnsweredAt() {
        return this.lastAnsweredAt;
    }

    /**
     * Joda treats a null argument as the current instant, so a missing date yields "now" here
     * rather than null.
     */
    public DateTime getCreatedAtDateTime() {
        return new DateTime(this.createdAt);
    }

    public DateTime getUpdatedAtDateTime() {
        return new DateTime(this.updatedAt);
    }

    public DateTime getLastAnsweredAtDateTime() {
        return new DateTime(this.lastAnsweredAt);
    }

    public int getLastActorId() {
        return lastActorId;
    }

    /**
     * Only "profile" maps to INDIVIDUAL and any other value maps to PAGE; a null lastActorType
     * throws, unlike getAskerType.
     */
    public Type getActorType() {
        if (this.lastActorType.equals("profile")) {
            return Type.INDIVIDUAL;
        }
        return Type.PAGE;
    }

    public String getQuestion() {
        return this.question;
    }

    public String getAskerImageUrl() {
        return this.askerImageUrl;
    }

    public String getAskerName() {
        return this.askerName;
    }

    /**
     * Returns null for a missing askerType, which currentEntityIsAsker uses to answer false early.
     */
    public Type getAskerType() {
        if (this.askerType == null) {
            return null;
        }
        if (this.askerType.equals("profile")) {
            return Type.INDIVIDUAL;
        }
        return Type.PAGE;
    }

    public int getAskerId() {
        return this.askerId;
    }

    public String getVerboseDate() {
        return this.verboseDate;
    }

    /**
     * Any non-null URL counts, even an empty string.
     */
    public Boolean hasVideo() {
        return this.videoUrl != null;
    }

    public String getVideoUrl() {
        return this.videoUrl;
    }

    /**
     * Names come out in the same order as the tags.
     */
    public List<String> getQuestionTagsNames() {
        List<String> questionTagsNames = new ArrayList<>();

        for (QuestionTag qt: this.questionTags) {
            questionTagsNames.add(qt.getName());
        }
        return questionTagsNames;
    }

    /**
     * Exact, case-sensitive match on the parent name; the two getters below do the same with their
     * own category names.
     */
    public List<QuestionTag> getRelatedToTags() {
        List<QuestionTag> relatedToTags = new ArrayList<>();

        for (QuestionTag qt: this.questionTags) {
            if (qt.getParentName().equals("Related To")) {
                relatedToTags.add(qt);
            }
        }

        return relatedToTags;
    }

    public List<QuestionTag> getBroadDisciplineTags() {
        List<QuestionTag> broadDisciplineTags = new ArrayList<>();

        for (QuestionTag qt: this.questionTags) {
            if (qt.getParentName().equals("Broad Discipline")) {
                broadDisciplineTags.add(qt);
            }
        }

        return broadDisciplineTags;
    }

    public List<QuestionTag> getSpecificFieldsTags() {
        List<QuestionTag> specificFieldsTags = new ArrayList<>();

        for (QuestionTag qt: this.questionTags) {
            if (qt.getParentName().equals("Specific fields")) {
                specificFieldsTags.add(qt);
            }
        }

        return specificFieldsTags;
    }

    public List<Answer> getAnswers() {
        return this.answers;
    }

    /**
     * Matches both the kind and the id. If the current entity is Profile 7 and the asker is a page
     * with id 7, the result is false. A current entity that is neither Profile nor Page, or is
     * null, also gives false.
     */
    public boolean currentEntityIsAsker() {
        boolean isAsker = false;
        if (getAskerType() == null) {
            return isAsker;
        }

        ActionEntity currentEntity = ConstantValuesHelper.getCurrentEntity();

        int askerId = getAskerId();
        boolean askerIsProfile = (getAskerType() == Type.INDIVIDUAL);
        boolean askerIsPage = (getAskerType() == Type.PAGE);

        if (currentEntity instanceof Profile && askerIsProfile) {
            if ((((Profile) currentEntity).getId() == askerId)) { // Asker is Profile
                isAsker = true;
            }
        } else if (currentEntity instanceof Page && askerIsPage) {
            if (((Page) currentEntity).getId() == askerId) { // Asker is Page
                isAsker = true;
            }
        }
        return isAsker;
    }

    public void setAccepted(boolean hasAccepted) {
        this.hasAccepted = hasAccepted;
    }

    /**
     * Returns a boxed Boolean that is true only when anonymous equals 1.
     */
    public Boolean isAnonymous() {
        return this.anonymous == 1;
    }

    /**
     * Distinguishes an individual asker or actor from a page.
     */
    public enum Type {
        INDIVIDUAL,
        PAGE;
    }
}
