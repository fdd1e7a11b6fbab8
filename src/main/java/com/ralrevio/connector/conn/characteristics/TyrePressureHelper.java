/*
 * Stores and broadcasts tyre pressure data taken from incoming main tyre-pressure packets.
 * processPacket keeps the packet object itself as the latest data under the ML lock. It then
 * registers the tyre pressure capability and notifies each listener outside the lock.
 * getTyrePressureData returns that packet, or null until one has been accepted. There is no
 * throttling: every valid packet replaces the data and triggers a notification.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Log;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.TyrePressure;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.tyrepressure.ANTTyrePressureMainPacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class TyrePressureHelper extends CharacteristicHelper implements TyrePressure {
    
    @NonNull
    private static final String TAG = "TyrePressureHelper";
    
    private static class MustLock {
        
        TyrePressure.Data data;
        
    }
    
    @NonNull
    private final MustLock ML = new MustLock();
    
    /**
     * Copy-on-write so the notify loop can iterate while listeners are added or removed.
     */
    @NonNull
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<Listener>();
    
    public TyrePressureHelper(@NonNull Observer observer) {
        super(observer);
    }
    
    //
    // TyrePressure
    //
    @Override
    public void addListener(@NonNull Listener listener) {
        mListeners.add(listener);
    }
    
    @Override
    @Nullable
    public TyrePressure.Data getTyrePressureData() {
        synchronized (ML) {
            return ML.data;
        }
    }
    
    @Override
    public void processPacket(@NonNull Packet packet) {
        Packet.Type type = packet.getType();

        switch(type) {
        case ANTTyrePressureMainPacket:
            ANTTyrePressureMainPacket mainPacket = (ANTTyrePressureMainPacket) packet;
            
            // Negative pressure counts as invalid: it is logged, the previous data stays in place
            // and no listener is called; a pressure of exactly zero is accepted.
            if (mainPacket.getPressure() >= 0.0d) {
                synchronized (ML) {
                    ML.data = mainPacket;
                }
                registerCapability(Capability.CapabilityType.TyrePressure);
                notifyTyrePressureData(mainPacket);  
            } else {
                Log.w(TAG, "processPacket invalid pressure");
            }
            break;
        }
    }
    
    @Override
    public void removeListener(@NonNull Listener listener) {
        mListeners.remove(listener);
    }
    
    @Override
    protected void clearListeners() {
        mListeners.clear();
    }
    
    private void notifyTyrePressureData(@NonNull TyrePressure.Data data) {
        Log.v(TAG, "notifyTyrePressureData", data);
        
        for(Listener listener : mListeners) {
            listener.onTyrePressureData(data);
        }
    }


}
