/*
 * Value object for a tile's integer x and y, with equality and hashing over both so tiles can
 * serve as set members or map keys.
 */
package com.ralrevio.boltcommon.maps;

/**
 * Immutable x/y coordinate of a single map tile. Equal when x and y are equal, so it can be kept in
 * sets.
 */
public class BMapTileCoordinate {

    private final int x;

    private final int y;

    public BMapTileCoordinate(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing classes rather than using instanceof means a subclass instance never equals a
        // base one.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BMapTileCoordinate other = (BMapTileCoordinate) o;
        return x == other.x && y == other.y;
    }

    @Override
    public int hashCode() {
        // Different tiles may hash alike, e.g. (0,31) and (1,0) both give 31; equals tells them
        // apart.
        return 31 * x + y;
    }

    @Override
    public String toString() {
        return "BMapTileCoordinate [" + x + "," + y + "]";
    }
}
