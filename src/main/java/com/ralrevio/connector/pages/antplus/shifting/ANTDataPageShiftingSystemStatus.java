/*
 * Decodes a shifting system status page into the current gear and gear count for the front and
 * rear. The constructor reads two packed bytes and splits each into a three-bit front field and a
 * five-bit rear field. The getters pick a field by gear type, and getCurrentGear turns an all-ones
 * field into CURRENT_GEAR_ERROR.
 */
package com.ralrevio.connector.pages.antplus.shifting;

import android.support.annotation.NonNull;

import com.dsi.ant.message.MessageUtils;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.GearSelection;

public class ANTDataPageShiftingSystemStatus extends ANTDataPageShifting {
	private static final int	CURRENT_GEAR_ERROR_FRONT	= 7;
	private static final int	CURRENT_GEAR_ERROR_REAR		= 31;
	public static final int	GEAR_COUNT_ERROR				= 0;

	public static final int	CURRENT_GEAR_ERROR			= -1;

	/**
	 * Each thread keeps one Decoder and resets it to each new payload, so constructing pages never
	 * allocates a decoder. Because reset changes the decoder's state, a shared instance would let
	 * threads overwrite each other's reads.
	 */
	@NonNull
	private static final ThreadLocal<Decoder>	DECODERS	= new ThreadLocal<Decoder>() {
																							@Override
																							protected Decoder initialValue() {
																								return new Decoder(new byte[0]);
																							}
																						};

	private final int													mCurrentGearFront;
	private final int													mCurrentGearRear;
	private final int													mTotalGearsFront;
	private final int													mTotalGearsRear;

	public ANTDataPageShiftingSystemStatus(@NonNull ANTDataPageShiftingType pageType, @NonNull byte[] payload) {
		super(pageType);

		final Decoder decoder = DECODERS.get();
		decoder.reset(payload);
		// Skips payload bytes 0 to 2, which hold the page number and two fields this page does not
		// use.
		decoder.uint8();
		decoder.uint8();
		decoder.uint8();

		final int gearBit = decoder.uint8();

		// The low five bits (mask 31) hold the rear gear and the top three bits (mask 0xE0, shift
		// 5) hold the front gear. For example, 0x45 gives rear 69 & 31 = 5 and front (69 & 0xE0)
		// >> 5 = 2.
		mCurrentGearRear = MessageUtils.numberFromBits(gearBit, 31, 0);
		mCurrentGearFront = MessageUtils.numberFromBits(gearBit, (7 << 5), 5);

		final int numberOfGearsBits = decoder.uint8();

		mTotalGearsRear = MessageUtils.numberFromBits(numberOfGearsBits, 31, 0);
		mTotalGearsFront = MessageUtils.numberFromBits(numberOfGearsBits, (7 << 5), 5);
	}

	public int getCurrentGear(@NonNull GearSelection.GearType gearType) {
		switch (gearType) {
		case FRONT:
			// A field with all bits set (7 front, 31 rear) is reported as CURRENT_GEAR_ERROR
			// rather than as a gear. The total gear counts get no such check.
			return (mCurrentGearFront == CURRENT_GEAR_ERROR_FRONT) ? CURRENT_GEAR_ERROR : mCurrentGearFront;
		case REAR:
			return (mCurrentGearRear == CURRENT_GEAR_ERROR_REAR) ? CURRENT_GEAR_ERROR : mCurrentGearRear;
		default:
			Logger.assert_(gearType);
			return CURRENT_GEAR_ERROR;
		}
	}

	public int getTotalNumberOfGears(@NonNull GearSelection.GearType gearType) {
		switch (gearType) {
		case FRONT:
			return mTotalGearsFront;
		case REAR:
			return mTotalGearsRear;
		default:
			Logger.assert_(gearType);
			return GEAR_COUNT_ERROR;
		}
	}

	@Override
	@NonNull
	public ANTDataPageShiftingType getPageType() {
		// Returns the constant whatever kind was passed to the constructor.
		return ANTDataPageShiftingType.SHIFT_SYSTEM_STATUS;
	}
}
