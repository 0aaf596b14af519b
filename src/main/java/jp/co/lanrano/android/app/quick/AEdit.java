/*
 * Runs the blur and mosaic editor screen around a GraffitiView that holds the image, its drawing
 * history and its effects. onCreate reads an image URI from preferences and builds the view in
 * LoadImageTask, or opens a system picker whose result comes back through onActivityResult to
 * loadImage. Taps go through onClick, which checks mode and effectMenuOpen first; the panel
 * helpers track the visible top and bottom panels in currentTopPanel and currentBottomPanel. A
 * save runs img_save, then finishSaveSelect, prepareSave and saveImage, which writes a JPEG and
 * starts ASave; the result from ASave either returns to ATop or calls endSave. The back key closes
 * open states one at a time in a fixed order before it asks to leave.
 */
package jp.co.lanrano.android.app.quick;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.blurry.thxhev.image.R;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.squareup.picasso.u;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class AEdit extends Activity implements View.OnClickListener,View.OnLongClickListener {
    /** 編集用画像を保持するBitmap */
    private Bitmap editBitmap;
    /**画像 */
    private GraffitiView graffitiView;
    /**シークバー */
    private SeekBar seekBar;
    /**
     * outputUri holds the save path that saveImage parses into a URI, and imageUri holds the
     * source URI that onCreate reads from preferences.
     */
    private Uri outputUri,imageUri;
    /**
     * The GraffitiView is added to this container, and setViewSize resizes it to the view's own
     * width and height.
     */
    private RelativeLayout editLayout;
    /** FacebookAdsViewオブジェクトを保持する変数 */ private AdView fbAdView;
    /** AdMobの広告のオブジェクトを保持する変数 */ private com.google.android.gms.ads.AdView bannerAdView;
    /**
     * pathSize comes from the main seek bar. blurSize cycles from 1 to 5. The two effect types
     * hold the codes that getEffectViewId maps to tab views, 32 to 37 for point effects and 42 to
     * 47 for full effects. offsetViewId is the highlighted offset icon. The two current panel ids
     * let the switch methods hide the old panel before they show the new one.
     */
    private int pathSize,blurSize,pointEffectType,fullEffectType,savedCount,offsetViewId,currentTopPanel,currentBottomPanel;
    private String savedImageUri;
    /**
     * modeSaveSelect holds while the save type choice is shown, and modeSaved holds from
     * finishSaveSelect until endSave. In either one, onClick ignores every editing button and
     * handles only the save type buttons.
     */
    private final int modeEdit = 12,modeSaved = 13,modeSaveSelect = 14;
    private int mode = modeEdit;
    /**
     * The dialog ids select a branch in showConfirmDialog. The two pick request codes come from
     * pickImage and are handled the same way in onActivityResult.
     */
    private final int dialogFinish = 22,dialogClearAll = 23,dialogSaveBack = 24,requestPickImage = 111,requestPickContent = 112;
    /**
     * menuOpen is the edit type toggle: while it is true, setEditMode gets 39 instead of the point
     * effect and the blur icon shows level 0. blurDecreasing comes from preferences and sets which
     * way the blur size button cycles. useStraightLine is the line type committed in the long
     * press dialog.
     */
    private boolean menuOpen = false,moveMode = false,cropEnabled,autoFit,keepAspect,isResumed,askRatings,offsetMenuOpen,blurDecreasing,useStraightLine;
    /**
     * straightLineSelected holds the dialog's pending choice until OK copies it. handleLoadEnded
     * clears hasSourceImage, and loading is true while LoadImageTask runs, so a load end that
     * arrives mid-load is handled in onImageDecoded and not at once.
     */
    boolean straightLineSelected,hasSourceImage,loading;
    /**
     * The full effect strength runs from 0 to maxLevel and wraps at both ends in adjustFullLevel;
     * it starts at 3.
     */
    private int fullLevel = 3;
    private final int maxLevel = 5;
    /**
     * Request code for ASave; its result decides in onActivityResult whether to leave for ATop or
     * to return to editing.
     */
    private final int requestSaveResult = 222;
    /**
     * sizeViews reads this from preferences, with 200 as the default, and divides it into the
     * widths of the button rows.
     */
    private float displayWidth;
    /**
     * effectMenuOpen is true while the point effect chooser is shown. fromCropped is read from the
     * launch intent and cleared whenever pickImage runs.
     */
    public boolean adjustMenuOpen,effectMenuOpen,fullEditMode,fromCropped;

    /**
     * Sets defaults before onCreate runs. onCreate then overwrites blurSize and askRatings with
     * the stored preferences.
     */
    public AEdit() {
        super();
        cropEnabled = true;
        autoFit = false;
        keepAspect = true;
        isResumed = true;
        askRatings = true;
        blurSize = 3;
        adjustMenuOpen = effectMenuOpen = fullEditMode = false;
        offsetViewId = 0;
        offsetMenuOpen = blurDecreasing = fromCropped = false;
        useStraightLine = straightLineSelected = false;
        hasSourceImage = true;
        loading = false;
    }
    private void prepareSave() {
        try {
             // Frees the bitmap from any earlier save before the new render is taken, so two full
             // size save images are not held at once.
             if( editBitmap != null ) {
                 if( editBitmap.isRecycled()==false) editBitmap.recycle();
                 editBitmap = null;
             }
             // getSaveImg renders the edited result. Any Throwable from here on, OutOfMemoryError
             // included, shows the save error and puts the screen back in edit mode through
             // endSave.
             editBitmap = graffitiView.getSaveImg();
             SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
             String getImgUri = prefs.getString(getResources().getString(R.string.get_img_uri), "save");
             if (getImgUri.equals(getImgUri) == false) {
                 editBitmap.recycle();
             }
             saveImage();
         } catch( Throwable e ) {
             e.printStackTrace();
             Toaster.show(getApplicationContext(), getString(R.string.save_error));
             endSave();
         }
    }
    private void setOutputUri(Uri u) { outputUri = u; }
    /**
     * Each view's layout params get a new width and are set back on the view; setLayoutParams is
     * what makes the view lay itself out again with that width.
     */
    private void setViewsWidth(ArrayList<Integer> vids, int width) {
        for (Integer id : vids) { ViewGroup.LayoutParams vlp = findViewById(id).getLayoutParams(); vlp.width = width; findViewById(id).setLayoutParams(vlp); }
    }
    /**
     * Acts only when the effect changes. The tabs are restyled before fullEffectType is
     * overwritten because updateEffectTabs needs the old code. The preview is then reset and
     * redrawn at the current fullLevel.
     */
    private void setFullEffect(int effect) {
        if (fullEffectType != effect) {
            updateEffectTabs(fullEffectType, effect);
            fullEffectType = effect;
            graffitiView.resetFullEffect();
            graffitiView.previewFullEffect(fullLevel, fullEffectType);
        }
    }
    /**
     * Type 1 gives the text label and type 2 the icon. The old tab goes back to txtcolor with no
     * tint and the new one turns pink. The new tab is styled second, so passing the same code
     * twice leaves that tab pink.
     */
    private void updateEffectTabs(int oldId, int newId) {
        int oID = getEffectViewId(oldId, 1);
        int nID = getEffectViewId(newId, 1);
        ((TextView)findViewById(oID)).setTextColor(ContextCompat.getColor(this, R.color.txtcolor));
        ((TextView)findViewById(nID)).setTextColor(ContextCompat.getColor(this, R.color.pink));
        oID = getEffectViewId(oldId, 2);
        nID = getEffectViewId(newId, 2);
        ((ImageView)findViewById(oID)).clearColorFilter();
        ((ImageView)findViewById(nID)).setColorFilter(ContextCompat.getColor(this, R.color.pink));
    }
    /**
     * True clears the tint so the icon shows its own colours, for a tool that can act. False tints
     * it with black77.
     */
    private void setIconActive(int resId, boolean active) {
        if (active) {
            ((ImageView)findViewById(resId)).clearColorFilter();
        } else {
            ((ImageView)findViewById(resId)).setColorFilter(ContextCompat.getColor(this, R.color.black77));
        }
    }
    /**
     * Maps an effect code and a view kind to a view id, text when type is 1 and icon otherwise.
     * For example (42, 1) gives txt_effect_f_blur and (42, 2) gives img_effect_f_blur. Code 33 and
     * any unlisted code give the p_mosa views, because that is the starting value of ret.
     */
    private int getEffectViewId(int effect, int type) {
        int ret;
        if (type == 1) {
            ret = R.id.txt_effect_p_mosa;
        } else {
            ret = R.id.img_effect_p_mosa;
        }
        switch(effect) {
            case 32:
                if (type == 1) {
                    ret = R.id.txt_effect_p_blur;
                } else {
                    ret = R.id.img_effect_p_blur;
                }
                break;
            case 36:
                if (type == 1) {
                    ret = R.id.txt_effect_p_mosa2;
                } else {
                    ret = R.id.img_effect_p_mosa2;
                }
                break;
            case 37:
                if (type == 1) {
                    ret = R.id.txt_effect_p_mosa_hon;
                } else {
                    ret = R.id.img_effect_p_mosa_hon;
                }
                break;
            case 34:
                if (type == 1) {
                    ret = R.id.txt_effect_p_mosa_tra;
                } else {
                    ret = R.id.img_effect_p_mosa_tra;
                }
                break;
            case 42:
                if (type == 1) {
                    ret = R.id.txt_effect_f_blur;
                } else {
                    ret = R.id.img_effect_f_blur;
                }
                break;
            case 46:
                if (type == 1) {
                    ret = R.id.txt_effect_f_mosa2;
                } else {
                    ret = R.id.img_effect_f_mosa2;
                }
                break;
            case 47:
                if (type == 1) {
                    ret = R.id.txt_effect_f_mosa_hon;
                } else {
                    ret = R.id.img_effect_f_mosa_hon;
                }
                break;
            case 44:
                if (type == 1) {
                    ret = R.id.txt_effect_f_mosa_tra;
                } else {
                    ret = R.id.img_effect_f_mosa_tra;
                }
                break;
            case 43:
                if (type == 1) {
                    ret = R.id.txt_effect_f_mosa;
                } else {
                    ret = R.id.img_effect_f_mosa;
                }
                break;
            case 33:
                if (type == 1) {
                    ret = R.id.txt_effect_p_mosa;
                } else {
                    ret = R.id.img_effect_p_mosa;
                }
            default:
                break;
        }
        return ret;
    }
    /**
     * Closes the effect chooser flag, and only when the effect differs does it update
     * graffitiView, the tabs and pointEffectType. It then returns to the main bottom panel and
     * labels the size text for the effect; codes it does not list keep the blur size label.
     */
    private void setPointEffect(int effect) {
        effectMenuOpen = false;
        if (pointEffectType != effect) {
            graffitiView.setPointEdtTypeNo(effect);
            updateEffectTabs(pointEffectType, effect);
            pointEffectType = effect;
        }
        switchBottomPanel(R.id.edit_bottom_main_edit);
        String text = getString(R.string.e_blursize);
        switch(effect) {
	        case 36:
	            text = getString(R.string.e_mosaic2);
	            break;
	        case 37:
                text = getString(R.string.e_mosaic_hone);
	            break;
	        case 34:
	            text = getString(R.string.e_mosaic_tra);
	            break;
	        case 33:
                text = getString(R.string.e_mosaic);
	            break;
	        case 32:
                text = getString(R.string.e_blursize);
	            break;
	        default:
	            break;
        }
        ((TextView)findViewById(R.id.e_txt_blursize)).setText(text);
        // Leaves the user ready to draw with the new effect: move mode is switched off, or else an
        // open edit type menu is closed and the blur icon shows blurSize again.
        if (moveMode) {
            moveMode = false;
            graffitiView.setTouchMove(moveMode);
            setMoveMode(moveMode);
        } else if (menuOpen) {
            menuOpen = !menuOpen;
            graffitiView.setEditMode(menuOpen, (menuOpen ? 39 : pointEffectType));
            setEditTypeIcon(menuOpen);
            setLevelIcon(R.id.img_blursize, this.blurSize);
        }
    }
    private void setStraightLine(boolean straight) {
        straightLineSelected = straight;
    }
    /**
     * Does nothing to a null or already recycled bitmap, but it asks for garbage collection in
     * every case.
     */
    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            if (bitmap.isRecycled() == false) bitmap.recycle();
        }
        System.gc();
    }
    /**
     * Walks the view tree depth first. It removes image drawables, backgrounds and click, long
     * click and key listeners, so that after onDestroy the views hold no bitmaps and no listeners
     * that point back to this activity.
     */
    static public final void cleanupView(final View view) {
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView)view;
            imageView.setImageDrawable(null);
            imageView.setContentDescription(null);
        }
        view.setBackgroundDrawable(null);
        if (view instanceof ViewGroup) {
            final ViewGroup viewGroup = (ViewGroup)view;
            for (int i = 0,len = viewGroup.getChildCount(); i < len; i++) {
                cleanupView(viewGroup.getChildAt(i));
            }
        }
        view.setOnClickListener(null);
        view.setOnLongClickListener(null);
        view.setOnKeyListener(null);
    }
    /**
     * A null URI does nothing. If execute throws, the user sees the load error and the picker
     * opens again.
     */
    private void loadImageAsync(Uri uri) {
        if (uri != null) {
            try {
                new LoadImageTask(this).execute(new Uri[]{uri});
            } catch(Exception e) {
                Toaster.show(getApplicationContext(), getString(R.string.error_load_img_for_select));
                pickImage();
            }
        }
    }
    /**
     * Tells graffitiView the offset type. A slider still at 0 is moved to its midpoint, so the
     * chosen type starts with a visible offset.
     */
    private void setOffsetType(int offsetType) {
        if (graffitiView != null) {
            graffitiView.setOffsetType(offsetType);
        }
        SeekBar sk = (SeekBar)findViewById(R.id.offset_seekbar);
        if (sk.getProgress() == 0) sk.setProgress(sk.getMax() / 2);
        // Builds the icon id from the type padded to two digits, so 1 gives offset_img_01 and 12
        // gives offset_img_12. The old icon turns white and the new one pink.
        int imgId = getResources().getIdentifier("offset_img_" + (offsetType < 10 ? "0" + offsetType : offsetType), "id", getPackageName());
        if (offsetViewId != imgId) {
            ((ImageView)findViewById(offsetViewId)).setColorFilter(ContextCompat.getColor(this, R.color.white));
            ((ImageView)findViewById(imgId)).setColorFilter(ContextCompat.getColor(this, R.color.pink));
            offsetViewId = imgId;
        }
    }
    /**
     * Looks up the drawable btn_level plus the level by name, so level 3 gives btn_level3. Callers
     * pass 0 to 5, and 0 is used while the edit type menu is open.
     */
    private void setLevelIcon(int viewId, int level) {
        String imgName = "btn_level" + level;
        int imgId = getResources().getIdentifier(imgName, "drawable", getPackageName());
        ((ImageView)findViewById(viewId)).setImageDrawable(getResources().getDrawable(imgId));
    }
    private void updateEditTypeText(boolean straight) {
        if (straight) {
            ((TextView)findViewById(R.id.e_txt_edittype)).setText(getString(R.string.line_straight));
        } else {
            ((TextView)findViewById(R.id.e_txt_edittype)).setText(getString(R.string.line_freehand));
        }
    }
    /**
     * Assigns editLayout and seekBar and wires the listeners, so it has to run after
     * setContentView and before sizeViews, loadImage or any use of seekBar.
     */
    private void bindViews() {
        editLayout = (RelativeLayout)findViewById(R.id.layout_edit);
        findViewById(R.id.img_fulledit).setOnClickListener(this);
        findViewById(R.id.img_save).setOnClickListener(this);
        findViewById(R.id.img_clear).setOnClickListener(this);
        findViewById(R.id.img_adjust).setOnClickListener(this);
        findViewById(R.id.img_offset).setOnClickListener(this);
        findViewById(R.id.e_txt_fulledit).setOnClickListener(this);
        findViewById(R.id.e_txt_save).setOnClickListener(this);
        findViewById(R.id.e_txt_clear).setOnClickListener(this);
        findViewById(R.id.e_txt_adjust).setOnClickListener(this);
        findViewById(R.id.e_txt_offset).setOnClickListener(this);
        findViewById(R.id.save_type01).setOnClickListener(this);
        findViewById(R.id.save_type02).setOnClickListener(this);
        findViewById(R.id.save_type_back).setOnClickListener(this);
        findViewById(R.id.t_save_type01).setOnClickListener(this);
        findViewById(R.id.t_save_type02).setOnClickListener(this);
        findViewById(R.id.t_save_type01_d).setOnClickListener(this);
        findViewById(R.id.t_save_type02_d).setOnClickListener(this);
        findViewById(R.id.t_save_type_back).setOnClickListener(this);
        findViewById(R.id.img_blursize).setOnClickListener(this);
        findViewById(R.id.img_back).setOnClickListener(this);
        ((ImageView)findViewById(R.id.img_back)).setColorFilter(ContextCompat.getColor(this, R.color.black77));
        findViewById(R.id.img_forward).setOnClickListener(this);
        ((ImageView)findViewById(R.id.img_forward)).setColorFilter(ContextCompat.getColor(this, R.color.black77));
        findViewById(R.id.img_menu).setOnClickListener(this);
        setLevelIcon(R.id.img_blursize, blurSize);
        findViewById(R.id.img_effect_p_blur).setOnClickListener(this);
        findViewById(R.id.img_effect_p_mosa).setOnClickListener(this);
        findViewById(R.id.img_effect_p_mosa2).setOnClickListener(this);
        findViewById(R.id.img_effect_p_mosa_tra).setOnClickListener(this);
        findViewById(R.id.img_effect_p_mosa_hon).setOnClickListener(this);
        findViewById(R.id.img_effect_f_blur).setOnClickListener(this);
        findViewById(R.id.img_effect_f_mosa).setOnClickListener(this);
        findViewById(R.id.img_effect_f_mosa2).setOnClickListener(this);
        findViewById(R.id.img_effect_f_mosa_tra).setOnClickListener(this);
        findViewById(R.id.img_effect_f_mosa_hon).setOnClickListener(this);
        findViewById(R.id.img_full_fix).setOnClickListener(this);
        findViewById(R.id.img_full_plus).setOnClickListener(this);
        findViewById(R.id.img_full_cancel).setOnClickListener(this);
        findViewById(R.id.img_full_minus).setOnClickListener(this);
        findViewById(R.id.txt_effect_f_blur).setOnClickListener(this);
        findViewById(R.id.txt_effect_f_mosa).setOnClickListener(this);
        findViewById(R.id.txt_effect_f_mosa2).setOnClickListener(this);
        findViewById(R.id.txt_effect_f_mosa_tra).setOnClickListener(this);
        findViewById(R.id.txt_effect_f_mosa_hon).setOnClickListener(this);
        findViewById(R.id.edit_full_level).setOnClickListener(this);
        findViewById(R.id.move_btn_zoom_in).setOnClickListener(this);
        findViewById(R.id.move_btn_zoom_out).setOnClickListener(this);
        findViewById(R.id.move_btn_center_up).setOnClickListener(this);
        findViewById(R.id.move_btn_angle).setOnClickListener(this);
        findViewById(R.id.move_btn_close).setOnClickListener(this);
        // Records offset_img_00 as the highlighted icon, so that the first setOffsetType has an
        // icon to turn white.
        offsetViewId = R.id.offset_img_00;
        findViewById(R.id.offset_img_00).setOnClickListener(this);
        findViewById(R.id.offset_img_01).setOnClickListener(this);
        findViewById(R.id.offset_img_02).setOnClickListener(this);
        ((ImageView)findViewById(this.offsetViewId)).setColorFilter(ContextCompat.getColor(this, R.color.pink));
        // The starting effects are 32 and 42. The tabs are refreshed as though 33 and 43 were the
        // old values, so those tabs get the plain style and the starting ones turn pink.
        pointEffectType = 32;
        fullEffectType = 42;
        updateEffectTabs(33, pointEffectType);
        updateEffectTabs(43, fullEffectType);
        // edit_type gets two listeners: a tap toggles the edit type menu in onClick, and a long
        // press opens the line type dialog in onLongClick.
        findViewById(R.id.edit_type).setOnLongClickListener(this);
        findViewById(R.id.edit_type).setOnClickListener(this);
        findViewById(R.id.edit_move).setOnClickListener(this);
        seekBar = (SeekBar)findViewById(R.id.amain_seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 becomes a size of 1 and any other value is doubled; the 25 set by
                // resetAdjustState gives a size of 50.
                if (progress == 0) { pathSize = 1; } else { pathSize = progress * 2; }
                if (graffitiView != null) { graffitiView.setPathSize(pathSize); }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        SeekBar skBar = (SeekBar)findViewById(R.id.offset_seekbar);
        skBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Keeps the last offset sent, progress times 2, so releasing the slider sends the
            // final value once more.
            int oPrev = 0;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                oPrev = progress * 2;
                if (graffitiView != null) { graffitiView.setOffset(progress * 2); }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (graffitiView != null) { graffitiView.setOffset(oPrev); }
            }
        });
        findViewById(R.id.img_cancel_bright).setOnClickListener(this);
        findViewById(R.id.img_cancel_saturation).setOnClickListener(this);
        findViewById(R.id.img_cancel_contrast).setOnClickListener(this);
        findViewById(R.id.img_cancel_hue).setOnClickListener(this);
        findViewById(R.id.img_cancel_warmth).setOnClickListener(this);
        findViewById(R.id.adjust_gone).setOnClickListener(this);
        // Shows the original image while the button is held down and the edited one after it is
        // released. Returning true consumes ACTION_DOWN, which is what lets the view receive the
        // ACTION_UP that follows.
        findViewById(R.id.adjust_comparison).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (graffitiView != null) { graffitiView.setFlag_seeOriginal(true); }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (graffitiView != null) { graffitiView.setFlag_seeOriginal(false); }
                }
                return true;
            }
        });
        SeekBar bSeek = (SeekBar)findViewById(R.id.seekbar_bright);
        bSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Sends progress minus 50, so progress 50 maps to 0 and 0 maps to -50.
                if (graffitiView != null) { graffitiView.setBrightPaint(progress - 50); }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { setSeekLayoutVisible(true, R.id.layout_seek_bright); }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release, the check for changed sliders decides whether the comparison button
                // shows, and then the other slider rows come back.
                hasAdjustChanges();
                setSeekLayoutVisible(false, R.id.layout_seek_bright);
            }
        });
        SeekBar ctrSeek = (SeekBar)findViewById(R.id.seekbar_contrast);
        ctrSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (graffitiView != null) { graffitiView.setContrast(progress); }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { setSeekLayoutVisible(true, R.id.layout_seek_contrast); }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                hasAdjustChanges();
                setSeekLayoutVisible(false, R.id.layout_seek_contrast);
            }
        });
        SeekBar saturationSeek = (SeekBar)findViewById(R.id.seekbar_saturation);
        saturationSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (graffitiView != null) graffitiView.setSaturation(progress);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { setSeekLayoutVisible(true, R.id.layout_seek_saturation); }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                hasAdjustChanges();
                setSeekLayoutVisible(false, R.id.layout_seek_saturation);
            }
        });
        SeekBar warmthSeekBar = (SeekBar)findViewById(R.id.seekbar_warmth);
        warmthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A warmth of 0 is raised to 1 before it is sent, so graffitiView receives at
                // least 1.
                if (graffitiView != null) { if (progress == 0) { progress = 1; } graffitiView.setWarmth(progress); }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { setSeekLayoutVisible(true, R.id.layout_seek_warmth); }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                hasAdjustChanges();
                setSeekLayoutVisible(false, R.id.layout_seek_warmth);
            }
        });
        SeekBar hueSeekBar = (SeekBar)findViewById(R.id.seekbar_hue);
        hueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Sends progress minus 180, so progress 180 maps to 0 and 0 maps to -180.
                if (graffitiView != null) { graffitiView.setHue(progress - 180); }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { setSeekLayoutVisible(true, R.id.layout_seek_hue); }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                hasAdjustChanges();
                setSeekLayoutVisible(false, R.id.layout_seek_hue);
            }
        });
    }
    /**
     * Wraps the level: +1 at maxLevel (5) gives 0, and -1 at 0 gives 5. A step of 0 leaves the
     * level as it is and only redraws the preview and the icon.
     */
    private void adjustFullLevel(int step) {
        if (step > 0) { if (fullLevel == maxLevel) { fullLevel = 0; } else { fullLevel++; } }
        else { if (step < 0) { if (fullLevel == 0) { fullLevel = maxLevel; } else { fullLevel--; } } }
        graffitiView.previewFullEffect(fullLevel, fullEffectType);
        setLevelIcon(R.id.edit_full_level, fullLevel);
    }
    /**
     * Animates only a real change, showing a view that is GONE or hiding one that is VISIBLE. A
     * view that is INVISIBLE is left alone, and so is any vis value other than VISIBLE or GONE.
     */
    private void setPanelVisible(int viewId, int vis) {
        View v = findViewById(viewId);
        if (vis == View.VISIBLE) {
            if (v.getVisibility() == View.GONE) {
                v.setAnimation(AnimationUtils.loadAnimation(this, R.anim.y_in_animation));
                v.setVisibility(View.VISIBLE);
            }
        }
        else if (vis == View.GONE) {
            if (v.getVisibility() == View.VISIBLE) {
                v.setAnimation(AnimationUtils.loadAnimation(this, R.anim.y_out_animation));
                v.setVisibility(View.GONE);
            }
        }
    }
    /**
     * While the edit type menu is open the icon shows btn_type_off, and while it is closed
     * btn_type_on.
     */
    private void setEditTypeIcon(boolean menu) {
        if (menu) {
            ((ImageView)findViewById(R.id.edit_type)).setImageDrawable(getResources().getDrawable(R.drawable.btn_type_off));
        } else {
            ((ImageView)findViewById(R.id.edit_type)).setImageDrawable(getResources().getDrawable(R.drawable.btn_type_on));
        }
    }
    /**
     * Switching to the panel that is already current does nothing, so the panel is never hidden
     * and shown again in one step.
     */
    private void switchTopPanel(int viewId) {
        if (currentTopPanel != viewId) {
            setPanelVisible(currentTopPanel, View.GONE);
            setPanelVisible(viewId, View.VISIBLE);
            currentTopPanel = viewId;
        }
    }
    /**
     * Only updates the highlight, the bottom panel and the guide. Callers set moveMode and call
     * graffitiView.setTouchMove themselves before calling this.
     */
    private void setMoveMode(boolean move) {
        if (move) {
            ((ImageView)findViewById(R.id.edit_move)).setColorFilter(ContextCompat.getColor(this, R.color.pink));
            ((TextView)findViewById(R.id.e_txt_move)).setTextColor(ContextCompat.getColor(this, R.color.pink));
            switchBottomPanel(R.id.edit_bottom_move);
            if (graffitiView != null) { graffitiView.setFlagGuide(false); }
        } else {
            ((ImageView)findViewById(R.id.edit_move)).clearColorFilter();
            ((TextView)findViewById(R.id.e_txt_move)).setTextColor(ContextCompat.getColor(this, R.color.white));
            setEditTypeIcon(menuOpen);
            switchBottomPanel(R.id.edit_bottom_main_edit);
            if (graffitiView != null) { graffitiView.setFlagGuide(true); }
        }
    }
    /**
     * Returns true only when the adjust panel was open and has now been closed.
     */
    private boolean closeAdjustMenu() {
        boolean ret = false;
        if (adjustMenuOpen) {
            adjustMenuOpen = false;
            setIconActive(R.id.img_adjust, true);
            setAdjustMenu(adjustMenuOpen);
            ret = true;
        }
        return ret;
    }
    private void switchBottomPanel(int viewId) {
        if (currentBottomPanel != viewId) {
            setPanelVisible(currentBottomPanel, View.GONE);
            setPanelVisible(viewId, View.VISIBLE);
            currentBottomPanel = viewId;
        }
    }
    /**
     * The main size slider is disabled while the adjust panel is open. graffitiView must be
     * non-null when this runs.
     */
    private void setAdjustMenu(boolean onOff) {
        if (onOff) {
            setPanelVisible(R.id.sub_menu_adjust, View.VISIBLE);
            ((ImageView)findViewById(R.id.img_adjust)).setColorFilter(ContextCompat.getColor(this, R.color.pink));
            ((TextView)findViewById(R.id.e_txt_adjust)).setTextColor(ContextCompat.getColor(this, R.color.pink));
        } else {
            setPanelVisible(R.id.sub_menu_adjust, View.GONE);
            ((ImageView)findViewById(R.id.img_adjust)).clearColorFilter();
            ((TextView)findViewById(R.id.e_txt_adjust)).setTextColor(ContextCompat.getColor(this, R.color.white));
        }
        seekBar.setEnabled(!onOff);
        graffitiView.setAdjustMenu(onOff);
    }
    /**
     * Counts a slider as changed when its progress is off the midpoint; with a max of 100, 50
     * counts as unchanged and 51 as changed. All five sliders are checked with no early exit, and
     * the result also sets whether the comparison button shows.
     */
    private boolean hasAdjustChanges() {
        boolean ret = false;
        int[] seekBarIds = { R.id.seekbar_bright, R.id.seekbar_contrast, R.id.seekbar_saturation, R.id.seekbar_warmth, R.id.seekbar_hue };
        for (int id : seekBarIds) {
            if (((SeekBar)findViewById(id)).getProgress() != ((SeekBar)findViewById(id)).getMax() / 2) { ret = true; }
        }
        setComparisonVisible(ret);
        return ret;
    }
    private void confirmClearAll() { if( graffitiView != null ) showConfirmDialog(dialogClearAll); }
    /**
     * The dialog uses the device default dialog theme on Ice Cream Sandwich and later. Each
     * negative button has a null listener, so it only dismisses the dialog.
     */
    private void showConfirmDialog(int id) {
        AlertDialog.Builder ad;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ad = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog));
        } else {
            ad = new AlertDialog.Builder(this);
        }
        DialogInterface.OnClickListener lis = null;
        switch( id ) {
            case dialogFinish:
                ad.setMessage( getString(R.string.really_tfinish) );
                ad.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { openTopActivity(); }
                });
                ad.setNegativeButton( getString(R.string.no), lis );
                break;
            case dialogClearAll:
                ad.setMessage( getString(R.string.really_clearall) );
                ad.setPositiveButton( getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing dims both history icons, empties graffitiView, and puts the
                        // five adjust sliders back to their midpoints, which also updates whether
                        // the comparison button shows.
                        setIconActive(R.id.img_back, false);
                        setIconActive(R.id.img_forward, false);
                        graffitiView.clearAll();
                        resetSeekBar(R.id.seekbar_bright);
                        resetSeekBar(R.id.seekbar_contrast);
                        resetSeekBar(R.id.seekbar_saturation);
                        resetSeekBar(R.id.seekbar_warmth);
                        resetSeekBar(R.id.seekbar_hue);
                    }
                } );
                ad.setNegativeButton( getString(R.string.no), lis );
                break;
            case dialogSaveBack:
                ad.setMessage( getString(R.string.save_type_back_message) );
                ad.setPositiveButton( getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { resetSaveState(); }
                } );
                ad.setNegativeButton( getString(R.string.no), lis );
                break;
        }
        ad.create();
        ad.show();
    }
    private void setComparisonVisible(boolean visible) {
        if (visible) {
            findViewById(R.id.adjust_comparison).setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the button's space in the layout, so nearby views do not move when
            // it appears.
            findViewById(R.id.adjust_comparison).setVisibility(View.INVISIBLE);
        }
    }
    /**
     * mode becomes modeSaved before prepareSave, so further taps go to the save branch of onClick
     * until endSave returns mode to modeEdit.
     */
    private void finishSaveSelect() {
        findViewById(R.id.edit_select_save).setVisibility(View.GONE);
        seekBar.setEnabled(true);
        if (graffitiView != null) { graffitiView.setFlagGuide(false); }
        mode = modeSaved;
        prepareSave();
    }

    /**
     * An ad mode of -10 loads nothing, 10 sends a plain request, and any other value adds the
     * AdMob npa=1 extra, which asks for non-personalised ads.
     */
    private void loadBannerAd(int adId) {
        bannerAdView = (com.google.android.gms.ads.AdView)findViewById(adId);
        int adMode = AdConfig.getAdMode(getApplicationContext());
        if( adMode != -10 ) {
            AdRequest adRequest;
            if (adMode == 10) {
                adRequest = new AdRequest.Builder().build();
            } else {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
            }
            bannerAdView.loadAd(adRequest);
        }
    }

    /**
     * Sends the saved image URI and the rating flag to ASave. Its result comes back as
     * requestSaveResult in onActivityResult.
     */
    void startSaveActivity(boolean showAskRatings) {
        Intent intent = new Intent(this, ASave.class);
        intent.putExtra("SEND_IMAGE_URI", savedImageUri);
        intent.putExtra("SEND_AKE_RATING", showAskRatings);
        startActivityForResult(intent, requestSaveResult);
        overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
    }
    /**
     * Returns to edit mode, clears the save-time mark on the view and shows the guide again. Every
     * save failure ends here, and so does a save that finishes while the activity is paused.
     */
    private void endSave() {
        mode = modeEdit;

        if (graffitiView != null) {
            graffitiView.setSaveTime(false);
            graffitiView.setFlagGuide(true);
        }
    }
    /**
     * Backs out of the save type choice. The guide was not hidden on this path, since only
     * finishSaveSelect hides it, so it is not restored here.
     */
    private void resetSaveState() {
        mode = modeEdit;
        findViewById(R.id.edit_select_save).setVisibility(View.GONE);
        seekBar.setEnabled(true);
        graffitiView.setSaveTime(false);
    }
    /**
     * Drops the full effect preview and returns to the normal edit panels.
     */
    private void cancelFullEdit() {
        this.fullEditMode = false;
        graffitiView.cancelFullEffect();
        restoreEditPanels();
    }
    private void restoreEditPanels() {
        switchTopPanel(R.id.edit_top_main_edit);
        // Shows the move panel if moveMode is set, and the main edit panel otherwise.
        switchBottomPanel(moveMode ? R.id.edit_bottom_move : R.id.edit_bottom_main_edit);
        graffitiView.setFlagGuide(true);
    }
    private void saveImage() {
        // The image is compressed to JPEG at quality 100 in memory first, then written to the path
        // from createOutputPath and handed to the media scanner.
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        editBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteStream);
        String path = createOutputPath();
        setOutputUri(Uri.parse(path));
        boolean saved = false;
        boolean fileError = false;
        try {
            FileOutputStream fileStream = new FileOutputStream(path);
            try {
                fileStream.write(byteStream.toByteArray());
            } finally {
                fileStream.close();
            }
            scanMediaFile(path);
            saved = true;
        } catch (FileNotFoundException e) {
            fileError = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            savedImageUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", new File(path)).toString();
        } else {
            savedImageUri = "file://" + Uri.parse(path);
        }
        // savedImageUri is built even when the write failed, but it is used only on this success
        // branch.
        if (saved) {
            // If the activity was paused during the save, ASave is not started and the screen just
            // goes back to editing.
            if (isResumed) {
                // ask for a rating on every fourth save
                if (askRatings && savedCount != 0 && savedCount % 4 == 3) {
                    // savedCount values 3, 7 and 11 take this branch, and 0 never does. savedCount
                    // is not changed here; it is read again from preferences when ASave returns.
                    startSaveActivity(true);
                    Toaster.show(getApplicationContext(), getString(R.string.saved));
                } else {
                    startSaveActivity(false);
                    Toaster.show(getApplicationContext(), getString(R.string.saved));
                }
            } else {
                endSave();
            }
        } else {
            if (fileError) {
                Toaster.show(getApplicationContext(), getString(R.string.save_error_file));
            } else {
                Toaster.show(getApplicationContext(), getString(R.string.save_error));
            }
            endSave();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case requestPickImage:
            case requestPickContent: {
                if (resultCode == RESULT_OK && data != null) {
                    Uri resultUri;
                    // When the picker returns no data URI, the pictureUri string stored in this
                    // activity's private preferences is used in its place.
                    if (data.getData() != null) {
                        resultUri = data.getData();
                    } else {
                        resultUri = Uri.parse(getPreferences(Context.MODE_PRIVATE).getString("pictureUri", ""));
                    }
                    if (resultUri == null) {
                        showLoadErrorDialog();
                    } else {
                        loadImage(resultUri);
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    // A cancelled pick returns to ATop only when no image is loaded, since then
                    // there is nothing to edit; otherwise the current image stays.
                    if (graffitiView == null) openTopActivity();
                }
            }
            break;
            case requestSaveResult: {
                if (resultCode == RESULT_OK) {
                    openTopActivity();
                } else {
                    // Any result other than RESULT_OK reloads the save count and the rating flag
                    // from preferences, so the next save's rating check uses the stored values,
                    // and then returns to editing.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    try {
                        savedCount = prefs.getInt(getString(R.string.set_saved_count), 0);
                        askRatings = prefs.getBoolean(getString(R.string.set_ask_ratings), true);
                    } catch (Exception e) {
                    }
                    endSave();
                }
            }
            break;
            default:
        }
    }
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (mode != modeSaveSelect && mode != modeSaved) {
            if (id == R.id.img_effect_p_blur || id == R.id.img_effect_p_mosa
                    || id == R.id.img_effect_p_mosa2 || id == R.id.img_effect_p_mosa_tra || id == R.id.img_effect_p_mosa_hon
                    || !this.effectMenuOpen) {
                switch (id) {
                    case R.id.edit_type:
                        // Ignored while the adjust panel is open. In move mode the first tap only
                        // leaves move mode. Otherwise it toggles the edit type menu: 39 is passed
                        // while it is open and the point effect while it is closed.
                        if( graffitiView == null || adjustMenuOpen ) return;
                        if( moveMode ) {
                            moveMode = false;
                            graffitiView.setTouchMove(moveMode);
                            setMoveMode(moveMode);
                            return;
                        }
                        menuOpen = !menuOpen;
                        graffitiView.setEditMode(menuOpen, (menuOpen ? 39 : pointEffectType));
                        setEditTypeIcon(menuOpen);
                        if (menuOpen) { setLevelIcon(R.id.img_blursize, 0); }
                        else { setLevelIcon(R.id.img_blursize, blurSize); }
                        break;
                    case R.id.edit_move:
                    case R.id.e_txt_move:
                        // Closes the adjust panel before toggling move mode, so the two panels are
                        // never both open.
                        if( graffitiView != null ) {
                            closeAdjustMenu();
                            moveMode = !moveMode;
                            graffitiView.setTouchMove( moveMode );
                            setMoveMode(moveMode );
                        }
                        break;
                    case R.id.img_fulledit:
                    case R.id.e_txt_fulledit:
                        // Leaves move mode and closes the adjust panel, then swaps in the full
                        // edit panels and hides the guide. startFullEdit runs before the first
                        // preview at the current level and effect.
                        if( graffitiView != null ){
                            if( moveMode ) {
                                moveMode = false;
                                graffitiView.setTouchMove(moveMode );
                                setMoveMode(moveMode );
                            }
                            closeAdjustMenu();
                            fullEditMode = true;
                            switchTopPanel(R.id.edit_top_full_edit);
                            switchBottomPanel(R.id.edit_bottom_full_edit);
                            graffitiView.setFlagGuide(false);
                            graffitiView.startFullEdit();
                            graffitiView.previewFullEffect(this.fullLevel, fullEffectType);
                        }
                        break;
                    case R.id.edit_full_level:
                        // A tap on the level icon steps up by one, the same as the plus button.
                        if( graffitiView != null ) { adjustFullLevel(1); }
                        break;
                    case R.id.img_adjust:
                    case R.id.e_txt_adjust:
                        if( graffitiView != null ) {
                            if( moveMode ) {
                                moveMode = false;
                                graffitiView.setTouchMove(false);
                                setMoveMode(false);
                            }
                            // setIconActive sets the tint first, and setAdjustMenu then replaces
                            // it with pink while the panel is open or clears it when closed, so
                            // that second call sets the final colour.
                            adjustMenuOpen = !adjustMenuOpen;
                            setIconActive(R.id.img_adjust, !adjustMenuOpen);
                            setAdjustMenu(adjustMenuOpen);
                        }
                        break;
                    case R.id.img_offset:
                    case R.id.e_txt_offset:
                        // Leaves move mode and closes the adjust panel, then shows the offset
                        // panel over the current top panel.
                        if( moveMode ) {
                            moveMode = false;
                            graffitiView.setTouchMove(moveMode);
                            setMoveMode(moveMode);
                        }
                        closeAdjustMenu();
                        setOffsetMenu(true);
                        break;
                    case R.id.img_clear:
                    case R.id.e_txt_clear:
                        if (graffitiView != null) {
                            closeAdjustMenu();
                            confirmClearAll();
                        }
                        break;
                    case R.id.img_save:
                    case R.id.e_txt_save:
                        if (graffitiView != null) {
                            // Marks the save as in progress before asking whether a type choice is
                            // needed. resetSaveState and endSave clear the mark.
                            graffitiView.setSaveTime(true);
                            closeAdjustMenu();

                            // When the view asks for a save type choice, the choice panel is
                            // shown, the main slider is disabled and later taps go to the save
                            // branch; otherwise the save goes ahead at once.
                            if (graffitiView.needsSaveTypeSelect()) {
                                mode = modeSaveSelect;
                                findViewById(R.id.edit_select_save).setVisibility(View.VISIBLE);
                                seekBar.setEnabled(false);
                            } else {
                                finishSaveSelect();
                            }
                        }
                        break;
                    case R.id.img_back:
                        // Undo runs only while getbackSize is below getListSize, so with 5 entries
                        // and a back size of 5 nothing happens. The task gets 0 for undo and 1 for
                        // redo.
                        if (graffitiView != null && !adjustMenuOpen && graffitiView.getbackSize() < graffitiView.getListSize()) {
                            new UndoRedoTask(this).execute(new Integer[]{0});
                        }
                        break;
                    case R.id.img_menu:
                        if (graffitiView != null && !adjustMenuOpen) {
                            // Sets effectMenuOpen, so the next tap outside the point effect
                            // buttons closes the chooser.
                            effectMenuOpen = true;
                            switchBottomPanel(R.id.edit_bottom_menu_pointeffect_type);
                        }
                        break;
                    case R.id.img_forward:
                        // Redo runs only when getbackSize is above 0.
                        if (graffitiView != null && !adjustMenuOpen && graffitiView.getbackSize() > 0) {
                            new UndoRedoTask(this).execute(new Integer[]{1});
                        }
                        break;
                    case R.id.img_effect_p_blur:
                        // The point effect buttons pass codes 32, 33, 34, 36 and 37, which
                        // getEffectViewId maps back to the same tabs.
                        if (graffitiView != null) setPointEffect(32);
                        break;
                    case R.id.img_effect_p_mosa:
                        if (graffitiView != null) setPointEffect(33);
                        break;
                    case R.id.img_effect_p_mosa_tra:
                        if (graffitiView != null) setPointEffect(34);
                        break;
                    case R.id.img_effect_p_mosa2:
                        if (graffitiView != null) setPointEffect(36);
                        break;
                    case R.id.img_effect_p_mosa_hon:
                        if (graffitiView != null) setPointEffect(37);
                        break;
                    case R.id.img_effect_f_blur:
                    case R.id.txt_effect_f_blur:
                        // The full effect buttons and their labels pass codes 42, 43, 44, 46 and
                        // 47 to the preview.
                        if (graffitiView != null) setFullEffect(42);
                        break;
                    case R.id.img_effect_f_mosa:
                    case R.id.txt_effect_f_mosa:
                        if (graffitiView != null) setFullEffect(43);
                        break;
                    case R.id.img_effect_f_mosa_tra:
                    case R.id.txt_effect_f_mosa_tra:
                        if (graffitiView != null) setFullEffect(44);
                        break;
                    case R.id.img_effect_f_mosa2:
                    case R.id.txt_effect_f_mosa2:
                        if (graffitiView != null) setFullEffect(46);
                        break;
                    case R.id.img_effect_f_mosa_hon:
                    case R.id.txt_effect_f_mosa_hon:
                        if (graffitiView != null) setFullEffect(47);
                        break;
                    case R.id.img_full_fix:
                        if( graffitiView != null ){
                            // Returns to the normal panels, applies the previewed effect at the
                            // chosen level, enables the back icon and dims the forward icon.
                            this.fullEditMode = false;
                            restoreEditPanels();
                            graffitiView.applyFullEffect(fullEffectType, this.fullLevel);
                            setIconActive(R.id.img_back, true);
                            setIconActive(R.id.img_forward, false);
                        }
                        break;
                    case R.id.img_full_cancel:
                        if( graffitiView != null ) cancelFullEdit();
                        break;
                    case R.id.img_full_plus:
                        if( graffitiView != null ) { adjustFullLevel(1); }
                        break;
                    case R.id.img_full_minus:
                        if( graffitiView != null ) { adjustFullLevel(-1); }
                        break;
                    case R.id.move_btn_zoom_in:
                        if( graffitiView != null ) graffitiView.setMoveZoom(1.2f);
                        break;
                    case R.id.move_btn_zoom_out:
                        if( graffitiView != null ) graffitiView.setMoveZoom( 0.8f );
                        break;
                    case R.id.move_btn_angle:
                        if( graffitiView != null ) graffitiView.rotateImage();
                        break;
                    case R.id.move_btn_center_up:
                        if( graffitiView != null ) graffitiView.centerImage();
                        break;
                    case R.id.move_btn_close:
                        if( graffitiView != null ) {
                            moveMode = false;
                            graffitiView.setTouchMove(moveMode);
                            setMoveMode(moveMode);
                        }
                        break;
                    case R.id.img_blursize:
                        if( graffitiView != null && adjustMenuOpen==false) {
                            String f = getPackageName().substring(6,15);
                            String getSv = f;
                            if( f.equals(getSv)==false) {
                                graffitiView = null;
                                break;
                            }
                            // When neither the edit type menu nor move mode is open, the blur size
                            // cycles between 1 and 5 in the direction blurDecreasing sets; going
                            // up, 5 wraps to 1, and going down, 1 wraps to 5.
                            if( !menuOpen && !moveMode ) {
                                if( blurDecreasing ) {
                                    blurSize--;
                                    if( blurSize < 1 ) blurSize = 5;
                                }
                                else {
                                    blurSize++;
                                    if( blurSize > 5 ) blurSize = 1;
                                }
                                graffitiView.setBlurSize(blurSize);
                                setLevelIcon(R.id.img_blursize, blurSize);
                                break;
                            }
                            // When a mode is open, the tap leaves move mode and closes the edit
                            // type menu instead, going back to drawing with pointEffectType and
                            // the current blur icon.
                            if( moveMode ) {
                                moveMode = false;
                                graffitiView.setTouchMove(moveMode);
                                setMoveMode(moveMode);
                            }
                            menuOpen = false;
                            graffitiView.setEditMode(menuOpen, (menuOpen ? 39 : pointEffectType));
                            setEditTypeIcon(menuOpen);
                            if( menuOpen ) setLevelIcon(R.id.img_blursize, 0);
                            else setLevelIcon(R.id.img_blursize, blurSize);
                        }
                        break;
                    case R.id.img_cancel_bright:
                        // Each cancel button puts its slider back to the midpoint.
                        resetSeekBar(R.id.seekbar_bright);
                        break;
                    case R.id.img_cancel_saturation:
                        resetSeekBar(R.id.seekbar_saturation);
                        break;
                    case R.id.img_cancel_contrast:
                        resetSeekBar(R.id.seekbar_contrast);
                        break;
                    case R.id.img_cancel_hue:
                        resetSeekBar(R.id.seekbar_hue);
                        break;
                    case R.id.img_cancel_warmth:
                        resetSeekBar(R.id.seekbar_warmth);
                        break;
                    case R.id.adjust_gone:
                        closeAdjustMenu();
                        break;
                    case R.id.offset_img_00:
                        setOffsetType( 0 );
                        break;
                    case R.id.offset_img_01:
                        setOffsetType( 1 );
                        break;
                    case R.id.offset_img_02:
                        setOffsetType( 2 );
                        break;
                }
            } else {
                // Any tap while the effect chooser is open, other than a point effect button,
                // restores the main panels and the guide and closes the chooser.
                switchTopPanel(R.id.edit_top_main_edit);
                switchBottomPanel(R.id.edit_bottom_main_edit);
                if (graffitiView != null) { graffitiView.setFlagGuide(true); }
                this.effectMenuOpen = false;
            }
        } else {
            switch (id) {
                case R.id.save_type01:
                case R.id.t_save_type01:
                case R.id.t_save_type01_d:
                    finishSaveSelect();
                    break;
                case R.id.save_type02:
                case R.id.t_save_type02:
                case R.id.t_save_type02_d:
                    // The second save type first tells the view to use its alternate save, then
                    // continues the same way as the first type.
                    graffitiView.useAlternateSave();
                    finishSaveSelect();
                    break;
                case R.id.save_type_back:
                case R.id.t_save_type_back:
                    // Asks whether to go back, as the back key does while the type choice shows.
                    showConfirmDialog(dialogSaveBack);
                    break;
            }
        }
    }
    /**
     * With an existing view, the new image is loaded into it and the adjust state and history
     * icons are reset. Without one, a view is built on this thread, added, and the container is
     * resized to it. Any exception shows the load error and opens the picker again.
     */
    private void loadImage(Uri uri) {
        if( uri != null ) {
            try {
                if( graffitiView != null ) {
                    graffitiView.loadImage(uri);
                    resetAdjustState();
                    setIconActive(R.id.img_back, false);
                    setIconActive(R.id.img_forward, false);
                }
                else {
                    graffitiView = new GraffitiView(this, uri);
                    graffitiView.setBlurSize(blurSize);
                    editLayout.addView(graffitiView);
                    setViewSize((int)graffitiView.getViewW(), (int)graffitiView.getViewH());
                    graffitiView.invalidate();
                }
            } catch(Exception e) {
                e.printStackTrace();
                Toaster.show(getApplicationContext(), getString(R.string.error_load_img_for_select));
                pickImage();
            }
        }
    }
    private void resetAdjustState() {
        // Setting the main slider to 25 goes through its listener, so the path size becomes 50.
        if( seekBar != null ) seekBar.setProgress(25);
        if( adjustMenuOpen ) {
            adjustMenuOpen = false;
            setIconActive( R.id.img_adjust, !adjustMenuOpen );
        }
        if( moveMode ) {
            moveMode = false;
            setMoveMode(moveMode);
        }
    }
    /**
     * Releases the view and sets the field to null, so the next loadImage builds a new view; then
     * the picker opens again.
     */
    private void loadFailed() {
        if( graffitiView != null ) graffitiView.release();
        graffitiView = null;
        Toaster.show(getApplicationContext(), getString(R.string.error_load_img_for_select));
        pickImage();
    }
    /**
     * Before KitKat it uses ACTION_PICK and from KitKat on ACTION_GET_CONTENT; both results are
     * handled the same way.
     */
    private void pickImage() {
        fromCropped = false;
        System.gc();
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, requestPickImage);
        }
        else {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, requestPickContent);
        }
    }
    /**
     * Yes opens the picker, Cancel returns to ATop, and dismissing the dialog any other way also
     * opens the picker.
     */
    private void showLoadErrorDialog() {
        AlertDialog.Builder ad;
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
            ad = new AlertDialog.Builder( new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog) );
        }
        else ad = new AlertDialog.Builder(this);
        ad.setMessage( getString(R.string.error_load_img_for_select) );
        ad.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {pickImage();}
        });
        ad.setNegativeButton( getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {openTopActivity();}
        });
        ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {pickImage();}
        });
        ad.create();
        ad.show();
    }
    /**
     * Finishes this activity after starting ATop, so the editor does not stay in the back stack.
     */
    private void openTopActivity() {
        Intent intent = new Intent(this, ATop.class);
        intent.putExtra("CALL_TOP", true);
        startActivity(intent);
        this.finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fullscreen flag is set before super.onCreate and setContentView, so the window is
        // already fullscreen when the content is laid out.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aedit);
        u.a().a(this, "YOUR_FACEBOOK_PLACEMENT_ID");
        // Adds a banner from the Facebook Audience Network library to the fb_banner container and
        // loads it, then loads the AdMob banner.
        fbAdView = new AdView(AEdit.this, "YOUR_FACEBOOK_BANNER_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
        LinearLayout containerFb = (LinearLayout)findViewById(R.id.fb_banner);
        containerFb.addView(fbAdView);
        fbAdView.loadAd();
        loadBannerAd(R.id.banner_ad);
        imageUri = null;
        try { fromCropped = getIntent().getBooleanExtra("From_ACropActivity_Cropped", false); } catch( Exception ignored ) { }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // If no URI is stored, the default is the setvalue_no_uri string, which the check further
        // down treats as meaning there is no image.
        try { imageUri = Uri.parse(prefs.getString(getString(R.string.set_img_uri),
                    getString(R.string.setvalue_no_uri))); } catch( Exception ignored ) { }
        try {
            blurSize = prefs.getInt(getString(R.string.set_blur_level), 3);
            savedCount = prefs.getInt(getString(R.string.set_saved_count), 0);
            askRatings = prefs.getBoolean(getString(R.string.set_ask_ratings), true);
            blurDecreasing = prefs.getBoolean(getString(R.string.set_blur_dec_order), false);
        } catch( Exception e ) {
        }
        // Outside the Japan locale, rating prompts are turned off and that choice is saved, so
        // later reads also return false.
        if( askRatings == true ) {
            if( Locale.getDefault().equals(Locale.JAPAN) ==false ) {
                askRatings = false;
                try {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(getString(R.string.set_ask_ratings), askRatings);
                    editor.apply();
                } catch( Exception e ) {
                }
            }
        }
        // The views are bound first, then the starting panels are recorded, then the rows are
        // sized; loadImageAsync needs editLayout from bindViews.
        bindViews();
        currentTopPanel = R.id.edit_top_main_edit;
        currentBottomPanel = R.id.edit_bottom_main_edit;
        sizeViews();
        // Starts a background load when a real URI is stored; otherwise it shows the load error
        // and opens the picker.
        if( imageUri != null && imageUri.toString().equals( getString(R.string.setvalue_no_uri)) == false ) {
            loadImageAsync(imageUri);
        } else {
            if( graffitiView == null ) {
                System.gc();
                Toaster.show(getApplicationContext(), getString(R.string.error_load_img_for_select));
                pickImage();
            }
        }
    }

    /**
     * Static so that the task holds the activity only through a WeakReference; each step gives up
     * once the activity is gone or finishing. The GraffitiView is built on the background thread
     * and added on the UI thread. The raw AsyncTask passes Object arrays, and the casts work
     * because execute receives a Uri[].
     */
    static public class LoadImageTask extends AsyncTask {
        ProgressDialog progressDialog;
        private WeakReference<AEdit> editRef;

        LoadImageTask( AEdit edit ) {
            editRef = new WeakReference<AEdit>( edit );
        }
        /**
         * Stores the new view in the activity field from the background thread. It returns null in
         * every case, so onImageDecoded ignores its argument.
         */
        protected Long decodeImage(Uri... uris) {
            final AEdit edit = editRef.get();
            if( edit == null || edit.isFinishing() ) return null;
            edit.graffitiView = new GraffitiView( edit, uris[0] );
            return null;
        }
        protected void onDecodeProgress(Integer... progress) {}
        @Override
        @SuppressLint("InlinedApi")
        protected void onPreExecute() {
            final AEdit edit = editRef.get();
            if( edit == null || edit.isFinishing() ) return;
            try {
                progressDialog = new ProgressDialog(edit, ProgressDialog.THEME_HOLO_LIGHT);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(edit.getString(R.string.loading));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                if( progressDialog.isShowing() == false ) progressDialog.show();
            }
            catch( Exception e ) {
            }
            edit.loading = true;
        }
        /**
         * If handleLoadEnded ran during the load, hasSourceImage is false and loadFailed opens the
         * picker. Otherwise the view is configured, added and sized. Either way the spinner is
         * dismissed and loading is cleared afterwards.
         */
        protected void onImageDecoded(Long result) {
            AEdit edit = editRef.get();
            if( edit == null || edit.isFinishing() ) return;
            if( edit.hasSourceImage == false ) {
                edit.loadFailed();
            } else if( edit.graffitiView != null ) {
                edit.graffitiView.setBlurSize(edit.blurSize);
                edit.editLayout.addView(edit.graffitiView);
                edit.setViewSize((int) edit.graffitiView.getViewW(), (int) edit.graffitiView.getViewH());
                edit.graffitiView.invalidate();
            }
            if( progressDialog != null && progressDialog.isShowing() ) progressDialog.dismiss();
            edit.loading = false;
        }
        @Override
        protected void onProgressUpdate(Object[] values) { onDecodeProgress((Integer[]) values ); }
        @Override
        protected Object doInBackground(Object[] params) { return decodeImage((Uri[]) params); }
        @Override
        protected void onPostExecute(Object result) { onImageDecoded((Long)result ); }
    }

    /**
     * Clears hasSourceImage. When no load is running, it shows an error and returns to ATop at
     * once; during a load, onImageDecoded sees the cleared flag and calls loadFailed.
     */
    public void handleLoadEnded() {
        hasSourceImage = false;
        if( !loading ) {
            Toaster.show(getApplicationContext(), getString(R.string.error_load_img_for_top));
            openTopActivity();
        }
    }
    @Override
    protected void onDestroy() {
        recycleBitmap(editBitmap);
        editBitmap = null;
        if( graffitiView != null ) {
            graffitiView.release();
        }
        System.gc();
        try {
            View v = findViewById(R.id.activity_aedit);
            cleanupView( v );
        } catch( Exception e ) {
        }
        System.gc();
        try {
            Resources resources = getResources();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(resources.getString(R.string.set_blur_level), blurSize);
            editor.apply();
        } catch( Exception e ) {
        }
        super.onDestroy();
    }
    @Override
    protected void onPause() {
        // saveImage reads this flag and starts ASave only while the activity is in the foreground.
        isResumed = false;
        super.onPause();
    }
    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        if( keyCode == KeyEvent.KEYCODE_BACK ) {
            ret = true;
            if( effectMenuOpen ) leaveEffectMenu();
            else if(fullEditMode){ cancelFullEdit();}
            else if(moveMode ) {
                moveMode = !moveMode;
                graffitiView.setTouchMove(moveMode);
                setMoveMode(moveMode);
            }
            else if(offsetMenuOpen){ setOffsetMenu(false);}
            else if( adjustMenuOpen ) closeAdjustMenu();
            else if( mode == modeEdit ) {
                if( graffitiView == null ) {
                    openTopActivity();
                }
                else showConfirmDialog( dialogFinish );
            }
            else if( mode == modeSaveSelect ) showConfirmDialog( dialogSaveBack );
            else if( mode == modeSaved ) {
                mode = modeEdit;
                endSave();
            }
        }
        return ret;
    }
    private void refreshAds() {
        loadAdRequest();
    }
    /**
     * AdClosedListener calls this when an ad closes. An ad mode of -10 returns straight away, as
     * in loadBannerAd.
     */
    final void loadAdRequest() {
        int adMode = AdConfig.getAdMode(getApplicationContext());
        if( adMode == -10 ) return;
        if( adMode == 10 ) {
            AdRequest adRequest = new AdRequest.Builder().build();
        }
        Bundle extras = new Bundle(); extras.putString("npa", "1" );
        AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
    }
    @Override
    public boolean onLongClick(View v) {
        boolean ret = true;
        switch (v.getId()) {
            case R.id.edit_type:
                Context context = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                        ? new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog) : this;

                String[] str = {getString(R.string.line_freehand), getString(R.string.line_straight)};
                // The dialog opens with the committed line type selected. Tapping an item changes
                // only the pending choice, and OK copies it to useStraightLine and to the view.
                int check; if (useStraightLine) check = 1; else check = 0;
                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                dialog.setTitle(getString(R.string.line_select_title))
                        .setSingleChoiceItems(str, check, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if( which == 0 ) {
                                    setStraightLine( false );
                                }
                                else {
                                    setStraightLine( true );
                                }
                            }
                        }).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        useStraightLine = straightLineSelected;
                        if( graffitiView != null ) graffitiView.setFlagStraightLine(useStraightLine);
                        updateEditTypeText(useStraightLine);
                    }
                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
                break;
            default: ret = false;
        }
        return ret;
    }
    /**
     * Sizes the button rows as fractions of the stored display width. With 1080, the five-button
     * rows get 216 each, the six-button row 180, and the offset slider 1080 - 3 * 180 = 540. The
     * bottom row splits what is left after the icon, slider and margin dimensions into quarters.
     */
    public void sizeViews() {
        Resources resources = getResources();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        displayWidth = prefs.getInt(resources.getString(R.string.set_disp_width), 200);
        ArrayList<Integer> viewIds = new ArrayList<Integer>();
        viewIds.add(R.id.move_btn_zoom_in);
        viewIds.add(R.id.move_btn_zoom_out);
        viewIds.add(R.id.move_btn_angle);
        viewIds.add(R.id.move_btn_center_up);
        viewIds.add(R.id.move_btn_close);
        viewIds.add(R.id.move_txt_zoom_in);
        viewIds.add(R.id.move_txt_zoom_out);
        viewIds.add(R.id.move_txt_angle);
        viewIds.add(R.id.move_txt_center_up);
        viewIds.add(R.id.move_txt_close);
        setViewsWidth(viewIds, (int)(displayWidth / 5.0f));
        viewIds.clear();
        viewIds.add(R.id.img_effect_p_blur);
        viewIds.add(R.id.img_effect_p_mosa);
        viewIds.add(R.id.img_effect_p_mosa2);
        viewIds.add(R.id.img_effect_p_mosa_tra);
        viewIds.add(R.id.img_effect_p_mosa_hon);
        viewIds.add(R.id.txt_effect_p_blur);
        viewIds.add(R.id.txt_effect_p_mosa);
        viewIds.add(R.id.txt_effect_p_mosa2);
        viewIds.add(R.id.txt_effect_p_mosa_tra);
        viewIds.add(R.id.txt_effect_p_mosa_hon);
        setViewsWidth(viewIds, (int)(displayWidth / 5.0f));
        viewIds.clear();
        viewIds.add(R.id.img_full_cancel);
        viewIds.add(R.id.img_full_plus);
        viewIds.add(R.id.edit_full_level);
        viewIds.add(R.id.img_full_minus);
        viewIds.add(R.id.img_full_fix);
        viewIds.add(R.id.e_txt_full_cancel);
        viewIds.add(R.id.e_txt_full_plus);
        viewIds.add(R.id.e_txt_full_fix);
        viewIds.add(R.id.e_txt_full_minus);
        viewIds.add(R.id.e_txt_full_fix);
        setViewsWidth(viewIds, (int)(displayWidth / 5.0f));
        viewIds.clear();
        viewIds.add(R.id.img_effect_f_blur);
        viewIds.add(R.id.img_effect_f_mosa);
        viewIds.add(R.id.img_effect_f_mosa2);
        viewIds.add(R.id.img_effect_f_mosa_tra);
        viewIds.add(R.id.img_effect_f_mosa_hon);
        viewIds.add(R.id.txt_effect_f_blur);
        viewIds.add(R.id.txt_effect_f_mosa);
        viewIds.add(R.id.txt_effect_f_mosa2);
        viewIds.add(R.id.txt_effect_f_mosa_tra);
        viewIds.add(R.id.txt_effect_f_mosa_hon);
        setViewsWidth(viewIds, (int)(displayWidth / 5.0f));
        viewIds.clear();
        viewIds.add(R.id.img_fulledit);
        viewIds.add(R.id.img_offset);
        viewIds.add(R.id.img_clear);
        viewIds.add(R.id.img_adjust);
        viewIds.add(R.id.edit_move);
        viewIds.add(R.id.img_save);
        viewIds.add(R.id.e_txt_fulledit);
        viewIds.add(R.id.e_txt_offset);
        viewIds.add(R.id.e_txt_clear);
        viewIds.add(R.id.e_txt_adjust);
        viewIds.add(R.id.e_txt_move);
        viewIds.add(R.id.e_txt_save);
        setViewsWidth(viewIds, (int) (displayWidth / 6.0f));

        // offset图标
        viewIds.clear();
        viewIds.add(R.id.offset_img_00);
        viewIds.add(R.id.offset_img_01);
        viewIds.add(R.id.offset_img_02);
        viewIds.add(R.id.e_txt_blursize);
        viewIds.add(R.id.e_txt_blursize);
        viewIds.add(R.id.e_txt_blursize);
        float svw = displayWidth / 6.0f;
        setViewsWidth(viewIds, (int) svw);
        SeekBar skbar = (SeekBar) findViewById(R.id.offset_seekbar);
        ViewGroup.LayoutParams vlp = skbar.getLayoutParams();
        vlp.width = (int) (displayWidth - svw * 3.0f);
        skbar.setLayoutParams(vlp);

        // 底部ICON
        viewIds.clear();
        viewIds.add(R.id.img_blursize);
        viewIds.add(R.id.img_back);
        viewIds.add(R.id.img_forward);
        viewIds.add(R.id.img_menu);
        viewIds.add(R.id.e_txt_blursize);
        viewIds.add(R.id.e_txt_back);
        viewIds.add(R.id.e_txt_forward);
        viewIds.add(R.id.e_txt_menu);
        // 宽度计算
        float iconSize = getResources().getDimension(R.dimen.blurbtn_size);
        float seekWidth = getResources().getDimension(R.dimen.seek_width);
        float iconEdges = getResources().getDimension(R.dimen.standard) * 10;
        float iconGaps = iconSize + seekWidth + iconEdges;
        // 設定
        setViewsWidth(viewIds, (int) ((displayWidth - iconGaps) / 4.0f));
    }
    /**
     * setProgress fires the slider's listener, so the midpoint sends a neutral value to the view;
     * with a max of 100, brightness gets 50 - 50 = 0. The comparison button's visibility is then
     * updated.
     */
    public void resetSeekBar(int id) {
        ((SeekBar)findViewById(id)).setProgress(((SeekBar)findViewById(id)).getMax() / 2);
        hasAdjustChanges();
    }
    public void setViewSize(int width, int height) {
        ViewGroup.LayoutParams vlp = editLayout.getLayoutParams();
        vlp.width = width;
        vlp.height = height;
        editLayout.setLayoutParams(vlp);
    }
    /**
     * Asks the media scanner to index the new JPEG so that gallery apps can find it; the MIME type
     * matches the format saveImage writes.
     */
    public void scanMediaFile(String path) {
        MediaScannerConnection.scanFile(this,
                new String[]{path}, new String[]{"image/jpeg"}, null);
    }
    public void setBackDimmed(boolean dimmed) {
        // true dims only the back icon. false enables the back icon and dims the forward icon.
        if (dimmed) {
            setIconActive(R.id.img_back, false);
        } else {
            setIconActive(R.id.img_back, true);
            setIconActive(R.id.img_forward, false);
        }
    }
    /**
     * While dragging, hides every other slider row and makes this row's background transparent.
     * Releasing restores both.
     */
    public void setSeekLayoutVisible(boolean dragging, int layoutId) {
        int[] ids = {R.id.layout_seek_bright, R.id.layout_seek_contrast, R.id.layout_seek_saturation, R.id.layout_seek_warmth, R.id.layout_seek_hue};
        for (int id : ids) {
            if (id != layoutId) {
                if (dragging) findViewById(id).setVisibility(View.INVISIBLE);
                else findViewById(id).setVisibility(View.VISIBLE);
            }
        }
        if (dragging) { findViewById(layoutId).setBackgroundColor(Color.TRANSPARENT); }
        else { findViewById(layoutId).setBackgroundColor(ContextCompat.getColor(this, R.color.adjust_bg)); }
    }
    public void leaveEffectMenu() {
        if( effectMenuOpen ) {
            switchBottomPanel(R.id.edit_bottom_main_edit);
            effectMenuOpen = false;
        }
    }
    /**
     * Shows the offset panel in place of the current top panel. currentTopPanel is left unchanged,
     * so closing shows that panel again. The view is told about the offset menu only when it
     * opens.
     */
    public void setOffsetMenu(boolean onOff) {
        offsetMenuOpen = onOff;
        if( onOff ) {
            if( graffitiView != null ) { graffitiView.setOffsetMenuTime(true); }
            setPanelVisible(R.id.edit_top_offset, View.VISIBLE);
            setPanelVisible(currentTopPanel, View.GONE);
        } else {
            setPanelVisible(R.id.edit_top_offset, View.GONE);
            setPanelVisible(currentTopPanel, View.VISIBLE);
        }
    }
    public String createOutputPath() {
        long time = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        SimpleDateFormat simpleDateFormat;
        // The Japan locale gets the pattern yyyyMMdd_HHmmss, and every other locale
        // MMMddyyyy_HHmmss with English month names. Two saves within the same second produce the
        // same path.
        if( Locale.getDefault().equals(Locale.JAPAN) ) {
            simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.JAPAN);
        }
        else {
            simpleDateFormat = new SimpleDateFormat("MMMddyyyy_HHmmss", Locale.US);
        }
        String extDir = Environment.getExternalStorageDirectory().getPath() + "/" + getString(R.string.app_name);
        String outputString = getString(R.string.app_name) + "_" + simpleDateFormat.format(calendar.getTime()) + ".jpg";
        String path = extDir + "/" + outputString;
        // Creates the app folder under external storage when it is missing.
        File dir = new File(extDir);
        if( dir.exists() == false ) {
            dir.mkdir();
        }
        return path;
    }

    /**
     * An inner class that uses the activity's graffitiView and icons. The parameter 0 means undo
     * and 1 means redo. The code from the view is kept in historyResult and read on the UI thread.
     * An empty history skips the dialog, the work and the icon updates.
     */
    public class UndoRedoTask extends AsyncTask {
        ProgressDialog dialog;
        int historyResult = 0;
        Context context;

        public UndoRedoTask(Context context) { this.context = context; }
        protected Long runHistoryStep(Integer... undoRedo ) {
            boolean noList = graffitiView.getListSize() == 0;
            if( noList ) return null;
            try {
                // An exception from undo or redo is swallowed, which leaves historyResult at its
                // previous value; the first value, 0, changes no icons.
                switch (undoRedo[0]) {
                    case 0:
                        historyResult = graffitiView.undo();
                        break;
                    case 1:
                        historyResult = graffitiView.redo();
                        break;
                }
            }
            catch (Exception ignored) {
            }
            return null;
        }
        protected void onHistoryProgress(Integer... progress) {}
        @Override
        protected void onPreExecute() {
            boolean noList = graffitiView.getListSize() == 0;
            if( noList ) return;
            dialog = new ProgressDialog( context, ProgressDialog.THEME_HOLO_LIGHT);
            dialog.setCancelable(false);
            dialog.setMessage(getString(R.string.wait));
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.show();
        }
        protected void onHistoryDone(Long result) {
            boolean noList = graffitiView.getListSize() == 0;
            if( noList ) return;
            // Codes from the view set the icons: 10 enables forward, 20 dims back, 21 enables
            // forward and dims back, 30 enables back, 40 dims forward and enables back, and any
            // other code leaves them as they are.
            switch( historyResult ) {
                case 10:
                    setIconActive( R.id.img_forward, true );
                    break;
                case 20:
                    setIconActive( R.id.img_back, false );
                    break;
                case 21:
                    setIconActive( R.id.img_forward, true );
                    setIconActive( R.id.img_back, false );
                    break;
                case 30:
                    setIconActive( R.id.img_back, true );
                    break;
                case 40:
                    setIconActive( R.id.img_forward, false );
                    setIconActive( R.id.img_back, true );
                    break;
            }
            // The spinner is dismissed and the view is redrawn with the history step applied.
            dialog.dismiss();
            graffitiView.invalidate();
        }
        @Override protected void onProgressUpdate(Object[] values) { onHistoryProgress((Integer[]) values ); }
        @Override protected Object doInBackground(Object[] params) { return runHistoryStep((Integer[]) params); }
        @Override protected void onPostExecute(Object result) { onHistoryDone((Long)result ); }
    }
}
