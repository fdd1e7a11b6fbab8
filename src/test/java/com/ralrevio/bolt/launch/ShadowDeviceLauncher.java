/*
 * Shadows Instrumentation to set up the device before the app's onCreate. It posts a sticky
 * battery broadcast, registers the launcher package, starts the launcher service, creates the
 * device providers, and only then runs the real callApplicationOnCreate. The launcher gets power
 * hooks that only set a static state, which tests read through getPowerState. An install request
 * succeeds only when the archive parses and its version code matches the one asked for.
 */
package com.ralrevio.bolt.launch;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;

import com.ralrevio.boltlauncher.BLService;

import java.io.File;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part: the device has its launcher installed and running before the app starts. The launcher is the
 * stand-in {@link BLService} (stubs/); when it powers the device off or restarts it, the run ends. The device's
 * battery status is held as Android holds it, the sticky ACTION_BATTERY_CHANGED: 90 %, on battery (a test sends its
 * own to change it). Registered for every test and the start command in robolectric.properties.
 */
@Implements(Instrumentation.class)
public class ShadowDeviceLauncher extends ShadowInstrumentation {

    static final String LAUNCHER_PACKAGE = "com.ralrevio.boltlauncher";

    /** "off" or "reboot" once the launcher has turned the device off or restarted it. */
    private static volatile String sPowerState;

    private static final BLService.Power POWER = new BLService.Power() {
        @Override
        public void powerOff() {
            sPowerState = "off";
        }

        @Override
        public void reboot() {
            sPowerState = "reboot";
        }

        @Override
        public void install(File apk, int versionCode) {
            Application app = RuntimeEnvironment.getApplication();
            PackageInfo archive = app.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
            // An archive the package manager can't parse, or one whose versionCode differs, is
            // skipped without error; asking for 42 with an APK of 41 installs nothing.
            if (archive != null && archive.versionCode == versionCode) {
                installPackage(app, archive.packageName, archive.versionName, archive.versionCode);
            }
        }
    };

    @Implementation
    protected void callApplicationOnCreate(Application app) throws Exception {
        // Sticky, so a receiver registered later still gets it: level 90 of scale 100 is 90 %, and
        // plugged 0 means on battery.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 90)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, 0)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        // The launcher package is listed before its service starts and before the app's onCreate,
        // so both find it installed.
        installPackage(app, LAUNCHER_PACKAGE);
        new BLService(app, POWER).start();
        DeviceProviders.create(app);
        // @Direct runs the real Instrumentation method and bypasses this shadow; an ordinary call
        // would come back into this method.
        reflector(InstrumentationReflector.class, realObject).callApplicationOnCreate(app);
    }

    /** A program installed on the device, enabled, version 1.0. */
    static void installPackage(Application app, String packageName) {
        // The default install is versionName 1.0 with versionCode 0.
        installPackage(app, packageName, "1.0", 0);
    }

    static void installPackage(Application app, String packageName, String versionName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.enabled = true;
        // enabled is set on the ApplicationInfo, so the package shows as usable rather than
        // disabled.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Null while the device is on; "off" or "reboot" once the launcher ended the run. */
    static String getPowerState() {
        return sPowerState;
    }

    @ForType(Instrumentation.class)
    interface InstrumentationReflector {
        @Direct
        void callApplicationOnCreate(Application app) throws Exception;
    }
}
