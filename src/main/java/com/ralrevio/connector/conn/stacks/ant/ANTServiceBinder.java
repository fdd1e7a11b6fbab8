/*
 * Keeps the connection to the ANT radio service in a small state machine and hands out channels
 * acquired through that service. Public calls, service connection callbacks, a polling timer and a
 * package-install listener all turn into events that go through one synchronized handleEvent, so
 * only the current state object decides what happens next. States move between Ready,
 * WaitServices, Binding, Bound and Recovering, and every change goes through setState, which
 * starts or stops the poller. Once Bound, code can read the service, its adapter and channel
 * providers, or acquire a configured channel; a remote failure in any of these sends the machine
 * to Recovering.
 */
package com.ralrevio.connector.conn.stacks.ant;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dsi.ant.AntService;
import com.dsi.ant.channel.AdapterInfo;
import com.dsi.ant.channel.AntAdapterProvider;
import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.channel.AntChannelProvider;
import com.dsi.ant.channel.AntCommandFailedException;
import com.dsi.ant.channel.Capabilities;
import com.dsi.ant.channel.ChannelNotAvailableException;
import com.dsi.ant.channel.IAntAdapterEventHandler;
import com.dsi.ant.channel.IAntChannelEventHandler;
import com.dsi.ant.channel.NetworkKey;
import com.dsi.ant.channel.PredefinedNetwork;
import com.dsi.ant.channel.UnsupportedFeatureException;
import com.dsi.ant.message.ExtendedAssignment;
import com.dsi.ant.message.LibConfig;
import com.dsi.ant.message.LowPrioritySearchTimeout;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.intents.PackageInstallIntentListener;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Poller;
import com.ralrevio.connector.util.ant.ANTChecker;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Manage binding of ANT service API.
 * <p>
 * Monitors service bound and unbound list callbacks from service.
 * Monitors changes in services installed.
 * Polls while binding or recovering.
 */
class ANTServiceBinder {

    /**
     * Its prefix is replaced with the new state name on every setState, so log lines show the
     * state they were written in.
     */
    @NonNull
    private static final Logger L = new Logger("ANTServiceBinder");

    @NonNull
    private final Context mContext;

    /**
     * Sources of events: bind and unbind send bind_req and unbind_req, the service connection
     * sends bound and unbound, the poller sends poll, and the package listener sends ant_install.
     */
    private enum Event {bind_req, unbind_req, bound, unbound, poll, ant_install}

    /**
     * Holds the one current state; every read or write of state is done while synchronized on the
     * single instance ML.
     */
    private class MustLock {
        @NonNull
        State state = new State_Ready();
    }

    @NonNull
    private final MustLock ML = new MustLock();

    /**
     * Starting state, and the state returned to after every unbind request; it acts only on a bind
     * request.
     */
    private class State_Ready extends State {

        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... args) {
            switch (event) {
                case bind_req:
                    L.i("handleEvent", event);
                    // checkBind itself moves to Binding, Recovering or WaitServices, so this case
                    // makes no state change of its own.
                    return checkBind(); // waitServices or bindService
                case bound:
                    L.w("handleEvent", event, "unbindService");
                    // A connection arriving while nothing asked for one is dropped at once, and
                    // the state stays Ready.
                    unbindService("unexpected " + event + " in READY");
                    return true;
                case unbound:
                case poll:
                    return unexpected(event);
                case unbind_req:
                case ant_install:
                    return ignore(event);
                default:
                    Logger.assert_(event.name());
                    return false;
            }
        }

        @Override
        public String toString() {
            return "Ready";
        }
    }

    /**
     * Entered when the ANT services are missing or unsupported; nothing polls here, and only an
     * ANT package install makes it try again.
     */
    private class State_WaitServices extends State {

        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... args) {
            switch (event) {
                case bind_req:
                case bound:
                case unbound:
                case poll:
                    return unexpected(event);

                case unbind_req:
                    // No service was bound in this state, so nothing is unbound on the way back to
                    // Ready.
                    return setState(new State_Ready());

                case ant_install:
                    return checkBind(); // bindService

                default:
                    Logger.assert_(event);
                    return false;
            }
        }

        @Override
        public String toString() {
            return "WaitServices";
        }
    }

    /**
     * Waits for onServiceConnected after bindService returned true; the poller runs so that a bind
     * that never completes times out.
     */
    private class State_Binding extends State {

        @Override
        boolean polls() {
            return true;
        }

        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... args) {
            switch (event) {
                case bind_req:
                    return ignore(event);
                case bound: {
                    L.i("handleEvent", event);
                    // For bound events the connection callback passes the wrapped AntService as
                    // the first argument.
                    AntService antService = (AntService) args[0];
                    return setState(new State_Bound(antService));
                }
                case unbound:
                    L.e("handleEvent", event, "recovering");
                    return setState(new State_Recovering());
                case poll: {
                    Long poll = (Long) args[0];
                    // The argument is the poller's count; a warning is logged at counts 5, 10, …,
                    // 30, and at 31 the binding is given up and the state moves to Recovering.
                    if (poll > 30) {
                        L.e("handleEvent", event, "timeout");
                        setState(new State_Recovering());
                    } else if (poll % 5 == 0) {
                        L.w("handleEvent still binding");
                    }
                    return true;
                }

                case unbind_req:
                    L.i("handleEvent", event, "unbindService");
                    // Cancels the pending bind so a late onServiceConnected is not delivered.
                    unbindService(event + " in BINDING");
                    return setState(new State_Ready());

                case ant_install:
                    return ignore(event);

                default:
                    Logger.assert_(event.name());
                    return false;
            }
        }

        @Override
        public String toString() {
            return "Binding";
        }
    }

    /**
     * The only state that carries an AntService; it lasts until the service disconnects or unbind
     * is requested.
     */
    private class State_Bound extends State {

        @NonNull
        final AntService antService;

        State_Bound(@NonNull AntService antService) {
            this.antService = antService;
        }

        @Override
        @NonNull
        AntService getAntService() {
            return antService;
        }

        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... args) {
            switch (event) {
                case bind_req:
                case ant_install:
                    return ignore(event);
                case bound:
                case poll:
                    return unexpected(event);
                case unbound:
                    L.i("handleEvent", event);
                    // The service is not unbound here; the polls in Recovering do that.
                    return setState(new State_Recovering());

                case unbind_req:
                    L.i("handleEvent", event, "unbindService");
                    unbindService(event + " in BOUND");
                    return setState(new State_Ready());

                default:
                    Logger.assert_(event.name());
                    return false;
            }
        }

        @Override
        public String toString() {
            return "Bound";
        }
    }

    /**
     * Retries after the connection was lost or could not be made; it polls, and every poll first
     * drops any old binding.
     */
    private class State_Recovering extends State {

        @Override
        boolean polls() {
            return true;
        }

        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... args) {
            switch (event) {
                case bind_req:
                case unbound:
                case ant_install:
                    return ignore(event);
                case bound: {
                    L.w("handleEvent", event, "unexpected");
                    AntService antService = (AntService) args[0];
                    return setState(new State_Bound(antService));
                }

                case poll: {
                    // Android's unbindService throws if nothing is bound, and the helper swallows
                    // that, so repeating this every poll is harmless.
                    unbindService("recovery poll");
                    Long poll = (Long) args[0];
                    // For counts 0 to 4 only the unbind happens; from 5 on each poll tries
                    // checkBind, which leaves this state on success or when services are missing.
                    if (poll >= 5) {
                        checkBind();
                    }
                    return true;
                }

                case unbind_req:
                    L.i("handleEvent", event, "unbindService");
                    unbindService(event + " in RECOVERING");
                    return setState(new State_Ready());

                default:
                    Logger.assert_(event.name());
                    return false;
            }
        }

        @Override
        public String toString() {
            return "Recovering";
        }
    }

    /**
     * Base for the states; subclasses override handleEvent, and may override polls and
     * getAntService, and all of them share checkBind, ignore and unexpected.
     */
    private abstract class State {

        /**
         * @return if SUPPORTED - the result of bindService
         * if NOT_SUPPORTED, MISSING_SERVICES - waitServices returns false
         * everything else returns false
         */
        protected boolean checkBind() {

            // The status is read fresh on each call, so an ANT install between two calls changes
            // the outcome.
            final ANTChecker.ANTStatus status = ANTChecker.checkStatus(mContext);
            L.i("checkBind", status);

            switch (status) {
                case SUPPORTED:
                    // True only means the bind was started; the service itself arrives later
                    // through mServiceConnection as a bound event.
                    if (AntService.bindService(mContext, mServiceConnection)) {
                        L.i("checkBind bindService OK");
                        setState(new State_Binding());
                        return true;
                    } else {
                        L.e("checkBind bindService FAIL");
                        setState(new State_Recovering());
                        return false;
                    }
                case MISSING_SERVICES:
                case NOT_SUPPORTED:
                    L.i("checkBind waiting for services");
                    setState(new State_WaitServices());
                    return false;
                default:
                    Logger.assert_(status);
                    return false;
            }
        }

        /**
         * The true and false results of ignore and unexpected only label the event; the outer
         * handleEvent drops the returned value.
         */
        boolean ignore(Event event) {
            L.i("handleEvent ignore", event);
            return true;
        }

        boolean unexpected(Event event) {
            L.e("handleEvent unexpected", event);
            return false;
        }

        /**
         * Null for every state except Bound, so callers must treat null as "not connected yet".
         */
        @Nullable
        AntService getAntService() {
            return null;
        }

        /**
         * Read by setState to choose between restarting and stopping the poller.
         */
        boolean polls() {
            return false;
        }

        abstract boolean handleEvent(@NonNull Event event, @NonNull Object... args);

        @Override
        @NonNull
        public abstract String toString();
    }

    /**
     * Turns Android binding callbacks into events; the raw IBinder is wrapped into an AntService
     * before it is passed along.
     */
    @NonNull
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            L.i("<< SERVICE onServiceConnected", name);
            handleEvent(Event.bound, new AntService(service));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            L.i("<< SERVICE onServiceDisconnected", name);
            handleEvent(Event.unbound);
        }
    };

    /**
     * Built with 1000 as its first argument and runs only while the state's polls returns true.
     */
    @NonNull
    private final Poller mPoller = new Poller(1000, "ANTService") {
        @Override
        protected void onPoll() {
            // The count is boxed into a Long, which is the type the poll handlers cast to.
            handleEvent(Event.poll, mPoller.getPollCountSec());
        }
    };

    @NonNull
    private final PackageInstallIntentListener mPackageInstallIntentListener = new PackageInstallIntentListener() {

        @Override
        protected void onPackageAdded(@NonNull String packageName) {
            if (packageName.contains("") && packageName.contains("")) {
                L.i("<< PackageInstallIntentListener onPackageAdded", packageName);
                handleEvent(Event.ant_install);
            }
        }
    };

    /**
     * Always returns a list, empty when not connected or on failure, so callers never need a null
     * check.
     */
    @NonNull
    public Collection<AdapterInfo> getAdaptersInfo() {

        final AntAdapterProvider antAdapterProvider = getAntAdapterProvider();
        if (antAdapterProvider == null) {
            L.w("getAdaptersInfo no adapter provider (yet)");
            return new ArrayList<>();
        }
        try {
            final long startUpTimeMs = TimePeriod.upTimeMs();
            Collection<AdapterInfo> adaptersInfo = antAdapterProvider.getAdaptersInfo(mContext);
            // A null answer from the provider is treated as no adapters.
            if (adaptersInfo == null) {
                adaptersInfo = new ArrayList<>();
            }
            L.v("getAdaptersInfo", adaptersInfo.size(), "took", TimePeriod.upTimeMs() - startUpTimeMs, "");
            return adaptersInfo;

        } catch (ChannelNotAvailableException e) {
            L.e("getAdaptersInfo ChannelNotAvailableException", e);
            e.printStackTrace();
            return new ArrayList<>();

        } catch (Exception e) {
            L.e("getAdaptersInfo Exception", e);
            e.printStackTrace();
            // Any failure other than ChannelNotAvailableException is treated as a lost service and
            // sends the machine to Recovering.
            handleEvent(Event.unbound);
            return new ArrayList<>();
        }
    }

    /**
     * Acquires a channel on the network named by cfg and sets it up from cfg; returns null on any
     * handled failure, after releasing a half-configured channel.
     */
    @Nullable
    ANTChannel acquireChannel(@NonNull Context context,
                              @NonNull ANTChannelCfg cfg,
                              @NonNull IAntAdapterEventHandler antAdapterEventHandler,
                              @NonNull IAntChannelEventHandler antChannelEventHandler) {

        final long startUpTimeMs = TimePeriod.upTimeMs();

        ANTChannel ANTChannel = null;
        AntChannel androidAntChannel = null;

        final AntChannelProvider antChannelProvider = getAntChannelProvider();
        if (antChannelProvider == null) {
            L.i("acquireChannel getAntChannelProvider FAILED");
            return null;
        }

        L.v("acquireChannel", cfg);

        try {
            final ANTNetworkType antNetworkType = cfg.getANTNetworkType();
            final ExtendedAssignment extendedAssignment = new ExtendedAssignment();
            final Capabilities capabilities;
            // Background scanning needs both the capability request at acquire time and the
            // extended assignment flag used at assign time.
            if (cfg.isBackground()) {
                capabilities = new Capabilities();
                capabilities.supportBackgroundScanning(true);
                extendedAssignment.enableBackgroundScanning();
            } else {
                capabilities = null;
            }

            switch (antNetworkType) {
                case SHIMANO: {
                    androidAntChannel = antChannelProvider.acquireChannelOnPrivateNetwork(context, getShimanoKey(), null, capabilities);
                    break;
                }
                case PIONEER: {
                    androidAntChannel = antChannelProvider.acquireChannel(context, PredefinedNetwork.PUBLIC, null, capabilities);
                    break;
                }
                case ANT_PLUS: {
                    androidAntChannel = antChannelProvider.acquireChannel(context, PredefinedNetwork.ANT_PLUS, null, capabilities);
                    break;
                }
            }

            // Handlers are attached before assign, so events caused by the setup calls below are
            // not missed.
            androidAntChannel.setAdapterEventHandler(antAdapterEventHandler);
            androidAntChannel.setChannelEventHandler(antChannelEventHandler);

            try {
                // A failed assign is rethrown as UnsupportedFeatureException, so it ends in that
                // catch branch and the channel is then released.
                androidAntChannel.assign(cfg.getChannelType(), extendedAssignment);
            } catch (AntCommandFailedException e) {
                e.printStackTrace();
                throw new UnsupportedFeatureException(e.getMessage());
            }

            androidAntChannel.disableEventBuffer();

            try {
                // A rejected RF frequency is only logged; setup goes on with whatever frequency
                // the channel already has.
                androidAntChannel.setRfFrequency(cfg.getFrequency());
            } catch (AntCommandFailedException e) {
                L.i("acquireChannel", e);
            }
            androidAntChannel.setPeriod(cfg.getMessagePeriod());
            androidAntChannel.setProximityThreshold(cfg.getProximity());

            final LowPrioritySearchTimeout lowPrioritySearchTimeout = cfg.getLowPrioritySearchTimeout();
            // No search timeout is set when cfg returns null for it.
            if (lowPrioritySearchTimeout != null) {
                androidAntChannel.setSearchTimeout(lowPrioritySearchTimeout);
            }

            // Turns on channel id and RSSI output for the whole adapter, not only for this
            // channel.
            final LibConfig libConfig = new LibConfig();
            libConfig.setEnableChannelIdOutput(true);
            libConfig.setEnableRssiOutput(true);
            androidAntChannel.setAdapterWideLibConfig(libConfig);

            ANTChannel = new ANTChannel(androidAntChannel);

            // Used by fixRssi
            checkSetRssiBias(context, ANTChannel.getVersionString());

        } catch (ChannelNotAvailableException e) {
            L.e("acquireChannel ChannelNotAvailableException", e);
            e.printStackTrace();
        } catch (RemoteException e) {
            L.e("acquireChannel RemoteException", e);
            e.printStackTrace();
            // A remote failure means the service connection is gone, so the state machine moves to
            // Recovering.
            handleEvent(Event.unbound);
        } catch (UnsupportedFeatureException e) {
            L.e("acquireChannel UnsupportedFeatureException", e);
            e.printStackTrace();
        } catch (AntCommandFailedException e) {
            L.e("acquireChannel", ANTChannelManager.toHrString(e));
            e.printStackTrace();
        }

        // Here the raw channel exists but wrapping or setup failed, so it is released instead of
        // staying held by the service.
        if ((ANTChannel == null) && (androidAntChannel != null)) {

            L.w("acquireChannel releasing leaked channel");
            try {
                androidAntChannel.release();
            } catch (Exception e) {
                L.e("acquireChannel Exception (release)", e);
                e.printStackTrace();
            }
        }

        L.i("acquireChannel OK took", TimePeriod.upTimeElapsedMs(startUpTimeMs) + "");

        return ANTChannel;
    }

    /**
     * The install listener starts before the bind request, so an ANT install that happens while in
     * WaitServices is delivered.
     */
    void bind() {
        L.i("bind");
        mPackageInstallIntentListener.start(mContext);
        handleEvent(Event.bind_req);
    }

    /**
     * Takes the lock so the state and its service are read as one consistent pair.
     */
    @Nullable
    AntService getAntService() {
        synchronized (ML) {
            return ML.state.getAntService();
        }
    }

    /**
     * The listener stops before unbind_req, so an install cannot start a new bind after the return
     * to Ready.
     */
    void unbind() {
        L.i("unbind");
        mPackageInstallIntentListener.stop();
        handleEvent(Event.unbind_req);
    }

    /**
     * Returns null when no service is bound or the call fails; a RemoteException also triggers
     * recovery, an unsupported feature does not.
     */
    @Nullable
    public AntAdapterProvider getAntAdapterProvider() {
        final AntService antService = getAntService();
        if (antService == null) {
            L.w("getAntAdapterProvider no service (yet)");
            return null;
        }

        try {
            return antService.getAdapterProvider();
        } catch (RemoteException e) {
            L.e("getAntAdapterProvider RemoteException", e);
            e.printStackTrace();
            // The remote side is gone, so recovery starts before null is returned.
            handleEvent(Event.unbound);
            return null;
        } catch (UnsupportedFeatureException e) {
            L.e("getAntAdapterProvider UnsupportedFeatureException", e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same contract as getAntAdapterProvider, except that only RemoteException can occur and it
     * always triggers recovery.
     */
    @Nullable
    public AntChannelProvider getAntChannelProvider() {
        final AntService antService = getAntService();
        if (antService == null) {
            L.e("getAntChannelProvider no service");
            return null;
        }

        try {
            return antService.getChannelProvider();
        } catch (RemoteException e) {
            L.e("getAntChannelProvider RemoteException", e);
            e.printStackTrace();
            handleEvent(Event.unbound);
            return null;
        }
    }

    /**
     * Lets other code report a lost service; in Binding or Bound this moves to Recovering, in
     * Recovering it is ignored.
     */
    public void handleEventUnbound() {
        L.w("handleEventUnbound");
        handleEvent(Event.unbound);
    }

    /**
     * Null until the first successful acquireChannel decides it; afterwards it never changes for
     * the life of the process.
     */
    @Nullable
    private static Integer sRssiBias = null;

    // Return the fixed rssi value
    public static synchronized int fixRssi(int rssi) {
        // Adds the bias, or 0 while it is unset; with a bias of -55, a reading of -40 becomes -95.
        return rssi + (sRssiBias != null ? sRssiBias : 0);
    }

    // Decides once which RSSI bias to apply, from the channel version and the ANT service version
    private static synchronized void checkSetRssiBias(@NonNull Context context,
                                                      @Nullable String antChannelVersion) {
        // Check if the rssi bias has already been set
        if (sRssiBias != null) {
            return;
        }

        // A null version string settles the bias at 0, and that choice is kept from then on.
        if (antChannelVersion == null) {
            L.e("checkSetRssiBias antChannel.getVersionString returned null");
            sRssiBias = 0;
            return;
        }

        if (!antChannelVersion.equals("") && !antChannelVersion.equals("")) {
            L.i("checkSetRssiBias rssi bias not needed");
            sRssiBias = 0;
            return;
        }

        // Only reached for the two matching channel versions; the service version code decides
        // between -55 and 0.
        final int antServiceVersionCode = AntService.getVersionCode(context);
        if (antServiceVersionCode <= 40700) {
            // ANT service version code 40700 and earlier needs a bias
            L.w("checkSetRssiBias rssi bias needed");
            // Example: version code 40700 gives -55, and 40701 falls into the else branch and
            // gives 0.
            sRssiBias = -55;
        } else {
            L.i("checkSetRssiBias rssi bias not needed");
            sRssiBias = 0;
        }
    }

    //*********************************************************************************************
    // Secret Keys
    //*********************************************************************************************

    @NonNull
    private static NetworkKey getAntPublicKey() {
        int[] pk = {};
        byte[] bytes = new byte[pk.length];
        for (int i = 0; i < bytes.length; i++) {
            // The cast keeps the low 8 bits, so an int of 200 becomes the byte -56.
            bytes[i] = (byte) pk[i];
        }
        return new NetworkKey(bytes);
    }

    @NonNull
    private static NetworkKey getShimanoKey() {
        int[] pk = {};
        byte[] bytes = new byte[pk.length];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) pk[i];
        }
        return new NetworkKey(bytes);
    }

    @Override
    public String toString() {
        return "ANTServiceBinder []";
    }

    /**
     * Every event from any thread passes through here under the same lock, so state handlers never
     * run at the same time as each other.
     */
    private void handleEvent(@NonNull Event event, @NonNull Object... args) {
        synchronized (ML) {
            ML.state.handleEvent(event, args);
        }
    }

    /**
     * Called only from state handlers and checkBind, which already hold the lock; the nested
     * synchronized is allowed because Java monitors are reentrant.
     */
    @SuppressLint("StaticFieldLeak")
    private boolean setState(@NonNull State state) {
        synchronized (ML) {
            L.i("setState", ML.state, "", state);
            ML.state = state;
            L.setPrefix(state.toString());

            // Entering Binding or Recovering calls restart on the poller, so each of those states
            // begins its own poll count; any other state stops it.
            if (ML.state.polls()) {
                mPoller.restart();
            } else {
                mPoller.stop();
            }

            // Entering Bound starts a background check that the service has usable channels; it
            // runs off the lock and off the calling thread.
            if (state instanceof State_Bound) {
                L.i(">> AsyncTask executeOnExecutor in setState");
                new AsyncTask<Void, Void, Integer>() { // Fetch the channel count in a background thread
                    @NonNull
                    @Override
                    protected Integer doInBackground(Void... params) {
                        // Up to five tries, 500 ms apart, stopping early once any adapter is
                        // reported, so the wait is at most about 2.5 seconds.
                        for (int i = 0; i < 5; i++) {
                            L.i("<< AsyncTask doInBackground in setState", i);
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                            }
                            // getAdaptersInfo can itself send an unbound event here if the service
                            // fails.
                            if (!getAdaptersInfo().isEmpty()) {
                                break;
                            }
                        }

                        // -1 from here or from the RemoteException branch below both lead to
                        // recovery in onPostExecute.
                        final AntChannelProvider provider = getAntChannelProvider();
                        if (provider == null) {
                            L.e("setState no provider");
                            return -1;
                        }
                        try {
                            return provider.getNumChannelsAvailable();
                        } catch (RemoteException e) {
                            L.e("setState RemoteException", e);
                            e.printStackTrace();
                            return -1;
                        }
                    }

                    @Override
                    protected void onPostExecute(@NonNull Integer result) {
                        // AsyncTask runs onPostExecute on the main thread; zero channels counts as
                        // a failure just like -1.
                        final boolean success = (result > 0);
                        L.ie(success, "<< AsyncTask onPostExecute in setState channelCount", result);

                        if (success) {
                            ANTChannelIntentListener.notifyChannelCount(mContext, result);
                        } else {
                            // In Bound this moves to Recovering; if the state has already changed,
                            // that state's own rule for unbound applies.
                            handleEvent(Event.unbound);
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            return true;
        }
    }

    /**
     * Exceptions are logged and swallowed because this is called whether or not a binding exists.
     */
    private void unbindService(@NonNull String reason) {
        L.i("unbindService", reason);
        try {
            mContext.unbindService(mServiceConnection);
        } catch (Exception e) {
            L.w("unbindService Exception", e);
        }
    }

    /**
     * Only the context is stored; nothing is bound until bind is called.
     */
    ANTServiceBinder(@NonNull Context context) {
        mContext = context;
    }
}
