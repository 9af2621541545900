/*
 * Holds stream figures set once in the constructor; only the name sits behind a getter.
 */
package com.mivorio.dev546104.app988566;

/**
 * What a stream's server tells about it: whether it is online, its listeners, bitrate (kbit/s)
 * and name. empty() is the one value for "nothing known", which callers compare by identity.
 */
public class StreamMetadata {

    /**
     * One shared instance. The class has no equals(), so a new object with the same values is not
     * empty() under ==.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    /**
     * Stored as given, so a null passed to the constructor comes back from getName().
     */
    private final String name;

    public StreamMetadata(int currentListeners, int online, int peakListeners, int maxListeners,
                          int uniqueListeners, int bitrate, String name) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.name = name;
    }

    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** The stream's name or current title, "" when none is known. */
    public String getName() {
        return name;
    }
}
