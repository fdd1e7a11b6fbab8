/*
 * Drives the RFLKT and Echo display configuration editors through Robolectric, using intents with
 * the extras the activities read. The first test walks the list, the configuration editor and the
 * page editor in turn, sharing one configuration id through DisplayCfgDataStore, then recreates
 * the editor from saved state and feeds it a page result. The second presses the rendered page
 * image at a mapped screen point and then off the screen, counting dialogs. The third renders an
 * Echo page whose string elements hold accented text.
 */
package com.ralrevio.support.rflkt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;

import com.ralrevio.bolt.R;
import com.ralrevio.common.display.DisplayConfiguration;
import com.ralrevio.common.display.DisplayElement;
import com.ralrevio.common.display.DisplayElementString;
import com.ralrevio.common.display.DisplayPage;
import com.ralrevio.support.rflkt.render.DisplayPageRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The RFLKT display editors, opened as Android opens them: the list holds the type's default configuration, its
 * editor stays open, and the page editor draws a page into the device picture's screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplayCfgEditorsTest {

    @Test
    public void listEditAndDrawTheDefaultConfiguration() {
        Context app = RuntimeEnvironment.getApplication();
        Intent list = new Intent(app, DisplayCfgListActivity.class).putExtra("DisplayCfgType", "RFLKT");
        // setup creates, starts and resumes the list; idling the main looper then lets queued work
        // finish before the adapter is read.
        DisplayCfgListActivity listActivity = Robolectric.buildActivity(DisplayCfgListActivity.class, list).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView configs = listActivity.findViewById(R.id.dclf_listview);
        // Only the type's default configuration exists, so the list holds exactly one item, whose
        // id is reused below.
        assertEquals(1, configs.getAdapter().getCount());
        String id = ((DisplayCfgListAdapter.Item) configs.getAdapter().getItem(0)).getDisplayConfigurationId();

        Intent edit = new Intent(app, DisplayCfgEditActivity.class)
                .putExtra("DisplayConfigurationType", "RFLKT").putExtra("configurationId", id);
        ActivityController<DisplayCfgEditActivity> editor = Robolectric.buildActivity(DisplayCfgEditActivity.class, edit).setup();
        // Given that id, the editor finds its configuration and stays open.
        assertFalse(editor.get().isFinishing());

        // A fresh data store reads the same stored configuration; its first visible page goes to
        // the page editor as JSON.
        DisplayConfiguration dc = new DisplayCfgDataStore(DisplayCfgType.RFLKT, app).getConfiguration(id);
        Intent page = new Intent(app, DisplayPageEditActivity.class).putExtra("DisplayConfigurationType", "RFLKT")
                .putExtra("DisplayPage", dc.getVisiblePages().get(0).toJson().toString());
        DisplayPageEditActivity pageActivity = Robolectric.buildActivity(DisplayPageEditActivity.class, page).setup().get();
        ImageView image = pageActivity.findViewById(R.id.dpef_image);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The rendered page fills the device picture's transparent screen (RFLKT_BACKROUND_SCREEN_POS).
        int drawn = 0;
        // Counts non-zero pixels with x from 52 to 276 and y from 53 to 386 inclusive; any drawn
        // pixel shows the page was rendered there.
        for (int y = 53; y < 387; y++) {
            for (int x = 52; x < 277; x++) {
                drawn += shown.getPixel(x, y) != 0 ? 1 : 0;
            }
        }
        assertNotEquals(0, drawn);

        // Turned while the page editor is open, the editor is recreated and gets the page editor's result before its
        // pager lays out the pages.
        Bundle state = new Bundle();
        // Saving state and destroying the editor mimics the system tearing it down on rotation.
        editor.pause().stop().saveInstanceState(state).destroy();
        // The new editor goes through create, start, restoreInstanceState and postCreate with no
        // resume, so the result below arrives before it resumes.
        DisplayCfgEditActivity again = Robolectric.buildActivity(DisplayCfgEditActivity.class, edit)
                .create(state).start().restoreInstanceState(state).postCreate(state).get();
        // The same page with comment Edited comes back as the page editor's result, under the
        // request code the pages fragment uses.
        String edited = dc.getVisiblePages().get(0).setComment("Edited").toJson().toString();
        again.onActivityResult(DisplayCfgEditFragmentPages.DISPLAY_EDIT_PAGE_REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("EDITED_PAGE_JSON_KEY", edited));
        // A fresh data store must read the edited comment, so the result was stored even though
        // the editor had not resumed.
        assertEquals("Edited", new DisplayCfgDataStore(DisplayCfgType.RFLKT, app).getConfiguration(id)
                .getVisiblePages().get(0).getComment());
    }

    @Test
    @Config(application = android.app.Application.class)
    public void aReleaseOffTheScreenOpensNoGroup() {
        Context app = RuntimeEnvironment.getApplication();
        // A default empty configuration named Mine is built, and its first page is opened in the
        // page editor.
        DisplayPage shown = new DisplayCfgDataStore(DisplayCfgType.RFLKT, app)
                .buildDefaultEmptyConfiguration("Mine", false).getVisiblePages().get(0);
        Intent page = new Intent(app, DisplayPageEditActivity.class).putExtra("DisplayConfigurationType", "RFLKT")
                .putExtra("DisplayPage", shown.toJson().toString());
        ImageView image = Robolectric.buildActivity(DisplayPageEditActivity.class, page).setup().get()
                .findViewById(R.id.dpef_image);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The middle of the page's first group, then the picture's corner, off the device's screen.
        Point onGroup = RflktBitmap.screenPointToBitmapPoint(64, 16, RflktBitmap.RFLKT_BACKROUND_SCREEN_POS);
        // The bitmap point is scaled to view coordinates by the view's size over the bitmap's,
        // since the image may show the bitmap at another size.
        press(image, (float) onGroup.x * image.getWidth() / bitmap.getWidth(),
                (float) onGroup.y * image.getHeight() / bitmap.getHeight());
        // The press on the group opens one dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        ShadowDialog.getLatestDialog().dismiss();
        press(image, 1, 1);
        // The count of shown dialogs stays at one after the corner press, so the release off the
        // screen opened none.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    private static void press(ImageView image, float x, float y) {
        // A down and then an up at the same point, both at time 0, so the image's touch handling
        // sees a full tap.
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    @Config(application = android.app.Application.class)
    public void anEchoPageDrawsLabelsWithAccents() {
        Context app = RuntimeEnvironment.getApplication();
        DisplayCfgDataStore store = new DisplayCfgDataStore(DisplayCfgType.ECHO, app);
        DisplayPage page = store.buildDefaultEmptyConfiguration("Mine", false).getVisiblePages().get(0);
        // Every string element gets a label with an accented letter, so rendering has to cope with
        // characters outside plain ASCII.
        for (DisplayElement element : page.getAllElements()) {
            if (element instanceof DisplayElementString) {
                ((DisplayElementString) element).setValue("Durée");
            }
        }
        // Rendering the Echo page must return a result rather than null.
        assertNotNull(DisplayPageRenderer.render(app, page, DisplayCfgType.ECHO));
    }
}
