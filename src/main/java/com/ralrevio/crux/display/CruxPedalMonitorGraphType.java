/*
 * Defines the pedal-monitor graph choices as plain int constants, marked with IntDef so lint can
 * flag other ints. Alongside them sit a name lookup for logging and a validity test that is used
 * when decoding a page.
 */
package com.ralrevio.crux.display;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxPedalMonitorGraphType {
	
	/**
	 * All values fit in three bits, matching the 0x0007 mask CruxDisplayPage applies; 7 is the
	 * only three-bit value with no constant.
	 */
	public static final int NONE                         = 0;
	
	public static final int FORCE_VECTORS_POWER_LR       = 1;
	public static final int FORCE_VECTORS_BALANCE_LR     = 2;
	public static final int FORCE_VECTORS_EFFICIENCY_LR  = 3;
	
	public static final int TORQUE_CHART_POWER_LR        = 4;
	public static final int TORQUE_CHART_BALANCE_LR      = 5;
	public static final int TORQUE_CHART_EFFICIENCY_LR   = 6;
	
	@Retention(RetentionPolicy.SOURCE)
	@IntDef({NONE, FORCE_VECTORS_POWER_LR, FORCE_VECTORS_BALANCE_LR, FORCE_VECTORS_EFFICIENCY_LR, TORQUE_CHART_POWER_LR, TORQUE_CHART_BALANCE_LR, TORQUE_CHART_EFFICIENCY_LR})
	public @interface CruxPedalMonitorGraphTypeEnum {}
	
	@NonNull
	public static String toString(@CruxPedalMonitorGraphTypeEnum int type) {
		// An int outside 0 to 6 falls through to the assert and yields "ERR".
		switch (type) {
			case NONE:                         return "NONE";
			case FORCE_VECTORS_POWER_LR:       return "FORCE_VECTORS_POWER_LR";
			case FORCE_VECTORS_BALANCE_LR:     return "FORCE_VECTORS_BALANCE_LR";
			case FORCE_VECTORS_EFFICIENCY_LR:  return "FORCE_VECTORS_EFFICIENCY_LR";
			case TORQUE_CHART_POWER_LR:        return "TORQUE_CHART_POWER_LR";
			case TORQUE_CHART_BALANCE_LR:      return "TORQUE_CHART_BALANCE_LR";
			case TORQUE_CHART_EFFICIENCY_LR:   return "TORQUE_CHART_EFFICIENCY_LR";
		}
		
		Logger.assert_(type);
		return "ERR";
	}
	
	public static boolean isValid(@CruxPedalMonitorGraphTypeEnum int value) {
		// NONE counts as invalid, so decode replaces a decoded 0 with FORCE_VECTORS_POWER_LR; only
		// 1 to 6 pass.
		switch (value) {
		case FORCE_VECTORS_POWER_LR:
		case FORCE_VECTORS_BALANCE_LR:
		case FORCE_VECTORS_EFFICIENCY_LR:
		case TORQUE_CHART_POWER_LR:
		case TORQUE_CHART_BALANCE_LR:
		case TORQUE_CHART_EFFICIENCY_LR:
			return true;
		case NONE:
			return false;
		}
		
		return false; 
	}
}
