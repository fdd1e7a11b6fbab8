/*
 * Two-row header for a route. setValues stores the name and a formatted remaining distance in two
 * text paints, sets a black or white background with contrasting text, and asks for a redraw.
 * onDraw splits the view, which is always 80 pixels high: the name takes the top 60 percent in up
 * to two lines, and the distance takes the rest.
 */
package com.ralrevio.bolt.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.ui.pages.BBounds;
import com.ralrevio.bolt.ui.pages.BTextPaint;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.stdworkout.StdFormatter;

/**
 * A view displaying the Route name above the remaining distance.
 */
public class BRouteHeaderView extends View {

    @NonNull
    private final BBounds mBounds = new BBounds();

    @NonNull
    private final BTextPaint mNamePaint = new BTextPaint(3, 3)
            .setMinTextSize(20)
            .setMultiline(2);

    @NonNull
    private final BTextPaint mDistancePaint = new BTextPaint(3, 3)
            .setMinTextSize(20);

    public BRouteHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BRouteHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setValues(final String routeName, final double remainingDistance,
                          final boolean darkMode) {
        final Context context = getContext();
        mNamePaint.setText(routeName);
        mDistancePaint.setText(getDistanceToGoStr(context, remainingDistance));

        if (darkMode) {
            setBackgroundColor(Color.BLACK);
            mNamePaint.setWhite();
            mDistancePaint.setWhite();
        } else {
            setBackgroundColor(Color.WHITE);
            mNamePaint.setBlack();
            mDistancePaint.setBlack();
        }

        // A redraw is enough here because the height is fixed, so new values never change the
        // measured size.
        invalidate();
    }

    @Override protected void onDraw(@NonNull Canvas canvas) {

        // This takes 0.6 of the height; at the measured 80 px the split falls at 48.
        final int twoThirds = (int) (0.6 * canvas.getHeight());

        mBounds.set(canvas).
                setH(twoThirds).
                addPadd(5, 5, 5, 2).
                drawText(canvas, mNamePaint);

        // The box is rebuilt from the canvas rather than carried on from the first box, so the
        // distance row starts exactly at the split line.
        mBounds.set(canvas).
                setT(twoThirds).
                addPadd(5, 2, 5, 5).
                drawText(canvas, mDistancePaint);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int w_view = MeasureSpec.getSize(widthMeasureSpec);
        final int h_view = 80;

        setMeasuredDimension(w_view, h_view);
    }

    @NonNull
    private static String getDistanceToGoStr(@NonNull Context context,
                                             double remainingDistance_m) {
        final StdFormatter formatter = StdFormatter.get();
        final String distance;
        final String units;

        // Metric users get kilometres from 1000 m up and metres below that; other users get miles
        // once the distance reaches 1000 ft, and feet below that. Every branch passes the metre
        // value to fmtDistance, with a different second argument. For example, 850 m shows in
        // metres for metric users but in miles for others, since it is about 2789 ft; 200 m, about
        // 656 ft, shows in feet.
        if (StdCfgManager.get().isUserMetric_SpeedDistance()) {
            if (remainingDistance_m >= 1000.0) {
                distance = formatter.fmtDistance(remainingDistance_m, 11);
                units = context.getString(R.string.bdefn_togo_km);
            } else {
                distance = formatter.fmtDistance(remainingDistance_m, 20);
                units = context.getString(R.string.bdefn_togo_m);
            }
        } else {
            final double distanceToGo_ft = Distance.m_to_ft(remainingDistance_m);
            if (distanceToGo_ft >= 1000.0) {
                distance = formatter.fmtDistance(remainingDistance_m, 12);
                units = context.getString(R.string.bdefn_togo_mi);
            } else {
                distance = formatter.fmtDistance(remainingDistance_m, 21);
                units = context.getString(R.string.bdefn_togo_ft);
            }
        }

        // The number and the unit label are joined by a single space.
        return String.format("%s %s", distance, units);
    }
}
