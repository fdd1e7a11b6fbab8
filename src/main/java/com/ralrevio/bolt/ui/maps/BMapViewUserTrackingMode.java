/*
 * Defines the tracking modes used by BMapView.refreshView() as int constants, with an IntDef
 * annotation limiting which values a marked int may take.
 */
package com.ralrevio.bolt.ui.maps;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class BMapViewUserTrackingMode {

    /**
     * Checked only by lint at compile time, since the annotation is not kept at runtime.
     */
    @IntDef({NONE, FOLLOW, NAVIGATION, FOLLOW_WITH_HEADING})
    @Retention(RetentionPolicy.SOURCE)
    public @interface BMapViewUserTrackingModeEnum{}

    public static final int NONE = 0;
    public static final int FOLLOW = 1;
    public static final int FOLLOW_WITH_HEADING = 2;
    public static final int NAVIGATION = 3;
}
