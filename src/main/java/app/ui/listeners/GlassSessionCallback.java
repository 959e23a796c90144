/*
 * Turns a successful session-creation response into a QR code on the glass-session screen, or
 * reports failure with a toast. onSuccess reads nick, device id and password from the response
 * body and joins them into one string. It Base64-encodes that string and, on the UI thread,
 * renders it as a 150 by 150 QR bitmap, then swaps the create button for the image. Both callbacks
 * always dismiss the activity's auth dialog before returning, so the progress dialog never stays
 * open after a response.
 */
package app.ui.listeners;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;
import android.view.View;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import app.call.audio.ApiException;
import app.call.audio.JsonResponseCallback;
import app.util.ChatNotification.NotificationType;
import tv.ip.mano.R;
import tv.ip.my.activities.CreateGlassSessionActivity;

public class GlassSessionCallback extends JsonResponseCallback {

    public final CreateGlassSessionActivity activity;

    public GlassSessionCallback(CreateGlassSessionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object result, NotificationType logType) throws JSONException {
        // Throws JSONException, which onSuccess declares, when the response has no body object;
        // missing fields inside the body fall back to empty strings instead.
        JSONObject body = ((JSONObject) result).getJSONObject("body");
        final String nick = body.optString("nick", "");
        final String deviceId = body.optString("device_id", "");
        final String password = body.optString("password", "");
        // Fields are space-separated and trimmed, so with only nick "ana" present the string "ana
        // " becomes "ana", and with all three missing it becomes empty.
        final String content = nick.concat(" ").concat(deviceId).concat(" ").concat(password).trim();
        // NO_PADDING drops trailing '=' characters; getBytes uses the platform default charset.
        final String encodedContent = Base64.encodeToString(content.getBytes(), Base64.NO_PADDING);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Empty content skips encoding and falls through to the failure toast below.
                if (!content.isEmpty()) {
                    try {
                        com.google.zxing.qrcode.QRCodeWriter QR_CODE_Writer = new com.google.zxing.qrcode.QRCodeWriter();
                        com.google.zxing.common.BitMatrix bitMatrix = QR_CODE_Writer.encode(encodedContent, com.google.zxing.BarcodeFormat.QR_CODE, 150, 150);
                        int width = bitMatrix.getWidth();
                        int height = bitMatrix.getHeight();
                        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                        // Copies each QR module into the bitmap as a black or white pixel; the
                        // matrix may come back larger than 150 by 150, so its own width and height
                        // are used.
                        for (int x = 0; x < width; x++) {
                            for (int y = 0; y < height; y++) {
                                bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                            }
                        }

                        activity.messageText.setText(R.string.create_glass_session_message_2);
                        activity.createSessionButton.setVisibility(View.GONE);
                        activity.qrCodeImage.setVisibility(View.VISIBLE);
                        activity.qrCodeImage.setImageBitmap(bmp);

                        // Success path dismisses the dialog and returns early so the failure toast
                        // below is not shown.
                        activity.dismissAuthDialog();
                        return;
                    } catch (com.google.zxing.WriterException e1) {
                        e1.printStackTrace();
                    }
                }
                // Reached when content is empty or the writer threw, and shows the generic failure
                // message.
                activity.dismissAuthDialog();
                Toast.makeText(activity, R.string.create_glass_sassion_failed, Toast.LENGTH_SHORT).show();
            }

        });
    }

    @Override
    public void onError(ApiException ex, Object data, NotificationType logType) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.dismissAuthDialog();
                // Errors use a separate message from the encoding failure above.
                Toast.makeText(activity, R.string.create_glass_sassion_failed_unauth, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
