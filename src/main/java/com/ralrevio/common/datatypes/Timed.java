/*
 * Pairs a TimeInstant with a value of any type, both set once at construction and either allowed
 * to be null, with equality and hashing covering both parts.
 */
package com.ralrevio.common.datatypes;

/**
 * Association of an instant in time to a value.
 * 
 * @param <T>
 */
public class Timed<T> {
    
    private final TimeInstant time;
    
    private final T value;
    
    public Timed(TimeInstant time, T value) {
        this.time = time;
        this.value = value;
    }
    
    public TimeInstant getTime() {
        return time;
    }
    
    public T getValue() {
        return value;
    }
    
    @Override
    public String toString() {
        return "Timed [time=" + time + ", value=" + value + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null part contributes 0, so hashCode stays consistent with equals, which treats two
        // null parts as equal.
        result = prime * result + ((time == null) ? 0 : time.hashCode());
        result = prime * result + ((value == null) ? 0 : value.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The class check cannot see the type argument, so objects of different parameterizations
        // are compared by their time and value alone.
        if (getClass() != obj.getClass())
            return false;
        Timed<?> other = (Timed<?>) obj;
        if (time == null) {
            if (other.time != null)
                return false;
        } else if (!time.equals(other.time))
            return false;
        if (value == null) {
            if (other.value != null)
                return false;
        } else if (!value.equals(other.value))
            return false;
        return true;
    }
}
