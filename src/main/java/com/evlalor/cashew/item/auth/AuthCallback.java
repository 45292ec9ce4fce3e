package com.evlalor.cashew.item.auth;

/**
 * Callback used from an AuthService.
 */
public interface AuthCallback {

    /**
     * The call was successful.
     */
    void onSuccess();

    /**
     * The call failed.
     */
    void onFailure();

}
