package tv.ip.my;

import tv.ip.my.controller.AppController;
import tv.ip.my.controller.UserInfo;
import tv.ip.platform.login.LoginActivity;
import tv.ip.platform.login.UserCredentials;

public class PlatformAuth extends LoginActivity {

    @Override
    protected UserCredentials getCredentials() {
        UserInfo userInfo = AppController.getInstance().getAppSettings().getUserInfo();
        if (userInfo.isRegistered()) return  new UserCredentials(userInfo.getNick(), userInfo.getPassword(), userInfo.getDeviceId());
        else return null;
    }

    @Override
    public String getRealm() {
        return AppController.getInstance().getAppSettings().getAppName();
    }

    @Override
    public String getMasServer() {
        return AppController.getInstance().getCurrentMasServer();
    }


}
