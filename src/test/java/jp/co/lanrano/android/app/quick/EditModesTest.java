/*
 * Robolectric tests drive the editing screen through the EditorHarness helpers (startEdit, click,
 * stroke, shown, changed, yes, idle) and check what the editor then shows. They cover the
 * whole-image effect's preview, cancel, apply and undo, the colour sliders and the comparison
 * button, moving, centring and turning the framing, painting after a zoom, and the back key
 * closing one panel per press before it asks to finish.
 */
package jp.co.lanrano.android.app.quick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.blurry.thxhev.image.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class EditModesTest extends EditorHarness {
    @Test
    public void fullEffectPreviewCancelApplyAndUndo() throws Exception {
        startEdit(imageFile(320, 160));
        Bitmap base = shown();
        click(R.id.img_fulledit);
        assertTrue(belowTopPanel(R.id.edit_top_full_edit) >= 0);
        assertEquals(0, centreRightOf(R.id.e_txt_full_fix, R.id.img_full_fix));
        assertEquals(0, centreRightOf(R.id.e_txt_full_minus, R.id.img_full_minus));
        Bitmap preview = shown();
        // The frame is 320 × 160 = 51200 pixels, so more than 40000 must differ: opening full edit
        // already shows an effect preview at a nonzero level.
        assertTrue(changed(base, preview, 0, 0, 320, 160) > 40000);
        click(R.id.img_full_cancel);
        // Cancelling drops the preview bitmap, so the frame matches the base exactly.
        assertEquals(0, changed(base, shown(), 0, 0, 320, 160));

        click(R.id.img_fulledit);
        click(R.id.txt_effect_f_mosa);
        Bitmap mosaic = shown();
        assertTrue(changed(preview, mosaic, 0, 0, 320, 160) > 40000);
        click(R.id.img_full_fix);
        // Fixing applies the same code and level as the preview, so the result matches the preview
        // pixel for pixel.
        assertEquals(0, changed(mosaic, shown(), 0, 0, 320, 160));
        assertEquals(View.VISIBLE, edit.findViewById(R.id.edit_top_main_edit).getVisibility());
        // The applied effect was one history step, so one undo returns to the base.
        click(R.id.img_back);
        assertEquals(0, changed(base, shown(), 0, 0, 320, 160));

        // Level 3 down to 0 shows the base unchanged.
        click(R.id.img_fulledit);
        // applyEffect returns an unchanged copy at level 0. If the starting level or the step
        // changes, the number of presses here must change with it.
        for (int i = 0; i < 3; i++) click(R.id.img_full_minus);
        assertEquals(0, changed(base, shown(), 0, 0, 320, 160));
    }

    /**
     * Puts the slider back to the progress it had before, so each call measures one slider alone
     * against the neutral image.
     */
    int pixelAfter(int seekBarId, int progress) {
        SeekBar bar = edit.findViewById(seekBarId);
        int neutral = bar.getProgress();
        bar.setProgress(progress);
        int p = shown().getPixel(3, 1);
        bar.setProgress(neutral);
        return p;
    }

    @Test
    public void adjustmentsChangeColoursEachTheirOwnWay() throws Exception {
        startEdit(imageFile(320, 160));
        click(R.id.img_adjust);
        int p = shown().getPixel(3, 1);
        int r = Color.red(p), g = Color.green(p), b = Color.blue(p);
        int bright = pixelAfter(R.id.seekbar_bright, 80);
        assertTrue(Color.red(bright) > r && Color.green(bright) > g && Color.blue(bright) > b);
        int contrast = pixelAfter(R.id.seekbar_contrast, 90);
        // Contrast scales each channel about 128 by a factor above 1, which pulls the channels
        // further apart.
        assertTrue(Color.red(contrast) - Color.blue(contrast) > r - b);
        int grey = pixelAfter(R.id.seekbar_saturation, 0);
        // Up to 2 of difference is allowed for rounding in the greyscale result.
        assertTrue(Math.abs(Color.red(grey) - Color.blue(grey)) <= 2 && Math.abs(Color.red(grey) - Color.green(grey)) <= 2);
        int warm = pixelAfter(R.id.seekbar_warmth, 90);
        // Warmth scales red by 1 + k and blue by 1 − k.
        assertTrue(Color.red(warm) > r && Color.blue(warm) < b);
        int turned = pixelAfter(R.id.seekbar_hue, 300);
        assertTrue(Color.green(turned) > Color.red(turned) && Color.green(turned) > Color.blue(turned));
        // With every slider back at neutral, updateAdjust removes the filter, so the pixel is
        // unchanged.
        assertEquals(p, shown().getPixel(3, 1));

        ((SeekBar) edit.findViewById(R.id.seekbar_bright)).setProgress(80);
        View comparison = edit.findViewById(R.id.adjust_comparison);
        // Holding comparison shows the image without the filter. Releasing it brings back the
        // brightness-80 result that pixelAfter sampled.
        comparison.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(p, shown().getPixel(3, 1));
        comparison.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(bright, shown().getPixel(3, 1));
    }

    @Test
    public void dragCentreAndRotateMoveTheImage() throws Exception {
        startEdit(imageFile(320, 160));
        Bitmap original = shown();
        click(R.id.edit_move);
        // In move mode the drag from (100,100) to (130,120) shifts the framing by (30,20) instead
        // of painting.
        stroke(100, 100, 130, 120);
        Bitmap moved = shown();
        assertEquals(0, countShifted(original, moved));
        click(R.id.move_btn_center_up);
        assertEquals(0, changed(original, shown(), 0, 0, 320, 160));
        // A 90° turn about the frame centre (160,80) moves pixel (x,y) to (239 − y, x − 80),
        // counting pixel centres. Only columns 80 to 239 stay inside the 160-pixel height.
        click(R.id.move_btn_angle);
        Bitmap turned = shown();
        for (int y = 0; y < 160; y += 7) {
            for (int x = 80; x < 240; x += 7) assertEquals(original.getPixel(x, y), turned.getPixel(239 - y, x - 80));
        }
    }

    /** Pixels of original not found 30 px right and 20 px down in moved. */
    static int countShifted(Bitmap original, Bitmap moved) {
        int n = 0;
        // The bounds 140 and 290 keep y + 20 and x + 30 inside the 160 × 320 frame.
        for (int y = 0; y < 140; y++) {
            for (int x = 0; x < 290; x++) if (original.getPixel(x, y) != moved.getPixel(x + 30, y + 20)) n++;
        }
        return n;
    }

    @Test
    public void strokeAfterZoomLandsUnderTheFinger() throws Exception {
        startEdit(imageFile(320, 160));
        click(R.id.edit_move);
        for (int i = 0; i < 3; i++) click(R.id.move_btn_zoom_in);
        // Closing the move panel turns move mode off, so the next drag paints.
        click(R.id.move_btn_close);
        Bitmap before = shown();
        // The stroke width is divided by the zoom, so on screen the band stays pathSize wide
        // around y = 40. It is expected to cover rows 45 to 60 and leave rows from 70 down
        // untouched.
        stroke(40, 40, 280, 40);
        Bitmap after = shown();
        assertTrue(changed(before, after, 60, 45, 260, 60) > 2500);
        assertEquals(0, changed(before, after, 0, 70, 320, 160));
    }

    boolean back() {
        // Sends back through onKeyDown and then lets posted work run before the panels are
        // checked.
        boolean consumed = edit.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        return consumed;
    }
    int shows(int id) {
        return edit.findViewById(id).getVisibility();
    }

    @Test
    public void backClosesOneStateAPressThenAsksToFinish() throws Exception {
        startEdit(imageFile(320, 160));
        click(R.id.edit_move);
        click(R.id.img_menu);
        // The first back closes only the point-effect menu, and the second closes the move panel.
        assertTrue(back());
        assertEquals(View.VISIBLE, shows(R.id.edit_bottom_main_edit));
        assertTrue(shows(R.id.edit_bottom_menu_pointeffect_type) != View.VISIBLE);
        assertTrue(back());
        assertTrue(shows(R.id.edit_bottom_move) != View.VISIBLE);

        click(R.id.img_fulledit);
        back();
        assertEquals(View.VISIBLE, shows(R.id.edit_top_main_edit));
        assertTrue(shows(R.id.edit_top_full_edit) != View.VISIBLE);
        click(R.id.img_offset);
        back();
        assertTrue(shows(R.id.edit_top_offset) != View.VISIBLE);
        click(R.id.img_adjust);
        back();
        assertTrue(shows(R.id.sub_menu_adjust) != View.VISIBLE);
        String finish = edit.getString(R.string.really_tfinish);
        // No finish dialog has been shown yet, because each earlier back only closed a panel.
        assertNotEquals(finish, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // With nothing left open, back asks really_tfinish, and yes() confirms, which starts ATop.
        back();
        assertEquals(finish, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        yes();
        assertEquals(ATop.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
    }
}
