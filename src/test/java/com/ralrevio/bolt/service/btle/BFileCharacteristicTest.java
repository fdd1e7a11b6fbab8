/*
 * Drives BFileCharacteristic as a companion would. The test first turns on notifications through
 * the characteristic's first descriptor. It then writes start-transfer requests, split into
 * packets, and reads each result from the notification that follows. A push into files/routes and
 * a pull from the FIT folder succeed. A push and a pull naming a temporary file outside those
 * folders both come back INVALID_FILE_REQ, and the refused push leaves that file in place. Each
 * request carries its own id, from 1 to 4.
 */
package com.ralrevio.bolt.service.btle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattDescriptor;

import com.ralrevio.bolt.service.sys.BFileManager;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.bolt.file.BFileStartTransferCodec;
import com.ralrevio.connector.packets.bolt.file.BFileStartTransferCodec.BFileOperation;
import com.ralrevio.connector.packets.bolt.file.BFileStartTransferCodec.BFileStartTransferResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * The companion's BOLT_FILE characteristic: a transfer into the app's folders is accepted; one naming a file
 * elsewhere on the device is refused and leaves that file as it was. One test, because StdApp starts once per process.
 */
@RunWith(RobolectricTestRunner.class)
public class BFileCharacteristicTest {

    /**
     * The characteristic's parent link: the test reads its sent list for notifications and uses
     * getMaxPacketSize to size request parts.
     */
    private final CompanionLink mParent = new CompanionLink();

    private final BluetoothDevice mCompanion = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");

    @Test
    public void transfersOnlyInsideTheAppsFolders() throws Exception {
        BFileCharacteristic characteristic = new BFileCharacteristic(mParent);
        BluetoothGattDescriptor ccc = characteristic.getRawCharacteristic().getDescriptors().get(0);
        // Notifications are switched on before any request, so the responses can be read from
        // mParent.sent.
        characteristic.onDescriptorWriteRequest(mCompanion, ccc, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

        File route = new File(RuntimeEnvironment.getApplication().getFilesDir(), "routes/route.json");
        // route.json is never created here; a push only names where the file is to go.
        assertEquals(BFileStartTransferResult.SUCCESS, startTransfer(characteristic, 1, route, BFileOperation.PUSH));

        File elsewhere = File.createTempFile("elsewhere", ".txt");
        elsewhere.deleteOnExit();
        // The file gets three bytes so it exists, and the check after the refused push can show it
        // was left alone.
        Files.write(elsewhere.toPath(), new byte[]{1, 2, 3});
        assertEquals(BFileStartTransferResult.INVALID_FILE_REQ,
                startTransfer(characteristic, 2, elsewhere, BFileOperation.PUSH));
        assertTrue(elsewhere.isFile());
        assertEquals(BFileStartTransferResult.INVALID_FILE_REQ,
                startTransfer(characteristic, 3, elsewhere, BFileOperation.PULL));

        File fit = new File(BFileManager.get().getFitFolder(), "ride.fit");
        Files.write(fit.toPath(), new byte[]{1, 2, 3});
        assertEquals(BFileStartTransferResult.SUCCESS, startTransfer(characteristic, 4, fit, BFileOperation.PULL));
    }

    private BFileStartTransferResult startTransfer(BFileCharacteristic characteristic, int requestId, File file,
            BFileOperation operation) {
        // Splits the request (id, path, offset 0, operation and a false flag) into parts no longer
        // than the link's maximum packet size.
        List<byte[]> parts = BFileStartTransferCodec.encodeReqParts(requestId, file.getPath(), 0, operation, false,
                mParent.getMaxPacketSize());
        for (byte[] part : parts) {
            // The list is cleared before each part, so after the loop it holds only what the last
            // part triggered, and index 0 is its response.
            mParent.sent.clear();
            characteristic.onCharacteristicWriteRequest(mCompanion, part);
        }
        Decoder decoder = new Decoder(mParent.sent.get(0));
        // Skips the leading byte, which decodeRsp does not read.
        decoder.uint8();
        return BFileStartTransferCodec.decodeRsp(decoder).getResult();
    }
}
