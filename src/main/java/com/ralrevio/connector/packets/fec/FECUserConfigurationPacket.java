/*
 * Decodes the user configuration page into nullable settings, leaving each field null when its raw
 * value is the not-available marker. It also offers encode, which hands the same five settings to
 * FECEncoder.encodeUserConfiguration55. Fields are assigned only in the constructor, so they stay
 * unset when a marker is read.
 */
package com.ralrevio.connector.packets.fec;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class FECUserConfigurationPacket extends FECPacket {

    @Nullable
    private Double mUserWeight;

    @Nullable
    private Integer mWheelDiameterOffset;

    @Nullable
    private Double mBikeWeight;

    @Nullable
    private Double mWheelDiameter;

    @Nullable
    private Double mGearRatio;

    protected FECUserConfigurationPacket(@NonNull Decoder decoder) {
        super(Packet.Type.FECUserConfigurationPacket);

        int userWeight = decoder.uint16();

        if (userWeight != 0xffff /* NA */) {
            // User weight is in hundredths of a kilogram: raw 7500 gives 75.0 kg.
            mUserWeight = (userWeight / 100.0);
        }

        decoder.uint8(); // Reserved

        // Packs a 4-bit wheel diameter offset in the low nibble and a 12-bit bike weight above it:
        // 0x0C85 gives offset 5 and weight 0xC8.
        int offsetAndBikeWeight = decoder.uint16();

        int wheelDiameterOffset = offsetAndBikeWeight & 0x0f;

        if (wheelDiameterOffset != 0xf /* NA */) {
            mWheelDiameterOffset = wheelDiameterOffset;
        }

        int bikeWeight = offsetAndBikeWeight >> 4;

        if (bikeWeight != 0xfff /* NA */) {
            // Bike weight is in twentieths of a kilogram, so 0xC8 (200) gives 10.0 kg.
            mBikeWeight = (bikeWeight / 20.0);
        }

        int wheelDiameter = decoder.uint8();

        if (wheelDiameter != 0xff /* NA */) {
            // Raw 70 gives 0.70, which getWheelDiameterM returns as metres.
            mWheelDiameter = (wheelDiameter / 100.0);
        }

        int gearRatio = decoder.uint8();

        // Zero, not 0xff, marks the gear ratio as not available; otherwise each step is 0.03, so
        // raw 100 gives 3.0.
        if (gearRatio != 0x00 /* NA */) {
            mGearRatio = (gearRatio * 3.0 / 100.0);
        }
    }

    @Nullable
    public Double getUserWeightKG() {
        return mUserWeight;
    }

    @Nullable
    public Integer getWheelDiameterOffsetMM() {
        return mWheelDiameterOffset;
    }

    @Nullable
    public Double getBikeWeightKG() {
        return mBikeWeight;
    }

    @Nullable
    public Double getWheelDiameterM() {
        return mWheelDiameter;
    }

    @Nullable
    public Double getGearRatio() {
        return mGearRatio;
    }

    public static byte[] encode(@Nullable Double userWeightKG, @Nullable Double wheelDiameterOffsetMM, @Nullable Double bikeWeightKG, @Nullable Double wheelDiameterMM,
                    @Nullable Double gearRatio) {
        return FECEncoder.encodeUserConfiguration55(userWeightKG, wheelDiameterOffsetMM, bikeWeightKG, wheelDiameterMM, gearRatio);
    }

    @Override
    public String toString() {
        return "FECUserConfigurationPacket [mUserWeight=" + mUserWeight + ", mWheelDiameterOffset=" + mWheelDiameterOffset + ", mBikeWeight=" + mBikeWeight + ", mWheelDiameter="
                        + mWheelDiameter + ", mGearRatio=" + mGearRatio + "]";
    }
}
