/*
 * Wraps a non-cancelable ProgressDialog picked by DialogType, with a fixed title and message per
 * type, an optional timeout, and a listener told when the dialog goes away. Callers get an
 * instance from getDialog and go through the static show and dismiss, which ignore null. The
 * instance show first closes any dialog the instance already holds. If the timeout is positive, a
 * Handler closes the dialog after that many milliseconds. The listener's second argument is true
 * for a timeout close and false for an explicit dismiss.
 */
package tv.ip.platform.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

public class DialogInfo {

	public enum DialogType {
		DIALOG_TYPE_NONE,
		DIALOG_TYPE_CONNECTING,
		DIALOG_TYPE_AUTHENTICATING,
		DIALOG_TYPE_CHANNEL_LIST,
		DIALOG_TYPE_ENTERING_CHANNEL,
		DIALOG_TYPE_MAS_REQUEST,
		DIALOG_TYPE_CHECKING_REGISTRATION,
		DIALOG_TYPE_WAIT_SMS,
		DIALOG_TYPE_PROCESSING_VIDEO;
	}

	public interface DialogInfoListener {
		public void onDlgInfoEventDismiss(DialogInfo dialogInfo, boolean canceledAutomatically);
	}

	private DialogType mType;
	private String mTitle;
	private String mMessage;
	private int mTimeoutMs;
	private DialogInfoListener mDelegate;

	private ProgressDialog mProgressDialog;
	private Handler mProgressDialogTimeoutHandler;
	private Runnable mProgressDialogTimeoutRunnable;

	/**
	 * DIALOG_TYPE_NONE has no case and yields null, which the static show and dismiss accept as a
	 * no-op.
	 */
	public static DialogInfo getDialog(DialogInfoListener dlgInfoListener, DialogType type, int timeoutMS) {
		switch (type) {
			case DIALOG_TYPE_CONNECTING:
				return new DialogInfo(dlgInfoListener, type, "Conectando", "Por favor aguarde...", timeoutMS);
			case DIALOG_TYPE_AUTHENTICATING:
				return new DialogInfo(dlgInfoListener, type, "Autenticando", "Por favor aguarde...", timeoutMS);
			case DIALOG_TYPE_CHANNEL_LIST:
				return new DialogInfo(dlgInfoListener, type, "Recebendo lista de canais", "Por favor aguarde...", timeoutMS);
			case DIALOG_TYPE_ENTERING_CHANNEL:
				return new DialogInfo(dlgInfoListener, type, "Entrando no canal", "Por favor aguarde...", timeoutMS);
			case DIALOG_TYPE_MAS_REQUEST:
				return new DialogInfo(dlgInfoListener, type, "Aguardando resposta do servidor", "Por favor aguarde...", timeoutMS);
			case DIALOG_TYPE_CHECKING_REGISTRATION:
				return new DialogInfo(dlgInfoListener, type, "Verificando registro", "Por favor aguarde...", timeoutMS);
			case DIALOG_TYPE_WAIT_SMS:
				return new DialogInfo(dlgInfoListener, type, "Finalizando registro", "Por favor aguarde", timeoutMS);
			case DIALOG_TYPE_PROCESSING_VIDEO:
				return new DialogInfo(dlgInfoListener, type, "Processando v\u00eddeo", "Por favor aguarde", timeoutMS);
		}
		return null;
	}

	public static void show(DialogInfo dlgInfo, Context context) {
		if (dlgInfo != null) {
			dlgInfo.show(context);
		}
	}

	public static void dismiss(DialogInfo dlgInfo) {
		if (dlgInfo != null) {
			dlgInfo.dismiss();
		}
	}

	public DialogType getType() {
		return mType;
	}

	private DialogInfo(DialogInfoListener dialogInfoListener, DialogType type, String title, String message, int timeoutMS) {
		mType = type;
		mTitle = title;
		mMessage = message;
		mTimeoutMs = timeoutMS;
		mDelegate = dialogInfoListener;
	}

	/**
	 * The delegate is detached around the internal dismiss, so reopening does not report a dismiss
	 * to the listener.
	 */
	private void show(Context context) {
		DialogInfoListener delegate = mDelegate;
		mDelegate = null;
		dismiss();
		mDelegate = delegate;
		try {
			mProgressDialog = new ProgressDialog(context);
			mProgressDialog.setTitle(mTitle);
			mProgressDialog.setMessage(mMessage);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			if (mTimeoutMs > 0) {
				// new Handler() binds to the calling thread's Looper, so the timeout runs on the
				// thread that called show.
				mProgressDialogTimeoutHandler = new Handler();
				mProgressDialogTimeoutRunnable = new Runnable() {
					@Override
					public void run() {
						if (mProgressDialog != null) {
							try {
								mProgressDialog.dismiss();
							}catch (Exception e) {
							}
							mProgressDialog = null;
						}
						if (mDelegate != null) {
							mDelegate.onDlgInfoEventDismiss(DialogInfo.this, true);
						}
					}
				};
				// For example, timeoutMS 30000 fires the runnable 30 seconds later unless dismiss
				// removes it first.
				mProgressDialogTimeoutHandler.postDelayed(mProgressDialogTimeoutRunnable, mTimeoutMs);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The pending timeout is cancelled first, so it cannot fire after an explicit close and notify
	 * the listener a second time.
	 */
	private void dismiss() {
		try {
			if (mProgressDialogTimeoutHandler != null && mProgressDialogTimeoutRunnable != null) {
				mProgressDialogTimeoutHandler.removeCallbacks(mProgressDialogTimeoutRunnable);
				mProgressDialogTimeoutHandler = null;
				mProgressDialogTimeoutRunnable = null;
			}
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			// The listener is told even when no dialog was showing.
			if (mDelegate != null) {
				mDelegate.onDlgInfoEventDismiss(DialogInfo.this, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
