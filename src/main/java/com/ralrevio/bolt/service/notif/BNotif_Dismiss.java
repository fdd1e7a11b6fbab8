/*
 * Base for notifications whose only footer action is NOTIF_DISMISS, placed in the second of three
 * FooterInfo slots. Handling NOTIF_DISMISS calls update(null, this) and returns true. Any other
 * action returns false, which subclasses such as BNotif_LowBattery rely on when they fall through
 * to this method.
 */
package com.ralrevio.bolt.service.notif;

import android.support.annotation.NonNull;

import com.ralrevio.bolt.ui.pages.BFooterView.FooterAction;
import com.ralrevio.bolt.ui.pages.BFooterView.FooterInfo;

abstract class BNotif_Dismiss extends BNotif {
    
    @NonNull
    final FooterInfo footerInfo = new FooterInfo(FooterAction.NONE, FooterAction.NOTIF_DISMISS, FooterAction.NONE);
    
    @NonNull
    @Override
    FooterInfo getFooterInfo() {
        return footerInfo;
    }
    
    @Override
    boolean onFooterAction(@NonNull FooterAction action) {
        switch (action) {
        case NOTIF_DISMISS:
            update(null, BNotif_Dismiss.this);
            return true;
        default:
            return false;
        }
    }
    
}
