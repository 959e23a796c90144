package tv.ip.my.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.call.audio.JsonResponseCallback;
import app.chat.ui.RoomChatFragment;
import app.model.Selectable;
import app.model.StateListener;
import app.model.Topic;
import app.stream.BitrateProfiles;
import app.ui.listeners.ActivityCallbacks;
import app.ui.listeners.BaseActivity;
import app.ui.listeners.BaseVideoActivity;

import tv.ip.mano.R;

// Chat of a class room (extra EXTRA_CHANNEL) opened while a transmission is on: the room's RoomChatFragment, no video
public class ChatRoomActivity extends BaseActivity implements ActivityCallbacks {
    public String room;
    public Topic classData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        room = getIntent().getStringExtra("EXTRA_CHANNEL");
        // Without a room there is nothing to show, and the return skips the layout and fragment
        // setup.
        if (room == null) {
            finish();
            return;
        }
        // When this is null, the title falls back to the room name.
        classData = controller.roomDataCache.getRoom(room);
        setContentView(R.layout.activity_chat_room);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        toolbar.setTitle(getChannelTitle());
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Only on first creation: after recreation the fragment manager restores the existing
        // fragment, and adding again would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.chat_room_container, RoomChatFragment.newInstance(2, room))
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getChannelTitle() {
        // Prefers the cached topic and uses the raw room name otherwise.
        return classData != null ? classData.topic : room;
    }

    @Override
    public String getStatus() {
        return "room";
    }

    @Override
    public String getLastMessage() {
        return room;
    }

    @Override
    public void close() {
        finish();
    }

    @Override
    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * From here the ActivityCallbacks methods do nothing or return fixed values: not connected,
     * not muted, not loading, not ready, count and index 0.
     */
    @Override
    public void reloadList() {}

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public void disconnect() {}

    @Override
    public boolean isMuted() {
        return false;
    }

    @Override
    public JsonResponseCallback getCallbackHandler() {
        // Callers get null here and must check for it.
        return null;
    }

    @Override
    public void showNotifications() {}

    @Override
    public void hideKeyboard() {}

    @Override
    public void setAdapterState(BaseVideoActivity.UserListListener listener) {}

    @Override
    public void scrollToBottom() {}

    @Override
    public void clearHistory() {}

    @Override
    public void updateTitle() {}

    @Override
    public void addListener(BaseVideoActivity.UserListListener listener) {}

    @Override
    public void refresh() {}

    @Override
    public BaseVideoActivity.ShareMode getChatModel() {
        return BaseVideoActivity.ShareMode.NONE;
    }

    @Override
    public void setFullscreen(boolean flag) {}

    @Override
    public void showError() {}

    @Override
    public void setPosition(int p) {}

    @Override
    public void pauseMedia() {}

    @Override
    public void startMedia() {}

    @Override
    public void resumeMedia() {}

    @Override
    public void setRequestHandler(BaseVideoActivity.ChatAdapterHolder holder) {}

    @Override
    public void onLoadStarted() {}

    @Override
    public void dismissAll() {}

    @Override
    public void requestFocus() {}

    @Override
    public void hideDialog() {}

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public void onStop2() {}

    @Override
    public void setFilter(StateListener filter) {}

    @Override
    public void notifyChanged() {}

    @Override
    public void updateModel(BaseVideoActivity.ShareMode model, boolean force) {}

    @Override
    public void reconnect() {}

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void applyPreset(BitrateProfiles.BitrateProfile profile, boolean update) {}

    @Override
    public void saveState() {}

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public int getIndex() {
        return 0;
    }

    @Override
    public void clearSelection() {}

    @Override
    public void selectAll() {}

    @Override
    public void attachView(BaseVideoActivity.ChatUiListener listener) {}

    @Override
    public void setEnabledFlag(boolean flag) {}

    @Override
    public void finishLoad() {}

    @Override
    public void retry() {}

    @Override
    public void setLabel(String label, boolean systemLabel) {}

    @Override
    public void showMessage(String title, String message) {}

    /**
     * The one flag that reports true.
     */
    @Override
    public boolean isVisible() {
        return true;
    }

    @Override
    public void bindUser(Selectable user) {}
}
