/*
 * Builds the muscle oxygen command page sent to a sensor, stamping it with the given time and that
 * time's timezone offset.
 */
package com.ralrevio.connector.pages.antplus.muscleoxygen;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.connector.util.ant.ANTTime;

public class ANTMoxyEncoder {

	public static byte[] encodeCommandReq(@NonNull ANTMoxyCommandId commandId, @NonNull TimeInstant now) {
		long antplusTime = ANTTime.toAntPlusTime(now.asMs());
		int antplusTimezoneOffset = ANTTime.toAntPlusTimezoneOffset(now);

		Encoder enc = new Encoder();
		// The page is eight bytes in this order: page number, command id, reserved 0xFF, signed
		// timezone offset, then the four-byte time.
		enc.uint8(ANTMoxyPageType.COMMANDS.getPageNumber());
		enc.uint8(commandId.getCode());
		enc.uint8(0xFF); // Reserved
		enc.int8(antplusTimezoneOffset);
		enc.uint32(antplusTime);
		return enc.toByteArray();
	}
}
