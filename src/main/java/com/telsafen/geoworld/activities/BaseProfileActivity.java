package com.telsafen.geoworld.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.helpers.ConstantValuesHelper;
import com.telsafen.geoworld.helpers.Helper;
import com.telsafen.geoworld.helpers.VolleyHelper;
import com.telsafen.geoworld.models.ActionEntity;
import com.telsafen.geoworld.models.Page;
import com.telsafen.geoworld.models.Profile;
import com.telsafen.geoworld.models.User;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base screen for a profile or page. It works out how the current visitor relates to
 * baseProfileEntity and which menu ids go in visibleOptionMenuItemIds, then drives connection
 * requests.
 */
public class BaseProfileActivity extends BaseActivity {

    // Holds reference to current visitor (i.e. the one who is visiting the page)
    protected ActionEntity visitor;

    // Holds the entity for which a BaseProfileActivity has been launched.
    protected ActionEntity baseProfileEntity;
    
    /**
     * Used to build the action URL in actionRequest, so it must be set by the exists lookup or by
     * a sent request before any accept, remove or forget.
     */
    protected String connectionId;
    
    protected String connectionStatus; // pending || accepted || rejected
    
    /**
     * Connection ids are kept as strings and compared against "" + visitor id, not as numbers.
     */
    protected String connectionFromProfileId;
    
    protected String connectionFromPageId;
    
    protected String connectionToProfileId;
    
    protected String connectionToPageId;

    // Flags whether the activity is already waiting for a server response.
    // Prevents successive request that could lead in data inconsistency.
    boolean waitingResponse = false;


    // Flag to keep track of whether the connection request should be accepted or not.
    // This depends on the intent the activity was started with (e.g. from a notification).
    private boolean acceptRequest = false;

    // Reused error listener for all requests
    protected Response.ErrorListener errorListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The visitor is captured once when the activity is created.
        visitor = ConstantValuesHelper.getCurrentEntity(); // Initialize viewer

        // Shared by sendContactRequest and actionRequest. It clears waitingResponse first so a
        // failed request does not block later ones.
        errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Disable flag to allow other requests
                waitingResponse = false;
                try {
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        // Uses the charset from the response headers, or UTF-8 when none is given.
                        String jsonStr = new String(networkResponse.data,
                                HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                        JSONObject jsonObj = new JSONObject(jsonStr);
                        // A body that is not JSON goes to the catch below and shows the generic
                        // message instead.
                        VolleyHelper.showJsonResponseMessages(BaseProfileActivity.this, jsonObj);
                    } else {
                        Crouton.makeText(BaseProfileActivity.this, "An unexpected error has occurred", Style.ALERT).show();
                    }

                } catch (UnsupportedEncodingException | JSONException e) {
                    e.printStackTrace();
                    Crouton.makeText(BaseProfileActivity.this, "An unexpected error has occurred", Style.ALERT).show();
                }
            }
        };
    }

    /**
     * Compares current profile with the base entity in order to determine which context menu
     * items should be visible.
     */
    protected void resolveContextMenuItems() {
        // If visitor is owner, edit and edit profile picture should be available
        if (visitorIsOwner()) {
            // Show edit options
            visibleOptionMenuItemIds.add(R.id.edit_profile_btn);
            // Only owners get the edit items. invalidateOptionsMenu makes the new ids take effect.
            visibleOptionMenuItemIds.add(R.id.edit_profile_picture_btn);

            // Refresh context menu ids in order to apply previous added options.
            invalidateOptionsMenu();
        }


        // If the visitor is not the base entity itself, following logic resolves the available options:
        // 1. If an accepted connection exists then display the REMOVE menu item.
        // 2. If a pending request was sent towards the visitor, then show ACCEPT.
        // 3. If Visitor has requested a connection that is pending or rejected, then show the pending item.
        // 4. If no connection was found, only ADD should be shown.
        if (!visitorIsBaseProfileEntity()) {
            // Create exists request URL parameters
            String url = "connections/exists" + resolveConnectionExistsParameters();

            // Add connection exists option
            volley.get(url, null, new Response.Listener<JSONObject>() {
                        // The error listener adds "Add Contact" for any failure of this lookup,
                        // not only for a missing connection.
                        @Override
                        public void onResponse(JSONObject jsonObj) {
                            try {
                                // All six keys are read with getString. If one is absent, a
                                // JSONException skips every menu change and refresh below.
                                JSONObject data = jsonObj.getJSONObject("data");

                                connectionStatus = data.getString("status");
                                connectionId = data.getString("id");
                                connectionFromProfileId = data.getString("from_profile_id");
                                connectionFromPageId = data.getString("from_page_id");
                                connectionToProfileId = data.getString("to_profile_id");
                                connectionToPageId = data.getString("to_page_id");

                                // Compared as "" + visitorId because the stored connection ids are
                                // strings. For example, visitorId 7 matches "7".
                                int visitorId = visitor.getId();

                                // If connection exists, resolve available options.
                                // Verifies ownership and responds accordingly.

                                // If connection is pending or rejected, check if logged in user was the one who sent the request
                                if (
                                        (connectionStatus.equals("pending") || connectionStatus.equals("rejected"))
                                        && (
                                                (visitor instanceof Profile && connectionFromProfileId.equals("" + visitorId))
                                                || (visitor instanceof Page && connectionFromPageId.equals("" + visitorId))
                                        )
                                ) {
                                    // Shown whenever the visitor sent the request, whether it is
                                    // pending or rejected. It lets the visitor withdraw it.
                                    visibleOptionMenuItemIds.add(R.id.contact_pending_btn);
                                }

                                // If request is pending and was sent towards the logged in user,
                                // then allow user to accept request.
                                if (
                                        connectionStatus.equals("pending")
                                        && (
                                        (visitor instanceof Profile && connectionToProfileId.equals("" + visitorId))
                                        || (visitor instanceof Page && connectionToPageId.equals("" + visitorId))
                                )
                                ) {
                                    // The "accept" extra is honoured only here. A
                                    // notification-triggered accept happens only if the connection
                                    // is still pending and addressed to this visitor.
                                    visibleOptionMenuItemIds.add(R.id.contact_accept_btn);

                                    // Inspect whether an accept request if given. This might have
                                    // been triggered from a notification and the intent was
                                    // provided with the appropriate flags.
                                    acceptRequest = getIntent().getBooleanExtra("accept", false);

                                }

                                // Pending and accepted exclude each other, so at most one
                                // connection item is added along with the pending one.
                                if (connectionStatus.equals("accepted")) {
                                    visibleOptionMenuItemIds.add(R.id.contact_remove_btn);
                                }


                                // Refresh context menu ids in order to apply new edits
                                invalidateOptionsMenu();

                                // Accept request and eliminate notification!
                                if (acceptRequest) {
                                    // The actual accept request will execute within the appropriate
                                    // callback.
                                    actionRequest("accept");

                                    // Eliminate notification
                                    int notificationId = getIntent().getIntExtra("notification_id", -1);
                                    // The notification id falls back to -1 when the intent has no
                                    // "notification_id" extra.
                                    Helper.cancelNotification(BaseProfileActivity.this, notificationId);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        // Error response means no connection was found.

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // An add connection option should be shown in this case.
                            visibleOptionMenuItemIds.add(R.id.add_contact_btn);

                            // Refresh context menu ids in order to apply new edits
                            invalidateOptionsMenu();
                        }
                    });
        }
    }

    /**
     * Based on the instances of the visitor and the base entity, resolves the requests parameters
     * needed in order to retrieve the possible connection.
     *
     * This could be a profile and a page, in which order does not matter, or could be two profiles
     * or two pages, in which order does matter.
     *
     * @return string of search parameters
     */
    protected String resolveConnectionExistsParameters() {
        // Builds the query for connections/exists. The base entity always takes the second key and
        // the visitor the first.
        String firstType;
        String secondType;

        // Example: a Profile visitor with id 7 on a Page with id 3 gives
        // "?page_id=3&profile_id=7".
        if (visitor instanceof Profile && baseProfileEntity instanceof Page) {
            firstType  = "profile_id";
            secondType = "page_id";
        }
        else if (visitor instanceof Page && baseProfileEntity instanceof Profile) {
            firstType  = "page_id";
            secondType = "profile_id";
        }
        else if (visitor instanceof Profile && baseProfileEntity instanceof Profile) {
            // Example: Profile visitor 7 viewing Profile 3 gives "?profile_id_1=3&profile_id_2=7".
            // For same-type pairs, the _1 and _2 suffixes carry the direction.
            firstType  = "profile_id_2";
            secondType = "profile_id_1";
        }
        else {
            // Every pairing not matched above, including page to page, uses the page_id_ keys.
            firstType  = "page_id_2";
            secondType = "page_id_1";
        }

        // The base entity id is passed first here, matching secondType.
        return "?" + secondType + "=" + baseProfileEntity.getId() + "&" + firstType + "=" + visitor.getId();
    }

    /**
     * If the visitor and the owner of the page are the same, then all edit options must be provided.
     * @return status of whether the current visitor is also the owner of the base entity.
     */
    protected boolean visitorIsOwner() {
        // If a page is loaded, examine all possible page ids for a match.
        if (baseProfileEntity instanceof Page) {
            // For a page, ownership means the logged-in user administers a page with the same id,
            // whichever entity is visiting.
            for (Page page : User.getInstance().getPagesAdministered()) {
                if (baseProfileEntity.getId() == page.getId()) {
                    return true;
                }
            }

            return false;
        }

        // For a profile, ownership means the visitor is that same profile.
        return visitorIsBaseProfileEntity();
    }

    /**
     * If the base profile entity and the visitor are the same, then only edit options must
     * be provided.
     * @return status of whether the current visitor is the base entity.
     */
    protected boolean visitorIsBaseProfileEntity() {
        // Both must be of the same entity type and the ids must match.
        boolean sameType = baseProfileEntity instanceof Page
                ? (visitor instanceof Page)
                : (visitor instanceof Profile);

        // The type check is needed because ids alone cannot tell a profile from a page with the
        // same number.
        return sameType && (baseProfileEntity.getId() == visitor.getId());
    }

    /**
     * Connection items route to the matching request. super is always called afterwards, including
     * for handled items.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Add to contacts
            case R.id.add_contact_btn:
                sendContactRequest();
                break;
            // Remove from contacts
            case R.id.contact_remove_btn:
                removeContact();
                break;
            // Accept contact request
            case R.id.contact_accept_btn:
                actionRequest("accept");
                break;
            // Cancel contact request
            case R.id.contact_pending_btn:
                removeContactRequest();
                break;
            case R.id.edit_profile_btn:
                if (baseProfileEntity instanceof Page) {
                    startActivity(
                        new Intent(this, PageEditActivity.class).putExtra("pageId", baseProfileEntity.getId())
                    );
                }
                else {
                    // No id is passed when editing a profile, unlike the page edit path above.
                    startActivity(new Intent(this, ProfileEditActivity.class));
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Prompts the user whether or not he wants to remove the profile or page from his contacts.
     * Triggers the appropriate request on confirmation.
     */
    protected void removeContact() {
        new AlertDialog.Builder(this)
            .setTitle("Remove Contact")
            .setMessage("Are you sure you want to remove this contact?")
            .setCancelable(true)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // This call is ignored if another request is still waiting for a response.
                    actionRequest("remove");
                }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Remove dialog
                    dialog.dismiss();
                }
            })
            .create().show();
    }


    /**
     * Prompts the user whether or not he wants to revoke the contact request.
     * Triggers the appropriate request on confirmation.
     */
    protected void removeContactRequest() {
        new AlertDialog.Builder(this)
            .setTitle("Your contact request is pending")
            .setCancelable(true)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Close dialog
                    dialog.dismiss();
                }
            })
            .setNegativeButton("Remove request", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Only the negative button withdraws the request. The positive one just closes
                    // the dialog.
                    actionRequest("forget");
                }
            }).create().show();
    }


    /**
     * Sends connection request between the current entity visitor and the base profile
     * entity.
     */
    protected void sendContactRequest() {
        // Taps while a request is in flight are dropped without feedback.
        if (!waitingResponse) {
            // Raise flag to prevent successive calls while waiting...
            waitingResponse = true;

            JSONObject params = new JSONObject();
            try {
                // Any entity that is not a Profile is sent as "page", for both actor and
                // recipient.
                params.put("actor_type", (visitor instanceof Profile ? "profile" : "page"));
                params.put("actor_id", visitor.getId());
                params.put("recipient_type", (baseProfileEntity instanceof Profile ? "profile" : "page"));
                params.put("recipient_id", baseProfileEntity.getId());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Execute add contact request
            volley.post("connections/request", params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObj) {
                            // Disable global requests flag
                            waitingResponse = false;

                            // Add connection related fields
                            if (visitor instanceof Profile) {
                                // A Profile visitor is recorded under the logged-in User's id, not
                                // visitor.getId().
                                connectionFromProfileId = "" + User.getInstance().getId();
                            }
                            else if (visitor instanceof Page) {
                                connectionFromPageId = "" + visitor.getId();
                            }

                            if (baseProfileEntity instanceof Page) {
                                connectionToPageId = "" + baseProfileEntity.getId();
                            }
                            else {
                                connectionToProfileId = "" + baseProfileEntity.getId();
                            }

                            // Local state is set to pending without querying connections/exists
                            // again.
                            connectionStatus = "pending";

                            // Add connection ID
                            try {
                                JSONObject data = jsonObj.getJSONObject("data");
                                // actionRequest needs this id for "forget". If the key is missing,
                                // connectionId keeps its previous value.
                                connectionId = data.getString("id");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // The menu update below drops the last entry of
                            // visibleOptionMenuItemIds. It relies on "Add Contact" having been the
                            // most recently added id.
                            showCrouton("Contact request was sent", Style.CONFIRM);

                            // Remove 'Add Contact' option
                            visibleOptionMenuItemIds.remove(visibleOptionMenuItemIds.size() - 1);
                            // Add 'Remove pending contact request' option
                            visibleOptionMenuItemIds.add(R.id.contact_pending_btn);

                            // Update available options by refreshing
                            invalidateOptionsMenu();
                        }
                    }, errorListener);
        }
    }

    /**
     * Places a request towards contact API.
     *
     * @param action Options are ('accept' | 'reject' | 'forget' | 'remove')
     */
    protected void actionRequest(String action) {
        // Requests are serialized through waitingResponse. A second call before a response arrives
        // does nothing.
        if (!waitingResponse) {

            // Raise flag to prevent successive calls from happening
            waitingResponse = true;

            // Example: connectionId "42" with action "accept" posts to "connections/42/accept"
            // with no body.
            volley.post("connections/" + connectionId + "/" + action,
                null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObj) {
                        // Disable global requests flag
                        waitingResponse = false;

                        // Default message to be shown when successfully responding.
                        String msg = "Success";

                        // Handle request according to type
                        int index =
                                action.equals("accept") ? 0
                                        : action.equals("remove") ? 1
                                        : action.equals("reject") ? 2
                                        : action.equals("forget") ? 3 : -1;

                        // Maps the action to a case. An unknown action gives -1, matches no case,
                        // and only shows "Success".
                        switch (index) {
                            // Assumes "Accept" is the last menu id, which holds when it was added
                            // by the exists lookup.
                            case 0:
                                // Accept request
                                msg = "Contact added!";

                                // Edit request status
                                connectionStatus = "accepted";

                                // Remove 'Accept' option
                                visibleOptionMenuItemIds.remove(visibleOptionMenuItemIds.size() - 1);
                                // Add 'Remove Contact' option
                                visibleOptionMenuItemIds.add(R.id.contact_remove_btn);

                                // Update available options by refreshing
                                invalidateOptionsMenu();
                                break;
                            // Assumes "Remove Contact" is the last menu id. connectionId is left
                            // as it was.
                            case 1:
                                // Removed previously established contact

                                msg = "Contact removed";

                                // Remove 'Remove Contact' option
                                visibleOptionMenuItemIds.remove(visibleOptionMenuItemIds.size() - 1);
                                // Add 'Add contact' option
                                visibleOptionMenuItemIds.add(R.id.add_contact_btn);

                                // Nullify connection details
                                connectionStatus
                                = connectionFromProfileId = connectionFromPageId
                                = connectionToProfileId = connectionToPageId = null;

                                // Update available options by refreshing
                                invalidateOptionsMenu();
                                break;
                            // Reject changes neither the connection fields nor the menu.
                            case 2:
                                msg = "Request removed";
                                break;
                            // Assumes the pending item is the last menu id. connectionId is left
                            // as it was.
                            case 3:
                                // Forget/remove pending request.

                                msg = "Request removed";

                                // Remove 'Remove pending contact request' option
                                visibleOptionMenuItemIds.remove(visibleOptionMenuItemIds.size() - 1);
                                // Add 'Add Contact' option
                                visibleOptionMenuItemIds.add(R.id.add_contact_btn);

                                // Nullify connection details
                                connectionStatus
                                    = connectionFromProfileId = connectionFromPageId
                                    = connectionToProfileId = connectionToPageId = null;

                                // Update available options by refreshing
                                invalidateOptionsMenu();
                                break;
                        }

                        // Shown for every successful response, including unknown actions.
                        Crouton.makeText(BaseProfileActivity.this, msg, Style.CONFIRM).show();

                    }
                }, errorListener);
        }
    }

}
