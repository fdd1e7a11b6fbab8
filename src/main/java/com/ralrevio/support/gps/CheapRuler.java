package com.ralrevio.support.gps;

import android.support.annotation.NonNull;
import android.util.Pair;

import com.ralrevio.common.datatypes.GeoLocation;

/**
 * Fast approximate ruler for a given latitude.
 * 
 * Multiple precalculated values to save time and energy.
 * Works with GeoLocation and/or lat/long values.
 * 
 * Used for quicker calculation of some distances and bearings
 * between GPS points, when high accuracy is not necessary.
 */
public class CheapRuler {
    // Kx and Ky are the meters per (degreeLongitude, degreeLatitude) calculated once
    // for speed.
    private final double mKx;               // meters per longitude degree (at the ruler's latitude)
    private final double mKy;    // meters per latitude degree

    /**
     * Create a new CheapRuler.
     *
     * @param latitude the latitude value at which this CheapRuler will be used.
     */
    public CheapRuler(final double latitude) {
        double cos = Math.cos(latitude * Math.PI / 180.0);
        // cos2 to cos5 are cos(2φ) to cos(5φ), built from the recurrence cos(nφ) =
        // 2cosφ·cos((n-1)φ) - cos((n-2)φ) without further trig calls.
        double cos2 = 2 * cos * cos - 1.0;
        double cos3 = 2 * cos * cos2 - cos;
        double cos4 = 2 * cos * cos3 - cos2;
        double cos5 = 2 * cos * cos4 - cos3;

        // multipliers for converting longitude and latitude degrees into distance
        mKx = 1000.0 * (111.41513 * cos - 0.09455 * cos3 + 0.00012 * cos5);    // meters per longitude degree (at the ruler's latitude)
        // At the equator every cosine is 1, giving mKx = 111320.7 and mKy = 110567.24 meters per
        // degree. At 60° latitude cos is 0.5 and mKx is about 55802.2.
        mKy = 1000.0 * (111.13209 - 0.56605 * cos2 + 0.0012 * cos4);     // meters per latitude degree
    }

    /**
     * Distance in meters between two GeoLocation values. This CheapRuler should have been
     * created correctly for use at the latitudes used in these two points.
     *
     * @param p1 the first point
     * @param p2 the second point
     * @return approximate distance in meters between p1 and p2.
     */
    public double distance(@NonNull GeoLocation p1, @NonNull GeoLocation p2) {
        return distance(p1.getLatDeg(), p1.getLonDeg(), p2.getLatDeg(), p2.getLonDeg());
    }

    /**
     * Distance in meters between two points. This CheapRuler should have been
     * created correctly for use at the latitudes used in these two points.
     *
     * @param latitude1 latitude of the first point
     * @param longitude1 longitude of the first point
     * @param latitude2 latitude of the second point
     * @param longitude2 longitude of the second point
     * @return approximate distance in meters between points.
     */
    public double distance(double latitude1, double longitude1, double latitude2, double longitude2) {
        // Planar approximation: degree differences are scaled to meters and combined with
        // Pythagoras, so accuracy depends on staying near the ruler's latitude.
        double dx = longitude1 - longitude2;
        double dy = latitude1 - latitude2;
        dx = dx * mKx;
        dy = dy * mKy;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * The bearing from one GeoLocation to another. This CheapRuler should have been
     * created correctly for use at the latitudes used in these two points.
     *
     * @param origin the first GeoLocation
     * @param destination the second GeoLocation
     *
     * @return bearing difference between 0 and 360 degrees.
     */
    public double bearing(@NonNull GeoLocation origin, @NonNull GeoLocation destination) {
        return bearing(origin.getLatDeg(), origin.getLonDeg(), destination.getLatDeg(), destination.getLonDeg());
    }

    /**
     * The bearing from one lat/long point to another. This CheapRuler should have been
     * created correctly for use at the latitudes used in these two points.
     *
     * @param latitude1 the latitude of the first point
     * @param longitude1 the longitude of the first point
     * @param latitude2 the latitude of the second point
     * @param longitude2 the longitude of the second point
     *
     * @return the bearing difference between 0 and 360 degrees.
     */
    public double bearing(double latitude1, double longitude1, double latitude2, double longitude2) {
        double dx = (longitude2 - longitude1) * mKx;
        double dy = (latitude2 - latitude1) * mKy;

        // Coincident points have no direction. Without this check atan2(0, 0) would yield a
        // bearing of 90.
        if (dx == 0.0 && dy == 0.0) {
            return 0.0;
        }

        // atan2(-dy, dx) plus 90 turns the math angle into a compass bearing clockwise from north.
        // North is 0, east 90, south 180, and west comes out as -90, which is wrapped to 270. The
        // result lies in [0, 360).
        double b = Math.atan2(-dy, dx) * 180.0 / Math.PI + 90.0;

        return (b < 0.0) ? b + 360.0 : b;
    }

    /**
     * The shortest distance between point <code>p</code> and the
     * line drawn from <code>a</code> to <code>b</code>.
     *
     * @param p a GeoLocation
     * @param a the first point in the line
     * @param b the second point in the line
     * @return a Pair containing a GeoLocation representing the closest point between
     *          <code>p</code> and the line from <code>a</code> to <code>b</code>
     *          and the distance in meters.
     */
    @NonNull
    public Pair<GeoLocation,Double> shortestDistance(@NonNull GeoLocation p, @NonNull GeoLocation a, @NonNull GeoLocation b) {
        // This overload projects in raw degrees, not scaled by mKx and mKy, so away from the
        // equator its closest point can differ from the meter-scaled overload. Only the returned
        // distance is in meters.
        double x = p.getLonDeg() - a.getLonDeg();
        double y = p.getLatDeg() - a.getLatDeg();
        double e = b.getLonDeg() - a.getLonDeg();
        double f = b.getLatDeg() - a.getLatDeg();
        double g = b.getElevM() - a.getElevM();

        // dot <= 0 means p lies behind a, and dot > len2 means p lies beyond b; in both cases the
        // endpoint is nearest. When a and b coincide, e and f are zero, so dot is zero and a is
        // returned without any division.
        double dot = x * e + y * f;
        GeoLocation closestPoint;

        if (dot <= 0) {
            closestPoint = a;
        } else {
            double len2 = e * e + f * f;
            if (len2 < dot) {
                closestPoint = b;
            } else {
                // dot becomes the fraction along a to b, in [0,1]. Elevation is interpolated with
                // the same fraction but plays no part in the distance.
                dot = dot / len2;
                // projection of p onto the line from a to b
                double pLon = a.getLonDeg() + e * dot;
                double pLat = a.getLatDeg() + f * dot;
                double pElev = a.getElevM() + g * dot;
                closestPoint = new GeoLocation(pLat, pLon, pElev);
            }
        }
        return new Pair<>(closestPoint, distance(p, closestPoint));
    }

    /**
     * The shortest distance between point <code>p</code> and the
     * line drawn from <code>a</code> to <code>b</code>.
     *
     * The projection is done on coordinates scaled to meters.
     *
     * @param pointLat the latitude of point <code>p</code>
     * @param pointLon the longitude of point <code>p</code>
     * @param pointElevM the elevation in meters of point <code>p</code>
     * @param aLat latitude of the first point in the line
     * @param aLon longitude of the first point in the line
     * @param aElevM elevation in meters of the first point in the line
     * @param bLat latitude of the second point in the line
     * @param bLon longitude of the second point in the line
     * @param bElevM elevation in meters of the second point in the line
     * @return a ShortestDistanceResult containing a the latitude and longitude
     * representing the closest point between
     *          <code>p</code> and the line from <code>a</code> to <code>b</code>
     *          and the distance in meters along with information regarding if
     *          the closest point lies between the two points.
     */
    @NonNull
    public ShortestDistanceResult shortestDistance(double pointLat, double pointLon, double pointElevM, double aLat, double aLon, double aElevM, double bLat, double bLon, double bElevM) {
        // Coordinates are scaled to meters first so the shorter longitude degree does not skew the
        // projection.
        double pY = pointLat * mKy;
        double aY = aLat * mKy;
        double bY = bLat * mKy;
        double pX = pointLon * mKx;
        double aX = aLon * mKx;
        double bX = bLon * mKx;

        double x = pX - aX;
        double y = pY - aY;
        double e = bX - aX;
        double f = bY - aY;
        double g = bElevM - aElevM;

        double dot = x * e + y * f;
        // between is true only when the perpendicular foot lies on the segment, including exactly
        // at b, where dot equals len2.
        boolean between;
        double pLat;
        double pLon;
        double pElevM;

        if (dot <= 0) {
            // this is where a event occurs where the distance will be the point to point
            between = false;
            pLat = aLat;
            pLon = aLon;
            pElevM = aElevM;
        } else {
            double len2 = e * e + f * f;
            if (len2 < dot) {
                // this is where a event occurs where the distance will be the point to point
                between = false;
                pLat = bLat;
                pLon = bLon;
                pElevM = bElevM;
            } else {
                // dot becomes the fraction along a to b. Dividing by mKx and mKy converts the
                // projected point back to degrees.
                dot = dot / len2;
                // projection of p onto the line from a to b
                pLon = (aX + e * dot) / mKx;
                pLat = (aY + f * dot) / mKy;
                pElevM = aElevM + g * dot;
                between = true;
            }
        }
        // The distance is horizontal only; pElevM is reported but not included.
        double distanceMeters = distance(pointLat, pointLon, pLat, pLon);
        return new ShortestDistanceResult(pLat, pLon, pElevM, distanceMeters, between);
    }

    /**
     * Immutable result of the meter-scaled shortestDistance.
     */
    public static class ShortestDistanceResult {
        final double latitude;
        final double longitude;
        final double elevationM;
        final double distanceM;
        final boolean isBetweenPoints;

        ShortestDistanceResult(double latitude, double longitude, double elevationM, double distanceM, boolean isBetweenPoints) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.elevationM = elevationM;
            this.distanceM = distanceM;
            this.isBetweenPoints = isBetweenPoints;
        }

        public double getDistanceM() {
            return distanceM;
        }

        public double getElevationM() {
            return elevationM;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public boolean isBetweenPoints() {
            return isBetweenPoints;
        }
    }
}
