/*
 * Runs an ANT+ power meter through discovery, pairing and connection. Discovery opens a search
 * channel, and the test feeds it one raw broadcast page carrying the meter's channel id and RSSI.
 * It then checks that StdSensorManager registered sensor 4321 with that RSSI. Pairing after
 * discovery stops makes the app request plugin access. Switching that plugin to TRACKING is what
 * turns the sensor from connecting to connected.
 */
package com.ralrevio.bolt.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.channel.AntChannelProvider;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.ipc.AntMessageParcel;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.ralrevio.bolt.service.sensor.BDiscoveryWakeLocks;
import com.ralrevio.support.stdsensors.StdDiscoveryManager;
import com.ralrevio.support.stdsensors.StdSensor;
import com.ralrevio.support.stdsensors.StdSensorManager;
import com.ralrevio.support.stdsensors.StdSensorProfileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * An ANT+ power meter played on the ANT stand-in's radio side: the sensor discovery page's search channel hears
 * it, the pair button pairs it, the plugin reports it tracking.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AntRadioTest {

    @Test
    public void powerMeterHeardOnTheRadioPairsAndTracks() {
        LaunchApp.start();
        AntPeer.installRadio();
        // The radio has to be installed before discovery starts so that discovery can open an ANT
        // search channel.
        StdDiscoveryManager.get().startDiscovery(BDiscoveryWakeLocks.BOLT);
        // Gives discovery 12 passes to open its search channel before the page is delivered.
        LaunchApp.pass(12);

        // The search channel hears the meter: payload, then its channel id (4321, type 11, tx 5) and RSSI -35 dBm
        AntChannel search = AntChannelProvider.getChannels().get(0);
        assertTrue(search.isOpen());
        search.receiveMessage(MessageFromAntType.BROADCAST_DATA, new AntMessageParcel(0x4E, new byte[]{
                (byte) search.getChannelNumber(), 0x10, 1, 2, 3, 4, 5, 6, 7, (byte) 0xC0, (byte) 0xE1, 0x10, 11, 5, 0x20, -35, 0}));
        // The page is handled on the main looper, so the sensor list stays stale until the looper
        // runs.
        LaunchApp.runLooper();
        StdSensor meter = null;
        // Found by ANT id rather than by position, because discovery may register other sensors;
        // the last match wins.
        for (StdSensor sensor : StdSensorManager.get().getSensors()) {
            if (sensor.getAntId() == 4321) meter = sensor;
        }
        assertNotNull(meter);
        // as heard: the discovery page offers it (-40 dBm and above is very close)
        assertEquals(-35, meter.getRssi());
        // Pairs to profile 65535, where AntPeer pairs to DEFAULT_PROFILE.
        StdSensorProfileManager.get().pair(meter, 65535, null);
        // Discovery is stopped before the connecting check; the check follows the looper run after
        // pairing and stopping.
        StdDiscoveryManager.get().stopDiscovery(BDiscoveryWakeLocks.BOLT);
        LaunchApp.runLooper();
        assertTrue(meter.isConnecting());

        // The only accessed plugin is the one the pairing requested, confirmed by its device
        // number.
        AntPluginPcc pcc = AntPluginPcc.getAccessed().get(0);
        assertEquals(4321, pcc.getAntDeviceNumber());
        // Tracking is the plugin state that makes the sensor report connected once the looper
        // delivers it.
        pcc.setDeviceState(DeviceState.TRACKING);
        LaunchApp.runLooper();
        assertTrue(meter.isConnected());
    }
}
