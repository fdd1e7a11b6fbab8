/*
 * Draws a zone row as a relative layout with a label and a value text view over a self-painted
 * background: a full rectangle, then a slanted shape filled with the zone color. Content comes
 * either from XML attributes (label, color, limits) or from a zone object, which refreshView turns
 * into color, name and a range text. onSizeChanged rebuilds the shape path for each size, so
 * onDraw only paints prepared objects. The label's text color follows the fill color's luminance
 * so that it stands out.
 */
package com.ralrevio.support.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrevio.support.R;
import com.ralrevio.support.resources.StdZone;

import java.util.Locale;

public class StdZoneViewItem extends RelativeLayout {

    @NonNull
    private final ViewHelper mViewHelper = new ViewHelper(this);

    @NonNull
    private final Paint mZoneColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    @NonNull
    private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    @NonNull
    private final Path mBackgroundShapePath = new Path();

    @NonNull
    private final TextView mLabelTextView;

    @NonNull
    private final TextView mValueTextView;

    @Nullable
    private StdZone mZone;

    private boolean mIsMax;

    public StdZoneViewItem(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.std_zone_view_item, this, true);

        mLabelTextView = (TextView) mViewHelper.findNonNull(R.id.szvi_label);
        mValueTextView = (TextView) mViewHelper.findNonNull(R.id.szvi_value);

        // View groups skip onDraw by default, so without this the background and zone shape would
        // never be painted.
        setWillNotDraw(false); // Important for view groups

        mBackgroundPaint.setColor(ContextCompat.getColor(context, R.color.std_background_inverted));

        // Missing attributes fall back to white and limits 0 and 50, giving the value text "0-50";
        // no zone is set here, so refreshView leaves this text alone.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.StdZoneViewItem, 0, 0);

        if (typedArray != null) {
            String label = typedArray.getString(R.styleable.StdZoneViewItem_zoneViewLabel);
            int color = typedArray.getColor(R.styleable.StdZoneViewItem_zoneViewColor, Color.WHITE);
            int upperLimit = typedArray.getInt(R.styleable.StdZoneViewItem_zoneViewUpperLimit, 50);
            int lowerLimit = typedArray.getInt(R.styleable.StdZoneViewItem_zoneViewLowerLimit, 0);

            mLabelTextView.setText(label);
            mLabelTextView.setTextColor(textColorFromBackgroundLuminance(luminanceOf(color)));
            mValueTextView.setText(String.format(Locale.getDefault(), "%d-%d", lowerLimit, upperLimit));

            mZoneColorPaint.setColor(color);
            mZoneColorPaint.setStyle(Paint.Style.FILL);

            typedArray.recycle();
        }
    }

    public StdZoneViewItem(@NonNull Context context, @NonNull StdZone zone) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.std_zone_view_item, this, true);

        mLabelTextView = (TextView) mViewHelper.findNonNull(R.id.szvi_label);
        mValueTextView = (TextView) mViewHelper.findNonNull(R.id.szvi_value);

        setWillNotDraw(false); // Important for view groups

        mBackgroundPaint.setColor(ContextCompat.getColor(context, R.color.std_background_inverted));

        setZone(zone);
    }

    @Override
    public void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);

        // The rectangle must come first: the zone shape is painted over it.
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), mBackgroundPaint);
        canvas.drawPath(mBackgroundShapePath, mZoneColorPaint);
    }

    /**
     * The flag is never cleared; before a zone is set it has no visible effect until setZone runs
     * refreshView.
     */
    public void setMaxZone() {
        mIsMax = true;
        refreshView();
    }

    public void setZone(@NonNull StdZone zone) {
        mZone = zone;
        refreshView();
    }

    protected void refreshView() {
        // Items built from XML have no zone, so this keeps their attribute-based text and colors.
        if (mZone == null) return;

        final int zoneColor = ContextCompat.getColor(getContext(), mZone.getColorId());
        mZoneColorPaint.setColor(zoneColor);
        mZoneColorPaint.setStyle(Paint.Style.FILL);

        mLabelTextView.setText(mZone.getNameId());

        final int min = mZone.getMin();
        final int max = mZone.getMax();

        // For min 120 and max 140 this shows "120-140", or "120+" once marked as the max zone.
        if (mIsMax)
            mValueTextView.setText(String.format(Locale.getDefault(), "%d+", min));
        else
            mValueTextView.setText(String.format(Locale.getDefault(), "%d-%d", min, max));

        mLabelTextView.setTextColor(textColorFromBackgroundLuminance(luminanceOf(zoneColor)));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // For w=200, h=40: slashTop=120, slashBottom=20, so the path runs (0,0), (0,40), (120,40),
        // (140,0); the right edge slants outward toward the top, with the offset scaled from the
        // height.
        int slashTop = (int) (w * 0.6f);
        int slashBottom = (int) (h * 0.5);

        mBackgroundShapePath.reset();
        mBackgroundShapePath.moveTo(0, 0);
        mBackgroundShapePath.lineTo(0, h);
        mBackgroundShapePath.lineTo(slashTop, h);
        mBackgroundShapePath.lineTo(slashTop + slashBottom, 0);
        mBackgroundShapePath.close();
    }

    /**
     * Weighted sum of the RGB channels scaled to 0..1, ignoring alpha; white gives 1.0, pure green
     * about 0.72.
     */
    private float luminanceOf(int color) {
        final float r = Color.red(color) / 255f;
        final float g = Color.green(color) / 255f;
        final float b = Color.blue(color) / 255f;
        return (float) (r * 0.2126 + g * 0.7152 + b * 0.0722);
    }

    /**
     * Above 0.5 the plain foreground color is used, otherwise the inverted one.
     */
    private int textColorFromBackgroundLuminance(float luminance) {
        return ContextCompat.getColor(
                getContext(),
                (luminance > 0.5) ? R.color.std_foreground : R.color.std_foreground_inverted
        );
    }
}
