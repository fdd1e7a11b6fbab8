/*
 * Parses a GPX file or stream with GpxParser and copies the content into a builder supplied by the
 * caller, returning whether this succeeded. fromFile only opens the file and passes it to
 * fromStream, which closes the stream itself in every case. Only the first track is used. Its
 * first point sets the start location, the points of all its segments become crumbs, and the
 * rising elevation steps are summed into elevation gain. The course points and the GPX name are
 * copied as well.
 */
package com.ralrevio.support.routes.factory;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.GeoLocation;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.routes.StdCrumb;
import com.ralrevio.support.routes.model.CoursePoint;
import com.ralrevio.support.routes.model.RouteImplem.Builder;
import com.ralrevio.support.routes.model.gpx.Gpx;
import com.ralrevio.support.routes.model.gpx.Gpx.Track;
import com.ralrevio.support.routes.model.gpx.Gpx.TrackPoint;
import com.ralrevio.support.routes.model.gpx.Gpx.TrackSegment;
import com.ralrevio.support.routes.model.gpx.GpxParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * For loading and parsing .gpx course/route files.
 */
public class GPXFactory {
	
	private static final Logger L = new Logger("GPXFactory");
	
	/**
	 * A missing file is logged and returns false; otherwise the opened stream goes to fromStream,
	 * which closes it.
	 */
	public static boolean fromFile(@NonNull File file, @NonNull Builder builder) {
		FileInputStream inputStream;
		try {
			inputStream = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			L.e("fromFile FileNotFoundException", e);
			e.printStackTrace();
			inputStream = null;
		}
		if (inputStream == null) return false;
		
		return fromStream(inputStream, builder);
	}
	
	public static boolean fromStream(@NonNull InputStream inputStream, @NonNull Builder builder) {
		Gpx gpx = null;
		try {
			L.v("fromStream parsing GPX file");
			gpx = GpxParser.parse(inputStream);
		} catch (IOException e) {
			L.e("fromStream IOException", e);
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			L.e("fromStream XmlPullParserException", e);
			e.printStackTrace();
		} finally {
			// Closing here covers both a successful and a failed parse, so callers must not use
			// the stream after this call.
			try {
				inputStream.close();
			} catch (IOException e) {
				L.e("fromStream IOException (close)", e);
				e.printStackTrace();
			}
		}
		
		// Parse errors above are only logged and leave gpx null, which ends here as false.
		if (gpx == null) {
			return false;
		}
		
		List<Track> tracks = gpx.getTracks();
		if (tracks.isEmpty()) {
			L.e("load FAILED no tracks");
			return false;
		}
		
		Track track0 = tracks.get(0);
		
		List<TrackSegment> segments0 = track0.getSegments();
		// The start location is the first point of the first segment. An empty first segment
		// leaves it unset, while later segments still add crumbs.
		if (!segments0.isEmpty()) {
			List<TrackPoint> points = segments0.get(0).getTrackPoints();
			if (!points.isEmpty()) {
				builder.setStartLocation(geoLocationFromPoint(points.get(0)));
			}
		}
		
		List<TrackSegment> segments = track0.getSegments();
		
		List<StdCrumb> crumbs = new ArrayList<>();
		Double prevElevation = null;
		double total = 0;
		for (TrackSegment segment : segments) {
			List<TrackPoint> points = segment.getTrackPoints();
			for (TrackPoint point : points) {
				GeoLocation location = geoLocationFromPoint(point);
				boolean hasAltitude = point.getElevation() != null;  
				StdCrumb crumb = new StdCrumb(location, hasAltitude);
				crumbs.add(crumb);
				
				Double elevation = point.getElevation();
				// Only upward steps between consecutive points that both have an elevation add to
				// the gain, and this holds across segment boundaries too. For example, elevations
				// 100, 105, 103, 110 give 5 + 7 = 12 m. A point without elevation resets
				// prevElevation to null, so the step after it is skipped.
				if ((elevation != null) && (prevElevation != null))	{
					double delta = elevation - prevElevation;
					if (delta > 0) {
						total += delta;
					}
				}
				prevElevation = elevation;
			}
		}
		
		builder.setElevationGain(Distance.fromMeters(total));
		
		builder.setStdCrumbs(crumbs, true);

		List<CoursePoint> coursePoints = gpx.getCoursePoints();
		builder.setCoursePoints(coursePoints, true);
		
		String name = gpx.getName();
		if (name != null) {
			builder.setName(name);
		}
		
		return true;
	}
	
	private static GeoLocation geoLocationFromPoint(@NonNull TrackPoint point) {
		// A missing elevation is stored as 0 in the location; the crumb's hasAltitude flag records
		// that the value was absent.
		double elevation = (point.getElevation() == null) ? 0 : point.getElevation();
		return new GeoLocation(point.getLatitude(), point.getLongitude(), elevation);
	}
}
