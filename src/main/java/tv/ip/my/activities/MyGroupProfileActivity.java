/*
 * Shows a chat group or broadcast list and lets the user create one, rename it, set its avatar and
 * manage its members through the device's group REST endpoints. A single ListView draws
 * memberList, where a User of kind 1 is the header with the name and controls, kind 2 is an action
 * button row and kind 0 is a member. onCreate reads the target group from the intent, treats a
 * missing id as creation, shows cached data through loadMembersList and asks the server for a
 * fresh profile. Picker results, menu items and context menu actions send requests through
 * NotificationController once it holds a device id and key, and show a progress dialog meanwhile.
 * parseGroupResponse copies a server group body into GroupInfo, ownerNick, adminNicks and
 * ChatDatabase, and notifyDataSetChangedDelayed merges bursts of redraws into one.
 */
package tv.ip.my.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import app.ui.listeners.BaseActivity;
import app.ui.listeners.MuteSwitchListener;
import app.ui.listeners.FollowersSwitchListener;
import app.ui.listeners.GroupShareClickListener;
import app.ui.listeners.GroupUpdateNameCallback;
import app.ui.listeners.GroupUpdateLogCallback;
import app.ui.listeners.GroupUpdateReloadCallback;
import app.ui.listeners.GroupProfileRefreshCallback;
import app.ui.listeners.GroupUpdateCallback;
import app.ui.listeners.GroupImageChooserListener;
import app.ui.listeners.GroupUpdateCallback2;
import app.ui.listeners.GroupInfoLoadCallback;
import app.ui.listeners.PanelToggleClickListener;
import app.ui.listeners.InviteRequestClickListener;
import app.ui.listeners.GroupShareClickListener2;
import app.ui.listeners.RevokeLinkClickListener;
import app.ui.listeners.CancelInviteClickListener;
import app.ui.listeners.SendButtonWatcher;
import app.ui.listeners.PickImageListener;
import app.ui.listeners.CreateGroupClickListener;
import app.ui.listeners.VisibilityToggleListener;
import app.ui.listeners.GroupTitleWatcher;
import app.ui.listeners.OpenImageClickListener;
import app.call.audio.AppController;
import app.call.audio.ApiClient;
import app.call.audio.NotificationController;
import app.call.audio.ApiException;
import app.call.audio.JsonResponseCallback;
import app.storage.ChatDatabase;
import app.chat.ui.ProfileFragment;
import app.util.MessageActions;
import app.model.ChatMessage;
import app.model.GroupInfo;
import app.model.User;
import app.util.ProgressDialogManager;
import app.util.ChatNotification;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.mano.R;

/**
 * Holds the list state in public fields that the adapter and the row and button listeners read and
 * write directly. groupId, isCreating and isBroadcast are fixed in onCreate and decide which
 * layout branches and requests are used.
 */
public class MyGroupProfileActivity extends BaseActivity {

    public static final int DEFAULT_MODE;

    public Toolbar toolbar;

    /**
     * Rows of the screen in display order: the kind 1 header at index 0, then members, then the
     * kind 2 button rows. The adapter reports 0 rows while it is null.
     */
    public List<User> memberList;

    public ListView listView;

    public GroupProfileAdapter adapter;

    /**
     * Loaded from ChatDatabase in onCreate and replaced by parseGroupResponse. It stays null while
     * creating or when nothing is cached, and several header and leave paths check it first.
     */
    public GroupInfo groupInfo;

    /**
     * Filled only from a member entry carrying an "owner" key, and compared to nicks ignoring
     * case.
     */
    public String ownerNick;

    /**
     * Cleared and refilled on each parse. Lookups use List.contains, so they match case exactly,
     * unlike the owner check.
     */
    public List<String> adminNicks;

    public String groupName;

    /**
     * Null until onCreateOptionsMenu runs, which is why updateViewData checks it before hiding the
     * send item.
     */
    public Menu optionsMenu;

    /**
     * A null value after onCreate switches the screen into creation mode.
     */
    public String groupId = null;

    /**
     * File id returned by the avatar upload (request 100). When set it wins over the group
     * thumbnail in the header and is sent as avatar_id when creating.
     */
    public String avatarFileId = null;

    public boolean isCreating = false;

    public boolean isBroadcast = false;

    /**
     * Nicks chosen in the last multi-pick (request 102). They are handed back to the picker as
     * USERLIST when it is opened again.
     */
    public ArrayList<String> selectedUsers = new ArrayList<>();

    /**
     * Read only in createGroup, and sent only when the group is a broadcast.
     */
    public boolean followersEnabled = false;

    public boolean nameChanged = false;

    /**
     * Current group name. It seeds the header edit text, is required to be non-empty by
     * startMemberPicker, and is sent on create and rename.
     */
    public String nameInput = "";

    /**
     * Display names of the picked users joined with ", ". An empty value hides the label in the
     * broadcast creation header.
     */
    public String selectedUsersText = "";

    public Handler handler = new Handler();

    /**
     * Performs the debounced redraw scheduled by notifyDataSetChangedDelayed. The removeCallbacks
     * after it drops any copy of this runnable still queued.
     */
    public Runnable notifyRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("MyGroupProfileActivity", "notifyDataSetChanged->RUN");
            MyGroupProfileActivity.this.adapter.notifyDataSetChanged();
            MyGroupProfileActivity activity = MyGroupProfileActivity.this;
            activity.handler.removeCallbacks(activity.notifyRunnable);
        }
    };

    static {
        DEFAULT_MODE = 0;
    }

    /**
     * One holder type serves all three row layouts. Only the fields looked up for the inflated
     * layout are set, and the rest stay null, so a holder must only be used with a row of the same
     * kind.
     */
    public static class GroupProfileViewHolder {
        public TextView selectedUsersCountText;
        public TextView title;
        public TextView lastSeen;
        public SimpleDraweeView profileImage;
        public ImageView icon;
        public ImageView adminBadge;
        public TextView memberCountText;
        public EditText nameEdit;
        public SimpleDraweeView avatar;
        public ImageButton uploadButton;
        public TextView uploadText;
        public Button addUserButton;
        public Button inviteUserButton;
        public View inviteUserView;
        public TextView inviteLinkText;
        public Button inviteShareButton;
        public Button cancelInviteButton;
        public SwitchCompat muteSwitch;
        public SwitchCompat followersSwitch;
        public SwitchCompat followersSwitch2;
        public View switchMuteView;
        public View switchFollowersView;
        public View controlsView;
        public View createBroadcastControls;
        public View avatarContainer;
        public Button addUserBroadcastButton;
        public Button createBroadcastButton;

        public GroupProfileViewHolder() {
        }
    }

    /**
     * Reads memberList, ownerNick, adminNicks and the flags straight from the activity, so every
     * change to them needs notifyDataSetChanged before it shows.
     */
    public class GroupProfileAdapter extends BaseAdapter {
        public final MyGroupProfileActivity activity = MyGroupProfileActivity.this;
        public GroupProfileAdapter() {
        }

        @Override
        public int getCount() {
            // Returns 0 when the list is null, so the ListView can be bound before the list
            // exists.
            List<User> list = MyGroupProfileActivity.this.memberList;
            if (list != null) {
                return list.size();
            }
            return 0;
        }

        @Override
        public User getItem(int i) {
            List<User> list = MyGroupProfileActivity.this.memberList;
            if (list != null) {
                return list.get(i);
            }
            return null;
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, so ids change whenever rows are inserted or removed.
            return i;
        }

        @Override
        public int getItemViewType(int i) {
            // The view type is the User kind, so kinds must stay within 0 to 2 to fit the three
            // types declared below. The ListView relies on that to hand back a recycled view of
            // the same layout.
            return getItem(i).kind;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Picks the layout by kind: 1 is the group header, 2 an action button row and any
            // other value a member row.
            User item = getItem(i);
            int type = getItem(i).kind;
            Log.d("FOCUSLOG", "getView: position: " + i + " - type: " + type);
            if (type != 1) {
                if (type != 2) {
                    GroupProfileViewHolder holder;
                    // A recycled view comes from the same view type, so its tag is a holder for
                    // the member row layout.
                    if (view == null) {
                        view = MyGroupProfileActivity.this.getLayoutInflater().inflate(R.layout.person_list_row, null);
                        holder = new GroupProfileViewHolder();
                        holder.title = (TextView) view.findViewById(R.id.listText);
                        holder.lastSeen = (TextView) view.findViewById(R.id.listSubText);
                        holder.profileImage = (SimpleDraweeView) view.findViewById(R.id.listIcon);
                        holder.icon = (ImageView) view.findViewById(R.id.img_owner_badge);
                        holder.adminBadge = (ImageView) view.findViewById(R.id.img_admin_badge);
                        view.setTag(holder);
                    } else {
                        holder = (GroupProfileViewHolder) view.getTag();
                    }
                    // Members with a display name show it with the nick below. Otherwise the nick
                    // is the title and the second line is hidden.
                    if (item.name != null) {
                        holder.title.setText(item.name);
                        holder.lastSeen.setText(item.nick);
                        holder.lastSeen.setVisibility(0);
                    } else {
                        holder.title.setText(item.nick);
                        holder.lastSeen.setVisibility(8);
                    }
                    // Both badges are reset first because a recycled row keeps the visibility from
                    // its previous member. The owner badge takes precedence, so an owner also
                    // listed as admin shows only the owner badge.
                    holder.adminBadge.setVisibility(8);
                    holder.icon.setVisibility(8);
                    if (item.nick.equalsIgnoreCase(MyGroupProfileActivity.this.ownerNick)) {
                        Log.d("GROUPLOG", item.nick + " - owner: " + MyGroupProfileActivity.this.ownerNick);
                        holder.icon.setVisibility(0);
                    } else if (MyGroupProfileActivity.this.adminNicks.contains(item.nick)) {
                        Log.d("GROUPLOG", item.nick + " - adms: " + MyGroupProfileActivity.this.adminNicks.toString());
                        holder.adminBadge.setVisibility(0);
                    }
                    // The avatar address is built from the member's nick alone.
                    holder.profileImage.setImageURI(Uri.parse(AppController.instance.settings.getUserAvatarUrl(item.nick)));
                } else {
                    GroupProfileViewHolder holder;
                    if (view == null) {
                        view = MyGroupProfileActivity.this.getLayoutInflater().inflate(R.layout.button_list_row, null);
                        holder = new GroupProfileViewHolder();
                        holder.title = (TextView) view.findViewById(R.id.listText);
                        holder.icon = (ImageView) view.findViewById(R.id.listIcon);
                        holder.switchMuteView = view.findViewById(R.id.space);
                        view.setTag(holder);
                    } else {
                        holder = (GroupProfileViewHolder) view.getTag();
                    }
                    if (item.name != null) {
                        holder.title.setText(item.name);
                    }
                    // For button rows the ratio field carries a drawable resource id, cast to int
                    // here. A value of 0 means no icon is set, and the old icon of a recycled row
                    // stays.
                    double iconResource = item.ratio;
                    if (iconResource != 0.0d) {
                        try {
                            holder.icon.setImageDrawable(ContextCompat.getDrawable(MyGroupProfileActivity.this, (int) iconResource));
                        } catch (Exception e1) {
                            // a missing drawable leaves the row without an icon
                        }
                    }
                    // The spacer view is shown only under the clear chat row. It is hidden for
                    // every other button, such as leave group.
                    holder.switchMuteView.setVisibility(item.nick.equalsIgnoreCase("btn_clear_chat") ? 0 : 8);
                }
            } else {
                Log.d("FOCUSLOG", "getHeaderView()");
                GroupProfileViewHolder holder;
                if (view == null) {
                    // The header layout holds every control for both creation and editing. The
                    // branches below only change visibility, hints and listeners, so one inflated
                    // header serves each mode.
                    view = MyGroupProfileActivity.this.getLayoutInflater().inflate(R.layout.group_header_list_row, null);
                    holder = new GroupProfileViewHolder();
                    Log.d("FOCUSLOG", "getHeaderView->inflate");
                    holder.nameEdit = (EditText) view.findViewById(R.id.txt_group_name);
                    holder.avatar = (SimpleDraweeView) view.findViewById(R.id.imgAvatar);
                    holder.memberCountText = (TextView) view.findViewById(R.id.txt_user_count);
                    holder.uploadButton = (ImageButton) view.findViewById(R.id.btn_upload);
                    holder.uploadText = (TextView) view.findViewById(R.id.btn_upload_txt);
                    holder.addUserButton = (Button) view.findViewById(R.id.btn_add_user);
                    holder.inviteUserButton = (Button) view.findViewById(R.id.btn_invite_user);
                    Button inviteHereButton = (Button) view.findViewById(R.id.btn_invite_here);
                    holder.inviteShareButton = (Button) view.findViewById(R.id.btn_invite_share);
                    holder.cancelInviteButton = (Button) view.findViewById(R.id.btn_cancel_invite);
                    holder.inviteLinkText = (TextView) view.findViewById(R.id.invite_link);
                    holder.inviteUserView = view.findViewById(R.id.invite_user_view);
                    holder.muteSwitch = (SwitchCompat) view.findViewById(R.id.btn_switch_mute);
                    holder.controlsView = view.findViewById(R.id.view_controls_1);
                    holder.switchMuteView = view.findViewById(R.id.switch_mute_view);
                    holder.switchFollowersView = view.findViewById(R.id.switch_followers_view);
                    holder.avatarContainer = view.findViewById(R.id.avatar_container);
                    holder.createBroadcastControls = view.findViewById(R.id.view_controls_create_broadcast);
                    holder.addUserBroadcastButton = (Button) view.findViewById(R.id.btn_add_user_broadcast);
                    holder.createBroadcastButton = (Button) view.findViewById(R.id.btn_create_broadcast);
                    holder.followersSwitch = (SwitchCompat) view.findViewById(R.id.btn_switch_followers);
                    holder.followersSwitch2 = (SwitchCompat) view.findViewById(R.id.btn_switch_followers2);
                    holder.selectedUsersCountText = (TextView) view.findViewById(R.id.txt_selected_users);
                    view.setTag(holder);
                } else {
                    Log.d("FOCUSLOG", "getHeaderView->getTag");
                    holder = (GroupProfileViewHolder) view.getTag();
                }
                // Both branches choose an edit text and a watcher, and the watcher is attached
                // once at the end of the header code. The read-only path returns early and
                // attaches none.
                EditText editText;
                TextWatcher watcher;
                if (MyGroupProfileActivity.this.isCreating) {
                    Log.d("FOCUSLOG", "getHeaderView: isCreating");
                    // A new broadcast has no avatar. It shows the broadcast controls instead, with
                    // the add users, create and followers toggle buttons, and the name field is
                    // hinted as a title.
                    if (MyGroupProfileActivity.this.isBroadcast) {
                        holder.avatarContainer.setVisibility(8);
                        holder.uploadButton.setVisibility(8);
                        holder.avatarContainer.setVisibility(8);
                        holder.nameEdit.setHint(R.string.title);
                        holder.createBroadcastControls.setVisibility(0);
                        holder.addUserBroadcastButton.setOnClickListener(new PickImageListener(this));
                        holder.createBroadcastButton.setOnClickListener(new CreateGroupClickListener(this, holder));
                        holder.followersSwitch.setOnClickListener(new VisibilityToggleListener(this, holder));
                        // The label of picked users appears only after the picker has returned at
                        // least one user.
                        if (MyGroupProfileActivity.this.selectedUsersText.isEmpty()) {
                            holder.selectedUsersCountText.setText("");
                            holder.selectedUsersCountText.setVisibility(8);
                        } else {
                            holder.selectedUsersCountText.setText(MyGroupProfileActivity.this.selectedUsersText);
                            holder.selectedUsersCountText.setVisibility(0);
                        }
                    } else {
                        // A new group shows the avatar area and upload button. A previously
                        // uploaded file id shows its full-size image.
                        holder.avatarContainer.setVisibility(0);
                        holder.uploadText.setVisibility(0);
                        holder.uploadButton.setVisibility(0);
                        holder.nameEdit.setHint(R.string.group_name);
                        holder.createBroadcastControls.setVisibility(8);
                        holder.uploadButton.setOnClickListener(new GroupShareClickListener(this));
                        String fileId = MyGroupProfileActivity.this.avatarFileId;
                        if (fileId != null) {
                            holder.avatar.setImageURI(Uri.parse(AppController.instance.settings.getUserAvatarFullUrl(fileId)));
                        }
                    }
                    // While creating, the name field is always editable and focused, with the
                    // cursor placed after any existing text.
                    holder.nameEdit.setEnabled(true);
                    holder.nameEdit.setFocusableInTouchMode(true);
                    holder.nameEdit.setFocusable(true);
                    holder.nameEdit.requestFocus();
                    EditText nameEdit = holder.nameEdit;
                    nameEdit.setSelection(nameEdit.getText().length());
                    editText = holder.nameEdit;
                    watcher = new GroupTitleWatcher(this);
                } else {
                    Log.d("FOCUSLOG", "getHeaderView: isEditing");
                    // An existing broadcast swaps the mute switch row for the followers switch
                    // row. A regular group keeps the mute row and opens the avatar on tap.
                    if (MyGroupProfileActivity.this.isBroadcast) {
                        holder.createBroadcastControls.setVisibility(8);
                        holder.avatarContainer.setVisibility(8);
                        holder.uploadButton.setVisibility(8);
                        holder.avatarContainer.setVisibility(8);
                        holder.switchMuteView.setVisibility(8);
                        holder.switchFollowersView.setVisibility(0);
                    } else {
                        holder.createBroadcastControls.setVisibility(8);
                        holder.switchMuteView.setVisibility(0);
                        holder.switchFollowersView.setVisibility(8);
                        holder.avatar.setOnClickListener(new OpenImageClickListener(this));
                    }
                    holder.controlsView.setVisibility(0);
                    holder.nameEdit.setText(MyGroupProfileActivity.this.nameInput);
                    // Example: a broadcast with 4 members holds 6 entries (header, 4 members,
                    // clear chat), and 6 minus 2 shows 4.
                    int size = MyGroupProfileActivity.this.memberList.size();
                    MyGroupProfileActivity activity = MyGroupProfileActivity.this;
                    // the list also holds the header and the button rows
                    if (activity.isBroadcast) {
                        size -= 2;
                    } else {
                        size -= 3;
                    }
                    holder.memberCountText.setText(String.format(activity.getString(R.string.group_members_count), Integer.valueOf(size)));
                    MyGroupProfileActivity activity1 = MyGroupProfileActivity.this;
                    // A freshly uploaded file id takes precedence. Otherwise the thumbnail is
                    // fetched using the id that parseGroupResponse stores in avatarUrl. With
                    // neither, the image is left as it is.
                    String fileId = activity1.avatarFileId;
                    if (fileId != null) {
                        holder.avatar.setImageURI(Uri.parse(AppController.instance.settings.getUserAvatarFullUrl(fileId)));
                    } else if (activity1.groupInfo != null) {
                        holder.avatar.setImageURI(Uri.parse(AppController.instance.settings.getGroupAvatarThumbUrl(activity1.groupInfo.avatarUrl)));
                    }
                    // The mute switch mirrors isPublic, which parseGroupResponse sets when the
                    // body has a "mute" key. The followers switch below mirrors isHidden, set by a
                    // "followers" key.
                    holder.muteSwitch.setChecked(MyGroupProfileActivity.this.groupInfo != null && MyGroupProfileActivity.this.groupInfo.isPublic);
                    holder.muteSwitch.setOnClickListener(new MuteSwitchListener(this, holder));
                    holder.followersSwitch2.setChecked(MyGroupProfileActivity.this.groupInfo != null && MyGroupProfileActivity.this.groupInfo.isHidden);
                    holder.followersSwitch2.setOnClickListener(new FollowersSwitchListener(this, holder));
                    GroupInfo group = MyGroupProfileActivity.this.groupInfo;
                    // isAdmin is set from the body's "owner" key and isMuted from "admin". A user
                    // who is neither, or a group not loaded yet, gets a read-only name and no
                    // upload or invite controls. The early return also skips attaching a text
                    // watcher.
                    if (group == null || !group.isAdmin && !group.isMuted) {
                        Log.d("FOCUSLOG", "getHeaderView: isCommonUser");
                        holder.nameEdit.setFocusable(false);
                        holder.nameEdit.setEnabled(false);
                        holder.nameEdit.setInputType(0);
                        holder.addUserButton.setVisibility(8);
                        holder.uploadText.setVisibility(8);
                        holder.uploadButton.setVisibility(8);
                        holder.uploadButton.setOnClickListener(null);
                        holder.inviteUserButton.setVisibility(8);
                        holder.inviteUserView.setVisibility(8);
                        return view;
                    }
                    Log.d("FOCUSLOG", "getHeaderView: isOwner || isAdmin");
                    holder.nameEdit.setEnabled(true);
                    holder.nameEdit.setFocusableInTouchMode(true);
                    holder.nameEdit.setFocusable(true);
                    holder.addUserButton.setVisibility(0);
                    holder.uploadText.setVisibility(0);
                    holder.uploadButton.setVisibility(0);
                    holder.inviteUserButton.setVisibility(0);
                    // Past the guard above, groupInfo is non-null here. The link shown is the
                    // group_url string followed by the invite token that parseGroupResponse keeps
                    // in description.
                    holder.inviteLinkText.setText(MyGroupProfileActivity.this.getString(R.string.group_url).concat(MyGroupProfileActivity.this.groupInfo.getDescription()));
                    holder.uploadButton.setOnClickListener(new GroupShareClickListener2(this));
                    holder.inviteUserButton.setOnClickListener(new PanelToggleClickListener(this, holder));
                    holder.addUserButton.setOnClickListener(new InviteRequestClickListener(this));
                    holder.inviteShareButton.setOnClickListener(new RevokeLinkClickListener(this));
                    holder.cancelInviteButton.setOnClickListener(new CancelInviteClickListener(this));
                    editText = holder.nameEdit;
                    // Editing uses SendButtonWatcher, while creation above uses GroupTitleWatcher.
                    watcher = new SendButtonWatcher(this);
                }
                editText.addTextChangedListener(watcher);
            }
            return view;
        }
    }

    /**
     * Sends a PUT that sets or clears one member's admin flag, with the progress dialog shown
     * first. Without a device id and key it calls onAuthRequired instead. A null group id or nick
     * sends nothing.
     */
    public static void setMemberAdmin(MyGroupProfileActivity activity, String nick, boolean admin) {
        GroupUpdateCallback2 callback = new GroupUpdateCallback2(activity);
        activity.showAuthDialog(ProgressDialogManager.DialogType.DIALOG_TYPE_MAS_REQUEST, 60000);
        NotificationController notifications = activity.controller.notificationController;
        String groupId = activity.groupId;
        String deviceId = notifications.deviceId2;
        if (deviceId != null && notifications.deviceKey != null) {
            if (groupId != null && nick != null) {
                // The nick is lower-cased for the path. Device "d1", group "g7" and nick "Ana"
                // give "/device/d1/group/g7/member/ana".
                String path = String.format("/device/%s/group/%s/member/%s", deviceId, groupId, nick.toLowerCase());
                JSONObject jSONObject = new JSONObject();
                try {
                    jSONObject.put("admin", admin);
                    notifications.sendPut(path, RequestBody.create(ApiClient.jsonMediaType(), jSONObject.toString()), ChatNotification.NotificationType.NOTIFICATION_CHANGE_GROUP_MEMBER_PROPERTY, callback);
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
            }
        } else {
            notifications.listener.onAuthRequired();
        }
    }

    /**
     * Expects a JSONObject holding a "body" object, and throws JSONException when that, "name" or
     * "member_count" is missing. The group record from the database is updated in place when it
     * exists, or a new GroupInfo is built otherwise.
     */
    public static void parseGroupResponse(MyGroupProfileActivity activity, Object response) throws JSONException {
        JSONObject body = ((JSONObject) response).getJSONObject("body");
        if (body.has("id") && body.getString("id") != null) {
            GroupInfo group = ChatDatabase.instance.getGroup(body.getString("id"));
            if (group == null) {
                group = new GroupInfo();
            }
            // avatarUrl receives the group id. Later code uses it as the chat target and as the
            // key for the group avatar URLs.
            group.avatarUrl = body.getString("id");
            group.name = body.getString("name");
            // The value is discarded, but the call still throws when member_count is absent or not
            // a number, so the key is required.
            body.getInt("member_count");
            if (body.has("avatar_id")) {
                group.topic = body.getString("avatar_id");
            }
            // Each flag depends on whether its key is present, not on the key's value. A body with
            // "mute": false still sets isPublic to true.
            if (body.has("mute")) {
                group.isPublic = true;
            } else {
                group.isPublic = false;
            }
            if (body.has("broadcast")) {
                group.isArchived = true;
            } else {
                group.isArchived = false;
            }
            if (body.has("followers")) {
                group.isHidden = true;
            } else {
                group.isHidden = false;
            }
            if (body.has("owner")) {
                group.isAdmin = true;
            } else {
                group.isAdmin = false;
            }
            if (body.has("admin")) {
                group.isMuted = true;
            } else {
                group.isMuted = false;
            }
            // optString with a null fallback leaves description null when the body has no invite
            // token.
            group.description = body.optString("invite_token", null);
            // A successful parse clears the locked state that handleGroupError sets when the
            // server reports the group as not found.
            group.isLocked = false;
            activity.groupInfo = group;
            ArrayList<String> members = new ArrayList<>();
            // adminNicks is emptied before the members are read, so a member who lost admin rights
            // drops out. ownerNick is only overwritten, never cleared.
            activity.adminNicks.clear();
            if (body.has("members")) {
                JSONArray jSONArray = body.getJSONArray("members");
                for (int i = 0; i < jSONArray.length(); i++) {
                    JSONObject member = jSONArray.getJSONObject(i);
                    String nick = member.getString("nick");
                    // A nick missing from the local database gets a record through
                    // setUserFollowing with false before the member list is saved.
                    if (ChatDatabase.instance.getUser(nick) == null) {
                        ChatDatabase.instance.setUserFollowing(nick, false);
                    }
                    // A member entry with both keys counts as owner only and is not added to
                    // adminNicks.
                    if (member.has("owner")) {
                        activity.ownerNick = nick;
                    } else if (member.has("admin")) {
                        activity.adminNicks.add(nick);
                    }
                    members.add(nick);
                }
            }
            // Saves the group and its member nicks together. loadMembersList later reads the rows
            // back through getGroupMembers.
            ChatDatabase.instance.saveGroupWithMembers(group, members);
        }
    }

    /**
     * Any open dialog is dismissed before the chooser opens. The third option, to view the current
     * image, appears only when groupInfo exists.
     */
    public static void showAvatarDialog(MyGroupProfileActivity activity, String targetId) {
        AlertDialog dialog = activity.deprecatedDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        String[] options = activity.groupInfo == null
                ? new String[]{activity.getString(R.string.select_image), activity.getString(R.string.camera)}
                : new String[]{activity.getString(R.string.select_image), activity.getString(R.string.camera), activity.getString(R.string.view_current_image)};
        activity.deprecatedDialog = new AlertDialog.Builder(activity).setItems(options, new GroupImageChooserListener(activity, targetId)).show();
    }

    /**
     * Asks the server for the group profile, and GroupInfoLoadCallback handles the reply.
     */
    public static void refreshGroup(MyGroupProfileActivity activity) {
        GroupInfoLoadCallback callback = new GroupInfoLoadCallback(activity);
        activity.controller.notificationController.getGroupProfile(activity.groupId, true, callback);
    }

    /**
     * Appends the current user to the caller's array as owner and admin, then POSTs name, optional
     * avatar, members and broadcast flags. On success it parses the new group, stores a local
     * message about the creation, opens the group chat and finishes this screen.
     */
    public final void createGroup(JSONArray jSONArray) {
        JsonResponseCallback callback = new JsonResponseCallback() {
            @Override
            public void onSuccess(Object obj, ChatNotification.NotificationType notificationType) throws JSONException {
                Log.d("MyGroupProfileActivity", "createGroup: onSuccess: " + obj.toString());
                MyGroupProfileActivity.this.dismissAuthDialog();
                MyGroupProfileActivity.parseGroupResponse(MyGroupProfileActivity.this, obj);
                // The message text joins three localized strings with single spaces, using the
                // default locale.
                String text = String.format(Locale.getDefault(), "%s %s %s",
                        MyGroupProfileActivity.this.getString(R.string.you),
                        MyGroupProfileActivity.this.getString(R.string.create),
                        MyGroupProfileActivity.this.getString(R.string.the_group));
                ChatMessage chatMessage = new ChatMessage();
                chatMessage.timestamp = AppController.instance.getServerTime();
                chatMessage.direction = 1;
                chatMessage.message = text;
                chatMessage.mediaType = 9;
                chatMessage.isGroup = true;
                MyGroupProfileActivity activity = MyGroupProfileActivity.this;
                // groupInfo was just replaced by parseGroupResponse, so avatarUrl holds the new
                // group's id and the chat message targets that group.
                chatMessage.targetUser = activity.groupInfo.avatarUrl;
                chatMessage.sender = activity.controller.getOwnNick();
                chatMessage.timestamp = AppController.instance.getServerTime();
                // A sequence is allocated before the message is turned into a notification for the
                // controller.
                chatMessage.allocateSequence();
                MyGroupProfileActivity.this.controller.addNotification(chatMessage.toNotification());
                Intent intent = new Intent(MyGroupProfileActivity.this, MyPrivateMessageActivity.class);
                intent.putExtra("EXTRA_TARGET_USER", MyGroupProfileActivity.this.groupInfo.avatarUrl);
                intent.putExtra("EXTRA_IS_GROUP", true);
                MyGroupProfileActivity.this.startActivity(intent);
                // Finishing removes the creation screen, so going back from the chat does not
                // return to it.
                MyGroupProfileActivity.this.finish();
            }

            @Override
            public void onError(ApiException apiException, Object obj, ChatNotification.NotificationType notificationType) {
                // On failure the controller reports the error and the dialog closes. The screen
                // stays open so the user can try again.
                MyGroupProfileActivity.this.controller.handleError(apiException, notificationType, null);
                MyGroupProfileActivity.this.dismissAuthDialog();
            }
        };
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("nick", this.controller.getOwnNick());
            jSONObject.put("owner", true);
            jSONObject.put("admin", true);
            jSONArray.put(jSONObject);
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        boolean broadcast = this.isBroadcast;
        // The followers flag is only sent for broadcasts, so a regular group never carries it even
        // when followersEnabled is true.
        boolean followers = broadcast && this.followersEnabled;
        NotificationController notifications = this.controller.notificationController;
        String name = this.nameInput;
        String avatarId = this.avatarFileId;
        String deviceId = notifications.deviceId2;
        if (deviceId != null && notifications.deviceKey != null) {
            if (name != null) {
                String path = String.format("/device/%s/group", deviceId);
                JSONObject body = new JSONObject();
                try {
                    body.put("name", name);
                    if (avatarId != null) {
                        body.put("avatar_id", avatarId);
                    }
                    body.put("members", jSONArray);
                    if (broadcast) {
                        body.put("broadcast", true);
                        body.put("followers", followers);
                    }
                    notifications.post2(path, RequestBody.create(ApiClient.jsonMediaType(), body.toString()), ChatNotification.NotificationType.NOTIFICATION_CREATE_GROUP, callback);
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
            }
        } else {
            notifications.listener.onAuthRequired();
        }
        // The dialog opens after the request is handed off, and both callbacks above dismiss it.
        showAuthDialog(ProgressDialogManager.DialogType.DIALOG_TYPE_MAS_REQUEST, 60000);
    }

    /**
     * Counts only kind 0 rows, leaving out the header and button rows. A header, 3 members and 2
     * buttons give 3.
     */
    public final int countRegularMembers() {
        int i = 0;
        for (User user : this.memberList) {
            if (user.kind == 0) {
                i++;
            }
        }
        return i;
    }

    /**
     * Rebuilds the rows from the database in a fixed order. Members are sorted and filtered first,
     * then the buttons are appended and the header is put at index 0, so the extra rows never mix
     * into the sorted part.
     */
    public final void loadMembersList() {
        Log.d("MyGroupProfileActivity", "loadMembersList");
        this.memberList = ChatDatabase.instance.getGroupMembers(this.groupId);
        Log.d("MyGroupProfileActivity", "loadMembersList 1");
        // Without a known owner the members keep the order returned by the database.
        if (this.ownerNick != null) {
            // owner first, then admins, then by display name
            Collections.sort(this.memberList, new Comparator<User>() {
                @Override
                public int compare(User user, User user2) {
                    if (MyGroupProfileActivity.this.ownerNick.equalsIgnoreCase(user.nick)) {
                        return -1;
                    }
                    if (MyGroupProfileActivity.this.ownerNick.equalsIgnoreCase(user2.nick)) {
                        return 1;
                    }
                    if (MyGroupProfileActivity.this.adminNicks.contains(user.nick) && !MyGroupProfileActivity.this.adminNicks.contains(user2.nick)) {
                        return -1;
                    }
                    if (!MyGroupProfileActivity.this.adminNicks.contains(user.nick) && MyGroupProfileActivity.this.adminNicks.contains(user2.nick)) {
                        return 1;
                    }
                    // A missing display name falls back to the nick for that side only. Name "bob"
                    // against nick "Al" with no name compares "bob" to "al", so Al sorts first.
                    String first;
                    String second;
                    if (user.name != null && user2.name == null) {
                        first = user.name;
                        second = user2.nick;
                    } else if (user.name == null && user2.name != null) {
                        first = user.nick;
                        second = user2.name;
                    } else if (user.name == null || user2.name == null) {
                        first = user.nick;
                        second = user2.nick;
                    } else {
                        first = user.name;
                        second = user2.name;
                    }
                    return first.toLowerCase().compareTo(second.toLowerCase());
                }
            });
        }
        Log.d("MyGroupProfileActivity", "loadMembersList 2");
        // A broadcast leaves the current user out of its own list. Only the first matching row is
        // removed, and the loop breaks right away so the iterator is not used after the removal.
        if (this.isBroadcast) {
            Iterator<User> it = this.memberList.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                User user = it.next();
                if (user.nick.equalsIgnoreCase(this.controller.getOwnNick())) {
                    this.memberList.remove(user);
                    break;
                }
            }
        }
        Log.d("MyGroupProfileActivity", "loadMembersList 3");
        // The clear chat row is always added. Its nick is the key that getView and the click
        // handler match on.
        User user2 = new User("btn_clear_chat");
        user2.kind = 2;
        user2.name = getString(R.string.clear_conversation);
        user2.ratio = 2.131230989E9d;
        this.memberList.add(user2);
        // The leave row is added only for regular groups and only when the settings do not disable
        // leaving.
        if (!this.isBroadcast && !this.controller.settings.disableLeaveGroup) {
            User user3 = new User("btn_leave_group");
            user3.kind = 2;
            user3.name = getString(R.string.leave_group);
            user3.ratio = 2.131231004E9d;
            this.memberList.add(user3);
        }
        // The header goes in last at index 0, so it is always position 0, which getView and the
        // size arithmetic expect.
        User user4 = new User("group_info");
        user4.kind = 1;
        this.memberList.add(0, user4);
        Log.d("FOCUSLOG", "loadMembersList->notifyDataSetChanged");
        this.adapter.notifyDataSetChanged();
        Log.d("MyGroupProfileActivity", "loadMembersList 5");
    }

    /**
     * Expects the error payload as a JSON array string of objects with field and cause. An entry
     * saying id was not found marks the group locked in the database and closes the screen. Any
     * parse or cast failure is only logged.
     */
    public final void handleGroupError(Object obj) {
        if (obj != null) {
            try {
                JSONArray jSONArray = new JSONArray((String) obj);
                for (int i = 0; i < jSONArray.length(); i++) {
                    JSONObject jSONObject = jSONArray.getJSONObject(i);
                    if (jSONObject.has("field") && jSONObject.has("cause")
                            && jSONObject.getString("cause").equals("not found")
                            && jSONObject.getString("field").equals("id")) {
                        ChatDatabase.instance.setGroupLocked(this.groupId, true);
                        finish();
                    }
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Opens the user picker once a group name has been entered, and shows a dialog asking for one
     * otherwise. Request 102 lets the user pick up to 50 users, with the earlier picks
     * preselected. Request 101 adds to an existing group and offers only the free places.
     */
    public final void startMemberPicker(int requestCode) {
        String name = this.nameInput;
        if (name != null && name.length() != 0) {
            Intent intent = new Intent(this, MyUserListActivity.class);
            intent.putExtra("EXTRA_TYPE", 1);
            if (requestCode == 102) {
                String string = getString(R.string.group);
                String kind = this.isBroadcast ? getString(R.string.broadcast) : string;
                String format = String.format(getString(R.string.group_limit_message), kind);
                intent.putExtra("ACTION_CHOSE_MULTIPLE", true);
                intent.putExtra("ACTION_CHOSE_MULTIPLE_LIMIT", 50);
                intent.putExtra("ACTION_CHOSE_MULTIPLE_LIMIT_REACHED_MESSAGE", format);
                intent.putExtra("USERLIST", this.selectedUsers);
            } else if (requestCode == 101) {
                // Same row arithmetic as the header. For example, 10 members with the header,
                // clear and leave rows give 13 entries, 10 members and a picker limit of 50 minus
                // 10, which is 40.
                int size = this.memberList.size();
                if (this.isBroadcast) {
                    size -= 2;
                } else {
                    size -= 3;
                }
                // When the member count reaches the maxChannels setting, a dialog is shown instead
                // and the picker is not opened.
                if (size >= this.controller.settings.maxChannels) {
                    try {
                        this.deprecatedDialog = new AlertDialog.Builder(this).setMessage(R.string.group_limit_title).setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }).show();
                    } catch (RuntimeException e2) {
                        e2.printStackTrace();
                    }
                    return;
                }
                String string = getString(R.string.group);
                String kind = this.isBroadcast ? getString(R.string.broadcast) : string;
                String format = String.format(getString(R.string.group_limit_message), kind);
                intent.putExtra("ACTION_CHOSE_MULTIPLE", true);
                intent.putExtra("ACTION_CHOSE_MULTIPLE_LIMIT", 50 - size);
                intent.putExtra("ACTION_CHOSE_MULTIPLE_LIMIT_REACHED_MESSAGE", format);
            }
            startActivityForResult(intent, requestCode);
        } else {
            try {
                this.deprecatedDialog = new AlertDialog.Builder(this).setMessage(R.string.missing_group_name_dialog_message).setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).show();
            } catch (RuntimeException e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Sets the toolbar title for the current mode. For an existing group it registers the
     * long-press menu only for users whose group has isAdmin or isMuted set, and installs the row
     * click handler. The send menu item is hidden in every branch here.
     */
    public final void updateViewData() {
        if (this.isCreating) {
            if (this.isBroadcast) {
                this.toolbar.setTitle(R.string.new_broadcast);
                Menu menu = this.optionsMenu;
                if (menu != null) {
                    menu.findItem(R.id.btn_send).setVisible(false);
                }
            } else {
                this.toolbar.setTitle(R.string.new_group);
            }
        } else {
            if (this.isBroadcast) {
                this.toolbar.setTitle(R.string.broadcast);
            }
            GroupInfo group = this.groupInfo;
            this.groupName = group != null ? group.name : null;
            if (group != null && (group.isAdmin || group.isMuted)) {
                Menu menu = this.optionsMenu;
                if (menu != null) {
                    menu.findItem(R.id.btn_send).setVisible(false);
                }
                registerForContextMenu(this.listView);
            } else {
                Menu menu = this.optionsMenu;
                if (menu != null) {
                    menu.findItem(R.id.btn_send).setVisible(false);
                }
                unregisterForContextMenu(this.listView);
            }
            // Button rows open confirmation dialogs, chosen by nick. Member rows open a profile
            // fragment.
            this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    User item = MyGroupProfileActivity.this.adapter.getItem(position);
                    if (item.kind == 2) {
                        if (item.nick.equalsIgnoreCase("btn_clear_chat")) {
                            // Any progress dialog is closed before a confirmation takes its place
                            // in deprecatedDialog.
                            MyGroupProfileActivity.this.dismissAuthDialog();
                            MyGroupProfileActivity.this.deprecatedDialog = new AlertDialog.Builder(MyGroupProfileActivity.this).setMessage(R.string.clear_chat_message).setPositiveButton(R.string.yes_delete, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    MyGroupProfileActivity activity = MyGroupProfileActivity.this;
                                    // The local conversation is cleared first, and then the
                                    // group's messages are confirmed to the server.
                                    MessageActions.clearConversation(activity, activity.groupId);
                                    AppController.instance.notificationController.confirmGroupMessages(activity.groupId, null);
                                }
                            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    MyGroupProfileActivity.this.deprecatedDialog.dismiss();
                                }
                            }).show();
                            return;
                        }
                        if (!item.nick.equalsIgnoreCase("btn_leave_group")) {
                            return;
                        }
                        MyGroupProfileActivity.this.dismissAuthDialog();
                        MyGroupProfileActivity.this.deprecatedDialog = new AlertDialog.Builder(MyGroupProfileActivity.this).setMessage(R.string.leave_group_message).setPositiveButton(R.string.yes_leave, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                MyGroupProfileActivity activity = MyGroupProfileActivity.this;
                                int mode = MyGroupProfileActivity.DEFAULT_MODE;
                                ProgressDialogManager.DialogType dialogType = ProgressDialogManager.DialogType.DIALOG_TYPE_MAS_REQUEST;
                                // Leaving needs the setting to allow it. When it is disabled,
                                // confirming does nothing.
                                if (!activity.controller.settings.disableLeaveGroup) {
                                    GroupUpdateCallback callback = new GroupUpdateCallback(activity);
                                    // Finds the first member row, then skips forward while the
                                    // nick matches the owner. With [header, "me" as owner, "ann",
                                    // ...] the scan stops at index 1, sees the owner and moves to
                                    // "ann" at index 2.
                                    if (activity.groupInfo.isAdmin && activity.countRegularMembers() > 1) {
                                        // hand ownership to the first other member before leaving
                                        int index = 0;
                                        while (index < activity.memberList.size() && activity.memberList.get(index).kind != 0) {
                                            index++;
                                        }
                                        String newOwner = activity.memberList.get(index).nick;
                                        while (newOwner.equalsIgnoreCase(activity.ownerNick) && index < activity.memberList.size()) {
                                            index++;
                                            newOwner = activity.memberList.get(index).nick;
                                        }
                                        activity.controller.notificationController.setGroupMemberProperty(activity.groupId, newOwner, true, true, callback);
                                    } else {
                                        // Reaching this branch means the user is not isAdmin, or
                                        // is the only regular member. A non-admin removes only
                                        // themself. An isAdmin user who is the sole member deletes
                                        // the whole group.
                                        if (!activity.groupInfo.isAdmin || activity.countRegularMembers() > 1) {
                                            String myNick = activity.controller.getOwnNick();
                                            GroupProfileRefreshCallback removeCallback = new GroupProfileRefreshCallback(activity);
                                            activity.controller.notificationController.removeGroupMember(activity.groupId, myNick, removeCallback);
                                            // The early return skips the second showAuthDialog
                                            // below, since this branch already opened one.
                                            activity.showAuthDialog(dialogType, 60000);
                                            return;
                                        }
                                        activity.controller.notificationController.removeGroup(activity.groupId, callback);
                                    }
                                    activity.showAuthDialog(dialogType, 60000);
                                }
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                MyGroupProfileActivity.this.deprecatedDialog.dismiss();
                            }
                        }).show();
                    } else {
                        MyGroupProfileActivity activity = MyGroupProfileActivity.this;
                        String nick = item.nick;
                        // Pops one back stack entry so a new profile replaces the one on top
                        // instead of stacking on it.
                        if (activity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                            activity.getSupportFragmentManager().popBackStack();
                        }
                        // Profiles open only when the settings report isNotTvTuner. Otherwise a
                        // member tap does nothing.
                        if (activity.controller.settings.isNotTvTuner()) {
                            FragmentManager supportFragmentManager = activity.getSupportFragmentManager();
                            FragmentTransaction transaction = supportFragmentManager.beginTransaction();
                            transaction.add(R.id.root, ProfileFragment.newInstance(nick, false));
                            transaction.addToBackStack("profile_fragment");
                            transaction.commit();
                            ((InputMethodManager) activity.getSystemService("input_method"))
                                    .hideSoftInputFromInputMethod(activity.getWindow().getDecorView().getRootView().getWindowToken(), 0);
                        }
                    }
                }
            });
        }
        Log.d("FOCUSLOG", "updateViewData->notifyDataSetChanged");
        // The redraw is delayed so that it merges with the others triggered during setup.
        notifyDataSetChangedDelayed();
    }

    /**
     * Handles three picker results: 100 stores an uploaded avatar id, 101 adds members to an
     * existing group and 102 records picked users for creation or replaces the member list. Paths
     * that do not return early end in a delayed redraw.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d("MyGroupProfileActivity", "onActivityResult");
        if (requestCode == 100) {
            Log.d("MyGroupProfileActivity", "onActivityResult: ACTION_UPLOAD_AVATAR");
            // Needs RESULT_OK (-1) and a file id. The stored id shows through the delayed redraw
            // at the end.
            if (resultCode != -1 || intent == null || !intent.hasExtra("EXTRA_FILE_ID")) {
                return;
            }
            this.avatarFileId = intent.getStringExtra("EXTRA_FILE_ID");
        } else {
            if (requestCode == 101) {
                Log.d("MyGroupProfileActivity", "onActivityResult: ACTION_CHOSE_MEMBER");
                if (resultCode == -1) {
                    // The picker returns the nicks as a JSON array string. They are rewritten as
                    // [{"nick": ...}] objects for the member POST.
                    String stringExtra = intent.getStringExtra("users");
                    if (stringExtra != null) {
                        JSONArray jSONArray = new JSONArray();
                        try {
                            JSONArray jSONArray2 = new JSONArray(stringExtra);
                            for (int i = 0; i < jSONArray2.length(); i++) {
                                JSONObject jSONObject = new JSONObject();
                                String string = jSONArray2.getString(i);
                                if (string != null) {
                                    jSONObject.put("nick", string);
                                    jSONArray.put(jSONObject);
                                }
                            }
                        } catch (JSONException e2) {
                            e2.printStackTrace();
                        }
                        GroupUpdateReloadCallback callback = new GroupUpdateReloadCallback(this);
                        NotificationController notifications = this.controller.notificationController;
                        String id = this.groupId;
                        String deviceId = notifications.deviceId2;
                        if (deviceId != null && notifications.deviceKey != null) {
                            if (id != null) {
                                notifications.post2(String.format("/device/%s/group/%s/member", deviceId, id),
                                        RequestBody.create(ApiClient.jsonMediaType(), jSONArray.toString()), ChatNotification.NotificationType.NOTIFICATION_CREATE_GROUP, callback);
                            }
                        } else {
                            notifications.listener.onAuthRequired();
                        }
                        showAuthDialog(ProgressDialogManager.DialogType.DIALOG_TYPE_MAS_REQUEST, 60000);
                        // Returns without a redraw, since GroupUpdateReloadCallback handles what
                        // follows.
                        return;
                    }
                }
                return;
            }
            if (requestCode != 102) {
                return;
            }
            Log.d("MyGroupProfileActivity", "onActivityResult: ACTION_CHOSE_MEMBERS");
            // The earlier selection is dropped before the result code is checked, so a cancelled
            // picker also empties selectedUsers.
            this.selectedUsers.clear();
            if (resultCode != -1) {
                return;
            }
            String stringExtra2 = intent.getStringExtra("users");
            if (stringExtra2 != null) {
                this.selectedUsersText = "";
                JSONArray jSONArray3 = new JSONArray();
                try {
                    JSONArray jSONArray4 = new JSONArray(stringExtra2);
                    for (int i = 0; i < jSONArray4.length(); i++) {
                        JSONObject jSONObject2 = new JSONObject();
                        String nick = jSONArray4.getString(i);
                        if (nick != null) {
                            jSONObject2.put("nick", nick);
                            jSONArray3.put(jSONObject2);
                            // Names come from the database, with the nick as fallback. Nicks "a"
                            // and "b", where only "a" has the name "Ann", give "Ann, b".
                            if (i > 0) {
                                this.selectedUsersText = this.selectedUsersText.concat(", ");
                            }
                            String userName = ChatDatabase.instance.getUserName(nick);
                            if (userName == null) {
                                userName = nick;
                            }
                            this.selectedUsersText = this.selectedUsersText.concat(userName);
                            this.selectedUsers.add(nick);
                        }
                    }
                } catch (JSONException e3) {
                    e3.printStackTrace();
                }
                // For an existing group the picked list is PUT as the group's members, and the
                // callback takes over, so no redraw happens here.
                if (!this.isCreating) {
                    GroupUpdateLogCallback callback = new GroupUpdateLogCallback(this);
                    NotificationController notifications = this.controller.notificationController;
                    String id = this.groupId;
                    String deviceId = notifications.deviceId2;
                    if (deviceId != null && notifications.deviceKey != null) {
                        if (id != null) {
                            String path = String.format("/device/%s/group/%s", deviceId, id);
                            JSONObject jSONObject3 = new JSONObject();
                            try {
                                jSONObject3.put("members", jSONArray3);
                                notifications.sendPut(path, RequestBody.create(ApiClient.jsonMediaType(), jSONObject3.toString()), ChatNotification.NotificationType.NOTIFICATION_CREATE_GROUP, callback);
                                return;
                            } catch (JSONException e4) {
                                e4.printStackTrace();
                                return;
                            }
                        }
                        return;
                    }
                    notifications.listener.onAuthRequired();
                    return;
                }
                // A new regular group is created straight away with the picked users. A new
                // broadcast falls through to the redraw, so the header shows the picked names and
                // the create button sends it.
                if (!this.isBroadcast) {
                    createGroup(jSONArray3);
                    return;
                }
            } else {
                // With no users extra, only broadcast creation clears the label. Other cases
                // return unchanged.
                if (!this.isCreating || !this.isBroadcast) {
                    return;
                }
                this.selectedUsersText = "";
            }
        }
        Log.d("FOCUSLOG", "onActivityResult->notifyDataSetChanged");
        notifyDataSetChangedDelayed();
    }

    /**
     * The order matters. The adapter must exist before loadMembersList notifies it, and groupInfo
     * and the flags must be set before updateViewData reads them.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Log.d("MyGroupProfileActivity", "onCreate");
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.groupId = extras.getString("EXTRA_TARGET_GROUP", null);
            this.isBroadcast = extras.getBoolean("EXTRA_IS_BROADCAST", false);
        }
        // A missing target group id means a new group or broadcast is being made.
        if (this.groupId == null) {
            this.isCreating = true;
        }
        setContentView(R.layout.activity_group_profile);
        Toolbar appBar = (Toolbar) findViewById(R.id.app_bar);
        this.toolbar = appBar;
        if (appBar != null) {
            appBar.setTitle(this.isBroadcast ? R.string.broadcast : R.string.goup_data);
            setSupportActionBar(this.toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
        findViewById(R.id.view_controls_2);
        this.listView = (ListView) findViewById(R.id.user_list);
        this.memberList = new ArrayList<>();
        this.adminNicks = new ArrayList<>();
        GroupProfileAdapter groupProfileAdapter = this.adapter = new GroupProfileAdapter();
        this.listView.setAdapter(groupProfileAdapter);
        if (!this.isCreating) {
            // Keeps the keyboard hidden when an existing group opens, so the name field does not
            // pop it up.
            getWindow().setSoftInputMode(2);
            this.groupInfo = ChatDatabase.instance.getGroup(this.groupId);
            this.nameInput = this.groupInfo != null ? this.groupInfo.name : "";
            GroupInfoLoadCallback callback = new GroupInfoLoadCallback(this);
            // The server request runs in the background, while loadMembersList shows the cached
            // members right away.
            this.controller.notificationController.getGroupProfile(this.groupId, true, callback);
            loadMembersList();
        } else {
            // Creation starts with only the header row, since there are no members or buttons yet.
            User user = new User("group_info");
            user.kind = 1;
            this.memberList.add(0, user);
            Log.d("FOCUSLOG", "onCreate->notifyDataSetChanged");
            this.adapter.notifyDataSetChanged();
        }
        updateViewData();
    }

    /**
     * Long-press actions apply only to member rows other than the owner and the current user. They
     * offer make admin or dismiss as admin, based on adminNicks, plus remove member.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        if (view.getId() == R.id.user_list) {
            User member = (User) ((ListView) view).getItemAtPosition(((AdapterView.AdapterContextMenuInfo) contextMenuInfo).position);
            if (member.kind != 0) {
                return;
            }
            if (member.nick.equalsIgnoreCase(this.ownerNick)) {
                return;
            }
            if (member.nick.equalsIgnoreCase(this.controller.getOwnNick())) {
                return;
            }
            MenuItem menuItem;
            MenuItem.OnMenuItemClickListener onMenuItemClickListener;
            if (this.adminNicks.contains(member.nick)) {
                menuItem = contextMenu.add(R.string.dismiss_as_admin);
                onMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        MyGroupProfileActivity.setMemberAdmin(MyGroupProfileActivity.this, member.nick, false);
                        // Returning false lets the menu's normal selection handling go on after
                        // the request is sent.
                        return false;
                    }
                };
                menuItem.setOnMenuItemClickListener(onMenuItemClickListener);
            } else if (!this.adminNicks.contains(member.nick)) {
                menuItem = contextMenu.add(R.string.make_admin);
                onMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        MyGroupProfileActivity.setMemberAdmin(MyGroupProfileActivity.this, member.nick, true);
                        return false;
                    }
                };
                menuItem.setOnMenuItemClickListener(onMenuItemClickListener);
            }
            contextMenu.add(R.string.remove_member).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    MyGroupProfileActivity activity = MyGroupProfileActivity.this;
                    String nick = member.nick;
                    int mode = MyGroupProfileActivity.DEFAULT_MODE;
                    GroupProfileRefreshCallback callback = new GroupProfileRefreshCallback(activity);
                    activity.controller.notificationController.removeGroupMember(activity.groupId, nick, callback);
                    activity.showAuthDialog(ProgressDialogManager.DialogType.DIALOG_TYPE_MAS_REQUEST, 60000);
                    return false;
                }
            });
        }
    }

    /**
     * Home finishes the screen. Send opens the multi-picker while creating, and otherwise PUTs the
     * new name with the progress dialog shown.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != android.R.id.home) {
            if (itemId != R.id.btn_send) {
                return super.onOptionsItemSelected(menuItem);
            }
            if (this.isCreating) {
                startMemberPicker(102);
            } else {
                GroupUpdateNameCallback callback = new GroupUpdateNameCallback(this);
                NotificationController notifications = this.controller.notificationController;
                String id = this.groupId;
                String name = this.nameInput;
                String deviceId = notifications.deviceId2;
                if (deviceId != null && notifications.deviceKey != null) {
                    if (id != null && name != null) {
                        String path = String.format("/device/%s/group/%s", deviceId, id);
                        JSONObject jSONObject = new JSONObject();
                        try {
                            jSONObject.put("name", name);
                            notifications.sendPut(path, RequestBody.create(ApiClient.jsonMediaType(), jSONObject.toString()), ChatNotification.NotificationType.NOTIFICATION_UPDATE_GROUP, callback);
                        } catch (JSONException e2) {
                            e2.printStackTrace();
                        }
                    }
                } else {
                    notifications.listener.onAuthRequired();
                }
                showAuthDialog(ProgressDialogManager.DialogType.DIALOG_TYPE_MAS_REQUEST, 60000);
            }
            return true;
        }
        finish();
        return true;
    }

    /**
     * Evicts the group's full and thumbnail avatar images from the Fresco cache on each resume, so
     * a changed avatar is downloaded again. The header is then redrawn.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("MyGroupProfileActivity", "onResume");
        GroupInfo group = this.groupInfo;
        if (group != null) {
            String id = group.avatarUrl;
            ImagePipeline imagePipeline = Fresco.getImagePipeline();
            imagePipeline.evictFromCache(Uri.parse(AppController.instance.settings.getGroupAvatarFullUrl(id)));
            imagePipeline.evictFromCache(Uri.parse(AppController.instance.settings.getGroupAvatarThumbUrl(id)));
            Log.d("FOCUSLOG", "onResume->notifyDataSetChanged");
            notifyDataSetChangedDelayed();
        }
    }

    /**
     * Debounces redraws by removing the pending runnable before posting it again. Three calls 200
     * ms apart produce one notifyDataSetChanged, 1000 ms after the last call.
     */
    public final void notifyDataSetChangedDelayed() {
        Log.d("MyGroupProfileActivity", "notifyDataSetChanged");
        this.handler.removeCallbacks(this.notifyRunnable);
        this.handler.postDelayed(this.notifyRunnable, 1000L);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.profile_register_menu, menu);
        // Keeping the menu lets updateViewData hide the send item later.
        this.optionsMenu = menu;
        // Send is offered only while creating a regular group. A new broadcast uses the create
        // button in its header instead.
        if (this.isCreating && !this.isBroadcast) {
            menu.findItem(R.id.btn_send).setVisible(true);
        } else {
            GroupInfo group = this.groupInfo;
            menu.findItem(R.id.btn_send).setVisible(false);
        }
        return true;
    }
}
