/*
 * Manages device power: an inactivity auto-shutdown countdown, requested reboots and shutdowns
 * that wait for registered clients, and reporting of battery level and user profile to the
 * launcher. It also starts and stops per-workout data logging. The poll tick drives most of this:
 * each tick refreshes the auto-off deadline and its notification, every 60th tick publishes the
 * battery percent and user profile, and checkPerformShutdown then acts on any pending target
 * state. A reboot or shutdown request sends a local shutdown-imminent broadcast and sets the
 * target state under the ML lock. Shutdown clients are then polled each tick until all are ready
 * or 20 seconds of uptime pass, and a launcher broadcast carries out the action.
 */
package com.ralrevio.bolt.service.sys;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.bolt.BApplication;
import com.ralrevio.bolt.service.btle.BBtleManager;
import com.ralrevio.bolt.service.notif.BNotifManager;
import com.ralrevio.bolt.service.wifi.BWifiManager;
import com.ralrevio.boltcommon.cfg.BCfgManager;
import com.ralrevio.boltcommon.cfg.BLocale;
import com.ralrevio.boltcommon.launchercomms.BLauncherRomServer;
import com.ralrevio.boltcommon.sys.BButtonListener;
import com.ralrevio.common.android.BatteryHelper;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.intents.GlobalIntentListener;
import com.ralrevio.common.log.DataLogger;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.database.StdFileManager;
import com.ralrevio.support.intents.LocalIntentListener;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;
import com.ralrevio.support.stdworkout.StdSessionManager;
import com.ralrevio.support.stdworkout.StdSessionWorkout;
import com.ralrevio.support.stdworkout.StdWorkoutId;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArraySet;

public class BSystemManager extends StdManager {

    @NonNull
    private static final Logger L = new Logger("BSystemManager");

    /**
     * ON means no action is pending. SHUTDOWN and REBOOT are picked up by checkPerformShutdown on
     * the next poll. The IntDef has source retention, so it only drives lint checks on
     * assignments.
     */
    static class TargetState {
        private static final int ON = 0;
        private static final int SHUTDOWN = 1;
        private static final int REBOOT = 2;

        @IntDef({ON, SHUTDOWN, REBOOT})
        @Retention(RetentionPolicy.SOURCE)
        public @interface TargetStateEnum {
        }
    }

    /**
     * Power state shared by the poll path, button callbacks, test receiver and the public request
     * methods. Every field is read and written only inside synchronized (ML). An autoOffTimeMs of
     * 0 means auto-off is disabled.
     */
    private static class MustLock {
        // @GuardedBy ML
        long autoOffTimeMs = 0;

        // @GuardedBy ML
        @TargetState.TargetStateEnum
        int targetState = TargetState.ON;

        // @GuardedBy ML
        long targetStateUpTimeMs = TimePeriod.upTimeMs();
    }

    /**
     * Implement and register with {@link #registerShutdownClient(BSystemShutdownClient)} so that BSystemManager waits
     * for the client to be ready before a shutdown/reboot
     */
    public interface BSystemShutdownClient {

        /**
         * @return true if ready for shutdown.
         */
        boolean onSystemShutdownRequested();
    }

    /**
     * The copy-on-write set lets checkPerformShutdown iterate while other threads register
     * clients. Registering the same client twice keeps a single entry.
     */
    @NonNull
    private final CopyOnWriteArraySet<BSystemShutdownClient> mBSystemShutdownClients = new CopyOnWriteArraySet<>();

    @NonNull
    private final BThermalListener mBThermalListener;

    @NonNull
    private final MustLock ML = new MustLock();

    @NonNull
    private final BButtonListener mBButtonListener = new BButtonListener(false) {

        @Override
        protected void onButtonEvent(@NonNull BButtonPosition position, @NonNull BButtonAction action) {
            // Any button press restarts the auto-off countdown from now, whatever the button or
            // action.
            checkUpdateAutoShutdown(true);
        }
    };

    @NonNull
    private final StdCfgManager.Listener mStdCfgManagerListener = new StdCfgManager.Listener() {
        @Override
        protected void onCfgChanged(@Nullable String appToken,
                                    int profileId,
                                    @NonNull StdCfgManager.StdCfgType stdCfgType,
                                    String tag) {
            // Only user-profile changes are forwarded to the launcher. Other config types are
            // ignored here.
            switch (stdCfgType) {
                case USER_PROFILE:
                    sendStdUserProfileToLauncher();
                    break;
            }
        }
    };

    @NonNull
    private final GpsStatus.NmeaListener mNmeaListener = new GpsStatus.NmeaListener() {
        @Override
        public void onNmeaReceived(long timestamp, String nmea) {
            // Sentences are only logged. This listener is registered in onStart only when the SD
            // config flag file exists.
            L.v("<< NmeaListener", timestamp, nmea);
        }
    };

    public BSystemManager(@NonNull Context context) {
        super(context);
        mBThermalListener = new BThermalListener();
    }

    @SuppressLint("StaticFieldLeak")
    private static BSystemManager sBSystemManager;

    /**
     * Lets other components react to a pending reboot or shutdown. populateFilter and onReceive
     * are final, so subclasses can only override onShutdownImminent, which does nothing by
     * default.
     */
    public static class Listener extends LocalIntentListener {

        private static final String PREFIX = "BSystemManager.";
        private static final String SHUTDOWN_IMMINENT = PREFIX + "SHUTDOWN_IMMINENT";

        @Override
        protected final void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(SHUTDOWN_IMMINENT);
        }

        @Override
        protected final void onReceive(@NonNull String action, @NonNull Intent intent) {
            switch (action) {
                case SHUTDOWN_IMMINENT:
                    onShutdownImminent();
                    break;
            }
        }

        protected void onShutdownImminent() {
        }

        /**
         * Sent locally by requestReboot and requestShutdown before they change the target state. A
         * repeated request therefore notifies listeners again.
         */
        private static void notifyShutdownImminent(@NonNull Context context) {
            sendLocalBroadcast(context, new Intent(SHUTDOWN_IMMINENT));
        }
    }

    @NonNull
    private final StdSessionManager.Listener mSessionManagerListener = new StdSessionManager.Listener() {

        @Override
        protected void onSessionEvent(@NonNull StdWorkoutId stdWorkoutId,
                                      @NonNull StdSessionManager.Event event,
                                      @Nullable String intentTag) {
            switch (event) {
                case START: {
                    // The start time and id are read from the live workout held by the session
                    // manager, not from the event's workout id.
                    StdSessionWorkout liveWorkout = StdSessionManager.get().getLiveWorkout();
                    if (liveWorkout == null) {
                        L.e("onSessionEvent live workout not found");
                    } else {
                        final TimeInstant startTime = TimeInstant.fromMs(liveWorkout.getStartTimeMs());
                        final int workoutId = liveWorkout.getWorkoutId();
                        // Loggers start only when BFileManager returns a tmp folder for this start
                        // time and workout id. A null folder leaves logging off for the whole
                        // session.
                        final File privateTmpFolder = BFileManager.get().getPrivateTmpFolder(startTime, workoutId);
                        if (privateTmpFolder != null) {
                            DataLogger.startAllLoggers(privateTmpFolder);
                        }
                    }
                    break;
                }
                case STOP:
                    // Runs on every STOP event, whether or not the loggers were started for that
                    // session.
                    DataLogger.stopAllLoggers();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Shows a please-wait notification, registers the factory reset, then unbonds and reboots
     */
    public void factoryResetAndReboot() {
        L.i("factoryResetAndReboot");

        // The please-wait notice goes up first because the steps that follow end in a reboot. The
        // factory reset is registered before unbondAndReboot is called, so it is already in place
        // when the restart begins.
        BNotifManager.get().notifyPleaseWait();

        BApplication.registerFactoryReset();

        BBtleManager.get().unbondAndReboot("Factory reset");
    }

    @Override
    public void onAllStarted() {
        super.onAllStarted();

        synchronized (ML) {
            // The first auto-off deadline is set only after all managers have started. Until then
            // autoOffTimeMs stays 0, and checkUpdateAutoShutdown treats 0 as auto-off disabled.
            ML.autoOffTimeMs = nextAutoOffTimeMs();
        }

        // The battery percent is truncated to an int before being stored in the default profile's
        // config, so 87.9 becomes 87.
        int batteryPercent = (int) BatteryHelper.getBatteryPercent(getContext());
        BCfgManager.get().setValue(null, BCfgManager.DEFAULT_PROFILE_ID, BoltCfg.BBoltCfg.BOLT_BATTERY, batteryPercent, null);

        sendStdUserProfileToLauncher();
    }

    @Override
    public void onPoll(long tick) {
        super.onPoll(tick);

        // Runs on every tick, so the deadline and the countdown notification are refreshed once
        // per tick.
        checkUpdateAutoShutdown(false);

        // Battery and profile are republished on every 60th tick, tick 0 included, matching what
        // onAllStarted does once at startup.
        if (tick % 60 == 0) {
            int batteryPercent = (int) BatteryHelper.getBatteryPercent(getContext());
            BCfgManager.get().setValue(null, BCfgManager.DEFAULT_PROFILE_ID, BoltCfg.BBoltCfg.BOLT_BATTERY, batteryPercent, null);

            sendStdUserProfileToLauncher();
        }

        // Runs after the auto-shutdown check, so a shutdown requested on this tick is handled in
        // the same poll.
        checkPerformShutdown();
    }

    private void checkPerformShutdown() {
        synchronized (ML) {
            // Nothing is pending in the ON state, so clients are not queried.
            if (ML.targetState == TargetState.ON) {
                return;
            }

            boolean shutdown = true;
            // Every client is asked even after one refuses, and each is asked again on every tick
            // until the action proceeds. onSystemShutdownRequested must therefore tolerate
            // repeated calls.
            for (BSystemShutdownClient client : mBSystemShutdownClients) {
                if (!client.onSystemShutdownRequested()) {
                    L.i("checkPerformShutdown cannot reboot/shutdown yet", client);
                    shutdown = false;
                }
            }

            // Once 20,000 ms of uptime have passed since the request, refusing clients are
            // overridden. A request made at uptime 100,000 is forced from uptime 120,000 on. A new
            // request resets targetStateUpTimeMs and restarts that wait.
            if (TimePeriod.upTimeHasElapsed(ML.targetStateUpTimeMs, 20000)) {
                L.e("checkPerformShutdown timeout waiting for shutdown clients");
                shutdown = true;
            }

            if (shutdown) {
                // The action is a broadcast named for the launcher service. targetState is not
                // cleared here, so the broadcast is sent again on each later poll for as long as
                // the process keeps running.
                switch (ML.targetState) {
                    case TargetState.REBOOT: {
                        L.i("checkPerformShutdown ok to reboot");

                        final Intent intent = new Intent("com.ralrevio.boltlauncher.BLService.REBOOT");
                        getContext().sendBroadcast(intent);
                        break;
                    }
                    case TargetState.SHUTDOWN: {
                        L.i("checkPerformShutdown ok to shutdown");

                        final Intent intent = new Intent("com.ralrevio.boltlauncher.BLService.SHUTDOWN");
                        getContext().sendBroadcast(intent);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Sets the system time, unless a workout is in progress.
     */
    public void setTime(@NonNull TimeInstant timeInstant) {
        // Time changes are refused during a live workout, so the clock cannot jump beneath a
        // recording session.
        final StdSessionManager stdSessionManager = StdSessionManager.get();
        if (stdSessionManager.isLive()) {
            L.w("setTime", timeInstant, "ignored while workout in progress");
            return;
        }
        L.i("setTime", timeInstant);
        final Intent intent = new Intent("com.ralrevio.boltlauncher.BLService.SET_TIME");
        // The new time goes to the launcher as epoch milliseconds in the "timeMs" extra. This
        // manager does not set the clock itself.
        intent.putExtra("timeMs", timeInstant.asMs());
        getContext().sendBroadcast(intent);
    }

    /**
     * Sets the system time zone, unless a workout is in progress.
     */
    public void setTimeZone(@NonNull TimeZone timeZone) {
        final StdSessionManager stdSessionManager = StdSessionManager.get();
        if (stdSessionManager.isLive()) {
            L.w("setTimeZone", timeZone, "ignored while workout in progress");
            return;
        }
        L.i("setTimeZone", timeZone);
        // Unlike setTime, the zone is applied directly through AlarmManager using the zone's ID
        // string, such as "Europe/Paris".
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.setTimeZone(timeZone.getID());

    }

    /**
     * Requests a reboot, performed once all shutdown clients are ready.
     */
    public void requestReboot() {
        L.i("requestReboot");
        // Listeners hear about the request before the state changes. The uptime stamp starts the
        // 20-second client timeout in checkPerformShutdown.
        Listener.notifyShutdownImminent(getContext());
        synchronized (ML) {
            ML.targetState = TargetState.REBOOT;
            ML.targetStateUpTimeMs = TimePeriod.upTimeMs();
        }
    }


    /**
     * Requests a shutdown, performed once all shutdown clients are ready.
     */
    public void requestShutdown() {
        L.i("requestShutdown");
        // Same sequence as requestReboot. A later reboot request overwrites SHUTDOWN, since only
        // the last target state is kept.
        Listener.notifyShutdownImminent(getContext());
        synchronized (ML) {
            ML.targetState = TargetState.SHUTDOWN;
            ML.targetStateUpTimeMs = TimePeriod.upTimeMs();
        }
    }

    @Override
    @SuppressLint("MissingPermission")
    protected void onStart() {
        L.i("onStart");

        Context context = getContext();

        // Each listener started here is stopped in onStop, so the two methods must stay paired
        // whenever a listener is added.
        mTestReceiver.start(context);
        mBButtonListener.start(context);
        mSessionManagerListener.start(context);
        mStdCfgManagerListener.start(context);
        mBThermalListener.start(context);

        // NMEA logging is opt-in through a flag file on the SD card. getSystemService may return
        // null, which skips the registration.
        if (StdFileManager.isSdCfgFileExists("cfg_BSystemManager_LogNmea")) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                locationManager.addNmeaListener(mNmeaListener);
            }
        }
    }

    @Override
    protected void onStop() {
        L.i("onStop");

        mTestReceiver.stop();
        mBButtonListener.stop();
        mSessionManagerListener.stop();
        mStdCfgManagerListener.stop();
        mBThermalListener.stop();

        // Removal runs even if the NMEA listener was never added because the flag file was absent.
        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            locationManager.removeNmeaListener(mNmeaListener);
        }
    }

    private void checkUpdateAutoShutdown(boolean buttonPressed) {

        synchronized (ML) {

            // Any one of these activity sources pushes the deadline to a full duration from now.
            // The chain stops at the first match, so only one reason is logged.
            if (buttonPressed) {
                L.v("checkUpdateAutoShutdown button");
                ML.autoOffTimeMs = nextAutoOffTimeMs();
            } else if (BWifiManager.get().preventsAutoOff()) {
                L.v("checkUpdateAutoShutdown wifi");
                ML.autoOffTimeMs = nextAutoOffTimeMs();
            } else if (BBtleManager.get().preventsAutoOff()) {
                L.v("checkUpdateAutoShutdown btle");
                ML.autoOffTimeMs = nextAutoOffTimeMs();
            } else if (StdSessionManager.get().isLive()) {
                L.v("checkUpdateAutoShutdown workout");
                ML.autoOffTimeMs = nextAutoOffTimeMs();
            }

            final BNotifManager notifManager = BNotifManager.get();

            final long upTimeMs = TimePeriod.upTimeMs();
            // A deadline of 0 means auto-off is disabled, because the configured duration was not
            // positive.
            if (ML.autoOffTimeMs > 0) {
                // Remaining time is truncated toward zero in seconds, so 10,999 ms left gives 10
                // and falls into the imminent branch.
                final int autoShutdownSeconds = (int) ((ML.autoOffTimeMs - upTimeMs) / 1000L);
                if (autoShutdownSeconds <= 0) {
                    // This guard stops a passed deadline from calling requestShutdown on every
                    // tick. Without it, each call would reset the client timeout and rebroadcast
                    // shutdown-imminent.
                    if (ML.targetState != TargetState.SHUTDOWN) {
                        L.w("checkUpdateAutoShutdown auto-shutdown time reached");
                        requestShutdown();
                    }
                } else if (autoShutdownSeconds <= 10) {
                    L.w("checkUpdateAutoShutdown auto-shutdown imminent", autoShutdownSeconds);
                    notifManager.notifyAutoShutdown(autoShutdownSeconds);
                } else {
                    // Logging is thinned to once every tenth remaining second. The notification
                    // still gets -1 on every tick outside the last ten seconds.
                    if (autoShutdownSeconds % 10 == 0) {
                        L.v("checkUpdateAutoShutdown", autoShutdownSeconds, "seconds remaining");
                    }
                    notifManager.notifyAutoShutdown(-1);
                }
            } else {
                notifManager.notifyAutoShutdown(-1);
            }
        }
    }

    private static long nextAutoOffTimeMs() {
        // The duration is read as minutes, so 15 gives a deadline of uptime plus 900,000 ms. Zero
        // or a negative value returns 0, which disables auto-off.
        int autoShutdownDuration = BACfgManager.get().getAutoShutdownDuration();
        if (autoShutdownDuration > 0) {
            return TimePeriod.upTimeMs() + autoShutdownDuration * 60000;
        } else {
            return 0;
        }
    }

    /**
     * Clients stay registered for the life of the manager and are polled on every tick while a
     * reboot or shutdown is pending.
     */
    public void registerShutdownClient(@NonNull BSystemShutdownClient shutdownClient) {
        L.i("registerShutdownClient", shutdownClient);
        mBSystemShutdownClients.add(shutdownClient);
    }

    private void sendStdUserProfileToLauncher() {
        final Context context = getContext();
        // The profile is read fresh from StdCfgManager on each call and sent through
        // BLauncherRomServer. Startup, every 60th tick and user-profile config changes all use
        // this path.
        final StdCfgManager.StdUserProfile stdUserProfile = StdCfgManager.get().getUserProfile();
        L.i("sendStdUserProfileToLauncher", stdUserProfile);
        BLauncherRomServer.sendReq_StdUserProfile(context, stdUserProfile);
    }

    /**
     * Test hooks driven by global broadcasts. It also logs clock and time-zone changes, and can
     * trigger reboot, shutdown, locale changes, a crash and a battery override.
     */
    @NonNull
    private final GlobalIntentListener mTestReceiver = new GlobalIntentListener() {
        static final String PREFIX = "com.ralrevio.bolt.service.BSystemManager.";
        static final String LANG = PREFIX + "LANG";
        static final String LANG_NEXT = PREFIX + "LANG_NEXT";
        static final String CRASH_ME = PREFIX + "CRASH_ME";
        static final String REBOOT = PREFIX + "REBOOT";
        static final String SHUTDOWN = PREFIX + "SHUTDOWN";
        static final String SET_BATTERY_PERCENT = PREFIX + "SET_BATTERY_PERCENT";

        @Override
        protected void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            filter.addAction(LANG);
            filter.addAction(LANG_NEXT);
            filter.addAction(CRASH_ME);
            filter.addAction(REBOOT);
            filter.addAction(SHUTDOWN);
            filter.addAction(SET_BATTERY_PERCENT);
        }

        @Override
        protected void onReceive(@NonNull String action, @NonNull Intent intent) {
            L.w("onReceive", action);
            switch (action) {
                case CRASH_ME:
                    // Throws on the receiver's thread as a deliberate crash. There is no break,
                    // because nothing after the throw would run.
                    throw new AssertionError("adb initiated crash");
                case REBOOT:
                    requestReboot();
                    break;
                case SHUTDOWN:
                    requestShutdown();
                    break;
                case Intent.ACTION_TIMEZONE_CHANGED:
                case Intent.ACTION_TIME_CHANGED: {
                    // Only logs the current time in GMT and in the default zone for diagnosis. No
                    // state is changed.
                    Date date = new Date();

                    SimpleDateFormat utc = new SimpleDateFormat("HH:mm", Locale.US);
                    utc.setTimeZone(TimeZone.getTimeZone("gmt"));

                    SimpleDateFormat local = new SimpleDateFormat("HH:mm", Locale.US);
                    local.setTimeZone(TimeZone.getDefault());

                    L.d("GMT:" + utc.format(date) + ", Local:" + local.format(date) + " (" + TimeZone.getDefault() + ")");
                    break;
                }
                case LANG: {
                    String lang = intent.getStringExtra("lang");
                    if (lang == null) {
                        L.e("onReceive missing lang extra");
                        // A missing extra leaves the locale unchanged.
                        return;
                    }
                    final BLocale locale;
                    try {
                        // valueOf matches the BLocale constant name exactly. An unknown name
                        // throws, is logged, and leaves the locale unchanged.
                        locale = BLocale.valueOf(lang);
                    } catch (Exception e) {
                        L.e("onReceive Exception", e);
                        e.printStackTrace();
                        return;
                    }
                    BCfgManager cfgManager = BCfgManager.get();
                    try {
                        cfgManager.setLocale(locale.getLocale());
                    } catch (IllegalArgumentException e) {
                        // setLocale may reject a locale for the current user profile. The
                        // rejection is logged and not rethrown, so the receiver keeps running.
                        L.e("onReceive cannot set", locale, "for user profile", cfgManager.getUserProfile());
                    }
                    break;
                }
                case LANG_NEXT: {
                    // Cycles through BLocale.VALUES in order and wraps at the end: with five
                    // values and the current one at index 4, the next is (4 + 1) % 5 = 0. An
                    // unrecognized current locale is treated as US.
                    final Array<BLocale> locales = new Array<>(BLocale.VALUES);

                    BCfgManager cfgManager = BCfgManager.get();
                    final Locale curLocale = cfgManager.getLocale();
                    BLocale curBLocale = BLocale.fromLocale(curLocale);
                    if (curBLocale == null) {
                        L.e("onReceive unrecognized locale", curLocale);
                        curBLocale = BLocale.US;
                    }
                    final int index = locales.indexOf(curBLocale);
                    final BLocale nextLocale = locales.get((index + 1) % locales.size());
                    try {
                        cfgManager.setLocale(nextLocale.getLocale());
                    } catch (IllegalArgumentException e) {
                        L.e("onReceive cannot set", nextLocale, "for user profile", cfgManager.getUserProfile());
                    }
                    break;
                }
                case SET_BATTERY_PERCENT:
                    // -2 is passed on to BatteryHelper when the "percent" extra is absent.
                    BatteryHelper.setBatteryPercentOverride(intent.getIntExtra("percent", -2));
                    break;
            }
        }
    };

    @NonNull
    public static synchronized BSystemManager get() {
        // Resolved lazily from StdApp under the class lock, so concurrent first callers share one
        // instance.
        if (sBSystemManager == null) {
            sBSystemManager = StdApp.getManager(BSystemManager.class);
        }
        return sBSystemManager;
    }
}
