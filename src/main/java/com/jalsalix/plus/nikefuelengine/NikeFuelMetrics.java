/*
 * Holds per-interval fuel results in insertion order plus one total. NikeFuelCalculator adds each
 * interval to the Builder, reads entries back with getValue and valuesSize to sum values, average
 * rates and take the first start and last end time, then sets the total and builds.
 */
package com.jalsalix.plus.nikefuelengine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NikeFuelMetrics {

    public final NikeFuel total;
    public final NikeFuel[] values;

    public static class Builder {
        private List<NikeFuel> valueList;
        NikeFuel total;

        public Builder() {
            valueList = new ArrayList<NikeFuel>();
        }

        public Builder addValue(NikeFuel value) {
            this.valueList.add(value);
            return this;
        }

        public int valuesSize() {
            return this.valueList.size();
        }

        public NikeFuel getValue(int i) {
            return this.valueList.get(i);
        }

        public Builder total(NikeFuel total) {
            this.total = total;
            return this;
        }

        public NikeFuelMetrics build() {
            return new NikeFuelMetrics(this);

        }
    }

    public static Builder builder() {

        return new Builder();
    }

    private NikeFuelMetrics() {
        this(new Builder());
    }

    /**
     * toArray copies the list, so adding to the builder later leaves a built instance unchanged;
     * total is null if never set.
     */
    private NikeFuelMetrics(Builder builder) {
        this.total = builder.total;
        this.values = builder.valueList.toArray(new NikeFuel[0]);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("NikeFuelMetrics{");
        sb.append("total=").append(total);
        sb.append(", values=").append(Arrays.toString(values));
        sb.append('}');
        return sb.toString();
    }
}
