/*
 * Bolt app configuration accessors built on the base cfg manager, with changed settings mirrored
 * into a backup folder. Typed getters and setters read and write BoltCfg keys through getValue and
 * setValue, either on DEFAULT_PROFILE_ID, on the current app profile or with a null profile.
 * setValuesFromBxCA unpacks a bulk prefs object into comp, per-profile and per-sensor settings,
 * sending comp settings through setValueFromBxCA, which turns time, time zone and locale into
 * system calls and settles modifiable settings by update time. Change callbacks feed backupSoon,
 * which delays a backup by five seconds. Backups only happen after onStart has assigned the
 * folder, and onPollBg notices when the folder appears later.
 */
package com.ralrevio.bolt.service.sys;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.boltcommon.cfg.BCfgManager;
import com.ralrevio.boltcommon.cfg.BPageDefn;
import com.ralrevio.boltcommon.cfg.CruxBoltPrefsDelayedEncoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;
import com.ralrevio.connector.packets.bolt.cfg.BBoltCfgPacket;
import com.ralrevio.connector.packets.bolt.cfg.BCompCfgPacket;
import com.ralrevio.connector.packets.bolt.cfg.BSensorCfgPacket;
import com.ralrevio.crux.display.CruxDisplayCfg;
import com.ralrevio.crux.product_specific.bolt.CruxBoltPrefs;
import com.ralrevio.crux.utility.CruxPrefs;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.plan.StdPlanManager;

import java.io.File;
import java.util.Locale;
import java.util.TimeZone;

import javax.annotation.OverridingMethodsMustInvokeSuper;

/**
 * Bolt app cfg accessors, backing up changed cfg to the cfg backup folder when it exists.
 *
 * @see BoltCfg
 */
public class BACfgManager extends BCfgManager {
    /**
     * Shared tag for every log line written by this manager, including the BxCA decode errors and
     * the backup folder state changes.
     */
    private static final Logger L = new Logger("BACfgManager");

    /**
     * Cached singleton filled lazily by get(); it holds a manager built from a Context in a static
     * field, which is why the lint warning is suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    private static BACfgManager sInstance;

    /**
     * Last known existence of the backup folder, kept so onPollBg can react only when the state
     * flips rather than on every check.
     */
    private boolean mCfgBackupFolderExists = false;

    /**
     * Stays null until onStart assigns it, so both backupSoon and backupNow do nothing before
     * then, and they also do nothing if the file manager returns no folder.
     */
    private File mCfgBackupFolder;

    /**
     * Handler that holds the single pending delayed backup; backupSoon clears it before each new
     * post.
     */
    private final Handler mBackupHandler = Handler.main("BACfgManager");

    /**
     * One shared Runnable instance, so every delayed post refers to the same job and at most one
     * backup is queued at a time.
     */
    private final Runnable mBackupRunnable = new Runnable() {
        @Override
        public void run() {
            backupNow();
        }
    };

    public BACfgManager(@NonNull Context context) {
        super(context);
    }

    /**
     * @return true iff there is no DND period in effect
     */
    public synchronized boolean canBeDisturbed() {
        // The end time is an absolute instant written by setDndEndTime, not a duration, so this
        // only needs to compare it against the clock.
        TimeInstant dndEndTime = (TimeInstant) getValue(null, null, BoltCfg.BBoltCfg.DND_END_TIME);
        TimeInstant now = TimeInstant.now();
        // Strictly greater: at the exact end instant the result is still false, and it only
        // becomes true once the clock is past it. For example, an end of 10:30 gives false at
        // 10:30 and true a moment later.
        return now.compareTo(dndEndTime) > 0;
    }

    /**
     * @return the current Auto-shutdown duration
     */
    public synchronized int getAutoShutdownDuration() {
        return (Integer) getValue(null, null, BoltCfg.BBoltCfg.AUTO_SHUTDOWN_DURATION);
    }

    /**
     * @return the current backlight setting
     */
    public synchronized int getBacklightCfg() {
        return (Integer) getValue(null, null, BoltCfg.BBoltCfg.BACKLIGHT);
    }

    public void setBacklightCfg(int backlightCfg) {
        // Writes to the current app profile, while getBacklightCfg reads with a null profile, so
        // the read and the write may resolve to different profile entries depending on the base
        // class.
        setValue(null, getAppProfileId(null), BoltCfg.BBoltCfg.BACKLIGHT, backlightCfg, null);
    }

    /**
     * @return the current backlight duration in seconds
     */
    public synchronized int getBacklightDurationSec() {
        return (Integer) getValue(null, null, BoltCfg.BBoltCfg.BACKLIGHT_DURATION_SEC);
    }

    /**
     * @return the TimePeriod specifying when Do Not Disturb is active
     */
    @NonNull
    public synchronized TimePeriod getDndInterval() {
        return (TimePeriod) getValue(null, null, BoltCfg.BBoltCfg.DND_INTERVAL);
    }

    /**
     * @return the BFirstRunState flags used to determine what was completed during first run
     * @see BoltCfg.BFirstRunState
     */
    public synchronized int getFirstRunState() {
        // First-run flags are kept on the default profile only, so they do not depend on which app
        // profile is active; onStart reads them to decide whether to restore a backup.
        return (Integer) getValue(null, DEFAULT_PROFILE_ID, BoltCfg.BBoltCfg.FIRST_RUN_STATE);
    }

    public synchronized void setFirstRunState(int firstRunState) {
        setValue(null, DEFAULT_PROFILE_ID, BoltCfg.BBoltCfg.FIRST_RUN_STATE, firstRunState, null);
    }

    /**
     * @return the current Bolt LED mode
     * @see BoltCfg.BBoltCfg#LED_MODE
     */
    public synchronized int getLedMode() {
        return (Integer) getValue(null, null, BoltCfg.BBoltCfg.LED_MODE);
    }

    public void setLedMode(int ledMode) {
        // Delegates to the three-argument setLedMode in the base class, targeting the current app
        // profile.
        setLedMode(null, getAppProfileId(null), ledMode);
    }

    public synchronized int getLedModeOverride() {
        return (Integer) getValue(null, null, BoltCfg.BBoltCfg.LED_MODE_OVERRIDE);
    }

    public synchronized void setLedModeOverride(int ledMode) {
        setValue(null, getAppProfileId(null), BoltCfg.BBoltCfg.LED_MODE_OVERRIDE, ledMode, null);
    }

    /**
     * @return the number of WiFi networks configured
     */
    public synchronized int getWifiNetworkCount() {
        return (Integer) getValue(null, DEFAULT_PROFILE_ID, BoltCfg.BBoltCfg.WIFI_NW_COUNT);
    }

    public synchronized void setWifiNetworkCount(int wifiNetworkCount) {
        setValue(null, DEFAULT_PROFILE_ID, BoltCfg.BBoltCfg.WIFI_NW_COUNT, wifiNetworkCount, null);
    }

    /**
     * @return the configured map minimum zoom level
     */
    public synchronized int getZoomMinConfig() {
        return (Integer) getValue(null, DEFAULT_PROFILE_ID, BoltCfg.BBoltCfg.ZOOM_MIN_LEVEL);
    }

    public synchronized boolean isAlertEmail() {
        return (boolean) getValue(null, null, BoltCfg.BBoltCfg.ALERT_EMAIL);
    }

    public synchronized boolean isAlertMsg() {
        return (boolean) getValue(null, null, BoltCfg.BBoltCfg.ALERT_MSG);
    }

    public synchronized boolean isAlertPhone() {
        return (boolean) getValue(null, null, BoltCfg.BBoltCfg.ALERT_PHONE);
    }

    public synchronized boolean isBuzzerNotif() {
        return (boolean) getValue(null, null, BoltCfg.BBoltCfg.BUZZ_NOTIF);
    }

    public synchronized boolean isBuzzerWorkout() {
        return (boolean) getValue(null, null, BoltCfg.BBoltCfg.BUZZ_WORKOUT);
    }

    public synchronized boolean isFollowWithHeading() {
        return (boolean) getValue(null, null, BoltCfg.BBoltCfg.FOLLOW_WITH_HEADING);
    }

    public synchronized boolean isKickrModeOverrideAllowed() {
        return (boolean) getValue(null, DEFAULT_PROFILE_ID, BoltCfg.BBoltCfg.KICKR_MODE_OVERRIDE_ALLOWED);
    }

    /**
     * Unlike most accessors here, the mute getter and setter are not synchronized and always use
     * the default profile.
     */
    public boolean isMuted() {
        return (boolean) getValue(null, DEFAULT_PROFILE_ID, BoltCfg.BBoltCfg.MUTE);
    }

    public void setMuted(boolean muted) {
        setValue(null, DEFAULT_PROFILE_ID, BoltCfg.BBoltCfg.MUTE, muted, null);
    }

    public synchronized boolean isOutdoorMode() {
        // The stored value is an int flag, so only exactly 1 counts as outdoor; 0 or any other
        // value reads as false.
        return (int) getValue(null, null, BoltCfg.BBoltCfg.USER_OUTDOOR_MODE) == 1;
    }

    public synchronized void setOutdoorMode(boolean isOutdoor) {
        // Encodes the boolean as 1 or 0 to match the int that isOutdoorMode expects.
        setValue(null, getAppProfileId(null), BoltCfg.BBoltCfg.USER_OUTDOOR_MODE, isOutdoor ? 1 : 0, null);
    }

    public boolean isPlansBuzzerEnabled() {
        return (boolean) getValue(null, null, BoltCfg.BBoltCfg.PLANS_BUZZER);
    }

    public boolean isPlansLedEnabled() {
        return (boolean) getValue(null, null, BoltCfg.BBoltCfg.PLANS_LEDS);
    }

    public synchronized boolean isPlansNotifOnOtherPagesEnabled() {
        return (boolean) getValue(null, null, BoltCfg.BBoltCfg.PLANS_NOTIF_ON_OTHER_PAGES);
    }

    /**
     * @return true iff Segments Auto Page Change is enabled and Segments are enabled
     */
    public synchronized boolean isSegmentsAutoPageChangeEnabled() {
        // The raw flag is checked first; isSegmentsEnabled, which may consult the plan manager,
        // runs only when the raw flag is true.
        return isSegmentsAutoPageChangeEnabledRaw() && isSegmentsEnabled();
    }

    public synchronized boolean isSegmentsAutoPageChangeEnabledRaw() {
        return (boolean) getValue(null, null, BoltCfg.BBoltCfg.SEGMENTS_AUTO_PAGE_CHANGE);
    }

    /**
     * @return true iff Segments are enabled, not muted, and either enabled during a plan or no plan is selected
     */
    public synchronized boolean isSegmentsEnabled() {
        // Checks run in a fixed order and stop early. For example, enabled and not muted but not
        // allowed during plans gives true only while the plan manager has no selected plan. Muted
        // gives false even when enabled during plans.
        boolean isSegmentsEnabled = isSegmentsEnabledRaw();
        if (!isSegmentsEnabled) return false;

        boolean isSegmentsMuted = isSegmentsMuted();
        if (isSegmentsMuted) return false;

        boolean isSegmentsEnabledDuringPlan = isSegmentsEnabledDuringPlan();
        if (isSegmentsEnabledDuringPlan) return true;

        // Reached only when segments are on, unmuted and not allowed during plans, so the answer
        // depends entirely on whether a plan is selected.
        return StdPlanManager.get().getSelectedPlan() == null;
    }

    /**
     * @return true iff Segments stay enabled while a plan is selected
     */
    public boolean isSegmentsEnabledDuringPlan() {
        return (boolean) getValue(null, null, BoltCfg.BBoltCfg.SEGMENTS_DURING_PLAN);
    }

    /**
     * @return true iff segments are enabled
     */
    public synchronized boolean isSegmentsEnabledRaw() {
        return (boolean) getValue(null, null, BoltCfg.BBoltCfg.SEGMENTS_ENABLED);
    }

    /**
     * @return true iff Segments LEDs are enabled and Segments are enabled
     */
    public synchronized boolean isSegmentsLedsEnabled() {
        return isSegmentsLedsEnabledRaw() && isSegmentsEnabled();
    }

    public synchronized boolean isSegmentsLedsEnabledRaw() {
        return (boolean) getValue(null, null, BoltCfg.BBoltCfg.SEGMENTS_LEDS);
    }

    /**
     * @return true iff all Segments are muted
     */
    public synchronized boolean isSegmentsMuted() {
        return (boolean) getValue(null, null, BoltCfg.BBoltCfg.SEGMENTS_MUTED);
    }

    /**
     * @see com.ralrevio.connector.capabilities.bolt.BoltCfg.BBoltCfg#SEGMENTS_MUTED
     */
    public synchronized void setSegmentsMuted(boolean muted) {
        setValue(null, getAppProfileId(null), BoltCfg.BBoltCfg.SEGMENTS_MUTED, muted, null);
    }

    /**
     * @return true iff Segment notifications on other pages are enabled and Segments are enabled
     */
    public synchronized boolean isSegmentsNotifOnOtherPagesEnabled() {
        return isSegmentsNotifOnOtherPagesEnabledRaw() && isSegmentsEnabled();
    }

    public synchronized boolean isSegmentsNotifOnOtherPagesEnabledRaw() {
        return (boolean) getValue(null, null, BoltCfg.BBoltCfg.SEGMENTS_NOTIF_ON_OTHER_PAGES);
    }

    public synchronized boolean isTopLedNav() {
        return (boolean) getValue(null, null, BoltCfg.BBoltCfg.TOP_LED_NAV);
    }

    public synchronized boolean isTopLedNotif() {
        return (boolean) getValue(null, null, BoltCfg.BBoltCfg.TOP_LED_NOTIF);
    }

    public synchronized boolean isTopLedWorkout() {
        return (boolean) getValue(null, null, BoltCfg.BBoltCfg.TOP_LED_WORKOUT);
    }

    /**
     * Stores the version on the default profile under a single key; boltAppId does not select a
     * different entry.
     */
    public synchronized void setBoltAppVersion(@NonNull String boltAppId, @NonNull String version) {
        setValue(null, DEFAULT_PROFILE_ID, BoltCfg.BBoltCfg.BOLTAPP_VERSION, version, null);
    }

    /**
     * Sets the Bolt Display Cfg
     *
     * @see BoltCfg.BBoltCfg#DISPLAY_CFG
     */
    @Nullable
    public synchronized Boolean setCruxDisplayCfg(@NonNull CruxDisplayCfg cruxDisplayCfg, @Nullable String transactionId) {
        // The display cfg is stored as its encoded bytes, and the transactionId is passed to
        // setValue, whose nullable Boolean result is returned unchanged.
        byte[] data = cruxDisplayCfg.encode();
        return setValue(null, getAppProfileId(null), BoltCfg.BBoltCfg.DISPLAY_CFG, data, transactionId);
    }

    /**
     * @param dndPeriod the TimePeriod from now during which Do Not Disturb is in effect
     * @see BoltCfg.BBoltCfg#DND_END_TIME
     * @see #canBeDisturbed
     */
    public synchronized void setDndEndTime(@NonNull TimePeriod dndPeriod) {
        // Turns a relative period into an absolute end instant at call time. A 30 minute period
        // set at 10:00 stores 10:30, and a period of zero ends DND immediately.
        TimeInstant dndEndTime = TimeInstant.now().add(dndPeriod);
        setValue(null, DEFAULT_PROFILE_ID, BoltCfg.BBoltCfg.DND_END_TIME, dndEndTime, null);
    }

    /**
     * Page definitions are stored as encoded bytes on the default profile, the same way the
     * display cfg is.
     */
    public synchronized void setPageDefn(@NonNull BPageDefn pageDefn) {
        byte[] data = pageDefn.encode();
        setValue(null, DEFAULT_PROFILE_ID, BoltCfg.BBoltCfg.PAGE_DEFN, data, null);
    }

    public synchronized void setUpgradeState(int upgradeState, int percent) {
        // Accepts 0 to 100 or exactly 255 (0xFF in the message). -1, 101 and 254 throw before
        // anything is written, so neither key changes on bad input.
        if (((percent < 0) || (percent > 100)) && (percent != 255)) {
            throw new IllegalArgumentException("Upgrade percent can only be 0-100 or 0xFF " + percent);
        }
        // State is written before percent, so anything watching changes can see the new state
        // alongside the previous percent for a moment.
        setValue(null, DEFAULT_PROFILE_ID, BoltCfg.BBoltCfg.UPGRADE_STATE, upgradeState, null);
        setValue(null, DEFAULT_PROFILE_ID, BoltCfg.BBoltCfg.UPGRADE_DOWNLOAD_PERCENT, percent, null);
    }

    /**
     * Applies a BxCA pref. The BCompCfg that are
     * {@link com.ralrevio.connector.capabilities.bolt.BoltCfg.BCompCfg#isElemntModifiable()} are only
     * applied when the remote update is newer than the local one.
     *
     * @param compCfg       is the prefs type
     * @param value         is the prefs value
     * @param remoteUpdate  the update time of the prefs
     */
    public boolean setValueFromBxCA(@NonNull BoltCfg.BCompCfg compCfg, @NonNull Object value,
                                    @Nullable Long remoteUpdate) {
        // Returns true for the three time cases, for a wrong value class in the time and time zone
        // cases, and when the local value wins. Returns false for locale, for a remote value that
        // is applied and for non-modifiable settings.
        switch (compCfg) {
            // Time and time zone are not stored as cfg; they go straight to the system manager,
            // and a value of the wrong class is only logged.
            case BOLT_TIME:
                if (value instanceof TimeInstant) {
                    TimeInstant boltTime = (TimeInstant) value;
                    BSystemManager.get().setTime(boltTime);
                    return true;
                } else {
                    L.e("setValueFromBxCA invalid BOLT_TIME class");
                }
                break;
            case BOLT_TIME_ZONE:
                if (value instanceof TimeZone) {
                    TimeZone boltTimeZone = (TimeZone) value;
                    BSystemManager.get().setTimeZone(boltTimeZone);
                    return true;
                } else {
                    L.e("setValueFromBxCA invalid BOLT_TIME_ZONE class");
                }
                break;
            // This case casts without an instanceof check, so the value is expected to be a
            // BBoltTimeInfo that carries both the time and the zone.
            case BOLT_TIME_INFO:
                BoltCfg.BBoltTimeInfo boltTimeInfo = (BoltCfg.BBoltTimeInfo) value;
                BSystemManager bsm = BSystemManager.get();
                bsm.setTime(boltTimeInfo.getTime());
                bsm.setTimeZone(boltTimeInfo.getTimeZone());
                return true;
            // The locale is applied through setLocale, and false is returned whether or not the
            // value is a Locale.
            case LOCALE:
                if (value instanceof Locale) {
                    setLocale((Locale) value);
                    return false;
                } else {
                    L.e("setValueFromBxCA invalid LOCALE class");
                    return false;
                }
            default:
                if (compCfg.isElemntModifiable()) {
                    BCfgManager bcfg = BCfgManager.get();
                    // These are compared with the remote update time
                    long localElemntUpdate = bcfg.getUpdateTimeMs(compCfg);
                    // A null remote time, or one equal to or older than the local one, keeps the
                    // local value. For example, remote 12000 ms against local 9000 ms applies the
                    // remote value, stamped with 12000 as its update time, while remote 9000
                    // against local 9000 keeps the local value.
                    if ((remoteUpdate != null) && (remoteUpdate > localElemntUpdate)) {
                        // Remote is newer, set it directly
                        TimeInstant remoteUpdateTs = TimeInstant.fromMs(remoteUpdate);
                        TimeInstant localUpdateTs = TimeInstant.fromMs(localElemntUpdate);
                        L.d("setValue remote value wins", compCfg, value, remoteUpdateTs, "beats", localUpdateTs);
                        bcfg.setValue(compCfg, value, remoteUpdate);
                    } else {
                        // Remote is older, the local value wins
                        L.d("setValue local value wins", compCfg);
                        return true;
                    }
                    return false;
                } else {
                    // Non-modifiable settings skip the time comparison and are written through
                    // this class's setValue with no update time.
                    setValue(compCfg, value, null);
                    return false;
                }

        }
        return true;
    }

    /**
     * Applies a bulk BxCA update of times and base prefs values.
     *
     * @param prefs   prefs values and update times
     * @param applied Output of affected prefs
     */
    public void setValuesFromBxCA(@NonNull CruxBoltPrefs prefs, @Nullable CruxBoltPrefsDelayedEncoder applied) {
        // The three counters are used only in the summary log line at the end.
        int compCount = 0;

        CruxPrefs userPrefs = prefs.getUserPrefs();
        if (userPrefs != null) {
            for (Integer compCfgCode : userPrefs.getKeys()) {
                BoltCfg.BCompCfg compCfg = BoltCfg.BCompCfg.fromCode(compCfgCode);
                if (compCfg == null) {
                    L.e("setValuesFromBxCA invalid compCfgCode", compCfgCode);
                    continue;
                }
                Object compCfgValue = BCompCfgPacket.decodeFromCruxPrefs(userPrefs, compCfg);
                if (compCfgValue == null) {
                    L.e("setValuesFromBxCA no compCfg", compCfg);
                    continue;
                }
                // Update times arrive in seconds and are converted to milliseconds. 12 s becomes
                // 12000 ms, and 0 or a negative value becomes null, which makes a modifiable
                // setting keep its local value.
                long updateTimeSec = userPrefs.getUpdateTime(compCfgCode);
                setValueFromBxCA(compCfg, compCfgValue, updateTimeSec > 0 ? Long.valueOf(updateTimeSec * 1000) : null);
                // Counted and reported in applied even when setValueFromBxCA keeps the local
                // value, so these outputs list decoded settings rather than settings that changed.
                compCount++;
                if (applied != null) applied.add(compCfg);
            }
        }

        int boltCount = 0;
        // App settings are written for each profile id in the prefs object, not only for the
        // current app profile, and they bypass the update-time comparison used for comp settings.
        for (Integer profileId : prefs.getProfileIds()) {
            CruxPrefs appPrefs = prefs.getAppPrefs(profileId);
            if (appPrefs == null) {
                L.e("setValuesFromBxCA no appPrefs", profileId);
                continue;
            }

            for (Integer boltCfgCode : appPrefs.getKeys()) {
                BoltCfg.BBoltCfg boltCfg = BoltCfg.BBoltCfg.fromCode(boltCfgCode);
                if (boltCfg == null) {
                    L.e("setValuesFromBxCA invalid boltCfgCode", boltCfgCode);
                    continue;
                }
                Object value = BBoltCfgPacket.decodeFromCruxPrefs(appPrefs, boltCfg);
                if (value == null) {
                    L.e("setValuesFromBxCA no value", boltCfg);
                    continue;
                }
                // Unknown codes and values that fail to decode are logged and skipped one at a
                // time, so one bad entry does not stop the rest of the bulk update.
                setValue(null, profileId, boltCfg, value, null);
                boltCount++;
                if (applied != null) applied.add(profileId, boltCfg);
            }
        }

        int sensorCount = 0;
        // Sensor settings are keyed by sensor serial number, which is passed to setValue in place
        // of a profile id.
        for (Integer sensorSn : prefs.getSensorIds()) {
            CruxPrefs sensorPrefs = prefs.getSensorPrefs(sensorSn);
            if (sensorPrefs == null) {
                L.e("setValuesFromBxCA no sensorPrefs", sensorSn);
                continue;
            }

            for (Integer sensorCfgCode : sensorPrefs.getKeys()) {
                BoltCfg.BSensorCfg sensorCfg = BoltCfg.BSensorCfg.fromCode(sensorCfgCode);
                if (sensorCfg == null) {
                    L.e("setValuesFromBxCA invalid sensorCfgCode", sensorCfgCode);
                    continue;
                }

                Object value = BSensorCfgPacket.decodeFromCruxPrefs(sensorPrefs, sensorCfg);
                if (value == null) {
                    L.e("setValuesFromBxCA no sensorCfg value", sensorCfg);
                    continue;
                }
                setValue(null, sensorSn, sensorCfg, value);
                sensorCount++;
                // The null first argument to add matches the null boltId used when the value was
                // written.
                if (applied != null) applied.add(null, sensorSn, sensorCfg);
            }
        }
        // One summary line with counts, for example comp=3 bolt=10 sensor=0 when the prefs object
        // carries no sensors.
        L.v("setValuesFromBxCA comp=" + compCount, "bolt=" + boltCount, "sensor=" + sensorCount);
    }

    public synchronized void setZoomMinLevel(int zoomMinLevel) {
        setValue(null, DEFAULT_PROFILE_ID, BoltCfg.BBoltCfg.ZOOM_MIN_LEVEL, zoomMinLevel, null);
    }

    /**
     * Schedules a backup when the changed cfg is one that is backed up
     *
     * @param profileId the profileId
     * @param cfg       the boltCfg that was changed
     */
    @Override
    protected void onBoltCfgChanged(@Nullable String boltId, int profileId,
                                    @NonNull BoltCfg.BBoltCfg cfg, @Nullable String intentTag) {
        // Calls the base class first so its own handling runs before the backup decision.
        super.onBoltCfgChanged(boltId, profileId, cfg, intentTag);
        // Only Bolt settings listed by the backup utils trigger a backup, whereas comp and std
        // changes below always schedule one.
        if (BACfgBackupUtils.isBackedUp(cfg)) {
            backupSoon();
        }
    }

    /**
     * Called when a compCfg setting changes; schedules a backup
     *
     * @param compCfg the setting that changed
     */
    @Override
    protected void onCompCfgChanged(@NonNull BoltCfg.BCompCfg compCfg) {
        super.onCompCfgChanged(compCfg);
        // Every comp change schedules a backup, with no filtering.
        backupSoon();
    }

    /**
     * Catches the case that the backup folder appears after the manager starts
     *
     * @param tick the poll count
     */
    @Override
    protected void onPollBg(long tick) {
        super.onPollBg(tick);
        // Checks the folder only on ticks divisible by 20 (0, 20, 40 and so on) to limit file
        // system calls.
        if ((tick % 20) == 0) {
            boolean backupFolderExists = (mCfgBackupFolder != null) && mCfgBackupFolder.isDirectory();

            // Only an absent-to-present change schedules a backup. A folder that disappears just
            // clears the flag, and a folder that stays present does not trigger repeated backups.
            if (mCfgBackupFolderExists != backupFolderExists) {
                mCfgBackupFolderExists = backupFolderExists;
                L.v("onPollBg CfgBackupFolderExists=" + mCfgBackupFolderExists);
                if (mCfgBackupFolderExists) {
                    backupSoon();
                }
            }
        }
    }

    /**
     * Resets per-profile defaults and restores the cfg backup if first run is not complete
     */
    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStart() {
        super.onStart();

        // Each start resets every app profile to outdoor mode and no LED override, so neither
        // choice persists across restarts.
        for (int appProfileId : getAppProfileIds(null, true)) {
            setValue(null, appProfileId, BoltCfg.BBoltCfg.USER_OUTDOOR_MODE, 1, null);        // Default to outdoor mode
            setValue(null, appProfileId, BoltCfg.BBoltCfg.LED_MODE_OVERRIDE, 0, null);        // Default to no LED override
        }

        // Assigned after the defaults above, so any backup those writes request is skipped because
        // the folder is still null at that point.
        mCfgBackupFolder = BFileManager.get().getCfgBackupFolder();
        mCfgBackupFolderExists = mCfgBackupFolder != null && mCfgBackupFolder.isDirectory();
        L.v("onStart CfgBackupFolder", mCfgBackupFolder, "exists=", mCfgBackupFolderExists);

        // The backup is restored only while first run is incomplete and a restore zip is present;
        // once first run is complete, a restore file is ignored.
        int firstRunState = getFirstRunState();
        if (!BoltCfg.BFirstRunState.isComplete(firstRunState)) {
            File cfgRestoreFile = BFileManager.get().getCfgRestoreZipFile();
            if (cfgRestoreFile != null) {
                L.v("onStart restore file found", cfgRestoreFile);
                BACfgBackupUtils.restore(cfgRestoreFile);
            }
        }
    }

    /**
     * Every std cfg change schedules a backup, like comp changes and unlike Bolt changes, which
     * are filtered.
     */
    @Override
    protected void onStdCfgChanged(@Nullable String boltId, int profileId,
                                   @NonNull StdCfgManager.StdCfgType stdCfgType, @Nullable String intentTag) {
        super.onStdCfgChanged(boltId, profileId, stdCfgType, intentTag);
        backupSoon();
    }

    /**
     * Rechecks the folder when the delayed job runs, because it may have been removed during the
     * five-second wait.
     */
    private void backupNow() {
        if ((mCfgBackupFolder != null) && mCfgBackupFolder.isDirectory()) {
            BACfgBackupUtils.backup(mCfgBackupFolder);
        }
    }

    /**
     * Debounces backups. Clearing every pending callback and then posting one five-second job
     * means a burst of changes 1 s apart produces a single backup 5 s after the last change.
     * Nothing is scheduled while the folder is missing.
     */
    private void backupSoon() {
        if ((mCfgBackupFolder != null) && mCfgBackupFolder.isDirectory()) {
            mBackupHandler.removeCallbacksAndMessages(null);
            mBackupHandler.postDelayed(mBackupRunnable, 5000);
        }
    }

    /**
     * Lazily fetches the instance from the app's manager registry on first use and caches it.
     * Synchronizing on the class keeps concurrent first calls from racing on sInstance.
     */
    @NonNull
    public synchronized static BACfgManager get() {
        if (sInstance == null) {
            sInstance = StdApp.getManager(BACfgManager.class);
        }
        return sInstance;
    }
}
