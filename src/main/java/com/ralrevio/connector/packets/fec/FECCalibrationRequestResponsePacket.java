/*
 * Decodes the reply to a calibration request. It reads a flags byte, skips one byte, then reads
 * temperature, zero offset and spin-down time. Zero offset and spin-down time are kept only when
 * their mode flag is set and the value is not 0xFFFF. Otherwise they stay null. encode delegates
 * building the request to FECEncoder.
 */
package com.ralrevio.connector.packets.fec;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class FECCalibrationRequestResponsePacket extends FECPacket {
    boolean mZeroOffsetCalibration = false;
    boolean mSpinDownCalibration = false;
    @Nullable
    Double mTemperature;
    @Nullable
    Double mZeroOffset;
    @Nullable
    Double mSpinDownTimeMS;

    protected FECCalibrationRequestResponsePacket(@NonNull Decoder d) {
        super(Packet.Type.FECCalibrationRequestResponsePacket);
        
        int flags = d.uint8();
        // Bit 6 selects zero-offset calibration and bit 7 selects spin-down calibration. Both may
        // be set.
        if ((flags & 0x40) == 0x40)
        {
            mZeroOffsetCalibration = true;
        }
        if ((flags & 0x80) == 0x80)
        {
            mSpinDownCalibration = true;
        }

        // The byte must still be consumed so that the fields after it start at the right offset.
        d.uint8(); // Ignored

        double temp = d.uint8();
        if (temp != 0xFF) {
            // Units are half degrees offset by -25. For example, 80 gives 15.0 °C.
            mTemperature = (temp / 2.0d) - 25;
        }

        // Stored unscaled, and always read so the spin-down time that follows stays aligned.
        double zeroOffset = d.uint16();
        if (mZeroOffsetCalibration && zeroOffset != 0xFFFF) {
            mZeroOffset = zeroOffset;
        }

        double spinDownTime = d.uint16();
        // For example, with the spin-down flag clear, a value of 4000 is read but discarded,
        // leaving null.
        if (mSpinDownCalibration && spinDownTime != 0xFFFF) {
            mSpinDownTimeMS = spinDownTime;
        }
    }
    
    @Nullable
    public Double getSpinDownTime() {
        return mSpinDownTimeMS;
    }

    @Nullable
    public Double getTemperature() {
        return mTemperature;
    }

    @Nullable
    public Double getZeroOffset() {
        return mZeroOffset;
    }

    public boolean isSpinDownCalibration() {
        return mSpinDownCalibration;
    }
    public boolean isZeroOffsetCalibration() {
        return mZeroOffsetCalibration;
    }

    @Override
    public String toString() {
        return "FECCalibrationRequestResponsePacket [Zero Offset Calib: "
                + mZeroOffsetCalibration + ", Spin Down Calib: "
                + mSpinDownCalibration + ", Temp (degC): " + mTemperature
                + ", Zero Offset: " + mZeroOffset + ", Spin Down Time (ms): "
                + mSpinDownTimeMS + "]";
    }
    
    public static byte[] encode(boolean zeroOffset, boolean spinDown) {
        return FECEncoder.encodeCalibrationRequest1(zeroOffset, spinDown);
    }
}
