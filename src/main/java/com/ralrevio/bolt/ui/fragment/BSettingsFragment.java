/*
 * Builds the settings menu page: an adapter assembles menu items for a missed remote notification,
 * LED mode, location, backlight, planned workouts, sensor profiles, paired sensors, phone pairing,
 * system info, and optional log upload and debug entries. Each item supplies its own labels and a
 * footer of up to three actions, and handles the action chosen from that footer. Settings are read
 * from and written to singleton managers on every call, so the reused items show current values
 * without caching state. While the fragment is resumed, listeners on the sensor, pairing, phone
 * link, upgrade, config and notification managers trigger item or footer refreshes, and a wake
 * lock is held. refreshView requests RSSI no more than once per ten seconds.
 */
package com.ralrevio.bolt.ui.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.service.btle.BBtleManager;
import com.ralrevio.bolt.service.notif.BNotifManager;
import com.ralrevio.bolt.service.notif.BNotif_Remote;
import com.ralrevio.bolt.service.notif.BNotif_RemoteView;
import com.ralrevio.bolt.service.sys.BACfgManager;
import com.ralrevio.bolt.service.sys.BBacklightManager;
import com.ralrevio.bolt.service.sys.BParseManager;
import com.ralrevio.bolt.service.sys.BUpgradeManager;
import com.ralrevio.bolt.ui.fragment.pioneer.BPioneerManualZeroFragment;
import com.ralrevio.bolt.ui.pages.BFooterView.FooterAction;
import com.ralrevio.bolt.ui.pages.BFooterView.FooterInfo;
import com.ralrevio.bolt.ui.pages.BFooterView.IFooterAction;
import com.ralrevio.bolt.ui.view.BSensorItemView;
import com.ralrevio.boltcommon.cfg.BCfgManager;
import com.ralrevio.boltcommon.cfg.BPageDefn;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.devices.btle.BTLEStrings;
import com.ralrevio.crux.codecs.bolt.CruxBoltUpgradeState;
import com.ralrevio.support.app.Hockey;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.stdprocessors.StdManualZeroProcessor;
import com.ralrevio.support.stdprocessors.StdPioneerPmProcessor;
import com.ralrevio.support.stdprocessors.StdSpinDownProcessor;
import com.ralrevio.support.stdsensors.StdSensor;
import com.ralrevio.support.stdsensors.StdSensorManager;
import com.ralrevio.support.stdsensors.StdSensorProfileManager;
import com.ralrevio.support.stdsensors.StdSensorQuery;

import java.util.Comparator;

import static com.ralrevio.bolt.ui.pages.BFooterView.FooterAction.FORGET_PHONE;
import static com.ralrevio.bolt.ui.pages.BFooterView.FooterAction.MANUAL_ZERO_START;
import static com.ralrevio.bolt.ui.pages.BFooterView.FooterAction.MORE;
import static com.ralrevio.bolt.ui.pages.BFooterView.FooterAction.NONE;
import static com.ralrevio.bolt.ui.pages.BFooterView.FooterAction.NOTIF_DISMISS;
import static com.ralrevio.bolt.ui.pages.BFooterView.FooterAction.NOTIF_REMOTE_MORE;
import static com.ralrevio.bolt.ui.pages.BFooterView.FooterAction.PUSH_DEBUG_MENU;
import static com.ralrevio.bolt.ui.pages.BFooterView.FooterAction.PUSH_QR_PAGE;
import static com.ralrevio.bolt.ui.pages.BFooterView.FooterAction.PUSH_SYSINFO_MENU;
import static com.ralrevio.bolt.ui.pages.BFooterView.FooterAction.SELECT;
import static com.ralrevio.bolt.ui.pages.BFooterView.FooterAction.SETTINGS_ADD;
import static com.ralrevio.bolt.ui.pages.BFooterView.FooterAction.SETTINGS_BACKLIGHT_BUTTON;
import static com.ralrevio.bolt.ui.pages.BFooterView.FooterAction.SETTINGS_INDOOR;
import static com.ralrevio.bolt.ui.pages.BFooterView.FooterAction.SETTINGS_LED_MODE_HR;
import static com.ralrevio.bolt.ui.pages.BFooterView.FooterAction.SETTINGS_LED_MODE_OFF;
import static com.ralrevio.bolt.ui.pages.BFooterView.FooterAction.SETTINGS_LED_MODE_PWR;
import static com.ralrevio.bolt.ui.pages.BFooterView.FooterAction.SETTINGS_LED_MODE_SPD;
import static com.ralrevio.bolt.ui.pages.BFooterView.FooterAction.SETTINGS_OFF;
import static com.ralrevio.bolt.ui.pages.BFooterView.FooterAction.SETTINGS_ON;
import static com.ralrevio.bolt.ui.pages.BFooterView.FooterAction.SETTINGS_OUTDOOR;
import static com.ralrevio.bolt.ui.pages.BFooterView.FooterAction.SETTINGS_SAVE;
import static com.ralrevio.bolt.ui.pages.BFooterView.FooterAction.SETTINGS_UNPAIR_SENSOR;
import static com.ralrevio.bolt.ui.pages.BFooterView.FooterAction.SPINDOWN_START;

/**
 * Supplies the adapter through createAdapter and the listeners that decide when to call the
 * inherited refreshItems and refreshFooter.
 */
public class BSettingsFragment extends BMenuFragment {

    /**
     * Footer action for Pioneer power meters, built as a custom IFooterAction so the button
     * reports the enum value FooterAction.PIONEER_PM_MANUAL_ZERO_START while showing the short
     * manual-zero text; SensorItem.onFooterAction matches it through that enum value.
     */
    private static final IFooterAction PIONEER_PM_MANUAL_ZERO_START = new IFooterAction() {
        @Override
        @NonNull
        public FooterAction getFooterAction() {
            return FooterAction.PIONEER_PM_MANUAL_ZERO_START;
        }

        @Override
        @NonNull
        public Object getFooterText() {
            return R.string.MANUAL_ZERO_SHORT;
        }
    };

    /**
     * Lists only sensors that are requested and that sit on one of the five listed network types;
     * a requested sensor on any other network type does not appear in the menu.
     */
    @NonNull
    private static final StdSensorQuery PAIRED_SENSORS = new StdSensorQuery()
            .onlyRequested()
            .only(HardwareConnectorTypes.NetworkType.ANT, HardwareConnectorTypes.NetworkType.BTLE,
                    HardwareConnectorTypes.NetworkType.SIM, HardwareConnectorTypes.NetworkType.ANT_SHIMANO,
                    HardwareConnectorTypes.NetworkType.ANT_PIONEER);

    @NonNull
    private static final Logger L = new Logger("BSettingsFragment");

    @Override
    @NonNull
    public BPageDefn getPageDefn() {
        return new BPageDefn(BPageDefn.BPageType.SETTINGS, 0);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops the same six listeners that onResume starts, keeping start and stop paired across
        // the page's lifetime.
        mStdSensorListener.stop();
        mStdSensorManagerListener.stop();
        mBBtleManagerListener.stop();
        mBUpgradeManagerListener.stop();
        mStdCfgManagerListener.stop();
        mBNotifManagerListener.stop();

        // Releases the wake lock registered under id 3 in onResume; both calls use the same id so
        // they stay paired.
        BBacklightManager.get().deregisterWakeLock(3);
    }

    @Override
    public void onResume() {
        super.onResume();

        Activity activity = getActivity();
        // Each listener starts with the host activity; every start here has a matching stop in
        // onPause.
        mStdSensorListener.start(activity);
        mStdSensorManagerListener.start(activity);
        mBBtleManagerListener.start(activity);
        mBUpgradeManagerListener.start(activity);
        mStdCfgManagerListener.start(activity);
        mBNotifManagerListener.start(activity);

        // Holds wake lock id 3 for as long as the settings page is resumed.
        BBacklightManager.get().registerWakeLock(3);

        // Clears the sensor manager's left-at-home duration each time the settings page comes to
        // the front.
        StdSensorManager.get().resetLeftAtHomeDuration();
    }

    /**
     * Only WORKOUT_TYPE changes matter here, because outdoorItem picks its footer from the workout
     * type; every other config type falls through the switch and is ignored.
     */
    @NonNull
    private final StdCfgManager.Listener mStdCfgManagerListener = new StdCfgManager.Listener() {
        @Override
        protected void onCfgChanged(@Nullable String appToken, int profileId, @NonNull StdCfgManager.StdCfgType stdCfgType, String tag) {

            switch (stdCfgType) {
                case WORKOUT_TYPE:
                    L.i("<< StdCfgManager onCfgChanged", stdCfgType);
                    refreshFooter("workout type changed");
                    break;
            }
        }
    };

    /**
     * A missed remote notification adds or removes the notifications section at the top of the
     * list, so the items are rebuilt.
     */
    @NonNull
    private final BNotifManager.Listener mBNotifManagerListener = new BNotifManager.Listener() {
        @Override
        protected void onMissedRemoteNotifChanged() {
            L.i("<< BNotifManager onMissedRemoteNotifChanged");
            refreshItems(true, "onMissedRemoteNotifChanged");
        }
    };

    /**
     * sysInfoItem derives its asterisk from the upgrade action, so any upgrade state or download
     * progress change refreshes the items.
     */
    @NonNull
    private final BUpgradeManager.Listener mBUpgradeManagerListener = new BUpgradeManager.Listener() {
        @Override
        protected void onUpgradeStateChanged(int upgradeState, int downloadPercent) {
            L.i("<< BUpgradeManager onUpgradeStateChanged", CruxBoltUpgradeState.toString(upgradeState), downloadPercent);
            refreshItems(true, "onUpgradeStateChanged");
        }
    };

    /**
     * phoneItem switches its text and footer between forget and pair from the bond and connection
     * state, so advertising start, companion connect and companion disconnect all refresh the
     * items.
     */
    @NonNull
    private final BBtleManager.Listener mBBtleManagerListener = new BBtleManager.Listener() {
        @Override
        protected void onBtleAdvertisingStarted() {
            L.i("<< BBtleManager onBtleAdvertisingStarted");
            refreshItems(true, "onBtleAdvertisingStarted");
        }

        @Override
        protected void onCompanionConnected(BluetoothDevice device) {
            L.i("<< BBtleManager onCompanionConnected", BTLEStrings.device(device));
            refreshItems(true, "onCompanionConnected");
        }

        @Override
        protected void onCompanionDisconnected(BluetoothDevice device) {
            L.i("<< BBtleManager onCompanionDisconnected", BTLEStrings.device(device));
            refreshItems(true, "onCompanionDisconnected");
        }
    };

    /**
     * Pairing or unpairing changes which sensors PAIRED_SENSORS returns, so these events pass
     * true, like the other handlers whose events change what recreateItems builds.
     */
    @NonNull
    private final StdSensorProfileManager.Listener mStdSensorManagerListener = new StdSensorProfileManager.Listener() {
        @Override
        protected void onSensorPaired(int sensorId, String intentTag) {
            L.i("<< StdSensorProfileManager onSensorPaired", sensorId);
            refreshItems(true, "onSensorPaired");
        }

        @Override
        protected void onSensorUnpaired(int sensorId, String intentTag) {
            L.i("<< StdSensorProfileManager onSensorUnpaired", sensorId);
            refreshItems(true, "onSensorUnpaired");
        }
    };

    /**
     * Connection and merge events pass false; a requested-state change alters what the
     * onlyRequested query in PAIRED_SENSORS returns, so it passes true.
     */
    @NonNull
    private final StdSensor.Listener mStdSensorListener = new StdSensor.Listener() {
        @Override
        protected void onConnectionStateChanged(int sensorId, @NonNull HardwareConnectorEnums.SensorConnectionState oldConnectionState) {
            L.i("<< StdSensor onSensorConnectionStateChanged", sensorId);
            refreshItems(false, "onConnectionStateChanged");
        }

        @Override
        protected void onMerged(int sensorId) {
            L.i("<< StdSensor onMerged", sensorId);
            refreshItems(false, "onMerged");
        }

        @Override
        protected void onRequestedStateChanged(int sensorId, boolean requested) {
            L.i("<< StdSensor onRequestedStateChanged", sensorId, "requested=" + requested);
            refreshItems(true, "onRequestedStateChanged");
        }
    };

    /**
     * Uptime in milliseconds of the last RSSI request; -1 means none has been sent yet, so the
     * first refreshView always sends one.
     */
    private long lastRssiRefreshTimeMs = -1;

    @Override
    public void refreshView(@Nullable String reason) {
        super.refreshView(reason);

        // Limits RSSI requests to one per 10000 ms of uptime. With the last request at 50000 ms, a
        // refresh at 55000 ms (elapsed 5000) sends nothing, while one at 61000 ms (elapsed 11000)
        // sends and stores 61000.
        if ((lastRssiRefreshTimeMs == -1) || (TimePeriod.upTimeElapsedMs(lastRssiRefreshTimeMs) > 10000)) {
            // Requested here once per interval, not per row, so the number of SensorItems drawn
            // does not change how many requests go out.
            StdSensorManager.get().sendGetAllRssi();
            lastRssiRefreshTimeMs = TimePeriod.upTimeMs();
        }
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    /**
     * Each fragment gets its own Adapter; its item fields are built once, when the adapter is
     * constructed, and are reused on every recreateItems.
     */
    @Override
    protected BMenuAdapter createAdapter(@NonNull Context context) {
        return new Adapter(context);
    }

    /**
     * Holds fixed item instances as fields and, in recreateItems, arranges them alongside items
     * created fresh on each call for the missed notification, sensor profiles and sensors. The
     * fixed items query the managers on each call, so reusing them across rebuilds still shows
     * current values.
     */
    private class Adapter extends BMenuAdapter {

        @NonNull
        final BMenuItemLR sysInfoItem = new BMenuItemLR() {

            @Override
            protected Object getCenter() {
                // Appends an asterisk when isActionRequired reports upgrade action 1 or 2; any
                // other action value shows the plain label.
                final String leftStr = getStringNonNull(R.string.ba_settings_sys_info);
                if (isActionRequired())
                    return leftStr + "*";
                return leftStr;
            }

            @Override
            @NonNull
            protected FooterInfo getFooterInfo() {
                // Only the center button is set; onFooterAction below returns false for every
                // action, PUSH_SYSINFO_MENU included.
                return new FooterInfo(NONE, PUSH_SYSINFO_MENU, NONE, false);
            }

            @Override
            protected boolean onFooterAction(@NonNull FooterAction action) {
                return false;
            }

            boolean isActionRequired() {
                int upgradeAction = BUpgradeManager.get().getUpgradeAction();
                return upgradeAction == 1 || upgradeAction == 2;
            }
        };

        @NonNull
        final BMenuItemLR phoneItem = new BMenuItemLR() {

            @Override
            protected Object getCenter() {
                final BBtleManager btleManager = BBtleManager.get();
                // Bonded or connected both count as paired; the item offers pairing only when
                // neither holds. getFooterInfo applies the same test so the label and footer
                // agree.
                if (btleManager.isBonded() || btleManager.isConnected()) {
                    return getString(R.string.ba_settings_forget_phone);
                } else {
                    return getString(R.string.ba_settings_pair_phone);
                }
            }

            @Override
            @NonNull
            protected FooterInfo getFooterInfo() {
                final BBtleManager btleManager = BBtleManager.get();
                if (btleManager.isBonded() || btleManager.isConnected()) {
                    return new FooterInfo(NONE, FORGET_PHONE, NONE, false);
                } else {
                    // When unpaired, the center button pushes the QR page, an action that
                    // onFooterAction does not handle and returns false for.
                    return new FooterInfo(NONE, PUSH_QR_PAGE, NONE, false);
                }
            }

            @Override
            protected boolean onFooterAction(@NonNull FooterAction action) {

                switch (action) {
                    case FORGET_PHONE:
                        // Only FORGET_PHONE is handled here, and the request goes to BNotifManager
                        // rather than BBtleManager.
                        BNotifManager.get().requestForgetPhone();
                        return true;
                }

                return false;
            }
        };

        /**
         * A single divider instance: recreateItems adds it after a missed notification and again
         * before phoneItem.
         */
        @NonNull
        final BMenuItemDivider dividerItem = new BMenuItemDivider();

        @NonNull
        final BMenuItemLR uploadLogItem = new BMenuItemLR() {

            @Override
            protected Object getCenter() {
                // Plain text labels rather than string resources; the center text switches while a
                // log upload is running.
                return BParseManager.get().isUploadingLogs() ?  "SENDING LOGS" : "SEND LOGS";
            }

            @Override
            @NonNull
            protected FooterInfo getFooterInfo() {
                // The center is an IFooterAction evaluated on each query. While logs upload it
                // reports NONE with empty text, so no second upload can be started until the first
                // ends.
                return new FooterInfo(
                        NONE,
                        new IFooterAction() {
                            @Override
                            @NonNull
                            public FooterAction getFooterAction() {
                                return BParseManager.get().isUploadingLogs() ? NONE : SETTINGS_SAVE;
                            }

                            @Override
                            @NonNull
                            public Object getFooterText() {
                                return BParseManager.get().isUploadingLogs() ? "" : "SEND";
                            }
                        },
                        NONE, false);
            }

            @Override
            protected boolean onFooterAction(@NonNull FooterAction action) {
                switch (action) {
                    // On this item SETTINGS_SAVE stands for the send action and starts the log
                    // upload.
                    case SETTINGS_SAVE:
                        BParseManager.get().uploadParseLogs();
                        return true;
                }

                return false;
            }
        };

        @NonNull
        final BMenuItemLR debugItem = new BMenuItemLR(getString(R.string.ba_settings_debug_menu)) {

            // Built once per item and returned on every call, since this footer never depends on
            // state.
            @NonNull
            final FooterInfo footerInfo = new FooterInfo(NONE, PUSH_DEBUG_MENU, NONE, false);

            @Override
            @NonNull
            protected FooterInfo getFooterInfo() {
                return footerInfo;
            }
        };

        @NonNull
        final BMenuItemLR plannedWorkoutItem = new BMenuItemLR(R.string.PLANNED_WORKOUTS, null) {

            @Override
            @NonNull
            public FooterInfo getFooterInfo() {
                return new FooterInfo(NONE, SELECT, NONE, false);
            }

            @Override
            protected boolean onFooterAction(@NonNull FooterAction action) {
                // SELECT opens the plan list page; any other action is logged as an error and
                // returns false.
                switch (action) {
                    case SELECT:
                        getParent().showPlanListPage();
                        return true;

                    default:
                        L.e("onFooterAction unexpected LED mode action", action);
                        return false;
                }
            }
        };

        @NonNull
        final BMenuItemLR ledModeItem = new BMenuItemLR(R.string.ba_settings_leds, null) {

            @Override
            @Nullable
            protected Object getRight() {
                // Seven modes map to four labels: 0 off, 1 and 4 speed, 2 and 5 power, 3 and 6 HR;
                // any other value shows no right text.
                int ledMode = BACfgManager.get().getLedMode();

                switch (ledMode) {
                    case 0:
                        return R.string.ba_settings_off;
                    case 1:
                    case 4:
                        return R.string.SPEED;
                    case 2:
                    case 5:
                        return R.string.POWER;
                    case 3:
                    case 6:
                        return R.string.HR;
                    default:
                        return null;
                }
            }

            @Override
            @NonNull
            public FooterInfo getFooterInfo() {
                BACfgManager cfg = BACfgManager.get();

                // The footer offers the mode that follows the current one, so one press advances
                // the cycle. For current mode 1, getNextBLedMode gives 5, which maps to
                // SETTINGS_LED_MODE_PWR.
                int nextBLedMode = getNextBLedMode(cfg.getLedMode());

                // Maps the next mode to the footer action that names it, using the same value
                // pairs as getRight.
                switch (nextBLedMode) {
                    case 0:
                        return new FooterInfo(NONE, SETTINGS_LED_MODE_OFF, NONE, false);
                    case 1:
                    case 4:
                        return new FooterInfo(NONE, SETTINGS_LED_MODE_SPD, NONE, false);
                    case 2:
                    case 5:
                        return new FooterInfo(NONE, SETTINGS_LED_MODE_PWR, NONE, false);
                    case 3:
                    case 6:
                        return new FooterInfo(NONE, SETTINGS_LED_MODE_HR, NONE, false);
                    default:
                        Hockey.assert_(nextBLedMode);
                        return FooterInfo.NONE;
                }
            }

            @Override
            protected boolean onFooterAction(@NonNull FooterAction action) {
                final BACfgManager cfg = BACfgManager.get();

                // Each action writes one fixed mode (off 0, speed 1, power 5, HR 6), so after any
                // press the stored mode is one of those four. For example, from mode 2 the footer
                // offers HR and the press stores 6.
                switch (action) {
                    case SETTINGS_LED_MODE_OFF:
                        cfg.setLedMode(0);
                        return true;
                    case SETTINGS_LED_MODE_SPD:
                        cfg.setLedMode(1);
                        return true;
                    case SETTINGS_LED_MODE_PWR:
                        cfg.setLedMode(5);
                        return true;
                    case SETTINGS_LED_MODE_HR:
                        cfg.setLedMode(6);
                        return true;
                    default:
                        L.e("onFooterAction unexpected LED mode action", action);
                        return false;
                }
            }
        };

        @NonNull
        final BMenuItemLR backlightItem = new BMenuItemLR() {

            @Override
            @NonNull
            protected FooterInfo getFooterInfo() {
                final BACfgManager cfg = BACfgManager.get();
                int backlightCfg = cfg.getBacklightCfg();

                // The footer offers the next setting in the cycle 0 to 2 to 1 to 0. Config 0
                // offers SETTINGS_OFF, config 2 offers the timed button, and config 1 offers
                // SETTINGS_ON.
                switch (backlightCfg) {
                    case 0:
                        return new FooterInfo(NONE, SETTINGS_OFF, NONE, false);

                    case 1:
                        return new FooterInfo(NONE, SETTINGS_ON, NONE, false);

                    case 2:
                        // The timed button is an IFooterAction, so its text (the duration in
                        // seconds followed by the unit string) is read from config whenever the
                        // footer is drawn.
                        final IFooterAction center = new IFooterAction() {
                            @Override
                            @NonNull
                            public FooterAction getFooterAction() {
                                return SETTINGS_BACKLIGHT_BUTTON;
                            }

                            @Override
                            @NonNull
                            public Object getFooterText() {
                                return cfg.getBacklightDurationSec() + getString(R.string.sec);
                            }
                        };

                        return new FooterInfo(NONE, center, NONE, false);
                    default:
                        // Any config value outside 0 to 2 asserts and leaves the footer empty.
                        Logger.assert_(backlightCfg);
                        return FooterInfo.NONE;
                }
            }

            @Override
            protected Object getLeft() {
                return R.string.ba_settings_backlight;
            }

            @Override
            protected Object getRight() {
                final BACfgManager cfg = BACfgManager.get();
                int backlightCfg = cfg.getBacklightCfg();

                // The right label shows the current setting: 0 shows on, 1 shows the timed
                // duration (a duration of 10 shows 10 followed by the sec string), and 2 shows
                // off.
                switch (backlightCfg) {
                    case 0:
                        return R.string.ba_settings_on;

                    case 1:
                        return cfg.getBacklightDurationSec() + getString(R.string.sec);

                    case 2:
                        return R.string.ba_settings_off;
                }

                // Config values outside 0 to 2 assert and show an empty string.
                Logger.assert_(backlightCfg);
                return "";
            }

            @Override
            protected boolean onFooterAction(@NonNull FooterAction action) {
                final BACfgManager cfg = BACfgManager.get();

                // Footer actions set the config: ON to 0, OFF to 2 and BACKLIGHT_BUTTON to 1, the
                // same values getRight labels.
                switch (action) {
                    case SETTINGS_ON:
                        cfg.setBacklightCfg(0);
                        return true;

                    case SETTINGS_OFF:
                        cfg.setBacklightCfg(2);
                        return true;

                    case SETTINGS_BACKLIGHT_BUTTON:
                        cfg.setBacklightCfg(1);
                        return true;
                }

                L.e("onFooterAction unexpected backlight action", action);
                return false;
            }
        };

        @NonNull
        final BMenuItemLR outdoorItem = new BMenuItemLR() {

            @Override
            @NonNull
            protected FooterInfo getFooterInfo() {
                BACfgManager cfg = BACfgManager.get();
                // Workout type 61 blanks the whole footer; the outdoor flag is read only for other
                // workout types.
                if (cfg.getAppWorkoutType(null, null) == 61) {
                    // Trainer workout type select
                    return new FooterInfo(NONE, NONE, NONE, false);
                }

                // The footer offers the opposite of the current mode: outdoor offers indoor, and
                // indoor offers outdoor.
                if (cfg.isOutdoorMode()) {
                    return new FooterInfo(NONE, SETTINGS_INDOOR, NONE, false);
                }

                return new FooterInfo(NONE, SETTINGS_OUTDOOR, NONE, false);
            }

            @Override
            protected Object getLeft() {
                return R.string.ba_settings_location;
            }

            @Override
            protected Object getRight() {
                BACfgManager cfg = BACfgManager.get();
                // Checked before the outdoor flag, as in getFooterInfo, so both methods agree when
                // the workout type is 61.
                if (cfg.getAppWorkoutType(null, null) == 61) {
                    return R.string.ba_settings_kickr;
                }

                if (cfg.isOutdoorMode()) {
                    return R.string.ba_settings_outdoor;
                }

                return R.string.ba_settings_indoor;
            }

            @Override
            protected boolean onFooterAction(@NonNull FooterAction action) {
                BACfgManager cfg;
                // Config is fetched only in the two handled cases; any other action returns false
                // without touching it.
                switch (action) {
                    case SETTINGS_INDOOR:
                        cfg = BACfgManager.get();
                        cfg.setOutdoorMode(false);
                        return true;
                    case SETTINGS_OUTDOOR:
                        cfg = BACfgManager.get();
                        cfg.setOutdoorMode(true);
                        return true;
                }

                return false;
            }
        };

        /**
         * getStringNonNull runs in the field initializer, so the header text is fixed when the
         * Adapter is built.
         */
        @NonNull
        final BMenuItemHeader sensorHeader = new BMenuItemHeader(getStringNonNull(R.string.ba_settings_sensors));

        @NonNull
        final BMenuItemLR addSensorItem = new BMenuItemLR(R.string.ba_settings_add_a_sensor) {

            @NonNull
            @Override
            protected FooterInfo getFooterInfo() {
                // The only footer action is SETTINGS_ADD, which opens the discovery page.
                return new FooterInfo(NONE, SETTINGS_ADD, NONE, false);
            }

            @Override
            protected boolean onFooterAction(@NonNull FooterAction action) {
                switch (action) {
                    case SETTINGS_ADD:
                        getParent().showDiscoveryPage();
                        return true;
                }
                return false;
            }

        };

        /**
         * Literal header text, not a string resource.
         */
        @NonNull
        final BMenuItemHeader sensorProfileHeader = new BMenuItemHeader("PROFILES");

        @NonNull
        final BMenuItemHeader notificationsHeader = new BMenuItemHeader(getStringNonNull(R.string.ba_settings_notifications));

        /**
         * The item recreateItems picks for initial selection: the missed notification when one
         * exists, otherwise backlightItem.
         */
        private BMenuItem defaultSelectedItem;

        public Adapter(@NonNull Context context) {
            super(context);
        }

        @Override
        @Nullable
        protected BMenuItem getDefaultSelectedItem() {
            return defaultSelectedItem;
        }

        @Override
        protected void recreateItems() {
            // Starts from an empty list and no default, so no item from a previous rebuild is
            // kept; the fixed items are re-added and notification, profile and sensor items are
            // created anew.
            clear();
            defaultSelectedItem = null;

            BNotif_Remote remote = BNotifManager.get().getMissedRemoteNotif();
            // When a missed remote notification exists, its section goes first and its item
            // becomes the default selection.
            if (remote != null) {
                add(notificationsHeader);
                RemoteNotifItem remoteNotifItem = new RemoteNotifItem(remote);
                add(remoteNotifItem);
                add(dividerItem);
                defaultSelectedItem = remoteNotifItem;
            }

            add(ledModeItem);
            add(outdoorItem);
            add(backlightItem);

            // Without a missed notification, selection defaults to backlightItem.
            if (defaultSelectedItem == null) {
                defaultSelectedItem = backlightItem;
            }

            add(plannedWorkoutItem);

            StdSensorProfileManager sensorProfileManager = StdSensorProfileManager.get();

            // Copied into an Array so it can be sorted; the profile header and rows are added only
            // when at least one profile id exists.
            Array<Integer> profileIds = new Array<>(sensorProfileManager.getAllProfileIds(false));
            if (!profileIds.isEmpty()) {

                add(sensorProfileHeader);

                // Sorts the ids in ascending numeric order with Integer.compareTo; for ids 3, 1, 2
                // the rows appear as 1, 2, 3.
                profileIds.sortKeepDups(new Comparator<Integer>() {
                    @Override
                    public int compare(@NonNull Integer o1, @NonNull Integer o2) {
                        return o1.compareTo(o2);
                    }
                });

                for (Integer profileId : profileIds) {
                    // "?" is the fallback name passed to getProfileName.
                    add(new SensorProfileItem(profileId, sensorProfileManager.getProfileName(profileId, "?")));
                }
            }

            add(sensorHeader);

            StdSensorManager manager = StdSensorManager.get();

            // One SensorItem per sensor matching PAIRED_SENSORS, in the order the manager returns
            // them; the header and the add-sensor row appear even when there are no sensors.
            for (StdSensor sensor : manager.getSensors(PAIRED_SENSORS)) {
                add(new SensorItem(sensor));
            }

            add(addSensorItem);

            add(dividerItem);
            add(phoneItem);
            add(sysInfoItem);

            final BCfgManager cfgManager = BCfgManager.get();

            // The log upload row appears only at user log level 2, and the debug row only for
            // beta-plus user profiles.
            if (cfgManager.getUserLogLevel() == 2)
                add(uploadLogItem);

            if (cfgManager.getUserProfile().isBetaPlus())
                add(debugItem);

        }
    }

    /**
     * Returns the next LED mode in the cycle off 0, speed 1, power 5, HR 6. Modes 2, 3 and 4 join
     * that cycle at the step after their label: 2 (power) goes to 6, 3 (HR) to 0 and 4 (speed) to
     * 5. Unknown values assert and restart at 0.
     */
    private static int getNextBLedMode(int ledMode) {
        switch (ledMode) {
            case 0:
                return 1;
            case 1:
                return 5;
            case 2:
                return 6;
            case 3:
                return 0;
            case 4:
                return 5;
            case 5:
                return 6;
            case 6:
                return 0;
            default:
                Hockey.assert_(ledMode);
                return 0;
        }
    }

    // //////////
    // SensorProfileItem
    // //////////

    private class SensorProfileItem extends BMenuItemLR {

        /**
         * Profile this row stands for; it is fixed for the item's life, while the selected state
         * is read from the manager on each call.
         */
        private final int profileId;

        SensorProfileItem(int profileId, @NonNull String name) {
            super(name, "");
            this.profileId = profileId;
        }

        @Override
        @Nullable
        protected Object getRight() {
            StdSensorProfileManager sensorProfileManager = StdSensorProfileManager.get();
            // The right column shows SEL for a selected profile and is empty otherwise.
            return sensorProfileManager.isSelected(profileId) ? "SEL" : "";
        }

        @Override
        @NonNull
        protected FooterInfo getFooterInfo() {
            return new FooterInfo(NONE, SELECT, NONE);
        }

        @Override
        protected boolean onFooterAction(@NonNull FooterAction action) {
            switch (action) {

                case SELECT:
                    StdSensorProfileManager sensorProfileManager = StdSensorProfileManager.get();
                    // SELECT toggles the profile: an unselected profile is selected and a selected
                    // one is unselected. getRight reads the manager, so SEL follows the change
                    // when the row is redrawn.
                    if (!sensorProfileManager.isSelected(profileId)) {
                        sensorProfileManager.select(profileId, true);
                    } else {
                        sensorProfileManager.unselect(profileId);
                    }
                    return true;
            }

            return false;
        }
    }

    private class RemoteNotifItem extends BMenuItem {

        @NonNull
        private final BNotif_Remote notif;

        public RemoteNotifItem(@NonNull BNotif_Remote notif) {
            this.notif = notif;
        }

        @Override
        @NonNull
        protected View createView(@NonNull Context context) {
            // The view is filled right after creation by the same populateView used for later
            // updates, so both paths draw it alike.
            BNotif_RemoteView view = new BNotif_RemoteView(context);
            populateView(view);
            return view;
        }

        @Override
        @NonNull
        protected FooterInfo getFooterInfo() {

            FooterAction right;

            // More is offered only when the notification supports it; dismiss is always the center
            // action.
            if (notif.isSupportsMore()) {
                right = NOTIF_REMOTE_MORE;
            } else {
                right = NONE;
            }

            return new FooterInfo(NONE, NOTIF_DISMISS, right);
        }

        @Override
        protected boolean onFooterAction(@NonNull FooterAction action) {

            switch (action) {
                case NOTIF_REMOTE_MORE:
                    // Shows the details screen by the notification's remote id and leaves the list
                    // unchanged.
                    BNotifManager.get().showRemoteNotifDetailsScreen(notif.getRemoteId(), false);
                    return true;

                case NOTIF_DISMISS:
                    // Dismisses the notification and then rebuilds the items, so recreateItems
                    // reads the missed notification again.
                    BNotifManager.get().dismissRemoteNotif(notif.getRemoteId());
                    refreshItems(true, "onFooterAction");
                    return true;
            }

            return false;
        }

        @Override
        protected void populateView(@NonNull View v) {
            BNotif_RemoteView view = (BNotif_RemoteView) v;

            // Selection is read at populate time, so the view reflects whether this row is the
            // selected item.
            boolean selected = isItemSelected(this);

            view.refreshView(notif, selected, false);
            // Notification rows use a fixed height of 112.
            view.setMenuItemHeight(112);
        }
    }

    // //////////
    // SensorItem
    // //////////

    private class SensorItem extends BMenuItem {

        @NonNull
        private final StdSensor sensor;

        SensorItem(@NonNull StdSensor sensor) {
            this.sensor = sensor;
        }

        @Override
        @NonNull
        protected View createView(@NonNull Context context) {
            BSensorItemView view = new BSensorItemView(context);
            populateView(view);
            return view;
        }

        @Override
        @NonNull
        protected FooterInfo getFooterInfo() {
            // A disconnected sensor offers only unpair and more. A connected one also gets a left
            // action from the first processor found, in the order spin-down, Pioneer power meter,
            // manual zero; a sensor with both spin-down and manual zero processors therefore shows
            // SPINDOWN_START.
            if (!sensor.isConnected()) {
                return new FooterInfo(NONE, SETTINGS_UNPAIR_SENSOR, MORE);
            } else {
                if (sensor.getProcessor(StdSpinDownProcessor.class) != null) {
                    return new FooterInfo(SPINDOWN_START, SETTINGS_UNPAIR_SENSOR, MORE);
                } else if (sensor.getProcessor(StdPioneerPmProcessor.class) != null) {
                    return new FooterInfo(PIONEER_PM_MANUAL_ZERO_START, SETTINGS_UNPAIR_SENSOR, MORE);
                } else if (sensor.getProcessor(StdManualZeroProcessor.class) != null) {
                    return new FooterInfo(MANUAL_ZERO_START, SETTINGS_UNPAIR_SENSOR, MORE);
                } else {
                    return new FooterInfo(NONE, SETTINGS_UNPAIR_SENSOR, MORE);
                }
            }
        }

        @Override
        protected boolean onFooterAction(@NonNull FooterAction action) {
            switch (action) {
                case MORE:
                    getParent().showSensorInfoPage(sensor.getSensorId());
                    return true;

                case SETTINGS_UNPAIR_SENSOR:
                    StdSensorProfileManager pm = StdSensorProfileManager.get();
                    // Unpairs the sensor using StdSensorProfileManager.DEFAULT_PROFILE; this
                    // handler does not call refreshItems itself.
                    pm.unpair(sensor, StdSensorProfileManager.DEFAULT_PROFILE, null);
                    return true;

                case SPINDOWN_START:
                    getParent().showSpinDownPage(sensor.getSensorId(), false);
                    return true;

                case MANUAL_ZERO_START:
                    getParent().showManualZeroPage(sensor.getSensorId());
                    return true;

                // Matches the enum value reported by the Pioneer footer action at the top of the
                // class; unlike the other zeroing paths, it pushes a fragment without passing the
                // sensor id.
                case PIONEER_PM_MANUAL_ZERO_START:
                    getParent().pushFragment(BPioneerManualZeroFragment.create());
                    return true;

                default:
                    break;
            }

            return false;
        }

        @Override
        protected void populateView(@NonNull View v) {
            // Expects the BSensorItemView built in createView.
            BSensorItemView view = (BSensorItemView) v;

            boolean selected = isItemSelected(this);

            // Name, RSSI bars and selection are read fresh on each populate, so any refresh
            // redraws them from the sensor's current state.
            view.refreshView(sensor.getDisplayName(), sensor.getRssiBars(), selected);
        }
    }

}
