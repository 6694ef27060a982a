package com.elratix.eljocker;

/**
 * The status a SHOUTcast v1 stream server reports on its 7.html page: listener counts, whether a
 * source is on air, the bitrate and the current song.
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Nonzero while the stream is online. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    TrackMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one "no metadata" instance; the screens compare against it by reference. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** The current song, "" when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
