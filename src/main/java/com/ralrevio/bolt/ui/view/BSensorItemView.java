/*
 * Draws one fixed-height list row for a sensor, with its name on the left and a BSignalBarDrawer
 * in a 50-pixel strip at the right. refreshView is the only method that changes what is shown: it
 * pushes the name, signal value and selection into the paint and the drawer, then invalidates.
 * onDraw then lays out both parts again from the canvas size.
 */
package com.ralrevio.bolt.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.ui.pages.BBounds;
import com.ralrevio.bolt.ui.pages.BTextPaint;

public class BSensorItemView extends View {

    private final BBounds mSensorNameBounds = new BBounds();

    private final BTextPaint mSensorNameText = new BTextPaint(3, 4)
            .setMaxTextSize(22).setText(getContext().getString(R.string.ba_firstlaunch_sensor));

    private final BBounds mContentBounds = new BBounds();

    private final BSignalBarDrawer mSignalBarView = new BSignalBarDrawer();

    private final BBounds mSignalBarBounds = new BBounds();

    public BSensorItemView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mContentBounds
                .set(canvas)
                .addPadd(5, 5, 5, 5);
        // The bar strip starts 50 pixels left of the padded right edge, and the name area below is
        // shrunk by the same 50 so the two do not overlap.
        int sinalLineRight = (mContentBounds.r() - 50);
        mSignalBarBounds
                .set(this.mContentBounds)
                .setL(sinalLineRight);

        mSignalBarView.draw(canvas, mSignalBarBounds);
        mSensorNameBounds
                .set(mContentBounds)
                .setL(5)
                .addW(-50)
                .drawText(canvas, mSensorNameText);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = 35;
        setMeasuredDimension(width, height);
    }

    /**
     * Updates the sensor name, the signal bars and the selection colors
     */
    public void refreshView(String deviceName, int rssi, boolean selected) {
        mSensorNameText.setText(deviceName);
        // The rssi argument reaches the drawer as its bar count, which it compares against 1 to 4.
        // The selected flag doubles as the drawer's dark flag, so the bars turn white on the black
        // background.
        mSignalBarView.setValues(rssi, selected);
        if (selected) {
            mSensorNameText.setWhite();
            setBackgroundColor(Color.BLACK);
        } else {
            mSensorNameText.setBlack();
            setBackgroundColor(Color.WHITE);
        }

        invalidate();
    }

}
