/*
 * Uploads a recorded workout to Google Fit as one session followed by a queue of data sets, and on
 * deauthorization asks Google Fit to disable the app again. Both jobs build a GoogleApiClient
 * through buildFitnessClient, store it in the shared mClient field, connect, and then poll once a
 * second on their own thread while the client is connecting or connected. The work itself happens
 * in the connection callbacks. Each step's result callback either starts the next step or records
 * an outcome and calls disconnectClient, and that disconnection ends the polling loop. An upload's
 * outcome travels back through mUploadError, where null means success.
 */
package com.ralrevio.support.share;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.net.NetworkChecker;
import com.ralrevio.support.R;
import com.ralrevio.support.stdworkout.StdSample;
import com.ralrevio.support.stdworkout.StdWorkout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Google Fit share site. Authorization is a fixed marker token rather than one obtained from the
 * service, and uploads go straight to Google Fit without using the export folder.
 */
public class GoogleFitClient extends ShareSite {

    @NonNull
    private static final Logger L = new Logger("GoogleFitClient");

    /**
     * Poll interval shared by both wait loops; each iteration sleeps one second, so the iteration
     * counts below read as seconds.
     */
    private static final long TIME_FOR_SLEEP_MS = 1000;

    /**
     * Allows for operations on the cloud.
     */
    @Nullable
    private GoogleApiClient mClient;

    //--------------------------------------------------------------------------------------------------

    public GoogleFitClient(@NonNull Context context) {
        super(context);
    }

    //--------------------------------------------------------------------------------------------------

    @NonNull
    public GoogleApiClient buildFitnessClient(@NonNull Context context) {
        L.i("buildFitnessClient");

        // Requests the history, sessions and config APIs with write scopes for activity, location
        // and body data. History and sessions carry the upload, and config carries disableFit in
        // DeauthorizeTask. The client is returned unconnected, so callers must register their
        // callbacks before calling connect.
        return new GoogleApiClient.Builder(context)
                .addApi(Fitness.HISTORY_API)
                .addApi(Fitness.SESSIONS_API)
                .addApi(Fitness.CONFIG_API)
                .addScope(new Scope(Scopes.FITNESS_ACTIVITY_WRITE))
                .addScope(new Scope(Scopes.FITNESS_LOCATION_WRITE))
                .addScope(new Scope(Scopes.FITNESS_BODY_WRITE))
                .build();
    }

    //--------------------------------------------------------------------------------------------------

    @Override
    public void deauthorize() {
        L.i("deauthorize");
        super.deauthorize();
        // Runs after the superclass deauthorization; the task connects its own client and calls
        // disableFit in the background, so this method returns before Google Fit has answered.
        new DeauthorizeTask().execute();
    }

    //--------------------------------------------------------------------------------------------------

    @NonNull
    public List<String> getPermissions() {
        final List<String> permissions = new ArrayList<>();

        permissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);

        // BODY_SENSORS exists only from API 20 (KITKAT_WATCH), so on older devices fine location
        // is the only permission required.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            permissions.add(android.Manifest.permission.BODY_SENSORS);
        }

        return permissions;
    }

    //--------------------------------------------------------------------------------------------------

    @Override
    @NonNull
    public ShareSiteType getShareSiteType() {
        return ShareSiteType.GOOGLEFIT;
    }

    //--------------------------------------------------------------------------------------------------

    public void setAccessAuth() {
        L.i("setAccessAuth");

        // Stores a fixed literal as the access token; no token comes from Google, and real access
        // is negotiated only when a client connects.
        setAccessToken("google_authorised");
    }

    //--------------------------------------------------------------------------------------------------

    @Override
    @NonNull
    protected Logger L() {
        return L;
    }

    //--------------------------------------------------------------------------------------------------

    /**
     * Checks to make sure that all app permissions relevant to Google Fit have been granted.
     *
     * @return true if every permission has been granted
     */
    private boolean checkPermissions() {
        L.i("checkPermissions");

        // Returns false at the first permission not granted; for example, on an API 19 device only
        // fine location is checked.
        for (String permission : getPermissions()) {
            if (ActivityCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                L.i("checkPermissions no permission", permission);
                return false;
            }
        }

        return true;
    }

    //--------------------------------------------------------------------------------------------------

    private void disconnectClient() {

        // Only a client that is connecting or connected is disconnected; a missing or idle client
        // is just logged, so the many failure paths can call this repeatedly. Disconnecting is
        // what lets the polling loops in doUpload and doInBackground exit, since they run only
        // while the client is connecting or connected.
        if (mClient == null) {
            L.i("disconnectClient no client");

        } else if (!mClient.isConnecting() && !mClient.isConnected()) {
            L.i("disconnectClient not connected");

        } else {
            L.v("disconnectClient");
            mClient.disconnect();
        }
    }

    //--------------------------------------------------------------------------------------------------
    // ShareSite subclass
    //--------------------------------------------------------------------------------------------------

    @Override
    @UiThread
    public void checkExportAndUpload(@NonNull StdWorkout stdWorkout, @NonNull File exportFolder, @Nullable UploadListener listener) {
        L.i("checkExportAndUpload", stdWorkout);

        // The export folder is ignored; the task converts and uploads the workout itself, and the
        // listener is handed on to UploadTaskBase.
        new UploadTask(stdWorkout, listener).execute();
    }

    //--------------------------------------------------------------------------------------------------
    // Upload Task
    //--------------------------------------------------------------------------------------------------

    private class UploadTask extends UploadTaskBase implements GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener {

        @NonNull
        final Logger L = new Logger("GoogleFitClient-UploadTask");

        @NonNull
        final StdWorkout mStdWorkout;

        /**
         * Built once in the constructor from the workout. doUpload feeds it every sample and then
         * reads its instantaneous and aggregate data sets, while onConnected reads its name,
         * identifier, description, activity and times for the Session.
         */
        @NonNull
        GoogleFitSession mGoogleFitSession;

        // Used to track upload progress for DataSets
        int mCurrDataSetUpload;

        // Seconds to wait for each upload step
        final static int TIME_FOR_DATASET_UPLOAD = 6;

        /**
         * Ordered queue of data sets sent after the session: instantaneous ones first, then
         * aggregate ones, indexed by mCurrDataSetUpload. It is filled only in doUpload before
         * connecting, so its size also fixes the timeout.
         */
        @NonNull
        final List<DataSet> mSessionDataSetList = new ArrayList<>();

        /**
         * Gate which data set groups doUpload collects; with both false the queue stays empty and
         * the session callback treats the session alone as a complete upload.
         */
        boolean mUploadAggrData = true;
        boolean mUploadInstData = true;

        // Assuming no network at first.
        @Nullable
        ShareSiteUploadError mUploadError = new ShareSiteUploadError(UploadErrorType.NO_NETWORK);

        //----------------------------------------------------------------------------------------------------

        UploadTask(@NonNull StdWorkout stdWorkout, @Nullable UploadListener uploadlistener) {
            super(GoogleFitClient.this.getShareSiteType(), stdWorkout.getStdWorkoutId(), uploadlistener);
            mStdWorkout = stdWorkout;
            // Starting at zero makes the chain begin with the first queued data set.
            mCurrDataSetUpload = 0;
            // Use this to create all samples and lists
            mGoogleFitSession = new GoogleFitSession(getContext(), stdWorkout);
        }

        //----------------------------------------------------------------------------------------------------
        // ConnectionCallbacks and OnConnectionFailedListener
        //----------------------------------------------------------------------------------------------------

        @Override
        public void onConnected(@Nullable Bundle bundle) {

            // The network can drop between the check in doUpload and the connection completing;
            // recording NO_NETWORK and disconnecting ends the polling loop with that error.
            if (!NetworkChecker.isNetworkAvailable(getContext())) {
                L.w("onConnected no network");
                mUploadError = new ShareSiteUploadError(UploadErrorType.NO_NETWORK, "Network was lost during upload process");
                disconnectClient();
                return;
            }

            L.i("onConnected");

            com.google.android.gms.fitness.data.Session session;
            try {
                // The workout id becomes the session identifier, and the start and end times are
                // passed in milliseconds from GoogleFitSession.
                session = new Session.Builder()
                        .setName(mGoogleFitSession.getSessionName())
                        .setIdentifier(mGoogleFitSession.getStdWorkoutId().toString())
                        .setDescription(mGoogleFitSession.getDescription())
                        .setActivity(mGoogleFitSession.getFitnessActivity())
                        .setStartTime(mGoogleFitSession.getSessionStartTimeMs(), TimeUnit.MILLISECONDS)
                        .setEndTime(mGoogleFitSession.getSessionFinishTimeMs(), TimeUnit.MILLISECONDS)
                        .build();

                SessionInsertRequest.Builder sessionBuilder = new SessionInsertRequest.Builder().setSession(session);

                if (sessionBuilder == null) {
                    L.e("onConnected setSession FAILED");
                    mUploadError = new ShareSiteUploadError(UploadErrorType.IO_ERROR);
                    return;
                }

                SessionInsertRequest request = sessionBuilder.build();

                if (request == null) {
                    L.e("onConnected build FAILED");
                    mUploadError = new ShareSiteUploadError(UploadErrorType.IO_ERROR);
                    return;
                }

                PendingResult<com.google.android.gms.common.api.Status> insertStatus;
                // Inserts only the session record; data sets follow one at a time through
                // insertData once this succeeds.
                insertStatus = Fitness.SessionsApi.insertSession(mClient, request);

                if (insertStatus == null) {
                    L.e("onConnected insertSession FAILED");
                    mUploadError = new ShareSiteUploadError(UploadErrorType.IO_ERROR);
                    return;
                }

                L.d(">> SessionsApi insertStatus in onConnected");
                insertStatus.setResultCallback(new ResultCallback<com.google.android.gms.common.api.Status>() {

                    @Override
                    public void onResult(@NonNull com.google.android.gms.common.api.Status status) {

                        final boolean success = status.isSuccess();

                        L.de(success, "<< SessionsApi insertStatus onResult in onConnected", status);

                        if (!success) {
                            // A failed session insert stops the upload before any data set is
                            // sent.
                            mUploadError = new ShareSiteUploadError(UploadErrorType.SERVER_ERROR,
                                    "Google Fit returned an error while tring to upload");
                            disconnectClient();
                            return;
                        }

                        L.v("mCurrDataSetUpload = ", mCurrDataSetUpload, "session dataset list size = ", mSessionDataSetList.size());

                        // Starts the data set chain at index zero; with an empty queue the session
                        // alone is the whole upload and null marks success. Example: with three
                        // queued data sets, insertData then runs for indices 0, 1 and 2 in turn.
                        if (mCurrDataSetUpload < mSessionDataSetList.size()) {
                            insertData();
                        } else {
                            // Everything uploaded, set null to signify success.
                            mUploadError = null;
                            disconnectClient();
                        }
                    }
                });
            } catch (IllegalStateException e) {
                // Exceptions from building the session or the request end the upload with IO_ERROR
                // and disconnect, which releases the polling loop.
                L.e("onConnected IllegalStateException", e);
                e.printStackTrace();
                mUploadError = new ShareSiteUploadError(UploadErrorType.IO_ERROR);
                disconnectClient();
            } catch (IllegalArgumentException e) {
                L.e("onConnected IllegalArgumentException", e);
                e.printStackTrace();
                mUploadError = new ShareSiteUploadError(UploadErrorType.IO_ERROR);
                disconnectClient();
            }
        }

        //----------------------------------------------------------------------------------------------------

        @Override
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

            // The error code is matched against a fixed list in connFailAuthRelated. A match is
            // treated as an authorization failure and also runs deauthorize on the outer client;
            // any other code becomes SERVER_ERROR.
            boolean connFailAuthRelated = connFailAuthRelated(connectionResult.getErrorCode());
            L.e("onConnectionFailed", connectionResult, "connFailAuthRelated=" + connFailAuthRelated);

            if (connFailAuthRelated) {
                mUploadError = new ShareSiteUploadError(UploadErrorType.AUTH_ERROR,
                        getContext().getString(R.string.conn_fail_auth));
                disconnectClient();
                GoogleFitClient.this.deauthorize();
            } else {
                mUploadError = new ShareSiteUploadError(UploadErrorType.SERVER_ERROR,
                        getContext().getString(R.string.conn_fail_nauth));
                disconnectClient();
            }
        }

        //----------------------------------------------------------------------------------------------------

        @Override
        public void onConnectionSuspended(int i) {
            L.e("onConnectionSuspended", i);
            // A suspended connection is handled like a non-auth failure: SERVER_ERROR and
            // disconnect, with no attempt to reconnect.
            mUploadError = new ShareSiteUploadError(UploadErrorType.SERVER_ERROR,
                    getContext().getString(R.string.conn_fail_nauth));
            disconnectClient();
        }

        //----------------------------------------------------------------------------------------------------

        @Override
        @NonNull
        protected Logger L() {
            return L;
        }

        //----------------------------------------------------------------------------------------------------

        @Override
        @Nullable
        protected ShareSiteUploadError doUpload() {

            // There's no point if there are no samples
            if (mStdWorkout.getSampleCount() == 0) {
                L.e("doUpload no samples");
                mUploadError = new ShareSiteUploadError(UploadErrorType.IO_ERROR);
                return mUploadError;
            }

            try {
                L.d("doUpload mUploadInstData=" + mUploadInstData);
                if (mUploadInstData) {
                    // Every sample goes into mGoogleFitSession, and the callback returns true for
                    // each one. The instantaneous data sets are read only after this loop, once
                    // all samples are in.
                    mStdWorkout.loop(new StdSample.Looper() {

                        @Override
                        public boolean onStdSample(int index, @NonNull StdSample sample) {
                            mGoogleFitSession.addStdSample(sample);
                            return true;
                        }
                    });

                    // Add DataSets from the mGoogleFitSession that have been built after StdSamples were added.
                    for (GoogleFitInstDataSet dataSetList : mGoogleFitSession.getInstantaneousDataSets()) {
                        mSessionDataSetList.addAll(dataSetList.getDataSets());
                    }
                }

                L.d("doUpload mUploadAggrData=" + mUploadAggrData);
                if (mUploadAggrData) {
                    for (GoogleFitAggrDataSet aggrDataSet : mGoogleFitSession.getAggregateDataPoints()) {
                        // Retrieve the DataSet for the aggregate data.
                        DataSet dataSet = aggrDataSet.getDataSet();
                        // Aggregate entries without a data set are skipped, so the queue holds no
                        // nulls when insertData reads it.
                        if (dataSet != null) {
                            mSessionDataSetList.add(dataSet);
                        }
                    }
                }

                L.i("doUpload uploading workout");

                // Permissions are checked only after the data sets are built. Without them the
                // site is deauthorized and no client is built, so the method returns AUTH_ERROR at
                // once.
                if (!checkPermissions()) {
                    L.e("doUpload no permissions");
                    mUploadError = new ShareSiteUploadError(UploadErrorType.AUTH_ERROR,
                            getContext().getString(R.string.conn_fail_auth));
                    GoogleFitClient.this.deauthorize();
                } else if (!NetworkChecker.isNetworkAvailable(getContext())) {
                    L.i("doUpload no network");
                    mUploadError = new ShareSiteUploadError(UploadErrorType.NO_NETWORK);
                    disconnectClient();
                } else {
                    // Registers this task for both callbacks before connect, so onConnected,
                    // onConnectionFailed or onConnectionSuspended drives the rest of the upload
                    // while this thread only waits.
                    mClient = buildFitnessClient(getContext());
                    mClient.registerConnectionCallbacks(this);
                    mClient.registerConnectionFailedListener(this);
                    mClient.connect();

                    // The time budget gives the session and each data set TIME_FOR_DATASET_UPLOAD
                    // one-second iterations. Example: three data sets give (1 + 3) * 6 = 24
                    // iterations, about 24 seconds.
                    int counter = 0;
                    // Allow TIME_FOR_DATASET_UPLOAD seconds for the session and for each DataSet
                    int iterate = (1 + mSessionDataSetList.size()) * TIME_FOR_DATASET_UPLOAD;

                    // See if either connection or disconnection have finished the execution yet
                    while (mClient.isConnecting() || mClient.isConnected()) {

                        // Once the timeout below has fired, this break ends the loop even if the
                        // client still reports connecting or connected.
                        if (counter >= iterate) {
                            break;
                        }

                        Thread.sleep(TIME_FOR_SLEEP_MS);
                        counter++;

                        // Fires only once, on the last allowed iteration: it records the timeout
                        // error and disconnects before the loop checks again.
                        if (counter == iterate) {
                            L.e("doUpload wait time expired");
                            mUploadError = new ShareSiteUploadError(UploadErrorType.SERVER_ERROR,
                                    getContext().getString(R.string.conn_fail_wait));
                            disconnectClient();
                        }
                    }
                }
            } catch (IllegalArgumentException e) {
                // An IllegalArgumentException anywhere in the steps above ends the upload with
                // IO_ERROR.
                L.e("doUpload IllegalArgumentException", e);
                e.printStackTrace();
                mUploadError = new ShareSiteUploadError(UploadErrorType.IO_ERROR);
            } catch (InterruptedException e) {
                // An interrupt during the wait records IO_ERROR and disconnects the client before
                // returning.
                L.e("doUpload InterruptedException", e);
                e.printStackTrace();
                mUploadError = new ShareSiteUploadError(UploadErrorType.IO_ERROR);
                disconnectClient();
            }

            // Returns whatever was last recorded: null after the final step succeeded, otherwise
            // an error. If no callback recorded anything, the initial NO_NETWORK value is
            // returned.
            return mUploadError;
        }

        //----------------------------------------------------------------------------------------------------

        /**
         * Checks for potential authorisation problems.
         *
         * @param errorCode Result code of GoogleFit Connection Failure.
         * @return whether this is an authorisation-related failure.
         */
        private boolean connFailAuthRelated(int errorCode) {
            // Linear search of a fixed list of connection error codes; any code not listed counts
            // as unrelated to authorization.
            int[] authResults = {5, 20, 3, 9, 1, 19, 18, 2, 17, 4};

            for (int j : authResults) {
                if (errorCode == j) {
                    return true;
                }
            }
            return false;
        }

        //----------------------------------------------------------------------------------------------------
        // DataSet Insertion
        //----------------------------------------------------------------------------------------------------

        /**
         * Asynchronously uploads the DataSets one at a time. Once all have been uploaded, call
         * disconnectClient() to disconnect from GoogleFit.
         */
        private void insertData() {

            // Checked before every data set, so a network loss partway through the chain stops the
            // upload with NO_NETWORK.
            if (!NetworkChecker.isNetworkAvailable(getContext())) {
                L.i("insertData no network");
                mUploadError = new ShareSiteUploadError(UploadErrorType.NO_NETWORK);
                disconnectClient();
                return;
            }

            L.v("insertData mCurrDataSetUpload=" + mCurrDataSetUpload);

            try {
                // mCurrDataSetUpload is below the list size here, because both callers check that
                // before calling.
                PendingResult<com.google.android.gms.common.api.Status> insertStatus =
                        Fitness.HistoryApi.insertData(mClient, mSessionDataSetList.get(mCurrDataSetUpload));

                if (insertStatus == null) {
                    L.e("insertData insertData FAILED");
                    return;
                }

                L.d(">> HistoryApi insertData in insertData");
                insertStatus.setResultCallback(new ResultCallback<com.google.android.gms.common.api.Status>() {

                    @Override
                    public void onResult(@NonNull com.google.android.gms.common.api.Status status) {

                        final boolean success = status.isSuccess();

                        L.de(success, "<< HistoryApi insertData onResult in insertData", status);

                        if (!success) {
                            mUploadError = new ShareSiteUploadError(UploadErrorType.SERVER_ERROR,
                                    getContext().getString(R.string.conn_fail_nauth));
                            disconnectClient();
                            return;
                        }

                        // Advances only on success, so after a failure the index still points at
                        // the data set that failed. The next insertData is issued from inside this
                        // result callback, which keeps one request in flight at a time.
                        mCurrDataSetUpload++;
                        if (mCurrDataSetUpload < mSessionDataSetList.size()) {
                            insertData();
                        } else {
                            // Everything uploaded, null to signify upload success
                            mUploadError = null;
                            disconnectClient();
                        }
                    }
                });
            } catch (IllegalStateException e) {
                L.e("insertData IllegalStateException", e);
                e.printStackTrace();
                mUploadError = new ShareSiteUploadError(UploadErrorType.IO_ERROR);
                disconnectClient();
            }
        }
    }

    //--------------------------------------------------------------------------------------------------
    // DeAuthorize Task
    //--------------------------------------------------------------------------------------------------

    private class DeauthorizeTask extends AsyncTask<Void, Void, Boolean> implements GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener {

        @NonNull
        final Logger L = new Logger("GoogleFitClient-DeauthorizeTask");

        // Whether disabling Google Fit succeeded
        boolean result = false;

        /**
         * Up to ten one-second sleeps, so deauthorization waits about ten seconds for disableFit
         * to answer.
         */
        static final long SLEEP_COUNT = 10;

        @SuppressWarnings("ConstantConditions")
        @Override
        public void onConnected(@Nullable Bundle bundle) {

            // Guards the shared mClient field, which UploadTask also assigns.
            if (mClient == null) {
                L.e("onConnected no client");
                return;
            }

            L.i("onConnected");

            try {
                // Asks Google Fit to disable the app; the result callback stores success in result
                // and disconnects, which ends the wait in doInBackground.
                final PendingResult<com.google.android.gms.common.api.Status> disableResult =
                        Fitness.ConfigApi.disableFit(mClient);

                if (disableResult == null) {
                    L.e("onConnected disableFit FAILED");
                    return;
                }

                L.d(">> ConfigApi disableFit in onConnected");
                disableResult.setResultCallback(new ResultCallback<com.google.android.gms.common.api.Status>() {

                    @Override
                    public void onResult(@NonNull com.google.android.gms.common.api.Status status) {
                        result = status.isSuccess();

                        L.de(result, "<< ConfigApi disableFit onResult in onConnected", status);

                        disconnectClient();
                    }
                });
            } catch (Exception e) {
                // Any exception from the call disconnects so the polling loop ends, leaving result
                // false.
                L.e("onConnected Exception", e);
                e.printStackTrace();
                disconnectClient();
            }

        }

        //----------------------------------------------------------------------------------------------------

        @Override
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
            L.e("onConnectionFailed", connectionResult.getErrorCode(), connectionResult.getErrorMessage());
            // Failures only log and disconnect, so result stays false.
            disconnectClient();
        }

        //----------------------------------------------------------------------------------------------------

        @Override
        public void onConnectionSuspended(int i) {
            L.e("onConnectionSuspended", i);
            disconnectClient();
        }

        //----------------------------------------------------------------------------------------------------

        @SuppressWarnings("ConstantConditions")
        @Override
        protected Boolean doInBackground(Void... params) {
            L.i("doInBackground");

            try {
                // Same connect-and-poll pattern as doUpload, with a fixed budget of SLEEP_COUNT
                // seconds instead of one scaled by the amount of work.
                mClient = buildFitnessClient(getContext());
                mClient.registerConnectionCallbacks(this);
                mClient.registerConnectionFailedListener(this);
                mClient.connect();

                int counter = 0;

                // See if either connection or disconnection has been completed
                while (mClient.isConnecting() || mClient.isConnected()) {

                    if (counter >= SLEEP_COUNT) {
                        break;
                    }

                    Thread.sleep(TIME_FOR_SLEEP_MS);
                    counter++;

                    if (counter == SLEEP_COUNT) {
                        L.e("doInBackground thread sleep count was reached before disconnection");
                        disconnectClient();
                    }
                }
            } catch (InterruptedException e) {
                L.e("doUpload InterruptedException", e);
                e.printStackTrace();
                disconnectClient();
            }

            // result is read after the wait; if the disableFit callback has not run by then, the
            // default false is returned.
            return result;
        }

        //----------------------------------------------------------------------------------------------------

        @Override
        protected void onPostExecute(Boolean result) {
            // Only logs the outcome; nothing is reported back to the caller of deauthorize.
            L.i("onPostExecute result = ", result);
        }
    }
}
