/*
 * Runs a search channel for one ANT network type and reports each distinct device seen, together
 * with its dBm RSSI, to a Parent. Incoming data is filtered on the callback thread: it needs
 * extended data with a channel id and an RSSI, and a device type that ANTSensorType recognises for
 * this network. Accepted messages are posted to mThread, where the ML set of channel ids decides
 * whether the device is new. Releasing access clears the set, and CHANNEL_CLOSED triggers that
 * release.
 */
package com.ralrevio.connector.conn.stacks.ant;

import android.os.Handler;
import android.support.annotation.NonNull;

import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.EventCode;
import com.dsi.ant.message.ExtendedData;
import com.dsi.ant.message.Rssi;
import com.dsi.ant.message.fromant.DataMessage;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;

import java.util.HashSet;
import java.util.Set;

public class ANTChannelManagerDiscovery extends ANTChannelManager {

    /**
     * Holds the channel ids already reported, so that onDeviceDiscovered fires once per id per
     * access period, with duplicates judged by ChannelId equality.
     */
    private class MustLock {

        @NonNull
        final Set<ChannelId> searchResults = new HashSet<>();
    }

    @NonNull
    private final Parent mParent;

    @NonNull
    private final ANTChannelManagerDiscovery.MustLock ML = new ANTChannelManagerDiscovery.MustLock();

    @NonNull
    private final Logger L;

    /**
     * Private, so instances come only from the factories below, each with a discovery config for
     * one network.
     */
    private ANTChannelManagerDiscovery(@NonNull ANTChannelCfg antChannelCfg, @NonNull Parent parent, @NonNull Handler thread) {
        super(antChannelCfg, thread);
        mParent = parent;
        L = new Logger("ANTChannelManagerDiscovery-" + antChannelCfg.getANTNetworkType());
    }

    @Override
    public String toString() {
        // Returns the logger tag, which carries the network type.
        return L.getTag();
    }

    @Override
    @NonNull
    protected Logger L() {
        return L;
    }

    //--------------------------------------------------------------------------------
    // MessageReceiver
    //--------------------------------------------------------------------------------

    @Override
    protected void onAntReceiveChannelEvent(@NonNull EventCode channelEvent) {

        final String logTag = "onAntReceiveChannelEventMessage " + channelEvent;

        switch (channelEvent) {
            // Only CHANNEL_CLOSED has an effect here; it is handled as a release on mThread.
            case RX_FAIL_GO_TO_SEARCH:
                break;
            case CHANNEL_CLOSED:

                L.i(">> Thread releaseAccess in onAntReceiveChannelEvent");
                mThread.post(new Runnable() {

                    @Override
                    public void run() {
                        L.i("<< Thread releaseAccess in onAntReceiveChannelEvent");
                        releaseAccess(logTag);
                    }
                });
                break;
            case TRANSFER_RX_FAILED:
                break;
        }
    }

    @Override
    protected void onAntReceiveDataMessage(@NonNull DataMessage dataMessage) {

        final String logTag = "onAntReceiveDataMessage " + dataMessage.getMessageType();

        // Without extended data there is no channel id to identify the sender, so the message is
        // skipped.
        if (!dataMessage.hasExtendedData()) {
            L.v(logTag, "no extended");
            return;
        }

        ExtendedData extendedData = dataMessage.getExtendedData();
        if (extendedData == null) {
            L.v(logTag, "missing extended");
            return;
        }

        final ChannelId channelId = extendedData.getChannelId();
        if (channelId == null) {
            L.w(logTag, "no channelId");
            return;
        }

        // A message without RSSI is skipped entirely, so that device is not reported as found
        // until a message carrying RSSI arrives.
        final Rssi rssi = extractRssiFromDataMessage(dataMessage);
        if (rssi == null) {
            L.w(logTag, "no rssi");
            return;
        }

        int deviceType = channelId.getDeviceType();

        // Device types that are not mapped for this network are logged and ignored.
        final ANTSensorType antSensorType = ANTSensorType.fromDeviceType(getANTNetworkType(), deviceType);
        if (antSensorType == null) {
            L.w(logTag, "unsupported deviceType", deviceType, channelId, rssi);
            return;
        }

        mThread.post(new Runnable() {

            @Override
            public void run() {

                int deviceNumber = channelId.getDeviceNumber();
                int transmissionType = channelId.getTransmissionType();

                String sensorKey = antSensorType + ":" + deviceNumber + ":" + transmissionType;

                synchronized (ML) {
                    // Set.add returns true only for an id not yet present, so the first sighting
                    // is reported and later ones only update RSSI; disappeared is always false
                    // here.
                    if (ML.searchResults.add(channelId)) {
                        L.d(logTag, "device found", sensorKey);
                        mParent.onDeviceDiscovered(antSensorType, deviceNumber, transmissionType, false);
                    }

                    Rssi.RssiMeasurementType measurementType = rssi.getMeasurementType();
                    // RSSI updates go out for every accepted message measured in dBm, including
                    // the first sighting, and are called while ML is held.
                    if (Rssi.RssiMeasurementType.DBM == measurementType) {
                        int rssiValue = rssi.getRssiValue();
                        L.v(logTag, "rssi found", sensorKey, rssiValue);
                        mParent.onRssiUpdate(antSensorType, deviceNumber, transmissionType, rssiValue);
                    }
                }
            }
        });

    }

    //--------------------------------------------------------------------------------
    // onRequestAccess / onReleaseAccess
    //--------------------------------------------------------------------------------

    @Override
    protected void onRequestAccess() {
    }

    @Override
    protected void onReleaseAccess() {
        // Clearing the set means devices are reported as discovered again after the next
        // requestAccess.
        synchronized (ML) {
            ML.searchResults.clear();
        }
    }

    //--------------------------------------------------------------------------------
    // Factories
    //--------------------------------------------------------------------------------

    @NonNull
    public static ANTChannelManagerDiscovery createAntPlus(@NonNull ANTChannelManagerDiscovery.Parent parent, int searchProximity, @NonNull Handler thread) {
        // searchProximity is passed unchanged to the config factory for this network.
        ANTChannelCfg cfg = ANTChannelCfg.createDiscoveryAntPlus(searchProximity);
        return new ANTChannelManagerDiscovery(cfg, parent, thread);
    }

    public static ANTChannelManagerDiscovery createAntPioneer(@NonNull ANTChannelManagerDiscovery.Parent parent, int searchProximity, @NonNull Handler thread) {
        ANTChannelCfg cfg = ANTChannelCfg.createDiscoveryAntPioneer(searchProximity);
        return new ANTChannelManagerDiscovery(cfg, parent, thread);
    }

    @NonNull
    public static ANTChannelManagerDiscovery createShimano(@NonNull ANTChannelManagerDiscovery.Parent parent, int searchProximity, @NonNull Handler thread) {
        ANTChannelCfg cfg = ANTChannelCfg.createDiscoveryShim(searchProximity);
        return new ANTChannelManagerDiscovery(cfg, parent, thread);
    }

    /**
     * Callbacks are called on mThread while the ML lock is held.
     */
    interface Parent {

        void onDeviceDiscovered(@NonNull ANTSensorType antSensorType,
                                int deviceNumber,
                                int transmissionType,
                                boolean disappeared);

        void onRssiUpdate(@NonNull ANTSensorType antSensorType,
                          int deviceNumber,
                          int transmissionType,
                          int rssi);

    }

}
