package com.ralrevio.support.rflkt;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public enum DisplayTrigger {
    
    /** 
     * Notified when workout starts.
     */
    WORKOUT_START,
    
    /** 
     * Notified when workout paused.
     */
    WORKOUT_PAUSE,
    
    /** 
     * Notified when workout resumed.
     */
    WORKOUT_RESUME,
    
    /** 
     * Notified when workout stopped.
     */
    WORKOUT_STOP,

    /** 
     * Display at start of new lap.
     */
    LAP,

    /** 
     * Notified on workout state.
     */
    WORKOUT_STATE,

    /** 
     * Notification when a HR source is no longer present
     */
    NO_HR_PRESENT,

    /** 
     * Notification when a HR source becomes present
     */
    HR_PRESENT;
    
    /**
     * Returns null for an unknown name. Matching is case-sensitive and uses the exact constant
     * name.
     */
    @Nullable
    public static DisplayTrigger fromString(@NonNull String str)  {
        try {
            return Enum.valueOf(DisplayTrigger.class, str);
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Only LAP and WORKOUT_STATE count as popups. A constant added to the enum without a case here
     * throws AssertionError.
     */
    public boolean isPopup() {
        switch (this) {
        case WORKOUT_START:
        case WORKOUT_PAUSE:
        case WORKOUT_RESUME:
        case WORKOUT_STOP:
        case HR_PRESENT:
        case NO_HR_PRESENT:
            return false;
        case LAP:
        case WORKOUT_STATE:
            return true;
        }
        
        throw new AssertionError(this.name());
    }
}
