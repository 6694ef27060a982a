/*
 * Closes dialog 3 on the owner and shows a long toast saying that the track information could not
 * be fetched.
 */
package com.elratix.eljocker;

import android.widget.Toast;

final class Audio626866ErrorRunnable
  implements Runnable
{
	  final Audio626866 owner;

	  Audio626866ErrorRunnable(Audio626866 owner)
	  {
	      this.owner = owner;
	  }
	
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
