package com.ralrevio.support.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.util.SparseArray;

import java.util.EnumMap;

/**
 * Manage StdTypeface's.
 *
 * Use the StdTextView to use these typefaces.
 */
public class StdTypefaces {
    
    /**
     * Each code must be unique. The StdTypeface attribute of StdTextView stores these codes.
     */
    public enum StdTypeface {
        RB31Medium(0), RB21aBold(1), TradeGothicBoldCond(2),;

        /**
         * Cached once, because values() returns a new array on every call.
         */
        public static final StdTypeface[] VALUES = values();

        /**
         * Declared above the static block, so it is already created when the block fills it.
         */
        private static SparseArray<StdTypeface> CODE_LOOKUP = new SparseArray<>();

        private final int code;

        StdTypeface(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public static StdTypeface fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }

        static {
            // A duplicate code throws AssertionError during class initialization, so the enum
            // cannot be used at all.
            for (StdTypeface s : VALUES) {
                if (CODE_LOOKUP.indexOfKey(s.code) >= 0) {
                    throw new AssertionError("Non unique code " + s.code);
                } else {
                    CODE_LOOKUP.put(s.code, s);
                }
            }
        }
    }

    /**
     * Filled at runtime through register(). All access is synchronized on the class.
     */
    private static final EnumMap<StdTypeface, Typeface> sTypefaces = new EnumMap<StdTypeface, Typeface>(StdTypeface.class);

    /**
     * Register a typeface for use by StdTextViews.
     */
    public static synchronized void register(@NonNull StdTypeface stdTypeface, @NonNull Typeface typeface) {
        // Registering a key again replaces the earlier typeface.
        sTypefaces.put(stdTypeface, typeface);
    }

    /**
     * Register a typeface for use by StdTextViews using the full path to the asset.
     */
    public static synchronized void register(@NonNull Context context, @NonNull StdTypeface stdTypeface, @NonNull String typefaceAssetPathName) {
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), typefaceAssetPathName);
        sTypefaces.put(stdTypeface, typeface);
    }

    /**
     * @return the typeface for the StdTypeface key or AssertionError if not registered.
     */
    @NonNull
    public static synchronized Typeface get(@NonNull StdTypeface stdTypeface) {
        // Throws an Error, not an Exception, so ordinary catch (Exception) blocks will not stop
        // it.
        Typeface typeface = sTypefaces.get(stdTypeface);
        if (typeface == null) {
            throw new AssertionError("Forget to register typeface for " + stdTypeface);
        }
        return typeface;
    }

}
