package com.evlalor.cashew.api;

/**
 * Exception raised when a network error occurred.
 */
public final class NetworkException extends Exception {
}
