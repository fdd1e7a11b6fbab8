/*
 * Answers requests written to the sensor characteristic and pushes sensor and sensor-manager state
 * back to the peer as notifications. Writes always return null, so every reply, including errors,
 * goes out through sendNotif. The first byte of each write is decoded as an opcode and dispatched:
 * discovery and pairing actions are posted to the main-looper handler, while status requests are
 * answered on the calling thread. Listeners registered in start and released in stop turn sensor,
 * pairing, discovery and device-info events into the same status notifications. Sensor status
 * replies draw a one-byte response id from a counter shared under a lock and may be split to fit
 * the maximum packet size.
 */
package com.ralrevio.bolt.service.btle;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.bolt.service.sensor.BDiscoveryWakeLocks;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.DeviceInfo;
import com.ralrevio.connector.capabilities.bolt.BoltSensor;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ConnectionParamsSet;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.sensors.BANTSensorIdImplem;
import com.ralrevio.connector.packets.bolt.sensors.BBTLESensorIdImplem;
import com.ralrevio.connector.packets.bolt.sensors.BPairSensorPacket;
import com.ralrevio.connector.packets.bolt.sensors.BSensorManagerStatusPacket;
import com.ralrevio.connector.packets.bolt.sensors.BSensorPacket;
import com.ralrevio.connector.packets.bolt.sensors.BSensorStatusImplem;
import com.ralrevio.connector.packets.bolt.sensors.BSensorStatusPacket;
import com.ralrevio.connector.packets.bolt.sensors.BStartDiscoveryPacket;
import com.ralrevio.connector.packets.bolt.sensors.BStopDiscoveryPacket;
import com.ralrevio.support.app.Hockey;
import com.ralrevio.support.managers.HardwareConnectorManager;
import com.ralrevio.support.stdprocessors.StdDeviceInfoProcessor;
import com.ralrevio.support.stdsensors.StdDiscoveryManager;
import com.ralrevio.support.stdsensors.StdSensor;
import com.ralrevio.support.stdsensors.StdSensorManager;
import com.ralrevio.support.stdsensors.StdSensorProfileManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles sensor requests written to the BOLT_SENSOR characteristic and notifies sensor and discovery changes.
 */
public class BSensorCharacteristic extends BCharacteristic {

    /**
     * Holds the sensor status response counter; its instance also serves as the monitor that
     * nextStatusRspId synchronizes on.
     */
    private static class MustLock {
        /**
         * Incremented before use, so the first response id handed out is 1.
         */
        int statusRspId = 0;
    }

    @NonNull
    private static final Logger logger = new Logger("BSensorCharacteristic");

    /**
     * A discovery start or stop sends a full sensor-manager status, covering both BTLE and ANT,
     * not only the flag that changed.
     */
    @NonNull
    private final StdDiscoveryManager.Listener mStdDiscoveryManagerListener = new StdDiscoveryManager.Listener() {

        @Override
        protected void onDiscoveryStateChanged(boolean discovering) {
            logger.i("<< StdDiscoveryManager onDiscoveryStateChanged isDiscovering=" + discovering);
            sendNotif_Status();
        }
    };

    @NonNull
    private final MustLock lock = new MustLock();

    /**
     * Only hardware and firmware revision changes produce a notification; other info types, such
     * as the serial number that the status also carries, send nothing here.
     */
    @NonNull
    private final StdDeviceInfoProcessor.Listener mStdDeviceInfoProcessorListener = new StdDeviceInfoProcessor.Listener() {
        @Override
        protected void onDeviceInfo(int sensorId, @NonNull DeviceInfo.Type type, @NonNull String info) {
            switch (type) {
                case HARDWARE_REVISION:
                case FIRMWARE_REVISION:
                    logger.i("<< StdDeviceInfoProcessor onDeviceInfo", type, info);
                    sendNotif_Sensor(sensorId, type + " changed");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Pair and unpair events from the profile manager become sensor status notifications, so a
     * pair request from the peer can also lead to one of these.
     */
    @NonNull
    private final StdSensorProfileManager.Listener mStdSensorManagerListener = new StdSensorProfileManager.Listener() {
        @Override
        protected void onSensorPaired(int sensorId, String intentTag) {
            logger.i("<< StdSensor onSensorPaired", sensorId);
            sendNotif_Sensor(sensorId, "onSensorPaired");
        }

        @Override
        protected void onSensorUnpaired(int sensorId, String intentTag) {
            logger.i("<< StdSensor onSensorUnpaired", sensorId);
            sendNotif_Sensor(sensorId, "onSensorUnpaired");
        }
    };

    /**
     * Availability, connection-state and merge events each resend the full status of the affected
     * sensor, looked up again by id.
     */
    @NonNull
    private final StdSensor.Listener mStdSensorListener = new StdSensor.Listener() {
        @Override
        protected void onAvailabilityChanged(int sensorId, boolean isAvailable) {
            logger.i("<< StdSensor onAvailabilityChanged", sensorId);
            sendNotif_Sensor(sensorId, "onAvailabilityChanged");
        }

        @Override
        protected void onConnectionStateChanged(int sensorId, @NonNull HardwareConnectorEnums.SensorConnectionState sensorConnectionState) {
            logger.i("<< StdSensor onSensorConnectionStateChanged", sensorId);
            sendNotif_Sensor(sensorId, "onSensorConnectionStateChanged");
        }

        @Override
        protected void onMerged(int sensorId) {
            logger.i("<< StdSensor onMerged", sensorId);
            sendNotif_Sensor(sensorId, "onMerged");
        }
    };

    /**
     * Pairing and discovery requests are posted here so they run on the main thread, not on the
     * thread that delivered the write request.
     */
    @NonNull
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public BSensorCharacteristic(@NonNull Parent parent) {
        super(parent, BTLECharacteristic.Type.BOLT_SENSOR);
    }

    @Nullable
    @Override
    public byte[] onCharacteristicWriteRequest(@NonNull byte[] value) {
        // An empty write has no opcode byte to read, so it is logged and gets no notification at
        // all.
        if (value.length == 0) {
            logger.e("<< onCharacteristicWriteRequest empty request - no data");
            return null;
        }

        Decoder decoder = new Decoder(value);
        // Only the first byte is consumed here; the decoder keeps its position, so PAIR_FORGET
        // decodes its arguments from the bytes that follow.
        int packetCode = decoder.uint8();
        BSensorPacket.OpCode opCode = BSensorPacket.OpCode.fromCode(packetCode);

        // An unrecognized code is echoed back: a write starting with byte 200 gets a notification
        // of the UNKNOWN_OP_CODE code followed by (byte) 200, the same low eight bits.
        if (opCode == null) {
            logger.e("<< onCharacteristicWriteRequest unrecognized opCode", packetCode);
            final byte unknownOpCode = BSensorPacket.OpCode.UNKNOWN_OP_CODE.getCode();
            byte[] rsp = new byte[]{unknownOpCode, (byte) packetCode};
            sendNotif(Packet.Type.BUnknownOpCodePacket, rsp);
            return null;
        }

        logger.i("<< onCharacteristicWriteRequest", opCode);

        switch (opCode) {
            case START_DISCOVERY:
                handleReq_StartDiscovery();
                break;
            case STOP_DISCOVERY:
                handleReq_StopDiscovery();
                break;
            // Each sensor the manager knows is sent, but internal-only sensors are muted further
            // down, so the peer may receive fewer statuses than the manager holds.
            case SENSOR_STATUS:
                logger.i("<< BSensorStatusPacket");
                // Force send a sensor status for ALL known sensors
                for (StdSensor sensor : StdSensorManager.get().getSensors()) {
                    sendNotif_Sensor(sensor, "request all");
                }
                break;
            // Logged and dropped; no notification is sent for this opcode.
            case SENSOR_STATUS_LAST:
                logger.e("Unexpected OpCode", opCode);
                break;
            case PAIR_FORGET:
                // Reads the sensor id and pair flag from the rest of the write; when decoding
                // fails only an error is logged and the peer gets no reply.
                BPairSensorPacket.Req request = BPairSensorPacket.decodeReq(decoder);
                if (request == null) {
                    logger.e("<< BPairSensorPacket decode FAILED");
                } else {
                    final int sensorId = request.getSensorId();
                    final boolean pair = request.isPair();
                    final StdSensor sensor = StdSensorManager.get().getSensor(sensorId);
                    // A known sensor is handled later on the main thread, while an unknown id is
                    // answered at once with NOT_FOUND using the id and flag as received.
                    if (sensor != null) {
                        handleReq_Pair(sensor, pair);
                    } else {
                        logger.e("<< BPairSensorPacket NOT_FOUND");
                        byte[] rsp = BPairSensorPacket.encodeRsp(sensorId, pair, BoltSensor.BPairResult.NOT_FOUND);
                        sendNotif(Packet.Type.BPairSensorPacket, rsp);
                    }
                }
                break;
            // Answered synchronously with the current BTLE and ANT connector states.
            case SENSOR_MANAGER_STATUS:
                sendNotif_Status();
                break;
            case UNKNOWN_OP_CODE:
                logger.e("onCharacteristicWriteRequest unexpected op code", opCode);
                final byte unknownOpCode = BSensorPacket.OpCode.UNKNOWN_OP_CODE.getCode();
                byte[] rsp = new byte[]{unknownOpCode, (byte) packetCode};
                sendNotif(Packet.Type.BUnknownOpCodePacket, rsp);
                break;
            // Any opcode without its own case is reported through Hockey.assert_ and answered like
            // an unknown code.
            default:
                Hockey.assert_(opCode.name());
                logger.e("onCharacteristicWriteRequest unexpected op code", opCode);
                final byte unknownOpCode2 = BSensorPacket.OpCode.UNKNOWN_OP_CODE.getCode();
                byte[] rsp2 = new byte[]{unknownOpCode2, (byte) packetCode};
                sendNotif(Packet.Type.BUnknownOpCodePacket, rsp2);
                break;
        }

        // The write result is unused as a reply channel; callers always get null.
        return null;
    }

    @Override
    public void start() {
        // The base class starts first, then each listener is registered with the same context;
        // stop releases them in the same order after the base class stops.
        super.start();
        final Context context = getContext();
        mStdSensorListener.start(context);
        mStdSensorManagerListener.start(context);
        mStdDiscoveryManagerListener.start(context);
        mStdDeviceInfoProcessorListener.start(context);
    }

    @Override
    public void stop() {
        super.stop();
        mStdSensorListener.stop();
        mStdSensorManagerListener.stop();
        mStdDiscoveryManagerListener.stop();
        mStdDeviceInfoProcessorListener.stop();
    }

    @NonNull
    @Override
    protected Logger L() {
        return logger;
    }

    /**
     * Runs the pair or unpair against the default profile with the "from_companion" tag on the
     * main thread, then notifies an OK result built from the sensor's own id and the requested
     * flag.
     */
    private void handleReq_Pair(@NonNull final StdSensor sensor, final boolean pair) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (pair) {
                    logger.i("<< BPairSensorPacket pair OK");
                    StdSensorProfileManager.get().pair(sensor, StdSensorProfileManager.DEFAULT_PROFILE, "from_companion");
                } else {
                    logger.i("<< BPairSensorPacket unpair OK");
                    StdSensorProfileManager.get().unpair(sensor, StdSensorProfileManager.DEFAULT_PROFILE, "from_companion");
                }
                byte[] rsp = BPairSensorPacket.encodeRsp(sensor.getSensorId(), pair, BoltSensor.BPairResult.OK);
                sendNotif(Packet.Type.BPairSensorPacket, rsp);
            }
        });
    }

    /**
     * Starts discovery under the COMPANION wake lock and replies with the last discovery result,
     * read after the start call returns; the discovery listener may add a manager status
     * notification as well.
     */
    private void handleReq_StartDiscovery() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                logger.i("<< BStartDiscoveryPacket");
                StdDiscoveryManager discoveryManager = StdDiscoveryManager.get();
                discoveryManager.startDiscovery(BDiscoveryWakeLocks.COMPANION);
                byte[] rsp = BStartDiscoveryPacket.encodeRsp(discoveryManager.getLastDiscoveryResult());
                sendNotif(Packet.Type.BStartDiscoveryPacket, rsp);
            }
        });
    }

    /**
     * Stops discovery under the COMPANION wake lock and replies with an empty-argument encoded
     * stop response.
     */
    private void handleReq_StopDiscovery() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                logger.i("<< BStopDiscoveryPacket");
                StdDiscoveryManager discoveryManager = StdDiscoveryManager.get();
                discoveryManager.stopDiscovery(BDiscoveryWakeLocks.COMPANION);
                byte[] rsp = BStopDiscoveryPacket.encodeRsp();
                sendNotif(Packet.Type.BStartDiscoveryPacket, rsp);

            }
        });
    }

    /**
     * Returns a response id in 0 to 255: the stored counter keeps growing, but masking wraps the
     * result, so after 255 the counter reaches 256 and 256 & 0xFF gives 0. The lock makes
     * concurrent listener callbacks get distinct consecutive ids.
     */
    private int nextStatusRspId() {
        synchronized (lock) {
            int statusRspId = ++lock.statusRspId;
            statusRspId = statusRspId & 0xFF;
            return statusRspId;
        }
    }

    /**
     * Internal-only sensors are logged at verbose level and never sent to the peer; every other
     * sensor is converted to a status and sent.
     */
    private void sendNotif_Sensor(@NonNull StdSensor stdSensor, @NonNull String reason) {
        if (stdSensor.isInternalOnly()) {
            logger.v("sendNotif_Sensor (muted)", stdSensor, reason);
        } else {
            logger.i("sendNotif_Sensor", stdSensor, reason);
            BoltSensor.BSensorStatus sensorStatus = convertToBSensorStatus(stdSensor);
            sendNotif_Sensor(sensorStatus);
        }
    }

    /**
     * One response id is drawn per status; encodeRsp may split the status into several payloads to
     * respect the current maximum packet size, and each is sent in order as its own notification.
     */
    private void sendNotif_Sensor(@NonNull BoltSensor.BSensorStatus sensorStatus) {
        final int rspId = nextStatusRspId();
        final int maxPacketSize = getMaxPacketSize();
        for (byte[] payload : BSensorStatusPacket.encodeRsp(rspId, sensorStatus, maxPacketSize)) {
            sendNotif(Packet.Type.BSensorStatusPacket, payload);
        }
    }

    /**
     * Listener callbacks pass only an id, so the sensor is looked up again; if it is already gone,
     * the event is logged and nothing is sent.
     */
    private void sendNotif_Sensor(int sensorId, @NonNull String reason) {
        StdSensorManager stdSensorManager = StdSensorManager.get();
        StdSensor stdSensor = stdSensorManager.getSensor(sensorId);
        if (stdSensor == null) {
            logger.i("sendNotif_Sensor not found", sensorId, "perhaps already removed");
        } else {
            sendNotif_Sensor(stdSensor, reason);
        }
    }

    /**
     * Reads the BTLE and ANT connector states and discovery flags at call time and packs all four
     * into a single notification.
     */
    private void sendNotif_Status() {
        HardwareConnectorManager hardwareConnectorManager = HardwareConnectorManager.get();
        HardwareConnectorEnums.HardwareConnectorState btleHardwareConnectorState = hardwareConnectorManager.getHardwareConnectorState(HardwareConnectorTypes.NetworkType.BTLE);
        boolean isBtleDiscovering = hardwareConnectorManager.isDiscovering(HardwareConnectorTypes.NetworkType.BTLE);
        HardwareConnectorEnums.HardwareConnectorState antHardwareConnectorState = hardwareConnectorManager.getHardwareConnectorState(HardwareConnectorTypes.NetworkType.ANT);
        boolean isAntDiscovering = hardwareConnectorManager.isDiscovering(HardwareConnectorTypes.NetworkType.ANT);
        logger.i("sendNotif_Status isBtleDiscovering=" + isBtleDiscovering, "isAntDiscovering=" + isAntDiscovering);
        byte[] payload = BSensorManagerStatusPacket.encodeRsp(btleHardwareConnectorState, isBtleDiscovering, antHardwareConnectorState, isAntDiscovering);
        sendNotif(Packet.Type.BSensorManagerStatusPacket, payload);
    }

    /**
     * Builds the wire status from the sensor's current state and its default-profile pairing, so
     * each call reflects the latest values rather than the event that triggered it.
     */
    @NonNull
    private static BoltSensor.BSensorStatus convertToBSensorStatus(@NonNull StdSensor stdSensor) {
        int sensorId = stdSensor.getSensorId();
        ProductType productType = stdSensor.getProductType();
        HardwareConnectorEnums.SensorConnectionState sensorConnectionState = stdSensor.getConnectionState();
        boolean isPaired = StdSensorProfileManager.get().isPaired(stdSensor, StdSensorProfileManager.DEFAULT_PROFILE);
        boolean isAvailable = stdSensor.isAvailable();
        int rssi = stdSensor.getRssi();
        String hwRevision = stdSensor.getDeviceInfo(DeviceInfo.Type.HARDWARE_REVISION);
        // Missing device info is sent as an empty string, so the status never carries null
        // revision or serial fields.
        if (hwRevision == null) hwRevision = "";
        String swRevision = stdSensor.getDeviceInfo(DeviceInfo.Type.FIRMWARE_REVISION);
        if (swRevision == null) swRevision = "";
        String serialNumber = stdSensor.getDeviceInfo(DeviceInfo.Type.SERIAL_NUMBER);
        if (serialNumber == null) serialNumber = "";

        // Identifiers are collected per transport from the sensor's connection params; a sensor
        // reachable over both BTLE and ANT appears in both lists.
        List<BoltSensor.BANTSensorId> antSensorIds = new ArrayList<>();
        List<BoltSensor.BBTLESensorId> btleSensorIds = new ArrayList<>();

        ConnectionParamsSet connectionParamsSet = stdSensor.getConnectionParamsSet();
        for (ConnectionParams connectionParams : connectionParamsSet.getConnectionParams()) {

            if (connectionParams instanceof BTLEConnectionParams) {
                BTLEConnectionParams btleConnectionParams = (BTLEConnectionParams) connectionParams;
                String machAddress = btleConnectionParams.getBluetoothDevice().getAddress();
                String name = btleConnectionParams.getName();
                // BTLE params whose device reports no address are logged and left out, so the BTLE
                // list can be shorter than the number of BTLE params.
                if (machAddress != null) {
                    BoltSensor.BBTLESensorId bbtleSensorId = new BBTLESensorIdImplem(machAddress, name);
                    btleSensorIds.add(bbtleSensorId);
                } else {
                    logger.e("convertToBSensorStatus invalid machAddress", connectionParamsSet);
                }
            } else if (connectionParams instanceof ANTConnectionParams) {
                // Connection params that are neither BTLE nor ANT add no identifier to either
                // list.
                ANTConnectionParams antConnectionParams = (ANTConnectionParams) connectionParams;
                BoltSensor.BANTSensorId bantSensorId = new BANTSensorIdImplem(antConnectionParams.getANTSensorType(), antConnectionParams.getDeviceNumber());
                antSensorIds.add(bantSensorId);
            }
        }

        return new BSensorStatusImplem(sensorId, productType, sensorConnectionState, isPaired, isAvailable, rssi, hwRevision, swRevision, serialNumber, antSensorIds, btleSensorIds);
    }

}
