package com.dorsalio.mdfsdas.sarewe;

/** A stream server's status (the Shoutcast /7.html line). */
public final class TrackInfo2 {

    /**
     * This has zeros and an empty song. Because callers compare by reference, a parsed page with
     * the same values does not count as empty.
     */
    private static final TrackInfo2 EMPTY = new TrackInfo2(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 0 when the server says the stream is offline. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    /**
     * When parsed from /7.html, HTML entities are already decoded.
     */
    private final String currentSong;

    public TrackInfo2(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String currentSong) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.currentSong = currentSong;
    }

    /** The one instance that stands for "no info"; callers compare with it by reference. */
    public static TrackInfo2 empty() {
        return EMPTY;
    }

    public String getCurrentSong() {
        return currentSong;
    }
}
