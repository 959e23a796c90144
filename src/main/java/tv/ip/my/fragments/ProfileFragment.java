/*
 * Shows another user's profile as a fragment. It reads a nick from its arguments, asks the
 * services controller for the profile, and keeps a loader visible until the shared response
 * listener renders either the parsed profile or a no-account view. The follow, friend and block
 * buttons update the UI and the local database at once, disable themselves and send the change;
 * each successful change triggers a fresh profile fetch whose parse re-enables them. A profile
 * with a location is geocoded in the background into a place label and a static map image. A
 * controller delegate, registered in onCreate and removed in onDestroy, fills in the user's app
 * version.
 */
package tv.ip.my.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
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

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.R;
import tv.ip.my.activities.MyBaseActivity;
import tv.ip.my.activities.MyImageViewActivity;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppControllerEvents;
import tv.ip.my.controller.ResponseError;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.model.MyUser;
import tv.ip.my.util.FetchAddressTask;
import tv.ip.my.util.Logger;
import tv.ip.platform.NotificationParams;

public class ProfileFragment extends Fragment {

    private static final String TAG = "ProfileFragment";
    private String mNick;
    /**
     * Follower count from the last parsed profile. It is parsed back from the same string that is
     * displayed, and it only decides the singular or plural label.
     */
    private int mFollowers = 0;
    private View mButtonsView;
    private View mButtonsLabelsView;
    private View mContentView;
    private TextView mTxtName;
    private TextView mTxtNick;
    private TextView mTxtFollowers;
    private TextView mTxtLikes;
    private TextView mTxtNoProfile;
    private TextView mTxtCityName;

    private SimpleDraweeView mAvatar;
    private View mMapView;
    private SimpleDraweeView mMap;
    private View mLoaderView;
    /**
     * Single "follows you" marker, separate from mTxtFollowers, which shows the count. It is
     * visible only when the parsed profile says the viewed user is a follower.
     */
    private TextView mTxtFollower;
    private TextView mTxtReputation;
    private TextView mBtnLabelFollow;
    private TextView mBtnLabelFriend;
    private TextView mBtnLabelBlock;
    private TextView mTxtUserVersion;
    private View mInfoView;
    private Button mBtnMessage;
    private ImageButton mBtnFollow;
    private ImageButton mBtnFriend;
    private ImageButton mBtnBlock;

    /**
     * Local database record for mNick, possibly null when the user is not stored yet. Each button
     * handler reloads it before deciding what a tap means, and parseSucessResult writes the
     * server's flags into it.
     */
    private MyUser mUser;
    /**
     * Display name from the last profile that carried a "name" field. It stays null until then,
     * and every database setName call passes whatever value it holds at that moment.
     */
    private String mName;
    /**
     * Pending geocoding task, or null. closeProfileView cancels it, and its own onPostExecute
     * clears it once it finishes.
     */
    private FetchAddressTask fetchAddressTask;
    /**
     * Set when this screen sends a friend invite, so later profile refreshes keep the "Convidado"
     * label until the two users follow each other.
     */
    private boolean mInvited = false;
    /**
     * True when the profile is opened from inside a chat; the private-message button is then
     * hidden.
     */
    private boolean isInsideChat;
    private AlertDialog mAlertDialog;
    /**
     * Single listener shared by the profile fetch and by every follow and block request; the tag
     * passed to its callbacks tells them apart.
     */
    private ResponseListener mResponseListener2;
    /**
     * Delegate registered with AppController in onCreate and removed in onDestroy; it receives
     * user-version replies.
     */
    protected AppControllerEvents mAppEvents;

    public static ProfileFragment newInstance(String nick) {
        return newInstance(nick, false);
    }

    /**
     * The "nick" and "inside_chat" keys written here are the ones onCreate reads back; a null nick
     * makes the fragment close itself.
     */
    public static ProfileFragment newInstance(String nick, boolean insideChat) {
        ProfileFragment f = new ProfileFragment();

        Bundle args = new Bundle();
        args.putString("nick", nick);
        args.putBoolean("inside_chat", insideChat);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no nick there is nothing to load, so the fragment pops itself and skips all setup;
        // onCreateView then returns no view for it.
        mNick = getArguments().getString("nick", null);

        if (mNick == null) {
            closeProfileView();
            return;
        }

        isInsideChat = getArguments().getBoolean("inside_chat", false);

        // Cached record used for the initial button states; it may be null for a user who was
        // never stored.
        mUser = MyDatabaseHelper.getInstance().getUser(mNick);

        mAppEvents = createAppEventsHandler();
        // Registration must happen before requestUserVersion in onCreateView, or the version reply
        // would have no receiver here.
        AppController.getInstance().addDelegate(mAppEvents);

        // Both callbacks move their work onto the UI thread because they touch views. If the
        // fragment is detached, getActivity() returns null and the resulting exception is caught
        // and printed, so that response is dropped.
        mResponseListener2 = new ResponseListener() {

            @Override
            public void onSuccess(final Object response, final NotificationParams.NotificationType tag) throws JSONException {
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Log.d(TAG, "ResponseListener: onSuccess");
                                // A profile reply renders the data and only then swaps the loader
                                // for the content, so the fields are never shown half filled.
                                if (tag == NotificationParams.NotificationType.NOTIFICATION_GET_USER_PROFILE) {
                                    parseSucessResult(response);
                                    mLoaderView.setVisibility(View.GONE);
                                    mContentView.setVisibility(View.VISIBLE);
                                } else if (tag == NotificationParams.NotificationType.NOTIFICATION_SET_FOLLOW
                                        || tag == NotificationParams.NotificationType.NOTIFICATION_SET_UNFOLLOW
                                        || tag == NotificationParams.NotificationType.NOTIFICATION_SET_BLOCK
                                        || tag == NotificationParams.NotificationType.NOTIFICATION_SET_UNBLOCK) {

                                    // A confirmed follow or block change re-fetches the profile
                                    // instead of trusting the optimistic UI. The new reply
                                    // re-renders the labels and re-enables the buttons disabled by
                                    // the tap.
                                    AppController.getInstance().getMyServicesController().getUserProfile(mNick, mResponseListener2);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(@Nullable final ResponseError responseError, @Nullable Object o, final NotificationParams.NotificationType tag) {
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Log.d(TAG, "ResponseListener: onError");
                                // Only a failed profile fetch switches to the no-account view;
                                // failures of follow or block requests only reach the shared error
                                // parser below.
                                if (tag == NotificationParams.NotificationType.NOTIFICATION_GET_USER_PROFILE) {
                                    fillNoAccountUser();
                                    mLoaderView.setVisibility(View.GONE);
                                    mContentView.setVisibility(View.VISIBLE);
                                }
                                if (responseError != null) {
                                    // The error may be null, so only a real ResponseError goes to
                                    // the central parser, along with the tag and the nick it
                                    // concerns.
                                    AppController.getInstance().parseServicesErrorMessages(responseError, tag, mNick);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Matches the early return in onCreate; nothing was set up for a missing nick, so no view
        // is built.
        if (mNick == null) {
            return null;
        }
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_profile, container, false);

        ImageButton btnClose = (ImageButton) view.findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeProfileView();
            }
        });

        mAvatar = (SimpleDraweeView) view.findViewById(R.id.imgAvatar);
        mMap = (SimpleDraweeView) view.findViewById(R.id.imgMap);

        mBtnLabelFollow = (TextView) view.findViewById(R.id.label_follow);
        mBtnLabelFriend = (TextView) view.findViewById(R.id.label_friend);
        mBtnLabelBlock = (TextView) view.findViewById(R.id.label_block);
        mTxtFollower = (TextView) view.findViewById(R.id.txt_follower);
        mTxtUserVersion = (TextView) view.findViewById(R.id.txt_user_version);

        mAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), MyImageViewActivity.class);
                // The full-size image viewer gets the avatar URI derived from the nick, not the
                // URI the thumbnail was loaded with.
                i.putExtra("IMAGE_FILE_URL", AppController.getInstance().getAppSettings().getUserAvatarFullUri(mNick));
                getActivity().startActivity(i);
            }
        });

        mBtnFollow = (ImageButton) view.findViewById(R.id.btn_follow);
        mBtnFollow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The record is reloaded on each tap so the choice follows the stored state, which
                // parseSucessResult and earlier taps have updated. With no record, the tap
                // follows.
                mUser = MyDatabaseHelper.getInstance().getUser(mNick);

                if (mUser != null && mUser.isFollowing()) {
                    mBtnLabelFollow.setText("Seguir");
                    mBtnFollow.setColorFilter(AppController.getColor(getActivity(), R.color.button_state_off));
                    // The button stays disabled until the server reply triggers a profile re-fetch
                    // whose parse re-enables it, so repeated taps cannot send overlapping
                    // requests.
                    mBtnFollow.setEnabled(false);
                    AppController.getInstance().getMyServicesController().setUserFollow(mNick, false, false, mResponseListener2);
                    // The database is changed at once, before the server answers, so the next tap
                    // reads the new state even before the refresh arrives.
                    MyDatabaseHelper.getInstance().setFollowing(mNick, false);
                    MyDatabaseHelper.getInstance().setName(mNick, mName);
                } else {
                    mBtnLabelFollow.setText("Seguindo");
                    mBtnFollow.setColorFilter(AppController.getColor(getActivity(), R.color.accentColor));
                    mBtnFollow.setEnabled(false);
                    AppController.getInstance().getMyServicesController().setUserFollow(mNick, true, false, mResponseListener2);
                    MyDatabaseHelper.getInstance().setFollowing(mNick, true);
                    MyDatabaseHelper.getInstance().setName(mNick, mName);
                }
            }
        });

        mBtnFriend = (ImageButton) view.findViewById(R.id.btn_friend);
        mBtnFriend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The friend button has three cases. Mutual follow unfollows. A follower who is
                // not followed back gets a plain follow back. Anything else, including a missing
                // record, sends a follow with the invite flag set.
                mUser = MyDatabaseHelper.getInstance().getUser(mNick);
                if (mUser != null && mUser.isFollowing() && mUser.isFollower()) {
                    mBtnLabelFriend.setText("Amizade");
                    mBtnFriend.setEnabled(false);
                    mBtnFriend.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_invite_friend_28px));
                    mBtnFriend.setColorFilter(AppController.getColor(getActivity(), R.color.button_state_off));
                    // Undoing a friendship only drops this user's follow; the other side's
                    // follower flag stays as the server reports it.
                    AppController.getInstance().getMyServicesController().setUserFollow(mNick, false, false, mResponseListener2);
                    MyDatabaseHelper.getInstance().setFollowing(mNick, false);
                    MyDatabaseHelper.getInstance().setName(mNick, mName);
                } else if (mUser != null && !mUser.isFollowing() && mUser.isFollower()) {
                    mBtnLabelFriend.setText("Amigo");
                    mBtnFriend.setEnabled(false);
                    mBtnFriend.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_friend_added_28px));
                    mBtnFriend.setColorFilter(AppController.getColor(getActivity(), R.color.accentColor));
                    AppController.getInstance().getMyServicesController().setUserFollow(mNick, true, false, mResponseListener2);
                    MyDatabaseHelper.getInstance().setFollowing(mNick, true);
                    MyDatabaseHelper.getInstance().setName(mNick, mName);
                } else {
                    // Remembered for parseSucessResult, which otherwise would reset the label to
                    // "Amizade" when the refreshed profile still shows no mutual follow.
                    mInvited = true;
                    mBtnLabelFriend.setText("Convidado");
                    mBtnFriend.setEnabled(false);
                    mBtnFriend.setColorFilter(AppController.getColor(getActivity(), R.color.button_state_off));
                    mBtnFriend.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_friend_added_28px));
                    AppController.getInstance().getMyServicesController().setUserFollow(mNick, true, true, mResponseListener2);
                    MyDatabaseHelper.getInstance().setFollowing(mNick, true);
                    MyDatabaseHelper.getInstance().setName(mNick, mName);
                }
            }
        });

        mBtnBlock = (ImageButton) view.findViewById(R.id.btn_block);
        mBtnBlock.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The nick is captured once so the request and both database writes use the same
                // value.
                final String nick = mNick;
                mUser = MyDatabaseHelper.getInstance().getUser(nick);
                if (mUser != null && mUser.isBlocked()) {
                    mBtnLabelBlock.setText("Bloquear");
                    mBtnBlock.setColorFilter(AppController.getColor(getActivity(), R.color.button_state_off));
                    mBtnBlock.setEnabled(false);
                    AppController.getInstance().getMyServicesController().setUserBlock(nick, false, mResponseListener2);
                    MyDatabaseHelper.getInstance().setBlocked(nick, false);
                    MyDatabaseHelper.getInstance().setName(mNick, mName);
                } else {
                    mBtnLabelBlock.setText("Bloqueado");
                    mBtnBlock.setColorFilter(AppController.getColor(getActivity(), R.color.accentColor));
                    mBtnBlock.setEnabled(false);
                    AppController.getInstance().getMyServicesController().setUserBlock(nick, true, mResponseListener2);
                    MyDatabaseHelper.getInstance().setBlocked(nick, true);
                    MyDatabaseHelper.getInstance().setName(mNick, mName);
                }
            }
        });

        mBtnMessage = (Button) view.findViewById(R.id.btn_send_private_message);

        if (isInsideChat) {
            // Inside a chat, a private-message button would be redundant, so it is hidden and
            // never wired.
            mBtnMessage.setVisibility(View.GONE);
        } else {
            mBtnMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The name is stored before the chat opens, so the host can show the stored
                    // name rather than the bare nick.
                    MyDatabaseHelper.getInstance().setName(mNick, mName);
                    openPrivateMessage(mNick);
                    closeProfileView();
                }
            });
        }

        // The frame view behind the card also closes the profile, like the close button.
        view.findViewById(R.id.frame_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeProfileView();
            }
        });

        mLoaderView = view.findViewById(R.id.loader_view);
        mContentView = view.findViewById(R.id.content_view);

        mButtonsView = view.findViewById(R.id.view_follow_block_buttons);
        mButtonsLabelsView = view.findViewById(R.id.view_follow_block_buttons_labels);
        mInfoView = view.findViewById(R.id.info_view);
        mTxtName = (TextView) view.findViewById(R.id.txt_name);
        mTxtNick = (TextView) view.findViewById(R.id.txt_nick);
        mTxtFollowers = (TextView) view.findViewById(R.id.txt_followers);
        mTxtLikes = (TextView) view.findViewById(R.id.txt_likes);
        mTxtReputation = (TextView) view.findViewById(R.id.txt_reputation);
        mTxtNoProfile = (TextView) view.findViewById(R.id.txt_no_profile);
        mTxtCityName = (TextView) view.findViewById(R.id.txt_city_name);
        mMapView = view.findViewById(R.id.map_view);
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.loader);
        progressBar.getIndeterminateDrawable().setColorFilter(AppController.getColor(getActivity(), R.color.accentColor), PorterDuff.Mode.SRC_IN);

        // The loader stays visible until the first listener callback swaps it for the content.
        mLoaderView.setVisibility(View.VISIBLE);
        mContentView.setVisibility(View.GONE);

        // Viewing one's own profile hides every action button, matching the nick without regard to
        // case.
        if (mNick.equalsIgnoreCase(AppController.getInstance().getAppSettings().getUserInfo().getNick())) {
            mBtnFollow.setVisibility(View.GONE);
            mBtnBlock.setVisibility(View.GONE);
            mBtnFriend.setVisibility(View.GONE);
            mButtonsLabelsView.setVisibility(View.GONE);
            mBtnMessage.setVisibility(View.GONE);
        }

        // The reply arrives at mResponseListener2 tagged NOTIFICATION_GET_USER_PROFILE.
        AppController.getInstance().getMyServicesController().getUserProfile(mNick, mResponseListener2);

        // Only roles other than USER ask for the version; the reply comes back through
        // onUserVersion in the delegate.
        if (AppController.getInstance().getUserRole() != AppController.UserRole.USER) {
            AppController.getInstance().requestUserVersion(mNick);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the delegate here pairs with addDelegate in onCreate, so the controller stops
        // sending events to this fragment.
        AppController.getInstance().removeDelegate(mAppEvents);
    }

    /**
     * Used when the profile fetch fails. It hides every field that needs server data and shows the
     * no-profile text, with the raw nick in the name slot.
     */
    private void fillNoAccountUser() {

        mTxtNick.setVisibility(View.GONE);
        mTxtFollowers.setVisibility(View.GONE);
        mTxtFollower.setVisibility(View.GONE);
        mButtonsView.setVisibility(View.GONE);
        mButtonsLabelsView.setVisibility(View.GONE);
        mInfoView.setVisibility(View.GONE);
        mTxtNoProfile.setVisibility(View.VISIBLE);
        mTxtName.setText(mNick);
    }

    private void parseSucessResult(Object o) {

        try {
            JSONObject getUserProfile = (JSONObject) o;
            // The exact-class check means a body that is missing or of another JSON type renders
            // nothing. The caller still hides the loader, so the content shows with its layout
            // defaults.
            if (getUserProfile.get("body").getClass() == JSONObject.class) {
                JSONObject body = getUserProfile.getJSONObject("body");
                String name;
                String nick;

                if (body.has("name")) {
                    name = body.getString("name");
                    Log.d(TAG, "parseSucessResult: name: " + name);
                    mTxtName.setText(name);
                    mName = name;
                } else {
                    // With no name, the nick takes its place and the separate nick line is hidden,
                    // so the nick is not shown twice.
                    mTxtName.setText(mNick);
                    mTxtNick.setVisibility(View.GONE);
                }

                String avatarId = null;

                if (body.has("avatar_id")) {
                    avatarId = body.getString("avatar_id");
                    Log.d(TAG, "parseSucessResult: avatar_id: " + avatarId);
                }

                // The cached avatar is dropped before the URI is set again, so a changed avatar is
                // fetched instead of reusing the old image.
                AppController.invalidateUserAvatarCache(mNick);
                // mName may still be null here, or hold a name from an earlier parse, when this
                // body has no "name".
                MyDatabaseHelper.getInstance().setBasicInfo(mNick, mName, avatarId);
                MyDatabaseHelper.getInstance().setIrmUser(mNick, false);
                mAvatar.setImageURI(Uri.parse(AppController.getInstance().getAppSettings().getUserAvatarFullUri(mNick)));

                if (body.has("nick")) {
                    nick = body.getString("nick");
                    Log.d(TAG, "parseSucessResult: nick: " + nick);
                    mTxtNick.setText(nick);
                }

                // Hidden first so a refresh that no longer reports a follower, or omits the field,
                // clears the marker.
                mTxtFollower.setVisibility(View.GONE);

                if (body.has("follower")) {
                    boolean follower = body.getBoolean("follower");
                    MyDatabaseHelper.getInstance().setFollower(mNick, follower);
                    // Each flag is written to both the database and the in-memory record, since
                    // the labels below read only mUser. Absent fields leave both stores unchanged.
                    if (mUser != null) mUser.setFollower(follower);
                    if (follower) {
                        mTxtFollower.setVisibility(View.VISIBLE);
                    }
                }

                if (body.has("following")) {
                    boolean following = body.getBoolean("following");
                    MyDatabaseHelper.getInstance().setFollowing(mNick, following);
                    if (mUser != null) mUser.setFollowing(following);
                }

                if (body.has("blocked")) {
                    boolean blocked = body.getBoolean("blocked");
                    MyDatabaseHelper.getInstance().setBlocked(mNick, blocked);
                    if (mUser != null) mUser.setBlocked(blocked);
                }

                try {
                    // A detached fragment cannot resolve colors or drawables. The return also
                    // skips re-enabling the buttons and the counters.
                    if (getActivity() == null) {
                        return;
                    }

                    // The labels derive from mUser, not directly from the parsed flags; when mUser
                    // is null, each falls back to its off state.
                    if (mUser != null && mUser.isFollowing()) {
                        mBtnLabelFollow.setText("Seguindo");
                        mBtnFollow.setColorFilter(AppController.getColor(getActivity(), R.color.accentColor));
                    } else {
                        mBtnLabelFollow.setText("Seguir");
                        mBtnFollow.setColorFilter(AppController.getColor(getActivity(), R.color.button_state_off));
                    }

                    if (mUser != null && mUser.isBlocked()) {
                        mBtnLabelBlock.setText("Bloqueado");
                        mBtnBlock.setColorFilter(AppController.getColor(getActivity(), R.color.accentColor));
                    } else {
                        mBtnLabelBlock.setText("Bloquear");
                        mBtnBlock.setColorFilter(AppController.getColor(getActivity(), R.color.button_state_off));
                    }

                    // Mutual follow always wins and clears mInvited. Otherwise an invite sent from
                    // this screen keeps the "Convidado" label, and any other state shows
                    // "Amizade".
                    if (mUser != null && mUser.isFollowing() && mUser.isFollower()) {
                        mInvited = false;
                        mBtnLabelFriend.setText("Amigo");
                        mBtnFriend.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_friend_added_28px));
                        mBtnFriend.setColorFilter(AppController.getColor(getActivity(), R.color.accentColor));
                    } else {
                        if (mInvited) {
                            mBtnLabelFriend.setText("Convidado");
                            mBtnFriend.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_friend_added_28px));
                        } else {
                            mBtnLabelFriend.setText("Amizade");
                            mBtnFriend.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_invite_friend_28px));
                        }
                        mBtnFriend.setColorFilter(AppController.getColor(getActivity(), R.color.button_state_off));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Re-enables the buttons that each tap disabled; this parse is the only place in
                // this class that turns them back on.
                mBtnFollow.setEnabled(true);
                mBtnBlock.setEnabled(true);
                mBtnFriend.setEnabled(true);

                String followers = "0";

                if (body.has("followers")) {
                    followers = String.valueOf(body.getInt("followers"));
                    Log.d(TAG, "parseSucessResult: followers: " + followers);
                }

                mFollowers = Integer.parseInt(followers);
                // Example: a followers value of 1 gives "1 seguidor", and 2 gives "2 seguidores";
                // only the leading number is colored.
                SpannableStringBuilder sbFollowers = new SpannableStringBuilder(String.format("%s seguidor%s", followers, mFollowers == 1 ? "" : "es"));
                ForegroundColorSpan fcsFollowers = new ForegroundColorSpan(Color.parseColor("#212121"));
                sbFollowers.setSpan(fcsFollowers, 0, followers.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                mTxtFollowers.setText(sbFollowers);

                int likes = 0;
                String sts_likes = "0";

                if (body.has("likes")) {
                    likes = body.getInt("likes");
                    sts_likes = String.valueOf(likes);
                    Log.d(TAG, "parseSucessResult: likes: " + sts_likes);
                }

                SpannableStringBuilder sbLikes = new SpannableStringBuilder(String.format("%s", sts_likes));
                // The same span object colors the digits of the likes text, sized by that text's
                // length.
                sbLikes.setSpan(fcsFollowers, 0, sts_likes.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                mTxtLikes.setText(sbLikes);

                int dislikes = 0;

                if (body.has("dislikes")) {
                    dislikes = body.getInt("dislikes");
                    Log.d(TAG, "parseSucessResult: dislikes: " + dislikes);
                }

                // Reputation is the share of likes among all votes, as a truncated percent. For
                // example, 3 likes and 1 dislike give 3/4 = 0.75, then 75. Zero likes skip the
                // division and give 0, which also avoids 0/0 when there are no votes.
                float reputation = 0;
                if (likes != 0) {
                    reputation = (float) likes / (float) (likes + dislikes);
                }
                reputation *= 100f;
                String sts_reputation = String.valueOf((int) reputation);
                Log.d(TAG, "parseSucessResult: reputation: " + sts_reputation);
                SpannableStringBuilder sbReputation = new SpannableStringBuilder(String.format("Reputação %s%%", sts_reputation));
                // "Reputação " is 10 characters long, so the span starts at the first digit; for
                // 75 it covers indexes 10 to 12.
                sbReputation.setSpan(fcsFollowers, 10, 10 + sts_reputation.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                mTxtReputation.setText(sbReputation);

                double latitude = 0d;
                double longitude = 0d;

                if (body.has("location")) {

                    JSONArray location = body.getJSONArray("location");
                    Log.d(TAG, "parseSucessResult: location: " + location);

                    // the array holds [longitude, latitude]
                    longitude = location.getDouble(0);
                    latitude = location.getDouble(1);

                    final double finalLatitude = latitude;
                    final double finalLongitude = longitude;

                    // A coordinate of exactly zero on either axis counts as no location, and no
                    // lookup is started.
                    if (finalLatitude != 0 && finalLongitude != 0) {

                        if (getActivity() == null) {
                            return;
                        }

                        // The lookup runs in the task's background step, and its result is applied
                        // in onPostExecute. _latitude and _longitude carry the map centre between
                        // the two steps.
                        fetchAddressTask = new FetchAddressTask(getActivity()) {

                            private double _latitude;
                            private double _longitude;

                            @Override
                            protected String doInBackground(Double... params) {
                                try {
                                    // If the task's context is gone, the empty string is returned
                                    // unchanged, and onPostExecute still applies it.
                                    String str = "";
                                    if (context.get() != null) {
                                        Geocoder geocoder = new Geocoder(context.get(), Locale.getDefault());
                                        // execute passes latitude first, so params[0] is latitude
                                        // and params[1] is longitude. Only one result is
                                        // requested.
                                        List<Address> addresses = geocoder.getFromLocation(params[0], params[1], 1);
                                        if (addresses.size() == 0) {
                                            return null;
                                        }

                                        List<Address> latlon;

                                        // The most specific area that has a name is chosen:
                                        // locality, then sub-admin area, then admin area, then
                                        // country. That name is geocoded forward to centre the map
                                        // on the place rather than on the exact stored point. Only
                                        // the first two choices also start the label.
                                        if (addresses.get(0).getLocality() != null) {
                                            latlon = geocoder.getFromLocationName(addresses.get(0).getLocality(), 1);
                                            str += addresses.get(0).getLocality();
                                        } else if (addresses.get(0).getSubAdminArea() != null) {
                                            latlon = geocoder.getFromLocationName(addresses.get(0).getSubAdminArea(), 1);
                                            str += addresses.get(0).getSubAdminArea();
                                        } else if (addresses.get(0).getAdminArea() != null) {
                                            latlon = geocoder.getFromLocationName(addresses.get(0).getAdminArea(), 1);
                                        } else if (addresses.get(0).getCountryName() != null) {
                                            latlon = geocoder.getFromLocationName(addresses.get(0).getCountryName(), 1);
                                        } else {
                                            return null;
                                        }

                                        // The admin area is added to the label only when it has at
                                        // most 5 characters. For example, locality "Campinas",
                                        // admin area "SP" and country code "BR" give "Campinas,
                                        // SP, BR".
                                        if (addresses.get(0).getAdminArea() != null && addresses.get(0).getAdminArea().length() <= 5) {
                                            if (str.length() > 0) {
                                                str += ", ";
                                            }
                                            str += addresses.get(0).getAdminArea();
                                        }

                                        if (addresses.get(0).getCountryCode() != null) {
                                            if (str.length() > 0) {
                                                str += ", ";
                                            }
                                            str += addresses.get(0).getCountryCode();
                                        }

                                        // If the forward lookup finds nothing, get(0) throws; the
                                        // catch below returns null, so no label or map is shown.
                                        _latitude = latlon.get(0).getLatitude();
                                        _longitude = latlon.get(0).getLongitude();
                                    }
                                    return str;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return null;
                                }
                            }

                            @Override
                            protected void onPostExecute(String address) {
                                // A null address means the lookup failed or found nothing; the map
                                // view then stays in its layout state.
                                if (address != null && getActivity() != null) {

                                    if (mTxtCityName != null) {
                                        mTxtCityName.setText(address);
                                    }

                                    float density = getActivity().getResources().getDisplayMetrics().density;
                                    // The map is centred on the forward-geocoded point, not on the
                                    // profile's stored coordinates, at a fixed zoom and size.
                                    String url = "http://maps.google.com/maps/api/staticmap?center=" + _latitude + "," + _longitude + "&zoom=12&size=440x120&sensor=false";

                                    if (mMap != null) {
                                        mMap.setImageURI(Uri.parse(url));
                                    }
                                    if (mMapView != null) {
                                        mMapView.setVisibility(View.VISIBLE);
                                    }
                                }
                                // Cleared on every completion, so closeProfileView cancels only a
                                // task that is still running.
                                fetchAddressTask = null;
                            }
                        };

                        fetchAddressTask.execute(latitude, longitude);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void closeProfileView() {
        // A running geocode is cancelled first, so its result cannot arrive after the fragment is
        // gone.
        if (fetchAddressTask != null) {
            fetchAddressTask.cancel(true);
        }

        getActivity().getSupportFragmentManager().popBackStack();

        // The host is told only when it is a MyBaseActivity; any other host makes the cast throw,
        // and the exception is printed and ignored.
        try {
            ((MyBaseActivity) getActivity()).onProfileClose();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void openPrivateMessage(String nick) {
        // The profile is popped before the host is asked to open the chat, so the chat is not
        // shown under this card.
        getActivity().getSupportFragmentManager().popBackStack();

        try {
            ((MyBaseActivity) getActivity()).onCreatePrivateMessage(nick, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Protected, so a subclass can supply its own handler; onCreate registers whatever this
     * returns.
     */
    protected AppControllerEvents createAppEventsHandler() {
        return new AppControllerEvents() {
            @Override
            public void onUserVersion(String nick, String version, String platform, String build) {
                Logger.log("USERVERSIONLOG", "onUserVersion: " + nick + " - " + version + " - " + platform + " - " + build);
                // Replies for other users may reach this delegate, so only the viewed nick,
                // matched without regard to case, updates the label.
                if (nick.equalsIgnoreCase(mNick)) {
                    mTxtUserVersion.setVisibility(View.VISIBLE);
                    // Empty platform or build strings are replaced by the word "empty", so the
                    // format "[version] platform (build)" never shows blank parts.
                    mTxtUserVersion.setText(String.format(Locale.ENGLISH, "[%s] %s (%s)", version, platform.isEmpty() ? "empty" : platform, build.isEmpty() ? "empty" : build));
                }
            }
        };
    }
}
