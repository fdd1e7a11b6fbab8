/*
 * Starts the app and waits for the Bluetooth adapter to turn on and the GATT server to be served.
 * It then subscribes a phone to BOLT_CFG and sends two cfg reads back to back. It counts the
 * notifications on that characteristic, before and after, through the shadow server's record. Both
 * writes arrive before any time passes, so the second answer has to wait for the first one's sent
 * report.
 */
package com.ralrevio.bolt.service.btle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;

import com.ralrevio.bolt.launch.LaunchApp;
import com.ralrevio.bolt.launch.ShadowDeviceBluetoothGattServer;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.bolt.cfg.BBoltCfgPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

/**
 * The companion GATT server as the device runs it: the app turns the adapter on and serves; a phone connects,
 * enables BOLT_CFG notifications and sends two cfg reads at once; both answers go out as notifications, the second
 * once the first is reported sent.
 */
@RunWith(RobolectricTestRunner.class)
public class BBtleManagerTest {

    @Test
    public void answersGoOutAsNotificationsOneAfterTheOther() {
        LaunchApp.start();
        // Gives the app time to bring the adapter to STATE_ON and open its server.
        LaunchApp.pass(10);
        assertEquals(BluetoothAdapter.STATE_ON, BluetoothAdapter.getDefaultAdapter().getState());
        // Returns the server the app opened; it is null if none is serving yet.
        BluetoothGattServer gattServer = ShadowDeviceBluetoothGattServer.serving();
        assertNotNull(gattServer);
        ShadowDeviceBluetoothGattServer server = Shadow.extract(gattServer);

        BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // Enables notifications for the phone on the BOLT_CFG characteristic and returns the
        // server's characteristic for that UUID.
        BluetoothGattCharacteristic cfg = server.subscribe(phone, BTLECharacteristic.Type.BOLT_CFG.getWahooBasedUuid());
        LaunchApp.pass(1);
        // Notifications sent before the reads are taken as a baseline, so only the two answers are
        // counted.
        int before = answers(server, cfg);
        // Request ids 2 and 3 tell the two writes apart; each value is a read request with no
        // value.
        server.notifyOnCharacteristicWriteRequest(phone, 2, cfg, false, true, 0,
                BBoltCfgPacket.encodeReqRsp(BoltCfg.BBoltCfg.BACKLIGHT_DURATION_SEC, null));
        server.notifyOnCharacteristicWriteRequest(phone, 3, cfg, false, true, 0,
                BBoltCfgPacket.encodeReqRsp(BoltCfg.BBoltCfg.SEGMENTS_ENABLED, null));
        // Gives time for the first answer's sent report, which lets the second answer go out.
        LaunchApp.pass(2);

        assertEquals(before + 2, answers(server, cfg));
    }

    /**
     * Counts every recorded notification whose characteristic UUID matches BOLT_CFG.
     */
    private static int answers(ShadowDeviceBluetoothGattServer server, BluetoothGattCharacteristic cfg) {
        int answers = 0;
        for (ShadowDeviceBluetoothGattServer.Notification notification : server.getNotifications()) {
            answers += notification.characteristic.equals(cfg.getUuid()) ? 1 : 0;
        }
        return answers;
    }
}
