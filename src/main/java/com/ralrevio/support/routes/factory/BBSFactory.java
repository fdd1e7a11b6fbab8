/*
 * Builds RouteImplem builders from JSON race and course documents (file type BBS_RACE_JSON), read
 * either from a file or from a JSONObject. fromJson checks which key is present and picks a
 * parser. A summary parser sets the id, name, update date and distance. A details parser first
 * builds that summary and then, when loadDetail is set, fills in course points, sectors and track
 * points from the detail object. Each detail setter returns false on a missing field or a JSON
 * error, and the details parser then returns null instead of a partly filled builder. All methods
 * are static and share no state between calls.
 */
package com.ralrevio.support.routes.factory;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.GeoLocation;
import com.ralrevio.common.datatypes.Power;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.datatypes.Weight;
import com.ralrevio.common.io.JsonHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.support.routes.StdCrumb;
import com.ralrevio.support.routes.StdRouteFileType;
import com.ralrevio.support.routes.StdRouteProviderType;
import com.ralrevio.support.routes.model.CoursePoint;
import com.ralrevio.support.routes.model.CourseSector;
import com.ralrevio.support.routes.model.RouteImplem;
import com.ralrevio.support.routes.model.RouteImplem.Builder;
import com.ralrevio.support.stdworkout.StdFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BBSFactory {
	
	@NonNull private static final Logger L = new Logger("BBSFactory");
	
	/**
	 * Returns null when the file can't be read as a JSON object; otherwise it returns whatever
	 * fromJson gives, which may itself be null.
	 */
	@Nullable
	public static RouteImplem.Builder fromFile(@NonNull File file, @NonNull StdRouteProviderType provider, boolean loadDetail) {
		L.d("fromFile", file, "provider", provider, "loadDetail", loadDetail);

		JSONObject json = JsonHelper.fromFile(file);
		
        if (json != null) {
        	return BBSFactory.fromJson(json, provider, loadDetail);	
        } else {
        	L.d("fromFile - failed to load json");
        	return null;
        }
	}
	
	/**
	 * Detail keys are tested before the id keys. A document that carries race_details is therefore
	 * parsed in full even if it also has a top-level race_id. Returns null when none of the four
	 * keys is present.
	 */
	@Nullable
	public static RouteImplem.Builder fromJson(@NonNull JSONObject json, @NonNull StdRouteProviderType provider, boolean loadDetail) {
		L.d("fromJson", "provider", provider, "loadDetail", loadDetail);
		
		if (JsonHelper.query(json, "race_details") != null) {
			L.d("fromJson race-details json detected");
			return fromRaceDetailsJson(json, provider, loadDetail);
		} else if (JsonHelper.queryInt(json, "race_id") != null) {
			L.d("fromJson race json detected");
			return fromRaceSummaryJson(json, provider);
		} else if (JsonHelper.query(json, "course_details") != null) {
			L.d("fromJson course-details json detected");
			return fromCourseDetailsJson(json, provider, loadDetail);
		} else if (JsonHelper.queryInt(json, "course_id") != null) {
			L.d("fromJson course json detected");
			return fromCourseSummaryJson(json, provider);
		}
		
		return null;
	}
	
	/**
	 * Builds the summary from the first race_summary of the first race_details entry, and returns
	 * that builder unchanged when loadDetail is false. With loadDetail true, course points,
	 * sectors and track points must all load, in that order. The first failure makes the whole
	 * call return null.
	 */
	@Nullable
	private static RouteImplem.Builder fromRaceDetailsJson(@NonNull JSONObject json, @NonNull StdRouteProviderType provider, boolean loadDetail) {
		Object summaryObj = JsonHelper.query(json, "race_details:0:race_summary:0");
		if ((summaryObj == null) || !(summaryObj instanceof JSONObject)) {
			L.d("fromRaceDetailsJson invalid race-details json");
			return null;
		}
		
		Builder builder = fromRaceSummaryJson((JSONObject) summaryObj, provider);
		
		if (!loadDetail || (builder == null)) {
			return builder;
		}
		
		Object detailObj = JsonHelper.query(json, "race_details:0");
		if ((detailObj == null) || !(detailObj instanceof JSONObject)) {
			L.e("fromRaceDetailsJson failed to load json detail");
			return null;
		}
		
		JSONObject jsonDetail = (JSONObject)detailObj;
		
		if (!setCoursePoints(builder, jsonDetail)) {
			L.e("fromRaceDetailsJson failed to load course points");
			return null;
		}
		
		if (!setCourseSectors(builder, jsonDetail)) {
			L.e("fromRaceDetailsJson failed to load course sectors (segments)");
			return null;
		}
		
		if (!setTrackPoints(builder, jsonDetail)) {
			L.e("fromRaceDetailsJson failed to load course points");
			return null;
		}
		
		return builder;
	}
	
	/**
	 * Needs both race_id and race_name and returns null if either is missing. The numeric id is
	 * turned into a string for the builder. Distance is set only when race_distance is present,
	 * and its value is taken as meters.
	 */
	@Nullable
	private static RouteImplem.Builder fromRaceSummaryJson(@NonNull JSONObject json, @NonNull StdRouteProviderType provider) {
		Integer id = JsonHelper.queryInt(json, "race_id");
		if (id == null) {
			L.e("fromRaceSummaryJson invalid id in JSON");
			return null;
		}
		
		String name = JsonHelper.queryString(json, "race_name");
		if (name == null) {
			L.e("fromRaceSummaryJson invalid name in JSON");
			return null;
		}
		
		Builder builder = new Builder(provider, name, id + "", StdRouteFileType.BBS_RACE_JSON);
		
		// A missing or unparsable race_updated falls back to new Date(0), the Unix epoch, so the
		// builder always gets an update time.
		Date updated = JsonHelper.queryISO8601Date(json, "race_updated");
		if (updated == null) {
			L.w("fromRaceSummaryJson could not parse updated date, using Jan. 1, 1970 GMT");
			updated = new Date(0);
		}
		builder.setProviderUpdatedAt(updated);
		
		Double distDouble = JsonHelper.queryDouble(json, "race_distance");
		if (distDouble != null) {
			builder.setDistance(Distance.fromMeters(distDouble));
		}
		
		L.v("fromRaceSummaryJson dist=", distDouble);
		
		return builder;
	}
	
	/**
	 * Unlike the race path, the summary fields and track_points are both read from the same first
	 * course_details object. Course points and sectors are not loaded here.
	 */
	@Nullable
	private static RouteImplem.Builder fromCourseDetailsJson(@NonNull JSONObject json, @NonNull StdRouteProviderType provider, boolean loadDetail) {
		Object detailObj = JsonHelper.query(json, "course_details:0");
		if ((detailObj == null) || !(detailObj instanceof JSONObject)) {
			L.e("fromCourseDetailsJson invalid course-details json");
			return null;
		}
		
		JSONObject detailJson = (JSONObject) detailObj;
		
		Builder builder = fromCourseSummaryJson(detailJson, provider);
		
		if (!loadDetail || (builder == null)) {
			return builder;
		}
		
		if (!setTrackPoints(builder, detailJson)) {
			L.e("fromRaceJson failed to load course points");
			return null;
		}
		
		return builder;
	}
	
	/**
	 * Only course_id is required; a missing course_name becomes an empty string instead of
	 * failing. No update field is read, so the update time is always the epoch.
	 */
	@Nullable
	private static RouteImplem.Builder fromCourseSummaryJson(@NonNull JSONObject json, @NonNull StdRouteProviderType provider) {
		Integer id = JsonHelper.queryInt(json, "course_id");
		if (id == null) {
			L.e("fromCourseSummaryJson invalid id in JSON");
			return null;
		}
		
		String name = JsonHelper.queryString(json, "course_name");
		if (name == null) {
			L.e("fromCourseSummaryJson invalid name in JSON");
			name = "";
		}
		
		Builder builder = new Builder(provider, name, id + "", StdRouteFileType.BBS_RACE_JSON);
		
		builder.setProviderUpdatedAt(new Date(0));
		
		Double distDouble = JsonHelper.queryDouble(json, "course_distance");
		if (distDouble != null) {
			builder.setDistance(Distance.fromMeters(distDouble));
		}
		
		L.v("fromCourseSummaryJson dist=", distDouble);
		
		return builder;
	}
	
	/**
	 * Turns each course_points entry into a WAY_POINT CoursePoint placed at its distance along the
	 * route. An entry without latitude, longitude or distance makes the method return false, and
	 * nothing is set on the builder; power and speed are optional. A missing course_points array
	 * makes getJSONArray throw JSONException, which also ends in false.
	 */
	private static boolean setCoursePoints(@NonNull Builder builder, @NonNull JSONObject json) {
		List<CoursePoint> stdCoursePoints = new ArrayList<>();
		
		try {
			JSONArray coursePoints = json.getJSONArray("course_points");
			if (coursePoints != null) {
				
				final int numCoursePoints = coursePoints.length();
				
				for (int i = 0; i < numCoursePoints; i++) {
					JSONObject point = (JSONObject) coursePoints.get(i);
					
					Double lat  = JsonHelper.queryDouble(point, "latitude");
					Double lng  = JsonHelper.queryDouble(point, "longitude");
					Double dist = JsonHelper.queryDouble(point, "distance");
					
					Double pwr  = JsonHelper.queryDouble(point, "power");
					Double spd  = JsonHelper.queryDouble(point, "speed");

					if ((lng == null) || (lat == null) || (dist == null)) {
						L.e("fromJson Invalid lat/lng in point.", lng, lat, dist);
						return false;
					} else {
						StdFormatter formatter = StdFormatter.get();
						
						GeoLocation geoLocation = new GeoLocation(lat, lng);
						String name = null;
						
						// A label is made only when both power and speed are present: the
						// formatted power and a newline, then the formatted speed. Otherwise the
						// point has no name.
						if ((pwr != null) && (spd != null)) {
							String strPwr = formatter.format(CruxDataType.POWER, pwr, null, "[v][u]\n");
							String strSpd = formatter.format(CruxDataType.SPEED, spd, null, "[v][u]");
							name = strPwr + strSpd;
						}
						
						CoursePoint stdCoursePoint = new CoursePoint(CoursePoint.Type.WAY_POINT, geoLocation, dist, name, null, null);
						stdCoursePoints.add(stdCoursePoint);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			L.w("getCoursePoints failed to read course_points from json", e);
			return false;
		}
		
		builder.setCoursePoints(stdCoursePoints, false);
		return true;
	}
	
	/**
	 * Reads track_points into StdCrumb objects that carry latitude, longitude, elevation and
	 * distance. All four fields are required for each point, and one incomplete point makes the
	 * method return false without touching the builder.
	 */
	private static boolean setTrackPoints(@NonNull Builder builder, @NonNull JSONObject json) {
		try {
			JSONArray stdTrackPoints = json.getJSONArray("track_points");
			if(stdTrackPoints == null){
				L.e("fromJson Invalid track_points");
				return false;
			} else {
				
				final int numTrackPoints = stdTrackPoints.length();
				
				List<StdCrumb> stdCrumbs = new ArrayList<>(numTrackPoints);
				
				for (int i = 0; i < numTrackPoints; i++) {
					JSONObject point = (JSONObject) stdTrackPoints.get(i);
					Double lat = JsonHelper.queryDouble(point, "latitude");
					Double lng = JsonHelper.queryDouble(point, "longitude");
					Double ele = JsonHelper.queryDouble(point, "elevation");
					Double dist = JsonHelper.queryDouble(point, "distance");
					if ((lng == null) || (lat == null) || (dist == null) || ele == null) {
						L.e("fromJson Invalid lat/lng in point.", lng, lat, dist, ele);
						return false;
					} else {
						StdCrumb stdCrumb = new StdCrumb(lat, lng, ele, dist);
						stdCrumbs.add(stdCrumb);
					}
				}
				
				builder.setStdCrumbs(stdCrumbs, false);
				return true;
			}
		} catch (JSONException e) {
			L.w("fromJson Failed to load detail", e);
			return false;
		}
	}
	
	/**
	 * Builds one CourseSector per entry of segments. Each sector gets the cumulative distance at
	 * which it starts, not its own length: with segment distances 500 and 800, sectors start at 0,
	 * 500 and, for a third one, 1300 meters.
	 */
	private static boolean setCourseSectors(@NonNull Builder builder, @NonNull JSONObject json) {
		List<CourseSector> sectors = new ArrayList<>();
		
		try {
			JSONArray jsonSectors = json.getJSONArray("segments");
			if ((jsonSectors != null)) {
				final int numCourseSectors = jsonSectors.length();
				
				double prevSectorEndDist = 0;
				
				for (int i = 0; i < numCourseSectors; i++) {
					
					JSONObject jsonSector = (JSONObject) jsonSectors.get(i);
					
					Double distM       = JsonHelper.queryDouble(jsonSector, "distance");		// in meters
					Double avgGradePer = JsonHelper.queryDouble(jsonSector, "grade");			// grade %
					
					Double avgPwrW     = JsonHelper.queryDouble(jsonSector, "power");			// in watts
					Double avgSpdMs    = JsonHelper.queryDouble(jsonSector, "speed");			// in meters / second
					Double tmS         = JsonHelper.queryDouble(jsonSector, "time");			// in seconds
					
					Double wndSpdMs    = JsonHelper.queryDouble(jsonSector, "wind_effect");		// Wind speed in m/s
					Double rollRes     = JsonHelper.queryDouble(jsonSector, "rolling_resistance");
					
					Double aeroDrag    = JsonHelper.queryDouble(jsonSector, "drag_effect");
					Double airDensity  = JsonHelper.queryDouble(jsonSector, "air_density");
					
					Double bkWtKg      = JsonHelper.queryDouble(jsonSector, "bike_weight");		// in kilograms
					Double riWtKg      = JsonHelper.queryDouble(jsonSector, "rider_weight");	// in kilograms
					
					// wind_effect, drag_effect and air_density may be missing. Every other field
					// read above is required, and one incomplete segment fails the whole list.
					if ((avgPwrW == null)    || (avgSpdMs == null)   || (tmS == null) || (distM == null) || (avgGradePer == null) || 
							(rollRes == null)|| (bkWtKg == null)     || (riWtKg == null)) {
						L.e("setCourseSectors Invalid segment.", jsonSector);
						return false;
						
					} else {
						
						Distance sectorDist = Distance.fromMeters(prevSectorEndDist);
						Angle    avgGrade   = Angle.fromPercent(avgGradePer);
						Power    avgPower   = Power.fromWatts(avgPwrW);
						Speed    avgSpeed   = Speed.fromMps(avgSpdMs);
						Speed    windSpeed  = (wndSpdMs == null) ? null : Speed.fromMps(wndSpdMs);
						// The aero factor is drag effect times air density, for example 0.3 × 1.2
						// = 0.36. It stays null if either value is missing.
						Double   aeroFactor = ((aeroDrag == null) || (airDensity == null)) ? null : aeroDrag*airDensity;
						// Bike and rider weights are added together, for example 8 kg + 72 kg
						// gives a total of 80 kg.
						Weight   totalWt = Weight.fromKg(bkWtKg+riWtKg);
						
						TimePeriod sectorTime = TimePeriod.fromSeconds(tmS);
						
						CourseSector sector = new CourseSector(sectorDist, avgGrade, avgPower, avgSpeed, 
								sectorTime, windSpeed, aeroFactor, rollRes, totalWt);
						
						sectors.add(sector);
						
						L.v("setCourseSectors ADD", sector);
						
						// The length is added only after the sector is built, so the next sector
						// starts where this one ends.
						prevSectorEndDist += distM; // prepare for next sector
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			L.w("setCourseSectors failed to read segments from json", e);
			return false;
		}
		
		// The builder gets sectors only after every segment has parsed; an empty segments array
		// sets an empty list.
		builder.setCourseSectors(sectors);
		return true;
	}
}
