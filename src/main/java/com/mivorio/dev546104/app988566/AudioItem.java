/*
 * A value type for one playlist track, parcelable so it can be passed between components. Identity
 * is the path together with the stream type, as compared by isSame and sameTrackAs; title,
 * description and the optional artist, album and year do not count. The stream type decides the
 * asset, link and download queries.
 */
package com.mivorio.dev546104.app988566;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. An asset's path is relative to its playlist's folder in the assets; a
 * remote file's or stream's path is its URL: the module arrays point it at this machine,
 * http://localhost:8080/, where runs and tests serve their media.
 */
public class AudioItem implements Parcelable {
    public String path;
    public String title;
    public String description;
    /**
     * May be null, as in empty(); a null type matches only another null type.
     */
    public StreamType streamType;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String path, String title, String description, StreamType streamType) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.streamType = streamType;
    }

    /** An item that is the same track as no item of a playlist. */
    public static AudioItem empty() {
        // Its null type and empty path match only another item of the same kind, never an asset or
        // a remote track.
        return new AudioItem("", "", "", null);
    }

    public static boolean isSame(AudioItem first, AudioItem second) {
        // Two nulls count as the same track, while a null and an item do not.
        return first == second || (first != null && first.sameTrackAs(second));
    }

    public boolean sameTrackAs(AudioItem other) {
        // TextUtils.equals counts two null paths as equal.
        return other != null && streamType == other.streamType && TextUtils.equals(path, other.path);
    }

    public boolean isAsset() {
        return streamType == StreamType.ASSET;
    }

    /** A remote track has a link to share; an asset has none. */
    public boolean hasLink() {
        // Example: FILE and STREAM items return true, while ASSET and untyped items return false.
        return isDownloadable();
    }

    /** True for a remote file or stream; a stream is live and is not downloaded. */
    public boolean isDownloadable() {
        return streamType == StreamType.FILE || streamType == StreamType.STREAM;
    }

    @Override
    public int describeContents() {
        // 0 because the item holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This field order must match createFromParcel exactly, since a Parcel carries no field
        // names.
        out.writeString(path);
        out.writeString(title);
        out.writeString(description);
        out.writeString(streamType == null ? null : streamType.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String path = in.readString();
            String title = in.readString();
            String description = in.readString();
            String type = in.readString();
            // The constructor takes the first four fields, and artist, album and year are then
            // read in the order they were written.
            AudioItem item = new AudioItem(path, title, description, type == null ? null : StreamType.valueOf(type));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
