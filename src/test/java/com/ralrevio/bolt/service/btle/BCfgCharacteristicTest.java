package com.ralrevio.bolt.service.btle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattDescriptor;

import com.ralrevio.boltcommon.cfg.BCfgManager;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;
import com.ralrevio.connector.packets.bolt.cfg.BBoltCfgPacket;
import com.ralrevio.connector.packets.bolt.cfg.BCfgPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The companion's BOLT_CFG characteristic: a read request for a bolt cfg value is answered with a
 * notification holding the current value; an unknown op code is answered with UNKNOWN_OP_CODE and
 * the byte that was sent. One test, because StdApp starts once per process.
 */
@RunWith(RobolectricTestRunner.class)
public class BCfgCharacteristicTest {

    private final RecordingParent mParent = new RecordingParent();

    private final List<byte[]> mSent = mParent.sent;

    @Test
    public void answersACfgReadAndRejectsAnUnknownOpCode() {
        BCfgCharacteristic characteristic = new BCfgCharacteristic(mParent);
        BluetoothDevice companion = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        BluetoothGattDescriptor ccc = characteristic.getRawCharacteristic().getDescriptors().get(0);
        characteristic.onDescriptorWriteRequest(companion, ccc, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

        BCfgManager.get().setValue(null, 65535, BoltCfg.BBoltCfg.BACKLIGHT_DURATION_SEC, 42, null);
        mSent.clear();

        assertNull(characteristic.onCharacteristicWriteRequest(companion,
                BBoltCfgPacket.encodeReqRsp(BoltCfg.BBoltCfg.BACKLIGHT_DURATION_SEC, null)));
        assertEquals(1, mSent.size());
        Decoder decoder = new Decoder(mSent.get(0));
        assertEquals(BCfgPacket.OpCode.BOLT_CFG_V1.getCode(), decoder.uint8());
        BBoltCfgPacket rsp = BBoltCfgPacket.decodeReqRspV1(decoder);
        assertNotNull(rsp);
        assertEquals(BoltCfg.BBoltCfg.BACKLIGHT_DURATION_SEC, rsp.getCfgType());
        assertEquals(42, rsp.getValue());

        mSent.clear();
        characteristic.onCharacteristicWriteRequest(companion, new byte[]{(byte) 0xEE});
        assertEquals(1, mSent.size());
        assertArrayEquals(new byte[]{(byte) BCfgPacket.OpCode.UNKNOWN_OP_CODE.getCode(), (byte) 0xEE}, mSent.get(0));
    }
}
