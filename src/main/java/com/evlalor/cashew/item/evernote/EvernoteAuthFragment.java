/*
 * Runs the Evernote sign-in screen on top of AuthFragment, which supplies the panels, the account
 * list and the tab relaunch. newInstance stores its inputs as fragment arguments, and onCreateView
 * wires the login button to startLogin and fills a list of known Evernote accounts. Picking an
 * account starts a session for that account directly. Pressing login shows the loading panel and
 * then either goes straight to the tabs or resumes the session. An OAuth result returns through
 * onActivityResult. Every path gets the same EvernoteService instance through
 * EvernoteService.getInstance.
 */
package com.evlalor.cashew.item.evernote;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evernote.client.oauth.android.EvernoteSession;
import com.evlalor.cashew.R;
import com.evlalor.cashew.access.AppConfig;
import com.evlalor.cashew.item.auth.AuthFragment;
import com.evlalor.cashew.item.auth.AuthService;
import com.evlalor.cashew.tool.Analytics;

import org.json.JSONObject;

public class EvernoteAuthFragment extends AuthFragment {
    /**
     * The values go into the argument Bundle through setArguments rather than constructor fields,
     * so Android keeps them when it re-creates the fragment.
     */
    public static EvernoteAuthFragment newInstance(String kwTabKey, String kwUrl, Bundle bundleData) {
        EvernoteAuthFragment myFragment = new EvernoteAuthFragment();

        Bundle args = new Bundle();
        args.putString("kwTabKey", kwTabKey);
        args.putString("kwUrl", kwUrl);
        args.putBundle("bundle_data", bundleData);
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This screen adds no items to the options menu.
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.service_auth_evernote, container, false);
        loadingView = (LinearLayout) result.findViewById(R.id.loading);
        offlineView = (LinearLayout) result.findViewById(R.id.offline);
        loginButton = (Button) result.findViewById(R.id.offline_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View pButton) {
                startLogin();
            }
        });
        View listTitle = result.findViewById(R.id.auth_list_title);
        final LinearLayout myList = (LinearLayout) result.findViewById(R.id.auth_list);
        populateList("evernote", listTitle, myList, new View.OnClickListener() {
            @Override
            public final void onClick(View item) {
                final FragmentActivity activity = getActivity();
                // The cast needs populateList to have tagged each account row with that account's
                // JSONObject.
                JSONObject user = (JSONObject) item.getTag();

                // The cast on the next line depends on the override of releaseView below, which
                // returns an EvernoteService.
                AuthService service = releaseView();
                if (((EvernoteService) service).initSession(activity, user)) {
                    relaunchTabs();
                } else {
                    Toast.makeText(activity, R.string.service_auth_failed, Toast.LENGTH_LONG).show();
                    // After a failed session start the list stays on screen and is redrawn so
                    // another account can be picked.
                    myList.invalidate();
                }
            }
        });
        fadeIn();
        return result;
    }

    protected final void startLogin() {
        // Shows the loading panel, the reverse of the (GONE, VISIBLE) pair used on failure.
        setPanelVisibility(View.VISIBLE, View.GONE);

        EvernoteService service = EvernoteService.getInstance(getActivity());
        // Without a service the login panel shows again, as after a failed login.
        if (service != null && service.isLoggedIn()) {
            // If the user is already logged in, then we don't want to launch the auth activity
            relaunchTabs();
        } else if (service != null) {
            // When this opens the Evernote OAuth activity, its outcome comes back through
            // onActivityResult.
            service.resumeSession(getActivity());
        } else {
            setPanelVisibility(View.GONE, View.VISIBLE);
        }
    }

    @Override
    protected final void logLogin() {
        // Long.parseLong throws NumberFormatException when the app key is not purely numeric.
        Analytics.sendInAppEvent("ServiceLogIn", "evernote", Long.parseLong(AppConfig.getAppKey()));
        EvernoteService.getInstance(getActivity()).refreshAccountAsync();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The superclass sees every result before the OAuth check.
        super.onActivityResult(requestCode, resultCode, data);

        // Only results for the OAuth request code are handled; any other code goes to the superclass
        // alone.
        if (requestCode == EvernoteSession.REQUEST_CODE_OAUTH) {
            if (resultCode == FragmentActivity.RESULT_OK) {
                relaunchTabs();
            } else {
                // The application context is used for the toast, so it does not depend on the
                // activity's own context.
                Toast.makeText(getActivity().getApplicationContext(), "Unable to log into Evernote", Toast.LENGTH_LONG).show();
                setPanelVisibility(View.GONE, View.VISIBLE);
            }
        }
    }

    @Override
    protected final AuthService releaseView() {
        return EvernoteService.getInstance(getActivity());
    }
}
