/*
 * Base activity for chat screens. onCreate builds a ChatClient from the app settings, with this
 * activity as the listener, and lets the subclass build its views. It then either starts a session
 * or clears any pending result, depending on requiresLogin. onActivityResult marks a result as
 * pending for request code 1, and canProceed uses that mark up once.
 */
package app.util;

import android.content.Intent;
import android.os.Bundle;

import app.call.audio.ApiException;
import app.call.audio.AppController;
import app.call.audio.AppSettings;
import app.ui.listeners.BaseActivity;

public abstract class BaseChatActivity
		extends BaseActivity
		implements ChatClient.ChatListener {

    public ChatClient chatClient;

	public boolean resultPending = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

	    // Assigned before super.onCreate, so it already holds false while the base activity's
	    // onCreate runs.
	    requiresRegistration = false;

        super.onCreate(savedInstanceState);

        AppSettings settings = AppController.instance.settings;

        // Both context and listener are this activity, so the callbacks ChatClient forwards arrive
        // in this class or a subclass.
        chatClient = new ChatClient(this, this,
	                                settings.appName,
		                            settings.appVersion,
		                            settings.mainApiUrl);

        initViews();


        if (!isLoginSkipped()) {

            if (requiresLogin()) {
                startSession();
            } else {
                // The return value is ignored; the call only clears resultPending.
                canProceed(true);
            }
        }
    }


    /**
     * Returns false once after a pending result and clears it; with clearResultPending true it
     * always returns true. Example: after onActivityResult(1, ...), canProceed(false) gives false
     * and the next call gives true.
     */
    public boolean canProceed(boolean clearResultPending) {

        boolean proceed = true;

        if (clearResultPending) {
            resultPending = false;
        }

        if (resultPending) {
            proceed = false;
            resultPending = false;
        }

        return proceed;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 1:

	        	// Only request code 1 marks a result as pending; resultCode and data are not read.
	        	resultPending = true;

	            break;

            default:
                break;
        }
    }

    public abstract void initViews();

    public abstract boolean requiresLogin();

    public abstract void startSession();

    @Override
    public void onRegistrationActivated(String fromId, String toId, String groupId,
			                ChatNotification notification, ApiException exception) {

    }

	@Override
	public void onRegistrationConfirmed(String fromId, String toId, String groupId,
			                ChatNotification notification, ApiException exception) {

	}


	@Override
	public void onNotificationReceived(ChatNotification notification,
			                           ApiException exception) {

	}

    @Override
    public void onMessageNotification(ChatNotification notification,
			                          ApiException exception) {

    }

    // asks the server about the saved account (the answer comes to onMediaMessage); false when there is nothing to check
    public boolean checkRegistration(boolean force) {
        AppController controller = AppController.instance;
        // force bypasses only the active-session check; without a login nothing is sent either
        // way.
        if (!controller.isLoggedIn() || (controller.sessionActive && !force)) {
            return false;
        }
        chatClient.client.getUserInfoByLocation(controller.getLoginUser(), controller.getLoginPassword(), 0, 0);
        return true;
    }

    public boolean isLoginSkipped() {

        boolean ret = false;

        // Always false here, so onCreate takes the login branch unless a subclass overrides this.
        return ret;
    }

}
