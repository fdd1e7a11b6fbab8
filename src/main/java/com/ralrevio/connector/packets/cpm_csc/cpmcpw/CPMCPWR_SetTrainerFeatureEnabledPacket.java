/*
 * Builds the command that turns one trainer feature on or off, and decodes the reply, which echoes
 * the feature code and the resulting state. The request is the opcode, then the feature code byte,
 * then the boolean. The reply is read in the same order: feature first, then the boolean.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.connector.capabilities.KickrCfg;
import com.ralrevio.connector.packets.Packet;

/** Response to a TRAINER_SET_FEATURE_ENABLED_STATE command. */
public class CPMCPWR_SetTrainerFeatureEnabledPacket extends CPMCPWR_Packet {

	private final boolean isEnabled;
	@NonNull
	private final KickrCfg.KickrFeature kickrFeature;

	protected CPMCPWR_SetTrainerFeatureEnabledPacket(@NonNull CPMCPWR_RspCode rspCode, @NonNull Decoder decoder)
			throws PacketDecodingError {
		super(Packet.Type.CPMCPWR_SetTrainerFeatureEnabledPacket, rspCode);

		int featureCode = decoder.uint8();
		isEnabled = decoder.bool();

		// An unknown feature code raises PacketDecodingError, so any packet that gets built holds
		// a non-null feature. The enabled flag has already been consumed from the decoder before
		// this check.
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
		return "CPMCPWR_SetTrainerFeatureEnabledPacket [kickrFeature=" + kickrFeature + ", isEnabled=" + isEnabled
				+ "]";
	}

	public static byte[] encodeRequest(@NonNull KickrCfg.KickrFeature kickrFeature, boolean isEnabled) {
		Encoder encoder = new Encoder();
		encoder.uint8(CPMCPW_OpCode.TRAINER_SET_FEATURE_ENABLED_STATE.getCode());
		encoder.uint8(kickrFeature.getCode());
		encoder.bool(isEnabled);
		return encoder.toByteArray();
	}
}
