/*
 * Shows a track list in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback by sending intents to AudioService, which it binds in onStart and
 * unbinds in onStop. The playlist is either built directly from resource arrays or, when
 * Playlist.isExpandable says so, obtained from Audio626869_PlaylistManager, which loads, expands
 * and saves it as a JSON file and answers with local broadcasts handled by
 * PlaylistManagerReceiver. Service state reaches the UI in three ways: AudioServiceReceiver
 * broadcasts, playbackConnection when the service binds, and progressUpdater polling once a second
 * while playing. Shuffle and repeat modes are kept in SharedPreferences and pushed to both the
 * activity's and the service's playlist. Each row's context menu can fetch track info behind a
 * progress dialog, share the track, or set it as ringtone, notification or alarm sound after a
 * write-settings and storage permission flow.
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
import android.content.res.AssetManager;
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
 * The audio activity hosts an audio player that plays audio either from online
 * sources or from files bundled with the app.
 */
public class Audio626869 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * These three codes serve two purposes: each is the requestCode given to
     * ActivityCompat.requestPermissions, and each selects which RingtoneManager type to set in
     * setSoundWithPermission and onRequestPermissionsResult. They must stay distinct from each
     * other and from 50, the code onActivityResult uses for the system write-settings screen.
     */
    private static final int REQUEST_CODE_WRITE_RINGTONE = 1;
    private static final int REQUEST_CODE_WRITE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_WRITE_ALARM_SOUND = 3;

    /**
     * Shared by every instance of the activity through the static field; isParentReachable asks it
     * about the "material" key.
     */
    private static AndromoActivity.ParentResolver sThemeChecker =
            new AndromoActivity.ParentResolver();

    private static boolean defaultFlag = true;

    /**
     * Ids for the two managed dialogs. Showing DIALOG_GETTING_TRACK_INFO makes onPrepareDialog
     * start the metadata fetch behind a spinner, and the fetch callbacks then remove it and show
     * DIALOG_TRACK_INFO with the results.
     */
    private static final int DIALOG_TRACK_INFO         = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * True while the track info dialog should be on screen. It is set just before
     * showDialog(DIALOG_TRACK_INFO) and cleared by the dialog's OK and cancel listeners. It is
     * saved across recreation, and onPrepareDialog checks it before filling the view.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched. It is non-null from the context menu's info choice
     * until the fetch finishes or is cancelled. It is saved as a parcelable, so a recreated
     * activity knows a fetch was pending and makes onCreate treat the info dialog as pending.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Inflated by onCreateDialog for DIALOG_TRACK_INFO and kept so that onPrepareDialog can fill
     * its fields and onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Text for the track info dialog, written by showTrackInfo or by the InfoCallback in
     * onPrepareDialog, and saved with the instance state so a recreated dialog shows the same
     * values. A null or empty field hides its heading, divider line and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running fetch behind the progress dialog: a CacheStatusTask, AssetTrackInfoTask or
     * FileMetadataTask. It is cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and set to null once a result is delivered.
     */
    TrackInfoTask metadataTask;
    /**
     * A uri compared by isNotLastBadUrl. A live stream whose uri equals it skips the metadata fetch
     * and is shown with no metadata.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is captured in
     * onSaveInstanceState while the dialog shows, re-applied after layout in onPrepareDialog, and
     * reset to 0 whenever a new track's info is filled in.
     */
    int trackInfoScrollY;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's playlist. onCreate builds it from resources when the playlist is not
     * expandable; otherwise it arrives from the playlist manager's broadcasts. onServiceConnected
     * may replace it with the service's own instance when the two are the same playlist.
     */
    private Playlist playlist;

    /**
     * PREFS_KEY names the shared preferences file that holds the shuffle mode under
     * PLAYLIST_MODE_KEY and the repeat mode under REPEAT_MODE_KEY, both stored as enum names.
     * LIST_INDEX_KEY instead goes to the activity's own getPreferences store, together with the
     * scroll position data.
     */
    private static final String PREFS_KEY = "com.elratix.eljocker.AudioActivity";
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Set when a refresh animation is requested before onCreateOptionsMenu has stored
     * refreshMenuItem; onCreateOptionsMenu then starts the animation. It is saved with the
     * instance state, so an expansion still running across recreation keeps its indicator.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it true only for
     * an expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * True when the playlist comes through Audio626869_PlaylistManager. It controls the reload in
     * onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private boolean configRetained;

    /**
     * Looked up from AppInfo only when still NO_ID. Its only use is fetching the app name for the
     * fallback share text.
     */
    int appId = View.NO_ID;
    private int toolbarColor;

    /**
     * The sound request and track index waiting on a permission answer from a dialog or from the
     * system settings screen; -1 means nothing is pending. Each branch that completes, denies or
     * cancels the request resets both to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * Registered with the local broadcast manager in onStart, then unregistered and nulled in
     * onStop. The null checks keep a repeated onStart from registering a second copy.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The bound playback service, taken from the binder's serviceRef in onServiceConnected and
     * cleared in onDestroy. Most controls do nothing while it is null.
     */
    private AudioService audioService;
    /**
     * When this is null, download, cancel and delete actions fall back to starting
     * AudioCacheService with an intent, or are skipped.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheCallback cacheHandle;
    /**
     * autoPlayTrack comes from the launching intent's AutoPlayTrack extra, with -1 meaning none,
     * and is read only on a fresh start. It is played once both the playlist and the service are
     * available, in refreshPlaylistView or onServiceConnected, whichever sees both first, and is
     * then reset to -1. pendingAutoPlay requests track 0 in the same way.
     */
    private boolean pendingAutoPlay;
    private int autoPlayTrack = -1;

    /**
     * The last text written to the title view. It is saved and restored so the title survives
     * recreation, and it is compared with the no_track string to decide whether service text may
     * replace it.
     */
    private String statusText;
    private Toast toast = null;

    /**
     * Colors for the control icons, both replaced by setColorTheme; the shuffle and repeat
     * indicators use inactiveColor when their mode is off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * serviceBound turns true in onServiceConnected; bindRequested marks a bindService call whose
     * connection may not have arrived yet. onStart binds only when both are false, and onStop
     * unbinds when either is true and then clears both, so only one binding is outstanding at a
     * time.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Switches for the optional context menu entries and the toolbar share action.
     * onContextItemSelected checks them again when an entry is chosen.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    /**
     * While playback is paused, the BlinkTimer runs this to toggle the elapsed-time label between
     * visible and invisible. It does nothing until currentTimeView has been looked up.
     * stopBlinking stops the timer and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                    (blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    /**
     * Created with the looper of the thread constructing the activity. It posts work that must run
     * after the current dialog callback returns, such as removing the progress dialog from inside
     * its own onPrepareDialog.
     */
    private final Handler handler = new Handler();

    /**
     * Filled with the display rotation in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Cancelled and nulled in onStop, so a background pass does not outlive the visible activity.
     */
    private CacheSyncTask cacheTask;

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isParentReachable() {
        return sThemeChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);

    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio626869_activity_title);
    }

    /**
     * A bgColor of -1 leaves the control bar background as it is. textColor goes to setColorTheme,
     * where View.NO_ID (also -1) means the color is taken from the toolbar theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicControls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        setColorTheme(textColor);
    }

    /**
     * Handles onCreate events for the activity.
     * @param savedInstanceState The last saved instance state of the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio626869_activity_title);

        // The controls are inflated from a ViewStub that carries the music_controls id. Setting
        // NO_ID as the inflated id keeps the id given in the music_controls layout on the inflated
        // root. If inflation returns null, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only if not already cached. Each one reports to onClick, which
        // dispatches on the view id.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator =
                (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Kept from any earlier value; only the NO_ID default triggers the AppInfo lookup.
        if (appId == View.NO_ID) {
            appId = AppInfo.getAppId(this);
        }

        // true if the track info dialog was showing or being prepared
        boolean trackInfoPending;
        // Restores the dialog, title and refresh state saved by onSaveInstanceState, using the
        // same keys. trackInfoPending becomes true when the info dialog was showing or a fetch was
        // under way, which later changes the max age passed to loadPlaylist.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                trackInfoPending = true;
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
                // setTrackTitle also caches the title view, so the restored status text appears
                // straight away.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Extras are read only on a fresh start, so a recreated activity does not replay the
        // auto-play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // When the playlist manager is idle, this method chooses how to get a playlist. If the
        // manager is already loading or expanding, its broadcast will deliver the playlist later,
        // so only the flags and the refresh animation are set up here.
        if (!Audio626869_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio626869_track_types,
                    R.array.Audio626869_track_files);
            // An expandable playlist is requested from the manager, which answers with
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The max age is 86,400,000 ms (24 hours), or
            // 0 when a track info dialog is being restored.
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = ((!showingTrackInfo) && (!trackInfoPending)) ?
                                     86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            }
            else {
                // Otherwise the playlist is built here on the calling thread from four parallel
                // resource arrays (files, titles, descriptions, types). It takes the saved shuffle
                // and repeat modes, uses the class name as its id, and is shown at once by
                // refreshPlaylistView.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.path = "Audio626869/playlist_1073979_834511_626869";
                Playlist.PlaylistExpander trackExpander =
                        expander.addTracks(this, R.array.Audio626869_track_files,
                            R.array.Audio626869_track_titles,
                            R.array.Audio626869_track_descriptions,
                            R.array.Audio626869_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.id = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            // A recreated activity keeps the flags it saved; only a fresh start recomputes them
            // from the resources.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio626869_track_types,
                        R.array.Audio626869_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio626869_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // View.NO_ID makes setColorTheme read the text color from the toolbar theme.
        setColorTheme(View.NO_ID);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // An indeterminate spinner shown while metadata loads. Cancelling it while a task is
            // running cancels the task, forgets the item and removes the dialog, so the next
            // showDialog builds it again and onPrepareDialog starts a new fetch.
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);

                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            // trackInfoView is stored so onPrepareDialog and onSaveInstanceState can reach its
            // children. OK and cancel only clear showingTrackInfo, so a recreated activity does
            // not reopen the dialog.
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * On returning from the background with an expandable playlist, the manager's saved status
     * decides what happens. EXPANDED starts a new expansion, SAVED reloads the file with the
     * 24-hour max age, and any other status leaves the current playlist alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio626869_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)  {
        // These keys must match the ones read in onCreate. The scroll offset is read from the live
        // dialog view only while the info dialog shows; otherwise TrackInfoScrollY is not written
        // and onCreate falls back to 0.
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The first visible row is stored on each pause so restoreScrollPosition can return to it
        // when the list is rebuilt.
        saveScrollPosition();
        configRetained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being retained across a configuration change. onPause clears
        // the flag again.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is re-read each time the activity becomes visible, so a preference
        // change made elsewhere takes effect.
        playerType = PodcastPreferences.getPlayerType(this);

        if ((!serviceBound) && (!bindRequested)) {
            bindRequested = true;
            // The START intent is bound with BIND_AUTO_CREATE, which creates the service if it is
            // not running. The connection arrives later in playbackConnection, which then syncs
            // the UI and reconciles playlists.
            Intent startIntent =
                new Intent("com.elratix.eljocker.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.elratix.eljocker.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Playback broadcasts handled by AudioServiceReceiver: state, now-playing text,
            // position, track change and errors.
            IntentFilter filter = new IntentFilter("com.elratix.eljocker.broadcast.STATE_CHANGED");
            filter.addAction("com.elratix.eljocker.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elratix.eljocker.broadcast.POSITION_CHANGED");
            filter.addAction("com.elratix.eljocker.broadcast.TRACK_CHANGED");
            filter.addAction("com.elratix.eljocker.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.elratix.eljocker.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elratix.eljocker.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Each manager broadcast action carries the Audio626869 prefix, so this receiver hears
            // only this activity's playlist manager.
            IntentFilter filter =
                    new IntentFilter("com.elratix.eljocker.Audio626869.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elratix.eljocker.Audio626869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elratix.eljocker.Audio626869.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elratix.eljocker.Audio626869.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elratix.eljocker.Audio626869.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the service connects as well, so the controls start in the idle state until
        // onServiceConnected syncs them.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved when leaving, unless the manager is already saving or
        // expanding, so two jobs on the same file do not overlap.
        if (playlistExpandable && !Audio626869_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even if only a request is outstanding, because bindService has already been
        // called. Clearing both flags lets the next onStart bind again.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached title view and seek bar are dropped; setTrackTitle and updatePlaybackUi look
        // them up again when next used.
        trackTitleView = null;
        seekBar = null;

        stopBlinking();
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancels a metadata fetch that is still running, so its callback cannot try to show
        // dialogs on a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each optional section (artist, album, year, shoutcast, description) shows its heading,
        // divider and text only when its value is non-empty, and otherwise hides all three. The
        // title is the one field that falls back to a placeholder, track_has_no_title.
        if (id == DIALOG_TRACK_INFO) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView textView;
                View heading;
                View line;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = (View) trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = (View) trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = (View) trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = (View) trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved offset is applied in a posted runnable, after the view has
                        // been laid out. It is restored only when a description is present, since
                        // that is the only branch that scrolls.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Preparing the progress dialog is what starts the fetch, so the fetch runs each time
            // showDialog is called for it, including after recreation with a restored
            // gettingTrackInfoItem.
            final AudioItem item = gettingTrackInfoItem;

            if (item != null) {
                // Live streams query the stream's metadata. A null result stores the uri in
                // lastBadHtml before the dialog is shown, and isNotLastBadUrl then sends the next
                // request for that uri straight to empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNotLastBadUrl(item.uri)) {
                        gettingTrackInfoItem = item;
                        CacheStatusTask.Listener callback = new CacheStatusTask.Listener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata metadata) {
                                if (metadata == null) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, metadata);
                            }
                        };
                        metadataTask = new CacheStatusTask(callback);
                        ((CacheStatusTask) metadataTask).execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else {
                    // Other items read tag info instead. This callback fills the dialog fields
                    // itself rather than calling showTrackInfo. It keeps the item's title and
                    // description and clears the shoutcast text; a null info leaves artist, album
                    // and year empty.
                    gettingTrackInfoItem = item;
                    InfoCallback callback = new InfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            metadataTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            trackInfoTitle = item.title;
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    // Asset items are opened relative to the playlist folder. For example, folder
                    // "songs" and uri "a.mp3" open "songs/a.mp3", while a null or empty folder
                    // opens the uri as given.
                    if (item.isAsset()) {
                        metadataTask = new AssetTrackInfoTask(callback);
                        AssetManager assetManager = getAssets();
                        try {
                            String folder = playlist.folder;
                            String path = ((folder != null) && !"".equals(folder)) ?
                                folder + "/" + item.uri : item.uri;
                            AssetFileDescriptor fileDescriptor =
                                assetManager.openFd(path);
                            ((AssetTrackInfoTask) metadataTask).execute(fileDescriptor);
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the dialog still opens with empty
                            // metadata. It is posted so it runs after onPrepareDialog returns.
                            e.printStackTrace();
                            metadataTask = null;
                            gettingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }

                        }
                    }
                    else {
                        metadataTask = new FileMetadataTask(callback);
                        ((FileMetadataTask) metadataTask).execute(item.uri);
                    }
                }
            }
            else {
                // With no item to fetch, the progress dialog removes itself in a posted runnable
                // instead of during its own preparation.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles onCreateOptionsMenu events by inflating the xml version of the
     * options menu
     * @param menu the the menu to be displayed
     * @return true if menu was successfully created, false otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, the share action is forced into the toolbar with the share icon; otherwise
        // it is removed from the menu.
        if (showShareAction) {
            MenuItem shareAction = menu.findItem(R.id.share);

            if (shareAction != null) {
                boolean showNow = true;

                shareAction.setShowAsAction((showNow) ? MenuItem.SHOW_AS_ACTION_ALWAYS :
                       MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareAction != null) {
                    shareAction.setShowAsAction((showNow) ? MenuItem.SHOW_AS_ACTION_ALWAYS :
                           MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is stored only for expandable playlists, so startRefreshAnimation can
        // expand it. If an animation was requested before the menu existed, it starts now.
        if (needRefreshAction) {
            // Store the refresh menu item for later use.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * Prepares the options menu for display. The shuffle and repeat mode
     * submenu items are checked and then the onPrepareOptionsMenu method of
     * the superclass is called.
     * @param menu the menu to be updated.
     * @return the result of the superclass's onPrepareOptionsMenu method.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;

        // Each time the menu opens, the submenu entry matching the current shuffle mode is
        // checked: SEQUENTIAL maps to shuffle_mode_off and any other mode to shuffle_mode_on.
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Starts at repeat_mode_off, so OFF and any mode not listed below check the off
                // entry.
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                item = subMenu.findItem(id);
                if (item != null) item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Loads the content ad into contentAdLayout again when the base class reports a delayed ad
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles item selection for the Options Menu. Items not handled here
     * are passed to the onOptionsItemSelected method of the superclass.
     * @param item the item selected.
     * @return true if the event was handled, false otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String message = null;

        switch (item.getItemId()) {
            // Scrolls to the playing track; with none, answers with a toast.
            case R.id.goto_current_track: {
                if (isCurrentPlaylistPlaying() && !audioService.isStopped()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                return true;
            }

            // Saves the scroll position first so the rebuilt list can return to it. The manager
            // then rebuilds the playlist, and the refresh animation runs until PLAYLIST_EXPANDED
            // or ERROR arrives.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();

                // Analytics Support
                getEventKey();
                getActivityTitleForAnalytics();

                return true;

            // Stop goes through the service's own stop action, started as a service command.
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            }

            // message is still null at this point, so menu changes show no toast, unlike the
            // indicator buttons in onClick. Shuffle changes also work without a playlist.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                break;

            // Repeat changes need a playlist; without one, the item falls through to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, message);
                    return true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                    return true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                    return true;
                }
                break;

            // The share text prefers the service's now-playing text, plus the uri for remote
            // items, when the service has a prepared track. Otherwise it describes the playlist's
            // current item, and if both yield nothing it falls back to the app name.
            case R.id.share: {
                String trackDescription = "";

                if ((audioService != null) && (audioService.isPrepared())) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0) &&
                        (!nowPlayingText.equals(getString(R.string.no_track)))) {
                        trackDescription = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (trackDescription.length() > 0) {
                            trackDescription += " ";
                        }
                        trackDescription += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();

                    trackDescription = describeTrack(audioItem);
                }

                if (trackDescription.length() == 0) {
                    trackDescription = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackDescription);

                startActivity(intent);

                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles press of a track in the playlist.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) return;

        playTrack(position);

        // Analytics Support
        getEventKey();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action and the item id carries the row position, which
        // onContextItemSelected decodes. Group 6 is track info, 1 ringtone (only with telephony),
        // 2 notification sound, 3 alarm sound and 4 share. Invalid positions get no entries at
        // all.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0,
                         R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneOption && (hasTelephony())) {
                menu.add(1, position, 0, // groupId, itemId, order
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
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position set when the menu was built; NO_ID marks an item
        // from some other menu, which goes to the superclass.
        int index = item.getItemId();

        if (index != View.NO_ID) {
            int groupId = item.getGroupId();

            switch (groupId) {
                // Sound entries need the write-settings permission first. With it, they move
                // straight to the storage-permission step. Without it, the user is sent to the
                // system settings screen and onActivityResult resumes the request.
                case 1:
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(
                                REQUEST_CODE_WRITE_RINGTONE, index);
                        }
                        else {
                            requestWriteSettingsPermission(
                                REQUEST_CODE_WRITE_RINGTONE, index);
                        }
                    }
                    break;

                case 2:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(
                                REQUEST_CODE_WRITE_NOTIFICATION_SOUND, index);
                        }
                        else {
                            requestWriteSettingsPermission(
                                REQUEST_CODE_WRITE_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;

                case 3:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(
                                REQUEST_CODE_WRITE_ALARM_SOUND, index);
                        }
                        else {
                            requestWriteSettingsPermission(
                                REQUEST_CODE_WRITE_ALARM_SOUND, index);
                        }
                    }
                    break;

                // Shares a single row, using describeTrack with the app-name fallback. A missing
                // item or playlist shows an error toast instead.
                case 4:
                    if (showShareOption) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String trackDescription = describeTrack(audioItem);

                                if (trackDescription.length() == 0) {
                                    trackDescription =
                                        getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                                }

                                intent =
                                    new Intent(android.content.Intent.ACTION_SEND);

                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Stores the item and shows the progress dialog; onPrepareDialog then starts the
                // fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            gettingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Download-and-play for a remote item that is not a live stream. A PendingIntent
                // for the service's PLAY action is built, carrying the index, playlist id, manager
                // prefix, optional title and a second PendingIntent that reloads the saved
                // playlist. It is handed to the cache service with the auto-play flag.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if ((audioItem != null) && audioItem.isRemote() &&
                            (!audioItem.type.isLiveStream())) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(), so it is not matched to an existing
                            // PendingIntent by code.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.elratix.eljocker.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.elratix.eljocker.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.elratix.eljocker.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.elratix.eljocker.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.elratix.eljocker.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio626869_PlaylistManager.getPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.elratix.eljocker.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio626869_PlaylistManager.createLoadIntent(this,
                                    "Audio626869_playlist.json");
                            playIntent.putExtra("com.elratix.eljocker.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent =
                                    PendingIntent.getService(
                                    this, requestCode, playIntent, 0);

                            if (pendingIntent != null) {
                                // A bound cache service is called directly. Otherwise an intent
                                // starts AudioCacheService with the same uri, the auto-play flag
                                // and the play PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    Intent cacheIntent = new Intent("com.elratix.eljocker.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);

                                    cacheIntent.putExtra("com.elratix.eljocker.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.elratix.eljocker.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.elratix.eljocker.extra.AUTOPLAY_INTENT", pendingIntent);

                                    startService(cacheIntent);
                                }

                                // Analytics Support
                                getEventKey();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Download without auto-play, for remote items that are not live streams.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if ((audioItem != null) && audioItem.isRemote() &&
                            (!audioItem.type.isLiveStream())) {
                            Intent intent = null;

                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            }
                            else {
                                intent = new Intent("com.elratix.eljocker.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.elratix.eljocker.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.elratix.eljocker.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; there is no intent fallback here.
                case 13:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Both groups play the row exactly as a tap on it does.
                case 14:
                case 15:
                    playTrack(index);

                    // Analytics Support
                    getEventKey();
                    getActivityTitleForAnalytics();

                    break;

                case 16: {
                    // Pause and stop (groups 16 and 17) act only when this row is the service's
                    // current track. The retry count is reset and auto-start turned off.
                    if ((audioService != null) && (playlist != null)) {
                        boolean activeTrack =
                            playlist.isSame(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);

                        if (activeTrack) {
                            audioService.retryCount = 0;
                            audioService.setAutoStart(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }

                case 17: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean activeTrack =
                            playlist.isSame(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);

                        if (activeTrack) {
                            audioService.retryCount = 0;
                            audioService.setAutoStart(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }

                // For the service's current track, this seeks to 0. In both branches, a bound
                // cache service has the track's flags set to 0 and the list is redrawn. Without a
                // cache service and with another track, nothing changes.
                case 18: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean activeTrack =
                            playlist.isSame(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                        boolean changedTracks = false;

                        if (activeTrack) {
                            audioService.retryCount = 0;
                            audioService.setAutoStart(false);

                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setFlags(
                                    playlist.getUri(index), 0);
                            }
                            changedTracks = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setFlags(
                                        playlist.getUri(index), 0);
                            changedTracks = true;
                        }

                        if (changedTracks) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the row's download, directly through a bound cache service or else with
                // a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            Intent intent = null;

                            if (audioCacheService != null) {
                                audioCacheService.deleteDownload(audioItem.uri);
                            }
                            else {
                                intent = new Intent("com.elratix.eljocker.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.elratix.eljocker.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets the playlist's current index, then asks the service to play that index. The item is
     * read through the adapter, so nothing plays before the adapter exists or while the service is
     * unbound. Before sending PLAY, the service is given this playlist and its retry count and
     * auto-start are reset.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // adapter is null if called before layout is ready -- ignore
        PlaylistAdapter adapter =
            (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(index) : null;

        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            playIntent.putExtra("com.elratix.eljocker.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Clearing the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            if (!serviceBound) {
                // if service was not running before we need to bind here to
                // start seekbar updater
                bindRequested = true;
                bindService(playIntent,
                    playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                // if service is running, update GUI for new playlist
                updatePlaybackUi();
            }
        }
    }

    /**
     * Handles onClick events of the audio player buttons and the shuffle and
     * repeat indicators.
     */
    @Override
    public void onClick(View v) {
        // Dispatches on view id; each branch returns, so at most one action runs per click.
        if (v == null) return;

        int viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Sync service's playlist to activity's playlist.
                audioService.setPlaylist(playlist);
                // The play button resets retries and plays the current index, or 0 when there is
                // no playlist. Without a service it does nothing.
                audioService.retryCount = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.elratix.eljocker.extra.TRACK_INDEX",
                    (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.elratix.eljocker.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                // Analytics Support
                getEventKey();
                getActivityTitleForAnalytics();

                return;
            }
        }
        else if (viewId == R.id.pause) {
            // Pause and stop send the service's own actions and do nothing while the service is
            // unbound.
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                    this, audioService.getClass());
                startService(pauseIntent);
            }
            return;
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
                startService(stopIntent);
            }
            return;
        }
        else if (viewId == R.id.prev) {
            // When the service holds this playlist, the service changes the track. Otherwise only
            // the playlist's current index moves, and the list is redrawn to show the new
            // selection.
            if (isCurrentPlaylistPlaying()) {
                Intent backIntent =
                    new Intent(audioService.getPrevAction(),
                    null, this, audioService.getClass());
                startService(backIntent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        else if (viewId == R.id.next) {
            // Same pattern as previous, but a local advance passes AdvanceReason.MANUAL to the
            // playlist.
            if (isCurrentPlaylistPlaying()) {
                Intent forwardIntent =
                    new Intent(audioService.getNextAction(),
                    null, this, audioService.getClass());
                startService(forwardIntent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
            return;
        }
        else if (viewId == R.id.indicator_repeat) {
            // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // the new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
            return;
        }
    }

    /**
     * Yields the string "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code selects the sound type for the track in permissionTrackIndex; a denied
        // or cancelled request sets nothing. Both pending fields are cleared afterward whatever
        // the outcome, including for codes passed to the superclass.
        switch (requestCode) {
            case REQUEST_CODE_WRITE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_CODE_WRITE_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_CODE_WRITE_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 50 is the code used when the system write-settings screen was opened. On return, the
            // permission is checked again instead of reading resultCode. If it is granted and a
            // request is pending, the request continues to the storage-permission step.
            case 50: {
                if (canWriteSettings()) {
                    if ((permissionRequestCode != -1) &&
                        (permissionTrackIndex != -1)) {
                        setSoundWithPermission(permissionRequestCode, permissionTrackIndex);
                    }
                }
                else {
                    // write settings permission denied
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of setting a sound. It records the pending request, then checks
     * WRITE_EXTERNAL_STORAGE. If granted, the sound is set at once and the pending fields are
     * cleared. If not, the user is asked, through an explanation dialog first when the platform
     * says one should be shown, and onRequestPermissionsResult finishes the job.
     */
    private void setSoundWithPermission(int requestCode, int index) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int button) {
                            switch (button) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses permissionRequestCode, set at the top of this method,
                                    // so the result maps back to the same sound type.
                                    ActivityCompat.requestPermissions(Audio626869.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequestCode = -1;
                                    permissionTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()  {
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                        }
                    });

            }
            else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        }
        else {
            switch (requestCode) {
                case REQUEST_CODE_WRITE_RINGTONE: {
                    startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_CODE_WRITE_NOTIFICATION_SOUND: {
                    startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_CODE_WRITE_ALARM_SOUND: {
                    startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the index is valid with an
     * item, the item is not a live stream, and telephony is present for ringtones. Each failure
     * shows a toast and stops. On success, SetRingtoneService receives the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void startSetRingtone(int index, int type) {
        AudioItem audioItem = null;

        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                audioItem = playlist.getItem(index);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                if ((!hasTelephony()) &&
                    (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.elratix.eljocker.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.elratix.eljocker.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                intent.putExtra("com.elratix.eljocker.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * With View.NO_ID, the active color is the toolbar theme's text color, and it keeps its
     * previous value if the theme attribute is missing. The inactive color is derived from the
     * active one through the themed context, or equals it without a toolbar theme. Buttons and
     * time labels take the active color; the shuffle and repeat indicators start with the inactive
     * one.
     */
    private void setColorTheme(int c) {
        if (c == View.NO_ID) {
            int theme = ThemeUtils.getAttributeResourceId(this,
                R.attr.toolbar_theme);

            if (theme != 0) {
                Context themed = ThemeUtils.getThemedContext(this, theme);

                c = ThemeUtils.getTextColor(themed);
                activeColor = c;
            }
        }
        else {
            activeColor = c;
        }

        inactiveColor = activeColor;

        int theme = ThemeUtils.getAttributeResourceId(this,
            R.attr.toolbar_theme);

        if (theme != 0) {
            Context themed = ThemeUtils.getThemedContext(this, theme);

            inactiveColor = ThemeUtils.getInactiveColor(themed, activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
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

    /**
     * statusText is recorded even when the view cannot be found, so onSaveInstanceState still
     * keeps the latest title.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Both time setters look their view up on first use and cache it; a missing view makes them do
     * nothing.
     */
    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Maps a RingtoneManager type to its label for toasts. Any other type throws
     * IllegalArgumentException, so callers pass only the three types used in this class.
     */
    private String getSoundTypeName(int type) {
        String soundTypeName = "";

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return soundTypeName;
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays. A template
     * playlist with the path, current modes and class-name id is placed in the manager's static
     * current-playlist slot before the service starts. The intent passes the four array ids, the
     * JSON filename and SAVE_AFTER_EXPANDING; the answer is PLAYLIST_EXPANDED or ERROR, and the
     * refresh animation runs until then.
     */
    private void expandPlaylist() {

        Intent fileIntent = new Intent(
               "com.elratix.eljocker.Audio626869.PlaylistManager.action.EXPAND",
               null, getApplicationContext(), Audio626869_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio626869/playlist_1073979_834511_626869";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        Audio626869_PlaylistManager.setCurrentPlaylist(expander.build());
        fileIntent.putExtra("com.elratix.eljocker.PlaylistManager.extra.FILES_RES_ID",
               R.array.Audio626869_track_files);
        fileIntent.putExtra("com.elratix.eljocker.PlaylistManager.extra.TITLES_RES_ID",
               R.array.Audio626869_track_titles);
        fileIntent.putExtra("com.elratix.eljocker.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
               R.array.Audio626869_track_descriptions);
        fileIntent.putExtra("com.elratix.eljocker.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio626869_track_types);
        fileIntent.putExtra("com.elratix.eljocker.PlaylistManager.extra.FILENAME",
               "Audio626869_playlist.json");
        fileIntent.putExtra("com.elratix.eljocker.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(fileIntent);

        startRefreshAnimation();
    }

    private void loadPlaylist(long maxAge) {
        // Launch the service to create a new playlist or load the playlist saved
        // in private storage
        Intent fileIntent = new Intent("com.elratix.eljocker.Audio626869.PlaylistManager.action.LOAD",
            null, this, Audio626869_PlaylistManager.class);

        // maxAge is passed in milliseconds; 86,400,000 is 24 hours. The answer comes back as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver responds to the latter by
        // expanding.
        fileIntent.putExtra("com.elratix.eljocker.PlaylistManager.extra.FILENAME", "Audio626869_playlist.json");
        fileIntent.putExtra("com.elratix.eljocker.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(fileIntent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.elratix.eljocker.Audio626869.PlaylistManager.action.SAVE",
            null, this, Audio626869_PlaylistManager.class);

        intent.putExtra("com.elratix.eljocker.PlaylistManager.extra.FILENAME", "Audio626869_playlist.json");
        // The playlist reaches the manager through its static current-playlist slot, not the
        // intent, so it has to be set before startService.
        Audio626869_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and otherwise hands it the new playlist, then scrolls to
     * the saved row. Pending auto-play runs only when the playlist and service are both present.
     * For example, with autoPlayTrack 3 and the service paused on this same playlist, nothing
     * plays, yet autoPlayTrack still becomes -1.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio626869));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // set the current selection.
        restoreScrollPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean currentPlaylistPlaying = playlist.isSame(audioService.getPlaylist());

                // Plays only when the service is stopped, or paused on another playlist, so an
                // ongoing session on this playlist is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && (!currentPlaylistPlaying))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            }
            else if (pendingAutoPlay) {
                boolean currentPlaylistPlaying = playlist.isSame(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && (!currentPlaylistPlaying))) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * The saved preference wins, then the playlist's mode, then the service's, then OFF.
     * loadSavedRepeatMode returns OFF when nothing is stored and null only when getPrefs returns
     * null, so the later fallbacks apply only in that case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Pushes the mode to the service and to the playlist, redraws the indicator, and persists the
     * enum name with commit(), which writes synchronously. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(REPEAT_MODE_KEY, repeatMode.name());
                e.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Same precedence as getRepeatMode: saved preference, then playlist, service and SEQUENTIAL,
     * with the fallbacks reached only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Turning shuffle on reshuffles the activity's playlist. It reshuffles the service's playlist
     * too, unless that one already has the same order as the activity's. Turning shuffle off only
     * sets the mode field on each playlist. The indicator, preference and toast follow as in
     * setRepeatMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String message) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
                ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist)))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                e.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Stores the first fully visible row, using 0 when the layout manager reports -1 for none.
     * Alongside it go the playlist's player state and current index, all in the activity's private
     * preferences.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putInt(LIST_INDEX_KEY, index);
                    if (playlist != null) {
                        e.putString("playerState", playlist.playerState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored row, or to row 0 when nothing was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(LIST_INDEX_KEY, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string names no constant. The default
     * is SEQUENTIAL when nothing is stored, and the result is null only without a preferences
     * object.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * SEQUENTIAL resets the shuffle drawable and tints it with the inactive color; SHUFFLE keeps
     * the current drawable and tints it with the active color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton =
            (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the active
     * color, and ALL_TRACKS the repeat icon in the theme's colorPrimary.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView =
            (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;

            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor,
                                             PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
    }

    /**
     * Returns true below API 23 (M) without checking; from M on, it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }

        return hasPermission;
    }

    /**
     * OK opens the system write-settings screen for this package with request code 50, which
     * onActivityResult handles. Cancel, any other button, or dismissing the dialog clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int button) {
                    switch (button) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.elratix.eljocker"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()  {
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
            });
    }

    /**
     * Both buttons share one listener, which tells them apart by the button argument; dismissing
     * the dialog goes to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Counts as telephony unless the manager reports PHONE_TYPE_NONE; a missing TelephonyManager
     * is treated as having telephony.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);

        return ((telephonyManager == null) ||
            (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private static boolean isExternalStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise it records
     * startProgressWhenReady so onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        boolean needsProgress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needsProgress = false;
        }
        startProgressWhenReady = needsProgress;
    }

    /**
     * Collapses the action view if present and clears the deferred start, so a later menu creation
     * does not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * True when the service is bound and, per Playlist.isSame, holds this activity's playlist,
     * whether or not it is actually playing. When false, the receiver and most controls treat the
     * service as busy with something else.
     */
    private boolean isCurrentPlaylistPlaying() {
        return ((audioService != null) && (playlist != null) &&
            playlist.isSame(audioService.getPlaylist()));
    }

    /**
     * Exactly one of the two buttons is visible: pause while playing this activity's playlist,
     * play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Looks up the seek bar again and syncs it with the service. If the service holds this
     * playlist, the bar is enabled and, once the service is prepared, gets max, position and time
     * labels; -1 from the service is shown as 0:00. Otherwise every control returns to the idle
     * no_track state and the list is redrawn.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isCurrentPlaylistPlaying())) {
                int currentSeekPos;
                String timeLabel;

                seekBar.setEnabled(true);

                // If the service is able to retrieve the current state of the player,
                // sync the activity's state with it.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when the view is not cached,
                    // nothing was shown yet, or it shows no_track, so an error message set by a
                    // broadcast is kept.
                    if ((trackTitleView == null) || (statusText == null) ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    currentSeekPos = audioService.getCurrentPosition();
                    timeLabel = "0:00";
                    if (currentSeekPos != -1) {
                        seekBar.setProgress(currentSeekPos);
                        timeLabel = TimeFormatter.format(currentSeekPos);
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(timeLabel);

                    int totalTrackTime = audioService.getDuration();
                    timeLabel = "0:00";
                    if (totalTrackTime != -1) {
                        timeLabel = TimeFormatter.format(totalTrackTime);
                    }
                    setTotalTimeText(timeLabel);

                    // poll the service while playing
                    if (audioService.isPlaying()) {
                        // Polling starts after one second; progressUpdater then reposts itself
                        // while the service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Seeks only for user drags and only while the service holds this playlist; the
                // time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        public void onProgressChanged(SeekBar seekBar,
                                                      int progress,
                                                      boolean fromUser) {
                            if (fromUser && (audioService != null)) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(
                                    TimeFormatter.format(progress));
                            }
                        }

                        public void onStartTrackingTouch(SeekBar seekBar) {}

                        public void onStopTrackingTouch(SeekBar seekBar) {}
                    });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up. After that, it stops the timer and
     * forces the label visible, so a pause blink cannot leave it hidden.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * On bind, this records the service, syncs the UI and starts blinking if this playlist is
     * paused. It then reconciles playlists: an empty or missing service playlist is replaced by
     * the activity's, and a matching one replaces the activity's, so both share one object and the
     * adapter points at it. Unlike refreshPlaylistView, pending auto-play here plays without
     * checking whether the service is stopped or paused.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // if the service was already playing we need to sync the GUI here
            // e.g. seekbar updater must be started
            updatePlaybackUi();

            if ((audioService != null) && isCurrentPlaylistPlaying() &&
                (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSame(servicePlaylist)) {
                    // Sync the service' playlist to activity's playlist
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter =
                        (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(playlist);
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // The indicators are redrawn once the service is known, since the mode fallbacks may
            // now read from it.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On bind, the cache service merges entries from audio_cache.dat and then switches to this
     * activity's own Audio626869_cache.dat file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.mergeFile("audio_cache.dat");
            audioCacheService.switchToFile("Audio626869_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Runs on the main thread through seekBar.postDelayed. It copies the service position into the
     * bar and label, with -1 shown as 0:00, then reposts itself after 1000 ms while the service
     * plays. It stops when the service is gone, when onStop clears the seek bar, or when playback
     * stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;

            if (seekBar != null) {
                int currentSeekPos = audioService.getCurrentPosition();

                if (currentSeekPos != -1) {
                    seekBar.setProgress(currentSeekPos);
                    setCurrentTimeText(TimeFormatter.format(currentSeekPos));
                }
                else {
                    seekBar.setProgress(currentSeekPos);
                    setCurrentTimeText("0:00");
                }

                // keep polling while playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Handles AudioService's local broadcasts and ignores every one of them unless the service
     * holds this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) return;

            if ("com.elratix.eljocker.broadcast.STATE_CHANGED".equals(action)) {
                String stateText =
                    intent.getStringExtra("com.elratix.eljocker.extra.STATE");
                intent.getIntExtra("com.elratix.eljocker.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or names no PlaybackState
                // constant.
                AudioService.PlaybackState state =
                    AudioService.PlaybackState.valueOf(stateText);

                // update the ui based on the current playback state
                switch (state) {
                    // Stopped resets the bar, time label and buttons and clears the title, but
                    // leaves the no_track text in place.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // clear the title unless it shows the no track message
                        if ((statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the now-playing text and the pause button, with the position
                    // reset to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // start seekbar updater
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }

                // Every state change redraws the list, so row indicators follow the playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.elratix.eljocker.broadcast.POSITION_CHANGED".equals(action)) {
                // Updates only a seek bar that already exists; a missing SEEK_POSITION extra
                // counts as 0.
                if (seekBar != null) {
                    int seekPos =
                        intent.getIntExtra("com.elratix.eljocker.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.elratix.eljocker.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String npText =
                    intent.getStringExtra("com.elratix.eljocker.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track. While the service is stopped, a non-empty text is
                // blanked unless the title already shows no_track.
                if ((npText == null) || (npText.length() == 0)) {
                    npText = getString(R.string.no_track);
                }
                else if ((audioService != null) &&
                    (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) &&
                        (!statusText.equals(getString(R.string.no_track)))) {
                        npText = "";
                    }
                }
                setTrackTitle(npText);
            }
            else if ("com.elratix.eljocker.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.elratix.eljocker.broadcast.ERROR".equals(action)) {
                // Error messages from the service replace the track title; a broadcast without a
                // message changes nothing.
                String message =
                    intent.getStringExtra("com.elratix.eljocker.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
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

            if ("com.elratix.eljocker.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.elratix.eljocker.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's record for each playlist item with the
     * files on disk and with the service's current track. It returns whether anything changed so
     * onPostExecute can redraw the list. doInBackground dereferences activity at once, so that
     * field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio626869 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean needsRefresh = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                AudioCacheService acs = activity.audioCacheService;
                // Cache and download policies are read once per pass and apply to every row.
                boolean allowCache = CachePolicy.isCachingAllowed();
                boolean allowDownload = CachePolicy.isDownloadAllowed();
                boolean isCurrentPlaylist;
                AudioItem current;
                AudioService as = activity.audioService;

                // With a bound service, the current item is the service's only when the service
                // holds this playlist; otherwise AudioItem.empty() is used for the comparison.
                if (as != null) {
                    isCurrentPlaylist = activity.playlist.isSame(as.getPlaylist());
                    current = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    for (int i = 0, n = activity.playlist.size();
                         (i < n) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String fromUri = item.uri;
                            boolean sameTrack = item.isSameAs(current);

                            if (acs.hasItem(fromUri)) {
                                CacheItem cacheItem =
                                        acs.getItem(fromUri);

                                // A cached entry is marked uncached when caching is disallowed or
                                // its file is gone. For example, fileName "t1.mp3" with no such
                                // file in getDirectory() flips cached to false and requests a
                                // refresh.
                                if (cacheItem.cached) {
                                    if (!(allowCache && (activity.audioCacheService != null) &&
                                          (cacheItem.fileName != null) &&
                                          (cacheItem.fileName.length() > 0) &&
                                        (new File(activity.audioCacheService.getDirectory(), cacheItem.fileName).exists()))) {
                                        activity.audioCacheService.setCached(fromUri, false);
                                        needsRefresh = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCache && (activity.audioCacheService != null) &&
                                       (cacheItem.fileName != null) &&
                                       (cacheItem.fileName.length() > 0) &&
                                       (new File(activity.audioCacheService.getDirectory(), cacheItem.fileName).exists())) {
                                        activity.audioCacheService.setCached(fromUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(fromUri,
                                            CacheItem.CacheState.NONE);
                                    }
                                    needsRefresh = true;
                                }

                                // QUEUED remote items that are not live streams start downloading
                                // when downloads are allowed. A PLAYING or STREAMING mark on any
                                // row other than the service's current track becomes STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (allowDownload && (cacheState ==
                                    CacheItem.CacheState.QUEUED)) {
                                    if (item.isRemote() && (!item.type.isLiveStream())) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                    (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if ((!isCurrentPlaylist) || (!sameTrack)) {
                                        activity.audioCacheService.setStatus(fromUri,
                                            CacheItem.CacheState.STOPPED);
                                        needsRefresh = true;
                                    }
                                }
                            }

                            // The current track's status then follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. Each write requests a
                            // refresh.
                            if ((isCurrentPlaylist) && sameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(fromUri,
                                            CacheItem.CacheState.STREAMING);
                                        needsRefresh = true;
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(fromUri,
                                            CacheItem.CacheState.PLAYING);
                                        needsRefresh = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(fromUri,
                                        CacheItem.CacheState.PAUSED);
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the disk checks run; playback marks are left as they
                    // are.
                    for (int i = 0, n = activity.playlist.size();
                         (i < n) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String fromUri = item.uri;

                            if (acs.hasItem(fromUri)) {
                                CacheItem cacheItem =
                                        acs.getItem(fromUri);

                                if (cacheItem.cached) {
                                    if (!(allowCache && (activity.audioCacheService != null) &&
                                          (cacheItem.fileName != null) &&
                                          (cacheItem.fileName.length() > 0) &&
                                        (new File(activity.audioCacheService.getDirectory(), cacheItem.fileName).exists()))) {
                                        activity.audioCacheService.setCached(fromUri, false);
                                        needsRefresh = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCache && (activity.audioCacheService != null) &&
                                       (cacheItem.fileName != null) &&
                                       (cacheItem.fileName.length() > 0) &&
                                       (new File(activity.audioCacheService.getDirectory(), cacheItem.fileName).exists())) {
                                        activity.audioCacheService.setCached(fromUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(fromUri,
                                            CacheItem.CacheState.NONE);
                                    }
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(needsRefresh);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread and redraws only when the pass was not cancelled, something
            // changed, and the list still exists.
            boolean optionallyRefresh = ((Boolean) result).booleanValue();

            if ((!isCancelled()) && optionallyRefresh &&
                (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter =
                    activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Handles the manager's broadcasts. A loaded or expanded playlist, when the manager has one,
     * replaces the activity's with the saved modes applied. PLAYLIST_NOT_LOADED falls back to
     * expanding, and an ERROR with ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elratix.eljocker.Audio626869.PlaylistManager.broadcast.PLAYLIST_LOADED".
                equals(action)) {
                // Determine if we are going to sync AudioService's playlist to activity's
                // playlist
                boolean replaceServicePlaylist =
                    (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                     audioService.getPlaylist().isSame(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // replaceServicePlaylist was computed above against the old playlist, before this
                // assignment. Moving it below would compare the new playlist with itself. It is
                // true when the service has no playlist or is already on this one.
                Playlist p = Audio626869_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist may already hand the new playlist to the service; the
                    // replaceServicePlaylist step below does so again when the service had none or
                    // had the old playlist.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A newly loaded playlist is written back to the file at once through
                    // savePlaylist.
                    savePlaylist();

                    if (replaceServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlaybackUi();

                    // If the service is paused on this playlist, the elapsed time starts blinking
                    // as it would after a Paused broadcast.
                    if ((audioService != null) && isCurrentPlaylistPlaying() &&
                        (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.elratix.eljocker.Audio626869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
                equals(action)) {
                // No usable saved playlist was loaded, so the playlist is rebuilt from the
                // resources instead.
                expandPlaylist();
            }
            else if ("com.elratix.eljocker.Audio626869.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
                equals(action)) {
                // Determine if we are going to sync AudioService's playlist to activity's
                // playlist
                boolean replaceServicePlaylist =
                        (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSame(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Same handling as the loaded case, except that nothing is saved here, because
                // expandPlaylist already asked the manager to save after expanding, and there is
                // no playback UI sync. The refresh animation stops even when no playlist came
                // back.
                Playlist p = Audio626869_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (replaceServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.elratix.eljocker.Audio626869.PlaylistManager.broadcast.PLAYLIST_SAVED".
                equals(action)) {
            }
            else if ("com.elratix.eljocker.Audio626869.PlaylistManager.broadcast.ERROR".
                equals(action)) {
                // valueOf throws on an unknown status name; statuses other than ERROR_EXPANDING
                // are ignored.
                String statusText =
                    intent.getStringExtra("com.elratix.eljocker.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch(status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Callers assign playlist before calling, so playlist and newPlaylist are the same object
     * here. When the service's playlist differs from it but isSame, the new current index is
     * reconciled. The service's index is kept if its item is the playing one; otherwise the
     * playing item is looked up by identity, then by uri. Example: index 4 holds another item and
     * the playing one is at 2, so 2 becomes current. If isSame fails, the method returns without
     * touching the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();

                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }

                    // determine which track should be current
                    // if the restored playlist differs from the
                    // service' playlist
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if ((newIndex == -1) ||
                        !AudioItem.areSame(servicePlaylist.getItem(newIndex),
                        audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            newIndex = newPlaylist.indexOf(current);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            newIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The new playlist takes on the service's playback state whenever the service had
                // a playlist.
                newPlaylist.playerState = audioService.getState();
            }
            // Every path that reaches this line hands newPlaylist to the service and resets its
            // retry count.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Builds "title (artist, album, year)" from the parts that are present, appends the uri for
     * remote items, and falls back to the bare uri when there is no title. Example: title "Song",
     * artist "A", album "B", remote uri u gives "Song (A, B) u" before the listening_to format is
     * applied.
     */
    private String describeTrack(AudioItem audioItem) {
        String trackDescription = "";

        if (audioItem != null) {
            String s = audioItem.title;

            if ((s != null) && (s.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));

                if (haveArtist || haveAlbum || haveYear) {
                    s = s + " (";
                    if (haveArtist) {
                        s += artist;
                        if (haveAlbum) {
                            s += ", " + album;
                        }
                        if (haveYear) {
                            s += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        s += album;
                        if (haveYear) {
                            s += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        s += year;
                    }

                    s += ")";
                }

                if (audioItem.isRemote()) {
                    if (s.length() > 0) {
                        s += " ";
                    }

                    trackDescription = s + audioItem.uri;
                }
                else {
                    trackDescription = s;
                }
            }
            else if ((audioItem.uri != null) &&
                (audioItem.uri.length() > 0)) {
                trackDescription = audioItem.uri;
            }
        }

        // A non-empty description passes through R.string.listening_to; an empty one stays
        // empty.
        trackDescription =
            (trackDescription.length() > 0) ? getString(R.string.listening_to, trackDescription) : "";

        return trackDescription;
    }

    /**
     * Clears the pending fetch at once, then on the main thread removes the progress dialog and
     * fills the dialog fields for a live stream. With real metadata, the title gains the stream's
     * song title after a blank line, and the shoutcast section lists status, listeners, peak,
     * maximum and bitrate, one per line. Otherwise only the item's title and description remain.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata data) {
        metadataTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String newline = System.getProperty("line.separator");
                    String shoutcast = "";

                    if (data != null && (data != TrackMetadata.empty())) {
                        trackInfoTitle = (data.getSongTitle().length() > 0) ?
                                         item.title + newline + newline + data.getSongTitle() :
                                         item.title;

                        // A non-zero status shows metadata_status_online and zero shows
                        // metadata_status_offline; each later part sits on its own line.
                        shoutcast =
                                getString(data.status != 0 ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline)
                                        + newline
                                        + getString(R.string.metadata_current_listeners,
                                                data.currentListeners, data.uniqueListeners)
                                        + newline
                                        + getString(R.string.metadata_peak_listeners, data.peakListeners)
                                        + newline
                                        + getString(R.string.metadata_max_listeners, data.maxListeners)
                                        + newline
                                        + getString(R.string.metadata_bitrate, data.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNotLastBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * A null uri returns false, so an item without a uri goes straight to empty metadata instead
     * of starting a fetch.
     */
    private boolean isNotLastBadUrl(String uri) {
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    /**
     * Reuses one Toast, so a new message replaces the text of the one on screen rather than
     * queueing another; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
}
