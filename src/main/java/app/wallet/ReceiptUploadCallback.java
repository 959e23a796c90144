/*
 * Handles the reply to a receipt image upload. On success it saves the returned "_id" into the
 * activity's imageId, then on the UI thread dismisses the auth dialog and shows the image from
 * imageUri, which the activity must have set before the upload. On failure it shows an
 * upload-failed dialog, resets imageUri to "" and makes the upload button visible again. Both
 * paths return early if the activity is gone.
 */
package app.wallet;

import android.net.Uri;
import android.util.Log;
import android.view.View;

import app.call.audio.ApiException;
import app.call.audio.JsonResponseCallback;
import app.util.ChatNotification;
import app.util.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.mano.R;
import tv.ip.my.wallet.ReceiptActivity;

public class ReceiptUploadCallback extends JsonResponseCallback {

    public final ReceiptActivity activity;

    public ReceiptUploadCallback(ReceiptActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onError(ApiException exception, Object response, ChatNotification.NotificationType type) {
        if (activity.isActivityGone()) { return; }
        try{
            Log.e("WALLETLOG", "uploadFile error: "   + exception.message);
            Log.e("WALLETLOG", "uploadFile response: " + response.toString());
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
        // Treats 0, meaning an unknown code, or any 5xx as a network error. For example, a 500
        // shows only the network message and a 401 shows the failure text plus the body.
        if(code==0 || code >=500){ networkError = true; }

        String body = "";
        try{
            body = response.toString();
        }
        catch (Exception e){
            // ignored
        }

        boolean finalNetworkError = networkError;
        String finalBody = body;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // This literal is used instead of a string resource, so it appears in the same
                // language whatever the device locale.
                String message =  "Falha no upload";
                String dialogTitle =  "";

                if(!finalBody.isEmpty()){
                    message = message.concat("\n\n").concat(finalBody);
                }
                //Se for erro de conexao
                if(finalNetworkError){
                    message = activity.getString(R.string.networkError);
                }

                //Exibe o dialog com a mensagem de erro
                activity.showMessageDialog(dialogTitle, message);

                // Clearing imageUri after a failure means a later success cannot show the stale
                // image, and the upload button returns so another upload can start.
                activity.imageUri = "";
                activity.uploadButton.setVisibility(View.VISIBLE);

            }
        });
    }

    @Override
    public void onSuccess(Object data, ChatNotification.NotificationType type) throws JSONException {
        if (activity.isActivityGone()) { return; }

        //Percorre o json recebido
        JSONObject dataObject = (JSONObject) data;

        //Pega a parte referente ao body
        JSONObject bodyObj = dataObject.optJSONObject("body");

        //Pega a parte referente ao data
        JSONObject defaultObj  = bodyObj.getJSONObject("data");

        //Pega o valor do id da imagem
        activity.imageId = defaultObj.getString("_id");

        // Logging follows the id assignment, so it is skipped whenever body.data or "_id" is
        // missing and a JSONException escapes.
        try {
            Logger2.debug("WALLETLOG", "uploadFile response: " + bodyObj.toString());
        }
        catch (Exception e){
            // ignored
        }

        //Mostra a imagem na view e remove o dialog
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.dismissAuthDialog();
                activity.imageViewRoot.setVisibility(View.VISIBLE);
                // The image shown is the local imageUri; the server reply supplies only the id.
                activity.imageView.setImageURI(Uri.parse(activity.imageUri));
            }
        });
    }
}
