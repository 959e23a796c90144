package app.ui.listeners;

import java.util.Comparator;

import app.model.ChannelListItem;

/**
 * Sorts visible items first, then unread ones, then by key ignoring case. For example, a visible
 * read item sorts before a hidden unread one.
 */
public class ContactNameComparator
  implements Comparator
{
  public ContactNameComparator(BaseVideoActivity owner)
  {
  }

  @Override
  public
  int compare(Object lhs, Object rhs)
  {
    ChannelListItem li1 = (ChannelListItem) lhs;
    ChannelListItem li2 = (ChannelListItem) rhs;

    if (li1.visible && !li2.visible)
      return -1;

    if (li2.visible && !li1.visible)
      return 1;

    if (li1.unread && !li2.unread)
      return -1;

    if (li2.unread && !li1.unread)
      return 1;

    // A null key on either item throws NullPointerException.
    return li1.key.toLowerCase().compareTo(li2.key.toLowerCase());
  }

}
