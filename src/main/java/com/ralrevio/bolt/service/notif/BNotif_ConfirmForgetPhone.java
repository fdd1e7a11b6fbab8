package com.ralrevio.bolt.service.notif;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.service.btle.BBtleManager;
import com.ralrevio.bolt.ui.pages.BFooterView;

class BNotif_ConfirmForgetPhone extends BNotif {

    @NonNull
    private final BNotifView_2Line view;

    @Override
    @NonNull
    public View getView() {
        return view;
    }

    @NonNull
    private final BFooterView.FooterInfo footerInfo = new BFooterView.FooterInfo(
            BFooterView.FooterAction.NOTIF_NO,
            BFooterView.FooterAction.NONE,
            BFooterView.FooterAction.NOTIF_YES);

    @NonNull
    @Override
    public BFooterView.FooterInfo getFooterInfo() {
        return footerInfo;
    }

    BNotif_ConfirmForgetPhone(@NonNull Context context) {
        view = new BNotifView_2Line(context,
                R.string.ba_notif_forget_phone,
                R.string.ba_notif_requires_reboot).setLine1_Weight(0.4f);
    }

    @Override
    boolean onFooterAction(@NonNull BFooterView.FooterAction footerAction) {
        switch (footerAction) {
            case NOTIF_NO:
                update(null, this);
                return true;
            case NOTIF_YES:
                // The string is the reason passed along with the unbond-and-reboot request.
                BBtleManager.get().unbondAndReboot("Forget phone");
                update(null, this);
                return true;
        }
        // Any other action is reported as unhandled.
        return false;
    }

    @Override
    long getLifeTimeMs() {
        return 10000;
    }

    @Override
    public String toString() {
        return "BNotif_ConfirmForgetPhone";
    }
}
