/*
 * Keeps the settings a Bolt device and its companion app exchange in two preference stores of its
 * own, and hands the user, profile and sensor settings it does not store to the StdCfgManager base
 * under the matching StdCfgType or StdSensorCfgType. Reads go through the getValue overloads. On
 * the first read of an absent key they write a default, and they convert between the stored forms
 * and the Bolt-side forms: enum codes, encoded bytes and locale strings. Writes go through the
 * matching setValue overloads. Stored changes are announced as intents through the nested
 * Listener, and onStdCfgChanged and onStdSensorCfgChanged turn changes made in the base class into
 * the same Bolt, companion or sensor notices. The single instance comes from get(), and a receiver
 * that runs only in debug builds, started in onStart and stopped in onStop, lets Bolt values be
 * set through intents.
 */
package com.ralrevio.boltcommon.cfg;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.boltcommon.data.BShareSiteTypeHelper;
import com.ralrevio.common.android.AppEnv;
import com.ralrevio.common.android.Prefs;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.IUserInfo;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.intents.GlobalIntentListener;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.util.Convert;
import com.ralrevio.connector.capabilities.bolt.BoltCfg.BBoltCfg;
import com.ralrevio.connector.capabilities.bolt.BoltCfg.BBoltTimeInfo;
import com.ralrevio.connector.capabilities.bolt.BoltCfg.BCompCfg;
import com.ralrevio.connector.capabilities.bolt.BoltCfg.BSensorCfg;
import com.ralrevio.crux.display.CruxDisplayCfg;
import com.ralrevio.crux.product_specific.bolt.CruxBoltType;
import com.ralrevio.support.cfg.bike.gear.StdBikeGearCfg;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.managers.StdApp;

import java.util.Locale;
import java.util.TimeZone;

import javax.annotation.OverridingMethodsMustInvokeSuper;

/**
 * Stores Bolt, companion and sensor config, delegating user related config to {@link StdCfgManager}.
 */
public class BCfgManager extends StdCfgManager {

    /**
     * Shared prefix for log output, both preference file names and every intent action name
     * defined below, so changing it renames the stores and the broadcast actions together.
     */
    @NonNull
    private static final String TAG = "BCfgManager";

    /**
     * Value written for LED_MODE the first time a Bolt and profile has none stored; existing
     * values are never replaced by it.
     */
    private static final int DEFAULT_LED_MODE                   = 0;
    /**
     * Default for AUTO_SHUTDOWN_DURATION outside debug builds; initDefault writes 60 instead when
     * AppEnv reports a debug build.
     */
    private static final int DEFAULT_AUTO_SHUTDOWN_DURATION_MIN = 15;

    /**
     * Read by initDefault only at the moment a BACKLIGHT key is first created, so a later change
     * affects only keys that do not exist yet and never a stored value.
     */
    private static int sDefaultBBacklightCfg = 1;

    /**
     * Overrides the default BACKLIGHT value stored when none is set yet.
     */
    public static void setDefaultBBacklightCfg(int defaultBBacklightCfg) {
        // To take effect for a given Bolt and profile this has to run before that BACKLIGHT value
        // is first read, because the first read stores the default permanently.
        L.d("setDefaultBBacklightCfg", defaultBBacklightCfg);
        sDefaultBBacklightCfg = defaultBBacklightCfg;
    }

    /**
     * Builds the companion-store key from the config's numeric code rather than its enum name.
     */
    @NonNull
    private static String toKey(@NonNull BCompCfg compCfg) {
        // For a config whose getCode() is 3 the key is "BCompCfg-3", so renaming an enum constant
        // keeps its stored value but changing its code loses it.
        return "BCompCfg" + '-' + compCfg.getCode();
    }

    /**
     * Cached singleton filled in by get(); the lint suppression is there because the manager keeps
     * a Context that getContext() returns.
     */
    @SuppressLint("StaticFieldLeak")
    @Nullable
    private static BCfgManager sInstance;

    @NonNull
    public static synchronized BCfgManager get() {
        // Resolved lazily on the first call; because get() is synchronized on the class, only one
        // caller assigns sInstance and every later call returns that same object.
        if (sInstance == null) {
            sInstance = StdApp.getManager(BCfgManager.class);
        }
        return sInstance;
    }

    /**
     * Encoded once when the class loads, from a WORKOUT_DETAILS page built with 0; initDefault
     * stores this same array as the PAGE_DEFN default for every Bolt and profile.
     */
    @NonNull
    private static final byte[] DEFAULT_PAGE_DEFN_BYTES = new BPageDefn(BPageDefn.BPageType.WORKOUT_DETAILS, 0).encode();

    @NonNull
    private static final Logger L = new Logger(TAG);

    /**
     * Store for BBoltCfg values, keyed by the JSON-like strings from BBoltCfgKey.toKey so that
     * several Bolts and profiles share one file.
     */
    @NonNull
    private final Prefs mBoltPrefs;

    /**
     * Store for the companion-only BCompCfg values, keyed by toKey(BCompCfg); most companion
     * settings are not kept here but forwarded to the base class.
     */
    @NonNull
    private final Prefs mCompPrefs;

    /**
     * The two stores get distinct names, TAG plus "-Comp" and TAG plus "-Bolt", so resetAllCfg can
     * clear each one and neither overlaps the base class's storage.
     */
    protected BCfgManager(@NonNull Context context) {
        super(context);
        mCompPrefs = new Prefs(context, TAG + "-Comp");
        mBoltPrefs = new Prefs(context, TAG + "-Bolt");
    }

    /**
     * Checks only the non-profile key for this Bolt and never writes a default, unlike getValue,
     * so it shows whether a value was ever written or defaulted for that Bolt.
     */
    public synchronized boolean contains(@NonNull String boltId, @NonNull BBoltCfg bBoltCfg) {
        String key = BBoltCfgKey.toKey(boltId, DEFAULT_PROFILE_ID, bBoltCfg);
        return mBoltPrefs.contains(key);
    }

    @Nullable
    public synchronized String getBoltAppVersion(@Nullable String boltId) {
        // The first read of BOLTAPP_VERSION stores an empty string, so a version the Bolt has not
        // yet reported comes back as null instead of "".
        String appVersion = (String) getValue(boltId, DEFAULT_PROFILE_ID, BBoltCfg.BOLTAPP_VERSION);
        if (appVersion.isEmpty())
            return null;

        return appVersion;
    }

    /**
     * Returns the version code parsed from the stored Bolt App version, or the default if it cannot be parsed.
     */
    public synchronized int getBoltAppVersionCode(@Nullable String boltId, int defaultVersionCode) {
        // A null version, meaning none stored yet, returns the caller's default before any
        // parsing.
        String version = getBoltAppVersion(boltId);
        if (version == null) {
            L.e("getBoltAppVersionCode getBoltAppVersion() returned null");
            return defaultVersionCode;
        }

        // With exactly one dash the part after it is the code: "W.12-345" splits into "W.12" and
        // "345" and returns 345. A non-numeric tail such as "W.12-beta" returns the default.
        String[] versionParts = version.split("-");
        if (versionParts.length == 2) {
            try {
                return Integer.parseInt(versionParts[1]);
            }
            catch (NumberFormatException e) {
                L.e("getBoltAppVersionCode unrecognized version", version);
                return defaultVersionCode;
            }
        }
        else {
            // Versions with no dash, or with two or more dashes, are parsed by
            // Convert.versionStrToInt, and a null result from it falls through to the default
            // below.
            Integer versionCode = Convert.versionStrToInt(version);
            if (versionCode != null) {
                return versionCode;
            }
        }

        L.e("getBoltAppVersionCode unrecognized version", version);
        return defaultVersionCode;
    }

    /**
     * Returns the ROM version code parsed from the stored Bolt App version, or the default if it cannot be parsed.
     */
    public synchronized int getBoltAppVersionCodeRom(int defaultVersionCodeRom) {
        // Uses the null Bolt id, which BBoltCfgKey.toKey turns into an empty id, so it reads the
        // version stored without a specific Bolt.
        return getBoltAppVersionCodeRom(null, defaultVersionCodeRom);
    }

    /**
     * Returns the ROM version code parsed from the stored Bolt App version, or the default if it cannot be parsed.
     */
    public synchronized int getBoltAppVersionCodeRom(@Nullable String boltId, int defaultVersionCodeRom) {
        String version = getBoltAppVersion(boltId);
        if (version == null) {
            L.e("getBoltAppVersionCodeRom getBoltAppVersion() returned null");
            return defaultVersionCodeRom;
        }

        // Only versions with exactly one dash carry a ROM part; no other format is parsed, unlike
        // getBoltAppVersionCode.
        String[] versionParts = version.split("-");
        if (versionParts.length == 2) {
            try {
                String romcode = versionParts[0];
                // The regex removes a leading "W" plus any one character, since the dot is not
                // escaped: "W.12-345" becomes "12" and gives 12, while "W12-345" becomes "2" and
                // gives 2.
                int versionCodeRom = Integer.parseInt(romcode.replaceAll("^W.",""));
                return versionCodeRom;
            }
            catch (Exception e) {
                L.e("getBoltAppVersionCodeRom unrecognized version", version);
                return defaultVersionCodeRom;
            }
        }

        L.e("getBoltAppVersionCodeRom unrecognized version", version);
        return defaultVersionCodeRom;
    }


    public synchronized int getBoltBatteryPercent(@Nullable String boltId) {
        // The first read stores 50 for BOLT_BATTERY, so an unreported battery level reads as 50
        // rather than 0; the Integer is unboxed here.
        return (Integer) getValue(boltId, DEFAULT_PROFILE_ID, BBoltCfg.BOLT_BATTERY);
    }

    public synchronized int getCompanionBatteryPercent() {
        // PHONE_BATTERY lives in the companion store, and its first read stores 50 in the same
        // way.
        return (Integer) getValue(BCompCfg.PHONE_BATTERY);
    }

    @NonNull
    public synchronized CruxDisplayCfg getCruxDisplayCfg(@Nullable String boltId, @Nullable Integer profileId, @NonNull CruxBoltType cruxBoltType) {
        // The uptime mark lets the decode time be logged in milliseconds.
        long upTimeMs = TimePeriod.upTimeMs();
        // A null profileId selects the Bolt's app profile. DISPLAY_CFG has no case in initDefault,
        // so an absent key is never filled and getValue returns the empty array it passes as the
        // fallback.
        byte[] displayBytes = (byte[]) getValue(boltId, profileId, BBoltCfg.DISPLAY_CFG);
        try {
            CruxDisplayCfg cruxDisplayCfg = CruxDisplayCfg.decode(new Decoder(displayBytes));
            L.d("getCruxDisplayCfg took", TimePeriod.upTimeElapsedMs(upTimeMs), "ms");
            return cruxDisplayCfg;
        }
        catch (Exception e) {
            // Any failure while decoding returns the built-in default for the given Bolt type
            // rather than throwing, so callers always get a usable config.
            L.e("getCruxDisplayCfg Exception", e);
            e.printStackTrace();
            return CruxDisplayCfg.getDefault(false, false, cruxBoltType);
        }
    }

    @NonNull
    public synchronized Locale getLocale() {
        return (Locale) getValue(BCompCfg.LOCALE);
    }

    public synchronized void setLocale(@NonNull Locale locale) {
        // The locale is checked against the current user profile; an unsupported one is only
        // logged, and the stored locale stays as it was with no change notice.
        if (!BLocale.isSupported(getUserProfile(), locale)) {
            L.e("setLocale locale not supported",
                    locale.toString());
        }
        else {
            // getLocale here may itself store the default language first if nothing was stored
            // yet, before setValue overwrites it.
            L.d("setLocale changing Locale from", getLocale(), "to",
                    locale);
            setValue(BCompCfg.LOCALE, locale, null);
        }
    }

    @Nullable
    public TimeInstant getUpdateTime(@NonNull BCompCfg compCfg) {
        // Any value of zero or less, including the -1 from getUpdateTimeMs, is reported as null,
        // meaning no known update time.
        long updateTimeMs = getUpdateTimeMs(compCfg);
        return updateTimeMs > 0 ? TimeInstant.fromMs(updateTimeMs) : null;
    }

    public long getUpdateTimeMs(@NonNull BCompCfg compCfg) {
        // Companion settings with no standard counterpart (battery, locale and the live time
        // values) have no base-class timestamp and yield -1.
        StdCfgType stdCfgType = getStdCfgType(compCfg);
        return stdCfgType != null ? getUpdateTimeMs(stdCfgType) : -1;
    }

    public synchronized int getUpgradeDownloadPercent(@NonNull String boltId) {
        // Read from the non-profile key; the first read stores 255.
        return (Integer) getValue(boltId, DEFAULT_PROFILE_ID, BBoltCfg.UPGRADE_DOWNLOAD_PERCENT);
    }

    public synchronized int getUpgradeState(@NonNull String boltId) {
        // Non-profile value that defaults to 0 on the first read.
        return (Integer) getValue(boltId, DEFAULT_PROFILE_ID, BBoltCfg.UPGRADE_STATE);
    }

    @NonNull
    public synchronized IUserInfo getUser() {
        // The manager itself is the IUserInfo, so the object returned reads live values instead of
        // a snapshot.
        return this;
    }

    /**
     * If no config value is set, stores the default and returns it.
     *
     * @param profileId the profile id to use. 65535 for non-profile specific config, null for the app profile of the bolt.
     * @param cfg       the config to read.
     * @return the value
     */
    @SuppressWarnings("ConstantConditions")
    @NonNull
    public Object getValue(@Nullable String boltId, @Nullable Integer profileId, @NonNull BBoltCfg cfg) {
        // Callers pass DEFAULT_PROFILE_ID for non-profile settings, a specific id for profile
        // settings, or null to resolve the Bolt's app profile through getAppProfileId.
        if (profileId == null) {
            profileId = getAppProfileId(boltId);
        }
        String key = BBoltCfgKey.toKey(boltId, profileId, cfg);
        // Writing the default on the first read means later reads and contains() see a stored
        // value. Types that initDefault does not handle, including every type forwarded to the
        // base class, write nothing and repeat this check on each call.
        if (!mBoltPrefs.contains(key)) {
            initDefault(boltId, profileId, cfg, key);
        }

        Prefs prefs = mBoltPrefs;
        // Each case must use the same storage type as the matching setValue case, because both use
        // the same key; the fallback argument is used only if the key is still absent.
        switch (cfg) {
            case BOLTAPP_VERSION:
                return prefs.getString(key, "");
            case FOLLOW_WITH_HEADING:
            case KICKR_MODE_OVERRIDE_ALLOWED:
            case TOP_LED_NOTIF:
            case TOP_LED_WORKOUT:
            case TOP_LED_NAV:
            case BUZZ_NOTIF:
            case BUZZ_WORKOUT:
            case BUZZ_NAV:
            case BUZZ_MARIO:
            case ALERT_PHONE:
            case ALERT_MSG:
            case ALERT_EMAIL:
            case SEGMENTS_ENABLED:
            case SEGMENTS_AUTO_PAGE_CHANGE:
            case SEGMENTS_NOTIF_ON_OTHER_PAGES:
            case SEGMENTS_LEDS:
            case SEGMENTS_MUTED:
            case MUTE:
            case AUTO_UPDATE:
            case PLANS_NOTIF_ON_OTHER_PAGES:
            case PLANS_BUZZER:
            case PLANS_LEDS:
            case SEGMENTS_DURING_PLAN:
            case ENABLE_OPTICAL_HR:
                // These flags are stored as booleans; which of them start true and which start
                // false is decided by initDefault, not by the false fallback here.
                return prefs.getBoolean(key, false);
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
            case UPGRADE_STATE:
            case BACKLIGHT:
            case RUNNING_MODE:
            case POOL_LENGTH_CM:
            case RACE_LENGTH:
            case TRACK_LENGTH:
                // Integer settings, each with its first-read default set in initDefault.
                return prefs.getInt(key, 0);
            case LAST_LOCATION_LAT:
            case LAST_LOCATION_LON:
                return prefs.getFloat(key, 0);
            case DND_INTERVAL:
                // Stored as the interval in milliseconds and rebuilt into a TimePeriod on each
                // read.
                return TimePeriod.fromMs(prefs.getLong(key, 0));
            case DND_END_TIME:
            case LAST_INTERACTION_TIME_SEC:
                // Stored as the instant's asMs value and rebuilt into a TimeInstant on each read.
                return TimeInstant.fromMs(prefs.getLong(key, 0));
            case FIRST_RUN_STATE:
                return prefs.getInt(key, 0);
            case DISPLAY_CFG:
            case WATCHFACE_CFG:
            case LOG_MASK:
            case PAGE_DEFN:
                // Opaque encoded blobs; only PAGE_DEFN receives a stored default, so the other
                // three come back as an empty array until the Bolt or app writes one.
                return prefs.getByteArray(key, new byte[0]);
            // From here on the values live in the base class under the equivalent StdCfgType, with
            // the same Bolt and profile, and nothing is read from mBoltPrefs.
            case AUTO_UPLOAD_ENABLED:
                return super.getValue(boltId, profileId,
                        StdCfgType.AUTO_UPLOAD_ENABLED);
            case INCLUDE_ZERO_IN_AVG_CADENCE:
                return super.getValue(boltId, profileId,
                        StdCfgType.INCLUDE_ZERO_IN_AVG_CADENCE);
            case INCLUDE_ZERO_IN_AVG_POWER:
                return super.getValue(boltId, profileId,
                        StdCfgType.INCLUDE_ZERO_IN_AVG_POWER);
            case PLAN_AUTO_LAP_ON_INTERVAL:
                return super.getValue(boltId, profileId,
                        StdCfgType.PLAN_AUTO_LAP_ON_INTERVAL);
            case AUTO_LAP_TIME:
                return super.getValue(boltId, profileId,
                        StdCfgType.AUTO_LAP_TIME);
            case AUTO_LAP_DIST:
                return super.getValue(boltId, profileId,
                        StdCfgType.AUTO_LAP_DIST);
            // The base class holds an StdAutoLapCfg, while the Bolt side uses its integer code;
            // setValue reverses this with StdAutoLapCfg.fromCode.
            case AUTO_LAP_CFG:
                StdAutoLapCfg autoLapCfg = (StdAutoLapCfg) super.getValue(boltId, profileId,
                        StdCfgType.AUTO_LAP_CFG);
                return autoLapCfg.getCode();
            case WORKOUT_TYPE:
                int workoutType = (Integer) super.getValue(boltId, profileId,
                        StdCfgType.WORKOUT_TYPE);
                return workoutType;
            case GPS_OVERRIDE:
                return super.getValue(boltId, profileId,
                        StdCfgType.GPS_OVERRIDE);
            case APP_PROFILE:
                return super.getValue(boltId, profileId,
                        StdCfgType.APP_PROFILE);
            case PROFILE_IDS:
                return super.getValue(boltId, profileId,
                        StdCfgType.PROFILE_IDS);
            case PROFILE_ID:
                return super.getValue(boltId, profileId,
                        StdCfgType.PROFILE_ID);
            case PROFILE_ID_NEXT:
                return super.getValue(boltId, profileId,
                        StdCfgType.PROFILE_ID_NEXT);
            case PROFILE_NAME:
                return super.getValue(boltId, profileId,
                        StdCfgType.PROFILE_NAME);
            case AUTO_PAUSE_SPEED:
                return super.getValue(boltId, profileId,
                        StdCfgType.AUTO_PAUSE_SPEED);
            // Any BBoltCfg without a case here fails hard with the key in the message, so a new
            // enum constant needs a read case before it is used.
            default:
                throw new AssertionError(key);
        }
    }

    @NonNull
    public synchronized Object getValue(@NonNull BCompCfg cfg) {
        // Companion settings are keyed without a Bolt or profile, so one value serves every
        // connected Bolt.
        String key = toKey(cfg);
        if (!mCompPrefs.contains(key)) {
            initDefault(cfg);
        }

        Prefs compPrefs = mCompPrefs;
        switch (cfg) {
            case AUTO_UPLOAD_MASK:
                // The base class stores the share-site mask; each read converts it to the Bolt's
                // mask format, and setValue merges a Bolt mask back into it.
                return BShareSiteTypeHelper.sst2bsst_mask((byte[]) getValue(null,
                        DEFAULT_PROFILE_ID, StdCfgType.AUTO_UPLOAD_MASK));
            case BOLT_TIME:
                // The time values are computed on every read and never stored, which is why
                // setValue refuses them.
                return TimeInstant.now();
            case BOLT_TIME_ZONE:
                return TimeZone.getDefault();
            case BOLT_TIME_INFO:
                // A fresh object whose methods query the clock and default zone at each call, so
                // it never goes stale after it is handed out.
                return new BBoltTimeInfo() {

                    @Override
                    @NonNull
                    public TimeInstant getTime() {
                        return TimeInstant.now();
                    }

                    @Override
                    @NonNull
                    public TimeZone getTimeZone() {
                        return TimeZone.getDefault();
                    }

                    @Override
                    public int getTimeZoneOffsetSec() {
                        // The zone offset at the current instant, in milliseconds, includes any
                        // daylight saving shift; dividing by 1000 turns, for example, 7200000 ms
                        // for UTC+2 into 7200 seconds.
                        return TimeZone.getDefault().getOffset(TimeInstant.nowMs()) / 1000;
                    }

                    @Override
                    public String toString() {
                        return "BBoltTimeInfo []";
                    }
                };
            case DOB:
                // User settings are read with a null Bolt id and DEFAULT_PROFILE_ID, so they are
                // per user rather than per Bolt or profile.
                return super.getValue(null, DEFAULT_PROFILE_ID,
                        StdCfgType.DOB);
            case HEIGHT_CM:
                return super.getValue(null, DEFAULT_PROFILE_ID,
                        StdCfgType.HEIGHT_CM);
            case HR_BURN_RATE:
                return super.getValue(null, DEFAULT_PROFILE_ID,
                        StdCfgType.HR_BURN_RATE);
            case HR_BURST_RATE:
                return super.getValue(null, DEFAULT_PROFILE_ID,
                        StdCfgType.HR_BURST_RATE);
            case HR_MAX:
                return super.getValue(null, DEFAULT_PROFILE_ID,
                        StdCfgType.HR_MAX);
            case HR_RESTING:
                return super.getValue(null, DEFAULT_PROFILE_ID,
                        StdCfgType.HR_RESTING);
            case HR_ZONE_1_CEIL:
                return super.getValue(null, DEFAULT_PROFILE_ID,
                        StdCfgType.HR_ZONE_1_CEIL);
            case HR_ZONE_2_CEIL:
                return super.getValue(null, DEFAULT_PROFILE_ID,
                        StdCfgType.HR_ZONE_2_CEIL);
            case HR_ZONE_3_CEIL:
                return super.getValue(null, DEFAULT_PROFILE_ID,
                        StdCfgType.HR_ZONE_3_CEIL);
            case HR_ZONE_4_CEIL:
                return super.getValue(null, DEFAULT_PROFILE_ID,
                        StdCfgType.HR_ZONE_4_CEIL);
            case POWER_FTP:
                return super.getValue(null, DEFAULT_PROFILE_ID,
                        StdCfgType.POWER_FTP);
            case PWR_ZONE_1_CEIL:
                return super.getValue(null, DEFAULT_PROFILE_ID,
                        StdCfgType.PWR_ZONE_1_CEIL);
            case PWR_ZONE_2_CEIL:
                return super.getValue(null, DEFAULT_PROFILE_ID,
                        StdCfgType.PWR_ZONE_2_CEIL);
            case PWR_ZONE_3_CEIL:
                return super.getValue(null, DEFAULT_PROFILE_ID,
                        StdCfgType.PWR_ZONE_3_CEIL);
            case PWR_ZONE_4_CEIL:
                return super.getValue(null, DEFAULT_PROFILE_ID,
                        StdCfgType.PWR_ZONE_4_CEIL);
            case PWR_ZONE_5_CEIL:
                return super.getValue(null, DEFAULT_PROFILE_ID,
                        StdCfgType.PWR_ZONE_5_CEIL);
            case PWR_ZONE_6_CEIL:
                return super.getValue(null, DEFAULT_PROFILE_ID,
                        StdCfgType.PWR_ZONE_6_CEIL);
            case PWR_ZONE_7_CEIL:
                return super.getValue(null, DEFAULT_PROFILE_ID,
                        StdCfgType.PWR_ZONE_7_CEIL);
            case PWR_ZONE_COUNT:
                return super.getValue(null, DEFAULT_PROFILE_ID,
                        StdCfgType.PWR_ZONE_COUNT);
            case FIRST_DAY_OF_WEEK:
                return super.getValue(null, DEFAULT_PROFILE_ID,
                        StdCfgType.FIRST_DAY_OF_WEEK);
            case WEIGHT_HG:
                return super.getValue(null, DEFAULT_PROFILE_ID,
                        StdCfgType.WEIGHT_HG);
            case USER_PROFILE:
                StdUserProfile userProfile = (StdUserProfile) super.getValue(null,
                        DEFAULT_PROFILE_ID, StdCfgType.USER_PROFILE);
                // The base class holds an StdUserProfile; the Bolt side receives its code, and
                // setValue maps it back with fromCode.
                return userProfile.getCode();
            case LOG_LEVEL:
                return super.getValue(null,
                        DEFAULT_PROFILE_ID, StdCfgType.LOG_LEVEL);
            case MALE:
                return super.getValue(null, DEFAULT_PROFILE_ID,
                        StdCfgType.MALE);
            case METRIC_SPEED_DISTANCE:
                return super.getValue(null, DEFAULT_PROFILE_ID,
                        StdCfgType.METRIC_SPEED_DISTANCE);
            case METRIC_ELEVATION:
                return super.getValue(null, DEFAULT_PROFILE_ID,
                        StdCfgType.METRIC_ELEVATION);
            case METRIC_TEMPERATURE:
                return super.getValue(null, DEFAULT_PROFILE_ID,
                        StdCfgType.METRIC_TEMPERATURE);
            case METRIC_WEIGHT:
                return super.getValue(null, DEFAULT_PROFILE_ID,
                        StdCfgType.METRIC_WEIGHT);
            case LIFESTYLE:
                return super.getValue(null, DEFAULT_PROFILE_ID,
                        StdCfgType.LIFESTYLE);
            case TIME_FMT:
                return super.getValue(null, DEFAULT_PROFILE_ID,
                        StdCfgType.TIME_FMT);
            case SPD_ZONE_1_CEIL:
                return super.getValue(null, DEFAULT_PROFILE_ID,
                        StdCfgType.SPD_ZONE_1_CEIL);
            case SPD_ZONE_2_CEIL:
                return super.getValue(null, DEFAULT_PROFILE_ID,
                        StdCfgType.SPD_ZONE_2_CEIL);
            case SPD_ZONE_3_CEIL:
                return super.getValue(null, DEFAULT_PROFILE_ID,
                        StdCfgType.SPD_ZONE_3_CEIL);
            case SPD_ZONE_4_CEIL:
                return super.getValue(null, DEFAULT_PROFILE_ID,
                        StdCfgType.SPD_ZONE_4_CEIL);
            case PHONE_BATTERY:
                // The first read stores 50 through initDefault, so an unreported phone battery
                // reads as 50.
                return compPrefs.getInt(key, 0);
            case LOCALE: {
                String str = compPrefs.getString(key, "");

                // Stored as language, or language_country, and split back here: "en_GB" gives
                // Locale("en", "GB"), "de" gives Locale("de"), and any string with more than one
                // underscore is passed whole as the language.
                String[] tokens = str.split("_");
                if (tokens.length == 1) {
                    return new Locale(tokens[0]);
                }
                else if (tokens.length == 2) {
                    return new Locale(tokens[0], tokens[1]);
                }
                else {
                    return new Locale(str);
                }
            }
            case TARGET_DAILY_CALORIES:
                return super.getValue(null, DEFAULT_PROFILE_ID,
                        StdCfgType.TARGET_DAILY_CALORIES);
            case TARGET_WEEKLY_CALORIES:
                return super.getValue(null, DEFAULT_PROFILE_ID,
                        StdCfgType.TARGET_WEEKLY_CALORIES);
            case TARGET_WEEKLY_ACTIVE_TIME:
                return super.getValue(null, DEFAULT_PROFILE_ID,
                        StdCfgType.TARGET_WEEKLY_ACTIVE_TIME);
            case TARGET_DAILY_DISTANCE:
                return super.getValue(null, DEFAULT_PROFILE_ID,
                        StdCfgType.TARGET_DAILY_DISTANCE);
            case TARGET_DAILY_STEPS:
                return super.getValue(null, DEFAULT_PROFILE_ID,
                        StdCfgType.TARGET_DAILY_STEPS);
            case TARGET_WEEKLY_DISTANCE:
                return super.getValue(null, DEFAULT_PROFILE_ID,
                        StdCfgType.TARGET_WEEKLY_DISTANCE);
            case TARGET_WEEKLY_STEPS:
                return super.getValue(null, DEFAULT_PROFILE_ID,
                        StdCfgType.TARGET_WEEKLY_STEPS);
            default:
                // A companion setting without a case here fails hard with its key.
                throw new AssertionError(key);
        }
    }

    @NonNull
    public synchronized Object getValue(@Nullable String boltId, int sensorId, @NonNull BSensorCfg cfg) {
        // Sensor settings are never stored in this class; they pass straight to the base class
        // with the sensor id in the profile position.
        switch (cfg) {
            case WHEEL_CIRC_MM:
                return super.getValue(boltId, sensorId, StdSensorCfgType.WHEEL_CIRC_MM);
            case CRANK_LENGTH_M:
                return super.getValue(boltId, sensorId, StdSensorCfgType.CRANK_LENGTH_M);
            case DISPLAY_NAME:
                return super.getValue(boltId, sensorId, StdSensorCfgType.DISPLAY_NAME);
            case WHEEL_CIRC_AUTO_CAL:
                return super.getValue(boltId, sensorId, StdSensorCfgType.WHEEL_CIRC_AUTO_CAL);
            case SENSOR_LOCATION:
                return super.getValue(boltId, sensorId, StdSensorCfgType.SENSOR_LOCATION);
            case FRONT_GEAR_CFG:
                // Gear configs are returned as encoded bytes, and setValue decodes such bytes back
                // with the front or rear flag.
                return ((StdBikeGearCfg) super.getValue(boltId, sensorId, StdSensorCfgType.FRONT_GEAR_CFG)).encode();
            case REAR_GEAR_CFG:
                return ((StdBikeGearCfg) super.getValue(boltId, sensorId, StdSensorCfgType.REAR_GEAR_CFG)).encode();
            default:
                throw new AssertionError(cfg.name());
        }
    }

    @Override
    public synchronized boolean isGpsEnabled(@Nullable String boltId, @Nullable Integer appProfileId) {
        int gpsOverRide = (Integer) getValue(boltId, appProfileId, BBoltCfg.GPS_OVERRIDE);
        // GPS_OVERRIDE 0 defers to the base class's own rule, 1 forces GPS on and 2 forces it off;
        // any other value is flagged through Logger.assert_ and then treated like 0.
        switch (gpsOverRide) {
            case 0:
                return super.isGpsEnabled(boltId, appProfileId);
            case 1:
                return true;
            case 2:
                return false;
            default:
                Logger.assert_(gpsOverRide);
                return super.isGpsEnabled(boltId, appProfileId);
        }
    }

    public boolean isOpticalHrEnabled(@Nullable String boltId, int appProfileId) {
        // ENABLE_OPTICAL_HR is a profile setting whose first read stores true.
        return (boolean) getValue(boltId, appProfileId, BBoltCfg.ENABLE_OPTICAL_HR);
    }

    /**
     * Deleting the key means the next getValue stores the default again; a change notice is sent
     * only when the store reports that something was removed.
     */
    public void removeValue(@Nullable String boltId, int profileId, @NonNull BBoltCfg cfg) {
        Log.v(TAG, "removeValue", boltId, profileId, cfg);

        String key = BBoltCfgKey.toKey(boltId, profileId, cfg);

        if (mBoltPrefs.remove(key)) {
            onBoltCfgChanged(boltId, profileId, cfg, null);
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // HELPERS
    // /////////////////////////////////////////////////////////////////////////

    public synchronized void reset(@NonNull BCompCfg compCfg) {
        // initDefault overwrites the value only for PHONE_BATTERY and LOCALE; every other
        // companion setting is left as it is, but a change notice is still broadcast.
        L.d("reset", compCfg);
        initDefault(compCfg);
        onCompCfgChanged(compCfg);
    }

    @Override
    public void resetAppProfile(@Nullable String boltId, int profileId) {
        // After the base class resets its part, the Bolt keys for this profile that belong to
        // profile-specific settings (category 2) are deleted, each one sending a change notice
        // through removeValue.
        super.resetAppProfile(boltId, profileId);

        for (BBoltCfg bBoltCfg: BBoltCfg.VALUES) {
            // WORKOUT_TYPE and PROFILE_NAME are skipped, so they keep their values across a reset.
            if ((bBoltCfg != BBoltCfg.WORKOUT_TYPE) && (bBoltCfg != BBoltCfg.PROFILE_NAME)) {
                if (getStdCfgCategory(bBoltCfg) == 2) {
                    removeValue(boltId, profileId, bBoltCfg);
                }
            }
        }
    }

    public synchronized void setLedMode(@Nullable String boltId, int profileId, int ledMode) {
        // LED_MODE is a non-profile setting, so passing any profile other than DEFAULT_PROFILE_ID
        // logs a category warning but still stores the value under that profile's key.
        setValue(boltId, profileId, BBoltCfg.LED_MODE, ledMode, null);
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public synchronized Boolean setValue(@Nullable String boltId, int profileId, @NonNull BBoltCfg cfg, @NonNull Object val, @Nullable String intentTag) {

        // The profile id decides the expected category: DEFAULT_PROFILE_ID expects 1 and any other
        // id expects 2. A mismatch, such as writing DISPLAY_CFG with DEFAULT_PROFILE_ID, is only
        // logged and the write still goes ahead.
        int cfgCategory = profileId == DEFAULT_PROFILE_ID ? 1 : 2;
        if (cfgCategory != getStdCfgCategory(cfg)) {
            L.w("setValue invalid profile", profileId, "for", cfg);
        }

        L.d("setValue", boltId, profileId, cfg, ToString.obj(val));

        try {
            String key = BBoltCfgKey.toKey(boltId, profileId, cfg);
            Prefs bpg = mBoltPrefs;

            // Stays false for the settings forwarded to the base class, so the method returns
            // false for them even after storing and sends no notice from here.
            boolean success = false;

            switch (cfg) {
                case BOLTAPP_VERSION:
                    success = bpg.putString(key, (String) val);
                    break;
                case FOLLOW_WITH_HEADING:
                case KICKR_MODE_OVERRIDE_ALLOWED:
                case TOP_LED_NOTIF:
                case TOP_LED_WORKOUT:
                case TOP_LED_NAV:
                case BUZZ_NOTIF:
                case BUZZ_WORKOUT:
                case BUZZ_NAV:
                case BUZZ_MARIO:
                case ALERT_PHONE:
                case ALERT_MSG:
                case ALERT_EMAIL:
                case SEGMENTS_ENABLED:
                case SEGMENTS_AUTO_PAGE_CHANGE:
                case SEGMENTS_NOTIF_ON_OTHER_PAGES:
                case SEGMENTS_LEDS:
                case SEGMENTS_MUTED:
                case MUTE:
                case AUTO_UPDATE:
                case PLANS_NOTIF_ON_OTHER_PAGES:
                case PLANS_BUZZER:
                case PLANS_LEDS:
                case SEGMENTS_DURING_PLAN:
                case ENABLE_OPTICAL_HR:
                    // Casting val to the wrong wrapper type throws ClassCastException, which the
                    // catch below turns into a null result.
                    success = bpg.putBoolean(key, (Boolean) val);
                    break;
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
                case UPGRADE_STATE:
                case BACKLIGHT:
                case RUNNING_MODE:
                case POOL_LENGTH_CM:
                case RACE_LENGTH:
                case TRACK_LENGTH:
                    success = bpg.putInt(key, (Integer) val);
                    break;
                case FIRST_RUN_STATE:
                    // The Integer is unboxed explicitly before storing, with the same outcome as
                    // the integer group above.
                    int s = ((Integer) val).intValue();
                    success = bpg.putInt(key, s);
                    break;
                case LAST_LOCATION_LAT:
                case LAST_LOCATION_LON:
                    // Returns the store's result at once, so a location update never reaches
                    // onBoltCfgChanged and sends no change notice.
                    return bpg.putFloat(key, (Float) val);
                case DND_INTERVAL:
                    // Stored in milliseconds to match the read path, which rebuilds a TimePeriod
                    // from the long value.
                    long interval = ((TimePeriod) val).asMs();
                    success = bpg.putLong(key, interval);
                    break;
                case DND_END_TIME:
                case LAST_INTERACTION_TIME_SEC:
                    long endTime = ((TimeInstant) val).asMs();
                    success = bpg.putLong(key, endTime);
                    break;
                case PAGE_DEFN:
                case DISPLAY_CFG:
                case WATCHFACE_CFG:
                case LOG_MASK:
                    // The array is handed to the store as given; getValue later returns whatever
                    // the store yields for it.
                    success = bpg.putByteArray(key, (byte[]) val);
                    break;
                // The forwarded settings are written through the base class with no intent tag;
                // onStdCfgChanged below maps those standard types back to the matching BBoltCfg
                // change notice.
                case INCLUDE_ZERO_IN_AVG_CADENCE:
                    setValue(boltId, profileId, StdCfgType.INCLUDE_ZERO_IN_AVG_CADENCE, val,
                            null, null);
                    break;
                case INCLUDE_ZERO_IN_AVG_POWER:
                    setValue(boltId, profileId, StdCfgType.INCLUDE_ZERO_IN_AVG_POWER, val,
                            null, null);
                    break;
                case AUTO_LAP_CFG:
                    // An unknown auto-lap code gives null from fromCode and is dropped with no log
                    // and no notice.
                    StdAutoLapCfg stdAutoLapCfg = StdAutoLapCfg.fromCode((Integer) val);
                    if (stdAutoLapCfg != null) {
                        setValue(boltId, profileId, StdCfgType.AUTO_LAP_CFG,
                                stdAutoLapCfg, null, null);
                    }
                    break;
                case AUTO_LAP_TIME:
                    setValue(boltId, profileId, StdCfgType.AUTO_LAP_TIME, val,
                            null, null);
                    break;
                case AUTO_LAP_DIST:
                    setValue(boltId, profileId, StdCfgType.AUTO_LAP_DIST, val,
                            null, null);
                    break;
                case WORKOUT_TYPE:
                    int workoutType = (Integer) val;
                    setValue(boltId, profileId, StdCfgType.WORKOUT_TYPE, workoutType,
                            null, null);
                    break;
                case AUTO_PAUSE_SPEED:
                    setValue(boltId, profileId, StdCfgType.AUTO_PAUSE_SPEED, val,
                            null, null);
                    break;
                case AUTO_UPLOAD_ENABLED:
                    setValue(boltId, profileId, StdCfgType.AUTO_UPLOAD_ENABLED, val,
                            null, null);
                    break;
                case PLAN_AUTO_LAP_ON_INTERVAL:
                    setValue(boltId, profileId, StdCfgType.PLAN_AUTO_LAP_ON_INTERVAL, val,
                            null, null);
                    break;
                case GPS_OVERRIDE:
                    setValue(boltId, profileId, StdCfgType.GPS_OVERRIDE, val,
                            null, null);
                    break;
                case APP_PROFILE:
                    setValue(boltId, profileId, StdCfgType.APP_PROFILE, val,
                            null, null);
                    break;
                case PROFILE_IDS:
                    setValue(boltId, profileId, StdCfgType.PROFILE_IDS, val,
                            null, null);
                    break;
                case PROFILE_ID:
                    setValue(boltId, profileId, StdCfgType.PROFILE_ID, val,
                            null, null);
                    break;
                case PROFILE_ID_NEXT:
                    setValue(boltId, profileId, StdCfgType.PROFILE_ID_NEXT, val,
                            null, null);
                    break;
                case PROFILE_NAME:
                    setValue(boltId, profileId, StdCfgType.PROFILE_NAME, val,
                            null, null);
                    break;
                default:
                    // A BBoltCfg with no write case stores nothing and returns false, unlike
                    // getValue, which throws for unknown types.
                    break;
            }

            // The notice carries the caller's intentTag so receivers can tell which write
            // triggered it.
            if (success)
                onBoltCfgChanged(boltId, profileId, cfg, intentTag);

            return success;
        }
        catch (Exception e) {
            // Any failure, such as a bad cast of val, is logged and the method returns null, so
            // callers can tell a failed write (null) from a write that stored nothing (false).
            L.d("setValue Exception", e);
            e.printStackTrace();
        }

        return null;
    }

    public synchronized void setValue(@NonNull BCompCfg cfg, @NonNull Object val, @Nullable Long updateTimeMs) {
        L.d("setValue", cfg, ToString.obj(val));

        try {
            String key = toKey(cfg);

            boolean updated = false;

            switch (cfg) {
                case LOCALE:
                    // Only the language and country are kept: Locale("en", "GB") is stored as
                    // "en_GB" and Locale("fr") as "fr", which getValue splits back the same way.
                    // Any variant is dropped.
                    Locale locale = (Locale) val;
                    StringBuilder sb = new StringBuilder();
                    String language = locale.getLanguage();
                    String country = locale.getCountry();
                    sb.append(language);
                    if (country != null && country.length() > 0) {
                        sb.append("_").append(country);
                    }
                    updated = mCompPrefs.putString(key, sb.toString());
                    break;

                case PHONE_BATTERY:
                    updated = mCompPrefs.putInt(key, ((Integer) val).intValue());
                    break;

                // Merges the Bolt share-site mask into the stored share-site mask
                case AUTO_UPLOAD_MASK:
                    // The standard mask is fetched, the Bolt mask is merged into that same array
                    // by the helper, whose return value is not used, and then the array is stored
                    // as the user value with the caller's update time.
                    byte[] sstMask = (byte[]) getValue(null, DEFAULT_PROFILE_ID,
                            StdCfgType.AUTO_UPLOAD_MASK);
                    BShareSiteTypeHelper.updateSstWithBsstMask(sstMask, (byte[]) val);
                    setUserValue(StdCfgType.AUTO_UPLOAD_MASK, sstMask, updateTimeMs);
                    break;

                case USER_PROFILE:
                    // An unknown profile code gives null and is ignored without a log.
                    StdUserProfile stdUserProfile = StdUserProfile.fromCode((Integer) val);
                    if (stdUserProfile != null) {
                        setUserValue(StdCfgType.USER_PROFILE, stdUserProfile, updateTimeMs);
                    }
                    break;
                case LOG_LEVEL:
                    // User settings go to the base class together with the caller's updateTimeMs;
                    // change notices for them come back through onStdCfgChanged rather than from
                    // updated below.
                    setUserValue(StdCfgType.LOG_LEVEL, val, updateTimeMs);
                    break;
                case WEIGHT_HG:
                    setUserValue(StdCfgType.WEIGHT_HG, val, updateTimeMs);
                    break;
                case DOB:
                    setUserValue(StdCfgType.DOB, val, updateTimeMs);
                    break;
                case POWER_FTP:
                    setUserValue(StdCfgType.POWER_FTP, val, updateTimeMs);
                    break;
                case HEIGHT_CM:
                    setUserValue(StdCfgType.HEIGHT_CM, val, updateTimeMs);
                    break;
                case HR_BURN_RATE:
                    setUserValue(StdCfgType.HR_BURN_RATE, val, updateTimeMs);
                    break;
                case HR_BURST_RATE:
                    setUserValue(StdCfgType.HR_BURST_RATE, val, updateTimeMs);
                    break;
                case HR_MAX:
                    setUserValue(StdCfgType.HR_MAX, val, updateTimeMs);
                    break;
                case HR_RESTING:
                    setUserValue(StdCfgType.HR_RESTING, val, updateTimeMs);
                    break;
                case HR_ZONE_1_CEIL:
                    setUserValue(StdCfgType.HR_ZONE_1_CEIL, val, updateTimeMs);
                    break;
                case HR_ZONE_2_CEIL:
                    setUserValue(StdCfgType.HR_ZONE_2_CEIL, val, updateTimeMs);
                    break;
                case HR_ZONE_3_CEIL:
                    setUserValue(StdCfgType.HR_ZONE_3_CEIL, val, updateTimeMs);
                    break;
                case HR_ZONE_4_CEIL:
                    setUserValue(StdCfgType.HR_ZONE_4_CEIL, val, updateTimeMs);
                    break;
                case PWR_ZONE_1_CEIL:
                    setUserValue(StdCfgType.PWR_ZONE_1_CEIL, val, updateTimeMs);
                    break;
                case PWR_ZONE_2_CEIL:
                    setUserValue(StdCfgType.PWR_ZONE_2_CEIL, val, updateTimeMs);
                    break;
                case PWR_ZONE_3_CEIL:
                    setUserValue(StdCfgType.PWR_ZONE_3_CEIL, val, updateTimeMs);
                    break;
                case PWR_ZONE_4_CEIL:
                    setUserValue(StdCfgType.PWR_ZONE_4_CEIL, val, updateTimeMs);
                    break;
                case PWR_ZONE_5_CEIL:
                    setUserValue(StdCfgType.PWR_ZONE_5_CEIL, val, updateTimeMs);
                    break;
                case PWR_ZONE_6_CEIL:
                    setUserValue(StdCfgType.PWR_ZONE_6_CEIL, val, updateTimeMs);
                    break;
                case PWR_ZONE_7_CEIL:
                    setUserValue(StdCfgType.PWR_ZONE_7_CEIL, val, updateTimeMs);
                    break;
                case PWR_ZONE_COUNT:
                    setUserValue(StdCfgType.PWR_ZONE_COUNT, val, updateTimeMs);
                    break;

                case MALE:
                    setUserValue(StdCfgType.MALE, val, updateTimeMs);
                    break;
                case METRIC_SPEED_DISTANCE:
                    setUserValue(StdCfgType.METRIC_SPEED_DISTANCE, val, updateTimeMs);
                    break;
                case METRIC_ELEVATION:
                    setUserValue(StdCfgType.METRIC_ELEVATION, val, updateTimeMs);
                    break;
                case METRIC_TEMPERATURE:
                    setUserValue(StdCfgType.METRIC_TEMPERATURE, val, updateTimeMs);
                    break;
                case METRIC_WEIGHT:
                    setUserValue(StdCfgType.METRIC_WEIGHT, val, updateTimeMs);
                    break;
                case LIFESTYLE:
                    setUserValue(StdCfgType.LIFESTYLE, val, updateTimeMs);
                    break;
                case TIME_FMT:
                    setUserValue(StdCfgType.TIME_FMT, val, updateTimeMs);
                    break;

                case FIRST_DAY_OF_WEEK:
                    setUserValue(StdCfgType.FIRST_DAY_OF_WEEK, val, updateTimeMs);
                    break;
                case SPD_ZONE_1_CEIL:
                    setUserValue(StdCfgType.SPD_ZONE_1_CEIL, val, updateTimeMs);
                    break;
                case SPD_ZONE_2_CEIL:
                    setUserValue(StdCfgType.SPD_ZONE_2_CEIL, val, updateTimeMs);
                    break;
                case SPD_ZONE_3_CEIL:
                    setUserValue(StdCfgType.SPD_ZONE_3_CEIL, val, updateTimeMs);
                    break;
                case SPD_ZONE_4_CEIL:
                    setUserValue(StdCfgType.SPD_ZONE_4_CEIL, val, updateTimeMs);
                    break;

                case TARGET_DAILY_CALORIES:
                    setUserValue(StdCfgType.TARGET_DAILY_CALORIES, val, updateTimeMs);
                    break;
                case TARGET_WEEKLY_CALORIES:
                    setUserValue(StdCfgType.TARGET_WEEKLY_CALORIES, val, updateTimeMs);
                    break;
                case TARGET_WEEKLY_ACTIVE_TIME:
                    setUserValue(StdCfgType.TARGET_WEEKLY_ACTIVE_TIME, val, updateTimeMs);
                    break;
                case TARGET_DAILY_DISTANCE:
                    setUserValue(StdCfgType.TARGET_DAILY_DISTANCE, val, updateTimeMs);
                    break;
                case TARGET_DAILY_STEPS:
                    setUserValue(StdCfgType.TARGET_DAILY_STEPS, val, updateTimeMs);
                    break;
                case TARGET_WEEKLY_DISTANCE:
                    setUserValue(StdCfgType.TARGET_WEEKLY_DISTANCE, val, updateTimeMs);
                    break;
                case TARGET_WEEKLY_STEPS:
                    setUserValue(StdCfgType.TARGET_WEEKLY_STEPS, val, updateTimeMs);
                    break;

                case BOLT_TIME:
                // Live time values cannot be stored; trying one is flagged through Logger.assert_
                // and nothing changes.
                case BOLT_TIME_ZONE:
                case BOLT_TIME_INFO:
                    Logger.assert_("Set cfg is not supported " + cfg);
                    break;


            }

            // updated is set only by the LOCALE and PHONE_BATTERY cases, the two kept in
            // mCompPrefs, so only they send a notice directly from here.
            if (updated) onCompCfgChanged(cfg);
        }
        catch (Exception e) {
            // Failures, such as val of the wrong type, are logged and swallowed; this overload
            // returns nothing, so callers cannot see that a write failed.
            L.d("setValue Exception", e);
            e.printStackTrace();
        }
    }

    public synchronized void setValue(@Nullable String boltId, int profileId, @NonNull BSensorCfg cfg, @NonNull Object val) {
        L.d("setValue", boltId, profileId, cfg, ToString.obj(val));

        try {
            // Every sensor setting is stored by the base class; notices come from
            // onStdSensorCfgChanged below, not from this method.
            switch (cfg) {
                case WHEEL_CIRC_MM:
                    setValue(boltId, profileId, StdSensorCfgType.WHEEL_CIRC_MM, val);
                    break;
                case CRANK_LENGTH_M:
                    setValue(boltId, profileId, StdSensorCfgType.CRANK_LENGTH_M, val);
                    break;
                case DISPLAY_NAME:
                    setValue(boltId, profileId, StdSensorCfgType.DISPLAY_NAME, val);
                    break;
                case WHEEL_CIRC_AUTO_CAL:
                    setValue(boltId, profileId, StdSensorCfgType.WHEEL_CIRC_AUTO_CAL, val);
                    break;
                case SENSOR_LOCATION:
                    setValue(boltId, profileId, StdSensorCfgType.SENSOR_LOCATION, val);
                    break;
                case FRONT_GEAR_CFG:
                    // The incoming bytes are decoded as a front gear config (flag true); a null
                    // result leaves the stored config unchanged.
                    StdBikeGearCfg stdBikeGearCfg = StdBikeGearCfg
                            .decode(true, new Decoder((byte[]) val));
                    if (stdBikeGearCfg != null) {
                        setValue(boltId, profileId, StdSensorCfgType.FRONT_GEAR_CFG, stdBikeGearCfg);
                    }
                    break;
                case REAR_GEAR_CFG:
                    // The same decoding with the flag false for the rear gear config.
                    StdBikeGearCfg stdBikeGearCfg2 = StdBikeGearCfg
                            .decode(false, new Decoder((byte[]) val));
                    if (stdBikeGearCfg2 != null) {
                        setValue(boltId, profileId, StdSensorCfgType.REAR_GEAR_CFG, stdBikeGearCfg2);
                    }
                    break;
            }
        }
        catch (Exception e) {
            L.d("setValue Exception", e);
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unused")
    protected void onBoltCfgChanged(@Nullable String boltId, int profileId, @NonNull BBoltCfg cfg, @Nullable String intentTag) {
        // Broadcasts through the Listener's static helper using the manager's own Context;
        // subclasses may override this to add work before or after the broadcast.
        BCfgManager.Listener.notifyBoltCfgChanged(getContext(), boltId, profileId, cfg, intentTag);
    }

    protected void onCompCfgChanged(@NonNull BCompCfg cfg) {
        // Every companion change, including ones mirrored from the base class, ends up in this
        // single broadcast.
        BCfgManager.Listener.notifyCompCfgChanged(getContext(), cfg);
    }

    @SuppressWarnings("unused")
    protected void onSensorCfgChanged(@Nullable String boltId, int sensorId, @NonNull BSensorCfg cfg) {
        // Reached only from onStdSensorCfgChanged, after the base class has handled the sensor
        // change.
        BCfgManager.Listener.notifySensorCfgChanged(getContext(), boltId, sensorId, cfg);
    }

    @OverridingMethodsMustInvokeSuper
    @Override
    protected void onStart() {
        super.onStart();

        // The test receiver is registered only in debug builds, and onStop unregisters it under
        // the same condition so the start and stop calls stay paired.
        Context ctx = getContext();
        if (AppEnv.isDebug(ctx)) {
            mTestReceiver.start(ctx);
        }
    }

    @Override
    protected void onStdCfgChanged(@Nullable String boltId, int profileId, @NonNull StdCfgType stdCfgType, @Nullable String intentTag) {
        // The base class's own handling runs first; this switch then repeats the change as a Bolt
        // or companion notice so Listener subclasses see the types they know.
        super.onStdCfgChanged(boltId, profileId, stdCfgType, intentTag);

        // User-wide standard settings become companion notices with no Bolt or profile;
        // per-profile ones become Bolt notices that keep the Bolt id, profile id and intent tag. A
        // standard type not listed here produces no extra notice.
        switch (stdCfgType) {
            case AUTO_UPLOAD_MASK:
                onCompCfgChanged(BCompCfg.AUTO_UPLOAD_MASK);
                break;
            case TARGET_DAILY_CALORIES:
                onCompCfgChanged(BCompCfg.TARGET_DAILY_CALORIES);
                break;
            case TARGET_WEEKLY_CALORIES:
                onCompCfgChanged(BCompCfg.TARGET_WEEKLY_CALORIES);
                break;
            case TARGET_WEEKLY_ACTIVE_TIME:
                onCompCfgChanged(BCompCfg.TARGET_WEEKLY_ACTIVE_TIME);
                break;
            case TARGET_DAILY_DISTANCE:
                onCompCfgChanged(BCompCfg.TARGET_DAILY_DISTANCE);
                break;
            case TARGET_DAILY_STEPS:
                onCompCfgChanged(BCompCfg.TARGET_DAILY_STEPS);
                break;
            case TARGET_WEEKLY_DISTANCE:
                onCompCfgChanged(BCompCfg.TARGET_WEEKLY_DISTANCE);
                break;
            case TARGET_WEEKLY_STEPS:
                onCompCfgChanged(BCompCfg.TARGET_WEEKLY_STEPS);
                break;
            case DOB:
                onCompCfgChanged(BCompCfg.DOB);
                break;
            case POWER_FTP:
                onCompCfgChanged(BCompCfg.POWER_FTP);
                break;
            case HEIGHT_CM:
                onCompCfgChanged(BCompCfg.HEIGHT_CM);
                break;
            case HR_BURN_RATE:
                onCompCfgChanged(BCompCfg.HR_BURN_RATE);
                break;
            case HR_BURST_RATE:
                onCompCfgChanged(BCompCfg.HR_BURST_RATE);
                break;
            case HR_MAX:
                onCompCfgChanged(BCompCfg.HR_MAX);
                break;
            case HR_RESTING:
                onCompCfgChanged(BCompCfg.HR_RESTING);
                break;
            case HR_ZONE_1_CEIL:
                onCompCfgChanged(BCompCfg.HR_ZONE_1_CEIL);
                break;
            case HR_ZONE_2_CEIL:
                onCompCfgChanged(BCompCfg.HR_ZONE_2_CEIL);
                break;
            case HR_ZONE_3_CEIL:
                onCompCfgChanged(BCompCfg.HR_ZONE_3_CEIL);
                break;
            case HR_ZONE_4_CEIL:
                onCompCfgChanged(BCompCfg.HR_ZONE_4_CEIL);
                break;
            case LIFESTYLE:
                onCompCfgChanged(BCompCfg.LIFESTYLE);
                break;
            case PWR_ZONE_1_CEIL:
                onCompCfgChanged(BCompCfg.PWR_ZONE_1_CEIL);
                break;
            case PWR_ZONE_2_CEIL:
                onCompCfgChanged(BCompCfg.PWR_ZONE_2_CEIL);
                break;
            case PWR_ZONE_3_CEIL:
                onCompCfgChanged(BCompCfg.PWR_ZONE_3_CEIL);
                break;
            case PWR_ZONE_4_CEIL:
                onCompCfgChanged(BCompCfg.PWR_ZONE_4_CEIL);
                break;
            case PWR_ZONE_5_CEIL:
                onCompCfgChanged(BCompCfg.PWR_ZONE_5_CEIL);
                break;
            case PWR_ZONE_6_CEIL:
                onCompCfgChanged(BCompCfg.PWR_ZONE_6_CEIL);
                break;
            case PWR_ZONE_7_CEIL:
                onCompCfgChanged(BCompCfg.PWR_ZONE_7_CEIL);
                break;
            case PWR_ZONE_COUNT:
                onCompCfgChanged(BCompCfg.PWR_ZONE_COUNT);
                break;
            case FIRST_DAY_OF_WEEK:
                onCompCfgChanged(BCompCfg.FIRST_DAY_OF_WEEK);
                break;
            case SPD_ZONE_1_CEIL:
                onCompCfgChanged(BCompCfg.SPD_ZONE_1_CEIL);
                break;
            case SPD_ZONE_2_CEIL:
                onCompCfgChanged(BCompCfg.SPD_ZONE_2_CEIL);
                break;
            case SPD_ZONE_3_CEIL:
                onCompCfgChanged(BCompCfg.SPD_ZONE_3_CEIL);
                break;
            case SPD_ZONE_4_CEIL:
                onCompCfgChanged(BCompCfg.SPD_ZONE_4_CEIL);
                break;
            case TIME_FMT:
                onCompCfgChanged(BCompCfg.TIME_FMT);
                break;
            case USER_PROFILE:
                onCompCfgChanged(BCompCfg.USER_PROFILE);
                break;
            case LOG_LEVEL:
                onCompCfgChanged(BCompCfg.LOG_LEVEL);
                break;
            case WEIGHT_HG:
                onCompCfgChanged(BCompCfg.WEIGHT_HG);
                break;
            case MALE:
                onCompCfgChanged(BCompCfg.MALE);
                break;
            case METRIC_SPEED_DISTANCE:
                onCompCfgChanged(BCompCfg.METRIC_SPEED_DISTANCE);
                break;
            case METRIC_ELEVATION:
                onCompCfgChanged(BCompCfg.METRIC_ELEVATION);
                break;
            case METRIC_TEMPERATURE:
                onCompCfgChanged(BCompCfg.METRIC_TEMPERATURE);
                break;
            case METRIC_WEIGHT:
                onCompCfgChanged(BCompCfg.METRIC_WEIGHT);
                break;
            case INCLUDE_ZERO_IN_AVG_CADENCE:
                onBoltCfgChanged(boltId, profileId, BBoltCfg.INCLUDE_ZERO_IN_AVG_CADENCE, intentTag);
                break;
            case INCLUDE_ZERO_IN_AVG_POWER:
                onBoltCfgChanged(boltId, profileId, BBoltCfg.INCLUDE_ZERO_IN_AVG_POWER, intentTag);
                break;
            case AUTO_LAP_CFG:
                onBoltCfgChanged(boltId, profileId, BBoltCfg.AUTO_LAP_CFG, intentTag);
                break;
            case AUTO_LAP_DIST:
                onBoltCfgChanged(boltId, profileId, BBoltCfg.AUTO_LAP_DIST, intentTag);
                break;
            case AUTO_LAP_TIME:
                onBoltCfgChanged(boltId, profileId, BBoltCfg.AUTO_LAP_TIME, intentTag);
                break;
            case AUTO_PAUSE_SPEED:
                onBoltCfgChanged(boltId, profileId, BBoltCfg.AUTO_PAUSE_SPEED, intentTag);
                break;
            case AUTO_UPLOAD_ENABLED:
                onBoltCfgChanged(boltId, profileId, BBoltCfg.AUTO_UPLOAD_ENABLED, intentTag);
                break;
            case WORKOUT_TYPE:
                onBoltCfgChanged(boltId, profileId, BBoltCfg.WORKOUT_TYPE, intentTag);
                break;
            case PLAN_AUTO_LAP_ON_INTERVAL:
                onBoltCfgChanged(boltId, profileId, BBoltCfg.PLAN_AUTO_LAP_ON_INTERVAL, intentTag);
                break;
            case PROFILE_IDS:
                onBoltCfgChanged(boltId, profileId, BBoltCfg.PROFILE_IDS, intentTag);
                break;
            case PROFILE_ID:
                onBoltCfgChanged(boltId, profileId, BBoltCfg.PROFILE_ID, intentTag);
                break;
            case PROFILE_ID_NEXT:
                onBoltCfgChanged(boltId, profileId, BBoltCfg.PROFILE_ID_NEXT, intentTag);
                break;
            case PROFILE_NAME:
                onBoltCfgChanged(boltId, profileId, BBoltCfg.PROFILE_NAME, intentTag);
                break;
            case GPS_OVERRIDE:
                onBoltCfgChanged(boltId, profileId, BBoltCfg.GPS_OVERRIDE, intentTag);
                break;
            case APP_PROFILE:
                onBoltCfgChanged(boltId, profileId, BBoltCfg.APP_PROFILE, intentTag);
                break;
        }
    }

    @Override
    protected void onStdSensorCfgChanged(@Nullable String boltId, int sensorId, @NonNull StdSensorCfgType stdSensorCfgType) {
        // Same mirroring for sensor config.
        super.onStdSensorCfgChanged(boltId, sensorId, stdSensorCfgType);

        // Each listed standard sensor setting is repeated as the BSensorCfg of the same name with
        // the sensor id unchanged; any other type produces no notice.
        switch (stdSensorCfgType) {
            case DISPLAY_NAME:
                onSensorCfgChanged(boltId, sensorId, BSensorCfg.DISPLAY_NAME);
                break;
            case WHEEL_CIRC_MM:
                onSensorCfgChanged(boltId, sensorId, BSensorCfg.WHEEL_CIRC_MM);
                break;
            case WHEEL_CIRC_AUTO_CAL:
                onSensorCfgChanged(boltId, sensorId, BSensorCfg.WHEEL_CIRC_AUTO_CAL);
                break;
            case SENSOR_LOCATION:
                onSensorCfgChanged(boltId, sensorId, BSensorCfg.SENSOR_LOCATION);
                break;
            case FRONT_GEAR_CFG:
                onSensorCfgChanged(boltId, sensorId, BSensorCfg.FRONT_GEAR_CFG);
                break;
            case REAR_GEAR_CFG:
                onSensorCfgChanged(boltId, sensorId, BSensorCfg.REAR_GEAR_CFG);
                break;
            case CRANK_LENGTH_M:
                onSensorCfgChanged(boltId, sensorId, BSensorCfg.CRANK_LENGTH_M);
                break;
        }
    }

    @OverridingMethodsMustInvokeSuper
    @Override
    protected void onStop() {
        super.onStop();
        // Unregisters the test receiver under the same debug check onStart used to register it.
        if (AppEnv.isDebug(getContext())) {
            mTestReceiver.stop();
        }
    }

    @Override
    protected void resetAllCfg(@Nullable String boltId) {
        L.w("resetAllCfg");
        // After the base class resets, both stores here are emptied, so every Bolt and companion
        // value falls back to its default on the next read.
        super.resetAllCfg(boltId);
        mBoltPrefs.clearAll();
        mCompPrefs.clearAll();
    }

    private void initDefault(@NonNull BCompCfg cfg) {
        // Only two companion settings live in this store; for any other the method does nothing,
        // which is why reset() leaves them unchanged.
        String key = toKey(cfg);

        Prefs compPrefs = mCompPrefs;
        switch (cfg) {
            case PHONE_BATTERY:
                // The same 50 that getCompanionBatteryPercent reports before the phone sends a
                // real level.
                compPrefs.putInt(key, 50);
                break;
            case LOCALE:
                // Only the language of DEFAULT_LANGUAGE is stored, so the first getLocale gives a
                // Locale without a country.
                compPrefs.putString(key, DEFAULT_LANGUAGE.getLanguage());
                break;

            default:
        }
    }

    /**
     * The boltId and profileId parameters are not used; the precomputed key already identifies the
     * Bolt and profile.
     */
    private void initDefault(@Nullable String boltId, @Nullable Integer profileId, @NonNull BBoltCfg cfg, @NonNull String key) {
        Prefs bpg = mBoltPrefs;
        switch (cfg) {
            case BOLTAPP_VERSION:
                bpg.putString(key, "");
                break;
            case FOLLOW_WITH_HEADING:
            case BUZZ_NAV:
            case BUZZ_MARIO:
            case SEGMENTS_MUTED:
            case MUTE:

            case AUTO_UPDATE:
            case SEGMENTS_DURING_PLAN:
                // These flags start off for every new Bolt and profile.
                bpg.putBoolean(key, false);
                break;
            case KICKR_MODE_OVERRIDE_ALLOWED:

            case TOP_LED_NOTIF:
            case TOP_LED_WORKOUT:
            case TOP_LED_NAV:
            case BUZZ_NOTIF:
            case BUZZ_WORKOUT:
            case ALERT_PHONE:
            case ALERT_MSG:
            case ALERT_EMAIL:
            case SEGMENTS_ENABLED:
            case SEGMENTS_AUTO_PAGE_CHANGE:
            case SEGMENTS_NOTIF_ON_OTHER_PAGES:
            case SEGMENTS_LEDS:
            case PLANS_NOTIF_ON_OTHER_PAGES:
            case PLANS_BUZZER:
            case PLANS_LEDS:
            case ENABLE_OPTICAL_HR:
                // These flags start on, so they read true until a value is written.
                bpg.putBoolean(key, true);
                break;
            case UPGRADE_DOWNLOAD_PERCENT:
                bpg.putInt(key, 255);
                break;
            case BOLT_BATTERY:
                bpg.putInt(key, 50);
                break;
            case BACKLIGHT_DURATION_SEC:
                bpg.putInt(key, 5);
                break;
            case ZOOM_MIN_LEVEL:
            case USER_OUTDOOR_MODE:
                bpg.putInt(key, 1);
                break;
            case WIFI_NW_COUNT:
            case RACE_LENGTH:
            case TRACK_LENGTH:
                bpg.putInt(key, 0);
                break;
            case AUTO_SHUTDOWN_DURATION:
                // Debug builds get a longer shutdown default (60) than the release value in
                // DEFAULT_AUTO_SHUTDOWN_DURATION_MIN.
                if (AppEnv.isDebug(getContext())) {
                    bpg.putInt(key, 60);
                }
                else {
                    bpg.putInt(key, DEFAULT_AUTO_SHUTDOWN_DURATION_MIN);
                }
                break;

            case LED_MODE:
                bpg.putInt(key, DEFAULT_LED_MODE);
                break;
            case LED_MODE_OVERRIDE:
                bpg.putInt(key, 0);
                break;
            case THEME_COLOR:
                bpg.putInt(key, 0);
                break;
            case UPGRADE_STATE:
                bpg.putInt(key, 0);
                break;
            case BACKLIGHT:
                // Uses whatever sDefaultBBacklightCfg holds at this first read, which
                // setDefaultBBacklightCfg can change beforehand.
                bpg.putInt(key, sDefaultBBacklightCfg);
                break;
            case RUNNING_MODE:
                bpg.putInt(key, 0);
                break;
            case POOL_LENGTH_CM:
                bpg.putInt(key, 2500);
                break;
            case LAST_LOCATION_LAT:
            case LAST_LOCATION_LON:
                bpg.putFloat(key, 0);
                break;
            case DND_INTERVAL:
            case DND_END_TIME:
            case LAST_INTERACTION_TIME_SEC:
                // A zero long reads back as TimePeriod.fromMs(0) or TimeInstant.fromMs(0).
                bpg.putLong(key, 0);
                break;
            case FIRST_RUN_STATE:
                bpg.putInt(key, 0);
                break;
            case PAGE_DEFN:

                // Every Bolt and profile stores the same shared static array as its default page
                // definition.
                bpg.putByteArray(key, DEFAULT_PAGE_DEFN_BYTES);
                break;
        }
    }

    /**
     * Holder for the key format of Bolt settings; only the static toKey is used by this class.
     */
    private static class BBoltCfgKey {

        @NonNull
        final BBoltCfg type;

        @NonNull
        final String boltId;

        BBoltCfgKey(@NonNull BBoltCfg type, @NonNull String boltId) {
            this.type = type;
            this.boltId = boltId;
        }

        @NonNull
        static String toKey(@Nullable String boltId, int profileId, @NonNull BBoltCfg cfg) {
            // A null Bolt id becomes an empty id, so settings written without a Bolt share one key
            // per type and profile.
            if (boltId == null) boltId = "";

            int type = cfg.getCode();

            // 65535 marks non-profile config, which is keyed without a profile id
            if (profileId == DEFAULT_PROFILE_ID) {
                // For a type code of 7 and Bolt id "abc" this gives {"type":7,"boltId":"abc"}; any
                // other profile id adds a field, so the same setting gets a separate key per
                // profile.
                return "{\"type\":" + type + ",\"boltId\":\"" + boltId + "\"}";
            }
            else {
                // For profile 2 the same example becomes
                // {"type":7,"boltId":"abc","cfgProfileId":2}; the id is written as given without
                // escaping, so it becomes part of the key text.
                return "{\"type\":" + type + ",\"boltId\":\"" + boltId + "\",\"cfgProfileId\":" + profileId + "}";
            }
        }

    }

    /**
     * Subclasses register through the base Listener and override only the three protected hooks;
     * the receive and filter methods are final so that extras are always checked first.
     */
    public abstract static class Listener extends StdCfgManager.Listener {

        // PRIVATE

        private static final String PREFIX = TAG + ".";

        /**
         * Action names are TAG plus a suffix; the sensor action is named DEVICE_CFG_CHANGED, and
         * senders and receivers both use these constants, so only they must agree.
         */
        private static final String BOLT_CFG_CHANGED1 = PREFIX + "BOLT_CFG_CHANGED";

        private static final String COMP_CFG_CHANGED = PREFIX + "COMP_CFG_CHANGED";

        private static final String SENSOR_CFG_CHANGED = PREFIX + "DEVICE_CFG_CHANGED";

        @Override
        protected final void onReceive(@NonNull String action, @NonNull Intent intent) {
            // The base class handles its own actions first; this switch then handles the three
            // actions defined here.
            super.onReceive(action, intent);

            switch (action) {
                case COMP_CFG_CHANGED: {
                    // A missing or unreadable companion type is logged and the hook is not called.
                    BCompCfg compCfg = (BCompCfg) intent.getSerializableExtra("compCfg");
                    if (compCfg == null) {
                        L.es("onReceive no type");
                        return;
                    }

                    onCompCfgChanged(compCfg);

                    break;
                }
                case BOLT_CFG_CHANGED1: {
                    BBoltCfg boltCfg = (BBoltCfg) intent.getSerializableExtra("boltCfg");
                    // -1 stands for a missing profile id, and any negative id is rejected together
                    // with a missing boltCfg.
                    Integer appProfileId = intent.getIntExtra("profileId", -1);
                    if (boltCfg == null || appProfileId < 0) {
                        L.es("onReceive invalid args", boltCfg, appProfileId);
                        return;
                    }

                    // The Bolt id may be absent, because the sender adds it only when it is not
                    // null; the hooks then receive null.
                    @Nullable String boltId = intent.getStringExtra("boltId");
                    @Nullable String intentTag = intent.getStringExtra("intentTag");
                    onBoltCfgChanged(boltId, appProfileId, boltCfg, intentTag);

                    break;
                }
                case SENSOR_CFG_CHANGED: {
                    String boltId = intent.getStringExtra("boltId");
                    int sensorId = intent.getIntExtra("sensorId", -1);
                    BSensorCfg sensorCfg = (BSensorCfg) intent.getSerializableExtra("sensorCfg");

                    // A missing sensor id (-1) or sensor type drops the intent; a missing Bolt id
                    // is allowed.
                    if (sensorId == -1 || sensorCfg == null) {
                        L.es("onReceive invalid args", sensorId, sensorCfg);
                        return;
                    }

                    onSensorCfgChanged(boltId, sensorId, sensorCfg);

                    break;
                }
            }
        }

        @Override
        protected final void populateFilter(@NonNull IntentFilter filter) {
            // The base actions are added first so one receiver handles the base class's events and
            // these three.
            super.populateFilter(filter);
            filter.addAction(COMP_CFG_CHANGED);
            filter.addAction(BOLT_CFG_CHANGED1);
            filter.addAction(SENSOR_CFG_CHANGED);
        }

        // PRIVATE

        private static synchronized void notifyBoltCfgChanged(@NonNull Context context,
                                                              @Nullable String boltId,
                                                              int profileId, @NonNull BBoltCfg cfg, @Nullable String intentTag) {
            Intent intent = new Intent(BOLT_CFG_CHANGED1);
            // The Bolt id is omitted when null, which the receiver reads back as null.
            if (boltId != null) intent.putExtra("boltId", boltId);
            intent.putExtra("boltCfg", cfg);
            intent.putExtra("profileId", profileId);
            // The intent tag is added even when null, and the receiver reads it back unchanged.
            intent.putExtra("intentTag", intentTag);
            sendLocalBroadcast(context, intent);
        }

        private static synchronized void notifyCompCfgChanged(@NonNull Context ctx, @NonNull BCompCfg cfg) {
            Intent intent = new Intent(COMP_CFG_CHANGED);
            // Companion notices carry only the setting type; receivers must call getValue to learn
            // the new value.
            intent.putExtra("compCfg", cfg);
            sendLocalBroadcast(ctx, intent);
        }

        private static synchronized void notifySensorCfgChanged(@NonNull Context context,
                                                                @Nullable String boltId,
                                                                int sensorId, @NonNull BSensorCfg cfg) {
            Intent intent = new Intent(SENSOR_CFG_CHANGED);
            // Same pattern as the Bolt notice; the receiver rejects the intent if sensorId is -1.
            if (boltId != null) intent.putExtra("boltId", boltId);
            intent.putExtra("sensorId", sensorId);
            intent.putExtra("sensorCfg", cfg);
            sendLocalBroadcast(context, intent);
        }

        // PROTECTED

        protected void onBoltCfgChanged(@Nullable String boltId, int profileId, @NonNull BBoltCfg cfg, @Nullable String intentTag) {

        }

        /**
         * Empty default hooks; they run on the receiving side only after the extras have passed
         * the checks in onReceive.
         */
        protected void onCompCfgChanged(@NonNull BCompCfg cfg) {

        }

        protected void onSensorCfgChanged(@Nullable String boltId, int sensorId, @NonNull BSensorCfg cfg) {

        }

    }

    /**
     * Present only in debug builds: intents with action SET_BOOL, SET_INT or SET_FLOAT and extras
     * cfgType "B", cfgCode and val set one non-profile Bolt setting.
     */
    @NonNull
    private final GlobalIntentListener mTestReceiver = new GlobalIntentListener() {

        private static final String PREFIX = TAG + ".";

        private static final String SET_BOOL = PREFIX + "SET_BOOL";

        private static final String SET_FLOAT = PREFIX + "SET_FLOAT";

        private static final String SET_INT = PREFIX + "SET_INT";

        @Override
        protected void onReceive(@NonNull String action, @NonNull Intent intent) {
            L.w("onReceive", action);

            // Without cfgType the intent is dropped before any other extra is read.
            String cfgType = intent.getStringExtra("cfgType");
            if (cfgType == null) {
                L.e("onReceive invalid cfgType");
                return;
            }

            L.w("onReceive cfgType=" + cfgType);

            BBoltCfg boltCfg = null;

            // The code is turned into a BBoltCfg only when cfgType is "B"; other types leave
            // boltCfg null, so the intent is skipped below.
            int cfgCode = intent.getIntExtra("cfgCode", -1);
            if (cfgType.equals("B")) {
                boltCfg = BBoltCfg.fromCode(cfgCode);
                L.w("onReceive boltCfg=" + boltCfg);
            }

            Object val = null;

            if (intent.hasExtra("val")) {
                // Booleans arrive as an int extra, with 1 meaning true and any other number false;
                // for example SET_BOOL with val 1 gives true.
                if (action.equals(SET_BOOL)) {
                    boolean boolVal = intent.getIntExtra("val", 0) == 1;
                    val = boolVal;
                    L.d("onReceive boolVal=" + boolVal);
                }

                if (action.equals(SET_INT)) {
                    int intVal = intent.getIntExtra("val", 0);
                    val = intVal;
                    L.d("onReceive intVal=" + intVal);
                }

                if (action.equals(SET_FLOAT)) {
                    float floatVal = intent.getFloatExtra("val", 0f);
                    val = floatVal;
                    L.d("onReceive floatVal=" + floatVal);
                }
            }

            // Writes go to the non-profile key for the null Bolt id, so profile settings set this
            // way trigger the category warning in setValue. A value of the wrong type, such as a
            // float for an integer setting, makes setValue return null.
            if (cfgType.equals("B") && boltCfg != null && val != null) {
                L.w("onReceive setting", boltCfg, val);
                BCfgManager.this.setValue(null, DEFAULT_PROFILE_ID, boltCfg, val, null);
            }
            else {
                L.e("onReceive skipped cfgType=" + cfgType, "cfgCode=" + cfgCode, "val=" + val);
            }
        }

        @Override
        protected void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(SET_BOOL);
            filter.addAction(SET_INT);
            filter.addAction(SET_FLOAT);
        }

    };

    /**
     * Returns 1 for non-profile config and 2 for profile specific config.
     */
    public static int getStdCfgCategory(@NonNull BBoltCfg cfg) {
        // Used by setValue to check the profile id it is given and by resetAppProfile to pick
        // which keys to delete; category 1 keys are written with DEFAULT_PROFILE_ID.
        switch (cfg) {
            case BOLTAPP_VERSION:
            case UPGRADE_DOWNLOAD_PERCENT:
            case BOLT_BATTERY:
            case MUTE:
            case LAST_INTERACTION_TIME_SEC:
            case WIFI_NW_COUNT:

            case ZOOM_MIN_LEVEL:
            case TOP_LED_NOTIF:
            case TOP_LED_WORKOUT:
            case TOP_LED_NAV:
            case BUZZ_NOTIF:
            case BUZZ_WORKOUT:
            case FOLLOW_WITH_HEADING:
            case BUZZ_NAV:
            case AUTO_UPDATE:

            case LED_MODE_OVERRIDE:
            case UPGRADE_STATE:
            case RACE_LENGTH:
            case TRACK_LENGTH:
            case DND_INTERVAL:
            case DND_END_TIME:
            case KICKR_MODE_OVERRIDE_ALLOWED:
            case POOL_LENGTH_CM:
            case BACKLIGHT_DURATION_SEC:
            case PAGE_DEFN:
            case RUNNING_MODE:
            case BACKLIGHT:
            case AUTO_SHUTDOWN_DURATION:
            case THEME_COLOR:
            case BUZZ_MARIO:
            case SEGMENTS_ENABLED:

            case SEGMENTS_LEDS:

            case SEGMENTS_DURING_PLAN:

            case LAST_LOCATION_LON:
            case LAST_LOCATION_LAT:
            case AUTO_UPLOAD_ENABLED:
            case INCLUDE_ZERO_IN_AVG_CADENCE:
            case INCLUDE_ZERO_IN_AVG_POWER:
            case PLAN_AUTO_LAP_ON_INTERVAL:

            case SEGMENTS_NOTIF_ON_OTHER_PAGES:
            case SEGMENTS_AUTO_PAGE_CHANGE:
            case SEGMENTS_MUTED:
            case PLANS_NOTIF_ON_OTHER_PAGES:
            case PLANS_LEDS:
            case PLANS_BUZZER:
            case USER_OUTDOOR_MODE:
            case WATCHFACE_CFG:
            case FIRST_RUN_STATE:
            case LOG_MASK:
            case APP_PROFILE:
            case PROFILE_IDS:
            case PROFILE_ID:
            case PROFILE_ID_NEXT:
            case ALERT_PHONE:
            case ALERT_MSG:
            case ALERT_EMAIL:
            case LED_MODE:

                return 1;
            case ENABLE_OPTICAL_HR:
            case WORKOUT_TYPE:
            case PROFILE_NAME:
            case DISPLAY_CFG:
            case AUTO_LAP_TIME:
            case AUTO_LAP_DIST:
            case AUTO_LAP_CFG:
            case GPS_OVERRIDE:
            case AUTO_PAUSE_SPEED:

                return 2;
            default:
                // A type not listed is flagged through Logger.assert_ and treated as non-profile.
                Logger.assert_(cfg);
                return 1;
        }
    }

    /**
     * Maps a companion setting to the standard type the base class stores it under;
     * getUpdateTimeMs uses it to find that setting's update time.
     */
    @Nullable
    private static StdCfgType getStdCfgType(@NonNull BCompCfg compCfg) {
        StdCfgType stdCfgType;
        switch (compCfg) {
            // Settings kept in mCompPrefs or computed live have no standard counterpart and yield
            // null, so getUpdateTime reports null for them.
            case PHONE_BATTERY:
                return null;
            case LOCALE:
                return null;
            case BOLT_TIME:
            case BOLT_TIME_ZONE:
            case BOLT_TIME_INFO:
                return null;
            case AUTO_UPLOAD_MASK:
                stdCfgType = StdCfgType.AUTO_UPLOAD_MASK;
                break;
            case DOB:
                stdCfgType = StdCfgType.DOB;
                break;
            case HEIGHT_CM:
                stdCfgType = StdCfgType.HEIGHT_CM;
                break;
            case HR_BURN_RATE:
                stdCfgType = StdCfgType.HR_BURN_RATE;
                break;
            case HR_BURST_RATE:
                stdCfgType = StdCfgType.HR_BURST_RATE;
                break;
            case HR_MAX:
                stdCfgType = StdCfgType.HR_MAX;
                break;
            case HR_RESTING:
                stdCfgType = StdCfgType.HR_RESTING;
                break;
            case HR_ZONE_1_CEIL:
                stdCfgType = StdCfgType.HR_ZONE_1_CEIL;
                break;
            case HR_ZONE_2_CEIL:
                stdCfgType = StdCfgType.HR_ZONE_2_CEIL;
                break;
            case HR_ZONE_3_CEIL:
                stdCfgType = StdCfgType.HR_ZONE_3_CEIL;
                break;
            case HR_ZONE_4_CEIL:
                stdCfgType = StdCfgType.HR_ZONE_4_CEIL;
                break;
            case POWER_FTP:
                stdCfgType = StdCfgType.POWER_FTP;
                break;
            case PWR_ZONE_1_CEIL:
                stdCfgType = StdCfgType.PWR_ZONE_1_CEIL;
                break;
            case PWR_ZONE_2_CEIL:
                stdCfgType = StdCfgType.PWR_ZONE_2_CEIL;
                break;
            case PWR_ZONE_3_CEIL:
                stdCfgType = StdCfgType.PWR_ZONE_3_CEIL;
                break;
            case PWR_ZONE_4_CEIL:
                stdCfgType = StdCfgType.PWR_ZONE_4_CEIL;
                break;
            case PWR_ZONE_5_CEIL:
                stdCfgType = StdCfgType.PWR_ZONE_5_CEIL;
                break;
            case PWR_ZONE_6_CEIL:
                stdCfgType = StdCfgType.PWR_ZONE_6_CEIL;
                break;
            case PWR_ZONE_7_CEIL:
                stdCfgType = StdCfgType.PWR_ZONE_7_CEIL;
                break;
            case PWR_ZONE_COUNT:
                stdCfgType = StdCfgType.PWR_ZONE_COUNT;
                break;
            case FIRST_DAY_OF_WEEK:
                stdCfgType = StdCfgType.FIRST_DAY_OF_WEEK;
                break;
            case WEIGHT_HG:
                stdCfgType = StdCfgType.WEIGHT_HG;
                break;
            case USER_PROFILE:
                stdCfgType = StdCfgType.USER_PROFILE;
                break;
            case LOG_LEVEL:
                stdCfgType = StdCfgType.LOG_LEVEL;
                break;
            case MALE:
                stdCfgType = StdCfgType.MALE;
                break;
            case METRIC_SPEED_DISTANCE:
                stdCfgType = StdCfgType.METRIC_SPEED_DISTANCE;
                break;
            case METRIC_ELEVATION:
                stdCfgType = StdCfgType.METRIC_ELEVATION;
                break;
            case METRIC_TEMPERATURE:
                stdCfgType = StdCfgType.METRIC_TEMPERATURE;
                break;
            case METRIC_WEIGHT:
                stdCfgType = StdCfgType.METRIC_WEIGHT;
                break;
            case LIFESTYLE:
                stdCfgType = StdCfgType.LIFESTYLE;
                break;
            case TIME_FMT:
                stdCfgType = StdCfgType.TIME_FMT;
                break;
            case SPD_ZONE_1_CEIL:
                stdCfgType = StdCfgType.SPD_ZONE_1_CEIL;
                break;
            case SPD_ZONE_2_CEIL:
                stdCfgType = StdCfgType.SPD_ZONE_2_CEIL;
                break;
            case SPD_ZONE_3_CEIL:
                stdCfgType = StdCfgType.SPD_ZONE_3_CEIL;
                break;
            case SPD_ZONE_4_CEIL:
                stdCfgType = StdCfgType.SPD_ZONE_4_CEIL;
                break;

            case TARGET_DAILY_CALORIES:
                stdCfgType = StdCfgType.TARGET_DAILY_CALORIES;
                break;
            case TARGET_WEEKLY_CALORIES:
                stdCfgType = StdCfgType.TARGET_WEEKLY_CALORIES;
                break;
            case TARGET_WEEKLY_ACTIVE_TIME:
                stdCfgType = StdCfgType.TARGET_WEEKLY_ACTIVE_TIME;
                break;
            case TARGET_DAILY_DISTANCE:
                stdCfgType = StdCfgType.TARGET_DAILY_DISTANCE;
                break;
            case TARGET_DAILY_STEPS:
                stdCfgType = StdCfgType.TARGET_DAILY_STEPS;
                break;
            case TARGET_WEEKLY_DISTANCE:
                stdCfgType = StdCfgType.TARGET_WEEKLY_DISTANCE;
                break;
            case TARGET_WEEKLY_STEPS:
                stdCfgType = StdCfgType.TARGET_WEEKLY_STEPS;
                break;

            default:
                // A companion setting missing here is flagged through Logger.assert_ and treated
                // as having no update time.
                Logger.assert_(compCfg);
                return null;
        }

        return stdCfgType;
    }

}
