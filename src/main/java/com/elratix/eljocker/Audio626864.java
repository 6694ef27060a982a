/*
 * Shows one playlist of audio tracks with a control bar, and drives playback through a bound
 * AudioService by sending it action intents such as play, pause, stop, next and previous. The
 * playlist is either built at once from resource arrays or loaded and expanded by
 * Audio626864_PlaylistManager. That manager answers with local broadcasts, and the new playlist is
 * then handed to the service without losing the service's current track. onStart binds the service
 * and registers three broadcast receivers, and onStop unbinds and unregisters them, so state,
 * position and now-playing updates reach the views only between those two calls. Long-press menu
 * actions show track info through dialog 3 (progress) and then dialog 2 (details), set a track as
 * a system sound after a chain of permission requests, share text, or work on the download cache.
 * Shuffle and repeat modes are written to shared preferences and read back each time they are
 * needed.
 */
package com.elratix.eljocker;

import android.Manifest;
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
 * Acts as the click listener for its own control buttons and as the adapter's item-click and
 * context-menu listener; refreshPlaylistView passes this activity three times to the
 * PlaylistAdapter constructor, so those callbacks all land here.
 */
public class Audio626864 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    //------------------------------------------------------------------------------------------------------------------
    // static fields
    //------------------------------------------------------------------------------------------------------------------
    private static AndromoActivity.ParentResolver activityHelper = new AndromoActivity.ParentResolver();

    private static boolean defaultFlag = true;

    /**
     * Holds the display rotation read at the end of onCreate; it stays -1 if the display could not
     * be obtained.
     */
    private int lastRotation = -1;
    /**
     * Read from the "AutoPlayTrack" extra only on a fresh start. Whichever of onServiceConnected
     * and refreshPlaylistView first sees both a playlist and a service plays that index and resets
     * it to -1, so playback starts once.
     */
    private int autoPlayTrack = -1;
    /**
     * Starts at -1 and is replaced in onCreate by AppInfo.getAppId; share text uses it to name the
     * app when a track has nothing to describe it.
     */
    int sourceId = -1;

    //------------------------------------------------------------------------------------------------------------------
    // instance fields - track info dialog
    //------------------------------------------------------------------------------------------------------------------
    private View trackInfoView;                             // track info dialog view
    /**
     * Written from the live ScrollView in onSaveInstanceState while dialog 2 is showing, reset to
     * 0 for each newly fetched info, and applied by a posted scroll in onPrepareDialog.
     */
    int trackInfoScrollY;                                   // scroll position for track info dialog
    String trackInfoTitle;                                  // title for track info dialog
    String trackInfoAlbum;                                  // album for track info dialog
    String trackInfoArtist;                                 // artist for track info dialog
    String trackInfoYear;                                   // year for track info dialog
    /**
     * fillTrackInfo fills this with the server status lines of a live stream; it is empty for file
     * tracks and for streams with no metadata.
     */
    String trackInfoShoutcast;                              // shoutcast info for track info dialog
    String trackInfoDescription;                            // description for track info dialog
    /**
     * Set just before showDialog(3); onPrepareDialog(3) reads it to decide what to fetch. A
     * non-null value in the saved state means a fetch was in progress, and onCreate then loads the
     * playlist with a max age of 0.
     */
    AudioItem pendingItem;                                  // item to fetch track info for
    /**
     * Set true just before showDialog(2) and cleared by the dialog's OK button or by cancelling
     * it. It survives configuration changes through the saved state, and when true onCreate loads
     * the playlist with a max age of 0.
     */
    boolean showingTrackInfo;                               // is the track info dialog shown?
    /**
     * Holds whichever fetch task is running (CacheStatusTask, AssetTrackInfoTask or
     * FileMetadataTask), so that cancelling the progress dialog and onDestroy can cancel it.
     * Result callbacks and showTrackInfo set it back to null.
     */
    TrackInfoTask metadataTask;                             // background task to fetch metadata

    /**
     * URI of the last live stream whose status query gave no metadata. isNewHtml compares against
     * it, so asking again for that same stream skips the query and shows the basic info at once.
     * It is saved under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    //------------------------------------------------------------------------------------------------------------------
    // instance fields - view references
    //------------------------------------------------------------------------------------------------------------------
    private SeekBar seekBar;                                // playback position
    /**
     * Only one of the play and pause buttons is visible at a time; updatePlayPauseButtons decides
     * which one. Both are looked up lazily if onCreate did not find them.
     */
    private ImageButton playButton;                         // start play
    private ImageButton pauseButton;                        // pause play
    /**
     * Resolved lazily by setCurrentTimeText. The blinker toggles its visibility while playback is
     * paused, and stopBlinking does nothing until it has been resolved.
     */
    private TextView currentTimeView;                       // current play time
    private TextView totalTimeView;                         // total duration of audio
    /**
     * Set back to null in onStop and after playTrackAt, so the next setTrackTitle looks it up
     * again. updateSeekBarAndControls also treats null as a reason to reload the now-playing
     * title.
     */
    private TextView trackTitleView;                        // current track title
    /**
     * Both icon colours are overwritten by applyThemeColors, first from onCreate and again when
     * the toolbar swatch is ready.
     */
    private int activeIconColor = 0xDFFFFFFF;				// color used for icons toggled "on"
    private int inactiveIconColor = 0xDFFFFFFF;				// color used for icons with state "off"
    /**
     * One toast is created on first use and then reused: showToast replaces its text, so quick
     * shuffle or repeat toggles update one toast instead of creating a new one each time.
     */
    private Toast statusToast = null;

    //------------------------------------------------------------------------------------------------------------------
    // instance fields - local UI state
    //------------------------------------------------------------------------------------------------------------------
    private boolean refreshNeeded;		                    // should we show the refresh action?

    /**
     * showRefreshAction sets this when the refresh item does not exist yet, and
     * onCreateOptionsMenu applies it once the menu is built. hideRefreshAction and a successful
     * expand clear it.
     */
    private boolean progressWhenReady;		                // should we show the refresh progress when the menu
    // is next prepared?

    private boolean playlistExpandable;		                // can the playlist be expanded?

    /**
     * When true, the first point where a playlist and the service are both present plays track 0
     * and then clears the flag. onCreate resets it to false.
     */
    private boolean autoPlayPending;		                // is audio auto-play pending?

    /**
     * Found in onCreateOptionsMenu only when refreshNeeded is true, otherwise null.
     * showRefreshAction expands its action view and hideRefreshAction collapses it.
     */
    private MenuItem refreshMenuItem;                       // the refresh action menu item
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private CacheCallback cacheConnectionState;

    private PlaylistManagerReceiver playlistReceiver;       // receiver to listen for broadcasts from the
    // playlist manager service
    private Playlist playlist;				                // the current playlist
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    //------------------------------------------------------------------------------------------------------------------
    // instance fields - service and receivers
    //------------------------------------------------------------------------------------------------------------------
    private LocalBroadcastManager broadcastManager;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Almost every control
     * checks it for null, because buttons and menu items can be used before the bind completes.
     */
    private AudioService audioService;
    /**
     * Set only by cacheServiceConnection. Several context actions fall back to sending an intent
     * to AudioCacheService with startService when it is null.
     */
    private AudioCacheService cacheService;

    private boolean retainingInstance;                      // is this activity retaining a non-config-changes
    // instance?

    private boolean serviceBound = false;
    /**
     * Set and cleared by cacheServiceConnection.
     */
    private boolean cacheBound = false;
    /**
     * Stops onStart from calling bindService a second time while a bind is still pending.
     * playTrackAt sets it when it binds, and onStop unbinds whenever this flag or serviceBound is
     * set, then clears both.
     */
    private boolean serviceBindRequested = false;
    /**
     * Mirrors the last text passed to setTrackTitle and is kept across configuration changes. Code
     * elsewhere compares it with the no_track text to decide whether a title may be overwritten or
     * blanked.
     */
    private String statusText;

    /**
     * Each receiver is created and registered in onStart only when null, then unregistered and set
     * to null in onStop, so a non-null receiver means it is registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Cancelled and set to null in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The swatch colour from onToolbarSwatchReady, also used as the music controls' background.
     */
    private int toolbarColor;

    /**
     * This value doubles as the runtime permission request code. 1 is ringtone, 2 notification and
     * 3 alarm, the same numbers as the context menu groups and the onRequestPermissionsResult
     * cases. -1 here together with -1 in pendingPermissionTrack means nothing is pending, and the
     * two are always set and cleared together.
     */
    private int pendingPermissionRequest = -1;              // request code of pending permission request
    private int pendingPermissionTrack = -1;                // track index of pending permission request

    //------------------------------------------------------------------------------------------------------------------
    // options
    //------------------------------------------------------------------------------------------------------------------
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    /**
     * Controls the share item in the toolbar: when true it is forced to show as an action, when
     * false it is removed from the menu.
     */
    private boolean showShareAction = true;

    //------------------------------------------------------------------------------------------------------------------
    // public methods
    //------------------------------------------------------------------------------------------------------------------
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // called just before a long-press context menu is shown
        AudioItem item = null;
        // No playlist or an invalid position leaves the menu empty. Each added entry stores the
        // action code as its group id and the track position as its item id; onContextItemSelected
        // reads both back.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
                // Track info is offered only for a real item. A null item still gets the other
                // entries, under a generic header.
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs hasTelephony, so devices without phone support do
                // not offer it.
                if (showRingtoneOption && this.hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (showNotificationOption) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (showAlarmOption) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (showShareOption) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other position is passed to playTrackAt, which
        // checks it against the adapter.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventAction();
        getActivityTitleForAnalytics();
    }

    //------------------------------------------------------------------------------------------------------------------
    // AndromoActivity - public methods
    //------------------------------------------------------------------------------------------------------------------
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio626864_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static ParentResolver whether the parent activity can be reached, using
        // the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    //------------------------------------------------------------------------------------------------------------------
    // Activity - public methods
    //------------------------------------------------------------------------------------------------------------------
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position stored by onCreateItemContextMenu. An id of -1 means
        // the item did not come from that menu, so it goes to super unchanged.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            // The group id selects the action. Groups 1 to 4 and 6 are the codes added in
            // onCreateItemContextMenu; the rest handle playback and cache actions for the same
            // track index.
            switch (groupId) {
                case 6:
                    // Track Info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // The item is stored before showDialog(3), because onPrepareDialog(3)
                            // takes it from pendingItem to start the fetch. This case returns at
                            // once and skips the shared return below.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;
                // Downloads the track and gives the cache service a PendingIntent for
                // AudioService's PLAY action on this track and playlist. That intent also carries
                // a second PendingIntent that loads the playlist file.
                case 11: {
                    // download the track, then start playback
                    boolean startedPlayback = false;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Only remote tracks that are not live streams can be downloaded; anything
                        // else does nothing here.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(). With flag 0, a matching PendingIntent that
                            // already exists under the same code would be returned with its old
                            // extras.
                            int autoplayRequestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent autoPlayIntent = new Intent("com.elratix.eljocker.audio.action.PLAY",
                                    null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.elratix.eljocker.extra.TRACK_INDEX", trackIndex);
                            autoPlayIntent.putExtra("com.elratix.eljocker.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                autoPlayIntent.putExtra("com.elratix.eljocker.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            autoPlayIntent.putExtra("com.elratix.eljocker.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio626864_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                autoPlayIntent.putExtra("com.elratix.eljocker.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio626864_PlaylistManager.createLoadIntent(this,
                                    "Audio626864_playlist.json");
                            autoPlayIntent.putExtra("com.elratix.eljocker.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent startPendingIntent = PendingIntent.getService(this,
                                    autoplayRequestCode, autoPlayIntent, 0);
                            // If the PendingIntent could not be created, the user gets an error
                            // toast and nothing is downloaded.
                            if (startPendingIntent != null) {
                                // A bound cache service is called directly. Otherwise the same
                                // request goes out as a DOWNLOAD intent with AUTOPLAY set, so it
                                // still works before the cache bind completes.
                                if (cacheService != null) {
                                    cacheService.startDownload(
                                            audioItem.uri, false, true, startPendingIntent);
                                    startedPlayback = true;
                                } else {
                                    // service may not be bound, fall back to startService
                                    Intent serviceIntent = new Intent("com.elratix.eljocker.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.elratix.eljocker.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.elratix.eljocker.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.elratix.eljocker.extra.AUTOPLAY_INTENT",
                                            startPendingIntent);
                                    startService(serviceIntent);
                                    startedPlayback = true;
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    if (startedPlayback) {
                        getEventAction();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                        // Pause acts only when the service holds this playlist and the chosen row
                        // is its current track; for any other row nothing happens.
                        if (samePlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.retryCount = 0;
                            audioService.setAutoStart(false);
                            Intent serviceIntent = new Intent(audioService
                                    .getPauseAction(), null, this, audioService
                                    .getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                        // Stop uses the same test as pause: this playlist must be the service's
                        // playlist and the row must be the current track.
                        if (samePlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.retryCount = 0;
                            audioService.setAutoStart(false);
                            Intent serviceIntent = new Intent(audioService
                                    .getStopAction(), null, this, audioService
                                    .getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                // Rewind: for the current track of the service's playlist the service seeks to 0;
                // for any track the cache flags are cleared when the cache service is bound. The
                // list is redrawn only if one of these happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                        boolean playerStateChanged = false;
                        boolean samePlaylistTrack = false;
                        if (samePlaylist) {
                            samePlaylistTrack = playlist.isCurrentIndex(trackIndex);
                        }
                        if (samePlaylistTrack) {
                            // rewind the current track in the audio service
                            audioService.retryCount = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setFlags(playlist.getUri(trackIndex), 0);
                            }
                            playerStateChanged = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setFlags(playlist.getUri(trackIndex), 0);
                                playerStateChanged = true;
                            }
                        }
                        if (playerStateChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Cancelling a download needs a bound cache service; unlike delete and download,
                // there is no startService fallback.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 19:
                    // Delete calls the bound cache service, or falls back to a DELETE intent when
                    // the service is not bound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                // service may not be bound, fall back to startService
                                Intent serviceIntent = new Intent("com.elratix.eljocker.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.elratix.eljocker.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            } else {
                                cacheService.deleteDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 12:
                    // Plain download with AUTOPLAY false. It needs the same remote,
                    // not-live-stream test as case 11.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                // service may not be bound, fall back to startService
                                Intent serviceIntent = new Intent("com.elratix.eljocker.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.elratix.eljocker.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.elratix.eljocker.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            } else {
                                cacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;

                // Both codes play the chosen track, the same as tapping the row.
                case 14:
                case 15:
                    playTrackAt(trackIndex);
                    getEventAction();
                    getActivityTitleForAnalytics();
                    break;
                // A system sound needs WRITE_SETTINGS first. Without it, requestWriteSettings
                // sends the user to the system settings screen, and onActivityResult with code 50
                // continues with requestStorageThenSetSound.
                case 1:
                    // Set ringtone
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            requestStorageThenSetSound(1, trackIndex);
                        } else {
                            requestWriteSettings(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    // Set notification sound
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            requestStorageThenSetSound(2, trackIndex);
                        } else {
                            requestWriteSettings(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    // Set alarm sound
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            requestStorageThenSetSound(3, trackIndex);
                        } else {
                            requestWriteSettings(3, trackIndex);
                        }
                    }
                    break;
                // Shares buildTrackDescription for the track; when that is empty, the listening_to
                // text is filled with the app name instead.
                case 4: {
                    Intent shareIntent = null;
                    if (showShareOption) {
                        String shareText = "";
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String description = buildTrackDescription(audioItem);
                                if (description.length() != 0) {
                                    shareText = description;
                                } else {
                                    shareText = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, sourceId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(Audio626864.this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio626864.this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            // Every handled group except 6, which returns above, ends here as consumed.
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When the share action is enabled its item is forced to show in the toolbar with the
        // share icon; otherwise the item is removed from the inflated menu.
        if (showShareAction) {
            MenuItem shareActionItem = menu.findItem(R.id.share);
            if (shareActionItem != null) {
                shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareActionItem != null) {
                    shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item reference is kept only when a refresh is possible. A progress request
        // that arrived before the menu existed, held in progressWhenReady, is applied now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Set to true for items handled here; anything left false goes to super. The shuffle items
        // leave it false, so super also receives them.
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved first, so that restoreListPosition in
                // refreshPlaylistView scrolls back to it when the expanded playlist arrives.
                saveListPosition();
                startPlaylistExpand();
                getEventAction();
                getActivityTitleForAnalytics();
                result = true;
                break;
            // This item scrolls to the playing track, or shows the no-current-track toast.
            case R.id.goto_current_track: {
                // isPlayingThisPlaylist ensures audioService is non-null before isStopped is
                // called.
                if (isPlayingThisPlaylist() && !audioService.isStopped()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
            }
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.share: {
                String shareText = "";
                // The share text is chosen in order: the service's now-playing text plus the URI
                // of a remote current item; then the description of the playlist's current item;
                // then the app name. Example: now-playing "Song" on a remote item gives
                // listening_to("Song") + " " + its URI.
                if (audioService != null && audioService.isPrepared()) {
                    // share info about the currently playing/paused item
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildTrackDescription(playlist.getCurrentItem());
                }
                // if no current audio item, share info about the current source
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, sourceId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                result = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService
                            .getStopAction(), null, this, audioService
                            .getClass());
                    startService(serviceIntent);
                }
                result = true;
                break;
        }
        if (result) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int titleColor) {
        // -1 means no swatch colour was found, so the controls keep their layout background; the
        // title colour is still applied.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 50 is the request code used by requestWriteSettings. The permission is checked again
            // with canWriteSettings instead of reading resultCode.
            case 50:
                if (canWriteSettings()) {
                    // WRITE_SETTINGS permission granted, continue setting the sound
                    if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                        requestStorageThenSetSound(pendingPermissionRequest, pendingPermissionTrack);
                    }
                } else {
                    // pending permission denied, clear pending request and track
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play gives the service this playlist and starts the playlist's current index, or
            // index 0 when there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent serviceIntent = new Intent(audioService
                            .getPlayAction(), null, this, audioService
                            .getClass());
                    serviceIntent.putExtra("com.elratix.eljocker.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.elratix.eljocker.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventAction();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService
                            .getPauseAction(), null, this, audioService
                            .getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService
                            .getStopAction(), null, this, audioService
                            .getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.prev) {
                // When the service is playing something else, or is not bound, previous and next
                // only move the local selection and redraw the list; no playback starts.
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService
                            .getPrevAction(), null, this, audioService
                            .getClass());
                    startService(serviceIntent);
                } else {
                    // move back in the playlist but do not start playing
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService
                            .getNextAction(), null, this, audioService
                            .getClass());
                    startService(serviceIntent);
                } else {
                    // advance the playlist but do not start playing
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, reading the current
                // mode from preferences.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // The repeat button cycles ALL_TRACKS to OFF, OFF to ONE_TRACK, and ONE_TRACK to
                // ALL_TRACKS, with a toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio626864_activity_title);
        // The controls come from a ViewStub. With NO_ID, the inflated view keeps the id from its
        // own layout instead of taking the stub's id.
        ViewStub musicControlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsViewStub != null) {
            musicControlsViewStub.setLayoutResource(R.layout.music_controls);
            musicControlsViewStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsViewStub.inflate();
            if (musicControlsView == null) {
                musicControlsViewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(Audio626864.this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain the recycler view; the next line uses it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean showingDialog = false;
        if (sourceId == -1) {
            sourceId = AppInfo.getAppId(this);
        }
        // A saved state restores the track info dialog data, the status text and the refresh flags
        // from before the configuration change.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");
            // A saved pendingItem means track info was still loading, which forces the playlist
            // load below to use a max age of 0.
            if (pendingItem != null) {
                showingDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent startIntent = getIntent();
        // Auto-play is read only on a fresh start, so recreating the activity after a rotation
        // does not start the same track again.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // configure the initial playlist or load it from the file system
        if (!Audio626864_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio626864_track_types, R.array.Audio626864_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Example: a fresh start gives 24 * 3600000 = 86,400,000 ms, one day. With the
                // track info dialog showing or loading, 0 is passed instead.
                long maxAgeSince = showingTrackInfo || showingDialog ? 0 : 24 * 3600000L;
                startPlaylistLoad(maxAgeSince);
            } else {
                // create playlist from the static resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio626864/playlist_1073979_834511_626864";
                builder = builder.addTracks(this, R.array.Audio626864_track_files, R.array.Audio626864_track_titles, R.array.Audio626864_track_descriptions,
                        R.array.Audio626864_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // With saved state, playlistExpandable and refreshNeeded were already restored above;
            // only a fresh start computes them again.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio626864_track_types,
                                R.array.Audio626864_track_files);
                refreshNeeded = playlistExpandable;
            }
            // show the progress spinner
            if (Audio626864_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The hardware volume keys then change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // display the content ad if any
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 uses the theme's colours until onToolbarSwatchReady sends the swatch colour.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its child views. Both OK and cancel clear
            // showingTrackInfo, so a later configuration change does not reopen it.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // Dialog 3 is an indeterminate progress dialog shown while track info is fetched.
            // Cancelling it cancels the running task and removes the dialog so it is not restored.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (metadataTask != null) {
                                    metadataTask.cancel(true);
                                    metadataTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The fetch task is cancelled so its callback does not post dialogs to a destroyed
        // activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and playlist state are saved on every pause, so restoreListPosition
        // has a recent value.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Fills dialog 2 from the trackInfo fields. For artist, album, year, shoutcast and
            // description, the heading, divider and value are shown only for a non-empty value.
            // Example: trackInfoYear "" hides all three year views.
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title shows the track_has_no_title text instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View headingView;
                    View lineView;
                    TextView valueView;
                    headingView = (View) trackInfoView.findViewById(R.id.artist_heading);
                    lineView = (View) trackInfoView.findViewById(R.id.artist_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoArtist);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                    headingView = (View) trackInfoView.findViewById(R.id.album_heading);
                    lineView = (View) trackInfoView.findViewById(R.id.album_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoAlbum);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                    headingView = (View) trackInfoView.findViewById(R.id.year_heading);
                    lineView = (View) trackInfoView.findViewById(R.id.year_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoYear);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                    headingView = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoShoutcast);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                    headingView =
                            (View) trackInfoView.findViewById(R.id.description_heading);
                    lineView = (View) trackInfoView.findViewById(R.id.description_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoDescription);
                            valueView.setVisibility(View.VISIBLE);
                            // scroll to the saved position
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The saved scroll is posted, so it runs after this pass, once the
                                // text set above can be laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Preparing dialog 3 is what starts the fetch; each path ends in showTrackInfo or the
            // callback below, which removes this dialog and shows dialog 2.
            case 3: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // A live stream is queried for its server status unless its URI is the one
                    // that failed last time. A failed query records the URI, and the dialog still
                    // opens with the basic info.
                    if (item.type.isLiveStream()) {
                        // live stream, query the server for its status
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            CacheStatusTask.Listener streamCallback = new CacheStatusTask.Listener() {
                                @Override
                                public void onMetadataLoaded(TrackMetadata metadata) {
                                    if (metadata == null) {
                                        // the next request for this stream shows the basic info at once
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, metadata);
                                }
                            };
                            CacheStatusTask statusTask = new CacheStatusTask(streamCallback);
                            metadataTask = statusTask;
                            statusTask.execute(new String[]{item.uri});
                            return;
                        }
                        // The same failed stream, or a null URI, shows the title and description
                        // with no status lines.
                        showTrackInfo(item, TrackMetadata.empty());
                        return;
                    }
                    pendingItem = item;
                    InfoCallback fileCallback = new InfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            // The tags fill artist, album and year; without them those stay empty.
                            removeDialog(3);
                            metadataTask = null;
                            pendingItem = null;
                            trackInfoTitle = item.title;
                            trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                            trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                            trackInfoYear = trackInfo != null ? trackInfo.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    // An asset track is opened from the app's assets, under the playlist folder
                    // when there is one. Example: folder "music" and URI "a.mp3" open
                    // "music/a.mp3".
                    if (item.isAsset()) {
                        // read the file from the assets
                        AssetTrackInfoTask trackInfoTask = new AssetTrackInfoTask(fileCallback);
                        metadataTask = trackInfoTask;
                        try {
                            String assetFilename = item.uri;
                            String audioFolder = playlist.folder;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                assetFilename = audioFolder + "/" + assetFilename;
                            }
                            trackInfoTask
                                    .execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilename)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Any other track is read by FileMetadataTask, which is given the item URI.
                    FileMetadataTask fileMetadataRetriever = new FileMetadataTask(fileCallback);
                    metadataTask = fileMetadataRetriever;
                    fileMetadataRetriever.execute(new String[]{item.uri});
                    return;
                }
                // With no pending item, for example a dialog restored without one, the progress
                // dialog is removed in a post, after showDialog has finished with it.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Marks the radio items that match the current shuffle and repeat modes. Both modes are
        // read from preferences every time the menu is prepared.
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem menuItem;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    menuItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                MenuItem menuItem;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        menuItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    case ONE_TRACK:
                        menuItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    default:
                        menuItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The track index comes from pendingPermissionTrack, which requestStorageThenSetSound
        // stored before asking. A denied or empty result sets nothing.
        switch (requestCode) {
            // Request codes 1, 2 and 3 are the sound types, and the track comes from
            // pendingPermissionTrack.
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending values are cleared after every result, including codes passed to super.
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On returning from the background: an EXPANDED status expands again, and a SAVED status
        // reloads with a one-day max age (86,400,000 ms). Any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio626864_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration-change instance is being kept; onPause sets it back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when a fetch is in progress, and onCreate uses its
        // presence to reopen dialog 3.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 is showing. Otherwise
        // the key is absent and restores as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds only when neither bound nor already waiting for a bind. BIND_AUTO_CREATE creates
        // the service if it is not running.
        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                Intent serviceIntent = new Intent("com.elratix.eljocker.audio.action.START",
                        null, this, AudioService.class);
                serviceIntent.putExtra("com.elratix.eljocker.extra.PLAYER_TYPE", 0);
                bindService(serviceIntent, playlistServiceConnection, BIND_AUTO_CREATE);
            }
        }
        if (audioServiceReceiver == null) {
            // All three receivers use LocalBroadcastManager, so only broadcasts sent inside this
            // app reach them.
            IntentFilter intentFilter = new IntentFilter(
                    "com.elratix.eljocker.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.elratix.eljocker.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.elratix.eljocker.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.elratix.eljocker.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.elratix.eljocker.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.elratix.eljocker.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.elratix.eljocker.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver,
                        intentFilter);
            }
        }
        if (playlistReceiver == null) {
            // listen for PlaylistManager broadcasts
            IntentFilter intentFilter = new IntentFilter(
                    "com.elratix.eljocker.Audio626864.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.elratix.eljocker.Audio626864.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.elratix.eljocker.Audio626864.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.elratix.eljocker.Audio626864.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.elratix.eljocker.Audio626864.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // While audioService is still null this shows the no-track state; onServiceConnected calls
        // it again once bound.
        updateSeekBarAndControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is written to its file on each stop, unless a save is already
        // running.
        if (playlistExpandable) {
            if (!Audio626864_PlaylistManager.isSaving(this)) {
                savePlaylistFile();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding happens after any requested or completed bind; both flags are reset so the
        // next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playlistServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // View references are cleared so they are looked up again after restart. Clearing seekBar
        // also ends the once-a-second updater.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
        stopBlinking();
    }

    //------------------------------------------------------------------------------------------------------------------
    // Activity - protected methods
    //------------------------------------------------------------------------------------------------------------------

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Called by the base activity to set this activity's layout.
        setContentView(R.layout.audio_main);
    }

    //------------------------------------------------------------------------------------------------------------------
    // Inner classes
    //------------------------------------------------------------------------------------------------------------------
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service holds another playlist or is not bound.
            if (!isPlayingThisPlaylist()) {
                // ignore broadcasts if this is not the active playlist
                return;
            }
            if ("com.elratix.eljocker.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent
                        .getStringExtra("com.elratix.eljocker.extra.STATE");
                intent.getIntExtra("com.elratix.eljocker.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold an exact PlaybackState name; valueOf throws on a
                // missing or unknown name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState
                        .valueOf(stateName);
                switch (playbackState) {
                    // A preparing track shows its title and the pause button, and resets the seek
                    // bar and the time to 0:00.
                    case Preparing:
                        // a new item is preparing for playback, get its title
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // show pause button
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        // reset time indicators to zero
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // On stop the seek bar is looked up again if needed and reset. The title is
                    // blanked unless it already shows the no_track text.
                    case Stopped:
                        // service is in stopped state, reset progress
                        // and time indicators
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        // show play button
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // show pause button
                        updateSeekBarAndControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // show play button
                        updatePlayPauseButtons(false);
                        // blink the current time indicator
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.elratix.eljocker.broadcast.POSITION_CHANGED".equals(action)) {
                // handle position message
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.elratix.eljocker.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.elratix.eljocker.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // handle now playing text message
                String nowPlayingText = intent.getStringExtra("com.elratix.eljocker.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.elratix.eljocker.broadcast.TRACK_CHANGED".equals(action)
                    && "com.elratix.eljocker.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.elratix.eljocker.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.elratix.eljocker.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.elratix.eljocker.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends
            BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both replace the playlist with the manager's current one, apply
            // the modes from preferences, pass it to the service, and redraw the list and
            // indicators.
            String action = intent.getAction();
            if ("com.elratix.eljocker.Audio626864.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean samePlaylist = true;
                // Computed before the playlist is replaced. It is true when the service is bound
                // and either has no playlist or holds one that isSame as the old one; the service
                // then also gets the new playlist directly below.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)) {
                    samePlaylist = false;
                }
                // Modes are read from preferences, so the stored choices override those saved in
                // the playlist file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio626864_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // restore repeat and shuffle states from preferences
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written back at once, with the modes taken from
                    // preferences.
                    savePlaylistFile();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBarAndControls();
                    // synchronize blinker state to audio service
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.elratix.eljocker.Audio626864.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // no playlist could be loaded, try to expand one
                startPlaylistExpand();
            } else if ("com.elratix.eljocker.Audio626864.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)) {
                    samePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio626864_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // restore repeat and shuffle states from preferences
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Same handling as LOADED, except the file is not written here;
                    // startPlaylistExpand already asks the manager to save after expanding. The
                    // spinner is then hidden.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshAction();
            } else if (!"com.elratix.eljocker.Audio626864.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.elratix.eljocker.Audio626864.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status hides the spinner. valueOf throws if the STATUS
                // extra holds an unknown name.
                String response = intent
                        .getStringExtra("com.elratix.eljocker.PlaylistManager.extra.STATUS");
                if (response != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(response);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // dismiss the progress spinner
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // Inner classes
    //------------------------------------------------------------------------------------------------------------------
    final class CacheSyncTask extends
            AsyncTask<Void, Void, Boolean> {

        /**
         * The activity whose playlist and services are read. It must be set before execute, since
         * doInBackground reads it without a null check.
         */
        Audio626864 activity;

        @Override
        protected final Boolean doInBackground(Void... values) {
            Playlist currentPlaylist = activity.playlist;
            boolean dataChanged = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                boolean onlyUseCachedData = CachePolicy.isCachingAllowed();
                boolean retainStateForQueued = CachePolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSame(activity.audioService
                            .getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is compared
                    // against instead, so no track there is treated as current.
                    AudioItem playingTrack = samePlaylist ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    // update cache state for each track in the list
                    int playlistSize = activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(playingTrack);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A cached flag is kept only while isCachingAllowed is true and
                                // the file still exists. Example: a cached track whose file was
                                // deleted gets setCached(false).
                                if (cacheItem.cached) {
                                    if (!(onlyUseCachedData && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setCached(url, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // check to see if the file still exists and
                                    // update cache state appropriately
                                    if (onlyUseCachedData && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setCached(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued tracks are handed to the downloader again when downloads
                                // are allowed, but only remote tracks that are not live streams.
                                if (retainStateForQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            // set the play/pause state of the current item
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(url,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    dataChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached flags are reconciled; play states are
                    // left alone.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String audioUrl = item.uri;
                            if (activity.cacheService.hasItem(audioUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(audioUrl);
                                if (cacheItem.cached) {
                                    if (onlyUseCachedData && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setCached(audioUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (onlyUseCachedData && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setCached(audioUrl, true);
                                    } else {
                                        activity.cacheService.setStatus(audioUrl,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                dataChanged = true;
                            }
                        }
                    }
                }
            }
            return dataChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean dataChanged) {
            // A cancelled task, or one that changed nothing, does not redraw the list.
            if (!isCancelled() && dataChanged && activity.recyclerView != null) {
                // rebuild list view to show changes to cached states for list items
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // private methods
    //------------------------------------------------------------------------------------------------------------------
    private SharedPreferences getPrefs() {
        // This file holds the repeat and shuffle modes. The list position goes to getPreferences,
        // which is a separate file.
        return getSharedPreferences("com.elratix.eljocker.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private static String getEventAction() {
        // Builds "audio_event" from the activity type.
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(int type) {
        // Maps a RingtoneManager type to its display name. Any other type throws; setTrackAsSound
        // is only ever called with the three types below.
        int res;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(res);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean cachedFileExists(String fileName) {
        // False when no cache service is bound or the name is null or empty; otherwise checks for
        // the file in the cache service's directory.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getDirectory(), fileName).exists();
    }

    /**
     * Example: title "Song", artist "Band", year "1999" gives "Song (Band, 1999)", followed by a
     * space and the URI when it is a web URI, all inside the listening_to string. Without a title,
     * only the URI is used. A null item, or one with neither title nor URI, gives an empty string.
     */
    private String buildTrackDescription(AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            String itemDescription = item.title;
            if (itemDescription != null && itemDescription.length() > 0) {
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", album "LP", year "1999", no artist gives "Song (LP,
                // 1999)"; with no artist, album or year the parentheses are left out.
                if (hasArtist || hasAlbum || hasYear) {
                    itemDescription += " (";
                    if (hasArtist) {
                        itemDescription += artist;
                        if (hasAlbum) {
                            itemDescription += ", " + album;
                        }
                        if (hasYear) {
                            itemDescription += ", " + year;
                        }
                    } else if (hasAlbum) {
                        itemDescription += album;
                        if (hasYear) {
                            itemDescription += ", " + year;
                        }
                    } else if (hasYear) {
                        itemDescription += year;
                    }
                    itemDescription += ")";
                }
                if (item.isRemote()) {
                    if (itemDescription.length() > 0) {
                        itemDescription += " ";
                    }
                    itemDescription += item.uri;
                }
                trackDescription = itemDescription;
            } else {
                String itemUrl = item.uri;
                if (itemUrl != null && itemUrl.length() > 0) {
                    trackDescription = item.uri;
                }
            }
        }
        // An empty result stays empty, so callers can test its length and fall back to the app
        // name.
        return trackDescription.length() > 0
                ? getString(R.string.listening_to, trackDescription) : "";
    }

    private boolean canWriteSettings() {
        // Below Android M this is always true; from M on it depends on Settings.System.canWrite.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !Settings.System.canWrite(this)) {
            return false;
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE means the device
        // has none.
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void showRefreshAction() {
        // Before the menu exists, the request is saved in progressWhenReady for
        // onCreateOptionsMenu to apply.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void updateSeekBarAndControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With no service, or with the service on another playlist, the controls are reset to
            // zero with the no_track title and the seek bar is disabled.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else {
                seekBar.setEnabled(true);
            }
            // Only a prepared track sets the seek bar range to the duration and shows its position
            // and total time.
            boolean hasTrack = audioService.isPrepared();
            if (hasTrack) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when the view is unresolved, there is no text, or the
                // no_track text is showing, so an error message stays visible.
                if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getCurrentPosition();
                String friendlyTime = "0:00";
                // A position of -1 means none is known: the bar goes to 0 and the time shows 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    friendlyTime = TimeFormatter.format(currentPosition);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(friendlyTime);
                int totalDuration = audioService.getDuration();
                friendlyTime = "0:00";
                if (totalDuration != -1) {
                    friendlyTime = TimeFormatter.format(totalDuration);
                }
                setTotalTimeText(friendlyTime);
                // Starts the updater loop, one tick per 1000 ms while playing.
                if (audioService.isPlaying()) {
                    // service is playing, start updating seekbar progress
                    seekBar.postDelayed(seekBarUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Only changes made by the user seek the service, and only while this playlist is the
            // service's. The time text follows the drag whenever the service is bound.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private final Handler handler = new Handler();          // used to post messages in the queue
    // of the main thread

    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick hides or shows the current-time readout in turn, which makes it blink
            // while paused.
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });                                                     // used to "blink" the current position
    // readout when the player is paused

    private boolean blinkState = false;

    private Runnable seekBarUpdater = new Runnable() {

        // Updates the bar and time from the service, then posts itself again 1000 ms later while
        // still playing. The loop ends once playback stops, the seek bar is cleared or the service
        // is gone.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    // re-post a runnable to keep the progress indicator updated
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    private ServiceConnection playlistServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Takes the service object from the binder, then refreshes the controls and the blink
            // state to match what the service is already doing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // update the seekbar display based on current playing state and data
            updateSeekBarAndControls();
            // synchronize blinker state to audio service
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // If the service already holds a non-empty playlist with the same identity, the
            // activity adopts the service's object so both share one current index. If the service
            // is empty, it gets this playlist. A different non-empty playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSame(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService
                                .retryCount = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService
                            .retryCount = 0;
                    audioService.setAutoStart(false);
                }
                // A pending auto-play track runs now and is cleared so it does not start twice.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    // clear initial position so it won't start twice
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // A file named audio_cache.dat is merged in before this activity's own cache file is
            // loaded.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // merge first, then switch; the order matters because the cache file that ends up
            // active is Audio626864_cache.dat.
            cacheService.mergeFile("audio_cache.dat");
            cacheService.switchToFile("Audio626864_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheConnectionState = null;
        }
    };

    private boolean isPlayingThisPlaylist() {
        // True only while the service is bound and holds a playlist that isSame as this one.
        return audioService != null && playlist != null
                && playlist.isSame(audioService.getPlaylist());
    }

    private void stopBlinking() {
        // Does nothing until the time view has been resolved; otherwise it stops the blinker and
        // makes the readout visible again, in case a blink left it hidden.
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startPlaylistExpand() {
        // Gives the manager a base playlist with path, modes and id through setCurrentPlaylist,
        // and sends the resource array ids to expand. The result comes back as an EXPANDED or
        // ERROR broadcast, and the spinner is shown meanwhile.
        Intent expandIntent =
                new Intent("com.elratix.eljocker.Audio626864.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Audio626864_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio626864/playlist_1073979_834511_626864";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio626864_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.elratix.eljocker.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio626864_track_files);
        expandIntent.putExtra("com.elratix.eljocker.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio626864_track_titles);
        expandIntent.putExtra("com.elratix.eljocker.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio626864_track_descriptions);
        expandIntent.putExtra("com.elratix.eljocker.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio626864_track_types);
        expandIntent.putExtra("com.elratix.eljocker.PlaylistManager.extra.FILENAME", "Audio626864_playlist.json");
        expandIntent.putExtra("com.elratix.eljocker.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    private void hideRefreshAction() {
        // progressWhenReady is cleared even when there is no menu item, so a later menu creation
        // does not show the spinner.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void refreshPlaylistView() {
        // The adapter is created once; later calls only swap its playlist, then restore the saved
        // scroll position.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio626864));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                // Auto-play runs when the service is stopped, or paused on another playlist.
                // Example: the service is playing another playlist, so nothing starts, but
                // autoPlayTrack is still reset to -1.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With nothing to auto-play, this returns before autoPlayPending is touched.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    // passes a newly loaded playlist to the audio service, keeping the service's current track and state
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.logState();
                // When the service's playlist differs from this.playlist but has the same identity
                // as the new one, the current track is carried over. Example: the service's index
                // is -1 but it is playing item X, which is at 6 in the new list, so 6 becomes the
                // new current index.
                if (!currentPlaylist.isEqualTo(playlist)) {
                    // A service playlist with a different identity keeps its own playlist; the new
                    // one is not handed over.
                    if (!currentPlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    int currentTrack = currentPlaylist.getCurrentIndex();
                    if (currentTrack == -1
                            || !AudioItem.areSame(currentPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                // not found, try to match by URI
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The service's playback state is copied whenever the service holds a playlist, so
                // row indicators match the player.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void requestStorageThenSetSound(final int setType, final int trackIndex) {
        // The pending values are stored first, because the permission result and the rationale
        // callbacks read them rather than the parameters.
        pendingPermissionRequest = setType;
        pendingPermissionTrack = trackIndex;
        if (ContextCompat
                .checkSelfPermission(Audio626864.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a confirm dialog asks first. OK requests the permission
            // using the sound type as request code; Cancel, back or any other answer clears the
            // pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener answerCallback = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio626864.this,
                                        new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        }, pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        answerCallback, cancelCallback);
            } else {
                // The request code is the sound type, 1 to 3, which onRequestPermissionsResult
                // maps back to a RingtoneManager type.
                ActivityCompat.requestPermissions(Audio626864.this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        }, setType);
            }
        } else {
            // already granted, set the audio item as the designated sound
            switch (setType) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // clear pending request and track
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    private void requestWriteSettings(int setType, int trackIndex) {
        // OK opens the system write-settings screen for this package with request code 50, which
        // onActivityResult handles. Any other answer clears the pending values.
        pendingPermissionRequest = setType;
        pendingPermissionTrack = trackIndex;
        DialogInterface.OnClickListener answerCallback = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.elratix.eljocker"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                answerCallback, cancelCallback);
    }

    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        // Checks in order: storage mounted, a playlist, a valid item, not a live stream, and
        // telephony for ringtones. Each failure shows its own toast. Otherwise SetRingtoneService
        // gets the item, folder and type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem ringtoneItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    ringtoneItem = playlist.getItem(trackIndex);
                }
                if (ringtoneItem != null) {
                    if (!ringtoneItem.type.isLiveStream()) {
                        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            if (!hasTelephony()) {
                                Toast.makeText(this,
                                        R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        Intent serviceIntent =
                                new Intent(Audio626864.this,
                                        SetRingtoneService.class);
                        serviceIntent
                                .putExtra("com.elratix.eljocker.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
                        serviceIntent.putExtra("com.elratix.eljocker.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        serviceIntent.putExtra("com.elratix.eljocker.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(serviceIntent);
                    } else {
                        String toastMessage =
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType));
                        Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            String toastMessage =
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType));
            Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE keeps the current icon with the active tint; SEQUENTIAL resets the icon and uses
        // the inactive tint.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int tintColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = inactiveIconColor;
                    break;
                case SHUFFLE:
                    tintColor = activeIconColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK switches to the repeat-one icon. ALL_TRACKS uses the theme's colorPrimary as
        // tint instead of the active colour.
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int tintColor;
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = inactiveIconColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = activeIconColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {
        // Applies the mode to the service, the local playlist, the indicator and the preferences.
        // A toast appears only for a non-empty text; menu items pass null.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusText) {
        // The local playlist is reshuffled each time SHUFFLE is chosen. The service's playlist is
        // shuffled only when hasSameOrder says its order differs from the local one, which avoids
        // shuffling the same order twice.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean reshuffleNeeded = true;
                if (playlist != null) {
                    reshuffleNeeded = !servicePlaylist.hasSameOrder(playlist);
                }
                if (reshuffleNeeded) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener answerCallback,
                                   DialogInterface.OnCancelListener cancelCallback) {
        // One listener serves both buttons and tells them apart by which. Back or touching outside
        // goes to cancelCallback instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, answerCallback)
                .setNegativeButton(android.R.string.cancel, answerCallback)
                .setOnCancelListener(cancelCallback)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // show either the play or the pause button
        boolean showPauseButton = false;
        // The pause button shows only while playing and while the service holds this playlist;
        // otherwise the play button shows.
        if (isPlaying && isPlayingThisPlaylist()) {
            showPauseButton = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewHtml(String itemUrl) {
        // A null URI counts as not new, so a live stream without a URI goes straight to the basic
        // info.
        return (itemUrl != null && !itemUrl.equals(lastBadHtml));
    }

    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastLine;
        // Real metadata is recognised by comparing its identity with the empty instance. Example:
        // title "Radio" and song "Tune" give "Radio", a blank line, then "Tune", followed by five
        // status lines.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            shoutcastLine = getString(metadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + separator
                    + getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners)
                    + separator
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + separator
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + separator
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastLine = "";
        }
        trackInfoShoutcast = shoutcastLine;
        // Artist, album and year are cleared, because stream metadata does not supply them.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem scopingItem, final TrackMetadata metadata) {
        // The task and pending item are cleared at once. The dialog work is posted to the handler
        // created with the activity, so it runs on the UI thread whichever thread delivers the
        // result.
        this.metadataTask = null;
        this.pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(scopingItem, metadata);
                    trackInfoScrollY = 0;
                    // set flag here for configuration changes
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(scopingItem.uri);
                }
            });
        }
    }

    private void showToast(String toastText) {
        // Empty or null text shows nothing.
        if (toastText != null && toastText.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(toastText);
                statusToast.show();
            }
        }
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void applyThemeColors(int swatchTitleColor) {
        // -1 takes the active colour from the toolbar theme's text colour, or keeps the previous
        // colour if there is no such theme. The inactive colour is derived from the active one and
        // is applied to shuffle and repeat.
        if (swatchTitleColor == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeIconColor = swatchTitleColor;
        }
        inactiveIconColor = activeIconColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    activeIconColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(activeIconColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(activeIconColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(activeIconColor);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so the saved state still has
        // the latest title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void playTrackAt(int position) {
        // The index is set before the service gets the playlist, so PLAY starts from the chosen
        // row. Nothing is sent if the adapter has no item there or the service is not bound.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? adapter.getItem(position) : null;
        if (selectedItem != null) {
            if (audioService != null) {
                // update audio service playlist with new track selection
                audioService.setPlaylist(playlist);
                audioService
                        .retryCount = 0;
                audioService.setAutoStart(false);
                Intent serviceIntent = new Intent(audioService
                        .getPlayAction(), null, Audio626864.this, audioService
                        .getClass());
                serviceIntent.putExtra("com.elratix.eljocker.extra.TRACK_INDEX", position);
                startService(serviceIntent);
                trackTitleView = null;
                // When not bound, this binds using the play intent, and onServiceConnected
                // refreshes the controls. Otherwise they are refreshed directly.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(serviceIntent, playlistServiceConnection,
                            BIND_AUTO_CREATE);
                } else {
                    updateSeekBarAndControls();
                }
            }
        }
    }

    private void startPlaylistLoad(long maxAge) {
        // start PlaylistManager to load the playlist from file
        Intent fileIntent =
                new Intent("com.elratix.eljocker.Audio626864.PlaylistManager.action.LOAD", null,
                        this, Audio626864_PlaylistManager.class);
        fileIntent.putExtra("com.elratix.eljocker.PlaylistManager.extra.FILENAME",
                "Audio626864_playlist.json");
        fileIntent.putExtra("com.elratix.eljocker.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(fileIntent);
    }

    private void savePlaylistFile() {
        Intent fileIntent =
                new Intent("com.elratix.eljocker.Audio626864.PlaylistManager.action.SAVE", null,
                        this, Audio626864_PlaylistManager.class);
        fileIntent.putExtra("com.elratix.eljocker.PlaylistManager.extra.FILENAME",
                "Audio626864_playlist.json");
        // The manager takes the playlist from its static current playlist, so this must be set
        // before the save intent is sent.
        Audio626864_PlaylistManager.setCurrentPlaylist(playlist);
        startService(fileIntent);
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, which is stored as 0. The player state and current
            // index are saved alongside it.
            int completeFirstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (completeFirstItem == -1) {
                completeFirstItem = 0;
            }
            SharedPreferences listState = getPreferences(MODE_PRIVATE);
            if (listState != null) {
                SharedPreferences.Editor stateEditor = listState.edit();
                if (stateEditor != null) {
                    stateEditor.putInt("listIndex", completeFirstItem);
                    if (playlist != null) {
                        stateEditor.putString("playerState", playlist.playerState.name());
                        stateEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    stateEditor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences listState = getPreferences(MODE_PRIVATE);
        if (listState != null) {
            // Defaults to the top of the list when nothing has been saved yet.
            int currentPosition = listState.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentPosition);
            }
        }
    }

    private Playlist.ShuffleMode loadShufflePref() {
        // null is returned only when there are no preferences; a stored name that is not a valid
        // mode makes valueOf throw.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode =
                    Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode =
                    Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Preferences come first; the playlist, then the service, then SEQUENTIAL are used only
        // when the preference gives null.
        Playlist.ShuffleMode shuffleMode = loadShufflePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same order as for shuffle: preferences, then the playlist, then the service, and OFF as
        // the last default.
        Playlist.RepeatMode repeatMode = loadRepeatPref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

}
