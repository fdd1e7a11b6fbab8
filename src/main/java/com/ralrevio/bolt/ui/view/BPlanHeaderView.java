/*
 * Header for a training plan. refreshView copies the plan's name, provider, scheduled start, a
 * left-hand distance or duration and up to two right-hand scores into text paints, and picks white
 * or black text. onDraw then lays them out from top to bottom by moving one shared BBounds cursor.
 * The title is single-line; when its fit reports trimmed text, that text is drawn on a second,
 * ellipsized line. onMeasure repeats the title fit to choose between one and two title lines and
 * adds up the fixed row heights, so the plan's name must be set before measuring for the height to
 * follow it.
 */
package com.ralrevio.bolt.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.ralrevio.bolt.ui.pages.BBounds;
import com.ralrevio.bolt.ui.pages.BTextPaint;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.crux.plan.CruxPlan;
import com.ralrevio.crux.plan.CruxPlanActionType;
import com.ralrevio.crux.plan.CruxPlanProgressType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.support.plan.StdPlanResources;
import com.ralrevio.support.stdworkout.StdFormatter;

import java.util.Locale;

/**
 * Header view showing a plan's name, provider, scheduled start time and summary values.
 */
@SuppressWarnings("NumericCastThatLosesPrecision")
public class BPlanHeaderView extends View {

    public static final boolean DRAW_BOUNDS = false;

    private static int BORDER_PADDING = 10;

    private static int PROVIDER_LINE_HEIGHT = 18;

    private static int TITLE_LINE_HEIGHT = 23;
    private static int TITLE_2ND_LINE_PADDING = 5; // Space between the 2 lines whe need 2 lines

    private static int LINE_PADDING = 8;

    @NonNull
    private final BBounds mBounds = new BBounds();

    /**
     * Fits the title on one line with word splitting and no ellipses, so any trimmed text can
     * carry over to mName2.
     */
    @NonNull
    private final BTextPaint mName = new BTextPaint(3, 7)
            .setSingleLine()
            .setFixedTextSize(TITLE_LINE_HEIGHT)
            .setUseEllipses(false)
            .wordSplit(true);

    /**
     * This is the second title line; its ellipses cut off whatever still does not fit.
     */
    @NonNull
    private final BTextPaint mName2 =
            new BTextPaint(3, 7)
                    .setSingleLine()
                    .setFixedTextSize(TITLE_LINE_HEIGHT)
                    .setUseEllipses(true)
                    .wordSplit(false);

///////////////////////////////////////////////////////////////////////////

    @NonNull
    private final BTextPaint mScheduled = new BTextPaint(4, 5)
            .setUpper(true);

///////////////////////////////////////////////////////////////////////////

    @NonNull
    private final BTextPaint mProvider = new BTextPaint(3, 4)
            .setUpper(true);

///////////////////////////////////////////////////////////////////////////

    @NonNull
    private final BTextPaint mLValTexts = new BTextPaint(4, 4);

///////////////////////////////////////////////////////////////////////////

    @NonNull
    private BTextPaint[] mRValUnits = {
            new BTextPaint(4, 5),
            new BTextPaint(4, 5)
    };

    /**
     * Two right-hand slots, filled in priority order by refreshView; slot 0 is drawn first.
     */
    @NonNull
    private BTextPaint[] mRValTexts = {
            new BTextPaint(3, 5),
            new BTextPaint(3, 5)
    };

    ///////////////////////////////////////////////////////////////////////////

    private boolean mDark;

    public BPlanHeaderView(Context context) {
        super(context);
    }

    public BPlanHeaderView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BPlanHeaderView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    ///////////////////////////////////////////////////////////////////////////

    public void refreshView(@NonNull final CruxPlan plan, boolean dark) {
        mDark = dark;

        final Context context = getContext();

        mName.setText(plan.getNameNonNull().toUpperCase(Locale.getDefault()));

        final TimeInstant scheduledStartTime = plan.getScheduledStartTime();
        if (scheduledStartTime != null) {
            mScheduled.setText(StdPlanResources.getScheduledStartTimeStr(context, scheduledStartTime));
        } else {
            mScheduled.setText("");
        }

        mProvider.setText(StdPlanResources.toString(context, plan.getCruxPlanProviderType()));

        // Every value is cleared first, so a plan that lacks one does not keep the value shown for
        // the previous plan.
        mRValTexts[0].setText("");
        mRValTexts[1].setText("");
        mRValUnits[0].setText("");
        mRValUnits[1].setText("");
        mLValTexts.setText("");

        // -1.0 is the fallback passed for a missing action, and only values of zero or more are
        // shown.
        final double TS = plan.getActionValueNum(CruxPlanActionType.TSCORE, -1.0);
        final double IF = plan.getActionValueNum(CruxPlanActionType.IF, -1.0);
        final double TSS = plan.getActionValueNum(CruxPlanActionType.TSS, -1.0);

        final CruxPlanProgressType progressType = plan.getProgressType();

        final StdFormatter formatter = StdFormatter.get();
        int rightSlot = 0;

        // Slots fill in the order IF, TSS, TS, and TS is shown only if a slot is still free. A
        // plan with IF and TSS shows those two and drops TS; a plan with IF and TS shows IF in
        // slot 0 and TS in slot 1.
        if (IF >= 0) {
            mRValUnits[rightSlot].setText("IF");
            mRValTexts[rightSlot].setText(formatter.fmtIf(IF));
            rightSlot++;
        }

        if (TSS >= 0) {
            mRValUnits[rightSlot].setText("TSS");
            mRValTexts[rightSlot].setText(formatter.fmtTss(TSS));
            rightSlot++;
        }

        if (TS >= 0 && rightSlot < 2) {
            mRValUnits[rightSlot].setText("TS");
            mRValTexts[rightSlot].setText(formatter.fmtTScore(TS));
        }

        switch (progressType) {
            case NONE:
                mLValTexts.setText("");
                break;

            case DISTANCE:
                final double distance_m = plan.getDistanceM(false);
                if (distance_m >= 0) {
                    final String distance = formatter.format(CruxDataType.DISTANCE, distance_m, null, "[v] [U]");
                    mLValTexts.setText(distance);
                }
                break;

            // MIXED plans fall through and show their duration, like DURATION plans.
            case MIXED:
            case DURATION:
                // Long division by 1000L drops the milliseconds before the result becomes a
                // double, so 3,599,999 ms gives 3599 s and takes the mm:ss branch.
                final double duration_s = plan.getDurationMs(true) / 1000L;
                if (duration_s >= 0) {
                    // An hour or more adds the hours field: 5400 s formats as 1:30:00, while 754 s
                    // formats as 12:34.
                    if (duration_s >= 3600) {
                        final TimePeriod duration = TimePeriod.fromSeconds(duration_s);
                        final String hms = duration.format("[H]:[mm]:[ss]");
                        mLValTexts.setText(hms);
                    } else {
                        final TimePeriod duration = TimePeriod.fromSeconds(duration_s);
                        final String ms = duration.format("[mm]:[ss]");
                        mLValTexts.setText(ms);
                    }
                }
                break;

            default:
                break;
        }

        // Dark mode pairs white text with the black fill that onDraw paints; otherwise black text
        // is drawn over the untouched background.
        if (mDark) {
            mName.setWhite();
            mName2.setWhite();
            mScheduled.setWhite();
            mProvider.setWhite();
            mRValTexts[0].setWhite();
            mRValTexts[1].setWhite();
            mRValUnits[0].setWhite();
            mRValUnits[1].setWhite();
            mLValTexts.setWhite();
        } else {
            mName.setBlack();
            mName2.setBlack();
            mScheduled.setBlack();
            mProvider.setBlack();
            mRValTexts[0].setBlack();
            mRValTexts[1].setBlack();
            mRValUnits[0].setBlack();
            mRValUnits[1].setBlack();
            mLValTexts.setBlack();
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    @Override protected void onDraw(@NonNull Canvas canvas) {
        // The cursor is reset to the canvas on every draw because each later step moves it
        // relative to where it already is.
        mBounds.set(canvas);

        if (mDark) {
            mBounds.drawFill(canvas, BBounds.BLACK);
        }

        final int w = canvas.getWidth();

        // Offsets are from the top of the screen

        final int w_title = w - (BORDER_PADDING * 2);

        // The title box sits 10 in from the left and top, spans the canvas width less both borders
        // and is one title line high.
        mBounds.addL(BORDER_PADDING).
                addT(BORDER_PADDING).
                setW(w_title, false).
                setH(TITLE_LINE_HEIGHT);
        mBounds.drawText(canvas, mName);

        ///////////////////////////////////////////////////////////////////////

        final String text = mBounds.getAutoFitTextData().getTrimmedText();
        // Non-null trimmed text from the title fit means the name overflowed, so it is drawn one
        // line lower with the ellipsizing paint.
        if (text != null) {

            mBounds.
                    addT(TITLE_LINE_HEIGHT + TITLE_2ND_LINE_PADDING, false).
                    setW(w_title);
            mName2.setText(text);
            mBounds.drawText(canvas, mName2);
        }

        ///////////////////////////////////////////////////////////////////////

        final int wAbs = 110;

        // The provider row sits one title line plus padding below the current top, which is the
        // second title line when one was drawn. This keeps it in step with the h_title used by
        // onMeasure.
        mBounds.
                addT(TITLE_LINE_HEIGHT + LINE_PADDING, false).
                setH(PROVIDER_LINE_HEIGHT, false).
                setW(wAbs, false);

        mBounds.drawText(canvas, mProvider).drawBoundsIf(canvas, DRAW_BOUNDS);

        ///////////////////

        mBounds.addL(115).setW(105, false);

        // The scheduled time sits in a 105-wide box that starts 115 to the right of the provider
        // box, and only when a start time was set.
        if (!mScheduled.isEmpty()) {
            mBounds.drawText(canvas, mScheduled).drawBoundsIf(canvas, DRAW_BOUNDS);
        }

        // Moves back to the provider column and down one provider row plus padding, to the value
        // row.
        mBounds.addL(-115).addT(PROVIDER_LINE_HEIGHT + LINE_PADDING, false). // LHS
                setW(80, false).
                setH(TITLE_LINE_HEIGHT);
        if (!mLValTexts.isEmpty()) {
            mBounds.drawText(canvas, mLValTexts).drawBoundsIf(canvas, DRAW_BOUNDS);
        }

        // Right-hand values start from the full title width. After each value or unit the width
        // shrinks by the measured text width plus a gap (4 between a value and its unit, 8 between
        // pairs), and the next piece is drawn within what remains.
        mBounds.setW(w_title);

        // A slot is drawn only when both its unit and its value are non-empty.
        if (!mRValUnits[0].isEmpty() && !mRValTexts[0].isEmpty()) {
            mBounds.drawText(canvas, mRValTexts[0]).drawBoundsIf(canvas, DRAW_BOUNDS);
            mBounds.addW(-mBounds.tw() - 4).setH(18, true);
            mBounds.drawText(canvas, mRValUnits[0]).drawBoundsIf(canvas, DRAW_BOUNDS);
            mBounds.addW(-mBounds.tw() - 8).setH(TITLE_LINE_HEIGHT, true);
        }

        if (!mRValUnits[1].isEmpty() && !mRValTexts[1].isEmpty()) {
            mBounds.drawText(canvas, mRValTexts[1]).drawBoundsIf(canvas, DRAW_BOUNDS);
            mBounds.addW(-mBounds.tw() - 4).setH(18, true);
            mBounds.drawText(canvas, mRValUnits[1]).drawBoundsIf(canvas, DRAW_BOUNDS);
            mBounds.addW(-mBounds.tw());
        }

        ///////////////////////////////////////////////////////////////////////
        ///////////////////////////////////////////////////////////////////////
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int w_title = MeasureSpec.getSize(widthMeasureSpec);

        // The name is fitted into a fixed 220-wide box here, not the measured width, to decide
        // whether a second title line is needed.
        mBounds.set(0, 0, 220, TITLE_LINE_HEIGHT);
        int h_title;
        if (mName.getText() != null) {
            mBounds.fitTextSL(mName, mName.getText());
            final String text = mBounds.getAutoFitTextData().getTrimmedText();
            if (text != null) {
                h_title = TITLE_LINE_HEIGHT * 2 + TITLE_2ND_LINE_PADDING;
            } else {
                h_title = TITLE_LINE_HEIGHT;
            }
        } else {
            h_title = TITLE_LINE_HEIGHT;
        }

        final int TOP_BORDER = BORDER_PADDING;
        final int TITLE_PROVIDER_PADDING = LINE_PADDING;
        final int PROVIDER_LINE_PADDING = LINE_PADDING;
        final int BOT_BORDER = BORDER_PADDING;

        // With one title line this gives 10+23+8+18+8+23+10 = 100; with two, h_title is 51 and the
        // height is 128.
        final int h_view = TOP_BORDER + h_title +
                TITLE_PROVIDER_PADDING + PROVIDER_LINE_HEIGHT +
                PROVIDER_LINE_PADDING + TITLE_LINE_HEIGHT + BOT_BORDER;

        // The width is the spec size, whatever the measure mode.
        setMeasuredDimension(w_title, h_view);
    }
}
