/*
 * Dismissable notification that shows two lines of text from the pages and reset string resources,
 * and expires after 10000 ms.
 */
package com.ralrevio.bolt.service.notif;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.ralrevio.bolt.R;

class BNotif_ResetPages extends BNotif_Dismiss {

    final View view;

    BNotif_ResetPages(@NonNull Context context) {
        // The view is built once here and the same instance is returned every time getView is
        // called.
        view = new BNotifView_2Line(context, context.getString(R.string.ba_notif_pages),
                context.getString(R.string.ba_notif_reset));
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    long getLifeTimeMs() {
        return 10000;
    }

    @Override
    public String toString() {
        return "BNotif_ResetPages";
    }
}
