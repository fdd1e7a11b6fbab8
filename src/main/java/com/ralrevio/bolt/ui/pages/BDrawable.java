/*
 * Wraps an Android drawable together with a BBounds that starts from the drawable's intrinsic
 * size, and draws it through those bounds. Inversion is a colour filter set on the wrapped
 * drawable itself, so it holds for every later draw until cleared.
 */
package com.ralrevio.bolt.ui.pages;

import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

/**
 * A drawable with its own bounds, which can be drawn inverted for dark (white on black) views.
 * The bounds start at the drawable's intrinsic size at 0,0.
 */
public class BDrawable {

    /**
     * Inverts red, green and blue and keeps alpha, so a black icon on a transparent background
     * turns white.
     */
    @NonNull
    private static final ColorMatrixColorFilter INVERT_FILTER = new ColorMatrixColorFilter(new ColorMatrix(new float[]{
            -1, 0, 0, 0, 255,
            0, -1, 0, 0, 255,
            0, 0, -1, 0, 255,
            0, 0, 0, 1, 0
    }));

    /**
     * The caller's drawable is kept by reference, so a filter set here changes that same Drawable
     * object for anyone else holding it.
     */
    @NonNull
    private final Drawable mDrawable;

    @NonNull
    private final BBounds mBounds = new BBounds();

    public BDrawable(@NonNull Drawable drawable) {
        mDrawable = drawable;
        mBounds.set(drawable);
    }

    /**
     * The filter is set on the raw drawable, so drawing it directly (BBounds.drawDrawable) shows
     * the inversion too.
     */
    public void setInverted(boolean inverted) {
        // Passing false sets a null filter, which also removes any other filter put on the raw
        // drawable.
        mDrawable.setColorFilter(inverted ? INVERT_FILTER : null);
    }

    @NonNull
    public Drawable getRawDrawable() {
        return mDrawable;
    }

    /**
     * The bounds draw(Canvas) uses; callers move and size them in place.
     */
    @NonNull
    public BBounds getBounds() {
        return mBounds;
    }

    public void draw(@NonNull Canvas canvas) {
        mBounds.drawDrawable(canvas, mDrawable);
    }
}
