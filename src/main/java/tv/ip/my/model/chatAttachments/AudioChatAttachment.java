/*
 * Renders an audio message as a chat list row and handles its download, upload and playback
 * controls. getView reuses a recycled row only when its tagged ChatViewHolder has every view the
 * sent or received layout needs; otherwise createView inflates a fresh row and stores the holder
 * as its tag. It then shows one of three control states: a download button for audio not yet
 * received, upload progress while our own message is sending, or a play button. The play button is
 * wired to onPlayerBtnClicked, which moves the message between stopped, playing and paused through
 * the fragment's AudioPlayerInterface. getIrmMessage and getServiceMessage serialise the audio
 * reference for sending.
 */
package tv.ip.my.model.chatAttachments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatSeekBar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.model.ChatMessage;
import tv.ip.my.model.IChatFragment;
import tv.ip.my.util.AudioPlayer;
import tv.ip.my.util.FileUtils;
import tv.ip.platform.NotificationParams;

public class AudioChatAttachment extends ChatAttachment {
    /**
     * Used for inflation, resources and drawables; createView casts it to Activity, so it must be
     * one.
     */
    private Context context;
    /**
     * Taken from the chat fragment at construction and left null when no fragment is given; every
     * play, pause and resume request goes through it.
     */
    private AudioPlayer.AudioPlayerInterface audioPlayerInterface;

    public AudioChatAttachment(Context context, IChatFragment chatFragment, ChatMessage item) {
        super(context, chatFragment, item);
        this.context = context;
        if (chatFragment != null) {
            audioPlayerInterface = chatFragment.getAudioPlayerInterface();
        }
    }

    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        View view = itemView;
        // A row without a tag was not built by createView, so it is always inflated afresh.
        if (view == null || view.getTag() == null) {
            view = createView();
            if (AppController.DEBUG)
                Log.d("CHATREFACTORLOG", "AudioChatAttachment: createView()");
        } else {
            holder = (ChatMessage.ChatViewHolder) view.getTag();
            if (AppController.DEBUG)
                Log.d("CHATREFACTORLOG", "AudioChatAttachment: getTag()");
            // The checks below decide whether the recycled row fits this message. createView fills
            // the status views only for sent rows, and the name and download views only for
            // received rows, so a row inflated for the other direction has those fields null and
            // must be rebuilt.
            if (holder == null) {
                view = createView();
            } else if (chatMessage.isMyMessage()
                    && (holder.txtStatus == null || holder.imgSending == null
                    || holder.imgSrvReceived == null
                    || holder.imgCliReceived == null || holder.imgRead == null
                    || holder.imgFailed == null || holder.downloadProgress == null)) {
                view = createView();
            } else if (!chatMessage.isMyMessage() && (holder.txtName == null
                    || holder.viewDownloadButtons == null
                    || holder.btnDownload == null
                    || holder.downloadProgress == null)) {
                view = createView();
            } else if (holder.parentChatBalloon == null
                    || holder.chatBalloon == null
                    || holder.txtTime == null || holder.txtDateHeader == null
                    || holder.btnPlay == null || holder.progress == null
                    || holder.thumb == null || holder.duration == null
                    || holder.viewAvatar == null || holder.viewIcon == null
                    || holder.txtSize == null || holder.txtMessage == null
                    || holder.selectionView == null || holder.rootView == null) {
                // Reached when any view that both layouts provide is missing from the tagged
                // holder.
                view = createView();
            }
        }


        // Recorded messages, and those marked "stream" in optionalText1, show the sender's avatar
        // thumbnail; any other audio shows a generic icon with its file size.
        if (!chatMessage.isRecorded() && (chatMessage.getOptionalText1() == null || !chatMessage.getOptionalText1().equalsIgnoreCase("stream"))) {
            holder.thumb.setVisibility(View.GONE);
            holder.viewAvatar.setVisibility(View.GONE);
            holder.viewIcon.setVisibility(View.VISIBLE);
            holder.txtSize.setText(FileUtils.getReadableFileSize(chatMessage.getMediaSize()));
        } else {
            holder.thumb.setVisibility(View.VISIBLE);
            holder.thumb.setImageURI(Uri.parse(AppController.getInstance().getAppSettings().getUserAvatarThumbUri(chatMessage.getSender())));
            holder.viewAvatar.setVisibility(View.VISIBLE);
            holder.viewIcon.setVisibility(View.GONE);
        }

        // Freezes the holder for this row. The holder field is reassigned on every getView, so a
        // listener reading the field later would act on whichever row was bound last.
        final ChatMessage.ChatViewHolder finalHolder1 = holder;
        // mediaDuration is in seconds and is shown as minutes and leftover seconds; for example,
        // 125 gives 2 minutes and 125 - 120 = 5 seconds, printed as 02:05.
        holder.duration.setText(String.format("%02d:%02d",
                TimeUnit.SECONDS.toMinutes(chatMessage.getMediaDuration()),
                TimeUnit.SECONDS.toSeconds(chatMessage.getMediaDuration()) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(chatMessage.getMediaDuration()))
        ));


        // Download controls show for a received message that is not downloaded, unless it is a
        // stream that already has a media URI. Such a stream falls through to the play branch
        // without downloading.
        if (!chatMessage.isMyMessage() && !chatMessage.wasDownloaded() && (chatMessage.getOptionalText1() == null
                || !chatMessage.getOptionalText1().equalsIgnoreCase("stream") || chatMessage.getMediaUri() == null)) {
            // Clears any play listener left over from the message this recycled row showed before.
            holder.btnPlay.setOnClickListener(null);
            holder.viewDownloadButtons.setVisibility(View.VISIBLE);
            holder.btnPlay.setVisibility(View.GONE);
            holder.downloadProgress.setVisibility(View.GONE);
            holder.btnDownload.setVisibility(View.VISIBLE);
            holder.progress.setEnabled(false);
            holder.progress.setActivated(false);

            // If a download for this sequence number is already running, the spinner replaces the
            // button so a rebound row does not offer a second download.
            if (AppController.getInstance().isDownloadingMedia(chatMessage.getSeq())) {
                holder.btnDownload.setVisibility(View.GONE);
                holder.downloadProgress.setVisibility(View.VISIBLE);
            } else {
                final ChatMessage.ChatViewHolder finalHolder2 = holder;
                holder.btnDownload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Swaps the button for the spinner before calling downloadMedia, so the
                        // row shows progress as soon as it is tapped.
                        finalHolder2.btnDownload.setVisibility(View.GONE);
                        finalHolder2.downloadProgress.setVisibility(View.VISIBLE);
                        AppController.getInstance().downloadMedia(chatMessage);
                    }
                });
            }
        } else if (chatMessage.isMyMessage() && chatMessage.getStatus() == NotificationParams.NotificationStatus.NOTIFICATION_STATUS_SENDING.ordinal()) {
            if (holder.viewDownloadButtons != null) {
                holder.viewDownloadButtons.setVisibility(View.GONE);
            }
            if (holder.downloadProgress != null) {
                holder.downloadProgress.setVisibility(View.VISIBLE);
            }
            holder.btnPlay.setVisibility(View.GONE);
            holder.progress.setEnabled(false);
            holder.progress.setActivated(false);
        } else {
            if (holder.viewDownloadButtons != null) {
                holder.viewDownloadButtons.setVisibility(View.GONE);
            }
            if (holder.downloadProgress != null) {
                holder.downloadProgress.setVisibility(View.GONE);
            }
            if (holder.btnDownload != null) {
                holder.btnDownload.setVisibility(View.GONE);
            }
            holder.btnPlay.setVisibility(View.VISIBLE);
            holder.progress.setEnabled(true);
            holder.progress.setActivated(true);
            holder.btnPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPlayerBtnClicked(finalHolder1);
                }
            });
           // With a player present, the row's seek bar, play button and duration are passed to the
           // player's onScroll together with the message; without a player, the row shows the
           // message's stored progress and a play icon.
           if (audioPlayerInterface.getAudioPlayer()!= null) {
               audioPlayerInterface.getAudioPlayer().onScroll(chatMessage, holder.progress, holder.btnPlay, holder.duration);
           }else {
               holder.progress.setProgress(chatMessage.getProgress());
               holder.btnPlay.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_play_36dp));
           }
        }

        // Only received rows are tinted. Notices get one balloon tint and a solid parent colour;
        // other messages get another tint and a transparent parent, so a recycled notice row does
        // not keep its colours.
        if (!chatMessage.isMyMessage() && holder.chatBalloon != null && holder.parentChatBalloon != null) {
            if (chatMessage.isNotice()) {
                holder.chatBalloon.getBackground().setColorFilter(new PorterDuffColorFilter(0xffd1dfe5, PorterDuff.Mode.MULTIPLY));
                holder.parentChatBalloon.setBackgroundColor(0xffe5e5e5);
            } else {
                holder.chatBalloon.getBackground().setColorFilter(new PorterDuffColorFilter(0xffffffff, PorterDuff.Mode.MULTIPLY));
                holder.parentChatBalloon.setBackgroundColor(AppController.getColor(context, R.color.transparent));
            }
        }
        // Focusable children in a list row take focus from the row itself, so these are made
        // non-focusable to keep row clicks working.
        if (holder.progress != null) {
            holder.progress.setFocusable(false);
        }
        if (holder.btnPlay != null) {
            holder.btnPlay.setFocusable(false);
        }
        if (holder.btnDownload != null) {
            holder.btnDownload.setFocusable(false);
        }
        if (holder.txtName != null) {
            holder.txtName.setFocusable(false);
        }

        // The row is finished by the inherited addCommonViewBehaviour, and its result is returned.
        return addCommonViewBehaviour(position, view, parent);
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String getIrmMessage() {
        // For example, url U with duration 42 and recorded set gives "audio= U 42 1"; unrecorded
        // audio omits the trailing " 1".
        return String.format("audio= %s %d%s", chatMessage.getMediaOnlineUrl(), chatMessage.getMediaDuration(), chatMessage.isRecorded() ? " 1" : "");
    }

    @Override
    public JSONObject getServiceMessage() throws JSONException {

        // Sends the audio as a text-type message whose text is the getIrmMessage line, tagged with
        // the file id and the current time.
        JSONObject json = new JSONObject();
        json.put("type", "text");
        json.put("sent", AppController.getInstance().getCurrentTimeMillis());
        json.put("file_id", chatMessage.getFileId());
        json.put("text", getIrmMessage());
        // Group messages put the target in target_group, and one-to-one messages put it in target.
        if (chatMessage.isGroupMessage()) {
            json.put("target_group", chatMessage.getTargetUser());
        } else {
            json.put("target", chatMessage.getTargetUser());
        }
        json.put("read_once", true);

        return json;
    }

    @Override
    public boolean isUploadRequired() {
        return true;
    }

    @Override
    public String getNotificationText() {
        return getLocalizedName(context);
    }

    @Override
    public void onClick(View view) {
        // Uses the same download test as getView. A tap on an undownloaded received audio starts
        // the download, and a tap on a playable one toggles playback.
        if (!chatMessage.isMyMessage() && !chatMessage.wasDownloaded() && (chatMessage.getOptionalText1() == null
                || !chatMessage.getOptionalText1().equalsIgnoreCase("stream") || chatMessage.getMediaUri() == null)) {
            AppController.getInstance().downloadMedia(chatMessage);

            // Updates the tapped row if it carries a holder. Any failure here is ignored, such as
            // a tag that is not a ChatViewHolder or a missing button, because the download has
            // already been requested.
            try {
                ChatMessage.ChatViewHolder holderClick = (ChatMessage.ChatViewHolder) view.getTag();
                if (holderClick != null) {
                    holderClick.btnDownload.setVisibility(View.GONE);
                    holderClick.downloadProgress.setVisibility(View.VISIBLE);
                }
            } catch (Exception ignored) {
            }
        } else {
            try {
                ChatMessage.ChatViewHolder holderClick = (ChatMessage.ChatViewHolder) view.getTag();
                if (holderClick != null) {
                    onPlayerBtnClicked(holderClick);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Player states: 0 = stopped, 1 = playing, 2 = paused
    private void onPlayerBtnClicked(ChatMessage.ChatViewHolder holder) {

        // Case 0 starts playback without changing the state here. Cases 1 and 2 flip the stored
        // state before asking the interface to pause or resume, and any other value does nothing.
        switch (chatMessage.getMediaPlayerState()) {
            case 0:
                Log.d("LOGAUDIOPLAYER2", "MEDIA_STOP");
                audioPlayerInterface.startMediaPlayer(chatMessage, holder);
                break;
            case 1:
                Log.d("LOGAUDIOPLAYER2", "MEDIA_PLAY");
                chatMessage.setMediaPlayerState(2);
                audioPlayerInterface.pauseMediaPlayer(chatMessage, holder);
                break;
            case 2:
                Log.d("LOGAUDIOPLAYER2", "MEDIA_PAUSE");
                chatMessage.setMediaPlayerState(1);
                audioPlayerInterface.resumeMediaPlayer(chatMessage, holder);
                break;
            default:
                break;
        }
    }

    public static String getLocalizedName(Context context) {
        // Prefixes a fixed character and a space to the localized audio label.
        return "\uD83C\uDFB5 " + context.getString(R.string.notification_audio);
    }

    public static SpannableString getLocalizedNameSpan(Context context) {
        // The two leading spaces give the span a character to replace and keep a gap before the
        // label.
        String text = "  " + context.getString(R.string.notification_audio);
        SpannableString ss = new SpannableString(text);
        Drawable d = ContextCompat.getDrawable(context, R.drawable.ic_notification_audio_16dp);
        // ImageSpan draws the drawable within its bounds, so they are set to its intrinsic size;
        // without this it would draw at zero size.
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
        // Covers only index 0, so the first space is drawn as the icon.
        ss.setSpan(span, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return ss;
    }

    private View createView() {
        View view;
        // Assigns the shared holder field before filling it, so getView continues with the holder
        // of the new view.
        holder = new ChatMessage.ChatViewHolder();
        if (chatMessage.isMyMessage()) {
            // Sent and received messages use different layouts. Only the fields present in the
            // chosen layout are filled; the rest stay null.
            view = ((Activity) context).getLayoutInflater().inflate(R.layout.chat_item_audio_sent, null);
            holder.txtStatus = (TextView) view.findViewById(R.id.txt_status);
            holder.imgSending = (ImageView) view.findViewById(R.id.icon_status_sending);
            holder.imgSrvReceived = (ImageView) view.findViewById(R.id.icon_status_srv_rcv);
            holder.imgCliReceived = (ImageView) view.findViewById(R.id.icon_status_cli_rcv);
            holder.imgRead = (ImageView) view.findViewById(R.id.icon_status_read);
            holder.imgFailed = (ImageView) view.findViewById(R.id.icon_failed);
            // In the sent layout this slot is the upload indicator, which getView's sending branch
            // shows.
            holder.downloadProgress = view.findViewById(R.id.upload_progress);
        } else {
            view = ((Activity) context).getLayoutInflater().inflate(R.layout.chat_item_audio_received, null);
            holder.txtName = (TextView) view.findViewById(R.id.txt_name);
            holder.viewDownloadButtons = view.findViewById(R.id.download_view);
            holder.btnDownload = (ImageButton) view.findViewById(R.id.btn_download);
            holder.downloadProgress = view.findViewById(R.id.download_progress);
        }
        holder.parentChatBalloon = view.findViewById(R.id.parent_chat_balloon);
        holder.chatBalloon = view.findViewById(R.id.chat_balloon);
        holder.txtTime = (TextView) view.findViewById(R.id.txt_date);
        holder.txtDateHeader = (TextView) view.findViewById(R.id.date_header);
        holder.btnPlay = (ImageButton) view.findViewById(R.id.btn_play);
        holder.progress = (AppCompatSeekBar) view.findViewById(R.id.player_progress);
        holder.thumb = (SimpleDraweeView) view.findViewById(R.id.avatar);
        holder.duration = (TextView) view.findViewById(R.id.txt_duration);
        holder.viewAvatar = view.findViewById(R.id.avatar_view);
        holder.viewIcon = view.findViewById(R.id.icon_view);
        holder.txtSize = (TextView) view.findViewById(R.id.txt_file_size);
        holder.txtMessage = (TextView) view.findViewById(R.id.txt_message);
        holder.selectionView = view.findViewById(R.id.selection_view);
        holder.rootView= view.findViewById(R.id.llab);

        // Tagging the view lets a later getView reuse it and lets onClick find its holder.
        view.setTag(holder);

        return view;
    }

}
