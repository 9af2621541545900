/*
 * A RecyclerView adapter that draws each track of the Playlist it holds and passes taps and
 * context-menu requests to its listeners by position. Each bind asks AudioCacheService for the
 * shared audio_cache.dat map and shows the cached marker only when isReady finds a pinned item
 * with a file for the track's path. Replacing the playlist through updatePlaylist rebinds every
 * row, which also refreshes the markers.
 */
package com.mivorio.dev546104.app988566;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of an audio screen's playlist, in the row layout that the screen passes: each track's
 * title and description, and a marker when its file is kept in the audio cache. A tap on a row and
 * its context menu go to the screen with the row's position.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    /** The cache that every audio screen selects in AudioCacheService. */
    private static final String CACHE_NAME = "audio_cache.dat";

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * Not final, because updatePlaylist replaces it; when it is null the list is empty.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener itemClickListener,
                            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void updatePlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every visible row is rebound, since no finer-grained change is known.
        notifyDataSetChanged();
    }

    /** The track at position, or null when there is no playlist or no such row. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With attachToRoot false, RecyclerView adds the row itself; parent is still passed so the
        // layout params of the row's root are applied.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // The lookup runs on every bind; when no cache is registered, the marker is hidden.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_NAME);
        holder.cached.setVisibility(cache != null && cache.isReady(item.path) ? View.VISIBLE : View.GONE);
    }

    /**
     * An inner class so it can reach the adapter's listeners; each inflated row gets one holder,
     * which is also the row's click and context-menu listener.
     */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View cached;

        RowHolder(View row) {
            super(row);
            // The casts require the row layout to give these ids to TextViews; the cached marker
            // can be any kind of view.
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            cached = row.findViewById(R.id.row_cached);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1), for example while a row is
            // being removed, and the listener receives it unchanged.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The position comes from the same source as in onClick, so the listener can receive
            // NO_POSITION here too.
            contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
