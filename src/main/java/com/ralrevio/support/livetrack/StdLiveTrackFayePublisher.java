/*
 * Publishes the current workout to a live-tracking channel through a four-state machine: Ready,
 * SendingPrePost, FayeConnecting and FayeConnected. onPoll and the three listeners turn outside
 * changes into Events. handleEvent posts each Event to the handler thread, where it runs against
 * whatever state is current under the ML lock. setState gives the old state state_exit and the new
 * one state_entry. Once connected, each poll gzips and Base64-encodes the FIT delta files of the
 * tracked workout into JSON, publishes it to "/livetrack/<token>", then deletes or renames the
 * files. Any failure drops back to Ready, which retries later.
 */
package com.ralrevio.support.livetrack;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.ralrevio.common.android.Prefs;
import com.ralrevio.common.codecs.GZipHelper;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.net.NetResult;
import com.ralrevio.common.net.NetworkChecker;
import com.ralrevio.common.threading.HandlerThreadPoster;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.support.cloud.CloudId;
import com.ralrevio.support.cloud.CloudLiveTrackSession;
import com.ralrevio.support.cloud.CloudObject;
import com.ralrevio.support.cloud.CloudUser;
import com.ralrevio.support.cloud.StdCloudManager;
import com.ralrevio.support.database.StdFileManager;
import com.ralrevio.support.managers.StdManager;
import com.ralrevio.support.net.StdFayeClient;
import com.ralrevio.support.routes.StdRouteId;
import com.ralrevio.support.routes.StdRouteManager;
import com.ralrevio.support.routes.model.LocalRouteStore;
import com.ralrevio.support.routes.model.ParseRoute;
import com.ralrevio.support.stdworkout.StdPeriod;
import com.ralrevio.support.stdworkout.StdWorkoutId;
import com.ralrevio.support.stdworkout.StdWorkoutLiveStateManager;
import com.ralrevio.support.stdworkout.StdWorkoutLiveStateManager.StdWorkoutLiveSource;
import com.ralrevio.support.stdworkout.StdWorkoutLiveStateManager.StdWorkoutLiveState;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

import javax.annotation.OverridingMethodsMustInvokeSuper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs as a StdManager: onStart and onStop bracket the listeners and the handler thread, and
 * onPoll drives every timeout and retry in the state machine.
 */
public class StdLiveTrackFayePublisher extends StdManager {
    
    @NonNull
    private static final Logger L = new Logger("StdLiveTrackFayePublisher");

    /**
     * Single worker thread on which every posted Event is handled, so state handlers run one at a
     * time in posting order.
     */
    private final HandlerThreadPoster mHandlerThreadPoster = new HandlerThreadPoster("StdLiveTrackFayePublisher") {};
    
    /**
     * Persists the key of the last workout whose session was created, under "stdWorkoutId", so a
     * restart for the same workout sends a PUT rather than a new POST.
     */
    private final @NonNull Prefs mPrefs;

    public StdLiveTrackFayePublisher(@NonNull Context context) {
        super(context);
        
        mPrefs = new Prefs(context, "StdLiveTrackFayePublisher");
    }

    @Override
    public void onPoll(long pollSequence) {
        // The counter belongs to the state object current at this moment, so a new state starts
        // again from 0; Ready and SendingPrePost measure their intervals with it.
        synchronized (ML) {
            ML.state.stateTimeSec++;
        }
        
        // Posted rather than run here, so by the time it runs the state may have changed and the
        // next poll may already have incremented the counter.
        handleEvent(Event.poll);
    }
    
    @OverridingMethodsMustInvokeSuper
    @Override
    protected void onStart() {
        L.d("onStart");
        
        Context context = getContext();
        
        // Listeners start before the handler thread; events they raise are only queued on
        // mHandlerThreadPoster and handled on its thread.
        mStdWorkoutLiveStateManagerListener.start(context);
        mStdLiveTrackRoutesPublisherListener.start(context);
        mStdRouteManagerListener.start(context);
        
        mHandlerThreadPoster.start();
    }
    
    @OverridingMethodsMustInvokeSuper
    @Override
    protected void onStop() {
        L.d("onStop");
        
        // Listeners are stopped first so no new events are queued while the machine is reset.
        mStdWorkoutLiveStateManagerListener.stop();
        mStdLiveTrackRoutesPublisherListener.stop();
        mStdRouteManagerListener.stop();
        
        // Runs synchronously on the caller's thread: the current state's state_exit releases any
        // Faye client it holds, and the machine ends in Ready.
        setState(new State_1_Ready(), "stopped");
        
        mHandlerThreadPoster.stop();
    }
    
    /**
     * Sends the pre post and transitions to SendingPrePost state, or transitions to Ready state if it cannot be sent
     * 
     * @return always true
     */
    private boolean checkGoToSendingPrePost(@NonNull String reason) {
        // Every exit path calls setState, so even a refusal builds a fresh Ready whose poll
        // counter restarts at 0 and waits another 20 polls.
        L.d("checkGoToSendingPrePost", reason);
        
        Context context = getContext();
        
        // The checks run in order: network, then a live workout, then a logged-in cloud user; the
        // first one that fails returns to Ready with its reason.
        if (!NetworkChecker.isNetworkAvailable(context)) {
            return setState(new State_1_Ready(), "cannot send pre post - no network");
        }
        
        StdWorkoutLiveStateManager stdWorkoutLiveStateManager = StdWorkoutLiveStateManager.get();
        
        StdWorkoutId stdWorkoutId = getStdWorkoutId(stdWorkoutLiveStateManager);
        
        if (stdWorkoutId == null) {
            return setState(new State_1_Ready(), "cannot send pre post - no workout");
        }
        
        StdCloudManager stdCloudManager = StdCloudManager.get();
        
        CloudUser cloudUser = stdCloudManager.getCloudUser();
        
        if (cloudUser == null) {
            return setState(new State_1_Ready(), "cannot send pre post - no cloud user");
        }
        
        // -1 means no route; it stays -1 when nothing is selected or when the selected route has
        // no local record.
        int cloudRouteId = -1;
        
        StdRouteManager stdRouteManager = StdRouteManager.get();
        
        StdRouteId selectedRouteId = stdRouteManager.getSelectedRouteId();
        L.d("checkGoToSendingPrePost selectedRoute=" + selectedRouteId);
        
        if (selectedRouteId != null) {
            ParseRoute parseRoute = LocalRouteStore.querySync(selectedRouteId);
            L.d("checkGoToSendingPrePost parseRoute=" + parseRoute);
            
            if (parseRoute != null) {
                // The route id depends on whether the user's server is production, so the same
                // local route maps to a different cloud id on each server type.
                cloudRouteId = parseRoute.getCloudRouteId(cloudUser.getCloudServerType().isProduction());
            }
            
            L.d("checkGoToSendingPrePost cloudRouteId=" + cloudRouteId);
        }
        
        // Runs on whatever thread the cloud call completes on; it only posts pre_post_success,
        // which the handler thread then delivers to whichever state is current.
        CloudObject.CloudObjectCallback<CloudLiveTrackSession> callback = new CloudObject.CloudObjectCallback<CloudLiveTrackSession>() {
            
            @Override
            public void onComplete(@NonNull NetResult result, @Nullable CloudLiveTrackSession obj) {
                // A failed call or missing session posts nothing; SendingPrePost then leaves by
                // timeout after more than 20 polls.
                boolean success = result.success() && (obj != null);
                
                L.ve(success, "<< CloudLiveTrackSession onPreComplete in checkGoToSendingPrePost", result);
                
                if (!success) return;
                    
                // Already implied by success above; only a non-null session is ever passed as
                // data[0].
                if (result.success()) {
                    handleEvent(Event.pre_post_success, obj);
                }
            }
        };
        
        CloudLiveTrackSession cloudLiveTrackSession = CloudLiveTrackSession.create(cloudUser.getCloudId(), cloudRouteId);
        // Example: if the prefs hold "abc:7" and the live workout has token "abc" and number 7,
        // the session is updated with PUT; any other value, including the "" default, creates it
        // with POST.
        String prefsStdWorkoutId = mPrefs.getString("stdWorkoutId", "");
        
        if (prefsStdWorkoutId.equals(workoutKey(stdWorkoutId))) {
            L.d(">> CloudLiveTrackSession sendPut in checkGoToSendingPrePost");
            cloudLiveTrackSession.sendPut(callback);
        } else {
            L.d(">> CloudLiveTrackSession sendPost in checkGoToSendingPrePost");
            cloudLiveTrackSession.sendPost(callback);
        }
        
        // The state change is queued behind the request, but setState runs synchronously, so it
        // normally happens before the callback's event is handled.
        return setState(new State_2_SendingPrePost(cloudUser, stdWorkoutId), "pre post sent");
    }
    
    /**
     * Prefers the LOCAL source and falls back to ELEMNT; null when neither reports a live workout.
     */
    private static @Nullable StdWorkoutId getStdWorkoutId(@NonNull StdWorkoutLiveStateManager stdWorkoutLiveStateManager) {
        StdWorkoutId stdWorkoutId;
        
        stdWorkoutId = stdWorkoutLiveStateManager.getLiveStdWorkoutId(StdWorkoutLiveSource.LOCAL);
        if (stdWorkoutId != null) return stdWorkoutId;

        stdWorkoutId = stdWorkoutLiveStateManager.getLiveStdWorkoutId(StdWorkoutLiveSource.ELEMNT);
        return stdWorkoutId;
    }
    
    /**
     * Returns true at once; the Event is handled later on the handler thread, and the handler's
     * own boolean result is discarded.
     */
    private boolean handleEvent(@NonNull final Event event, @NonNull final Object... data) {
        
        mHandlerThreadPoster.post(new Runnable() {
            @Override
            public void run() {
                // Locking ML keeps these handlers from running at the same time as onPoll's
                // counter update or onStop's setState.
                synchronized (ML) {
                    ML.state.handleEvent(event, data);
                }
            }
        });
        
        return true;
    }
    
    /**
     * Called from inside state handlers that already hold ML; Java monitors are reentrant, so the
     * nested lock does not block.
     */
    private boolean setState(@NonNull State newState, @NonNull String reason) {
        synchronized (ML) {
            L.d("setState", ML.state, "to", newState, "because '" + reason + "'");
            
            // The old state handles state_exit before the swap, so FayeConnecting and
            // FayeConnected can release their client while still current; the new state then
            // handles state_entry, which starts FayeConnecting's connection request.
            ML.state.handleEvent(Event.state_exit);
            ML.state = newState;
            // Later log lines carry the new state's name as their prefix.
            L.setPrefix(newState.toString());
            ML.state.handleEvent(Event.state_entry);
        }
        
        return true;
    }
    
    /**
     * Builds the publish payload. Each argument is optional: a null file array omits "fit", a null
     * period omits type and location, and a null live state means the workout finished.
     */
    static @Nullable JSONObject createPublishJson(int userId, @Nullable StdWorkoutLiveState state,
            @Nullable File[] fitFilesForDeltas, @Nullable StdPeriod stdPeriod) {
        // If a put throws, the exception is logged and the partly filled object is still returned;
        // null is returned only if construction itself fails.
        JSONObject json = null;
        try {
            json = new JSONObject();

            if (fitFilesForDeltas != null) {
                JSONArray jsonArray = new JSONArray();
                
                int bSum = 0;
                int cSum = 0;
                        
                // Files keep their array order in "fit"; the caller sorts them by name first.
                for (File fitFile : fitFilesForDeltas) {
                    byte[] uncompressedBytes = FileHelper.readBytes(fitFile);
                    
                    // An unreadable file is skipped, so the "fit" array can hold fewer entries
                    // than there are files.
                    if (uncompressedBytes == null) {
                        L.e("createPublishJson readBytes FAILED", fitFile);
                        continue;
                    }
                    
                    bSum += uncompressedBytes.length;
                    
                    // Each entry is the gzip-compressed file content encoded as a single-line
                    // Base64 string; NO_WRAP keeps line breaks out of the JSON string.
                    byte[] compressedBytes = GZipHelper.compress(uncompressedBytes);
                    
                    cSum += compressedBytes.length;
                    
                    String encoded = Base64.encodeToString(compressedBytes, Base64.NO_WRAP);
                    
                    jsonArray.put(encoded);
                }
                
                // bSum and cSum are only logged, to show the total size before and after
                // compression.
                L.d("createPublishJson FIT compressed from", bSum, "to", cSum);
                
                json.put("fit", jsonArray);
            }
            
            json.put("user_id", userId);
            
            if (stdPeriod != null) {
                int cruxWorkoutType = stdPeriod.getCruxWorkoutType();
                json.put("workout_type", cruxWorkoutType);
    
                // Location is sent only for outdoor workout types, and only when both lat and lon
                // have values.
                if (CruxWorkoutType.isOutdoor(cruxWorkoutType)) {
                    Double lat = stdPeriod.getValue(CruxDataType.LAT);
                    Double lon = stdPeriod.getValue(CruxDataType.LON);
                    L.d("createPublishJson location", lat, lon);
                    if (lat != null && lon != null) {
                        json.put("lat", lat);
                        json.put("lon", lon);
                    }
                }
            }
            
            if (state != null) {
                // LIVE, LIVE_ACTIVE and UNKNOWN all map to "in_progress"; only LIVE_PAUSED maps to
                // "paused".
                switch (state) {
                case LIVE:
                    json.put("workout_state", "in_progress");
                    break;
                case LIVE_ACTIVE:
                    json.put("workout_state", "in_progress");
                    break;
                case LIVE_PAUSED:
                    json.put("workout_state", "paused");
                    break;
                case UNKNOWN:
                    json.put("workout_state", "in_progress");
                    break;
                }
            } else {
                // A null state is how the caller signals the end; FayeConnected sends this final
                // message once the workout has been gone for 60 seconds with no deltas left.
                json.put("workout_state", "completed");
            }
        } catch (Exception e) {
            L.e("createPublishJson Exception", e);
            e.printStackTrace();
        }
        
        return json;
    }

    /**
     * Example: app token "abc" and workout number 7 give "abc:7"; this is the prefs key, while the
     * FIT file prefix in FayeConnected joins the same two values with "-".
     */
    private static @NonNull String workoutKey(StdWorkoutId stdWorkoutId) {
        return stdWorkoutId.getAppToken() + ":" + stdWorkoutId.getWorkoutNum();
    }

    /**
     * Guard object whose monitor protects the current state and its poll counter.
     */
    private final @NonNull MustLock ML = new MustLock();

    private class MustLock {
        /**
         * The machine starts in Ready, so nothing is sent until a poll or workout change runs
         * checkGoToSendingPrePost.
         */
        @NonNull State state = new State_1_Ready();
    }

    /**
     * Lower-case names serve as log text; state_exit and state_entry come only from setState, and
     * the rest come from onPoll, the listeners or network callbacks.
     */
    private enum Event {
        poll, workout_changed, state_exit, state_entry, pre_post_success, faye_connected, faye_disconnected, selected_route_changed;
    }

    private abstract class State {
        /**
         * Counts polls since this state object was made; onPoll increments it under ML.
         */
        long stateTimeSec = 0;

        abstract boolean handleEvent(@NonNull Event event, @NonNull Object... data);

        @NonNull
        @Override
        public abstract String toString();

        /**
         * ignore returns true for events that are expected but have no effect in this state.
         */
        boolean ignore(@NonNull Event event) {
            L.d("handleEvent ignore", event);
            return true;
        }

        /**
         * unexpected returns false and logs at info level for events this state should not
         * receive, such as a late callback from an earlier state.
         */
        boolean unexpected(@NonNull Event event) {
            L.i("handleEvent unexpected", event);
            return false;
        }

    }

    /**
     * Idle state; it only tries to start a session.
     */
    private class State_1_Ready extends State {

        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... data) {
            switch (event) {
            case faye_connected:
            case pre_post_success:
            case faye_disconnected:
                return unexpected(event);

            case selected_route_changed:
            case state_entry:
            case state_exit:
                return ignore(event);

            case poll:
                // With the counter reset on entry, a retry happens on the 20th poll after entering
                // Ready, then every 20 polls while the checks keep failing.
                if (stateTimeSec % 20 == 0) {
                    return checkGoToSendingPrePost("poll");
                } else {
                    return true;
                }

            case workout_changed:
                // A workout change retries at once, without waiting for the poll interval.
                return checkGoToSendingPrePost("workout_changed");
            }

            // Reached only if an Event constant has no case in the switch.
            Logger.assert_("Unhandled event " + event + "in state" + this);
            return false;
        }

        @NonNull
        @Override
        public String toString() {
            return "Ready";
        }
    }

    /**
     * Waits for the session create or update; it holds the workout and user so later states use
     * the same values checked at send time.
     */
    private class State_2_SendingPrePost extends State {

        final @NonNull StdWorkoutId mStdWorkoutId;
        final @NonNull CloudUser mCloudUser;
        
        /**
         * A route change that arrives before the session exists is kept here and applied once the
         * session comes back.
         */
        boolean mNewCloudRouteIdSet = false;
        int mNewCloudRouteId = -1;

        State_2_SendingPrePost(@NonNull CloudUser cloudUser, @NonNull StdWorkoutId stdWorkoutId) {
            super();

            mStdWorkoutId = stdWorkoutId;
            mCloudUser = cloudUser;
        }

        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... data) {
            switch (event) {
            case state_entry:
            case state_exit:
            case workout_changed:
                return ignore(event);
                
            case selected_route_changed:
                mNewCloudRouteIdSet = true;
                // data[0] is the boxed int posted by a listener; -1 means the route was
                // unselected.
                mNewCloudRouteId = (int) data[0];
                return true;

            case poll:
                // More than 20 polls without a result resends the request; checkGoToSendingPrePost
                // makes a new SendingPrePost, so the counter restarts.
                if (stateTimeSec > 20) {
                    L.w("handleEvent TIMEOUT");
                    checkGoToSendingPrePost("timeout");
                } else if (stateTimeSec % 5 == 0) {
                    L.d("handleEvent still waiting");
                    
                }
                
                return true;

            case pre_post_success:
                // The workout key is stored only after success, so a failed first POST is sent
                // again as a POST rather than a PUT.
                mPrefs.putString("stdWorkoutId", workoutKey(mStdWorkoutId));
                
                CloudLiveTrackSession cloudLiveTrackSession = (CloudLiveTrackSession) data[0];
                
                if (mNewCloudRouteIdSet) {
                    cloudLiveTrackSession.setCloudRouteId(mNewCloudRouteId);
                    // The session is updated only after the create has returned, so the PUT uses
                    // the route id that came in while waiting.
                    cloudLiveTrackSession.sendPut(null);
                }
                
                return setState(new State_3_FayeConnecting(mCloudUser, mStdWorkoutId, cloudLiveTrackSession), "pre_post_success");
                
            case faye_connected:
            case faye_disconnected:
                return unexpected(event);
            }

            Logger.assert_("Unhandled event " + event + "in state" + this);
            return false;
        }

        @NonNull
        @Override
        public String toString() {
            return "SendingPrePost";
        }
    }

    /**
     * Owns a new Faye client for the user's server and waits for it to report its connection
     * state.
     */
    private class State_3_FayeConnecting extends State {

        final @NonNull StdWorkoutId mStdWorkoutId;
        final @NonNull CloudUser mCloudUser;
        private final @NonNull CloudLiveTrackSession mCloudLiveTrackSession;
        /**
         * Created in the constructor, but it asks for a connection only on state_entry, after
         * setState has made this state current.
         */
        @NonNull StdFayeClient mStdFayeClient;
        
        /**
         * Set just before handing the client to FayeConnected, so the state_exit that follows
         * leaves the client open for the new owner.
         */
        boolean mStdFayeClientPassedOn = false;

        State_3_FayeConnecting(@NonNull CloudUser cloudUser, @NonNull StdWorkoutId stdWorkoutId, 
                @NonNull CloudLiveTrackSession cloudLiveTrackSession) {
            super();

            mCloudUser = cloudUser;
            mStdWorkoutId = stdWorkoutId;
            mCloudLiveTrackSession = cloudLiveTrackSession;
            
            String pubSubUrl = cloudUser.getCloudId().getCloudServerType().getPubSubUrl();
            
            mStdFayeClient = new StdFayeClient(pubSubUrl) {
                
                @Override
                protected void onConnectionStateChanged(@NonNull StdFayeClientState state) {
                    L.d("<< StdFayeClient onConnectionStateChanged", state);
                    
                    // Only CONNECTED and DISCONNECTED become events; any other client state is
                    // only logged.
                    switch (state) {
                    case CONNECTED:
                        handleEvent(Event.faye_connected);
                        break;
                    case DISCONNECTED:
                        handleEvent(Event.faye_disconnected);
                        break;
                    default:
                        break;
                    }
                }
            };
        }

        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... data) {
            switch (event) {
            case state_entry:
                // Opens the connection; its outcome returns later as faye_connected or
                // faye_disconnected.
                mStdFayeClient.request();
                return true;
                
            case state_exit:
                if (!mStdFayeClientPassedOn) {
                    // only release mStdFayeClient if we have NOT passed it on to State_4_FayeConnected
                    mStdFayeClient.release();
                }
                return true;
                
            case selected_route_changed:
                // Unlike SendingPrePost, the session exists by now, so a route change is sent as a
                // PUT right away.
                int cloudRouteId = (int) data[0];
                mCloudLiveTrackSession.setCloudRouteId(cloudRouteId);
                mCloudLiveTrackSession.sendPut(null);
                return true;
                
            case pre_post_success:
            case workout_changed:
            case poll:
                return ignore(event);

            case faye_connected:
                // Must be set before setState, because setState runs this state's state_exit
                // before FayeConnected is installed.
                mStdFayeClientPassedOn = true;
                return setState(new State_4_FayeConnected(mStdFayeClient, mStdWorkoutId, mCloudUser, mCloudLiveTrackSession), "faye_connected");

            case faye_disconnected:
                // state_exit releases this client, because it was not passed on.
                return setState(new State_1_Ready(), "faye_disconnected");
            }

            Logger.assert_("Unhandled event " + event + "in state" + this);
            return false;
        }

        @NonNull
        @Override
        public String toString() {
            return "FayeConnecting";
        }
    }

    /**
     * Publishing state: each poll checks that the session is still valid, then sends the pending
     * FIT deltas for the tracked workout.
     */
    private class State_4_FayeConnected extends State {
        
        /**
         * Looked up on the first poll and cached for the rest of this state's life.
         */
        File mFitDeltasFolder;

        /**
         * Uptime in ms when no live workout was first seen; it is set only once, and a later poll
         * measures from it.
         */
        Long mTimeOfWorkoutEndMs = null;
        
        final @NonNull StdFayeClient mStdFayeClient;
        final @NonNull StdWorkoutId mStdWorkoutId;
        final @NonNull CloudUser mCloudUser;
        private final @NonNull CloudLiveTrackSession mCloudLiveTrackSession;
        /**
         * Read once on creation: when the config file exists, sent FIT files are renamed to
         * ".keep" instead of being deleted.
         */
        final boolean mKeepFits;

        State_4_FayeConnected(@NonNull StdFayeClient stdFayeClient, 
                @NonNull StdWorkoutId stdWorkoutId, @NonNull CloudUser cloudUser, 
                @NonNull CloudLiveTrackSession cloudLiveTrackSession) {
            super();
            
            mStdFayeClient = stdFayeClient;
            mStdWorkoutId = stdWorkoutId;
            mCloudUser = cloudUser;
            mCloudLiveTrackSession = cloudLiveTrackSession;
            mKeepFits = StdFileManager.isSdCfgFileExists("cfg_StdFayeLiveTrackPublisher_KeepFits");
        }
        
        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... data) {
            switch (event) {
            case workout_changed:
            case state_entry:
                return ignore(event);

            case selected_route_changed:
                int cloudRouteId = (int) data[0];
                mCloudLiveTrackSession.setCloudRouteId(cloudRouteId);
                mCloudLiveTrackSession.sendPut(null);
                return true;
                
            case state_exit:
                L.d("handleEvent", event, "release faye");
                // This state owns the client handed over by FayeConnecting and releases it
                // whenever the machine leaves, including on onStop.
                mStdFayeClient.release();
                return true;

            case faye_connected:
            case pre_post_success:
                return unexpected(event);
                
            case faye_disconnected:
                return setState(new State_1_Ready(), "faye_disconnected");
                
            case poll:

                // Each step below that fails goes back to Ready; the files stay where they are, so
                // they are sent after a reconnect.
                Context context = getContext();
                
                if (!NetworkChecker.isNetworkAvailable(context)) {
                    return setState(new State_1_Ready(), "no network");
                }

                StdWorkoutLiveStateManager stdWorkoutLiveStateManager = StdWorkoutLiveStateManager.get();

                StdWorkoutId stdWorkoutId = getStdWorkoutId(stdWorkoutLiveStateManager);

                if (stdWorkoutId != null) {
                    // A different live workout ends this session; Ready then starts a new one for
                    // that workout.
                    if (!mStdWorkoutId.equals(stdWorkoutId)) {
                        return setState(new State_1_Ready(), "workout changed");
                    }
                } else {
                    // With no live workout, publishing goes on so the remaining deltas drain, and
                    // the end time is recorded for the 60-second check below.
                    if (mTimeOfWorkoutEndMs == null) {
                        mTimeOfWorkoutEndMs = TimePeriod.upTimeMs();
                    }
                }

                // make sure user and token are still valid
                
                StdCloudManager stdCloudManager = StdCloudManager.get();

                CloudUser cloudUser = stdCloudManager.getCloudUser();

                if (cloudUser == null) {
                    return setState(new State_1_Ready(), "log out");
                }

                CloudId cloudId = mCloudUser.getCloudId();

                // Compares the user saved when the session began with the one logged in now; a
                // different id or a logout ends the session.
                if (!cloudId.equals(cloudUser.getCloudId())) {
                    return setState(new State_1_Ready(), "cloud user changed");
                }
                
                String liveTrackToken = cloudUser.getLiveTrackToken();
                
                if (liveTrackToken == null) {
                    return setState(new State_1_Ready(), "no liveTrackToken");
                }

                // check for stuff in FITdeltas folder
                
                if (mFitDeltasFolder == null) {
                    // A null folder counts as a file system error and returns to Ready without
                    // publishing.
                    mFitDeltasFolder = StdFileManager.get().getFitDeltasFolder();

                    if (mFitDeltasFolder == null) {
                        return setState(new State_1_Ready(), "FS error");
                    }
                }
                
                // Example: token "abc" and workout 7 give "abc-7", so only file names starting
                // with "abc-7" and ending in "fit" are sent.
                final String prefix = mStdWorkoutId.getAppToken() + "-" + mStdWorkoutId.getWorkoutNum();
                File[] fitFilesForDeltas = mFitDeltasFolder.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(@NonNull File pathname) {
                        String name = pathname.getName();
                        
                        // The extension check comes first, so ".keep" files and other non-fit
                        // names are left alone rather than deleted.
                        if (!name.endsWith("fit")) {
                            return false;
                        }
                        
                        if (!name.startsWith(prefix)) {
                            // A FIT file from any other workout is deleted during the listing and
                            // never published.
                            boolean ok = pathname.delete();
                            L.we(ok, "handleEvent poll delete unexpected", pathname, ToString.ok(ok));
                            return false;
                        }
                        
                        return true;
                    }
                });
                
                // listFiles returns null on an I/O error, and this is treated the same as an empty
                // folder.
                if (fitFilesForDeltas == null) {
                    fitFilesForDeltas = new File[0];
                }
                
                int userId = cloudId.getUserId();
                
                if (fitFilesForDeltas.length == 0) {
                    Long timeSinceWorkoutEndMs = (mTimeOfWorkoutEndMs != null) ? TimePeriod.upTimeElapsedMs(mTimeOfWorkoutEndMs) : null;
                    
                    if (timeSinceWorkoutEndMs != null) {
                        L.d("handleEvent poll no deltas timeSinceWorkoutEndMs=" + timeSinceWorkoutEndMs);
                        
                        // Example: the workout ends at uptime 100000 ms; the poll at 160000 ms or
                        // later with no files sends one completed message and returns to Ready,
                        // while earlier polls wait. While the workout is still live, the end time
                        // is null and this never fires.
                        if (timeSinceWorkoutEndMs >= 60_000) {
                            JSONObject json = createPublishJson(userId, null, null, null);

                            if (json != null) {
                                mStdFayeClient.publish("/livetrack/" + liveTrackToken, json);
                            }
                                
                            return setState(new State_1_Ready(), "no workout + no deltas");
                        }
                    }
                    return true;
                }
                
                // File sorting compares path names, and all names here share the same folder and
                // prefix, so order follows the rest of the file name.
                Arrays.sort(fitFilesForDeltas);
                
                // Sends at most 10 files per poll; the rest stay in the folder and are picked up
                // on later polls.
                if (fitFilesForDeltas.length > 10) {
                    L.w("handleEvent poll truncating fit delta list", fitFilesForDeltas.length);
                    fitFilesForDeltas = Arrays.copyOf(fitFilesForDeltas, 10);
                }

                // The state and period come from the same workout the files belong to; a null
                // state is sent as "completed".
                StdWorkoutLiveState state = stdWorkoutLiveStateManager.getLiveState(mStdWorkoutId);
                StdPeriod stdPeriod = stdWorkoutLiveStateManager.getWorkout(mStdWorkoutId);
                
                JSONObject json = createPublishJson(userId, state, fitFilesForDeltas, stdPeriod);

                if (json == null) {
                    L.e("handleEvent poll createPublishJson FAILED");
                    return false;
                }
                
                // A failed publish leaves every file in place and returns to Ready.
                if (!mStdFayeClient.publish("/livetrack/" + liveTrackToken, json)) {
                    return setState(new State_1_Ready(), "publish failed");
                }
                
                L.d("handleEvent deleting", fitFilesForDeltas.length, "files");
                
                // Only files that were published are removed or renamed, so each one is sent once.
                for (File fitFile : fitFilesForDeltas) {
                    if (mKeepFits) {
                        // The ".keep" name no longer ends in "fit", so later listings neither send
                        // nor delete it.
                        boolean ok = fitFile.renameTo(new File(fitFile.getAbsolutePath() + ".keep"));
                        L.ve(ok, "handleEvent poll moving", fitFile, ToString.ok(ok));
                    } else {
                        boolean ok = fitFile.delete();
                        L.ve(ok, "handleEvent poll deleting", fitFile, ToString.ok(ok));
                    }
                }

                return true;
            }

            Logger.assert_("Unhandled event " + event + "in state" + this);
            return false;
        }

        @NonNull
        @Override
        public String toString() {
            return "FayeConnected";
        }
    }

    /**
     * Every live-state report and not-live notice becomes workout_changed; the states read the
     * current workout themselves rather than using these arguments.
     */
    private final @NonNull StdWorkoutLiveStateManager.Listener mStdWorkoutLiveStateManagerListener = new StdWorkoutLiveStateManager.Listener() {

        @Override
        protected void onLiveWorkoutState(@NonNull StdWorkoutId stdWorkoutId, @NonNull StdWorkoutLiveState liveState, @NonNull StdWorkoutLiveSource liveSource) {
            L.d("<< StdWorkoutLiveStateManager onLiveWorkoutState", stdWorkoutId, liveSource, liveSource);
            handleEvent(Event.workout_changed);
        }

        @Override
        protected void onNotLive(@NonNull StdWorkoutId stdWorkoutId) {
            L.d("<< StdWorkoutLiveStateManager onNotLive", stdWorkoutId);
            handleEvent(Event.workout_changed);
        }
    };
    
    /**
     * Passes on new cloud route ids, but only for the route that is currently selected.
     */
    private final @NonNull StdLiveTrackRoutesPublisher.Listener mStdLiveTrackRoutesPublisherListener = new StdLiveTrackRoutesPublisher.Listener() {

        @Override
        protected void onCloudRouteIdSet(@NonNull StdRouteId stdRouteId, int newCloudRouteId) {
            L.d("<< StdLiveTrackRoutesPublisher onCloudRouteIdSet", stdRouteId, newCloudRouteId);
            
            StdRouteId selectedRouteId = StdRouteManager.get().getSelectedRouteId();
            
            // Compares against the selection at callback time, so an id for a route that has since
            // been unselected or replaced is dropped.
            if (!stdRouteId.equals(selectedRouteId)) {
                L.d("onCloudRouteIdSet not currently selected - ignore");
                return; // not the current selected route
            }
            
            handleEvent(Event.selected_route_changed, newCloudRouteId);
        }
    };
    
    /**
     * Handles only unselection, sending -1 to clear the session's route; a newly selected route
     * reaches the machine once its cloud id is set, through the routes publisher listener above.
     */
    private final @NonNull StdRouteManager.Listener mStdRouteManagerListener = new StdRouteManager.Listener() {

        @Override
        protected void onSelectedRouteChanged() {
            StdRouteId stdRouteId = StdRouteManager.get().getSelectedRouteId();
            
            if (stdRouteId == null) {
                L.d("<< StdRouteManager onSelectedRouteChanged route unselected");
                
                handleEvent(Event.selected_route_changed, -1);
            }
        }
    };
}
