/*
 * Static helpers that read facts about the running app and device from a Context: Android ID, app
 * label, version code and name, package name, permission state, whether an Intent resolves to an
 * activity, the user's country and the debuggable flag. Each call goes straight to platform
 * services and turns a missing service, a missing record or a lookup failure into a fallback value
 * ("", -1, "APP", false or null) instead of throwing. isCountryMetric builds on getUserCountry.
 * isDebug caches its answer in a static field after the first successful read.
 */
package com.ralrevio.common.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;

import com.ralrevio.common.log.Logger;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class AppEnv {

    /**
     * Both two- and three-letter codes are listed, but getUserCountry returns an upper-cased code,
     * so "us" becomes "US" and matches here.
     */
    private static final List<String> DEFAULT_IMPERIAL_COUNTRY_CODES = Arrays
            .asList(new String[] {"US", "USA", "LR", "LBR", "MM", "MMR", "GB", "GBR"});

    private static final Logger L = new Logger("AppEnv");

    @NonNull
    public static String getAndroidId(@NonNull Context context) {
        // The secure setting can be null, and the null branch below maps that to an empty string
        // so callers never get null.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            return "";
        } else {
            return androidId;
        }
    }

    /**
     * Returns -1 when the ID is empty; otherwise the ID is parsed as hexadecimal.
     */
    public static long getAndroidIdLong(@NonNull Context context) {
        String value = getAndroidId(context);
        if (value.isEmpty()) {
            return -1;
        }
        // longValue keeps only the low 64 bits, so an ID such as "8000000000000000" comes back
        // negative. A string that is not hex throws NumberFormatException out of this method.
        BigInteger big = new BigInteger(value, 16);
        return big.longValue();
    }

    @NonNull
    public static String getAppName(@NonNull Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        if (applicationInfo == null) {
            return "APP";
        } else {
            // A labelRes of 0 means there is no label resource, so the non-localized label is used
            // if it is set, otherwise "APP". A non-zero value is read as a localized string
            // resource.
            int resourceId = applicationInfo.labelRes;
            if (resourceId == 0)
                return applicationInfo.nonLocalizedLabel != null ? applicationInfo.nonLocalizedLabel
                        .toString() : "APP";
            else
                return context.getString(resourceId);
        }
    }

    /**
     * NB: -1 if cannot be determined
     */
    public static int getAppVersionCode(@NonNull Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            if (pm == null) {
                L.e("getAppVersionCode no PackageManager");
                return -1;
            }

            // Flags 0 asks only for the basic package record, which is enough for versionCode.
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            if (packageInfo == null) {
                L.e("getAppVersionCode no PackageInfo");
                return -1;
            }

            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is logged and reported as -1, the same value used when the manager
            // or the record is absent.
            L.e("getAppVersionCode NameNotFoundException", e.getMessage());
            e.printStackTrace();
            return -1;
        }
    }

    @NonNull
    public static String getPackageName(@NonNull Context context) {
        // Unlike the version lookups, this makes no PackageManager call and reads the name
        // straight from ApplicationInfo.
        return context.getApplicationInfo().packageName;
    }

    /**
     * Returns the 2 character country code if available. <br>
     * Otherwise returns null
     */
    @Nullable
    public static String getUserCountry(Context context) {
        String countryCode = null;
        try {
            // Any exception during the lookup, including a missing TelephonyManager, is caught
            // below and leaves countryCode null.
            final TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // The SIM country wins whenever it is non-null; an empty string from the SIM is kept
            // as is rather than falling through to the network check.
            final String simCountry = tm.getSimCountryIso();
            if (simCountry != null) {
                // SIM
                countryCode = simCountry;
                L.i("getUserCountry SIM country code", countryCode);
            } else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                // NETWORK, not used for CDMA phones
                final String networkCountry = tm.getNetworkCountryIso();
                // The network country is only consulted for non-CDMA phones, because the branch
                // above skips CDMA.
                if (networkCountry != null) {
                    countryCode = networkCountry;
                    L.i("getUserCountry NETWORK country code", countryCode);
                } else {
                    L.w("getUserCountry NETWORK country unavailable due to 3G");
                }
            } else {
                L.w("getUserCountry no SIM nor NETWORK country available");
            }
        } catch (Exception e) {
            L.e("getUserCountry", e.getMessage());
            e.printStackTrace();
        }

        if (countryCode != null) {
            // Locale.US makes the upper-casing independent of the device locale, e.g. "gb" gives
            // "GB".
            return countryCode.toUpperCase(Locale.US).trim();
        } else {
            return null;
        }
    }

    /**
     * This is the same lookup as getAppVersionCode but without logging: every failure returns -1.
     */
    public static int getVersionCode(@NonNull Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager == null)
                return -1;
            PackageInfo pInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            if (pInfo == null)
                return -1;
            return pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    @NonNull
    public static String getVersionName(@NonNull Context context) {
        // Every failure path, including a null versionName, yields "", so callers can show the
        // result directly.
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null)
            return "";
        try {
            PackageInfo pInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            if (pInfo == null)
                return "";
            final String versionName = pInfo.versionName;
            return (versionName != null) ? versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static boolean hasPermission(@NonNull Context context, @NonNull String permission) {
        // The check passes if either this process or the IPC caller currently being served holds
        // the permission.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isActivityAvailable(@NonNull Activity activity, @NonNull Intent intent) {
        final PackageManager packageManager = activity.getPackageManager();
        if (packageManager == null)
            return false;
        // MATCH_DEFAULT_ONLY limits the results to activities that accept the DEFAULT category,
        // which is the category startActivity resolves against.
        final List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        if (list == null)
            return false;
        return list.size() > 0;
    }

    public static boolean isCountryMetric(@NonNull Context context) {
        final String countryCode = getUserCountry(context);
        // A null country is not in the list, so an unknown country counts as metric. For example,
        // "US" gives false, while "FR" or null gives true.
        final boolean isMetric = !DEFAULT_IMPERIAL_COUNTRY_CODES.contains(countryCode);
        L.i("isMetricFromLocale countryCode=", countryCode, "isMetric=", isMetric);
        return isMetric;
    }

    /**
     * Caches the debuggable flag. It stays null until isDebug first reads ApplicationInfo and is
     * then shared by all callers for the life of the process.
     */
    private static Boolean sIsDebug;

    public static boolean isDebug(@NonNull Context context) {
        if (sIsDebug == null) {
            ApplicationInfo appInfo = context.getApplicationInfo();
            if (appInfo != null) {
                // Only a non-null ApplicationInfo fills the cache. FLAG_DEBUGGABLE reflects the
                // manifest's debuggable attribute.
                sIsDebug = (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            }
        }
        return sIsDebug;
    }
}
