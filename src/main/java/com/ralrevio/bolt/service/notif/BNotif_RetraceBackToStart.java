/*
 * Dismissable notification with multiline text. The constructor flag selects which of two
 * route-retrace string resources is shown. The view is built once, and the lifetime is
 * Long.MAX_VALUE instead of a fixed count of milliseconds.
 */
package com.ralrevio.bolt.service.notif;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.ralrevio.bolt.R;

class BNotif_RetraceBackToStart extends BNotif_Dismiss {

    @NonNull
    private final BNotifView_MultilineText view;

    BNotif_RetraceBackToStart(@NonNull Context context, boolean available) {
        // When available is true, the text is the retrace description. When it is false, the text
        // is the unavailable message.
        view = new BNotifView_MultilineText(context, available ? R.string.route_retrace_description_caps : R.string.route_retrace_unavailable_caps);
    }

    @Override
    @NonNull
    public View getView() {
        return view;
    }

    @Override
    long getLifeTimeMs() {
        return Long.MAX_VALUE;
    }

    @Override
    @NonNull
    public String toString() {
        return "BNotif_RetraceBackToStart";
    }
}
