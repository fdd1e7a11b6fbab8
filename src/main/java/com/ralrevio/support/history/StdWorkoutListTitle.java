/*
 * A card view showing one summary row for a group of workouts: a title, a workout count, a total
 * duration and a total distance, in either a compact or a big layout. Every constructor passes
 * through to init, which inflates the layout, looks up the text views and blanks them. setValues
 * then fills one set of views and empties the other, so the mode shown never carries numbers left
 * over from the other mode.
 */
package com.ralrevio.support.history;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.support.R;
import com.ralrevio.support.stdworkout.StdFormatter;
import com.ralrevio.support.view.StdCardView;
import com.ralrevio.support.view.ViewHelper;

public class StdWorkoutListTitle extends StdCardView {

    private TextView mWeekName;
    private TextView mWorkoutCountSmall;
    private TextView mDurationSmall;
    private TextView mDistanceSmall;

    /**
     * Shown only in big mode; the small views stay in place and are emptied instead.
     */
    private View mBigLayout;
    private TextView mWorkoutCountBig;
    private TextView mDurationBig;
    private TextView mDistanceBig;
    private TextView mDistanceUnitBig;

    public StdWorkoutListTitle(
            @NonNull Context context) {
        super(context);
        init(context, null, 0);
    }

    public StdWorkoutListTitle(
            @NonNull Context context,
            @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public StdWorkoutListTitle(
            @NonNull Context context,
            @Nullable AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * weekName is handed to ViewHelper.setText unchanged. durationMs and distanceM go to
     * StdFormatter with the DURATION_TOTAL and DISTANCE types.
     */
    public void setValues(boolean isBig, @NonNull Object weekName, int nWorkouts, long durationMs, long distanceM) {
        mBigLayout.setVisibility(isBig ? View.VISIBLE : View.GONE);

        ViewHelper.setText(mWeekName, weekName);

        final StdFormatter stdFormatter = StdFormatter.get();
        // Formatted once before the branch because both modes show the same value-only "[v]" text
        // for the duration.
        final String duration = stdFormatter.format(CruxDataType.DURATION_TOTAL, durationMs, null, "[v]");

        // Big mode splits the distance into a value ("[v]") and a unit ("[U]") for two separate
        // views. Small mode joins them into one "[v] [U]" string.
        if (isBig) {
            // The other mode's views are emptied so that a title switched between modes keeps no
            // text from an earlier call.
            ViewHelper.setText(mWorkoutCountSmall, "");
            ViewHelper.setText(mDurationSmall, "");
            ViewHelper.setText(mDistanceSmall, "");

            // String concatenation turns the count into decimal text, so 3 becomes "3".
            ViewHelper.setText(mWorkoutCountBig, "" + nWorkouts);
            ViewHelper.setText(mDurationBig, duration);
            ViewHelper.setText(mDistanceBig, stdFormatter.format(CruxDataType.DISTANCE, distanceM, null, "[v]"));
            ViewHelper.setText(mDistanceUnitBig, stdFormatter.format(CruxDataType.DISTANCE, distanceM, null, "[U]"));

        } else {
            final String distance = stdFormatter.format(CruxDataType.DISTANCE, distanceM, null, "[v] [U]");

            ViewHelper.setText(mWorkoutCountSmall, "" + nWorkouts);
            ViewHelper.setText(mDurationSmall, duration);
            ViewHelper.setText(mDistanceSmall, distance);

            ViewHelper.setText(mWorkoutCountBig, "");
            ViewHelper.setText(mDurationBig, "");
            ViewHelper.setText(mDistanceBig, "");
            ViewHelper.setText(mDistanceUnitBig, "");
        }

    }

    /**
     * Inflating with attachToRoot true places the layout's children inside this card, which lets
     * the findViewById calls below find them. Every field stays null until this runs, so setValues
     * depends on it.
     */
    private void init(
            @NonNull Context context,
            @Nullable AttributeSet attrs,
            int defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.std_workout_list_title, this, true);
        mWeekName = (TextView) findViewById(R.id.swlt_week_name);
        mWorkoutCountSmall = (TextView) findViewById(R.id.swlt_workout_count_small);
        mDurationSmall = (TextView) findViewById(R.id.swlt_duration_small);
        mDistanceSmall = (TextView) findViewById(R.id.swlt_distance_small);

        mBigLayout = findViewById(R.id.swlt1_layout_big);

        mWorkoutCountBig = (TextView) findViewById(R.id.swlt_workout_count_big);
        mDurationBig = (TextView) findViewById(R.id.swlt_duration_big);
        mDistanceBig = (TextView) findViewById(R.id.swlt_distance_big);
        mDistanceUnitBig = (TextView) findViewById(R.id.swlt_distance_units_big);

        // Starts every text view blank, so a title drawn before setValues shows no text from the
        // layout itself.
        ViewHelper.setText(mWeekName, "");
        ViewHelper.setText(mWorkoutCountSmall, "");
        ViewHelper.setText(mDurationSmall, "");
        ViewHelper.setText(mDistanceSmall, "");
        ViewHelper.setText(mWorkoutCountBig, "");
        ViewHelper.setText(mDurationBig, "");
        ViewHelper.setText(mDistanceBig, "");
        ViewHelper.setText(mDistanceUnitBig, "");
    }
}
