/*
 * Runs a hardware test screen with fourteen labelled rows stacked down a plain canvas view, and
 * uses the device buttons to drive the LED, the buzzer, a backlight wake lock and a screen test
 * mode. Each button action turns its output on when the button goes down and off when it comes up.
 * onResume takes the Wi-Fi wake lock, turns on backlight test mode, starts sensor discovery and
 * starts the button listener, and onPause undoes these four in the same order. refreshView reads
 * sensor, battery, clock, Wi-Fi scan and paired-sensor data into the rows and invalidates the
 * view, whose onDraw paints them. A row is white with black text when its value is fresh and
 * inverted when stale or missing.
 */
package com.ralrevio.bolt.ui.fragment;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;

import com.ralrevio.bolt.BApplication;
import com.ralrevio.bolt.service.notif.BBuzzerManager;
import com.ralrevio.bolt.service.notif.BLedManager;
import com.ralrevio.bolt.service.sensor.BDiscoveryWakeLocks;
import com.ralrevio.bolt.service.sys.BBacklightManager;
import com.ralrevio.bolt.service.wifi.BWifiManager;
import com.ralrevio.bolt.service.wifi.BWifiNetwork;
import com.ralrevio.bolt.service.wifi.BWifiWakeLock;
import com.ralrevio.bolt.ui.activity.BHomeActivity;
import com.ralrevio.bolt.ui.pages.BBounds;
import com.ralrevio.bolt.ui.pages.BFooterView;
import com.ralrevio.bolt.ui.pages.BTextPaint;
import com.ralrevio.boltcommon.cfg.BCfgManager;
import com.ralrevio.boltcommon.cfg.BPageDefn;
import com.ralrevio.boltcommon.sys.BButtonListener;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.stdsensors.StdDiscoveryManager;
import com.ralrevio.support.stdsensors.StdSensor;
import com.ralrevio.support.stdsensors.StdSensorManager;
import com.ralrevio.support.stdworkout.StdValue;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Locale;

public class BTestModeFragment extends BBaseFragment {

    private static final Logger LOG = new Logger("BTestModeFragment");

    /**
     * Height of every row; text sizes are capped to it, so the fourteen rows fill the top 280
     * units of the canvas.
     */
    private static final int ITEM_HEIGHT = 20;
    /**
     * The "hh" pattern is a 12-hour clock with no AM/PM marker, so 13:05:00 shows as 01:05:00.
     */
    private static final SimpleDateFormat TIME_FMT = new SimpleDateFormat("hh:mm:ss", Locale.US);
    private static final SimpleDateFormat DATE_FMT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * Instant definitions passed to StdApp.getValue in refreshView to read the latest sample of
     * each quantity.
     */
    private static final CruxDefn LAT_GPS = CruxDefn.instant(CruxDataType.LAT_GPS);
    private static final CruxDefn LON_GPS = CruxDefn.instant(CruxDataType.LON_GPS);
    private static final CruxDefn PRESSURE = CruxDefn.instant(CruxDataType.PRESSURE_BAROM);
    private static final CruxDefn ACCELX = CruxDefn.instant(CruxDataType.ACCEL_X);
    private static final CruxDefn ACCELY = CruxDefn.instant(CruxDataType.ACCEL_Y);
    private static final CruxDefn ACCELZ = CruxDefn.instant(CruxDataType.ACCEL_Z);
    private static final CruxDefn TEMP = CruxDefn.instant(CruxDataType.TEMPERATURE);

    /**
     * DecimalFormat patterns: one decimal place for pressure, acceleration and temperature
     * (1013.27 gives "1013.3"), four for coordinates (37.774929 gives "37.7749").
     */
    private final Formatter mFmt1 = new Formatter("0.0");
    private final Formatter mFmt4 = new Formatter("0.0000");

    private final ItemView mAccelxView = new ItemView("ACC-X");
    private final ItemView mAccelyView = new ItemView("ACC-Y");
    private final ItemView mAccelzView = new ItemView("ACC-Z");
    private final ItemView mAntView = new ItemView("ANT+");
    private final ItemView mAtmosView = new ItemView("ATMOS");
    private final ItemView mBattView = new ItemView("BATT");
    private final ItemView mBtleView = new ItemView("BTLE");
    private final ItemView mDateView = new ItemView("DATE");
    private final ItemView mLatView = new ItemView("LAT");
    private final ItemView mLonView = new ItemView("LON");
    private final ItemView mTempView = new ItemView("TEMP");
    private final ItemView mTimeView = new ItemView("TIME");
    private final ItemView mTtffView = new ItemView("TTFF");
    private final ItemView mWifiView = new ItemView("WIFI");

    @Nullable
    private View mView;
    /**
     * Time-since-launch text captured on the first refresh where latitude is fresh; it is null
     * until then and is never cleared afterwards, so it keeps the first capture.
     */
    private String mTtff;

    @NonNull
    @Override
    public BFooterView.FooterInfo getFooterInfo() {
        return BFooterView.FooterInfo.NONE;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the same resources that onResume acquires, in the same order, so the test
        // outputs do not stay active after the page leaves the screen.
        BWifiManager.get().deregisterWakeLock(BWifiWakeLock.TEST_MODE);
        BBacklightManager.get().testMode(false);
        StdDiscoveryManager.get().stopDiscovery(BDiscoveryWakeLocks.TESTMODE);
        mBButtonListener.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        BWifiManager.get().registerWakeLock(BWifiWakeLock.TEST_MODE);
        BBacklightManager.get().testMode(true);
        StdDiscoveryManager.get().startDiscovery(BDiscoveryWakeLocks.TESTMODE);
        // The button listener starts only while the page is resumed and needs the current
        // activity.
        mBButtonListener.start(getActivity());
    }

    @NonNull
    @Override
    public BPageDefn getPageDefn() {
        return new BPageDefn(BPageDefn.BPageType.TEST_MODE, 0);
    }

    @Override
    public void onDownButtonPressed() {

    }

    @Override
    public boolean onFooterAction(@NonNull BFooterView.FooterAction action) {
        return false;
    }

    @Override
    public void onUpButtonPressed() {

    }

    @NonNull
    @Override
    protected Logger L() {
        return LOG;
    }

    @Override
    protected View onCreateContentView(@NonNull LayoutInflater inflater) {
        Activity activity = getActivity();
        // A bare View with no layout; the rows are painted straight onto its canvas.
        mView = new View(activity) {
            @Override
            protected void onDraw(Canvas canvas) {
                // Each item returns the top of the next one
                int t = 0;
                // Rows begin at the top edge: LAT at 0, LON at 20, and so on down to ANT at 260.
                t = mLatView.draw(canvas, t);
                t = mLonView.draw(canvas, t);
                t = mTtffView.draw(canvas, t);
                t = mAtmosView.draw(canvas, t);
                t = mAccelxView.draw(canvas, t);
                t = mAccelyView.draw(canvas, t);
                t = mAccelzView.draw(canvas, t);
                t = mTempView.draw(canvas, t);
                t = mBattView.draw(canvas, t);
                t = mDateView.draw(canvas, t);
                t = mTimeView.draw(canvas, t);
                t = mWifiView.draw(canvas, t);
                t = mBtleView.draw(canvas, t);
                mAntView.draw(canvas, t);
            }
        };
        return mView;
    }

    @Override
    public void refreshView(@Nullable String reason) {
        super.refreshView(reason);

        // Latitude is read outside its block because the TTFF block below reuses its freshness.
        StdValue latValue = StdApp.getValue(LAT_GPS);
        {
            String fmtValue = latValue.fmtValue(mFmt4);
            boolean isFresh = latValue.isFresh();
            mLatView.setValue(fmtValue, isFresh);
        }
        {
            StdValue value = StdApp.getValue(LON_GPS);
            String fmtValue = value.fmtValue(mFmt4);
            boolean isFresh = value.isFresh();
            mLonView.setValue(fmtValue, isFresh);
        }
        {
            // The first refresh with a fresh latitude stores the elapsed time. Until then
            // setValue(null) shows "..." on a stale row.
            if (mTtff == null && latValue.isFresh()) {
                mTtff = BApplication.getTimeSinceLaunch().format("[S]s");
            }
            mTtffView.setValue(mTtff);
        }
        {
            StdValue value = StdApp.getValue(PRESSURE);
            mAtmosView.setValue(value.fmtValue(mFmt1), value.isFresh());
        }
        {
            StdValue value = StdApp.getValue(ACCELX);
            mAccelxView.setValue(value.fmtValue(mFmt1), value.isFresh());
        }
        {
            StdValue value = StdApp.getValue(ACCELY);
            mAccelyView.setValue(value.fmtValue(mFmt1), value.isFresh());
        }
        {
            StdValue value = StdApp.getValue(ACCELZ);
            mAccelzView.setValue(value.fmtValue(mFmt1), value.isFresh());
        }
        {
            StdValue value = StdApp.getValue(TEMP);
            mTempView.setValue(value.fmtValue(mFmt1), value.isFresh());
        }

        // Battery is always drawn as fresh, whatever its age.
        mBattView.setValue(BCfgManager.get().getBoltBatteryPercent(null) + "%", true);

        {
            // One instant feeds both rows, so the date and the time cannot disagree across
            // midnight.
            TimeInstant now = TimeInstant.now();
            mDateView.setValue(now.format(DATE_FMT), true);
            mTimeView.setValue(now.format(TIME_FMT), true);
        }
        {
            // A null scan result shows "N/A", an empty one shows "...", and both are stale.
            // Otherwise the row shows the first network in iteration order, truncated by fixVal.
            Collection<BWifiNetwork> wifiScan = BWifiManager.get().getScanResults();
            if (wifiScan != null) {
                if (wifiScan.isEmpty()) {
                    mWifiView.setValue(null);
                } else {
                    BWifiNetwork wifiNetwork = wifiScan.iterator().next();
                    String ssid = wifiNetwork.getSsid();
                    ssid = fixVal(ssid);
                    mWifiView.setValue(ssid);
                }
            } else {
                mWifiView.setValue("N/A", false);
            }
        }
        {
            String btle = null;
            String ant = null;

            // Takes the name of the first BTLE and the first ANT connection found across all
            // sensors. A type with no match stays null and shows "..." as stale.
            for (StdSensor stdSensor : StdSensorManager.get().getSensors()) {
                for (ConnectionParams cp : stdSensor.getConnectionParamsSet().getConnectionParams()) {
                    if (btle == null && cp.getNetworkType().isBtle()) {
                        btle = fixVal(cp.getName());
                    } else if (ant == null && cp.getNetworkType().isAnt()) {
                        ant = fixVal(cp.getName());
                    }
                }
            }

            mBtleView.setValue(btle);
            mAntView.setValue(ant);
        }

        // Requests a redraw through onDraw. This relies on onCreateContentView having already set
        // mView.
        mView.invalidate();
    }

    /**
     * Expects a non-null string and caps it at ten characters plus "...". For example,
     * "HomeNetwork5G" (13 characters) becomes "HomeNetwor...", and strings of ten or fewer
     * characters are returned unchanged.
     */
    private String fixVal(String val) {
        if (val.length() > 10) {
            return val.substring(0, 10) + "...";
        } else {
            return val;
        }
    }

    /**
     * Created with the fragment, but it receives events only between start in onResume and stop in
     * onPause.
     */
    private final BButtonListener mBButtonListener = new BButtonListener(false) {
        // index starts at 0 and is advanced before use, so successive LEFT presses show GREEN,
        // BLUE, WHITE, RED, then GREEN again.
        final int[] colors = new int[]{Color.RED, Color.GREEN, Color.BLUE, Color.WHITE};
        int index = 0;

        @Override
        protected void onButtonEvent(@NonNull BButtonPosition position, @NonNull BButtonAction action) {
            switch (position) {
                case LEFT:
                    // The LED stays lit only while LEFT is held.
                    BLedManager ledManager = BLedManager.get();
                    if (action.isUp()) {
                        ledManager.testModeOff();
                    } else if (action.isDown()) {
                        index = (index + 1) % colors.length;
                        ledManager.testModeOn(colors[index]);
                    }
                    break;
                case RIGHT:
                    BBuzzerManager buzzerManager = BBuzzerManager.get();
                    if (action.isUp()) {
                        buzzerManager.testMode(false);
                    } else if (action.isDown()) {
                        buzzerManager.testMode(true);
                    }
                    break;
                case CENTER:
                    BBacklightManager backlightMgr = BBacklightManager.get();
                    if (action.isUp()) {
                        backlightMgr.deregisterWakeLock(4);
                    } else if (action.isDown()) {
                        // Press and release use the same wake lock id, so each release frees
                        // exactly the lock its press took.
                        backlightMgr.registerWakeLock(4);
                    }
                    break;
                case UP: {
                    BHomeActivity activity = getHomeActivity();
                    if (action.isUp()) {
                        activity.testModeOff();
                    } else if (action.isDown()) {
                        activity.testModeOn(Color.BLACK);
                    }
                    break;
                }
                case DOWN: {
                    BHomeActivity activity = getHomeActivity();
                    if (action.isUp()) {
                        activity.testModeOff();
                    } else if (action.isDown()) {
                        activity.testModeOn(-1);
                    }
                    break;
                }
            }
        }
    };

    public static BTestModeFragment newInstance() {
        return new BTestModeFragment();
    }

    /**
     * Fresh and stale values are formatted identically, because the row colours already mark
     * freshness. The other states map to fixed placeholder strings.
     */
    private static class Formatter implements StdValue.IStdValueFormatter {

        private final DecimalFormat df;

        public Formatter(@NonNull String fmt) {
            df = new DecimalFormat(fmt);
        }

        @NonNull
        @Override
        public String getFreshValueString(@NonNull CruxDefn defn, double value) {
            return df.format(value);
        }

        @NonNull
        @Override
        public String getNoWorkoutValueString(@NonNull CruxDefn defn) {
            throw new AssertionError();
        }

        @NonNull
        @Override
        public String getStaleValueString(@NonNull CruxDefn defn, double value) {
            return df.format(value);
        }

        @NonNull
        @Override
        public String getDisabledValueString(@NonNull CruxDefn defn) {
            return "DISABLED";
        }

        @NonNull
        @Override
        public String getErrorValueString(@NonNull CruxDefn defn) {
            return "ERR";
        }

        @NonNull
        @Override
        public String getNotSourcedValueString(@NonNull CruxDefn defn) {
            return "N/A";
        }

        @NonNull
        @Override
        public String getWaitingValueString(@NonNull CruxDefn defn) {
            return "...";
        }
    }

    /**
     * One row: a background fill plus a title and a value text drawn in the same padded bounds.
     */
    private static class ItemView {

        @NonNull
        final Paint bg = new Paint();

        @NonNull
        final BBounds bounds = new BBounds();

        @NonNull
        final BTextPaint title = new BTextPaint(2, 7).setMaxTextSize(ITEM_HEIGHT);

        @NonNull
        final BTextPaint value = new BTextPaint(2, 2).setMaxTextSize(ITEM_HEIGHT);

        public ItemView(String title) {
            this.title.setText(title);
        }

        int draw(@NonNull Canvas canvas, int t) {
            // The bounds span the canvas width, start at top t and are ITEM_HEIGHT tall.
            bounds.set(canvas).setT(t).setH(ITEM_HEIGHT);

            bounds.drawFill(canvas, bg);
            // Padding is applied after the fill, so the background covers the full row while the
            // text is inset by 2.
            bounds.addPadd(2);
            bounds.drawText(canvas, title);
            bounds.drawText(canvas, value);

            // Returns the next row's top, which onDraw chains through all rows.
            return t + ITEM_HEIGHT;
        }

        /**
         * Null means no data yet and shows "..." on a stale row. Any other value is shown as
         * fresh.
         */
        void setValue(String value) {
            if (value != null) {
                setValue(value, true);
            } else {
                setValue("...", false);
            }
        }

        /**
         * Fresh gives a white background with black title and value. Otherwise the colours are
         * inverted.
         */
        void setValue(String value, boolean isFresh) {
            this.value.setText(value);
            if (isFresh) {
                bg.setColor(Color.WHITE);
                title.setBlack();
                this.value.setBlack();
            } else {
                bg.setColor(Color.BLACK);
                title.setWhite();
                this.value.setWhite();
            }
        }

    }
}
