/*
 * Converts one component setting, named by a BoltCfg.BCompCfg constant, between three forms: a
 * decoded packet, the V1 request/response message, and a CruxPrefs entry keyed by the setting's
 * code. Every static method switches on the setting to choose its width or type: integer, boolean,
 * float, string, parsed locale or time, time-zone index, or bytes. A new setting therefore needs a
 * case in each of the four switches. decodeReqRspV1 is the only source of packet instances. A
 * message holding only the setting code decodes to a packet without a value, and encodeReqRspV1
 * with a null value writes that same short form.
 */
package com.ralrevio.connector.packets.bolt.cfg;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.utility.CruxPrefs;

import java.util.Locale;
import java.util.TimeZone;

public class BCompCfgPacket extends BCfgPacket {

    @NonNull
    private static final Logger L = new Logger("BCompCfgPacket");

    @NonNull
    private final BoltCfg.BCompCfg mBCompCfg;

    /**
     * Decoded setting value. Its Java type follows the setting and matches what encodeReqRspV1
     * casts to: Integer, Boolean, Float, String, Locale, TimeInstant, TimeZone,
     * BoltCfg.BBoltTimeInfo or byte[]. It is null when the message carried only the setting code.
     */
    @Nullable
    private final Object mValue;

    /**
     * Optional 32-bit seconds timestamp. decodeReqRspV1 sets it only for POWER_FTP and
     * USER_PROFILE, and only when bytes remain after the value.
     */
    @Nullable
    private final TimeInstant mUpdateTime;

    /**
     * Private, so instances come only from decodeReqRspV1, and each one has type BCompCfgPacketV1.
     */
    private BCompCfgPacket(@NonNull BoltCfg.BCompCfg bCompCfg, @Nullable Object value, @Nullable TimeInstant updateTime) {
        super(Packet.Type.BCompCfgPacketV1);
        mBCompCfg = bCompCfg;
        mValue = value;
        mUpdateTime = updateTime;
    }

    @NonNull
    public BoltCfg.BCompCfg getCfgType() {
        return mBCompCfg;
    }

    @Nullable
    public TimeInstant getUpdateTime() {
        return mUpdateTime;
    }

    @Nullable
    public Object getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        return "BCompCfgPacket [" + mBCompCfg + " " + mValue + " " + mUpdateTime + "]";
    }

    /**
     * Reads the stored value for bCompCfg and returns it in the same Java type that decodeReqRspV1
     * produces. LOCALE, BOLT_TIME, DOB, BOLT_TIME_ZONE and BOLT_TIME_INFO check for a missing
     * entry and return null before calling a parser. Booleans and speed ceilings are read with
     * explicit defaults of false and 0.0F.
     */
    @Nullable
    public static Object decodeFromCruxPrefs(@NonNull CruxPrefs cruxPrefs, @NonNull BoltCfg.BCompCfg bCompCfg) {
        // The setting's wire code doubles as the prefs key, so settings that share a code would
        // share one stored entry.
        int key = bCompCfg.getCode();

        switch (bCompCfg) {
            case LIFESTYLE:
                // LIFESTYLE alone passes an explicit default of 65535, so a missing entry yields
                // that number rather than what the one-argument getUint8 gives.
                return cruxPrefs.getUint8(key, 65535);
            case LOG_LEVEL:
            case HEIGHT_CM:
            case HR_MAX:
            case HR_RESTING:
            case HR_ZONE_1_CEIL:
            case HR_ZONE_2_CEIL:
            case HR_ZONE_3_CEIL:
            case HR_ZONE_4_CEIL:
            case HR_BURN_RATE:
            case HR_BURST_RATE:
            case PHONE_BATTERY:
            case PWR_ZONE_COUNT:
            case FIRST_DAY_OF_WEEK:
            case USER_PROFILE:
                // Prefs hold only the value. Timestamps that some settings carry on the wire have
                // no place in encodeToCruxPrefs, so they are never stored.
                return cruxPrefs.getUint8(key);
            case POWER_FTP:
            case WEIGHT_HG:
            case PWR_ZONE_1_CEIL:
            case PWR_ZONE_2_CEIL:
            case PWR_ZONE_3_CEIL:
            case PWR_ZONE_4_CEIL:
            case PWR_ZONE_5_CEIL:
            case PWR_ZONE_6_CEIL:
            case PWR_ZONE_7_CEIL:
            case TARGET_DAILY_CALORIES:
            case TARGET_WEEKLY_CALORIES:
            case TARGET_WEEKLY_ACTIVE_TIME:
                return cruxPrefs.getUint16(key);
            case LOCALE:
                String localeStr = cruxPrefs.getStr(key);
                if (localeStr == null)
                    return null;
                // The locale is stored as a string and parsed back here, the reverse of the
                // encodeLocale string that encodeToCruxPrefs saves.
                return BCfgPacketUtils.decodeLocale(localeStr);
            case BOLT_TIME:
                String boltTimeStr = cruxPrefs.getStr(key);
                if (boltTimeStr == null)
                    return null;
                return BCfgPacketUtils.decodeTime_yyyyMMddHHmmss(boltTimeStr);
            case DOB:
                String dobStr = cruxPrefs.getStr(key);
                if (dobStr == null)
                    return null;
                return BCfgPacketUtils.decodeTime_yyyyMMdd(dobStr);
            case TIME_FMT:
                return cruxPrefs.getStr(key);
            case MALE:
            case METRIC_SPEED_DISTANCE:
            case METRIC_ELEVATION:
            case METRIC_TEMPERATURE:
            case METRIC_WEIGHT:
                return cruxPrefs.getBool(key, false);
            case SPD_ZONE_1_CEIL:
            case SPD_ZONE_2_CEIL:
            case SPD_ZONE_3_CEIL:
            case SPD_ZONE_4_CEIL:
                return cruxPrefs.getFloat(key, 0.0F);
            case TARGET_DAILY_DISTANCE:
            case TARGET_DAILY_STEPS:
            case TARGET_WEEKLY_DISTANCE:
            case TARGET_WEEKLY_STEPS:
                return cruxPrefs.getUint32(key);
            case BOLT_TIME_ZONE:
                // The time zone is stored as a 16-bit index rather than an ID string, and
                // getTimeZone maps that index back to a TimeZone.
                Integer tzIdx = cruxPrefs.getUint16(key);
                if (tzIdx == null)
                    return null;
                return BCfgPacketUtils.getTimeZone(tzIdx);
            case BOLT_TIME_INFO:
                byte[] timeInfof = cruxPrefs.getBytes(key);
                if (timeInfof == null)
                    return null;
                // The stored bytes were written with encodeBBoltTimeInfo (see encodeToCruxPrefs),
                // so they are parsed with the same routine that reads the wire form.
                return BCfgPacketUtils.decodeBBoltTimeInfo(new Decoder(timeInfof));
            case AUTO_UPLOAD_MASK:
                return cruxPrefs.getBytes(key);
        }
        // Only constants that no case handles reach this point; it logs an assertion and yields
        // null.
        Logger.assert_(bCompCfg);
        return null;
    }

    /**
     * Parses one V1 component-config message body. The first byte read is the setting code; the
     * opcode byte that encodeReqRspV1 writes first is not read here. Several failures all give
     * null: an unknown code, a value that decodes to null, or any exception while reading. Callers
     * can tell these apart only from the log.
     */
    @Nullable
    public static BCompCfgPacket decodeReqRspV1(@NonNull Decoder decoder) {
        try {
            int cfgCode = decoder.uint8();
            BoltCfg.BCompCfg bCompCfg = BoltCfg.BCompCfg.fromCode(cfgCode);
            if (bCompCfg != null) {
                // No bytes after the code means a bare request for the setting, so the packet
                // carries neither a value nor an update time.
                if (decoder.remaining() > 0) {
                    Object value = null;
                    TimeInstant updateTime = null;
                    // Each case reads the value in the width encodeReqRspV1 writes for that
                    // setting. Only POWER_FTP and USER_PROFILE look for a trailing timestamp.
                    switch (bCompCfg) {
                        case LIFESTYLE:
                        case LOG_LEVEL:
                        case HEIGHT_CM:
                        case HR_MAX:
                        case HR_RESTING:
                        case HR_ZONE_1_CEIL:
                        case HR_ZONE_2_CEIL:
                        case HR_ZONE_3_CEIL:
                        case HR_ZONE_4_CEIL:
                        case HR_BURN_RATE:
                        case HR_BURST_RATE:
                        case PHONE_BATTERY:
                        case PWR_ZONE_COUNT:
                        case FIRST_DAY_OF_WEEK:
                            value = decoder.uint8();
                            break;
                        case POWER_FTP:
                            value = decoder.uint16();
                            // The timestamp is optional. For example, a 3-byte body (code plus
                            // uint16) leaves nothing remaining, so updateTime stays null; a 7-byte
                            // body adds the 32-bit time.
                            if (decoder.remaining() > 0) {
                                updateTime = decoder.timeInstantSec32();
                            }
                            break;
                        case WEIGHT_HG:
                        case PWR_ZONE_1_CEIL:
                        case PWR_ZONE_2_CEIL:
                        case PWR_ZONE_3_CEIL:
                        case PWR_ZONE_4_CEIL:
                        case PWR_ZONE_5_CEIL:
                        case PWR_ZONE_6_CEIL:
                        case PWR_ZONE_7_CEIL:
                        case TARGET_DAILY_CALORIES:
                        case TARGET_WEEKLY_CALORIES:
                        case TARGET_WEEKLY_ACTIVE_TIME:
                            value = decoder.uint16();
                            break;
                        case LOCALE:
                            // Strings on the wire carry their own length, and the value becomes
                            // the parsed Locale or TimeInstant, not the raw string.
                            value = BCfgPacketUtils.decodeLocale(decoder.stringWithLen());
                            break;
                        case BOLT_TIME:
                            value = BCfgPacketUtils.decodeTime_yyyyMMddHHmmss(decoder.stringWithLen());
                            break;
                        case DOB:
                            value = BCfgPacketUtils.decodeTime_yyyyMMdd(decoder.stringWithLen());
                            break;
                        case TIME_FMT:
                            value = decoder.stringWithLen();
                            break;
                        case MALE:
                        case METRIC_SPEED_DISTANCE:
                        case METRIC_ELEVATION:
                        case METRIC_TEMPERATURE:
                        case METRIC_WEIGHT:
                            value = decoder.bool();
                            break;
                        case SPD_ZONE_1_CEIL:
                        case SPD_ZONE_2_CEIL:
                        case SPD_ZONE_3_CEIL:
                        case SPD_ZONE_4_CEIL:
                            value = decoder.float4();
                            break;
                        case TARGET_DAILY_DISTANCE:
                        case TARGET_DAILY_STEPS:
                        case TARGET_WEEKLY_DISTANCE:
                        case TARGET_WEEKLY_STEPS:
                            value = decoder.uint32();
                            break;
                        case BOLT_TIME_ZONE:
                            value = BCfgPacketUtils.getTimeZone(decoder.uint16());
                            break;
                        case BOLT_TIME_INFO:
                            // The time-info helper reads from this same decoder, so its fields
                            // start right after the code byte.
                            value = BCfgPacketUtils.decodeBBoltTimeInfo(decoder);
                            break;
                        case USER_PROFILE:
                            value = decoder.uint8();
                            if (decoder.remaining() > 0) {
                                updateTime = decoder.timeInstantSec32();
                            }
                            break;
                        case AUTO_UPLOAD_MASK:
                            // Takes every remaining byte, so the message length sets the mask
                            // length. For example, a 5-byte body gives a 4-byte mask.
                            value = decoder.bytes(decoder.remaining());
                            break;
                    }

                    // A null value here comes from a helper that could not parse its input or from
                    // a constant that no case handles.
                    if (value != null) {
                        return new BCompCfgPacket(bCompCfg, value, updateTime);
                    } else {
                        L.e("decodeReqRsp failed to decode value");
                        return null;
                    }

                } else {
                    return new BCompCfgPacket(bCompCfg, null, null);
                }
            } else {
                L.e("decodeReqRsp failed to decode", cfgCode);
                return null;
            }
        } catch (Exception e) {
            L.e("decodeReqRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a V1 component-config message: opcode, setting code, then the value in the setting's
     * width. With a null value only those two bytes are written, the request form that
     * decodeReqRspV1 turns into a packet without a value. The value must have the Java type its
     * case casts to, otherwise a ClassCastException is thrown. For example, HR_MAX takes an
     * Integer and produces three bytes: opcode, code and one value byte.
     */
    @NonNull
    public static byte[] encodeReqRspV1(@NonNull BoltCfg.BCompCfg bCompCfg, @Nullable Object value, @Nullable TimeInstant updateTime) {
        Encoder encoder = new Encoder();
        encoder.uint8(OpCode.COMP_CFG_V1.getCode());
        encoder.uint8(bCompCfg.getCode());
        if (value == null) {
            return encoder.toByteArray();
        }

        switch (bCompCfg) {
            case LIFESTYLE:
            case HEIGHT_CM:
            case HR_MAX:
            case HR_RESTING:
            case HR_ZONE_1_CEIL:
            case HR_ZONE_2_CEIL:
            case HR_ZONE_3_CEIL:
            case HR_ZONE_4_CEIL:
            case HR_BURN_RATE:
            case HR_BURST_RATE:
            case PHONE_BATTERY:
            case PWR_ZONE_COUNT:
            case FIRST_DAY_OF_WEEK:
                encoder.uint8((Integer) value);
                break;
            case POWER_FTP:
                encoder.uint16((Integer) value);
                // updateTime is appended only when given. The decoder reads a timestamp only when
                // bytes remain, so both message lengths are accepted.
                if (updateTime != null) {
                    encoder.timeInstantSec32(updateTime);
                }
                break;
            case WEIGHT_HG:
            case PWR_ZONE_1_CEIL:
            case PWR_ZONE_2_CEIL:
            case PWR_ZONE_3_CEIL:
            case PWR_ZONE_4_CEIL:
            case PWR_ZONE_5_CEIL:
            case PWR_ZONE_6_CEIL:
            case PWR_ZONE_7_CEIL:
            case TARGET_DAILY_CALORIES:
            case TARGET_WEEKLY_CALORIES:
            case TARGET_WEEKLY_ACTIVE_TIME:
                encoder.uint16((Integer) value);
                break;
            case LOCALE:
                BCfgPacketUtils.encodeLocale(encoder, (Locale) value);
                break;
            case BOLT_TIME:
                BCfgPacketUtils.encodeTime_yyyyMMddHHmmss(encoder, (TimeInstant) value);
                break;
            case DOB:
                BCfgPacketUtils.encodeTime_yyyyMMdd(encoder, (TimeInstant) value);
                break;
            case TIME_FMT:
                encoder.stringWithLen((String) value);
                break;
            case MALE:
            case METRIC_SPEED_DISTANCE:
            case METRIC_ELEVATION:
            case METRIC_TEMPERATURE:
            case METRIC_WEIGHT:
                encoder.bool((Boolean) value);
                break;
            case SPD_ZONE_1_CEIL:
            case SPD_ZONE_2_CEIL:
            case SPD_ZONE_3_CEIL:
            case SPD_ZONE_4_CEIL:
                encoder.float4((Float) value);
                break;
            case TARGET_DAILY_DISTANCE:
            case TARGET_DAILY_STEPS:
            case TARGET_WEEKLY_DISTANCE:
            case TARGET_WEEKLY_STEPS:
                encoder.uint32((Integer) value);
                break;
            case BOLT_TIME_ZONE:
                // A time zone travels as the 16-bit index from getTimeZoneIndex, the same index
                // that encodeToCruxPrefs stores.
                encoder.uint16(BCfgPacketUtils.getTimeZoneIndex((TimeZone) value));
                break;
            case BOLT_TIME_INFO:
                BCfgPacketUtils.encodeBBoltTimeInfo(encoder, (BoltCfg.BBoltTimeInfo) value);
                break;
            case LOG_LEVEL:
            case USER_PROFILE:
                // One-byte value, followed by the 32-bit timestamp when updateTime is given.
                encoder.uint8((Integer) value);
                if (updateTime != null) {
                    encoder.timeInstantSec32(updateTime);
                }
                break;
            case AUTO_UPLOAD_MASK:
                // Raw mask bytes with no length prefix; decodeReqRspV1 takes the rest of the
                // message as the mask.
                encoder.bytes((byte[]) value);
                break;
        }

        // A constant that no case handles produces only the opcode and code bytes.
        return encoder.toByteArray();
    }

    /**
     * Stores value under the setting's code in the storage type that decodeFromCruxPrefs reads
     * back. value must be non-null and of the Java type its case casts to. Locale and times are
     * stored as strings built by BCfgPacketUtils, and the time zone as a 16-bit index.
     */
    public static void encodeToCruxPrefs(
            @NonNull CruxPrefs cruxPrefs, @NonNull BoltCfg.BCompCfg bCompCfg, @NonNull Object value) {
        int key = bCompCfg.getCode();

        switch (bCompCfg) {
            case LIFESTYLE:
            case LOG_LEVEL:
            case HEIGHT_CM:
            case HR_MAX:
            case HR_RESTING:
            case HR_ZONE_1_CEIL:
            case HR_ZONE_2_CEIL:
            case HR_ZONE_3_CEIL:
            case HR_ZONE_4_CEIL:
            case HR_BURN_RATE:
            case HR_BURST_RATE:
            case PHONE_BATTERY:
            case PWR_ZONE_COUNT:
            case FIRST_DAY_OF_WEEK:
            case USER_PROFILE:
                cruxPrefs.putInt8(key, (Integer) value);
                break;
            case POWER_FTP:
            case WEIGHT_HG:
            case PWR_ZONE_1_CEIL:
            case PWR_ZONE_2_CEIL:
            case PWR_ZONE_3_CEIL:
            case PWR_ZONE_4_CEIL:
            case PWR_ZONE_5_CEIL:
            case PWR_ZONE_6_CEIL:
            case PWR_ZONE_7_CEIL:
            case TARGET_DAILY_CALORIES:
            case TARGET_WEEKLY_CALORIES:
            case TARGET_WEEKLY_ACTIVE_TIME:
                cruxPrefs.putInt16(key, (Integer) value);
                break;
            case LOCALE:
                cruxPrefs.putStr(key, BCfgPacketUtils.encodeLocale((Locale) value));
                break;
            case BOLT_TIME:
                cruxPrefs.putStr(key, BCfgPacketUtils.encodeTime_yyyyMMddHHmmss((TimeInstant) value));
                break;
            case DOB:
                cruxPrefs.putStr(key, BCfgPacketUtils.encodeTime_yyyyMMdd((TimeInstant) value));
                break;
            case TIME_FMT:
                cruxPrefs.putStr(key, (String) value);
                break;
            case MALE:
            case METRIC_SPEED_DISTANCE:
            case METRIC_ELEVATION:
            case METRIC_TEMPERATURE:
            case METRIC_WEIGHT:
                cruxPrefs.putBool(key, (Boolean) value);
                break;
            case SPD_ZONE_1_CEIL:
            case SPD_ZONE_2_CEIL:
            case SPD_ZONE_3_CEIL:
            case SPD_ZONE_4_CEIL:
                cruxPrefs.putFloat(key, (Float) value);
                break;
            case TARGET_DAILY_DISTANCE:
            case TARGET_DAILY_STEPS:
            case TARGET_WEEKLY_DISTANCE:
            case TARGET_WEEKLY_STEPS:
                cruxPrefs.putInt32(key, (Integer) value);
                break;
            case BOLT_TIME_ZONE:
                cruxPrefs.putInt16(key, BCfgPacketUtils.getTimeZoneIndex((TimeZone) value));
                break;
            case BOLT_TIME_INFO:
                // Time info has no direct prefs type, so it is serialized with a fresh Encoder and
                // saved as bytes. decodeFromCruxPrefs wraps those bytes in a Decoder to rebuild
                // it.
                Encoder encoder = new Encoder();
                BCfgPacketUtils.encodeBBoltTimeInfo(encoder, (BoltCfg.BBoltTimeInfo) value);
                cruxPrefs.putBytes(key, encoder.toByteArray());
                break;
            case AUTO_UPLOAD_MASK:
                cruxPrefs.putBytes(key, (byte[]) value);
                break;
            default:
                // Settings without a storage mapping log an assertion and write nothing.
                Logger.assert_(bCompCfg);
                break;
        }
    }

}
