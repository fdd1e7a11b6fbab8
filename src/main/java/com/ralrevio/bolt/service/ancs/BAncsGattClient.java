/*
 * Runs a GATT client for the ANCS service on one device and passes decoded notifications to
 * subclass callbacks. The constructor builds the BTLEGattSM with the parent callbacks and config
 * below and connects at once. Setup is a fixed chain: once discovery finds both ANCS
 * characteristics, notifications are enabled on ANCS_DATA, that success enables ANCS_HEADER, and
 * that success calls onAncsSetupSuccess, while a failed step calls onAncsSetupFailed. Setup flags
 * and a poll counter live under mustLock, are reset on disconnect, and onPoll uses the counter to
 * read device name and appearance periodically.
 */
package com.ralrevio.bolt.service.ancs;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic.Type;
import com.ralrevio.connector.conn.devices.btle.BTLEGattCfg;
import com.ralrevio.connector.conn.devices.btle.BTLEGattCfg.BTLEGattCfgGattRefreshMode;
import com.ralrevio.connector.conn.devices.btle.BTLEGattSM;
import com.ralrevio.connector.conn.devices.btle.BTLEQueueResult;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;
import com.ralrevio.connector.packets.Packet;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import static com.ralrevio.connector.conn.devices.btle.BTLECharacteristic.Type.ANCS_CP;
import static com.ralrevio.connector.conn.devices.btle.BTLECharacteristic.Type.ANCS_DATA;
import static com.ralrevio.connector.conn.devices.btle.BTLECharacteristic.Type.ANCS_HEADER;
import static com.ralrevio.connector.conn.devices.btle.BTLECharacteristic.Type.GENERAL_APPEARANCE;
import static com.ralrevio.connector.conn.devices.btle.BTLECharacteristic.Type.GENERAL_DEVICE_NAME;
import static com.ralrevio.connector.conn.devices.btle.BTLECommandSetNotifType.NOTIF;

/**
 * Encapsulates the BTLEGattSM that is exclusively used for interacting with the ANCS service.
 */
abstract class BAncsGattClient {
    
    private static final @NonNull Logger logger = new Logger("BAncsGattClient");

    private final @NonNull Context mContext;

    /**
     * Each writeToCp call takes the next id, 1, 2, 3 and so on, and passes it to queueWrite with
     * the command.
     */
    private final @NonNull AtomicInteger mAncsReqId = new AtomicInteger(0);

    private final @NonNull BTLEGattSM mBTLEGattSM;

    /**
     * Setup state shared between the GATT callbacks, onPoll and the getters; setupTimeSec counts
     * onPoll calls made while connected with both flags true.
     */
    private static class MustLock {
        long setupTimeSec = 0;
        boolean ancsDataCharSetup = false;
        boolean ancsHeaderCharSetup = false;
    }

    private final @NonNull MustLock mustLock = new MustLock();

    private final @NonNull BAncsReceiver mBAncsReceiver = new BAncsReceiver();

    BAncsGattClient(@NonNull Context context, @NonNull BluetoothDevice device) {
        mContext = context;
        // mBTLEGattSMParent and mBTLEGattCfg are declared further down, but as field initializers
        // they run before this constructor body, so both are set when passed here.
        mBTLEGattSM = new BTLEGattSM(mBTLEGattSMParent, mBTLEGattCfg, device, "ANCS");
        mBTLEGattSM.connect();
    }

    void disconnect() {
        logger.i("disconnect");
        mBTLEGattSM.disconnect();
    }

    /**
     * @return 0 if not setup
     */
    long getSetupTimeSec() {
        synchronized (mustLock) {
            return mustLock.setupTimeSec;
        }
    }

    /**
     * True only once both notification enables have succeeded; either flag alone means the setup
     * chain is part way through.
     */
    boolean isSetup() {
        synchronized (mustLock) {
            return mustLock.ancsDataCharSetup && mustLock.ancsHeaderCharSetup;
        }
    }

    /**
     * Does nothing while disconnected. Each call while set up adds one to the counter, then queues
     * a device name read at multiples of 20 and an appearance read at 10 past them; for counts 10,
     * 20, 30, 40 the reads are appearance, name, appearance, name.
     */
    void onPoll() {

        if (mBTLEGattSM.isConnected()) {
            long setupTimeSec;

            synchronized (mustLock) {
                if (mustLock.ancsDataCharSetup && mustLock.ancsHeaderCharSetup) {
                    mustLock.setupTimeSec++;
                }
                setupTimeSec = mustLock.setupTimeSec;
            }

            // Zero means not set up, so no reads are queued before setup; without this check, 0 %
            // 20 would match the name read.
            if (setupTimeSec > 0) {
                if (setupTimeSec % 20 == 0) {
                    BTLEQueueResult result = mBTLEGattSM.queueRead(GENERAL_DEVICE_NAME);
                    logger.ie(result.success(), "onPoll queueRead", GENERAL_DEVICE_NAME, result);

                } else if (setupTimeSec % 20 == 10) {
                    BTLEQueueResult result = mBTLEGattSM.queueRead(GENERAL_APPEARANCE);
                    logger.ie(result.success(), "onPoll queueRead", GENERAL_APPEARANCE, result);
                }
            }
        }
    }

    /**
     * The write's outcome arrives later through onCharacteristicWrite, where a success counts as
     * comms activity.
     */
    void writeToCp(@NonNull byte[] data) {
        mBTLEGattSM.queueWrite(ANCS_CP, data, Packet.Type.AncsCommand, mAncsReqId.incrementAndGet());
    }

    /**
     * Called by the {@link #mBTLEGattSMParent} interface once the ANCS_DATA and ANCS_HEADER
     * characteristics have been setup.
     */
    protected abstract void onAncsSetupSuccess();

    /**
     * Called by the {@link #mBTLEGattSMParent} if the ANCS characteristics could not be setup
     * for some reason.
     */
    protected abstract void onAncsSetupFailed();

    /**
     * Called by the {@link #mBTLEGattSMParent} interface when a new ANCS notification header
     * has been received and successfully decoded.
     */
    protected abstract void onAncsHeaderReceived(@NonNull BAncsNotif notif);

    /**
     * Called by the {@link #mBTLEGattSMParent} interface when a new ANCS data notification has
     * been received and has been consolidated into a message.
     */
    protected abstract void onAncsDataReceived(long notificationUid, @Nullable String appId, @Nullable String title,
            @Nullable String subtitle, @Nullable String message);

    /**
     * Called for each successful read, write or notification enable and for every incoming
     * notification, whatever its content.
     */
    protected abstract void onCommsActivity();

    private final @NonNull BTLEGattSM.Parent mBTLEGattSMParent = new BTLEGattSM.Parent() {

        // startDiscovery only returns this one instance and starts nothing, in line with
        // isDiscovering always returning false.
        private final @NonNull DiscoveryResult mDiscoveryResult = new DiscoveryResult();

        @Override
        public @NonNull Context getContext() {
            return mContext;
        }

        @Override
        public void onDeviceConnectionStateChanged(@NonNull SensorConnectionState sensorConnectionState) {
            logger.i("<< BTLEGattSM onDeviceConnectionStateChanged", sensorConnectionState);

            // Any non-connected state clears setup, so after a reconnect the chain must succeed
            // again and onPoll's counter restarts from zero.
            if (!sensorConnectionState.isConnected()) {
                synchronized (mustLock) {
                    mustLock.setupTimeSec = 0;
                    mustLock.ancsDataCharSetup = false;
                    mustLock.ancsHeaderCharSetup = false;
                }
            }
        }

        @Override
        public void onDeviceError(@NonNull SensorConnectionError sensorConnectionError) {
            logger.e("onDeviceError", sensorConnectionError);
        }

        @Override
        public void onConnectedPoll(long callIndex) {
        }

        @Override
        public @NonNull DiscoveryResult startDiscovery(@NonNull DiscoveryListener discoveryListener) {
            return mDiscoveryResult;
        }

        @Override
        public void stopDiscovery(@NonNull DiscoveryListener discoveryListener) {
        }

        @Override
        public void onReadRemoteRssi(int rssi) {
        }

        @Override
        public void onCharacteristicWrite(@NonNull Type type, boolean success) {
            logger.ve(success, "<< BTLEGattSM onCharacteristicWrite", type, success ? "OK" : "FAILED");
            if (success) onCommsActivity();
        }

        @Override
        public void onCharacteristicRead(@NonNull Type type, boolean success, @Nullable byte[] value) {
            logger.ve(success, "<< BTLEGattSM onCharacteristicRead", type, success ? "OK" : "FAILED");
            if (success) {
                onCommsActivity();
            } else {
                // The reads queued in this class come from onPoll; a failed one interrupts the
                // state machine with this reason string.
                mBTLEGattSM.interrupt("ancs-read-failed");
            }
        }

        @Override
        public void onCharacteristicChanged(@NonNull Type type, @NonNull byte[] data) {
            // Every notification counts as comms activity, even if decoding fails afterwards.
            onCommsActivity();
            logger.i("<< BTLEGattSM onCharacteristicChanged", type);

            if (type == ANCS_DATA) {
                try {
                    // Each chunk is fed to the receiver, and a message is delivered only once it
                    // reports isFinished(), so earlier chunks just accumulate.
                    mBAncsReceiver.process(data);

                    if (mBAncsReceiver.isFinished()) {
                        byte[] uidBytes = mBAncsReceiver.getUid();
                        // The first four UID bytes are combined into an unsigned 32-bit value,
                        // held in a long so values above Integer.MAX_VALUE stay positive.
                        long uid = Decode.uint32(uidBytes[0], uidBytes[1], uidBytes[2], uidBytes[3]);

                        String appId = mBAncsReceiver.getAppId();
                        String title = mBAncsReceiver.getTitle();
                        String subtitle = mBAncsReceiver.getSubTitle();
                        String message = mBAncsReceiver.getMessage();

                        onAncsDataReceived(uid, appId, title, subtitle, message);

                        // Reset after delivery and after any exception so the next notification
                        // starts a fresh message instead of adding to a stale one.
                        mBAncsReceiver.reset();
                    }

                } catch (Exception e) {
                    logger.e("onCharacteristicChanged Exception", e);
                    e.printStackTrace();
                    mBAncsReceiver.reset();
                }

            } else if (type == ANCS_HEADER) {
                logger.v("onCharacteristicChanged ANCS_HEADER");

                // A header that fails to decode is logged and dropped; no setup state changes.
                BAncsNotif notif = BAncsNotif.decode(data);

                if (notif != null) {
                    onAncsHeaderReceived(notif);

                } else {
                    logger.e("onCharacteristicChanged BAncsNotif.decode() FAILED");
                }
            }
        }

        @Override
        public void onSetNotifResult(@NonNull Type type, boolean success) {
            logger.ie(success, "<< BTLEGattSM onDescriptorWrite", type, success ? "OK" : "FAILED");

            if (success) {
                onCommsActivity();

                // ANCS_HEADER is queued only after the ANCS_DATA enable succeeds, so in this class
                // the header flag is never set without the data flag.
                if (type == ANCS_DATA) {
                    synchronized (mustLock) {
                        mustLock.ancsDataCharSetup = true;
                    }

                    BTLEQueueResult queueResult = mBTLEGattSM.queueSetNotif(ANCS_HEADER, NOTIF);
                    logger.ie(queueResult.success(), "onSetNotifResult queueSetNotif ANCS_HEADER",
                            queueResult.success() ? "OK" : "FAILED");

                } else if (type == ANCS_HEADER) {
                    synchronized (mustLock) {
                        mustLock.ancsHeaderCharSetup = true;
                    }
                    // Success is reported only after the header step, the last in the chain.
                    onAncsSetupSuccess();
                }

            } else {
                // A failed enable for either characteristic reports failure, and the flag of the
                // failing step stays false.
                onAncsSetupFailed();
            }
        }

        @Override
        public boolean isDiscovering() {
            return false;
        }

        @Override
        public void onCharacteristicsDiscovered(@NonNull Set<Type> discovered) {
            // Both characteristics are required; if either is missing, no notification is enabled
            // and setup fails at once.
            if (discovered.contains(ANCS_DATA) && discovered.contains(ANCS_HEADER)) {
                BTLEQueueResult queueResult = mBTLEGattSM.queueSetNotif(ANCS_DATA, NOTIF);
                logger.ie(queueResult.success(), "<< BTLEGattSM onCharacteristicsDiscovered queueSetNotif ANCS_DATA",
                        queueResult.success() ? "OK" : "FAILED");

            } else {
                logger.e("<< BTLEGattSM onCharacteristicsDiscovered ANCS chars not found");
                onAncsSetupFailed();
            }
        }
    };

    private final @NonNull BTLEGattCfg mBTLEGattCfg = new BTLEGattCfg() {
        @Override
        public @NonNull BTLEGattCfgGattRefreshMode getBtleGattRefreshMode() {
            // This client's own settings: the GATT cache is refreshed on every disconnect, with no
            // large-MTU packet size, no pre-discovery and no auto-connect.
            return BTLEGattCfgGattRefreshMode.REFRESH_EVERY_DISCONNECT;
        }

        @Override
        public int getBtleLargeMtuPacketSize() {
            return 0;
        }

        @Override
        public boolean isBtleToggleOnCharChangeImminent() {
            return false;
        }

        @Override
        public int getBtleConnectionEventDelayMs() {
            // Connection event delay handed to BTLEGattSM, 2000 ms going by the method name.
            return 2000;
        }

        @Override
        public boolean isBtlePreDiscoveryRequired() {
            return false;
        }

        @Override
        public boolean isBtleAutoConnect() {
            return false;
        }
    };

}
