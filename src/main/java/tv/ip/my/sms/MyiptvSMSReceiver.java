package tv.ip.my.sms;

import tv.ip.my.controller.AppController;
import tv.ip.platform.sms.SMSReceiver;

public class MyiptvSMSReceiver extends SMSReceiver {

    @Override
    protected void onSMSCode(String code) {
        AppController.getInstance().notifySMSCode(code);
    }
}
