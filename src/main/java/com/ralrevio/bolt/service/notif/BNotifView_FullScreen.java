/*
 * Full-screen base view on a black background. It draws a white 2 px line along the bottom edge
 * and then hands the remaining area to a subclass through onDrawNotif. Because onDraw is final, a
 * subclass can only draw inside the body bounds computed here, and those are recomputed from the
 * canvas size on every draw.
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

public abstract class BNotifView_FullScreen extends View {

    private static final int LINE_THICKNESS_PX = 2;

    /**
     * A String is returned as is and an Integer is read as a resource id through getString. Any
     * other type raises AssertionError.
     */
    protected static String getString(@NonNull Context context, @NonNull Object strOrId) {
        if (strOrId instanceof String)
            return (String) strOrId;
        if (strOrId instanceof Integer)
            return context.getString((Integer) strOrId);
        throw new AssertionError("Invalid type " + strOrId.getClass().getSimpleName());
    }

    @NonNull
    private final BBounds mBodyBounds = new BBounds();

    @NonNull
    private final Path mLinePath = new Path();

    @NonNull
    private final Paint mLinePaint;

    public BNotifView_FullScreen(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);

        mLinePaint = new Paint();
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(LINE_THICKNESS_PX);
        mLinePaint.setColor(Color.WHITE);
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        final int w = canvas.getWidth();
        final int h = canvas.getHeight();

        mLinePath.reset();
        // The line runs along row h - 1, the last pixel row, so the stroke stays on the canvas.
        mLinePath.moveTo(0, h - 1);
        mLinePath.lineTo(w, h - 1);
        canvas.drawPath(mLinePath, mLinePaint);

        // The body covers the canvas with its top at 0 and its height cut by the line thickness,
        // which keeps subclass drawing above the bottom line.
        mBodyBounds.set(canvas).setT(0).addH(-LINE_THICKNESS_PX);
        onDrawNotif(canvas, mBodyBounds);
    }

    protected abstract void onDrawNotif(@NonNull Canvas canvas, @NonNull BBounds bodyBounds);
}
