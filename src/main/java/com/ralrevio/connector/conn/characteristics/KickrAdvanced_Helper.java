/*
 * Keeps a cached copy of an advanced trainer's tilt, target tilt, tilt limits, tilt mode, hub
 * height and wheel base, and tells registered listeners about each change. The request methods
 * write commands to the control point; the replies and unsolicited events come back through
 * processPacket, which updates the cache and then calls the matching notify method. Reads and
 * writes of the cache go through one lock object, and many notifications run while that lock is
 * held. On connect the helper registers its capability and asks the trainer for every value, so
 * the getters return null until replies or events arrive.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.KickrAdvanced;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.atcp.ATCPE_HubHeightChangedPacket;
import com.ralrevio.connector.packets.atcp.ATCPE_TargetTiltChangedPacket;
import com.ralrevio.connector.packets.atcp.ATCPE_TiltChangedPacket;
import com.ralrevio.connector.packets.atcp.ATCPE_TiltLimitsAvailablePacket;
import com.ralrevio.connector.packets.atcp.ATCPE_TiltLimitsChangedPacket;
import com.ralrevio.connector.packets.atcp.ATCPE_TiltModeChangedPacket;
import com.ralrevio.connector.packets.atcp.ATCPE_WheelBaseChangedPacket;
import com.ralrevio.connector.packets.atcp.ATCPR_GetHubHeightPacket;
import com.ralrevio.connector.packets.atcp.ATCPR_GetTargetTiltPacket;
import com.ralrevio.connector.packets.atcp.ATCPR_GetTiltLimitsPacket;
import com.ralrevio.connector.packets.atcp.ATCPR_GetTiltModePacket;
import com.ralrevio.connector.packets.atcp.ATCPR_GetTiltPacket;
import com.ralrevio.connector.packets.atcp.ATCPR_GetWheelBasePacket;
import com.ralrevio.connector.packets.atcp.ATCPR_SetHubHeightPacket;
import com.ralrevio.connector.packets.atcp.ATCPR_SetTargetTiltPacket;
import com.ralrevio.connector.packets.atcp.ATCPR_SetWheelBasePacket;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Acts as both the control point helper that receives packets and the KickrAdvanced capability
 * handed to callers, so one object owns the cache and the listener set.
 */
public class KickrAdvanced_Helper extends ControlPointHelper implements KickrAdvanced {

    /**
     * Logger tagged with the class name; request methods log at debug level and notify methods at
     * verbose level.
     */
    @NonNull
    private final static Logger L = new Logger("KickrAdvanced_Helper");

    /**
     * A copy-on-write set, so each notify loop walks a snapshot: a listener added or removed
     * during a callback does not change the loop that is already running, and adding the same
     * listener twice has no effect.
     */
    @NonNull
    private final CopyOnWriteArraySet<KickrAdvanced.Listener> mListeners = new CopyOnWriteArraySet<>();

    /**
     * Holds every cached trainer value; null means the value has not been reported yet or was
     * cleared when the tilt mode turned UNKNOWN. Fields are read and written only while holding
     * the lock on ML.
     */
    private class MustLock {
        @Nullable Integer hubHeightMm;
        @Nullable Integer wheelBaseMm;

        @Nullable Double tiltLimitMin;
        @Nullable Double tiltLimitMax;
        @Nullable Double targetTilt;
        @Nullable Double tilt;

        @Nullable TiltMode tiltMode;

        @Nullable Boolean deviceAvailable;
    }

    /**
     * Serves as both the state holder and the monitor that every getter, listener change and
     * packet branch synchronizes on.
     */
    @NonNull
    private final MustLock ML = new MustLock();

    public KickrAdvanced_Helper(@NonNull Observer observer, @NonNull BTLECharacteristic.Type type) {
        super(observer,BTLECharacteristic.Type.WAHOO_ADVANCED_TRAINER_CONTROL_POINT);
    }

    //
    // Listeners
    //

    @Override
    public void addListener(@NonNull KickrAdvanced.Listener listener) {
        // Taking the ML lock makes this wait until any packet branch that is notifying under the
        // lock has finished.
        synchronized (ML) {
            mListeners.add(listener);
        }
    }

    @Override
    public void removeListener(@NonNull KickrAdvanced.Listener listener) {
        synchronized (ML) {
            mListeners.remove(listener);
        }
    }

    @Override
    protected void clearListeners() {
        synchronized (ML) {
            mListeners.clear();
        }
    }
    
    //
    // Getters
    //

    @Override
    @Nullable
    public Double getTilt() {
        // Returns the last cached value without contacting the trainer; it is null until a get
        // reply or event has set it, and it is null again after a tilt mode UNKNOWN event.
        synchronized (ML) {
            return ML.tilt;
        }
    }

    @Override
    @Nullable
    public Boolean getDeviceAvailability() {
        synchronized (ML) {
            return ML.deviceAvailable;
        }
    }

    @Override
    @Nullable
    public Integer getHubHeight() {
        synchronized (ML) {
            return ML.hubHeightMm;
        }
    }

    @Override
    @Nullable
    public Double getTargetTilt() {
        synchronized (ML) {
            return ML.targetTilt;
        }
    }

    @Override
    @Nullable
    public Double getTiltLimitMaximum() {
        synchronized (ML) {
            return ML.tiltLimitMax;
        }
    }

    @Override
    @Nullable
    public Double getTiltLimitMinimum() {
        synchronized (ML) {
            return ML.tiltLimitMin;
        }
    }

    @Override
    @Nullable
    public TiltMode getTiltMode() {
        synchronized (ML) {
            return ML.tiltMode;
        }
    }

    @Override
    @Nullable
    public Integer getWheelBase() {
        synchronized (ML) {
            return ML.wheelBaseMm;
        }
    }

    //
    // ControlPointHelper
    //

    @Override
    protected void onDeviceConnected() {
        // The superclass handling runs first, and the capability is registered before any request
        // is written.
        super.onDeviceConnected();
        registerCapability(Capability.CapabilityType.KickrAdvanced);

        // On connect get latest states
        sendGetTiltMode();
        // Each request is sent without waiting for its reply; the replies arrive later as separate
        // packets in processPacket, and each fills one part of the cache.
        sendGetHubHeight();
        sendGetTargetTilt();
        sendGetTilt();
        sendGetWheelBase();
        sendGetTiltLimits();
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        // Packet types with no case here are ignored, and the cache stays as it is.
        Packet.Type type = packet.getType();

        switch (type) {
            case ATCPR_SetWheelBasePacket: {
                synchronized (ML) {
                    ATCPR_SetWheelBasePacket p = (ATCPR_SetWheelBasePacket) packet;

                    // The cache is updated only on success, but listeners are notified either way.
                    // After a failure they receive SET_FAILED together with the previous cached
                    // value, which may still be null.
                    boolean success = p.success();
                    if (success)
                        ML.wheelBaseMm = p.getWheelBaseMm();

                    KickrAdvancedEventType evType = success ? KickrAdvancedEventType.SET_SUCCESS : KickrAdvancedEventType.SET_FAILED;
                    // For example, if the wheel base is cached as 1000 and a set to 1100 fails,
                    // listeners get SET_FAILED with 1000.
                    notifyWheelBase(evType, ML.wheelBaseMm);
                }
                break;
            }
            case ATCPR_SetHubHeightPacket: {
                synchronized (ML) {
                    ATCPR_SetHubHeightPacket p = (ATCPR_SetHubHeightPacket) packet;

                    boolean success = p.success();
                    if (success)
                        ML.hubHeightMm = p.getHubHeight();

                    KickrAdvancedEventType evType = success ? KickrAdvancedEventType.SET_SUCCESS : KickrAdvancedEventType.SET_FAILED;
                    notifyHubHeight(evType, ML.hubHeightMm);
                }
                break;
            }
            case ATCPR_SetTargetTiltPacket: {
                synchronized (ML) {
                    ATCPR_SetTargetTiltPacket p = (ATCPR_SetTargetTiltPacket) packet;

                    boolean success = p.success();
                    if (success)
                        ML.targetTilt = p.getTargetTilt();

                    KickrAdvancedEventType evType = success ? KickrAdvancedEventType.SET_SUCCESS : KickrAdvancedEventType.SET_FAILED;
                    notifyTargetTilt(evType, ML.targetTilt);
                }
                break;
            }

            // Get replies follow the same pattern as set replies but report GET_SUCCESS or
            // GET_FAILED.
            case ATCPR_GetHubHeightPacket: {
                synchronized (ML) {
                    ATCPR_GetHubHeightPacket p = (ATCPR_GetHubHeightPacket) packet;

                    boolean success = p.success();
                    if (success)
                        ML.hubHeightMm = p.getHubHeight();

                    KickrAdvancedEventType evType = success ? KickrAdvancedEventType.GET_SUCCESS : KickrAdvancedEventType.GET_FAILED;
                    notifyHubHeight(evType, ML.hubHeightMm);
                }
                break;
            }
            case ATCPR_GetWheelBasePacket: {
                synchronized (ML) {
                    ATCPR_GetWheelBasePacket p = (ATCPR_GetWheelBasePacket) packet;

                    boolean success = p.success();
                    if (success)
                        ML.wheelBaseMm = p.getWheelBase();

                    KickrAdvancedEventType evType = success ? KickrAdvancedEventType.GET_SUCCESS : KickrAdvancedEventType.GET_FAILED;
                    notifyWheelBase(evType, ML.wheelBaseMm);
                }
                break;
            }


            case ATCPR_GetTargetTiltPacket: {
                synchronized (ML) {
                    ATCPR_GetTargetTiltPacket p = (ATCPR_GetTargetTiltPacket) packet;

                    boolean success = p.success();
                    if (success)
                        ML.targetTilt = p.getTargetTilt();

                    KickrAdvancedEventType evType = success ? KickrAdvancedEventType.GET_SUCCESS : KickrAdvancedEventType.GET_FAILED;
                    notifyTargetTilt(evType, ML.targetTilt);
                }
                break;
            }
            case ATCPR_GetTiltPacket: {
                synchronized (ML) {
                    ATCPR_GetTiltPacket p = (ATCPR_GetTiltPacket) packet;

                    boolean success = p.success();
                    if (success)
                        ML.tilt = p.getTilt();

                    KickrAdvancedEventType evType = success ? KickrAdvancedEventType.GET_SUCCESS : KickrAdvancedEventType.GET_FAILED;
                    notifyTilt(evType, ML.tilt);
                }
                break;
            }
            // A successful reply with mode UNKNOWN clears only the target tilt and marks the
            // device unavailable; the tilt mode change event clears more fields.
            case ATCPR_GetTiltModePacket: {
                synchronized (ML) {
                    ATCPR_GetTiltModePacket p = (ATCPR_GetTiltModePacket) packet;

                    boolean success = p.success();
                    if (success) {
                        ML.tiltMode = p.getTiltMode();

                        // Availability is derived from the mode: UNKNOWN means unavailable, any
                        // other mode means available.
                        if (ML.tiltMode == TiltMode.UNKNOWN) {
                            ML.targetTilt = null;

                            // Only notify a change from a known previous state
                            if (ML.deviceAvailable != null && ML.deviceAvailable) {
                                notifyDeviceAvailability(false);
                            }

                            ML.deviceAvailable = false;
                        } else {
                            // Fires only on a change from false to true; a repeated non-UNKNOWN
                            // reply while already available sends nothing.
                            if (ML.deviceAvailable != null && !ML.deviceAvailable) {
                                notifyDeviceAvailability(true);
                            }

                            ML.deviceAvailable = true;
                        }


                    }

                    KickrAdvancedEventType evType = success ? KickrAdvancedEventType.GET_SUCCESS : KickrAdvancedEventType.GET_FAILED;
                    // Fires even on failure, in which case it carries the tilt mode that was
                    // cached before.
                    notifyTiltMode(evType, ML.tiltMode);
                }
                break;
            }
            case ATCPR_GetTiltLimitsPacket: {
                synchronized (ML) {
                    ATCPR_GetTiltLimitsPacket p = (ATCPR_GetTiltLimitsPacket) packet;


                    // Both limits are read before the success check, so on failure listeners
                    // receive whatever values the reply packet holds.
                    boolean success = p.success();
                    double tiltMin = p.getMinimumTilt();
                    double tiltMax = p.getMaximumTilt();
                    if (success) {
                        // Only the case where both limits are zero is skipped. A pair such as min
                        // -5 and max 0 is still stored.
                        if ((tiltMin == 0) && (tiltMax == 0)){
                            // both min and max are 0 - do not process
                            L.i("processPacket ATCPR_GetTiltLimitsPacket both min and max are 0");
                        }
                        else {
                            ML.tiltLimitMin = tiltMin;
                            ML.tiltLimitMax = tiltMax;
                        }
                    }

                    KickrAdvancedEventType evType = success ? KickrAdvancedEventType.GET_SUCCESS : KickrAdvancedEventType.GET_FAILED;
                    // Unlike the event branches, this path notifies even when both limits are
                    // zero. In that case listeners get 0.0 and 0.0 while the cache keeps its
                    // earlier limits.
                    notifyTiltLimits(evType, tiltMin,  tiltMax);
                }
                break;
            }


            // In the hub height, wheel base, target tilt and tilt events, the lock guards only the
            // cache write. Listeners are then called after the lock is released, using the value
            // taken from the packet.
            case ATCPE_HubHeightChangedPacket: {
                ATCPE_HubHeightChangedPacket p = (ATCPE_HubHeightChangedPacket) packet;
                int hubHeight = p.getHubHeight();

                synchronized (ML) {
                    ML.hubHeightMm = hubHeight;
                }

                notifyHubHeight(KickrAdvancedEventType.EVENT , hubHeight);
                break;
            }
            case ATCPE_WheelBaseChangedPacket: {
                ATCPE_WheelBaseChangedPacket p = (ATCPE_WheelBaseChangedPacket) packet;
                int wheelBase = p.getWheelBase();

                synchronized (ML) {
                    ML.wheelBaseMm = wheelBase;
                }

                notifyWheelBase(KickrAdvancedEventType.EVENT , wheelBase);
                break;
            }

            case ATCPE_TargetTiltChangedPacket: {
                ATCPE_TargetTiltChangedPacket p = (ATCPE_TargetTiltChangedPacket) packet;
                double targetTilt = p.getTargetTilt();
                synchronized (ML) {
                    ML.targetTilt = targetTilt;
                }
                notifyTargetTilt(KickrAdvancedEventType.EVENT , targetTilt);
                break;
            }
            case ATCPE_TiltChangedPacket: {
                ATCPE_TiltChangedPacket p = (ATCPE_TiltChangedPacket) packet;
                double tilt = p.getTilt();
                synchronized (ML) {
                    ML.tilt = tilt;
                }
                notifyTilt(KickrAdvancedEventType.EVENT , tilt);
                break;
            }
            // An UNKNOWN mode here clears the target tilt, the tilt and both limits, so their
            // getters return null until new values arrive.
            case ATCPE_TiltModeChangedPacket: {
                ATCPE_TiltModeChangedPacket p = (ATCPE_TiltModeChangedPacket) packet;
                TiltMode tiltMode = p.getTiltMode();

                synchronized (ML) {
                    ML.tiltMode = p.getTiltMode();

                    if (ML.tiltMode == TiltMode.UNKNOWN) {

                        ML.targetTilt = null;
                        ML.tilt = null;
                        ML.tiltLimitMax = null;
                        ML.tiltLimitMin = null;

                        // Unlike the get reply path, a null earlier availability also triggers a
                        // callback. For example, if the first event after connecting reports
                        // UNKNOWN, listeners receive false.
                        if (ML.deviceAvailable == null || ML.deviceAvailable) {
                            notifyDeviceAvailability(false);
                        }

                        ML.deviceAvailable = false;

                    } else {
                        // Likewise, an event with a known mode fires true when availability was
                        // null or false, and stays silent only when the device was already
                        // available.
                        if (ML.deviceAvailable == null || !ML.deviceAvailable) {
                            notifyDeviceAvailability(true);
                        }

                        ML.deviceAvailable = true;
                    }
                }

                // This runs outside the lock and uses the mode read from the packet before the
                // lock was taken.
                notifyTiltMode(KickrAdvancedEventType.EVENT, tiltMode);
                break;
            }

            // When both limits are zero, the cache keeps its previous limits and no listener is
            // called.
            case ATCPE_TiltLimitsChangedPacket: {
                ATCPE_TiltLimitsChangedPacket p = (ATCPE_TiltLimitsChangedPacket) packet;
                synchronized (ML) {

                    double tiltMin = p.getMinimumTilt();
                    double tiltMax = p.getMaximumTilt();

                    if ((tiltMin == 0) && (tiltMax == 0)) {
                        // both min and max are 0 - do not process
                        L.i("processPacket ATCPE_TiltLimitsChangedPacket both min and max are 0");
                    } else {
                        ML.tiltLimitMin = tiltMin;
                        ML.tiltLimitMax = tiltMax;

                        notifyTiltLimits(KickrAdvancedEventType.EVENT , ML.tiltLimitMin,  ML.tiltLimitMax);
                    }
                }
                break;
            }
            // This is handled the same way as a tilt limits change: limits of zero and zero are
            // ignored, and anything else is cached and reported as an EVENT.
            case ATCPE_TiltLimitsAvailablePacket: {
                ATCPE_TiltLimitsAvailablePacket p = (ATCPE_TiltLimitsAvailablePacket) packet;
                synchronized (ML) {

                    double tiltMin = p.getMinimumTilt();
                    double tiltMax = p.getMaximumTilt();

                    if ((tiltMin == 0) && (tiltMax == 0)) {
                        // both min and max are 0 - do not process
                        L.i("processPacket ATCPE_TiltLimitsAvailablePacket both min and max are 0");
                    } else {
                        ML.tiltLimitMin = tiltMin;
                        ML.tiltLimitMax = tiltMax;
                        notifyTiltLimits(KickrAdvancedEventType.EVENT , ML.tiltLimitMin,  ML.tiltLimitMax);
                    }
                }
                break;
            }

        }
    }

    //
    // Requests
    //

    @Override
    public boolean sendGetTilt() {
        // Returns whether the write command reports success, not the tilt value itself. The tilt
        // is cached and notified later, when processPacket handles a packet of the same type
        // passed here.
        L.d("sendGetTilt");
        return executeWriteCommand(ATCPR_GetTiltPacket.encode(), Packet.Type.ATCPR_GetTiltPacket).success();
    }

    @Override
    public boolean sendGetHubHeight() {
        L.d("sendGetHubHeight");
        return executeWriteCommand(ATCPR_GetHubHeightPacket.encode(), Packet.Type.ATCPR_GetHubHeightPacket).success();
    }

    @Override
    public boolean sendGetTargetTilt() {
        L.d("sendGetTargetTilt");
        return executeWriteCommand(ATCPR_GetTargetTiltPacket.encode(), Packet.Type.ATCPR_GetTargetTiltPacket).success();
    }

    @Override
    public boolean sendGetTiltLimits() {
        L.d("sendGetTiltLimits");
        return executeWriteCommand(ATCPR_GetTiltLimitsPacket.encode(), Packet.Type.ATCPR_GetTiltLimitsPacket).success();
    }

    @Override
    public boolean sendGetTiltMode() {
        L.d("sendGetTiltMode");
        return executeWriteCommand(ATCPR_GetTiltModePacket.encode(), Packet.Type.ATCPR_GetTiltModePacket).success();
    }

    @Override
    public boolean sendGetWheelBase() {
        L.d("sendGetWheelBase");
        return executeWriteCommand(ATCPR_GetWheelBasePacket.encode(), Packet.Type.ATCPR_GetWheelBasePacket).success();
    }

    @Override
    public boolean sendSetHubHeight(int hubHeightMm) {
        L.d("sendSetHubHeight" , hubHeightMm);
        // The cached hub height changes only when the set reply reports success; until then
        // getHubHeight still returns the old value.
        return executeWriteCommand(ATCPR_SetHubHeightPacket.encode(hubHeightMm), Packet.Type.ATCPR_SetHubHeightPacket).success();
    }

    @Override
    public boolean sendSetTargetTilt(double targetTilt) {
        L.d("sendSetTargetTilt" , targetTilt);
        // The target tilt is encoded by the packet class; this method does no range checking
        // against the cached tilt limits.
        return executeWriteCommand(ATCPR_SetTargetTiltPacket.encode(targetTilt), Packet.Type.ATCPR_SetTargetTiltPacket).success();
    }

    @Override
    public boolean sendSetWheelBase(int wheelBaseMm) {
        L.d("sendSetWheelBase" , wheelBaseMm);
        return executeWriteCommand(ATCPR_SetWheelBasePacket.encode(wheelBaseMm), Packet.Type.ATCPR_SetWheelBasePacket).success();
    }
    //
    // Listeners
    //


    // true = available ,false = not available anymore
    private void notifyDeviceAvailability(boolean available) {
        // Callers invoke this before they update deviceAvailable, so a listener that calls
        // getDeviceAvailability from this callback still sees the previous value.
        L.v("notifyDeviceAvailability" , available);

        for (KickrAdvanced.Listener listener : mListeners) {
            listener.onDeviceAvailability(available);
        }
    }

    private void notifyHubHeight(@NonNull KickrAdvancedEventType type,
                        @Nullable Integer height) {
        // When called from a set or get branch, this runs while the ML lock is held. A listener
        // that calls a getter on the same thread can still enter, because Java monitors are
        // reentrant.
        L.v("notifyHubHeight" , type , height);

        for (KickrAdvanced.Listener listener : mListeners) {
            listener.onHubHeight(type , height);
        }
    }

    private void notifyTargetTilt(@NonNull KickrAdvancedEventType type,
                                  @Nullable Double tilt) {
        L.v("notifyTargetTilt", type , tilt);

        for (KickrAdvanced.Listener listener : mListeners) {
            listener.onTargetTilt(type , tilt);
        }
    }

    private void notifyTilt(@NonNull KickrAdvancedEventType type,
                                  @Nullable Double tilt) {
        L.v("notifyTilt" , type , tilt);

        for (KickrAdvanced.Listener listener : mListeners) {
            listener.onTilt(type , tilt);
        }
    }

    private void notifyTiltMode(@NonNull KickrAdvancedEventType type,  @Nullable TiltMode tiltMode) {
        L.v("notifyTiltMode", type ,  tiltMode);

        for (KickrAdvanced.Listener listener : mListeners) {
            listener.onTiltMode(type , tiltMode);
        }
    }

    private void notifyTiltLimits(@NonNull KickrAdvancedEventType type,
                                  @Nullable Double tiltMin ,@Nullable Double tiltMax) {

        L.v("notifyTiltLimits", type ,  tiltMin , tiltMax);

        for (KickrAdvanced.Listener listener : mListeners) {
            listener.onTiltLimits(type , tiltMax , tiltMin);
        }
    }

    private void notifyWheelBase(@NonNull KickrAdvancedEventType type,  @Nullable Integer wheelBase) {
        L.v("notifyWheelBase", type ,  wheelBase);

        for (KickrAdvanced.Listener listener : mListeners) {
            listener.onWheelBase(type , wheelBase);
        }
    }

    @Override
    public String toString() {
        // Returns a fixed string with no state in it, so cached values never show up in log
        // output.
        return "KickrAdvanced_Helper []";
    }
}
