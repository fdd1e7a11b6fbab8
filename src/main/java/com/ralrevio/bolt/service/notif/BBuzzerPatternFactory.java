package com.ralrevio.bolt.service.notif;

/**
 * Buzzer patterns in the following general format:
 * B#<freq1> S#<freq duration> B#<freq2> S#<freq duration> B#<freq3> S#<freq duration> ....
 * <p>
 * where freq1 played first for frequency duration ms, then freq2 played second for freq duration ms, and so on.
 * A frequency of 0 means silence.
 */
@SuppressWarnings("WeakerAccess")
public class BBuzzerPatternFactory {

    /**
     * SOUND	FREQUENCY	DURATION	PAUSE AFTER
     * NOTE 1	1479		50			5
     * NOTE 2	1567		50			5
     * NOTE 3	1244		50			5
     * NOTE 4	1318		100
     */
    public final static String ERROR_TONE = "B#1479 S#50 B#0 S#5 B#1567 S#50 B#0 S#5 B#1244 S#50 B#0 S#5 B#1318 S#100 B#0";

    /**
     * NOTE 1	1479		50			5
     * NOTE 2	1567		50			5
     * NOTE 3	1244		50			5
     * NOTE 4	1318		100			repeat for 3*3000ms
     */
    public final static String NAV_OFF_ROUTE = "B#1479 S#50 B#0 S#5 B#1567 S#50 B#0 S#5 B#1244 S#50 B#0 S#5 B#1318 S#100 B#0 S#3000 REPEAT#3";

    /**
     * NOTE 1	1318		50			5
     * NOTE 2	1244		50			5
     * NOTE 3	1318		100			0
     */
    public final static String QUESTION = "B#1318 S#50 B#0 S#5 B#1244 S#50 B#0 S#5 B#1318 S#100 B#0";

    /**
     * 1567 and 2093 alternating, 40ms each with 5ms pauses, in two groups of eight
     * separated by 200ms, then 1000ms and REPEAT
     */
    public final static String RING_RING = "B#1567 S#40 B#0 S#5 B#2093 S#40 B#0 S#5 B#1567 S#40 B#0 S#5 B#2093 S#40 B#0 S#5 B#1567 S#40 B#0 S#5 B#2093 S#40 B#0 S#5 B#1567 S#40 B#0 S#5 B#2093 S#40 B#0 S#200 B#1567 S#40 B#0 S#5 B#2093 S#40 B#0 S#5 B#1567 S#40 B#0 S#5 B#2093 S#40 B#0 S#5 B#1567 S#40 B#0 S#5 B#2093 S#40 B#0 S#5 B#1567 S#40 B#0 S#5 B#2093 S#40 B#0 S#1000 REPEAT";


    /*
    NOTE 1	1046		50			5
    NOTE 2	2794		50			0
    */
    public final static String SMALL_UP = "B#1046 S#50 B#0 S#5 B#2794 S#50 B#0";

    /*
    NOTE 1	2794		50			5
    NOTE 2	1046		50			0
    */
    public final static String SMALL_DOWN = "B#2794 S#50 B#0 S#5 B#1046 S#50 B#0";

    /*
    NOTE 1	2794		70			80
    NOTE 2	1046		50			20
    NOTE 3	1046		50			0
    */
    public final static String TURN_LEFT = "B#2794 S#70 B#0 S#80 B#1046 S#50 B#0 S#20 B#1046 S#50 B#0";

    /*
    NOTE 1	1046		70			80
    NOTE 2	2794		50			20
    NOTE 3	2794		50			0
    */
    public final static String TURN_RIGHT = "B#1046 S#70 B#0 S#80 B#2794 S#50 B#0 S#20 B#2794 S#50 B#0";

    /*
    NOTE 1	2794		70			80
    NOTE 2	2794		50			20
    NOTE 3	2794		50			0
    */
    public final static String TURN_OTHER = "B#2794 S#70 B#0 S#80 B#2794 S#50 B#0 S#20 B#2794 S#50 B#0";

    /*
    NOTE 1	2794		70			80
    NOTE 2	1046		50			20
    NOTE 3	1046		50			500
    NOTE 4	2794		70			80
    NOTE 5	1046		50			20
    NOTE 6	1046		50			0
    */
    public final static String TURN_LEFT_NOW = "B#2794 S#70 B#0 S#80 B#1046 S#50 B#0 S#20 B#1046 S#50 B#0 S#500 B#2794 S#70 B#0 S#80 B#1046 S#50 B#0 S#20 B#1046 S#50 B#0";

    /*
    NOTE 1	1046		70			80
    NOTE 2	2794		50			20
    NOTE 3	2794		50			500
    NOTE 4	1046		70			80
    NOTE 5	2794		50			20
    NOTE 6	2794		50			0
    */
    public final static String TURN_RIGHT_NOW = "B#1046 S#70 B#0 S#80 B#2794 S#50 B#0 S#20 B#2794 S#50 B#0 S#500 B#1046 S#70 B#0 S#80 B#2794 S#50 B#0 S#20 B#2794 S#50 B#0";

    /*
    NOTE 1	2794		70			80
    NOTE 2	2794		50			20
    NOTE 3	2794		50			500
    NOTE 4	2794		70			80
    NOTE 5	2794		50			20
    NOTE 6	2794		50			0
    */
    public final static String TURN_OTHER_NOW = "B#2794 S#70 B#0 S#80 B#2794 S#50 B#0 S#20 B#2794 S#50 B#0 S#500 B#2794 S#70 B#0 S#80 B#2794 S#50 B#0 S#20 B#2794 S#50 B#0";

    /*
    NOTE 1	1046		20			1
    NOTE 2	3520		60			20
    NOTE 3	1046		20			1
    NOTE 4	2793		80			0
    NOTE 5	1046		20			1
    NOTE 6	2093		80			0
    NOTE 7	0			0			0 (buzzer stopped)
    */
    public final static String STOP_TONE = "B#1046 S#20 B#0 S#1 B#3520 S#60 B#0 S#20 B#1046 S#20 B#0 S#1 B#2793 S#80 B#0 B#1046 S#20 B#0 S#1 B#2093 S#80 B#0";

    /*
    NOTE 1	1046		50			1
    NOTE 2	1318		50			1
    NOTE 3	1567		50			1
    NOTE 4	2093		80			1
    */
    public final static String TRIUMPH = "B#1046 S#50 B#0 S#1 B#1318 S#50 B#0 S#1 B#1567 S#50 B#0 S#1 B#2093 S#80 B#0 S#1";

    /*
    NOTE 1	587		100			10
    NOTE 2	1480	100			10
    NOTE 3	2349		150			0 (buzzer stopped)
    */
    public final static String TRI_TONE = "B#587 S#100 B#0 S#10 B#1480 S#100 B#0 S#10 B#2349 S#150 B#0";

    /**
     * Plan Duration Down
     * <p>
     * NOTE 1	440(A4)		200			800
     * NOTE 2	440(A4)		200			800
     * NOTE 3	440(A4)		200			800
     * NOTE 4	880(A5)		50			0
     * NOTE 5	587(D5)		500
     */
    public final static String PLAN_INTERVAL_DN = "B#440 S#200 B#0 S#800 B#440 S#200 B#0 S#800 B#440 S#200 B#0 S#800 B#880 S#50 B#0 B#587 S#500 B#0";


    /**
     * Plan Duration Up
     * <p>
     * NOTE 1	440(A4)		200			800
     * NOTE 2	440(A4)		200			800
     * NOTE 3	440(A4)		200			800
     * NOTE 4	587(D5)		50			0
     * NOTE 5	880(A5)		500
     */
    public final static String PLAN_INTERVAL_UP = "B#440 S#200 B#0 S#800 B#440 S#200 B#0 S#800 B#440 S#200 B#0 S#800 B#587 S#50 B#0 B#880 S#500 B#0";


    /**
     * Eleven notes alternate 1046 Hz with 2093 or 2794 Hz, each followed by a B#0 pause. As a
     * table: 1046/20/1, 2093/50/10, 1046/20/1, 2093/20/5, 1046/20/1, 2093/50/10, 1046/20/1,
     * 2794/60/90, 2093/50/10, 1046/20/1, 2794/60/0. The S# steps add up to 520 ms; the first pair
     * alone is 20+1+50+10 = 81 ms. Like the other patterns, it ends on B#0 with no duration, so
     * the buzzer is left silent.
     */
    public final static String GO_TIME = "B#1046 S#20 B#0 S#1 B#2093 S#50 B#0 S#10 B#1046 S#20 B#0 S#1 B#2093 S#20 B#0 S#5 B#1046 S#20 B#0 S#1 B#2093 S#50 B#0 S#10 B#1046 S#20 B#0 S#1 B#2794 S#60 B#0 S#90 B#2093 S#50 B#0 S#10 B#1046 S#20 B#0 S#1 B#2794 S#60 B#0";


    /**
     * The body is empty, so a call does nothing beyond loading this class.
     */
    public static void doStaticInitialisation() {
    }
}
