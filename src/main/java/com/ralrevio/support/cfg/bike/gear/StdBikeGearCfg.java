/*
 * Holds the tooth counts of one front or rear gear set, inner-most to outer-most, and keeps them
 * valid: front counts strictly ascend, rear counts strictly descend, and compared counts are at
 * least MIN_TOOTH_COUNT. addGear and setGearToothCount apply a change, run isValid, and put back
 * the old array or value when it fails, returning false. The array sits in a MustLock object that
 * is also the monitor for reads and edits. encode and decode share one byte layout, and
 * createDefault builds stock sets.
 */
package com.ralrevio.support.cfg.bike.gear;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;

import java.util.Arrays;

public class StdBikeGearCfg {
    
    private static final int MIN_TOOTH_COUNT = 8;
    
    /**
     * Order must be maintained. 
     * 
     * Front, tooth counts must be strictly ascending.
     * Rear, tooth counts must be strictly descending.
     */
    private static class MustLock {
        
        /**
         * addGear and removeGear replace this array instead of resizing it, which lets addGear
         * keep the old one for rollback.
         */
        @NonNull
        private int[] toothCounts = new int[] { };
        
    }
    
    @NonNull
    private static final Logger L = new Logger("StdBikeGearCfg");
    
    private final boolean isFront;

    /**
     * Methods synchronize on this object rather than on the instance; isValid locks it again from
     * inside other synchronized methods, which Java's reentrant monitors allow.
     */
    @NonNull
    private final MustLock lock = new MustLock();
    
    public StdBikeGearCfg(boolean isFront, @NonNull int ... toothCounts) {
        this.isFront = isFront;
        // Copying keeps later changes to the caller's array out of this set; a bad order throws,
        // so front (50, 34) never yields an object.
        this.lock.toothCounts = Arrays.copyOf(toothCounts, toothCounts.length);
        if (!isValid()) {
            throw new IllegalArgumentException("Gears must be defined inner-most to outer-most");
        }
    }

    public boolean addGear() {
        synchronized (lock) {
            int[] previous = lock.toothCounts;
            lock.toothCounts = Arrays.copyOf(lock.toothCounts, lock.toothCounts.length+1);
            if (previous.length == 0) {
                // With no last gear to step from, the first gear takes the one-gear default.
                lock.toothCounts[0] = createDefault(isFront, 1).getToothCount(0);
            } else if (isFront) {
                // Front adds an outer ring five teeth larger, e.g. [34, 50] becomes [34, 50, 55].
                lock.toothCounts[lock.toothCounts.length-1] = lock.toothCounts[lock.toothCounts.length-2] + 5;
            } else {
                // Rear adds a cog one tooth smaller; a last cog of 8 gives 7, which fails the
                // minimum, so the array is restored and false returned.
                lock.toothCounts[lock.toothCounts.length-1] = lock.toothCounts[lock.toothCounts.length-2] - 1;
            }
            if (isValid()) {
                return true;
            } else {
                lock.toothCounts = previous;
                return false;
            }
        }
    }
    
    /** @return the encoded StdBikeGearCfg data */
    @NonNull
    public byte[] encode() {
        synchronized (lock) {
            Encoder encoder = new Encoder();
    
            int gearCount = lock.toothCounts.length;
            
            // decode reads this same sequence (format 0, the count, then each tooth count as
            // uint8), so the two must change together.
            encoder.format(0);
            encoder.uint8(gearCount);
            
            for (int toothCount : lock.toothCounts) {
                encoder.uint8(toothCount);   
            }
            
            return encoder.toByteArray();
        }
    }
    
    public int getGearCount() {
        synchronized (lock) {
            return lock.toothCounts.length;
        }
    }
    
    public int getToothCount(int gearIndex) {
        synchronized (lock) {
            return lock.toothCounts[gearIndex];
        }
    }
    
    public boolean removeGear() {
        synchronized (lock) {
            // At least one gear is kept; the outer-most is dropped, and a prefix of a valid order
            // stays valid, so no check is needed.
            if (lock.toothCounts.length > 1) {
                lock.toothCounts = Arrays.copyOf(lock.toothCounts, lock.toothCounts.length-1);
                return true;
            } else {
                return false;
            }
        }
    }
    
    public boolean setGearToothCount(int gearIndex, int newToothCount) {
        synchronized (lock) {
            if (gearIndex >= lock.toothCounts.length) {
                return false;
            }
            
            int oldToothCount = lock.toothCounts[gearIndex];
            lock.toothCounts[gearIndex] = newToothCount;
            if (isValid()) {
                return true;
            } else {
                lock.toothCounts[gearIndex] = oldToothCount;
                return false;
            }          
        }
    }

    @Override
    public String toString() {
        synchronized (lock) {
            return "StdBikeGearCfg [" + (isFront ? "front " : "rear ") + Arrays.toString(lock.toothCounts) + ']';
        }
    }
    
    private boolean isValid() {
        synchronized (lock) {
            // Only adjacent pairs are compared, so an empty or one-gear array has no pair and
            // passes.
            for (int index=0; index<lock.toothCounts.length-1; index++) {
                int toothCount1 = lock.toothCounts[index];
                int toothCount2 = lock.toothCounts[index+1];
                if (toothCount1 < MIN_TOOTH_COUNT || toothCount2 < MIN_TOOTH_COUNT) {
                    return false;
                }
                if (isFront && (toothCount1 >= toothCount2)) {
                    return false;
                }
                if (!isFront && (toothCount1 <= toothCount2)) {
                    return false;
                }
            }
        
            return true;
        }
    }
    
    @NonNull
    public static StdBikeGearCfg createDefault(boolean isFront, int gearCount) {
        if (isFront) {
            switch (gearCount) {
            case 1 : return new StdBikeGearCfg(isFront, 32);
            case 2 : return new StdBikeGearCfg(isFront, 34, 50);
            case 3 : return new StdBikeGearCfg(isFront, 32, 42, 52);
            default :
                int[] toothCounts = new int[gearCount];
                for (int index=0; index<gearCount; index++) {
                    // Larger front sets step by five from 39, e.g. 4 gears give 39, 44, 49, 54.
                    toothCounts[index] = 39 + index * 5;
                }
                return new StdBikeGearCfg(isFront, toothCounts);
            }
        } else {
            switch (gearCount) {
            case  9 : return new StdBikeGearCfg(isFront, 22, 19, 17, 16, 15, 14, 13, 12, 11);
            case 10 : return new StdBikeGearCfg(isFront, 28, 24, 21, 19, 17, 15, 14, 13, 12, 11);
            case 11 : return new StdBikeGearCfg(isFront, 28, 25, 23, 19, 17, 16, 15, 14, 13, 12, 11);
            default :
                int[] toothCounts = new int[gearCount];
                for (int index=0; index<gearCount; index++) {
                    // Filled from the end, so the outer-most cog is 11 and each inner cog is one
                    // larger, e.g. 4 gears give 14, 13, 12, 11.
                    toothCounts[gearCount - index - 1] = 11 + index;
                }
                return new StdBikeGearCfg(isFront, toothCounts);
            }
        }
    }
    
    @Nullable
    public static StdBikeGearCfg decode(boolean isFront, @NonNull Decoder decoder) {
        try {
            decoder.format(0);
            
            int gearCount = decoder.uint8();
            
            int[] toothCounts = new int[gearCount];
            
            for (int index=0; index<gearCount; index++) {
                toothCounts[index] = decoder.uint8();
            }
            
            return new StdBikeGearCfg(isFront, toothCounts); 
            
        } catch (Exception e) {
            // Any failure, including an order the constructor rejects, is logged and turned into
            // null.
            L.e("decode Exception", e);
            e.printStackTrace();
            return null;
        }
    }
}
