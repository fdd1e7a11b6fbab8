/*
 * Fills the heart-rate section of a workout's details: the average bpm, the calories, five zone
 * percentages and a description of one highlighted zone. refreshView reads everything from a
 * StdPeriodDao. It hides the section and returns false when there is no maximum heart rate.
 * Otherwise it loads the user's zone definitions, stores the five time-in-zone totals in
 * timeInZone, picks the zone with the most time and passes it to updateHRDescription. Tapping a
 * zone image calls updateHRDescription again with that image's zone, reusing hrZones and
 * timeInZone from the last refreshView, so the taps rely on an earlier successful refresh.
 */
package com.ralrevio.support.history.v1;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrevio.common.avg.ZoneTracker;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.support.R;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.stdworkout.StdPeriodDao;

import java.util.Locale;

public class StdWorkoutDetailsHeartrateView extends LinearLayout {

    /**
     * Separator placed between the bpm range, the time and the percentage in the detail line.
     */
    private static final String bullet = "|";


    private LinearLayout layout_2;

    private TextView txtHRAverage;
    private TextView txtCalories;
    private TextView txtHRZoneDescription;
    private TextView txtHRZoneDetail;
    private ImageView imgZone1;
    private ImageView imgZone2;
    private ImageView imgZone3;
    private ImageView imgZone4;
    private ImageView imgZone5;
    private TextView txtZone1;
    private TextView txtZone2;
    private TextView txtZone3;
    private TextView txtZone4;
    private TextView txtZone5;

    /**
     * Loaded from the config on each successful refreshView and indexed by zone, 0 to 4.
     */
    private ZoneTracker.ZoneDef[] hrZones;

    /**
     * Time per zone in milliseconds, as timeInZoneString reads it. Index 0 is the lowest zone; the
     * array is overwritten on each refresh.
     */
    private double[] timeInZone = new double[5];

    public StdWorkoutDetailsHeartrateView(Context context) {
        super(context);
        init();
    }

    public StdWorkoutDetailsHeartrateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StdWorkoutDetailsHeartrateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.std_workout_details_v1_heartrate_view, this);

        layout_2 = (LinearLayout) findViewById(R.id.swdhv_layout);

        txtHRAverage = (TextView) findViewById(R.id.swdhv_heartrate);
        txtCalories = (TextView) findViewById(R.id.swdhv_calories);
        txtHRZoneDescription = (TextView) findViewById(R.id.swdhv_details_line1);
        txtHRZoneDetail = (TextView) findViewById(R.id.swdhv_details_line2);
        imgZone1 = (ImageView) findViewById(R.id.swdhv_zone_image1);
        imgZone2 = (ImageView) findViewById(R.id.swdhv_zone_image2);
        imgZone3 = (ImageView) findViewById(R.id.swdhv_zone_image3);
        imgZone4 = (ImageView) findViewById(R.id.swdhv_zone_image4);
        imgZone5 = (ImageView) findViewById(R.id.swdhv_zone_image5);
        txtZone1 = (TextView) findViewById(R.id.swdhv_zone_text1);
        txtZone2 = (TextView) findViewById(R.id.swdhv_zone_text2);
        txtZone3 = (TextView) findViewById(R.id.swdhv_zone_text3);
        txtZone4 = (TextView) findViewById(R.id.swdhv_zone_text4);
        txtZone5 = (TextView) findViewById(R.id.swdhv_zone_text5);

        imgZone1.setOnClickListener(new ButtonOnClickListener());
        imgZone2.setOnClickListener(new ButtonOnClickListener());
        imgZone3.setOnClickListener(new ButtonOnClickListener());
        imgZone4.setOnClickListener(new ButtonOnClickListener());
        imgZone5.setOnClickListener(new ButtonOnClickListener());

    }

    /**
     * Returns true once the section is shown and filled. A missing maximum heart rate is the only
     * case that hides it.
     */
    public boolean refreshView(@NonNull StdPeriodDao stdPeriod) {
        Double maxHr = stdPeriod.getValue(CruxDataType.HEARTRATE, CruxAvgType.MAX);

        if (maxHr == null) {
            layout_2.setVisibility(View.GONE);
            return false;
        }

        layout_2.setVisibility(View.VISIBLE);

        hrZones = cfg().getUserHrZoneDefs();

        {
            // The stored heart rate is multiplied by 60 to give beats per minute, so 2.5 becomes
            // 150 bpm. A missing average defaults to 0 and is shown as "NA".
            double avgHrBpm = stdPeriod.getValue(CruxDataType.HEARTRATE, CruxAvgType.AVG, 0d) * 60d;
            // "%.0f" rounds to a whole number and uses the default locale, because no Locale is
            // passed.
            String avgHrBpmStr = String.format("%.0f", avgHrBpm);

            if (avgHrBpm <= 0) {
                avgHrBpmStr = "NA";
            }
            txtHRAverage.setText(avgHrBpmStr);
        }

        {
            // Uses the accumulated total. A missing value or a value of zero or less is shown as
            // "NA" instead of "0 CAL".
            double totalCal = stdPeriod.getValue(CruxDataType.CALORIES, CruxAvgType.ACCUM, 0d);

            String totalCalStr = String.format("%.0f CAL", totalCal);

            if (totalCal <= 0) {
                totalCalStr = "NA";
            }
            txtCalories.setText(totalCalStr);
        }

        timeInZone[0] = stdPeriod.getValue(CruxDataType.TIZ_HR1, CruxAvgType.ACCUM, 0d);
        timeInZone[1] = stdPeriod.getValue(CruxDataType.TIZ_HR2, CruxAvgType.ACCUM, 0d);
        timeInZone[2] = stdPeriod.getValue(CruxDataType.TIZ_HR3, CruxAvgType.ACCUM, 0d);
        timeInZone[3] = stdPeriod.getValue(CruxDataType.TIZ_HR4, CruxAvgType.ACCUM, 0d);
        timeInZone[4] = stdPeriod.getValue(CruxDataType.TIZ_HR5, CruxAvgType.ACCUM, 0d);

        // Finds the zone with the most time. Because the comparison is "<=", ties go to the higher
        // zone: {10, 30, 30, 5, 0} picks zone 2, and all zeros pick zone 4.
        int maxZone = 0;
        double maxTime = timeInZone[0];

        if (maxTime <= timeInZone[1]) {
            maxTime = timeInZone[1];
            maxZone = 1;
        }

        if (maxTime <= timeInZone[2]) {
            maxTime = timeInZone[2];
            maxZone = 2;
        }

        if (maxTime <= timeInZone[3]) {
            maxTime = timeInZone[3];
            maxZone = 3;
        }

        if (maxTime <= timeInZone[4]) {
            maxTime = timeInZone[4];
            maxZone = 4;
        }

        updateHRDescription(maxZone);

        return true;
    }

    //	***********************************
    //	*				Helpers				*
    //	***********************************

    @NonNull
    private StdCfgManager cfg() {
        return StdCfgManager.get();
    }

    /**
     * Clears every image selection, writes the five percentages, builds the detail line for the
     * given zone, then lets the switch set the heading, the selected image and the background
     * colour.
     */
    private void updateHRDescription(int zone) {
        imgZone1.setSelected(false);
        imgZone2.setSelected(false);
        imgZone3.setSelected(false);
        imgZone4.setSelected(false);
        imgZone5.setSelected(false);

        // When the total is zero, the percentages keep their default of 0 and every label shows
        // "0%".
        double samples = timeInZone[0] + timeInZone[1] + timeInZone[2] + timeInZone[3] + timeInZone[4];

        double[] percentTimeInZone = new double[5];
        if (samples > 0) {

            percentTimeInZone[0] = 100d * timeInZone[0] / samples;
            percentTimeInZone[1] = 100d * timeInZone[1] / samples;
            percentTimeInZone[2] = 100d * timeInZone[2] / samples;
            percentTimeInZone[3] = 100d * timeInZone[3] / samples;

            // The top zone gets the remainder, so the five unrounded values add up to exactly 100.
            // After rounding, the shown labels can still add to 99 or 101.
            percentTimeInZone[4] = 100d - (percentTimeInZone[0] + percentTimeInZone[1] + percentTimeInZone[2] + percentTimeInZone[3]);
        }

        txtZone1.setText(String.format("%.0f", percentTimeInZone[0]) + "%");
        txtZone2.setText(String.format("%.0f", percentTimeInZone[1]) + "%");
        txtZone3.setText(String.format("%.0f", percentTimeInZone[2]) + "%");
        txtZone4.setText(String.format("%.0f", percentTimeInZone[3]) + "%");
        txtZone5.setText(String.format("%.0f", percentTimeInZone[4]) + "%");
        // zone indexes hrZones directly, so it must be between 0 and 4 and within the array the
        // config returned.
        ZoneTracker.ZoneDef zoneDef = hrZones[zone];

        int floor_bpm = (int)zoneDef.getFloor() ;
        int ceil_bpm = (int)zoneDef.getCeil();

        // The lowest zone's floor is replaced by the user's resting heart rate, and the highest
        // zone's ceiling by the user's maximum heart rate.
        if(zone == 0){
            floor_bpm = cfg().getUserHrResting();
        }
        else if(zone == 4){
            ceil_bpm = cfg().getUserHrMax();
        }

        // For example, a floor of 130, a ceiling of 150, 754000 ms and 40% give "130 - 150 bpm |
        // 12:34 | 40%". A newline and the zone's benefit text follow.
        String detailString = String.format(Locale.US, "%d - %d bpm " + bullet + " ", floor_bpm, ceil_bpm) + timeInZoneString(timeInZone[zone]) + " " + bullet + " ";
        detailString += String.format("%.0f", percentTimeInZone[zone]) + "%";
        detailString += "\n";


        Context context = this.getContext();

        // A zone outside 0 to 4 matches no case, so the heading, the image selection and the
        // background stay unchanged, while the detail text is still set below.
        switch (zone) {
            case 0:
                txtHRZoneDescription.setText(R.string.very_easy);
                detailString += getResources().getString(R.string.recovery_and_improves_plain);
                imgZone1.setSelected(true);
                layout_2.setBackgroundColor(ContextCompat.getColor(context,R.color.workout_detail_zone_1));
                break;
            case 1:
                txtHRZoneDescription.setText(getResources().getString(R.string.easy_just_cruising));
                detailString += getResources().getString(R.string.develops_endurance);
                imgZone2.setSelected(true);
                layout_2.setBackgroundColor(ContextCompat.getColor(context,R.color.workout_detail_zone_2));
                break;
            case 2:
                txtHRZoneDescription.setText(R.string.moderate_steadily_spinning);
                detailString += getResources().getString(R.string.improves_cardio);
                imgZone3.setSelected(true);
                layout_2.setBackgroundColor(ContextCompat.getColor(context,R.color.workout_detail_zone_3));
                break;
            case 3:
                txtHRZoneDescription.setText(R.string.hard_rapidly_riding);
                detailString += getResources().getString(R.string.increases_performance_capacity);
                imgZone4.setSelected(true);
                layout_2.setBackgroundColor(ContextCompat.getColor(context,R.color.workout_detail_zone_4));
                break;
            case 4:
                txtHRZoneDescription.setText(R.string.max_effort_seriously_sprinting);
                detailString += getResources().getString(R.string.develops_speed);
                imgZone5.setSelected(true);
                layout_2.setBackgroundColor(ContextCompat.getColor(context,R.color.workout_detail_zone_5));
                break;
        }
        txtHRZoneDetail.setText(detailString);
    }

    /**
     * Truncates to whole seconds. For example, 3723500 ms gives 3723 s: 1 hour, then 123 s left,
     * which is 2 minutes and 3 seconds, so "1:02:03". Under an hour, 754000 ms gives "12:34".
     */
    private String timeInZoneString(double ms) {

        long totalSeconds = (long)(ms / 1000);

        int hours = (int)(totalSeconds / 3600);

        int mins = (int)(totalSeconds % 3600 / 60);
        int secs = (int)(totalSeconds - hours * 3600 - mins * 60);


        if (hours <= 0 ) {
            return String.format(Locale.US, "%d:%02d", mins, secs);
        } else {
            return String.format(Locale.US, "%d:%02d:%02d", hours, mins, secs);
        }
    }

    /**
     * Expects each zone image's tag to hold a zone index as text, such as "2". A null tag throws
     * from toString, and a non-numeric tag throws NumberFormatException from Integer.parseInt.
     */
    private class ButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            int zone = Integer.parseInt(v.getTag().toString());
            updateHRDescription(zone);

        }
    }
}
