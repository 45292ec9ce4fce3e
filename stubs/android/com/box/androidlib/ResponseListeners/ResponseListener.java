package com.box.androidlib.ResponseListeners;

import java.io.IOException;

/**
 * Stand-in for the Box Android library v1 (no Box server here): what every listener hears when
 * the account folder cannot be read or written.
 */
public interface ResponseListener {

    void onIOException(IOException e);
}
