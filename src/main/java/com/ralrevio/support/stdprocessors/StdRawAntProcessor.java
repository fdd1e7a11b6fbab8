/*
 * Republishes each raw ANT packet from a RawAnt capability as a StdFitMesg through the
 * StdProcessor notify path. The processor offers no StdValues: getValue always returns null.
 */
package com.ralrevio.support.stdprocessors;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.garmin.fit.Mesg;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ant.RawAnt;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.stdworkout.StdFitUtils;
import com.ralrevio.support.stdworkout.StdValue;

/**
 * Generates StdFitUtils.StdFitMesg.
 */
public class StdRawAntProcessor extends StdProcessor {
    private static final String TAG = "StdRawAntProcessor";

    @NonNull
    private static final Logger logger = new Logger(TAG);

    @Override
    @NonNull
    protected Logger L() {
        return logger;
    }

    /**
     * Holds the packet and encodes it only when getMesg is called, encoding again on each call.
     * The encoded result may be null.
     */
    private static class MyStdFitMesg implements StdFitUtils.StdFitMesg {

        @NonNull
        private RawAnt.AntPacket mAntPacket;

        public MyStdFitMesg(@NonNull RawAnt.AntPacket antPacket) {
            mAntPacket = antPacket;
        }

        @Override
        @Nullable
        public Mesg getMesg() {
            return StdFitUtils.encodeAntRx(mAntPacket);
        }
    }

    @NonNull
    private final RawAnt mCap;

    public StdRawAntProcessor(@NonNull Parent parent, @NonNull RawAnt cap) {
        super(parent);

        mCap = cap;

        // Registered once at construction. Each packet is wrapped and forwarded as soon as RawAnt
        // reports it.
        mCap.addListener(new RawAnt.Listener() {
            @Override
            public void onRawAntPacket(@NonNull RawAnt.AntPacket antPacket) {
                notifyStdFitMesg(new MyStdFitMesg(antPacket));
            }
        });
    }

    @Override
    @Nullable
    public StdValue getValue(@NonNull CruxDefn cruxDefn) {
        return null; // Not Supported
    }

    @Override
    public String toString() {
        return TAG;
    }

}
