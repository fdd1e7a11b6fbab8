/*
 * Keeps this device's display configuration in memory and edits it: the pages, and the data fields
 * on each page. The configuration is loaded lazily from BCfgManager and edited when a sensor is
 * paired or unpaired, a KICKR appears or disappears, segments are toggled, or a debug broadcast
 * arrives. Every edit ends in commit, which saves through BACfgManager tagged with INTENT_TAG, and
 * usually a local Listener broadcast. Companion-side pairing is two-step: prepareDisplayCfgEdit
 * fills a pending copy, and applyDisplayCfgEdit makes it live. Static helpers choose insertion
 * slots from the fields already on each page, and all listeners are started in onStart and stopped
 * in onStop.
 */
package com.ralrevio.bolt.service.displaycfg;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralrevio.bolt.BApplication;
import com.ralrevio.bolt.R;
import com.ralrevio.bolt.service.sys.BACfgManager;
import com.ralrevio.boltcommon.cfg.BCfgManager;
import com.ralrevio.common.intents.GlobalIntentListener;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;
import com.ralrevio.connector.conn.connections.params.ConnectionParamsSet;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.crux.display.CruxDisplayCfg;
import com.ralrevio.crux.display.CruxDisplayPage;
import com.ralrevio.crux.display.CruxDisplayPageType;
import com.ralrevio.crux.product_specific.bolt.CruxBoltType;
import com.ralrevio.crux.track.CruxDefnCategory;
import com.ralrevio.crux.track.CruxDefnType;
import com.ralrevio.support.intents.LocalIntentListener;
import com.ralrevio.support.kickr.StdKickrManager;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;
import com.ralrevio.support.stdsensors.StdSensor;
import com.ralrevio.support.stdsensors.StdSensorManager;
import com.ralrevio.support.stdsensors.StdSensorProfileManager;
import com.ralrevio.support.stdsensors.StdSensorQuery;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

/**
 * Two configurations are held: mDisplayCfg is the live one, and mPendingDisplayCfg exists only
 * between prepareDisplayCfgEdit and applyDisplayCfgEdit. The anonymous listeners below feed events
 * into the private refresh and edit methods, which all go through getCruxDisplayCfg and commit.
 */
public class BADisplayCfgManager extends StdManager {
    private static final String TAG = "BADisplayCfgManager";

    @SuppressLint("StaticFieldLeak")
    private static BADisplayCfgManager sInstance;

    @NonNull
    public static synchronized BADisplayCfgManager get() {
        if (sInstance == null)
            sInstance = StdApp.getManager(BADisplayCfgManager.class);
        return sInstance;
    }

    /**
     * Receives this manager's local broadcasts. Subclasses override onDisplayCfgChanged to hear
     * every change, and onDisplayCfgChangedByBxCA to also learn whether a change came through the
     * config manager and whether it was a reset.
     */
    public static class Listener extends LocalIntentListener {
        private static final String PREFIX = "BADisplayCfgManager.";

        /** The display cfg has been modified */
        private static final String CHANGED_BY_ELEMNT = PREFIX + "CHANGED_BY_ELEMNT";

        private static void notifyDisplayCfgChangedByElemnt(@NonNull Context ctx) {
            Listener.notifyMessage(ctx, CHANGED_BY_ELEMNT);
        }

        /** The display cfg has been modified */
        private static final String CHANGED_BY_BXCA = PREFIX + "CHANGED_BY_BXCA";

        /** @param reset true if the display cfg was reset */
        private static void notifyDisplayCfgChangedByBxCA(@NonNull Context ctx, boolean reset) {
            // The reset flag rides in the intent as a single boolean extra, which onReceive reads
            // back as element 0 of extractBooleans.
            sendLocalBroadcast(ctx, createBooleanIntent(CHANGED_BY_BXCA, reset));
        }

        @Override
        protected final void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(CHANGED_BY_ELEMNT);
            filter.addAction(CHANGED_BY_BXCA);
        }

        @Override
        protected final void onReceive(@NonNull String action, @NonNull Intent intent) {
            if (action.equals(CHANGED_BY_ELEMNT)) {
                onDisplayCfgChanged();
            } else if (action.equals(CHANGED_BY_BXCA)) {
                boolean reset = extractBooleans(intent)[0];
                onDisplayCfgChangedByBxCA(reset);
                // The general callback runs after the specific one, so a subclass that only
                // overrides onDisplayCfgChanged still hears config-manager changes and resets.
                onDisplayCfgChanged();
            }
        }

        /**
         * @param reset true if the display cfg was reset
         */
        protected void onDisplayCfgChangedByBxCA(boolean reset) {
        }

        protected void onDisplayCfgChanged() {
        }
    }

    @NonNull
    private static final Logger L = new Logger(TAG);

    @NonNull
    private static final String INTENT_TAG = TAG;

    @NonNull
    private final GlobalIntentListener mTestReceiver = new GlobalIntentListener() {

        private static final String PREFIX = "com.ralrevio.bolt.service.displaycfg." + TAG + ".";

        private static final String ADD_PAGE = PREFIX + "ADD_PAGE";
        private static final String DEL_LAST_PAGE = PREFIX + "DEL_LAST_PAGE";

        private static final String RESET = PREFIX + "RESET";

        private static final String SET_PEDAL_MONITOR_GRAPH_TYPE = PREFIX + "SET_PEDAL_MONITOR_GRAPH_TYPE";

        @Override
        protected void onReceive(@NonNull String action, @NonNull Intent intent) {
            Log.w(TAG, "onReceive", action);


            switch (action) {
                case ADD_PAGE: {
                    CruxDisplayCfg displayCfg = getCruxDisplayCfg();
                    CruxDisplayPage displayPage = displayCfg.addDefaultPage(CruxDisplayPageType.ZOOM, BApplication.BOLT_TYPE);
                    // The extra is a space-separated list, and each token is either a numeric code
                    // or an enum constant name. For example, "12 HEARTRATE" goes through
                    // fromCode(12) and then valueOf("HEARTRATE").
                    String defns = intent.getStringExtra("defns");
                    if (defns == null) {
                        Log.e(TAG, "onReceive no defns");
                        return;
                    }
                    for (String defn : defns.split(" ")) {
                        try {
                            CruxDefnType defnType;
                            if (TextUtils.isDigitsOnly(defn)) {
                                // A token of digits too long for an int makes parseInt throw
                                // NumberFormatException. That is a subclass of
                                // IllegalArgumentException, so the catch below logs it and moves
                                // on to the next token.
                                defnType = CruxDefnType.fromCode(Integer.parseInt(defn));
                            } else {
                                defnType = CruxDefnType.valueOf(defn);
                            }

                            // A null from the lookup is logged and skipped, so one bad token does
                            // not stop the other fields from being added.
                            if (defnType == null) {
                                Log.e(TAG, "onReceive invalid defn", defn);
                            } else {
                                displayPage.addDefn(defnType);
                            }
                        } catch (IllegalArgumentException e) {
                            Log.e(TAG, "onReceive IllegalArgumentException", e);
                        }
                    }

                    commit();
                    Listener.notifyDisplayCfgChangedByElemnt(BADisplayCfgManager.this.getContext());
                    break;
                }

                case DEL_LAST_PAGE: {
                    CruxDisplayCfg displayCfg = getCruxDisplayCfg();
                    // With no pages lastNum is -1, and the guard keeps removePage from being
                    // called with a negative index.
                    int lastNum = displayCfg.getPageCount() - 1;
                    if (lastNum >= 0) {
                        displayCfg.removePage(lastNum);
                        commit();
                        Listener.notifyDisplayCfgChangedByElemnt(BADisplayCfgManager.this.getContext());
                    } else {
                        Log.w(TAG, "onReceive no pages left");
                    }
                    break;
                }

                case RESET: {
                    // resetDisplayCfg commits and broadcasts by itself, with reset=true.
                    resetDisplayCfg();
                    break;
                }

                case SET_PEDAL_MONITOR_GRAPH_TYPE: {
                    // When the broadcast carries no graphType extra, 1 is used.
                    final int graphType = intent.getIntExtra("graphType", 1);
                    CruxDisplayPage pedalMonitorPage = getCruxDisplayCfg().getPage(CruxDisplayPageType.ELEMNT_PEDAL_MONITOR);
                    // If the config has no pedal monitor page, the action does nothing and sends
                    // no broadcast.
                    if (pedalMonitorPage != null) {
                        pedalMonitorPage.setCruxPedalMonitorGraphType(graphType);
                        commit();
                        Listener.notifyDisplayCfgChangedByElemnt(BADisplayCfgManager.this.getContext());
                    }
                    break;
                }
            }
        }

        @Override
        protected void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(ADD_PAGE);
            filter.addAction(DEL_LAST_PAGE);
            filter.addAction(RESET);
            filter.addAction(SET_PEDAL_MONITOR_GRAPH_TYPE);
        }
    };

    // =============================================================================================

    @NonNull
    private final StdKickrManager.Listener mBKickrManagerListener = new StdKickrManager.Listener() {

        @Override
        protected void onKickrPresenceChanged(boolean present) {
            // Delegates to the outer method, which adds POWER_KICKR to pages or strips it from
            // them.
            BADisplayCfgManager.this.onKickrPresenceChanged(present);
        }
    };

    @NonNull
    private final StdSensor.Listener mStdSensorListener = new StdSensor.Listener() {
        @Override
        protected void onCapabilityDetected(int sensorId, @NonNull Capability.CapabilityType type) {
            // Only the PioneerPedalMonitor capability affects this manager: detecting it can
            // change whether the pedal monitor page is included.
            switch (type) {
                case PioneerPedalMonitor:
                    Log.v(TAG, "<< StdSensor onCapabilityDetected", sensorId, type);
                    refreshPageIncludedPedalMonitor();
                    break;

                default:
                    break;
            }
        }
    };

    @NonNull
    private final BCfgManager.Listener mBCfgManagerListener = new BCfgManager.Listener() {
        @Override
        protected void onBoltCfgChanged(@Nullable String boltId, int profileId, @NonNull BoltCfg.BBoltCfg cfg,
                String intentTag) {
            switch (cfg) {
                case DISPLAY_CFG:
                    Log.v(TAG, "<< BCfgManager onBoltCfgChanged", boltId, profileId, cfg);
                    // commit tags its own saves with INTENT_TAG, so a change this manager wrote
                    // itself is recognised here. Skipping it avoids dropping the in-memory config
                    // and broadcasting again.
                    if (INTENT_TAG.equals(intentTag)) {
                        Log.v(TAG, "onBoltCfgChanged from me, ignore");
                    } else {
                        int selectedProfileId = BACfgManager.get().getAppProfileId(null);
                        // Changes written for a profile other than the app's selected one do not
                        // touch the loaded config.
                        if (profileId != selectedProfileId) {
                            Log.v(TAG, "onBoltCfgChanged not from selected profile, ignore");
                        } else {
                            // Clearing the cache makes the next getCruxDisplayCfg reload from
                            // BCfgManager. The broadcast tells listeners to re-read it, with
                            // reset=false.
                            mDisplayCfg = null;
                            Listener.notifyDisplayCfgChangedByBxCA(BADisplayCfgManager.this.getContext(), false);
                        }
                    }
                    break;

                case PROFILE_ID:
                    Log.v(TAG, "<< BCfgManager onBoltCfgChanged", boltId, profileId, cfg);
                    // A profile switch always drops the cache, whatever tag came with it, because
                    // the config to show belongs to a different profile.
                    mDisplayCfg = null;
                    Listener.notifyDisplayCfgChangedByBxCA(BADisplayCfgManager.this.getContext(), false);
                    break;

                case SEGMENTS_ENABLED:
                    Log.v(TAG, "<< BCfgManager onBoltCfgChanged", boltId, profileId, cfg);
                    refreshPageIncludedSegments();
                    break;

                default:
                    break;
            }
        }
    };

    @NonNull
    private final StdSensorProfileManager.Listener mStdSensorProfileManagerListener = new StdSensorProfileManager.Listener() {
        @Override
        protected void onSensorPaired(int sensorId, @Nullable String source) {
            Log.v(TAG, "<< StdSensorProfileManager onSensorPaired", sensorId, source);

            // Runs for every pairing, whatever its source, because any paired PIONEER_PM sensor
            // decides whether the pedal monitor page is included.
            refreshPageIncludedPedalMonitor();

            boolean fromCompanion = source != null && source.equals("from_companion");
            // Only pairings tagged "from_companion" change data fields; any other source stops
            // after the page refresh.
            if (!fromCompanion)
                return;

            StdSensor sensor = StdSensorManager.get().getSensor(sensorId);
            if (sensor == null) {
                Log.e(TAG, "onSensorPaired no sensor", sensorId);
                return;
            }

            String confirmMsg = prepareDisplayCfgEdit(sensor);
            // The confirmation text is not shown here: a non-null message means a pending edit
            // exists, and it is applied at once. When prepareDisplayCfgEdit returns null it has
            // either applied the edit itself or found nothing to change.
            if (confirmMsg != null) {
                applyDisplayCfgEdit();
            }
        }

        @Override
        protected void onSensorUnpaired(int sensorId, @Nullable String source) {
            Log.v(TAG, "<< StdSensorProfileManager onSensorUnpaired", sensorId);

            // Unpairing only re-evaluates the pedal monitor page; data fields for the sensor are
            // left in place.
            refreshPageIncludedPedalMonitor();
        }
    };

    public BADisplayCfgManager(@NonNull Context ctx) {
        super(ctx);
    }

    // =============================================================================================

    /**
     * If {@link #prepareDisplayCfgEdit} has previously prepared a pending {@link #mPendingDisplayCfg} then commit it
     */
    public void applyDisplayCfgEdit() {

        // There is no pending config when prepareDisplayCfgEdit found nothing to change, or when
        // that edit was already applied.
        if (mPendingDisplayCfg == null) {
            Log.e(TAG, "applyDisplayCfgEdit no pending config found");
            return;
        }

        Log.i(TAG, "applyDisplayCfgEdit");
        // The pending config becomes live and is then cleared, so a second call only logs and
        // returns.
        mDisplayCfg = mPendingDisplayCfg;
        mPendingDisplayCfg = null;
        mDisplayCfg.log("applyDisplayCfgEdit", L);
        commit();
        Listener.notifyDisplayCfgChangedByElemnt(getContext());
    }

    /**
     * Display config, loaded on first use
     *
     * @return CruxDisplayCfg
     */
    @NonNull
    public CruxDisplayCfg getCruxDisplayCfg() {
        // Loaded once and cached until a config-changed callback sets mDisplayCfg back to null.
        if (mDisplayCfg == null)
            mDisplayCfg = BCfgManager.get().getCruxDisplayCfg(null, null, BApplication.BOLT_TYPE);
        return mDisplayCfg;
    }

    @Override
    public void onAllStarted() {
        Log.i(TAG, "onAllStarted");
        // The page-inclusion checks run here, after every manager has started, because they read
        // state from BACfgManager and StdSensorManager.
        refreshPageIncludedSegments();
        refreshPageIncludedPedalMonitor();
    }

    /**
     * If the sensor has the relevant capabilities and the fields have not already been added.
     * <p>
     * It will create a pending {@link #mPendingDisplayCfg} and return a message to be show to the user.
     * <p>
     * {@link #applyDisplayCfgEdit()} will commit the pending {@link #mPendingDisplayCfg} if needed.
     *
     * @return confirmMsg or null if no confirmation needed
     */
    @Nullable
    public String prepareDisplayCfgEdit(@NonNull StdSensor sensor) {
        // Edits go into a copy so the live config stays untouched until it is applied.
        // setPageIncluded keeps this copy in step with page-inclusion changes made while it waits.
        mPendingDisplayCfg = getCruxDisplayCfg().copy();
        if (mPendingDisplayCfg == null) {
            Logger.assert_("copy failed");
            return null;
        }

        Set<CruxDefnType> addedDefns = addSensorToDisplayCfg(getContext(), sensor, mPendingDisplayCfg);
        Log.i(TAG, "prepareDisplayCfgEdit addSensorToDisplayCfg", ToString.collection(addedDefns));

        // A null result means no page changed, so the copy is dropped and no confirmation is
        // needed.
        if (addedDefns == null) {
            Log.i(TAG, "prepareDisplayCfgEdit no change to config after sensor was added");
            mPendingDisplayCfg = null;
            return null;
        }

        Set<CruxDefnCategory> addedDefnCats = CruxDefnCategory.fromDefnArray(addedDefns);
        // The added types map to no known category, so no message can be built. The edit is
        // applied directly instead.
        if (addedDefnCats.size() <= 0) {
            Log.e(TAG, "prepareDisplayCfgEdit addedDefns, but no addedDefnCats", ToString.collection(addedDefns));
            applyDisplayCfgEdit();
            return null;
        }

        // Returns null only when none of the six categories that the message covers is in the set.
        String confirmMsg = createConfirmAddMsg(getContext(), addedDefnCats);
        if (confirmMsg == null) {
            Log.e(TAG, "prepareDisplayCfgEdit addedDefnCats, but no confirm message", ToString.collection(addedDefnCats));
            applyDisplayCfgEdit();
            return null;
        }
        Log.i(TAG, "prepareDisplayCfgEdit waiting for confirmation", confirmMsg);

        return confirmMsg;
    }

    /**
     * Removes fields by category from the WORKOUT, LAP, CLIMB and KICKR pages of the live config.
     * It saves only if at least one field went. For a heart rate or power source it may also reset
     * the LED mode.
     */
    public void removeSensorFromDisplayCfg(boolean hasHeartrate, boolean hasCadence, boolean hasPower, boolean hasMuscleOxygen,
                                           boolean hasGearSelection, boolean hasTyrePressure) {
        Log.i(TAG, "removeSensorFromDisplayCfg heartrate=" + hasHeartrate
                + " cadence=" + hasCadence + " power=" + hasPower + " muscleOxygen=" + hasMuscleOxygen + " gearSelection=" +
                hasGearSelection);

        CruxDisplayCfg displayCfg = getCruxDisplayCfg();

        Collection<CruxDisplayPage> displayPages = displayCfg.getDisplayPagesWithType(CruxDisplayPageType.WORKOUT,
                CruxDisplayPageType.LAP, CruxDisplayPageType.CLIMB, CruxDisplayPageType.KICKR);


        int removalCount = 0;
        BACfgManager cfgManager = BACfgManager.get();
        // The LED mode is read once, before any change. A heart rate source moves modes 3 and 6 to
        // 1, and a power source moves modes 2 and 5 to 1. When both flags are set, the second test
        // still compares against the value read here.
        int ledMode = cfgManager.getLedMode();

        if (hasHeartrate) {
            for (CruxDisplayPage displayPage : displayPages) {
                removalCount += displayPage.removeAll(CruxDefnCategory.HEART);
            }
            if (ledMode == 3 || ledMode == 6) {
                cfgManager.setLedMode(1);
            }
        }


        if (hasCadence) {
            for (CruxDisplayPage displayPage : displayPages) {
                removalCount += displayPage.removeAll(CruxDefnCategory.CADENCE);
            }
        }

        if (hasPower) {
            for (CruxDisplayPage displayPage : displayPages) {
                if (displayPage.getPageType().isKickr()) // KICKR pages keep their power fields
                    continue;
                removalCount += displayPage.removeAll(CruxDefnCategory.POWER);
            }
            if (ledMode == 2 || ledMode == 5) {
                cfgManager.setLedMode(1);
            }
        }

        if (hasMuscleOxygen) {
            for (CruxDisplayPage displayPage : displayPages) {
                removalCount += displayPage.removeAll(CruxDefnCategory.MUSCLE_OXYGEN);
            }
        }

        if (hasGearSelection) {
            for (CruxDisplayPage displayPage : displayPages) {
                removalCount += displayPage.removeAll(CruxDefnCategory.GEAR_SELECTION);
            }
        }

        if (hasTyrePressure) {
            for (CruxDisplayPage displayPage : displayPages) {
                removalCount += displayPage.removeAll(CruxDefnCategory.TYRE_PRESSURE);
            }
        }

        // LED mode changes are saved through BACfgManager on their own. The display config is
        // committed and broadcast only when removeAll reported at least one field removed.
        if (removalCount > 0) {
            Log.i(TAG, "removeSensorFromDisplayCfg", removalCount, "fields removed");
            commit();
            Listener.notifyDisplayCfgChangedByElemnt(getContext());
        }
    }

    public void resetDisplayCfg() {
        Log.i(TAG, "resetDisplayCfg");

        // The default config already honours the segments setting and pedal monitor pairing.
        // Fields for each sensor paired to the default profile are then added straight into the
        // live config, not a pending copy, so no confirmation is asked.
        mDisplayCfg = CruxDisplayCfg.getDefault(BACfgManager.get().isSegmentsEnabledRaw(), isPedalMonitorPaired(), BApplication.BOLT_TYPE);

        StdSensorManager sensorManager = StdSensorManager.get();
        StdSensorProfileManager sensorProfileManager = StdSensorProfileManager.get();
        for (StdSensor sensor : sensorManager.getSensors()) {
            if (sensorProfileManager.isPaired(sensor, StdSensorProfileManager.DEFAULT_PROFILE)) {
                // The returned set is ignored, because a reset never asks for confirmation.
                addSensorToDisplayCfg(getContext(), sensor, mDisplayCfg);
            }
        }

        // This will add any KICKR fields if needed
        onKickrPresenceChanged(StdKickrManager.get().isKickrPresent());

        // onKickrPresenceChanged may already have committed. This commit saves the rebuilt config
        // even when the KICKR step changed nothing.
        commit();
        Listener.notifyDisplayCfgChangedByBxCA(getContext(), true);
    }

    // =============================================================================================

    @Nullable
    private CruxDisplayCfg mDisplayCfg;

    @Nullable
    private CruxDisplayCfg mPendingDisplayCfg;

    @Override
    protected void onStart() {
        Log.i(TAG, "onStart");
        Context ctx = getContext();

        mBKickrManagerListener.start(ctx);
        mBCfgManagerListener.start(ctx);
        mStdSensorProfileManagerListener.start(ctx);
        mStdSensorListener.start(ctx);
        mTestReceiver.start(ctx);

        // Starts by assuming no KICKR, which strips any POWER_KICKR field left in the saved
        // config. The KICKR listener adds it back if presence is reported.
        onKickrPresenceChanged(false);
    }

    @Override
    protected void onStop() {
        Log.i(TAG, "onStop");

        mBKickrManagerListener.stop();
        mBCfgManagerListener.stop();
        mStdSensorProfileManagerListener.stop();
        mStdSensorListener.stop();
        mTestReceiver.stop();
    }

    // =============================================================================================

    private void commit() {
        // Happens only when nothing has been loaded or applied since the cache was last cleared.
        if (mDisplayCfg == null) {
            Log.e(TAG, "commit no displayCfg");
        } else {
            Log.i(TAG, "commit");
            // The INTENT_TAG passed here is what lets mBCfgManagerListener spot this save when it
            // echoes back.
            BACfgManager.get().setCruxDisplayCfg(mDisplayCfg, INTENT_TAG);
        }
    }


    @Nullable
    private String createConfirmAddMsg(@NonNull Context context, @NonNull Set<CruxDefnCategory> addedDefnCats) {
        // Builds the confirmation from the three add-format resources. Returns null only for a set
        // that has none of the six categories, such as one holding only DURATION_ACTIVE.
        boolean hasHeartrate = addedDefnCats.contains(CruxDefnCategory.HEART);
        boolean hasCadence = addedDefnCats.contains(CruxDefnCategory.CADENCE);
        boolean hasPower = addedDefnCats.contains(CruxDefnCategory.POWER);
        boolean hasMuscleOxygen = addedDefnCats.contains(CruxDefnCategory.MUSCLE_OXYGEN);
        boolean hasGearSelection = addedDefnCats.contains(CruxDefnCategory.GEAR_SELECTION);
        boolean hasTyrePressure = addedDefnCats.contains(CruxDefnCategory.TYRE_PRESSURE);

        if (hasHeartrate || hasCadence || hasPower || hasMuscleOxygen || hasGearSelection || hasTyrePressure) {

            return createConfirmAddRemoveString(context, hasHeartrate, hasCadence, hasPower, hasMuscleOxygen, hasGearSelection, hasTyrePressure,
                    context.getString(R.string.ba_notif_add_fmt1), context.getString(R.string.ba_notif_add_fmt2),
                    context.getString(R.string.ba_notif_add_fmt3));

        } else {
            Log.e(TAG, "createConfirmAddMsg unexpected contents", ToString.collection(addedDefnCats));
            return null;
        }
    }

    private static boolean addDefn(@NonNull CruxDisplayPage displayPage, @NonNull CruxDefnType defn, int index,
                                   @NonNull Set<CruxDefnType> addedDefns) {
        // Records the type only when page.addDefn reports a change, so addedDefns holds exactly
        // the types that this helper inserted.
        if (displayPage.addDefn(defn, index)) {
            addedDefns.add(defn);
            return true;
        } else {
            return false;
        }
    }

    // =============================================================================================

    @NonNull
    private static final StdSensorQuery PAIRED_PEDAL_MONITOR = new StdSensorQuery()
            .onlyPairedToDefaultProfile()
            .only(ProductType.PIONEER_PM);

    private boolean isPedalMonitorPaired() {
        return StdSensorManager.get().getSensors(PAIRED_PEDAL_MONITOR).isNotEmpty();
    }

    /**
     * Covers the WORKOUT, LAP, CLIMB and MAP pages. When present and the override is allowed,
     * POWER_KICKR goes into slot 0 of each page with no POWER-category field. When absent,
     * POWER_KICKR is removed from all of them. Commit and broadcast happen only if some page
     * changed.
     */
    private void onKickrPresenceChanged(boolean present) {
        Log.i(TAG, "onKickrPresenceChanged", present);

        CruxDisplayCfg displayCfg = getCruxDisplayCfg();
        Collection<CruxDisplayPage> displayPages = displayCfg.getDisplayPagesWithType(CruxDisplayPageType.WORKOUT,
                CruxDisplayPageType.LAP, CruxDisplayPageType.CLIMB, CruxDisplayPageType.MAP);

        if (present) {
            BACfgManager cfgMgr = BACfgManager.get();

            if (cfgMgr.isKickrModeOverrideAllowed()) {
                boolean modified = false;

                for (CruxDisplayPage page : displayPages) {
                    if (!page.contains(CruxDefnCategory.POWER)) {
                        Log.i(TAG, "onKickrPresenceChanged adding POWER_KICKR to", page);
                        // The |= keeps modified true once any page has taken the field, even if
                        // later pages refuse it.
                        modified |= page.addDefn(CruxDefnType.POWER_KICKR, 0);
                    } else {
                        Log.i(TAG, "onKickrPresenceChanged page contains POWER. Don't add POWER_KICKR to", page);
                    }
                }

                if (modified) {
                    commit();
                    Listener.notifyDisplayCfgChangedByElemnt(getContext());
                }
            } else {
                Log.i(TAG, "onKickrPresenceChanged KICKR mode override has been disabled");
            }
        } else {
            boolean modified = false;

            for (CruxDisplayPage page : displayPages) {
                if (page.removeDefn(CruxDefnType.POWER_KICKR)) {
                    Log.i(TAG, "onKickrPresenceChanged POWER_KICKR removed from", page);
                    modified = true;
                }
            }

            if (modified) {
                commit();
                Listener.notifyDisplayCfgChangedByElemnt(getContext());
            }
        }
    }

    private void refreshPageIncludedPedalMonitor() {
        // The page is included when at least one paired PIONEER_PM sensor exists.
        boolean include = isPedalMonitorPaired();
        setPageIncluded(CruxDisplayPageType.ELEMNT_PEDAL_MONITOR, include);
    }

    private void refreshPageIncludedSegments() {
        BACfgManager cfgMgr = BACfgManager.get();
        boolean include = cfgMgr.isSegmentsEnabledRaw();
        setPageIncluded(CruxDisplayPageType.SEGMENT, include);
    }

    private void setPageIncluded(@NonNull CruxDisplayPageType pageType, boolean include) {
        CruxDisplayCfg displayCfg = getCruxDisplayCfg();
        // Returns true only when inclusion actually changed, so repeated refreshes with the same
        // value neither save nor broadcast.
        boolean modified = displayCfg.setPageIncluded(pageType, include, BApplication.BOLT_TYPE);
        Log.v(TAG, "setPageIncluded", pageType, include ? "include" : "exclude", "changed=" + modified);
        if (modified) {
            commit();
            Listener.notifyDisplayCfgChangedByElemnt(getContext());
        }

        if (mPendingDisplayCfg != null) {
            Log.v(TAG, "setPageIncluded pending found", pageType, include ? "include" : "exclude", "changed=" + modified);
            // The pending copy gets the same change without a commit, so a later
            // applyDisplayCfgEdit does not undo it.
            mPendingDisplayCfg.setPageIncluded(pageType, include, BApplication.BOLT_TYPE);
        }
    }

    /**
     * Heart rate, cadence and power come first. The format is chosen by how many of them are set,
     * and {1}..{3} are filled in that order. Heart rate plus power gives fmtStr2 with {1}=heart
     * rate and {2}=power. Muscle oxygen, gear selection and tyre pressure are used only when none
     * of the three is set, and then only the first true one, in that order, is named.
     */
    @NonNull
    public static String createConfirmAddRemoveString(@NonNull Context context, boolean hasHeartrate, boolean hasCadence, boolean hasPower, boolean hasMuscleOxygen, boolean hasGearSelection, boolean hasTyrePressure,
                                                      @NonNull String fmtStr1, @NonNull String fmtStr2, @NonNull String fmtStr3) {
        String confirmMsg;
        if (hasHeartrate && hasCadence && hasPower) {
            confirmMsg = fmtStr3
                    .replace("{1}", context.getString(R.string.ba_notif_heartrate))
                    .replace("{2}", context.getString(R.string.ba_notif_cadence))
                    .replace("{3}", context.getString(R.string.ba_notif_power));
        } else if (hasHeartrate && hasCadence && !hasPower) {
            confirmMsg = fmtStr2
                    .replace("{1}", context.getString(R.string.ba_notif_heartrate))
                    .replace("{2}", context.getString(R.string.ba_notif_cadence));
        } else if (hasHeartrate && !hasCadence && hasPower) {
            confirmMsg = fmtStr2
                    .replace("{1}", context.getString(R.string.ba_notif_heartrate))
                    .replace("{2}", context.getString(R.string.ba_notif_power));
        } else if (hasHeartrate && !hasCadence && !hasPower) {
            confirmMsg = fmtStr1
                    .replace("{1}", context.getString(R.string.ba_notif_heartrate));
        } else if (!hasHeartrate && hasCadence && hasPower) {
            confirmMsg = fmtStr2
                    .replace("{1}", context.getString(R.string.ba_notif_cadence))
                    .replace("{2}", context.getString(R.string.ba_notif_power));
        } else if (!hasHeartrate && hasCadence && !hasPower) {
            confirmMsg = fmtStr1
                    .replace("{1}", context.getString(R.string.ba_notif_cadence));
        } else if (!hasHeartrate && !hasCadence && hasPower) {
            confirmMsg = fmtStr1
                    .replace("{1}", context.getString(R.string.ba_notif_power));
        } else if (hasMuscleOxygen) {
            confirmMsg = fmtStr1
                    .replace("{1}", context.getString(R.string.ba_notif_muscle_oxygen));
        } else if (hasGearSelection) {
            confirmMsg = fmtStr1
                    .replace("{1}", context.getString(R.string.ba_notif_gear_selection));
        } else if (hasTyrePressure) {
            confirmMsg = fmtStr1
                    .replace("{1}", context.getString(R.string.ba_notif_tyre_pressure));
        } else {
            // With every flag false, fmtStr1 is used with {1} blanked, and the double space this
            // leaves is collapsed to one.
            Logger.assert_("if statement error " + hasHeartrate + " " + hasCadence + " " + hasPower + " " + hasMuscleOxygen + " " + hasGearSelection);
            confirmMsg = fmtStr1
                    .replace("{1}", "")
                    .replace("  ", " ");
        }

        return confirmMsg;
    }

    /**
     * @return returns a set of what was added or null if no changes needed
     */
    @Nullable
    private static Set<CruxDefnType> addSensorToDisplayCfg(@NonNull Context ctx, @NonNull StdSensor sensor,
                                                           @NonNull CruxDisplayCfg displayCfg) {

        Log.i(TAG, "addSensorToDisplayCfg", sensor);

        // KICKR products add no fields, and the null tells callers that nothing changed.
        if (sensor.getProductType().isKickr()) {
            Log.i(TAG, "addSensorToDisplayCfg KICKR paired - do nothing");
            return null;
        }

        ConnectionParamsSet connectionParamsSet = sensor.getConnectionParamsSet();
        Collection<Capability.CapabilityType> capabilities = connectionParamsSet.getCapabilities(ctx);
        // Fields are added for capabilities already detected and for those the connection params
        // expect, so a newly paired sensor is covered before it reports them.
        capabilities.addAll(connectionParamsSet.getExpectedCapabilities());

        boolean hasHeartrate = capabilities.contains(Capability.CapabilityType.Heartrate);
        // A crank revolutions capability is what marks a cadence source.
        boolean hasCadence = capabilities.contains(Capability.CapabilityType.CrankRevs);
        boolean hasPower = capabilities.contains(Capability.CapabilityType.BikePower);
        boolean hasMuscleOxygen = capabilities.contains(Capability.CapabilityType.SaturatedHemoglobin);
        boolean hasGearSelection = capabilities.contains(Capability.CapabilityType.GearSelection);
        boolean hasTyrePressure = capabilities.contains(Capability.CapabilityType.TyrePressure);

        boolean modified = false;

        Set<CruxDefnType> addedDefns = EnumSet.noneOf(CruxDefnType.class);

        // Each page helper runs every time: with |= the call on the right is evaluated even when
        // modified is already true.
        modified |= addFieldsToWorkoutPage(displayCfg, hasHeartrate, hasCadence, hasPower, hasMuscleOxygen, hasGearSelection, hasTyrePressure, addedDefns);
        modified |= addFieldsToLapPage(displayCfg, hasHeartrate, hasCadence, hasPower, hasMuscleOxygen, addedDefns);
        modified |= addFieldsToClimbPage(displayCfg, hasHeartrate, hasCadence, hasPower, hasMuscleOxygen, addedDefns);
        modified |= addFieldsToKickrPage(displayCfg, hasHeartrate, hasCadence, hasMuscleOxygen, addedDefns);
        modified |= addFieldsToPlannedWorkoutPage(displayCfg, hasHeartrate, hasCadence, addedDefns);

        // The set can come back non-null but empty when only replaceDefn changed the page.
        // prepareDisplayCfgEdit then finds no categories and applies the edit directly.
        if (modified) {
            return addedDefns;
        } else {
            // A change should always be reported when a field was recorded, so a non-empty set
            // with no change is asserted before null is returned.
            if (addedDefns.size() > 0)
                Logger.assert_("Unexpected non empty addedDefns", addedDefns.size());
            return null;
        }
    }

    private static boolean addFieldsToWorkoutPage(@NonNull CruxDisplayCfg displayCfg, boolean hasHeartrate, boolean hasCadence, boolean hasPower, boolean hasMuscleOxygen,
                                                  boolean hasGearSelection, boolean hasTyrePressure, @NonNull Set<CruxDefnType> addedDefns) {
        CruxDisplayPage workoutPage = displayCfg.getPage(CruxDisplayPageType.WORKOUT);

        if (workoutPage == null) {
            Log.e(TAG, "addFieldsToWorkoutPage unexpected missing WORKOUT page");
            return false;
        }

        // Remembers whether DURATION_ACTIVE sat at slot 3 before any insertion, so the block at
        // the end can put it back there.
        boolean activeAtIndex3 = workoutPage.indexOfDefn(CruxDefnType.DURATION_ACTIVE) == 3;

        boolean modified = false;

        if (hasHeartrate) {
            // With POWER_03S in slot 0, later slots shift up by one. HEARTRATE then goes to 5;
            // otherwise it goes to 4 and CALORIES to 6.
            if (workoutPage.containsDefn(CruxDefnType.POWER_03S)) {

                modified |= addDefn(workoutPage, CruxDefnType.HEARTRATE, 5, addedDefns);

            } else {

                modified |= addDefn(workoutPage, CruxDefnType.HEARTRATE, 4, addedDefns);
                modified |= addDefn(workoutPage, CruxDefnType.CALORIES, 6, addedDefns);

            }
        }

        if (hasCadence) {
            // The slot follows the fields before it. With POWER_03S and HEARTRATE both present,
            // CADENCE goes to 6 (5 + 1).
            int index = workoutPage.containsDefn(CruxDefnType.POWER_03S) ? 5 : 4;
            if (workoutPage.containsDefn(CruxDefnType.HEARTRATE))
                index++;

            modified |= addDefn(workoutPage, CruxDefnType.CADENCE, index, addedDefns);
        }

        if (hasMuscleOxygen) {
            // The same base plus one each for HEARTRATE and CADENCE. With no power, heart rate and
            // cadence present, the slot is 4 + 1 + 1 = 6.
            int index = workoutPage.containsDefn(CruxDefnType.POWER_03S) ? 5 : 4;
            if (workoutPage.containsDefn(CruxDefnType.HEARTRATE))
                index++;
            if (workoutPage.containsDefn(CruxDefnType.CADENCE))
                index++;

            modified |= addDefn(workoutPage, CruxDefnType.MUSCLE_OXYGEN_SATURATED_PERCENT, index, addedDefns);
        }

        // POWER_03S goes into slot 0 first, so the slots worked out next already include that
        // shift. With no muscle oxygen but CADENCE and HEARTRATE present, index is 5 + 1 + 1 = 7:
        // MECHANICAL_WORK_BIKE at 7, POWER_BIKE_TSS at 8 and POWER_AVG at 9.
        if (hasPower && !workoutPage.contains(CruxDefnCategory.POWER)) {
            modified |= addDefn(workoutPage, CruxDefnType.POWER_03S, 0, addedDefns);

            int index = workoutPage.containsDefn(CruxDefnType.MUSCLE_OXYGEN_SATURATED_PERCENT) ? 6 : 5;

            if (workoutPage.containsDefn(CruxDefnType.CADENCE))
                index++;
            if (workoutPage.containsDefn(CruxDefnType.HEARTRATE))
                index++;

            if (workoutPage.containsDefn(CruxDefnType.CALORIES)) {
                // Replace the CALORIES field with MECHANICAL_WORK_BIKE, else add MECHANICAL_WORK_BIKE

                int caloriesIndex = workoutPage.indexOfDefn(CruxDefnType.CALORIES);
                // replaceDefn bypasses the addDefn helper, so MECHANICAL_WORK_BIKE is not recorded
                // in addedDefns and modified is set directly.
                workoutPage.replaceDefn(CruxDefnType.MECHANICAL_WORK_BIKE, caloriesIndex);
                modified = true;
            } else {
                modified |= addDefn(workoutPage, CruxDefnType.MECHANICAL_WORK_BIKE, index, addedDefns);
            }

            modified |= addDefn(workoutPage, CruxDefnType.POWER_BIKE_TSS, index + 1, addedDefns);
            modified |= addDefn(workoutPage, CruxDefnType.POWER_AVG, index + 2, addedDefns);
        }

        if (hasGearSelection && !workoutPage.contains(CruxDefnCategory.GEAR_SELECTION)) {
            // Slot 8 is used when BOLT_TYPE is BOLT and 10 otherwise. The category check keeps a
            // second gear field off the page.
            int index = BApplication.BOLT_TYPE == CruxBoltType.BOLT ? 8 : 10;
            modified |= addDefn(workoutPage, CruxDefnType.GEAR_SELECTION_NUMBER_VISUAL, index, addedDefns);
        }

        if (hasTyrePressure && !workoutPage.contains(CruxDefnCategory.TYRE_PRESSURE)) {
            int index = BApplication.BOLT_TYPE == CruxBoltType.BOLT ? 8 : 10;
            modified |= addDefn(workoutPage, CruxDefnType.TYRE_PRESSURE, index, addedDefns);
        }

        if (activeAtIndex3) {
            int index = workoutPage.indexOfDefn(CruxDefnType.DURATION_ACTIVE);
            // Insertions before it may have pushed DURATION_ACTIVE down. It is taken out and put
            // back at 3, which also records it in addedDefns.
            if (index != 3) {
                workoutPage.removeDefn(index);
                addDefn(workoutPage, CruxDefnType.DURATION_ACTIVE, 3, addedDefns);
                modified = true;
            }
        }

        return modified;
    }

    private static boolean addFieldsToLapPage(@NonNull CruxDisplayCfg displayCfg, boolean hasHeartrate, boolean hasCadence, boolean hasPower,
                                              boolean hasMuscleOxygen,
                                              @NonNull Set<CruxDefnType> addedDefns) {
        CruxDisplayPage lapPage = displayCfg.getPage(CruxDisplayPageType.LAP);

        if (lapPage == null) {
            Log.e(TAG, "addFieldsToWorkoutPage unexpected missing LAP page");
            return false;
        }

        // Remembers whether DURATION_ACTIVE_LAP started at slot 3, so it can be moved back after
        // the insertions.
        boolean activeAtIndex3 = lapPage.indexOfDefn(CruxDefnType.DURATION_ACTIVE_LAP) == 3;

        boolean modified = false;

        if (hasHeartrate) {
            // The base slot is 4, plus one for each field already placed before it. With
            // POWER_CMP_LAP_AVG present, HEARTRATE_LAP_AVG goes to 5, and CADENCE would then go to
            // 6.
            int index = 4;
            if (lapPage.containsDefn(CruxDefnType.POWER_CMP_LAP_AVG))
                index++;

            modified |= addDefn(lapPage, CruxDefnType.HEARTRATE_LAP_AVG, index, addedDefns);
        }

        if (hasCadence) {
            int index = 4;
            if (lapPage.containsDefn(CruxDefnType.POWER_CMP_LAP_AVG))
                index++;
            if (lapPage.containsDefn(CruxDefnType.HEARTRATE_LAP_AVG))
                index++;

            modified |= addDefn(lapPage, CruxDefnType.CADENCE, index, addedDefns);
        }

        if (hasMuscleOxygen) {
            int index = 4;
            if (lapPage.containsDefn(CruxDefnType.POWER_CMP_LAP_AVG))
                index++;
            if (lapPage.containsDefn(CruxDefnType.HEARTRATE_LAP_AVG))
                index++;
            if (lapPage.containsDefn(CruxDefnType.CADENCE))
                index++;

            modified |= addDefn(lapPage, CruxDefnType.MUSCLE_OXYGEN_SATURATED_PERCENT, index, addedDefns);
        }

        if (hasPower && !lapPage.contains(CruxDefnCategory.POWER)) {
            // Power is added last, at slot 0. The slots computed above ignore it and are shifted
            // by one once it goes in.
            modified |= addDefn(lapPage, CruxDefnType.POWER_CMP_LAP_AVG, 0, addedDefns);
        }

        if (activeAtIndex3) {
            int index = lapPage.indexOfDefn(CruxDefnType.DURATION_ACTIVE_LAP);
            if (index != 3) {
                lapPage.removeDefn(index);
                addDefn(lapPage, CruxDefnType.DURATION_ACTIVE_LAP, 3, addedDefns);
                modified = true;
            }
        }

        return modified;
    }


    private static boolean addFieldsToClimbPage(@NonNull CruxDisplayCfg displayCfg, boolean hasHeartrate, boolean hasCadence, boolean hasPower,
                                                boolean hasMuscleOxygen,
                                                @NonNull Set<CruxDefnType> addedDefns) {
        CruxDisplayPage climbPage = displayCfg.getPage(CruxDisplayPageType.CLIMB);

        if (climbPage == null) {
            Log.e(TAG, "addFieldsToWorkoutPage unexpected missing CLIMB page");
            return false;
        }

        boolean modified = false;

        if (hasHeartrate) {
            // HEARTRATE goes to 6 when POWER_03S is present and to 7 when it is absent.
            int index = climbPage.containsDefn(CruxDefnType.POWER_03S) ? 6 : 7;

            modified |= addDefn(climbPage, CruxDefnType.HEARTRATE, index, addedDefns);
        }

        if (hasCadence) {
            // CADENCE starts at 7 with POWER_03S and at 6 without it, plus one if HEARTRATE is
            // present. For example, 6 + 1 = 7 with no power and heart rate present.
            int index = climbPage.containsDefn(CruxDefnType.POWER_03S) ? 7 : 6;
            if (climbPage.containsDefn(CruxDefnType.HEARTRATE))
                index++;

            modified |= addDefn(climbPage, CruxDefnType.CADENCE, index, addedDefns);
        }

        if (hasMuscleOxygen) {
            int index = climbPage.containsDefn(CruxDefnType.POWER_03S) ? 7 : 6;
            if (climbPage.containsDefn(CruxDefnType.HEARTRATE))
                index++;
            if (climbPage.containsDefn(CruxDefnType.CADENCE))
                index++;

            modified |= addDefn(climbPage, CruxDefnType.MUSCLE_OXYGEN_SATURATED_PERCENT, index, addedDefns);
        }

        // Added only when the page has no POWER-category field, at slot 0, after the other slots
        // have been chosen.
        if (hasPower && !climbPage.contains(CruxDefnCategory.POWER)) {
            modified |= addDefn(climbPage, CruxDefnType.POWER_03S, 0, addedDefns);
        }

        return modified;
    }

    private static boolean addFieldsToKickrPage(@NonNull CruxDisplayCfg displayCfg, boolean hasHeartrate, boolean hasCadence,
                                                boolean hasMuscleOxygen,
                                                @NonNull Set<CruxDefnType> addedDefns) {
        CruxDisplayPage pwrRtrPage = displayCfg.getPage(CruxDisplayPageType.KICKR);
        boolean modified = false;

        if (pwrRtrPage == null) {
            Log.e(TAG, "addFieldsToKickrPage no kickr page");
            return false;
        }

        if (hasHeartrate) {

            // Fields here start at slot 2, each later type shifting one place per earlier type
            // present. HEARTRATE goes to 2, CADENCE to 3 after it, and
            // MUSCLE_OXYGEN_SATURATED_PERCENT to 4 after both.
            modified |= addDefn(pwrRtrPage, CruxDefnType.HEARTRATE, 2, addedDefns);

        }


        if (hasCadence) {
            int index = 2;
            if (pwrRtrPage.containsDefn(CruxDefnType.HEARTRATE))
                index++;

            modified |= addDefn(pwrRtrPage, CruxDefnType.CADENCE, index, addedDefns);
        }


        if (hasMuscleOxygen) {
            int index = 2;
            if (pwrRtrPage.containsDefn(CruxDefnType.HEARTRATE))
                index++;
            if (pwrRtrPage.containsDefn(CruxDefnType.CADENCE))
                index++;

            modified |= addDefn(pwrRtrPage, CruxDefnType.MUSCLE_OXYGEN_SATURATED_PERCENT, index, addedDefns);
        }

        return modified;
    }


    private static boolean addFieldsToPlannedWorkoutPage(@NonNull CruxDisplayCfg displayCfg, boolean hasHeartrate, boolean hasCadence,
                                                         @NonNull Set<CruxDefnType> addedDefns) {
        CruxDisplayPage plannedWorkoutPage = displayCfg.getPage(CruxDisplayPageType.PLANNED_WORKOUT);

        if (plannedWorkoutPage == null) {
            Log.e(TAG, "addFieldsToPlannedWorkoutPage no planned workout page");
            return false;
        }

        boolean modified = false;

        // Each type is checked with containsDefn first, so the page never gets a second copy.
        // CADENCE goes to slot 2.
        if (hasCadence && !plannedWorkoutPage.containsDefn(CruxDefnType.CADENCE)) {
            modified |= addDefn(plannedWorkoutPage, CruxDefnType.CADENCE, 2, addedDefns);
        }

        if (hasHeartrate && !plannedWorkoutPage.containsDefn(CruxDefnType.HEARTRATE)) {
            // HEARTRATE follows CADENCE at 3 when cadence is on the page, and otherwise takes slot
            // 2.
            int index = plannedWorkoutPage.containsDefn(CruxDefnType.CADENCE) ? 3 : 2;

            modified |= addDefn(plannedWorkoutPage, CruxDefnType.HEARTRATE, index, addedDefns);
        }

        return modified;
    }

}
