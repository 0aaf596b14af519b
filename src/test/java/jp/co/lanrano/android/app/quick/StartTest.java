/*
 * Tests how an image reaches the editor: picked on the top screen, picked by the editor itself
 * when no image is stored, cancelled picks, files that cannot be decoded, and view sizes taken
 * from a stored display width. Editors are started through EditorHarness, and picker results are
 * fed back through the activities' shadows.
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
import android.net.Uri;
import android.preference.PreferenceManager;

import com.blurry.thxhev.image.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class StartTest extends EditorHarness {
    @Test
    public void topScreenPicksAnImageAndTheEditorLoadsIt() throws Exception {
        ATop top = Robolectric.buildActivity(ATop.class).setup().get();
        top.findViewById(R.id.top_pick).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(top).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        Uri uri = imageFile(400, 200);
        // Returns the picked image as the result data, as a picker app would.
        shadowOf(top).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        assertTrue(top.isFinishing());
        Intent next = shadowOf(top).getNextStartedActivity();
        assertEquals(AEdit.class.getName(), next.getComponent().getClassName());
        // The top screen finishes, starts AEdit and stores the picked URI under set_img_uri, which
        // the editor loads.
        assertEquals(uri.toString(), PreferenceManager.getDefaultSharedPreferences(top).getString(top.getString(R.string.set_img_uri), null));

        // The editor is started with the intent the top screen sent, and idling runs its posted
        // loading work.
        edit = Robolectric.buildActivity(AEdit.class, next).setup().get();
        idle();
        assertNotNull(view());
        // The 400 x 200 image keeps its 2 : 1 shape within 0.02 and fills the frame's full width.
        assertEquals(2.0, view().getWidth() / (double) view().getHeight(), 0.02);
        assertEquals(view().getWidth(), edit.findViewById(R.id.layout_edit).getWidth());
    }

    @Test
    public void cancelledPickStaysOnTop() {
        ATop top = Robolectric.buildActivity(ATop.class).setup().get();
        top.findViewById(R.id.top_pick).performClick();
        shadowOf(top).receiveResult(shadowOf(top).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertFalse(top.isFinishing());
    }

    @Test
    public void editorWithoutImagePicksOneItself() throws Exception {
        // Storing setvalue_no_uri as the image makes the editor open the picker on its own at
        // start.
        startEdit(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.setvalue_no_uri)));
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(imageFile(300, 100)));
        idle();
        // The picked 300 x 100 image is shown at 3 : 1; measured sizes are compared here.
        assertEquals(3.0, view().getMeasuredWidth() / (double) view().getMeasuredHeight(), 0.02);
    }

    @Test
    public void cancelledPickWithoutImageOpensTop() {
        startEdit(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.setvalue_no_uri)));
        // Cancelling that picker, with no image to fall back on, sends the editor to the top
        // screen and finishes it.
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(ATop.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
        assertTrue(edit.isFinishing());
    }

    @Test
    public void undecodableImageShowsErrorAndGoesBack() throws Exception {
        // An empty temporary file, which cannot be decoded as an image.
        File junk = File.createTempFile("junk", ".png");
        // Loaded at start: the picker opens again.
        startEdit(Uri.fromFile(junk));
        assertEquals(edit.getString(R.string.error_load_img_for_select), ShadowToast.getTextOfLatestToast());
        assertNull(view());
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // Picked: the editor goes to the top screen.
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(junk)));
        // This path gives a different error message than the load at start.
        assertEquals(edit.getString(R.string.error_load_img_for_top), ShadowToast.getTextOfLatestToast());
        assertEquals(ATop.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sizeViewsUsesStoredDisplayWidth() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt(RuntimeEnvironment.getApplication().getString(R.string.set_disp_width), 1000).commit();
        startEdit(imageFile(40, 20));
        // With a stored width of 1000, the zoom button and the effect label are each 200 px wide,
        // which is 1000 / 5.
        assertEquals(200, edit.findViewById(R.id.move_btn_zoom_in).getLayoutParams().width);
        assertEquals(200, edit.findViewById(R.id.txt_effect_p_blur).getLayoutParams().width);
    }
}
