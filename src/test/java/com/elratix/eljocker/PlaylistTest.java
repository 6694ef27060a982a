/*
 * Tests the play-order rules of `Playlist` under each repeat and shuffle mode, and the LOAD and
 * EXPAND answers of the playlist manager service. `tracks` builds asset playlists of a given size.
 * `load` writes nothing itself: it listens for the manager's local broadcasts, starts a LOAD
 * through `Host`, and turns the first answer into a status string. Because the `Host` constructor
 * drops the process-wide `LocalBroadcastManager`, each helper builds the `Host` before registering
 * receivers or starting the service.
 */
package com.elratix.eljocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The play-order rules of a playlist, and the manager's answers for stale, missing and bad files. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The action prefix and the extra prefix differ; each must match the strings the manager reads
     * and sends.
     */
    private static final String MANAGER = "com.elratix.eljocker.Audio626857.PlaylistManager.";
    private static final String EXTRA = "com.elratix.eljocker.PlaylistManager.extra.";

    private final Context context = RuntimeEnvironment.getApplication();

    private static Playlist tracks(int count) {
        String[] files = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "track" + i + ".mp3";
        }
        String[] types = new String[count];
        Arrays.fill(types, "asset");
        // The same names serve as file, title and description, so track i is "track" + i + ".mp3",
        // and every track is of type asset.
        return new Playlist.PlaylistExpander("id", "name").expand(files, files, files, types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = tracks(3);
        playlist.setCurrentIndex(2);
        // With the default repeat mode, a completed last track has nowhere to go, so `next`
        // reports false.
        assertFalse(playlist.next(Playlist.AdvanceReason.COMPLETED));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps forward from 2 to 0, and `previous` wraps back from 0 to 2.
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays index 2 on completion, but a manual skip from the last track neither
        // repeats nor wraps. From index 0 a manual skip goes to 1.
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
        playlist.setCurrentIndex(0);
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void shuffledPlayVisitsEveryTrackOnce() {
        Playlist playlist = tracks(8);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffle();
        HashSet<Integer> played = new HashSet<Integer>();
        // Eight manual steps through eight shuffled tracks with repeat on must land on eight
        // distinct indexes.
        for (int i = 0; i < 8; i++) {
            assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(8, played.size());
    }

    /** Runs a LOAD of the manager and returns the status of its answer. */
    private String load(long maxAge) {
        // Must come before `registerReceiver`: the constructor replaces the broadcast manager, and
        // a receiver registered on the old one would hear nothing.
        Host host = new Host();
        final List<Intent> answers = new ArrayList<Intent>();
        IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        // Lets answers that carry the default category still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                answers.add(intent);
            }
        }, filter);
        context.startService(new Intent(MANAGER + "action.LOAD", null, context,
                Audio626857_PlaylistManager.class).putExtra(EXTRA + "FILENAME", "test.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
        host.run();
        // Fails if no answer arrived. A PLAYLIST_LOADED answer maps to "LOADED"; any other answer
        // yields its STATUS extra.
        return answers.get(0).getAction().endsWith("PLAYLIST_LOADED") ? "LOADED"
                : answers.get(0).getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void loadAnswersFreshStaleMissingAndBadFiles() throws IOException {
        // No file has been saved yet, so the first LOAD finds nothing.
        assertEquals("NOT_FOUND", load(1000L));
        new Playlist.PlaylistLoader(tracks(2)).save(context, "test.json");
        // The file was just written, so its age is well under the 60000 ms limit; the stored
        // status then reads FRESH.
        assertEquals("LOADED", load(60000L));
        assertEquals("FRESH", Audio626857_PlaylistManager.readStatus(new ContextWrapper(context)).name());
        File file = context.getFileStreamPath("test.json");
        // Back-dates the file by 120 s, making it older than 60000 ms. A max age of 0 is expected
        // to load it regardless of age.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 120000L));
        assertEquals("STALE", load(60000L));
        assertEquals("LOADED", load(0L));
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("{ not json");
        }
        // Text that is not valid JSON must give ERROR_LOADING rather than NOT_FOUND.
        assertEquals("ERROR_LOADING", load(0L));
    }

    @Test
    public void expandingWithTheFeedHostDownIsAnError() {
        // EXPAND works on the current playlist, so one is set first. No stub server runs in this
        // test, so the feed host cannot be reached.
        Audio626857_PlaylistManager.setCurrentPlaylist(tracks(1));
        Host host = new Host();
        context.startService(new Intent(MANAGER + "action.EXPAND", null, context,
                Audio626857_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio626857_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio626857_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio626857_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio626857_track_types));
        host.run();
        assertEquals(PlaylistStatus.ERROR_EXPANDING,
                Audio626857_PlaylistManager.readStatus(new ContextWrapper(context)));
    }
}
