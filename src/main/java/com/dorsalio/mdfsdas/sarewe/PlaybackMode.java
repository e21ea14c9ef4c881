package com.dorsalio.mdfsdas.sarewe;

/** How podcast episodes play. */
public enum PlaybackMode {
    /**
     * The only mode: episodes play from their address.
     */
    STREAM
}
