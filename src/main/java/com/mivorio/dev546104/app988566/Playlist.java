/*
 * Keeps AudioItem tracks, the index of the current one and the repeat and shuffle modes. advance()
 * and previous() walk playOrder(), which is either the indexes in list order or a cached shuffled
 * order that shuffle() rebuilds. PlaylistBuilder collects tracks, possibly from string-array
 * resources, and build() copies them into a new playlist. PlaylistStore writes a playlist's
 * fields, modes, current index and tracks as one JSON object and reads them back. Its volatile
 * state lets another thread watch or cancel a run. Play state and the shuffled order are never
 * saved.
 */
package com.mivorio.dev546104.app988566;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of audio tracks with its current position and play modes. PlaylistBuilder makes one
 * from the track arrays of a screen; PlaylistStore saves it to a JSON file in the app's files
 * directory and loads it back.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpansionMode { AUTOMATIC }

    /** Why the playlist moves on: the user asked for the next track, or a track played to its end. */
    public enum AdvanceReason { MANUAL, TRACK_END }

    public String id;
    /** The folder in the assets that holds the playlist's asset tracks. */
    public String folder;
    public String title;
    public String description;
    public String author;
    public String imageUrl;
    public String link;
    public String category;
    public String metadata;
    public String details;
    public String settings;
    public String options;
    public ExpansionMode expansionMode;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Final only as a reference; the list itself can change. The builder hands over a copy, so
     * tracks it adds later never reach this playlist.
     */
    public final List<AudioItem> items;
    /**
     * Not written by PlaylistStore, so a loaded playlist starts as Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** -1 while nothing has played: the playlist has no current track. */
    private int currentIndex = -1;
    /** The shuffled play order: the item indexes, the current one first when it was made. */
    private List<Integer> shuffleOrder;

    /**
     * Only PlaylistBuilder.build() and PlaylistStore's reader make playlists.
     */
    private Playlist(List<AudioItem> items) {
        this.items = items;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).path : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * There is no range check. An index outside the items makes getCurrentItem() null, and the
     * next advance() then starts over at the first track of the play order.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the next track of the play order, the shuffled one in SHUFFLE mode. A track that
     * played to its end plays again in ONE_TRACK mode. Past the last track only ALL_TRACKS starts
     * over; otherwise nothing moves and false is returned.
     */
    public boolean advance(AdvanceReason reason) {
        // Repeating one track applies only when it played to its end; a MANUAL advance moves on as
        // usual. The index stays, and true means there is a track to play again.
        if (reason == AdvanceReason.TRACK_END && repeatMode == RepeatMode.ONE_TRACK) {
            return isValidIndex(currentIndex);
        }
        List<Integer> order = playOrder();
        // Example with three tracks in list order and current index 2: position is 3, past the
        // end. ALL_TRACKS wraps to track 0; any other mode returns false and leaves the index at
        // 2. A current index missing from the order gives indexOf -1 and position 0.
        int position = order.indexOf(fromIndex()) + 1;
        if (position >= order.size()) {
            // An empty playlist has no position 0 to wrap to, so it returns false even under
            // ALL_TRACKS.
            if (repeatMode != RepeatMode.ALL_TRACKS || order.isEmpty()) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Moves to the track before the current one in the play order; ALL_TRACKS goes from the first
     * to the last. Otherwise the first stays where it is, and a playlist that nothing has played
     * moves to its first track.
     */
    public void previous() {
        List<Integer> order = playOrder();
        // Example with three tracks in list order and current index 0: position is -1. ALL_TRACKS
        // moves to track 2, while other modes fall back to fromIndex() and stay at 0. On an empty
        // playlist the index becomes 0, which isValidIndex() rejects, so there is still no current
        // item.
        int position = order.indexOf(fromIndex()) - 1;
        if (position < 0 && repeatMode == RepeatMode.ALL_TRACKS) {
            position = order.size() - 1;
        }
        currentIndex = position >= 0 ? order.get(position) : fromIndex();
    }

    /** Makes a new shuffled play order that begins with the current track. */
    public void shuffle() {
        // Example with four tracks and current index 2: the order becomes 2, then 0, 1 and 3 in
        // random order. With nothing played, track 0 leads. An empty playlist gives an empty
        // order.
        int first = fromIndex();
        shuffleOrder = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != first) {
                shuffleOrder.add(i);
            }
        }
        Collections.shuffle(shuffleOrder);
        // The check keeps an index beyond the items out of the order. The order then holds every
        // item index and is shuffled throughout.
        if (isValidIndex(first)) {
            shuffleOrder.add(0, first);
        }
    }

    /** Where moves start from: the current track, or the first while nothing has played. */
    int fromIndex() {
        return Math.max(currentIndex, 0);
    }

    private List<Integer> playOrder() {
        // A fresh list on each call, so SEQUENTIAL keeps no cached state.
        if (shuffleMode == ShuffleMode.SEQUENTIAL) {
            List<Integer> order = new ArrayList<Integer>();
            for (int i = 0; i < items.size(); i++) {
                order.add(i);
            }
            return order;
        }
        // The shuffled order is kept between calls so successive moves walk the same sequence. It
        // is rebuilt when missing, as after a load, or when the item count no longer matches the
        // list.
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            shuffle();
        }
        return shuffleOrder;
    }

    /** The index of the first item that is the same track as the given one, or -1. */
    public int indexOf(AudioItem item) {
        // Compares with AudioItem.sameTrackAs(); with duplicate tracks the first one wins.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).sameTrackAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: one with the same id. */
    public boolean matches(Playlist other) {
        // Playlists without an id never match, not even themselves.
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same object, not only the same playlist. */
    public boolean matchesObject(Playlist other) {
        return this == other;
    }

    /** True when every track of the other playlist is also in this one. */
    public boolean containsAll(Playlist other) {
        // An empty other playlist is always contained. Each track is a linear search, so the cost
        // grows with the product of both sizes.
        for (AudioItem item : other.items) {
            if (indexOf(item) < 0) {
                return false;
            }
        }
        return true;
    }

    /** Only the current track is paused, stopped or rewound from its row. */
    public boolean canModify(int index) {
        // False while nothing has played, since -1 is never a valid index.
        return isValidIndex(index) && index == currentIndex;
    }

    /** A playlist is complete once built or loaded: there is nothing left to load. */
    public static void ensureLoaded() {
    }

    /** True when a screen's module has tracks to expand: its two arrays hold the same tracks. */
    public static boolean loadFromResources(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        // Both arrays are read only for their lengths: 5 files and 5 types gives true; 0 files, or
        // 5 files and 4 types, gives false.
        int count = resources.getStringArray(filesResId).length;
        return count > 0 && count == resources.getStringArray(typesResId).length;
    }

    public int indexOfPath(String path) {
        for (int i = 0; i < items.size(); i++) {
            // An exact, case-sensitive match on the path string, unlike indexOf(AudioItem).
            if (items.get(i).path.equals(path)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Makes a playlist. Its tracks come from four string arrays of the same length: each track's
     * file, title, description and StreamType name. A manager's expansion may be cancelled while
     * the tracks are added.
     */
    public static class PlaylistBuilder {
        public String id;
        public String folder;
        public String title;
        public String description;
        public String author;
        public String imageUrl;
        public String link;
        public String category;
        public String metadata;
        public String details;
        public String settings;
        public String options;
        public ExpansionMode expansionMode;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile so that the loop in addTracks() sees a cancel() made on another thread, and the
         * state checks read current values.
         */
        private volatile boolean running;
        private volatile boolean built;
        private volatile boolean cancelled;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String folder) {
            this.id = id;
            this.folder = folder;
        }

        public PlaylistBuilder withResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /**
         * Appends, so it may be called more than once. Every array must be at least as long as
         * files, and each type must be a StreamType name exactly, or valueOf() throws
         * IllegalArgumentException. A cancel stops before the next track, and tracks already added
         * stay. running stays set until build().
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            running = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], StreamType.valueOf(types[i])));
            }
            return this;
        }

        public Playlist build() {
            // Works after a cancel too, with the tracks added so far. The new playlist's current
            // index is -1.
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = id;
            playlist.folder = folder;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.category = category;
            playlist.metadata = metadata;
            playlist.details = details;
            playlist.settings = settings;
            playlist.options = options;
            playlist.expansionMode = expansionMode;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            running = false;
            built = true;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // Pending only before addTracks() or build() and without a cancel.
            return !running && !built && !cancelled;
        }

        public boolean isRunning() {
            return running && !cancelled;
        }
    }

    /**
     * Saves a playlist to a JSON file in the app's files directory and loads it back. The file's
     * time of last change is the playlist's timestamp. Another thread may cancel a load by
     * setting state to CANCELLED.
     */
    public static class PlaylistStore {

        public enum PlaylistStoreState { PENDING, LOADING, SAVING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile because another thread may set CANCELLED while load() runs; finish() then
         * leaves it in place.
         */
        public volatile PlaylistStoreState state = PlaylistStoreState.PENDING;
        public long timestamp;
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void load(Context context, String filename) throws IOException {
            // The whole file is read into memory in 4096-byte chunks until read() reports the end,
            // then decoded as UTF-8.
            state = PlaylistStoreState.LOADING;
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[4096];
                    for (int count; (count = in.read(buffer)) > 0; ) {
                        text.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                // Taken after the read, from the same file.
                timestamp = context.getFileStreamPath(filename).lastModified();
                playlist = fromJson(new JSONObject(text.toString("UTF-8")));
            } catch (JSONException | IllegalArgumentException e) {
                state = PlaylistStoreState.FAILED;
                throw new IOException("Not a playlist: " + filename, e);
            } catch (IOException e) {
                state = PlaylistStoreState.FAILED;
                throw e;
            }
            // A cancel during the read still leaves the loaded playlist in place; only the state
            // stays CANCELLED.
            finish();
        }

        public void save(Context context, String filename) throws IOException {
            state = PlaylistStoreState.SAVING;
            // MODE_PRIVATE replaces any earlier file of that name.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                // Needs a playlist, given to the constructor or set by an earlier load().
                out.write(toJson(playlist).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                state = PlaylistStoreState.FAILED;
                throw new IOException(e);
            } finally {
                out.close();
            }
            timestamp = context.getFileStreamPath(filename).lastModified();
            finish();
        }

        /** The playlist that was loaded, or the one given to save. */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        private void finish() {
            if (state != PlaylistStoreState.CANCELLED) {
                state = PlaylistStoreState.FINISHED;
            }
        }

        public boolean isCancelled() {
            return state == PlaylistStoreState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == PlaylistStoreState.FAILED;
        }

        public boolean isPending() {
            return state == PlaylistStoreState.PENDING;
        }

        public boolean isRunning() {
            return isLoading() || isSaving();
        }

        public boolean isLoading() {
            return state == PlaylistStoreState.LOADING;
        }

        public boolean isSaving() {
            return state == PlaylistStoreState.SAVING;
        }

        /**
         * String fields that are null are left out, because org.json's put() with a null value
         * removes the key. fromJson() reads absent keys back as null through optString(key, null).
         * The reader requires only the modes, the current index and the tracks.
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("folder", playlist.folder);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("imageUrl", playlist.imageUrl);
            json.put("link", playlist.link);
            json.put("category", playlist.category);
            json.put("metadata", playlist.metadata);
            json.put("details", playlist.details);
            json.put("settings", playlist.settings);
            json.put("options", playlist.options);
            if (playlist.expansionMode != null) {
                json.put("expansionMode", playlist.expansionMode.name());
            }
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("path", item.path);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("streamType", item.streamType.name());
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                items.put(track);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // Required keys: items, each track's path and streamType, repeatMode, shuffleMode and
            // currentIndex. A missing one throws JSONException.
            JSONArray tracks = json.getJSONArray("items");
            Playlist playlist = new Playlist(new ArrayList<AudioItem>());
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.getString("path"), track.optString("title", null),
                        track.optString("description", null), StreamType.valueOf(track.getString("streamType")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                playlist.items.add(item);
            }
            playlist.id = json.optString("id", null);
            playlist.folder = json.optString("folder", null);
            playlist.title = json.optString("title", null);
            playlist.description = json.optString("description", null);
            playlist.author = json.optString("author", null);
            playlist.imageUrl = json.optString("imageUrl", null);
            playlist.link = json.optString("link", null);
            playlist.category = json.optString("category", null);
            playlist.metadata = json.optString("metadata", null);
            playlist.details = json.optString("details", null);
            playlist.settings = json.optString("settings", null);
            playlist.options = json.optString("options", null);
            // expansionMode is optional, matching toJson(), which omits it when null.
            if (json.has("expansionMode")) {
                playlist.expansionMode = ExpansionMode.valueOf(json.getString("expansionMode"));
            }
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            // Restored without a range check against the tracks read above.
            playlist.currentIndex = json.getInt("currentIndex");
            return playlist;
        }
    }
}
