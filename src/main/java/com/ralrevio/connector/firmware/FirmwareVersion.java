/*
 * Holds one firmware release parsed from a server JSON array, and derives from its name,
 * directory, vendor and version both a download URL and a local file path. The constructor is
 * private, so fromJson is the only way to build instances. It strips trailing commas, parses each
 * element, skips elements that fail, and sorts the results by version string. All fields are
 * final. matches checks a caller's version against the name, then against the numeric code when
 * one exists. getDownloadFile refuses any path that resolves outside the app's data directory.
 */
package com.ralrevio.connector.firmware;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Convert;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Representation of a firmware version.
 * 
 */
public class FirmwareVersion {

    @NonNull
    private static Logger L = new Logger("FirmwareVersion");

    /**
     * Chooses the extension that getDownloadUrl and getDownloadFile append: BIN adds ".bin",
     * WFFIRMWARE adds ".WFFirmware".
     */
    public static enum FirmwareFileType {
        BIN,
        WFFIRMWARE
    }

    @NonNull
    private static final String TAG = "FirmwareVersion";

    @NonNull
    private static final String FIRMWARE_SERVER = "https://update.vendor.example/";

    /**
     * Parsed from the 'firmware_name' JSON field
     */
    @NonNull
    private final String mName;

    /**
     * Parsed from the 'firmware_directory' JSON field
     */
    @NonNull
    private final String mDirectory;

    /**
     * Parsed from the 'firmware_vendor' JSON field
     */
    @NonNull
    private final String mVendor;

    /**
     * Parsed from the 'firmware_version' JSON field (aka revision or version name)
     */
    @NonNull
    private final String mVersionName;

    /**
     * Parsed from the 'firmware_version_simple' JSON field
     */
    private final int mVersionCode; // -1 default

    /**
     * Parsed from the 'firmware_comment' JSON field (aka Release Notes)
     */
    @NonNull
    private final String mComment;

    /**
     * Parsed from the 'firmware_current_version' JSON field (aka Recommended Update)<br>
     * it is the version which the server considers most appropriate to upgrade to.
     */
    private final boolean mIsCurrentVersion;

    /**
     * Parsed from the 'firmware_beta_version' JSON field (aka Preview Release)
     */
    private final boolean mIsBetaVersion;

    /**
     * Parsed from the 'firmware_password' JSON field
     */
    @Nullable
    private final String mPassword;

    /**
     * Parsed from the above fields.
     */
    private final String mDownloadUrl;

    /**
     * Created from fromJson(String jsonArray)
     */
    private FirmwareVersion(@NonNull String name, @NonNull String directory, @NonNull String vendor, @NonNull String versionName, int versionCode,
            String comment, boolean isCurrentVersion, boolean isBeta, @Nullable String password) {
        // Fields are trimmed before they are joined into the URL and the file path, so stray
        // whitespace from the JSON never reaches either.
        mName = name.trim();
        mDirectory = directory.trim();
        mVendor = vendor.trim();
        mVersionName = fixVersionString(versionName);
        mVersionCode = versionCode;
        mComment = comment.trim();
        mIsCurrentVersion = isCurrentVersion;
        mIsBetaVersion = isBeta;
        mPassword = password;

        // Base URL without an extension. For directory "kickr", name "K", vendor "V" and version
        // "1.4.7" with no password, this gives FIRMWARE_SERVER + "kickr/K_V.1.4.7". A non-null
        // password, even an empty one, inserts the "/private/" segment.
        mDownloadUrl = FIRMWARE_SERVER + mDirectory + "/" + ((mPassword != null) ? "/private/" : "") + mName + "_" + mVendor + "." + mVersionName;
    }

    @NonNull
    public String getComment() {
        return mComment;
    }

    @NonNull
    public String getDirectory() {
        return mDirectory;
    }

    @NonNull
    public File getDownloadFile(@NonNull Context context, @NonNull FirmwareFileType type) {
    	// Mirrors the URL's file name under the app's data directory, for example
    	// dataDir/kickr/K_V.1.4.7.bin; the password segment is not used here.
    	final StringBuilder b = new StringBuilder();
    	b.append(context.getApplicationInfo().dataDir);
        b.append("/");
        b.append(mDirectory);
        b.append("/");
        b.append(mName);
        b.append("_");
        b.append(mVendor);
        b.append(".");
        b.append(mVersionName);
        switch (type) {
		case BIN:
			b.append(".bin");
			break;
		case WFFIRMWARE:
			b.append(".WFFirmware");
			break;
		default:
			throw new AssertionError("Unexpected enum constant " + type);
		}
        final File file = new File(b.toString());
        // Directory, name and vendor come from downloaded JSON, so a value containing ".." could
        // point elsewhere. Such a path throws IllegalStateException instead of being returned.
        if (!isWithinDirectory(new File(context.getApplicationInfo().dataDir), file)) {
            throw new IllegalStateException("Firmware file outside data directory: " + file);
        }
        return file;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. The trailing
     * separator stops "/data/app" from matching "/data/app2/x". A failure to canonicalise counts
     * as outside.
     */
    private static boolean isWithinDirectory(@NonNull File base, @NonNull File file) {
        try {
            final String basePath = base.getCanonicalPath();
            final String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return file.getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    @NonNull
    public String getDownloadUrl(@NonNull FirmwareFileType type) {
    	// Appends the extension to the base URL built in the constructor; the switch covers every
    	// FirmwareFileType constant.
    	String downloadUrl = mDownloadUrl;
    	switch (type) {
		case BIN:
			downloadUrl += ".bin";
			break;
		case WFFIRMWARE:
			downloadUrl += ".WFFirmware";
			break;
		default:
			throw new AssertionError("Unexpected enum constant " + type);
		}
    	return downloadUrl;
    }

    @NonNull
    public String getName() {
        return mName;
    }

    @NonNull
    public String getVendor() {
        return mVendor;
    }

    @NonNull
    public String getVersion() {
        return mVersionName;
    }
    
    public int getVersionCode() {
    	return mVersionCode;
    }

    /**
     * For checking if this version matches the parameter versionNameOrCode.
     * 
     * @param versionNameOrCode the versionName/versionCode to be checked
     * @return true if the versionNameOrCode matches this version.
     */
    public boolean matches(@NonNull String versionNameOrCode) {
        // An exact name match wins first. The numeric path is taken only when this version has a
        // code. For example, a code of 42 matches "42", while a caller string that parses to -1 is
        // rejected, so it can never match the "no code" default.
        if (mVersionName.equals(versionNameOrCode)) {
            return true;
        }
        if (mVersionCode == -1) {
        	return false;
        }
        final int code = Convert.toInt(versionNameOrCode, -1);
        if (code == -1) {
        	return false;
        }
        return (code == mVersionCode); 
    }
    
    /**
     * Four part version strings are shortened to their last three parts.
     */
    @NonNull
    private static String fixVersionString(@NonNull String versionName) {
        // Splits on literal dots; any count other than four is returned unchanged, so "1.2.18"
        // stays "1.2.18".
        final String[] parts = versionName.split("\\.");
        if (parts.length == 4) {
            return parts[1] + "." + parts[2] + "." + parts[3];
        } else {
            return versionName;
        }
    }

    public boolean isBetaVersion() {
        return mIsBetaVersion;
    }

    @Nullable
    public String getPassword() {
        return mPassword;
    }

    /**
     * Returns true if the version is current/recommended/stable
     */
    public boolean isCurrentVersion() {
        return mIsCurrentVersion;
    }

    @Override
    public String toString() {
        return "FirmwareVersion [mName=" + mName + ", mDirectory=" + mDirectory + ", mVendor=" + mVendor + ", mVersionName=" + mVersionName
                + ", mComment=" + mComment + ", mIsCurrentVersion=" + mIsCurrentVersion + ", mIsBetaVersion=" + mIsBetaVersion + "]";
    }

    /**
     * Parses a FirmwareVersion from the specified JSON array.
     * 
     * @return a list of parsed firmware versions or null on failure
     */
    @Nullable
    public static List<FirmwareVersion> fromJson(String jsonArrayfirmwareWeb) {
        // Removes a comma that is followed only by whitespace before "}" or "]", so "[{\"a\":1,}]"
        // becomes "[{\"a\":1}]" and the JSON parser accepts it.
        final String firmwareUpdate = jsonArrayfirmwareWeb.replaceAll(",\\s*?\\}", "\\}").replaceAll(",\\s*?\\]", "\\]");
        try {
            final JSONArray jsonArray = new JSONArray(firmwareUpdate);

            final List<FirmwareVersion> versions = new ArrayList<FirmwareVersion>();

            for (int i = 0, len = jsonArray.length(); i < len; i++) {
                try {
                    final JSONObject jsonObject = jsonArray.getJSONObject(i);
                    final String firmware_name = jsonObject.getString("firmware_name");
                    final String firmware_directory = jsonObject.getString("firmware_directory");
                    final String firmware_vendor = jsonObject.getString("firmware_vendor");
                    final String firmware_version = jsonObject.getString("firmware_version");
                    // firmware_version_simple here holds the 'firmware_comment' text and becomes
                    // the comment. The numeric code is read on the next line and falls back to -1
                    // when it is absent or not numeric.
                    final String firmware_version_simple = jsonObject.getString("firmware_comment");
                    final int firmware_version_code = jsonObject.optInt("firmware_version_simple", -1);

                    // The flag defaults to false only when the key is missing; a present but
                    // non-boolean value throws and drops the whole element.
                    final boolean currentVersion = jsonObject.has("firmware_current_version") ? jsonObject.getBoolean("firmware_current_version")
                            : false;
                     
                    final boolean beta = jsonObject.has("firmware_beta_version") ? jsonObject.getBoolean("firmware_beta_version")
                            : false;
                    
                    // Any present password, even an empty string, is non-null and switches the URL
                    // to the private path.
                    final String password = jsonObject.has("firmware_password") ? jsonObject.getString("firmware_password") : null;
                     
                    final FirmwareVersion version = new FirmwareVersion(firmware_name, firmware_directory, firmware_vendor, firmware_version,
                            firmware_version_code, firmware_version_simple, currentVersion, beta, password);

                    versions.add(version);

                } catch (JSONException e) {
                    L.e("fromJson failed to parse JSON element", e.getMessage());
                    e.printStackTrace();

                }
            }

            // Place the versions in a predictable order
            Collections.sort(versions, new Comparator<FirmwareVersion>() {

                @Override
                public int compare(@NonNull FirmwareVersion fwUpdate1, @NonNull FirmwareVersion fwUpdate2) {
                    // Plain string order, not numeric: "1.10.0" sorts before "1.9.0". The order is
                    // predictable but is not newest-last.
                    return fwUpdate1.getVersion().compareTo(fwUpdate2.getVersion());
                }
            });

            return versions;

        } catch (JSONException e) {
            // A malformed top-level array returns null rather than an empty list, so callers can
            // tell a parse failure from an empty list.
            L.e("fromJson failed to parse JSON array", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }


}
