package com.ralrevio.connector.packets.gymconn.ccp;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.connector.capabilities.fitequip.FEControl.FEControlValueType;
import com.ralrevio.connector.packets.gymconn.ccp.GCControl.GCSettingControlType;

/**
 * Response to a set-value command. It keeps only which setting the response concerns, as an FE
 * value type.
 */
public class GCCCPR_SetValuePacket extends GCCCPR_Packet {

    @NonNull
    private final FEControlValueType mFEValueType;

    /**
     * Throws PacketDecodingError when the setting type has no FE counterpart, so mFEValueType is
     * never null.
     */
    public GCCCPR_SetValuePacket(int rspCode, @NonNull GCSettingControlType gcSettingControlType) throws PacketDecodingError {
        super(Type.GCCCPR_SetValuePacket, rspCode);

        final FEControlValueType feControlValueType = getFEValueType(gcSettingControlType);
        if (feControlValueType == null) {
            throw new PacketDecodingError("Invalid settingControlType " + gcSettingControlType);
        }
        mFEValueType = feControlValueType;
    }

    @NonNull
    public FEControlValueType getFEValueType() {
        return mFEValueType;
    }

    @Override
    public String toString() {
        return "GCCCPR_SetValuePacket [" + mFEValueType + "]";
    }

    /**
     * Struct for encoding parameters of Set Incline Packet.
     * <p/>
     * Total bytes = 3
     */
    public static byte[] encodeSetIncline(double inclination) {
        final Encoder encoder = new Encoder();
        encoder.uint8(GCCCP_Packet.GCCCP_OpCode.SET_INCLINATION_SETTING); // Opcode - uint8_t (range = 23) 1B
        // The percent is scaled to hundredths and the cast truncates toward zero: 2.345 % is sent
        // as 234.
        encoder.uint16_latch((int) (inclination * 100)); //	Inclination - uint16_t (range = 0xFFFF) in %, resolution 0.01 2B
        return encoder.toByteArray();
    }

    /**
     * Struct for encoding parameters of Set Indoor Bike Simulation Constants Packet.
     * <p/>
     * Total bytes = 5
     */
    public static byte[] encodeSetIndoorBikeSimulationConstants(double windResistanceCoefficient, double rimWidth) {
        final Encoder encoder = new Encoder();
        encoder.uint8(GCCCP_Packet.GCCCP_OpCode.SET_INDOOR_BIKE_SIM_CONSTANTS); // Opcode - uint8_t (range = 71) 1B
        // Tenths: a coefficient of 0.5 is sent as 5.
        encoder.uint16_latch((int) (windResistanceCoefficient * 10)); //	Wind Resistance Coefficient - uint16_t (range = 0x0000 to 0xFDFF)	resolution 0.1 2B
        // Hundredths: 0.7 m is sent as 70.
        encoder.uint16_latch((int) (rimWidth * 100)); //	Rim Width / Effective Diameter - uint16_t (range = 0-0xFDFF)	m, resolution 0.01	2B
        return encoder.toByteArray();
    }

    /**
     * Struct for encoding parameters of Set Indoor Bike Simulation Settings Packet.
     * <p/>
     * Total bytes = 7
     */
    public static byte[] encodeSetIndoorBikeSimulationSettings(double windSpeed, double grade, double crr, double cw) {
        final Encoder encoder = new Encoder();
        encoder.uint8(GCCCP_Packet.GCCCP_OpCode.SET_INDOOR_BIKE_SIM_SETTINGS); // Opcode	- uint8_t (range = 0x49)	1
        // Each field is scaled to its resolution and truncated, in this fixed order: wind -1.5 m/s
        // gives -1500, grade 2.5 % gives 250, crr 0.004 gives 40, cw 0.51 gives 51.
        encoder.sint16_latch((int) (windSpeed * 1000)); // Wind Speed - sint16_t (range = 0x8300 to 0x7CFF)	m/s, resolution 0.001	2
        encoder.sint16_latch((int) (grade * 100)); //	Grade % - sint16_t	(Range = 0x8300 to 0x7CFF)	%, resolution 0.01	2
        encoder.uint8_latch((int) (crr * 10000)); // Coefficient of Rolling Resistance	- Uint8_t	Range = 0x00 to 0xFF	Resolution 0.0001	1
        encoder.uint8_latch((int) (cw * 100)); //	Wind Resistance Coefficient - Uint8_t	Range = 0x00 to 0xFF	kg/m, resolution 0.01	1
        return encoder.toByteArray();
    }

    /**
     * Struct for encoding parameters of Set Resistance Packet.
     * <p/>
     * Total bytes = 3
     */
    public static byte[] encodeSetResistance(int resistance) {
        final Encoder encoder = new Encoder();
        encoder.uint8(GCCCP_Packet.GCCCP_OpCode.SET_RESISTANCE_LEVEL); // Opcode	- uint8_t (range = 0x19)	1
        // The integer level is multiplied by 100, so level 5 is sent as 500. This int parameter
        // cannot carry a fractional level.
        encoder.uint16_latch(resistance * 100); //	Resistance  - uint16_t (range = 0xFFFF) , resolution 0.01	2
        return encoder.toByteArray();
    }

    /**
     * Struct for encoding parameters of Set Speed Packet.
     * <p/>
     * Total bytes = 3
     */
    public static byte[] encodeSetSpeed(double speedMps) {
        final Encoder encoder = new Encoder();
        encoder.uint8(GCCCP_Packet.GCCCP_OpCode.SET_SPEED_SETTING); // Opcode - uint8_t (range = 21) 1B
        // The speed is converted to km/h first and then to hundredths: 5 m/s is 18 km/h, sent as
        // 1800.
        encoder.uint16_latch((int) (Speed.mps_to_kph(speedMps) * 100)); //	Speed - u-int16_t (range = 0xFFFF) in KPH 2B
        return encoder.toByteArray();
    }

    /**
     * Struct for encoding parameters of Set Target HR Packet.
     * <p/>
     * Total bytes = 2
     */
    public static byte[] encodeSetTargetHR(int targetHR) {
        final Encoder encoder = new Encoder();
        encoder.uint8(GCCCP_Packet.GCCCP_OpCode.SET_TARGET_HEART_RATE); // Opcode   - uint8_t (range = 1d) 1B
        // Sent unscaled in one byte, so 150 goes out as 150.
        encoder.uint8_latch(targetHR); //	Heart Rate - uint8_t (range = 0xff)	1B
        return encoder.toByteArray();
    }

    /**
     * Struct for encoding parameters of Set Target Power Packet.
     * <p/>
     * Total bytes = 3
     */
    public static byte[] encodeSetTargetPower(int targetPower) {
        final Encoder encoder = new Encoder();
        encoder.uint8(GCCCP_Packet.GCCCP_OpCode.SET_TARGET_POWER); // Opcode	 - uint8_t (range = 0x1b)	1
        // Sent unscaled and signed in whole watts, so 250 goes out as 250.
        encoder.sint16_latch(targetPower); // Target Power Signed - int16_t (range = 0xFFFF) in W 2B
        return encoder.toByteArray();
    }

    /**
     * Every GCSettingControlType value has a case here. The null branch is reached only if a
     * constant is added without one. A null argument makes the switch throw NullPointerException.
     */
    @Nullable
    private static FEControlValueType getFEValueType(@NonNull GCSettingControlType gcSettingControlType) {
        switch (gcSettingControlType) {
            case SPEED:
                return FEControlValueType.SPEED;
            case INCLINATION:
                return FEControlValueType.INCLINATION;
            case RESISTANCE:
                return FEControlValueType.RESISTANCE;
            case TARGET_POWER:
                return FEControlValueType.TARGET_POWER;
            case TARGET_HR:
                return FEControlValueType.TARGET_HR;
            case INDOOR_BIKE_SIM_SETTINGS:
                return FEControlValueType.INDOOR_BIKE_SIM_SETTINGS;
            case INDOOR_BIKE_SIM_CONSTANTS:
                return FEControlValueType.INDOOR_BIKE_SIM_CONSTANTS;
            default:
                return null;
        }
    }
}
