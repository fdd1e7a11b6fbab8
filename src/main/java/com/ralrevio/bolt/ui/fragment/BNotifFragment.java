/*
 * Fragment that shows whatever notification BNotifManager currently offers as a dialog, and sends
 * footer and up/down button input back to the manager. refreshView swaps in the notification's own
 * view only when it differs from the one last shown, then refreshes the footer. onStop drops both
 * the content and the remembered notification, so the first refresh after a restart builds the
 * view again.
 */
package com.ralrevio.bolt.ui.fragment;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;

import com.ralrevio.bolt.service.notif.BNotif;
import com.ralrevio.bolt.service.notif.BNotifManager;
import com.ralrevio.bolt.ui.pages.BFooterView;
import com.ralrevio.boltcommon.cfg.BPageDefn;
import com.ralrevio.common.log.Logger;

public class BNotifFragment extends BBaseFragment {

    private static final Logger L = new Logger("BNotifFragment");

    public static BNotifFragment newInstance() {
        BNotifFragment fragment = new BNotifFragment();
        return fragment;
    }

    /////////////////////////////////////////////////////////////////////////////////
    // MEMBER DATA
    ////////////////////////////////////////////////////////////////////////////////

    BNotif mLastNotif;

    /////////////////////////////////////////////////////////////////////////////////
    // FOOTER AND BUTTONS
    ////////////////////////////////////////////////////////////////////////////////

    @Override
    @NonNull
    public BFooterView.FooterInfo getFooterInfo() {
        BFooterView.FooterInfo notifFooterInfo = BNotifManager.get().getNotifDlgFooterInfo();

        // The manager's footer takes priority. Without one, all three footer slots are NONE.
        if (notifFooterInfo != null) {
            return notifFooterInfo;
        }

        return new BFooterView.FooterInfo(BFooterView.FooterAction.NONE, BFooterView.FooterAction.NONE,
                BFooterView.FooterAction.NONE);
    }

    /**
     * DOWN BUTTON
     */
    @Override
    public void onDownButtonPressed() {
        onUpDnButtonPressed(false);
    }

    @Override
    public boolean onFooterAction(@NonNull BFooterView.FooterAction action) {
        return BNotifManager.get().onFooterAction(action);
    }

    @Override
    public void onStop() {
        super.onStop();

        setContentView(null, "notif onStop");
        mLastNotif = null;
    }

    /**
     * UP BUTTON
     */
    @Override
    public void onUpButtonPressed() {
        onUpDnButtonPressed(true);
    }

    /////////////////////////////////////////////////////////////////////////////////
    // DATA LAYER
    ////////////////////////////////////////////////////////////////////////////////

    @Override
    @NonNull
    public BPageDefn getPageDefn() {
        // Reports 1 only when the fragment's root view exists and is VISIBLE, and 0 otherwise.
        int isVisible = ((getView() != null) && (getView().getVisibility() == View.VISIBLE)) ? 1 : 0;

        return new BPageDefn(BPageDefn.BPageType.NOTIFICATION, isVisible);
    }

    /////////////////////////////////////////////////////////////////////////////////
    // RENDER LAYER
    ////////////////////////////////////////////////////////////////////////////////

    @Override
    protected View onCreateContentView(@NonNull LayoutInflater inflater) {
        // There is no content at creation; refreshView installs the notification's view later.
        return null;
    }

    @Override
    public void refreshView(@Nullable String reason) {
        super.refreshView(reason);

        BNotif notif = BNotifManager.get().getDlgNotif();

        if (notif == null) {

            // Forgetting the last notification lets the same one be shown again if the manager
            // offers it later.
            mLastNotif = null;

        } else if (notif.equals(mLastNotif)) {

            // Same notification already shown

        } else {

            // Remembering this notification lets later refreshes compare with equals and skip
            // swapping in the same content again.
            mLastNotif = notif;

            setContentView(notif.getView(), "notif-changed");

            // Refreshing after the swap reads the manager's footer info again now that the new
            // notification is shown.
            refreshFooter(reason);
        }
    }

    @Override
    @NonNull
    protected Logger L() {
        return L;
    }

    private void onUpDnButtonPressed(boolean isUp) {
        BNotifManager.get().onUpDnButtonPressed(isUp);
    }
}
