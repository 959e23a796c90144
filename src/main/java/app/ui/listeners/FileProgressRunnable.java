/*
 * Updates a video screen's file-transfer status on the UI thread. It shows a receiving or
 * recovering label with the file name, and the percent done.
 */
package app.ui.listeners;

import android.widget.TextView;

import java.util.Locale;

import tv.ip.mano.R;

public class FileProgressRunnable implements Runnable {

    private final ListenerHolder holder;
    private final boolean recovering;
    private final String fileName;
    private final int percent;

    public FileProgressRunnable(ListenerHolder listenerHolder, boolean recovering, String fileName, int percent) {
        this.holder = listenerHolder;
        this.recovering = recovering;
        this.fileName = fileName;
        this.percent = percent;
    }

    @Override
    public void run() {
        BaseVideoActivity owner = this.holder.owner;
        TextView titleView = owner.fileTransferStatusText;
        titleView.setText(String.format(Locale.ENGLISH, "%s: %s", owner.getString(this.recovering ? R.string.recovering : R.string.receiving), this.fileName));
        // Locale.ENGLISH keeps the digits fixed; a percent of 42 shows as 42%, where %% gives the
        // literal percent sign.
        this.holder.owner.fileTransferProgressText.setText(String.format(Locale.ENGLISH, "%d%%", Integer.valueOf(this.percent)));
    }
}
