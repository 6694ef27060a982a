/*
 * Shows a playlist of audio tracks in a RecyclerView under a bar of transport controls, and drives
 * playback by binding to AudioService and sending it action intents. The playlist is either built
 * at once from resource arrays in onCreate, or loaded, expanded and saved through
 * Audio626862_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. AudioServiceReceiver keeps the seek bar, time labels, title and
 * play/pause buttons in step with the service, but only while the service holds a playlist that
 * isSame to this one. Row context menus are routed by group id to ringtone setting (after a
 * write-settings step and a storage-permission step), sharing, a track-info dialog pair and cache
 * commands. Shuffle and repeat modes are stored in shared preferences and copied into both the
 * activity's and the service's playlist. onStart binds and registers receivers, and onStop saves,
 * unbinds and unregisters them.
 */
package com.elratix.eljocker;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for every transport button wired in onCreate, and
 * refreshList passes it to PlaylistAdapter as both the row click listener and the row context-menu
 * listener. Row positions reported through those callbacks are used directly as playlist indexes.
 */
public class Audio626862 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   private static boolean verbose = true;

   /**
    * Static, so every instance of the activity shares one resolver; isParentReachable is its only
    * caller and passes the "material" key.
    */
   private static AndromoActivity.ParentResolver parentChecker = new AndromoActivity.ParentResolver();

   /**
    * -1 until onCreate looks the app name resource up.
    */
   int appNameRes = -1;
   /**
    * The menu group awaiting a permission decision, or -1. pendingPosition holds the matching
    * list position.
    */
   private int pendingRequestCode = -1;
   private int pendingPosition = -1;
   /**
    * Starts as STREAM and is overwritten from PodcastPreferences on every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * Set from the toolbar swatch in onToolbarSwatchReady, where it also becomes the background of
    * the music controls bar.
    */
   private int toolbarColor;
   /**
    * Replaced by applyThemeColors, which onCreate calls at its end; it tints play, pause,
    * previous, next and the title and time texts, and is the shuffle-on colour in
    * updateShuffleIndicator.
    */
   private int themeColor = -536870913;
   /**
    * Derived from themeColor through ThemeUtils.getInactiveColor in applyThemeColors; it tints the
    * shuffle and repeat indicators in their off states.
    */
   private int accentColor = -536870913;
   /**
    * True when the track resources need expanding by the playlist manager. It selects the
    * load/expand path in onCreate instead of a direct build, and gates the save in onStop and the
    * reload in onRestart. It survives recreation through the PlaylistIsExpandable key.
    */
   private boolean playlistExpandable;
   /**
    * These flags gate both adding an entry to a row's context menu and acting on it in
    * onContextItemSelected; shareVisible instead decides whether the toolbar share action is kept
    * in onCreateOptionsMenu.
    */
   private boolean shareEnabled = true;
   private boolean shareVisible = true;
   private boolean ringtoneEnabled = true;
   private boolean alarmEnabled = true;
   private boolean notificationEnabled = true;
   /**
    * Set as soon as bindService is called, so onStart does not bind a second time before
    * onServiceConnected arrives; onStop unbinds when either this or serviceBound is set and then
    * clears both.
    */
   private boolean bindRequested = false;
   private boolean serviceBound = false;
   /**
    * Remembers that refresh progress should be shown once the options menu exists. showRefreshMenu
    * sets it when refreshItem is still null, onCreateOptionsMenu replays it, and it is saved
    * across recreation.
    */
   private boolean startProgressWhenReady;
   /**
    * The visibility the blink timer applies on its next tick, flipped after every tick.
    */
   private boolean blinkVisible = false;
   /**
    * Whether the refresh action stays in the options menu; set when the playlist is expandable and
    * saved across recreation.
    */
   private boolean needRefreshAction;
   /**
    * A request to start track 0 once both a playlist and a bound service exist; consumed by
    * refreshList or onServiceConnected, whichever first runs with both present.
    */
   private boolean autoPlayPending;
   /**
    * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
    * across recreation and compared with the no_track string to decide whether a title may be
    * overwritten or blanked.
    */
   private String statusText;

   /**
    * Created with the looper of the thread that constructs the activity, the main thread, so
    * runnables posted from metadata callbacks touch views on that thread.
    */
   private final Handler handler = new Handler();
   private LocalBroadcastManager broadcastManager;
   private AudioServiceReceiver audioReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;

   /**
    * Set from the binder in onServiceConnected and dropped in onDestroy; it stays null until the
    * first connection completes, so most callers check it before use.
    */
   private AudioService audioService;
   /**
    * Set by cacheConnection. Context menu cache actions use cacheService when it is present and
    * otherwise fall back to startService intents aimed at AudioCacheService.
    */
   private boolean cacheBound;
   private AudioCacheService cacheService;
   private CacheCallback cacheObserver;
   /**
    * Cancelled with interruption and cleared in onStop.
    */
   private CacheSyncTask cacheSyncTask;
   /**
    * The activity's playlist. onServiceConnected may replace it with the service's own instance
    * when the two are isSame, after which both sides share one object and its current index.
    */
   private Playlist playlist;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   private ImageButton playButton, pauseButton;
   private TextView currentTimeView, totalTimeView, titleView;
   private SeekBar seekBar;
   private Toast toast = null;

   /**
    * Stays null until onCreateOptionsMenu finds the refresh item, and is reset to null when the
    * refresh action is removed; showRefreshMenu and hideRefreshMenu test it.
    */
   private MenuItem refreshItem;

   /**
    * Read from the launching intent's AutoPlayTrack extra on first creation only; -1 means no
    * request. The first of refreshList or onServiceConnected that runs with both a playlist and a
    * service handles it and resets it to -1.
    */
   private int autoPlayTrack = -1;

   /**
    * Set when the activity hands out its non-configuration instance during a configuration change.
    */
   private boolean retainedFlag;

   /**
    * Recorded from the default display in onCreate.
    */
   private int lastRotation = -1;

   /**
    * Inflated by onCreateDialog for dialog 2 and read by onPrepareDialog to fill the sections and
    * by onSaveInstanceState to capture the scroll offset.
    */
   private View trackInfoView;
   /**
    * True while the track info dialog is shown; the dialog's OK button and its cancel clear it.
    * Together with the trackInfo fields below it is written to the saved state so dialog 2 can be
    * rebuilt after recreation.
    */
   boolean showingTrackInfo;
   /**
    * The background metadata lookup started by onPrepareDialog for dialog 3; cancelling the
    * progress dialog and onDestroy cancel it with interruption.
    */
   TrackInfoTask currentInfoTask;
   /**
    * The item whose track info is being fetched; it is saved as the GettingTrackInfo parcelable,
    * and its presence on restore counts as restored state in onCreate.
    */
   AudioItem pendingItem;
   /**
    * Volatile so a write made on another thread is seen by hasNewHtml; a live stream whose uri
    * equals it skips the metadata download and is shown with empty metadata.
    */
   volatile String lastBadHtml;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Reapplied by a scrollTo posted in onPrepareDialog, and taken from the dialog's scroll view in
    * onSaveInstanceState while the dialog is showing.
    */
   int trackInfoScrollY;

   /**
    * Once the service connects, this stores it, refreshes the seek bar, resumes blinking for a
    * paused track, reconciles the two playlists and then runs any pending autoplay request.
    */
   private ServiceConnection audioConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected ( ComponentName name, IBinder binder ) {
         // The binder is cast to ServiceBinder and its serviceRef read; the result may still be
         // null, which the checks below guard against.
         Audio626862.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
         Audio626862.this.serviceBound = true;
         // updateSeekBar runs before the playlists are reconciled below, so its
         // isPlayingThisPlaylist test compares against the activity's playlist as it stood before
         // adoption.
         Audio626862.this.updateSeekBar();
         // A paused track on this playlist makes the current-time label blink, the same cue the
         // Paused broadcast gives.
         if (Audio626862.this.audioService != null && Audio626862.this.isPlayingThisPlaylist() && Audio626862.this.audioService.getState() == AudioService.PlaybackState.Paused) {
            if (Audio626862.this.progressBlinker != null) {
               Audio626862.this.progressBlinker.start();
            }
         }

         // If the service holds a non-empty playlist that isSame to ours, the activity adopts the
         // service's instance and pushes it into the adapter; if the service holds none or an
         // empty one, ours is handed over. A non-empty playlist that is not isSame is left in the
         // service untouched.
         if (Audio626862.this.playlist != null && Audio626862.this.audioService != null) {
            Playlist servicePlaylist = Audio626862.this.audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
               if (Audio626862.this.playlist.isSame(servicePlaylist)) {
                  Audio626862.this.playlist = servicePlaylist;
                  // retryCount is zeroed and auto start switched off on this hand-over, as in
                  // playTrack and the pause, stop and restart menu actions.
                  Audio626862.this.audioService.retryCount = 0;
                  Audio626862.this.audioService.setAutoStart(false);
                  PlaylistAdapter adapter = (PlaylistAdapter) Audio626862.this.recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            } else {
               Audio626862.this.audioService.setPlaylist(Audio626862.this.playlist);
               Audio626862.this.audioService.retryCount = 0;
               Audio626862.this.audioService.setAutoStart(false);
            }

            // An explicit track wins over the generic request for track 0, and both are cleared so
            // refreshList does not repeat them. Unlike refreshList, this path starts playback
            // without checking whether the service is stopped or paused.
            if (Audio626862.this.autoPlayTrack >= 0) {
               Audio626862.this.playTrack(Audio626862.this.autoPlayTrack);
               Audio626862.this.autoPlayTrack = -1;
               Audio626862.this.autoPlayPending = false;
            } else if (Audio626862.this.autoPlayPending) {
               Audio626862.this.playTrack(0);
               Audio626862.this.autoPlayPending = false;
            }
         }

         // Both indicators read the getters, which take the stored preference before any playlist
         // or service value.
         Audio626862.this.updateShuffleIndicator(Audio626862.this.getShuffleMode());
         Audio626862.this.updateRepeatIndicator(Audio626862.this.getRepeatMode());
      }

      @Override
      public final void onServiceDisconnected ( ComponentName name ) {
         // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
         Audio626862.this.serviceBound = false;
      }
   };

   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected ( ComponentName name, IBinder binder ) {
         // The cache file named audio_cache.dat is merged in before the service is switched to
         // this activity's own cache file; the order keeps earlier entries from the first file
         // available under the second.
         Audio626862.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
         Audio626862.this.cacheBound = true;
         Audio626862.this.cacheService.mergeFile("audio_cache.dat");
         Audio626862.this.cacheService.switchToFile("Audio626862_cache.dat");
      }

      @Override
      public final void onServiceDisconnected ( ComponentName name ) {
         Audio626862.this.cacheBound = false;
         // The observer is dropped with the connection.
         Audio626862.this.cacheObserver = null;
      }
   };

   // Blinks the current time while playback is paused
   private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
      @Override
      public final void run () {
         if (Audio626862.this.currentTimeView != null) {
            // blinkVisible is the state to apply on this tick before it flips. Starting from
            // false, the first tick hides the time and the second shows it again;
            // resetTimeVisibility stops the timer and forces the label visible without resetting
            // the flag.
            if (Audio626862.this.blinkVisible) {
               Audio626862.this.currentTimeView.setVisibility(View.VISIBLE);
            } else {
               Audio626862.this.currentTimeView.setVisibility(View.INVISIBLE);
            }

            Audio626862.this.blinkVisible = !Audio626862.this.blinkVisible;
         }
      }
   });

   /**
    * Polls the service once a second while it is playing, moving the seek bar and current-time
    * label. It reschedules itself through seekBar.postDelayed and stops rescheduling as soon as
    * the service reports it is not playing; updateSeekBar starts it.
    */
   private Runnable progressRunnable = new Runnable() {
      @Override
      public final void run () {
         if (audioService != null) {
            if (seekBar != null) {
               int position = audioService.getCurrentPosition();
               // A position of -1 means the service has none to report, so the label shows 0:00.
               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormatter.format(position));
               } else {
                  seekBar.setProgress(position);
                  setCurrentTime("0:00");
               }

               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressRunnable, 1000L);
               }
            }
         }
      }
   };

   /**
    * Builds the content for the track info dialog once a metadata lookup ends. The task and
    * pending item are cleared on the calling thread; the fields are filled and dialog 2 shown in a
    * runnable on the handler's thread, after the progress dialog is removed.
    */
   void showTrackInfo ( final AudioItem item, final TrackMetadata metadata ) {
      currentInfoTask = null;
      pendingItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public final void run () {
               // Removing dialog 3 dismisses the progress spinner and discards it, so the next
               // request builds a fresh one.
               removeDialog(3);
               String shoutcast;
               // A null result, or the very TrackMetadata.empty() object (compared by reference),
               // leaves only the item title and an empty shoutcast text, which onPrepareDialog
               // then hides.
               if (metadata == null || metadata == TrackMetadata.empty()) {
                  trackInfoTitle = item.title;
                  shoutcast = "";
               } else {
                  String lineSeparator = System.getProperty("line.separator");
                  // The song title goes after a blank line; for item title "Radio" and song "Tune"
                  // the field reads Radio, two line separators, then Tune. An empty song title
                  // leaves the item title alone.
                  if (metadata.getSongTitle().length() > 0) {
                     trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                  } else {
                     trackInfoTitle = item.title;
                  }

                  // Five lines joined with the platform line separator: online or offline (status
                  // not zero counts as online), current and unique listeners, peak listeners,
                  // maximum listeners and bitrate.
                  shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
               }

               trackInfoShoutcast = shoutcast;
               // Artist, album and year are blanked on this path, so onPrepareDialog hides those
               // three sections.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               // The scroll offset is reset so the new dialog opens at its top.
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
               hasNewHtml(item.uri);
            }
         });
      }

   }

   /**
    * Builds the share text for one item: the title with any of artist, album and year in brackets,
    * plus the uri for a remote item. For title "Song", artist "A", no album and year "1999" the
    * core is "Song (A, 1999)"; with only album "B" it is "Song (B)". Without a title the uri alone
    * is used, and with neither the result is empty.
    */
   private String getNowPlayingText ( AudioItem item ) {
      String result = "";
      if (item != null) {
         String title = item.title;
         if (title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            if (hasArtist || hasAlbum || hasYear) {
               title = title + " (";
               if (hasArtist) {
                  title = title + artist;
                  if (hasAlbum) {
                     title = title + ", " + album;
                  }

                  if (hasYear) {
                     title = title + ", " + year;
                  }
               } else if (hasAlbum) {
                  title = title + album;
                  if (hasYear) {
                     title = title + ", " + year;
                  }
               } else if (hasYear) {
                  title = title + year;
               }

               title = title + ")";
            }

            if (item.isRemote()) {
               // The title is non-empty here because the outer test requires it, so a space always
               // separates it from the uri.
               if (title.length() > 0) {
                  title = title + " ";
               }

               title = title + item.uri;
            }

            result = title;
         } else {
            // No title: the uri stands alone if present; otherwise result stays empty and the
            // method returns an empty string instead of a wrapped one.
            String uri = item.uri;
            if (uri != null && uri.length() > 0) {
               result = item.uri;
            }
         }
      }

      // The text is wrapped in the listening_to string only when result is not empty.
      return result.length() > 0 ? getString(R.string.listening_to, result) : "";
   }

   /**
    * The storage-permission step of ringtone setting, reached once write-settings access is held.
    * The group and position are stored first so the dialog listener, onRequestPermissionsResult
    * and onActivityResult can recover them.
    */
   private void requestRingtonePermission ( int requestCode, int position ) {
      this.pendingRequestCode = requestCode;
      this.pendingPosition = position;
      // A result other than PERMISSION_GRANTED means storage access still has to be asked for.
      if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
         // A rationale is due when the user has already denied the request once; the confirm
         // dialog explains why before asking again.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick ( DialogInterface dialog, int which ) {
                  switch(which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        // The menu group number is used as the permission request code, so
                        // onRequestPermissionsResult can map it back to a ringtone type.
                        ActivityCompat.requestPermissions(Audio626862.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio626862.this.pendingRequestCode);
                        break;
                     // The negative button or any other answer abandons the request and
                     // clears the saved group and position.
                     case DialogInterface.BUTTON_NEGATIVE:
                        Audio626862.this.pendingRequestCode = -1;
                        Audio626862.this.pendingPosition = -1;
                        break;
                     default:
                        Audio626862.this.pendingRequestCode = -1;
                        Audio626862.this.pendingPosition = -1;
                  }

               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel ( DialogInterface dialog ) {
                  Audio626862.this.pendingRequestCode = -1;
                  Audio626862.this.pendingPosition = -1;
               }
            });
         } else {
            // The result comes back in onRequestPermissionsResult under the same group number,
            // where the stored position is used.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
         }
      } else {
         // Menu groups map to ringtone types: group 1 to TYPE_RINGTONE, group 2 to
         // TYPE_NOTIFICATION, group 3 to TYPE_ALARM, the only types getRingtoneTypeLabel accepts.
         switch(requestCode) {
            case 1:
               this.setRingtone(position, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               this.setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               this.setRingtone(position, RingtoneManager.TYPE_ALARM);
               break;
            default:
               break;
         }

         // Clearing after a direct set stops a later onActivityResult from repeating the request.
         this.pendingRequestCode = -1;
         this.pendingPosition = -1;
      }

   }

   /**
    * Asks the playlist manager service to load the saved JSON playlist, passing maxAge through as
    * milliseconds; onCreate passes 0 when restoring dialog state and 86,400,000 (one day)
    * otherwise, and onRestart passes one day. The outcome arrives as PLAYLIST_LOADED or
    * PLAYLIST_NOT_LOADED, the latter leading to expandPlaylist.
    */
   private void startPlaylistLoad ( long maxAge ) {
      Intent loadIntent = new Intent("com.elratix.eljocker.Audio626862.PlaylistManager.action.LOAD", null, this, Audio626862_PlaylistManager.class);
      loadIntent.putExtra("com.elratix.eljocker.PlaylistManager.extra.FILENAME", "Audio626862_playlist.json");
      loadIntent.putExtra("com.elratix.eljocker.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      this.startService(loadIntent);
   }

   // Hands the given playlist to the audio service, keeping the service's current track where possible
   private void syncServicePlaylist ( Playlist newPlaylist ) {
      // Does nothing when the service is not bound or no playlist is given.
      if (this.audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.logState();
            // When the service's list isEqualTo the activity's current list, it is replaced with
            // no index work. Otherwise the hand-over happens only if the service's list isSame to
            // the new one, and the current track is carried across; a service on an unrelated list
            // returns here untouched.
            if (!servicePlaylist.isEqualTo(this.playlist)) {
               if (!servicePlaylist.isSame(newPlaylist)) {
                  return;
               }

               // The service's index is trusted only while its item matches the service's current
               // item. Otherwise the current item is looked up in the new list first as an item,
               // then by uri; if a reload moved the playing track from row 3 to row 5, indexOf
               // yields 5.
               int index = servicePlaylist.getCurrentIndex();
               if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem currentItem = this.audioService.getCurrentItem();
                  if (currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if (index == -1) {
                        index = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  } else {
                     index = -1;
                  }
               }

               // An index of -1 or out of range leaves the new playlist's own current index.
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // Copying the player state keeps what the activity saves and shows in line with the
            // service.
            newPlaylist.playerState = this.audioService.getState();
         }

         // With no playlist in the service the new one is handed over directly, skipping the index
         // work.
         this.audioService.setPlaylist(newPlaylist);
         this.audioService.retryCount = 0;
      }
   }

   /**
    * Handles toolbar actions: jump to current track, refresh, repeat and shuffle modes, share and
    * stop. Items it handles return true and skip the superclass, since the final expression
    * short-circuits.
    */
   @Override
   public boolean onOptionsItemSelected ( MenuItem item ) {
      boolean result;
      switch(item.getItemId()) {
         // The list scrolls only when the service is on this playlist and not stopped; otherwise a
         // toast reports there is no current track.
         case R.id.goto_current_track:
            if (this.isPlayingThisPlaylist() && !this.audioService.isStopped()) {
               this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
            } else {
               Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            result = true;
            break;
         case R.id.refresh:
            // The scroll position is saved before expanding so the refreshList call after
            // PLAYLIST_EXPANDED, through restoreListPosition, returns to it.
            this.saveListPosition();
            this.expandPlaylist();
            getEventName();
            this.getActivityTitleForAnalytics();
            result = true;
            break;
         case R.id.repeat_mode_all:
            // Without a playlist the repeat items return false and the superclass gets the chance
            // to handle them.
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               result = true;
               break;
            }

            result = false;
            break;
         case R.id.repeat_mode_off:
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.OFF, null);
               result = true;
               break;
            }

            result = false;
            break;
         case R.id.repeat_mode_single:
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               result = true;
               break;
            }

            result = false;
            break;
         // The share text comes from the service's now-playing text when it is prepared, skipping
         // the no_track placeholder, with the uri appended for a remote current item; otherwise it
         // is built from the activity playlist's current item.
         case R.id.share:
            String shareText = "";
            if (this.audioService != null && this.audioService.isPrepared()) {
               String title = this.audioService.getNowPlayingText();
               if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                  shareText = this.getString(R.string.listening_to, title);
               }

               AudioItem current = this.audioService.getCurrentItem();
               if (current != null && current.isRemote()) {
                  if (shareText.length() > 0) {
                     shareText = shareText + " ";
                  }

                  shareText = shareText + current.uri;
               }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
               shareText = this.getNowPlayingText(this.playlist.getCurrentItem());
            }

            // When nothing else is available, the app name is shared.
            if (shareText.length() == 0) {
               shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameRes));
            }

            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
            this.startActivity(shareIntent);
            result = true;
            break;
         // Both shuffle items leave result false, so super.onOptionsItemSelected also runs after
         // the mode is set.
         case R.id.shuffle_mode_off:
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            result = false;
            break;
         case R.id.shuffle_mode_on:
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            result = false;
            break;
         // The stop request goes to the service as a started intent built from its own stop action
         // and class.
         case R.id.stop:
            if (this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }

            result = true;
            break;
         default:
            result = false;
            break;
      }

      return result || super.onOptionsItemSelected(item);
   }

   @Override
   public void onBackPressed () {
      super.onBackPressed();
   }

   /**
    * Sets the shuffle mode on the activity's playlist, shuffling it for SHUFFLE, then on the
    * service's playlist, updates the indicator, stores the mode and shows an optional toast.
    * SEQUENTIAL only changes the mode field and does not restore an earlier order here.
    */
   private void setShuffleMode ( Playlist.ShuffleMode mode, String toastMsg ) {
      if (this.playlist != null) {
         this.playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         // The service's list is shuffled only when there is no activity playlist or hasSameOrder
         // reports that its order differs from the activity's.
         if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
            servicePlaylist.shuffle();
         }
      }

      this.updateShuffleIndicator(mode);
      SharedPreferences prefs = this.getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            // The enum name is stored under PLAYLIST_MODE and read back with valueOf in
            // loadShuffleMode; commit writes synchronously before the toast.
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if (toastMsg != null && toastMsg.length() > 0) {
         this.showToast(toastMsg);
      }

   }

   /**
    * Same pattern as setShuffleMode for repeat: service first, then the activity's playlist,
    * indicator, the REPEAT_MODE preference and an optional toast.
    */
   private void setRepeatMode ( Playlist.RepeatMode mode, String toastMsg ) {
      if (this.audioService != null) {
         this.audioService.setRepeatMode(mode);
      }

      if (this.playlist != null) {
         this.playlist.repeatMode = mode;
      }

      this.updateRepeatIndicator(mode);
      SharedPreferences prefs = this.getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if (toastMsg != null && toastMsg.length() > 0) {
         this.showToast(toastMsg);
      }

   }

   /**
    * The item id is the row position given to menu.add, so menuId is a playlist index, and the
    * group id selects the action: 1 to 3 ringtone types, 4 share, 6 track info, 11 to 19 cache and
    * playback actions. An id of -1 and unknown groups go to the superclass.
    */
   @Override
   public boolean onContextItemSelected ( MenuItem item ) {
      int menuId = item.getItemId();
      if (menuId != -1) {
         switch(item.getGroupId()) {
            case 1:
               if (!this.ringtoneEnabled) {
                  break;
               }

               // Ringtone setting needs two grants: write-settings access first (checked by
               // canWriteSettings), then storage write permission inside
               // requestRingtonePermission.
               if (this.canWriteSettings()) {
                  this.requestRingtonePermission(1, menuId);
               } else {
                  this.requestWriteSettingsPermission(1, menuId);
               }
               break;
            case 2:
               if (!this.notificationEnabled) {
                  break;
               }

               if (this.canWriteSettings()) {
                  this.requestRingtonePermission(2, menuId);
               } else {
                  this.requestWriteSettingsPermission(2, menuId);
               }
               break;
            case 3:
               if (!this.alarmEnabled) {
                  break;
               }

               if (this.canWriteSettings()) {
                  this.requestRingtonePermission(3, menuId);
               } else {
                  this.requestWriteSettingsPermission(3, menuId);
               }
               break;
            case 4:
               if (!this.shareEnabled) {
                  break;
               }

               Intent shareIntent = null;
               if (this.playlist != null) {
                  // Shares one row's text; an item with neither title nor uri falls back to the
                  // app name, as the toolbar share does.
                  AudioItem selectedItem = this.playlist.getItem(menuId);
                  if (selectedItem != null) {
                     String shareText = this.getNowPlayingText(selectedItem);
                     if (shareText.length() == 0) {
                        shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameRes));
                     }

                     shareIntent = new Intent("android.intent.action.SEND");
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                  } else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               if (shareIntent != null) {
                  this.startActivity(shareIntent);
               }
               break;
            case 6:
               if (this.playlist != null) {
                  AudioItem selectedItem = this.playlist.getItem(menuId);
                  if (selectedItem != null) {
                     // The item is stored before showDialog(3) because onPrepareDialog for that
                     // dialog reads pendingItem to start the metadata lookup.
                     this.pendingItem = selectedItem;
                     this.showDialog(3);
                  }
               }
               break;
            case 11:
               if (this.playlist != null) {
                  AudioItem selectedItem = this.playlist.getItem(menuId);
                  // Download-then-play, only for remote items that are not live streams. A play
                  // intent for this row, carrying the playlist id, manager prefix, title and a
                  // pending reload intent, is wrapped in a PendingIntent with a fresh request code
                  // so it does not replace another pending play.
                  if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                     int requestCode = RequestCodes.next();
                     Playlist currentPlaylist = this.playlist;
                     String trackTitle = selectedItem.title;
                     Intent playbackIntent = new Intent("com.elratix.eljocker.audio.action.PLAY", null, this, AudioService.class);
                     playbackIntent.putExtra("com.elratix.eljocker.extra.TRACK_INDEX", menuId);
                     playbackIntent.putExtra("com.elratix.eljocker.extra.PLAYER_TYPE", 0);
                     if (currentPlaylist != null) {
                        playbackIntent.putExtra("com.elratix.eljocker.extra.PLAYLIST_ID", currentPlaylist.id);
                     }

                     playbackIntent.putExtra("com.elratix.eljocker.extra.PLAYLIST_MANAGER_PREFIX", Audio626862_PlaylistManager.getActionPrefix());
                     if (trackTitle != null && !trackTitle.isEmpty()) {
                        playbackIntent.putExtra("com.elratix.eljocker.extra.TITLE", trackTitle);
                     }

                     Intent loadIntent = Audio626862_PlaylistManager.createLoadIntent(this, "Audio626862_playlist.json");
                     // The reload intent gets its own fresh request code, so it stays distinct
                     // from the play PendingIntent built next.
                     playbackIntent.putExtra("com.elratix.eljocker.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                     PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playbackIntent, 0);
                     if (pendingPlayIntent != null) {
                        if (this.cacheService != null) {
                           // With a bound cache service the download starts directly; otherwise
                           // the same pending play intent is sent to AudioCacheService in a
                           // DOWNLOAD intent with AUTOPLAY set.
                           this.cacheService.startDownload(selectedItem.uri, false, true, pendingPlayIntent);
                        } else {
                           Intent downloadIntent = new Intent("com.elratix.eljocker.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                           downloadIntent.putExtra("com.elratix.eljocker.extra.FROM_URI", selectedItem.uri);
                           downloadIntent.putExtra("com.elratix.eljocker.extra.AUTOPLAY", true);
                           downloadIntent.putExtra("com.elratix.eljocker.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                           this.startService(downloadIntent);
                        }

                        getEventName();
                        this.getActivityTitleForAnalytics();
                     } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     }
                  }
               }
               break;
            case 12:
               // Download without playing, under the same remote, non-live-stream rule; the
               // fallback intent sets AUTOPLAY to false.
               if (this.playlist != null) {
                  AudioItem selectedItem = this.playlist.getItem(menuId);
                  if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                     if (this.cacheService == null) {
                        Intent downloadIntent = new Intent("com.elratix.eljocker.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.elratix.eljocker.extra.FROM_URI", selectedItem.uri);
                        downloadIntent.putExtra("com.elratix.eljocker.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                     } else {
                        this.cacheService.download(selectedItem.uri);
                     }
                  }
               }
               break;
            case 13:
               // Cancelling needs a bound cache service; there is no intent fallback for this
               // group.
               if (this.playlist != null && this.cacheService != null) {
                  AudioItem selectedItem = this.playlist.getItem(menuId);
                  if (selectedItem != null) {
                     this.cacheService.cancelDownload(selectedItem.uri);
                  }
               }
               break;
            case 14:
            // Groups 14 and 15 both start playback of the row.
            case 15:
               this.playTrack(menuId);
               getEventName();
               this.getActivityTitleForAnalytics();
               break;
            case 16:
               // Pause and stop act only when the service is on this playlist and the position is
               // its current track, so this menu cannot stop playback started from another list.
               if (this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuId)) {
                  this.audioService.retryCount = 0;
                  this.audioService.setAutoStart(false);
                  this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
               }
               break;
            case 17:
               if (this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuId)) {
                  this.audioService.retryCount = 0;
                  this.audioService.setAutoStart(false);
                  this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
               }
               break;
            // Restart: when the row is the service's current track, retries are reset and the
            // track seeks to 0; the row's cache flags are cleared whenever a cache service is
            // bound, and rows are redrawn only if something changed.
            case 18:
               if (this.audioService != null && this.playlist != null) {
                  boolean changed = false;
                  if (this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuId)) {
                     this.audioService.retryCount = 0;
                     this.audioService.setAutoStart(false);
                     // Restarting a track seeks to 0 only when the service is on this playlist and
                     // the row is its current track;
                     // the cache priority of the item is reset either way when the cache service
                     // is bound.
                     this.audioService.seekTo(0);
                     if (this.cacheService != null) {
                        this.cacheService.setFlags(this.playlist.getUri(menuId), 0);
                     }

                     changed = true;
                  } else if (this.cacheService != null) {
                     this.cacheService.setFlags(this.playlist.getUri(menuId), 0);
                     changed = true;
                  }

                  if (changed) {
                     RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            // Deletes the row's cached download, directly or through a DELETE intent when the
            // cache service is not bound.
            case 19:
               if (this.playlist != null) {
                  AudioItem selectedItem = this.playlist.getItem(menuId);
                  if (selectedItem != null) {
                     if (this.cacheService == null) {
                        Intent deleteIntent = new Intent("com.elratix.eljocker.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.elratix.eljocker.extra.FROM_URI", selectedItem.uri);
                        this.startService(deleteIntent);
                     } else {
                        this.cacheService.deleteDownload(selectedItem.uri);
                     }
                  }
               }
               break;
            default:
               return super.onContextItemSelected(item);
         }

         // Every handled group returns true, even when a guard skipped the action.
         return true;
      } else {
         return super.onContextItemSelected(item);
      }
   }

   /**
    * The write-settings step of ringtone setting. OK opens the system write-settings screen for
    * this package under request code 50; onActivityResult then rechecks access and continues with
    * the stored group and position. Cancel, dismissal or any other button clears them.
    */
   private void requestWriteSettingsPermission ( int requestCode, int position ) {
      this.pendingRequestCode = requestCode;
      this.pendingPosition = position;
      this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick ( DialogInterface dialog, int which ) {
            switch(which) {
               case DialogInterface.BUTTON_POSITIVE:
                  Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                  settingsIntent.setData(Uri.parse("package:com.elratix.eljocker"));
                  Audio626862.this.startActivityForResult(settingsIntent, 50);
                  break;
               case DialogInterface.BUTTON_NEGATIVE:
                  Audio626862.this.pendingRequestCode = -1;
                  Audio626862.this.pendingPosition = -1;
                  break;
               default:
                  Audio626862.this.pendingRequestCode = -1;
                  Audio626862.this.pendingPosition = -1;
            }

         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel ( DialogInterface dialog ) {
            Audio626862.this.pendingRequestCode = -1;
            Audio626862.this.pendingPosition = -1;
         }
      });
   }

   /**
    * Expands the refresh action view as a progress indicator. If the options menu has not been
    * created yet, the request is kept in startProgressWhenReady and replayed by
    * onCreateOptionsMenu.
    */
   private void showRefreshMenu () {
      if (this.refreshItem != null) {
         MenuItemCompat.expandActionView(this.refreshItem);
         this.startProgressWhenReady = false;
      } else {
         this.startProgressWhenReady = true;
      }
   }

   /**
    * One Toast is reused, so quick mode changes replace the visible text instead of queuing
    * several toasts.
    */
   private void showToast ( String text ) {
      if (text != null && text.length() > 0) {
         if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (this.toast != null) {
            this.toast.setText(text);
            this.toast.show();
         }
      }

   }

   /**
    * Background pass that brings each playlist item's cache entry into line with the cache policy,
    * the files on disk and the service's playback state. Returns TRUE when any entry changed.
    */
   final class CacheSyncTask extends AsyncTask {
      /**
       * Read in doInBackground for the playlist and both services, and in onPostExecute for the
       * list view, so it has to be assigned before the task is executed.
       */
      Audio626862 activity;

      @Override
      protected final void onCancelled () {}

      @Override
      protected final Object doInBackground ( Object[] params ) {
         boolean needUpdate = false;
         if (this.activity.playlist != null && this.activity.cacheService != null) {
            // Both policy flags are read once per pass, so a policy change during the pass takes
            // effect on the next one.
            boolean cachingAllowed = CachePolicy.isCachingAllowed();
            boolean downloadAllowed = CachePolicy.isDownloadAllowed();
            if (this.activity.audioService != null) {
               // When the service is on another playlist, rows are compared with
               // AudioItem.empty(), so no row counts as the current track.
               boolean currentMatch = this.activity.playlist.isSame(this.activity.audioService.getPlaylist());
               AudioItem currentItem = currentMatch ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
               int n = this.activity.playlist.size();

               // The loop tests isCancelled on each row, so cancel(true) from onStop ends the pass
               // early; no row is touched after that.
               for (int i = 0; i < n && !this.isCancelled(); ++i) {
                  AudioItem item = this.activity.playlist.getItem(i);
                  if (item != null) {
                     String uri = item.uri;
                     boolean currentTrack = item.isSameAs(currentItem);
                     if (this.activity.cacheService.hasItem(uri)) {
                        CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                        if (cacheItem.cached) {
                           // A pinned entry stays pinned only while caching is allowed, with a non-empty
                           // local path whose cached file still exists; otherwise it is unpinned
                           // and the row is flagged for redraw.
                           if (!cachingAllowed || this.activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !(new File(this.activity.cacheService.getDirectory(), cacheItem.fileName)).exists()) {
                              this.activity.cacheService.setCached(uri, false);
                              needUpdate = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           // A finished download is pinned under the same caching and file-exists
                           // test; otherwise its state drops back to NONE. Either way the list
                           // needs a redraw.
                           if (cachingAllowed && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.cacheService.getDirectory(), cacheItem.fileName)).exists()) {
                              this.activity.cacheService.setCached(uri, true);
                           } else {
                              this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                           }

                           needUpdate = true;
                        }

                        CacheItem.CacheState cacheState = cacheItem.state;
                        // While downloads are allowed, queued entries start downloading, but only when
                        // the item is cacheable and not a live stream.
                        if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                           if (item.isRemote() && !item.type.isLiveStream()) {
                              this.activity.cacheService.download(item.uri);
                           }
                        } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!currentMatch || !currentTrack)) {
                           this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                           needUpdate = true;
                        }
                     }

                     // The current row's status follows the live service state: STREAMING or
                     // PLAYING while playing, PAUSED when paused; in any other state its status is
                     // left as it was.
                     if (currentMatch && currentTrack) {
                        if (this.activity.audioService.isPlaying()) {
                           if (this.activity.audioService.isStreaming()) {
                              this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                           } else {
                              this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                           }

                           needUpdate = true;
                        } else if (this.activity.audioService.isPaused()) {
                           this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                           needUpdate = true;
                        }
                     }
                  }
               }
            } else {
               // Without a bound audio service only pinned and downloaded entries are reconciled;
               // queued downloads and playing states are left alone.
               int n = this.activity.playlist.size();

               for (int i = 0; i < n && !this.isCancelled(); ++i) {
                  AudioItem item = this.activity.playlist.getItem(i);
                  if (item != null) {
                     String uri = item.uri;
                     if (this.activity.cacheService.hasItem(uri)) {
                        CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                        if (cacheItem.cached) {
                           if (cachingAllowed && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.cacheService.getDirectory(), cacheItem.fileName)).exists()) {
                              // A pinned entry that still passes the check is skipped without
                              // setting needUpdate; entries in any state other than DOWNLOADED are
                              // skipped the same way.
                              continue;
                           }

                           this.activity.cacheService.setCached(uri, false);
                        } else {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }

                           if (cachingAllowed && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.cacheService.getDirectory(), cacheItem.fileName)).exists()) {
                              this.activity.cacheService.setCached(uri, true);
                           } else {
                              this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                           }
                        }

                        // Reached only after setCached or setStatus changed the entry.
                        needUpdate = true;
                     }
                  }
               }
            }
         }

         return needUpdate;
      }

      @Override
      protected final void onPostExecute ( Object result ) {
         // The boolean returned by doInBackground arrives boxed; a cancelled task, a false result
         // or a missing list view leaves the rows as they are.
         Boolean needUpdate = (Boolean) result;
         if (!this.isCancelled() && needUpdate && this.activity.recyclerView != null) {
            RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }
   }

   /**
    * Shuffle and repeat modes live in this named preferences file; list position and player state
    * use getPreferences, a different file private to this activity.
    */
   private SharedPreferences getPrefs () {
      return this.getSharedPreferences("com.elratix.eljocker.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * The stored preference comes first. Because loadShuffleMode supplies SEQUENTIAL's name as the
    * default, the playlist, service and SEQUENTIAL fallbacks run only when getPrefs yields null. A
    * stored string that is not a ShuffleMode name makes valueOf throw.
    */
   private Playlist.ShuffleMode getShuffleMode () {
      Playlist.ShuffleMode mode = this.loadShuffleMode();
      if (mode == null) {
         if (this.playlist != null) {
            mode = this.playlist.shuffleMode;
         } else if (this.audioService != null) {
            mode = this.audioService.getShuffleMode();
         } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return mode;
   }

   /**
    * The view is looked up on first use and after onStop clears cached views, then reused.
    */
   private void setCurrentTime ( String time ) {
      if (this.currentTimeView == null) {
         this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
      }

      if (this.currentTimeView != null) {
         this.currentTimeView.setText(time);
      }

   }

   /**
    * Same as loadShuffleMode, with OFF as the stored default and REPEAT_MODE as the key.
    */
   private Playlist.RepeatMode loadRepeatMode () {
      SharedPreferences prefs = this.getPrefs();
      return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
   }

   @Override
   public String[] getParentClassNamesArray () {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   private Playlist.RepeatMode getRepeatMode () {
      Playlist.RepeatMode mode = this.loadRepeatMode();
      if (mode == null) {
         if (this.playlist != null) {
            mode = this.playlist.repeatMode;
         } else if (this.audioService != null) {
            mode = this.audioService.getRepeatMode();
         } else {
            mode = Playlist.RepeatMode.OFF;
         }
      }

      return mode;
   }

   /**
    * statusText is recorded even when the view is missing, so the text still reaches
    * onSaveInstanceState.
    */
   private void setTrackTitle ( String title ) {
      this.statusText = title;
      if (this.titleView == null) {
         this.titleView = (TextView) this.findViewById(R.id.track_title);
      }

      if (this.titleView != null) {
         this.titleView.setText(title);
      }

   }

   private Playlist.ShuffleMode loadShuffleMode () {
      SharedPreferences prefs = this.getPrefs();
      return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
   }

   /**
    * Starts a rebuild of the playlist from resources. The manager is first seeded, through
    * setLoadedPlaylist, with a shell carrying path, modes and the class name as id but no tracks;
    * the EXPAND intent then passes the four track resource arrays and asks for a save afterwards.
    * The result arrives as PLAYLIST_EXPANDED, and refresh progress shows meanwhile.
    */
   private void expandPlaylist () {
      Intent expandIntent = new Intent("com.elratix.eljocker.Audio626862.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio626862_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.path = "Audio626862/playlist_1073979_834511_626862";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = this.getShuffleMode();
      expander.repeatMode = this.getRepeatMode();
      expander.id = this.getClass().getName();
      Audio626862_PlaylistManager.setLoadedPlaylist(expander.build());
      expandIntent.putExtra("com.elratix.eljocker.PlaylistManager.extra.FILES_RES_ID", R.array.Audio626862_track_files);
      expandIntent.putExtra("com.elratix.eljocker.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio626862_track_titles);
      expandIntent.putExtra("com.elratix.eljocker.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio626862_track_descriptions);
      expandIntent.putExtra("com.elratix.eljocker.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio626862_track_types);
      expandIntent.putExtra("com.elratix.eljocker.PlaylistManager.extra.FILENAME", "Audio626862_playlist.json");
      expandIntent.putExtra("com.elratix.eljocker.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(expandIntent);
      this.showRefreshMenu();
   }

   @Override
   public void onResume () {
      super.onResume();
   }

   /**
    * Creates the adapter on the first call and later swaps its playlist, restores the scroll
    * position, then handles at most one pending autoplay request when a playlist and a service are
    * both present.
    */
   private void refreshList () {
      if (this.recyclerView == null) {
         return;
      }

      if (this.recyclerView.getAdapter() == null) {
         this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio626862));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(this.playlist);
         }
      }

      this.restoreListPosition();
      if (this.playlist != null && this.audioService != null) {
         // An explicit track is cleared even when it was not started because the service was busy,
         // so it does not fire later.
         if (this.autoPlayTrack >= 0) {
            boolean playingThis = this.playlist.isSame(this.audioService.getPlaylist());
            // && binds tighter than ||, so this reads as: service is stopped, or it is paused on
            // some other playlist. A service already playing is never interrupted by the autoplay
            // request.
            if (this.audioService.isStopped() || this.audioService.isPaused() && !playingThis) {
               this.playTrack(this.autoPlayTrack);
            }

            this.autoPlayTrack = -1;
         } else {
            // With no request pending the method ends here; autoPlayPending is already false.
            if (!this.autoPlayPending) {
               return;
            }

            boolean playingThis = this.playlist.isSame(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !playingThis) {
               this.playTrack(0);
            }
         }

         // autoPlayPending is cleared only when both a playlist and a service exist; otherwise it
         // is kept for onServiceConnected to handle.
         this.autoPlayPending = false;
      }
   }

   /**
    * Scrolls to the row saved under listIndex, or to row 0 when nothing was saved.
    */
   private void restoreListPosition () {
      SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
         int listIndex = prefs.getInt("listIndex", 0);
         if (this.layoutManager != null) {
            this.layoutManager.scrollToPosition(listIndex);
         }
      }

   }

   private void hideRefreshMenu () {
      if (this.refreshItem != null) {
         MenuItemCompat.collapseActionView(this.refreshItem);
      }

      this.startProgressWhenReady = false;
   }

   /**
    * Stores the first fully visible row, plus the playlist's player state name and current index
    * when a playlist exists, in this activity's private preferences.
    */
   private void saveListPosition () {
      if (this.layoutManager != null) {
         // NO_POSITION means no row is fully visible; position 0 is stored instead.
         int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if (index == RecyclerView.NO_POSITION) {
            index = 0;
         }

         SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", index);
               if (this.playlist != null) {
                  editor.putString("playerState", this.playlist.playerState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }

   }

   /**
    * The common guard for UI updates: true means the service holds a playlist that isSame to ours,
    * not that anything is playing.
    */
   private boolean isPlayingThisPlaylist () {
      return this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist());
   }

   /**
    * False for a null uri or for one equal to lastBadHtml; onPrepareDialog uses it to decide
    * whether to download stream metadata.
    */
   private boolean hasNewHtml ( String url ) {
      return url != null && !url.equals(this.lastBadHtml);
   }

   /**
    * Selects the track in the activity's playlist, then, if the adapter has an item at that index
    * and a service is bound, hands the playlist to the service and sends a play intent with
    * TRACK_INDEX. Without a service only the current index changes. recyclerView must already
    * exist, as its adapter is read without a check.
    */
   private void playTrack ( int index ) {
      if (this.playlist != null) {
         this.playlist.setCurrentIndex(index);
      }

      PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
      AudioItem item = adapter != null ? adapter.getItem(index) : null;
      if (item != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.retryCount = 0;
         this.audioService.setAutoStart(false);
         Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         playIntent.putExtra("com.elratix.eljocker.extra.TRACK_INDEX", index);
         this.startService(playIntent);
         // Dropping the cached title view makes updateSeekBar look it up again and refresh the
         // title.
         this.titleView = null;
         if (!this.serviceBound) {
            this.bindRequested = true;
            // Binding reuses the play intent; onServiceConnected calls updateSeekBar, which is why
            // the method returns here instead of doing it.
            this.bindService(playIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
            return;
         }

         this.updateSeekBar();
      }

   }

   /**
    * Inflates the music controls, wires the buttons, sets up the list, restores saved state, picks
    * a playlist source and applies theme colours. The playlist may arrive later through a manager
    * broadcast, so the list can start without one.
    */
   @Override
   public void onCreate ( Bundle savedInstanceState ) {
      super.onCreate(savedInstanceState);
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Audio626862_activity_title);
      ViewStub musicControls = (ViewStub) this.findViewById(R.id.music_controls);
      if (musicControls != null) {
         musicControls.setLayoutResource(R.layout.music_controls);
         // NO_ID leaves the inflated root with the id from its own layout.
         musicControls.setInflatedId(View.NO_ID);
         View inflated = musicControls.inflate();
         if (inflated == null) {
            musicControls.setVisibility(View.GONE);
         }
      }

      if (this.playButton == null) {
         this.playButton = (ImageButton) this.findViewById(R.id.play);
      }

      if (this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
      }

      if (this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }

      ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }

      this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      // -1 means the app name resource has not been looked up yet.
      if (this.appNameRes == -1) {
         this.appNameRes = AppInfo.getAppId(this);
      }

      boolean stateRestored;
      // stateRestored becomes true when the track info dialog was showing or a lookup was pending;
      // it forces a maxAge of 0 for the playlist load below.
      if (savedInstanceState != null) {
         stateRestored = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = stateRestored;
         // The saved-state keys here must match those written in onSaveInstanceState, including
         // the spelling LastBad7Html.
         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
         this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if (this.pendingItem != null) {
            stateRestored = true;
         }

         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         if (this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         stateRestored = false;
      }

      Intent intent = this.getIntent();
      if (intent != null && savedInstanceState == null) {
         // Read only on first creation, so recreating the activity does not start the same
         // autoplay track again.
         this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      this.autoPlayPending = false;
      // While the manager is already loading or expanding, no second job is started; the activity
      // waits for the manager's broadcast and only shows progress if an expansion is running.
      if (!Audio626862_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio626862_track_types, R.array.Audio626862_track_files);
         if (this.playlistExpandable) {
            this.needRefreshAction = true;
            long maxAge = 86400000L;
            if (this.showingTrackInfo || stateRestored) {
               maxAge = 0L;
            }

            this.startPlaylistLoad(maxAge);
         } else {
            // A non-expandable playlist is built synchronously from the four resource arrays and
            // shown at once, with modes taken from preferences.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.path = "Audio626862/playlist_1073979_834511_626862";
            expander = expander.addTracks(this, R.array.Audio626862_track_files, R.array.Audio626862_track_titles, R.array.Audio626862_track_descriptions, R.array.Audio626862_track_types);
            expander.source = Playlist.PlaylistSource.AUTOMATIC;
            expander.shuffleMode = this.getShuffleMode();
            expander.repeatMode = this.getRepeatMode();
            expander.id = this.getClass().getName();
            this.playlist = expander.build();
            this.refreshList();
         }
      } else {
         if (savedInstanceState == null) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio626862_track_types, R.array.Audio626862_track_files);
            this.needRefreshAction = this.playlistExpandable;
         }

         if (Audio626862_PlaylistManager.isExpanding(this)) {
            this.showRefreshMenu();
         }
      }

      // Volume keys adjust the music stream while this activity is in front.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
      // "window" is the value of Context.WINDOW_SERVICE.
      Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
      if (display != null) {
         this.lastRotation = display.getRotation();
      }

      // -1 tells applyThemeColors to take the text colour from the toolbar theme instead of a
      // swatch.
      this.applyThemeColors(-1);
   }

   @Override
   protected String getActivityTitleForAnalytics () {
      return this.getString(R.string.Audio626862_activity_title);
   }

   @Override
   protected boolean getHandleCustomWindowColor () {
      return false;
   }

   /**
    * Returns "audio_event": "Audio" lower-cased plus the suffix.
    */
   private static String getEventName () {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * A negative position, such as RecyclerView.NO_POSITION, is ignored.
    */
   @Override
   public final void onItemClick ( int position ) {
      if (position < 0) {
         return;
      }

      this.playTrack(position);
      getEventName();
      this.getActivityTitleForAnalytics();
   }

   /**
    * Each entry's group is the action and its item id is the row position. Track info is offered
    * only when the row has an item, and the ringtone entry also needs telephony, so Wi-Fi-only
    * devices do not get it.
    */
   @Override
   public final void onCreateItemContextMenu ( ContextMenu menu, int position ) {
      if (this.playlist != null && this.playlist.isValidIndex(position)) {
         AudioItem item = this.playlist.getItem(position);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (this.ringtoneEnabled && this.hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }

         if (this.notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if (this.alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (this.shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   protected boolean isToolbarEnabled () {
      return true;
   }

   /**
    * SEQUENTIAL sets the shuffle icon and falls through to apply the accent colour; SHUFFLE keeps
    * the icon already shown and applies the theme colour.
    */
   private void updateShuffleIndicator ( Playlist.ShuffleMode mode ) {
      ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
      int color = this.themeColor;
      if (shuffleButton != null) {
         switch(mode) {
            case SEQUENTIAL:
               shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = this.accentColor;
            case SHUFFLE:
               shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
               break;
            default:
               shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
         }

      }
   }

   /**
    * One listener serves both buttons and tells them apart by the which argument; the cancel
    * listener covers dismissal by back or outside touch.
    */
   private void showConfirmDialog ( String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener ) {
      (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Dialog 2 is the track info alert and dialog 3 the indeterminate progress shown during a
    * lookup. Managed dialogs are created once and then reused, and onPrepareDialog refills them on
    * each show; removeDialog(3) discards the progress dialog so it is built again.
    */
   @Override
   protected Dialog onCreateDialog ( int dialogId ) {
      Dialog dialog;

      switch(dialogId) {
         case 2:
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public final void onClick ( DialogInterface dialog, int which ) {
                  Audio626862.this.showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel ( DialogInterface dialog ) {
                  Audio626862.this.showingTrackInfo = false;
               }
            }).create();
            break;
         case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the spinner cancels the lookup with interruption, clears the pending
            // state and discards the dialog.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel ( DialogInterface dialog ) {
                  if (Audio626862.this.currentInfoTask != null) {
                     Audio626862.this.currentInfoTask.cancel(true);
                     Audio626862.this.currentInfoTask = null;
                     Audio626862.this.pendingItem = null;
                     Audio626862.this.removeDialog(3);
                  }

               }
            });
            break;
         default:
            dialog = super.onCreateDialog(dialogId);
            break;
      }

      return dialog;
   }

   /**
    * The pause button shows only when playback is running on this playlist; otherwise the play
    * button shows. The buttons are looked up lazily like the text views.
    */
   private void updatePlayPauseButtons ( boolean isPlaying ) {
      boolean showPause;
      if (isPlaying && this.isPlayingThisPlaylist()) {
         showPause = true;
      } else {
         showPause = false;
      }

      if (this.playButton == null) {
         this.playButton = (ImageButton) this.findViewById(R.id.play);
      }

      if (this.playButton != null) {
         if (showPause) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
      }

      if (this.pauseButton != null) {
         if (showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }

   }

   /**
    * Before Android M there is no runtime write-settings grant, so access is treated as held.
    */
   private boolean canWriteSettings () {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
   }

   @Override
   protected boolean isParentReachable () {
      return parentChecker.isReachable(this, "material");
   }

   private boolean hasTelephony () {
      TelephonyManager telMgr = (TelephonyManager) this.getSystemService("phone");
      // A missing TelephonyManager is treated as having telephony.
      return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   @Override
   protected boolean isDetailActivity () {
      return false;
   }

   /**
    * "mounted" is the value of Environment.MEDIA_MOUNTED.
    */
   private static boolean isExternalStorageMounted () {
      return "mounted".equals(Environment.getExternalStorageState());
   }

   /**
    * Binds to AudioService with a START intent (BIND_AUTO_CREATE creates it if needed), registers
    * the three local receivers that are not yet registered, and refreshes the seek bar. onStop
    * nulls the receivers so they are registered again on the next start.
    */
   @Override
   public void onStart () {
      super.onStart();
      this.playerType = PodcastPreferences.getPlayerType(this);
      if (!this.serviceBound && !this.bindRequested) {
         this.bindRequested = true;
         Intent startIntent = new Intent("com.elratix.eljocker.audio.action.START", null, this, AudioService.class);
         startIntent.putExtra("com.elratix.eljocker.extra.PLAYER_TYPE", 0);
         this.bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
      }

      // The audio receiver takes state, now-playing text, position, track-change and error
      // broadcasts; its handler ignores them unless the service is on this playlist.
      if (this.audioReceiver == null) {
         IntentFilter filter = new IntentFilter("com.elratix.eljocker.broadcast.STATE_CHANGED");
         filter.addAction("com.elratix.eljocker.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.elratix.eljocker.broadcast.POSITION_CHANGED");
         filter.addAction("com.elratix.eljocker.broadcast.TRACK_CHANGED");
         filter.addAction("com.elratix.eljocker.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.audioReceiver = new AudioServiceReceiver();
         if (this.audioReceiver != null) {
            this.broadcastManager.registerReceiver(this.audioReceiver, filter);
         }
      }

      if (this.ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.elratix.eljocker.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.elratix.eljocker.SetRingtoneService.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.ringtoneReceiver = new SetRingtoneReceiver();
         if (this.ringtoneReceiver != null) {
            this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
         }
      }

      if (this.playlistReceiver == null) {
         IntentFilter filter = new IntentFilter("com.elratix.eljocker.Audio626862.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.elratix.eljocker.Audio626862.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.elratix.eljocker.Audio626862.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.elratix.eljocker.Audio626862.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.elratix.eljocker.Audio626862.PlaylistManager.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.playlistReceiver = new PlaylistManagerReceiver();
         if (this.playlistReceiver != null) {
            this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
         }
      }

      this.updateSeekBar();
   }

   /**
    * With the service on this playlist it enables the bar, sets range, title, position and total
    * time, starts polling while playing and attaches the seek listener. Otherwise it resets
    * everything to the no-track state and redraws the rows.
    */
   private void updateSeekBar () {
      this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
      if (this.seekBar != null) {
         if (this.audioService != null && this.isPlayingThisPlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
               this.seekBar.setMax(this.audioService.getDuration());
               // The title is replaced only when no view is cached, no text was set, or the
               // placeholder is showing.
               if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                  this.setTrackTitle(this.audioService.getNowPlayingText());
               }

               int position = this.audioService.getCurrentPosition();
               String label;
               if (position != -1) {
                  this.seekBar.setProgress(position);
                  label = TimeFormatter.format(position);
               } else {
                  this.seekBar.setProgress(0);
                  label = "0:00";
               }

               this.setCurrentTime(label);
               int duration = this.audioService.getDuration();
               this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
               if (this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(this.progressRunnable, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            // A fresh listener is attached on each call.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged ( SeekBar seekBar, int progress, boolean fromUser ) {
                  // fromUser filters out setProgress calls made by polling and broadcasts; the
                  // service seeks only while it is on this playlist, but the label follows the
                  // thumb either way.
                  if (fromUser && Audio626862.this.audioService != null) {
                     if (Audio626862.this.isPlayingThisPlaylist()) {
                        Audio626862.this.audioService.seekTo(progress);
                     }

                     Audio626862.this.setCurrentTime(TimeFormatter.format(progress));
                  }
               }

               @Override
               public final void onStartTrackingTouch ( SeekBar seekBar ) {}

               @Override
               public final void onStopTrackingTouch ( SeekBar seekBar ) {}
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
            return;
         }

         // The seek bar is disabled while the service plays another playlist or is absent.
         this.seekBar.setEnabled(false);
         this.seekBar.setProgress(0);
         this.updatePlayPauseButtons(false);
         this.setCurrentTime("0:00");
         this.setTotalTime("0:00");
         this.setTrackTitle(this.getString(R.string.no_track));
         this.resetTimeVisibility();
         RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
         if (adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * Checks external storage, the playlist, the index and the item, then refuses live streams and
    * refuses TYPE_RINGTONE without telephony. Otherwise it starts SetRingtoneService with the
    * item, the playlist folder and the ringtone type.
    */
   private void setRingtone ( int adapterPosition, int ringtoneType ) {
      if (isExternalStorageMounted()) {
         if (this.playlist != null) {
            AudioItem item = this.playlist.isValidIndex(adapterPosition) ? this.playlist.getItem(adapterPosition) : null;
            if (item != null) {
               // The live-stream message names the ringtone type through getRingtoneTypeLabel.
               if (item.type.isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
               } else if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               } else {
                  Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                  serviceIntent.putExtra("com.elratix.eljocker.SetRingtoneService.AUDIO_ITEM", item);
                  serviceIntent.putExtra("com.elratix.eljocker.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                  serviceIntent.putExtra("com.elratix.eljocker.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  this.startService(serviceIntent);
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
      }

   }

   /**
    * Maps the ringtone type to its label string for the refusal messages in setRingtone.
    */
   private String getRingtoneTypeLabel ( int ringtoneType ) {
      int resId;
      switch(ringtoneType) {
         case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
         default:
            // Only these three ringtone types are valid; any other value is rejected with an
            // exception.
            throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
      }

      return this.getString(resId);
   }

   private void setTotalTime ( String time ) {
      if (this.totalTimeView == null) {
         this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
      }

      if (this.totalTimeView != null) {
         this.totalTimeView.setText(time);
      }

   }

   /**
    * Play sends the playlist's current index (0 without a playlist). Previous and next go through
    * the service when it is on this playlist, and otherwise only move the activity's index.
    * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
    */
   @Override
   public void onClick ( View view ) {
      if (view != null) {
         switch(view.getId()) {
            case R.id.play:
               if (this.audioService != null) {
                  this.audioService.setPlaylist(this.playlist);
                  this.audioService.retryCount = 0;
                  Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                  // The playlist is handed to the service before the intent, so TRACK_INDEX refers
                  // to this list.
                  int currentIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                  intent.putExtra("com.elratix.eljocker.extra.TRACK_INDEX", currentIndex);
                  intent.putExtra("com.elratix.eljocker.extra.PLAYER_TYPE", 0);
                  this.startService(intent);
                  getEventName();
                  this.getActivityTitleForAnalytics();
               }
               break;
            case R.id.pause:
               if (this.audioService != null) {
                  this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
               }
               break;
            case R.id.stop:
               if (this.audioService != null) {
                  this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
               }
               break;
            case R.id.prev:
               if (this.isPlayingThisPlaylist()) {
                  this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
               } else if (this.playlist != null) {
                  this.playlist.previous();
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               break;
            case R.id.next:
               if (this.isPlayingThisPlaylist()) {
                  this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
               } else if (this.playlist != null) {
                  this.playlist.next(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               break;
            case R.id.indicator_shuffle:
               // The toggle reads the stored mode, so it stays in step with the indicator and the
               // options menu.
               if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                  this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
               } else {
                  this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
               }
               break;
            case R.id.indicator_repeat:
               switch(this.getRepeatMode()) {
                  case OFF:
                     this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                     break;
                  case ONE_TRACK:
                     this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                     break;
                  case ALL_TRACKS:
                     this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                     break;
                  default:
                     break;
               }
               break;
            default:
               break;
         }

      }
   }

   /**
    * The playlist object is handed to the manager through its static loaded-playlist slot, and
    * then the SAVE intent names the JSON file to write.
    */
   private void savePlaylist () {
      Intent saveIntent = new Intent("com.elratix.eljocker.Audio626862.PlaylistManager.action.SAVE", null, this, Audio626862_PlaylistManager.class);
      saveIntent.putExtra("com.elratix.eljocker.PlaylistManager.extra.FILENAME", "Audio626862_playlist.json");
      Audio626862_PlaylistManager.setLoadedPlaylist(this.playlist);
      this.startService(saveIntent);
   }

   /**
    * Saves an expandable playlist unless the manager is busy, cancels the cache pass, unbinds,
    * unregisters the receivers, drops cached views, hides refresh progress and stops the blinking.
    */
   @Override
   public void onStop () {
      super.onStop();
      if (this.playlistExpandable && !Audio626862_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylist();
      }

      if (this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }

      // Unbinding also happens when a bind was requested but has not connected yet.
      if (this.bindRequested || this.serviceBound) {
         this.unbindService(this.audioConnection);
         this.serviceBound = false;
         this.bindRequested = false;
      }

      if (this.audioReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.audioReceiver);
         this.audioReceiver = null;
      }

      if (this.ringtoneReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }

      if (this.playlistReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.playlistReceiver);
         this.playlistReceiver = null;
      }

      // Cached views are dropped so the next lookup after a restart finds them again.
      this.titleView = null;
      this.seekBar = null;
      this.hideRefreshMenu();
      this.resetTimeVisibility();
   }

   /**
    * The blink is stopped and the label forced visible only when a time view is cached.
    */
   private void resetTimeVisibility () {
      if (this.progressBlinker != null && this.currentTimeView != null) {
         this.progressBlinker.stop();
         this.currentTimeView.setVisibility(View.VISIBLE);
      }

   }

   /**
    * Inflates the options menu, shows share as a toolbar action or removes it, and keeps refresh
    * only when needRefreshAction is set, replaying any refresh progress requested before the menu
    * existed.
    */
   @Override
   public boolean onCreateOptionsMenu ( Menu menu ) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if (this.shareVisible) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            // SHOW_AS_ACTION_ALWAYS keeps the share action on the toolbar.
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      // refreshItem is set here, and showRefreshMenu can expand it from now on.
      if (this.needRefreshAction) {
         this.refreshItem = menu.findItem(R.id.refresh);
         if (this.startProgressWhenReady) {
            this.showRefreshMenu();
         }
      } else {
         this.refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public void onRequestPermissionsResult ( int requestCode, String[] permissions, int[] grantResults ) {
      // Request codes 1 to 3 are the menu groups passed in requestRingtonePermission; group 3
      // becomes TYPE_ALARM. An empty result array, which happens when the request is interrupted,
      // counts as a denial.
      switch(requestCode) {
         case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setRingtone(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setRingtone(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setRingtone(this.pendingPosition, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      // The pending group and position are cleared after any result, including codes passed to the
      // superclass.
      this.pendingRequestCode = -1;
      this.pendingPosition = -1;
   }

   @Override
   public void onActivityResult ( int requestCode, int resultCode, Intent data ) {
      // 50 is the request code used when opening the write-settings screen in
      // requestWriteSettingsPermission.
      if (requestCode == 50) {
         if (this.canWriteSettings()) {
            // The storage step continues only when both the group and the position survived;
            // otherwise nothing happens.
            if (this.pendingRequestCode != -1 && this.pendingPosition != -1) {
               this.requestRingtonePermission(this.pendingRequestCode, this.pendingPosition);
            }
         } else {
            this.pendingRequestCode = -1;
            this.pendingPosition = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * A background of -1 leaves the bar colour unchanged, but the title text colour is still
    * applied.
    */
   @Override
   protected void onToolbarSwatchReady ( int backgroundColor, int titleTextColor ) {
      if (backgroundColor != -1) {
         this.toolbarColor = backgroundColor;
         LinearLayout ll = (LinearLayout) this.findViewById(R.id.music_controls);
         if (ll != null) {
            ll.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyThemeColors(titleTextColor);
   }

   /**
    * The theme colour comes from the given title colour, or from the toolbar theme's text colour
    * when -1 is passed; the accent colour is derived from it and applied to the shuffle and repeat
    * indicators, the theme colour to the other controls and texts.
    */
   private void applyThemeColors ( int titleTextColor ) {
      if (titleTextColor == -1) {
         int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
         if (themeId != 0) {
            this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
         }
      } else {
         this.themeColor = titleTextColor;
      }

      // When the toolbar theme attribute resolves to 0, the accent colour stays equal to the theme
      // colour.
      this.accentColor = this.themeColor;
      int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
         this.accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), this.themeColor);
      }

      ImageView play = (ImageView) this.findViewById(R.id.play);
      if (play != null) {
         play.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pause = (ImageView) this.findViewById(R.id.pause);
      if (pause != null) {
         pause.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
      if (trackTitle != null) {
         trackTitle.setTextColor(this.themeColor);
      }

      TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
      if (timeCurrent != null) {
         timeCurrent.setTextColor(this.themeColor);
      }

      ImageView prev = (ImageView) this.findViewById(R.id.prev);
      if (prev != null) {
         prev.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView next = (ImageView) this.findViewById(R.id.next);
      if (next != null) {
         next.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView shuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
      if (shuffle != null) {
         shuffle.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
      if (repeat != null) {
         repeat.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      TextView timeTotal = (TextView) this.findViewById(R.id.time_total);
      if (timeTotal != null) {
         timeTotal.setTextColor(this.themeColor);
      }

   }

   /**
    * ONE_TRACK also switches to the repeat-one icon; the other modes use the plain repeat icon.
    */
   private void updateRepeatIndicator ( Playlist.RepeatMode mode ) {
      ImageView repeatButton = (ImageView) this.findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
         int color;
         // OFF is drawn in the accent color, ONE_TRACK in the theme color, ALL_TRACKS in primary.
         switch(mode) {
            case OFF:
               repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = this.accentColor;
               break;
            case ONE_TRACK:
               repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = this.themeColor;
               break;
            case ALL_TRACKS:
               repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
               break;
            default:
               repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
               return;
         }

         repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Acts only for expandable playlists: it refreshes ads, and re-expands if the manager's last
    * status was EXPANDED or reloads with a one-day limit if it was SAVED; other statuses do
    * nothing.
    */
   @Override
   protected void onRestart () {
      super.onRestart();
      if (this.playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus status = Audio626862_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
            return;
         }

         if (status == PlaylistStatus.SAVED) {
            this.startPlaylistLoad(86400000L);
         }
      }

   }

   @Override
   protected void onRestoreInstanceState ( Bundle savedInstanceState ) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public void onDelayedAdLoad () {
      super.onDelayedAdLoad();
      AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
   }

   /**
    * The lookup task is cancelled and the references dropped before the superclass tears down.
    */
   @Override
   public void onDestroy () {
      if (this.currentInfoTask != null) {
         this.currentInfoTask.cancel(true);
         this.currentInfoTask = null;
      }

      this.pendingItem = null;
      this.audioService = null;
      super.onDestroy();
   }

   /**
    * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
    * is shown.
    */
   @Override
   public boolean onPrepareOptionsMenu ( Menu menu ) {
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleItem != null) {
         SubMenu shuffleMenu = shuffleItem.getSubMenu();
         if (shuffleMenu != null) {
            // Any mode other than SEQUENTIAL checks the shuffle-on entry.
            MenuItem modeItem = shuffleMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (modeItem != null) {
               modeItem.setChecked(true);
            }
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null) {
         SubMenu repeatMenu = repeatItem.getSubMenu();
         if (repeatMenu != null) {
            int modeItemId = R.id.repeat_mode_off;
            // OFF and any other value keep the repeat-off entry checked.
            switch(this.getRepeatMode()) {
               case ONE_TRACK:
                  modeItemId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  modeItemId = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }

            MenuItem modeItem = repeatMenu.findItem(modeItemId);
            if (modeItem != null) {
               modeItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Writes the dialog state, refresh flags, expandability and title under the keys onCreate reads
    * back; pendingItem is written only when a lookup is running.
    */
   @Override
   public void onSaveInstanceState ( Bundle outState ) {
      super.onSaveInstanceState(outState);
      if (this.pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingItem);
      }

      outState.putString("LastBad7Html", this.lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      // The scroll offset is captured only while the dialog is showing; otherwise the field keeps
      // its last value and is not written.
      if (this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance () {
      // Marks that this instance is being kept across a configuration change.
      this.retainedFlag = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected void onUserLeaveHint () {}

   /**
    * For dialog 2 each section is shown with its text or hidden when empty. For dialog 3 a lookup
    * starts for pendingItem: stream metadata for live streams, asset metadata for assets and file
    * metadata otherwise; with no item an error runnable is posted.
    */
   @Override
   protected void onPrepareDialog ( int id, Dialog dialog ) {
      super.onPrepareDialog(id, dialog);
      if (id == 2) {
         if (this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
               String label;
               // An empty title shows the track_has_no_title string.
               if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                  label = this.trackInfoTitle;
               } else {
                  label = this.getString(R.string.track_has_no_title);
               }

               titleTextView.setText(label);
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }

               if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }

               if (artistText != null) {
                  artistText.setText(this.trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            } else {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }

               if (artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }

               if (artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }

               if (albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }

               if (albumText != null) {
                  albumText.setText(this.trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            } else {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }

               if (albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }

               if (albumText != null) {
                  albumText.setVisibility(View.GONE);
               }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }

               if (yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }

               if (yearText != null) {
                  yearText.setText(this.trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            } else {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }

               if (yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }

               if (yearText != null) {
                  yearText.setVisibility(View.GONE);
               }
            }

            View shoutCastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutCastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutCastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if (shoutCastHeading != null) {
                  shoutCastHeading.setVisibility(View.VISIBLE);
               }

               if (shoutCastLine != null) {
                  shoutCastLine.setVisibility(View.VISIBLE);
               }

               if (shoutCastText != null) {
                  shoutCastText.setText(this.trackInfoShoutcast);
                  shoutCastText.setVisibility(View.VISIBLE);
               }
            } else {
               if (shoutCastHeading != null) {
                  shoutCastHeading.setVisibility(View.GONE);
               }

               if (shoutCastLine != null) {
                  shoutCastLine.setVisibility(View.GONE);
               }

               if (shoutCastText != null) {
                  shoutCastText.setVisibility(View.GONE);
               }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }

               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }

               if (descriptionText != null) {
                  descriptionText.setText(this.trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  // The scroll is posted so it runs after the text has been laid out; before
                  // layout the view has nothing to scroll.
                  final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run () {
                           scrollView.scrollTo(0, Audio626862.this.trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }

               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }

               if (descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            }
         }
      } else if (id == 3) {
         // pendingItem is read again here because showDialog(3) was preceded by storing it.
         AudioItem item = this.pendingItem;
         if (item != null) {
            if (item.type.isLiveStream()) {
               // A uri equal to lastBadHtml skips the download and shows empty metadata at once.
               if (this.hasNewHtml(item.uri)) {
                  this.pendingItem = item;
                  CacheStatusTask webTask = new CacheStatusTask(new MetadataDownloadListener(this, item));
                  this.currentInfoTask = webTask;
                  webTask.execute(new String[]{item.uri});
                  return;
               }

               this.showTrackInfo(item, TrackMetadata.empty());
               return;
            }

            this.pendingItem = item;
            TrackInfoCallback callback = new TrackInfoCallback(this, item);
            // Assets are opened through AssetManager.openFd relative to the playlist folder.
            if (item.isAsset()) {
               AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
               this.currentInfoTask = assetTask;

               try {
                  String pathName = item.uri;
                  String base = this.playlist.folder;
                  String path;
                  // Folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder
                  // leaves the uri alone. The activity's playlist must exist here, as its folder
                  // is read without a check.
                  if (base != null && !"".equals(base)) {
                     path = base + "/" + pathName;
                  } else {
                     path = pathName;
                  }

                  assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
               } catch (IOException e) {
                  // When the asset cannot be opened, the lookup state is cleared and a
                  // ShowTrackInfoRunnable for the item is posted.
                  e.printStackTrace();
                  this.currentInfoTask = null;
                  this.pendingItem = null;
                  if (this.handler != null) {
                     this.handler.post(new ShowTrackInfoRunnable(this, item));
                  }
               }
               return;
            }

            // Other items have their metadata read from the uri by a FileMetadataTask.
            FileMetadataTask fileTask = new FileMetadataTask(callback);
            this.currentInfoTask = fileTask;
            fileTask.execute(new String[]{item.uri});
            return;
         }

         // Without an item an error runnable is posted to the handler.
         if (this.handler != null) {
            this.handler.post(new TrackInfoErrorRunnable(this));
         }
      }

   }

   @Override
   protected String getActivityTypeForAnalytics () {
      return "Audio";
   }

   @Override
   protected void setContentView () {
      setContentView(R.layout.audio_main);
   }

   /**
    * Registered in onStart for the ringtone-set and ringtone-error broadcasts of
    * SetRingtoneService.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive ( Context context, Intent intent ) {
         String action = intent.getAction();
         if (!"com.elratix.eljocker.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.elratix.eljocker.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Handles the playlist manager's results: loaded, not loaded, expanded and errors. Loaded and
    * expanded lists replace the activity's playlist, get the stored modes, are reconciled with the
    * service and redrawn.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive ( Context context, Intent intent ) {
         String action = intent.getAction();
         boolean serviceHasCurrentPlaylist = true;
         if ("com.elratix.eljocker.Audio626862.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the playlist is replaced: false when no service is bound, or when
            // the service holds a playlist not isSame to the old one. A service with no playlist
            // counts as current and is handed the new list.
            if (Audio626862.this.audioService == null || Audio626862.this.audioService.getPlaylist() != null && !Audio626862.this.audioService.getPlaylist().isSame(Audio626862.this.playlist)) {
               serviceHasCurrentPlaylist = false;
            }

            // Stored modes are read first and applied to the loaded list, so preferences win over
            // the modes saved in the file.
            Playlist.RepeatMode repeatMode = Audio626862.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio626862.this.getShuffleMode();
            Playlist loadedPlaylist = Audio626862_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null) {
               Audio626862.this.playlist = loadedPlaylist;
               Audio626862.this.playlist.repeatMode = repeatMode;
               Audio626862.this.playlist.shuffleMode = shuffleMode;
               Audio626862.this.syncServicePlaylist(Audio626862.this.playlist);
               Audio626862.this.refreshList();
               Audio626862.this.updateShuffleIndicator(Audio626862.this.getShuffleMode());
               Audio626862.this.updateRepeatIndicator(Audio626862.this.getRepeatMode());
               // The loaded list is saved back through the manager after it is shown.
               Audio626862.this.savePlaylist();
               if (serviceHasCurrentPlaylist) {
                  // Hands the list over even where syncServicePlaylist returned early, as long as
                  // the service was on the previous version of this playlist.
                  Audio626862.this.audioService.setPlaylist(Audio626862.this.playlist);
                  Audio626862.this.audioService.retryCount = 0;
               }

               Audio626862.this.updateSeekBar();
               if (Audio626862.this.audioService != null && Audio626862.this.isPlayingThisPlaylist() && Audio626862.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                  if (Audio626862.this.progressBlinker != null) {
                     Audio626862.this.progressBlinker.start();
                  }
               }
            }
            return;
         }

         if ("com.elratix.eljocker.Audio626862.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // When nothing could be loaded, the playlist is rebuilt from resources.
            Audio626862.this.expandPlaylist();
            return;
         }

         // Same handling as a load, but without saving back, since the expand request already
         // asked for a save.
         if ("com.elratix.eljocker.Audio626862.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if (Audio626862.this.audioService == null || Audio626862.this.audioService.getPlaylist() != null && !Audio626862.this.audioService.getPlaylist().isSame(Audio626862.this.playlist)) {
               serviceHasCurrentPlaylist = false;
            }

            Playlist.RepeatMode repeatMode = Audio626862.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio626862.this.getShuffleMode();
            Playlist expandedPlaylist = Audio626862_PlaylistManager.getLoadedPlaylist();
            if (expandedPlaylist != null) {
               Audio626862.this.playlist = expandedPlaylist;
               Audio626862.this.playlist.repeatMode = repeatMode;
               Audio626862.this.playlist.shuffleMode = shuffleMode;
               Audio626862.this.syncServicePlaylist(Audio626862.this.playlist);
               Audio626862.this.refreshList();
               Audio626862.this.updateShuffleIndicator(Audio626862.this.getShuffleMode());
               Audio626862.this.updateRepeatIndicator(Audio626862.this.getRepeatMode());
               if (serviceHasCurrentPlaylist) {
                  Audio626862.this.audioService.setPlaylist(Audio626862.this.playlist);
                  Audio626862.this.audioService.retryCount = 0;
               }
            }

            // Progress is hidden even when no expanded playlist came back.
            Audio626862.this.hideRefreshMenu();
            return;
         }

         // PLAYLIST_SAVED needs no action. An ERROR whose status is ERROR_EXPANDING hides refresh
         // progress; a status name that is not a PlaylistStatus makes valueOf throw.
         if (!"com.elratix.eljocker.Audio626862.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.elratix.eljocker.Audio626862.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusName = intent.getStringExtra("com.elratix.eljocker.PlaylistManager.extra.STATUS");
            if (statusName != null) {
               switch(PlaylistStatus.valueOf(statusName)) {
                  case ERROR_EXPANDING:
                     Audio626862.this.hideRefreshMenu();
                     break;
                  default:
                     break;
               }
            }
         }

      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive ( Context context, Intent intent ) {
      }
   }

   /**
    * Applies AudioService broadcasts to the controls; every action is ignored unless the service
    * is on this playlist.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive ( Context context, Intent intent ) {
         String action = intent.getAction();
         // A service playing another list cannot move this activity's seek bar or title.
         if (!Audio626862.this.isPlayingThisPlaylist()) {
            return;
         }

         if ("com.elratix.eljocker.broadcast.STATE_CHANGED".equals(action)) {
            String text = intent.getStringExtra("com.elratix.eljocker.extra.STATE");
            intent.getIntExtra("com.elratix.eljocker.extra.PLAYER_TYPE", 0);
            switch(AudioService.PlaybackState.valueOf(text)) {
               // Preparing shows the pause button at once and zeroes progress, so the UI reacts
               // before playback starts.
               case Preparing:
                  if (Audio626862.this.audioService != null) {
                     Audio626862.this.setTrackTitle(Audio626862.this.audioService.getNowPlayingText());
                  }

                  Audio626862.this.updatePlayPauseButtons(true);
                  Audio626862.this.resetTimeVisibility();
                  if (Audio626862.this.seekBar != null) {
                     Audio626862.this.seekBar.setProgress(0);
                  }

                  Audio626862.this.setCurrentTime("0:00");
                  break;
               // Stopped zeroes the bar and time, shows play, stops blinking, and blanks the title
               // unless the placeholder is showing.
               case Stopped:
                  if (Audio626862.this.seekBar == null) {
                     Audio626862.this.seekBar = (SeekBar) Audio626862.this.findViewById(R.id.seekbar);
                  }

                  if (Audio626862.this.seekBar != null) {
                     Audio626862.this.seekBar.setProgress(0);
                  }

                  Audio626862.this.setCurrentTime("0:00");
                  Audio626862.this.updatePlayPauseButtons(false);
                  Audio626862.this.resetTimeVisibility();
                  // The placeholder text is left in place; any real track title is cleared.
                  if (Audio626862.this.statusText != null && !Audio626862.this.statusText.equals(Audio626862.this.getString(R.string.no_track))) {
                     Audio626862.this.setTrackTitle("");
                  }
                  break;
               // updateSeekBar sets the new duration and restarts the once-a-second polling.
               case Playing:
                  Audio626862.this.updateSeekBar();
                  Audio626862.this.updatePlayPauseButtons(true);
                  Audio626862.this.resetTimeVisibility();
                  break;
               // A pause makes the current time blink until resetTimeVisibility stops it.
               case Paused:
                  Audio626862.this.updatePlayPauseButtons(false);
                  if (Audio626862.this.progressBlinker != null) {
                     Audio626862.this.progressBlinker.start();
                  }
                  break;
               default:
                  break;
            }

            // Rows are redrawn after any state change so the current-row markers follow the
            // service.
            RecyclerView.Adapter adapter = Audio626862.this.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
            return;
         }

         // The position extra defaults to 0; the label follows the bar.
         if ("com.elratix.eljocker.broadcast.POSITION_CHANGED".equals(action)) {
            if (Audio626862.this.seekBar != null) {
               int position = intent.getIntExtra("com.elratix.eljocker.extra.SEEK_POSITION", 0);
               Audio626862.this.seekBar.setProgress(position);
               Audio626862.this.setCurrentTime(TimeFormatter.format(position));
            }
            return;
         }

         // An empty or missing text shows the no_track placeholder; a real text received while the
         // service is stopped, with a real title on screen, blanks the title, matching the Stopped
         // handling.
         if ("com.elratix.eljocker.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String title = intent.getStringExtra("com.elratix.eljocker.extra.NOW_PLAYING_TEXT");
            if (title != null && title.length() != 0) {
               if (Audio626862.this.audioService != null && Audio626862.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio626862.this.statusText != null && !Audio626862.this.statusText.equals(Audio626862.this.getString(R.string.no_track))) {
                  title = "";
               }
            } else {
               title = Audio626862.this.getString(R.string.no_track);
            }

            Audio626862.this.setTrackTitle(title);
            return;
         }

         // TRACK_CHANGED needs no action here; an ERROR message, when present, replaces the track
         // title.
         if (!"com.elratix.eljocker.broadcast.TRACK_CHANGED".equals(action) && "com.elratix.eljocker.broadcast.ERROR".equals(action)) {
            String errorText = intent.getStringExtra("com.elratix.eljocker.extra.ERROR_MESSAGE");
            if (errorText != null) {
               Audio626862.this.setTrackTitle(errorText);
            }
         }
      }
   }
}
