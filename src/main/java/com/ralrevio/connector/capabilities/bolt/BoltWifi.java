package com.ralrevio.connector.capabilities.bolt;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.connector.capabilities.Capability;

import java.util.Map;

/**
 * The wifi capability:
 * <pre>
 * Provides a mechanism to connect to wifi. You may also allow wifi.
 * 
 * Sending a sendStartWifiScan() will result in onWifiScanResult(network) callbacks
 * Sending a sendStopWifiScan() will stop the scan
 * Sending a sendGetWifiStatus() will result in a onWifiStatus(status) callback
 * When Bolt allows or stops wifi this will result in a onAllowWifiRsp(allow)
 * </pre>
 */
public interface BoltWifi extends Capability {

	/**
	 * fromCode returns null for anything outside codes 0 to 2.
	 */
	enum BSecurityType {

		OPEN(0), //

		WEP(1), //

		WPA(2) //

		;

		@NonNull
		private static final BSecurityType VALUES[] = BSecurityType.values();

		private final byte code;

		private BSecurityType(int code) {
			this.code = (byte) code;
		}

		public byte getCode() {
			return code;
		}

		public boolean isOpen() {
			return this == OPEN;
		}

		public boolean isWep() {
			return this == WEP;
		}

		public boolean isWpa() {
			return this == WPA;
		}

		@Nullable
		public static BSecurityType fromCode(int code) {
			for (BSecurityType v : VALUES)
				if (v.code == code)
					return v;
			return null;
		}
	}

	/**
	 * getSsid and getSecurityType are declared non-null, but getBssid is not annotated, so only
	 * the first two can be used without a null check.
	 */
	interface BWifiNetwork {

		int getId();

		@NonNull
		String getSsid();

		byte[] getBssid();

		@NonNull
		BSecurityType getSecurityType();

		int getSignalLevel();

		boolean isAvailable();

		boolean isConnected();

		boolean hasAuthError();

		boolean isSaved();
	}

	interface BWifiStatus {

		boolean isAllowed();

		boolean isScanning();

		int getSignalLevel();

		/**
		 * @return the currently connected ssid
		 */
		@Nullable
		String getSsid();

		int getState();

		int getConnectionState();

	}

	/**
	 * success() is true only for OK. Codes other than 0 and 1 decode to null, not to FAILED.
	 */
	enum BStartScanResult {

		FAILED(1), //

		OK(0), //
		;

		@NonNull
		private static final BStartScanResult VALUES[] = BStartScanResult.values();

		private final byte code;

		private BStartScanResult(int code) {
			this.code = (byte) code;
		}

		public byte getCode() {
			return code;
		}

		public boolean success() {
			return this == OK;
		}

		@Nullable
		public static BStartScanResult fromCode(int code) {
			for (BStartScanResult v : VALUES)
				if (v.code == code)
					return v;
			return null;
		}
	}

	/**
	 * OK is the only known stop result, so fromCode returns null for every nonzero code.
	 */
	enum BStopScanResult {

		OK(0), //
		;

		@NonNull
		private static final BStopScanResult VALUES[] = BStopScanResult.values();

		private final byte code;

		private BStopScanResult(int code) {
			this.code = (byte) code;
		}

		public byte getCode() {
			return code;
		}

		public boolean success() {
			return this == OK;
		}

		@Nullable
		public static BStopScanResult fromCode(int code) {
			for (BStopScanResult v : VALUES)
				if (v.code == code)
					return v;
			return null;
		}
	}

	/**
	 * Code 4 has no constant, so fromCode(4) returns null. Callers must handle null as well as the
	 * error constants.
	 */
	enum BConnectResult {

		DECODING_ERROR(5),

		FAILED(3), //

		NOT_FOUND(2), //

		NOT_SCANNING(1), //

		OK(0), //

		OUT_OF_SEQUENCE(7), //

		PACKET_RCVD(6), //

		; // end

		@NonNull
		public static final BConnectResult VALUES[] = BConnectResult.values();

		private final byte code;

		private BConnectResult(int code) {
			this.code = (byte) code;
		}

		public byte getCode() {
			return code;
		}

		@Nullable
		public static BConnectResult fromCode(int code) {
			for (BConnectResult v : VALUES)
				if (v.code == code)
					return v;
			return null;
		}
	}

	/**
	 * Shares codes 0 to 3 with BConnectResult but has no decoding or sequencing results, so a code
	 * read for one enum must not be decoded with the other.
	 */
	enum BForgetResult {

		FAILED(3), //

		NOT_FOUND(2), //

		NOT_SCANNING(1), //

		OK(0), //

		; // end

		@NonNull
		public static final BForgetResult VALUES[] = BForgetResult.values();

		private final byte code;

		private BForgetResult(int code) {
			this.code = (byte) code;
		}

		public byte getCode() {
			return code;
		}

		@Nullable
		public static BForgetResult fromCode(int code) {
			for (BForgetResult v : VALUES)
				if (v.code == code)
					return v;
			return null;
		}
	}

	interface Listener {

		void onWifiStatus(@NonNull BWifiStatus wifiStatus);

		void onWifiScanResult(@NonNull BWifiNetwork network);
		
		void onStartWifiScanRsp(@NonNull BStartScanResult result);
		
		void onStopWifiScanRsp(@NonNull BStopScanResult result);
		
		void onConnectWifiRsp(@NonNull BWifiNetwork network, @NonNull BConnectResult result);
		
		void onForgetWifiRsp(@NonNull BWifiNetwork network, @NonNull BForgetResult result);
		
		void onConnectHiddenWifiRsp(int requestId, @NonNull String ssid, @NonNull BConnectResult result);
		
		void onAllowWifiRsp(boolean allow);
		
	}

	boolean sendGetWifiStatus();

	boolean sendStartWifiScan();

	boolean sendStopWifiScan();

	/**
	 * Connect to a specific network.
	 * 
	 * The result will result a BConnectResult in a onConnectWifiRsp() callback.
	 */
	boolean sendConnectWifi(@NonNull BWifiNetwork network, @NonNull String key);

	/**
	 * Forget a saved network
	 * 
	 * The result will result a BForgetResult in a onForgetWifiRsp() callback.
	 */
	boolean sendForgetWifi(@NonNull BWifiNetwork network);

	/**
	 * Connect to a hidden network.
	 * 
	 * The result will result a BConnectResult in a onConnectHiddenWifiRsp() callback.
	 */
	boolean sendConnectHiddenWifi(int requestId, @NonNull String ssid, @NonNull String key);

	/**
	 * Allow Bolt to use wifi.
	 * 
	 * Allowing/disallowing wifi will result in a onAllowWifiRsp() callback.
	 */
	boolean sendAllowWifi(boolean allow);

	void addListener(@NonNull Listener listener);

	void removeListener(@NonNull Listener listener);

	/**
	 * Declared nullable, so callers must handle having no status yet.
	 */
	@Nullable
	BWifiStatus getWifiStatus();

	/**
	 * Declared non-null, so an empty map rather than null means no known networks.
	 */
	@NonNull
	Map<Integer, BWifiNetwork> getWifiNetworks();
}
