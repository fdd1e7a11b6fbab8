/*
 * Draws a zoom field whose title sits beside a small bitmap icon, which the constructor decodes
 * from resources once. draw runs the parent renderer's full drawing first and then paints the icon
 * in the top-left padding corner, inverting it on dark backgrounds. The title step is overridden
 * to give the title a taller, two-line area placed after the icon width.
 */
package com.ralrevio.bolt.ui.pages;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;

import com.ralrevio.bolt.R;

/**
 * Zoom field item renderer - Title / Strava / Value
 */
public class BZoomItemSegmentValueRenderer extends BZoomItemTitleValueUnitsRenderer {

    private static final int ICON_W = 34;
    private static final int ICON_H = 32;

    /**
     * Fixed 34 by 32 box reused every frame; draw changes only its left and top before drawing the
     * icon.
     */
    @NonNull
    private final BBounds mIconBounds = new BBounds().setW(ICON_W).setH(ICON_H);

    @NonNull
    private BDrawable mIconDrawable;

    BZoomItemSegmentValueRenderer(@NonNull Context context, @NonNull Parent parent) {
        super(parent);

        Resources resources = context.getResources();
        Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_strava);

        BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
        mIconDrawable = new BDrawable(drawable);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // The parent fills the background first, so the icon must come after it or the fill would
        // cover it.
        super.draw(canvas);

        if (getParent().isDark()) {
            mIconDrawable.setInverted(true);
        } else {
            mIconDrawable.setInverted(false);
        }

        int vPad = getPadVert(canvas.getHeight());
        int hPad = getPadHor();

        mIconBounds
                .setL(hPad, false)
                .setT(vPad, false)
                .drawDrawable(canvas, mIconDrawable);
    }

    @Override
    protected void drawTitle(@NonNull Canvas canvas, @NonNull BBounds canvasBounds, @NonNull BBounds titleBounds,
            @NonNull BTextPaint titlePaint) {

        // The title gets 40% of the padded height, e.g. a 75 px area gives 30 px, enough for the
        // two lines allowed below.
        int h = (int) (canvasBounds.h() * 0.4);

        titleBounds.set(canvasBounds).setL(ICON_W).setH(h);
        titlePaint.setMultiline(2);
        titleBounds.drawText(canvas, titlePaint);
    }
}
