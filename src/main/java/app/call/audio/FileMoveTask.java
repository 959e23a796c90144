/*
 * Runs after a reception succeeds and places the received file, reaching the file and context
 * through the owning FileTransferController. A file whose whole name matches tx-[0-9]+ is treated
 * as a zip package: it is moved into a sibling folder and unzipped, and its run.py metadata then
 * drives the final placement through readMetadataAndMove. Any other file is renamed into the
 * public Downloads folder. A failing step returns early and exceptions are only printed, so a
 * failure leaves the files as that step left them.
 */
package app.call.audio;

import android.os.Environment;

import java.io.File;

import app.util.Logger2;

public class FileMoveTask implements Runnable {

  public final FileTransferController owner;

  public FileMoveTask(FileTransferController owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    try {
      File destFile;

      // String.matches needs the whole name to match, so tx-42 takes the package branch while
      // tx-42.zip goes to Downloads.
      if (owner.task.file.getName().matches("tx-[0-9]+")) {
        Logger2.debug("FTPLOG", "creating self folder");
        // The folder is the file's own path plus -f, as in tx-42-f beside tx-42; mkdirs returns
        // false when the folder already exists, and that also ends the task.
        File destDir = new File(owner.task.file.getAbsolutePath() + "-f");
        if (!destDir.mkdirs())
          return;
        Logger2.debug("FTPLOG", "self folder created: " + destDir.getAbsolutePath());
        Logger2.debug("FTPLOG", "moving zip to : " + destDir.getAbsolutePath());
        if (owner.task.file.renameTo(new File(destDir, owner.task.file.getName()))) {
          Logger2.debug("FTPLOG", "zip moved");
          Logger2.debug("FTPLOG", "unzipping -> " + owner.task.file.getName());
          if (!FileTransferController.unzip(owner, destDir.getAbsolutePath() + (File.separator), owner.task.file.getName()))
            return;
          Logger2.debug("FTPLOG", "unzipped");
          Logger2.debug("FTPLOG", "reading -> " + "run.py");
          if (!FileTransferController.readMetadataAndMove(owner, destDir.getAbsolutePath() + (File.separator), "run.py"))
            return;
          Logger2.debug("FTPLOG", "removing moved zip");
          // The moved zip is deleted here because File.delete removes a directory only when it is
          // empty, which the folder delete below needs.
          new File(destDir.getAbsolutePath(), owner.task.file.getName()).delete();
          Logger2.debug("FTPLOG", "removing self folder");
        } else
          return;
        destFile = destDir;
      } else {
        Logger2.debug("FTPLOG", "moving to downloads folder");
        File moveDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (owner.task.file.renameTo(new File(moveDir.getAbsolutePath(), owner.task.file.getName()))) {
          destFile = owner.task.file;
        } else {
          return;
        }
      }
      destFile.delete();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
