/*
 * Turns a web link into an app screen. redirect tests the link path for substrings in a fixed
 * order and passes the link to one handler. File links resolve an alias through alias_mapper and
 * then download the file. Post links open PostActivity with an id taken from the path. Entity
 * links resolve an alias and open the matching activity when the response arrives. Other links
 * open MainActivity, sometimes on a given tab. The handlers that make a request also start a
 * fallback screen at once, so the resolved screen opens later on top of it.
 */
package com.telsafen.geoworld.helpers;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.android.volley.Response;
import com.telsafen.geoworld.activities.AlbumActivity;
import com.telsafen.geoworld.activities.AlbumUploadFormActivity;
import com.telsafen.geoworld.activities.GroupActivity;
import com.telsafen.geoworld.activities.GroupDiscussionAndRepliesActivity;
import com.telsafen.geoworld.activities.GroupListingActivity;
import com.telsafen.geoworld.activities.MainActivity;
import com.telsafen.geoworld.activities.PageActivity;
import com.telsafen.geoworld.activities.PostActivity;
import com.telsafen.geoworld.activities.PostCreateActivity;
import com.telsafen.geoworld.activities.ProfileActivity;
import com.telsafen.geoworld.activities.ProfileEditActivity;
import com.telsafen.geoworld.activities.QuestionAnswersActivity;
import com.telsafen.geoworld.activities.WebViewBrowserActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkRedirectorHelper {
    /**
     * Sent as the REDIR_MESSAGE extra when a "learn what you can do" link names an unknown or
     * missing base.
     */
    private static final String REDIR_MSG = "Not supported yet, try on browser";
    private Context context;
    private int entityId;
    /**
     * Built once per helper and reused for every redirect. All except NOT_SUPPORTED_INTENT carry
     * the "REDIR" category, and the MainActivity ones pick a tab through the REDIR_TAB extra.
     */
    private Intent PROFILE_EDIT_INTENT, ACTIVITY_FRAGMENT_INTENT, QA_FRAGMENT_INTENT, DIRECTORY_FRAGMENT_INTENT, CONTACTS_FRAGMENT_INTENT,
            GROUP_LISTING_INTENT, ALBUM_CREATE_INTENT, POST_CREATE_INTENT, NOT_SUPPORTED_INTENT;

    public LinkRedirectorHelper(Context context) {
        this.context = context;
        PROFILE_EDIT_INTENT = new Intent(this.context, ProfileEditActivity.class).addCategory("REDIR");
        ACTIVITY_FRAGMENT_INTENT = new Intent(context, MainActivity.class).addCategory("REDIR");
        QA_FRAGMENT_INTENT = new Intent(this.context, MainActivity.class).addCategory("REDIR").putExtra("REDIR_TAB", "QA");
        DIRECTORY_FRAGMENT_INTENT = new Intent(this.context, MainActivity.class).addCategory("REDIR").putExtra("REDIR_TAB", "DIRECTORY");
        CONTACTS_FRAGMENT_INTENT = new Intent(this.context, MainActivity.class).addCategory("REDIR").putExtra("REDIR_TAB", "CONTACTS");
        GROUP_LISTING_INTENT = new Intent(this.context, GroupListingActivity.class).addCategory("REDIR");
        ALBUM_CREATE_INTENT = new Intent(this.context, AlbumUploadFormActivity.class).addCategory("REDIR");
        POST_CREATE_INTENT = new Intent(this.context, PostCreateActivity.class).addCategory("REDIR");
        NOT_SUPPORTED_INTENT = new Intent(context, MainActivity.class).putExtra("REDIR_MESSAGE", REDIR_MSG);
    }

    /**
     * Every test is a plain substring match on the path, so the order of the checks decides the
     * target: the first kind that matches handles the link and the checks after it are skipped.
     */
    public void redirect(Uri uri) {
        // File links are checked first and return, so a file path that also contains another
        // keyword is still treated as a download.
        if ( uri.getPath().contains("/file/") ) {
            fileDownloader(uri);
            return;
        }

        // Post links win over every check below, because the remaining checks all sit in the else
        // branch.
        if ( uri.getPath().contains("/posts/") ) {
            postRedirector(uri);
        } else {
            if ( uri.getPath().contains("/blogs/") ) {
                entityRedirector(uri, "blog");
                return;
            }

            // A connection link opens the main screen on the contacts tab; no lookup is made.
            if (uri.getPath().contains("/connection/")) {
                this.context.startActivity(CONTACTS_FRAGMENT_INTENT);
            } else {
                if ( uri.getPath().contains("/discussions/") ) {
                    entityRedirector(uri, "discussion");
                    return;
                }

                // A group link without "group_id" anywhere in the full link is resolved by its
                // path alias. The next check sends the group_id form to the query-parameter branch
                // of entityRedirector.
                if ( uri.getPath().contains("/groups/") && !uri.toString().contains("group_id") ) {
                    entityRedirector(uri, "group");
                    return;
                }

                if ( uri.getPath().contains("/groups/") && uri.toString().contains("group_id") ) {
                    entityRedirector(uri, "group");
                } else {
                    if ( uri.getPath().contains("/profile/") ) {
                        entityRedirector(uri, "profile");
                        return;
                    }

                    if ( uri.getPath().contains("/albums/") ) {
                        entityRedirector(uri, "album");
                        return;
                    }

                    // "/qa/" links carry a question alias and are resolved to a question screen.
                    if ( uri.getPath().contains("/qa/") ) {
                        entityRedirector(uri, "qa");
                        return;
                    }

                    // "/qa/" links have returned above, so only other "/qa" paths open the QA tab
                    // here.
                    if ( uri.getPath().contains("/qa") ) {
                        this.context.startActivity(QA_FRAGMENT_INTENT);
                    } else {
                        // Company and organization links both resolve as "page" entities.
                        if ( uri.getPath().contains("/company/") || uri.getPath().contains("/organization/") ) {
                            entityRedirector(uri, "page");
                            return;
                        }

                        // These two keywords have no slashes, so they match anywhere in the path.
                        if ( uri.getPath().contains("event-engagement-post") ) {
                            this.context.startActivity(POST_CREATE_INTENT);
                        } else if ( uri.getPath().contains("learn-what-you-can-do") ) {
                            learnWhatYouCanDoRedirector(uri);
                        } else {
                            // Any link that matches no rule opens the main activity feed.
                            this.context.startActivity(ACTIVITY_FRAGMENT_INTENT);
                        }
                    }
                }
            }
        }
    }

    private void fileDownloader(Uri uri) {
        // the file alias is the sixth "/"-separated part of the full link
        String[] link = uri.toString().split("/");

        if ( link.length >= 6 ) {
            final String alias = link[5];
            VolleyHelper volley = new VolleyHelper(this.context, ConstantValuesHelper.getBaseUrl());
            volley.get("alias_mapper/"+ alias +"/file", null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        int id = response.getInt("id");
                        String filename = response.getString("filename");
                        // The download URL has the API base, the file id and the stored API token
                        // as a query parameter.
                        String url = ConstantValuesHelper.getBaseApiUrl() + "/files/"+ id +"?api_token="+ SharedPreferenceHelper.getSharedPreferenceString(context, "API_TOKEN", null);

                        // From Android M, write access must be granted at run time. Without it, a
                        // dialog offers the app's settings page, and the download is not retried
                        // after the user returns.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                Helper.downloadFromUrl(context, filename, url);
                            }
                            else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setMessage("You must let GeoWorld access your files to perform this action")
                                        .setPositiveButton("GO TO SETTINGS", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                Intent intent = new Intent();
                                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                                                intent.setData(uri);
                                                context.startActivity(intent);
                                                dialog.dismiss();
                                            }
                                        });
                                AlertDialog alertDialog = builder.create();
                                alertDialog.show();
                            }
                        } else {
                            Helper.downloadFromUrl(context, filename, url);
                        }

                    } catch (JSONException jsonAPIException) {
                        jsonAPIException.printStackTrace();
                    }
                }
            }, VolleyHelper.getGenericErrorListener(context));
        }

        // Runs whether or not a request was made, and before any response arrives.
        context.startActivity(ACTIVITY_FRAGMENT_INTENT);
    }

    private void postRedirector(Uri uri) {
        // the post id is the fifth "/"-separated part of the full link
        String[] link = uri.toString().split("/");

        if (link.length >= 5) {
            String id = link[4];

            context.startActivity(new Intent(context, PostActivity.class).putExtra("id", id).addCategory("REDIR"));
        } else {
            context.startActivity(ACTIVITY_FRAGMENT_INTENT);
        }
    }

    /**
     * The "base" query parameter picks the screen. Values not listed, and a missing base, show the
     * "not supported" message on the main screen.
     */
    private void learnWhatYouCanDoRedirector(Uri uri) {
        String base = uri.getQueryParameter("base");

        // A missing base is mapped to "" because switching on a null String throws a
        // NullPointerException; "" then falls to the default case.
        switch ( base != null ? base : "" ) {
            case "profile":
                context.startActivity(PROFILE_EDIT_INTENT);
                break;
            case "activity":
                context.startActivity(ACTIVITY_FRAGMENT_INTENT);
                break;
            case "qa":
                context.startActivity(QA_FRAGMENT_INTENT);
                break;
            case "business-directory":
                context.startActivity(DIRECTORY_FRAGMENT_INTENT);
                break;
            case "groups":
                context.startActivity(GROUP_LISTING_INTENT);
                break;
            case "albums":
                context.startActivity(ALBUM_CREATE_INTENT);
                break;

            default:
                context.startActivity(NOT_SUPPORTED_INTENT);
        }
    }

    private void entityRedirector(Uri uri, String type) {
        // A group_id value that is missing or not a number opens the activity feed instead.
        if ( type.equals("group") && uri.toString().contains("group_id") ) {
            // The value is read from the query string, although the earlier check looked for
            // "group_id" anywhere in the full link.
            String groupId = uri.getQueryParameter("group_id");

            try {
                context.startActivity(new Intent(context, GroupActivity.class).putExtra("groupId", Integer.parseInt(groupId)).addCategory("REDIR"));
            } catch (NumberFormatException e) {
                context.startActivity(ACTIVITY_FRAGMENT_INTENT);
            }
        } else {
            // the alias sits at a fixed "/"-separated part of the full link; discussions are nested deeper
            String[] link = uri.toString().split("/");
            String alias;

            if ( link.length >= 5 && (!type.equals("discussion")) ) {
                alias = link[4];

                redirectTo(alias, type);
            } else if (link.length >= 7 && type.equals("discussion")) {
                alias = link[6];

                redirectTo(alias, type);
            }

            // Started at once whether or not a lookup was sent. A link too short for an alias ends
            // on this screen alone.
            if ( type.equals("qa") ) {
                context.startActivity(QA_FRAGMENT_INTENT);
            } else {
                context.startActivity(ACTIVITY_FRAGMENT_INTENT);
            }
        }
    }

    /**
     * The lookup goes to alias_mapper/<alias>/<type> on the base URL, not the API URL. The
     * returned id is then passed under a different extra key for each target activity, so each key
     * must match what that activity reads.
     */
    private void redirectTo(String alias, final String type) {
        VolleyHelper volley = new VolleyHelper(this.context, ConstantValuesHelper.getBaseUrl());
        volley.get("alias_mapper/"+ alias +"/"+ type, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int id = response.getInt("id");
                    // Every type that entityRedirector is given has a case here; a type without a
                    // case would start nothing.
                    switch ( type ) {
                        case "profile":
                            context.startActivity(new Intent(context, ProfileActivity.class).putExtra("userId", id).addCategory("REDIR"));
                            break;
                        case "page":
                            context.startActivity(new Intent(context, PageActivity.class).putExtra("pageId", id).addCategory("REDIR"));
                            break;
                        case "discussion":
                            context.startActivity(new Intent(context, GroupDiscussionAndRepliesActivity.class).putExtra("group_discussion_id", id).addCategory("REDIR"));
                            break;
                        case "group":
                            context.startActivity(new Intent(context, GroupActivity.class).putExtra("groupId", id).addCategory("REDIR"));
                            break;
                        case "album":
                            context.startActivity(new Intent(context, AlbumActivity.class).putExtra("album_id", id).addCategory("REDIR"));
                            break;
                        case "qa":
                            context.startActivity(new Intent(context, QuestionAnswersActivity.class).putExtra("question_id", id).addCategory("REDIR"));
                            break;
                        case "blog":
                            // Blogs open in the in-app web view, at the API blog URL with the
                            // stored token appended.
                            String url= ConstantValuesHelper.getBaseApiUrl() + "/blog/"+ id +"?api_token="+ SharedPreferenceHelper.getSharedPreferenceString(context, "API_TOKEN", null);
                            String title="Blog";
                            context.startActivity(new Intent(context, WebViewBrowserActivity.class).putExtra("URL", url).putExtra("TITLE", title).addCategory("REDIR"));
                            break;
                    }
                } catch ( JSONException jsonAPIException ) {
                    jsonAPIException.printStackTrace();
                }
            }
        }, VolleyHelper.getGenericErrorListener(context));
    }
}
