/*
 * Holds a one-byte sensor location code. The static decode method reads the code from a decoder
 * and builds the packet, while the constructor accepts a code that is already known.
 */
package com.ralrevio.connector.packets.general;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.packets.Packet;

public class SensorLocationPacket extends Packet {

    @NonNull
    private static final String TAG = "SensorLocationPacket";

    private final int sensorLocation;

    public SensorLocationPacket(int sensorLocation) {
        super(Type.SensorLocationPacket);

        this.sensorLocation = sensorLocation;
    }

    public int getSensorLocation() {
        return sensorLocation;
    }

    @Override
    public String toString() {
        return "SensorLocationPacket [" + sensorLocation + "]";
    }

    @Nullable
    public static SensorLocationPacket decode(@NonNull Decoder decoder) {
        // Any exception while reading is logged and yields null rather than propagating, so
        // callers must check the result.
        try {
            // Unsigned byte, so 0 to 255, stored without mapping to a named location.
            int sensorLocation = decoder.uint8();
            return new SensorLocationPacket(sensorLocation);

        } catch (Exception e) {
            Log.e(TAG, "decode Exception", e);
            e.printStackTrace();
            return null;
        }
    }
}
