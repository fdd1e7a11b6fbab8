/*
 * Stores user, app-profile and sensor settings in Prefs key/value stores, writes a computed
 * default the first time a missing key is read, and sends a local broadcast whenever a write or
 * removal changes a value. Each StdCfgType or StdSensorCfgType maps to a string key built from its
 * numeric code plus a profile or sensor id. getValue and setValue switch on the type to choose the
 * stored form: int, float, string, boolean, byte array, list or set. A null appToken selects the
 * local store; any other token selects a separate store that is created on first use and cached.
 * App profiles are tracked by bookkeeping keys under MASTER_PROFILE_ID (the id list, the selected
 * id and the next free id), while per-profile values use keys prefixed with the profile id, and
 * all typed accessors, zone builders and reset helpers funnel through the same synchronized
 * getValue, setValue and removeValue paths.
 */
package com.ralrevio.support.database;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.SparseArray;

import com.ralrevio.common.android.AppEnv;
import com.ralrevio.common.android.Prefs;
import com.ralrevio.common.avg.ZoneTracker;
import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encode;
import com.ralrevio.common.datatypes.Circle;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.IUserInfo;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.datatypes.Weight;
import com.ralrevio.common.intents.GlobalIntentListener;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.connector.capabilities.GearSelection;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.crux.track.CruxWorkoutTypeUtils;
import com.ralrevio.support.R;
import com.ralrevio.support.cfg.bike.gear.StdBikeGearCfg;
import com.ralrevio.support.intents.LocalIntentListener;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;
import com.ralrevio.support.resources.StdZoneHeartrate;
import com.ralrevio.support.resources.StdZonePower;
import com.ralrevio.support.share.ShareSiteType;
import com.ralrevio.support.share.TodaysPlanSkyClient;
import com.ralrevio.support.stdworkout.StdSessionWorkout;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.OverridingMethodsMustInvokeSuper;

/**
 * StdCfgManager persists user and app settings.
 */
public class StdCfgManager extends StdManager implements IUserInfo {

    /**
     * Serves as the log tag and as the name of the local Prefs store, and remote stores are named
     * TAG plus "-" plus the app token, so changing this value detaches every stored setting.
     */
    @NonNull
    private static final String TAG = "StdCfgManager";

    @NonNull
    private static final Logger L = new Logger("StdCfgManager");

    @NonNull
    public static final byte[] EMPTY_BYTES = new byte[0];

    // ===============================================================================================
    // ENUMS
    // ===============================================================================================

    public static class StdCfgCategory {
        /**
         * USER values are read and written through getUserValue and setUserValue, which means the
         * local store under DEFAULT_PROFILE_ID. APP_MASTER values are kept once per store under
         * MASTER_PROFILE_ID. APP_PROFILE values have one copy per app profile id. Only
         * resetAppProfile and cloneAppProfile act on the category.
         */
        public static final int USER = 0;
        public static final int APP_MASTER = 1;
        public static final int APP_PROFILE = 2;

        /**
         * Marks int parameters that must hold one of the constants above; with SOURCE retention it
         * is dropped at compile time and does no checking at run time.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface StdCfgCategoryEnum {
        }
    }

    /**
     * The code is what USER_PROFILE persists, and the key is what the USER_PROFILE action of
     * mTestReceiver accepts, so both must stay unique and must not change once values have been
     * stored.
     */
    public enum StdUserProfile {
        ALPHA(2, "ALPHA"),
        BETA(1, "BETA"),
        DEV(3, "DEV"),
        STD(0, "STD");

        @NonNull
        public static final StdUserProfile[] VALUES = values();

        /**
         * Filled by the static block below, which works only because static initializers run in
         * textual order, so the block has to stay after both maps.
         */
        @NonNull
        private static SparseArray<StdUserProfile> CODE_LOOKUP = new SparseArray<>();

        @NonNull
        private static Map<String, StdUserProfile> KEY_LOOKUP = new HashMap<>();

        private final int code;

        @NonNull
        private final String key;

        StdUserProfile(int code,
                       @NonNull String key) {
            this.code = code;
            this.key = key;
        }

        public int getCode() {
            return code;
        }

        @NonNull
        public String getKey() {
            return key;
        }

        public boolean isAlpha() {
            return this == ALPHA;
        }

        /**
         * The "Plus" checks form tiers: isBetaPlus is true for BETA, ALPHA and DEV, and
         * isAlphaPlus is true for ALPHA and DEV only, so STD passes neither.
         */
        public boolean isAlphaPlus() {
            return this == ALPHA || this == DEV;
        }

        public boolean isBeta() {
            return this == BETA;
        }

        public boolean isBetaPlus() {
            return this == BETA || this == ALPHA || this == DEV;
        }

        public boolean isDev() {
            return this == DEV;
        }

        public boolean isStd() {
            return this == STD;
        }

        public boolean isStdOrBeta() {
            return this == STD || this == BETA;
        }

        /**
         * Returns null for a code that no constant uses, such as a stored -1; getValue then logs
         * the code and returns DEFAULT_USER_PROFILE.
         */
        @Nullable
        public static StdUserProfile fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }

        /**
         * The key must match exactly, because HashMap lookup is case-sensitive: "alpha" returns
         * null, while "ALPHA" returns ALPHA.
         */
        @Nullable
        public static StdUserProfile fromKey(@NonNull String key) {
            return KEY_LOOKUP.get(key);
        }

        static {
            // Throws AssertionError during class initialization if two constants share a code or a
            // key, so a duplicate fails the first time the enum is used instead of one constant
            // silently hiding the other in a lookup.
            for (StdUserProfile value : VALUES) {
                if (CODE_LOOKUP.indexOfKey(value.code) >= 0) {
                    throw new AssertionError("Non unique code " + value.code);
                }
                CODE_LOOKUP.put(value.code, value);
                if (KEY_LOOKUP.put(value.key, value) != null) {
                    throw new AssertionError("Non unique key");
                }
            }
        }
    }

    /**
     * Persisted by its code under AUTO_LAP_CFG; a stored code that fromCode does not know is
     * logged by getValue and read back as DEFAULT_AUTO_LAP_CFG, which is OFF.
     */
    public enum StdAutoLapCfg {
        OFF(0),
        DISTANCE(1),
        TIME(2);

        @NonNull
        public static final StdAutoLapCfg[] VALUES = values();

        @NonNull
        private static SparseArray<StdAutoLapCfg> CODE_LOOKUP = new SparseArray<>();

        private final int code;

        StdAutoLapCfg(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        @Nullable
        public static StdAutoLapCfg fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }

        static {
            for (StdAutoLapCfg value : VALUES) {
                if (CODE_LOOKUP.indexOfKey(value.code) >= 0)
                    throw new AssertionError("Non unique code " + value.code);
                CODE_LOOKUP.put(value.code, value);
            }
        }
    }

    /**
     * Stored by its code under DOUBLE_TAP_ACTION; initDefault writes NONE (code 0), and an unknown
     * stored code also reads back as NONE.
     */
    public enum StdDoubleTapAction {
        START_STOP_WORKOUT(1),
        LAP(2),
        START_STOP_MUSIC(3),
        SKIP_MUSIC(4),
        NONE(0);

        @NonNull
        public static final StdDoubleTapAction[] VALUES = values();

        private final int code;

        StdDoubleTapAction(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Maps each action to its label resource. The assert and the 0 after the switch are
         * reached only if a constant is added without a case, and 0 is never a valid Android
         * resource id.
         */
        @StringRes
        public int getStringId() {
            switch (this) {
                case START_STOP_WORKOUT:
                    return R.string.Start_and_Pause_Workout;
                case LAP:
                    return R.string.Start_and_Lap_Workout;
                case START_STOP_MUSIC:
                    return R.string.Start_and_Pause_Music;
                case SKIP_MUSIC:
                    return R.string.Start_and_Skip_Music;
                case NONE:
                    return R.string.Do_Nothing;
            }
            Logger.assert_(this);
            return 0;
        }

        @NonNull
        public String getString(@NonNull Context context) {
            return context.getString(getStringId());
        }

        /**
         * Never returns null: a code with no match gives defValue, so fromCode(9, NONE) returns
         * NONE.
         */
        @NonNull
        public static StdDoubleTapAction fromCode(int code, @NonNull StdDoubleTapAction defValue) {
            StdDoubleTapAction value = fromCode(code);
            return value == null ? defValue : value;
        }

        /**
         * Scans VALUES in order and returns the first constant whose code matches, or null when
         * none does.
         */
        @Nullable
        public static StdDoubleTapAction fromCode(int code) {
            for (StdDoubleTapAction value : VALUES) {
                if (value.code == code) {
                    return value;
                }
            }
            return null;
        }
    }

    /**
     * Each code is part of the persisted key, so changing a code orphans the values already stored
     * under the old key. The static block rejects duplicate codes. Code 61 must stay unassigned,
     * because initDefault reads key "61" to seed PROFILE_IDS. VALUES order is the order in which
     * resetAppProfile, removeAppProfile and cloneAppProfile walk the types.
     */
    public enum StdCfgType {
        // @formatter:off
        AUTO_LAP_CFG(0),
        AUTO_LAP_DIST(1),
        AUTO_LAP_TIME(2),
        AUTO_PAUSE_SPEED(4),
        DOB(5),
        POWER_FTP(6),

        HEIGHT_CM(7),
        HR_BURN_RATE(8),
        HR_BURST_RATE(9),
        HR_MAX(10),
        HR_RESTING(11),
        HR_ZONE_1_CEIL(12),
        HR_ZONE_2_CEIL(13),
        HR_ZONE_3_CEIL(14),
        HR_ZONE_4_CEIL(15),
        LIFESTYLE(16),
        PWR_ZONE_COUNT(43),
        PWR_ZONE_1_CEIL(17),
        PWR_ZONE_2_CEIL(18),
        PWR_ZONE_3_CEIL(19),
        PWR_ZONE_4_CEIL(20),
        PWR_ZONE_5_CEIL(39),
        PWR_ZONE_6_CEIL(40),
        PWR_ZONE_7_CEIL(41),
        SPD_ZONE_1_CEIL(21),
        SPD_ZONE_2_CEIL(22),
        SPD_ZONE_3_CEIL(23),
        SPD_ZONE_4_CEIL(24),
        TIME_FMT(25),
        USER_PROFILE(26),
        WEIGHT_HG(27),

        AUTO_UPLOAD_ENABLED(28),
        AUTO_UPLOAD_MASK(59),

        MALE(29),

        METRIC_SPEED_DISTANCE(31),
        METRIC_ELEVATION(32),
        METRIC_TEMPERATURE(33),
        METRIC_WEIGHT(34),

        EMAIL(36),
        FIRST_NAME(37),
        LAST_NAME(38),

        TODAYS_PLAN_SKY_PERMITTED(44),

        WAHOOCLOUD_STAGING_PERMITTED(48),

        WORKOUT_TYPE(45),

        LOG_LEVEL(47),

        INCLUDE_ZERO_IN_AVG_CADENCE(49),
        INCLUDE_ZERO_IN_AVG_POWER(60),

        FIRST_DAY_OF_WEEK(50),

        AVATAR_PATH(51),

        AUTO_POST_LT_URL_TO_FACEBOOK(52),
        AUTO_POST_LT_URL_TO_TWITTER(53),
        AUTO_POST_LT_URL_TO_EMAILS(54),

        LIVE_TRACKING_ENABLED(55),
        LIVE_TRACK_SHOW_ON_MAP(56),

        DOUBLE_TAP_ACTION(57),
        PLAN_AUTO_LAP_ON_INTERVAL(58),

        /**
         * Holds the ordered list of app profile ids; on the first read initDefault seeds it from
         * the integer set stored under key "61".
         */
        PROFILE_IDS(74),
        PROFILE_ID(62),
        PROFILE_NAME(63),

        // ===============================================================================================
        // GOALS
        // ===============================================================================================

        TARGET_DAILY_STEPS(64),
        TARGET_DAILY_DISTANCE(65),
        TARGET_DAILY_CALORIES(66),

        TARGET_WEEKLY_STEPS(67),
        TARGET_WEEKLY_DISTANCE(68),
        TARGET_WEEKLY_CALORIES(69),
        TARGET_WEEKLY_ACTIVE_TIME(70),

        /**
         * The next id that nextAppProfileId hands out; addAppProfileWithId raises it past any id
         * the caller chooses.
         */
        PROFILE_ID_NEXT(71),

        // ===============================================================================================
        // GPS
        // ===============================================================================================

        GPS_OVERRIDE(72),

        APP_PROFILE(73),

        // ===============================================================================================
        // RELEASE CHANNEL
        // ===============================================================================================

        USER_RELEASE_CHANNEL(75);

        // @formatter:on

        // ================================================================================
        // CODE LOOKUP
        // ================================================================================

        @NonNull
        public static final StdCfgType[] VALUES = values();

        @NonNull
        private static SparseArray<StdCfgType> CODE_LOOKUP = new SparseArray<>();

        static {
            // Runs after VALUES and CODE_LOOKUP are initialized; a repeated code throws
            // AssertionError while the class is being initialized.
            for (StdCfgType value : VALUES) {
                if (CODE_LOOKUP.indexOfKey(value.code) >= 0)
                    throw new AssertionError("Non unique code " + value.code);
                CODE_LOOKUP.put(value.code, value);
            }
        }

        /**
         * Returns null for an unknown code; mTestReceiver relies on this to reject a missing
         * stdCfgTypeCode extra, which is read with a default of -1.
         */
        @Nullable
        public static StdCfgType fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }

        // ================================================================================
        // THE REST
        // ================================================================================

        private final int code;

        StdCfgType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Decides how profile-wide operations treat a setting: cloneAppProfile copies only
         * APP_PROFILE types, and resetAppProfile clears them except WORKOUT_TYPE and PROFILE_NAME,
         * while both leave USER and APP_MASTER types alone. A constant added to the enum but not
         * listed here reaches the assert and is treated as USER.
         */
        public int getStdCfgCategory() {
            switch (this) {
                case DOB:
                case POWER_FTP:
                case HEIGHT_CM:
                case HR_BURN_RATE:
                case HR_BURST_RATE:
                case HR_MAX:
                case HR_RESTING:
                case HR_ZONE_1_CEIL:
                case HR_ZONE_2_CEIL:
                case HR_ZONE_3_CEIL:
                case HR_ZONE_4_CEIL:
                case LIFESTYLE:
                case PWR_ZONE_COUNT:
                case PWR_ZONE_1_CEIL:
                case PWR_ZONE_2_CEIL:
                case PWR_ZONE_3_CEIL:
                case PWR_ZONE_4_CEIL:
                case PWR_ZONE_5_CEIL:
                case PWR_ZONE_6_CEIL:
                case PWR_ZONE_7_CEIL:
                case SPD_ZONE_1_CEIL:
                case SPD_ZONE_2_CEIL:
                case SPD_ZONE_3_CEIL:
                case SPD_ZONE_4_CEIL:
                case TIME_FMT:
                case WEIGHT_HG:
                case AUTO_UPLOAD_MASK:
                case MALE:
                case METRIC_SPEED_DISTANCE:
                case METRIC_ELEVATION:
                case METRIC_TEMPERATURE:
                case METRIC_WEIGHT:
                case EMAIL:
                case FIRST_NAME:
                case LAST_NAME:
                case TODAYS_PLAN_SKY_PERMITTED:
                case WAHOOCLOUD_STAGING_PERMITTED:
                case FIRST_DAY_OF_WEEK:
                case AVATAR_PATH:
                case AUTO_POST_LT_URL_TO_FACEBOOK:
                case AUTO_POST_LT_URL_TO_TWITTER:
                case AUTO_POST_LT_URL_TO_EMAILS:
                case LIVE_TRACKING_ENABLED:
                case LIVE_TRACK_SHOW_ON_MAP:
                case DOUBLE_TAP_ACTION:
                case USER_PROFILE:
                case TARGET_DAILY_STEPS:
                case TARGET_DAILY_DISTANCE:
                case TARGET_DAILY_CALORIES:
                case TARGET_WEEKLY_STEPS:
                case TARGET_WEEKLY_DISTANCE:
                case TARGET_WEEKLY_CALORIES:
                case TARGET_WEEKLY_ACTIVE_TIME:
                case USER_RELEASE_CHANNEL:
                case LOG_LEVEL:
                    return StdCfgCategory.USER;
                case PROFILE_IDS:
                case PROFILE_ID:
                case PROFILE_ID_NEXT:
                case INCLUDE_ZERO_IN_AVG_CADENCE:
                case INCLUDE_ZERO_IN_AVG_POWER:
                case PLAN_AUTO_LAP_ON_INTERVAL:
                case AUTO_UPLOAD_ENABLED:
                case APP_PROFILE:
                    return StdCfgCategory.APP_MASTER;
                case PROFILE_NAME:
                case WORKOUT_TYPE:
                case AUTO_LAP_CFG:
                case AUTO_LAP_DIST:
                case AUTO_LAP_TIME:
                case AUTO_PAUSE_SPEED:
                case GPS_OVERRIDE:
                    return StdCfgCategory.APP_PROFILE;
            }
            Logger.assert_(this);
            return StdCfgCategory.USER;
        }

        /**
         * DEFAULT_PROFILE_ID gives the bare code, and any other profile gets a "p<id>-" prefix:
         * DOB (code 5) is "5" for the default profile and "p3-5" for profile 3. Because
         * MASTER_PROFILE_ID equals DEFAULT_PROFILE_ID, master bookkeeping keys and user setting
         * keys share the bare-code form and are kept apart only by their distinct codes.
         */
        @NonNull
        public String getKey(int profileId) {
            if (profileId == DEFAULT_PROFILE_ID) {
                return code + "";
            } else {
                return "p" + profileId + "-" + code;
            }
        }

        /**
         * Appends "-updateTime" to the value key, so DOB for profile 3 has its update time under
         * "p3-5-updateTime"; value keys end in a numeric code and so never take this form.
         */
        @NonNull
        public String getUpdateTimeKey(int profileId) {
            return getKey(profileId) + "-" + "updateTime";
        }

        /**
         * True only for the speed/distance, elevation and temperature flags; METRIC_WEIGHT returns
         * false.
         */
        public boolean isMetric() {
            switch (this) {
                case METRIC_SPEED_DISTANCE:
                case METRIC_ELEVATION:
                case METRIC_TEMPERATURE:
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Sensor settings are keyed per sensor id rather than per profile and share the same Prefs
     * stores as StdCfgType values; their codes are persisted in the keys, just like StdCfgType
     * codes.
     */
    public enum StdSensorCfgType {
        DISPLAY_NAME(1),
        WHEEL_CIRC_MM(0),
        WHEEL_CIRC_AUTO_CAL(2),
        FRONT_GEAR_CFG(3),
        REAR_GEAR_CFG(4),
        CRANK_LENGTH_M(5),
        SENSOR_LOCATION(6);

        // ================================================================================
        // CODE LOOKUP
        // ================================================================================

        @NonNull
        public static final StdSensorCfgType[] VALUES = values();

        @NonNull
        private static SparseArray<StdSensorCfgType> CODE_LOOKUP = new SparseArray<>();

        static {
            // As with the other enums, a duplicate code fails class initialization with
            // AssertionError.
            for (StdSensorCfgType value : VALUES) {
                if (CODE_LOOKUP.indexOfKey(value.code) >= 0)
                    throw new AssertionError("Non unique code " + value.code);
                CODE_LOOKUP.put(value.code, value);
            }
        }

        @Nullable
        public static StdSensorCfgType fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }

        // ================================================================================
        // THE REST
        // ================================================================================

        private final int code;

        StdSensorCfgType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Builds "<code>-<sensorId>", for example "0-12" for the wheel circumference of sensor 12.
         * StdCfgType keys are either a bare number or begin with "p", so the two key families
         * cannot collide in a shared store.
         */
        @NonNull
        public String getKey(int sensorId) {
            return code + "-" + sensorId;
        }

        /**
         * Sensor update times use "<code>-<sensorId>-updateTime", for example "0-12-updateTime".
         */
        @NonNull
        public String getUpdateTimeKey(int sensorId) {
            return getKey(sensorId) + "-" + "updateTime";
        }
    }

    /**
     * Receives the local broadcasts that StdCfgManager sends after it writes or removes a value.
     * populateFilter subscribes to both actions, and onReceive validates the extras and forwards
     * them to the two overridable callbacks.
     */
    public static abstract class Listener extends LocalIntentListener {

        private static final String PREFIX = "StdCfgManager.";

        private static final String CFG_CHANGED = PREFIX + "CFG_CHANGED";

        /**
         * Packs a change into an intent whose extras onReceive reads back. appToken and tag are
         * added only when they are non-null, so a missing one arrives as null. The enum travels as
         * a Serializable extra, which works because every Java enum is Serializable.
         */
        private static synchronized void notifyStdCfgChanged(@NonNull Context context,
                                                             @Nullable String appToken,
                                                             int profileId,
                                                             @NonNull StdCfgType stdCfgType,
                                                             @Nullable String tag) {
            Intent intent = new Intent(CFG_CHANGED);
            if (appToken != null) {
                intent.putExtra("appToken", appToken);
            }
            intent.putExtra("profileId", profileId);
            intent.putExtra("stdCfgType", stdCfgType);
            if (tag != null) {
                intent.putExtra("intentTag", tag);
            }
            sendLocalBroadcast(context, intent);
        }

        private static final String SENSOR_CFG_CHANGED = PREFIX + "SENSOR_CFG_CHANGED";

        /**
         * Same layout as notifyStdCfgChanged but for sensor settings, and it carries no tag extra.
         */
        private static synchronized void notifyStdSensorCfgChanged(@NonNull Context context,
                                                                   @Nullable String appToken,
                                                                   int sensorId,
                                                                   @NonNull StdSensorCfgType sensorCfgType) {
            Intent intent = new Intent(SENSOR_CFG_CHANGED);
            if (appToken != null) {
                intent.putExtra("appToken", appToken);
            }
            intent.putExtra("sensorId", sensorId);
            intent.putExtra("sensorCfgType", sensorCfgType);
            sendLocalBroadcast(context, intent);
        }


        /**
         * Drops malformed intents before dispatching: a missing profileId reads as -1 and fails
         * the profileId < 0 check, a missing type extra comes back null, and in both cases the
         * method logs and calls nothing.
         */
        @Override
        protected void onReceive(@NonNull String action,
                                 @NonNull Intent intent) {
            switch (action) {
                case CFG_CHANGED: {
                    int profileId = intent.getIntExtra("profileId", -1);
                    StdCfgType stdCfgType = (StdCfgType) intent.getSerializableExtra("stdCfgType");
                    if (profileId < 0 || stdCfgType == null) {
                        L.es("onReceive invalid args", profileId, stdCfgType);
                        break;
                    }
                    onCfgChanged(intent.getStringExtra("appToken"),
                            profileId,
                            stdCfgType,
                            intent.getStringExtra("intentTag")
                    );
                    break;
                }
                case SENSOR_CFG_CHANGED: {
                    int sensorId = intent.getIntExtra("sensorId", -1);
                    StdSensorCfgType sensorCfgType = (StdSensorCfgType) intent.getSerializableExtra("sensorCfgType");
                    if (sensorId == -1 || sensorCfgType == null) {
                        L.es("onReceive invalid arg", sensorId, sensorCfgType);
                        break;
                    }
                    onSensorCfgChanged(
                            intent.getStringExtra("appToken"),
                            sensorId,
                            sensorCfgType
                    );
                    break;
                }
            }
        }

        @Override
        protected void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(CFG_CHANGED);
            filter.addAction(SENSOR_CFG_CHANGED);
        }

        /**
         * Empty by default, so a subclass overrides only the callbacks it needs; appToken is null
         * for changes made to the local store.
         */
        protected void onCfgChanged(@Nullable String appToken,
                                    int profileId,
                                    @NonNull StdCfgType stdCfgType,
                                    @Nullable String tag) {
        }

        protected void onSensorCfgChanged(@Nullable String appToken,
                                          int sensorId,
                                          @NonNull StdSensorCfgType sensorCfgType) {
        }
    }

    /**
     * Both hooks have empty bodies, so a subclass overrides only the ones it uses.
     */
    public static abstract class AvatarCallback {

        public void onPreComplete(@NonNull Bitmap smallBitmap) {
        }

        public void onComplete(@NonNull Bitmap mapBitmap) {
        }
    }

    // ===============================================================================================
    // MANAGER
    // ===============================================================================================

    private static StdCfgManager sInstance;

    /**
     * Lazily fetches the instance registered with StdApp and caches it; the method is synchronized
     * so that concurrent first calls all end up with one cached reference.
     */
    @NonNull
    public static synchronized StdCfgManager get() {
        if (sInstance == null) {
            sInstance = StdApp.getManager(StdCfgManager.class);
        }
        return sInstance;
    }

    /**
     * The store used whenever appToken is null; it holds all user settings and the app settings of
     * the local app.
     */
    @NonNull
    private final Prefs mLocalPrefs;

    public StdCfgManager(@NonNull Context context) {
        super(context);
        mLocalPrefs = new Prefs(getContext(), TAG);
    }

    // ===============================================================================================
    // MANAGER CONTRACT
    // ===============================================================================================

    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStart() {
        L.d("onStart");

        // Starts mTestReceiver; onStop stops it, so these two calls must stay paired.
        mTestReceiver.start(getContext());
    }

    @Override
    public void onAllStarted() {
        // Applies the stored log level once all managers have started. On a first run this read
        // also seeds LOG_LEVEL with its default of 5, and later changes made through setValue take
        // effect at once.
        int userLogLevel = getUserLogLevel();
        L.d("StdCfgManager init log level", ToString.logLevel(userLogLevel));
        Logger.setLogLevel(userLogLevel);
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStop() {
        L.d("onStop");
        mTestReceiver.stop();
    }

    // ===============================================================================================
    // PREFS ACCESS
    // ===============================================================================================

    public synchronized void setSensorCrankLength(@Nullable String appToken,
                                                  int sensorId,
                                                  @NonNull Distance crankLength) {
        // The explicit float cast matters: the sensor setValue casts CRANK_LENGTH_M to Float, and
        // a Double would throw inside its try block and be logged, leaving nothing stored.
        setValue(appToken, sensorId, StdSensorCfgType.CRANK_LENGTH_M, (float) crankLength.asM());
    }

    public synchronized void setSensorWheel(@Nullable String appToken,
                                            int sensorId,
                                            @NonNull Circle wheel) {
        // Truncates to whole millimetres, so a 2105.9 mm circumference is stored as 2105, and the
        // value is boxed as Integer to match the Integer cast in setValue.
        int circMm = (int) wheel.getCircumference().asMm();
        setValue(appToken, sensorId, StdSensorCfgType.WHEEL_CIRC_MM, circMm);
    }

    // ===============================================================================================
    // PROFILE
    // ===============================================================================================

    public final static int DEFAULT_PROFILE_ID = 65535;
    /**
     * Master and default profile share one id, so master bookkeeping (profile list, selection,
     * next id) and default-profile values use the same bare-code keys; reading PROFILE_IDS always
     * puts this id last in the list.
     */
    public final static int MASTER_PROFILE_ID = DEFAULT_PROFILE_ID;

    /**
     * A hook that only getValue consults, and only when appToken is null: a subclass can return a
     * token so reads of that type come from that app's store instead of the local one. setValue
     * and removeValue do not call it, so writes still go to the store named by their own appToken.
     */
    @Nullable
    protected String getAppTokenOverride(@NonNull StdCfgType stdCfgType) {
        return null;
    }

    public synchronized void removeUserValue(@NonNull StdCfgType stdCfgType) {
        // Deletes the value and its update time from the local store; the next read rebuilds the
        // value through initDefault, which for a derived value such as HR_BURN_RATE means a fresh
        // computation.
        removeValue(null, DEFAULT_PROFILE_ID, stdCfgType);
    }

    /**
     * Clears every APP_PROFILE setting of the profile so that each one is re-defaulted on its next
     * read. WORKOUT_TYPE and PROFILE_NAME are kept, and since initDefault derives AUTO_PAUSE_SPEED
     * from the workout type, the re-defaulted speed still matches the profile's sport.
     */
    public void resetAppProfile(@Nullable String appToken, int profileId) {
        Log.v(TAG, "resetAppProfile", appToken, profileId);

        for (StdCfgType stdCfgType : StdCfgType.VALUES) {
            if (stdCfgType != StdCfgType.WORKOUT_TYPE
                    && stdCfgType != StdCfgType.PROFILE_NAME
                    ) {
                if (stdCfgType.getStdCfgCategory() == StdCfgCategory.APP_PROFILE) {
                    removeValue(appToken, profileId, stdCfgType);
                }
            }
        }
    }

    /**
     * Removes the id from the list, moves the selection if needed, and then deletes every value
     * key and update-time key stored for that id. The bulk deletion sends no change notifications.
     */
    public synchronized void removeAppProfile(@Nullable String appToken, int profileId) {
        List<Integer> profileIds = getAppProfileIds(appToken, false);
        // The (Integer) cast selects List.remove(Object), which removes the id value; without it
        // remove(int) would treat an id of 3 as list position 3.
        profileIds.remove((Integer) profileId);
        setAppProfileIds(appToken, profileIds);

        // The selected profile is stored on the master profile
        if (profileId == getAppProfileId(appToken)) {
            // When the removed profile was the selected one, the first remaining id in list order
            // becomes selected, or MASTER_PROFILE_ID when none remain; for example, removing the
            // selected 3 from [3, 5] selects 5.
            if (profileIds.size() > 0) {
                Integer newProfileId = profileIds.toArray(new Integer[]{})[0];
                setValue(appToken, MASTER_PROFILE_ID, StdCfgType.PROFILE_ID, newProfileId, null, null);
            } else {
                setValue(appToken, MASTER_PROFILE_ID, StdCfgType.PROFILE_ID, MASTER_PROFILE_ID, null, null);
            }
        }

        // Walks every StdCfgType whatever its category. For MASTER_PROFILE_ID the keys are the
        // bare-code keys that user settings also use in the same store.
        Prefs prefs = getPrefs(appToken);
        for (StdCfgType stdCfgType : StdCfgType.VALUES) {
            String key = stdCfgType.getKey(profileId);
            prefs.remove(key);
            prefs.remove(stdCfgType.getUpdateTimeKey(profileId));
        }
    }

    /**
     * Registers a profile under an id chosen by the caller and keeps PROFILE_ID_NEXT above that id
     * so addAppProfile never hands the same id out. With next = 4, adding id 7 sets next to 8,
     * while adding id 2 leaves it at 4. An id that is already listed is appended again, which
     * gives a duplicate entry.
     */
    public void addAppProfileWithId(@Nullable String appToken,
                                    int profileId,
                                    @NonNull String profileName,
                                    int appWorkoutType) {
        L.v("addAppProfileWithId", appToken, profileId, profileName, appWorkoutType);

        // PROFILE_ID_NEXT is seeded by initDefault if it is missing, so the unboxing here always
        // receives a stored int.
        int nextId = (Integer) getValue(appToken, MASTER_PROFILE_ID, StdCfgType.PROFILE_ID_NEXT);

        // Make sure next ID is correct and prevents collisions
        boolean mustUpdateNextId = profileId >= nextId;
        if (mustUpdateNextId) {
            setValue(appToken, MASTER_PROFILE_ID, StdCfgType.PROFILE_ID_NEXT, profileId + 1, null, null);
        }

        // Update the profile IDs
        List<Integer> profileIds = getAppProfileIds(appToken, false);
        profileIds.add(profileId);
        setAppProfileIds(appToken, profileIds);

        setAppProfileName(appToken, profileId, profileName);
        setAppWorkoutType(appToken, profileId, appWorkoutType);
    }

    /**
     * Reserves the next id, appends it to the list and stores the name and workout type, then
     * returns the id. Each step goes through setValue, so listeners see PROFILE_ID_NEXT,
     * PROFILE_IDS, PROFILE_NAME and WORKOUT_TYPE notifications in that order.
     */
    public synchronized int addAppProfile(@Nullable String appToken,
                                          @NonNull String profileName,
                                          int appWorkoutType) {
        int id;
        id = nextAppProfileId(appToken);
        L.d("addAppProfile", appToken, id, profileName, appWorkoutType);

        List<Integer> profileIds = getAppProfileIds(appToken, false);
        profileIds.add(id);
        setAppProfileIds(appToken, profileIds);

        setAppProfileName(appToken, id, profileName);
        setAppWorkoutType(appToken, id, appWorkoutType);

        return id;
    }

    /**
     * Reads the counter and increments it while holding the manager lock, so two callers cannot
     * receive the same id: with 4 stored it returns 4 and leaves 5 stored.
     */
    private synchronized int nextAppProfileId(@Nullable String appToken) {
        int nextId = (Integer) getValue(appToken, MASTER_PROFILE_ID, StdCfgType.PROFILE_ID_NEXT);
        setValue(appToken, MASTER_PROFILE_ID, StdCfgType.PROFILE_ID_NEXT, nextId + 1, null, null);
        return nextId;
    }

    /**
     * Creates a profile with the same name and workout type, then copies every APP_PROFILE value.
     * Each source value is read through getValue, which first writes a default for any setting the
     * source never had, so the copy stores concrete values. Every copied value sends its own
     * change notification.
     */
    public int cloneAppProfile(@Nullable String appToken, int profileId) {
        Log.v(TAG, "cloneAppProfile", appToken, profileId);

        String name = getAppProfileName(appToken, profileId);
        int workoutType = getAppWorkoutType(appToken, profileId);
        int newId = addAppProfile(appToken, name, workoutType);

        // Clone all app profile settings
        for (StdCfgType stdCfgType : StdCfgType.VALUES) {
            if (stdCfgType.getStdCfgCategory() == StdCfgCategory.APP_PROFILE) {
                Object value = getValue(appToken, profileId, stdCfgType);

                setValue(appToken, newId, stdCfgType, value, null, null);
            }
        }

        return newId;
    }

    /**
     * getValue returns the stored ids with MASTER_PROFILE_ID moved to the end, and when
     * includeMasterId is false that entry is removed again: stored [3, 5] gives [3, 5, 65535] or
     * [3, 5].
     */
    @NonNull
    public synchronized List<Integer> getAppProfileIds(@Nullable String appToken,
                                                       boolean includeMasterId) {
        //noinspection unchecked
        List<Integer> ids = (List<Integer>)
                getValue(appToken, MASTER_PROFILE_ID, StdCfgType.PROFILE_IDS);
        if (!includeMasterId) {
            ids.remove((Integer) MASTER_PROFILE_ID);
        }
        return ids;
    }

    /**
     * Writes the whole list under the master id; the order given becomes the order that
     * getAppProfileIds returns and that removeAppProfile uses to pick a new selection.
     */
    private boolean setAppProfileIds(@Nullable String appToken,
                                     @NonNull List<Integer> profileIds) {
        return setValue(appToken, MASTER_PROFILE_ID, StdCfgType.PROFILE_IDS, profileIds, null, null);
    }

    // ================================================================================
    // PROFILE -> STDCFGTYPE.APP_PROFILE
    // ================================================================================

    public synchronized int getAppProfileId(@Nullable String appToken) {
        // Returns the selected profile id, which is MASTER_PROFILE_ID until something else is
        // selected. getValue calls this when it is given a null profileId; this call passes an
        // explicit id, so the lookup does not recurse.
        return (Integer) getValue(appToken, MASTER_PROFILE_ID, StdCfgType.PROFILE_ID);
    }

    /**
     * Stores the id as given, without checking that it appears in getAppProfileIds.
     */
    public synchronized boolean setAppProfileId(@Nullable String appToken, int profileId) {
        return setValue(appToken, MASTER_PROFILE_ID, StdCfgType.PROFILE_ID, profileId, null, null);
    }

    /**
     * A null profileId means the selected profile. An unset name is defaulted to the localized
     * DEFAULT string for the master profile, and to the display string of the profile's workout
     * type for any other profile.
     */
    @NonNull
    public synchronized String getAppProfileName(@Nullable String appToken, @Nullable Integer profileId) {
        return (String) getValue(appToken, profileId, StdCfgType.PROFILE_NAME);
    }

    public synchronized boolean setAppProfileName(@Nullable String appToken, int profileId, @NonNull String name) {
        return setValue(appToken, profileId, StdCfgType.PROFILE_NAME, name, null, null);
    }

    /**
     * Used both as the initial WORKOUT_TYPE and as the fallback when the stored code reads as -1.
     */
    protected static final int DEFAULT_WORKOUT_TYPE = 0;

    public synchronized int getAppWorkoutType(@Nullable String appToken,
                                              @Nullable Integer profileId) {
        // A null profileId resolves to the selected profile, as it does for every getter here that
        // takes an Integer profileId.
        return (Integer) getValue(appToken, profileId, StdCfgType.WORKOUT_TYPE);
    }

    public synchronized void setAppWorkoutType(@Nullable String appToken,
                                               int profileId,
                                               int workoutType) {
        setValue(appToken, profileId, StdCfgType.WORKOUT_TYPE, workoutType, null, null);
    }

    @NonNull
    public synchronized StdAutoLapCfg getAppAutoLapCfg(@Nullable String appToken,
                                                       @Nullable Integer profileId) {
        return (StdAutoLapCfg) getValue(appToken, profileId, StdCfgType.AUTO_LAP_CFG);
    }

    public synchronized void setAppAutoLapCfg(@Nullable String appToken,
                                              int profileId,
                                              @NonNull StdAutoLapCfg autoLapCfg) {
        setValue(appToken, profileId, StdCfgType.AUTO_LAP_CFG, autoLapCfg, null, null);
    }

    @NonNull
    public synchronized Distance getAppAutoLapDistance(@Nullable String appToken,
                                                       @Nullable Integer profileId) {
        // Stored as whole meters. The default is 5000 for metric users and otherwise five miles in
        // meters, rounded. The metric flag is read only when the default is first written, so a
        // later change of units does not alter a stored distance.
        return Distance.fromMeters((Integer) getValue(appToken, profileId, StdCfgType.AUTO_LAP_DIST));
    }

    public synchronized void setAppAutoLapDistance(@Nullable String appToken,
                                                   int profileId,
                                                   @NonNull Distance autoLapDistance) {
        // The (int) cast truncates fractional meters, so 1609.34 m is stored as 1609.
        setValue(appToken, profileId, StdCfgType.AUTO_LAP_DIST, (int) autoLapDistance.asM(), null, null);
    }

    @NonNull
    public synchronized TimePeriod getAppAutoLapTime(@Nullable String appToken,
                                                     @Nullable Integer profileId) {
        // Stored as whole seconds; the default written by initDefault is 600, which is ten
        // minutes.
        return TimePeriod.fromSeconds((Integer) getValue(appToken, profileId, StdCfgType.AUTO_LAP_TIME));
    }

    public synchronized void setAppAutoLapTime(@Nullable String appToken,
                                               int profileId,
                                               @NonNull TimePeriod autoLapTime) {
        setValue(appToken, profileId, StdCfgType.AUTO_LAP_TIME, (int) autoLapTime.asSeconds(), null, null);
    }

    /**
     * Speed the user must be moving below for auto-pause.
     *
     * @return the speed in meters per second or 0 if auto-pause is disabled.
     */
    public synchronized float getAppAutoPauseSpeed(@Nullable String appToken,
                                                   @Nullable Integer profileId) {
        return (Float) getValue(appToken, profileId, StdCfgType.AUTO_PAUSE_SPEED);
    }

    public synchronized boolean isAppAutoPauseEnabled(@Nullable String appToken,
                                                      @Nullable Integer profileId) {
        // There is no separate enabled flag: any positive speed counts as enabled, and a stored 0
        // or a negative value disables auto-pause.
        return getAppAutoPauseSpeed(appToken, profileId) > 0;
    }

    /**
     * Enabling writes the workout-type default speed (about 0.83 m/s for bike types, 0.56 m/s for
     * others) and disabling writes 0, so a custom threshold is lost whichever way the setting is
     * toggled.
     */
    public void setAppAutoPauseEnabled(@Nullable String appToken,
                                       int profileId,
                                       boolean enabled) {
        if (enabled) {
            setAppAutoPauseSpeed(appToken, profileId, getDefaultAutoPauseSpeed(appToken,profileId));
        } else {
            setAppAutoPauseSpeed(appToken, profileId, 0);
        }
    }

    public synchronized void setAppAutoPauseSpeed(@Nullable String appToken,
                                                  int profileId,
                                                  float autoPauseSpeed) {
        // The value must arrive as a Float, because setValue casts AUTO_PAUSE_SPEED to Float
        // before storing it.
        setValue(appToken, profileId, StdCfgType.AUTO_PAUSE_SPEED, autoPauseSpeed, null, null);
    }

    @NonNull
    public synchronized StdDoubleTapAction getAppStdDoubleTapAction(@Nullable String appToken,
                                                                    @Nullable Integer profileId) {
        // An unknown stored code is logged and read back as NONE.
        return (StdDoubleTapAction) getValue(appToken, profileId, StdCfgType.DOUBLE_TAP_ACTION);
    }

    public boolean isAppPlansAutoLapOnInterval(@Nullable String appToken,
                                               @Nullable Integer profileId) {
        // Defaults to true; a null profileId resolves to the selected profile.
        return (Boolean) getValue(appToken, profileId, StdCfgType.PLAN_AUTO_LAP_ON_INTERVAL);
    }

    public synchronized boolean setAppStdDoubleTapAction(@Nullable String appToken,
                                                      int profileId,
                                                      @NonNull StdDoubleTapAction doubleTapAction) {
        return setValue(appToken, profileId, StdCfgType.DOUBLE_TAP_ACTION, doubleTapAction, null, null);
    }

    public synchronized boolean isGpsEnabled(@Nullable String appToken,
                                             @Nullable Integer profileId) {
        int workoutType = getAppWorkoutType(appToken, profileId);
        // Derived only from whether the profile's workout type is outdoor; the stored GPS_OVERRIDE
        // value is not consulted here.
        return CruxWorkoutType.isOutdoor(workoutType);
    }

    public synchronized void setAppIncludeZerosInAvgCadence(@Nullable String appToken,
                                                            boolean includeZeros) {
        // Stored once per store under the master id rather than per profile; this flag defaults to
        // false, while the matching power flag defaults to true.
        setValue(appToken, MASTER_PROFILE_ID, StdCfgType.INCLUDE_ZERO_IN_AVG_CADENCE, includeZeros, null, null);
    }

    public synchronized boolean isAppIncludeZerosInAvgCadence(@Nullable String appToken) {
        return (Boolean) getValue(appToken, MASTER_PROFILE_ID, StdCfgType.INCLUDE_ZERO_IN_AVG_CADENCE);
    }

    public synchronized void setAppIncludeZerosInAvgPower(@Nullable String appToken,
                                                          boolean includeZeros) {
        setValue(appToken, MASTER_PROFILE_ID, StdCfgType.INCLUDE_ZERO_IN_AVG_POWER, includeZeros, null, null);
    }

    public synchronized boolean isAppIncludeZerosInAvgPower(@Nullable String appToken) {
        return (Boolean) getValue(appToken, MASTER_PROFILE_ID, StdCfgType.INCLUDE_ZERO_IN_AVG_POWER);
    }

    public synchronized boolean isAppAutoUploadEnabled(@Nullable String appToken) {
        // A single master-level flag whose first-read default is false when AppEnv.isDebug reports
        // a debug build and true otherwise; the per-site AUTO_UPLOAD_MASK is stored separately.
        return (Boolean) getValue(appToken, DEFAULT_PROFILE_ID, StdCfgType.AUTO_UPLOAD_ENABLED);
    }

    public synchronized void setAppAutoUploadEnabled(@Nullable String appToken,
                                                     boolean autoUpload) {
        setValue(appToken, DEFAULT_PROFILE_ID, StdCfgType.AUTO_UPLOAD_ENABLED, autoUpload, null, null);
    }

    public synchronized void setGpsOverride(@Nullable String appToken,
                                            int profileId,
                                            int gpsOverrideCode) {
        // Stored per profile as a raw code with no range check; a profile that never set it reads
        // 0.
        setValue(appToken, profileId, StdCfgType.GPS_OVERRIDE, gpsOverrideCode, null, null);
    }

    // ===============================================================================================
    // SENSOR CFG TYPE
    // ===============================================================================================

    @NonNull
    public synchronized String getSensorDisplayName(@Nullable String appToken,
                                                    int sensorId) {
        // Defaults to the empty string until a name is set.
        return (String) getValue(appToken, sensorId, StdSensorCfgType.DISPLAY_NAME);
    }

    public synchronized void setSensorDisplayName(@Nullable String appToken,
                                                  int sensorId,
                                                  @NonNull String displayName) {
        setValue(appToken, sensorId, StdSensorCfgType.DISPLAY_NAME, displayName);
    }

    /**
     * A length of 0.1725 m, that is 172.5 mm; getSensorCrankLength returns the stored value, which
     * is 0 m until one is set, rather than this constant.
     */
    public static final Distance DEFAULT_CRANK_LENGTH = Distance.fromMeters(0.1725f);

    @NonNull
    public synchronized Distance getSensorCrankLength(@Nullable String appToken,
                                                      int sensorId) {
        Float crankSize = (Float) getValue(appToken, sensorId, StdSensorCfgType.CRANK_LENGTH_M);
        return Distance.fromMeters(crankSize);
    }

    public synchronized double getSensorWheelCircM(@Nullable String appToken,
                                                   int sensorId,
                                                   @NonNull ProductType productType) {
        // A stored value of 0 (what initDefault writes) or any non-positive value falls through to
        // a hardcoded default: 2.075 m for one product type and 2.070 m for all others. A stored
        // 2105 mm returns 2.105 m.
        int circMm = (Integer) getValue(appToken, sensorId, StdSensorCfgType.WHEEL_CIRC_MM);

        if (circMm > 0) {
            return Distance.mm_to_m(circMm);
        }

        // Return a hardcoded default if available
        switch (productType) {
            case WAHOO_KICKR_SNAP:
                return 2.075;
            default:
                // Fall back to the generic hardcoded default
                return 2.070;
        }
    }

    public synchronized void setSensorWheelCircM(@Nullable String appToken,
                                                 int sensorId,
                                                 double wheelCircM) {
        // Truncates to whole millimetres, so 2.1057 m becomes 2105 mm; anything under 1 mm becomes
        // 0, which getSensorWheelCircM treats as unset.
        int circMm = (int) Distance.m_to_mm(wheelCircM);
        setValue(appToken, sensorId, StdSensorCfgType.WHEEL_CIRC_MM, circMm);
    }

    public synchronized int getSensorLocation(@Nullable String appToken,
                                              int sensorId) {
        // Reads 255 until a location is stored, because that is the value initDefault writes.
        return (Integer) getValue(appToken, sensorId, StdSensorCfgType.SENSOR_LOCATION);
    }

    public synchronized void setSensorLocation(@Nullable String appToken,
                                               int sensorId,
                                               int location) {
        setValue(appToken, sensorId, StdSensorCfgType.SENSOR_LOCATION, location);
    }

    // ===============================================================================================
    // BIKE GEAR CFG
    // ===============================================================================================

    @NonNull
    public synchronized StdBikeGearCfg getSensorStdBikeGearCfg(@Nullable String appToken,
                                                               int sensorId,
                                                               @NonNull GearSelection.GearType gearType) {
        // FRONT and REAR use separate keys, and any other gear type throws AssertionError. A
        // stored blob that fails to decode yields the default gear configuration for that side.
        switch (gearType) {
            case FRONT:
                return (StdBikeGearCfg) getValue(appToken, sensorId, StdSensorCfgType.FRONT_GEAR_CFG);
            case REAR:
                return (StdBikeGearCfg) getValue(appToken, sensorId, StdSensorCfgType.REAR_GEAR_CFG);
            default:
                throw new AssertionError(gearType.name());
        }
    }

    public synchronized void setSensorStdBikeGearCfg(@Nullable String appToken,
                                                     int sensorId,
                                                     @NonNull GearSelection.GearType gearType,
                                                     @NonNull StdBikeGearCfg gearCfg) {
        // A gear type other than FRONT or REAR is ignored without error and nothing is stored,
        // whereas the getter throws for one.
        switch (gearType) {
            case FRONT:
                setValue(appToken, sensorId, StdSensorCfgType.FRONT_GEAR_CFG, gearCfg);
                break;
            case REAR:
                setValue(appToken, sensorId, StdSensorCfgType.REAR_GEAR_CFG, gearCfg);
                break;
        }
    }

    public synchronized boolean isSensorWheelAutoCalibration(@Nullable String appToken,
                                                             int sensorId) {
        // Defaults to true when the sensor has no stored value.
        return (Boolean) getValue(appToken, sensorId, StdSensorCfgType.WHEEL_CIRC_AUTO_CAL);
    }

    public synchronized void setSensorWheelAutoCalibration(@Nullable String appToken,
                                                           int sensorId,
                                                           boolean autoCal) {
        setValue(appToken, sensorId, StdSensorCfgType.WHEEL_CIRC_AUTO_CAL, autoCal);
    }

    // ===============================================================================================
    // USER INFO
    // ===============================================================================================

    @NonNull
    public synchronized String getUserDisplayName(boolean fullName, @NonNull String def) {
        return getUserDisplayName(getUserFirstName(), getUserLastName(), fullName, def);
    }

    @Override
    public synchronized int getUserAgeYears() {
        // The age comes from the stored date of birth, which is seeded by initDefault when it is
        // missing.
        return getUserDob().getAgeInYears();
    }

    /**
     * Builds five heart-rate zones from the four stored ceilings: zone 0 runs from 0 to ceiling 1,
     * each middle zone from one ceiling to the next, and the last zone from ceiling 4 up to
     * Integer.MAX_VALUE. The ordering repair below works on a local copy and is never written
     * back.
     */
    @Override
    @NonNull
    public synchronized ZoneTracker.ZoneDef[] getUserHrZoneDefs() {
        int zoneS1Bpm = (Integer) getUserValue(StdCfgType.HR_ZONE_1_CEIL);
        int zoneS2Bpm = (Integer) getUserValue(StdCfgType.HR_ZONE_2_CEIL);
        int zoneS3Bpm = (Integer) getUserValue(StdCfgType.HR_ZONE_3_CEIL);
        int zoneS4Bpm = (Integer) getUserValue(StdCfgType.HR_ZONE_4_CEIL);

        int[] zoneCeils = new int[]{zoneS1Bpm, zoneS2Bpm, zoneS3Bpm, zoneS4Bpm};

        // Validate order and fix if invalid.
        for (int i = 1; i < zoneCeils.length; i++) {
            // A ceiling that does not exceed the one before it is lifted to the previous value
            // plus 10, and index 0 is never changed: {120, 110, 150, 250} becomes {120, 130, 150,
            // 250}, and {250, 250, 250, 250} becomes {250, 253, 254, 255} once the cap below
            // applies.
            if (zoneCeils[i] <= zoneCeils[i - 1]) {
                zoneCeils[i] = zoneCeils[i - 1] + 10;
            }
            // The cap is 255 minus the number of ceilings that follow, giving 253, 254 and 255 for
            // i = 1, 2 and 3, which leaves one step of room for each later ceiling.
            int maxBpm = (255 - (zoneCeils.length - i - 1));
            zoneCeils[i] = Math.min(zoneCeils[i], maxBpm);
        }

        ZoneTracker.ZoneDef z0 = new ZoneTracker.ZoneDef(0, zoneCeils[0]);
        ZoneTracker.ZoneDef z1 = new ZoneTracker.ZoneDef(zoneCeils[0], zoneCeils[1]);
        ZoneTracker.ZoneDef z2 = new ZoneTracker.ZoneDef(zoneCeils[1], zoneCeils[2]);
        ZoneTracker.ZoneDef z3 = new ZoneTracker.ZoneDef(zoneCeils[2], zoneCeils[3]);
        ZoneTracker.ZoneDef z4 = new ZoneTracker.ZoneDef(zoneCeils[3], Integer.MAX_VALUE);

        return new ZoneTracker.ZoneDef[]{z0, z1, z2, z3, z4};
    }

    /**
     * Builds zoneCount power zones from the first zoneCount - 1 of the seven stored ceilings and
     * ignores the rest. With the default count of 6 and the default ceilings, the zones are 0–112,
     * 112–152, 152–182, 182–212, 212–242, and 242 up to Integer.MAX_VALUE.
     */
    @NonNull
    public synchronized ZoneTracker.ZoneDef[] getUserPwrZoneDefs() {
        int zoneCount = getUserPwrZoneCount();

        // An out-of-range count is only reported here; if assert_ returns, the code continues and
        // the array is still sized from zoneCount.
        if (zoneCount < 6 || zoneCount > 8) {
            Logger.assert_("Invalid zoneCount " + zoneCount);
        }

        int zoneS1Bpm = (Integer) getUserValue(StdCfgType.PWR_ZONE_1_CEIL);
        int zoneS2Bpm = (Integer) getUserValue(StdCfgType.PWR_ZONE_2_CEIL);
        int zoneS3Bpm = (Integer) getUserValue(StdCfgType.PWR_ZONE_3_CEIL);
        int zoneS4Bpm = (Integer) getUserValue(StdCfgType.PWR_ZONE_4_CEIL);
        int zoneS5Bpm = (Integer) getUserValue(StdCfgType.PWR_ZONE_5_CEIL);
        int zoneS6Bpm = (Integer) getUserValue(StdCfgType.PWR_ZONE_6_CEIL);
        int zoneS7Bpm = (Integer) getUserValue(StdCfgType.PWR_ZONE_7_CEIL);

        int[] zoneCeils = new int[]{zoneS1Bpm, zoneS2Bpm, zoneS3Bpm, zoneS4Bpm, zoneS5Bpm, zoneS6Bpm, zoneS7Bpm};

        // Validate order and fix if invalid.
        for (int i = 1; i < zoneCeils.length; i++) {
            // The same lift-by-10 repair as for heart rate, but with no upper cap. Each ceiling is
            // compared with the already repaired one before it, so {112, 100, 182, …} becomes
            // {112, 122, 182, …}.
            if (zoneCeils[i] <= zoneCeils[i - 1]) {
                zoneCeils[i] = zoneCeils[i - 1] + 10;
            }
        }

        ZoneTracker.ZoneDef[] zoneDefs = new ZoneTracker.ZoneDef[zoneCount];

        zoneDefs[0] = new ZoneTracker.ZoneDef(0, zoneCeils[0]);
        // The last zone starts at index zoneCount - 2 and has no upper bound; for 8 zones that
        // index is 6, the seventh and last stored ceiling.
        zoneDefs[zoneCount - 1] = new ZoneTracker.ZoneDef(zoneCeils[zoneCount - 2], Integer.MAX_VALUE);

        // Each middle zone i runs from ceiling i - 1 to ceiling i.
        for (int i = 1; i < zoneCount - 1; i++) {
            zoneDefs[i] = new ZoneTracker.ZoneDef(zoneCeils[i - 1], zoneCeils[i]);
        }

        return zoneDefs;
    }

    /**
     * Four stored float ceilings in meters per second (defaults 5, 10, 15 and 20) give five zones,
     * the last ending at Float.MAX_VALUE; unlike the heart-rate and power zones, no ordering
     * repair is applied.
     */
    @NonNull
    public synchronized ZoneTracker.ZoneDef[] getUserSpdZones() {
        float ceil1 = (Float) getUserValue(StdCfgType.SPD_ZONE_1_CEIL);
        float ceil2 = (Float) getUserValue(StdCfgType.SPD_ZONE_2_CEIL);
        float ceil3 = (Float) getUserValue(StdCfgType.SPD_ZONE_3_CEIL);
        float ceil4 = (Float) getUserValue(StdCfgType.SPD_ZONE_4_CEIL);

        return new ZoneTracker.ZoneDef[]{
                new ZoneTracker.ZoneDef(0, ceil1),
                new ZoneTracker.ZoneDef(ceil1, ceil2),
                new ZoneTracker.ZoneDef(ceil2, ceil3),
                new ZoneTracker.ZoneDef(ceil3, ceil4),
                new ZoneTracker.ZoneDef(ceil4, Float.MAX_VALUE)
        };
    }

    @NonNull
    public synchronized StdZoneHeartrate[] getUserStdHeartrateZones() {
        // The zone definitions are rebuilt from storage on every call, so the result always
        // reflects the current settings.
        return StdZoneHeartrate.fromZoneDefs(getUserHrZoneDefs());
    }

    @NonNull
    public synchronized StdZonePower[] getUserStdPowerZones() {
        return StdZonePower.fromZoneDefs(getUserPwrZoneDefs());
    }

    /**
     * This default also feeds the burn and burst rates, which initDefault computes from resting
     * and maximum heart rate.
     */
    protected static final int DEFAULT_HR_RESTING = 60;

    @Override
    public synchronized int getUserHrResting() {
        return (Integer) getUserValue(StdCfgType.HR_RESTING);
    }

    public synchronized boolean setUserHrResting(int hrResting) {
        return setUserValue(StdCfgType.HR_RESTING, hrResting, null);
    }

    @Override
    public synchronized int getUserHrMax() {
        return (Integer) getUserValue(StdCfgType.HR_MAX);
    }

    /**
     * Changing the maximum does not refresh the stored zone ceilings or the burn and burst rates;
     * those follow it only when they are first defaulted, or after a reset method removes them and
     * recomputes them.
     */
    public synchronized boolean setUserHrMax(int hrMax) {
        return setUserValue(StdCfgType.HR_MAX, hrMax, null);
    }

    @Override
    public synchronized int getUserHrBurn() {
        return (Integer) getUserValue(StdCfgType.HR_BURN_RATE);
    }

    public synchronized boolean setUserHrBurn(int hrBurn) {
        return setUserValue(StdCfgType.HR_BURN_RATE, hrBurn, null);
    }

    @Override
    public synchronized int getUserHrBurst() {
        return (Integer) getUserValue(StdCfgType.HR_BURST_RATE);
    }

    public synchronized boolean setUserHrBurst(int hrBurst) {
        return setUserValue(StdCfgType.HR_BURST_RATE, hrBurst, null);
    }

    /**
     * Removes both stored rates so that the next read recomputes them from the current resting and
     * maximum heart rates; each removal notifies listeners.
     */
    public void resetHrZonesBurnBurst() {
        removeUserValue(StdCfgType.HR_BURN_RATE);
        removeUserValue(StdCfgType.HR_BURST_RATE);
    }

    protected static final int DEFAULT_LIFESTYLE = 1;

    @Override
    public synchronized int getUserLifestyle() {
        return (Integer) getUserValue(StdCfgType.LIFESTYLE);
    }

    public synchronized boolean setUserLifestyle(int lifestyle) {
        return setUserValue(StdCfgType.LIFESTYLE, lifestyle, null);
    }

    /**
     * Weight is stored in hectograms, so initDefault writes this default as 750.
     */
    protected static final int DEFAULT_WEIGHT_KG = 75;

    @Override
    @NonNull
    public synchronized Weight getUserWeight() {
        // WEIGHT_HG holds tenths of a kilogram, so a stored 750 reads as 75 kg.
        return Weight.fromHg((Integer) getUserValue(StdCfgType.WEIGHT_HG));
    }

    public synchronized void setUserWeight(@NonNull Weight weight) {
        // The (int) cast truncates, so 70.56 kg (705.6 hg) is stored as 705 hg, which reads back
        // as 70.5 kg.
        setUserValue(StdCfgType.WEIGHT_HG, (int) weight.asHg(), null);
    }

    protected static final int DEFAULT_HEIGHT_CM = 180;

    @Override
    @NonNull
    public synchronized Distance getUserHeight() {
        return Distance.fromCm(getUserHeightCm());
    }

    public synchronized int getUserHeightCm() {
        return (Integer) getUserValue(StdCfgType.HEIGHT_CM);
    }

    public synchronized void setUserHeight(@NonNull Distance height) {
        setUserValue(StdCfgType.HEIGHT_CM, (int) height.asCm(), null);
    }

    protected static final boolean DEFAULT_MALE = true;

    @Override
    public synchronized boolean isUserMale() {
        return (Boolean) getUserValue(StdCfgType.MALE);
    }

    public synchronized void setUserMale(boolean male) {
        setUserValue(StdCfgType.MALE, male, null);
    }

    /**
     * The default power zone ceilings match what resetUserPowerZonesFromFtp computes for an FTP of
     * 200.
     */
    protected static final int DEFAULT_POWER_FTP = 200;

    @Override
    public synchronized int getUserFtp() {
        return (Integer) getUserValue(StdCfgType.POWER_FTP);
    }

    /**
     * Does not touch the power zone ceilings; resetUserPowerZonesFromFtp has to be called to
     * recompute them from the new FTP.
     */
    public synchronized void setUserFtp(int ftp) {
        setUserValue(StdCfgType.POWER_FTP, ftp, null);
    }

    /**
     * Seven ceilings, one for each PWR_ZONE_n_CEIL type, which is enough for the largest allowed
     * count of eight zones.
     */
    @NonNull
    protected static final int[] DEFAULT_PWR_ZONE_CEILS_WATTS = new int[]{112, 152, 182, 212, 242, 262, 282};

    protected static final int DEFAULT_PWR_ZONE_COUNT = 6;

    public synchronized int getUserPwrZoneCount() {
        return (Integer) getUserValue(StdCfgType.PWR_ZONE_COUNT);
    }

    /**
     * Must be 6, 7, or 8
     */
    public synchronized void setUserPwrZoneCount(int zoneCount) {
        // An invalid count is reported and nothing is stored, so the previous count stays in
        // effect.
        if (!isValidPwrZoneCount(zoneCount)) {
            Logger.assert_("Invalid zoneCount " + zoneCount);
            return;
        }
        setUserValue(StdCfgType.PWR_ZONE_COUNT, zoneCount, null);
    }

    public static boolean isValidPwrZoneCount(int zoneCount) {
        return zoneCount == 6 || zoneCount == 7 || zoneCount == 8;
    }

    @NonNull
    protected static final float[] DEFAULT_SPD_ZONE_CEILS_MPS = new float[]{5.0f, 10.0f, 15.0f, 20.0f};

    @NonNull
    protected static final Locale DEFAULT_LANGUAGE = Locale.US;

    public synchronized boolean isUserMetric_Elevation() {
        return (boolean) getUserValue(StdCfgType.METRIC_ELEVATION);
    }

    public synchronized void setUserMetric_Elevation(boolean metric) {
        setUserValue(StdCfgType.METRIC_ELEVATION, metric, null);
    }

    /**
     * One default is shared by all four unit flags, so every unit setting starts out non-metric.
     */
    protected static final boolean DEFAULT_METRIC = false;

    @Override
    public synchronized boolean isUserMetric_SpeedDistance() {
        return (boolean) getUserValue(StdCfgType.METRIC_SPEED_DISTANCE);
    }

    public synchronized void setUserMetric_SpeedDistance(boolean metric) {
        setUserValue(StdCfgType.METRIC_SPEED_DISTANCE, metric, null);
    }

    @Override
    public synchronized boolean isUserMetric_Temperature() {
        return (boolean) getUserValue(StdCfgType.METRIC_TEMPERATURE);
    }

    public synchronized void setUserMetric_Temperature(boolean metric) {
        setUserValue(StdCfgType.METRIC_TEMPERATURE, metric, null);
    }

    public synchronized boolean isUserMetric_Weight() {
        return (boolean) getUserValue(StdCfgType.METRIC_WEIGHT);
    }

    public synchronized void setUserMetric_Weight(boolean metric) {
        setUserValue(StdCfgType.METRIC_WEIGHT, metric, null);
    }

    @NonNull
    public synchronized String getUserFirstName() {
        // The name defaults to the empty string, which getUserDisplayName treats as missing.
        return (String) getUserValue(StdCfgType.FIRST_NAME);
    }

    public synchronized boolean setUserFirstName(@NonNull String firstName) {
        return setUserValue(StdCfgType.FIRST_NAME, firstName, null);
    }

    @NonNull
    public synchronized String getUserLastName() {
        return (String) getUserValue(StdCfgType.LAST_NAME);
    }

    public synchronized boolean setUserLastName(@NonNull String lastName) {
        return setUserValue(StdCfgType.LAST_NAME, lastName, null);
    }

    @NonNull
    public synchronized String getUserEmail() {
        return (String) getUserValue(StdCfgType.EMAIL);
    }

    public synchronized void setUserEmail(@NonNull String email) {
        setUserValue(StdCfgType.EMAIL, email, null);
    }

    @NonNull
    protected static final StdUserProfile DEFAULT_USER_PROFILE = StdUserProfile.STD;

    @NonNull
    public synchronized StdUserProfile getUserProfile() {
        return (StdUserProfile) getUserValue(StdCfgType.USER_PROFILE);
    }

    public synchronized boolean setUserProfile(@NonNull StdUserProfile stdUserProfile) {
        return setUserValue(StdCfgType.USER_PROFILE, stdUserProfile, null);
    }

    @NonNull
    protected static final StdAutoLapCfg DEFAULT_AUTO_LAP_CFG = StdAutoLapCfg.OFF;

    /**
     * Default auto-pause speed for bike workouts.
     */
    public static final float DEFAULT_AUTO_PAUSE_SPEED_BIKE_MPS = (float) Speed.kph_to_mps(3);

    /**
     * Default auto-pause speed for all other workouts.
     */
    public static final float DEFAULT_AUTO_PAUSE_SPEED_MPS = (float) Speed.kph_to_mps(2);

    /**
     * Picks the bike default (3 km/h, about 0.83 m/s) when the profile's workout type is a bike
     * type, and 2 km/h (about 0.56 m/s) otherwise. The workout type is read through
     * getAppWorkoutType, which writes a default WORKOUT_TYPE if one is missing.
     */
    public synchronized float getDefaultAutoPauseSpeed(@Nullable String appToken,
                                                       int profileId) {
        if (CruxWorkoutType.isBike(getAppWorkoutType(appToken, profileId))) {
            return DEFAULT_AUTO_PAUSE_SPEED_BIKE_MPS;
        } else {
            return DEFAULT_AUTO_PAUSE_SPEED_MPS;
        }
    }

    /**
     * Returned when a stored front gear blob fails to decode, and encoded by initDefault as the
     * first stored front value.
     */
    @NonNull
    protected static final StdBikeGearCfg DEFAULT_FRONT_GEAR = StdBikeGearCfg.createDefault(true, 0);

    @NonNull
    protected static final StdBikeGearCfg DEFAULT_REAR_GEAR = StdBikeGearCfg.createDefault(false, 0);

    /**
     * Used only to seed DOB as 365 × 25 days before the first read; leap days are not counted, so
     * the seeded date falls a few days short of exactly 25 calendar years back.
     */
    protected static final int DEFAULT_AGE_YRS = 25;

    @Override
    @NonNull
    public synchronized TimeInstant getUserDob() {
        return (TimeInstant) getUserValue(StdCfgType.DOB);
    }

    public synchronized void setUserDob(@NonNull TimeInstant dob) {
        // Stores the previous midnight of dob rather than dob itself, so getUserDob always returns
        // that normalized instant.
        TimeInstant jDob = dob.getPreviousMidnight();
        setUserValue(StdCfgType.DOB, jDob, null);
    }

    @NonNull
    public String getUserTimeFormat() {
        // The default is the localized pattern of the device's time format, captured at the first
        // read; later changes to the device setting are not picked up once a value is stored.
        return (String) getUserValue(StdCfgType.TIME_FMT);
    }

    public synchronized void setUserTimeFormat(@NonNull String timeFormat) {
        setUserValue(StdCfgType.TIME_FMT, timeFormat, null);
    }

    public synchronized int getUserLogLevel() {
        return (Integer) getUserValue(StdCfgType.LOG_LEVEL);
    }

    public synchronized boolean setUserLogLevel(int logLevel) {
        return setUserValue(StdCfgType.LOG_LEVEL, logLevel, null);
    }

    /**
     * Defaults to Calendar.MONDAY.
     */
    public synchronized int getUserFirstDayOfWeek() {
        return (Integer) getUserValue(StdCfgType.FIRST_DAY_OF_WEEK);
    }

    public synchronized void setUserFirstDayOfWeek(int dayOfWeek) {
        setUserValue(StdCfgType.FIRST_DAY_OF_WEEK, dayOfWeek, null);
    }
    
    @NonNull
    public synchronized String getUserAvatarPath() {
        return (String) getUserValue(StdCfgType.AVATAR_PATH);
    }

    public synchronized void setUserAvatarPath(@NonNull String avatar) {
        setUserValue(StdCfgType.AVATAR_PATH, avatar, null);
    }

    public synchronized void setUserAutoPostLtLinkToFacebook(boolean enabled) {
        setUserValue(StdCfgType.AUTO_POST_LT_URL_TO_FACEBOOK, enabled, null);
    }

    public synchronized boolean isUserAutoPostLtLinkToFacebook() {
        return (Boolean) getUserValue(StdCfgType.AUTO_POST_LT_URL_TO_FACEBOOK);
    }

    public synchronized void setUserAutoPostLtLinkToTwitter(boolean enabled) {
        setUserValue(StdCfgType.AUTO_POST_LT_URL_TO_TWITTER, enabled, null);
    }

    public synchronized boolean isUserAutoPostLtLinkToTwitter() {
        return (Boolean) getUserValue(StdCfgType.AUTO_POST_LT_URL_TO_TWITTER);
    }

    @NonNull
    public synchronized Set<String> getUserAutoPostLtLinkEmails() {
        //noinspection unchecked
        Set<String> emails = (Set<String>) getUserValue(StdCfgType.AUTO_POST_LT_URL_TO_EMAILS);
        // Empty strings are removed from the set before it is returned.
        emails.remove("");
        return emails;
    }

    public synchronized void setUserAutoPostLtLinkEmails(@NonNull Set<String> emails) {
        setUserValue(StdCfgType.AUTO_POST_LT_URL_TO_EMAILS, emails, null);
    }

    public synchronized boolean isUserLiveTrackEnabled() {
        // Reads the same key as getUserValue would, because MASTER_PROFILE_ID equals
        // DEFAULT_PROFILE_ID.
        return (Boolean) getValue(null, MASTER_PROFILE_ID, StdCfgType.LIVE_TRACKING_ENABLED);
    }

    public synchronized void setUserLiveTrackEnabled(boolean enabled) {
        setUserValue(StdCfgType.LIVE_TRACKING_ENABLED, enabled, null);
    }

    public synchronized boolean isUserLiveTrackShowOnMap() {
        return (Boolean) getUserValue(StdCfgType.LIVE_TRACK_SHOW_ON_MAP);
    }

    public synchronized void setUserLiveTrackShowOnMap(boolean enabled) {
        setUserValue(StdCfgType.LIVE_TRACK_SHOW_ON_MAP, enabled, null);
    }

    /**
     * True if either the stored flag is set or a config file whose name is built from TAG exists,
     * as getValue checks; storing false does not turn this off while that file is present.
     */
    public boolean isUserTodaysPlanSky() {
        return (Boolean) getUserValue(StdCfgType.TODAYS_PLAN_SKY_PERMITTED);
    }

    public boolean setUserTodaysPlanSkyPermitted(boolean permitted) {
        // Revoking permission also calls deauthorize on a newly created client. The returned flag
        // reports only whether the preference write succeeded, not the outcome of deauthorize.
        boolean saved = setUserValue(StdCfgType.TODAYS_PLAN_SKY_PERMITTED, permitted, null);
        if (!permitted) {
            L.d("setUserTodaysPlanSkyPermitted deauthorize");

            TodaysPlanSkyClient todaysPlanSkyClient = new TodaysPlanSkyClient(getContext());
            todaysPlanSkyClient.deauthorize();
        }

        return saved;
    }

    @NonNull
    public String getUserReleaseChannel() {
        return (String) getUserValue(StdCfgType.USER_RELEASE_CHANNEL);
    }

    public boolean setUserReleaseChannel(@NonNull String releaseChannel) {
        return setUserValue(StdCfgType.USER_RELEASE_CHANNEL, releaseChannel, null);
    }

    public boolean isUserWahooCloudStagingPermitted() {
        return (Boolean) getUserValue(StdCfgType.WAHOOCLOUD_STAGING_PERMITTED);
    }

    /**
     * Builds two zones from the burn and burst rates: burn - 10 to burn + 5, and burst - 5 upward.
     * With resting 60 and max 195, burn is 154 and burst is 184, giving 144–159 and 179 up to
     * Integer.MAX_VALUE.
     */
    @Override
    @NonNull
    public synchronized ZoneTracker.ZoneDef[] getUserBbZoneDefs() {
        int hrBurn = getUserHrBurn();
        int hrBurst = getUserHrBurst();
        ZoneTracker.ZoneDef z1 = new ZoneTracker.ZoneDef(hrBurn - 10, hrBurn + 5);
        ZoneTracker.ZoneDef z2 = new ZoneTracker.ZoneDef(hrBurst - 5, Integer.MAX_VALUE);
        return new ZoneTracker.ZoneDef[]{z1, z2};
    }

    /**
     * Recomputes the four zone ceilings as 65, 75, 85 and 95 percent of the current maximum,
     * truncated, so a max of 195 gives 126, 146, 165 and 185. All keys are removed before any is
     * rewritten, and listeners are notified only after all four are rewritten. The update-time
     * keys are left unchanged.
     */
    public synchronized void resetHrZonesFromMax() {
        L.d("resetHrZonesFromMax");

        StdCfgType[] hrzTypes = new StdCfgType[]{
                StdCfgType.HR_ZONE_1_CEIL,
                StdCfgType.HR_ZONE_2_CEIL,
                StdCfgType.HR_ZONE_3_CEIL,
                StdCfgType.HR_ZONE_4_CEIL,
        };

        Prefs prefs = getPrefs(null);

        // Remove all HR zones
        for (StdCfgType hrzType : hrzTypes) {
            prefs.remove(hrzType.getKey(DEFAULT_PROFILE_ID));
        }

        // Recalc all HR zones
        for (StdCfgType hrzType : hrzTypes) {
            initDefault(prefs, null, DEFAULT_PROFILE_ID, hrzType);
        }

        // Notify clients
        for (StdCfgType hrzType : hrzTypes) {
            onStdCfgChanged(null, DEFAULT_PROFILE_ID, hrzType, null);
        }
    }

    public synchronized void resetHrMaxFromAge() {
        L.d("resetHrMaxFromAge");

        int age = getUserAgeYears();
        // Uses 220 minus the age in years, so 35 years gives 185; the zones and the burn and burst
        // rates are not refreshed.
        setUserHrMax(220 - age);
    }

    public synchronized void resetUserBbZonesFromRestMax() {
        L.d("resetUserBbZonesFromRestMax");

        // Removing the values is enough, because the next read recomputes them: burn is (max -
        // resting) × 0.7 + resting and burst uses 0.92 instead.
        removeUserValue(StdCfgType.HR_BURN_RATE);
        removeUserValue(StdCfgType.HR_BURST_RATE);
    }

    /**
     * HR_MAX and HR_RESTING come first in the array, so they are re-defaulted (220 minus age, and
     * 60) before the zone ceilings read the new maximum. The burn and burst rates are not in the
     * list and keep their stored values.
     */
    public synchronized void resetUserHrFromAge() {
        L.d("resetUserHrFromAge");

        StdCfgType[] userTypes = new StdCfgType[]{
                StdCfgType.HR_MAX,
                StdCfgType.HR_RESTING,
                StdCfgType.HR_ZONE_1_CEIL,
                StdCfgType.HR_ZONE_2_CEIL,
                StdCfgType.HR_ZONE_3_CEIL,
                StdCfgType.HR_ZONE_4_CEIL,
        };

        Prefs prefs = getPrefs(null);

        // Remove all user
        for (StdCfgType userType : userTypes) {
            prefs.remove(userType.getKey(DEFAULT_PROFILE_ID));
        }

        // Recalc all user
        for (StdCfgType userType : userTypes) {
            initDefault(prefs, null, DEFAULT_PROFILE_ID, userType);
        }

        // Notify clients
        for (StdCfgType userType : userTypes) {
            onStdCfgChanged(null, DEFAULT_PROFILE_ID, userType, null);
        }
    }

    /**
     * Ceilings 1 to 5 are 56, 76, 91, 106 and 121 percent of FTP, rounded, and ceilings 6 and 7
     * each add 20; an FTP of 200 gives 112, 152, 182, 212, 242, 262 and 282, which are the stored
     * defaults. The zone count is not changed.
     */
    public synchronized void resetUserPowerZonesFromFtp() {
        // Recalc FTP zones
        float ftp = getUserFtp();
        int z1ceil = Math.round(0.56f * ftp);
        int z2ceil = Math.round(0.76f * ftp);
        int z3ceil = Math.round(0.91f * ftp);
        int z4ceil = Math.round(1.06f * ftp);
        int z5ceil = Math.round(1.21f * ftp);
        int z6ceil = z5ceil + 20;
        int z7ceil = z6ceil + 20;

        // One timestamp is shared by all seven writes, so they record the same update time; each
        // write still sends its own notification.
        long now = TimeInstant.nowMs();

        setUserValue(StdCfgType.PWR_ZONE_1_CEIL, z1ceil, now);
        setUserValue(StdCfgType.PWR_ZONE_2_CEIL, z2ceil, now);
        setUserValue(StdCfgType.PWR_ZONE_3_CEIL, z3ceil, now);
        setUserValue(StdCfgType.PWR_ZONE_4_CEIL, z4ceil, now);

        setUserValue(StdCfgType.PWR_ZONE_5_CEIL, z5ceil, now);
        setUserValue(StdCfgType.PWR_ZONE_6_CEIL, z6ceil, now);
        setUserValue(StdCfgType.PWR_ZONE_7_CEIL, z7ceil, now);
    }

    /**
     * Snapshot of the current user settings for a workout session.
     */
    @NonNull
    public synchronized StdSessionWorkout.Parent getStdSessionWorkoutParent() {
        isUserTodaysPlanSky();
        // Every value is read here while the manager lock is held, so the captured values come
        // from one moment with respect to other synchronized writers.
        final int ftp = getUserFtp();
        final boolean includeZerosInAvgCadence = isAppIncludeZerosInAvgCadence(null);
        final boolean includeZerosInAvgPower = isAppIncludeZerosInAvgPower(null);
        final ZoneTracker.ZoneDef[] hrZoneDefs = getUserHrZoneDefs();
        final ZoneTracker.ZoneDef[] bbZoneDefs = getUserBbZoneDefs();
        final ZoneTracker.ZoneDef[] pwrZoneDefs = getUserPwrZoneDefs();
        final int hrMaxBpm = getUserHrMax();
        final int ageYears = getUserAgeYears();
        final Distance height = getUserHeight();
        final Weight weight = getUserWeight();
        final int lifestyle = getUserLifestyle();
        final boolean male = isUserMale();

        // Only getContext reaches back into the manager; every other method returns a value
        // captured above and does not change when the settings do.
        return new StdSessionWorkout.Parent() {
            @Override
            public double getAgeYears() {
                return ageYears;
            }

            @Override
            @NonNull
            public ZoneTracker.ZoneDef[] getBbZoneDefs() {
                return bbZoneDefs;
            }

            @Override
            @NonNull
            public Context getContext() {
                return StdCfgManager.this.getContext();
            }

            @Override
            public int getFtp() {
                return ftp;
            }

            @Override
            @NonNull
            public Distance getHeight() {
                return height;
            }

            @Override
            public int getHrMaxBpm() {
                return hrMaxBpm;
            }

            @Override
            @NonNull
            public ZoneTracker.ZoneDef[] getHrZoneDefs() {
                return hrZoneDefs;
            }

            @Override
            public int getLifestyle() {
                return lifestyle;
            }

            @Override
            @NonNull
            public ZoneTracker.ZoneDef[] getPwrZoneDefs() {
                return pwrZoneDefs;
            }

            @Override
            @NonNull
            public Weight getWeight() {
                return weight;
            }

            @Override
            public boolean isIncludeZerosInAvgCadence() {
                return includeZerosInAvgCadence;
            }

            @Override
            public boolean isIncludeZerosInAvgPower() {
                return includeZerosInAvgPower;
            }

            @Override
            public boolean isMale() {
                return male;
            }
        };
    }

    // ===============================================================================================
    // USER PREFS ACCESS
    // ===============================================================================================

    @NonNull
    public synchronized Object getUserValue(@NonNull StdCfgType stdCfgType) {
        // User settings are read from the local store under DEFAULT_PROFILE_ID, unless
        // getAppTokenOverride redirects reads of that type to another store.
        return getValue(null, DEFAULT_PROFILE_ID, stdCfgType);
    }

    public synchronized boolean setUserValue(@NonNull StdCfgType stdCfgType,
                                             @NonNull Object value,
                                             @Nullable Long updateTimeMs) {
        // Writes always go to the local store, even for types whose reads getAppTokenOverride
        // redirects.
        return setValue(null, DEFAULT_PROFILE_ID, stdCfgType, value, updateTimeMs, null);
    }

    /**
     * Resolves the store (applying getAppTokenOverride only when appToken is null) and the profile
     * (null means the selected one), writes a default through initDefault if the key is missing,
     * then reads the key in the form that type uses. The caller must cast the returned Object to
     * the type this switch produces; a wrong cast throws ClassCastException at the call site.
     */
    @NonNull
    public synchronized Object getValue(@Nullable String appToken,
                                        @Nullable Integer profileId,
                                        @NonNull StdCfgType stdCfgType) {
        if (appToken == null) {
            // Check to see if this setting should be overridden
            String appTokenOverride = getAppTokenOverride(stdCfgType);
            if (appTokenOverride != null) {
                appToken = appTokenOverride;
            }
        }

        Prefs prefs = getPrefs(appToken);

        Integer uProfileId;
        if (profileId == null) {
            // When an override replaced the token, the selected profile is looked up in the
            // override store as well.
            uProfileId = getAppProfileId(appToken);
        } else {
            uProfileId = profileId;
        }

        String key = stdCfgType.getKey(uProfileId);
        // The first read of a missing key stores a concrete value. Some of these values are
        // computed from other settings (HR zones from HR max, and HR max from DOB), and those
        // dependencies are initialized in turn through the same path.
        if (!prefs.contains(key)) {
            initDefault(prefs, appToken, uProfileId, stdCfgType);
        }

        switch (stdCfgType) {

            case DOB:
                // DOB is stored as epoch milliseconds.
                return TimeInstant.fromMs(prefs.getLong(key, 0));
            case POWER_FTP:
            case HEIGHT_CM:
            case HR_BURN_RATE:
            case HR_BURST_RATE:
            case HR_MAX:
            case HR_RESTING:
            case HR_ZONE_1_CEIL:
            case HR_ZONE_2_CEIL:
            case HR_ZONE_3_CEIL:
            case HR_ZONE_4_CEIL:
            case LIFESTYLE:
            case PWR_ZONE_COUNT:
            case PWR_ZONE_1_CEIL:
            case PWR_ZONE_2_CEIL:
            case PWR_ZONE_3_CEIL:
            case PWR_ZONE_4_CEIL:
            case PWR_ZONE_5_CEIL:
            case PWR_ZONE_6_CEIL:
            case PWR_ZONE_7_CEIL:
            case WEIGHT_HG:
            case FIRST_DAY_OF_WEEK:
            case TARGET_DAILY_STEPS:
            case TARGET_DAILY_DISTANCE:
            case TARGET_DAILY_CALORIES:
            case TARGET_WEEKLY_STEPS:
            case TARGET_WEEKLY_DISTANCE:
            case TARGET_WEEKLY_CALORIES:
            case TARGET_WEEKLY_ACTIVE_TIME:
            case LOG_LEVEL:
            case PROFILE_ID_NEXT:
            case APP_PROFILE:
            case AUTO_LAP_DIST:
            case AUTO_LAP_TIME:
            case GPS_OVERRIDE:
                // The fallback of 0 is used only if initDefault wrote nothing; every type in this
                // group has an initDefault case.
                return prefs.getInt(key, 0);
            case SPD_ZONE_1_CEIL:
            case SPD_ZONE_2_CEIL:
            case SPD_ZONE_3_CEIL:
            case SPD_ZONE_4_CEIL:
            case AUTO_PAUSE_SPEED:
                return prefs.getFloat(key, 0);
            case TIME_FMT:
            case EMAIL:
            case FIRST_NAME:
            case LAST_NAME:
            case AVATAR_PATH:
            case PROFILE_NAME:
                return prefs.getString(key, "");
            case AUTO_UPLOAD_MASK:
                // If the key holds no mask, the full default mask is returned.
                return prefs.getByteArray(key, DEFAULT_AUTO_UPLOAD_MASK);
            case MALE:
            case METRIC_SPEED_DISTANCE:
            case METRIC_ELEVATION:
            case METRIC_TEMPERATURE:
            case METRIC_WEIGHT:
            case WAHOOCLOUD_STAGING_PERMITTED:
            case AUTO_POST_LT_URL_TO_FACEBOOK:
            case AUTO_POST_LT_URL_TO_TWITTER:
            case LIVE_TRACKING_ENABLED:
            case LIVE_TRACK_SHOW_ON_MAP:
            case INCLUDE_ZERO_IN_AVG_CADENCE:
            case INCLUDE_ZERO_IN_AVG_POWER:
            case PLAN_AUTO_LAP_ON_INTERVAL:
            case AUTO_UPLOAD_ENABLED:
                return prefs.getBoolean(key, false);
            case TODAYS_PLAN_SKY_PERMITTED:
                // The stored flag is OR-ed with whether a config file named from TAG exists, so
                // the file alone turns this on.
                return prefs.getBoolean(key, false) || StdFileManager.isSdCfgFileExists("cfg_" + TAG + "_TodaysPlanSky");
            case AUTO_POST_LT_URL_TO_EMAILS:
                // initDefault has no case for this type, so an unset key goes straight to
                // getStringSet.
                return prefs.getStringSet(key);
            case DOUBLE_TAP_ACTION: {
                int code = prefs.getInt(key, -1);
                StdDoubleTapAction stdDoubleTapAction = StdDoubleTapAction.fromCode(code);
                if (stdDoubleTapAction != null) {
                    return stdDoubleTapAction;
                } else {
                    L.e("getValue", stdCfgType, "invalid code", code);
                    return StdDoubleTapAction.NONE;
                }
            }
            // Any stored int other than -1 is returned as the workout type without further
            // validation.
            case WORKOUT_TYPE: {
                int code = prefs.getInt(key, -1);
                if (code != -1) {
                    return code;
                } else {
                    L.e("getValue", stdCfgType, "invalid code", code);
                    return DEFAULT_WORKOUT_TYPE;
                }
            }
            case AUTO_LAP_CFG: {
                int code = prefs.getInt(key, -1);
                StdAutoLapCfg stdAutoLapCfg = StdAutoLapCfg.fromCode(code);
                if (stdAutoLapCfg != null) {
                    return stdAutoLapCfg;
                } else {
                    L.e("getValue", stdCfgType, "invalid code", code);
                    return DEFAULT_AUTO_LAP_CFG;
                }
            }
            case USER_PROFILE: {
                int code = prefs.getInt(key, -1);
                StdUserProfile stdUserProfile = StdUserProfile.fromCode(code);
                if (stdUserProfile != null) {
                    return stdUserProfile;
                } else {
                    L.e("getValue", stdCfgType, "invalid code", code);
                    return DEFAULT_USER_PROFILE;
                }
            }
            case USER_RELEASE_CHANNEL:
                return prefs.getString(key, "");
            case PROFILE_IDS: {
                List<Integer> integerList = prefs.getIntegerListNonNull(key);
                // Moves the master id to the end of the list: stored [65535, 3] reads as [3,
                // 65535], and stored [3] also reads as [3, 65535].
                integerList.remove((Integer) DEFAULT_PROFILE_ID);
                integerList.add(DEFAULT_PROFILE_ID); // Add default to end of the list
                return integerList;
            }
            case PROFILE_ID: {
                // The fallback is DEFAULT_PROFILE_ID, the same value initDefault stores when the
                // key is missing.
                return prefs.getInt(key, DEFAULT_PROFILE_ID);
            }
            default:
                // Reached only by a StdCfgType that has no case in this switch.
                throw new AssertionError(key);
        }
    }

    /**
     * @param appToken when null local storage is assumed.
     * @param profileId a profile ID or {@link #DEFAULT_PROFILE_ID}
     * @param updateTimeMs the update time to store, or null for the current time
     */
    public synchronized boolean setValue(@Nullable String appToken,
                                         int profileId,
                                         @NonNull StdCfgType stdCfgType,
                                         @NonNull Object value,
                                         @Nullable Long updateTimeMs,
                                         @Nullable String intentTag) {
        // Switches on the type to the matching Prefs put and casts value to the type that case
        // expects. A mismatched value, such as an Integer passed for a float setting, throws
        // inside the try and is logged, and false is returned with nothing stored. Listeners are
        // notified only when the put reports success, and intentTag is passed through to
        // Listener.onCfgChanged.
        boolean saved = false;

        Prefs prefs = getPrefs(appToken);

        L.d("setValue", appToken, profileId, stdCfgType, ToString.obj(value));

        try {
            String key = stdCfgType.getKey(profileId);

            switch (stdCfgType) {
                case DOB:
                    saved = prefs.putLong(key, ((TimeInstant) value).asMs());
                    break;
                case POWER_FTP:
                case HEIGHT_CM:
                case HR_BURN_RATE:
                case HR_BURST_RATE:
                case HR_MAX:
                case HR_RESTING:
                case LIFESTYLE:
                case PWR_ZONE_COUNT:
                case WEIGHT_HG:
                case FIRST_DAY_OF_WEEK:
                case TARGET_DAILY_STEPS:
                case TARGET_DAILY_DISTANCE:
                case TARGET_DAILY_CALORIES:
                case TARGET_WEEKLY_STEPS:
                case TARGET_WEEKLY_DISTANCE:
                case TARGET_WEEKLY_CALORIES:
                case TARGET_WEEKLY_ACTIVE_TIME:
                case PROFILE_ID:
                case PROFILE_ID_NEXT:
                case APP_PROFILE:
                case AUTO_LAP_DIST:
                case AUTO_LAP_TIME:
                case GPS_OVERRIDE:
                    saved = prefs.putInt(key, (Integer) value);
                    break;
                case HR_ZONE_1_CEIL:
                case HR_ZONE_2_CEIL:
                case HR_ZONE_3_CEIL:
                case HR_ZONE_4_CEIL:
                    saved = prefs.putInt(key, (Integer) value);
                    break;
                case PWR_ZONE_1_CEIL:
                case PWR_ZONE_2_CEIL:
                case PWR_ZONE_3_CEIL:
                case PWR_ZONE_4_CEIL:
                case PWR_ZONE_5_CEIL:
                case PWR_ZONE_6_CEIL:
                case PWR_ZONE_7_CEIL:
                    saved = prefs.putInt(key, (Integer) value);
                    break;
                case SPD_ZONE_1_CEIL:
                case SPD_ZONE_2_CEIL:
                case SPD_ZONE_3_CEIL:
                case SPD_ZONE_4_CEIL:
                case AUTO_PAUSE_SPEED:
                    // These types must be passed as Float; an Integer or a Double fails this cast.
                    saved = prefs.putFloat(key, (Float) value);
                    break;
                case TIME_FMT:
                case EMAIL:
                case FIRST_NAME:
                case LAST_NAME:
                case AVATAR_PATH:
                case USER_RELEASE_CHANNEL:
                case PROFILE_NAME:
                    saved = prefs.putString(key, (String) value);
                    break;
                case AUTO_UPLOAD_MASK:
                    saved = prefs.putByteArray(key, (byte[]) value);
                    break;
                case MALE:
                case METRIC_SPEED_DISTANCE:
                case METRIC_ELEVATION:
                case METRIC_TEMPERATURE:
                case METRIC_WEIGHT:
                case TODAYS_PLAN_SKY_PERMITTED:
                case WAHOOCLOUD_STAGING_PERMITTED:
                case AUTO_POST_LT_URL_TO_FACEBOOK:
                case AUTO_POST_LT_URL_TO_TWITTER:
                case LIVE_TRACKING_ENABLED:
                case LIVE_TRACK_SHOW_ON_MAP:
                case INCLUDE_ZERO_IN_AVG_CADENCE:
                case INCLUDE_ZERO_IN_AVG_POWER:
                case PLAN_AUTO_LAP_ON_INTERVAL:
                case AUTO_UPLOAD_ENABLED:
                    saved = prefs.putBoolean(key, (Boolean) value);
                    break;
                case AUTO_POST_LT_URL_TO_EMAILS:
                    //noinspection unchecked
                    saved = prefs.putStringSet(key, (Set<String>) value);
                    break;
                case DOUBLE_TAP_ACTION:
                    // Enum-valued settings are stored as their int code, and getValue maps the
                    // code back with fromCode.
                    saved = prefs.putInt(key, ((StdDoubleTapAction) value).getCode());
                    break;
                case USER_PROFILE:
                    saved = prefs.putInt(key, ((StdUserProfile) value).getCode());
                    break;
                case LOG_LEVEL:
                    int logLevel = (Integer) value;
                    saved = prefs.putInt(key, logLevel);

                    // The new level is applied to the logger whether or not the put succeeded.
                    Logger.setLogLevel(logLevel);
                    break;
                case PROFILE_IDS:
                    //noinspection unchecked
                    saved = prefs.putIntegerList(key, (List<Integer>) value);
                    break;
                case WORKOUT_TYPE:
                    saved = prefs.putInt(key, (Integer) value);
                    break;
                case AUTO_LAP_CFG:
                    saved = prefs.putInt(key, ((StdAutoLapCfg) value).getCode());
                    break;
                default:
                    // Reached only by a type that has no case in this switch; nothing is stored.
                    saved = false;
                    break;
            }

            // The update time is written whether or not a case saved anything, as long as nothing
            // threw earlier. A caller-supplied time is stored as given (resetUserPowerZonesFromFtp
            // passes one shared instant), and null stamps the current time.
            if (updateTimeMs == null) {
                updateTimeMs = TimeInstant.nowMs();
            }

            prefs.putLong(stdCfgType.getUpdateTimeKey(profileId), updateTimeMs);

            if (saved) {
                onStdCfgChanged(appToken, profileId, stdCfgType, intentTag);
            }

        } catch (Exception e) {
            // Exceptions are swallowed. The caller sees false, or true if the failure happened
            // after a successful put, and in that case no notification is sent.
            L.d("setValue Exception", e);
            e.printStackTrace();
        }

        return saved;
    }

    /**
     * Writes only the update-time key of the local default profile; the value itself and the
     * listeners are untouched.
     */
    public void setUpdateTimeMs(@NonNull StdCfgType stdCfgType, long updateTimeMs) {
        setUpdateTimeMs(null, DEFAULT_PROFILE_ID, stdCfgType, updateTimeMs);
    }

    public void setUpdateTimeMs(@Nullable String appToken,
                                int profileId,
                                @NonNull StdCfgType stdCfgType,
                                long updateTimeMs) {
        String key = stdCfgType.getUpdateTimeKey(profileId);
        getPrefs(appToken).putLong(key, updateTimeMs);
    }

    public long getUpdateTimeMs(@NonNull StdCfgType stdCfgType) {
        return getUpdateTimeMs(null, DEFAULT_PROFILE_ID, stdCfgType);
    }

    /**
     * Returns -1 when no update time exists: it was never written, or removeValue or
     * removeAppProfile deleted it. Values created by initDefault also have no update time.
     */
    public long getUpdateTimeMs(@Nullable String appToken,
                                int profileId,
                                @NonNull StdCfgType stdCfgType) {
        String key = stdCfgType.getUpdateTimeKey(profileId);
        return getPrefs(appToken).getLong(key, -1);
    }

    /**
     * Reads only the local store, whichever store the sensor value was written to.
     */
    public long getUpdateTimeMs(@NonNull StdSensorCfgType stdSensorCfgType, int sensorId) {
        String key = stdSensorCfgType.getUpdateTimeKey(sensorId);
        return mLocalPrefs.getLong(key, -1);
    }

    /**
     * Follows the same missing-key-then-default pattern as the StdCfgType overload, but with no
     * token override and no profile resolution.
     */
    @NonNull
    public synchronized Object getValue(@Nullable String appToken,
                                        int sensorId,
                                        @NonNull StdSensorCfgType stdSensorCfgType) {
        String key = stdSensorCfgType.getKey(sensorId);
        Prefs prefs = getPrefs(appToken);
        if (!prefs.contains(key)) {
            initDefault(prefs, stdSensorCfgType, sensorId);
        }

        switch (stdSensorCfgType) {
            case WHEEL_CIRC_MM:
            case SENSOR_LOCATION:
                return prefs.getInt(key, 0);
            case CRANK_LENGTH_M:
                return prefs.getFloat(key, 0);
            case DISPLAY_NAME:
                return prefs.getString(key, "");
            case WHEEL_CIRC_AUTO_CAL:
                // The fallback of true matches the value initDefault stores.
                return prefs.getBoolean(key, true);
            case FRONT_GEAR_CFG: {
                // Gear configurations are stored as StdBikeGearCfg.encode() bytes; a decode that
                // returns null falls back to the front default.
                byte[] data = prefs.getByteArray(key);
                if (data != null) {
                    StdBikeGearCfg gearCfg = StdBikeGearCfg.decode(true, new Decoder(data));
                    return gearCfg == null ? DEFAULT_FRONT_GEAR : gearCfg;
                }
                return DEFAULT_REAR_GEAR;
            }
            case REAR_GEAR_CFG: {
                byte[] data = prefs.getByteArray(key);
                if (data != null) {
                    StdBikeGearCfg gearCfg = StdBikeGearCfg.decode(false, new Decoder(data));
                    return gearCfg == null ? DEFAULT_REAR_GEAR : gearCfg;
                }
                return DEFAULT_REAR_GEAR;
            }
            default:
                throw new AssertionError(key);
        }
    }

    /**
     * Works like the StdCfgType setValue: the value is cast per type, the update time is always
     * set to the current time, and a notification is sent only on a successful put. A wrong value
     * type is caught and logged, and false is returned.
     */
    public synchronized boolean setValue(@Nullable String appToken,
                                         int sensorId,
                                         @NonNull StdSensorCfgType stdSensorCfgType,
                                         @NonNull Object value) {
        boolean saved = false;

        L.d("setValue", sensorId, stdSensorCfgType, ToString.obj(value));

        Prefs prefs = getPrefs(appToken);

        try {
            String key = stdSensorCfgType.getKey(sensorId);

            switch (stdSensorCfgType) {
                case WHEEL_CIRC_MM:
                case SENSOR_LOCATION:
                    saved = prefs.putInt(key, (Integer) value);
                    break;
                case CRANK_LENGTH_M:
                    // Crank length must arrive as a Float, which is why setSensorCrankLength casts
                    // to float.
                    saved = prefs.putFloat(key, (Float) value);
                    break;
                case DISPLAY_NAME:
                    saved = prefs.putString(key, (String) value);
                    break;
                case WHEEL_CIRC_AUTO_CAL:
                    saved = prefs.putBoolean(key, (Boolean) value);
                    break;
                case FRONT_GEAR_CFG:
                    saved = prefs.putByteArray(key, ((StdBikeGearCfg) value).encode());
                    break;
                case REAR_GEAR_CFG:
                    saved = prefs.putByteArray(key, ((StdBikeGearCfg) value).encode());
                    break;
                default:
                    saved = false;
                    break;
            }

            prefs.putLong(stdSensorCfgType.getUpdateTimeKey(sensorId), TimeInstant.nowMs());

            if (saved) {
                onStdSensorCfgChanged(appToken, sensorId, stdSensorCfgType);
            }

        } catch (Exception e) {
            L.d("setValue Exception", e);
            e.printStackTrace();
        }

        return saved;
    }

    /**
     * Deletes the value and its update time. Listeners are notified only if a value key was
     * actually present, so removing a missing key is silent, and the next getValue writes a
     * default again.
     */
    public synchronized void removeValue(@Nullable String appToken,
                                         int profileId,
                                         @NonNull StdCfgType stdCfgType) {
        Log.v(TAG, "removeValue", appToken, profileId, stdCfgType);

        Prefs prefs = getPrefs(appToken);
        String key = stdCfgType.getKey(profileId);

        boolean removed = prefs.remove(key);
        String updateKey = stdCfgType.getUpdateTimeKey(profileId);
        prefs.remove(updateKey);

        if (removed) {
            onStdCfgChanged(appToken, profileId, stdCfgType, null);
        }
    }

    /**
     * Null selects mLocalPrefs. Any token gets its own store named TAG + "-" + token, created on
     * first use and cached in mRemotePrefs, so repeated calls for a token share one Prefs object.
     */
    @NonNull
    private Prefs getPrefs(@Nullable String appToken) {
        if (appToken == null) {   // local storage
            return mLocalPrefs;
        } else {
            Prefs remotePrefs = mRemotePrefs.get(appToken);
            if (remotePrefs == null) {
                remotePrefs = new Prefs(getContext(), TAG + "-" + appToken);
                mRemotePrefs.put(appToken, remotePrefs);
            }
            return remotePrefs;
        }
    }

    /**
     * Entries are added by getPrefs and never removed for the life of the manager.
     */
    @NonNull
    private final Map<String, Prefs> mRemotePrefs = new HashMap<>();

    /**
     * Writes the first value of a missing key without notifying listeners or recording an update
     * time. Several defaults read other settings through the public getters, and those getters
     * write their own defaults in turn, so the chain ends at constants such as DOB and HR_RESTING.
     * Types with no case here, such as AUTO_POST_LT_URL_TO_EMAILS, are left missing.
     */
    private void initDefault(@NonNull Prefs prefs,
                             @Nullable String appToken,
                             int profileId,
                             @NonNull StdCfgType stdCfgType) {
        String key = stdCfgType.getKey(profileId);
        switch (stdCfgType) {
            case DOB:
                // The date is 365 × 25 days before now, with leap days not counted.
                prefs.putLong(key, TimeInstant.now().subtract(TimePeriod.fromDays(365 * DEFAULT_AGE_YRS)).asMs());
                break;
            case POWER_FTP:
                prefs.putInt(key, DEFAULT_POWER_FTP);
                break;
            case HEIGHT_CM:
                prefs.putInt(key, DEFAULT_HEIGHT_CM);
                break;
            case HR_BURN_RATE: {
                int hrResting = getUserHrResting();
                // Computes (max - resting) × 0.7 + resting and truncates it: with max 195 and
                // resting 60 the result is 154.
                prefs.putInt(key, (int) ((getUserHrMax() - hrResting) * 0.7f + hrResting));
                break;
            }
            case HR_BURST_RATE: {
                int hrResting = getUserHrResting();
                // Uses the same formula with 0.92: max 195 and resting 60 give 184.
                prefs.putInt(key, (int) ((getUserHrMax() - hrResting) * 0.92f + hrResting));
                break;
            }
            case HR_MAX:
                // 220 minus age; the age comes from DOB, which is itself defaulted if it is
                // missing.
                prefs.putInt(key, 220 - getUserAgeYears());
                break;
            case HR_RESTING:
                prefs.putInt(key, DEFAULT_HR_RESTING);
                break;
            case HR_ZONE_1_CEIL:
                // Zone ceilings are 65, 75, 85 and 95 percent of the maximum, truncated: a max of
                // 195 gives 126, 146, 165 and 185.
                prefs.putInt(key, (int) (getUserHrMax() * 0.65));
                break;
            case HR_ZONE_2_CEIL:
                prefs.putInt(key, (int) (getUserHrMax() * 0.75));
                break;
            case HR_ZONE_3_CEIL:
                prefs.putInt(key, (int) (getUserHrMax() * 0.85));
                break;
            case HR_ZONE_4_CEIL:
                prefs.putInt(key, (int) (getUserHrMax() * 0.95));
                break;
            case LIFESTYLE:
                prefs.putInt(key, DEFAULT_LIFESTYLE);
                break;
            case PWR_ZONE_COUNT:
                prefs.putInt(key, DEFAULT_PWR_ZONE_COUNT);
                break;
            case PWR_ZONE_1_CEIL:
                prefs.putInt(key, DEFAULT_PWR_ZONE_CEILS_WATTS[0]);
                break;
            case PWR_ZONE_2_CEIL:
                prefs.putInt(key, DEFAULT_PWR_ZONE_CEILS_WATTS[1]);
                break;
            case PWR_ZONE_3_CEIL:
                prefs.putInt(key, DEFAULT_PWR_ZONE_CEILS_WATTS[2]);
                break;
            case PWR_ZONE_4_CEIL:
                prefs.putInt(key, DEFAULT_PWR_ZONE_CEILS_WATTS[3]);
                break;
            case PWR_ZONE_5_CEIL:
                prefs.putInt(key, DEFAULT_PWR_ZONE_CEILS_WATTS[4]);
                break;
            case PWR_ZONE_6_CEIL:
                prefs.putInt(key, DEFAULT_PWR_ZONE_CEILS_WATTS[5]);
                break;
            case PWR_ZONE_7_CEIL:
                prefs.putInt(key, DEFAULT_PWR_ZONE_CEILS_WATTS[6]);
                break;
            case SPD_ZONE_1_CEIL:
                prefs.putFloat(key, DEFAULT_SPD_ZONE_CEILS_MPS[0]);
                break;
            case SPD_ZONE_2_CEIL:
                prefs.putFloat(key, DEFAULT_SPD_ZONE_CEILS_MPS[1]);
                break;
            case SPD_ZONE_3_CEIL:
                prefs.putFloat(key, DEFAULT_SPD_ZONE_CEILS_MPS[2]);
                break;
            case SPD_ZONE_4_CEIL:
                prefs.putFloat(key, DEFAULT_SPD_ZONE_CEILS_MPS[3]);
                break;
            case TIME_FMT:
                // Casts the platform DateFormat to SimpleDateFormat to read its localized pattern;
                // that pattern becomes the stored value.
                java.text.DateFormat timeFormat = DateFormat.getTimeFormat(getContext());
                String timeKey = ((SimpleDateFormat) timeFormat).toLocalizedPattern();
                prefs.putString(key, timeKey);
                break;
            case WEIGHT_HG:
                // Written as 10 times the kilogram default, because the value is stored in
                // hectograms.
                prefs.putInt(key, DEFAULT_WEIGHT_KG * 10);
                break;
            case AUTO_UPLOAD_MASK:
                prefs.putByteArray(key, DEFAULT_AUTO_UPLOAD_MASK);
                break;
            case MALE:
                prefs.putBoolean(key, DEFAULT_MALE);
                break;
            case METRIC_SPEED_DISTANCE:
            case METRIC_ELEVATION:
            case METRIC_TEMPERATURE:
            case METRIC_WEIGHT:
                prefs.putBoolean(key, DEFAULT_METRIC);
                break;
            case EMAIL:
            case FIRST_NAME:
            case LAST_NAME:
            case AVATAR_PATH:
            case USER_RELEASE_CHANNEL:
                prefs.putString(key, "");
                break;
            case TODAYS_PLAN_SKY_PERMITTED:
            case WAHOOCLOUD_STAGING_PERMITTED:
            case AUTO_POST_LT_URL_TO_FACEBOOK:
            case AUTO_POST_LT_URL_TO_TWITTER:
            case LIVE_TRACKING_ENABLED:
            case INCLUDE_ZERO_IN_AVG_CADENCE:

                // These flags all start off.
                prefs.putBoolean(key, false);
                break;
            case FIRST_DAY_OF_WEEK:
                prefs.putInt(key, Calendar.MONDAY);
                break;
            case LIVE_TRACK_SHOW_ON_MAP:
            case INCLUDE_ZERO_IN_AVG_POWER:
            case PLAN_AUTO_LAP_ON_INTERVAL:
                // These flags start on.
                prefs.putBoolean(key, true);
                break;
            case DOUBLE_TAP_ACTION:
                prefs.putInt(key, StdDoubleTapAction.NONE.getCode());
                break;
            case USER_PROFILE:
                prefs.putInt(key, DEFAULT_USER_PROFILE.getCode());
                break;
            case TARGET_DAILY_STEPS:
                prefs.putInt(key, 10000);
                break;
            case TARGET_DAILY_DISTANCE:
                prefs.putInt(key, 3500);
                break;
            case TARGET_DAILY_CALORIES:
                prefs.putInt(key, 2750);
                break;
            case TARGET_WEEKLY_STEPS:
                prefs.putInt(key, 70000);
                break;
            case TARGET_WEEKLY_DISTANCE:
                prefs.putInt(key, 24500);
                break;
            case TARGET_WEEKLY_CALORIES:
                prefs.putInt(key, 19250);
                break;
            case TARGET_WEEKLY_ACTIVE_TIME:
                prefs.putInt(key, 210);
                break;
            case LOG_LEVEL:
                prefs.putInt(key, 5);
                break;

                // ================================================================================
                // APP PROFILE MASTER
                // ================================================================================

                case PROFILE_IDS:
                    // Seeds the list from the integer set stored under key "61" and leaves that
                    // key in place. A set has no defined order, so the list takes whatever order
                    // that set iterates in.
                    String idsKeyOld = "61";

                    // Migrate
                    Set<Integer> profileIdsOld = prefs.getIntegerSet(idsKeyOld);
                    Log.v(TAG, "initDefault migrating", profileIdsOld.size(), "profile IDs to list");
                    prefs.putIntegerList(key, new ArrayList<Integer>(profileIdsOld));

                    break;

                case PROFILE_ID:
                    // Until a profile is selected, the master profile counts as selected.
                    prefs.putInt(key, MASTER_PROFILE_ID);
                    break;

                case PROFILE_ID_NEXT:
                    // Carries over a counter stored under the plain key "nextProfileId" if there
                    // is one, and otherwise starts at 1, so ids already handed out under that key
                    // are not reused.
                    prefs.putInt(key, prefs.getInt("nextProfileId", 1));
                    break;

                case AUTO_UPLOAD_ENABLED:
                    // Auto-upload starts off in a debug build and on otherwise.
                    if (AppEnv.isDebug(getContext())) {
                        prefs.putBoolean(key, false);
                    } else {
                        prefs.putBoolean(key, true);
                    }
                    break;

                case APP_PROFILE:
                    prefs.putInt(key, 0);

                    break;
                // ================================================================================
                // APP PROFILE
                // ================================================================================

                case PROFILE_NAME:
                    // The master profile is named with the localized DEFAULT string; any other
                    // profile takes the display string of its workout type.
                    if (profileId == MASTER_PROFILE_ID) {
                        prefs.putString(key, getString(R.string.DEFAULT));
                    } else {
                        // This read may itself write a default WORKOUT_TYPE for the profile first.
                        int workoutType = getAppWorkoutType(appToken, profileId);
                        prefs.putString(key, CruxWorkoutTypeUtils.getString(getContext(), workoutType));
                    }
                    break;
                case WORKOUT_TYPE:
                    prefs.putInt(key, DEFAULT_WORKOUT_TYPE);
                    break;
                case AUTO_LAP_CFG:
                    prefs.putInt(key, StdCfgManager.DEFAULT_AUTO_LAP_CFG.getCode());
                    break;
                case AUTO_LAP_DIST:
                    // 5000 m when the user's speed/distance unit is metric, otherwise five miles
                    // in meters, rounded.
                    prefs.putInt(key, isUserMetric_SpeedDistance() ? (5 * 1000) : (int) Math.round(Distance.mi_to_m(5)));
                    break;
                case AUTO_LAP_TIME:
                    prefs.putInt(key, (int) TimeUnit.MINUTES.toSeconds(10));
                    break;
                case AUTO_PAUSE_SPEED:
                    // Depends on the profile's workout type, so a bike profile gets the bike
                    // default.
                    prefs.putFloat(key, getDefaultAutoPauseSpeed(appToken, profileId));
                    break;
                case GPS_OVERRIDE:
                    prefs.putInt(key, 0);
                    break;
                default:
                    break;
        }
    }

    /**
     * Ten bytes of -1, so every bit is set.
     */
    @NonNull
    private static final byte[] DEFAULT_AUTO_UPLOAD_MASK = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

    /**
     * Reads the bit at the site's code from the stored mask.
     */
    public synchronized boolean isUserAutoUploadEnabled(@NonNull ShareSiteType siteType) {
        byte[] autoUploadMask = (byte[]) getUserValue(StdCfgType.AUTO_UPLOAD_MASK);
        return Decode.bit(autoUploadMask, siteType.getCode());
    }

    /**
     * Returns early when the bit already has the requested value, which avoids a write and a
     * notification. Otherwise the bit is changed in the array returned by getUserValue, and that
     * array is written back.
     */
    public synchronized void setUserAutoUploadMask(@NonNull ShareSiteType siteType, boolean enabled) {
        byte[] prev = (byte[]) getUserValue(StdCfgType.AUTO_UPLOAD_MASK);
        int code = siteType.getCode();
        if (Decode.bit(prev, code) == enabled) {
            return;
        }
        Encode.bit(prev, code, enabled);
        setUserValue(StdCfgType.AUTO_UPLOAD_MASK, prev, null);
    }

    /**
     * Circumference and crank length start at 0, which means unset; getSensorWheelCircM replaces a
     * 0 circumference with a hardcoded value. The location starts at 255 and auto-calibration
     * starts on.
     */
    private void initDefault(@NonNull Prefs prefs,
                             @NonNull StdSensorCfgType stdSensorCfgType,
                             int sensorId) {
        String key = stdSensorCfgType.getKey(sensorId);
        switch (stdSensorCfgType) {
            case WHEEL_CIRC_MM:
                prefs.putInt(key, 0);
                break;
            case SENSOR_LOCATION:
                prefs.putInt(key, 255);
                break;

            case CRANK_LENGTH_M:
                prefs.putFloat(key, 0);
                break;
            case DISPLAY_NAME:
                prefs.putString(key, "");
                break;
            case WHEEL_CIRC_AUTO_CAL:
                prefs.putBoolean(key, true);
                break;
            case FRONT_GEAR_CFG:
                prefs.putByteArray(key, DEFAULT_FRONT_GEAR.encode());
                break;
            case REAR_GEAR_CFG:
                prefs.putByteArray(key, DEFAULT_REAR_GEAR.encode());
                break;
        }
    }

    /**
     * Called after each successful write or removal; an override that does not call super stops
     * the broadcast that Listener instances receive.
     */
    protected void onStdCfgChanged(@Nullable String appToken,
                                   int profileId,
                                   @NonNull StdCfgType stdCfgType,
                                   @Nullable String intentTag) {
        Listener.notifyStdCfgChanged(getContext(), appToken, profileId, stdCfgType, intentTag);
    }

    /**
     * The same hook for sensor settings; skipping super here likewise stops the sensor broadcast.
     */
    protected void onStdSensorCfgChanged(@Nullable String appToken,
                                         int sensorId,
                                         @NonNull StdSensorCfgType stdSensorCfgType) {
        Listener.notifyStdSensorCfgChanged(getContext(), appToken, sensorId, stdSensorCfgType);
    }

    // ===============================================================================================
    // INTERNALS
    // ===============================================================================================

    protected void resetAllCfg(@Nullable String appToken) {
        // Clears every key in the chosen store, including update times, profile bookkeeping, key
        // "61" and "nextProfileId", and sends no notifications. Later reads write defaults again
        // as keys are found missing.
        L.w("resetAllCfg");

        Prefs prefs = getPrefs(appToken);
        prefs.clearAll();
    }

    /**
     * Null or empty names count as missing. When both names exist and full is false, the last name
     * is cut to its first character, so first "Xa" and last "Yb" give "Xa Y". With only one name
     * that name is returned, and with neither, def.
     */
    @NonNull
    public static String getUserDisplayName(@Nullable String first, @Nullable String last, boolean full, @NonNull String def) {
        boolean hasFirst = !TextUtils.isEmpty(first);
        boolean hasLast = !TextUtils.isEmpty(last);
        if (hasFirst && hasLast) {
            if (full) {
                return first + " " + last;
            } else {
                return first + " " + last.substring(0, 1);
            }
        } else if (hasFirst) {
            return first;
        } else if (hasLast) {
            return last;
        } else {
            return def;
        }
    }

    /**
     * Handles package-prefixed global actions that can clear the local store, change the user
     * profile, log level or staging flag, select a profile, or set any user boolean or int by type
     * code. It is started in onStart and stopped in onStop. Except for RESET, every action writes
     * through the normal setters, so listeners are notified as usual.
     */
    @NonNull
    private final GlobalIntentListener mTestReceiver = new GlobalIntentListener() {
        private static final String PREFIX = "com.ralrevio.support.database.StdCfgManager.";
        private static final String RESET = PREFIX + "RESET";
        private static final String USER_PROFILE = PREFIX + "USER_PROFILE";
        private static final String LOG_LEVEL = PREFIX + "LOG_LEVEL";
        private static final String ALLOW_STAGING_SERVER = PREFIX + "ALLOW_STAGING_SERVER";
        private static final String SELECT_PROFILE = PREFIX + "SELECT_PROFILE";
        private static final String SET_USER_BOOL = PREFIX + "SET_USER_BOOL";
        private static final String SET_USER_INT = PREFIX + "SET_USER_INT";

        @Override
        protected void onReceive(@NonNull String action,
                                 @NonNull Intent intent) {
            L.w("onReceive", action);

            switch (action) {
                case RESET: {
                    // Clears only the local store, and sends no notifications.
                    resetAllCfg(null);
                    break;
                }
                case USER_PROFILE: {
                    String profileKey = intent.getStringExtra("profile");
                    if (profileKey == null) {
                        L.e("onReceive no profile arg");
                        return;
                    }

                    StdUserProfile stdUserProfile = StdUserProfile.fromKey(profileKey);
                    if (stdUserProfile == null) {
                        L.e("onReceive invalid profile", profileKey);
                        return;
                    }

                    setUserProfile(stdUserProfile);

                    break;
                }
                case LOG_LEVEL: {
                    // -1 marks a missing extra, so a level of -1 cannot be set through this
                    // action.
                    int logLevel = intent.getIntExtra("level", -1);
                    if (logLevel == -1) {
                        L.e("onReceive invalid level", logLevel);
                        return;
                    }

                    setUserLogLevel(logLevel);

                    break;
                }
                case ALLOW_STAGING_SERVER: {
                    // Booleans arrive as int extras and are decoded by getBoolean.
                    Boolean allowStagingServer = getBoolean(intent, "allowed");
                    if (allowStagingServer == null) {
                        L.e("onReceive invalid args");
                        return;
                    }

                    setUserValue(StdCfgType.WAHOOCLOUD_STAGING_PERMITTED, allowStagingServer, null);
                    break;
                }
                case SELECT_PROFILE: {
                    // The id is not checked against the profile list before it is stored.
                    int profileId = intent.getIntExtra("profileId", -1);
                    if (profileId == -1) {
                        L.e("onReceive invalid profileId", profileId);
                        return;
                    }

                    setAppProfileId(null, profileId);

                    break;
                }
                case SET_USER_BOOL: {
                    // A type whose setValue case does not expect a Boolean fails the cast inside
                    // setValue, and the failure is only logged.
                    StdCfgType stdCfgType = StdCfgType.fromCode(intent.getIntExtra("stdCfgTypeCode", -1));
                    Boolean value = getBoolean(intent, "value");
                    if (stdCfgType == null || value == null) {
                        L.e("onReceive invalid args");
                        return;
                    }

                    setUserValue(stdCfgType, value, null);
                    break;
                }
                case SET_USER_INT: {
                    StdCfgType stdCfgType = StdCfgType.fromCode(intent.getIntExtra("stdCfgTypeCode", -1));
                    // Integer.MAX_VALUE marks a missing value, so that exact number cannot be set.
                    // The value is boxed as Integer, so it is stored only for types whose setValue
                    // case casts to Integer.
                    int value = intent.getIntExtra("value", Integer.MAX_VALUE);
                    if (stdCfgType == null || value == Integer.MAX_VALUE) {
                        L.e("onReceive invalid args");
                        return;
                    }

                    setUserValue(stdCfgType, value, null);
                    break;
                }
            }
        }

        // 0 means false and 1 means true; any other value, including the -1 read for a missing
        // extra, returns null.
        @Nullable
        private Boolean getBoolean(@NonNull Intent intent, @NonNull String key) {
            switch (intent.getIntExtra(key, -1)) {
                case 0:
                    return false;
                case 1:
                    return true;
            }
            return null;
        }

        // Registers all seven actions; an action left out here would never reach onReceive.
        @Override
        protected void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(RESET);
            filter.addAction(USER_PROFILE);
            filter.addAction(LOG_LEVEL);
            filter.addAction(ALLOW_STAGING_SERVER);
            filter.addAction(SELECT_PROFILE);
            filter.addAction(SET_USER_BOOL);
            filter.addAction(SET_USER_INT);
        }
    };
}
