/*
 * Builds one implicit intent with the firmware update action and adds the product type, as its
 * enum constant name, plus the connection id when connection params are given. It then starts the
 * intent from the given activity, and the result tells the caller whether any installed app took
 * it.
 */
package com.ralrevio.connector.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;

/**
 * Hands a sensor's firmware update over to a sensor utility app, through an intent any such app
 * can answer. The product and, where known, the sensor's connection id go along as extras.
 */
public class WahooUtilityLauncher {

    private static final Logger L = new Logger("WahooUtilityLauncher");

    public static final String ACTION_SENSOR_FIRMWARE_UPDATE = "com.ralrevio.connector.action.SENSOR_FIRMWARE_UPDATE";

    public static final String EXTRA_PRODUCT_TYPE = "productType";

    public static final String EXTRA_CONNECTION_ID = "connectionId";

    /**
     * @return false when no app handles the update.
     */
    public static boolean launch(@NonNull Activity activity, @NonNull ProductType productType,
                                 @Nullable ConnectionParams connectionParams) {
        final Intent intent = new Intent(ACTION_SENSOR_FIRMWARE_UPDATE);
        // Sent as the constant's name string, so renaming a ProductType constant changes what the
        // receiving app gets.
        intent.putExtra(EXTRA_PRODUCT_TYPE, productType.name());
        if (connectionParams != null) {
            intent.putExtra(EXTRA_CONNECTION_ID, connectionParams.getId());
        }
        try {
            // Started from an Activity, so no new-task flag is needed; the success log runs only
            // if startActivity did not throw.
            activity.startActivity(intent);
            L.i("launch", productType, connectionParams);
            return true;
        } catch (ActivityNotFoundException e) {
            L.w("launch no app handles", ACTION_SENSOR_FIRMWARE_UPDATE);
            return false;
        }
    }
}
