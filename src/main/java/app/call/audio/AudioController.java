package app.call.audio;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

/**
 * Routes the call audio between earpiece, speaker, wired headset and bluetooth headset.
 */
public class AudioController {
    public enum AudioMode {
        CALL
    }

    public AudioManager audioManager;

    public AudioController(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public boolean usingSpeaker() {
        return audioManager.isSpeakerphoneOn();
    }

    public void toggleSpeakerState() {
        // SCO is stopped first, so after any toggle the audio is on the speaker or the
        // non-bluetooth route, never on the headset.
        if (audioManager.isBluetoothScoOn()) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
        audioManager.setSpeakerphoneOn(!audioManager.isSpeakerphoneOn());
    }

    public boolean isWiredHeadsetConnected() {
        return audioManager.isWiredHeadsetOn();
    }

    // whether a bluetooth headset is connected
    public boolean isAvailable() {
        // getDevices exists only from API 23; earlier, a headset counts only while SCO is already
        // on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return audioManager.isBluetoothScoOn();
        }
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                return true;
            }
        }
        return false;
    }

    public boolean isBluetoothActive() {
        return audioManager.isBluetoothScoOn();
    }

    // switches the audio to the bluetooth headset or back; a video call goes back to the speaker
    public void toggleBluetoothState(boolean videoCall) {
        if (audioManager.isBluetoothScoOn()) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
            // A video call falls back to the speaker, a voice call does not.
            audioManager.setSpeakerphoneOn(videoCall);
        } else {
            audioManager.setSpeakerphoneOn(false);
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
        }
    }

    // sends the audio to the bluetooth headset or takes it back
    public void setBluetoothEnabled(boolean enabled) {
        // Repeating the current value does nothing; switching off always leaves the speaker off.
        if (enabled != isBluetoothActive()) {
            toggleBluetoothState(false);
        }
    }
}
