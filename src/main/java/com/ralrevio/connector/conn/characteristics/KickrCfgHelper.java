/*
 * Sends configuration commands for a trainer over BLE control points and caches what the trainer
 * reports back. Each send method encodes a request packet and hands it to the inherited
 * executeWriteCommand together with the packet type expected in reply. Replies arrive later
 * through processPacket, which stores device info, feature states and the brake strength factor in
 * a shared MustLock object. The getters read those cached values under the same lock, and feature
 * replies are also pushed to registered listeners. Capability registration happens in
 * onDeviceConnected, after the base connection handling.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.BikeTrainer;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.KickrCfg;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_ReadBrakeStrengthFactorPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_ReadDeviceInfoPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_ReadTrainerFeatureEnabledPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetBrakeStrengthFactorPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetTrainerFeatureEnabledPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_SelfTestCommandPacket;
import com.ralrevio.connector.util.Features;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public class KickrCfgHelper extends ControlPointHelper implements KickrCfg {

    @NonNull
    private static final Logger L = new Logger("KickrCfgHelper");

    /**
     * Passed as the argument of the device-info read request built in sendGetDeviceInfo.
     */
    private static final int WCPMCP_CALIBRATION_PASSCODE = 0xFCEC; // 64748


    /**
     * Serves both as the holder of the cached trainer state and as the monitor guarding it; the
     * getters and the feature and brake updates in processPacket synchronize on it.
     */
    @NonNull
    private final MustLock ML = new MustLock();

    /**
     * Iteration in the notify methods runs over a snapshot, so a listener may add or remove
     * listeners during a callback without a ConcurrentModificationException; adding the same
     * listener twice has no effect.
     */
    @NonNull
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();

    public KickrCfgHelper(@NonNull Observer observer, @NonNull BTLECharacteristic.Type controlPointType) {
        super(observer, controlPointType);
    }

    @Override
    public void addListener(@NonNull Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public double getBrakeStrengthFactor() {
        // Holds 0 until a successful brake strength read reply has been processed.
        synchronized (ML) {
            return ML.lastBrakeFactorReceived;
        }
    }

    @Override
    @Nullable
    public BikeTrainer.DeviceInfo getDeviceInfo() {
        synchronized (ML) {
            return ML.deviceInfo;
        }
    }

    @Override
    @Nullable
    public Boolean isKickrFeatureEnabled(@NonNull KickrFeature kickrFeature) {
        // Returns null for any feature that no read or set reply has reported yet, which is why
        // the return type is Boolean rather than boolean.
        synchronized (ML) {
            return ML.kickrFeatures.get(kickrFeature);
        }
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        // Dispatches on the packet type; any type not handled here is ignored.
        switch (packet.getType()) {

            case CPMCPWR_ReadDeviceInfoPacket:
                CPMCPWR_ReadDeviceInfoPacket readDeviceInfoPacket = (CPMCPWR_ReadDeviceInfoPacket) packet;
                // A failed reply leaves the previously cached device info in place.
                if (readDeviceInfoPacket.success()) {
                    ML.deviceInfo = readDeviceInfoPacket;
                }
                break;

            case CPMCPWR_SetTrainerFeatureEnabledPacket:
                CPMCPWR_SetTrainerFeatureEnabledPacket setTFRPacket = (CPMCPWR_SetTrainerFeatureEnabledPacket) packet;
                KickrFeature kickrFeature = setTFRPacket.getKickrFeature();
                boolean enabled = setTFRPacket.isEnabled();

                // The reported state is cached whatever success() returns, and listeners run while
                // ML is held, so a getter called from another thread waits until every callback
                // has returned.
                synchronized (ML) {
                    ML.kickrFeatures.put(kickrFeature, enabled);

                    notifySetKickrFeatureRsp(setTFRPacket.success(), kickrFeature, enabled);
                }
                break;

            case CPMCPWR_ReadTrainerFeatureEnabledPacket:
                CPMCPWR_ReadTrainerFeatureEnabledPacket readTFRPacket = (CPMCPWR_ReadTrainerFeatureEnabledPacket) packet;
                kickrFeature = readTFRPacket.getKickrFeature();
                enabled = readTFRPacket.isEnabled();

                // Follows the same pattern as the set reply, but notifies the get callbacks
                // instead.
                synchronized (ML) {
                    ML.kickrFeatures.put(kickrFeature, enabled);

                    notifyGetKickrFeatureRsp(readTFRPacket.success(), kickrFeature, enabled);
                }
                break;

            case CPMCPWR_ReadBrakeStrengthFactorPacket:
                CPMCPWR_ReadBrakeStrengthFactorPacket readFactorResponse = (CPMCPWR_ReadBrakeStrengthFactorPacket) packet;
                synchronized (ML) {
                    // Only a successful reply replaces the cached factor, so a failed read keeps
                    // the last good value.
                    if (readFactorResponse.success()) {
                        ML.lastBrakeFactorReceived = readFactorResponse.getReportedBrakeStrengthFactor();
                    }
                }
                break;

            case FCPR_SelfTestCommandPacket:
                // A self-test reply is only logged; it changes no cached state and notifies no
                // listener.
                FCPR_SelfTestCommandPacket fcrpRsp = (FCPR_SelfTestCommandPacket) packet;
                boolean successfull = fcrpRsp.successfull();
                L.i("processPacket: FCPR_SelfTestCommandPacket: " + (successfull ? "success" : "failure"));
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
    public boolean sendAssignDeviceInfo(long serialNumber, long antId) {
        L.i("sendAssignDeviceInfo", antId, serialNumber);
        // The request goes to the firmware control point rather than the control point type given
        // to the constructor, and its reply is matched as a self-test packet.
        byte[] data = FCPR_SelfTestCommandPacket.encodeRequest(serialNumber, antId);
        return executeWriteCommand(BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT, data, Packet.Type.FCPR_SelfTestCommandPacket).success();
    }

    @Override
    public boolean sendGetBrakeStrengthFactor() {
        L.i("sendGetBrakeStrengthFactor");
        // Returns success() of the write result; the factor itself arrives later through
        // processPacket and is read with getBrakeStrengthFactor.
        return executeWriteCommand(CPMCPWR_ReadBrakeStrengthFactorPacket.encodeRequest(), Packet.Type.CPMCPWR_ReadBrakeStrengthFactorPacket).success();
    }

    @Override
    public void sendGetDeviceInfo() {
        L.i("sendGetDeviceInfo");
        // The write result is ignored; the device info is only available through getDeviceInfo
        // once a successful reply has been processed.
        executeWriteCommand(CPMCPWR_ReadDeviceInfoPacket.encodeRequest(WCPMCP_CALIBRATION_PASSCODE), Packet.Type.CPMCPWR_ReadDeviceInfoPacket);
    }

    @Override
    public boolean sendGetKickrFeatureEnabled(@NonNull KickrFeature kickrFeature) {
        L.i("sendReadTrainerFeatureEnabled");
        return executeWriteCommand(
                CPMCPWR_ReadTrainerFeatureEnabledPacket.encodeRequest(kickrFeature),
                Packet.Type.CPMCPWR_ReadTrainerFeatureEnabledPacket
        ).success();
    }

    @Override
    public boolean sendRebootRequest() {
        L.i("sendRebootRequest");
        // 8 is the firmware control point reboot op code
        return executeWriteCommand(BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT, (byte) 8, Packet.Type.FCP_RebootPacket).success();
    }

    @Override
    public boolean sendSetBrakeStrengthFactor(double factor) {
        L.i("sendSetBrakeStrengthFactor");
        // The new factor is not cached here; getBrakeStrengthFactor changes only after a later
        // read reply.
        return executeWriteCommand(
                CPMCPWR_SetBrakeStrengthFactorPacket.encodeReq(factor),
                Packet.Type.CPMCPWR_SetBrakeStrengthFactorPacket
        ).success();
    }

    @Override
    public boolean sendSetKickrFeatureEnabled(@NonNull KickrFeature kickrFeature, boolean enabled) {
        L.i("sendSetTrainerFeatureEnabled");
        // The feature map and the set callbacks are updated from the reply in processPacket, not
        // from this call.
        return executeWriteCommand(
                CPMCPWR_SetTrainerFeatureEnabledPacket.encodeRequest(kickrFeature, enabled),
                Packet.Type.CPMCPWR_SetTrainerFeatureEnabledPacket
        ).success();
    }

    @Override
    protected void clearListeners() {
        L.i("clearListeners");
        mListeners.clear();
    }

    @Override
    protected void onDeviceConnected() {
        // The base class runs its own connection handling before this helper decides whether to
        // register its capability.
        super.onDeviceConnected();

        // The KickrCfg capability is registered only when feature flag 20 is enabled and the
        // observer reports a kickr product type; in every other case the method just logs.
        if (Features.isEnabled(20)) {
            ProductType productType = getObserver().getProductType();

            if (productType.isKickr())
                registerCapability(Capability.CapabilityType.KickrCfg);
            else
                L.w("onDeviceConnected", productType, "not a kickr");
        } else {
            L.i("onDeviceConnected feature not enabled");
        }
    }

    /**
     * Called from processPacket while ML is held.
     */
    private void notifyGetKickrFeatureRsp(boolean success, @NonNull KickrFeature kickrFeature, boolean enabled) {
        L.i("notifyGetKickrFeatureRsp", kickrFeature, enabled);
        for (Listener listener : mListeners) {
            listener.onGetKickrFeatureRsp(success, kickrFeature, enabled);
        }
    }

    private void notifySetKickrFeatureRsp(boolean success, @NonNull KickrFeature kickrFeature, boolean enabled) {
        L.i("notifySetKickrFeatureRsp", kickrFeature, enabled);
        for (Listener listener : mListeners) {
            listener.onSetKickrFeatureRsp(success, kickrFeature, enabled);
        }
    }

    /**
     * Groups every piece of state that must only be read or written while holding ML.
     */
    private class MustLock {
        @NonNull
        final Map<KickrFeature, Boolean> kickrFeatures = new HashMap<>();
        @Nullable
        BikeTrainer.DeviceInfo deviceInfo;
        /**
         * Stays 0 until the first successful brake strength read reply.
         */
        double lastBrakeFactorReceived = 0;
    }
}
