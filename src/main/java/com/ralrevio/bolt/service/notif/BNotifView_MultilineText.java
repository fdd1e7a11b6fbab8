/*
 * Draws a single white message that wraps to at most five lines, with its size capped at 30, inset
 * by equal padding on all four sides.
 */
package com.ralrevio.bolt.service.notif;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.NonNull;

import com.ralrevio.bolt.ui.pages.BBounds;
import com.ralrevio.bolt.ui.pages.BTextPaint;
import com.ralrevio.common.log.ToString;

@SuppressLint("ViewConstructor")
public class BNotifView_MultilineText extends BNotifView {

    @NonNull
    private final BTextPaint mMessagePaint;

    public BNotifView_MultilineText(@NonNull Context context, @NonNull Object messageObj) {
        super(context);

        mMessagePaint = new BTextPaint(4, 7)
                .setWhite()
                .setMultiline(5)
                .setMaxTextSize(30);

        mMessagePaint.setText(ToString.fromStrOrId(context, messageObj));
    }

    @Override
    protected void onDrawNotif(@NonNull Canvas canvas, @NonNull BBounds bounds) {
        // Padding is 10% of the body height, so 120 px gives 12 px. addPadd is applied to the
        // passed-in bounds rather than to a private copy.
        int padding = (int) (bounds.h() * 0.1);
        bounds.addPadd(padding, padding, padding, padding)
                .drawText(canvas, mMessagePaint);

    }
}
