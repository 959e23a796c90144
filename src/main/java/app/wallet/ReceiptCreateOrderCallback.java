/*
 * Handles the reply to an order-creation request made from the receipt screen. A parsed success
 * logs the body and refreshes WalletManager against the receipt activity. A failure shows an order
 * error dialog, or the network message for code 0 or 5xx, posted to the UI thread. Nothing runs
 * once the activity reports itself gone.
 */
package app.wallet;

import android.util.Log;

import app.call.audio.ApiException;
import app.call.audio.JsonResponseCallback;
import app.util.ChatNotification;
import app.util.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.mano.R;
import tv.ip.my.wallet.ReceiptActivity;

public class ReceiptCreateOrderCallback extends JsonResponseCallback {
    public final ReceiptActivity activity;

    public ReceiptCreateOrderCallback(ReceiptActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object data, ChatNotification.NotificationType type) throws JSONException {
        if (activity.isActivityGone()) { return; }

        //Percorre o json recebido
        JSONObject dataObject = (JSONObject) data;

        //Pega a parte referente ao body
        JSONObject bodyObj = dataObject.optJSONObject("body");
        // A reply without body.data throws JSONException here, and a reply without a body throws
        // NullPointerException. Either way the wallet refresh is skipped.
        JSONObject defaultObj  = bodyObj.getJSONObject("data");

        try {
            Logger2.debug("WALLETLOG", "createOrder response: " + bodyObj.toString());
        }
        catch (Exception e){
            //ingnored
        }

        // The refresh happens only after the reply parsed, so a malformed success leaves the
        // wallet state unchanged.
        WalletManager.getInstance().refresh(activity);
    }

    @Override
    public void onError(ApiException exception, Object response, ChatNotification.NotificationType type) {

        if (activity.isActivityGone()) { return; }
        try{
            Log.e("WALLETLOG", "createOrder error: "   + exception.message);
            Log.e("WALLETLOG", "createOrder response: " + response.toString());
        }
        catch (Exception e){
            // ignored
        }

        boolean networkError = false;
        int code = 0;
        try {
            code = exception.code;
        }
        catch (Exception e){
            // ignored
        }
        // For example, a timeout reported with code 0 or a 504 is treated as a connection problem,
        // while a 422 shows the server's body.
        if(code==0 || code >=500){ networkError = true; }

        String body = "";
        try{
            body = response.toString();
        }
        catch (Exception e){
            // ignored
        }

        boolean finalNetworkError = networkError;
        // These final locals carry the values into the Runnable, which runs later on the UI
        // thread.
        String finalBody = body;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                String message = activity.getString(R.string.order_form_error_message);
                String dialogTitle =  "";

                if(!finalBody.isEmpty()){
                    message = message.concat("\n\n").concat(finalBody);
                }
                //Se for erro de conexao
                if(finalNetworkError){
                    // This check comes after the append, so for network errors the body text is
                    // discarded.
                    message = activity.getString(R.string.networkError);
                }

                //Exibe o dialog com a mensagem de erro
                activity.showMessageDialog(dialogTitle, message);
            }
        });
    }
}
