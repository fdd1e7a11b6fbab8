// A plain stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves:
// only the members the app calls. It draws no chart; it keeps the settings and data it is given.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {

    protected boolean mEnabled = true;
    protected int mTextColor;
    protected float mTextSize = 10f;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public void setTextSize(float size) {
        // Stored as given, whereas MPAndroidChart clamps the size to 6-24 dp and converts it to
        // pixels.
        mTextSize = size;
    }
}
