package com.evlalor.cashew.api;

/**
 * Exception raised when the application cannot read cache entry.
 */
public final class CacheException extends Exception {

}
