/*
 * Renders a plain text chat message as a list row, builds its outgoing service JSON and opens the
 * first web link in the message when the row is tapped. getView reuses a recycled row when its tag
 * holds a view holder, otherwise createView inflates a layout picked by the sender and channel
 * flags and stores a new holder as the tag. getView then tints received balloons, hands the row to
 * addCommonViewBehaviour and pads the message text with trailing spacing. The holder field is the
 * state every step reads, so it must be set by reuse or createView before any of them runs.
 */
package tv.ip.my.model.chatAttachments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppSettings;
import tv.ip.my.model.ChatMessage;
import tv.ip.my.model.IChatFragment;

public class TextChatAttachment extends ChatAttachment {
	
	
	public TextChatAttachment(Context context, IChatFragment chatFragment,
			ChatMessage chatMessage) {
		super(context, chatFragment, chatMessage);
	}

	@SuppressLint("DefaultLocale")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view;
		

		// A recycled row is reused only when its tag is set, because every later step reads the
		// holder; an untagged or missing row gets a freshly inflated view.
		if (convertView != null
				&& (convertView.getTag() != null)) 
			{
			holder = (ChatMessage.ChatViewHolder) convertView.getTag();
			}
		else{
			convertView = createView();
			if (AppController.DEBUG) Log.d("CHATREFACTORLOG","TextChatAttachment: createView()");
		}
		

		// add the background color
		if (!AppSettings.IsGlass() && !chatMessage.isMyMessage()) {
			// Each branch sets both the balloon tint and the backdrop, so a recycled row is fully
			// repainted. Notices get a blue-grey multiply tint on a grey backdrop. Ordinary
			// received messages get a white tint, which leaves colors unchanged under MULTIPLY, on
			// a transparent backdrop. Glass mode and own messages skip tinting.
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

		// add common features (tips, ...)
		view = addCommonViewBehaviour(position,convertView,parent);

		// and set the item data

		if ((holder.txtMessage.getText() != null)
				&& (!holder.txtMessage.getText().toString().isEmpty())) {

			// Time text longer than 5 characters adds one extra spacing piece. For example,
			// "10:30" adds nothing and "10:30 AM" adds one. An own message adds another, so a long
			// time on an own message gives EXTRA + EXTRA + END.
			String endSpace = ChatMessage.END_SPACING_STRING;
			if ((holder.txtTime != null)
					&& (holder.txtTime.getText() != null)
					&& (holder.txtTime.getText().length() > 5))
				endSpace = ChatMessage.END_SPACING_STRING_EXTRA + endSpace;

			if (chatMessage.isMyMessage())
				endSpace = ChatMessage.END_SPACING_STRING_EXTRA + endSpace;

			// The text is rebuilt from the message rather than from the view's current text, so
			// binding the same row again does not stack the spacing.
			holder.txtMessage.setText(String.format("%s%s",
					chatMessage.getMessage(), endSpace));

		}

		// Both calls run after the final text is set, so they work on the padded message.
		clickify(holder.txtMessage, chatFragment);
		channelClickify(holder.txtMessage, chatFragment);
		

		if (holder.txtMessage != null)
			holder.txtMessage.setFocusable(false);
		
		// txtName is bound only for received messages in createView, so it is null on own rows and
		// must be checked.
		if (holder.txtName != null)
			holder.txtName.setFocusable(false);
		
		

		// returns the view
		return view;
	}
	
	/**
	 * Replaces the holder with a new one so that no references from a previous row survive. The
	 * layout is inflated with no parent. Sent layouts bind the status text and icons, and received
	 * layouts bind the sender name.
	 */
	private View createView(){
		View view;
		
		holder = new ChatMessage.ChatViewHolder();// clear all the references
		
		// inflate correct layout
		if (chatMessage.isMyMessage()) {
			if(chatMessage.isChannelMessage()){
				view = ((Activity) context)
						.getLayoutInflater()
						.inflate(R.layout.channel_chat_item_sent, null);
			} else {
				view = ((Activity) context)
						.getLayoutInflater()
						.inflate(R.layout.chat_item_sent, null);
				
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
						.inflate(R.layout.channel_chat_item_received, null);
			} else {
				view = ((Activity) context)
						.getLayoutInflater()
						.inflate(R.layout.chat_item_received, null);
			}

			// txtName
			holder.txtName = (TextView) view.findViewById(R.id.txt_name);

		}

		// common part
		holder.parentChatBalloon = (View) view
				.findViewById(R.id.parent_chat_balloon);
		holder.chatBalloon = (View) view.findViewById(R.id.chat_balloon);
		holder.txtTime = (TextView) view.findViewById(R.id.txt_date);
		// set date header
		holder.txtDateHeader = (TextView) view.findViewById(R.id.date_header);

		// txtMessage
		holder.txtMessage = (TextView) view.findViewById(R.id.txt_message);
		holder.selectionView = (View) view.findViewById(R.id.selection_view);
		// root view
		holder.rootView = (View) view.findViewById(R.id.llab);

		// Storing the holder as the tag is what lets getView reuse this row on a later call
		// instead of inflating again.
		view.setTag(holder);

		return view;
	}
	
	@Override
	public boolean isUploadRequired() {
		return false;//No upload needed.
	}

	@Override
	public String getIrmMessage() {
		return chatMessage.getMessage();
	}

	@Override
	public JSONObject getServiceMessage() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("type", "text");
		// The timestamp is read on each call, so building the message twice gives two different
		// "sent" values.
		jsonObject.put("sent", AppController.getInstance().getCurrentTimeMillis());
		jsonObject.put("text", getIrmMessage());
		// Group messages put the target under "target_group" and others under "target"; the value
		// is getTargetUser in both cases.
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
		return chatMessage.getMessage();
	}

	@Override
	public void onClick(View v) {
			//Search for a valid link
			final Pattern URL_PATTERN = Pattern.compile("(?:https?:\\/\\/|www\\.)[^\\/$.?#\\r\\n\\s][^\\r\\n\\s]*[.][^\\r\\n\\s]+", Pattern.CASE_INSENSITIVE);
			final Matcher urlMatcher = URL_PATTERN.matcher(chatMessage.getMessage());
			boolean found = urlMatcher.find();
			if (found) {
				//Found a match, so get the url
				chatFragment.openWebView(urlMatcher.group(0));//Return the first group and no new iteration
			}
			
	}

}
