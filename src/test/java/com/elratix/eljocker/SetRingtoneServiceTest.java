/*
 * Tests `SetRingtoneService` setting a bundled asset as the default ringtone, notification or
 * alarm sound, and broadcasting ERROR when the asset is missing. A local provider registered under
 * `MediaStore.AUTHORITY` records every inserted row. Tests can therefore check the copied file's
 * path, the sound-type flags and the content URI the service made the default. `setSound` runs the
 * service's work synchronously, then drains the main looper so the local broadcasts reach a list
 * the test can read.
 */
package com.elratix.eljocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.elratix.eljocker.SetRingtoneService.";
    /**
     * The asset folder that holds track1.mp3 (`TagsTaskTest` opens the same path).
     */
    private static final String FOLDER = "Audio626857/playlist_1073979_834511_626857";

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Stands in for the platform media provider as it is for targetSdk 28 (Robolectric's own fake
     * follows the scoped-storage rules of newer targets): keeps the inserted rows.
     */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static so the test can read rows from the provider instance Robolectric creates;
         * `installMediaProvider` clears it, because a static list outlives each test.
         */
        static final List<ContentValues> rows = new ArrayList<ContentValues>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the row count after the insert, so the first insert gets id 1 and the
            // second gets 2. The test matches these ids against the default URI's last segment.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        /**
         * Only `insert` records anything; the other operations answer with nothing.
         */
        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void installMediaProvider() {
        MediaProvider.rows.clear();
        // Registered again before every test, so the service's inserts reach this class.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    /** Runs the service for one asset and returns the actions it broadcast. */
    private List<String> setSound(String asset, int type) {
        final List<String> actions = new ArrayList<String>();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);

        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(asset, "Tone", "", AudioItem.Type.ASSET))
                .putExtra(PREFIX + "AUDIO_FOLDER", FOLDER)
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        // `handleIntent` runs the service's work on this thread. The broadcasts it sends are
        // delivered only once the main looper is drained on the next line.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return actions;
    }

    @Test
    public void assetBecomesTheDefaultOfEachType() {
        // The three arrays run in parallel: index i holds the type, its public folder and its flag
        // column.
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM };
        String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS };
        String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };

        // Each pass adds exactly one row, so `rows.get(i)` is this pass's insert, and the default
        // URI must end in i + 1.
        for (int i = 0; i < types.length; i++) {
            assertEquals(PREFIX + "RINGTONE_SET", setSound("track1.mp3", types[i]).get(0));
            File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]),
                    "track1.mp3");
            assertTrue(copy.length() > 0);
            ContentValues row = MediaProvider.rows.get(i);
            assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            for (int j = 0; j < flags.length; j++) {
                // In each row, only the flag for the current type may be true.
                assertEquals(i == j, row.getAsBoolean(flags[j]));
            }
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
            assertEquals(MediaStore.AUTHORITY, sound.getAuthority());
            assertEquals(String.valueOf(i + 1), sound.getLastPathSegment());
        }
    }

    @Test
    public void missingAssetBroadcastsError() {
        assertEquals(PREFIX + "ERROR", setSound("missing.mp3", RingtoneManager.TYPE_RINGTONE).get(0));
        // A failed copy must leave no default ringtone set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }
}
