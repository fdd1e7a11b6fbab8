/*
 * Keeps one HardwareConnector whose lifetime follows the manager's start and stop callbacks, and
 * turns its discovery, hardware-state and sensor-connection events into local broadcasts. onStart
 * creates the connector under the ML lock, and onStop shuts it down and clears it. Every query or
 * command in between takes the same lock, checks for null, and otherwise delegates to the
 * connector. The anonymous listener fields receive the connector's callbacks and forward them
 * through the private static notify methods of the nested Listener, which packs them into intents.
 * Subscribers subclass Listener and override the hooks that its onReceive dispatches to, while
 * get() hands out one cached instance fetched from StdApp.
 */
package com.ralrevio.support.managers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.connector.HardwareConnector;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;
import com.ralrevio.support.intents.LocalIntentListener;

import java.util.ArrayList;
import java.util.Collection;

import javax.annotation.OverridingMethodsMustInvokeSuper;

public class HardwareConnectorManager extends StdManager {
    
    @NonNull
    private final static Logger L = new Logger("HardwareConnectorManager");
    
    /**
     * ML is the lock for the connector reference: each read and write of hardwareConnector happens
     * inside synchronized (ML), so no call delegates to a connector while onStop is shutting it
     * down and clearing it.
     */
    @NonNull
    private final MustLock ML = new MustLock();
    
    /**
     * One shared discovery listener is passed to every startDiscovery, stopDiscovery and
     * isDiscovering call that takes no listener argument, so the connector sees this manager as a
     * single discovery client. Each callback becomes a broadcast that carries only the device id.
     */
    @NonNull
    private final DiscoveryListener mDiscoveryListener = new DiscoveryListener() {

        @Override
        public void onDeviceDiscovered(@NonNull ConnectionParams params) {
            Listener.notifyDeviceDiscovered(getContext(), params.getId());
        }
        
        @Override
        public void onDiscoveredDeviceLost(@NonNull ConnectionParams params) {
            L.w("onDiscoveredDeviceLost", params);
            Listener.notifyDiscoveredDeviceLost(getContext(), params.getId());
        }
        
        @Override
        public void onDiscoveredDeviceRssiChanged(@NonNull ConnectionParams params, int rssi) {
            // The rssi value is not forwarded; receivers only learn which device changed and must
            // read fresh data through getDiscoveredConnectionParams.
            Listener.notifyDiscoveredDeviceRssiChanged(getContext(), params.getId());
        }
        
        @Override
        public String toString() {
            return "HardwareConnectorManager";
        }
    };
    
    /**
     * Holder for state that may only be read or written while holding the monitor of the holder
     * itself.
     */
    private static class MustLock {
        @Nullable
        HardwareConnector hardwareConnector;
    }
    
    public HardwareConnectorManager(@NonNull Context context) {
        super(context);

    }

    
    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStart() {
        L.i("onStart");
        synchronized (ML) {
            // A connector left over from an earlier start without a matching stop is shut down
            // before it is replaced, so two connectors never run side by side.
            if (ML.hardwareConnector != null) {
                Logger.assert_("Unexpected HardwareConnector");
                ML.hardwareConnector.shutdown();
            }
            
            // The new connector reports firmware and hardware-state callbacks to
            // mHardwareConnectorListener, which rebroadcasts them.
            ML.hardwareConnector = new HardwareConnector(getContext(), mHardwareConnectorListener);
        }
    }
    
    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStop() {
        L.i("onStop");
        synchronized (ML) {
            // Stopping without a live connector is only reported through assert_; nothing else
            // happens.
            if (ML.hardwareConnector == null) {
                Logger.assert_("No HardwareConnector");
            } else {
                ML.hardwareConnector.shutdown();
                // Clearing the reference sends every later method down its null branch until the
                // next onStart.
                ML.hardwareConnector = null;
            }
        }
    }
    
    // 
    // Convenience methods
    // 
    
    public boolean isInitialized() {
        synchronized (ML) {
            // Returns false quietly instead of asserting, so this can be polled before onStart or
            // after onStop.
            if (ML.hardwareConnector == null) return false;
            return ML.hardwareConnector.isInitialized();
        }
    }
    
    public boolean isDiscovering(@NonNull HardwareConnectorTypes.NetworkType networkType) {
        synchronized (ML) {
            if (ML.hardwareConnector == null) {
                Logger.assert_("No HardwareConnector");
                return false;
            }
            // Only discovery started through mDiscoveryListener counts here; discovery started by
            // another listener is checked with the two-argument overload.
            return ML.hardwareConnector.isDiscovering(mDiscoveryListener, networkType);
        }
    }
    
    public boolean isDiscovering() {
        synchronized (ML) {
            if (ML.hardwareConnector == null) {
                Logger.assert_("No HardwareConnector");
                return false;
            }
            return ML.hardwareConnector.isDiscovering(mDiscoveryListener);
        }
    }
    
    public boolean isDiscovering(@NonNull DiscoveryListener discoveryListener, @NonNull HardwareConnectorTypes.NetworkType networkType) {
        synchronized (ML) {
            if (ML.hardwareConnector == null) {
                Logger.assert_("No HardwareConnector");
                return false;
            }
            return ML.hardwareConnector.isDiscovering(discoveryListener, networkType);
        }
    }
    
    @NonNull 
    public HardwareConnectorEnums.HardwareConnectorState getHardwareConnectorState(@NonNull HardwareConnectorTypes.NetworkType networkType) {
        synchronized (ML) {
            if (ML.hardwareConnector == null) {
                Logger.assert_("No HardwareConnector");
                // With no connector, HARDWARE_NOT_ENABLED is returned, so callers treat a stopped
                // manager like disabled hardware.
                return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_NOT_ENABLED;
            }
            return ML.hardwareConnector.getHardwareConnectorState(networkType);
        }
    }
    
    public void stopDiscovery() {
        L.i("stopDiscovery");
        synchronized (ML) {
            // Unlike the other methods, a missing connector is logged at info level rather than
            // asserted, so this can be called freely during teardown.
            if (ML.hardwareConnector == null) {
                L.i("stopDiscovery no hardwareConnector");
                return;
            }

            ML.hardwareConnector.stopDiscovery(mDiscoveryListener);
        }

    }

    @NonNull
    public Collection<ConnectionParams> getDiscoveredConnectionParams() {
        synchronized (ML) {
            if (ML.hardwareConnector == null) {
                Logger.assert_("No HardwareConnector");
                return new ArrayList<>();
            }
            return ML.hardwareConnector.getDiscoveredConnectionParams();
        }
    }

    @Nullable
    public ConnectionParams getDiscoveredConnectionParams(String deviceId) {
        // The lock is taken and released inside this call, so the loop below runs outside ML.
        Collection<ConnectionParams> discoveredParams = getDiscoveredConnectionParams();
        for (ConnectionParams connectionParams : discoveredParams) {
            // A null deviceId matches nothing, because equals(null) is false, and the method then
            // returns null.
            if (connectionParams.getId().equals(deviceId)) {
                return connectionParams;
            }
        }
        return null;
    }
    
    // Discovery
    
    @NonNull
    public DiscoveryResult startDiscovery() {
        L.i("startDiscovery");
        synchronized (ML) {
            if (ML.hardwareConnector == null) {
                Logger.assert_("No HardwareConnector");
                // Without a connector a new default DiscoveryResult is returned, keeping the
                // @NonNull contract instead of returning null.
                return new DiscoveryResult();
            }
            
            return ML.hardwareConnector.startDiscovery(mDiscoveryListener);
        }
    }
    
    @NonNull
    public DiscoveryResult startDiscovery(@NonNull HardwareConnectorTypes.NetworkType... networkTypes) {
        // The varargs array is logged through ToString.obj because an array's own toString shows
        // no elements.
        L.i("startDiscovery", ToString.obj(networkTypes));
        synchronized (ML) {
            if (ML.hardwareConnector == null) {
                Logger.assert_("No HardwareConnector");
                return new DiscoveryResult();
            }

            return ML.hardwareConnector.startDiscovery(mDiscoveryListener, networkTypes);
        }
    }
    
    public void stopDiscovery(@NonNull HardwareConnectorTypes.NetworkType networkType) {
        L.i("stopDiscovery", networkType);
        synchronized (ML) {
            if (ML.hardwareConnector == null) {
                Logger.assert_("No HardwareConnector");
                return;
            }

            // Stops only the given network type for mDiscoveryListener; stopDiscovery() with no
            // argument stops that listener's discovery as a whole.
            ML.hardwareConnector.stopDiscovery(mDiscoveryListener, networkType);
        }
    }

    // SensorConnection
    
    @Nullable
    public SensorConnection getSensorConnection(@NonNull String sensorConnectionId) {
        synchronized (ML) {
            if (ML.hardwareConnector == null) {
                Logger.assert_("No HardwareConnector");
                return null;
            }

            // Looks up by connection id, the same string that the Listener broadcasts carry from
            // sensorConnection.getId().
            return ML.hardwareConnector.getSensorConnection(sensorConnectionId);
        }
    }
    
    @Nullable
    public SensorConnection getSensorConnection(@NonNull ConnectionParams params) {
        synchronized (ML) {
            if (ML.hardwareConnector == null) {
                Logger.assert_("No HardwareConnector");
                return null;
            }
            
            return ML.hardwareConnector.getSensorConnection(params);
        }
    }

    @Nullable
    public com.ralrevio.connector.HardwareConnector getHardwareConnector() {
        synchronized (ML) {
            // The lock guards only this read; once returned, the reference is outside ML, and
            // onStop may shut that connector down.
            return ML.hardwareConnector;
        }
    }

    @NonNull
    public SensorConnection requestSensorConnection(@NonNull ConnectionParams params) {
        L.i("requestSensorConnection", params);
        synchronized (ML) {
            if (ML.hardwareConnector == null) {
                Logger.assert_("No HardwareConnector");
                // Unlike the lookups, this throws IllegalStateException when there is no
                // connector, since its @NonNull SensorConnection return has no empty value to give
                // back.
                throw new IllegalStateException();
            }
            
            // Connections requested here report capability, error and state callbacks to
            // mSensorConnectionListener.
            return ML.hardwareConnector.requestSensorConnection(params, mSensorConnectionListener);
        }
    }
    
    public boolean disconnectSensor(@NonNull ConnectionParams params) {
        L.i("disconnectSensor", params);
        // getSensorConnection takes and releases ML itself, so disconnect() runs outside the lock.
        // False means no matching connection, including the case where no connector exists.
        SensorConnection sensorConnection = getSensorConnection(params);
        if (sensorConnection != null) {
            sensorConnection.disconnect();
            return true;
        } else {
            L.w("disconnectSensor not found", params);
            return false;
        }
    }

    public void disconnectAllSensors() {
        L.i("disconnectAllSensors");
        synchronized (ML) {
            if (ML.hardwareConnector == null) {
                Logger.assert_("No HardwareConnector");
                return;
            }

            ML.hardwareConnector.disconnectAllSensors();
        }
    }

    @NonNull
    public Collection<SensorConnection> getSensorConnections() {
        synchronized (ML) {
            if (ML.hardwareConnector == null) {
                Logger.assert_("No HardwareConnector");
                return new ArrayList<>();
            }

            return ML.hardwareConnector.getSensorConnections();
        }
    }

    // mHardwareConnectorListener
    
    @NonNull
    private final HardwareConnector.Listener mHardwareConnectorListener = new com.ralrevio.connector.HardwareConnector.Listener() {
        
        @Override
        public void onFirmwareUpdateRequired(@NonNull SensorConnection sensorConnection, 
                                             @NonNull String currentFirmwareVersion, @NonNull String requiredFirmwareVersion) {
            L.i("<< HardwareConnector onFirmwareUpdateRequired", sensorConnection, currentFirmwareVersion, requiredFirmwareVersion);
            // Argument order here fixes the indexes that onReceive reads: id at 0, current version
            // at 1, required version at 2.
            Listener.notifyFirmwareUpgradeRequired(getContext(), 
                                                   sensorConnection.getId(), currentFirmwareVersion,  requiredFirmwareVersion);
        }
        
        @Override
        public void onHardwareConnectorStateChanged(@NonNull final HardwareConnectorTypes.NetworkType networkType, 
                                                    @NonNull final HardwareConnectorEnums.HardwareConnectorState hardwareConnectorState) {
            L.i("<< HardwareConnector onHardwareConnectorStateChanged", networkType, hardwareConnectorState);
            Listener.notifyHardwareConnectorStateChanged(getContext(), networkType, hardwareConnectorState);
        }
    };
    
    // mSensorConnectionListener
    
    private final SensorConnection.Listener mSensorConnectionListener = new SensorConnection.Listener() {
        
        @Override
        public void onNewCapabilityDetected(@NonNull SensorConnection sensorConnection, @NonNull Capability.CapabilityType capabilityType) {
            L.v("<< SensorConnection onNewCapabilityDetected", sensorConnection, capabilityType);
            Listener.notifyNewCapabilityDetected(getContext(), sensorConnection.getId(), capabilityType);
        }
        
        @Override
        public void onSensorConnectionError(@NonNull SensorConnection sensorConnection, @NonNull HardwareConnectorEnums.SensorConnectionError errorType) {
            // Errors are only logged; no broadcast is sent, so Listener subclasses never hear
            // about them.
            L.w("<< SensorConnection onSensorConnectionError", sensorConnection, errorType);
        }
        
        @Override
        public void onSensorConnectionStateChanged(@NonNull SensorConnection sensorConnection, @NonNull HardwareConnectorEnums.SensorConnectionState newState) {
            L.i("<< SensorConnection onSensorConnectionStateChanged", sensorConnection, newState);
            Listener.notifySensorConnectionStateChanged(getContext(), sensorConnection.getId(), newState);
        }
        
    };

    /**
     * Cached singleton holding a manager that keeps a Context, which is why the static-field lint
     * warning is suppressed.
     */
    @SuppressLint("StaticFieldLeak") 
    private static HardwareConnectorManager sInstance;
    
    @NonNull
    public synchronized static HardwareConnectorManager get() {
        if (sInstance == null)
            sInstance = StdApp.getManager(HardwareConnectorManager.class);
        return sInstance;
    }
    
    /**
     * Receiver side of the local broadcasts: onReceive and populateFilter are final and each hook
     * has an empty body, so subclasses override only the events they need.
     */
    public static class Listener extends LocalIntentListener {
        
        /**
         * Every action name starts with this prefix, keeping them apart from actions of other
         * listeners.
         */
        private final static String PREFIX = "HardwareConnectorManager.";
        
        private final static String DEVICE_DISCOVERED = PREFIX + "DEVICE_DISCOVERED";
        private final static String DISCOVERED_DEVICE_RSSI_CHANGED = PREFIX + "DISCOVERED_DEVICE_RSSI_CHANGED";
        private final static String DISCOVERED_DEVICE_LOST = PREFIX + "DISCOVERED_DEVICE_LOST";
        
        private final static String FIRMWARE_UPGRADE_REQUIRED = PREFIX + "FIRMWARE_UPGRADE_REQUIRED";
        
        private final static String SENSOR_STATE_CHANGED = PREFIX + "SENSOR_STATE_CHANGED";
        private final static String NEW_CAPABILITY = PREFIX + "NEW_CAPABILITY";

        private final static String HARDWARE_STATE_CHANGED = PREFIX + "HARDWARE_STATE_CHANGED";
        
        @Override
        protected final void onReceive(@NonNull String action, @NonNull Intent intent) {
            // Id-only events travel through notifyString and come back through extractStrings,
            // while events carrying enums use named Serializable extras. Each extra key below must
            // match the key used by the matching notify method.
            switch (action) {
                case DEVICE_DISCOVERED:
                    // Index 0 is the single device id that notifyDeviceDiscovered passed to
                    // notifyString.
                    onDeviceDiscovered(extractStrings(intent)[0]);
                    break;
                case DISCOVERED_DEVICE_RSSI_CHANGED:
                    onDiscoveredDeviceRssiChanged(extractStrings(intent)[0]);
                    break;
                case DISCOVERED_DEVICE_LOST:
                    onDiscoveredDeviceLost(extractStrings(intent)[0]);
                    break;
                case FIRMWARE_UPGRADE_REQUIRED:
                    // The index order here must match the argument order passed to notifyString in
                    // notifyFirmwareUpgradeRequired: sensor connection id, current version, required
                    // version.
                    String[] values = extractStrings(intent);
                    onFirmwareUpgradeRequired(values[0], values[1], values[2]);
                    break;
                case SENSOR_STATE_CHANGED:
                    // The "sensorConnectionId" and "state" keys must match
                    // notifySensorConnectionStateChanged; the enum comes back as a Serializable
                    // and is cast to its type.
                    onSensorConnectionStateChanged(intent.getStringExtra("sensorConnectionId"),
                                                   (HardwareConnectorEnums.SensorConnectionState) intent.getSerializableExtra("state"));
                    break;
                case NEW_CAPABILITY:
                    onNewCapabilityDetected(intent.getStringExtra("sensorConnectionId"),
                                            (Capability.CapabilityType) intent.getSerializableExtra("capabilityType"));
                    break;
                case HARDWARE_STATE_CHANGED:
                    // Example: a state change is sent with action HARDWARE_STATE_CHANGED and
                    // extras "networkType" and "hardwareState", which land here and reach
                    // onHardwareConnectorStateChanged.
                    onHardwareConnectorStateChanged((HardwareConnectorTypes.NetworkType) intent.getSerializableExtra("networkType"), 
                                                    (HardwareConnectorEnums.HardwareConnectorState) intent.getSerializableExtra("hardwareState"));
                    break;
                // Any other action is ignored, though populateFilter registers only the seven
                // handled above.
                default:
                    break;
            }
            
        }
        
        @Override
        protected final void populateFilter(@NonNull IntentFilter filter) {
            // Each action decoded in onReceive is registered here, so a new action needs a case in
            // both methods.
            filter.addAction(DEVICE_DISCOVERED);
            filter.addAction(DISCOVERED_DEVICE_LOST);
            filter.addAction(DISCOVERED_DEVICE_RSSI_CHANGED);
            filter.addAction(FIRMWARE_UPGRADE_REQUIRED);
            filter.addAction(SENSOR_STATE_CHANGED);
            filter.addAction(NEW_CAPABILITY);
            filter.addAction(HARDWARE_STATE_CHANGED);
        }
        
        /**
         * The notify methods are private, so inside this file only the manager's listener fields
         * send these broadcasts.
         */
        private static void notifyDeviceDiscovered(@NonNull Context context, @NonNull String deviceId) {
            notifyString(context, DEVICE_DISCOVERED, deviceId);
        }
        
        private static void notifyDiscoveredDeviceLost(@NonNull Context context, String deviceId) {
            notifyString(context, DISCOVERED_DEVICE_LOST, deviceId);
        }
        
        private static void notifyDiscoveredDeviceRssiChanged(@NonNull Context context, String deviceId) {
            notifyString(context, DISCOVERED_DEVICE_RSSI_CHANGED, deviceId);
        }

        private static void notifyFirmwareUpgradeRequired(@NonNull Context context, String sensorConnectionId, String currentFirmwareVersion, String requiredFirmwareVersion) {
            notifyString(context, FIRMWARE_UPGRADE_REQUIRED, sensorConnectionId, currentFirmwareVersion, requiredFirmwareVersion);
        }

        private static void notifyHardwareConnectorStateChanged(@NonNull Context context, HardwareConnectorTypes.NetworkType networkType, HardwareConnectorEnums.HardwareConnectorState state) {
            // The enum values go in as Serializable extras under the keys that onReceive reads
            // back.
            Intent intent = new Intent(HARDWARE_STATE_CHANGED);
            intent.putExtra("networkType", networkType);
            intent.putExtra("hardwareState", state);
            sendLocalBroadcast(context, intent);
        }
        
        private static void notifyNewCapabilityDetected(@NonNull Context context, String sensorConnectionId, Capability.CapabilityType capabilityType) {
            Intent intent = new Intent(NEW_CAPABILITY);
            intent.putExtra("sensorConnectionId", sensorConnectionId);
            intent.putExtra("capabilityType", capabilityType);
            sendLocalBroadcast(context, intent);
        }
        
        private static void notifySensorConnectionStateChanged(@NonNull Context context, String sensorConnectionId, HardwareConnectorEnums.SensorConnectionState state) {
            Intent intent = new Intent(SENSOR_STATE_CHANGED);
            intent.putExtra("sensorConnectionId", sensorConnectionId);
            intent.putExtra("state", state);
            sendLocalBroadcast(context, intent);
        }
        
        protected void onDeviceDiscovered(@NonNull String deviceId){}
        
        protected void onDiscoveredDeviceRssiChanged(@NonNull String deviceId) {}

        protected void onDiscoveredDeviceLost(@NonNull String deviceId) {}

        protected void onFirmwareUpgradeRequired(@NonNull String sensorConnectionId, @NonNull String currentFirmwareVersion, @NonNull String requiredFirmwareVersion) {}
        
        protected void onHardwareConnectorStateChanged(@NonNull HardwareConnectorTypes.NetworkType networkType, 
                                                       @NonNull HardwareConnectorEnums.HardwareConnectorState state) {}
        
        protected void onNewCapabilityDetected(@NonNull String sensorConnectionId, @NonNull Capability.CapabilityType capabilityType){}
        
        /**
         * Despite the parameter name, this receives the sensor connection id from the
         * "sensorConnectionId" extra.
         */
        protected void onSensorConnectionStateChanged(String addressStr, HardwareConnectorEnums.SensorConnectionState sensorConnectionState) {}
        
    }

}
