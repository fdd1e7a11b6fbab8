/*
 * Builds a JSON object that logs the workout as a cardio exercise and writes it to a file through
 * FileHelper. It holds activity type, active duration, calories and GMT start time, plus distance,
 * max speed and heart rate when those are available. exportAsync runs exportSync on an AsyncTask
 * and calls the listener's completion callback on the main thread, so it needs a non-null
 * listener. The access token goes into the JSON but is masked in the log output.
 */
package com.ralrevio.support.export;

import android.os.AsyncTask;

import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.support.export.Exporter.ExportListener;
import com.ralrevio.support.stdworkout.StdPeriod;
import com.ralrevio.support.stdworkout.StdWorkout;

import java.io.File;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ExporterMyFitnessPal {

	private static final Logger L = new Logger("ExporterMyFitnessPal");

	public static void exportAsync(final StdWorkout stdWorkout, final File jsonFile, final String accessToken, 
			final ExportListener listener) {
		new AsyncTask<Void, Integer, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				exportSync(stdWorkout, jsonFile, accessToken);
				return null;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				listener.onExportProgress(values[0], values[1], values[2]);
			}

			@Override
			protected void onPostExecute(Void result) {
				listener.onExportComplete();
			}
		}.execute();
	}

	public static boolean exportSync(StdWorkout stdWorkout, File jsonFile, String accessToken) {

		Double avgSpeedMps = stdWorkout.getStdPeriodWorkout().getValue(CruxDataType.SPEED, CruxAvgType.AVG);
		int cruxWorkoutType = stdWorkout.getCruxWorkoutType();
		// The exercise id is picked from the average speed, which may be null, together with the
		// workout type.
		String activityType = CruxWorkoutType.getMfpActivityType(avgSpeedMps, cruxWorkoutType);

		StdPeriod stdPeriodWorkout = stdWorkout.getStdPeriodWorkout();

		try {
			JSONObject json = new JSONObject();
			json.put("units", "Metric");
			json.put("action", "log_cardio_exercise");
			json.put("access_token", accessToken);
			json.put("exercise_id", activityType);
			// The active duration is written in milliseconds as a float, so 30 active minutes give
			// 1800000.0.
			json.put("duration", (float) stdPeriodWorkout.getActiveDurationMs());
			// The int cast truncates fractional calories, so 245.9 becomes 245.
			json.put("energy_expended", (int) stdPeriodWorkout.getValue(CruxDataType.CALORIES, CruxAvgType.ACCUM, 1.0));

			// Start time is written in GMT
			String startTimeStr = stdWorkout.getStartTime().format("yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("GMT"));
			
			json.put("start_time", startTimeStr);

			float distance = (float) stdPeriodWorkout.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM, 0.0);
			// Distance and max speed are written only when positive, so a zero value leaves the
			// field out.
			if (distance > 0) {
				json.put("distance", distance);
			}

			double maxSpeedMps = stdPeriodWorkout.getValue(CruxDataType.SPEED, CruxAvgType.MAX, 0.0);
			if (maxSpeedMps > 0) {
				// m/s times 3.6 gives km/h, so 5 m/s becomes 18.
				double maxSpeedKph = Speed.mps_to_kph(maxSpeedMps);
				json.put("max_speed", (float) maxSpeedKph);
			}

			Double avgBPS = stdPeriodWorkout.getValue(CruxDataType.HEARTRATE, CruxAvgType.AVG);
			if (avgBPS != null) {
				// The value is per second, so it is multiplied by 60 for per minute and then
				// truncated: 2.5 gives 150.
				json.put("avg_heart_rate", (int) (avgBPS * 60.0));
			}

			Double maxBPS = stdPeriodWorkout.getValue(CruxDataType.HEARTRATE, CruxAvgType.MAX);
			if (maxBPS != null) {
				json.put("max_heart_rate", (int) (maxBPS * 60.0));
			}

			json.put("status_update_message", "%QUANTITY% min %DESCRIPTION% with Wahoo Fitness, I burned %CALORIES% calories");

			L.i("======");
			// Logs each key and value between separator lines. A JSONException on one key is
			// printed and the remaining keys still log.
			Iterator<String> it = json.keys();
			while (it.hasNext()) {
				String key = it.next();
				try {
					// never log the access token itself
					L.i("export", key, "access_token".equals(key) ? "***" : json.get(key).toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			L.i("======");

			// Returns true only when FileHelper reports a successful write. A JSON error or a
			// failed write returns false.
			FileHelper.Result result = FileHelper.writeString(jsonFile, json.toString());

			if (result.success()) {
				L.i("export write OK");
				return true;
			} else {
				L.e("export write FAILED", result);
				return false;
			}
		} catch (JSONException e) {
			L.e("export JSONException", e.getMessage());
			e.printStackTrace();
			return false;
		}

	}
}
