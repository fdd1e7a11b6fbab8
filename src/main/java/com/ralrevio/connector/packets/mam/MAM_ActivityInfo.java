/*
 * Base for the activity-specific part of a MAM packet. It keeps the activity type handed in by
 * MAM_Packet, which picks the subclass, so each part knows its activity without reading it again.
 */
package com.ralrevio.connector.packets.mam;

import android.support.annotation.NonNull;

import com.ralrevio.connector.capabilities.ActivityType;

/**
 * The activity-specific part of a MAM packet. Each activity type has its own subclass.
 */
public abstract class MAM_ActivityInfo {

    @NonNull
    private final ActivityType activityType;

    protected MAM_ActivityInfo(@NonNull ActivityType activityType) {
        this.activityType = activityType;
    }

    @NonNull
    public ActivityType getActivityType() {
        return activityType;
    }
}
