/*
 * Pairs an advertising data type with its decoded value, which may be null.
 */
package com.ralrevio.connector.conn.stacks.btle;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class BTLEAdvDataValue {

    /**
     * As filled by BTLEAdvData.create, FITNESS_EQUIP_TYPE holds a Byte and the other two types
     * hold a Boolean, which for FITNESS_EQUIP_SOLICITED_ADVERTISE may be null.
     */
    public enum Type {
        FITNESS_EQUIP_TYPE,
        FITNESS_EQUIP_QR_CODE_COMPATIBLE,
        FITNESS_EQUIP_SOLICITED_ADVERTISE,
        ;
    }

    @NonNull
    private final Type type;

    @Nullable
    private final Object value;

    public BTLEAdvDataValue(@NonNull Type type, @Nullable Object value) {
        this.type = type;
        this.value = value;
    }

    @NonNull
    public Type getType() {
        return type;
    }

    @Nullable
    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "BTLEAdvDataValue ["
               + type + " "
               + value + "]";
    }

}
