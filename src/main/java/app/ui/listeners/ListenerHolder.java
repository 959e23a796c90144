package app.ui.listeners;

import app.call.audio.FileTransferController;

/**
 * Only stores the owning activity. It declares no listener methods of its own.
 */
public
class ListenerHolder
  implements FileTransferController.Listener
{
  public final BaseVideoActivity owner;

  public ListenerHolder(BaseVideoActivity owner)
  {
    this.owner = owner;
  }
}
