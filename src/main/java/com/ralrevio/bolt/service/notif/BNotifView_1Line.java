/*
 * Draws one line of white text inside the body area given by the base view, with padding on every
 * side. The text is resolved from a string or resource id when the view is built. The chainable
 * setters can replace the text or turn on wrapping, and each calls invalidate so the next draw
 * uses the change.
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
public class BNotifView_1Line extends BNotifView {

    /**
     * Reused bounds that are reset from the given bounds on every draw, so onDrawNotif allocates
     * nothing.
     */
    @NonNull
    private final BBounds mLineBounds = new BBounds();
    @NonNull
    private final BTextPaint mLinePaint;

    public BNotifView_1Line(@NonNull Context context, @NonNull Object lineObj) {
        super(context);

        mLinePaint = new BTextPaint(4, 3).setWhite();

        mLinePaint.setText(ToString.fromStrOrId(context, lineObj));
    }

    @NonNull
    public BNotifView_1Line setLine1(@NonNull Object obj) {
        Context context = getContext();
        mLinePaint.setText(ToString.fromStrOrId(context, obj));
        invalidate();
        return this;
    }

    @NonNull
    public BNotifView_1Line setMultiline() {
        mLinePaint.setMultiline();
        invalidate();
        return this;
    }

    @Override
    protected void onDrawNotif(@NonNull Canvas canvas, @NonNull BBounds bounds) {
        // Padding is 15% of the body height, truncated to int. For a 100 px tall body that is 15
        // px on each side.
        int padding = (int) (bounds.h() * 0.15f);
        mLineBounds.set(bounds)
                .addPadd(padding)
                .drawText(canvas, mLinePaint);
    }
}
