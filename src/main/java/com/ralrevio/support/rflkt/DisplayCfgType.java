/*
 * Lists the three display configuration types, each with a predicate; names travel as strings and
 * return through Enum.valueOf.
 */
package com.ralrevio.support.rflkt;

// Don't change these names
public enum DisplayCfgType {
    ECHO, RFLKT, TIMEX;

    public boolean isEcho() {
        return this == ECHO;
    }

    public boolean isRflkt() {
        return this == RFLKT;
    }

    public boolean isTimex() {
        return this == TIMEX;
    }
}
