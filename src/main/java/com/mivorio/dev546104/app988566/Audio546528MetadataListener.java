package com.mivorio.dev546104.app988566;

final class Audio546528MetadataListener implements MetadataFetchTask.DownloadListener2 {
    final Audio546528 outer;
    final AudioItem item;

    @Override
    public final void onMetadataDownloaded(StreamMetadata streammetadata)
    {
        outer.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onDownloadFailed(String s, int i)
    {
        // Only codes -3 and -1 store the message as the metadata error; other statuses are
        // ignored.
        if(i == -3 || i == -1)
            outer.lastBadHtml = s;
    }

    Audio546528MetadataListener(final Audio546528 outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
}
