package app.ui.listeners;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.call.audio.ApiException;
import app.call.audio.AppController;
import app.call.audio.JsonResponseCallback;
import app.storage.ChatDatabase;
import app.util.ChatNotification;
import app.util.Logger2;

/**
 * Handles the poll status reply: an expired poll, outstanding voters, or none left.
 */
public
class PollResultCallback
  extends JsonResponseCallback
{
  public final BaseVideoActivity owner;
  public final String nick;
  public final long timestamp;

  @Override
  public
  void onSuccess(Object id, ChatNotification.NotificationType type)
  throws JSONException
  {
    try
    {
      Logger2.log("POLLLOG", id.toString());
    }
    catch (Exception ignored)
    {
    }

    // Throws ClassCastException if id is not a JSONObject, and JSONException if body.data is
    // missing.
    JSONObject response = (JSONObject)id;
    JSONObject data = response.getJSONObject("body").getJSONObject("data");

    // A missing expired_at counts as 0. Any non-zero value clears the stored poll and shows the
    // expired dialog, unless the activity is finishing.
    long expired_at = data.optLong("expired_at", 0L);

    if (0 != expired_at)
    {
      ChatDatabase.instance.setChannelPoll(owner.controller.channelName, 0, "");
      if (!this.owner.isFinishing())
        this.owner.runOnUiThread(new PollExpiredDialogTask(owner));

      return;
    }

    JSONArray matches = data.optJSONArray("matches");
    JSONArray dislikes = data.optJSONArray("dislikes");
    JSONArray likes = data.optJSONArray("likes");

    // Starts from all matched nicks and removes each one found in dislikes or likes. For example,
    // matches [a,b,c], dislikes [a] and likes [c] leave [b].
    List<String> nicks = new ArrayList<String>();
    if(null != matches)
    {
      for (int i = 0; i < matches.length(); ++i)
      {
        String match = matches.getJSONObject(i).getString("nick");
        AppController.cacheNick(match);
        nicks.add(match);
      }
    }

    if(null != dislikes)
    {
      for (int i = 0; i < dislikes.length(); ++i)
      {
        String dislikedNick = dislikes.getString(i);
        // remove(Object) drops only the first occurrence, so a nick listed twice in matches
        // survives one removal.
        nicks.remove(dislikedNick);
      }
    }

    if(null != likes)
    {
      for (int i = 0; i < likes.length(); ++i)
      {
        String likedNick = likes.getString(i);
        nicks.remove(likedNick);
      }
    }

    // If any nicks remain, the stored poll is kept and the dialog gets true. Otherwise the poll is
    // cleared and the dialog gets false.
    if (nicks.size() > 0)
    {
      this.owner.runOnUiThread(new Runnable()
      {
        @Override
        public
        void run()
        {
          owner.showPollDialog(nick, timestamp, true);
        }
      });
    }
    else
    {
      ChatDatabase.instance.setChannelPoll(owner.controller.channelName, 0, "");

      this.owner.runOnUiThread(new Runnable()
      {
        @Override
        public
        void run()
        {
          owner.showPollDialog(nick, timestamp, false);
        }
      });
    }
  }

  /**
   * Errors are only logged; no dialog is shown and the stored poll is unchanged.
   */
  @Override
  public
  void onError(ApiException error, Object id, ChatNotification.NotificationType type)
  {
    try
    {
      Logger2.log("POLLLOG", id.toString());
    }
    catch (Exception ignored)
    {
    }
  }

  public PollResultCallback(BaseVideoActivity owner, String nick, long timestamp)
  {
    super();

    this.owner = owner;
    this.nick = nick;
    this.timestamp = timestamp;
  }
}
