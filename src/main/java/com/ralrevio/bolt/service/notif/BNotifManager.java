/*
 * Keeps one priority-ordered list of active notifications for the device and drives the LEDs,
 * buzzer and on-screen dialog from it. Event listeners (buttons, workout session, sensors,
 * segments, Wi-Fi, companion link, configuration, shutdown) and the public notify, remove and
 * request methods all build BNotif objects and pass them to update(). update() removes the
 * notifications being replaced, purges expired ones, inserts the new one by priority, and then
 * recomputes the LED commands, buzzer pattern and dialog owner. All shared state lives in the
 * MustLock object ML and is only read or changed while holding its monitor. Listeners are
 * registered in onStart and unregistered in onStop, and onPoll ages notifications out between
 * events.
 */
package com.ralrevio.bolt.service.notif;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.bolt.service.btle.BBtleManager;
import com.ralrevio.bolt.service.displaycfg.BADisplayCfgManager;
import com.ralrevio.bolt.service.plan.BPlanIntervalStrings;
import com.ralrevio.bolt.service.routes.BSegmentManager;
import com.ralrevio.bolt.service.sys.BACfgManager;
import com.ralrevio.bolt.service.sys.BSystemManager;
import com.ralrevio.bolt.service.wifi.BWifiManager;
import com.ralrevio.bolt.ui.activity.BHomeActivity;
import com.ralrevio.bolt.ui.fragment.pioneer.BPioneerModeChangeFragment;
import com.ralrevio.bolt.ui.pages.BFooterView;
import com.ralrevio.boltcommon.cfg.BCfgManager;
import com.ralrevio.boltcommon.cfg.BPageDefn;
import com.ralrevio.boltcommon.sys.BButtonListener;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.intents.GlobalIntentListener;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.DeviceInfo;
import com.ralrevio.connector.capabilities.SpinDown;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.support.intents.LocalIntentListener;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;
import com.ralrevio.support.plan.StdPlanManager;
import com.ralrevio.support.routes.model.CoursePoint;
import com.ralrevio.support.segments.StdSegment;
import com.ralrevio.support.segments.StdSegmentEffortType;
import com.ralrevio.support.segments.StdSegmentId;
import com.ralrevio.support.segments.StdSegmentLiveInfo;
import com.ralrevio.support.segments.StdSegmentManager;
import com.ralrevio.support.segments.StdSegmentProviderType;
import com.ralrevio.support.segments.StdSegmentResult;
import com.ralrevio.support.share.ShareSiteDataStore;
import com.ralrevio.support.share.ShareSiteType;
import com.ralrevio.support.stdprocessors.StdDeviceInfoProcessor;
import com.ralrevio.support.stdprocessors.StdSpinDownProcessor;
import com.ralrevio.support.stdsensors.StdSensor;
import com.ralrevio.support.stdsensors.StdSensorManager;
import com.ralrevio.support.stdsensors.StdSensorProfileManager;
import com.ralrevio.support.stdworkout.StdSessionManager;
import com.ralrevio.support.stdworkout.StdSessionWorkout;
import com.ralrevio.support.stdworkout.StdWorkoutId;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * One instance serves the app, usually reached through get(). UI code reports the current page
 * type and home activity to it, so page-dependent muting and fragment pushes can work.
 */
public class BNotifManager extends StdManager {

    @NonNull
    private static final Logger L = new Logger("BNotifManager");

    /**
     * Page type last reported through setBPageType. It is null until the UI reports one, and then
     * isOnPage is false for every page. It is read and written without the ML lock.
     */
    @Nullable
    private BPageDefn.BPageType mBPageType;

    /**
     * Local broadcast bridge between this manager and the UI. The static notify helpers send the
     * three actions, the receive side only parses extras and dispatches, and subclasses override
     * the empty hooks to react.
     */
    public static class Listener extends LocalIntentListener {
        @NonNull
        private static final String PREFIX = "com.ralrevio.bolt.service.BNotifManager.Listener.";

        private static final String DLG_NOTIF_CHANGED = PREFIX + "DLG_NOTIF_CHANGED";

        private static final String SHOW = PREFIX + "SHOW";

        private static final String MISSED_CHANGED = PREFIX + "MISSED_CHANGED";

        @Override
        protected final void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(DLG_NOTIF_CHANGED);

            filter.addAction(SHOW);

            filter.addAction(MISSED_CHANGED);
        }

        @Override
        protected final void onReceive(@NonNull String action, @NonNull Intent intent) {
            switch (action) {
                case SHOW: {
                    // Missing extras fall back to -1 for the id and true for isLive, so a SHOW
                    // broadcast without extras still reaches onShowRemoteNotif.
                    long remoteId = intent.getLongExtra("remoteId", -1);
                    boolean isLive = intent.getBooleanExtra("isLive", true);
                    onShowRemoteNotif(remoteId, isLive);
                    break;
                }
                case DLG_NOTIF_CHANGED: {
                    onDlgNotifChanged();
                    break;
                }
                case MISSED_CHANGED: {
                    onMissedRemoteNotifChanged();
                    break;
                }
                default:
                    break;
            }
        }

        /**
         * The hooks do nothing by default, so a subclass overrides only the events it needs.
         */
        protected void onDlgNotifChanged() {
        }

        protected void onShowRemoteNotif(long remoteId, boolean isLive) {
        }

        protected void onMissedRemoteNotifChanged() {
        }

        /**
         * Sent by update() when the dialog owner changes. It carries no extras, so receivers must
         * call getDlgNotif themselves to find the new dialog.
         */
        private static void notifyDlgNotifChanged(@NonNull Context context) {
            Intent intent = new Intent(DLG_NOTIF_CHANGED);
            sendLocalBroadcast(context, intent);
        }

        /**
         * Sent whenever missedRemoteNotifs gains or loses entries.
         */
        private static void notifyMissedRemoteNotifChanged(@NonNull Context context) {
            Intent intent = new Intent(MISSED_CHANGED);
            sendLocalBroadcast(context, intent);
        }

        /**
         * The remote id and live flag travel as extras, read back in onReceive with defaults of -1
         * and true.
         */
        private static void notifyShowNotifDetailsScreen(@NonNull Context context, long remoteId, boolean isLive) {
            Intent intent = new Intent(SHOW);
            intent.putExtra("remoteId", remoteId);
            intent.putExtra("isLive", isLive);
            sendLocalBroadcast(context, intent);
        }
    }

    /**
     * Cached after the first get(), so later calls skip the StdApp lookup.
     */
    @SuppressLint("StaticFieldLeak")
    private static BNotifManager sInstance;

    @NonNull
    public static synchronized BNotifManager get() {
        // The method is synchronized on the class, so concurrent first callers resolve and store
        // the instance only once.
        if (sInstance == null)
            sInstance = StdApp.getManager(BNotifManager.class);

        return sInstance;
    }

    /**
     * Private preferences file named after this class. It holds the last companion address under
     * PREF_KEY and one boolean marker per Wi-Fi SSID already announced.
     */
    @NonNull
    private final SharedPreferences mPrefs;

    public BNotifManager(@NonNull Context context) {
        super(context);
        // Mode 0 is Context.MODE_PRIVATE.
        mPrefs = context.getSharedPreferences(BNotifManager.class.getSimpleName(), 0);
    }

    /**
     * Shows short confirmation messages when the user profile or log level changes. It also drops
     * segment or plan notifications as soon as the settings that allow them on other pages turn
     * off.
     */
    @NonNull
    private final BCfgManager.Listener mBCfgManagerListener = new BCfgManager.Listener() {

        @Override
        protected void onCompCfgChanged(@NonNull BoltCfg.BCompCfg cfg) {
            switch (cfg) {
                case USER_PROFILE:
                    BCfgManager manager = BCfgManager.get();

                    switch (manager.getUserProfile()) {
                        case ALPHA:
                            // Each welcome message uses weight 0.5 and lasts 2000 ms. Profiles not
                            // listed here show no message.
                            notifySimpleMsg("WELCOME", "ALPHA TESTER", 0.5f, 2000);
                            break;
                        case BETA:
                            notifySimpleMsg("WELCOME", "BETA TESTER", 0.5f, 2000);
                            break;
                        case DEV:
                            notifySimpleMsg("WELCOME", "DEVELOPER", 0.5f, 2000);
                            break;
                        default:
                            break;
                    }
                    break;
                case LOG_LEVEL:
                    manager = BCfgManager.get();

                    notifySimpleMsg("LOG LVL", ToString.logLevel(manager.getUserLogLevel()), 0.5f, 2000);
                    break;
            }
        }

        @Override
        protected void onBoltCfgChanged(@Nullable String boltId, int profileId, @NonNull BoltCfg.BBoltCfg cfg, String intentTag) {
            switch (cfg) {
                // Any of the three segment settings can change the combined other-pages flag, so
                // all three re-check it. When the flag is off, every segment notification is
                // removed in one update() pass.
                case SEGMENTS_MUTED:
                case SEGMENTS_NOTIF_ON_OTHER_PAGES:
                case SEGMENTS_ENABLED:
                    if (!BACfgManager.get().isSegmentsNotifOnOtherPagesEnabled())
                        removeSegmentNotifs();
                    break;
                case PLANS_NOTIF_ON_OTHER_PAGES:
                    // Plan countdowns are removed when plan notifications on other pages are
                    // turned off. Later countdowns still appear on the live plan page through
                    // notifyPlanIntervalCountdown.
                    if (!BACfgManager.get().isPlansNotifOnOtherPagesEnabled())
                        removePlansNotifs();
                    break;
            }
        }
    };

    @NonNull
    private final BSystemManager.Listener mBSystemManagerListener = new BSystemManager.Listener() {

        @Override
        protected void onShutdownImminent() {
            L.i("<< BSystemManager onShutdownImminent");
            // Imminent shutdown shows the please-wait notification, replacing any earlier one.
            notifyPleaseWait();
        }
    };

    @NonNull
    private final BADisplayCfgManager.Listener mBADisplayCfgManagerListener = new BADisplayCfgManager.Listener() {

        @NonNull
        private final Logger L = new Logger("BNotifManager-BDisplayCfgManagerListener");

        @Override
        protected void onDisplayCfgChangedByBxCA(boolean reset) {
            L.i("<< BADisplayCfgManager onDisplayCfgChangedByBxCA reset=" + reset);
            // Only a reset replaces the reset-pages notification. Other display configuration
            // changes from the companion show nothing.
            if (reset) {
                BNotif[] existing = getAllNotifs(BNotif_ResetPages.class);
                update(new BNotif_ResetPages(getContext()), existing);
            }
        }
    };

    @NonNull
    private final BButtonListener mBButtonListener = new BButtonListener(false) {

        @NonNull
        private final Logger L = new Logger("BNotifManager-BButtonListener");

        @Override
        protected void onButtonEvent(@NonNull BButtonPosition position, @NonNull BButtonAction action) {
            // Only the power button is handled. A long press asks for shutdown confirmation, at
            // most one prompt at a time. A short press clears every active notification.
            if (position.isPower()) {
                if (action.isLong()) {
                    if (contains(BNotif_ConfirmShutdown.class)) {
                        L.i("onButtonEvent CONFIRM_SHUTDOWN already registered");
                        return;
                    }

                    L.i("onButtonEvent", position, action, "confirming shutdown");
                    BNotif_ConfirmShutdown notif = new BNotif_ConfirmShutdown(getContext());
                    update(notif);
                } else if (action.isPress()) {
                    L.i("onButtonEvent", position, action, "dismiss all notifs");
                    BNotif[] notifs;
                    synchronized (ML) {
                        // The list is copied under the lock, so update() can remove each entry
                        // from ML.notifs without iterating the list it is changing. update() takes
                        // the same monitor again, which Java allows because monitors are
                        // reentrant.
                        notifs = ML.notifs.toArray(new BNotif[0]);
                    }
                    update(null, notifs);
                }
            }
        }
    };

    @NonNull
    private final StdDeviceInfoProcessor.Listener mStdDeviceInfoProcessorListener = new StdDeviceInfoProcessor.Listener() {

        @Override
        protected void onDeviceInfo(int sensor_id, @NonNull DeviceInfo.Type type, @NonNull String value) {
            // Only firmware revision reports are checked. A sensor id that no longer resolves is
            // logged and skipped.
            if (type == DeviceInfo.Type.FIRMWARE_REVISION) {
                StdSensorManager sensorManager = StdSensorManager.get();
                StdSensor sensor = sensorManager.getSensor(sensor_id);

                if (sensor == null) {
                    L.e("<< StdDeviceInfoProcessor onDeviceInfo sensor not found", sensor_id);
                    return;
                }

                // shownSensorUpgrades limits the upgrade prompt to once per sensor id for this
                // manager's lifetime. The set is held in memory only.
                synchronized (ML) {
                    if (ML.shownSensorUpgrades.contains(sensor_id)) {
                        L.v("<< StdDeviceInfoProcessor onDeviceInfo already shown", sensor);
                        return;
                    }

                    // Both conditions must hold: the product type matches, and the value equals
                    // one of four exact strings. Any other revision, or any other product, counts
                    // as up to date.
                    boolean needsUpgrade = sensor.getProductType() == ProductType.WAHOO_RPM_SPEED
                            && (value.equals("1.0.0") || value.equals("1.0.1") || value.equals("1") || value.equals("2"));

                    if (needsUpgrade) {
                        L.i("<< StdDeviceInfoProcessor onDeviceInfo firmware upgrade needed", sensor, value);
                        update(new BNotif_SensorUpgrade(getContext(), sensor.getDisplayName()));
                        // The id is recorded after the prompt is shown, so a repeat report for the
                        // same sensor returns early above.
                        ML.shownSensorUpgrades.add(sensor_id);
                    } else {
                        L.i("onDeviceInfo firmware up-to-date", sensor, value);
                    }
                }
            }
        }
    };

    @NonNull
    private final StdSensorProfileManager.Listener mStdSensorManagerListener = new StdSensorProfileManager.Listener() {

        @Override
        protected void onSensorPaired(int sensorId, @Nullable String source) {
            L.i("<< StdSensor onSensorPaired", sensorId, source);
            // Every pairing, whatever its source, plays the simple LED/buzzer notification.
            notifySensorPairedBuzzer();
        }

        @Override
        protected void onSensorUnpaired(int sensorId, @Nullable String source) {
            StdSensorManager sensorManager = StdSensorManager.get();
            StdSensor sensor = sensorManager.getSensor(sensorId);

            // The unpaired sensor must still resolve by id, because its capabilities decide what
            // is removed. Otherwise nothing happens.
            if (sensor == null) {
                L.e("<< StdSensor onSensorUnpaired sensor not found", sensorId);
                return;
            }

            L.i("<< StdSensor onSensorUnpaired", sensor);

            // When isKickr() is true for the product type, handling ends here and the display
            // configuration is left untouched.
            if (sensor.getProductType().isKickr()) {
                L.i("onSensorUnpaired KICKR removed - do nothing");
                return;
            }

            Context context = getContext();

            // Union of the capabilities still offered by every sensor paired to the default
            // profile. It is used below to tell which data sources really disappear.
            Set<Capability.CapabilityType> stillPairedCaps = new HashSet<>();

            StdSensorProfileManager profileManager = StdSensorProfileManager.get();
            sensorManager = StdSensorManager.get();

            for (StdSensor s : sensorManager.getSensors()) {
                if (profileManager.isPaired(s, StdSensorProfileManager.DEFAULT_PROFILE))
                    stillPairedCaps.addAll(s.getConnectionParamsSet().getCapabilities(context));
            }

            Collection<Capability.CapabilityType> removedSensorCaps = sensor.getConnectionParamsSet().getCapabilities(context);

            // A capability counts as removed only if the unpaired sensor offered it and no sensor
            // still paired offers it. Example: unpairing one heart-rate sensor while another
            // paired sensor reports Heartrate gives removedHR false, so heart-rate fields stay.
            boolean removedHR = removedSensorCaps.contains(Capability.CapabilityType.Heartrate) && !stillPairedCaps.contains(Capability.CapabilityType.Heartrate);

            boolean removedCAD = removedSensorCaps.contains(Capability.CapabilityType.CrankRevs) && !stillPairedCaps.contains(Capability.CapabilityType.CrankRevs);

            boolean removedPWR = removedSensorCaps.contains(Capability.CapabilityType.BikePower) && !stillPairedCaps.contains(Capability.CapabilityType.BikePower);

            boolean removedM02 = removedSensorCaps.contains(Capability.CapabilityType.SaturatedHemoglobin) && !stillPairedCaps.contains(Capability.CapabilityType.SaturatedHemoglobin);

            boolean removedGear = removedSensorCaps.contains(Capability.CapabilityType.GearSelection) && !stillPairedCaps.contains(Capability.CapabilityType.GearSelection);

            boolean removedTyre = removedSensorCaps.contains(Capability.CapabilityType.TyrePressure) && !stillPairedCaps.contains(Capability.CapabilityType.TyrePressure);

            // When nothing is removed, no dialog is shown and the display configuration is
            // unchanged.
            if (!removedHR && !removedCAD && !removedPWR && !removedM02 && !removedGear && !removedTyre) {
                L.i("onSensorUnpaired no heartrate, cadence, power, mo2, nor gear selection - nothing to do");
                return;
            }

            L.i("onSensorUnpaired hr=" + removedHR,
                    "cad=" + removedCAD,
                    "pwr=", removedPWR,
                    "moxy=", removedM02,
                    "gear=", removedGear,
                    "tyre=", removedTyre);

            // Only the exact source string from_companion skips confirmation. A null or any other
            // source raises a confirmation notification that carries the same six flags.
            boolean unpairFromCompanion = source != null && source.equals("from_companion");

            if (unpairFromCompanion) {
                L.i("onSensorUnpaired unpairFromCompanion removing fields without confirmation");
                BADisplayCfgManager bADisplayCfgManager = BADisplayCfgManager.get();
                bADisplayCfgManager.removeSensorFromDisplayCfg(removedHR, removedCAD, removedPWR, removedM02, removedGear, removedTyre);
            } else {
                // Confirm dlg and only remove if confirmed
                L.i("onSensorUnpaired non companion unpair, confirming field removal");
                update(new BNotif_ConfirmRemoveSensorFields(context, removedHR, removedCAD, removedPWR, removedM02, removedGear, removedTyre));
            }
        }
    };

    @NonNull
    private final ShareSiteDataStore.Listener mShareSiteDataStoreListener = new ShareSiteDataStore.Listener() {

        @Override
        protected void onAuthNew(@NonNull ShareSiteType siteType) {
            L.i("<< ShareSiteDataStore onAuthNew", siteType);
            // Each new share-site authorisation adds its own notification and replaces nothing.
            update(new BNotif_NewShareSiteNotif(getContext(), siteType));
        }
    };

    @NonNull
    private final StdSpinDownProcessor.Listener mBSpinDownProcessorListener = new StdSpinDownProcessor.Listener() {

        @Override
        protected void onSpinDownStarted(int sensorId) {
            L.i("onSpinDownStarted", sensorId);
            onSpinDownEvent();
        }

        @Override
        protected void onSpinDownSpeedReached(int sensorId) {
            L.i("onSpinDownSpeedReached", sensorId);
            onSpinDownEvent();
        }

        @Override
        protected void onSpinDownComplete(int sensorId, @NonNull SpinDown.SpinDownResult result) {
            L.i("onSpinDownComplete", sensorId);
            onSpinDownEvent();
        }

        @Override
        protected void onSpinDownFailed(int sensorId) {
            L.i("onSpinDownFailed", sensorId);
            onSpinDownEvent();
        }

        // All four spin-down events lead here. Each one replaces any current spin-down
        // notification with a fresh one, so at most one is shown.
        private void onSpinDownEvent() {
            BNotif[] existing = getAllNotifs(BNotif_SpinDownEvent.class);
            update(new BNotif_SpinDownEvent(), existing);
        }
    };

    @NonNull
    private final BBtleManager.Listener mBBtleManagerListener = new BBtleManager.Listener() {

        @NonNull
        final Logger L = new Logger("BNotifManager-BtleManagerListener");

        @Override
        protected void onCompanionDisconnected(BluetoothDevice remoteDevice) {
            L.i("onCompanionDisconnected");
            // A disconnect adds the disconnected form of the companion notification and passes
            // nothing for removal.
            BNotif_CompanionConnect notif = new BNotif_CompanionConnect(false);
            update(notif);
        }

        // Preferences key that stores the address of the last companion device seen.
        static final String PREF_KEY = "lastCompanionAddress";

        @Override
        protected void onCompanionConnected(@NonNull BluetoothDevice remoteDevice) {
            L.i("onCompanionConnected");
            String address = remoteDevice.getAddress();
            SharedPreferences prefs = mPrefs;
            String lastAddress = prefs.getString(PREF_KEY, "");

            // A different address than the stored one counts as a new device. Its notification
            // replaces any earlier one, and the address is saved with apply(), which writes
            // asynchronously. The next connection from the same device then takes the known-device
            // branch.
            if (!lastAddress.equals(address)) {
                // NEW Companion Device
                BNotif[] existing = getAllNotifs(BNotif_NewCompanionConnected.class);
                update(new BNotif_NewCompanionConnected(getContext()), existing);
                prefs.edit().putString(PREF_KEY, address).apply();
            } else {
                // Known Companion Device
                BNotif_CompanionConnect notif = new BNotif_CompanionConnect(true);
                update(notif);
            }
        }
    };

    @NonNull
    private final BWifiManager.Listener mBWifiManagerListener = new BWifiManager.Listener() {

        @Override
        protected void onWifiConnected() {
            String ssid = BWifiManager.get().getCurrentSsid();

            // A null SSID is logged and ignored, so no key is built from it.
            if (ssid == null) {
                L.e("onWifiConnected ssid is null");
                return;
            }

            L.i("onWifiConnected", ssid);

            String key = generateKey(ssid);
            SharedPreferences prefs = mPrefs;

            // The presence of the key, not its value, marks a network as already announced, so
            // only the first connection to each SSID shows the notification. Example: SSID home
            // maps to key wifi-home.
            if (!prefs.contains(key)) {
                BNotif[] existing = getAllNotifs(BNotif_NewWifiConnected.class);
                update(new BNotif_NewWifiConnected(getContext(), ssid), existing);
                prefs.edit().putBoolean(key, true).apply();
            }
        }

        @Override
        protected void onWifiForgotten(@NonNull String ssid) {
            L.i("onWifiForgotten", ssid);
            // Removing the marker means reconnecting to a forgotten network announces it again.
            mPrefs.edit().remove(generateKey(ssid)).apply();
        }

        private String generateKey(String ssid) {
            return "wifi-" + ssid;
        }
    };

    @NonNull
    private final StdSessionManager.Listener mStdSessionManagerListener = new StdSessionManager.Listener() {

        @Override
        protected void onSessionEvent(@NonNull StdWorkoutId workoutId, @NonNull StdSessionManager.Event event, @Nullable String intentTag) {
            L.i("<< StdSessionManager onSessionEvent", workoutId, event);

            // Workout-state notifications replace one another. Every handled event except STOP
            // swaps out all start/resume, pause, confirm-stop and lap notifications for the new
            // one. STOP leaves those in place and only clears segment and navigation
            // notifications.
            BNotif[] existing = getAllNotifs(BNotif_WorkoutStartResume.class, BNotif_WorkoutPause.class, BNotif_WorkoutConfirmStop.class, BNotif_Lap.class);

            Context context = getContext();

            switch (event) {
                case START:
                    // The true flag marks a start. RESUME_AUTO and RESUME_USER share the false
                    // form. For pauses, true marks an automatic pause and false a user pause.
                    update(new BNotif_WorkoutStartResume(context, true), existing);
                    break;
                case PAUSE_AUTO:
                    update(new BNotif_WorkoutPause(context, true), existing);
                    break;
                case PAUSE_USER:
                    update(new BNotif_WorkoutPause(context, false), existing);
                    break;
                case RESUME_AUTO:
                case RESUME_USER:
                    update(new BNotif_WorkoutStartResume(context, false), existing);
                    break;
                case STOP:
                    removeSegmentNotifs();
                    removeNavOnOffNotifs();
                    removeNavCourseNotifs();
                    break;
                case LAP:
                    // Lap alerts are muted on the live plan page. They are also muted elsewhere
                    // when a plan is live and plan notifications on other pages are enabled.
                    if (isOnPage(BPageDefn.BPageType.PLAN_LIVE)) {
                        L.d("onSessionEvent on plan page, mute lap notif");
                    } else if (StdPlanManager.get().isLive() && BACfgManager.get().isPlansNotifOnOtherPagesEnabled()) {
                        L.d("onSessionEvent on non plan page, but plan notif enabled, mute lap notif");
                    } else {

                        StdSessionWorkout liveWorkout = StdSessionManager.get().getLiveWorkout();
                        if (liveWorkout == null) {
                            L.e("onSessionEvent not workout");
                            break;
                        }

                        // The lap number shown is the live workout's current lap count when the
                        // event arrives.
                        int lapNum = liveWorkout.getLapCount();
                        update(new BNotif_Lap(context, lapNum), existing);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void onAutoResumeSuppressed(int workoutId) {
            L.i("<< StdSessionManager onAutoResumeSuppressed", workoutId);
            // A suppressed auto-resume shows the user-pause form. It replaces only pause
            // notifications.
            BNotif_WorkoutPause notif = new BNotif_WorkoutPause(getContext(), false);
            BNotif[] existing = getAllNotifs(BNotif_WorkoutPause.class);
            update(notif, existing);
        }

        @Override
        protected void onStartSuppressedLowBattery() {
            L.i("<< StdSessionManager onStartSuppressedLowBattery");
            notifyStartSuppressedLowBattery();
        }
    };

    @NonNull
    private final StdSegmentManager.Listener mStdSegmentManagerListener = new StdSegmentManager.Listener() {

        @Override
        protected void onSegmentFinalPush(@NonNull StdSegmentId segmentId) {
            L.i("<< StdSegmentManager onSegmentFinalPush", segmentId);
            notifySegmentFinalPush(segmentId);
        }

        @Override
        protected void onSegmentStarted(@NonNull StdSegmentId segmentId) {
            L.i("<< StdSegmentManager onSegmentStarted", segmentId);
            notifySegmentStart();
        }

        @Override
        protected void onSegmentProgress(@NonNull StdSegmentId segmentId) {
            BSegmentManager segmentsManager = BSegmentManager.get();

            // Progress is shown only for the segment selected in BSegmentManager. Updates for
            // other live segments, or when nothing is selected, are logged and dropped.
            StdSegmentLiveInfo liveSegment = segmentsManager.getSelectedSegmentLiveInfo();

            if (liveSegment == null) {
                L.e("<< StdSegmentManager onSegmentProgress no live segment", segmentId);
            } else if (!liveSegment.getSegmentId().equals(segmentId)) {
                L.v("<< StdSegmentManager onSegmentProgress (not selected)", segmentId);
            } else {
                L.v("<< StdSegmentManager onSegmentProgress", segmentId);

                StdSegment segment = liveSegment.getSegment();
                StdSegmentEffortType effortType = liveSegment.getSelectedEffortType();
                // A missing effort type falls back to KOM, because notifySegmentProgress requires
                // a non-null type.
                if (effortType == null) {
                    effortType = StdSegmentEffortType.KOM;
                }

                notifySegmentProgress(segmentId, segment.getName(), effortType);
            }
        }

        @Override
        protected void onSegmentCompleted(@NonNull StdSegmentResult segmentResult) {
            L.i("<< StdSegmentManager onSegmentCompleted", segmentResult);
            // Completion clears only the final-push notification for that segment id.
            removeSegmentFinalPush(segmentResult.getSegmentId());
        }
    };

    /**
     * Raises notifications from global broadcasts and fills in fixed values for any missing extra,
     * so each notification type can be triggered on demand.
     */
    @NonNull
    private final GlobalIntentListener mTestReceiver = new GlobalIntentListener() {

        static final String PREFIX = "com.ralrevio.bolt.service.BNotifManager.";

        static final String CALL = PREFIX + "CALL";

        static final String SMS = PREFIX + "SMS";

        static final String EMAIL = PREFIX + "EMAIL";

        static final String TWO = PREFIX + "TWO";

        static final String NAV_MSG = PREFIX + "NAV_MSG";

        static final String BANNER = PREFIX + "BANNER";

        static final String SEGMENT_NEAR_START = PREFIX + "SEGMENT_NEAR_START";

        static final String SEGMENT_CLEAR = PREFIX + "SEGMENT_CLEAR";

        static final String SEGMENT_START = PREFIX + "SEGMENT_START";

        static final String SEGMENT_FINISH = PREFIX + "SEGMENT_FINISH";

        static final String SEGMENT_ZONE = PREFIX + "SEGMENT_ZONE";

        static final String ZONE = PREFIX + "ZONE";

        static final String SEGMENT_FINAL_PUSH = PREFIX + "SEGMENT_FINAL_PUSH";

        static final String SEGMENT_ACHIEVEMENT = PREFIX + "SEGMENT_ACHIEVEMENT";

        static final String SEGMENT_PROGRESS = PREFIX + "SEGMENT_PROGRESS";

        static final String FREE_SPACE = PREFIX + "FREE_SPACE";

        static final String SET_CORRECTION = PREFIX + "SET_CORRECTION";

        @Override
        protected final void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(CALL);
            filter.addAction(SMS);
            filter.addAction(EMAIL);
            filter.addAction(TWO);
            filter.addAction(NAV_MSG);
            filter.addAction(BANNER);
            filter.addAction(SEGMENT_NEAR_START);
            filter.addAction(SEGMENT_CLEAR);
            filter.addAction(SEGMENT_START);
            filter.addAction(SEGMENT_FINISH);
            filter.addAction(SEGMENT_ZONE);
            filter.addAction(SEGMENT_FINAL_PUSH);
            filter.addAction(SEGMENT_ACHIEVEMENT);
            filter.addAction(SEGMENT_PROGRESS);
            filter.addAction(FREE_SPACE);
            filter.addAction(ZONE);
            filter.addAction(SET_CORRECTION);
        }

        // Counter for remote ids, post-incremented per call, SMS or email (0, 1, 2, ...). Each
        // synthetic remote notification gets its own id and so does not replace the previous one.
        int remoteId = 0;

        @Override
        protected final void onReceive(@NonNull String action, @NonNull Intent intent) {
            L.w("onReceive", action);
            switch (action) {
                case CALL: {
                    String number = intent.getStringExtra("from");
                    if (number == null)
                        number = "0400000001";

                    notifyCallIncoming(remoteId++, number);
                    break;
                }
                case SMS: {
                    String from = intent.getStringExtra("from");
                    if (from == null)
                        from = "0400000002";

                    String message = intent.getStringExtra("msg");
                    if (message == null)
                        message = "This is an SMS. It should probably be longer than a few words to show how the view wraps :)";

                    notifySms(remoteId++, from, message);
                    break;
                }
                case EMAIL: {
                    String from = intent.getStringExtra("from");
                    if (from == null)
                        from = "test.rider@mail.example";

                    String subject = intent.getStringExtra("subject");
                    if (subject == null)
                        subject = "This is the subject";

                    String message = intent.getStringExtra("msg");
                    if (message == null)
                        message = "This is the content. I am going to write a few more lines\nAnd a few new lines";

                    notifyEmail(remoteId++, from, subject, message);
                    break;
                }
                case TWO: {
                    String line1 = intent.getStringExtra("line1");
                    if (line1 == null)
                        line1 = "LINE 1";

                    String line2 = intent.getStringExtra("line2");
                    if (line2 == null)
                        line2 = "LINE 2";

                    // Weight defaults to 0.5. The three-argument notifySimpleMsg gives the message
                    // the maximum duration.
                    float weight = intent.getFloatExtra("weight", 0.5f);

                    notifySimpleMsg(line1, line2, weight);
                    break;
                }
                case NAV_MSG: {
                    String msg = intent.getStringExtra("msg");
                    if (msg == null)
                        msg = "MSG";

                    notifyNavMessage(msg);
                    break;
                }
                case BANNER: {
                    String msg = intent.getStringExtra("msg");
                    if (msg == null)
                        msg = "Banner Time!";

                    notifySimpleBanner(msg, 5000);
                    break;
                }
                case SEGMENT_NEAR_START: {
                    String name = intent.getStringExtra("name");
                    // Distance is read in meters. Effort type and period are set only when an
                    // effortType extra is present. A value other than KOM or PR leaves the type
                    // null but still sets the period.
                    float distanceMeters = intent.getFloatExtra("distance", 0);
                    String effortTypeStr = intent.getStringExtra("effortType");
                    StdSegmentEffortType effortType = null;
                    TimePeriod effortPeriod = null;
                    if (effortTypeStr != null) {
                        float effortTimeSec = intent.getFloatExtra("effortTimeSec", 0);
                        effortPeriod = TimePeriod.fromSeconds(effortTimeSec);

                        if (effortTypeStr.equalsIgnoreCase("KOM"))
                            effortType = StdSegmentEffortType.KOM;
                        else if  (effortTypeStr.equalsIgnoreCase("PR"))
                            effortType = StdSegmentEffortType.PR;
                    }

                    // Without a name nothing is shown. A tilde in the name becomes a line break,
                    // and the segment id is fixed, so repeated broadcasts reuse one near-start
                    // notification.
                    if (name != null) {
                        StdSegmentId segmentId = new StdSegmentId(StdSegmentProviderType.STRAVA, "0");
                        name = name.replace("~", "\n");
                        notifySegmentNearStart(segmentId, name, Distance.fromMeters(distanceMeters), effortType, effortPeriod);
                    }
                    break;
                }
                case SEGMENT_CLEAR:
                    removeSegmentNotifs();
                    break;
                case SEGMENT_START:
                    notifySegmentStart();
                    break;
                case SEGMENT_FINISH: {
                    String name = intent.getStringExtra("name");
                    float timeSec = intent.getFloatExtra("timeSec", 0);
                    TimePeriod time = TimePeriod.fromSeconds(timeSec);
                    // When no name is supplied, both name and time take fixed values. A supplied
                    // name keeps timeSec, which defaults to 0.
                    if (name == null) {
                        name = "Mt Gravatt";
                        time = TimePeriod.fromSeconds(657.0);
                    }
                    notifyFinishSegment(name, time);
                    break;
                }
                case SEGMENT_FINAL_PUSH: {
                    StdSegmentId segmentId = new StdSegmentId(StdSegmentProviderType.STRAVA, "574115");
                    notifySegmentFinalPush(segmentId);
                    break;
                }
                case SEGMENT_ACHIEVEMENT: {
                    String name = "Mt Gravatt";
                    TimePeriod time = TimePeriod.fromSeconds(564.0);
                    StdSegmentEffortType effortType = StdSegmentEffortType.PR;
                    notifySegmentAchievement(name, time, effortType);
                    break;
                }
                case SEGMENT_PROGRESS: {
                    StdSegmentId segmentId = new StdSegmentId(StdSegmentProviderType.STRAVA, "0");
                    String name = "Chastian Climb Part 2";
                    StdSegmentEffortType effortType = StdSegmentEffortType.PR;
                    notifySegmentProgress(segmentId, name, effortType);
                    break;
                }
                case FREE_SPACE: {
                    notifyFreeSpace();
                    break;
                }
                case ZONE: {
                    // Zone and zone count default to 0 when absent. SEGMENT_ZONE defaults its zone
                    // to 3.
                    int zone = intent.getIntExtra("zone", 0);
                    int zones = intent.getIntExtra("zones", 0);
                    notifyLed_Zone(zone, zones);
                    break;
                }
                case SEGMENT_ZONE: {
                    int zone = intent.getIntExtra("zone", 3);
                    notifyLed_Segment(zone);
                    break;
                }
                case SET_CORRECTION: {
                    String font = intent.getStringExtra("font");
                    // Returns early when the font is missing or the correction is zero or less.
                    if (font == null) {
                        L.e("onReceive no font");
                        return;
                    }
                    float correction = intent.getFloatExtra("correction", -1);
                    if (correction <= 0) {
                        L.e("onReceive invalid correction", correction);
                        return;
                    } else {
                        L.e("onReceive you need to customize the code to use this tool");

                        if (font.equalsIgnoreCase("VALUE")) {
                            notifySimpleMsg("I", "", 1f);
                        } else if (font.equalsIgnoreCase("TITLE")) {
                            notifySimpleMsg("I", "", 1f);
                        } else if (font.equalsIgnoreCase("TEXT")) {
                            notifySimpleMsg("I", "", 1f);
                        } else if (font.equalsIgnoreCase("BOLD_TEXT")) {
                            notifySimpleMsg("I", "", 1f);
                        } else {
                            L.e("onReceive invalid font", font);
                            return;
                        }
                    }
                    break;
                }
            }
        }
    };

    @Override
    protected void onStart() {
        L.i("onStart");
        // Registers every listener with the manager's context. onStop mirrors this list, so a
        // listener added here must also be stopped there.
        Context context = getContext();
        mBButtonListener.start(context);
        mBBtleManagerListener.start(context);
        mStdSessionManagerListener.start(context);
        mStdSensorManagerListener.start(context);
        mTestReceiver.start(context);
        mBSpinDownProcessorListener.start(context);
        mBWifiManagerListener.start(context);
        mShareSiteDataStoreListener.start(context);
        mBADisplayCfgManagerListener.start(context);
        mBCfgManagerListener.start(context);
        mStdSegmentManagerListener.start(context);
        mStdDeviceInfoProcessorListener.start(context);
        mBSystemManagerListener.start(context);
    }

    @Override
    protected void onStop() {
        L.i("onStop");
        mBButtonListener.stop();
        mBBtleManagerListener.stop();
        mStdSessionManagerListener.stop();
        mStdSensorManagerListener.stop();
        mTestReceiver.stop();
        mBSpinDownProcessorListener.stop();
        mBWifiManagerListener.stop();
        mShareSiteDataStoreListener.stop();
        mBADisplayCfgManagerListener.stop();
        mBCfgManagerListener.stop();
        mStdSegmentManagerListener.stop();
        mStdDeviceInfoProcessorListener.stop();
        mBSystemManagerListener.stop();
    }

    @Override
    public void onPoll(long pollSequence) {
        super.onPoll(pollSequence);

        // update(null) with no old notifications only purges expired entries and re-evaluates
        // LEDs, buzzer and dialog. It returns at once when the list is empty.
        update(null); // poll for state changes;

        // Each remaining notification then receives the poll sequence, under the lock, so the list
        // cannot change mid-loop.
        synchronized (ML) {
            for (BNotif notif : ML.notifs) {
                notif.onPoll(pollSequence);
            }
        }
    }

    public boolean isNotifBannerNeeded() {
        // True when any active notification supplies a banner view.
        return getBannerNotif() != null;
    }

    // --------------------------------------------------------------------------------------------

    public void notifyAutoShutdown(int secondsRemaining) {
        // A negative count removes the auto-off notification. Otherwise the existing instance is
        // reused: its seconds are updated, its view is refreshed, and update() removes it and
        // re-inserts it by priority. Example: calls with 30 then 29 keep one notification showing
        // 29, while -1 leaves notif null and removes it.
        BNotif_AutoOff notif = null;
        BNotif[] existing = getAllNotifs(BNotif_AutoOff.class);

        if (secondsRemaining >= 0) {
            L.i("notifyAutoShutdown", secondsRemaining);
            if (existing.length == 0) {
                notif = new BNotif_AutoOff(getContext(), secondsRemaining);
            } else {
                notif = (BNotif_AutoOff) existing[0];
            }
            notif.secondsRemaining = secondsRemaining;
            notif.refreshView();
        }

        update(notif, existing);
    }

    public void notifyFreeSpace() {
        L.i("notifyFreeSpace");
        // getAllNotifsInstances returns at most the first matching instance, so only that one is
        // replaced here.
        BNotif[] existing = getAllNotifsInstances(BNotif_FreeSpace.class);
        update(new BNotif_FreeSpace(getContext()), existing);
    }

    public void notifyConfirmInstallUpdate() {
        L.i("notifyConfirmInstallUpdate");
        // An install prompt replaces both the check/download prompt and any earlier install
        // prompt.
        BNotif[] existing = getAllNotifs(BNotif_ConfirmCheckDownloadUpdate.class, BNotif_ConfirmInstallUpdate.class);
        update(new BNotif_ConfirmInstallUpdate(getContext()), existing);
    }

    public void notifyLowBattery(@NonNull StdSensor sensor) {
        L.i("notifyLowBattery", sensor);
        BNotif[] existing = getAllNotifsInstances(BNotif_LowBattery.class);
        update(new BNotif_LowBattery(getContext(), sensor), existing);
    }

    // --------------------------------------------------------------------------------------------

    public void notifyPageIndex(int pageIndex) {
        L.i("notifyPageIndex", pageIndex);
        BNotif[] existing = getAllNotifs(BNotif_PageIndex.class);
        // A negative index removes the page-index notification instead of showing one. Example: -1
        // gives notif null.
        BNotif notif = pageIndex < 0 ? null : new BNotif_PageIndex(pageIndex);
        update(notif, existing);
    }

    public void notifySpindownRequired(@NonNull StdSensor sensor) {
        L.i("notifySpindownRequired");
        BNotif[] existing = getAllNotifs(BNotif_SpindownRequired.class);
        update(new BNotif_SpindownRequired(getContext(), sensor), existing);
    }

    public void notifyNoWifi() {
        L.i("notifyNoWifi");
        BNotif[] existing = getAllNotifsInstances(BNotif_NoWifi.class);
        update(new BNotif_NoWifi(getContext()), existing);
    }

    public void notifyCrashesFound() {
        L.i("notifyCrashesFound");
        BNotif[] existing = getAllNotifs(BNotif_CrashesFound.class);
        update(new BNotif_CrashesFound(getContext()), existing);
    }

    public void notifyReverseRouteWarning() {
        L.i("notifyReverseRouteWarning");
        BNotif[] existing = getAllNotifs(BNotif_ReverseRouteWarning.class);
        update(new BNotif_ReverseRouteWarning(getContext()), existing);
    }

    public void notifyPioneerPedalMonitorWithNoMagnets(boolean askUser) {
        L.i("notifyPioneerPedalMonitorWithNoMagnets ask=", askUser);
        // Both variants are cleared first, so switching between asking and not asking never leaves
        // two on screen. Each removal runs its own full update() pass.
        update(null, getAllNotifsInstances(BNotif_PioneerPedalMonitorWithNoMagnets1.class));
        update(null, getAllNotifsInstances(BNotif_PioneerPedalMonitorWithNoMagnets2.class));
        if (askUser)
            update(new BNotif_PioneerPedalMonitorWithNoMagnets1(getContext()));
        else
            update(new BNotif_PioneerPedalMonitorWithNoMagnets2(getContext()));
    }

    public void notifyStartReminder(@NonNull String trigger) {
        L.i("notifyStartReminder", trigger);
        BNotif[] existing = getAllNotifs(BNotif_StartReminder.class);
        update(new BNotif_StartReminder(getContext(), trigger), existing);
    }

    public void notifyNoPageData(boolean show) {
        BNotif[] existing = getAllNotifs(BNotif_NoPageData.class);
        // Idempotent: it shows the notification only when none exists and removes only when one
        // does, so repeated calls with the same flag change nothing.
        if (show && existing.length == 0) {
            update(new BNotif_NoPageData(getContext()));
        } else if (!show && existing.length > 0) {
            update(null, existing);
        }
    }

    public void notifyFinishSegment(@NonNull String name, @NonNull TimePeriod time) {
        // All segment notify methods are gated on the segments-on-other-pages setting. When it is
        // off they return without touching the list.
        if (!BACfgManager.get().isSegmentsNotifOnOtherPagesEnabled())
            return;

        L.i("notifyFinishSegment");
        update(new BNotif_SegmentFinish(getContext(), name, time));
    }

    public void notifySegmentStart() {
        if (!BACfgManager.get().isSegmentsNotifOnOtherPagesEnabled())
            return;

        L.i("notifyStartSegment");
        // A start replaces any earlier start and every near-start notification, whatever its
        // segment id.
        update(new BNotif_SegmentStart(getContext()),
                getAllNotifs(BNotif_SegmentStart.class, BNotif_SegmentNearStart.class));
    }

    public void notifySegmentFinalPush(@NonNull StdSegmentId segmentId) {
        if (!BACfgManager.get().isSegmentsNotifOnOtherPagesEnabled())
            return;

        // At most one final-push notification is shown. A second request while one is visible is
        // ignored even for a different segment id, so existing is always empty when passed to
        // update().
        BNotif[] existing = getAllNotifs(BNotif_SegmentFinalPush.class);
        if (existing.length == 0) {
            L.i("notifySegmentFinalPush");
            update(new BNotif_SegmentFinalPush(getContext(), segmentId), existing);
        } else {
            L.i("notifySegmentFinalPush already visible, ignore");
        }
    }

    public void notifySegmentAchievement(@NonNull String name, @NonNull TimePeriod time, @NonNull StdSegmentEffortType effortType) {
        if (!BACfgManager.get().isSegmentsNotifOnOtherPagesEnabled())
            return;

        // Same single-instance rule as final push: a visible achievement blocks any new one.
        BNotif[] existing = getAllNotifs(BNotif_SegmentAchievement.class);
        if (existing.length == 0) {
            L.i("notifySegmentAchievement");
            update(new BNotif_SegmentAchievement(getContext(), name, time, effortType), existing);
        } else {
            L.i("notifySegmentAchievement already visible, ignore");
        }
    }

    public void notifyPleaseWait() {
        L.i("notifyPleaseWait");
        BNotif[] existing = getAllNotifs(BNotif_PleaseWait.class);
        update(new BNotif_PleaseWait(getContext()), existing);
    }

    public void cancelPleaseWait() {
        L.i("cancelPleaseWait");
        // Removes every please-wait notification. With none present, update() still runs a pass
        // that purges expired entries.
        update(null, getAllNotifs(BNotif_PleaseWait.class));
    }

    // --------------------------------------------------------------------------------------------

    public void notifyCallIncoming(long remoteId, @NonNull String callerIdentifier) {
        // Remote alerts pass two gates: the per-type alert setting, then do-not-disturb. A live
        // notification with the same remoteId is replaced, so a repeated id updates the existing
        // alert instead of stacking a new one.
        BACfgManager cfgManager = BACfgManager.get();
        if (!cfgManager.isAlertPhone()) {
            L.i("notifyCallIncoming DISABLED", remoteId);
            return;
        }

        if (!cfgManager.canBeDisturbed()) {
            L.i("notifyCallIncoming DND", remoteId);
            return;
        }

        L.i("notifyCallIncoming", remoteId);
        update(new BNotif_RemoteCall(getContext(), remoteId, callerIdentifier), getRemoteNotifs(remoteId));
    }

    public void notifySms(long remoteId, @NonNull String from, @NonNull String message) {
        BACfgManager cfgManager = BACfgManager.get();
        if (!cfgManager.isAlertMsg()) {
            L.i("notifySms DISABLED", remoteId, from);
            return;
        }

        if (!cfgManager.canBeDisturbed()) {
            L.i("notifySms DND", remoteId);
            return;
        }

        L.i("notifySms", remoteId);
        update(new BNotif_RemoteSms(getContext(), remoteId, from, message), getRemoteNotifs(remoteId));
    }

    public void notifyEmail(long remoteId, @NonNull String from, @NonNull String subject, @NonNull String message) {
        BACfgManager cfgManager = BACfgManager.get();
        if (!cfgManager.isAlertEmail()) {
            L.i("notifyEmail DISABLED", remoteId);
            return;
        }

        // The email body is normalised before the do-not-disturb check, so the cleaning runs even
        // when the alert is then dropped.
        message = fixMultiline(message);

        if (!cfgManager.canBeDisturbed()) {
            L.i("notifyEmail DND", remoteId);
            return;
        }

        L.i("notifyEmail", remoteId);
        update(new BNotif_RemoteEmail(getContext(), remoteId, from, subject, message), getRemoteNotifs(remoteId));
    }

    public void notifySimpleLedBuzzer() {
        L.i("notifySimpleLedBuzzer");

        // Replaces any current simple LED/buzzer notification, so only one is ever active.
        BNotif[] existing = getAllNotifs(BNotif_SimpleLedBuzzer.class);
        update(new BNotif_SimpleLedBuzzer(), existing);
    }

    public int notifySimpleMsg(@NonNull Object line1, @NonNull Object line2, float weight) {
        // Passes Long.MAX_VALUE, the largest long, as the duration.
        return notifySimpleMsg(line1, line2, weight, Long.MAX_VALUE);
    }

    public int notifySimpleMsg(@NonNull Object line1, @NonNull Object line2, float weight, long durationMs) {
        BNotif_SimpleMsg notif = new BNotif_SimpleMsg(getContext(), line1, line2, weight, durationMs);
        // Simple messages never replace anything. Each call adds a new one and returns its id for
        // updateSimpleMsg and removeSimpleMsg.
        update(notif);
        int id = notif.getId();
        L.i("notifySimpleMsg created", id);
        return id;
    }

    public int notifySimpleBanner(@NonNull Object msg, long durationMs) {
        BNotif_SimpleBanner notif = new BNotif_SimpleBanner(getContext(), msg, durationMs);
        update(notif);
        int id = notif.getId();
        L.i("notifySimpleBanner created", id);
        return id;
    }

    public boolean updateSimpleMsg(int id, Object line1, Object line2) {
        // A null line keeps its current text. Changes go to the live object and its view is
        // refreshed without update(), so ordering, LEDs and buzzer are not re-evaluated. Returns
        // false when the id is missing or belongs to another kind of notification.
        BNotif notif = getNotif(id);
        if (notif instanceof BNotif_SimpleMsg) {
            BNotif_SimpleMsg simpleNotif = (BNotif_SimpleMsg) notif;
            if (line1 != null) {
                simpleNotif.line1 = line1;
            }

            if (line2 != null) {
                simpleNotif.line2 = line2;
            }

            simpleNotif.refreshView();
            L.i("updateSimpleMsg updated", id);
            return true;
        } else {
            L.i("updateSimpleMsg not found", id);
        }
        return false;
    }

    // --------------------------------------------------------------------------------------------

    public void notifyNavCoursePoint(@NonNull CoursePoint coursePoint, double distanceToCpM, boolean isOnRoute) {
        L.i("notifyNavCoursePoint", coursePoint, distanceToCpM);

        // The current course-point notification is reused when canUpdate accepts this point,
        // distance and route state. Then only its distance changes and update() re-inserts it.
        // Otherwise a new notification replaces the old one.
        boolean create = true;
        BNotif[] existing = getAllNotifsInstances(BNotif_NavCoursePoint.class);
        if (existing.length > 0) {
            BNotif_NavCoursePoint old = (BNotif_NavCoursePoint) existing[0];
            if (old.canUpdate(coursePoint, distanceToCpM, isOnRoute)) {
                old.update(distanceToCpM);
                update(old, existing);
                create = false;
            }
        }

        if (create) {
            BNotif_NavCoursePoint notif = new BNotif_NavCoursePoint(
                    getContext(), coursePoint, distanceToCpM, isOnRoute);
            update(notif, existing);
        }
    }

    public void notifyNavFinishRoute() {
        L.i("notifyNavFinishRoute");
        // Finish, off-route and on-route each replace the first BNotif_AbstractNav instance, so
        // these route states do not stack.
        BNotif[] existing = getAllNotifsInstances(BNotif_AbstractNav.class);
        BNotif notif = new BNotif_NavFinishRoute();
        update(notif, existing);
    }

    public void notifyNavOffRoute() {
        L.i("notifyNavOffRoute");
        BNotif[] existing = getAllNotifsInstances(BNotif_AbstractNav.class);
        BNotif notif = new BNotif_NavOffRoute();
        update(notif, existing);
    }

    public void notifyNavOnRoute() {
        L.i("notifyNavOnRoute");
        BNotif[] existing = getAllNotifsInstances(BNotif_AbstractNav.class);
        BNotif notif = new BNotif_NavOnRoute();
        update(notif, existing);
    }

    public void notifyNavMessage(@NonNull String message) {
        L.i("notifyNavMessage", message);
        BNotif[] existing = getAllNotifsInstances(BNotif_NavMessage.class);
        update(new BNotif_NavMessage(getContext(), message), existing);
    }

    public void removeNavCourseNotifs() {
        // Runs update() only when there is something to remove, which avoids an extra LED and
        // buzzer pass.
        BNotif[] existing = getAllNotifsInstances(BNotif_NavCoursePoint.class);
        if (existing.length > 0) {
            L.i("removeNavCourseNotifs");
            update(null, existing);
        }
    }

    public void removeNavOnOffNotifs() {
        L.v("clearNavOnOffNotifs");
        BNotif[] existing = getAllNotifsInstances(BNotif_AbstractNav.class);
        if (existing.length > 0)
            update(null, existing);
    }

    // --------------------------------------------------------------------------------------------

    public void notifyRetraceBackToStartDetails(boolean isRetrace) {
        L.i("notifyRetraceBackToStartDetails");
        BNotif[] existing = getAllNotifs(BNotif_RetraceBackToStart.class);
        update(new BNotif_RetraceBackToStart(getContext(), isRetrace), existing);
    }

    public void notifyMissedCall(long remoteId, @Nullable String number) {
        L.i("notifyMissedCall", remoteId, number);

        // getRemoteNotif checks the missed list before the live list. A found notification is
        // removed from the live list and kept as missed, and addUnique prevents a second entry if
        // it was already missed. With no match, a known number still records a new call
        // notification as missed.
        BNotif_Remote remote = getRemoteNotif(remoteId);
        if (remote != null) {
            // Found in update but not deleted (no action taken)
            update(null, remote);

            synchronized (ML) {
                ML.missedRemoteNotifs.addUnique(remote);
                Listener.notifyMissedRemoteNotifChanged(getContext());
            }
        } else if (number != null) {
            synchronized (ML) {
                ML.missedRemoteNotifs.addUnique(new BNotif_RemoteCall(getContext(), remoteId, number));
                Listener.notifyMissedRemoteNotifChanged(getContext());
            }
        } else {
            L.w("notifyMissedCall not found", remoteId);
        }
    }

    public void dismissRemoteNotif(long remoteId) {
        L.i("dismissRemoteNotif", remoteId);

        // The missed-list broadcast is sent after the lock is released, and only when something
        // was removed. The live notifications for the id are then removed through update().
        boolean changeMissed = false;

        synchronized (ML) {
            for (Iterator<BNotif_Remote> it = ML.missedRemoteNotifs.iterator(); it.hasNext(); ) {
                BNotif_Remote remote = it.next();
                if (remote.getRemoteId() == remoteId) {
                    it.remove();
                    changeMissed = true;
                }
            }
        }

        if (changeMissed)
            Listener.notifyMissedRemoteNotifChanged(getContext());

        update(null, getRemoteNotifs(remoteId));
    }

    public void showRemoteNotifDetailsScreen(long remoteId, boolean isLive) {
        L.i("showRemoteNotifDetailsScreen", remoteId, isLive);

        // Live remote notifications for this id are copied into the missed list before the details
        // screen is requested, so they remain reachable after they leave the live list.
        synchronized (ML) {
            for (BNotif notif : ML.notifs) {
                if (notif instanceof BNotif_Remote) {
                    BNotif_Remote remote = (BNotif_Remote) notif;
                    if (remote.getRemoteId() == remoteId) {
                        // Add to the missed notifications
                        ML.missedRemoteNotifs.add(remote);
                    }
                }
            }
        }

        Listener.notifyShowNotifDetailsScreen(getContext(), remoteId, isLive);
    }

    public void notifyStartSuppressedLowBattery() {
        L.i("notifyStartSuppressedLowBattery");
        update(new BNotif_LowBatterySuppressed(getContext()), getAllNotifsInstances(BNotif_LowBatterySuppressed.class));
    }

    public void notifyPlanPreResume(@Nullable BPlanIntervalStrings intervalStrings, boolean autoResume) {
        L.i("notifyPlanPreResume");
        BNotif[] existing = getAllNotifsInstances(BNotif_PlanPreResume.class);
        // The boolean autoResume is boxed to a non-null Boolean, so the 3-2-1 indicator is always
        // shown after the pre-resume notification.
        update(new BNotif_PlanPreResume(getContext(), intervalStrings, autoResume), existing);
        notifyPlanIntervalStartIn321(autoResume);
    }

    public void removePlanPreResume() {
        L.i("removePlanPreResume");
        update(null, getAllNotifsInstances(BNotif_PlanPreResume.class));
    }

    public void removePlansNotifs() {
        L.i("removePlansNotifs");
        update(null, getAllNotifsInstances(BNotif_PlanIntervalCountdown.class));
    }

    public void notifyPlanComplete() {
        L.d("notifyPlanComplete");
        BNotif[] existing = getAllNotifs(BNotif_PlanComplete.class);
        update(new BNotif_PlanComplete(getContext()), existing);
    }

    public void notifyConfirmEndPlan() {
        L.i("notifyConfirmEndPlan");
        BNotif[] existing = getAllNotifsInstances(BNotif_PlanConfirmEnd.class);
        update(new BNotif_PlanConfirmEnd(getContext()), existing);
    }

    public void notifyPlanIntervalCountdown(int index, double remainingS, boolean startIn321, @Nullable BPlanIntervalStrings intervalStrings, @Nullable Boolean autoStart) {
        // With plan notifications off for other pages, countdowns still show on the live plan
        // page. Anywhere else, existing countdowns are removed and nothing is shown.
        if (!BACfgManager.get().isPlansNotifOnOtherPagesEnabled()) {
            if (isOnPage(BPageDefn.BPageType.PLAN_LIVE)) {
                // notify enabled
            } else {
                L.i("notifyPlanIntervalCountdown disabled", index, remainingS);
                removePlansNotifs();
                return;
            }
        }
        L.i("notifyPlanIntervalCountdown", index, remainingS);
        // An existing countdown (exact class match) is changed in place through setValues without
        // an update() pass. Only a new one goes through update().
        BNotif_PlanIntervalCountdown notif = getNotif(BNotif_PlanIntervalCountdown.class);
        if (notif == null) {
            update(new BNotif_PlanIntervalCountdown(getContext(), index, remainingS, intervalStrings, autoStart));
        } else {
            notif.setValues(index, remainingS, intervalStrings, autoStart);
        }
        // A null autoStart makes notifyPlanIntervalStartIn321 return without showing anything.
        if (startIn321)
            notifyPlanIntervalStartIn321(autoStart);
    }

    public void notifyConfirmFtpTestResult(int newFtpW) {
        L.i("notifyConfirmFtpTestResult", newFtpW);
        BNotif[] existing = getAllNotifsInstances(BNotif_ConfirmFtpTestResult.class);
        update(new BNotif_ConfirmFtpTestResult(getContext(), newFtpW), existing);
    }

    public void notifyConfirmEndRoute() {
        L.i("notifyConfirmEndRoute");
        BNotif[] existing = getAllNotifsInstances(BNotif_ConfirmEndRoute.class);
        update(new BNotif_ConfirmEndRoute(getContext()), existing);
    }

    public void notifyLed_CompareAvg(int watts) {
        // The three LED comparison kinds share one slot: each new one replaces whichever of them
        // is active.
        BNotif[] existing = getAllLedCompareNotifs();
        update(new BNotif_LedCompareAvg(watts), existing);
    }

    public void notifyLed_Segment(int zone) {
        L.i("notifyLed_Segment", zone);
        BNotif[] existing = getAllLedCompareNotifs();
        update(new BNotif_LedCompareSegment(zone), existing);
    }

    public void notifyLed_Zone(int zoneIndex, int zoneCount) {
        L.i("notifyLed_Zone", zoneIndex);
        BNotif[] existing = getAllLedCompareNotifs();
        update(new BNotif_LedCompareZone(zoneIndex, zoneCount), existing);
    }

    public void removeAlLedCompareNotifs() {
        update(null, getAllLedCompareNotifs());
    }

    public void removeRouteSelected() {
        L.i("removeRouteSelected");
        update(null, getAllNotifsInstances(BNotif_RouteSelectedFromBxCA.class));
    }

    public void removeSimpleMsg(int notifId) {
        L.i("removeSimpleMsg", notifId);
        // The notification is removed only if it is a simple message. Another kind of notification
        // with this id is left alone.
        BNotif notif = getNotif(notifId);
        if (notif instanceof BNotif_SimpleMsg)
            update(null, notif);
    }

    public void requestFactoryReset(boolean phase1) {
        L.i("requestFactoryReset phase1=" + phase1);
        // Both factory-reset phases share one slot, so phase 2 replaces phase 1 and vice versa.
        BNotif[] existing = getAllNotifs(BNotif_FactoryReset1.class, BNotif_FactoryReset2.class);
        if (phase1)
            update(new BNotif_FactoryReset1(getContext()), existing);
        else
            update(new BNotif_FactoryReset2(getContext()), existing);
    }

    public void requestForgetPhone() {
        L.i("requestForgetPhone");
        BNotif[] existing = getAllNotifs(BNotif_ConfirmForgetPhone.class);
        update(new BNotif_ConfirmForgetPhone(getContext()), existing);
    }

    public void requestStopWorkout() {
        L.i("requestStopWorkout");
        // Remove a previous STOP workout request (if any)
        BNotif[] oldNotif = getAllNotifs(BNotif_WorkoutStartResume.class, BNotif_WorkoutConfirmStop.class);
        BNotif notif = new BNotif_WorkoutConfirmStop(getContext());
        update(notif, oldNotif);
    }

    public void requestDeleteMaps(int bytes) {
        L.i("requestDeleteMaps");
        BNotif[] existing = getAllNotifs(BNotif_ConfirmDeleteMaps.class);
        update(new BNotif_ConfirmDeleteMaps(getContext(), bytes), existing);
    }

    public void notifyRouteSelectedFromBxCA() {
        L.i("notifyRouteSelectedFromBxCA");
        BNotif[] existing = getAllNotifsInstances(BNotif_RouteSelectedFromBxCA.class);
        update(new BNotif_RouteSelectedFromBxCA(getContext()), existing);
    }

    public void notifyPlanSelectedFromBxCA() {
        L.i("notifyPlanSelectedFromBxCA");
        BNotif[] existing = getAllNotifsInstances(BNotif_PlanSelectedFromBxCA.class);
        update(new BNotif_PlanSelectedFromBxCA(getContext()), existing);
    }

    private void notifyPlanIntervalStartIn321(@Nullable Boolean autoStart) {
        L.d("notifyPlanIntervalStartIn321", autoStart);
        // A null autoStart shows no countdown indicator. Otherwise it replaces any earlier
        // indicator.
        if (autoStart == null)
            return;
        BNotif[] existing = getAllNotifs(BNotif_PlanIntervalStartIn321.class);
        update(new BNotif_PlanIntervalStartIn321(autoStart), existing);
    }

    public void notifySegmentNearStart(@NonNull StdSegmentId segmentId,
                                       @NonNull String name, @NonNull Distance distance,
                                       @Nullable StdSegmentEffortType effortType, @Nullable TimePeriod effortTime) {

        // With the setting off, every near-start notification is removed, not just the one for
        // this segment.
        if (!BACfgManager.get().isSegmentsNotifOnOtherPagesEnabled()) {
            removeSegmentNearStart(null /* all */);
            return;
        }

        L.i("notifyNearSegment");

        BNotif[] existing = getAllNotifs(BNotif_SegmentNearStart.class);

        BNotif_SegmentNearStart notif = null;
        // An existing near-start notification with the same segment id is reused as it is, so the
        // name, distance and effort passed now are not applied to it. Near-start notifications for
        // other ids are removed, because existing holds all of them.
        for (BNotif old : existing) {
            BNotif_SegmentNearStart oldSegmentCnst = (BNotif_SegmentNearStart)old;
            if (oldSegmentCnst.getSegmentId().equals(segmentId)) {
                notif = oldSegmentCnst;
                break;
            }
        }

        if (notif == null)
            notif = new BNotif_SegmentNearStart(segmentId, getContext(), name, distance, effortType, effortTime);
        update(notif, existing);
    }

    public void removeSegmentNearStart(@Nullable StdSegmentId segmentId) {
        BNotif[] existing = getAllNotifs(BNotif_SegmentNearStart.class);
        // A given id removes only the first match. Null removes all near-start notifications.
        if (segmentId != null) {
            for (BNotif old : existing) {
                BNotif_SegmentNearStart oldSegmentCnst = (BNotif_SegmentNearStart)old;
                if (oldSegmentCnst.getSegmentId().equals(segmentId)) {
                    update(null, oldSegmentCnst);
                    break;
                }
            }
        } else {
            update(null, existing);
        }
    }

    public void notifySegmentProgress(@NonNull StdSegmentId segmentId,
                                       @NonNull String name,
                                       @NonNull StdSegmentEffortType effortType) {

        // Progress is hidden when the setting is off or the segment page is showing, and in both
        // cases every progress notification is cleared.
        if (!BACfgManager.get().isSegmentsNotifOnOtherPagesEnabled() || isOnPage(BPageDefn.BPageType.SEGMENT)) {
            removeSegmentProgress(null /* all */);
            return;
        }

        L.i("notifySegmentProgress");

        BNotif[] existing = getAllNotifs(BNotif_SegmentProgress.class);

        BNotif_SegmentProgress notif = null;
        // Like near-start, a notification for the same id is reused unchanged, and progress
        // notifications for other ids are removed by the same update().
        for (BNotif old : existing) {
            BNotif_SegmentProgress oldSegmentCnst = (BNotif_SegmentProgress)old;
            if (oldSegmentCnst.getSegmentId().equals(segmentId)) {
                notif = oldSegmentCnst;
                break;
            }
        }

        if (notif == null)
            notif = new BNotif_SegmentProgress(segmentId, getContext(), name, effortType);
        update(notif, existing);
    }

    public void removeSegmentProgress(@Nullable StdSegmentId segmentId) {
        BNotif[] existing = getAllNotifs(BNotif_SegmentProgress.class);
        if (segmentId != null) {
            for (BNotif old : existing) {
                BNotif_SegmentProgress oldSegmentCnst = (BNotif_SegmentProgress)old;
                if (oldSegmentCnst.getSegmentId().equals(segmentId)) {
                    update(null, oldSegmentCnst);
                    break;
                }
            }
        } else {
            update(null, existing);
        }
    }

    public void removeSegmentFinalPush(@Nullable StdSegmentId segmentId) {
        L.i("removeSegmentFinalPush");
        BNotif[] existing = getAllNotifs(BNotif_SegmentFinalPush.class);
        // Unlike the near-start and progress removers, a non-null id removes every matching final
        // push, each through its own update() pass.
        if (segmentId == null) {
            update(null, existing);
        } else {
            for (BNotif old : existing) {
                BNotif_SegmentFinalPush oldSegmentCnst = (BNotif_SegmentFinalPush)old;
                if (oldSegmentCnst.getSegmentId().equals(segmentId)) {
                    update(null, oldSegmentCnst);
                }
            }
        }
    }

    public void removeSegmentNotifs() {
        L.i("removeSegmentNotifs");
        // Clears all six segment notification kinds in one update() pass. Session STOP and the
        // configuration listener use it.
        update(null, getAllNotifs(BNotif_SegmentProgress.class,
                BNotif_SegmentFinalPush.class,
                BNotif_SegmentFinish.class,
                BNotif_SegmentNearStart.class,
                BNotif_SegmentStart.class,
                BNotif_SegmentAchievement.class));
    }

    // --------------------------------------------------------------------------------------------

    @NonNull
    BNotif[] getAllNotifs(@NonNull Class<?>... classes) {
        // Matches the exact runtime class only, so subclasses are not returned (compare
        // getAllNotifsInstances). Returns a snapshot array built under the lock, in list order, or
        // an empty array when nothing matches.
        Array<BNotif> rv = new Array<>();
        synchronized (ML) {
            for (BNotif notif : ML.notifs) {
                for (Class<?> clazz : classes) {
                    if (notif.getClass().equals(clazz)) {
                        rv.add(notif);
                        break;
                    }
                }
            }
        }
        return rv.toArray(new BNotif[0]);
    }

    // --------------------------------------------------------------------------------------------
    // UI
    // --------------------------------------------------------------------------------------------

    public static class BNotifDlgState {
        /**
         * Int constants for the dialog size, checked at compile time through IntDef.
         * getBNotifDlgState returns one of them.
         */
        @Retention(RetentionPolicy.SOURCE)
        @IntDef({FULL, HALF, NONE})
        public @interface BNotifDlgStateEnum {}

        public static final int FULL = 0;
        public static final int HALF = 1;
        public static final int NONE = 2;
    }

    public void showPioneerModeFragment() {
        synchronized (ML) {
            // Both UI calls need the activity set through setActivity. When it is null they log
            // and return. The call into the activity runs while ML is held.
            if (ML.homeActivity == null) {
                L.e("showPioneerModeFragment homeActivity null");
                return;
            }

            L.v("showPioneerModeFragment");
            ML.homeActivity.pushFragment(BPioneerModeChangeFragment.create());
        }
    }

    void showSpinDownPage(@NonNull StdSensor sensor) {
        synchronized (ML) {
            if (ML.homeActivity == null) {
                L.e("showSpinDownPage homeActivity null");
                return;
            }

            L.v("showSpinDownPage");
            ML.homeActivity.showSpinDownPage(sensor.getSensorId(), true);
        }
    }

    public void setActivity(@Nullable BHomeActivity activity) {
        synchronized (ML) {
            // Null clears the reference, after which fragment and spin-down pushes are skipped.
            ML.homeActivity = activity;
        }
    }

    @Nullable
    public BNotif getDlgNotif() {
        synchronized (ML) {
            // The dialog owner is the first notification in list order that has a view. Because
            // update() keeps the list ascending, that is the one with the lowest priority value
            // among those with views.
            for (BNotif notif : ML.notifs) {
                if (notif.getView() != null)
                    return notif;
            }
        }

        return null;
    }

    @Nullable
    public BNotif getBannerNotif() {
        synchronized (ML) {
            for (BNotif notif : ML.notifs) {
                if (notif.getBannerView() != null)
                    return notif;
            }
        }

        return null;
    }

    public int getBNotifDlgState() {
        BNotif notif = getDlgNotif();
        // FULL when the dialog notification is full screen, HALF when it is not, NONE when there
        // is no dialog notification.
        return notif != null ? notif.isFullScreen() ? BNotifDlgState.FULL : BNotifDlgState.HALF : BNotifDlgState.NONE;
    }

    @Nullable
    public BFooterView.FooterInfo getNotifDlgFooterInfo() {
        BNotif notif = getDlgNotif();

        if (notif != null)
            return notif.getFooterInfo();

        return null;
    }

    public boolean onFooterAction(@NonNull BFooterView.FooterAction action) {
        // Footer actions, and up/down presses below, go only to the current dialog notification.
        // They return false and log when there is none.
        BNotif notif = getDlgNotif();

        if (notif != null) {
            return notif.onFooterAction(action);
        }

        L.e("onFooterAction", action, "no dlg notif found");
        return false;
    }

    public boolean onUpDnButtonPressed(boolean upPressed) {
        BNotif notif = getDlgNotif();

        if (notif != null) {
            return notif.onUpDnButtonPressed(upPressed);
        }

        L.e("onUpDnButtonPressed", upPressed, "no dlg notif found");
        return false;
    }

    @Nullable
    public BNotif_Remote getMissedRemoteNotif() {
        synchronized (ML) {
            return ML.missedRemoteNotifs.getFirst();
        }
    }

    @Nullable
    public BNotif_Remote getRemoteNotif(long remoteId) {
        synchronized (ML) {
            // Missed entries take precedence over live ones with the same remote id.
            for (BNotif_Remote notif : ML.missedRemoteNotifs) {
                if (notif.getRemoteId() == remoteId)
                    return notif;
            }

            for (BNotif notif : ML.notifs) {
                if (notif instanceof BNotif_Remote) {
                    BNotif_Remote remote = (BNotif_Remote) notif;
                    if (remote.getRemoteId() == remoteId)
                        return remote;
                }
            }
        }

        return null;
    }

    // --------------------------------------------------------------------------------------------

    private static class MustLock {
        /**
         * Shared state that is read or written only inside synchronized (ML). update() keeps
         * notifs in ascending priority order. missedRemoteNotifs holds remote notifications that
         * expired, were missed or were opened. shownSensorUpgrades holds sensor ids already
         * offered a firmware upgrade.
         */
        @NonNull
        final Array<BNotif> notifs = new Array<>();

        @NonNull
        final Array<BNotif_Remote> missedRemoteNotifs = new Array<>();

        @Nullable
        BHomeActivity homeActivity;

        @NonNull
        final Set<Integer> shownSensorUpgrades = new HashSet<>();
    }

    @NonNull
    private final MustLock ML = new MustLock();

    private boolean isOnPage(BPageDefn.BPageType pageType) {
        // False while no page type has been set.
        return mBPageType != null && mBPageType == pageType;
    }

    public void setBPageType(@Nullable BPageDefn.BPageType bPageType) {
        mBPageType = bPageType;
    }

    private boolean contains(@NonNull Class<? extends BNotif> clazz) {
        // Uses an exact-class match, so a subclass instance does not count.
        BNotif notif = getNotif(clazz);
        return notif != null;
    }

    @Nullable
    private <T extends BNotif> T getNotif(@NonNull Class<? extends T> clazz) {
        synchronized (ML) {
            for (BNotif notif2 : ML.notifs) {
                if (notif2.getClass().equals(clazz)) {
                    return clazz.cast(notif2);
                }
            }
            return null;
        }
    }

    @Nullable
    private BNotif getNotif(int id) {
        synchronized (ML) {
            for (BNotif notif2 : ML.notifs) {
                if (notif2.getId() == id) {
                    return notif2;
                }
            }
            return null;
        }
    }

    /**
     * Null-aware equality: two nulls are equal, null and non-null never are, and otherwise
     * BNotif.equals decides. update() uses it to tell whether the buzzer or dialog owner changed.
     */
    private static boolean equals(@Nullable BNotif n1, @Nullable BNotif n2) {
        if (n1 == null && n2 == null)
            return true;

        if (n1 == null)
            return false;

        if (n2 == null)
            return false;

        return n1.equals(n2);
    }

    /**
     * Sets the new notifications (oldNotifs must ALWAYS be defined).
     *
     * @param newNotif set to null to remove
     * @param oldNots  the old notifications
     */
    void update(@Nullable BNotif newNotif, @NonNull BNotif... oldNots) {
        // Runs entirely under ML, so removal, purge, insertion and output all see one consistent
        // list. When the list is empty and nothing is being added, it returns before sending any
        // LED clear or buzzer stop.
        synchronized (ML) {
            // May be empty if all the old notif is expired
            if (ML.notifs.isEmpty() && newNotif == null)
                return;

            // The buzzer and dialog owners are captured before any change, so they can be compared
            // with the owners afterwards.
            BNotif oldBuzzerNotif = getBuzzerNotif();
            BNotif oldDlgNotif = getDlgNotif();

            // Remove all the old notifications
            for (BNotif oldNot : oldNots) {
                if (oldNot != null) {
                    L.i("update removing", oldNot);
                    ML.notifs.remove(oldNot);
                }
            }

            // Look for more expired notifications
            boolean missedChanged = false;
            // Expired notifications are dropped on every pass; this is how onPoll's update(null)
            // ages them out. Expired remote notifications other than calls move to the missed
            // list. Calls reach the missed list through notifyMissedCall instead.
            for (Iterator<BNotif> it = ML.notifs.iterator(); it.hasNext(); ) {
                BNotif nxtNot = it.next();
                if (nxtNot.isExpired()) {
                    L.i("update expired", nxtNot);
                    it.remove();
                    if (nxtNot instanceof BNotif_Remote && !(nxtNot instanceof BNotif_RemoteCall)) {
                        // Send expired remote notifications (other than calls) to the missed section
                        if (ML.missedRemoteNotifs.addUnique((BNotif_Remote) nxtNot))
                            missedChanged = true;
                    }
                }
            }

            if (missedChanged)
                Listener.notifyMissedRemoteNotifChanged(getContext());

            // Add the new notification based on its priority
            if (newNotif != null) {
                // The new notification goes before the first entry with a strictly greater
                // priority value, so the list stays ascending and ties keep arrival order.
                // Example: priorities 1, 3, 3, 5 and a new 3 give index 3, after both existing 3s
                // and before 5.
                int i = 0;
                for (BNotif nxtNot : ML.notifs) {
                    if (newNotif.getPriority() < nxtNot.getPriority()) {
                        break;
                    }
                    i++;
                }
                ML.notifs.add(i, newNotif);
                L.i("update adding", newNotif, "at index", i);
            }

            // Display the new LED / BUZZER / DLG (if necessary)
            BLedManager.BLedCmd topLedCmd = null;
            BLedManager.BLedCmd leftLedCmd = null;
            BLedManager.BLedCmd fullLedCmd = null;

            for (BNotif notif : ML.notifs) {
                BLedManager.BLedCmd ledCmd = notif.getLedCmd();
                if (ledCmd != null) {
                    switch (ledCmd.getChannel()) {
                        case 0:
                            fullLedCmd = ledCmd;
                            break;
                        case 1:
                            if (topLedCmd == null)
                                topLedCmd = ledCmd;
                            break;
                        case 2:
                            if (leftLedCmd == null)
                                leftLedCmd = ledCmd;
                            break;
                    }
                }

                if (fullLedCmd != null || (topLedCmd != null && leftLedCmd != null))
                    break;
            }

            BLedManager ledManager = BLedManager.get();

            // Whichever half has no command is cleared explicitly, and with no command at all
            // every LED is cleared, on every pass.
            if (fullLedCmd != null) {
                ledManager.sendLedCmd(fullLedCmd);
            } else if (topLedCmd != null && leftLedCmd != null) {
                ledManager.sendLedCmd(topLedCmd);
                ledManager.sendLedCmd(leftLedCmd);
            } else if (topLedCmd != null) {
                ledManager.sendLedCmd(topLedCmd);
                ledManager.sendClearTop();
            } else if (leftLedCmd != null) {
                ledManager.sendLedCmd(leftLedCmd);
                ledManager.sendClearLeft();
            } else {
                ledManager.sendClearAll();
            }

            // The buzzer is sent a command only when the buzzer owner changed, so a pass that
            // keeps the same owner sends nothing. When no notification has a pattern, the buzzer
            // is stopped.
            BNotif newBuzzerNotif = getBuzzerNotif();
            if (!equals(oldBuzzerNotif, newBuzzerNotif)) {
                L.i("update new buzzer", newBuzzerNotif);
                // Buzzer changed
                BBuzzerManager buzzerManager = BBuzzerManager.get();
                if (newBuzzerNotif != null) {
                    String buzzerPattern = newBuzzerNotif.getBuzzerPattern();
                    if (buzzerPattern != null) {
                        buzzerManager.sendPattern(buzzerPattern);
                    } else {
                        L.e("update unexpected nul buzzer pattern");
                        buzzerManager.sendStopBuzzer();
                    }
                } else {
                    buzzerManager.sendStopBuzzer();
                }
            }

            // Dialog listeners are notified only when the dialog owner changes, not on every pass.
            BNotif newDlgNotif = getDlgNotif();
            if (!equals(oldDlgNotif, newDlgNotif)) {
                L.i("update new dlg", newDlgNotif);
                Listener.notifyDlgNotifChanged(getContext());
            }
        }
    }

    @Nullable
    private BNotif getBuzzerNotif() {
        synchronized (ML) {
            // The owner is the first notification in list order with a non-null buzzer pattern.
            for (BNotif buzzerNotif : ML.notifs) {
                if (buzzerNotif.getBuzzerPattern() != null) {
                    return buzzerNotif;
                }
            }
            return null;
        }
    }

    // --------------------------------------------------------------------------------------------
    // PRIVATE
    // --------------------------------------------------------------------------------------------

    @NonNull
    private static String fixMultiline(@NonNull String original) {
        // Turns literal escape text into real whitespace and collapses repeated spaces. Each loop
        // repeats until no match is left. The text backslash-n backslash-n becomes one real
        // newline, backslash-t backslash-t becomes one space, and two spaces become one. Example:
        // a, four spaces, b becomes a, two spaces, b after one replaceAll, then a single space
        // after the next. A lone backslash-n or backslash-t is left as it is.
        String rv = original;

        while (rv.contains("\\n\\n")) {
            rv = rv.replace("\\n\\n", "\n");
        }

        while (rv.contains("\\t\\t")) {
            rv = rv.replace("\\t\\t", " ");
        }

        while (rv.contains("  ")) {
            rv = rv.replaceAll(" {2}", " ");
        }

        return rv;
    }

    @NonNull
    private BNotif[] getAllLedCompareNotifs() {
        // The three LED comparison kinds, matched by exact class, so each new comparison replaces
        // whichever one is active.
        return getAllNotifs(BNotif_LedCompareAvg.class,
                BNotif_LedCompareSegment.class,
                BNotif_LedCompareZone.class);
    }

    /**
     * Collects every live remote notification with this id, not just the first. It serves as the
     * old set when a new remote notification with the same id arrives, or when one is dismissed.
     */
    private BNotif_Remote[] getRemoteNotifs(long remoteId) {
        Array<BNotif_Remote> results = new Array<>();

        synchronized (ML) {
            for (BNotif notif : ML.notifs) {
                if (notif instanceof BNotif_Remote) {
                    BNotif_Remote remote = (BNotif_Remote) notif;
                    if (remote.getRemoteId() == remoteId)
                        results.add(remote);
                }
            }
        }

        return results.toArray(new BNotif_Remote[0]);
    }

    /**
     * Matches subclasses too, but the loop stops at the first hit, so the array holds at most one
     * notification. Callers that pass it to update() replace only that first instance.
     */
    private BNotif[] getAllNotifsInstances(@NonNull Class<?> clazz) {
        Array<BNotif> results = new Array<>();

        synchronized (ML) {
            for (BNotif notif : ML.notifs) {
                if (clazz.isInstance(notif)) {
                    results.add(notif);
                    break;
                }
            }
        }

        return results.toArray(new BNotif[0]);
    }

    private void notifySensorPairedBuzzer() {
        L.i("notifySensorPairedBuzzer");
        // Same effect as notifySimpleLedBuzzer: replaces any current simple LED/buzzer
        // notification with a new one.
        BNotif[] existing = getAllNotifs(BNotif_SimpleLedBuzzer.class);
        update(new BNotif_SimpleLedBuzzer(), existing);
    }
}
