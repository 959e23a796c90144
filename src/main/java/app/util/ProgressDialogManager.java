/*
 * Shows a non-cancelable progress dialog whose title and message are chosen by type, can close it
 * automatically after a timeout, and reports every close to a listener. create builds a manager
 * from a type. show opens the dialog and schedules a DialogDismisser on a Handler. dismiss cancels
 * that schedule and closes the dialog. DialogDismisser and dismiss both clear the shared
 * progressDialog field and call onDismiss2, with true for a timeout and false for an explicit
 * close.
 */
package app.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

import tv.ip.mano.R;

public class ProgressDialogManager {

    public enum DialogType {
        DIALOG_TYPE_NONE,
        DIALOG_TYPE_CONNECTING,
        DIALOG_TYPE_AUTHENTICATING,
        DIALOG_TYPE_CHANNEL_LIST,
        DIALOG_TYPE_ENTERING_CHANNEL,
        DIALOG_TYPE_MAS_REQUEST,
        DIALOG_TYPE_CHECKING_REGISTRATION,
        DIALOG_TYPE_WAIT_SMS,
        DIALOG_TYPE_PROCESSING_VIDEO
    }

    public interface DismissListener {
        void onDismiss2(ProgressDialogManager dialogManager, boolean timeout);
    }

    public DialogType dialogType;
    public ProgressDialog progressDialog;
    public Handler handler;
    public Runnable timeoutRunnable;
    public DismissListener listener;
    public String title;
    public String message;
    /**
     * Zero or negative means the dialog is never closed automatically.
     */
    public int timeoutMillis;

    /**
     * Returns null for DIALOG_TYPE_NONE, and show ignores a null manager, so NONE means no dialog
     * is shown. Every other type uses the please_wait string as its message.
     */
    public static ProgressDialogManager create(Context context, DismissListener listener, DialogType dialogType, int timeoutMillis) {
        switch (dialogType) {
            case DIALOG_TYPE_NONE:
                return null;
            case DIALOG_TYPE_CONNECTING:
                return new ProgressDialogManager(listener, dialogType, context.getString(R.string.connecting), context.getString(R.string.please_wait), timeoutMillis);
            case DIALOG_TYPE_AUTHENTICATING:
                return new ProgressDialogManager(listener, dialogType, context.getString(R.string.authenticating), context.getString(R.string.please_wait), timeoutMillis);
            case DIALOG_TYPE_CHANNEL_LIST:
                return new ProgressDialogManager(listener, dialogType, "Recebendo lista de canais", context.getString(R.string.please_wait), timeoutMillis);
            case DIALOG_TYPE_ENTERING_CHANNEL:
                return new ProgressDialogManager(listener, dialogType, "Entrando no canal", context.getString(R.string.please_wait), timeoutMillis);
            case DIALOG_TYPE_MAS_REQUEST:
                return new ProgressDialogManager(listener, dialogType, context.getString(R.string.waiting_for_server_response), context.getString(R.string.please_wait), timeoutMillis);
            case DIALOG_TYPE_CHECKING_REGISTRATION:
                return new ProgressDialogManager(listener, dialogType, "Verificando registro", context.getString(R.string.please_wait), timeoutMillis);
            case DIALOG_TYPE_WAIT_SMS:
                return new ProgressDialogManager(listener, dialogType, "Finalizando registro", context.getString(R.string.please_wait), timeoutMillis);
            case DIALOG_TYPE_PROCESSING_VIDEO:
                return new ProgressDialogManager(listener, dialogType, context.getString(R.string.processing_video), context.getString(R.string.please_wait), timeoutMillis);
            default:
                return null;
        }
    }

    public ProgressDialogManager(DismissListener listener, DialogType dialogType, String title, String message, int timeoutMillis) {
        this.dialogType = dialogType;
        this.title = title;
        this.message = message;
        this.timeoutMillis = timeoutMillis;
        this.listener = listener;
    }

    public static void show(ProgressDialogManager progressDialogManager, Context context) {
        if (progressDialogManager != null) {

            // An open dialog is closed first through dismiss(). That cancels its pending timeout
            // and calls the listener with false before the new dialog appears.
            if (progressDialogManager.progressDialog != null) {
                progressDialogManager.dismiss();
            }

            try {

                progressDialogManager.progressDialog = new ProgressDialog(context);
                progressDialogManager.progressDialog.setTitle(progressDialogManager.title);
                progressDialogManager.progressDialog.setMessage(progressDialogManager.message);
                // The back key cannot close it, so only dismiss or the timeout does.
                progressDialogManager.progressDialog.setCancelable(false);
                progressDialogManager.progressDialog.show();

                if (progressDialogManager.timeoutMillis > 0) {
                    // new Handler() binds to the calling thread's Looper, so show must run on a
                    // thread that has one. The timeout then runs on that same thread.
                    progressDialogManager.handler = new Handler();
                    progressDialogManager.timeoutRunnable = new DialogDismisser(progressDialogManager);
                    // For example, a timeoutMillis of 30000 closes the dialog 30 seconds after
                    // show unless dismiss runs first.
                    progressDialogManager.handler.postDelayed(progressDialogManager.timeoutRunnable, progressDialogManager.timeoutMillis);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each step checks for null, so a second call only notifies the listener again. The listener
     * gets false even when no dialog was open.
     */
    public final void dismiss() {
        try {
            if (handler != null && timeoutRunnable != null) {
                // Removing the callback first stops DialogDismisser from firing later and
                // reporting a second close as a timeout.
                handler.removeCallbacks(timeoutRunnable);
                handler = null;
                timeoutRunnable = null;
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (listener != null) {
                listener.onDismiss2(this, false);
            }
        } catch (Exception e) {
            // Any exception, including one thrown by the listener, is printed and swallowed.
            e.printStackTrace();
        }
    }
}
