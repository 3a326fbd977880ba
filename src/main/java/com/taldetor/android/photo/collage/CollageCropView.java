/*
 * Displays the picture fitted and centered on screen, dims all of it except the area inside the
 * crop outline, and passes each touch to the CollageCropShape before redrawing. save() renders the
 * outlined area at the bitmap's own resolution into a PNG file and returns its path. Doing so
 * rescales the shape and hands it to CollagePreviewActivity through a static field.
 */
package com.taldetor.android.photo.collage;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.taldetor.android.R;
import com.taldetor.android.util.PhotoUtils;
import com.taldetor.android.util.Utils;

import java.io.File;

public class CollageCropView extends View {
	
	private int scaledWidth = 0;
	private int scaledHeight = 0;
	private int left = 0;
	private int top = 0;
	private float scaleFactor = 0;
	private int screenWidth = 0;
	private int screenHeight = 0;
	
	private Bitmap origBitmap = null;
	private int origWidth = 0;
	private int origHeight = 0;
	
	private int outputWidth = 0;
	private int outputHeight = 0;
	
	private int centerX = 0;
	private int centerY = 0;
	
	private Rect onDrawRect = new Rect();
	private Paint maskPaint = new Paint();
	
	public CollageCropShape cropShape = null;
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(origBitmap != null){
			// The picture is drawn, darkened with semi-transparent black, then drawn again clipped
			// to the crop path so only the inside shows undimmed; save/restore confines the clip,
			// so the outline and handle draw unclipped.
			canvas.drawBitmap(origBitmap, null, onDrawRect, new Paint());
			canvas.drawRect(onDrawRect, maskPaint);
			
			canvas.save();

			canvas.clipPath(cropShape.mainPath);
			canvas.drawBitmap(origBitmap, null, onDrawRect, new Paint());
			
			canvas.restore();
			canvas.drawPath(cropShape.mainPath, cropShape.strokePaint);
			cropShape.drawHandler(canvas);
		}
	}
	
	public CollageCropView(Context context, String imagePath, int shapeRes, int imageWidth, int imageHeight, int degree, int outputWidth, int outputHeight) {
		super(context);
		
		screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
        
        try {
        	origBitmap = PhotoUtils.getScaledBitmapFromRealPath(imagePath, imageWidth, imageHeight, degree);
        } catch(Exception e){
        	e.printStackTrace();
        	// as CollageView does when its picture fails to load: nothing to crop, so the screen closes
        	Utils.showToastShort(getContext(), "Please try again");
        	((Activity) getContext()).finish();
        	return;
        }
        
        origWidth = origBitmap.getWidth();
        origHeight = origBitmap.getHeight();
        
        // The smaller ratio makes the whole picture fit, e.g. a 1000x2000 bitmap on a 1080x1920
        // screen gives min(1.08, 0.96) = 0.96, a 960x1920 picture with left 60 and top 0.
        scaleFactor = Math.min((float)getContext().getResources().getDisplayMetrics().widthPixels/origWidth, (float)getContext().getResources().getDisplayMetrics().heightPixels/origHeight);
        scaledWidth =  (int)(origWidth*scaleFactor);
        scaledHeight = (int)(origHeight*scaleFactor);
        left = (screenWidth - scaledWidth)/2;
        top = (screenHeight - scaledHeight)/2;
        
        maskPaint.setColor(0x99000000);
        
        onDrawRect.set(left, top, scaledWidth+left, scaledHeight+top);
        centerX = (onDrawRect.left + onDrawRect.right)/2;
        centerY = ( onDrawRect.top + onDrawRect.bottom)/2;
        
        // The shape starts 200 pixels wide at the picture's center and is confined to onDrawRect.
        cropShape = new CollageCropShape(getContext(), shapeRes, onDrawRect, 200, centerX, centerY, true);
	}

	
	/**
	 * getSaveBitmap moves the shape into bitmap coordinates, and that altered shape is what gets
	 * stored for CollagePreviewActivity.
	 */
	public String save(){
		Bitmap savedBitmap = getSaveBitmap();
		CollagePreviewActivity.cropShape = cropShape;
        File workingFile = PhotoUtils.saveBitmapToSdCard(getResources().getString(R.string.resent_dir), "croped_"+ System.currentTimeMillis(), savedBitmap, 
        		getContext(), Bitmap.CompressFormat.PNG, false);
        String path = workingFile.getAbsolutePath();
        savedBitmap.recycle();
		return path;
	}
	
	public Bitmap getSaveBitmap()
	{
		// Output size is the shape's on-screen size in bitmap pixels, e.g. 200 / 0.96 gives 208.
		int w = (int)(Math.abs(cropShape.srcCurWidth) / scaleFactor);
		int h = (int)(Math.abs(cropShape.srcCurHeight) / scaleFactor);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
		
        int posX = left, posY = top;
        int shapePosX = cropShape.srcNormalRect.left, shapePosY = cropShape.srcNormalRect.top;
        // Offset that places the shape's top-left at the output's origin, e.g. picture left 60 and
        // shape left 440 give (60 - 440) / 0.96, truncated to -395.
        posX = posX - shapePosX; posY -= shapePosY;
        posX = (int) (posX / scaleFactor); posY = (int) (posY / scaleFactor);
        canvas.save();
        // Rescales the shape to bitmap pixels at 0,0 so its path clips this canvas; this also
        // changes the shape shown on screen.
        cropShape.resizeSrc(scaleFactor);
        // Clears the anti-alias flag from paints drawn on this canvas.
        DrawFilter drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG);
        canvas.setDrawFilter(drawFilter);
        canvas.clipPath(cropShape.mainPath);
        canvas.drawBitmap(origBitmap, posX, posY, new Paint());
        canvas.restore();
        return bitmap;
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
        
        boolean b = cropShape.onTouchEvent(event);
        invalidate();
        return b;
	}

}
