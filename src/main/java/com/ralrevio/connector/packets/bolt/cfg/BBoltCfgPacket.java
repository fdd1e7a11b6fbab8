/*
 * Converts one Bolt configuration setting between wire bytes and CruxPrefs storage, keyed by the
 * setting's numeric code. Each of the four static methods switches on the BBoltCfg setting. Each
 * method picks one value type per group of settings: 8-bit or 16-bit integers, floats, time
 * instants, time periods, raw bytes, strings, a list of 16-bit integers or booleans. The groups
 * must stay the same in all four switches, because a value produced by one method is later cast or
 * read with the type the others expect. On the wire, a packet without a value is a request and one
 * carrying a value is a response. BCfgPacket.create consumes the opcode byte before handing the
 * decoder to decodeReqRspV1, whereas encodeReqRsp writes that opcode itself.
 */
package com.ralrevio.connector.packets.bolt.cfg;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltCfg.BBoltCfg;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.utility.CruxPrefs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Pairs a setting with its optional value; because the constructor is private, instances are
 * produced only by decodeReqRspV1.
 */
public class BBoltCfgPacket extends BCfgPacket {

    @NonNull
    private final static Logger L = new Logger("BBoltCfgPacket");

    @NonNull
    private final BBoltCfg cfgType;

    /**
     * Null marks a request; otherwise its runtime type follows the setting's group as chosen in
     * decodeReqRspV1, which is the same type encodeReqRsp casts to when sending it back.
     */
    @Nullable
    private final Object value;

    private BBoltCfgPacket(@NonNull BBoltCfg cfgType, @Nullable Object value) {
        // Every instance carries the same packet type whatever the setting, so consumers must
        // inspect cfgType to know which value type to expect.
        super(Packet.Type.BBoltCfgPacketV1);
        this.cfgType = cfgType;
        this.value = value;
    }

    @NonNull
    public BBoltCfg getCfgType() {
        return cfgType;
    }

    @Nullable
    public Object getValue() {
        return value;
    }

    // ////////////////////////////////////////////////////////////////////////
    // Object
    // ////////////////////////////////////////////////////////////////////////

    @Override
    public String toString() {
        return "BBoltCfgPacket [" + cfgType + " " + value + "]";
    }

    // ////////////////////////////////////////////////////////////////////////
    // CruxPrefs
    // ////////////////////////////////////////////////////////////////////////

    @Nullable
    public static Object decodeFromCruxPrefs(@NonNull CruxPrefs prefs, @NonNull BBoltCfg cfg) {
        // Reads the stored entry with the getter matching the setting's group. Any exception is
        // logged and turned into null, so a null result can mean a failed read, a setting outside
        // every group, or whatever null the getter itself returns.
        try {
            final int cfgCode = cfg.getCode();

            switch (cfg) {
                case AUTO_LAP_CFG:
                case UPGRADE_DOWNLOAD_PERCENT:
                case BOLT_BATTERY:
                case BACKLIGHT_DURATION_SEC:
                case ZOOM_MIN_LEVEL:
                case WIFI_NW_COUNT:
                case USER_OUTDOOR_MODE:
                case AUTO_SHUTDOWN_DURATION:
                case LED_MODE:
                case LED_MODE_OVERRIDE:
                case THEME_COLOR:
                case BACKLIGHT:
                case UPGRADE_STATE:
                case GPS_OVERRIDE:
                case APP_PROFILE:
                case RUNNING_MODE:
                case FIRST_RUN_STATE:
                    return prefs.getUint8(cfgCode);

                case AUTO_LAP_DIST:
                case AUTO_LAP_TIME:
                case WORKOUT_TYPE:
                case PROFILE_ID:
                case PROFILE_ID_NEXT:
                case POOL_LENGTH_CM:
                case RACE_LENGTH:
                case TRACK_LENGTH:
                    return prefs.getUint16(cfgCode);

                case AUTO_PAUSE_SPEED:
                case LAST_LOCATION_LAT:
                case LAST_LOCATION_LON:
                    return prefs.getFloat(cfgCode);

                case DND_END_TIME:
                case LAST_INTERACTION_TIME_SEC:
                    return prefs.getTimeInstant(cfgCode);

                case DND_INTERVAL:
                    return prefs.getTimePeriod(cfgCode);

                case PAGE_DEFN:
                case DISPLAY_CFG:
                case WATCHFACE_CFG:
                case LOG_MASK:
                    return prefs.getBytes(cfgCode);

                case PROFILE_NAME:
                case BOLTAPP_VERSION:
                    return prefs.getStr(cfgCode);

                case PROFILE_IDS:
                    Collection<Integer> uint16List = prefs.getUint16List(cfgCode);
                    // The collection is copied into an ArrayList so the result satisfies the
                    // List<Integer> cast used by encodeReqRsp and encodeToCruxPrefs; a null
                    // collection stays null.
                    return uint16List != null ? new ArrayList<>(uint16List) : null;

                case SEGMENTS_ENABLED:
                case SEGMENTS_AUTO_PAGE_CHANGE:
                case SEGMENTS_NOTIF_ON_OTHER_PAGES:
                case SEGMENTS_LEDS:
                case SEGMENTS_MUTED:
                case KICKR_MODE_OVERRIDE_ALLOWED:
                case AUTO_UPLOAD_ENABLED:
                case TOP_LED_NOTIF:
                case TOP_LED_WORKOUT:
                case TOP_LED_NAV:
                case BUZZ_NOTIF:
                case BUZZ_WORKOUT:
                case BUZZ_NAV:
                case BUZZ_MARIO:
                case FOLLOW_WITH_HEADING:
                case ALERT_PHONE:
                case ALERT_MSG:
                case ALERT_EMAIL:
                case MUTE:
                case AUTO_UPDATE:
                case INCLUDE_ZERO_IN_AVG_CADENCE:
                case INCLUDE_ZERO_IN_AVG_POWER:
                case PLANS_NOTIF_ON_OTHER_PAGES:
                case PLANS_BUZZER:
                case PLANS_LEDS:
                case PLAN_AUTO_LAP_ON_INTERVAL:
                case SEGMENTS_DURING_PLAN:
                case ENABLE_OPTICAL_HR:
                    return prefs.getBool(cfgCode);

                default:
                    // A setting missing from every group is reported through Logger.assert_ and
                    // yields null, so any new BBoltCfg constant needs a case here and in the other
                    // three switches.
                    Logger.assert_(cfg);
                    return null;
            }
        }
        catch (Exception e) {
            L.e("decodeFromCruxPrefs Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    // ////////////////////////////////////////////////////////////////////////
    // Request / Response
    // ////////////////////////////////////////////////////////////////////////

    @Nullable
    public static BBoltCfgPacket decodeReqRspV1(@NonNull Decoder decoder) {
        try {
            // The opcode byte has already been consumed by BCfgPacket.create, so the next byte is
            // the setting code.
            final int boltCfgCode = decoder.uint8();

            BBoltCfg cfg = BBoltCfg.fromCode(boltCfgCode);
            // An unrecognised setting code stops decoding here; the rest of the payload is left
            // unread and no packet is produced.
            if (cfg == null) {
                L.e("decodeReqRsp failed to decode boltCfgCode", boltCfgCode);
                return null;
            }

            // Whether this is a request or a response depends only on whether any bytes follow the
            // setting code. For example, a payload of just the MUTE code becomes a request with a
            // null value, while the MUTE code followed by a value byte becomes a response holding
            // the decoded boolean.
            if (decoder.remaining() > 0) {
                // Response - contains a value - decode it accordingly

                Object value;

                switch (cfg) {
                    case AUTO_LAP_CFG:
                    case UPGRADE_DOWNLOAD_PERCENT:
                    case BOLT_BATTERY:
                    case BACKLIGHT_DURATION_SEC:
                    case ZOOM_MIN_LEVEL:
                    case WIFI_NW_COUNT:
                    case USER_OUTDOOR_MODE:
                    case AUTO_SHUTDOWN_DURATION:
                    case LED_MODE:
                    case LED_MODE_OVERRIDE:
                    case THEME_COLOR:
                    case BACKLIGHT:
                    case UPGRADE_STATE:
                    case GPS_OVERRIDE:
                    case APP_PROFILE:
                    case RUNNING_MODE:
                    case FIRST_RUN_STATE:
                        value = decoder.uint8();
                        break;

                    case AUTO_LAP_DIST:
                    case AUTO_LAP_TIME:
                    case WORKOUT_TYPE:
                    case PROFILE_ID:
                    case PROFILE_ID_NEXT:
                    case POOL_LENGTH_CM:
                    case RACE_LENGTH:
                    case TRACK_LENGTH:
                        value = decoder.uint16();
                        break;

                    case AUTO_PAUSE_SPEED:
                    case LAST_LOCATION_LAT:
                    case LAST_LOCATION_LON:
                        value = decoder.float4();
                        break;

                    case DND_END_TIME:
                    case LAST_INTERACTION_TIME_SEC:
                        value = decoder.timeInstantSec32();
                        break;

                    case DND_INTERVAL:
                        value = decoder.timePeriodSec24();
                        break;

                    case PAGE_DEFN:
                    case DISPLAY_CFG:
                    case WATCHFACE_CFG:
                    case LOG_MASK:
                        // Byte-array settings take every remaining byte as the value with no
                        // length field. The value must therefore be the last thing in the payload,
                        // which matches encodeReqRsp writing the array bare.
                        value = decoder.bytes(decoder.remaining());
                        break;

                    case PROFILE_NAME:
                    case BOLTAPP_VERSION:
                        value = decoder.stringWithLen();
                        break;

                    case PROFILE_IDS:
                        // Copying into an ArrayList gives the List<Integer> type that encodeReqRsp
                        // and encodeToCruxPrefs cast to.
                        value = new ArrayList<>(decoder.uint16_listWithLen());
                        break;

                    case SEGMENTS_ENABLED:
                    case SEGMENTS_AUTO_PAGE_CHANGE:
                    case SEGMENTS_NOTIF_ON_OTHER_PAGES:
                    case SEGMENTS_LEDS:
                    case SEGMENTS_MUTED:
                    case KICKR_MODE_OVERRIDE_ALLOWED:
                    case AUTO_UPLOAD_ENABLED:
                    case TOP_LED_NOTIF:
                    case TOP_LED_WORKOUT:
                    case TOP_LED_NAV:
                    case BUZZ_NOTIF:
                    case BUZZ_WORKOUT:
                    case BUZZ_NAV:
                    case BUZZ_MARIO:
                    case FOLLOW_WITH_HEADING:
                    case ALERT_PHONE:
                    case ALERT_MSG:
                    case ALERT_EMAIL:
                    case MUTE:
                    case AUTO_UPDATE:
                    case INCLUDE_ZERO_IN_AVG_CADENCE:
                    case INCLUDE_ZERO_IN_AVG_POWER:
                    case PLANS_NOTIF_ON_OTHER_PAGES:
                    case PLANS_BUZZER:
                    case PLANS_LEDS:
                    case PLAN_AUTO_LAP_ON_INTERVAL:
                    case SEGMENTS_DURING_PLAN:
                    case ENABLE_OPTICAL_HR:
                        value = decoder.bool();
                        break;

                    default:
                        // A setting outside every group leaves the value null even though bytes
                        // followed, so the result is indistinguishable from a request.
                        value = null;
                }

                return new BBoltCfgPacket(cfg, value);
            } else {
                // Request - no value
                return new BBoltCfgPacket(cfg, null);
            }
        }
        catch (Exception e) {
            // Any exception while reading the value is logged and yields null instead of a partial
            // packet.
            L.e("decodeReqRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    @NonNull
    public static byte[] encodeReqRsp(@NonNull BBoltCfg cfg, @Nullable Object value) {
        // Output layout is the BOLT_CFG_V1 opcode, then the setting code, then the value if
        // present. This is the same order that create and decodeReqRspV1 read back.
        Encoder encoder = new Encoder();
        encoder.uint8(OpCode.BOLT_CFG_V1.getCode());

        encoder.uint8(cfg.getCode());

        // A null value produces a request containing only the opcode and setting code, which
        // decodeReqRspV1 recognises by the absence of further bytes.
        if (value == null) {
            // Request - no value
            return encoder.toByteArray();
        }

        // Response - contains a value - encode it accordingly

        switch (cfg) {
            case AUTO_LAP_CFG:
            case UPGRADE_DOWNLOAD_PERCENT:
            case BOLT_BATTERY:
            case BACKLIGHT_DURATION_SEC:
            case ZOOM_MIN_LEVEL:
            case WIFI_NW_COUNT:
            case USER_OUTDOOR_MODE:
            case AUTO_SHUTDOWN_DURATION:
            case LED_MODE:
            case LED_MODE_OVERRIDE:
            case THEME_COLOR:
            case BACKLIGHT:
            case UPGRADE_STATE:
            case GPS_OVERRIDE:
            case APP_PROFILE:
            case RUNNING_MODE:
            case FIRST_RUN_STATE:
                // The casts require the caller to pass the boxed type for the setting's group; for
                // example, an Integer for LED_MODE. A mismatched type raises ClassCastException,
                // which this method does not catch.
                encoder.uint8((Integer) value);
                break;

            case AUTO_LAP_DIST:
            case AUTO_LAP_TIME:
            case WORKOUT_TYPE:
            case PROFILE_ID:
            case PROFILE_ID_NEXT:
            case POOL_LENGTH_CM:
            case RACE_LENGTH:
            case TRACK_LENGTH:
                encoder.uint16((Integer) value);
                break;

            case AUTO_PAUSE_SPEED:
            case LAST_LOCATION_LAT:
            case LAST_LOCATION_LON:
                encoder.float4((Float) value);
                break;

            case DND_END_TIME:
            case LAST_INTERACTION_TIME_SEC:
                encoder.timeInstantSec32((TimeInstant) value);
                break;

            case DND_INTERVAL:
                encoder.timePeriodSec24((TimePeriod) value);
                break;

            case PAGE_DEFN:
            case DISPLAY_CFG:
            case WATCHFACE_CFG:
            case LOG_MASK:
                // The array is written without a length because the decoder takes all remaining
                // bytes for these settings.
                encoder.bytes((byte[]) value);
                break;

            case PROFILE_NAME:
            case BOLTAPP_VERSION:
                encoder.stringWithLen((String) value);
                break;

            case PROFILE_IDS:
                // The cast is unchecked, so a list holding non-Integer elements is only detected
                // when the encoder reads its elements.
                encoder.uint16_listWithLen((List<Integer>) value);
                break;

            case SEGMENTS_ENABLED:
            case SEGMENTS_AUTO_PAGE_CHANGE:
            case SEGMENTS_NOTIF_ON_OTHER_PAGES:
            case SEGMENTS_LEDS:
            case SEGMENTS_MUTED:
            case KICKR_MODE_OVERRIDE_ALLOWED:
            case AUTO_UPLOAD_ENABLED:
            case TOP_LED_NOTIF:
            case TOP_LED_WORKOUT:
            case TOP_LED_NAV:
            case BUZZ_NOTIF:
            case BUZZ_WORKOUT:
            case BUZZ_NAV:
            case BUZZ_MARIO:
            case FOLLOW_WITH_HEADING:
            case ALERT_PHONE:
            case ALERT_MSG:
            case ALERT_EMAIL:
            case MUTE:
            case AUTO_UPDATE:
            case INCLUDE_ZERO_IN_AVG_CADENCE:
            case INCLUDE_ZERO_IN_AVG_POWER:
            case PLANS_NOTIF_ON_OTHER_PAGES:
            case PLANS_BUZZER:
            case PLANS_LEDS:
            case PLAN_AUTO_LAP_ON_INTERVAL:
            case SEGMENTS_DURING_PLAN:
            case ENABLE_OPTICAL_HR:
                encoder.bool((Boolean) value);
                break;

            default:
                // A setting outside every group writes no value, so the bytes go out shaped like a
                // request.
                break;
        }

        return encoder.toByteArray();
    }

    /**
     * Stores the value under the setting's code using the putter for its group. The casts to
     * primitives unbox the argument, so the value must be non-null and of the matching boxed type,
     * or a cast or unboxing exception propagates to the caller.
     */
    public static void encodeToCruxPrefs(@NonNull CruxPrefs prefs, @NonNull BBoltCfg cfg, @NonNull Object value) {
        final int cfgCode = cfg.getCode();
        switch (cfg) {
            case AUTO_LAP_CFG:
            case UPGRADE_DOWNLOAD_PERCENT:
            case BOLT_BATTERY:
            case BACKLIGHT_DURATION_SEC:
            case ZOOM_MIN_LEVEL:
            case WIFI_NW_COUNT:
            case USER_OUTDOOR_MODE:
            case AUTO_SHUTDOWN_DURATION:
            case LED_MODE:
            case LED_MODE_OVERRIDE:
            case THEME_COLOR:
            case BACKLIGHT:
            case UPGRADE_STATE:
            case GPS_OVERRIDE:
            case APP_PROFILE:
            case RUNNING_MODE:
            case FIRST_RUN_STATE:
                // Casting an Object to int first casts it to Integer and then unboxes it, so a
                // Float or Long here throws ClassCastException.
                prefs.putInt8(cfgCode, (int) value);
                break;

            case AUTO_LAP_DIST:
            case AUTO_LAP_TIME:
            case WORKOUT_TYPE:
            case PROFILE_ID:
            case PROFILE_ID_NEXT:
            case POOL_LENGTH_CM:
            case RACE_LENGTH:
            case TRACK_LENGTH:
                prefs.putInt16(cfgCode, (int) value);
                break;

            case AUTO_PAUSE_SPEED:
            case LAST_LOCATION_LAT:
            case LAST_LOCATION_LON:
                prefs.putFloat(cfgCode, (float) value);
                break;

            case DND_END_TIME:
            case LAST_INTERACTION_TIME_SEC:
                prefs.putTimeInstant(cfgCode, (TimeInstant) value);
                break;

            case DND_INTERVAL:
                prefs.putTimePeriod(cfgCode, (TimePeriod) value);
                break;

            case PAGE_DEFN:
            case DISPLAY_CFG:
            case WATCHFACE_CFG:
            case LOG_MASK:
                prefs.putBytes(cfgCode, (byte[]) value);
                break;

            case PROFILE_NAME:
            case BOLTAPP_VERSION:
                prefs.putStr(cfgCode, (String) value);
                break;

            case PROFILE_IDS:
                prefs.putUint16List(cfgCode, (List<Integer>) value);
                break;

            case SEGMENTS_ENABLED:
            case SEGMENTS_AUTO_PAGE_CHANGE:
            case SEGMENTS_NOTIF_ON_OTHER_PAGES:
            case SEGMENTS_LEDS:
            case SEGMENTS_MUTED:
            case KICKR_MODE_OVERRIDE_ALLOWED:
            case AUTO_UPLOAD_ENABLED:
            case TOP_LED_NOTIF:
            case TOP_LED_WORKOUT:
            case TOP_LED_NAV:
            case BUZZ_NOTIF:
            case BUZZ_WORKOUT:
            case BUZZ_NAV:
            case BUZZ_MARIO:
            case FOLLOW_WITH_HEADING:
            case ALERT_PHONE:
            case ALERT_MSG:
            case ALERT_EMAIL:
            case MUTE:
            case AUTO_UPDATE:
            case INCLUDE_ZERO_IN_AVG_CADENCE:
            case INCLUDE_ZERO_IN_AVG_POWER:
            case PLANS_NOTIF_ON_OTHER_PAGES:
            case PLANS_BUZZER:
            case PLANS_LEDS:
            case PLAN_AUTO_LAP_ON_INTERVAL:
            case SEGMENTS_DURING_PLAN:
            case ENABLE_OPTICAL_HR:
                prefs.putBool(cfgCode, (boolean) value);
                break;

            default:
                // An unknown setting is reported through Logger.assert_, and nothing is written to
                // prefs.
                Logger.assert_(cfg);
                break;
        }
    }
}
