/*
 * Shows one collage photo fitted into a panel, with an optional rectangular or shaped border,
 * zoom, and a range of photo effects. Colour effects are kept as 4x5 matrices and combined into
 * the colour filter on paint, so they change how origBitmap is drawn and saved without touching
 * its pixels. Pixel effects copy origBitmap into two direct buffers and pass them to a single
 * background ImageOpRunnable shared by every instance; the result comes back through update(),
 * which writes it into curBitmap. Pop-art effects build a tiled bitmap and swap it with
 * origBitmap, keeping the previous one in popArtBitmap so that revertEffect can restore it.
 * doneEffect and cancelEffect end an effect session, and save renders the result at bitmap
 * resolution.
 */
package com.taldetor.android.photo.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.taldetor.android.L;
import com.taldetor.android.R;
import com.taldetor.android.photo.MainActivity;
import com.taldetor.android.photo.effects.Effects;
import com.taldetor.android.photo.imgop.ColorMatrixUtil;
import com.taldetor.android.photo.imgop.FilterCallback;
import com.taldetor.android.photo.imgop.ImageOpRunnable;
import com.taldetor.android.util.PhotoUtils;
import com.taldetor.android.util.Utils;

import dalvik.system.VMRuntime;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CollageView extends View implements FilterCallback {
    public static final int ACTION_APPLY_EFFECT = 2;
    public static final int ACTION_DRAG_IMAGE = 1;
    public static final int EFFECT_AUTOMATIC_MODE = 2;
    public static final int EFFECT_BRUSH_ADD_MODE = 3;
    public static final int EFFECT_BRUSH_MASK_MODE = 1;
    public static final int EFFECT_MATRIX_TYPE = 1;
    public static final int EFFECT_PIXEL_TYPE = 2;
    /**
     * Static, so every CollageView shares one worker and its thread; the first constructor to run
     * starts it.
     */
    private static ImageOpRunnable imageOpRunnable;
    public static boolean drawBorder = true;
    /**
     * Static and shared across views; initDefaultProperties resets it to ACTION_APPLY_EFFECT.
     */
    public static int currentImageAction = ACTION_APPLY_EFFECT;
    public int effectMode = EFFECT_AUTOMATIC_MODE;
    public int effectType;
    private float saturation = 1f;
    /**
     * Each colour-effect slot is a 20-value ColorMatrix array, and null means the effect is off;
     * getEffectsMatrix skips the null slots.
     */
    private float[] brightness = null;
    private float[] sepia = null;
    private float[] contrast = null;
    private float[] blackAndWhite = null;
    private float[] hue = null;
    private float[] invert = null;
    private float[] colorize = null;
    private float[] protanomaly = null;
    private float[] tritanopia = null;
    private float[] deuteranopia = null;
    /**
     * The bitmap being displayed, a mutable ARGB_8888 copy so buffer results can be written into
     * it; pop-art effects replace it with their tiled bitmap.
     */
    public Bitmap origBitmap = null;
    /**
     * Set to origBitmap by initBuffers; setBitmap writes filter results and reverts into this
     * bitmap.
     */
    private Bitmap curBitmap = null;
    public int origWidth = 0;
    public int origHeight = 0;
    /**
     * Size on screen at zoom 1, equal to origWidth/origHeight times scaleFactor.
     */
    private int scaledWidth = 0;
    private int scaledHeight = 0;
    public int left = 0, top = 0;
    float offsetX = 0, offsetY = 0;
    /**
     * Equals 1 + zoomCount * zoomFactor, so every step changes the zoom by 0.25.
     */
    public float currentZoom = 1.0f;
    private float zoomFactor = 0.25f;
    private float maxZoom = 6.0f;
    private int zoomCount = 0;
    private int currentWidth = 0;
    private int currentHeight = 0;
    public Paint paint = new Paint();
    public Paint borderPaint = new Paint();
    /**
     * After a pop-art swap this holds the bitmap from before the effect, so that revertEffect can
     * put it back.
     */
    private Bitmap popArtBitmap = null;
    private Rect onDrawRect = new Rect();
    private Rect borderRect = new Rect();
    private CollageImage collageImage = null;
    /**
     * Screen pixels per bitmap pixel; getSaveBitmap divides the on-screen border width by it to
     * get the border width in bitmap pixels.
     */
    private float scaleFactor = 0f;
    private int panelWidth = 0;
    private int panelHeight = 0;
    /**
     * Vertical space (280 px) subtracted from the panel height when the image is fitted and
     * centred; offsetLeft does the same for width.
     */
    private int offsetTop = 480 - 200;
    private int offsetLeft = 80;
    private int borderWidth = 0;
    private int borderColor = 0;
    public boolean isShapeCrop = false;
    /**
     * The crop shape is shrunk by this many pixels, half on each side, so the stroked path stays
     * inside borderRect.
     */
    private int shapeBorderOffset = 4;
    public static final int ROTATE_UNDO = 1;
    public static final int ROTATE_REDO = 2;
    /**
     * Direct buffers of width*4*height bytes (4 bytes per ARGB_8888 pixel). They are allocated
     * once and reused until doneEffect or cancelEffect sets them to null. srcBB keeps the pixels
     * from before the effect so that the effect can be reverted.
     */
    private ByteBuffer srcBB;
    private ByteBuffer dstBB;

    public CollageView(Context cx, AttributeSet atts) {
        super(cx, atts);

    }

    /**
     * Loads the photo, then picks the largest uniform scale that fits the panel less the offsets.
     * For example, a 480x880 panel and an 800x2000 image give min(400/800, 600/2000) = 0.3, so the
     * image is shown at 240x600.
     */
    public CollageView(Context context, CollageImage collageImage, int sampleImageWidth, int sampleImageHeight, int panelWidth,
            int panelHeight) {
        super(context);

        try {
            this.collageImage = collageImage;
            this.panelWidth = panelWidth;
            this.panelHeight = panelHeight;
            borderWidth = collageImage.getBorderWidth();
            borderColor = collageImage.getBorderColor();
            initOrigBitmaps(sampleImageWidth, sampleImageHeight);
            scaleFactor = Math.min((float) (panelWidth - offsetLeft) / origWidth, (float) (panelHeight - offsetTop) / origHeight);

            scaledWidth = (int) (origWidth * scaleFactor);
            scaledHeight = (int) (origHeight * scaleFactor);
            initDefaultProperties();
            borderPaint.setColor(borderColor);
            borderPaint.setAntiAlias(true);
            borderPaint.setStrokeWidth(borderWidth);
            borderPaint.setStyle(Paint.Style.STROKE);

            // Only the first view creates the worker thread; later views reuse it and just point
            // it at their own context.
            if (imageOpRunnable == null) {
                imageOpRunnable = new ImageOpRunnable();
                Thread imageOpThread = new Thread(imageOpRunnable);
                imageOpThread.start();
            }
            imageOpRunnable.context = getContext();
            System.gc();
            dumpMemory();

        } catch (Exception e) {
            Utils.showToastShort(getContext(), "Please try again");
            ((CollagePreviewActivity) getContext()).finish();
        }
    }

    /**
     * Resets zoom and places the image centred horizontally and vertically within panelHeight
     * minus offsetTop. Continuing the 240x600 example with a 10 px border: left = 120 and top = 0,
     * so onDrawRect is (120,10,360,610) and borderRect is (115,5,365,615). A stroke 10 px wide
     * centred on borderRect covers 110..120 on the left and so meets the image edge exactly.
     */
    public void initDefaultProperties() {
        currentZoom = 1f;
        zoomCount = 0;
        zoomFactor = 0.25f;
        currentImageAction = ACTION_APPLY_EFFECT;
        currentWidth = scaledWidth;
        currentHeight = scaledHeight;
        left = (panelWidth - scaledWidth) / 2;
        top = (panelHeight - scaledHeight - offsetTop) / 2;
        onDrawRect.set(left, top + borderWidth, scaledWidth + left, scaledHeight + top + borderWidth);
        borderRect.set(left - borderWidth / 2, top + borderWidth / 2, scaledWidth + left + borderWidth / 2, scaledHeight + top
                + borderWidth + borderWidth / 2);
        invalidate();
    }

    /**
     * If decoding throws, tBitmap stays null, the copy below throws and is caught, and origBitmap
     * stays null with origWidth 0. The copy is made mutable so that copyPixelsFromBuffer can later
     * write into it. The source is recycled only when copy returned a different object.
     */
    private void initOrigBitmaps(int sampleImageWidth, int sampleImageHeight) {
        Bitmap tBitmap = null;
        try {
            tBitmap = PhotoUtils.getScaledBitmapFromRealPath(collageImage.getPath(), sampleImageWidth, sampleImageHeight,
                    collageImage.getDegree());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            origBitmap = tBitmap.copy(Bitmap.Config.ARGB_8888, true);
            origWidth = origBitmap.getWidth();
            origHeight = origBitmap.getHeight();
            if (tBitmap != origBitmap) {
                tBitmap.recycle();
            }
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both branches draw origBitmap through paint, so every active colour matrix applies on
     * screen.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Shape mode is used only when a border is set. The shared cropShape is placed inside
        // borderRect, inset by 2 px per side; the image is clipped to its path, and the path is
        // then stroked with the border paint after restore so the stroke is not clipped.
        if (isShapeCrop && borderWidth != 0) {
            CollagePreviewActivity.cropShape.setWH(borderRect.right - borderRect.left - shapeBorderOffset, borderRect.bottom
                    - borderRect.top - shapeBorderOffset);
            CollagePreviewActivity.cropShape.setXY(borderRect.left + shapeBorderOffset / 2, borderRect.top + shapeBorderOffset / 2);
            canvas.save();
            canvas.clipPath(CollagePreviewActivity.cropShape.mainPath);
            if (origBitmap != null) {
                canvas.drawBitmap(origBitmap, null, onDrawRect, paint);
            }
            canvas.restore();
            canvas.drawPath(CollagePreviewActivity.cropShape.mainPath, borderPaint);
        } else {
            if (drawBorder && borderWidth != 0) {
                canvas.drawRect(borderRect, borderPaint);
            }
            if (origBitmap != null) {
                canvas.drawBitmap(origBitmap, null, onDrawRect, paint);
            }
        }
    }

    /**
     * Maps progress 0..100 to a saturation of 0..2, with 50 as neutral: 75 gives 1.5 and 25 gives
     * 0.5. A progress of -1 keeps the current value but still rebuilds the filter.
     */
    public void saturation(int progress) {
        if (progress != -1) {
            if (progress >= 50) {
                saturation = 1f + (progress - 50) / 50f;
            }
            if (progress < 50) {
                saturation = 1f - (50 - progress) / 50f;
            }
        }
        initPaint();
    }

    /**
     * Adds progress-100 to each of R, G and B on the 0..255 scale: 100 is neutral and 150 adds 50.
     * A progress of -1 keeps the previous matrix.
     */
    public void brightness(int progress) {
        if (progress != -1) {
            float translate = progress - 100;
            brightness = new float[] {

            1, 0, 0, 0, translate,

            0, 1, 0, 0, translate,

            0, 0, 1, 0, translate,

            0, 0, 0, 1, 0

            };
        }
        initPaint();
    }

    /**
     * Halves the bitmap and tiles four copies in a 2x2 grid on a dark grey background, changing
     * the filter on p before each tile. With an odd width such as 101, each tile is 50 px, so the
     * result is 100 px wide.
     */
    public void popArt() {

        int scWidth = (origBitmap.getWidth()) / 2;
        int scHeight = (origBitmap.getHeight()) / 2;
        Bitmap part = PhotoUtils.scale(origBitmap, scWidth, scHeight);
        int partWidth = part.getWidth();
        int partHeight = part.getHeight();

        popArtBitmap = Bitmap.createBitmap(partWidth * 2, partHeight * 2, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(popArtBitmap);
        c.drawColor(0xFF292929);
        Paint p = new Paint();

        ColorMatrixUtil.filter(Effects.COLORIZE, 0xFF, p);
        c.drawBitmap(part, 0, 0, p);
        ColorMatrixUtil.filter(Effects.COLORIZE, 0x1B, p);
        c.drawBitmap(part, partWidth, 0, p);
        ColorMatrixUtil.filter(Effects.COLORIZE, 0x78, p);
        c.drawBitmap(part, 0, partHeight, p);
        ColorMatrixUtil.filter(Effects.COLORIZE, 0xC8, p);
        c.drawBitmap(part, partWidth, partHeight, p);
        part.recycle();
        // The swap leaves the bitmap from before the effect in popArtBitmap, where revertEffect or
        // doneEffect can find it.
        Bitmap tBitmap = popArtBitmap;
        popArtBitmap = origBitmap;
        origBitmap = tBitmap;
        invalidate();
    }

    /**
     * Unlike popArt, this starts from getSaveBitmap, so the current colour filter and any border
     * are baked into the tiles. That temporary bitmap is recycled once the tiles are drawn.
     */
    public void popArt3() {
        Bitmap bitmap = getSaveBitmap();

        int scWidth = bitmap.getWidth() / 2;
        int scHeight = bitmap.getHeight() / 2;
        Bitmap part = PhotoUtils.scale(bitmap, scWidth, scHeight);
        int partWidth = part.getWidth();
        int partHeight = part.getHeight();

        popArtBitmap = Bitmap.createBitmap(partWidth * 2, partHeight * 2, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(popArtBitmap);
        c.drawColor(0xFF292929);
        Paint p = new Paint();

        ColorMatrixUtil.filter(Effects.POP_ART_COLOR, 0xCF, p);
        c.drawBitmap(part, 0, 0, p);
        ColorMatrixUtil.filter(Effects.POP_ART_COLOR, 0x8C, p);
        c.drawBitmap(part, partWidth, 0, p);
        ColorMatrixUtil.filter(Effects.POP_ART_COLOR, 0x2D, p);
        c.drawBitmap(part, 0, partHeight, p);
        ColorMatrixUtil.filter(Effects.POP_ART_COLOR, 0xAA, p);
        c.drawBitmap(part, partWidth, partHeight, p);
        MainActivity.rotateCount = 0;
        bitmap.recycle();
        part.recycle();

        Bitmap tBitmap = popArtBitmap;
        popArtBitmap = origBitmap;
        origBitmap = tBitmap;
        invalidate();
    }

    /**
     * Decodes the image at path and scales it to a quarter of origWidth at full height, then lays
     * four strips side by side, each coloured with the next value of colorArray.
     */
    public void popArt2(String path) {
        int[] colorArray = {0xD8, 0x6E, 0x53, 0x1B};
        int partWidth = origWidth / 4;
        int partHeight = origHeight;

        Bitmap cropedBitmap = BitmapFactory.decodeFile(path);
        Bitmap part = PhotoUtils.scale(cropedBitmap, partWidth, partHeight);
        cropedBitmap.recycle();

        popArtBitmap = Bitmap.createBitmap(part.getWidth() * 4, part.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(popArtBitmap);
        c.drawColor(0xFF292929);
        Paint p = new Paint();

        for (int i = 0; i < colorArray.length; i++) {
            ColorMatrixUtil.filter(Effects.COLORIZE, colorArray[i], p);
            c.drawBitmap(part, (part.getWidth()) * i, 0, p);
        }
        part.recycle();
        Bitmap tBitmap = popArtBitmap;
        popArtBitmap = origBitmap;
        origBitmap = tBitmap;
        invalidate();

    }

    public void sepiaTone() {
        sepia = new float[] {

        0.14f, 0.45f, 0.05f, 0, 0,

        0.12f, 0.39f, 0.04f, 0, 0,

        0.08f, 0.28f, 0.03f, 0, 0,

        0, 0, 0, 1, 0

        };
        initPaint();
    }

    /**
     * Each output channel is progress*(R+G+B) - 30720, clamped to 0..255, which gives a steep
     * threshold at a channel sum of 30720/progress. For example, progress 128 turns pixels whose
     * sum is above about 240 white and those below it black.
     */
    public void blackAndWhite(int progress) {
        float r = -30720.0f;
        final float A = progress;
        blackAndWhite = new float[]{

        A, A, A, 0, r,

        A, A, A, 0, r,

        A, A, A, 0, r,

        0, 0, 0, 1, 0

        };

        initPaint();
    }

    /**
     * Scales R, G and B by c, mapped from progress the same way as saturation: 75 gives 1.5 and 25
     * gives 0.5. A progress of -1 leaves the existing matrix in place.
     */
    public void contrast(int progress) {
        float c;
        c = 0.6f;
        if (progress != -1) {
            if (progress >= 50) {
                c = 1 + (progress - 50) / 50f;
            }
            if (progress < 50) {
                c = 1 - (50 - progress) / 50f;
            }
            contrast = new float[] {

            c, 0, 0, 0, 0,

            0, c, 0, 0, 0,

            0, 0, c, 0, 0,

            0, 0, 0, 1, 0

            };
        }
        initPaint();
    }

    /**
     * Both modes share getInvert but fill separate slots, so invert and colorize can be active
     * together and reverted on their own.
     */
    public void invert(int progress, boolean isinvert) {
        if (isinvert) {
            invert = getInvert(progress, isinvert);
        } else {
            colorize = getInvert(progress, isinvert);
        }
        initPaint();
    }

    /**
     * Maps progress 0..255 onto the mainColors palette and splits the chosen colour into ARGB. In
     * invert mode each channel becomes colour minus input. In colorize mode the colour is added,
     * and alpha becomes (a/255)/3 * (R+G+B) while source alpha is ignored, so dark pixels turn
     * transparent. getSaveBitmap paints black underneath when colorize is set.
     */
    private float[] getInvert(int progress, boolean isinvert) {
        float pp = progress / 255f;
        int color = interpColor(ColorMatrixUtil.mainColors, pp);
        int a = color >> 24 & 255 ;
        int r = color >> 16 & 255 ;
        int g = color >> 8 & 255 ;
        int b = color >> 0 & 255 ;

         float m = ((float)a / 255f)*( isinvert ? -0.001f : 0.333333f);
         float ac = isinvert ? a*1f : 0f;

         float[] matrix = {
           isinvert ? -1f : 1f, 0, 0, 0, r,
           0, isinvert ? -1f : 1f, 0, 0, g,
           0, 0, isinvert ? -1f : 1f, 0, b,
           m, m, m, 0, ac

           };

         return matrix;
    }

    public void protanomaly() {
        protanomaly = new float[] {

        0.817f, 0.183f, 0, 0, 0,

        .333f, 0.667f, 0, 0, 0,

        0, .125f, 0.875f, 0, 0,

        0, 0, 0, 1, 0

        };

        initPaint();
    }

    public void tritanopia() {
        tritanopia = new float[] {

        .95f, .05f, 0, 0, 0,

        0, .433f, .567f, 0, 0,

        0, .475f, .525f, 0, 0,

        0, 0, 0, 1, 0

        };

        initPaint();
    }

    public void deuteranopia() {
        deuteranopia = new float[]{

        .625f, .375f, 0, 0, 0,

        .7f, .3f, 0, 0, 0,

        0, .3f, 0.7f, 0, 0,

        0, 0, 0, 1, 0

        };

        initPaint();
    }

    public void hue(int progress) {
        hue = getHue(progress);
        initPaint();
    }

    /**
     * Converts progress in degrees to radians and builds a rotation weighted by luminance. At
     * progress 0, cos is 1 and sin is 0, so the first three rows reduce to identity.
     */
    private float[] getHue(int progress) {
        float value = progress;
        float angle = (float)(3.14159*value/180.0);

        float c = (float)Math.cos(angle);
        float s = (float)Math.sin(angle);
        float lumR= 0.213f;
        float lumG =.715f;
        float lumB = .072f;

        float[] hue = new float[] {
        (1 - lumR) * c + lumR + -lumR * s, -lumG * c + lumG + -lumG * s, -lumB * c + lumB + (1 - lumB) * s, 0, 0,
        (float) (-lumR * c + lumR + s * 0.143), (float) ((1 - lumG) * c + lumG + s * 0.14), (float) (-lumB * c + lumB + s * -0.283), 0, 0,
        -lumR * c + lumR + -(1 - lumR) * s, -lumG * c + lumG + s * lumG, (1 - lumB) * c + lumB + s * lumB, 0, 0,
        0, 0, 0, 1, 0, 0,
        0, 0, 0, 0, 1
        };

        return hue;
    }

    /**
     * Rebuilds the whole combined filter from every slot, so changing one effect keeps all the
     * others.
     */
    private void initPaint() {
        ColorMatrixColorFilter colorMatrix = new ColorMatrixColorFilter(getEffectsMatrix());
        paint.setColorFilter(colorMatrix);
        invalidate();
    }

    /**
     * setConcat(cm, a) gives the effect of applying a first and then cm. Each slot added later
     * therefore acts earlier on the pixel: blackAndWhite runs first and saturation runs last.
     * Changing the array order changes the result.
     */
    private ColorMatrix getEffectsMatrix() {
        ColorMatrix cm = new ColorMatrix();
        float[][] effects = new float[][] {brightness, hue, invert, colorize, contrast, sepia, protanomaly, deuteranopia,
                tritanopia, blackAndWhite};
        ColorMatrix a = new ColorMatrix();
        a.setSaturation(saturation);
        cm.set(a);

        for (int i = 0; i < effects.length; i++) {
            if (effects[i] != null) {
                a = new ColorMatrix();
                a.set(effects[i]);
                cm.setConcat(cm, a);

            }
        }
        return cm;
    }

    /**
     * Clamps at both ends and otherwise blends the two nearest palette entries. For example, with
     * 5 colours and unit 0.6, p = 2.4, so the result is 40% of the way from colors[2] to
     * colors[3].
     */
    private int interpColor(int colors[], float unit) {
        if (unit <= 0) {
            return colors[0];
        }
        if (unit >= 1) {
            return colors[colors.length - 1];
        }

        float p = unit * (colors.length - 1);
        int i = (int) p;
        p -= i;

        int c0 = colors[i];
        int c1 = colors[i + 1];
        int a = ave(Color.alpha(c0), Color.alpha(c1), p);
        int r = ave(Color.red(c0), Color.red(c1), p);
        int g = ave(Color.green(c0), Color.green(c1), p);
        int b = ave(Color.blue(c0), Color.blue(c1), p);

        return Color.argb(a, r, g, b);
    }

    private int ave(int s, int d, float p) {
        return s + Math.round(p * (d - s));
    }

    /**
     * Also stores the colour on the CollageImage so the choice persists beyond this view.
     */
    public void borderColorChanged(int color) {
        borderPaint.setColor(color);
        collageImage.setBorderColor(color);
        invalidate();
    }

    /**
     * Rectangles use the border rounded down to an even number, (borderWidth/2)*2. For a width of
     * 7, the image moves down 6 and borderRect spans left-3 to right+3 and top+3 to bottom+9
     * relative to the scaled image.
     */
    public void borderSizeChanged(int i) {
        borderWidth = i;
        borderPaint.setStrokeWidth(borderWidth);
        collageImage.setBorderWidth(borderWidth);
        onDrawRect.set(left, top + (borderWidth / 2) * 2, scaledWidth + left, scaledHeight + top + (borderWidth / 2) * 2);
        borderRect.set(left - borderWidth / 2, top + borderWidth / 2, scaledWidth + left + borderWidth / 2, scaledHeight + top
                + (borderWidth / 2) * 3);
        invalidate();
    }

    /**
     * copyPixelsToBuffer advances the position, so each buffer is rewound before and after the
     * copy. Both buffers start as copies of curBitmap. A buffer is allocated only while null, so
     * it is reused at its first size until doneEffect or cancelEffect clears it.
     */
    private void initBuffers() {
        curBitmap = origBitmap;
        int width = curBitmap.getWidth();
        int height = curBitmap.getHeight();
        if(srcBB == null){
            srcBB = ByteBuffer.allocateDirect(width * 4  * height );
            srcBB.order(ByteOrder.nativeOrder());
        }
        srcBB.position(0);
        curBitmap.copyPixelsToBuffer(srcBB);
        srcBB.position(0);
        if(dstBB == null){
            dstBB = ByteBuffer.allocateDirect(width * 4  * height );
            dstBB.order(ByteOrder.nativeOrder());
        }
        dstBB.position(0);
        curBitmap.copyPixelsToBuffer(dstBB);
        dstBB.position(0);
    }

    /**
     * The filter runs on the shared worker thread. Its result arrives later through update(),
     * which writes dstPixels into curBitmap. An effect not listed here starts nothing and
     * leaves this view as the callback.
     */
    public void setEffects(int effect) {
        L.d("photoid", "before effect:");
        // Registers this view first so that update() reaches it when the worker finishes.
        imageOpRunnable.setFilterCallBack(this);
        initBuffers();
        int width = curBitmap.getWidth();
        int height = curBitmap.getHeight();
        L.d("setEffects ","src: ",srcBB, " dst: ", dstBB);
        switch (effect) {
            case Effects.SHEAR:
                imageOpRunnable.filter(Effects.SHEAR, srcBB, dstBB, width, height);
                break;
            case Effects.OIL:
                imageOpRunnable.filter(Effects.OIL, srcBB, dstBB, width, height);
                break;
            case Effects.SOLARIZATION:
                imageOpRunnable.filter(Effects.SOLARIZATION, srcBB, dstBB, width, height);
                break;
            // RELIEF_MAP, BATHROOM_1 and NEGATIVE pass only dstBB, with null as the second buffer,
            // while srcBB keeps the original pixels for revertEffect.
            case Effects.RELIEF_MAP: {
                curBitmap.copyPixelsToBuffer(dstBB);
                dstBB.position(0);
                imageOpRunnable.filter(Effects.RELIEF_MAP, dstBB, null, width, height);
                break;
            }
            case Effects.CARICATURE:
                // Passes the image centre as two extra arguments, followed by 0.
                imageOpRunnable.filter(Effects.CARICATURE, srcBB, dstBB, width, height, width/2, height/2, 0);
                break;
            case Effects.FISH_EYE:
                imageOpRunnable.filter(Effects.FISH_EYE, srcBB, dstBB, width, height);
                break;
            case Effects.SWIRLED:
                imageOpRunnable.filter(Effects.SWIRLED, srcBB, dstBB, width, height);
                break;
            case Effects.CYLINDER_MIRROR:
                imageOpRunnable.filter(Effects.CYLINDER_MIRROR, srcBB, dstBB, width, height);
                break;
            case Effects.BATHROOM_1: {
                curBitmap.copyPixelsToBuffer(dstBB);
                dstBB.position(0);
                imageOpRunnable.filter(Effects.BATHROOM_1, dstBB, null, width, height);
                break;
            }
            case Effects.BATHROOM_2:
                imageOpRunnable.filter(Effects.BATHROOM_2, srcBB, dstBB, width, height);
                break;
            case Effects.BLUR:
                imageOpRunnable.filter(Effects.BLUR, srcBB, dstBB, width, height,3);
                break;
            case Effects.PIXELIZE:
                imageOpRunnable.filter(Effects.PIXELIZE, srcBB, dstBB, width, height,6);
                break;
            case Effects.CONVOLUTION_EMBOSS:
                // A 3x3 kernel with -1 at the top left and +1 at the bottom right, so the weights
                // sum to 0; it is passed with 1 and a bias of 128.
                int[] emboss = new int[9];
                emboss[0] = -1;
                emboss[8] = 1;
                int bias = 128;
                imageOpRunnable.convolution(srcBB, dstBB, width, height, emboss, 1, bias);
                break;
            case Effects.CONVOLUTION_ENHANCED_EDGES:
                // Neighbours above, below, left and right are weighted 1 and the centre -4, so the
                // weights sum to 0.
                int[] enh_edg = new int[9]; // enhance edges
                enh_edg[1] = 1;
                enh_edg[3] = 1;
                enh_edg[4] = -4;
                enh_edg[5] = 1;
                enh_edg[7] = 1;
                imageOpRunnable.convolution(srcBB, dstBB, width, height, enh_edg, 1, 0);
                break;
            case Effects.CONVOLUTION_SHARPEN:
                // The centre is weighted 9 and the eight neighbours -1, so the weights sum to 1.
                int[] sharpen = new int[9]; // sharpen
                sharpen[0] = -1;
                sharpen[1] = -1;
                sharpen[2] = -1;
                sharpen[3] = -1;
                sharpen[4] = 9;
                sharpen[5] = -1;
                sharpen[6] = -1;
                sharpen[7] = -1;
                sharpen[8] = -1;
                imageOpRunnable.convolution(srcBB, dstBB, width, height, sharpen, 1, 0);
                break;
            case Effects.GRAYSCALE:
                imageOpRunnable.filter(Effects.GRAYSCALE, srcBB, dstBB, width, height);
                break;
            case Effects.NEGATIVE: {
                curBitmap.copyPixelsToBuffer(dstBB);
                dstBB.position(0);
                imageOpRunnable.filter(Effects.NEGATIVE, dstBB, null, width, height);
                break;
            }
            case Effects.POP_COLOR:
                imageOpRunnable.filter(Effects.POP_COLOR, srcBB, dstBB, width, height);
                break;
        }
    }

    /**
     * Stops when zoomCount * 0.25 reaches maxZoom - 1. At a count of 19, 4.75 < 5 allows one more
     * step to 20, giving a zoom of 6.0, which is the cap.
     */
    public void zoomin() {
        if (zoomCount * zoomFactor < maxZoom - 1) {
            zoomCount += 1;
            currentZoom = 1f + zoomCount * zoomFactor;
        }
        initImageData();
        invalidate();
    }

    /**
     * Decrements down to zoomCount 0, which is a zoom of 1.0.
     */
    public void zoomout() {
        if (zoomCount > 0 && zoomCount * zoomFactor >= 0) {
            zoomCount -= 1;
            currentZoom = 1f + zoomCount * zoomFactor;
        }
        initImageData();
        invalidate();
    }

    /**
     * Unlike zoomout, this can go below 1: from 1.0 it steps to 0.75, 0.5 and then 0.25. At 0.25,
     * 0.25-0.25 is not > 0, so 0.25 is the minimum. The second initImageData call finds the size
     * unchanged and moves nothing.
     */
    public void zoomoutFrame() {
        if (currentZoom - zoomFactor > 0) {
            zoomCount -= 1;
            currentZoom = 1f + zoomCount * zoomFactor;
        }
        initImageData();
        invalidate();
        initImageData();
        invalidate();

    }
    
    /**
     * Keeps the centre fixed by moving left and top by half the size change. For example, a width
     * of 240 at zoom 1.25 becomes 300, so left moves by (240-300)/2 = -30.
     */
    private void initImageData() {
        int oldW = currentWidth;
        int oldH = currentHeight;
        currentWidth = (int) (scaledWidth * currentZoom);
        currentHeight = (int) (scaledHeight * currentZoom);
        left = left + (oldW - (currentWidth)) / 2;
        top = top + (oldH - (currentHeight)) / 2;
        onDrawRect.set(left, top, currentWidth + left, currentHeight + top);
    }
    
    /**
     * Keeps the effect: it resets the view and frees the pop-art backup, because the tiled bitmap
     * is now the one in use. Nulling the buffers makes the next initBuffers allocate new ones for
     * the current bitmap size.
     */
    public void doneEffect(int doneEffect) {
        initDefaultProperties();
        switch (doneEffect) {
            case Effects.POP_ART:
            case Effects.POP_ART_2:
            case Effects.POP_ART_3:
                if (popArtBitmap != null) {
                    popArtBitmap.recycle();
                    popArtBitmap = null;
                }
                break;
            default:
                break;
        }
        srcBB = null;
        dstBB = null;
    }

    /**
     * revertEffect runs before the buffers are nulled because pixel-effect reverts read the
     * original pixels from srcBB.
     */
    public void cancelEffect(int currentEffect) {
        initDefaultProperties();
        revertEffect(currentEffect);
        srcBB = null;
        dstBB = null;
    }

    /**
     * Sets a colour slot back to its neutral state (null, or 1 for saturation) and rebuilds paint
     * from the remaining effects.
     */
    public void revertAutomatColorEffect(int effect) {
        switch (effect) {
            case Effects.BLACK_AND_WHITE:
                blackAndWhite = null;
                break;
            case Effects.HUE:
                hue = null;
                break;
            case Effects.INVERT:
                invert = null;
                break;
            case Effects.COLORIZE:
                colorize = null;
                break;
            case Effects.SATURATION:
                saturation = 1f;
                break;
            case Effects.BRIGHTNESS:
                brightness = null;
                break;
            case Effects.CONTRAST:
                contrast = null;
                break;
            case Effects.SEPIA:
                sepia = null;
                break;
            case Effects.PROTANOMALY:
                protanomaly = null;
                break;
            case Effects.TRITANOPIA:
                tritanopia = null;
                break;
            case Effects.DEUTERANOPIA:
                deuteranopia = null;
                break;
        }
        initPaint();
    }

    public void revertEffect(int effect) {
        switch (effect) {
            case Effects.BLACK_AND_WHITE:
            case Effects.HUE:
            case Effects.INVERT:
            case Effects.COLORIZE:
            case Effects.SATURATION:
            case Effects.BRIGHTNESS:
            case Effects.CONTRAST:
            case Effects.SEPIA:
            case Effects.PROTANOMALY:
            case Effects.TRITANOPIA:
            case Effects.DEUTERANOPIA:
                revertAutomatColorEffect(effect);
                break;
            // Recycles the tiled bitmap and puts back the one saved by the swap.
            case Effects.POP_ART:
            case Effects.POP_ART_2:
                if (popArtBitmap != null) {
                    origBitmap.recycle();
                    origBitmap = popArtBitmap;
                    popArtBitmap = null;
                }
                break;
            case Effects.SHEAR:
            case Effects.OIL:
            case Effects.SOLARIZATION:
            case Effects.RELIEF_MAP:
            case Effects.CARICATURE:
            case Effects.FISH_EYE:
            case Effects.SWIRLED:
            case Effects.CYLINDER_MIRROR:
            case Effects.BATHROOM_1:
            case Effects.BATHROOM_2:
            case Effects.BLUR:
            case Effects.PIXELIZE:
            case Effects.CONVOLUTION_EMBOSS:
            case Effects.CONVOLUTION_ENHANCED_EDGES:
            case Effects.CONVOLUTION_SHARPEN:
            case Effects.GRAYSCALE:
            case Effects.NEGATIVE:
            case Effects.POP_COLOR:
                // Copies the original pixels in srcBB over dstBB and back into curBitmap. put
                // advances both positions, so they are rewound afterwards. Without buffers it
                // returns without invalidating.
                if (dstBB != null && srcBB != null) {
                    dstBB.position(0);
                    dstBB.put(srcBB);
                    dstBB.position(0);
                    srcBB.position(0);
                    setBitmap(srcBB);
                    break;
                } else {
                    return;
                }
        }

        invalidate();
    }

    /**
     * Rewinds first because copyPixelsFromBuffer reads from the buffer's current position;
     * curBitmap must be mutable and no larger than the buffer.
     */
    public void setBitmap(Buffer bb){
        bb.position(0);
        curBitmap.copyPixelsFromBuffer(bb);
        invalidate();
    }

    /**
     * Logs total heap and external allocation in whole megabytes, since the integer division
     * truncates.
     */
    public static void dumpMemory(){
        long memory = Runtime.getRuntime().totalMemory()/1024/1024;
        long memoryExternal = VMRuntime.getRuntime().getExternalBytesAllocated()/1024/1024;
        L.d(L.LOGTAG, "Memory - heap:"+memory+" external:"+memoryExternal+" total:"+(memory + memoryExternal));
    }
    public Bitmap getEffectsBitmap() {
        return origBitmap;
    }

    /**
     * Renders with getSaveBitmap, writes a PNG with a timestamped name into the directory given by
     * a resource string, recycles the rendered copy and returns the file path.
     */
    public String save() {
        Bitmap bitmap = getSaveBitmap();
        File workingFile = PhotoUtils.saveBitmapToSdCard(getResources().getString(R.string.resent_dir), "collage_" + System.currentTimeMillis(),
                bitmap, getContext(), Bitmap.CompressFormat.PNG, false);
        String path = workingFile.getAbsolutePath();
        bitmap.recycle();
        return path;
    }

    /**
     * Renders at full bitmap resolution through paint, so every active colour matrix is baked in.
     * A screen border of 10 px at scaleFactor 0.3 becomes (int)(10/0.3) = 33 px, so the canvas
     * grows by 66 in each direction and the image is drawn at (33,33).
     */
    private Bitmap getSaveBitmap() {
        int bitmapWidth = origBitmap.getWidth();
        int bitmapHeight = origBitmap.getHeight();
        int drawWidth = 0;
        int drawHeight = 0;
        int borderInCurrentZoom = 0;
        
        if (drawBorder && borderWidth != 0) {
            borderInCurrentZoom = (int) (borderWidth / scaleFactor);
            bitmapWidth += borderInCurrentZoom * 2;
            bitmapHeight += borderInCurrentZoom * 2;
            drawWidth = borderInCurrentZoom;
            drawHeight = borderInCurrentZoom;
        }
        
        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        // Colorize makes dark pixels transparent through its alpha row, so a black fill keeps them
        // dark in the PNG.
        if (colorize != null && !isShapeCrop) {
            c.drawColor(Color.BLACK);
        }
        // The crop shape is resized to the full bitmap and offset by the border, then the image is
        // clipped to it. The path is then stroked with the border width converted to bitmap
        // pixels.
        if (isShapeCrop) {
            CollagePreviewActivity.cropShape.setWH(origBitmap.getWidth(),
                    origBitmap.getHeight());
            CollagePreviewActivity.cropShape.setXY(drawWidth, drawHeight);
            c.save();
            c.clipPath(CollagePreviewActivity.cropShape.mainPath);
            if(colorize != null ){
                c.drawColor(Color.BLACK);
            }
            c.drawBitmap(origBitmap, drawWidth, drawHeight, paint);
            c.restore();
            if (borderWidth != 0) {
                Paint bPaint =  new Paint(borderPaint);
                // A copy of borderPaint, so the stroke width that onDraw uses stays on screen
                // pixels after saving.
                bPaint.setStrokeWidth(borderInCurrentZoom);
                c.drawPath(CollagePreviewActivity.cropShape.mainPath, bPaint);
            }
        } else {
            if (drawBorder && borderWidth != 0) {
                // The stroke is centred on a rectangle inset by half the border, so it runs from
                // the canvas edge to the image edge; for a 33 px border the left edge lies at x =
                // 16.
                Rect bRect = new Rect(drawWidth / 2, drawHeight / 2, origBitmap.getWidth() + drawWidth / 2 + drawWidth,
                        origBitmap.getHeight() + drawHeight / 2 + drawHeight);
                Paint bPaint = new Paint(borderPaint);
                bPaint.setStrokeWidth(borderInCurrentZoom);
                c.drawRect(bRect, bPaint);
            }

            // Replaces origBitmap with a same-size copy from PhotoUtils.scale and recycles the old
            // one before drawing.
            if (colorize != null) {
                Bitmap orig1 = PhotoUtils.scale(origBitmap, origBitmap.getWidth(), origBitmap.getHeight());
                origBitmap.recycle();
                origBitmap = null;
                origBitmap = orig1;
            }
            c.drawBitmap(origBitmap, drawWidth, drawHeight, paint);
        }
        return bitmap;
    }

    /**
     * onDraw checks origBitmap for null, so drawing after this shows at most the border.
     */
    public void clearBitmaps() {
        if(origBitmap!=null){
            origBitmap.recycle();
            origBitmap = null;
        }
        if(popArtBitmap!=null){
            popArtBitmap.recycle();
            popArtBitmap = null;
        }
        curBitmap = null;
        System.gc();
    }

    /**
     * Called when the worker finishes: it writes the filtered pixels into curBitmap, dismisses the
     * host's progress dialog and unregisters, so a later setEffects must register again.
     */
    @Override
    public void update(int filterType, Buffer dstPixels) {
        setBitmap(dstPixels);
        ((CollagePreviewActivity) getContext()).progressDialog.dismiss();
        imageOpRunnable.setFilterCallBack(null);
    }
}
