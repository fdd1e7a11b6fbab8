/*
 * Lists the device models, gives each one its base Bluetooth LE name and its firmware upgrade
 * directory, and converts a connector ProductType into a model.
 */
package com.ralrevio.crux.product_specific.bolt;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ProductType;

public enum CruxBoltType {
    ELEMNT,
    MINI,
    BOLT,
    RIVAL;

    /**
     * @return the base BTLE name, e.g. "ELEMNT BOLT".
     */
    @NonNull
    public String getBtleBaseName() {
        // Every constant has a case, so the lines after the switch run only for a constant added
        // without one. That case is reported through Logger.assert_ and given the plain name.
        switch (this) {
            case ELEMNT:    return "ELEMNT";
            case MINI:      return "ELEMNT MINI";
            case BOLT:      return "ELEMNT BOLT";
            case RIVAL:     return "ELEMNT RIVAL";
        }
        Logger.assert_(this);
        return "ELEMNT";
    }

    /**
     * @return the firmware upgrade server directory or null if firmware upgrades not possible.
     */
    @Nullable
    public String getUpgradeServerDirectory() {
        switch (this) {
            case ELEMNT:
                return "boltapp";
            case MINI:
                // Null here means this model has no upgrade directory.
                return null;
            case BOLT:
                return "boltapp";
            case RIVAL:
                return "rnnr";
        }
        Logger.assert_(this);
        return null;
    }

    public boolean isBolt() {
        return (this == BOLT);
    }

    public boolean isElemnt() {
        return (this == ELEMNT);
    }

    public boolean isMini() {
        return (this == MINI);
    }

    /**
     * True only for RIVAL.
     */
    public boolean isRnnr() {
        return (this == RIVAL);
    }

    @Nullable
    public static CruxBoltType fromProductType(@NonNull ProductType productType) {
        switch (productType) {
            case WAHOO_ELEMNT:      return ELEMNT;
            case WAHOO_ELEMNT_MINI: return MINI;
            case WAHOO_ELEMNT_BOLT: return BOLT;
            case WAHOO_ELEMNT_RIVAL:return RIVAL;
        }
        // Any other product type gives null.
        return null;
    }

}
