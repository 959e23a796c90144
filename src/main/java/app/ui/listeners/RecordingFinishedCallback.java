/*
 * Handles the result of renaming a finished recording: both outcomes dismiss the auth dialog, and
 * success builds a dialog offering to add the recording to the playlist, whose confirm button
 * receives the recording name.
 */
package app.ui.listeners;

import android.app.AlertDialog;

import app.cloud.command.CommandResponse;
import app.cloud.command.ResponseCallback;

public class RecordingFinishedCallback implements ResponseCallback<Void> {
    public final BaseVideoActivity owner;
    public final String recordingName;
    public RecordingFinishedCallback(BaseVideoActivity baseVideoActivity, String recordingName) {
        this.owner = baseVideoActivity;
        this.recordingName = recordingName;
    }


    @Override
    public void onFailure(CommandResponse commandResponse) {
        this.owner.dismissAuthDialog();
    }

    @Override
    public void onSuccess(Void v) {
        this.owner.dismissAuthDialog();
        this.owner.deprecatedDialog = new AlertDialog.Builder(this.owner).setTitle("Gravação finalizada").setMessage("Deseja adicionar a gravação à sua playlist?").setPositiveButton("Adicionar", new ConfirmSubmitListener(this.owner, this.recordingName)).setNegativeButton("Cancelar", new DismissDialogListener(this.owner)).create();
        // The dialog is stored on the activity even when it is finishing, but only shown
        // otherwise.
        if (!this.owner.isFinishing()) {
            this.owner.deprecatedDialog.show();
        }
    }
}
