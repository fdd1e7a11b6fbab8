/*
 * Collects device-info values (such as a serial number) from a DeviceInfo capability and passes
 * each one on straight away. It goes both to the typed Parent callback and to a local DEVICE_INFO
 * broadcast. It also keeps the last value per type so it can spot real changes; each change
 * restarts a 5-second timer on the main handler, and when it fires a single CHANGED broadcast is
 * sent for the sensor. The nested Listener builds and decodes both intents. getValue returns null
 * for every definition.
 */
package com.ralrevio.support.stdprocessors;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.connector.capabilities.DeviceInfo;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.intents.LocalIntentListener;
import com.ralrevio.support.stdworkout.StdValue;

import java.util.EnumMap;
import java.util.Map;

public class StdDeviceInfoProcessor extends StdProcessor {
    
    private static final Logger L = new Logger("StdDeviceInfoProcessor");
    
    @Override
    protected @NonNull Logger L() {
        return L;
    }
    
    /**
     * Only the listener callback touches this map, and it holds the lock while comparing and
     * replacing the previous value for a type.
     */
    private static class MustLock {
        final @NonNull Map<DeviceInfo.Type, String> deviceInfos  = new EnumMap<>(DeviceInfo.Type.class);
    }
    
    private final @NonNull MustLock ML = new MustLock();
    
    private final @NonNull DeviceInfo mCap;

    /**
     * Runs on the main thread; it holds at most one pending CHANGED post, because callbacks are
     * cleared before each new post.
     */
    private final @NonNull Handler mDelayChangedHandler = Handler.main("StdDeviceInfoProcessor");

    /**
     * Widens the base parent contract, so the owner must also accept each device-info value; the
     * constructor only accepts this subtype.
     */
    public static interface Parent extends StdProcessor.Parent {
        /**
         * Called when a sensor provides a device info response
         * @param type device info type
         * @param value device info value
         */
        void onDeviceInfo(@NonNull DeviceInfo.Type type, @NonNull String value);
    }
    
    public StdDeviceInfoProcessor(@NonNull Parent parent, @NonNull DeviceInfo cap) {
        super(parent);
        
        mCap = cap;
        mCap.addListener(new DeviceInfo.Listener() {
            
            @Override
            public void onDeviceInfo(@NonNull DeviceInfo.Type type, @NonNull String value) {
                L.i("<< DeviceInfo onDeviceInfo", type, value);

                synchronized (ML) {
                    // put returns the value it replaced, so a first report (null) or a different
                    // string counts as a change, and repeating the same value does not.
                    String previousValue = ML.deviceInfos.put(type, value);
                    
                    if (previousValue == null || !previousValue.equals(value)) {
                        // We have a change in something - so notify the delayed notifier
                    
                        mDelayChangedHandler.removeCallbacksAndMessages(null);
                        
                        L.v(">> DelayChangedHandler postDelayed in onDeviceInfo");
                        // For example, three changes 1 s apart give one CHANGED broadcast 5 s
                        // after the third, not three broadcasts.
                        mDelayChangedHandler.postDelayed(new Runnable() { 
                            
                            @Override
                            public void run() { 
                                L.v("<< DelayChangedHandler run in onDeviceInfo");
                                Listener.notifyDeviceInfoChanged(getContext(), getSensorId());
                            } 
                            
                        }, 5000);
                    }
                }
                
                // The parent and the DEVICE_INFO broadcast get every report, even unchanged ones;
                // only CHANGED is debounced.
                getParent().onDeviceInfo(type, value);
                
                Listener.notifyDeviceInfo(getContext(), getSensorId(), type, value);
            }
            
        });
        
    }
    
    /**
     * @param type device info type
     * @return most recent value for device info or null
     */
    public @Nullable String getDeviceInfo(@NonNull DeviceInfo.Type type) {
        // Reads from the capability, not from the local map, so the answer is whatever the
        // capability currently holds.
        return mCap.getDeviceInfo(type);
    }
    
    /**
     * Shortcut to getDeviceInfo(SERIAL_NUMBER)
     * @return latest serial number
     */
    public @Nullable String getSerialNumber() {
        return getDeviceInfo(DeviceInfo.Type.SERIAL_NUMBER);
    }
    
    @Override
    public @Nullable StdValue getValue(@NonNull CruxDefn defn) {
        return null;
    }

    @Override
    protected @NonNull StdDeviceInfoProcessor.Parent getParent() {
        // The cast holds because the constructor takes only a StdDeviceInfoProcessor.Parent and
        // passes it to the base class.
        return (StdDeviceInfoProcessor.Parent) super.getParent();
    }
    
    @Override
    public String toString() {
        return "StdDeviceInfoProcessor []";
    }

    
    /**
     * Receivers override either hook; the DEVICE_INFO and CHANGED actions carry the processor's
     * prefix.
     */
    public static class Listener extends LocalIntentListener {
        
        private static final @NonNull String PREFIX = "StdDeviceInfoProcessor.";
        
        private static final @NonNull String DEVICE_INFO = PREFIX + "DEVICE_INFO";
        private static final @NonNull String CHANGED = PREFIX + "CHANGED";
        
        protected void onDeviceInfo(int sensorId, @NonNull DeviceInfo.Type type, @NonNull String value){}
        protected void onDeviceInfoChanged(int sensorId){}

        @Override
        protected final void onReceive(@NonNull String action, @NonNull Intent intent) {
            // -1 marks a missing sensorId, and such intents are dropped before the action is
            // checked.
            int sensorId = intent.getIntExtra("sensorId", -1);
            if (sensorId == -1) return;
            
            switch (action) {
            case DEVICE_INFO:
                // The type travels as a Serializable extra; a missing type or value drops the
                // intent instead of calling the hook with null.
                DeviceInfo.Type type = (DeviceInfo.Type)intent.getSerializableExtra("type");
                String value = intent.getStringExtra("value");
                if (type == null || value == null) return; 
                    
                onDeviceInfo(sensorId, type, value);
                break;
                
            case CHANGED:
                onDeviceInfoChanged(sensorId);
                break;
            }
        }

        @Override
        protected final void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(DEVICE_INFO);
            filter.addAction(CHANGED);
        }
        
        private static void notifyDeviceInfo(@NonNull Context context, int sensorId, 
                @NonNull DeviceInfo.Type type, @NonNull String value) {
            Intent intent = new Intent(DEVICE_INFO); 
            intent.putExtra("sensorId", sensorId);
            intent.putExtra("type", type);
            intent.putExtra("value", value);
            sendLocalBroadcast(context, intent);
        }

        /**
         * Carries only the sensor id, so receivers must query current values themselves, for
         * example through getDeviceInfo.
         */
        private static void notifyDeviceInfoChanged(@NonNull Context context, int sensorId) {
            Intent intent = new Intent(CHANGED);
            intent.putExtra("sensorId", sensorId);
            sendLocalBroadcast(context, intent);
        }
        
    }


}
