/*
 * Lists the route provider types of the cloud service, each tied to a fixed integer code stored in
 * route JSON under provider_type. fromCode finds a constant by linear search over VALUES,
 * returning null or the given default when no code matches.
 */
package com.ralrevio.support.cloud;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public enum CloudRouteProviderType {

    WAHOO(0),
    WAHOO_TMP(1),
    RIDE_WITH_GPS(2),
    KOMOOT(3),
    STRAVA(4),
    BEST_BIKE_SPLIT_RACE(5),
    BEST_BIKE_SPLIT_COURSE(6);

    /**
     * Cached once, so lookups do not copy the array on every values() call.
     */
    @NonNull
    public static final CloudRouteProviderType[] VALUES = CloudRouteProviderType.values();

    private final int code;

    private CloudRouteProviderType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @NonNull
    public static CloudRouteProviderType fromCode(int code, @NonNull CloudRouteProviderType defaultRouteProviderType) {
        CloudRouteProviderType providerType = fromCode(code);
        return providerType == null ? defaultRouteProviderType : providerType;
    }

    @Nullable
    public static CloudRouteProviderType fromCode(int code) {
        for (CloudRouteProviderType aValue : VALUES) {
            if (aValue.code == code) {
                return aValue;
            }
        }
        return null;
    }

}
