/*
 * Draws a fixed-layout banner for one segment. The left column holds an optional tiled side strip,
 * an icon, and a distance with its unit; a vertical divider at x 70 separates it from a right
 * area. That right area shows either the segment name or a target label above a formatted target
 * time. The factories build the view and attach the icon (and, for results, the side strip), and
 * updateSegmentNear and updateDistance load text into the text paints. onDraw lays out and paints
 * everything on each pass from those paints and the two divider flags, while setWhite/setBlack and
 * toggleNameAndGoal/showName swap the colour scheme and the name-or-target mode kept in fields.
 */
package com.ralrevio.bolt.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.ui.pages.BBounds;
import com.ralrevio.bolt.ui.pages.BDrawable;
import com.ralrevio.bolt.ui.pages.BTextPaint;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.track.CruxUnitsUtils;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.segments.StdSegmentEffortType;
import com.ralrevio.support.stdworkout.StdFormatter;

@SuppressLint("ViewConstructor")
public class BSegmentBannerView extends View {

    @NonNull
    private final BBounds mIconBounds = new BBounds();

    /**
     * Both divider flags default to true; onDraw reads them to draw the horizontal lines and to
     * trim the side strip so it stays clear of those lines.
     */
    private boolean mTopDivider = true;

    private boolean mBottomDivider = true;

    /**
     * True shows the segment name on the right and false shows the target label and time; it is
     * forced back to true whenever there is no target time.
     */
    private boolean mShouldDisplayName = true;

    @NonNull
    private final Path mLinePath = new Path();

    @NonNull
    private final Paint mLinePaint = new Paint();

    /**
     * Both side strip fields stay null unless forSegmentResult loaded the pattern bitmap; onDraw
     * paints the strip only when both are set and otherwise moves the icon left.
     */
    @Nullable
    private Path mSideBarPath = null;

    @Nullable
    private Paint mSideBarPaint = null;

    /**
     * Set only by the factory methods after construction, so the constructor's colour call runs
     * while this is still null.
     */
    @Nullable
    private BDrawable mIconDrawable;

    // DISTANCE

    @NonNull
    private final BBounds mUnitBounds = new BBounds();

    @NonNull
    private final BTextPaint mUnitText = new BTextPaint(4, 1).setFixedTextSize(16);

    @NonNull
    private final BBounds mDistanceBounds = new BBounds();

    @NonNull
    private final BTextPaint mDistanceText = new BTextPaint(4, 1);

    // SEGMENT_NAME

    @NonNull
    private final BBounds mSegmentNameBounds = new BBounds();

    @NonNull
    private final BTextPaint mSegmentNameText = new BTextPaint(4, 3).setMaxTextSize(30);

    // TARGET_NAME

    @NonNull
    private final BBounds mTargetNameBounds = new BBounds();

    @NonNull
    private final BTextPaint mTargetNameText = new BTextPaint(2, 0).setMaxTextSize(16);

    // TARGET_TIME

    @NonNull
    private final BBounds mTargetTimeBounds = new BBounds();

    @NonNull
    private final BTextPaint mTargetTimeText = new BTextPaint(4, 6).setMaxTextSize(34);

    /**
     * The paints are configured and the text loaded before setBlack applies the dark scheme; the
     * icon and side strip are not attached yet at this point.
     */
    BSegmentBannerView(@NonNull Context context, @NonNull String segmentName,
            @Nullable Distance distance, @Nullable StdSegmentEffortType effortType,
            @Nullable TimePeriod targetTime) {
        super(context);

        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(2);

        mSegmentNameText.setMultiline();

        updateSegmentNear(segmentName, distance, effortType, targetTime);

        setBlack();
    }

    @NonNull
    public static BSegmentBannerView forSegmentNear(@NonNull Context context,
            @NonNull String segmentName, @NonNull Distance distance,
            @Nullable StdSegmentEffortType effortType, @Nullable TimePeriod targetTime) {
        // Builds the view with a distance, then decodes the icon resource and wraps it for
        // drawing.
        BSegmentBannerView rval = new BSegmentBannerView(context, segmentName, distance,
                effortType, targetTime);

        Resources resources = rval.getResources();

        Bitmap bm = BitmapFactory.decodeResource(resources, R.drawable.ic_strava);

        rval.mIconDrawable = new BDrawable(new BitmapDrawable(resources, bm));

        // Repeated because the constructor's setBlack ran before the icon existed; this call marks
        // the new icon as inverted to match the black background.
        rval.setBlack();

        return rval;
    }

    @NonNull
    public static BSegmentBannerView forSegmentResult(@NonNull Context context,
            @NonNull String segmentName, @NonNull TimePeriod targetTime) {
        // Result banners carry no distance and no effort type, so the left column draws no
        // distance text and the target time gets the wider size range chosen in updateSegmentNear.
        BSegmentBannerView rval = new BSegmentBannerView(context, segmentName, null, null,
                targetTime);

        Resources resources = rval.getResources();

        Bitmap bm = BitmapFactory.decodeResource(resources, R.drawable.ic_strava);

        rval.mIconDrawable = new BDrawable(new BitmapDrawable(resources, bm));

        rval.setBlack();

        // SIDEBAR

        Bitmap pattern = BitmapFactory.decodeResource(resources, R.drawable.segments_flag_pattern);
        // A missing pattern is reported through the assertion but is not fatal: the strip fields
        // then stay null and the banner draws without the strip.
        Logger.assertTrue(pattern != null, "forSegmentResult Could not load bitmap pattern");
        if (pattern != null) {
            // Repeating in both directions lets the pattern fill the strip at any view height.
            BitmapShader shader = new BitmapShader(pattern, Shader.TileMode.REPEAT,
                    Shader.TileMode.REPEAT);

            rval.mSideBarPaint = new Paint();
            rval.mSideBarPaint.setShader(shader);
            rval.mSideBarPaint.setStyle(Paint.Style.FILL);
            rval.mSideBarPaint.setStrokeWidth(0);

            // Only an empty path here; its outline is rebuilt in onDraw from the current height.
            rval.mSideBarPath = new Path();
        }

        return rval;
    }

    /**
     * Light scheme: every text paint and the divider paint turn black and the icon is drawn
     * uninverted; setBlack is the mirror of this.
     */
    public void setWhite() {
        setBackgroundColor(Color.WHITE);

        mSegmentNameText.setBlack();
        mDistanceText.setBlack();
        mLinePaint.setColor(Color.BLACK);
        mUnitText.setBlack();
        mTargetNameText.setBlack();
        mTargetTimeText.setBlack();

        if (mIconDrawable != null) {
            mIconDrawable.setInverted(false);
        }
    }

    public void setBlack() {
        setBackgroundColor(Color.BLACK);

        mSegmentNameText.setWhite();
        mDistanceText.setWhite();
        mUnitText.setWhite();
        mLinePaint.setColor(Color.WHITE);
        mTargetNameText.setWhite();
        mTargetTimeText.setWhite();

        if (mIconDrawable != null) {
            mIconDrawable.setInverted(true);
        }
    }

    public void updateDistance(@NonNull Distance distance) {
        setDistance(distance);
        invalidate();
    }

    /**
     * A target label is built only when both the effort type and the target time exist, as the
     * versus abbreviation, a space and the effort type's name; otherwise the label is cleared.
     */
    public void updateSegmentNear(@NonNull String segmentName, @Nullable Distance distance,
            @Nullable StdSegmentEffortType effortType, @Nullable TimePeriod targetTime) {
        final String targetName;
        if (effortType != null && targetTime != null) {
            Context context = getContext();
            targetName = context.getString(R.string.ba_notif_versus_abbrev) + " "
                    + effortType.getString(context);
        } else {
            targetName = null;
        }

        mSegmentNameText.setText(segmentName);
        mTargetNameText.setText(targetName);

        // Without a target time there is nothing to switch to, so the name mode is forced on.
        if (targetTime != null) {
            mTargetTimeText.setText(StdFormatter.get().fmtDuration(targetTime.asMs()));
        } else {
            mTargetTimeText.setText(null);
            mShouldDisplayName = true;
        }

        setDistance(distance);

        // With no effort type the time may size between 34 and 100 with alignment 3; with one it
        // is fixed at 34 with alignment 6, since it then shares the height with the target label.
        if (effortType == null) {
            mTargetTimeText.setAlign(3);
            mTargetTimeText.setMinTextSize(34);
            mTargetTimeText.setMaxTextSize(100);
        } else {
            mTargetTimeText.setAlign(6);
            mTargetTimeText.setFixedTextSize(34);
        }

        invalidate();
    }

    /**
     * A null distance clears both texts, which makes onDraw use the single-icon vertical position
     * in the left column.
     */
    private void setDistance(@Nullable Distance distance) {
        if (distance == null) {
            mUnitText.setText(null);
            mDistanceText.setText(null);
        } else {
            double meters = distance.asMeters();

            final int uvid;

            // The unit id depends on the user's unit setting and on magnitude, switching at 1000
            // in either sign. Example: 1500 m in metric gives 11 and 250 m gives 20; 500 m in
            // imperial is about 1640 ft and gives 12.
            if (StdCfgManager.get().isUserMetric_SpeedDistance()) {
                if ((meters >= 1000) || (meters <= -1000)) {
                    uvid = 11;
                } else {
                    uvid = 20;
                }
            } else {
                double feet = Distance.m_to_ft(meters);
                if ((feet >= 1000) || (feet <= -1000)) {
                    uvid = 12;
                } else {
                    uvid = 21;
                }
            }

            Context context = getContext();
            // The same id drives both the unit label and the number formatting, so the two always
            // agree.
            mUnitText.setText(CruxUnitsUtils.getString(context, uvid));
            mDistanceText.setText(StdFormatter.get().fmtDistance(meters, uvid));
        }
        invalidate();
    }

    public void setBottomDivider(boolean bottomDivider) {
        mBottomDivider = bottomDivider;
    }

    public void setTopDivider(boolean topDivider) {
        mTopDivider = topDivider;
    }

    /**
     * Everything is laid out again from the canvas size on each call; only the bounds and path
     * objects are reused between passes.
     */
    @Override
    protected final void onDraw(Canvas canvas) {
        final int height = canvas.getHeight();
        final int width = canvas.getWidth();
        int ddaY = 0;
        int iconLeft = 27;

        // DDA - Vertical Divider

        mLinePath.reset();
        // The divider at x 70 splits the left column from the right text area, and every
        // right-hand bounds below starts at that x.
        mLinePath.moveTo(70, 4);
        mLinePath.lineTo(70, height - 4);
        canvas.drawPath(mLinePath, mLinePaint);

        // DDA - Distance and Units

        String distanceString = mDistanceText.getText();
        String unitString = mUnitText.getText();

        // The vertical anchor ddaY depends on whether a distance is shown. With one and a height
        // of 110, ddaY is (110 - 70) / 2 = 20 and the distance box starts at y 58; without, it is
        // (110 - 35) / 2 = 37, centring the icon alone.
        if (distanceString != null && unitString != null) {
            ddaY = (height - 70) / 2;

            // distance, unit bounds
            mDistanceBounds.set(5, ddaY + 38, 60, 27);
            // The unit box starts as a copy of the distance box so both share its row and height.
            mUnitBounds.set(mDistanceBounds);

            //units 
            mUnitBounds.fitTextSL(mUnitText, unitString);
            // Reserves the unit's measured text width plus one on the right of the distance box
            // before the number is fitted, so the number leaves room for the unit.
            mDistanceBounds.addPadd(0, 0, mUnitBounds.tw() + 1, 0);

            //distance
            mDistanceBounds.fitTextSL(mDistanceText, distanceString);

            // Splits the width left over after the number evenly to both sides to centre it, e.g.
            // a 39-wide box with a 25-wide number gives 7 each side; the unit box then starts at
            // the number box's right edge.
            int pad = (mDistanceBounds.w() - mDistanceBounds.tw()) / 2;
            mDistanceBounds.addPadd(pad, 0, pad, 0);
            mUnitBounds.setL(mDistanceBounds.r(), true);

            // Only the unit is drawn here; the distance text is drawn after the icon, outside this
            // branch.
            mUnitBounds.drawText(canvas, mUnitText);
        } else {
            ddaY = (height - 35) / 2;
        }

        // SIDEBAR
        if (mSideBarPath != null && mSideBarPaint != null) {
            // The strip is 20 wide and spans the full height, trimmed by 2 at the top and 1 at the
            // bottom when the matching divider is on, so it does not cover those lines.
            int topPad = (mTopDivider) ? 2 : 0;
            int bottomPad = (mBottomDivider) ? 1 : 0;
            mSideBarPath.reset();
            mSideBarPath.moveTo(0, topPad);
            mSideBarPath.lineTo(20, topPad);
            mSideBarPath.lineTo(20, canvas.getHeight() - bottomPad);
            mSideBarPath.lineTo(0, canvas.getHeight() - bottomPad);
            mSideBarPath.lineTo(0, topPad);

            canvas.drawPath(mSideBarPath, mSideBarPaint);
        } else {
            // Without the strip the icon moves from x 27 to 19.
            iconLeft = 19;
        }
        // ICON

        if (mIconDrawable != null) {
            // The icon sits 3 below ddaY, so it moves together with the distance layout.
            mIconBounds.set(iconLeft, ddaY + 3, 34, 32).drawDrawable(canvas, mIconDrawable);
        } else {
            mIconBounds.set(0, 0, 0, 0);
        }

        mDistanceBounds.drawText(canvas, mDistanceText);

        // Name mode gives the segment name the whole area right of x 70 with 4 on every side.
        if (mShouldDisplayName) {
            // SEGMENT_NAME fills full space

            mSegmentNameBounds.set(canvas).setL(70).addPadd(4, 4, 4, 4)
                    .drawText(canvas, mSegmentNameText);
        } else {
            // TARGET_NAME ABOVE TARGET_TIME

            int bottomY = canvas.getHeight() / 2;

            // Target mode splits at half the height: the label takes the upper band and the time
            // starts 7 above the middle. With no label the time takes the whole right area with 10
            // of top and bottom margin.
            if (mTargetNameText.getText() != null) {
                mTargetNameBounds.set(canvas).setL(70).addPadd(4, 10, 4, bottomY + 10)
                        .drawText(canvas, mTargetNameText);

                mTargetTimeBounds.set(canvas).setL(70).addPadd(4, bottomY - 7, 4, 10)
                        .drawText(canvas, mTargetTimeText);
            } else {
                mTargetTimeBounds.set(canvas).setL(70).addPadd(4, 10, 4, 10)
                        .drawText(canvas, mTargetTimeText);
            }
        }

        // BOTTOM DIVIDER
        if (mBottomDivider) {
            // Drawn at y = height with stroke width 2, so only the upper half of the line falls
            // inside the view.
            mLinePath.reset();
            mLinePath.moveTo(0, height);
            mLinePath.lineTo(width, height);
            canvas.drawPath(mLinePath, mLinePaint);
        }

        // TOP DIVIDER
        if (mTopDivider) {
            mLinePath.reset();
            // At y 1 the 2-wide stroke reaches the very top row.
            mLinePath.moveTo(0, 1);
            mLinePath.lineTo(width, 1);
            canvas.drawPath(mLinePath, mLinePaint);
        }
    }

    /**
     * Flips between name and target, but stays on the name when there is no target time.
     */
    public void toggleNameAndGoal() {
        if (mTargetTimeText.getText() == null) {
            mShouldDisplayName = true; // must
        } else {
            mShouldDisplayName = !mShouldDisplayName;
        }
        invalidate();
    }

    /**
     * Sets the mode directly, under the same rule as toggleNameAndGoal.
     */
    public void showName(boolean shouldShowThis) {
        if (mTargetTimeText.getText() == null) {
            mShouldDisplayName = true; // must
        } else {
            mShouldDisplayName = shouldShowThis;
        }
        invalidate();
    }
}
