package com.ralrevio.connector.packets.fec;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;

/**
 * Builds outgoing FE-C pages. Every method writes the page number first and then exactly 8 bytes
 * in total, so any field change must keep that total. Fields left at their wildcard value mean
 * "not set".
 */
public class FECEncoder {

    @NonNull
    private static final Logger LOG = new Logger("FECEncoder");

    /**
     * Encode Page 1 Calibration Request
     */
    @NonNull
    public static byte[] encodeCalibrationRequest1(boolean reqZeroOffsetCalibration, boolean reqSpinDownCalibration) {

        final Encoder encoder = new Encoder();

        encoder.uint8(0x01);
        
        int calibrationByte = 0x00;
        
        // Bit 6 requests zero offset and bit 7 requests spin down. Both may be set in one request.
        if (reqZeroOffsetCalibration) {
            calibrationByte |= 0x40;
        }

        if (reqSpinDownCalibration) {
            calibrationByte |= 0x80;
        }

        encoder.uint8(calibrationByte);

        encoder.uint8(0x00); // Reserved

        encoder.uint8(0x00ff); // Wildcard

        encoder.uint16(0x00ffff); // Wildcard

        encoder.uint16(0x00ffff); // Wildcard

        return encoder.toByteArray();
    }

    /**
     * Encode Page 48 Basic Resistance
     * 
     * @param resistancePct - 0->100%
     */
    @NonNull
    public static byte[] encodeBasicResistance48(double resistancePct) {
        final Encoder encoder = new Encoder();

        encoder.uint8(0x30);
        encoder.uint8(0x0ff); // Wildcard
        encoder.uint8(0x0ff); // Wildcard
        encoder.uint8(0x0ff); // Wildcard
        encoder.uint8(0x0ff); // Wildcard
        encoder.uint8(0x0ff); // Wildcard
        encoder.uint8(0x0ff); // Wildcard

        // Resistance is sent in 0.5% steps and rounded: 50% gives 100, and 33.3% gives 67.
        int resistancePctInt = (int) Math.round(resistancePct*2);
        encoder.uint8_latch(resistancePctInt);

        return encoder.toByteArray();
    }

    /**
     * Encode Page 49 Target Power
     * 
     * @param targetPower - W
     */
    @NonNull
    public static byte[] encodeTargetPower49(double targetPower) {
        final Encoder encoder = new Encoder();

        encoder.uint8(0x31);

        encoder.uint8(0x0ff); // Wildcard
        encoder.uint8(0x0ff); // Wildcard
        encoder.uint8(0x0ff); // Wildcard
        encoder.uint8(0x0ff); // Wildcard
        encoder.uint8(0x0ff); // Wildcard

        // Power is sent in 0.25 W steps and rounded: 150 W gives 600.
        int targetPowerInt = (int) Math.round(targetPower*4);
        encoder.uint16_latch(targetPowerInt);

        return encoder.toByteArray();
    }

    /**
     * Encode Page 50 Wind Resistance
     * 
     * @param windResistanceCoWindKGpM - kg/m (null default)
     * @param windSpeedKph - (null default)
     * @param draftingFactor - (null default)
     */
    public static byte[] encodeWindResistance50(@Nullable Double windResistanceCoWindKGpM, @Nullable Double windSpeedKph, @Nullable Double draftingFactor) {
        final Encoder encoder = new Encoder();

        encoder.uint8(0x32);

        encoder.uint8(0x0ff); // Wildcard
        encoder.uint8(0x0ff); // Wildcard
        encoder.uint8(0x0ff); // Wildcard
        encoder.uint8(0x0ff); // Wildcard

        if (windResistanceCoWindKGpM != null) {
            // The coefficient is sent in 0.01 kg/m steps, and the cast truncates: 0.51 gives 51.
            encoder.uint8_latch((int) (windResistanceCoWindKGpM * 100));

        } else {
            encoder.uint8(0x0ff); // Wildcard
        }

        if (windSpeedKph != null) {
            // Wind speed is offset by 127 so that headwinds and tailwinds fit in one unsigned
            // byte: 0 kph gives 127, and -10 kph gives 117. intValue truncates toward zero.
            encoder.uint8_latch(windSpeedKph.intValue() + 127);

        } else {
            encoder.uint8(0x0ff); // Wildcard
        }

        if (draftingFactor != null) {
            encoder.uint8_latch((int) (draftingFactor * 100));

        } else {
            encoder.uint8(0x0ff); // Wildcard
        }

        return encoder.toByteArray();
    }

    /**
     * Encode Page 51 Track Resistance
     * 
     * @param gradePct - % (null default)
     * @param rollingResistance - null default
     */
    @NonNull
    public static byte[] encodeTrackResistance51(@Nullable Double gradePct, @Nullable Double rollingResistance) {
        final Encoder encoder = new Encoder();

        encoder.uint8(0x33);

        encoder.uint8(0x0ff); // Wildcard
        encoder.uint8(0x0ff); // Wildcard
        encoder.uint8(0x0ff); // Wildcard
        encoder.uint8(0x0ff); // Wildcard

        if (gradePct != null) {
            // Grade is offset by 200% and sent in 0.01% steps: 5% gives 20500, and -3% gives
            // 19700.
            encoder.uint16_latch((int) ((gradePct + 200) * 100));

        } else {
            encoder.uint16(0x0ffff); // Wildcard
        }

        if (rollingResistance != null) {
            // Rolling resistance is sent in 0.00005 steps: 0.004 gives 80.
            encoder.uint8_latch((int) (rollingResistance * 20000.0));

        } else {
            encoder.uint8(0x0ff); // Wildcard
        }

        return encoder.toByteArray();
    }

    /**
     * Encode Page 55 User Configuration
     * 
     * @param userWeightKG - kg (null default)
     * @param wheelDiameterOffsetMM - mm (null default)
     * @param bikeWeightKG - kg (null default)
     * @param wheelDiameterMM - null default
     * @param gearRatio - null default
     */
    @NonNull
    public static byte[] encodeUserConfiguration55(@Nullable Double userWeightKG, @Nullable Double wheelDiameterOffsetMM, @Nullable Double bikeWeightKG, @Nullable Double wheelDiameterMM,
                    @Nullable Double gearRatio) {
        final Encoder encoder = new Encoder();

        encoder.uint8(0x37);

        if (userWeightKG != null) {
            encoder.uint16_latch((int) (userWeightKG * 100));

        } else {
            encoder.uint16(0x0 /* Wildcard */);
        }

        encoder.uint8(0x0ff); // Reserved

        // Offsets above 10 mm are clamped to 10. Null sends 15, which FECUserConfigurationPacket
        // reads back as not set.
        int wheelDiameterOffset = wheelDiameterOffsetMM != null ? wheelDiameterOffsetMM > 10 ? 10 : wheelDiameterOffsetMM.intValue() : 15 /* WildCard */;
        // Bike weight is sent in 0.05 kg steps: 10 kg gives 200. It shares a uint16 with the
        // offset in the low nibble: (200 << 4) | 5 = 3205.
        int bikeWeight = bikeWeightKG != null ? (int) (bikeWeightKG * 20) : 4095 /* WildCard */;

        encoder.uint16_latch((bikeWeight << 4) | wheelDiameterOffset);

        if (wheelDiameterMM != null) {
            encoder.uint8((int) (wheelDiameterMM * 100));
        } else {
            encoder.uint8(0x0 /* Wildcard */);
        }

        if (gearRatio != null) {
            // Gear ratio is sent in 0.03 steps, and the cast truncates: 3.0 gives 100.
            encoder.uint8_latch((int) (gearRatio / 0.03));
        } else {
            encoder.uint8(0x0 /* Wildcard */);
        }

        return encoder.toByteArray();
    }

    /**
     * Encode Page 70 Request Data Page
     */
    @NonNull
    public static byte[] encodeRequestDataPage70(int pageRequested) {
        final Encoder encoder = new Encoder();

        encoder.uint8(0x46);
        encoder.uint16(0x0ffff); // Wildcard
        encoder.uint8(0x0ff); // Wildcard
        encoder.uint8(0x0ff); // Wildcard
        encoder.uint8(0x03); // Command type
        // This is the page number to send back, e.g. 0x36, which FECPacket.create decodes as
        // FECCapabilitiesPacket.
        encoder.uint8_latch(pageRequested);
        encoder.uint8(0x01); // Request transmission of 1 message

        return encoder.toByteArray();
    }
}
