package com.rensatix.android.umn_transit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.rensatix.android.activities.MainActivity;
import com.rensatix.android.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherOpensSplashWhichOpensMainWithTheAgency() throws Exception {
        AppRun.server();
        Activity splash = AppRun.start(AppRun.launcherIntent());
        assertTrue(splash instanceof SplashActivity);
        Activity main = AppRun.follow(splash);
        assertTrue(main instanceof MainActivity);
        assertEquals("Larkfield Transit", String.valueOf(((MainActivity) main).getSupportActionBar().getTitle()));
    }
}
