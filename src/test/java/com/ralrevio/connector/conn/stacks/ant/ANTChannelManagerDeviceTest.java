/*
 * Builds a channel manager for a tyre pressure channel with device number 77, whose parent records
 * payloads, RSSI values and acknowledgement results. The test then calls the manager's channel
 * event receiver directly with message parcels. The parent is called through a Handler on the main
 * looper, so each test idles the looper before reading the lists. A broadcast reaches the parent
 * without its leading channel byte.
 */
package com.ralrevio.connector.conn.stacks.ant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.ralrevio.connector.ConnectorFixtures.bytes;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.ipc.AntMessageParcel;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * A custom-channel device's channel manager, fed messages as the ANT radio service hands them
 * over (through the stand-in's message parcels).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ANTChannelManagerDeviceTest {

    /**
     * Instance fields, and JUnit makes a new instance for each test, so every test starts with
     * empty lists.
     */
    private final List<byte[]> payloads = new ArrayList<>();

    private final List<Integer> rssis = new ArrayList<>();

    private final List<Object> acks = new ArrayList<>();

    /**
     * The channel configuration is derived from the sensor type, device number and transmission
     * type.
     */
    private ANTChannelManagerDevice createManager() {
        ANTChannelCfg cfg = ANTChannelCfg.fromANTConnectionParams(new ANTConnectionParams(ANTSensorType.ANTPLUS_TYRE_PRESSURE, 77, 0));
        return new ANTChannelManagerDevice(cfg, new ANTChannelManagerDevice.Parent() {
            @Override
            public void onSendAcknowledgedDataResult(@NonNull Object cmdId, boolean success) {
                acks.add(cmdId);
            }

            @Override
            public void onAntReceiveDataMessage(@NonNull byte[] payload) {
                payloads.add(payload);
            }

            @Override
            public void onDeviceStateChanged(@NonNull DeviceState deviceState) {
            }

            @Override
            public void onRssiUpdate(int rssi) {
                rssis.add(rssi);
            }
        }, "test", new Handler(Looper.getMainLooper()));
    }

    @Test
    public void broadcastPayloadAndRssiReachTheDevice() {
        ANTChannelManagerDevice manager = createManager();
        // Channel 0, eight payload bytes, then extended data with an RSSI in dBm (-60).
        manager.mChannelEventReceiver.onReceiveMessage(MessageFromAntType.BROADCAST_DATA,
                new AntMessageParcel(0x4E, bytes(0, 1, 2, 3, 4, 5, 6, 7, 8, 0x40, 0x20, -60, -96)));
        // Without idling, the posted callbacks would not have run yet and the lists would be
        // empty.
        shadowOf(Looper.getMainLooper()).idle();

        // Byte 0, the channel, is dropped, and bytes 1 to 8 arrive as the payload.
        assertArrayEquals(bytes(1, 2, 3, 4, 5, 6, 7, 8), payloads.get(0));
        // The RSSI is the signed byte -60, passed on unchanged.
        assertEquals(Integer.valueOf(-60), rssis.get(0));
        // Receiving broadcast data puts the channel in TRACKING.
        assertEquals(DeviceState.TRACKING, manager.getDeviceState());
    }

    @Test
    public void messagesWithoutDbmRssiOrContentAreNotPassedOn() {
        ANTChannelManagerDevice manager = createManager();
        // No extended data: the payload passes, no RSSI does.
        manager.mChannelEventReceiver.onReceiveMessage(MessageFromAntType.BROADCAST_DATA,
                new AntMessageParcel(0x4E, bytes(0, 9, 9, 9, 9, 9, 9, 9, 9)));
        // A message with no type is ignored without throwing.
        manager.mChannelEventReceiver.onReceiveMessage(null, new AntMessageParcel(0x4E, bytes(0)));
        // A missing parcel is ignored without throwing.
        manager.mChannelEventReceiver.onReceiveMessage(MessageFromAntType.BROADCAST_DATA, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the complete broadcast produced a payload.
        assertEquals(1, payloads.size());
        // There was no extended data, so no RSSI was reported; nothing acknowledged was sent, so
        // acks stays empty.
        assertTrue(rssis.isEmpty());
        assertTrue(acks.isEmpty());
    }
}
