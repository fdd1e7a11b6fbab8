/*
 * Wraps the user's profile JSON from the cloud and exposes twelve config types through it. It
 * converts values between the app's form and the stored fields: height as a double in meters,
 * weight as a double, date of birth as a yyyy-MM-dd string, gender as an integer, and the avatar
 * as either a fetched object or a base64 data string. fetch sends a GET and save sends a PUT of a
 * copy of the JSON. Both build a new CloudUser from the response in onPreComplete and pass that
 * same instance to onComplete. create builds the CloudId from the id and token fields and refuses
 * JSON that lacks either.
 */
package com.ralrevio.support.cloud;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.Weight;
import com.ralrevio.common.img.BitmapHelper;
import com.ralrevio.common.io.JsonHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.net.NetRequest.NetRequestMethod;
import com.ralrevio.common.net.NetResult;
import com.ralrevio.common.net.NetResult.NetResultCallback;
import com.ralrevio.common.threading.ThreadChecker;
import com.ralrevio.support.database.StdCfgManager.StdCfgType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Provides {@link StdCfgType} values. This object can be persisted and fetched from the cloud.
 */
public class CloudUser extends CloudObject implements CloudCfgProvider {

    /**
     * Membership here decides supportsCfgType; the switches in getCfgValue and setCfgValue cover
     * the same twelve types.
     */
    @NonNull
    public static final Collection<StdCfgType> CFG_ITEMS = Arrays.asList(
            StdCfgType.EMAIL,
            StdCfgType.FIRST_NAME,
            StdCfgType.LAST_NAME,
            StdCfgType.DOB,
            StdCfgType.METRIC_ELEVATION,
            StdCfgType.METRIC_SPEED_DISTANCE,
            StdCfgType.METRIC_TEMPERATURE,
            StdCfgType.METRIC_WEIGHT,
            StdCfgType.WEIGHT_HG,
            StdCfgType.HEIGHT_CM,
            StdCfgType.MALE,
            StdCfgType.AVATAR_PATH
    );

    @NonNull
    private static final Logger L = new Logger("CloudUser");

    /**
     * SimpleDateFormat keeps mutable state while parsing and formatting and is not thread-safe, so
     * each use locks on this shared instance.
     */
    @NonNull
    private static final SimpleDateFormat DOB_FMT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    //****************************************************************************
    // Callback
    //****************************************************************************

    public static class CloudUserCallback {
        /**
         * On initial network call complete, with prospective {@link CloudUser} parsed from raw json result.
         */
        public void onPreComplete(@NonNull NetResult result, @Nullable CloudUser cloudUser) {
        }

        /**
         * On call complete, with the {@link CloudUser} parsed in onPreComplete, if any.
         */
        public void onComplete(@NonNull NetResult result, @Nullable CloudUser cloudUser) {
        }
    }

    private CloudUser(@NonNull CloudId cloudId, @NonNull JSONObject data) {
        super(cloudId, data);
    }

    //****************************************************************************
    // Getters
    //****************************************************************************

    @Nullable
    public String getAvatarUrlStr() {
        // Read through the avatar:url query path rather than a top-level key; returns null when
        // JsonHelper finds nothing there.
        return JsonHelper.queryString(getJson(), "avatar:url");
    }

    //****************************************************************************
    // CloudCfgProvider
    //****************************************************************************

    @Override
    @Nullable
    public Object getCfgValue(@NonNull StdCfgType cfgType) {
        // Returns null both for a type outside the twelve cases and for a field missing from the
        // JSON, so the result alone cannot tell these apart.
        switch (cfgType) {
            case EMAIL:
                return getEmail();
            case FIRST_NAME:
                return getFirstName();
            case LAST_NAME:
                return getLastName();
            case DOB:
                return getDob();
            case METRIC_ELEVATION:
                return getMetricElevation();
            case METRIC_SPEED_DISTANCE:
                return getMetricSpeedDistance();
            case METRIC_TEMPERATURE:
                return getMetricTemperature();
            case METRIC_WEIGHT:
                return getMetricWeight();
            case HEIGHT_CM:
                return getHeightCm();
            case WEIGHT_HG:
                return getWeightHg();
            case MALE:
                return isMale();
            case AVATAR_PATH:
                return getAvatarUrlStr();
        }

        return null;
    }

    @Nullable
    public TimeInstant getDob() {
        String dobStr = getDobStr();

        if (dobStr == null)
            return null;

        // Locked because DOB_FMT is shared between threads. A yyyy-MM-dd string parses to midnight
        // of that day in the formatter's default time zone before it becomes a TimeInstant.
        synchronized (DOB_FMT) {
            try {
                Date date = DOB_FMT.parse(dobStr);
                if (date != null)
                    return TimeInstant.fromDate(date);
            } catch (ParseException e) {
                // A malformed string is logged and gives null instead of throwing.
                L.e("getUserDob ParseException", e);
                e.printStackTrace();
                return null;
            }
        }

        return null;
    }

    @Nullable
    public String getDobStr() {
        return JsonHelper.optString(getJson(), "birth");
    }

    @Nullable
    public String getEmail() {
        return getString("email");
    }

    @Nullable
    public String getFirstName() {
        return getString("first");
    }

    @Nullable
    public Integer getHeightCm() {
        // Null when no height is stored, so a missing value is never turned into zero.
        Double meters = getHeightM();

        if (meters == null)
            return null;

        // Math.round rounds halves up, so a converted 175.5 gives 176 and 175.4 gives 175.
        return (int) Math.round(Distance.m_to_cm(meters));
    }

    @Nullable
    public Double getHeightM() {
        return getDouble("height");
    }

    @Nullable
    public String getLastName() {
        return JsonHelper.optString(getJson(), "last");
    }

    @Nullable
    public String getLiveTrackToken() {
        return getString("livetrack_token");
    }

    @Nullable
    public Boolean getMetricElevation() {
        return JsonHelper.optBoolean(getJson(), "metric_elevation");
    }

    @Nullable
    public Boolean getMetricSpeedDistance() {
        return JsonHelper.optBoolean(getJson(), "metric_speed_distance");
    }

    @Nullable
    public Boolean getMetricTemperature() {
        return JsonHelper.optBoolean(getJson(), "metric_temperature");
    }

    @Nullable
    public Boolean getMetricWeight() {
        return JsonHelper.optBoolean(getJson(), "metric_weight");
    }

    @Nullable
    public Integer getWeightHg() {
        Double weightKg = getWeightKg();

        if (weightKg == null)
            return null;

        // Rounded the same way as getHeightCm: a converted 724.5 gives 725.
        return (int) Math.round(Weight.kg_to_hg(weightKg));
    }

    @Nullable
    public Double getWeightKg() {
        return getDouble("weight");
    }

    @Nullable
    public Boolean isMale() {
        Integer gender = getInteger("gender");

        if (gender == null)
            return null;

        // Only 0 maps to true. 1 or any other stored integer reads as false, and a missing field
        // gives null.
        return gender.equals(0);
    }

    //****************************************************************************
    // Persist
    //****************************************************************************

    /**
     * Sends updated values to the cloud.
     *
     * @param callback optional callback for the result
     */
    public void save(@Nullable final CloudObjectCallback<CloudUser> callback) {
        int userId = getCloudId().getUserId();
        final CloudServerType cloudServerType = getCloudId().getCloudServerType();
        String userUrl = cloudServerType.getUserUrl(userId);
        // A PUT to the user's URL, authorised by this object's access token.
        CloudRequest request = new CloudRequest(userUrl, NetRequestMethod.PUT, getAccessToken());

        // Works on a copy so that removing the avatar below leaves this object's own JSON
        // untouched.
        JSONObject userJson = JsonHelper.copy(getJson());

        // On copy failure no request is sent, and only onComplete is called, with INVALID_JSON;
        // onPreComplete never runs.
        if (userJson == null) {
            L.e("save JsonHelper.copy FAILED");
            if (callback != null) {
                callback.onComplete(NetResult.INVALID_JSON, null);
            }
            return;
        }

        // An avatar object as fetched from the cloud is not sent back; a newly set avatar is a
        // data:image/jpg;base64 string and is sent
        Object avatar = JsonHelper.query(userJson, "avatar");

        if (avatar instanceof JSONObject) {
            L.i("save removing avatar");
            JsonHelper.remove(userJson, "avatar");
        } else {
            L.i("save including avatar (must have been set)");
        }

        // The copied profile is sent wrapped under the user key.
        request.set("user", userJson);
        L.i(">> CloudRequest PUT in save");

        request.async(new NetResultCallback() {
            CloudUser cloudUser;

            @Override
            public void onPreComplete(@NonNull NetResult result) {
                JSONObject json = result.getJSONObject();
                boolean success = result.success() && (json != null);
                L.ie(success, "<< CloudRequest PUT onPreComplete in save", result);

                if (success) {
                    // create rejects JSON without a non-empty token field, so the current access
                    // token is written into the response before parsing.
                    JsonHelper.put(result.getJSONObject(), "token", getAccessToken());
                    // Builds a new CloudUser from the response and leaves this instance unchanged.
                    // create can still return null if the response has no id.
                    cloudUser = create(result.getJSONObject(), cloudServerType);

                    if (callback != null) {
                        callback.onPreComplete(result, cloudUser);
                    }
                } else {
                    if (callback != null) {
                        callback.onPreComplete(result, null);
                    }
                }
            }

            @Override
            public void onComplete(@NonNull NetResult result) {
                // Used only for logging; the callback runs whatever the result.
                boolean success = result.success();
                L.ie(success, "<< CloudRequest PUT onComplete in save", result);

                if (callback != null) {
                    // Passes the instance built in onPreComplete, which is null if parsing failed
                    // or the request did not succeed.
                    callback.onComplete(result, cloudUser);
                }
            }
        });
    }

    @Override
    public void save(@NonNull final NetResultCallback callback) {
        // Adapts the untyped callback to the typed save, dropping the CloudUser that each stage
        // receives.
        save(new CloudObjectCallback<CloudUser>() {
            @Override
            public void onPreComplete(@NonNull NetResult result, @Nullable CloudUser cloudUser) {
                callback.onPreComplete(result);
            }

            @Override
            public void onComplete(@NonNull NetResult result, @Nullable CloudUser cloudUser) {
                callback.onComplete(result);
            }
        });
    }

    /**
     * @param avatarFilePath the full path to the file
     */
    @WorkerThread
    public boolean setAvatarPath(@NonNull String avatarFilePath) {
        // The image is decoded and encoded inline, so this must run off the main thread; the
        // assertion checks that.
        ThreadChecker.assertWorker();
        int maxDim = 300;

        // Passes 300 as both the maximum width and the maximum height; null means the file could
        // not be decoded.
        Bitmap bitmap = BitmapHelper.decodeFile(avatarFilePath, maxDim, maxDim);

        if (bitmap == null) {
            L.e("setAvatarPath decodeFile FAILED", avatarFilePath);
            return false;
        }

        // The empty default passed here is what signals an encoding failure in the check below.
        String base64 = BitmapHelper.toBase64Str(bitmap, "");

        if (base64.isEmpty()) {
            L.e("setAvatarPath toBase64Str FAILED", avatarFilePath);
            return false;
        }

        L.i("setAvatarPath", avatarFilePath);
        // Stored as a data string, which save sends because it is not a JSONObject. The change
        // stays local until save is called.
        return JsonHelper.put(getJson(), "avatar", "data:image/jpg;base64," + base64);
    }

    @WorkerThread
    @Override
    public boolean setCfgValue(@NonNull StdCfgType cfgType, @NonNull Object value) {
        // Checks every type, not only AVATAR_PATH, because that case decodes a file. Each value
        // must have the type its case casts to: a mismatch throws ClassCastException, and a null
        // Integer or Boolean throws NullPointerException on unboxing.
        ThreadChecker.assertWorker();
        switch (cfgType) {
            case EMAIL:
                return setEmail((String) value);
            case FIRST_NAME:
                return setFirstName((String) value);
            case LAST_NAME:
                return setLastName((String) value);
            case DOB:
                return setDob((TimeInstant) value);
            case METRIC_ELEVATION:
                return setMetricElevation((Boolean) value);
            case METRIC_SPEED_DISTANCE:
                return setMetricSpeedDistance((Boolean) value);
            case METRIC_TEMPERATURE:
                return setMetricTemperature((Boolean) value);
            case METRIC_WEIGHT:
                return setMetricWeight((Boolean) value);
            case HEIGHT_CM:
                return setHeightCm((Integer) value);
            case WEIGHT_HG:
                return setWeightHg((Integer) value);
            case MALE:
                return setMale((Boolean) value);
            case AVATAR_PATH:
                return setAvatarPath((String) value);
            default:
                L.e("setCfgValue unexpected", cfgType);
                break;
        }

        return false;
    }

    private boolean setDob(@NonNull TimeInstant dob) {
        synchronized (DOB_FMT) {
            // Formats with the shared yyyy-MM-dd pattern so that getDob can parse the stored
            // string back.
            String dobStr = dob.format(DOB_FMT);
            return JsonHelper.put(getJson(), "birth", dobStr);
        }
    }

    private boolean setEmail(@NonNull String email) {
        return false;
    }

    private boolean setFirstName(@NonNull String firstName) {
        return JsonHelper.put(getJson(), "first", firstName);
    }

    private boolean setHeightCm(int heightCm) {
        // Stored in meters, the unit getHeightM reads; getHeightCm converts back with rounding.
        double heightM = Distance.cm_to_m(heightCm);
        return JsonHelper.put(getJson(), "height", heightM);
    }

    private boolean setLastName(@NonNull String lastName) {
        return JsonHelper.put(getJson(), "last", lastName);
    }

    public boolean setMetricElevation(boolean isMetricElevation) {
        return JsonHelper.put(getJson(), "metric_elevation", isMetricElevation);
    }

    public boolean setMetricSpeedDistance(boolean isMetricSpeedDistance) {
        return JsonHelper.put(getJson(), "metric_speed_distance", isMetricSpeedDistance);
    }

    public boolean setMetricTemperature(boolean isMetricTemperature) {
        return JsonHelper.put(getJson(), "metric_temperature", isMetricTemperature);
    }

    public boolean setMetricWeight(boolean isMetricWeight) {
        return JsonHelper.put(getJson(), "metric_weight", isMetricWeight);
    }

    private boolean setMale(boolean male) {
        // the cloud stores 0 for male, 1 for female
        int gender = male ? 0 : 1;
        return JsonHelper.put(getJson(), "gender", gender);
    }

    private boolean setWeightHg(int weightHg) {
        // Stored as the double that getWeightKg reads; getWeightHg converts back with rounding.
        double weightKg = Weight.hg_to_kg(weightHg);
        return JsonHelper.put(getJson(), "weight", weightKg);
    }

    @Override
    public boolean supportsCfgType(@NonNull StdCfgType cfgType) {
        return CFG_ITEMS.contains(cfgType);
    }

    @NonNull
    @Override
    public String toString() {
        return "CloudUser [" + getCloudId() + "]";
    }

    //****************************************************************************
    // Create
    //****************************************************************************

    /**
     * Fetches a {@link CloudUser} asynchronously.
     *
     * @param cloudId  specifies the cloud user
     * @param callback the async callback
     */
    public static void fetch(@NonNull CloudId cloudId, @NonNull final CloudUserCallback callback) {
        final CloudServerType cloudServerType = cloudId.getCloudServerType();
        String userUrl = cloudServerType.getUserUrl(cloudId.getUserId());
        CloudRequest request = new CloudRequest(userUrl, NetRequestMethod.GET, cloudId.getAccessToken());
        L.i(">> CloudRequest GET in fetch");

        request.async(new NetResultCallback() {
            CloudUser cloudUser;

            @Override
            public void onPreComplete(@NonNull NetResult result) {
                JSONObject json = result.getJSONObject();
                boolean success = result.success() && (json != null);
                L.ie(success, "<< CloudRequest GET onPreComplete in fetch", result);

                if (success) {
                    // create requires a non-empty token field, so the request's access token is
                    // copied into the response first.
                    JsonHelper.put(result.getJSONObject(), "token", cloudId.getAccessToken());
                    // Can still yield null when the response has no id; that null then reaches
                    // both callback stages.
                    cloudUser = create(result.getJSONObject(), cloudServerType);
                    callback.onPreComplete(result, cloudUser);
                } else {
                    callback.onPreComplete(result, null);
                }
            }

            @Override
            public void onComplete(@NonNull NetResult result) {
                boolean success = result.success();
                L.ie(success, "<< CloudRequest GET onComplete in fetch", result);
                callback.onComplete(result, cloudUser);
            }
        });
    }

    @Nullable
    public static CloudUser create(@NonNull JSONObject json, @NonNull CloudServerType cloudServerType) {
        // Integer.MIN_VALUE marks a missing or non-numeric id, so a real id with that value is
        // rejected as well.
        int userId = json.optInt("id", Integer.MIN_VALUE);

        if (userId == Integer.MIN_VALUE) {
            L.e("create invalid userId");
            return null;
        }

        // A null or empty token is rejected because the CloudId carries it to authorise later
        // requests.
        String accessToken = JsonHelper.optString(json, "token");
        if ((accessToken == null) || (accessToken.isEmpty())) {
            L.e("create invalid accessToken");
            return null;
        }

        // The server type comes from the caller, not from the JSON.
        CloudId cloudId = new CloudId(userId, accessToken, cloudServerType);
        return new CloudUser(cloudId, json);
    }
}
