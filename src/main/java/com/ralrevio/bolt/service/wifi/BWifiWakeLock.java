/*
 * Lists named wake lock holders and gives each a maximum age in milliseconds, plus a flag marking
 * the scan entries; getMaxAgeMs and isScan are pure lookups on the constant.
 */
package com.ralrevio.bolt.service.wifi;

import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;

public enum BWifiWakeLock {

    APP_CHECK_DOWNLOAD(),
    MAPS(),
    ROUTES(),
    SEGMENTS(),
    SHARE_SITE_UPLOAD(),
    WIFI_SCAN,

    PARSE_LOG_UPLOAD,
    CLOUD_LOG_UPLOAD,
    PARSE_WORKOUT_UPLOAD,
    PARSE_CRASH_UPLOAD,
    TEST_LOCK,

    TEST_MODE,

    ROM_CHECK,
    ROM_DOWNLOAD,
    MIGRATION,

    PLANS;

    /**
     * One minute in milliseconds, 60000, so 2 * MIN is 120000 and 5 * MIN is 300000.
     */
    private static final long MIN = 60 * 1000;

    /**
     * TEST_LOCK and TEST_MODE return null instead of a duration, so a caller unboxing the result
     * must check for null first. Every current constant has a case, so the default branch is
     * reached only by a constant added without one; it reports through Logger.assert_ and yields
     * one minute.
     */
    @Nullable
    public Long getMaxAgeMs() {
        switch (this) {
            case WIFI_SCAN:
                return 2 * MIN;

            case SHARE_SITE_UPLOAD:
            case MAPS:
            case ROUTES:
            case SEGMENTS:
            case PLANS:
            case APP_CHECK_DOWNLOAD:
            case PARSE_LOG_UPLOAD:
            case CLOUD_LOG_UPLOAD:
            case PARSE_WORKOUT_UPLOAD:
            case PARSE_CRASH_UPLOAD:
            case ROM_CHECK:
            case MIGRATION:
                return 2 * MIN;

            case TEST_LOCK:
            case TEST_MODE:
                return null;

            case ROM_DOWNLOAD:
                return 5 * MIN;

            default:
                Logger.assert_(name());
                return 1 * MIN;
        }
    }

    /**
     * Only WIFI_SCAN and TEST_MODE count as scan entries.
     */
    public boolean isScan() {
        switch (this) {
            case WIFI_SCAN:
            case TEST_MODE:
                return true;

            default:
                return false;
        }
    }

    /**
     * Holds the values() array computed once, since each values() call returns a new copy.
     */
    public static BWifiWakeLock[] VALUES = values();
}
