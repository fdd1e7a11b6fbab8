package com.ralrevio.bolt.service.wifi;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Int codes for the outcome of a wake lock request, plus helpers to name and classify them.
 */
public class BWifiWakeLockResult {

    /**
     * The WiFi wake lock could not be acquired or released.
     */
    public static final int NOT_ALLOWED = 0;

    /**
     * The WiFi wake lock was successfully acquired or released, and WiFi is currently connected.
     */
    public static final int REGISTERED_CONNECTED = 1;

    /**
     * The WiFi wake lock was successfully acquired or released, and WiFi is currently connecting.
     */
    public static final int REGISTERED_CONNECTION_PENDING = 2;

    /**
     * There were no networks to connect to; isResultOk treats this as a failure.
     */
    public static final int NO_NETWORKS = 3;

    @NonNull
    public static String toString(int result) {
        switch (result) {
            case NO_NETWORKS:
                return "NO_NETWORKS";

            case NOT_ALLOWED:
                return "NOT_ALLOWED";

            case REGISTERED_CONNECTED:
                return "REGISTERED_CONNECTED";

            case REGISTERED_CONNECTION_PENDING:
                return "REGISTERED_CONNECTION_PENDING";

            default:
                // An unknown code asserts and is named "ERR".
                Logger.assert_(result);
                return "ERR";
        }
    }

    public static boolean isResultConnected(int result) {
        return result == REGISTERED_CONNECTED;
    }

    /**
     * Only the two REGISTERED codes count as success; NOT_ALLOWED and NO_NETWORKS do not.
     */
    public static boolean isResultOk(int result) {
        switch (result) {
            case REGISTERED_CONNECTED:
            case REGISTERED_CONNECTION_PENDING:
                return true;

            default:
                return false;
        }
    }

    /**
     * Retained in source only and absent from class files; it marks int values that hold these
     * codes.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface BWifiWakeLockResultEnum {
    }
}
