/*
 * Asks the user to hold the device next to a sensor and, polling once a second while resumed,
 * moves on to the next discovery page once the newly discovered sensors nearby make the choice
 * clear. Sensors are split by RSSI into a very close band (-40 and above) and a close band (-50 to
 * -41). The first two polls do nothing. Up to the tenth poll, only a single very close sensor
 * leads anywhere. From then on, a lone sensor leads to the save page, several sensors of different
 * types to a type list filtered by the band's threshold, and several sensors of one type to the
 * move page. The same poll count drives a progress bar under the instruction text. onResume starts
 * the poller and discovery and onPause stops both.
 */
package com.ralrevio.bolt.ui.fragment;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.service.btle.BBtleManager;
import com.ralrevio.bolt.service.sensor.BDiscoveryWakeLocks;
import com.ralrevio.bolt.service.wifi.BWifiManager;
import com.ralrevio.bolt.ui.pages.BBounds;
import com.ralrevio.bolt.ui.pages.BFooterView.FooterAction;
import com.ralrevio.bolt.ui.pages.BFooterView.FooterInfo;
import com.ralrevio.bolt.ui.pages.BTextPaint;
import com.ralrevio.bolt.ui.view.BStatusBarView;
import com.ralrevio.boltcommon.cfg.BPageDefn;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Poller;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.support.stdsensors.StdDiscoveryManager;
import com.ralrevio.support.stdsensors.StdSensor;
import com.ralrevio.support.stdsensors.StdSensorManager;
import com.ralrevio.support.stdsensors.StdSensorQuery;

import java.util.Comparator;

/**
 * "Hold your bolt next to your xxx".
 */
public class BDiscoveryFragmentHold extends BBaseFragment {

    private static final int CLOSE_RSSI = -50;

    private static final int VERY_CLOSE_RSSI = -40;

    @NonNull
    private static final Logger LOGGER = new Logger("BDiscoveryFragmentHold");

    /**
     * Covers every newly discovered sensor regardless of signal; used only to decide whether the
     * footer offers More.
     */
    @NonNull
    private static final StdSensorQuery ALL_SENSORS = new StdSensorQuery().onlyNewlyDiscovered(); 

    @NonNull
    private static final StdSensorQuery VERY_CLOSE_SENSORS = new StdSensorQuery().onlyRssi_gte(VERY_CLOSE_RSSI).onlyNewlyDiscovered();

    /**
     * The upper bound is VERY_CLOSE_RSSI - 1 = -41, so the bands do not overlap: a sensor at -40
     * counts only as very close, and one at -50 counts as close.
     */
    @NonNull
    private static final StdSensorQuery CLOSE_SENSORS = new StdSensorQuery().onlyRssi_gte(CLOSE_RSSI).onlyRssi_lte(VERY_CLOSE_RSSI - 1).onlyNewlyDiscovered();

    @NonNull
    private static final FooterInfo FOOTER_DISCOVERED = new FooterInfo(FooterAction.BACK_TO_BASE, FooterAction.NONE, FooterAction.MORE);

    @NonNull
    private static final FooterInfo FOOTER_NONE_DISCOVERED = new FooterInfo(FooterAction.BACK_TO_BASE, FooterAction.NONE, FooterAction.NONE);
    
    private MyView mMyView;

    public BDiscoveryFragmentHold() {

    }

    //*********************************************************************************************
    // FOOTER 
    //*********************************************************************************************

    @Override
    @NonNull
    public FooterInfo getFooterInfo() {
        final StdSensorManager sensorManager = StdSensorManager.get();
        final Array<StdSensor> sensors = sensorManager.getSensors(ALL_SENSORS);
        // Recomputed on each call, so More appears once any newly discovered sensor exists and
        // disappears if none remain.
        return sensors.hasElements() ? FOOTER_DISCOVERED : FOOTER_NONE_DISCOVERED;
    }

    @Override
    public boolean onFooterAction(@NonNull FooterAction action) {
        switch (action) {
            case MORE:
                // Opens the type list without an RSSI threshold, unlike the list pushed from the
                // poll, which is created with one.
                getParent().pushFragment(new BDiscoveryFragmentListTypes());
                return true;

            default:
                return false;
        }
    }

    @Override
    public void onUpButtonPressed() {
    }

    @Override
    public void onDownButtonPressed() {
    }

    //*********************************************************************************************
    // LIFECYCLE 
    //*********************************************************************************************

    @Override
    @NonNull
    public BPageDefn getPageDefn() {
        return new BPageDefn(BPageDefn.BPageType.DISCOVERY_HOLD, 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        mPoller.stop();

        StdDiscoveryManager.get().stopDiscovery(BDiscoveryWakeLocks.BOLT);
    }

    @Override
    public void onResume() {
        super.onResume();
        mPoller.start();

        StdDiscoveryManager.get().startDiscovery(BDiscoveryWakeLocks.BOLT);
    }

    //*********************************************************************************************
    // VIEW 
    //*********************************************************************************************

    @Override
    public void refreshView(@Nullable String why) {
        super.refreshView(why);

        final BStatusBarView statusBar = (BStatusBarView)getContentView().findViewById(R.id.sf_header);
        statusBar.refreshView(BWifiManager.get(), BBtleManager.get());

        // Refreshing the footer here lets it switch between the two footers as sensors are
        // discovered.
        refreshFooter("disc-refreshView");
    }

    @NonNull
    @Override
    protected Logger L() {
        return LOGGER;
    }
    
    @Override
    protected View onCreateContentView(@NonNull LayoutInflater inflater) {
        final View contentView = View.inflate(getActivity(), R.layout.header_view_page, null);

        final FrameLayout frame = (FrameLayout) contentView.findViewById(R.id.sf_view);

        final int padd = 20;
        frame.setPadding(padd, padd, padd, padd);

        // A new drawing view for each inflated layout; the poll loop always updates the current
        // mMyView.
        mMyView = new MyView();

        frame.removeAllViews();
        frame.addView(mMyView);

        return contentView;
    }

    /**
     * Returns true as soon as any sensor's type differs from the first sensor's type; an empty or
     * single-element array returns false. For example, [HEARTRATE, HEARTRATE, BIKE_POWER] returns
     * true at the third element.
     */
    private static boolean differentTypes1(@NonNull Array<StdSensor> sensors) {
        HardwareConnectorTypes.SensorType lastSensorType = null;
        for (StdSensor sensor : sensors) {
            if (lastSensorType == null) {
                lastSensorType = sensor.getSensorType();
            } else if (sensor.getSensorType() != lastSensorType) {
                return true;
            }
        }
        return false;
    }

    /** Sorts by RSSI rounded to the nearest 10, strongest first; an RSSI of 0 sorts last. */
    private static class BSensorRssiComparator implements Comparator<StdSensor> {

        @Override
        public int compare(@NonNull StdSensor lhs, @NonNull StdSensor rhs) {
            int lhRssi = lhs.getRssi();
            // An RSSI of 0 is treated as the weakest possible signal, so those sensors sort after
            // all others.
            if (lhRssi == 0)
                lhRssi = Integer.MIN_VALUE;

            int rhRssi = rhs.getRssi();
            if (rhRssi == 0)
                rhRssi = Integer.MIN_VALUE;

            // Rounds to the nearest 10, with halves rounding up: -43 and -45 both give -40, while
            // -46 gives -50. Sensors within the same 10-step bucket therefore compare as equal.
            final int lhsN = (int) (10.0 * Math.round(lhRssi / 10.0));
            final int rhsN = (int) (10.0 * Math.round(rhRssi / 10.0));

            // The arguments are reversed to give descending order, so -40 sorts before -50 and
            // getFirst returns the strongest bucket.
            return Integer.compare(rhsN, lhsN);
        }
    }

    /**
     * Fires every 1000 ms between start in onResume and stop in onPause.
     */
    private final @NonNull Poller mPoller = new Poller(1000, "BDiscoveryFragment") {

        @SuppressWarnings("null")
        @Override
        protected void onPoll() {
            final long pollCount = mPoller.getPollCountSec();

            // The progress bar advances on every poll, including the early polls that make no
            // decision.
            mMyView.onPoll(pollCount);
            
            final StdSensorManager sensorManager = StdSensorManager.get();
            
            // Get all sensors with RSSI -40 or higher
            Array<StdSensor> veryCloseSensors = sensorManager.getSensors(VERY_CLOSE_SENSORS);
            veryCloseSensors.sortKeepDups(new BSensorRssiComparator());
            
            // Get all sensors with RSSI -50 to -41
            Array<StdSensor> closeSensors = sensorManager.getSensors(CLOSE_SENSORS);
            closeSensors.sortKeepDups(new BSensorRssiComparator());

            final int numVeryCloseSensors = veryCloseSensors.size();
            final int numCloseSensors = closeSensors.size();

            // Poll counts 0 and 1 only advance the progress bar, so the bands are not judged
            // before the third poll.
            if (pollCount < 2) {
                return;
                
            } else if (pollCount < 10) {
                LOGGER.d("onPoll pre10", numVeryCloseSensors, "very close", numCloseSensors, "close");

                // Before poll 10 only exactly one very close sensor pushes a page; any other count
                // waits for a later poll.
                if (numVeryCloseSensors == 1) {
                    // Exactly one very close sensor: offer to save it
                    StdSensor veryCloseSensor = veryCloseSensors.getFirst();
                    
                    LOGGER.i("onPoll pre10 1 very close, offer", veryCloseSensor);
                    final BDiscoveryFragmentSave fragment = BDiscoveryFragmentSave.create(veryCloseSensor);
                    getParent().pushFragment(fragment);
                    
                } else {
                    LOGGER.i("onPoll pre10 0 very close");
                }
            } else {
                // AFTER 10 SECONDS
                LOGGER.d("onPoll post10", numVeryCloseSensors, "very close", numCloseSensors, "close");

                // The "same type" flags are simple negations, so they are also true for empty and
                // single-element arrays. The branch order below keeps those cases from reaching
                // the same-type branches.
                final boolean veryClosesensorsAllDiffTypes = differentTypes1(veryCloseSensors);
                final boolean veryClosesensorsAllSameType = !veryClosesensorsAllDiffTypes;
                
                final boolean closesensorsAllDiffTypes = differentTypes1(closeSensors);
                final boolean closesensorsAllSameType = !closesensorsAllDiffTypes;

                // Branches are tried in order, so one very close sensor wins regardless of how
                // many close sensors there are.
                if (numVeryCloseSensors == 1) {
                    StdSensor veryCloseSensor = veryCloseSensors.getFirst();

                    LOGGER.i("onPoll post10 1 very close, offer", veryCloseSensor);
                    final BDiscoveryFragmentSave fragment = BDiscoveryFragmentSave.create(veryCloseSensor);
                    getParent().pushFragment(fragment);

                } else if (numVeryCloseSensors == 0 && numCloseSensors == 1) {
                    StdSensor closeSensor = closeSensors.getFirst();

                    LOGGER.i("onPoll post10 0 very close, 1 close sensor, offer", closeSensor);
                    final BDiscoveryFragmentSave fragment = BDiscoveryFragmentSave.create(closeSensor);
                    getParent().pushFragment(fragment);

                } else if (numVeryCloseSensors > 1 && veryClosesensorsAllDiffTypes) {
                    // More than one sensor of different types: show list of sensors to choose
                    LOGGER.i("onPoll post10", numVeryCloseSensors, "different very close, list");
                    // The list is filtered by the very close threshold, -40, so it shows the same
                    // sensors counted here.
                    getParent().pushFragment(BDiscoveryFragmentListTypes.create(VERY_CLOSE_RSSI));

                } else if (numVeryCloseSensors == 0 && numCloseSensors > 1 && closesensorsAllDiffTypes) {
                    LOGGER.i("onPoll post10 0 very close", numCloseSensors, "different close, list");
                    getParent().pushFragment(BDiscoveryFragmentListTypes.create(CLOSE_RSSI));

                } else if (numVeryCloseSensors > 1 && veryClosesensorsAllSameType) {
                    // More than one sensor of the same type: ask the user to move
                    LOGGER.i("onPoll post10", numVeryCloseSensors, "same very close, move");
                    // Several very close sensors of one type cannot be told apart, so the user is
                    // asked to move.
                    getParent().pushFragment(new BDiscoveryFragmentMove());

                } else if (numCloseSensors > 1 && closesensorsAllSameType) {
                    LOGGER.i("onPoll post10", numCloseSensors, "same close, move");
                    getParent().pushFragment(new BDiscoveryFragmentMove());

                } else {
                    // Reached only when neither band has any sensor; nothing is pushed, and the
                    // state is logged until a later poll finds one.
                    if (numVeryCloseSensors > 0) 
                        LOGGER.i("onPoll post10", numVeryCloseSensors, veryClosesensorsAllSameType ? "same" : "different", "very close");
                    else
                        LOGGER.i("onPoll post10 0 very close");
                    
                    if (numCloseSensors > 0)
                        LOGGER.i("onPoll post10", numCloseSensors, closesensorsAllSameType ? "same" : "different", "close");
                    else
                        LOGGER.i("onPoll post10 0 close");
                }
            }
        }
    };

    //*********************************************************************************************
    // MY VIEW 
    //*********************************************************************************************

    private class MyView extends View {

        /**
         * Used both as the bar height and as the side inset of the bar.
         */
        static final int PROG_H = 20;

        /**
         * Number of bar steps before the bar wraps back to one step.
         */
        static final int PROG_LEVS = 15;

        @NonNull
        final BBounds textBounds = new BBounds();

        @NonNull
        final BTextPaint textPaint = new BTextPaint(2, 3).setText(getString(R.string.ba_disc_hold_next_to))
                .setMaxTextSize(30).setMultiline();

        @NonNull
        final BBounds progBounds = new BBounds();

        @NonNull
        final Paint progPaint = new Paint();

        /**
         * Zero until the first poll, so the bar is drawn with zero width before then.
         */
        int progLevel;

        public MyView() {
            super(BDiscoveryFragmentHold.this.getActivity());
        }

        public void onPoll(long pollCount) {
            // Poll 0 gives 1, poll 14 gives 15, and poll 15 wraps back to 1, so the bar cycles
            // every 15 seconds.
            progLevel = (int) (pollCount % PROG_LEVS + 1); // 1 ... PROG_LEVS
            invalidate();
        }

        @Override
        protected void onDraw(@NonNull final Canvas canvas) {
            textBounds.set(canvas).drawText(canvas, textPaint);

            // The bar's top edge sits at three quarters of the canvas height, below the
            // instruction text.
            final int verticalCenter = (int) (0.75 * canvas.getHeight());

            progBounds.set(canvas).setT(verticalCenter).setH(PROG_H).addPadd(PROG_H, 0, PROG_H, 0);

            // Integer division: a bar width of 260 gives stepW 17, so the full bar is 255 pixels
            // and the remaining 5 are never filled.
            final int stepW = progBounds.w() / PROG_LEVS;
            
            // The bar is filled from its left edge to progLevel steps.
            progBounds.setW(progLevel * stepW).drawFill(canvas, progPaint);
        }
    }

}
