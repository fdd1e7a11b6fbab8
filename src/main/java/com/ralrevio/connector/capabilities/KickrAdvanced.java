/*
 * Declares commands and cached state for a trainer's hub height, wheel base and tilt. Each send
 * method returns a boolean, and each getter returns a boxed value. Every Listener callback except
 * onDeviceAvailability pairs a nullable value with a KickrAdvancedEventType. Hub height, wheel
 * base and target tilt have set commands. Tilt limits, tilt mode and tilt can only be requested
 * with get commands.
 */
package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface KickrAdvanced {

    enum KickrAdvancedEventType {
        EVENT, SET_SUCCESS, SET_FAILED, GET_SUCCESS, GET_FAILED
    }

    enum TiltMode {

        UNLOCKED(0), 
        LOCKED(1), 
        /**
         * UNKNOWN is tied to code 255, so only that exact code maps to it through fromCode.
         */
        UNKNOWN(255);

        @NonNull
        public static final TiltMode[] VALUES = TiltMode.values();

        private final int code;

        TiltMode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Falls back to defaultTiltMode when no constant has the code, so the result is never
         * null. For example, fromCode(7, UNKNOWN) gives UNKNOWN.
         */
        @NonNull
        public static TiltMode fromCode(int code, @NonNull TiltMode defaultTiltMode) {
            TiltMode TiltMode = fromCode(code);
            return TiltMode != null ? TiltMode : defaultTiltMode;
        }

        /**
         * Scans VALUES linearly, comparing codes, and returns null when nothing matches. For
         * example, 1 gives LOCKED, 255 gives UNKNOWN and 2 gives null.
         */
        @Nullable
        public static TiltMode fromCode(int code) {
            for (TiltMode TiltMode : VALUES) {
                if (TiltMode.code == code) {
                    return TiltMode;
                }
            }
            return null;
        }
    }

    public interface Listener {

        void onHubHeight(@NonNull KickrAdvancedEventType eventType, @Nullable Integer hubHeight);

        void onWheelBase(@NonNull KickrAdvancedEventType eventType, @Nullable Integer wheelBase);

        void onTiltLimits(@NonNull KickrAdvancedEventType eventType, @Nullable Double tiltLimitMaximum, @Nullable Double tiltLimitMinimum);

        void onTiltMode(@NonNull KickrAdvancedEventType eventType, @Nullable TiltMode tiltMode);

        void onTilt(@NonNull KickrAdvancedEventType eventType, @Nullable Double tilt);

        void onTargetTilt(@NonNull KickrAdvancedEventType eventType, @Nullable Double targetTilt);

        /**
         * Takes a plain boolean with no event type, unlike the other callbacks.
         * getDeviceAvailability returns it as a boxed Boolean.
         */
        void onDeviceAvailability(boolean available);
    }

    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);

    boolean sendGetHubHeight();

    boolean sendSetHubHeight(int hubHeight);

    boolean sendGetWheelBase();

    boolean sendSetWheelBase(int wheelBase);

    boolean sendGetTiltLimits();

    boolean sendGetTiltMode();

    boolean sendGetTilt();

    boolean sendGetTargetTilt();

    boolean sendSetTargetTilt(double targetTilt);

    @Nullable
    Integer getHubHeight();

    @Nullable
    Integer getWheelBase();

    Double getTiltLimitMinimum();

    Double getTiltLimitMaximum();

    @Nullable
    TiltMode getTiltMode();

    @Nullable
    Double getTilt();

    @Nullable
    Double getTargetTilt();

    Boolean getDeviceAvailability();

}
