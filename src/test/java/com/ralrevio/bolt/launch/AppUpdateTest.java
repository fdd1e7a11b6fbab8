/*
 * Runs the app update end to end over wifi. Joining a network starts the version check, and the
 * test polls BUpgradeManagerApp until upgrade state 5. It then compares the downloaded APK byte
 * for byte with what the download URL serves. Confirming the install must end with the device
 * powering off and the package manager reporting version 2.
 */
package com.ralrevio.bolt.launch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInfo;

import com.ralrevio.bolt.service.sys.BUpgradeManager;
import com.ralrevio.bolt.service.sys.BUpgradeManagerApp;
import com.ralrevio.boltcommon.sys.BApkUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/**
 * The app update against the download stand-in: when the device joins a wifi network it checks version.json, finds
 * a newer version and downloads its APK whole to where the launcher installs it from; confirmed, the launcher
 * installs it as the device turns off.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    @Test
    public void joiningWifiDownloadsTheNewerApp() throws Exception {
        LaunchApp.start();
        StandIns.joinWifi("home");

        // The local file the version-2 APK is expected in; read after the download finishes.
        File apk = BApkUtils.getApkFile(2);
        // Polls until upgrade state 5, the state this test treats as downloaded, and fails if the
        // limit of 30 passes.
        assertTrue("downloaded", StandIns.await(() -> BUpgradeManagerApp.get().getUpgradeState() == 5, 30));
        byte[] served;
        try (InputStream in = new URL("http://downloads.example/boltapp/default/bolt-2.apk").openStream()) {
            served = in.readAllBytes();
        }
        // A byte-for-byte match means the download was complete and not cut short or changed.
        assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
        assertTrue(BApkUtils.getBoltAppUpgradeApk(RuntimeEnvironment.getApplication()) != null);

        BUpgradeManager.get().installUpgrades(); // the rider confirms the install
        // A non-null power state from ShadowDeviceLauncher shows the launcher turned the device
        // off, which comes before the install.
        assertTrue("device turned off", StandIns.await(() -> ShadowDeviceLauncher.getPowerState() != null, 30));
        PackageInfo installed = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo("com.ralrevio.bolt", 0);
        // Version code 2 matches the getApkFile(2) file, so the installed package is the
        // downloaded one.
        assertEquals(2, installed.versionCode);
    }

    @After
    public void removeDownloads() {
        // Deletes what this test downloaded, so a later test does not find an APK already present.
        StandIns.removeDownloads();
    }
}
