package com.evernote.client.oauth.android;

/**
 * Stand-in for the Evernote Android SDK session classes (AuthenticationResult): what a sign-in
 * gives, held in public fields that the app fills from its saved accounts and reads back to save
 * them.
 */
public class AuthenticationResult {

    public String authToken;

    public String noteStoreUrl;

    public String webApiUrlPrefix;

    public int userId;
}
