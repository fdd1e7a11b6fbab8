/*
 * Builds a reversed route: the crumbs are flipped so the old end becomes the start, and the course
 * points are flipped in order, given mirrored turn types, re-measured from the new start and given
 * new street names. reverseRoute does the list work. invertCoursePoints walks the reversed points
 * in pairs, and invertCoursePointType maps each type. The result comes from RouteImplem.Builder
 * with no backing file and keeps the source's provider, provider id and route type.
 */
package com.ralrevio.support.routes;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.GeoLocation;
import com.ralrevio.common.util.Array;
import com.ralrevio.support.R;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.routes.model.CoursePoint;
import com.ralrevio.support.routes.model.CoursePoint.Type;
import com.ralrevio.support.routes.model.RouteImplem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

public class StdRouteReverser {

	@Nullable
	public static RouteImplem reverseRoute(@NonNull RouteImplem route) {
		final Array<StdCrumb> stdCrumbs = route.getStdCrumbs().copy();
		// With no crumbs the method returns null, because the new start location is read from the
		// first crumb.
		if (stdCrumbs.isEmpty()) {
			return null;
		} else {
			Collections.reverse(stdCrumbs);
		}
		
		final List<CoursePoint> coursePoints = route.getCoursePoints();
		// Collections.reverse works in place on the list that getCoursePoints() returned.
		// invertCoursePoints needs this order, with the original last point first.
		Collections.reverse(coursePoints);
		final List<CoursePoint> invertedCoursePoints = invertCoursePoints(coursePoints);
		
		final Context context = StdApp.getContext();
		final String name = String.format(Locale.getDefault(), "%s %s", route.getName(), context.getString(R.string.route_name_reversed));
		// After the reversal, index 0 holds the original last crumb, which becomes the start.
		final GeoLocation startLocation = stdCrumbs.get(0).getGeoLocation();
		
		final RouteImplem.Builder builder = new RouteImplem.Builder(route.getStdRouteProviderType(), name, route.getProviderId(), StdRouteFileType.NO_FILE);
		builder.setStdRouteType(route.getStdRouteType());
		builder.setStartLocation(startLocation);
		builder.setStdCrumbs(stdCrumbs, true);
		builder.setCoursePoints(invertedCoursePoints, false);
		
		return builder.build();
	}
	
	@NonNull
	private static List<CoursePoint> invertCoursePoints(@NonNull List<CoursePoint> coursePoints) {
		// Lists with fewer than two points are returned as they came, and their types are not
		// inverted.
		if (coursePoints.size() < 2) {
			return coursePoints;
		}
		
		final List<CoursePoint> reversedCoursePoints = new ArrayList<>(coursePoints.size()); 
		
		// Running distance from the new start. The list is reversed, so the original distances
		// fall and each step adds a positive gap: original distances 1000, 400, 0 give new
		// distances 0, 600, 1000.
		double invDistanceM = 0;
		ListIterator<CoursePoint> iter = coursePoints.listIterator();
		CoursePoint coursePointNext = iter.next();
		while (iter.hasNext()) {
			CoursePoint coursePoint = coursePointNext;
			coursePointNext = iter.next();
			
			CoursePoint.Type invType = invertCoursePointType(coursePoint.getType());
			// Each point takes the street name of the point after it in the reversed order.
			String streetName = coursePointNext.getStreetName();
			
			if (streetName == null && coursePointNext.getType() == Type.U_TURN) {
				// Come up with a street name to give this uturn some context
				ListIterator<CoursePoint> coursePointNextNextListIterator = coursePoints.listIterator(iter.nextIndex());
				if (coursePointNextNextListIterator.hasNext()) {
					CoursePoint coursePointNextNext = coursePointNextNextListIterator.next();	
					streetName = coursePointNextNext.getStreetName();
				}
			}
			
			CoursePoint reversedCoursePoint = new CoursePoint(invType, coursePoint.getLocation(), invDistanceM, null, streetName, null);
			reversedCoursePoints.add(reversedCoursePoint);
			
			invDistanceM += coursePoint.getDistanceM() - coursePointNext.getDistanceM();
		}

		// The loop stops before the last point, so that point is added here with the full
		// accumulated distance and no street name.
		reversedCoursePoints.add(new CoursePoint(invertCoursePointType(coursePointNext.getType()), coursePointNext.getLocation(), invDistanceM, null, null, null));
		
		return reversedCoursePoints;
	}
	
	@NonNull
	private static Type invertCoursePointType(@NonNull Type type) {
		// Left and right are mirrored and DEPART swaps with ARRIVE. Climb categories and SPINT
		// become CONTINUE, neutral types stay unchanged, and any constant not listed falls to
		// CONTINUE.
		switch (type) {
		case DEPART:
			return Type.ARRIVE;
		case ARRIVE:
			return Type.DEPART;
			
		case LEFT:
			return Type.RIGHT;
		case SHARP_LEFT:
			return Type.SHARP_RIGHT;
		case RIGHT:
			return Type.LEFT;
		case SHARP_RIGHT:
			return Type.SHARP_LEFT;
			
		case SLIGHT_LEFT:
			return Type.SLIGHT_RIGHT;
		case SLIGHT_RIGHT:
			return Type.SLIGHT_LEFT;
			
		case ROUNDABOUT_LEFT:
			return Type.ROUNDABOUT_RIGHT;
		case ROUNDABOUT_RIGHT:
			return Type.ROUNDABOUT_LEFT;
			
		case CLIMB_1ST_CAT:
		case CLIMB_2ND_CAT:
		case CLIMB_3RD_CAT:
		case CLIMB_4TH_CAT:
		case CLIMB_HORS_CAT:
		case SPINT:
			return Type.CONTINUE;
		
		case CONTINUE:
		case FIRST_AID:
		case FOOD:
		case OTHER:
		case ROUNDABOUT:
		case SUMMIT:
		case U_TURN:
		case VALLY:
		case WARNING:
		case WATER:
		case WAY_POINT:
			return type;
		
		default:
			return Type.CONTINUE;
		}
	}
}
