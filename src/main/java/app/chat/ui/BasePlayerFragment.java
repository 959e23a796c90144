/*
 * Base fragment for players in which every hook is an empty no-op and isSupported() returns false,
 * so a subclass overrides only what it needs and may set callback.
 */
package app.chat.ui;

import app.audio.input.VideoTextureView;
import app.stream.BitrateProfiles;

public class BasePlayerFragment extends androidx.fragment.app.Fragment {
    public Callback callback;

    public interface Callback {
    }

    public boolean isSupported() {
        return false;
    }

    public void onEventReceived(BitrateProfiles.BitrateProfile sps) {
    }

    public void onRefresh() {
    }

    public void onReset() {
    }

    public void onPrepare() {
    }

    public void onItemChosen(VideoTextureView view) {
    }

    public void release() {
    }
}
