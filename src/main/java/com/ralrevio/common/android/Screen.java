package com.ralrevio.common.android;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

/**
 * Static helpers for converting between px, dp and sp, and for reading the display size and
 * orientation.
 */
public class Screen {

    /**
     * Cache for dpToPx
     */
    @NonNull
    private static SparseIntArray sDpToPx = new SparseIntArray();

    /**
     * Converts device independent pixels to pixels
     *
     * @param context Application Context.
     * @param dp      Device independent pixels.
     * @return Convert device independent pixels to pixels for this display.
     */
    public static int dpToPx(@NonNull Context context, int dp) {
        {
            // SparseIntArray returns 0 for a missing key, so 0 means "not cached" here. A dp that
            // converts to 0 px is recomputed on every call. Entries are keyed by dp alone and are
            // never cleared.
            int pixels = sDpToPx.get(dp);
            if (pixels != 0) {
                return pixels;
            }
        }

        // The cast truncates toward zero. For example, 1 dp at density 1.5 gives 1.5, which
        // becomes 1 px.
        int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());

        sDpToPx.put(dp, pixels);

        return pixels;
    }

    /**
     * @param context Application Context.
     * @return The screen height in pixels.
     */
    public static int getHeightPixels(@NonNull Context context) {
        // Size comes from the WindowManager's default display, not from the context's resources.
        return getDisplayMetricsFromWindowManager(context).heightPixels;
    }

    @SuppressWarnings("JavaDoc")
    public static Pair<Integer, Integer> getWidthHeight(@NonNull Context context) {
        DisplayMetrics dm = getDisplayMetricsFromWindowManager(context);
        return new Pair<Integer, Integer>(dm.widthPixels, dm.heightPixels);
    }

    /**
     * @param context Application Context.
     * @return The screen width in pixels.
     */
    public static int getWidthPixels(@NonNull Context context) {
        return getDisplayMetricsFromWindowManager(context).widthPixels;
    }

    /**
     * @param context Application Context.
     * @return True if the display is landscape.
     */
    public static boolean isLandscape(@NonNull Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * @param context Application Context.
     * @return True if the display is portrait.
     */
    public static boolean isPortrait(@NonNull Context context) {
        // Any orientation other than landscape counts as portrait, including an undefined one.
        return !isLandscape(context);
    }

    /**
     * @param context Application Context.
     * @param px      Pixels.
     * @return Convert pixels to density independent pixels.
     */
    public static int pxToDp(@NonNull Context context, int px) {
        DisplayMetrics displayMetrics = getDisplayMetricsFromResources(context);
        // The scale comes from densityDpi, the logical density bucket. For example,
        // densityDpi 320 over 160 gives a factor of 2.0, so 100 px becomes 50 dp.
        float densityDpi = displayMetrics.densityDpi;
        float dpi = densityDpi / ((float) DisplayMetrics.DENSITY_DEFAULT);
        return Math.round(px / dpi);
    }

    /**
     * @param context Application Context.
     * @param px      Pixels.
     * @return Convert pixels to scale independent pixels.
     */
    public static float pxToSp(@NonNull Context context, int px) {
        DisplayMetrics displayMetrics = getDisplayMetricsFromResources(context);
        float scaledDensity = displayMetrics.scaledDensity;
        // No rounding is applied. For example, 30 px at scaledDensity 2.0 gives 15.0 sp.
        return px / scaledDensity;
    }

    /**
     * @param context Application Context.
     * @param sp      Scale independent pixels.
     * @return Convert scale independent pixels to pixels.
     */
    public static int spToPx(@NonNull Context context, int sp) {
        DisplayMetrics displayMetrics = getDisplayMetricsFromResources(context);
        // Rounds to the nearest pixel. For example, 14 sp times 2.625 is 36.75, which becomes 37
        // px.
        int px = Math.round(sp * displayMetrics.scaledDensity);
        return px;
    }

    /**
     * @param context Application Context.
     * @return The android DisplayMetrics from getResources().getDisplayMetrics().
     */
    @NonNull
    private static DisplayMetrics getDisplayMetricsFromResources(@NonNull Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return displayMetrics;
    }

    /**
     * @param context Application Context.
     * @return The android DisplayMetrics from WindowManager.getDefaultDisplay().getMetrics(displayMetrics).
     */
    @NonNull
    private static DisplayMetrics getDisplayMetricsFromWindowManager(@NonNull Context context) {
        // A new DisplayMetrics is filled on each call, so callers get their own copy.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(displayMetrics);
        return displayMetrics;
    }

    /**
     * Hide keyboard.
     *
     * @param activity Current activity.
     */
    public static void hideKeyboard(@NonNull Activity activity) {
        View view = activity.getCurrentFocus();
        // With no focused view there is no window token to pass, so the call does nothing.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

}
