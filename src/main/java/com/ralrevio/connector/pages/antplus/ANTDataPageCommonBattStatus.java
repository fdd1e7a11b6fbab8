/*
 * Decodes an ANT+ common battery status page from a raw payload, reading every field once in the
 * constructor into final fields. Getters then combine them: voltage from a whole-volt nibble plus
 * a 1/256 fraction byte, and operating time in seconds from a tick count times the 2 or 16 second
 * resolution. That time is also formatted as days and hours, minutes, seconds.
 */
package com.ralrevio.connector.pages.antplus;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dsi.ant.message.MessageUtils;
import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ANTDataPageCommonBattStatus extends ANTDataPageCommon {
	
	public enum CumulativeOperatingTimeResolution {
		
		SIXTEEN_SECONDS(16),
		
		TWO_SECONDS(2);
		
		private final int mSeconds;
		
		private CumulativeOperatingTimeResolution(int seconds) {
			mSeconds = seconds;
		}
		
		public int getResolutionSeconds() {
			return mSeconds;
		}
		
		/**
		 * A set resolution bit selects 2-second ticks; a clear bit selects 16-second ticks.
		 */
		public static CumulativeOperatingTimeResolution fromRaw(boolean coarse) {
			return coarse ? TWO_SECONDS : SIXTEEN_SECONDS;
		}
	}
	
	private final int mNumberOfBatteries;
	
	private final int mIdentifier;
	
	private final boolean mHasBatteryIdentifier;
	
	private final int mCumulativeOperatingTime;
	
	private final int mFractionalBatteryVoltage;
	
	private final int mCoarseBatteryVoltage;
	
	private final BatteryStatus mBatteryStatus;
	
	private final CumulativeOperatingTimeResolution mCumulativeOperatingTimeResolution;
	
	public ANTDataPageCommonBattStatus(@NonNull byte[] payload) {
		super();
		
		// Common bytes
		final int batteryProperties = (int) MessageUtils.numberFromBytes(payload, 2, 1);
		
		// A properties byte of 0xFF means there is no identifier, so the count and the identifier
		// are both set to -1.
		if (batteryProperties == 0xFF) { // No battery identifier
			mHasBatteryIdentifier = false;
			mNumberOfBatteries = -1;
			mIdentifier = -1;
		}
		else { // Parse number of batteries and this batteries identifier
			mHasBatteryIdentifier = true;
			// The low nibble is the number of batteries and the high nibble this battery's
			// identifier, e.g. 0x21 gives 1 battery with identifier 2.
			mNumberOfBatteries = MessageUtils.numberFromBits(batteryProperties, 0x0F, 0);
			mIdentifier = MessageUtils.numberFromBits(batteryProperties, 0xF0, 4);
		}
		
		// Payload bytes 3 to 5 hold the operating time in resolution ticks, not seconds.
		mCumulativeOperatingTime = (int) MessageUtils.numberFromBytes(payload, 3, 3);
		mFractionalBatteryVoltage = (int) MessageUtils.numberFromBytes(payload, 6, 1);
		
		// Second byte of voltage and status
		final int batteryStatus = (int) MessageUtils.numberFromBytes(payload, 7, 1);
		
		// Byte 7 packs the coarse voltage in bits 0 to 3, the status in bits 4 to 6 and the
		// resolution flag in bit 7.
		mCoarseBatteryVoltage = MessageUtils.numberFromBits(batteryStatus, 0x0F, 0);
		mBatteryStatus = BatteryStatus.getValueFromInt(MessageUtils.numberFromBits(batteryStatus, 0x70, 4));
		
		// Check if the cumulative operation resolution was broadcast as coarse or fine
		final int resolution = MessageUtils.numberFromBits(batteryStatus, 0x80, 7);
		mCumulativeOperatingTimeResolution = CumulativeOperatingTimeResolution.fromRaw(MessageUtils.booleanFromNumber(resolution));
	}
	
	/**
	 * @return battery status, may be null
	 */
	@Nullable
	public BatteryStatus getBatteryStatus() {
		return mBatteryStatus;
	}
	
	/**
	 * @return -1 else battery voltage
	 */
	public double getBatteryVoltage() {
		if (hasValidBatteryVoltage()) {
			// Example: coarse 3 and fractional 128 give 3 + 128/256 = 3.5 volts.
			return mCoarseBatteryVoltage + (mFractionalBatteryVoltage / 256.0);
		}
		else {
			return -1;
		}
	}
	
	public int getCoarseBatteryVoltage() {
		return mCoarseBatteryVoltage;
	}
	
	public int getCumulativeOperatingTime() {
		return mCumulativeOperatingTime;
	}
	
	/**
	 * @return cumulative resolution in seconds, will be either 2 or 16 
	 */
	public int getCumulativeOperatingTimeResolutionSeconds() {
		return mCumulativeOperatingTimeResolution.getResolutionSeconds();
	}
	
	public int getCumulativeOperatingTimeSeconds() {
		// Example: 100 ticks at 16 seconds give 1600 seconds.
		return mCumulativeOperatingTime * getCumulativeOperatingTimeResolutionSeconds();
	}
	
	public String getCumulativeOperatingTimeString() {
		long seconds = getCumulativeOperatingTimeSeconds();
		if (seconds < 0) return "<Invalid>";
		// Days, hours and minutes are peeled off in turn, so 1600 seconds formats as "0 days,
		// 0:26:40".
		long d = TimeUnit.SECONDS.toDays(seconds);
		seconds -= TimeUnit.DAYS.toSeconds(d);
		long h = TimeUnit.SECONDS.toHours(seconds);
		seconds -= TimeUnit.HOURS.toSeconds(h);
		long m = TimeUnit.SECONDS.toMinutes(seconds);
		seconds -= TimeUnit.MINUTES.toSeconds(m);
		return String.format(Locale.US, "%d days, %d:%2d:%2d", d, h, m, seconds);
	}
	
	public int getFractionalBatteryVoltage() {
		return mFractionalBatteryVoltage;
	}
	
	public int getIdentifier() {
		return mIdentifier;
	}
	
	public int getNumberOfBatteries() {
		return mNumberOfBatteries;
	}
	
	public boolean hasBatteryIdentifier() {
		return mHasBatteryIdentifier;
	}
	
	public boolean hasValidBatteryVoltage() {
		// A coarse nibble of 0xF marks the voltage as invalid, and getBatteryVoltage then returns
		// -1.
		return mCoarseBatteryVoltage != 0xF;
	}
	
	@Override
	public String toString() {
		return "ANTDataPageCommonBattStatus [ numBatt=" + mNumberOfBatteries + " status=" + mBatteryStatus + "]";
	}
	
}
