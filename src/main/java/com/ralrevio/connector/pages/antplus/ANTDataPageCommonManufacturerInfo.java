/*
 * Decodes an ANT+ common manufacturer information page, storing the hardware revision,
 * manufacturer ID and model number that the constructor reads from the payload.
 */
package com.ralrevio.connector.pages.antplus;

import android.support.annotation.NonNull;

import com.dsi.ant.message.MessageUtils;
import com.ralrevio.connector.conn.devices.ant.ANTPlusManufacturer;

public class ANTDataPageCommonManufacturerInfo extends ANTDataPageCommon {
	
	private int mHardwareRevision;
	
	private int mManufacturerId;
	
	private int mModelNumber;
	
	public ANTDataPageCommonManufacturerInfo(@NonNull byte[] payload) {
		super();
		// Byte 3 is the hardware revision, bytes 4 and 5 the manufacturer ID, and bytes 6 and 7
		// the model number.
		mHardwareRevision = (int) MessageUtils.numberFromBytes(payload, 3, 1);
		mManufacturerId = (int) MessageUtils.numberFromBytes(payload, 4, 2);
		mModelNumber = (int) MessageUtils.numberFromBytes(payload, 6, 2);
	}
	
	public ANTPlusManufacturer getAntPlusManufacturer() {
		// Maps the raw manufacturer ID through ANTPlusManufacturer.fromCode.
		return ANTPlusManufacturer.fromCode(mManufacturerId);
	}

	public int getHardwareRevision() {
		return mHardwareRevision;
	}

	public int getManufacturerId() {
		return mManufacturerId;
	}

	public int getModelNumber() {
		return mModelNumber;
	}
	
	@Override
	public String toString() {
		return "ANTDataPageCommonManufacturerInfo [hw=" + mHardwareRevision + " manufacId=" + mManufacturerId
				+ " model=" + mModelNumber + "]";
	}

}
