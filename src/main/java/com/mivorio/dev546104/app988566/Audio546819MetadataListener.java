/*
 * Pairs each MetadataFetchTask result with the Audio546819 item it was started for; on success the
 * activity's showTrackInfo builds the display, and on failure only lastFailedUrl may change.
 */
package com.mivorio.dev546104.app988566;

/**
 * Forwards fetched stream metadata to the activity and keeps the failed source for some failure
 * codes.
 */
final class Audio546819MetadataListener implements MetadataFetchTask.MetadataListener {
    final Audio546819 owner;
    final AudioItem item;

    Audio546819MetadataListener(Audio546819 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataDownloaded(StreamMetadata metadata) {
        this.owner.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onDownloadFailed(String source, int errorCode) {
        // Only these two codes record the source. Any other code is dropped without a trace.
        if ((errorCode == MetadataTask.ERROR_FORMAT) || (errorCode == MetadataTask.ERROR_CONNECTION)) {
            // Only the latest failing source is kept; an earlier one is overwritten.
            this.owner.lastFailedUrl = source;
        }
    }
}
