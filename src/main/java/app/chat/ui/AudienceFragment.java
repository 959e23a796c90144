/*
 * Shows the people in a channel or call as one scrolling list split into titled sections: the
 * media player row, people who are transmitting, collaboration requests, and then admins or other
 * users. Each row carries the controls that fit its state, such as camera and app-sharing toggles,
 * moderator buttons, volume or mic sliders, player transport buttons and a private-chat badge.
 * updateItems rebuilds the shared items list and calls notifyDataSetChanged. The adapter then
 * draws every row from that list and from the global AppController state. Row and button clicks go
 * through handleItemClick and selectItem, which pass a chosen position to the hosting activity.
 * onCreate must run before any row is drawn, because it sets host and the slider tints, and
 * updateItems does nothing until onAttach has set attached.
 */
package app.chat.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import app.call.audio.AppController;
import app.model.ChannelListItem;
import app.model.Topic;
import app.ui.listeners.ActivityCallbacks;
import app.ui.listeners.BaseVideoActivity.ChatAdapterHolder;
import app.video.playlist.BackwardRunnable;
import app.video.playlist.ForwardRunnable;
import app.video.playlist.MuteTask;
import app.video.playlist.PlayPreviousTask;
import app.video.playlist.PlaySelectedTask;
import app.video.playlist.PlayerListener;
import app.video.playlist.PlayerView;
import app.video.playlist.PlaylistEntry;
import app.video.playlist.PlaylistSync;
import app.video.playlist.UnmuteTask;
import app.video.playlist.YouTubePlayerController;
import app.video.playlist.YtFragment;
import tv.ip.mano.R;

/**
 * Acts as the list adapter's data owner and registers itself with the hosting activity and the
 * YouTube player controller, so both can call back into it.
 */
public class AudienceFragment extends androidx.fragment.app.Fragment implements ChatAdapterHolder, PlayerListener {
    /**
     * The one adapter bound to listView in onCreateView; every row it draws is read straight from
     * items.
     */
    public PersonListAdapter adapter = new PersonListAdapter();
    /**
     * The hosting activity, cast in onCreate; getView and the click handlers call it directly, so
     * rows must not be drawn before onCreate.
     */
    public ActivityCallbacks host;
    public ListView listView;
    /**
     * Thumb tint used by updateThumbTint for slider values up to 80; warnTint is used above 80.
     */
    public ColorStateList normalTint;
    public ColorStateList warnTint;
    /**
     * When true, each row label gets the participant's order appended in parentheses.
     */
    public boolean showPositions = false;
    /**
     * Fragment-level mic flag, read only when AppController.instance.micMuted is false, to choose
     * between the mic-on and mic-off icons on the user's own row.
     */
    public boolean micMuted = false;
    /**
     * Set in onAttach and cleared in onDetach; updateItems ignores every call while it is false.
     */
    public boolean attached = false;
    /**
     * Flattened rows in display order. The first row of each section has expanded set and carries
     * the section title in tag.
     */
    public List<ChannelListItem> items = new ArrayList();

    /**
     * Serves items by position; getView rebinds every control of a possibly recycled row from the
     * item and from global controller state.
     */
    public class PersonListAdapter extends BaseAdapter {
        public final AudienceFragment fragment = AudienceFragment.this;

        public int getCount() {
            return AudienceFragment.this.items.size();
        }

        public Object getItem(int i) {
            return AudienceFragment.this.items.get(i);
        }

        /**
         * The position doubles as the id, so ids change whenever updateItems reorders the list.
         */
        public long getItemId(int i) {
            return (long) i;
        }

        /**
         * Resets each group of controls before choosing what to show, because a recycled
         * convertView still holds the previous row's visibility, colors and listeners. Every
         * listener captures this call's position and item.
         */
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            String nick;
            Topic topic;
            final ChannelListItem item = AudienceFragment.this.items.get(position);
            final ViewHolder holder;
            // The first time a row is built, its child views are looked up once and cached in a
            // ViewHolder stored as the view tag; recycled rows read that tag back instead.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = AudienceFragment.this.getActivity().getLayoutInflater().inflate(R.layout.person_list_row, null);
                holder.listText = (TextView) convertView.findViewById(R.id.listText);
                holder.icon = (SimpleDraweeView) convertView.findViewById(R.id.listIcon);
                holder.cameraButton = (ImageButton) convertView.findViewById(R.id.btn_camera);
                holder.cameraActiveButton = (ImageButton) convertView.findViewById(R.id.btn_cameraactive);
                holder.appSharingButton = (ImageButton) convertView.findViewById(R.id.btn_appsharing);
                holder.appSharingActiveButton = (ImageButton) convertView.findViewById(R.id.btn_appsharingactive);
                holder.mediaRequestButton = (ImageButton) convertView.findViewById(R.id.btn_mediarequest);
                holder.removeCollabButton = (ImageButton) convertView.findViewById(R.id.btn_removecolaboration);
                holder.ownerBadge = (ImageView) convertView.findViewById(R.id.img_owner_badge);
                holder.adminBadge = (ImageView) convertView.findViewById(R.id.img_admin_badge);
                holder.chatAdminBadge = (ImageView) convertView.findViewById(R.id.img_chat_admin_badge);
                holder.baseView = convertView.findViewById(R.id.base_view);
                holder.loadingIndicator = (ProgressBar) convertView.findViewById(R.id.loading_indicator);
                holder.volume = (SeekBar) convertView.findViewById(R.id.volume);
                holder.volumeView = convertView.findViewById(R.id.volume_view);
                holder.micVolume = (SeekBar) convertView.findViewById(R.id.mic_volume);
                holder.micVolumeView = convertView.findViewById(R.id.mic_volume_view);
                holder.micOn = convertView.findViewById(R.id.mic_on);
                holder.micOff = convertView.findViewById(R.id.mic_off);
                holder.playerView = convertView.findViewById(R.id.player_view);
                holder.playlistButton = (ImageButton) convertView.findViewById(R.id.player_btn_playlist);
                holder.playButton = (ImageButton) convertView.findViewById(R.id.player_btn_play);
                holder.nextButton = (ImageButton) convertView.findViewById(R.id.player_btn_next);
                holder.prevButton = (ImageButton) convertView.findViewById(R.id.player_btn_prev);
                holder.pauseButton = (ImageButton) convertView.findViewById(R.id.player_btn_pause);
                holder.muteButton = (ImageButton) convertView.findViewById(R.id.player_btn_mute);
                holder.unmuteButton = (ImageButton) convertView.findViewById(R.id.player_btn_unmute);
                holder.forwardButton = (ImageButton) convertView.findViewById(R.id.player_btn_forward);
                holder.backwardButton = (ImageButton) convertView.findViewById(R.id.player_btn_backward);
                holder.privateMessageBadge = convertView.findViewById(R.id.badge_private_message);
                holder.privateMessageBadgeText = (TextView) convertView.findViewById(R.id.txt_badge_private_message);
                holder.privateChatButton = (ImageButton) convertView.findViewById(R.id.btn_private_chat);
                holder.optionsButton = (ImageButton) convertView.findViewById(R.id.btn_options);
                holder.header = (ViewGroup) convertView.findViewById(R.id.header);
                holder.margin = (ViewGroup) convertView.findViewById(R.id.margin);
                holder.titleText = (TextView) convertView.findViewById(R.id.title);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Resets the row background; the camera, app-sharing and all-cameras branches below
            // may replace it with the selected-cell color.
            holder.baseView.setBackgroundColor(16777215);
            holder.loadingIndicator.setVisibility(View.GONE);
            holder.listText.setText(item.key);
            // For example, key "nick1" with order 3 is shown as "nick1 (3)".
            if (AudienceFragment.this.showPositions) {
                holder.listText.setText(String.format("%s (%d)", new Object[]{item.key, Integer.valueOf(item.order)}));
            }
            // Hides every action button so that only the branches below can show them again on
            // this row.
            holder.cameraButton.setVisibility(View.GONE);
            holder.cameraActiveButton.setVisibility(View.GONE);
            holder.appSharingButton.setVisibility(View.GONE);
            holder.appSharingActiveButton.setVisibility(View.GONE);
            holder.mediaRequestButton.setVisibility(View.GONE);
            holder.removeCollabButton.setVisibility(View.GONE);
            holder.privateChatButton.setVisibility(View.GONE);
            holder.privateMessageBadge.setVisibility(View.GONE);
            holder.optionsButton.setVisibility(View.GONE);
            // In restricted mode no camera or app-sharing toggles are shown at all.
            if (!AppController.instance.isRestricted()) {
                // The camera toggle is shown for rows with unread set. The inactive button is used
                // when the host count is non-zero, the count differs from item.order or the host
                // is ready, and the row is not the user's own while the host is ready. Otherwise
                // the active button is shown. For example, with count 2, order 2 and the host not
                // ready, the active button appears with a highlighted background; with count 0 it
                // appears without the highlight.
                if (item.unread) {
                    if (AudienceFragment.this.host.getCount() != 0 && (AudienceFragment.this.host.getCount() != item.order || AudienceFragment.this.host.isReady())
                            && (!AudienceFragment.this.host.isReady() || !item.key.equalsIgnoreCase(AppController.instance.getOwnNick()))) {
                        holder.cameraButton.setVisibility(View.VISIBLE);
                        holder.cameraButton.setFocusable(false);
                        // Both camera variants report the click with isCamera true, which lets
                        // handleItemClick reach selectItem for this row.
                        holder.cameraButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                AudienceFragment.handleItemClick(AudienceFragment.this, position, false, true);
                            }
                        });
                    } else {
                        holder.cameraActiveButton.setVisibility(View.VISIBLE);
                        if (AudienceFragment.this.host.getCount() != 0) {
                            holder.baseView.setBackgroundColor(AppController.getColor(AudienceFragment.this.getContext(), R.color.cell_selected_bg));
                        }
                        holder.cameraActiveButton.setFocusable(false);
                        holder.cameraActiveButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                AudienceFragment.handleItemClick(AudienceFragment.this, position, false, true);
                            }
                        });
                    }
                }
                // Same decision as the camera toggle, but driven by selected and compared against
                // item.level instead of item.order. Clicks pass isSharing true.
                if (item.selected) {
                    if (AudienceFragment.this.host.getCount() != 0 && (AudienceFragment.this.host.getCount() != item.level || AudienceFragment.this.host.isReady())
                            && (!AudienceFragment.this.host.isReady() || !item.key.equalsIgnoreCase(AppController.instance.getOwnNick()))) {
                        holder.appSharingButton.setVisibility(View.VISIBLE);
                        holder.appSharingButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                AudienceFragment.handleItemClick(AudienceFragment.this, position, true, false);
                            }
                        });
                        holder.appSharingButton.setFocusable(false);
                    } else {
                        holder.appSharingActiveButton.setVisibility(View.VISIBLE);
                        if (AudienceFragment.this.host.getCount() != 0) {
                            holder.baseView.setBackgroundColor(AppController.getColor(AudienceFragment.this.getContext(), R.color.cell_selected_bg));
                        }
                        holder.appSharingActiveButton.setFocusable(false);
                        holder.appSharingActiveButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                AudienceFragment.handleItemClick(AudienceFragment.this, position, true, false);
                            }
                        });
                    }
                }
            }
            // In collaboration or channel mode, an active non-player row gets a remove button and
            // a muted row gets a media-request button; the two are exclusive.
            if (AppController.instance.isCollabMode() || AppController.instance.isChannelMode()) {
                if (item.unread && !item.starred) {
                    holder.removeCollabButton.setVisibility(View.VISIBLE);
                    holder.removeCollabButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // Swaps the button for the spinner at once as feedback; the row keeps
                            // that look until the next rebind. The third argument of
                            // setParticipantState follows whether the participant's media is
                            // active.
                            holder.removeCollabButton.setVisibility(View.GONE);
                            holder.loadingIndicator.setVisibility(View.VISIBLE);
                            Log.d("ChannelConferenceFrag", "btnRemoveColaborationClicked " + position);
                            if (AppController.instance.isMediaActive(item.key)) {
                                AppController.instance.setParticipantState(item.key, false, true);
                            } else {
                                AppController.instance.setParticipantState(item.key, false, false);
                            }
                        }
                    });
                    holder.removeCollabButton.setFocusable(false);
                } else if (item.muted) {
                    holder.mediaRequestButton.setVisibility(View.VISIBLE);
                    // The enabled state is set only for moderators, from isMediaRequestEnabled;
                    // for others the button keeps the enabled state the view already had.
                    if (AppController.instance.canModerate()) {
                        holder.mediaRequestButton.setEnabled(AppController.instance.isMediaRequestEnabled());
                    }
                    holder.mediaRequestButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            holder.mediaRequestButton.setVisibility(View.GONE);
                            holder.loadingIndicator.setVisibility(View.VISIBLE);
                            Log.d("ChannelConferenceFrag", "btnMediaRequestClicked " + position);
                            // Both paths ask setParticipantState to set the second argument true;
                            // the third argument is the inverse of hasMediaRequest.
                            if (AppController.instance.hasMediaRequest()) {
                                AppController.instance.setParticipantState(item.key, true, false);
                            } else {
                                AppController.instance.setParticipantState(item.key, true, true);
                            }
                        }
                    });
                    holder.mediaRequestButton.setFocusable(false);
                }
            }
            // Hides the three optional panels. At most one of them is shown again: the player for
            // the starred row, the volume slider for another active participant, or the mic slider
            // for the user's own active row.
            holder.volumeView.setVisibility(View.GONE);
            holder.micVolumeView.setVisibility(View.GONE);
            holder.playerView.setVisibility(View.GONE);
            // This combination marks the synthetic player row built in updateItems. The player
            // view itself is shown only for a remote playlist with autoplay set.
            if (item.unread && item.starred) {
                YouTubePlayerController autoplayController = AppController.instance.youTubePlayerController;
                boolean autoplay = !autoplayController.isLocal && autoplayController.playlist != null && autoplayController.playlist.autoplay;
                if (autoplay) {
                    holder.playerView.setVisibility(View.VISIBLE);
                }
                // Hides every transport button, then shows one of mute or unmute and one of play
                // or pause. Unmute appears when the controller's isReady is true, and the mute and
                // unmute handlers below set isReady to true and false, so here isReady tracks the
                // muted state.
                holder.playlistButton.setVisibility(View.GONE);
                holder.playButton.setVisibility(View.GONE);
                holder.nextButton.setVisibility(View.GONE);
                holder.prevButton.setVisibility(View.GONE);
                holder.pauseButton.setVisibility(View.GONE);
                holder.muteButton.setVisibility(View.GONE);
                holder.unmuteButton.setVisibility(View.GONE);
                (AppController.instance.youTubePlayerController.isReady ? holder.unmuteButton : holder.muteButton).setVisibility(View.VISIBLE);
                (AppController.instance.youTubePlayerController.state.equals(YouTubePlayerController.PlayerState.PLAYING) ? holder.pauseButton : holder.playButton).setVisibility(View.VISIBLE);
                YouTubePlayerController sizeController = AppController.instance.youTubePlayerController;
                // A local controller or a missing playlist counts as size 0. Next, previous and
                // playlist buttons appear only for two or more entries.
                int playlistSize = !sizeController.isLocal && sizeController.playlist != null ? sizeController.playlist.mediaList.size() : 0;
                if (playlistSize > 1) {
                    holder.nextButton.setVisibility(View.VISIBLE);
                    holder.prevButton.setVisibility(View.VISIBLE);
                    holder.playlistButton.setVisibility(View.VISIBLE);
                }
                // Next and previous are tinted with the accent color when a move is possible and
                // grey otherwise. Previous is possible only at currentIndex above 0 on a remote
                // playlist.
                holder.nextButton.setColorFilter(AppController.instance.youTubePlayerController.hasNext() ? AppController.getColor(AudienceFragment.this.getActivity(), R.color.accentColor) : AppController.getColor(AudienceFragment.this.getActivity(), R.color.light_grey));
                YouTubePlayerController prevController = AppController.instance.youTubePlayerController;
                boolean hasPrevious = !prevController.isLocal && prevController.playlist != null && prevController.playlist.currentIndex > 0;
                holder.prevButton.setColorFilter(hasPrevious ? AppController.getColor(AudienceFragment.this.getActivity(), R.color.accentColor) : AppController.getColor(AudienceFragment.this.getActivity(), R.color.light_grey));
                // Builds a single-choice dialog from the titles of a remote, non-empty playlist;
                // in every other case the click does nothing.
                holder.playlistButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        CharSequence[] charSequenceArr = null;
                        YouTubePlayerController youTubePlayerController = AppController.instance.youTubePlayerController;
                        if (!youTubePlayerController.isLocal) {
                            PlaylistSync playlistSync = youTubePlayerController.playlist;
                            if (!(playlistSync == null || playlistSync.mediaList == null || playlistSync.mediaList.isEmpty())) {
                                charSequenceArr = new CharSequence[playlistSync.mediaList.size()];
                                for (int i = 0; i < playlistSync.mediaList.size(); i++) {
                                    charSequenceArr[i] = playlistSync.mediaList.get(i).title;
                                }
                            }
                        }
                        if (charSequenceArr != null) {
                            YouTubePlayerController youTubePlayerController2 = AppController.instance.youTubePlayerController;
                            // The currently playing entry is pre-checked; a local controller falls
                            // back to index 0.
                            int currentIndex = !youTubePlayerController2.isLocal && youTubePlayerController2.playlist != null ? youTubePlayerController2.playlist.currentIndex : 0;
                            AlertDialog.Builder builder = new AlertDialog.Builder(AudienceFragment.this.getContext());
                            builder.setSingleChoiceItems(charSequenceArr, currentIndex, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    YouTubePlayerController controller = AppController.instance.youTubePlayerController;
                                    if (!controller.isLocal) {
                                        PlaylistSync playlist = controller.playlist;
                                        if (playlist != null) {
                                            // Before switching, it resets the stored position of
                                            // the entry being left. Any exception there is
                                            // swallowed, and PlaySelectedTask is still posted to
                                            // the main looper, which plays whatever currentIndex
                                            // now holds.
                                            if (i < playlist.mediaList.size()) {
                                                PlaylistSync current = controller.playlist;
                                                try {
                                                    if (i < current.mediaList.size()) {
                                                        current.currentMedia().position = 0;
                                                        current.currentIndex = i;
                                                    }
                                                } catch (Exception e) {
                                                }
                                                new Handler(Looper.getMainLooper()).post(new PlaySelectedTask(controller));
                                            }
                                        }
                                    }
                                    // Any pick closes the dialog, including a pick the bounds
                                    // check rejected.
                                    dialogInterface.cancel();
                                }
                            });
                            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                            builder.create();
                            builder.show();
                        }
                    }
                });
                // Assumes the controller's playerView is a VideoFragment; the cast fails for any
                // other PlayerView. togglePlayback runs only when the embedded YtFragment exists.
                holder.playButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        PlayerView playerView = AppController.instance.youTubePlayerController.playerView;
                        if (playerView != null) {
                            VideoFragment playerFragment = (VideoFragment) playerView;
                            if (AppController.DEBUG) {
                                Log.d("WYTPLAYERLOG", "playVideo()");
                            }
                            YtFragment ytFragment = playerFragment.youtubePlayer;
                            if (ytFragment != null) {
                                ytFragment.togglePlayback();
                            }
                        }
                    }
                });
                holder.nextButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        AppController.instance.youTubePlayerController.playNext();
                    }
                });
                // Mirrors the playlist-dialog selection: it resets the current entry's position,
                // steps back one, and posts PlayPreviousTask. It does nothing at index 0 or for a
                // local controller.
                holder.prevButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        YouTubePlayerController controller = AppController.instance.youTubePlayerController;
                        boolean canGoBack = !controller.isLocal && controller.playlist != null && controller.playlist.currentIndex > 0;
                        if (canGoBack) {
                            PlaylistSync playlist = controller.playlist;
                            try {
                                if (playlist.currentIndex > 0) {
                                    playlist.currentMedia().position = 0;
                                    playlist.currentIndex--;
                                }
                            } catch (Exception e) {
                            }
                            new Handler(Looper.getMainLooper()).post(new PlayPreviousTask(controller));
                        }
                    }
                });
                holder.pauseButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        AppController.instance.youTubePlayerController.pauseVideo();
                    }
                });
                // The mute script is posted only once the player's web view exists, but isReady is
                // set true in every case, so the mute/unmute icon flips even when no mute was
                // sent.
                holder.muteButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        YouTubePlayerController controller = AppController.instance.youTubePlayerController;
                        PlayerView playerView = controller.playerView;
                        if (playerView != null) {
                            YtFragment ytFragment = ((VideoFragment) playerView).youtubePlayer;
                            if (ytFragment != null && ytFragment.webView != null) {
                                new Handler(Looper.getMainLooper()).post(new MuteTask(ytFragment));
                            }
                        }
                        controller.isReady = true;
                    }
                });
                // Counterpart of the mute handler: UnmuteTask is posted only when the web view
                // exists, and isReady is cleared unconditionally.
                holder.unmuteButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        YouTubePlayerController controller = AppController.instance.youTubePlayerController;
                        PlayerView playerView = controller.playerView;
                        if (playerView != null) {
                            YtFragment ytFragment = ((VideoFragment) playerView).youtubePlayer;
                            if (ytFragment != null && ytFragment.webView != null) {
                                new Handler(Looper.getMainLooper()).post(new UnmuteTask(ytFragment));
                            }
                        }
                        controller.isReady = false;
                    }
                });
                // Forward and backward seeks are posted to the main looper and are skipped while
                // the player or its web view is absent.
                holder.forwardButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        PlayerView playerView = AppController.instance.youTubePlayerController.playerView;
                        if (playerView != null) {
                            YtFragment ytFragment = ((VideoFragment) playerView).youtubePlayer;
                            if (ytFragment != null && ytFragment.webView != null) {
                                new Handler(Looper.getMainLooper()).post(new ForwardRunnable(ytFragment));
                            }
                        }
                    }
                });
                holder.backwardButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        PlayerView playerView = AppController.instance.youTubePlayerController.playerView;
                        if (playerView != null) {
                            YtFragment ytFragment = ((VideoFragment) playerView).youtubePlayer;
                            if (ytFragment != null && ytFragment.webView != null) {
                                new Handler(Looper.getMainLooper()).post(new BackwardRunnable(ytFragment));
                            }
                        }
                    }
                });
                // In repeat mode every transport button except mute/unmute is hidden again,
                // overriding the choices made above.
                if (AppController.instance.youTubePlayerController.isRepeat()) {
                    holder.playlistButton.setVisibility(View.GONE);
                    holder.playButton.setVisibility(View.GONE);
                    holder.pauseButton.setVisibility(View.GONE);
                    holder.nextButton.setVisibility(View.GONE);
                    holder.prevButton.setVisibility(View.GONE);
                    holder.forwardButton.setVisibility(View.GONE);
                    holder.backwardButton.setVisibility(View.GONE);
                }
            } else if (item.unread && !item.key.equalsIgnoreCase(AppController.instance.getOwnNick())) {
                holder.volumeView.setVisibility(View.VISIBLE);
                AppController volumeController = AppController.instance;
                String volumeKey = item.key;
                long volumeOrder = item.order;
                // a stored volume only applies while the participant keeps the same order
                holder.volume.setProgress(volumeController.userVolumes.containsKey(volumeKey) && volumeController.userVolumes.get(volumeKey).order == volumeOrder
                        ? volumeController.userVolumes.get(volumeKey).volume : volumeController.settings.defaultVolume);
                // Called explicitly because setProgress runs before this row's listener is
                // attached below.
                AudienceFragment.updateThumbTint(AudienceFragment.this, holder.volume, holder.volume.getProgress());
            } else if (item.unread && item.key.equalsIgnoreCase(AppController.instance.getOwnNick())) {
                holder.micVolumeView.setVisibility(View.VISIBLE);
                // While the controller reports the mic muted, the slider is forced to 0 and
                // disabled and the thumb tint is left unchanged.
                if (AppController.instance.micMuted) {
                    holder.micVolume.setProgress(0);
                    holder.micVolume.setEnabled(false);
                    holder.micOn.setVisibility(View.GONE);
                    holder.micOff.setVisibility(View.VISIBLE);
                } else {
                    holder.micVolume.setEnabled(true);
                    holder.micVolume.setProgress(AppController.instance.micVolume);
                    AudienceFragment.updateThumbTint(AudienceFragment.this, holder.micVolume, holder.micVolume.getProgress());
                    if (AudienceFragment.this.micMuted) {
                        holder.micOn.setVisibility(View.GONE);
                        holder.micOff.setVisibility(View.VISIBLE);
                    } else {
                        holder.micOn.setVisibility(View.VISIBLE);
                        holder.micOff.setVisibility(View.GONE);
                    }
                }
            }
            // A new listener is attached on every bind so it captures this row's item. The
            // setProgress calls above may reach the previous listener, but with fromUser false
            // that only retints. Only user drags call setVolume.
            holder.volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        AppController.instance.setVolume(item.key, progress, item.order);
                    }
                    AudienceFragment.updateThumbTint(AudienceFragment.this, seekBar, progress);
                }
            });
            holder.volume.setFocusable(false);
            // Same pattern for the mic slider; only user drags reach setMicVolume, keyed by no
            // participant.
            holder.micVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        AppController.instance.setMicVolume(progress);
                    }
                    AudienceFragment.updateThumbTint(AudienceFragment.this, seekBar, progress);
                }
            });
            holder.micVolume.setFocusable(false);
            // Rows with none of the four media flags get the private-chat controls and the options
            // button instead.
            if (!(item.selected || item.visible || item.unread || item.muted)) {
                // Private chat is offered only for hidden rows other than the user's own; both the
                // button and the badge open it through host.setLabel.
                if (item.hidden && !item.key.equalsIgnoreCase(AppController.instance.getOwnNick())) {
                    holder.privateChatButton.setVisibility(View.VISIBLE);
                    holder.privateChatButton.setColorFilter(AppController.getColor(AudienceFragment.this.getActivity(), R.color.editTextHintColorLight));
                    holder.privateChatButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            AudienceFragment.this.host.setLabel(item.key, false);
                        }
                    });
                    holder.privateMessageBadge.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            AudienceFragment.this.host.setLabel(item.key, false);
                        }
                    });
                    // The badge appears only for a positive count and is capped: 42 shows "42",
                    // while 100 or 150 shows "99+".
                    if (item.count > 0) {
                        holder.privateMessageBadge.setVisibility(View.VISIBLE);
                        int i = item.count;
                        holder.privateMessageBadgeText.setText(String.format(Locale.ENGLISH, "%d%s", new Object[]{Integer.valueOf(i < 100 ? i : 99), i >= 100 ? "+" : ""}));
                    }
                }
                // Moderators, and everyone in collaboration mode, get the options menu for rows
                // other than their own.
                if ((AppController.instance.canModerate() || AppController.instance.isCollabMode()) && !AppController.instance.getOwnNick().equalsIgnoreCase(item.key)) {
                    holder.optionsButton.setVisibility(View.VISIBLE);
                    holder.optionsButton.setOnClickListener(new MemberOptionsClickListener(this, item));
                }
            }
            // At most one badge is shown, with owner before admin before chat admin. A moderator
            // also sees the admin badge for names listed in the current room's operations.
            holder.ownerBadge.setVisibility(View.GONE);
            holder.adminBadge.setVisibility(View.GONE);
            holder.chatAdminBadge.setVisibility(View.GONE);
            if (AppController.instance.isOwnerName(item.key)) {
                holder.ownerBadge.setVisibility(View.VISIBLE);
            } else if (AppController.instance.isAdminName(item.key)) {
                holder.adminBadge.setVisibility(View.VISIBLE);
            } else if (AppController.instance.isChatAdminName(item.key)) {
                holder.chatAdminBadge.setVisibility(View.VISIBLE);
            } else if (AppController.instance.canModerate()) {
                AppController topicController = AppController.instance;
                topic = topicController.roomDataCache.getRoom(topicController.channelName);
                if (topic != null && topic.operations.contains(item.key)) {
                    holder.adminBadge.setVisibility(View.VISIBLE);
                }
            }
            // The section header is drawn only on a section's first row, and the top margin above
            // it is dropped at position 0.
            if (item.expanded) {
                if (position == 0) {
                    holder.margin.setVisibility(View.GONE);
                } else {
                    holder.margin.setVisibility(View.VISIBLE);
                }
                holder.titleText.setText(item.tag);
                holder.header.setVisibility(View.VISIBLE);
                holder.header.setClickable(true);
            } else {
                holder.header.setVisibility(View.GONE);
            }
            // Clears the previous image first so a recycled row never briefly shows another
            // person's avatar.
            holder.icon.setImageURI(Uri.EMPTY);
            // The synthetic all-cameras row uses a camera icon padded by 12dp, for example 36px at
            // density 3.0. Its display name replaces the key, every badge and the options button
            // are hidden, and it is highlighted while loading.
            if (item.key.equalsIgnoreCase("**all-cam-id**")) {
                holder.icon.setImageResource(R.drawable.ic_video_on_36dp);
                float f = AudienceFragment.this.getResources().getDisplayMetrics().density;
                int i = (int) (f * 12.0f);
                holder.icon.setPadding(i, i, i, i);
                holder.listText.setText(item.displayName);
                holder.optionsButton.setVisibility(View.GONE);
                holder.adminBadge.setVisibility(View.GONE);
                holder.chatAdminBadge.setVisibility(View.GONE);
                holder.ownerBadge.setVisibility(View.GONE);
                holder.privateMessageBadge.setVisibility(View.GONE);
                if (item.loading) {
                    holder.baseView.setBackgroundColor(AppController.getColor(AudienceFragment.this.getContext(), R.color.cell_selected_bg));
                } else {
                    holder.baseView.setBackgroundColor(16777215);
                }
            } else {
                holder.icon.setPadding(0, 0, 0, 0);
                SimpleDraweeView simpleDraweeView = holder.icon;
                // The avatar URL is built from the nick with its device suffix stripped and
                // lowercased.
                nick = app.call.audio.AppSettings.stripDeviceSuffix(item.key);
                simpleDraweeView.setImageURI(Uri.parse(AppController.instance.settings.getUserAvatarThumbUrl(nick.toLowerCase())));
            }
            // Label clicks select rows that carry media, or the all-cameras row. Otherwise they
            // open private chat when messages are waiting, or show the bare nick as a toast.
            holder.listText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (item.key.equalsIgnoreCase("**all-cam-id**") || item.selected || item.visible || item.unread) {
                        AudienceFragment.handleItemClick(AudienceFragment.this, position, false, false);
                    } else if (item.count > 0) {
                        AudienceFragment.this.host.setLabel(item.key, false);
                    } else {
                        AudienceFragment.this.host.showToast(app.call.audio.AppSettings.stripDeviceSuffix(item.key));
                    }
                }
            });
            // The icon shows the nick as a toast, except on the player row.
            holder.icon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (!item.starred) {
                        AudienceFragment.this.host.showToast(app.call.audio.AppSettings.stripDeviceSuffix(item.key));
                    }
                }
            });
            holder.icon.setFocusable(false);
            return convertView;
        }
    }

    /**
     * Cached child views of one row, stored as the row view's tag so recycled rows skip the
     * findViewById calls.
     */
    public static class ViewHolder {
        public View baseView;
        public ImageButton cameraActiveButton;
        public ImageButton mediaRequestButton;
        public ImageButton removeCollabButton;
        public View micVolumeView;
        public ViewGroup header;
        public ImageView adminBadge;
        public ImageView ownerBadge;
        public ImageView chatAdminBadge;
        public View volumeView;
        public TextView titleText;
        public ImageButton pauseButton;
        public ImageButton muteButton;
        public View micOn;
        public View micOff;
        public ViewGroup margin;
        public ProgressBar loadingIndicator;
        public ImageButton nextButton;
        public View privateMessageBadge;
        public ImageButton privateChatButton;
        public ImageButton playlistButton;
        public ImageButton playButton;
        public TextView privateMessageBadgeText;
        public TextView listText;
        public View playerView;
        public ImageButton optionsButton;
        public SeekBar volume;
        public SimpleDraweeView icon;
        public ImageButton prevButton;
        public ImageButton cameraButton;
        public ImageButton forwardButton;
        public ImageButton appSharingActiveButton;
        public ImageButton backwardButton;
        public ImageButton unmuteButton;
        public SeekBar micVolume;
        public ImageButton appSharingButton;

        public ViewHolder() {
        }
    }

    /**
     * Throws ClassCastException if the activity does not implement ActivityCallbacks. Registering
     * as the player listener replaces whatever listener the shared controller had.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.host = (ActivityCallbacks) getActivity();
        this.normalTint = ColorStateList.valueOf(AppController.getColor(getContext(), R.color.accentColor));
        this.warnTint = ColorStateList.valueOf(-65536);
        AppController.instance.youTubePlayerController.listener = this;
    }

    /**
     * Rebuilds items from copies of the three lists, so the callers' lists are not changed, but
     * their item objects are, through expanded, tag and loading. The result is: the optional
     * all-cameras row, then the player row and users, then requests not already listed, then
     * admins. Nothing happens while the fragment is detached.
     */
    public void updateItems(List<ChannelListItem> items, List<ChannelListItem> requests, List<ChannelListItem> admins) {
        if (this.attached) {
            List<ChannelListItem> users0 = new ArrayList(items);
            List<ChannelListItem> requests0 = new ArrayList(requests);
            List<ChannelListItem> admins0 = new ArrayList(admins);
            ChannelListItem starred = null;
            // Only the first starred user is removed; the player row is rebuilt from the playlist
            // instead.
            if (!users0.isEmpty()) {
                for (ChannelListItem item : users0) {
                    if (item.starred) {
                        starred = item;
                        break;
                    }
                }
                if (starred != null) {
                    users0.remove(starred);
                }
            }
            this.items.clear();
            AppController controller = AppController.instance;
            if (controller.youTubePlayerController.isPlayable()) {
                YouTubePlayerController youtubeController = controller.youTubePlayerController;
                PlaylistSync playlist;
                ChannelListItem playerItem;
                // the player row is rebuilt from the playlist's current entry
                if (!youtubeController.isLocal && (playlist = youtubeController.playlist) != null && playlist.currentMedia() != null && youtubeController.playlist.autoplay) {
                    String url = youtubeController.playlist.currentMedia().url;
                    playerItem = new ChannelListItem(url);
                    playerItem.displayName = url;
                    playerItem.unread = true;
                    playerItem.starred = true;
                    playerItem.order = -2;
                } else {
                    playerItem = null;
                }
                // The player row goes first among users, and is skipped when users0 already
                // contains an equal item.
                if (playerItem != null && !users0.contains(playerItem)) {
                    users0.add(0, playerItem);
                }
            }
            // Expanded flags are cleared on every user first because item objects persist across
            // calls; only the section's first row gets the transmitting title.
            if (users0.size() > 0) {
                for (ChannelListItem item22 : users0) {
                    item22.expanded = false;
                }
                users0.get(0).expanded = true;
                users0.get(0).tag = getString(R.string.transmitting);
            }
            this.items.addAll(users0);
            // Each selected flag and each unread flag counts once, so a single user who is both
            // counts 2. The player row, being unread, counts 1. Requests and admins are never
            // counted.
            int transmitting = 0;
            for (ChannelListItem item : users0) {
                if (item.selected) {
                    transmitting++;
                }
                if (item.unread) {
                    transmitting++;
                }
            }
            if (AppController.instance.isCollabMode() || AppController.instance.isChannelMode()) {
                // Iterates over a second copy so requests0 can be changed during the loop.
                // Requests whose key already appears among the listed users are dropped, with case
                // ignored.
                Iterator<ChannelListItem> copyIt = new ArrayList(requests0).iterator();
                while (copyIt.hasNext()) {
                    ChannelListItem request = copyIt.next();
                    String name = request.key;
                    Iterator requestsIt = this.items.iterator();
                    ChannelListItem item3 = null;
                    while (requestsIt.hasNext()) {
                        ChannelListItem member = (ChannelListItem) requestsIt.next();
                        if (member.key.toLowerCase().equals(name.toLowerCase())) {
                            item3 = member;
                            break;
                        }
                    }
                    if (item3 != null) {
                        requests0.remove(request);
                    }
                }
                if (requests0.size() > 0) {
                    for (ChannelListItem request2 : requests0) {
                        request2.expanded = false;
                    }
                    requests0.get(0).expanded = true;
                    requests0.get(0).tag = getString(R.string.requesting_collaboration);
                }
                this.items.addAll(requests0);
            }
            // The admin section title depends on call state: users on call, users on channel if
            // channelItems is not empty, else channel admins. Any exception is discarded and the
            // list is still published.
            try {
                if (admins0.size() > 0) {
                    for (ChannelListItem admin2 : admins0) {
                        admin2.expanded = false;
                    }
                    admins0.get(0).expanded = true;
                    if (AppController.instance.isInCall()) {
                        admins0.get(0).tag = getString(R.string.users_on_call);
                    } else if (!AppController.instance.channelItems.isEmpty()) {
                        admins0.get(0).tag = getString(R.string.users_on_channel);
                    } else {
                        admins0.get(0).tag = getString(R.string.channel_admins);
                    }
                }
                this.items.addAll(admins0);
            } catch (Exception e) {
            }
            // With a count above 1, for example one user both selected and unread, an all-cameras
            // row is added at the very top unless the user is restricted. It starts loading when
            // the host count is 0.
            if (transmitting > 1 && !AppController.instance.isRestricted()) {
                ChannelListItem all = new ChannelListItem("**all-cam-id**");
                all.displayName = getString(R.string.view_all_cameras);
                if (this.host != null) {
                    if (this.host.getCount() == 0) {
                        all.loading = true;
                    } else {
                        all.loading = false;
                    }
                }
                this.items.add(0, all);
            }
            // The adapter reads items directly, so this call must follow every change to the list.
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDetach() {
        // Tells the host to finish loading before detaching; any failure, including a context that
        // is not ActivityCallbacks, is ignored.
        try {
            if (getContext() != null) {
                ((ActivityCallbacks) getContext()).finishLoad();
            }
        } catch (Exception e) {
        }
        super.onDetach();
        // Cleared after super.onDetach, so updateItems calls from then on are ignored.
        this.attached = false;
    }

    @Override
    public void onAttach(Context activity) {
        // Registers this fragment as the activity's request handler, which requires the context to
        // implement ActivityCallbacks, then allows updateItems to run.
        super.onAttach(activity);
        ((ActivityCallbacks) activity).setRequestHandler(this);
        this.attached = true;
    }

    /**
     * Maps a row to a host position. The user's own row gives -1, a host whose getIndex is not 1
     * gets item.order, and otherwise 0.
     */
    public final void selectItem(final ChannelListItem item) {
        if (item.key.equalsIgnoreCase(AppController.instance.getOwnNick())) {
            this.host.setPosition(-1);
        } else if (this.host.getIndex() != 1) {
            this.host.setPosition(item.order);
        } else {
            this.host.setPosition(0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle icicle) {
        // Items are cleared on every view creation, so the list stays empty until the next
        // updateItems call.
        View view = layoutInflater.inflate(R.layout.fragment_audience_list, container, false);
        this.items.clear();
        this.listView = (ListView) view.findViewById(R.id.list_view);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // A plain row tap is handled like a label tap, with neither the sharing nor the camera
            // flag.
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                AudienceFragment.handleItemClick(AudienceFragment.this, position, false, false);
            }
        });
        return view;
    }

    /**
     * Progress above 80 uses warnTint; for example 80 stays normal and 81 turns to the warning
     * tint. Before API 21 the thumb drawable is wrapped with DrawableCompat, tinted and set back
     * on the slider.
     */
    public static void updateThumbTint(AudienceFragment instance, SeekBar sk, int progress) {
        if (Build.VERSION.SDK_INT >= 21) {
            sk.setThumbTintList(progress > 80 ? instance.warnTint : instance.normalTint);
            return;
        }
        Drawable wrappedDrawable = androidx.core.graphics.drawable.DrawableCompat.wrap(sk.getThumb());
        androidx.core.graphics.drawable.DrawableCompat.setTintList(wrappedDrawable, progress > 80 ? instance.warnTint : instance.normalTint);
        sk.setThumb(wrappedDrawable);
    }

    /**
     * Ignores every click while any media request is pending or the player is playable. For
     * example, a camera click on a row that is only unread skips every early return and reaches
     * selectItem, which calls host.setPosition(item.order).
     */
    public static void handleItemClick(AudienceFragment instance, int position, boolean isSharing, boolean isCamera) {
        if (!AppController.instance.mediaRequests.isEmpty() || AppController.instance.youTubePlayerController.isPlayable()) {
            return;
        }
        Log.d("ChannelConferenceFrag", "btnCameraClicked " + position);
        // The position indexes the current items list, so a list rebuilt since the row was drawn
        // may give a different item.
        ChannelListItem item = instance.items.get(position);
        // A row with no media flags can only affect the all-cameras row. Tapping that row asks for
        // position 0 and marks it loading. Tapping any other such row clears its loading flag. If
        // there is no all-cameras row, nothing happens.
        if (!(item.selected || item.visible || item.unread || item.muted)) {
            // rows without media only toggle the "all cameras" entry
            if (item.key.equalsIgnoreCase("**all-cam-id**")) {
                instance.host.setPosition(0);
                instance.items.get(0).loading = true;
            } else if (instance.items.get(0).key.equalsIgnoreCase("**all-cam-id**")) {
                instance.items.get(0).loading = false;
            } else {
                return;
            }
            instance.adapter.notifyDataSetChanged();
        } else if (!AppController.instance.isRestricted()) {
            // A plain tap on a row both selected and unread first moves the host to item.level.
            // Only when the host is already there does it fall through to selectItem.
            if (item.selected && item.unread && !isSharing && !isCamera) {
                if (instance.host.getCount() != item.level) {
                    instance.host.setPosition(item.level);
                    return;
                }
            } else if (item.selected || isSharing) {
                if (instance.host.getCount() != item.level && !isCamera) {
                    instance.host.setPosition(item.level);
                    return;
                } else if (!isCamera) {
                    return;
                }
            } else if (!item.unread && !isCamera) {
                return;
            }
            instance.selectItem(item);
        }
    }
}
