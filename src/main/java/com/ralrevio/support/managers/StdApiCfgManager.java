/*
 * Keeps a HardwareConnectorCfg tuned for the running handset. On start it fetches every row of a
 * remote table through a background Parse query, picks at most one row that fits this device and
 * copies that row's typed fields into the config. When the network is down, a one-shot network
 * listener puts the fetch off until connectivity returns. A broadcast receiver, active between
 * onStart and onStop, lets the same settings be overridden, reset or fetched again at runtime. All
 * paths write into the single mCfg built in the constructor, so the latest write wins whichever
 * path made it.
 */
package com.ralrevio.support.managers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.ralrevio.common.android.AppEnv;
import com.ralrevio.common.intents.GlobalIntentListener;
import com.ralrevio.common.intents.NetworkIntentListener;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.net.NetworkChecker;
import com.ralrevio.connector.HardwareConnectorCfg;
import com.ralrevio.connector.conn.devices.btle.BTLEGattCfg;

import java.util.List;

import javax.annotation.OverridingMethodsMustInvokeSuper;

/**
 * Applies per-device BTLE tweaks to the {@link HardwareConnectorCfg}, loaded from the Parse
 * "AndroidModelCfg" class and matched by androidId, manufacturer, model and SDK.
 */
public class StdApiCfgManager extends StdManager {

    private static final Logger L = new Logger("StdApiCfgManager");

    @NonNull
    private static final String PARSE_CLASS = "AndroidModelCfg";

    /**
     * Filled lazily by get() from the StdApp registry and kept for the life of the process; the
     * manager holds a Context, hence the lint suppression.
     */
    @SuppressLint("StaticFieldLeak")
    private static StdApiCfgManager sInstance;

    /**
     * Read once in the constructor. A row whose androidId field equals this value gets top
     * priority in sync.
     */
    private final long mAndroidId;

    /**
     * Target of every write in this class, whether it comes from remote rows, test broadcasts or
     * RESET.
     */
    @NonNull
    private final HardwareConnectorCfg mCfg;

    /**
     * Registered only by sync() when no network is available. On connection it runs sync again and
     * then unregisters itself, so it does not stay registered after the reconnect.
     */
    @NonNull
    private final NetworkIntentListener mNetworkIntentListener = new NetworkIntentListener() {
        @Override
        protected void onNetworkConnected() {
            L.i("<< NetworkIntentListener onNetworkConnected");
            sync();
            mNetworkIntentListener.stop();
        }
    };

    /**
     * Runtime override hooks. Each action name is PREFIX plus the extra key it reads, and flags
     * are sent as ints where 1 means true and any other value means false.
     */
    @NonNull
    private final GlobalIntentListener mTestReceiver = new GlobalIntentListener() {

        static final String PREFIX = "com.ralrevio.support.manager.StdApiCfgManager.";

        static final String BTLE_LARGE_MTU_PACKET_SIZE = PREFIX + "btleLargeMtuPacketSize";
        static final String BTLE_CONNECTION_EVENT_DELAY_MS = PREFIX + "btleConnectionEventDelayMs";
        static final String BTLE_GATT_REFRESH_MODE = PREFIX + "btleGattRefreshMode";
        static final String IS_BTLE_PRE_DISCOVERY_REQUIRED = PREFIX + "isBtlePreDiscoveryRequired";
        static final String IS_BTLE_AUTO_CONNECT = PREFIX + "isBtleAutoConnect";
        static final String IS_BTLE_TOGGLE_ON_CHAR_CHANGE_IMMINENT = PREFIX + "isBtleToggleOnCharChangeImminent";
        static final String RESET = PREFIX + "RESET";
        static final String SYNC = PREFIX + "SYNC";

        @Override
        protected void onReceive(@NonNull String action, @NonNull Intent intent) {
            L.w("onReceive", action);
            // For example, an intent with action PREFIX + "isBtleAutoConnect" and int extra
            // isBtleAutoConnect=0 calls setBtleAutoConnect(false). A value written here stays
            // until a later sync result, another broadcast or RESET overwrites it.
            switch (action) {
                case BTLE_LARGE_MTU_PACKET_SIZE:
                    int btleLargeMtuPacketSize = intent.getIntExtra("btleLargeMtuPacketSize", -1);
                    if (btleLargeMtuPacketSize == -1)
                        L.e("onReceive invalid args");
                    mCfg.setBtleLargeMtuPacketSize(btleLargeMtuPacketSize);
                    break;
                case BTLE_CONNECTION_EVENT_DELAY_MS:
                    int btleConnectionEventDelayMs = intent.getIntExtra("btleConnectionEventDelayMs", -1);
                    if (btleConnectionEventDelayMs == -1)
                        L.e("onReceive invalid args");
                    mCfg.setBtleConnectionEventDelayMs(btleConnectionEventDelayMs);
                    break;
                case BTLE_GATT_REFRESH_MODE:
                    // fromCode maps the int extra to an enum constant. If it returns null, the
                    // handler returns without touching mCfg.
                    BTLEGattCfg.BTLEGattCfgGattRefreshMode btleGattRefreshMode = BTLEGattCfg.BTLEGattCfgGattRefreshMode.fromCode(intent.getIntExtra("btleGattRefreshMode", -1));
                    if (btleGattRefreshMode == null) {
                        L.e("onReceive invalid args");
                        return;
                    }
                    mCfg.setBtleGattRefreshMode(btleGattRefreshMode);
                    break;
                case IS_BTLE_PRE_DISCOVERY_REQUIRED:
                    int isBtlePreDiscoveryRequired = intent.getIntExtra("isBtlePreDiscoveryRequired", -1);
                    if (isBtlePreDiscoveryRequired == -1)
                        L.e("onReceive invalid args");
                    mCfg.setBtlePreDiscoveryRequired(isBtlePreDiscoveryRequired == 1);
                    break;
                case IS_BTLE_AUTO_CONNECT:
                    int isBtleAutoConnect = intent.getIntExtra("isBtleAutoConnect", -1);
                    if (isBtleAutoConnect == -1)
                        L.e("onReceive invalid args");
                    mCfg.setBtleAutoConnect(isBtleAutoConnect == 1);
                    break;
                case IS_BTLE_TOGGLE_ON_CHAR_CHANGE_IMMINENT:
                    int isBtleToggleOnCharChangeImminent = intent.getIntExtra("isBtleToggleOnCharChangeImminent", -1);
                    if (isBtleToggleOnCharChangeImminent == -1)
                        L.e("onReceive invalid args");
                    mCfg.setBtleToggleOnCharChangeImminent(isBtleToggleOnCharChangeImminent == 1);
                    break;
                // RESET delegates to the config's own reset. SYNC runs the remote fetch again, and
                // its result may then override the reset values.
                case RESET:
                    mCfg.reset();
                    break;
                case SYNC:
                    sync();
                    break;
            }
        }

        // Only these eight actions reach onReceive, which is why the switch has no default branch.
        @Override
        protected void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(BTLE_LARGE_MTU_PACKET_SIZE);
            filter.addAction(BTLE_CONNECTION_EVENT_DELAY_MS);
            filter.addAction(BTLE_GATT_REFRESH_MODE);
            filter.addAction(IS_BTLE_PRE_DISCOVERY_REQUIRED);
            filter.addAction(IS_BTLE_AUTO_CONNECT);
            filter.addAction(IS_BTLE_TOGGLE_ON_CHAR_CHANGE_IMMINENT);
            filter.addAction(RESET);
            filter.addAction(SYNC);
        }
    };

    /**
     * Copies only fields that are present with the expected Java type: Integer for the packet
     * size, delay and refresh-mode code, and Boolean for the three flags. A field stored with
     * another type, such as a flag stored as the number 1, is skipped and the current mCfg value
     * stays. This lets a row set only the fields it cares about.
     */
    private void onResult(@NonNull ParseObject o) {
        Object btleLargeMtuPacketSize = o.get("btleLargeMtuPacketSize");
        if (btleLargeMtuPacketSize != null && btleLargeMtuPacketSize instanceof Integer) {
            L.i("onResult btleLargeMtuPacketSize", btleLargeMtuPacketSize);
            mCfg.setBtleLargeMtuPacketSize((Integer) btleLargeMtuPacketSize);
        }

        Object btleConnectionEventDelayMs = o.get("btleConnectionEventDelayMs");
        if (btleConnectionEventDelayMs != null && btleConnectionEventDelayMs instanceof Integer) {
            L.i("onResult btleConnectionEventDelayMs", btleConnectionEventDelayMs);
            mCfg.setBtleConnectionEventDelayMs((Integer) btleConnectionEventDelayMs);
        }

        Object btleGattRefreshMode = o.get("btleGattRefreshMode");
        if (btleGattRefreshMode != null && btleGattRefreshMode instanceof Integer) {
            // A code with no matching mode gives null. It is logged and the current mode is kept.
            BTLEGattCfg.BTLEGattCfgGattRefreshMode mode = BTLEGattCfg.BTLEGattCfgGattRefreshMode.fromCode((Integer) btleGattRefreshMode);
            L.ie(mode != null, "onResult btleGattRefreshMode", btleGattRefreshMode, mode);
            if (mode != null) {
                mCfg.setBtleGattRefreshMode(mode);
            }
        }

        Object isBtlePreDiscoveryRequired = o.get("isBtlePreDiscoveryRequired");
        if (isBtlePreDiscoveryRequired != null && isBtlePreDiscoveryRequired instanceof Boolean) {
            L.i("onResult isBtlePreDiscoveryRequired", isBtlePreDiscoveryRequired);
            mCfg.setBtlePreDiscoveryRequired((Boolean) isBtlePreDiscoveryRequired);
        }

        Object isBtleAutoConnect = o.get("isBtleAutoConnect");
        if (isBtleAutoConnect != null && isBtleAutoConnect instanceof Boolean) {
            L.i("onResult isBtleAutoConnect", isBtleAutoConnect);
            mCfg.setBtleAutoConnect((Boolean) isBtleAutoConnect);
        }

        Object isBtleToggleOnCharChangeImminent = o.get("isBtleToggleOnCharChangeImminent");
        if (isBtleToggleOnCharChangeImminent != null && isBtleToggleOnCharChangeImminent instanceof Boolean) {
            L.i("onResult isBtleToggleOnCharChangeImminent", isBtleToggleOnCharChangeImminent);
            mCfg.setBtleToggleOnCharChangeImminent((Boolean) isBtleToggleOnCharChangeImminent);
        }
    }

    /**
     * The query has no constraints, so every row is downloaded and matching happens on the client
     * inside the callback.
     */
    private void sync() {
        Context context = getContext();

        if (!NetworkChecker.isNetworkAvailable(context)) {
            L.w("sync no network");
            // Defers instead of failing, because the listener calls sync again once the device is
            // connected.
            mNetworkIntentListener.start(context);
            return;
        }

        ParseQuery<ParseObject> query = ParseQuery.getQuery(PARSE_CLASS);

        L.i(">> ParseQuery findInBackground in sync");
        // The callback runs asynchronously after sync has returned, so mCfg changes later, not
        // before onStart finishes.
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                // A failed query or a null list is only logged; no retry is scheduled here. An
                // empty list falls through to the "no matches" log.
                if (e != null || list == null) {
                    L.e("<< ParseQuery findInBackground done in sync", e);
                    return;
                }
                // One slot per match kind. A later row of the same kind overwrites an earlier one,
                // so within a kind the last matching row in query order wins.
                ParseObject androidId = null;
                ParseObject manufacturerModelAndroidSdk = null;
                ParseObject manufacturerModelSdk = null;
                ParseObject manufacturerAndroidSdk = null;
                ParseObject androidSdk = null;

                // Each helper returns null when the row lacks that field or holds it with another
                // type; otherwise it returns whether the field equals this device's value. The set
                // of filled fields in a row therefore decides its category.
                for (ParseObject parseObject : list) {
                    Boolean manufacturerMatch = manufacturerMatch(parseObject);
                    Boolean modelMatch = modelMatch(parseObject);
                    Boolean androidIdMatch = androidIdMatch(parseObject);
                    Boolean androidSdkMatch = androidSdkMatch(parseObject);

                    // An androidId hit takes the row whatever its other fields say. A row whose
                    // androidId is present but different still falls through and can match on
                    // manufacturer, model and SDK.
                    if (androidIdMatch != null && androidIdMatch) {
                        L.i("sync androidId match");
                        androidId = parseObject;
                    } else if (manufacturerMatch == null || modelMatch == null || androidSdkMatch == null) {
                        if (manufacturerMatch != null && modelMatch != null) { // Ignore androidSdk
                            if (manufacturerMatch && modelMatch) {
                                L.i("sync manufacturer and model match");
                                manufacturerModelSdk = parseObject;
                            }
                        } else if (manufacturerMatch == null && modelMatch == null && androidSdkMatch != null) {
                            if (androidSdkMatch) {
                                L.i("sync androidSdk match");
                                androidSdk = parseObject;
                            }
                        } else if (manufacturerMatch != null && androidSdkMatch != null) {
                            if (manufacturerMatch && androidSdkMatch) {
                                L.i("sync manufacturer and sdk match");
                                manufacturerAndroidSdk = parseObject;
                            }
                        } else {
                            L.w("sync ignoring", parseObject.getObjectId(), "manufacturerMatch", manufacturerMatch, "modelMatch", modelMatch, "androidSdkMatch", androidSdkMatch);
                        }
                    } else {
                        // All three fields are present here and every one must match. For example,
                        // a row whose manufacturer and model match but whose androidSdk is 26 is
                        // rejected on an SDK 28 device.
                        if (manufacturerMatch && modelMatch && androidSdkMatch) {
                            L.i("sync manufacturer and model and sdk match");
                            manufacturerModelAndroidSdk = parseObject;
                        }
                    }
                }
                // Priority runs from most to least specific: androidId, then
                // manufacturer+model+SDK, manufacturer+model, manufacturer+SDK and finally SDK
                // alone. Only the first slot found is applied, so values are never merged across
                // rows.
                if (androidId != null) {
                    L.i("sync using androidId match");
                    onResult(androidId);
                } else if (manufacturerModelAndroidSdk != null) {
                    L.i("sync using manufacturer and model and sdk match");
                    onResult(manufacturerModelAndroidSdk);
                } else if (manufacturerModelSdk != null) {
                    L.i("sync using manufacturer and model match");
                    onResult(manufacturerModelSdk);
                } else if (manufacturerAndroidSdk != null) {
                    L.i("sync using manufacturer and sdk match");
                    onResult(manufacturerAndroidSdk);
                } else if (androidSdk != null) {
                    L.i("sync using androidSdk match");
                    onResult(androidSdk);
                } else {
                    L.i("sync no matches");
                }
            }

            @Nullable
            private Boolean manufacturerMatch(@NonNull ParseObject o) {
                Object manufacturer = o.get("manufacturer");
                if (manufacturer != null && manufacturer instanceof String) {
                    return ((String) manufacturer).equals(android.os.Build.MANUFACTURER);
                }
                return null;
            }

            @Nullable
            private Boolean modelMatch(@NonNull ParseObject o) {
                Object modelBrand = o.get("model");
                if (modelBrand != null && modelBrand instanceof String) {
                    return ((String) modelBrand).equals(android.os.Build.MODEL);
                }
                return null;
            }

            // Boxed equals compares type as well as value. The row's number must be a Long equal
            // to mAndroidId; an Integer holding the same value does not match.
            @Nullable
            private Boolean androidIdMatch(@NonNull ParseObject o) {
                Object androidId = o.get("androidId");
                if (androidId != null && androidId instanceof Number) {
                    return ((Number) androidId).equals(mAndroidId);
                }
                return null;
            }

            // The device SDK boxes to Integer, so the row value must be an Integer to match; a
            // Long holding the same value compares false.
            @Nullable
            private Boolean androidSdkMatch(@NonNull ParseObject o) {
                Object androidSdk = o.get("androidSdk");
                if (androidSdk != null && androidSdk instanceof Number) {
                    return ((Number) androidSdk).equals(Build.VERSION.SDK_INT);
                }
                return null;
            }
        });
    }

    /**
     * Logs the device keys used for matching, registers the override receiver and launches the
     * first fetch; onStop undoes the registrations.
     */
    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStart() {
        Context context = getContext();

        L.i("onStart SDK:          ", android.os.Build.VERSION.SDK_INT);
        L.i("onStart MANUFACTURER: ", android.os.Build.MANUFACTURER);
        L.i("onStart MODEL:        ", android.os.Build.MODEL);
        L.i("onStart ANDROID:      ", mAndroidId);

        mTestReceiver.start(context);

        sync();
    }

    /**
     * Also cancels a pending network wait, so a reconnect after stop cannot start another sync.
     */
    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStop() {
        L.i("onStop");

        mTestReceiver.stop();

        mNetworkIntentListener.stop();
    }

    /**
     * StdApp.getManager throws if StdApp.init has not run or this class was never registered, so
     * the first call must come after init.
     */
    public static StdApiCfgManager get() {
        if (sInstance == null) {
            sInstance = StdApp.getManager(StdApiCfgManager.class);
        }
        return sInstance;
    }

    /**
     * Only captures the device id and creates the config; no fetch or registration happens until
     * onStart.
     */
    public StdApiCfgManager(@NonNull Context context) {
        super(context);
        mAndroidId = AppEnv.getAndroidIdLong(context);
        mCfg = new HardwareConnectorCfg(context);
    }
}
