package app.chat.ui;

import android.content.Context;
import android.widget.Toast;

import app.call.audio.EmptyCallbackListener;
import app.ui.listeners.BaseActivity;
import tv.ip.mano.R;

public class ChannelNameHandler extends EmptyCallbackListener {
    public final BaseChatFragment host;

    @Override
    public void onChunkReady(String str, int i2, int i3) {
        try {
            if (str.equalsIgnoreCase(this.host.channelLink)) {
                // Lowest bit of the flags tells whether the channel can be opened
                boolean z = (i2 & 1L) != 0L;
                if (z) {
                    ((BaseActivity) this.host.getActivity()).openChannel(str);
                    return;
                }
                String format = String.format(this.host.getString(R.string.dialog_enter_channel_error), "#".concat(this.host.chatService.getChannelTitle(str)));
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
