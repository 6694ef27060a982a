package com.elratix.eljocker;

import android.Manifest;
import android.app.Dialog;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Screen that lists one playlist, drives AudioService through intents and a binding, and offers
 * per-track context actions (track info, ringtone, share). The playlist comes either from the
 * resource arrays or, when they hold an expandable entry, from Audio626861_PlaylistManager, which
 * answers by broadcast. The track info flow builds Audio626861MetadataListener,
 * Audio626861InfoCallback, Audio626861FallbackInfoRunnable and Audio626861ErrorRunnable.
 */
public class Audio626861 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static final String FOLDER = "Audio626861/playlist_1073979_834511_626861";
    private static final String PLAYLIST_FILE = "Audio626861_playlist.json";
    private static final String PM = Audio626861_PlaylistManager.getPrefsPrefix();
    private static final String PM_EXTRA = "com.elratix.eljocker.PlaylistManager.extra.";
    private static final String EXTRA = "com.elratix.eljocker.extra.";
    private static final String BROADCAST = "com.elratix.eljocker.broadcast.";
    private static final String RINGTONE_EXTRA = "com.elratix.eljocker.SetRingtoneService.";
    private static final long ONE_DAY = 86400000L;
    private static AndromoActivity.ParentResolver parentResolver =
            new AndromoActivity.ParentResolver();

    // audio controls
    private View playButton, pauseButton;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private SeekBar seekBar;

    private String statusText;
    private AudioService audioService;
    private boolean serviceBound, serviceBinding;
    private int autoPlayTrack = -1;
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady, needRefreshAction;
    private boolean blinkVisible;
    private Toast toast;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /** Replaced from the toolbar theme by applyThemeColors before the controls are tinted. */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Ringtone type code (1 ringtone, 2 notification, 3 alarm) and track index waiting on a
     * permission grant; -1 means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    // track info dialog (2), filled by showTrackInfo, Audio626861InfoCallback and
    // Audio626861FallbackInfoRunnable
    private View trackInfoView;
    int trackInfoScrollY;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    boolean infoLoaded;
    /** Track whose info dialog 3 is fetching; kept in the bundle across recreation. */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask infoTask;
    /** Stream URL whose status page last failed; asking again shows the basic info at once. */
    volatile String lastFailedDownload;

    private final Handler handler = new Handler();

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio626861_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.music_controls);
        // NO_ID keeps the layout's own id, which onToolbarSwatchReady looks up.
        stub.setInflatedId(View.NO_ID);
        stub.inflate();

        playButton = findViewById(R.id.play);
        pauseButton = findViewById(R.id.pause);
        for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next,
                R.id.indicator_shuffle, R.id.indicator_repeat }) {
            findViewById(id).setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        Bundle bundle = savedInstanceState;

        // state kept across recreation
        if (bundle != null) {
            infoLoaded = bundle.getBoolean("ShowingTrackInfo");
            lastFailedDownload = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            infoTitle = bundle.getString("TrackInfoTitle");
            infoAlbum = bundle.getString("TrackInfoAlbum");
            infoArtist = bundle.getString("TrackInfoArtist");
            infoYear = bundle.getString("TrackInfoYear");
            infoShoutcast = bundle.getString("TrackInfoShoutcast");
            infoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        if (savedInstanceState == null) {
            autoPlayTrack = getIntent().getIntExtra("AutoPlayTrack", -1);
        }

        // While the manager is loading, the playlist arrives later through
        // PlaylistManagerReceiver. Otherwise it is loaded from the saved file (expandable
        // arrays) or built here from the arrays.
        if (!Audio626861_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio626861_track_types,
                    R.array.Audio626861_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A dialog open across recreation takes any saved copy, whatever its age.
                loadPlaylistWithMaxAge(infoLoaded || pendingTrackInfoItem != null ? 0L
                        : ONE_DAY);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this)
                        .addTracks(this, R.array.Audio626861_track_files,
                                R.array.Audio626861_track_titles,
                                R.array.Audio626861_track_descriptions,
                                R.array.Audio626861_track_types);

                playlist = buildSkeleton(expander).build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio626861_track_types,
                        R.array.Audio626861_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio626861_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        applyThemeColors(-1);
    }

    /**
     * -1 takes the text colour from the toolbar theme. Shuffle and repeat that are off get the
     * dimmer inactive colour.
     */
    private void applyThemeColors(int textColor) {
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

        if (textColor != -1) {
            activeColor = textColor;
        } else if (toolbarTheme != 0) {
            activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        }

        inactiveColor = toolbarTheme != 0 ? ThemeUtils.getInactiveColor(
                ThemeUtils.getThemedContext(this, toolbarTheme), activeColor) : activeColor;

        for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next }) {
            ((ImageView) findViewById(id)).setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        for (int id : new int[] { R.id.track_title, R.id.time_current, R.id.time_total }) {
            ((TextView) findViewById(id)).setTextColor(activeColor);
        }

        updateModeIndicators();
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int titleTextColor) {
        // -1 means no swatch colour, which leaves the control bar background unchanged.
        if (rgb != -1) {
            findViewById(R.id.music_controls).setBackgroundColor(rgb);
        }

        applyThemeColors(titleTextColor);
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int group = menuItem.getGroupId();
        int index = menuItem.getItemId();
        AudioItem item = playlist != null ? playlist.getItem(index) : null;

        switch (group) {
        case 1:
        case 2:
        case 3:
            // The system setting has to be writable first. Otherwise the user is sent to the
            // settings screen, and onActivityResult resumes with the stored type and track.
            if (canWriteSettings()) {
                setRingtoneWithPermission(group, index);
            } else {
                requestWriteSettingsPermission(group, index);
            }

            return true;

        case 4:
            if (item != null) {
                share(buildNowPlayingText(item));
            } else {
                Toast.makeText(this, playlist == null ? R.string.error_no_playlist
                        : R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }

            return true;

        case 6:
            if (item != null) {
                pendingTrackInfoItem = item;
                showDialog(3);
            }

            return true;

        default:
            return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        contextMenu.setHeaderTitle(playlist.getItem(index).title);
        contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);

        // The ringtone entry needs a device with a phone radio.
        if (isCellularPhone()) {
            contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
    }

    /**
     * Asks before opening the system WRITE_SETTINGS screen. The pending type and track stay
     * stored only on the positive path.
     */
    private void requestWriteSettingsPermission(int ringtoneCode, int trackIndex) {
        permissionRequestCode = ringtoneCode;
        permissionTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                            // the settings page of this package rather than the global list
                            intent.setData(Uri.parse("package:com.elratix.eljocker"));
                            startActivityForResult(intent, 50);
                        } else {
                            clearPendingPermission();
                        }
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The permission is read back with canWriteSettings; the result code is not used.
        if (requestCode == 50) {
            if (canWriteSettings() && permissionRequestCode != -1 && permissionTrackIndex != -1) {
                setRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
            } else {
                clearPendingPermission();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // From API 23 the user grants WRITE_SETTINGS explicitly; below, it is granted at install.
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    private void clearPendingPermission() {
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * The ringtone code doubles as the permission request code, so onRequestPermissionsResult
     * can pick the ringtone type.
     */
    private void setRingtoneWithPermission(final int ringtoneCode, int trackIndex) {
        permissionRequestCode = ringtoneCode;
        permissionTrackIndex = trackIndex;
        final String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };

        if (ContextCompat.checkSelfPermission(this, permissions[0])
                == PackageManager.PERMISSION_GRANTED) {
            setRingtoneForItem(trackIndex, ringtoneCode);
            clearPendingPermission();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
            // After an earlier denial, the reason is explained before asking again.
            showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                                ActivityCompat.requestPermissions(Audio626861.this, permissions,
                                        ringtoneCode);
                            } else {
                                clearPendingPermission();
                            }
                        }
                    });
        } else {
            ActivityCompat.requestPermissions(this, permissions, ringtoneCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // grantResults is empty when the request was interrupted.
        if (requestCode >= 1 && requestCode <= 3) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneForItem(permissionTrackIndex, requestCode);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        clearPendingPermission();
    }

    /** Cancel and the negative button both go to the listener as a non-positive answer. */
    private void showConfirmDialog(String message,
            final DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        listener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
                    }
                }).create().show();
    }

    private boolean isCellularPhone() {
        // No TelephonyManager counts as cellular; only PHONE_TYPE_NONE excludes the ringtone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);

        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, a track at that index, not a live stream, and a
     * ringtone only on phones; then SetRingtoneService does the work.
     */
    private void setRingtoneForItem(int trackIndex, int ringtoneCode) {
        // codes 1, 2, 3 stand for RingtoneManager's types 1, 2 and 4
        int ringtoneType = ringtoneCode == 3 ? RingtoneManager.TYPE_ALARM : ringtoneCode;
        String typeName = getString(ringtoneCode == 1 ? R.string.ringtone
                : ringtoneCode == 2 ? R.string.notification_sound : R.string.alarm_sound);
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        } else if (item == null) {
            Toast.makeText(this, playlist == null ? R.string.error_no_playlist
                    : R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName),
                    Toast.LENGTH_LONG).show();
        } else if (ringtoneType == RingtoneManager.TYPE_RINGTONE && !isCellularPhone()) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                    .show();
        } else {
            Intent intent = new Intent(this, SetRingtoneService.class);

            intent.putExtra(RINGTONE_EXTRA + "AUDIO_ITEM", item);
            intent.putExtra(RINGTONE_EXTRA + "AUDIO_FOLDER", playlist.folder);
            intent.putExtra(RINGTONE_EXTRA + "RINGTONE_TYPE", ringtoneType);
            startService(intent);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.play) {
            // Hands this playlist to the service and plays its current track.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                startService(serviceIntent(audioService.getPlayAction())
                        .putExtra(EXTRA + "TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0)
                        .putExtra(EXTRA + "PLAYER_TYPE", 0));
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(serviceIntent(audioService.getPauseAction()));
            }
        } else if (id == R.id.prev || id == R.id.next) {
            // While the service is on another playlist, prev and next only move the local cursor.
            if (isCurrentPlaylistPlaying()) {
                startService(serviceIntent(id == R.id.prev ? audioService.getPrevAction()
                        : audioService.getNextAction()));
            } else if (playlist != null) {
                if (id == R.id.prev) {
                    playlist.previous();
                } else {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                }

                recyclerView.getAdapter().notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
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
            // Each tap moves on: OFF -> ONE_TRACK -> ALL_TRACKS -> OFF.
            switch (getRepeatMode()) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                break;
            default:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            }
        }
    }

    private Intent serviceIntent(String action) {
        return new Intent(action, null, this, AudioService.class);
    }

    /** Cancels the running info task, whose callback would open dialogs on a dead activity. */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        audioService = null;
        super.onDestroy();
    }

    /** Dialog 2 shows the track info; showing progress dialog 3 starts the fetch. */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int whichButton) {
                            infoLoaded = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            infoLoaded = false;
                        }
                    }).create();
        } else if (id == 3) {
            ProgressDialog progressDialog = new ProgressDialog(this);

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Stops the fetch; the next showDialog(3) builds and prepares it again.
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });

            return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2 && infoLoaded && trackInfoView != null) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                    infoTitle != null && infoTitle.length() > 0 ? infoTitle
                            : getString(R.string.track_has_no_title));
            showInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
            showInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
            showInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, infoYear);
            showInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                    infoShoutcast);
            showInfoField(R.id.description_heading, R.id.description_line,
                    R.id.description_text, infoDescription);

            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

            // Posted so it runs after layout; a restored dialog returns to its saved position.
            scroll.post(new Runnable() {
                @Override
                public void run() {
                    scroll.scrollTo(0, trackInfoScrollY);
                }
            });
        } else if (id == 3) {
            AudioItem item = pendingTrackInfoItem;

            if (item == null) {
                // Nothing to fetch: the progress dialog is closed once it has been shown.
                handler.post(new Audio626861ErrorRunnable(this));
            } else if (item.type.isLiveStream()) {
                // A stream whose status page failed last time shows the basic info at once.
                if (isNewBadHtml(item.uri)) {
                    infoTask = new CacheStatusTask(new Audio626861MetadataListener(this, item));
                    infoTask.execute(new String[] { item.uri });
                } else {
                    showTrackInfo(item, TrackMetadata.empty());
                }
            } else if (item.isAsset()) {
                infoTask = new AssetTrackInfoTask(new Audio626861InfoCallback(this, item));

                try {
                    // openFd throws when the asset is missing or stored compressed.
                    infoTask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(playlist.folder + "/" + item.uri) });
                } catch (IOException e) {
                    e.printStackTrace();
                    infoTask = null;
                    pendingTrackInfoItem = null;
                    handler.post(new Audio626861FallbackInfoRunnable(this, item));
                }
            } else {
                infoTask = new FileMetadataTask(new Audio626861InfoCallback(this, item));
                infoTask.execute(new String[] { item.uri });
            }
        }
    }

    /** An empty value hides its heading, divider and text. */
    private void showInfoField(int headingId, int lineId, int textId, String value) {
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;

        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        ((TextView) trackInfoView.findViewById(textId)).setText(value);
        trackInfoView.findViewById(textId).setVisibility(visibility);
    }

    /**
     * Shows a live stream's info (Audio626861MetadataListener). No metadata (null: the page
     * failed, which is remembered) shows only the item's title and description.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        clearInfoTask();
        clearPendingItem();

        if (metadata == null) {
            lastFailedDownload = item.uri;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                fillTrackInfo(item, metadata);
                resetInfoScroll();
                infoLoaded = true;
                showDialog(2);
            }
        });
    }

    /** The stream's status and listener counts go into the shoutcast section. */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String newline = System.getProperty("line.separator");

        infoTitle = item.title;
        infoShoutcast = "";

        // Only the instance returned by empty() counts as no metadata.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            if (metadata.getSongTitle().length() > 0) {
                infoTitle = item.title + newline + newline + metadata.getSongTitle();
            }

            infoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + newline + getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)
                    + newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + newline + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + newline + getString(R.string.metadata_bitrate, metadata.bitrate);
        }

        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * The three resets of the info flow that Audio626861InfoCallback and
     * Audio626861FallbackInfoRunnable call.
     */
    void clearInfoTask() {
        infoTask = null;
    }

    void resetInfoScroll() {
        trackInfoScrollY = 0;
    }

    void clearPendingItem() {
        pendingTrackInfoItem = null;
    }

    /** A null URL is never new, so such a stream always shows the basic info without a fetch. */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastFailedDownload);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);

        MenuItem share = menu.findItem(R.id.share);
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        share.setIcon(R.drawable.ic_share_black_24dp);

        // Refresh exists only for expandable playlists; a spinner asked for earlier starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    /** Checks the submenu entries of the stored shuffle and repeat modes. */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.RepeatMode repeatMode = getRepeatMode();

        menu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on).setChecked(true);
        menu.findItem(repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single
                : repeatMode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all
                : R.id.repeat_mode_off).setChecked(true);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio626861_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        if (id == R.id.goto_current_track) {
            if (isCurrentPlaylistPlaying() && !audioService.isStopped()) {
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.repeat_mode_off) {
            setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else if (id == R.id.repeat_mode_single) {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else if (id == R.id.repeat_mode_all) {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.refresh) {
            // The scroll position is saved first, since expansion replaces the list.
            saveListState();
            expandPlaylist();
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(serviceIntent(audioService.getStopAction()));
            }
        } else if (id == R.id.share) {
            shareNowPlaying();
        } else {
            return super.onOptionsItemSelected(menuItem);
        }

        return true;
    }

    /**
     * The service's now-playing text once its player is ready ("no track" counts as empty), with
     * a remote track's URL; else the playlist's current track; else "listening to <app>".
     */
    private void shareNowPlaying() {
        String subject = "";

        if (audioService != null && audioService.isPrepared()) {
            String nowPlaying = audioService.getNowPlayingText();
            AudioItem item = audioService.getCurrentItem();

            if (nowPlaying != null && nowPlaying.length() > 0
                    && !nowPlaying.equals(getString(R.string.no_track))) {
                subject = getString(R.string.listening_to, nowPlaying);
            }

            if (item != null && item.isRemote()) {
                subject += (subject.length() > 0 ? " " : "") + item.uri;
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            subject = buildNowPlayingText(playlist.getCurrentItem());
        }

        share(subject);
    }

    /** Sends the text with ACTION_SEND; empty text becomes "listening to <app name>". */
    private void share(String text) {
        if (text.length() == 0) {
            text = getString(R.string.listening_to,
                    AppInfo.getAppName(this, AppInfo.getAppId(this)));
        }

        startActivity(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text));
    }

    /**
     * Examples: "Intro" with artist "Band" gives "Intro (Band)"; with album "Live" too, "Intro
     * (Live, Band)". No title gives the URI alone; remote tracks get their URI appended.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            if (item.title == null || item.title.length() == 0) {
                text = item.uri != null ? item.uri : "";
            } else {
                String details = "";

                for (String detail : new String[] { item.album, item.artist, item.year }) {
                    if (detail != null && detail.length() > 0) {
                        details += (details.length() > 0 ? ", " : "") + detail;
                    }
                }

                text = details.length() > 0 ? item.title + " (" + details + ")" : item.title;

                if (item.isRemote()) {
                    text += " " + item.uri;
                }
            }
        }

        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /** Applied to the service, the playlist, the indicator and the stored preference. */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        getPrefs().edit().putString("REPEAT_MODE", repeatMode.name()).commit();
        updateModeIndicators();
        showToast(message);
    }

    /**
     * Shuffles this playlist and the service's one, unless the service's already has this
     * playlist's order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        boolean shuffle = shuffleMode == Playlist.ShuffleMode.SHUFFLE;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffle) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffle && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        getPrefs().edit().putString("PLAYLIST_MODE", shuffleMode.name()).commit();
        updateModeIndicators();
        showToast(message);
    }

    /** One Toast is reused, so rapid taps replace its text instead of queuing toasts. */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            toast.setText(message);
            toast.show();
        }
    }

    /** Off is drawn in the inactive colour; repeating one track has its own icon. */
    private void updateModeIndicators() {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);

        repeat.setImageResource(repeatMode == Playlist.RepeatMode.ONE_TRACK
                ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
        repeat.setColorFilter(repeatMode == Playlist.RepeatMode.OFF ? inactiveColor
                : repeatMode == Playlist.RepeatMode.ONE_TRACK ? activeColor
                : ThemeUtils.resolveColor(this, R.attr.colorPrimary),
                PorterDuff.Mode.SRC_IN);
        shuffle.setImageResource(R.drawable.ic_shuffle_black_24dp);
        shuffle.setColorFilter(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                ? inactiveColor : activeColor, PorterDuff.Mode.SRC_IN);
    }

    /** The modes are shared by all audio screens through one preference file. */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.elratix.eljocker.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()));
    }

    private Playlist.ShuffleMode getShuffleMode() {
        return Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListState();
    }

    /**
     * Coming back to an expandable playlist: an expanded list is expanded again, and a saved one
     * is reloaded if it is less than a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio626861_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(ONE_DAY);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // serviceBinding prevents a second bind while the first is pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            bindService(serviceIntent("com.elratix.eljocker.audio.action.START")
                    .putExtra(EXTRA + "PLAYER_TYPE", 0), playerConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Receivers live from onStart to onStop.
        if (audioServiceReceiver == null) {
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter(BROADCAST,
                    "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "ERROR"));
        }

        if (playlistManagerReceiver == null) {
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver,
                    filter(PM + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                            "PLAYLIST_EXPANDED", "ERROR"));
        }

        // The controls show their unbound state until the service connects.
        updatePlayerControls();
    }

    private static IntentFilter filter(String prefix, String... actions) {
        IntentFilter filter = new IntentFilter();

        for (String action : actions) {
            filter.addAction(prefix + action);
        }

        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves the playlist unless the manager is already saving it.
        if (playlistExpandable && !Audio626861_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // the title is taken from the service again on the next start
        trackTitleView = null;
        hideRefreshSpinner();
        resetCurrentTimeBlink();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        bundle.putString("LastBad7Html", lastFailedDownload);
        bundle.putBoolean("ShowingTrackInfo", infoLoaded);

        if (infoLoaded && trackInfoView != null) {
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
        }

        bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
        bundle.putString("TrackInfoTitle", infoTitle);
        bundle.putString("TrackInfoAlbum", infoAlbum);
        bundle.putString("TrackInfoArtist", infoArtist);
        bundle.putString("TrackInfoYear", infoYear);
        bundle.putString("TrackInfoShoutcast", infoShoutcast);
        bundle.putString("TrackInfoDescription", infoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /** Stores the first fully visible row in the activity's preferences. */
    private void saveListState() {
        // -1 (no row fully visible) is stored as 0
        getPreferences(Context.MODE_PRIVATE).edit().putInt("listIndex",
                Math.max(layoutManager.findFirstCompletelyVisibleItemPosition(), 0)).commit();
    }

    /** True when the bound service holds this same playlist, whatever its playback state. */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null
                && playlist.isSame(audioService.getPlaylist());
    }

    /** Moves the cursor, then plays the track if there is one and the service is bound. */
    private void playTrackAt(int trackIndex) {
        if (playlist == null || playlist.getItem(trackIndex) == null || audioService == null) {
            return;
        }

        playlist.setCurrentIndex(trackIndex);
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        audioService.setAutoStart(false);
        startService(serviceIntent(audioService.getPlayAction())
                .putExtra(EXTRA + "TRACK_INDEX", trackIndex));

        // the next updatePlayerControls takes the title from the service again
        trackTitleView = null;
        updatePlayerControls();
    }

    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            playTrackAt(index);
        }
    }

    /** Pause shows only while this playlist plays; otherwise play shows. */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistPlaying();

        playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    private void setTotalTimeText(String text) {
        totalTimeView = (TextView) findViewById(R.id.time_total);
        totalTimeView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        currentTimeView = (TextView) findViewById(R.id.time_current);
        currentTimeView.setText(text);
    }

    private void setTrackTitle(String text) {
        statusText = text;
        trackTitleView = (TextView) findViewById(R.id.track_title);
        trackTitleView.setText(text);
    }

    private void setPosition(int position) {
        seekBar.setProgress(Math.max(position, 0));
        setCurrentTimeText(TimeFormatter.format(position));
    }

    /** Stops the blink and leaves the time visible. */
    private void resetCurrentTimeBlink() {
        blinker.stop();
        findViewById(R.id.time_current).setVisibility(View.VISIBLE);
    }

    /**
     * The controls are live only when the service holds this playlist; otherwise they are
     * disabled, zeroed and titled "no track".
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(true);

            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());

                // An error or status text already shown stays.
                if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                setPosition(audioService.getCurrentPosition());
                setTotalTimeText(TimeFormatter.format(audioService.getDuration()));

                if (audioService.isPlaying()) {
                    // the once-a-second updater stops itself when playback stops
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // only user drags seek, and only on this playlist
                    if (fromUser && isCurrentPlaylistPlaying()) {
                        audioService.seekTo(progress);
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
        setPosition(0);
        updatePlayPauseButtons(false);
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        resetCurrentTimeBlink();

        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * On connect, the activity takes the service's copy of this playlist (its cursor and state),
     * or gives the service this playlist when it has none. A requested autoplay runs once.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlayerControls();

            if (isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                blinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean empty = servicePlaylist == null || servicePlaylist.size() == 0;

                if (empty || playlist.isSame(servicePlaylist)) {
                    if (empty) {
                        audioService.setPlaylist(playlist);
                    } else {
                        playlist = servicePlaylist;
                        ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
                    }

                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                }

                // The launching intent's autoplay track is consumed here, so it plays once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /** Flips the current time between visible and invisible while paused. */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            findViewById(R.id.time_current).setVisibility(blinkVisible ? View.VISIBLE
                    : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    });

    /** Refreshes the seek bar and current time once a second while playing. */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                setPosition(audioService.getCurrentPosition());

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /** Applies player broadcasts to the controls while the service holds this playlist. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ((BROADCAST + "STATE_CHANGED").equals(action)) {
                String state = intent.getStringExtra(EXTRA + "STATE");

                switch (AudioService.PlaybackState.valueOf(state)) {
                case Preparing:
                    setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    resetCurrentTimeBlink();
                    setPosition(0);
                    break;
                case Stopped:
                    setPosition(0);
                    updatePlayPauseButtons(false);
                    resetCurrentTimeBlink();

                    // the title is blanked, but the "no track" placeholder is kept
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }

                    break;
                case Playing:
                    updatePlayerControls();
                    resetCurrentTimeBlink();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    blinker.start();
                    break;
                }

                // rows follow playback
                recyclerView.getAdapter().notifyDataSetChanged();
            } else if ((BROADCAST + "POSITION_CHANGED").equals(action)) {
                setPosition(intent.getIntExtra(EXTRA + "SEEK_POSITION", 0));
            } else if ((BROADCAST + "NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                String text = intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");

                // Empty text shows the placeholder; a stopped player blanks a real title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService.isStopped() && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
            } else if ((BROADCAST + "ERROR").equals(action)) {
                String errorMessage = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /** Installs playlists from the manager and drives the refresh spinner. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ((PM + "broadcast.PLAYLIST_LOADED").equals(action)) {
                // A loaded list is written back; an expanded one the manager saves itself.
                if (installManagerPlaylist()) {
                    savePlaylist();
                }
            } else if ((PM + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // no saved copy: the list is expanded from the arrays again
                expandPlaylist();
            } else if ((PM + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                installManagerPlaylist();
                hideRefreshSpinner();
            } else if ((PM + "broadcast.ERROR").equals(action)) {
                String status = intent.getStringExtra(PM_EXTRA + "STATUS");

                if (status != null && PlaylistStatus.valueOf(status)
                        == PlaylistStatus.ERROR_EXPANDING) {
                    hideRefreshSpinner();
                }
            }
        }
    }

    /**
     * Takes the manager's playlist with the stored modes, and hands it to the service when the
     * service has none or was on the old one. False when the manager has none.
     */
    private boolean installManagerPlaylist() {
        boolean autoPlay = audioService != null && (audioService.getPlaylist() == null
                || audioService.getPlaylist().isSame(playlist));
        Playlist loaded = Audio626861_PlaylistManager.getLastPlaylist();

        if (loaded == null) {
            return false;
        }

        playlist = loaded;
        playlist.repeatMode = getRepeatMode();
        playlist.shuffleMode = getShuffleMode();
        mergeServicePlaylist(playlist);
        refreshPlaylistView();
        updateModeIndicators();

        if (autoPlay) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
        }

        updatePlayerControls();

        if (isCurrentPlaylistPlaying()
                && audioService.getState() == AudioService.PlaybackState.Paused) {
            blinker.start();
        }

        return true;
    }

    /** A playlist with no tracks yet that carries this screen's folder, modes and id. */
    private Playlist.PlaylistExpander buildSkeleton(Playlist.PlaylistExpander expander) {
        expander.path = FOLDER;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        return expander;
    }

    /**
     * Gives the manager the skeleton playlist and the arrays to expand; it answers with
     * PLAYLIST_EXPANDED and saves the result to the playlist file.
     */
    private void expandPlaylist() {
        Audio626861_PlaylistManager.setLastPlaylist(
                buildSkeleton(new Playlist.PlaylistExpander(this)).build());
        startService(new Intent(PM + "action.EXPAND", null, this,
                Audio626861_PlaylistManager.class)
                .putExtra(PM_EXTRA + "FILES_RES_ID", R.array.Audio626861_track_files)
                .putExtra(PM_EXTRA + "TITLES_RES_ID", R.array.Audio626861_track_titles)
                .putExtra(PM_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio626861_track_descriptions)
                .putExtra(PM_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio626861_track_types)
                .putExtra(PM_EXTRA + "FILENAME", PLAYLIST_FILE)
                .putExtra(PM_EXTRA + "SAVE_AFTER_EXPANDING", true));
        showRefreshSpinner();
    }

    /** The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which expands. */
    private void loadPlaylistWithMaxAge(long maxAge) {
        startService(new Intent(PM + "action.LOAD", null, this, Audio626861_PlaylistManager.class)
                .putExtra(PM_EXTRA + "FILENAME", PLAYLIST_FILE)
                .putExtra(PM_EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    /** The manager saves its current playlist, so this one is handed over first. */
    private void savePlaylist() {
        Audio626861_PlaylistManager.setLastPlaylist(playlist);
        startService(new Intent(PM + "action.SAVE", null, this, Audio626861_PlaylistManager.class)
                .putExtra(PM_EXTRA + "FILENAME", PLAYLIST_FILE));
    }

    /** Without the menu item yet, the request is kept for onCreateOptionsMenu. */
    private void showRefreshSpinner() {
        startProgressWhenReady = refreshMenuItem == null;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /** Creates the adapter once, then swaps playlists; restores the stored scroll position. */
    private void refreshPlaylistView() {
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio626861));
        } else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }

        layoutManager.scrollToPosition(getPreferences(Context.MODE_PRIVATE).getInt("listIndex", 0));

        // Autoplay never interrupts: it starts only when the service is stopped, or paused on
        // another playlist.
        if (playlist != null && audioService != null && autoPlayTrack >= 0) {
            if (audioService.isStopped()
                    || (audioService.isPaused() && !playlist.isSame(audioService.getPlaylist()))) {
                playTrackAt(autoPlayTrack);
            }

            autoPlayTrack = -1;
        }
    }

    /**
     * Points the new playlist's cursor at what the service plays and hands the list to the
     * service, unless the service is on another playlist.
     */
    private void mergeServicePlaylist(Playlist playlist) {
        if (audioService == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            if (!servicePlaylist.isEqualTo(playlist)) {
                if (!servicePlaylist.isSame(playlist)) {
                    return;
                }

                // The service's index stands while it still points at the playing item;
                // otherwise the item is looked up, by equality and then by URI.
                AudioItem current = audioService.getCurrentItem();
                int index = servicePlaylist.getCurrentIndex();

                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), current)) {
                    index = current == null ? -1 : playlist.indexOf(current) != -1
                            ? playlist.indexOf(current) : playlist.indexOfUri(current.uri);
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
