/*
 * Keeps all of Audio546812's behaviour and changes only the toolbar title.
 */
package com.mivorio.dev546104.app988566;

import android.os.Bundle;

/**
 * The Audio546812 screen under its own title: its helper classes (Audio546814ErrorRunnable,
 * InfoRunnable, MetadataListener, TrackInfoListener) are the parent's, so it adds no member of its
 * own, and it shows the parent's playlist.
 */
public class Audio546814 extends Audio546812 {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The title is set after super.onCreate, so it replaces any title the parent set there.
    setToolbarTitle(R.string.Audio546814_activity_title);
  }
}
