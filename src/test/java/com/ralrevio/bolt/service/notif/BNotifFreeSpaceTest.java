/*
 * Starts the app, broadcasts the storage manager's hook to set a 25 MB map warning limit, then
 * checks that the dialog slot holds no free-space notice.
 */
package com.ralrevio.bolt.service.notif;

import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.ralrevio.bolt.launch.LaunchApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * BStorageManager's free-space check on a fresh device: the storage has room above the map warning limit, so no "Storage full"
 * dialog takes the footer. The app's own hook sets the limit and checks at once.
 */
@RunWith(RobolectricTestRunner.class)
public class BNotifFreeSpaceTest {

    @Test
    public void aFreshDeviceHasRoom() {
        LaunchApp.start();
        // The extra sets the limit in megabytes, and the hook runs the free-space check straight
        // away.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.ralrevio.bolt.BStorageManager.SET_MAP_LIMIT").putExtra("MapWarningLimitMb", 25));
        // Lets the check and any resulting notification complete before the dialog slot is read.
        LaunchApp.pass(1);
        assertFalse(BNotifManager.get().getDlgNotif() instanceof BNotif_FreeSpace);
    }
}
