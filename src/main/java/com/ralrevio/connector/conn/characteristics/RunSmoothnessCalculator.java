package com.ralrevio.connector.conn.characteristics;

import android.graphics.Color;

import com.ralrevio.common.log.Logger;

public abstract class RunSmoothnessCalculator {
	
	private final static String TAG = "RunningSmoothnessCalculator";
	
    private static final Logger L = new Logger(TAG);

    private static final double MOTION_ANALYSER_EXPECTED_JERKCOST_INTERCEPT = 24.4;
    private static final double MOTION_ANALYSER_EXPECTED_JERKCOST_SLOPE = 7.5;
    private static final int MOTION_ANALYSER_MAX_NORMALIZED_JERKCOST = 20;
    private static final int MOTION_ANALYSER_MIN_NORMALIZED_JERKCOST = -MOTION_ANALYSER_MAX_NORMALIZED_JERKCOST;
    private static final int MOTION_ANALYSER_MAX_SMOOTHNESS_NUMBER = 150;
    private static final int MOTION_ANALYSER_MIN_SMOOTHNESS_NUMBER = 50;
    private static final int MOTION_ANALYSER_MAX_SMOOTHNESS_COLOUR = 120;
    private static final int MOTION_ANALYSER_MIN_SMOOTHNESS_COLOUR = 60;

    /**
     * 20 - (-20) = 40, the width of the normalized jerk scale.
     */
    private static final double jerkMagnitudeNormalizedRange = MOTION_ANALYSER_MAX_NORMALIZED_JERKCOST - MOTION_ANALYSER_MIN_NORMALIZED_JERKCOST;
    
    private static final double MIN_RUNNING_SPEED_MPS = 1.5;
    
    private static final double MAX_RUNNING_SPEED_MPS = 9.0;
    
    /**
     * Runner's speed needs to be between MIN_RUNNING_SPEED_MPS and MAX_RUNNING_SPEED_MPS to get a smoothness value
     * 
     * @param meanJerkX x axis jerk value
     * @param meanJerkY y axis jerk value
     * @param meanJerkZ z axis jerk value
     * @param speedMS measured speed in meters per second
     * @return Run smoothness on a scale from MOTION_ANALYSER_MIN_SMOOTHNESS_NUMBER to MOTION_ANALYSER_MAX_SMOOTHNESS_NUMBER 
     * or -1 if speed was not in range MIN_RUNNING_SPEED_MPS and MAX_RUNNING_SPEED_MPS
     */
    static double calculateSmoothness(double meanJerkX, double meanJerkY, double meanJerkZ, double speedMS) {
        
    	// Both speed bounds are inclusive: 1.5 and 9.0 m/s still produce a score. Anything else
    	// returns -1.
    	L.i("calculateSmoothness x=",meanJerkX,"y=",meanJerkY,"z=",meanJerkZ,"spd=",speedMS);
    	
    	//
    	// Only calculate smoothness data when the runner is in his goldilocks zone
    	//
    	if (speedMS < MIN_RUNNING_SPEED_MPS || speedMS > MAX_RUNNING_SPEED_MPS) {
    		L.w("calculateSmoothness invalid speed", speedMS, "expect", MIN_RUNNING_SPEED_MPS, "to", MAX_RUNNING_SPEED_MPS);
			return -1;
    	}
        
        //
        // Compute the jerk magnitude for this data period and map against acceptable ranges
        //
        
        double rawJerkMagnitude = computeVectorMag(meanJerkX, meanJerkY, meanJerkZ);
        // The expected jerk grows with speed: at 3 m/s it is 3 * 7.5 + 24.4 = 46.9.
        double expectedMinimumJerk = (speedMS * MOTION_ANALYSER_EXPECTED_JERKCOST_SLOPE) + MOTION_ANALYSER_EXPECTED_JERKCOST_INTERCEPT;
        // Subtracting -20 shifts the value so that jerk equal to the expected value maps to 20,
        // the middle of the 0..40 scale.
        double jerkMagnitudeNormalized = (rawJerkMagnitude - expectedMinimumJerk) - MOTION_ANALYSER_MIN_NORMALIZED_JERKCOST;

        // More jerk gives less smoothness. At normalized 20 the fraction is 0.5 and the result is
        // 100. Jerk 20 or more above expected clamps to 50; 20 or more below clamps to 150.
        double smoothnessFraction = (1 - (jerkMagnitudeNormalized / jerkMagnitudeNormalizedRange));
        if (smoothnessFraction < 0) smoothnessFraction = 0;
        if (smoothnessFraction > 1) smoothnessFraction = 1;

        double range = MOTION_ANALYSER_MAX_SMOOTHNESS_NUMBER - MOTION_ANALYSER_MIN_SMOOTHNESS_NUMBER;
        double result = (range * smoothnessFraction) + MOTION_ANALYSER_MIN_SMOOTHNESS_NUMBER;
    	L.i("calculateSmoothness smoothnessFraction=",smoothnessFraction,"smoothness=",result);
        
        return result;
    }
    
    
    private static double computeVectorMag(double x, double y, double z) {
        // The components are summed as given, not squared. A negative sum gives NaN, which slips
        // past both clamps and makes the score NaN.
        return Math.sqrt(x + y + z);
    }
    

    private static class RGB {
        private final int r, g, b;
        public RGB(int r, int g, int b) { this.r = r; this.g = g; this.b = b;}
        public int getB() { return b;}
        public int getG() { return g;} 	 
        public int getR() { return r;}
        public int getColorCode() { return Color.rgb(r,g,b);}
    }
    
    /**
     * Interpolate between array values (RGB objects) to calculate the interpolated colour value corresponding to the actual position of the component in the range
     * @param currentValue value for which interpolated value is needed
     * @param baseValue lower bound of the range (e.g. min. smoothnessNumber)
     * @param topValue upper bound of the range (e.g. max. smoothnessNumber)
     * @param array RGB objects for interpolation
     * @param numsInArray relative positions of the colour values in the range
     * @return interpolated RGB value of the component at the current value position in the range
     */
    private static RGB interpolatedColorForValue(double currentValue, double baseValue, double topValue, RGB[] array, double[] numsInArray) {
        double valueRange = topValue - baseValue;
        // Position of the value within the range, clamped to 0..1. The range must be non-zero.
        double proc = (currentValue - baseValue) / valueRange;
        proc = Math.min(Math.max(proc, 0.0), 1.0);
        double diff = 0;
        RGB fromColor = null;
        RGB toColor = null;
        for(int i = 0; i < numsInArray.length; i++) {
            // The first stop at or above the position ends the search. A position of exactly 0
            // returns the first colour unchanged.
            if (proc <= numsInArray[i]) {
                if (i == 0) {
                    // we are lower than the first
                    return array[0];
                }
                toColor = array[i];
                fromColor = array[i - 1];
                diff = numsInArray[i] - numsInArray[i - 1];
                // Rescale to 0..1 inside the segment. Example: score 105 on 60..120 gives 0.75,
                // which is halfway between the stops at 0.5 and 1. That yields (0,165,142).
                proc = (proc - numsInArray[i - 1]) / diff;
                break;
            }
        }
        // Reached only if no stop lies at or above the position, for example when the position is
        // NaN.
        if (toColor == null) {
            // toColor is null if we are higher than the last
            return array[array.length - 1];
        }
        else {
            // The int cast truncates toward zero: 165.5 becomes 165.
            int red = (int) (fromColor.getR() + (proc * (toColor.getR()-fromColor.getR())));
            int green = (int) (fromColor.getG() + (proc * (toColor.getG()-fromColor.getG())));
            int blue = (int) (fromColor.getB() + (proc * (toColor.getB()-fromColor.getB())));
            return new RGB(red, green, blue);
        }
    }
    
    private static final double[] SMOOTHNESS_COLOR_POSITIONS = new double[] {0, 0.5, 1};
    private static final RGB[] SMOOTHNESS_COLOR_SPECTRUM = new RGB[] {new RGB(255,0,0), new RGB(0,191, 243), new RGB(0,140,42)};

    public static int colorForSmoothness(double smoothnessNumber) {
        // The colour scale spans 60..120, narrower than the 50..150 score range. Scores at or
        // below 60 take the first colour and scores at or above 120 take the last.
        RGB colorRGB = interpolatedColorForValue(smoothnessNumber, MOTION_ANALYSER_MIN_SMOOTHNESS_COLOUR, MOTION_ANALYSER_MAX_SMOOTHNESS_COLOUR, SMOOTHNESS_COLOR_SPECTRUM, SMOOTHNESS_COLOR_POSITIONS);
        return colorRGB.getColorCode();
    }
    
}
