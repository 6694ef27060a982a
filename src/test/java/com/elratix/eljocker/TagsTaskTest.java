/*
 * Checks that `AssetTrackInfoTask` and `FileMetadataTask` report a track's title, artist, album
 * and year through `InfoCallback`. Robolectric's metadata retriever shadow answers only for data
 * sources registered beforehand. Each test therefore registers tags under the key the task is
 * expected to use: descriptor, offset and length for an asset, and the URL string for a file. Each
 * run waits for the background part, then drains the main looper so the callback has filled
 * `result`.
 */
package com.elratix.eljocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Tags read by AssetTrackInfoTask and FileMetadataTask from what the host registered. */
@RunWith(RobolectricTestRunner.class)
public class TagsTaskTest {
    /**
     * One slot the anonymous callback can write, read by `assertTags`.
     */
    private final TrackInfo[] result = new TrackInfo[1];
    private final InfoCallback callback = new InfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            result[0] = info;
        }
    };

    private static void addTags(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sines");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
    }

    private void assertTags() {
        assertEquals("Tone", result[0].title);
        assertEquals("Sox", result[0].artist);
        assertEquals("Sines", result[0].album);
        assertEquals("2024", result[0].year);
    }

    @Test
    public void assetTrackTags() throws Exception {
        AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio626857/playlist_1073979_834511_626857/track1.mp3");
        // Registered under the asset's file descriptor, start offset and length, the same triple
        // the task receives through the `AssetFileDescriptor`.
        addTags(DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(),
                file.getLength()));

        new AssetTrackInfoTask(callback).execute(file).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        assertTags();
    }

    @Test
    public void fileTagsAndUnreadableFile() throws Exception {
        // The shadow answers from what was registered for each URL, so no server has to be
        // listening on this port.
        String url = "http://127.0.0.1:8765/files/remote.mp3";
        String bad = "http://127.0.0.1:8765/files/missing.mp3";
        addTags(DataSource.toDataSource(url));
        // Registering an exception makes setting this source throw inside the task.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad),
                new IllegalArgumentException());

        new FileMetadataTask(callback).execute(url).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertTags();

        new FileMetadataTask(callback).execute(bad).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // The slot still holds the tags from the first run, so this passes only if the task called
        // back with null.
        assertNull(result[0]);
    }
}
