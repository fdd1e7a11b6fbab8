/*
 * Shows a newly measured FTP value and offers to save it, with Cancel on the left and Save on the
 * right. Save stores mFtp through StdCfgManager.setUserFtp, and both answers then call
 * update(null, this). The footer info is built with an extra false argument that the other prompts
 * here do not pass.
 */
package com.ralrevio.bolt.service.notif;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.ralrevio.bolt.ui.pages.BFooterView;
import com.ralrevio.support.database.StdCfgManager;

public class BNotif_ConfirmFtpTestResult extends BNotif {

    @NonNull
    private final View mView;

    @Override
    @NonNull
    public View getView() {
        return mView;
    }

    @NonNull
    private final BFooterView.FooterInfo mFooterInfo = new BFooterView.FooterInfo(
            BFooterView.FooterAction.NOTIF_CANCEL,
            BFooterView.FooterAction.NONE,
            BFooterView.FooterAction.SAVE,
            false);

    @Override
    @NonNull
    BFooterView.FooterInfo getFooterInfo() {
        return mFooterInfo;
    }

    /**
     * The value saved on SAVE is kept as the int passed in, not parsed back from the view text.
     */
    private final int mFtp;

    BNotif_ConfirmFtpTestResult(@NonNull Context context, int ftp) {
        // The string concatenation turns the int into text, so 250 becomes "250", shown under the
        // NEW FTP title, which gets 40% of the height.
        String ftpStr = "" + ftp;
        mFtp = ftp;
        mView = new BNotifView_2Line(context, "NEW FTP", ftpStr).setLine1_Weight(0.4f);
    }

    @Override
    boolean onFooterAction(@NonNull BFooterView.FooterAction footerAction) {
        // handled starts as true and only the default branch clears it.
        boolean handled = true;
        switch (footerAction) {
            case SAVE:
                StdCfgManager.get().setUserFtp(mFtp);
                update(null, this);
                break;
            case NOTIF_CANCEL:
                update(null, this);
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    @Override
    String getBuzzerPattern() {
        return "B#1318 S#50 B#0 " +
                "S#5 B#1244 S#50 B#0 " +
                "S#5 B#1318 S#100 B#0";
    }

    @Override
    long getLifeTimeMs() {
        return Long.MAX_VALUE;
    }

    @Override
    public String toString() {
        return "BNotif_ConfirmFtpTestResult";
    }
}
