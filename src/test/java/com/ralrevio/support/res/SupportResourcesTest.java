/*
 * Checks support resources under Robolectric with a plain Application and native graphics. String
 * resources are formatted with the argument types their callers use, and each
 * RunCalibration.Result must map to text that differs from its enum name. Every DisplayCfgType's
 * default configuration must give a first page whose groups parse as data types and whose render
 * leaves pixels that are not transparent. The tests share only the application context.
 */
package com.ralrevio.support.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import com.ralrevio.common.display.DisplayConfiguration;
import com.ralrevio.common.display.DisplayElementGroup;
import com.ralrevio.common.display.DisplayElementString;
import com.ralrevio.common.display.DisplayPage;
import com.ralrevio.connector.capabilities.RunCalibration;
import com.ralrevio.support.R;
import com.ralrevio.support.calibration.RunCalibrationResourceMapper;
import com.ralrevio.support.rflkt.DisplayCfgDataStore;
import com.ralrevio.support.rflkt.DisplayCfgType;
import com.ralrevio.support.rflkt.DisplayDataType;
import com.ralrevio.support.rflkt.render.DisplayPageRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The support resources as their callers read them: format strings take the arguments the code passes, every
 * run calibration result has its own text, and each device's default display configuration loads and draws.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SupportResourcesTest {

    /**
     * The application from Robolectric's runtime; every R id below resolves through it.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void formatStringsTakeTheArgumentsTheirCallersPass() {
        // StdZoneCfgActivityHeartrate formats a rounded double, StdZoneCfgActivityPower an int.
        assertEquals("150 bpm", String.format(ctx.getString(R.string.X_BPM), (double) Math.round(149.6)));
        // An int argument: a pattern that expects a floating conversion would throw
        // IllegalFormatConversionException here.
        assertEquals("250 W", String.format(ctx.getString(R.string.X_W), 250));
        assertTrue(String.format(ctx.getString(R.string.reset_all_hr_zones), 40).contains("40"));
        // Three string arguments; only their presence is checked, so the resource may place them
        // in any order.
        String msg = String.format(ctx.getString(R.string.live_track_social_message2), "Ann", "B.", "http://x");
        assertTrue(msg.contains("Ann") && msg.contains("B.") && msg.contains("http://x"));
    }

    @Test
    public void everyRunCalibrationResultHasItsOwnText() {
        for (RunCalibration.Result result : RunCalibration.Result.values()) {
            // Fails if the mapper's answer for any result equals that constant's own name, so a
            // new Result constant needs its own text in the mapper.
            assertNotEquals(result.name(), RunCalibrationResourceMapper.getStringId(ctx, result));
        }
    }

    @Test
    public void defaultDisplayConfigurationsLoadAndDrawTheirFirstPage() {
        for (DisplayCfgType type : DisplayCfgType.values()) {
            // With false the default keeps its pages; DisplayCfgDataStoreTest shows that true
            // builds it with none.
            DisplayConfiguration dc = new DisplayCfgDataStore(type, ctx).buildDefaultEmptyConfiguration("x", false);
            // The type's name is the failure message, so a failing device is named.
            assertFalse(type.name(), dc.getPages().isEmpty());
            DisplayPage page = dc.getPages().get(0);
            for (DisplayElementGroup group : page.getGroups()) {
                // Each group key must parse back to a DisplayDataType and hold a
                // DisplayElementString under "value".
                assertNotNull(group.getKey(), DisplayDataType.fromString(group.getKey()));
                assertTrue(group.getKey(), group.getElement("value") instanceof DisplayElementString);
            }
            Bitmap bitmap = DisplayPageRenderer.render(ctx, page, type);
            // Any pixel whose value is not 0 counts, so only a wholly transparent bitmap fails.
            assertTrue(type.name(), countInk(bitmap) > 0);
        }
    }

    private static int countInk(Bitmap bitmap) {
        int ink = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                // A pixel counts when its ARGB int is not 0, so any colour or alpha counts;
                // transparent black is 0 and does not.
                if (bitmap.getPixel(x, y) != 0) {
                    ink++;
                }
            }
        }
        return ink;
    }
}
