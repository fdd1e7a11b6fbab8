/*
 * Base for notifications tied to a remote id. Subclasses supply the title and content texts, while
 * this class builds the shared BNotif_RemoteView, holds the white and black icon variants and
 * drives the footer. The footer always offers dismiss, offers do-not-disturb when a DND interval
 * is configured and canBeDisturbed() allows it, and offers more when the subclass supports it;
 * onFooterAction maps each one to BNotifManager or BACfgManager calls.
 */
package com.ralrevio.bolt.service.notif;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.ralrevio.bolt.service.sys.BACfgManager;
import com.ralrevio.bolt.ui.pages.BFooterView;
import com.ralrevio.common.datatypes.TimePeriod;

public abstract class BNotif_Remote extends BNotif_Dismiss {

    private final long mRemoteId;

    @NonNull
    private final BNotif_RemoteView mView;

    @NonNull
    private final Drawable mWhiteIcon;

    @NonNull
    private final Drawable mBlackIcon;

    public BNotif_Remote(@NonNull Context context, long remoteId, @DrawableRes int whiteIconRes, @DrawableRes int blackIconRes) {
        mRemoteId = remoteId;
        mView = new BNotif_RemoteView(context);

        mWhiteIcon = context.getDrawable(whiteIconRes);
        mBlackIcon = context.getDrawable(blackIconRes);

        // Runs inside the base constructor, before any subclass constructor body, so subclass
        // fields are still unassigned at this point.
        mView.refreshView(this, true, true);
    }

    /**
     * Subclasses that return false get NONE in the footer's right slot instead of
     * NOTIF_REMOTE_MORE.
     */
    public boolean isSupportsMore() {
        return true;
    }

    @NonNull
    public abstract String getTitle();

    @NonNull
    public abstract String getContent0(boolean isLive);

    @Nullable
    public abstract String getContent1(boolean isLive);

    @NonNull
    public Drawable getIcon(boolean white) {
        return white ? mWhiteIcon : mBlackIcon;
    }

    public long getRemoteId() {
        return mRemoteId;
    }

    @Override
    @Nullable
    public View getView() {
        return mView;
    }

    @Override
    @NonNull
    BFooterView.FooterInfo getFooterInfo() {
        BACfgManager cfgManager = BACfgManager.get();

        TimePeriod dndInterval = cfgManager.getDndInterval();
        BFooterView.FooterAction moreFooterAction = isSupportsMore() ? BFooterView.FooterAction.NOTIF_REMOTE_MORE : BFooterView.FooterAction.NONE;

        // A zero DND interval, or canBeDisturbed() returning false, gives NONE / DISMISS / more;
        // otherwise the left slot becomes NOTIF_DND.
        if (dndInterval.isZero() || !cfgManager.canBeDisturbed()) {
            return new BFooterView.FooterInfo(BFooterView.FooterAction.NONE, BFooterView.FooterAction.NOTIF_DISMISS, moreFooterAction);
        }
        return new BFooterView.FooterInfo(BFooterView.FooterAction.NOTIF_DND, BFooterView.FooterAction.NOTIF_DISMISS, moreFooterAction);
    }

    @Override
    boolean onFooterAction(@NonNull BFooterView.FooterAction footerAction) {
        switch (footerAction) {
            case NOTIF_REMOTE_MORE:
                // Opens the details screen for this remote id, then calls update(null, this), as
                // the DND branch does too.
                BNotifManager.get().showRemoteNotifDetailsScreen(getRemoteId(), true);
                update(null, this);
                return true;

            case NOTIF_DND:
                BACfgManager cfgManager = BACfgManager.get();
                TimePeriod dndInterval = cfgManager.getDndInterval();
                // The configured DND interval is passed to setDndEndTime as it is.
                cfgManager.setDndEndTime(dndInterval);
                update(null, this);
                return true;

            case NOTIF_DISMISS:
                // Dismiss goes through BNotifManager by remote id and does not call update here.
                BNotifManager.get().dismissRemoteNotif(getRemoteId());
                return true;

            default:
                // Any other action is passed on to BNotif_Dismiss.
                return super.onFooterAction(footerAction);
        }
    }
}
