package com.ralrevio.bolt.service.btle;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.stdworkout.StdValue;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The GATT server's side of a companion characteristic in a test: it keeps each notification sent to the phone. */
public class RecordingParent implements BCharacteristic.Parent {

    public final List<byte[]> sent = new ArrayList<>();

    @Override
    public Context getContext() {
        return RuntimeEnvironment.getApplication();
    }

    @Override
    public int getMaxPacketSize() {
        return 20;
    }

    @Override
    public int clearCmdsWithPacketType(Packet.Type pktType) {
        return 0;
    }

    @Override
    public void sendBxcaNotification(BluetoothDevice device, BluetoothGattCharacteristic characteristic,
                                     Packet.Type pktType, Object tag, byte[] data, boolean useConfirm, String logtag) {
        sent.add(data);
    }

    @Override
    public StdValue getValue(CruxDefn crux) {
        return StdValue.NotSourced(crux);
    }
}
