package com.elratix.eljocker;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it (an asset of
 * the playlist folder, or a file URL) into the matching public folder, adds it to the media store
 * flagged for that use and sets it as the default. Broadcasts locally RINGTONE_SET, or ERROR when
 * any step fails (missing track, no storage, no WRITE_SETTINGS).
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.elratix.eljocker.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * Extras AUDIO_ITEM (the AudioItem), AUDIO_FOLDER (its asset folder) and RINGTONE_TYPE
     * (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM).
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = PREFIX + "RINGTONE_SET";

        try {
            File file = copyTrack(item, folder, type);

            RingtoneManager.setActualDefaultRingtoneUri(this, type, addToMediaStore(file, item, type));
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            result = PREFIX + "ERROR";
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    private File copyTrack(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_NOTIFICATION
                ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                        : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        InputStream in;

        dir.mkdirs();

        if (item.isAsset()) {
            // same path rule as the screens: relative to the playlist folder when one is set
            in = getAssets().open(folder != null && !"".equals(folder)
                    ? folder + "/" + item.uri : item.uri);
        } else {
            in = new URL(item.uri).openStream();
        }

        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;

            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }

        return file;
    }

    /** Replaces an earlier entry for the same file, so setting a track twice works. */
    private Uri addToMediaStore(File file, AudioItem item, int type) {
        String path = file.getAbsolutePath();
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentValues values = new ContentValues();

        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path)));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE,
                type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?",
                new String[] { path });
        Uri uri = getContentResolver().insert(table, values);

        return uri != null ? uri : Uri.fromFile(file);
    }
}
