/*
 * Runnable that closes the owner's dialog 3 and shows a long toast saying the track info could not
 * be obtained.
 */
package com.mivorio.dev546104.app988566;

import android.widget.Toast;

final class Audio546814ErrorRunnable implements Runnable
{
  private final Audio546814 owner;

  Audio546814ErrorRunnable (Audio546814 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run ()
    {
      owner.removeDialog (3);
      Toast.makeText (owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show ();
    }
}
