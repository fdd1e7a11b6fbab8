/*
 * Int codes that DisplayConfiguration assigns to record where each page, element, string or sound
 * gets its binary key.
 */
package com.ralrevio.common.display;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

class DisplayDataSource {

    @Retention(RetentionPolicy.SOURCE)
    public @interface DisplayDataSourceEnum { }

    static final int DEFAULT = 0;
    static final int SYSTEM = 1;
    static final int GLOBAL = 2;
    /**
     * Used for page sounds that match no known key.
     */
    static final int INVALID = 0xFF;

}
