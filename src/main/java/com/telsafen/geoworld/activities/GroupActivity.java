/*
 * Shows one group's screen: its picture, name, membership type, contact details and four tabs
 * (about, discussions, activity, media), with option-menu actions to join, leave, cancel a pending
 * request, edit, delete or change the group photo. onCreate takes the group from the launching
 * intent or fetches it by id, and buildGroupActivityUI then fills the menu, tabs, header and about
 * section in turn. Which menu items and tabs appear depends on whether the current profile or page
 * is an admin, member or pending member. The join and leave callbacks update that membership
 * state, the visible menu item ids and the tabs together. Photo changes run as a chain of image
 * picker, cropper and base64 upload, linked through onActivityResult.
 */
package com.telsafen.geoworld.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.adapters.GroupDiscussionAdapter;
import com.telsafen.geoworld.fragments.AlbumsFragment;
import com.telsafen.geoworld.fragments.group_activity.GroupDiscussionListingFragment;
import com.telsafen.geoworld.fragments.main_activity.ActivityFragment;
import com.telsafen.geoworld.helpers.ConstantValuesHelper;
import com.telsafen.geoworld.helpers.Helper;
import com.telsafen.geoworld.helpers.VolleyHelper;
import com.telsafen.geoworld.models.ActionEntity;
import com.telsafen.geoworld.models.Group;
import com.telsafen.geoworld.models.GroupDiscussion;
import com.telsafen.geoworld.models.Page;
import com.telsafen.geoworld.models.Profile;
import com.telsafen.geoworld.models.User;
import com.telsafen.geoworld.models.enums.GroupAction;
import com.telsafen.geoworld.models.enums.Mode;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the three fragment listener interfaces so the hosted tab fragments can be attached;
 * the callbacks themselves do nothing here.
 */
public class GroupActivity extends BaseActivity implements GroupDiscussionListingFragment.OnFragmentInteractionListener, ActivityFragment.OnFragmentInteractionListener, AlbumsFragment.OnFragmentInteractionListener{
    private Group group;
    private ImageView membersCountImage;
    private TextView membersCount;
    private Button descriptionBtn;
    private TextView intro;
    private TextView groupMembership;
    private TextView fullName;
    private TextView location;
    private ImageView groupPicture;
    private ConstraintLayout groupLayout;
    /**
     * Request body for join and leave calls, holding either profile_id or page_id of the current
     * entity; it is built once in onCreate.
     */
    private JSONObject currentEntityIdJson = null;
    /**
     * The tab fragments stay null until their tab is first selected; the tab-change listener
     * checks for null so each one is built only once, and refreshTabs replaces them.
     */
    private GroupDiscussionListingFragment gdlFrag = null;
    private ActivityFragment actFrag = null;
    private AlbumsFragment albumsFragment = null;
    private TabHost host;
    /**
     * Set only when the group is fetched by id rather than passed in the intent.
     */
    private int groupId;
    private User user;
    /**
     * The active profile or page; it is re-read from ConstantValuesHelper after each join or leave
     * so it carries the updated membership.
     */
    private ActionEntity currentEntity;
    /**
     * Passed to updateGroupIds to choose whether the joined or the pending membership state is
     * changed.
     */
    public enum GroupIdType{
        PENDING,
        JOINED,
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These base-class flags are set before super.onCreate, so they are in place for anything
        // the base class sets up there.
        this.isBackable = true;
        this.isMenuEnabled = false;
        this.shouldShowLogo = false;
        this.name = "";
        this.user = User.getInstance();
        this.currentEntity = ConstantValuesHelper.getCurrentEntity();
        this.visibleOptionMenuItemIds.add(R.id.use_as_btn);
        try{
            this.currentEntityIdJson = new JSONObject();
            // Any entity that is not a Profile is treated as a page here, and
            // buildActionMenuButtons makes the same assumption when it casts to Page.
            if(currentEntity instanceof Profile){
                this.currentEntityIdJson.put("profile_id", currentEntity.getId());
            }else{
                this.currentEntityIdJson.put("page_id", currentEntity.getId());
            }
        }catch(JSONException e){
            e.printStackTrace();
            showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group);
        groupLayout = (ConstraintLayout) findViewById(R.id.group_layout);
        // Two paths: a serialized group in the intent builds the UI at once, while a bare id needs
        // a network fetch first and keeps the progress indicator up until the response arrives.
        if(getIntent().hasExtra("group")){
            group = (Group)getIntent().getSerializableExtra("group");
            buildGroupActivityUI();
        }else{
            // Without a group extra, the id is read from the intent and the given default is used
            // when that extra is absent.
            this.groupId = getIntent().getIntExtra("groupId", 25);
            this.showProgress("Loading...");
            this.volley.get("groups/"+this.groupId, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try{
                        JSONObject data = response.getJSONObject("data");
                        // The date format must match the server's timestamp layout exactly, or the
                        // Date fields of Group fail to parse.
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                        group = gson.fromJson(data.toString(), Group.class);
                        buildGroupActivityUI();
                        // On success, the progress indicator is dismissed only after the UI has
                        // been built from the response.
                        dismissProgress();
                    }catch (JSONException e){
                        e.printStackTrace();
                        showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
                    }
                }
            }, getProgressErrorListener());
        }
    }
    /**
     * The layout is made visible only once a group is available. Menu items are added first, then
     * the tabs, which read membership to hide member-only tabs, then the header and the about
     * section.
     */
    private void buildGroupActivityUI(){
        groupLayout.setVisibility(View.VISIBLE);
        buildActionMenuButtons();
        buildTabMenu();
        buildGroupUI();
        buildAboutTab();
    }
    private void buildActionMenuButtons(){
        // Admins get edit, delete and change-picture items on top of the single membership item
        // chosen below.
        if(this.user.isAdminOf(this.group)){
            this.visibleOptionMenuItemIds.add(R.id.edit_profile_btn);
            this.visibleOptionMenuItemIds.add(R.id.del_item_btn);
            this.visibleOptionMenuItemIds.add(R.id.edit_profile_picture_btn);
        }
        // Exactly one membership item is added per call: leave for a member, cancel-request for a
        // pending member, join otherwise; the check uses the user for a profile and the page
        // object for a page.
        if(this.currentEntity instanceof Profile){
            if(this.user.isMemberOf(this.group)){
                this.visibleOptionMenuItemIds.add(R.id.leave_group_btn);
            }else if (this.user.isPendingMemberOf(this.group)) {
                this.visibleOptionMenuItemIds.add(R.id.contact_pending_btn);
            } else {
                this.visibleOptionMenuItemIds.add(R.id.join_group_btn);
            }
        }else{
            Page page = (Page)this.currentEntity;
            if(page.isMemberOf(group)){
                this.visibleOptionMenuItemIds.add(R.id.leave_group_btn);
            }else if (page.isPendingMemberOf(group)) {
                this.visibleOptionMenuItemIds.add(R.id.contact_pending_btn);
            } else {
                this.visibleOptionMenuItemIds.add(R.id.join_group_btn);
            }
        }
        // Rebuilds the options menu so it reflects the ids just added to visibleOptionMenuItemIds.
        invalidateOptionsMenu();
    }
    private void buildGroupUI(){
        groupPicture = (ImageView)findViewById(R.id.group_picture);
        groupMembership = (TextView)findViewById(R.id.group_membership_type_label);
        fullName = (TextView)findViewById(R.id.full_name);
        location = (TextView)findViewById(R.id.location);
        intro = (TextView)findViewById(R.id.intro);
        membersCountImage = (ImageView)findViewById(R.id.members_count_image);
        membersCount = (TextView)findViewById(R.id.members_count);
        // Loads the group photo with normal Picasso caching; after an upload, onActivityResult
        // reloads it without caches.
        Picasso.with(getBaseContext()).load(group.getPhotoUrl()).into(groupPicture);
        fullName.setText(group.getName());
        groupMembership.setText(group.getMembership());
        // A null country or category hides its view with INVISIBLE, so the view keeps its place in
        // the layout.
        if(group.getCountryName() != null){
            location.setText(group.getCountryName());
        }else{
            location.setVisibility(View.INVISIBLE);
        }
        if(group.getCategoryName() != null){
            intro.setText(group.getCategoryName());
        }else{
            intro.setVisibility(View.INVISIBLE);
        }
        membersCount.setText(String.valueOf(group.getTotalMembers()));
        // The intro text is then replaced by a summary of category, membership (passed through
        // Helper.capitalizeFirstLetter) and member count, for example "Sports | Open | 12 members"
        // for category Sports, membership Open and 12 members.
        intro.setText(group.getCategoryName()+" | " + Helper.capitalizeFirstLetter(group.getMembership()) + " | " + String.valueOf(group.getTotalMembers())+ " members");
        // Non-admin viewers go straight to the members screen with the group passed as a
        // serializable extra.
        View.OnClickListener membersViewsListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("group", group);
                startActivity(
                        new Intent(GroupActivity.this, GroupMembersActivity.class).putExtras(bundle)
                );
            }
        } ;
        // Admins get a three-button dialog instead: LIST opens membership management, MAP opens
        // the same members screen non-admins see, and CANCEL closes the dialog. Both screens
        // receive the same group bundle.
        final View.OnClickListener adminMembersViewsListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(GroupActivity.this);
                builder.setCancelable(true);
                final Bundle bundle = new Bundle();
                bundle.putSerializable("group", group);
                builder.setPositiveButton("LIST",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                startActivity(
                                        new Intent(GroupActivity.this, GroupMembershipManagementActivity.class).putExtras(bundle)
                                );
                            }
                        });
                builder.setNegativeButton("MAP",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                startActivity(
                                        new Intent(GroupActivity.this, GroupMembersActivity.class).putExtras(bundle)
                                );
                            }
                        });
                builder.setNeutralButton("CANCEL",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();

            }
        } ;
        // Admins always get the dialog. Others get the members screen when the group is open or
        // the current page or profile is a member. Anyone else gets no click handler on the intro.
        if(this.user.isAdminOf(this.group)){
            intro.setOnClickListener(adminMembersViewsListener);
        }else if(group.isOpen()
                || (this.currentEntity instanceof Page && ((Page)this.currentEntity).isMemberOf(this.group))
                || (this.currentEntity instanceof Profile && this.user.isMemberOf(this.group))){
            intro.setOnClickListener(membersViewsListener);
        }
    }
    private void buildAboutTab(){
        // The about snippet is built only when a description exists; descriptionBtn is looked up
        // inside this branch, so its click handler is set only here.
        if (!(group.getDescription() == null ) && !group.getDescription().equals("")) {
            descriptionBtn = (Button) findViewById(R.id.description_btn);
            // The snippet length is capped at Group.SNIPPET_SIZE. If that were 100, a
            // 150-character stripped description gives i = 100, the first 100 characters plus
            // "..." and a visible more button, while a 60-character one shows in full with no
            // ellipsis.
            int i = group.getStrippedDescription().length() <= Group.SNIPPET_SIZE ? group.getStrippedDescription().length() : Group.SNIPPET_SIZE;
            String desc = group.getStrippedDescription().substring(0, i);
            if (group.getStrippedDescription().length() > Group.SNIPPET_SIZE) {
                desc = desc + "...";
                descriptionBtn.setVisibility(View.VISIBLE);
            }
            TextView description = (TextView) findViewById(R.id.description);
            description.setText(desc);
            // Tapping the snippet or the more button opens the same full-description dialog.
            description.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDescriptionDialogue();
                }
            });
            descriptionBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDescriptionDialogue();
                }
            });
        }
        // Each contact row starts hidden (GONE) and is shown only when its field is non-null; the
        // email and website rows also get tap handlers.
        LinearLayout emailLayout;
        emailLayout = (LinearLayout) findViewById(R.id.email_layout);
        emailLayout.setVisibility(View.GONE);
        if (group.getEmail() != null) {
            emailLayout.setVisibility(View.VISIBLE);
            TextView email = (TextView) findViewById(R.id.email);
            email.setText(group.getEmail());
            email.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the email address as a mailto URI through a generic VIEW intent.
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse("mailto:" + group.getEmail()));
                    startActivity(emailIntent);
                }
            });
        }
        LinearLayout websiteLayout;
        websiteLayout = (LinearLayout) findViewById(R.id.website_layout);
        websiteLayout.setVisibility(View.GONE);
        if (group.getWebsite() != null) {
            websiteLayout.setVisibility(View.VISIBLE);
            TextView website = (TextView) findViewById(R.id.website);
            website.setText(group.getWebsite());
            website.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The website passes through Helper.addHttp before it is parsed into the VIEW
                    // intent's data.
                    Intent in = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(Helper.addHttp(group.getWebsite())));
                    startActivity(in);
                }
            });
        }
        LinearLayout phoneLayout;
        phoneLayout = (LinearLayout) findViewById(R.id.phone_layout);
        phoneLayout.setVisibility(View.GONE);
        if (group.getPhone() != null) {
            phoneLayout.setVisibility(View.VISIBLE);
            TextView phone = (TextView) findViewById(R.id.phone);
            phone.setText(group.getPhone());
        }
        LinearLayout faxLayout;
        faxLayout = (LinearLayout) findViewById(R.id.fax_layout);
        faxLayout.setVisibility(View.GONE);
        if (group.getFax() != null) {
            faxLayout.setVisibility(View.VISIBLE);
            TextView fax = (TextView) findViewById(R.id.fax);
            fax.setText(group.getFax());
        }
        LinearLayout locationLayout;
        locationLayout = (LinearLayout) findViewById(R.id.full_location_layout);
        locationLayout.setVisibility(View.GONE);
        // This row is compared with the empty string rather than null, so getFullLocation must
        // return a non-null string.
        if(!group.getFullLocation().equals("")) {
            locationLayout.setVisibility(View.VISIBLE);
            TextView location = (TextView) findViewById(R.id.full_location_);
            location.setText(group.getFullLocation());
        }
    }
    /**
     * Shows the full description as HTML in a WebView, unlike the about snippet, which uses the
     * stripped text.
     */
    private void showDescriptionDialogue(){
        AlertDialog.Builder dialogue = new AlertDialog.Builder(this);
        dialogue.setTitle("The Group");
        WebView wv = new WebView(this);
        wv.loadData(this.group.getDescription(), "text/html", "UTF-8");
        dialogue.setView(wv);
        dialogue.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        dialogue.show();
    }
    /**
     * Delete, leave, cancel-request and join each sit behind a confirmation dialog before
     * handleAction runs. Cancel-request maps to LEAVE because withdrawing a join request uses the
     * same membership-removal call. The method always returns the base class result.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.del_item_btn){
            Helper.showConfirmDialog(
                    this,
                    "Are you sure you want to delete this group? This action cannot be undone",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handleAction(group, GroupAction.DELETE);
                        }
                    }
            );
        }else if(item.getItemId() == R.id.edit_profile_btn){
            // Edit opens the group form in EDIT mode with the current group.
            Bundle bundle = new Bundle();
            bundle.putSerializable("group", this.group);
            bundle.putSerializable("mode", Mode.EDIT);
            startActivity(
                    new Intent(this, GroupFormActivity.class).putExtras(bundle)
            );
        }else if(item.getItemId() == R.id.leave_group_btn){
            Helper.showConfirmDialog(
                    this,
                    "Are you sure you want to leave this group?",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handleAction(group, GroupAction.LEAVE);
                        }
                    }
            );
        }else if(item.getItemId() == R.id.contact_pending_btn){
            Helper.showConfirmDialog(
                    this,
                    "Are you sure you want to remove group join request?",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handleAction(group, GroupAction.LEAVE);
                        }
                    }
            );
        }else if(item.getItemId() == R.id.join_group_btn){
            Helper.showConfirmDialog(
                    this,
                    "Are you sure you want to join this group?",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handleAction(group, GroupAction.JOIN);
                        }
                    }
            );
        }else if(item.getItemId() == R.id.edit_profile_picture_btn){
            showEditGroupPictureDialog();
        }
        return super.onOptionsItemSelected(item);
    }
    private void buildTabMenu(){
        // setup must be called before tabs are added when the TabHost is found by id rather than
        // hosted by a TabActivity.
        host = (TabHost)findViewById(R.id.tabHost);
        host.setup();
        TabHost.TabSpec spec;
        //Tab 1
        spec = host.newTabSpec("Tab One");
        spec.setContent(R.id.about_tab);
        spec.setIndicator("", VectorDrawableCompat.create(getResources(), R.drawable.ic_company_about_tab, null));
        host.addTab(spec);
        //Tab 2
        spec = host.newTabSpec("Group Discussions");
        spec.setContent(R.id.group_discussion_tab);
        spec.setIndicator("", VectorDrawableCompat.create(getResources(), R.drawable.ic_if_conversation,null));
        host.addTab(spec);
        //Tab 3
        spec = host.newTabSpec("Activity");
        spec.setContent(R.id.activity_tab);
        spec.setIndicator("", VectorDrawableCompat.create(getResources(), R.drawable.ic_main_navigation_activity,null));
        host.addTab(spec);
        //Tab 4
        spec = host.newTabSpec("Media");
        spec.setContent(R.id.media_tab);
        spec.setIndicator("", VectorDrawableCompat.create(getResources(), R.drawable.ic_media,null));
        host.addTab(spec);

        // For a closed group the current entity is not a member of, only the about tab is left
        // visible.
        if (!this.group.isOpen() && !ConstantValuesHelper.currentEntityIsMemberOf(this.group)){
            hideMemberTabs();
        }
        // Fragments are created lazily on first selection, so no discussion, activity or album
        // requests run until their tab is opened.
        host.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                switch (tabId){
                    case "Group Discussions":
                        if (gdlFrag == null){
                            buildGroupDiscussionsTab();
                        }
                        break;
                    case "Activity":
                        if (actFrag == null){
                            buildActivityTab();
                        }
                        break;
                    case "Media":
                        if (albumsFragment == null){
                            buildMediaTab();
                        }
                        break;
                }
            }
        });
        // Tab indicators without a title TextView are skipped; the others get the custom
        // background.
        for(int i = 0; i < host.getTabWidget().getChildCount(); i++) {
            View v = host.getTabWidget().getChildAt(i);
            TextView tv = (TextView) v.findViewById(android.R.id.title);
            if (tv == null) {
                continue;
            }
            v.setBackgroundResource(R.drawable.tab_indicator_ab_example);
        }
    }
    /**
     * Dispatches a confirmed menu action; any other GroupAction value does nothing.
     */
    private void handleAction(Group group, GroupAction groupAction){
        if(groupAction == GroupAction.DELETE){
            deleteGroup(group);
        }else if(groupAction == GroupAction.JOIN){
            joinGroup(group);
        }else if(groupAction == GroupAction.LEAVE){
            leaveGroup(group);
        }
    }
    /**
     * Posts the current entity's id to the join endpoint. The success callback updates local
     * membership state, menu items and tabs without reloading the group.
     */
    private void joinGroup(final Group group){
        this.showProgress("Loading...");
        volley.post("groups/"+group.getId()+"/join", this.currentEntityIdJson, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The id is boxed so the call removes the element equal to it rather than treating
                // the id as a position.
                visibleOptionMenuItemIds.remove(Integer.valueOf(R.id.join_group_btn));
                String message;
                GroupIdType groupIdType;
                // An open group accepts the member at once, showing the leave item and the member
                // tabs. A closed group records a pending request and shows the cancel-request
                // item.
                if(group.isOpen()){
                    message = "Membership Accepted";
                    groupIdType = GroupIdType.JOINED;
                    visibleOptionMenuItemIds.add(R.id.leave_group_btn);
                    showMemberTabs();
                }else{
                    message = "Membership Pending";
                    groupIdType = GroupIdType.PENDING;
                    visibleOptionMenuItemIds.add(R.id.contact_pending_btn);
                }
                if(currentEntity instanceof Page){
                    ((Page)currentEntity).updateGroupIds(group, groupIdType, false);
                }else{
                    user.updateGroupIds(group, groupIdType, false);
                }
                // The tabs are rebuilt only after updateGroupIds, so buildMediaTab's membership
                // check sees the new state.
                if(group.isOpen()){
                    refreshTabs();
                }
                currentEntity = ConstantValuesHelper.getCurrentEntity();
                dismissProgress();
                invalidateOptionsMenu();
                showCrouton(message, Style.CONFIRM);

            }
        }, getProgressErrorListener());
    }
    /**
     * Posts the current entity's id to the membership-removal endpoint, which serves both leaving
     * a group and withdrawing a pending request.
     */
    private void leaveGroup(final Group group){
        this.showProgress("Loading...");
        volley.post("groups/"+group.getId()+"/membership/remove", this.currentEntityIdJson, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                String message;
                // The message is chosen before the membership ids are updated, because those calls
                // may clear the pending state this check reads.
                if((currentEntity instanceof Page && ((Page) currentEntity).isPendingMemberOf(group)) || user.isPendingMemberOf(group)){
                    message = "Join Request removed";
                }else{
                    message = "Removal successful";
                }
                // Both the joined and the pending state are cleared, so whichever one the entity
                // was in is removed.
                if(currentEntity instanceof Page){
                    ((Page)currentEntity).updateGroupIds(group, GroupIdType.JOINED, true);
                    ((Page)currentEntity).updateGroupIds(group, GroupIdType.PENDING, true);
                }else{
                    user.updateGroupIds(group, GroupIdType.JOINED, true);
                    user.updateGroupIds(group, GroupIdType.PENDING, true);
                }
                // A closed group loses its member tabs. An open group keeps them, but they are
                // rebuilt so membership-dependent content such as the album button is refreshed.
                if(!group.isOpen()){
                    hideMemberTabs();
                }else{
                    refreshTabs();
                }
                currentEntity = ConstantValuesHelper.getCurrentEntity();
                dismissProgress();
                // After leaving, join is the only membership item shown.
                visibleOptionMenuItemIds.add(R.id.join_group_btn);
                visibleOptionMenuItemIds.remove(Integer.valueOf(R.id.leave_group_btn));
                visibleOptionMenuItemIds.remove(Integer.valueOf(R.id.contact_pending_btn));
                invalidateOptionsMenu();
                showCrouton(message, Style.CONFIRM);
            }
        }, getProgressErrorListener());
    }
    private void deleteGroup(Group group){
        // Uses its own VolleyHelper on the base API URL and shows no progress indicator. On
        // success it opens the group listing with a crouton message.
        VolleyHelper volley = new VolleyHelper(this, ConstantValuesHelper.getBaseApiUrl());
        volley.delete("groups/"+group.getId(), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // NEW_TASK together with CLEAR_TOP starts the listing and clears activities above
                // an existing listing instance, so this group screen is not returned to.
                startActivity(
                        new Intent(GroupActivity.this, GroupListingActivity.class).putExtra("crouton", "Group deleted").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                );
            }},
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Server error bodies are decoded and shown through
                        // VolleyHelper.showJsonResponseMessages; decoding or JSON failures fall
                        // back to a generic toast.
                        try {
                            NetworkResponse response = error.networkResponse;
                            // No response body when the request never reached the server
                            if (response == null) {
                                showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
                                return;
                            }
                            // The body is decoded with the charset from the response headers,
                            // falling back to utf-8 when none is given.
                            String res = new String(response.data,
                                    HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                            JSONObject json = new JSONObject(res);
                            VolleyHelper.showJsonResponseMessages(GroupActivity.this, json);
                        }catch (UnsupportedEncodingException | JSONException e){
                            e.printStackTrace();
                            showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
                        }
                    }
                });
    }
    /**
     * Callbacks from the hosted fragments are accepted and ignored.
     */
    @Override
    public void onFragmentInteraction(JSONObject data, List<GroupDiscussion> groupDiscussions, GroupDiscussionAdapter adapter, int offset) {}

    @Override
    public void onFragmentInteraction(Uri uri) {}
    private void showEditGroupPictureDialog(){
        // Opens the picker for a single image with the camera allowed; request code 110 is the one
        // onActivityResult checks to start cropping.
        ImagePicker.create(this)
                .single()
                .showCamera(true)
                .returnAfterFirst(false)
                .start(110);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles two stages in turn: a picker result (code 110) launches the cropper, and a
        // cropper result uploads the cropped file.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 110 && resultCode == RESULT_OK && data != null) {

            if(ImagePicker.getImages(data).size() > 0){
                Image image = ImagePicker.getImages(data).get(0);
                final File file = new File(image.getPath());
                Uri uri = Uri.parse("file://"+file.toString());
                // Cropping is fixed to a square (aspect 200:200) between 200x200 and 6000x6000
                // pixels, with a requested output of 201x201 and rotation, flipping and auto-zoom
                // disabled.
                CropImage.activity(uri)
                        .setActivityTitle("Crop Photo")
                        .setMinCropResultSize(200, 200)
                        .setMaxCropResultSize(6000, 6000)
                        .setAspectRatio(200, 200)
                        .setRequestedSize(201, 201)
                        .setAllowRotation(false)
                        .setAllowCounterRotation(false)
                        .setAllowFlipping(false)
                        .setAutoZoomEnabled(false)
                        .start(this);
            }
        }
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                try{
                    Uri resultUri = result.getUri();
                    JSONObject json = new JSONObject();
                    // The cropped file is sent inline as base64 together with the group id.
                    String base64 = Helper.encodeToBase64(resultUri.getPath());
                    json.put("group_id", group.getId());
                    json.put("base64", base64);
                    this.showProgress("Loading...");
                    volley.post("groups/"+group.getId()+"/photo", json, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // The progress indicator is dismissed before parsing, so it also
                            // closes when the response lacks the expected fields.
                            dismissProgress();
                            try{
                                showCrouton("Group photo Updated!", Style.CONFIRM);
                                JSONObject data = response.getJSONObject("data");
                                String imageUrl = data.getString("photo_url");
                                String thumbnailImageUrl = data.getString("thumbnail_url");
                                group.setPhotoUrl(imageUrl);
                                group.setThumbnailUrl(thumbnailImageUrl);
                                // The new photo is reloaded with memory and network caching
                                // disabled, after clearing Picasso's cache for its URL, so a photo
                                // served at an unchanged URL still shows the new image.
                                Helper.refreshPicassoCache(getBaseContext(), group.getPhotoUrl());
                                Helper.refreshPicassoCache(getBaseContext(), group.getPhotoUrl());
                                Picasso.with(getBaseContext()).load(group.getPhotoUrl()).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).into(groupPicture);
                            }catch (JSONException e){
                                e.printStackTrace();
                                showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
                            }
                        }
                    }, getProgressErrorListener());
                }catch (JSONException e){
                    e.printStackTrace();
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
            }
        }
    }
    private void showMemberTabs(){
        // Starts at index 1 so the about tab always stays visible; the indices follow the order in
        // which buildTabMenu adds the tabs.
        for(int i = 1; i < host.getTabWidget().getTabCount(); i++){
            host.getTabWidget().getChildAt(i).setVisibility(View.VISIBLE);
        }
    }
    private void hideMemberTabs(){
        for(int i = 1; i < host.getTabWidget().getTabCount(); i++){
            host.getTabWidget().getChildAt(i).setVisibility(View.GONE);
        }
        // Selects the about tab so the current selection is not left on a hidden tab.
        host.setCurrentTab(0);
    }
    private void buildActivityTab() {
        // The activity feed is requested in tab mode for this group's id.
        String partialUrl = "activity?mode=tab&type=group&id="+group.getId();
        actFrag = ActivityFragment.newInstance(partialUrl);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.profile_activity_fragment, actFrag)
                .commit();

    }
    private void buildMediaTab() {
        // The album fragment shows its button only when the current entity is a member of the
        // group.
        boolean shouldShowButton = ConstantValuesHelper.currentEntityIsMemberOf(this.group);

        String partialRequestUrl = "albums?type=group&id="+group.getId();
        albumsFragment = AlbumsFragment.newInstance(shouldShowButton, this.group == null ? String.valueOf(groupId) : String.valueOf(this.group.getId()), partialRequestUrl);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.profile_albums_fragment, albumsFragment)
                .commit();
    }
    private void buildGroupDiscussionsTab() {
        // The discussion list is loaded from this group's discussions endpoint, and the fragment
        // also receives the group itself.
        String partialUrl = "groups/"+group.getId()+"/group-discussions";
        gdlFrag = GroupDiscussionListingFragment.newInstance(partialUrl, group);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.group_discussions_fragment, gdlFrag)
                .commit();
    }
    /**
     * Replaces the media and discussion fragments even if they already exist; the activity tab is
     * left as it is.
     */
    private void refreshTabs(){
        buildMediaTab();
        buildGroupDiscussionsTab();
    }
}
