/*
 * Capability for accelerometer samples. Samples are pushed to Listeners and can be read back as
 * the latest sample.
 */
package com.ralrevio.connector.capabilities;

public interface Accelerometer extends Capability {

    public interface Data extends Capability.Data {

        /** Acceleration along X in m/s2, with or without the part due to gravity. */
        float getAccelerationX(boolean withGravity);

        float getAccelerationY(boolean withGravity);

        /**
         * Y and Z follow the same withGravity rule as X.
         */
        float getAccelerationZ(boolean withGravity);

        /** The sensor's own timestamp of the sample. */
        long getTimeNs();
    }

    public interface Listener {
        void onAccelerometerData(Data data);
    }

    void addListener(Listener listener);

    void removeListener(Listener listener);

    /** Null until the first sample. */
    Data getAccelerometerData();
}
