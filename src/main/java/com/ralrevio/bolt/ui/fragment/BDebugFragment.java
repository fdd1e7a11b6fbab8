/*
 * Builds a debug menu page whose adapter fills a list of items. Each item reads its right-hand
 * text live from the configuration, wifi, upload, storage and sensor managers. Footer actions on
 * the items start uploads, request map deletion, force test crashes, open other pages or run a
 * background ping. The fragment starts three listeners in onResume and stops them in onPause, and
 * each callback calls refreshItems so pairing and wifi state stay current while the page is
 * showing. recreateItems rebuilds the whole list, choosing a full developer set or a shorter set
 * based on the user profile, and sensor rows reuse earlier row objects matched by connection id.
 */
package com.ralrevio.bolt.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.format.Formatter;

import com.ralrevio.bolt.BApplication;
import com.ralrevio.bolt.service.notif.BNotifManager;
import com.ralrevio.bolt.service.sys.BACfgManager;
import com.ralrevio.bolt.service.sys.BFileManager;
import com.ralrevio.bolt.service.sys.BParseManager;
import com.ralrevio.bolt.service.wifi.BWifiManager;
import com.ralrevio.bolt.ui.pages.BFooterView;
import com.ralrevio.boltcommon.cfg.BCfgManager;
import com.ralrevio.boltcommon.cfg.BPageDefn;
import com.ralrevio.common.intents.WifiIntentListener;
import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.support.stdsensors.StdDiscoveryManager;
import com.ralrevio.support.stdsensors.StdSensor;
import com.ralrevio.support.stdsensors.StdSensorManager;
import com.ralrevio.support.stdsensors.StdSensorProfileManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Debug page fragment; all menu content lives in the inner Adapter, and the fragment itself only
 * manages listener lifetimes and page metadata for its BMenuFragment base.
 */
public class BDebugFragment extends BMenuFragment {

    /**
     * Logger for the fragment, returned from L(); the adapter keeps a separate logger under its
     * own tag.
     */
    private final static Logger L = new Logger("BDebugFragment");

    /**
     * Takes no arguments; every item reads its state from manager singletons when it is asked for
     * a value.
     */
    public static Fragment newInstance() {
        return new BDebugFragment();
    }

    // ////////////////////////////////////////////////////////////////////////
    // Listeners
    // ////////////////////////////////////////////////////////////////////////

    @NonNull
    private final StdSensor.Listener mStdSensorListener = new StdSensor.Listener() {
        // A sensor type's availability changed; refreshItems gets true here, while the pairing and
        // wifi callbacks pass false, so this is the one listener that asks for the other refresh
        // mode.
        @Override
        protected void onAvailabilityChanged(int sensorType, boolean available) {
            L.i("<< StdSensor onAvailabilityChanged", sensorType, "available=" + available);
            refreshItems(true, "onAvailabilityChanged");
        }
    };

    /**
     * Pairing changes alter what SensorItem.getSelected reports (0 to 1 or back), so both
     * callbacks refresh the list.
     */
    @NonNull
    private final StdSensorProfileManager.Listener mStdSensorManagerListener = new StdSensorProfileManager.Listener() {
        @Override
        protected void onSensorPaired(int sensorId, String intentTag) {
            L.i("<< StdSensor onSensorPaired", sensorId);
            refreshItems(false, "onSensorPaired");
        }

        @Override
        protected void onSensorUnpaired(int sensorId, String intentTag) {
            L.i("<< StdSensor onSensorUnpaired", sensorId);
            refreshItems(false, "onSensorUnpaired");
        }
    };

    /**
     * Refreshes on wifi connection changes so the WIFI INFO rows are re-read; the super call runs
     * the base listener's own handling before the refresh.
     */
    @NonNull
    private final BWifiManager.Listener mWifiManagerListener = new BWifiManager.Listener() {
        @Override
        protected void onWifiConnectionStateChanged(int connectionState) {
            super.onWifiConnectionStateChanged(connectionState);
            refreshItems(false, "onWifiConnectionStateChanged");
        }
    };

    // ////////////////////////////////////////////////////////////////////////
    // BFragment Overrides
    // ////////////////////////////////////////////////////////////////////////


    @Override
    public void onPause() {
        // Listeners are stopped here and restarted in onResume, so their callbacks only refresh
        // the list while the fragment is resumed.
        super.onPause();
        mStdSensorListener.stop();
        mStdSensorManagerListener.stop();
        mWifiManagerListener.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // All three listeners are started with the hosting activity as their context.
        Activity activity = getActivity();
        mStdSensorListener.start(activity);
        mStdSensorManagerListener.start(activity);
        mWifiManagerListener.start(activity);
    }

    // ////////////////////////////////////////////////////////////////////////
    // BMenuFragment Overrides
    // ////////////////////////////////////////////////////////////////////////

    @Override
    protected BMenuAdapter createAdapter(@NonNull Context context) {
        // The base class obtains its item list through this method; every item definition and its
        // ordering live in Adapter.
        return new Adapter(context);
    }

    @Override
    @NonNull
    protected Logger L() {
        // Hands out the static fragment logger, not the adapter's own logger.
        return L;
    }

    // ////////////////////////////////////////////////////////////////////////
    // BFragment Overrides
    // ////////////////////////////////////////////////////////////////////////

    @Override
    @NonNull
    public BPageDefn getPageDefn() {
        // Builds a fresh DEBUG page definition on each call rather than caching one.
        return new BPageDefn(BPageDefn.BPageType.DEBUG, 0);
    }

    @Override
    protected boolean isLeftFooterBack() {
        // Fixed to true for this page, so the left footer is treated as back.
        return true;
    }

    // ////////////////////////////////////////////////////////////////////////
    // Inner Classes
    // ////////////////////////////////////////////////////////////////////////

    private class SensorItem extends ItemToggler {

        /**
         * Sensor this row controls. When addSensorItems reuses the row, this stays the instance
         * the row was first built with, even if the manager now returns a different object with
         * the same connection id.
         */
        @NonNull
        private final StdSensor sensor;

        /**
         * Option labels are indexed 0 to 3 (blank for unpaired, PAIRED, CTING, CONN), matching the
         * values getSelected returns; the left label starts as the display name.
         */
        SensorItem(@NonNull StdSensor sensor) {
            super(sensor.getDisplayName(), "", "PAIRED", "CTING", "CONN");
            this.sensor = sensor;
        }

        /**
         * Ignores the chosen option and flips pairing under the default profile: an unpaired
         * sensor is paired and a paired one unpaired, in both cases with a null third argument.
         */
        @Override
        void onToggle(int option) {
            StdSensorProfileManager pm = StdSensorProfileManager.get();
            if (pm.isPaired(sensor, StdSensorProfileManager.DEFAULT_PROFILE)) {
                pm.unpair(sensor, StdSensorProfileManager.DEFAULT_PROFILE, null);
            } else {
                pm.pair(sensor, StdSensorProfileManager.DEFAULT_PROFILE, null);
            }
        }

        @Override
        protected Object getLeft() {
            // Reads the display name on every call instead of using the value captured in the
            // constructor, so a renamed sensor shows its current name.
            return sensor.getDisplayName();
        }

        @Override
        protected int getSelected() {
            // Checks run from the strongest state down, so a connected sensor reports 3 even
            // though it is also paired. For example, connecting but not connected gives 2, paired
            // and idle gives 1, and anything else gives 0.
            if (sensor.isConnected()) {
                return 3;
            } else if (sensor.isConnecting()) {
                return 2;
            } else if (StdSensorProfileManager.get().isPaired(sensor,
                    StdSensorProfileManager.DEFAULT_PROFILE)) {
                return 1;
            } else {
                return 0;
            }
        }
    }


    /**
     * Holds every debug row as a field, so the same item objects survive each rebuild;
     * recreateItems only chooses which of them are added and in what order.
     */
    private class Adapter extends BMenuFragment.BMenuAdapter {

        // ////////////////////////////////////////////////////////////////////////
        // Nav Items
        // ////////////////////////////////////////////////////////////////////////

        @NonNull
        final BMenuItemLR crashMeItem = new BMenuItemLR("Crash Me", "") {

            // The footer offers two actions, and both end by throwing AssertionError on the
            // calling thread to crash the app on demand.
            @NonNull
            @Override
            protected BFooterView.FooterInfo getFooterInfo() {
                return new BFooterView.FooterInfo(BFooterView.FooterAction.NONE, BFooterView.FooterAction.SETTINGS_TOGGLE, BFooterView.FooterAction.SETTINGS_SAVE);
            }

            @Override
            protected boolean onFooterAction(@NonNull BFooterView.FooterAction action) {
                // SETTINGS_TOGGLE throws at once; SETTINGS_SAVE first calls
                // BApplication.testModeCrashOnStartup and then throws the same error. Any other
                // action returns false as unhandled.
                switch (action) {
                    case SETTINGS_TOGGLE:
                        throw new AssertionError("User initiated test crash");
                    case SETTINGS_SAVE:
                        BApplication.testModeCrashOnStartup();
                        throw new AssertionError("User initiated test crash");
                    default:
                        return false;
                }
            }
        };

        // ANT
        final ItemToggler enableAntItem = new ItemToggler("Ant Devices", "ON", "OFF") {
            // Option 0 is ON and 1 is OFF, so option 0 enables ANT discovery and any other index
            // disables it; getSelected maps back the same way, with enabled giving 0.
            @Override
            void onToggle(int option) {
                boolean show = option == 0 ? true : false;
                StdDiscoveryManager.get().setNetworkTypeEnabled(HardwareConnectorTypes.NetworkType.ANT, show);
            }

            @Override
            protected int getSelected() {
                boolean show = StdDiscoveryManager.get().isNetworkTypeEnabled(HardwareConnectorTypes.NetworkType.ANT);
                return show ? 0 : 1;
            }
        };

        // BTLE
        final ItemToggler enableBtleItem = new ItemToggler("Btle Devices", "ON", "OFF") {
            // Same ON/OFF index mapping as the ANT row, applied to the BTLE network type.
            @Override
            void onToggle(int option) {
                boolean show = option == 0 ? true : false;
                StdDiscoveryManager.get().setNetworkTypeEnabled(HardwareConnectorTypes.NetworkType.BTLE, show);
            }

            @Override
            protected int getSelected() {
                boolean show = StdDiscoveryManager.get().isNetworkTypeEnabled(HardwareConnectorTypes.NetworkType.BTLE);
                return show ? 0 : 1;
            }
        };

        // SIM
        final ItemToggler enableSimItem = new ItemToggler("Sim Devices", "ON", "OFF") {
            // Same mapping again for the SIM network type; the three rows write independent flags
            // on StdDiscoveryManager.
            @Override
            void onToggle(int option) {
                boolean show = option == 0 ? true : false;
                StdDiscoveryManager.get().setNetworkTypeEnabled(HardwareConnectorTypes.NetworkType.SIM, show);
            }

            @Override
            protected int getSelected() {
                boolean show = StdDiscoveryManager.get().isNetworkTypeEnabled(HardwareConnectorTypes.NetworkType.SIM);
                return show ? 0 : 1;
            }
        };

        // SOUND
        final ItemToggler enableSoundItem = new ItemToggler("SOUND", "ON", "OFF") {
            // Inverted compared with the network rows: the row shows whether sound is on, but the
            // stored flag is mute. So option 1 (OFF) sets muted to true, and a muted config reads
            // back as 1.
            @Override
            void onToggle(int option) {
                boolean show = option == 1 ? true : false;
                BACfgManager.get().setMuted(show);
            }

            @Override
            protected int getSelected() {
                boolean mute = BACfgManager.get().isMuted();
                return mute ? 1 : 0;
            }
        };

        @NonNull
        final BMenuItemLR factoryTestItem = new BMenuItemLR("Factory test", "") {

            // The footer carries SETTINGS_TOGGLE with NONE in both other positions; that action
            // opens the test mode page through the home activity and reports itself as handled.
            @NonNull
            @Override
            protected BFooterView.FooterInfo getFooterInfo() {
                return new BFooterView.FooterInfo(BFooterView.FooterAction.NONE, BFooterView.FooterAction.SETTINGS_TOGGLE, BFooterView.FooterAction.NONE);
            }

            @Override
            protected boolean onFooterAction(@NonNull BFooterView.FooterAction action) {
                switch (action) {
                    case SETTINGS_TOGGLE:
                        BDebugFragment.this.getHomeActivity().showTestModePage();
                        return true;
                    default:
                        return false;
                }
            }
        };

        /**
         * Header rows are plain labels; the same header instances are re-added on every rebuild.
         */
        final BMenuItemHeader logHeaderItem = new BMenuItemHeader("LOG FILE");

        @NonNull
        final BMenuItemLR logMarkerItem = new BMenuItemLR("INSERT MARKER", "") {
            @NonNull
            @Override
            protected BFooterView.FooterInfo getFooterInfo() {
                return new BFooterView.FooterInfo(BFooterView.FooterAction.NONE, BFooterView.FooterAction.SETTINGS_SAVE, BFooterView.FooterAction.NONE);
            }

            @Override
            protected boolean onFooterAction(@NonNull BFooterView.FooterAction action) {
                // On SETTINGS_SAVE, writes a block of blank lines and hash rows at error level so
                // the spot is easy to find in the log file, then calls notifySimpleLedBuzzer.
                // Adapter.this.L names the adapter's logger explicitly from inside the anonymous
                // item class.
                switch (action) {
                    case SETTINGS_SAVE:
                        Adapter.this.L.e("");
                        Adapter.this.L.e("");
                        Adapter.this.L.e("");
                        Adapter.this.L.e("################################################");
                        Adapter.this.L.e("################################################");
                        Adapter.this.L.e("########### MARKER MARKER MARKER ###############");
                        Adapter.this.L.e("################################################");
                        Adapter.this.L.e("################################################");
                        Adapter.this.L.e("");
                        Adapter.this.L.e("");
                        Adapter.this.L.e("");
                        BNotifManager.get().notifySimpleLedBuzzer();
                        return true;
                    default:
                        return false;
                }
            }

        };


        final BMenuItemHeader settingsHeaderItem = new BMenuItemHeader("SETTINGS");

        @NonNull
        final BMenuItemLR testNotifItem = new BMenuItemLR("Test Notifications", ">") {
            @NonNull
            @Override
            protected BFooterView.FooterInfo getFooterInfo() {
                return new BFooterView.FooterInfo(BFooterView.FooterAction.NONE, BFooterView.FooterAction.SELECT, BFooterView.FooterAction.NONE);
            }

            @Override
            protected boolean onFooterAction(@NonNull BFooterView.FooterAction action) {
                // SELECT pushes a new BNotifTestFragment each time, so repeated selects create
                // separate instances; the right label is a fixed '>'.
                switch (action) {
                    case SELECT:
                        BNotifTestFragment fragment = new BNotifTestFragment();
                        BDebugFragment.this.pushFragment(fragment);
                        return true;
                    default:
                        return false;
                }
            }

        };

        /**
         * The three upload rows share one pattern: the right label is the status string from
         * BParseManager, read each time getRight is called, and SETTINGS_SAVE starts the matching
         * upload.
         */
        @NonNull
        final BMenuItemLR uploadCrashItem = new BMenuItemLR(">CRASH", "") {

            @NonNull
            @Override
            protected BFooterView.FooterInfo getFooterInfo() {
                return new BFooterView.FooterInfo(BFooterView.FooterAction.NONE, BFooterView.FooterAction.SETTINGS_SAVE, BFooterView.FooterAction.NONE);
            }

            @Override
            protected Object getRight() {
                return BParseManager.get().getCrashStatus();
            }

            @Override
            protected boolean onFooterAction(@NonNull BFooterView.FooterAction action) {
                switch (action) {
                    case SETTINGS_SAVE:
                        BParseManager.get().uploadCrashes();
                        return true;
                    default:
                        return false;
                }
            }

        };

        @NonNull
        final BMenuItemLR uploadLogItem = new BMenuItemLR(">LOG", "") {

            @NonNull
            @Override
            protected BFooterView.FooterInfo getFooterInfo() {
                return new BFooterView.FooterInfo(BFooterView.FooterAction.NONE, BFooterView.FooterAction.SETTINGS_SAVE, BFooterView.FooterAction.NONE);
            }

            @Override
            protected Object getRight() {
                return BParseManager.get().getLogStatus();
            }

            @Override
            protected boolean onFooterAction(@NonNull BFooterView.FooterAction action) {
                switch (action) {
                    case SETTINGS_SAVE:
                        BParseManager.get().uploadParseLogs();
                        return true;
                    default:
                        return false;
                }
            }

        };

        @NonNull
        final BMenuItemLR uploadWorkoutItem = new BMenuItemLR(">WO", "") {

            @NonNull
            @Override
            protected BFooterView.FooterInfo getFooterInfo() {
                return new BFooterView.FooterInfo(BFooterView.FooterAction.NONE, BFooterView.FooterAction.SETTINGS_SAVE, BFooterView.FooterAction.NONE);
            }

            @Override
            protected Object getRight() {
                return BParseManager.get().getWorkoutStatus();
            }

            @Override
            protected boolean onFooterAction(@NonNull BFooterView.FooterAction action) {
                switch (action) {
                    case SETTINGS_SAVE:
                        BParseManager.get().uploadPendingWorkouts();
                        return true;
                    default:
                        return false;
                }
            }
        };

        final BMenuItemHeader storageHeaderItem = new BMenuItemHeader("STORAGE");

        @NonNull
        final BMenuItemLR freeSpace = new BMenuItemLR("Free Space", "") {
            // Reports the usable bytes on the volume that holds the maps folder, in readable form;
            // a null folder shows the readable form of 0 bytes instead of failing.
            @Override
            protected Object getRight() {
                File file = BFileManager.get().getMapsFolder();
                if (file != null) {
                    return FileHelper.getReadableSize(file.getUsableSpace());
                } else {
                    return FileHelper.getReadableSize(0L);
                }
            }
        };

        @NonNull
        final BMenuItemLR deleteUSAMaps = new BMenuItemLR("Delete USA Maps", "") {

            @NonNull
            @Override
            protected BFooterView.FooterInfo getFooterInfo() {
                return new BFooterView.FooterInfo(BFooterView.FooterAction.NONE, BFooterView.FooterAction.DELETE, BFooterView.FooterAction.NONE);
            }

            @Override
            protected boolean onFooterAction(@NonNull BFooterView.FooterAction action) {
                // DELETE passes index 0 for this row, while the EU and AU/NZ rows pass 1 and 2;
                // the index is the only difference between the three items. The request goes
                // through BNotifManager instead of deleting files here.
                switch (action) {
                    case DELETE:
                        BNotifManager.get().requestDeleteMaps(0);
                        return true;
                    default:
                        return false;
                }
            }

        };

        @NonNull
        final BMenuItemLR deleteEUMaps = new BMenuItemLR("Delete EU Maps", "") {

            @NonNull
            @Override
            protected BFooterView.FooterInfo getFooterInfo() {
                return new BFooterView.FooterInfo(BFooterView.FooterAction.NONE, BFooterView.FooterAction.DELETE, BFooterView.FooterAction.NONE);
            }

            @Override
            protected boolean onFooterAction(@NonNull BFooterView.FooterAction action) {
                switch (action) {
                    case DELETE:
                        BNotifManager.get().requestDeleteMaps(1);
                        return true;
                    default:
                        return false;
                }
            }

        };

        @NonNull
        final BMenuItemLR deleteAUMaps = new BMenuItemLR("Delete AU/NZ Maps", "") {

            @NonNull
            @Override
            protected BFooterView.FooterInfo getFooterInfo() {
                return new BFooterView.FooterInfo(BFooterView.FooterAction.NONE, BFooterView.FooterAction.DELETE, BFooterView.FooterAction.NONE);
            }

            @Override
            protected boolean onFooterAction(@NonNull BFooterView.FooterAction action) {
                switch (action) {
                    case DELETE:
                        BNotifManager.get().requestDeleteMaps(2);
                        return true;
                    default:
                        return false;
                }
            }

        };

        /**
         * The option index equals the zoom level, 0 to 2. Both directions throw AssertionError
         * outside that range, so a stored config other than 0, 1 or 2 makes getSelected throw
         * whenever it is called.
         */
        final ItemToggler minZoomItem = new ItemToggler("Min Zoom", "0", "1", "2") {
            @Override
            void onToggle(int option) {
                switch (option) {
                    case 0:
                        BACfgManager.get().setZoomMinLevel(0);
                        break;
                    case 1:
                        BACfgManager.get().setZoomMinLevel(1);
                        break;
                    case 2:
                        BACfgManager.get().setZoomMinLevel(2);
                        break;
                    default:
                        throw new AssertionError("" + option);
                }
            }

            @Override
            protected int getSelected() {
                int zoom = BACfgManager.get().getZoomMinConfig();
                switch (zoom) {
                    case 0:
                        return 0;
                    case 1:
                        return 1;
                    case 2:
                        return 2;
                    default:
                        throw new AssertionError("" + zoom);
                }
            }
        };

        // ------------------------------------------------------------------
        // Wifi Info
        // ------------------------------------------------------------------

        @NonNull
        final BMenuItemLR wifiAllowedItem = new BMenuItemLR("User Allowed", "") {
            @Override
            protected Object getRight() {
                // Yes/No strings for the boolean wifi flags; each read queries BWifiManager at
                // call time.
                return BWifiManager.get().isUserAllowed() ? "Yes" : "No";
            }
        };

        @NonNull
        final BMenuItemLR wifiEnabledItem = new BMenuItemLR("Enabled", "") {
            @Override
            protected Object getRight() {
                return BWifiManager.get().isWifiEnabled("BDebugFragment-WifiItem") ? "Yes" : "No";
            }
        };

        final BMenuItemHeader wifiHeaderItem = new BMenuItemHeader("WIFI INFO");

        @NonNull
        final BMenuItemLR wifiIpItem = new BMenuItemLR("IP", "") {
            @Override
            protected Object getRight() {
                int ipAddress = BWifiManager.get().getCurrentIPAddress();
                String formatted = Formatter.formatIpAddress(ipAddress);
                return formatted;
            }
        };

        BMenuItemLR wifiScanningItem = new BMenuItemLR("Scanning", "") {
            @Override
            protected Object getRight() {
                return BWifiManager.get().isScanning() ? "Yes" : "No";
            }
        };

        BMenuItemLR wifiStateItem = new BMenuItemLR("State", "") {
            @Override
            protected Object getRight() {
                int connState = BWifiManager.get().getConnectionState();
                // Maps the numeric connection state to a label: 0 disconnected, 1 connecting, 2
                // connected, 3 disconnecting, 4 unknown. Any other value throws AssertionError
                // carrying WifiIntentListener's name for it.
                switch (connState) {
                    case 2:
                        return "Connected";
                    case 1:
                        return "Connecting";
                    case 0:
                        return "Disconnected";
                    case 3:
                        return "Disconecting";
                    case 4:
                        return "Unknown";
                    default:
                        throw new AssertionError(WifiIntentListener.WifiConnectionState.toString(connState));
                }
            }
        };

        /**
         * Runs a ten-probe ping off the UI thread and shows the parsed packet loss as the right
         * label.
         */
        @NonNull
        final BMenuItemLR wifiPingItem = new BMenuItemLR("PING", "") {

            // Empty until the first run; set to 'Running..' on select, then to a value such as '0%
            // P/L' or to 'Err' by the worker thread.
            String packetLoss = "";

            @NonNull
            @Override
            protected BFooterView.FooterInfo getFooterInfo() {
                // Uses the shared FI_SELECT footer, so SELECT is the action that starts a run.
                return FI_SELECT;
            }

            @Override
            protected Object getRight() {
                return packetLoss;
            }

            @Override
            protected boolean onFooterAction(@NonNull BFooterView.FooterAction action) {
                switch (action) {
                    case SELECT:
                        packetLoss = "Running..";
                        // The ping blocks for as long as its ten probes take, so it runs on a new
                        // thread; each SELECT starts another thread even if one is already
                        // running.
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String info = ping("google.com");

                                Adapter.this.L.v("\n\n" + info);

                                try {
                                    //parse output to get packet loss.
                                    Pattern pattern = Pattern.compile("[0-9]*?%");
                                    // With find, the lazy pattern returns the first run of digits
                                    // directly followed by %. For example, '10 packets
                                    // transmitted, 10 received, 0% packet loss' gives '0%', shown
                                    // as '0% P/L'. When the ping fails the text is 'Err', which
                                    // has no %, so the label becomes 'Err'.
                                    Matcher m2 = pattern.matcher(info);
                                    if (m2.find()) {
                                        packetLoss = m2.group() + " P/L";
                                    } else {
                                        packetLoss = "Err";
                                    }
                                } catch (PatternSyntaxException e) {
                                }

                                // The fragment may have been detached while the ping was running
                                Activity activity = BDebugFragment.this.getActivity();
                                if (activity != null) {
                                    // The refresh is posted with runOnUiThread because Android
                                    // views may only be changed on the main thread.
                                    activity.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            Adapter.this.refreshItems(false, "wifiPingItem");
                                        }
                                    });
                                }
                            }
                        });
                        thread.start();
                        return true;
                    default:
                        // Unlike the other items, unhandled actions go to the base class's
                        // handling instead of returning false.
                        return super.onFooterAction(action);
                }
            }
        };


        // ------------------------------------------------------------------
        // System Info
        // ------------------------------------------------------------------

        final BMenuItemHeader systemInfoHeaderItem = new BMenuItemHeader("SYSTEM INFO");

        /**
         * Pattern Z prints an RFC 822 offset such as -0800 or +0530. The zone is reset to the
         * current default on each call, so a change of device zone shows without rebuilding the
         * item.
         */
        @NonNull
        final BMenuItemLR timezone = new BMenuItemLR("TZ", "") {
            final DateFormat df = new SimpleDateFormat("Z", Locale.US);

            @Override
            protected Object getRight() {
                df.setTimeZone(TimeZone.getDefault());
                return df.format(new Date());
            }
        };

        /**
         * Formats the current time as 24-hour HH:mm in GMT; Locale.US keeps the digits ASCII
         * whatever the device locale.
         */
        @NonNull
        final BMenuItemLR gmtTime = new BMenuItemLR("GMT", "") {
            final DateFormat df = new SimpleDateFormat("HH:mm", Locale.US);

            @Override
            protected Object getRight() {
                df.setTimeZone(TimeZone.getTimeZone("gmt"));
                return df.format(new Date());
            }
        };

        /**
         * Same format in the default zone, so the gap from the GMT row matches the TZ offset: with
         * +0100 and GMT at 10:00, this row shows 11:00.
         */
        @NonNull
        final BMenuItemLR localTime = new BMenuItemLR("Local", "") {
            final DateFormat df = new SimpleDateFormat("HH:mm", Locale.US);

            @Override
            protected Object getRight() {
                df.setTimeZone(TimeZone.getDefault());
                return df.format(new Date());
            }
        };

        // ////////////////////////////////////////////////////////////////////////
        // Members
        // ////////////////////////////////////////////////////////////////////////

        @NonNull
        private final Logger L = new Logger("BDebugFragment-Adapter");

        /**
         * Sensor rows from the last rebuild, kept so addSensorItems can hand back the same row
         * objects for sensors that are still listed.
         */
        @NonNull
        private final Array<SensorItem> mSensorItems = new Array<>();

        // ////////////////////////////////////////////////////////////////////////
        // Constructor
        // ////////////////////////////////////////////////////////////////////////

        public Adapter(@NonNull Context context) {
            super(context);
        }

        // ////////////////////////////////////////////////////////////////////////
        // BMenuAdapter Overrides
        // ////////////////////////////////////////////////////////////////////////

        @Override
        protected void recreateItems() {
            // The list is cleared first and then refilled from the chosen branch, so each rebuild
            // starts from an empty list.
            L.i("recreateItems");
            clear();

            // Developer profiles get every section; all other profiles get only the log and
            // storage sections added by recreateBetaItems.
            if (BCfgManager.get().getUserProfile().isDev()) {
                recreateDevItems();
            } else {
                recreateBetaItems();
            }
        }

        // ////////////////////////////////////////////////////////////////////////
        // Instance Methods
        // ////////////////////////////////////////////////////////////////////////

        private void recreateDevItems() {
            // The order of the add calls is the on-screen order; the sensor section, with its own
            // header, sits between the test rows and system info.
            add(logHeaderItem);
            add(logMarkerItem);
            add(uploadLogItem);
            add(uploadCrashItem);
            add(uploadWorkoutItem);

            add(storageHeaderItem);
            add(freeSpace);
            add(deleteEUMaps);
            add(deleteUSAMaps);
            add(deleteAUMaps);

            add(wifiHeaderItem);
            add(wifiAllowedItem);
            add(wifiEnabledItem);
            add(wifiScanningItem);
            add(wifiStateItem);
            add(wifiIpItem);
            add(wifiPingItem);

            add(settingsHeaderItem);
            add(enableSoundItem);
            add(enableBtleItem);
            add(enableAntItem);
            add(enableSimItem);
            add(minZoomItem);

            add(factoryTestItem);
            add(testNotifItem);
            add(crashMeItem);

            addSensorItems();

            add(systemInfoHeaderItem);
            add(timezone);
            add(gmtTime);
            add(localTime);
        }

        private void recreateBetaItems() {
            // Shares its two sections, in the same order, with the start of recreateDevItems; a
            // change to either section has to be made in both methods.
            add(logHeaderItem);
            add(logMarkerItem);
            add(uploadLogItem);
            add(uploadCrashItem);
            add(uploadWorkoutItem);

            add(storageHeaderItem);
            add(freeSpace);
            add(deleteEUMaps);
            add(deleteUSAMaps);
            add(deleteAUMaps);
        }

        private void addSensorItems() {

            // A new SENSORS header object is created on each rebuild, unlike the other headers,
            // which are fields.
            add(new BMenuItemHeader("SENSORS"));

            // Copies the previous rows before clearing, so the lookup below still sees them while
            // mSensorItems is refilled for the current sensor list.
            Array<SensorItem> oldSensorItems = new Array<>(mSensorItems);
            mSensorItems.clear();

            for (StdSensor sensor : StdSensorManager.get().getSensors()) {
                String sensorId = sensor.getConnectionParamsSet().getId();

                SensorItem sensorItem = null;

                // Linear search by connection id: a sensor whose id matched a row last time reuses
                // that row, and a new id gets a new SensorItem. Rows for sensors no longer listed
                // are dropped. With n sensors this takes up to n times n comparisons.
                for (SensorItem oldSensorItem : oldSensorItems) {
                    if (oldSensorItem.sensor.getConnectionParamsSet().getId().equals(sensorId)) {
                        sensorItem = oldSensorItem;
                        break;
                    }
                }
                if (sensorItem == null) {
                    sensorItem = new SensorItem(sensor);
                }

                mSensorItems.add(sensorItem);
                add(sensorItem);
            }
        }

    }

    // ////////////////////////////////////////////////////////////////////////
    // Static Methods
    // ////////////////////////////////////////////////////////////////////////

    public static String ping(String host) {

        // Sends ten echo requests (-c 10) to the host and returns the full output. IOException or
        // InterruptedException is printed with a stack trace and turned into the string 'Err', so
        // callers never see an exception.
        try {
            return executeCommand("ping -c 10 " + host);
        } catch (IOException e) {
            e.printStackTrace();
            return "Err";
        } catch (InterruptedException e) {
            e.printStackTrace();
            return "Err";
        }
    }

    /**
     * Runtime.exec splits the command string on whitespace. The method blocks until the process
     * exits and returns stdout, with a newline after every line, only when the exit code is 0.
     */
    public static String executeCommand(String command) throws IOException,
            InterruptedException {
        // give this method a command string, such as ping -c

        // start up a process
        Process process = Runtime.getRuntime().exec(command);

        // let the process finish
        process.waitFor();

        // find out if the command finished successfully
        int exitVal = process.exitValue();
        if (exitVal == 0) {
            // 0 is success, anything else is a failure
            InputStreamReader reader = new InputStreamReader(
                    process.getInputStream());
            BufferedReader buff = new BufferedReader(reader);
            // grab all of the output from the command
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine strips each line terminator, so one is appended back; two lines 'a' and 'b'
            // come back as 'a\nb\n'.
            while ((line = buff.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }

            String response = sb.toString();

            return response;

        } else if (exitVal == 1) {
            // Exit code 1 gets its own message; every other non-zero code, whatever its value, is
            // reported with the text for exit 2.
            throw new IOException("Failed, exit = 1");
        } else {
            throw new IOException("Failed, exit = 2");
        }
    }

}
