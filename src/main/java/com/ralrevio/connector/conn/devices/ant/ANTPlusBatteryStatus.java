/*
 * Enumerates ANT+ battery status codes. At class load it builds a code table, which fromCode uses
 * to look up a status by integer, falling back to INVALID. fromBatteryLevel maps the connector's
 * battery levels back to a status.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.garmin.fit.BatteryStatus;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Battery;

public enum ANTPlusBatteryStatus {
    NEW(1),
    GOOD(2),
    OK(3),
    LOW(4),
    CRITICAL(5),
    UNKNOWN(7),
    /**
     * INVALID takes its code from the FIT SDK's BatteryStatus.INVALID, which must not clash with
     * the codes above.
     */
    INVALID(BatteryStatus.INVALID);

    @NonNull
    public final static ANTPlusBatteryStatus[] VALUES = values();

    @NonNull
    private static SparseArray<ANTPlusBatteryStatus> CODE_LOOKUP = new SparseArray<ANTPlusBatteryStatus>();

    static {
        // A repeated code makes class initialisation fail with an AssertionError, so each code
        // must be unique.
        for (ANTPlusBatteryStatus antPlusBatteryStatus : VALUES) {
            if (CODE_LOOKUP.indexOfKey(antPlusBatteryStatus.code) >= 0) {
                throw new AssertionError("Non unique code " + antPlusBatteryStatus.code);
            }
            CODE_LOOKUP.put(antPlusBatteryStatus.code, antPlusBatteryStatus);
        }
    }

    private final int code;

    ANTPlusBatteryStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns an ANTPlusBatteryStatus matching the given instance of BatteryLevel
     *
     * @return ANTPlusBatteryStatus
     */
    @NonNull
    public static ANTPlusBatteryStatus fromBatteryLevel(@NonNull Battery.BatteryLevel batteryLevel) {
        // GOOD always maps back to GOOD, never to NEW or OK. A status that toBatteryLevel folded
        // from NEW or OK therefore comes back as GOOD.
        switch (batteryLevel) {

            case GOOD:
                return ANTPlusBatteryStatus.GOOD;

            case LOW:
                return ANTPlusBatteryStatus.LOW;

            case CRITICAL:
                return ANTPlusBatteryStatus.CRITICAL;

            case UNKNOWN:
                return ANTPlusBatteryStatus.UNKNOWN;

            default: // Should never happen
                Logger.assert_(batteryLevel.name());
                return ANTPlusBatteryStatus.UNKNOWN;
        }
    }

    /**
     * Returns an ANTPlusBatteryStatus matching the given code, or INVALID if there is none.
     */
    @NonNull
    public static ANTPlusBatteryStatus fromCode(int code) {
        // SparseArray.get returns null for absent keys. For example, code 6 is not listed, so
        // fromCode(6) returns INVALID.
        ANTPlusBatteryStatus status = CODE_LOOKUP.get(code);

        if (status != null) {
            return status;
        } else {
            return INVALID;
        }
    }
}
