/*
 * Tests saving from the editing screen: a JPEG is written to a folder named after the app on
 * external storage and the save screen is started for a result. After a zoom the user picks
 * between the full image and the shown frame, each save is counted with a rating request on the
 * fourth, and adjustments are baked into the file. savedImage() reads and deletes the one saved
 * file so every check sees a single save, and saveAndReturn() plays the save screen's round trip.
 * FileProvider's root cache is emptied before each test and the default locale is restored after
 * it.
 */
package jp.co.lanrano.android.app.quick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.blurry.thxhev.image.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.Locale;

public class SaveTest extends EditorHarness {
    /**
     * JUnit makes a fresh instance for each test, so this holds the locale as it was before that
     * test ran.
     */
    private final Locale locale = Locale.getDefault();

    /**
     * FileProvider keeps its roots in a static cache, which would hold the first test's storage
     * folder for the later tests.
     */
    @Before
    public void forgetProviderRoots() throws Exception {
        // The private static field is reached by reflection; if FileProvider had no field of that
        // name, getDeclaredField would throw and every test would fail in setup.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }
    @After
    public void restoreLocale() {
        // One test switches to Locale.JAPAN; restoring here keeps later tests in the same JVM on
        // the earlier locale.
        Locale.setDefault(locale);
    }
    /**
     * The one JPEG in the save folder, decoded; the file is removed so that the next save is alone.
     */
    Bitmap savedImage() throws Exception {
        // listFiles returns null when the folder does not exist, so calling this before any save
        // fails with a NullPointerException rather than the count assertion.
        File[] files = new File(Environment.getExternalStorageDirectory(), edit.getString(R.string.app_name)).listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".jpg"));
        byte[] jpeg = Files.readAllBytes(files[0].toPath());
        Bitmap bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // Deleting the file keeps the next call's check for exactly one file true.
        files[0].delete();
        return bmp;
    }
    /**
     * Mean difference per channel between a and b in the rectangle.
     */
    static double difference(Bitmap a, Bitmap b, int x0, int y0, int x1, int y1) {
        long sum = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                int p = a.getPixel(x, y), q = b.getPixel(x, y);
                sum += Math.abs(Color.red(p) - Color.red(q)) + Math.abs(Color.green(p) - Color.green(q)) + Math.abs(Color.blue(p) - Color.blue(q));
            }
        }
        // Divides by the channel count, three per pixel; for the 240 x 20 band used below that is
        // 14400 values, so a mean under 4 allows a total difference under 57600.
        return sum / (3.0 * (x1 - x0) * (y1 - y0));
    }
    /**
     * Saves, opens the save screen that AEdit starts, and returns from it with the given result.
     */
    ASave saveAndReturn(int resultCode) {
        click(R.id.img_save);
        // Robolectric does not start the save screen itself; the intent AEdit started for a result
        // is taken from its shadow and ASave is built from it here.
        Intent started = shadowOf(edit).getNextStartedActivityForResult().intent;
        ASave save = Robolectric.buildActivity(ASave.class, started).setup().get();
        // Feeds resultCode back to AEdit as if the save screen had finished, and idling lets AEdit
        // handle it.
        shadowOf(edit).receiveResult(started, resultCode, null);
        idle();
        return save;
    }

    @Test
    public void saveWritesTheEditedJpegAndOpensTheSaveScreen() throws Exception {
        startEdit(imageFile(320, 160));
        Bitmap original = shown();
        stroke(20, 80, 300, 80);
        Bitmap painted = shown();
        ASave save = saveAndReturn(Activity.RESULT_CANCELED);
        assertEquals(edit.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        assertTrue(save.getIntent().getStringExtra("SEND_IMAGE_URI").startsWith("content://"));
        // The default passed is true, so false here means the extra was sent as false: no rating
        // request on a first save.
        assertFalse(save.getIntent().getBooleanExtra("SEND_AKE_RATING", true));
        assertNotNull(((ImageView) save.findViewById(R.id.save_image)).getDrawable());
        Bitmap saved = savedImage();
        assertEquals(320, saved.getWidth());
        assertEquals(160, saved.getHeight());
        // The band around the stroke must match the painted screen within JPEG loss, mean under 4,
        // and differ from the original by a mean over 20, so the stroke is in the file.
        assertTrue(difference(saved, painted, 40, 70, 280, 90) < 4);
        assertTrue(difference(saved, original, 40, 70, 280, 90) > 20);
    }

    @Test
    public void afterAZoomTheSaveTypeIsChosen() throws Exception {
        // The image is twice the 320 px screen width, so the full image and the shown frame differ
        // in size.
        startEdit(imageFile(640, 320));
        click(R.id.edit_move);
        click(R.id.move_btn_zoom_in);
        click(R.id.img_save);
        // After a zoom, saving shows the type panel instead of writing a file at once.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.edit_select_save).getVisibility());
        click(R.id.save_type_back);
        yes();
        assertEquals(View.GONE, edit.findViewById(R.id.edit_select_save).getVisibility());
        // Backing out and confirming writes nothing; the save folder was never made, so listFiles
        // gives null.
        assertNull(new File(Environment.getExternalStorageDirectory(), edit.getString(R.string.app_name)).listFiles());

        click(R.id.img_save);
        click(R.id.t_save_type01);
        // The first type writes the whole image at its 640 px width.
        assertEquals(640, savedImage().getWidth());
        // The save screen's cancelled result is fed back so the editor is ready to save again.
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idle();
        click(R.id.img_save);
        click(R.id.save_type02);
        Bitmap frame = savedImage();
        // The second type writes the frame as shown on the 320 x 160 screen.
        assertEquals(320, frame.getWidth());
        assertEquals(160, frame.getHeight());
    }

    @Test
    public void saveScreenCountsReturnsAndAsksForARatingOnTheFourthSave() throws Exception {
        Locale.setDefault(Locale.JAPAN);
        startEdit(imageFile(32, 16));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(edit);
        ASave save = null;
        // Every save raises set_saved_count by one, and only the fourth save screen gets the
        // rating request; reading the file each time keeps the folder at one file.
        for (int i = 1; i <= 4; i++) {
            save = saveAndReturn(Activity.RESULT_CANCELED);
            savedImage();
            assertFalse(edit.isFinishing());
            assertEquals(i == 4, save.getIntent().getBooleanExtra("SEND_AKE_RATING", false));
            assertEquals(i, prefs.getInt(edit.getString(R.string.set_saved_count), 0));
        }
        // Answering yes to the rating dialog turns off set_ask_ratings and starts a view intent
        // for the app's store page.
        yes();
        assertFalse(prefs.getBoolean(edit.getString(R.string.set_ask_ratings), true));
        Intent store = shadowOf(save).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + edit.getPackageName(), store.getDataString());

        // The save screen's top button finishes it with RESULT_OK, and that result makes the
        // editor start the top screen.
        save.findViewById(R.id.save_top).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(save).getResultCode());
        saveAndReturn(Activity.RESULT_OK);
        assertEquals(ATop.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void adjustmentsAreInTheSavedFile() throws Exception {
        startEdit(imageFile(320, 160));
        Bitmap original = shown();
        click(R.id.img_adjust);
        ((SeekBar) edit.findViewById(R.id.seekbar_bright)).setProgress(80);
        click(R.id.img_save);
        Bitmap saved = savedImage();
        int brighter = 0;
        // Samples every fifth column of row 50, 64 points in all; more than 40 of them must have a
        // green channel over 40 above the original.
        for (int x = 0; x < 320; x += 5) {
            if (Color.green(saved.getPixel(x, 50)) > Color.green(original.getPixel(x, 50)) + 40) brighter++;
        }
        assertTrue(brighter > 40);
    }
}
