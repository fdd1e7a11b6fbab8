/*
 * Shows a QR code built from the URL that BBtleManager supplies. A backlight wake lock with id 1
 * is registered in onResume and deregistered in onPause. The up and down buttons are ignored, and
 * the footer's dismiss action pops this page off the parent.
 */
package com.ralrevio.bolt.ui.fragment;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;

import com.ralrevio.bolt.service.btle.BBtleManager;
import com.ralrevio.bolt.service.sys.BBacklightManager;
import com.ralrevio.bolt.ui.pages.BFooterView;
import com.ralrevio.bolt.ui.view.BQRView;
import com.ralrevio.boltcommon.cfg.BPageDefn;
import com.ralrevio.common.log.Logger;

public class BQRCodeFragment extends BBaseFragment{
    private static final Logger L = new Logger("BQRCodeFragment");

    @Override
    protected View onCreateContentView(@NonNull LayoutInflater inflater) {
        // The URL is read only when the content view is built; refreshView does not rebuild the QR
        // view.
        String qrText = BBtleManager.get().getQrUrl();
        Activity activity = BQRCodeFragment.this.getActivity();
        BQRView bqrView = new BQRView(activity, qrText);
        return bqrView;
    }
    @Override
    public void onDownButtonPressed() {
        // DO NOTHING
    }

    @Override
    public void onUpButtonPressed() {
        // DO NOTHING
    }
    @Override
    public void onResume() {
        super.onResume();
        // Paired with the deregistration in onPause through the same id 1.
        BBacklightManager.get().registerWakeLock(1);
    }

    @Override
    public void onPause() {
        super.onPause();
        BBacklightManager.get().deregisterWakeLock(1);
    }

    @Override
    public void refreshView(@Nullable String reason) {
        super.refreshView(reason);
    }

    @NonNull
    @Override
    public BFooterView.FooterInfo getFooterInfo() {
        return new BFooterView.FooterInfo(BFooterView.FooterAction.NONE, BFooterView.FooterAction.NOTIF_DISMISS,
                BFooterView.FooterAction.NONE);
    }

    /**
     * Only NOTIF_DISMISS is handled, by popping this fragment; every other action returns false.
     */
    @Override
    public boolean onFooterAction(@NonNull BFooterView.FooterAction footerAction) {
        switch (footerAction) {
            case NOTIF_DISMISS:
                getParent().popFragment();
                return true;
        }
        return false;
    }

    @NonNull
    @Override
    public BPageDefn getPageDefn() {
        return new BPageDefn(BPageDefn.BPageType.QR_CODE, 0);
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }
}
