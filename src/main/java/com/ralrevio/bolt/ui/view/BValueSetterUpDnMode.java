package com.ralrevio.bolt.ui.view;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 
 * Display the value with indicator for allowing user to change the values.
 * 
 */
public class BValueSetterUpDnMode {
    
    /**
     * SINGLE shows the whole value with one pair of arrows. MULTI shows hundreds, tens and singles
     * with arrows on the selected digit.
     */
    public static final int SINGLE = 0;
	public static final int MULTI = 1;
	
    @IntDef({ SINGLE,
    		  MULTI})
    @Retention(RetentionPolicy.SOURCE)
    public @interface BValueSetterUpDnModeEnum {
    }
	
}
