/*
 * Reads a value for a data type, either as a nullable Double or with a fallback default.
 */
package com.ralrevio.crux.track;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface CruxDataTypeProviderInstant {

	@Nullable
	public Double getValue(@NonNull CruxDataType dataKey);

	public double getValue(@NonNull CruxDataType dataKey, double defaultVal);

}
