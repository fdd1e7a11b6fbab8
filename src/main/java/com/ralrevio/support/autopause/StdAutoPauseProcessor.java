package com.ralrevio.support.autopause;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.log.Logger;

import java.text.DecimalFormat;

/**
 * Base class for processing workout data to determine if we are moving or not (which can then be
 * used for auto pause &amp; resume).
 */
public abstract class StdAutoPauseProcessor {

    public interface Parent {

        float getAutoPauseSpeedMps();

    }

    @NonNull
    private final Parent mParent;

    /**
     * Null means unknown; isMoving and isNotMoving both return false then.
     */
    private Boolean mIsMoving;

    public StdAutoPauseProcessor(@NonNull Parent parent) {
        mParent = parent;
    }

    public abstract void onPoll(long tick);

    @NonNull
    protected abstract Logger L();

    /**
     * @return Returns true if status indicates we are "probably" moving.
     */
    public boolean isMoving() {
        return (mIsMoving != null) && mIsMoving;
    }

    /**
     * @return Returns true if status indicates we are "probably" not moving.
     */
    public boolean isNotMoving() {
        return (mIsMoving != null) && !mIsMoving;
    }

    //
    // Sub class helpers
    //

    protected void setMoving(@Nullable Boolean isMoving, @NonNull String by) {
        if (!equals(mIsMoving, isMoving)) {
            L().i("setMoving", isMoving, by);
            mIsMoving = isMoving;
        }
    }

    @NonNull
    protected Parent getParent() {
        return mParent;
    }

    /**
     * Returns defaultValue while the state is still unknown.
     */
    protected boolean isMoving(boolean defaultValue) {
        return (mIsMoving != null) ? mIsMoving : defaultValue;
    }

    //
    // Internal
    //

    private final static DecimalFormat DF1 = new DecimalFormat("0.0");

    @NonNull
    protected static String kphStr(double mps) {
        return DF1.format(Speed.mps_to_kph(mps)) + "kph";
    }

    private static boolean equals(@Nullable Object l, @Nullable Object r) {
        return (l == null) ? (r == null) : (l.equals(r));
    }

}
