/*
 * Follows a map pack from download to pixels. After the catalogue loads, the test plays a phone
 * that subscribes to the config characteristic of the device's GATT server and writes a map
 * request for pack SWITZERLAND. Once the server reports the pack saved, a DeviceGps ride starts
 * next to a known point of tile 8/133/90, and the right button pages until the map shows. A
 * screenshot pixel on the road is then read and must be opaque black. mapView finds the map in the
 * window's view tree, and the @After step deletes both the tile pack and StandIns' downloads.
 */
package com.ralrevio.bolt.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.view.View;
import android.view.ViewGroup;

import com.ralrevio.bolt.service.maps.BMapManager;
import com.ralrevio.bolt.service.sys.BACfgManager;
import com.ralrevio.bolt.ui.activity.BHomeActivity;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.bolt.cfg.BMapActionCfgPacket;
import com.ralrevio.maps.mapsforge.view.MapsforgeView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;

/**
 * The map page draws the downloaded tiles: on wifi, the phone asks for the Switzerland pack over BLE and the device
 * downloads its zoom-8 tiles; the GPS puts the rider on the road the tile stand-in writes into tile 8/133/90, and the
 * map page, opened with the buttons, shows the road in the theme's colour (black) in the page's screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTilesTest {

    /**
     * The pack id is both sent in the request and deleted after the test, so the two must match.
     */
    private static final long SWITZERLAND = 2;

    @Test
    public void mapPageDrawsTheRoadOfTheDownloadedTile() throws Exception {
        BACfgManager.get().setFirstRunState(BoltCfg.BFirstRunState.COMPLETE);
        BHomeActivity activity = LaunchApp.start();
        LaunchApp.pass(10); // the companion GATT server starts
        StandIns.joinWifi("home");
        assertTrue("catalogue 2 loaded", StandIns.await(() -> BMapManager.get().getMapPackVersion() == 2, 30));
        // Shadow.extract gives the Robolectric shadow of the server the app serves, and the test
        // plays the remote phone through it.
        ShadowDeviceBluetoothGattServer server = Shadow.extract(ShadowDeviceBluetoothGattServer.serving());
        BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:68");
        // The phone subscribes before it writes, so the server has a subscriber for its replies;
        // the returned characteristic is the one the write targets.
        BluetoothGattCharacteristic cfg = server.subscribe(phone, BTLECharacteristic.Type.BOLT_CFG.getWahooBasedUuid());
        // The arguments follow onCharacteristicWriteRequest: request id 1, not a prepared write,
        // response needed, offset 0, then the encoded request for pack SWITZERLAND.
        server.notifyOnCharacteristicWriteRequest(phone, 1, cfg, false, true, 0,
                BMapActionCfgPacket.encodeReq(2, SWITZERLAND));
        // A longer bound than the catalogue's, because the tiles must be downloaded and saved
        // first.
        assertTrue("pack saved", StandIns.await(() -> MapPackBleTest.savedReported(server), 60));

        // the road's middle node in tile 8/133/90: half its width and 0.45 of its height (in degrees) from its NW corner
        double north = MercatorProjection.tileYToLatitude(90, (byte) 8);
        double south = MercatorProjection.tileYToLatitude(91, (byte) 8);
        double west = MercatorProjection.tileXToLongitude(133, (byte) 8);
        double east = MercatorProjection.tileXToLongitude(134, (byte) 8);
        LatLong node = new LatLong(north + (south - north) * 0.45, west + (east - west) * 0.5);
        DeviceGps gps = new DeviceGps();
        gps.lat = node.latitude;
        // The rider starts 3 * 5 = 15 divided by DeviceGps.M_PER_DEG degrees of longitude west of
        // the node, and ride(3) then moves the fix.
        gps.lon = node.longitude - 3 * 5 / DeviceGps.M_PER_DEG;
        gps.ride(3);

        // Each round presses and releases the right button, and the loop stops once the page name
        // contains (MAP). The bound of 10 ends the loop, and the assert after it fails if the map
        // page never came.
        for (int i = 0; i < 10 && !LaunchApp.currentPage(activity).contains("(MAP)"); i++) {
            LaunchApp.press("right_button.down");
            LaunchApp.press("right_button.up");
        }
        assertEquals("BMapFragment (MAP)", LaunchApp.currentPage(activity));

        // a point of the road's first part (towards its start at 0.1, 0.1), off the rider's marker in the middle
        LatLong onRoad = new LatLong(node.latitude + (north + (south - north) * 0.1 - node.latitude) / 200,
                node.longitude + (west + (east - west) * 0.1 - node.longitude) / 200);
        LaunchApp.pass(5); // the tiles are rendered on mapsforge's threads, the page drawn as they come
        // The map view is found by its type, searching the window's whole view tree.
        MapsforgeView map = mapView(activity.getWindow().getDecorView());
        int[] window = new int[2];
        // getLocationInWindow gives the map's top-left corner in window pixels; adding it to the
        // map-relative projected point gives the pixel in the screenshot of the window.
        map.getLocationInWindow(window);
        Point p = map.getMapViewProjection().toPixels(onRoad);
        BufferedImage page = ImageIO.read(LaunchApp.save(activity, "screenshot-maptiles.png"));
        // Rounding the projected doubles picks the pixel whose centre is nearest the road point.
        int colour = page.getRGB(window[0] + (int) Math.round(p.x), window[1] + (int) Math.round(p.y));
        // 0xFF000000 is opaque black in ARGB, so an anti-aliased edge, a missing tile or the
        // marker gives another value.
        assertEquals("the road's colour", 0xFF000000, colour);
    }

    /**
     * Depth-first search in child order that returns the first MapsforgeView, or null when there
     * is none. For a view that is not a group, the instanceof test ends the loop at once.
     */
    private static MapsforgeView mapView(View view) {
        if (view instanceof MapsforgeView) {
            return (MapsforgeView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            MapsforgeView found = mapView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @After
    public void removeDownloads() {
        // The saved tile pack is removed through BMapManager, as well as StandIns' downloads.
        BMapManager.get().deleteTilePack(SWITZERLAND);
        StandIns.removeDownloads();
    }
}
