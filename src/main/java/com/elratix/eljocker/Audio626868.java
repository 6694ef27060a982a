/*
 * An audio playlist screen that lists tracks in a RecyclerView, binds to AudioService for
 * playback, and drives the play, pause, previous, next, seek, shuffle and repeat controls from the
 * service's state. The playlist is either built at once from packaged resource arrays or, when it
 * can be expanded, loaded, expanded and saved through the Audio626868_PlaylistManager service,
 * whose results come back as local broadcasts to PlaylistManagerReceiver. The service is bound in
 * onStart and unbound in onStop, alongside the receivers; AudioServiceReceiver updates the
 * controls only while the service holds this activity's playlist. Shuffle and repeat modes live in
 * shared preferences and are reapplied to every new list. A long-press menu on a row opens a track
 * info dialog fed by background metadata tasks, shares the track, or sets it as a system sound
 * after storage and settings permissions are checked.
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
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * The activity handles clicks on its own control buttons and is also the adapter's item-click and
 * context-menu listener, which is why refreshList passes this activity three times when it builds
 * the PlaylistAdapter.
 */
public class Audio626868 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    //--- PRIVATE VARIABLES ---

    private static boolean controlsEnabled = true;

    // Pending permission request and the track it applies to
    private int permissionRequestCode = -1;
    /**
     * Both hold -1 when nothing is pending. Codes 1, 2 and 3 stand for ringtone, notification and
     * alarm in setSoundWithPermission, onActivityResult and onRequestPermissionsResult. The pair
     * carries a request across the settings screen and the system permission dialog; the paths
     * that finish or abandon a request set both back to -1.
     */
    private int pendingTrackIndex = -1;

    // Player type read from the podcast preferences
    private PlayerType playerType = PlayerType.STREAM;

    // Reused toast for short messages
    private Toast toast = null;

    // Colors for the player controls
    private int primaryColor = 0xDFFFFFFF;
    /**
     * primaryColor tints play, pause, previous, next, the title and both time labels;
     * secondaryColor tints the shuffle and repeat icons in their inactive state.
     * applyToolbarColors recomputes both, first in onCreate and again when the toolbar swatch
     * arrives.
     */
    private int secondaryColor = 0xDFFFFFFF;

    // Media player
    private boolean serviceBound = false, serviceBindRequested = false;
    /**
     * Assigned from the binder in audioConnection and set to null in onDestroy. Because the bind
     * finishes after onStart returns, almost every control path checks it for null.
     * serviceBindRequested keeps onStart and playTrackAt from calling bindService a second time
     * before the connection arrives; onStop unbinds when either flag is set and clears both.
     */
    private AudioService audioService;
    /**
     * Assigned only in cacheConnection. The cache actions in onContextItemSelected test it for
     * null; several of them then send an intent to AudioCacheService instead of calling it
     * directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheCallback cacheCallback;
    /**
     * Obtained in onCreate; the three receivers are registered on it in onStart and removed in
     * onStop, so they hear only broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is null while its receiver is not registered. onStart registers a
     * receiver only when its field is null, so repeated onStart calls do not register it twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // When we need to sync cached status with streaming status and such
    private CacheSyncTask cacheSyncTask;

    // Context menu and share options
    private boolean showRingtoneOption = true;
    /**
     * Feature switches: onCreateItemContextMenu adds a menu entry only when its switch is on, and
     * onContextItemSelected tests the switch again before acting. showShareMenu keeps or removes
     * the toolbar share item in onCreateOptionsMenu.
     */
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;

    //--- PROTECTED VARIABLES ---

    // This playlist is loaded and saved from storage as "Audio626868_playlist.json"
    private Playlist playlist;

    // Make layoutManager available for position save/restore
    protected LinearLayoutManager layoutManager;

    //--- GLOBALS ---

    // Flags
    int appId = -1;
    /**
     * needRefreshAction decides in onCreateOptionsMenu whether the refresh item stays; it is set
     * when the playlist can be expanded. progressWhenActionReady records a request to show refresh
     * progress made before the menu item existed, so onCreateOptionsMenu can start it later.
     */
    private boolean needRefreshAction;
    private boolean progressWhenActionReady;
    /**
     * True while the track info dialog is open. It is saved and restored with the instance state,
     * and in onCreate it makes the playlist reload ignore the file's age.
     */
    boolean showingTrackInfo;
    private boolean configChanging;
    /**
     * Flipped by titleBlinker on each tick; it holds the visibility to apply on the next tick.
     */
    private boolean titleVisible = false;

    // True if playlist can be loaded and saved to file
    private boolean playlistExpandable;

    // If starting the service is delayed, store pending autoplay info until we can do it
    private boolean pendingAutoPlay;

    // Store parms for audio activity/player refresh
    private int toolbarColor;
    /**
     * The last text given to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to tell whether a real title is on screen.
     */
    private String statusText;

    // Display rotation at creation time
    private int displayRotation = -1;

    // Handler for track info dialog
    private final android.os.Handler handler = new android.os.Handler();
    /**
     * The URI of the last live stream whose Shoutcast query returned no metadata. isNewInfoUrl
     * compares against it so the same stream is not queried again; it is saved under the
     * LastBad7Html key.
     */
    volatile String lastInfoHtml;

    // Refresh menu item
    private MenuItem refreshMenuItem;

    // Track info dialog
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
        trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before showDialog(DIALOG_GETTING_TRACK_INFO)
     * because onPrepareDialog reads it to choose the metadata task. A non-null value in the saved
     * state means a fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * Inflated in onCreateDialog; onPrepareDialog and onSaveInstanceState look up its child views.
     */
    private View trackInfoView;

    // Task reading the track metadata
    TrackInfoTask trackInfoTask;

    // Play/pause buttons and time/title views
    private ImageButton playButton, pauseButton;
    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * trackTitleView also works as a flag: playTrackAt and onStop set it to null, and
     * refreshPlayerUi then takes the title from the service again instead of keeping the old text.
     */
    private TextView trackTitleView;


    // Seek bar
    private SeekBar seekBar;
    /**
     * -1 means no track. It is read from the launching intent's AutoPlayTrack extra on a fresh
     * start and used by onServiceConnected or refreshList, whichever first has both a playlist and
     * a service, which then sets it back to -1.
     */
    private int autoPlayTrack = -1;                 // Track to autoplay when service connects

    // Playlist contents
    protected RecyclerView recyclerView;

    //--- MEMBER FUNCTIONS ---

    private String getSoundTypeName(int type) {
        // Maps a RingtoneManager type to the label used in toast messages. Any other type throws
        // IllegalArgumentException; the callers in this class pass only these three.
        int textId = 0;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
        textId = R.string.ringtone;
        break;
        case RingtoneManager.TYPE_NOTIFICATION:
        textId = R.string.notification_sound;
        break;
        case RingtoneManager.TYPE_ALARM:
        textId = R.string.alarm_sound;
        break;
        default:
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(textId);
    }

    /**
     * Both buttons share clickListener, which tells them apart by the button argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). cancelListener covers a cancel such as the back key,
     * so callers can clear pending state whichever way the dialog closes.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Second step of setting a sound. It stores the request so the permission callback can resume
     * it, then checks WRITE_EXTERNAL_STORAGE. If the permission is held, requestCode 1, 2 or 3
     * goes straight to setRingtone and the pending state is cleared. Otherwise the system dialog
     * is requested, after an explanation dialog when the platform says one is due, and
     * onRequestPermissionsResult finishes the job.
     */
    private void setSoundWithPermission(final int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        final int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
        // shouldShowRequestPermissionRationale is true after the user has already denied the
        // permission once. The explanation is shown first, and the request goes out only if the
        // user taps OK.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(
                getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int button) {
                    switch (button) {
                        case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Audio626868.this,
                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            permissionRequestCode);
                        break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                        // Declining clears the pending pair so a later permission result cannot
                        // act on an old track.
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    }
                },
                new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                });
        } else {
            ActivityCompat.requestPermissions(this,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                permissionRequestCode);
        }
        } else {
        // A code outside 1 to 3 matches no case and does nothing, but the pending state is still
        // cleared below.
        switch (requestCode) {
            case 1:
            setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
            case 2:
            setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
            case 3:
            setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
        }
    }

    /**
     * From API 23 (M), writing system settings needs a grant made on a settings screen, which
     * Settings.System.canWrite reports. On earlier versions the check is skipped and true is
     * returned.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
        return android.provider.Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * First step when the app cannot write system settings. It keeps the request, asks the user to
     * confirm, and on OK opens ACTION_MANAGE_WRITE_SETTINGS with request code 50. onActivityResult
     * resumes with setSoundWithPermission if the permission is held afterwards; cancel or decline
     * clears the request.
     */
    private void setSoundWithSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int button) {
                    switch (button) {
                        case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the write-settings page for this app's own
                        // package rather than the list of all apps.
                        intent.setData(Uri.parse("package:com.elratix.eljocker"));
                        startActivityForResult(intent, 50);
                        break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                    });
    }

    /**
     * True when the device reports a phone type other than PHONE_TYPE_NONE. A null
     * TelephonyManager also yields true, so a missing service does not hide the ringtone option.
     */
    private boolean hasCellularRadio() {
        final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Final step once the permissions are in place: it checks the item and hands it to
     * SetRingtoneService with the playlist folder and the sound type. The checks run in order:
     * external storage mounted, playlist present, index valid, item not a live stream, and for
     * ringtones a cellular radio. A failed check shows a long toast and stops.
     */
    private void setRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
        AudioItem item = null;
        if (playlist != null) {
            // An invalid index leaves item null, which leads to the same error toast as a null
            // item.
            if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            }
            if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
            return;
            }
            if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return; // live streams can't be used as sounds
            }
            if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            return; // can't assign ringtones on devices without a phone radio
            }
            // The three extra keys must match the ones SetRingtoneService reads; changing any of
            // them here breaks the hand-off.
            final Intent ringtoneService = new Intent(this, SetRingtoneService.class);
            ringtoneService.putExtra("com.elratix.eljocker.SetRingtoneService.AUDIO_ITEM", item);
            ringtoneService.putExtra("com.elratix.eljocker.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            ringtoneService.putExtra("com.elratix.eljocker.SetRingtoneService.RINGTONE_TYPE", type);
            startService(ringtoneService);
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        } else {
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * MEDIA_MOUNTED means mounted with read and write access; a read-only mount reports
     * MEDIA_MOUNTED_READ_ONLY and counts as unavailable here.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Starts playback of one row. It marks the row current, gives the service this playlist and
     * starts it with the play action and a TRACK_INDEX extra. Nothing is sent if the adapter has
     * no item at that index or no service is connected yet. If the service is not bound, a bind is
     * requested and the UI refresh is left to onServiceConnected; otherwise the controls are
     * refreshed at once.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The item is taken from the adapter, so the index must be a row the list is currently
        // showing.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(trackIndex) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoStart(false);
            Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            service.putExtra("com.elratix.eljocker.extra.TRACK_INDEX", trackIndex);
            startService(service);
            // Setting the cached view to null makes refreshPlayerUi take the new track's title
            // from the service instead of keeping the old text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    /**
     * Returns audio_event: "Audio" lower-cased plus the suffix.
     */
    private static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Format: title, then "(artist, album, year)" with absent parts left out, then the URI for
     * streams. For example, title "Song", artist "Band" and year "1999" give "Song (Band, 1999)".
     * With no title, the URI alone is used. A non-empty result passes through listening_to.
     */
    private String describeTrack(AudioItem track) {
        String description = "";
        if (track != null) {
            final String title = track.title;
            if (title != null && title.length() > 0) {
                final String artist = track.artist, album = track.album, year = track.year;
                final boolean haveArtist = (artist != null && artist.length() > 0),
                    haveAlbum = (album != null && album.length() > 0),
                    haveYear = (year != null && year.length() > 0);
                description = title;
                // The parentheses open only when at least one of artist, album and year is
                // present, and commas go only between present parts. For example, album "A" and
                // year "1999" with no artist give "Song (A, 1999)".
                if (haveArtist || haveAlbum || haveYear) {
                    description += " (";
                    if (haveArtist) {
                        description += artist;
                        if (haveAlbum) {
                            description += ", " + album;
                        }
                        if (haveYear) {
                            description += ", " + year;
                        }
                    } else if (haveAlbum) {
                        description += album;
                        if (haveYear) {
                            description += ", " + year;
                        }
                    } else if (haveYear) {
                        description += year;
                    }
                    description += ")";
                }
                // Only remote items get their URI appended, after a space. An item without a title
                // goes to the else branch, which uses the URI whether the item is local or remote.
                if (track.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += track.uri;
                }
            } else {
                final String path = track.uri;
                if (path != null && path.length() > 0) {
                    description = track.uri;
                }
            }
        }
        // An empty description stays empty instead of becoming listening_to around nothing. The
        // share code tests for that and uses the app name instead.
        description = description.length() > 0 ? getString(R.string.listening_to, description) : "";
        return description;
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's copy, redraws the
     * indicator, stores the mode under PLAYLIST_MODE and shows message if it is not empty. SHUFFLE
     * reshuffles the activity's list right away; SEQUENTIAL only changes the mode field.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // Service holds an independent copy of the playlist
        Playlist playerList = null;
        if (audioService != null) {
            playerList = audioService.getPlaylist();
        }
        if (playerList != null) {
            playerList.shuffleMode = mode;
            // The service's list is shuffled again only when the activity has no list or the
            // service's order differs from the activity's after the shuffle above. If the service
            // already has this list's order, the shuffle above is not undone by a second one.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist == null ? true : !playerList.hasSameOrder(playlist))) {
                playerList.shuffle();
            }
        }
        updateShuffleIcon(mode);
        final SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit() writes synchronously. loadShuffleMode reads this key back, so the
                // stored value drives the icon, the menu check and the next toggle.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode for repeat. The service is told through its own
     * setRepeatMode, the activity's list has its field set directly, and the mode is stored under
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        final SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The preference file that holds PLAYLIST_MODE and REPEAT_MODE. The list position and player
     * state go to getPreferences instead, which is keyed by this activity's class.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.elratix.eljocker.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * SEQUENTIAL sets the shuffle drawable and the secondary color, SHUFFLE uses the primary
     * color, and any other enum value resets both drawable and color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
        int color = secondaryColor;
        switch (mode) {
            case SEQUENTIAL:
            button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            color = secondaryColor;
            break;
            case SHUFFLE:
            color = primaryColor;
            break;
            default:
            button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            return;
        }
        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as the default, so a fresh install starts without repeat. valueOf
     * throws IllegalArgumentException if the stored text names no RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            final String modeName = prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * The stored preference wins. The playlist's mode, then the service's, then OFF are used only
     * when loadRepeatMode returns null, which happens only when getAppPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
        if (playlist != null) {
            mode = playlist.repeatMode;
        } else if (audioService != null) {
            mode = audioService.getRepeatMode();
        } else {
            mode = Playlist.RepeatMode.OFF;
        }
        }
        return mode;
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default; as in loadRepeatMode, a stored name that
     * matches no ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            final String modeName = prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Same fallback order as getRepeatMode: preference first, then the playlist, then the service,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
        if (playlist != null) {
            mode = playlist.shuffleMode;
        } else if (audioService != null) {
            mode = audioService.getShuffleMode();
        } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        }
        return mode;
    }

    /**
     * ONE_TRACK is drawn in the primary color, ALL_TRACKS in the theme's colorPrimary and OFF in
     * the secondary. The final filter below applies the chosen color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
        int color = secondaryColor;
        switch (mode) {
            case OFF:
            repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            color = secondaryColor;
            break;
            case ONE_TRACK:
            repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            color = primaryColor;
            break;
            case ALL_TRACKS:
            repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
            break;
            default:
            repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            return;
        }
        repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows playlist in the RecyclerView, creating the adapter on first use, restores the saved
     * scroll position, and then handles a pending autoplay. Autoplay runs here only when both the
     * playlist and the service exist; otherwise the request waits for onServiceConnected.
     * autoPlayTrack is handled before pendingAutoPlay, which plays track 0.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The activity is passed as the item-click listener, the context-menu listener and the
            // context, matching the interfaces it implements; the row layout is this screen's own.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio626868));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Track requested by the launching intent
            boolean samePlaylist = false;
            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.isSame(audioService.getPlaylist());
                // Starts playback only while the service is stopped, or while it is paused on
                // another playlist. Playback already going on this playlist is left alone.
                if (audioService.isStopped() ||
                    audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                // Cleared whether or not playback started, so a launch request is acted on once.
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                samePlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Asks the playlist manager to load Audio626868_playlist.json. The MAX_AGE extra limits how
     * old the saved file may be: onCreate passes 0 while track info is showing and one day
     * otherwise. The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.elratix.eljocker.Audio626868.PlaylistManager.action.LOAD", null, this,
            Audio626868_PlaylistManager.class);
        intent.putExtra("com.elratix.eljocker.PlaylistManager.extra.FILENAME", "Audio626868_playlist.json");
        intent.putExtra("com.elratix.eljocker.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Ends a live-stream metadata query. It clears the task state, then on the handler's thread
     * closes the progress dialog, fills the info fields and opens the info dialog. With metadata,
     * the Shoutcast song title goes two lines below the item title, and status (online when status
     * is non-zero), listeners, peak, maximum and bitrate lines fill the Shoutcast section; without
     * it only title and description are shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        // Show the metadata received for the track
                        final String lineEnd = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle += lineEnd + lineEnd + metadata.getSongTitle();
                        }
                        trackInfoShoutcast = getString(metadata.status != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnd +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners,
                            metadata.uniqueListeners) + lineEnd +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineEnd +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineEnd +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        // No metadata available
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewInfoUrl(item.uri);
                }
            });
        }
    }

    // True if the URL differs from the last one whose info could not be read
    private boolean isNewInfoUrl(String url) {
        // A null URL counts as not new, so such an item goes straight to the empty-metadata view.
        return url != null && !url.equals(lastInfoHtml);
    }

    /**
     * True only when a cache service is connected, the name is not empty, and a file of that name
     * exists in the cache service's directory.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0 &&
            new File(audioCacheService.getDirectory(), path).exists();
    }

    /**
     * One Toast object is reused, so a new message replaces the text of the one on screen; null or
     * empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets primaryColor from the argument, or from the toolbar theme's text color when the
     * argument is -1, then sets secondaryColor to the theme's inactive shade of it and tints the
     * controls. If the toolbar_theme attribute resolves to 0, -1 keeps the current primary and the
     * secondary equals it. The shuffle and repeat icons get the secondary color here;
     * updateShuffleIcon and updateRepeatIcon set their per-mode colors later.
     */
    private void applyToolbarColors(int newPrimary) {
        // -1 takes the primary color from the toolbar theme
        if (newPrimary == -1) {
            int styleId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleId));
            }
        } else {
            primaryColor = newPrimary;
        }

        // Secondary color is derived from the primary color
        secondaryColor = primaryColor;
        int styleId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, styleId), primaryColor);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackNameView = (TextView)findViewById(R.id.track_title);
        if (trackNameView != null) {
            trackNameView.setTextColor(primaryColor);
        }
        // This local has the same name as the field but leaves the field unset; setCurrentTimeText
        // fills the field on first use.
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }
        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    /**
     * Hands a freshly loaded list to the service while keeping its place. The callers have already
     * set the playlist field to newList, so the test asks whether the service holds another
     * object. If that object is a different playlist by isSame, the service is left untouched; if
     * it is the same playlist, its current track is carried over to newList, which also takes the
     * service's player state.
     */
    private void applyLoadedPlaylist(Playlist newList) {
        if (audioService == null || newList == null) {
            return;
        }
        final Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.logState();
            if (!servicePlaylist.isEqualTo(playlist)) {
                if (!servicePlaylist.isSame(newList)) {
                    return; // no, not the same playlist
                }
                final int trackIndex = servicePlaylist.getCurrentIndex();
                int newIndex = trackIndex;
                // The old index is kept when it still points at the item the service is playing.
                // Otherwise newList is searched by item and then by URI. For example, if index 4
                // now holds another item, the playing item is looked up; if both searches fail,
                // newIndex is -1 and isValidIndex leaves newList's current index unchanged.
                if (trackIndex == -1 ||
                    !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                    // Track index changed, try to find current URI in new list
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        newIndex = newList.indexOf(item);
                        if (newIndex == -1) {
                            newIndex = newList.indexOfUri(item.uri);
                        }
                    } else {
                        newIndex = -1;
                    }
                }
                if (newList.isValidIndex(newIndex)) {
                    newList.setCurrentIndex(newIndex);
                }
            }
            newList.playerState = audioService.getState();
        }
        // Also reached when the service had no playlist, so a connected service with no list
        // receives this one.
        audioService.setPlaylist(newList);
        audioService.retryCount = 0;
    }

    /**
     * The playlist goes to the manager through its static setCurrentPlaylist, not as an extra; the
     * intent only names the file. PLAYLIST_SAVED arrives in PlaylistManagerReceiver afterwards.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.elratix.eljocker.Audio626868.PlaylistManager.action.SAVE", null, this,
            Audio626868_PlaylistManager.class);
        intent.putExtra("com.elratix.eljocker.PlaylistManager.extra.FILENAME", "Audio626868_playlist.json");
        Audio626868_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the packaged resource arrays through the manager. A bare list
     * with path, source, stored modes and id becomes the manager's current list, and the intent
     * names the files, titles, descriptions and types arrays and asks for a save afterwards. The
     * refresh progress started here ends on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.elratix.eljocker.Audio626868.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio626868_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio626868/playlist_1073979_834511_626868";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.id = getClass().getName();
        Audio626868_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        expandIntent.putExtra("com.elratix.eljocker.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio626868_track_files);
        expandIntent.putExtra("com.elratix.eljocker.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio626868_track_titles);
        expandIntent.putExtra("com.elratix.eljocker.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio626868_track_descriptions);
        expandIntent.putExtra("com.elratix.eljocker.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio626868_track_types);
        expandIntent.putExtra("com.elratix.eljocker.PlaylistManager.extra.FILENAME", "Audio626868_playlist.json");
        expandIntent.putExtra("com.elratix.eljocker.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Ids of the two managed dialogs used with showDialog and removeDialog: the info dialog and
     * the progress dialog shown while metadata loads.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Builds the two managed dialogs. The activity keeps a built dialog and calls onPrepareDialog
     * before each showing, so content is set there; removeDialog discards the progress dialog so
     * it is built anew next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog retVal = null;
        switch (id) {
        case DIALOG_SHOW_TRACK_INFO:
        // Inflated with no parent because the dialog provides its own container; the view is kept
        // for onPrepareDialog.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        retVal = new android.support.v7.app.AlertDialog.Builder(this).
            setTitle(R.string.track_info_dialog_title).
            setView(trackInfoView).
            setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialogInterface, int i) {
                // OK and cancel both clear showingTrackInfo, so the saved state no longer records
                // the dialog as open.
                showingTrackInfo = false;
                }
            }).
            setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialogInterface) {
                showingTrackInfo = false;
                }
            }).
            create();
        break;
        case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog dialog = new ProgressDialog(this);
        retVal = dialog;
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                // Canceling stops the running metadata task with interruption and forgets the
                // pending item; with no task running, the cancel itself closes the dialog.
                public void onCancel(DialogInterface dlog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
        break;
        default:
        retVal = super.onCreateDialog(id);
        break;
        }
        return retVal;
    }

    /**
     * Fills the info dialog from the trackInfo fields, or starts the metadata fetch for the
     * progress dialog. In the info dialog, artist, album, year, Shoutcast and description each
     * show heading, rule and text when not empty and hide all three otherwise; the title falls
     * back to track_has_no_title. The info branch runs only while showingTrackInfo is set and the
     * view exists.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_SHOW_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                        getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out; the
                            // saved offset is applied to the scroll view.
                            scrollView.post(new Runnable() {
                                @Override public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Three sources of metadata: live items use a Shoutcast query, asset items read the
            // packaged file, and any other item reads the file at its URI. Asset and file items
            // fill the dialog from their tags; live items end in
            // showTrackInfo, which closes the progress dialog.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose previous query returned nothing skips a new request and shows
                    // the empty-metadata view.
                    if (isNewInfoUrl(item.uri)) {
                        pendingTrackItem = item;
                        // CacheStatusTask performs the Shoutcast query. Its listener records a URI
                        // with no metadata in lastInfoHtml and passes the result to showTrackInfo,
                        // which closes the progress dialog.
                        CacheStatusTask shoutcastTask = new CacheStatusTask(new CacheStatusTask.Listener() {
                            @Override public void onMetadataLoaded(TrackMetadata metadata) {
                                if (metadata == null || metadata == TrackMetadata.empty()) {
                                    lastInfoHtml = item.uri;
                                }
                                showTrackInfo(item, metadata);
                            }
                        });
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] {item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                pendingTrackItem = item;
                // Shared by the asset and file tasks: it clears the task state, closes the
                // progress dialog and opens the info dialog. A null info leaves artist, album and
                // year empty while title and description come from the item.
                final InfoCallback listener = new InfoCallback() {
                    @Override public void onTrackInfo(TrackInfo info) {
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        trackInfoTitle = item.title;
                        trackInfoArtist = info != null ? info.artist : "";
                        trackInfoAlbum = info != null ? info.album : "";
                        trackInfoYear = info != null ? info.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_SHOW_TRACK_INFO);
                    }
                };
                if (item.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        final String fileName = item.uri;
                        final String folder = playlist.folder;
                        // Example: folder "music" and URI "a.mp3" open "music/a.mp3" from the
                        // assets; a null or empty folder opens "a.mp3".
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override public void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                FileMetadataTask fileTask = new FileMetadataTask(listener);
                trackInfoTask = fileTask;
                fileTask.execute(new String[] {item.uri});
                return;
            }
            // With no pending item, for example after the fetch was canceled, the progress dialog
            // is removed; posting delays that until this prepare call has returned.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to the top when nothing was saved.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the player state and current track when a playlist
     * exists, in this activity's preferences. Called from onPause and before a refresh expansion.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // Remember position
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible; 0 is stored instead so the
            // later scroll has a valid target.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
               }
            }
        }
    }

    //--- PLAYLIST CONTROLS ---

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other tap plays that row.
        if (position < 0) {
        return;
        }
        playTrackAt(position);
        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds the long-press menu for a row. Each entry's group id selects the action and its
        // item id carries the row position, which is how onContextItemSelected recovers both.
        // Track info (group 6) is added only when the item exists; groups 1 to 4 depend on the
        // show*Option switches, and the ringtone entry also needs a cellular radio.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasCellularRadio()) {
                menu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio626868_activity_title);
    }

    //--- ANDROID LIFECYCLE MANAGEMENT ---

    @Override public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The item id carries the track position, and the group id selects the action. Groups 1 to 4
     * and 6 come from onCreateItemContextMenu. An id of -1 is passed to super.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // For groups 1 to 3 the request code equals the group. The settings permission is checked
        // first, then storage, then setRingtone runs; the code comes back in onActivityResult and
        // onRequestPermissionsResult.
        switch (item.getGroupId()) {
        case 1:
        if (showRingtoneOption) {
            if (!canWriteSettings()) {
                setSoundWithSettingsPermission(1, position);
            } else {
                setSoundWithPermission(1, position);
            }
        }
        break;
        case 2:
        if (showNotificationOption) {
            if (!canWriteSettings()) {
                setSoundWithSettingsPermission(2, position);
            } else {
                setSoundWithPermission(2, position);
            }
        }
        break;
        case 3:
        if (showAlarmOption) {
            if (!canWriteSettings()) {
                setSoundWithSettingsPermission(3, position);
            } else {
                setSoundWithPermission(3, position);
            }
        }
        break;
        case 6:
        if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                pendingTrackItem = audioItem;
                // pendingTrackItem is set before showDialog because onPrepareDialog reads it to
                // start the fetch.
                showDialog(DIALOG_GETTING_TRACK_INFO);
            }
        }
        break;
        case 4:
        if (showShareOption) {
            Intent intent = null;
            String subject = "";
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    subject = describeTrack(audioItem);
                    // describeTrack wraps a non-empty text in listening_to. The app title is used
                    // when the result is empty.
                    if (subject.length() == 0) {
                        subject = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                    }
                    intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, subject);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
                startActivity(intent);
            }
        }
        break;
        default:
        // Groups that onCreateItemContextMenu does not add: 14 and 15 play the row, 16 and 17
        // pause and stop, 18 restarts, 13 cancels a download, 12 downloads, 19 deletes a download
        // and 11 downloads then plays. Any other group goes to super.
        switch(item.getGroupId()) {
        case 14:
        case 15:
            playTrackAt(position);
            getAudioEventName();
            getActivityTitleForAnalytics();
            break;
        case 16:
            // Pause and stop act only when the service holds this playlist and the track is
            // its current one.
            if (audioService != null && playlist != null &&
                playlist.isSame(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(position)) {
                audioService.retryCount = 0;
                audioService.setAutoStart(false);
                Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(service);
            }
            break;
        // Same guard as group 16, sending the stop action instead of pause.
        case 17:
            if (audioService != null && playlist != null &&
                playlist.isSame(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(position)) {
                audioService.retryCount = 0;
                audioService.setAutoStart(false);
                Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(service);
            }
            break;
        // Restarts the track from zero when the service is playing this playlist and the row
        // is its current track. In any case its
        // cache status is reset to 0 and the rows are redrawn, provided a cache service is bound.
        case 18:
            if (audioService != null && playlist != null) {
                boolean changed = false;
                if (playlist.isSame(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setFlags(playlist.getUri(position), 0);
                    }
                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setFlags(playlist.getUri(position), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        case 13:
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    // Canceling needs a connected cache service; without one nothing is sent.
                    final String uri = audioItem.uri;
                    audioCacheService.cancelDownload(uri);
                }
            }
            break;
        case 12:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                // Only remote items that are not live streams can be downloaded. With no connected
                // cache service, the DOWNLOAD action goes to AudioCacheService as an intent with
                // AUTOPLAY false.
                if (audioItem != null && audioItem.isRemote() &&
                    !audioItem.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri);
                    } else {
                        final Intent downloadIntent = new Intent("com.elratix.eljocker.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.elratix.eljocker.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.elratix.eljocker.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
            }
            break;
        case 19:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    // Deleting a download uses the connected cache service or, failing that, sends
                    // the DELETE action to AudioCacheService.
                    if (audioCacheService != null) {
                        audioCacheService.deleteDownload(audioItem.uri);
                    } else {
                        final Intent unDownloadIntent = new Intent("com.elratix.eljocker.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                        unDownloadIntent.putExtra("com.elratix.eljocker.extra.FROM_URI", audioItem.uri);
                        startService(unDownloadIntent);
                    }
                }
            }
            break;
        case 11:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isRemote() &&
                    !audioItem.type.isLiveStream()) {
                    // Download then play: a PendingIntent for AudioService's PLAY action carrying
                    // the row, the playlist id, the manager's action prefix and the title is
                    // handed to the cache service with autoplay on. A second PendingIntent, built
                    // from the manager's load intent, lets the service reload the saved playlist
                    // file. Each PendingIntent gets its own code from RequestCodes.next().
                    final int requestCode = RequestCodes.next();

                    final Playlist mPlaylist = playlist;
                    final String mTitle = audioItem.title;

                    Intent playIntent = new Intent("com.elratix.eljocker.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.elratix.eljocker.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.elratix.eljocker.extra.PLAYER_TYPE", 0);
                    if (mPlaylist != null) {
                        playIntent.putExtra("com.elratix.eljocker.extra.PLAYLIST_ID", mPlaylist.id);
                    }
                    playIntent.putExtra("com.elratix.eljocker.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio626868_PlaylistManager.getActionPrefix());
                    if (mTitle != null && !mTitle.isEmpty()) {
                        playIntent.putExtra("com.elratix.eljocker.extra.TITLE", mTitle);
                    }
                    Intent loadIntent = Audio626868_PlaylistManager.createLoadIntent(this, "Audio626868_playlist.json");
                    playIntent.putExtra("com.elratix.eljocker.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    final PendingIntent playPendingIntent =
                        PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (playPendingIntent != null) {
                        if (audioCacheService == null) { // redirect intent to cache service
                            final Intent cacheIntent = new Intent("com.elratix.eljocker.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.elratix.eljocker.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.elratix.eljocker.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.elratix.eljocker.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                        }
                        getAudioEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        // The inner switch's break leaves only the inner switch; this break ends the outer default
        // case, so the method returns true unless the inner default already returned super's
        // answer.
        break;
        }
        return true;
    }

    /**
     * Called with the colors chosen for the toolbar. A background of -1 leaves the controls'
     * background as it is; the accent goes to applyToolbarColors, where -1 means use the theme's
     * color.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int accent) {
        if (background != -1) {
            toolbarColor = background;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(accent);
    }

    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the screen and gets the playlist in one of three ways: wait for a load already
     * running in the manager, ask the manager to load the saved file when the playlist can be
     * expanded, or build it from the resource arrays and show it at once. savedState is read first
     * because the load choice and the refresh flags depend on it. Binding to the service is left
     * to onStart.
     */
    @Override public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio626868_activity_title);

        // The controls are a ViewStub replaced by the music_controls layout; setInflatedId(NO_ID)
        // lets the inflated root keep the id it has in that layout.
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null) {
            stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev;
        prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next;
        next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffleMode = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleMode != null) {
            shuffleMode.setOnClickListener(this);
        }
        ImageButton repeatMode = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatMode != null) {
            repeatMode.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appId == -1) {
            appId = AppInfo.getAppId(this);
        }
        // This local is true if the saved state had the dialog open or a fetch pending; together
        // with the field it decides below whether the playlist reload ignores the file's age.
        boolean showingTrackInfo = false;
        if (savedState != null) {
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastInfoHtml = savedState.getString("LastBad7Html");
            pendingTrackItem = savedState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenActionReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreating the activity does not
        // restart the track.
        if (intent != null && savedState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;


        // A load or expansion already running will send its result to the receiver registered in
        // onStart. Only the refresh flags are set here, and refresh progress is shown when it is
        // an expansion.
        if (Audio626868_PlaylistManager.isBusyLoading(this)) {
            if (savedState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio626868_track_types,
                    R.array.Audio626868_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio626868_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio626868_track_types,
                R.array.Audio626868_track_files);
            if (playlistExpandable) {
                needRefreshAction = true; // implies expand-able
                // Reload regardless of age while track info is being shown
                long maxAgeMillis = 0;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; 0 forces a reload whatever the
                // file's age.
                if (!this.showingTrackInfo && !showingTrackInfo) {
                    maxAgeMillis = 24 * 60 * 60 * 1000;
                }
                loadPlaylistIfStale(maxAgeMillis);
            } else {
                // Build the playlist from the resources
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio626868/playlist_1073979_834511_626868";
                // addTracks returns the expander to continue with. The built list is shown at
                // once, and the service receives it when it connects.
                playlistExpander = playlistExpander.addTracks(this,
                    R.array.Audio626868_track_files,
                    R.array.Audio626868_track_titles,
                    R.array.Audio626868_track_descriptions,
                    R.array.Audio626868_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.id = getClass().getName();
                playlist = playlistExpander.build();
                refreshList();
            }
        }

        // The hardware volume keys change the music stream's volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final Display defaultDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 takes the primary color from the toolbar theme until onToolbarSwatchReady supplies
        // one.
        applyToolbarColors(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }


    /**
     * Binds to AudioService with the START action, registers the three local receivers and
     * refreshes the controls; onStop undoes each step. The bind completes later in
     * audioConnection, so before the first connection audioService is null and this refresh shows
     * the idle state.
     */
    @Override public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested prevents a second bind while one from playTrackAt or an earlier
        // onStart is still pending.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent service = new Intent("com.elratix.eljocker.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.elratix.eljocker.extra.PLAYER_TYPE", 0);
            bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elratix.eljocker.broadcast.STATE_CHANGED");
            filter.addAction("com.elratix.eljocker.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elratix.eljocker.broadcast.POSITION_CHANGED");
            filter.addAction("com.elratix.eljocker.broadcast.TRACK_CHANGED");
            filter.addAction("com.elratix.eljocker.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elratix.eljocker.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elratix.eljocker.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elratix.eljocker.Audio626868.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elratix.eljocker.Audio626868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elratix.eljocker.Audio626868.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elratix.eljocker.Audio626868.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elratix.eljocker.Audio626868.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlayerUi();
    }

    @Override
    protected void onRestart() {
        // For an expandable playlist the manager's stored status decides: EXPANDED expands it
        // again from the resources, SAVED reloads the file if it is more than a day old, and any
        // other status leaves the list as it is.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status =
                Audio626868_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylistIfStale(maxAge);
            }
        }
    }

    /**
     * Syncs seek bar, times, title and play/pause with the service. When the service plays this
     * playlist and is prepared, duration, position and title come from it and, while playing,
     * progressUpdater is scheduled a second later; unprepared, the bar is enabled at 0. Otherwise
     * the controls reset to no_track and 0:00, the blink stops and the rows are redrawn. Without a
     * seek bar view nothing is done.
     */
    private void refreshPlayerUi() {

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when nothing useful is showing: no
                    // cached view, no status text, or the no_track placeholder.
                    if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPos = audioService.getCurrentPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        // Show start of track while the position is unknown
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // progressUpdater reschedules itself each second for as long as the
                        // service is playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Track not set, show zero seek progress
                    seekBar.setProgress(0);
                }
                // The listener is set again on every refresh. Only user drags are acted on: the
                // service seeks only while it plays this playlist, but the time label follows the
                // drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True when the service holds a playlist that isSame as this activity's; the play state is not
     * checked. The receiver, seeking, previous, next and the pause button all depend on it, so
     * playback of another list leaves these controls idle.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null &&
            playlist != null &&
            playlist.isSame(audioService.getPlaylist()));
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button is shown only while this activity's playlist is playing
        final boolean showPause = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override protected void onUserLeaveHint() {
    }

    /**
     * Saves the list position on each pause, so the next restoreListPosition finds the latest row.
     */
    @Override public void onPause() {
        super.onPause();
        saveListPosition();
        this.configChanging = false;
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

    }

    /**
     * Writes what onCreate restores: the pending fetch item, the failed stream URI, the info
     * fields and scroll offset, the refresh flags and the status text. The scroll offset is saved
     * only while the dialog shows and its view exists; otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingTrackItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        state.putString("LastBad7Html", lastInfoHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", progressWhenActionReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds, unregisters the receivers, forgets the cached views, hides the refresh progress and
     * stops the blink. Pairs step by step with onStart.
     */
    @Override public void onStop() {
        super.onStop();

        if (playlistExpandable &&
            !Audio626868_PlaylistManager.isBusySaving(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Either flag means bindService was called with audioConnection, so the connection is
        // released here before the flags are cleared.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are looked up again after the next start, and the title is then taken from
        // the service again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
        stopTitleBlink();
    }

    /**
     * Play hands the service this playlist and sends the current index, or 0 without a playlist.
     * Previous and next go to the service only while it plays this playlist; otherwise they move
     * the activity's current index and redraw the rows. Shuffle toggles between its two modes, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
            case R.id.play:
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                service.putExtra("com.elratix.eljocker.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                service.putExtra("com.elratix.eljocker.extra.PLAYER_TYPE", 0);
                startService(service);
                getAudioEventName();
                getActivityTitleForAnalytics();
            }
            break;
            case R.id.pause:
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
            break;
            case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            break;
            case R.id.prev:
            if (isPlayingPlaylist()) {
                Intent previousIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(previousIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
            case R.id.next:
            if (isPlayingPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;

            case R.id.indicator_shuffle:
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(
                    R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(
                    R.string.audio_shuffle_is_off));
            }
            break;
            case R.id.indicator_repeat:
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(
                    R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(
                    R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(
                    R.string.repeat_is_off));
                break;
            }
            break;
            }
        }
    }

    /**
     * The refresh item is kept only when needRefreshAction is set. If a refresh began before the
     * menu existed, progressWhenActionReady is set and the progress starts now that the item is
     * known.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenu) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenActionReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes before each display; OFF, and any
     * repeat value other than the two handled, checks repeat_mode_off.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
        SubMenu submenu = shuffleMode.getSubMenu();
        if (submenu != null) {
            Playlist.ShuffleMode mode = getShuffleMode();
            int id = (mode == Playlist.ShuffleMode.SEQUENTIAL ? // only two modes
                R.id.shuffle_mode_off :
                R.id.shuffle_mode_on);
            final MenuItem item = submenu.findItem(id);
            if (item != null) {
                item.setChecked(true);
            }
        }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
        SubMenu submenu = repeatMode.getSubMenu();
        if (submenu != null) {
            MenuItem item;
            int id = R.id.repeat_mode_off;
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
            case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
            case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
            }
            item = submenu.findItem(id);
            if (item != null) {
            item.setChecked(true);
            }
        }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share text: with a prepared service, its now-playing text wrapped in listening_to, plus the
     * URI for a remote item; otherwise the activity's current track through describeTrack; if
     * still empty, listening_to with the app name. Example: now playing "Song" from a remote
     * stream gives listening_to("Song"), a space and the stream URI.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        final int id = item.getItemId();
        switch (id) {
        case R.id.share:
        String subject = "";
        String title = "";
        if (audioService != null && audioService.isPrepared()) {
            title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 &&
                !(title.equals(getString(R.string.no_track)))) {
                subject = getString(R.string.listening_to, title);
            }
            // For streams, also add the URI
            AudioItem trackItem = audioService.getCurrentItem();
            if (trackItem != null && trackItem.isRemote()) {
                if (subject.length() > 0) {
                    subject += " ";
                }
                subject += trackItem.uri;
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem currentItem = playlist.getCurrentItem();
            subject = describeTrack(currentItem);
        }
        if (subject.length() == 0) {
            subject = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
        }
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, subject);
        startActivity(intent);
        break;
        case R.id.refresh:
        saveListPosition();
        expandPlaylist();
        getAudioEventName();
        getActivityTitleForAnalytics();
        break;
        case R.id.stop:
        if (audioService != null) {
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
        }
        break;
        // handled is set to false so super.onOptionsItemSelected also receives the item after the
        // mode is changed.
        case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
        case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
        case R.id.repeat_mode_off:
        // Without a playlist the repeat items change nothing and are passed to super.
        if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
            handled = false;
        }
        break;
        case R.id.repeat_mode_single:
        if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
            handled = false;
        }
        break;
        case R.id.repeat_mode_all:
        if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
            handled = false;
        }
        break;
        // Scrolls to the current row only while the service plays this playlist and is not
        // stopped; otherwise a toast says there is no current track.
        case R.id.goto_current_track:
        if (isPlayingPlaylist() && !audioService.isStopped()) {
            layoutManager.scrollToPosition(playlist.getCurrentIndex());
        } else {
            Toast.makeText(this,
                R.string.no_current_track,
                Toast.LENGTH_LONG).show();
        }
        break;
        default:
        handled = false;
        }
        return (handled ? true : super.onOptionsItemSelected(item));
    }

    private void showRefreshAction() {
        // Starts the refresh progress now, or once the menu item exists
        boolean force = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            force = false;
        }
        progressWhenActionReady = force;
    }

    /**
     * Collapses the action view and clears the deferred request, so a later onCreateOptionsMenu
     * does not start the progress again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenActionReady = false;
    }

    /**
     * statusText is updated even when the view is missing, so the text can be saved and compared
     * later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Turns AudioService broadcasts into control updates, but only while the service plays this
     * activity's playlist. STATE_CHANGED sets the buttons, the title blink and the seek bar for
     * each state and redraws the rows; POSITION_CHANGED moves the seek bar;
     * NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows the message as the title; TRACK_CHANGED
     * is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {}
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingPlaylist()) {
            return;
            }
            if ("com.elratix.eljocker.broadcast.STATE_CHANGED".equals(action)) {
            final String stateName = intent.getStringExtra("com.elratix.eljocker.extra.STATE");
            intent.getIntExtra("com.elratix.eljocker.extra.PLAYER_TYPE", 0);
            // valueOf throws NullPointerException if the STATE extra is missing and
            // IllegalArgumentException if it names no PlaybackState constant.
            final AudioService.PlaybackState state =
                AudioService.PlaybackState.valueOf(stateName);
            switch (state) {
                case Preparing:
                if (audioService != null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                updatePlayPauseButtons(true);
                stopTitleBlink();
                if (seekBar != null) {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText("0:00");
                break;
                case Stopped:
                if (seekBar == null) {
                    seekBar = (SeekBar)findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText("0:00");
                updatePlayPauseButtons(false);
                stopTitleBlink();
                // A real title is cleared, but the no_track placeholder stays.
                if (statusText != null && !statusText.equals(getString(
                    R.string.no_track))) {
                    setTrackTitle("");
                }
                break;
                case Playing:
                refreshPlayerUi();
                updatePlayPauseButtons(true);
                stopTitleBlink();
                break;
                // Paused starts the blink on the current time; Preparing, Stopped and Playing stop
                // it.
                case Paused:
                updatePlayPauseButtons(false);
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
                break;
            }
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
            }

            if ("com.elratix.eljocker.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
                final int position = intent.getIntExtra("com.elratix.eljocker.extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            }
            return;
            }

            if ("com.elratix.eljocker.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlayingText = intent.getStringExtra("com.elratix.eljocker.extra.NOW_PLAYING_TEXT");
            if (nowPlayingText != null && nowPlayingText.length() != 0) {
                // If player is stopped, show blank instead of previous song title
                if (audioService != null &&
                    audioService.getState() == AudioService.PlaybackState.Stopped
                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
            } else {
                // Missing or empty text shows the no_track placeholder.
                nowPlayingText = getString(R.string.no_track);
            }
            setTrackTitle(nowPlayingText);
            return;
            }

            if ("com.elratix.eljocker.broadcast.TRACK_CHANGED".equals(action)) {
            return;
            }

            if ("com.elratix.eljocker.broadcast.ERROR".equals(action)) {
            final String errorMessage = intent.getStringExtra("com.elratix.eljocker.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
                setTrackTitle(errorMessage);
            }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {}
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.elratix.eljocker.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.elratix.eljocker.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED adopt the manager's current list, reapply
     * the stored modes, sync the service and redraw; LOADED also saves the file and refreshes the
     * controls. NOT_LOADED starts an expansion from the resources, and EXPANDED or an
     * ERROR_EXPANDING status hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {}
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.elratix.eljocker.Audio626868.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Worked out before the field is replaced, because once it changes isSame would
            // compare the service's list with the new one. A service with no playlist also counts
            // as a match, so it receives the new list.
            boolean pendingPlayMatchesService =
                (audioService != null &&
                 (audioService.getPlaylist() == null ||
                  audioService.getPlaylist().isSame(playlist)));
            // The modes come from preferences, so the values stored with a loaded file do not
            // replace the user's current choice.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist newList = Audio626868_PlaylistManager.getCurrentPlaylist();
            if (newList != null) {
                playlist = newList;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                applyLoadedPlaylist(playlist);
                refreshList();
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
                savePlaylistFile();
                if (pendingPlayMatchesService) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                }
                refreshPlayerUi();
                // Paused on this playlist restarts the time blink, as onServiceConnected does.
                if (audioService != null &&
                    isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }
            return;
            } else if ("com.elratix.eljocker.Audio626868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved playlist could be loaded, so expand it
            expandPlaylist();
            return;
            } else if ("com.elratix.eljocker.Audio626868.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean pendingPlayMatchesService =
                (audioService != null &&
                 (audioService.getPlaylist() == null ||
                  audioService.getPlaylist().isSame(playlist)));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist newList = Audio626868_PlaylistManager.getCurrentPlaylist();
            if (newList != null) {
                playlist = newList;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                applyLoadedPlaylist(playlist);
                refreshList();
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
                if (pendingPlayMatchesService) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                }
            }
            hideRefreshAction();
            return;
            } else if ("com.elratix.eljocker.Audio626868.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            return;
            } else if ("com.elratix.eljocker.Audio626868.PlaylistManager.broadcast.ERROR".equals(action)) {
            final String statusName = intent.getStringExtra("com.elratix.eljocker.PlaylistManager.extra.STATUS");
            if (statusName != null) {
                // valueOf throws if the status name matches no PlaylistStatus constant; only
                // ERROR_EXPANDING is acted on.
                final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                switch (status) {
                case ERROR_EXPANDING:
                hideRefreshAction();
                break;
                }
            }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {}
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Brings the cache state of each playlist item in line with the
     * cached files and the current player state.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio626868 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Brings cache flags in line with the files on disk and the player. Cached items lose
            // the flag unless caching is allowed and their file is present. Downloaded items are
            // re-enabled when caching is allowed and the file is present, otherwise reset to NONE.
            // The result tells onPostExecute whether anything changed.
            boolean modified = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                final boolean cachingAllowed = CachePolicy.isCachingAllowed();
                final boolean downloadAllowed = CachePolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                boolean samePlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
                // samePlaylist is also tested wherever current is compared below, so rows of a
                // playlist the service is not playing are never given a play state.
                AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int size = activity.playlist.size();
                for (int index = 0; index < size && !isCancelled(); ++index) {
                    AudioItem item = activity.playlist.getItem(index);
                    if (item != null) {
                        String uri = item.uri;
                        boolean matches = item.isSameAs(current);
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                if (!(cachingAllowed && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.audioCacheService.setCached(uri, false);
                                    modified = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cachingAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setCached(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // A queued item is downloaded again if downloads are allowed, but only
                            // if it is downloadable and not live.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                // Restart the download of a queued item
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                (!samePlaylist || !matches)) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                modified = true;
                            }
                        }
                        if (samePlaylist && matches) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                modified = true;
                                } else {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                modified = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                }
                } else {
                // Without a service only the file checks run; play states are left as they are.
                int size = activity.playlist.size();
                for (int index = 0; index < size && !isCancelled(); ++index) {
                AudioItem item = activity.playlist.getItem(index);
                if (item != null) {
                    String uri = item.uri;
                    if (activity.audioCacheService.hasItem(uri)) {
                    CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                    if (cacheItem.cached) {
                        if (cachingAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
                            continue;
                        }
                        activity.audioCacheService.setCached(uri, false);
                        modified = true;
                    } else {
                        if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                            continue;
                        }
                        if (cachingAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
                            activity.audioCacheService.setCached(uri, true);
                        } else {
                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                        }
                        modified = true;
                    }
                    }
                }
                }
            }
            }
            return Boolean.valueOf(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object) {
            Boolean modifiedCache = (Boolean)object;
            if (!isCancelled()) {
            // Refresh cache info for each playing or buffered track
            if (modifiedCache && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            }
        }
    }

    /**
     * Receives the AudioService after bindService. It stores the service, refreshes the controls
     * and restarts the blink if paused on this playlist, then reconciles the lists: a service with
     * no list or an empty one gets this list, and an isSame service copy replaces the activity's
     * object so both share one state. A pending autoplay then starts, and the icons are redrawn
     * from the stored modes.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
        final ServiceBinder serviceBinder = (ServiceBinder)binder;
        audioService = (AudioService)serviceBinder.serviceRef.get();
        serviceBound = true;
        refreshPlayerUi();
        if (audioService != null &&
            isPlayingPlaylist() &&
            audioService.getState() == AudioService.PlaybackState.Paused) {
            if (titleBlinker != null) {
                titleBlinker.start();
            }
        }
        if (playlist != null && audioService != null) {
            // Hand this playlist to the service, or adopt the service's copy of it
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoStart(false);
            } else if (playlist.isSame(servicePlaylist)) {
                // Same playlist but different object, let's use the same instance with its state
                playlist = servicePlaylist;
                audioService.retryCount = 0;
                audioService.setAutoStart(false);
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }
            if (autoPlayTrack >= 0) {
                playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                playTrackAt(0);
                pendingAutoPlay = false;
            }
        }
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
        }
        public void onServiceDisconnected(ComponentName name) {
        // Only the bound flag drops; audioService keeps its last reference until onDestroy.
        serviceBound = false;
        }
    };

    /**
     * Stores the cache service, then merges audio_cache.dat into it before switching it to this
     * screen's own Audio626868_cache.dat, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
        final ServiceBinder serviceBinder = (ServiceBinder)binder;
        audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
        cacheBound = true;
        audioCacheService.mergeFile("audio_cache.dat");
        audioCacheService.switchToFile("Audio626868_cache.dat");
        }
        public void onServiceDisconnected(ComponentName name) {
        cacheBound = false;
        cacheCallback = null;
        }
    };

    // Blinks the current time while paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
            public void run() {
            if (currentTimeView != null) {
                // Each tick applies titleVisible and then flips it, so the current time alternates
                // between shown and hidden.
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }});

    /**
     * While currentTimeView is still null, neither the timer stop nor the visibility reset runs.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
        titleBlinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Updates the seek bar once a second while playing
    private Runnable progressUpdater = new Runnable() {
        public void run() {
        if (audioService != null) {
            if (seekBar != null) {
                int seekPos = audioService.getCurrentPosition();
                if (seekPos != -1) {
                seekBar.setProgress(seekPos);
                setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                seekBar.setProgress(seekPos);
                setCurrentTimeText("0:00");
                }
                // Stops rescheduling once the service is no longer playing; refreshPlayerUi
                // schedules it again when playback resumes.
                if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
        }
    };

    private static AndromoActivity.ParentResolver themeChecker =
        new AndromoActivity.ParentResolver();

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * 50 is the request code used when the settings screen is
     * opened. When the permission is now granted and a request is still pending, the flow goes on
     * to the storage check. Otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 50:
        if (canWriteSettings()) {
            if (permissionRequestCode != -1 &&
                pendingTrackIndex != -1) {
                setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
            }
        } else {
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
        break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Completes setSoundWithPermission: codes 1, 2 and 3 call setRingtone for the stored track
     * when the first result is granted, and a denial does nothing. The pending pair is cleared
     * afterwards in every case, including codes passed to super.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResult) {
        switch (requestCode) {
        case 1:
        if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
            setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
        case 2:
        if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
            setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
        case 3:
        if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
            setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
        default:
        super.onRequestPermissionsResult(requestCode, permission, grantResult);
        break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }
}
