// A plain stand-in for Google Play services (com.google.android.gms), which no registry serves:
// only the members the app calls. Play services are never available here: calls answer SERVICE_MISSING.
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

public final class Session {

    private final String mName;
    private final String mIdentifier;
    private final String mDescription;
    private final String mActivity;
    private final long mStartTimeMs;
    private final long mEndTimeMs;

    private Session(Builder builder) {
        mName = builder.mName;
        mIdentifier = builder.mIdentifier;
        mDescription = builder.mDescription;
        mActivity = builder.mActivity;
        mStartTimeMs = builder.mStartTimeMs;
        mEndTimeMs = builder.mEndTimeMs;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public static final class Builder {

        private String mName;
        private String mIdentifier;
        private String mDescription;
        private String mActivity;
        private long mStartTimeMs;
        private long mEndTimeMs;

        public Builder setName(String name) {
            mName = name;
            return this;
        }

        public Builder setIdentifier(String identifier) {
            mIdentifier = identifier;
            return this;
        }

        public Builder setDescription(String description) {
            mDescription = description;
            return this;
        }

        public Builder setActivity(String activity) {
            mActivity = activity;
            return this;
        }

        public Builder setStartTime(long time, TimeUnit timeUnit) {
            if (time <= 0)
                throw new IllegalStateException("Start time should be positive");
            mStartTimeMs = timeUnit.toMillis(time);
            return this;
        }

        public Builder setEndTime(long time, TimeUnit timeUnit) {
            if (time < 0)
                throw new IllegalStateException("End time should be positive");
            mEndTimeMs = timeUnit.toMillis(time);
            return this;
        }

        public Session build() {
            // Only the start time is checked; Play services also reject an end time that is set
            // but not later than the start.
            if (mStartTimeMs <= 0)
                throw new IllegalStateException("Start time should be specified");
            return new Session(this);
        }
    }
}
