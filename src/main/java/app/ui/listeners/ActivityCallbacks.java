package app.ui.listeners;

import app.call.audio.JsonResponseCallback;
import app.model.Selectable;
import app.model.StateListener;
import app.stream.BitrateProfiles;

/**
 * Contract through which the listeners and callbacks in this package reach back into the hosting
 * video activity. It covers list and selection state, chat title and messages, media playback,
 * dialogs and connection state. No method here says which thread it may be called from.
 */
public interface ActivityCallbacks
{
  void reloadList();

  String getChannelTitle();

  boolean isConnected();

  void disconnect();

  boolean isMuted();

  JsonResponseCallback getCallbackHandler();

  void showNotifications();

  void hideKeyboard();

  void setAdapterState(BaseVideoActivity.UserListListener listener);

  String getLastMessage();

  void scrollToBottom();

  void clearHistory();

  void updateTitle();

  void addListener(BaseVideoActivity.UserListListener listener);

  void refresh();

  BaseVideoActivity.ShareMode getChatModel();

  void setFullscreen(boolean flag);

  void showError();

  void setPosition(int p);

  void pauseMedia();

  void startMedia();

  void resumeMedia();

  void setRequestHandler(BaseVideoActivity.ChatAdapterHolder holder);

  void showToast(String text);

  void onLoadStarted();

  void close();

  String getStatus();

  void dismissAll();

  void requestFocus();

  void hideDialog();

  boolean isLoading();

  void onStop2();

  void onStart();

  void setFilter(StateListener filter);

  void notifyChanged();

  void updateModel(BaseVideoActivity.ShareMode model, boolean force);

  void reconnect();

  boolean isReady();

  void applyPreset(BitrateProfiles.BitrateProfile profile, boolean update);

  void saveState();

  int getCount();

  int getIndex();

  void clearSelection();

  void selectAll();

  void attachView(BaseVideoActivity.ChatUiListener listener);

  void setEnabledFlag(boolean flag);

  void finishLoad();

  void retry();

  void setLabel(String label, boolean systemLabel);

  void showMessage(String title, String message);

  boolean isVisible();

  void bindUser(Selectable user);
}
