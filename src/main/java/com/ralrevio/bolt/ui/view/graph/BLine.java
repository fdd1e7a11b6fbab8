/*
 * Graph layer that keeps an ordered list of points and draws them as a stroked line, with a filled
 * area down to the bottom of the view. All mutable state sits in one lock object, so adds, clears
 * and paint changes made from other threads are seen consistently by each accessor, and the
 * running min and max Y are updated on every add. draw maps each visible point through the
 * caller's matrix into pixels. Both draw and the min/max scans walk the points in list order and
 * stop early, so they expect points to be added in ascending x. Paints are created lazily with
 * defaults unless a preset or explicit setter supplies them.
 */
package com.ralrevio.bolt.ui.view.graph;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.bolt.R;
import com.ralrevio.common.util.Array;
import com.ralrevio.common.util.PairNonNull;

/**
 * Layer that represents a line in the graph.
 */
public class BLine extends BLayer {
    
    /**
     * Groups every field that must only be touched while holding this object's monitor; the
     * instance ML is the lock every accessor synchronizes on.
     */
    private static class MustLock {
        @NonNull
        final Array<BPoint> points = new Array<>();
        
        Paint strokePaint;
        
        Paint fillPaint;
        
        /**
         * Smallest and largest y added since the last clear; both are 0 while the list is empty.
         */
        float minY;
        
        float maxY;
    }
    
    private final MustLock ML = new MustLock();
    
    /**
     * Two-element scratch buffer reused for each Matrix.mapPoints call in draw, holding x at index
     * 0 and y at index 1, so drawing allocates no per-point arrays.
     */
    @NonNull
    private final float[] mMatrixMapPointsHelper = new float[2];
    
    public void add(@NonNull BPoint p) {
        synchronized (ML) {
            // The empty-list check makes the first point set both bounds, so the zeros left by
            // clear never take part; e.g. adding y=7 then y=3 gives min 3, max 7.
            if ((ML.points.size() == 0) || (p.y < ML.minY)) {
                ML.minY = p.y;
            }
            
            if ((ML.points.size() == 0) || (p.y > ML.maxY)) {
                ML.maxY = p.y;
            }
            
            ML.points.add(p);
        }
    }
    
    public void clear() {
        synchronized (ML) {
            ML.points.clear();
            
            ML.minY = 0;
            ML.maxY = 0;
        }
    }
    
    @Override
    public void draw(@NonNull BGraphView aBGraphView, @NonNull Canvas canvas, @NonNull Matrix aMatrix) {
        Path linePath = null;
        
        int numPoints = size();
        
        if (numPoints < 2) return;
        
        int heightPX = aBGraphView.getHeight();
        
        // Starts at 1 so the point just before the first visible one can anchor the line on the
        // left.
        for (int i = 1; i < numPoints; i++) {
            final BPoint p = getNonNull(i);
            
            // Points left of the x axis minimum are skipped; with ascending x this drops
            // everything before the visible window.
            if (p.x < aBGraphView.getXAxis().getMin()) continue;
            
            // On the first visible point the path starts at the bottom edge of the view under the
            // preceding point and rises to that point, so the line enters from outside the left
            // edge and the fill region gets a vertical left side.
            if (linePath == null) {
                linePath = new Path();
                
                final BPoint p0 = getNonNull(i - 1);
                
                mMatrixMapPointsHelper[0] = p0.x;
                mMatrixMapPointsHelper[1] = p0.y;
                aMatrix.mapPoints(mMatrixMapPointsHelper);
                
                linePath.moveTo(mMatrixMapPointsHelper[0], heightPX);
                linePath.lineTo(mMatrixMapPointsHelper[0], mMatrixMapPointsHelper[1]);
            }
            
            mMatrixMapPointsHelper[0] = p.x;
            mMatrixMapPointsHelper[1] = p.y;
            aMatrix.mapPoints(mMatrixMapPointsHelper);
            
            linePath.lineTo(mMatrixMapPointsHelper[0], mMatrixMapPointsHelper[1]);
            
            // The first point past the x axis maximum is still added so the line reaches the right
            // edge, then the loop stops.
            if (p.x > aBGraphView.getXAxis().getMax()) {
                break;
            }
        }
        
        if (linePath != null) {
            // Draw the top line
            canvas.drawPath(linePath, getStrokePaint());
            
            // Draw the area below the line
            linePath.lineTo(mMatrixMapPointsHelper[0], heightPX);
            // After stroking, the path is extended straight down from the last mapped point to the
            // bottom edge, and filling closes it back to the starting bottom corner, shading the
            // area under the line.
            canvas.drawPath(linePath, getFillPaint());
        }
    }
    
    /**
     * @return The first element or null
     */
    @Nullable
    public BPoint first() {
        synchronized (ML) {
            if (ML.points.size() > 0) {
                return ML.points.get(0);
            } else {
                return null;
            }
        }
    }
    
    /**
     * @param index
     *            index of the point
     * @return BPoint or NULL if index >= size()
     * @throws IndexOutOfBoundsException
     *             if index < 0
     */
    @Nullable
    public BPoint get(int index) {
        synchronized (ML) {
            if (index >= ML.points.size()) return null;
            
            return ML.points.get(index);
        }
    }
    
    @NonNull
    public Paint getFillPaint() {
        synchronized (ML) {
            // The default gray fill paint is built once on first request and reused until
            // setFillPaint replaces it.
            if (ML.fillPaint == null) {
                final Paint p = new Paint();
                p.setStyle(Paint.Style.FILL);
                p.setColor(Color.GRAY);
                p.setStrokeCap(Paint.Cap.ROUND);
                ML.fillPaint = p;
            }
            
            return ML.fillPaint;
        }
    }
    
    public void setFillPaint(@NonNull Paint aPaint) {
        synchronized (ML) {
            ML.fillPaint = aPaint;
        }
    }
    
    public float getMaxY() {
        synchronized (ML) {
            return ML.maxY;
        }
    }
    
    /**
     * Find the min and max Y of the points up to maxXBackwards before pt
     * 
     * @param pt
     * @param maxXBackwards
     * @return PairNonNull<Float, Float> of min and max Y
     */
    @NonNull
    public PairNonNull<Float, Float> getMinMaxYBackwards(@NonNull BPoint pt, float maxXBackwards) {
        // Seeded with pt's own y, so the result includes pt even when it is not in the list, and
        // an empty window yields (pt.y, pt.y).
        float minY = pt.y;
        float maxY = pt.y;
        
        final int numPoints = size();
        
        // Linear scan that relies on ascending x for the break to end the search; e.g. pt.x=10 and
        // maxXBackwards=3 skips x=6, includes x=7 through 10 and stops at x=11.
        for (int i = 0; i < numPoints; i++) {
            final BPoint p = getNonNull(i);
            
            if ((pt.x - p.x) > maxXBackwards) continue;
            
            if (p.x > pt.x) break;
            
            minY = Math.min(minY, p.y);
            maxY = Math.max(maxY, p.y);
        }
        
        return new PairNonNull<Float, Float>(minY, maxY);
    }
    
    /**
     * Find the min and max Y of the points up to maxXForwards after pt
     * 
     * @param pt
     * @param maxXForwards
     * @return PairNonNull<Float, Float> of min and max Y
     */
    @NonNull
    public PairNonNull<Float, Float> getMinMaxYForwards(@NonNull BPoint pt, float maxXForwards) {
        float minY = pt.y;
        float maxY = pt.y;
        
        final int numPoints = size();
        
        // Mirror of the backward scan: points before pt are skipped and the first one more than
        // maxXForwards past pt.x ends it; e.g. pt.x=10 and maxXForwards=3 covers x=10 through 13.
        for (int i = 0; i < numPoints; i++) {
            final BPoint p = getNonNull(i);
            
            if (p.x < pt.x) continue;
            
            if ((p.x - pt.x) > maxXForwards) break;
            
            minY = Math.min(minY, p.y);
            maxY = Math.max(maxY, p.y);
        }
        
        return new PairNonNull<Float, Float>(minY, maxY);
    }
    
    public float getMinY() {
        synchronized (ML) {
            return ML.minY;
        }
    }
    
    /**
     * @param index
     * @return BPoint
     * @throws IndexOutOfBoundsException
     *             if index < 0 || index >= size()
     */
    @NonNull
    public BPoint getNonNull(int index) {
        synchronized (ML) {
            return ML.points.get(index);
        }
    }
    
    @NonNull
    public Paint getStrokePaint() {
        synchronized (ML) {
            if (ML.strokePaint == null) {
                final Paint p = new Paint();
                p.setStyle(Paint.Style.STROKE);
                p.setColor(Color.BLACK);
                p.setStrokeWidth(0.5f);
                p.setStrokeCap(Paint.Cap.ROUND);
                ML.strokePaint = p;
            }
            
            return ML.strokePaint;
        }
    }
    
    public void setStrokePaint(@NonNull Paint aPaint) {
        synchronized (ML) {
            ML.strokePaint = aPaint;
        }
    }
    
    /**
     * @return The last element or null
     */
    @Nullable
    public BPoint last() {
        synchronized (ML) {
            final int size = ML.points.size();
            return (size == 0) ? null : ML.points.get(size - 1);
        }
    }
    
    /**
     * Planned style: the fill tiles a bitmap pattern in both directions and the stroke is a 2px
     * black line. If the resource does not decode, the fill paint gets no shader and no color is
     * set on it.
     */
    public void setFillStrokePlanned(@NonNull Context aResources) {
        Paint p;
        
        p = new Paint();
        
        Bitmap pattern = BitmapFactory.decodeResource(aResources.getResources(),
                R.drawable.pattern_5);
        
        if (pattern != null) {
            p.setShader(new BitmapShader(pattern, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        }
        p.setStyle(Paint.Style.FILL);
        
        setFillPaint(p);
        
        p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        p.setColor(Color.BLACK);
        p.setStrokeWidth(2f);
        p.setStrokeCap(Paint.Cap.ROUND);
        setStrokePaint(p);
    }
    
    /**
     * User style: solid black fill under a 2px black stroke; returns this so the call can be
     * chained after construction.
     */
    @NonNull
    public BLine setFillStrokeUser() {
        Paint p;
        p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.BLACK);
        p.setStrokeCap(Paint.Cap.ROUND);
        setFillPaint(p);
        
        p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        p.setColor(Color.BLACK);
        p.setStrokeWidth(2f);
        p.setStrokeCap(Paint.Cap.ROUND);
        setStrokePaint(p);
        
        return this;
    }
    
    public int size() {
        synchronized (ML) {
            return ML.points.size();
        }
    }
    
    @Override
    public String toString() {
        return "BLine [" + size() + "]";
    }
    
}
