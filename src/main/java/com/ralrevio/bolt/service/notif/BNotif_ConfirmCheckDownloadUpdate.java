/*
 * Yes/no prompt about checking for and downloading an update, shown in a two-line view. No is the
 * left footer button and Yes is the right. Both answers call update(null, this), and Yes then asks
 * BUpgradeManager to check and download. Any other action goes to the base class handler.
 */
package com.ralrevio.bolt.service.notif;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.service.sys.BUpgradeManager;
import com.ralrevio.bolt.ui.pages.BFooterView;

/**
 * Check Download Update (y/n).
 */
class BNotif_ConfirmCheckDownloadUpdate extends BNotif {

    final View view;

    @NonNull
    @Override
    public View getView() {
        return view;
    }

    final BFooterView.FooterInfo footerInfo = new BFooterView.FooterInfo(
            BFooterView.FooterAction.NOTIF_NO,
            BFooterView.FooterAction.NONE,
            BFooterView.FooterAction.NOTIF_YES);

    @Override
    BFooterView.FooterInfo getFooterInfo() {
        return footerInfo;
    }

    BNotif_ConfirmCheckDownloadUpdate(@NonNull Context context) {
        // The title gets 30% of the height, leaving 70% for the description.
        view = new BNotifView_2Line(context, R.string.ba_notif_update_title, R.string.ba_notif_check_download_update_desc)
                .setLine1_Weight(0.3f);
    }

    @Override
    boolean onFooterAction(@NonNull BFooterView.FooterAction footerAction) {
        switch (footerAction) {
            case NOTIF_YES: {
                // Remove notif
                update(null, this);
                // Removal is requested before the upgrade check starts.
                BUpgradeManager.get().checkDownloadUpgrade();
                return true;
            }
            case NOTIF_NO:
                // Remove notif
                update(null, this);
                return true;
        }
        // Actions other than yes and no are passed to BNotif instead of returning false.
        return super.onFooterAction(footerAction);
    }

    @Override
    long getLifeTimeMs() {
        return Long.MAX_VALUE;
    }

    @Override
    public String toString() {
        return "BNotif_ConfirmUpdateCheckDownload";
    }

}
