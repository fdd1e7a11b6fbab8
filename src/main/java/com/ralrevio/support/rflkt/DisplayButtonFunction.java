package com.ralrevio.support.rflkt;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public enum DisplayButtonFunction {

    /**
     * The dialog lists functions in this declaration order. fromString matches by constant name,
     * so renaming a constant breaks lookups of names stored under the old one.
     */
    TOGGLE_BACKLIGHT,
    /**
     * A secondary must be declared above the constant that uses it, because an enum constructor
     * argument cannot refer forward.
     */
    PAGE_LEFT(TOGGLE_BACKLIGHT),     // See secondary function
    PAGE_RIGHT(TOGGLE_BACKLIGHT),    // See secondary function
    LAP,
    START_STOP_WORKOUT,
    SKIP_SONG,
    PLAY_PAUSE_SONG(SKIP_SONG),      // See secondary function (>= KIT_KAT api)
    hardwarePageRight,               // Hardware button
    hardwarePageLeft,                // Hardware button
    ;


    @Nullable
    public static DisplayButtonFunction fromString(@NonNull String name) {
        try {
            // A null or unknown name makes valueOf throw. The exception is swallowed and null is
            // returned.
            return DisplayButtonFunction.valueOf(DisplayButtonFunction.class, name);
        } catch (Exception ignore) {
        }
        return null;
    }

    private final DisplayButtonFunction secondary;

    DisplayButtonFunction() {
        this.secondary = this;
    }

    DisplayButtonFunction(DisplayButtonFunction secondary) {
        this.secondary = secondary;
    }

    /**
     * Returns the secondary function, or this function if it has none.
     */
    public DisplayButtonFunction getSecondaryFunction() {
        return secondary;
    }

    public boolean isHardware() {
        return ((this == hardwarePageRight)
                || (this == hardwarePageLeft));
    }

}
