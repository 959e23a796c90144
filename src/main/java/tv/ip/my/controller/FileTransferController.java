/*
 * Receives one file over multicast into the public Downloads folder and forwards FileTransfer
 * callbacks to a FileTransferListener. start parses the transfer descriptor, checks that the
 * target path stays inside Downloads, fills a SessionData and starts a reception session, which
 * then calls onProgress, onPacketRangeLost and onFinish. onProgress turns raw fractions into
 * rising whole percentages and tracks a recovery phase that begins once progress reaches 100%.
 * finish cancels the session, deletes the target file and drops the listener.
 */
package tv.ip.my.controller;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import tv.ip.irm.filetransfer.FileTransfer;
import tv.ip.irm.filetransfer.SessionData;

public class FileTransferController implements FileTransfer.Listener {

    private FileTransferListener listener = null;
    private FileTransfer.ReceptionSession receptionSession;

    private SessionData sessionData;
    /**
     * Becomes true once a progress of 1.0 is seen; later progress counts as a recovery pass until
     * a non-recovery report below 1.0 arrives.
     */
    private boolean isRecovering = false;
    /**
     * Last whole percentage forwarded; reset to 0 at each phase change so the new phase can report
     * again from 1%.
     */
    private int lastProgress = 0;

    public FileTransferController(FileTransferListener listener) {
        Log.d("FTPLOG", "FileTransferController");
        this.listener = listener;
    }

    public void start(int chatMessageId, String protocolType, String strEventInfo, String filename, boolean isMulticast, String remoteAddress, int mediaPort) {
        Log.d("FTPLOG", "start");
        // One session per instance: a second start is ignored until finish clears
        // receptionSession.
        if (receptionSession != null) {
            return;
        }

        isRecovering = false;

        // filename is "name:fileSize:packetSize"
        String[] params = filename.split(":");
        // Parsing runs outside the try, so a descriptor with fewer than three fields or
        // non-numeric sizes throws to the caller. Example: "clip.mp4:1048576:1400" gives the name
        // clip.mp4, size 1048576 bytes and packet size 1400.
        String realFileName = params[0];

        long fileSize = Long.parseLong(params[1]);
        int packetSize = Integer.parseInt(params[2]);

        try {
            File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File targetFile = new File(downloadsDir.getAbsolutePath(), realFileName);
            // A name such as ../x resolves outside Downloads and ends start without creating a
            // session.
            if (!isInsideFolder(downloadsDir, targetFile)) {
                Log.d("FTPLOG", "start: invalid file name");
                return;
            }

            this.sessionData = new SessionData();

            this.sessionData.mediaId = chatMessageId;
            this.sessionData.protocol = "MCAST";
            this.sessionData.remoteAddress = remoteAddress;
            this.sessionData.port = mediaPort;
            this.sessionData.file = targetFile;
            this.sessionData.fileSize = fileSize;
            this.sessionData.packetSize = packetSize;

            Log.d("FTPLOG", "start: createReceptionSession");
            this.receptionSession = FileTransfer.instance().createReceptionSession(this);
            Log.d("FTPLOG", "start: startMulticast");
            receptionSession.startMulticast(sessionData);
            Log.d("FTPLOG", "start: end");
        } catch (Exception ex) {

        }
    }

    /**
     * Compares canonical paths, so .. and symlinks are resolved first. The added trailing
     * separator keeps a sibling such as /sd/Download2/f from matching the base /sd/Download.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.startsWith(prefix);
    }

    public void verifyPendingPackets() {
        Log.d("FTPLOG", "verifyPendingPackets");
        if (receptionSession == null) {
            return;
        }
        receptionSession.verifyPendingPackets();
    }

    public void finish() {
        Log.d("FTPLOG", "finish");
        if (this.receptionSession != null) {
            this.receptionSession.cancel();
        }

        // The target file is deleted whatever the outcome, so a received file no longer exists at
        // that path after finish.
        if (this.sessionData != null && this.sessionData.file != null) {
            try {
                this.sessionData.file.delete();
            } catch (Exception ex) {
            }
        }

        this.sessionData = null;
        this.receptionSession = null;

        this.listener = null;
    }

    /**
     * Trace: 0.5 gives 50 > 0 and is forwarded; 0.5 again gives 50 <= 50 and is dropped; 1.0
     * enters recovery, resets lastProgress and forwards 100; a recovery report of 0.3 forwards 30;
     * a later non-recovery 1.0 is dropped.
     */
    @Override
    public void onProgress(float progress, boolean isRecovering) {
        boolean notify = true;
        if (this.isRecovering && !isRecovering && progress >= 1.0f) {
            Log.d("FTPLOG", "onProgress: if (this.isRecovering && !isRecovering && progress >= 1)");
            notify = false;
        }

        if (progress >= 1.0f) {
            this.isRecovering = true;
            this.lastProgress = 0;
        } else {
            if (!isRecovering && this.isRecovering) {
                this.lastProgress = 0;
                this.isRecovering = false;
            }
        }

        // The cast truncates, so 0.999 becomes 99.
        int prog = (int)(progress * 100.0f);

        if (notify) {
            if (prog <= this.lastProgress) {
                Log.d("FTPLOG", "onProgress: if (prog <= lastProgress)");
                notify = false;
            } else {
                this.lastProgress = prog;
            }
        }

        Log.d("FTPLOG", "onProgress: this.isRecovering: " + this.isRecovering + " - isRecovering: " + isRecovering + " - progress: " + progress + " - lastProgress: " + lastProgress + " - prog: " + prog + " - notify: " + notify);
        if (notify && this.listener != null) {
            // Callbacks that arrive after finish skip this branch because finish sets the listener
            // to null.
            this.listener.onProgress(prog, isRecovering, this.sessionData.file.getName());
        }
    }

    @Override
    public void onPacketRangeLost(long index1, long index2) {
        Log.d("FTPLOG", "onPacketRangeLost: firstIndex: " + index1 + " - lastIndex: " + index2);
        if (this.listener != null) {
            // The media id and packet indices are narrowed to int for the listener.
            this.listener.onPacketRangeLost((int)this.sessionData.mediaId, (int)index1, (int)index2);
        }
    }

    @Override
    public void onFinish(boolean success) {
        Log.d("FTPLOG", "onFinish: success: " + success);
        if (this.listener != null) {
            this.listener.onFinish(success, this.sessionData.file);
        }
    }

    public interface FileTransferListener {
        void onFinish(boolean success, File file);
        void onProgress(int progress, boolean isRecovering, String fileName);
        void onPacketRangeLost(int mediaId, int initialPacket, int finalPacket);
    }
}
