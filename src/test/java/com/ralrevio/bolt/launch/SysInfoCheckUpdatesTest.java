package com.ralrevio.bolt.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralrevio.bolt.service.sys.BUpgradeManagerApp;
import com.ralrevio.bolt.ui.activity.BHomeActivity;
import com.ralrevio.bolt.ui.fragment.BSysInfoFragment;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * "Check updates" on the sys info page, pressed as the rider presses it: from Settings down to Sys info, open it,
 * down to the check row and press it; the app asks the download stand-in for the app versions again. Ready again, it
 * asks to install (the host's battery at 90 %): YES, and the launcher installs the newer app as the device turns off.
 */
@RunWith(RobolectricTestRunner.class)
public class SysInfoCheckUpdatesTest {

    @Test
    public void checkUpdatesOnSysInfoAsksTheDownloadServer() throws Exception {
        BHomeActivity activity = SharePhone.startPastFirstRun();
        StandIns.joinWifi("home"); // the wifi join checks once by itself
        // State 5 is awaited before the baseline is taken, so requests from the wifi-triggered
        // check are already counted.
        assertTrue("first check done", StandIns.await(() -> BUpgradeManagerApp.get().getUpgradeState() == 5, 30));
        int before = versionRequests();

        LaunchApp.press("power_button.pressed");
        selectRow(activity, "sysInfoItem");
        LaunchApp.press("center_button.down");
        // On failure, the assertion message is the name of the page currently shown.
        assertTrue(LaunchApp.currentPage(activity), MenuRows.page(activity) instanceof BSysInfoFragment);
        selectRow(activity, "versionAction");
        LaunchApp.press("center_button.down"); // CHECK

        // Only a count above the baseline proves that the pressed row made a new request.
        assertTrue("version.json asked again", StandIns.await(() -> versionRequests() > before, 30));
        assertTrue("ready again", StandIns.await(() -> BUpgradeManagerApp.get().getUpgradeState() == 5, 30));
        LaunchApp.press("right_button.down"); // YES
        // A non-null power state from the launcher shadow means the device was turned off to
        // install.
        assertTrue("device turned off", StandIns.await(() -> ShadowDeviceLauncher.getPowerState() != null, 30));
        // A versionCode of 2 under the app's package shows that the newer APK was installed.
        assertEquals(2, RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo("com.ralrevio.bolt", 0).versionCode);
    }

    @After
    public void removeDownloads() {
        StandIns.removeDownloads();
    }

    /** Presses down until the page's menu row of that name is selected. */
    static void selectRow(BHomeActivity activity, String row) {
        // Gives up after 40 presses. Selection is tested by identity: the adapter's selected item
        // must be the same object as its field named by row, read through MenuRows.field.
        for (int i = 0; i < 40; i++) {
            Object adapter = MenuRows.field(MenuRows.page(activity), "mAdapter");
            if (adapter != null && MenuRows.field(adapter, "mSelectedItem") == MenuRows.field(adapter, row)) {
                return;
            }
            LaunchApp.press("down_button.down");
        }
        throw new AssertionError(row + " not reached on " + LaunchApp.currentPage(activity));
    }

    /**
     * Counts every served path that begins with the version.json path, query strings included.
     * Checked exceptions are rethrown as AssertionError so the method can be called inside an
     * await lambda.
     */
    private static int versionRequests() {
        try {
            JSONArray served = StandIns.call("http://downloads.example/_standin/downloads", null).getJSONArray("served");
            int n = 0;
            for (int i = 0; i < served.length(); i++) {
                if (served.getJSONObject(i).getString("path").startsWith("/boltapp/version.json")) {
                    n++;
                }
            }
            return n;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
