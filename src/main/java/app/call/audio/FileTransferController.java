/*
 * Receives one file transfer. The transfer library reports progress, lost packet ranges and
 * completion to this listener, which relays them to the UI through a ListenerHolder and, on
 * success, hands the file to FileMoveTask. The static unzip and readMetadataAndMove methods serve
 * that task: they unpack a package into a folder and place its payload under the public Downloads
 * folder, and isInsideDir keeps the destination inside it. An expiration in the metadata is stored
 * in the chat database and scheduled as an alarm to a delete receiver. onProgress throttles
 * updates using completed and lastPercent, and finish clears task, transfer and listener.
 */
package app.call.audio;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import tv.ip.irm.filetransfer.FileTransfer;
import tv.ip.my.controller.FileTransferDeleteFileReceiver;

import app.file.transfer.FileTransferInfo;
import app.storage.ChatDatabase;
import app.ui.listeners.BaseVideoActivity;
import app.ui.listeners.FileProgressRunnable;
import app.ui.listeners.FileTransferResultRunnable;
import app.ui.listeners.ListenerHolder;
import app.util.Logger2;

public class FileTransferController implements FileTransfer.ReceptionListener {

  /**
   * Set once progress reaches 100 percent, so repeated completion reports are dropped until a
   * non-recovering update below 100 percent resets it.
   */
  public boolean completed;

  /**
   * Highest percent sent to the UI since the last reset; an update is forwarded only when it is
   * higher than this.
   */
  public int lastPercent;

  public Context context;

  /**
   * Cast to ListenerHolder wherever it is used, so it must be one; it is null after finish, which
   * stops UI callbacks.
   */
  public Listener listener;
  public FileTransfer.ReceptionSession transfer;
  public FileTransferInfo task;

  /**
   * Extracts the top-level files of path + zipname into path, which must therefore end with a
   * separator. Returns true only if the whole archive is read without an IOException.
   */
  public static boolean unzip(FileTransferController self, String path, String zipname) {
    boolean res = false;

    try {
      InputStream is = new FileInputStream(path + zipname);
      ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
      ZipEntry ze;

      while ((ze = zis.getNextEntry()) != null) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        String filename = ze.getName();
        // skip folders, hidden entries and nested paths
        if (ze.isDirectory() || filename.startsWith(".") || filename.contains(File.separator)) {
        } else {
          // Entries with the same name overwrite the same output file, so the later one wins.
          FileOutputStream fout = new FileOutputStream(path + filename);
          while ((count = zis.read(buffer)) != -1) {
            baos.write(buffer, 0, count);
            byte[] bytes = baos.toByteArray();
            fout.write(bytes);
            baos.reset();
          }

          fout.close();
        }
        zis.closeEntry();
      }

      zis.close();
      res = true;
    } catch (IOException e) {
      e.printStackTrace();
    }

    return res;

  }


  /**
   * Parses the metadata file line by line, deletes it, and moves the payload file named by the
   * file id to Downloads/<dir>/<name>. Returns false only when the metadata can't be read or the
   * destination resolves outside Downloads; a missing id, name or dir, a failed rename or an
   * unparseable expiration still return true.
   */
  public static boolean readMetadataAndMove(FileTransferController self, String dirPath, String metadata) {
    File metadataFile = new File(dirPath, metadata);
    String fileId = null;
    String originalFilename = null;
    String expirationDateStr = null;
    String destPath = null;
    try {
      BufferedReader br = new BufferedReader(new FileReader(metadataFile));
      String line;
      while ((line = br.readLine()) != null) {
        // Each key is tested on the trimmed line and then extracted with find on the raw line.
        // When a key repeats, the last matching line wins; _file_id = "123" yields 123.
        if (line.trim().matches("_file_id[ ]*=[ ]*\"([\\d]+)\"")) {
          Pattern pattern = Pattern.compile("_file_id[ ]*=[ ]*\"([\\d]+)\"");
          Matcher matcher = pattern.matcher(line);
          if (matcher.find()) {
            fileId = matcher.group(1);
          }
        }
        // The name needs a u prefix, as in _file_name = u"a.pdf"; the greedy group runs to the
        // last quote on the line.
        if (line.trim().matches("_file_name[ ]*=[ ]*u\"(.*)\"")) {
          Pattern pattern = Pattern.compile("_file_name[ ]*=[ ]*u\"(.*)\"");
          Matcher matcher = pattern.matcher(line);
          if (matcher.find()) {
            originalFilename = matcher.group(1);
          }
        }
        // The dir needs a ur prefix and may be followed by more text after its closing quote.
        if (line.trim().matches("_file_dir[ ]*=[ ]*ur\"(.*)\".*")) {
          Pattern pattern = Pattern.compile("_file_dir[ ]*=[ ]*ur\"(.*)\".*");
          Matcher matcher = pattern.matcher(line);
          if (matcher.find()) {
            destPath = matcher.group(1);
          }
        }
        // Quotes are optional. Besides word characters, the class holds the range from + to :,
        // which covers + , - . / and digits, so a zone offset like +0100 passes.
        if (line.trim().matches("_expiration[ ]*=[ ]*[\"]{0,1}([\\w+-:]+)[\"]{0,1}")) {
          Pattern pattern = Pattern.compile("_expiration[ ]*=[ ]*[\"]{0,1}([\\w+-:]+)[\"]{0,1}");
          Matcher matcher = pattern.matcher(line);
          if (matcher.find()) {
            expirationDateStr = matcher.group(1);
          }
        }
      }
      br.close();
    } catch (IOException e) {
      e.printStackTrace();
      Logger2.error("FTPLOG", "", e);
      return false;
    }

    // The metadata file is removed before any field is checked, so it is gone on every path past
    // this point.
    metadataFile.delete();


    // Without an id, a name and a dir there is nothing to place, and that counts as success.
    if (fileId == null || originalFilename == null || destPath == null)
      return true;

    Logger2.debug("FTPLOG", "fileId: " + fileId);
    Logger2.debug("FTPLOG", "originalFilename: " + originalFilename);
    Logger2.debug("FTPLOG", "destPath: " + destPath);
    Logger2.debug("FTPLOG", "expirationDate: " + expirationDateStr);

    // Splits on runs of slashes or backslashes, so a dir written as a\b/c becomes the folders a, b
    // and c under Downloads.
    String[] paths = destPath.split("[[\\\\/]]+");
    String baseDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    String path = baseDir;
    for (int i = 0; i < paths.length; i += 1) {
      path = path.concat(File.separator).concat(paths[i]);
    }
    File destFile = new File(path, originalFilename);
    // Both the folder and the final file are checked, because either the dir or the name may hold
    // .. parts. A dir of ..\x resolves beside Downloads, so it is refused before any folder is
    // made.
    if (!isInsideDir(baseDir, new File(path)) || !isInsideDir(baseDir, destFile)) {
      Logger2.debug("FTPLOG", "destination outside downloads folder: " + destFile.getAbsolutePath());
      return false;
    }
    // Folders are created one level at a time, and only after the check has passed.
    path = baseDir;
    for (int i = 0; i < paths.length; i += 1) {
      path = path.concat(File.separator).concat(paths[i]);
      new File(path).mkdirs();
    }
    Logger2.debug("FTPLOG", "moving to folder: " + path);
    // Inside the unpacked folder the payload is named by the file id, not by its original name.
    File sourceFile = new File(dirPath, fileId);
    if (sourceFile.renameTo(destFile)) {
      sourceFile.delete();
    }

    if (expirationDateStr == null)
      return true;

    // Three formats are tried in turn: one with a numeric zone offset, then one with seconds and
    // then one with minutes and no zone, the last two read as GMT. If none parses, the file stays
    // where it is and no expiry is recorded.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    Date result;
    try {
      result = sdf.parse(expirationDateStr);
    } catch (ParseException e) {
      try {
        sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        result = sdf.parse(expirationDateStr);
      } catch (ParseException e2) {
        try {
          sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
          sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
          result = sdf.parse(expirationDateStr);
        } catch (ParseException e3) {
          result = null;
        }
      }
    }

    if (result == null) {
      return true;
    } else {
      Logger2.debug("FTPLOG", "Expiration date: result.getTime(): " + result.getTime());
    }
    String file = destFile.getAbsolutePath();
    long dateAdded = System.currentTimeMillis();
    long expiration = result.getTime();
    ChatDatabase database = ChatDatabase.instance;
    // Locks the shared database instance so that the exists check and the insert or update can't
    // interleave with other code synchronized on it.
    synchronized (database) {
      if (file != null) {
        boolean exists = database.fileTransferExists(file);
        SQLiteDatabase writableDatabase = database.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("date_added_ts", Long.valueOf(dateAdded));
        values.put("expiration_date_ts", Long.valueOf(expiration));
        values.put("file_id", fileId);
        values.put("file_name", originalFilename);
        // Rows are keyed by absolute path: an existing row gets new timestamps, id and name,
        // otherwise a row is inserted together with the path.
        if (exists) {
          writableDatabase.update("file_transfer", values, "file=?", new String[]{file});
        } else {
          values.put("file", file);
          writableDatabase.insert("file_transfer", null, values);
        }
      }
    }

    Intent intent = new Intent(self.context, FileTransferDeleteFileReceiver.class);
    intent.putExtra("file", destFile.getAbsolutePath());
    intent.putExtra("expiration", result.getTime());
    // The request code is the path's hash, so a later schedule for the same path reuses the same
    // code.
    int requestCode = destFile.getAbsolutePath().hashCode();
    PendingIntent sender = PendingIntent.getBroadcast(self.context, requestCode, intent, PendingIntent.FLAG_ONE_SHOT);
    AlarmManager am = (AlarmManager) self.context.getSystemService(Context.ALARM_SERVICE);
    // API 23 and up fire exactly even in idle mode, API 19 to 22 use setExact, and older versions
    // use set, which was already exact there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, result.getTime(), sender);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      am.setExact(AlarmManager.RTC_WAKEUP, result.getTime(), sender);
    } else {
      am.set(AlarmManager.RTC_WAKEUP, result.getTime(), sender);
    }
    return true;
  }

  /**
   * Compares canonical paths, which resolve .. and links. The separator suffix keeps a sibling
   * such as Download2 from counting as inside Download, and any IOException counts as outside.
   */
  private static boolean isInsideDir(String baseDir, File target) {
    try {
      String basePath = new File(baseDir).getCanonicalPath();
      String targetPath = target.getCanonicalPath();
      return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
    } catch (IOException e) {
      return false;
    }
  }

  public FileTransferController(Context context, Listener listener) {
    super();
    completed = false;
    lastPercent = 0;
    this.listener = null;

    Logger2.debug("FTPLOG", "FileTransferController");

    this.listener = listener;
    this.context = context;
  }

  /**
   * Cancels a running reception and deletes the received file, ignoring any error from the delete.
   * Because listener becomes null, later callbacks no longer reach the UI.
   */
  public void finish() {
    Logger2.debug("FTPLOG", "finish");
    if (transfer != null) {
      transfer.cancel();
    }
    if (task != null)
      if (task.file != null)
        try {
          task.file.delete();
        } catch (Exception e) {
        }
    task = null;
    transfer = null;
    listener = null;
  }

  @Override
  public void onFinish(boolean success) {
    Logger2.debug("FTPLOG", "onFinish: success: " + success);
    // The move runs on its own new single-thread executor, so unzipping and renaming stay off the
    // calling thread.
    if (success) {
      Executors.newSingleThreadExecutor().execute(new FileMoveTask(this));
    }
    if (listener != null) {
      // task.file is captured for the result runnable, and the channel session is cleared before
      // the UI work is posted to the activity's thread.
      final File f = task.file;
      ListenerHolder holder = (ListenerHolder) listener;
      BaseVideoActivity activity = holder.owner;
      activity.channelSession = null;
      activity.runOnUiThread(new FileTransferResultRunnable(holder, f, success));
    }
  }

  @Override
  public void onPacketRangeLost(long start, long end) {
    Logger2.debug("FTPLOG", "onPacketRangeLost: firstIndex: " + start + " - lastIndex: " + end);
    if (listener != null) {
      // The library's long values are narrowed to int, and task.size is passed as the file id
      // argument.
      int fileId = (int) task.size;
      ((ListenerHolder) listener).owner.controller.engine.client.engine.requestFileTransferPkts(fileId, (int) start, (int) end);
    }
  }

  /**
   * Trace from a fresh state: 0.5 sends 50, a second 0.5 is dropped, 1.0 sends 100 and sets
   * completed, and another non-recovering 1.0 is dropped. A recovering 0.3 then sends 30, because
   * lastPercent was reset to 0. Any value under 0.01 rounds to 0 and is never sent.
   */
  @Override
  public void onProgress(float progress, boolean recovering) {
    boolean grant = true;

    if (completed && !recovering && progress >= 1) {
      grant = false;
    }

    if (progress >= 1) {
      completed = true;
      lastPercent = 0;
    } else if (!recovering && completed) {
      lastPercent = 0;
      completed = false;
    }

    int progressPercent = (int) (100 * progress);
    if (grant) {
      if (!(progressPercent > lastPercent)) {
        grant = false;
      } else {
        lastPercent = progressPercent;
      }
    }

    if (grant && listener != null) {
      String fileName = task.file.getName();
      ListenerHolder holder = (ListenerHolder) listener;
      holder.owner.runOnUiThread(new FileProgressRunnable(holder, recovering, fileName, progressPercent));
    }
  }

  /**
   * Marker type with no methods; the code casts its instances to ListenerHolder.
   */
  public interface Listener {

  }

}
