/*
 * Shows a confirmation page with a message supplied by the caller and, when a positive ANT id was
 * given, a second line reading "ANT+ <id>". create stores both values in the fragment's arguments.
 * msg() and antId() read them back when onCreateContentView builds the drawing view. The right
 * footer action applies the pending display-config edit and then pops every fragment; the left
 * action pops them without applying the edit. Sensor discovery is started in onResume and stopped
 * in onPause under the same wake-lock key, so it runs only while the page is resumed.
 */
package com.ralrevio.bolt.ui.fragment;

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
import com.ralrevio.bolt.ui.pages.BFooterView.FooterAction;
import com.ralrevio.bolt.ui.pages.BFooterView.FooterInfo;
import com.ralrevio.bolt.ui.pages.BTextPaint;
import com.ralrevio.bolt.ui.view.BStatusBarView;
import com.ralrevio.boltcommon.cfg.BPageDefn;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.stdsensors.StdDiscoveryManager;

public class BDiscoveryFragmentConfirmAddField extends BBaseFragment {

    private static final Logger LOGGER = new Logger("BDiscoveryFragmentMove");

    /**
     * Replaced on every onCreateContentView, so it always belongs to the current layout.
     */
    private MyView mMyView;
    
    /**
     * Null when no positive id was passed. It is set in onCreateContentView and read in onDraw to
     * decide whether the ANT line is drawn.
     */
    @Nullable
    private String mAntId;

    public BDiscoveryFragmentConfirmAddField() {
    }

    //*********************************************************************************************
    // FOOTER 
    //*********************************************************************************************

    @Override
    @NonNull
    public FooterInfo getFooterInfo() {
        // Left is "no", the middle is empty and right is "yes"; onFooterAction handles only the
        // two outer actions.
        return new FooterInfo(FooterAction.NOTIF_NO, FooterAction.NONE, FooterAction.NOTIF_YES);
    }

    @Override
    public boolean onFooterAction(@NonNull FooterAction action) {
        switch (action) {
            case NOTIF_NO:
                getParent().popAllFragments();
                return true;
            case NOTIF_YES:
                // The edit is applied before the fragment stack is cleared; the NOTIF_NO branch
                // clears the stack without calling applyDisplayCfgEdit.
                BADisplayCfgManager.get().applyDisplayCfgEdit();
                getParent().popAllFragments();
                return true;
            default:
                // Any other action is reported as not handled.
                return false;
        }
    }

    /**
     * The up and down buttons deliberately do nothing on this page.
     */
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
        return new BPageDefn(BPageDefn.BPageType.CONFIRM_ADD_FIELD, 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        
        // Paired with startDiscovery in onResume under the same BOLT key, so the start and stop
        // calls stay balanced across pause/resume cycles.
        StdDiscoveryManager.get().stopDiscovery(BDiscoveryWakeLocks.BOLT);
    }

    @Override
    public void onResume() {
        super.onResume();

        StdDiscoveryManager.get().startDiscovery(BDiscoveryWakeLocks.BOLT);
    }

    //*********************************************************************************************
    // VIEW 
    //*********************************************************************************************

    @Override
    public void refreshView(@Nullable String why) {
        super.refreshView(why);
        final View contentView = getContentView();
        // Before the content view has been created there is no status bar to refresh, so the call
        // returns after the base refresh.
        if (contentView == null)
            return;

        final BStatusBarView statusBar = (BStatusBarView)contentView.findViewById(R.id.sf_header);
        statusBar.refreshView(BWifiManager.get(), BBtleManager.get());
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
        
        // Insets the drawing area by 20 pixels on each side of the frame.
        final int padd = 20;
        frame.setPadding(padd, padd, padd, padd);
        
        // A new drawing view for each newly inflated layout, as the old one still has the old
        // layout as its parent. The frame is cleared so it holds only this view.
        mMyView = new MyView();

        frame.removeAllViews();
        frame.addView(mMyView);

        // Read once per inflation, after the drawing view exists, and kept in a field for onDraw.
        mAntId = antId();
        
        return contentView;
    }

    @Nullable
    private String antId() {
        // Requires the fragment to have been built with create, since the arguments are used
        // without a null check.
        final Bundle bundle = getArguments();

        // A missing key reads as 0. Zero or a negative id gives null, so no ANT line is drawn;
        // 12345 gives "12345".
        long antId = bundle.getInt("antId");

        String antIdStr = null;
        if (antId > 0)
            antIdStr = "" + antId;
        
        return antIdStr;
    }
    
    @NonNull 
    private String msg() {
        final Bundle bundle = getArguments();
        // Read while MyView is constructed, so the message is fixed for the life of that view.
        return bundle.getString("msg");
    }

    @NonNull
    public static BDiscoveryFragmentConfirmAddField create(String msg, int antId) {
        final BDiscoveryFragmentConfirmAddField fragment = new BDiscoveryFragmentConfirmAddField();
        
        final Bundle args = new Bundle();
        args.putString("msg", msg);
        args.putInt("antId", antId);
        
        fragment.setArguments(args);
        return fragment;
    }

    //*********************************************************************************************
    // MY VIEW 
    //*********************************************************************************************

    private class MyView extends View {

        @NonNull
        final BBounds textBounds1 = new BBounds();

        @NonNull
        final BTextPaint textPaint1 = new BTextPaint(2, 3).setText(msg()).setMaxTextSize(30).setMultiline();

        @NonNull
        final BBounds line3Bounds = new BBounds();

        @NonNull
        final BTextPaint line3Paint = new BTextPaint(2, 2).setMaxTextSize(15);

        MyView() {
            super(BDiscoveryFragmentConfirmAddField.this.getActivity());
        }

        @Override
        protected void onDraw(final Canvas canvas) {
            // The message is laid out against the current canvas bounds on every draw, so it
            // adapts to size changes.
            textBounds1.set(canvas).drawText(canvas, textPaint1);
            
            if (mAntId != null) {
                // The text is rebuilt on each draw from mAntId, which only changes when the
                // content view is recreated.
                line3Paint.setText("ANT+ " + mAntId);
                line3Bounds.set(canvas).drawText(canvas, line3Paint);
            }
        }
    }
}
