package com.elratix.eljocker;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one start intent after the other, and broadcasts DOWNLOADING,
 * PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE).
 * Every broadcast carries the start intent's extras. The request sends ACCEPT_HEADER; an answer
 * other than 200 or of a type in UNACCEPTABLE_MIME_TYPES is an error.
 *
 * The action CANCEL takes effect in onStartCommand, so it does not wait behind the running
 * download: downloads of FROM_URI started up to its TIMESTAMP stop at the next block or do not
 * start.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.elratix.eljocker.extra.";
    private static final String CANCEL = "com.elratix.eljocker.FileDownloader.action.CANCEL";

    /** URI to the TIMESTAMP of its latest CANCEL. */
    private final ConcurrentHashMap<String, Long> cancels = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (CANCEL.equals(intent.getAction())) {
            cancels.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0L));
        }
        // The CANCEL is queued too, only so that its record is dropped once the downloads before
        // it are done and the service stops as usual.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancels.get(fromUri);
        return cancelTime != null && cancelTime >= timestamp;
    }

    /** A result broadcast carrying the start intent's extras. */
    private Intent reply(String what, Intent start) {
        Intent intent = new Intent("com.elratix.eljocker.FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent.putExtras(start);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendProgress(Intent start, long progress, long total) {
        send(reply("PROGRESS", start).putExtra(EXTRA + "PROGRESS_BYTES", progress).putExtra(EXTRA + "TOTAL_BYTES", total));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0L);
        if (CANCEL.equals(intent.getAction())) {
            cancels.remove(fromUri, timestamp);
            return;
        }
        if (isCancelled(fromUri, timestamp)) {
            send(reply("CANCELLED", intent));
            return;
        }
        send(reply("DOWNLOADING", intent));
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        HttpURLConnection connection = null;
        boolean opened = false;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                for (String bad : unacceptable) {
                    if (type.startsWith(bad)) {
                        throw new IOException("Not audio: " + type);
                    }
                }
            }
            long total = connection.getContentLength();
            long progress = 0;
            long reported = 0;
            byte[] buffer = new byte[8192];
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            opened = true;
            try {
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    if (isCancelled(fromUri, timestamp)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    progress += n;
                    // Progress goes out every 64 KiB and once at the end.
                    if (progress - reported >= 65536) {
                        sendProgress(intent, progress, total);
                        reported = progress;
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (isCancelled(fromUri, timestamp)) {
                file.delete();
                send(reply("CANCELLED", intent));
                return;
            }
            sendProgress(intent, progress, total);
            send(reply("DOWNLOADED", intent));
        } catch (IOException e) {
            if (opened) {
                file.delete();
            }
            send(reply("ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
