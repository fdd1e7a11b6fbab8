/*
 * Wraps one native watchface widget pointer and reads and writes the widget's type, enabled flag,
 * title and timezone offset through natives. CruxBoltWatchfaceCfg builds these wrappers from its
 * widget list. The nested CruxBoltWatchfaceWidgetType holds the type codes, the VALUES list of
 * types that the watchface configuration keeps supplied, and the type names used in logs.
 */
package com.ralrevio.crux.product_specific.bolt;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Encapsulates a BOLT watchface widget.
 */
public class CruxBoltWatchfaceWidget {
    static {
        // Its natives are in the native library, which must be loaded before their first call.
        System.loadLibrary("CruxAndroid");
    }

    public static class CruxBoltWatchfaceWidgetType {
        public static final int NONE = 0;
        public static final int WORLD_CLOCK = 1;
        public static final int STEP_COUNT = 2;
        public static final int DISTANCE = 3;
        public static final int CALORIES = 4;
        public static final int WEEKLY_ACTIVE_TIME = 5;
        public static final int BATTERY = 6;
        public static final int NEXT = 7;

        /**
         * The types that CruxBoltWatchfaceCfg.clean() adds when they are missing; NONE and NEXT
         * are left out.
         */
        @NonNull
        public static final int[] VALUES = new int[] {
                WORLD_CLOCK,
                STEP_COUNT,
                DISTANCE,
                CALORIES,
                WEEKLY_ACTIVE_TIME,
                BATTERY,
        };

        @IntDef({NONE, WORLD_CLOCK, STEP_COUNT, DISTANCE, CALORIES, WEEKLY_ACTIVE_TIME, BATTERY, NEXT})
        @Retention(RetentionPolicy.SOURCE)
        public @interface CruxBoltWatchfaceWidgetTypeEnum {}

        /**
         * True only for types in VALUES, so NONE and NEXT are invalid even though they have names.
         */
        public static boolean isValid(int wType) {
            for (int aVALUE : VALUES) {
                if (aVALUE == wType)
                    return true;
            }
            return false;
        }

        @NonNull
        public static String toString(int wType) {
            switch (wType) {
                case NONE:
                    return "NONE";
                case WORLD_CLOCK:
                    return "WORLD_CLOCK";
                case STEP_COUNT:
                    return "STEP_COUNT";
                case DISTANCE:
                    return "DISTANCE";
                case CALORIES:
                    return "CALORIES";
                case WEEKLY_ACTIVE_TIME:
                    return "WEEKLY_ACTIVE_TIME";
                case BATTERY:
                    return "BATTERY";
                case NEXT:
                    return "NEXT";
            }
            // An unknown code is reported through Logger.assert_ and named ERR.
            Logger.assert_(wType);
            return "ERR";
        }
    }

    @NonNull private static final Logger L = new Logger("CruxBoltWatchfaceWidget");

    @SuppressWarnings("FieldCanBeLocal") @NonNull private static final String TAG= "CruxBoltWatchfaceWidget";

    /**
     * Native widget pointer, kept as given and used by every native call here; nothing in this
     * class frees it.
     */
    private final long mCObj;

    public CruxBoltWatchfaceWidget(long widgetPtr) {
        mCObj = widgetPtr;
    }

    /**
     * Returns the same pointer the widget was built from.
     */
    public long getPrefsPtr() {
        return mCObj;
    }

    public int getTimezoneOffsetSec() {
        return get_timezone_offset_sec(mCObj);
    }

    @Nullable
    public String getTitle() {
        String title = get_title(mCObj);
        // An empty native title is returned as null.
        return title.isEmpty() ? null : title;
    }

    public int getWidgetType() {
        return get_widget_type(mCObj);
    }

    public boolean isEnabled() {
        return is_enabled(mCObj);
    }

    public void setEnabled(boolean enabled) {
        Log.v(TAG, "setEnabled", enabled);
        set_enabled(mCObj, enabled);
    }

    public boolean setTimezoneOffsetSec(int offsetSec) {
        Log.v(TAG, "setTimezoneOffsetSec", offsetSec);
        return set_timezone_offset_sec(mCObj, offsetSec);
    }

    public boolean setTitle(@NonNull String title) {
        Log.v(TAG, "setTitle", title);
        return set_title(mCObj, title);
    }

    @Override
    public String toString() {
        // Reads the type from native code on each call.
        return "CruxBoltWatchfaceWidget [" + getWidgetType() + "]";
    }

    private native int get_timezone_offset_sec(long cObj);
    @NonNull
    private native String get_title(long cObj);
    private native int get_widget_type(long cObj);
    private native boolean is_enabled(long cObj);
    private native boolean set_enabled(long cObj, boolean enabled);
    private native boolean set_timezone_offset_sec(long cObj, int offsetSec);
    private native boolean set_title(long cObj, @NonNull String title);
}
