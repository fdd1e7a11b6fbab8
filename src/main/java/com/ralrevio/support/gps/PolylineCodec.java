/*
 * Converts between point sequences and a compact text polyline. Each latitude and longitude is
 * rounded to 1e-5 degrees, stored as a difference from the previous point, and written as 5-bit
 * character groups. Encoding pulls points from a PointProvider. Decoding pushes each pair to a
 * PolylineLatLonCallback, and the instance decode uses that callback to build an Array through a
 * PointFactory.
 */
package com.ralrevio.support.gps;

import android.support.annotation.NonNull;

import com.ralrevio.common.util.Array;

public class PolylineCodec<T> {

    public abstract static class PointProvider {
        public abstract int getSize();
        public abstract double getLatitude(int index);
        public abstract double getLongitude(int index);
    }

    public abstract static class PointFactory <T> {
        public abstract T newPoint(double lat, double lon);
    }

    public interface PolylineLatLonCallback {
        void onPolylineLatLon(double lat, double lon);
    }

    /**
     * Points are added in string order, and an empty string yields an empty Array.
     */
    public @NonNull Array<T> decode(@NonNull final String encodedPolyline, final @NonNull PointFactory<T> pointFactory) {
        final Array<T> path = new Array<>();
        PolylineCodec.decode(encodedPolyline, new PolylineLatLonCallback() {
            @Override
            public void onPolylineLatLon(double lat, double lon) {
                path.add(pointFactory.newPoint(lat, lon));
            }
        });
        return path;
    }


    static public void decode(@NonNull String encodedPolyline, @NonNull PolylineLatLonCallback callback) {
        int index = 0;
        int len = encodedPolyline.length();
        int lat = 0;
        int lng = 0;

        // A string that ends partway through a value makes charAt throw
        // StringIndexOutOfBoundsException.
        while (index < len) {
            int b;
            int shift = 0;
            // Starting at 1 and subtracting one extra per character cancels the 0x20 continuation
            // bits: each continuing chunk leaves 0x1f at its shift and the last chunk removes one
            // unit there. So '?' gives b = -1 and result 0.
            int result = 0x01;
            do {
                b = encodedPolyline.charAt(index++) - 63 - 1;
                result += b << shift;
                shift += 5;
            } while (b >= 0x1f);
            // The low bit carries the sign. Odd results invert, so 3 becomes ~1 = -2, while 2
            // becomes 1.
            lat += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));

            shift = 0;
            result = 0x01;
            do {
                b = encodedPolyline.charAt(index++) - 63 - 1;
                result += b << shift;
                shift += 5;
            } while (b >= 0x1f);
            lng += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));

            // lat and lng accumulate the deltas in integer units of 1e-5 degrees and are scaled
            // back to degrees here.
            callback.onPolylineLatLon(lat * 1e-5, lng * 1e-5);
        }
    }

    /**
     * An encoding utility which will convert the points of a provider into an encoded path.
     *
     * @param pointProvider provides the lat/lng pairs to encode
     * @return the encoded series of points passed into it.
     */
    static public @NonNull String encode(@NonNull PointProvider pointProvider) {

        long lat, lng;
        long prevLat = 0;
        long prevLng = 0;
        StringBuffer sb = new StringBuffer();

        for(int i = 0, len = pointProvider.getSize(); i < len; ++i) {
            // Each delta is taken between already rounded values, so rounding errors do not build
            // up along the path.
            lat = Math.round(pointProvider.getLatitude(i) * 1e5);
            lng = Math.round(pointProvider.getLongitude(i) * 1e5);

            encode(lat - prevLat, sb);
            encode(lng - prevLng, sb);

            prevLat = lat;
            prevLng = lng;
        }

        return sb.toString();
    }



    static private void encode(long coordinate, @NonNull StringBuffer sb) {

        // Shifting left and inverting negatives puts the sign in the low bit; -1 becomes 1 and 1
        // becomes 2.
        coordinate = coordinate < 0 ? ~(coordinate << 1) : coordinate << 1;
        // Emits 5-bit groups, least significant first, with 0x20 marking that more follow. Adding
        // 63 keeps every character between '?' and '~'.
        while (coordinate >= 0x20) {
            sb.append(Character.toChars((int) ((0x20 | (coordinate & 0x1f)) + 63)));
            coordinate >>= 5;
        }
        sb.append(Character.toChars((int) (coordinate + 63)));
    }
}
