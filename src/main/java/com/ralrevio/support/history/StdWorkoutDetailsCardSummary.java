/*
 * Fills a summary card's inflated content view from the workout held by the base card, choosing
 * rows, labels and values by card type. populateView reads the workout, sets the title, looks up
 * the shared line and item views, then one switch case writes labels, formatted values and row
 * visibility for SUMMARY, SUMMARY_POWER, SUMMARY_TIME or BURN_BURST. A click listener stored
 * through setOnClickListener is attached to the content view at the end of populateView, so it
 * must be set before populateView runs to take effect. A missing workout stops population after a
 * log entry.
 */
package com.ralrevio.support.history;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.support.R;
import com.ralrevio.support.stdworkout.StdFormatter;
import com.ralrevio.support.stdworkout.StdPeriod;
import com.ralrevio.support.stdworkout.StdPeriodDao;
import com.ralrevio.support.view.StdListViewTitle;

public class StdWorkoutDetailsCardSummary extends StdWorkoutDetailsCard {

    @NonNull
    private static final Logger L = new Logger("StdWorkoutDetailsCardSummary");

    /**
     * Stays null until setOnClickListener is called; it is read only inside populateView.
     */
    @Nullable
    private View.OnClickListener onClickListener;

    public StdWorkoutDetailsCardSummary(@NonNull Parent parent, @NonNull StdWorkoutDetailsCardType cardType) {
        super(parent, cardType);
    }

    @Override
    public void populateView(@NonNull View contentView) {
        // Without a workout the view is left untouched: no title, values or listener are set.
        StdPeriod workout = getWorkout();
        if (workout == null) {
            L.e("populateView no workout");
            return;
        }

        // The card type drives both the title and which switch case fills the rows.
        StdWorkoutDetailsCardType cardType = getCardType();

        ((StdListViewTitle) contentView.findViewById(R.id.swdcsum_title)).setCardType(cardType);

        // Every lookup assumes the inflated layout holds these ids with these view types; a
        // missing id gives null and fails when the view is first used below.
        TextView swdcsum_line1 = (TextView) contentView.findViewById(R.id.swdcsum_line1);
        TextView swdcsum_line2 = (TextView) contentView.findViewById(R.id.swdcsum_line2);

        TextView swdcsum_item0_line1 = (TextView) contentView.findViewById(R.id.swdcsum_item0_line1);
        TextView swdcsum_item0_line2 = (TextView) contentView.findViewById(R.id.swdcsum_item0_line2);

        TextView swdcsum_item1_line1 = (TextView) contentView.findViewById(R.id.swdcsum_item1_line1);
        TextView swdcsum_item1_line2 = (TextView) contentView.findViewById(R.id.swdcsum_item1_line2);

        TextView swdcsum_item2_line1 = (TextView) contentView.findViewById(R.id.swdcsum_item2_line1);
        TextView swdcsum_item2_line2 = (TextView) contentView.findViewById(R.id.swdcsum_item2_line2);

        TextView swdcsum_item3_line1 = (TextView) contentView.findViewById(R.id.swdcsum_item3_line1);
        TextView swdcsum_item3_line2 = (TextView) contentView.findViewById(R.id.swdcsum_item3_line2);
        
        TextView swdcsum_item4_line1 = (TextView) contentView.findViewById(R.id.swdcsum_item4_line1);
        TextView swdcsum_item4_line2 = (TextView) contentView.findViewById(R.id.swdcsum_item4_line2);

        // Each item layout wraps a label and value pair, so its visibility hides the whole row.
        View swdcsum_item0_layout = contentView.findViewById(R.id.swdcsum_item0_layout);
        View swdcsum_item1_layout = contentView.findViewById(R.id.swdcsum_item1_layout);
        View swdcsum_item2_layout = contentView.findViewById(R.id.swdcsum_item2_layout);
        View swdcsum_item3_layout = contentView.findViewById(R.id.swdcsum_item3_layout);
        View swdcsum_item4_layout = contentView.findViewById(R.id.swdcsum_item4_layout);

        StdFormatter formatter = StdFormatter.get();

        // Reused for each metric in turn; each read is formatted immediately, before the next read
        // overwrites it.
        double value;
        
        // Each case sets visibility only for the views it mentions. Any view it does not touch
        // keeps the state left by the layout or by an earlier call on the same content view.
        switch (cardType) {
            case SUMMARY:

                // The name comes from a separate query by workout id. If that query returns null,
                // line1 is left as it was, and an empty name hides line1.
                StdPeriodDao queried = StdPeriodDao.queryWorkout(workout.getStdWorkoutId());
                if (queried != null) {

                    String name = queried.getName();
                    if (!TextUtils.isEmpty(name)) {
                        swdcsum_line1.setText(name);
                        swdcsum_line1.setVisibility(View.VISIBLE);
                    } else {
                        swdcsum_line1.setVisibility(View.GONE);
                    }
                }

                swdcsum_line2.setVisibility(View.VISIBLE);
                swdcsum_item3_layout.setVisibility(View.VISIBLE);

                // The distance and speed rows are labelled with unit strings from the formatter;
                // time and climb use fixed string resources.
                swdcsum_item0_line2.setText(formatter.getUnitsStr(CruxDataType.DISTANCE, true));
                swdcsum_item1_line2.setText(R.string.time);
                swdcsum_item2_line2.setText(formatter.getUnitsStr(CruxDataType.SPEED, true));
                swdcsum_item3_line2.setText(R.string.climb);
                swdcsum_item4_layout.setVisibility(View.GONE);
                
                // The second line shows the workout start time, converted from milliseconds to a
                // TimeInstant.
                swdcsum_line2.setText(formatter.fmtStartTime(TimeInstant.fromMs(workout.getStartTimeMs())));

                value = workout.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM, 0);
                swdcsum_item0_line1.setText(formatter.format(CruxDataType.DISTANCE, value, null, "[v]"));

                value = workout.getValue(CruxDataType.DURATION_ACTIVE, CruxAvgType.ACCUM, 0);
                // The active duration is cast to long for fmtDuration, which drops any fraction.
                swdcsum_item1_line1.setText(formatter.fmtDuration((long) value));

                // Speed is read as distance accumulated over time and then formatted with SPEED
                // units.
                value = workout.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM_OVER_TIME, 0);
                swdcsum_item2_line1.setText(formatter.format(CruxDataType.SPEED, value, null, "[v]"));

                value = workout.getValue(CruxDataType.ASCENT, CruxAvgType.ACCUM, 0);
                swdcsum_item3_line1.setText(formatter.format(CruxDataType.ASCENT, value, null, "[v]"));

                break;
                
            // Each power row is shown only when its value is above 0. For example, TSS 0 with NP
            // 210 hides row 0 and shows row 2. Four of the values are read as LAST, and work is
            // read as ACCUM.
            case SUMMARY_POWER:
                swdcsum_line2.setVisibility(View.GONE);
                swdcsum_item3_layout.setVisibility(View.VISIBLE);

                swdcsum_item0_line2.setText(R.string.pwr_tss);
                swdcsum_item1_line2.setText(R.string.pwr_if);
                swdcsum_item2_line2.setText(R.string.pwr_np);
                swdcsum_item3_line2.setText(R.string.pwr_vi);
                swdcsum_item4_line2.setText(R.string.pwr_kj);

                value = workout.getValue(CruxDataType.POWER_BIKE_TSS, CruxAvgType.LAST, 0);
                swdcsum_item0_line1.setText(formatter.format(CruxDataType.POWER_BIKE_TSS, value, null, "[v]"));
                swdcsum_item0_layout.setVisibility(value > 0 ? View.VISIBLE : View.GONE);

                value = workout.getValue(CruxDataType.POWER_BIKE_IF, CruxAvgType.LAST, 0);
                swdcsum_item1_line1.setText(formatter.format(CruxDataType.POWER_BIKE_IF, value, null, "[v]"));
                swdcsum_item1_layout.setVisibility(value > 0 ? View.VISIBLE : View.GONE);

                value = workout.getValue(CruxDataType.POWER_BIKE_NP, CruxAvgType.LAST, 0);
                swdcsum_item2_line1.setText(formatter.format(CruxDataType.POWER_BIKE_NP, value, null, "[v]"));
                swdcsum_item2_layout.setVisibility(value > 0 ? View.VISIBLE : View.GONE);

                value = workout.getValue(CruxDataType.POWER_BIKE_VI, CruxAvgType.LAST, 0);
                swdcsum_item3_line1.setText(formatter.format(CruxDataType.POWER_BIKE_VI, value, null, "[v]"));
                swdcsum_item3_layout.setVisibility(value > 0 ? View.VISIBLE : View.GONE);

                value = workout.getValue(CruxDataType.WORK_BIKE, CruxAvgType.ACCUM, 0);
                swdcsum_item4_line1.setText(formatter.format(CruxDataType.WORK_BIKE, value, null, "[v]"));
                swdcsum_item4_layout.setVisibility(value > 0 ? View.VISIBLE : View.GONE);

                break;

            // Only three rows are used; the fourth row's label is cleared, and the fourth and
            // fifth rows are hidden.
            case SUMMARY_TIME:
                swdcsum_line1.setVisibility(View.GONE);
                swdcsum_line2.setVisibility(View.GONE);

                swdcsum_item3_layout.setVisibility(View.GONE);
                swdcsum_item4_layout.setVisibility(View.GONE);

                swdcsum_item0_line2.setText(R.string.TOTAL);
                swdcsum_item1_line2.setText(R.string.MOVING);
                swdcsum_item2_line2.setText(R.string.PAUSED);
                swdcsum_item3_line2.setText(null);

                value = workout.getValue(CruxDataType.DURATION_TOTAL, CruxAvgType.ACCUM, 0);
                swdcsum_item0_line1.setText(formatter.format(CruxDataType.DURATION_TOTAL, value, null, "[v]"));

                value = workout.getValue(CruxDataType.DURATION_ACTIVE, CruxAvgType.ACCUM, 0);
                // Moving and paused times are formatted as DURATION_TOTAL, so all three rows share
                // one duration format.
                swdcsum_item1_line1.setText(formatter.format(CruxDataType.DURATION_TOTAL, value, null, "[v]"));

                value = workout.getValue(CruxDataType.DURATION_PAUSED, CruxAvgType.ACCUM, 0);
                swdcsum_item2_line1.setText(formatter.format(CruxDataType.DURATION_TOTAL, value, null, "[v]"));

                break;
            
            // Shows the accumulated time in the two heart-rate zones, formatted as durations, in
            // rows 0 and 1; the other rows and both lines are hidden.
            case BURN_BURST:
                swdcsum_line1.setVisibility(View.GONE);
                swdcsum_line2.setVisibility(View.GONE);

                swdcsum_item2_layout.setVisibility(View.GONE);
                swdcsum_item3_layout.setVisibility(View.GONE);
                swdcsum_item4_layout.setVisibility(View.GONE);

                swdcsum_item0_line2.setText(R.string.bb_zone_BURN);
                swdcsum_item1_line2.setText(R.string.bb_zone_BURST);

                value = workout.getValue(CruxDataType.TIZ_HR_BURN, CruxAvgType.ACCUM, 0);
                swdcsum_item0_line1.setText(formatter.format(CruxDataType.DURATION_TOTAL, value, null, "[v]"));

                value = workout.getValue(CruxDataType.TIZ_HR_BURST, CruxAvgType.ACCUM, 0);
                swdcsum_item1_line1.setText(formatter.format(CruxDataType.DURATION_TOTAL, value, null, "[v]"));
                
                break;

            // Any other card type changes nothing beyond the title.
            default:
                break;
        }

        // With no stored listener, whatever listener the content view already has is kept.
        if (onClickListener != null) {
            contentView.setOnClickListener(onClickListener);
        }
    }

    /**
     * Takes effect on the next populateView call; passing null stops later attachment but does not
     * remove a listener already set on a view.
     */
    public void setOnClickListener(View.OnClickListener listener) {
        onClickListener = listener;
    }
}
