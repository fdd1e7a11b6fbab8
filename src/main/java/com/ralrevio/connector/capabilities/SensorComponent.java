/*
 * Identifies one component of a sensor system as an immutable pair of component type and number,
 * with value equality so equal pairs can serve as the same map key.
 */
package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;

public class SensorComponent {
	
	public enum ComponentType {
		UNKNOWN,
		SYSTEM,
		FRONT_DERAILLEUR,
		REAR_DERAILLEUR,
		LEFT_SHIFTER,
		RIGHT_SHIFTER,
		EXTENSION_SHIFTER_ONE,
		LEFT_EXTENSION_SHIFTER_ONE,
		RIGHT_EXTENSION_SHIFTER_ONE,
		EXTENSION_SHIFTER_TWO,
		LEFT_EXTENSION_SHIFTER_TWO,
		RIGHT_EXTENSION_SHIFTER_TWO,
		RIGHT_PEDAL,
		LEFT_PEDAL;
	}
	
	/**
	 * Shared instance for a system made of one component: type SYSTEM, number 0.
	 */
	@NonNull
	public static final SensorComponent SINGLE_COMPONENT_SYSTEM = new SensorComponent(ComponentType.SYSTEM, 0);
	
	@NonNull
	private final ComponentType mComponentType;
	
	private final int mComponentNumber;
	
	public SensorComponent(@NonNull ComponentType componentType, int componentNumber) {
		super();
		mComponentType = componentType;
		mComponentNumber = componentNumber;
	}
	
	@NonNull
	public ComponentType getComponentType() {
		return mComponentType;
	}
	
	public int getComponentNumber() {
		return mComponentNumber;
	}
	
	/**
	 * Equal only when both type and number match; the getClass check means a subclass instance
	 * never equals a plain SensorComponent.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		
		SensorComponent that = (SensorComponent) o;
		
		return (mComponentNumber == that.mComponentNumber) && (mComponentType == that.mComponentType);
	}
	
	/**
	 * Mixes the type hash and the number with the usual 31 multiplier, consistent with equals.
	 */
	@Override
	public int hashCode() {
		int result = mComponentType.hashCode();
		result = 31 * result + mComponentNumber;
		return result;
	}
	
	@Override
	public String toString() {
		return "SensorComponent{" +
				"mComponentType=" + mComponentType +
				", mComponentNumber=" + mComponentNumber +
				'}';
	}
}
