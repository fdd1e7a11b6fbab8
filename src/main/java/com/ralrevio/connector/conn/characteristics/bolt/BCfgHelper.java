/*
 * Keeps a local cache of the device's configuration state and relays configuration traffic between
 * callers and the BOLT_CFG characteristic. Outgoing send* methods encode a request, split larger
 * payloads into parts sized by getMaxPacketSize, and hand each part to executeWriteCommand with a
 * packet type and, for most, an integer key. Incoming packets arrive through processPacket, which
 * updates the cache in MustLock under synchronized (ML) and then calls a notify* method.
 * Multi-part incoming blobs are put back together by receiver objects: two fixed ones for route
 * info and plan id, and per-blob ones for display config and preferences that are created on
 * sequence 0 and removed when they finish. Each notify* method, when listeners are registered,
 * posts a Runnable to mCallbackHandler that loops over them.
 */
package com.ralrevio.connector.conn.characteristics.bolt;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.LongSparseArray;
import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.BlobReceiver;
import com.ralrevio.connector.packets.bolt.blob.IBlob;
import com.ralrevio.connector.packets.bolt.blob.IBlobPacket;
import com.ralrevio.connector.packets.bolt.blob.StdBlobReceiver;
import com.ralrevio.connector.packets.bolt.blob.StdBlobResult;
import com.ralrevio.connector.packets.bolt.blob.StdBlobResultCode;
import com.ralrevio.connector.packets.bolt.cfg.BBoltCfgPacket;
import com.ralrevio.connector.packets.bolt.cfg.BCfgPacket;
import com.ralrevio.connector.packets.bolt.cfg.BCompCfgPacket;
import com.ralrevio.connector.packets.bolt.cfg.BDisplayCfgCodec;
import com.ralrevio.connector.packets.bolt.cfg.BDisplayCfgResetPacket;
import com.ralrevio.connector.packets.bolt.cfg.BGetAllBoltOwnedCfgPacketV2;
import com.ralrevio.connector.packets.bolt.cfg.BGetPlanIdReq;
import com.ralrevio.connector.packets.bolt.cfg.BGetRouteInfoReq;
import com.ralrevio.connector.packets.bolt.cfg.BGetSensorCfgPacketV2;
import com.ralrevio.connector.packets.bolt.cfg.BMapActionCfgPacket;
import com.ralrevio.connector.packets.bolt.cfg.BMapStatusCfgPacket;
import com.ralrevio.connector.packets.bolt.cfg.BPartitionInfoCfgPacket;
import com.ralrevio.connector.packets.bolt.cfg.BPlanIdCodec;
import com.ralrevio.connector.packets.bolt.cfg.BRouteInfoCodec;
import com.ralrevio.connector.packets.bolt.cfg.BSensorCfgPacket;
import com.ralrevio.connector.packets.bolt.cfg.BUpgradeActionPacket;
import com.ralrevio.connector.packets.bolt.cfg.CruxBoltPrefsCodec;
import com.ralrevio.connector.util.Features;
import com.ralrevio.crux.codecs.bolt.CruxBoltUpgradeAction;
import com.ralrevio.crux.plan.CruxPlanId;
import com.ralrevio.crux.plan.CruxPlanManager;
import com.ralrevio.crux.product_specific.bolt.CruxBoltPrefs;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The constructor binds the helper to the BOLT_CFG characteristic. Listener registration, cached
 * reads and send requests are the BoltCfg methods. processPacket, onDeviceConnected,
 * onDeviceNotConnected and clearListeners are the ControlPointHelper hooks.
 */
public class BCfgHelper extends ControlPointHelper implements BoltCfg {

    @NonNull
    private final static Logger L = new Logger("BCfgHelper");

    /**
     * Both the lock and the holder of all mutable device state. Every read or write of its fields
     * in this class happens inside synchronized (ML), so getters and processPacket see each
     * other's updates as a whole.
     */
    @NonNull
    private final BCfgHelper.MustLock ML = new BCfgHelper.MustLock();

    private static class MustLock {
        /**
         * Last plan id set by mPlanIdReceiver. It is null both before any report and after the
         * device reports it has none.
         */
        CruxPlanId planId;

        /**
         * Latest non-null value per bolt config type from BBoltCfgPacketV1 packets. A newer report
         * for the same type overwrites the old one.
         */
        @NonNull
        final Map<BBoltCfg, Object> boltValues = new HashMap<>();

        /**
         * Latest non-null value per comp config type from BCompCfgPacketV1 packets, overwritten
         * per type like boltValues.
         */
        @NonNull
        final Map<BCompCfg, Object> compValues = new HashMap<>();

        /**
         * Display config transfers in progress, keyed by blob ID. An entry exists from its
         * sequence-0 packet until DisplayCfgReceiver.done removes it.
         */
        @NonNull
        final SparseArray<DisplayCfgReceiver> displayReceivers = new SparseArray<>();

        /**
         * Preference transfers in progress, keyed by blob ID. Entries are added on a sequence-0
         * BlobPart and removed in CruxBoltPrefsReceiver.onComplete.
         */
        @NonNull
        final SparseArray<CruxBoltPrefsReceiver> cfgSetReceivers = new SparseArray<>();

        /**
         * Last status per tile pack ID. Each BMapStatusCfgPacket replaces the entry, and this
         * class never removes one.
         */
        @NonNull
        final LongSparseArray<BMapTilePackStatus> tilePackStatuses = new LongSparseArray<>();

        /**
         * Latest whole partition info packet per partition type, read by the free and total space
         * getters.
         */
        @NonNull
        final SparseArray<BPartitionInfoCfgPacket> partitionInfos = new SparseArray<>();

        /**
         * Map sync state. It starts at 0 and is reset to 0 on disconnect. sendMapAction for action
         * 0 sets it to 1 or 0, and map action responses 0 and 1 set it to 1 and 2.
         */
        int tilePackSyncState = 0;
    }

    /**
     * Copy-on-write set, so notify Runnables iterate over a snapshot while listeners are added or
     * removed without a ConcurrentModificationException. Registering the same listener twice has
     * no effect.
     */
    @NonNull
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();

    /**
     * One long-lived receiver that puts together route info blobs framed by the ROUTE_INFO_REQ and
     * ROUTE_INFO_REQ_LAST opcodes. processPacket feeds it every BSendRouteInfoReqPart.
     */
    @NonNull
    private final StdBlobReceiver mRouteInfoReceiver = new StdBlobReceiver(BCfgPacket.OpCode.ROUTE_INFO_REQ.getCode(),
                                                                           BCfgPacket.OpCode.ROUTE_INFO_REQ_LAST.getCode(),
                                                                           null) {

        @NonNull
        private final Logger L = new Logger("BCfgHelper-RouteInfoReceiver");

        @NonNull
        @Override
        protected Logger L() {
            return L;
        }

        @NonNull
        @Override
        protected StdBlobResult onBlob(int requestId, int lastSequence, @NonNull IBlob blob) {
            // Route info bytes go to listeners as received, with no decoding, so a complete blob
            // always yields SUCCESS.
            byte[] bytes = blob.getData();
            notifyRouteInfo(requestId, bytes);
            return StdBlobResult.SUCCESS;
        }
    };

    /**
     * Puts together plan id blobs framed by PLAN_ID_REQ and PLAN_ID_REQ_LAST. It is the only
     * writer of ML.planId.
     */
    @NonNull
    private final StdBlobReceiver mPlanIdReceiver = new StdBlobReceiver(BCfgPacket.OpCode.PLAN_ID_REQ.getCode(),
                                                                        BCfgPacket.OpCode.PLAN_ID_REQ_LAST.getCode(),
                                                                        null) {

        @NonNull
        private final Logger L = new Logger("BCfgHelper-PlanIdReceiver");

        @NonNull
        @Override
        protected Logger L() {
            return L;
        }

        @NonNull
        @Override
        protected StdBlobResult onBlob(int requestId, int lastSequence, @NonNull IBlob blob) {
            byte[] bytes = blob.getData();
            CruxPlanId planId;

            // NOTE - Bolt reports 00 if no current planid
            if ((bytes.length == 1) && (bytes[0] == 0)) {
                planId = null;

            } else {
                // Any other payload must decode as a CruxPlanId. On failure the method returns
                // DECODING_ERROR before touching ML.planId or notifying, so the previous cached
                // plan id stays.
                Decoder decoder = new Decoder(bytes);
                planId = CruxPlanId.decode(decoder);

                if (planId == null) {
                    L.e("onBlob CruxPlanId.decode FAILED");
                    return StdBlobResult.DECODING_ERROR;
                }
            }

            // The cache is written under the lock before listeners are told, in the same order
            // processPacket uses for other values.
            synchronized (ML) {
                ML.planId = planId;
            }

            notifyPlanId(requestId, planId);
            return StdBlobResult.SUCCESS;
        }
    };

    /**
     * Counter for map action write keys. incrementAndGet makes the first key 1 and gives each call
     * a distinct key.
     */
    @NonNull
    private final AtomicInteger mMapActionRequestId = new AtomicInteger(0);

    /**
     * The observer is passed straight to ControlPointHelper together with the characteristic type
     * this helper serves.
     */
    public BCfgHelper(@NonNull Observer observer) {
        super(observer, BTLECharacteristic.Type.BOLT_CFG);
    }

    //
    // BoltCfg
    //

    @Override
    public void addListener(@NonNull Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeListener(@NonNull Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    @NonNull
    public Set<Long> /* <tilepackid> */ getActiveMapTilePackIds() {
        // A fresh set is built on each call, so callers can keep or change it without touching the
        // cache.
        Set<Long> aa = new HashSet<>();

        synchronized (ML) {
            // Index-based iteration over the LongSparseArray. Reading size once is sound because
            // holding ML keeps processPacket from adding entries meanwhile.
            for (int idx = 0, mx = ML.tilePackStatuses.size(); idx < mx; ++idx) {
                long tilePackId = ML.tilePackStatuses.keyAt(idx);
                // A null or inactive status leaves that tile pack out of the result.
                BMapTilePackStatus status = ML.tilePackStatuses.get(tilePackId);

                if ((status != null) && status.isActive()) {
                    aa.add(tilePackId);
                }
            }
        }

        return aa;
    }

    @Nullable
    @Override
    public Object getBoltCfg(@NonNull BBoltCfg boltCfgType) {
        synchronized (ML) {
            // Returns null until a non-null value for this type has arrived in processPacket.
            // sendGetBoltCfg_V1 only requests it and does not fill this map itself.
            return ML.boltValues.get(boltCfgType);
        }
    }

    @Nullable
    @Override
    public Object getCompCfg(@NonNull BCompCfg compCfgType) {
        synchronized (ML) {
            return ML.compValues.get(compCfgType);
        }
    }

    @Nullable
    @Override
    public Long getFreeSpaceBytes(int partitionType) {
        synchronized (ML) {
            BPartitionInfoCfgPacket partitionInfoCfgPacket = ML.partitionInfos.get(partitionType);
            // Returns null when no partition info for this type has arrived yet, which keeps an
            // unknown size apart from a real zero.
            return (partitionInfoCfgPacket != null) ? partitionInfoCfgPacket.getFreeSpaceBytes() : null;
        }
    }

    @Override
    public BMapTilePackStatus getMapTilePackStatus(long tilePackId) {
        synchronized (ML) {
            // Returns null for a tile pack ID that has never been reported.
            return ML.tilePackStatuses.get(tilePackId);
        }
    }

    @Override
    public int getMapTilePackSyncState() {
        synchronized (ML) {
            return ML.tilePackSyncState;
        }
    }

    @Nullable
    @Override
    public Long getTotalSpaceBytes(int partitionType) {
        synchronized (ML) {
            BPartitionInfoCfgPacket partitionInfoCfgPacket = ML.partitionInfos.get(partitionType);
            return (partitionInfoCfgPacket != null) ? partitionInfoCfgPacket.getTotalSpaceBytes() : null;
        }
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        // Dispatches on packet type. Each branch casts to the class that type arrives as, and
        // unlisted types fall to default and are ignored.
        Packet.Type packetType = packet.getType();
        switch (packetType) {
        case BMapActionCfgPacket: {
            BMapActionCfgPacket.Rsp rsp = (BMapActionCfgPacket.Rsp) packet;

            int mapAction = rsp.getMapAction();

            // Only actions 0 and 1 move the sync state, to 1 and 2. Other actions leave it alone
            // but still reach listeners below.
            switch (mapAction) {
            case 0:
                synchronized (ML) {
                    ML.tilePackSyncState = 1;
                    // Notifying inside the lock only posts a Runnable, so listeners never run
                    // while ML is held. The int is captured by value, so later state changes don't
                    // alter what they receive.
                    notifyMapSyncStateChanged(ML.tilePackSyncState);
                }
                break;
            case 1:
                synchronized (ML) {
                    ML.tilePackSyncState = 2;
                    notifyMapSyncStateChanged(ML.tilePackSyncState);
                }
                break;
            }

            // Listeners get every map action response, whatever the action code.
            notifyMapActionRsp(mapAction, rsp.getTilePackId(), rsp.result());
            break;
        }
        case BMapStatusCfgPacket: {
            BMapStatusCfgPacket bMapStatusCfgPacket = (BMapStatusCfgPacket) packet;
            BMapTilePackStatus status = bMapStatusCfgPacket.getStatus();

            BMapTilePackStatus prevStatus;

            synchronized (ML) {
                long tilePackId = status.getTilePackId();

                // The old status is captured before the put so listeners get both. prevStatus is
                // null the first time a tile pack is reported.
                prevStatus = ML.tilePackStatuses.get(tilePackId);
                ML.tilePackStatuses.put(tilePackId, status);
            }

            notifyMapTilePackStatusRsp(prevStatus, status);
            break;
        }
        case BPartitionInfoCfgPacket: {
            BPartitionInfoCfgPacket bPartitionInfoCfgPacket = (BPartitionInfoCfgPacket) packet;

            int partitionType = bPartitionInfoCfgPacket.getPartitionType();

            synchronized (ML) {
                // The whole packet is kept. getFreeSpaceBytes and getTotalSpaceBytes read their
                // values from it later.
                ML.partitionInfos.put(partitionType, bPartitionInfoCfgPacket);
            }

            notifyPartitionInfoRsp(partitionType, bPartitionInfoCfgPacket.getFreeSpaceBytes(),
                                   bPartitionInfoCfgPacket.getTotalSpaceBytes());
            break;
        }
        case BCompCfgPacketV1: {
            BCompCfgPacket compCfgPacket = (BCompCfgPacket) packet;

            BCompCfg cfgType = compCfgPacket.getCfgType();
            Object value = compCfgPacket.getValue();

            // A null value is logged and dropped: it is neither cached nor notified, so getCompCfg
            // keeps returning the previous value.
            if (value != null) {
                synchronized (ML) {
                    ML.compValues.put(cfgType, value);
                }
                notifyCompCfg(cfgType, value, compCfgPacket.getUpdateTime());
            } else {
                L.e("processPacket unexpected null value", cfgType);
            }

            break;
        }
        case BBoltCfgPacketV1: {
            BBoltCfgPacket boltCfgPacket = (BBoltCfgPacket) packet;

            BBoltCfg cfgType = boltCfgPacket.getCfgType();
            Object value = boltCfgPacket.getValue();

            if (value != null) {
                synchronized (ML) {
                    ML.boltValues.put(cfgType, value);
                }
                notifyBoltCfg(cfgType, value);
            } else {
                L.e("processPacket unexpected null value", cfgType);
            }

            break;
        }
        case BSensorCfgPacket: {
            BSensorCfgPacket sensorCfgPacket = (BSensorCfgPacket) packet;

            BSensorCfg cfgType = sensorCfgPacket.getCfgType();
            int sensorId = sensorCfgPacket.getSensorId();
            Object value = sensorCfgPacket.getValue();

            // Sensor values are only forwarded to listeners. Unlike bolt and comp values, they are
            // not cached.
            if (value != null) {
                notifySensorCfg(sensorId, cfgType, value);
            } else {
                L.e("processPacket unexpected null value", cfgType);
            }

            break;
        }
        case BDisplayCfgResetPacket: {
            BDisplayCfgResetPacket displayCfgResetPacket = (BDisplayCfgResetPacket) packet;
            // The reset result goes straight to listeners. No cached state changes.
            notifyDisplayCfgReset(displayCfgResetPacket.getResult());
            break;
        }
        case BDisplayCfgPacket: {
            // A BDisplayCfgPacket may be an incoming part of a display config blob, a response to
            // one of this helper's sends, or neither. The two instanceof checks are independent.
            if (packet instanceof BDisplayCfgCodec.SendPacketReq) {
                BDisplayCfgCodec.SendPacketReq req = (BDisplayCfgCodec.SendPacketReq) packet;
                synchronized (ML) {
                    Integer blobId = req.getBlobId();
                    if (blobId == null) {
                        L.e("processPacket", packetType, "missing blob ID");
                        // This return leaves processPacket entirely, so the response check below
                        // is skipped for this packet.
                        return;
                    }

                    // Parts after the first go to the receiver already registered for this blob
                    // ID, and that receiver checks their ordering.
                    DisplayCfgReceiver receiver = ML.displayReceivers.get(blobId);

                    if (receiver != null) {
                        receiver.addPacket(req);

                    } else {
                        int sequence = req.getSequence();
                        // Only a sequence-0 part may start a transfer. A later part with no
                        // receiver is logged and dropped, for example after done() removed the
                        // receiver on an ordering error.
                        if (sequence == 0) {
                            // The blob ID doubles as the receiver's requestId, and done() uses it
                            // to remove this entry again.
                            receiver = new DisplayCfgReceiver(blobId, sequence);
                            ML.displayReceivers.put(blobId, receiver);
                            receiver.addPacket(req);
                        } else {
                            L.e("processPacket", packetType, "new blob transfers must start with seq 0", sequence);
                        }
                    }
                }
            }

            if (packet instanceof BDisplayCfgCodec.SendPacketRsp) {
                BDisplayCfgCodec.SendPacketRsp rsp = (BDisplayCfgCodec.SendPacketRsp) packet;
                StdBlobResultCode resultCode = rsp.getResult();
                // Only these three result codes are forwarded, and any other code is dropped
                // without a log.
                switch (resultCode) {
                case SUCCESS:
                case DECODING_ERROR:
                case OUT_OF_SEQUENCE:
                    notifySetDisplayCfgRsp(rsp.getRequestId(), resultCode);
                    break;
                }
            }
            break;
        }
        case CruxBoltPrefsPacket: {
            // Same start-on-sequence-0 handling as display config, using CruxBoltPrefsReceiver
            // objects stored in ML.cfgSetReceivers.
            if (packet instanceof CruxBoltPrefsCodec.BlobPart) {
                CruxBoltPrefsCodec.BlobPart req = (CruxBoltPrefsCodec.BlobPart) packet;
                synchronized (ML) {
                    Integer blobId = req.getBlobId();
                    if (blobId == null) {
                        L.e("processPacket", packetType, "missing blob ID");
                        return;
                    }

                    CruxBoltPrefsReceiver receiver = ML.cfgSetReceivers.get(blobId);

                    if (receiver != null) {
                        receiver.addPacket(req);

                    } else {
                        int sequence = req.getSequence();
                        if (sequence == 0) {
                            // Built with the blob ID. Its onComplete removes the entry keyed by
                            // the requestId that StdBlobReceiver passes to it.
                            receiver = new CruxBoltPrefsReceiver(blobId);
                            ML.cfgSetReceivers.put(blobId, receiver);
                            receiver.addPacket(req);
                        } else {
                            L.e("processPacket", packetType, "new blob transfers must start with seq 0", sequence);
                        }
                    }
                }
            }

            if (packet instanceof CruxBoltPrefsCodec.BlobRsp) {
                CruxBoltPrefsCodec.BlobRsp rsp = (CruxBoltPrefsCodec.BlobRsp) packet;
                StdBlobResultCode resultCode = rsp.getResult();
                switch (resultCode) {
                case SUCCESS:
                case DECODING_ERROR:
                case OUT_OF_SEQUENCE:
                    notifyCruxBoltPrefsRsp(rsp.getRequestId(), resultCode);
                    break;
                }
            }
            break;
        }

        case BUpgradeActionPacket: {
            BUpgradeActionPacket.Rsp rsp = (BUpgradeActionPacket.Rsp) packet;
            notifyUpgradeActionRsp(rsp.getUpgradeAction(), rsp.isSuccess());
            break;
        }
        case BSendRouteInfoReqPart: {
            BRouteInfoCodec.ReqPart part = (BRouteInfoCodec.ReqPart) packet;
            // All route info parts share the single mRouteInfoReceiver, which decides when a blob
            // is complete and calls onBlob.
            mRouteInfoReceiver.addPacket(part);
            break;
        }
        case BSendRouteInfoRsp: {
            BRouteInfoCodec.Rsp rsp = (BRouteInfoCodec.Rsp) packet;

            // On success listeners get the device's route info result, and 255 from
            // getBRouteInfoResult is treated as a missing result. Listeners also get 255 for
            // decoding and out-of-sequence codes. Other codes send nothing.
            switch (rsp.getStdBlobResultCode()) {
            case SUCCESS:
                int result = rsp.getBRouteInfoResult();
                if (result != 255) {
                    notifySetRouteInfoRsp(rsp.getRequestId(), result);
                } else {
                    L.e("processPacket", packetType, "unexpected missing result");
                    notifySetRouteInfoRsp(rsp.getRequestId(), 255); // NOTE Used to signify an error
                }
                break;

            case DECODING_ERROR:
            case OUT_OF_SEQUENCE:
                notifySetRouteInfoRsp(rsp.getRequestId(), 255); // NOTE Used to signify an error
                break;
            }
            break;
        }
        case BSendPlanIdReqPart: {
            BPlanIdCodec.ReqPart part = (BPlanIdCodec.ReqPart) packet;
            mPlanIdReceiver.addPacket(part);
            break;
        }
        case BSendPlanIdRsp: {
            BPlanIdCodec.Rsp rsp = (BPlanIdCodec.Rsp) packet;

            // Mirrors the route info branch. FAILED is reported when the result is missing and for
            // decoding or out-of-sequence codes.
            switch (rsp.getStdBlobResultCode()) {
            case SUCCESS:
                CruxPlanManager.CruxPlanManagerSelectPlanResult result = rsp.getResult();
                if (result != null) {
                    notifySetPlanIdRsp(rsp.getRequestId(), result);
                } else {
                    L.e("processPacket", packetType, "unexpected missing result");
                    notifySetPlanIdRsp(rsp.getRequestId(),
                                       CruxPlanManager.CruxPlanManagerSelectPlanResult.FAILED);
                }
                break;

            case DECODING_ERROR:
            case OUT_OF_SEQUENCE:
                notifySetPlanIdRsp(rsp.getRequestId(), CruxPlanManager.CruxPlanManagerSelectPlanResult.FAILED);
                break;
            }
            break;
        }
        default:
            break;
        }
    }

    @Override
    public boolean sendDisplayCfgReset() {
        L.i("sendResetDisplayCfg");
        // The return value only says whether executeWriteCommand succeeded. The device's own reset
        // result arrives later as a BDisplayCfgResetPacket.
        return executeWriteCommand(BDisplayCfgResetPacket.encodeReq(), Packet.Type.BDisplayCfgResetPacket).success();
    }

    @Override
    public boolean sendGetAllBoltOwnedCfg_V2(int requestId) {
        L.i("sendGetAllBoltOwnedCfg_V2", requestId);
        return executeWriteCommand(BGetAllBoltOwnedCfgPacketV2.encodeReq(requestId),
                                   Packet.Type.BGetAllBoltOwnedCfgPacketV2).success();
    }

    @Override
    public boolean sendGetBoltCfg_V1(@NonNull BBoltCfg boltCfgType) {
        L.i("sendGetBoltCfg_V1", boltCfgType);
        // A null value encodes a get. The key is the type's code, while sendSetBoltCfg_V1 uses its
        // negative, so a get and a set of the same type use different keys.
        return executeWriteCommand(BBoltCfgPacket.encodeReqRsp(boltCfgType, null),
                                   Packet.Type.BBoltCfgPacketV1,
                                   boltCfgType.getCode()).success();
    }

    @Override
    public boolean sendGetCompCfg_V1(@NonNull BCompCfg compCfgType) {
        L.i("sendGetCompCfg_V1", compCfgType);
        return executeWriteCommand(BCompCfgPacket.encodeReqRspV1(compCfgType, null, null),
                                   Packet.Type.BCompCfgPacketV1,
                                   compCfgType.getCode()).success();
    }

    @Override
    public boolean sendGetDisplayCfg_V1(int blobId) {
        L.i("sendGetDisplayCfg_V1", blobId);
        // The config itself arrives later as SendPacketReq parts, which processPacket hands to a
        // DisplayCfgReceiver.
        return executeWriteCommand(BDisplayCfgCodec.encodeGetCfgReq(blobId), Packet.Type.BDisplayCfgPacket).success();
    }

    @Override
    public boolean sendGetPartitionInfo(int partitionType) {
        L.i("sendGetPartitionInfo", BPartitionType.toString(partitionType));

        // The reply is a BPartitionInfoCfgPacket that fills ML.partitionInfos for the space
        // getters.
        return executeWriteCommand(BPartitionInfoCfgPacket.encodeReq(partitionType),
                                   Packet.Type.BPartitionInfoCfgPacket).success();
    }

    @Override
    public boolean sendGetPlanId(int requestId) {
        L.i("sendGetPlanId", requestId);
        // The plan id comes back as BSendPlanIdReqPart packets, which mPlanIdReceiver puts
        // together.
        return executeWriteCommand(BGetPlanIdReq.encodeReq(requestId), Packet.Type.BGetPlanIdReq).success();
    }

    @Override
    public boolean sendGetRouteInfo(int requestId) {
        L.i("sendGetRouteInfo", requestId);
        return executeWriteCommand(BGetRouteInfoReq.encodeReq(requestId), Packet.Type.BGetRouteInfoReq).success();
    }

    @Override
    public boolean sendGetSensorCfg_V1(@NonNull BSensorCfg sensorCfgType, int sensorId) {
        L.i("sendGetDeviceCfg", sensorCfgType);
        // The key combines sensor and type: sensorId 3 with code 7 gives 3 * 1000 + 7 = 3007, and
        // the matching set uses -3007.
        return executeWriteCommand(BSensorCfgPacket.encodeReqRspV1(sensorCfgType, sensorId, null),
                                   Packet.Type.BSensorCfgPacket,
                                   sensorId * 1000 + sensorCfgType.getCode()).success();
    }

    @Override
    public boolean sendGetSensorCfg_V2(int sensorId, int blobId) {
        L.i("sendGetSensorCfg_V2", sensorId);
        return executeWriteCommand(BGetSensorCfgPacketV2.encodeReq(sensorId, blobId),
                                   Packet.Type.BGetSensorCfgPacketV2).success();
    }

    @Override
    public boolean sendMapAction(int mapAction, long tilePackId) {
        L.i("sendMapAction", mapAction, tilePackId);
        // Each call takes the next map action key, so repeated actions on the same tile pack don't
        // share a key.
        boolean rv = executeWriteCommand(BMapActionCfgPacket.encodeReq(mapAction, tilePackId),
                                         Packet.Type.BMapActionCfgPacket,
                                         mMapActionRequestId.incrementAndGet()).success();

        // Only action 0 changes the sync state here. A successful write moves it to 1, a failed
        // one sets it to 0, and listeners hear either way.
        if (mapAction == 0) {
            synchronized (ML) {
                ML.tilePackSyncState = rv ? 1 : 0;
                notifyMapSyncStateChanged(ML.tilePackSyncState);
            }
        }

        return rv;
    }

    @Override
    public boolean sendSetBoltCfg_V1(@NonNull BBoltCfg boltCfgType, @NonNull Object value) {
        L.i("sendSetBoltCfg_V1", boltCfgType, value);
        // Sets use the negated code as key: for example, code 12 gives -12.
        return executeWriteCommand(BBoltCfgPacket.encodeReqRsp(boltCfgType, value),
                                   Packet.Type.BBoltCfgPacketV1,
                                   -1 * boltCfgType.getCode()).success();
    }

    @Override
    public boolean sendSetCompCfg_V1(@NonNull BCompCfg compCfgType,
                                     @NonNull Object value,
                                     @Nullable TimeInstant updateTime) {
        L.i("sendSetCompCfg_V1", compCfgType, value, updateTime);
        return executeWriteCommand(BCompCfgPacket.encodeReqRspV1(compCfgType, value, updateTime),
                                   Packet.Type.BCompCfgPacketV1,
                                   -1 * compCfgType.getCode()).success();
    }

    @Override
    public boolean sendSetCruxBoltPrefs(int requestId, @NonNull CruxBoltPrefs cruxBoltPrefs) {

        L.i("sendSetCruxBoltPrefs", requestId);
        // Splits the prefs into parts no larger than the maximum packet size. A null result means
        // encoding failed, and nothing is sent.
        Array<byte[]> payloads = CruxBoltPrefsCodec.encodeCruxBoltPrefsParts(requestId,
                                                                             cruxBoltPrefs,
                                                                             getMaxPacketSize());
        if (payloads == null) {
            L.e("sendSetCruxBoltPrefs encodeCruxBoltPrefsParts FAILED");
            return false;
        }

        int size = payloads.size();
        boolean success = true;
        int bytesSent = 0;
        // Every part is written even after one fails, because executeWriteCommand runs before the
        // && is evaluated. The method returns true only when all parts succeed.
        for (int i = 0; i < size; i++) {
            byte[] payload = payloads.get(i);
            bytesSent += payload.length;
            // Per-part key: requestId 5 with three parts gives 500, 501 and 502.
            boolean rsp = executeWriteCommand(payload, Packet.Type.CruxBoltPrefsPacket, requestId * 100 + i).success();
            success = success && rsp;
        }

        L.v("sendSetCruxBoltPrefs", bytesSent, "bytes over", size, "packets");
        return success;
    }

    @Override
    public boolean sendSetDisplayCfg_V1(int blobId, @NonNull byte[] cfg) {
        L.i("sendSetDisplayCfg_V1", blobId);
        Array<byte[]> payloads = BDisplayCfgCodec.encodeSendCfgReqPackets(blobId, cfg, getMaxPacketSize());

        boolean rv = true;
        // Same part loop as sendSetCruxBoltPrefs. &= keeps sending after a failure and returns
        // false if any part failed, with keys blobId * 100 + i.
        for (int i = 0, mx = payloads.size(); i < mx; ++i) {
            byte[] payload = payloads.get(i);
            rv &= executeWriteCommand(payload, Packet.Type.BDisplayCfgPacket, blobId * 100 + i).success();
        }
        return rv;
    }

    @Override
    public boolean sendSetPlanId(int requestId, @Nullable CruxPlanId planId) {
        L.i("sendSetPlanId", requestId, planId);

        // planId may be null and is passed to the encoder as is.
        Array<byte[]> payloads = BPlanIdCodec.encodeReqParts(requestId, planId, getMaxPacketSize());

        boolean rv = true;
        for (int i = 0, mx = payloads.size(); i < mx; ++i) {
            byte[] payload = payloads.get(i);
            // The device's answer comes back as a BSendPlanIdRsp and reaches listeners through
            // notifySetPlanIdRsp.
            rv &= executeWriteCommand(payload, Packet.Type.BSendPlanIdReqPart, requestId * 100 + i).success();
        }
        return rv;
    }

    @Override
    public boolean sendSetRouteInfo(int requestId, @NonNull byte[] routInfo) {
        L.i("sendSetRouteInfo", requestId, routInfo);

        Array<byte[]> payloads = BRouteInfoCodec.encodeReqParts(requestId, routInfo, getMaxPacketSize());

        boolean rv = true;
        for (int i = 0, mx = payloads.size(); i < mx; ++i) {
            byte[] payload = payloads.get(i);
            // The device's answer comes back as a BSendRouteInfoRsp and reaches listeners through
            // notifySetRouteInfoRsp.
            rv &= executeWriteCommand(payload, Packet.Type.BSendRouteInfoReqPart, requestId * 100 + i).success();
        }
        return rv;
    }

    @Override
    public boolean sendSetSensorCfg_V1(int sensorId, @NonNull BSensorCfg sensorCfgType, @NonNull Object value) {
        L.i("sendSetDeviceCfg", sensorCfgType, value);
        // Negated form of the get key: sensorId 3 with code 7 gives -3007.
        return executeWriteCommand(BSensorCfgPacket.encodeReqRspV1(sensorCfgType, sensorId, value),
                                   Packet.Type.BSensorCfgPacket,
                                   -1 * (sensorId * 1000 + sensorCfgType.getCode())).success();
    }

    @Override
    public boolean sendUpgradeAction(int upgradeAction) {
        L.i("sendUpgradeAction", CruxBoltUpgradeAction.toString(upgradeAction));

        // The reply is a BUpgradeActionPacket response, forwarded with its success flag through
        // notifyUpgradeActionRsp.
        return executeWriteCommand(BUpgradeActionPacket.encodeReq(upgradeAction),
                                   Packet.Type.BUpgradeActionPacket).success();
    }

    //
    // ControlPointHelper
    //

    @Override
    protected void clearListeners() {
        // Called by ControlPointHelper. Only listeners are cleared, and cached state is left
        // untouched.
        mListeners.clear();
    }

    @Override
    protected void onDeviceConnected() {
        // Superclass handling runs first. The capability is registered only when feature flag 16
        // is enabled; otherwise only an error is logged.
        super.onDeviceConnected();
        if (Features.isEnabled(16)) {
            registerCapability(Capability.CapabilityType.BoltCfg);
        } else {
            L.e("onDeviceConnected Feature DEVICE_ELEMNT not enabled");
        }
    }

    @Override
    protected void onDeviceNotConnected() {
        // Only the map sync state is reset on disconnect, to 0 with a notification. Cached config
        // values, tile pack statuses and partition info remain.
        super.onDeviceNotConnected();
        synchronized (ML) {
            ML.tilePackSyncState = 0;
            notifyMapSyncStateChanged(ML.tilePackSyncState);
        }
    }

    //
    // Notify Listeners
    //

    private void notifyBoltCfg(final @NonNull BBoltCfg boltCfgType, final @NonNull Object value) {
        // Pattern shared by every notify method below. Log the event, return early when no
        // listener is registered so no Runnable is posted, otherwise post one Runnable that calls
        // each listener in turn. Arguments are final so the Runnable can capture them.
        L.v("notifyBoltCfg", boltCfgType, value);

        // When the set is empty at this point, the event is dropped even if a listener registers
        // moments later.
        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                // The set is iterated when the Runnable runs, so it reaches the listeners
                // registered at that moment, not those at post time.
                for (Listener listener : mListeners) {
                    listener.onBoltCfg_V1(boltCfgType, value);
                }
            }
        });
    }

    private void notifyCompCfg(final @NonNull BCompCfg compCfgType,
                               final @NonNull Object value,
                               final @Nullable TimeInstant updateTime) {
        L.v("notifyCompCfg", compCfgType, value);

        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onCompCfg_V1(compCfgType, value, updateTime);
                }
            }
        });
    }

    private void notifyCruxBoltPrefs(final int requestId, final @NonNull CruxBoltPrefs cruxBoltPrefs) {
        // Called from CruxBoltPrefsReceiver.onBlob with decoded prefs from the device.
        // notifyCruxBoltPrefsRsp instead reports the device's answer to this helper's own send.
        L.v("notifyCruxBoltPrefs", requestId);

        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onCruxBoltPrefs_V2(requestId, cruxBoltPrefs);
                }
            }
        });
    }

    private void notifyCruxBoltPrefsRsp(final int requestId, final @NonNull StdBlobResultCode result) {
        L.v("notifyCruxBoltPrefsRsp", requestId, result);

        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onCruxBoltPrefsRsp_V2(requestId, result);
                }
            }
        });
    }

    private void notifyDisplayCfg(final int requestId, final @NonNull byte[] cfg) {
        // Listeners receive the same array that DisplayCfgReceiver took from the blob, and only
        // its length is logged.
        L.v("notifyDisplayCfg", requestId, cfg.length);

        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onCruxDisplayCfg_V1(requestId, cfg);
                }
            }
        });
    }

    private void notifyDisplayCfgReset(final @NonNull StdBlobResultCode result) {
        L.v("notifyDisplayCfgReset", result);

        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onDisplayCfgResetRsp(result);
                }
            }
        });
    }

    private void notifyMapActionRsp(final int mapAction,
                                    final long tilePackId,
                                    final @NonNull Object result) {
        // The action is logged through BMapAction.toString, but listeners get the raw int and the
        // response's result object.
        L.v("notifyMapActionRsp", BMapAction.toString(mapAction), tilePackId, result);
        if (mListeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onMapActionRsp(mapAction, tilePackId, result);
                }
            }
        });
    }

    private void notifyMapSyncStateChanged(final int mapSyncState) {
        // Called from inside synchronized (ML) blocks. That is fine because it only posts, and the
        // state is captured by value.
        L.v("notifyMapSyncStateChanged", BMapTilePackSyncState.toString(mapSyncState));
        if (mListeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onMapTileSyncStateChanged(mapSyncState);
                }
            }
        });
    }

    private void notifyMapTilePackStatusRsp(@Nullable BMapTilePackStatus prevStatus,
                                            @NonNull BMapTilePackStatus newStatus) {
        // prevStatus may be null for a pack seen for the first time. The parameters are not
        // declared final but are effectively final, which lets the Runnable capture them.
        L.v("notifyMapTilePackStatusRsp", newStatus);
        if (mListeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onMapTilePackStatus(prevStatus, newStatus);
                }
            }
        });
    }

    private void notifyPartitionInfoRsp(final int partitionType,
                                        final long freeSpaceBytes,
                                        final long totalSpaceBytes) {
        // Listeners get the counts as primitive longs, while the cached getters return Long and
        // use null for no data.
        L.v("notifyPartitionInfoRsp", BPartitionType.toString(partitionType), freeSpaceBytes, totalSpaceBytes);
        if (mListeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onPartitionInfoRsp(partitionType, freeSpaceBytes, totalSpaceBytes);
                }
            }
        });
    }

    private void notifyPlanId(final int requestId, final @Nullable CruxPlanId planId) {
        // planId is null when the device reported it has no current plan.
        L.v("notifyPlanId", requestId, planId);
        if (mListeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onPlanId(requestId, planId);
                }
            }
        });
    }

    private void notifyRouteInfo(final int requestId, final @NonNull byte[] value) {
        // value is the raw route info blob, so its length is logged instead of its bytes.
        L.v("notifyRouteInfo", requestId, value.length);
        if (mListeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onRouteInfo(requestId, value);
                }
            }
        });
    }

    private void notifySensorCfg(final int sensorId,
                                 final @NonNull BSensorCfg sensorCfgType,
                                 final @NonNull Object value) {
        // The listener call takes type before sensorId, the reverse of this method's parameter
        // order.
        L.v("notifySensorCfg", sensorCfgType, value);

        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onSensorCfg_V1(sensorCfgType, sensorId, value);
                }
            }
        });
    }

    private void notifySetDisplayCfgRsp(final int requestId, final @NonNull StdBlobResultCode result) {
        L.v("notifySetDisplayCfgRsp", requestId, result);

        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onSetDisplayCfgRsp_V1(requestId, result);
                }
            }
        });
    }

    private void notifySetPlanIdRsp(final int requestId,
                                    final @NonNull CruxPlanManager.CruxPlanManagerSelectPlanResult result) {
        // result is never null here: processPacket passes FAILED whenever the response carries no
        // result.
        L.v("notifySetPlanIdRsp", requestId, result);

        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onSetPlanIdRsp(requestId, result);
                }
            }
        });
    }

    private void notifySetRouteInfoRsp(final int requestId, final int result) {
        // result is the device's code, or 255 from processPacket for a missing result or a failed
        // transfer.
        L.v("notifySetRouteInfoRsp", requestId, result);

        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onSetRouteInfoRsp(requestId, result);
                }
            }
        });
    }

    private void notifyUpgradeActionRsp(final int upgradeAction, final boolean success) {
        // Forwards the upgrade action code and the response's success flag unchanged.
        L.v("notifyUpgradeActionRsp", upgradeAction, success);

        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onUpgradeActionRsp(upgradeAction, success);
                }
            }
        });
    }

    //
    // Blob receivers
    //

    private class CruxBoltPrefsReceiver extends StdBlobReceiver {

        @NonNull
        private final Logger L = new Logger("BCfgHelper-CruxBoltPrefsReceiver");

        /**
         * Per-transfer receiver for prefs blobs framed by the SEND_CRUX_BOLT_PREFS_V2 opcodes.
         * This field holds the blob ID the receiver was registered under.
         */
        final int requestId;

        public CruxBoltPrefsReceiver(int requestId) {
            super(BCfgPacket.OpCode.SEND_CRUX_BOLT_PREFS_V2.getCode(),
                  BCfgPacket.OpCode.SEND_CRUX_BOLT_PREFS_V2_LAST.getCode(), null);
            this.requestId = requestId;
        }

        @NonNull
        @Override
        protected Logger L() {
            return L;
        }

        @Nullable
        @Override
        protected StdBlobResult onBlob(int requestId, int lastSequence, @NonNull IBlob blob) {
            // Decodes into a fresh CruxBoltPrefs. If decode returns false, the result is
            // DECODING_ERROR and nothing is notified.
            byte[] bytes = blob.getData();
            CruxBoltPrefs cruxBoltPrefs = new CruxBoltPrefs();
            if (!cruxBoltPrefs.decode(bytes)) {
                L.e("onBlob decode FAILED");
                return StdBlobResult.DECODING_ERROR;
            }

            // Uses the requestId passed in by StdBlobReceiver, which shadows the field of the same
            // name.
            notifyCruxBoltPrefs(requestId, cruxBoltPrefs);
            return StdBlobResult.SUCCESS;
        }

        @Override
        protected void onComplete(int requestId, int lastSequence, @NonNull StdBlobResult result) {
            // super.onComplete runs first. The entry is then removed, so a later blob with the
            // same ID starts a new receiver from sequence 0.
            super.onComplete(requestId, lastSequence, result);

            synchronized (ML) {
                ML.cfgSetReceivers.remove(requestId);
            }
        }
    }

    private class DisplayCfgReceiver extends BlobReceiver {

        @NonNull
        private final Logger L = new Logger("BCfgHelper-DisplayCfgReceiver");

        /**
         * Unlike the prefs receiver, this one extends the base BlobReceiver and ends itself: all
         * three outcomes below call done().
         */
        final int requestId;

        public DisplayCfgReceiver(int requestId, int lastSequence) {
            // lastSequence is the first part's sequence, which is 0 as processPacket creates it.
            super(lastSequence);
            this.requestId = requestId;
        }

        @NonNull
        @Override
        protected Logger L() {
            return L;
        }

        @Override
        protected void onBlob(@NonNull IBlob blob) {
            byte[] bytes = blob.getData();
            // The blob is reported undecoded, and decoding is left to listeners.
            notifyDisplayCfg(requestId, bytes);
            done();
        }

        @Override
        protected void onBlobDecodeFailed() {
            L.e("onBlobDecodeFailed", requestId);
            done();
        }

        @Override
        protected void onOutOfSequence(IBlobPacket iBlobPacket, int expSeq) {
            L.e("onOutOfSequence", requestId);
            // An out-of-sequence part abandons the transfer. Later parts of the same blob are
            // dropped in processPacket until a new sequence-0 part arrives.
            done();
        }

        /**
         * Removes by requestId, which equals the blob ID key used in ML.displayReceivers.
         */
        void done() {
            synchronized (ML) {
                ML.displayReceivers.remove(requestId);
            }
        }
    }

}
