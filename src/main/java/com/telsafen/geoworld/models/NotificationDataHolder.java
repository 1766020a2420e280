/*
 * Turns a push message's data Bundle into the parts of a notification: title, body, a tap
 * PendingIntent, optional Accept buttons in compat and platform forms, an id and a large icon. The
 * constructor switches on "event" to pick the target activity and extras. It often adds
 * switch-to-entity extras taken from target_entity_id and target_entity_type. Every PendingIntent
 * comes from createPendingIntent, which advances a static request code. getLargeIcon blocks on a
 * Picasso download, so it must run off the main thread.
 */
package com.telsafen.geoworld.models;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.telsafen.geoworld.R;
import com.telsafen.geoworld.activities.AlbumActivity;
import com.telsafen.geoworld.activities.GroupActivity;
import com.telsafen.geoworld.activities.GroupDiscussionAndRepliesActivity;
import com.telsafen.geoworld.activities.GroupMembershipManagementActivity;
import com.telsafen.geoworld.activities.MainActivity;
import com.telsafen.geoworld.activities.PageActivity;
import com.telsafen.geoworld.activities.PostActivity;
import com.telsafen.geoworld.activities.ProfileActivity;
import com.telsafen.geoworld.activities.QuestionAnswersActivity;
import com.telsafen.geoworld.helpers.ConstantValuesHelper;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NotificationDataHolder {
    /**
     * Static, so the counter is shared by every instance for the life of the process and rises by
     * one with each PendingIntent built.
     */
    private static int requestCode = 0;
    Context context;
    PendingIntent pendingIntent = null;
    List<NotificationCompat.Action> actions;
    List<Notification.Action> actionsNonCompat;
    String title = "";
    String body = "";
    Bundle data = null;
    /**
     * Overwritten in the constructor by a time-based id, so the default 1 is never returned.
     */
    int notificationId = 1;

    /**
     * data must hold "event" and a numeric "entity_id". A null event makes the string switch
     * throw, and a missing or non-numeric entity_id makes parseInt throw before any intent is
     * built.
     */
    public NotificationDataHolder(Context context, Bundle data) {
        Intent intent;
        // The cast keeps only the low 32 bits of the millisecond clock, so the id can be negative.
        // The same value travels in the Accept intent as notification_id.
        setNotificationId((int) System.currentTimeMillis());
        setContext(context);
        setData(data);
        setTitle(data.getString("title"));
        setBody(data.getString("body"));
        // This local list shadows the field and is stored only by setActions at the end, while
        // actionsNonCompat is assigned to the field directly.
        List<NotificationCompat.Action> actions = new ArrayList<NotificationCompat.Action>();
        actionsNonCompat = new ArrayList<Notification.Action>();
        String event = data.getString("event");
        int entityId = Integer.parseInt(data.getString("entity_id"));
        String entityType = data.getString("entity_type");

        // Any event name not listed falls through to default and opens MainActivity with no
        // extras.
        switch (event) {
            case "QuestionCreated":
            case "AnswerCreated":
                intent  = new Intent(context, QuestionAnswersActivity.class);
                intent.putExtra("question_id", entityId);
                break;
            case "DiscussionTopicCreated":
            case "DiscussionReplyCreated":
                intent = new Intent(context, GroupDiscussionAndRepliesActivity.class);
                intent.putExtra("group_discussion_id", entityId);
                switchToTargetEntity(intent, data);
                break;
            case "PostCommentCreated":
                intent = new Intent(context, PostActivity.class);
                // Unlike the other cases, the id is sent as a String, so PostActivity has to read
                // a string extra.
                intent.putExtra("id", "" + entityId);
                // We want to open the profile/page whose post just got commented
                switchToTargetEntity(intent, data);
                break;
            case "AlbumCreated":
                intent  = new Intent(context, AlbumActivity.class);
                intent.putExtra("album_id", entityId);
                switchToTargetEntity(intent, data);
                break;
            case "ContactRequestAccepted":
                // entityType must be "App\Profile" or "App\Page"; any other value makes
                // getShowProfileIntent return null, and the next putExtra then fails.
                intent = getShowProfileIntent(entityId, entityType);
                switchToTargetEntity(intent, data);
                break;
            case "ContactRequestSent":
                intent = getShowProfileIntent(entityId, entityType);
                // Two separate intents to the same screen: the plain tap only opens the profile,
                // while this copy carries accept and notification_id and backs the Accept button.
                Intent showProfileIntent = getShowProfileIntent(entityId, entityType);
                showProfileIntent.putExtra("accept", true);
                showProfileIntent.putExtra("notification_id", getNotificationId());
                switchToTargetEntity(intent, data);
                switchToTargetEntity(showProfileIntent, data);
                // The compat and platform actions each call createPendingIntent, so each gets its
                // own request code.
                actions.add(new NotificationCompat.Action(R.drawable.ic_check_notification,"Accept",
                        createPendingIntent(showProfileIntent)));
                actionsNonCompat.add(new Notification.Action(R.drawable.ic_check_notification,"Accept",
                        createPendingIntent(showProfileIntent)));
                break;
            case "MembershipRequestSentListener":
                // Opens membership management without adding switch-to-entity extras.
                intent = new Intent(context, GroupMembershipManagementActivity.class);
                intent.putExtra("groupId", entityId);
                break;
            case "MembershipRequestAccepted":
                intent  = new Intent(context, GroupActivity.class);
                intent.putExtra("groupId", entityId);
                // Now user is a member, we want to switch the current entity and open the group
                switchToTargetEntity(intent, data);

                // Now when / if user gets to the group, we want to update his list of groupIds
                ActionEntity currentEntity = ConstantValuesHelper.getCurrentEntity();
                User user = User.getInstance();
                // Which group list is updated depends on the entity current when the notification
                // is built. The target entity from data only reaches the intent as extras.
                if(currentEntity instanceof Page)
                    ((Page) currentEntity).updateGroupIdsWithNewId(entityId, GroupActivity.GroupIdType.JOINED, false);
                else
                    user.updateGroupIdsWithNewId(entityId, GroupActivity.GroupIdType.JOINED, false);
                break;

            default:
                intent = new Intent(context, MainActivity.class);
                break;
        }
        // Another local that shadows a field; setPendingIntent is what stores it for
        // getPendingIntent.
        PendingIntent pendingIntent = createPendingIntent(intent);
        setPendingIntent(pendingIntent);
        setActions(actions);
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    public List<NotificationCompat.Action> getActions(){ return actions; }

    public List<Notification.Action> getActionsNonCompat(){ return actionsNonCompat; }

    public String getTitle() { return title;}

    public String getBody() { return body;}

    public void setContext(Context context) {
        this.context = context;
    }

    public void setPendingIntent(PendingIntent pendingIntent){
        this.pendingIntent = pendingIntent;
    }

    public void setActions(List<NotificationCompat.Action> actions){
        this.actions = actions;
    }

    public void setActionsNonCompat(List<Notification.Action> actions){
        this.actionsNonCompat = actions;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setData(Bundle data) {

        this.data = data;
    }

    /**
     * Every call here takes the next request code, so two intents built in the same millisecond
     * still get PendingIntents of their own, and FLAG_UPDATE_CURRENT overwrites no other one's
     * extras.
     */
    public PendingIntent createPendingIntent(Intent intent) {
        // This is important to register separate PendingIntents, otherwise they "cache"
        intent.setAction(Long.toString(System.currentTimeMillis()));
        // Post-increment: the first PendingIntent uses code 0 and the counter then moves on.
        return PendingIntent.getActivity(context, requestCode++, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The checks compare literal "App\Profile" and "App\Page" strings (the backslash is escaped in
     * Java). Any other type returns null.
     */
    private Intent getShowProfileIntent(int id, String type) {
        Intent intent = null;
        if(type.equals("App\\Profile")){
            intent = new Intent(context, ProfileActivity.class);
            intent.putExtra("userId", id);
        }else if(type.equals("App\\Page")){
            intent = new Intent(context, PageActivity.class);
            intent.putExtra("pageId", id);
        }
        return intent;
    }

    /**
     * target_entity_id must be numeric and target_entity_type present, or parseInt or equals
     * throws. Every type other than "App\Page" is sent as "profile".
     */
    private void switchToTargetEntity(Intent intent, Bundle data) {

        int id = Integer.parseInt(data.getString("target_entity_id"));
        String targetType = data.getString("target_entity_type").equals("App\\Page") ? "page" : "profile";

        intent.putExtra("switch_current_entity", true);
        intent.putExtra("target_entity_id", id);
        intent.putExtra("target_entity_type", targetType);
    }

    /**
     * Returns null when data has no "picture" key or the download throws IOException; otherwise
     * Picasso's get() blocks until the bitmap is loaded.
     */
    public Bitmap getLargeIcon(){
        try {
            String pictureUrl = data.getString("picture");
            if(pictureUrl != null)
                return Picasso.with(context)
                        .load(pictureUrl)
                        .placeholder(R.drawable.ic_notification_geoworld)
                        .get();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    public int getNotificationId() {
        return notificationId;
    }
}
