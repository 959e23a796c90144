/*
 * Saves the server settings dialog: it reads host, port and service addresses from their fields
 * with spaces stripped, writes them into the live HostAddress and AppSettings, and persists them
 * through ChatDatabase. It then points the notification client and the wallet API, where each
 * exists, at the mas server. It stops and clears the poll and quiz services, and reconnects the
 * controller when an engine is present. The username, password and quiz server values are applied
 * after that.
 */
package app.ui.listeners;

import android.content.DialogInterface;
import android.widget.EditText;

import app.call.audio.AppController;
import app.call.audio.AppSettings;
import app.call.audio.ApiClient;
import app.model.HostAddress;
import app.quiz.PollServicesController;
import app.quiz.QuizServicesController;
import app.storage.ChatDatabase;
import app.wallet.WalletManager;

public class ServerSettingsSaveListener implements DialogInterface.OnClickListener {
    private final BaseActivity settingsActivity;
    private final EditText serverField;
    private final EditText portField;
    private final EditText masServerField;
    private final EditText quizServerField;
    private final EditText contentServerField;
    private final EditText usernameField;
    private final EditText passwordField;

    public ServerSettingsSaveListener(BaseActivity settingsActivity,
               EditText serverField, EditText portField, EditText masServerField, EditText quizServerField,
               EditText contentServerField, EditText usernameField, EditText passwordField) {
        this.settingsActivity = settingsActivity;
        this.serverField = serverField;
        this.portField = portField;
        this.masServerField = masServerField;
        this.quizServerField = quizServerField;
        this.contentServerField = contentServerField;
        this.usernameField = usernameField;
        this.passwordField = passwordField;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Every space is removed, not only leading and trailing ones, so " my host " becomes
        // "myhost".
        String server = serverField.getText().toString().replace(" ", "");
        int port;
        try {
            // Spaces are stripped before parsing, so " 50 60" parses as 5060, while empty or
            // non-numeric text such as "80a" throws and becomes 0.
            port = Integer.parseInt(portField.getText().toString().replace(" ", ""));
        } catch (NumberFormatException e) {
            port = 0;
        }
        String masServer = masServerField.getText().toString().replace(" ", "");
        String quizServer = quizServerField.getText().toString().replace(" ", "");
        String contentServer = contentServerField.getText().toString().replace(" ", "");
        AppController controller = settingsActivity.controller;
        AppController.ServerType serverType = settingsActivity.sharedFileCallback;
        // A port of 0 falls back to the default port
        if (port == 0) {
            port = AppSettings.defaultSipPort;
        }
        // currentServer is changed in place, so anything else holding this HostAddress sees the
        // new host, port and servers at once.
        HostAddress hostAddress = controller.sponsorController.currentServer;
        hostAddress.host = server;
        hostAddress.port = port;
        hostAddress.masServer = masServer;
        hostAddress.contentServer = contentServer;
        AppSettings settings = controller.settings;
        settings.sipServerHost = server;
        settings.sipPort = port;
        ChatDatabase.instance.setStringSetting("sip_server", server);
        ChatDatabase.instance.setIntSetting("irm_server_port_key", port);
        ChatDatabase.instance.setStringSetting("mas_server", masServer);
        ChatDatabase.instance.setStringSetting("content_server_key", contentServer);
        // Stored as the enum ordinal, so reordering the AppController.ServerType constants changes
        // what saved values mean.
        ChatDatabase.instance.setLongSetting("server_type_key", (long) serverType.ordinal());
        // The notification client and the wallet API both take the mas server as their base URL,
        // each only when it is not null.
        ApiClient restClient = controller.notificationController;
        if (restClient != null) {
            restClient.baseUrl = masServer;
        }
        settings.mainApiUrl = masServer;
        WalletManager wallet = WalletManager.getInstance();
        if (wallet.api != null) wallet.api.baseUrl = masServer;
        PollServicesController pollServices = controller.pollServices;
        // Existing poll and quiz services are stopped and their references set to null, so the
        // controller no longer holds services set up for the previous servers.
        if (pollServices != null) {
            pollServices.finish2();
            controller.pollServices = null;
        }
        QuizServicesController quizServices = controller.quizServices;
        if (quizServices != null) {
            quizServices.cancel();
            controller.quizServices = null;
        }
        // Without an engine nothing is reconnected; the new values stay in settings and storage.
        if (controller.engine != null) {
            controller.reconnect();
        }
        // Username and password go into cssService and ppcsService in memory only; unlike the
        // server values, they are not written to ChatDatabase.
        settingsActivity.controller.settings.cssService = usernameField.getText().toString();
        settingsActivity.controller.settings.ppcsService = passwordField.getText().toString();
        settingsActivity.controller.settings.quizServerUrl = quizServer;
        ChatDatabase.instance.setStringSetting("quiz_server", quizServer);
    }
}
