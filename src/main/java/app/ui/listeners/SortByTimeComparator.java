package app.ui.listeners;

import java.util.Comparator;

import app.model.ChannelListItem;

public class SortByTimeComparator
  implements Comparator
{
  public SortByTimeComparator(BaseVideoActivity owner)
  {
  }

  @Override
  public
  int compare(Object lhs, Object rhs)
  {
    ChannelListItem li1 = (ChannelListItem) lhs;
    ChannelListItem li2 = (ChannelListItem) rhs;

    // Newest first, so timestamp 200 sorts before 100. Equal timestamps fall back to the key,
    // ignoring case.
    if (li1.timestamp < li2.timestamp)
      return 1;
    else if (li1.timestamp > li2.timestamp)
      return -1;

    return li1.key.toLowerCase().compareTo(li2.key.toLowerCase());
  }

}
