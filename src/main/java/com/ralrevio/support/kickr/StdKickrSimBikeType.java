/*
 * Lists the preset bike profiles for sim mode, each with an integer code, a display string
 * resource, a drag coefficient and a rolling resistance coefficient. fromCode turns a stored code
 * back into a profile, either returning null for an unknown code or falling back to a default the
 * caller supplies.
 */
package com.ralrevio.support.kickr;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import com.ralrevio.support.R;

public enum StdKickrSimBikeType {

    /**
     * Tri Bike (Drag Coefficient 0.3457; Rolling Resistance Coefficient 0.0033)
     */
    TRI_BIKE(0, R.string.Tri_bike, 0.3457f, 0.0033f),

    /**
     * Road Bike in Drops (Drag Coefficient 0.416; Rolling Resistance Coefficient 0.0033)
     */
    ROAD_BIKE_DROPS(1, R.string.Road_bike_in_drops, 0.416f, 0.0033f),

    /**
     * Road Bike (Drag Coefficient 0.6; Rolling Resistance Coefficient 0.0033)
     */
    ROAD_BIKE(2, R.string.Road_bike, 0.6f, 0.0033f),

    /**
     * Mountain Bike (Drag Coefficient 0.7; Rolling Resistance Coefficient 0.0046)
     */
    MOUNTAIN_BIKE(3, R.string.Mountain_bike, 0.7f, 0.0046f),

    ;

    @NonNull
    public static final StdKickrSimBikeType[] VALUES = StdKickrSimBikeType.values();

    /**
     * Lookups match on this code, not on ordinal, so reordering the constants does not change
     * which code maps to which bike.
     */
    private final int mCode;

    private final int nameResource;

    private final float mDragCoef;

    private final float mRollingResistanceCoef;

    StdKickrSimBikeType(int code, @StringRes int nameResource, float dragCoef,
                        float rollingResistanceCoef) {
        mCode = code;
        this.nameResource = nameResource;
        mDragCoef = dragCoef;
        mRollingResistanceCoef = rollingResistanceCoef;
    }

    public int getCode() {
        return mCode;
    }

    /**
     * @return the Drag coefficient
     */
    public float getDragCoefficient() {
        return mDragCoef;
    }

    @StringRes
    public int getNameId() {
        return nameResource;
    }

    public float getRollingResistanceCoefficient() {
        return mRollingResistanceCoef;
    }

    @NonNull
    public static StdKickrSimBikeType fromCode(int code, @NonNull StdKickrSimBikeType defaultType) {
        StdKickrSimBikeType type = fromCode(code);
        // An unknown code such as 9 returns the given default instead of null.
        return type == null ? defaultType : type;
    }

    @Nullable
    public static StdKickrSimBikeType fromCode(int code) {
        // Linear scan over the four constants; the first match wins, so codes must stay unique.
        for (StdKickrSimBikeType type : VALUES) {
            if (type.mCode == code) {
                return type;
            }
        }
        return null;
    }

}
