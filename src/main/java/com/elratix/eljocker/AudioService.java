/*
 * Plays one Playlist at a time through a MediaPlayer made anew for each track, driven by start
 * intents (PLAY, PAUSE, STOP, NEXT, PREV) and by the playlist managers' static callbacks, which
 * reach the running service through instance. play releases the old player, sets the source from
 * an asset descriptor or a URI and prepares asynchronously; onPrepared starts it, onCompletion
 * advances, and onError skips ahead until errors pile up. Every state change goes through
 * setState, which mirrors it into the playlist, broadcasts it and enters or leaves the foreground.
 * A PLAY for a playlist not held yet waits in pendingPlaylistId and pendingTrack until
 * onPlaylistLoaded.
 */
package com.elratix.eljocker;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the playlist it is given with a MediaPlayer: asset tracks from the playlist's folder,
 * remote files and live streams. Screens bind it, and drive it with the actions its get…Action()
 * methods name; it reports through local broadcasts and shows a notification while playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String TAG = "AudioService";
    private static final String ACTION = "com.elratix.eljocker.audio.action.";
    private static final String BROADCAST = "com.elratix.eljocker.broadcast.";
    private static final String EXTRA = "com.elratix.eljocker.extra.";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;
    /** Errors in a row after which the service stops instead of skipping to the next track. */
    private static final int MAX_RETRIES = 3;

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** The running service, which the playlist managers tell of new playlists. */
    private static AudioService instance;

    /** Errors in a row while skipping broken tracks; screens reset it when they start playback. */
    public int retryCount;

    /**
     * Null while stopped; play makes a new one per track and releasePlayer frees it.
     */
    private MediaPlayer player;
    private Playlist playlist;
    /**
     * Written only by setState, so the playlist and listeners learn of every change.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private boolean autoStart;
    /**
     * The playlist id a PLAY is waiting for; onPlaylistLoaded plays only a playlist with this id,
     * and only while autoStart is set.
     */
    private String pendingPlaylistId;
    /**
     * The track asked for with that PLAY; -1 means the loaded playlist's current index.
     */
    private int pendingTrack = -1;
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here and cleared in onDestroy, so the static callbacks reach only a live service.
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action, so the call then does nothing.
        String action = intent != null ? intent.getAction() : null;

        if (getPlayAction().equals(action)) {
            // -1 when the intent carries no TRACK_INDEX.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");

            // Loads only when the intent names a playlist, brings a PendingIntent to load it, and
            // that playlist is not the one held; otherwise the held playlist is used.
            if (playlistId != null && loadIntent != null
                    && (playlist == null || !playlistId.equals(playlist.id))) {
                // The playlist is not here: the manager loads it and onPlaylistLoaded plays it.
                pendingPlaylistId = playlistId;
                pendingTrack = index;
                autoStart = true;
                try {
                    // A cancelled PendingIntent is only logged, and the PLAY stays pending with
                    // autoStart still set.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    Log.w(TAG, "cannot load playlist " + playlistId, e);
                }
            } else if (state == PlaybackState.Paused && (index < 0
                    || playlist != null && playlist.isCurrentIndex(index))) {
                // A paused track resumes where it was when no index is given or the given one is
                // already current, e.g. PLAY with TRACK_INDEX 2 while track 2 is paused keeps its
                // position.
                resume();
            } else {
                // Otherwise starts over at the given index, else the playlist's current one, else
                // 0; with no playlist play finds no item and stops.
                play(index >= 0 ? index : playlist != null ? playlist.getCurrentIndex() : 0);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // Plays only when the playlist reports that it moved; otherwise nothing here changes.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (getPrevAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        // If the system kills the service, it is not restarted until a new start intent arrives.
        return START_NOT_STICKY;
    }

    /** A playlist manager has loaded a playlist; plays it if a PLAY was waiting for it. */
    public static void onPlaylistLoaded(Playlist loaded) {
        AudioService service = instance;

        // Any load that is not the very playlist a waiting PLAY asked for is ignored, as is any
        // load while no service runs.
        if (service != null && loaded != null && service.autoStart
                && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
            // Cleared before playing, so a second load of the same playlist does not start it
            // again.
            service.autoStart = false;
            service.pendingPlaylistId = null;
            service.setPlaylist(loaded);
            service.play(service.pendingTrack >= 0 ? service.pendingTrack : loaded.getCurrentIndex());
        }
    }

    /** A playlist was expanded anew; a stopped service lets go of its older copy. */
    public static void onPlaylistExpanded(Playlist expanded) {
        AudioService service = instance;

        // Only a stopped service drops its copy; the next PLAY with a load intent then finds no
        // playlist and asks for the new one, while a playing or paused service keeps the old copy.
        if (service != null && service.state == PlaybackState.Stopped && expanded != null
                && expanded.isSame(service.playlist)) {
            service.playlist = null;
        }
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPrevAction() {
        return ACTION + "PREV";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether a playlist that arrives later may start by itself; screens turn it off. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Prepared: position and duration can be read. */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return isPlaying() && item != null && item.type.isLiveStream();
    }

    public AudioItem getCurrentItem() {
        // Null while stopped, even with a playlist held.
        return state != PlaybackState.Stopped && playlist != null ? playlist.getCurrentItem() : null;
    }

    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();

        if (item == null) {
            return "";
        }
        // Falls back to the URI when the title is null or empty.
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    /** Duration in ms, -1 while none is known (live streams have none). */
    public int getDuration() {
        // Guarded by state because player is null while stopped and not ready while preparing.
        return isPrepared() ? player.getDuration() : -1;
    }

    /** Position in ms, -1 while nothing is prepared. */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int millis) {
        if (isPrepared()) {
            player.seekTo(millis);
            Intent intent = broadcast("POSITION_CHANGED");
            // Listeners get the requested position, not one read back from the player.
            broadcaster.sendBroadcast(intent.putExtra(EXTRA + "SEEK_POSITION", millis));
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * Releases any old player first, so only one MediaPlayer exists at a time; an index with no
     * item stops playback instead.
     */
    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;

        releasePlayer();
        if (item == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        // The index is made current before preparing, so the broadcasts, the notification and
        // onError refer to the new track.
        playlist.setCurrentIndex(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset tracks sit under the playlist's folder, e.g. folder "music" and uri
                // "a.mp3" open "music/a.mp3"; a null or empty folder uses the uri as is.
                String path = playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + item.uri : item.uri;
                // The descriptor is closed once setDataSource returns, which MediaPlayer allows.
                try (AssetFileDescriptor afd = getAssets().openFd(path)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                            afd.getLength());
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Preparing, the track change and the new text go out before prepareAsync, whose
            // onPrepared callback moves the state to Playing.
            setState(PlaybackState.Preparing);
            broadcaster.sendBroadcast(broadcast("TRACK_CHANGED"));
            sendNowPlayingText();
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "cannot play " + item.uri, e);
            // A failed setup counts as a player error: it is reported and skipped, and it adds to
            // retryCount.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void resume() {
        // Reached from onPrepared and from PLAY while paused, both times with a player in place.
        player.start();
        setState(PlaybackState.Playing);
    }

    private void pause() {
        if (isPlaying()) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // Sent after the state is Stopped, when getCurrentItem is null, so listeners receive an
        // empty text.
        sendNowPlayingText();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        resume();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A finished track ends any run of errors.
        retryCount = 0;
        // Plays the next track when the playlist advances; at its end playback stops.
        if (playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    /** Reports the error, then skips to the next track until MAX_RETRIES errors in a row. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AudioItem item = playlist.getCurrentItem();

        broadcaster.sendBroadcast(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                getString(R.string.unable_to_play_track, item.title)));
        // The error is counted first: with MAX_RETRIES at 3 the first two errors in a row skip
        // ahead and the third stops, as does a playlist that cannot advance.
        if (++retryCount < MAX_RETRIES && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrors the state into the playlist held now, so that playlist object carries the
            // latest state too.
            playlist.playerState = newState;
        }
        broadcaster.sendBroadcast(broadcast("STATE_CHANGED").putExtra(EXTRA + "STATE",
                newState.name()).putExtra(EXTRA + "PLAYER_TYPE", 0));
        if (newState == PlaybackState.Playing) {
            // Foreground only while Playing; Paused and Preparing leave it as it was, and Stopped
            // removes it along with its notification.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        }
    }

    private void sendNowPlayingText() {
        broadcaster.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    private static Intent broadcast(String name) {
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    /** The now-playing notification; a tap opens the screen that owns the playlist. */
    private android.app.Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26; older versions ignore the channel id.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // The tap opens the class named by playlist.id in this package, so a playlist's id must be
        // an activity's class name.
        Intent open = new Intent().setClassName(this, playlist.id)
                .putExtra("fromNotification", true);
        // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent and replaces its extras
        // on each build.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_audio)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setContentIntent(PendingIntent.getActivity(this, 0, open,
                        PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
    }
}
