/*
 * Pairs an ANT+ power sensor through an emulated radio and waits for the plugin of its device
 * number. It marks that plugin tracking and checks the sensor is connected. Two common pages then
 * give the app the sensor's revisions, and the test polls until the firmware state turns
 * AVAILABLE. Finally it checks the versions in the status and the device_info query recorded by
 * the download server.
 */
package com.ralrevio.bolt.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.crux.codecs.bolt.CruxBoltUpgradeState;
import com.ralrevio.support.stdsensors.StdSensorFwuUtils.StdSensorFwuStatus;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * A KICKR over ANT+ power (transmission type 0xA5) paired as the discovery page's save does: its common pages 80 and
 * 81 give the hardware and firmware revisions, the firmware check asks update.vendor.example's firmware.php (the
 * download stand-in, which holds KICKR 1.4.2 and 1.5.7) and the sensor's firmware state becomes AVAILABLE: 1.5.7.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SensorFirmwareCheckTest {

    @Test
    public void antKickrFirmwareCheckFindsTheStandInsNewerFirmware() throws Exception {
        LaunchApp.start();
        AntPeer.installRadio();
        LaunchApp.pass(12);
        AntPeer kickr = new AntPeer(ANTSensorType.ANTPLUS_BIKE_POWER, 4711, 0xA5);
        assertEquals(ProductType.WAHOO_KICKR, kickr.sensor.getProductType());
        AntPluginPcc plugin = null;
        // Up to ten rounds of broadcasting with one pass each; if no accessed plugin has device
        // number 4711 by then, plugin stays null and the next line throws.
        for (int i = 0; i < 10 && plugin == null; i++) {
            kickr.heard(11);
            LaunchApp.pass(1);
            for (AntPluginPcc pcc : AntPluginPcc.getAccessed()) {
                if (pcc.getAntDeviceNumber() == 4711) plugin = pcc;
            }
        }
        // Tracking is set only after the plugin exists, and the connection assertion depends on
        // it.
        plugin.setDeviceState(DeviceState.TRACKING);
        LaunchApp.pass(1);
        assertTrue(kickr.sensor.isConnected());

        // page 80: hardware revision 3, Wahoo Fitness (32), model 1; page 81: software 1.4, serial 123456
        kickr.commonPage(0x50, 0xFF, 0xFF, 3, 32, 0, 1, 0);
        kickr.commonPage(0x51, 0xFF, 4, 1, 0x40, 0xE2, 0x01, 0);
        // Both pages are sent first and the check runs after them asynchronously, hence the poll
        // instead of an immediate assertion.
        assertTrue(StandIns.await(() -> kickr.sensor.getFwuStatus().getUpgradeState() == CruxBoltUpgradeState.AVAILABLE, 20));

        StdSensorFwuStatus status = kickr.sensor.getFwuStatus();
        assertEquals("1.4", status.getFwuVersionCurrent());
        assertEquals("1.5.7", status.getFwuVersionRecommended());
        // The server's record of requests is read back; the last /firmware.php entry wins, and if
        // there is none, check stays null and the assertion below throws.
        JSONArray served = StandIns.call("http://update.vendor.example/_standin/downloads", null).getJSONArray("served");
        JSONObject check = null;
        for (int i = 0; i < served.length(); i++) {
            if (served.getJSONObject(i).getString("path").equals("/firmware.php")) check = served.getJSONObject(i);
        }
        // device_info is compared as an opaque string, exactly as it was sent.
        assertEquals("0001000300000000", check.getJSONObject("query").getString("device_info"));
    }
}
