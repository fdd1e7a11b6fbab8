/*
 * Static helpers that check, from an activity, two system settings and ask the user to change
 * them. The location check returns when BTLEChecker reports location services fine for BLE, and
 * otherwise shows a confirm dialog that opens the location settings. The doze check runs only on
 * Android M and later, and only when the app is not exempt from battery optimization and live
 * tracking is enabled in StdCfgManager; it then tries three ways to reach the battery setting,
 * each weaker than the one before.
 */
package com.ralrevio.support.managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

import com.ralrevio.common.android.AppEnv;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.util.btle.BTLEChecker;
import com.ralrevio.support.R;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.view.UserRequest;

public class StdPermissionChecker {

    @NonNull
    private final static Logger L = new Logger("StdPermissionChecker");

    public static void checkDozePermissions(@NonNull final Activity activity) {
        // Battery optimization and isIgnoringBatteryOptimizations exist only from API 23, which
        // matches the RequiresApi on the helper.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            if (pm == null) {
                L.e("checkDozePermissions no PowerManager");
                return;
            }

            String packageName = activity.getPackageName();

            // An app that is already exempt needs no prompt.
            if (pm.isIgnoringBatteryOptimizations(packageName)) {
                return;
            }

            if (StdCfgManager.get().isUserLiveTrackEnabled()) {
                // Livetrack enabled
                requestToOpenBatterySettings(activity);
            }
        }
    }

    public static void checkLocationPermissions(@NonNull final Activity activity) {
        if (BTLEChecker.isLocationServiceForBtleOk(activity)) {
            return;
        }

        String appName = AppEnv.getAppName(activity);

        int descId = R.string.locationServices_dlg_desc;
        int okId = R.string.Take_me_there;
        int cancelId = R.string.Cancel;

        L.d("checkLocationPermissions location services required");
        UserRequest.confirm(activity, 0, appName, descId, okId, cancelId, new UserRequest.ConfirmationListener() {

            @Override
            public void onConfirmation() {
                // The dialog's confirm action sends the user to the system location settings.
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                activity.startActivity(intent);
            }
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private static void requestToOpenBatterySettings(@NonNull final Activity activity) {
        String appName = AppEnv.getAppName(activity);
        int descId = R.string.doze_exclusion_needed;

        // Attempt #1 - ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
        final Intent intent1 = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        // The package URI names this app, so the system asks about this app directly instead of
        // showing a list.
        intent1.setData(Uri.parse("package:" + activity.getPackageName()));
        // Each intent is checked before it is started, because a device may have no activity that
        // handles it.
        if (AppEnv.isActivityAvailable(activity, intent1)) {
            activity.startActivity(intent1);
            return;
        }

        // Attempt #2 - ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
        final Intent intent2 = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        // This screen lists all apps, so a dialog explains first and the user must find the app
        // there.
        if (AppEnv.isActivityAvailable(activity, intent2)) {
            int yesId = R.string.Take_me_there;
            int noId = R.string.Cancel;
            UserRequest.confirm(activity, 0, appName, descId, yesId, noId, new UserRequest.ConfirmationListener() {

                @Override
                protected void onConfirmation() {
                    // A failed start is logged and nothing else happens.
                    try {
                        activity.startActivity(intent2);
                    } catch (Exception e) {
                        L.e("onConfirmation Exception", e);
                        e.printStackTrace();
                    }
                }
            });
            return;
        }

        // Attempt #3 - alert only
        UserRequest.alert(activity, 0, appName, descId);
    }

}
