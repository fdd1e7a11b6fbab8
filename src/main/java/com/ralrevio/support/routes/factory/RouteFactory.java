/*
 * Picks the parser for a route file and returns a filled RouteImplem builder, or null when the
 * file can't be decoded. The type is resolved in this order: the given value, then the filename,
 * then the provider. If all of these leave it UNKNOWN, the method calls itself with GPX, TCX and
 * FIT in turn and keeps the first result that parses. The switch then hands the file to the
 * factory for that type, and asks for detail loading from the JSON factories that take such a
 * flag.
 */
package com.ralrevio.support.routes.factory;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.io.JsonHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.app.Hockey;
import com.ralrevio.support.routes.StdRouteFileType;
import com.ralrevio.support.routes.StdRouteProviderType;
import com.ralrevio.support.routes.model.RouteImplem;
import com.ralrevio.support.routes.model.RouteImplem.Builder;

import java.io.File;

import org.json.JSONObject;

public class RouteFactory {

    @NonNull
    private static final Logger L = new Logger("RouteFactory");

    /**
     * A null routeFileType is treated as UNKNOWN, and each later lookup runs only while the type
     * is still UNKNOWN.
     */
    @Nullable
    public static RouteImplem.Builder fromFile(@NonNull File file,
                                               @NonNull StdRouteProviderType provider,
                                               @Nullable StdRouteFileType routeFileType) {
        L.d("fromFile", file, provider, routeFileType);

        if (routeFileType == null) {
            routeFileType = StdRouteFileType.UNKNOWN;
        }

        if (routeFileType == StdRouteFileType.UNKNOWN) {
            routeFileType = StdRouteFileType.fromFilename(file.getAbsolutePath());
            L.i("fromFile getting fileType from filename", routeFileType);
        }

        if (routeFileType == StdRouteFileType.UNKNOWN) {
            routeFileType = StdRouteFileType.fromStdRouteProviderType(provider);
            L.i("fromFile getting fileType from provider", routeFileType);
        }

        // The recursive calls pass an explicit type, so they go straight to the switch and can't
        // recurse again. A file is tried as GPX first, and one that parses as GPX is never tried
        // as TCX or FIT.
        if (routeFileType == StdRouteFileType.UNKNOWN) {
            L.w("fromFile fileType still unknown, checking GPX");

            Builder gpxRouteBuilder = RouteFactory.fromFile(file, provider,StdRouteFileType.GPX);
            if (gpxRouteBuilder != null) {
                L.w("fromFile fileType is GPX");
                return gpxRouteBuilder;
            }

            L.w("fromFile fileType still unknown, checking TCX");

            Builder tcxRouteBuilder = RouteFactory.fromFile(file, provider, StdRouteFileType.TCX);
            if (tcxRouteBuilder != null) {
                L.w("fromFile fileType is TCX");
                return tcxRouteBuilder;
            }

            L.w("fromFile fileType still unknown, checking FIT");

            Builder fitRouteBuilder = RouteFactory.fromFile(file, provider, StdRouteFileType.FIT);
            if (fitRouteBuilder != null) {
                L.w("fromFile fileType is FIT");
                return fitRouteBuilder;
            }

            L.e("fromFile fileType is neither GPX nor TCX nor FIT");
            return null;
        }

        switch (routeFileType) {
            case GPX: {

                String filename = file.getName();
                // The route name is the filename with every ".gpx" removed, case-sensitively:
                // "ride.gpx" gives "ride", but "ride.GPX" keeps its full name.
                String name = filename.replace(".gpx", "");
                Builder builder = new Builder(provider, name, filename, StdRouteFileType.GPX);
                if (GPXFactory.fromFile(file, builder)) {
                    return builder;
                } else {
                    return null;
                }
            }
            case TCX: {

                String filename = file.getName();
                String name = filename.replace(".tcx", "");
                Builder builder = new Builder(provider, name, filename, StdRouteFileType.TCX);
                // The builder is returned only when the TCX parser reports success, so a partly
                // filled builder is thrown away.
                if (TCXFactory.fromFile(file, builder)) {
                    return builder;
                } else {
                    return null;
                }
            }
            case FIT: {

                String filename = file.getName();
                String name = filename.replace(".fit", "");
                Builder builder = new Builder(provider, name, filename, StdRouteFileType.FIT);
                if (new StdFitRouteDecoder(file, builder).decode()) {
                    return builder;
                } else {
                    return null;
                }
            }
            // The JSON types build their own builder inside the factory rather than receiving one.
            // A file that can't be read as a JSON object returns null.
            case STRAVA_JSON: {
                JSONObject json = JsonHelper.fromFile(file);
                if (json != null) {
                    return StravaFactory.fromJson(json, true);
                } else {
                    L.e("fromFile JsonHelper.fromJson returned null");
                    return null;
                }
            }
            case RWGPS_JSON: {
                return RWGPSFactory.decodeRouteFile(file, true);
            }
            case BBS_RACE_JSON: {
                JSONObject json = JsonHelper.fromFile(file);
                if (json != null) {
                    return BBSFactory.fromJson(json, provider, true);
                } else {
                    L.e("fromFile JsonHelper.fromJson returned null");
                    return null;
                }
            }
            case KAMOOT_JSON: {
                return KomootFactory.decodeTourFile(file, provider);
            }
            case UNKNOWN:
            case NO_FILE:
                return null;
            // Types not listed here are passed to Hockey.assert_ before null is returned.
            default:
                Hockey.assert_(routeFileType);
                return null;
        }
    }
}
