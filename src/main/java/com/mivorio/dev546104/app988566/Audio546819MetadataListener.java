package com.mivorio.dev546104.app988566;

/**
 * Forwards fetched stream metadata to the activity and keeps the error message for some failure
 * codes.
 */
final class Audio546819MetadataListener implements MetadataFetchTask.DownloadListener2 {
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
    public final void onDownloadFailed(String message, int code) {
        // Only codes -3 and -1 record the message. Any other code is dropped without a trace.
        if ((code == MetadataTask.ERROR_FORMAT) || (code == MetadataTask.ERROR_CONNECTION)) {
            this.owner.lastBadHtml = message;
        }
    }
}
