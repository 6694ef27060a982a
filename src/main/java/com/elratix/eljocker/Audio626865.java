/*
 * Runs one audio playlist screen: a list of tracks, a bar of player controls and menus for each
 * track. The playlist is built straight from resource arrays, or, when those arrays need
 * expanding, it is loaded, expanded and saved by the playlist manager service, which reports back
 * through local broadcasts. Playback happens in AudioService. The activity binds to it in onStart
 * and unbinds in onStop. It sends commands as intents through startService and follows the
 * player's broadcasts to update the seek bar, times, title and buttons. Shuffle and repeat modes
 * are kept in shared preferences. Setting a track as a ringtone, notification or alarm sound first
 * goes through the write-settings and storage permission steps.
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

import com.elratix.eljocker.Playlist.RepeatMode;
import com.elratix.eljocker.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons, and its own row-click and
 * context-menu listener for the playlist adapter. Because of this, refreshList can pass this
 * instance to the adapter three times.
 */
public class Audio626865 extends AndromoActivity
    implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static and shared by every instance of the activity. Only isParentReachable uses it, with
     * the "material" key.
     */
    private static AndromoActivity.ParentResolver navigationHelper = new AndromoActivity.ParentResolver();

    private static boolean defaultEnabled = true;

    /**
     * Always returns "audio_event": the lowercased "Audio", then "_", then "event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_" + "event";
    }

    // Permission request codes, one per sound type
    private static final int REQUEST_RINGTONE = 1;
    /**
     * These codes are used twice: as runtime permission request codes and as the sound type kept
     * in pendingPermissionRequest. onRequestPermissionsResult and applySoundFromPermission switch
     * on the same three values.
     */
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    /**
     * Result code for the system write-settings screen, checked in onActivityResult. It must
     * differ from the three sound codes because both callbacks switch on request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * -1 means the app id is not resolved yet.
     */
    private int appId = -1;
    /**
     * Set only by onToolbarSwatchReady, and only when the swatch gives a colour other than -1. It
     * is then painted onto the controls bar.
     */
    private int toolbarColor;

    /**
     * The last text given to setTrackTitle, even when no title view was found. It is saved in
     * instance state. Receivers and refreshPlaybackUi compare it with the no_track string to
     * decide whether the title may be overwritten or cleared.
     */
    private String statusText;

    /**
     * Taken from the binder in playerConnection. It stays null until the connection is made and is
     * set to null again in onDestroy, so every use checks it or calls isPlayingCurrentPlaylist
     * first.
     */
    private AudioService audioService;
    /**
     * Taken from the binder in cacheConnection. While it is null, cache actions fall back to
     * intents sent to AudioCacheService.
     */
    private AudioCacheService cacheService;

    /**
     * The three receivers are non-null only between onStart and onStop. null means not registered,
     * which keeps onStart from registering twice and onStop from unregistering twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Local broadcasts reach only receivers in this app's process. All three receivers register
     * through this manager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Set in onServiceConnected. serviceBindRequested is set as soon as bindService is called.
     * onStart binds only when both are false, and onStop clears both after unbinding.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    private boolean cacheBound;
    /**
     * Cancelled and cleared in onStop if it is running.
     */
    private Audio626865.CacheSyncTask cacheTask;

    /**
     * The view for dialog 2, inflated anew each time onCreateDialog builds that dialog.
     * onPrepareDialog fills its children and onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold what the info dialog shows. They are saved and restored around
     * recreation so that onPrepareDialog can fill the dialog again after a rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being looked up. Non-null means the progress dialog (id 3) has work
     * in flight. It is saved as a Parcelable, and onCreate treats a restored value as an open
     * dialog.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task. The progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri of the last live stream whose status lookup gave no metadata. isNewBadHtml uses it to
     * skip a second lookup for the same stream. Because it is volatile, writes made in the
     * listener are seen by other threads.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource playlist needs the manager's expand step. It decides whether the
     * refresh action appears, whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Set to false in onCreate. When true, refreshList and onServiceConnected start track 0 once
     * and then clear it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Set when a refresh spinner is wanted before the refresh menu item exists.
     * onCreateOptionsMenu starts the spinner once the item is there.
     */
    private boolean refreshPending;
    /**
     * Whether the refresh item stays in the options menu. It is saved in instance state and set
     * whenever the playlist is expandable.
     */
    private boolean needRefresh;

    /**
     * True from the moment the info dialog is filled until its OK button or cancel. It is saved so
     * the dialog can be restored.
     */
    boolean showingTrackInfo;

    /**
     * The playlist this screen shows. When the player already holds the same list,
     * onServiceConnected swaps in the player's instance so both share one current index.
     */
    private Playlist playlist;
    private CacheCallback cacheListener;

    /**
     * The control views are found lazily and cached. onStop clears titleView and seekBar so they
     * are looked up again when the screen returns.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast. A new message replaces the text of the one already
     * shown.
     */
    private Toast toast = null;

    /**
     * Both colours are replaced in applyToolbarColor. The starting value lasts only until onCreate
     * calls it.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Feature switches, all on here. They decide which context-menu entries exist, whether context
     * actions run and whether share sits in the action bar.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;

    /**
     * Flipped by each progressBlinker tick to alternate the elapsed-time text between visible and
     * invisible.
     */
    private boolean blinkState = false;
    /**
     * Made with the looper of the thread that builds the activity, the main thread. Lookup
     * callbacks post dialog and toast changes through it.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra, read only on first creation. -1 means no
     * request. It is cleared once refreshList or onServiceConnected has acted on it.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * These two fields remember which sound type and which row wait on a permission step. Both go
     * back to -1 after each grant, refusal or cancel.
     */
    private int pendingPermissionRequest = -1;
    private int pendingItemIndex = -1;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // View.OnClickListener
    @Override
    public void onClick(View view) {
        // Buttons are told apart by view id. Play gives the player this playlist and starts it at
        // the current index, with player type 0. Pause and stop do nothing until the service is
        // bound. Prev and next go to the service only while it plays this playlist. Otherwise they
        // just move the local cursor and redraw the rows, so the next play starts from the new
        // position.
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
                // Example: a playlist whose current index is 3 sends TRACK_INDEX 3. With no
                // playlist, 0 is sent.
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.elratix.eljocker.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.elratix.eljocker.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventKey();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                    null,
                    this,
                    audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // A true result here also means audioService is non-null, so the service can be used
            // directly.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(),
                    null,
                    this,
                    audioService.getClass());
                startService(intent);
            } else {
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
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                    null,
                    this,
                    audioService.getClass());
                startService(intent);
            } else {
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
            // Each tap switches to the other shuffle mode and shows a toast saying which one is
            // on.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Each tap moves repeat one step in the cycle OFF, ONE_TRACK, ALL_TRACKS, back to OFF,
            // with a toast for each step.
            RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio626865_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // PlaylistAdapter.ItemClickListener
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventKey();
        getActivityTitleForAnalytics();
    }
    // End of PlaylistAdapter.ItemClickListener

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is pinned to the action bar when shareAsAction is set and removed otherwise.
        // Refresh is kept only when needRefresh is set. Its MenuItem is stored so
        // startRefreshAnimation can expand it later, and a spinner requested before the menu
        // existed starts now. Without needRefresh, refreshItem is set to null so later spinner
        // calls only set the pending flag.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens. It checks the shuffle and repeat sub-items that match the
     * current modes, which may have been changed with the control-bar buttons in the meantime.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Playlist menu item
        MenuItem playlistMenu = menu.findItem(R.id.shuffle_mode);
        if (playlistMenu != null) {
            SubMenu playlistSubMenu = playlistMenu.getSubMenu();
            if (playlistSubMenu != null) {
                int menuId = (getShuffleMode() == ShuffleMode.SEQUENTIAL)
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on;
                MenuItem playlistItem = playlistSubMenu.findItem(menuId);
                if (playlistItem != null) {
                    playlistItem.setChecked(true);
                }
            }
        }

        // Repeat menu item
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                // Starts as the OFF item, so an unlisted mode still checks an entry.
                int menuId = R.id.repeat_mode_off;
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem repeatItem = repeatSubMenu.findItem(menuId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle items do not set handled, so they are also passed to super. The three repeat items
     * count as handled only when a playlist exists. Every other listed item counts as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }

        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }

        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }

        } else if (itemId == R.id.goto_current_track) {
            // Jumps to the current row only while the player plays this playlist and is not
            // stopped. Otherwise it shows a toast.
            if (isPlayingCurrentPlaylist() && !audioService.isStopped()) {
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;

        } else if (itemId == R.id.refresh) {
            // The scroll position is saved before the expand request, so refreshList can restore
            // it when the expanded list arrives.
            saveListPosition();
            expandPlaylist();
            getEventKey();
            getActivityTitleForAnalytics();
            handled = true;

        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass());
                startService(intent);
            }
            handled = true;

        } else if (itemId == R.id.share) {
            // With a prepared player, the share text is the player's now-playing text, unless that
            // is empty or the no_track placeholder, and a remote item's uri is added after it.
            // Example: text "Song" and remote uri U give the listening_to text for "Song", then "
            // U". Without a prepared player, the playlist's current item is formatted. An empty
            // result falls back to the app name.
            String nowPlaying = "";
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0
                    && (!title.equals(getString(R.string.no_track)))) {
                    nowPlaying = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null
                    && currentItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlaying = getNowPlayingText(playlist.getCurrentItem());
            }
            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(shareIntent);

            handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Example: title "Song", artist "Band", year "1999" and a linked uri "U" give "Song (Band,
     * 1999) U". A non-empty result is placed into the listening_to string; else "" is returned.
     */
    private String getNowPlayingText(AudioItem item) {
        String listeningTo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                // hasTitle is already true here, because the enclosing check rejected an empty
                // title.
                boolean hasTitle = true;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Title (Artist, Album, Year)
                if (hasArtist || hasAlbum || hasYear) {
                    String metaData = title + " (";
                    if (hasArtist) {
                        metaData += artist;
                        if (hasAlbum) {
                            metaData += ", " + album;
                        }
                        if (hasYear) {
                            metaData += ", " + year;
                        }
                    } else if (hasAlbum) {
                        metaData += album;
                        if (hasYear) {
                            metaData += ", " + year;
                        }
                    } else if (hasYear) {
                        metaData += year;
                    }
                    metaData += ")";
                    title = metaData;
                    hasTitle = true;
                } else {
                    hasTitle = (title != null && title.length() > 0);
                }

                // URI
                if (item.isRemote()) {
                    if (hasTitle && title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                listeningTo = title;
            } else {
                // An item with no title is shared by its uri alone, without any metadata.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    listeningTo = item.uri;
                }
            }
        }
        return listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : "";
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the row index that onCreateItemContextMenu gave it, and the group id
        // selects the action. An id of -1 is not a row entry, so super handles it.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Groups 1 to 3 share one path. If the system lets the app write settings, the storage
            // permission step starts at once. Otherwise the write-settings confirmation runs
            // first, and onActivityResult continues with the same type and row.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        applySoundFromPermission(REQUEST_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, position);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applySoundFromPermission(REQUEST_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, position);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applySoundFromPermission(REQUEST_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM_SOUND, position);
                    }
                }
                break;

            case 4:
                // Shares one row with the same formatting as the options-menu share. Missing
                // playlists or rows produce a toast instead of a share intent.
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlaying = getNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 11: {
                AudioItem audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                }
                // Download-and-play works only for remote items that are not live streams. Other
                // rows fall through with no effect.
                if (audioItem == null || !audioItem.isRemote() || audioItem.type.isLiveStream()) {
                    break;
                }
                String uri = audioItem.uri;
                // Each PendingIntent gets its own code from RequestCodes.next, so the load and
                // play intents are kept as separate pending intents.
                int requestCode = RequestCodes.next();

                String title = audioItem.title;
                Intent playIntent = new Intent(
                    "com.elratix.eljocker.audio.action.PLAY",
                    null,
                    this,
                    AudioService.class
                );
                playIntent.putExtra("com.elratix.eljocker.extra.TRACK_INDEX", position);
                playIntent.putExtra("com.elratix.eljocker.extra.PLAYER_TYPE", 0);
                if (playlist != null) {
                    playIntent.putExtra("com.elratix.eljocker.extra.PLAYLIST_ID", playlist.id);
                }
                playIntent.putExtra(
                    "com.elratix.eljocker.extra.PLAYLIST_MANAGER_PREFIX",
                    Audio626865_PlaylistManager.getPrefix());
                if (title != null && (!title.isEmpty())) {
                    playIntent.putExtra("com.elratix.eljocker.extra.TITLE", title);
                }
                // The playlist manager's load intent for the JSON file goes inside the play intent
                // as a PendingIntent extra, together with the playlist id and manager prefix.
                Intent loadIntent = Audio626865_PlaylistManager.createLoadIntent(
                    this, "Audio626865_playlist.json");
                playIntent.putExtra("com.elratix.eljocker.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(
                        this,
                        RequestCodes.next(),
                        loadIntent,
                        0));
                PendingIntent autoPlayIntent = PendingIntent.getService(
                    this, requestCode, playIntent, 0);
                // The play request travels with the download. It goes through the bound cache
                // service when there is one, or else as the AUTOPLAY_INTENT extra on a DOWNLOAD
                // intent sent to AudioCacheService.
                if (autoPlayIntent != null) {
                    if (cacheService != null) {
                        boolean durationOnly = false;
                        cacheService.startDownload(uri, durationOnly, true, autoPlayIntent);
                    } else {
                        Intent serviceIntent = new Intent(
                            "com.elratix.eljocker.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class
                        );
                        serviceIntent.putExtra("com.elratix.eljocker.extra.FROM_URI", uri);
                        serviceIntent.putExtra("com.elratix.eljocker.extra.AUTOPLAY", true);
                        serviceIntent.putExtra("com.elratix.eljocker.extra.AUTOPLAY_INTENT", autoPlayIntent);
                        startService(serviceIntent);
                    }
                    getEventKey();
                    getActivityTitleForAnalytics();
                } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case 12: {
                AudioItem audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                }
                // A plain download follows the same rules as case 11: a remote item, not a live
                // stream, and no autoplay.
                if (audioItem == null || !audioItem.isRemote() || audioItem.type.isLiveStream()) {
                    break;
                }
                if (cacheService == null) {
                    Intent intent = new Intent(
                        "com.elratix.eljocker.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class
                    );
                    intent.putExtra("com.elratix.eljocker.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.elratix.eljocker.extra.AUTOPLAY", false);
                    startService(intent);
                } else {
                    cacheService.download(audioItem.uri);
                }
                break;
            }

            case 13:
                // Cancelling needs the bound cache service. Without it the action does nothing.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(position);
                getEventKey();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause and stop act only when the row is the player's current track in this same
                // playlist. Auto-start is turned off and retries are reset before the command is
                // sent.
                if (audioService != null && playlist != null
                    && playlist.isSame(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                    Intent playIntent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(playIntent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                    && playlist.isSame(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case 18:
                // If the row is the player's current track, playback seeks to 0 and the row's
                // cache flags are cleared when the cache service is bound. Any other row only has
                // its flags cleared, which needs the cache service. The rows are redrawn only when
                // something changed.
                if (audioService != null && playlist != null) {
                    boolean updateDisplay = false;
                    if (playlist.isSame(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setFlags(playlist.getUri(position), 0);
                        }
                        updateDisplay = true;
                    } else if (cacheService != null) {
                        cacheService.setFlags(playlist.getUri(position), 0);
                        updateDisplay = true;
                    }
                    if (updateDisplay) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: {
                if (playlist == null) {
                    break;
                }
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null) {
                    break;
                }
                if (cacheService == null) {
                    Intent intent = new Intent(
                        "com.elratix.eljocker.AudioCache.action.DELETE",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class
                    );
                    intent.putExtra("com.elratix.eljocker.extra.FROM_URI", audioItem.uri);
                    startService(intent);
                } else {
                    cacheService.deleteDownload(audioItem.uri);
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);

            // pendingItem is set before showDialog(3) because onPrepareDialog reads it to choose
            // and start the lookup.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup runs in this order: controls, list, saved state, the start intent, then the
        // playlist. Restored values such as needRefresh and showingTrackInfo must be in place
        // before the playlist branch, which reads them.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio626865_activity_title);

        // The music controls come from a stub. setInflatedId(View.NO_ID) leaves the
        // inflated root with its own id from the layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons may already be cached. Each one is looked up only when its field is still
        // null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // setHasFixedSize is allowed because row changes do not change the RecyclerView's own
        // size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app id as not yet resolved.
        if (appId == -1) {
            appId = AppInfo.getAppId(this);
        }

        // Dialog
        boolean dialogShowing = false;
        // A restored pendingItem means a lookup was running, and dialogShowing records that for
        // the playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                dialogShowing = true;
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
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent activityStartIntent = getIntent();
        // The extras are read only on first creation, so a rotation does not replay the auto-play
        // request.
        if (activityStartIntent != null && savedInstanceState == null) {
            autoPlayTrackIndex = activityStartIntent.getIntExtra("AutoPlayTrack", -1);
            activityStartIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is not loading, an expandable list is loaded from its saved file. The
        // maximum age is 86,400,000 ms (24 × 60 × 60 × 1000, one day), or 0 while a track-info
        // dialog is shown or pending. A list that is not expandable is built at once from the
        // resource arrays, with the stored modes, and shown.
        if (!Audio626865_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio626865_track_types,
                R.array.Audio626865_track_files
            );
            if (playlistExpandable) {
                needRefresh = true;
                long playlistRefreshInterval = (showingTrackInfo || dialogShowing) ? 0 : (24 * 60 * 60 * 1000);
                loadPlaylist(playlistRefreshInterval);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio626865/playlist_1073979_834511_626865";
                builder = builder.addTracks(
                    this,
                    R.array.Audio626865_track_files,
                    R.array.Audio626865_track_titles,
                    R.array.Audio626865_track_descriptions,
                    R.array.Audio626865_track_types
                );
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // While the manager is busy, the expandable flag is recomputed only on first creation.
            // After a rotation the restored value stands, and the spinner starts again if an
            // expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio626865_track_types,
                    R.array.Audio626865_track_files
                );
                needRefresh = playlistExpandable;
            }
            if (Audio626865_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdsLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdsLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the control colours from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Each start binds to the player at most once, registers any receiver that is not yet
        // registered and then redraws the controls. onStop undoes each of these steps, so the two
        // must stay paired.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if ((!serviceBound) && (!serviceBindRequested)) {
            serviceBindRequested = true;
            Intent intent = new Intent(
                    "com.elratix.eljocker.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.elratix.eljocker.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running. serviceBindRequested
            // blocks a second bind until onServiceConnected or onStop.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Broadcast receivers
        if (audioReceiver == null) {
            IntentFilter audioIntentFilter =
                new IntentFilter("com.elratix.eljocker.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.elratix.eljocker.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.elratix.eljocker.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.elratix.eljocker.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.elratix.eljocker.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioIntentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter =
                new IntentFilter("com.elratix.eljocker.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.elratix.eljocker.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistIntentFilter =
                new IntentFilter(
                    "com.elratix.eljocker.Audio626865.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction(
                "com.elratix.eljocker.Audio626865.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction(
                "com.elratix.eljocker.Audio626865.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction(
                "com.elratix.eljocker.Audio626865.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction(
                "com.elratix.eljocker.Audio626865.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
            }
        }

        // Drawn now from whatever audioService holds. playerConnection draws again once the
        // binding completes.
        refreshPlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The key strings here must match the ones read in onCreate. The scroll offset is written
        // only while the info dialog and its view exist, so otherwise onCreate reads its default
        // of 0.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        int dialogId = id;
        if (dialogId == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // Title
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title falls back to the track_has_no_title string.
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }
                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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
                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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
                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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
                // Shoutcast
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // trackInfoShoutcast holds the stream status block built by fillTrackInfo. It is
                // empty for files.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView)
                            trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // content. An earlier scrollTo would be limited by a height of zero.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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

        } else if (dialogId == 3) {
            // Track info lookup
            if (pendingItem != null) {
                final AudioItem item = pendingItem;
                if (item.type.isLiveStream()) {
                    // A stream whose status lookup already failed is not asked for again. Its
                    // dialog opens at once with empty metadata.
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        // A non-null result opens the info dialog through showTrackInfo. A null
                        // result records the uri in lastBadHtml and posts the dismissal and error
                        // toast.
                        CacheStatusTask.Listener tmpListener = new CacheStatusTask.Listener()
                        {
                            @Override
                            public void onMetadataLoaded(TrackMetadata metadata) {
                                if (metadata != null) {
                                    showTrackInfo(item, metadata);
                                    return;
                                }
                                // The status page could not be had: it is not asked for again.
                                // Dialog removal and the toast go through mainHandler, as in
                                // showTrackInfo.
                                pendingItem = null;
                                lastBadHtml = item.uri;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio626865.this,
                                                    R.string.unable_to_get_track_info,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };
                        // pendingTask is stored so a cancel of the progress dialog or onDestroy
                        // can stop the request.
                        CacheStatusTask task = new CacheStatusTask(tmpListener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }

                } else {
                    pendingItem = item;
                    // The tag callback fills the info fields from the captured item, not from
                    // pendingItem, which may already be cleared. A null result posts the dismissal
                    // and toast.
                    InfoCallback tmpListener = new InfoCallback()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            if (trackInfo != null) {
                                // The tags fill artist, album and year of the captured item.
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(3);
                                trackInfoTitle = item.title;
                                trackInfoArtist = trackInfo.artist;
                                trackInfoAlbum = trackInfo.album;
                                trackInfoYear = trackInfo.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                                return;
                            }
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio626865.this,
                                                R.string.unable_to_get_track_info,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    };
                    // Asset tracks are read through an AssetFileDescriptor. Other uris go to
                    // FileMetadataTask.
                    if (item.isAsset()) {
                        InfoCallback listener = tmpListener;
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        pendingTask = task;

                        AssetFileDescriptor afd = null;
                        try {
                            String assetUri = item.uri;
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3". A null
                            // or empty folder leaves the uri as it is.
                            String folder = playlist.folder;
                            if (folder != null && (!"".equals(folder))) {
                                assetUri = folder + "/" + assetUri;
                            }
                            afd = getAssets().openFd(assetUri);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio626865.this,
                                            R.string.unable_to_get_track_info,
                                            Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        InfoCallback listener = tmpListener;
                        FileMetadataTask task = new FileMetadataTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }

            } else {
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio626865.this,
                                R.string.unable_to_get_track_info,
                                Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Fills the info fields for a live stream. The TrackMetadata.empty() instance is detected by
     * identity and gives just the item title with no status block. Otherwise a non-empty song
     * title is added after a blank line; for example, "Radio" and "Tune" give "Radio", two line
     * separators, "Tune". The status block lists, one per line, online or offline, listeners,
     * peak, maximum and bitrate. Artist, album and year are always cleared.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastInfo;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = (metadata.getSongTitle().length() > 0)
                ? item.title + newline + newline + metadata.getSongTitle()
                : item.title;
            shoutcastInfo =
                getString((metadata.status != 0)
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + newline
                + getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners) + newline
                + getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners) + newline
                + getString(R.string.metadata_max_listeners,
                    metadata.maxListeners) + newline
                + getString(R.string.metadata_bitrate,
                    metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The lookup state is cleared at once. The swap from the progress dialog to the info dialog is
     * posted to mainHandler, so the dialog calls run on the main thread whichever thread calls
     * this method.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * A null uri counts as not new. Example: with lastBadHtml "u1", "u1" gives false and "u2"
     * gives true.
     */
    private boolean isNewBadHtml(String uri) {
        return ((uri != null) && (!uri.equals(lastBadHtml)));
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        switch (dialogId) {
            case 2:
                // Replaced each time dialog 2 is built, so onPrepareDialog and onSaveInstanceState
                // always reach the current view.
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

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
            } break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    @Override
    public void onDelayedAdLoad() {
        // The content ad is loaded again into the same layout used in onCreate.
        super.onDelayedAdLoad();

        // Ad
        LinearLayout contentAdsLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdsLayout);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while the activity hands over its instance. onPause sets it back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        // The list position is saved on every pause, so restoreListPosition can scroll back after
        // a return or a refresh.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio626865_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding covers a completed connection and one still pending. Both flags are cleared so
        // the next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
        resetTimeBlink();
    }

    @Override
    public void onDestroy() {
        // The lookup task is cancelled before super.onDestroy, so its callback has no pending work
        // against this instance.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio626865_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromPlaylist(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromPlaylist(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromPlaylist(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1
                            && pendingItemIndex != -1) {
                        applySoundFromPermission(pendingPermissionRequest, pendingItemIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The type and row are stored first because the permission result arrives later, in a separate
     * callback. Without storage permission, a rationale dialog or a direct request follows, with
     * the sound type as request code. With permission already granted, the sound is applied at
     * once and the pending fields are cleared.
     */
    private void applySoundFromPermission(int type, final int itemIndex) {
        pendingPermissionRequest = type;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(Audio626865.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    pendingPermissionRequest = -1;
                                    pendingItemIndex = -1;
                                    break;
                                }
                                default: {
                                    pendingPermissionRequest = -1;
                                    pendingItemIndex = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingItemIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case REQUEST_RINGTONE:
                    setRingtoneFromPlaylist(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION_SOUND:
                    setRingtoneFromPlaylist(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM_SOUND:
                    setRingtoneFromPlaylist(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * On connect, the service is taken from the binder, the controls are redrawn and the time
     * starts blinking if this playlist is paused. The two lists are then matched up. A player with
     * no list, or an empty one, gets this list; a player holding the same list lends its instance
     * to this screen. Last, any auto-play request runs and the indicators are updated.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Blink the elapsed time while paused
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist playerPlaylist = audioService.getPlaylist();
                // A player with no list, or a list of size 0, is given this activity's list and
                // has auto-start turned off.
                if (playerPlaylist == null || playerPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.isSame(playerPlaylist)) {
                        // After this swap, local cursor moves and the player act on one object,
                        // and the adapter is pointed at it.
                        playlist = playerPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                // An explicit track request takes priority over the generic play-from-the-start
                // request. Both are consumed here.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Start the first track
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.mergeFile("audio_cache.dat");
            cacheService.switchToFile("Audio626865_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Also clears cacheListener, together with the bound flag.
            cacheListener = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Follows the player's local broadcasts. Every broadcast is ignored unless the player is
     * playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // STATE_CHANGED must carry the name of a PlaybackState constant, because valueOf
            // throws for any other string. After any state change the rows are redrawn so each
            // row's state display follows the player.
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            String stateName;
            if ("com.elratix.eljocker.broadcast.STATE_CHANGED".equals(action)) {
                stateName = intent.getStringExtra("com.elratix.eljocker.extra.STATE");
                intent.getIntExtra("com.elratix.eljocker.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Stopped resets the bar, the time text, the buttons and the blink. The title
                    // is cleared only when it is not already the no_track placeholder.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        String statusText = Audio626865.this.statusText;
                        if (statusText != null && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                    } break;

                    // Preparing shows the now-playing text and the pause button before playback
                    // starts, and resets the progress to 0:00.
                    case Preparing: {
                        AudioService audioService = Audio626865.this.audioService;
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    } break;

                    case Playing:
                        // Playing does a full redraw, which also schedules progressUpdater for
                        // one-second updates.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;

                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    } break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.elratix.eljocker.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only once the seek bar has been found. The extra is
                // in the same units that TimeFormatter formats.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.elratix.eljocker.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.elratix.eljocker.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.elratix.eljocker.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Non-empty text is blanked while the
                // player is stopped, unless the title already shows the placeholder.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else {
                    AudioService audioService = Audio626865.this.audioService;
                    if (audioService != null && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        String statusText = Audio626865.this.statusText;
                        if (statusText != null && (!statusText.equals(getString(R.string.no_track)))) {
                            newText = "";
                        }
                    }
                }
                setTrackTitle(newText);
            } else if ("com.elratix.eljocker.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.elratix.eljocker.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.elratix.eljocker.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elratix.eljocker.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.elratix.eljocker.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * SEQUENTIAL resets the plain shuffle icon and tints it with the inactive colour. SHUFFLE
     * keeps the current icon and tints it with the active colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            int tintColor;
            switch (mode) {
                case SEQUENTIAL: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = inactiveColor;
                } break;

                case SHUFFLE: {
                    tintColor = activeColor;
                } break;

                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The local list takes the mode and is reshuffled when SHUFFLE is chosen. The player's list
     * also takes the mode, but it is shuffled again only when hasSameOrder reports a different
     * order from the local list. The mode is stored under PLAYLIST_MODE with commit, which writes
     * at once, and getShuffleMode later reads it back.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playerPlaylist = null;
        if (audioService != null) {
            playerPlaylist = audioService.getPlaylist();
        }
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                boolean isCurrent = (playlist != null)
                        ? playerPlaylist.hasSameOrder(playlist)
                        : false;
                if (!isCurrent) {
                    // Shuffle the player's playlist
                    playerPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain icon with the inactive tint. ONE_TRACK uses the repeat-one icon with the
     * active tint. ALL_TRACKS uses the plain icon tinted with the theme's colorPrimary.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int tintColor;
            switch (mode) {
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = inactiveColor;
                } break;

                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = activeColor;
                } break;

                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = ThemeUtils.resolveColor(Audio626865.this, R.attr.colorPrimary);
                } break;

                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode goes to the service, the local list, the indicator and the REPEAT_MODE preference,
     * in that order. The toast appears only for a non-empty message, so menu selections, which
     * pass null, show none.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        // Save mode
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Notify user
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One click listener serves both buttons, and callers tell them apart by the which argument.
     * The cancel listener covers back and outside taps, which fire neither button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * -1 means the active colour is taken from the toolbar theme's text colour. Any other value is
     * used as given. If the theme attribute is missing, -1 leaves activeColor unchanged. The
     * inactive colour is derived from the theme, or equals the active colour. Playback buttons and
     * times use the active colour, and the shuffle and repeat indicators start with the inactive
     * one.
     */
    private void applyToolbarColor(final int activeAccent) {
        if (activeAccent == -1) {
            int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                Context toolbarTheme = ThemeUtils.getThemedContext(this, toolbarThemeId);
                activeColor = ThemeUtils.getTextColor(toolbarTheme);
            }
        } else {
            activeColor = activeAccent;
        }
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            Context toolbarTheme = ThemeUtils.getThemedContext(this, toolbarThemeId);
            inactiveColor = ThemeUtils.getInactiveColor(toolbarTheme, activeColor);
        }
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsBar != null) {
                controlsBar.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(accentColor);
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED both adopt the manager's current
     * list, apply the stored modes, match it with the player and redraw. NOT_LOADED starts an
     * expansion, and an ERROR carrying ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elratix.eljocker.Audio626865.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlaylist is measured against the old list before the field is replaced. It is
                // also true when the player has no list.
                boolean samePlaylist;
                if (audioService != null) {
                    samePlaylist = true;
                    Playlist playerPlaylist = audioService.getPlaylist();
                    if (playerPlaylist != null
                            && (!playerPlaylist.isSame(playlist))) {
                        samePlaylist = false;
                    }
                } else {
                    samePlaylist = false;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio626865_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio626865.this.playlist = playlist;
                    Audio626865.this.playlist.repeatMode = repeatMode;
                    Audio626865.this.playlist.shuffleMode = shuffleMode;
                    // sync runs before refreshList, so the rows are drawn with the current index
                    // the player already has.
                    Audio626865.this.sync(Audio626865.this.playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Unlike EXPANDED, a loaded list is saved again right away.
                    savePlaylist();
                    if (samePlaylist) {
                        // samePlaylist can be true only with a bound service, so audioService is
                        // non-null here.
                        audioService.setPlaylist(Audio626865.this.playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null
                            && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            // Blink the elapsed time while paused
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }

            } else if ("com.elratix.eljocker.Audio626865.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is expanded from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.elratix.eljocker.Audio626865.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist;
                if (audioService != null) {
                    samePlaylist = true;
                    Playlist playerPlaylist = audioService.getPlaylist();
                    if (playerPlaylist != null
                            && (!playerPlaylist.isSame(playlist))) {
                        samePlaylist = false;
                    }
                } else {
                    samePlaylist = false;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio626865_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio626865.this.playlist = playlist;
                    Audio626865.this.playlist.repeatMode = repeatMode;
                    Audio626865.this.playlist.shuffleMode = shuffleMode;
                    Audio626865.this.sync(Audio626865.this.playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(Audio626865.this.playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();

            } else if ("com.elratix.eljocker.Audio626865.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.elratix.eljocker.Audio626865.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, because valueOf throws for
                // any other string.
                String statusName = intent.getStringExtra("com.elratix.eljocker.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Asks the manager to load "Audio626865_playlist.json". MAX_AGE_MILLISECS is passed as given:
     * 86,400,000 ms (one day) from onRestart and usually from onCreate, and 0 from onCreate while
     * a track-info dialog is involved. The result arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long expirationMillis) {
        Intent playlistIntent = new Intent(
                "com.elratix.eljocker.Audio626865.PlaylistManager.action.LOAD",
                null,
                this,
                Audio626865_PlaylistManager.class);
        playlistIntent.putExtra("com.elratix.eljocker.PlaylistManager.extra.FILENAME",
                "Audio626865_playlist.json");
        playlistIntent.putExtra("com.elratix.eljocker.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMillis);
        startService(playlistIntent);
    }

    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.elratix.eljocker.Audio626865.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio626865_PlaylistManager.class
        );
        // The manager's current playlist is first set to a skeleton with the same path, source,
        // modes and id as the direct build in onCreate. The expand intent then carries only the
        // resource ids of the arrays and the file name.
        Playlist.PlaylistExpander playlistBuilder =
                new Playlist.PlaylistExpander(this);
        playlistBuilder.path = "Audio626865/playlist_1073979_834511_626865";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = getClass().getName();
        Audio626865_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        expandIntent.putExtra(
                "com.elratix.eljocker.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio626865_track_files);
        expandIntent.putExtra(
                "com.elratix.eljocker.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio626865_track_titles);
        expandIntent.putExtra(
                "com.elratix.eljocker.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio626865_track_descriptions);
        expandIntent.putExtra(
                "com.elratix.eljocker.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio626865_track_types);
        expandIntent.putExtra(
                "com.elratix.eljocker.PlaylistManager.extra.FILENAME", "Audio626865_playlist.json");
        // With SAVE_AFTER_EXPANDING set, the manager is asked to write the file itself, which is
        // why the EXPANDED handler does not call savePlaylist.
        expandIntent.putExtra(
                "com.elratix.eljocker.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * The list is given to the manager as its current playlist before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.elratix.eljocker.Audio626865.PlaylistManager.action.SAVE",
                null,
                this,
                Audio626865_PlaylistManager.class
        );
        saveIntent.putExtra(
            "com.elratix.eljocker.PlaylistManager.extra.FILENAME", "Audio626865_playlist.json");
        Audio626865_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * If the refresh item exists, its action view is expanded as the spinner. Otherwise
     * refreshPending is set and onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            // Start once the menu item exists
            refreshPending = true;
        }
    }

    /**
     * refreshPending is cleared in both cases, so a spinner that never got a menu item will not
     * start later.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Builds the adapter once, with the row layout, and afterwards only swaps in the playlist. The
     * saved scroll position is then restored. An auto-play request starts only when the player is
     * stopped, or paused on a different list. Example: AutoPlayTrack 2 with the player paused on
     * this same list plays nothing but still resets the index to -1. With no request, the method
     * returns before autoPlayPending is touched.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio626865);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && (!samePlaylist))) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && (!samePlaylist))) {
                    // Start the first track
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * The stored preference always wins. The playlist, then the service, then SEQUENTIAL are used
     * only when loadShuffleMode returns null, which happens when no preferences object is
     * available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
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

    /**
     * Same order as getShuffleMode: the stored preference, then the playlist, then the service,
     * then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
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

    /**
     * A named preferences file for the shuffle and repeat modes. It is separate from the
     * activity-private preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.elratix.eljocker.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A missing key falls back to the name of SEQUENTIAL. valueOf needs a constant name, which
     * setShuffleMode writes with name().
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String prefValue =
                prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(prefValue);
        }
        return null;
    }

    /**
     * A missing key falls back to the name of OFF. setRepeatMode writes with name(), so valueOf
     * can read the value back.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String prefValue =
                prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(prefValue);
        }
        return null;
    }

    /**
     * Stores the first fully visible row, the playlist's player state name and its current index.
     * NO_POSITION (-1), returned when no row is fully visible, is stored as 0. getPreferences is
     * the activity's private file, separate from getPrefs.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // Save the position of the first completely visible item
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    final String listIndexPref = "listIndex";
                    editor.putInt(listIndexPref, firstVisibleItem);
                    if (playlist != null) {
                        final String playlistStatePref = "playerState";
                        editor.putString(playlistStatePref, playlist.playerState.name());
                        final String playlistPositionPref = "currentTrack";
                        editor.putInt(playlistPositionPref, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reads only the row index back, with 0 when none is stored. Player state and current track
     * are not restored here.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final String listIndexPref = "listIndex";
            int firstVisibleItem = preferences.getInt(listIndexPref, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(itemIndex)) {
            return;
        }
        AudioItem item = playlist.getItem(itemIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled) {
            if (isTelephonyAvailable()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationEnabled) {
            menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * From API 23 (Marshmallow), the user must grant system-settings writing, and canWrite reports
     * that grant. Older versions always return true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * The type and row are stored first, because the result comes back later through
     * onActivityResult. OK opens the system write-settings screen for this package with
     * REQUEST_WRITE_SETTINGS. Cancel, any other button or dismissing the dialog drops the pending
     * request.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {
        pendingPermissionRequest = type;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent permissionIntent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            permissionIntent.setData(Uri.parse("package:com.elratix.eljocker"));
                            startActivityForResult(permissionIntent, REQUEST_WRITE_SETTINGS);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE: {
                            pendingPermissionRequest = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                        default: {
                            pendingPermissionRequest = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    private boolean isTelephonyAvailable() {
        // A missing TelephonyManager counts as telephony available. Only PHONE_TYPE_NONE counts as
        // no phone.
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (phoneManager != null) ? (phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) : true;
    }

    /**
     * Checks run in order: external storage must be mounted, a playlist must exist, the index must
     * be valid, the item must not be a live stream, and a ringtone needs telephony. Each failure
     * shows its own toast. Only when all pass is SetRingtoneService started with the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setRingtoneFromPlaylist(int playlistIndex, int type) {
        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = (playlist.isValidIndex(playlistIndex))
                    ? playlist.getItem(playlistIndex)
                    : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else if ((!isTelephonyAvailable()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.elratix.eljocker.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.elratix.eljocker.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.elratix.eljocker.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this,
                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Only the three RingtoneManager types used here have labels. Any other value throws
     * IllegalArgumentException, and every caller passes one of the three.
     */
    private String getTypeLabel(int type) {
        String typeName = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * The file name is resolved inside the cache service's directory. False without a bound cache
     * service or with a null or empty name.
     */
    private boolean cachedFileExists(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getDirectory(), filename).exists();
    }

    /**
     * Background task that brings cache entries into line with the files on disk and with the
     * player's state. activity must be set before execute. A playlist or cache service that is
     * missing ends the task with false.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

        Audio626865 activity;

        @Override
        protected Boolean doInBackground(Object... ignore) {
            boolean handled = false;
            Playlist playlist = activity.playlist;
            if ((playlist == null) || (activity.cacheService == null)) {
                return handled;
            }

            boolean cacheEnabled = CachePolicy.isCachingAllowed();
            boolean autoDownload = CachePolicy.isDownloadAllowed();

            AudioService player = activity.audioService;
            int count;
            AudioItem playingAudioItem;
            String uri;
            if (player != null) {
                // If the player is on another list, rows are compared with an empty item, so no
                // row matches the playing track.
                boolean playingCurrentPlaylist = activity.playlist.isSame(player.getPlaylist());
                playingAudioItem = (playingCurrentPlaylist)
                        ? player.getCurrentItem()
                        : AudioItem.empty();
                count = activity.playlist.size();
                boolean changed = false;
                for (int index = 0; (index < count) && (!isCancelled()); ++index) {
                    AudioItem item = activity.playlist.getItem(index);
                    if (item == null) {
                        continue;
                    }
                    uri = item.uri;
                    boolean match = item.isSameAs(playingAudioItem);

                    if (activity.cacheService.hasItem(uri)) {
                        CacheItem cacheItem = activity.cacheService.getItem(uri);
                        // An entry marked cached loses the mark when caching is off or its file is
                        // gone. A DOWNLOADED entry without the mark gains it if the file exists,
                        // and is reset to NONE if not.
                        if (cacheItem.cached) {
                            if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                activity.cacheService.setCached(uri, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                activity.cacheService.setCached(uri, true);
                            } else {
                                // No cached audio file - clear its cache state
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // With auto-download allowed, a QUEUED row starts downloading if it is
                        // remote and not a live stream. PLAYING or STREAMING rows that are not the
                        // player's current track become STOPPED.
                        if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                            if (item.isRemote() && (!item.type.isLiveStream())) {
                                activity.cacheService.download(item.uri);
                            }
                        } else if ((state == CacheItem.CacheState.PLAYING
                            || state == CacheItem.CacheState.STREAMING)
                            && ((!playingCurrentPlaylist) || (!match))) {
                            activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                            changed = true;
                        }
                    }

                    // Keep the state of the current track in step with the player
                    if (playingCurrentPlaylist && match) {
                        CacheItem.CacheState newState;
                        AudioCacheService service;
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                service = activity.cacheService;
                                newState = CacheItem.CacheState.STREAMING;
                            } else {
                                service = activity.cacheService;
                                newState = CacheItem.CacheState.PLAYING;
                            }
                        } else {
                            if (!activity.audioService.isPaused()) {
                                continue;
                            }
                            service = activity.cacheService;
                            newState = CacheItem.CacheState.PAUSED;
                        }
                        service.setStatus(uri, newState);
                        changed = true;
                    }
                }
                return changed;
            }

            // With no player, only the cached marks and the DOWNLOADED states are checked against
            // the files.
            count = activity.playlist.size();
            handled = false;
            for (int index = 0; (index < count) && (!isCancelled()); ++index) {
                AudioItem item = activity.playlist.getItem(index);
                if (item == null) {
                    continue;
                }
                uri = item.uri;
                if (activity.cacheService.hasItem(uri)) {
                    CacheItem cacheItem = activity.cacheService.getItem(uri);
                    if (cacheItem.cached) {
                        if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                            continue;
                        }
                        activity.cacheService.setCached(uri, false);
                    } else {
                        if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                            continue;
                        }
                        if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                            activity.cacheService.setCached(uri, true);
                        } else {
                            // No cached audio file - clear its cache state
                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                        }
                    }
                    handled = true;
                }
            }
            return handled;
        }

        @Override
        protected void onPostExecute(Boolean handled) {
            if (!isCancelled()) {
                if (handled && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Each tick toggles the elapsed-time text. With blinkState false it hides the text, then shows
     * it on the next tick, so the visibility alternates.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(
        new Runnable()
        {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    int newVisibility = View.VISIBLE;
                    if (blinkState) {
                        newVisibility = View.VISIBLE;
                    } else {
                        newVisibility = View.INVISIBLE;
                    }
                    currentTimeView.setVisibility(newVisibility);
                    blinkState = !blinkState;
                }
            }
        });

    /**
     * Callers assign the playlist field before calling, so below, playlist and newPlaylist are the
     * same object. If the player's list differs from it (isEqualTo) but is the same playlist
     * (isSame), the player's position moves to the new list. If the player's list is some other
     * playlist, the method returns and the player is left alone. With a player list present, the
     * player's state is copied, and the new list is handed to the player.
     */
    private void sync(Playlist newPlaylist) {
        AudioService player = audioService;
        if (player != null && newPlaylist != null) {
            Playlist playerPlaylist = player.getPlaylist();
            if (playerPlaylist != null) {
                Playlist.logState();
                if (!playerPlaylist.isEqualTo(playlist)) {
                    if (!playerPlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // Example: the player's index 4 still holds its current item, so 4 is used. If
                    // it no longer does and the item is found at 6 in the new list, 6 is used.
                    // Failing that, the item is looked up by uri.
                    int playerIndex = playerPlaylist.getCurrentIndex();
                    if ((playerIndex == -1)
                            || (!AudioItem.areSame(playerPlaylist.getItem(playerIndex), audioService.getCurrentItem()))) {
                        // Get the player's current item and find it in the new list
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            playerIndex = newPlaylist.indexOf(playingItem);
                            // Fall back to matching by URI
                            if (playerIndex == -1) {
                                playerIndex = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            playerIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playerIndex)) {
                        newPlaylist.setCurrentIndex(playerIndex);
                    }
                }
                newPlaylist.playerState = player.getState();
            }
            player.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * The local current index moves even without a service, so a later play starts here. Playing
     * needs an adapter item at the index and a service. The same play intent is reused for
     * bindService when no binding exists yet.
     */
    private void playTrack(int trackNumber) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackNumber);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null)
                ? adapter.getItem(trackNumber)
                : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.elratix.eljocker.extra.TRACK_INDEX", trackNumber);
            startService(intent);
            // titleView is cleared so the next title update looks the view up again.
            titleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True also means audioService is non-null, and callers rely on this before using it.
        return audioService != null && playlist != null
                && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Null or empty messages are skipped, so the callers' null toast arguments have no effect.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible. Pause shows only when playing is true and the
        // player is on this playlist.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even when the title view is missing, so the saved state and later
     * checks still see the text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs roughly once a second while the player plays: it updates the bar and time, then
            // posts itself again on the seek bar. A position of -1 shows as 0:00. It stops
            // rescheduling when playback stops or the seek bar is gone.
            if (audioService != null) {
                if (seekBar != null) {
                    int audioPosition = audioService.getCurrentPosition();
                    if (audioPosition != -1) {
                        seekBar.setProgress(audioPosition);
                        setCurrentTimeText(TimeFormatter.format(audioPosition));
                    } else {
                        seekBar.setProgress(audioPosition);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    return;
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private void resetTimeBlink() {
        // Stops the blinker and makes the time visible again, so it cannot stay hidden on an
        // invisible tick. Nothing happens before the time view has been found.
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is found again on every call. While this playlist is in the player, the bar is
     * enabled, and once the track is prepared it takes its maximum from the duration. The title
     * changes only if it is missing or the placeholder. Position, total and buttons follow the
     * player, and a playing track schedules progressUpdater. Otherwise everything is reset to
     * zeros and the placeholder, and the rows are redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if ((titleView == null)
                            || (statusText == null)
                            || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String timeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int duration = audioService.getDuration();
                    timeText = (duration != -1)
                        ? TimeFormatter.format(duration)
                        : "0:00";
                    setTotalTimeText(timeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Only user drags seek, so the progress the updater and broadcasts set
                            // does not send the player back to its own position. Dragging while
                            // another playlist plays only changes the shown time.
                            if (fromUser && audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    }
                );

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
