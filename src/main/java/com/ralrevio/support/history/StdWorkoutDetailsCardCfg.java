/*
 * Records whether one workout details card is enabled, pairing a card type with a flag; the type
 * is set only by the constructor. getAll builds the default list: one enabled entry for each
 * supported card type, in the order of StdWorkoutDetailsCardType.VALUES, with unsupported types
 * left out.
 */
package com.ralrevio.support.history;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class StdWorkoutDetailsCardCfg {

    @NonNull
    private StdWorkoutDetailsCardType cardType;

    /**
     * The only value that changes after construction, through setEnabled.
     */
    private boolean enabled;

    public StdWorkoutDetailsCardCfg(@NonNull StdWorkoutDetailsCardType cardType, boolean enabled) {
        this.cardType = cardType;
        this.enabled = enabled;
    }

    @NonNull
    public StdWorkoutDetailsCardType getCardType() {
        return cardType;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        return "StdWorkoutDetailsCardCfg [cardType=" + cardType + " enabled=" + enabled + "]";
    }

    @NonNull
    static List<StdWorkoutDetailsCardCfg> getAll() {
        List<StdWorkoutDetailsCardCfg> list = new ArrayList<>();
        
        for (StdWorkoutDetailsCardType value : StdWorkoutDetailsCardType.VALUES) {
            if (value.isSupported()) {
                list.add(new StdWorkoutDetailsCardCfg(value, true));
            }
        }

        return list;
    }

}
