/*
 * Shows the photo being edited and applies edits to it. The working image origBitmap is drawn into
 * onDrawRect through a Paint whose ColorMatrixColorFilter chains every active color-matrix effect.
 * The overlay mBitmap, drawn through dCanvas, is the same size as the image and receives symbols,
 * text art, clip art and callouts once each is committed. Pixel effects copy origBitmap into
 * direct ByteBuffers and pass them to a shared background ImageOpRunnable, whose FilterCallback
 * writes the result back into the bitmap. Touches are routed by the mode flags on MainActivity,
 * and the done, cancel and undo methods either store the overlay in a temporary file or reload it
 * from there.
 */
package com.taldetor.android.photo.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.taldetor.android.L;
import com.taldetor.android.PhotoContext;
import com.taldetor.android.R;
import com.taldetor.android.photo.MainActivity;
import com.taldetor.android.photo.PhotoidContext;
import com.taldetor.android.photo.brush.BrushEffect;
import com.taldetor.android.photo.callout.Callout;
import com.taldetor.android.photo.clipart.ClipArt;
import com.taldetor.android.photo.effects.Effects;
import com.taldetor.android.photo.frame.Frame;
import com.taldetor.android.photo.imgop.ColorMatrixUtil;
import com.taldetor.android.photo.imgop.FilterCallback;
import com.taldetor.android.photo.imgop.ImageOpRunnable;
import com.taldetor.android.photo.sticker.StickerRes;
import com.taldetor.android.photo.textart.TextArt;
import com.taldetor.android.util.PhotoUtils;
import com.taldetor.android.util.Utils;

import dalvik.system.VMRuntime;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Implements FilterCallback so the shared ImageOpRunnable can return filtered pixels through
 * update once an automatic pixel effect finishes.
 */
public class MainView  extends View implements FilterCallback{
    
    /**
     * The two brush modes send touches to brushEffect and make revertEffect, doneEffect and
     * cancelEffect work through BrushEffect instead of the matrix fields. The automatic mode
     * applies an effect to the whole image.
     */
    public int effectMode = EFFECT_AUTOMATIC_MODE; 
    /**
     * Read by initBrushMode: the matrix type puts a color filter on the brush's under-bitmap
     * paint, and the pixel type runs a buffer filter through setEffects.
     */
    public int effectType = EFFECT_MATRIX_TYPE;
    
    public static final int EFFECT_AUTOMATIC_MODE = 2;
    public static final int EFFECT_BRUSH_MASK_MODE = 1;
    public static final int EFFECT_BRUSH_ADD_MODE = 3;
    
    public static final int EFFECT_MATRIX_TYPE = 1;
    public static final int EFFECT_PIXEL_TYPE = 2;
    /**
     * Static, so every MainView shares one worker thread. The constructor creates and starts it
     * only when the field is still null, and later instances only replace its context.
     */
    private static ImageOpRunnable imageOpRunnable;
   
    /**
     * Kept as a scalar, not a matrix. 1 leaves colors unchanged, and getEffectsMatrix always
     * builds the base matrix from this value.
     */
    private float saturation = 1f;
    /**
     * Each effect array is a 4x5 row-major color matrix, or null while that effect is off.
     * getEffectsMatrix chains the non-null ones in a fixed order, so a revert only needs to null
     * the field.
     */
    private float[] brightness = null;
    private float[] sepia = null;
    private float[] contrast = null;
    private float[] blackAndWhite = null;
    private float[] popArtColor = null;
    private float[] hue = null;    
    private float[] invert = null;
    private float[] colorize = null;
    private float[] protanomaly = null;
    private float[] tritanopia = null;
    private float[] deuteranopia = null;
    
    //Overlay bitmap for symbols, text, clipart and callouts
    private Bitmap mBitmap = null;
      
    //This bitmap contains image with any effects or original image on this progress
    public Bitmap origBitmap = null;
    
    /**
     * Draws into mBitmap. clearDraw rebinds it with setBitmap whenever mBitmap is replaced, so
     * overlay drawing always lands in the current overlay.
     */
    private Canvas dCanvas = null;
    /**
     * Pointed at origBitmap by initBuffers and written by setBitmap, so pixel results go into
     * whatever bitmap it refers to at that moment.
     */
    private Bitmap curBitmap = null;
    
    /**
     * Pixel size of origBitmap. The overlay, the flattened bitmap from getSaveBitmap and the
     * symbol coordinates are all in this space.
     */
    public int origWidth = 0;
    public int origHeight = 0;

    //Image size scaled to fit the screen
    private int scaledWidth = 0;
    /**
     * Display size at zoom 1: the original size times scaleFactor, fitted inside the screen less
     * offset.
     */
    private int scaledHeight = 0;
    
    //Vertical space subtracted from the screen height
    private int offset = 50;
    
    //Position of the image on the screen 
    public int left = 0;
    public int top = 0;

    //Current symbol
    private Bitmap symbolBitmap = null;
    /**
     * Half the symbol bitmap's size, subtracted so a placed symbol is centred on the finger.
     */
    float symbolOffsetX = 0;
    float symbolOffsetY = 0;
    /**
     * Distance from the touch to the image's top-left corner, recorded on ACTION_DOWN so a drag
     * moves the image without jumping.
     */
    float offsetX = 0;
    float offsetY = 0;
   
    /**
     * currentZoom is always 1 + zoomCount*zoomFactor. With factor 0.25 and maxZoom 6, zoomin stops
     * at zoomCount 20, which gives zoom 6.
     */
    public float currentZoom = 1.f;
    private float zoomFactor = 0.25f;
    private float maxZoom = 6f;
    private int zoomCount = 0;
    /**
     * On-screen size of the image after zoom. It is the size of onDrawRect and the divisor for the
     * brush scale in initBrushMode.
     */
    private int currentWidth = 0;
    private int currentHeight = 0;
   
    //Symbol mode
    private int counter = 0;
    /**
     * Keyed by x with y as the value. LinkedHashMap keeps insertion order, so index i is the i-th
     * symbol placed. A second symbol with exactly the same x replaces the first entry instead of
     * adding one.
     */
    private LinkedHashMap<Float, Float> currentSymbolCoordinates = new LinkedHashMap<Float, Float>();
    private LinkedHashMap<Float, Float> symbolCoordinates = new LinkedHashMap<Float, Float>();
    private float curSymbolX = 0;
    private float curSymbolY = 0;
    /**
     * Set by every ACTION_UP. The next saveDataInArray or symbolUndo then resets counter to 0 and
     * clears the flag.
     */
    private boolean afterDraw = true;
    /**
     * Screen rectangle into which both origBitmap and mBitmap are stretched, so they stay aligned
     * at any zoom or drag offset.
     */
    private Rect onDrawRect = new Rect();
    
    /**
     * Carries the chained color filter. It is used both on screen in onDraw and when flattening in
     * getSaveBitmap, so saved output matches the display.
     */
    public Paint paint = new Paint();
    private Paint onDrawPaint = new Paint();
    /**
     * After a pop-art call this holds the image from before it, so revertEffect can swap it back.
     * doneEffect recycles it.
     */
    private Bitmap popArtBitmap = null;
    
    public BrushEffect brushEffect = new BrushEffect();
    public static int previousSelectedItem = -1;
    
    /**
     * Either save flag makes clearDraw reload the overlay from tmpPath instead of starting a blank
     * one.
     */
    private boolean isHideSimbolBmp = false;
    private boolean isSaveMBitmap; 
    private boolean isSaveMBitmapSymbol = false;  
    /**
     * Direct buffers of width*4*height bytes in native order, one ARGB_8888 pixel per four bytes.
     * A 1000x750 image needs 3,000,000 bytes each. srcBB keeps the pre-effect pixels for
     * revertEffect.
     */
    private ByteBuffer srcBB;
	private ByteBuffer dstBB;
	private String tmpFileName = "tmp";
	/**
	 * Corner and rotate handle images, decoded once by initHandles. Both the hit tests and
	 * showHandle read their sizes.
	 */
	private Bitmap handle;
    private Bitmap handleRotate;
    
    public static final int ROTATE_UNDO = 1;
    public static final int ROTATE_REDO = 2;
    /**
     * Gesture kind for the current text or clip-art touch, chosen in the touch-down handlers.
     */
    private static final int ACTION_DRAG = 1;
    private static final int ACTION_ZOOM = 2;
    private static final int ACTION_ROTATE = 3;
    /**
     * Names the corner grabbed for a resize. curZoomType holds one of these constants and is
     * compared by reference.
     */
    private static final String ZOOM_RIGHT_TOP = "right_top";
    private static final String ZOOM_LEFT_TOP = "left_top";
    private static final String ZOOM_LEFT_BOTTOM = "left_bottom";
    private static final String ZOOM_RIGHT_BOTTOM = "right_bottom";
    private int currentAction = ACTION_DRAG;
    private Bitmap frameBitmap = null;
    
    private String tmpPath;
    
    private boolean showRotateHandle = true;
    private String curZoomType = null;
    private boolean isDrawHandle = false;

    /**
     * Static: while ACTION_DRAG_IMAGE is set, touches pan the image and brush painting is
     * suppressed.
     */
    public static final int ACTION_DRAG_IMAGE = 1;
    public static final int ACTION_APPLY_EFFECT = 2;
	public static boolean showZoomImage = false;
    public static int currentImageAction = ACTION_APPLY_EFFECT;
    
    private TextArt textObj = null;
    private float scaleFactor = 0;
    private ClipArt clipartObj = null;
    private Callout callout = null;
        
    /**
     * Frame placement on screen, set by initFrameProperties. doneFrame uses these to move the
     * image into frame pixel space.
     */
    private int xposFrame = 0;
    private int yposFrame = 0;
    
    private int scaledFrameWidth = 0;
    private int scaledFrameHeight = 0;
    
    private float frameScaleFactor = 0; 
    private int frameOrigWidth = 0;
    private int frameOrigHeight = 0;
    private Rect frameRect = new Rect();
    
    static public Rect rotateIconContainer;
    static public Rect zoomIconContainer;
    
    /**
     * Uses the activity's resize size when both dimensions are set, loads origBitmap, then fits it
     * to the screen. On a 480x800 display with offset 50, a 1200x900 image gives scaleFactor
     * min(0.4, 0.833) = 0.4, so it shows at 480x360. Any exception shows a toast and finishes the
     * activity.
     */
    public MainView(Context context, int imgWidth, int imageHeight) {
        super(context);
        
        int initWidth = imgWidth;
        int initHeight = imageHeight;
        
        try
        {
            if (MainActivity.resizedWidth != 0 && MainActivity.resizedHeight != 0){
                initWidth = MainActivity.resizedWidth;
                initHeight = MainActivity.resizedHeight;
            }
            
            initOrigBitmaps(initWidth, initHeight);
            scaleFactor = Math.min((float)getContext().getResources().getDisplayMetrics().widthPixels/origWidth, (float)(getContext().getResources().getDisplayMetrics().heightPixels-offset)/origHeight);
            scaledWidth = (int)(origWidth*scaleFactor);
            scaledHeight = (int)(origHeight*scaleFactor);
                                                
            initDefaultProperties();                        
                
            // The overlay matches the image's pixel size, so everything committed to it is in
            // image coordinates. Drawing it into the same onDrawRect keeps it aligned with the
            // photo.
            mBitmap = Bitmap.createBitmap(origWidth, origHeight, Bitmap.Config.ARGB_8888); 
            dCanvas = new Canvas(mBitmap);
              
            // Starts the worker thread only once for the process.
            if (imageOpRunnable == null) {
            	imageOpRunnable = new ImageOpRunnable();
            	Thread imageOpThread = new Thread(imageOpRunnable);
            
            	imageOpThread.start();
            }        
            imageOpRunnable.context = this.getContext();
            System.gc();
            dumpMemory();
        }
         catch (Exception e){
            Utils.showToastShort(getContext(), "Please try again");
            ((MainActivity) getContext()).finish();
        }
    }
    
    
    
    /**
     * Resets zoom and action state and centres the image at its fitted size. It also restores
     * zoomFactor to 0.25 after frame mode's 0.12. With the example above, left is (480-480)/2 = 0
     * and top is (800-50-360)/2 = 195.
     */
    public void initDefaultProperties(){
        currentZoom = 1f;
        zoomCount = 0;
        zoomFactor = 0.25f;
        currentImageAction = ACTION_APPLY_EFFECT;
        
        currentWidth = scaledWidth;
        currentHeight = scaledHeight;
      
        left = (getContext().getResources().getDisplayMetrics().widthPixels-scaledWidth)/2;
        top = (getContext().getResources().getDisplayMetrics().heightPixels-offset-scaledHeight)/2;   
      
        onDrawRect.set(left, top, scaledWidth+left, scaledHeight+top);   
        invalidate();
    }
    
    public MainView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Picks which file to decode, decodes it at the requested size, and replaces origBitmap with a
     * mutable ARGB_8888 bitmap. Exceptions are printed and swallowed, so on failure the earlier
     * state is left as it is.
     */
    private void initOrigBitmaps(int width, int height){
        //Loading bitmap 
        try{
            Bitmap tBitmap = null;
            
            String path = PhotoContext.getContext().getOriginalImagePath();
            L.d("path from MainView********" + path);
            
            //If it's not true, then we have a some actions with image for example: crop, rotate etc
            if(MainActivity.isRotate || MainActivity.isCroppedRevert || (MainActivity.resizedHeight != 0 && MainActivity.resizedWidth != 0) || MainActivity.isRevertResize){
                // Any rotate, crop-revert or resize state reads the most recent saved image
                // instead of the original.
                path = ((MainActivity) getContext()).getRecentImagePath();             
            }
            
            // The revert-resize flag is consumed here, so it affects only one load.
            if ((MainActivity.resizedHeight != 0 && MainActivity.resizedWidth != 0) || MainActivity.isRevertResize)
                MainActivity.isRevertResize = false;
            
            //Set path of cropped photo for decoding
            if (MainActivity.isCropped && !MainActivity.isCroppedRevert)     
            {
                // An active, unreverted crop overrides the path chosen above.
                path = MainActivity.croppedPath;
            }
            
            // A crop with no resize is decoded at full size; every other case goes through the
            // scaled decoder.
            if (MainActivity.isCropped && !MainActivity.isCroppedRevert && (MainActivity.resizedHeight == 0 || MainActivity.resizedWidth == 0)){
                tBitmap = BitmapFactory.decodeFile(MainActivity.croppedPath);
            }
            else{
                    int rotate = 0;
                    
                    // The stored orientation from PhotoContext is applied only when decoding the
                    // original path. Any other path is decoded with rotate 0.
                    if(path.equals(PhotoidContext.originalPath)){
                        rotate = PhotoContext.getContext().getImageOrientation();
                    }
                    
                    try{
                        tBitmap =  PhotoUtils.getScaledBitmapFromRealPath(path, width, height, rotate);
                        }catch(Exception e){
                            e.printStackTrace();
                    }      
                }
            

            //Clear original bitmap
            if (origBitmap != null){
                origBitmap.recycle();
                origBitmap = null;
            }
                      
            //Rotation logic
            if (MainActivity.isRotate){
               // The total rotation is rotateCount*rotateFactor, taken from the activity's
               // counters that rotate changes.
               origBitmap = PhotoUtils.getRotatedBitmap(tBitmap, MainActivity.rotateCount*MainActivity.rotateFactor);                     
            }
            else{
                //Convert a bitmap to 4 bytes per pixel
                try{
                    // The copy is mutable and 4 bytes per pixel, which setBitmap's
                    // copyPixelsFromBuffer and the width*4*height buffers require. On
                    // OutOfMemoryError it retries once after a gc.
                    origBitmap = tBitmap.copy(Bitmap.Config.ARGB_8888, true);                
                } catch (OutOfMemoryError e) {
                    System.gc();
                    origBitmap = tBitmap.copy(Bitmap.Config.ARGB_8888, true);
                }
            }              
            origWidth = origBitmap.getWidth();
            origHeight = origBitmap.getHeight();
     
            // Recycles the decoded source only when it is a different object from origBitmap, so a
            // helper that returns its input does not free the live image.
            if (tBitmap != origBitmap){   
                tBitmap.recycle(); 
            }
            System.gc();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Callout mode takes every event. Otherwise brush painting and image dragging run first, then
     * each action goes to the text, clip-art or symbol handler for the active mode. Returning
     * false on ACTION_DOWN lets Android stop sending the rest of that gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {  
     
       boolean handled;
        
       float x = event.getX();
       float y = event.getY();
         
        if(MainActivity.isCalloutModeActive){
            handled = callout.onTouchEvent(event);
            invalidate();
        }
        else{
            
            if (MainActivity.isEffectModeActive){
                if ((effectMode == EFFECT_BRUSH_ADD_MODE || effectMode ==  EFFECT_BRUSH_MASK_MODE) && currentImageAction == ACTION_APPLY_EFFECT){
                    // Converts to coordinates relative to the image's top-left on screen.
                    // BrushEffect maps these to image pixels with the scale given in
                    // initBrushMode.
                    brushEffect(event.getAction(), (int)(x-left), (int)(y-top));
                }
            }
            
            //Drag image
            if (currentImageAction == ACTION_DRAG_IMAGE){
                dragImage(event.getAction(), x, y);
            }
            
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                        
                if (MainActivity.isTextModeActive){
                    // The text and clip-art handlers return false when the touch misses the object
                    // and its handles, so the gesture is not claimed.
                    handled = text_touch_down(x, y);
                    return handled;
                }
                
                if (MainActivity.isClipartModeActive){
                    handled = clipart_touch_down(x, y);
                    return handled;
                }
                
                if(MainActivity.isSymbolModeActive){
                    symbol_touch_start(x, y);
                }
                
                break;
            case MotionEvent.ACTION_MOVE:
                
                if (MainActivity.isTextModeActive){
                    text_touch_move(x, y);
                }
                
                if (MainActivity.isClipartModeActive){
                    clipart_touch_move(x, y);
                }
                
            break;
            case MotionEvent.ACTION_UP:
                // Runs on every ACTION_UP in any mode; the method checks symbol mode itself, but
                // always sets afterDraw.
                symbol_touch_up();

                if (MainActivity.isTextModeActive){
                    text_touch_up();
                }
                
                if (MainActivity.isClipartModeActive){
                    clipart_touch_up();
                }
                break;
            }
            handled = true;
        }
        return handled;
    }

    /**
     * Draws in layers: filtered photo, overlay, then live text or clip art in screen coordinates
     * with their handles, the frame at its own fixed rectangle, and the callout on top. Text and
     * clip art reach the overlay only when they are committed.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        L.d("MOMORY**********************"); 
        dumpMemory();
        
        if (origBitmap != null){
            canvas.drawBitmap(origBitmap, null, onDrawRect, paint);
            
            if(!isHideSimbolBmp && mBitmap != null){
                canvas.drawBitmap(mBitmap, null, onDrawRect, onDrawPaint);
            }
            
            if(MainActivity.isTextModeActive){
                // Offset 0 and scale 1 keep the live text in screen coordinates.
                // drawTextartOnMBitmap passes the image offset and scale instead.
                drawText(canvas, 0f, 0f, 1f);
                if (isDrawHandle){
                     showHandle(canvas, textObj.trect, textObj.handleRectPaint, textObj.centerX, textObj.centerY, textObj.textRotateDegree);
                }
            }
                
            if(MainActivity.isClipartModeActive){
                drawClipArt(canvas, 0f, 0f, 1f, new Paint());
                if (isDrawHandle)
                    showHandle(canvas, clipartObj.crect, clipartObj.handleRectPaint, clipartObj.centerX, clipartObj.centerY, clipartObj.rotateDegree);
            }
                       
            if (MainActivity.isFrameModeActive){
                // The frame uses frameRect, which is fixed at setup, so panning or zooming moves
                // the image under a stationary frame.
                if(frameBitmap != null)
                    canvas.drawBitmap(frameBitmap, null, frameRect, null);      
            }
            
            if (MainActivity.isCalloutModeActive){
                callout.drawCallout(canvas);
            }
           
        }
     
     }

    /**
     * Writes the overlay as PNG, which keeps its transparency, always under the same file name.
     * tmpPath remembers where, so clearDraw can reload the last committed state.
     */
    private void saveMBitmapToTmpFile(){
        File file = PhotoUtils.saveBitmapToSdCard(getResources().getString(R.string.resent_dir), tmpFileName, mBitmap, getContext(), Bitmap.CompressFormat.PNG, false); 
        tmpPath = file.getAbsolutePath();
    }
    
    /**
     * Changes only the activity's rotation counter. The pixels are rotated when initOrigBitmaps
     * next runs with isRotate set.
     */
    public void rotate(int type){
        if (type == ROTATE_REDO){
            MainActivity.rotateCount++;   
        }
        
        if (type == ROTATE_UNDO){
            MainActivity.rotateCount--;     
        }
        invalidate(); 
    }

    /**
     * Adds the symbol just placed, then rebuilds the history without the undone entries. With 5
     * symbols and 2 undone (counter -2), a new symbol makes the size 6, the loop copies the first
     * 6-2-1 = 3, and the new one is added last, leaving 4. initDrawingArray then resets counter.
     */
    private void saveDataInArray(){
        symbolCoordinates.put(curSymbolX, curSymbolY);
                                
        currentSymbolCoordinates = new LinkedHashMap<Float, Float>();
                                
        //Copy all data on array before undo actions
        for (int i = 0; i < symbolCoordinates.size()+counter-1; i++  ){
            // Converts the key set to an array on each pass to reach the i-th inserted key by
            // position.
            float key = (Float) symbolCoordinates.keySet().toArray()[i];  
            currentSymbolCoordinates.put(key, symbolCoordinates.get(key));
        }       
        currentSymbolCoordinates.put(curSymbolX, curSymbolY);  
                                
        initDrawingArray();
    }
    
    /**
     * Replaces the overlay with either the last committed state from tmpPath or a blank image of
     * the original size, and rebinds dCanvas to it. It needs tmpPath to have been written whenever
     * a save flag is set.
     */
    private void clearDraw(){
        mBitmap.recycle();
        mBitmap = null;
      
        if (isSaveMBitmap || isSaveMBitmapSymbol){
            Bitmap  b = BitmapFactory.decodeFile(tmpPath);
            // The decoded file is copied so the overlay is mutable and ARGB_8888, which the Canvas
            // needs.
            mBitmap = b.copy(Bitmap.Config.ARGB_8888, true);
            b.recycle();
        }
        else{
            mBitmap = Bitmap.createBitmap(origWidth, origHeight, Bitmap.Config.ARGB_8888);
        }
        dCanvas.setBitmap(mBitmap);
    } 
    
    /**
     * Drops the symbol history and frees the symbol bitmap. For non-zero symbol types that bitmap
     * is the shared StickerRes.downloadedBitmap.
     */
    private void clearSymbolData(){     
        symbolCoordinates = new LinkedHashMap<Float, Float>();
        
        if (symbolBitmap != null){
            symbolBitmap.recycle();
            symbolBitmap = null;
        }
    }
    
    /**
     * Clears only the symbol-save flag. If isSaveMBitmap was set by an earlier commit, clearDraw
     * still reloads the overlay from the temporary file instead of blanking it.
     */
    public void cancel(){
        isSaveMBitmapSymbol = false;
        clearDraw();
        clearSymbolData();
        counter = 0;
        invalidate();
    }
    
    /**
     * Resets the undo counter when the last event was a touch-up, then uses the rebuilt history.
     */
    private void initDrawingArray(){
        if (afterDraw){
            counter = 0;
            afterDraw = false;
        }
        
        symbolCoordinates = currentSymbolCoordinates;
    }
    
    /**
     * Rebuilds the overlay from its base state and redraws the first size+counter symbols, all
     * with the current symbolBitmap. With 4 symbols and counter -1, the first 3 are drawn.
     */
    private void reDraw(){
        clearDraw();
        for (int i = 0; i < symbolCoordinates.size()+counter  ; i++  ){           
            float xCord = (Float) symbolCoordinates.keySet().toArray()[i];
            float yCord = symbolCoordinates.get(xCord);
            
            if(symbolBitmap != null && !symbolBitmap.isRecycled()){
                dCanvas.drawBitmap(symbolBitmap, xCord, yCord, new Paint());
            }
        }
        invalidate();
    }
    
    //Base saturation effects
    public void saturation(int size){
        if (size != -1){
            if (size >= 50)
                saturation = 1f+ (float)(size-50)/50; 
         
            if (size < 50)
                saturation = 1f - (float)(50-size)/50;
        }
        initPaint();
    }
    
    /**
     * Adds size-100 to R, G and B in 0-255 units, so 100 is neutral and 150 brightens every
     * channel by 50. -1 keeps the previous matrix.
     */
    public void brightness(int size){
        if (size != -1){
            brightness = new float[] {
                    1, 0, 0, 0, size-100, 
                    0, 1, 0, 0, size-100,
                    0, 0, 1, 0, size-100,
                    0, 0, 0, 1, 0 };
        }
        initPaint(); 
    }
    
    /**
     * Flattens the current image, its filter and the overlay, halves it, and tiles four
     * differently tinted copies in a 2x2 grid. The grid is sized from the scaled part, so a
     * 1001-pixel-wide image gives 500-pixel tiles and a 1000-pixel grid. The new grid becomes
     * origBitmap and the previous image moves into popArtBitmap for revertEffect.
     */
    public void popArt(){
        //Render the current image with its effects
        Bitmap bitmap = getSaveBitmap();
        
        int scWidth = bitmap.getWidth()/2;
        int scHeight = bitmap.getHeight()/2;
   
        Bitmap part = PhotoUtils.scale(bitmap, scWidth, scHeight); 
        int partWidth = part.getWidth();
        int partHeight = part.getHeight();
     
        //Filling a mapping canvas
        popArtBitmap = Bitmap.createBitmap(partWidth*2, partHeight*2, Bitmap.Config.ARGB_8888);
        Canvas canvas4 = new Canvas(popArtBitmap);
        // The whole canvas is filled with one solid color before the tiles are drawn.
        canvas4.drawColor(0xFF292929);
         
        Paint partPaint = new Paint();
        // The same Paint is given a new COLORIZE filter before each tile, so each quadrant gets
        // its own tint value.
        ColorMatrixUtil.filter(Effects.COLORIZE, 255, partPaint);
        canvas4.drawBitmap(part, 0, 0, partPaint);
         
        ColorMatrixUtil.filter(Effects.COLORIZE, 27, partPaint);
        canvas4.drawBitmap(part, partWidth, 0, partPaint);
         
        ColorMatrixUtil.filter(Effects.COLORIZE, 120, partPaint);
        canvas4.drawBitmap(part, 0, partHeight, partPaint);
         
        ColorMatrixUtil.filter(Effects.COLORIZE, 200, partPaint);
        canvas4.drawBitmap(part, partWidth, partHeight, partPaint);
        // The grid is drawn upright, so the rotation counter is reset to match the new origBitmap.
        MainActivity.rotateCount = 0; 
        
        bitmap.recycle();
        part.recycle();
        
        //Swap bitmaps
        Bitmap tBitmap = popArtBitmap;
        popArtBitmap = origBitmap;  
        origBitmap = tBitmap;
        invalidate();
    }
    
    /**
     * Same 2x2 layout and swap as popArt, but each tile uses the POP_ART_COLOR filter with its own
     * value.
     */
    public void popArt3(){
        //Render the current image with its effects
        Bitmap bitmap = getSaveBitmap();
        
        int scWidth = bitmap.getWidth()/2;
        int scHeight = bitmap.getHeight()/2;
   
        Bitmap part = PhotoUtils.scale(bitmap, scWidth, scHeight); 
        int partWidth = part.getWidth();
        int partHeight = part.getHeight();
     
        //Filling a mapping canvas
        popArtBitmap = Bitmap.createBitmap(partWidth*2, partHeight*2, Bitmap.Config.ARGB_8888);
        Canvas canvas4 = new Canvas(popArtBitmap);
        canvas4.drawColor(0xFF292929);
         
        Paint partPaint = new Paint();      
        ColorMatrixUtil.filter(Effects.POP_ART_COLOR, 207, partPaint);
        canvas4.drawBitmap(part, 0, 0, partPaint);
        
        ColorMatrixUtil.filter(Effects.POP_ART_COLOR, 140, partPaint);
        canvas4.drawBitmap(part, partWidth, 0, partPaint);
        
        ColorMatrixUtil.filter(Effects.POP_ART_COLOR, 45, partPaint);
        canvas4.drawBitmap(part, 0, partHeight, partPaint);
        
        ColorMatrixUtil.filter(Effects.POP_ART_COLOR, 170, partPaint);
        canvas4.drawBitmap(part, partWidth, partHeight, partPaint);
        MainActivity.rotateCount = 0;
        
        bitmap.recycle();
        part.recycle();
        
        //Swap bitmaps
        Bitmap tBitmap = popArtBitmap;
        popArtBitmap = origBitmap;  
        origBitmap = tBitmap;
        invalidate();
    }
    
    /**
     * Builds a single row of four tiles, each origWidth/4 wide and full height, tinted with the
     * colorArray values in order. A 1000x750 image gives four 250x750 tiles. The source is decoded
     * from MainActivity.croppedPath, not from origBitmap, so current filters and the overlay are
     * not included.
     */
    public void popArt2(){
        int [] colorArray = { 216, 110, 83, 27};
    
        int partWidth = origWidth/colorArray.length;
        int partHeight = origHeight;
        
        Bitmap cropedBitmap = BitmapFactory.decodeFile(MainActivity.croppedPath);
        Bitmap part = PhotoUtils.scale(cropedBitmap, partWidth, partHeight); 
        cropedBitmap.recycle();
        
        popArtBitmap = Bitmap.createBitmap(part.getWidth()*colorArray.length, part.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas4 = new Canvas(popArtBitmap);
        canvas4.drawColor(0xFF292929);
         
        Paint partPaint = new Paint();     
        
        for (int i = 0; i < colorArray.length; i++){
            ColorMatrixUtil.filter(Effects.COLORIZE, colorArray[i], partPaint);
            canvas4.drawBitmap(part, part.getWidth()*i, 0, partPaint);  
        }
        
        MainActivity.rotateCount = 0;
        
        part.recycle();
        
        //Swap bitmaps
        Bitmap tBitmap = popArtBitmap;
        popArtBitmap = origBitmap;  
        origBitmap = tBitmap;
        invalidate();
    }
    
    /**
     * Fixed matrix with no parameter, so repeated calls only rebuild the same filter.
     */
    public void sepiaTone() {
       sepia = new float[] {
                        0.14f, 0.45f, 0.05f, 0, 0, 
                        0.12f, 0.39f, 0.04f, 0, 0,
                        0.08f, 0.28f, 0.03f, 0, 0,
                        0    , 0    , 0    , 1, 0 };

        initPaint();
    }
     
    /**
     * Each output channel becomes size*(R+G+B) - 30720, the same in all three rows, so the result
     * is gray. Output is clamped to 0..255, so at size 100 a pixel whose channel sum is at most
     * about 307 turns black and one at 310 or more turns white.
     */
    public void blackAndWhite(int size){
        float temp1 = size;
        float temp2 = size;
        float temp3 = size;
        float temp4 = -256f*120;

        blackAndWhite = new float[] {
                                   temp1, temp2, temp3, 0, temp4, 
                                   temp1, temp2, temp3, 0, temp4,
                                   temp1, temp2, temp3, 0, temp4,
                                   0    , 0    , 0    , 1, 0 };
       initPaint();
    }
     
     /**
      * Chooses a color along ColorMatrixUtil.mainColors at size/255, then maps each channel c to
      * (c*100/255)*(R+G+B) - c*30000/255 in integer arithmetic. With r=255 the red row is 100*sum
      * - 30000, so red appears once the channel sum passes 300. With r=0 red is always 0, giving a
      * two-tone image in the chosen color.
      */
     public void popArtColor(int size){
        float unit = (float)size/255;
        int color = interpColor(ColorMatrixUtil.mainColors, unit);
        
        int a = (color >> 24) & 0xFF;
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = (color >> 0) & 0xFF;
        
        popArtColor = new float[] {
                        r*100/255, r*100/255, r*100/255, 0, r*-30000/255,
                        g*100/255, g*100/255, g*100/255, 0, g*-30000/255,
                        b*100/255, b*100/255, b*100/255, 0, b*-30000/255,
                        0  , 0  , 0  , 1, 0 };
        initPaint();  
     }
     
     /**
      * Uses the same 0-100 mapping as saturation, scaling R, G and B about zero: 75 gives 1.5 and
      * 25 gives 0.5. -1 leaves any existing matrix as it is.
      */
     public void contrast (int size){
         float cont = 0.6f;
         
         if (size != -1){
             if (size >= 50)
                 cont = 1f+ (float)(size-50)/50; 
             
             if (size < 50)
                 cont = 1f - (float)(50-size)/50;
            
             contrast = new float[] {
                                cont, 0,    0,    0, 0, 
                                0,    cont, 0,    0, 0,
                                0,    0,    cont, 0, 0,
                                0,    0,    0,    1, 0 }; 
         }      
         initPaint();  
    }
     
     /**
      * One builder serves two effects: the flag chooses whether the matrix is stored as invert or
      * as colorize.
      */
     public void invert(int size, boolean isinvert){
         if (isinvert)
             invert = getInvert(size, isinvert);
         else
             colorize = getInvert(size, isinvert);
          initPaint(); 
     }
      
     /**
      * Picks a color from the slider, as popArtColor does. For invert each channel becomes the
      * color's channel minus the pixel's channel. For colorize the color is added to the pixel,
      * and the alpha row makes alpha equal to a/255 times the average of R, G and B. For example,
      * with a=255 a pixel at (90, 90, 90) gets alpha 90, so dark areas turn transparent.
      */
     private float[] getInvert(int size, boolean isinvert){
         int a ;
         int r ;
         int g ;
         int b ;
         float m ;
         float ac ;
         
        //Gradient color
         float unit = (float)size/255;
         int color = interpColor(ColorMatrixUtil.mainColors, unit);
         a = (color >> 24) &0xFF;
         r = (color >> 16) &0xFF;
         g = (color >> 8) &0xFF;
         b = (color >> 0) &0xFF;
         
         // For invert the alpha row is a small negative weight plus the color's full alpha. For
         // colorize there is no constant, only a one-third weight on each channel.
         m = a/255f * ((isinvert) ? -0.001f : 0.333333f);
         ac = (isinvert) ? (a*1.f) : (a*0);
         
        //invert 
        return ( new float[] {
                                 (isinvert) ? -1 : 1, 0, 0, 0, r, 
                                 0, (isinvert) ? -1 : 1, 0, 0, g ,
                                 0, 0, (isinvert) ? -1 :1, 0, b ,
                                 m, m, m, 0  , ac });
     }
     
     /**
      * Fixed matrix whose rows each sum to 1, so grays keep their value while hues shift. The same
      * holds for the tritanopia and deuteranopia matrices.
      */
     public void protanomaly(){
        protanomaly = new float[] {
                                0.817f, 0.183f, 0,     0, 0,
                                0.333f, 0.667f, 0,     0, 0,
                                0,      0.125f, 0.875f,0, 0,
                                0,      0,      0,     1, 0 };             
         initPaint();
     }
     
     public void tritanopia(){
        tritanopia = new float[] {
                                    0.950f, 0.050f, 0, 0, 0,
                                    0,      0.433f, 0.567f, 0, 0,
                                    0,      0.475f, 0.525f, 0, 0,
                                    0,      0,      0,     1, 0  };    
         initPaint();
     }
     
     public void deuteranopia(){
        deuteranopia = new float[] {
                                    0.625f, 0.375f, 0, 0, 0,
                                    0.7f,   0.3f,   0, 0, 0,
                                    0,      0.3f,   0.7f, 0, 0,
                                    0,      0,      0, 1, 0  }; 
         initPaint();
     }
   
     public void hue(int size){     
         hue = getHue(size);
         initPaint();     
     }
           
    /**
     * Rotates hue by size degrees around the axis weighted by lumR, lumG and lumB. At 0 degrees
     * cos is 1 and sin is 0, and each row reduces to the identity. The array has five rows, but
     * ColorMatrix.set reads only its first 20 values.
     */
    private float[] getHue(int size){
        
        //Compute the rotation matrix for hue adjustment.
        //Make sure that the input parameter is the angles to rotate in degree
        //[0-360]
        float deg = size;
        // Converts degrees to radians with a five-digit pi.
        float p_val = (float)(3.14159 * deg / 180); // degree to radian
        float cosVal = (float)Math.cos(p_val);
        float sinVal = (float)Math.sin(p_val);
        float lumR = 0.213f;
        float lumG = 0.715f;
        float lumB = 0.072f;
    
        float[] hue = new float[]{
                             (lumR + (1 - lumR) * cosVal + (-lumR * sinVal)), (lumG + (-lumG * cosVal) + (-lumG * sinVal)), (lumB + (-lumB * cosVal) + ((1-lumB) * sinVal)), 0, 0,
                             (float)(lumR + (-lumR * cosVal) + (0.143 * sinVal)),   (float)(lumG + ((1 - lumG) * cosVal) + (0.14 * sinVal)), (float)(lumB + (-lumB * cosVal) + (-0.283 * sinVal)), 0, 0,
                             (lumR + (-lumR * cosVal) + (-(1-lumR) * sinVal)), (lumG + (-lumG * cosVal) + (lumG * sinVal)), (lumB + ((1 - lumB) * cosVal) + (lumB * sinVal)), 0, 0,
                             0, 0, 0, 1f, 0,
                             0, 0, 0, 0, 1 };       

        return hue;
   }
     
    /**
     * Rebuilds the whole chain on every change, so the order in which effects were turned on does
     * not matter; only the fixed order in getEffectsMatrix does.
     */
    private void initPaint(){
        ColorMatrixColorFilter colorMatrix = new ColorMatrixColorFilter(getEffectsMatrix());    
        paint.setColorFilter(colorMatrix);           
        invalidate(); 
    }
    
    /**
     * Starts from the saturation matrix and chains each non-null effect in the array's order.
     * setConcat(cm, cm2) gives a matrix that applies cm2 first and then cm, so later array entries
     * act on the pixel first and saturation acts last.
     */
    private ColorMatrix getEffectsMatrix(){
        float[][] effects = {brightness, hue, invert, colorize, contrast, sepia, 
                protanomaly, deuteranopia, tritanopia, blackAndWhite, popArtColor};
         
        ColorMatrix cm = new ColorMatrix();
        ColorMatrix cm1 = new ColorMatrix();
 
        cm1.setSaturation(saturation);
        cm.set(cm1);
         
        for (int i = 0; i < effects.length; i++){
        	if (effects[i] != null) {
	            //Connect a matrix of filters
	            ColorMatrix cm2= new ColorMatrix();
	            cm2.set(effects[i]);
	         
	            cm.setConcat(cm, cm2);  
        	}
        }
        return cm;
    }
    
    /**
     * Linear interpolation across a color list. With 5 colors and unit 0.6, p is 2.4, so the
     * result is 40% of the way from colors[2] to colors[3]. Values at or below 0 give the first
     * color, and values at or above 1 give the last.
     */
    private int interpColor(int colors[], float unit) {
        if (unit <= 0) {
            return colors[0];
        }
       
        if (unit >= 1) {
            return colors[colors.length - 1];
        }
        float p = unit * (colors.length - 1);
        
        int i = (int)p;
        p -= i;
        
        // now p is just the fractional part [0...1) and i is the index
        int c0 = colors[i];
        int c1 = colors[i+1];

        int a = ave(Color.alpha(c0), Color.alpha(c1), p);
        int r = ave(Color.red(c0), Color.red(c1), p);
        int g = ave(Color.green(c0), Color.green(c1), p);
        int b = ave(Color.blue(c0), Color.blue(c1), p);
        
        return Color.argb(a, r, g, b); 
    }
    
    /**
     * Rounded linear blend of one channel: s=100, d=200, p=0.4 gives 140.
     */
    private int ave(int s, int d, float p) {
        return s + Math.round(p * (d - s));
    }
    
    //Init necessary array for color filters from bitmap
    private void initBuffers(){   
        dumpMemory();
       
        // Because we need it for the effects
        curBitmap = origBitmap;
        int width = curBitmap.getWidth();
        int height = curBitmap.getHeight();
         
        if (srcBB == null) {
        	try {
				srcBB = ByteBuffer.allocateDirect(width * 4 * height);
			} catch (OutOfMemoryError e) {
				System.gc();
				srcBB = ByteBuffer.allocateDirect(width * 4 * height);
			}
            srcBB.order(ByteOrder.nativeOrder());
        }
         
        // copyPixelsToBuffer writes from the current position and advances it, so the position is
        // reset before and after each copy.
        srcBB.position(0);
       
        curBitmap.copyPixelsToBuffer(srcBB);
        srcBB.position(0);
        
        if (dstBB == null) {
        	try {
        		dstBB = ByteBuffer.allocateDirect(width * 4 * height);
			} catch (OutOfMemoryError e) {
				System.gc();
				dstBB = ByteBuffer.allocateDirect(width * 4 * height);
			}
            dstBB.order(ByteOrder.nativeOrder());
        }
        
        curBitmap.copyPixelsToBuffer(dstBB);
        dstBB.position(0);
     
    }
    
    /**
     * Refills the buffers and hands one effect to the worker thread. The call returns before the
     * pixels change, and the result arrives later through the registered callback. Unknown effect
     * ids return without starting any work, and this view stays registered as the callback.
     */
    public void setEffects(final int effect){
        int width, height;
        
        L.d("photoid", "before effect:");
        dumpMemory();
                
        imageOpRunnable.setFilterCallBack(this);
        initBuffers();
    
        width = curBitmap.getWidth();
        height = curBitmap.getHeight();
    
        L.d("setEffects ", "src: ", srcBB, " dst: ", dstBB);
        switch(effect){
            case Effects.SHEAR:
            	imageOpRunnable.filter(Effects.SHEAR, srcBB, dstBB, width, height);
                break;
            case Effects.OIL:
            	imageOpRunnable.filter(Effects.OIL, srcBB, dstBB, width, height);
                break;
            case Effects.SOLARIZATION:
            	imageOpRunnable.filter(Effects.SOLARIZATION, srcBB, dstBB, width, height);
                break;
            case Effects.RELIEF_MAP:
                {
                    // Effects that work in place get only dstBB, freshly copied, with a null
                    // output. srcBB therefore still holds the untouched pixels for revertEffect.
                    curBitmap.copyPixelsToBuffer(dstBB);
                    dstBB.position(0);
                    
                    imageOpRunnable.filter(Effects.RELIEF_MAP, dstBB, null, width, height);
                }
                break;
            case Effects.CARICATURE:
            	// Passes half the width, half the height and 0 as the extra arguments for this
            	// filter.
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
            case Effects.BATHROOM_1:
                {
                    curBitmap.copyPixelsToBuffer(dstBB);
                    dstBB.position(0);
                    
                    imageOpRunnable.filter(Effects.BATHROOM_1, dstBB, null, width, height);
                }
                break;
            case Effects.BATHROOM_2:
            	imageOpRunnable.filter(Effects.BATHROOM_2, srcBB, dstBB, width, height);
                break;
            case Effects.BLUR:
            	imageOpRunnable.filter(Effects.BLUR, srcBB, dstBB, width, height, 3);
                break;
            case Effects.PIXELIZE:
            	imageOpRunnable.filter(Effects.PIXELIZE, srcBB, dstBB, width, height, 6);  
                break;
            case Effects.CONVOLUTION_EMBOSS:
                {
                    //Create an Emboss matrix kernel.
                    int[] emboss = new int[9];
                     // Nine kernel weights. The emboss weights sum to 0 and use bias 128, the edge
                     // kernel also sums to 0 (-4 plus four 1s), and the sharpen kernel sums to 1
                     // (eight -1s and a centre of 9).
                     emboss[0 ] = -1;
                     emboss[8] = 1;
                    emboss[2] = emboss[6] = 0;
                    emboss[1] = emboss[3] = emboss[5] = emboss[7] = 0;
                    emboss[4] = 0;
                    int bias=128;
                    
                    imageOpRunnable.convolution(srcBB, dstBB, width, height, emboss, 1, bias);
                }
                break;
            case Effects.CONVOLUTION_ENHANCED_EDGES:
                {  
                	// Presets for the Edge Detection.
                    int[] enh_edg = new int[9];
                    enh_edg[0] = enh_edg[2] = enh_edg[6] = enh_edg[8] = 0;
                    enh_edg[1] = enh_edg[3] = enh_edg[5] = enh_edg[7] = 1;
                    enh_edg[4] = -4;
                    int bias=0;
                    
                    imageOpRunnable.convolution(srcBB, dstBB, width, height, enh_edg, 1, bias);
                }
                break;
            case Effects.CONVOLUTION_SHARPEN: 
                {
                    //Create a Sharpen matrix.
                    int[] sharpen = new int[9];
                    sharpen[0] = sharpen[1] = sharpen[2] = sharpen[3] = sharpen[5] = sharpen[6] = sharpen[7] = sharpen[8] = -1;
                    sharpen[4] = 9;
                    int bias=0;
                    imageOpRunnable.convolution(srcBB, dstBB, width, height, sharpen, 1, bias);
                }
                break;
            case Effects.GRAYSCALE:
            	imageOpRunnable.filter(Effects.GRAYSCALE, srcBB, dstBB, width, height);
                break;
            case Effects.NEGATIVE:
                {
                    curBitmap.copyPixelsToBuffer(dstBB);
                    dstBB.position(0);
                    
                    imageOpRunnable.filter(Effects.NEGATIVE, dstBB, null, width, height);
                }
                break;
            case Effects.POP_COLOR:
            	imageOpRunnable.filter(Effects.POP_COLOR, srcBB, dstBB, width, height);
                break;
            default:
                return;
        }
    }
    
    /**
     * Prepares brush painting with a mutable copy of the current image. The scale maps on-screen
     * brush positions to image pixels: a 1200-pixel-wide image shown at 480 gives scaleX 2.5, so a
     * touch 100 pixels in paints pixel 250.
     */
    public void initBrushMode(int mode, int currentEffect){    
        brushEffect.setMode(mode);
        initBuffers();

        float scaleX = (float)curBitmap.getWidth()/currentWidth;
        float scaleY = (float)curBitmap.getHeight()/currentHeight;
        Bitmap bm = curBitmap.copy(Bitmap.Config.ARGB_8888, true);
        
        if (effectType == EFFECT_MATRIX_TYPE){     
            brushEffect.init(bm, curBitmap, scaleX, scaleY, srcBB, this, currentEffect);
                   
            // The matrix type shows the brush's over-bitmap as the image and centres the seek bar,
            // then filters the under-bitmap paint at that level.
            curBitmap = origBitmap = brushEffect.getOverBmp();
            
            ((MainActivity)getContext()).seekBar.setProgress(((MainActivity)getContext()).seekBar.getMax()/2);
            ColorMatrixUtil.filter(currentEffect, ((MainActivity)getContext()).seekBar.getProgress(), brushEffect.getUnderBmpPaint());
        }
        
        else if (effectType == EFFECT_PIXEL_TYPE){          
            ((MainActivity)getContext()).progressDialog = ProgressDialog.show(getContext(), "", "Working...", true, true); 
           
            brushEffect.init(bm, curBitmap, scaleX, scaleY, srcBB, this, currentEffect);
            // The pixel type starts the filter, then replaces the callback that setEffects
            // registered with one that also finishes the brush setup.
            setEffects(currentEffect);
            
            imageOpRunnable.setFilterCallBack(new FilterCallback() {            	
                @Override
                public void update(int filterType, Buffer dstPixels) {
                    // Writes the result into curBitmap, which still refers to the pre-brush bitmap
                    // at this point. Only afterwards are curBitmap and origBitmap switched to the
                    // over-bitmap.
                    setBitmap(dstPixels);                   
                	((MainActivity)getContext()).progressDialog.dismiss();
                    
                    curBitmap = origBitmap = brushEffect.getOverBmp();
                    if(currentEffect == Effects.POP_COLOR) {
                        // For POP_COLOR the filtered buffer is also given to the brush as its undo
                        // data.
                        brushEffect.setUndoBB(dstBB);
                    }
                    imageOpRunnable.setFilterCallBack(null);             
                    
                    invalidate();
                }
            });
        }
    }
    
    /**
     * whileDraw runs for every event, including the down and up that also start and stop the
     * stroke.
     */
    private void brushEffect(int action, int x, int y){
        if (action == MotionEvent.ACTION_DOWN)
            brushEffect.startDraw(x, y);
       
        brushEffect.whileDraw(x, y);
        
        if (action == MotionEvent.ACTION_UP)
            brushEffect.stopDraw(); 
        invalidate();
    }
        
    /**
     * Pans the image. With left at 0 and a touch at x 100, offsetX is 100; moving the finger to
     * 160 sets left to 60. The rectangle is rebuilt for every action, including ACTION_UP.
     */
    private void dragImage(int action, float x, float y){
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            offsetX = x - left;
            offsetY = y - top;
            break;
        case MotionEvent.ACTION_MOVE:
            left = (int)(x-offsetX);
            top =  (int)(y-offsetY);
            break;
        }
        
        onDrawRect.set(left, top, currentWidth+left, currentHeight+top);
        invalidate();
    }
    
    
    /**
     * Stops growing once zoomCount*zoomFactor reaches maxZoom-1, then recentres through
     * initImageData.
     */
    public void zoomin(){    
        if (zoomCount*zoomFactor < maxZoom-1f){
            zoomCount++;
            currentZoom = zoomCount*zoomFactor+1f;
        } 
        initImageData();
        invalidate();
    }
    
    /**
     * Steps back one level while zoomCount is above 0, so this never goes below zoom 1.
     */
    public void zoomout(){
        if (zoomCount > 0){
            if (zoomCount*zoomFactor >= 0.f){
                zoomCount--;
                currentZoom = 1f+zoomCount*zoomFactor;
            }
        }
        
        initImageData(); 
        invalidate();
     }
    
    /**
     * Unlike zoomout, this can go below 1 while currentZoom-zoomFactor stays positive. With frame
     * mode's 0.12 it steps 0.88, 0.76 and so on down to about 0.04. The second initImageData finds
     * the size unchanged, so it moves nothing.
     */
    public void zoomoutFrame(){ 
      if (currentZoom-zoomFactor > 0f){
          zoomCount--;
          currentZoom = 1f+zoomCount*zoomFactor;
      } 
      initImageData();
      invalidate();
      initImageData();
      invalidate();
    }
    
    /**
     * Resizes onDrawRect and shifts it by half the change, keeping the centre fixed. Going from
     * zoom 1 to 1.25 at scaledWidth 480 widens it to 600 and moves left by -60.
     */
    private void initImageData(){
        int oldW = currentWidth;
        int oldH = currentHeight;
        
        currentWidth = (int) (scaledWidth * currentZoom);
        currentHeight = (int) (scaledHeight * currentZoom);
        
        left += (oldW-currentWidth)/2;
        top += (oldH-currentHeight)/2;
        onDrawRect.set(left, top, currentWidth+left, currentHeight+top);
    }
    
    /**
     * Commits the current effect. popArt and popArt3 have already flattened the overlay into the
     * new origBitmap, so the overlay is reset to blank and isSaveMBitmap is cleared so the old
     * file is not reloaded. Nulling the buffers makes the next initBuffers allocate them for the
     * current size.
     */
    public void doneEffect(int doneEffect){
         initDefaultProperties();
         switch (doneEffect){
            case Effects.POP_ART:
            case Effects.POP_ART_2:
            case Effects.POP_ART_3:
                if (popArtBitmap != null){
                    popArtBitmap.recycle();
                    popArtBitmap = null;
                    isSaveMBitmap = false;
                    clearDraw();
                }
            }
         
         if (effectMode == EFFECT_BRUSH_ADD_MODE || effectMode == EFFECT_BRUSH_MASK_MODE){
             brushEffect.clear();
         }
         srcBB = dstBB = null;
         
    }
    
    /**
     * Brush modes undo through BrushEffect. Other modes revert the single effect before the
     * buffers are dropped, because revertEffect reads them.
     */
    public void cancelEffect(int currentEffect){
        initDefaultProperties();
    
        if (effectMode == EFFECT_BRUSH_ADD_MODE || effectMode == EFFECT_BRUSH_MASK_MODE){
             brushEffect.cancel();
             brushEffect.clear();
            invalidate();
        }
      
        else {
            revertEffect(currentEffect);
        }
        srcBB = dstBB = null;
    }
    
    /**
     * Nulls the matrix for the given effect, or returns saturation to 1, then rebuilds the paint.
     * Ids not listed only rebuild the paint.
     */
    public void revertAutomatColorEffect(int revertEffect){
        switch (revertEffect) {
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
                saturation = 1;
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
                
            case Effects.POP_ART_COLOR:
                popArtColor = null;
                break; 
        }
        initPaint();
    }
    
    //This method use for revert effects 
    public void revertEffect(int revertEffect){
        switch (revertEffect) {
            case Effects.POP_ART_3:
            case Effects.POP_ART:
            case Effects.POP_ART_2:                    
                
                if (popArtBitmap != null){
                    origBitmap.recycle();
                    origBitmap = popArtBitmap;
                    popArtBitmap = null;
                }
                
            break;
    
            case Effects.BLACK_AND_WHITE:
            case Effects.INVERT:
            case Effects.HUE:
            case Effects.COLORIZE:
            case Effects.SATURATION:
            case Effects.BRIGHTNESS:
            case Effects.CONTRAST:
            case Effects.SEPIA:
            case Effects.PROTANOMALY:
            case Effects.TRITANOPIA:
            case Effects.DEUTERANOPIA:
            case Effects.POP_ART_COLOR:  

                if (effectMode == EFFECT_BRUSH_ADD_MODE || effectMode == EFFECT_BRUSH_MASK_MODE){
                   
                       brushEffect.undo();
                }
                else{
                    revertAutomatColorEffect(revertEffect);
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
                 if(effectMode == EFFECT_BRUSH_ADD_MODE || effectMode == EFFECT_BRUSH_MASK_MODE){
                     brushEffect.undo();
                 }
                 else{
                     // After doneEffect or cancelEffect the buffers are null, and the method
                     // returns without redrawing.
                     if (dstBB != null && srcBB != null){     
                         dstBB.position(0);
                         // put advances the positions of both buffers, so each is rewound before
                         // it is read again.
                         dstBB.put(srcBB);
                         dstBB.position(0); 
          
                         srcBB.position(0);
                         setBitmap(srcBB);
                     }
                     else
                     return;
                 }
                 break;
            }
        invalidate();
    }
    
    /**
     * copyPixelsFromBuffer reads from the buffer's position, so it is rewound first. The buffer
     * must hold at least the bitmap's width*height*4 bytes.
     */
    public void setBitmap(Buffer bb){
        bb.position(0);
        curBitmap.copyPixelsFromBuffer(bb);
        
        invalidate();
    }
    
    /**
     * Logs heap and external allocation in whole megabytes. The integer division shows anything
     * under 1 MB as 0.
     */
    public static void dumpMemory() {
		final long heap = Runtime.getRuntime().totalMemory() / 1024 / 1024;
		
		long externalMem = VMRuntime.getRuntime().getExternalBytesAllocated() / 1024 / 1024;
		
		L.d(L.LOGTAG, "Memory - heap:" + heap + " external:" + externalMem + " total:" + (heap + externalMem));
    }
    
    public Bitmap getEffectsBitmap(){
        return origBitmap;
    }
    
    public void hideSymbolBitmap(boolean isHide){
        isHideSimbolBmp = isHide;
        invalidate();
     }

    /**
     * Flattens the image with its filters and overlay and writes it under a timestamped name in
     * the format chosen by getCompressFormat. The path is recorded in PhotoContext and in the
     * activity, and the flattened copy is freed.
     */
    public void save(){
    	Bitmap savedBitmap = getSaveBitmap();
        
        File workingFile = PhotoUtils.saveBitmapToSdCard(getResources().getString(R.string.resent_dir), "recent_" + System.currentTimeMillis(), savedBitmap, getContext(), getCompressFormat(), false);
        String path = workingFile.getAbsolutePath();
       
        PhotoContext.getContext().setRecentImagePath(path);
        ((MainActivity)getContext()).storeRecentImagePath(path);
        savedBitmap.recycle();
    }
    
    /**
     * Renders the image at full resolution with the current paint, so every matrix effect is
     * applied, and draws the overlay on top. It retries the allocation once after a gc.
     */
    private Bitmap getSaveBitmap(){
    	Bitmap savedBitmap;
    	
	    try {
	    	savedBitmap = Bitmap.createBitmap(origWidth, origHeight, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			System.gc();
			savedBitmap = Bitmap.createBitmap(origWidth, origHeight, Bitmap.Config.ARGB_8888);
		}
		
	    Canvas c = new Canvas(savedBitmap);
	   
	    //With colorize set, the canvas starts black and origBitmap is swapped for a fresh copy
	    if (colorize != null){
	        // The colorize matrix makes alpha follow brightness, so a black background shows
	        // through semi-transparent pixels instead of leaving them transparent in the output.
	        c.drawColor(0xFF000000);
	        Bitmap orig1 = PhotoUtils.scale(origBitmap, origBitmap.getWidth(), origBitmap.getHeight());
	        origBitmap.recycle();
	        origBitmap = null;            
	        origBitmap = orig1;
	    }  
	    
	    c.drawBitmap(origBitmap, 0, 0, paint);
	    c.drawBitmap(mBitmap, 0, 0, new Paint());
	    
	    return savedBitmap;
    }
        
    /**
     * Frees every bitmap this view holds and the brush state. After this, onDraw draws nothing
     * until origBitmap is loaded again.
     */
    public void clearBitmaps(){
        if (origBitmap != null){
            origBitmap.recycle();
            origBitmap = null;
        }
       
        if (popArtBitmap != null){
           popArtBitmap.recycle();
           popArtBitmap = null;
        }
       
        if (mBitmap != null){
           mBitmap.recycle();
           mBitmap = null;
        }
       
        if(brushEffect != null)
            brushEffect.clear();
       
        curBitmap = null;   
        System.gc();
    }  
 
    //Symbols
    private void symbol_touch_start(float x, float y) {
        if ((symbolBitmap != null) && MainActivity.isSymbolModeActive){
            symbolOffsetX = symbolBitmap.getWidth()/2;
            symbolOffsetY = symbolBitmap.getHeight()/2;
         
            curSymbolX = x/scaleFactor-symbolOffsetX-left/scaleFactor;
            curSymbolY = y/scaleFactor-symbolOffsetY-top/scaleFactor;
         
            if(symbolBitmap != null && !symbolBitmap.isRecycled()){
                 // The symbol is drawn into the overlay at once; the position is recorded only on
                 // touch-up.
                 dCanvas.drawBitmap(symbolBitmap, curSymbolX, curSymbolY, null);
            }
            invalidate();
        }
    }
  
    private void symbol_touch_up() {
        afterDraw = true;
        if ((symbolBitmap != null) && MainActivity.isSymbolModeActive) {
            saveDataInArray();
            invalidate();
        }
    }
     
    /**
     * Takes the bitmap from StickerRes.downloadedBitmap. Type 0 is scaled to 50x50 and the
     * download is freed. Any other type uses the shared bitmap directly, so clearSymbolData later
     * recycles StickerRes's bitmap as well.
     */
    public void drawSymbol(int resId, int symbolType){      
        Bitmap b = null;
        
        b = StickerRes.downloadedBitmap;

        if (symbolType == 0){        
            symbolBitmap = PhotoUtils.scale(b, 50, 50);
            b.recycle();   
        }
        else{
            symbolBitmap = b;
        }
    }
  
    /**
     * Each call hides one more of the most recent symbols by lowering counter and rebuilding the
     * overlay, until none remain visible.
     */
    public void symbolUndo(){
        if (afterDraw){
            counter = 0;
            afterDraw = false;
        }
        if (symbolCoordinates.size()+counter > 0){
            counter--;
            reDraw();
        }
    }
       
    /**
     * Both this and saveSymbolToMB persist the overlay and drop the history. They differ only in
     * which save flag they set, and cancel clears only isSaveMBitmapSymbol.
     */
    public void doneSymbol(){
        saveMBitmapToTmpFile();
        isSaveMBitmap = true;
        clearSymbolData();
    }
    
    public void saveSymbolToMB(){
        saveMBitmapToTmpFile();
        isSaveMBitmapSymbol = true;
        clearSymbolData();
    }
      
    /**
     * Loads the frame at most 600/PhotoidContext.scaleFactor pixels per side, then fits and
     * centres it like the photo. On OutOfMemoryError the shared scale factor grows 10% and stays
     * that way; from 1 that gives 1.1, so the limit drops to 545. Other exceptions are ignored.
     */
    public void initFrameProperties(){
        // Finer zoom steps while framing. initDefaultProperties sets this back to 0.25.
        zoomFactor = 0.12f; 
        
        if(frameBitmap != null){
            frameBitmap.recycle();
            frameBitmap = null;
        }
        
        try{
            frameBitmap = PhotoUtils.getScaledBitmapFromRealPath(Frame.downloadedFramePath, (int)(600f/PhotoidContext.scaleFactor), (int)(600f/PhotoidContext.scaleFactor), 0);
        }catch(Exception e){
        }
        catch (OutOfMemoryError e) {
            PhotoidContext.scaleFactor *= 1.1f;
            try{
                frameBitmap = PhotoUtils.getScaledBitmapFromRealPath(Frame.downloadedFramePath, (int)(600f/PhotoidContext.scaleFactor), (int)(600f/PhotoidContext.scaleFactor), 0);
            }catch(Exception e1){
            }        
            L.d(e.toString());
        }
        
        frameOrigWidth = frameBitmap.getWidth();
        frameOrigHeight = frameBitmap.getHeight();
        
        frameScaleFactor = Math.min((float)getContext().getResources().getDisplayMetrics().widthPixels/frameOrigWidth, (float)(getContext().getResources().getDisplayMetrics().heightPixels-offset)/frameOrigHeight);
        scaledFrameWidth = (int)(frameOrigWidth*frameScaleFactor);
        scaledFrameHeight = (int)(frameOrigHeight*frameScaleFactor);
        
        xposFrame = (getContext().getResources().getDisplayMetrics().widthPixels-scaledFrameWidth)/2;
        yposFrame = (getContext().getResources().getDisplayMetrics().heightPixels-offset-scaledFrameHeight)/2;  
        
        frameRect.set(xposFrame, yposFrame, scaledFrameWidth+xposFrame, scaledFrameHeight+yposFrame);
    }
    
    /**
     * Composes the result at the frame's pixel size. The image's on-screen position and size
     * relative to the frame are divided by frameScaleFactor: with factor 0.8, image left 100 and
     * frame left 20, the image goes at x (100-20)/0.8 = 100. The saved file becomes the new
     * original, the resize state is cleared, and the activity is re-initialised.
     */
    public void doneFrame(){
         Bitmap bitmap;
         
         try {
             bitmap = Bitmap.createBitmap(frameOrigWidth, frameOrigHeight, Bitmap.Config.ARGB_8888);
         } catch (OutOfMemoryError e) {
             System.gc();
             bitmap = Bitmap.createBitmap(frameOrigWidth, frameOrigHeight, Bitmap.Config.ARGB_8888);
         }
         
         Canvas c = new Canvas(bitmap);
         int posX = left;
         int posY = top;
           
         int scaledW = (int)(currentWidth/frameScaleFactor);
         int scaledH = (int)(currentHeight/frameScaleFactor);
         
         if(xposFrame != 0)
             posX = posX - xposFrame;
         
         if(yposFrame != 0)
             posY = posY - yposFrame;
         
         posX = (int) (posX / frameScaleFactor);
         posY = (int) (posY / frameScaleFactor);
         
         Bitmap image = getSaveBitmap();
         Bitmap savedImageBitmap;
         boolean canvasSaved = false;

         try {
            savedImageBitmap = PhotoUtils.scale(image, scaledW, scaledH);
            image.recycle();
         } catch (OutOfMemoryError e) {
             // If scaling runs out of memory, the full-size image is drawn through a canvas scale
             // about its position instead. The min of the two ratios keeps its aspect while
             // fitting the target size.
             savedImageBitmap = image;
             float scale = Math.min((float)scaledW/origWidth, (float)scaledH/origHeight);
             canvasSaved = true;
             c.save();
             c.scale(scale, scale, posX, posY);
             e.printStackTrace();
         }
         
         c.drawBitmap(savedImageBitmap, posX, posY, new Paint());
         
         if (canvasSaved)
             c.restore();
         
         // The frame is drawn last and unscaled, so it covers the photo at its native size.
         c.drawBitmap(frameBitmap, 0, 0, null);
         savedImageBitmap.recycle();
         frameBitmap.recycle();
         frameBitmap = null;
         
         File workingFile = PhotoUtils.saveBitmapToSdCard(getResources().getString(R.string.resent_dir), "recent_" + System.currentTimeMillis(), bitmap, getContext(), getCompressFormat(), false);
         
         String path = workingFile.getAbsolutePath();
         PhotoContext.getContext().setOriginalImagePath(path);
         bitmap.recycle();
         MainActivity.resizedWidth = 0;
         MainActivity.resizedHeight = 0;
         
         initDefaultProperties();
         ((MainActivity)getContext()).init();  
         
         System.gc();
    }
    
    public  void cancelFrame(){
        MainActivity.isFrameModeActive = false;
        if(frameBitmap != null){
            frameBitmap.recycle();
            frameBitmap = null;
        }
        initDefaultProperties();
        invalidate();
    }
      
    /**
     * Low-memory devices save JPEG, which has no alpha channel; all others save PNG.
     */
    private Bitmap.CompressFormat getCompressFormat(){
        Bitmap.CompressFormat compressFormat;
        
        if (PhotoidContext.memoryType == PhotoidContext.LOW_MEMORY){
             compressFormat = Bitmap.CompressFormat.JPEG;
        }
        else{
            compressFormat = Bitmap.CompressFormat.PNG;
        }
        
        return compressFormat;
    }
    
    /**
     * Each call builds a new Callout, passing its numeric arguments as they stand.
     */
    public void initCalloutProperties(int [] calloutType, String text, HashMap<Object, Object> calloutStyle){
        callout = new Callout(getContext(), calloutType, calloutStyle, text, 200, 50, 100, 100, true);
    }
    
    /**
     * Hit-tests in the text's unrotated frame by turning the touch back by the text's angle. A
     * touch inside the box starts a drag. Outside it, a corner handle starts a resize and the
     * rotate handle starts a rotation; the rotate test runs second, so it wins where both match.
     * Otherwise the handles are hidden and false is returned.
     */
    private boolean text_touch_down(float x, float y) {
        currentAction = ACTION_DRAG;
        if (!getIsInRect(textObj.trect, x, y, -textObj.textRotateDegree)){          
            boolean isInVertices = checkVerticesAndInitZoomType(textObj.trect, x, y, -textObj.textRotateDegree);
           
            if (isInVertices) {
                isDrawHandle = true;
                currentAction = ACTION_ZOOM;
            }
          
            boolean isInRotate = checkIsInRotate(textObj.trect, x, y, -textObj.textRotateDegree);
            
            if (isInRotate) {
                isDrawHandle = true;
                currentAction = ACTION_ROTATE;
            }
            
            if (!isInRotate && !isInVertices)
                isDrawHandle = false;
            
            invalidate();
           
            if (currentAction == ACTION_DRAG) 
                return false;
        }   
        
        if (currentAction == ACTION_DRAG){
            isDrawHandle = true;
            textObj.textOffesetX = x - textObj.textX;
            textObj.textOffesetY = y - textObj.textY;
            invalidate();
        } 
        
        if (currentAction == ACTION_ROTATE){
           // Records the touch's starting angle around the centre; rotateTextArt measures each
           // move against it.
           textObj.preDegree = (float) Math.toDegrees((Math.atan2(y-textObj.centerY, x-textObj.centerX)));
        }
        
        return true;
    }
    
    private void text_touch_move(float x, float y) {
        if(currentAction == ACTION_ZOOM){
            float [] point = {x, y};
            // The touch is turned back into the unrotated frame, so its distance past the grabbed
            // edge is measured along the text's own axes.
            float [] rotatedPoint = getRotatePoint(point, textObj.centerX, textObj.centerY, -textObj.textRotateDegree);
            x = rotatedPoint[0];
            y = rotatedPoint[1];
            
           // The signs are set so that dragging outward from the grabbed corner always gives a
           // positive value and enlarges the text.
           if (curZoomType == ZOOM_LEFT_TOP)
               textZoom(-(x-textObj.trect.left), -(y-textObj.trect.top));
           
           if (curZoomType == ZOOM_RIGHT_TOP)
               textZoom(x-textObj.trect.right, -(y-textObj.trect.top));
            
           if (curZoomType == ZOOM_LEFT_BOTTOM)
                textZoom(-(x-textObj.trect.left), y-textObj.trect.bottom);
            
           if (curZoomType == ZOOM_RIGHT_BOTTOM)
                textZoom(x-textObj.trect.right, y-textObj.trect.bottom);
        }
   
        if(currentAction == ACTION_DRAG){
            textObj.textX = (int)(x-textObj.textOffesetX);
            textObj.textY = (int)(y-textObj.textOffesetY);
        }
        
        if(currentAction == ACTION_ROTATE){
            // The rotate handle is hidden while the gesture is in progress.
            showRotateHandle = false;
            rotateTextArt(x, y);
        }  
        invalidate();
    }
    
    /**
     * Stores the final angle as the base for the next rotation, so successive gestures add up.
     */
    private void text_touch_up() {
        if(currentAction == ACTION_ROTATE){
            textObj.textStartRotateDegree = textObj.textRotateDegree;
            showRotateHandle = true;
        }
    }
    
    /**
     * With offset 0 and scale 1 this draws live on screen. With the image offset and scaleFactor
     * it draws into the overlay at image resolution, for example textX 200 at scale 0.4 becomes
     * 500. The text is drawn twice, fill then border, inside one saved and restored canvas state.
     */
    private void drawText(Canvas c, float left, float top, float scaleFactor){
        if(MainActivity.isTextModeActive){
            left = left/scaleFactor;
            top = top/scaleFactor;
            refreshTextProperties(left, top, scaleFactor);
            
            c.save();
            c.rotate(textObj.textRotateDegree, textObj.centerX-left, textObj.centerY-top);
            c.scale(textObj.textScaleX, textObj.textScaleY, textObj.textX, textObj.textY);
            c.drawText(textObj.text, textObj.textX-left/textObj.textScaleX, textObj.textY+textObj.textYOffeset-top/textObj.textScaleY, textObj.textPaint);
            c.drawText(textObj.text, textObj.textX-left/textObj.textScaleX, textObj.textY+textObj.textYOffeset-top/textObj.textScaleY, textObj.borderPaint);
            c.restore();
        }
    }
    
    /**
     * Normalises the touch angle to [0, 360) and adds its change since touch-down to the start
     * angle, then truncates to whole degrees. Starting at 170 and moving to -170, which becomes
     * 190, rotates by 20.
     */
    private void rotateTextArt(float x, float y){
        float angle = (float) Math.toDegrees((Math.atan2(y-textObj.centerY, x-textObj.centerX)));   
        if (angle < 0)
            angle = 360+angle;
        
        textObj.textRotateDegree = (int)(textObj.textStartRotateDegree + angle - textObj.preDegree);
    }
     
     /**
      * Divides textObj's scale and position by scaleFactor in place rather than on a copy, so they
      * stay in that coordinate space afterwards. It then rebuilds the bounding box, the gradients
      * and the centre used for rotation and hit tests.
      */
     public void refreshTextProperties(float left, float top, float scaleFactor){
      
        textObj.textScaleX = textObj.textScaleX/scaleFactor;
        textObj.textScaleY = textObj.textScaleY/scaleFactor;
        textObj.textX = textObj.textX/scaleFactor;
        textObj.textY = textObj.textY/scaleFactor;
        
        textObj.trect = new Rect();        
        textObj.trect.left = Math.round(textObj.textScaleX*textObj.textBounds.left + textObj.textX);
        textObj.trect.right = Math.round(textObj.textScaleX*textObj.textBounds.right + textObj.textX);
        textObj.trect.top = Math.round(textObj.textScaleY*(textObj.textBounds.top + textObj.textYOffeset) + textObj.textY);
        textObj.trect.bottom = Math.round(textObj.textScaleY*(textObj.textBounds.bottom + textObj.textYOffeset) + textObj.textY);
          
        float gradTop = textObj.textBounds.top + textObj.textY +textObj.textYOffeset - top/textObj.textScaleY;
        float gradBottom = textObj.textBounds.bottom + textObj.textY +textObj.textYOffeset - top/textObj.textScaleY;

        // A top color of Color.YELLOW means no gradient is installed, and the paint keeps whatever
        // shader it has.
        if(textObj.borderGradTopColor != Color.YELLOW){          
            Shader borderShader = new LinearGradient( 0, gradTop, 0, gradBottom, textObj.borderGradTopColor,textObj.borderGradBottomColor , Shader.TileMode.CLAMP );
            textObj.borderPaint.setShader( borderShader );    
        }
        
        if(textObj.textGradTopColor != Color.YELLOW){
            Shader textShader = new LinearGradient( 0, gradTop, 0, gradBottom, textObj.textGradTopColor, textObj.textGradBottomColor , Shader.TileMode.CLAMP );
            textObj.textPaint.setShader( textShader );
        }
     
         textObj.centerX = textObj.trect.exactCenterX();
         textObj.centerY = textObj.trect.exactCenterY();
    }

    /**
     * Handles are shown only for text longer than one character. The text is centred horizontally,
     * and placed vertically at half of the height less offset and top: 800, 50 and 195 give y 277.
     */
    public void initTextProperties(String text, HashMap<Object, Object> styleMap){
        isDrawHandle = false;
        
        if (text.length() > 1)
            isDrawHandle = true;
        
        textObj = new TextArt(getContext(), styleMap, text);
        
        textObj.textX = (getContext().getResources().getDisplayMetrics().widthPixels-textObj.origTextWidth)/2;
        textObj.textY = (getContext().getResources().getDisplayMetrics().heightPixels-offset-top)/2; 
        
        initHandles();
    }
    
    /**
     * Scale grows by the drag over the unscaled size: 20 pixels on a 200-pixel-wide text adds 0.1.
     * Shifting the position by half the size change makes the text grow about its centre.
     */
    private void textZoom(float moveX, float moveY){     
        textObj. textScaleX = textObj.textScaleX+moveX/textObj.origTextWidth;
        textObj.textScaleY = textObj.textScaleY+moveY/textObj.origTextHeight;
        
        int oldW = textObj.curTextWidth;
        int oldH = textObj.curTextHeight;
        
        textObj.curTextWidth = (int) (textObj.origTextWidth * textObj.textScaleX);
        textObj.curTextHeight = (int) (textObj.origTextHeight * textObj.textScaleY);
    
        textObj.textX = textObj.textX+(oldW-textObj.curTextWidth)/2;
        textObj.textY = textObj.textY+(oldH-textObj.curTextHeight)/2;
        
        invalidate();
    }  
    
    /**
     * A resource id other than -1 triggers a low-quality notice. The clip art is centred like new
     * text.
     */
    public void initClipartProperties(int clipartResId, int clipartType, String clipartPath){
        isDrawHandle = true;
        initHandles();
        
        if (clipartResId != -1){
            Utils.showToastLong(getContext(), R.string.clipart_msg_low_quality);
        }
            
        clipartObj = new ClipArt(getContext(), clipartResId, clipartPath, clipartType);    
        clipartObj.X = (getContext().getResources().getDisplayMetrics().widthPixels-clipartObj.startOrigWidth)/2f;
        clipartObj.Y = (getContext().getResources().getDisplayMetrics().heightPixels-offset-top)/2; 
    }
    
    /**
     * Type 1 is drawn as vector art at scaleX/scaleY. Other types draw a bitmap scaled by
     * scale/startScale. Both rotate about the object's centre before translating to its position.
     */
    private void drawClipArt(Canvas c, float left, float top, float scaleFactor, Paint paint){
        if(MainActivity.isClipartModeActive){
            if (clipartObj.clipartType == 1){
                refreshClipartProperties(left, top, scaleFactor);
                
                c.save();
                c.rotate(clipartObj.rotateDegree, clipartObj.centerX, clipartObj.centerY);
                c.translate(clipartObj.X, clipartObj.Y);
                c.scale(clipartObj.scaleX, clipartObj.scaleY);

                clipartObj.drawSvg(c);
                c.restore();
            }
            else{
                refreshClipartProperties(left, top, scaleFactor);
                
                c.save();
                c.rotate(clipartObj.rotateDegree, clipartObj.centerX, clipartObj.centerY);
                c.translate(clipartObj.X, clipartObj.Y);
                c.scale(clipartObj.scaleX/clipartObj.startScale, clipartObj.scaleY/clipartObj.startScale);
                c.drawBitmap(clipartObj.bitmap, 0, 0, paint);
                c.restore();
            }
        } 
    }
       
    /**
     * Like refreshTextProperties, this rescales the clip art's stored size, position and scale in
     * place. It also shifts the position by the offset over the scale into image coordinates, then
     * rebuilds crect and the centre.
     */
    private void refreshClipartProperties(float left, float top, float scaleFactor){
        clipartObj.curHeight = clipartObj.curHeight/scaleFactor;
        clipartObj.curWidth = clipartObj.curWidth/scaleFactor;
        clipartObj.Y = clipartObj.Y/scaleFactor - top/scaleFactor;
        clipartObj.X = clipartObj.X/scaleFactor - left/scaleFactor;
        
        clipartObj.scaleX = clipartObj.scaleX/scaleFactor;
        clipartObj.scaleY = clipartObj.scaleY/scaleFactor;
        
        clipartObj.crect = new Rect();        
        clipartObj.crect.left = Math.round(clipartObj.X);
        clipartObj.crect.right = Math.round(clipartObj.X + clipartObj.curWidth);
        clipartObj.crect.top = Math.round(clipartObj.Y);
        clipartObj.crect.bottom = Math.round(clipartObj.Y + clipartObj.curHeight);

        clipartObj.centerX = clipartObj.crect.exactCenterX();
        clipartObj.centerY = clipartObj.crect.exactCenterY();
    }
    
    /**
     * Same hit-test rules as text_touch_down, applied to the clip art's rectangle and angle.
     */
    private boolean clipart_touch_down(float x, float y){
         currentAction = ACTION_DRAG;
      
        if (!getIsInRect(clipartObj.crect, x, y, -clipartObj.rotateDegree)){
           
            boolean isInVertices = checkVerticesAndInitZoomType(clipartObj.crect, x, y, -clipartObj.rotateDegree);
            if (isInVertices) {               
                isDrawHandle = true;
                currentAction = ACTION_ZOOM;
            }
            
            boolean isInRotate = checkIsInRotate(clipartObj.crect, x, y, -clipartObj.rotateDegree);
           
            if (isInRotate) {            
                isDrawHandle = true;
                currentAction = ACTION_ROTATE;
            }
            
            if (!isInRotate && !isInVertices)
                isDrawHandle = false;
           
            invalidate();
           
            if (currentAction == ACTION_DRAG) 
                return false;
        }
        
        if (currentAction == ACTION_DRAG){
            isDrawHandle = true;
            clipartObj.offesetX = x - clipartObj.X;
            clipartObj.offesetY = y - clipartObj.Y;
            invalidate();
        }
       
        if (currentAction == ACTION_ROTATE){
            clipartObj.preDegree = (float) Math.toDegrees((Math.atan2(y-clipartObj.centerY, x-clipartObj.centerX)));
        }
       
        return true;
    }
    
    private void clipart_touch_move(float x, float y){
        if (currentAction == ACTION_ZOOM){
           
            float [] point = {x, y};
            float [] rotatedPoint = getRotatePoint(point, clipartObj.centerX, clipartObj.centerY, -clipartObj.rotateDegree);
            x = rotatedPoint[0];
            y = rotatedPoint[1];

            if (curZoomType == ZOOM_LEFT_TOP)
                clipartZoom(-(x-clipartObj.crect.left), -(y-clipartObj.crect.top));
            
            if (curZoomType == ZOOM_RIGHT_TOP)
                clipartZoom(x-clipartObj.crect.right, -(y-clipartObj.crect.top));
            
            if (curZoomType == ZOOM_LEFT_BOTTOM)
                clipartZoom(-(x-clipartObj.crect.left), y-clipartObj.crect.bottom);
            
            if (curZoomType == ZOOM_RIGHT_BOTTOM)
                clipartZoom(x-clipartObj.crect.right, y-clipartObj.crect.bottom);
            }
        
            // Drag positions are truncated to whole pixels.
            if(currentAction == ACTION_DRAG){
                clipartObj.X = (int)(x-clipartObj.offesetX);
                clipartObj.Y = (int)(y-clipartObj.offesetY);
            }
            
            if(currentAction == ACTION_ROTATE){
                showRotateHandle = false;
                rotateClipArt(x, y);
            }  
            invalidate();
    }
    
    /**
     * Saves the final angle as the base for the next rotation gesture.
     */
    private void clipart_touch_up(){
        if(currentAction == ACTION_ROTATE){
            clipartObj.startRotateDegree = clipartObj.rotateDegree;
            showRotateHandle = true;
        }
    }
    
    /**
     * Same angle arithmetic as rotateTextArt, using the clip art's own start angle and touch-down
     * angle.
     */
    private void rotateClipArt(float x, float y){
        float angle = (float) Math.toDegrees((Math.atan2(y-clipartObj.centerY, x-clipartObj.centerX)));
        if (angle < 0)
            angle = 360+angle;
        
        clipartObj.rotateDegree = (int) (clipartObj.startRotateDegree+  angle - clipartObj.preDegree);
    }
    
    /**
     * Changes scale by the drag over the starting size, then recentres by half the size change,
     * truncated to whole pixels.
     */
    private void clipartZoom(float moveX, float moveY){
        
        clipartObj.scaleX = clipartObj.scaleX+moveX/clipartObj.startOrigWidth;
        clipartObj.scaleY = clipartObj.scaleY+moveY/clipartObj.startOrigHeight;

        float oldW = clipartObj.curWidth;
        float oldH = clipartObj.curHeight;
        
        clipartObj.curWidth = (int) (clipartObj.startOrigWidth * clipartObj.scaleX);
        clipartObj.curHeight = (int) (clipartObj.startOrigHeight * clipartObj.scaleY);
        
        clipartObj.X += (int)((oldW-clipartObj.curWidth)/2);
        clipartObj.Y += (int)((oldH-clipartObj.curHeight)/2);
        invalidate();
    } 
    
    /**
     * Passes the image offset and scaleFactor so the text lands in overlay pixels. It changes
     * textObj's values in place through refreshTextProperties.
     */
    public void drawTextartOnMBitmap(){    
        drawText(dCanvas, left, top, scaleFactor);
    }
    
    /**
     * Bakes the text into the overlay and persists it, so later clearDraw calls keep it.
     */
    public void doneText(){
        drawTextartOnMBitmap();
        saveMBitmapToTmpFile();
        isSaveMBitmap = true;
    }
    
    /**
     * Undo only hides the live text. cancelText also restores the overlay to its last committed
     * state.
     */
    public void undoText(){
        MainActivity.isTextModeActive = false;
        invalidate();
    }
    
    public void cancelText(){
        MainActivity.isTextModeActive = false;
        clearDraw();
        invalidate();
    }
    
    /**
     * Filtering and anti-aliasing smooth the scaled clip art once it is drawn into the overlay.
     */
    public void drawClipartOnMBitmap(){
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        
        drawClipArt(dCanvas, left, top, scaleFactor, paint); 
    }
    
    /**
     * Bakes and persists the clip art, then frees its bitmap.
     */
    public void doneClipart(){
        drawClipartOnMBitmap();
        saveMBitmapToTmpFile();
        isSaveMBitmap = true;
        
        if(clipartObj.bitmap != null){
            clipartObj.bitmap.recycle();
            clipartObj.bitmap = null;
        }
    }
    
    /**
     * Leaves clip-art and collage modes and restores the overlay from its last committed state.
     */
    public void cancelClipart(){
        MainActivity.isClipartModeActive = false;
        MainActivity.isCollageModeActive = false;
        clearDraw();
        invalidate();
        
        if(clipartObj.bitmap != null){
            clipartObj.bitmap.recycle();
            clipartObj.bitmap = null;
        }
    }
    
    public void undoClipart(){
        MainActivity.isClipartModeActive = false;
        invalidate();
        
        if(clipartObj.bitmap != null){
            clipartObj.bitmap.recycle();
            clipartObj.bitmap = null;
        }
    }
    
    /**
     * Converts the callout to image coordinates before drawing it into the overlay.
     */
    public void drawCalloutOnMBitmap(){
        if(MainActivity.isCalloutModeActive){
            callout.initScaleProperties(left, top, scaleFactor);
            callout.drawCallout(dCanvas);
        }
    }
    
    public void doneCallout(){
        if (MainActivity.isCalloutModeActive){
            drawCalloutOnMBitmap();
            saveMBitmapToTmpFile();
            isSaveMBitmap = true;
        }
    }
    
    public void undoCallout(){
        MainActivity.isCalloutModeActive = false;
        invalidate();
    }
    
    public void cancelCallout(){
        MainActivity.isCalloutModeActive = false;
        clearDraw();
        invalidate();
    }
    
    /**
     * Rotates a point about the centre by angle degrees. In screen coordinates, where y points
     * down, (10, 0) about (0, 0) by 90 becomes (0, 10), which is clockwise as with Canvas.rotate.
     */
    private float [] getRotatePoint(float [] point, float centerX, float centerY, float angle){
        float x = point[0];
        float y = point[1];
        
        double radians = Math.toRadians(angle);
        float newXPos = (float) ((x - centerX) * Math.cos(radians) - (y-centerY) * Math.sin(radians) + centerX);
        float newYPos = (float) ((x - centerX) * Math.sin(radians) + (y-centerY)  * Math.cos(radians) + centerY);
        
        float [] rotatedPoint = {newXPos, newYPos};
        
        return rotatedPoint;
    }
    
    /**
     * Turns the touch back into the object's frame, then does an inclusive box test. min and max
     * are swapped when a negative scale has flipped the rectangle.
     */
    private boolean getIsInRect(Rect rect, float x, float y, float degree){
        float [] point = {x, y};
        float [] rotatedPoint = getRotatePoint(point, rect.exactCenterX(), rect.exactCenterY(), degree);
        float rotatedX = rotatedPoint[0];
        float rotatedY = rotatedPoint[1];
       
        int minX = rect.left;
        int minY = rect.top;
        int maxX = rect.right;
        int maxY = rect.bottom;
       
        if (rect.left > rect.right){
           minX = rect.right;
           maxX = rect.left;
        }
       
        if (rect.top > rect.bottom){
           minY = rect.bottom;
           maxY = rect.top;
        }

        return !(rotatedX > maxX
                || rotatedY > maxY
                || rotatedX < minX
                || rotatedY < minY);
    }
    
    /**
     * Decodes each handle bitmap only on first use; the hit tests need both.
     */
    private void initHandles(){
        if(handle == null){
            handle = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.handle_square);
        }
        
        if(handleRotate == null){
            handleRotate = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.handle_rotate);
        }
    }
    
    /**
     * The rotate handle sits above the top-right corner: x is right minus half the corner handle,
     * and y is top minus the corner handle's height and half the rotate handle's height. The right
     * and bottom edges are excluded from the hit area.
     */
    private boolean checkIsInRotate(Rect rect, float x, float y, float degree){
        float [] point = {x, y};  
        float [] rotatedPoint = getRotatePoint(point, rect.exactCenterX(), rect.exactCenterY(), degree);
        float rotatedX = rotatedPoint[0];
        float rotatedY = rotatedPoint[1];
     
        int rotateHandleX = rect.right;
        int rotateHandleY = rect.top;
        
        if (rect.left > rect.right){
            rotateHandleX = rect.left;
        }
        
        if (rect.top > rect.bottom){
            rotateHandleY = rect.bottom;
        }
        
        rotateHandleX = rotateHandleX-handle.getWidth()/2;
        rotateHandleY = rotateHandleY-handle.getHeight() - handleRotate.getHeight()/2;
        
       return rotatedX >= rotateHandleX && rotatedX < handleRotate.getWidth()+rotateHandleX && rotatedY >= rotateHandleY && rotatedY < handleRotate.getHeight()+rotateHandleY;
    }
    
    /**
     * Each corner's hit box is handle-sized and centred on the corner. Corners are tested in the
     * order left-top, right-top, left-bottom, right-bottom, and the first match sets curZoomType.
     * On a miss curZoomType keeps its earlier value. The locals left and top hide the fields of
     * the same name.
     */
    private boolean checkVerticesAndInitZoomType(Rect rect, float x, float y, float degree){
        
        float [] point = {x, y};
        float [] rotatedPoint = getRotatePoint(point, rect.exactCenterX(), rect.exactCenterY(), degree);
        float rotatedX = rotatedPoint[0];
        float rotatedY = rotatedPoint[1];
       
        int w = handle.getWidth();
        int h = handle.getHeight();
        int left = rect.left-w/2;
        int right = rect.right-w/2;
        int top = rect.top-h/2;
        int bottom = rect.bottom-h/2;
       
        boolean onVertex = false;
     
        if (rotatedX >= left && rotatedX <= left+w && rotatedY >= top && rotatedY <= top + h){
           System.out.println("LEFT TOP!!!!!!");
           curZoomType = ZOOM_LEFT_TOP;
           onVertex = true;
        }
      
        else if (rotatedX >= right && rotatedX <= w+right && rotatedY >= top && rotatedY <= h + top){
           System.out.println("RIGHT TOP!!!!!");
           curZoomType = ZOOM_RIGHT_TOP;
           onVertex = true;
        }
     
        else if (rotatedX >= left && rotatedX <= w+left && rotatedY >= bottom && rotatedY <= h + bottom){
           System.out.println("LEFT BOTTOM!!!!!");
           curZoomType = ZOOM_LEFT_BOTTOM;
           onVertex = true;
        }

        else if (rotatedX >= right && rotatedX <= w+right && rotatedY >= bottom && rotatedY <= h + bottom){     
           System.out.println("RIGHT BOTTOM!!!!");
           curZoomType = ZOOM_RIGHT_BOTTOM;
           onVertex = true;
        }
       
        return onVertex;
    }
    
    /**
     * Draws the box, corner handles and rotate handle in a canvas rotated with the object, using
     * the same geometry as the hit tests, so what is drawn matches what responds to touch.
     */
    private void showHandle(Canvas canvas, Rect rect, Paint rectPaint, float centerX, float centerY, float degree){
        canvas.save();
        canvas.rotate(degree, centerX, centerY);
        canvas.drawRect(rect, rectPaint);

        int w = handle.getWidth();
        int h = handle.getHeight();
        int left = rect.left-w/2;
        int right = rect.right-w/2;
        int top = rect.top-h/2;
        int bottom = rect.bottom-h/2;
       
        canvas.drawBitmap(handle, left, top, null);
        canvas.drawBitmap(handle, right, top, null);
        canvas.drawBitmap(handle, left, bottom, null);
        canvas.drawBitmap(handle, right, bottom, null);  

        if(showRotateHandle){   
            int rotateHandleX = rect.right;
            int rotateHandleY = rect.top;
            
            if (rect.left > rect.right){
                rotateHandleX = rect.left;
            }
            
            if (rect.top > rect.bottom){
                rotateHandleY = rect.bottom;
            }
            
            rotateHandleX = rotateHandleX-handle.getWidth()/2;
            rotateHandleY = rotateHandleY-handle.getHeight() - handleRotate.getHeight()/2;
            
            canvas.drawBitmap(handleRotate, rotateHandleX, rotateHandleY, null);
        }
        canvas.restore();
    }

    /**
     * Receives automatic pixel-effect results. It writes them into curBitmap, dismisses the
     * activity's progress dialog, and unregisters itself, so later results need a new
     * registration.
     */
    @Override
    public void update(int filterType, Buffer dstPixels) {
        setBitmap(dstPixels);
       
        ((MainActivity)getContext()).progressDialog.dismiss();       
        imageOpRunnable.setFilterCallBack(null);       
    }
}
