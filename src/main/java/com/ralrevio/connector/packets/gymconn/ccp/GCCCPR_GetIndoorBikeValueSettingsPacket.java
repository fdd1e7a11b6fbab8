/*
 * Decodes the response to the indoor-bike simulation value-settings request into ranges for wind
 * speed, grade, rolling-resistance coefficient and wind coefficient. It also reads the smallest
 * step for wind speed and grade. GCCCPR_Packet.create builds it for op code 0x7D, and the
 * constructor reads the remaining 16 bytes in a fixed order. Unlike the other settings responses,
 * it does not implement FEControl.FEControlValueSettings, so its values are reached only through
 * its own getters.
 */
package com.ralrevio.connector.packets.gymconn.ccp;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import java.util.Locale;

public class GCCCPR_GetIndoorBikeValueSettingsPacket extends GCCCPR_Packet {

    private final double mMinimumWindSpeedSetting;
    private final double mMaximumWindSpeedSetting;
    private final double mMinimumWindSpeedIncrement;
    private final double mMinimumGradeSetting;
    private final double mMaximumGradeSetting;
    private final double mMinimumGradeIncrement;
    private final double mMinimumCRRSetting;
    private final double mMaximumCRRSetting;
    private final double mMinimumCWSetting;
    private final double mMaximumCWSetting;

    /**
     * Reads six 16-bit fields and then four 8-bit fields, 16 bytes in total. Reordering the
     * assignments would shift every later value.
     */
    public GCCCPR_GetIndoorBikeValueSettingsPacket(int rspCode,
            @NonNull Decoder decoder) {
        super(Packet.Type.GCCCPR_GetIndoorBikeValueSettingsPacket, rspCode);

        // Wind speed is signed and in thousandths. A raw -5000 gives -5.0, and a raw 1 gives
        // 0.001.
        mMinimumWindSpeedSetting = decoder.sint16() / 1000.0;
        mMaximumWindSpeedSetting = decoder.sint16() / 1000.0;
        mMinimumWindSpeedIncrement = decoder.uint16() / 1000.0;
        // Grade is in hundredths, signed for the bounds and unsigned for the step. A raw -1000
        // gives -10.0.
        mMinimumGradeSetting = decoder.sint16() / 100.0;
        mMaximumGradeSetting = decoder.sint16() / 100.0;
        mMinimumGradeIncrement = decoder.uint16() / 100.0;
        // The rolling-resistance coefficient is an unsigned byte in ten-thousandths, so it spans
        // 0.0 to 0.0255. For example, a raw 40 gives 0.004.
        mMinimumCRRSetting = decoder.uint8() / 10000.0;
        mMaximumCRRSetting = decoder.uint8() / 10000.0;
        // The wind coefficient is an unsigned byte in hundredths, so it spans 0.0 to 2.55. A raw
        // 51 gives 0.51.
        mMinimumCWSetting = decoder.uint8() / 100.0;
        mMaximumCWSetting = decoder.uint8() / 100.0;
    }

    /**
     * Returns the request op code; it matches the 0x7D case in GCCCPR_Packet.create.
     */
    public static byte encode() {
        return 0x7D;
    }

    /**
     * @return maximum coefficient for rolling resistance setting
     */
    public double getMaximumCoeffRollResSetting() {
        return mMaximumCRRSetting;
    }

    /**
     * @return maximum coefficient for wind setting
     */
    public double getMaximumCoeffWindSetting() {
        return mMaximumCWSetting;
    }

    /**
     * @return maximum grade setting
     */
    public double getMaximumGradeSetting() {
        return mMaximumGradeSetting;
    }

    /**
     * @return maximum wind speed setting
     */
    public double getMaximumWindSpeedSetting() {
        return mMaximumWindSpeedSetting;
    }

    /**
     * @return minimum coefficient for rolling resistance setting
     */
    public double getMinimumCoeffRollResSetting() {
        return mMinimumCRRSetting;
    }

    /**
     * @return minimum coefficient for wind setting
     */
    public double getMinimumCoeffWindSetting() {
        return mMinimumCWSetting;
    }

    /**
     * @return minimum grade increment
     */
    public double getMinimumGradeIncrement() {
        return mMinimumGradeIncrement;
    }

    /**
     * @return minimum grade setting
     */
    public double getMinimumGradeSetting() {
        return mMinimumGradeSetting;
    }

    /**
     * @return minimum wind speed increment
     */
    public double getMinimumWindSpeedIncrement() {
        return mMinimumWindSpeedIncrement;
    }

    /**
     * @return minimum wind speed setting
     */
    public double getMinimumWindSpeedSetting() {
        return mMinimumWindSpeedSetting;
    }

    @Override
    public String toString() {
        // The ten values print in the same order as they are decoded.
        return String.format(Locale.ENGLISH,
                "GCCCPR_GetIndoorBikeValueSettingsPacket [minWind=%s maxWind=%s incremWind=%s minGrd=%s" +
                        " maxGrd=%s incremGrd=%s" +
                        " minCrr=%s maxCrr=%s" +
                        " minCw=%s maxCw=%s]",
                mMinimumWindSpeedSetting, mMaximumWindSpeedSetting, mMinimumWindSpeedIncrement,
                mMinimumGradeSetting, mMaximumGradeSetting, mMinimumGradeIncrement,
                mMinimumCRRSetting, mMaximumCRRSetting,
                mMinimumCWSetting, mMaximumCWSetting);
    }
}
