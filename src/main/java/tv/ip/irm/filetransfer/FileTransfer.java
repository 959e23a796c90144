package tv.ip.irm.filetransfer;

// Java side of the native file transfer (IRM FTP over multicast/unicast, in the engine's native
// library): a reception session writes the packets the engine receives into the file and tells its
// listener the progress, the end, and the packet ranges to ask for again.
public class FileTransfer {

    public static FileTransfer instance;

    public interface ReceptionListener {
        void onProgress(float progress, boolean recovering);

        void onFinish(boolean success);

        void onPacketRangeLost(long first, long last);
    }

    public static class ReceptionSession {
        public FileTransfer fileTransfer;
        public long handle;
        public ReceptionListener listener;

        /**
         * Both startMulticast overloads return the engine's result unchanged.
         */
        public boolean startMulticast(SessionData data) {
            return FileTransfer.startMulticast(fileTransfer, handle, data);
        }

        // a reception announced in the channel: the engine gets the file's id, path, size and packet size
        public boolean startMulticast(app.file.transfer.FileTransferInfo info) {
            SessionData data = new SessionData();
            data.mediaId = info.mediaId;
            data.protocol = "MCAST";
            data.file = info.file;
            data.fileSize = info.size;
            data.packetSize = info.chunkCount;
            return startMulticast(data);
        }

        public int verifyPendingPackets() {
            return FileTransfer.verifyPendingPackets(fileTransfer, handle);
        }

        public void cancel() {
            FileTransfer.cancel(fileTransfer, handle);
        }
    }

    /**
     * The Java session is filled in before the native call. The handle the engine returns then
     * identifies it in every later call.
     */
    public ReceptionSession createReceptionSession(ReceptionListener listener) {
        ReceptionSession session = new ReceptionSession();
        session.fileTransfer = this;
        session.listener = listener;
        // The native session receives the listener as well as the Java field.
        session.handle = createReceptionSession(this, listener);
        return session;
    }

    /**
     * The natives are static and take the FileTransfer and handle explicitly; the session methods
     * only supply them.
     */
    public static native long createReceptionSession(FileTransfer fileTransfer, ReceptionListener listener);

    public static native boolean startMulticast(FileTransfer fileTransfer, long handle, SessionData data);

    /**
     * Unicast has no session method, and its path is passed as a byte array.
     */
    public static native boolean startUnicast(FileTransfer fileTransfer, long handle, int mediaId, byte[] path, long fileSize, int chunkCount);

    public static native void writePacket(FileTransfer fileTransfer, long handle, byte[] data, int length);

    public static native int verifyPendingPackets(FileTransfer fileTransfer, long handle);

    public static native void cancel(FileTransfer fileTransfer, long handle);
}
