/*
 * Shows a settings menu for one paired sensor and carries out the actions picked from it.
 * newInstance stores the sensor id in the fragment arguments. createAdapter looks the sensor up
 * and builds an Adapter, whose recreateItems chooses rows from the sensor's current state: name,
 * ANT id, network type, firmware versions, batteries, Pioneer mode and the actions the sensor
 * supports. The action rows and the location row pass their footer actions to processFooterAction,
 * which unpairs, opens spindown, manual-zero or Pioneer pages, sends session commands, or writes
 * tyre sensor locations. Between onStart and onStop, two listeners call refreshItems when sensor
 * config or the Pioneer connection mode changes, so the list is rebuilt.
 */
package com.ralrevio.bolt.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.bolt.BApplication;
import com.ralrevio.bolt.R;
import com.ralrevio.bolt.service.sys.BACfgManager;
import com.ralrevio.bolt.ui.activity.BHomeActivity;
import com.ralrevio.bolt.ui.fragment.pioneer.BPioneerMagnetCalibrationFragment;
import com.ralrevio.bolt.ui.fragment.pioneer.BPioneerManualZeroFragment;
import com.ralrevio.bolt.ui.fragment.pioneer.BPioneerModeSelectFragment;
import com.ralrevio.bolt.ui.pages.BFooterView;
import com.ralrevio.boltcommon.cfg.BCfgManager;
import com.ralrevio.boltcommon.cfg.BPageDefn;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.ReadOnlyArray;
import com.ralrevio.connector.capabilities.Battery;
import com.ralrevio.connector.capabilities.SensorComponent;
import com.ralrevio.connector.capabilities.SessionStateControl;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;
import com.ralrevio.connector.capabilities.pioneer.PioneerPedalMonitor;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.crux.sensor.CruxSensorLocation;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.resources.ApiResources;
import com.ralrevio.support.stdprocessors.StdManualZeroProcessor;
import com.ralrevio.support.stdprocessors.StdPioneerPmProcessor;
import com.ralrevio.support.stdprocessors.StdSessionStateControlProcessor;
import com.ralrevio.support.stdprocessors.StdSpinDownProcessor;
import com.ralrevio.support.stdsensors.StdPioneerPmManager;
import com.ralrevio.support.stdsensors.StdSensor;
import com.ralrevio.support.stdsensors.StdSensorManager;
import com.ralrevio.support.stdsensors.StdSensorProfileManager;
import com.ralrevio.support.stdsensors.StdSensorQuery;
import com.ralrevio.support.stdworkout.StdFormatter;

import java.util.Collection;
import java.util.Map;

public class BSensorInfoFragment extends BMenuFragment {
    /**
     * Returned by L() for the base class; the methods shown here log through Log with TAG instead.
     */
    @Deprecated
    @NonNull
    private static final Logger L = new Logger("BSensorInfoFragment");

    /**
     * Matches only generic tyre pressure sensors; processFooterAction uses it to find the partner
     * tyre sensor when a location is set.
     */
    @NonNull
    private static final StdSensorQuery GENERIC_TYRE_PRESSURE = new StdSensorQuery().only(ProductType.GENERIC_TYRE_PRESSURE);

    @Override
    public @NonNull
    BPageDefn getPageDefn() {
        return new BPageDefn(BPageDefn.BPageType.SENSOR_INFO, 0);
    }

    /**
     * Rebuilds the menu when the Pioneer connection mode changes, because the mode row's text and
     * whether magnet calibration is offered both depend on that mode.
     */
    @NonNull
    private final StdPioneerPmManager.Listener mStdPioneerPedalMonitorProcessorListener = new StdPioneerPmManager.Listener() {
        @Override
        protected void onConnectionModeChanged(int connectionMode) {
            Log.v(TAG, "<< StdPioneerPmProcessor onConnectionModeChanged", PioneerPedalMonitor.ConnectionMode.toString(connectionMode));
            refreshItems(true, "onConnectionModeChanged");
        }
    };

    /**
     * Both overloads, one for Bolt sensor config and one for std config types, rebuild the menu
     * for a change to any sensor id, not only this one. The location row and the choice of rows
     * both read config.
     */
    @NonNull
    private final BCfgManager.Listener mBACfgManagerListener = new BCfgManager.Listener() {

        @Override
        protected void onSensorCfgChanged(@Nullable String boltId, int sensorId, @NonNull BoltCfg.BSensorCfg cfg) {
            refreshItems(true, "onSensorCfgChanged");
        }

        @Override
        protected void onSensorCfgChanged(@Nullable String appToken, int sensorId, @NonNull StdCfgManager.StdSensorCfgType cfgType) {
            refreshItems(true, "onSensorCfgChanged");
        }
    };

    /**
     * The listeners are started here with the activity and stopped in onStop, so refreshes only
     * arrive while the fragment is started; keep the start and stop calls paired if either one
     * moves.
     */
    @Override
    public void onStart() {
        super.onStart();
        Activity activity = getActivityNonNull();

        mBACfgManagerListener.start(activity);

        mStdPioneerPedalMonitorProcessorListener.start(activity);
    }

    @Override
    public void onStop() {
        super.onStop();
        mBACfgManagerListener.stop();

        mStdPioneerPedalMonitorProcessorListener.stop();
    }

    @Override
    protected @NonNull
    Logger L() {
        return L;
    }

    /**
     * Looks the sensor up by the id taken from the arguments. If no sensor has that id (including
     * -1 when there are no arguments), Logger.assert_ is called and an adapter whose recreateItems
     * adds nothing is returned, so the page shows an empty menu.
     */
    @Override
    protected BMenuAdapter createAdapter(@NonNull Context context) {
        StdSensor stdSensor = StdSensorManager.get().getSensor(sensorId());

        if (stdSensor != null) {
            return new Adapter(context, stdSensor);
        } else {
            Logger.assert_("Sensor not found " + sensorId());
            return new BMenuAdapter(context) {
                @Override
                protected void recreateItems() {
                }
            };
        }
    }

    /**
     * Shared handler for every footer action raised by this menu's action rows and its location
     * row. It returns true for each listed action, even when the step cannot run (no session
     * processor, calibration command refused). Only actions not listed reach default and return
     * false.
     */
    private boolean processFooterAction(@NonNull BFooterView.FooterAction footerAction, @NonNull StdSensor stdSensor) {
        switch (footerAction) {
            case SETTINGS_UNPAIR_SENSOR:
                // Removes the sensor from the default profile, then moves to the settings page,
                // because this page describes a sensor that is no longer paired. If there is no
                // home activity, the page stays open.
                StdSensorProfileManager.get().unpair(stdSensor, StdSensorProfileManager.DEFAULT_PROFILE, null);

                BHomeActivity bHomeActivity = getHomeActivity();
                if (bHomeActivity != null) {
                    bHomeActivity.showSettingsPage();
                }
                return true;
            case SPINDOWN_START:
                getParent().showSpinDownPage(stdSensor.getSensorId(), false);
                return true;
            case MANUAL_ZERO_START:
                getParent().showManualZeroPage(stdSensor.getSensorId());
                return true;
            case START: {
                // The session command is sent only when the sensor has a session state processor;
                // otherwise nothing is sent, but the action still counts as handled.
                StdSessionStateControlProcessor stdSessionStateControlProcessor = stdSensor.getProcessor(StdSessionStateControlProcessor.class);
                if (stdSessionStateControlProcessor != null) {
                    stdSessionStateControlProcessor.sendSessionStateCommand(SessionStateControl.SessionStateCommandType.START);
                }
                return true;
            }
            case STOP: {
                StdSessionStateControlProcessor stdSessionStateControlProcessor = stdSensor.getProcessor(StdSessionStateControlProcessor.class);
                if (stdSessionStateControlProcessor != null) {
                    stdSessionStateControlProcessor.sendSessionStateCommand(SessionStateControl.SessionStateCommandType.STOP);
                }
                return true;
            }
            case LAP: {
                StdSessionStateControlProcessor stdSessionStateControlProcessor = stdSensor.getProcessor(StdSessionStateControlProcessor.class);
                if (stdSessionStateControlProcessor != null) {
                    stdSessionStateControlProcessor.sendSessionStateCommand(SessionStateControl.SessionStateCommandType.LAP);
                }
                return true;
            }
            case SENSOR_LOCATION_FRONT:
            case SENSOR_LOCATION_REAR: {
                // Sensor locations: 4 = front, 12 = rear
                int locationA;
                int locationB;
                // The chosen location goes to this sensor (A) and the opposite one to its partner
                // (B). Example: SENSOR_LOCATION_FRONT gives locationA 4 and locationB 12, so this
                // sensor becomes front and the other tyre sensor becomes rear.
                if (footerAction == BFooterView.FooterAction.SENSOR_LOCATION_FRONT) {
                    locationA = 4;
                    locationB = 12;
                } else {
                    locationA = 12;
                    locationB = 4;
                }
                Collection<StdSensor> stdSensors = StdSensorManager.get().getSensors(GENERIC_TYRE_PRESSURE);
                StdCfgManager stdCfgManager = StdCfgManager.get();

                int sensorIdA = stdSensor.getSensorId();
                Log.v(TAG, "processFooterAction", footerAction, sensorIdA, CruxSensorLocation.toString(locationA));
                // This sensor's location is written whatever the number of tyre sensors.
                stdCfgManager.setSensorLocation(null, sensorIdA, locationA);
                // The partner is updated only when exactly two tyre pressure sensors exist. With
                // one, or with three or more, only this sensor changes. Every sensor in the set
                // whose id differs from A is given locationB.
                if (stdSensors.size() == 2) {
                    Log.v(TAG, "processFooterAction", stdSensors.size(), "tyre sensors");
                    for (StdSensor aStdSensor : stdSensors) {
                        int sensorIdB = aStdSensor.getSensorId();
                        if (sensorIdB != sensorIdA) {
                            Log.v(TAG, "processFooterAction", footerAction, sensorIdB, CruxSensorLocation.toString(locationB));
                            stdCfgManager.setSensorLocation(null, sensorIdB, locationB);
                        }
                    }
                }
                return true;
            }
            case PIONEER_PM_SET_MODE:
                getParent().pushFragment(BPioneerModeSelectFragment.create());
                return true;
            case PIONEER_PM_MAGNET_CALIBRATION_START:
                // The calibration page is pushed only if the enter-calibration command was sent.
                // On failure an error is logged, no page opens, and the action still counts as
                // handled.
                if (StdPioneerPmManager.get().sendEnterMagnetCalibMode()) {
                    getParent().pushFragment(BPioneerMagnetCalibrationFragment.create());
                } else {
                    Log.e(TAG, "processFooterAction sendEnterMagnetCalibMode FAILED");
                }
                return true;
            case PIONEER_PM_MANUAL_ZERO_START:
                getParent().pushFragment(BPioneerManualZeroFragment.create());
                return true;
            default:
                return false;
        }
    }

    /**
     * Reads the id stored by newInstance and returns -1 when the fragment has no arguments. If
     * arguments exist without the key, Bundle.getInt yields 0.
     */
    private int sensorId() {
        Bundle args = getArguments();
        if (args != null) {
            return args.getInt("sensorId");
        }
        return -1;
    }

    /**
     * The id goes into the fragment arguments rather than a field, so it is still there when
     * Android recreates the fragment from its saved arguments.
     */
    public static @NonNull
    BSensorInfoFragment newInstance(int sensorId) {
        BSensorInfoFragment f = new BSensorInfoFragment();

        Bundle args = new Bundle();
        args.putInt("sensorId", sensorId);
        f.setArguments(args);

        return f;
    }

    @Override
    protected boolean isLeftFooterBack() {
        return true;
    }

    /**
     * Returns true because the rows that recreateItems picks depend on config and Pioneer state,
     * so when the listeners call refreshItems the set of rows, not only their text, may change.
     */
    @Override
    protected boolean recreateOnRefresh() {
        return true;
    }

    @Override
    public String toString() {
        return TAG;
    }

    @NonNull
    private final static String TAG = "BSensorInfoFragment";

    /**
     * Builds the menu rows for one sensor. Fixed rows are created once per adapter and added again
     * on each recreateItems. Version and battery rows are created anew each time, because their
     * number follows the sensor's components.
     */
    private class Adapter extends BMenuAdapter {

        @NonNull
        private final StdSensor mStdSensor;

        final @NonNull
        BMenuItemDivider mDividerItem = new BMenuItemDivider();

        final @NonNull
        BMenuItemHeader mVersionHeaderItem = new BMenuItemHeader(getStringNonNull(R.string.ba_settings_firmware_version));

        final @NonNull
        BMenuItemHeader mBatteryHeaderItem = new BMenuItemHeader(getStringNonNull(R.string.ba_settings_battery));

        /**
         * Action rows: each carries the footer action that its onFooterAction hands to
         * processFooterAction.
         */
        final BMenuItem mSpindownItem = new MyMenuItemCenter(BFooterView.FooterAction.SPINDOWN_START, R.string.ba_settings_spindown);

        final BMenuItem mManualZeroItem = new MyMenuItemCenter(BFooterView.FooterAction.MANUAL_ZERO_START, R.string.ba_settings_calibrate);

        final BMenuItem mPioneerManualZero = new MyMenuItemCenter(BFooterView.FooterAction.PIONEER_PM_MANUAL_ZERO_START, R.string.MANUAL_ZERO);

        final @NonNull
        BMenuItem mPioneerMagnetCalibration = new MyMenuItemCenter(BFooterView.FooterAction.PIONEER_PM_MAGNET_CALIBRATION_START, R.string.MAGNET_CALIBRATION);

        final @NonNull
        BMenuItem mPioneerModeSwitch = new MyMenuItemCenter(BFooterView.FooterAction.PIONEER_PM_SET_MODE, R.string.MODE_SWITCH);

        final @NonNull
        BMenuItem mUnpairItem = new MyMenuItemCenter(BFooterView.FooterAction.SETTINGS_UNPAIR_SENSOR, R.string.ba_settings_unpair_sensor);

        /**
         * Shows the Pioneer connection mode as the manager reports it, read on every getRight call
         * so it follows mode changes. Codes 0 to 4 map to fixed strings; any other code calls
         * Logger.assert_ and shows n/a.
         */
        final @NonNull
        BMenuItemLR mPioneerMode = new BMenuItemLR() {
            @Override
            protected @Nullable
            Object getLeft() {
                return R.string.MODE;
            }

            @Override
            protected @Nullable
            Object getRight() {
                int actualConnectionMode = StdPioneerPmManager.get().getActualConnectionMode();

                switch (actualConnectionMode) {
                    case 0:
                        return R.string.na;
                    case 1:
                        return R.string.PEDAL_MONITOR;
                    case 2:
                        return R.string.SINGLE_ANTp;
                    case 3:
                        return R.string.DUAL_ANTp;
                    case 4:
                        return R.string.INVALID;
                    default:
                        Logger.assert_(actualConnectionMode);
                        return R.string.na;
                }
            }

            @Override
            protected boolean isSelectable() {
                return false;
            }
        };

        /**
         * Center-only row holding the sensor's display name, read on each call.
         */
        final @NonNull
        BMenuItemLR mSensorNameItem = new BMenuItemLR() {
            @Override
            protected @Nullable
            Object getCenter() {
                return mStdSensor.getDisplayName(false);
            }

            @Override
            protected boolean isSelectable() {
                return false;
            }
        };

        /**
         * recreateItems adds this row only when the ANT id is not -1, so a sensor without one
         * never shows it.
         */
        final @NonNull
        BMenuItemLR mAntIdItem = new BMenuItemLR() {
            @Override
            protected @Nullable
            Object getLeft() {
                return R.string.ba_settings_device_id;
            }

            @Override
            protected @Nullable
            Object getRight() {
                return String.valueOf(mStdSensor.getConnectionParamsSet().getAntId());
            }

            @Override
            protected boolean isSelectable() {
                return false;
            }
        };

        /**
         * Shows the sensor's preferred network type as text from ApiResources.
         */
        final @NonNull
        BMenuItemLR mNetworkTypeItem = new BMenuItemLR() {
            @Override
            protected @Nullable
            Object getLeft() {
                return R.string.ba_settings_network_types;
            }

            @Override
            protected @Nullable
            Object getRight() {
                return ApiResources.toString(mStdSensor.getPreferredNetworkType());
            }

            @Override
            protected boolean isSelectable() {
                return false;
            }
        };

        /**
         * Location row, added only when the stored location is 4 or 12. Its footer offers the
         * opposite side: a front sensor gets footerInfoFront, whose second action is
         * SENSOR_LOCATION_REAR, and a rear sensor gets footerInfoRear with SENSOR_LOCATION_FRONT.
         * Picking the action therefore swaps the location.
         */
        final @NonNull
        BMenuItemLR mFrontRearItem = new BMenuItemLR() {
            @NonNull
            BFooterView.FooterInfo footerInfoRear = new BFooterView.FooterInfo(BFooterView.FooterAction.NONE, BFooterView.FooterAction.SENSOR_LOCATION_FRONT, BFooterView.FooterAction.NONE);
            @NonNull
            BFooterView.FooterInfo footerInfoFront = new BFooterView.FooterInfo(BFooterView.FooterAction.NONE, BFooterView.FooterAction.SENSOR_LOCATION_REAR, BFooterView.FooterAction.NONE);

            @Override
            protected @Nullable
            Object getLeft() {
                return R.string.LOCATION;
            }

            @Override
            @SuppressLint("SwitchIntDef")
            protected @Nullable
            Object getRight() {
                // Read from config on each call, so the label follows changes that
                // processFooterAction writes.
                int location = StdCfgManager.get().getSensorLocation(null, mStdSensor.getSensorId());
                switch (location) {
                    case 4:
                        return R.string.sensor_location_FRONT;
                    case 12:
                        return R.string.sensor_location_REAR;
                    default:
                        // Any other location calls Logger.assert_ and shows an empty label.
                        Logger.assert_(location);
                        return "";
                }
            }

            @Override
            @SuppressLint("SwitchIntDef")
            protected @NonNull
            BFooterView.FooterInfo getFooterInfo() {
                // Decided from the same stored location as getRight; an unknown location gives no
                // footer.
                int location = StdCfgManager.get().getSensorLocation(null, mStdSensor.getSensorId());
                switch (location) {
                    case 4:
                        return footerInfoFront;
                    case 12:
                        return footerInfoRear;
                    default:
                        Logger.assert_(location);
                        return BFooterView.FooterInfo.NONE;
                }
            }

            // Routes the swap action to the fragment's shared handler with this adapter's sensor.
            @Override
            protected boolean onFooterAction(@NonNull BFooterView.FooterAction footerAction) {
                return processFooterAction(footerAction, mStdSensor);
            }
        };

        public Adapter(@NonNull Context context, @NonNull StdSensor stdSensor) {
            super(context);
            mStdSensor = stdSensor;
        }

        /**
         * Rebuilds the whole list from the sensor's current state. The order of the add calls is
         * the display order: identity rows, firmware versions, batteries, Pioneer mode, a divider,
         * then the actions, ending with unpair.
         */
        @Override
        protected void recreateItems() {
            Log.i(TAG, "refreshItems");
            clear();

            add(mSensorNameItem);
            if (mStdSensor.getConnectionParamsSet().getAntId() != -1) {
                add(mAntIdItem);
            }
            add(mNetworkTypeItem);

            Map<SensorComponent, String> versions = mStdSensor.getFirmwareVersions();
            // A header is added only when there are several versions. With one, the single
            // VersionItem labels itself as the firmware version. Example: versions for LEFT_PEDAL
            // and RIGHT_PEDAL give the header plus two rows labelled by pedal.
            if (versions.size() > 1) {
                add(mVersionHeaderItem);
                Log.v(TAG, "recreateItems Version header as number of versions =", versions.size());
            }

            for (SensorComponent sensorComponent : mStdSensor.getFirmwareVersions().keySet()) {
                Log.v(TAG, "recreateItems Adding firmware version for", sensorComponent);
                add(new VersionItem(sensorComponent));
            }

            // The battery header follows getBatteryCount, while one BatteryItem is added below for
            // each key of getBatteryLevels.
            int batteryCount = mStdSensor.getBatteryCount();
            if (batteryCount > 1) {
                add(mBatteryHeaderItem);
                Log.v(TAG, "recreateItems Battery header as number of batteries =", batteryCount);
            }

            // Computed once, so the mode row, the manual zero choice and the Pioneer action rows
            // below all agree.
            final boolean isPioneer = isPioneerPm();

            ReadOnlyArray<SensorComponent> components = mStdSensor.getBatteryLevels().keys();
            for (int i = 0, ii = components.size(); i < ii; i++) {
                SensorComponent sc = components.getNonNull(i);
                Log.v(TAG, "recreateItems Adding battery status for", sc);
                add(new BatteryItem(sc));
            }

            if (isPioneer) {
                add(mPioneerMode);
            }

            add(mDividerItem);

            BCfgManager bCfgManager = BCfgManager.get();

            // Spindown is offered only when the sensor has a spindown processor.
            if (mStdSensor.getProcessor(StdSpinDownProcessor.class) != null) {
                add(mSpindownItem);
            }
            // For a Pioneer sensor the generic calibrate row is left out. Pioneer manual zero is
            // offered below instead, and only while at least one Pioneer unit is connected.
            if (!isPioneer) {
                if (mStdSensor.getProcessor(StdManualZeroProcessor.class) != null) {
                    add(mManualZeroItem);
                }
            }

            // The location row appears only for the two known location codes; any other stored
            // value adds nothing.
            int sensorLocation = bCfgManager.getSensorLocation(null, mStdSensor.getSensorId());

            switch (sensorLocation) {
                case 4:
                case 12:
                    add(mFrontRearItem);
                    break;
            }

            if (isPioneer) {
                StdPioneerPmManager stdPioneerPmManager = StdPioneerPmManager.get();
                // Pioneer action rows need a connected unit. With none, a Pioneer sensor shows
                // only the mode row above.
                if (stdPioneerPmManager.getConnectedCount() > 0) {
                    add(mPioneerManualZero);
                    // Magnet calibration is only offered in pedal monitor mode
                    if (stdPioneerPmManager.getActualConnectionMode() == 1) {
                        add(mPioneerMagnetCalibration);
                    }
                    add(mPioneerModeSwitch);
                }
            }

            // Unpair is always the last row, whatever the sensor type.
            add(mUnpairItem);
        }

        /**
         * True only when the sensor has a Pioneer processor and the ROM app version code is high
         * enough for the device type. On BOLT a code below 10 turns Pioneer support off, and on
         * ELEMNT a code below 48 does; other types skip the check. Example: an ELEMNT reporting 47
         * returns false, so the Pioneer rows are hidden and the generic manual zero row can
         * appear.
         */
        private boolean isPioneerPm() {
            if (mStdSensor.getProcessor(StdPioneerPmProcessor.class) == null) {
                return false;
            } else {
                BACfgManager baCfgManager = BACfgManager.get();
                int version = baCfgManager.getBoltAppVersionCodeRom(0);
                switch (BApplication.BOLT_TYPE) {
                    case BOLT:
                        if (version < 10) {
                            return false;
                        }
                        break;
                    case ELEMNT:
                        if (version < 48) {
                            return false;
                        }
                        break;
                    default:
                        break;
                }

                return true;
            }
        }

        /**
         * Row for one component's firmware version. Its text is looked up in the sensor's version
         * map on every call.
         */
        class VersionItem extends BMenuItemLR {

            @NonNull
            private final SensorComponent mSensorComponent;

            public VersionItem(@NonNull SensorComponent sensorComponent) {
                mSensorComponent = sensorComponent;
            }

            @Override
            protected @Nullable
            Object getLeft() {
                // With zero or one version, the row uses the plain firmware version label.
                // Per-component names are only needed when several rows must be told apart.
                if (mStdSensor.getFirmwareVersions().size() <= 1) {
                    return R.string.ba_settings_firmware_version;
                }

                switch (mSensorComponent.getComponentType()) {
                    case LEFT_EXTENSION_SHIFTER_ONE:
                        return R.string.ba_settings_component_left_extension_shifter_one;
                    case LEFT_EXTENSION_SHIFTER_TWO:
                        return R.string.ba_settings_component_left_extension_shifter_two;
                    case LEFT_PEDAL:
                        return R.string.ba_settings_component_left_pedal;
                    case LEFT_SHIFTER:
                        return R.string.ba_settings_component_left_shifter;
                    case REAR_DERAILLEUR:
                        return R.string.ba_settings_component_rear_derailleur;
                    case RIGHT_EXTENSION_SHIFTER_ONE:
                        return R.string.ba_settings_component_right_extension_shifter_one;
                    case RIGHT_EXTENSION_SHIFTER_TWO:
                        return R.string.ba_settings_component_right_extension_shifter_two;
                    case RIGHT_PEDAL:
                        return R.string.ba_settings_component_right_pedal;
                    case RIGHT_SHIFTER:
                        return R.string.ba_settings_component_right_shifter;
                    case FRONT_DERAILLEUR:
                        return R.string.ba_settings_component_front_derailleur;
                    case EXTENSION_SHIFTER_ONE:
                        return R.string.ba_settings_component_extension_shifter_one;
                    case EXTENSION_SHIFTER_TWO:
                        return R.string.ba_settings_component_extension_shifter_two;
                    case UNKNOWN:
                        // UNKNOWN components are told apart by number. Example: component number 2
                        // shows the unknown product type text followed by a space and 2.
                        return getStringNonNull(R.string.product_type_unknown) + " " + mSensorComponent.getComponentNumber();
                    case SYSTEM:
                        return R.string.ba_settings_component_system;
                    default:
                        Logger.assert_(mSensorComponent.getComponentType());
                        return "UNKNOWN";
                }
            }

            @Override
            protected @Nullable
            Object getRight() {
                // Returns null when the map no longer holds this component.
                return mStdSensor.getFirmwareVersions().get(mSensorComponent);
            }

            @Override
            protected boolean isSelectable() {
                return false;
            }
        }

        /**
         * Row for one component's battery, labelled per component only when the sensor has more
         * than one battery.
         */
        class BatteryItem extends BMenuItemLR {

            @NonNull
            private final SensorComponent mSensorComponent;

            public BatteryItem(@NonNull SensorComponent sensorComponent) {
                mSensorComponent = sensorComponent;
            }

            @Override
            protected @Nullable
            Object getLeft() {
                // Uses getBatteryCount, as the header in recreateItems does, so a lone battery
                // gets the plain battery label.
                if (mStdSensor.getBatteryCount() <= 1) {
                    return R.string.ba_settings_battery;
                }

                switch (mSensorComponent.getComponentType()) {
                    case LEFT_EXTENSION_SHIFTER_ONE:
                        return R.string.ba_settings_component_left_extension_shifter_one;
                    case LEFT_EXTENSION_SHIFTER_TWO:
                        return R.string.ba_settings_component_left_extension_shifter_two;
                    case LEFT_PEDAL:
                        return R.string.ba_settings_component_left_pedal;
                    case LEFT_SHIFTER:
                        return R.string.ba_settings_component_left_shifter;
                    case REAR_DERAILLEUR:
                        return R.string.ba_settings_component_rear_derailleur;
                    case RIGHT_EXTENSION_SHIFTER_ONE:
                        return R.string.ba_settings_component_right_extension_shifter_one;
                    case RIGHT_EXTENSION_SHIFTER_TWO:
                        return R.string.ba_settings_component_right_extension_shifter_two;
                    case RIGHT_PEDAL:
                        return R.string.ba_settings_component_right_pedal;
                    case RIGHT_SHIFTER:
                        return R.string.ba_settings_component_right_shifter;
                    case FRONT_DERAILLEUR:
                        return R.string.ba_settings_component_front_derailleur;
                    case EXTENSION_SHIFTER_ONE:
                        return R.string.ba_settings_component_extension_shifter_one;
                    case EXTENSION_SHIFTER_TWO:
                        return R.string.ba_settings_component_extension_shifter_two;
                    case UNKNOWN:
                        // Unknown components show the battery label followed by the component
                        // number.
                        return getStringNonNull(R.string.ba_settings_battery) + " " + mSensorComponent.getComponentNumber();
                    case SYSTEM:
                        return R.string.ba_settings_component_system;
                    default:
                        // Unexpected types call Logger.assert_ and fall back to the system label.
                        Logger.assert_(mSensorComponent.getComponentType().name());
                        return R.string.ba_settings_component_system;
                }
            }

            @Override
            protected @Nullable
            Object getRight() {
                // A SYSTEM component with a known percentage shows it through fmtPercent. A value
                // of -1 means no percentage, so the code falls through to the coarse level.
                if (mSensorComponent.getComponentType() == SensorComponent.ComponentType.SYSTEM) {
                    int batteryPercent = mStdSensor.getBatteryPercent();
                    if (batteryPercent != -1) {
                        return StdFormatter.get().fmtPercent(batteryPercent);
                    }
                }

                Battery.BatteryLevel batteryLevel = mStdSensor.getBatteryLevels().get(mSensorComponent);

                // No stored level for this component, or a level other than the three handled,
                // gives null.
                if (batteryLevel != null) {
                    switch (batteryLevel) {
                        case CRITICAL:
                            return R.string.battery_level_critical;
                        case GOOD:
                            return R.string.battery_level_good;
                        case LOW:
                            return R.string.battery_level_low;
                    }
                }

                return null;
            }

            @Override
            protected boolean isSelectable() {
                return false;
            }
        }

        /**
         * Center action row whose footer action always goes to processFooterAction with the
         * adapter's sensor. onFooterAction is final, so subclasses cannot send it elsewhere.
         */
        private class MyMenuItemCenter extends BMenuItemCenter {
            MyMenuItemCenter(@NonNull BFooterView.FooterAction action, @NonNull Object title) {
                super(action, title);
            }

            @Override
            protected final boolean onFooterAction(@NonNull BFooterView.FooterAction footerAction) {
                return processFooterAction(footerAction, mStdSensor);
            }
        }
    }
}
