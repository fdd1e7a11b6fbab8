// A plain stand-in for Google Play services (com.google.android.gms), which no registry serves:
// only the members the app calls. Play services are never available here: calls answer SERVICE_MISSING.
package com.google.android.gms.fitness.data;

import android.content.Context;

/**
 * Describes a data source by data type, name, stream name, source type and calling package; the
 * builder refuses to build without a data type or with a negative source type.
 */
public final class DataSource {

    public static final int TYPE_RAW = 0;
    public static final int TYPE_DERIVED = 1;

    private final String mAppPackageName;
    private final DataType mDataType;
    private final String mName;
    private final String mStreamName;
    private final int mType;

    private DataSource(Builder builder) {
        mAppPackageName = builder.mAppPackageName;
        mDataType = builder.mDataType;
        mName = builder.mName;
        mStreamName = builder.mStreamName;
        mType = builder.mType;
    }

    public DataType getDataType() {
        return mDataType;
    }

    public static final class Builder {

        private String mAppPackageName;
        private DataType mDataType;
        private String mName;
        private String mStreamName = "";
        private int mType = -1;

        public Builder setAppPackageName(Context context) {
            mAppPackageName = context.getPackageName();
            return this;
        }

        public Builder setDataType(DataType dataType) {
            mDataType = dataType;
            return this;
        }

        public Builder setName(String name) {
            mName = name;
            return this;
        }

        public Builder setStreamName(String streamName) {
            mStreamName = streamName;
            return this;
        }

        public Builder setType(int type) {
            mType = type;
            return this;
        }

        public DataSource build() {
            if (mDataType == null)
                throw new IllegalStateException("Must set data type");
            if (mType < 0)
                throw new IllegalStateException("Must set data source type");
            return new DataSource(this);
        }
    }
}
