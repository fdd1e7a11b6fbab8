/*
 * A base notification view that paints a black background and a white 2 px rule along the bottom
 * row. It then hands subclasses the canvas with body bounds adjusted by minus the rule's
 * thickness.
 */
package com.ralrevio.bolt.service.notif;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.NonNull;
import android.view.View;

import com.ralrevio.bolt.ui.pages.BBounds;

public abstract class BNotifView extends View {

    private final @NonNull BBounds mBodyBounds = new BBounds();

    private final @NonNull Path mLinePath = new Path();

    private final @NonNull Paint mLinePaint = new Paint();

    private static final int LINE_THICKNESS_PX = 2;

    public BNotifView(@NonNull Context context) {
        super(context);

        this.setBackgroundColor(Color.BLACK);

        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(LINE_THICKNESS_PX);
        mLinePaint.setColor(Color.WHITE);
    }

    protected abstract void onDrawNotif(@NonNull Canvas canvas, @NonNull BBounds bodyBounds);

    /**
     * Final so that every subclass keeps the rule. The path is reset and reused on each draw
     * instead of being allocated.
     */
    @Override
    protected final void onDraw(@NonNull Canvas canvas) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();

        mLinePath.reset();
        mLinePath.moveTo(0, h - 1);
        mLinePath.lineTo(w, h - 1);
        canvas.drawPath(mLinePath, mLinePaint);

        // The bounds object is a reused field and is overwritten on the next draw.
        mBodyBounds.set(canvas).addH(-LINE_THICKNESS_PX);
        onDrawNotif(canvas, mBodyBounds);
    }
}
