/*
 * Shows a page asking whether to save a sensor found during discovery, where the sensor is named
 * by an id that create stores in the fragment arguments. onAttach resolves that id to a sensor.
 * The SAVE footer action pairs the sensor with the default profile, then either pushes a page to
 * confirm adding a display field or pops all fragments, and MORE pushes a list of types. Discovery
 * runs only between onResume and onPause. The content is a header layout whose frame holds an
 * inner drawing view that renders the prompt, the sensor name and, when known, its ANT+ id.
 */
package com.ralrevio.bolt.ui.fragment;

import android.app.Activity;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.service.btle.BBtleManager;
import com.ralrevio.bolt.service.displaycfg.BADisplayCfgManager;
import com.ralrevio.bolt.service.sensor.BDiscoveryWakeLocks;
import com.ralrevio.bolt.service.wifi.BWifiManager;
import com.ralrevio.bolt.ui.pages.BBounds;
import com.ralrevio.bolt.ui.pages.BFooterView;
import com.ralrevio.bolt.ui.pages.BTextPaint;
import com.ralrevio.bolt.ui.view.BStatusBarView;
import com.ralrevio.boltcommon.cfg.BPageDefn;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.stdsensors.StdDiscoveryManager;
import com.ralrevio.support.stdsensors.StdSensor;
import com.ralrevio.support.stdsensors.StdSensorManager;
import com.ralrevio.support.stdsensors.StdSensorProfileManager;

/**
 * Prompt the user to save the selected sensor.
 */
public class BDiscoveryFragmentSave extends BBaseFragment {

    private static final Logger L = new Logger("BDiscoveryFragmentSave");

    private MyView mMyView;

    /**
     * Set in onAttach and null when the manager no longer knows the id, so both SAVE and onDraw
     * check it before use.
     */
    private StdSensor mStdSensor;

    @Override
    @NonNull
    public BFooterView.FooterInfo getFooterInfo() {
        return new BFooterView.FooterInfo(BFooterView.FooterAction.BACK_TO_BASE, BFooterView.FooterAction.SAVE,
                BFooterView.FooterAction.MORE);
    }

    @Override
    @NonNull
    public BPageDefn getPageDefn() {
        return new BPageDefn(BPageDefn.BPageType.DISCOVERY_SAVE, 0);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        final Bundle args = getArguments();
        // The key must match the one written in create.
        final int sensorId = args.getInt("sensorId");

        mStdSensor = StdSensorManager.get().getSensor(sensorId);
        if (mStdSensor == null) {
            // A sensor that cannot be found leaves nothing to save, so the whole page stack is
            // popped.
            getParent().popAllFragments();
        }
    }

    @Override
    public boolean onFooterAction(@NonNull BFooterView.FooterAction footerAction) {
        BBaseFragmentParent parent = getParent();

        // Any other action, including BACK_TO_BASE, falls through and returns false.
        switch (footerAction) {
            case MORE:
                parent.pushFragment(new BDiscoveryFragmentListTypes());
                return true;
            case SAVE: {
                if (mStdSensor == null) {
                    L.e("onFooterAction SAVE sensor gone");
                    parent.popAllFragments();
                    return true;
                }

                // Pairing always happens before the display config step, so the sensor stays saved
                // even when no field is offered.
                StdSensorProfileManager.get().pair(mStdSensor, StdSensorProfileManager.DEFAULT_PROFILE, null);

                // A non-null string means a display field can be added for this sensor, so the
                // confirm page gets that string plus the sensor's ANT id; null means there is
                // nothing more to ask.
                String configFieldString = BADisplayCfgManager.get().prepareDisplayCfgEdit(mStdSensor);

                if (configFieldString != null) {
                    parent.pushFragment(BDiscoveryFragmentConfirmAddField.create(configFieldString, mStdSensor.getAntId()));
                } else {
                    parent.popAllFragments();
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDownButtonPressed() {
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops with the same wake lock key used in onResume, so the start and stop calls stay
        // paired while the page is hidden.
        StdDiscoveryManager.get().stopDiscovery(BDiscoveryWakeLocks.BOLT);
    }

    @Override
    public void onResume() {
        super.onResume();
        StdDiscoveryManager.get().startDiscovery(BDiscoveryWakeLocks.BOLT);
    }

    @Override
    public void onUpButtonPressed() {
    }

    @Override
    public void refreshView(@Nullable String rptReason) {
        super.refreshView(rptReason);

        View contentView = getContentView();
        // The content view does not exist yet when refresh comes before it is created, so there is
        // no status bar to update.
        if (contentView == null) return;

        ((BStatusBarView) contentView.findViewById(R.id.sf_header)).refreshView(BWifiManager.get(), BBtleManager.get());
    }

    @Override
    @NonNull
    protected Logger L() {
        return L;
    }

    @Override
    protected View onCreateContentView(@NonNull LayoutInflater inflater) {
        View view = View.inflate(getActivity(), R.layout.header_view_page, null);

        FrameLayout fl_view = (FrameLayout) view.findViewById(R.id.sf_view);

        // A new drawing view for each newly inflated layout, as the old one still has the old
        // layout as its parent.
        mMyView = new MyView();

        // Clearing first keeps exactly one drawing view in the frame when the layout is inflated
        // again.
        fl_view.removeAllViews();
        fl_view.addView(mMyView);

        return view;
    }

    /**
     * Only the sensor id goes into the arguments, and the sensor is looked up again in onAttach.
     */
    @NonNull
    static BDiscoveryFragmentSave create(@NonNull StdSensor stdSensor) {
        BDiscoveryFragmentSave fragment = new BDiscoveryFragmentSave();

        Bundle args = new Bundle();
        args.putInt("sensorId", stdSensor.getSensorId());

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Draws the save prompt in the top half, the sensor name in the bottom half, and the ANT+ id
     * in small text over the whole canvas.
     */
    private class MyView extends View {

        @NonNull
        final BBounds line1Bounds = new BBounds();
        /**
         * The prompt text is fixed, so it is set once when the view is built.
         */
        @NonNull
        final BTextPaint line1Paint = new BTextPaint(2, 0).setMaxTextSize(30).setText(getString(R.string.ba_disc_save));

        @NonNull
        final BBounds line2Bounds = new BBounds();
        /**
         * Only this paint's text changes per draw, because the sensor name is read again in each
         * onDraw.
         */
        @NonNull
        final BTextPaint line2Paint = new BTextPaint(2, 6).setMaxTextSize(30).setMultiline().setUpper(true);

        @NonNull
        final BBounds line3Bounds = new BBounds();
        @NonNull
        final BTextPaint line3Paint = new BTextPaint(2, 2).setMaxTextSize(15);

        MyView() {
            super(BDiscoveryFragmentSave.this.getActivity());
        }

        @Override
        protected void onDraw(@NonNull Canvas canvas) {
            // A local copy keeps one sensor reference for the whole draw even if the field
            // changes.
            final StdSensor stdSensor = mStdSensor;

            if (stdSensor == null) return;

            String calcName = stdSensor.getDisplayName();
            int antId = stdSensor.getConnectionParamsSet().getAntId();

            final int availHeight = canvas.getHeight();
            final int lineHeight = availHeight / 2;

            line1Bounds.set(canvas).setH(lineHeight).addPadd(5).drawText(canvas, line1Paint);

            // A display name of X is drawn as X? under the prompt.
            line2Paint.setText(calcName + "?");
            line2Bounds.set(canvas).setT(lineHeight).setH(lineHeight).addPadd(5).drawText(canvas, line2Paint);

            // A negative id skips the third line; an id of 12345 draws ANT+ 12345 inside the full
            // canvas with 10 of padding.
            if (antId >= 0) {
                line3Paint.setText("ANT+ " + antId);
                line3Bounds.set(canvas).addPadd(10).drawText(canvas, line3Paint);
            }
        }
    }
}
