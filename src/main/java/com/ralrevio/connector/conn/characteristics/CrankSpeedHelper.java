/*
 * Derives crank revolution data from packets that carry only a crank speed in rpm. Each
 * CrankSpeedPacket feeds an Integrator that accumulates revolutions over time; the first packet
 * creates the Integrator and registers the CrankRevs capability. Every packet then yields a new
 * CrankRevsData, which is stored as the latest value and posted to listeners through
 * mCallbackHandler. Other packet types are ignored.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.AngularSpeed;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CrankRevs;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpm_csc.CrankSpeedPacket;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Super lightweight CSC helper that simply reports the crank speed.
 */
public class CrankSpeedHelper extends CharacteristicHelper implements CrankRevs {
    
    private static final Logger logger = new Logger("CrankSpeedHelper");

    /**
     * State that is only touched while holding the mustLock monitor; data stays null until the
     * first crank speed packet.
     */
    private class MustLock  {
        CrankRevs.Data data;
        Integrator integrator;
    }

    @NonNull
    private final MustLock mustLock = new MustLock();

    @NonNull
    private final Set<Listener> mListeners = new CopyOnWriteArraySet<>(); 

    public CrankSpeedHelper(@NonNull Observer observer) {
        super(observer);
    }

    @Override
    public void addListener(@NonNull Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public CrankRevs.Data getCrankRevsData() {
        synchronized (mustLock) {
            return mustLock.data;
        }
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        switch (packet.getType()) {
        case CrankSpeedPacket:
            processCrankSpeedPacket((CrankSpeedPacket) packet);
            break;
        default:
            break;
        }
    }

    @Override
    public void removeListener(@NonNull Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void setCrankRevsAutoZeroTime(@NonNull TimePeriod autoZeroTime) {
        // Only logs the requested time; nothing in this helper applies an auto-zero.
        logger.i("setCrankRevsAutoZeroTime", autoZeroTime);
    }

    private void notifyCrankRevsData(@NonNull final CrankRevs.Data data) {
        logger.v("notifyCrankRevsData", data);

        // With no listeners, nothing is posted to the handler.
        if (mListeners.isEmpty()) return;
        
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CrankRevs.Listener listener : mListeners) {
                    listener.onCrankRevsData(data);
                }
            }
        });
    }

    private void processCrankSpeedPacket(@NonNull CrankSpeedPacket p) {
        synchronized (mustLock) {
            final long timeMs = p.getTimeMs();
            final double rpm = p.getCrankSpeedRpm();
            
            if (mustLock.integrator == null) {
                // The first packet's rpm and time start the integrator, and the capability is
                // registered right away, even if that first speed is zero.
                mustLock.integrator = new Integrator(Integrator.RateType.PER_MINUTE, rpm, timeMs);
                
                registerCapability(Capability.CapabilityType.CrankRevs);
                
            } else {
                mustLock.integrator.registerRate(rpm, timeMs);
            }
            
            final AngularSpeed spd = AngularSpeed.fromRpm(rpm);
            
            // The rounded accumulated count doubles as the device revolution count, narrowed to
            // int; for example, 12.6 accumulated events become 13 for both.
            final long accumRevs = Math.round(mustLock.integrator.getAccumulatedEvents());
            final long accumPeriodMs = mustLock.integrator.getAccumulationTimeMs();
            
            mustLock.data = new CrankRevsData(timeMs, (int) accumRevs, spd, accumRevs, accumPeriodMs);
            
            // Called while the lock is held, but the listener loop itself is posted to the handler
            // rather than run here.
            notifyCrankRevsData(mustLock.data);
        }
    }

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }
}
