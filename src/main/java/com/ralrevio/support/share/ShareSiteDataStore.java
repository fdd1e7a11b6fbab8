package com.ralrevio.support.share;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ralrevio.common.android.Prefs;
import com.ralrevio.common.encrypt.EncryptionHelper;
import com.ralrevio.common.io.JsonHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.support.app.StdAnalyticsManager;
import com.ralrevio.support.cloud.CloudId;
import com.ralrevio.support.cloud.CloudServerType;
import com.ralrevio.support.intents.LocalIntentListener;

import java.io.File;

import javax.crypto.SecretKey;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encrypted persistent storage of 3rd party site authentication information.
 */
public class ShareSiteDataStore {

    /**
     * Persisted preference keys and file names below must stay stable; renaming any of them leaves
     * values already stored under the old name unreadable.
     */
    @NonNull
    private static final Logger L = new Logger("ShareSiteDataStore");

    @NonNull
    private final Context mContext;

    @NonNull
    private final SparseArray<Prefs> mSitePrefs = new SparseArray<>();

    public ShareSiteDataStore(@NonNull Context context) {
        mContext = context;
    }

    /**
     * Deletes 3rd party site authentication information.
     *
     * @param type type of 3rd party site to delete
     * @return true iff something was deleted
     */
    public boolean delete(@NonNull ShareSiteType type) {
        // getAll() counts every key, so for WAHOOCLOUD the stored user id and server type alone
        // are enough to trigger a clear and a DEL broadcast.
        Prefs prefs = getPrefs(type);
        if (prefs.getAll().size() > 0) {
            prefs.clearAll();
            Listener.notifyDel(mContext, type);
            return true;
        }
        return false;
    }

    /**
     * Writes one JSON entry per site code, such as {"3":{"token":"..."}}, holding values as
     * returned by the getters, so after decryption. An access token takes precedence, and the
     * username and password are written only when there is no token and both are present. A site
     * with nothing stored still gets an empty object. A JSONException leaves the file unwritten.
     */
    public void exportToFile(@NonNull File file) {
        L.i("exportToFile", file);
        try {
            JSONObject jsonRoot = new JSONObject();

            for (ShareSiteType type : ShareSiteType.VALUES) {
                JSONObject jsonType = new JSONObject();
                jsonRoot.put(type.getCode() + "", jsonType);

                String accessToken = getAccessToken(type);
                if (accessToken != null) {
                    L.i("exportToFile", type, "token");
                    jsonType.put("token", accessToken);
                } else {
                    String username = getUsername(type);
                    String password = getPassword(type);
                    if ((username != null) && (password != null)) {
                        L.i("exportToFile", type, "un/pw");
                        jsonType.put("un", username);
                        jsonType.put("pw", password);
                    }
                }
            }

            JsonHelper.writeToFile(jsonRoot, file);
        } catch (JSONException e) {
            L.e("exportToFile JSONException", e);
            e.printStackTrace();
        }
    }

    /**
     * Gets the access token authentication for a 3rd party site so that the user need not manually log in again.
     * Null implies user must manually log in again.
     *
     * @param type type of 3rd party site
     * @return access token for 3rd party authentication or null
     */
    @Nullable
    public String getAccessToken(@NonNull ShareSiteType type) {
        return getAccessToken(type.getCode());
    }

    /**
     * Gets the access token authentication for a 3rd party site so that the user need not manually log in again.
     * Null implies user must manually log in again.
     *
     * @param typeAsInt int representation of 3rd party site type
     * @return access token for 3rd party authentication or null
     */
    @Nullable
    public String getAccessToken(int typeAsInt) {
        Prefs prefs = getPrefs(typeAsInt);
        return getValue(prefs, ACCESS_TOKEN);
    }

    @NonNull
    public Array<ShareSiteType> getAuthorizedSites() {
        Array<ShareSiteType> ret = new Array<>();
        for (ShareSiteType type : ShareSiteType.getSortedValues()) {
            if (isAuthorized(type))
                ret.add(type);
        }
        return ret;
    }

    /**
     * Returns the CloudId object by reading the stored user id, cloud server type and access token.
     *
     * @return the cloudId - null if failed to get
     */
    @Nullable
    public CloudId getCloudId() {
        // Integer.MIN_VALUE marks a missing int. A missing user id, an unknown server type code or
        // a missing or undecryptable token each yields null rather than a partial CloudId.
        Prefs prefs = getPrefs(ShareSiteType.WAHOOCLOUD);

        int userId = prefs.getInt(USER_ID, Integer.MIN_VALUE);
        if (userId == Integer.MIN_VALUE) return null;

        int cloudServerTypeAsInt = prefs.getInt(CLOUD_SERVER_TYPE, Integer.MIN_VALUE);

        CloudServerType cloudServerType = CloudServerType.fromCode(cloudServerTypeAsInt);
        if (cloudServerType == null) return null;

        String accessToken = getValue(prefs, ACCESS_TOKEN);
        if (accessToken == null) return null;

        return new CloudId(userId, accessToken, cloudServerType);
    }

    /**
     * The user id and server type are written unconditionally, but the broadcast comes only from
     * setAccessToken. Changing just the user id or server type while keeping the same token
     * therefore notifies no listener.
     */
    public void setCloudId(@NonNull CloudId cloudId) {
        CloudId previousCloudId = getCloudId();

        if ((previousCloudId != null) && previousCloudId.equals(cloudId)) {
            return; // No change
        }

        L.i("setCloudId", cloudId);

        Prefs prefs = getPrefs(ShareSiteType.WAHOOCLOUD);
        prefs.putInt(USER_ID, cloudId.getUserId());
        prefs.putInt(CLOUD_SERVER_TYPE, cloudId.getCloudServerType().getCode());

        setAccessToken(ShareSiteType.WAHOOCLOUD, cloudId.getAccessToken());
    }

    /**
     * Gets the password authentication for a 3rd party site so that the user need not manually log in again.
     * Null implies user must manually log in again.
     *
     * @param type type of 3rd party site
     * @return password for 3rd party authentication or null
     */
    @Nullable
    public String getPassword(@NonNull ShareSiteType type) {
        return getPassword(type.getCode());
    }

    /**
     * Gets the password authentication for a 3rd party site so that the user need not manually log in again.
     * Null implies user must manually log in again.
     *
     * @param typeAsInt int representation of 3rd party site type
     * @return password for 3rd party authentication or null
     */
    @Nullable
    public String getPassword(int typeAsInt) {
        Prefs prefs = getPrefs(typeAsInt);
        return getValue(prefs, PASSWORD);
    }

    @Nullable
    public String getRefreshToken(@NonNull ShareSiteType type) {
        Prefs prefs = getPrefs(type);
        return getValue(prefs, REFRESH_TOKEN);
    }

    /**
     * Gets the username authentication for a 3rd party site so that the user need not manually log in again.
     * Null implies user must manually log in again.
     *
     * @param type type of 3rd party site
     * @return username for 3rd party authentication or null
     */
    @Nullable
    public String getUsername(@NonNull ShareSiteType type) {
        return getUsername(type.getCode());
    }

    /**
     * Gets the username authentication for a 3rd party site so that the user need not manually log in again.
     * Null implies user must manually log in again.
     *
     * @param typeAsInt int representation of 3rd party site type
     * @return username for 3rd party authentication or null
     */
    @Nullable
    public String getUsername(int typeAsInt) {
        Prefs prefs = getPrefs(typeAsInt);
        return getValue(prefs, USERNAME);
    }

    @Nullable
    public String getValue(@NonNull ShareSiteType type, @NonNull String key) {
        Prefs prefs = getPrefs(type.getCode());
        return getValue(prefs, key);
    }

    /**
     * Mirrors exportToFile: a "token" entry wins over "un"/"pw", and a username or password
     * without its partner is ignored. An entry that is not a JSON object throws JSONException,
     * which stops the loop and leaves the sites already imported in place.
     */
    public void importFromFile(@NonNull File file) {
        L.i("importFromFile", file);

        try {
            if (!file.exists()) {
                L.w("importFromFile no file");
                return;
            }

            JSONObject jsonRoot = JsonHelper.fromFile(file);
            if (jsonRoot == null) {
                L.w("importFromFile failed to load JSON");
                return;
            }

            for (ShareSiteType type : ShareSiteType.VALUES) {
                String typeKey = type.getCode() + "";
                JSONObject jsonType = jsonRoot.has(typeKey) ? jsonRoot.getJSONObject(typeKey) : null;
                if (jsonType == null)
                    continue;

                String accessToken = jsonType.optString("token", null);

                if (accessToken != null) {
                    L.i("importFromFile", type, "token");
                    setAccessToken(type, accessToken);
                } else {
                    String username = jsonType.optString("un", null);
                    String password = jsonType.optString("pw", null);
                    if ((username != null) && (password != null)) {
                        L.i("importFromFile", type, "un/pw");
                        setUsernamePassword(type, username, password);
                    }
                }
            }

        } catch (JSONException e) {
            L.e("importFromFile JSONException", e);
            e.printStackTrace();
        }
    }

    /**
     * @param type type of 3rd party site
     * @return true iff authentication information for a 3rd party site exists
     */
    public boolean isAuthorized(@NonNull ShareSiteType type) {
        return isAuthorized(type.getCode());
    }
    
    /**
     * @param typeAsInt int representation of 3rd party site type
     * @return true iff authentication information for a 3rd party site exists
     */
    public boolean isAuthorized(int typeAsInt) {
        if (hasAccessToken(typeAsInt))
            return true;
        if (hasUsername(typeAsInt) && hasPassword(typeAsInt))
            return true;
        return false;
    }

    /**
     * Updates the access token authentication for a 3rd party site.
     *
     * @param type        type of 3rd party site
     * @param accessToken access token for 3rd party authentication
     */
    public void setAccessToken(@NonNull ShareSiteType type, @NonNull String accessToken) {
        // A stored token that fails to decrypt reads as null, so rewriting it is announced as NEW
        // rather than SET.
        String previousAccessToken = getAccessToken(type);

        boolean changed = false;

        Prefs prefs = getPrefs(type);

        if ((previousAccessToken == null) || !previousAccessToken.equals(accessToken)) {
            L.i("setAccessToken", type);

            boolean success = setValue(prefs, ACCESS_TOKEN, accessToken);
            changed |= success;
        }

        // Listeners are notified only when the write reported success.
        if (changed) {
            if (previousAccessToken == null) {
                Listener.notifyNew(mContext, type);
            } else {
                Listener.notifySet(mContext, type);
            }
        }
    }

    /**
     * Access and refresh tokens are compared and written independently, and a change in either one
     * triggers a broadcast. NEW versus SET depends only on whether an access token existed before.
     */
    public void setAccessToken(@NonNull ShareSiteType type, @NonNull String accessToken,
                               @NonNull String refreshToken) {
        String previousAccessToken = getAccessToken(type);

        boolean changed = false;

        Prefs prefs = getPrefs(type);

        if ((previousAccessToken == null) || !previousAccessToken.equals(accessToken)) {
            L.i("setAccessToken", type);
            accessToken = encrypt(accessToken);

            boolean success = prefs.putString(ACCESS_TOKEN, accessToken);
            changed |= success;
        }

        String previousRefreshToken = getRefreshToken(type);
        if ((previousRefreshToken == null) || !previousRefreshToken.equals(refreshToken)) {
            L.i("setRefreshToken", type);
            refreshToken = encrypt(refreshToken);

            boolean success = prefs.putString(REFRESH_TOKEN, refreshToken);
            changed |= success;
        }

        if (changed) {
            if (previousAccessToken == null) {
                Listener.notifyNew(mContext, type);
            } else {
                Listener.notifySet(mContext, type);
            }
        }
    }

    /**
     * Updates the username and password authentication for a 3rd party site.
     *
     * @param type     type of 3rd party site
     * @param username username for 3rd party authentication
     * @param password password for 3rd party authentication
     */
    public void setUsernamePassword(@NonNull ShareSiteType type,
            @NonNull String username, @NonNull String password) {
        // Unlike setAccessToken, this broadcasts whatever putString returns, and NEW versus SET
        // depends only on the previous username.
        String previousUsername = getUsername(type);
        String previousPassword = getPassword(type);

        if ((previousUsername != null) && (previousPassword != null)) {
            if (previousUsername.equals(username) && previousPassword.equals(password)) {
                return; // No change
            }
        }

        L.i("setUsernamePassword", type);

        Prefs prefs = getPrefs(type);
        username = encrypt(username);
        password = encrypt(password);

        prefs.putString(USERNAME, username);
        prefs.putString(PASSWORD, password);

        if (previousUsername == null) {
            Listener.notifyNew(mContext, type);
        } else {
            Listener.notifySet(mContext, type);
        }
    }

    /**
     * Uses the same encryption as the credentials; a key equal to one of the constant names below
     * overwrites that credential.
     */
    public boolean setValue(@NonNull ShareSiteType type, @NonNull String key, @NonNull String value) {
        Prefs prefs = getPrefs(type);
        return setValue(prefs, key, value);
    }

    /**
     * Receives the NEW, SET and DEL broadcasts this store sends and turns them into callbacks.
     * Override only the callbacks you need; onAuthChanged fires for every event.
     */
    public static class Listener extends LocalIntentListener {

        private static final String PREFIX = "com.ralrevio.support.share.ShareSiteDataStore.";

        private static final String SET = PREFIX + "SET";

        private static final String DEL = PREFIX + "DEL";

        private static final String NEW = PREFIX + "NEW";

        @Override
        protected final void onReceive(@NonNull String action, @NonNull Intent intent) {
            // The first integer extra is the site code passed to createIntegerIntent. Unknown
            // codes are dropped without any callback. NEW fires onAuthNew, onAuthSet and
            // onAuthChanged in that order.
            if (action.equals(NEW)) {
                int[] extracts = extractIntegers(intent);
                ShareSiteType type = ShareSiteType.fromCode(extracts[0]);
                if (type != null) {
                    onAuthNew(type);
                    onAuthSet(type);
                    onAuthChanged(type);
                }
            } else if (action.equals(SET)) {
                int[] extracts = extractIntegers(intent);
                ShareSiteType type = ShareSiteType.fromCode(extracts[0]);
                if (type != null) {
                    onAuthSet(type);
                    onAuthChanged(type);
                }
            } else if (action.equals(DEL)) {
                int[] extracts = extractIntegers(intent);
                ShareSiteType type = ShareSiteType.fromCode(extracts[0]);
                if (type != null) {
                    onAuthDel(type);
                    onAuthChanged(type);
                }
            }
        }

        @Override
        protected final void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(SET);
            filter.addAction(DEL);
            filter.addAction(NEW);
        }

        protected void onAuthNew(@NonNull ShareSiteType type) {
        }

        protected void onAuthDel(@NonNull ShareSiteType type) {
        }

        protected void onAuthSet(@NonNull ShareSiteType type) {
        }

        protected void onAuthChanged(@NonNull ShareSiteType type) {
        }

        private static void notifyDel(@NonNull Context context, @NonNull ShareSiteType type) {
            sendLocalBroadcast(context, createIntegerIntent(DEL, type.getCode()));
        }

        private static void notifyNew(@NonNull Context context, @NonNull ShareSiteType type) {
            sendLocalBroadcast(context, createIntegerIntent(NEW, type.getCode()));
        }

        private static void notifySet(@NonNull Context context, @NonNull ShareSiteType type) {
            sendLocalBroadcast(context, createIntegerIntent(SET, type.getCode()));
        }
    }

    //***********************************************************************************************
    // Private
    //***********************************************************************************************

    @NonNull
    private static final String PASSWORD = "password";

    @NonNull
    private static final String USERNAME = "username";

    @NonNull
    private static final String ACCESS_TOKEN = "accessToken";

    @NonNull
    private static final String REFRESH_TOKEN = "refreshToken";

    @NonNull
    private static final String USER_ID = "user_id";

    @NonNull
    private static final String CLOUD_SERVER_TYPE = "cloud_server_type";

    /**
     * Returns null on any failure, so callers treat an undecryptable value the same as an absent
     * one and the user must log in again.
     */
    @Nullable
    private String decrypt(@NonNull String dataStr) {
        SecretKey secretKey = getSecretKey();
        if (secretKey == null) {
            L.e("decrypt getSecretKey FAILED");
            return null;
        }

        try {
            String ret = EncryptionHelper.decrypt(secretKey, dataStr);
            return ret;
        } catch (Exception e) {
            L.e("decrypt Exception", e);
            e.printStackTrace();
            StdAnalyticsManager.reportError("ShareSiteDataStore", "decrypt", e.getMessage());
            return null;
        }
    }

    /**
     * Never throws; on a missing key or any exception the empty string is returned and stored by
     * the caller.
     */
    @NonNull
    private String encrypt(@NonNull String dataStr) {
        SecretKey secretKey = getSecretKey();
        if (secretKey == null) {
            L.e("encrypt getSecretKey FAILED");
            return "";
        }

        try {
            String ret = EncryptionHelper.encrypt(secretKey, dataStr);
            return ret;
        } catch (Exception e) {
            L.e("encrypt Exception", e);
            Logger.assert_(e.getMessage());
            return "";
        }
    }

    @NonNull
    private Prefs getPrefs(@NonNull ShareSiteType type) {
        return getPrefs(type.getCode());
    }

    @NonNull
    private Prefs getPrefs(int typeAsInt) {
        // One Prefs per site code is cached. The backing name is "ShareSiteDataStore-" plus the
        // code, for example "ShareSiteDataStore-3" for code 3.
        Prefs prefs = mSitePrefs.get(typeAsInt);

        if (prefs == null) {
            String name = "ShareSiteDataStore-" + typeAsInt;
            prefs = new Prefs(mContext, name);
            mSitePrefs.put(typeAsInt, prefs);
        }

        return prefs;
    }

    @Nullable
    private SecretKey getSecretKey() {
        try {
            // Every stored value is encrypted with the key kept under this name, so changing it
            // makes all existing values undecryptable.
            return EncryptionHelper.getPersistentSecretKey(mContext, "ShareSiteDataStore");
        } catch (Exception e) {
            L.e("getSecretKey Exception", e);
            Logger.assert_(e.getMessage());
            return null;
        }
    }

    @Nullable
    private String getValue(@NonNull Prefs prefs, @NonNull String key) {
        // A missing key returns null without calling decrypt.
        String ret = prefs.getString(key);
        if (ret != null)
            ret = decrypt(ret);
        return ret;
    }

    private boolean hasAccessToken(int typeAsInt) {
        Prefs prefs = getPrefs(typeAsInt);
        return prefs.contains(ACCESS_TOKEN);
    }

    private boolean hasPassword(int typeAsInt) {
        Prefs prefs = getPrefs(typeAsInt);
        return prefs.contains(PASSWORD);
    }

    private boolean hasUsername(int typeAsInt) {
        Prefs prefs = getPrefs(typeAsInt);
        return prefs.contains(USERNAME);
    }

    private boolean setValue(@NonNull Prefs prefs, @NonNull String key, @NonNull String value) {
        value = encrypt(value);
        return prefs.putString(key, value);
    }

}
