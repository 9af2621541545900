/*
 * A MetadataTask whose read opens an asset's byte range in a MediaMetadataRetriever and turns the
 * title and bitrate found there into StreamMetadata through the base's describe.
 */
package com.mivorio.dev546104.app988566;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track's own metadata, its title and bitrate, from the file that its
 * AssetFileDescriptor names, and closes the descriptor.
 */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor> {

    public AssetInfoTask(MetadataListener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata read(AssetFileDescriptor asset) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick out this asset's range inside the package file that the
            // descriptor refers to; the descriptor alone would be read from the start of that
            // file.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            // The retriever gives bits per second.
            return describe(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    bitrate != null ? number(bitrate) / 1000 : 0);
        } catch (RuntimeException e) {
            // A retriever that cannot read the data throws unchecked exceptions, which are
            // reported here as a format failure.
            throw new Failure(ERROR_FORMAT);
        } finally {
            // This runs on both success and failure, so neither the retriever nor the descriptor
            // outlives the call.
            retriever.release();
            asset.close();
        }
    }
}
