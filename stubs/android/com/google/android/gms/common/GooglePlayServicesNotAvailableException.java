/* Stand-in for Google Play services (common): thrown when the services cannot be used. */
package com.google.android.gms.common;

/** Google Play services are missing or unusable; errorCode is the status of the availability check. */
public final class GooglePlayServicesNotAvailableException extends Exception {
    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Google Play services not available: " + errorCode);
        this.errorCode = errorCode;
    }
}
