/*
 * Starts the app, puts the device on a wifi network through StandIns, then polls BMapManager until
 * its map-pack version reads 2. It then checks that tile pack 3 of the loaded pack is named
 * Austria. JUnit runs the @After step even when the test fails, so the catalogue StandIns
 * downloaded is always removed.
 */
package com.ralrevio.bolt.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralrevio.bolt.service.maps.BMapManager;
import com.ralrevio.boltcommon.maps.BMapPack;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The map-pack catalogue against the download stand-in: with the device on a wifi network it asks for the map-pack
 * version, finds version 2 newer than the built-in 1, downloads the catalogue and loads its packs (Austria is only in
 * the stand-in's).
 */
@RunWith(RobolectricTestRunner.class)
public class MapPackDownloadTest {

    @Test
    public void joiningWifiLoadsTheNewerCatalogue() {
        LaunchApp.start();
        StandIns.joinWifi("home");

        // The version is polled, not read once, because the download and load run after the wifi
        // join returns. A false result after the bounded wait fails with the message instead of
        // hanging.
        assertTrue("catalogue 2 loaded", StandIns.await(() -> BMapManager.get().getMapPackVersion() == 2, 30));
        BMapPack pack = BMapManager.get().getMapPack();
        assertNotNull(pack.getTilePack(3));
        assertEquals("Austria", pack.getTilePack(3).getName());
    }

    @After
    public void removeDownloads() {
        StandIns.removeDownloads();
    }
}
