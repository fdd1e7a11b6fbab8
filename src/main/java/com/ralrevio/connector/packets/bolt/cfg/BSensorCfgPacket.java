/*
 * Carries one per-sensor configuration setting and converts it between wire bytes and stored
 * preferences. Each BSensorCfg kind maps to one Java value type: String for DISPLAY_NAME, Integer
 * for SENSOR_LOCATION and WHEEL_CIRC_MM, Boolean for WHEEL_CIRC_AUTO_CAL, byte[] for both gear
 * configurations and Float for CRANK_LENGTH_M. The wire decoder, wire encoder, prefs reader and
 * prefs writer each switch on these same kinds, so adding a kind means updating all four.
 * Preferences are keyed by the kind's wire code.
 */
package com.ralrevio.connector.packets.bolt.cfg;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltCfg.BSensorCfg;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.utility.CruxPrefs;

public class BSensorCfgPacket extends BCfgPacket {

    @NonNull
    private static final Logger L = new Logger("BSensorCfgPacket");

    @NonNull
    private final BSensorCfg type;
    private final int sensorId;

    /**
     * Null for a request. Otherwise it holds the type listed for the kind, or null for any kind
     * the decode switch does not handle.
     */
    @Nullable
    private final Object value;

    private BSensorCfgPacket(@NonNull BSensorCfg type, int sensorId, @Nullable Object value) {
        super(Packet.Type.BSensorCfgPacket);
        this.type = type;
        this.sensorId = sensorId;
        this.value = value;
    }

    @NonNull
    public BSensorCfg getCfgType() {
        return type;
    }

    @Nullable
    public Object getValue() {
        return value;
    }

    public int getSensorId() { return sensorId; }

    @Override
    public String toString() {
        return "BSensorCfgPacket [" + type + " " + value + "]";
    }

    @Nullable
    public static BSensorCfgPacket decodeReqRspV1(@NonNull Decoder decoder) {
        try {
            // The layout read here is a uint8 setting code, a uint16 sensor id, then an optional
            // value. The opcode that encodeReqRspV1 writes first is not read, so the decoder must
            // already be past it.
            int sensorCfgCode = decoder.uint8();
            BSensorCfg sensorCfg = BSensorCfg.fromCode(sensorCfgCode);
            if (sensorCfg == null) {
                L.e("decodeReqRspV1 failed to decode sensorCfgCode", sensorCfgCode);
                return null;
            }

            int sensorId = decoder.uint16();

            Object value = null;
            // Any bytes left after the sensor id mean a value is present. Zero remaining means the
            // message is a request and the value stays null.
            int nextRemaining = decoder.remaining();
            if (nextRemaining > 0) {
                switch (sensorCfg) {
                    case DISPLAY_NAME:
                        value = decoder.stringWithLen();
                        break;
                    case SENSOR_LOCATION:
                        value = decoder.uint8();
                        break;
                    case WHEEL_CIRC_MM:
                        value = decoder.uint16();
                        break;
                    case WHEEL_CIRC_AUTO_CAL:
                        value = decoder.bool();
                        break;
                    case FRONT_GEAR_CFG:
                    case REAR_GEAR_CFG:
                        // Gear configurations have no length prefix and consume every remaining
                        // byte, so they must be the final field.
                        value = decoder.bytes(decoder.remaining());
                        break;
                    case CRANK_LENGTH_M:
                        value = decoder.float4();
                        break;
                    // Any other kind still yields a packet with a null value, which looks the same
                    // as a request from the value alone.
                    default:
                        break;
                }
                return new BSensorCfgPacket(sensorCfg, sensorId, value);
            } else {
                // request
                return new BSensorCfgPacket(sensorCfg, sensorId, null);
            }
        }
        catch (Exception e) {
            L.e("decodeReqRspV1 Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    @NonNull
    public static byte[] encodeReqRspV1(@NonNull BSensorCfg sensorCfg, int sensorId, @Nullable Object value) {
        Encoder encoder = new Encoder();
        encoder.uint8(BCfgPacket.OpCode.SENSOR_CFG_V1.getCode());
        encoder.uint8(sensorCfg.getCode());
        encoder.uint16(sensorId);
        if (value == null) {
            // request
        } else {
            switch (sensorCfg) {
                case DISPLAY_NAME:
                    String string = (String) value;
                    // Names are cut to 13 chars before the length-prefixed write. For example, a
                    // 20-char name keeps only chars 0 to 12.
                    if (string.length() > 13) {
                        string = string.substring(0, 13);
                    }
                    encoder.stringWithLen(string);
                    break;
                case SENSOR_LOCATION:
                    encoder.uint8((Integer) value);
                    break;
                case WHEEL_CIRC_MM:
                    encoder.uint16((Integer) value);
                    break;
                case WHEEL_CIRC_AUTO_CAL:
                    encoder.bool((Boolean) value);
                    break;
                case FRONT_GEAR_CFG:
                case REAR_GEAR_CFG:
                    // Gear bytes are written without a length, which matches the decoder reading
                    // them to the end of the message.
                    encoder.bytes((byte[]) value);
                    break;
                case CRANK_LENGTH_M:
                    encoder.float4((Float) value);
                    break;
                default:
                    break;
            }
        }
        return encoder.toByteArray();
    }

    @Nullable
    public static Object decodeFromCruxPrefs(@NonNull CruxPrefs cruxPrefs, @NonNull BSensorCfg bSensorCfg) {

        int prefId = bSensorCfg.getCode();
        switch (bSensorCfg) {
            case DISPLAY_NAME:
                return cruxPrefs.getStr(prefId);
            case SENSOR_LOCATION:
                return cruxPrefs.getUint8(prefId);
            case WHEEL_CIRC_MM:
                return cruxPrefs.getUint16(prefId);
            case WHEEL_CIRC_AUTO_CAL:
                return cruxPrefs.getBool(prefId);
            case FRONT_GEAR_CFG:
            case REAR_GEAR_CFG:
                return cruxPrefs.getBytes(prefId);
            case CRANK_LENGTH_M:
                return cruxPrefs.getFloat(prefId);
            default:
                Logger.assert_(bSensorCfg);
                return null;
        }
    }

    /**
     * Counterpart of decodeFromCruxPrefs that stores value under the kind's code. For example,
     * WHEEL_CIRC_MM goes through putInt16 and a gear configuration through putBytes. value must be
     * the kind's Java type, or the cast throws.
     */
    public static void encodeToCruxPrefs(@NonNull CruxPrefs cruxPrefs, @NonNull BSensorCfg bSensorCfg, @NonNull Object value) {
        int prefId = bSensorCfg.getCode();
        switch (bSensorCfg) {
            case DISPLAY_NAME:
                cruxPrefs.putStr(prefId, (String) value);
                break;
            case SENSOR_LOCATION:
                cruxPrefs.putInt8(prefId, (Integer) value);
                break;
            case WHEEL_CIRC_MM:
                cruxPrefs.putInt16(prefId, (Integer) value);
                break;
            case WHEEL_CIRC_AUTO_CAL:
                cruxPrefs.putBool(prefId, (Boolean) value);
                break;
            case FRONT_GEAR_CFG:
            case REAR_GEAR_CFG:
                cruxPrefs.putBytes(prefId, (byte[]) value);
                break;
            case CRANK_LENGTH_M:
                cruxPrefs.putFloat(prefId, (Float) value);
                break;
            default:
                Logger.assert_(bSensorCfg);
                break;
        }
    }

}
