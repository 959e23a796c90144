/*
 * Forwards each SMS code that the base receiver extracts to the shared AppController instance.
 */
package tv.ip.my.sms;

import app.call.audio.AppController;
import tv.ip.platform.sms.SMSReceiver;

public class MyiptvSMSReceiver extends SMSReceiver {

    @Override
    protected void onSMSCode(String code) {
        AppController.getInstance().notifySMSCode(code);
    }
}
