/*
 * Only STREAM counts as live; ASSET and FILE do not.
 */
package com.mivorio.dev546104.app988566;

/**
 * The kind of an audio item: a file shipped in the app's assets, a remote file that can be
 * downloaded, or a live stream.
 */
public enum StreamType {
    ASSET,
    FILE,
    STREAM;

    public boolean isLive() {
        return this == STREAM;
    }
}
