/*
 * Draws a progress banner for a segment in two modes. Name mode shows the icon, the multiline
 * segment name and a versus label; progress mode shows an ahead/behind title with a duration and a
 * to-go title with its value. forSegmentProgress builds the view and attaches the icon, and
 * updateSegmentProgress loads all text into the text paints. onDraw draws the top and bottom
 * dividers and lays out the current mode from the canvas size on every pass, and toggleNameAndGoal
 * flips the mode that onDraw reads.
 */
package com.ralrevio.bolt.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.ui.pages.BBounds;
import com.ralrevio.bolt.ui.pages.BDrawable;
import com.ralrevio.bolt.ui.pages.BTextPaint;
import com.ralrevio.support.segments.StdSegmentEffortType;
import com.ralrevio.support.stdworkout.StdFormatter;

@SuppressLint("ViewConstructor")
public class BSegmentProgressBannerView extends View {

    @NonNull
    private final BBounds mIconBounds = new BBounds();

    /**
     * Starts true, so the banner shows the name side until toggled.
     */
    private boolean mShouldDisplayName = true;

    @NonNull
    private final Path mLinePath = new Path();

    @NonNull
    private final Paint mLinePaint = new Paint();

    /**
     * Attached by forSegmentProgress after construction; onDraw skips the icon while this is null.
     */
    @Nullable
    private BDrawable mIconDrawable;

    // SEGMENT NAME

    @NonNull
    private final BBounds mSegmentNameBounds = new BBounds();

    @NonNull
    private final BTextPaint mSegmentNameText = new BTextPaint(4, 7).setMaxTextSize(30);

    // AHEAD BEHIND

    @NonNull
    private final BBounds mAheadBehindTitleBounds = new BBounds();

    @NonNull
    private final BTextPaint mAheadBehindTitleText = new BTextPaint(2, 1).setMaxTextSize(16);

    @NonNull
    private final BBounds mAheadBehindValueBounds = new BBounds();

    @NonNull
    private final BTextPaint mAheadBehindValueText = new BTextPaint(4, 1).setMaxTextSize(34);

    // TARGET NAME

    @NonNull
    private final BBounds mTargetNameBounds = new BBounds();

    @NonNull
    private final BTextPaint mTargetNameText = new BTextPaint(2, 1).setMaxTextSize(12);

    // TO GO

    @NonNull
    private final BBounds mToGoTitleBounds = new BBounds();

    @NonNull
    private final BTextPaint mToGoTitleText = new BTextPaint(2, 2).setMaxTextSize(16);

    @NonNull
    private final BBounds mToGoValueBounds = new BBounds();

    @NonNull
    private final BTextPaint mToGoValueText = new BTextPaint(4, 2).setMaxTextSize(34);

    /**
     * Kept so that each progress update can rebuild the name and versus label text.
     */
    @NonNull
    private final String mSegmentName;
    @NonNull
    private final StdSegmentEffortType mEffortType;

    /**
     * Only the ahead title gets text here; the name, the versus label and both values are first
     * assigned in updateSegmentProgress.
     */
    BSegmentProgressBannerView(@NonNull Context context, @NonNull String segmentName,
            @NonNull StdSegmentEffortType effortType) {
        super(context);

        mSegmentName = segmentName;
        mEffortType = effortType;

        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(2);

        mSegmentNameText.setMultiline();

        // This title is replaced by the aheadBehindTitle argument on each update.
        mAheadBehindTitleText.setText(getContext().getString(R.string.bdefn_segment_ahead));

        setBlack();
    }

    @NonNull
    public static BSegmentProgressBannerView forSegmentProgress(@NonNull Context context,
            @NonNull String segmentName, @NonNull StdSegmentEffortType effortType) {
        BSegmentProgressBannerView rval = new BSegmentProgressBannerView(context, segmentName,
                effortType);

        Resources resources = rval.getResources();

        Bitmap bm = BitmapFactory.decodeResource(resources, R.drawable.ic_strava);

        rval.mIconDrawable = new BDrawable(new BitmapDrawable(resources, bm));

        // Repeated because the constructor's setBlack ran before the icon existed; this marks the
        // new icon as inverted for the black background.
        rval.setBlack();

        return rval;
    }

    /**
     * Light scheme: every text paint and the line paint turn black and the icon is drawn
     * uninverted; setBlack is the mirror of this.
     */
    public void setWhite() {
        setBackgroundColor(Color.WHITE);

        mLinePaint.setColor(Color.BLACK);
        mSegmentNameText.setBlack();
        mTargetNameText.setBlack();
        mAheadBehindTitleText.setBlack();
        mAheadBehindValueText.setBlack();
        mToGoTitleText.setBlack();
        mToGoValueText.setBlack();

        if (mIconDrawable != null) {
            mIconDrawable.setInverted(false);
        }
    }

    public void setBlack() {
        setBackgroundColor(Color.BLACK);

        mLinePaint.setColor(Color.WHITE);
        mSegmentNameText.setWhite();
        mTargetNameText.setWhite();
        mAheadBehindTitleText.setWhite();
        mAheadBehindValueText.setWhite();
        mToGoTitleText.setWhite();
        mToGoValueText.setWhite();

        if (mIconDrawable != null) {
            mIconDrawable.setInverted(true);
        }
    }

    /**
     * Rebuilds every text on each call; the versus label is the versus abbreviation, a space and
     * the effort type's name. The ahead/behind value is aheadBehindMs formatted as a duration,
     * while the to-go value is shown exactly as passed in.
     */
    public void updateSegmentProgress(@NonNull String aheadBehindTitle, long aheadBehindMs,
            @NonNull String toGoTitle, @NonNull String toGoValue) {
        mSegmentNameText.setText(mSegmentName);

        Context context = getContext();
        String targetName = context.getString(R.string.ba_notif_versus_abbrev) + " "
                + mEffortType.getString(context);
        mTargetNameText.setText(targetName);

        mAheadBehindTitleText.setText(aheadBehindTitle);
        mAheadBehindValueText.setText(StdFormatter.get().fmtDuration(aheadBehindMs));
        // Both values are fixed at 34 and get their own alignment codes; onDraw gives each title
        // and value pair the same rectangle, so only these settings differ between them.
        mAheadBehindValueText.setAlign(7);
        mAheadBehindValueText.setFixedTextSize(34);

        mToGoTitleText.setText(toGoTitle);
        mToGoValueText.setText(toGoValue);
        mToGoValueText.setAlign(8);
        mToGoValueText.setFixedTextSize(34);

        invalidate();
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        final int height = canvas.getHeight();
        final int width = canvas.getWidth();

        // BOTTOM DIVIDER
        mLinePath.reset();
        // Both dividers are drawn on every pass, the bottom one at y = height and the top one at y
        // 1.
        mLinePath.moveTo(0, height);
        mLinePath.lineTo(width, height);
        canvas.drawPath(mLinePath, mLinePaint);

        // TOP DIVIDER
        mLinePath.reset();
        mLinePath.moveTo(0, 1);
        mLinePath.lineTo(width, 1);
        canvas.drawPath(mLinePath, mLinePaint);

        // GET HALFWAY CENTER
        int bottomY = canvas.getHeight() / 2;

        // bottomY is half the canvas height and separates titles from values in progress mode.
        if (mShouldDisplayName) {
            // Example: a height of 95 gives halfY (95 - 35) / 2 = 30, used as the icon's vertical
            // position; the name and versus label share the area right of x 42.
            int halfY = (height - 35) / 2;

            // ICON
            if (mIconDrawable != null) {
                mIconBounds.set(4, halfY, 42, 40).drawDrawable(canvas, mIconDrawable);
            } else {
                mIconBounds.set(0, 0, 0, 0);
            }

            // SEGMENT_NAME
            mSegmentNameBounds.set(canvas).setL(42).addPadd(4, 6, 2, 13)
                    .drawText(canvas, mSegmentNameText);

            // TARGET_NAME
            mTargetNameBounds.set(canvas).setL(42).addPadd(6, 0, 0, 4)
                    .drawText(canvas, mTargetNameText);
        } else {
            // AHEAD_BEHIND
            mAheadBehindTitleBounds.set(canvas).setL(4).addPadd(4, 10, 4, bottomY + 10)
                    .drawText(canvas, mAheadBehindTitleText);

            // Titles take the band from 10 below the top to 10 above the middle, and values start
            // 7 above the middle and end 10 above the bottom. The ahead/behind and to-go pairs use
            // identical rectangles with left edge 4, so their placement comes from their paints'
            // alignment.
            mAheadBehindValueBounds.set(canvas).setL(4).addPadd(4, bottomY - 7, 4, 10)
                    .drawText(canvas, mAheadBehindValueText);

            // TO_GO
            mToGoTitleBounds.set(canvas).setL(4).addPadd(4, 10, 4, bottomY + 10)
                    .drawText(canvas, mToGoTitleText);

            mToGoValueBounds.set(canvas).setL(4).addPadd(4, bottomY - 7, 4, 10)
                    .drawText(canvas, mToGoValueText);
        }
    }

    /**
     * Stays on the name side if the ahead title has no text; otherwise flips the mode and redraws.
     */
    public void toggleNameAndGoal() {
        if (mAheadBehindTitleText.getText() == null) {
            mShouldDisplayName = true; // must
        } else {
            mShouldDisplayName = !mShouldDisplayName;
        }
        invalidate();
    }

}
