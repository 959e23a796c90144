package app.chat.attachment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.ActivityCallbacks;
import app.model.ChatMessage;
import app.model.ChatMessage.ChatItemHolder;
import app.call.audio.AppController;
import app.util.AudioPlayer.PlayerListener;
import app.util.FileUtils;
import tv.ip.mano.R;
import tv.ip.permission.PermissionListener;

/**
 * Audio chat attachment: shows an audio message with download, play/pause and progress views.
 */
public class AudioChatAttachment extends BaseChatAttachment {

    /**
     * Holder waiting for the read permission before its playback is handled.
     */
    public ChatItemHolder pendingViewHolder;

    /**
     * Playback callbacks taken from the activity callbacks (null when none were given).
     */
    public PlayerListener player;

    /**
     * Application context used for inflation and resources.
     */
    public Context context2;

    /**
     * Download permission listener: once granted, starts the media download and shows its progress.
     */
    public PermissionListener downloadPermissionListener = new PermissionListener() {

        @Override
        public void onPermissionGranted() {
            // The download starts before any view change, so a failure in the view updates below
            // cannot stop it.
            AppController.instance.downloadMedia(message);

            // switch the item to download mode
            try {

                // Errors while switching the views are ignored.
                holder.buttonPlay.setVisibility(View.GONE);
                holder.viewPlayer.setVisibility(View.VISIBLE);

            } catch (Exception ignored) {
            }
        }

        @Override
        public void onPermissionDenied(ArrayList<String> permissions) { /* do nothing */ }
    };

    /**
     * Play permission listener: once granted, handles playback for the pending holder.
     */
    public PermissionListener playPermissionListener = new PermissionListener() {

        @Override
        public void onPermissionGranted() {

            // pendingViewHolder is set by the play button click just before the permission
            // request. The null check covers a grant without such a click.
            if (pendingViewHolder != null) {
                handlePlayback(pendingViewHolder);
            }
        }

        @Override
        public void onPermissionDenied(ArrayList<String> permissions) { /* do nothing */ }
    };

    /**
     * Reuses the tagged holder of the given view when all of its views are present, otherwise
     * creates a new view, then binds the message to it.
     *
     * @param position item position.
     * @param convertView item view.
     * @param parent item parent view.
     *
     * @return view paired with current item.
     */
    @Override
    @SuppressLint("DefaultLocale")
    public View createView2(final int position, View convertView, ViewGroup parent) {

        // initialize view key elements if first creation
        View view = ((convertView == null) || (convertView.getTag() == null) ?
                createView3() :
                (holder = (ChatItemHolder) convertView.getTag()) == null ?
                        createView3() :
                        (message.isSent() && ((holder.textDate == null) || (holder.imageAvatar == null) || (holder.imageThumb == null) ||
                                (holder.imageStatus == null) || (holder.imageIcon == null) || (holder.imagePreview == null) ||
                                (holder.viewPlayer == null))) ||
                                (!message.isSent() && ((holder.textSubtitle == null) || (holder.viewDivider == null) ||
                                        (holder.buttonPlay == null) || (holder.viewPlayer == null))) ?
                                createView3() :
                                ((!message.isSent() && (holder.viewRoot == null)) || ((holder.bubbleView == null) ||
                                        (holder.textStatus == null) || (holder.textTitle == null) ||
                                        (holder.buttonMore == null) || (holder.seekBar == null) ||
                                        (holder.photoView == null) || (holder.textDuration == null) ||
                                        (holder.viewBackground == null) || (holder.viewBubble == null) ||
                                        (holder.textSize == null) || (holder.textTime == null) ||
                                        (holder.viewContainer == null) || (holder.viewContent == null))) ?
                                        createView3() :
                                        convertView);

        if (AppController.DEBUG)
        Log.d("CHATREFACTORLOG", "AudioChatAttachment: " + ((convertView != null) && (convertView.getTag() != null) ? "getTag()" : "createView()"));

        // recorded or streamed audio shows the sender avatar, other audio shows an icon and the file size
        if (message.mediaRecorded || (message.optionalText1 != null) && message.optionalText1.equalsIgnoreCase("stream")) {
            // holder now refers either to the reused tagged holder or to the one createView3 just
            // made.
            holder.photoView.setVisibility(View.VISIBLE);
            holder.photoView.setImageURI(Uri.parse(AppController.instance.settings.getUserAvatarUrl(message.sender)));
            holder.viewBackground.setVisibility(View.VISIBLE);
            holder.viewBubble.setVisibility(View.GONE);
        } else {
            holder.photoView.setVisibility(View.GONE);
            holder.viewBackground.setVisibility(View.GONE);
            holder.viewBubble.setVisibility(View.VISIBLE);
            holder.textSize.setText(FileUtils.formatSize(message.mediaSize));
        }

        // format total media length as mm:ss
        final ChatItemHolder itemHolder = holder;
        // Whole minutes, then the remaining seconds. Example: 125 s gives 2 and 125 - 120 = 5,
        // shown "02:05". Durations of 100 minutes or more print more than two minute digits, e.g.
        // 6000 s gives "100:00".
        holder.textDuration.setText(String.format("%02d:%02d",
                TimeUnit.SECONDS.toMinutes(message.mediaDuration),
                TimeUnit.SECONDS.toSeconds(message.mediaDuration) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(message.mediaDuration))));

        // received media that is not downloaded yet (and is not a stream with a known uri)
        if (!message.isSent() && !message.mediaDownloaded && ((message.optionalText1 == null) ||
                !message.optionalText1.equalsIgnoreCase("stream") || (message.mediaUri == null))) {

            // A recycled view may still be bound to another message, so the player is given this
            // item's views.
            if (player.getAudioPlayer() != null) player.getAudioPlayer().rebindViews(message,
                    holder.seekBar, holder.buttonMore, holder.textDuration);

            // Removes a play listener that a reused view may carry from an earlier message.
            holder.buttonMore.setOnClickListener(null);
            holder.viewDivider.setVisibility(View.VISIBLE);
            holder.buttonMore.setVisibility(View.GONE);
            holder.viewPlayer.setVisibility(View.GONE);
            holder.buttonPlay.setVisibility(View.VISIBLE);
            holder.seekBar.setEnabled(false);
            holder.seekBar.setActivated(false);

            // show the progress if the download is already running
            if (AppController.instance.isDownloading(message.sequence)) {
                // A download that is already running shows its progress instead of the download
                // button.
                holder.buttonPlay.setVisibility(View.GONE);
                holder.viewPlayer.setVisibility(View.VISIBLE);

            } else {

                // download after the write permission is granted
                holder.buttonPlay.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        // The permission listener starts the download only after
                        // WRITE_EXTERNAL_STORAGE is granted.
                        requestPermissions(downloadPermissionListener, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                });
            }

        } else {
            // Sent messages with status 2 keep playback disabled.
            if (message.isSent() && (message.status == 2)) {
                // show the progress view and disable playback
                if (holder.viewDivider != null) {
                    // createView3 looks up viewDivider and buttonPlay only for the received
                    // layout, hence the null checks.
                    holder.viewDivider.setVisibility(View.GONE);
                }
                if (holder.viewPlayer != null) {
                    holder.viewPlayer.setVisibility(View.VISIBLE);
                }
                holder.buttonMore.setVisibility(View.GONE);
                holder.seekBar.setEnabled(false);
                holder.seekBar.setActivated(false);

            }else {

                if (holder.viewDivider != null) {
                    holder.viewDivider.setVisibility(View.GONE);
                }
                if (holder.viewPlayer != null) {
                    holder.viewPlayer.setVisibility(View.GONE);
                }
                if (holder.buttonPlay != null) {
                    holder.buttonPlay.setVisibility(View.GONE);
                }
                holder.buttonMore.setVisibility(View.VISIBLE);
                holder.seekBar.setEnabled(true);
                holder.seekBar.setActivated(true);

                // enable play/pause handling
                holder.buttonMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The permission listener takes no argument, so the holder to play is kept
                        // in a field until the grant arrives.
                        pendingViewHolder = itemHolder;
                        requestPermissions(playPermissionListener, Manifest.permission.READ_EXTERNAL_STORAGE);
                    }
                });


                // When a player exists, it updates the seek bar and button itself. Otherwise the
                // saved position in extraCount and a play icon are shown.
                if (player.getAudioPlayer() != null) {

                    // bind the player to this item's views
                    player.getAudioPlayer().rebindViews(message, holder.seekBar, holder.buttonMore, holder.textDuration);

                } else {
                    // restore the saved progress
                    holder.seekBar.setProgress(message.extraCount);

                    // reset the play button
                    holder.buttonMore.setImageDrawable(ContextCompat.getDrawable(context2, R.drawable.ic_play_36dp));
                }
            }
        }

        if (!message.isSent()) {

            // set item background color filter
            if ((holder.bubbleView != null) && (holder.viewRoot != null)) {
                // Notice messages use the own colour filter; all other received messages use the
                // other filter.
                if (message.notice) holder.bubbleView.getBackground().setColorFilter(AppController.instance.settings.ownColorFilter);
                else holder.bubbleView.getBackground().setColorFilter(AppController.instance.settings.otherColorFilter);
            }
        }

        // make the controls non-focusable so that the list item still receives clicks
        if (holder.seekBar != null) { holder.seekBar.setFocusable(false); }
        if (holder.buttonMore != null) { holder.buttonMore.setFocusable(false); }
        if (holder.buttonPlay != null) { holder.buttonPlay.setFocusable(false); }
        if (holder.textSubtitle != null) { holder.textSubtitle.setFocusable(false); }

        // bind common items and return view
        bindCommon(position, view, parent);
        // Common bindings run last, after the holder views for this message are set up.
        return view;
    }

    /**
     * Handles a play button click according to the playback state (0 stopped, 1 paused, 2 playing).
     * @param holder chat item holder.
     */
    public final void handlePlayback(ChatItemHolder holder) {

        // extraIndex holds the playback state. Values other than 0, 1 and 2 do nothing.
        switch (message.extraIndex) {

            case 0:
                Log.d("LOGAUDIOPLAYER2", "MEDIA_STOP");
                // State 0 is left unchanged here; the player callback receives it as is.
                player.onItemPaused(message, holder);
                break;

            case 1:
                Log.d("LOGAUDIOPLAYER2", "MEDIA_PLAY");
                // The new state is stored before the callback, so the player sees it.
                message.extraIndex = 2;
                player.onItemPlaying(message, holder);
                break;

            case 2:
                Log.d("LOGAUDIOPLAYER2", "MEDIA_PAUSE");
                message.extraIndex = 1;
                player.onItemStateChanged(message, holder);
                break;
        }
    }


    /**
     * Inflates the sent or received layout, fills a new holder with its views and tags the view
     * with it.
     *
     * @return the inflated view.
     */
    public final View createView3() {

        holder = new ChatItemHolder();
        // context2 must be an Activity, or this cast throws. With a null parent, the layout params
        // of the inflated root are not applied.
        View view = message.isSent()?
                ((Activity) context2).getLayoutInflater().inflate(R.layout.chat_item_audio_sent, null) :
                ((Activity) context2).getLayoutInflater().inflate(R.layout.chat_item_audio_received, null);
        if (message.isSent()) {

            // The reuse check in createView2 tests these same sent-only fields.
            holder.textDate = view.findViewById(R.id.txt_status);
            holder.imageAvatar = view.findViewById(R.id.icon_status_sending);
            holder.imageThumb = view.findViewById(R.id.icon_status_srv_rcv);
            holder.imageStatus = view.findViewById(R.id.icon_status_cli_rcv);
            holder.imageIcon = view.findViewById(R.id.icon_status_read);
            holder.imagePreview = view.findViewById(R.id.icon_failed);
            holder.viewPlayer = view.findViewById(R.id.upload_progress);

        } else {

            // The reuse check in createView2 tests these same received-only fields.
            holder.textSubtitle = view.findViewById(R.id.txt_name);
            holder.viewDivider = view.findViewById(R.id.download_view);
            holder.buttonPlay = view.findViewById(R.id.btn_download);
            // viewPlayer holds the upload progress for sent items and the download progress for
            // received ones.
            holder.viewPlayer = view.findViewById(R.id.download_progress);
        }

        holder.viewRoot = view.findViewById(R.id.parent_chat_balloon);
        holder.bubbleView = view.findViewById(R.id.chat_balloon);
        holder.textStatus = view.findViewById(R.id.txt_date);
        holder.textTitle = view.findViewById(R.id.date_header);
        holder.buttonMore = view.findViewById(R.id.btn_play);
        holder.seekBar = view.findViewById(R.id.player_progress);
        holder.photoView = view.findViewById(R.id.avatar);
        holder.textDuration = view.findViewById(R.id.txt_duration);
        holder.viewBackground = view.findViewById(R.id.avatar_view);
        holder.viewBubble = view.findViewById(R.id.icon_view);
        holder.textSize = view.findViewById(R.id.txt_file_size);
        holder.textTime = view.findViewById(R.id.txt_message);
        holder.viewContainer = view.findViewById(R.id.selection_view);
        holder.viewContent = view.findViewById(R.id.llab);

        // tag holder to view for reuse
        view.setTag(holder);

        // return view
        return view;
    }

    /**
     * Audio attachment constructor.
     *
     * @param context context.
     * @param listener activity callbacks listener.
     * @param message message being loaded.
     */
    public AudioChatAttachment(Context context, ActivityCallbacks listener, ChatMessage message) {

        super(context, listener, message);
        this.context2 = context;
        // Without a listener, player stays null.
        if (listener != null) this.player = listener.getAdapter();
    }

    /**
     * Get notification text.
     * @return music note followed by the audio notification text.
     */
    @Override
    public String isDeletable() {
        return "\uD83C\uDFB5 " + context2.getString(R.string.notification_audio);
    }

    /**
     * Method always valid.
     * @return true.
     */
    @Override
    public boolean isValid() {
        return true;
    }

    /**
     * Generates JSON representation of this object.
     * @return generated JSON object.
     */
    @Override
    public JSONObject toJson() throws JSONException {

        JSONObject o = new JSONObject();
        // The audio is sent as a text message whose body is toText().
        o.put("type", "text");
        // Server time is used rather than the device clock.
        o.put("sent", AppController.instance.getServerTime());
		o.put("file_id", message.fileId);
        o.put("text", toText());

        if (message.isGroup) { // group messages target the group and need no confirmation
            o.put("target_group", message.targetUser);
            o.put("no_confirm", true);
        } else o.put("target", message.targetUser);

        o.put("read_once", true); // set this media as read once
        return o;
    }

    /**
     * Get serialized representation of this object.
     *
     * @return {@code audio= file duration[ 1]}, where the trailing {@code " 1"} marks a recorded audio.
     */
    @SuppressLint("DefaultLocale")
    @Override public String toText() {
        // Example: fileUrl "a.ogg", duration 12, recorded, gives "audio= a.ogg 12 1".
        return String.format("audio= %s %d%s", message.fileUrl, message.mediaDuration, (message.mediaRecorded? " 1" : ""));
    }
}
