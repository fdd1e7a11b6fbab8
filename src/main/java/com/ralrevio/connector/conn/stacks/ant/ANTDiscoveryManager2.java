/*
 * Runs a state machine that keeps ANT discovery channels open, one network at a time, for
 * whichever ANT networks are currently wanted, and keeps a map of the devices they find. Callers
 * set the wanted networks with refreshDiscoveryState or shutdown; that posts a networks_changed
 * event to a private handler thread. On that thread the current state opens a channel, lets it run
 * for a set time, then rests before moving to the next wanted network. Channel callbacks and a
 * poller that runs once per poll count update the shared device map under the ML lock. Discovered,
 * RSSI-changed and lost devices are passed to the abstract callbacks through a separate callback
 * handler.
 */
package com.ralrevio.connector.conn.stacks.ant;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.common.threading.HandlerThreadPoster;
import com.ralrevio.common.threading.Poller;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Runs ANT discovery channels for the wanted networks, rotating between them.
 * <p/>
 * Remembers the discovered CP's and reports them through the abstract callbacks.
 */
abstract class ANTDiscoveryManager2 {
    
    /**
     * Networks currently wanted. refreshDiscoveryState and shutdown change it from the caller's
     * thread, while the states read it on the handler thread through isWanted; the copy-on-write
     * set lets those reads iterate without taking ML.
     */
    @NonNull
    final CopyOnWriteArraySet<ANTNetworkType> mNetworkTypes = new CopyOnWriteArraySet<>();

    @NonNull
    private final Context mContext;

    /**
     * Every State.handleEvent call made through handleEvent runs on this thread, and the discovery
     * channels are built with its handler.
     */
    @NonNull
    private final HandlerThreadPoster mThread = new HandlerThreadPoster("ANTDiscoveryManager2", 10);

    @NonNull
    private final Logger L = new Logger("ANTDiscoveryManager2");

    /**
     * networks_changed and poll ask the current state to re-plan, discoveredCp carries the id of a
     * device just seen, and state_entry/state_exit are sent by setState around each transition.
     */
    private enum Event { networks_changed, poll, state_entry, discoveredCp, state_exit }

    /**
     * Tells notifyDiscoveryResult which abstract callback to invoke.
     */
    private enum NotifyType { DISCOVERED, RSSI_CHANGED, LOST }

    /**
     * State must always react to an event and possible transition to another state.
     */
    private abstract class State {

        /**
         * Sub-classes react to an event
         * @param event Event
         * @param args  Event arguments
         * @return true, if event was successfully handled without an unexpected transition happening.
         */
        abstract boolean handleEvent(@NonNull Event event, @NonNull Object... args);

        /**
         * @return true if this state uses polling.
         */
        abstract boolean polls();
        
        /**
         * Start discovery on this network type straight away.
         * @param networkType Network type
         */
        boolean gotoNetworkNow(@NonNull ANTNetworkType networkType) {

            // The handler exists only while mThread is running; the constructor starts it and
            // shutdown stops it after a delay.
            final android.os.Handler handler = mThread.getHandler();

            // With no handler, no channel can be built, so the state is left unchanged.
            if (handler == null) {
                Logger.assert_("gotoNetworkNow no thread handler");
                return false;
            }

            L.i("gotoNetworkNow",networkType);

            // Each branch builds a channel with the network's current proximity level and asks for
            // access. On success it enters that network's discovering state; on failure it enters
            // Recovering with a 10 s rest and the same network, so the attempt repeats.
            switch (networkType) {
                case ANT_PLUS: {
                    final int proximity = getProximity(ANTNetworkType.ANT_PLUS);
                    final ANTChannelManagerDiscovery ant = ANTChannelManagerDiscovery.createAntPlus(mANTDiscovererParent, proximity, handler);

                    if (ant.requestAccess(mContext)) {
                        setState(new State_AntPlus(ant));
                    } else {
                        L.i("gotoNetworkNow", networkType, "requestAccess FAILED");
                        setState(new State_Recovering(10, ANTNetworkType.ANT_PLUS));
                    }
                    break;
                }
                case SHIMANO: {
                    final int proximity = getProximity(ANTNetworkType.SHIMANO);
                    final ANTChannelManagerDiscovery ant = ANTChannelManagerDiscovery.createShimano(mANTDiscovererParent, proximity, handler);

                    if (ant.requestAccess(mContext)) {
                        setState(new State_Shimano(ant));
                    } else {
                        L.i("gotoNetworkNow", networkType, "requestAccess FAILED");
                        setState(new State_Recovering(10, ANTNetworkType.SHIMANO));
                    }
                    break;
                }
                case PIONEER: {
                    final int proximity = getProximity(ANTNetworkType.PIONEER);
                    final ANTChannelManagerDiscovery ant = ANTChannelManagerDiscovery.createAntPioneer(mANTDiscovererParent, proximity, handler);

                    if (ant.requestAccess(mContext)) {
                        setState(new State_AntPioneer(ant));
                    } else {
                        L.i("gotoNetworkNow", networkType, "requestAccess FAILED");
                        setState(new State_Recovering(10, ANTNetworkType.PIONEER));
                    }
                    break;
                }
                default: {
                    Logger.assert_("Unexpected network type", networkType);
                    break;
                }
            }

            // The outer handleEvent discards this result, so it affects only logging.
            return true;
        }

        /**
         * Get into this network type after a 2s rest period.
         * @param networkType Network type
         */
        void gotoNetworkWithRest(@NonNull ANTNetworkType networkType) {
            // Going through Recovering leaves a gap with no channel open before the next one
            // starts.
            setState(new State_Recovering(2, networkType));
        }

        /**
         * setState always returns true, so this does too.
         */
        boolean gotoReady() {
            return setState(new State_Ready());
        }

        /**
         * Used for events the state can safely drop. Returning true marks the event as handled.
         */
        boolean ignore(@NonNull Event event) {
            L.v("handleEvent ignore", event);
            return true;
        }

        /**
         * Used for events that should not reach this state, for example a poll while Ready, which
         * does not poll.
         */
        boolean unexpected(@NonNull Event event) {
            L.i("handleEvent unexpected", event);
            return false;
        }

        @Override
        @NonNull
        abstract public String toString();
    }
    
    /**
     * Here no channel runs for a while before a channel is started.
     */
    private class State_Recovering extends State {
        /**
         * Seconds to wait, counted by mPoller, before a channel is opened. gotoNetworkNow uses 10
         * after a failed access request, and gotoNetworkWithRest uses 2.
         */
        final int restTimeSec;
        @Nullable
        final ANTNetworkType networkType;

        private State_Recovering(int restTimeSec, @Nullable ANTNetworkType networkType) {
            this.restTimeSec = restTimeSec;
            this.networkType = networkType;
        }

        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... args) {
            switch (event) {
                // Nothing needs releasing here, because the previous discovering state already
                // released its channel in its state_exit.
                case state_entry:
                    L.i("handleEvent",event,"cleaning up");
                    return true;
                case state_exit:
                    return ignore(event);
                case networks_changed:
                    // With no networks left, it goes straight to Ready instead of waiting for the
                    // rest to end. Otherwise the next poll re-checks which network to open.
                    if (mNetworkTypes.isEmpty()) {
                        L.i("handleEvent",event,"no networks goto ready");
                        return gotoReady();
                    }
                    return ignore(event);
                case poll:
                    // setState restarts mPoller when this state is entered, so the count is the
                    // number of seconds spent resting. For example, with restTimeSec 2 the channel
                    // opens on the poll whose count reaches 2.
                    if (mPoller.getPollCountSec() >= restTimeSec) {
                        // A named network is opened even if it is no longer wanted. The
                        // discovering state then sees it is unwanted on its first poll and moves
                        // on.
                        if (networkType != null) {
                            L.i("handleEvent",event,"networkType specified",networkType);
                            return gotoNetworkNow(networkType);
                        } else if (isWanted(ANTNetworkType.ANT_PLUS)) {
                            L.i("handleEvent",event,"networkType not specified - ant+ wanted");
                            return gotoNetworkNow(ANTNetworkType.ANT_PLUS);
                        } else if (isWanted(ANTNetworkType.SHIMANO)) {
                            L.i("handleEvent",event,"networkType not specified - shim wanted");
                            return gotoNetworkNow(ANTNetworkType.SHIMANO);
                        } else if (isWanted(ANTNetworkType.PIONEER)) {
                            L.i("handleEvent",event,"networkType not specified - ant public wanted");
                            return gotoNetworkNow(ANTNetworkType.PIONEER);
                        } else {
                            L.i("handleEvent",event,"networkType not specified - nothing wanted");
                            return setState(new State_Ready());
                        }
                    }
                    return true;
                case discoveredCp:
                    return unexpected(event);
                default:
                    Logger.assert_("Unhandled event " + event + "in state", this);
                    return false;
            }
        }
        
        @Override
        boolean polls() {
            return true;
        }

        @Override
        @NonNull
        public String toString() {
            return "Recovering";
        }
    }
    
    /**
     * Shared behaviour for a state that holds one open discovery channel. It counts the distinct
     * devices seen, decides when to rotate to another network, and tunes that network's proximity
     * level when it leaves.
     */
    private abstract class State_Discovering extends State {

        @NonNull
        final ANTChannelManagerDiscovery discoverer;
        /**
         * Ids of devices reported while this state was current. A new state object is made for
         * each visit, so the count covers only one visit.
         */
        @NonNull
        final Set<String> cps = new HashSet<>();

        State_Discovering(@NonNull ANTChannelManagerDiscovery discoverer) {
            this.discoverer = discoverer;
        }

        @NonNull
        abstract protected ANTNetworkType getNetworkType();
        abstract protected long getMaxTimeSec();

        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... args) {

            switch (event) {
                case state_entry:
                    return true;
                case state_exit:
                    L.i("handleEvent",event,"stopping channel");

                    // The channel has to be released before any other network's channel is opened;
                    // setState sends state_exit before the new state's entry.
                    discoverer.releaseAccess();

                    final int cpCount = cps.size();

                    // The proximity for the next visit to this network depends on this visit's
                    // count. For example, 3 distinct devices raise the sensitivity, while 12 lower
                    // it.
                    if (cpCount < 10) {
                        L.i("handleEvent",event,"cpCount",cpCount,"increaseSensitivity");
                        increaseSensitivity(getNetworkType());
                    } else {
                        L.i("handleEvent",event,"cpCount",cpCount,"decreaseSensitivity");
                        decreaseSensitivity(getNetworkType());
                    }

                    return true;
                case networks_changed:
                case poll:
                    // The time limit is 10 s for ANT+ and 4 s for Shimano and Pioneer, measured
                    // from the poller restart in setState. A networks_changed event is re-planned
                    // in the same way as a poll.
                    final boolean timeUp = mPoller.getPollCountSec() >= getMaxTimeSec();
                    final ANTNetworkType currType = getNetworkType();
                    final boolean currWanted = isWanted(currType);
                    
                    // This is null when no other network is wanted, even if the current one still
                    // is.
                    final ANTNetworkType nextType = getNextNetworkType(currType);
                    final boolean nextExists = nextType != null;

                    // Every transition goes through Recovering or Ready, never straight to another
                    // channel. For example, with ANT+ and Shimano wanted, the cycle is ANT+ for 10
                    // s, a 2 s rest, Shimano for 4 s, a 2 s rest, and then ANT+ again. If nothing
                    // is wanted, the state moves to Ready at once.
                    if (timeUp && nextExists && currWanted) {
                        // Wanted and time is up... go to next
                        gotoNetworkWithRest(nextType);
                    } else if (timeUp && nextExists && !currWanted) {
                        // Not wanted - and time is up, go to next
                        gotoNetworkWithRest(nextType);
                    } else if (timeUp && !nextExists && currWanted) {
                        // Wanted and time is up
                        gotoNetworkWithRest(currType);
                    } else if (timeUp && !nextExists && !currWanted) {
                        // Not wanted - and time is up
                        gotoReady();
                    } else if (!timeUp && nextExists && currWanted) {
                        // Wanted - keep going for now (will go next network when time is up)
                    } else if (!timeUp && nextExists && !currWanted) {
                        // Not wanted - so move onto next asap to recover
                        gotoNetworkWithRest(nextType);
                    } else if (!timeUp && !nextExists && currWanted) {
                        // Wanted - keep going for now (no other network to go to)
                    } else if (!timeUp && !nextExists && !currWanted) {
                        // Not wanted - so go back to Ready asap to recover
                        gotoReady();
                    } else {
                        Logger.assert_("Unexpected state combination", timeUp, currWanted, nextExists);
                    }
                    return true;
                case discoveredCp:
                    // args[0] is the cp.getId() posted by handleResult. Because the set ignores
                    // duplicates, repeated RSSI updates from one device count once.
                    cps.add((String) args[0]);
                    return true;
                default:
                    Logger.assert_("Unhandled event " + event + "in state", this);
                    return false;
            }
        }

        @Override
        boolean polls() {
            return true;
        }
    }

    private class State_AntPlus extends State_Discovering {

        State_AntPlus(@NonNull ANTChannelManagerDiscovery ant) {
            super(ant);
        }

        @Override
        @NonNull
        protected ANTNetworkType getNetworkType() {
            return ANTNetworkType.ANT_PLUS;
        }

        @Override
        protected long getMaxTimeSec() {
            // ANT+ gets a longer slot than the other two networks.
            return 10;
        }

        @Override
        @NonNull
        public String toString() {
            return "AntPlus";
        }
    }

    private class State_Shimano extends State_Discovering {

        State_Shimano(@NonNull ANTChannelManagerDiscovery ant) {
            super(ant);
        }

        @Override
        @NonNull
        protected ANTNetworkType getNetworkType() {
            return ANTNetworkType.SHIMANO;
        }

        @Override
        protected long getMaxTimeSec() {
            return 4;
        }
        
        @Override
        @NonNull
        public String toString() {
            return "Shimano";
        }
    }
    
    private class State_AntPioneer extends State_Discovering {

        State_AntPioneer(@NonNull ANTChannelManagerDiscovery ant) {
            super(ant);
        }

        @Override
        @NonNull
        protected ANTNetworkType getNetworkType() {
            return ANTNetworkType.PIONEER;
        }

        @Override
        protected long getMaxTimeSec() {
            return 4;
        }

        @NonNull
        @Override
        public String toString() {
            return "AntPioneer";
        }
    }
            
    /**
     * No ANT channel is active.
     */
    private class State_Ready extends State {

        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... args) {
            switch (event) {
                // Entering Ready empties the discovered map directly. Entries removed here do not
                // go through notifyDiscoveryResult, so no LOST callback is made for them.
                case state_entry:
                    L.i("handleEvent",event,"cleaning up");
                    synchronized (ML) {
                        ML.discoveredCps.clear();
                    }
                    return true;
                case state_exit:
                    return ignore(event);
                // A channel is chosen in the fixed order ANT+, Shimano, Pioneer, and opened
                // without a rest. If none is wanted, the state stays Ready.
                case networks_changed:
                    if (isWanted(ANTNetworkType.ANT_PLUS)) {
                        L.i("handleEvent",event,"ant+ wanted");
                        return gotoNetworkNow(ANTNetworkType.ANT_PLUS);
                    } else if (isWanted(ANTNetworkType.SHIMANO)) {
                        L.i("handleEvent",event,"shim wanted");
                        return gotoNetworkNow(ANTNetworkType.SHIMANO);
                    } else if (isWanted(ANTNetworkType.PIONEER)) {
                        L.i("handleEvent",event,"pioneer wanted");
                        return gotoNetworkNow(ANTNetworkType.PIONEER);
                    } else {
                        return ignore(event);
                    }
                // Ready stops the poller and has no channel, so these events arrive only if they
                // were queued before the transition.
                case poll:
                case discoveredCp:
                    return unexpected(event);
                default:
                    Logger.assert_("Unhandled event " + event + "in state", this);
                    return false;
            }
        }

        @Override
        boolean polls() {
            return false;
        }

        @NonNull
        @Override
        public String toString() {
            return "Ready";
        }
    }

    /**
     * One monitor guards everything inside it: the device map, the proximity levels and the
     * current state. setState takes it again while it is already held; Java monitors are
     * re-entrant, so this does not deadlock.
     */
    @NonNull
    private final MustLock ML = new MustLock();

    @NonNull
    private final Handler mCallbackHandler = new Handler("ANTDiscoveryManager2");

    /**
     * Each poll first expires old devices under the lock, then posts a poll event so the current
     * state can check its timers.
     */
    @NonNull
    private final Poller mPoller = new Poller(1000, "ANTDiscoveryManager2") {
        @Override
        protected void onPoll() {
            synchronized(ML) {
                for (Iterator<Map.Entry<String,ANTConnectionParams>> it = ML.discoveredCps.entrySet().iterator() ; it.hasNext() ; ) {
                    final Map.Entry<String,ANTConnectionParams> next = it.next();
                    final ANTConnectionParams cp = next.getValue();

                    // A device with no RSSI update for 25 s is removed and reported as LOST.
                    // Removal goes through the iterator so that the map can be changed while it is
                    // being walked.
                    if (cp.getRssiAgeMs() >= 25000L) {
                        L.w("onPoll lost", cp);
                        it.remove();
                        notifyDiscoveryResult(NotifyType.LOST, cp);
                    }
                }

                // Every tenth counted second, the remaining devices are logged.
                if (mPoller.getPollCountSec() % 10 == 0) {
                    for (ANTConnectionParams cp : ML.discoveredCps.values()) {
                        L.d("onPoll DISC", cp);
                    }
                }
            }

            // The count is passed as an argument, but the states read mPoller.getPollCountSec()
            // themselves.
            handleEvent(Event.poll, mPoller.getPollCountSec());
        }
    };

    /**
     * Receives reports from the discovery channels. Both callbacks are funnelled into
     * handleResult; a discovery report carries no RSSI.
     */
    @NonNull
    private final ANTChannelManagerDiscovery.Parent mANTDiscovererParent = new ANTChannelManagerDiscovery.Parent() {

        @Override
        public void onDeviceDiscovered(@NonNull ANTSensorType type, int deviceNumber, int transType, boolean disappeared) {
            // The disappeared flag is not used. Devices are dropped only through RSSI age in
            // onPoll or when Ready is entered.
            this.handleResult(type, deviceNumber, transType, null);
        }

        @Override
        public void onRssiUpdate(@NonNull ANTSensorType type, int deviceNumber, int transType, int fixedRssi) {
            this.handleResult(type, deviceNumber, transType, fixedRssi);
        }

        // Creates or updates the map entry for a device and reports the change. It then tells the
        // current state about the device so the visit's count includes it.
        void handleResult(@NonNull ANTSensorType type, int deviceNumber, int transType, @Nullable Integer fixedRssi) {
            // The map key is the sensor type key and the device number joined by a colon, so the
            // same device number under two sensor types gives two entries.
            final String cpName = createDeviceName(type, deviceNumber);

            synchronized(ML) {

                ANTConnectionParams cp = ML.discoveredCps.get(cpName);

                // For a known device, a report without RSSI changes nothing. One with RSSI
                // notifies only when setRssi reports that the value changed.
                if (cp != null) {
                    if (fixedRssi != null) {
                        if (cp.setRssi(ANTServiceBinder.fixRssi(fixedRssi))) {
                            // RSSI actually changed
                            notifyDiscoveryResult(NotifyType.RSSI_CHANGED, cp);
                        }
                    }
                } else {
                    cp = new ANTConnectionParams(type, deviceNumber, transType);
                    if (fixedRssi != null) {
                        cp.setRssi(ANTServiceBinder.fixRssi(fixedRssi));
                    }
                    L.i("handleResult new", cp);
                    ML.discoveredCps.put(cpName, cp);

                    notifyDiscoveryResult(NotifyType.DISCOVERED, cp);
                }

                // This is posted for new and already-known devices alike; duplicates are absorbed
                // by the state's set.
                handleEvent(Event.discoveredCp, cp.getId());
            }
        }
    };
    
    //
    // ANTDiscoveryManager
    //
    
    ANTDiscoveryManager2(@NonNull Context context) {
        mContext = context;

        // The thread has to run before any event can be handled or a channel handler can be
        // obtained.
        mThread.start();
    }

    /**
     * Adds a snapshot of the current devices to the caller's set under the lock, so the caller can
     * iterate it without holding ML.
     */
    void getDiscoveredConnectionParams(@NonNull Set<ConnectionParams> allDiscoveredSet) {
        synchronized (ML) {
            allDiscoveredSet.addAll(ML.discoveredCps.values());
        }
    }

    /**
     * Reflects only the wanted set, not the current state. It is true even while resting or after
     * a failed access request.
     */
    boolean isDiscovering() {
        return !mNetworkTypes.isEmpty();
    }

    //
    // Limited network detection
    //
    
    boolean isWanted(@NonNull ANTNetworkType networkType) {
        return mNetworkTypes.contains(networkType);
    }
    
    /**
     * Called whenever HardwareConnector needs to decide what ANT Network Types to use.
     * <p>
     * Changed discovery NetworkType list is remembered.
     * <p>
     * Changes state to reflect the new state of networkTypes.
     *
     * @param hardwareConnectorState HARDWARE_READY - networks are used for discovery;
     *                               HARDWARE_NOT_SUPPORTED / HARDWARE_NOT_ENABLED - networks are reported as such.
     * @param networkTypes discovery NetworkTypes requested
     * @param discResMap receives the DiscoveryResultCode for each ANT network type
     */
    void refreshDiscoveryState(@NonNull HardwareConnectorEnums.HardwareConnectorState hardwareConnectorState, @NonNull Set<HardwareConnectorTypes.NetworkType> networkTypes, @NonNull Map<HardwareConnectorTypes.NetworkType, DiscoveryResult.DiscoveryResultCode> discResMap) {

        // The wanted set is rebuilt from scratch, so a network missing from networkTypes stops
        // being wanted.
        mNetworkTypes.clear();

        for (HardwareConnectorTypes.NetworkType networkType : networkTypes) {
            // Network types with no ANT equivalent are skipped and get no entry in discResMap.
            ANTNetworkType antNetworkType = ANTNetworkType.fromNetworkType(networkType);
            if (antNetworkType == null) {
                continue;
            }
            
            // Only HARDWARE_READY makes a network wanted. For example, READY with one ANT network
            // and one non-ANT network puts one SUCCESS in discResMap and leaves one wanted
            // network. Any other hardware state adds nothing.
            switch (hardwareConnectorState) {

                case HARDWARE_READY:
                    mNetworkTypes.add(antNetworkType);
                    discResMap.put(networkType, DiscoveryResult.DiscoveryResultCode.SUCCESS);
                    break;
                case HARDWARE_NOT_SUPPORTED:
                    discResMap.put(networkType, DiscoveryResult.DiscoveryResultCode.HARDWARE_NOT_SUPPORTED);
                    break;
                case HARDWARE_NOT_ENABLED:
                    discResMap.put(networkType, DiscoveryResult.DiscoveryResultCode.HARDWARE_NOT_ENABLED);
                    break;
                default:
                    break;
            }
        }

        final String networkTypesStr = toString(mNetworkTypes);
        
        L.i("refreshDiscoveryState", hardwareConnectorState, networkTypesStr);
        
        // The event is only queued, so the state reacts later on mThread.
        handleEvent(Event.networks_changed);
    }

    void shutdown() {

        L.i("shutdown");
        mNetworkTypes.clear();
        
        // With nothing wanted, every state ends in Ready: a discovering state releases its
        // channel, and Recovering goes there directly.
        handleEvent(Event.networks_changed);

        // Stopping the thread later gives the queued networks_changed event, and the channel
        // release it causes, time to run first.
        mThread.postDelayed(new Runnable() {
            @Override
            public void run() {
                mThread.stop();
            }
        }, 3000);
    }

    //
    // Sub-class
    //

    private class MustLock {
        /**
         * Keyed by createDeviceName. Filled by handleResult, pruned by onPoll, and cleared when
         * Ready is entered.
         */
        @NonNull
        final Map<String, ANTConnectionParams>       discoveredCps = new HashMap<>();

        /**
         * Per-network proximity level passed when a channel is built. Each level starts at 0 and
         * is changed by increaseSensitivity and decreaseSensitivity after each visit.
         */
        @NonNull
        final Map<ANTNetworkType, Integer>           proximities = new EnumMap<>(ANTNetworkType.class);

        /**
         * The state starts as Ready without setState, so no state_entry is sent for it and the
         * poller is never started here.
         */
        @NonNull
        State state = new State_Ready();

        MustLock() {
            proximities.put(ANTNetworkType.ANT_PLUS, 0);
            proximities.put(ANTNetworkType.SHIMANO, 0);
            proximities.put(ANTNetworkType.PIONEER, 0);
        }
    }

    //
    // PRIVATE
    //

    private void decreaseSensitivity(@NonNull ANTNetworkType networkType) {
        synchronized (ML) {
            final Integer currLevel = ML.proximities.get(networkType);

            final int newLevel;
            // A level of 0 jumps to 10, and from there it steps down by 3 with a floor of 1. For
            // example, 0 goes to 10, 7, 4 and 1, then stays at 1.
            if (currLevel == null || currLevel == 0) {
                newLevel = 10;
            } else if (currLevel == 1) {
                newLevel = 1;
            } else {
                newLevel = Math.max(currLevel - 3, 1);
            }

            ML.proximities.put(networkType, newLevel);

            L.i("decreaseSensitivity", currLevel, "to", newLevel);
        }
    }

    /**
     * Rotates in the order ANT+, Shimano, Pioneer and back to ANT+, skipping unwanted networks.
     * For example, from Shimano with only ANT+ wanted it returns ANT_PLUS. It returns null when no
     * other network is wanted.
     */
    @Nullable
    private ANTNetworkType getNextNetworkType(@NonNull ANTNetworkType networkType) {
        switch (networkType) {
            case ANT_PLUS:
                if (isWanted(ANTNetworkType.SHIMANO)) {
                    return ANTNetworkType.SHIMANO;
                } else if (isWanted(ANTNetworkType.PIONEER)) {
                    return ANTNetworkType.PIONEER;
                }
                break;
            case SHIMANO:
                if (isWanted(ANTNetworkType.PIONEER)) {
                    return ANTNetworkType.PIONEER;
                } else if (isWanted(ANTNetworkType.ANT_PLUS)) {
                    return ANTNetworkType.ANT_PLUS;
                }
                break;
            case PIONEER:
                if (isWanted(ANTNetworkType.ANT_PLUS)) {
                    return ANTNetworkType.ANT_PLUS;
                } else if (isWanted(ANTNetworkType.SHIMANO)) {
                    return ANTNetworkType.SHIMANO;
                }
                break;
        }

        return null;
    }
    
    /**
     * Reads the level under the lock; a missing entry counts as 0.
     */
    private int getProximity(@NonNull ANTNetworkType networkType) {
        int proximity;

        synchronized (ML) {
            Integer currProximity = ML.proximities.get(networkType);
            proximity = currProximity == null ? 0 : currProximity;
        }

        return proximity;
    }
    
    /**
     * Every event is queued onto mThread, so states handle events one at a time. An event goes to
     * whichever state is current when it runs, which may not be the state current when it was
     * posted.
     */
    private void handleEvent(@NonNull final Event event, @NonNull final Object... args) {
        mThread.post(new Runnable() {
            @Override
            public void run() {
                final State state;
                synchronized (ML) {
                    state = ML.state;
                }
                // The handler runs outside the lock. Any transition it makes takes ML again inside
                // setState.
                state.handleEvent(event, args);
            }
        });
    }

    /**
     * A level of 0 or 10 goes to 0; otherwise the level steps up by 3, capped at 10. For example,
     * 1 goes to 4, 7 and 10, and then wraps to 0.
     */
    private void increaseSensitivity(@NonNull ANTNetworkType networkType) {
        synchronized (ML) {
            final Integer currLevel = ML.proximities.get(networkType);

            final int newLevel;
            if (currLevel == null || currLevel == 0 || currLevel == 10) {
                newLevel = 0;
            } else {
                newLevel = Math.min(currLevel + 3, 10);
            }

            ML.proximities.put(networkType, newLevel);

            L.i("increaseSensitivity", currLevel, "to", newLevel);
        }
    }

    /**
     * Called while ML is held. Posting to mCallbackHandler makes the subclass callbacks run later,
     * on that handler, outside the lock.
     */
    private void notifyDiscoveryResult(@NonNull final NotifyType notifyType, @NonNull final ANTConnectionParams cp) {
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {

                switch (notifyType) {
                    case DISCOVERED:
                        onDeviceDiscovered(cp);
                        break;
                    case RSSI_CHANGED:
                        // The RSSI is read when the callback runs, so it can be newer than the
                        // value that triggered the notification.
                        onDiscoveredDeviceRssiChanged(cp, cp.getRssi());
                        break;
                    case LOST:
                        onDiscoveredDeviceLost(cp);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    // Override callbacks
    protected abstract void onDeviceDiscovered(@NonNull ConnectionParams cp);
    protected abstract void onDiscoveredDeviceRssiChanged(@NonNull ConnectionParams cp, int rssi);
    protected abstract void onDiscoveredDeviceLost(@NonNull ConnectionParams cp);

    /**
     * Runs the old state's exit and the new state's entry at once, under the lock, rather than
     * queuing them. The old channel is therefore released before the new state's entry runs.
     */
    private boolean setState(@NonNull State newState) {
        synchronized (ML) {

            ML.state.handleEvent(Event.state_exit);

            L.i("setState", ML.state, "to", newState);

            ML.state = newState;
            L.setPrefix(newState.toString());

            // Recovering and discovering states need poll events for their timers, and restarting
            // gives them a fresh count. Stopping the poller in Ready also stops the RSSI-age
            // expiry.
            if (newState.polls()) {
                mPoller.restart();
            } else {
                mPoller.stop();
            }

            ML.state.handleEvent(Event.state_entry);

            return true;
        }
    }


    //
    // PRIVATE STATIC
    //

    @NonNull
    private static String createDeviceName(@NonNull ANTSensorType type, int deviceNumber) {
        // Builds the device key from the sensor type key, a colon and the device number.
        return type.getKey() + ":" + deviceNumber;
    }

    /**
     * Formats the set for logging, for example "[ANT_PLUS SHIMANO]", or "[]" when it is empty.
     */
    @NonNull
    private static String toString(@NonNull CopyOnWriteArraySet<ANTNetworkType> results) {
        String str = "[";
        for (ANTNetworkType result : results) {
            str += result + " ";
        }
        // trim removes the space left after the last element.
        return str.trim() + "]";
    }

}
