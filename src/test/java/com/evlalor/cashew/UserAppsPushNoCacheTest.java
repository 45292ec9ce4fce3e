/*
 * Logs in on a launcher build and removes the cached list of the user's apps. It then opens the
 * push settings of type 1 twice, once as a fragment in the launcher's settings pane and once as
 * their own activity. In both, only the Notifications preference is listed.
 */
package com.evlalor.cashew;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.evlalor.cashew.cache.CacheStorage;
import com.evlalor.cashew.launcher.LauncherActivity;
import com.evlalor.cashew.settings.launcher.LauncherSettingsPushActivity;
import com.evlalor.cashew.settings.launcher.UserAppsPushFragment;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class UserAppsPushNoCacheTest extends BackendTest {

    /** "My apps" opened before the user's app list is cached lists no apps (both the fragment and the activity). */
    @Test
    public void thePushListWithoutCachedAppsIsEmpty() throws Exception {
        LauncherActivity launcher = SettingsSteps.launchLauncher(server.baseUrl());
        SettingsSteps.logIn(launcher, "demo@example.com", "secret");
        // The cached app list is removed after the login has shown the apps, so both screens open
        // with no list cached.
        CacheStorage.removeFromCache(CacheStorage.getUserAppsPath());

        Bundle args = new Bundle();
        args.putInt("type", 1);
        UserAppsPushFragment fragment = new UserAppsPushFragment();
        fragment.setArguments(args);
        // The fragment goes into R.id.settings and its container is made visible, because prefs
        // later reads the ListView under that view.
        launcher.getFragmentManager().beginTransaction().add(R.id.settings, fragment).commit();
        launcher.findViewById(R.id.settings_container).setVisibility(View.VISIBLE);
        SettingsSteps.settle();
        // Only the Notifications row shows, with no per-app rows after it.
        assertEquals(Arrays.asList("Notifications"), SettingsSteps.prefs(launcher.findViewById(R.id.settings)));

        Intent intent = new Intent(launcher, LauncherSettingsPushActivity.class).putExtra("type", 1);
        // setup() takes the activity through create, start, resume and visible, so its preference
        // list exists before it is read.
        View push = Robolectric.buildActivity(LauncherSettingsPushActivity.class, intent).setup().get().getWindow().getDecorView();
        assertEquals(Arrays.asList("Notifications"), SettingsSteps.prefs(push));
    }
}
