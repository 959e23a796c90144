/*
 * Applies a successful unsubscribe reply on the UI thread, but only after checking that the reply
 * matches the topic. It turns the follow button white and marks the channel as unsubscribed in the
 * local my_channel table. It also removes the topic from the settings' in-memory set and saves the
 * remaining topics as a JSON array setting.
 */
package app.ui.listeners;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;

import java.util.Iterator;

import app.call.audio.AppController;
import app.call.audio.AppSettings;
import app.storage.ChatDatabase;
import tv.ip.mano.R;

public class UnsubscribeUiRunnable implements Runnable {

    private final UnsubscribeCallback callback;
    private final Object response;

    public UnsubscribeUiRunnable(UnsubscribeCallback unsubscribeCallback, Object response) {
        this.callback = unsubscribeCallback;
        this.response = response;
    }

    @Override
    public void run() {
        final UnsubscribeClickListener clickListener = this.callback.clickListener;
        if (clickListener.listener.activity.controller.matchesChannel(this.response, clickListener.topic)) {
            final BaseVideoActivity activity = this.callback.clickListener.listener.activity;
            activity.topicSubscribeButton.setColorFilter(AppController.getColor(activity, R.color.white));
            // Mark the channel as unsubscribed in the local database
            ChatDatabase database = ChatDatabase.instance;
            String channelName = clickListener.channelName;
            // Locking on the database instance keeps the exists check and the write together, so
            // no other code that locks the same instance can add the row between them.
            synchronized (database) {
                if (channelName != null) {
                    boolean exists = database.channelExists(channelName);
                    SQLiteDatabase writableDatabase = database.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("unsubscribed", Integer.valueOf(1));
                    // An existing row only has unsubscribed set to 1; a missing row is inserted
                    // with the channel name and that flag. A null channel name skips the database
                    // step.
                    if (exists) {
                        writableDatabase.update("my_channel", values, "channel=?", new String[]{channelName});
                    } else {
                        values.put("channel", channelName);
                        writableDatabase.insert("my_channel", null, values);
                    }
                }
            }
            final AppSettings settings = clickListener.listener.activity.controller.settings;
            settings.snsTopics.remove(clickListener.topic);
            final JSONArray array = new JSONArray();
            // The whole remaining set is written again in its iteration order. With topics a and b
            // left the setting becomes ["a","b"], and an empty set saves [].
            final Iterator<String> iterator = settings.snsTopics.iterator();
            while (iterator.hasNext()) {
                array.put(iterator.next());
            }
            ChatDatabase.instance.setStringSetting("sns_topics_key", array.toString());
        }
    }
}
