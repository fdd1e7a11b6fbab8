/*
 * Mirrors a device's Wi-Fi state over a BLE characteristic. The send methods issue scan, connect,
 * forget, allow and status requests as write commands, and processPacket rebuilds scan results and
 * connection status from the response packets. State shared by both paths sits in ML, and every
 * access synchronizes on it. Listeners are kept in a copy-on-write set and are told of changes
 * through runnables posted to mCallbackHandler, so callbacks run on that handler's thread rather
 * than the packet thread. A scan result is reported only once both its data packet and its name
 * packet with the same id have arrived, in either order.
 */
package com.ralrevio.connector.conn.characteristics.bolt;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ralrevio.common.intents.WifiIntentListener;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.bolt.BoltWifi;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.StdBlobRsp;
import com.ralrevio.connector.packets.bolt.wifi.BAllowWifiPacket;
import com.ralrevio.connector.packets.bolt.wifi.BConnectHiddenWifiCodec;
import com.ralrevio.connector.packets.bolt.wifi.BConnectWifiCodec;
import com.ralrevio.connector.packets.bolt.wifi.BForgetWifiPacket;
import com.ralrevio.connector.packets.bolt.wifi.BStartWifiScanPacket;
import com.ralrevio.connector.packets.bolt.wifi.BStopWifiScanPacket;
import com.ralrevio.connector.packets.bolt.wifi.BWifiNetworkDataPacket;
import com.ralrevio.connector.packets.bolt.wifi.BWifiNetworkNamePacket;
import com.ralrevio.connector.packets.bolt.wifi.BWifiStatusPacket;
import com.ralrevio.connector.util.Features;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Elemnt Wifi scan and connect etc
 */
@SuppressLint("UseSparseArrays")
public class BWifiHelper extends ControlPointHelper implements BoltWifi {

    /**
     * Groups the mutable state touched by both packet processing and the send methods. Every
     * access in this class happens inside synchronized (ML), so any new field placed here must
     * also be read and written under that lock.
     */
    private static class MustLock {

        /**
         * Scan results keyed by network id. An entry may be half-filled, holding only a data or
         * only a name packet. The map is emptied by a stop-scan response or by any status packet
         * reporting that scanning has ended.
         */
        @NonNull
        final Map<Integer, WifiNetworkImplem> wifiNetworks = new HashMap<>();

        /**
         * A single status object that is mutated in place. getWifiStatus and the listeners receive
         * this same instance, so its fields are replaced but the object never is.
         */
        @NonNull
        final WifiStatusImplem wifiStatus = new WifiStatusImplem();

        /**
         * Maps a hidden-network connect request id to the ssid it was sent for. The response
         * carries only the request id, so this map is how it is reported together with its ssid.
         */
        @NonNull
        final SparseArray<String> connectHiddenWifiReqs = new SparseArray<>();
    }

    @NonNull
    private final static Logger L = new Logger("BWifiHelper");

    @NonNull
    private final MustLock ML = new MustLock();

    /**
     * Copy-on-write lets the posted runnables iterate while listeners are added or removed from
     * other threads, without taking a lock.
     */
    @NonNull
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();

    public BWifiHelper(@NonNull ControlPointHelper.Observer observer) {
        super(observer, BTLECharacteristic.Type.BOLT_WIFI);
    }

    @Override
    public void addListener(@NonNull Listener listener) {
        mListeners.add(listener);
    }

    @Override
    @NonNull
    public Map<Integer, BWifiNetwork> getWifiNetworks() {
        // Builds a fresh map under the lock so callers can iterate it without holding ML. Only
        // complete entries count: id 3 with a data packet but no name yet is left out. The values
        // are the live cached entries.
        synchronized (ML) {
            Map<Integer, BWifiNetwork> m = new HashMap<>();

            for (WifiNetworkImplem wifiNetwork : ML.wifiNetworks.values()) {
                if (wifiNetwork.dataPacket != null && wifiNetwork.namePacket != null) {
                    m.put(wifiNetwork.id, wifiNetwork);
                }
            }

            return m;
        }
    }

    @Override
    public BWifiStatus getWifiStatus() {
        synchronized (ML) {
            // Readiness depends only on a status packet having arrived since the last disconnect.
            // An ssid received on its own does not make the status available.
            if (ML.wifiStatus.isReady()) {
                return ML.wifiStatus;
            }
            return null;
        }
    }

    @Override
    protected void onDeviceConnected() {
        L.i("onDeviceConnected");
        super.onDeviceConnected();

        // 16: DEVICE_ELEMNT feature
        if (Features.isEnabled(16))
            registerCapability(Capability.CapabilityType.BoltWifi);
        else
            L.e("onDeviceConnected Feature DEVICE_ELEMNT not enabled");

        // Asks for the current status right away so getWifiStatus can become non-null without
        // waiting for the device. The request is sent whether or not the capability was
        // registered.
        sendGetWifiStatus();
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        Packet.Type type = packet.getType();

        // Only the Wi-Fi packet types below are handled; any other type passes through with no
        // effect.
        switch (type) {

            case BWifiNetworkDataPacket:
                BWifiNetworkDataPacket.Rsp dataRsp = (BWifiNetworkDataPacket.Rsp) packet;
                synchronized (ML) {
                    int id = dataRsp.getId();

                    // Whichever packet arrives first creates the entry, and whichever completes
                    // the pair triggers the notification. A repeated data packet for an already
                    // complete entry replaces the old one and notifies again.
                    WifiNetworkImplem wifiNetwork = ML.wifiNetworks.get(id);
                    if (wifiNetwork == null) {
                        wifiNetwork = new WifiNetworkImplem(id);
                        ML.wifiNetworks.put(id, wifiNetwork);
                    }

                    wifiNetwork.dataPacket = dataRsp;

                    if (wifiNetwork.namePacket != null) {
                        notifyUpdateWifiNetwork(wifiNetwork);
                    }
                }
                break;

            case BWifiNetworkNamePacket:
                BWifiNetworkNamePacket.Rsp nameRsp = (BWifiNetworkNamePacket.Rsp) packet;
                synchronized (ML) {
                    int id = nameRsp.getId();

                    // id 255 carries the ssid of the current connection
                    if (id == 255) {
                        // The ssid is stored even before any status has arrived, but it is
                        // reported only once the status is ready. For example, a name arriving
                        // before any status is stored silently; the next status packet then
                        // notifies with that ssid included.
                        ML.wifiStatus.ssid = nameRsp.getSsid();

                        if (ML.wifiStatus.isReady()) {
                            notifyWifiStatus(ML.wifiStatus);
                        }

                    } else {

                        WifiNetworkImplem wifiNetwork = ML.wifiNetworks.get(id);
                        if (wifiNetwork == null) {
                            wifiNetwork = new WifiNetworkImplem(id);
                            ML.wifiNetworks.put(id, wifiNetwork);
                        }

                        wifiNetwork.namePacket = nameRsp;

                        if (wifiNetwork.dataPacket != null) {
                            notifyUpdateWifiNetwork(wifiNetwork);
                        }

                    }

                }
                break;

            case BWifiStatusPacket:
                BWifiStatusPacket.Rsp statusRsp = (BWifiStatusPacket.Rsp) packet;
                synchronized (ML) {
                    ML.wifiStatus.status = statusRsp;

                    // A status that is not connected wipes the ssid, so a stale name from an
                    // earlier id-255 packet is not shown. A later id-255 packet sets it again.
                    if (!WifiIntentListener.WifiConnectionState.connected(statusRsp.getConnectionState())) {
                        ML.wifiStatus.ssid = null; // No longer connected
                    }

                    // Once scanning has ended the cached results are dropped, and getWifiNetworks
                    // returns empty until a new scan reports networks. This also happens on the
                    // status answer requested in onDeviceConnected.
                    if (!statusRsp.isScanning()) {
                        ML.wifiNetworks.clear();
                    }

                    // Every status packet notifies, unlike the id-255 name path, which notifies
                    // only when the status is ready.
                    notifyWifiStatus(ML.wifiStatus);
                }
                break;

            case BStartWifiScanPacket:
                notifyStartWifiScanRsp(((BStartWifiScanPacket.Rsp) packet).getResult());
                break;

            case BStopWifiScanPacket:
                BStopWifiScanPacket.Rsp stopRsp = (BStopWifiScanPacket.Rsp) packet;
                synchronized (ML) {
                    // The list is cleared before the listeners are notified, so a listener that
                    // reads getWifiNetworks on this callback already sees it empty.
                    ML.wifiNetworks.clear();
                }
                notifyStopWifiScanRsp(stopRsp.getResult());
                break;

            case BConnectWifiPacket:
                BConnectWifiCodec.Rsp connectRsp = (BConnectWifiCodec.Rsp) packet;
                int wifiNetworkId = connectRsp.getWifiNetworkId();
                synchronized (ML) {
                    // Connect responses are matched against the current scan results. If the list
                    // was cleared in between, for instance by a status with scanning off, the
                    // response is only logged and no listener hears of it.
                    WifiNetworkImplem wifiNetwork = ML.wifiNetworks.get(wifiNetworkId);
                    if (wifiNetwork != null) {
                        notifyConnectRsp(wifiNetwork, connectRsp.getResult());
                    } else {
                        L.e("processPacket BConnectWifiPacket nw not found", wifiNetworkId);
                    }
                }
                break;

            case BConnectHiddenWifiRsp:
                BConnectHiddenWifiCodec.Rsp connectHiddenWifiRsp = (BConnectHiddenWifiCodec.Rsp) packet;
                StdBlobRsp stdBlobRsp = connectHiddenWifiRsp.getStdBlobRsp();
                // Results that are not complete are skipped without any notification or log. Only
                // a complete result looks up the recorded ssid.
                if (stdBlobRsp.getStdBlobResultCode().complete()) {
                    synchronized (ML) {
                        int reqId = stdBlobRsp.getRequestId();
                        String ssid = ML.connectHiddenWifiReqs.get(reqId);
                        BConnectResult connectResult = connectHiddenWifiRsp.getConnectResult();
                        // The ssid is null when the request id was never recorded, for instance
                        // because one of the parts sent by sendConnectHiddenWifi failed to write.
                        if (ssid != null && connectResult != null) {
                            notifyConnectHiddenWifiRsp(reqId, ssid, connectResult);
                        } else {
                            L.e("processPacket", type, "bad ssid/connectResult", ssid, connectResult);
                        }
                    }
                }
                break;

            case BForgetWifiPacket:
                BForgetWifiPacket.Rsp forgetRsp = (BForgetWifiPacket.Rsp) packet;
                int wifiNetworkId2 = forgetRsp.getWifiNetworkId();
                synchronized (ML) {
                    // As with connect responses, a forget response is reported only while the
                    // network id is still present in the cached scan results.
                    WifiNetworkImplem wifiNetwork = ML.wifiNetworks.get(wifiNetworkId2);
                    if (wifiNetwork != null) {
                        notifyForgetRsp(wifiNetwork, forgetRsp.getResult());
                    } else {
                        L.e("processPacket BForgetWifiPacket nw not found", wifiNetworkId2);
                    }
                }
                break;

            case BAllowWifiPacket:
                notifyAllowedRsp(((BAllowWifiPacket) packet).isAllowed());
                break;
        }
    }

    @Override
    public void removeListener(@NonNull Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    public boolean sendAllowWifi(boolean allowed) {
        L.i("sendAllowWifi", allowed);
        // The returned value comes from the write call. The device's answer reaches listeners
        // separately, when processPacket sees a BAllowWifiPacket.
        return executeWriteCommand(BAllowWifiPacket.encodeReqRsp(allowed), Packet.Type.BAllowWifiPacket).success();
    }

    @Override
    public boolean sendConnectWifi(@NonNull BWifiNetwork wifiNetwork, @NonNull String password) {
        L.i("sendConnectWifi", wifiNetwork);
        boolean ok = true;

        int wifiNetworkId = wifiNetwork.getId();
        // The codec splits the network id and password into as many byte arrays as the current
        // maximum packet size requires.
        Array<byte[]> parts = BConnectWifiCodec.encodeReqParts(wifiNetworkId, password, getMaxPacketSize());
        final int size = parts.size();
        for (int i = 0; i < size; ++i) {
            // Each part is tagged with a sequence id derived from the network id. For network 7
            // sent in three parts, the ids are 700, 701 and 702.
            int sequenceId = wifiNetworkId * 100 + i;
            // every part is sent, even after a failed one
            ok &= executeWriteCommand(parts.get(i), Packet.Type.BConnectWifiPacket, sequenceId).success();
        }

        // True only if every part was written successfully.
        return ok;
    }

    @Override
    public boolean sendConnectHiddenWifi(int requestId, @NonNull String ssid, @NonNull String password) {
        L.i("sendConnectHiddenWifi", ssid);
        boolean ok = true;

        // The caller chooses the request id, and the response echoes it back in its StdBlobRsp.
        // Sequence ids follow the same scheme as connect: request 12 in two parts gives 1200 and
        // 1201.
        Array<byte[]> parts = BConnectHiddenWifiCodec.encodeReqParts(requestId, ssid, password, getMaxPacketSize());
        final int size = parts.size();
        for (int i = 0; i < size; ++i) {
            int sequenceId = requestId * 100 + i;
            // every part is sent, even after a failed one
            ok &= executeWriteCommand(parts.get(i), Packet.Type.BConnectHiddenWifiReqPart, sequenceId).success();
        }

        // The ssid is recorded only when all parts were written. A request with any failed part
        // therefore cannot be matched to its response, and that response is logged as a bad ssid
        // in processPacket.
        if (ok) {
            synchronized (ML) {
                ML.connectHiddenWifiReqs.put(requestId, ssid);
            }
        }

        return ok;
    }

    @Override
    public boolean sendForgetWifi(@NonNull BWifiNetwork wifiNetwork) {
        L.i("sendForgetWifi", wifiNetwork);
        // Only the network id is sent; processPacket matches the response back to the cached entry
        // by that same id.
        return executeWriteCommand(BForgetWifiPacket.encodeReq(wifiNetwork.getId()),
                Packet.Type.BForgetWifiPacket).success();
    }

    @Override
    public boolean sendGetWifiStatus() {
        L.i("sendGetWifiStatus");
        return executeWriteCommand(BWifiStatusPacket.encodeReq(), Packet.Type.BWifiStatusPacket).success();
    }

    @Override
    public boolean sendStartWifiScan() {
        L.i("sendStartWifiScan");
        return executeWriteCommand(BStartWifiScanPacket.encodeReq(), Packet.Type.BStartWifiScanPacket).success();
    }

    @Override
    public boolean sendStopWifiScan() {
        L.i("sendStopWifiScan");
        return executeWriteCommand(BStopWifiScanPacket.encodeReq(), Packet.Type.BStopWifiScanPacket).success();
    }

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    @Override
    protected void onDeviceNotConnected() {
        super.onDeviceNotConnected();

        // After a disconnect getWifiStatus returns null until the next status packet arrives. The
        // cached scan entries and the hidden-request map are left as they are.
        synchronized (ML) {
            ML.wifiStatus.status = null;
            ML.wifiStatus.ssid = null;
        }
    }

    private void notifyConnectRsp(@NonNull final BWifiNetwork nw, @NonNull final BConnectResult result) {
        L.v("notifyConnectRsp", result);

        // Each notify method returns early when no listener is registered, skipping the post.
        // Otherwise it posts one runnable that calls every listener present when the runnable
        // runs, not when it was posted.
        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onConnectWifiRsp(nw, result);
                }
            }
        });
    }

    private void notifyConnectHiddenWifiRsp(final int requestId,
                                            @NonNull final String ssid,
                                            @NonNull final BConnectResult connectResult) {
        // The ssid is passed along because the hidden-connect response carries only the request
        // id.
        L.v("notifyConnectHiddenWifiRsp", requestId, connectResult);

        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onConnectHiddenWifiRsp(requestId, ssid, connectResult);
                }
            }
        });
    }

    private void notifyAllowedRsp(final boolean allowed) {
        L.v("notifyAllowedRsp", allowed);

        if (mListeners.isEmpty()) return;

        // Runs on the handler thread, so listeners may call back into this class without being
        // inside the packet-processing call.
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onAllowWifiRsp(allowed);
                }
            }
        });
    }

    private void notifyForgetRsp(@NonNull final BWifiNetwork nw, @NonNull final BForgetResult result) {
        L.v("notifyForgetRsp", result);

        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onForgetWifiRsp(nw, result);
                }
            }
        });
    }

    private void notifyStartWifiScanRsp(@NonNull final BStartScanResult result) {
        L.v("notifyStartWifiScanRsp", result);

        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onStartWifiScanRsp(result);
                }
            }
        });
    }

    private void notifyStopWifiScanRsp(@NonNull final BStopScanResult result) {
        L.v("notifyStopWifiScanRsp", result);

        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onStopWifiScanRsp(result);
                }
            }
        });
    }

    /**
     * Called while ML is held, but the listener code runs later from the handler, after the lock
     * has been released.
     */
    private void notifyUpdateWifiNetwork(@NonNull final BWifiNetwork wifiNetwork) {
        L.v("notifyUpdateWifiNetwork", wifiNetwork);

        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onWifiScanResult(wifiNetwork);
                }
            }
        });
    }

    /**
     * The shared status instance is passed, so a listener reads whatever values it holds at the
     * moment the listener runs, which may include changes from later packets.
     */
    private void notifyWifiStatus(final @NonNull BWifiStatus status) {
        L.v("notifyWifiStatus", status);

        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onWifiStatus(status);
                }
            }
        });
    }

    /**
     * Joins the two packets describing one scanned network. Each getter falls back to a default
     * when its packet is missing, although getWifiNetworks only exposes entries that have both.
     */
    private static class WifiNetworkImplem implements BWifiNetwork {

        final int id;

        @Nullable
        BWifiNetworkDataPacket.Rsp dataPacket;

        @Nullable
        BWifiNetworkNamePacket.Rsp namePacket;

        public WifiNetworkImplem(int id) {
            this.id = id;
        }

        @Override
        public byte[] getBssid() {
            // Without a data packet it returns six zero bytes, the length of a bssid.
            return dataPacket != null ? dataPacket.getBssid() : new byte[6];
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public int getSignalLevel() {
            return dataPacket != null ? dataPacket.getLevel() : 0;
        }

        @Override
        @NonNull
        public BSecurityType getSecurityType() {
            // Falls back to OPEN so the @NonNull contract holds even without a data packet.
            return dataPacket != null ? dataPacket.getSecurityType() : BSecurityType.OPEN;
        }

        @Override
        @NonNull
        public String getSsid() {
            // The empty-string fallback keeps the @NonNull contract when the name packet has not
            // arrived.
            return namePacket != null ? namePacket.getSsid() : "";
        }

        @Override
        public boolean isAvailable() {
            return dataPacket != null ? dataPacket.isAvailable() : false;
        }

        @Override
        public boolean isConnected() {
            return dataPacket != null ? dataPacket.isConnected() : false;
        }

        @Override
        public boolean isSaved() {
            return dataPacket != null ? dataPacket.isSaved() : false;
        }

        @Override
        public String toString() {
            return "WifiNetworkImplem [id=" + id + ", dataPacket=" + dataPacket + ", namePacket=" + namePacket + "]";
        }

        @Override
        public boolean hasAuthError() {
            return dataPacket != null ? dataPacket.hasAuthError() : false;
        }
    }

    /**
     * Combines the last status packet with the ssid taken from id-255 name packets. Without a
     * status packet, getState returns 1 and the other status getters return 0 or false.
     */
    private static class WifiStatusImplem implements BWifiStatus {

        @Nullable
        BWifiStatusPacket.Rsp status;

        @Nullable
        String ssid;

        @Override
        public int getConnectionState() {
            return status != null ? status.getConnectionState() : 0;
        }

        @Override
        @Nullable
        public String getSsid() {
            return ssid;
        }

        @Override
        public int getState() {
            return status != null ? status.getState() : 1;
        }

        @Override
        public boolean isScanning() {
            return status != null ? status.isScanning() : false;
        }

        @Override
        public int getSignalLevel() {
            return status != null ? status.signalLevel() : 0;
        }

        /**
         * Used by processPacket and getWifiStatus to decide whether the status may be exposed or
         * notified.
         */
        boolean isReady() {
            return status != null;
        }

        @Override
        public String toString() {
            return "WifiStatusImplem [ssid=" + ssid + " " + status + "]";
        }

        @Override
        public boolean isAllowed() {
            // Reports false until a status packet has arrived, whatever was last sent through
            // sendAllowWifi.
            return status != null ? status.isAllowed() : false;
        }

    }

}
