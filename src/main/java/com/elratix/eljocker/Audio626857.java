/*
 * Shows a playlist of audio tracks in a RecyclerView with a play, pause and seek control bar, and
 * drives playback by sending action intents to a bound AudioService while mirroring its state from
 * local broadcasts. The playlist is either built at once from resource arrays or loaded, expanded
 * and saved as JSON through the Audio626857_PlaylistManager service, whose replies arrive through
 * PlaylistManagerReceiver and are merged with whatever playlist the service already holds. Shuffle
 * and repeat modes are stored in shared preferences and pushed to both the activity's and the
 * service's playlist. Long-pressing a track offers ringtone, share and track-info actions:
 * ringtone setting walks through the write-settings and storage permission steps, and track info
 * runs a background lookup behind a progress dialog. Bindings and receivers are set up in onStart
 * and torn down in onStop, so each visible period gets fresh ones.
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
 * The activity is its own click listener for the control buttons and also receives row clicks and
 * context-menu requests from PlaylistAdapter, which gets this instance for both roles in
 * refreshPlaylistView.
 */
public class Audio626857 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean verbose = true;
    /**
     * One resolver is shared by all instances; isParentReachable asks it whether the "material"
     * parent can be reached.
     */
    private static AndromoActivity.ParentResolver parentChecker = new AndromoActivity.ParentResolver();

    // audio controls
    private ImageButton playButton, pauseButton;
    /**
     * Views are looked up lazily by the small setter methods and cached here; onStop nulls
     * trackTitleView and seekBar so the next lookup happens against the current layout.
     */
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private SeekBar seekBar;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
     * the instance state, restored in onCreate, and compared with the no_track string to decide
     * whether a new now-playing text may overwrite it.
     */
    private String statusText;
    private boolean retainingInstance;
    /**
     * Filled from the binder in playerConnection and cleared in onDestroy; while null, play,
     * pause, stop and the context-menu playback actions do nothing, and prev and next fall back to
     * moving only the local playlist cursor.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects. Download and delete actions call it directly when present
     * and otherwise send equivalent intents to AudioCacheService; cancelling a download and the
     * flag reset of the restart action need it to be set.
     */
    private AudioCacheService audioCacheService;
    /**
     * serviceBinding is raised before bindService so onStart does not bind twice while a
     * connection is pending; serviceBound is raised by onServiceConnected. onStop unbinds if
     * either is set and clears both.
     */
    private boolean serviceBound = false, serviceBinding = false,
            cacheBound = false;
    private int displayRotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra on a fresh start, -1
     * meaning none. Whichever of onServiceConnected or refreshPlaylistView first has both a
     * playlist and the service consumes it and resets it to -1, so it is acted on at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Requests playback of track 0 at the same two points as autoPlayTrack when no index was
     * given; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * True when the track arrays must be expanded by the playlist manager rather than built
     * directly; it decides whether onStop saves the playlist and whether onRestart reloads it, and
     * it survives recreation through the saved bundle.
     */
    private boolean playlistExpandable;
    /**
     * The refresh action from the options menu, or null before the menu exists or when the refresh
     * item was removed; the spinner helpers only touch it when it is non-null.
     */
    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady remembers a spinner request made before the menu existed, which
     * onCreateOptionsMenu then applies; needRefreshAction decides whether the refresh item stays
     * in the menu at all. Both are saved across recreation.
     */
    private boolean startProgressWhenReady, needRefreshAction;

    /**
     * Flipped on each blinker tick so the current-time view alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * One Toast is reused by showToast so rapid mode changes replace the previous message instead
     * of queueing new ones.
     */
    private Toast toast = null;

    /**
     * The receivers below are created and registered in onStart and unregistered and nulled in
     * onStop; a null field means the receiver is not registered, which is what the guards in
     * onStart test.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Cancelled and dropped in onStop so a running cache reconciliation stops once the activity is
     * no longer visible.
     */
    private CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Both colors start equal; applyThemeColors replaces them from the toolbar theme or the
     * palette swatch, and the shuffle and repeat indicators choose between them by mode.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private int toolbarColor;

    private CacheCallback pendingCacheWork;

    /**
     * The activity's playlist. onServiceConnected may replace it with the service's own instance
     * when both represent the same playlist, after which changes to its index or modes are seen by
     * both sides.
     */
    private Playlist playlist;

    /**
     * These switches gate both the context-menu entries built in onCreateItemContextMenu and their
     * handling in onContextItemSelected; shareActionEnabled decides whether the share item stays
     * in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * 0xffffffff is -1 as an int, so the check in onCreate always sees -1 and replaces this with
     * AppInfo.getAppId.
     */
    int appId = 0xffffffff;

    /**
     * Carry the context-menu group (1 ringtone, 2 notification, 3 alarm) and the track index
     * across the write-settings screen and the storage permission request; -1 in either means
     * nothing is pending, and every decline or cancel path resets both.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // track info dialog
    private View trackInfoView;
    /**
     * The track-info dialog's content is held in these fields and written to the saved bundle, so
     * dialog 2 can be refilled by onPrepareDialog after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 is up; a non-null value at save
     * time marks a lookup in progress, which onCreate answers by requesting the playlist with a
     * maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * Lookup task started in onPrepareDialog; cancelled from the progress dialog's cancel listener
     * and in onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the live stream whose metadata lookup last came back null; isNewFailure compares
     * against it so a repeated request for the same stream skips the metadata lookup.
     */
    volatile String lastFailedUrl;
    /**
     * True while the info dialog is open; both of its dismiss paths clear it, and
     * onSaveInstanceState stores it together with the dialog's scroll offset.
     */
    boolean showingTrackInfo;

    /**
     * Created with the activity, so posted runnables run on the thread that built it; the
     * track-info code posts its dialog changes through this handler.
     */
    private final Handler uiHandler = new Handler();

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the control bar and list, restores saved UI state, then obtains a playlist by one of
     * three routes: a manager load for expandable playlists, a direct build from resource arrays,
     * or waiting for a manager that is already busy. Binding to the playback service is left to
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio626857_activity_title);

        // The control bar comes from a ViewStub; with NO_ID as the inflated id, the inflated root
        // keeps the id declared in its own layout. If nothing was inflated the stub is hidden.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);
            View vsv = vs.inflate();

            if (vsv == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // The play and pause fields are normally still null here; updatePlayPauseButtons repeats
        // the same lazy lookup if they remain unset.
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

        // Previous, next, shuffle and repeat buttons are optional in the layout, so each is wired
        // only when present.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Declares that adapter changes do not alter the RecyclerView's own size, so
        // notifyDataSetChanged calls do not make it re-measure itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppInfo.getAppId(this);
        }

        // These locals shadow the field of the same name and only steer the maximum age chosen
        // below; the field itself is set from the bundle right after.
        boolean showingTrackInfo = false, gettingTrackInfo = false;
        Bundle bundle = savedInstanceState;

        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");

            this.showingTrackInfo = showingTrackInfo;

            lastFailedUrl = bundle.getString("LastBad7Html");
            // A parcelled item here means a track-info lookup was running when the state was
            // saved.
            pendingItem = bundle.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            statusText = bundle.getString("StatusText");

            // Restores the title text shown before recreation so the bar keeps it while the
            // service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // Read only on a fresh launch; after recreation the bundle is present and the extra is
        // ignored, so a rotation does not start the auto-play track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the playlist manager is loading, its broadcast will deliver the playlist, so no
        // second request is made here.
        if (!Audio626857_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio626857_track_types, R.array.Audio626857_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Passed to the manager as MAX_AGE_MILLISECS; 86400000 ms is 24 hours. When the
                // info dialog was open or its lookup running, 0 is sent instead.
                long maxAge = 86400000L;

                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0L;
                }

                loadPlaylistWithMaxAge(maxAge);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // with the stored shuffle and repeat modes and shown at once; the class name
                // serves as the playlist id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                        this);

                expander.path = "Audio626857/playlist_1073979_834511_626857";

                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Audio626857_track_files,
                        R.array.Audio626857_track_titles,
                        R.array.Audio626857_track_descriptions,
                        R.array.Audio626857_track_types);

                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = getClass().getName();

                playlist = tracks.build();

                refreshPlaylistView();
            }
        } else {
            // After recreation the bundle has already restored both flags, so they are recomputed
            // only on a fresh start; if the manager is expanding, the refresh spinner stays until
            // PLAYLIST_EXPANDED or an expansion error arrives.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio626857_track_types, R.array.Audio626857_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio626857_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, layout);

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 asks applyThemeColors to derive the active color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Sets activeColor and inactiveColor, then tints the bar: play, pause, prev, next, the title
     * and both time labels get the active color, while shuffle and repeat start with the inactive
     * one until the mode indicators recolor them. A textColor of -1 means derive from the toolbar
     * theme; since opaque white 0xFFFFFFFF is also -1 as an int, passing it takes that branch too.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = textColor;
        }

        inactiveColor = activeColor;

        // inactiveColor stays equal to activeColor unless a toolbar theme attribute exists to
        // derive it from.
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);

        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        titleView = (TextView) findViewById(R.id.time_total);

        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
    }

    /**
     * Called with the palette result; rgb -1 leaves the bar background untouched but the controls
     * are still re-tinted with the reported title color.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int titleTextColor) {
        if (rgb != -1) {
            toolbarColor = rgb;

            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);

            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(titleTextColor);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The group id picks the action and the item id carries the track index, matching how
     * onCreateItemContextMenu adds entries with add(group, index, 0, title). An item id of -1 and
     * unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int groupId = menuItem.getGroupId();
        int itemId = menuItem.getItemId();
        boolean handled = true;
        AudioItem item;

        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (groupId) {
        // Groups 1 to 3 set a ringtone, notification sound or alarm sound. On API 23 and up the
        // app first needs the write-settings grant; without it requestWriteSettingsPermission
        // stores the group and index and resumes once the settings screen returns.
        case 1:
            if (ringtoneMenuEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(1, itemId);
                } else {
                    requestWriteSettingsPermission(1, itemId);
                }
            }

            break;

        case 2:
            if (notificationMenuEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(2, itemId);
                } else {
                    requestWriteSettingsPermission(2, itemId);
                }
            }

            break;

        case 3:
            if (alarmMenuEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(3, itemId);
                } else {
                    requestWriteSettingsPermission(3, itemId);
                }
            }

            break;

        // Shares a text built from the item's tags; an empty result, such as for an item with
        // neither title nor URI, falls back to the listening_to text with the app name.
        case 4:
            if (shareMenuEnabled) {
                Intent shareIntent = null;

                if (playlist != null) {
                    item = playlist.getItem(itemId);

                    if (item != null) {
                        String shareText = buildNowPlayingText(item);

                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;

        // The item is parked in pendingItem before showDialog(3), because onPrepareDialog for the
        // progress dialog reads it to start the lookup.
        case 6:
            if (playlist != null) {
                item = playlist.getItem(itemId);

                if (item != null) {
                    pendingItem = item;
                    showDialog(3);
                }
            }

            break;

        // Download then play, for remote, non-live items only. A PLAY intent for AudioService
        // carrying the track index, playlist id, manager action prefix and title is wrapped in a
        // PendingIntent and handed to the cache service with the download request, along with a
        // second PendingIntent for the manager's LOAD of the saved playlist file.
        case 11:
            if (playlist != null) {
                item = playlist.getItem(itemId);

                if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                    String uriToDownload = item.uri;
                    // Each PendingIntent below takes its own RequestCodes.next() value as request
                    // code.
                    int requestCode = RequestCodes.next();
                    Playlist plist = playlist;
                    String title = item.title;
                    Intent serviceIntent = new Intent("com.elratix.eljocker.audio.action.PLAY",
                            null, this, AudioService.class);

                    serviceIntent.putExtra("com.elratix.eljocker.extra.TRACK_INDEX",
                            itemId);
                    serviceIntent.putExtra("com.elratix.eljocker.extra.PLAYER_TYPE",
                            0);

                    if (plist != null) {
                        serviceIntent.putExtra("com.elratix.eljocker.extra.PLAYLIST_ID",
                                plist.id);
                    }

                    serviceIntent.putExtra(
                            "com.elratix.eljocker.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio626857_PlaylistManager.getActionPrefix());

                    if (title != null && !title.isEmpty()) {
                        serviceIntent
                                .putExtra("com.elratix.eljocker.extra.TITLE", title);
                    }

                    Intent loadIntent = Audio626857_PlaylistManager.createLoadIntent(this,
                            "Audio626857_playlist.json");
                    PendingIntent plistIntent = PendingIntent.getService(this,
                            RequestCodes.next(), loadIntent, 0);

                    serviceIntent.putExtra(
                            "com.elratix.eljocker.extra.PLAYLIST_LOAD_INTENT",
                            plistIntent);

                    PendingIntent servicePendingIntent = PendingIntent
                            .getService(this, requestCode, serviceIntent, 0);

                    if (servicePendingIntent != null) {
                        // With the cache service set the download starts directly; otherwise a
                        // DOWNLOAD intent carries the same URI, the autoplay flag and the pending
                        // play intent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(uriToDownload, false, true, servicePendingIntent);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.elratix.eljocker.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            cacheIntent.putExtra(
                                    "com.elratix.eljocker.extra.FROM_URI",
                                    uriToDownload);
                            cacheIntent.putExtra(
                                    "com.elratix.eljocker.extra.AUTOPLAY", true);
                            cacheIntent
                                    .putExtra(
                                            "com.elratix.eljocker.extra.AUTOPLAY_INTENT",
                                            servicePendingIntent);
                            startService(cacheIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }

            break;

        // Download only: the same routing as the previous group, with autoplay false and no play
        // intent.
        case 12:
            if (playlist != null) {
                item = playlist.getItem(itemId);

                if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                    String uriToDownload = item.uri;
                    Intent cacheIntent = null;

                    if (audioCacheService != null) {
                        audioCacheService.download(uriToDownload);
                    } else {
                        cacheIntent = new Intent("com.elratix.eljocker.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.elratix.eljocker.extra.FROM_URI", uriToDownload);
                        cacheIntent.putExtra("com.elratix.eljocker.extra.AUTOPLAY", false);
                    }

                    if (cacheIntent != null) {
                        startService(cacheIntent);
                    }
                }
            }

            break;

        case 13:
            // Cancelling needs the bound cache service. There is no intent fallback here.
            if (playlist != null && audioCacheService != null) {
                item = playlist.getItem(itemId);

                if (item != null) {
                    audioCacheService.cancelDownload(item.uri);
                }
            }

            break;

        // Both groups start playback of the selected index through playTrackAt.
        case 14:
        case 15:
            playTrackAt(itemId);

            getEventName();
            getActivityTitleForAnalytics();

            break;

        // Pause only applies when the service holds this playlist and the selected row is its
        // current index; retryCount is reset and auto-start turned off before the pause action is
        // sent.
        case 16:
            if (audioService != null && playlist != null) {
                boolean changed = false;

                if (playlist.isSame(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    changed = true;
                }

                if (changed) {
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);

                    Intent playServiceIntent = new Intent(
                            audioService.getPauseAction(), null, this,
                            audioService.getClass());

                    startService(playServiceIntent);
                }
            }

            break;

        // Same guard as pause, but the service's stop action is sent.
        case 17:
            if (audioService != null && playlist != null) {
                boolean changed = false;

                if (playlist.isSame(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    changed = true;
                }

                if (changed) {
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);

                    Intent stopServiceIntent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());

                    startService(stopServiceIntent);
                }
            }

            break;

        // Restart: for the current track the service seeks to 0; for any track, with the cache
        // service set, its cache flags are set to 0. Either change redraws the list so the row
        // state updates.
        case 18:
            if (audioService != null && playlist != null) {
                boolean changed = false;

                if (playlist.isSame(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    changed = true;
                }

                if (changed) {
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);

                    if (audioCacheService != null) {
                        audioCacheService.setFlags(playlist.getUri(itemId), 0);
                    }

                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setFlags(playlist.getUri(itemId), 0);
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

        // Deletes the cached download of the item, directly or through a DELETE intent when the
        // cache service is not set.
        case 19:
            if (playlist != null) {
                item = playlist.getItem(itemId);

                if (item != null) {
                    String uriToDelete = item.uri;
                    Intent cacheIntent = null;

                    if (audioCacheService != null) {
                        audioCacheService.deleteDownload(uriToDelete);
                    } else {
                        cacheIntent = new Intent(
                                "com.elratix.eljocker.AudioCache.action.DELETE", null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        cacheIntent.putExtra("com.elratix.eljocker.extra.FROM_URI",
                                uriToDelete);
                    }

                    if (cacheIntent != null) {
                        startService(cacheIntent);
                    }
                }
            }

            break;

        default:
            handled = false;
        }

        if (!handled) {
            return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Records the pending group and track, then asks for confirmation; OK opens the system
     * write-settings screen for this package with request code 50, whose result onActivityResult
     * handles. Negative, any other button and cancel reset the pending pair to -1.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        permissionRequestCode = ringtoneType;
        permissionTrackIndex = trackIndex;

        DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                case DialogInterface.BUTTON_NEGATIVE:
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;

                    break;

                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS);

                    intent.setData(Uri.parse("package:com.elratix.eljocker"));
                    startActivityForResult(intent, 50);
                    break;

                default:
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;

                    break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                buttonClickListener, cancelListener);
    }

    /**
     * On return from the write-settings screen, a granted permission continues to the storage
     * permission step with the pending group and track, and a refusal clears them. Other request
     * codes pass straight to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23 there is no separate write-settings grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Builds the long-press menu for one row: track info under group 6 when the item exists, then
     * ringtone only when isCellularPhone is true, notification, alarm and share under groups 1 to
     * 4, each with the row index as item id. An invalid index leaves the menu empty.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && isCellularPhone()) {
                contextMenu.add(1, index, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                contextMenu.add(2, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                contextMenu.add(3, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                contextMenu
                .add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches the control bar buttons by view id. Play, pause and stop go to the service as
     * action intents; prev and next go to the service only when it holds this playlist and
     * otherwise move the local cursor and redraw; shuffle toggles and repeat cycles through its
     * modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent startIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    // The playlist is handed to the service first so the TRACK_INDEX extra refers
                    // to it; with no playlist, index 0 is sent.
                    int trackIndex = 0;

                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }

                    startIntent.putExtra("com.elratix.eljocker.extra.TRACK_INDEX",
                            trackIndex);
                    startIntent.putExtra("com.elratix.eljocker.extra.PLAYER_TYPE",
                            0);

                    startService(startIntent);

                    Audio626857.getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());

                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());

                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service has a different playlist loaded, prev and next only move this
                // list's selection without touching playback.
                if (isCurrentPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView
                                .getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView
                                .getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                String message = "";
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Each press advances one step: OFF becomes ONE_TRACK, ONE_TRACK becomes
                // ALL_TRACKS, ALL_TRACKS becomes OFF, each with its own toast.
                switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    message = getString(
                            R.string.repeating_current_song);

                    setRepeatMode(repeatMode, message);

                    break;

                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(
                            R.string.repeating_all_songs);

                    setRepeatMode(repeatMode, message);
                    return;

                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);

                    setRepeatMode(repeatMode, message);
                    break;
                }
            }
        }
    }

    /**
     * A running lookup is cancelled so its callback does not open dialogs on a destroyed activity;
     * the service reference is then dropped, the unbinding having happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Dialog 2 shows track info from trackInfoView, and dialog 3 is the indeterminate progress
     * shown during a lookup. Both dismiss paths of dialog 2 clear showingTrackInfo so it is not
     * reopened after recreation. Cancelling dialog 3 while a task runs cancels the task, forgets
     * the item and removes the dialog so the next request builds it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case 2:
            // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int whichButton) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    }).create();

            break;

        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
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

    /**
     * Inflates the options menu; the share item is pinned as an always-visible action or removed,
     * and the refresh item is kept only when needRefreshAction is set, in which case a spinner
     * request deferred by showRefreshSpinner is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * is shown; any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;

                switch (repeatMode) {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same layout used in onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio626857_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Lower-cases "Audio" and formats it, so the result is always "audio_event".
     */
    private static String getEventName() {
        String activityName = "Audio";
        return String.format("%s_event", activityName.toLowerCase());
    }

    /**
     * Handles the options menu; ids not handled here, and the repeat items when there is no
     * playlist, fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        int id = menuItem.getItemId();

        // Scrolls to the playing track; with none, answers with a "no current track" toast.
        if (id == R.id.goto_current_track) {
            if (isCurrentPlaylistPlaying() && !audioService.isStopped()) {
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
            }
            handled = true;
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.refresh) {
            // The list position is saved first so refreshPlaylistView can restore it once the
            // expanded playlist arrives.
            saveListState();
            expandPlaylist();

            Audio626857.getEventName();
            getActivityTitleForAnalytics();

            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(
                        audioService.getStopAction(), null, this,
                        audioService.getClass());

                startService(stopIntent);
            }

            handled = true;
        } else if (id == R.id.share) {
            // The share text comes from the service when its track is prepared: its now-playing
            // text unless empty or equal to no_track, followed by a space and the URI for remote
            // items. Without a prepared track the local current item is formatted by
            // buildNowPlayingText, and an empty result falls back to the app name.
            String shareText = "";

            if (audioService != null && audioService.isPrepared()) {
                String nowPlaying = audioService.getNowPlayingText();

                if (nowPlaying != null && nowPlaying.length() > 0
                        && !nowPlaying.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, nowPlaying);
                }

                AudioItem audioItem = audioService.getCurrentItem();

                if (audioItem != null && audioItem.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }

                    shareText += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = buildNowPlayingText(playlist.getCurrentItem());
            }

            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);

            handled = true;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Applies a repeat mode to the service and the local playlist, updates the indicator and
     * stores the enum name under REPEAT_MODE; menu callers pass a null message and get no toast.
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
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the new mode is stored before getRepeatMode next
                // reads it.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Creates the Toast once with empty text and afterwards only swaps its text, so a new message
     * replaces one still showing.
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
     * The stored preference wins. loadRepeatModePref returns OFF when nothing is stored and is
     * null only if getPrefs returned null, so the playlist and service fallbacks apply only in
     * that case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();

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
     * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the
     * active color, and ALL_TRACKS the plain icon in the theme's colorPrimary.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            int color = activeColor;

            switch (repeatMode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;

                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));

                color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);

                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor,
                        PorterDuff.Mode.SRC_IN);

                return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and the service's playlist, reshuffling when
     * shuffle is turned on. The service's playlist keeps its order when hasSameOrder matches it to
     * the local one, so a list already reordered in the first step is not shuffled a second time.
     * Turning shuffle off only changes the mode and leaves the current order. The mode is stored
     * under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
            String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = shuffleMode;

                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    boolean shufflePlaylist = true;

                    if (this.playlist != null) {
                        if (servicePlaylist.hasSameOrder(this.playlist)) {
                            shufflePlaylist = false;
                        }
                    }

                    if (shufflePlaylist) {
                        servicePlaylist.shuffle();
                    }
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

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive color; SHUFFLE keeps the current drawable
     * and uses the active color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            int color = activeColor;

            switch (shuffleMode) {
            case SEQUENTIAL:
                imageButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;

                break;
            case SHUFFLE:
                break;
            default:
                imageButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(inactiveColor,
                        PorterDuff.Mode.SRC_IN);

                return;
            }

            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Re-syncs both indicator icons with the current modes; called after the service connects and
     * after a new playlist arrives.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Same precedence as getRepeatMode: the preference, which defaults to SEQUENTIAL, then the
     * playlist, then the service.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();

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
     * Named preference file for the modes, separate from the activity-scoped preferences used by
     * saveListState.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.elratix.eljocker.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The stored string must be a ShuffleMode constant name, since valueOf throws
     * IllegalArgumentException for any other value; setShuffleMode writes name(), which keeps the
     * round trip valid.
     */
    private Playlist.ShuffleMode loadShuffleModePref() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;

        if (prefs != null) {
            String shuffleModeStr = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
        }

        return shuffleMode;
    }

    /**
     * Same round trip for RepeatMode, defaulting to OFF.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;

        if (prefs != null) {
            String repeatModeStr = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
        }

        return repeatMode;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The list position and player state are written every time the activity leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only expandable playlists are revisited after a stop: ads are refreshed, an EXPANDED status
     * triggers a fresh expansion, and a SAVED status reloads the saved file with the 24-hour
     * limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio626857_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    /**
     * Binds AudioService and registers the three receivers with LocalBroadcastManager, so they
     * only get broadcasts sent inside this process. updatePlayerControls then shows the state
     * known at this moment, and onServiceConnected refreshes it once the binding completes.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // The binding intent carries the START action and player type 0.
            Intent intent = new Intent("com.elratix.eljocker.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.elratix.eljocker.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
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
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elratix.eljocker.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.elratix.eljocker.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elratix.eljocker.Audio626857.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.elratix.eljocker.Audio626857.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elratix.eljocker.Audio626857.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elratix.eljocker.Audio626857.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elratix.eljocker.Audio626857.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlayerControls();
    }

    /**
     * Reverses onStart: saves an expandable playlist when the manager is idle, cancels the cache
     * sync, unbinds, unregisters the receivers, forgets the cached title and seek views, and stops
     * the spinner and the blink.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio626857_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A binding still in progress counts too, because bindService has already registered
        // playerConnection.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
        resetCurrentTimeBlink();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The keys must match those read in onCreate. The scroll offset is measured only while the
     * info dialog is visible; otherwise it is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }

        bundle.putString("LastBad7Html", lastFailedUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);

            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Stores the first fully visible row under listIndex in the activity-scoped preferences, along
     * with the playlist's player state and current index; restoreListScroll reads listIndex back.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // With no row fully visible, for example in an empty list, 0 is stored.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved first row, or row 0 when none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * True when the service holds a playlist that isSame with this one, whether it is playing,
     * paused or stopped; most controls use it to decide whether they act on the service or only on
     * the local list.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null
                && playlist != null
                && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Request codes 1 to 3 are the context-menu groups passed to requestPermissions and map to the
     * matching RingtoneManager type; the track comes from permissionTrackIndex. The pending pair
     * is cleared afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneForItem(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneForItem(permissionTrackIndex,
                        RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneForItem(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Second permission step for groups 1 to 3: WRITE_EXTERNAL_STORAGE. When granted the sound is
     * set at once and the pending pair cleared; otherwise the pair stays set and the permission is
     * requested, after a rationale dialog when the system asks for one, with the group as request
     * code so onRequestPermissionsResult can finish the job.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        String externalStoragePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        int permissionCheck = ContextCompat.checkSelfPermission(
                this, externalStoragePermission);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    externalStoragePermission)) {
                String fsExtPermReq = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;

                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(
                                    Audio626857.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    permissionRequestCode);
                            break;

                        default:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;

                            break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };

                showConfirmDialog(fsExtPermReq, buttonClickListener,
                        cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Group 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM.
            switch (requestCode) {
            case 1:
                setRingtoneForItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtoneForItem(trackIndex,
                        RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtoneForItem(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the button constant passed to
     * it.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener buttonClickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonClickListener).setNegativeButton(android.R.string.cancel, buttonClickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE is treated as a device
     * without a phone radio.
     */
    private boolean isCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Validates before handing the work to SetRingtoneService: external storage must be mounted,
     * the playlist and item must exist, live streams are refused, and a ringtone is refused when
     * isCellularPhone is false. The service gets the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setRingtoneForItem(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String toastString = getString(
                                R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType));
                        Toast.makeText(this, toastString, Toast.LENGTH_LONG)
                        .show();
                    } else if (!isCellularPhone()
                            && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                        .show();
                    } else {
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);

                        intent.putExtra("com.elratix.eljocker.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        intent.putExtra("com.elratix.eljocker.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.elratix.eljocker.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String toastString = getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType));
            Toast.makeText(this, toastString, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for the error toasts; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int stringId = -1;

        switch (soundType) {
        case RingtoneManager.TYPE_RINGTONE:
            stringId = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            stringId = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            stringId = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(stringId);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Runs on each showDialog. For dialog 2 it copies the track-info fields into the view, showing
     * each heading, divider and text only when its value is non-empty. For dialog 3 it starts the
     * lookup for pendingItem: stream metadata for live streams, tag reading for assets and other
     * files.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case 2:
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView
                        .findViewById(R.id.title_text);

                if (titleText != null) {
                    String title = "";

                    // An empty or missing title falls back to track_has_no_title.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }

                    titleText.setText(title);
                }

                View artistLabel = (View) trackInfoView
                        .findViewById(R.id.artist_heading);
                View artistDivider = (View) trackInfoView
                        .findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.VISIBLE);
                    }

                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.GONE);
                    }

                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumLabel = (View) trackInfoView
                        .findViewById(R.id.album_heading);
                View albumDivider = (View) trackInfoView
                        .findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView
                        .findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.VISIBLE);
                    }

                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.GONE);
                    }

                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearLabel = (View) trackInfoView
                        .findViewById(R.id.year_heading);
                View yearDivider = (View) trackInfoView
                        .findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView
                        .findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.VISIBLE);
                    }

                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.GONE);
                    }

                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastLabel = (View) trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutcastDivider = (View) trackInfoView
                        .findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.GONE);
                    }

                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descLabel = (View) trackInfoView
                        .findViewById(R.id.description_heading);
                View descDivider = (View) trackInfoView
                        .findViewById(R.id.description_line);
                TextView descText = (TextView) trackInfoView
                        .findViewById(R.id.description_text);

                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (descLabel != null) {
                        descLabel.setVisibility(View.VISIBLE);
                    }

                    if (descDivider != null) {
                        descDivider.setVisibility(View.VISIBLE);
                    }

                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);

                        // Scrolling is posted so it runs after the dialog has laid out the new
                        // text, when the saved offset can be reached.
                        final ScrollView scroll = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);

                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0,
                                            Audio626857.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descLabel != null) {
                        descLabel.setVisibility(View.GONE);
                    }

                    if (descDivider != null) {
                        descDivider.setVisibility(View.GONE);
                    }

                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }
            }

            break;

        case 3:
            if (pendingItem != null) {
                AudioItem item = pendingItem;

                // A live stream whose URI equals lastFailedUrl skips the metadata task and shows
                // the basic info at once with the empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewFailure(item.uri)) {
                        pendingItem = item;

                        MetadataCallback callback = new MetadataCallback(this,
                                item);

                        pendingTask = new CacheStatusTask(callback);
                        pendingTask.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingItem = item;

                    AssetCallback callback = new AssetCallback(this, item);

                    if (item.isAsset()) {
                        pendingTask = new AssetTrackInfoTask(callback);

                        try {
                            String assetPath = item.uri;

                            // Asset paths are relative to the playlist folder when one is set:
                            // folder "music" and uri "a.mp3" open "music/a.mp3".
                            if (playlist.folder != null
                                    && !"".equals(playlist.folder)) {
                                assetPath = playlist.folder + "/" + assetPath;
                            }

                            pendingTask.execute(new AssetFileDescriptor[] { getAssets()
                                    .openFd(assetPath) });
                        } catch (IOException ex) {
                            // If the asset cannot be opened the lookup is abandoned and the
                            // progress dialog removed through a posted runnable, so no info dialog
                            // appears.
                            ex.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new AssetErrorRunnable(this,
                                        item));
                            }
                        }
                    } else {
                        // Items that are neither live streams nor assets are read from their URI
                        // by FileMetadataTask.
                        pendingTask = new FileMetadataTask(callback);
                        pendingTask.execute(new String[] { item.uri });
                    }
                }
            } else {
                // With no pending item there is nothing to look up, so the progress dialog is
                // removed through the handler.
                if (uiHandler != null) {
                    uiHandler.post(new NoPendingItemRunnable(this));
                }
            }

            break;
        }
    }

    /**
     * Fills the dialog fields for a live stream. Real metadata, meaning anything other than null
     * or the TrackMetadata.empty() instance compared by reference, adds the song title after a
     * blank line and builds a five-line status block of online state, listeners, peak, maximum and
     * bitrate; otherwise only the item title is used. Artist, album and year are always cleared.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastText;

        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");

            // For item "Radio" and song "Tune" the title becomes "Radio", two line separators,
            // then "Tune"; an empty song title leaves just "Radio".
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + newline + newline + metadata.getSongTitle() : item.title;
            shoutcastText = getString(metadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + newline
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners,
                            metadata.uniqueListeners)
                    + newline
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + newline
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + newline
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the lookup state at once, then on the handler's thread swaps the progress dialog for
     * the info dialog, with the scroll offset reset to 0.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewFailure(item.uri);
                }
            });
        }
    }

    /**
     * Examples: title "Intro" with artist "Band" gives "Intro (Band)". Adding album "Live" gives
     * "Intro (Live, Band)". No title gives the URI alone. Web links get their URI appended after a
     * space. A non-empty result is wrapped in the listening_to string; otherwise "" is returned.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if (title == null || title.length() <= 0) {
                String uri = audioItem.uri;

                if (uri != null && uri.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            } else {
                String album = audioItem.album;
                boolean hasAlbum = album != null && album.length() > 0;
                String artist = audioItem.artist;
                boolean hasArtist = artist != null && artist.length() > 0;
                String year = audioItem.year;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasDetails = hasAlbum || hasArtist || hasYear;

                if (hasDetails) {
                    nowPlaying = title + " (";

                    if (hasAlbum) {
                        nowPlaying += album;
                    }

                    if (hasArtist) {
                        if (hasAlbum) {
                            nowPlaying += ", ";
                        }

                        nowPlaying += artist;
                    }

                    // The year comes last, after a comma when album or artist came first: album
                    // "Live", artist "Band" and year "1999" give "Intro (Live, Band, 1999)".
                    if (hasYear) {
                        if (hasAlbum || hasArtist) {
                            nowPlaying += ", ";
                        }

                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }

                if (audioItem.isRemote()) {
                    String uri = audioItem.uri;

                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }

                    nowPlaying += uri;
                }
            }
        }

        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Plays a row: moves the local cursor, fetches the item through the adapter, and only with a
     * service reference present hands over the playlist and sends PLAY with the index. The title
     * view is forgotten so the next setTrackTitle looks it up again. Without a completed binding
     * it binds with the play intent; when bound it refreshes the controls.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem = null;

        if (adapter != null) {
            audioItem = ((PlaylistAdapter) adapter)
                    .getItem(trackIndex);
        }

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoStart(false);

                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                playIntent
                .putExtra("com.elratix.eljocker.extra.TRACK_INDEX", trackIndex);

                startService(playIntent);

                trackTitleView = null;

                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playerConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerControls();
                }
            }
        }
    }

    /**
     * Row clicks from PlaylistAdapter; negative indexes are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrackAt(index);

        Audio626857.getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Pause is shown only when playing is true and the service holds this playlist; afterwards
     * exactly one of the two buttons is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }

            pauseButton.setVisibility(View.GONE);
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

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state still carries the
     * latest title.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Puts the seek bar and current time back to the start, as when playback stops.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops the blink and leaves the current time visible; nothing happens before currentTimeView
     * has been looked up.
     */
    private void resetCurrentTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only with a set cache service, a non-empty name, and an existing file of that name in
     * the cache directory.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getDirectory(), fileName).exists();
    }

    /**
     * Rebuilds the control bar from the service. When the service holds this playlist, the seek
     * bar is enabled and, for a prepared track, sized to its duration and set to its position,
     * with the title filled in when needed and progressUpdater scheduled while playing. Otherwise
     * the bar is disabled and times, title and list go back to their idle state.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The now-playing text replaces the title only when no title view is cached,
                    // no title was set, or the title is no_track, so a status such as an error
                    // message is kept while the cached view exists.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String positionText;

                    // A position of -1 from the service is shown as progress 0 and "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }

                    setCurrentTimeText(positionText);

                    int duration = audioService.getDuration();

                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Dragging seeks the service only while it holds this playlist, and the time label
                // follows the drag either way; progress set by code is ignored through the
                // fromUser check.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetCurrentTimeBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reconciles the cache records of every playlist item with the files on disk and the service's
     * playback state, on AsyncTask's background thread. A cached flag is dropped when caching is
     * not allowed or its file is gone; a DOWNLOADED record becomes cached when its file exists or
     * falls back to NONE. The result tells whether anything changed, and onPostExecute then
     * redraws the list. The loops stop early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio626857 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null
                    && activity.audioCacheService != null) {
                boolean cachingAllowed = CachePolicy.isCachingAllowed();
                boolean autoDownloadQueue = CachePolicy.isDownloadAllowed();

                // With a service present, queued items may be downloaded, stale PLAYING or
                // STREAMING marks on items other than the current one become STOPPED, and the
                // current item's state is set from the service.
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist
                            .isSame(activity.audioService.getPlaylist());
                    // When the service plays another playlist, items are compared with
                    // AudioItem.empty() rather than a service item, and the current-item branch
                    // below also requires samePlaylist.
                    AudioItem currAudioItem = samePlaylist ? activity.audioService
                            .getCurrentItem() : AudioItem.empty();
                    int playlistCount = activity.playlist.size();

                    for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String uriString = audioItem.uri;
                            boolean itemIsCurrent = audioItem.isSameAs(currAudioItem);

                            if (activity.audioCacheService.hasItem(uriString)) {
                                // check if file exists and is downloaded
                                CacheItem cacheItem = activity.audioCacheService
                                        .getItem(uriString);

                                if (cacheItem.cached) {
                                    // The cached flag is kept only when caching is allowed and the
                                    // file exists; caching disabled with the file still present
                                    // clears it too.
                                    if (!(cachingAllowed
                                            && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setCached(uriString, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingAllowed
                                            && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(uriString, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uriString,
                                                CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued remote, non-live items are downloaded only when
                                // CachePolicy allows it.
                                if (autoDownloadQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!samePlaylist || !itemIsCurrent) {
                                        activity.audioCacheService.setStatus(uriString,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Marks the current item STREAMING or PLAYING while playing and PAUSED
                            // while paused; in any other service state its record is left as it
                            // is.
                            if (samePlaylist && itemIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uriString,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uriString,
                                                CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uriString,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the cached and DOWNLOADED checks run; continue skips
                    // items whose record already matches, so changed is not raised for them.
                    int playlistCount = activity.playlist.size();

                    for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String uriString = audioItem.uri;

                            if (activity.audioCacheService.hasItem(uriString)) {
                                // check if file exists and is downloaded
                                CacheItem cacheItem = activity.audioCacheService
                                        .getItem(uriString);

                                if (cacheItem.cached) {
                                    if (cachingAllowed
                                            && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setCached(uriString, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cachingAllowed
                                            && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(uriString, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uriString,
                                                CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean on every path, so the cast holds.
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView
                            .getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * On connect, takes the AudioService from the binder and reconciles playlists: if the service
     * holds a non-empty playlist that isSame with ours, the activity and adapter adopt the
     * service's instance; otherwise ours is given to the service. A pending auto-play then runs,
     * and the mode indicators are refreshed.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;

            audioService = (AudioService) b.serviceRef.get();
            serviceBound = true;

            updatePlayerControls();

            // A paused service holding this playlist starts the current-time blink right after
            // reconnecting.
            boolean wasPaused = audioService != null
                    && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused;

            if (wasPaused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio626857.this.playlist.isSame(servicePlaylist)) {
                        Audio626857.this.playlist = servicePlaylist;

                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                                .getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(Audio626857.this.playlist);

                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                }

                // autoPlayTrack takes precedence over autoPlayPending; both are cleared after
                // playing, so refreshPlaylistView later finds nothing left to start.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);

                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service first merges the records of "audio_cache.dat" and then switches
     * to this activity's own file; a disconnect also drops any pending cache work.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;

            audioCacheService = (AudioCacheService) b.serviceRef.get();
            cacheBound = true;
            audioCacheService.mergeFile("audio_cache.dat");
            audioCacheService.switchToFile("Audio626857_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingCacheWork = null;
        }
    };

    /**
     * Each tick toggles the current-time view between visible and invisible, producing the paused
     * blink; resetCurrentTimeBlink stops it and restores visibility.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    // refreshes the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Rescheduling stops once the service no longer reports playing, so the loop
                    // ends on pause or stop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Applies service broadcasts to the control bar, but only while the service holds this
     * playlist. STATE_CHANGED switches on the state name, whose valueOf throws for a missing or
     * unknown name; each state updates buttons, progress and blink, and the list is then redrawn
     * so row states follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.elratix.eljocker.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent
                        .getStringExtra("com.elratix.eljocker.extra.STATE");

                intent.getIntExtra("com.elratix.eljocker.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateString)) {
                // Preparing shows the pause button and clears the time ahead of playback, Playing
                // runs a full updatePlayerControls to size the seek bar, and Paused shows play and
                // starts the blink.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);
                    resetCurrentTimeBlink();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");

                    break;
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    resetCurrentTimeBlink();

                    // When stopping, a real track title is cleared to ""; the no_track text is
                    // left as it is.
                    if (statusText != null
                            && !statusText
                            .equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }

                    break;
                case Playing:
                    updatePlayerControls();
                    updatePlayPauseButtons(true);
                    resetCurrentTimeBlink();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();

                    break;

                default:
                    break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.elratix.eljocker.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the bar and label to the reported position, 0 when the extra is absent.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.elratix.eljocker.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.elratix.eljocker.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String nowPlayingText = intent
                        .getStringExtra("com.elratix.eljocker.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track; a non-empty text is blanked while the service is
                // stopped and a title other than no_track is shown, matching the Stopped handling.
                // For example, a stopped service sending "Song" while the bar reads "Song" sets
                // "".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText
                            .equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.elratix.eljocker.broadcast.TRACK_CHANGED"
                    .equals(action)) {
            } else if ("com.elratix.eljocker.broadcast.ERROR".equals(action)) {
                String errorMessage = intent
                        .getStringExtra("com.elratix.eljocker.extra.ERROR_MESSAGE");

                // Service errors replace the title text with their message.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Listens for the ringtone service's result actions; both branches are empty, so neither
     * result changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elratix.eljocker.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.elratix.eljocker.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED replace the playlist with the
     * manager's current one, carry over the stored modes, merge it with the service's playlist and
     * redraw; LOADED also saves it. NOT_LOADED falls back to expansion from the resource arrays,
     * and EXPANDED or an ERROR_EXPANDING status hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elratix.eljocker.Audio626857.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, since isSame compares the
                // service's list with the old playlist: the service takes the new one when it has
                // none or holds the old one.
                boolean serviceTakesNew = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSame(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist tempPlaylist = Audio626857_PlaylistManager.getCurrentPlaylist();

                if (tempPlaylist != null) {
                    playlist = tempPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateModeIndicators();
                    // Written back to the JSON file right after a load.
                    savePlaylist();

                    if (serviceTakesNew) {
                        audioService.setPlaylist(playlist);

                        audioService.retryCount = 0;
                    }

                    updatePlayerControls();

                    boolean wasPaused = audioService != null
                            && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused;
                    if (wasPaused) {
                        startBlinking();
                    }
                }
            } else if ("com.elratix.eljocker.Audio626857.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.elratix.eljocker.Audio626857.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean serviceTakesNew = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSame(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist tempPlaylist = Audio626857_PlaylistManager.getCurrentPlaylist();

                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateModeIndicators();

                    if (serviceTakesNew) {
                        audioService.setPlaylist(playlist);

                        audioService.retryCount = 0;
                    }
                }

                hideRefreshSpinner();
            } else if ("com.elratix.eljocker.Audio626857.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.elratix.eljocker.Audio626857.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent
                        .getStringExtra("com.elratix.eljocker.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // Only ERROR_EXPANDING acts; valueOf throws for a status name that is not a
                    // PlaylistStatus constant.
                    switch (PlaylistStatus.valueOf(status)) {
                    case ERROR_EXPANDING:
                        hideRefreshSpinner();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Receives the live-stream metadata result and hands it to showTrackInfo; null metadata ends
     * in fillTrackInfo's fallback, which shows only the title and description.
     */
    private static class MetadataCallback implements CacheStatusTask.Listener {
        private final Audio626857 activity;
        private final AudioItem item;

        MetadataCallback(Audio626857 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onMetadataLoaded(TrackMetadata metadata) {
            if (metadata == null) {
                // remember the stream so the next request shows the basic info right away
                activity.lastFailedUrl = item.uri;
            }

            activity.showTrackInfo(item, metadata);
        }
    }

    /**
     * Fills the dialog fields from tag data read from an asset or file and shows dialog 2
     * directly. A missing or empty tag title falls back to the item title, and null info gives
     * empty album, artist and year.
     */
    private static class AssetCallback implements InfoCallback {
        private final Audio626857 activity;
        private final AudioItem item;

        AssetCallback(Audio626857 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            activity.pendingTask = null;
            activity.pendingItem = null;
            activity.removeDialog(3);

            String title = info != null ? info.title : null;

            activity.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
            activity.trackInfoAlbum = info != null ? info.album : "";
            activity.trackInfoArtist = info != null ? info.artist : "";
            activity.trackInfoYear = info != null ? info.year : "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    /**
     * Removes the progress dialog after an asset could not be opened.
     */
    private static class AssetErrorRunnable implements Runnable {
        private final Audio626857 activity;
        private final AudioItem item;

        AssetErrorRunnable(Audio626857 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            activity.removeDialog(3);
        }
    }

    /**
     * Removes the progress dialog when there is no item to look up.
     */
    private static class NoPendingItemRunnable implements Runnable {
        private final Audio626857 activity;

        NoPendingItemRunnable(Audio626857 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(3);
        }
    }

    /**
     * Starts an expansion of the resource-array playlist by the manager. A playlist built by the
     * expander with the fixed path, stored modes and class name as id is set as the manager's
     * current playlist before the EXPAND intent is sent with the four array ids, the JSON file
     * name and a save-after flag. The spinner stays until PLAYLIST_EXPANDED or ERROR_EXPANDING
     * arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.elratix.eljocker.Audio626857.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio626857_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                this);

        expander.path = "Audio626857/playlist_1073979_834511_626857";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();

        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio626857_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra(
                "com.elratix.eljocker.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio626857_track_files);
        expandIntent.putExtra(
                "com.elratix.eljocker.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio626857_track_titles);
        expandIntent.putExtra(
                "com.elratix.eljocker.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio626857_track_descriptions);
        expandIntent.putExtra(
                "com.elratix.eljocker.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio626857_track_types);
        expandIntent
        .putExtra("com.elratix.eljocker.PlaylistManager.extra.FILENAME",
                "Audio626857_playlist.json");
        expandIntent.putExtra(
                "com.elratix.eljocker.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(expandIntent);
        showRefreshSpinner();
    }

    /**
     * Asks the manager to load the saved JSON playlist with the given maximum age in milliseconds;
     * PlaylistManagerReceiver handles the LOADED or NOT_LOADED reply.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent loadIntent = new Intent("com.elratix.eljocker.Audio626857.PlaylistManager.action.LOAD", null, this,
                Audio626857_PlaylistManager.class);

        loadIntent.putExtra("com.elratix.eljocker.PlaylistManager.extra.FILENAME",
                "Audio626857_playlist.json");
        loadIntent
        .putExtra(
                "com.elratix.eljocker.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);

        startService(loadIntent);
    }

    /**
     * The manager saves the playlist passed through setCurrentPlaylist, so it is handed over before the
     * save starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.elratix.eljocker.Audio626857.PlaylistManager.action.SAVE", null, this,
                Audio626857_PlaylistManager.class);

        saveIntent.putExtra("com.elratix.eljocker.PlaylistManager.extra.FILENAME",
                "Audio626857_playlist.json");

        Audio626857_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Expands the refresh action view as a spinner when the menu item exists; otherwise remembers
     * the request for onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner if it is shown and cancels any deferred request.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * True only for a non-null URL different from lastFailedUrl: with lastFailedUrl "a", the URL
     * "a" gives false, "b" gives true, and null gives false.
     */
    private boolean isNewFailure(String url) {
        boolean isNew = false;

        if (url != null) {
            isNew = !url.equals(lastFailedUrl);
        }

        return isNew;
    }

    /**
     * Installs the playlist in the list, creating the PlaylistAdapter on first use with this
     * activity as both listeners, restores the saved scroll position and then consumes a pending
     * auto-play. Auto-play starts only when the service is stopped or paused on a different
     * playlist, so a playing track or one paused on this playlist is left alone; the request is
     * dropped either way. For example, autoPlayTrack 2 with the service paused on this playlist
     * plays nothing and resets to -1.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio626857);

            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;

            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Both callers pass the playlist field, so the parameter and this.playlist are the same
     * object. If the service's playlist differs from it and is a different playlist altogether,
     * the service is left untouched. Otherwise the service's current track is located in the new
     * list, by the service's index when that still points at the current item, else by item and
     * then by URI, and made current; the player state is copied and the new list handed to the
     * service.
     */
    private void mergeServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.logState();

                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSame(playlist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // For instance, if service index 5 now holds a different item after a reorder
                    // and the current item sits at 3 in the new list, index 3 becomes current.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);

                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                playlist.playerState = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
        }
    }
}
