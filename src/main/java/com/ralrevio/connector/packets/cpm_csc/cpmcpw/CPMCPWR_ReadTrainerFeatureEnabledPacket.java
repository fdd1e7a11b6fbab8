/*
 * Decodes the trainer's reply saying whether one feature is enabled, and builds the request that
 * asks for that state. The reply carries a feature code byte followed by a boolean. The request
 * carries the opcode followed by the feature's own code.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.connector.capabilities.KickrCfg;
import com.ralrevio.connector.packets.Packet;

/** Response to a TRAINER_READ_FEATURE_ENABLED_STATE command. */
public class CPMCPWR_ReadTrainerFeatureEnabledPacket extends CPMCPWR_Packet {

	private boolean isEnabled;
	@NonNull
	private KickrCfg.KickrFeature kickrFeature;

	protected CPMCPWR_ReadTrainerFeatureEnabledPacket(@NonNull CPMCPWR_RspCode rspCode, @NonNull Decoder decoder)
			throws PacketDecodingError {
		super(Packet.Type.CPMCPWR_ReadTrainerFeatureEnabledPacket, rspCode);

		int featureCode = decoder.uint8();
		isEnabled = decoder.bool();

		// A feature code that KickrFeature.fromCode cannot map comes back as null. The packet is
		// then rejected with a PacketDecodingError rather than built without a feature, which is
		// why getKickrFeature can promise a non-null result. The boolean has already been read by
		// this point either way.
		KickrCfg.KickrFeature feature = KickrCfg.KickrFeature.fromCode(featureCode);
		if (feature == null) {
			throw new Packet.PacketDecodingError("Invalid kickrFeatureCode " + featureCode);
		} else {
			kickrFeature = feature;
		}
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	@NonNull
	public KickrCfg.KickrFeature getKickrFeature() {
		return kickrFeature;
	}

	@Override
	public String toString() {
		return "CPMCPWR_ReadTrainerFeatureEnabledPacket [kickrFeature=" + kickrFeature + ", isEnabled=" + isEnabled
				+ "]";
	}

	public static byte[] encodeRequest(@NonNull KickrCfg.KickrFeature kickrFeature) {
		Encoder encoder = new Encoder();
		encoder.uint8(CPMCPW_OpCode.TRAINER_READ_FEATURE_ENABLED_STATE.getCode());
		encoder.uint8(kickrFeature.getCode());
		return encoder.toByteArray();
	}
}
