/*
 * Turns a callback carrying a channel name and flag bits into an action for a chat fragment:
 * opening the channel through the hosting activity, or a toast saying it could not be entered.
 */
package app.chat.ui;

import android.content.Context;
import android.widget.Toast;

import app.call.audio.EmptyCallbackListener;
import app.ui.listeners.BaseActivity;
import tv.ip.mano.R;

public class ChannelNameHandler extends EmptyCallbackListener {
    public final BaseChatFragment host;

    @Override
    public void onChunkReady(String channelName, int flags, int i3) {
        try {
            // The name match is case-insensitive, and callbacks for other channels are ignored.
            if (channelName.equalsIgnoreCase(this.host.channelLink)) {
                // Lowest bit of the flags tells whether the channel can be opened
                if ((flags & 1L) != 0L) {
                    ((BaseActivity) this.host.getActivity()).openChannel(channelName);
                    return;
                }
                // The error text is formatted with the channel title prefixed by "#"; any
                // exception here or above is swallowed, so a failed lookup or cast does nothing.
                String format = String.format(this.host.getString(R.string.dialog_enter_channel_error), "#".concat(this.host.chatService.getChannelTitle(channelName)));
                Toast.makeText(this.host.getContext(), format, 1).show();
            }
        } catch (Exception unused) {
        }
    }

    public ChannelNameHandler(BaseChatFragment baseChatFragment, Context context) {
        super(null);
        this.host = baseChatFragment;
    }
}
