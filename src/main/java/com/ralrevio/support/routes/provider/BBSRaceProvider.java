/*
 * Lists and downloads Best Bike Split races, following the same steps as the course provider but
 * against the client's race calls and the "races" array. getRouteSummaries turns each list entry
 * into a summary route through BBSFactory with the full flag off. getRoute fetches one race by
 * numeric id, builds it with the flag on and then saves the raw JSON. A failed whole request
 * yields null, while single bad entries are skipped.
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
 * Retrieve Best Bike Split Races from the cloud.
 */
public class BBSRaceProvider extends RouteProvider {

    @NonNull
    private static final Logger L = new Logger("BBSRaceProvider");

    @NonNull
    private final BestBikeSplitClient mClient;

    public BBSRaceProvider(@NonNull Context context) {
        mClient = new BestBikeSplitClient(context);
    }

    @Override
    public boolean requiresNetwork() {
        return true;
    }

    @Override
    @NonNull
    public StdRouteProviderType getStdRouteProviderType() {
        return StdRouteProviderType.BBSRACE;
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
    public Route getRoute(@NonNull Route route, @NonNull File saveFile) {
        String providerId = route.getProviderId();

        // providerId must be a decimal long, because Long.parseLong throws NumberFormatException
        // on anything else and that exception reaches the caller.
        long id = Long.parseLong(providerId);

        JSONObject rsp = mClient.fetchRace(id);

        if (rsp == null) {
            L.e("getRoute failed to get route from client");
            return null;
        }

        RouteImplem.Builder builder = BBSFactory.fromJson(rsp, getStdRouteProviderType(), true);

        if (builder == null) {
            L.e("getRoute failed create route builder from JSON");
            return null;
        }

        RouteImplem r = builder.build();

        if (r == null) {
            L.e("getRoute failed build route from builder");
            return null;
        }

        // Saving comes last, so the file holds only a response that already built into a route. A
        // failed write discards the built route and returns null.
        if (JsonHelper.writeToFile(rsp, saveFile)) {
            return r;
        }

        L.e("Failed to save route file");
        return null;
    }

    @Override
    @Nullable
    protected List<Route> getRouteSummaries() {
        // Created before the fetch so that entries can be added while iterating; on a failed fetch
        // it is dropped and null is returned.
        List<Route> bbsRaceRoutes = new ArrayList<>();

        OAuth2Client.OAuth2ClientResult result = mClient.fetchRaces();

        JSONObject rsp = null;
        // Left at 0 when fetchRaces returns null, which is not 404 and so ends in the failure
        // branch.
        int rspCode = 0;

        if (result != null) {
            rsp = result.getJSONObjectResult();
            rspCode = result.getRspCode();
        }

        if (rsp == null) {
            // A 404 without a body means the account has no races. For example, rspCode 404 yields
            // an empty list, while 0 or 500 yields null.
            if (rspCode != 404) {
                L.e("getRouteSummaries fetchCourses FAILED");
                return null;
            }

            // No races in users BBS account

            rsp = new JSONObject();
            // An empty "races" array lets the normal parsing below produce the empty list.
            JsonHelper.put(rsp, "races", new JSONArray());
        }

        Object raceObj = JsonHelper.query(rsp, "races");

        if (raceObj == null || !(raceObj instanceof JSONArray)) {
            L.e("getRouteSummaries unexpected JSON format", raceObj);
            return null;
        }

        JSONArray raceArr = (JSONArray) raceObj;

        int nRaces = raceArr.length();

        for (int i = 0; i < nRaces; i++) {
            JSONObject raceJson = null;

            try {
                raceJson = raceArr.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
                L.e("getRouteSummaries failed to get race JSON from array index", i, "exception", e);
                continue;
            }

            // Null entries are skipped without a log line, unlike the other skip paths in this
            // loop.
            if (raceJson == null) continue;

            // false asks BBSFactory for a summary built from the list entry, rather than the full
            // route that getRoute builds.
            RouteImplem.Builder builder = BBSFactory.fromJson(raceJson, getStdRouteProviderType(), false);

            if (builder == null) {
                L.e("getRouteSummaries failed create route builder from JSON");
                continue;
            }

            RouteImplem r = builder.build();

            if (r == null) {
                L.e("getRouteSummaries failed build route from builder");
                continue;
            }

            L.i("getRouteSummaries adding route", r);
            bbsRaceRoutes.add(r);
        }

        L.i("getRouteSummaries size", bbsRaceRoutes.size());
        return bbsRaceRoutes;
    }
}
