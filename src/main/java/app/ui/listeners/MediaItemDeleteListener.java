package app.ui.listeners;

import android.content.DialogInterface;

import java.io.File;
import java.util.Iterator;

import app.cloud.command.CloudStreamController;
import app.cloud.command.CommandResponse;
import app.cloud.command.ResponseCallback;
import app.model.RecordingItem;
import app.storage.ChatDatabase;
import app.util.BaseMedia;
import tv.ip.my.activities.MyMediaLibraryListActivity;

/**
 * Deletes a library item. Local items are removed at once. CLS_SAVED items go through the stream
 * controller and leave the list only after it reports success.
 */
public
class MediaItemDeleteListener
  implements DialogInterface.OnClickListener
{
  public final MyMediaLibraryListActivity activity;
  public final RecordingItem item;

  public MediaItemDeleteListener(MyMediaLibraryListActivity activity, RecordingItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public
  void onClick(DialogInterface dialog, int which)
  {
    if (this.item.uploadState != RecordingItem.UploadState.CLS_SAVED)
    {
      try
      {
        // title is used as the file path. Delete failures are ignored so that the database and
        // list cleanup still run.
        File file = new File(this.item.title);
        if (file.exists())
          file.delete();
      }
      catch (Exception ignored)
      {
      }

      ChatDatabase.instance.deleteMedia(this.item.title);

      // drop the controller's own entry with the same path
      CloudStreamController streamController = this.activity.cloudStreamController;
      // The playlist may hold a different object for the same path, so entries are matched by
      // title, ignoring case. If none matches, the item itself is removed by equals.
      BaseMedia media = this.item;
      Iterator<RecordingItem> iterator = streamController.playlistFiles.iterator();
      while (iterator.hasNext())
      {
        BaseMedia candidate = iterator.next();
        if (candidate.title.equalsIgnoreCase(media.title))
        {
          media = candidate;
          break;
        }
      }
      if (streamController.playlistFiles.contains(media))
        streamController.playlistFiles.remove(media);

      this.activity.libraryItems.remove(this.item);
      this.activity.adapter.notifyDataSetChanged();
    }
    else
      this.activity.cloudStreamController.updateLibraryFile(this.item.title, new ResponseCallback<Void>()
      {
        @Override
        public
        void onSuccess(Void param)
        {
          activity.libraryItems.remove(item);
          activity.adapter.notifyDataSetChanged();
        }

        @Override
        public
        void onFailure(CommandResponse response)
        {
          // A null reason throws here. Only "player error" shows a dialog; any other failure
          // leaves the item listed with no message.
          if(response.reason.equalsIgnoreCase("player error"))
          {
            MyMediaLibraryListActivity.showDeleteErrorDialog(activity, item);
          }
        }
      });
  }
}
