/*
 * Contract for a chat-message attachment: notification text, whether it needs uploading, click
 * handling, Irm and service message payloads, and its list row view.
 */
package tv.ip.my.model;

import android.view.View;
import android.view.ViewGroup;

import org.json.JSONException;
import org.json.JSONObject;

public interface IChatAttachment {

    String getNotificationText();
    boolean isUploadRequired();
    void onClick(View view);
    String getIrmMessage() throws JSONException;
    JSONObject getServiceMessage() throws JSONException;
    View getView(int position, View convertView, ViewGroup parent);
}
