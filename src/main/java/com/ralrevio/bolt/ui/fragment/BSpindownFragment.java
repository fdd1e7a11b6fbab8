/*
 * Runs a spin-down on one sensor, chosen by the id stored in the fragment arguments, and shows
 * instructions and then results. onStart asks the sensor's spin-down processor to start. onResume
 * registers a listener whose callbacks all call refreshView, and onPause aborts the run and
 * unregisters that listener. refreshView reads the processor state and rewrites the text and
 * footer only when that state changes. The footer actions it offers are handled in onFooterAction,
 * which stops the run and pops the page, and can start a workout afterwards. The fragment must be
 * built with newInstance so that the argument lookups find their keys.
 */
package com.ralrevio.bolt.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.ui.pages.BFooterView;
import com.ralrevio.bolt.ui.pages.BZoomItem3;
import com.ralrevio.boltcommon.cfg.BCfgManager;
import com.ralrevio.boltcommon.cfg.BPageDefn;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.connector.capabilities.DeviceInfo;
import com.ralrevio.connector.capabilities.SpinDown;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.crux.track.CruxDefnType;
import com.ralrevio.support.stdprocessors.StdDeviceInfoProcessor;
import com.ralrevio.support.stdprocessors.StdSpinDownProcessor;
import com.ralrevio.support.stdsensors.StdSensor;
import com.ralrevio.support.stdsensors.StdSensorManager;
import com.ralrevio.support.stdworkout.StdSessionManager;

import java.text.NumberFormat;

public class BSpindownFragment extends BBaseFragment {
    
    private static final Logger L = new Logger("BSpindownFragment");
    
    @Override
    @NonNull
    protected Logger L() {
        return L;
    }
    
    /**
     * All slots start as NONE. Each state handled by refreshView replaces this with that state's
     * own footer.
     */
    @NonNull
    private BFooterView.FooterInfo mFooterInfo = new BFooterView.FooterInfo(BFooterView.FooterAction.NONE, BFooterView.FooterAction.NONE, BFooterView.FooterAction.NONE);
    
    /**
     * Set in onCreateContentView. refreshView and getNotifTopPx dereference it, so they must not
     * run before the content view exists.
     */
    private BZoomItem3 mZoomItem;
    
    private TextView mTextView;

    /** Last processor state shown, so the text and footer are only updated on a state change. */ 
    private StdSpinDownProcessor.State mLastState;

    /**
     * Hands the zoom item a way to ask whether the home activity is currently showing a
     * notification.
     */
    private final BZoomItem3.Parent mBZoomItemParent = new BZoomItem3.Parent() {
        
        @Override
        public boolean isNotifVisible() {
            return getHomeActivity().isNotifVisible();
        }
    };

    /////////////////////////////////////////////////////////////////////////////////

    @NonNull
    @Override
    public BFooterView.FooterInfo getFooterInfo() {
        return mFooterInfo;
    }

    @Override
    public boolean onFooterAction(@NonNull BFooterView.FooterAction action) {
        // While the sensor or its processor is missing, only the close actions are taken: they
        // pop the page.
        StdSpinDownProcessor processor = processor();
        
        if (processor == null) {
            L.e("onFooterAction processor() returned null");
            if (action == BFooterView.FooterAction.SPINDOWN_CANCEL || action == BFooterView.FooterAction.SPINDOWN_CLOSE
                    || action == BFooterView.FooterAction.SPINDOWN_CLOSE_AND_START) {
                getParent().popFragment();
                return true;
            }
            return false;
        }
        
        // When a processor exists, each closing action stops the spin-down before popping, so the
        // run does not continue after the page is gone.
        switch (action) {
        case SPINDOWN_START:
            processor.startSpinDown();
            return true;
            
        case SPINDOWN_CANCEL:
            processor.stopSpinDown();
            getParent().popFragment();
            return true;
            
        case SPINDOWN_CLOSE_AND_START:
            processor.stopSpinDown();
            getParent().popFragment();
            
            // The workout is posted to the main handler 1000 ms later rather than started inline.
            // The pop has already been requested by then.
            if (autoStartWorkout()) {
                Handler.main("StdSessionManager").postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        StdSessionManager.get().startWorkout();
                    }
                }, 1000);
            }
            
            return true;
            
        case SPINDOWN_CLOSE:
            processor.stopSpinDown();
            getParent().popFragment();
            return true;
            
        default:
            return false;
        }
    }
    
    @Override
    protected View onCreateContentView(@NonNull LayoutInflater inflater) {
        View rootView = View.inflate(getActivity(), R.layout.spindown_page, null);
        mZoomItem = (BZoomItem3) rootView.findViewById(R.id.sdp_item1);
        mTextView = (TextView) rootView.findViewById(R.id.sdp_txt);
        return rootView;
    }

    /**
     * The spin-down begins as soon as the page starts. If the processor is missing, the page stays
     * up, and the close actions still pop it.
     */
    @Override
    public void onStart() {
        L.i("onStart");
        super.onStart();

        StdSpinDownProcessor processor = processor();

        if (processor != null) {
            processor.startSpinDown();
        } else {
            L.e("onStart processor null");
        }
    }

    @Override
    @NonNull
    public BPageDefn getPageDefn() {
        return new BPageDefn(BPageDefn.BPageType.SPINDOWN, 0);
    }
    
    /////////////////////////////////////////////////////////////////////////////////
    @Nullable
    private StdSpinDownProcessor processor() {
        // The sensor is looked up again on every call, so a sensor that is no longer known to
        // StdSensorManager yields null here.
        StdSensor sensor = sensor();
        return sensor != null ? sensor.getProcessor(StdSpinDownProcessor.class) : null;
    }

    private int sensorId() {
        // getArguments() is dereferenced directly. Creating the fragment without newInstance
        // leaves no arguments to read.
        return getArguments().getInt("sensorId");
    }

    private boolean autoStartWorkout() {
        return getArguments().getBoolean("autoStartWorkout");
    }
    
    @Nullable
    private StdSensor sensor() {
        return StdSensorManager.get().getSensor(sensorId());
    }

    @Override
    public void refreshView(@Nullable String source) {
        super.refreshView(source);
        
        StdSpinDownProcessor processor = processor();

        if (processor == null) {
            L.e("refreshView no StdSpinDownProcessor");
            return;
        }
        
        // The activity supplies the string resources. A fragment that is not attached skips the
        // refresh.
        Activity activity = getActivity();
        
        if (activity == null) {
            L.e("refreshView no activity");
            return;
        }
        
        StdSpinDownProcessor.State state = processor.getState();
        
        // This setting chooses between the km/h and mph strings below, and also the unit label of
        // the zoom item.
        boolean isShowMetric = BCfgManager.get().isUserMetric_SpeedDistance();
        
        // The first refresh always applies a state. After that, repeated refreshes in the same
        // state leave the text and footer untouched.
        if (mLastState == null || mLastState != state) {

            switch (state) {
            case SPINUP:
            case READY:
                Speed speed = processor.getTargetSpeed();

                if (speed != null) {
                    // The target speed is rounded to a whole number in place of $SPEED. For
                    // example, 30.4 km/h gives "30" and 18.6 mph gives "19".
                    String targetSpeedStr = isShowMetric
                            ? activity.getString(R.string.ba_spindown_spinup_desc_kph_fill).replaceAll("\\$SPEED", "" + Math.round(speed.asKilometersPerHour()))
                            : activity.getString(R.string.ba_spindown_spinup_desc_mph_fill).replaceAll("\\$SPEED", "" + Math.round(speed.asMilesPerHour()));
                    mTextView.setText(targetSpeedStr);
                } else {
                    // Without a target speed, the text falls back to a version that has no number
                    // in it.
                    int stringId = isShowMetric ? R.string.ba_spindown_spinup_desc_kph : R.string.ba_spindown_spinup_desc_mph;
                    mTextView.setText(stringId);
                }

                // Both spin-up and ready offer only a cancel action, in the first footer slot.
                mFooterInfo = new BFooterView.FooterInfo(BFooterView.FooterAction.SPINDOWN_CANCEL, BFooterView.FooterAction.NONE, BFooterView.FooterAction.NONE);
                break;
                
            case SPINDN:
                mTextView.setText(R.string.ba_spindown_spindn_desc);
                mFooterInfo = new BFooterView.FooterInfo(BFooterView.FooterAction.SPINDOWN_CANCEL, BFooterView.FooterAction.NONE, BFooterView.FooterAction.NONE);
                break;
                
            case FAILED:
                mTextView.setText(R.string.ba_spindown_failed);
                // After a failure, only the close action is offered, and it stops the processor
                // and pops the page.
                mFooterInfo = new BFooterView.FooterInfo(BFooterView.FooterAction.NONE, BFooterView.FooterAction.SPINDOWN_CLOSE, BFooterView.FooterAction.NONE);
                break;
                
            case COMPLETE:
                SpinDown.SpinDownResult result = processor.getResult();
            
                // A temperature of exactly 0 is treated as missing and displayed as "--".
                int offset = result.getResultOffset();
                float temp = result.getResultTemp();
                float time = result.getResultTime();
                
                String msg;
                // The formatter follows the default locale, with at most three fraction digits.
                // For example, a time of 12.3456 shows as "12.346" in a US locale.
                NumberFormat formatter = NumberFormat.getInstance();
                boolean isInside = false;
                
                // The offset is only shown for KICKR hardware revisions "DX" and "1"
                StdSensor sensor = sensor();
                // The offset text is used only for KICKR devices whose hardware revision string is
                // exactly "DX" or "1". Any other device, or a missing revision, gets the text
                // without an offset.
                if (sensor != null && sensor.getProductType() == ProductType.WAHOO_KICKR) {
                    StdDeviceInfoProcessor processor2 = sensor.getProcessor(StdDeviceInfoProcessor.class);
                    
                    if (processor2 != null) {
                        String hw = processor2.getDeviceInfo(DeviceInfo.Type.HARDWARE_REVISION);
                        if (hw != null) {
                            isInside = hw.equals("DX") || hw.equals("1");
                        }
                    }
                }
                
                if (isInside) {
                	msg = activity.getString(R.string.ba_spindown_complete)
                    			  .replaceAll("\\$OFFSET", "" + offset)
                    			  .replaceAll("\\$TEMP", "" + ((temp != 0f) ? formatter.format(temp) : "--"))
                    			  .replaceAll("\\$TIME", "" + formatter.format(time));
                } else {
                	msg = activity.getString(R.string.ba_spindown_complete_no_offset)
              			  .replaceAll("\\$TEMP", "" + ((temp != 0f) ? formatter.format(temp) : "--"))
              			  .replaceAll("\\$TIME", "" + formatter.format(time));
                }
                
                mTextView.setText(msg);
                
                // Completion offers close-and-start, which starts a workout afterwards only if
                // autoStartWorkout was set.
                mFooterInfo = new BFooterView.FooterInfo(BFooterView.FooterAction.NONE, BFooterView.FooterAction.SPINDOWN_CLOSE_AND_START, BFooterView.FooterAction.NONE);
                break;
            }
            
            // The footer view is redrawn only when the state changed, because that is the only
            // time mFooterInfo is replaced.
            refreshFooter("spin-down");
        }
        
        // The state is recorded on every refresh that gets past the null checks, so the next call
        // can compare against it.
        mLastState = state;

        // The zoom item's speed definition and unit label are reapplied on every refresh, even
        // when the state is unchanged.
        int resId = isShowMetric ? R.string.bdefn_kph : R.string.bdefn_mph;
        String s = getActivity().getString(resId);
        
        mZoomItem.setDefn(mBZoomItemParent, CruxDefnType.SPEED, s);
    }

    @Override
    public void onPause() {
        super.onPause();
        StdSpinDownProcessor processor = processor();
        if (processor != null) {
            // Leaving the page aborts any run in progress, so a spin-down never continues in the
            // background.
            processor.abortSpindown();
        } else {
            L.e("onPause processor() returned null");
        }
        // The listener is stopped so that processor callbacks no longer call refreshView while the
        // page is paused. onResume restarts it.
        mBSpinDownProcessorListener.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        mBSpinDownProcessorListener.start(getActivity());
    }

    /**
     * Each callback ignores its sensorId and result arguments. refreshView re-reads the state and
     * result from this page's own processor.
     */
    private final StdSpinDownProcessor.Listener mBSpinDownProcessorListener = new StdSpinDownProcessor.Listener() {
        @Override
        protected void onSpinDownComplete(int sensorId, @NonNull SpinDown.SpinDownResult result) {
            L.i("onSpinDownComplete", sensorId);
            refreshView("spin-complete");
        }

        @Override
        protected void onSpinDownFailed(int sensorId) {
            L.i("onSpinDownFailed", sensorId);
            refreshView("spin-failed");
        }

        @Override
        protected void onSpinDownSpeedReached(int sensorId) {
            L.i("onSpinDownSpeedReached", sensorId);
            refreshView("spin-reached");
        }

        @Override
        protected void onSpinDownStarted(int sensorId) {
            L.i("onSpinDownStarted", sensorId);
            refreshView("spin-started");
        }
        
    };
    
    @NonNull
    public static BSpindownFragment newInstance(int sensorId, boolean autoStartWorkout) {
        BSpindownFragment fragment = new BSpindownFragment();
        Bundle args = new Bundle();
        args.putInt("sensorId", sensorId);
        args.putBoolean("autoStartWorkout", autoStartWorkout);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getNotifTopPx() {
        // Notifications are positioned below the zoom item. Before layout its height is 0.
        return mZoomItem.getHeight();
    }
    /**
     * Up and down presses are ignored on this page.
     */
    @Override
    public void onDownButtonPressed() {

    }

    @Override
    public void onUpButtonPressed() {

    }
}
