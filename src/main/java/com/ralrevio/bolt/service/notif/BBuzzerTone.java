/*
 * Maps 88 note names to their frequencies in hertz. The notes run from C8 at 4186.01 down to A0 at
 * 27.5, so ordinal 0 is the highest note. str() turns a note into the whole-number frequency text
 * that BBuzzerManager.sendStartBuzzer puts after "B#".
 */
package com.ralrevio.bolt.service.notif;

/**
 * Musical note frequencies in Hz that can be played on the buzzer.
 */
enum BBuzzerTone {
    C8(4186.01F),
    B7(3951.07F),
    As7(3729.31F),
    A7(3520.0F),
    Gs7(3322.44F),
    G7(3135.96F),
    Fs7(2959.96F),
    F7(2793.83F),
    E7(2637.02F),
    Ds7(2489.02F),
    D7(2349.32F),
    Cs7(2217.46F),
    C7(2093.0F),
    B6(1975.53F),
    As6(1864.66F),
    A6(1760.0F),
    Gs6(1661.22F),
    G6(1567.98F),
    Fs6(1479.98F),
    F6(1396.91F),
    E6(1318.51F),
    Ds6(1244.51F),
    D6(1174.66F),
    Cs6(1108.73F),
    C6(1046.5F),
    B5(987.767F),
    As5(932.328F),
    A5(880.0F),
    Gs5(830.609F),
    G5(783.991F),
    Fs5(739.989F),
    F5(698.456F),
    E5(659.255F),
    Ds5(622.254F),
    D5(587.33F),
    Cs5(554.365F),
    C5(523.251F),
    B4(493.883F),
    As4(466.164F),
    A4(440.0F),
    Gs4(415.305F),
    G4(391.995F),
    Fs4(369.994F),
    F4(349.228F),
    E4(329.628F),
    Ds4(311.127F),
    D4(293.665F),
    Cs4(277.183F),
    C4(261.626F),
    B3(246.942F),
    As3(233.082F),
    A3(220.0F),
    Gs3(207.652F),
    G3(195.998F),
    Fs3(184.997F),
    F3(174.614F),
    E3(164.814F),
    Ds3(155.563F),
    D3(146.832F),
    Cs3(138.591F),
    C3(130.813F),
    B2(123.471F),
    As2(116.541F),
    A2(110.0F),
    Gs2(103.826F),
    G2(97.9989F),
    Fs2(92.4986F),
    F2(87.3071F),
    E2(82.4069F),
    Ds2(77.7817F),
    D2(73.4162F),
    Cs2(69.2957F),
    C2(65.4064F),
    B1(61.7354F),
    As1(58.2705F),
    A1(55.0F),
    Gs1(51.9131F),
    G1(48.9994F),
    Fs1(46.2493F),
    F1(43.6535F),
    E1(41.2034F),
    Ds1(38.8909F),
    D1(36.7081F),
    Cs1(34.6478F),
    C1(32.7032F),
    B0(30.8677F),
    As0(29.1352F),
    A0(27.5F),;

    /**
     * The frequency is kept as a float so the exact value stays available until str() rounds it.
     */
    private final float freqHz;

    BBuzzerTone(float freqHz) {
        this.freqHz = freqHz;
    }

    /**
     * Math.round on a float returns the nearest int, with halves rounded up. For example, C6 at
     * 1046.5 gives "1047", G6 at 1567.98 gives "1568", and As0 at 29.1352 gives "29".
     */
    String str() {
        return Integer.toString(Math.round(freqHz));
    }
}
