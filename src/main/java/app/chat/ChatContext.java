/*
 * Gives the chat package its own ApiClient type, built from an Android Context.
 */
package app.chat;

import android.content.Context;

import app.call.audio.ApiClient;

public class ChatContext extends ApiClient {
    public ChatContext(Context context) {
        super(context);
    }
}
