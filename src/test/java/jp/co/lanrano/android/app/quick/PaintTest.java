/*
 * Drives the editing screen through EditorHarness and checks its drawing: point effects change
 * only the band under a stroke, the eraser puts original pixels back, straight-line mode and the
 * finger offset put paint where expected, undo, redo and clear-all restore earlier bitmaps and
 * tint the icons, and the blur size setting cycles and is kept across restarts. Most tests compare
 * bitmaps from shown() taken before and after an action on a generated image, where view points
 * equal image pixels.
 */
package jp.co.lanrano.android.app.quick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.blurry.thxhev.image.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashSet;
import java.util.Set;

public class PaintTest extends EditorHarness {
    /**
     * Distinct colours in the size by size square whose top-left corner is (x0, y0); a uniform
     * mosaic cell gives a set of one. There is no bounds check, so the square must lie inside the
     * bitmap.
     */
    static Set<Integer> colours(Bitmap b, int x0, int y0, int size) {
        Set<Integer> set = new HashSet<Integer>();
        for (int y = y0; y < y0 + size; y++) {
            for (int x = x0; x < x0 + size; x++) set.add(b.getPixel(x, y));
        }
        return set;
    }

    @Test
    public void eachPointEffectPaintsOnlyUnderTheStroke() throws Exception {
        startEdit(imageFile(320, 160));
        // Each effect is picked from the menu, stroked along row 80, checked, then cleared so the
        // next effect starts from the untouched image.
        int[] effects = {R.id.img_effect_p_blur, R.id.img_effect_p_mosa, R.id.img_effect_p_mosa_tra, R.id.img_effect_p_mosa2, R.id.img_effect_p_mosa_hon};
        for (int effect : effects) {
            click(R.id.img_menu);
            click(effect);
            Bitmap before = shown();
            stroke(20, 80, 160, 80, 300, 80);
            Bitmap after = shown();
            // The brush is 50 px wide: rows 30 px off the stroke keep their pixels.
            assertEquals(0, changed(before, after, 0, 0, 320, 50) + changed(before, after, 0, 110, 320, 160));
            // The band from x 40 to 280 and y 76 to 84 holds 240 x 8 = 1920 pixels; more than 1500
            // must change, which leaves room for pixels an effect happens to keep.
            assertTrue(changed(before, after, 40, 76, 280, 84) > 1500);
            // Cells are 12 px at level 3, lined up with the image.
            int cellColours = colours(after, 96, 72, 12).size();
            // The square from (96, 72) spans 12 px and starts at 96 = 8 x 12 and 72 = 6 x 12, so
            // it falls inside one cell and plain mosaic gives exactly one colour.
            if (effect == R.id.img_effect_p_mosa) assertEquals(1, cellColours);
            if (effect == R.id.img_effect_p_mosa_tra) assertEquals(2, cellColours);
            // For this effect 2 to 4 colours are accepted; blur and the second mosaic are only
            // checked by the band counts above.
            if (effect == R.id.img_effect_p_mosa_hon) assertTrue(cellColours > 1 && cellColours < 5);
            // Clearing asks for confirmation, so yes() must follow or the paint stays for the next
            // effect.
            click(R.id.img_clear);
            yes();
        }
    }

    @Test
    public void eraserRestoresTheOriginal() throws Exception {
        startEdit(imageFile(320, 160));
        Bitmap original = shown();
        stroke(20, 80, 300, 80);
        click(R.id.edit_type);
        // With edit_type toggled once, the same path as the painted stroke brings every pixel of
        // the image back.
        stroke(20, 80, 300, 80);
        assertEquals(0, changed(original, shown(), 0, 0, 320, 160));
        // A second toggle goes back to painting, which the changed pixels after the next stroke
        // prove.
        click(R.id.edit_type);
        stroke(20, 80, 300, 80);
        assertTrue(changed(original, shown(), 0, 0, 320, 160) > 0);
    }

    @Test
    public void straightLineAndOffset() throws Exception {
        startEdit(imageFile(320, 160));
        // A long press opens a list dialog; item 1 is chosen and confirmed, and the stroke below
        // then shows it draws straight from first to last point.
        edit.findViewById(R.id.edit_type).performLongClick();
        ShadowAlertDialog dialog = org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        dialog.clickOnItem(1);
        yes();
        Bitmap before = shown();
        // The line from (20, 20) to (300, 140) has slope 120 / 280, so at x 160 it is at y 20 +
        // 140 x 120 / 280 = 80, which is where paint is expected; the bent middle point (150, 20)
        // stays unpainted.
        stroke(20, 20, 150, 20, 300, 140);
        Bitmap after = shown();
        assertTrue(changed(before, after, 155, 75, 165, 85) > 50);
        assertEquals(0, changed(before, after, 150, 10, 170, 30));

        click(R.id.img_offset);
        // The image frame must start at or below the bottom of the offset panel, so the open panel
        // does not cover the image.
        assertTrue(belowTopPanel(R.id.edit_top_offset) >= 0);
        click(R.id.offset_img_01);
        ((SeekBar) edit.findViewById(R.id.offset_seekbar)).setProgress(30);
        before = shown();
        stroke(20, 120, 300, 120);
        after = shown();
        // Painted 60 px above the finger; the first touch also closed the panel.
        assertTrue(changed(before, after, 150, 55, 170, 65) > 100);
        assertEquals(0, changed(before, after, 0, 100, 320, 160));
        assertEquals(android.view.View.GONE, edit.findViewById(R.id.edit_top_offset).getVisibility());
    }

    @Test
    public void undoRedoAndTheirIcons() throws Exception {
        startEdit(imageFile(320, 160));
        ImageView back = edit.findViewById(R.id.img_back), forward = edit.findViewById(R.id.img_forward);
        Bitmap original = shown();
        stroke(20, 80, 300, 80);
        Bitmap painted = shown();
        // The back icon has no colour filter while there is a stroke to undo; after undoing the
        // only stroke it gets one and forward loses its filter.
        assertNull(back.getColorFilter());
        click(R.id.img_back);
        assertEquals(0, changed(original, shown(), 0, 0, 320, 160));
        assertNotNull(back.getColorFilter());
        assertNull(forward.getColorFilter());
        click(R.id.img_forward);
        assertEquals(0, changed(painted, shown(), 0, 0, 320, 160));
        assertNull(back.getColorFilter());
        assertNotNull(forward.getColorFilter());
        // A stroke after an undo drops the redo.
        click(R.id.img_back);
        // A new stroke right after an undo, so the undone stroke's redo is dropped.
        stroke(20, 20, 300, 20);
        Bitmap other = shown();
        click(R.id.img_forward);
        // Forward now changes nothing: the shown image stays the new stroke alone.
        assertEquals(0, changed(other, shown(), 0, 0, 320, 160));
        // The history sizes confirm it: nothing is left for getbackSize and one stroke is left in
        // getListSize.
        assertEquals(0, view().getbackSize());
        assertEquals(1, view().getListSize());
    }

    @Test
    public void clearAllReturnsTheOriginal() throws Exception {
        startEdit(imageFile(320, 160));
        Bitmap original = shown();
        stroke(20, 80, 300, 80);
        stroke(20, 20, 300, 20);
        click(R.id.img_clear);
        yes();
        assertEquals(0, changed(original, shown(), 0, 0, 320, 160));
        assertEquals(0, view().getListSize());
        // With every stroke gone there is nothing to undo, so the back icon carries its colour
        // filter.
        assertNotNull(((ImageView) edit.findViewById(R.id.img_back)).getColorFilter());
    }

    @Test
    public void blurSizeCyclesAndIsKept() throws Exception {
        // A small 32 x 16 image is enough here, as only the setting is checked; the controller is
        // kept so the activity can be paused, stopped and destroyed before the preference is read.
        storeImage(imageFile(32, 16));
        ActivityController<AEdit> first = Robolectric.buildActivity(AEdit.class).setup();
        idle();
        edit = first.get();
        // Three presses from the starting level end at level 1, as asserted once the activity is
        // destroyed.
        for (int i = 0; i < 3; i++) click(R.id.img_blursize);
        first.pause().stop().destroy();
        String key = edit.getString(R.string.set_blur_level);
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(edit).getInt(key, 0));
        // With set_blur_dec_order true, two presses from the kept level 1 end at 4, which also
        // shows the second screen starts from the stored level.
        PreferenceManager.getDefaultSharedPreferences(edit).edit().putBoolean(edit.getString(R.string.set_blur_dec_order), true).commit();
        ActivityController<AEdit> second = Robolectric.buildActivity(AEdit.class).setup();
        idle();
        edit = second.get();
        click(R.id.img_blursize);
        click(R.id.img_blursize);
        second.pause().stop().destroy();
        assertEquals(4, PreferenceManager.getDefaultSharedPreferences(edit).getInt(key, 0));
    }
}
