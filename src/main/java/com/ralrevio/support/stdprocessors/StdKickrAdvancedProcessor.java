/*
 * Connects a KickrAdvanced capability to the shared StdKickrStore and to per-sensor bike-type
 * preferences. A listener registered in the constructor copies tilt mode, tilt limits and, while
 * locked, tilt events into the store, and clears the stored target tilt when the device becomes
 * unavailable. On each poll and connection-state change, updateState, unless the manager mode is
 * passive, seeds the stored target tilt from the device's tilt and sends it when the device is
 * available and unlocked. getBikeType prefers a saved choice, then one inferred from hub height
 * and wheelbase, then ROAD_700C. getValue returns null for every definition.
 */
package com.ralrevio.support.stdprocessors;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.android.Prefs;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.capabilities.KickrAdvanced;
import com.ralrevio.connector.capabilities.KickrAdvanced.KickrAdvancedEventType;
import com.ralrevio.connector.capabilities.KickrAdvanced.TiltMode;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.kickr.StdKickrClimbBikeType;
import com.ralrevio.support.kickr.StdKickrManager;
import com.ralrevio.support.kickr.StdKickrManager.StdKickrManagerMode;
import com.ralrevio.support.kickr.StdKickrStore;
import com.ralrevio.support.stdworkout.StdValue;

public class StdKickrAdvancedProcessor extends StdProcessor {
    @NonNull
    private static final Logger L = new Logger("StdKickrAdvancedProcessor");

    // =============================================================================================

    @NonNull
    private final KickrAdvanced mCap;

    /**
     * Each callback logs its event; only tilt, availability, tilt-limit and tilt-mode events
     * change the store, while hub height, target tilt and wheelbase are just logged.
     */
    @SuppressWarnings("FieldCanBeLocal")
    @NonNull
    private final KickrAdvanced.Listener mListener = new KickrAdvanced.Listener() {

        @Override
        public void onTilt(@NonNull KickrAdvancedEventType eventType, @Nullable Double tilt) {
            L.v("<< KickrAdvanced onTilt", eventType, tilt);

            // While the device is LOCKED its own tilt events become the stored target, so the next
            // unlocked updateState sends back the position the device was at.
            if ((mCap.getTiltMode() == TiltMode.LOCKED) && (eventType == KickrAdvancedEventType.EVENT)) {
           
                StdKickrStore.setTargetTilt(tilt);
            }
        }

        @Override
        public void onDeviceAvailability(boolean isAvailable) {
            L.v("<< KickrAdvanced onDeviceAvailability", isAvailable);

            if (! isAvailable) {
                // Clearing the target lets updateState reseed it from the device's current tilt
                // once the device is usable again.
                StdKickrStore.setTargetTilt(null);
            }
        }

        @Override
        public void onHubHeight(@NonNull KickrAdvancedEventType eventType, @Nullable Integer hubHeight) {
            L.v("<< KickrAdvanced onHubHeight", eventType, hubHeight);
        }

        @Override
        public void onTargetTilt(@NonNull KickrAdvancedEventType eventType, @Nullable Double targetTilt) {
            L.v("<< KickrAdvanced onTargetTilt", eventType, targetTilt);
        }

        @Override
        public void onTiltLimits(@NonNull KickrAdvancedEventType eventType, 
                                 @Nullable Double tiltLimitMax, 
                                 @Nullable Double tiltLimitMin) {
            L.v("<< KickrAdvanced onTiltLimits", eventType, tiltLimitMax, tiltLimitMin);

            // Both limits must be present and not both zero: a max of 20.0 with a min of 0.0 is
            // stored, but 0.0 and 0.0 leaves the stored limits unchanged.
            if ((tiltLimitMax != null) && (tiltLimitMin != null) && (tiltLimitMin != 0.0 || tiltLimitMax != 0.0)) {
           
                StdKickrStore.setTiltLimitMax(tiltLimitMax);
                StdKickrStore.setTiltLimitMin(tiltLimitMin);
            }
        }

        @Override
        public void onTiltMode(@NonNull KickrAdvancedEventType eventType, @Nullable TiltMode tiltMode) {
            L.v("<< KickrAdvanced onTiltMode", eventType, tiltMode);

            // A null tilt mode is recorded as not locked.
            StdKickrStore.setClimbLocked(tiltMode == TiltMode.LOCKED);
        }

        @Override
        public void onWheelBase(@NonNull KickrAdvancedEventType eventType, @Nullable Integer wheelBase) {
            L.v("<< KickrAdvanced onWheelBase", eventType, wheelBase);
        }
    };

    // =============================================================================================

    public interface Parent extends StdProcessor.Parent {
        @NonNull
        ProductType getProductType();

        boolean isConnected();
    }

    @Override
    @NonNull
    protected Parent getParent() {
        // The cast holds because the constructor only accepts this nested Parent type.
        return (Parent) super.getParent();
    }

    // =============================================================================================

    public StdKickrAdvancedProcessor(@NonNull Parent parent, 
                                     @NonNull KickrAdvanced cap) {
        super(parent);
        mCap = cap;

        mCap.addListener(mListener);
    }

    @Override
    public void onConnectionStateChanged(@NonNull SensorConnectionState state) {
        super.onConnectionStateChanged(state);

        updateState();
    }

    @Override
    public void onPoll(long tick) {
        super.onPoll(tick);

        updateState();
    }

    public void updateState() {
        final int mode = StdKickrManager.get().getMode();

        // Passive manager modes leave both the store and the device untouched.
        if (StdKickrManagerMode.isPassive(mode)) {
            return;
        }

        // Seeds the target from the device only when nothing is set; if getTilt is also null the
        // target stays null and nothing is sent below.
        if (StdKickrStore.getTargetTilt() == null) {
       
            StdKickrStore.setTargetTilt(mCap.getTilt());
        }

        final Double targetTilt = StdKickrStore.getTargetTilt();
        
        L.i("updateState sTargetTilt= "+ targetTilt);


        final Boolean isAvailable = mCap.getDeviceAvailability();

        // Availability is a nullable Boolean, so a null answer is checked before unboxing and
        // means no tilt is sent.
        if (isAvailable != null && 
            isAvailable && 
            mCap.getTiltMode() != TiltMode.LOCKED &&
            targetTilt != null) {
            mCap.sendSetTargetTilt(targetTilt);
        }
    }

    //
    // local client request API
    //

    @Nullable
    public Boolean isDeviceAvailable() {
        return mCap.getDeviceAvailability();
    }

    public boolean isDeviceLocked() {
        return mCap.getTiltMode() == TiltMode.LOCKED;
    }

    @Nullable
    public TiltMode getTiltMode() {
        return mCap.getTiltMode();
    }

    @Nullable
    public Double getTilt() {
        return mCap.getTilt();
    }

    @Nullable
    public Double getTiltLimitMinimum() {
        return mCap.getTiltLimitMinimum();
    }

    @Nullable
    public Double getTiltLimitMaximum() {
        return mCap.getTiltLimitMaximum();
    }

    @Nullable
    public Integer getHubHeight() {
        return mCap.getHubHeight();
    }

    @Nullable
    public Integer getWheelBase() {
        return mCap.getWheelBase();
    }

    // =============================================================================================

    @NonNull
    public StdKickrClimbBikeType getBikeType() {
        // Any stored or default type other than UNKNOWN is returned as is, so inference below runs
        // only when fromId yields UNKNOWN.
        StdKickrClimbBikeType bikeType = getStdKickrClimbBikeTypeFromPrefs();

        if (bikeType != StdKickrClimbBikeType.UNKNOWN) {
            return bikeType;
        }

        bikeType = determineStdKickrClimbBikeType();

        // An inferred CUSTOM_BIKE or UNKNOWN becomes ROAD_700C, which setBikeType saves and sends
        // to the device so later calls read it from prefs.
        switch (bikeType) {
            case CUSTOM_BIKE:
            case UNKNOWN:
                bikeType = StdKickrClimbBikeType.ROAD_700C;

                setBikeType(bikeType);

                return bikeType;

            default:
                return bikeType;
        }
    }

    @NonNull
    private StdKickrClimbBikeType getStdKickrClimbBikeTypeFromPrefs() {
        final Prefs prefs = new Prefs(getContext(), "StdKickrAdvancedProcessor");
        // The key includes the sensor id, so each trainer keeps its own bike type.
        final String key = "bikeType-" + getSensorId();

        final int typeId = prefs.getInt(key, StdKickrClimbBikeType.CUSTOM_BIKE.getId());
        return StdKickrClimbBikeType.fromId(typeId);
    }

    private void setStdKickrClimbBikeTypeInPrefs(@NonNull StdKickrClimbBikeType bikeType) {
        final Prefs prefs = new Prefs(getContext(), "StdKickrAdvancedProcessor");
        final String key = "bikeType-" + getSensorId();
        prefs.putInt(key, bikeType.getId());
    }

    @NonNull
    private StdKickrClimbBikeType determineStdKickrClimbBikeType() {
        StdKickrClimbBikeType bikeType = StdKickrClimbBikeType.UNKNOWN;

        final Integer hubHeight = getHubHeight();

        if (hubHeight != null) {
            // Dividing by a float keeps the fraction, so a hub height of 500 is looked up as 0.5;
            // setBikeType multiplies by 1000 again when sending.
            bikeType = StdKickrClimbBikeType.fromHubHeight(hubHeight / 1000f);
        }

        final Integer wheelbase = getWheelBase();

        if (wheelbase != null) {
            // Wheelbase is consulted only when hub height was missing or matched no specific type.
            if ((bikeType == StdKickrClimbBikeType.UNKNOWN) ||
                (bikeType == StdKickrClimbBikeType.CUSTOM_BIKE)) {
                bikeType = StdKickrClimbBikeType.fromWheelbase(wheelbase);
            }
        }

        return bikeType;
    }

    public void setBikeType(@NonNull StdKickrClimbBikeType bikeType) {
        setStdKickrClimbBikeTypeInPrefs(bikeType);

        // The cast truncates toward zero, so a hub height of 0.5 is sent as 500 and any fraction
        // below one unit after scaling is dropped.
        mCap.sendSetHubHeight((int) (bikeType.getHubHeight() * 1000.0));
        mCap.sendSetWheelBase(bikeType.getWheelbase());
    }

    public void setWheelbase(int wheelbase) {
        mCap.sendSetWheelBase(wheelbase);
    }

    public void setTargetTilt(double targetTilt) {
        // Only updates the store; the device receives it on the next updateState if it is
        // available and unlocked.
        StdKickrStore.setTargetTilt(targetTilt);
    }

    // =============================================================================================

    @NonNull
    @Override
    protected Logger
    L() {
        return L;
    }

    // =============================================================================================

    @Nullable
    @Override
    public StdValue getValue(@NonNull CruxDefn cruxDefn) {
        return null;
    }

    // =============================================================================================

    @Override
    public String toString() {
        return "StdKickrAdvancedProcessor []";
    }
}
