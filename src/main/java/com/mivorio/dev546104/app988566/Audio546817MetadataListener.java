/*
 * The callback of a MetadataFetchTask for one Audio546817 item: successful metadata goes to
 * showTrackInfo together with the item it was fetched for.
 */
package com.mivorio.dev546104.app988566;

/**
 * Passes stream metadata to the activity and keeps the failed URL only for the error codes listed
 * below.
 */
final class Audio546817MetadataListener implements MetadataFetchTask.MetadataListener {
    final Audio546817 owner;
    final AudioItem item;

    Audio546817MetadataListener(Audio546817 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataDownloaded(StreamMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onDownloadFailed(String source, int errorCode) {
        switch (errorCode) {
            // ERROR_FORMAT has no body of its own and falls through to the assignment under
            // ERROR_CONNECTION.
            case MetadataTask.ERROR_FORMAT:
            // Only these two codes store the URL. Every other error code is ignored.
            case MetadataTask.ERROR_CONNECTION:
                // Only the latest failing source is kept; a later failure overwrites it.
                owner.lastFailedUrl = source;
                break;
        }
    }
}
