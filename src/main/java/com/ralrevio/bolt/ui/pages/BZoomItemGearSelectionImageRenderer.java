/*
 * Draws the current front and rear gear selection as two rows of rectangles on a white canvas,
 * with the selected gear filled and the others outlined. refreshData reads the four instant gear
 * values (front and rear index and count) from StdApp into fields, and draw lays out the
 * rectangles from those fields. When a count is unknown, it falls back to the last known count
 * saved in Prefs, or to a fixed default. Indices are zero-based and compared directly with the
 * loop position; -1 means no gear is highlighted.
 */
package com.ralrevio.bolt.ui.pages;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;

import com.ralrevio.common.android.Prefs;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.crux.track.CruxDefnType;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.stdworkout.StdValue;

/**
 * GEAR_SELECTION_NUMBER_VISUAL
 */
public class BZoomItemGearSelectionImageRenderer extends BZoomItemRenderer {

    @NonNull
    private final Prefs mPrefs;

    // Gear
    private static final CruxDefn GEAR_INDEX_FRONT = CruxDefn.instant(CruxDataType.GEAR_INDEX_FRONT);
    private static final CruxDefn GEAR_INDEX_REAR = CruxDefn.instant(CruxDataType.GEAR_INDEX_REAR);
    private static final CruxDefn GEAR_COUNT_FRONT = CruxDefn.instant(CruxDataType.GEAR_COUNT_FRONT);
    private static final CruxDefn GEAR_COUNT_REAR = CruxDefn.instant(CruxDataType.GEAR_COUNT_REAR);

    /**
     * Index -1 matches no loop position, so every gear is outlined. A count of 0 skips that whole
     * row.
     */
    private int gearIndexFront = -1;
    private int gearCountFront = 0;

    private int gearIndexRear = -1;
    private int gearCountRear = 0;

    @NonNull
    private final BBounds mFrontGearBounds = new BBounds();

    @NonNull
    private final BBounds mRearGearBounds = new BBounds();

    //region gear selection
    @NonNull
    private final Paint mPaintSel = new Paint();

    @NonNull
    private final Paint mPaintUnsel = new Paint();
    //endregion

    BZoomItemGearSelectionImageRenderer(@NonNull Context context, @NonNull Parent parent) {
        super(parent);
        // Persists the last known gear counts so the layout keeps its shape while the counts are
        // temporarily unavailable.
        mPrefs = new Prefs(context, "BZoomItemGearSelectionImageRenderer");

        //region gear selection
        mPaintSel.setStyle(Paint.Style.FILL);
        mPaintSel.setColor(0xff000000);

        mPaintUnsel.setStyle(Paint.Style.STROKE);
        mPaintUnsel.setColor(0xff000000);
        mPaintUnsel.setStrokeWidth(2);
        //endregion
    }

    @Override
    void draw(@NonNull Canvas canvas) {
        final int globalWidth = canvas.getWidth();
        final int globalHeight = canvas.getHeight();

        // The canvas is filled white before drawing; both paints are black, so the gears show as
        // black on white whatever the dark mode.
        canvas.drawColor(0xffffffff);

        // Draw the rear and front gears as 'staircases', each step lower than the one before.
        // The currently selected gear is filled, the others are outlined.

        final int padd = Math.min((int) (globalHeight * 0.08), 7);
        final int width = globalWidth - padd - padd;
        final int height = globalHeight - padd - padd;
        // The gap is 1.8% of the width, clamped to 2..4 and truncated; width 186 gives 3.348,
        // which truncates to 3.
        final int gap = (int) Math.min(Math.max(width * 0.018, 2), 4);

        // These defaults matter only when there are no rear gears, because the front row still
        // uses the rear width and spacing.
        int rearWidth = 20;
        int rearLeftInc = 25;
        int rearTopInc = 10;

        if (gearCountRear > 0) {
            // With width 186, gap 3 and 11 rear gears: rearWidth = (186-30)/11 = 14, rearLeftInc =
            // 17, rearTopInc = (int)(68.8/11) = 6. So gear i gets a left offset of 17*i and a top
            // offset of 6*i, spreading the steps over 80% of the height.
            rearWidth = (width - gap * (gearCountRear - 1)) / gearCountRear;
            rearLeftInc = rearWidth + gap;
            rearTopInc = (int) ((height * 0.80) / gearCountRear);
            for (int i = 0; i < gearCountRear; ++i) {
                mRearGearBounds.set(canvas) //
                        .addPadd(padd) //
                        .addL(rearLeftInc * i) //
                        .setW(rearWidth) //
                        .addT(rearTopInc * i);
                if (i == gearIndexRear) {
                    mRearGearBounds.drawRect(canvas, mPaintSel);
                } else {
                    mRearGearBounds.drawRect(canvas, mPaintUnsel);
                }
            }
        }

        if (gearCountFront > 0) {
            final int frontLeftOffset;
            // When the rear row has at least as many gears as the front, the front rectangles line
            // up under the last rear columns: 11 rear and 2 front give an offset of 17*9 = 153.
            // Otherwise the offset is width minus the front row's total spacing.
            if (gearCountRear >= gearCountFront) {
                frontLeftOffset = rearLeftInc * (gearCountRear - gearCountFront);
            } else {
                frontLeftOffset = width - (rearLeftInc * gearCountFront);
            }

            final int frontHatInc = rearTopInc;
            final int frontWidth = rearWidth;

            for (int i = 0; i < gearCountFront; ++i) {
                mFrontGearBounds.set(canvas) //
                        .addPadd(padd) //
                        .addL(frontLeftOffset + rearLeftInc * i) //
                        .setW(frontWidth) //
                        .setH((int) ((height * 0.30) + frontHatInc * i));

                if (i == gearIndexFront) {
                    mFrontGearBounds.drawRect(canvas, mPaintSel);
                } else {
                    mFrontGearBounds.drawRect(canvas, mPaintUnsel);
                }
            }
        }
    }

    @Override
    void refreshData(@NonNull CruxDefnType cruxDefnType, @NonNull String shortName) {
        // A null result from asKnown is treated as not known: the index falls back to -1 and the
        // count falls back to the saved value.
        final StdValue.Known gearIndexFront_sv = StdApp.getValue(GEAR_INDEX_FRONT).asKnown(false);
        final StdValue.Known gearCountFront_sv = StdApp.getValue(GEAR_COUNT_FRONT).asKnown(false);

        final StdValue.Known gearIndexRear_sv = StdApp.getValue(GEAR_INDEX_REAR).asKnown(false);
        final StdValue.Known gearCountRear_sv = StdApp.getValue(GEAR_COUNT_REAR).asKnown(false);

        if (gearIndexFront_sv != null) {
            gearIndexFront = gearIndexFront_sv.getValue().intValue();
        } else {
            gearIndexFront = -1;
        }
        if (gearCountFront_sv != null) {
            gearCountFront = gearCountFront_sv.getValue().intValue();
            // A count of 1 is stored as 0 both in the field and in Prefs, so a single front gear
            // hides the front row even after the live value disappears.
            if (gearCountFront == 1) {
                // A single front gear is not drawn
                gearCountFront = 0;
            }
            mPrefs.putInt("gearCountFront", gearCountFront);
        } else {
            // Defaults of 2 front and 11 rear are used only until a count has been seen and saved.
            gearCountFront = mPrefs.getInt("gearCountFront", 2);
        }

        if (gearIndexRear_sv != null) {
            gearIndexRear = gearIndexRear_sv.getValue().intValue();
        } else {
            gearIndexRear = -1;
        }
        if (gearCountRear_sv != null) {
            gearCountRear = gearCountRear_sv.getValue().intValue();
            mPrefs.putInt("gearCountRear", gearCountRear);
        } else {
            gearCountRear = mPrefs.getInt("gearCountRear", 11);
        }
    }
}
