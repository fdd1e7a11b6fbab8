/*
 * An immutable zone description: a color id, a name string id, min and max bounds and an index,
 * all fixed in the constructor; getName turns the name id into text through a Context.
 */
package com.ralrevio.support.resources;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

public class StdZone {

    private final int colorId;

    private final int index;

    private final int max;

    private final int min;

    @StringRes
    private final int nameId;

    /**
     * The argument order differs from the field order: color id, name id, min, max, then index.
     */
    public StdZone(int colorId, @StringRes int nameId, int min, int max, int index) {
        this.colorId = colorId;
        this.nameId = nameId;
        this.min = min;
        this.max = max;
        this.index = index;
    }

    public int getColorId() {
        return colorId;
    }

    public int getIndex() {
        return index;
    }

    public int getMax() {
        return max;
    }

    public int getMin() {
        return min;
    }

    public int getNameId() {
        return nameId;
    }
    
    @NonNull
    public String getName(@NonNull Context context) {
        return context.getString(nameId);
    }
}
