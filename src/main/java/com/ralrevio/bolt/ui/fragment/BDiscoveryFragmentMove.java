/*
 * Shows a two-message page for the case of too many sensors: a status-bar header sits above a
 * custom view that draws both messages. Discovery runs while the page is resumed and stops on
 * pause. The footer offers back-to-base, a retry that returns to the discovery page, and a more
 * action that pushes the category list without arguments, so that list has no RSSI limit.
 */
package com.ralrevio.bolt.ui.fragment;

import android.graphics.Canvas;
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
import com.ralrevio.bolt.ui.pages.BFooterView;
import com.ralrevio.bolt.ui.pages.BTextPaint;
import com.ralrevio.bolt.ui.view.BStatusBarView;
import com.ralrevio.boltcommon.cfg.BPageDefn;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.stdsensors.StdDiscoveryManager;

/**
 * Too many sensors.
 */
public class BDiscoveryFragmentMove extends BBaseFragment {

    private static final Logger L = new Logger("BDiscoveryFragmentMove");

    /**
     * Set in onCreateContentView; its onDraw draws both messages.
     */
    private MyView mMyView;

    @NonNull
    @Override
    public BFooterView.FooterInfo getFooterInfo() {
        return new BFooterView.FooterInfo(BFooterView.FooterAction.BACK_TO_BASE, BFooterView.FooterAction.RETRY, BFooterView.FooterAction.MORE);
    }

    @Override
    public boolean onFooterAction(@NonNull BFooterView.FooterAction action) {
        switch (action) {
            case RETRY:
                getParent().showDiscoveryPage();
                return true;
            case MORE:
                // Created with the plain constructor, so the list has no minRssi filter.
                getParent().pushFragment(new BDiscoveryFragmentListTypes());
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Matches the start in onResume, using the same BDiscoveryWakeLocks.BOLT value.
        StdDiscoveryManager.get().stopDiscovery(BDiscoveryWakeLocks.BOLT);
    }

    @Override
    public void onResume() {
        super.onResume();

        StdDiscoveryManager.get().startDiscovery(BDiscoveryWakeLocks.BOLT);
    }

    @Override
    public void refreshView(@Nullable String reason) {
        super.refreshView(reason);

        final View contentView = getContentView();

        // The inflated header_view_page layout must hold a BStatusBarView with id sf_header. It is
        // refreshed from the Wi-Fi and BTLE managers.
        final BStatusBarView header = (BStatusBarView) contentView.findViewById(R.id.sf_header);
        header.refreshView(BWifiManager.get(), BBtleManager.get());
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Page Defn
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @NonNull
    @Override
    public BPageDefn getPageDefn() {
        return new BPageDefn(BPageDefn.BPageType.DISCOVERY_MOVE, 0);
    }

    @Override
    @NonNull
    protected Logger L() {
        return L;
    }

    @NonNull
    @Override
    protected View onCreateContentView(@NonNull LayoutInflater inflater) {
        View v = View.inflate(getActivity(), R.layout.header_view_page, null);

        FrameLayout frameLayout = (FrameLayout) v.findViewById(R.id.sf_view);
        // A padding of 20 pixels on every side keeps the text off the frame edges.
        frameLayout.setPadding(20, 20, 20, 20);

        mMyView = new MyView();

        // Clearing the frame first leaves MyView as its only child.
        frameLayout.removeAllViews();
        frameLayout.addView(mMyView);

        return v;
    }

    /**
     * The empty body makes the up button do nothing on this page.
     */
    @Override
    public void onUpButtonPressed() {

    }

    /**
     * The empty body makes the down button do nothing on this page.
     */
    @Override
    public void onDownButtonPressed() {

    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // View
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private class MyView extends View {

        final BBounds textBounds1 = new BBounds();

        final BTextPaint textPaint1 = new BTextPaint(2, 3)
                .setText(getString(R.string.ba_disc_too_many_sensors))
                .setMaxTextSize(30)
                .setMultiline();

        final BBounds textBounds2 = new BBounds();

        final BTextPaint textPaint2 = new BTextPaint(2, 3)
                .setText(getString(R.string.ba_disc_move_away))
                .setMaxTextSize(30)
                .setMultiline();

        MyView() {
            super(BDiscoveryFragmentMove.this.getActivity());
        }

        @Override
        protected void onDraw(Canvas canvas) {

            // Splits the canvas into halves. For a canvas 240 pixels high, h is 120: the first
            // message is bounded to height 120 from the top, and the second starts at 120.
            int h = canvas.getHeight() / 2;

            textBounds1.set(canvas).setH(h).drawText(canvas, textPaint1);
            textBounds2.set(canvas).setT(h).drawText(canvas, textPaint2);
        }
    }

}
