/*
 * Shows an arbitrary navigation message in a multi-line one-line view, with a dismiss action in
 * the middle footer slot and a ten-second lifetime. Pressing dismiss calls update(null, this), as
 * the other dismissable notifications here do.
 */
package com.ralrevio.bolt.service.notif;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.ralrevio.bolt.ui.pages.BFooterView;

class BNotif_NavMessage extends BNotif_AbstractNav {

    final BFooterView.FooterInfo footerInfo = new BFooterView.FooterInfo(BFooterView.FooterAction.NONE,
            BFooterView.FooterAction.NOTIF_DISMISS, BFooterView.FooterAction.NONE);
    
    final private BNotifView_1Line view;
    
    /**
     * The message is an Object and is passed unchanged to the view, which decides how to render
     * it.
     */
    BNotif_NavMessage(@NonNull Context context, @NonNull Object message) {
        view = new BNotifView_1Line(context, message).setMultiline();
    }
    
    @Override
    public String toString() {
        return "BNotif_NavMessage";
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    BFooterView.FooterInfo getFooterInfo() {
        return footerInfo;
    }

    @Override
    boolean onFooterAction(@NonNull BFooterView.FooterAction action) {
        boolean handled = false;

        // Only NOTIF_DISMISS is handled; any other action returns false.
        switch (action) {
        case NOTIF_DISMISS:
            update(null, this);
            handled = true;
            break;
        default:
            break;
        }
        return handled;
    }

    @Override
    String getBuzzerPattern() {
        // Returns an empty string rather than null.
        return "";
    }

    @Override
    long getLifeTimeMs() {
        return 10000;
    }
}
