/*
 * Points the shared HTTP base at the web chat server chosen by WebChatController and posts each
 * command's JSON body to it as a web chat command request.
 */
package tv.ip.my.webchat;

import okhttp3.RequestBody;

import org.json.JSONObject;

import tv.ip.my.controller.HttpBaseController;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.util.Logger;
import tv.ip.platform.NotificationParams;

public class WebServiceController extends HttpBaseController {

    public void setServer(String server) {
        mHttpServer = server;
    }

    public String getServer() {
        return mHttpServer;
    }


    public void sendCommand(JSONObject jsonObject, ResponseListener listener) {
        // With no server set, the command is dropped and the listener is never called.
        if (mHttpServer == null) {
            return;
        }

        Logger.log("WEBCHATLOG", "sendCommand: " + jsonObject.toString());

        String reqCall = "";
        RequestBody payload = RequestBody.create(getBodyContentType(), jsonObject.toString());

        NotificationParams.NotificationType notifyType = NotificationParams.NotificationType.NOTIFICATION_WEBCHAT_COMMAND;

        sendPostRequest(reqCall, payload, notifyType, listener);
    }

}
