package app.ui.listeners;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import java.io.File;
import java.util.Locale;

import app.call.audio.AppController;
import tv.ip.mano.R;

public class FileTransferResultRunnable implements Runnable {

    private final ListenerHolder holder;
    private final File file;
    private final boolean success;

    public FileTransferResultRunnable(ListenerHolder listenerHolder, File file, boolean success) {
        this.holder = listenerHolder;
        this.file = file;
        this.success = success;
    }

    @Override
    public void run() {
        String message;
        this.holder.owner.fileTransferView.setVisibility(View.GONE);
        StringBuilder sb = new StringBuilder();
        sb.append("A transferência do arquivo ");
        sb.append(this.file.getName());
        sb.append(this.success ? " foi concluída com sucesso. O arquivo encontra-se na pasta Downloads." : " falhou ou foi cancelada pelo transmissor.");
        message = sb.toString();
        this.holder.owner.deprecatedDialog = new AlertDialog.Builder(this.holder.owner).setTitle("Transferência de arquivo").setMessage(message).setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).create();
        try {
            if (!this.holder.owner.isFinishing()) {
                this.holder.owner.deprecatedDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        BaseVideoActivity owner = this.holder.owner;
        AppController controller = owner.controller;
        controller.sendCommand(
                success
                        ? String.format(Locale.ENGLISH, "FTPENDRCV\u0001%s", Integer.valueOf(owner.requestType))
                        : String.format(Locale.ENGLISH, "FTPCANCELRCV\u0001%s", Integer.valueOf(owner.requestType)),
                this.holder.owner.channelTitle, false);

    }
}
