/*
 * Compound view for one bar of the lap graph: it inflates a layout holding a number label and a
 * bar, then lets callers set the label, the highlight colour and the bar height. Highlighting
 * paints the label text and the bar with the same colour.
 */
package com.ralrevio.support.history;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrevio.common.log.Logger;
import com.ralrevio.support.R;

public class StdWorkoutDetailsCardLapGraphItemView extends LinearLayout {

    @NonNull
    private static final Logger L = new Logger("StdWorkoutDetailsCardLapGraphItemView");

    /**
     * Both are set by init from the inflated layout; every public setter needs init to have run,
     * and all three constructors call it.
     */
    private TextView mTextView;
    private View mBar;

    public StdWorkoutDetailsCardLapGraphItemView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public StdWorkoutDetailsCardLapGraphItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public StdWorkoutDetailsCardLapGraphItemView(@NonNull Context context, @Nullable AttributeSet attrs,
                                                 int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void setHighlighted(boolean highlighted) {
        Context context = getContext();
        int color = highlighted
                ? ContextCompat.getColor(context, R.color.wahoo_blue)
                : ContextCompat.getColor(context, R.color.black);
        mTextView.setTextColor(color);
        mBar.setBackgroundColor(color);
    }

    public void setText(@NonNull String text) {
        mTextView.setText(text);
    }

    /**
     * Writes the number as decimal text, e.g. 7 becomes "7".
     */
    public void setText(int number) {
        String text = "" + number;
        mTextView.setText(text);
    }

    private void init(@NonNull Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Attaching to this view makes the inflated children part of this LinearLayout, so the
        // findViewById calls below search them.
        inflater.inflate(
                R.layout.std_workout_details_card_lap_graph_item_view,
                this,
                true);

        mTextView = (TextView) findViewById(R.id.lap_graph_item_num);
        mBar = findViewById(R.id.lap_graph_item_bar);
    }

    /**
     * Height is proportional to lapValue / maxValue, converted from dp with the screen density and
     * rounded to nearest. For example, density 2 and ratio 0.5 give 2 * 80 * 0.5 + 0.5 = 80.5,
     * truncated to 80px, while ratio 0.01 gives 2 and is raised to 10px.
     */
    public void setBarHeight(double lapValue, double maxValue) {
        double ratio = (lapValue * 1.0) / (maxValue * 1.0);

        Context context = getContext();
        if (context == null) {
            L.e("setBarHeight", "context is null");
            return;
        }

        Resources resources = context.getResources();
        if (resources == null) {
            L.e("setBarHeight", "resources are null");
            return;
        }

        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        if (displayMetrics == null) {
            L.e("setBarHeight", "DisplayMetrics are null");
            return;
        }

        // Scale to at most 80dp, but never below 10px
        int heightPx = (int) (displayMetrics.density * 80.0F * ratio + 0.5);
        if (heightPx < 10) {
            heightPx = 10;
        }

        // The height is changed on the existing params and then set again, so the bar requests a
        // new layout pass.
        ViewGroup.LayoutParams layoutParams = mBar.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.height = heightPx;
            mBar.setLayoutParams(layoutParams);
        } else {
            L.e("setBarHeight layoutParams are null");
        }
    }

}
