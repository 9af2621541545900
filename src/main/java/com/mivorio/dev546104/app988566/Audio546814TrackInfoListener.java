/*
 * Track-info callback that copies the item's title and description, plus artist, album and year
 * from the result, into the owner's info fields. It then clears the pending task and item and
 * replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev546104.app988566;

final class Audio546814TrackInfoListener implements TrackInfoListener
{
  private final Audio546814 owner;
  private final AudioItem item;

  Audio546814TrackInfoListener (Audio546814 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo (TrackInfo trackInfo)
    {
      owner.removeDialog (3);
      owner.pendingTask = null;
      owner.infoTitle = item.title;
      // A null result still opens dialog 2, with artist, album and year left blank.
      if (trackInfo != null)
      {
        owner.infoArtist = trackInfo.artist;
        owner.infoAlbum = trackInfo.album;
        owner.infoYear = trackInfo.year;
      }
      else
      {
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
      }
      owner.infoShoutcast = "";

      owner.infoDescription = item.description;
      owner.infoScrollY = 0;
      owner.showingTrackInfo = true;
      owner.pendingItem = null;
      owner.showDialog (2);
    }
}
