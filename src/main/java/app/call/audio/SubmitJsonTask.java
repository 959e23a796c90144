/*
 * Submits one JSON payload through the controller, resends pending data if the submit asked for a
 * flush, then dispatches any command the server returned; JSON errors are only printed.
 */
package app.call.audio;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SubmitJsonTask implements Runnable {
    public final JSONObject payload;
    public final AppController controller;
    public final boolean forceSync;


    public SubmitJsonTask(AppController controller, JSONObject payload, boolean forceSync) {
        this.controller = controller;
        this.payload = payload;
        this.forceSync = forceSync;
    }

    @Override
    public void run() {
        try {
            ArrayList<JSONObject> responseList = new ArrayList<>();
            // Cleared first so only a flush request raised during this submit triggers the resend
            // below.
            controller.flushNeeded = false;

            JSONObject cmd = AppController.submitJson(controller, payload, forceSync);
            if (cmd != null) {
                responseList.add(cmd);
            }
            if (controller.flushNeeded) {
                controller.resendPending(false);
            }
            if (!responseList.isEmpty()) {
                AppController.dispatchJson(controller, responseList);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
