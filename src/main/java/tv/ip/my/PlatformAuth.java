/*
 * Feeds LoginActivity with values read from the AppController singleton: credentials from the
 * stored server account, the application name as realm, and the controller's server URL.
 */
package tv.ip.my;

import app.call.audio.AppController;
import app.call.audio.UserAccount;
import tv.ip.platform.login.LoginActivity;
import tv.ip.platform.login.UserCredentials;

public class PlatformAuth extends LoginActivity {

    @Override
    protected UserCredentials getCredentials() {
        UserAccount userInfo = AppController.getInstance().settings.serverInfo;
        // Returns null when no account is stored or it is not logged in, so the base activity gets
        // no credentials.
        if (userInfo != null && userInfo.isLoggedIn()) return  new UserCredentials(userInfo.nick, userInfo.token, userInfo.userId);
        else return null;
    }

    @Override
    public String getRealm() {
        return AppController.getInstance().settings.appName;
    }

    @Override
    public String getMasServer() {
        return AppController.getInstance().getMasServerUrl();
    }


}
