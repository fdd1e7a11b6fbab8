/*
 * Tracks the remote sensors that a bolt sensor capability reports, keeps a locked list of them,
 * and republishes changes as local broadcasts. The constructor registers a listener on the
 * capability and then requests manager and sensor status. Each status reply either updates the
 * matching entry or adds a new one, and the parent is asked for a config sync whenever an entry
 * changed. Status requests and the non-connected states mark entries stale, and poll ticks that
 * are multiples of 10 remove expired entries. Pair, forget and status events reach other
 * components through the nested Listener, which both builds and parses the intents.
 */
package com.ralrevio.support.stdprocessors;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.capabilities.bolt.BoltSensor;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.intents.LocalIntentListener;
import com.ralrevio.support.stdworkout.StdValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class StdRemoteSensorProcessor extends StdProcessor {

    /**
     * Groups the state that may only be touched while synchronized on the lock instance; every
     * read and write of remoteSensors in this class happens inside synchronized (lock).
     */
    private static class MustLock {
        @SuppressLint("UseSparseArrays")
        @NonNull
        final Array<StdRemoteSensor> remoteSensors = new Array<>();
    }

    /**
     * Supplies the app token and product type used to build new remote sensor entries, and
     * receives the request to sync an entry's configuration.
     */
    public interface Parent extends StdProcessor.Parent {

        @Nullable
        String getAppToken();

        @NonNull
        ProductType getProductType();

        /**
         * Called from onSensorStatus while the processor still holds its lock, so implementations
         * run with the remote sensor list locked.
         */
        void onRemoteSensorCfgSyncRequired(int remoteSensorId);
    }

    @NonNull
    private final MustLock lock = new MustLock();

    @NonNull
    private final Logger L;

    @NonNull
    private final BoltSensor mCap;

    /**
     * Registered with the capability in the constructor; its callbacks turn capability responses
     * into list updates and broadcasts.
     */
    @NonNull
    private final BoltSensor.Listener mBoltSensorListener = new BoltSensor.Listener() {

        @Override
        public void onForgetSensorRsp(int sensorId, @NonNull BoltSensor.BPairResult result) {
            // Only OK and NOT_FOUND are handled and other results are dropped; NOT_FOUND sends no
            // broadcast and instead issues a full status request, which also marks every current
            // entry stale.
            switch (result) {
                default:
                    break;
                case OK:
                    L.v("<< BoltSensor onForgetSensorRsp remoteId=" + sensorId, result);
                    Listener.notifyForgetSensorRsp(getContext(), getSensorId(), sensorId, result);
                    break;
                case NOT_FOUND:
                    L.e("<< BoltSensor onForgetSensorRsp remoteId=" + sensorId, result);
                    sendGetAllSensorStatus();
                    break;
            }

        }

        @Override
        public void onPairSensorRsp(int sensorId, @NonNull BoltSensor.BPairResult result) {
            // Same handling as the forget response: OK is broadcast to listeners, NOT_FOUND
            // triggers a full status refresh, anything else is ignored.
            switch (result) {
                default:
                    break;
                case OK:
                    L.v("<< BoltSensor onPairSensorRsp remoteId=" + sensorId, result);
                    Listener.notifyPairSensorRsp(getContext(), getSensorId(), sensorId, result);
                    break;
                case NOT_FOUND:
                    L.e("<< BoltSensor onPairSensorRsp remoteId=" + sensorId, result);
                    sendGetAllSensorStatus();
                    break;
            }
        }

        @Override
        public void onSensorManagerStatus(@NonNull BoltSensor.BSensorManagerStatus status) {
            L.v("<< BoltSensor onSensorManagerStatus", status);
        }

        @Override
        public void onSensorStatus(@NonNull BoltSensor.BSensorStatus status) {
            L.v("<< BoltSensor onSensorStatus", status);

            // Parent values are read before locking; appToken may be null and is passed unchanged
            // to any new entry.
            final int proxySensorId = getSensorId();
            final Parent parent = getParent();
            final String appToken = parent.getAppToken();
            final ProductType productType = parent.getProductType();

            final int remoteSensorId = status.getSensorId();

            StdRemoteSensor found = null;

            final boolean cfgChanged;

            synchronized (lock) {
                // Entries are matched with matches(status) rather than by id, and the first match
                // wins.
                for (StdRemoteSensor remoteSensor : lock.remoteSensors) {
                    if (remoteSensor.matches(status)) {
                        found = remoteSensor;
                        break;
                    }
                }

                if (found != null) {
                    cfgChanged = found.update(status);
                } else {
                    // A sensor not yet in the list always counts as a configuration change, so the
                    // parent gets a sync request for it.
                    found = new StdRemoteSensor(appToken, proxySensorId, productType, status);
                    lock.remoteSensors.add(found);
                    cfgChanged = true;
                }

                if (cfgChanged) {
                    parent.onRemoteSensorCfgSyncRequired(remoteSensorId);
                }
            }

            // Do outside lock
            final Context context = getContext();
            // found is never null here, because the loop either found an entry or the else branch
            // created one; the firmware check and the broadcast run after the lock is released.
            found.checkIfFirmwareUpgradeRequired(context);
            Listener.notifySensorStatus(context, proxySensorId, remoteSensorId);
        }

        @Override
        public void onSensorStatusRemoved(@NonNull BoltSensor.BSensorStatus status) {
            L.v("<< BoltSensor onSensorStatusRemoved", status);

            synchronized (lock) {
                final int sensorId = getSensorId();

                // An explicit iterator allows removal during the walk; every matching entry is
                // removed, and each removal sends its own broadcast, from inside the lock, using
                // the id from the status.
                for (Iterator<StdRemoteSensor> iter = lock.remoteSensors.iterator(); iter.hasNext(); ) {
                    StdRemoteSensor remoteSensor = iter.next();
                    if (remoteSensor.matches(status)) {
                        L.v("onSensorStatusRemoved", status, "removing", remoteSensor);
                        iter.remove();
                        Listener.notifySensorStatus(getContext(), sensorId, status.getSensorId());
                    }
                }
            }
        }

        @Override
        public void onStartDiscoveryRsp(@NonNull DiscoveryResult result) {
            L.v("<< BoltSensor onStartDiscoveryRsp", result);
        }

        @Override
        public void onStopDiscoveryRsp() {
            L.v("<< BoltSensor onStopDiscoveryRsp");
        }
    };

    public StdRemoteSensorProcessor(@NonNull BoltSensor cap, @NonNull Parent parent) {
        super(parent);

        mCap = cap;
        // The listener is added before the initial status request, so replies to that request
        // reach it.
        mCap.addListener(mBoltSensorListener);

        L = new Logger("StdRemoteSensorProcessor-" + getSensorId());

        sendGetAllStatus();
    }

    @Nullable
    public StdRemoteSensor getStdRemoteSensor(int remoteSensorId) {
        synchronized (lock) {
            for (StdRemoteSensor remoteSensor : lock.remoteSensors) {
                if (remoteSensor.getRemoteSensorId() == remoteSensorId) {
                    return remoteSensor;
                }
            }
            return null;
        }
    }

    @NonNull
    public Collection<StdRemoteSensor> getStdRemoteSensors(boolean onlyPaired) {
        synchronized (lock) {
            if (!onlyPaired) {
                return new ArrayList<>(lock.remoteSensors);
            } else {
                ArrayList<StdRemoteSensor> rv = new ArrayList<>();
                for (StdRemoteSensor remoteSensor : lock.remoteSensors) {
                    if (remoteSensor.isPaired()) {
                        rv.add(remoteSensor);
                    }
                }
                return rv;
            }
        }
    }

    @Override
    public void onConnectionStateChanged(@NonNull HardwareConnectorEnums.SensorConnectionState connectionState) {
        L.v("onConnectionStateChanged", connectionState);

        // CONNECTED requests fresh status; the three non-connected states mark every entry stale
        // without removing any; other states change nothing.
        switch (connectionState) {
            default:
                break;

            case CONNECTED:
                sendGetAllStatus();
                break;

            case DISCONNECTED:
            case CONNECTING:
            case DISCONNECTING:
                synchronized (lock) {
                    for (StdRemoteSensor remoteSensor : lock.remoteSensors) {
                        remoteSensor.setStale();
                    }
                }
                break;
        }

    }

    @Override
    public void onPoll(long tick) {
        super.onPoll(tick);

        // The expiry sweep runs only when tick is a multiple of 10. For example, 12340 runs the
        // sweep and 12345 skips it.
        if ((tick % 10) != 0) return;

        // Expired entries are removed and each removal is broadcast with that entry's id; an empty
        // list only logs.
        synchronized (lock) {
            if (lock.remoteSensors.isEmpty()) {
                L.d("onPoll no remote sensors");
            } else {
                final int sensorId = getSensorId();
                for (Iterator<StdRemoteSensor> iter = lock.remoteSensors.iterator(); iter.hasNext(); ) {
                    StdRemoteSensor remoteSensor = iter.next();
                    L.d("onPoll", remoteSensor);
                    if (remoteSensor.isExpired()) {
                        L.v("onPoll removing expired", remoteSensor);
                        iter.remove();
                        Listener.notifySensorStatus(getContext(), sensorId, remoteSensor.getRemoteSensorId());
                    }
                }
                L.d("onPoll", lock.remoteSensors.size(), "remote sensors");
            }
        }
    }

    /**
     * Returns the capability's boolean unchanged after logging it; the reply arrives later through
     * the listener's onForgetSensorRsp.
     */
    public boolean sendForgetSensor(int remoteSensorId) {
        boolean ok = mCap.sendForgetSensor(remoteSensorId);
        L.ve(ok, ">> BoltSensor sendForgetSensor in sendForgetSensor sensorId=" + remoteSensorId, ToString.ok(ok));
        return ok;
    }

    public boolean sendGetAllSensorStatus() {
        // Every entry is marked stale before the request is sent, even if sending then fails;
        // replies come back through onSensorStatus.
        synchronized (lock) {
            for (StdRemoteSensor remoteSensor : lock.remoteSensors) {
                remoteSensor.setStale();
            }
        }

        boolean ok = mCap.sendGetAllSensorStatus();
        L.ve(ok, ">> BoltSensor sendGetAllSensorStatus in sendGetAllSensorStatus", ToString.ok(ok));
        return ok;
    }

    /**
     * Like sendForgetSensor, the reply arrives later through the listener's onPairSensorRsp.
     */
    public boolean sendPairSensor(int remoteSensorId) {
        boolean ok = mCap.sendPairSensor(remoteSensorId);
        L.ve(ok, ">> BoltSensor sendPairSensor in sendPairSensor sensorId=" + remoteSensorId, ToString.ok(ok));
        return ok;
    }

    public boolean sendStartDiscovery() {
        boolean ok = mCap.sendStartDiscovery();
        L.ve(ok, ">> BoltSensor sendStartDiscovery in sendStartDiscovery", ToString.ok(ok));
        return ok;
    }

    public boolean sendStopDiscovery() {
        boolean ok = mCap.sendStopDiscovery();
        L.ve(ok, ">> BoltSensor sendStopDiscovery in sendStopDiscovery", ToString.ok(ok));
        return ok;
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    @NonNull
    @Override
    protected Parent getParent() {
        // The constructor accepts only this Parent type and hands it to the superclass.
        return (Parent) super.getParent();
    }

    /**
     * Sends the manager status request and then the full sensor status request; a failed first
     * request is only logged and does not stop the second.
     */
    private void sendGetAllStatus() {
        {
            boolean ok = mCap.sendGetSensorManagerStatus();
            L.ve(ok, ">> BoltSensor sendGetSensorManagerStatus in sendGetAllStatus", ToString.ok(ok));
        }
        sendGetAllSensorStatus();
    }

    // ///////////////////////////////////////////////////////////////////////
    // StdProcessor
    // ///////////////////////////////////////////////////////////////////////

    @Nullable
    @Override
    public StdValue getValue(@NonNull CruxDefn defn) {
        // This processor sources no values, so every definition yields null.
        return null;
    }

    @Override
    public String toString() {
        return "StdRemoteSensorProcessor []";
    }

    // ///////////////////////////////////////////////////////////////////////
    // Listener
    // ///////////////////////////////////////////////////////////////////////

    public static class Listener extends LocalIntentListener {

        /**
         * All three actions share this prefix, and populateFilter and onReceive use the same
         * constants, so sender and receiver match.
         */
        private final static String PREFIX = "StdRemoteSensorProcessor.";
        private final static String FORGET_SENSOR_RSP = PREFIX + "FORGET_SENSOR_RSP";
        private final static String PAIR_SENSOR_RSP = PREFIX + "PAIR_SENSOR_RSP";
        private final static String SENSOR_STATUS = PREFIX + "SENSOR_STATUS";

        @SuppressWarnings("ConstantConditions")
        @Override
        protected final void onReceive(@NonNull String action, @NonNull Intent intent) {
            // Missing extras default to -1, and any negative id drops the intent before dispatch.
            final int sensorId = intent.getIntExtra("proxySensorId", -1);
            final int remoteSensorId = intent.getIntExtra("remoteSensorId", -1);

            if ((sensorId < 0) || (remoteSensorId < 0)) return;

            // Unknown actions fall through and are ignored; pair and forget responses also need a
            // non-null result extra.
            switch (action) {
                case PAIR_SENSOR_RSP: {
                    BoltSensor.BPairResult result = (BoltSensor.BPairResult) intent.getSerializableExtra("result");
                    if (result == null) return;
                    onPairSensorRsp(sensorId, remoteSensorId, result);
                }
                break;

                case FORGET_SENSOR_RSP: {
                    BoltSensor.BPairResult result = (BoltSensor.BPairResult) intent.getSerializableExtra("result");
                    if (result == null) return;
                    onForgetSensorRsp(sensorId, remoteSensorId, result);
                }
                break;

                case SENSOR_STATUS:
                    onSensorStatus(sensorId, remoteSensorId);
                    break;
            }
        }

        @Override
        protected final void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(PAIR_SENSOR_RSP);
            filter.addAction(FORGET_SENSOR_RSP);
            filter.addAction(SENSOR_STATUS);
        }

        /**
         * Empty hooks for subclasses to override; by default each received event is discarded.
         */
        protected void onPairSensorRsp(int sensorId, int remoteSensorId, @NonNull BoltSensor.BPairResult result) {
        }

        protected void onForgetSensorRsp(int sensorId, int remoteSensorId, @NonNull BoltSensor.BPairResult result) {
        }

        protected void onSensorStatus(int sensorId, int remoteSensorId) {
        }

        @NonNull
        private static Intent createIntent(@NonNull String action, int sensorId, int remoteSensorId) {
            Intent intent = new Intent(action);
            intent.putExtra("proxySensorId", sensorId);
            intent.putExtra("remoteSensorId", remoteSensorId);
            return intent;
        }

        /**
         * Private and static, so only this processor's code can send these broadcasts.
         */
        private static void notifyPairSensorRsp(@NonNull Context context, int sensorId, int remoteSensorId, @NonNull BoltSensor.BPairResult result) {
            Intent intent = createIntent(PAIR_SENSOR_RSP, sensorId, remoteSensorId);
            intent.putExtra("result", result);
            sendLocalBroadcast(context, intent);
        }

        private static void notifyForgetSensorRsp(@NonNull Context context, int sensorId, int remoteSensorId, @NonNull BoltSensor.BPairResult result) {
            Intent intent = createIntent(FORGET_SENSOR_RSP, sensorId, remoteSensorId);
            intent.putExtra("result", result);
            sendLocalBroadcast(context, intent);
        }

        private static void notifySensorStatus(@NonNull Context context, int sensorId, int remoteSensorId) {
            Intent intent = createIntent(SENSOR_STATUS, sensorId, remoteSensorId);
            sendLocalBroadcast(context, intent);
        }
    }
}
