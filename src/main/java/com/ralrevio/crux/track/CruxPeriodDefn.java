package com.ralrevio.crux.track;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link CruxPeriodDefn} describes a specific crux "value standard period" (e.g. the current interval, 
 * the 3rd lap, the last lap, the whole workout etc).
 * <p>{@link CruxPeriodDefn} can be encoded to an {@link Encoder} to record it in a workout.
 * <p>A {@link CruxPeriodType} and an index code (see {@link #getIndex(int)}).
 */
public class CruxPeriodDefn {

	/**
	 * Negative index codes count back from the end: -1 is the current (final) period and -2 is the
	 * one before it. See getIndex.
	 */
	public static final CruxPeriodDefn CURRENT_INTERVAL = 		new CruxPeriodDefn(CruxPeriodType.INTERVAL, -1);
	public static final CruxPeriodDefn CURRENT_LAP = 			new CruxPeriodDefn(CruxPeriodType.LAP, -1);
	
	public static final CruxPeriodDefn LAST_INTERVAL = 			new CruxPeriodDefn(CruxPeriodType.INTERVAL, -2);
	public static final CruxPeriodDefn LAST_LAP = 				new CruxPeriodDefn(CruxPeriodType.LAP, -2);
	
	/**
	 * WORKOUT and TOTAL have a single period each, so their index code is 0.
	 */
	public static final CruxPeriodDefn WORKOUT = 				new CruxPeriodDefn(CruxPeriodType.WORKOUT, 0);
	public static final CruxPeriodDefn TOTAL = 					new CruxPeriodDefn(CruxPeriodType.TOTAL, 0);
	
	/**
	 * LOWEST and HIGHEST sit at the top of the int range, so they cannot clash with a real period
	 * index or with the negative from-end codes.
	 */
	public static final int LOWEST = Integer.MAX_VALUE;
	public static final int HIGHEST = Integer.MAX_VALUE - 1;
	
	public static final CruxPeriodDefn LOWEST_LAP = 			new CruxPeriodDefn(CruxPeriodType.LAP, LOWEST);
	public static final CruxPeriodDefn HIGHEST_LAP = 			new CruxPeriodDefn(CruxPeriodType.LAP, HIGHEST);
	
	public static final CruxPeriodDefn LOWEST_INTERVAL = 		new CruxPeriodDefn(CruxPeriodType.INTERVAL, LOWEST);
	public static final CruxPeriodDefn HIGHEST_INTERVAL = 		new CruxPeriodDefn(CruxPeriodType.INTERVAL, HIGHEST);
	
	@NonNull
	private final CruxPeriodType periodType;
	
	/** The period index code - see getIndex(). */
	private final int indexCode;

	/**
	 * Create a std period defn.
	 * 
	 * @param periodType the std period type.
	 * @param indexCode the std period index code.
	 */
	public CruxPeriodDefn(@NonNull CruxPeriodType periodType, int indexCode) {
		this.periodType = periodType;
		this.indexCode = indexCode;
	}

	/**
	 * equals and hashCode both use exactly periodType and indexCode; keep the two in step so defns
	 * behave as map keys.
	 */
	@Override
	public boolean equals(@Nullable Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		CruxPeriodDefn other = (CruxPeriodDefn) obj;
		if (indexCode != other.indexCode) return false;
		if (periodType != other.periodType) return false;
		return true;
	}

	/**
	 * Converts the index code to the actual index. 
	 * 
	 * @param nPeriods the number of periods
	 * @return the actual index
	 * 
	 * <table bgcolor="navy">
	 * <tr><td></td><td bgcolor="white" align="center"><b>Std Period Type</b></td></tr>
	 * <tr><td bgcolor="chartreuse">Index Code >= 0</td><td bgcolor="white">0,1,2,3</td></tr>
	 * <tr><td bgcolor="chartreuse">Index Code == -1</td><td bgcolor="white">Current</td></tr>
	 * <tr><td bgcolor="chartreuse">Index Code == -2</td><td bgcolor="white">Last</td></tr>
	 * <tr><td bgcolor="chartreuse">Index Code == Integer.MAX_VALUE</td><td bgcolor="white">Period with lowest value</td></tr>
	 * <tr><td bgcolor="chartreuse">Index Code == Integer.MAX_VALUE - 1</td><td bgcolor="white">Period with highest value</td></tr>
	 * </table>
	 */
	public int getIndex(int nPeriods) {
		// Example with 5 periods: code 2 gives 2, -1 gives 4 and -2 gives 3. Non-negative codes,
		// LOWEST and HIGHEST included, come back unchanged. With 0 periods, -1 gives -1.
		return indexCode >= 0 ? indexCode : nPeriods + indexCode;
	}
	
	@NonNull
	public CruxPeriodType getStdPeriodType() {
		return periodType;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + indexCode;
		result = prime * result + periodType.hashCode();
		return result;
	}

	public JSONObject toJson() throws JSONException {
		JSONObject jObj = new JSONObject();
		// Stores the type's stable code rather than the enum name or ordinal.
		jObj.put("periodType", periodType.getCode());
		jObj.put("indexCode", indexCode);
		return jObj;
	}
	
	@Override
	public String toString() {
		// A type added to CruxPeriodType needs a case here, or this throws AssertionError.
		switch (periodType) {
		case WORKOUT: 
		case TOTAL: 
			return "StdPeriod [" + periodType + "]";
		case INTERVAL: 
		case LAP: 
			if (indexCode == LOWEST) {
				return "StdPeriod [" + periodType + " LOWEST]";
			} else if (indexCode == HIGHEST) {
				return "StdPeriod [" + periodType + " HIGHEST]";
			} else if (indexCode >= 0) {
				return "StdPeriod [" + periodType + " " + indexCode + "]";
			} else {
				// Negative codes print as their distance from the end, so -2 prints "2 from end".
				return "StdPeriod [" + periodType + " " + -indexCode + " from end]";
			}
		default:
			throw new AssertionError();
		}
	}

	/**
	 * Decodes the {@link CruxPeriodDefn} from a {@link Decoder}
	 * <p>
	 * @see {@link com.ralrevio.crux.track.CruxPeriodDefn#encode}
	 * 
	 * @param decoder Decodes the {@link CruxPeriodDefn} from a {@link Decoder}.
	 * @return the {@link CruxPeriodDefn}
	 * @throws Exception
	 */
	public static CruxPeriodDefn createStdPeriod(@NonNull Decoder decoder) throws Exception {
		// The format byte is the first field written by encode. Only 0 is accepted, so a new
		// format needs its own branch here.
		int formatCode = decoder.uint8();
		if (formatCode != 0) {
			throw new Exception("Invalid format " + formatCode);						// TODO proper exception
		}
		
		int periodTypeCode = decoder.uint8();
		CruxPeriodType periodType = CruxPeriodType.fromCode(periodTypeCode);
		if (periodType == null) {
			throw new Exception("Invalid periodTypeCode " + periodTypeCode);			// TODO proper exception
		}
		
		// Sign flag and magnitude as written by encode. Example: -2 arrives as false and 2 and is
		// rebuilt as 2 * -1 = -2. 0 arrives as false and 0 and stays 0.
		boolean isPositive = decoder.bool();
		
		long magnitude = decoder.uint32();
		
		long indexCode = isPositive ? magnitude : magnitude * -1L;
		
		return new CruxPeriodDefn(periodType, (int) indexCode);
	}
	
	/**
	 * @return the period index code - see {@link CruxPeriodDefn#getIndex(int)}
	 */
	public int getIndexCode() {
		return indexCode;
	}

	/**
	 * Mirrors toJson: the type's stable code is under "periodType" and the raw index code is under
	 * "indexCode". getInt throws JSONException when a key is absent.
	 */
	public static CruxPeriodDefn createStdPeriod(@NonNull JSONObject jObj) throws JSONException {
		int periodTypeCode = jObj.getInt("periodType");
		CruxPeriodType periodType = CruxPeriodType.fromCode(periodTypeCode);
		if (periodType == null) {
			throw new JSONException("Invalid periodTypeCode " + periodTypeCode);		// TODO better exception
		}
		return new CruxPeriodDefn(periodType, jObj.getInt("indexCode"));
	}
	
	/**
	 * Encodes a {@link CruxPeriodDefn} to an {@link Encoder}.
	 * <p>
	 * @see {@link com.ralrevio.crux.track.CruxPeriodDefn#createStdPeriod(Decoder)}
	 * 
	 * @param encoder the {@link Encoder}.
	 */
	public void encode(@NonNull Encoder encoder) {
		
		// Field order must match createStdPeriod(Decoder): format byte, type byte, sign flag,
		// magnitude.
		encoder.uint8(0);			// format code 0
		
		int periodTypeCode = periodType.getCode();
		encoder.uint8(periodTypeCode);
		
		int indexCode = getIndexCode();
		
		// 0 is written as not positive; the decoder negates a 0 magnitude back to 0, so the round
		// trip still holds.
		boolean isPositive = indexCode > 0;
		encoder.bool(isPositive);
		
		encoder.uint32(Math.abs(indexCode));
	}
}
