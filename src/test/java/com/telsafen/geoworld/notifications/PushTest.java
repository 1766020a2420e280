/*
 * Tests push handling across three paths. The first is device registration through
 * RegistrationService, with the token kept both in preferences and on the server. The second is a
 * ContactRequestSent message that NotificationsListenerService turns into a notification with an
 * Accept action. The third is the screen each event's notification opens, built through
 * NotificationDataHolder. Services are run by building them with Robolectric and calling
 * startCommand directly. Results are checked in the test server's store, in the shadow
 * notification manager, and in the intents saved inside pending intents.
 */
package com.telsafen.geoworld.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.widget.CheckBox;

import com.google.gson.JsonObject;
import com.telsafen.geoworld.BackendTestBase;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.activities.AlbumActivity;
import com.telsafen.geoworld.activities.GroupActivity;
import com.telsafen.geoworld.activities.GroupDiscussionAndRepliesActivity;
import com.telsafen.geoworld.activities.GroupMembershipManagementActivity;
import com.telsafen.geoworld.activities.MainActivity;
import com.telsafen.geoworld.activities.PageActivity;
import com.telsafen.geoworld.activities.PostActivity;
import com.telsafen.geoworld.activities.ProfileActivity;
import com.telsafen.geoworld.activities.ProfileEditActivity;
import com.telsafen.geoworld.activities.QuestionAnswersActivity;
import com.telsafen.geoworld.backend.BackendServer.Actor;
import com.telsafen.geoworld.helpers.ConstantValuesHelper;
import com.telsafen.geoworld.helpers.SharedPreferenceHelper;
import com.telsafen.geoworld.models.NotificationDataHolder;
import com.telsafen.geoworld.models.Page;
import com.telsafen.geoworld.models.User;
import com.telsafen.geoworld.services.NotificationsListenerService;
import com.telsafen.geoworld.services.RegistrationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends BackendTestBase {

    /**
     * The application context, shared by the services, the preference helpers and the holder.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void mainScreenRegistersTheDeviceAndTheNotificationsTabShowsIt() throws Exception {
        signIn("maria.lopez@geoworld.test");
        MainActivity main = open(MainActivity.class);
        // Opening the main screen only queues a start of the registration service; the test then
        // runs that service by hand.
        Intent start = shadowOf(main).getNextStartedService();
        assertEquals(RegistrationService.class.getName(), start.getComponent().getClassName());
        // startCommand runs onStartCommand once with flags 0 and start id 1. The token is stored
        // asynchronously, so the next line polls for it.
        Robolectric.buildService(RegistrationService.class, start).create().startCommand(0, 1);
        waitUntil(() -> ConstantValuesHelper.getDeviceToken(app) != null);
        String token = ConstantValuesHelper.getDeviceToken(app);
        // Exactly one push_settings row carries the new token, so it was sent once.
        assertEquals(1, server.store.where("push_settings", p -> token.equals(p.get("device_token").getAsString())).size());
        // The signed-in user's cached settings list holds the same token as its first entry.
        assertEquals(token, User.getInstance().getPushNotificationsSettingsList().get(0).getDeviceToken());

        ProfileEditActivity edit = open(ProfileEditActivity.class);
        ((BottomNavigationView) edit.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_notifications);
        // Selecting the notifications item of the bottom navigation shows its scroll view.
        assertTrue(edit.findViewById(R.id.notificationsScrollView).isShown());
        assertTrue(((CheckBox) edit.findViewById(R.id.notificationsEmailMobile)).isChecked());
    }

    /** The holder reads Robolectric's clock, which stands still while the push is handled, as within one millisecond. */
    @Test
    @Config(instrumentedPackages = "com.telsafen.geoworld.models.NotificationDataHolder")
    public void contactRequestPushOpensTheSenderAsThePageAndAcceptClearsIt() throws Exception {
        signIn("maria.lopez@geoworld.test");
        // Creates a pending request from profile 2 to page 1. The returned object is read again
        // below, so its status change shows the server-side update.
        JsonObject request = server.store.insert("connections", obj("profile", 2, "page", 1));
        Intent push = new Intent(app, NotificationsListenerService.class)
                .putExtra("from", "123456789012")
                .putExtra("event", "ContactRequestSent").putExtra("entity_id", "2").putExtra("entity_type", "App\\Profile")
                .putExtra("target_entity_id", "1").putExtra("target_entity_type", "App\\Page")
                .putExtra("title", "New contact request").putExtra("body", "Jonas Weber wants to connect with Terra Drilling SA")
                .putExtra("picture", server.photo(Actor.profile(2)));
        Robolectric.buildService(NotificationsListenerService.class, push).create().startCommand(0, 1);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Posting happens asynchronously, so the test waits until exactly one notification exists.
        waitUntil(() -> notifications.size() == 1);
        Notification n = notifications.getAllNotifications().get(0);
        assertEquals("New contact request", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Jonas Weber wants to connect with Terra Drilling SA", n.extras.getString(Notification.EXTRA_TEXT));
        // The picture extra points at the sender's photo on the test server, and a large icon is
        // expected on the notification.
        assertNotNull(n.getLargeIcon());
        assertEquals(1, n.actions.length);
        assertEquals("Accept", n.actions[0].title);

        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // A plain tap carries no accept flag, so opening it only shows the sender and leaves the
        // request pending.
        assertFalse(tap.hasExtra("accept"));
        ProfileActivity profile = open(tap);
        waitUntil(() -> shows(profile, "Jonas Weber"));
        // Opening the tap intent switches the current entity to the request's target, page 1.
        assertTrue(ConstantValuesHelper.getCurrentEntity() instanceof Page);
        assertEquals(1, ConstantValuesHelper.getCurrentEntity().getId());
        assertEquals("pending", request.get("status").getAsString());

        // The Accept action's intent is opened the same way. It must change the stored request to
        // accepted and remove the notification.
        open(shadowOf(n.actions[0].actionIntent).getSavedIntent());
        waitUntil(() -> "accepted".equals(request.get("status").getAsString()));
        waitUntil(() -> notifications.size() == 0);
    }

    @Test
    public void theTokenIsSentOnlyWhenNoneIsStoredOrItChanged() throws Exception {
        signIn("maria.lopez@geoworld.test");
        register();
        waitUntil(() -> ConstantValuesHelper.getDeviceToken(app) != null);
        assertEquals(1, server.store.all("push_settings").size());
        String token = ConstantValuesHelper.getDeviceToken(app);

        // Only the server's rows are cleared while the stored token stays the same, so registering
        // again must send nothing.
        server.store.table("push_settings").clear();
        register();
        // Waits one second of real time to give a wrong send the chance to arrive before checking
        // the table is still empty.
        long end = System.currentTimeMillis() + 1000;
        waitUntil(() -> System.currentTimeMillis() > end);
        assertTrue(server.store.all("push_settings").isEmpty());

        // Writing a different value under DEVICE_TOKEN makes the fetched token look changed. It is
        // sent again, and the preference is set back to it.
        SharedPreferenceHelper.setSharedPreferenceString(app, "DEVICE_TOKEN", "an-older-token");
        register();
        waitUntil(() -> token.equals(ConstantValuesHelper.getDeviceToken(app)));
        assertEquals(token, server.store.all("push_settings").get(0).get("device_token").getAsString());
    }

    @Test
    public void eachEventOpensItsScreenAndSwitchesTheEntityWhereItSays() throws Exception {
        signIn("maria.lopez@geoworld.test");
        Intent i = tapTarget("QuestionCreated", "4", "App\\Page");
        assertEquals(QuestionAnswersActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(4, i.getIntExtra("question_id", 0));
        // Question events open their screen without asking to switch the current entity.
        assertFalse(i.hasExtra("switch_current_entity"));

        i = tapTarget("DiscussionReplyCreated", "5", "App\\Page");
        assertEquals(GroupDiscussionAndRepliesActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(5, i.getIntExtra("group_discussion_id", 0));
        // Discussion replies do ask for a switch. The target type App\Page arrives in lower case
        // as "page", with target id 1.
        assertTrue(i.getBooleanExtra("switch_current_entity", false));
        assertEquals("page", i.getStringExtra("target_entity_type"));
        assertEquals(1, i.getIntExtra("target_entity_id", 0));

        i = tapTarget("PostCommentCreated", "6", "App\\Profile");
        assertEquals(PostActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("6", i.getStringExtra("id"));
        // Post comments keep the id as a string extra and switch to the profile target.
        assertEquals("profile", i.getStringExtra("target_entity_type"));

        i = tapTarget("AlbumCreated", "7", "App\\Page");
        assertEquals(AlbumActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(7, i.getIntExtra("album_id", 0));

        i = tapTarget("ContactRequestAccepted", "1", "App\\Page");
        assertEquals(PageActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(1, i.getIntExtra("pageId", 0));

        // The membership request event keeps its odd name as the key. It opens membership
        // management for group 8 without a switch.
        i = tapTarget("MembershipRequestSentListener", "8", "App\\Page");
        assertEquals(GroupMembershipManagementActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(8, i.getIntExtra("groupId", 0));
        assertFalse(i.hasExtra("switch_current_entity"));

        i = tapTarget("MembershipRequestAccepted", "9", "App\\Profile");
        assertEquals(GroupActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(9, i.getIntExtra("groupId", 0));
        // Building the intent for an accepted membership also adds group 9 to the user's joined
        // group ids.
        assertTrue(User.getInstance().getGroupJoinedIds().contains(9));

        // An event with no screen of its own falls back to the main screen.
        assertEquals(MainActivity.class.getName(), tapTarget("BlogCreated", "3", "App\\Page").getComponent().getClassName());
    }

    private void register() {
        // Builds and starts a fresh service instance on each call, with the same intent the main
        // screen would send.
        Robolectric.buildService(RegistrationService.class, new Intent(app, RegistrationService.class)).create().startCommand(0, 1);
    }

    /** What tapping the notification of this event opens; entity_type is the target's type too. */
    private Intent tapTarget(String event, String entityId, String type) {
        Bundle data = new Bundle();
        data.putString("event", event);
        data.putString("entity_id", entityId);
        data.putString("entity_type", type);
        data.putString("target_entity_id", "1");
        data.putString("target_entity_type", type);
        return shadowOf(new NotificationDataHolder(app, data).getPendingIntent()).getSavedIntent();
    }

    /**
     * Builds a connection row from one entity to another, always with status pending.
     */
    private static JsonObject obj(String fromType, int fromId, String toType, int toId) {
        JsonObject o = new JsonObject();
        o.addProperty("from_type", fromType);
        o.addProperty("from_id", fromId);
        o.addProperty("to_type", toType);
        o.addProperty("to_id", toId);
        o.addProperty("status", "pending");
        return o;
    }
}
