/*
 * Maps each standard wheel size to an id, a hub height, a wheelbase and a display string, and
 * turns a measured hub height, a wheelbase or an id back into a type. Each lookup scans only
 * VALUES, trying an exact match first and then a match within a tolerance. An unmatched
 * measurement falls back to CUSTOM_BIKE, while null input or an unknown id gives UNKNOWN.
 */
package com.ralrevio.support.kickr;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import com.ralrevio.support.R;

public enum StdKickrClimbBikeType {

    //  bike            ID  hub height   wheelbase   display
    ROAD_700C           (3, 0.3400f,    1005,       R.string.climb_bt_road_700c),
    ROAD_24             (4, 0.3008f,    946,        R.string.climb_bt_road_24),
    ROAD_650B           (5, 0.3510f,    1052,       R.string.climb_bt_road_650b),
    ROAD_650C           (6, 0.3107f,    952,        R.string.climb_bt_road_650c),
    MTB_24              (7, 0.3107f,    987,        R.string.climb_bt_mtb_24),
    MTB_26              (8, 0.3400f,    1085,       R.string.climb_bt_mtb_26),
    MTB_29              (9, 0.3702f,    1110,       R.string.climb_bt_mtb_29),
    MTB_650B            (10,0.3510f,    1101,       R.string.climb_bt_mtb_650b),
    KICKR_SNAP          (2, 0.3900f,    1005,       R.string.climb_bt_snap),
    /**
     * CUSTOM_BIKE and UNKNOWN have zero dimensions and are used only as lookup fallbacks.
     */
    CUSTOM_BIKE         (1, 0f,         0,          R.string.climb_bt_custom),
    UNKNOWN             (0, 0f,         0,          R.string.climb_bt_unknown);

    /**
     * Holds the eight standard sizes in declaration order and leaves out KICKR_SNAP, CUSTOM_BIKE
     * and UNKNOWN, so no lookup returns KICKR_SNAP and fromId(1) or fromId(2) gives UNKNOWN.
     */
    @NonNull public static final StdKickrClimbBikeType[] VALUES = {
            ROAD_700C,
            ROAD_24,
            ROAD_650B,
            ROAD_650C,
            MTB_24,
            MTB_26,
            MTB_29,
            MTB_650B,
    };

    private final int mID;
    private final float mHubHeightM;
    private final int mWheelbaseMM;
    private final int mNameId;

    StdKickrClimbBikeType(int id, float hubHeightM, int wheelbaseMM, @StringRes int nameId) {
        mID = id;
        mHubHeightM = hubHeightM;
        mWheelbaseMM = wheelbaseMM;
        mNameId = nameId;
    }

    /**
     * @return the id of this StdKickrClimbBikeType.
     */
    public int getId() {
        return mID;
    }

    /**
     * @return the hub height M of this StdKickrClimbBikeType.
     */
    public float getHubHeight() {
        return mHubHeightM;
    }

    /**
     * @return the name Id of this StdKickrClimbBikeType.
     */
    @StringRes
    public int getNameId() {
        return mNameId;
    }

    /**
     * @return the wheel base of this StdKickrClimbBikeType.
     */
    public int getWheelbase() {
        return mWheelbaseMM;
    }




    @NonNull
    public static StdKickrClimbBikeType fromHubHeight(@Nullable Float hubHeightM) {
        if (hubHeightM == null) {
            return UNKNOWN;
        }

        for (StdKickrClimbBikeType bt : VALUES) {
            // Some sizes share a hub height and the first one in VALUES wins: 0.34 gives ROAD_700C
            // and never MTB_26, and 0.3107 gives ROAD_650C and never MTB_24.
            if (bt.mHubHeightM == hubHeightM) {
                return bt;
            }
        }

        for (StdKickrClimbBikeType bt : VALUES) {
            // The window is open and reaches 0.01 to each side, and the first match wins: 0.345
            // gives ROAD_700C (0.335 < 0.34 < 0.355) before ROAD_650B is checked.
            if (((hubHeightM - 0.01) < bt.mHubHeightM) && ((hubHeightM + 0.01) > bt.mHubHeightM)) {
                return bt;
            }
        }

        return CUSTOM_BIKE;
    }

    @NonNull
    public static StdKickrClimbBikeType fromWheelbase(@Nullable Integer wheelBaseMM) {
        if (wheelBaseMM == null) {
            return UNKNOWN;
        }

        for (StdKickrClimbBikeType bt : VALUES) {
            if (bt.mWheelbaseMM == wheelBaseMM) {
                return bt;
            }
        }

        for (StdKickrClimbBikeType bt : VALUES) {
            // The window is open and reaches 8 to each side: 1000 gives ROAD_700C (992 < 1005 <
            // 1008), but a wheelbase exactly 8 away does not match.
            if (((wheelBaseMM - 8) < bt.mWheelbaseMM) && ((wheelBaseMM + 8) > bt.mWheelbaseMM)) {
                return bt;
            }
        }

        return CUSTOM_BIKE;
    }

    @NonNull
    public static StdKickrClimbBikeType fromId(int id) {
        for (StdKickrClimbBikeType bt : VALUES) {
            if (bt.mID == id) {
                return bt;
            }
        }

        return UNKNOWN;
    }
}
