/*
 * Five int constants, 0 through 4, named for activity levels, plus a source-retention annotation
 * that IUserInfo uses to mark its lifestyle return value.
 */
package com.ralrevio.common.datatypes;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Lifestyle {

    @Retention(RetentionPolicy.SOURCE)
    public @interface LifestyleEnum {
    }

    public static final int SEDENTARY = 0;

    public static final int LIGHTLY_ACTIVE = 1;

    public static final int MODERATELY_ACTIVE = 2;

    public static final int VERY_ACTIVE = 3;

    public static final int EXTRA_ACTIVE = 4;
}
