/*
 * Immutable pixel rectangle of a display element that converts to and from a four-number list or
 * JSON array and tests whether a point falls inside.
 */
package com.ralrevio.common.display;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

/**
 * Rectangle of a display element in screen pixels, written in JSON as [x, y, width, height].
 */
public class DisplayFrame {

    private final int x;
    private final int y;
    private final int width;
    private final int height;

    /**
     * @param frame [x, y, width, height]; missing entries count as 0
     */
    public DisplayFrame(@NonNull List<Integer> frame) {
        // Entries beyond the fourth are ignored, and missing ones default, so [1, 2] gives x 1, y
        // 2 and a 0 by 0 size.
        this.x = frame.size() > 0 ? frame.get(0) : 0;
        this.y = frame.size() > 1 ? frame.get(1) : 0;
        this.width = frame.size() > 2 ? frame.get(2) : 0;
        this.height = frame.size() > 3 ? frame.get(3) : 0;
    }

    @NonNull
    public List<Integer> asList() {
        // Builds a new list on each call, so callers may change it without touching this frame.
        List<Integer> list = new ArrayList<>(4);
        Collections.addAll(list, x, y, width, height);
        return list;
    }

    /**
     * True if the point lies inside, counting the left and top edges but not the right and bottom
     * ones.
     */
    public boolean contains(int x, int y) {
        // For [10, 20, 30, 40], x from 10 to 39 is inside and 40 is not; a zero width or height
        // contains no point.
        return x >= this.x && x < this.x + width && y >= this.y && y < this.y + height;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    @NonNull
    public JSONArray toJson() {
        return new JSONArray(asList());
    }

    @Override
    public String toString() {
        return "DisplayFrame " + asList();
    }

    @NonNull
    public static DisplayFrame fromJson(@NonNull JSONArray json) {
        List<Integer> list = new ArrayList<>(4);
        for (int i = 0; i < json.length(); i++) {
            // Entries that are not numbers become 0 rather than failing.
            list.add(json.optInt(i, 0));
        }
        return new DisplayFrame(list);
    }
}
