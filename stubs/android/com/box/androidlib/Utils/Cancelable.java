package com.box.androidlib.Utils;

/**
 * Stand-in for the Box Android library v1 (no Box server here): a running request that the caller
 * may stop.
 */
public interface Cancelable {

    /** Stops the request; true when it was still running. */
    boolean cancel();
}
