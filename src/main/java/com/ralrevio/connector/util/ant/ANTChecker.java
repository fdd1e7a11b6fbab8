/*
 * Decides whether the device can use ANT radio, and exposes version strings and store links for
 * the ANT service apps. checkStatus first asks the ANT library whether ANT hardware is built in or
 * available as an add-on. Only then does it check that the two required service packages are
 * installed and enabled. All package checks go through getPackageInfo and isPackageEnabled, which
 * treat a missing package manager, an unknown package or absent application info as not installed.
 * The two status-set methods build AppInstallStatus entries that callers can query or send to the
 * store.
 */
package com.ralrevio.connector.util.ant;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dsi.ant.AntService;
import com.dsi.ant.AntSupportChecker;
import com.dsi.ant.StoreDownloader;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;

import java.util.HashSet;
import java.util.Set;

public class ANTChecker {

    /**
     * These package names serve both as the targets of the enabled checks below and as the store
     * ids handed to AppInstallStatus.
     */
    public static final String PKG_ANT_SERVICE      = "com.dsi.ant.service.socket";
    public static final String PKG_ANT_USB_SERVICE  = "com.dsi.ant.usbservice";
    public static final String PKG_ANTPLUS_SERVICE  = "com.dsi.ant.plugins.antplus";

    private static final String NAME_ANT_SERVICE     = "ANT Service";
    private static final String NAME_ANT_USB_SERVICE = "ANT USB Service";
    private static final String NAME_ANTPLUS_SERVICE = "ANT+ Service";

    /**
     * The USB service is offered in the add-on set only when the platform reports this feature
     * through hasSystemFeature.
     */
    private static final String SYSTEM_FEATURE_USB_HOST = "android.hardware.usb.host";

    /**
     * Outcome of checkStatus: MISSING_SERVICES means ANT hardware or an add-on was found but a
     * required service package is absent or disabled, and it still reports unsupported.
     */
    public enum ANTStatus {
        SUPPORTED,
        MISSING_SERVICES,
        NOT_SUPPORTED;

        public boolean isSupported() {
            return this == SUPPORTED;
        }
    }

    @NonNull
    private final static Logger L = new Logger("ANTChecker");

    @NonNull
    public static Set<AppInstallStatus> getRequiredServicesStatus(@NonNull Context context) {
        // A new set is built on every call and always holds the same two required services;
        // AppInstallStatus equality goes by store id, so the entries are distinct by package.
        final Set<AppInstallStatus> set = new HashSet<AppInstallStatus>();
        set.add(new AppInstallStatus(NAME_ANT_SERVICE, PKG_ANT_SERVICE));
        set.add(new AppInstallStatus(NAME_ANTPLUS_SERVICE, PKG_ANTPLUS_SERVICE));
        return set;
    }

    @NonNull
    public static Set<AppInstallStatus> getAddOnServicesStatus(@NonNull Context context) {
        final Set<AppInstallStatus> set = new HashSet<AppInstallStatus>();
        // Without USB host the returned set is empty, so callers never see the USB service as an
        // option.
        if (hasUsbStickSupport(context)) {
            set.add(new AppInstallStatus(NAME_ANT_USB_SERVICE, PKG_ANT_USB_SERVICE));
        }
        return set;
    }

    @NonNull
    public static ANTStatus checkStatus(@NonNull Context context) {
        // Uptime start mark, used only to log how long the whole check took.
        long start = TimePeriod.upTimeMs();

        ANTStatus antStatus;

        try {
            boolean hasAntBuiltin = hasAntBuiltin(context);
            boolean hasAntAddOnService = hasAntAddOnService(context);

            // Hardware gate: without built-in ANT or an add-on the service packages are not
            // inspected at all.
            if (hasAntBuiltin || hasAntAddOnService) {
                boolean isAntServiceInstalled = isAntServiceInstalled(context);
                boolean isAntPlusServiceInstalled = isAntPlusServiceInstalled(context);

                // Both packages must be enabled; for example, ANT Service enabled but ANT+
                // disabled gives MISSING_SERVICES.
                if (isAntServiceInstalled && isAntPlusServiceInstalled) {
                    antStatus = ANTStatus.SUPPORTED;
                } else {
                    antStatus = ANTStatus.MISSING_SERVICES;
                }
            } else {
                antStatus = ANTStatus.NOT_SUPPORTED;
            }
        } catch (Exception e) {
            // Any exception from the library or package checks is logged and mapped to
            // NOT_SUPPORTED, so the method always returns a status.
            L.e("checkStatus Exception", e);
            e.printStackTrace();

            antStatus = ANTStatus.NOT_SUPPORTED;
        }

        long dur = TimePeriod.upTimeElapsedMs(start);
        L.v("checkStatus", antStatus, "took", dur, "ms");
        return antStatus;
    }

    // //////////////////////////////////////////////////////////////////////////////////
    // Feature checkers
    // //////////////////////////////////////////////////////////////////////////////////

    public static boolean hasAntBuiltin(@NonNull Context context) {
        return AntSupportChecker.hasAntFeature(context);
    }

    public static boolean hasAntAddOnService(@NonNull Context context) {
        return AntSupportChecker.hasAntAddOn(context);
    }

    /**
     * Checks only the platform feature flag, not whether a stick is actually attached.
     */
    public static boolean hasUsbStickSupport(@NonNull Context context) {
        return context.getPackageManager().hasSystemFeature(SYSTEM_FEATURE_USB_HOST);
    }

    // //////////////////////////////////////////////////////////////////////////////////
    // Service (app) checkers
    // //////////////////////////////////////////////////////////////////////////////////

    public static boolean isAntServiceInstalled(@NonNull Context context) {
        // True only when the package exists and its application is enabled; an installed but
        // disabled package counts as not installed.
        return isPackageEnabled(context, PKG_ANT_SERVICE);
    }

    public static boolean isAntUsbServiceInstalled(@NonNull Context context) {
        return isPackageEnabled(context, PKG_ANT_USB_SERVICE);
    }

    public static boolean isAntPlusServiceInstalled(@NonNull Context context) {
        return isPackageEnabled(context, PKG_ANTPLUS_SERVICE);
    }

    // //////////////////////////////////////////////////////////////////////////////////
    // Version info
    // //////////////////////////////////////////////////////////////////////////////////

    @Nullable
    public static String getAntServiceVersion(@NonNull Context context) {
        // The placeholder is returned whenever isPackageEnabled is false, so a disabled package
        // reports as not installed even though a version exists.
        if (isAntServiceInstalled(context)) {
            return AntService.getVersionName(context);
        } else {
            return "<Not Installed>";
        }
    }

    @Nullable
    public static String getAntUsbServiceVersion(@NonNull Context context) {
        if (isAntUsbServiceInstalled(context)) {
            // USB version comes from AppInstallChecker by package name, unlike the other two,
            // which ask the ANT library.
            return AppInstallChecker.getVersion(context, PKG_ANT_USB_SERVICE);
        } else {
            return "<Not Installed>";
        }
    }

    @Nullable
    public static String getAntPlusServiceVersion(@NonNull Context context) {
        if (isAntPlusServiceInstalled(context)) {
            return AntPluginPcc.getInstalledPluginsVersionString(context);
        } else {
            return "<Not Installed>";
        }
    }

    // //////////////////////////////////////////////////////////////////////////////////
    // Take user to appropriate store page
    // //////////////////////////////////////////////////////////////////////////////////

    public static void goToAntServiceStore(@NonNull Context context) {
        // Store navigation for the ANT radio and USB services goes through the ANT library's
        // StoreDownloader, while ANT+ goes through AppInstallChecker by package name.
        StoreDownloader.getAntRadioService(context);
    }

    public static void goToAntUsbServiceStore(@NonNull Context context) {
        StoreDownloader.getAntUsbService(context);
    }

    public static void goToAntPlusServiceStore(@NonNull Context context) {
        AppInstallChecker.goToStore(context, PKG_ANTPLUS_SERVICE);
    }

    // //////////////////////////////////////////////////////////////////////////////////
    // Private
    // //////////////////////////////////////////////////////////////////////////////////

    @Nullable
    private static PackageInfo getPackageInfo(@NonNull Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        // A null package manager is treated like a missing package.
        if (packageManager == null) return null;
        try {
            // Flags of 0 ask for basic package info only, which is enough to read
            // applicationInfo.enabled.
            return packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Package not found maps to null, which isPackageEnabled turns into false.
            return null;
        }
    }

    private static boolean isPackageEnabled(@NonNull Context context, @NonNull String packageName) {
        final PackageInfo info = getPackageInfo(context, packageName);
        // Guards both a missing package and missing application info before reading the enabled
        // flag.
        if (info == null || info.applicationInfo == null) {
            return false;
        }
        return info.applicationInfo.enabled;
    }
}
