/*
 * Fills the server settings form when a spinner entry is picked. Selecting the last position of
 * audioInputOptions loads the custom values from settings. Any other position derives URLs from
 * appName and reads service names from stored settings. Every field is then disabled and
 * re-enabled only for the last entry of entries. owner.sharedFileCallback records the chosen
 * server type.
 */
package app.ui.listeners;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import java.util.List;
import java.util.Locale;

import app.call.audio.AppController;
import app.storage.ChatDatabase;

public class ServerSelectListener implements AdapterView.OnItemSelectedListener {

    public final BaseActivity owner;
    public final EditText nameField;
    public final EditText codeField;
    public final EditText apiField;
    public final EditText webField;
    public final EditText staticField;
    public final EditText cssField;
    public final EditText ppcsField;
    /**
     * entries decides the server type and whether the fields are editable. Field values follow
     * audioInputOptions instead, so the two agree only when both lists are the same size.
     */
    public final List entries;

    public ServerSelectListener(
            BaseActivity owner,
            EditText nameField,
            EditText codeField,
            EditText apiField,
            EditText webField,
            EditText staticField,
            EditText cssField,
            EditText ppcsField,
            List entries) {
        this.owner = owner;
        this.nameField = nameField;
        this.codeField = codeField;
        this.apiField = apiField;
        this.webField = webField;
        this.staticField = staticField;
        this.cssField = cssField;
        this.ppcsField = ppcsField;
        this.entries = entries;
    }

    @Override
    public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
        nameField.setText(owner.controller.settings.getSipServer(position));
        // Locale.ENGLISH keeps the port in ASCII digits whatever the device locale.
        codeField.setText(String.format(Locale.ENGLISH, "%d", owner.controller.settings.getSipPort(position)));
        // Non-last positions get an API URL formatted from appName. The last position gets
        // settings.mainApiUrl.
        apiField.setText(
                (position != owner.controller.settings.audioInputOptions.size() - 1) ?
                        String.format("https://%s-api.service.example", owner.controller.settings.appName) :
                        owner.controller.settings.mainApiUrl
        );
        webField.setText(
                (position != owner.controller.settings.audioInputOptions.size() - 1) ?
                        String.format("https://%s-api.service.example", owner.controller.settings.appName) :
                        owner.controller.settings.quizServerUrl
        );
        String staticUrl;
        if (position != owner.controller.settings.audioInputOptions.size() - 1) {
            String productionUrl = ChatDatabase.instance.getStringSetting("content_production_base_url_key");
            // A stored production URL is used only when it is non-null and non-empty; otherwise a
            // URL formatted from appName is used.
            staticUrl = (productionUrl != null && !productionUrl.isEmpty()) ?
                    productionUrl :
                    String.format("https://%s-static.service.example", owner.controller.settings.appName);
        } else {
            staticUrl = owner.controller.settings.staticBaseUrl;
        }
        staticField.setText(staticUrl);
        String cssNick;
        if (position != owner.controller.settings.audioInputOptions.size() - 1) {
            cssNick = ChatDatabase.instance.getStringSetting("css_nick_key");
            // Unlike the static URL, an empty stored CSS name is kept, and only null falls back to
            // "css".
            if (cssNick == null) {
                cssNick = "css";
            }
        } else {
            cssNick = owner.controller.settings.cssService;
        }
        cssField.setText(cssNick);
        String ppcsNick;
        if (position != owner.controller.settings.audioInputOptions.size() - 1) {
            ppcsNick = ChatDatabase.instance.getStringSetting("ppcs_nick_key");
            // The same null-only fallback applies here, with "ppcs" as the default.
            if (ppcsNick == null) {
                ppcsNick = "ppcs";
            }
        } else {
            ppcsNick = owner.controller.settings.ppcsService;
        }
        ppcsField.setText(ppcsNick);
        // All fields are disabled first, so a previous user-defined selection cannot leave them
        // editable.
        apiField.setEnabled(false);
        webField.setEnabled(false);
        nameField.setEnabled(false);
        codeField.setEnabled(false);
        staticField.setEnabled(false);
        cssField.setEnabled(false);
        ppcsField.setEnabled(false);
        // Any long-click handler on the API field is cleared on every selection.
        apiField.setOnLongClickListener(null);
        // Position 0 is checked first, so a one-entry list is AUTOMATIC. With three entries,
        // position 1 is SPONSORED and position 2 is USER_DEFINED with editable fields.
        if (position == 0) {
            owner.sharedFileCallback = AppController.ServerType.AUTOMATIC;
        } else {
            if (position == entries.size() - 1) {
                owner.sharedFileCallback = AppController.ServerType.USER_DEFINED;
                nameField.setEnabled(true);
                codeField.setEnabled(true);
                apiField.setEnabled(true);
                webField.setEnabled(true);
                staticField.setEnabled(true);
                cssField.setEnabled(true);
                ppcsField.setEnabled(true);
            } else {
                owner.sharedFileCallback = AppController.ServerType.SPONSORED;
            }
        }
    }


    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }
}
