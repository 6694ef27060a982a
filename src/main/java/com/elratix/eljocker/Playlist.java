/*
 * Holds one screen's tracks together with a cursor, a play order and shuffle and repeat modes,
 * plus two helpers that create and persist such playlists. PlaylistExpander collects tracks from
 * resource arrays or from plain arrays, fetching RSS feeds over HTTP to replace each podcast entry
 * with its episodes, and build() copies everything it gathered into a new Playlist. PlaylistLoader
 * writes a playlist's fields and tracks as one JSON object to a private file and reads it back in
 * two calls: load() parses the file, then getPlaylist() turns the JSON into a Playlist. Each
 * helper keeps a volatile state that another thread can set to CANCELLED, which stops its loop
 * between steps.
 */
package com.elratix.eljocker;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, with the cursor of the current track, the play order and the playback
 * modes. Playlists are built by a PlaylistExpander and stored by a PlaylistLoader.
 */
public class Playlist {
    private static final String TAG = "Playlist";

    /**
     * SEQUENTIAL plays items in list order; SHUFFLE plays them in the order held by the order
     * list.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * OFF stops at either end; ONE_TRACK replays the current track only when it completes;
     * ALL_TRACKS wraps from the last play position to the first and back.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    /** MANUAL for a user's skip; COMPLETED when a track ends, which honours ONE_TRACK. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** Identity of the playlist: the class name of the screen that owns it. */
    public String id;
    public String name;
    /** Asset folder of the asset tracks. */
    public String folder;
    public String description;
    public String genre;
    public String author;
    public String url;
    /** Image of the playlist (URL). */
    public String artwork;
    public String trackType;
    public String version;
    /** When the playlist's source was last updated. */
    public String updated;
    /**
     * AUTOMATIC is the only value, and it is also the default when a saved file lacks a source.
     */
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    /** Attributes some playlist managers carry over to the expanded playlist. */
    public String flags;
    public String orderKey;
    public String mode;
    public String options;
    public String settings;
    /** Where playback was in the current track. */
    public String position;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Neither build() nor PlaylistLoader sets this, so every playlist they create starts as
     * Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Kept as passed in; build() and getPlaylist() each hand over a list built just for this
     * playlist.
     */
    private final List<AudioItem> items;
    /** Play order while shuffled: indexes into items. */
    private final List<Integer> order = new ArrayList<Integer>();
    /**
     * An index into items in list order, not a position in play order; setCurrentIndex does no
     * range check, and getItem returns null for an out-of-range value.
     */
    private int currentIndex;

    /**
     * The play order starts as 0, 1, 2 and so on, so SHUFFLE before any shuffle() call still plays
     * list order.
     */
    Playlist(List<AudioItem> items) {
        this.items = items;
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    /** True when the track arrays hold an entry that must be expanded, such as a podcast feed. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        // Only the types array is read; a single PODCAST entry is enough for true.
        for (String type : context.getResources().getStringArray(typesArrayRes)) {
            if (AudioItem.Type.parse(type) == AudioItem.Type.PODCAST) {
                return true;
            }
        }
        return false;
    }

    public static void logState() {
        Log.d(TAG, "syncing a playlist with the one AudioService holds");
    }

    public AudioItem getItem(int index) {
        // Returns null instead of throwing for -1 or size(), so callers must check the result.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int size() {
        return items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /** The URI of a track, which is also its key in the audio cache. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** The same playlist: the same owner, whatever its tracks. */
    public boolean isSame(Playlist other) {
        // A null id never matches, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Reference identity only; two playlists with the same tracks are still not equal.
     */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /** The same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            // Each side maps play positions through its own shuffle mode, so a sequential [a, b]
            // matches a shuffled [b, a] whose order is [1, 0]: trackAt(0) on that side gives index
            // 1, which is a.
            if (!AudioItem.areSame(items.get(trackAt(i)), other.items.get(other.trackAt(i)))) {
                return false;
            }
        }
        return true;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match by isSameAs, or -1 when nothing matches.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Exact string match on the URI; the first match wins.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Draws a new play order; the list itself keeps its order. */
    public void shuffle() {
        // Only the order list is permuted, so currentIndex still names the same track, which now
        // sits at a new play position; while SEQUENTIAL the new order goes unused.
        Collections.shuffle(order);
    }

    /** Moves to the track before the current one in play order; false at the start. */
    public boolean previous() {
        // Works in play order; with ALL_TRACKS, stepping back from position 0 wraps to position
        // size()-1, and an empty list always returns false.
        int position = playPosition() - 1;

        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /** Moves to the next track in play order; false when the playlist has ended. */
    public boolean next(AdvanceReason reason) {
        // Completing a track under ONE_TRACK keeps the cursor where it is and only reports whether
        // it is valid; a MANUAL skip advances as usual.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return isValidIndex(currentIndex);
        }
        // Example: 3 tracks, SEQUENTIAL, currentIndex 2 gives position 3, which is past the end;
        // under OFF this returns false with the cursor left at 2, and under ALL_TRACKS it wraps to
        // position 0 and currentIndex 0.
        int position = playPosition() + 1;

        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    private int playPosition() {
        // Under SHUFFLE this finds where the current track sits in the order: with order [2, 0, 1]
        // and currentIndex 0 the result is 1.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(currentIndex) : currentIndex;
    }

    private int trackAt(int position) {
        // The inverse of playPosition: with order [2, 0, 1], position 2 maps to track 1.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    /** Builds a playlist from the track arrays, expanding feeds into their episodes. */
    public static class PlaylistExpander {
        /**
         * PENDING until expand() starts, RUNNING while it works and DONE when it finishes;
         * cancel() sets CANCELLED, which expand() does not overwrite once it is running.
         */
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        public String id;
        public String name;
        /** Asset folder; becomes the playlist's folder. */
        public String path;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String genre;
        public String author;
        public String url;
        public String artwork;
        public String trackType;
        public String version;
        public String updated;
        public String flags;
        public String orderKey;
        public String mode;
        public String options;
        public String settings;
        public int currentIndex;
        public String position;

        /**
         * Tracks collected by addTracks and expand are appended in call order; only a failed
         * expansion empties the list.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile so that a cancel() made on another thread is seen by the worker's loop.
         */
        private volatile State state = State.PENDING;

        /**
         * The context is not kept, and id and name stay null until set.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks of the four resource arrays as they are. */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            Resources r = context.getResources();
            String[] files = r.getStringArray(filesRes);
            String[] titles = r.getStringArray(titlesRes);
            String[] descriptions = r.getStringArray(descriptionsRes);
            String[] types = r.getStringArray(typesRes);

            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.Type.parse(types[i])));
            }
            return this;
        }

        /**
         * Adds the tracks, replacing each feed entry by its episodes. Runs on a worker thread; a
         * feed that cannot be read fails the whole expansion, which build() then reports as null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            state = State.RUNNING;
            try {
                // The state is checked before each entry, so a cancel takes effect after the feed
                // or track being processed.
                for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                    AudioItem.Type type = AudioItem.Type.parse(trackTypes[i]);

                    if (type == AudioItem.Type.PODCAST) {
                        // The feed's episodes take this entry's place, keeping the feed's order.
                        readFeed(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                Log.w(TAG, "cannot expand " + id, e);
                // Tracks added before the failure are dropped as well, so build() returns null,
                // because the state becomes DONE with no items.
                items.clear();
            }
            // Only a still-running expansion becomes DONE; a cancel made during the loop stays
            // CANCELLED.
            if (state == State.RUNNING) {
                state = State.DONE;
            }
            return this;
        }

        /** Adds the items of an RSS feed: title, description and enclosure URL of each. */
        private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the encoding from the document itself.
                parser.setInput(in, null);
                // text holds the trimmed text of the latest text event; title and description hold
                // the values for the item being read.
                String title = "", description = "", enclosure = null, text = "";

                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                        event = parser.next()) {
                    if (event == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                        // The reset at each item start keeps the channel's title and the previous
                        // item's values from carrying over.
                        title = description = "";
                        enclosure = null;
                    } else if (event == XmlPullParser.START_TAG
                            && "enclosure".equals(parser.getName())) {
                        // An enclosure without a url attribute leaves enclosure null, and the item
                        // is then skipped.
                        enclosure = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.TEXT) {
                        // Only the last text event before an end tag counts.
                        text = parser.getText().trim();
                    } else if (event == XmlPullParser.END_TAG) {
                        if ("title".equals(parser.getName())) {
                            title = text;
                        } else if ("description".equals(parser.getName())) {
                            description = text;
                        } else if ("item".equals(parser.getName()) && enclosure != null) {
                            items.add(new AudioItem(enclosure, title, description,
                                    AudioItem.Type.FILE));
                        }
                        // Cleared after every end tag, so an empty element such as an empty title
                        // yields "" rather than the text of the element before it.
                        text = "";
                    }
                }
            } finally {
                // Runs after the try-with-resources has closed the stream.
                connection.disconnect();
            }
        }

        /** The playlist, or null when the expansion failed or was cancelled. */
        public Playlist build() {
            // Example: expanding a list that holds only a feed with no episodes ends as DONE with
            // no items, so this returns null; a PENDING expander filled by addTracks builds even
            // when it is empty.
            if (state == State.CANCELLED || (state == State.DONE && items.isEmpty())) {
                return null;
            }
            // A copy, so later additions to this expander do not change the built playlist.
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = id;
            playlist.name = name;
            playlist.folder = path;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.genre = genre;
            playlist.author = author;
            playlist.url = url;
            playlist.artwork = artwork;
            playlist.trackType = trackType;
            playlist.version = version;
            playlist.updated = updated;
            playlist.source = source;
            playlist.flags = flags;
            playlist.orderKey = orderKey;
            playlist.mode = mode;
            playlist.options = options;
            playlist.settings = settings;
            playlist.position = position;
            playlist.currentIndex = currentIndex;
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }
    }

    /** Saves a playlist to a JSON file in the app's files, and reads it back. */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile so that another thread can set CANCELLED and stop load()'s read
         * loop.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the opened file was last written, in ms. */
        public long timestamp;

        /**
         * Set by the constructor for save(), or replaced by getPlaylist().
         */
        private Playlist playlist;
        /**
         * Set by load() and read by getPlaylist(), so load() must run first.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void load(Context context, String filename) throws IOException {
            // Resolves the name inside the app's private files directory.
            File file = context.getFileStreamPath(filename);

            if (!file.exists()) {
                throw new FileNotFoundException(file.getPath());
            }
            // After a successful load the state stays RUNNING; getPlaylist() is the call that sets
            // DONE.
            state = LoaderState.RUNNING;
            timestamp = file.lastModified();
            // The whole file is buffered at once, sized from its length.
            byte[] data = new byte[(int) file.length()];

            try (FileInputStream in = new FileInputStream(file)) {
                int read = 0;
                // A read may return fewer bytes than asked for, so the loop continues until the
                // buffer is full or the state leaves RUNNING.
                while (read < data.length && state == LoaderState.RUNNING) {
                    read += in.read(data, read, data.length - read);
                }
                // When the load was cancelled, json is not set, the state stays CANCELLED and no
                // exception is thrown.
                if (state == LoaderState.RUNNING) {
                    json = new JSONObject(new String(data, "UTF-8"));
                }
            } catch (JSONException e) {
                // Malformed JSON marks the loader FAILED and reaches the caller as an IOException.
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        public Playlist getPlaylist(Context context) throws IOException {
            try {
                // A missing items, uri or type, shuffleMode, repeatMode or currentIndex raises
                // JSONException, and an unknown enum name raises IllegalArgumentException; both
                // end in FAILED and an IOException.
                JSONArray tracks = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();

                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    // optString without a fallback returns "" for a missing key, so a track title
                    // saved as null comes back as an empty string.
                    AudioItem item = new AudioItem(t.getString("uri"), t.optString("title"),
                            t.optString("description"), AudioItem.Type.valueOf(t.getString("type")));
                    item.album = t.optString("album");
                    item.artist = t.optString("artist");
                    item.year = t.optString("year");
                    items.add(item);
                }
                playlist = new Playlist(items);
                // The null fallback keeps fields that were omitted on save as null, matching the
                // playlist that was written.
                playlist.id = json.optString("id", null);
                playlist.name = json.optString("name", null);
                playlist.folder = json.optString("folder", null);
                playlist.description = json.optString("description", null);
                playlist.genre = json.optString("genre", null);
                playlist.author = json.optString("author", null);
                playlist.url = json.optString("url", null);
                playlist.artwork = json.optString("artwork", null);
                playlist.trackType = json.optString("trackType", null);
                playlist.version = json.optString("version", null);
                playlist.updated = json.optString("updated", null);
                playlist.source = PlaylistSource.valueOf(json.optString("source",
                        PlaylistSource.AUTOMATIC.name()));
                playlist.flags = json.optString("flags", null);
                playlist.orderKey = json.optString("orderKey", null);
                playlist.mode = json.optString("mode", null);
                playlist.options = json.optString("options", null);
                playlist.settings = json.optString("settings", null);
                playlist.position = json.optString("position", null);
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // Taken as stored, with no check against the number of items.
                playlist.currentIndex = json.getInt("currentIndex");
                state = LoaderState.DONE;
                return playlist;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * Needs the playlist given to the constructor or loaded by getPlaylist(); the items field
         * is reachable here because this class is nested in Playlist.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONArray tracks = new JSONArray();

                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("album", item.album).put("artist", item.artist)
                            .put("year", item.year));
                }
                // org.json's put with a null value stores no key, so null fields are left out of
                // the file and read back as null.
                JSONObject out = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("folder", playlist.folder).put("description", playlist.description)
                        .put("genre", playlist.genre).put("author", playlist.author)
                        .put("url", playlist.url).put("artwork", playlist.artwork)
                        .put("trackType", playlist.trackType).put("version", playlist.version)
                        .put("updated", playlist.updated)
                        .put("source", playlist.source.name()).put("flags", playlist.flags)
                        .put("orderKey", playlist.orderKey).put("mode", playlist.mode)
                        .put("options", playlist.options).put("settings", playlist.settings)
                        .put("position", playlist.position)
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex).put("items", tracks);

                // FileOutputStream replaces any existing file; UTF-8 matches the decoding in
                // load().
                try (OutputStreamWriter writer = new OutputStreamWriter(
                        new FileOutputStream(context.getFileStreamPath(filename)), "UTF-8")) {
                    writer.write(out.toString());
                }
                // Set only after the writer has closed, so DONE means the whole JSON was written.
                state = LoaderState.DONE;
            } catch (JSONException | IOException e) {
                state = LoaderState.FAILED;
                // An IOException passes through unchanged, while a JSONException is wrapped, so
                // callers handle a single exception type.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }
    }
}
