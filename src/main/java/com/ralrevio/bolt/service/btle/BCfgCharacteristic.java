/*
 * Serves a Bluetooth LE configuration characteristic. It decodes each write request by its leading
 * opcode byte, hands the decoded request to the config, display, map, sensor, route, plan or
 * upgrade managers, and answers only through outgoing notifications. Listeners on those managers
 * push later changes to the peer on their own; config changes are first offered to a delayed prefs
 * encoder and fall back to single V1 packets. Multi-part uploads are rebuilt by blob receivers;
 * the per-blob-id ones live in maps inside MustLock, and partition-size queries run one at a time
 * on a background AsyncTask with a pending queue. The listeners are active only between start()
 * and stop().
 */
package com.ralrevio.bolt.service.btle;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.bolt.service.displaycfg.BADisplayCfgManager;
import com.ralrevio.bolt.service.maps.BMapManager;
import com.ralrevio.bolt.service.notif.BNotifManager;
import com.ralrevio.bolt.service.routes.BRouteManager;
import com.ralrevio.bolt.service.sys.BACfgManager;
import com.ralrevio.bolt.service.sys.BUpgradeManager;
import com.ralrevio.boltcommon.cfg.BCfgManager;
import com.ralrevio.boltcommon.cfg.CruxBoltPrefsDelayedEncoder;
import com.ralrevio.boltcommon.maps.BMapPack;
import com.ralrevio.boltcommon.maps.BMapTilePack;
import com.ralrevio.boltcommon.routes.BRouteInfo;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.common.util.ReadOnlyArray;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;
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
import com.ralrevio.crux.plan.CruxPlan;
import com.ralrevio.crux.plan.CruxPlanId;
import com.ralrevio.crux.plan.CruxPlanManager;
import com.ralrevio.crux.product_specific.bolt.CruxBoltPrefs;
import com.ralrevio.support.app.Hockey;
import com.ralrevio.support.plan.StdPlanManager;
import com.ralrevio.support.routes.StdRouteId;
import com.ralrevio.support.routes.StdRouteManager;
import com.ralrevio.support.routes.StdRouteTaskResult;
import com.ralrevio.support.routes.StdRouteType;
import com.ralrevio.support.routes.model.Route;
import com.ralrevio.support.stdsensors.StdSensorManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Extends BCharacteristic, which supplies sendNotif, getMaxPacketSize and getContext, the calls
 * every handler below uses to reply to the peer.
 */
public class BCfgCharacteristic extends BCharacteristic {
    @NonNull
    private static final Logger L = new Logger("BCfgCharacteristic");

    /**
     * Batches config changes into CruxBoltPrefs blobs. Every mBCfgManagerListener callback tries
     * its add method first and sends a single V1 packet only when add returns false. enable() is
     * called whenever the peer sends a V2 prefs, all-config or sensor-config request.
     */
    @NonNull
    private final CruxBoltPrefsDelayedEncoder mCruxBoltPrefsDelayedEncoder = new CruxBoltPrefsDelayedEncoder(null) {
        @Override
        protected void onCruxBoltPrefs(int requestId, @NonNull CruxBoltPrefs prefs, @NonNull String tag) {
            L.v("<< CruxBoltPrefsDelayedEncoder onCruxBoltPrefs_V2", prefs, tag);

            Array<byte[]> encodedPrefs = CruxBoltPrefsCodec.encodeCruxBoltPrefsParts(requestId, prefs, BCfgCharacteristic.this.getMaxPacketSize());

            if (encodedPrefs == null) {
                L.e("onCruxBoltPrefs_V2 encodeCruxBoltPrefsParts FAILED");
                return;
            }

            // Parts go out in array order; the peer rebuilds the blob from them in that order.
            for (byte[] encodedPrefsPart : encodedPrefs) {
                BCfgCharacteristic.this.sendNotif(Packet.Type.CruxBoltPrefsPacket, null, encodedPrefsPart, tag);
            }
        }
    };

    /**
     * Rebuilds a plan id sent in PLAN_ID_REQ parts, with PLAN_ID_REQ_LAST marking the final part,
     * and replies with the PLAN_ID_RSP code. onCharacteristicWriteRequest feeds it raw packets
     * through addPacket.
     */
    @NonNull
    private final StdBlobReceiver mPlanIdReceiver = new StdBlobReceiver(BCfgPacket.OpCode.PLAN_ID_REQ.getCode(), BCfgPacket.OpCode.PLAN_ID_REQ_LAST.getCode(), BCfgPacket.OpCode.PLAN_ID_RSP.getCode()) {

        @NonNull
        private final Logger L = new Logger("BCfgCharacteristic-PlanIdReceiver");

        @Override
        @NonNull
        protected Logger L() {
            return L;
        }

        @Nullable
        @Override
        protected StdBlobResult onBlob(final int requestId, final int seq, @NonNull IBlob blob) {
            final StdPlanManager mgr = StdPlanManager.get();

            // A plan id that fails to decode is not reported as a decoding error here. It takes
            // the deselect branch, unlike the route receiver, which returns DECODING_ERROR.
            final CruxPlanId planId = CruxPlanId.decode(new Decoder(blob.getData()));

            L.i("onBlob", planId);

            if (planId == null) {
                L.i("onBlob no plan, un-selecting");
                mgr.deselectPlan();

                // The blob-level code is SUCCESS because the blob arrived whole. The single
                // payload byte carries the select-plan outcome, so the peer reads the real result
                // from the data.
                byte[] result = {(byte) CruxPlanManager.CruxPlanManagerSelectPlanResult.SUCCESS.getCode()};

                return new StdBlobResult(StdBlobResultCode.SUCCESS, result);
            } else {
                L.d(">> StdPlanManager selectPlanAsync in onBlob");

                mgr.selectPlanAsync(planId, 100, new CruxPlanManager.CruxPlanManagerSelectPlanCallback() {

                    @Override
                    public void onComplete(@NonNull CruxPlanManager.CruxPlanManagerSelectPlanResult result) {
                        boolean success = result.success();

                        L.de(success, "<< StdPlanManager selectPlanAsync onComplete in onBlob", result, "requestId=" + requestId, "seq=" + seq);

                        if (success) {
                            // Even after a reported success, the plan is looked up again. If it is
                            // missing, the result is changed to FAILED, and the selection
                            // notification is raised only when the plan really exists.
                            CruxPlan plan = StdPlanManager.get().getPlan(planId);

                            if (plan != null) {
                                BNotifManager.get().notifyPlanSelectedFromBxCA();
                            } else {
                                L.e("onComplete unexpected missing plan", planId);
                                result = CruxPlanManager.CruxPlanManagerSelectPlanResult.FAILED;
                            }
                        }


                        // Holds the possibly downgraded result code. The cast keeps only its low 8
                        // bits.
                        byte[] resultData = {(byte) result.getCode()};

                        StdBlobResult blobResult = new StdBlobResult(StdBlobResultCode.SUCCESS, resultData);
                        onSelectPlanComplete(requestId, seq, blobResult);
                    }
                });

                return null;
            }
        }

        @Override
        protected void sendRsp(@NonNull byte[] data) {
            L.v("sendRsp");
            // Sends whatever response bytes the receiver base class hands over, as a
            // BSendPlanIdRsp notification.
            BCfgCharacteristic.this.sendNotif(Packet.Type.BSendPlanIdRsp, data);
        }

        // Needed because the anonymous callback has its own one-argument onComplete. Java looks up
        // a method name in the innermost class that declares it, so a three-argument onComplete
        // call written inside the callback would not reach the receiver's method.
        private void onSelectPlanComplete(int requestId, int seq, @NonNull StdBlobResult result) {
            onComplete(requestId, seq, result);
        }
    };

    /**
     * Same pattern as mPlanIdReceiver, for ROUTE_INFO_REQ parts: it rebuilds a BRouteInfo and
     * answers with the ROUTE_INFO_RSP code.
     */
    @NonNull
    private final StdBlobReceiver mRouteInfoReceiver = new StdBlobReceiver(BCfgPacket.OpCode.ROUTE_INFO_REQ.getCode(), BCfgPacket.OpCode.ROUTE_INFO_REQ_LAST.getCode(), BCfgPacket.OpCode.ROUTE_INFO_RSP.getCode()) {

        @NonNull
        private final Logger L = new Logger("BCfgCharacteristic-RouteInfoReceiver");

        @Override
        @NonNull
        protected Logger L() {
            return L;
        }

        @Nullable
        @Override
        protected StdBlobResult onBlob(final int requestId, final int seq, @NonNull IBlob blob) {
            BRouteInfo routeInfo = BRouteInfo.decode(new Decoder(blob.getData()));

            if (routeInfo == null) {
                L.e("onBlob failed to decode route info");
                return StdBlobResult.DECODING_ERROR;
            }

            L.i("onBlob", routeInfo);

            final StdRouteManager routeManager = StdRouteManager.get();
            final StdRouteId routeId = routeInfo.getStdRouteId();
            final long updateTimeMs = routeInfo.getUpdateTimeMs();
            final StdRouteType stdRouteType = routeInfo.getStdRouteType();

            // Each reversed type shares a branch with its forward type. For ROUTE_ID the direction
            // goes in through routeInfo.isReversed(); the LAST_WORKOUT call takes only the
            // callback.
            switch (stdRouteType) {
                case ROUTE_ID_REVERSED:
                case ROUTE_ID:
                    // Selecting by id needs a route id. Without one no async work starts and the
                    // peer gets a decoding error instead of a route result.
                    if (routeId == null) {
                        L.e("onBlob missing stdRouteId for", stdRouteType);
                        return StdBlobResult.DECODING_ERROR;
                    }

                    L.i(">> StdRouteManager selectRouteAsync in onBlob");

                    // Passes the peer's update time so the route manager gets it together with the
                    // route id and direction.
                    routeManager.selectRouteAsync(routeId, routeInfo.isReversed(), updateTimeMs, new StdRouteManager.SelectRouteCallback() {

                        @Override
                        public void onComplete(@NonNull Route route) {
                            L.i("<< StdRouteManager onComplete in onBlob");

                            // The selection notification is raised before the reply is completed,
                            // on each success path.
                            BNotifManager.get().notifyRouteSelectedFromBxCA();
                            onSelectRouteSuccess(requestId, seq);
                        }

                        @Override
                        public void onFail(@NonNull StdRouteTaskResult.StdRouteTaskResultType result) {
                            L.e("<< StdRouteManager onFail in onBlob", result);
                            onSelectRouteFailed(requestId, seq, result);
                        }

                    });
                    break;

                case LAST_WORKOUT_REVERSED:
                case LAST_WORKOUT:

                    L.i(">> StdRouteManager selectRouteFromLastRideAsync in onBlob");

                    routeManager.selectRouteFromLastRideAsync(new StdRouteManager.SelectRouteCallback() {
                        @Override
                        public void onComplete(@NonNull Route route) {
                            L.i("<< StdRouteManager onComplete in onBlob");

                            BNotifManager.get().notifyRouteSelectedFromBxCA();
                            onSelectRouteSuccess(requestId, seq);
                        }

                        @Override
                        public void onFail(@NonNull StdRouteTaskResult.StdRouteTaskResultType result) {
                            L.e("<< StdRouteManager onFail in onBlob", result);
                            onSelectRouteFailed(requestId, seq, result);
                        }
                    });
                    break;

                // Handled synchronously: the selected route is cancelled, its notification
                // removed, and success completed before onBlob returns null.
                case NO_ROUTE:
                    routeManager.cancelSelectedRoute();

                    BNotifManager.get().removeRouteSelected();

                    onSelectRouteSuccess(requestId, seq);

                    break;
            }

            return null;
        }

        @Override
        protected void sendRsp(@NonNull byte[] data) {
            L.v("sendRsp");
            BCfgCharacteristic.this.sendNotif(Packet.Type.BSendRouteInfoRsp, data);
        }

        // A failed selection is still a SUCCESS at blob level. The route task's result code goes
        // in the one payload byte, cut to 8 bits.
        private void onSelectRouteFailed(int requestId, int seq, @NonNull StdRouteTaskResult.StdRouteTaskResultType result) {
            byte[] resultData = {(byte) result.getCode()};

            onComplete(requestId, seq, new StdBlobResult(StdBlobResultCode.SUCCESS, resultData));
        }

        // Uses the route task's own SUCCESS code, so success and failure replies share one payload
        // format.
        private void onSelectRouteSuccess(int requestId, int seq) {
            L.i("onSelectRouteSuccess requestId=" + requestId, "seq=" + seq);

            byte[] result = {(byte) StdRouteTaskResult.StdRouteTaskResultType.SUCCESS.getCode()};

            onComplete(requestId, seq, new StdBlobResult(StdBlobResultCode.SUCCESS, result));
        }
    };

    /**
     * Passes changes from the shared config manager to the peer. A change the delayed encoder does
     * not take is sent as a V1 packet built from the current stored value rather than from the
     * callback's arguments.
     */
    @NonNull
    private final BCfgManager.Listener mBCfgManagerListener = new BCfgManager.Listener() {

        @Override
        protected void onBoltCfgChanged(@Nullable String boltId, int profileId, @NonNull BoltCfg.BBoltCfg cfg, String intentTag) {
            L.v("<< BCfgManager onBoltCfgChanged", boltId, profileId, cfg);
            if (!mCruxBoltPrefsDelayedEncoder.add(profileId, cfg)) {
                // Display config has no single V1 packet. It is resent as the full multi-part
                // display config stream with request id 0, the same id used for other unsolicited
                // pushes.
                if (cfg == BoltCfg.BBoltCfg.DISPLAY_CFG) {
                    sendNotif_BDisplayCfg_V1(0);
                } else {
                    sendNotif_BBoltCfgPacket_V1(cfg);
                }
            }
        }

        @Override
        protected void onCompCfgChanged(@NonNull BoltCfg.BCompCfg bCompCfg) {
            L.v("<< BCfgManager onCompCfgChanged", bCompCfg);
            if (!mCruxBoltPrefsDelayedEncoder.add(bCompCfg)) {
                sendNotif_BCompCfgPacket_V1(bCompCfg);
            }
        }

        @Override
        protected void onSensorCfgChanged(@Nullable String boltId, int sensorId, @NonNull BoltCfg.BSensorCfg cfg) {
            L.v("<< BCfgManager onSensorCfgChanged", boltId, sensorId, cfg);
            if (!mCruxBoltPrefsDelayedEncoder.add(boltId, sensorId, cfg)) {
                sendNotif_BSensorCfgPacket_V1(cfg, sensorId);
            }
        }

    };

    /**
     * Pushes the current route info whenever the selected route changes, whatever caused the
     * change.
     */
    @NonNull
    private final StdRouteManager.Listener mStdRouteManagerListener = new StdRouteManager.Listener() {

        @Override
        protected void onSelectedRouteChanged() {
            L.v("<< StdRouteManager onSelectedRouteChanged");
            sendNotif_CurrentRouteInfo(0); // No request ID
        }

    };

    /**
     * Pushes the current plan id, or the absence of one, whenever the selected plan changes.
     */
    @NonNull
    private final StdPlanManager.Listener mStdPlanManagerListener = new StdPlanManager.Listener() {

        @Override
        protected void onSelectedPlanChanged() {
            L.v("<< StdPlanManager onSelectedPlanChanged");
            sendNotif_CurrentPlanId(0); // No request ID
        }

    };

    /**
     * Lock object and holder of the shared state in MustLock. Every access to that state in this
     * class happens inside synchronized (mustLock).
     */
    @NonNull
    private final MustLock mustLock = new MustLock();

    /**
     * Sends two notifications when a tile pack's status changes: refreshed maps-partition sizes,
     * queued as a background task, and the pack's new status. If the status lookup returns null,
     * only the partition info is sent.
     */
    @NonNull
    private final BMapManager.Listener mMapManagerListener = new BMapManager.Listener() {
        @Override
        protected void onMapTilePackStatusChanged(long packId) {
            L.v("<< BMapManager onMapTilePackStatusChanged", packId);

            // Send updated partition info (2 = maps partition) when a map tile pack changes
            sendPartitionInfoAsync(2);

            BoltCfg.BMapTilePackStatus tilePackStatus = BMapManager.get().getTilePackStatus(packId);
            if (tilePackStatus == null) {
                L.e("onMapTilePackStatusChanged no tilePackStatus", packId);
            } else {
                L.v("onMapTilePackStatusChanged send status", tilePackStatus);
                // Status fields come from the looked-up status object, including its own tile pack
                // id.
                byte[] data = BMapStatusCfgPacket.encodeRsp(tilePackStatus.getTilePackId(), tilePackStatus.getState(),
                        tilePackStatus.getVersion(), tilePackStatus.getProgress());
                sendNotif(Packet.Type.BMapStatusCfgPacket, data);
            }
        }
    };

    /**
     * Binds this instance to the BOLT_CFG characteristic type; the listeners stay idle until
     * start() is called.
     */
    public BCfgCharacteristic(@NonNull Parent parent) {
        super(parent, BTLECharacteristic.Type.BOLT_CFG);
    }

    @Override
    public byte[] onCharacteristicWriteRequest(@NonNull byte[] data) {
        // With no bytes there is no opcode to echo, so nothing is sent back; it is only logged.
        if (data.length == 0) {
            L.e("<< onCharacteristicWriteRequest empty request - no data");
            return null;
        }

        Decoder decoder = new Decoder(data);

        // uint8 gives 0 to 255. When echoed back as (byte) opCodeInt the bits are kept, for
        // example 200 becomes -56 in Java but is sent as the same byte.
        int opCodeInt = decoder.uint8();
        BCfgPacket.OpCode opCode = BCfgPacket.OpCode.fromCode(opCodeInt);

        if (opCode == null) {
            L.e("<< onCharacteristicWriteRequest unrecognized opCode", opCodeInt);
            sendNotif(Packet.Type.BUnknownOpCodePacket, new byte[]{(byte) BCfgPacket.OpCode.UNKNOWN_OP_CODE.getCode(), (byte) opCodeInt});
            return null;
        }

        L.v("<< onCharacteristicWriteRequest", opCode);

        // In the cases below, a request that fails to decode is only logged; the peer gets no
        // reply.
        switch (opCode) {
            case COMP_CFG_V1: {
                BCompCfgPacket bCompCfgPacket = BCompCfgPacket.decodeReqRspV1(decoder);

                if (bCompCfgPacket == null) {
                    L.e("onCharacteristicWriteRequest", opCode, "failed to decode req");
                } else {
                    handleReq_BCompCfgPacket_V1(bCompCfgPacket);
                }
                break;
            }

            case BOLT_CFG_V1: {
                BBoltCfgPacket bBoltCfgPacket = BBoltCfgPacket.decodeReqRspV1(decoder);

                if (bBoltCfgPacket == null) {
                    L.e("onCharacteristicWriteRequest", opCode, "failed to decode req");
                } else {
                    handleReq_BBoltCfgPacket_V1(bBoltCfgPacket);
                }
                break;
            }

            case SENSOR_CFG_V1: {
                BSensorCfgPacket bSensorCfgPacket = BSensorCfgPacket.decodeReqRspV1(decoder);

                if (bSensorCfgPacket == null) {
                    L.e("onCharacteristicWriteRequest", opCode, "failed to decode req");
                } else {
                    handleReq_BSensorCfgPacket(bSensorCfgPacket);
                }
                break;
            }

            // Acknowledges with the request id before enabling the delayed encoder and starting
            // the full sync, so the ack is handed to sendNotif ahead of any prefs parts for that
            // request.
            case GET_ALL_BOLT_OWNED_CFG_V2: {
                BGetAllBoltOwnedCfgPacketV2.Req bGetAllBoltOwnedCfgPacketV2Req = BGetAllBoltOwnedCfgPacketV2.decodeReq(decoder);
                if (bGetAllBoltOwnedCfgPacketV2Req == null) {
                    L.e("onCharacteristicWriteRequest", opCode, "failed to decode req");
                } else {
                    int requestId = bGetAllBoltOwnedCfgPacketV2Req.getRequestId();

                    byte[] encodedRsp = BGetAllBoltOwnedCfgPacketV2.encodeRsp(requestId, true);

                    sendNotif(Packet.Type.BGetAllBoltOwnedCfgPacketV2, encodedRsp);

                    mCruxBoltPrefsDelayedEncoder.enable();
                    mCruxBoltPrefsDelayedEncoder.syncAllAppCfgNow(requestId);
                }

                break;
            }

            case GET_SENSOR_CFG_V2: {
                BGetSensorCfgPacketV2.Req bGetSensorCfgPacketV2Req = BGetSensorCfgPacketV2.decodeReq(decoder);
                if (bGetSensorCfgPacketV2Req == null) {
                    L.e("onCharacteristicWriteRequest", opCode, "failed to decode req");
                } else {
                    int sensorId = bGetSensorCfgPacketV2Req.getSensorId();
                    int requestId = bGetSensorCfgPacketV2Req.getRequestId();

                    StdSensorManager sensorManager = StdSensorManager.get();

                    // For an unknown sensor, a negative response is sent and neither the encoder
                    // nor the sensor sync is started.
                    if (sensorManager.getSensor(sensorId) == null) {
                        L.e("onCharacteristicWriteRequest", opCode, "no sensor", sensorId);

                        byte[] encodedRsp = BGetSensorCfgPacketV2.encodeRsp(requestId, sensorId, false);

                        sendNotif(Packet.Type.BGetSensorCfgPacketV2, encodedRsp);
                    } else {
                        byte[] encodedRsp = BGetSensorCfgPacketV2.encodeRsp(requestId, sensorId, true);

                        sendNotif(Packet.Type.BGetSensorCfgPacketV2, encodedRsp);

                        mCruxBoltPrefsDelayedEncoder.enable();
                        mCruxBoltPrefsDelayedEncoder.syncAllBSensorCfgNow(requestId, sensorId);
                    }
                }

                break;
            }

            case SEND_CRUX_BOLT_PREFS_V2:
            case SEND_CRUX_BOLT_PREFS_V2_LAST: {
                // The flag tells the codec whether this is the final part, from which of the two
                // opcodes arrived.
                CruxBoltPrefsCodec.BlobPart bPrefsPacket = CruxBoltPrefsCodec.decodeSendCruxBoltPrefsPacketReq(decoder, opCode == BCfgPacket.OpCode.SEND_CRUX_BOLT_PREFS_V2_LAST);
                if (bPrefsPacket == null) {
                    L.e("onCharacteristicWriteRequest", opCode, "failed to decode req");
                } else {
                    // The encoder is enabled as soon as a part decodes, even if the blob id then
                    // turns out to be missing.
                    mCruxBoltPrefsDelayedEncoder.enable();
                    // The lock covers lookup, creation and addPacket together, so two writes for
                    // the same new blob id cannot create two receivers. Each receiver is built
                    // with the blob id as its requestId.
                    synchronized (mustLock) {
                        Integer blobId = bPrefsPacket.getBlobId();
                        if (blobId == null) {
                            L.e("onCharacteristicWriteRequest", opCode, "unexpected missing blob id");
                        } else {
                            CruxBoltPrefsReceiverV2 cruxBoltPrefsReceiverV2 = mustLock.cruxBoltPrefsReceiversV2.get(blobId);
                            if (cruxBoltPrefsReceiverV2 == null) {
                                cruxBoltPrefsReceiverV2 = new CruxBoltPrefsReceiverV2(blobId);
                                mustLock.cruxBoltPrefsReceiversV2.put(blobId, cruxBoltPrefsReceiverV2);
                            }
                            cruxBoltPrefsReceiverV2.addPacket(bPrefsPacket);
                        }
                    }
                }
                break;
            }

            case GET_DISPLAY_CFG: {
                BDisplayCfgCodec.GetCfgReq bDisplayCfgReq = BDisplayCfgCodec.decodeGetCfgReq(decoder);
                if (bDisplayCfgReq == null) {
                    L.e("onCharacteristicWriteRequest", opCode, "failed to decode req");
                } else {
                    int requestId = bDisplayCfgReq.getRequestId();
                    // Replies with the whole current display config, split into parts, under the
                    // peer's request id.
                    sendNotif_BDisplayCfg_V1(requestId);
                }
                break;
            }

            case SEND_DISPLAY_CFG_REQ_V1_LAST:
            case SEND_DISPLAY_CFG_REQ_V1: {
                // Same part-gathering scheme as the prefs upload, but receivers here remove
                // themselves from the map once they send a final response.
                BDisplayCfgCodec.SendPacketReq bDisplayCfgPacketReq = BDisplayCfgCodec.decodeSendPacketReq(decoder, opCode == BCfgPacket.OpCode.SEND_DISPLAY_CFG_REQ_V1_LAST);
                if (bDisplayCfgPacketReq == null) {
                    L.e("onCharacteristicWriteRequest", opCode, "failed to decode req");
                } else {
                    synchronized (mustLock) {
                        Integer blobId = bDisplayCfgPacketReq.getBlobId();
                        if (blobId == null) {
                            L.e("onCharacteristicWriteRequest unexpected missing blob id");
                        } else {
                            CruxDisplayCfgReceiverV1 displayCfgReceiverV1 = mustLock.displayCfgReceiversV1.get(blobId);
                            if (displayCfgReceiverV1 == null) {
                                displayCfgReceiverV1 = new CruxDisplayCfgReceiverV1(blobId);
                                mustLock.displayCfgReceiversV1.put(blobId, displayCfgReceiverV1);
                            }
                            displayCfgReceiverV1.addPacket(bDisplayCfgPacketReq);
                        }
                    }
                }
                break;
            }

            // After the reset it replies SUCCESS and then pushes the full display config with
            // request id 0, so the peer receives the layout as it is after the reset.
            case RESET_DISPLAY_CFG: {
                BADisplayCfgManager bDisplayCfgManager = BADisplayCfgManager.get();
                bDisplayCfgManager.resetDisplayCfg();

                byte[] encodeRsp = BDisplayCfgResetPacket.encodeRsp(StdBlobResultCode.SUCCESS);
                sendNotif(Packet.Type.BDisplayCfgResetPacket, encodeRsp);
                sendNotif_BDisplayCfg_V1(0);
                break;
            }

            case MAP_ACTION: {
                BMapActionCfgPacket.Req bMapActionCfgPacketReq = BMapActionCfgPacket.decodeReq(decoder);
                if (bMapActionCfgPacketReq == null) {
                    L.e("onCharacteristicWriteRequest", opCode, "failed to decode req");
                } else {
                    handleReq_BMapActionCfgPacket(bMapActionCfgPacketReq);
                }
                break;
            }

            case GET_PARTITION_INFO_CFG: {
                BPartitionInfoCfgPacket packet = BPartitionInfoCfgPacket.decodeReq(decoder);
                if (packet == null) {
                    L.e("onCharacteristicWriteRequest", opCode, "failed to decode req");
                } else {
                    handleReq_BPartitionInfoCfgPacket(packet);
                }
                break;
            }

            case SEND_UPGRADE_ACTION: {
                // The upgrade manager's result for the action is echoed back together with the
                // action code.
                int upgradeAction = BUpgradeActionPacket.decodeReq(decoder).getUpgradeAction();
                byte[] rsp = BUpgradeActionPacket.encodeRsp(upgradeAction, BUpgradeManager.get().performUpgradeAction(upgradeAction));
                sendNotif(Packet.Type.BUpgradeActionPacket, rsp);
                break;
            }

            // Route and plan parts go to their long-lived receivers raw, with the opcode int,
            // which tells whether the part is the last one.
            case ROUTE_INFO_REQ:
            case ROUTE_INFO_REQ_LAST:
                mRouteInfoReceiver.addPacket(opCodeInt, decoder);
                break;

            case PLAN_ID_REQ:
            case PLAN_ID_REQ_LAST:
                mPlanIdReceiver.addPacket(opCodeInt, decoder);
                break;

            case GET_ROUTE_INFO_REQ: {
                BGetRouteInfoReq bGetRouteInfoReq = BGetRouteInfoReq.decodeReq(decoder);
                if (bGetRouteInfoReq == null) {
                    L.e("onCharacteristicWriteRequest", opCode, "failed to decode req");
                } else {
                    int requestId = bGetRouteInfoReq.getRequestId();
                    sendNotif_CurrentRouteInfo(requestId);
                }
                break;
            }

            case GET_PLAN_ID_REQ: {
                BGetPlanIdReq bGetPlanIdReq = BGetPlanIdReq.decodeReq(decoder);
                if (bGetPlanIdReq == null) {
                    L.e("onCharacteristicWriteRequest", opCode, "failed to decode req");
                } else {
                    int requestId = bGetPlanIdReq.getRequestId();
                    sendNotif_CurrentPlanId(requestId);
                }
                break;
            }

            // These are response opcodes that this side sends to the peer. Receiving one as a
            // write request is answered in the same way as an unrecognised opcode.
            case MAP_PACK_STATUS_CFG:
            case SEND_DISPLAY_CFG_RSP:
            case SEND_CRUX_BOLT_PREFS_V2_RSP:
            case ROUTE_INFO_RSP:
            case PLAN_ID_RSP:
            case UNKNOWN_OP_CODE:
                L.e("onCharacteristicWriteRequest unexpected op code", opCode);
                sendNotif(Packet.Type.BUnknownOpCodePacket, new byte[]{(byte) BCfgPacket.OpCode.UNKNOWN_OP_CODE.getCode(), (byte) opCodeInt});
                break;

            // Any opcode constant not listed above is reported through Hockey.assert_ and then
            // answered as unknown, the same as the explicit list.
            default:
                Hockey.assert_(opCode.name());
                L.e("onCharacteristicWriteRequest unexpected op code", opCode);
                sendNotif(Packet.Type.BUnknownOpCodePacket, new byte[]{(byte) BCfgPacket.OpCode.UNKNOWN_OP_CODE.getCode(), (byte) opCodeInt});
                break;
        }

        return null;
    }

    @Override
    public void start() {
        super.start();

        Context context = getContext();

        mBCfgManagerListener.start(context);
        mMapManagerListener.start(context);
        mStdRouteManagerListener.start(context);
        mStdPlanManagerListener.start(context);
    }

    @Override
    public void stop() {
        // Mirrors start(): after super.stop(), all four listeners are stopped, so manager changes
        // no longer cause notifications.
        super.stop();

        mBCfgManagerListener.stop();
        mMapManagerListener.stop();
        mStdRouteManagerListener.stop();
        mStdPlanManagerListener.stop();
    }

    @Override
    @NonNull
    protected Logger L() {
        return L;
    }

    /**
     * A packet without a value is a read, answered with the current value. With a value, the
     * update goes through BACfgManager with the packet's optional update time, and a notification
     * is sent only if the set succeeds. For example, a rejected write (setOk false) gets no reply.
     */
    private void handleReq_BCompCfgPacket_V1(@NonNull BCompCfgPacket bCompCfgPacket) {
        L.v("handleReq_BCompCfgPacket_V1", bCompCfgPacket);

        boolean notif = true; // notify connected BLE of value on success

        BoltCfg.BCompCfg bCompCfg = bCompCfgPacket.getCfgType();

        Object value = bCompCfgPacket.getValue();

        if (value != null) {
            TimeInstant updateTime = bCompCfgPacket.getUpdateTime();
            // A missing update time is passed as null rather than as 0 ms.
            Long updateTimeMs = updateTime != null ? updateTime.asMs() : null;
            boolean setOk = BACfgManager.get().setValueFromBxCA(bCompCfg, value, updateTimeMs);

            notif = setOk;
        }

        if (notif) {
            sendNotif_BCompCfgPacket_V1(bCompCfg);
        }
    }

    /**
     * A packet without a value is a read and gets the current default-profile value. A write is
     * stored in the default profile, and the reply is left to mBCfgManagerListener.
     */
    private void handleReq_BBoltCfgPacket_V1(@NonNull BBoltCfgPacket bBoltCfgPacket) {
        L.v("handleReq_BBoltCfgPacket_V1", bBoltCfgPacket);

        boolean notif = true; // notify connected BLE of the current value

        BoltCfg.BBoltCfg cfgType = bBoltCfgPacket.getCfgType();

        Object value = bBoltCfgPacket.getValue();

        // PAGE_DEFN writes are refused. Clearing the value turns the request into a read, so the
        // peer gets the unchanged current value back.
        if (cfgType == BoltCfg.BBoltCfg.PAGE_DEFN) {
            if (value != null) {
                L.e("handleReq_BBoltCfgPacket_V1 setting PAGE_DEFN not supported");
                value = null; // Set null to trigger sendNotif_BBoltCfgPacket_V1 response
            }
        }

        if (value != null) {
            // Writes always go to the default profile, whatever profile the peer might mean.
            BCfgManager.get().setValue(null, BCfgManager.DEFAULT_PROFILE_ID, cfgType, value, null);
            notif = false; // notification comes through BCfgManager.Listener
        }

        if (notif) {
            sendNotif_BBoltCfgPacket_V1(cfgType);
        }
    }

    /**
     * Dispatches on the numeric map action for one tile pack id. Codes not handled by any case,
     * and action 1, produce no reply.
     */
    private void handleReq_BMapActionCfgPacket(@NonNull BMapActionCfgPacket.Req bMapActionCfgPacketReq) {
        L.v("handleReq_BMapActionCfgPacket", bMapActionCfgPacketReq);
        BMapManager bMapManager = BMapManager.get();
        BMapPack bMapPack = bMapManager.getMapPack();
        long tilePackId = bMapActionCfgPacketReq.getTilePackId();
        int mapAction = bMapActionCfgPacketReq.getMapAction();
        switch (mapAction) {
            case 5: { // query map pack version
                int mapPackVersion = 0;
                if (bMapPack == null) {
                    // With no map pack loaded, version 0 is reported.
                    mapPackVersion = 0;
                } else {
                    mapPackVersion = bMapPack.getVersion();
                }
                L.v("handleReq_BMapActionCfgPacket mapPackVersion=" + mapPackVersion);
                byte[] data = BMapActionCfgPacket.encodeRsp(5, tilePackId, mapPackVersion);
                sendNotif(Packet.Type.BMapActionCfgPacket, data);
                break;
            }
            case 2: { // download
                // The reply is true as soon as the download is requested. Later status changes
                // reach the peer through mMapManagerListener.
                bMapManager.downloadTilePack(tilePackId);
                byte[] data = BMapActionCfgPacket.encodeRsp(2, tilePackId, true);
                sendNotif(Packet.Type.BMapActionCfgPacket, data);
                break;
            }
            case 6: { // cancel download
                bMapManager.cancelDownloadTilePack(tilePackId);
                byte[] data = BMapActionCfgPacket.encodeRsp(6, tilePackId, true);
                sendNotif(Packet.Type.BMapActionCfgPacket, data);
                break;
            }
            case 4: { // query status
                BoltCfg.BMapTilePackStatus bMapTilePackStatus = bMapManager.getTilePackStatus(tilePackId);
                // With no status for the id, only an error is logged and the peer gets no reply.
                if (bMapTilePackStatus != null) {
                    L.v("handleReq_BMapActionCfgPacket tilePackStatus found", tilePackId, bMapTilePackStatus);
                    byte[] data = BMapStatusCfgPacket.encodeRsp(tilePackId, bMapTilePackStatus.getState(), bMapTilePackStatus.getVersion(), bMapTilePackStatus.getProgress());
                    sendNotif(Packet.Type.BMapStatusCfgPacket, data);
                } else {
                    L.e("handleReq_BMapActionCfgPacket no tilePackStatus", tilePackId);
                }
                break;
            }
            case 3: { // delete
                bMapManager.deleteTilePack(tilePackId);
                byte[] data = BMapActionCfgPacket.encodeRsp(3, tilePackId, true);
                sendNotif(Packet.Type.BMapActionCfgPacket, data);
                break;
            }
            case 0: { // query status of all tile packs
                // Replies with a start response (action 0, true), then one status notification per
                // eligible pack, then a closing response with action 1. With no map pack or an
                // empty pack list, a single false response is sent and no closing response. For
                // example, 5 packs with 1 folder and 2 in state 0 give 2 status notifications, 4
                // notifications in all.
                bMapManager.registerMapWakeLockIfQueued();
                ReadOnlyArray<BMapTilePack> tilePacks = null;
                if (bMapPack != null) {
                    tilePacks = bMapPack.getAllTilePacks();
                }
                if (tilePacks == null || tilePacks.size() == 0) {
                    L.e("handleReq_BMapActionCfgPacket no tilePacks");
                    byte[] data = BMapActionCfgPacket.encodeRsp(0, 0, false);
                    sendNotif(Packet.Type.BMapActionCfgPacket, data);
                } else {
                    L.v("handleReq_BMapActionCfgPacket checking", tilePacks.size(), "tilePacks");
                    byte[] data = BMapActionCfgPacket.encodeRsp(0, 0, true);
                    sendNotif(Packet.Type.BMapActionCfgPacket, data);
                    int sent = 0;
                    int groupSkipped = 0;
                    int stateSkipped = 0;
                    for (int i = 0; i < tilePacks.size(); i++) {
                        BMapTilePack tilePack = tilePacks.getNonNull(i);
                        BoltCfg.BMapTilePackStatus tilePackStatus = bMapManager.getTilePackStatus(tilePack);
                        int state = tilePackStatus.getState();
                        // Folders are skipped even if their state is nonzero; the folder test
                        // comes before the state test.
                        if (tilePack.isFolder()) {
                            groupSkipped++;
                        } else if (state == 0) {
                            stateSkipped++;
                        } else {
                            L.v("handleReq_BMapActionCfgPacket sending", i, tilePack, tilePackStatus);
                            // The version sent comes from the tile pack itself, while state and
                            // progress come from the looked-up status.
                            byte[] statusData = BMapStatusCfgPacket.encodeRsp(tilePack.getId(), state, tilePack.getVersion(), tilePackStatus.getProgress());
                            sendNotif(Packet.Type.BMapStatusCfgPacket, statusData);
                            sent++;
                        }
                    }
                    L.v("handleReq_BMapActionCfgPacket sent=" + sent, "groupSkipped=" + groupSkipped, "stateSkipped=" + stateSkipped);
                    data = BMapActionCfgPacket.encodeRsp(1, 0, true);
                    sendNotif(Packet.Type.BMapActionCfgPacket, data);
                }
                break;
            }
            // Action 1 is the code this method uses to close the action-0 listing, so receiving it
            // as a request only logs.
            case 1:
                L.v("handleReq_BMapActionCfgPacket unexpected");
                break;
        }
    }

    /**
     * The partition type is passed on as received; the reply is sent later from the background
     * task.
     */
    private void handleReq_BPartitionInfoCfgPacket(@NonNull BPartitionInfoCfgPacket bPartitionInfoCfgPacketReq) {
        L.v("handleReq_BPartitionInfoCfgPacket", bPartitionInfoCfgPacketReq);
        sendPartitionInfoAsync(bPartitionInfoCfgPacketReq.getPartitionType());
    }

    /**
     * Same read/write split as the bolt config handler, but keyed by the packet's sensor id. A
     * write's reply is left to mBCfgManagerListener.
     */
    private void handleReq_BSensorCfgPacket(@NonNull BSensorCfgPacket bSensorCfgPacket) {
        L.v("handleReq_BSensorCfgPacket", bSensorCfgPacket);

        boolean notif = true; // notify connected BLE of the current value

        BoltCfg.BSensorCfg cfgType = bSensorCfgPacket.getCfgType();
        int sensorId = bSensorCfgPacket.getSensorId();

        Object value = bSensorCfgPacket.getValue();

        BCfgManager bCfgManager = BCfgManager.get();
        if (value != null) {
            bCfgManager.setValue(null, sensorId, cfgType, value);
            notif = false; // notification comes through BCfgManager.Listener
        }

        if (notif) {
            // A read rereads the stored value rather than echoing anything from the request.
            Object bSensorValue = bCfgManager.getValue(null, sensorId, cfgType);

            byte[] data = BSensorCfgPacket.encodeReqRspV1(cfgType, sensorId, bSensorValue);

            sendNotif(Packet.Type.BSensorCfgPacket, data);
        }
    }

    /**
     * Reads the default-profile value and sends it tagged with the config type's name. An
     * exception while encoding is caught and logged, so a value that cannot be encoded drops that
     * one notification.
     */
    private void sendNotif_BBoltCfgPacket_V1(@NonNull BoltCfg.BBoltCfg cfgType) {
        BCfgManager cfgManager = BCfgManager.get();

        Object cfgValue = cfgManager.getValue(null, Integer.valueOf(BCfgManager.DEFAULT_PROFILE_ID), cfgType);

        try {
            byte[] encoded = BBoltCfgPacket.encodeReqRsp(cfgType, cfgValue);
            sendNotif(Packet.Type.BBoltCfgPacketV1, cfgType, encoded, "" + cfgType);
        } catch (Exception e) {
            L.e("sendNotif_BBoltCfgPacket_V1 Exception", e, cfgType, cfgValue);
            e.printStackTrace();
        }
    }

    /**
     * The update time is included only for types where isElemntModifiable is true; otherwise null
     * is encoded. Encoding exceptions are logged and the notification is dropped.
     */
    private void sendNotif_BCompCfgPacket_V1(@NonNull BoltCfg.BCompCfg cfgType) {
        BCfgManager cfgManager = BCfgManager.get();

        Object cfgValue = cfgManager.getValue(cfgType);

        TimeInstant cfgUpdateTm = null;

        if (cfgType.isElemntModifiable()) {
            cfgUpdateTm = cfgManager.getUpdateTime(cfgType);
        }

        try {
            byte[] encoded = BCompCfgPacket.encodeReqRspV1(cfgType, cfgValue, cfgUpdateTm);
            sendNotif(Packet.Type.BCompCfgPacketV1, cfgType, encoded,  "" + cfgType);
        } catch (Exception e) {
            L.e("sendNotif_BCompCfgPacket_V1 Exception", e, cfgType, cfgValue);
            e.printStackTrace();
        }
    }

    /**
     * Encodes the complete current display config and sends it in parts sized to the current max
     * packet size. Request id 0 is used for pushes not tied to a peer request.
     */
    private void sendNotif_BDisplayCfg_V1(int requestId) {
        BADisplayCfgManager bDisplayCfgManager = BADisplayCfgManager.get();
        byte[] encodeCruxDisplayCfg = bDisplayCfgManager.getCruxDisplayCfg().encode();
        int maxPacketSize = getMaxPacketSize();
        for (byte[] encodePacket : BDisplayCfgCodec.encodeSendCfgReqPackets(requestId, encodeCruxDisplayCfg, maxPacketSize)) {
            sendNotif(Packet.Type.BDisplayCfgPacket, encodePacket);
        }
    }

    /**
     * Each part is tagged with its index as a string, for example "0", "1", and sent in order.
     */
    private void sendNotif_BRouteInfo(int requestId, @NonNull BRouteInfo routeInfo) {
        byte[] encoded = routeInfo.encode();
        int maxPacketSize = getMaxPacketSize();
        Array<byte[]> parts = BRouteInfoCodec.encodeReqParts(requestId, encoded, maxPacketSize);

        for (int i = 0, ii = parts.size(); i < ii; i++) {
            byte[] part = parts.get(i);
            sendNotif(Packet.Type.BSendRouteInfoReqPart, null, part, "" + i);
        }
    }

    private void sendNotif_BSensorCfgPacket_V1(@NonNull BoltCfg.BSensorCfg cfgType, int sensorId) {
        BCfgManager cfgManager = BCfgManager.get();

        // The value sent is the stored one for this sensor and type, not the changed value from
        // any callback.
        Object bSensorValue = cfgManager.getValue(null, sensorId, cfgType);

        try {
            byte[] data = BSensorCfgPacket.encodeReqRspV1(cfgType, sensorId, bSensorValue);
            sendNotif(Packet.Type.BSensorCfgPacket, data);
        } catch (Exception e) {
            L.e("sendNotif_BSensorCfgPacket_V1 Exception", e, cfgType, bSensorValue);
            e.printStackTrace();
        }
    }

    /**
     * Sends a null plan id when no plan is selected, and lets BPlanIdCodec encode that case.
     */
    private void sendNotif_CurrentPlanId(int requestId) {
        @Nullable CruxPlanId planId = null;

        StdPlanManager planManager = StdPlanManager.get();
        CruxPlan selectedPlan = planManager.getSelectedPlan();
        if (selectedPlan != null) {
            planId = selectedPlan.getCruxPlanId();
        }

        sendNotif_PlanId(requestId, planId);
    }

    /**
     * With no selected route, NO_ROUTE is sent with a null id and update time 0. Otherwise the
     * provider update time is sent in milliseconds with the route's type and id.
     */
    private void sendNotif_CurrentRouteInfo(int requestId) {
        BRouteManager bRouteManager = BRouteManager.get();
        Route selectedRoute = bRouteManager.getSelectedRoute();

        if (selectedRoute == null) {
            sendNotif_BRouteInfo(requestId, new BRouteInfo(StdRouteType.NO_ROUTE, null, 0));
        } else {
            long updateTimeMs = selectedRoute.getProviderUpdatedAt().getTime();
            StdRouteType routeType = selectedRoute.getStdRouteType();
            StdRouteId stdRouteId = selectedRoute.getStdRouteId();
            sendNotif_BRouteInfo(requestId, new BRouteInfo(routeType, stdRouteId, updateTimeMs));
        }
    }

    /**
     * Like sendNotif_BRouteInfo, parts are tagged with their index and sent in order.
     */
    private void sendNotif_PlanId(int requestId, @Nullable CruxPlanId planId) {
        int maxPacketSize = getMaxPacketSize();
        Array<byte[]> parts = BPlanIdCodec.encodeReqParts(requestId, planId, maxPacketSize);

        for (int i = 0, ii = parts.size(); i < ii; i++) {
            byte[] part = parts.get(i);
            sendNotif(Packet.Type.BSendPlanIdReqPart, null, part, "" + i);
        }
    }

    /**
     * Allows at most one partition query at a time. A request that arrives while a task is running
     * is put in pendingPartitionInfos with addUnique. When a task finishes, onPostExecute clears
     * the task and starts the first pending type, so queued requests run one after another.
     */
    @SuppressLint("StaticFieldLeak")
    private void sendPartitionInfoAsync(final int partitionType) {
        synchronized (mustLock) {
            if (mustLock.sendPartitionInfoTask != null) {
                L.v("sendPartitionInfoAsync busy, mark pending");
                mustLock.pendingPartitionInfos.addUnique(partitionType);
            } else {
                L.v(">> AsyncTask executeOnExecutor in sendPartitionInfoAsync");
                mustLock.sendPartitionInfoTask = new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... voids) {
                        L.v("<< AsyncTask doInBackground in sendPartitionInfoAsync");

                        // The start time is used only for the log line's elapsed-time figure.
                        long timeMs = TimePeriod.upTimeMs();

                        // Partition types other than 1 and 2 report 0 free and 0 total bytes
                        // rather than failing.
                        long freeSizeInBytes = 0;
                        long totalSizeInBytes = 0;

                        switch (partitionType) {
                            case 2: // maps partition
                                BMapManager mapManager = BMapManager.get();
                                freeSizeInBytes = mapManager.getUsableMapSpaceSync();
                                totalSizeInBytes = mapManager.getTotalMapSpace();
                                break;
                            case 1: // app files partition
                                Context context = getContext();
                                File mainStorageDir = context.getFilesDir();
                                // If getFilesDir returns null, the app files partition is reported
                                // as 0 and 0.
                                if (mainStorageDir != null) {
                                    freeSizeInBytes = mainStorageDir.getUsableSpace();
                                    totalSizeInBytes = mainStorageDir.getTotalSpace();
                                }
                                break;
                            default:
                                break;
                        }

                        // Megabytes here use 1,000,000 and feed only the log. For example,
                        // 2,500,000,000 bytes logs 2500 while the packet carries the raw byte
                        // counts.
                        long totalMb = totalSizeInBytes / 1000000;
                        long freeMb = freeSizeInBytes / 1000000;

                        L.v("sendPartitionInfoAsync", BoltCfg.BPartitionType.toString(partitionType), "totalMb=" + totalMb, "free=" + freeMb, "took", TimePeriod.upTimeElapsedMs(timeMs), "ms");

                        byte[] data = BPartitionInfoCfgPacket.encodeRsp(partitionType, freeSizeInBytes, totalSizeInBytes);
                        // Sent from the AsyncTask background thread, not from the caller's thread.
                        sendNotif(Packet.Type.BPartitionInfoCfgPacket, data);

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        L.v("<< AsyncTask onPostExecute in sendPartitionInfoAsync");

                        synchronized (mustLock) {
                            mustLock.sendPartitionInfoTask = null;

                            Integer pending = mustLock.pendingPartitionInfos.popFirst();
                            if (pending != null) {
                                L.v("sendPartitionInfoAsync has pending", pending);
                                sendPartitionInfoAsync(pending);
                            }
                        }
                    }
                };
                // The task is stored in the field before it starts, inside the lock, so a
                // concurrent caller already sees it as busy. THREAD_POOL_EXECUTOR lets it run
                // alongside other AsyncTasks instead of queueing on the default serial executor.
                mustLock.sendPartitionInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Receives one V2 prefs blob. It is created in onCharacteristicWriteRequest on the first part
     * for a blob id and stored under that id in mustLock.cruxBoltPrefsReceiversV2. The requestId
     * field is set from that blob id.
     */
    private class CruxBoltPrefsReceiverV2 extends StdBlobReceiver {

        @NonNull
        final Logger L = new Logger("BCfgCharacteristic-CruxBoltPrefsReceiverV2");

        final int requestId;

        public CruxBoltPrefsReceiverV2(int requestId) {
            super(BCfgPacket.OpCode.SEND_CRUX_BOLT_PREFS_V2.getCode(), BCfgPacket.OpCode.SEND_CRUX_BOLT_PREFS_V2_LAST.getCode(), BCfgPacket.OpCode.SEND_CRUX_BOLT_PREFS_V2_RSP.getCode());
            this.requestId = requestId;
        }

        @NonNull
        @Override
        protected Logger L() {
            return L;
        }

        @Nullable
        @Override
        protected StdBlobResult onBlob(int requestId, int seq, @NonNull IBlob blob) {
            try {
                byte[] data = blob.getData();

                CruxBoltPrefs prefs = new CruxBoltPrefs();
                boolean decoded = prefs.decode(data);

                if (decoded) {
                    BACfgManager.get().setValuesFromBxCA(prefs, mCruxBoltPrefsDelayedEncoder);

                    return StdBlobResult.SUCCESS;

                } else {
                    L.e("onBlob decode FAILED");
                }

                return StdBlobResult.DECODING_ERROR;

            } catch (Exception e) {
                L.e("onBlob Exception", e);
                e.printStackTrace();
                return StdBlobResult.DECODING_ERROR;
            }
        }
    }

    /**
     * Unlike the StdBlobReceiver subclasses, it builds its own responses in sendRsp. Every final
     * outcome (success, out of sequence, decode failure) removes it from displayCfgReceiversV1, so
     * a later upload with the same blob id starts with a new receiver.
     */
    private class CruxDisplayCfgReceiverV1 extends BlobReceiver {
        @NonNull
        final Logger L = new Logger("BCfgCharacteristic-CruxDisplayCfgReceiverV1");

        final int requestId;

        public CruxDisplayCfgReceiverV1(int requestId) {
            this.requestId = requestId;
        }

        @NonNull
        @Override
        protected Logger L() {
            return L;
        }

        @Override
        protected void onAdd(IBlobPacket packet, boolean isLast) {
            // For every part but the last, a PACKET_RCVD response is sent and the receiver stays
            // registered for further parts.
            if (isLast == false) {
                sendRsp(StdBlobResultCode.PACKET_RCVD, false);
            }
        }

        @Override
        protected void onOutOfSequence(IBlobPacket packet, int expectedSeq) {
            // An out-of-sequence part ends this upload: the error is sent and the receiver is
            // dropped, so the peer has to start the blob again.
            sendRsp(StdBlobResultCode.OUT_OF_SEQUENCE, true);
        }

        @Override
        protected void onBlobDecodeFailed() {
            sendRsp(StdBlobResultCode.DECODING_ERROR, true);
        }

        @Override
        protected void onBlob(@NonNull IBlob blob) {
            // The rebuilt bytes are stored unchanged as DISPLAY_CFG in the default profile before
            // SUCCESS is sent.
            byte[] cruxDisplayCfgData = blob.getData();

            BACfgManager baCfgManager = BACfgManager.get();
            baCfgManager.setValue(null, BCfgManager.DEFAULT_PROFILE_ID, BoltCfg.BBoltCfg.DISPLAY_CFG, cruxDisplayCfgData, null);
            sendRsp(StdBlobResultCode.SUCCESS, true);
        }

        /**
         * Each response carries the receiver's requestId, the last sequence number from getLastSeq
         * and the result code. When remove is true, the receiver drops itself from the map under
         * mustLock, using the same id it was stored under.
         */
        void sendRsp(@NonNull StdBlobResultCode result, boolean remove) {
            boolean small = (result == StdBlobResultCode.SUCCESS || result == StdBlobResultCode.PACKET_RCVD);
            L.ie(small, "sendRsp", requestId, result);
            int lastSeq = getLastSeq();
            byte[] encoded = BDisplayCfgCodec.encodeSendCfgRspPacket(requestId, lastSeq, result);
            BCfgCharacteristic.this.sendNotif(Packet.Type.BDisplayCfgPacket, encoded);

            if (remove) {
                synchronized (mustLock) {
                    mustLock.displayCfgReceiversV1.remove(requestId);
                }
            }
        }

    }

    /**
     * Static, so it holds no reference to the characteristic. Its fields are meant to be read and
     * written only while synchronized on the instance.
     */
    private static class MustLock {
        @SuppressLint("UseSparseArrays")
        @NonNull
        final Map<Integer, CruxDisplayCfgReceiverV1> displayCfgReceiversV1 = new HashMap<>();
        @SuppressLint("UseSparseArrays")
        @NonNull
        final Map<Integer, CruxBoltPrefsReceiverV2> cruxBoltPrefsReceiversV2 = new HashMap<>();
        @NonNull
        final Array<Integer> pendingPartitionInfos = new Array<>();
        @Nullable
        AsyncTask<Void, Void, Void> sendPartitionInfoTask = null;
    }

}
