/*
 * Sends share commands to a bolt device and turns its replies into listener callbacks. Each
 * request is encoded by a packet codec and written with executeWriteCommand. processPacket sorts
 * replies by type and passes them to notifiers, which post them on mCallbackHandler. Auth status
 * replies are also stored per site type under a lock, so getAuthStatus returns the last reported
 * value. Rider name packets also carry clears: id 65535 clears all riders, and count 0 clears one
 * rider. Auth data can be split into several packets, and each one is sent as its own write
 * command.
 */
package com.ralrevio.connector.conn.characteristics.bolt;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.bolt.BoltShare;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.share.BDeleteShareSitePacket;
import com.ralrevio.connector.packets.bolt.share.BGetShareSiteAuthStatusPacket;
import com.ralrevio.connector.packets.bolt.share.BSetRiderLocationPacket;
import com.ralrevio.connector.packets.bolt.share.BSetRiderNamePacket;
import com.ralrevio.connector.packets.bolt.share.BShareAuthDataCodec;
import com.ralrevio.connector.util.Features;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public class BShareHelper extends ControlPointHelper implements BoltShare {

    @NonNull
    private static final Logger L = new Logger("BShareHelper");

    /**
     * State that must only be accessed while synchronized on this instance.
     */
    private static class MustLock {
        /**
         * Holds the last status the device reported for each site type. An entry exists only after
         * a BGetShareSiteAuthStatusPacket reply for that site has been processed.
         */
        @NonNull
        final Map<BoltShare.BShareSiteType, BAuthStatus> authStatus = new HashMap<>();
    }

    /**
     * A copy-on-write set lets listeners be added or removed from any thread while posted
     * runnables are iterating. Each loop walks a snapshot of the set, and adding the same listener
     * twice has no effect.
     */
    @NonNull
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();

    @NonNull
    private final MustLock ML = new MustLock();

    public BShareHelper(@NonNull Observer observer) {
        super(observer, BTLECharacteristic.Type.BOLT_SHARE);
    }

    @Override
    public void addListener(@NonNull Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public BAuthStatus getAuthStatus(BShareSiteType siteType) {
        synchronized (ML) {
            // Returns null for any site type whose status has not been reported yet.
            return ML.authStatus.get(siteType);
        }
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        // Packet types not listed here are ignored.
        switch (packet.getType()) {
            case BSetRiderNamePacket: {
                final BSetRiderNamePacket p = (BSetRiderNamePacket) packet;
                notifySetRiderInfo(p.getId(), p.getName(), p.getCount());
                break;
            }
            case BSetRiderLocationPacket: {
                final BSetRiderLocationPacket p = (BSetRiderLocationPacket) packet;
                notifySetRiderInfo(p.getId(), p.getLocationTimeMs(), p.getLat(), p.getLon());
                break;
            }
            case BDeleteShareSitePacket: {
                final BDeleteShareSitePacket p = (BDeleteShareSitePacket) packet;
                notifyDeleteShareSite(p.getSiteType());
                break;
            }
            case BShareAuthDataPacket: {
                final BShareAuthDataCodec.Rsp rsp = (BShareAuthDataCodec.Rsp) packet;
                final BShareSiteType sst = rsp.getSiteType();
                final BAuthResult result = rsp.getResult();
                // Replies whose result is PACKET_RCVD stop here. Every other result is passed to
                // onSetAuthData.
                if (result != BAuthResult.PACKET_RCVD) {
                    notifySetAuthData(sst, result);
                }
                break;
            }
            case BGetShareSiteAuthStatusPacket: {
                final BGetShareSiteAuthStatusPacket.Rsp rsp = (BGetShareSiteAuthStatusPacket.Rsp) packet;
                final BShareSiteType sst = rsp.getSiteType();
                final BAuthStatus status = rsp.getStatus();

                // The status is stored before the notification is posted, so a listener that calls
                // getAuthStatus from onAuthStatus sees the new value.
                synchronized (ML) {
                    ML.authStatus.put(sst, status);
                }

                notifyAuthStatus(sst, status);
                break;
            }
        }
    }

    @Override
    public void removeListener(@NonNull Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    public boolean sendClearAllRiderInfo() {
        L.i("sendClearAllRiderInfo");
        // Id 65535 with an empty name and count 0 asks for all riders to be cleared. The same
        // value is used as the command id. notifySetRiderInfo turns an incoming 65535 back into
        // onClearAllRiderInfo.
        byte[] data = BSetRiderNamePacket.encodeReqRsp(65535, "", 0);
        return executeWriteCommand(data, Packet.Type.BSetRiderNamePacket, 65535).success();
    }

    @Override
    public boolean sendClearRiderInfo(int id) {
        L.i("sendClearRiderInfo", id);

        // 65535 is reserved for clear-all, so a single rider id must be in the range 0 to 65534.
        if ((id < 0) || (id > 65534))
            throw new IllegalArgumentException("id must be between 0 and 0xFFFE " + id);

        // An empty name with count 0 encodes a clear for this one rider. An incoming packet with
        // count 0 is reported through onClearRiderInfo.
        byte[] data = BSetRiderNamePacket.encodeReqRsp(id, "", 0);
        return executeWriteCommand(data, Packet.Type.BSetRiderNamePacket, id).success();
    }

    @Override
    public boolean sendDeleteShareSite(@NonNull BoltShare.BShareSiteType siteType) {
        L.i("sendDeleteShareSite", siteType);

        byte[] data = BDeleteShareSitePacket.encodeReqRsp(siteType);
        // The site type code is used as the command id, so delete requests for different sites get
        // different ids.
        return executeWriteCommand(data, Packet.Type.BDeleteShareSitePacket, siteType.getCode()).success();
    }

    @Override
    public boolean sendGetAllAuthStatus() {
        boolean ok = true;
        // The non-short-circuit &= makes sure a request goes out for every site type even after an
        // earlier one fails. The result is true only if every send succeeded.
        for (BShareSiteType siteType : BShareSiteType.VALUES) {
            ok &= sendGetAuthStatus(siteType);
        }
        return ok;
    }

    @Override
    public boolean sendGetAuthStatus(@NonNull BoltShare.BShareSiteType siteType) {
        L.i("sendGetAuthStatus", siteType);

        byte[] data = BGetShareSiteAuthStatusPacket.encodeReq(siteType);
        return executeWriteCommand(data, Packet.Type.BGetShareSiteAuthStatusPacket, siteType.getCode()).success();
    }

    @Override
    public boolean sendSetAuthDataTokens(@NonNull BoltShare.BShareSiteType siteType, @NonNull String accessToken, String refreshToken) {
        L.i("sendSetAuthDataTokens", siteType);
        // With a refresh token, two parts are encoded (access, then refresh). Without one, only
        // the access token is sent.
        if (refreshToken != null) {
            return sendSetAuthDataStrings(siteType, accessToken, refreshToken);
        } else {
            return sendSetAuthDataStrings(siteType, accessToken);
        }
    }

    @Override
    public boolean sendSetAuthDataBasic(@NonNull BoltShare.BShareSiteType siteType, String username, String password) {
        L.i("sendSetAuthDataBasic", siteType);
        return sendSetAuthDataStrings(siteType, username, password);
    }

    @Override
    public boolean sendSetAuthDataWahooCloud(int accountId, @NonNull String accessToken, boolean publicAccess) {
        L.i("sendSetAuthDataWahooCloud", accountId);
        // Three string parts are sent: the account id in decimal, the access token, then "P" or
        // "S". For example, accountId 42 with publicAccess false gives "42", the token, "S".
        return sendSetAuthDataStrings(BShareSiteType.WAHOOCLOUD, "" + accountId, accessToken, (publicAccess ? "P" : "S"));
    }

    @Override
    public boolean sendSetRiderInfo(int id, long timestampMs, float latDegrees, float lonDegrees) {
        L.i("sendSetRiderInfo", id, timestampMs, latDegrees, lonDegrees);

        if ((id < 0) || (id > 65534))
            throw new IllegalArgumentException("id must be between 0 and 0xFFFE " + id);

        latDegrees = (float) Angle.fix180(latDegrees);
        lonDegrees = (float) Angle.fix180(lonDegrees);

        byte[] data = BSetRiderLocationPacket.encodeReqRsp(id, timestampMs, latDegrees, lonDegrees);
        return executeWriteCommand(data, Packet.Type.BSetRiderLocationPacket, id).success();
    }

    @Override
    public boolean sendSetRiderInfo(int id, @NonNull String riderName, int count) {
        L.i("sendSetRiderInfo", id, riderName, count);

        if ((id < 0) || (id > 65534))
            throw new IllegalArgumentException("id must be between 0 and 0xFFFE " + id);

        // The count must fit in one unsigned byte, 0 to 255.
        if ((count < 0) || (count > 255))
            throw new IllegalArgumentException("count must be between 0 and 0xFF " + count);

        byte[] data = BSetRiderNamePacket.encodeReqRsp(id, riderName, count);
        return executeWriteCommand(data, Packet.Type.BSetRiderNamePacket, id).success();
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // ControlPointHelper
    //////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();

        // 16: DEVICE_ELEMNT feature
        if (Features.isEnabled(16)) {
            registerCapability(Capability.CapabilityType.BoltShare);
        } else {
            // The BoltShare capability is not registered here, and the error is only logged.
            L.e("onDeviceConnected Feature DEVICE_ELEMNT not enabled");
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Notifiers
    //////////////////////////////////////////////////////////////////////////////////////

    private void notifyAuthStatus(@NonNull final BShareSiteType sst, @NonNull final BAuthStatus status) {
        L.v("notifyAuthStatus", sst, status);

        // When no listeners are present, nothing is posted, so a listener added after this check
        // misses this event.
        if (mListeners.isEmpty())
            return;

        // Callbacks run on the thread of mCallbackHandler, not the caller's thread. The arguments
        // are captured as finals so the runnable can read them later.
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onAuthStatus(sst, status);
                }
            }
        });
    }

    private void notifyDeleteShareSite(@NonNull final BShareSiteType siteType) {
        L.v("notifyDeleteShareSite", siteType);

        if (mListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onDeleteShareSite(siteType);
                }
            }
        });
    }

    private void notifySetAuthData(@NonNull final BShareSiteType sst, @NonNull final BAuthResult result) {
        L.ve(result.ok(), "notifySetAuthData", sst, result);

        if (mListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onSetAuthData(sst, result);
                }
            }
        });
    }

    private void notifySetRiderInfo(final int id, final long timeMs, final float lat, final float lon) {
        L.v("notifySetRiderInfo", id, timeMs, lat, lon);

        if (mListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onSetRiderInfo(id, timeMs, lat, lon);
                }
            }
        });
    }

    private void notifySetRiderInfo(final int id, @NonNull final String name, final int count) {
        L.v("notifySetRiderInfo", id, name, count);

        if (mListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    // The checks run in this order, so id 65535 wins over any count. For example,
                    // id 7 with count 0 calls onClearRiderInfo(7), while id 7 with count 3 calls
                    // onSetRiderInfo(7, name, 3).
                    if (id == 65535) {
                        listener.onClearAllRiderInfo();
                    } else if (count == 0) {
                        listener.onClearRiderInfo(id);
                    } else {
                        listener.onSetRiderInfo(id, name, count);
                    }
                }
            }
        });
    }

    private boolean sendSetAuthDataStrings(@NonNull BShareSiteType siteType, @NonNull String... parts) {
        L.i("sendSetAuthDataStrings", siteType);

        boolean ok = true;

        // The parts are encoded into packets that each fit getMaxPacketSize. A null return means
        // encoding failed, and nothing is sent.
        Array<byte[]> packets = BShareAuthDataCodec.encodeReqParts(siteType, parts, getMaxPacketSize());

        if (packets == null) {
            L.e("sendSetAuthDataStrings encodeReqParts FAILED");
            ok = false;
        } else {
            int size = packets.size();
            for (int i = 0; i < size; i += 1) {
                byte[] data = packets.get(i);
                // Each packet gets its own command id from the site code and the packet index. For
                // example, site code 3 with packet index 2 gives 302.
                int commandId = (siteType.getCode() * 100) + i;
                // The remaining packets are still sent after a failed write. ok ends up true only
                // if every packet was written successfully.
                ok &= executeWriteCommand(data, Packet.Type.BShareAuthDataPacket, commandId).success();
            }
        }

        return ok;
    }
}
