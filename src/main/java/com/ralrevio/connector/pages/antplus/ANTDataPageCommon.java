/*
 * Abstract base for ANT+ common data pages, adding nothing to ANTDataPage.
 */
package com.ralrevio.connector.pages.antplus;

import com.ralrevio.connector.pages.ANTDataPage;

public abstract class ANTDataPageCommon extends ANTDataPage {
	
	protected ANTDataPageCommon() {}

}
