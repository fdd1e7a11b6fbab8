/*
 * Turns the device's firmware debug output on and off, and passes on the debug data it sends. The
 * enable and disable requests are written to the firmware control point characteristic, and
 * notifications on a separate debug characteristic are switched to match. Each incoming FD packet
 * becomes a timestamped snapshot that is stored under the ML lock and posted to listeners through
 * mCallbackHandler. The FirmwareDebug capability is registered when the device connects.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.FirmwareDebug;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.fd.FD_Packet;
import com.ralrevio.connector.packets.firmware.response.FCPR_DisableDebugPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_EnableDebugPacket;

import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArraySet;

public class FD_Helper extends ControlPointHelper implements FirmwareDebug {

    @NonNull private static final Logger L = new Logger("FD_Helper");

    @NonNull private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();

    /**
     * Guards the latest debug snapshot: processPacket writes it and getFirmwareDebugData reads it,
     * both synchronized on this object.
     */
    @NonNull private final MustLock ML = new MustLock();

    private static class MustLock {
        FirmwareDebug.Data data;
    }

    @NonNull private final BTLECharacteristic.Type mFirmwareCpCh;
    @NonNull private final BTLECharacteristic.Type mFirmwareDebugCh;

    public FD_Helper(@NonNull Observer observer,
                     @NonNull BTLECharacteristic.Type firmwareCpCh,
                     @NonNull BTLECharacteristic.Type firmwareDebugCh) {
        super(observer, null);
        mFirmwareCpCh = firmwareCpCh;
        mFirmwareDebugCh = firmwareDebugCh;
    }

    @Override // FirmwareDebug
    public void addListener(@NonNull Listener listener) {
        mListeners.add(listener);
    }

    @Override // FirmwareDebug
    public boolean sendDisableDebug() {
        L.i("sendDisableDebug");
        byte data = FCPR_DisableDebugPacket.encodeRequest();
        // The write's outcome, reduced to a boolean by success(), is what this method returns.
        boolean success = executeWriteCommand(mFirmwareCpCh, data, Packet.Type.FCPR_DisableDebugPacket).success();

        // Debug notifications are turned off whether or not the disable write succeeded, so the
        // app stops receiving debug packets even if the device rejected the request.
        queueSetNotif(mFirmwareDebugCh, false);
        
        return success;
    }

    @Override // FirmwareDebug
    public boolean sendEnableDebug() {
        L.i("sendEnableDebug");
        byte data = FCPR_EnableDebugPacket.encodeRequest();
        boolean success = executeWriteCommand(mFirmwareCpCh, data, Packet.Type.FCPR_EnableDebugPacket).success();
        // Notifications are turned on only after the control point accepted the enable request, so
        // a failed write leaves the debug characteristic silent.
        if (success) {
            queueSetNotif(mFirmwareDebugCh, true);
        }
        return success;
    }

    @Override // FirmwareDebug
    public FirmwareDebug.Data getFirmwareDebugData() {
        synchronized (ML) {
            // Stays null until the first FD packet arrives.
            return ML.data;
        }
    }

    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();
        registerCapability(Capability.CapabilityType.FirmwareDebug);
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        if (packet.isType(Packet.Type.FD_Packet)) {
            FD_Packet fdPacket = (FD_Packet) packet;
            synchronized (ML) {
                // Each packet replaces the previous snapshot; the packet's byte array is kept by
                // reference in the new object.
                ML.data = new FirmwareDebugData(fdPacket.getTimeMs(), fdPacket.getData());
                // Called while ML is held, but it only posts a Runnable, so listener code runs
                // later on the handler and never under this lock.
                notifyFirmwareDebugData(ML.data);
            }
        }
    }

    @Override // FirmwareDebug
    public void removeListener(@NonNull Listener listener) {
        mListeners.remove(listener);
    }

    private void notifyFirmwareDebugData(@NonNull final FirmwareDebug.Data data) {
        // With no listeners, nothing is posted; the snapshot is still kept for
        // getFirmwareDebugData.
        if (mListeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                // The set is read when the Runnable runs, so a listener added after the post but
                // before it runs also gets this snapshot.
                for (Listener listener : mListeners) {
                    listener.onFirmwareDebugData(data);
                }
            }
        });
    }

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    /**
     * Holds one debug payload together with the packet time passed to CapabilityData.
     */
    private static class FirmwareDebugData extends CapabilityData implements FirmwareDebug.Data {

        @NonNull private final byte[] data;

        public FirmwareDebugData(long timeMs, @NonNull byte[] data) {
            super(timeMs);
            this.data = data;
        }

        @NonNull @Override // FirmwareDebug.Data
        public byte[] getData() {
            return data;
        }

        @Override
        public String toString() {
            return "FirmwareDebugData [data=" + Arrays.toString(data) + "]";
        }

    }
}
