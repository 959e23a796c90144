/*
 * Handles the JSON response of a group lookup. On success it inserts or updates the group in
 * ChatDatabase and passes its id to the first registered SyncListener. On an error whose payload
 * reports a "not found" token, that same listener receives null instead. When no listener is
 * registered, the result is kept in the MyIPTVPrefsFile shared preferences for later pickup: the
 * open_privmsg string on success, or the invalid_group_invite flag on error. Both paths post their
 * work to the context's main looper and read controller.listeners under its lock.
 */
package app.call.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.GroupInfo;
import app.storage.ChatDatabase;
import app.util.ChatNotification;

public class GroupResponseHandler extends JsonResponseCallback {

    public final AppController controller;

    public GroupResponseHandler(AppController controller) {
        this.controller = controller;
    }

    /**
     * Only JSONException is caught here; the payload must be a String holding a JSON array of
     * objects for the check below to run.
     */
    @Override
    public void onError(ApiException e, Object jsonObject, ChatNotification.NotificationType type) {
        try {
            if (e != null && e.payload != null) {
                JSONArray body = new JSONArray((String)e.payload);
                for (int i = 0; i < body.length(); i++) {
                    JSONObject element = body.getJSONObject(i);
                        // An element matches when cause is exactly "not found" and field is
                        // "token" in any letter case; elements without both keys are skipped.
                        if (element.has("field") && element.has("cause")  &&
                                element.getString("cause").equals("not found")
                                && element.getString("field").equalsIgnoreCase("token")) {
                            Handler mainHandler = new Handler(controller.context.getMainLooper());
                            Runnable notifyListener = new Runnable() {
                                @Override
                                public void run() {
                                    synchronized(controller.listeners) {
                                        // Only the listener at index 0 receives the result; any
                                        // other registered listener is not called.
                                        if (controller.listeners.size() > 0) {
                                            SyncListener l = controller.listeners.get(0);
                                            if (l != null) {
                                                l.onLinkReceived(null);
                                            }
                                        } else {
                                            SharedPreferences sharedPrefs = controller.context.getSharedPreferences("MyIPTVPrefsFile", Context.MODE_PRIVATE);
                                            SharedPreferences.Editor editor = sharedPrefs.edit();
                                            editor.putBoolean("invalid_group_invite", true);
                                            editor.apply();
                                        }
                                    }
                                }
                            };
                            // A Runnable is posted for each matching element, so two matching
                            // entries would deliver null twice.
                            mainHandler.post(notifyListener);
                        }
                    }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * onSuccess lets JSONException propagate: a missing "body" object, a missing "name" or a
     * non-integer "member_count" stops it before anything is saved.
     */
    @Override
    public void onSuccess(Object jsonObject, ChatNotification.NotificationType type) throws JSONException {
        JSONObject body = ((JSONObject)jsonObject).getJSONObject("body");
        if (body.has("id") && body.getString("id") != null) {
            // Reuses the stored group under this id, so fields not assigned below keep their
            // stored values; a fresh GroupInfo is used only when none exists.
            GroupInfo group = ChatDatabase.instance.getGroup(body.getString("id"));
            if (group == null) {
                group = new GroupInfo();
            }
            // The server id is kept in avatarUrl, and that same value is the groupId handed to the
            // listener or saved as open_privmsg.
            group.avatarUrl = body.getString("id");
            group.name = body.getString("name");
            body.getInt("member_count");
            // Each flag defaults to false when its key is absent, so a missing key clears a
            // previously stored true value.
            group.isArchived = body.optBoolean("broadcast", false);
            group.isHidden = body.optBoolean("followers", false);
            group.isPublic = body.optBoolean("mute", false);
            group.isAdmin = body.optBoolean("owner", false);
            group.isMuted = body.optBoolean("admin", false);
            // topic is overwritten only when avatar_id is present; otherwise an existing group
            // keeps its stored topic.
            if (body.has("avatar_id")) {
                group.topic = body.getString("avatar_id");
            }
            // The null fallback leaves description null when invite_token is absent.
            group.description = body.optString("invite_token", null);
            group.isLocked = false;
            ChatDatabase.instance.saveGroup(group);
            // Copied into a final local so the anonymous Runnable can capture it after this method
            // returns.
            final String groupId = group.avatarUrl;

            Handler mainHandler = new Handler(controller.context.getMainLooper());
            Runnable notifyListener = new Runnable() {
                @Override
                public void run() {
                    synchronized(controller.listeners) {
                        if (controller.listeners.size() > 0) {
                            SyncListener l = controller.listeners.get(0);
                            if (l != null) {
                                l.onLinkReceived(groupId);
                            }
                        } else {
                            SharedPreferences sharedPrefs = controller.context.getSharedPreferences("MyIPTVPrefsFile", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPrefs.edit();
                            editor.putString("open_privmsg", groupId);
                            editor.apply();
                        }
                    }
                }
            };
            mainHandler.post(notifyListener);
        }
    }
}
