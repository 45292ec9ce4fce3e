/*
 * Box login screen: it inflates the Box layout, wires the login button to startLogin and lists
 * entries cached under the "box.net" type. Tapping a cached entry hands its JSON to the
 * BoxProvider. A fresh login ends in onActivityResult, which passes the returned token to
 * fetchAccountInfo. Both paths call relaunchTabs on success, so tabs that matched the Box service
 * reload.
 */
package com.evlalor.cashew.item.box;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evlalor.cashew.R;
import com.evlalor.cashew.access.AppConfig;
import com.evlalor.cashew.item.auth.AuthCallback;
import com.evlalor.cashew.item.auth.AuthFragment;
import com.evlalor.cashew.item.auth.AuthService;
import com.evlalor.cashew.tool.Analytics;

import org.json.JSONObject;

public class BoxFragment extends AuthFragment {

    /**
     * Get a new instance of this fragment.
     * @return new instance of fragment
     */
    public static BoxFragment newInstance(final String tabKey,
                                          final String url, final Bundle b) {
        // Unlike AuthFragment.create, this keeps the caller's bundle under "bundle_data".
        BoxFragment fragment = new BoxFragment();
        Bundle args = new Bundle();
        args.putString("kwTabKey", tabKey);
        args.putString("kwUrl", url);
        args.putBundle("bundle_data", b);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.service_auth_box, container, false);
        loadingView = (LinearLayout) v.findViewById(R.id.box_loading);
        offlineView = (LinearLayout) v.findViewById(R.id.box_offline);
        loginButton = (Button) v.findViewById(R.id.box_offline_login);

        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                startLogin();
            }
        });

        // The list should keep track of this item.
        final View listTitle = v.findViewById(R.id.auth_list_title);
        final LinearLayout authList = (LinearLayout) v.findViewById(R.id.auth_list);

        // Each row carries its cached entry as the tag; handleAuthResponse receives it with a
        // callback that reloads tabs on success or shows a toast on failure.
        populateList("box.net", listTitle, authList, new View.OnClickListener() {
            @Override
            public void onClick(final View authListView) {
                // Captured once, so the failure toast uses the activity that was current at click
                // time.
                final Activity activity = getActivity();
                BoxProvider provider = (BoxProvider) releaseView();
                provider.handleAuthResponse(
                        activity,
                        (JSONObject) authListView.getTag(),
                        new AuthCallback() {
                            @Override
                            public void onSuccess() {
                                relaunchTabs();
                            }

                            @Override
                            public void onFailure() {
                                Toast.makeText(
                                        activity,
                                        R.string.service_auth_failed,
                                        Toast.LENGTH_LONG
                                ).show();
                                authList.invalidate();
                            }
                        }
                );
            }
        });
        fadeIn();
        return v;
    }

    /**
     * Shows the loading panel, then either starts Box authentication or, if already logged in,
     * goes straight to reloading tabs.
     */
    protected final void startLogin() {
        setPanelVisibility(View.VISIBLE, View.GONE);
        if (!BoxProvider.peekInstance().isLoggedIn()) {
            BoxProvider ap = BoxProvider.peekInstance();
            ap.startAuthentication(getActivity());
        } else {
            relaunchTabs();
        }
    }

    @Override
    protected final void logLogin() {
        // Long.parseLong throws NumberFormatException if the app key is not a decimal number.
        Analytics.sendInAppEvent("ServiceLogIn", "box",
                Long.parseLong(AppConfig.getAppKey()));
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Check which request we're responding to
        if (requestCode == 100) {
            // Make sure the request was successful
            if (resultCode == 1) {
                // A result of 1 carries the token in the "AUTH_TOKEN" extra; a failed account
                // fetch calls startLogin again, which restarts authentication while the provider
                // still reports no login.
                String authToken = data.getStringExtra("AUTH_TOKEN");
                BoxProvider p = BoxProvider.peekInstance();
                p.fetchAccountInfo(getActivity(), authToken, new AuthCallback() {

                    @Override
                    public void onSuccess() {
                        relaunchTabs();
                    }

                    @Override
                    public void onFailure() {
                        startLogin();
                    }
                });
            } else {
                // Result 2 also shows a toast; every result other than 1 returns to the offline
                // panel, so the login button shows again.
                if (resultCode == 2) {
                    Toast.makeText(getActivity().getApplicationContext(),
                            "Unable to log into Box",
                                            Toast.LENGTH_LONG)
                            .show();
                }
                setPanelVisibility(View.GONE, View.VISIBLE);
            }
        }
    }


    @Override
    protected final AuthService releaseView() {
        // The same provider from peekInstance is used by startLogin and onActivityResult.
        return BoxProvider.peekInstance();
    }

}
