/*
 * Declares the shim stack's device-type codes, DI2 and UNKNOWN, and a source-only IntDef that
 * restricts annotated ints to them.
 */
package com.ralrevio.connector.conn.stacks.ant;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ANTDeviceTypeShim {

	@Retention(RetentionPolicy.SOURCE)
	@IntDef({UNKNOWN, DI2})
	public @interface ANTDeviceTypeShimEnum {
		
	}

	public static final int UNKNOWN = 65535; 
	public static final int DI2 = 1;
	
}
