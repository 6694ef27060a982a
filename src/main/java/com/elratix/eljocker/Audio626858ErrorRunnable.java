/*
 * Closes dialog 3 on the owning Audio626858, then shows a long toast saying track info could not
 * be fetched.
 */
package com.elratix.eljocker;

import android.widget.Toast;

final class Audio626858ErrorRunnable implements Runnable {
  final Audio626858 owner;

  Audio626858ErrorRunnable(final Audio626858 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
  }
}
