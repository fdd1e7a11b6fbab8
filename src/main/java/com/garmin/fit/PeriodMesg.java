/*
 * Lists the getters and setters that LapMesg and SessionMesg both have with the same signatures,
 * so code typed against this interface can compute and write summary values for either. LapMesgExt
 * and SessionMesgExt add no code: their inherited SDK methods fulfil each member. A member added
 * here compiles only if both LapMesg and SessionMesg already have a method of that exact
 * signature.
 */
package com.garmin.fit;

/**
 * The members that lap and session messages share, so a lap or a session can be filled or read by
 * the same code. LapMesgExt and SessionMesgExt implement it with the SDK's own accessors.
 */
public interface PeriodMesg {

    Float getAvgAltitude();
    Short getAvgCadence();
    Float getAvgGrade();
    Short getAvgHeartRate();
    Integer getAvgPower();
    Short getAvgRunningCadence();
    /**
     * Indexed members address one element of an array field, counting from 0.
     */
    Float getAvgSaturatedHemoglobinPercent(int index);
    Float getAvgSpeed();
    Byte getAvgTemperature();
    Float getAvgTotalHemoglobinConc(int index);
    Float getMaxAltitude();
    Short getMaxCadence();
    Short getMaxHeartRate();
    Float getMaxNegGrade();
    Float getMaxPosGrade();
    Integer getMaxPower();
    Short getMaxRunningCadence();
    Float getMaxSaturatedHemoglobinPercent(int index);
    Float getMaxSpeed();
    Byte getMaxTemperature();
    Float getMaxTotalHemoglobinConc(int index);
    Float getMinAltitude();
    Short getMinHeartRate();
    Float getMinSaturatedHemoglobinPercent(int index);
    Float getMinTotalHemoglobinConc(int index);
    Integer getNormalizedPower();
    /**
     * The number of values in each time-in-zone array, one past the highest index getTimeInHrZone
     * and getTimeInPowerZone can read.
     */
    int getNumTimeInHrZone();
    int getNumTimeInPowerZone();
    Float getTimeInHrZone(int index);
    Float getTimeInPowerZone(int index);
    Integer getTotalAscent();
    Integer getTotalCalories();
    Integer getTotalDescent();
    Float getTotalDistance();
    Long getTotalWork();
    /**
     * Each setter pairs with the getter of the same field above, apart from the few below that
     * have no getter here.
     */
    void setAvgAltitude(Float value);
    void setAvgCadence(Short value);
    void setAvgGrade(Float value);
    void setAvgHeartRate(Short value);
    void setAvgPower(Integer value);
    void setAvgRunningCadence(Short value);
    void setAvgSaturatedHemoglobinPercent(int index, Float value);
    void setAvgSpeed(Float value);
    void setAvgTemperature(Byte value);
    void setAvgTotalHemoglobinConc(int index, Float value);
    /**
     * setEventType, setStartTime, setTimestamp, setTotalElapsedTime and setTotalTimerTime have no
     * getter in this interface, so those values cannot be read back through a PeriodMesg.
     */
    void setEventType(EventType value);
    void setMaxAltitude(Float value);
    void setMaxCadence(Short value);
    void setMaxHeartRate(Short value);
    void setMaxNegGrade(Float value);
    void setMaxPosGrade(Float value);
    void setMaxPower(Integer value);
    void setMaxRunningCadence(Short value);
    void setMaxSaturatedHemoglobinPercent(int index, Float value);
    void setMaxSpeed(Float value);
    void setMaxTemperature(Byte value);
    void setMaxTotalHemoglobinConc(int index, Float value);
    void setMinAltitude(Float value);
    void setMinHeartRate(Short value);
    void setMinSaturatedHemoglobinPercent(int index, Float value);
    void setMinTotalHemoglobinConc(int index, Float value);
    void setNormalizedPower(Integer value);
    void setStartTime(DateTime value);
    void setTimeInHrZone(int index, Float value);
    void setTimeInPowerZone(int index, Float value);
    void setTimestamp(DateTime value);
    void setTotalAscent(Integer value);
    void setTotalCalories(Integer value);
    void setTotalDescent(Integer value);
    void setTotalDistance(Float value);
    void setTotalElapsedTime(Float value);
    void setTotalTimerTime(Float value);
    void setTotalWork(Long value);
}

