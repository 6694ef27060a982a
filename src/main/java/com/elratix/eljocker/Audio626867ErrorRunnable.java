package com.elratix.eljocker;

import android.widget.Toast;

final class Audio626867ErrorRunnable implements Runnable {
  final Audio626867 owner;

  Audio626867ErrorRunnable(Audio626867 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    // Closes dialog 3 and shows a long toast; no track info dialog opens.
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
