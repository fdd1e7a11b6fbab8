/*
 * Shows a fixed page about upgrading a sensor, inflated from a layout resource. Its footer offers
 * one action, NOTIF_DISMISS, which pops the page off the parent's fragment stack. The up and down
 * buttons do nothing.
 */
package com.ralrevio.bolt.ui.fragment;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.ui.pages.BFooterView;
import com.ralrevio.boltcommon.cfg.BPageDefn;
import com.ralrevio.common.log.Logger;

public class BSensorUpgradeMoreFragment extends BBaseFragment {
    
    private static final Logger L = new Logger("BSensorUpgradeMoreFragment");
    
    @Override
    @NonNull
    protected Logger L() {
        return L;
    }

    @Override
    @NonNull
    public BPageDefn getPageDefn() {
        return new BPageDefn(BPageDefn.BPageType.SENSOR_UPGRADE_MORE, 0);
    }
    
    private BFooterView.FooterInfo mFooterInfo;
    
    public BSensorUpgradeMoreFragment() {
        // Only the second of the three footer slots holds an action. It is the one action that
        // onFooterAction handles.
        mFooterInfo = new BFooterView.FooterInfo(BFooterView.FooterAction.NONE, BFooterView.FooterAction.NOTIF_DISMISS, BFooterView.FooterAction.NONE);
    }
    
    @NonNull
    @Override
    public BFooterView.FooterInfo getFooterInfo() {
        return mFooterInfo;
    }

    @Override
    public boolean onFooterAction(@NonNull BFooterView.FooterAction action) {
        switch (action) {
        case NOTIF_DISMISS:
            getParent().popFragment();
            return true;
            
        // Returning false reports that this page did not handle the action.
        default:
            return false;
        }
    }

    @Override
    protected View onCreateContentView(@NonNull LayoutInflater inflater) {
        return View.inflate(getActivity(), R.layout.sensor_upgrade_more_page, null);
    }
    /**
     * Up and down presses are deliberately consumed with no effect, as the page has nothing to
     * scroll or select.
     */
    @Override
    public void onDownButtonPressed() {

    }

    @Override
    public void onUpButtonPressed() {

    }
}
