/*
 * Gson-mapped detail payload of one activity entry, holding the union of keys that different
 * activity kinds send: posts, albums, files, blogs, questions, topics, webinars, groups,
 * languages, jobs and links between two sides. Keys absent from an entry's JSON leave their fields
 * null, or 0 for the int fields. ActivityItem carries one instance as its info. Reads go through
 * getters; the like lists can be swapped through setters, and getPostText(int) overwrites the
 * stored post text with its URL-stripped form, so later reads see the stripped text.
 */
package com.telsafen.geoworld.models;

import com.telsafen.geoworld.helpers.Helper;
import com.telsafen.geoworld.models.activityTemplates.PostCommentInfo;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class ActivityInfo implements Serializable {

    /**
     * Language entry fields: language plus spoken, read and written levels, all kept as the
     * server's strings.
     */
    @SerializedName("spoken_level")
    private String spokenLevel;

    @SerializedName("reply_snippet")
    private String replySnippet;

    @SerializedName("answer_snippet")
    private String answerSnippet;

    @SerializedName("language")
    private String language;

    /**
     * File fields: file_filename maps to filename, and file_title, file_link, file_description and
     * file_likes further down belong with it.
     */
    @SerializedName("file_filename")
    private String filename;

    /**
     * The from_* and to_* keys each give a name, URL and photo URL for the two sides of an
     * activity.
     */
    @SerializedName("from_name")
    private String fromName;

    @SerializedName("comment_url")
    private String commentUrl;

    @SerializedName("from_url")
    private String fromUrl;

    @SerializedName("comment_snippet")
    private String commentSnippet;

    @SerializedName("from_photo_url")
    private String fromPhotoUrl;

    /**
     * Numeric ids are ints, so a key missing from the JSON leaves 0 rather than null; the same
     * holds for question_id, publication_count and anonymous.
     */
    @SerializedName("group_discussion_id")
    private int groupDiscussionId;

    @SerializedName("to_photo_url")
    private String toPhotoUrl;

    @SerializedName("question_id")
    private int questionId;

    @SerializedName("to_url")
    private String toUrl;

    @SerializedName("to_name")
    private String toName;

    /**
     * Each likeable kind has its own like list (album, discussion, post, blog, file); a list stays
     * null when its key is absent, and these five lists are the only fields with setters.
     */
    @SerializedName("album_likes")
    private List<Like> albumLikes;

    @SerializedName("discussion_likes")
    private List<Like> discussionLikes;

    @SerializedName("post_likes")
    private List<Like> postLikes;

    @SerializedName("blog_likes")
    private List<Like> blogLikes;

    /**
     * thumbnails is a list of image strings, separate from the single thumbnail string further
     * down; both are returned as parsed.
     */
    @SerializedName("thumbnails")
    private List<String> thumbnails;

    /**
     * share_info stays a raw map of JSON values; ActivityItem.isShare treats any non-null map as
     * marking the entry as a share.
     */
    @SerializedName("share_info")
    private Map<String, Object> shareInfo;

    @SerializedName("image_url")
    private String imageUrl;

    @SerializedName("album_description")
    private String albumDescription;

    @SerializedName("album_url")
    private String albumUrl;

    @SerializedName("file_description")
    private String fileDescription;

    @SerializedName("file_likes")
    private List<Like> fileLikes;

    /**
     * comment holds one string under the key "comment", distinct from the "comments" list that
     * fills postComments at the end.
     */
    @SerializedName("comment")
    private String comment;

    @SerializedName("publication_count")
    private int publicationCount;

    @SerializedName("album_title")
    private String albumTitle;

    /**
     * Post media come as lists of strings, one list for photos and one for video.
     */
    @SerializedName("post_photos")
    private List<String> postPhotos;

    @SerializedName("post_video")
    private List<String> postVideo;

    @SerializedName("file_link")
    private String fileLink;

    @SerializedName("file_title")
    private String fileTitle;

    /**
     * Poster and post ids are strings here, unlike the int ids elsewhere in this class.
     */
    @SerializedName("poster_id")
    private String posterId;

    @SerializedName("poster_type")
    private String posterType;

    @SerializedName("poster_name")
    private String posterName;

    @SerializedName("poster_url")
    private String posterUrl;

    @SerializedName("poster_photo")
    private String posterPhoto;

    @SerializedName("post_id")
    private String postId;

    @SerializedName("post_text")
    private String postText;

    @SerializedName("job_title")
    private String jobTitle;

    @SerializedName("organization")
    private String organization;

    @SerializedName("written_level")
    private String writtenLevel;

    @SerializedName("group_name")
    private String groupName;

    @SerializedName("group_url")
    private String groupUrl;

    @SerializedName("read_level")
    private String readLevel;

    @SerializedName("thumbnail")
    private String thumbnail;

    @SerializedName("title")
    private String title;

    @SerializedName("url")
    private String url;

    @SerializedName("question_url")
    private String questionUrl;

    @SerializedName("where")
    private String where;

    @SerializedName("type")
    private String type;

    @SerializedName("question_title")
    private String questionTitle;

    @SerializedName("group_thumbnail")
    private String groupThumbnail;

    @SerializedName("topic_title")
    private String topicTitle;

    @SerializedName("topic_url")
    private String topicUrl;

    @SerializedName("topic_snippet")
    private String topicSnippet;

    @SerializedName("webinar_title")
    private String webinarTitle;

    @SerializedName("webinar_url")
    private String webinarUrl;

    @SerializedName("question_snippet")
    private String questionSnippet;

    /**
     * ignored_by keeps its underscored name in both the field and its getter getIgnored_by.
     */
    @SerializedName("ignored_by")
    private String ignored_by;

    /**
     * anonymous arrives as an int flag and is read through isAnonymous.
     */
    @SerializedName("anonymous")
    private int anonymous;

    @SerializedName("blog_title")
    private String blogTitle;

    @SerializedName("blog_url")
    private String blogUrl;

    @SerializedName("blog_description")
    private String blogDescription;

    @SerializedName("name")
    private String name;

    @SerializedName("profile_thumbnail")
    private String profileThumbnail;

    @SerializedName("profile_name")
    private String profileName;

    @SerializedName("profile_url")
    private String profileUrl;

    /**
     * postComments is filled from the "comments" key as PostCommentInfo objects.
     */
    @SerializedName("comments")
    private List<PostCommentInfo> postComments;

    public List<Like> getDiscussionLikes() {
        return discussionLikes;
    }

    public int getPublicationCount() {
        return publicationCount;
    }

    public List<Like> getBlogLikes() {
        return blogLikes;
    }

    public String getReplySnippet() {
        return replySnippet;
    }

    public String getAnswerSnippet() {
        return answerSnippet;
    }

    public String getCommentUrl() {
        return commentUrl;
    }

    public String getCommentSnippet() {
        return commentSnippet;
    }

    public String getAlbumTitle() {
        return albumTitle;
    }

    public String getAlbumUrl() {
        return albumUrl;
    }

    public String getAlbumDescription() {
        return albumDescription;
    }

    public List<String> getThumbnails() {
        return thumbnails;
    }

    public List<Like> getAlbumLikes() {
        return albumLikes;
    }

    public String getFileTitle() {
        return fileTitle;
    }

    public String getFilename() {
        return filename;
    }

    public String getFileLink() {
        return fileLink;
    }

    public String getFileDescription() {
        return fileDescription;
    }

    public List<Like> getFileLikes() {
        return fileLikes;
    }

    public String getName() {
        return name;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getUrl() {
        return url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getFromName() {
        return fromName;
    }

    public String getFromUrl() {
        return fromUrl;
    }

    public String getFromPhotoUrl() {
        return fromPhotoUrl;
    }

    public String getToName() {
        return toName;
    }

    public String getToUrl() {
        return toUrl;
    }

    public String getToPhotoUrl() {
        return toPhotoUrl;
    }

    public String getIgnored_by() {
        return ignored_by;
    }

    public String getPosterId() {
        return posterId;
    }

    public String getPosterType() {
        return posterType;
    }

    public String getPosterName() {
        return posterName;
    }

    public String getPosterUrl() {
        return posterUrl;
    }

    public String getPosterPhoto() {
        return posterPhoto;
    }

    public String getPostId() {
        return postId;
    }

    public String getPostText() {
        return postText;
    }

    /**
     * Shortens the post text to roughly minLength characters at a word boundary. It first stores
     * Helper.removeUrl's result back into postText, so this call changes what getPostText()
     * returns later. If the text is longer than minLength, words are appended with a trailing
     * space until the built text passes minLength, then "..." is added; the word that crosses the
     * limit is kept whole. Example: "one two three four" with minLength 8 builds "one ", "one two
     * " (8, not past), "one two three " (14, stop) and returns "one two three ...". Shorter or
     * null text comes back with no ellipsis.
     */
    public String getPostText(int minLength) {
        postText = Helper.removeUrl(postText);
        if (postText != null && postText.length() > minLength) {
            // StringTokenizer skips empty tokens, so runs of spaces collapse to one; tabs and
            // newlines are not delimiters here and stay inside words.
            StringTokenizer st = new StringTokenizer(postText, " ");
            String text = "";
            while (st.hasMoreTokens()) {
                text += st.nextToken() + " ";
                if (text.length() > minLength) break;
            }
            text += "...";
            return text;
        }
        return postText;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public String getOrganization() {
        return organization;
    }

    public String getLanguage() {
        return language;
    }

    public String getSpokenLevel() {
        return spokenLevel;
    }

    public String getReadLevel() {
        return readLevel;
    }

    public String getWrittenLevel() {
        return writtenLevel;
    }

    public String getTitle() {
        return title;
    }

    public String getWhere() {
        return where;
    }

    public String getType() {
        return type;
    }

    public String getGroupThumbnail() {
        return groupThumbnail;
    }

    public String getBlogTitle() {
        return blogTitle;
    }

    public String getBlogUrl() {
        return blogUrl;
    }

    public String getBlogDescription() {
        return blogDescription;
    }

    public String getQuestionTitle() {
        return questionTitle;
    }

    public String getQuestionUrl() {
        return questionUrl;
    }

    public String getQuestionSnippet() {
        return questionSnippet;
    }

    public String getTopicTitle() {
        return topicTitle;
    }

    public String getTopicUrl() {
        return topicUrl;
    }

    public String getTopicSnippet() {
        return topicSnippet;
    }

    public String getWebinarTitle() {
        return webinarTitle;
    }

    public String getWebinarUrl() {
        return webinarUrl;
    }

    public String getComment() {
        return comment;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getGroupUrl() {
        return groupUrl;
    }

    public String getProfileName() {
        return profileName;
    }

    public String getProfileUrl() {
        return profileUrl;
    }

    public String getProfileThumbnail() {
        return profileThumbnail;
    }

    public int getGroupDiscussionId() {
        return groupDiscussionId;
    }

    public int getQuestionId() {
        return questionId;
    }

    public List<Like> getPostLikes() {
        return postLikes;
    }

    public List<String> getPostPhotos() {
        return postPhotos;
    }

    public List<String> getPostVideo() {
        return postVideo;
    }

    public void setDiscussionLikes(List<Like> discussionLikes) {
        this.discussionLikes = discussionLikes;
    }

    public void setBlogLikes(List<Like> blogLikes) {
        this.blogLikes = blogLikes;
    }

    public void setAlbumLikes(List<Like> albumLikes) {
        this.albumLikes = albumLikes;
    }

    public void setFileLikes(List<Like> fileLikes) {
        this.fileLikes = fileLikes;
    }

    public void setPostLikes(List<Like> postLikes) {
        this.postLikes = postLikes;
    }

    public List<PostCommentInfo> getPostComments() {
        return postComments;
    }

    public Map<String, Object> getShareInfo() {
        return shareInfo;
    }

    /**
     * Only the value 1 counts as anonymous; 0, a missing key or any other number gives false,
     * returned boxed as Boolean.
     */
    public Boolean isAnonymous() {
        return anonymous == 1;
    }
}
