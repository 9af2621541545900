/*
 * Receives the outcome of a MetadataFetchTask for one playlist item: on success, the metadata goes
 * to the activity's showTrackInfo together with the item it was fetched for; on a format or
 * connection failure, the URL is kept in lastFailedUrl.
 */
package com.mivorio.dev546104.app988566;

final class Audio546528MetadataListener implements MetadataFetchTask.MetadataListener {
    final Audio546528 outer;
    final AudioItem item;

    @Override
    public final void onMetadataDownloaded(StreamMetadata streamMetadata)
    {
        // The activity builds the display itself from this item and the metadata.
        outer.showTrackInfo(item, streamMetadata);
    }

    @Override
    public final void onDownloadFailed(String fromUrl, int errorCode)
    {
        // Only ERROR_FORMAT and ERROR_CONNECTION record the failed URL; other statuses are
        // ignored.
        if(errorCode == MetadataTask.ERROR_FORMAT || errorCode == MetadataTask.ERROR_CONNECTION)
            outer.lastFailedUrl = fromUrl;
    }

    Audio546528MetadataListener(final Audio546528 outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
}
