/*
 * Holds the live state of one Wi-Fi network as seen by the device and turns it into the data and
 * name response packets sent to the peer. The SSID and the peer-side id are fixed at construction,
 * and all other state lives in a MustLock object that is read or written only while holding its
 * monitor. Package-private setters, called during a list refresh, set a changed flag only when a
 * value actually differs. checkResetChanged lets the caller report each change once.
 */
package com.ralrevio.bolt.service.wifi;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Convert;
import com.ralrevio.connector.capabilities.bolt.BoltWifi;
import com.ralrevio.connector.packets.bolt.wifi.BWifiNetworkDataPacket;
import com.ralrevio.connector.packets.bolt.wifi.BWifiNetworkNamePacket;

public class BWifiNetwork {

    /**
     * Mutable state guarded by synchronizing on the single ML instance; every access in this class
     * happens inside synchronized (ML).
     */
    private static class MustLock {

        boolean isAvailable = false;

        boolean isConnected = false;

        boolean isSaved = false;

        boolean authError;

        @NonNull
        BoltWifi.BSecurityType securityType = BoltWifi.BSecurityType.OPEN;

        int level = 0;

        /**
         * Keeps this default until a scan result with a non-null BSSID is seen, and is converted
         * to bytes for the data packet.
         */
        @NonNull
        String bssid = "00:00:00:00:00:00";

        /**
         * Starts true so a newly created network is reported by the first refresh that checks it.
         */
        boolean changed = true;

        /**
         * -1 means no saved Android configuration is linked. refresh resets it to -1 before
         * relinking, and the list's lookup by Android id rejects negatives.
         */
        int networkIdAndroid = -1;
    }

    @NonNull
    private final MustLock ML = new MustLock();

    @NonNull
    private final Logger logger = new Logger("BWifiNetwork");

    /**
     * This is the network id in BWifiNetworkDataPacket and BWifiNetworkNamePacket responses
     */
    private final int networkIdBolt;

    @NonNull
    private final String ssid;

    public BWifiNetwork(int networkIdBolt, @NonNull String ssid) {
        this.networkIdBolt = networkIdBolt;
        // Quotes are removed before storing, so getSsid, the name packet, the map key in the list
        // and the log prefix all use the stripped form.
        this.ssid = fixSsid(ssid);
        logger.setPrefix(this.ssid);
    }

    /**
     * Reads and clears the flag in one locked step, so when two callers race only one sees true
     * for a given change.
     */
    public boolean checkResetChanged() {
        synchronized (ML) {
            boolean changed = ML.changed;
            ML.changed = false;
            return changed;
        }
    }

    @NonNull
    public String getBssid() {
        synchronized (ML) {
            return ML.bssid;
        }
    }

    void setBssid(@NonNull String bssid) {
        synchronized (ML) {
            if (!bssid.equals(ML.bssid)) {
                ML.bssid = bssid;
                ML.changed = true;
                logger.v("setBssid", bssid);
            }
        }
    }

    @NonNull
    public BWifiNetworkDataPacket.Rsp getDataPacket() {
        synchronized (ML) {
            // The BSSID is converted under the same lock as the other fields, so the packet is one
            // consistent snapshot.
            byte[] bssid = Convert.machAddressToBytes(ML.bssid); // Android "xx:xx:xx:xx:xx:xx" => byte[]
            return new BWifiNetworkDataPacket.Rsp(networkIdBolt, ML.isConnected, ML.isSaved, ML.isAvailable, ML.authError, ML.securityType, bssid, ML.level);
        }
    }

    @NonNull
    public BWifiNetworkNamePacket.Rsp getNamePacket() {
        return new BWifiNetworkNamePacket.Rsp(networkIdBolt, ssid);
    }

    public int getNetworkIdAndroid() {
        synchronized (ML) {
            return ML.networkIdAndroid;
        }
    }

    void setNetworkIdAndroid(int networkIdAndroid) {
        synchronized (ML) {
            ML.networkIdAndroid = networkIdAndroid;
        }
    }

    public int getNetworkIdBolt() {
        return networkIdBolt;
    }

    @NonNull
    public BoltWifi.BSecurityType getSecurityType() {
        synchronized (ML) {
            return ML.securityType;
        }
    }

    @NonNull
    public String getSsid() {
        return ssid;
    }

    public boolean isAvailable() {
        synchronized (ML) {
            return ML.isAvailable;
        }
    }

    void setAvailable(boolean isAvailable) {
        synchronized (ML) {
            if (isAvailable != ML.isAvailable) {
                ML.isAvailable = isAvailable;
                ML.changed = true;
                logger.v("setAvailable", isAvailable);
            }
        }
    }

    public boolean isConnected() {
        synchronized (ML) {
            return ML.isConnected;
        }
    }

    void setConnected(boolean isConnected) {
        synchronized (ML) {
            if (isConnected != ML.isConnected) {
                ML.isConnected = isConnected;
                ML.changed = true;
                logger.v("setConnected", isConnected);
            }
        }

        // A successful connection clears any earlier auth error. This runs after the lock is
        // released, and setAuthError takes the lock itself.
        if (isConnected)
            setAuthError(false);
    }

    public boolean isSaved() {
        synchronized (ML) {
            return ML.isSaved;
        }
    }

    void setSaved(boolean isSaved) {
        synchronized (ML) {
            if (isSaved != ML.isSaved) {
                ML.isSaved = isSaved;
                ML.changed = true;
                logger.v("setSaved", isSaved);
            }
        }
    }

    @Override
    public String toString() {
        synchronized (ML) {
            return "BWifiNetwork [networkIdBolt=" + networkIdBolt + " networkIdAndroid=" + ML.networkIdAndroid + " "
                    + ssid + " avail=" + ML.isAvailable + " conn=" + ML.isConnected + " saved=" + ML.isSaved
                    + " authErr=" + ML.authError + " " + ML.securityType + "]";
        }
    }

    void setAuthError(boolean authError) {
        synchronized (ML) {
            if (authError != ML.authError) {
                ML.authError = authError;
                ML.changed = true;
                logger.i("setAuthError", authError);
            }
        }
    }

    /**
     * A level change does not set changed, so a change in signal strength alone never causes the
     * network to be sent again.
     */
    void setLevel(int level) {
        synchronized (ML) {
            this.ML.level = level;
        }
    }

    void setSecurity(@NonNull BoltWifi.BSecurityType securityType) {
        synchronized (ML) {
            if (securityType != ML.securityType) {
                ML.securityType = securityType;
                ML.changed = true;
                logger.v("setSecurity", securityType);
            }
        }
    }

    /**
     * Removes every double quote, including any inside the name: a value wrapped as "Home" in
     * quotes becomes Home.
     */
    @NonNull
    private static String fixSsid(@NonNull String ssid) {
        // Strip all quotes from the ssid
        String ssidStripped = ssid.replaceAll("\"", "");

        return ssidStripped;
    }
}
