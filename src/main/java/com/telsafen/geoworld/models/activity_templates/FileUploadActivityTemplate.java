/*
 * Builds the feed entry for a file upload. The summary sentence has three clickable parts: the
 * actor name opens the uploader's profile, the file title starts a download, and an optional group
 * name opens the group. The content view shows the file description. The download click builds an
 * authenticated file URL. On Android 6.0 and later it downloads only if external storage write
 * permission is already granted; otherwise it shows a dialog whose button opens this app's system
 * settings page. Likes are tagged "file", start as null, and syncInfoLikes writes the inherited
 * likes back into the file info.
 */
package com.telsafen.geoworld.models.activity_templates;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telsafen.geoworld.R;
import com.telsafen.geoworld.helpers.ConstantValuesHelper;
import com.telsafen.geoworld.helpers.Helper;
import com.telsafen.geoworld.helpers.SharedPreferenceHelper;
import com.telsafen.geoworld.models.ActivityItem;

public class FileUploadActivityTemplate extends ActivityTemplate {

    public FileUploadActivityTemplate(Context context, ActivityItem activityItem) {
        super(context, activityItem);
        // Tags this template's likes as file likes. Unlike the discussion and post templates,
        // likes start as null instead of being read from info.
        likeEntityType = "file";
        likes = null;

    }

    @Override
    public Spannable getSummary() {
        ClickableSpan profileClick = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openActivityActorProfile();
            }
        };
        ClickableSpan downloadClick = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // The URL is the base API URL plus "/files/", the entity id and an api_token query
                // value read from shared preferences under "API_TOKEN". For entity id 42 it ends
                // in "/files/42?api_token=" followed by the stored token.
                String file_uri = ConstantValuesHelper.getBaseApiUrl() + "/files/" + activityItem.getEntityId() + "?api_token=" + SharedPreferenceHelper.getSharedPreferenceString(context, "API_TOKEN", null);
                // Runtime permission checks exist only from API 23 (M). Earlier versions grant
                // storage access at install time, so the else branch downloads straight away.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if(context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                        Helper.downloadFromUrl(context, info.getFilename(), file_uri);
                    } else {
                        // The dialog does not request the permission itself. Its one button opens
                        // the settings page where the user can grant it, and the download is not
                        // started again afterwards.
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage("You must let GeoWorld access your files to perform this action")
                                .setPositiveButton("GO TO SETTINGS", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Open this app's details screen in the system settings
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                                        intent.setData(uri);
                                        context.startActivity(intent);
                                        dialog.dismiss();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                } else {
                    Helper.downloadFromUrl(context, info.getFilename(), file_uri);
                }
            }
        };

        // Pieces are appended in order, so the text reads "<name> uploaded the file <title>",
        // followed by " in <group>" when a group name exists.
        Spannable spannable = new SpannableString("");
        spannable = Helper.addClickableToSpan(spannable, info.getProfileName(), profileClick);
        spannable = Helper.addTextToSpan(spannable, " uploaded the file ");
        spannable = Helper.addClickableToSpan(spannable, info.getFileTitle(), downloadClick);

        // The group suffix is added only when info carries a group name. The group click passes
        // the activity's group id, not its entity id.
        if(info.getGroupName() != null){
            ClickableSpan groupClick = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    openGroupProfile(activityItem.getGroupId());
                }
            };
            spannable = Helper.addTextToSpan(spannable, " in ");
            spannable = Helper.addClickableToSpan(spannable, info.getGroupName(), groupClick);
        }
        return spannable;
    }

    @Override
    public View getContent() {
        LinearLayout layout = new LinearLayout(context);
        View view = layout;
        layout.setHorizontalGravity(Gravity.NO_GRAVITY);
        layout.setBackgroundResource(R.drawable.round_grey_background);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // 8 dp of padding on every side, converted to pixels for the screen density.
        int padding = Helper.dpToPx(context, 8);
        layout.setPadding(padding, padding, padding, padding);

        TextView descTV = new TextView(context);
        // With a description, the grey padded layout holding it is returned. Without one, a bare
        // empty TextView is returned instead, so no grey box appears.
        if (info.getFileDescription() != null) {
            descTV.setText(info.getFileDescription());
            layout.addView(descTV);
        } else {
            descTV.setText("");
            view = descTV;
        }
        return view;
    }

    /**
     * Copies the inherited likes back into the file info so both hold the same list.
     */
    @Override
    protected void syncInfoLikes() {
        info.setFileLikes(likes);
    }


}
