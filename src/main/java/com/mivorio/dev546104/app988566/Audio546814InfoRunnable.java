/*
 * Runnable that fills the owner's track-info fields from the AudioItem alone, clears the pending
 * task and item, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev546104.app988566;

final class Audio546814InfoRunnable implements Runnable
{
  private final Audio546814 owner;
  private final AudioItem item;

  Audio546814InfoRunnable (Audio546814 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run ()
    {
      owner.removeDialog (3);
      owner.pendingTask = null;
      owner.pendingItem = null;
      owner.infoTitle = item.title;
      // Blanking these keeps values from an earlier item out of dialog 2.
      owner.infoArtist = "";
      owner.infoAlbum = "";
      owner.infoYear = "";
      owner.infoShoutcast = "";
      owner.infoDescription = item.description;
      owner.infoScrollY = 0;
      owner.showingTrackInfo = true;
      owner.showDialog (2);
    }
}
