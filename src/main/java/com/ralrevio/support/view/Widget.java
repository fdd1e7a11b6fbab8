/*
 * Shows a tile with a title, a value and optional units, holding two Info records and displaying
 * either the primary or the secondary one. Every setter writes into the records and then calls
 * refreshView, which copies the chosen record into the inflated text views and swaps the value for
 * the progress bar when the value is indeterminate. One-argument setters copy the same data into
 * both records, select the primary one and turn clicking off; two-argument setters store distinct
 * data and turn clicking on, so performClick can flip between the records. init must run first,
 * since refreshView uses the views it finds.
 */
package com.ralrevio.support.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralrevio.common.android.Screen;
import com.ralrevio.support.R;

import java.text.DecimalFormat;

/**
 * Widget with a title and a value.
 */
public class Widget extends FrameLayout {

    /**
     * True while no value is known; setValue sets it from whether the primary value is null, and
     * refreshView then shows the progress bar in place of the value.
     */
    private boolean mIndeterminant;

    /**
     * Primary record, filled from XML attributes in init and shown while mIsPrimary is true.
     */
    @NonNull
    private final Info mInfo0 = new Info();
    /**
     * Secondary record, shown after a click flips mIsPrimary; the one-argument setters keep it
     * equal to the primary one.
     */
    @NonNull
    private final Info mInfo1 = new Info();

    private boolean mIsPrimary = true;

    private static class Info {
        String title = "";
        String value = "";
        String units = "";
    }

    private TextView mTitleView;
    private TextView mValueView;
    private TextView mUnitsView;
    private ProgressBar mProgressBar;

    /**
     * Formats float and double values; with "0.0", 3.14159 becomes "3.1" and 7 becomes "7.0".
     */
    private DecimalFormat mDecimalFormat = new DecimalFormat("0.0");

    // =============================================================================================

    public Widget(Context context) {
        super(context);
        init(null, 0);
    }

    public Widget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public Widget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    @Override
    public boolean performClick() {
        // spinX receives a Runnable that flips the shown record and redraws; the click listener is
        // still invoked through super.
        AnimationHelper.spinX(new Runnable() {
            @Override
            public void run() {
                mIsPrimary = !mIsPrimary;
                refreshView();
            }
        }, this);

        return super.performClick();
    }

    public void setFormat(String precision) {
        // Only later setValue calls use the new pattern; DecimalFormat throws
        // IllegalArgumentException for a malformed one.
        mDecimalFormat = new DecimalFormat(precision);
    }

    public void setIndeterminant(boolean indeterminant) {
        this.mIndeterminant = indeterminant;
        refreshView();
    }

    public void setPrimary(boolean primary) {
        mIsPrimary = primary;
        refreshView();
    }

    public void setTitle(String primaryTitle) {
        mIsPrimary = true;

        mInfo0.title = primaryTitle;
        // Both records get the same title, so flipping could not change it; clicking is turned off
        // to match.
        mInfo1.title = primaryTitle;

        setClickable(false);

        refreshView();
    }

    public void setTitle(String primaryTitle, String secondaryTitle) {
        // mIsPrimary is left as it was, unlike in the one-argument form.
        mInfo0.title = primaryTitle;
        mInfo1.title = secondaryTitle;

        setClickable(true);

        refreshView();
    }

    public void setUnits(String primaryUnits) {
        mIsPrimary = true;

        mInfo0.units = primaryUnits;
        mInfo1.units = primaryUnits;

        setClickable(false);

        refreshView();
    }

    public void setUnits(String primaryUnits, String secondaryUnits) {
        mInfo0.units = primaryUnits;
        mInfo1.units = secondaryUnits;

        setClickable(true);

        refreshView();
    }

    public void setValue(double primaryValue) {
        setValue(mDecimalFormat.format(primaryValue));
    }

    public void setValue(double primaryValue, double secondaryValue) {
        setValue(mDecimalFormat.format(primaryValue), mDecimalFormat.format(secondaryValue));
    }

    public void setValue(float primaryValue) {
        setValue(mDecimalFormat.format(primaryValue));
    }

    public void setValue(float primaryValue, float secondaryValue) {
        setValue(mDecimalFormat.format(primaryValue), mDecimalFormat.format(secondaryValue));
    }

    public void setValue(long primaryValue) {
        // Long values skip mDecimalFormat, so 42 shows as "42" whatever pattern is set.
        setValue("" + primaryValue);
    }

    public void setValue(long primaryValue, long secondaryValue) {
        setValue("" + primaryValue, "" + secondaryValue);
    }

    public void setValue(@Nullable String primaryValue) {
        mIsPrimary = true;

        mInfo0.value = primaryValue;
        mInfo1.value = primaryValue;

        setClickable(false);

        // null marks the value unknown, so refreshView hides the value and shows the progress bar.
        mIndeterminant = primaryValue == null;

        refreshView();
    }

    public void setValue(@Nullable String primaryValue, @Nullable String secondaryValue) {
        mInfo0.value = primaryValue;
        mInfo1.value = secondaryValue;

        setClickable(true);

        // Only the primary value decides indeterminacy; a null secondary value alone does not.
        mIndeterminant = primaryValue == null;

        refreshView();
    }

    // =============================================================================================

    private void init(AttributeSet attrs, int defStyle) {
        final Context context = getContext();

        final LayoutInflater mInflater = LayoutInflater.from(getContext());
        // Attaching to this makes the inflated children content of the widget, which the
        // findViewById calls below depend on.
        mInflater.inflate(R.layout.widget, this, true);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Widget, defStyle, 0);

        // getString returns null for an absent attribute, replacing the empty default; setText
        // then shows empty text, and for units the view is hidden.
        mInfo0.title = a.getString(R.styleable.Widget_Widget_Title);
        mInfo0.value = a.getString(R.styleable.Widget_Widget_Value);
        mInfo0.units = a.getString(R.styleable.Widget_Widget_Units);

        // Without a ValueSize attribute the size falls back to what Screen.spToPx gives for 300.
        float valueSize = a.getDimensionPixelSize(R.styleable.Widget_Widget_ValueSize, Screen.spToPx(context, 300));

        int vPad = 10;
        int hPad = 20;

        // setPadding takes pixels, so these values are not scaled for screen density.
        setPadding(hPad, vPad, hPad, vPad);

        setBackgroundResource(R.drawable.button_wahoo_blue_bg);

        mTitleView = (TextView) findViewById(R.id.wid_title);
        mTitleView.setTextColor(Color.WHITE);
        mTitleView.setSingleLine();

        mValueView = (TextView) findViewById(R.id.wid_value);
        mValueView.setGravity(Gravity.CENTER);
        mValueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueSize);
        mValueView.setTextColor(Color.WHITE);

        mProgressBar = (ProgressBar) findViewById(R.id.wid_wait);

        mUnitsView = (TextView) findViewById(R.id.wid_units);
        mUnitsView.setTextColor(Color.WHITE);
        mUnitsView.setSingleLine();

        // Starting invisible makes the first refreshView, with mIndeterminant still false, take
        // the branch that shows the value, hides the progress bar and fades the widget in.
        mValueView.setVisibility(INVISIBLE);

        // Recycled only after every attribute has been read, since a recycled TypedArray must not
        // be used again.
        a.recycle();

        AftvHelper.findAndFix(this);

        refreshView();
    }

    private void refreshView() {
        Info info = mIsPrimary ? mInfo0 : mInfo1;

        mTitleView.setText(info.title);
        mValueView.setText(info.value);
        mUnitsView.setText(info.units);

        // An empty units string, including one set to null, hides the units view so it takes no
        // space.
        if (mUnitsView.getText().toString().isEmpty()) {
            mUnitsView.setVisibility(GONE);
        } else {
            mUnitsView.setVisibility(VISIBLE);
        }

        // Branches act only on a change of state: setValue(null) while the value shows hides it,
        // shows the bar and passes 0.4 to AnimationHelper.fade; a following setValue("5") reverses
        // this and fades in. Repeating the same state does nothing, so no fade restarts.
        if (mIndeterminant && mValueView.getVisibility() == VISIBLE) {
            mValueView.setVisibility(INVISIBLE);
            mProgressBar.setVisibility(VISIBLE);
            AnimationHelper.fade(0.4f, null, -1, this);
        } else if (!mIndeterminant && mValueView.getVisibility() == INVISIBLE) {
            mValueView.setVisibility(VISIBLE);
            mProgressBar.setVisibility(INVISIBLE);
            AnimationHelper.fadeIn(this);
        }

    }

}
