package com.ralrevio.support.stdworkout;

import android.support.annotation.NonNull;

import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDataTypeProviderInstant;

import java.util.Set;

/**
 * Represents a snapshot of cruxDataType values at a specific point in time.
 * 
 */
public interface StdSample extends CruxDataTypeProviderInstant {
    
    /**
     * Return false from onStdSample to end the loop early.
     */
    interface Looper {
        
        /**
         * Called for each sample while looping over samples.
         * 
         * @return true to continue looping, false to stop now.
         */
        boolean onStdSample(int positionInSession, @NonNull StdSample sample);
    }
    
    public int getIntervalIndex();
    
    public int getLapIndex();
    
    public long getTimeMs();

    /**
     * In StdSampleGen this is true when the sample was created active, that is, when
     * DURATION_ACTIVE is 1.
     */
    public boolean isActive();
    
    /**
     * @return the list of cruxDataType provided by this sample.
     */
    @NonNull
    public Set<CruxDataType> getStdDataTypes();
    
}
