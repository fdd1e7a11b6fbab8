/*
 * Checks that the version string shows the SDK level reported at start, a dash, and the app's
 * version code.
 */
package com.ralrevio.bolt.launch;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import com.ralrevio.bolt.service.sys.BUpgradeManager;
import com.ralrevio.bolt.service.sys.BUpgradeManagerApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The version on the sys info page: the ROM's, as the launcher reports it when the app starts, then the app's. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SysInfoVersionTest {

    @Test
    public void sysInfoShowsTheRomVersionTheLauncherReports() {
        LaunchApp.start();
        // The ROM's build number (the last part of its version), then the app's version code
        assertEquals(Build.VERSION.SDK_INT + "-" + BUpgradeManagerApp.get().getVersionCode(0),
                BUpgradeManager.get().getVersionStr());
    }
}
