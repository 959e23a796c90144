/*
 * Renders a video chat message as a list row with thumbnail, duration and play or download
 * controls, builds its outgoing service JSON and plays or downloads the video on tap. getView
 * checks that a recycled row's holder has every view this row needs and re-inflates through
 * createView when any is missing. It then picks one of four states: own message, received and
 * downloaded, received stream with a URI, or received and not yet downloaded. Local playback goes
 * through openVideo and streams through openVideoStream. Downloads go through
 * AppController.downloadMedia, with isDownloadingMedia on the message sequence number preventing a
 * second start. onClick follows the same decision order as the row's button listeners.
 */
package tv.ip.my.model.chatAttachments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.R;
import tv.ip.my.activities.MyImageViewActivity;
import tv.ip.my.controller.AppController;
import tv.ip.my.model.ChatMessage;
import tv.ip.my.model.IChatFragment;
import tv.ip.platform.NotificationParams;

public class VideoChatAttachment extends ChatAttachment {

	public VideoChatAttachment(Context context, IChatFragment chatFragment,
			ChatMessage chatMessage) {
		super(context, chatFragment, chatMessage);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view;
		
		// Rows of other kinds share the holder type but fill different fields, so a holder missing
		// any field this row uses forces a new view. For example, a text row's holder has no thumb
		// and is replaced. Own messages need the status views, received ones need the name and
		// download views, and both need the common views.
		if (convertView != null && (convertView.getTag() != null)) {
			holder = (ChatMessage.ChatViewHolder) convertView.getTag();
			
			if (AppController.DEBUG) Log.d("CHATREFACTORLOG","VideoChatAttachment: getTag()");
			
			if (holder == null)// if has no tag then renew all
				convertView = createView();
			else if (chatMessage.isMyMessage()
					&& ((holder.txtStatus == null)
							|| (holder.imgSending == null)
							|| (holder.imgSrvReceived == null)
							|| (holder.imgCliReceived == null) 
							|| (holder.imgRead == null) 
							||(holder.imgFailed == null))) {
						convertView = createView();}
			else if (!chatMessage.isMyMessage()
					&& ((holder.txtName == null)
							|| (holder.viewDownloadButtons == null)
							|| (holder.btnDownload == null)))
						convertView = createView();
			else if (((holder.parentChatBalloon == null)
						|| (holder.chatBalloon == null)
						|| (holder.txtTime == null) 
						|| (holder.txtDateHeader == null) 
						|| (holder.downloadProgress == null)
						|| (holder.thumb == null)
						|| (holder.videoInfo == null)
						|| (holder.duration == null)
						|| (holder.videoPlayView == null)
						|| (holder.btnPlay == null)
						||(holder.txtMessage == null) 
						|| (holder.selectionView == null)
						|| (holder.rootView == null))) {
							convertView = createView();}
		} else {
			convertView = createView();
			if (AppController.DEBUG) Log.d("CHATREFACTORLOG","VideoChatAttachment: createView()");
		}
		
		 holder.videoInfo.setVisibility(View.VISIBLE);
		 // Splits the duration in seconds into minutes and remaining seconds. For 125 s: minutes =
		 // 2, seconds = 125 − 120 = 5, giving "02:05". Durations of 100 minutes or more print
		 // three-digit minutes, such as "100:00" for 6000 s. Locale.ENGLISH keeps the digits
		 // ASCII.
		 holder.duration.setText(String.format(Locale.ENGLISH, "%02d:%02d",
					TimeUnit.SECONDS.toMinutes((long) chatMessage.getMediaDuration()),
				    TimeUnit.SECONDS.toSeconds((long) chatMessage.getMediaDuration()) -
				    TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes((long) chatMessage.getMediaDuration()))));
		 
		//on long press, select
		holder.thumb.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					// Select the message
					chatFragment.selectMessage(position, true);
					// Returning false reports the long press as not consumed.
					return false;
					}
			});

		// For own messages the media URI is a local path, turned into a file URI for the
		// thumbnail.
		if (chatMessage.isMyMessage()) {
			// we have sent the video, no need to download.

			holder.thumb.setImageURI(Uri.parse("file://"
					+ chatMessage.getMediaUri()));
			// showing thumbnail image (media uri)
			// video sending?
			if (chatMessage.getStatus() == NotificationParams.NotificationStatus.NOTIFICATION_STATUS_SENDING
					.ordinal()) {
				holder.videoPlayView.setVisibility(View.GONE);
				holder.downloadProgress.setVisibility(View.VISIBLE);
			} else {
				// already sent it
				holder.videoPlayView.setVisibility(View.VISIBLE);
				holder.downloadProgress.setVisibility(View.GONE);

				holder.btnPlay.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						openVideo();

					}
				});

			}

		} else {
			// not mine message, is the video already downloaded?
			if (chatMessage.wasDownloaded()) {
				holder.viewDownloadButtons.setVisibility(View.GONE);
				holder.videoPlayView.setVisibility(View.VISIBLE);
				// showing thumbnail image (media uri)
				holder.thumb.setImageURI(Uri.parse("file://"
						+ chatMessage.getMediaUri()));

				holder.btnPlay.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						openVideo();

					}
				});

			} else {

				// Stream case: optionalText1 equals "stream" (ignoring case) and a URI exists. The
				// thumbnail URI replaces every ".mp4" in the media URI with ".jpeg", so
				// ".../clip.mp4" becomes ".../clip.jpeg". It is used without a file prefix.
				if (chatMessage.getOptionalText1() != null && chatMessage.getOptionalText1().equalsIgnoreCase("stream")&& chatMessage.getMediaUri() != null){// video in stream, not downloaded but has uri
					holder.viewDownloadButtons.setVisibility(View.GONE);
					holder.videoPlayView.setVisibility(View.VISIBLE);//show play button but show thumbnail from jpeg instead from thumb
					String thumbnailFile = chatMessage
							.getMediaUri()
							.replace(".mp4", ".jpeg");
					holder.thumb.setImageURI(Uri.parse(thumbnailFile));
					
					holder.btnPlay.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							openVideoStream();
							
						}
					});
					
				}
				else{
				
					holder.viewDownloadButtons.setVisibility(View.VISIBLE);
					holder.videoPlayView.setVisibility(View.GONE);
	
					holder.btnDownload.setVisibility(View.VISIBLE);
					holder.downloadProgress.setVisibility(View.GONE);
	
					// Before download, the thumbnail comes from the message's base64 thumb data
					// inlined as a data URI.
					holder.thumb.setImageURI(Uri.parse("data:image/jpeg;base64,"
							+ chatMessage.getMediaThumbUri()));
	
					// check media is being downloaded or someone pressed
					// download
					if (AppController.getInstance().isDownloadingMedia(
							chatMessage.getSeq())) {
						// nothing to be done, already in background
						holder.btnDownload.setVisibility(View.GONE);
						holder.downloadProgress.setVisibility(View.VISIBLE);
	
					} else {
						// start downloading, if not already
	
						final ChatMessage.ChatViewHolder finalHolder = holder;
	
						// Clearing the thumb's listener leaves the download button as the only
						// starter here. finalHolder captures the holder bound now, so the click
						// updates this row's views even if the holder field is later replaced.
						holder.thumb.setOnClickListener(null);
	
						holder.btnDownload.setOnClickListener(new View.OnClickListener() {
	
							@Override
							public void onClick(View v) {
	
								// The button is swapped for progress before the download starts.
								// Later rebinds keep showing progress through the
								// isDownloadingMedia check above.
								finalHolder.btnDownload.setVisibility(View.GONE);
								finalHolder.downloadProgress
										.setVisibility(View.VISIBLE);
	
								// download media
								AppController.getInstance().downloadMedia(
										chatMessage);
	
							}
						});
	
					}
				}
			}

		}

		// add the background color
		if (!chatMessage.isMyMessage()) {
			// Same balloon tint rules as the text row, except that no glass-mode check is made.
			if (holder.chatBalloon != null && holder.parentChatBalloon != null) {
				if (chatMessage.isNotice()) {
					holder.chatBalloon.getBackground().setColorFilter(
							new PorterDuffColorFilter(0xffd1dfe5,
									PorterDuff.Mode.MULTIPLY));
					holder.parentChatBalloon.setBackgroundColor(0xffe5e5e5);
				} else {
					holder.chatBalloon.getBackground().setColorFilter(
							new PorterDuffColorFilter(Color.WHITE,
									PorterDuff.Mode.MULTIPLY));
					holder.parentChatBalloon
							.setBackgroundColor(AppController.getColor(context,
									R.color.transparent));
				}
			}
		}

		// focusable = false to avoid Gridview grab focus
		if (holder.btnDownload != null)
			holder.btnDownload.setFocusable(false);
		// Turning off focus on the buttons keeps them from taking focus from the list, as the
		// comment above says.
		if (holder.btnPlay != null)
			holder.btnPlay.setFocusable(false);

		// add common features (tips, ...)
		view = addCommonViewBehaviour(position, convertView, parent);

		return view;
	}
	
	
	
	private void openVideoStream(){
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(chatMessage.getMediaUri()));
		intent.setDataAndType(Uri.parse(chatMessage.getMediaUri()), "video/*");
		context.startActivity(intent);
	}
	
	
	private void openVideo() {
		// Local playback passes the media URI and a fixed "video/mp4" type to MyImageViewActivity
		// as extras.
		Intent i = new Intent(context, MyImageViewActivity.class);
		i.putExtra("IMAGE_FILE_URI", chatMessage.getMediaUri());
		i.putExtra("mime", "video/mp4");
		context.startActivity(i);
	}
	@Override
	@SuppressLint("DefaultLocale")
	public String getIrmMessage() {
		// The result has the form "video= <online url> <duration>". For example, a duration of 42
		// gives "video= URL 42". This text becomes the "text" field of getServiceMessage.
		return String.format("video= %s %d", chatMessage.getMediaOnlineUrl(),
				chatMessage.getMediaDuration());
	}

	@Override
	public JSONObject getServiceMessage() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("type", "text");
		jsonObject.put("sent", AppController.getInstance().getCurrentTimeMillis());
		jsonObject.put("text", getIrmMessage());
		// Unlike the text row, the payload also carries the uploaded file's id, alongside the same
		// target and read_once fields.
		jsonObject.put("file_id", chatMessage.getFileId());
		if(chatMessage.isGroupMessage()){
			jsonObject.put("target_group", chatMessage.getTargetUser());
		} else {
			jsonObject.put("target", chatMessage.getTargetUser());
		}
		jsonObject.put("read_once", true);
		return jsonObject;
	}

	@Override
	public String getNotificationText() {
		// Notifications show the fixed localized video label instead of the message content.
		return getLocalizedName(context);
	}

	@Override
	public void onClick(View view) {
		// Same order as getView: own or downloaded videos open locally, and streams open via
		// intent. A download already in progress is left alone. Otherwise a download starts and
		// the tapped row switches to progress.
		if (chatMessage.isMyMessage()) {
			openVideo();
			return;
		}

		// if not my message, then its downloaded?
		if (chatMessage.wasDownloaded()) {
			openVideo();
			return;
		}

		// streamed video: play it directly
		if (chatMessage.getOptionalText1() != null
				&& chatMessage.getMediaUri() != null
				&& chatMessage.getOptionalText1().equalsIgnoreCase("stream")) {
			openVideoStream();
			return;
		}

		// is the video being downloaded?
		if (AppController.getInstance().isDownloadingMedia(chatMessage.getSeq()))
			return;

		// it was not yet, start download
		AppController.getInstance().downloadMedia(chatMessage);

		// The download has already started, so any failure here, such as a tag that is not a
		// holder or a missing button, only skips the visual switch.
		try {
			ChatMessage.ChatViewHolder holder = (ChatMessage.ChatViewHolder) view.getTag();
			if (holder != null) {
				holder.btnDownload.setVisibility(View.GONE);
				holder.downloadProgress.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			// invalid view, do nothing
		}

	}

	@Override
	public boolean isUploadRequired() {
		// Returns true, unlike the text row, which needs no upload.
		return true;
	}

	public static String getLocalizedName(Context context) {
		String intro = "\uD83C\uDFA5 ";

		return intro + context.getString(R.string.notification_video);
	}

	/**
	 * The text starts with two spaces, and the ImageSpan over index 0 to 1 draws the icon in place
	 * of the first space. The drawable gets its intrinsic size as bounds because an ImageSpan
	 * draws within the drawable's bounds.
	 */
	public static SpannableString getLocalizedNameSpan(Context context) {
		// get icon
		String intro = "  ";
		String text = intro
				+ context.getString(R.string.notification_video);

		SpannableString content = new SpannableString(text);

		// video icon
		Drawable image = ContextCompat.getDrawable(context,R.drawable.ic_notification_video_16dp);
		image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());

		content.setSpan(new ImageSpan(image, ImageSpan.ALIGN_BOTTOM), 0, 1,
				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

		return content;

	}
	
	/**
	 * Inflates one of four image-style layouts by sender and channel flags. The received branch
	 * binds the name and download views, and the sent branch binds the status views. The common
	 * part binds the thumbnail, progress, duration, play and selection views, so every field
	 * getView checks is set when the layout has those ids.
	 */
	private View createView(){
		View view;
		holder = new ChatMessage.ChatViewHolder();// clear all the references

		// inflate correct layout
		if (chatMessage.isMyMessage()) {
			
			if(chatMessage.isChannelMessage()){
				view = ((Activity) context)
						.getLayoutInflater()
						.inflate(R.layout.channel_chat_item_sent_image, null);
			} else {
				view = ((Activity) context)
						.getLayoutInflater()
						.inflate(R.layout.chat_item_sent_image, null);
			}
			
			holder.txtStatus = (TextView) view.findViewById(R.id.txt_status);

			// status notifiers
			holder.imgSending = (ImageView) view
					.findViewById(R.id.icon_status_sending);
			holder.imgSrvReceived = (ImageView) view
					.findViewById(R.id.icon_status_srv_rcv);
			holder.imgCliReceived = (ImageView) view
					.findViewById(R.id.icon_status_cli_rcv);
			holder.imgRead = (ImageView) view
					.findViewById(R.id.icon_status_read);
			holder.imgFailed = (ImageView) view
					.findViewById(R.id.icon_failed);

		} else {
			
			if(chatMessage.isChannelMessage()){
				view = ((Activity) context)
						.getLayoutInflater()
						.inflate(R.layout.channel_chat_item_image_received,
								null);
			} else {
				view = ((Activity) context)
						.getLayoutInflater()
						.inflate(R.layout.chat_item_image_received,
								null);
			}
			// txtName
			holder.txtName = (TextView) view.findViewById(R.id.txt_name);

			// download objects
			holder.viewDownloadButtons = (View) view
					.findViewById(R.id.download_view);
			holder.btnDownload = (ImageButton) view
					.findViewById(R.id.btn_download);

		}

		// commonPart
		holder.parentChatBalloon = (View) view
				.findViewById(R.id.parent_chat_balloon);
		holder.chatBalloon = (View) view.findViewById(R.id.chat_balloon);
		holder.txtTime = (TextView) view.findViewById(R.id.txt_date);

		// set date header
		holder.txtDateHeader = (TextView) view.findViewById(R.id.date_header);

		// thumb and download objects
		holder.thumb = (SimpleDraweeView) view.findViewById(R.id.img_thumb);
		holder.downloadProgress = (View) view
				.findViewById(R.id.download_progress);

		holder.videoInfo = (View) view
				.findViewById(R.id.video_info);
		holder.duration = (TextView) view.findViewById(R.id.txt_duration);

		// play
		holder.videoPlayView = (View) view.findViewById(R.id.play_video_view);
		holder.btnPlay = (ImageButton) view.findViewById(R.id.btn_play);

		// txtMsg
		holder.txtMessage = (TextView) view.findViewById(R.id.txt_message);

		// select view
		holder.selectionView = (View) view.findViewById(R.id.selection_view);

		// root view
		holder.rootView = (View) view.findViewById(R.id.llab);

		// The tag lets the field checks in getView recognise and reuse this row later.
		view.setTag(holder);
		
		return view;
	}

}
