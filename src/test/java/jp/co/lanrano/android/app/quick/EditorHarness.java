package jp.co.lanrano.android.app.quick;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.blurry.thxhev.image.R;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the editing screen on a made image, with AsyncTasks run in place, and sends it touches.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EditorHarness {
    AEdit edit;

    @Before
    public void runTasksInPlace() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }
    /**
     * A w x h PNG whose colours change from pixel to pixel, so that every effect shows.
     */
    static Uri imageFile(int w, int h) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                bmp.setPixel(x, y, 0xFF000000 | (x * 37 % 256) << 16 | (y * 53 % 256) << 8 | ((x + y) * 11 % 256));
            }
        }
        File file = File.createTempFile("img", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }
    static void storeImage(Uri uri) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(RuntimeEnvironment.getApplication().getString(R.string.set_img_uri), uri.toString()).commit();
    }
    /**
     * A 320 x 160 image fills the default 320 px wide screen at scale 1.
     */
    AEdit startEdit(Uri uri) {
        storeImage(uri);
        edit = Robolectric.buildActivity(AEdit.class, new Intent()).setup().get();
        idle();
        return edit;
    }
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
    GraffitiView view() {
        ViewGroup layout = edit.findViewById(R.id.layout_edit);
        return layout.getChildCount() == 0 ? null : (GraffitiView) layout.getChildAt(0);
    }
    void click(int id) {
        edit.findViewById(id).performClick();
        idle();
    }
    /**
     * A stroke through the given view points, down at the first and up at the last.
     */
    void stroke(float... xy) {
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, xy[i], xy[i + 1], 0));
        }
        view().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
        idle();
    }
    /**
     * Answers yes to the dialog that shows.
     */
    static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }
    /**
     * How many pixels differ between a and b in the rectangle from (x0, y0) to before (x1, y1).
     */
    static int changed(Bitmap a, Bitmap b, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                if (a.getPixel(x, y) != b.getPixel(x, y)) n++;
            }
        }
        return n;
    }
    /**
     * The view's left, top, right and bottom on screen.
     */
    int[] onScreen(int id) {
        View v = edit.findViewById(id);
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        return new int[]{at[0], at[1], at[0] + v.getWidth(), at[1] + v.getHeight()};
    }
    /**
     * How far below the bottom of the top panel the image frame starts on screen.
     */
    int belowTopPanel(int panelId) {
        return onScreen(R.id.layout_edit)[1] - onScreen(panelId)[3];
    }
    /**
     * How far the centre of a lies right of the centre of b on screen.
     */
    int centreRightOf(int a, int b) {
        int[] at = onScreen(a), bt = onScreen(b);
        return (at[0] + at[2] - bt[0] - bt[2]) / 2;
    }
    /**
     * What the view shows now.
     */
    Bitmap shown() {
        View v = view();
        Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bmp));
        return bmp;
    }
}
