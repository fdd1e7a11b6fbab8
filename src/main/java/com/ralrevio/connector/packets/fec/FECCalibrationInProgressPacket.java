/*
 * Decodes a calibration-in-progress message. A flags byte selects zero-offset and spin-down
 * calibration, and a status byte holds the temperature and speed conditions. Temperature, target
 * speed and target spin-down time follow. An all-ones field means unavailable and leaves its value
 * null. All seven bytes are always consumed in order, whatever the flags say, so the field offsets
 * stay fixed.
 */
package com.ralrevio.connector.packets.fec;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class FECCalibrationInProgressPacket extends FECPacket {
    boolean mZeroOffsetCalibration = false;
    boolean mSpinDownCalibration = false;
    @Nullable
    FECCalibrationTemperatureCondition mTempCondition;
    @Nullable
    FECCalibrationSpeedCondition mSpeedCondition;
    @Nullable
    Double mTemperature;
    @Nullable
    Double mTargetSpeed;
    @Nullable
    Double mTargetSpinDownTimeMS;

    protected FECCalibrationInProgressPacket(@NonNull Decoder d) {
        super(Packet.Type.FECCalibrationInProgressPacket);

        // Bit 6 selects zero-offset calibration and bit 7 selects spin-down calibration.
        int flags = d.uint8();
        if ((flags & 0x40) == 0x40)
        {
            mZeroOffsetCalibration = true;
        }
        if ((flags & 0x80) == 0x80)
        {
            mSpinDownCalibration = true;
        }

        // Bits 4–5 hold the temperature condition and bits 6–7 the speed condition. For example, a
        // status of 0xA0 gives 2 and 2, which is OK for both. A speed code of 3 has no constant,
        // so mSpeedCondition becomes null.
        int status = 0xFF0 & d.uint8();
        mTempCondition = FECCalibrationTemperatureCondition
                .fromCode((status >> 4) & 0x03);
        mSpeedCondition = FECCalibrationSpeedCondition.fromCode((status >> 6) & 0x03);

        // Units are half degrees offset by -25. For example, 90 gives 20.0 °C, and 0xFF leaves the
        // temperature null.
        double temp = d.uint8();
        if (temp != 0xFF) {
            mTemperature = (temp / 2.0d) - 25;
        }

        // Units are thousandths. For example, 8333 gives 8.333, and 0xFFFF leaves the target speed
        // null.
        double targetSpeed = d.uint16();
        if (targetSpeed != 0xFFFF) {
            mTargetSpeed = targetSpeed / 1000.0d;
        }

        // Always read to consume the bytes, but kept only during spin-down calibration.
        double targetSpinDownTime = d.uint16();
        if (mSpinDownCalibration && targetSpinDownTime != 0xFFFF) {
            mTargetSpinDownTimeMS = targetSpinDownTime;
        }

    }

    @Nullable
    public FECCalibrationSpeedCondition getSpeedCondition() {
        return mSpeedCondition;
    }

    @Nullable
    public Double getTargetSpeed() {
        return mTargetSpeed;
    }

    @Nullable
    public Double getTargetSpinDownTime() {
        return mTargetSpinDownTimeMS;
    }

    @Nullable
    public Double getTemperature() {
        return mTemperature;
    }

    @Nullable
    public FECCalibrationTemperatureCondition getTemperatureCondition() {
        return mTempCondition;
    }

    public boolean isSpinDownCalibration() {
        return mSpinDownCalibration;
    }

    public boolean isZeroOffsetCalibration() {
        return mZeroOffsetCalibration;
    }
    
    @Override
    public String toString() {
        return "FECCalibrationInProgressPacket [Zero Offset Calib: "
                + mZeroOffsetCalibration + ", Spin Down Calib: "
                + mSpinDownCalibration + ", Temp (degC): " + mTemperature
                + ", Temp Condition: " + mTempCondition + ", Speed Condition: "
                + mSpeedCondition + ", Target Speed (m/s): " + mTargetSpeed
                + ", Target Spin Down Time (ms): " + mTargetSpinDownTimeMS
                + "]";
    }
}
