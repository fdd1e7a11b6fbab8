/*
 * Checks that a display configuration survives its binary encoding and its JSON form, and that the
 * default pages follow the field limits of each device type. It also checks how loading handles a
 * missing planned workout page, an empty page list and a page of unknown type. Each round-trip
 * compares the re-encoded bytes with the original ones, so any field lost on the way fails the
 * test.
 */
package com.ralrevio.crux.display;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.crux.product_specific.bolt.CruxBoltType;
import com.ralrevio.crux.track.CruxDefnType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CruxDisplayCfgTest {

    @Test
    public void aDisplayCfgSurvivesTheBinaryAndTheJsonForm() throws Exception {
        CruxDisplayCfg cfg = CruxDisplayCfg.getDefault(true, false, CruxBoltType.ELEMNT);
        cfg.getPage(CruxDisplayPageType.MAP).setTitle("Nav");
        cfg.getPage(CruxDisplayPageType.CLIMB).setEnabled(false);
        // The title and enabled changes mean that edited fields, not only defaults, must survive
        // the round-trips.
        byte[] bytes = cfg.encode();

        assertArrayEquals(bytes, CruxDisplayCfg.decode(new Decoder(bytes)).encode());
        assertArrayEquals(bytes, CruxDisplayCfg.fromJson(cfg.toJson()).encode());
        // fromJson accepts both a JSONObject and its text, and both must give identical bytes.
        assertArrayEquals(bytes, CruxDisplayCfg.fromJson(cfg.toJson().toString()).encode());
    }

    @Test
    public void theDefaultsFollowTheFieldLimitsOfEachBoltType() {
        CruxDisplayCfg elemnt = CruxDisplayCfg.getDefault(false, true, CruxBoltType.ELEMNT);
        CruxDisplayCfg bolt = CruxDisplayCfg.getDefault(false, true, CruxBoltType.BOLT);

        assertEquals(7, elemnt.getPageCount());
        // nextPageId equals the page count here, seven.
        assertEquals(7, elemnt.nextPageId());
        assertEquals(11, elemnt.getPage(CruxDisplayPageType.WORKOUT).getDefnCount());
        // The same WORKOUT page holds 11 fields on ELEMNT and 9 on BOLT, and the pedal monitor
        // page holds 6 against 4.
        assertEquals(9, bolt.getPage(CruxDisplayPageType.WORKOUT).getDefnCount());
        assertEquals(6, elemnt.getPage(CruxDisplayPageType.ELEMNT_PEDAL_MONITOR).getDefnCount());
        assertEquals(4, bolt.getPage(CruxDisplayPageType.ELEMNT_PEDAL_MONITOR).getDefnCount());
        // On BOLT the first field of the workout page is SPEED_CMP_AVG.
        assertEquals(CruxDefnType.SPEED_CMP_AVG, bolt.getPage(CruxDisplayPageType.WORKOUT).getDefn(0));
    }

    @Test
    public void aJsonCfgWithoutAPlannedWorkoutPageGetsOne() throws Exception {
        CruxDisplayCfg cfg = new CruxDisplayCfg();
        cfg.addDefaultPage(CruxDisplayPageType.WORKOUT, CruxBoltType.BOLT);

        CruxDisplayCfg loaded = CruxDisplayCfg.fromJson(cfg.toJson().toString());

        // Loading from JSON adds the missing PLANNED_WORKOUT page next to WORKOUT, which gives two
        // pages, and the added page takes id 1.
        assertEquals(2, loaded.getPageCount());
        CruxDisplayPage planned = loaded.getPage(CruxDisplayPageType.PLANNED_WORKOUT);
        assertNotNull(planned);
        assertEquals(1, planned.getId());
    }

    @Test(expected = org.json.JSONException.class)
    public void aJsonCfgWithoutPagesIsRefused() throws Exception {
        // An empty pages array makes fromJson throw JSONException instead of returning an empty
        // configuration.
        CruxDisplayCfg.fromJson(new JSONObject("{\"nextPageId\":0,\"pages\":[]}"));
    }

    @Test
    public void thePedalMonitorGraphTravelsInTheBinaryForm() throws Exception {
        CruxDisplayCfg cfg = new CruxDisplayCfg();
        cfg.addDefaultPage(CruxDisplayPageType.ELEMNT_PEDAL_MONITOR, CruxBoltType.ELEMNT)
                .setCruxPedalMonitorGraphType(CruxPedalMonitorGraphType.TORQUE_CHART_BALANCE_LR);

        // The graph type set on the page must come back after binary decoding, not only the page
        // type.
        CruxDisplayCfg decoded = CruxDisplayCfg.decode(new Decoder(cfg.encode()));

        assertEquals(CruxPedalMonitorGraphType.TORQUE_CHART_BALANCE_LR,
                decoded.getPage(CruxDisplayPageType.ELEMNT_PEDAL_MONITOR).getCruxPedalMonitorGraphType());
    }

    @Test
    public void aPageOfAnUnknownTypeIsDroppedAndTheRestKept() throws Exception {
        // The first page is written by hand with type byte 99, which matches no page type. The
        // second is a real MAP page encoded by CruxDisplayPage itself.
        Encoder encoder = new Encoder();
        encoder.format(0);
        encoder.uint16(2);
        encoder.uint8(2);
        encoder.format(0);
        encoder.uint16(0);
        encoder.uint8(99);
        encoder.uint8(5);
        encoder.bool(true);
        encoder.stringWithLen("");
        encoder.uint16(0xFFFF);
        encoder.uint8(0);
        CruxDisplayPage map = new CruxDisplayPage(CruxDisplayPageType.MAP, 1, 1);
        map.encode(encoder);

        CruxDisplayCfg cfg = CruxDisplayCfg.decode(new Decoder(encoder.toByteArray()));

        // The unknown page is skipped whole, so decoding stays aligned and reads the MAP page that
        // follows, and the stored next id of 2 is kept.
        assertEquals(1, cfg.getPageCount());
        assertEquals(CruxDisplayPageType.MAP, cfg.getPage(0).getPageType());
        assertEquals(2, cfg.nextPageId());
    }
}
