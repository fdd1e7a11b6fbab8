package com.ralrevio.bolt;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDexApplication;

import com.garmin.fit.FactoryExt;
import com.ralrevio.bolt.db.BDatabase;
import com.ralrevio.bolt.service.BCloudManager;
import com.ralrevio.bolt.service.ancs.BAncsManager;
import com.ralrevio.bolt.service.btle.BBtleManager;
import com.ralrevio.bolt.service.displaycfg.BADisplayCfgManager;
import com.ralrevio.bolt.service.maps.BMapManager;
import com.ralrevio.bolt.service.migration.BMigrationManager;
import com.ralrevio.bolt.service.notif.BBuzzerManager;
import com.ralrevio.bolt.service.notif.BBuzzerPatternFactory;
import com.ralrevio.bolt.service.notif.BCompareNotifier;
import com.ralrevio.bolt.service.notif.BLedManager;
import com.ralrevio.bolt.service.notif.BLedPatternFactory;
import com.ralrevio.bolt.service.notif.BNotifManager;
import com.ralrevio.bolt.service.plan.BPlanManager;
import com.ralrevio.bolt.service.routes.BRouteManager;
import com.ralrevio.bolt.service.routes.BSegmentManager;
import com.ralrevio.bolt.service.sensor.BASensorManager;
import com.ralrevio.bolt.service.sensor.BSensorBatteryManager;
import com.ralrevio.bolt.service.sensor.BSensorCfgManager;
import com.ralrevio.bolt.service.sensor.BSensorProfileManager;
import com.ralrevio.bolt.service.session.BASessionManager;
import com.ralrevio.bolt.service.session.BAutoWorkoutTypeManager;
import com.ralrevio.bolt.service.session.BStartReminderManager;
import com.ralrevio.bolt.service.share.BShareSiteUploadManager;
import com.ralrevio.bolt.service.sys.BACfgManager;
import com.ralrevio.bolt.service.sys.BBacklightManager;
import com.ralrevio.bolt.service.sys.BFileManager;
import com.ralrevio.bolt.service.sys.BParseManager;
import com.ralrevio.bolt.service.sys.BStorageManager;
import com.ralrevio.bolt.service.sys.BSystemManager;
import com.ralrevio.bolt.service.sys.BUpgradeManager;
import com.ralrevio.bolt.service.sys.BUpgradeManagerApp;
import com.ralrevio.bolt.service.sys.BUpgradeManagerRom;
import com.ralrevio.bolt.service.wifi.BWifiManager;
import com.ralrevio.bolt.ui.activity.BHomeActivity;
import com.ralrevio.boltcommon.cfg.BCfgManager;
import com.ralrevio.boltcommon.cfg.BStdFormatter;
import com.ralrevio.boltcommon.sys.BCrashListener;
import com.ralrevio.common.android.AppEnv;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.log.LogcatFileSaver;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;
import com.ralrevio.connector.conn.connections.params.ConnectionParamsSet;
import com.ralrevio.connector.conn.devices.ant.ANTCmdQueue;
import com.ralrevio.connector.conn.devices.btle.BTLECmdQueue;
import com.ralrevio.connector.util.Features;
import com.ralrevio.crux.product_specific.bolt.CruxBoltType;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.maps.mapsforge.graphics.BMapGraphicsFactory;
import com.ralrevio.support.audio.StdTextToSpeechManager;
import com.ralrevio.support.autopause.StdAutoPauseManager;
import com.ralrevio.support.database.StdDatabase;
import com.ralrevio.support.database.StdDatabaseManager;
import com.ralrevio.support.database.StdProfileManager;
import com.ralrevio.support.gps.StdGpsAltitudeManager;
import com.ralrevio.support.headwind.StdHeadwindManager;
import com.ralrevio.support.kickr.StdKickrManager;
import com.ralrevio.support.livetrack.StdLiveTrackFayePublisher;
import com.ralrevio.support.livetrack.StdLiveTrackLinksManager;
import com.ralrevio.support.livetrack.StdLiveTrackNearbyRiderManager;
import com.ralrevio.support.livetrack.StdLiveTrackRoutesPublisher;
import com.ralrevio.support.managers.HardwareConnectorManager;
import com.ralrevio.support.managers.StdApiCfgManager;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdAppServiceManager;
import com.ralrevio.support.rflkt.RflktDisplayCfgManager;
import com.ralrevio.support.routes.StdCrumbNavigatorManager;
import com.ralrevio.support.stdprocessors.StdPreferredProcessors;
import com.ralrevio.support.stdprocessors.StdTemperatureProcessor;
import com.ralrevio.support.stdsensors.StdDiscoveryManager;
import com.ralrevio.support.stdsensors.StdKickrRegistrationManager;
import com.ralrevio.support.stdsensors.StdPioneerPmManager;
import com.ralrevio.support.stdsensors.StdSensorFinder;
import com.ralrevio.support.stdsensors.StdSensorQuery;
import com.ralrevio.support.stdworkout.StdAutoLapManager;
import com.ralrevio.support.stdworkout.StdFEStateManager;
import com.ralrevio.support.stdworkout.StdSessionManager;
import com.ralrevio.support.stdworkout.StdValueHistoryDefn;
import com.ralrevio.support.stdworkout.StdValueHistoryHelper;
import com.ralrevio.support.stdworkout.StdWorkoutAnnouncer;
import com.ralrevio.support.stdworkout.StdWorkoutGenerator;
import com.ralrevio.support.stdworkout.StdWorkoutLiveStateManager;
import com.ralrevio.support.stdworkout.StdWorkoutTransferStateManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BApplication extends MultiDexApplication {

    @NonNull
    public static final CruxBoltType BOLT_TYPE = Build.MODEL.contains("BOLT") ? CruxBoltType.BOLT : CruxBoltType.ELEMNT;

    @NonNull
    public static final String LOG_FILENAME_PREFIX = "BoltApp";

    /**
     * Registered with StdValueHistoryHelper in onCreate along with DISTANCE_HIST.
     */
    public static final StdValueHistoryDefn ELEVATION_HIST =
            new StdValueHistoryDefn(CruxDefn.overWorkout(CruxDataType.ELEVATION, CruxAvgType.LAST), 10);

    public static final StdValueHistoryDefn DISTANCE_HIST =
            new StdValueHistoryDefn(CruxDefn.overWorkout(CruxDataType.DISTANCE, CruxAvgType.ACCUM), 10);

    @NonNull
    private static final Logger logger = new Logger("BApplication");

    /**
     * Stays false until onCreate reads it from AppEnv.
     */
    private static boolean sIsDebug = false;

    /**
     * Null until onCreate runs, so the static methods that write prefs need onCreate to have run
     * first.
     */
    private static SharedPreferences sPrefs;

    /**
     * Uptime, captured after copyStackTraces and setupSD have run, so the onCreate duration log
     * and getTimeSinceLaunch leave out that work.
     */
    private static long sLaunchTimeMs;

    // Fonts
    private static Typeface sFont_Titles;
    private static Typeface sFont_Values;
    private static Typeface sFont_Text;
    private static Typeface sFont_BoldText;

    @SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
    public static void testModeCrashOnStartup() {
        sPrefs.edit().putBoolean("testModeCrashOnStartup", true).commit();
    }

    public static boolean isDebug() {
        return sIsDebug;
    }

    /**
     * Only sets a flag. The deletion happens in performFactoryReset on the next launch.
     */
    public static void registerFactoryReset() {
        logger.i("registerFactoryReset");
        sPrefs.edit().putBoolean("reset", true).apply(); // Okay to apply, will only be read on next start
    }

    @SuppressLint({"SdCardPath", "StaticFieldLeak"})
    @Override
    public void onCreate() {
        // Set first so that everything logged during startup uses this level.
        Logger.setLogLevel(2);
        // Runs before the crash handler is installed and before super.onCreate.
        copyStackTraces();

        // This single instance is shared by setupSD, performFactoryReset and StdApp.init.
        final BFileManager fileManager = new BFileManager(this);

        // Runs on every launch: it starts the logcat saver and deletes the listed external storage
        // folders.
        setupSD(fileManager);

        sLaunchTimeMs = TimePeriod.upTimeMs();
        logger.i("onCreate");

        super.onCreate();

        // Read stored prefs
        sPrefs = getSharedPreferences("BApplication", Context.MODE_PRIVATE);

        // The flag is cleared only after performFactoryReset returns. If the process dies
        // mid-reset, the flag is still set and the reset runs again on the next launch.
        if (sPrefs.getBoolean("reset", false)) {
            performFactoryReset(fileManager);
            sPrefs.edit().putBoolean("reset", false).apply(); // Okay to apply, performFactoryReset must have completed
        }

        // Initialise mapsforge
        BMapGraphicsFactory.createInstance(this);

        final AssetManager assetManager = getAssets();

        // Only the values font differs between device types. The title and text fonts are the same
        // on both.
        if (BOLT_TYPE.isElemnt()) {
            sFont_Values = Typeface.createFromAsset(assetManager, "fonts/AntonioMono-Bold.otf");
            sFont_Titles = Typeface.createFromAsset(assetManager, "fonts/Rene Bieder - RBNo3.1-Medium.otf");
            sFont_Text = Typeface.createFromAsset(assetManager, "fonts/BebasNeue Regular.otf");
            sFont_BoldText = Typeface.createFromAsset(assetManager, "fonts/BebasNeue Bold.otf");
        } else {
            sFont_Values = Typeface.createFromAsset(assetManager, "fonts/FrancoisBolt-Regular.otf");
            sFont_Titles = Typeface.createFromAsset(assetManager, "fonts/Rene Bieder - RBNo3.1-Medium.otf");
            sFont_Text = Typeface.createFromAsset(assetManager, "fonts/BebasNeue Regular.otf");
            sFont_BoldText = Typeface.createFromAsset(assetManager, "fonts/BebasNeue Bold.otf");
        }

        // Feature flags are set before setupStdApp creates the managers.
        Features.enable("3432464c-7949-4ebb-8e58-286af7821659");
        Features.enable("cbaa2a51-b180-4c2e-a383-75b5980e319c");
        Features.enable("1b3df4b9-7863-4dcf-b572-3731e42a416c");

        Features.disable("d7d8f715-ea3b-49ac-b4d0-34df03971bad");

        sIsDebug = AppEnv.isDebug(this);

        // Asserts throw only in debug builds and only log in others.
        Logger.setThrowOnAssert(sIsDebug);

        // Crashes before this point reach only the previously installed default handler.
        setDefaultUncaughtExceptionHandler();

        // Discovery is limited to these sensor types. Any type not listed is never offered.
        StdDiscoveryManager.setSupportedSensorTypes(
                new StdSensorQuery().only(SensorType.BIKE_POWER, SensorType.BIKE_SPEED, SensorType.BIKE_CADENCE, SensorType.BIKE_SPEED_CADENCE,
                        SensorType.HEARTRATE, SensorType.GEAR_SELECTION, SensorType.MUSCLE_OXYGEN, SensorType.FITNESS_EQUIP, SensorType.TYRE_PRESSURE));

        StdSessionManager.enableForegroundRecovery(true);

        StdSessionManager.enableFitDeltaGeneration(true);

        StdSessionManager.setLowBatteryPercent(3);

        BCfgManager.setDefaultBBacklightCfg(BOLT_TYPE.isElemnt() ? 1 : 0);
        StdDiscoveryManager.setDiscoveryDelayedStopTimeSec(5);

        if (BOLT_TYPE.isBolt()) {
            // Applied only on BOLT hardware. ELEMNT temperature readings are left uncorrected.
            StdTemperatureProcessor.setTempCorrectionDegC(-6);
        }

        StdValueHistoryHelper.setStdValueHistoryDefns(ELEVATION_HIST, DISTANCE_HIST);

        ConnectionParamsSet.setForceTickrRunAnt(true);

        // Both command queues are started before setupStdApp.
        BTLECmdQueue.start();
        ANTCmdQueue.start();

        StdApp.setIdleTimeoutSec(-1); // Disable idle timeout

        // Must precede the config listener and the locale read below, which go through the
        // configuration managers.
        setupStdApp(fileManager);

        // The listener starts before the initial locale read, so a LOCALE change that arrives
        // after startup is still applied.
        mBCfgManagerListener.start(this);
        setSystemLocaleFromCfg();

        logger.i("onCreate took", TimePeriod.upTimeElapsedMs(sLaunchTimeMs), "ms");

        // The throw happens on the main thread 1000 ms later, after onCreate has returned, so it
        // goes through the uncaught handler installed above.
        if (sPrefs.getBoolean("testModeCrashOnStartup", false)) {
            Handler.main(logger.getTag()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    throw new AssertionError("testing startup crash");
                }
            }, 1000);
        }

        // Init the pattern factories off the main thread
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // onCreate does not wait for this work, so these factories may still be
                // initialising while the app starts.
                logger.i("doInBackground doStaticInitialisation");
                BLedPatternFactory.doStaticInitialisation();
                BBuzzerPatternFactory.doStaticInitialisation();
                FactoryExt.doStaticInitialisation();
                return null;
            }
        }.execute();
    }

    /**
     * Copies each stack trace file from FileHelper into BFileManager's tmp stack trace folder
     * under the same file name. The source files are left in place. A failed copy is logged and
     * skipped.
     */
    private void copyStackTraces() {
        final File tmpStackTraceDir = BFileManager.getTmpStackTraceFolder();

        // If there is no target folder, nothing is copied at all.
        if (tmpStackTraceDir == null) {
            logger.e("copyStackTraces FS error");
            return;
        }

        final List<String> filepaths = new ArrayList<>();

        final File[] stackTraceFiles = FileHelper.getStackTraceFiles(this);
        logger.i("copyStackTraces", stackTraceFiles.length, "files");

        for (File tmpStackTraceFile : stackTraceFiles) {

            final String tmpStackTraceFileName = tmpStackTraceFile.getName();
            final File copiedStackTraceFile = new File(tmpStackTraceDir, tmpStackTraceFileName);

            final FileHelper.Result result = FileHelper.copy(tmpStackTraceFile, copiedStackTraceFile);

            if (result.success()) {
                filepaths.add(copiedStackTraceFile.getPath());
            }

            logger.ie(result.success(), "copyStackTraces", tmpStackTraceFile, copiedStackTraceFile, result);
        }

        // Only successful copies are scanned. If every copy fails, or there are no files, no scan
        // runs.
        if (filepaths.size() > 0) {
            // Trigger the Media Scanner so the copied files show up
            logger.i("copyStackTraces start MediaScanner to update SD Card files");
            Context context = getApplicationContext();
            MediaScannerConnection.scanFile(context, filepaths.toArray(new String[0]), null, null);
        }
    }

    /**
     * All managers are handed to StdApp in a single init call. fileManager is passed in as the
     * instance already used by setupSD and the reset, instead of a new one.
     */
    private void setupStdApp(@NonNull BFileManager fileManager) {
        logger.i("setupStdApp");

        StdApp.init(this,
                new BDefnRequestRouter(this),
                new BACfgManager(this),
                new StdDatabaseManager(this, new BDatabase(this)),
                new BASessionManager(this),
                new BASensorManager(this),
                new BSensorCfgManager(this),
                new BBtleManager(this),
                new BWifiManager(this),
                new BParseManager(this),
                new BShareSiteUploadManager(this),
                new BBuzzerManager(this),
                new BLedManager(this),
                new StdKickrManager(this),
                new BMapManager(this),
                new BRouteManager(this),
                new BSegmentManager(this),
                new BSystemManager(this),
                new BUpgradeManagerApp(this),
                new BNotifManager(this),
                new StdAutoPauseManager(this),
                new BBacklightManager(this),
                new BADisplayCfgManager(this),
                new BAncsManager(this),
                new BCompareNotifier(this),
                new StdAutoLapManager(this),
                new BUpgradeManagerRom(this),
                new BAutoWorkoutTypeManager(this),
                new StdWorkoutGenerator(this),
                new StdDiscoveryManager(this),
                new BUpgradeManager(this),
                new HardwareConnectorManager(this),
                new StdPreferredProcessors(this),
                new BMigrationManager(this),
                new BStdFormatter(this),
                new BStartReminderManager(this),
                new BStorageManager(this),
                new StdCrumbNavigatorManager(this),
                new BSensorBatteryManager(this),
                new StdWorkoutLiveStateManager(this),
                new StdWorkoutTransferStateManager(this),
                new BCloudManager(this),
                fileManager,
                new StdSensorFinder(this),
                new BSensorProfileManager(this),
                new BPlanManager(this),
                new StdPioneerPmManager(this),
                new RflktDisplayCfgManager(this),
                new StdAppServiceManager(this, BHomeActivity.class),
                new StdTextToSpeechManager(this),
                new StdApiCfgManager(this),
                new StdGpsAltitudeManager(this),
                new StdHeadwindManager(this),
                new StdProfileManager(this),
                new StdLiveTrackFayePublisher(this),
                new StdLiveTrackLinksManager(this),
                new StdLiveTrackNearbyRiderManager(this),
                new StdLiveTrackRoutesPublisher(this),
                new StdWorkoutAnnouncer(this),
                new StdFEStateManager(this),
                new StdKickrRegistrationManager(this)
        );
    }

    /**
     * Chains to the handler that was installed before this one, so the existing crash behaviour
     * still runs after BCrashListener is notified.
     */
    private void setDefaultUncaughtExceptionHandler() {
        final Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                final long uptimeMs = BApplication.getTimeSinceLaunch().asMs();

                // Notify the BCrashListeners
                final String msg = ex.getMessage() != null ? ex.getMessage() : "";
                BCrashListener.notifyCrash(BApplication.this, msg, uptimeMs);

                if (oldHandler != null) {
                    oldHandler.uncaughtException(thread, ex);
                } else {
                    // With no earlier handler to defer to, the process exits with status 2.
                    System.exit(2);
                }
            }
        });
    }

    @NonNull
    public static Typeface getFont_Titles() {
        return sFont_Titles;
    }

    @NonNull
    public static Typeface getFont_Values() {
        return sFont_Values;
    }

    @NonNull
    public static Typeface getFont_Text() {
        return sFont_Text;
    }

    @NonNull
    public static Typeface getFont_BoldText() {
        return sFont_BoldText;
    }

    /**
     * Measured from the uptime recorded in onCreate. Before onCreate runs, it counts from zero
     * uptime.
     */
    public static TimePeriod getTimeSinceLaunch() {
        return TimePeriod.upTimeElapsed(sLaunchTimeMs);
    }

    /**
     * Works only after setupStdApp has passed the StdDatabaseManager to StdApp.
     */
    public static StdDatabase db() {
        return StdDatabaseManager.db();
    }

    /**
     * Deletes the app's private data root and the FIT folder. A null, missing or non-directory
     * entry is logged and skipped. A partial delete is logged and never retried.
     */
    private void performFactoryReset(@NonNull BFileManager fileManager) {
        logger.i("performFactoryReset");

        final File filesDir = getFilesDir();
        // The parent of getFilesDir is the app's data root, so everything under it is removed, not
        // only the files directory.
        final File appDir = filesDir != null ? filesDir.getParentFile() : null;

        File[] filesToDelete = new File[]{
                appDir,
                fileManager.getFitFolder()
        };

        for (File fileToDelete : filesToDelete) {

            if (fileToDelete == null) {
                logger.e("performFactoryReset dir null");
                continue;
            }

            if (!fileToDelete.exists()) {
                logger.e("performFactoryReset dir not exist", fileToDelete);
                continue;
            }

            if (!fileToDelete.isDirectory()) {
                logger.e("performFactoryReset not a dir", fileToDelete);
                continue;
            }

            int numDeleted = FileHelper.deleteFolder(fileToDelete);

            // Existence is checked again because deleteFolder can leave items behind. The count
            // alone does not show whether the directory is gone.
            if (!fileToDelete.exists()) {
                logger.i("performFactoryReset dir deleted", fileToDelete, numDeleted, "items deleted");
            } else {
                logger.e("performFactoryReset dir still there after delete", fileToDelete, numDeleted, "items deleted");
            }
        }
    }

    private void setupSD(@NonNull BFileManager fileManager) {
        // Ensure LogcatFileSaver is running

        final File logsDir = fileManager.getLogFolder();

        if (logsDir != null) {
            // If the log folder is unavailable or the saver fails to start, startup continues
            // without file logging.
            if (LogcatFileSaver.start(logsDir, LOG_FILENAME_PREFIX, 5)) {
                logger.i("setupSD LogcatFileSaver.start() OK");
            } else {
                logger.e("setupSD LogcatFileSaver.start() FAILED");
            }
        } else {
            logger.e("setupSD getLogsDir() FAILED");
        }

        // These public external folders, plus "Android" and "Bolt", are wiped on every launch, not
        // only on reset.
        final String[] foldersToDelete = new String[]{
                Environment.DIRECTORY_ALARMS,
                "Android",
                Environment.DIRECTORY_DCIM,
                Environment.DIRECTORY_DOWNLOADS,
                Environment.DIRECTORY_MOVIES,
                Environment.DIRECTORY_MUSIC,
                Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_PICTURES,
                Environment.DIRECTORY_PODCASTS,
                Environment.DIRECTORY_RINGTONES,
                "Bolt"
        };

        for (String folderToDelete : foldersToDelete) {
            File folder = FileHelper.getExternalStorageFolder(folderToDelete, false);

            // Only existing directories are deleted. A missing folder or a plain file with one of
            // these names is left alone.
            if (folder != null && folder.isDirectory()) {
                int numDeleted = FileHelper.deleteFolder(folder);
                logger.i("setupSD", folderToDelete, numDeleted, "items deleted");
            }

        }
    }

    private final BCfgManager.Listener mBCfgManagerListener = new BCfgManager.Listener() {

        @Override
        protected void onCompCfgChanged(@NonNull BoltCfg.BCompCfg cfg) {
            // Only LOCALE changes are acted on. All other config changes are ignored here.
            switch (cfg) {
                case LOCALE:
                    logger.i("<< BCfgManager onCompCfgChanged", cfg);
                    setSystemLocaleFromCfg();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Sets both the JVM default locale and the resource configuration, so formatting and resource
     * lookup use the same locale. Runs at startup and on every LOCALE change.
     */
    private void setSystemLocaleFromCfg() {
        final Locale cfgLocale = BCfgManager.get().getLocale();
        logger.i("setSystemLocaleFromCfg", cfgLocale);

        // Update the default locale
        Locale.setDefault(cfgLocale);

        final Resources resources = getResources();
        final Configuration config = resources.getConfiguration();
        config.locale = cfgLocale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
