/*
 * Metadata callback for one AudioItem. On success it passes the item and metadata to the owner's
 * showTrackInfo. A format or connection failure records the failing URL on the owner, and other
 * error codes are ignored.
 */
package com.mivorio.dev546104.app988566;

final class Audio546812MetadataListener implements MetadataFetchTask.MetadataListener
{
  private final Audio546812 owner;
  private final AudioItem item;

  Audio546812MetadataListener (Audio546812 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onMetadataDownloaded (StreamMetadata streamMetadata)
    {
      owner.showTrackInfo (item, streamMetadata);
    }

  @Override
  public final void onDownloadFailed (String fromUrl, int errorCode)
    {
      if ((errorCode == MetadataTask.ERROR_FORMAT) || (errorCode == MetadataTask.ERROR_CONNECTION)) owner.lastFailedUrl = fromUrl;
    }
}
