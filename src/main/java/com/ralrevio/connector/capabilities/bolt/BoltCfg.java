package com.ralrevio.connector.capabilities.bolt;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.packets.bolt.blob.StdBlobResultCode;
import com.ralrevio.crux.plan.CruxPlanId;
import com.ralrevio.crux.plan.CruxPlanManager;
import com.ralrevio.crux.product_specific.bolt.CruxBoltPrefs;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Set;
import java.util.TimeZone;

/**
 * BoltCfg
 * 
 * Configuration options for the Bolt
 */
public interface BoltCfg extends Capability {

    // @formatter:off

    public class BLedMode {
        public static final int OFF                             = 0;
        public static final int SPD_COMPARE                     = 1;
        public static final int PWR_COMPARE                     = 2;
        public static final int HR_COMPARE                      = 3;
        public static final int SPD_ZONE                        = 4;
        public static final int PWR_ZONE                        = 5;
        public static final int HR_ZONE                         = 6;
        
        @Retention(RetentionPolicy.SOURCE)
        @IntDef({BLedMode.OFF, SPD_COMPARE, PWR_COMPARE, HR_COMPARE, SPD_ZONE, PWR_ZONE, HR_ZONE })
        public @interface BLedModeEnum {}
    }

    public class BLedModeOverride {
        public static final int OFF                             = 0;
        public static final int SEGMENTS_AHEAD_BEHIND           = 1;
        public static final int PLANNED_WORKOUT                 = 2;

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({BLedModeOverride.OFF, SEGMENTS_AHEAD_BEHIND, PLANNED_WORKOUT })
        public @interface BLedModeOverrideEnum {}
    }

    public class BFirstRunState {
        public static final int NOT_DONE                        = 0;
        public static final int COMPLETE                        = 1;

        /**
         * Only COMPLETE counts. NOT_DONE and any unrecognised value are treated as not done.
         */
        public static boolean isComplete(int state) {
            return state == COMPLETE;
        }

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({BFirstRunState.NOT_DONE, COMPLETE })
        public @interface BFirstRunStateEnum {}
    }


    public class BBacklightCfg {
        public static final int ON                              = 0;
        public static final int BUTTON                          = 1;
        public static final int OFF                             = 2;
        
        @Retention(RetentionPolicy.SOURCE)
        @IntDef({BBacklightCfg.ON, BUTTON, OFF })
        public @interface BBacklightCfgEnum {}
    }
    
    /**
     * These values serve both as the action passed to sendMapAction and as the action reported
     * back in Listener.onMapActionRsp.
     */
    public class BMapAction {
        public static final int GET_ALL_STATUSES                = 0;
        public static final int FINISHED_GET_ALL_STATUSES       = 1;
        public static final int DOWNLOAD                        = 2;
        public static final int DELETE                          = 3;
        public static final int STATUS                          = 4;
        public static final int MAP_PACK_VERSION                = 5;
        public static final int CANCEL_DOWNLOAD                 = 6;

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({GET_ALL_STATUSES, FINISHED_GET_ALL_STATUSES, DOWNLOAD, DELETE, STATUS, MAP_PACK_VERSION, CANCEL_DOWNLOAD })
        public @interface BMapActionEnum {}

        @NonNull
        public static String toString(int action) {
            switch (action) {
            case GET_ALL_STATUSES:              return "GET_ALL_STATUSES";
            case FINISHED_GET_ALL_STATUSES:     return "FINISHED_GET_ALL_STATUSES";
            case DOWNLOAD:                      return "DOWNLOAD";
            case DELETE:                        return "DELETE";
            case STATUS:                        return "STATUS";
            case MAP_PACK_VERSION:              return "MAP_PACK_VERSION";
            case CANCEL_DOWNLOAD:               return "CANCEL_DOWNLOAD";
            }
            // An unknown action is logged via Logger.assert_ and shown as "ERR" instead of
            // throwing, so any received value can be passed in for logging.
            Logger.assert_(action);
            return "ERR";
        }
    }

    public class BPartitionType {
        /**
         * Partition types start at 1. Zero has no constant, and toString gives "ERR" for it.
         */
        public static final int APP_DATA_DIR                    = 1;
        public static final int MAPS_DIR                        = 2;

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({APP_DATA_DIR, MAPS_DIR })
        public @interface BPartitionTypeEnum {}

        @NonNull
        public static String toString(int partitionType) {
            switch (partitionType) {
            case APP_DATA_DIR:              return "APP_DATA_DIR";
            case MAPS_DIR:                  return "MAPS_DIR";
            }
            Logger.assert_(partitionType);
            return "ERR";
        }

    }

    // @formatter:on

    public enum BBoltCfg {

        // @formatter:off
        
        // BBoltSegmentsCfg
        SEGMENTS_ENABLED                        (33),
        SEGMENTS_AUTO_PAGE_CHANGE               (34),
        SEGMENTS_NOTIF_ON_OTHER_PAGES           (35),
        SEGMENTS_LEDS                           (36),
        SEGMENTS_MUTED                          (37),

        UPGRADE_STATE                           (28),  // BUpgradeState read only
        UPGRADE_DOWNLOAD_PERCENT                (29),  // read only

        // BBoltDNDCfg
        DND_END_TIME                            (30),  // (not in comp cfg as we don't set END as a time)
        DND_INTERVAL                            (31),  // (not in comp cfg as we don't set START, END as a time)
        
        AUTO_LAP_CFG                            (24),
        AUTO_LAP_DIST                           (25),
        AUTO_LAP_TIME                           (26),
    
        ALERT_EMAIL                             (15),
        ALERT_MSG                               (14),
        ALERT_PHONE                             (13),
        
        AUTO_PAUSE_SPEED                        (12),
        AUTO_SHUTDOWN_DURATION                  (17),  // (mins)
        AUTO_UPLOAD_ENABLED                     (1),
        BACKLIGHT                               (0),
        BACKLIGHT_DURATION_SEC                  (27),
        BOLT_BATTERY                            (2),
        BOLTAPP_VERSION                         (19),  // read only
    
        BUZZ_MARIO                              (11),
        BUZZ_NAV                                (10),
        BUZZ_NOTIF                              (9),
        BUZZ_WORKOUT                            (8),
        
        FIRST_RUN_STATE                         (23),
        FOLLOW_WITH_HEADING                     (32),
        KICKR_MODE_OVERRIDE_ALLOWED             (20),
        LED_MODE                                (4),
        LED_MODE_OVERRIDE                       (21),
        MUTE                                    (18), 
    
        TOP_LED_NAV                             (7),
        TOP_LED_NOTIF                           (6),
        TOP_LED_WORKOUT                         (5),
    
        ZOOM_MIN_LEVEL                          (22),
        
        WORKOUT_TYPE                            (38), // Version of BCrux_Session_Type
        USER_OUTDOOR_MODE                       (39),

        // BPageDefn (see BolPageDefn for info)
        // ([ePageId:8][num_objects:8][<cruxDataPoolId:16>[...]]) - worst case uses 34 bytes
        // will allow 64 elements per page (with 8 pages = 264, so just over Bolt's mini allowance of 255)
        //
        // Non Mini is used for the initial store of the page definitions - ePageId always != 0xff!!!
        // Mini is used to write individual pages
        //
        PAGE_DEFN                               (41), 
        
        WIFI_NW_COUNT                           (42), 
        INCLUDE_ZERO_IN_AVG_CADENCE             (43), // Boolean  Bolt sends to Companion app & MS Azure Service so it can decide if zeros should be included or not on an individual user basis
        INCLUDE_ZERO_IN_AVG_POWER               (49), // Boolean  Bolt sends to Companion app & MS Azure Service so it can decide if zeros should be included or not on an individual user basis
        
        // BBoltPlanCfg
        PLANS_NOTIF_ON_OTHER_PAGES              (44), // Notify during a Guided Workout when not on the Guided Workout page if you are on or off plan
        PLANS_BUZZER                            (45), // Notify during a Guided Workout when you are off plan
        PLANS_LEDS                              (46), // Notify during a Guided Workout when you are off plan
        SEGMENTS_DURING_PLAN                    (47), // Do you want to do Segments during a Guided Workout ?
        PLAN_AUTO_LAP_ON_INTERVAL               (48), // Do you want to auto lap a Planned Workout when an Interval ends
        
        
        // Ids of BCruxBoltProfile's on the Bolt
        PROFILE_IDS                           	(50), // 16B = 4 profile ids (1..8)
        PROFILE_ID                              (51), // 2B
        PROFILE_NAME                            (52), // [...]

        DISPLAY_CFG                       (53), // [...], 

        WATCHFACE_CFG							(57),

        POOL_LENGTH_CM							(58),
        THEME_COLOR								(59),
        
        LOG_MASK								(62), 
        PROFILE_ID_NEXT							(63), // 2B
        
        GPS_OVERRIDE							(64), 
        
        LAST_LOCATION_LAT						(60),
        LAST_LOCATION_LON						(61),
        
        ENABLE_OPTICAL_HR						(65), 
        APP_PROFILE								(66), 
        RUNNING_MODE							(67), 
        
        RACE_LENGTH								(68), 
        TRACK_LENGTH							(69), 

        AUTO_UPDATE                           	(56),
        
        LAST_INTERACTION_TIME_SEC				(70), 

        ;
        
        // @formatter:on

        
        private final int code;

        private BBoltCfg(int code) {
            this.code = code;
        }
        
        /**
         * This is the wire code, not ordinal(). Constants are declared out of code order
         * (BACKLIGHT is 0 but sits mid-list), so never send or store ordinal() in its place.
         */
        public int getCode() {
            return code;
        }

        /**
         * Only the listed elements use the mini form. Every other constant, including a newly
         * added one, falls to default and is treated as non-mini without any log.
         */
        public boolean isMini() {
            switch (this) {
            case DND_END_TIME:          return true;
            case DND_INTERVAL:          return true;
            case ALERT_EMAIL:           return true;
            case PAGE_DEFN:             return true;
            case ALERT_MSG:             return true;
            case ALERT_PHONE:           return true;
            case AUTO_PAUSE_SPEED:      return true;
            case AUTO_SHUTDOWN_DURATION:return true;
            case AUTO_LAP_CFG:          return true;
            case AUTO_LAP_DIST:         return true;
            case AUTO_LAP_TIME:         return true;
            case BOLT_BATTERY:          return true;
            case BOLTAPP_VERSION:       return true;
            default:                    return false;
            }
        }
        
        /**
         * Filled once by the static block below from VALUES. This declaration must stay above that
         * block, which reads it.
         */
        @NonNull
        private static SparseArray<BBoltCfg> CODE_LOOKUP = new SparseArray<BBoltCfg>();
        
        /**
         * Returns {@link BBoltCfg} for the provided code.
         */
        @Nullable
        public static BBoltCfg fromCode(int code) {
            // Returns null for any code without a constant, such as 3, 16, 40, 54 or 55, or
            // anything negative or above 70.
            return CODE_LOOKUP.get(code);
        }
        
        /** @hide */
        @NonNull
        public final static BBoltCfg[] VALUES = BBoltCfg.values();
        
        static {
            // If two constants share a code, class initialisation fails with an AssertionError. A
            // clash then shows up on first use of the enum instead of one lookup entry silently
            // replacing another.
            for (BBoltCfg i : VALUES) {
                if (CODE_LOOKUP.indexOfKey(i.code) >= 0) throw new AssertionError("Non unique code");
                CODE_LOOKUP.put(i.code, i);
            }
        }
    
    }

    /**
     * These codes are a separate space from BBoltCfg. For example, 23 is BOLT_TIME here but
     * FIRST_RUN_STATE there, so a code only means something together with the enum it belongs to.
     */
    public enum BCompCfg {

        BOLT_TIME                               (23), // Time     epoch utc, valid once time_info V2 packet has been sent
        BOLT_TIME_ZONE                          (24),
        BOLT_TIME_INFO                          (43), // BBoltTimeInfo V2, valid once time_info V2 packet has been sent
        
        DOB                                     (3), // Integer (epoch utc)
        HEIGHT_CM                               (1), // Integer(CM)  
        HR_BURN_RATE                            (19),    
        HR_BURST_RATE                           (20),    
        HR_MAX                                  (13), // Integer
        HR_RESTING                              (8), // Integer
        
        HR_ZONE_1_CEIL                          (9), // Integer (BPM)
        HR_ZONE_2_CEIL                          (10), // Integer (BPM)
        HR_ZONE_3_CEIL                          (11), // Integer (BPM)
        HR_ZONE_4_CEIL                          (12), // Integer (BPM)

        LIFESTYLE                               (15), // Integer(ELifeStyle SEDENTARY=0, ACTIVE=1, VERY_ACTIVE=2)
        LOCALE                                  (6), // [...]    Locale language | country
        MALE                                    (4), // Boolean
        
        METRIC_SPEED_DISTANCE                   (5), // Boolean
        METRIC_ELEVATION                        (35),
        METRIC_TEMPERATURE                      (36),
        METRIC_WEIGHT                           (37),

        PHONE_BATTERY                           (22),
        POWER_FTP                               (7), // Integer(0-9999)

        PWR_ZONE_1_CEIL                         (29), // Integer (%)
        PWR_ZONE_2_CEIL                         (30), // Integer (%)
        PWR_ZONE_3_CEIL                         (31), // Integer (%)
        PWR_ZONE_4_CEIL                         (32), // Integer (%)
        PWR_ZONE_5_CEIL                         (38), // Integer (%)
        PWR_ZONE_6_CEIL                         (39), // Integer (%)
        PWR_ZONE_7_CEIL                         (40), // Integer (%)
        PWR_ZONE_COUNT                          (42), // Integer (BOLT ONLY)
        /**
         * Centimetres per second; for example, 36 km/h (10 m/s) is 1000.
         */
        SPD_ZONE_1_CEIL                         (25), // Integer (CMPS)
        SPD_ZONE_2_CEIL                         (26), // Integer (CMPS)
        SPD_ZONE_3_CEIL                         (27), // Integer (CMPS)
        SPD_ZONE_4_CEIL                         (28), // Integer (CMPS)

        TIME_FMT                                (17), // Integer  0 - 24hr, 1 = 12hr, 2=dfu
        USER_PROFILE                            (34), // kJ - Stored in secure storage
        
        LOG_LEVEL                               (44), // BLogLevel minimise overhead when necessary while keeping logging of useful diagnostic info
        
        /**
         * For example, 72.5 kg is sent as 725.
         */
        WEIGHT_HG                               (2), // Integer WEIGHT (Hectograms = Kg * 10)
        
        FIRST_DAY_OF_WEEK                       (45), // Integer(0=Sunday, 1=Monday .. 6=Saturday)
        AUTO_UPLOAD_MASK                        (46), // Integer - Use AutoUpload Primary Features Bitmask (AutoUpload)
        
        TARGET_DAILY_STEPS                      (47), // Integer
        TARGET_DAILY_DISTANCE                   (48), // Integer(meters)
        TARGET_DAILY_CALORIES                   (49), // Integer
        
        TARGET_WEEKLY_STEPS                     (50), // Integer
        TARGET_WEEKLY_DISTANCE                  (51), // Integer(meters)
        TARGET_WEEKLY_CALORIES                  (52), // Integer
        
        TARGET_WEEKLY_ACTIVE_TIME               (53); // Integer(minutes)
        
        private final int code;
        
        private BCompCfg(int code) {
            this.code = code;
        }
        
        /**
         * True only for POWER_FTP, USER_PROFILE and LOG_LEVEL; all three are also non-mini in
         * isMini().
         */
        public boolean isElemntModifiable() {
            switch (this) {
            case POWER_FTP: return true;
            case USER_PROFILE: return true;
            case LOG_LEVEL:  return true;
            default:        return false;
            }
        }
        
        /**
         * Every constant is listed explicitly. One left out of this switch hits default, which
         * logs via Logger.assert_ and treats it as non-mini, so new constants must be added here.
         */
        public boolean isMini() {
            switch (this) {
            case POWER_FTP:                 return false;
            case USER_PROFILE:              return false;
            case LOG_LEVEL:                 return false;
            
            case AUTO_UPLOAD_MASK:          return false;
            
            case BOLT_TIME:                 return false;
            case BOLT_TIME_ZONE:            return false;
            
            case FIRST_DAY_OF_WEEK:         return false;
            case HR_BURN_RATE:              return false;
            case HR_BURST_RATE:             return false;
            case LIFESTYLE:                 return false;
            case PHONE_BATTERY:             return false;
            case PWR_ZONE_1_CEIL:           return false;
            case PWR_ZONE_2_CEIL:           return false;
            case PWR_ZONE_3_CEIL:           return false;
            case PWR_ZONE_4_CEIL:           return false;
            case PWR_ZONE_5_CEIL:           return false;
            case PWR_ZONE_6_CEIL:           return false;
            case PWR_ZONE_7_CEIL:           return false;
            case PWR_ZONE_COUNT:            return false;
            case SPD_ZONE_1_CEIL:           return false;
            case SPD_ZONE_2_CEIL:           return false;
            case SPD_ZONE_3_CEIL:           return false;
            case SPD_ZONE_4_CEIL:           return false;
            case TARGET_DAILY_STEPS:        return false;
            case TARGET_DAILY_DISTANCE:     return false;
            case TARGET_DAILY_CALORIES:     return false;
            case TARGET_WEEKLY_STEPS:       return false;
            case TARGET_WEEKLY_DISTANCE:    return false;
            case TARGET_WEEKLY_CALORIES:    return false;
            case TARGET_WEEKLY_ACTIVE_TIME: return false;
                
            case BOLT_TIME_INFO:            return true;
            case DOB:                       return true;
            case HEIGHT_CM:                 return true;
            case HR_MAX:                    return true;
            case HR_RESTING:                return true;
            case HR_ZONE_1_CEIL:            return true;
            case HR_ZONE_2_CEIL:            return true;
            case HR_ZONE_3_CEIL:            return true;
            case HR_ZONE_4_CEIL:            return true;
            case LOCALE:                    return true;
            case MALE:                      return true;
            case METRIC_ELEVATION:          return true;
            case METRIC_SPEED_DISTANCE:     return true;
            case METRIC_TEMPERATURE:        return true;
            case METRIC_WEIGHT:             return true;
            case TIME_FMT:                  return true;
            case WEIGHT_HG:                 return true;
           
            default: Logger.assert_(this); return false;
            }
        }
        
        public int getCode() {
            return code;
        }
        
        /**
         * Filled by the static block below; this declaration must stay above it.
         */
        @NonNull
        private static SparseArray<BCompCfg> CODE_LOOKUP = new SparseArray<BCompCfg>();
        
        /**
         * Returns {@link BCompCfg} for the provided code.
         */
        @Nullable
        public static BCompCfg fromCode(int code) {
            // Returns null for codes without a constant: 0, 14, 16, 18, 21, 33, 41, or anything
            // negative or above 53.
            return CODE_LOOKUP.get(code);
        }
        
        /** @hide */
        @NonNull
        public final static BCompCfg[] VALUES = BCompCfg.values();
        
        static {
            // Same duplicate-code check as BBoltCfg, but the message names the clashing code.
            for (BCompCfg i : VALUES) {
                if (CODE_LOOKUP.indexOfKey(i.code) >= 0) throw new AssertionError("Non unique code " + i.code);
                CODE_LOOKUP.put(i.code, i);
            }
        }
        
    }

    // @sensorcfg
    public enum BSensorCfg {
        /**
         * Codes 0 to 6 are declared out of order (DISPLAY_NAME is 1, WHEEL_CIRC_MM is 0), so use
         * getCode(), not ordinal().
         */
        DISPLAY_NAME    (1),
        WHEEL_CIRC_MM   (0),
        WHEEL_CIRC_AUTO_CAL (2),
        FRONT_GEAR_CFG  (3),
        REAR_GEAR_CFG   (4),
        CRANK_LENGTH_M  (5),
        SENSOR_LOCATION (6);
        
        private final int code;
        
        BSensorCfg(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        @NonNull
        public final static BSensorCfg[] VALUES = BSensorCfg.values();
        
        /**
         * Linear scan over the seven constants. Returns the first constant whose code matches, or
         * null for anything outside 0 to 6. There is no duplicate check here, so a repeated code
         * would resolve to the earlier constant.
         */
        @Nullable
        public static BSensorCfg fromCode(int code) {
            for (BSensorCfg cfg : VALUES) {
                if (cfg.code == code) return cfg;
            }
            return null;
        }
    }
    
    /**
     * Sync state of the map tile packs as a whole, as reported by
     * Listener.onMapTileSyncStateChanged and getMapTilePackSyncState().
     */
    public class BMapTilePackSyncState {
        public static final int NOT_SYNCED                      = 0;
        public static final int SYNC_IN_PROGRESS                = 1;
        public static final int SYNCED                          = 2;

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({NOT_SYNCED, SYNC_IN_PROGRESS, SYNCED })
        public @interface BMapTilePackSyncStateEnum {}

        @NonNull
        public static String toString(int state) {
            switch (state) {
            case NOT_SYNCED:            return "NOT_SYNCED";
            case SYNC_IN_PROGRESS:      return "SYNC_IN_PROGRESS";
            case SYNCED:                return "SYNCED";
            }
            Logger.assert_(state);
            return "ERR";
        }
    }
    
    public class BMapTilePackState {
        public static final int NONE                            = 0;
        public static final int SAVED                           = 1;
        public static final int FAILED                          = 2;
        public static final int DOWNLOADING                     = 3;
        public static final int QUEUED                          = 4;
        public static final int LOADING                         = 5; // downloaded but loading/processing on the Bolt (do not allow cancel/delete while in this state)

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({NONE, SAVED, FAILED, DOWNLOADING, QUEUED, LOADING })
        public @interface BMapTilePackStateEnum {}

        @NonNull
        public static String toString(int state) {
            switch (state) {
            case NONE:          return "NONE";
            case SAVED:         return "SAVED";
            case FAILED:        return "FAILED";
            case DOWNLOADING:   return "DOWNLOADING";
            case QUEUED:        return "QUEUED";
            case LOADING:       return "LOADING";
            }
            Logger.assert_(state);
            return "ERR";
        }
    }
    
    /**
     * Immutable snapshot of one map tile pack's state, as passed to Listener.onMapTilePackStatus.
     */
    public class BMapTilePackStatus {
        
        private final long tilePackId; // user BMapTilePackId
        @BMapTilePackState.BMapTilePackStateEnum private final int state;
        private final int version;
        private final byte progress; // EVT_DOWNLOAD - percentage complete; EVT_STATUS - UBYTE_MAX if BMapTilePackState state is downloading etc

        public BMapTilePackStatus(long tilePackId, @BMapTilePackState.BMapTilePackStateEnum int state, int version, byte progress) {
            this.tilePackId = tilePackId;
            this.state = state;
            this.progress = progress;
            this.version = version;
        }

        /**
         * Java bytes are signed, so a UBYTE_MAX progress (255) reads back here as -1. Mask with &
         * 0xFF before comparing it with 255 or using it as a percentage.
         */
        public byte getProgress() {
            return progress;
        }

        public int getState() {
            return state;
        }

        public long getTilePackId() {
            return tilePackId;
        }

        public int getVersion() {
            return version;
        }

        /**
         * Only NONE and SAVED are inactive. FAILED counts as active along with DOWNLOADING, QUEUED
         * and LOADING. An unknown state is logged via Logger.assert_ and treated as inactive.
         */
        public boolean isActive() {
            switch (state) {
            case BMapTilePackState.NONE:          return false;
            case BMapTilePackState.SAVED:         return false;
            case BMapTilePackState.FAILED:        return true;
            case BMapTilePackState.DOWNLOADING:   return true;
            case BMapTilePackState.QUEUED:        return true;
            case BMapTilePackState.LOADING:       return true;
            }
            Logger.assert_(state);
            return false;
        }
        
        public boolean isSaved() {
            return state == BMapTilePackState.SAVED;
        }
        
        @Override @NonNull
        public String toString() {
            return "BMapTilePackStatus [id=" + tilePackId + " " + BMapTilePackState.toString(state) + " version=" + version + " progress=" + progress + "%]";
        }
        
    }

    /**
     * Per the BOLT_TIME and BOLT_TIME_INFO notes, these values are valid only once the time info
     * V2 packet has been sent.
     */
    public interface BBoltTimeInfo {
        
        /**
         * Returns time now in utc seconds since epoch
         */
        @NonNull
        public TimeInstant getTime();

        @NonNull
        public TimeZone getTimeZone();

        /**
         * @return the time zone offset in seconds
         */
        public int getTimeZoneOffsetSec();
        
    }
    
    /**
     * {@link BoltCfg} listener.
     */
    public interface Listener {

        /**
         * value is an Object whose type depends on the element, so cast it according to that
         * element's noted type.
         */
        public void onBoltCfg_V1(@NonNull BBoltCfg boltCfg, @NonNull Object value);
        
        /**
         * timeOfMeas may be null. sendSetCompCfg_V1 notes that it matters only for SPD and HR
         * values.
         */
        public void onCompCfg_V1(@NonNull BCompCfg compCfg, @NonNull Object value, @Nullable TimeInstant timeOfMeas);        
        
        public void onSensorCfg_V1(@NonNull BSensorCfg sensorCfg, int sensorId, @NonNull Object value);
        
        public void onCruxDisplayCfg_V1(int cfgType, @NonNull byte[] cfg);
        
        public void onSetDisplayCfgRsp_V1(int cfgType, @NonNull StdBlobResultCode stdBlobResultCode);
        
        public void onDisplayCfgResetRsp(@NonNull StdBlobResultCode stdBlobResultCode);
        
        public void onUpgradeActionRsp(int action, boolean success);
        
        public void onRouteInfo(int routeType, @NonNull byte[] result); // <route type> [...]
        public void onSetRouteInfoRsp(int routeType, int result); // <route type><result>result == 0 == success, else failure
        
        public void onMapTileSyncStateChanged(@BMapTilePackSyncState.BMapTilePackSyncStateEnum int state);
        
        public void onMapTilePackStatus(@Nullable BMapTilePackStatus oldMapTilePackStatus, @NonNull BMapTilePackStatus newMapTilePackStatus);        
        /**
         * result is unannotated and its type depends on action, so check action before casting.
         */
        public void onMapActionRsp(@BMapAction.BMapActionEnum int action, long mapId, Object result);

        public void onPartitionInfoRsp(@BPartitionType.BPartitionTypeEnum int partitionType, long freeBytes, long totalBytes);
        
        // CRUX Profile Support
        public void onCruxBoltPrefs_V2(int requestId, @NonNull CruxBoltPrefs prefs);
        public void onCruxBoltPrefsRsp_V2(int requestId, @NonNull StdBlobResultCode stdBlobResultCode);

        /**
         * A null planId means no plan is scheduled at index, matching the NOT_SCHEDULED rule in
         * sendSetPlanId.
         */
        public void onPlanId(int index, @Nullable CruxPlanId planId);
        public void onSetPlanIdRsp(int index, @NonNull CruxPlanManager.CruxPlanManagerSelectPlanResult selectPlanResult);
        
    }
    
    /**
     * Add a {@link BoltCfg} listener.
     */
    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);
    
    // ---------------------------------------------------------------------------------------------
    // Helpers
    
    /**
     * Elements are cached, verses PLAN_ID is not
     */
    @NonNull
    Set<Long> getActiveMapTilePackIds();
    
    @Nullable
    BMapTilePackStatus getMapTilePackStatus(long tilePackId);
    
    @BMapTilePackSyncState.BMapTilePackSyncStateEnum 
    int getMapTilePackSyncState();

    /**
     * Returns {@link BBoltCfg} if it is known.
     * 
     * This is updated when {@link #sendGetBoltCfg_V1} is called or the Bolt sends an event.
     */
    Object getBoltCfg(@NonNull BBoltCfg boltCfg);
    
    /**
     * Returns {@link BCompCfg} if it is known.
     * 
     * This is updated when {@link #sendGetCompCfg_V1} is called or the Bolt sends an event.
     */
    Object getCompCfg(@NonNull BCompCfg compCfg);
    
    /**
     * Returns the Bolt free bytes for the provided partition if it is known.
     * 
     * This is updated when {@link #sendGetPartitionInfo} is called or the Bolt sends an event.
     */
    @Nullable
    Long getFreeSpaceBytes(int partitionType);

    /**
     * Returns the Bolt total bytes for the provided partition if it is known.
     * 
     * This is updated when {@link #sendGetPartitionInfo} is called or the Bolt sends an event.
     */
    Long getTotalSpaceBytes(int partitionType);

    
    // ---------------------------------------------------------------------------------------------
    // BBoltCfg
    
    /**
     * Get the BBoltCfg
     * <p>
     * Listener.onBoltCfg_V1 will be called when the response is received
     * Will force BCCG to immediate disconnected if not supported
     * 
     * @return false if command not sent or capability not supported.
     */
    boolean sendGetBoltCfg_V1(@NonNull BBoltCfg elem);
    
    /**
     * Get the BCompCfg
     * <p>
     * Listener.onCompCfg_V1 will be called when the response is received
     * Will force BCCG to immediate disconnected if not supported
     * 
     * @return false if command not sent or capability not supported.
     */
    boolean sendGetCompCfg_V1(@NonNull BCompCfg elem);

    // ---------------------------------------------------------------------------------------------
    // BBoltCfg - Sensor 

    /**
     * Get a BSensorCfg
     * 
     * Listener.OnSensorCfg will be called when the response is received
     * 
     * @param sensorCfg
     * @param sensorId The sensor id (0-7)
     * 
     * @return false if command not sent or capability not supported.
     */
    boolean sendGetSensorCfg_V1(@NonNull BSensorCfg sensorCfg, int sensorId);

    /**
     * Takes the raw code, as given by BSensorCfg.getCode(), so a code with no BSensorCfg constant
     * can still be requested.
     */
    boolean sendGetSensorCfg_V2(int sensorCfgCode, int sensorId);
    
    // ---------------------------------------------------------------------------------------------
    // Setters
    
    /**
     * Set a BBoltCfg
     * 
     * The Listener.onBoltCfg will be called with the modified value.
     * 
     * @param elem The BOLT config.
     * @param value The new value.
     * @return false if command not sent or capability not supported.
     */
    boolean sendSetBoltCfg_V1(@NonNull BBoltCfg elem, @NonNull Object value);
    
    /**
     * Set a BCompCfg
     * 
     * The Listener.onCompCfg will be called with the modified value.
     * 
     * @param elem The BOLT config.
     * @param value The new value.
     * @param timeOfMeas The new timeOfMeas (only relevant for SPD and HR)
     * @return false if command not sent or capability not supported.
     */
    boolean sendSetCompCfg_V1(@NonNull BCompCfg elem, @NonNull Object value, @Nullable TimeInstant timeOfMeas);
    
    /**
     * Set a BSensor Cfg
     * 
     * Listener.OnSensorCfg will be called with the modified value.
     * 
     * @param sensorCfg
     * @param sensorId The sensor id (0-7)
     * @param value The new value.
     */
    boolean sendSetSensorCfg_V1(int sensorId, @NonNull BSensorCfg sensorCfg, @NonNull Object value);
    
    // ---------------------------------------------------------------------------------------------
    // BCruxDisplay stuff
    
    /**
     * The Listener.onCruxDisplayCfg_V1 will be when the cfg is available or if the cfg is invalid then rsp will be STDBLOBRESULTCODE_FAILED
     */
    boolean sendGetDisplayCfg_V1(int cfgType);
    
    /**
     * Set the BCruxDisplayCfg
     * 
     * The Listener.onSetDisplayCfgRsp_V1 will be called with the result.
     */
    boolean sendSetDisplayCfg_V1(int cfgType, @NonNull byte[] payload);
    
    /**
     * Reset the BCruxDisplayCfg
     * 
     * The Listener.onDisplayCfgResetRsp will be called with the result.
     */
    boolean sendDisplayCfgReset();
    
    // ---------------------------------------------------------------------------------------------
    // Upgrade stuff
    /**
     * If true then Listener.onUpgradeActionRsp will be called.
     * 
     * Possible upgradeActions:
     *   : BUpgradeAction.UPDATE_MAP_PACKS      
     *   : BUpgradeAction.QUERY_MAP_PACKS
     *   : BUpgradeAction.REFRESH_MAP_PACKS     
     *   : BUpgradeAction.DOWNLOAD_MAP_PACKS
     *   : BUpgradeAction.DELETE_MAP_PACK
     *   : BUpgradeAction.QUERY_ACTIVE_MAP_PACKS
     */
    boolean sendUpgradeAction(int upgradeAction);
    
    // ---------------------------------------------------------------------------------------------
    // Route Info stuff
    
    /**
     * If true then Listener.onRouteInfo will be called.
     * 
     * Possible routeTypes:
     *   : BRouteType.ROUTE_TYPE_QUERY
     *   : BRouteType.ROUTE_TYPE_SET
     */
    boolean sendGetRouteInfo(int routeType);
    
    /**
     * Inform the Bolt about the next turn.
     * 
     * @param routeType should be BRouteType.ROUTE_TYPE_SET
     * 
     * @return false if command not sent or capability not supported.
     */
    boolean sendSetRouteInfo(int routeType, @NonNull byte[] payload);
    
    // ---------------------------------------------------------------------------------------------
    // Map stuff
    
    /**
     * If true then Listener.onMapActionRsp will be called.
     * 
     * Possible actions are BMapAction
     */
    boolean sendMapAction(@BMapAction.BMapActionEnum int action, long mapId);
    
    // ---------------------------------------------------------------------------------------------
    // CRUX Profile Support
    
    /**
     * If true then Listener.onCruxBoltPrefs_V2 will be called with the result. 
     */
    boolean sendGetAllBoltOwnedCfg_V2(int requestId);
    
    /**
     * If true then Listener.onCruxBoltPrefsRsp_V2 will be called with the result. 
     */
    boolean sendSetCruxBoltPrefs(int requestId, @NonNull CruxBoltPrefs prefs);
    
    // ---------------------------------------------------------------------------------------------
    // Partition info
    
    /**
     * If true then Listener.onPartitionInfoRsp will be called with the result. 
     */
    boolean sendGetPartitionInfo(@BPartitionType.BPartitionTypeEnum int partitionType);
    
    // ---------------------------------------------------------------------------------------------
    // onPlanId
    
    /**
     * If true then Listener.onPlanId will be called with the result. 
     */
    boolean sendGetPlanId(int index);
    
    /**
     * If true then Listener.onSetPlanIdRsp will be called with the result. 
     * 
     * If planId is null then the plan at index is NOT_SCHEDULED
     * 
     * Clients MUST call sendGetPlanId first to validate the index.
     * 
     * It is valid to set the currently scheduled planId on another index (it will clone it if needed)
     * <ul>
     * <li>Cloned plans are left as-is</li>
     * <li>Cloned plans are placed in the next available 'slot' starting from 1, wrapping as needed</li>
     * <li>Plan 0 is never reused</li>
     * <li>If the plan does not already exist it will be created on the Bolt</li>
     * </ul>
     */
    boolean sendSetPlanId(int index, @Nullable CruxPlanId planId);
    
}
