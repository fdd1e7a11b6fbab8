/*
 * Mirrors a device's fan speed, mode and six-value configuration in one locked cache, and forwards
 * each change to registered listeners. The send methods encode a request and write it with
 * executeWriteCommand, and return only the success flag of that write. The device's replies and
 * its own setting events arrive later through processPacket. That method updates the cache under
 * the lock and calls the listeners while still holding it. On connect, the helper registers the
 * Headwind capability and requests the configuration, which fills the cache that
 * sendSetConfiguration needs to complete partial updates.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Log;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Headwind;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.hcp.HCPE_SettingsPacket;
import com.ralrevio.connector.packets.hcp.HCPR_GetConfigPacket;
import com.ralrevio.connector.packets.hcp.HCPR_GetFanSpeedPacket;
import com.ralrevio.connector.packets.hcp.HCPR_GetModePacket;
import com.ralrevio.connector.packets.hcp.HCPR_ResetConfigPacket;
import com.ralrevio.connector.packets.hcp.HCPR_SetConfigPacket;
import com.ralrevio.connector.packets.hcp.HCPR_SetFanSpeedPacket;
import com.ralrevio.connector.packets.hcp.HCPR_SetModePacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class Headwind_Helper extends ControlPointHelper implements Headwind {

    @NonNull
    private static final String TAG = "Headwind_Helper";

    /**
     * Every cached device value lives here, and this class reads and writes these fields only
     * inside synchronized blocks on lockedState. A null field means the value has not been
     * reported yet or was cleared by a successful reset.
     */
    private class MustLock {
        @Nullable Double fanSpeedPercent;
        @Nullable Integer mode;

        @Nullable Integer hrCeiling1;
        @Nullable Integer hrCeiling2;
        @Nullable Integer hrCeiling3;
        @Nullable Integer hrCeiling4;
        @Nullable Integer fanSpeedMin;
        @Nullable Integer fanSpeedMax;
    }

    // *********************************************************************************************
    // *** State
    // *********************************************************************************************

    @NonNull
    private final CopyOnWriteArraySet<Headwind.Listener> mListeners = new CopyOnWriteArraySet<>();

    /**
     * This object is also the monitor for every synchronized block in the class, so a getter never
     * sees a configuration that is only partly applied.
     */
    @NonNull
    private final MustLock lockedState = new MustLock();

    @Override
    public void addListener(@NonNull Headwind.Listener listener) {
        // The set ignores a listener that is already registered, so adding the same one twice
        // still gives one callback per event.
        mListeners.add(listener);
    }

    // *********************************************************************************************
    // *** Headwind Implementation
    // *********************************************************************************************

    @Override
    @Nullable
    public Integer getFanSpeedMax() {
        // Like the other getters, this reads under the lock so it cannot overlap processPacket
        // while it writes several fields at once.
        synchronized (lockedState) {
            return lockedState.fanSpeedMax;
        }
    }

    @Override
    @Nullable
    public Integer getFanSpeedMin() {
        synchronized (lockedState) {
            return lockedState.fanSpeedMin;
        }
    }

    @Override
    @Nullable
    public Double getFanSpeedPercent() {
        synchronized (lockedState) {
            return lockedState.fanSpeedPercent;
        }
    }

    @Override
    @Nullable
    public Integer getHrCeiling1() {
        synchronized (lockedState) {
            return lockedState.hrCeiling1;
        }
    }

    @Override
    @Nullable
    public Integer getHrCeiling2() {
        synchronized (lockedState) {
            return lockedState.hrCeiling2;
        }
    }

    @Override
    @Nullable
    public Integer getHrCeiling3() {
        synchronized (lockedState) {
            return lockedState.hrCeiling3;
        }
    }

    @Override
    @Nullable
    public Integer getHrCeiling4() {
        synchronized (lockedState) {
            return lockedState.hrCeiling4;
        }
    }

    @Override
    public Integer getMode() {
        synchronized (lockedState) {
            return lockedState.mode;
        }
    }

    /**
     * Listeners run on the calling thread. When processPacket calls this, lockedState is still
     * held, so getters called from another thread wait until every listener returns.
     */
    public void notifyConfiguration(
            final int result, 
            @Nullable final Integer hrCeiling1, 
            @Nullable final Integer hrCeiling2, 
            @Nullable final Integer hrCeiling3, 
            @Nullable final Integer hrCeiling4, 
            @Nullable final Integer fanSpeedMin, 
            @Nullable final Integer fanSpeedMax) {
        Log.v(TAG, "notifyConfiguration", result, 
                "[" + hrCeiling1 + ", " + hrCeiling2 + ", " + hrCeiling3 + ", " + hrCeiling4 + ", " + fanSpeedMin + ", " + fanSpeedMax + "]");
        // The copy-on-write set iterates over a snapshot, so a listener may add or remove
        // listeners during its callback without breaking this loop.
        for (Headwind.Listener listener:mListeners) {
            listener.onConfiguration(result, hrCeiling1, hrCeiling2, hrCeiling3, hrCeiling4, fanSpeedMin, fanSpeedMax);
        }
    }

    public void notifyFanSpeedPercent(final int result, @Nullable final Double fanSpeedPercent) {
        Log.v(TAG, "notifyFanSpeedPercent", result, fanSpeedPercent);
        for (Headwind.Listener listener:mListeners) {
            listener.onFanSpeedPercent(result, fanSpeedPercent);
        }
    }

    public void notifyMode(final int result, @Nullable final Integer mode) {
        Log.v(TAG, "notifyMode", result, mode);
        for (Headwind.Listener listener:mListeners) {
            listener.onMode(result, mode);
        }
    }

    /**
     * Unlike the other notifications, this passes only the success flag and no values, so
     * listeners must request the configuration again to learn the new one.
     */
    public void notifyResetConfiguration(final boolean success) {
        Log.v(TAG, "notifyResetConfiguration");
        for (Headwind.Listener listener:mListeners) {
            listener.onConfigurationReset(success);
        }
    }

    // *********************************************************************************************
    // *** ControlPointHelper
    // *********************************************************************************************

    public Headwind_Helper(@NonNull Observer observer) {
        // Ties this helper to the headwind control-point characteristic type, which the base class
        // uses for the commands written by executeWriteCommand.
        super(observer, BTLECharacteristic.Type.WAHOO_HEADWIND_CONTROL_POINT);
    }

    // Result codes passed to listeners: 0 = device event, 1/2 = set succeeded/failed,
    // 3/4 = get succeeded/failed
    @Override
    public void processPacket(@NonNull Packet packet) {
        // Each case casts the packet to the class named by its type, so a packet's type must match
        // its class.
        switch (packet.getType()) {
            //**********************************************************
            // Fan Speed
            case HCPR_SetFanSpeedPacket: {
                synchronized (lockedState) {
                    final HCPR_SetFanSpeedPacket p = (HCPR_SetFanSpeedPacket) packet;
                    // A failed reply leaves the cache unchanged, and the listener gets code 2 with
                    // the last known speed, which may still be null.
                    boolean success = p.success();
                    if (success) {
                        lockedState.fanSpeedPercent = p.getFanSpeedPercent();
                    }
                    notifyFanSpeedPercent(success ? 1 : 2, lockedState.fanSpeedPercent);
                }
            }
            break;

            case HCPR_GetFanSpeedPacket: {
                synchronized (lockedState) {
                    final HCPR_GetFanSpeedPacket p = (HCPR_GetFanSpeedPacket) packet;
                    boolean success = p.success();
                    // A successful get reply replaces the cache; a failed one reports code 4 with
                    // the previous value.
                    if (success) {
                        lockedState.fanSpeedPercent = p.getFanSpeedPercent();
                    }
                    notifyFanSpeedPercent(success ? 3 : 4, lockedState.fanSpeedPercent);
                }
            }
            break;

            //**********************************************************
            // Settings (mode, fan speed)
            case HCPE_SettingsPacket: {
                synchronized (lockedState) {
                    final HCPE_SettingsPacket p = (HCPE_SettingsPacket) packet;
                    // A settings event carries no success flag, so both fields are always
                    // overwritten, even with null. Listeners then get two code-0 callbacks, fan
                    // speed first and mode second.
                    lockedState.fanSpeedPercent = p.getFanSpeedPercent();
                    lockedState.mode = p.getMode();
                    notifyFanSpeedPercent(0, lockedState.fanSpeedPercent);
                    notifyMode(0, lockedState.mode);
                }
            }
            break;

            //**********************************************************
            // Mode
            case HCPR_SetModePacket: {
                synchronized (lockedState) {
                    final HCPR_SetModePacket p = (HCPR_SetModePacket) packet;
                    boolean success = p.success();
                    if (success) {
                        // The stored mode comes from the reply packet, not from the value passed
                        // to sendSetMode.
                        lockedState.mode = p.getMode();
                    }
                    notifyMode(success ? 1 : 2, lockedState.mode);
                }
            }
            break;

            case HCPR_GetModePacket: {
                synchronized (lockedState) {
                    final HCPR_GetModePacket p = (HCPR_GetModePacket) packet;
                    boolean success = p.success();
                    if (success) {
                        lockedState.mode = p.getMode();
                    }
                    notifyMode(success ? 3 : 4, lockedState.mode);
                }
            }
            break;

            //**********************************************************
            // Configuration

            case HCPR_GetConfigPacket: {
                synchronized (lockedState) {
                    final HCPR_GetConfigPacket p = (HCPR_GetConfigPacket) packet;
                    final boolean success = p.success();
                    // All six configuration fields are replaced together, so the cache never mixes
                    // values from two replies.
                    if (success) {
                        lockedState.hrCeiling1 = p.getHrCeiling1();
                        lockedState.hrCeiling2 = p.getHrCeiling2();
                        lockedState.hrCeiling3 = p.getHrCeiling3();
                        lockedState.hrCeiling4 = p.getHrCeiling4();
                        lockedState.fanSpeedMin = p.getFanSpeedMin();
                        lockedState.fanSpeedMax = p.getFanSpeedMax();
                    } 
                    notifyConfiguration(
                            success ? 3 : 4,
                            lockedState.hrCeiling1, 
                            lockedState.hrCeiling2, 
                            lockedState.hrCeiling3, 
                            lockedState.hrCeiling4,
                            lockedState.fanSpeedMin,
                            lockedState.fanSpeedMax);
                }
            }
            break;

            case HCPR_SetConfigPacket: {
                synchronized (lockedState) {
                    final HCPR_SetConfigPacket p = (HCPR_SetConfigPacket) packet;
                    final boolean success = p.success();
                    // The cache takes the values echoed in the reply packet, not the arguments
                    // given to sendSetConfiguration.
                    if (success) {
                        lockedState.hrCeiling1 = p.getHrCeiling1();
                        lockedState.hrCeiling2 = p.getHrCeiling2();
                        lockedState.hrCeiling3 = p.getHrCeiling3();
                        lockedState.hrCeiling4 = p.getHrCeiling4();
                        lockedState.fanSpeedMin = p.getFanSpeedMin();
                        lockedState.fanSpeedMax = p.getFanSpeedMax();
                    } 
                    notifyConfiguration(
                            success ? 1 : 2,
                            lockedState.hrCeiling1, 
                            lockedState.hrCeiling2, 
                            lockedState.hrCeiling3, 
                            lockedState.hrCeiling4,
                            lockedState.fanSpeedMin,
                            lockedState.fanSpeedMax);
                }
            }
            break;

            // A successful reset clears the stored configuration, so the getters return null
            // until another get-config reply arrives.
            case HCPR_ResetConfigPacket: {
                synchronized (lockedState) {
                    final HCPR_ResetConfigPacket p = (HCPR_ResetConfigPacket) packet;
                    if (p.success()) {
                        lockedState.hrCeiling1 = null;
                        lockedState.hrCeiling2 = null;
                        lockedState.hrCeiling3 = null;
                        lockedState.hrCeiling4 = null;
                        lockedState.fanSpeedMin = null;
                        lockedState.fanSpeedMax = null;
                    }
                    notifyResetConfiguration(p.success());
                }
            }
            break;

            // Packets of any other type are ignored and reach no listener.
            default:
                break;
        }
    }

    @Override
    public void removeListener(@NonNull Headwind.Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    public boolean sendGetConfiguration() {
        Log.d(TAG, "sendGetConfiguration");
        // True means only that the request was written. The configuration itself arrives later in
        // processPacket with code 3 or 4.
        return executeWriteCommand(HCPR_GetConfigPacket.encode(), Packet.Type.HCPR_GetConfigPacket).success();
    }

    @Override
    public boolean sendGetFanSpeedPercent() {
        Log.d(TAG, "sendGetFanSpeedPercent");
        return executeWriteCommand(HCPR_GetFanSpeedPacket.encode(), Packet.Type.HCPR_GetFanSpeedPacket).success();
    }

    @Override
    public boolean sendGetMode() {
        Log.d(TAG, "sendGetMode");
        return executeWriteCommand(HCPR_GetModePacket.encode(), Packet.Type.HCPR_GetModePacket).success();
    }

    @Override
    public boolean sendResetConfiguration() {
        Log.d(TAG, "sendResetConfiguration");
        return executeWriteCommand(HCPR_ResetConfigPacket.encode(), Packet.Type.HCPR_ResetConfigPacket).success();
    }

    @Override
    public boolean sendSetConfiguration(
            @Nullable Integer hrCeiling1, 
            @Nullable Integer hrCeiling2, 
            @Nullable Integer hrCeiling3, 
            @Nullable Integer hrCeiling4,
            @Nullable Integer fanSpeedMin, 
            @Nullable Integer fanSpeedMax) {
        Log.d(TAG, "sendSetConfiguration", 
                "[" + hrCeiling1 + ", " + hrCeiling2 + ", " + hrCeiling3 + ", " + hrCeiling4 + ", " + fanSpeedMin + ", " + fanSpeedMax + "]");
        // The lock is held while the request is built, so every merged value comes from one
        // consistent snapshot of the cache.
        synchronized (lockedState) {
            // Only hrCeiling1 is checked as the sign of a known configuration. This call returns
            // false even when the get request is written, so the caller must retry after
            // onConfiguration reports the values.
            if (lockedState.hrCeiling1 == null) {
                // Current configuration unknown, request it first
                sendGetConfiguration();
                return false;
            } else {
                // Each null argument is replaced by its cached value. For example, with a cache of
                // 120, 140, 160, 180, 20, 80 and the call sendSetConfiguration(null, 150, null,
                // null, null, null), the request sent is 120, 150, 160, 180, 20, 80.
                return executeWriteCommand(HCPR_SetConfigPacket.encode(
                        (hrCeiling1 == null ? lockedState.hrCeiling1 : hrCeiling1).intValue(), 
                        (hrCeiling2 == null ? lockedState.hrCeiling2 : hrCeiling2).intValue(),
                        (hrCeiling3 == null ? lockedState.hrCeiling3 : hrCeiling3).intValue(),
                        (hrCeiling4 == null ? lockedState.hrCeiling4 : hrCeiling4).intValue(),
                        (fanSpeedMin == null ? lockedState.fanSpeedMin : fanSpeedMin).intValue(),
                        (fanSpeedMax == null ? lockedState.fanSpeedMax : fanSpeedMax).intValue()),
                        Packet.Type.HCPR_SetConfigPacket).success();
            }
        }
    }

    @Override
    public boolean sendSetFanSpeedPercent(double fanSpeedPercent) {
        Log.d(TAG, "sendSetFanSpeedPercent", fanSpeedPercent);
        // No range check is made here; the value goes straight to the encoder.
        return executeWriteCommand(HCPR_SetFanSpeedPacket.encode(fanSpeedPercent), Packet.Type.HCPR_SetFanSpeedPacket).success();
    }

    @Override
    public boolean sendSetMode(int mode) {
        Log.d(TAG, "sendSetMode", mode);
        return executeWriteCommand(HCPR_SetModePacket.encode(mode), Packet.Type.HCPR_SetModePacket).success();
    }

    @Override
    protected void clearListeners() {
        // Removes every listener at once, after which notifications reach no one until addListener
        // is called again.
        mListeners.clear();
    }

    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();
        
        // The capability is registered before the first request, as soon as the connection is
        // reported.
        registerCapability(Capability.CapabilityType.Headwind);
        
        // This fills the configuration cache, so sendSetConfiguration can merge partial updates
        // once the reply has arrived.
        sendGetConfiguration();
    }
}
