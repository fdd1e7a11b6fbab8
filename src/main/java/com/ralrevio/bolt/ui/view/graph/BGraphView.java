/*
 * Custom view that draws an ordered stack of layers. One matrix maps data coordinates, bounded by
 * the x and y axes, to view pixels, with y growing upwards. Layers are drawn in list order, so
 * earlier entries end up beneath later ones. Callers adjust the shared axis objects and then
 * trigger a redraw. Nothing is drawn until both axes have max above min, and in the layout editor
 * the view fills itself with sample layers.
 */
package com.ralrevio.bolt.ui.view.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class BGraphView extends View {

    /**
     * Gives the draw order: index 0 is painted first and so appears at the bottom.
     */
    private final @NonNull List<BLayer> mLayers = new ArrayList<>();

    private final @NonNull BAxis mYAxis = new BAxis();
    private final @NonNull BAxis mXAxis = new BAxis();

    private final @NonNull Matrix mMatrix = new Matrix();

    public BGraphView(Context context) {
        super(context);
        init();
    }

    public BGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BGraphView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void addLayerToBottom(BLayer layer) {
        mLayers.add(0, layer);
    }

    public void addLayer(BLayer layer) {
        mLayers.add(layer);
    }

    public void clearLayers() {
        mLayers.clear();
    }

    public @NonNull BAxis getXAxis() {
        return mXAxis;
    }

    public @NonNull BAxis getYAxis() {
        return mYAxis;
    }
    
    public void removeLayer(@NonNull BLayer layer) {
        mLayers.remove(layer);
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);

        final BAxis xAxis = getXAxis();
        final BAxis yAxis = getYAxis();

        if (!xAxis.isValid()) {
            return;
        }

        if (!yAxis.isValid()) {
            return;
        }

        final float xMax = xAxis.getMax();
        final float xMin = xAxis.getMin();

        // Gives pixels per data unit on x; the isValid checks above guarantee a positive divisor.
        // For example, a width of 1000 over the range 0..2000 gives 0.5.
        final float scaleX = getWidth() / (xMax - xMin);

        final float yMax = yAxis.getMax();
        final float yMin = yAxis.getMin();

        final float scaleY = getHeight() / (yMax - yMin);

        // Rebuilt every frame from the current axes and view size. Each pre-call acts before the
        // earlier ones, so a point is scaled first, then shifted by the scaled minimum, then moved
        // by minus the height, then flipped. Trace: (xMin, yMin) becomes (0, 0), then (0,
        // -height), then (0, height), the bottom-left corner; (xMax, yMax) ends at (width, 0).
        mMatrix.reset();

        // Flip so that y grows upwards
        mMatrix.preScale(1.0f, -1f);
        mMatrix.preTranslate(0, -getHeight());

        mMatrix.preTranslate(-xMin * scaleX, -yMin * scaleY);

        mMatrix.preScale(scaleX, scaleY);

        // Each layer receives the same matrix; BGrid ignores it and draws directly in pixels.
        for (BLayer layer : mLayers) {
            layer.draw(this, canvas, mMatrix);
        }
    }

    private void buildSampleData() {
        BLine l1 = new BLine();
        BLine l2 = new BLine();

        Paint p1 = new Paint();
        p1.setStyle(Paint.Style.FILL);
        p1.setColor(0xff000000);
        p1.setStrokeCap(Paint.Cap.ROUND);
        l2.setFillPaint(p1);

        Paint p2 = new Paint();
        p2.setStyle(Paint.Style.FILL);
        p2.setColor(0xffff0000);
        p2.setStrokeCap(Paint.Cap.ROUND);
        l1.setFillPaint(p2);

        float radian = 0f;

        // Sample data is a sine wave centred on y 500 with amplitude 100, taking 250 points spaced
        // 20 apart on x.
        for (int x = 0; x < 5000; x += 20) {
            float y = 500f + 100f * (float) Math.sin(radian);
            BPoint bpFull = new BPoint(x, y);
            l1.add(bpFull);

            // Only points up to x = 2000 go into the second line. Each call re-centres the axes,
            // so the final window is the one placed around x = 2000.
            if (x <= 2000) {
                l2.add(bpFull);
                adjustScaleRoute(this, bpFull);
            }
            radian += 0.25132743f;
        }

        BGrid grid = new BGrid();
        mLayers.add(grid);
        mLayers.add(l1);
        mLayers.add(l2);

        // The marker sits on the last point of the shorter line.
        BPoint end = l2.last();

        mLayers.add(new BMarker(end, null));
    }

    private void init() {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Sample layers are built only for the layout editor preview, never at runtime.
        if (isInEditMode()) {
            buildSampleData();
        }
    }

    /**
     * Places a window 2000 wide and 200 tall so the point sits a quarter of the way in from the
     * left and is centred vertically. For example, point (2000, 500) gives x 1500..3500 and y
     * 400..600.
     */
    private static void adjustScaleRoute(@NonNull BGraphView graphView, @NonNull BPoint userPoint) {

        BAxis xAxis = graphView.getXAxis();
        BAxis yAxis = graphView.getYAxis();

        final float YSPAN = 200f;
        final float XSPAN = 2000f;

        xAxis.setMin(userPoint.x - (XSPAN * 0.25f));
        xAxis.setMax(userPoint.x - (XSPAN * 0.25f) + XSPAN);

        yAxis.setMin(userPoint.y - (YSPAN * 0.5f));
        yAxis.setMax(userPoint.y + (YSPAN * 0.5f));
    }
}
