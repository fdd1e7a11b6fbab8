/*
 * Publishes the selected route to the cloud as a FIT file and broadcasts the cloud ID it gets
 * back. A run starts at publishRoute1_PreChecks when the route selection changes, when the network
 * connects, or when onPoll sees a retry time has passed. The run then moves through chained steps:
 * pre-checks, local route query, route loading, FIT encoding and upload. Each asynchronous step
 * captures mRunGeneration and checks the selected route, and drops its result if a newer run
 * started or the selection changed. A failed upload schedules a retry one minute later; a
 * successful one stores and pins the cloud ID on the local route, then sends a local broadcast
 * that Listener receives.
 */
package com.ralrevio.support.livetrack;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.garmin.fit.FileEncoder;
import com.garmin.fit.Fit;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.intents.NetworkIntentListener;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.net.NetResult;
import com.ralrevio.common.net.NetworkChecker;
import com.ralrevio.common.util.ReadOnlyArray;
import com.ralrevio.support.cloud.CloudId;
import com.ralrevio.support.cloud.CloudObject;
import com.ralrevio.support.cloud.CloudRoute;
import com.ralrevio.support.database.StdFileManager;
import com.ralrevio.support.intents.LocalIntentListener;
import com.ralrevio.support.managers.StdManager;
import com.ralrevio.support.routes.StdCrumb;
import com.ralrevio.support.routes.StdRouteId;
import com.ralrevio.support.routes.StdRouteManager;
import com.ralrevio.support.routes.StdRouteTaskFromRouteSummary;
import com.ralrevio.support.routes.StdRouteTaskResult;
import com.ralrevio.support.routes.model.LocalRouteStore;
import com.ralrevio.support.routes.model.ParseRoute;
import com.ralrevio.support.routes.model.RouteImplem;
import com.ralrevio.support.stdworkout.StdFitUtils;

import java.io.File;

import javax.annotation.OverridingMethodsMustInvokeSuper;

public class StdLiveTrackRoutesPublisher extends StdManager {

    @NonNull
    private static final Logger L = new Logger("StdLiveTrackRoutesPublisher");

    /**
     * Starts a new run when connectivity returns, because the pre-checks stop silently while the
     * network is unavailable.
     */
    @NonNull
    private final NetworkIntentListener mNetworkIntentListener = new NetworkIntentListener() {
        @Override
        protected void onNetworkConnected() {
            L.d("<< NetworkIntentListener onNetworkConnected");
            publishRoute1_PreChecks();
        }
    };

    /**
     * Starts a new run when another route is selected; that run bumps mRunGeneration, so callbacks
     * from the previous route's run are dropped.
     */
    @NonNull
    public final StdRouteManager.Listener mStdRouteManagerListener = new StdRouteManager.Listener() {
        @Override
        protected void onSelectedRouteChanged() {
            L.d("<< StdRouteManager onSelectedRouteChanged");
            publishRoute1_PreChecks();
        }
    };

    /**
     * Selected route read by the latest pre-check run; callbacks compare their route against it
     * through isStillMyRoute. It is null when no route is selected.
     */
    private StdRouteId mStdRouteId;

    /**
     * Uptime in ms at which onPoll starts a new run after a failed upload, or null when no retry
     * is pending. Because it uses uptime, wall-clock changes don't move it.
     */
    @Nullable
    private Long mRetryTimeMs;

    /**
     * Bumped by each pre-check run. Callbacks from an older run see a different value and stop.
     */
    private int mRunGeneration;

    /**
     * The route whose upload is in progress, or null.
     */
    @Nullable
    private StdRouteId mUploadingRouteId;

    public StdLiveTrackRoutesPublisher(@NonNull Context context) {
        super(context);
    }

    /**
     * Checks for a pending retry on each poll. Example: an upload fails at uptime 100000 ms, so
     * the retry is set to 160000. A poll at 130000 finds 30000 ms left and logs "30 sec", but only
     * when the poll sequence is a multiple of 5. A poll at 160000 or later starts a run and clears
     * the retry.
     */
    @Override
    public void onPoll(long pollSequence) {
        super.onPoll(pollSequence);

        if (mRetryTimeMs != null) {
            long retryInMs = mRetryTimeMs - TimePeriod.upTimeMs();
            if (retryInMs <= 0) {
                publishRoute1_PreChecks();
                mRetryTimeMs = null;
            } else if ((pollSequence % 5) == 0) {
                L.v("onPoll retrying in", retryInMs / 1000, "sec");
            }
        }
    }

    /**
     * Registers both listeners that start runs; onStop unregisters them.
     */
    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStart() {
        final Context context = getContext();

        mStdRouteManagerListener.start(context);
        mNetworkIntentListener.start(context);
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStop() {
        mStdRouteManagerListener.stop();
        mNetworkIntentListener.stop();
    }

    /**
     * Compares against the most recently selected route, so a callback for a route that is no
     * longer selected gets false.
     */
    private boolean isStillMyRoute(@NonNull StdRouteId routeId) {
        return routeId.equals(mStdRouteId);
    }

    /**
     * Entry point of every run. It reads the selection and bumps the generation before any check,
     * so even a run that stops early invalidates callbacks still pending from earlier runs. It
     * stops without a retry when there is no route, no cloud ID, no network or no temp file, and
     * waits for a later trigger.
     */
    private void publishRoute1_PreChecks() {
        mStdRouteId = StdRouteManager.get().getSelectedRouteId();
        mRunGeneration++;
        if (mStdRouteId == null) {
            L.d("publishRoute1_PreChecks no route");
            return;
        }

        Context context = getContext();

        final CloudId cloudId = CloudId.getCurrent(context);
        if (cloudId == null) {
            L.d("publishRoute1_PreChecks no cloudId");
            return;
        }

        if (!NetworkChecker.isNetworkAvailable(context)) {
            L.d("publishRoute1_PreChecks no network");
            return;
        }

        // One named temp file is shared by every run and holds the encoded FIT data until it is
        // uploaded.
        File tmpFile = StdFileManager.get().getPrivateTmpFile("route.fit", true);
        if (tmpFile == null) {
            L.e("publishRoute1_PreChecks FS error");
            return;
        }
        L.d("publishRoute1_PreChecks checks passed");
        publishRoute2_QueryRoute(cloudId, mStdRouteId, tmpFile);
    }

    /**
     * Loads the stored route record asynchronously. The callback then checks three things: the run
     * is still current, this route isn't already uploading, and it has no cloud ID for the current
     * server type.
     */
    private void publishRoute2_QueryRoute(@NonNull final CloudId cloudId,
                                          @NonNull final StdRouteId stdRouteId,
                                          @NonNull final File tmpFile) {
        // Captured so the callback can tell whether a newer run started while the query was
        // pending.
        final int generation = mRunGeneration;
        L.d(">> LocalRouteStore queryAsync in publishRoute2_QueryRoute");
        LocalRouteStore.queryAsync(stdRouteId, new LocalRouteStore.QueryCallback() {
            @Override
            public void onComplete(@Nullable ParseRoute parseRoute) {
                boolean success = parseRoute != null;
                L.de(success,
                        "<< LocalRouteStore queryAsync in publishRoute2_QueryRoute",
                        ToString.ok(success));
                if (!success) return;

                // Has the selected route changed in the meantime
                if (!isStillMyRoute(stdRouteId) || generation != mRunGeneration) {
                    L.d("publishRoute2_QueryRoute route has changed to ", mStdRouteId, " cancelling", stdRouteId);
                    return;
                }

                // A second run can reach this point for the same route, e.g. after a network
                // reconnect during an upload; only the first run uploads.
                if (stdRouteId.equals(mUploadingRouteId)) {
                    L.d("publishRoute2_QueryRoute upload already in progress", stdRouteId);
                    return;
                }

                // Cloud IDs are kept separately for production and non-production servers, and -1
                // means none is set yet.
                int cloudRouteId = parseRoute.getCloudRouteId(cloudId.getCloudServerType().isProduction());
                if (cloudRouteId != -1) {
                    // Route is already marked as uploaded
                    L.d("publishRoute2_QueryRoute route already has a cloud ID, already uploaded", cloudRouteId);
                    // Re-broadcasts the known ID, so receivers learn it without a new upload.
                    Listener.notifyCloudRouteIdSet(getContext(), stdRouteId, cloudRouteId);
                    return;
                }

                publishRoute3_LoadRoute(parseRoute, cloudId, tmpFile);
            }
        });
    }

    /**
     * Builds the full route with its crumbs from the stored record on the thread pool, then checks
     * that the run is still current before encoding.
     */
    private void publishRoute3_LoadRoute(@NonNull final ParseRoute parseRoute,
                                         @NonNull final CloudId cloudId,
                                         @NonNull final File tmpFile) {
        final int generation = mRunGeneration;
        final File routesFolder = StdFileManager.get().getRoutesFolder();
        if (routesFolder == null) {
            L.e("publishRoute3_LoadRoute FS error");
            return;
        }

        L.d(">> StdRouteTaskFromParseRoute executeOnExecutor in publishRoute3_LoadRoute");
        new StdRouteTaskFromRouteSummary(parseRoute, routesFolder, false) {
            @Override
            protected void onComplete(@NonNull StdRouteTaskResult result) {
                final RouteImplem route = result.getRoute();
                final boolean success = route != null;
                L.de(success,
                        "<< StdRouteTaskFromParseRoute onComplete in publishRoute3_LoadRoute",
                        ToString.ok(success), result);
                if (!success) return;

                // Has the selected route changed in the meantime
                final StdRouteId stdRouteId = route.getStdRouteId();
                if (!isStillMyRoute(stdRouteId) || generation != mRunGeneration) {
                    L.d("publishRoute3_LoadRoute route has changed to ", mStdRouteId, " cancelling", stdRouteId);
                    return;
                }

                publishRoute4_CreateFit(cloudId, parseRoute, route, tmpFile);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Writes the route to tmpFile in FIT protocol 2.0: a file-ID message, then one record message
     * per crumb. The encoder is closed in finally so the file gets closed even after an exception.
     * Any exception makes the result false, which ends the run without a retry.
     */
    private void publishRoute4_CreateFit(@NonNull final CloudId cloudId,
                                         @NonNull final ParseRoute parseRoute,
                                         @NonNull final RouteImplem routeImplem,
                                         @NonNull final File tmpFile) {
        final int generation = mRunGeneration;
        L.d(">> AsyncTask executeOnExecutor in publishRoute4_CreateFit");
        // The serial executor runs one task at a time, so two runs never encode into the shared
        // temp file at once.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            @NonNull
            protected Boolean doInBackground(Void... params) {
                L.d("<< AsyncTask doInBackground in publishRoute4_CreateFit");
                boolean success = true;
                FileEncoder fileEncoder = null;
                try {
                    // The timestamp is taken once before encoding, and that same value is passed
                    // to every record message.
                    long ts = TimeInstant.nowMs();
                    fileEncoder = new FileEncoder(tmpFile, Fit.ProtocolVersion.V2_0);
                    fileEncoder.write(StdFitUtils.encodeFileIdMesg(null, null));
                    ReadOnlyArray<StdCrumb> stdCrumbs = routeImplem.getStdCrumbs();
                    for (int ii = 0, sz = stdCrumbs.size(); ii < sz; ii++) {
                        fileEncoder.write(StdFitUtils.encodeRecordMesg(ts, stdCrumbs.getNonNull(ii)));
                    }
                } catch (Exception ex) {
                    L.e("doInBackground Exception", ex);
                    ex.printStackTrace();
                    success = false;
                } finally {
                    if (fileEncoder != null) {
                        try {
                            fileEncoder.close();
                        } catch (Exception ignore) {
                        }
                    }
                }
                return success;
            }

            @Override
            protected void onPostExecute(@NonNull Boolean success) {
                L.de(success,
                        "<< AsyncTask doInBackground in publishRoute4_CreateFit",
                        ToString.ok(success));
                if (!success) return;

                // Has the selected route changed in the meantime
                final StdRouteId stdRouteId = routeImplem.getStdRouteId();
                if (!isStillMyRoute(stdRouteId) || generation != mRunGeneration) {
                    L.d("publishRoute4_CreateFit route has changed to ", mStdRouteId,
                            " cancelling", stdRouteId);
                    return;
                }

                publishRoute5_Upload(cloudId, parseRoute, routeImplem, tmpFile);
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Turns the route into a cloud object and uploads the FIT file. mUploadingRouteId is set
     * before the upload and cleared first thing in the callback, so step 2 skips this route only
     * while its upload is pending.
     */
    private void publishRoute5_Upload(@NonNull final CloudId cloudId,
                                      @NonNull final ParseRoute parseRoute,
                                      @NonNull RouteImplem routeImplem,
                                      @NonNull final File fitFile) {
        final CloudRoute cloudRoute = CloudRoute.create(cloudId, routeImplem);
        if (cloudRoute == null) {
            L.e("publishRoute5_Upload CloudRoute.create FAILED");
            return;
        }
        mUploadingRouteId = parseRoute.getStdRouteId();
        L.d(">> CloudRoute uploadAsync in publishRoute5_Upload");
        cloudRoute.uploadAsync(fitFile, new CloudObject.CloudObjectCallback<CloudRoute>() {
            @Override
            public void onPreComplete(@NonNull NetResult result, @Nullable CloudRoute cloudRoute) {
                mUploadingRouteId = null;
                boolean success = result.success() && cloudRoute != null;
                L.de(success,
                        "<< CloudRoute uploadAsync onPreComplete in publishRoute5_Upload", result);
                if (!success) {
                    // Add 1 minute retry
                    mRetryTimeMs = TimePeriod.upTimeMs() + (1000 * 60);
                    return;
                }

                // Mark ParseRoute as having a CloudRouteId
                Integer cloudRouteId = cloudRoute.getId();
                if (cloudRouteId == null) {
                    L.e("publishRoute5_Upload no cloudRouteId", cloudRoute);
                    return;
                }
                L.d("publishRoute5_Upload setCloudRouteId", parseRoute,
                        "cloudRouteId=" + cloudRouteId);
                // Stored under the same server type that step 2 reads, so later runs stop at the
                // already-uploaded check.
                parseRoute.setCloudRouteId(cloudRouteId, cloudId.getCloudServerType().isProduction());
                // The broadcast is sent only if pinning the record succeeds.
                success = parseRoute.pin();
                L.de(success, "publishRoute5_Upload pin", ToString.ok(success));
                if (!success) return;

                Listener.notifyCloudRouteIdSet(getContext(),
                        parseRoute.getStdRouteId(),
                        cloudRouteId);
            }
        });
    }

    /**
     * Receives the cloud-ID broadcast. Subclasses override onCloudRouteIdSet; the action filter
     * and parsing are fixed by the final methods here.
     */
    public static class Listener extends LocalIntentListener {

        private static final String PREFIX = "StdLiveTrackRoutesPublisher.";

        private static final String CLOUD_ROUTE_ID_SET = PREFIX + "CLOUD_ROUTE_ID_SET";

        @Override
        protected final void onReceive(@NonNull String action, @NonNull Intent intent) {
            switch (action) {

                case CLOUD_ROUTE_ID_SET: {
                    StdRouteId routeId = StdRouteId.fromIntent(intent, "stdRouteId");
                    if (routeId == null) return;
                    // -1 is used when the intent has no ID extra, the same value getCloudRouteId
                    // uses for "no cloud ID".
                    onCloudRouteIdSet(routeId, intent.getIntExtra("cloudRouteId", -1));
                    break;
                }
            }
        }

        @Override
        protected final void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(CLOUD_ROUTE_ID_SET);
        }

        /**
         * Does nothing by default.
         */
        protected void onCloudRouteIdSet(@NonNull StdRouteId stdRouteId, int cloudRouteId) {
        }

        /**
         * Private, so only the publisher sends this action; the extra keys must match those read
         * in onReceive.
         */
        private static void notifyCloudRouteIdSet(@NonNull Context context,
                                                  @NonNull StdRouteId stdRouteId,
                                                  int cloudRouteId) {
            Intent intent = new Intent(CLOUD_ROUTE_ID_SET);
            stdRouteId.populatedIntent(intent, "stdRouteId");
            intent.putExtra("cloudRouteId", cloudRouteId);
            sendLocalBroadcast(context, intent);
        }
    }

}
