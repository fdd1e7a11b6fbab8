/*
 * Wraps the user's heart rate zone record on the server: the ceilings of zones 1 to 5, plus
 * maximum and resting rates. Through CloudCfgProvider it maps six StdCfgManager types to those
 * JSON fields for reading and writing. fetch GETs the record from the user's HR zones URL and
 * fills missing numbers with zero, then returns it through a two-phase callback. save POSTs the
 * current JSON back to the same URL.
 */
package com.ralrevio.support.cloud;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.io.JsonHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.net.NetRequest.NetRequestMethod;
import com.ralrevio.common.net.NetResult;
import com.ralrevio.support.database.StdCfgManager;

import java.util.Arrays;
import java.util.Collection;

import org.json.JSONObject;

/**
 * Represents a <em>HRZones</em> on the Cloud server.
 */
public class CloudHeartRateZones extends CloudObject implements CloudCfgProvider {

    @NonNull
    private static final Logger L = new Logger("CloudHeartRateZones");

    /**
     * These are the only config types setCfgValue and getCfgValue handle. zone_5 has a getter and
     * setter but no config type here.
     */
    @NonNull
    public static final Collection<StdCfgManager.StdCfgType> CFG_ITEMS = Arrays.asList(
            StdCfgManager.StdCfgType.HR_ZONE_1_CEIL,
            StdCfgManager.StdCfgType.HR_ZONE_2_CEIL,
            StdCfgManager.StdCfgType.HR_ZONE_3_CEIL,
            StdCfgManager.StdCfgType.HR_ZONE_4_CEIL,
            StdCfgManager.StdCfgType.HR_MAX,
            StdCfgManager.StdCfgType.HR_RESTING);
    
    private CloudHeartRateZones(@NonNull CloudId cloudId, @NonNull JSONObject json) {
        super(cloudId, json);
    }
    
    public @Nullable Integer getMax() {
        return getInteger("maximum");
    }

    public @Nullable Integer getParticipantID() {
        return getInteger("participant_id");
    }
    
    public @Nullable Integer getResting() {
        return getInteger("resting");
    }
    public @Nullable Integer getZone1() {
        return getInteger("zone_1");
    }
    public @Nullable Integer getZone2() {
        return getInteger("zone_2");
    }
    public @Nullable Integer getZone3() {
        return getInteger("zone_3");
    }
    public @Nullable Integer getZone4() {
        return getInteger("zone_4");
    }
    public @Nullable Integer getZone5() {
        return getInteger("zone_5");
    }

    @Override // CloudCfgProvider
    public void save(@NonNull NetResult.NetResultCallback callback) {
        L.v("save");
        
        final CloudId cloudId = getCloudId();
        CloudServerType stype = getCloudServerType();
        CloudRequest request = new CloudRequest(stype.getHrZonesUrl(cloudId.getUserId()),
                NetRequestMethod.POST, cloudId.getAccessToken());

        request.set(getJson());
        
        request.async(callback);
    }
    
    public boolean setMax(int hr) {
        return JsonHelper.put(getJson(), "maximum", hr);
    }
    
    public boolean setResting(int hr) {
        return JsonHelper.put(getJson(), "resting", hr);
    }
    
    public boolean setZone1(int hr) {
        return JsonHelper.put(getJson(), "zone_1", hr);
    }
    
    public boolean setZone2(int hr) {
        return JsonHelper.put(getJson(), "zone_2", hr);
    }
    
    public boolean setZone3(int hr) {
        return JsonHelper.put(getJson(), "zone_3", hr);
    }
    private boolean setZone4(int hr) {
        return JsonHelper.put(getJson(), "zone_4", hr);
    }
    
    public boolean setZone5(int hr) {
        return JsonHelper.put(getJson(), "zone_5", hr);
    }

    @Override // CloudCfgProvider
    public boolean supportsCfgType(@NonNull StdCfgManager.StdCfgType cfgType) {
        return CFG_ITEMS.contains(cfgType);
    }

    @Override // CloudCfgProvider
    public boolean setCfgValue(@NonNull StdCfgManager.StdCfgType cfgType, @NonNull Object value) {
        switch (cfgType) {
        case HR_ZONE_1_CEIL:    return setZone1((Integer) value);
        case HR_ZONE_2_CEIL:    return setZone2((Integer) value);
        case HR_ZONE_3_CEIL:    return setZone3((Integer) value);
        case HR_ZONE_4_CEIL:    return setZone4((Integer) value);
        case HR_MAX:            return setMax((Integer) value);
        case HR_RESTING:        return setResting((Integer) value);
        default:
            L.w("setCfgValue unexpected", cfgType, value);
            return false;
        }
    }

    @Override // CloudCfgProvider
    public @Nullable Object getCfgValue(@NonNull StdCfgManager.StdCfgType cfgType) {
        switch (cfgType) {
        case HR_ZONE_1_CEIL:    return getZone1();
        case HR_ZONE_2_CEIL:    return getZone2();
        case HR_ZONE_3_CEIL:    return getZone3();
        case HR_ZONE_4_CEIL:    return getZone4();
        case HR_MAX:            return getMax();
        case HR_RESTING:        return getResting();
        default:
            L.w("getCfgValue unexpected", cfgType);
            return null;
        }
    }
    
    @Override
    @NonNull
    public String toString() {
        return "CloudHeartRateZones []";
    }
    
    /**
     * Unlike CloudApp.save, the callback is required here and is called in both phases.
     */
    public static void fetch(@NonNull final CloudId cloudId,
            @NonNull final CloudObjectCallback<CloudHeartRateZones> callback) {
        CloudServerType stype = cloudId.getCloudServerType();
        CloudRequest request = new CloudRequest(stype.getHrZonesUrl(cloudId.getUserId()),
                NetRequestMethod.GET, cloudId.getAccessToken());

        L.v(">> CloudRequest GET in fetch");
        request.async(new NetResult.NetResultCallback() {

            // Set only when onPreComplete succeeds, then handed to onComplete. It stays null after
            // a failed or empty reply.
            CloudHeartRateZones cloudHeartRateZones;
            
            @Override
            public void onPreComplete(@NonNull NetResult result) {
                JSONObject json = result.getJSONObject();
                boolean success = result.success() && json != null;
                L.ve(success, "<< CloudRequest GET onPreComplete in fetch", result);
                
                if (success) {
                    cloudHeartRateZones = CloudHeartRateZones.create(cloudId, json);
                    callback.onPreComplete(result, cloudHeartRateZones);
                }
                else {
                    callback.onPreComplete(result, null);
                }
            }
            
            @Override
            public void onComplete(@NonNull NetResult result) {
                // This success flag only chooses the log level. onComplete always forwards the
                // stored object.
                boolean success = result.success() && result.getJSONObject() != null;
                L.ve(success, "<< CloudRequest GET onComplete in fetch", result);
                
                callback.onComplete(result, cloudHeartRateZones);
            }
        });
    }
    
    /**
     * Edits the server's JSON in place before wrapping it, so getters on the new object see
     * numbers instead of missing values.
     */
    private static @Nullable CloudHeartRateZones create(@NonNull CloudId cloudId, @NonNull JSONObject json) {
        
        // Missing or null values are set to zero
        fixNumber(json, "zone_1", 0);
        fixNumber(json, "zone_2", 0);
        fixNumber(json, "zone_3", 0);
        fixNumber(json, "zone_4", 0);
        fixNumber(json, "zone_5", 0);
        fixNumber(json, "maximum", 0);
        fixNumber(json, "resting", 0);
        
        return new CloudHeartRateZones(cloudId, json);
    }

}
