/*
 * Reads a data type's value reduced by a CruxAvgType, such as average or maximum, either as a
 * nullable Double or with a fallback default.
 */
package com.ralrevio.crux.track;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface CruxDataTypeProviderPeriod {

	@Nullable
	public Double getValue(@NonNull CruxDataType dataKey, @NonNull CruxAvgType avgType);

	public double getValue(@NonNull CruxDataType dataKey, @NonNull CruxAvgType avgType, double defaultVal);

}
