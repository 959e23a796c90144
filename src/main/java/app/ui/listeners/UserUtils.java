package app.ui.listeners;

import app.call.audio.AppController;
import app.call.audio.AppSettings;

/**
 * Tells the nicks of the server's services (channel, chat, playlist and room services) from the users'.
 */
public class UserUtils {

    public static boolean isService(String nick) {
        // A null nick is never a service.
        if (nick == null) {
            return false;
        }
        AppSettings settings = AppController.instance.settings;
        // The match ignores case. Settings are read on each call, so changed service nicks take
        // effect at once.
        return nick.equalsIgnoreCase(settings.cssService) || nick.equalsIgnoreCase(settings.ppcsService)
                || nick.equalsIgnoreCase(settings.playlistService) || nick.equalsIgnoreCase(settings.roomService)
                || nick.equalsIgnoreCase(settings.acsNick);
    }
}
