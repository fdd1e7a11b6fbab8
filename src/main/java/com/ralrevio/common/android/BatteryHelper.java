/*
 * Reads battery charge and charger state from the sticky ACTION_BATTERY_CHANGED broadcast, fetched
 * on demand without registering a receiver. A process-wide override, set through
 * setBatteryPercentOverride, replaces the measured percent whenever its value is -1 or more.
 */
package com.ralrevio.common.android;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Log;

import java.util.concurrent.atomic.AtomicInteger;

public class BatteryHelper {

    @NonNull
    private static final String TAG = "BatteryHelper";

    /**
     * -2 means no override. Any value of -1 or above is returned as the percent, so -1 forces the
     * "cannot be determined" result.
     */
    @NonNull
    private static final AtomicInteger sBatteryPercentOverride = new AtomicInteger(-2);

    /**
     * @return -1 if the battery cannot be queried, AKA the battery percent cannot be determined.
     */
    public static float getBatteryPercent(@NonNull Context context) {
        int batteryPercentOverride = sBatteryPercentOverride.get();
        if (batteryPercentOverride >= -1) {
            Log.w(TAG, "getBatteryPercent using override", batteryPercentOverride);
            return batteryPercentOverride;
        }

        // Registering a null receiver only returns the last sticky broadcast, or null if there is
        // none, and leaves nothing registered.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (intent == null) {
            Log.e(TAG, "getBatteryPercent no intent ACTION_BATTERY_CHANGED");
            return -1;
        }

        final int rawlevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        final int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // The level is scaled to 0–100; for example, level 45 on a scale of 50 gives 90.0.
        return rawlevel * 100.0F / scale;
    }

    public static boolean isConnected(@NonNull Context context, boolean defaultValue) {
        Boolean isConnected = isConnected(context);
        return isConnected != null ? isConnected : defaultValue;
    }

    /**
     * @return null if could not check connected status
     */
    @Nullable
    public static Boolean isConnected(@NonNull Context context) {
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (intent != null) {
            final int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            // Only AC and USB count as connected. 0 (unplugged), -1 (extra missing) and any other
            // plug type give false.
            return plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB;
        } else {
            return null;
        }
    }

    public static void setBatteryPercentOverride(int value) {
        Log.w(TAG, "setBatteryPercentOverride", value);
        // Passing -2, or any value below -1, turns the override back off.
        sBatteryPercentOverride.set(value);
    }
}
