package com.elratix.eljocker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status of a live stream from its SHOUTcast v1 server: the page 7.html on the
 * stream's host and port holds one line
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 * inside html and body tags.
 */
public class CacheStatusTask extends TrackInfoTask<String, TrackMetadata> {

    /** Receives the result on the main thread. */
    public interface Listener {
        /** @param metadata the status, or null when the page could not be fetched or read */
        void onMetadataLoaded(TrackMetadata metadata);
    }

    private final Listener listener;

    public CacheStatusTask(Listener listener) {
        this.listener = listener;
    }

    /** Takes the stream URL, e.g. http://host:8000/stream gives http://host:8000/7.html. */
    @Override
    protected TrackMetadata doInBackground(String... streamUrls) {
        try {
            URL stream = new URL(streamUrls[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            StringBuilder text = new StringBuilder();

            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // SHOUTcast v1 sends the status page only to browsers; other clients get the stream
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        connection.getInputStream(), "UTF-8"));
                String line;

                while ((line = reader.readLine()) != null) {
                    text.append(line);
                }

                reader.close();
            } finally {
                connection.disconnect();
            }

            return parse(text.toString());
        } catch (IOException e) {
            return null;
        }
    }

    /** Null unless the page holds seven fields with six numbers; the song title may hold commas. */
    private static TrackMetadata parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);

        if (fields.length < 7) {
            return null;
        }

        try {
            return new TrackMetadata(Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onMetadataLoaded(metadata);
    }
}
