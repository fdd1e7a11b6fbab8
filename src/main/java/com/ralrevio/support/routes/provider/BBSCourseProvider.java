/*
 * Lists and downloads Best Bike Split courses through a BestBikeSplitClient created from the given
 * Context. getRouteSummaries asks the client for the course list, reads its "courses" array and
 * turns each entry into a summary route with BBSFactory. getRoute fetches one course by its
 * numeric provider id, builds the full route and then writes the raw JSON response to the caller's
 * file. Failures of a whole request are logged and returned as null, while a bad single list entry
 * is skipped so the rest still load.
 */
package com.ralrevio.support.routes.provider;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.io.JsonHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.routes.StdRouteProviderType;
import com.ralrevio.support.routes.factory.BBSFactory;
import com.ralrevio.support.routes.model.Route;
import com.ralrevio.support.routes.model.RouteImplem;
import com.ralrevio.support.share.BestBikeSplitClient;
import com.ralrevio.support.share.OAuth2Client;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Retrieve Best Bike Split courses from the cloud.
 */
public class BBSCourseProvider extends RouteProvider {

    @NonNull
    private static final Logger L = new Logger("BBSCourseProvider");

    @NonNull
    private final BestBikeSplitClient mClient;

    //
    // Life cycle
    //

    public BBSCourseProvider(@NonNull Context context) {
        // Every network call in this class goes through this client, and isAuthenticated reports
        // its authorization state.
        mClient = new BestBikeSplitClient(context);
    }

    //
    // Abstract
    //

    @Override
    public boolean requiresNetwork() {
        return true;
    }

    @Override
    @NonNull
    public StdRouteProviderType getStdRouteProviderType() {
        return StdRouteProviderType.BBSCOURSE;
    }

    @Override
    public boolean isAuthenticated() {
        return mClient.isAuthorized();
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    @Override
    @Nullable
    protected List<Route> getRouteSummaries() {
        OAuth2Client.OAuth2ClientResult result = mClient.fetchCourses();

        JSONObject rsp = null;
        // Stays 0 when the client returns no result at all, so that case ends in the failure
        // branch below rather than the empty-account branch.
        int rspCode = 0;

        if (result != null) {
            rsp = result.getJSONObjectResult();
            rspCode = result.getRspCode();
        }

        if (rsp == null) {
            // Only a 404 with no body counts as an account with no courses. For example, rspCode 0
            // or 500 returns null, while 404 carries on with an empty list.
            if (rspCode != 404) {
                L.e("getRouteSummaries fetchCourses FAILED");
                return null;
            }

            // No courses in users BBS account

            rsp = new JSONObject();
            // An empty "courses" array lets the normal parsing path run and return an empty,
            // non-null list.
            JsonHelper.put(rsp, "courses", new JSONArray());
        }

        Object coursesObj = JsonHelper.query(rsp, "courses");

        // A null or non-array value under "courses" means the response has an unexpected shape, so
        // the whole listing fails instead of returning a partial result.
        if (coursesObj == null || !(coursesObj instanceof JSONArray)) {
            L.e("getRouteSummaries unexpected JSON format", coursesObj);
            return null;
        }

        JSONArray courses = (JSONArray) coursesObj;

        List<Route> routes = new ArrayList<>();

        int nCourses = courses.length();

        for (int i = 0; i < nCourses; i++) {
            JSONObject course = null;

            try {
                course = courses.getJSONObject(i);
            } catch (JSONException e) {
                L.e("getRouteSummaries JSONException at index", i, e);
                e.printStackTrace();
                // A malformed entry is logged and skipped, and later entries still load.
                continue;
            }

            if (course == null) {
                L.w("getRouteSummaries course null");
                continue;
            }

            // Passing false builds a summary from the list entry, while getRoute passes true for
            // the full course response.
            RouteImplem.Builder routeBuilder = BBSFactory.fromJson(course, getStdRouteProviderType(), false);

            if (routeBuilder == null) {
                L.e("getRouteSummaries BBSFactory.fromJson FAILED");
                continue;
            }

            RouteImplem route = routeBuilder.build();

            if (route == null) {
                L.e("getRouteSummaries builder.build FAILED");
                continue;
            }

            L.v("getRouteSummaries adding", route);
            routes.add(route);
        }

        L.v("getRouteSummaries OK", routes.size());
        return routes;
    }

    @Override
    @Nullable
    public Route getRoute(@NonNull Route route, @NonNull File saveFile) {
        String providerId = route.getProviderId();

        L.v("getRoute", providerId, saveFile);

        // providerId must be a decimal long string, because Long.parseLong throws
        // NumberFormatException on anything else and it is not caught here.
        JSONObject rsp = mClient.fetchCourse(Long.parseLong(providerId));

        if (rsp == null) {
            L.e("getRoute fetchCourse FAILED");
            return null;
        }

        RouteImplem.Builder builder = BBSFactory.fromJson(rsp, getStdRouteProviderType(), true);

        if (builder == null) {
            L.e("getRoute BBSFactory.fromJson FAILED");
            return null;
        }

        final RouteImplem savedRoute = builder.build();

        if (savedRoute == null) {
            L.e("getRoute builder.build FAILED");
            return null;
        }

        // The raw response is written only after it has parsed and built, so saveFile never
        // receives JSON that failed to become a route. If writing fails, null is returned even
        // though the route was built.
        if (!JsonHelper.writeToFile(rsp, saveFile)) {
            L.e("getRoute JsonHelper.writeToFile FAILED");
            return null;
        }

        L.v("getRoute OK");

        return savedRoute;
    }
}
