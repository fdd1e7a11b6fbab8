package com.ralrevio.common.datatypes;

import android.location.Location;
import android.support.annotation.NonNull;
import android.util.Pair;

/**
 * This class provides geo location methods..
 */
public class GeoLocation {

    /**
     * All fields are final. Constructors without a time leave it at 0, and those without an
     * elevation leave it at 0 m.
     */
    private final double mLatDeg;

    private final double mLonDeg;

    private final double mElevM;

    private final long mTimeMs;

    public GeoLocation(double latDeg, double lonDeg, double elevM) {
        mLatDeg = latDeg;
        mLonDeg = lonDeg;
        mElevM = elevM;
        mTimeMs = 0L;
    }

    public GeoLocation(double latDeg, double lonDeg) {
        mLatDeg = latDeg;
        mLonDeg = lonDeg;
        mElevM = 0.0;
        mTimeMs = 0L;
    }

    public GeoLocation(long timeMs, double latDeg, double lonDeg, double elevM) {
        mLatDeg = latDeg;
        mLonDeg = lonDeg;
        mElevM = elevM;
        mTimeMs = timeMs;
    }

    public double getElevM() {
        return mElevM;
    }

    public double getLatDeg() {
        return mLatDeg;
    }

    public double getLatRad() {
        return Angle.convertDegreesToRadians(mLatDeg);
    }

    public double getLonDeg() {
        return mLonDeg;
    }

    public double getLonRad() {
        return Angle.convertDegreesToRadians(mLonDeg);
    }

    public long getTimeMs() {
        return mTimeMs;
    }

    @Override
    public String toString() {
        return "GeoLocation [lat=" + mLatDeg + ", lon=" + mLonDeg + ", elevM=" + mElevM + "]";
    }

    /**
     * Calculates the bearing from this location to the location provided.
     *
     * @param endLocation
     * @return The bearing angle
     */
    @NonNull
    public Angle bearingTo(@NonNull GeoLocation endLocation) {
        return bearingBetween(this, endLocation);
    }

    @NonNull
    public GeoLocation destinationFromLocation(@NonNull Angle bearingAngle, @NonNull Distance distance) {
        // The Distance is passed on in meters. The result keeps neither elevation nor time.
        return destinationFromLocation(mLatDeg, mLonDeg, bearingAngle.asDegrees(), distance.asM());
    }

    /***
     * Create a location at the point of given bearing and distance from
     * this location
     *
     * @param bearing
     * @param distanceM
     * @return
     */

    @NonNull
    public GeoLocation destinationFromLocation(double bearing, double distanceM) {
        return destinationFromLocation(mLatDeg, mLonDeg, bearing, distanceM);
    }

    /**
     * Returns the distance from this location to the given latDeg and lonDeg
     *
     * @param latDeg
     * @param lonDeg
     * @return
     */
    public double distanceTo(double latDeg, double lonDeg) {
        // Great-circle distance in meters, in which elevation plays no part.
        return distanceBetweenM(this.getLatDeg(), this.getLonDeg(), latDeg, lonDeg);
    }

    public double distanceToM(@NonNull GeoLocation l) {
        final double dist = distanceBetweenM(this, l);
        return dist;
    }

    /***
     * Returns the distance to the given location
     *
     * @param mLocation
     * @return
     */
    public double distanceToM(@NonNull Location mLocation) {
        // Only the latitude and longitude of the Android Location are read; its altitude is
        // ignored.
        return distanceBetweenM(this.getLatDeg(), this.getLonDeg(), mLocation.getLatitude(), mLocation.getLongitude());
    }

    /**
     * This method returns the bearing from startLocation to endLocation.
     * <p>
     * Important to remember. You must convert latitude and longitude to radians. And bearing is in
     * radians also. Convert bearing to degrees.
     *
     * @param startLocation Starting location
     * @param endLocation   Ending Location
     * @return an Angle that represents the bearing between the startLocation and endLocation.
     */
    @NonNull
    public static Angle bearingBetween(@NonNull GeoLocation startLocation, @NonNull GeoLocation endLocation) {
        double lat1 = startLocation.getLatRad();
        double lat2 = endLocation.getLatRad();
        double l1 = startLocation.getLonRad();
        double l2 = endLocation.getLonRad();

        // Initial great-circle bearing. Identical points give atan2(0, 0) = 0, which is due north.
        double y = Math.sin(l2 - l1) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(l2 - l1);
        double bearingRads = Math.atan2(y, x);

        // atan2 returns (-π, π], and these steps map it to [0, 2π). Due west comes back as -π/2
        // and ends as 3π/2. The second modulo turns a tiny negative that rounds up to exactly 2π
        // into 0.
        bearingRads %= 2.0 * Math.PI;
        if (bearingRads < 0.0) {
            bearingRads += 2.0 * Math.PI;
        }
        bearingRads %= 2.0 * Math.PI;

        return Angle.fromRadians(bearingRads);
    }

    /**
     * This method returns a Location that is destinationDistanceM meters away from
     * startLocation with a bearing of bearingDegrees.
     *
     * @param startLatDeg      Starting location lat
     * @param startLonDeg      Starting location lon
     * @param bearingDegrees   bearingDegrees
     * @param destinationDistanceM distance in meters.
     * @return a Location that is bearingFromStart meters away from startLocation.
     */
    @NonNull
    public static GeoLocation destinationFromLocation(double startLatDeg, double startLonDeg, double bearingDegrees,
                                                      double destinationDistanceM) {
        // Mean Earth radius. The degree factor in GeoDataSource implies about 6370.7 km, so
        // measuring back a destination made here can differ by about 5 parts in 100000.
        double EARTH_RADIUS_M = 6371 * 1000.0d;
        final double angularDistanceRadians = destinationDistanceM / (EARTH_RADIUS_M); // Calculate the angular distance moved

        final double radBearing = Angle.deg_to_rad(bearingDegrees);

        final double radLatStart = Angle.deg_to_rad(startLatDeg);
        final double radLonStart = Angle.deg_to_rad(startLonDeg);

        final double sinRadLatStart = Math.sin(radLatStart);
        final double cosAngDistRadians = Math.cos(angularDistanceRadians);
        final double cosRadLatStart = Math.cos(radLatStart);
        final double sinAngDistRadians = Math.sin(angularDistanceRadians);
        final double cosRadBearing = Math.cos(radBearing);
        final double sinRadBearing = Math.sin(radBearing);

        // asin keeps the end latitude within [-90°, 90°].
        final double radLatEnd = Math.asin((sinRadLatStart * cosAngDistRadians) + (cosRadLatStart * sinAngDistRadians
                                                                                   * cosRadBearing));

        // t3 is the change in longitude. The next line wraps the sum, so a path across ±180° lands
        // in [-180°, 180°).
        double t3 = Math.atan2(sinRadBearing * sinAngDistRadians * cosRadLatStart, cosAngDistRadians - sinRadLatStart
                                                                                   * Math.sin(radLatEnd));
        // Normalise the end longitude into [-PI, PI)
        final double radLonEnd = (radLonStart + t3 + 3.0 * Math.PI) % (2.0 * Math.PI) - Math.PI;

        final double latDegEnd = Angle.rad_to_deg(radLatEnd);
        final double lonDegEnd = Angle.rad_to_deg(radLonEnd);

        // The new point has elevation 0 and time 0, whatever the start had.
        return new GeoLocation(latDegEnd, lonDegEnd);
    }

    public static double distanceBetweenM(@NonNull GeoLocation l1, @NonNull GeoLocation l2) {
        return GeoDataSource.distanceBetweenM(l1, l2);
    }

    public static double distanceBetweenM(double lat1, double lon1, double lat2, double lon2) {
        return GeoDataSource.distanceBetweenM(lat1, lon1, lat2, lon2);
    }


    public static GeoLocation fromAndroidLocation(@NonNull Location location) {
        return new GeoLocation(location.getLatitude(), location.getLongitude(), location.getAltitude());
    }


    /**
     * Returns a point that is fraction along the line between start and end.
     *
     * @param start    line segment start
     * @param end      line segment end
     * @param fraction 0-1
     * @return
     */
    @NonNull
    public static GeoLocation geoLocationBetweenLocations(@NonNull GeoLocation start, @NonNull GeoLocation end, double fraction) {
        // This is straight interpolation in degrees, not along a great circle. Fractions outside
        // 0–1 extrapolate. Longitudes 179 and -179 at 0.5 give 0, not ±180.
        double lat = (end.mLatDeg * fraction) + start.mLatDeg * (1 - fraction);
        double lon = (end.mLonDeg * fraction) + start.mLonDeg * (1 - fraction);
        double elev = (end.getElevM() * fraction) + start.getElevM() * (1 - fraction);

        return new GeoLocation(lat, lon, elev);
    }


    /**
     * Projects the point onto the segment in a flat lon/lat plane, weighting a degree on either
     * axis equally. The returned distance is in great-circle meters to that projected point.
     */
    @NonNull
    public static Pair<GeoLocation, Double> shortestDistance(@NonNull GeoLocation point, @NonNull GeoLocation lineStart, @NonNull GeoLocation lineEnd) {

        GeoLocation closest;

        double dx = point.getLonDeg() - lineStart.getLonDeg();
        double dy = point.getLatDeg() - lineStart.getLatDeg();
        double dx2 = lineEnd.getLonDeg() - lineStart.getLonDeg();
        double dy2 = lineEnd.getLatDeg() - lineStart.getLatDeg();

        double dot = dx * dx2 + dy * dy2;
        double len_sq = dx2 * dx2 + dy2 * dy2;

        // A point before the start and a zero-length segment (dot and len_sq both 0) both give
        // lineStart, so the division below never sees len_sq = 0.
        if (dot <= 0) {
            // The endpoint instance itself is returned, so it keeps its time.
            closest = lineStart;

        } else if (len_sq < dot) {
            closest = lineEnd;

        } else {
            // param lies in (0, 1] here, and elevation is interpolated by the same fraction.
            double param = dot / len_sq;
            double xx = lineStart.getLonDeg() + param * dx2;
            double yy = lineStart.getLatDeg() + param * dy2;
            double zz = lineStart.getElevM() + param * (lineEnd.getElevM() - lineStart.getElevM());

            // The constructor order is lat, lon, elev, so yy comes before xx.
            closest = new GeoLocation(yy, xx, zz);
        }


        final double dist = distanceBetweenM(point, closest);

        return new Pair<>(closest, dist);
    }
}
