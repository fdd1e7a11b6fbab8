/*
 * Declares the sensor capability. Send methods request manager status, sensor status, discovery,
 * pairing and forgetting, and results arrive as Listener callbacks. BSensorManagerStatus,
 * BSensorStatus and the two id interfaces are read-only views, and getSensorManagerStatus and
 * getSensorStatus may return null. BPairResult maps numeric codes through a SparseArray that is
 * checked for duplicates when the class loads.
 */
package com.ralrevio.connector.capabilities.bolt;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;

import java.util.List;
import java.util.Map;

public interface BoltSensor extends Capability {

    //
    // BoltSensor.Listener
    //

    interface Listener {

        void onSensorManagerStatus(@NonNull BSensorManagerStatus bSensorManagerStatus);

        void onSensorStatus(@NonNull BSensorStatus bSensorStatus);
        
        void onSensorStatusRemoved(@NonNull BSensorStatus bSensorStatus);

        void onStartDiscoveryRsp(@NonNull DiscoveryResult result);

        void onStopDiscoveryRsp();

        void onPairSensorRsp(int sensorId, @NonNull BPairResult result);

        /**
         * Forgetting reports through the same BPairResult as pairing, so NOT_FOUND and OK mean the
         * same for both.
         */
        void onForgetSensorRsp(int sensorId, @NonNull BoltSensor.BPairResult result);

    }

    //
    // BoltSensor.BSensorManagerStatus
    //

    interface BSensorManagerStatus {

        @NonNull
        HardwareConnectorEnums.HardwareConnectorState getAntState();


        @NonNull
        HardwareConnectorEnums.HardwareConnectorState getBtleState();


        boolean isAntDiscovering();

        boolean isBtleDiscovering();

    }

    //
    // BoltSensor.BSensorStatus
    //

    interface BSensorStatus {

        int getSensorId();

        /**
         * Returned as lists, so one sensor may report several BTLE identities and several ANT
         * identities.
         */
        @NonNull
        List<BBTLESensorId> getBBTLESensorIds();

        @NonNull
        List<BANTSensorId> getBANTSensorIds();

        @NonNull
        ProductType getProductType();

        @NonNull
        String getSerialNumber();

        @NonNull
        String getHardwareVersion();

        @NonNull
        String getFirmwareVersion();


        boolean isAvailable();


        int getRssi();

        boolean isPaired();


        @NonNull
        HardwareConnectorEnums.SensorConnectionState getConnectionState();

    }

    //
    // BoltSensor.BBTLESensorId
    //

    interface BBTLESensorId {

        @NonNull
        String getAdvertisingName();


        @NonNull
        String getMachAddress();

    }

    //
    // BoltSensor.BANTSensorId
    //

    interface BANTSensorId {

        @NonNull
        ANTSensorType getANTSensorType();

        int getDeviceNumber();

    }

    //
    // enums
    //

    enum BPairResult {

        /**
         * Codes do not follow declaration order, so look values up with fromCode, not ordinal().
         */
        NOT_FOUND(1),

        OK(0),

        ;

        @NonNull
        public static final BPairResult[] VALUES = values();

        @NonNull
        private static SparseArray<BPairResult> CODE_LOOKUP = new SparseArray<>();

        static {
            // A duplicate code throws AssertionError during class initialization. The block relies
            // on VALUES and CODE_LOOKUP being declared above it, since static initializers run in
            // textual order.
            for (final BPairResult value : VALUES) {
                if (CODE_LOOKUP.indexOfKey(value.code) >= 0) {
                    throw new AssertionError("Non unique code");
                }
                CODE_LOOKUP.put(value.code, value);
            }
        }

        private final int code;

        BPairResult(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        @Nullable
        public static BPairResult fromCode(int code) {
            // Returns null for any code without a constant, for example 2.
            return CODE_LOOKUP.get(code);
        }

    }


    //
    // API
    //

    void addListener(@NonNull Listener listener);


    @Nullable
    BSensorManagerStatus getSensorManagerStatus();


    /**
     * May return null, so callers must check the result before reading it.
     */
    @Nullable
    BSensorStatus getSensorStatus(int sensorId);


    @NonNull
    Map<Integer, BSensorStatus> getSensors();

    boolean sendGetAllSensorStatus();

    //
    // BSensorManagerStatus
    //

    boolean sendGetSensorManagerStatus();

    //
    // BSensorStatus
    //

    boolean sendPairSensor(int sensorId);

    boolean sendForgetSensor(int sensorId);

    //
    // Discovery
    //

    boolean sendStartDiscovery();


    boolean sendStopDiscovery();


    void removeListener(@NonNull Listener listener);

}
