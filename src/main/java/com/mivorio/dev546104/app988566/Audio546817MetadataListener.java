package com.mivorio.dev546104.app988566;

/**
 * Passes stream metadata to the activity and keeps the HTML only for the result codes listed
 * below.
 */
final class Audio546817MetadataListener implements MetadataFetchTask.DownloadListener2 {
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
    public final void onDownloadFailed(String html, int result) {
        switch (result) {
            case MetadataTask.ERROR_FORMAT:
            // Only -3 and -1 store the HTML. Every other result code is ignored.
            case MetadataTask.ERROR_CONNECTION:
                owner.lastBadHtml = html;
                break;
        }
    }
}
