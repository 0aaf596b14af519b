package jp.co.lanrano.android.app.quick;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.blurry.thxhev.image.R;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Holds the image being edited and draws it fitted into the editing frame. A stroke paints the
 * chosen effect (or, as eraser, the original) onto the working copy through the stroke's path.
 * Effect codes: 32 blur, 33 mosaic, 34 triangle mosaic, 36 mosaic 2, 37 honeycomb; the full-image
 * effects are the same ten codes up.
 */
public class GraffitiView extends View {
    /** Longest side kept in memory. Larger images are downsampled while decoding. */
    private static final int maxSide = 1600;
    private final AEdit edit;
    private Bitmap original, working, strokeBase, fullPreview;
    /**
     * states.get(0) is the loaded image and each later entry the image after one step. The last
     * backSize entries are the undone ones.
     */
    private final ArrayList<Bitmap> states = new ArrayList<Bitmap>();
    private int backSize;
    private float viewW, viewH, downX, downY, lastX, lastY;
    private final Matrix fitMatrix = new Matrix(), drawMatrix = new Matrix();
    private final Paint drawPaint = new Paint(Paint.FILTER_BITMAP_FLAG), strokePaint = new Paint(), guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ColorMatrixColorFilter adjustFilter;
    private final Path path = new Path();
    private int pathSize = 50, blurSize = 3, pointType = 32, offsetType, offset;
    private int bright, contrast = 50, saturation = 50, warmth = 50, hue;
    private boolean eraser, straightLine, touchMove, adjustMenu, fullEdit, saveTime, flagGuide = true, offsetMenuTime, seeOriginal, alternateSave, touching;

    public GraffitiView(AEdit edit, Uri uri) {
        super(edit);
        this.edit = edit;
        // Hard edges, so that the eraser puts back exactly the pixels that a stroke changed.
        strokePaint.setAntiAlias(false);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        guidePaint.setStyle(Paint.Style.STROKE);
        guidePaint.setStrokeWidth(2);
        guidePaint.setColor(edit.getResources().getColor(R.color.pink));
        decode(uri);
    }
    /**
     * Replaces the image and starts over: history, framing and full edit are reset.
     */
    public void loadImage(Uri uri) {
        if (decode(uri)) {
            edit.setViewSize((int) viewW, (int) viewH);
            requestLayout();
            invalidate();
        }
    }
    /**
     * Returns false, after telling edit through handleLoadEnded, when the URI can't be opened or
     * decoded.
     */
    private boolean decode(Uri uri) {
        Bitmap bmp = null;
        try {
            ContentResolver resolver = edit.getContentResolver();
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            InputStream in = resolver.openInputStream(uri);
            BitmapFactory.decodeStream(in, null, opts);
            in.close();
            opts.inJustDecodeBounds = false;
            opts.inSampleSize = 1;
            while (Math.max(opts.outWidth, opts.outHeight) / opts.inSampleSize > maxSide) { opts.inSampleSize *= 2; }
            in = resolver.openInputStream(uri);
            bmp = BitmapFactory.decodeStream(in, null, opts);
            in.close();
        } catch (Exception e) {
            bmp = null;
        }
        if (bmp == null) {
            edit.handleLoadEnded();
            return false;
        }
        release();
        original = bmp.copy(Bitmap.Config.ARGB_8888, false);
        working = bmp.copy(Bitmap.Config.ARGB_8888, true);
        states.add(original);
        backSize = 0;
        fullEdit = false;
        fullPreview = null;
        // Fits into the screen's width and the height left between the top and bottom panels.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float frameH = dm.heightPixels - edit.findViewById(R.id.edit_top_main_edit).getLayoutParams().height
                - edit.findViewById(R.id.edit_bottom_main_edit).getLayoutParams().height;
        float scale = Math.min(dm.widthPixels / (float) bmp.getWidth(), frameH / bmp.getHeight());
        viewW = bmp.getWidth() * scale;
        viewH = bmp.getHeight() * scale;
        fitMatrix.setScale(scale, scale);
        drawMatrix.set(fitMatrix);
        return true;
    }
    public float getViewW() { return viewW; }
    public float getViewH() { return viewH; }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension((int) viewW, (int) viewH);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        if (working == null) return;
        drawPaint.setColorFilter(seeOriginal ? null : adjustFilter);
        canvas.drawBitmap(fullPreview != null ? fullPreview : working, drawMatrix, drawPaint);
        // While the offset panel is open the guide shows at the centre, moved by the offset.
        if (offsetMenuTime) {
            canvas.drawCircle(viewW / 2, viewH / 2 + offsetY(), pathSize / 2f, guidePaint);
        } else if (touching && flagGuide && canPaint()) {
            canvas.drawCircle(lastX, lastY + offsetY(), pathSize / 2f, guidePaint);
        }
    }
    private boolean canPaint() {
        return working != null && !touchMove && !adjustMenu && !fullEdit && !saveTime;
    }
    /**
     * Type 1 paints the offset above the finger and type 2 below it.
     */
    private float offsetY() {
        return offsetType == 1 ? -offset : (offsetType == 2 ? offset : 0);
    }
    /**
     * Maps a touch point, moved by the offset, to image pixels.
     */
    private float[] toImage(float x, float y) {
        Matrix inverse = new Matrix();
        drawMatrix.invert(inverse);
        float[] p = {x, y + offsetY()};
        inverse.mapPoints(p);
        return p;
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                edit.leaveEffectMenu();
                if (offsetMenuTime) {
                    offsetMenuTime = false;
                    edit.setOffsetMenu(false);
                }
                touching = true;
                if (canPaint()) {
                    float[] p = toImage(x, y);
                    downX = p[0];
                    downY = p[1];
                    strokeBase = working.copy(Bitmap.Config.ARGB_8888, false);
                    Bitmap source = eraser ? original : applyEffect(working, pointType, blurSize);
                    strokePaint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
                    strokePaint.setStrokeWidth(pathSize / drawMatrix.mapRadius(1f));
                    path.reset();
                    path.moveTo(downX, downY);
                    path.lineTo(downX, downY);
                    drawStroke();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMove) {
                    drawMatrix.postTranslate(x - lastX, y - lastY);
                } else if (strokeBase != null) {
                    float[] p = toImage(x, y);
                    if (straightLine) {
                        path.reset();
                        path.moveTo(downX, downY);
                    }
                    path.lineTo(p[0], p[1]);
                    drawStroke();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                if (strokeBase != null) {
                    strokeBase = null;
                    strokePaint.setShader(null);
                    addStep();
                }
                break;
        }
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }
    private void drawStroke() {
        Canvas canvas = new Canvas(working);
        canvas.drawBitmap(strokeBase, 0, 0, null);
        canvas.drawPath(path, strokePaint);
    }
    /**
     * Drops the undone steps before recording the working image as a new step.
     */
    private void addStep() {
        while (backSize > 0) {
            states.remove(states.size() - 1);
            backSize--;
        }
        states.add(working.copy(Bitmap.Config.ARGB_8888, false));
        edit.setBackDimmed(false);
    }
    public int getListSize() { return states.size() - 1; }
    public int getbackSize() { return backSize; }
    /**
     * Returns 10 when more can be undone and 21 when none can.
     */
    public int undo() {
        backSize++;
        int current = states.size() - 1 - backSize;
        working = states.get(current).copy(Bitmap.Config.ARGB_8888, true);
        return current > 0 ? 10 : 21;
    }
    /**
     * Returns 30 when more can be redone and 40 when none can.
     */
    public int redo() {
        backSize--;
        working = states.get(states.size() - 1 - backSize).copy(Bitmap.Config.ARGB_8888, true);
        return backSize > 0 ? 30 : 40;
    }
    public void clearAll() {
        working = original.copy(Bitmap.Config.ARGB_8888, true);
        states.clear();
        states.add(original);
        backSize = 0;
        invalidate();
    }
    /**
     * The effect applied to the whole image. Level 0 returns an unchanged copy; blur radius and
     * cell size grow with the level and the image's size.
     */
    static Bitmap applyEffect(Bitmap src, int effect, int level) {
        int w = src.getWidth(), h = src.getHeight();
        int[] px = new int[w * h];
        src.getPixels(px, 0, w, 0, 0, w, h);
        int cell = Math.max(2, level * Math.max(w, h) / 80);
        if (level > 0) {
            switch (effect % 10) {
                case 2: blur(px, w, h, cell / 2); break;
                case 3: mosaic(px, w, h, cell, false); break;
                case 4: mosaic(px, w, h, cell, true); break;
                case 6: mosaic(px, w, h, cell, false); blur(px, w, h, cell / 4); break;
                case 7: honeycomb(px, w, h, cell); break;
                default: break;
            }
        }
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(px, 0, w, 0, 0, w, h);
        return out;
    }
    /**
     * Two box passes in each direction, edges clamped.
     */
    private static void blur(int[] px, int w, int h, int r) {
        if (r < 1) return;
        int[] tmp = new int[px.length];
        for (int pass = 0; pass < 2; pass++) {
            boxPass(px, tmp, w, h, r, 1, w);
            boxPass(tmp, px, h, w, r, w, 1);
        }
    }
    /**
     * Averages each pixel with r neighbours on both sides along lines of n pixels, step apart,
     * whose starts lie lineStep apart.
     */
    private static void boxPass(int[] in, int[] out, int n, int lines, int r, int step, int lineStep) {
        int d = 2 * r + 1;
        int[] sum = new int[4];
        for (int l = 0; l < lines; l++) {
            int base = l * lineStep;
            sum[0] = sum[1] = sum[2] = sum[3] = 0;
            for (int i = -r; i <= r; i++) { addColor(sum, 0, in[base + Math.max(0, Math.min(n - 1, i)) * step], 1); }
            for (int i = 0; i < n; i++) {
                out[base + i * step] = average(sum, 0, d);
                addColor(sum, 0, in[base + Math.max(0, i - r) * step], -1);
                addColor(sum, 0, in[base + Math.min(n - 1, i + r + 1) * step], 1);
            }
        }
    }
    private static void addColor(int[] sum, int at, int c, int sign) {
        sum[at] += sign * (c >>> 24);
        sum[at + 1] += sign * ((c >> 16) & 255);
        sum[at + 2] += sign * ((c >> 8) & 255);
        sum[at + 3] += sign * (c & 255);
    }
    /**
     * The colour whose four channels are the sums from at on, each divided by n.
     */
    private static int average(int[] sum, int at, int n) {
        return (sum[at] / n << 24) | (sum[at + 1] / n << 16) | (sum[at + 2] / n << 8) | (sum[at + 3] / n);
    }
    /**
     * Square cells; with triangles each cell is cut along its diagonal into two cells.
     */
    private static void mosaic(int[] px, int w, int h, int cell, boolean triangles) {
        int cols = (w + cell - 1) / cell;
        int[] cellOf = new int[px.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int id = (y / cell) * cols + x / cell;
                cellOf[y * w + x] = triangles ? id * 2 + (x % cell > y % cell ? 1 : 0) : id;
            }
        }
        fillCells(px, cellOf, cols * ((h + cell - 1) / cell) * 2);
    }
    /**
     * Hexagonal cells: each pixel joins the nearest centre of a lattice whose rows lie about
     * cell * sqrt(3) / 2 apart, every other row shifted by half a cell.
     */
    private static void honeycomb(int[] px, int w, int h, int cell) {
        int dy = Math.max(1, cell * 13 / 15), cols = w / cell + 2;
        int[] cellOf = new int[px.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int best = 0;
                float bestDist = Float.MAX_VALUE;
                for (int r = y / dy; r <= y / dy + 1; r++) {
                    float shift = (r % 2) * cell / 2f;
                    int c = Math.max(0, Math.min(cols - 1, Math.round((x - shift) / cell)));
                    float ex = c * cell + shift - x, ey = r * dy - y;
                    if (ex * ex + ey * ey < bestDist) {
                        bestDist = ex * ex + ey * ey;
                        best = r * cols + c;
                    }
                }
                cellOf[y * w + x] = best;
            }
        }
        fillCells(px, cellOf, (h / dy + 2) * cols);
    }
    /**
     * Fills every pixel with the average colour of its cell.
     */
    private static void fillCells(int[] px, int[] cellOf, int cells) {
        int[] sum = new int[cells * 5];
        for (int i = 0; i < px.length; i++) {
            addColor(sum, cellOf[i] * 5, px[i], 1);
            sum[cellOf[i] * 5 + 4]++;
        }
        for (int i = 0; i < px.length; i++) {
            int at = cellOf[i] * 5;
            px[i] = average(sum, at, sum[at + 4]);
        }
    }
    public void setPointEdtTypeNo(int type) { pointType = type; }
    public void setBlurSize(int size) { blurSize = size; }
    public void setPathSize(int size) { pathSize = size; }
    public void setFlagStraightLine(boolean straight) { straightLine = straight; }
    /**
     * On, strokes put back the original's pixels. Off, code becomes the point effect.
     */
    public void setEditMode(boolean eraserOn, int code) {
        eraser = eraserOn;
        if (!eraserOn) pointType = code;
    }
    public void setOffsetType(int type) { offsetType = type; invalidate(); }
    public void setOffset(int px) { offset = px; invalidate(); }
    public void setOffsetMenuTime(boolean on) { offsetMenuTime = on; invalidate(); }
    public void setFlagGuide(boolean on) { flagGuide = on; invalidate(); }
    public void setTouchMove(boolean on) { touchMove = on; }
    public void setAdjustMenu(boolean on) { adjustMenu = on; }
    public void setSaveTime(boolean on) { saveTime = on; }
    public void startFullEdit() { fullEdit = true; }
    /**
     * Shows the working image with the whole-image effect. Level 0 shows it unchanged.
     */
    public void previewFullEffect(int level, int code) {
        fullPreview = applyEffect(working, code, level);
        invalidate();
    }
    public void resetFullEffect() {
        fullPreview = null;
        invalidate();
    }
    public void cancelFullEffect() {
        fullEdit = false;
        resetFullEffect();
    }
    /**
     * The effect becomes the working image as one history step, and full edit ends.
     */
    public void applyFullEffect(int code, int level) {
        working = applyEffect(working, code, level);
        addStep();
        cancelFullEffect();
    }
    public void setBrightPaint(int value) { bright = value; updateAdjust(); }
    public void setContrast(int value) { contrast = value; updateAdjust(); }
    public void setSaturation(int value) { saturation = value; updateAdjust(); }
    public void setWarmth(int value) { warmth = value; updateAdjust(); }
    public void setHue(int value) { hue = value; updateAdjust(); }
    public void setFlag_seeOriginal(boolean on) { seeOriginal = on; invalidate(); }
    /**
     * Builds one colour matrix from the five sliders: brightness -50..50, contrast, saturation and
     * warmth 0..100 (50 neutral), hue -180..180 degrees. All neutral leaves no filter at all.
     */
    private void updateAdjust() {
        if (bright == 0 && contrast == 50 && saturation == 50 && warmth == 50 && hue == 0) {
            adjustFilter = null;
        } else {
            float s = contrast / 50f, t = bright * 2.55f + 128 * (1 - s);
            ColorMatrix cm = new ColorMatrix(new float[]{s, 0, 0, 0, t, 0, s, 0, 0, t, 0, 0, s, 0, t, 0, 0, 0, 1, 0});
            ColorMatrix m = new ColorMatrix();
            m.setSaturation(saturation / 50f);
            cm.postConcat(m);
            float k = (warmth - 50) / 100f;
            m.setScale(1 + k, 1, 1 - k, 1);
            cm.postConcat(m);
            // Hue turned about the grey axis, with the luminance weights of sRGB.
            float cos = (float) Math.cos(Math.toRadians(hue)), sin = (float) Math.sin(Math.toRadians(hue));
            m.set(new float[]{
                    0.213f + cos * 0.787f - sin * 0.213f, 0.715f - cos * 0.715f - sin * 0.715f, 0.072f - cos * 0.072f + sin * 0.928f, 0, 0,
                    0.213f - cos * 0.213f + sin * 0.143f, 0.715f + cos * 0.285f + sin * 0.140f, 0.072f - cos * 0.072f - sin * 0.283f, 0, 0,
                    0.213f - cos * 0.213f - sin * 0.787f, 0.715f - cos * 0.715f + sin * 0.715f, 0.072f + cos * 0.928f + sin * 0.072f, 0, 0,
                    0, 0, 0, 1, 0});
            cm.postConcat(m);
            adjustFilter = new ColorMatrixColorFilter(cm);
        }
        invalidate();
    }
    /**
     * Zooms about the frame's centre.
     */
    public void setMoveZoom(float scale) {
        drawMatrix.postScale(scale, scale, viewW / 2, viewH / 2);
        invalidate();
    }
    public void rotateImage() {
        drawMatrix.postRotate(90, viewW / 2, viewH / 2);
        invalidate();
    }
    /**
     * Brings the image's centre back to the frame's centre.
     */
    public void centerImage() {
        float[] c = {working.getWidth() / 2f, working.getHeight() / 2f};
        drawMatrix.mapPoints(c);
        drawMatrix.postTranslate(viewW / 2 - c[0], viewH / 2 - c[1]);
        invalidate();
    }
    /**
     * True when move mode changed the framing, so that the whole image and the frame differ.
     */
    public boolean needsSaveTypeSelect() {
        return !drawMatrix.equals(fitMatrix);
    }
    public void useAlternateSave() { alternateSave = true; }
    /**
     * A new bitmap of the whole image with the adjustments baked in. After useAlternateSave the
     * next one is the frame as shown instead.
     */
    public Bitmap getSaveImg() {
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(adjustFilter);
        Bitmap out;
        if (alternateSave) {
            alternateSave = false;
            out = Bitmap.createBitmap((int) viewW, (int) viewH, Bitmap.Config.ARGB_8888);
            new Canvas(out).drawBitmap(working, drawMatrix, paint);
        } else {
            out = Bitmap.createBitmap(working.getWidth(), working.getHeight(), Bitmap.Config.ARGB_8888);
            new Canvas(out).drawBitmap(working, 0, 0, paint);
        }
        return out;
    }
    public void release() {
        for (Bitmap b : states) { b.recycle(); }
        states.clear();
        if (working != null) working.recycle();
        working = original = fullPreview = null;
    }
}
