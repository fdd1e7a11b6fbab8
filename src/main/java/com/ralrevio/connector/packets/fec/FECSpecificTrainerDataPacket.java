/*
 * Decodes the trainer-specific data page into nullable readings and flags. It reads the event
 * count, cadence, accumulated power, a 16-bit word that packs instantaneous power with calibration
 * flags, and one status byte. Values at their not-available markers become null, and both enums
 * resolve through fromCode without defaults.
 */
package com.ralrevio.connector.packets.fec;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class FECSpecificTrainerDataPacket extends FECPacket {

    /**
     * Taken as read with no wildcard check, unlike the other readings.
     */
    private final int mUpdateEventCount;
    @Nullable
    private final Integer mCadenceRpm;

    @Nullable
    private final Integer mAccumPowerW;

    @Nullable
    private final Integer mPowerW;
    
    private final boolean mBicyclePowerCalibrationRequired;
    private final boolean mResistanceCalibrationRequired;
    private final boolean mUserConfigurationRequired;
    
    @Nullable
    private final FECTargetPowerLimits mFECTargetPowerLimits;
    
    @Nullable
    private final FECState mFECState;
    
    protected FECSpecificTrainerDataPacket(@NonNull Decoder decoder) {
        super(Packet.Type.FECSpecificTrainerDataPacket);

        mUpdateEventCount = decoder.uint8();

        // 0xff marks cadence as not available and becomes null.
        int rpm = decoder.uint8();
        if (rpm != 0xff /* NA */) {
            mCadenceRpm = rpm;
        } else {
            mCadenceRpm = null;
        }
        
        // Read before the power word is known to be valid; it is kept only if the power field is
        // not 0x0fff.
        int accumPower = decoder.uint16();
        
        int powerAndCalFlags = decoder.uint16();
        
        // The low 12 bits are power in watts: word 0x30C8 gives 0x0C8, so 200 W.
        int power = powerAndCalFlags & 0x0fff;
        
        // A not-available power also discards accumulated power, so both are null or both are set.
        if (power != 0x0fff /* NA */) {
            mAccumPowerW = accumPower;
            mPowerW = power;
        } else {
            mPowerW = null;
            mAccumPowerW = null;
        }
        
        // The top four bits are flags; with 0x30C8 this is 3, which sets bicycle-power and
        // resistance calibration but not user configuration.
        int calFlags = powerAndCalFlags >> 12;
        
        mBicyclePowerCalibrationRequired = ((calFlags & 0x01) == 0x01);
        mResistanceCalibrationRequired = ((calFlags & 0x02) == 0x02);
        mUserConfigurationRequired = ((calFlags & 0x04) == 0x04);
        
        int targetPowerLimitsAndState = decoder.uint8();
        
        // The low nibble holds the power limits, bits 4–6 hold the state and bit 7 is the lap toggle.
        // Either may be null: limits 4–15, or state 0 or 5–7, match no constant.
        mFECTargetPowerLimits = FECTargetPowerLimits.fromCode(targetPowerLimitsAndState & 0x0f);
        // For example, status byte 0x31 gives limits TOO_LOW from 1 and state IN_USE from 3.
        mFECState = FECState.fromCode((targetPowerLimitsAndState >> 4) & 0x07);
    }

    @Nullable
    public Integer getAccumPowerW() {
        return mAccumPowerW;
    }
    
    @Nullable
    public Integer getCadenceRpm() {
        return mCadenceRpm;
    }
    
    @Nullable
    public FECState getFECState() {
        return mFECState;
    }
    
    @Nullable
    public FECTargetPowerLimits getFECTargetPowerLimits() {
        return mFECTargetPowerLimits;
    }

    @Nullable
    public Integer getPowerW() {
        return mPowerW;
    }

    public int getUpdateEventCount() {
        return mUpdateEventCount;
    }

    public boolean isBicyclePowerCalibrationRequired() {
        return mBicyclePowerCalibrationRequired;
    }

    public boolean isResistanceCalibrationRequired() {
        return mResistanceCalibrationRequired;
    }

    public boolean isUserConfigurationRequired() {
        return mUserConfigurationRequired;
    }

    @Override
    public String toString() {
        return "FECSpecificTrainerDataPacket [eventCount=" + mUpdateEventCount + " rpm=" + mCadenceRpm +
                        " accumPwr=" + mAccumPowerW + " pwr=" + mPowerW + " pwerCal=" + mBicyclePowerCalibrationRequired + 
                        " resCal=" + mResistanceCalibrationRequired + " userCfg=" + mUserConfigurationRequired + " " + mFECTargetPowerLimits + " " + mFECState + "]";
    }
}
