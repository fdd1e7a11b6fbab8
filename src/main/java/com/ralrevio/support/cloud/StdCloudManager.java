/*
 * Keeps the local user configuration, heart rate and power zones, share settings, an app record
 * and paired sensor records in step with remote cloud objects. Start-up and cfg changes schedule a
 * sync through a handler ten seconds later, while network, share site auth and sensor events act
 * at once. syncNow fetches the CloudUser and, on success, fetches the zone and share setting
 * objects; each is reconciled field by field in syncCloudCfgProvider by comparing values and
 * update timestamps. The app record is saved once per sign-in and must exist before any device
 * record is posted. All mutable sync state lives in one MustLock object and is touched only while
 * holding its monitor.
 */
package com.ralrevio.support.cloud;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.ralrevio.common.intents.NetworkIntentListener;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.net.NetResult;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.common.threading.ThreadChecker;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.util.net.Downloader;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.database.StdCfgManager.StdCfgType;
import com.ralrevio.support.database.StdFileManager;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;
import com.ralrevio.support.parse.ParseShareSiteStatus;
import com.ralrevio.support.share.ShareSiteDataStore;
import com.ralrevio.support.share.ShareSiteType;
import com.ralrevio.support.stdsensors.StdSensor;
import com.ralrevio.support.stdsensors.StdSensorManager;
import com.ralrevio.support.stdsensors.StdSensorProfileManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.OverridingMethodsMustInvokeSuper;

import static com.ralrevio.support.database.StdCfgManager.StdCfgType.AVATAR_PATH;
import static com.ralrevio.support.database.StdCfgManager.StdCfgType.EMAIL;
import static com.ralrevio.support.database.StdCfgManager.StdCfgType.FIRST_NAME;
import static com.ralrevio.support.database.StdCfgManager.StdCfgType.LAST_NAME;

/**
 * Syncs the user's cfg, zones, share settings, app and devices with the cloud.
 */
public class StdCloudManager extends StdManager {

    /**
     * Single logger whose tag prefixes all output of this manager, including the static sync
     * helper.
     */
    @NonNull
    private static final Logger L = new Logger("StdCloudManager");

    /**
     * Cached singleton; the lint suppression is needed because the manager keeps a Context through
     * its superclass.
     */
    @SuppressLint("StaticFieldLeak")
    private static StdCloudManager sInstance;

    /**
     * Resolves the instance from StdApp on the first call and caches it; synchronized so
     * concurrent first callers get the same object.
     */
    @NonNull
    public static synchronized StdCloudManager get() {
        if (sInstance == null)
            sInstance = StdApp.getManager(StdCloudManager.class);
        return sInstance;
    }

    @NonNull
    private static File getAvatarLocalFile(@NonNull String avatarUrl, @NonNull File folder) {
        String filename = avatarUrl.replaceAll("/", "_").replaceAll(":", "");
        return new File(folder, filename);
    }

    /**
     * Only HR_MAX is checked, and it must be a positive int; the cast expects an Integer for that
     * type. Every other type is accepted as it is.
     */
    private static boolean isCfgValueValid(@NonNull StdCfgType cfgType, @NonNull Object cfgValue) {
        switch (cfgType) {
            case HR_MAX:
                return ((int) cfgValue) > 0;
            default:
                return true;
        }
    }

    /**
     * Compares the last URL segment with the end of the local path, which works because
     * getAvatarLocalFile keeps that segment at the end. For example, ".../img/abc.png" against
     * "/avatars/https__x_img_abc.png" gives true. A URL with no slash is compared whole, since
     * lastIndexOf returns -1.
     */
    private static boolean isSameAvatar(@NonNull String avatarUrl, @NonNull String currentPath) {
        String avatarName = avatarUrl.substring(avatarUrl.lastIndexOf("/") + 1);
        int avatarLength = avatarName.length();

        // Guards the substring below, which would otherwise get a negative start index.
        if (currentPath.length() < avatarLength) {
            return false;
        }

        String currentSubstr = currentPath.substring(currentPath.length() - avatarLength);
        return avatarName.equals(currentSubstr);
    }

    /**
     * Syncs cloudCfgProvider with our StdCfgManager
     *
     * @param cloudCfgProvider the CloudCfgProvider to sync
     * @param forcePull        whether to pull remote values regardless of time stamps
     * @param cfgtag           the tag used in the log tag
     */
    @WorkerThread
    private static void syncCloudCfgProvider(@NonNull StdCfgManager manager, @NonNull CloudCfgProvider cloudCfgProvider,
                                             boolean forcePull, @NonNull String cfgtag) {
        // Pulls may download an avatar synchronously and write cfg values, so the caller must
        // already be on a worker thread.
        ThreadChecker.assertWorker();

        final String logtag = "syncCloudCfgProvider-" + cfgtag;
        L.i(logtag, cloudCfgProvider);

        // Set when the provider accepts a pushed value, so a single save after the loop covers all
        // the pushes.
        boolean requiresSave = false;

        // Walks every cfg type and handles only those the provider supports.
        StdCfgType[] arr = StdCfgType.VALUES;
        int len = arr.length;
        int i = 0;

        while (i < len) {
            StdCfgType stdCfgType = arr[i++];

            if (cloudCfgProvider.supportsCfgType(stdCfgType)) {
                // Reads use the same null app token and profile 0xFFFF as the writes further down.
                Object localCfgValue = manager.getValue(null, 0xFFFF, stdCfgType);
                Object remoteCfgValue = cloudCfgProvider.getCfgValue(stdCfgType);

                // Timestamps matter only when the two values differ.
                if (localCfgValue.equals(remoteCfgValue)) {
                    L.v(logtag, "val match ", stdCfgType, remoteCfgValue);
                } else {
                    // The remote side has one update time for the whole provider, while the local
                    // side keeps one per cfg type.
                    long remoteUpdateTimeMs = cloudCfgProvider.getUpdateTimeMs();
                    long localUpdateTimeMs = manager.getUpdateTimeMs(stdCfgType);

                    boolean logTimeMatch = false;

                    // Pushing is the default, so a null remote value is overwritten by the local
                    // one.
                    boolean pushToRemote = true;

                    if (remoteCfgValue != null) {

                        if (!isCfgValueValid(stdCfgType, remoteCfgValue)) {
                            L.w("syncCloudCfgProvider remote value invalid", stdCfgType, remoteCfgValue);
                            pushToRemote = true;
                        } else {
                            // forcePull overrides the timestamps only for valid remote values; an
                            // invalid remote value is always replaced by the local one.
                            if (forcePull) {
                                pushToRemote = false;
                            } else {
                                // We are NOT forcing a pull - so check against timestamps

                                if (localUpdateTimeMs > remoteUpdateTimeMs) {
                                    // Local data is newer than remote
                                    pushToRemote = true;
                                } else if (localUpdateTimeMs < remoteUpdateTimeMs) {
                                    // Local data is older than remote
                                    pushToRemote = false;
                                } else {
                                    // Local data is same time stamp as remote
                                    logTimeMatch = true;
                                }
                            }
                        }
                    }

                    // Different values with equal times, say both 1000 ms, are left untouched on
                    // both sides.
                    if (logTimeMatch) {
                        L.v(logtag, "time match", stdCfgType, localUpdateTimeMs);
                        continue;
                    }

                    if (pushToRemote) {
                        // A true result from the provider is what marks a save as needed.
                        boolean toSet = cloudCfgProvider.setCfgValue(stdCfgType, localCfgValue);

                        L.v(logtag, ">> push >>", stdCfgType, localCfgValue);

                        requiresSave |= toSet;
                    } else {
                        // Update local value to match remote
                        if (stdCfgType != AVATAR_PATH) {
                            L.v(logtag, "<< pull <<", stdCfgType, remoteCfgValue);
                            // The "syncCloudCfgProvider" tag lets the cfg listener skip this
                            // change, so a pull does not schedule another sync. Copying the remote
                            // time makes the next comparison see equal times instead of pushing
                            // the value back.
                            manager.setValue(null, 0xFFFF, stdCfgType, remoteCfgValue, null, "syncCloudCfgProvider");
                            manager.setUpdateTimeMs(stdCfgType, remoteUpdateTimeMs);
                        } else {
                            // Avatar is a special case, the remote image is downloaded to a local file

                            String remotePath = (String) remoteCfgValue;
                            // AVATAR_PATH values are expected to be strings: a URL remotely and a
                            // file path locally.
                            String localPath = (String) localCfgValue;

                            boolean sameImage = isSameAvatar(remotePath, localPath);

                            if (sameImage) {
                                L.e(logtag, stdCfgType, "skip downloading");

                            } else {
                                File folder = StdFileManager.get().getAvatarFolder();

                                if (folder == null) {
                                    L.e(logtag, stdCfgType, "FS error");

                                } else {
                                    // Any existing file at the target is removed before
                                    // downloading; if the delete fails, that is only logged and
                                    // the download is still attempted.
                                    File localFile = getAvatarLocalFile(remotePath, folder);
                                    if (localFile.isFile() && !localFile.delete()) {
                                        L.w(logtag, stdCfgType, "delete failed", localFile);
                                    }

                                    String localFilePath = localFile.getAbsolutePath();

                                    L.v(logtag, "<< pull <<", stdCfgType, localFilePath);

                                    // The cfg value and time change only after a successful
                                    // download, so a failure keeps the previous avatar and the
                                    // next sync tries again.
                                    if (!Downloader.downloadSync(remotePath, localFile, null, null).success()) {
                                        L.e(logtag, stdCfgType, "downloadSync FAILED", remotePath);

                                    } else {
                                        manager.setValue(null, 0xFFFF, stdCfgType, localFilePath, null, "syncCloudCfgProvider");
                                        manager.setUpdateTimeMs(stdCfgType, remoteUpdateTimeMs);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // The save is asynchronous and its result is only logged, so a failed save is not retried
        // here.
        if (requiresSave) {
            L.v(">> CloudCfgProvider save in", logtag);

            cloudCfgProvider.save(new NetResult.NetResultCallback() {
                @Override
                public void onComplete(@NonNull NetResult netResult) {
                    boolean success = netResult.success();
                    L.ve(success, "<< CloudCfgProvider save onComplete in", logtag, netResult);
                }
            });
        }
    }

    /**
     * Holds all shared sync state, and its monitor is the lock for that state.
     */
    @NonNull
    private final MustLock ML = new MustLock();

    /**
     * Runs the delayed syncs from syncSoon; syncNow and onStop clear anything still pending on it.
     */
    @NonNull
    private final Handler mSyncHandler = new Handler("StdCloudManager");

    /**
     * Pairing and unpairing both resync that one sensor, and the device sync decides from the
     * current paired state whether to post.
     */
    @NonNull
    private final StdSensorProfileManager.Listener mStdSensorManagerListener = new StdSensorProfileManager.Listener() {
        @Override
        protected void onSensorPaired(int sensorId, @Nullable String tag) {
            syncCloudDevice(sensorId);
        }

        @Override
        protected void onSensorUnpaired(int sensorId, @Nullable String tag) {
            syncCloudDevice(sensorId);
        }
    };

    /**
     * A connection change resyncs the device record, which is posted only if it differs from the
     * cached one.
     */
    @NonNull
    private final StdSensor.Listener mStdSensorListener = new StdSensor.Listener() {
        @Override
        protected void onConnectionStateChanged(int sensorId, @NonNull HardwareConnectorEnums.SensorConnectionState sensorConnectionState) {
            syncCloudDevice(sensorId);
        }
    };

    @NonNull
    private final StdCfgManager.Listener mStdCfgManagerListener = new StdCfgManager.Listener() {
        @Override
        protected void onCfgChanged(@Nullable String appToken, int profileId, @NonNull StdCfgType stdCfgType,
                                    String tag) {
            // Skips writes made by syncCloudCfgProvider, so a pull cannot trigger another sync.
            // Only cfg types held by one of the four cloud objects schedule a sync; other cfg
            // changes are ignored.
            if (tag != null && tag.equals("syncCloudCfgProvider")) {
                L.i("<< StdCfgManager onCfgChanged (ignore intentTag syncCloudCfgProvider)", stdCfgType);
            } else if (CloudUser.CFG_ITEMS.contains(stdCfgType) ||
                    CloudHeartRateZones.CFG_ITEMS.contains(stdCfgType) ||
                    CloudPowerZones.CFG_ITEMS.contains(stdCfgType) ||
                    CloudShareSettings.CFG_ITEMS.contains(stdCfgType)) {
                L.i("<< StdCfgManager onCfgChanged", appToken, profileId, stdCfgType);
                syncSoon("cfg changed");
            }
        }
    };

    /**
     * Resolves the cfg manager from StdApp on first use; the zone and share setting callbacks use
     * it.
     */
    @NonNull
    private StdCfgManager getStdCfgManager() {
        if (mStdCfgManager == null)
            mStdCfgManager = StdApp.getManager(StdCfgManager.class);
        return mStdCfgManager;
    }

    @Nullable
    private StdCfgManager mStdCfgManager;

    @NonNull
    private final ShareSiteDataStore.Listener mShareSiteDataStoreListener = new ShareSiteDataStore.Listener() {
        @Override
        protected void onAuthChanged(@NonNull ShareSiteType shareSiteType) {
            // An auth change for the matching share site type forces a pull at once and cancels
            // any pending delayed sync.
            if (shareSiteType.isWahoo()) {
                L.i("<< ShareSiteDataStore onAuthChanged", shareSiteType);
                syncNow(true);
            }
        }
    };

    @NonNull
    private final NetworkIntentListener mNetworkIntentListener = new NetworkIntentListener() {
        @Override
        protected void onNetworkConnected() {
            L.i("<< NetworkIntentListener onNetworkConnected");
            // A network connection syncs at once without forcing, so timestamps decide which side
            // wins.
            syncNow(false);
        }
    };

    public StdCloudManager(@NonNull Context context) {
        super(context);
    }

    /**
     * @return the synced CloudUser or null if the CloudUser could not be synced.
     */
    @Nullable
    public CloudUser getCloudUser() {
        synchronized (ML) {
            return ML.cloudUser;
        }
    }

    /**
     * @param cloudUser the cloudUser to be set as current.
     */
    public void setCloudUser(@NonNull CloudUser cloudUser) {
        L.i("setCloudUser", cloudUser);

        synchronized (ML) {
            ML.cloudUser = cloudUser;

            StdCfgManager manager = StdCfgManager.get();

            for (StdCfgType cfgType : StdCfgType.VALUES) {
                if (cloudUser.supportsCfgType(cfgType)) {
                    Object cloudCfgValue = cloudUser.getCfgValue(cfgType);

                    if (cloudCfgValue == null) {
                        L.e("setCloudUser cloudUser doesn't have", cfgType);

                    } else if (cfgType == AVATAR_PATH) {
                        // The remote AVATAR_PATH is not stored in StdCfgManager, the local value is removed
                        manager.removeUserValue(AVATAR_PATH);

                    } else {
                        L.v("setCloudUser setting", cfgType, cloudCfgValue);
                        manager.setValue(null, 0xFFFF, cfgType, cloudCfgValue, null, "setCloudUser");
                    }
                }
            }
        }
    }

    @Override
    public void onAllStarted() {
        L.i("onAllStarted");
        super.onAllStarted();
        // The first sync runs ten seconds after all managers have started, not during start-up.
        syncSoon("onAllStarted");
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStart() {
        L.i("onStart");
        Context context = getContext();
        // Starts the five listeners that trigger syncs; onStop stops the same five.
        mStdCfgManagerListener.start(context);
        mShareSiteDataStoreListener.start(context);
        mNetworkIntentListener.start(context);
        mStdSensorListener.start(context);
        mStdSensorManagerListener.start(context);
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStop() {
        L.i("onStop");
        mStdCfgManagerListener.stop();
        mShareSiteDataStoreListener.stop();
        mNetworkIntentListener.stop();
        mStdSensorListener.stop();
        mStdSensorManagerListener.stop();
        // Drops any pending delayed sync so none runs after the manager stops.
        mSyncHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Fetches the CloudUser and syncs the other cloud objects.
     *
     * @param forcePull pull remote values regardless of time stamps
     */
    protected void syncNow(final boolean forcePull) {
        // Cancels a pending delayed sync, because this run replaces it.
        mSyncHandler.removeCallbacksAndMessages(null);

        synchronized (ML) {
            // Only one CloudUser fetch runs at a time. Any number of requests made during a fetch
            // become one rerun when it completes.
            if (ML.cloudUserSyncing) {
                L.i("syncNow already in progress");
                ML.cloudUserSyncAgain = true;
                return;
            }

            final CloudId cloudId = CloudId.getCurrent(getContext());

            // When signed out, the user's name, email and avatar are cleared, the app is forgotten
            // so it is created again after sign-in, and share site status is marked as needing a
            // sync.
            if (cloudId == null) {
                L.v("syncNow no cloudId");
                StdCfgManager manager = StdCfgManager.get();
                manager.removeUserValue(FIRST_NAME);
                manager.removeUserValue(LAST_NAME);
                manager.removeUserValue(EMAIL);
                manager.removeUserValue(AVATAR_PATH);
                ML.cloudApp = null;
                ML.shareSiteSyncRequired = true;
                return;
            }

            // Cleared in the fetch callback, whether or not the fetch succeeded.
            ML.cloudUserSyncing = true;

            L.d(">> CloudUser fetch in syncNow");
            CloudUser.fetch(cloudId, new CloudUser.CloudUserCallback() {
                @Override
                public void onPreComplete(@NonNull NetResult result, @Nullable CloudUser cloudUser) {

                    boolean success = result.success() && cloudUser != null;
                    L.de(success, "<< CloudUser onPreComplete in syncNow", result, cloudUser);

                    // The result is stored even when it is null. If a rerun was requested, the
                    // dependent syncs are skipped and a new fetch starts with this call's
                    // forcePull.
                    synchronized (ML) {
                        ML.cloudUser = cloudUser;
                        ML.cloudUserSyncing = false;

                        if (ML.cloudUserSyncAgain) {
                            L.i("syncNow cloudUserSyncAgain");
                            ML.cloudUserSyncAgain = false;
                            syncNow(forcePull);
                            return;
                        }
                    }

                    // Zones and share settings are fetched on their own and reconciled in their
                    // callbacks. Devices synced here are posted only if the app is already known;
                    // otherwise the app-save callback syncs them again.
                    if (success) {
                        syncCloudCfgProvider(StdCfgManager.get(), cloudUser, forcePull, "CloudUser");
                        syncCloudHeartRateZones(cloudId, forcePull);
                        syncCloudPowerZones(cloudId, forcePull);
                        syncCloudShareSettings(cloudId, forcePull);
                        syncCloudApp(cloudId);
                        syncCloudDevices(cloudId);
                        syncShareSiteStatus(cloudId);
                    }
                }
            });
        }
    }

    private void syncCloudApp(@NonNull final CloudId cloudId) {
        synchronized (ML) {
            // The app record is saved once per sign-in and reset only by the signed-out branch of
            // syncNow.
            if (ML.cloudApp != null) {
                L.v("syncCloudApp already synced");
                return;
            }
        }

        final CloudApp cloudApp = CloudApp.create(getContext(), cloudId);

        // Returning without setting cloudApp means the next syncNow tries again.
        if (cloudApp == null) {
            L.e("syncCloudApp CloudApp.create FAILED");
            return;
        }

        L.v(">> CloudApp save in syncCloudApp");
        cloudApp.save(new CloudObject.CloudObjectCallback<CloudApp>() {
            @Override
            public void onPreComplete(@NonNull NetResult result, @Nullable CloudApp cloudApp) {
                boolean success = result.success() && cloudApp != null;
                L.ve(success, "<< CloudApp save onPreComplete in syncCloudApp", result);

                // A failed save stores null, so the next sync retries, and each device sync below
                // returns early because there is no app.
                synchronized (ML) {
                    ML.cloudApp = cloudApp;
                }

                syncCloudDevices(cloudId);
            }
        });
    }

    /**
     * Turns a sensor id into a device sync; does nothing when signed out or when the sensor is
     * unknown.
     */
    private void syncCloudDevice(int sensorId) {
        CloudId cloudId = CloudId.getCurrent(getContext());

        if (cloudId == null)
            return;

        StdSensor sensor = StdSensorManager.get().getSensor(sensorId);

        if (sensor == null) {
            L.e("syncCloudDevice no sensor", sensorId);
            return;
        }

        syncCloudDevice(cloudId, sensor);
    }

    private void syncCloudDevice(@NonNull final CloudId cloudId, @NonNull StdSensor sensor) {
        // Internal-only sensors are never uploaded.
        if (sensor.getConnectionParamsSet().isInternalOnly())
            return;

        synchronized (ML) {
            if (ML.cloudApp == null) {
                L.v("syncCloudDevice no cloudApp");
                return;
            }

            Integer appId = ML.cloudApp.getId();

            if (appId == null) {
                L.e("syncCloudDevice no appId");
                return;
            }

            // Unpaired sensors are not posted, so an unpair event changes nothing in the cloud or
            // in the cache.
            if (!StdSensorProfileManager.get().isPaired(sensor, 0xFFFF)) {
                L.v("syncCloudDevice not paired, ignore");
                return;
            }

            String deviceName = sensor.getName();
            ProductType productType = sensor.getProductType();
            CloudDevice cloudDevice = CloudDevice.create(cloudId, appId, deviceName, productType, true);

            if (cloudDevice == null) {
                L.e("syncCloudDevice CloudDevice.create() FAILED", sensor);
                return;
            }

            // Keyed by device name, so an unchanged device is not posted again. The entry is
            // recorded right after posting, without waiting for a result, since no callback is
            // passed.
            CloudDevice existingDevice = ML.cloudDevices.get(deviceName);

            if (existingDevice != null && existingDevice.matches(cloudDevice)) {
                L.v("syncCloudDevice no change detected");
                return;
            }

            L.d(">> CloudDevice save in syncCloudDevice", sensor);
            cloudDevice.sendPost(null);

            ML.cloudDevices.put(deviceName, cloudDevice);
        }
    }

    private void syncCloudDevices(@NonNull CloudId cloudId) {
        // Goes through every sensor the sensor manager knows; internal-only, unpaired and
        // unchanged ones are filtered in the per-sensor sync.
        for (StdSensor sensor : StdSensorManager.get().getSensors()) {
            syncCloudDevice(cloudId, sensor);
        }
    }

    private void syncCloudHeartRateZones(@NonNull final CloudId cloudId, final boolean forcePull) {
        L.v(">> CloudHeartRateZones fetch in syncCloudHeartRateZones");
        CloudHeartRateZones.fetch(cloudId, new CloudObject.CloudObjectCallback<CloudHeartRateZones>() {
            @Override
            public void onPreComplete(@NonNull NetResult result, @Nullable CloudHeartRateZones cloudHeartRateZones) {
                boolean success = result.success();
                L.ve(success, "<< CloudHeartRateZones onPreComplete in syncCloudHeartRateZones", result, cloudHeartRateZones);
                // Reconciles whenever an object came back, whatever the success flag says.
                if (cloudHeartRateZones != null) {
                    syncCloudCfgProvider(getStdCfgManager(), cloudHeartRateZones, forcePull, "CloudHeartRateZones");
                }
            }
        });
    }

    private void syncCloudPowerZones(@NonNull final CloudId cloudId, final boolean forcePull) {
        L.v(">> CloudPowerZones fetch in syncCloudPowerZones");
        CloudPowerZones.fetch(cloudId, new CloudObject.CloudObjectCallback<CloudPowerZones>() {
            @Override
            public void onPreComplete(@NonNull NetResult result, @Nullable CloudPowerZones cloudPowerZones) {
                boolean success = result.success();
                L.ve(success, "<< CloudPowerZones onPreComplete in syncCloudPowerZones", result, cloudPowerZones);
                // Same rule as the heart rate zones: a returned object is reconciled even if the
                // result is not a success.
                if (cloudPowerZones != null) {
                    syncCloudCfgProvider(getStdCfgManager(), cloudPowerZones, forcePull, "CloudPowerZones");
                }
            }
        });
    }

    private void syncCloudShareSettings(@NonNull final CloudId cloudId, final boolean forcePull) {
        L.v(">> CloudShareSettings fetch in syncCloudShareSettings");
        CloudShareSettings.fetch(cloudId, new CloudObject.CloudObjectCallback<CloudShareSettings>() {
            @Override
            public void onPreComplete(@NonNull NetResult result, @Nullable CloudShareSettings cloudShareSettings) {
                boolean success = result.success();
                L.ve(success, "<< CloudShareSettings onPreComplete in syncCloudShareSettings", result, cloudShareSettings);
                // Same rule again: only a null object skips reconciling the share settings.
                if (cloudShareSettings != null) {
                    syncCloudCfgProvider(getStdCfgManager(), cloudShareSettings, forcePull, "CloudShareSettings");
                }
            }
        });
    }

    private void syncShareSiteStatus(@NonNull CloudId cloudId) {
        synchronized (ML) {
            // Runs until one sync of the local data store succeeds, and the signed-out path marks
            // it as needed again. The sync runs while holding the lock.
            if (!ML.shareSiteSyncRequired) {
                L.v("syncShareSiteStatus already done");
                return;
            }

            L.i("syncShareSiteStatus syncLocalDataStore");
            boolean syncLocalDataStore = ParseShareSiteStatus.syncLocalDataStore(getContext(), cloudId);
            L.ie(syncLocalDataStore, "syncShareSiteStatus syncLocalDataStore", ToString.ok(syncLocalDataStore));

            ML.shareSiteSyncRequired = !syncLocalDataStore;
        }
    }

    private void syncSoon(@NonNull String tag) {
        L.i("syncSoon", tag);
        // Debounces: each call cancels the pending run and restarts the 10000 ms delay, so a burst
        // of cfg changes gives one syncNow(false) ten seconds after the last change.
        mSyncHandler.removeCallbacksAndMessages(null);
        mSyncHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                syncNow(false);
            }
        }, 10000);
    }

    /**
     * Plain holder whose fields are read and written only inside synchronized blocks on its own
     * instance.
     */
    private static class MustLock {
        @Nullable
        CloudUser cloudUser;
        @Nullable
        CloudApp cloudApp;
        /**
         * Last posted device record per device name, used to skip unchanged posts.
         */
        @NonNull
        final Map<String, CloudDevice> cloudDevices = new HashMap<>();

        /**
         * True while a CloudUser fetch is running; blocks overlapping fetches.
         */
        boolean cloudUserSyncing = false;
        /**
         * Set by a syncNow that arrives during a fetch, so the fetch runs once more when it
         * completes.
         */
        boolean cloudUserSyncAgain;
        /**
         * Starts true so the first successful user sync also syncs share site status.
         */
        boolean shareSiteSyncRequired = true;
    }

}
