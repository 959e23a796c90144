package app.call.audio;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

// Window focus of the channel: the windows shown instead of the mosaic, the main one and the
// picture-in-picture one. Sent to the channel as its "C" mode: {"wf":{"list":[{"n":..,"main":true},..]}}
public class WindowFocusLog {
    public List<String> windowNames = new ArrayList<>();
    public String mainWindow = "";
    public String pipWindow = "";

    // focusData null: back to the mosaic
    public void sendFocusData(String focusData) {
        // Cleared first, so JSON that fails to parse leaves no windows while the string is still
        // sent with +C.
        windowNames.clear();
        mainWindow = "";
        pipWindow = "";
        if (focusData != null) {
            try {
                JSONArray list = new JSONObject(focusData).getJSONObject("wf").getJSONArray("list");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject win = list.getJSONObject(i);
                    String name = win.getString("n");
                    windowNames.add(name);
                    // A window marked both main and pip counts as main only; with several main
                    // windows, the last one wins.
                    if (win.optBoolean("main", false)) {
                        mainWindow = name;
                    } else if (win.optBoolean("pip", false)) {
                        pipWindow = name;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        AppController controller = AppController.instance;
        if (focusData == null) {
            // "-C" removes the mode; "+C" sets it with the JSON as its argument.
            controller.setChannelMode(controller.channelName, "-C", "");
        } else {
            controller.setChannelMode(controller.channelName, "+C", focusData);
        }
    }

    // the current window focus in the form sendFocusData takes; null while the mosaic is shown
    public String toJson() {
        if (windowNames.isEmpty()) return null;
        try {
            // Windows a and b with a as main give
            // {"wf":{"list":[{"n":"a","main":true},{"n":"b"}]}}.
            JSONArray windows = new JSONArray();
            for (String name : windowNames) {
                JSONObject win = new JSONObject();
                win.put("n", name);
                if (name.equals(mainWindow)) {
                    win.put("main", true);
                } else if (name.equals(pipWindow)) {
                    win.put("pip", true);
                }
                windows.put(win);
            }
            return new JSONObject().put("wf", new JSONObject().put("list", windows)).toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
