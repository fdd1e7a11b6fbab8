/*
 * Decodes the main page of a tyre pressure sensor message into a location code, an alarm code and
 * a pressure in newtons per square metre. The static create is reached through
 * ANTTyrePressurePacket.create, which has already consumed the leading selector byte. It then
 * reads seven more bytes, and only the first and the last two of those affect the result.
 */
package com.ralrevio.connector.packets.tyrepressure;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.Pressure;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.capabilities.TyrePressure;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.sensor.CruxSensorLocation;
import com.ralrevio.crux.sensor.CruxTyrePressureAlarmState;

/**
 * ANTTyrePressureMainPacket
 */
public class ANTTyrePressureMainPacket extends ANTTyrePressurePacket implements TyrePressure.Data {
    
    @NonNull
    private static final String TAG = "ANTTyrePressureMainPacket";

    /**
     * Location code produced by create: 4, 12, or 255 when the low nibble is neither 1 nor 2.
     */
    private final int    mLocation;
    
    private final int    mAlarm;
    
    /**
     * Holds -1 for an invalid reading; valid values are converted from millibar.
     */
    private final double mPressure_N_m2;
    
    public ANTTyrePressureMainPacket(int location, int alarm, double pressure_N_m2) {
        super(Packet.Type.ANTTyrePressureMainPacket);
        mLocation     = location;
        mAlarm        = alarm;
        mPressure_N_m2 = pressure_N_m2;
    }

    @Override
    public double getPressure() {
        return mPressure_N_m2;
    }

    @Override
    public String toString() {
        return "ANTTyrePressureMainPacket [" + CruxSensorLocation.toString(mLocation) + " " + CruxTyrePressureAlarmState.toString(mAlarm) + " " + mPressure_N_m2 + "]";
    }

    @Nullable
    public static ANTTyrePressureMainPacket create(@NonNull Decoder decoder) {
        // Any exception while reading, such as the decoder running short, is logged and turns into
        // a null result. Bytes read before the failure stay consumed.
        try {
            // Byte 1 - Sensor type (high) and location (low nibbles)
            int b1          = decoder.uint8();
            
            // Byte's 2 to 5 - skipped
            decoder.uint8(); // 2
            decoder.uint8(); // 3
            decoder.uint8(); // 4
            decoder.uint8(); // 5
            
            // Byte 6&7 - Tyre pressure in mBar (neg == error)
            int b67mBar     = decoder.sint16(); // -ve value indicates an invalid pressure reading
            

            // Worked example: b1 = 0x21 gives sensor type 2 and location nibble 1, so location
            // becomes 4 and alarm becomes 2.
            int b1_sensorType = b1 >> 4;
            int b1_location   = b1 & 0x0f;
            
            int location = 255;
            int alarm;

            switch (b1_location) {
            case 1:
                location = 4;
                break;
            case 2:
                location = 12;
                break;
            default:
                break;
            }
            
            // The alarm code is taken from the high nibble: 0 to 2 pass through unchanged, and any
            // higher value collapses to 3.
            switch (b1_sensorType) {
            case 0:
                alarm = 0;
                break;
            case 1:
                alarm = 1;
                break;
            case 2:
                alarm = 2;
                break;
            default:
                alarm = 3;
                break;
            }
            
            double pressure_N_m2 = -1;

            // A negative signed reading keeps the -1 sentinel; zero or above is converted from
            // millibar.
            if (b67mBar >= 0) {
                pressure_N_m2 = Pressure.millibar_to_NpM2(b67mBar);
            }
            
            return new ANTTyrePressureMainPacket(location, alarm, pressure_N_m2);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
            return null;
        }
    }
}
