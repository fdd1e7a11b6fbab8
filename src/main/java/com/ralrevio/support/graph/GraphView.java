/*
 * Draws data-space shapes on an Android View by mapping data coordinates onto pixel coordinates.
 * Callers supply data limits (in the constructor or through zoomToLimits), a pixel size, an
 * optional grid and axes, and a list of drawables. onDraw paints the grid first, then the axes,
 * then each drawable in insertion order, so later items cover earlier ones. Every draw helper
 * converts through dataXtoScreenX and dataYtoScreenY, which read the shared dataRect1 and
 * screenRect and flip y so that larger data y appears higher on screen. Each drawable reports a
 * type tag that drawDrawable switches on to pick its renderer, and each reports data limits that
 * zoomToLimits merges.
 */
package com.ralrevio.support.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.util.Pair;
import android.view.View;

import com.ralrevio.common.log.Logger;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen is always +ve, data can be +ve and -ve.
 * 
 * Screen 0,0 is always top left, and the right and bottom of the view define the screen coordinate max limits.
 * 
 * Data point can always be converted to a pixel position.
 * 
 * Data 0,0 can be off the screen.
 */
public class GraphView extends View {

    private static final Logger L = new Logger(GraphView.class.getSimpleName());

    /**
     * One-decimal format used for the standard grid labels, before any trailing ".0" is stripped.
     */
    private static final DecimalFormat DF1 = new DecimalFormat("0.0");

    /**
     * Painted in list order by onDraw and scanned by zoomToLimits; duplicates are allowed and are
     * drawn twice.
     */
    private final List<IDrawable> drawables = new ArrayList<IDrawable>();

    /**
     * Data-space window that maps onto the whole view; all coordinate conversions divide by its dx
     * and dy.
     */
    private FDataLimits dataRect1;

    /**
     * Pixel rectangle the data window maps onto; it is rebuilt rather than mutated when the size
     * changes.
     */
    private ScreenViewRect screenRect;

    /**
     * Define the width and height in pixels of the viewport.
     * <p>
     * Call setViewSize if we resize.
     * 
     * @param pixelViewWidth
     * @param pixelViewHeight
     */
    public GraphView(Context context, float pixelViewWidth, float pixelViewHeight, FDataLimits defaultViewDataRect) {
        super(context);

        L.v("construct viewWidth=", pixelViewWidth, "viewHeight=", pixelViewHeight, "dataRect=",
                defaultViewDataRect);

        // The limits object is stored by reference, and its fields are final, so only zoomToLimits
        // can change the window later.
        this.dataRect1 = defaultViewDataRect;
        this.screenRect = new ScreenViewRect(0f, 0f, pixelViewWidth, pixelViewHeight);
    }

    /**
     * Only the mapping changes here; the new size takes effect the next time onDraw runs.
     */
    public void setViewSize(float pixelViewWidth, float pixelViewHeight) {
        this.screenRect = new ScreenViewRect(0f, 0f, pixelViewWidth, pixelViewHeight);
    }

    public void addDrawable(IDrawable drawable) {
        drawables.add(drawable);
    }

    public void clearDrawables() {
        drawables.clear();
    }

    public FDataLimits getDataLimits1() {
        return dataRect1;
    }

    // ======================================================================================
    // View overrides
    // ======================================================================================

    @Override
    public void invalidate() {
        super.invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // At most one grid is drawn, because each setGrid overload nulls the other grid.
        if (gridStd != null) drawDGridStd(canvas, gridStd);
        else if (gridCustom != null) drawDGridCustom(canvas, gridCustom);

        // The axes are the lines data y=0 and data x=0 spanning the current limits; if 0 lies
        // outside the limits, the line maps to pixels outside the view.
        if (axisPaint != null) {
            // x axis
            drawLine(canvas, dataRect1.x0, 0f, dataRect1.x1, 0f, axisPaint);
            // y axis
            drawLine(canvas, 0f, dataRect1.y0, 0f, dataRect1.y1, axisPaint);
        }

        // A drawable's type tag must match its class, because drawDrawable casts on the tag.
        for (IDrawable idrawable : drawables) {
            drawDrawable(canvas, idrawable);
        }
    }

    // ======================================================================================
    // Interface Drawable
    // ======================================================================================

    enum DrawableType { DPATH, DDOT, DCURVE, DRECT };

    private interface IDrawable {
        FDataLimits getDataRect();

        DrawableType getType();
    }

    // ======================================================================================
    // Util
    // ======================================================================================

    public void removeDrawable(Object drawable) {
        drawables.remove(drawable);
    }

    // ======================================================================================
    // AXIS
    // ======================================================================================

    private Paint axisPaint;

    /**
     * Axes stay hidden until this is called, since onDraw checks axisPaint for null.
     */
    public void setAxis(int color, int width) {
        axisPaint = createPaintStroke(color, width);
    }

    // ======================================================================================
    // GRID
    // ======================================================================================

    private DGridStd gridStd;

    /**
     * Standard grid with lines every dx, dy within the current data limits.
     * 
     * @return this
     */
    public GraphView setGrid(int gridPaintColor, int gridPaintWidth, float dx, float dy) {
        // A zero step would stop the grid loops in drawDGridStd from advancing.
        if (dx == 0) throw new AssertionError("dx cannot be 0");
        if (dy == 0) throw new AssertionError("dy cannot be 0");

        this.gridStd = new DGridStd(gridPaintColor, gridPaintWidth, dx, dy);
        this.gridCustom = null;
        return this;
    }

    private DGridCustom gridCustom;

    /**
     * Each DGridLine pairs a data coordinate with its label text; the lines are drawn with a fixed
     * 1px stroke.
     */
    public GraphView setGrid(int gridPaintColor, int textPaintColor, List<DGridLine> xs, List<DGridLine> ys) {
        this.gridStd = null;
        this.gridCustom = new DGridCustom(gridPaintColor, textPaintColor, xs, ys);
        return this;
    }

    // ======================================================================================
    // UTIL
    // ======================================================================================

    /**
     * Update the graph limits to show all data on the screen size.
     */
    public void zoomToLimits() {
        zoomToLimits(0f, 0f);
    }

    /**
     * The fractions pad each side by a share of the merged range. Example: merged x 0..20 with
     * xilF 0.1 gives xil 2, so the new x limits are -2..22.
     */
    public void zoomToLimits(float xilF, float yilF) {
        // These large start values are replaced by the first drawable's limits, because min and
        // max then take the drawable's values.
        float x0 = 2.1474836E9f;
        float x1 = -2.1474836E9f;
        float y0 = 2.1474836E9f;
        float y1 = -2.1474836E9f;

        for (IDrawable idrawable : drawables) {
            final FDataLimits dlims = idrawable.getDataRect();
            x0 = Math.min(x0, dlims.x0);
            x1 = Math.max(x1, dlims.x1);
            y0 = Math.min(y0, dlims.y0);
            y1 = Math.max(y1, dlims.y1);
        }

        // A zero x range gives zero x padding.
        float xil = xilF * (x1 - x0);
        float yRange = y1 - y0;
        // A flat y range counts as height 1, so yilF still adds padding. Example: all y = 5 with
        // yilF 0.1 gives y limits 4.9..5.1.
        float yil = yilF * (yRange == 0f ? 1f : yRange);
        dataRect1 = new FDataLimits(x0 - xil, x1 + xil, y0 - yil, y1 + yil);
    }

    // ======================================================================================
    // CLASS DEFS
    // ======================================================================================

    public static class DString {
        /**
         * Holds text, an anchor point and a paint colored at construction. It does not implement
         * IDrawable, so addDrawable cannot take it.
         */
        final FPoint bottomLeft;
        final Paint paint = new Paint();
        final String txt;

        public DString(String txt, FPoint bottomLeft, int color) {
            this.txt = txt;
            this.bottomLeft = bottomLeft;
            paint.setColor(color);
        }
    }

    /**
     * Both paints use the one grid color: a stroke for lines and a fill for labels.
     */
    private static class DGridStd {
        final Paint linePaint;
        final Paint txtPaint;
        final float dx;
        final float dy;

        public DGridStd(int gridPaintColor, int gridPaintWidth, float dx, float dy) {
            this.linePaint = createPaintStroke(gridPaintColor, gridPaintWidth);
            this.txtPaint = createPaintFill(gridPaintColor);
            this.dx = dx;
            this.dy = dy;
        }
    }

    /**
     * first is the data coordinate of the line, and second is the label drawn beside it.
     */
    public static class DGridLine extends Pair<Float, String> {
        public DGridLine(Float first, String second) {
            super(first, second);
        }
    }

    public static class DGridCustom {
        final Paint linePaint;
        final Paint txtPaint;
        final List<DGridLine> xs;
        final List<DGridLine> ys;

        public DGridCustom(int gridPaintColor, int textPaintColor, List<DGridLine> xs, List<DGridLine> ys) {
            this.linePaint = createPaintStroke(gridPaintColor, 1);
            this.txtPaint = createPaintFill(textPaintColor);
            this.xs = xs;
            this.ys = ys;
        }
    }

    /**
     * A polyline of data points, joined in the order they were added and drawn with a stroke
     * paint.
     */
    public static class DPath implements IDrawable {
        public DPath(int color, int pxWidth) {
            paint.setColor(color);
            paint.setStrokeWidth(pxWidth);
            paint.setStyle(Style.STROKE);
        }

        /**
         * Each point grows the running min and max, so getDataRect never has to rescan the list.
         */
        public DPath add(FPoint... points) {
            for (FPoint point : points) {
                pointsData.add(point);
                x0 = Math.min(x0, point.x);
                x1 = Math.max(x1, point.x);
                y0 = Math.min(y0, point.y);
                y1 = Math.max(y1, point.y);
            }
            return this;
        }

        /**
         * Clear the points.
         * <p>
         * This preserves the paint and allocated objects
         */
        public void clear() {
            pointsData.clear();
        }

        @Override
        public String toString() {
            return "DPath [paint=" + paint + ", path=" + path + ", pointsData=" + pointsData.size() + "]";
        }

        /**
         * The limits start at int extremes so that the first added point replaces each of them.
         */
        float x0 = Integer.MAX_VALUE;

        float x1 = Integer.MIN_VALUE;

        float y0 = Integer.MAX_VALUE;

        float y1 = Integer.MIN_VALUE;

        final Paint paint = new Paint();

        /**
         * Reused across frames; drawDPath resets it and rebuilds it in screen pixels on every
         * draw.
         */
        final Path path = new Path();

        final List<FPoint> pointsData = new ArrayList<FPoint>();

        @Override
        public DrawableType getType() {
            return DrawableType.DPATH;
        }

        @Override
        public FDataLimits getDataRect() {
            // A new limits object is built on each call from the running min and max.
            return new FDataLimits(x0, x1, y0, y1);
        }
    }

    public static class DDot implements IDrawable {
        /**
         * The radius is in pixels, not data units, so a dot keeps its size when the data window
         * changes.
         */
        final int radiusScreen;

        final FPoint centerData;

        final Paint paint = new Paint();

        final FDataLimits dlims;

        public DDot(FPoint centerData, int color, int radiusScreen) {
            this.centerData = centerData;
            this.radiusScreen = radiusScreen;
            paint.setColor(color);
            // The data limits are a zero-size rect at the center, so the dot still counts as a
            // single point in zoomToLimits.
            dlims = new FDataLimits(centerData.x, centerData.x, centerData.y, centerData.y);
        }

        public DDot(float x, float y, int color, int radiusScreen) {
            this(new FPoint(x, y), color, radiusScreen);
        }

        @Override
        public DrawableType getType() {
            return DrawableType.DDOT;
        }

        @Override
        public FDataLimits getDataRect() {
            return dlims;
        }
    }

    /**
     * Samples y = quadA·x² + quadB·x + quadC across the x range of dataLimits into an inner DPath.
     */
    public static class DCurve implements IDrawable {
        DPath dpath;

        public DCurve(float quadA, float quadB, float quadC, FDataLimits dataLimits, float dx, int color, int pixelWidth) {
            dpath = new DPath(color, pixelWidth);

            // The loop moves forward only when dx is positive.
            for (float x = dataLimits.x0; x <= dataLimits.x1; x += dx) {
                float y = quadA * x * x + quadB * x + quadC;
                // Samples outside the y limits are dropped, not clipped. Example: a=1, b=c=0, x
                // -2..2, dx 1, y limits 0..3 keeps x = -1, 0, 1 and drops x = ±2, where y = 4.
                if (y >= dataLimits.y0 && y <= dataLimits.y1) {
                    dpath.add(new FPoint(x, y));
                }
            }
        }

        @Override
        public DrawableType getType() {
            return DrawableType.DCURVE;
        }

        @Override
        public FDataLimits getDataRect() {
            return dpath.getDataRect();
        }
    }

    /**
     * An axis-aligned filled rectangle in data space; its path is rebuilt in pixels on each draw.
     */
    public static class DRect implements IDrawable {
        final Path path = new Path();

        final Paint paint;

        final FDataLimits dlims;

        public DRect(float x0, float x1, float y0, float y1, int color) {
            this.paint = createPaintFill(color);
            this.dlims = new FDataLimits(x0, x1, y0, y1);
        }

        @Override
        public DrawableType getType() {
            return DrawableType.DRECT;
        }

        @Override
        public FDataLimits getDataRect() {
            return dlims;
        }
    }

    /**
     * dx and dy are the precomputed spans x1-x0 and y1-y0, and both percent methods divide by
     * them.
     */
    public static class FDataLimits {
        // Y
        // ^
        // |
        // |
        // +----> X
        final float x0;
        final float x1;
        final float dx;
        final float y0;
        final float y1;
        final float dy;

        public FDataLimits(float x0, float x1, float y0, float y1) {
            this.x0 = x0;
            this.x1 = x1;
            this.y0 = y0;
            this.y1 = y1;
            this.dx = x1 - x0;
            this.dy = y1 - y0;
        }

        public float getDx() {
            return dx;
        }

        public float getDy() {
            return dy;
        }

        public float getX0() {
            return x0;
        }

        public float getX1() {
            return x1;
        }

        public float getY0() {
            return y0;
        }

        public float getY1() {
            return y1;
        }

        @Override
        public String toString() {
            return "FDataLimits [x0=" + x0 + ", x1=" + x1 + ", dx=" + dx + ", y0=" + y0 + ", y1=" + y1 + ", dy=" + dy + "]";
        }

        /**
         * 
         * @param x
         * @return 0f (x=x0) to 1.0 (x=x1)
         */
        public float xpercent(float x) {
            // Float division by a zero dx yields infinity or NaN rather than throwing. Example: x0
            // -5, x1 5, x 0 gives 0.5.
            return (x - x0) / dx;
        }

        /**
         * 
         * @return 0f (y=y0) to 1.0 (y=y1)
         */
        public float ypercent(float y) {
            return (y - y0) / dy;
        }

        /**
         * +ve percent expands the rect, -ve shrinks it.
         * 
         * @param percent
         */
        public FDataLimits zoom(float percent) {
            // Each side moves by percent of the full span. Example: x 0..10 with 0.1 gives -1..11,
            // and with -0.1 gives 1..9.
            float dx = this.dx * percent;
            float dy = this.dy * percent;
            return new FDataLimits(x0 - dx, x1 + dx, y0 - dy, y1 + dy);
        }
    }

    private static class ScreenViewRect {
        float l;
        float r;
        float t;
        float b;
        float w;
        float h;

        /**
         * The arguments are width and height, not right and bottom; r and b are derived from them.
         */
        public ScreenViewRect(float l, float t, float w, float h) {
            this.l = l;
            this.t = t;
            this.w = w;
            this.h = h;
            this.r = l + w;
            this.b = t + h;
        }

        @Override
        public String toString() {
            return "ScreenViewRect [l=" + l + ", r=" + r + ", t=" + t + ", b=" + b + ", w=" + w + ", h=" + h + "]";
        }
    }

    public static class FPoint {
        float x;
        float y;

        public FPoint(float x, float y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public String toString() {
            return "FPoint [x=" + x + ", y=" + y + "]";
        }
    }

    // ======================================================================================
    // DRAW UTILS
    // ======================================================================================

    /**
     * 
     * @param x data x
     * @return screenX
     */
    private float dataXtoScreenX(float x) {
        // Example: data x -5..5 on a 100px-wide view with l 0 maps x 0 to 0.5 × 100 = 50.
        return dataRect1.xpercent(x) * screenRect.w + screenRect.l;
    }

    /**
     * 
     * @param y data y
     * @return screenY
     */
    private float dataYtoScreenY(float y) {
        // Subtracting from h flips the axis, because screen y grows downward. Example: data y
        // 0..10 with h 200 maps y 2.5 to 200 − 50 = 150, and maps y0 to the bottom edge.
        float yP = dataRect1.ypercent(y) * screenRect.h;
        float screenY = screenRect.h - yP;
        return screenY;
    }

    private void drawDDot(Canvas canvas, DDot ddot) {
        final float x = dataXtoScreenX(ddot.centerData.x);
        final float y = dataYtoScreenY(ddot.centerData.y);
        canvas.drawCircle(x, y, ddot.radiusScreen, ddot.paint);
    }

    private void drawDGridCustom(Canvas canvas, DGridCustom dgrid) {
        for (DGridLine x : dgrid.xs) {
            drawLine(canvas, x.first, dataRect1.y0, x.first, dataRect1.y1, dgrid.linePaint);

            // Labels sit 3px right of and 3px above the point where each line meets the bottom
            // edge (x lines) or left edge (y lines).
            float screenX = dataXtoScreenX(x.first) + 3f;
            float screenY = dataYtoScreenY(dataRect1.y0) - 3f;
            drawTextScreen(canvas, x.second, screenX, screenY, dgrid.txtPaint);
        }
        for (DGridLine y : dgrid.ys) {
            drawLine(canvas, dataRect1.x0, y.first, dataRect1.x1, y.first, dgrid.linePaint);

            float screenX = dataXtoScreenX(dataRect1.x0) + 3f;
            float screenY = dataYtoScreenY(y.first) - 3f;
            drawTextScreen(canvas, y.second, screenX, screenY, dgrid.txtPaint);
        }
    }

    /**
     * Draw the grid onto the screen canvas based on the currently defined view rect
     * 
     * @param canvas
     * @param grid
     */
    private void drawDGridStd(Canvas canvas, DGridStd grid) {
        if (grid.dx == 0) throw new AssertionError();
        if (grid.dy == 0) throw new AssertionError();

        // Lines start at the lower limit and step by dx, so they align to x0, not to multiples of
        // dx.
        for (float x = dataRect1.x0; x <= dataRect1.x1; x += grid.dx) {
            // The left edge gets no vertical line or label, while the y loop below still draws the
            // bottom edge.
            if (x == dataRect1.x0) continue;
            drawLine(canvas, x, dataRect1.y0, x, dataRect1.y1, grid.linePaint);

            // The label is drawn with its baseline on the bottom edge of the window. Example: 2.0
            // formats as "2.0" and becomes "2"; 2.5 stays "2.5".
            String x_val = DF1.format(x).replaceAll(".0$", ""); // strip off trailing .0
            drawTextData(canvas, x_val, x, dataRect1.y0, grid.txtPaint);
        }
        for (float y = dataRect1.y0; y <= dataRect1.y1; y += grid.dy) {
            drawLine(canvas, dataRect1.x0, y, dataRect1.x1, y, grid.linePaint);

            String y_val = DF1.format(y).replaceAll(".0$", ""); // strip off trailing .0
            // The y labels are anchored at the left edge of the window.
            drawTextData(canvas, y_val, dataRect1.x0, y, grid.txtPaint);
        }
    }

    private void drawDPath(Canvas canvas, DPath dpath) {
        // Resetting is needed because the path object persists between frames and would otherwise
        // keep old segments.
        dpath.path.reset();
        boolean first = true;
        for (FPoint pointData : dpath.pointsData) {

            float screenX = dataXtoScreenX(pointData.x);
            float screenY = dataYtoScreenY(pointData.y);

            // The first point starts the path and each later point adds a segment, so an empty
            // list draws nothing and a single point draws no visible line.
            if (first) {
                dpath.path.moveTo(screenX, screenY);
                first = false;
            } else {
                dpath.path.lineTo(screenX, screenY);
            }

        }
        canvas.drawPath(dpath.path, dpath.paint);
    }

    /**
     * Unknown types fall to default and are skipped without error.
     */
    private void drawDrawable(Canvas canvas, IDrawable idrawable) {
        switch (idrawable.getType()) {
        case DPATH:
            drawDPath(canvas, (DPath) idrawable);
            break;
            
        case DDOT:
            drawDDot(canvas, (DDot) idrawable);
            break;
            
        case DCURVE:
            // A curve is drawn with its inner path's paint and points.
            drawDPath(canvas, ((DCurve) idrawable).dpath);
            break;
            
        case DRECT:
            drawDRect(canvas, (DRect) idrawable);
            break;
            
        default:
            break;
        }
    }

    /**
     * Because y flips, y0 maps to the lower screen edge of the rectangle; the path traces all four
     * corners and returns to the start before it is filled.
     */
    private void drawDRect(Canvas canvas, DRect drect) {
        float x0 = dataXtoScreenX(drect.dlims.x0);
        float x1 = dataXtoScreenX(drect.dlims.x1);
        float y0 = dataYtoScreenY(drect.dlims.y0);
        float y1 = dataYtoScreenY(drect.dlims.y1);
        
        drect.path.reset();       
        drect.path.moveTo(x0, y0);
        drect.path.lineTo(x0, y1);
        drect.path.lineTo(x1, y1);
        drect.path.lineTo(x1, y0);
        drect.path.lineTo(x0, y0);
        
        canvas.drawPath(drect.path, drect.paint);
    }

    /**
     * Both ends are given in data units and converted here, so callers never deal with pixels.
     */
    private void drawLine(Canvas canvas, float dataX0, float dataY0, float dataX1, float dataY1, Paint paint) {
        float x0 = dataXtoScreenX(dataX0);
        float x1 = dataXtoScreenX(dataX1);
        float y0 = dataYtoScreenY(dataY0);
        float y1 = dataYtoScreenY(dataY1);
        canvas.drawLine(x0, y0, x1, y1, paint);
    }

    private void drawTextData(Canvas canvas, String txt, float dataX, float dataY, Paint paint) {
        float screenX = dataXtoScreenX(dataX);
        float screenY = dataYtoScreenY(dataY);

        drawTextScreen(canvas, txt, screenX, screenY, paint);
    }

    private void drawTextScreen(Canvas canvas, String txt, float screenX, float screenY, Paint paint) {
        // The text size is set on the passed paint itself, so every paint used for labels keeps a
        // size of 50.
        paint.setTextSize(50f);
        canvas.drawText(txt, screenX, screenY, paint);
    }

    /**
     * The fill style is used for text and for DRect, and the stroke style is used for lines, axes
     * and grids.
     */
    private static Paint createPaintFill(int color) {
        Paint p = new Paint();
        p.setColor(color);
        p.setStyle(Style.FILL);
        return p;
    }

    private static Paint createPaintStroke(int color, int pxWidth) {
        Paint p = new Paint();
        p.setColor(color);
        p.setStrokeWidth(pxWidth);
        p.setStyle(Style.STROKE);
        return p;
    }

}
