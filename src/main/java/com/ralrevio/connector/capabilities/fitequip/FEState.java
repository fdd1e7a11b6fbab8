/*
 * Defines the equipment state capability: listeners receive Data holding a state code and an
 * optional event, and sendReadFEState requests a read. FEStateCode turns raw integer codes into
 * constants through a SparseArray filled once when the enum class loads, and falls back to UNKNOWN
 * for codes it does not hold. getFEStateCodeSimple then folds the ten detailed states into four
 * coarse ones, which FEStateCodeSimple.isLive reduces further to a yes or no.
 */
package com.ralrevio.connector.capabilities.fitequip;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ralrevio.connector.capabilities.Capability;

/**
 * FE-C State page.
 * <p>
 * Fields in this capability may be null until a capability update with State field is reported.
 */
public interface FEState extends Capability {

    //*******************************************************************************
    // Listener interface

    public interface Listener {
        void onFEStateData(@NonNull Data data);
    }

    //*******************************************************************************
    // Inner classes

    public static enum FEStateCode {

        UNKNOWN(0x00), IDLE(0x01), PAUSED(0x02), INUSE(0x0A), //
        INUSE_WARM_UP(0x0B), INUSE_LOW_INTENSITY(0x0C), INUSE_HIGH_INTENSITY(0x0D), //
        INUSE_RECOVERY(0x0E), INUSE_CUSTOM_STATE(0x7F), FINISHED(0x80);

        private final int mCode;

        /**
         * Filled by the static block below. It is declared before that block, so it already exists
         * when the loop runs, because enum static fields initialize in source order after the
         * constants.
         */
        private static @NonNull SparseArray<FEStateCode> CODE_LOOKUP = new SparseArray<>();

        static {
            for (FEStateCode den : FEStateCode.values()) {
                CODE_LOOKUP.put(den.getCode(), den);
            }
        }

        private FEStateCode(int code) {
            mCode = code;
        }

        public int getCode() {
            return mCode;
        }

        /**
         * IDLE and FINISHED both map to STOPPED, and all six INUSE codes map to ACTIVE. For
         * example, INUSE_RECOVERY gives ACTIVE, so isLive is true.
         */
        public @NonNull FEStateCodeSimple getFEStateCodeSimple() {
            switch (this) {
                case UNKNOWN:
                    return FEStateCodeSimple.UNKNOWN;
                case IDLE:
                    return FEStateCodeSimple.STOPPED;
                case PAUSED:
                    return FEStateCodeSimple.PAUSED;
                case INUSE:
                case INUSE_WARM_UP:
                case INUSE_LOW_INTENSITY:
                case INUSE_HIGH_INTENSITY:
                case INUSE_RECOVERY:
                case INUSE_CUSTOM_STATE:
                    return FEStateCodeSimple.ACTIVE;
                case FINISHED:
                    return FEStateCodeSimple.STOPPED;
                default:
                    return FEStateCodeSimple.UNKNOWN;
            }
        }

        /**
         * Never returns null. For example, fromCode(0x0B) gives INUSE_WARM_UP, while a code that
         * is not listed, such as 0x03, misses the lookup and gives UNKNOWN.
         */
        public static FEStateCode fromCode(int code) {
            FEStateCode state = CODE_LOOKUP.get(code);
            return state == null ? UNKNOWN : state;
        }
    }

    public static enum FEStateEvent {
        START, //
        PAUSE, //
        STOP,
    }

    public static enum FEStateCodeSimple {
        STOPPED, ACTIVE, PAUSED, UNKNOWN;
        public boolean isLive() {
            return this == ACTIVE || this == PAUSED;
        }
    }

    public interface Data extends Capability.Data {

        @NonNull public FEStateCode getFEStateCode();

        /**
         * Nullable, so a Data may carry a state code without any event.
         */
        @Nullable public FEStateEvent getFEStateEvent();
    }

    //*******************************************************************************
    // Methods

    public void addListener(@NonNull Listener listener);

    public void removeListener(@NonNull Listener listener);

    public @Nullable Data getFEStateData();

    public boolean sendReadFEState();
}
