/*
 * Wraps a native watchface configuration: display type, date, seconds and widget visibility,
 * display count, notification badge and an ordered widget list. Most methods pass straight through
 * to natives with the mCppObj handle. The widget list is read through CruxBoltWatchfaceWidget
 * wrappers cached in mWidgets. decode() and encode() both run clean(), which removes widgets with
 * a repeated type and asks the native side for a default widget of each type in
 * CruxBoltWatchfaceWidgetType.VALUES that is missing. Calls that can change the native list drop
 * the cache.
 */
package com.ralrevio.crux.product_specific.bolt;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.crux.CruxObject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashSet;
import java.util.Set;

/**
 * Encapsulates BOLT watchface configuration
 */
public class CruxBoltWatchfaceCfg extends CruxObject {
    static {
        // Its natives are in the native library, which must be loaded before their first call.
        System.loadLibrary("CruxAndroid");
    }

    @Deprecated @NonNull private static final Logger L = new Logger("CruxBoltWatchfaceCfg");

    @SuppressWarnings("FieldCanBeLocal") @NonNull private static final String TAG = "CruxBoltWatchfaceCfg";

    /**
     * Lazily built wrappers around native widget pointers. decode(), encode() and move() reset it to null so
     * getWidgets() rebuilds it from the native list.
     */
    @Nullable private Array<CruxBoltWatchfaceWidget> mWidgets = null;

    /**
     * Codes for getWatchfaceType() and setWatchfaceType(). The IntDef is a source-only annotation.
     */
    public static class CruxBoltWatchfaceType {
        public static final int ANALOG_UTILITY = 0;
        public static final int ANALOG_SIMPLE = 1;
        public static final int DIGITAL_UTILITY = 2;
        public static final int DIGITAL_SIMPLE = 3;

        @IntDef({ANALOG_UTILITY, ANALOG_SIMPLE, DIGITAL_UTILITY, DIGITAL_SIMPLE})
        @Retention(RetentionPolicy.SOURCE)
        public @interface CruxBoltWatchfaceTypeEnum {}
    }

    /**
     * Codes taken and returned by the three visibility getters and setters.
     */
    public static class CruxBoltWatchfaceVisibility {
        public static final int NEVER = 0;
        public static final int BUTTON = 1;
        public static final int ALWAYS = 2;

        @IntDef({NEVER, BUTTON, ALWAYS})
        @Retention(RetentionPolicy.SOURCE)
        public @interface CruxBoltWatchfaceVisibilityEnum {}
    }

    public CruxBoltWatchfaceCfg(boolean start_fresh) {
        initCppObj(create_cpp_obj(start_fresh));
    }

    /**
     * Reconstructs the watchface from encoded data.
     * Note that the object is cleaned after decoding so that missing base widgets are added.
     *
     * @return true if the data was decoded successfully.
     */
    public boolean decode(@NonNull byte[] data) {
        // The cache is dropped whether or not decoding succeeded, and clean() runs only on
        // success.
        boolean success = decode(mCppObj, data, data.length);
        if (success) {
            clean();
        }
        mWidgets = null;
        return success;
    }

    /**
     * @return the encoded watchface or null.
     */
    @Nullable
    public byte[] encode() {
        // Normalises the widget list before encoding. Because clean() may add or remove native
        // widgets, the cache is dropped here as well.
        clean();
        mWidgets = null;

        encode(mCppObj);

        // encode(long) leaves its output in response 0 as an unnamed array, which is converted to
        // bytes here.
        CruxResponse cruxResponse = getCruxResponse(0);
        if (cruxResponse == null) {
            Log.e(TAG, "encode no CruxResponse");
            return null;
        }

        CruxResponseArray cruxResponseArray = cruxResponse.getArray("");
        if (cruxResponseArray == null) {
            Log.e(TAG, "encode no CruxResponseArray");
            return null;
        }

        return cruxResponseArray.asByteArray();
    }

    public int getDisplayCount() {
        return get_display_count(mCppObj);
    }

    public int getVisibilityDate() {
        return get_date_visibility(mCppObj);
    }

    public int getVisibilitySeconds() {
        return get_seconds_visibility(mCppObj);
    }

    public int getVisibilityWidgets() {
        return get_widget_visibility(mCppObj);
    }

    public int getWatchfaceType() {
        return get_type(mCppObj);
    }

    @Nullable
    public CruxBoltWatchfaceWidget getWidget(int widgetType) {
        // Searches the cached list and returns the first widget of that type. A missing type is
        // logged and gives null.
        CruxBoltWatchfaceWidget widget = findWidget(getWidgets(), widgetType);
        if (widget != null) {
            return widget;
        }

        Log.e(TAG, "getWidget widgetType not found", widgetType);
        return null;
    }

    @NonNull
    public Array<CruxBoltWatchfaceWidget> getWidgets() {
        // On first use after the cache is dropped, builds one wrapper per native widget in native
        // order. Later calls return the same Array, so an Array obtained before decode(), encode()
        // or move() no longer matches the native list.
        if (mWidgets == null) {
            mWidgets = new Array<CruxBoltWatchfaceWidget>();
            int widgetCount = get_widget_count(mCppObj);
            Log.v(TAG, "getWidgets", widgetCount);
            for (int i = 0; i < widgetCount; i++) {
                long widgetPtr = get_widget(mCppObj, i);
                CruxBoltWatchfaceWidget watchfaceWidget = new CruxBoltWatchfaceWidget(widgetPtr);
                mWidgets.add(watchfaceWidget);
                int wType = watchfaceWidget.getWidgetType();
                String wTypeStr = CruxBoltWatchfaceWidget.CruxBoltWatchfaceWidgetType.toString(wType);
                Log.v(TAG, "getWidgets", i, wTypeStr);
            }
        }
        return mWidgets;
    }

    public boolean isNotifBadgeVisible() {
        return is_notif_badge_visible(mCppObj);
    }

    public void setNotifBadgeVisible(boolean visible) {
        set_notif_badge_visible(mCppObj, visible);
    }

    public void move(int oldIdx, int newIdx) {
        // Reorders the widgets natively; the cached wrappers are still in the old order, so the
        // cache is dropped.
        move(mCppObj, oldIdx, newIdx);

        mWidgets = null;
    }

    public boolean setDisplayCount(int displayCount) {
        return set_display_count(mCppObj, displayCount);
    }

    public boolean setVisibilityDate(int visibility) {
        return set_date_visibility(mCppObj, visibility);
    }

    public boolean setVisibilitySeconds(int visibility) {
        return set_seconds_visibility(mCppObj, visibility);
    }

    public boolean setVisibilityWidgets(int visibility) {
        return set_widget_visibility(mCppObj, visibility);
    }

    public boolean setWatchfaceType(int watchfaceType) {
        return set_type(mCppObj, watchfaceType);
    }

    public void setWidgetsPerPage(int wpp) {
        set_widgets_per_page(mCppObj, wpp);
    }

    // ///////////////////////////////////////////////////////////////////////
    // Protected
    // ///////////////////////////////////////////////////////////////////////

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    // ///////////////////////////////////////////////////////////////////////
    // Private
    // ///////////////////////////////////////////////////////////////////////

    /**
     * Ensures there are no duplicate widgets and all required widgets are present
     */
    private void clean() {
        // Collects the types seen in the current scan. Once a scan finishes without a repeat, it
        // holds exactly the types present, and the add step below relies on that.
        Set<Integer> widgetTypes = new HashSet<Integer>();
        boolean loop = true;
        // Runs once: the inner loop exits only when loop is false, and that also ends this loop.
        while (loop) {
            // Remove duplicate widgets
            loop = true;
            while (loop) {
                loop = false;

                int sz = get_widget_count(mCppObj);
                // Scans from the start and keeps the first widget of each type. On the first
                // repeated type it removes that widget and restarts with an empty set, because the
                // indexes after the removed widget shift. Example: WORLD_CLOCK, BATTERY,
                // WORLD_CLOCK removes index 2, rescans the two widgets left and stops.
                for (int i = 0; i < sz; i++) {
                    long widgetPtr = get_widget(mCppObj, i);
                    CruxBoltWatchfaceWidget watchfaceWidget = new CruxBoltWatchfaceWidget(widgetPtr);
                    int wType = watchfaceWidget.getWidgetType();
                    String wTypeStr = CruxBoltWatchfaceWidget.CruxBoltWatchfaceWidgetType.toString(wType);
                    Log.v(TAG, "clean checking widgetType", wTypeStr, "at", i);
                    if (widgetTypes.contains(wType)) {
                        loop = true;
                        Log.w(TAG, "clean duplicate widgetType", wTypeStr, "at", i);
                        removeWidgetAt(i);
                        widgetTypes.clear();
                        break;
                    } else {
                        widgetTypes.add(wType);
                    }
                }
            }

            // Add missing widgets
            for (int wType : CruxBoltWatchfaceWidget.CruxBoltWatchfaceWidgetType.VALUES) {
                // Types outside VALUES, such as NONE and NEXT, are deduplicated above but never
                // added here. For the example above, this step adds STEP_COUNT, DISTANCE, CALORIES
                // and WEEKLY_ACTIVE_TIME.
                if (!widgetTypes.contains(wType)) {
                    Log.w(TAG, "clean adding missing widgetType", CruxBoltWatchfaceWidget.CruxBoltWatchfaceWidgetType.toString(wType));
                    add_widget_default(mCppObj, wType, false);
                }
            }
        }
    }

    @Nullable
    private static CruxBoltWatchfaceWidget findWidget(@NonNull Array<CruxBoltWatchfaceWidget> cruxBoltWatchfaceWidgets, int widgetType) {
        for (CruxBoltWatchfaceWidget cruxBoltWatchfaceWidget : cruxBoltWatchfaceWidgets) {
            if (cruxBoltWatchfaceWidget.getWidgetType() == widgetType) {
                return cruxBoltWatchfaceWidget;
            }
        }
        return null;
    }

    private void removeWidgetAt(int idx) {
        remove_widget_at(mCppObj, idx);
    }

    /**
     * Every native here is called with mCppObj, the handle set from create_cpp_obj.
     */
    private native long add_widget_default(long cppObj, int widgetType, boolean append);
    private native long create_cpp_obj(boolean start_fresh);
    private native boolean decode(long cppObj, @NonNull byte[] data, int length);
    private native void destroy_cpp_obj(long cppObj);
    private native void encode(long cppObj);
    private native int get_date_visibility(long cppObj);
    private native int get_display_count(long cppObj);
    private native int get_seconds_visibility(long cppObj);
    private native int get_type(long cppObj);
    private native long get_widget(long cppObj, int widget_idx);
    private native int get_widget_count(long cppObj);
    private native int get_widget_visibility(long cppObj);
    private native boolean is_notif_badge_visible(long cppObj);
    private native void move(long cppObj, int oldIdx, int newIdx);
    private native void remove_widget_at(long cppObj, int widget_idx);
    private native boolean set_date_visibility(long cppObj, int visibility);
    private native boolean set_display_count(long cppObj, int displayCount);
    private native void set_notif_badge_visible(long cppObj, boolean visible);
    private native boolean set_seconds_visibility(long cppObj, int visibility);
    private native boolean set_type(long cppObj, int type);
    private native boolean set_widget_visibility(long cppObj, int visibility);
    private native void set_widgets_per_page(long cppObj, int wpp);

}
