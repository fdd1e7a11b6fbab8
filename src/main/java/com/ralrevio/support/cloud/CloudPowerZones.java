/*
 * Holds a user's power-zone settings as a JSON object that is read from and posted to the per-user
 * power-zones URL, and exposes them to the config layer by StdCfgType. fetch sends an asynchronous
 * GET. When the result succeeds with a JSON object, its onPreComplete hook builds the instance
 * through create, and the later onComplete hook forwards that same instance. getCfgValue and
 * setCfgValue route each of the nine types in CFG_ITEMS to one typed getter or setter over the
 * JSON returned by getJson. save then posts that whole JSON back.
 */
package com.ralrevio.support.cloud;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.io.JsonHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.net.NetRequest.NetRequestMethod;
import com.ralrevio.common.net.NetResult;
import com.ralrevio.support.database.StdCfgManager.StdCfgType;

import java.util.Arrays;
import java.util.Collection;

import org.json.JSONObject;

public class CloudPowerZones extends CloudObject implements CloudCfgProvider {
    @NonNull
    private static final Logger L = new Logger("CloudPowerZones");

    /**
     * JSON keys for the seven zone ceilings. The getters read them, the setters write them, create
     * passes them to fixNumber, and save sends them to the server, so renaming one changes the
     * posted body.
     */
    private static final String ZONE_1 = "zone_1";

    private static final String ZONE_2 = "zone_2";

    private static final String ZONE_3 = "zone_3";

    private static final String ZONE_4 = "zone_4";

    private static final String ZONE_5 = "zone_5";

    private static final String ZONE_6 = "zone_6";

    private static final String ZONE_7 = "zone_7";

    /**
     * Key for the number of zones; getZoneCount accepts only 6, 7 or 8 when reading it back.
     */
    private static final String ZONE_COUNT = "zone_count";

    private static final String FTP = "ftp";

    /**
     * Config types this provider answers for; supportsCfgType checks membership here, and each
     * entry has its own case in both getCfgValue and setCfgValue, so adding a type means touching
     * all three places.
     */
    @NonNull
    public static final Collection<StdCfgType> CFG_ITEMS = Arrays.asList(
            StdCfgType.PWR_ZONE_1_CEIL,
            StdCfgType.PWR_ZONE_2_CEIL,
            StdCfgType.PWR_ZONE_3_CEIL,
            StdCfgType.PWR_ZONE_4_CEIL,
            StdCfgType.PWR_ZONE_5_CEIL,
            StdCfgType.PWR_ZONE_6_CEIL,
            StdCfgType.PWR_ZONE_7_CEIL,
            StdCfgType.PWR_ZONE_COUNT,
            StdCfgType.POWER_FTP
    );

    /**
     * Private so that instances come only from create, which first passes the number keys through
     * fixNumber.
     */
    private CloudPowerZones(@NonNull CloudId id, @NonNull JSONObject json) {
        super(id, json);
    }

    /**
     * Returns a possibly null Integer for the requested type. It returns null with a warning for
     * types outside CFG_ITEMS, and PWR_ZONE_COUNT goes through getZoneCount, so an out-of-range
     * count also reads as null.
     */
    @Override
    @Nullable
    public Object getCfgValue(@NonNull StdCfgType cfgType) {
        switch (cfgType) {
        case PWR_ZONE_1_CEIL:
            return getZone1();
        case PWR_ZONE_2_CEIL:
            return getZone2();
        case PWR_ZONE_3_CEIL:
            return getZone3();
        case PWR_ZONE_4_CEIL:
            return getZone4();
        case PWR_ZONE_5_CEIL:
            return getZone5();
        case PWR_ZONE_6_CEIL:
            return getZone6();
        case PWR_ZONE_7_CEIL:
            return getZone7();
        case PWR_ZONE_COUNT:
            return getZoneCount();
        case POWER_FTP:
            return getFtp();
        default:
            L.w("getCfgValue unexpected", cfgType);
            return null;
        }
    }

    @Nullable
    public Integer getFtp() {
        return getInteger(FTP);
    }

    /**
     * Reads user_id, which has no config type and is not part of CFG_ITEMS.
     */
    @Nullable
    public Integer getUserID() {
        return getInteger("user_id");
    }

    @Nullable
    public Integer getZone1() {
        return getInteger(ZONE_1);
    }

    @Nullable
    public Integer getZone2() {
        return getInteger(ZONE_2);
    }

    @Nullable
    public Integer getZone3() {
        return getInteger(ZONE_3);
    }

    @Nullable
    public Integer getZone4() {
        return getInteger(ZONE_4);
    }

    @Nullable
    public Integer getZone5() {
        return getInteger(ZONE_5);
    }

    @Nullable
    public Integer getZone6() {
        return getInteger(ZONE_6);
    }

    @Nullable
    public Integer getZone7() {
        return getInteger(ZONE_7);
    }

    @Nullable
    public Integer getZoneCount() {
        Integer zoneCount = getInteger(ZONE_COUNT);
        if (zoneCount == null) {
            return null;
        }
        // Only 6, 7 or 8 pass; for example a stored 5 is logged as an error and returns null, the
        // same result as a missing key.
        if ((zoneCount == 6) || (zoneCount == 7) || (zoneCount == 8)) {
            return zoneCount;
        } else {
            L.e("getZoneCount invalid zone", zoneCount, "we only accept 6,7,8");
            return null;
        }
    }

    /**
     * Posts the current JSON, including values changed through the setters, to the same per-user
     * URL that fetch reads, with the CloudId's access token; the callback receives the raw
     * NetResult.
     */
    @Override
    public void save(@NonNull NetResult.NetResultCallback callback) {
        L.v("save");
        CloudId cloudId = getCloudId();
        String url = getCloudServerType().getPwrZonesUrl(cloudId.getUserId());
        CloudRequest request = new CloudRequest(url, NetRequestMethod.POST, cloudId.getAccessToken());
        request.set(getJson());
        request.async(callback);
    }

    /**
     * Every supported type expects an Integer: any other object makes the cast throw
     * ClassCastException. Returns what JsonHelper.put reports, or false with a warning for types
     * outside CFG_ITEMS.
     */
    @Override
    public boolean setCfgValue(@NonNull StdCfgType cfgType, @NonNull Object cfgValue) {
        switch (cfgType) {
        case PWR_ZONE_1_CEIL:
            return setZone1((Integer) cfgValue);
        case PWR_ZONE_2_CEIL:
            return setZone2((Integer) cfgValue);
        case PWR_ZONE_3_CEIL:
            return setZone3((Integer) cfgValue);
        case PWR_ZONE_4_CEIL:
            return setZone4((Integer) cfgValue);
        case PWR_ZONE_5_CEIL:
            return setZone5((Integer) cfgValue);
        case PWR_ZONE_6_CEIL:
            return setZone6((Integer) cfgValue);
        case PWR_ZONE_7_CEIL:
            return setZone7((Integer) cfgValue);
        case PWR_ZONE_COUNT:
            return setZoneCount((Integer) cfgValue);
        case POWER_FTP:
            return setFtp((Integer) cfgValue);
        default:
            L.w("setCfgValue unexpected", cfgType, cfgValue);
            return false;
        }
    }

    /**
     * Each setter only changes the local JSON; nothing reaches the server until save is called.
     */
    public boolean setFtp(int ftp) {
        return JsonHelper.put(getJson(), FTP, ftp);
    }

    public boolean setZone1(int ceil) {
        return JsonHelper.put(getJson(), ZONE_1, ceil);
    }

    public boolean setZone2(int ceil) {
        return JsonHelper.put(getJson(), ZONE_2, ceil);
    }

    public boolean setZone3(int ceil) {
        return JsonHelper.put(getJson(), ZONE_3, ceil);
    }

    public boolean setZone4(int ceil) {
        return JsonHelper.put(getJson(), ZONE_4, ceil);
    }

    public boolean setZone5(int ceil) {
        return JsonHelper.put(getJson(), ZONE_5, ceil);
    }

    public boolean setZone6(int ceil) {
        return JsonHelper.put(getJson(), ZONE_6, ceil);
    }

    public boolean setZone7(int ceil) {
        return JsonHelper.put(getJson(), ZONE_7, ceil);
    }

    /**
     * Writes any int without checking; a value such as 9 is stored, but getZoneCount later returns
     * null for it.
     */
    public boolean setZoneCount(int zoneCount) {
        return JsonHelper.put(getJson(), ZONE_COUNT, zoneCount);
    }

    @Override
    public boolean supportsCfgType(@NonNull StdCfgType cfgType) {
        return CFG_ITEMS.contains(cfgType);
    }

    /**
     * The anonymous callback keeps the built object in a field. The object is created in
     * onPreComplete, and onComplete only forwards that field, so both callbacks receive null when
     * the result failed or carried no JSON object.
     */
    public static void fetch(@NonNull CloudId cloudId, @NonNull final CloudObjectCallback<CloudPowerZones> callback) {
        String url = cloudId.getCloudServerType().getPwrZonesUrl(cloudId.getUserId());
        CloudRequest request = new CloudRequest(url, NetRequestMethod.GET, cloudId.getAccessToken());

        L.v(">> CloudRequest GET in fetch");

        request.async(new NetResult.NetResultCallback() {

            CloudPowerZones cloudPowerZones;

            @Override
            public void onComplete(@NonNull NetResult result) {
                JSONObject json = result.getJSONObject();
                // ok only chooses how the completion is logged here; the outcome was already
                // decided in onPreComplete.
                boolean ok = result.success() && (json != null);
                L.ve(ok, "<< CloudRequest GET onComplete in fetch", result);

                callback.onComplete(result, cloudPowerZones);
            }

            @Override
            public void onPreComplete(@NonNull NetResult result) {
                JSONObject json = result.getJSONObject();
                boolean ok = result.success() && (json != null);
                L.ve(ok, "<< CloudRequest GET onPreComplete in fetch", result);

                if (ok) {
                    cloudPowerZones = create(cloudId, json);
                    callback.onPreComplete(result, cloudPowerZones);
                } else {
                    callback.onPreComplete(result, null);
                }
            }
        });
    }

    /**
     * Passes the seven zone keys and ftp through fixNumber with 0 as the default before wrapping
     * the JSON. zone_count is left untouched here and is checked on read instead.
     */
    @Nullable
    private static CloudPowerZones create(@NonNull CloudId id, @NonNull JSONObject json) {
        fixNumber(json, ZONE_1, 0);
        fixNumber(json, ZONE_2, 0);
        fixNumber(json, ZONE_3, 0);
        fixNumber(json, ZONE_4, 0);
        fixNumber(json, ZONE_5, 0);
        fixNumber(json, ZONE_6, 0);
        fixNumber(json, ZONE_7, 0);
        fixNumber(json, FTP, 0);

        return new CloudPowerZones(id, json);
    }

    @NonNull
    @Override
    public String toString() {
        return "CloudPowerZones []";
    }
}
