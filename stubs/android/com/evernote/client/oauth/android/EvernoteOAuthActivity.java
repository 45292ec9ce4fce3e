/*
 * Builds the token request URL from the extras that EvernoteSession.authenticate puts in the
 * intent, then fetches and parses the answer on a background thread. The parsed answer, or null
 * when the fetch fails, is handed back to the main thread, where finishWith signs in the current
 * session, sets the result and finishes the activity.
 */
package com.evernote.client.oauth.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the Evernote Android SDK session classes (EvernoteOAuthActivity): a plain sign-in.
 * It asks the host for an access token in one OAuth PLAINTEXT request,
 * GET {host}/oauth?oauth_consumer_key=KEY&oauth_signature_method=PLAINTEXT&oauth_signature=SECRET%26,
 * whose form-encoded answer carries oauth_token, edam_noteStoreUrl, edam_webApiUrlPrefix and
 * edam_userId. On success the current session is signed in with them, they are returned as extras
 * and the result is RESULT_OK; otherwise RESULT_CANCELED.
 */
public class EvernoteOAuthActivity extends Activity {

    public static final String EXTRA_AUTH_TOKEN = "auth_token";
    public static final String EXTRA_NOTESTORE_URL = "notestore_url";
    public static final String EXTRA_WEBAPI_URL_PREFIX = "webapi_url_prefix";
    public static final String EXTRA_USERID = "userid";

    private static final String TAG = "EvernoteOAuthActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike the Evernote SDK, whose activity has the user sign in on Evernote's web page,
        // this stub shows only a progress bar and asks for the token directly, with no step for
        // the user.
        setContentView(new ProgressBar(this));

        Intent intent = getIntent();
        final String url = EvernoteSession.baseUrl(intent.getStringExtra(EvernoteSession.EXTRA_HOST)) + "/oauth"
                + "?oauth_consumer_key=" + Uri.encode(intent.getStringExtra(EvernoteSession.EXTRA_CONSUMER_KEY))
                + "&oauth_signature_method=PLAINTEXT"
                + "&oauth_signature=" + Uri.encode(intent.getStringExtra(EvernoteSession.EXTRA_CONSUMER_SECRET) + "&");
        new Thread() {
            @Override
            public void run() {
                AuthenticationResult result = null;
                try {
                    result = parse(fetch(url));
                } catch (IOException e) {
                    Log.w(TAG, "sign-in failed: " + e);
                }
                final AuthenticationResult answer = result;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finishWith(answer);
                    }
                });
            }
        }.start();
    }

    private void finishWith(AuthenticationResult result) {
        if (result == null) {
            setResult(RESULT_CANCELED);
        } else {
            EvernoteSession session = EvernoteSession.getSession();
            if (session != null) {
                session.setAuthenticationResult(result);
            }
            Intent data = new Intent();
            data.putExtra(EXTRA_AUTH_TOKEN, result.authToken);
            data.putExtra(EXTRA_NOTESTORE_URL, result.noteStoreUrl);
            data.putExtra(EXTRA_WEBAPI_URL_PREFIX, result.webApiUrlPrefix);
            data.putExtra(EXTRA_USERID, result.userId);
            setResult(RESULT_OK, data);
        }
        finish();
    }

    private static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /** Reads the form-encoded token answer; null when it holds no token or note store. */
    private static AuthenticationResult parse(String body) {
        Uri answer = Uri.parse("?" + body.trim());
        AuthenticationResult result = new AuthenticationResult();
        result.authToken = answer.getQueryParameter("oauth_token");
        result.noteStoreUrl = answer.getQueryParameter("edam_noteStoreUrl");
        result.webApiUrlPrefix = answer.getQueryParameter("edam_webApiUrlPrefix");
        String userId = answer.getQueryParameter("edam_userId");
        result.userId = userId != null ? Integer.parseInt(userId) : -1;
        if (result.authToken == null || result.authToken.length() == 0 || result.noteStoreUrl == null) {
            return null;
        }
        return result;
    }
}
