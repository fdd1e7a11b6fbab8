/*
 * Decodes an ANT+ common product information page into supplemental and main software revisions
 * and a serial number, all read in the constructor.
 */
package com.ralrevio.connector.pages.antplus;

import android.support.annotation.NonNull;

import com.dsi.ant.message.MessageUtils;

public class ANTDataPageCommonProductInfo extends ANTDataPageCommon {
	
	private int mSoftwareRevisionSupplemental;
	
	private int mSoftwareRevisionMain;
	
	private long mSerialNumber = 0;
	
	public ANTDataPageCommonProductInfo(@NonNull byte[] payload) {
		super();
		// Byte 2 is the supplemental revision and byte 3 the main revision.
		mSoftwareRevisionSupplemental = (int) MessageUtils.numberFromBytes(payload, 2, 1);
		mSoftwareRevisionMain = (int) MessageUtils.numberFromBytes(payload, 3, 1);
		// The serial spans bytes 4 to 7 and is kept as the long that numberFromBytes returns,
		// without the int cast used for the shorter fields.
		mSerialNumber = MessageUtils.numberFromBytes(payload, 4, 4);
	}

	public long getSerialNumber() {
		return mSerialNumber;
	}

	public int getSoftwareRevisionMain() {
		return mSoftwareRevisionMain;
	}

	public int getSoftwareRevisionSupplemental() {
		return mSoftwareRevisionSupplemental;
	}
	
	@Override
	public String toString() {
		return "ANTDataPageCommonProductInfo [swSup=" + mSoftwareRevisionSupplemental + " swMain="
				+ mSoftwareRevisionMain + " serial=" + mSerialNumber + "]";
	}

}
