/*
 * Mutable record of one file transfer: name, target file, byte offset, size, chunk count, state
 * and receiver.
 */
package app.file.transfer;

import java.io.File;

public class FileTransferInfo {

    public long offset;
    public String name;
    public int state;
    public File file;
    public long size;
    public int chunkCount;
    public int mediaId;
    public String extra;
    public int receiverId;
}
