package com.ralrevio.connector.firmware;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Convert;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.packets.dfu4.DFU4CP_RequestProductInfoPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_ReadDeviceInfoPacket;
import com.ralrevio.connector.util.net.AsyncDownload;
import com.ralrevio.connector.util.net.AsyncStringDownload;
import com.ralrevio.connector.util.net.UrlBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * This class gets a list of available firmware versions.  It then decides if a firmware update is required or not.
 * 
 */
public abstract class FirmwareChecker2 {

    @NonNull
    private final static Logger L = new Logger("FirmwareChecker2");

    private static class MustLock {

        @Nullable
        Collection<FirmwareVersion> availableVersions;

        @Nullable
        AsyncStringDownload versionDownLoad;
    }

    private final MustLock ML = new MustLock();

    @NonNull
    private final Context mContext;

    @NonNull
    private final ProductType mProductType;

    public FirmwareChecker2(@NonNull Context context, @NonNull ProductType productType) {

        mContext = context;

        mProductType = productType;
    }

    /**
     * Checks the firmware, using the device info packet.<br>
     * 
     * @param fcpr {@link FCPR_ReadDeviceInfoPacket}
     * @param versionNameOrCode Version name or code
     * @return true if the check started ok, otherwise false.
     */
    public boolean checkFirmwareUsingDeviceInfo(@NonNull FCPR_ReadDeviceInfoPacket fcpr, @NonNull String versionNameOrCode) {
        L.i("checkFirmwareUsingDeviceInfo", fcpr, versionNameOrCode);

        final String productIdHigh = Convert.byteToHexString(fcpr.getProductId(1));
        final String productIdLow = Convert.byteToHexString(fcpr.getProductId(0));
        final String vendorId = Convert.byteToHexString(fcpr.getVendorId());
        final String hardwareVersion = Convert.byteToHexString(fcpr.getHardwareVersion());
        final String fwVersionHigh = Convert.byteToHexString(fcpr.getHardwareVersion());
        final String modelNumberHigh = Convert.byteToHexString(fcpr.getModelNumber(0));
        final String modelNumberLow = Convert.byteToHexString(fcpr.getModelNumber(1));
        final String capsHigh = Convert.byteToHexString(fcpr.getDeviceCapabilities(0));
        final String capsLow = Convert.byteToHexString(fcpr.getDeviceCapabilities(1));

        final String deviceInfo = productIdHigh + productIdLow + vendorId + hardwareVersion + fwVersionHigh + modelNumberHigh + modelNumberLow
                + capsHigh + capsLow;

        final String url = createUrlBuilder().addQuery("legacy", "0").addQuery("device_info", deviceInfo).buildUrl();

        return checkFirmware(url, versionNameOrCode);
    }

    /**
     * Force check the firmware, using the device info packet.<br>
     * 
     * @param pi {@link DFU4CP_RequestProductInfoPacket}
     * @return true if the check started ok, otherwise false.
     */
    public boolean forceCheckFirmwareUsingDeviceInfo(@NonNull DFU4CP_RequestProductInfoPacket pi) {
        final int hardwareVersion = pi.getHardwareVersion();
        final int productId = pi.getProductId();
        final String versionNameOrCode = "0.0.0";

        L.i("checkFirmwareUsingDeviceInfo", mProductType, "versionNameOrCode=" + versionNameOrCode, "hardwareVersion=" + hardwareVersion);

        if (productId == -1) {
            L.w("checkFirmwareUsingDeviceInfo no product ID match for", mProductType);
            return false;
        }

        final String deviceInfo = String.format(Locale.US, "%04X%02X%02X%04X%04X", productId, 0, hardwareVersion, 0, 0);

        final String url = createUrlBuilder().addQuery("legacy", "0").addQuery("device_info", deviceInfo).buildUrl();

        return checkFirmware(url, versionNameOrCode);
    }

    /**
     * Checks the firmware, using the device info.<br>
     * 
     * @param versionNameOrCode Version name or code
     * @param hardwareVersion Hardware Version
     * @return true if the check started ok, otherwise false.
     */
    public boolean checkFirmwareUsingDeviceInfo(@NonNull String versionNameOrCode, int hardwareVersion) {
        L.i("checkFirmwareUsingDeviceInfo", mProductType, "versionNameOrCode=" + versionNameOrCode, "hardwareVersion=" + hardwareVersion);

        final Integer productId = WahooProductType.fromProductType(mProductType);

        if (productId == null) {
            L.w("checkFirmwareUsingDeviceInfo no product ID match for", mProductType);
            return false;
        }

        final String deviceInfo = String.format(Locale.US, "%04X%02X%02X%04X%04X", productId, 0, hardwareVersion, 0, 0);

        final String url = createUrlBuilder().addQuery("legacy", "0").addQuery("device_info", deviceInfo).buildUrl();

        return checkFirmware(url, versionNameOrCode);
    }

    /**
     * Checks the firmware, using the product type.
     * 
     * @param versionNameOrCode Version name or code
     * @return true if the check started ok, otherwise false.
     */
    public boolean checkFirmwareUsingProductType(@NonNull String versionNameOrCode) {
        L.i("checkFirmwareProductType", versionNameOrCode);

        final String deviceName = getFirmwareNameFromProductType(mProductType);

        if (deviceName != null) {

            final String url = createUrlBuilder().addQuery("legacy", "1").addQuery("device_name", deviceName).buildUrl();

            return checkFirmware(url, versionNameOrCode);

        } else {
            L.e("checkFirmwareProductType failed to find firmware name for productType", mProductType);
            return false;
        }
    }

    @NonNull
    public Collection<FirmwareVersion> getAvailableVersions() {
        synchronized (ML) {
            if (ML.availableVersions != null) {
                return new ArrayList<FirmwareVersion>(ML.availableVersions);
            } else {
                return new ArrayList<FirmwareVersion>();
            }
        }
    }

    /**
     * Allows user to get information about a specific version (by firmwareName or firmwareCode).
     * 
     * @return the specific version or null if it can't be found.
     */
    @Nullable
    public FirmwareVersion getFirmwareVersion(@NonNull String versionNameOrCode) {
        final Collection<FirmwareVersion> versions = getAvailableVersions();
        for (FirmwareVersion availableVersion : versions) {
            if (availableVersion.matches(versionNameOrCode)) {
                return availableVersion;
            }
        }
        return null;
    }

    /**
     * @return the FirmwareVersion which is flagged as firmware_current_version (if any)
     */
    @Nullable
    public FirmwareVersion getRecommendedVersion() {

        final Collection<FirmwareVersion> versions = getAvailableVersions();

        // RFLKT and RFLKT+ have fixed recommended versions
        if (mProductType == ProductType.WAHOO_RFLKT) {
            for (FirmwareVersion availableVersion : versions) {
                if (availableVersion.getVersion().equals("1.2.18")) {
                    return availableVersion;
                }
            }
            return null;
        }

        if (mProductType == ProductType.WAHOO_RFLKT_PLUS) {
            for (FirmwareVersion availableVersion : versions) {
                if (availableVersion.getVersion().equals("1.2.20")) {
                    return availableVersion;
                }
            }
            return null;
        }

        for (FirmwareVersion availableVersion : versions) {
            if (availableVersion.isCurrentVersion()) {
                return availableVersion;
            }
        }
        return null;
    }

    /**
     * @return the version name of the FirmwareVersion which is flagged as firmware_current_version (if any)
     */
    @Nullable
    public String getRecommendedVersionName() {
        final FirmwareVersion best = getRecommendedVersion();
        if (best != null) {
            return best.getVersion();
        } else {
            return null;
        }
    }

    /**
     * Checks if a firmware upgrade is required.
     * 
     * @return the version to update to, or null if no updated is required.
     */
    @Nullable
    public String isFirmwareUpgradeRequired(@NonNull String versionNameOrCode) {

        final Collection<FirmwareVersion> versions = getAvailableVersions();

        // Make sure the running version is not a beta version
        for (FirmwareVersion availableVersion : versions) {
            if (!availableVersion.isBetaVersion()) {
                continue;
            }
            if (availableVersion.matches(versionNameOrCode)) {
                L.v("isFirmwareUpgradeRequired current version is BETA, no need to upgrade", versionNameOrCode);
                return null;
            }
        }

        final FirmwareVersion recommendedVersion = getRecommendedVersion();

        if (recommendedVersion != null) {

            // Check the running version against the recommended version
            if (recommendedVersion.matches(versionNameOrCode)) {
                L.v("isFirmwareUpgradeRequired current version is recommended, no need to upgrade", versionNameOrCode);
                return null;
            }

            final String recommendedVersionName = recommendedVersion.getVersion();

            L.v("isFirmwareUpgradeRequired upgrade available", versionNameOrCode, recommendedVersionName);

            return recommendedVersionName;

        } else {
            L.e("isFirmwareUpgradeRequired no versions are marked as current/recommended", versionNameOrCode);
            return null;
        }
    }

    /**
     * Called when it has been determined that the version currently running is up to date
     */
    protected void onFirmwareUpToDate() {

    }

    /**
     * Called when it has been determined that a firmware update is required
     * 
     * @param versionNameOrCode The current version being run.
     * @param recommendedVersionName The recommended version to upgrade to.
     */
    protected abstract void onFirmwareUpdateRequired(@NonNull String versionNameOrCode, @NonNull String recommendedVersionName);

    /**
     * Download the version information from the web service.
     * 
     * @return true if it started ok.
     */
    private boolean checkFirmware(@NonNull final String url, @NonNull final String versionNameOrCode) {
        L.i("checkFirmware", url, versionNameOrCode);

        if (versionNameOrCode.isEmpty()) {
            L.e("checkFirmware invalid arg versionNameOrCode '", versionNameOrCode, "'");
            return false;
        }

        Collection<FirmwareVersion> availableVersions = null;
        synchronized (ML) {
            availableVersions = ML.availableVersions;
        }

        if (availableVersions != null) {
            L.w("checkFirmware versions have already been downloaded");
            final String recommendedVersionName = isFirmwareUpgradeRequired(versionNameOrCode);
            if (recommendedVersionName != null) {
                onFirmwareUpdateRequired(versionNameOrCode, recommendedVersionName);
            } else {
                onFirmwareUpToDate();
            }
            return true;
        }

        final AsyncStringDownload.Observer observer = new AsyncStringDownload.Observer() {

            @Override
            public void onDownloadComplete(@NonNull AsyncStringDownload download, @NonNull String result) {
                L.i("checkFirmware onDownloadComplete", result);

                final List<FirmwareVersion> parsedVersions = FirmwareVersion.fromJson(result);

                if (parsedVersions != null) {

                    synchronized (ML) {
                        ML.availableVersions = new ArrayList<FirmwareVersion>(parsedVersions);
                    }

                    final String recommendedVersionName = isFirmwareUpgradeRequired(versionNameOrCode);

                    if (recommendedVersionName != null) {
                        onFirmwareUpdateRequired(versionNameOrCode, recommendedVersionName);
                    } else {
                        onFirmwareUpToDate();
                    }

                } else {
                    L.e("checkFirmware onDownloadComplete failed to parse JSON '", result, "'");
                }

                synchronized (ML) {
                    ML.versionDownLoad = null;
                }
            }

            @Override
            public void onDownloadFailed(@NonNull AsyncStringDownload download, @NonNull AsyncDownload.AsyncDownloadError e) {
                L.e("checkFirmware onDownloadFailed", e);

                synchronized (ML) {
                    ML.versionDownLoad = null;
                }
            }

            @Override
            public void onDownloadProgressChanged(@NonNull AsyncStringDownload download, int percentage) {
                L.d("checkFirmware onDownloadProgressChanged", percentage);
            }
        };

        final AsyncStringDownload download = new AsyncStringDownload(url, mContext, observer);

        // first check and set that no download in progress
        boolean start = false;

        synchronized (ML) {
            if (ML.versionDownLoad == null) {
                start = true;
                ML.versionDownLoad = download;
            }
        }

        if (start) {
            // Start the download outside the lock
            L.i("checkFirmware starting download of versions", url);

            if (download.begin().success()) {
                L.i("checkFirmware download started OK");
                return true;

            } else {
                L.i("checkFirmware download start FAILED");
                synchronized (ML) {
                    if (ML.versionDownLoad == download) {
                        ML.versionDownLoad = null;
                    }
                }
                return false;
            }
        }

        L.e("checkFirmware download already in progress");
        return false;
    }

    @Nullable
    private static String getFirmwareNameFromProductType(@NonNull ProductType productType) {
        switch (productType) {
        case WAHOO_RFLKT:
            return "RFLKT";
        case WAHOO_RFLKT_PLUS:
            return "RFLKTPlus";
        case WAHOO_KICKR:
            return "KICKR";
        case MAGELLAN_ECHO:
            return "Echo";
        case MAGELLAN_BOISE:
            return "Boise";
        case STAGES_POWER:
            return "stages";
        case WAHOO_RPM:
            return "CadencePod";
        default:
            L.e("getFirmwareNameFromDeviceName Unexpected device", productType);
            return null;
        }
    }

    @NonNull
    private static UrlBuilder createUrlBuilder() {
        return new UrlBuilder().setUrl("https://update.vendor.example/firmware.php");
    }
}
