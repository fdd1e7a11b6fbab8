/*
 * Plays the phone's side of the companion BLE link against the device's shadow GATT server. The
 * test subscribes to the cfg characteristic, writes map-pack download requests, and polls the
 * notifications the device sends back, decoding each map pack status packet until the wanted pack
 * reads saved. tilesServed counts the distinct zoom-8 tile paths fetched successfully, and both
 * this test and MapManagementTest compare that count with a pack's tile count. The teardown
 * deletes both packs and the download record so that tiles fetched here are not counted in a later
 * test.
 */
package com.ralrevio.bolt.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;

import com.ralrevio.bolt.service.maps.BMapManager;
import com.ralrevio.bolt.service.sys.BACfgManager;
import com.ralrevio.bolt.service.sys.BFileManager;
import com.ralrevio.boltcommon.maps.BMapTileCoordinate;
import com.ralrevio.boltcommon.maps.BMapTileSet;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.bolt.cfg.BCfgPacket;
import com.ralrevio.connector.packets.bolt.cfg.BMapActionCfgPacket;
import com.ralrevio.connector.packets.bolt.cfg.BMapStatusCfgPacket;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * The map pack the phone asks for over BLE: the phone, played by the host, writes a download action for the
 * Switzerland pack on the cfg characteristic; the device downloads the pack's tiles from the tile stand-in and tells
 * the phone the pack is saved (MAP_PACK_STATUS_CFG).
 */
@RunWith(RobolectricTestRunner.class)
public class MapPackBleTest {

    /**
     * Pack ids in catalogue 2, the catalogue the test waits for below.
     */
    private static final long SWITZERLAND = 2;

    private static final long EUROPE = 1;

    private static final long AUSTRIA = 3;

    @Test
    public void phoneAsksForAPackAndTheDeviceReportsItSaved() throws Exception {
        BACfgManager.get().setFirstRunState(BoltCfg.BFirstRunState.COMPLETE);
        LaunchApp.start();
        LaunchApp.pass(10); // the companion GATT server starts
        StandIns.joinWifi("home");
        assertTrue("catalogue 2 loaded", StandIns.await(() -> BMapManager.get().getMapPackVersion() == 2, 30));

        // serving() gives the GATT server the device opened; Shadow.extract then yields its
        // shadow, which can inject writes and records the notifications sent.
        BluetoothGattServer gattServer = ShadowDeviceBluetoothGattServer.serving();
        assertNotNull(gattServer);
        ShadowDeviceBluetoothGattServer server = Shadow.extract(gattServer);
        // The remote device the host plays. Subscribing it to the cfg characteristic makes the
        // device's replies to it recorded as notifications.
        BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:67");
        BluetoothGattCharacteristic cfg = server.subscribe(phone, BTLECharacteristic.Type.BOLT_CFG.getWahooBasedUuid());
        // Delivered as a write request with request id 1, not a prepared write, with a response
        // needed, at offset 0.
        server.notifyOnCharacteristicWriteRequest(phone, 1, cfg, false, true, 0,
                BMapActionCfgPacket.encodeReq(2, SWITZERLAND));

        assertTrue("pack saved", StandIns.await(() -> savedReported(server), 60));
        long tiles = BMapManager.get().getMapPack().getTilePack(SWITZERLAND).getTileCount();
        // The number of distinct paths must equal the tile count, so a missed tile fails the check
        // while repeated fetches of one tile count once.
        assertEquals(tiles, (long) tilesServed());

        // A folder pack holds no tiles of its own, only its packs: Europe holds Switzerland and Austria. Austria's
        // tiles are already stored for catalogue 2, so no more tiles are fetched.
        for (BMapTileSet set : BMapManager.get().getMapPack().getTilePack(AUSTRIA).getAllTileSets()) {
            for (BMapTileCoordinate c : set.getTileCoordinates()) {
                File tile = new File(BFileManager.get().getMapTilesFolder(), set.getZoom() + "/" + c.getX() + "/" + c.getY() + ".map.gz");
                if (!tile.isFile()) {
                    assertTrue((tile.getParentFile().isDirectory() || tile.getParentFile().mkdirs()) && tile.createNewFile());
                    assertTrue(new File(tile.getPath() + ".2").createNewFile());
                }
            }
        }
        // The second write uses request id 2 and asks for the Europe pack.
        server.notifyOnCharacteristicWriteRequest(phone, 2, cfg, false, true, 0,
                BMapActionCfgPacket.encodeReq(2, EUROPE));
        // Earlier notifications stay in the list, so Switzerland's reply to the first request
        // cannot satisfy this wait; only a saved status for the Europe id does.
        assertTrue("folder pack saved", StandIns.await(() -> savedReported(server, EUROPE), 60));
    }

    @After
    public void removeDownloads() {
        // Runs after a failure too, removing both downloaded packs and clearing the download
        // record that tilesServed reads.
        BMapManager.get().deleteTilePack(SWITZERLAND);
        BMapManager.get().deleteTilePack(EUROPE);
        StandIns.removeDownloads();
    }

    static boolean savedReported(ShadowDeviceBluetoothGattServer server) {
        return savedReported(server, SWITZERLAND);
    }

    static boolean savedReported(ShadowDeviceBluetoothGattServer server, long tilePackId) {
        // Scans every notification kept so far, so a saved status sent at any point counts.
        for (ShadowDeviceBluetoothGattServer.Notification n : server.getNotifications()) {
            // The first byte is the op code; empty packets and packets of other kinds are passed
            // over.
            if (n.value.length > 0 && n.value[0] == BCfgPacket.OpCode.MAP_PACK_STATUS_CFG.getCode()) {
                Decoder decoder = new Decoder(n.value);
                // Skips the op code byte already checked, so decodeRsp starts at the status.
                decoder.uint8();
                BoltCfg.BMapTilePackStatus status = BMapStatusCfgPacket.decodeRsp(decoder).getStatus();
                // A status for another pack, or for this pack not yet saved, is ignored and the
                // scan goes on.
                if (status.getTilePackId() == tilePackId && status.isSaved()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The zoom-8 tiles the tile stand-in served (since it started). */
    static int tilesServed() throws Exception {
        // Read with no body, this returns a served array whose entries carry path, status and
        // method.
        JSONArray served = StandIns.call("http://tiles.example/_standin/downloads", null).getJSONArray("served");
        Set<String> tiles = new HashSet<>();
        for (int i = 0; i < served.length(); i++) {
            String path = served.getJSONObject(i).getString("path");
            // Only GETs answered with status 200 under the catalogue 2 zoom-8 tile path count, and
            // the set holds each path once.
            if (path.startsWith("/map-packs/2/tiles/8/") && served.getJSONObject(i).getInt("status") == 200
                    && "GET".equals(served.getJSONObject(i).getString("method"))) {
                tiles.add(path);
            }
        }
        return tiles.size();
    }
}
