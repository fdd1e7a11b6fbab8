// A plain stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves:
// only the members the app calls. It draws no chart; it keeps the settings and data it is given.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.utils.MPPointF;

public class MarkerView extends RelativeLayout {

    public MarkerView(Context context, int layoutResource) {
        super(context);
        // Only inflates the layout, whereas MPAndroidChart also measures and lays out the inflated
        // view.
        LayoutInflater.from(context).inflate(layoutResource, this, true);
    }

    public MPPointF getOffset() {
        return new MPPointF(0, 0);
    }
}
