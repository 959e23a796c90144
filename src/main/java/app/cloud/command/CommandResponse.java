/*
 * Outcome handed to failure callbacks: whether the request timed out, a reason, and key-value
 * entries, all starting out empty.
 */
package app.cloud.command;

import java.util.ArrayList;
import java.util.List;

public class CommandResponse {

  public boolean timedOut;

  public String reason;

  public List<Entry> items;

  public CommandResponse() {
    timedOut = false;
    reason = "";
    items = new ArrayList<>();
  }

  public static class Entry {
    public String key;
    public Object value;
  }
}
