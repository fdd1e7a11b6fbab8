/*
 * Plain JUnit tests, without Robolectric, for the unit types and their helpers. They show that
 * elevation and standard pressure convert back into each other, that an impossible standard
 * pressure falls back to the default, and they give reference values for the energy and
 * temperature conversions.
 */
package com.ralrevio.common.datatypes;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UnitsTest {

    @Test
    public void elevationAndStandardPressureAreInverse() {
        Pressure measured = Pressure.fromMillibar(950);
        // The standard pressure is derived so that 950 mbar reads as 500 m. Feeding it back into
        // calcElevationFromPressure returns 500 m to within 1e-6.
        Pressure std = ElevationHelper.calcStandardPressure(measured, Distance.fromMeters(500));
        assertEquals(500, ElevationHelper.calcElevationFromPressure(measured, std).asM(), 1e-6);
        assertEquals(0, ElevationHelper.calcElevationFromPressure(ElevationHelper.DEFAULT_STD_PRESSURE,
                ElevationHelper.DEFAULT_STD_PRESSURE).asM(), 0);
    }

    @Test
    public void anImpossibleStandardPressureFallsBackToTheDefault() {
        // No standard pressure makes 950 mbar read as 50,000 m, so the default in N/m² is
        // returned.
        Pressure std = ElevationHelper.calcStandardPressure(Pressure.fromMillibar(950), Distance.fromMeters(50000));
        assertEquals(ElevationHelper.DEFAULT_STD_PRESSURE_NpM2, std.asNpM2(), 0);
    }

    @Test
    public void energyAndTemperatureConvert() {
        assertEquals(1500, Energy.fromKilojoules(1.5).asJoules(), 0);
        // 100 °C gives 212 °F, and -40 is the point where both scales read the same.
        assertEquals(212, Temperature.convertDegreesCelciusToFahrenheit(100), 1e-9);
        assertEquals(-40, Temperature.convertDegreesCelciusToFahrenheit(-40), 1e-9);
        // A quarter of the food energy becomes work, so 1 kJ of work costs about 1 Cal.
        assertEquals(1.0, EnergyConverter.mechJoules_to_Cal(1000), 0.01);
        // 200 W held for an hour is 3600 · 200 J of work, so the rate form and the energy form
        // must agree.
        assertEquals(EnergyConverter.mechJoules_to_Cal(3600 * 200), EnergyConverter.mechWatts_to_CalPerHr(200), 1e-9);
        // One food Calorie is 4184 J of metabolic energy.
        assertEquals(4184, EnergyConverter.Cal_to_metabolicJoules(1), 0);
    }
}
