package com.evlalor.cashew.cache.dump;

/**
 * Dump callback for async tasks.
 */
public interface DumpCallback {

}
