/*
 * Bar chart row that draws one vertical bar per zone value, each scaled against the largest value.
 * The item keeps the values array and passes it to a BZoneGraphView with a fixed 100 px height.
 * draw can render into any given bounds on any canvas, while onDraw uses the view's own canvas
 * inset 10 px at left and right.
 */
package com.ralrevio.bolt.ui.fragment;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.view.View;

import com.ralrevio.bolt.ui.pages.BBounds;

public class BMenuItemZoneGraph extends BMenuItem {

    public static class BZoneGraphView extends View {

        @NonNull
        private final BBounds mGraphBounds = new BBounds();

        @NonNull
        private final BBounds mCanvasBounds = new BBounds();

        @NonNull
        private final BBounds mBarBounds = new BBounds();

        @NonNull
        private final Paint mPaint = new Paint();

        /**
         * Holds five zero-valued zones until setZones is called. setZones keeps the caller's
         * array, so later changes to that array show on the next draw.
         */
        @NonNull
        private double[] mZones = new double[5];

        private final int mFixedHeight;

        public void setZones(@NonNull double... zones) {
            mZones = zones;
        }

        public BZoneGraphView(@NonNull Context context) {
            super(context);
            mFixedHeight = -1;
        }

        /**
         * A fixedHeight above zero fixes the measured height. The other constructor passes -1,
         * which defers to the normal View measuring.
         */
        public BZoneGraphView(@NonNull Context context, int fixedHeight) {
            super(context);
            mFixedHeight = fixedHeight;
        }

        public void draw(@NonNull Canvas canvas, @NonNull BBounds bounds) {
            mGraphBounds.set(bounds);

            int nBars = mZones.length;
            // Bars share the width equally by integer division: 300 px over 3 zones gives 100 px
            // bars, each later padded 2 px per side.
            int barWidth = mGraphBounds.w() / nBars;

            double maxZoneValue = -Double.MAX_VALUE;

            for (double value : mZones) {
                maxZoneValue = Math.max(maxZoneValue, value);
            }

            int height = mGraphBounds.h();

            int barLeft = mGraphBounds.l();

            for (double value : mZones) {

                // Bars scale to the maximum value: values 1, 2 and 4 at an 80 px height give bars
                // of 20, 40 and 80 px. Any bar shorter than 10 px is raised to 10 px so small
                // zones stay visible.
                int barHeight = (int) ((value / maxZoneValue) * height);
                barHeight = Math.max(barHeight, 10);

                // Bars are bottom-aligned, with each top placed barHeight above the graph's bottom
                // edge.
                int barTop = mGraphBounds.t() + height - barHeight;
                mBarBounds.set(mGraphBounds).setL(barLeft).setW(barWidth).setT(barTop).addPadd(2, 0, 2, 0)
                        .drawFill(canvas, mPaint);

                barLeft += barWidth;
            }
        }

        @Override
        protected void onDraw(@NonNull Canvas canvas) {
            mCanvasBounds.set(canvas).addPadd(10, 0, 10, 0);
            draw(canvas, mCanvasBounds);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int fixedHeight = mFixedHeight;
            if (fixedHeight > 0) {
                int width = MeasureSpec.getSize(widthMeasureSpec);
                setMeasuredDimension(width, fixedHeight);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }
    @NonNull
    final double[] zones;

    BMenuItemZoneGraph(@NonNull double... zones) {
        this.zones = zones;
    }

    @Override
    @NonNull
    protected View createView(@NonNull Context context) {
        BZoneGraphView headerView = new BZoneGraphView(context, 100);

        populateView(headerView);

        return headerView;
    }

    @Override
    protected boolean isSelectable() {
        return false;
    }

    @Override
    protected void populateView(@NonNull View view) {
        BZoneGraphView zoneGraphView = (BZoneGraphView) view;
        zoneGraphView.setZones(zones);
    }
}
