/*
 * Decodes the response to the get-control-features request into one flag per control capability
 * and exposes those flags through the FEControl.FEControlFeatures interface. GCCCPR_Packet.create
 * builds it for op code 0x01 after reading the op code and response code, so the decoder is
 * already at the 32-bit feature mask. Each flag is computed once in the constructor and the
 * getters only return it.
 */
package com.ralrevio.connector.packets.gymconn.ccp;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.fitequip.FEControl;
import com.ralrevio.connector.packets.Packet;

import java.util.Locale;

public class GCCCPR_GetControlFeaturesPacket extends GCCCPR_Packet implements FEControl.FEControlFeatures {

    /**
     * Each flag is final and set from a single bit of the feature mask read in the constructor.
     */
    private final boolean isSpeedControlSupported;
    private final boolean isInclinationControlSupported;
    private final boolean isResistanceControlSupported;
    private final boolean isTargetPowerControlSupported;
    private final boolean isTargetHeartRateControlSupported;
    private final boolean isIndoorBikeSimulationControlSupported;
    private final boolean isSupportedSettingsReportingSupported;
    private final boolean isWorkoutControlSupported;

    public GCCCPR_GetControlFeaturesPacket(int rspCode, @NonNull Decoder decoder) {
        super(Packet.Type.GCCCPR_GetControlFeaturesPacket, rspCode);

        // The mask is unsigned 32-bit and held in a long. That lets the top bit (0x80000000L) be
        // tested as a positive value without sign extension.
        final long ctrlFeatures = decoder.uint32();

        // Each flag is true only when its bit is set. For example, a mask of 0x02000003 gives
        // speed, inclination and indoor-bike simulation as true and the other five as false. Bits
        // not tested here are ignored.
        isSpeedControlSupported = (ctrlFeatures & 0x00000001L) == 0x00000001L;
        isInclinationControlSupported = (ctrlFeatures & 0x00000002L) == 0x00000002L;
        isResistanceControlSupported = (ctrlFeatures & 0x00000004L) == 0x00000004L;
        isTargetPowerControlSupported = (ctrlFeatures & 0x00000008L) == 0x00000008L;
        isTargetHeartRateControlSupported = (ctrlFeatures & 0x00000010L) == 0x00000010L;
        isIndoorBikeSimulationControlSupported = (ctrlFeatures & 0x02000000L) == 0x02000000L;
        isSupportedSettingsReportingSupported = (ctrlFeatures & 0x40000000L) == 0x40000000L;
        isWorkoutControlSupported = (ctrlFeatures & 0x80000000L) == 0x80000000L;
    }

    /**
     * Returns the op code byte for this request; it matches the 0x01 case in GCCCPR_Packet.create
     * that builds this response class.
     */
    public static byte encode() {
        return 0x01;
    }

    @Override
    public boolean supportsIncline() {
        return isInclinationControlSupported;
    }

    @Override
    public boolean supportsIndoorBikeSimulation() {
        return isIndoorBikeSimulationControlSupported;
    }

    @Override
    public boolean supportsResistance() {
        return isResistanceControlSupported;
    }

    @Override
    public boolean supportsSpeed() {
        return isSpeedControlSupported;
    }

    @Override
    public boolean supportsSupportedSettingsReporting() {
        return isSupportedSettingsReportingSupported;
    }

    @Override
    public boolean supportsTargetHeartRate() {
        return isTargetHeartRateControlSupported;
    }

    @Override
    public boolean supportsTargetPower() {
        return isTargetPowerControlSupported;
    }

    @Override
    public boolean supportsWorkoutControl() {
        return isWorkoutControlSupported;
    }

    @Override
    public String toString() {
        // Locale.ENGLISH keeps the formatting independent of the device locale; each %s prints
        // true or false.
        return String.format(Locale.ENGLISH,
                "GCCCPR_GetControlFeaturesPacket [spd=%s inc=%s res=%s pwr=%s hr=%s sim=%s rep=%s con=%s]",
                isSpeedControlSupported, isInclinationControlSupported, isResistanceControlSupported,
                isTargetPowerControlSupported, isTargetHeartRateControlSupported,
                isIndoorBikeSimulationControlSupported, isSupportedSettingsReportingSupported,
                isWorkoutControlSupported);
    }
}
