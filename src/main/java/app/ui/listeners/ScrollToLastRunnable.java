package app.ui.listeners;

import tv.ip.my.activities.MyMediaLibraryListActivity;

public class ScrollToLastRunnable
  implements Runnable
{
  public final MyMediaLibraryListActivity activity;

  public ScrollToLastRunnable(MyMediaLibraryListActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public
  void run()
  {
    // Selects the last row. If the adapter is empty, the index passed is -1.
    this.activity.listView.setSelection(activity.adapter.getCount() - 1);
  }
}
