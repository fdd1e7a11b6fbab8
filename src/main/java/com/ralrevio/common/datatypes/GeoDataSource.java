package com.ralrevio.common.datatypes;

import android.support.annotation.NonNull;

/**
 * This class provides distance between two points.
 */
class GeoDataSource {

    /**
     * This function converts decimal degrees to radians :
     * <br/>
     * :: This function converts decimal degrees to radians
     */
    private static double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    /**
     * This function converts radians to decimal degrees :
     * <br/>
     * ::::::::::::::::::::::::::::::
     * <br/>
     * :: This function converts radians to decimal degrees
     */
    private static double rad2deg(double rad) {
        return (rad * 180 / Math.PI);
    }

    public static double distanceBetweenM(@NonNull GeoLocation location1, @NonNull GeoLocation location2) {
        return distanceBetweenM(location1.getLatDeg(),
                location1.getLonDeg(),
                location2.getLatDeg(),
                location2.getLonDeg());
    }

    // This Method Accept Latitude and Longitude For Two Cities And Returns
    // Distance In Meters
    public static double distanceBetweenM(double lat1, double lon1, double lat2, double lon2) {
        // 'K' makes distance return kilometers, which are then scaled here to meters.
        char unit = 'K';
        double distanceMeters = distance(lat1, lon1, lat2, lon2, unit) * 1000;
        return distanceMeters;
    }

    // This Method Accept Latitude and Longitude For Two Cities And Returns Distance In The Given Unit
    // ('K' kilometers, 'N' nautical miles, otherwise miles)

    private static double distance(double lat1, double lon1, double lat2, double lon2, char unit) {
        double distance;
        double theta = lon1 - lon2;
        double deltaLat = lat1 - lat2;
        // Points with exactly equal coordinates skip acos and return 0.
        if (deltaLat != 0 || theta != 0) {
            // Rounding can push the spherical law of cosines term just past ±1, where acos returns
            // NaN. The clamp keeps nearly identical points at a distance near zero.
            double deltaTheta = rad2deg(Math.acos(Math.max(-1.0, Math.min(1.0, Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2))
                                                                               + Math.cos(deg2rad(lat1))
                                                                                 * Math.cos(deg2rad(lat2))
                                                                                 * Math.cos(deg2rad(theta))))));
            // 60. Nautical Miles in a Degree
            // 1.1515. Miles in a Nautical Mile
            distance = deltaTheta * 60 * 1.1515;

            // Together with the factors above, one degree of arc is about 60 × 1.1515 × 1.609344 ≈
            // 111.19 km.
            if (unit == 'K') {
                distance = distance * 1.609344; // Kilometers in a Mile
            } else if (unit == 'N') {
                distance = distance * 0.8684; // Nautical Miles in a Mile
            }
        } else {
            distance = 0;
        }

        return distance;
    }
}
