/*
 * Turns temperature readings from incoming packets into throttled temperature capability data and
 * passes it to listeners. processPacket takes the reading out of DWE_Packet packets and hands it
 * to onTempChanged. Under the ML lock, onTempChanged replaces the stored snapshot at most once
 * every 5000 ms. Only when a snapshot is replaced does it register the temperature capability and
 * notify listeners, and it does both outside the lock. getTemperatureData returns the latest
 * stored snapshot, or null before any reading has been accepted.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.Temperature;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.TemperatureCapability;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dwe.DWE_Packet;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class TempHelper extends CharacteristicHelper implements TemperatureCapability {
    
    private static final String TAG = "TempHelper";
    
    /**
     * Copy-on-write set, so notifyTemperatureData can iterate while listeners are added or removed
     * from other threads; adding the same listener twice keeps one entry.
     */
    final Set<Listener> mListeners = new CopyOnWriteArraySet<Listener>();
    
    /**
     * Holds the state that may only be read or written while synchronized on the ML instance.
     */
    private static class MustLock {
        
        TemperatureCapability.Data data;
        
    }
    
    private final MustLock ML = new MustLock();
    
    public TempHelper(@NonNull Observer observer) {
        super(observer);
    }
    
    @Override
    public void addListener(@NonNull Listener listener) {
        mListeners.add(listener);
    }
    
    @Override
    public TemperatureCapability.Data getTemperatureData() {
        synchronized (ML) {
            return ML.data;
        }
    }
    
    public void onTempChanged(double temperatureDegC, long timeNs) {
        final TemperatureCapabilityData data;
        
        synchronized(ML) {
            long now = TimeInstant.nowMs();
            // A reading is accepted when nothing is stored yet or the stored one is at least 5000
            // ms old. For example, with data stored at 10000 ms, a reading at 13000 ms is dropped
            // silently and one at 15000 ms replaces it. The snapshot gets a wall-clock ms stamp,
            // and timeNs is kept as the caller gave it.
            boolean updateData = ML.data == null || now - ML.data. getTimeMs() >= 5000;
            
            if (updateData) {
                data = new TemperatureCapabilityData(now, Temperature.fromDegreesCelcius(temperatureDegC), timeNs);
                ML.data = data;
            } else {
                data = null;
            }
        }
        
        // Registration and listener callbacks happen after the lock is released, so listener code
        // never runs while ML is held; registerCapability is called again on every accepted
        // reading, not just the first.
        if (data != null) {
            registerCapability(Capability.CapabilityType.TemperatureCapability);
            notifyTemperatureData(data); 
        }
    }
    
    @Override
    public void processPacket(@NonNull Packet packet) {
        Packet.Type type = packet.getType();

        switch(type) {
        case DWE_Packet:
            DWE_Packet tempPacket = (DWE_Packet) packet;
            
            Double temperatureDegC = tempPacket.getTemperatureDegC();
            
            // A packet without a temperature value is ignored; accepted readings are stamped here
            // with System.nanoTime().
            if (temperatureDegC != null)
                onTempChanged(temperatureDegC, System.nanoTime());
            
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
    
    //
    // Listener
    //
    
    private void notifyTemperatureData(@NonNull TemperatureCapability.Data data) {
        Log.v(TAG, "notifyTemperatureData", data);
        
        for(Listener listener : mListeners) {
            listener.onTemperatureData(data);
        }
    }
    
    /**
     * Immutable snapshot handed to listeners and returned by getTemperatureData; toString shows
     * only the temperature.
     */
    private static class TemperatureCapabilityData extends CapabilityData implements TemperatureCapability.Data {
        
        @NonNull
        private final Temperature temperature;
        
        private final long timeNs;
        
        public TemperatureCapabilityData(long timeMs, @NonNull Temperature temperature, long timeNs) {
            super(timeMs);
            this.temperature = temperature;
            this.timeNs = timeNs;
        }
        
        @Override
        @NonNull
        public Temperature getTemperature() {
            return temperature;
        }
        
        @Override
        public long getTimeNs() {
            return timeNs;
        }
        
        // 
        // Object
        //
        
        @Override
        public String toString() {
            return "TemperatureCapabilityData [" + temperature + "]";
        }
    }
}
