/*
 * Brings a call screen's audio controls in line with the call controller's audio state. It shows
 * or hides both bluetooth buttons, sets their toggle look from whether bluetooth audio is active,
 * sets the speaker toggle, and sets the proximity sensor from the audio route. It only reads that
 * state, so it can be run again whenever the state changes.
 */
package app.ui.listeners;

import android.view.View;

import tv.ip.mano.R;
import tv.ip.my.activities.CallActivity;

public class CallUiRunnable implements Runnable {

    private final CallActivity activity;

    public CallUiRunnable(CallActivity callActivity) {
        this.activity = callActivity;
    }

    @Override
    public void run() {
        if (this.activity.controller.isInCall() && this.activity.controller.audioController.isAvailable()) {
            this.activity.bluetoothVideoButton.setVisibility(View.VISIBLE);
            this.activity.bluetoothButton.setVisibility(View.VISIBLE);
        } else {
            // 8 is View.GONE, so when there is no call or audio routing is unavailable, both
            // buttons are hidden and take no layout space.
            this.activity.bluetoothVideoButton.setVisibility(8);
            this.activity.bluetoothButton.setVisibility(8);
        }
        if (this.activity.controller.audioController.isBluetoothActive()) {
            CallActivity.setToggleState(this.activity, this.activity.bluetoothVideoButton, true);
            CallActivity callActivity = this.activity;
            CallActivity.setToggleIcon(callActivity, callActivity.bluetoothButton, true, R.drawable.ic_bluetooth_audio_36dp, R.drawable.ic_bluetooth_disabled_36dp);
        } else {
            CallActivity.setToggleState(this.activity, this.activity.bluetoothVideoButton, false);
            CallActivity callActivity2 = this.activity;
            CallActivity.setToggleIcon(callActivity2, callActivity2.bluetoothButton, false, R.drawable.ic_bluetooth_audio_36dp, R.drawable.ic_bluetooth_disabled_36dp);
        }
        if (this.activity.controller.audioController.usingSpeaker()) {
            CallActivity.setToggleState(this.activity, this.activity.speakerButton, true);
        } else {
            CallActivity.setToggleState(this.activity, this.activity.speakerButton, false);
        }
        // When sound goes out through the speaker or bluetooth, the proximity sensor is turned
        // off; only in earpiece mode is it turned on.
        if (this.activity.controller.audioController.usingSpeaker() || this.activity.controller.audioController.isBluetoothActive()) {
            this.activity.turnOffProximitySensor();
        } else {
            this.activity.turnOnProximitySensor();
        }
    }
}
