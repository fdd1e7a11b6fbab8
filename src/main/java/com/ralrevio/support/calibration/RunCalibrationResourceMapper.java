/*
 * Turns a RunCalibration result into user-facing text by looking up a string resource named after
 * the result. When no such resource exists, it logs an error and falls back to the result's bare
 * name.
 */
package com.ralrevio.support.calibration;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.RunCalibration;

public class RunCalibrationResourceMapper {

    private final static Logger L = new Logger("CalibrationResourceMapper");

    public static String getStringId(Context context, RunCalibration.Result result) {

        if (result != null) {

            // For a result whose name() is X, the resource looked up is the string named
            // RunCalibrationResult_X.
            String resourceName = "RunCalibrationResult_" + result.name();

            int resourceId = context.getResources().getIdentifier(
                    resourceName,
                    "string",
                    context.getPackageName());

            // getIdentifier returns 0 when no resource has that name, so only a positive id is
            // read.
            if (resourceId > 0) {
                return context.getResources().getString(resourceId);
            } else {
                L.e("getStringId Failed to find string resource for", result);
                return result.name();
            }
        }
        // A null result gives null, not an error string.
        return null;
    }
}
