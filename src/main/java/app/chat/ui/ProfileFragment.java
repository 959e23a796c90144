/*
 * Shows a user's profile, looked up by nick, in a fragment that removes itself from the back stack
 * when closed. onCreate reads the nick and the cached User from ChatDatabase and builds one shared
 * JsonResponseCallback, and onCreateView binds the views and uses that callback to request the
 * profile from notificationController. When the reply arrives, populateProfile fills the views
 * from its JSON body. The follow, friend and block buttons update their label and tint at once,
 * disable themselves, send a request through the same callback and write the new flag to
 * ChatDatabase. A successful action triggers a fresh profile request, and populateProfile then
 * applies the server's state and enables the buttons again.
 */
package app.chat.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.call.audio.ApiException;
import app.call.audio.AppController;
import app.call.audio.AppSettings;
import app.call.audio.EmptyCallbackListener;
import app.call.audio.JsonResponseCallback;
import app.model.User;
import app.storage.ChatDatabase;
import app.ui.listeners.BaseActivity;
import app.util.AddressLookupTask;
import app.util.ChatNotification;
import tv.ip.mano.R;
import tv.ip.my.activities.MyImageViewActivity;

/*
Tela de Informações do Usuário
 */
public class ProfileFragment extends Fragment {
    /**
     * Log tag used by every Log.d call in this fragment.
     */
    private static final String TAG = "ProfileFragment";


    public static final int NONE = 0;

    /**
     * These view fields are assigned only in onCreateView, so the response callbacks and
     * populateProfile rely on the view existing before a reply arrives.
     */
    public SimpleDraweeView avatarView;
    public SimpleDraweeView mapImageView;
    public TextView followLabel;
    public TextView friendLabel;
    public TextView blockLabel;
    public TextView followerCountText;
    public TextView userVersionText;
    public ImageButton followButton;
    public ImageButton friendButton;
    public ImageButton blockButton;

    public View loaderView;
    public View contentView;
    public View mapView;

    public View followBlockButtonsView;
    public View followBlockLabelsView;
    public View infoView;
    public TextView nameText;
    public TextView nickText;
    public TextView followersText;
    public TextView likesText;
    public TextView reputationText;
    public TextView noProfileText;
    public TextView cityNameText;

    public Button sendMessageButton;

    /**
     * Local record for nick, read again from ChatDatabase before each button action and in
     * populateProfile; it is null when the database holds no entry for the nick.
     */
    public User userProfile = null;
    /**
     * Nick from the arguments after stripDeviceSuffix; when it is null the fragment closes itself
     * and creates no view.
     */
    public String nick = null;
    /**
     * Display name from the last profile response, written back to ChatDatabase by every action;
     * it stays null until populateProfile runs.
     */
    public String fullName;
    /**
     * When true, the send-private-message button is hidden.
     */
    public boolean insideChat;

    /**
     * Follower count from the last response; a value of exactly 1 selects the singular label.
     */
    public int followersCount = 0;

    /**
     * Set only by the friend-invite click and held only in this fragment; while the two users do
     * not follow each other, it makes populateProfile show the invited state, and a mutual follow
     * clears it.
     */
    public boolean invited = false; // convvite enviado, não respondido

    /**
     * Geocoding task started by populateProfile when the profile has a location; closeProfile
     * cancels it.
     */
    public AddressLookupTask loadTask;


    /**
     * Registered in onCreate and unregistered in onDestroy, so the same instance must be kept for
     * both calls.
     */
    public EmptyCallbackListener profileListener;
    /**
     * Shared by the profile request and all follow and block requests; it branches on the
     * notification type.
     */
    public JsonResponseCallback responseListener;

    /**
     * Same as the two-argument form with insideChat false.
     */
    public static ProfileFragment newInstance(String nick){
        return newInstance(nick, false);

    }

    /**
     * Nick and flag go into the arguments bundle, which onCreate reads back.
     */
    public static ProfileFragment newInstance(String nick, boolean insideChat){
        ProfileFragment profileFragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putString("nick", nick);
        args.putBoolean("inside_chat", insideChat);
        profileFragment.setArguments(args);
        return profileFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing argument or a failure in stripDeviceSuffix is swallowed here and leaves nick
        // null, which leads to the close below.
        try {
            this.nick = AppSettings.stripDeviceSuffix( getArguments().getString("nick", null) );
        } catch (Exception e) {}

        // Returns before the listener is created or registered; onCreateView checks the same null
        // and returns no view.
        if(this.nick == null) {
            closeProfile();
            return;
        }

        Bundle args = getArguments();
        insideChat = args.getBoolean("inside_chat", false);

        // Cached record only; the full profile is requested later in onCreateView.
        userProfile = ChatDatabase.instance.getUser(nick);
        
        // register listener
        profileListener = new UserVersionListener(this);
        // This registration is undone in onDestroy.
        AppController.instance.registerListener(profileListener);

        // Both callbacks move their work onto the UI thread with runOnUiThread; if getActivity()
        // is null the resulting exception is caught and printed by the outer try.
        responseListener = new JsonResponseCallback() {
            @Override
            public void onSuccess(Object response, final ChatNotification.NotificationType type) {
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                Log.d(TAG, "ResponseListener: onSuccess");
                                // A profile reply fills the views and swaps the loader for the
                                // content. A successful follow, unfollow, block or unblock instead
                                // requests the profile again, and that reply re-enables the
                                // buttons with the server's flags.
                                if (type == ChatNotification.NotificationType.NOTIFICATION_GET_USER_PROFILE) {

                                    populateProfile(response);
    
                                    loaderView.setVisibility(View.GONE);
                                    contentView.setVisibility(View.VISIBLE);

                                } else if (type == ChatNotification.NotificationType.NOTIFICATION_SET_FOLLOW
                                        || type == ChatNotification.NotificationType.NOTIFICATION_SET_UNFOLLOW
                                        || type == ChatNotification.NotificationType.NOTIFICATION_SET_BLOCK
                                        || type == ChatNotification.NotificationType.NOTIFICATION_SET_UNBLOCK) {
                                    
                                    // refresh profile
                                    AppController.instance.notificationController.getUserProfile(nick, responseListener);
                                }

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onError(final ApiException error, final Object response, final ChatNotification.NotificationType type) {
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                Log.d(TAG, "ResponseListener: onError");
                                // A failed profile load falls back to the nick-only view but still
                                // hides the loader; failures of other request types leave the
                                // views unchanged.
                                if(type == ChatNotification.NotificationType.NOTIFICATION_GET_USER_PROFILE) {
                                    
                                    showNoProfile();

                                    loaderView.setVisibility(View.GONE);
                                    contentView.setVisibility(View.VISIBLE);
                                }

                                // Each error object is passed on with its type and the nick.
                                if(error != null) {
                                    AppController.instance.handleError(error, type, nick);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Matches the early close in onCreate; no layout is inflated for a missing nick.
        if (nick == null) {
            return null;
        }
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        ((ImageButton) view.findViewById(R.id.btn_close)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeProfile();
            }
        });

        // Plain view lookups; the ids come from fragment_profile.
        avatarView = (SimpleDraweeView) view.findViewById(R.id.imgAvatar);
        mapImageView = (SimpleDraweeView) view.findViewById(R.id.imgMap);
        followLabel = (TextView) view.findViewById(R.id.label_follow);
        friendLabel = (TextView) view.findViewById(R.id.label_friend);
        blockLabel = (TextView) view.findViewById(R.id.label_block);
        followerCountText = (TextView) view.findViewById(R.id.txt_follower);

        userVersionText = (TextView) view.findViewById(R.id.txt_user_version);

        // Opens the avatar at full size, passing the same avatar URL that populateProfile loads.
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MyImageViewActivity.class);
                intent.putExtra("IMAGE_FILE_URL",
                        AppController.instance.settings.getUserAvatarUrl(nick));
                getActivity().startActivity(intent);
            }
        });

        followButton = (ImageButton) view.findViewById(R.id.btn_follow);
        followButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The state is read from ChatDatabase rather than from the field, so each click
                // acts on the latest stored flags. The label and tint change before the server
                // replies, and the button stays disabled until a refreshed profile enables it.
                userProfile = ChatDatabase.instance.getUser(nick);

                // A null record counts as not following, so the click sends a follow.
                if(userProfile != null && userProfile.following) {

                    followLabel.setText(R.string.follow);
                    followButton.setColorFilter(AppController.getColor(getActivity(), R.color.button_state_off));
                    followButton.setEnabled(false);

                    // Unfollow request; its third argument is false here and is true only in the
                    // friend-invite path.
                    AppController.instance.notificationController.setUserFollowed(nick, false, false, responseListener);

                    ChatDatabase.instance.setUserFollowing(nick, false);

                } else {

                    followLabel.setText(R.string.following);
                    followButton.setColorFilter(AppController.getColor(getActivity(), R.color.accentColor));
                    followButton.setEnabled(false);

                    AppController.instance.notificationController.setUserFollowed(nick, true, false, responseListener);

                    ChatDatabase.instance.setUserFollowing(nick, true);

                }
                
                // Stores the loaded display name with the nick; before the profile has loaded
                // fullName is null.
                ChatDatabase.instance.setUserName(nick, fullName);
            }
        });

        friendButton = (ImageButton) view.findViewById(R.id.btn_friend);
        friendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Friend state comes from two flags. With following and follower both true the
                // click unfollows; with follower alone true it follows back; in every other case,
                // a null record included, it sends a follow with the invite flag set.
                userProfile = ChatDatabase.instance.getUser(nick);

                // Example: following=true and follower=true means mutual friends, so this branch
                // unfollows and shows the invite icon again.
                if(userProfile != null && userProfile.following && userProfile.follower) {
                    
                    // parar de ser amigo
                    friendLabel.setText(R.string.friendship);
                    friendButton.setEnabled(false);
                    friendButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_invite_friend_28px));
                    friendButton.setColorFilter(AppController.getColor(getActivity(), R.color.button_state_off));

                    AppController.instance.notificationController.setUserFollowed(nick, false, false, responseListener);

                    ChatDatabase.instance.setUserFollowing(nick, false);
                    
                } else if (userProfile != null && !userProfile.following && userProfile.follower) {
                    
                    // tornar amigo
                    friendLabel.setText(R.string.friend);
                    // They already follow this user, so following back makes the friendship mutual
                    // and shows the friend icon in the accent tint.
                    friendButton.setEnabled(false);
                    friendButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_friend_added_28px));
                    friendButton.setColorFilter(AppController.getColor(getActivity(), R.color.accentColor));

                    AppController.instance.notificationController.setUserFollowed(nick, true, false, responseListener);

                    ChatDatabase.instance.setUserFollowing(nick, true);
                    
                } else {

                    // enviar convite de amizade

                    invited = true;
                    // seguindo
                    friendLabel.setText(R.string.invited);
                    // invited is set just before this; after the refresh, populateProfile keeps
                    // showing invited unless the other side already follows back, in which case it
                    // shows friend.
                    friendButton.setEnabled(false);
                    friendButton.setColorFilter(AppController.getColor(getActivity(), R.color.button_state_off));
                    friendButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_friend_added_28px));

                    AppController.instance.notificationController.setUserFollowed(nick, true, true, responseListener);

                    ChatDatabase.instance.setUserFollowing(nick, true);

                }

                ChatDatabase.instance.setUserName(nick, fullName);

            }
        });

        blockButton = (ImageButton) view.findViewById(R.id.btn_block);
        blockButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                userProfile = ChatDatabase.instance.getUser(nick);

                // Unblocking happens at once; blocking first asks for confirmation in a dialog.
                if(userProfile != null && userProfile.blocked) {
                    // desbloquear
                    blockLabel.setText(R.string.block);
                    blockButton.setColorFilter(AppController.getColor(getActivity(), R.color.button_state_off));
                    blockButton.setEnabled(false);

                    AppController.instance.notificationController.setUserBlocked(nick, false, responseListener);

                    ChatDatabase.instance.setUserBlocked(nick, false);

                    ChatDatabase.instance.setUserName(nick, fullName);

                } else {
                    // confirmar bloqueio
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // Only the positive button blocks. Cancel just dismisses, so the button stays
                    // enabled and nothing changes.
                    AlertDialog dialog = builder.setTitle(R.string.block_user_dialog_title)
                            .setMessage(R.string.block_user_dialog_message)
                            .setPositiveButton(R.string.block, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // bloquear
                                    blockLabel.setText(R.string.blocked);
                                    blockButton.setColorFilter(AppController.getColor(getActivity(), R.color.accentColor));
                                    blockButton.setEnabled(false);

                                    AppController.instance.notificationController.setUserBlocked(nick, true, responseListener);

                                    ChatDatabase.instance.setUserBlocked(nick, true);

                                    ChatDatabase.instance.setUserName(nick, fullName);

                                    dialogInterface.dismiss();

                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    dialogInterface.dismiss();
                                }
                            })
                            .show();

                }
            }
        });

        sendMessageButton = (Button) view.findViewById(R.id.btn_send_private_message);

        // Inside a chat the button is hidden and gets no click handler.
        if (insideChat) {
            sendMessageButton.setVisibility(View.GONE);
        } else {
            sendMessageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChatDatabase.instance.setUserName(nick, fullName);
                    // The nick is copied to a local before closeProfile pops the fragment; an
                    // activity that is not a BaseActivity throws here, which is caught and
                    // printed.
                    final String nickToQuery = nick;
                    closeProfile();
                    try {
                        ((BaseActivity)getActivity()).openPrivateMessage(nickToQuery, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        // Tapping the background frame outside the content closes the profile.
        View src = view.findViewById(R.id.frame_view);

        // close when tapped outside content
        src.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeProfile();
            }
        });

        loaderView = view.findViewById(R.id.loader_view);
        contentView = view.findViewById(R.id.content_view);
        followBlockButtonsView = view.findViewById(R.id.view_follow_block_buttons);
        followBlockLabelsView = view.findViewById(R.id.view_follow_block_buttons_labels);
        infoView = view.findViewById(R.id.info_view);
        nameText = (TextView)view.findViewById(R.id.txt_name);
        nickText = (TextView)view.findViewById(R.id.txt_nick);
        followersText = (TextView)view.findViewById(R.id.txt_followers);
        likesText = (TextView)view.findViewById(R.id.txt_likes);
        reputationText = (TextView)view.findViewById(R.id.txt_reputation);
        noProfileText = (TextView)view.findViewById(R.id.txt_no_profile);
        cityNameText = (TextView)view.findViewById(R.id.txt_city_name);
        mapView = view.findViewById(R.id.map_view);

        ProgressBar loader = (ProgressBar) view.findViewById(R.id.loader);
        // Tints the loading spinner with the accent colour.
        loader.getIndeterminateDrawable().setColorFilter(AppController.getColor(getActivity(), R.color.accentColor), PorterDuff.Mode.SRC_IN);

        // The loader shows until a profile reply or an error swaps it for the content.
        loaderView.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.GONE);

        // On the user's own profile, compared case-insensitively, all social actions and their
        // labels are hidden.
        if(nick.equalsIgnoreCase(AppController.instance.getOwnNick())) {
            followButton.setVisibility(View.GONE);
            blockButton.setVisibility(View.GONE);
            friendButton.setVisibility(View.GONE);
            followBlockLabelsView.setVisibility(View.GONE);
            sendMessageButton.setVisibility(View.GONE);
        }

        // In TV tuner mode no request is sent; the nick-only fallback shows at once.
        if(AppController.instance.settings.isTvTuner) {
            showNoProfile();
            loaderView.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
        } else {
            AppController.instance.notificationController.getUserProfile(nick, responseListener);
        }

        // For support level or higher, a VERSION command for the nick is sent now and again on
        // every tap of the version text.
        if(AppController.instance.settings.isSupportOrHigher()) {
            // get user version
            AppController.instance.sendCommand("VERSION ", nick, true);

            // on click action
            userVersionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppController.instance.sendCommand("VERSION ", nick, true);
                }
            });
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate.
        AppController.instance.unregisterListener(profileListener);
    }

    /**
     * Cancels any pending geocode lookup, pops this fragment off the back stack, then calls
     * onResumeHook; a cast failure there is caught and printed.
     */
    public void closeProfile(){
        if(loadTask != null) {
            loadTask.cancel(true);
        }
        getActivity().getSupportFragmentManager().popBackStack();
        try {
            ((BaseActivity)getActivity()).onResumeHook();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Nick-only fallback: hides the nick, the counts, the action rows and the info area, shows the
     * no-profile text, and puts the nick in the name field.
     */
    public final void showNoProfile() {
        nickText.setVisibility(View.GONE);
        followersText.setVisibility(View.GONE);
        followerCountText.setVisibility(View.GONE);

        followBlockButtonsView.setVisibility(View.GONE);
        followBlockLabelsView.setVisibility(View.GONE);
        infoView.setVisibility(View.GONE);
        noProfileText.setVisibility(View.VISIBLE);

        nameText.setText(nick);
    }

    /**
     * Expects a JSONObject whose "body" is itself a JSONObject; any other shape returns silently
     * and leaves the views unchanged.
     */
    public void populateProfile(Object response) {
        JSONObject body;
        try {
            JSONObject responseObj = (JSONObject) response;

            // The exact class check rejects a string, an array or JSONObject.NULL as body; a
            // missing "body" throws a JSONException, and a response that is not a JSONObject
            // throws a ClassCastException that reaches the caller's catch.
            if (responseObj.get("body").getClass() != JSONObject.class) {
                // body is not a JSON object
                return;
            }
            body = responseObj.getJSONObject("body");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        } catch (NullPointerException e){
            e.printStackTrace();
            return;
        }

        try {
            // Stops before touching any view once the activity is gone or finishing.
            if (getActivity() == null) return; // activity is null
            if (getActivity().isFinishing()) return;

            User updatedUser = User.fromJsonFull(body);

            // update friend data
            fullName = updatedUser.getDisplayName();

            nickText.setText(nick);
            nameText.setText(fullName);

            // The nick line is hidden when the display name equals the nick, ignoring case.
            if (nick.equalsIgnoreCase(fullName)) {
                nickText.setVisibility(View.GONE);
            }

            // remove from IRM list
            ChatDatabase.getInstance().setUserIrm(nick, false);

            // update avatar
            avatarView.setImageURI(Uri.parse(AppController.getInstance().settings.getUserAvatarUrl(nick)));

            // The server's flags are copied onto the freshly read record; if the database has no
            // record, the NullPointerException is caught below and the rest of the view keeps its
            // earlier state.
            userProfile = ChatDatabase.getInstance().getUser(nick);

            userProfile.setFollower(updatedUser.isFollower());
            // The follower count line shows only when this user follows the viewer.
            if(updatedUser.isFollower()) {
                followerCountText.setVisibility(View.VISIBLE);
            } else {
                followerCountText.setVisibility(View.GONE);
            }
            userProfile.setFollowing(updatedUser.isFollowing());
            userProfile.setBlocked(updatedUser.isBlocked());

            if (userProfile.isFollowing()) {
                // seguindo
                followLabel.setText(R.string.following);
                followButton.setColorFilter(AppController.getColor(getActivity(), R.color.accentColor));

            } else {
                followLabel.setText(R.string.follow);
                followButton.setColorFilter(AppController.getColor(getActivity(), R.color.button_state_off));

            }

            if (userProfile.isBlocked()) {
                // bloqueado
                blockLabel.setText(R.string.blocked);
                blockButton.setColorFilter(AppController.getColor(getActivity(), R.color.accentColor));

            } else {
                blockLabel.setText(R.string.block);
                blockButton.setColorFilter(AppController.getColor(getActivity(), R.color.button_state_off));

            }

            // Priority is mutual friend, then invited, then neither; reaching the mutual state
            // clears invited for later refreshes.
            if (userProfile.isFollowing() && userProfile.isFollower()) {
                // mutual friend
                invited = false;
                friendLabel.setText(R.string.friend);
                friendButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_friend_added_28px));

                friendButton.setColorFilter(AppController.getColor(getActivity(), R.color.accentColor));

            } else if (invited) {
                // convite enviado
                friendLabel.setText(R.string.invited);
                friendButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_friend_added_28px));

                friendButton.setColorFilter(AppController.getColor(getActivity(), R.color.button_state_off));

            } else {
                // ainda não é nem amigo nem fã
                friendLabel.setText(R.string.friendship);
                friendButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_invite_friend_28px));

                friendButton.setColorFilter(AppController.getColor(getActivity(), R.color.button_state_off));

            }

            // enable after update friendship data
            followButton.setEnabled(true);
            // All three buttons are enabled here, after the server state is applied, which ends
            // the disabled period that follows a click.
            blockButton.setEnabled(true);
            friendButton.setEnabled(true);

            // Missing counts show as "0".
            String followers_str = "0";
            String likes_str = "0";
            int likes = 0;
            int dislikes = 0;
            if (body.has("followers")) {
                followers_str = String.valueOf(body.getInt("followers"));
                Log.d(TAG, "parseSucessResult: followers: " + followers_str);
            }
            // Parsed back to an int to pick the label: 1 gives "1 follower" and 5 gives "5
            // followers", the plural lowercased.
            followersCount = Integer.parseInt(followers_str);
            String message = String.format("%s %s", followers_str, ((followersCount==1) ? getString(R.string.follower) : getString(R.string.followers).toLowerCase()));
            SpannableStringBuilder str = new SpannableStringBuilder(message);
            ForegroundColorSpan fcsBlack = new ForegroundColorSpan(Color.parseColor("#212121"));
            if(followers_str.length()>0) {
                // The dark colour covers only the leading digits, for example the "12" of "12
                // followers".
                str.setSpan(fcsBlack, 0, followers_str.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }

            followersText.setText(str);

            if (body.has("likes")) {
                likes = body.getInt("likes");
                likes_str = String.valueOf(likes);
                Log.d(TAG, "parseSucessResult: likes: " + likes_str);
            }
            message = String.format("%s", likes_str);
            str = new SpannableStringBuilder(message);
            if(likes_str.length()>0) {
                str.setSpan(fcsBlack, 0, likes_str.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }

            likesText.setText(str);


            if (body.has("dislikes")) {
                dislikes = body.getInt("dislikes");
                Log.d(TAG, "parseSucessResult: dislikes: " + dislikes);
            }

            float reputation = 0F;
            // Reputation is likes / (likes + dislikes), and zero likes gives 0 without dividing.
            // Example: 3 likes and 1 dislike give 0.75, shown as "Reputação 75%"; the int cast
            // truncates, so 2 of 3 gives 66.
            if (likes != 0) {
                reputation = (float)likes / (likes + dislikes);
            }

            // followers_str is reused here to hold the percentage text.
            followers_str = String.valueOf((int)(reputation * 100));
            Log.d(TAG, "parseSucessResult: reputation: " + followers_str);

            message = String.format("Reputação %s%%", followers_str);
            str = new SpannableStringBuilder(message);
            if(followers_str.length()>0) {
                // Offset 10 is the length of "Reputação " (nine letters and a space), so the span
                // covers just the number.
                str.setSpan(fcsBlack, 10, 10 + followers_str.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }

            reputationText.setText(str);

            // location [long,lat]
            if (body.has("location")) {
                // The array is ordered longitude then latitude, so index 0 is longitude.
                JSONArray location = body.getJSONArray("location");
                Log.d(TAG, "parseSucessResult: location: " + location);

                double lng = location.getDouble(0);
                double lat = location.getDouble(1);

                // A zero in either coordinate counts as no location; this is the only place that
                // shows the map section.
                if (lat != 0.0 && lng != 0.0 && getActivity() != null) {

                    mapView.setVisibility(View.VISIBLE);

                    // find location name
                    loadTask = new GeocodeLocationTask(this, getActivity());
                    // The task receives latitude first, the reverse of the JSON order.
                    Double[] destination = {lat, lng};
                    loadTask.execute(destination);

                }

            }
        } catch (JSONException e) {
            // Parse or view errors are only printed, and whatever was already filled in stays on
            // screen.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
