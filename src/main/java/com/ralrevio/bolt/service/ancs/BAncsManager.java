/*
 * Keeps a GATT notification client alive for the bonded companion device and turns the headers and
 * attribute data it receives into calls on BNotifManager. onPoll drives the lifecycle: it creates
 * the client through setupGatt once the companion is bonded, polls it while the companion stays
 * present, and disconnects it and forgets pending notifications when the companion goes away or
 * the manager stops. The client's callbacks feed onAncsHeaderReceived, which records a header and
 * writes an attribute request for its UID, and onAncsDataReceived, which only acts on UIDs
 * recorded that way. The client reference and the UID map share one lock, ML, and every read or
 * write of them happens inside it.
 */
package com.ralrevio.bolt.service.ancs;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.service.btle.BBtleManager;
import com.ralrevio.bolt.service.notif.BNotifManager;
import com.ralrevio.boltcommon.cfg.BCfgManager;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.devices.btle.BTLEStrings;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.intents.LocalIntentListener;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;

import java.util.HashMap;
import java.util.Map;

public class BAncsManager extends StdManager {

    /**
     * Groups the state that may only be touched while holding this object's monitor; notifs maps a
     * notification UID to the header that caused an attribute request for it.
     */
    private static class MustLock {
        @Nullable
        BAncsGattClient gattClient;
        /**
         * Long keys match the long UIDs from BAncsNotif.getNotificationUID; the lint suppression
         * keeps a HashMap instead of an int-keyed sparse array.
         */
        @SuppressLint("UseSparseArrays")
        @NonNull
        final Map<Long, BAncsNotif> notifs = new HashMap<>();
    }

    @NonNull
    private static final Logger L = new Logger("BAncsManager");

    @NonNull
    private final MustLock ML = new MustLock();

    //////////////////////////////////////////////////////////////////////////////////////////
    // PUBLIC SINGLETON
    //////////////////////////////////////////////////////////////////////////////////////////

    @SuppressLint("StaticFieldLeak")
    private static BAncsManager sBAncsManager;

    /**
     * Lazily fetches the instance registered with StdApp and caches it; being synchronized,
     * concurrent first calls end up storing one reference.
     */
    @NonNull
    public synchronized static BAncsManager get() {
        if (sBAncsManager == null) {
            sBAncsManager = StdApp.getManager(BAncsManager.class);    
        }        
        return sBAncsManager;
    }

    public BAncsManager(@NonNull Context context) {
        super(context);
    }

    @Override
    public void onPoll(long pollInc) {
        super.onPoll(pollInc);

        // The companion is looked up before taking ML, so BBtleManager is never called with this
        // manager's lock held.
        final BluetoothDevice companion = BBtleManager.get().getCompanion();

        synchronized (ML) {
            // Four cases: no companion and no client does nothing; no companion but a client
            // disconnects and clears pending UIDs; both present polls the client; a companion
            // without a client falls to the else branch and may build one.
            if (companion == null || (ML.gattClient != null)) {           
                if (companion == null && ML.gattClient != null) {
                    L.i("onPoll companion gone away, closing BAncsGattClient");
                    ML.gattClient.disconnect();
                    ML.gattClient = null;
                    // Headers from the dropped connection are forgotten so data arriving later
                    // can't match a stale UID.
                    ML.notifs.clear();
                } else if (companion != null && ML.gattClient != null) {
                    ML.gattClient.onPoll();
                } else if (companion != null || ML.gattClient != null) {
                    throw new AssertionError("Impossible");
                }
            } else {
                // Only a bonded companion gets a client; otherwise the state is logged on every
                // fifth poll, e.g. pollInc 10 and 15 log while 11 to 14 stay silent.
                if (companion.getBondState() == BluetoothDevice.BOND_BONDED) {
                    L.i("onPoll companion is bonded, connect", BTLEStrings.device(companion));
                    // setupGatt takes ML again; Java monitors are reentrant, so this nested lock
                    // doesn't block.
                    setupGatt(companion);
                } else if(pollInc % 5 == 0) {
                    L.i("onPoll companion is neither bonded nor an iPhone");
                }
            }
        }
    }
    
    /**
     * Reports false while no client exists, otherwise defers to the client's own setup state.
     */
    public boolean isSetup() {        
        synchronized (ML) {
            if (ML.gattClient != null) {
                return ML.gattClient.isSetup();
            } else {
                return false;
            }
        }
    }

    /**
     * Creates one client for the companion and only warns if one already exists, so repeated calls
     * never replace a live connection. The anonymous subclass routes each client callback back
     * into this manager.
     */
    public void setupGatt(@NonNull BluetoothDevice companion) {
        synchronized (ML) {
            if (ML.gattClient != null) {
                L.w("setupGatt already connected");
            } else {
                ML.gattClient = new BAncsGattClient(getContext(), companion) {

                    @Override
                    protected void onCommsActivity() {
                        // Any traffic with the companion resets BBtleManager's watchdog.
                        BBtleManager.get().enableAndResetWatchDog();
                    }

                    @Override
                    protected void onAncsSetupFailed() {
                        Listener.notifySetupFailed(BAncsManager.this.getContext());
                        // The local broadcast is always sent; the pairing-failed message is also
                        // shown through BNotifManager, but only for users whose StdCfgManager
                        // profile is alpha-plus.
                        if (StdCfgManager.get().getUserProfile().isAlphaPlus()) {
                            BNotifManager.get().notifySimpleMsg(BAncsManager.this.getContext().getString(R.string.ba_notif_phone_pairing_failed), "", 1.0f, 10000L);
                        }
                    }

                    @Override
                    protected void onAncsSetupSuccess() {
                        Listener.notifySetupSuccess(BAncsManager.this.getContext());
                    }

                    @Override
                    protected void onAncsHeaderReceived(@NonNull BAncsNotif notif) {
                        BAncsManager.this.onAncsHeaderReceived(notif);
                    }

                    @Override
                    protected void onAncsDataReceived(long notificationUid, @Nullable String appId, @Nullable String title, @Nullable String subtitle, @Nullable String msg) {
                        // Missing attributes become empty strings so the manager's handler
                        // receives the non-null values its parameters declare.
                        if (appId == null) {
                            L.w("onAncsDataReceived no appId");
                            appId = "";
                        }
                        if (title == null) {
                            L.w("onAncsDataReceived no title");
                            title = "";
                        }
                        if (subtitle == null) {
                            L.w("onAncsDataReceived no subtitle");
                            subtitle = "";
                        }
                        if (msg == null) {
                            L.w("onAncsDataReceived no msg");
                            msg = "";
                        }
                        BAncsManager.this.onAncsDataReceived(notificationUid, appId, title, subtitle, msg);
                    }
                };
                L.i("setupGatt OK", BTLEStrings.device(companion));
            }
        }
    }
    //////////////////////////////////////////////////////////////////////////////////////////
    //  StdManager Overrides
    //////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onStart() {
        L.i("onStart");
    }

    @Override
    protected void onStop() {
        // Disconnects and drops the client and forgets all pending UIDs; onPoll builds a new
        // client the next time it runs with a bonded companion.
        L.i("onStop");
        synchronized (ML) {
            if (ML.gattClient != null) {
                ML.gattClient.disconnect();
                ML.gattClient = null;
            }
            ML.notifs.clear();
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Processors
    //////////////////////////////////////////////////////////////////////////////////////////

    private boolean supportsLocationAncs() {
        // Location forwarding depends on the BCfgManager profile, a different source from the
        // StdCfgManager profile checked for the setup-failure message.
        return BCfgManager.get().getUserProfile().isAlphaPlus();
    }

    /**
     * Dispatches attribute values by the category of the header stored when the request was
     * written. Entries stay in the map after their data arrives; only a remove header, loss of the
     * companion or onStop takes them out.
     */
    private void onAncsDataReceived(long notificationUid, @NonNull String appId, @NonNull String title, @NonNull String subtitle, @NonNull String msg) {
        synchronized (ML) {
            final BAncsNotif notif = ML.notifs.get(notificationUid);
        
            // Data for a UID with no stored header is dropped, which also covers data arriving
            // after a remove header or a reset emptied the map.
            if (notif == null) {
                L.e("onAncsDataReceived unrequested notif data", notificationUid);
                return;
            }

            final BNotifManager bNotifManager = BNotifManager.get();

            // Only the five categories that onAncsHeaderReceived stores have cases; any other
            // category is ignored.
            switch(notif.getCategory()) {
                case IncomingCall:
                    if (notif.isAddModify()) {
                        bNotifManager.notifyCallIncoming(notificationUid, title);
                    } else {
                        L.e("onAncsDataReceived unexpected IncomingCall remove", notificationUid);
                        bNotifManager.dismissRemoteNotif(notificationUid);
                    }
                    break;
                case MissedCall:
                    if (notif.isAddModify()) {
                        bNotifManager.notifyMissedCall(notificationUid, title);
                    } else {
                        L.e("onAncsDataReceived unexpected MissedCall remove", notificationUid);
                        bNotifManager.dismissRemoteNotif(notificationUid);
                    }
                    break;
                case Social:
                    if (notif.isAddModify()) {
                        // Among social notifications only those whose app id is exactly
                        // "com.apple.MobileSMS" are forwarded, as an SMS with title and message;
                        // others are logged and dropped.
                        if(appId.equals("com.apple.MobileSMS")) {
                            bNotifManager.notifySms(notificationUid, title, msg);
                        } else {
                            L.i("onAncsDataReceived not an sms", appId);
                        }
                    } else {
                        L.e("onAncsDataReceived unexpected Social remove", notificationUid);
                        bNotifManager.dismissRemoteNotif(notificationUid);
                    }
                    break;
                case Email:
                    if (notif.isAddModify()) {
                        bNotifManager.notifyEmail(notificationUid, title, subtitle, msg);
                    } else {
                        L.e("onAncsDataReceived unexpected Email remove", notificationUid);
                        bNotifManager.dismissRemoteNotif(notificationUid);
                    }
                    break;
                case Location:
                    L.v("onAncsDataReceived Location received", notificationUid);
                    // Location data is forwarded as the message text alone, and only while the
                    // profile allows it; otherwise the notification for the UID is dismissed.
                    if (notif.isAddModify() && supportsLocationAncs()) {
                        bNotifManager.notifyNavMessage(msg);
                    } else {
                        L.e("onAncsDataReceived unexpected Location or location not supported remove", notificationUid);
                        bNotifManager.dismissRemoteNotif(notificationUid);
                    }
                    break;
            }
        }
    }
    
    /**
     * Decides per header whether to dismiss, ignore, or request attributes for its UID and
     * remember the header until the data arrives. Headers arriving with no client are dropped,
     * since no request could be written.
     */
    private void onAncsHeaderReceived(@NonNull BAncsNotif notif) {
        synchronized (ML) {
            if (ML.gattClient == null) {
                L.w("onAncsHeaderReceived but gattClient is null");
            } else {
                final BAncsNotif.Category category = notif.getCategory();

                L.v("onAncsHeaderReceived notif", notif);
                
                // Only incoming calls get through during the first 10 seconds after setup
                if (category == BAncsNotif.Category.IncomingCall || ML.gattClient.getSetupTimeSec() >= 10) {
                    final long notificationUID = notif.getNotificationUID();
                    final BNotifManager bNotifManager = BNotifManager.get();

                    switch(category) {
                        // Calls have no repeat check, unlike the other categories: a modify for a
                        // known UID writes another request and replaces the stored header.
                        case IncomingCall:
                        case MissedCall:
                            if (notif.isRemove()) {
                                L.i("onAncsHeaderReceived call ended/missed, removing", notif);
                                bNotifManager.dismissRemoteNotif((int)notificationUID);
                                ML.notifs.remove(notificationUID);
                            } else {
                                L.i("onAncsHeaderReceived requesting more info", notif);
                                // The request asks for app id, title, subtitle and message, the
                                // same order in which BAncsReceiver parses the reply.
                                final byte[] request = BAncsReceiver.encode(notificationUID);
                                ML.gattClient.writeToCp(request);
                                
                                // Storing the header is what lets onAncsDataReceived accept the
                                // reply for this UID.
                                ML.notifs.put(notificationUID, notif);
                            }
                            break;
                        case Location:
                            if (notif.isRemove()) {
                                L.i("onAncsHeaderReceived location ancs removed", notif);
                                bNotifManager.dismissRemoteNotif(notificationUID);
                                ML.notifs.remove(notificationUID);
                            } else if (supportsLocationAncs()) {
                                // A UID already in the map is not requested again, so a modify for
                                // a pending or shown location is ignored.
                                if(!ML.notifs.containsKey(notificationUID)) {
                                    L.i("onAncsHeaderReceived requesting more info", notif);
                                    final byte[] request = BAncsReceiver.encode(notificationUID);
                                    ML.gattClient.writeToCp(request);
                                    ML.notifs.put(notificationUID, notif);
                                } else {
                                    L.i("onAncsHeaderReceived ignoring repeat", notif);
                                }
                            }
                            break;
                        case Social:
                            if (notif.isRemove()) {
                                L.i("onAncsHeaderReceived sms read, removing", notif);
                                bNotifManager.dismissRemoteNotif(notificationUID);
                                ML.notifs.remove(notificationUID);
                            } else {
                                // Same repeat check as location: one request per UID until a
                                // remove header clears it.
                                if (!ML.notifs.containsKey(notificationUID)) {
                                    L.i("onAncsHeaderReceived requesting more info", notif);
                                    final byte[] request = BAncsReceiver.encode(notificationUID);
                                    ML.gattClient.writeToCp(request);
                                    ML.notifs.put(notificationUID, notif);
                                } else {
                                    L.i("onAncsHeaderReceived ignoring repeat", notif);
                                }
                            }
                            break;
                        case Email:
                            // A remove dismisses and forgets the UID. Any other header for a new
                            // UID requests attributes.
                            if (notif.isRemove()) {
                                L.i("onAncsHeaderReceived email removed", notif);
                                bNotifManager.dismissRemoteNotif(notificationUID);
                                ML.notifs.remove(notificationUID);
                            } else if (!ML.notifs.containsKey(notificationUID)) {
                                L.i("onAncsHeaderReceived requesting more info", notif);
                                final byte[] request = BAncsReceiver.encode(notificationUID);
                                ML.gattClient.writeToCp(request);
                                ML.notifs.put(notificationUID, notif);
                            } else {
                                L.i("onAncsHeaderReceived ignoring repeat", notif);
                            }
                            break;
                    }
                } else {
                    L.w("onAncsHeaderReceived ignoring notif, muted", notif);
                }
            }
        }
    }

    /**
     * Carries setup results as local broadcasts: the two private notify methods send one action
     * each, populateFilter subscribes to both, and onReceive maps each back to an overridable
     * hook. Subclasses override onSetupSuccess or onSetupFailed; the default hooks do nothing.
     */
    public static class Listener extends LocalIntentListener {

        private static final String SETUP_OK = "com.ralrevio.bolt.service.BAncsManager.SETUP_OK";
        private static final String SETUP_FAIL = "com.ralrevio.bolt.service.BAncsManager.SETUP_FAIL";

        private static void notifySetupFailed(@NonNull Context context) {
            L.i("notifySetupFailed");
            sendLocalBroadcast(context, new Intent(SETUP_FAIL));
        }

        private static void notifySetupSuccess(@NonNull Context context) {
            L.i("notifySetupSuccess");
            sendLocalBroadcast(context, new Intent(SETUP_OK));
        }

        protected void onSetupSuccess() {

        }

        protected void onSetupFailed() {

        }

        @Override
        protected void onReceive(@NonNull String action, @NonNull Intent intent) {
            // Any action other than the two registered here is ignored.
            if (action.equals(SETUP_OK)) {
                onSetupSuccess();
            } else if (action.equals(SETUP_FAIL)) {
                onSetupFailed();
            }
        }

        @Override
        protected void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(SETUP_OK);
            filter.addAction(SETUP_FAIL);
        }

    }

}
