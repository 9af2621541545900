/*
 * Checks AudioListAdapter on its own inside a RecyclerView. A two-track playlist (one ASSET, one
 * FILE at a localhost URL) is bound while a cache map is registered under "audio_cache.dat" with
 * only the remote URL flagged and given a file name. The test lays the list out by hand, reads
 * each row's title, description and cached marker, and taps a row. At the end it registers null
 * under the same name.
 */
package com.mivorio.dev546104.app988566;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AudioListAdapterTest {

    /** A row shows its track, a marker only while the shared audio cache keeps the track's file,
     * and a tap reports its position. */
    @Test
    public void rowsShowTracksAndTheirCachedFiles() {
        Activity activity = Robolectric.setupActivity(HomeActivity.class);
        Playlist playlist = new Playlist.PlaylistBuilder("list", "folder").addTracks(
                new String[]{"tone.wav", "http://localhost/a.wav"}, new String[]{"Tone", "Walk"},
                new String[]{"Short", "Long"}, new String[]{"ASSET", "FILE"}).build();
        // The remote URL gets a file name and a true flag; the asset gets neither, so only row 1
        // may show the marker.
        AudioCacheMap cache = new AudioCacheMap(4, null);
        cache.setFilePath("http://localhost/a.wav", "a.wav");
        cache.setItemFlag("http://localhost/a.wav", true);
        // registerCache is a static call, so this registration is undone at the end of the test by
        // registering null under the same name.
        AudioCacheService.registerCache("audio_cache.dat", cache);
        // A one-element array lets the anonymous listener record the tapped position, since it may
        // only capture effectively final locals; -1 means no tap arrived.
        final int[] tapped = {-1};
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new AudioListAdapter(activity, new AudioListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                tapped[0] = position;
            }
        }, new AudioListAdapter.ContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, int position) {
            }
        }, playlist, R.layout.audio_list_row_audio546528));
        // A RecyclerView with no window creates rows only when it is measured and laid out; an
        // exact 320 by 480 pixels leaves room for both rows, so child index equals adapter
        // position.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 480);

        View kept = list.getChildAt(1);
        assertEquals("Walk", ((TextView) kept.findViewById(R.id.row_title)).getText().toString());
        assertEquals("Long", ((TextView) kept.findViewById(R.id.row_description)).getText().toString());
        assertEquals(View.VISIBLE, kept.findViewById(R.id.row_cached).getVisibility());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.row_cached).getVisibility());
        kept.performClick();
        assertEquals(1, tapped[0]);
        // Clears the shared registration so later tests do not see this map.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }
}
