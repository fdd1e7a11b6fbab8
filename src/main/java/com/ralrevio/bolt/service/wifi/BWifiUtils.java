/*
 * Static helpers for Android WiFi settings. Two builders produce WifiConfiguration objects with
 * the SSID and key wrapped in double quotes. getSecurityType and getScanResultSecurity map a saved
 * configuration or a scan capabilities string onto BoltWifi.BSecurityType, and removeQuotes strips
 * the quoting back out. The remaining methods turn platform status codes and connection states
 * into text for logging. The only shared state is the static logger, which reports a missing
 * password; neither builder rejects that case, so each still returns a configuration, just without
 * a key.
 */
package com.ralrevio.bolt.service.wifi;

import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltWifi;

class BWifiUtils {

    private static final Logger logger = new Logger("BWifiUtils");

    /**
     * Builds a WPA-PSK configuration for a hidden network. Key management is always WPA_PSK, and
     * both RSN and WPA protocols with both TKIP and CCMP ciphers are allowed, so either WPA
     * generation on the access point matches.
     */
    @NonNull
    /**
     * @param ssid Cannot be null.
     */
    public static WifiConfiguration createNewWifiCfg(@NonNull String ssid,
                                                     @Nullable String password) {
        WifiConfiguration wifiCfg = new WifiConfiguration();

        // The quotes mark the SSID and key as plain text rather than hex; for example ssid MyNet
        // is stored as "MyNet" with the quote characters, which removeQuotes later strips.
        wifiCfg.SSID = "\"" + ssid + "\"";
        if (password != null) {
            wifiCfg.preSharedKey = "\"" + password + "\"";
        } else {
            // A null password is only logged: the config keeps WPA_PSK with no preSharedKey and is
            // still returned.
            logger.e("createNewWifiCfg unexpected missing password", ssid);
        }
        // hiddenSSID makes the platform probe for this SSID by name, so the network is found even
        // when it does not broadcast.
        wifiCfg.hiddenSSID = true;
        wifiCfg.status = WifiConfiguration.Status.ENABLED;
        wifiCfg.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        wifiCfg.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        wifiCfg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        wifiCfg.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        wifiCfg.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        wifiCfg.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        wifiCfg.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        return wifiCfg;
    }

    /**
     * Builds a configuration for the network's security type with the given priority. Key
     * management, protocol and cipher bits differ per case below. The password goes into
     * preSharedKey for WPA and into WEP key slot 0 for WEP, and is ignored for OPEN.
     */
    @NonNull
    public static WifiConfiguration createNewWifiCfg(@NonNull BWifiNetwork network,
                                                     @Nullable String wifiPassword, int priority) {
        WifiConfiguration wifiCfg = new WifiConfiguration();

        wifiCfg.SSID = "\"" + network.getSsid() + "\"";
        wifiCfg.status = WifiConfiguration.Status.ENABLED;
        wifiCfg.priority = priority;

        final BoltWifi.BSecurityType securityType = network.getSecurityType();

        // A null security type throws NullPointerException at this switch. A value outside the
        // three cases leaves the config with only SSID, status and priority.
        switch (securityType) {
            case OPEN:
                wifiCfg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wifiCfg.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                wifiCfg.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

                // No auth algorithm plus KeyMgmt.NONE means no key is used. Unlike the WEP case,
                // no key slot is filled.
                wifiCfg.allowedAuthAlgorithms.clear();
                wifiCfg.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wifiCfg.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                wifiCfg.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                wifiCfg.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                wifiCfg.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                wifiCfg.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                break;

            case WEP:
                wifiCfg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wifiCfg.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                wifiCfg.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

                // Both open-system and shared-key authentication are accepted, so either access
                // point setting matches.
                wifiCfg.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                wifiCfg.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                wifiCfg.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wifiCfg.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                wifiCfg.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                wifiCfg.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);

                if (wifiPassword != null) {
                    // The char '"' concatenated with a String gives a String, so for password abc
                    // slot 0 holds "abc" with quotes, an ASCII key. wepTxKeyIndex 0 below selects
                    // that same slot.
                    wifiCfg.wepKeys[0] = '"' + wifiPassword + '"';
                } else {
                    logger.e("createNewWifiCfg unexpected missing password", securityType);
                }
                wifiCfg.wepTxKeyIndex = 0;
                break;

            case WPA:
                wifiCfg.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                wifiCfg.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

                wifiCfg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                wifiCfg.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wifiCfg.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                wifiCfg.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                wifiCfg.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                wifiCfg.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                wifiCfg.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

                if (wifiPassword != null) {
                    // Same quoting as the hidden-network builder, so getSecurityType on the result
                    // returns WPA whenever a password was given.
                    wifiCfg.preSharedKey = '"' + wifiPassword + '"';
                } else {
                    logger.e("createNewWifiCfg unexpected missing password", securityType);
                }
                break;
        }

        return wifiCfg;
    }

    /**
     * Unrecognised codes keep their number, for example 7 gives UNKNOWN_7.
     */
    @NonNull
    public static String getWifiConfigurationStatus(int status) {
        switch (status) {
            case WifiConfiguration.Status.CURRENT:
                return "CURRENT";
            case WifiConfiguration.Status.DISABLED:
                return "DISABLED";
            case WifiConfiguration.Status.ENABLED:
                return "ENABLED";
            default:
                return "UNKNOWN_" + status;
        }
    }

    /**
     * Each listed case returns the same text as the constant's name, so the result equals
     * detailedState.name() for every state. States not listed reach the fallback after the switch,
     * and a null state throws at the switch.
     */
    public static String detailedStateToString(@NonNull NetworkInfo.DetailedState detailedState) {
        switch (detailedState) {
            case AUTHENTICATING:
                return "AUTHENTICATING";
            case BLOCKED:
                return "BLOCKED";
            case CAPTIVE_PORTAL_CHECK:
                return "CAPTIVE_PORTAL_CHECK";
            case CONNECTED:
                return "CONNECTED";
            case CONNECTING:
                return "CONNECTING";
            case DISCONNECTED:
                return "DISCONNECTED";
            case DISCONNECTING:
                return "DISCONNECTING";
            case FAILED:
                return "FAILED";
            case IDLE:
                return "IDLE";
            case OBTAINING_IPADDR:
                return "OBTAINING_IPADDR";
            case SCANNING:
                return "SCANNING";
            case SUSPENDED:
                return "SUSPENDED";
            case VERIFYING_POOR_LINK:
                return "VERIFYING_POOR_LINK";
        }
        return detailedState.name();
    }

    /**
     * WPA is checked before WEP, so a config holding both a preSharedKey and a WEP key is reported
     * as WPA. An empty string counts as no key, and only slot 0 of wepKeys is examined.
     */
    @NonNull
    public static BoltWifi.BSecurityType getSecurityType(@NonNull WifiConfiguration wifiCfg) {
        if (wifiCfg.preSharedKey != null && !wifiCfg.preSharedKey.isEmpty()) {
            return BoltWifi.BSecurityType.WPA;
        } else if (wifiCfg.wepKeys.length > 0 && wifiCfg.wepKeys[0] != null &&
                !wifiCfg.wepKeys[0].isEmpty()) {
            return BoltWifi.BSecurityType.WEP;
        } else {
            return BoltWifi.BSecurityType.OPEN;
        }
    }

    /**
     * Substring match on the capabilities text, with WPA tested first: "[WPA2-PSK-CCMP][ESS]"
     * contains WPA and gives WPA, "[WEP][ESS]" gives WEP, and "[ESS]" gives OPEN. Any WPA variant
     * such as WPA2 counts as WPA.
     */
    @NonNull
    public static BoltWifi.BSecurityType getScanResultSecurity(@NonNull String capabilities) {
        if (capabilities.contains("WPA")) {
            return BoltWifi.BSecurityType.WPA;
        } else if (capabilities.contains("WEP")) {
            return BoltWifi.BSecurityType.WEP;
        } else {
            return BoltWifi.BSecurityType.OPEN;
        }
    }

    @Nullable
    public static String removeQuotes(@Nullable String str) {
        if (str == null) {
            return null;
        }
        // Removes every double quote, not only the outer pair: "Home" with its quotes becomes
        // Home, and any quote inside the text is dropped too.
        return str.replaceAll("\"", "");
    }
}
