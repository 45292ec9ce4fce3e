package com.evernote.client.oauth.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.userstore.UserStore;
import com.evernote.thrift.protocol.TBinaryProtocol;
import com.evernote.thrift.transport.THttpClient;
import com.evernote.thrift.transport.TTransportException;

/**
 * Stand-in for the Evernote Android SDK session classes (EvernoteSession): one signed-in account
 * (or none), with Thrift-over-HTTP NoteStore and UserStore clients for it. Each init replaces the
 * current session with the given one, so a saved account can be switched to.
 */
public class EvernoteSession {

    /** Request code of the sign-in activity's result. */
    public static final int REQUEST_CODE_OAUTH = 10101;

    static final String EXTRA_HOST = "evernote_host";
    static final String EXTRA_CONSUMER_KEY = "consumer_key";
    static final String EXTRA_CONSUMER_SECRET = "consumer_secret";

    private static EvernoteSession session;

    private final String consumerKey;
    private final String consumerSecret;
    private final String host;
    private AuthenticationResult authenticationResult;

    private EvernoteSession(String consumerKey, String consumerSecret, String host,
            AuthenticationResult authenticationResult) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.host = host;
        this.authenticationResult = authenticationResult;
    }

    /**
     * Makes the session for the app's key and secret at the given Evernote host ("www.evernote.com",
     * or "http://127.0.0.1:8080" with its scheme), signed in with the given result when it holds a
     * token.
     */
    public static EvernoteSession init(Context context, String consumerKey, String consumerSecret,
            String evernoteHost, AuthenticationResult authenticationResult) {
        session = new EvernoteSession(consumerKey, consumerSecret, evernoteHost, authenticationResult);
        return session;
    }

    /** The session of the last init, or null. */
    public static EvernoteSession getSession() {
        return session;
    }

    public AuthenticationResult getmAuthenticationResult() {
        return authenticationResult;
    }

    void setAuthenticationResult(AuthenticationResult authenticationResult) {
        this.authenticationResult = authenticationResult;
    }

    public boolean isLoggedIn() {
        return authenticationResult != null && authenticationResult.authToken != null;
    }

    public String getAuthToken() {
        return isLoggedIn() ? authenticationResult.authToken : null;
    }

    /**
     * Starts the sign-in activity; its result comes back to the activity with REQUEST_CODE_OAUTH
     * and the session is signed in when it is RESULT_OK.
     */
    public void authenticate(Context context) {
        Intent intent = new Intent(context, EvernoteOAuthActivity.class);
        intent.putExtra(EXTRA_HOST, host);
        intent.putExtra(EXTRA_CONSUMER_KEY, consumerKey);
        intent.putExtra(EXTRA_CONSUMER_SECRET, consumerSecret);
        ((Activity) context).startActivityForResult(intent, REQUEST_CODE_OAUTH);
    }

    /** Forgets the signed-in account. */
    public void logOut(Context context) {
        authenticationResult = null;
    }

    /** A client for the signed-in account's note store (its noteStoreUrl). */
    public NoteStore.Client createNoteStore() throws TTransportException {
        THttpClient transport = new THttpClient(authenticationResult.noteStoreUrl);
        return new NoteStore.Client(new TBinaryProtocol(transport));
    }

    /** A client for the host's user store, {host}/edam/user. */
    public UserStore.Client createUserStore() throws TTransportException {
        THttpClient transport = new THttpClient(baseUrl(host) + "/edam/user");
        return new UserStore.Client(new TBinaryProtocol(transport));
    }

    /** "https://" + host, unless the host already names its scheme. */
    static String baseUrl(String host) {
        return host.contains("://") ? host : "https://" + host;
    }
}
