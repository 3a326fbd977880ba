/*
 * Holds one movable, resizable crop outline built from an SVG shape resource and kept inside an
 * image rectangle. The SVG path is parsed once, and its native size plus the current scale factors
 * turn it into mainPath, which refreshProperties rebuilds from srcX, srcY and the factors after
 * each move or resize. A press inside the outline drags it, and a press on the handle at its
 * bottom-right corner resizes it; both clamp to the image through checkEdge and checkEdgeResize.
 * Negative factors mirror the shape, so bounds are normalized wherever the sign matters.
 */
package com.taldetor.android.photo.collage;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.taldetor.android.R;
import com.taldetor.android.photo.svg.SvgToPathConverter;

import java.io.InputStream;

public class CollageCropShape {
	public int srcWidth = 200, srcHeight = 100;
	private int srcOrigWidth = 0, srcOrigHeight = 0;
	private Path srcPath = null;
	/**
	 * srcRect follows the signed size and is inverted on a mirrored axis; srcNormalRect has its
	 * edges swapped back into order and is used for hit tests.
	 */
	public Rect srcRect = new Rect(), srcNormalRect = new Rect();
	
	public Paint strokePaint = null;
    float srcX = 0, srcY = 0;
    /**
     * Signed factors from SVG units to screen pixels; dragging the handle past the opposite edge
     * drives a factor below zero, which mirrors the shape on that axis.
     */
    float srcScaleFactorX = 1, srcScaleFactorY = 1;
    public int srcCurWidth = 0, srcCurHeight = 0;
    int offsetX = 0, offsetY = 0;
	float oldX = 0, oldY = 0;
	
	public Path mainPath = new Path();
	
	private Bitmap srcHandleBitmap = null;
    private boolean isDrawHandles = true;
	private static final int ACTION_DRAG_SRC = 1;
	private static final int ACTION_ZOOM_SRC = 3;
	private int currentAction = ACTION_DRAG_SRC;
	private Context context = null;
	
	private int shapeRes = 0;
	private Rect imageRect = null;
	
	public CollageCropShape(Context context, int shapeRes, Rect imageRect, int width, int centerX, int centerY, boolean isDrawHandles){ 
		this.context = context;
		this.imageRect = imageRect;
		srcWidth = width;
		srcHeight = width;
		// The shape stays square: if the image area is narrower or shorter than the requested
		// width, both sides shrink to that dimension less 10, e.g. a 960x150 area with width 200
		// gives a 140x140 shape.
		if(imageRect.right - imageRect.left < width) {
			srcWidth = imageRect.right - imageRect.left - 10;
			srcHeight = srcWidth;
		}
		if(imageRect.bottom - imageRect.top < srcHeight) {
			srcHeight = imageRect.bottom - imageRect.top - 10;
			srcWidth = srcHeight;
		}
		srcX = centerX - srcWidth / 2;
		srcY = centerY - srcHeight / 2; 
		
		this.shapeRes = shapeRes;
		// The SVG path and current size must exist before refreshProperties builds mainPath, and
		// the handle bitmap before any touch hit test.
		initPaint();
		initSrcPathProperties(context);
		this.isDrawHandles = isDrawHandles;
		initHandles();
		refreshProperties(0, 0, true);
	}
	
	private void initPaint()
	{
		strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(2);
		strokePaint.setAntiAlias(true);
		strokePaint.setColor(Color.WHITE);
	}
	
	/**
	 * Builds the shape's ordered bounds and pulls back at most one violated side per call. The
	 * correction re-enters refreshProperties, which checks again and so fixes any remaining side;
	 * returning false stops the outer caller from rebuilding the path a second time.
	 */
	private boolean checkEdge(){
		float top = srcY;
		float bottom = srcCurHeight + srcY;
		float left = srcX;
		float right = srcX + srcCurWidth;
		if(srcScaleFactorY < 0) {
			top = srcCurHeight + srcY;
			bottom = srcY;
		}
		if(srcScaleFactorX < 0) {
			left = srcX + srcCurWidth;
			right = srcX;
		}
		Rect tRect = new Rect((int)left, (int)top, (int)right, (int)bottom);
		
		boolean enter = true;
		if(tRect.top < imageRect.top) {
    		// On a mirrored axis srcCurHeight is negative, so srcY = imageTop - srcCurHeight puts
    		// the visual top exactly on the image top.
    		if(srcScaleFactorY < 0) srcY = imageRect.top - srcCurHeight; 
    		else srcY = imageRect.top;
    		refreshProperties(0, 0, true);
    		enter = false;
    	}
    	else if(tRect.bottom > imageRect.bottom) { 
    		if(srcScaleFactorY < 0) srcY = imageRect.bottom;
    		else srcY = imageRect.bottom - srcCurHeight;
    		refreshProperties(0, 0, true);
    		enter = false;
    		
    	}
    	else if(tRect.left < imageRect.left) {
    		if(srcScaleFactorX < 0) srcX = imageRect.left - srcCurWidth;
    		else srcX = imageRect.left;
    		refreshProperties(0, 0, true);
    		enter = false;
    		
    	}
    	else if(tRect.right > imageRect.right) {
    		if(srcScaleFactorX < 0) srcX = imageRect.right;
    		else srcX = imageRect.right - srcCurWidth;
    		refreshProperties(0, 0, true);
    		enter = false;
    	}
		return enter;
	}
	
	//this method refresh all the necessary properties
	private void refreshProperties(int leftX, int topY, boolean  isCheckEdge){
		// With isCheckEdge the rebuild happens only if the shape already lies inside the image;
		// otherwise checkEdge moves it and rebuilds the path itself.
		if(!isCheckEdge || checkEdge()) {
			srcX = (srcX - leftX);
	        srcY = (srcY - topY);
	        float top = srcY;
    		float bottom = srcCurHeight + srcY;
    		float left = srcX;
    		float right = srcX + srcCurWidth;
    		srcRect.set((int)left, (int)top, (int)right, (int)bottom);
	        
	        if(srcScaleFactorY < 0) {
				top = srcCurHeight + srcY;
				bottom = srcY;
			}
			if(srcScaleFactorX < 0) {
				left = srcX + srcCurWidth;
				right = srcX;
			}
			srcNormalRect.set((int)left, (int)top, (int)right, (int)bottom);
	        
			mainPath.reset();
			Matrix srcMatrix = new Matrix();
			// Translating by srcX/scale before scaling gives a net map of p*scale + srcX, e.g.
			// scale 0.5 and srcX 100 send SVG x 0 to 100 and x 400 to 300.
			srcMatrix.postTranslate(srcX / srcScaleFactorX, srcY / srcScaleFactorY);
			srcMatrix.postScale(srcScaleFactorX, srcScaleFactorY);
			//rebuild the shape path at the current position and scale
			mainPath.addPath(srcPath, srcMatrix);
		}
	}
	
	/**
	 * Takes the desired visual top-left; on a mirrored axis the origin is offset by the negative
	 * size so that srcX + srcCurWidth lands on xpos. No edge clamp is applied.
	 */
	public void setXY(int xpos, int ypos)
	{
		if(srcScaleFactorX < 0) srcX = xpos - srcCurWidth;
		else srcX = xpos;
		if(srcScaleFactorY < 0) srcY = ypos - srcCurHeight;
		else srcY = ypos;
		
		refreshProperties(0, 0, false);
	}
	
	/**
	 * Keeps the mirroring sign and the shape's center, e.g. height 100 to 80 moves srcY down by
	 * 10. mainPath keeps the old outline until a later refresh such as setXY.
	 */
	public void setWH(int width, int height)
	{
		float oldH = srcCurHeight;
		srcCurHeight = height;
		if(srcScaleFactorY < 0) srcCurHeight = -srcCurHeight; 
		srcY += (int)((oldH - srcCurHeight)/2);
		srcScaleFactorY = (float)srcCurHeight/srcOrigHeight;
		
		float oldW = srcCurWidth;
		srcCurWidth = width;
		if(srcScaleFactorX < 0) srcCurWidth = -srcCurWidth;
		srcX += (int)((oldW - srcCurWidth)/2);
		srcScaleFactorX = (float)srcCurWidth/srcOrigWidth;
	}
	
	/**
	 * Hides handles and divides positions, sizes, factors and stroke width by the factor, e.g. 0.5
	 * turns a 200-pixel shape into 400 and the 2-pixel stroke into 4.
	 */
	public void initScaleProperties(int left, int top, float scaleFacotor)
	{
		isDrawHandles = false;
		refreshProperties(0, 0, true);
		
		strokePaint.setStrokeWidth(strokePaint.getStrokeWidth()/scaleFacotor);
		
		srcCurWidth = (int) (srcCurWidth/scaleFacotor);
		srcCurHeight = (int) (srcCurHeight/scaleFacotor);
		
		srcScaleFactorX /= scaleFacotor;
		srcScaleFactorY /= scaleFacotor;
		
		srcX /= scaleFacotor;
		srcY /= scaleFacotor;
		
		left = (int) (left/scaleFacotor);
		top = (int) (top/scaleFacotor);
		refreshProperties(0, 0, true);
	}
	
	/**
	 * SvgToPathConverter exposes its result through static fields, which are read immediately
	 * after this parse. The initial factors map SVG size to target size, e.g. a 100-unit SVG at
	 * 200 pixels gets 2.
	 */
	private void initSrcPathProperties(Context context) {
         SvgToPathConverter svgToPathConverter = new SvgToPathConverter();
         InputStream is = context.getResources().openRawResource(
        		 shapeRes);
         svgToPathConverter.parseSvg2Dom(is);
         srcPath = SvgToPathConverter.path;
         srcOrigWidth = SvgToPathConverter.svgWidth;
         srcOrigHeight = SvgToPathConverter.svgHeight;
         srcScaleFactorX = (float)srcWidth/srcOrigWidth;
         srcScaleFactorY = (float)srcHeight/srcOrigHeight;
         srcCurWidth = srcWidth;
         srcCurHeight = srcHeight;
    }
	
	/**
	 * The ordered bounds are tested before the handle, so where the handle overlaps the shape a
	 * press drags it. Returning false for a press elsewhere tells the view system not to send the
	 * rest of that gesture. Handles hide while moving and reappear on release.
	 */
	public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            	if(srcNormalRect.contains(x, y)){
                	currentAction = ACTION_DRAG_SRC;
                	isDrawHandles = true;
                	touch_start(x, y);
                }
                else if(isInSrcHandler(x, y)){
                	currentAction = ACTION_ZOOM_SRC;
                	isDrawHandles = true;
                	touch_start(x, y);
                }
                else {
                    isDrawHandles = false;
                    return false;
                }
            	break;
            case MotionEvent.ACTION_MOVE:
            	touch_move(x, y);
            	isDrawHandles = false;
                break;
            case MotionEvent.ACTION_UP:
            	isDrawHandles = true;
                break;
        }
        return true;
    }
	
	private void touch_start(float x, float y) {
        if(currentAction == ACTION_DRAG_SRC) {
        	offsetX = (int)(x - srcX); offsetY = (int)(y - srcY);
        	oldX = x;
        	oldY = y;
        }
        if(currentAction == ACTION_ZOOM_SRC) {
            oldX = x;
            oldY = y;
        }
    }
	
	private void touch_move(float x, float y) {
		if(currentAction == ACTION_DRAG_SRC) {
			 srcX = (x - offsetX); srcY = (y - offsetY);
		}
		if(currentAction == ACTION_ZOOM_SRC) {
			float moveX = x - oldX;
			float moveY = y - oldY;
			oldX = x;
			oldY = y;
			resizeSrc(moveX, moveY);
		}
		refreshProperties(0, 0, true);
	}
	
	private boolean isInSrcHandler(float x, float y) {
		// The hit area is the handle bitmap's size, centered on srcRect's bottom-right where
		// drawHandler paints it; on a mirrored axis that corner lies on the opposite side of the
		// visible shape.
		Rect srcHandleRect = new Rect(
				srcRect.right - srcHandleBitmap.getWidth()/2, 
				srcRect.bottom - srcHandleBitmap.getHeight()/2, 
				srcRect.right + srcHandleBitmap.getWidth()/2, 
				srcRect.bottom + srcHandleBitmap.getHeight()/2);
        return srcHandleRect.contains((int)x, (int)y);
	}
	
	private void initHandles(){
		Resources res = context.getResources();
		srcHandleBitmap = BitmapFactory.decodeResource(res, R.drawable.handle_scale);
    }
	
	/**
	 * Predicts the size after the move; if a side would exceed the image, that side becomes the
	 * full image extent about its center and false makes resizeSrc skip the move. E.g. SVG height
	 * 100, factor 2 and moveY 10 predict 210 against a 200-pixel image, giving height 200 and
	 * factor 2.
	 */
	private boolean checkEdgeResize(float moveX, float moveY) {
		boolean enter = true;
		float srcScaleFactorXt = srcScaleFactorX + moveX/srcOrigWidth;
		float srcScaleFactorYt = srcScaleFactorY + moveY/srcOrigHeight;
		int srcCurWidthT = (int) (srcOrigWidth * srcScaleFactorXt);
		int srcCurHeightT = (int) (srcOrigHeight * srcScaleFactorYt);
		
		//check edge
		if(Math.abs(srcCurHeightT) > imageRect.bottom - imageRect.top) {
			float oldH = srcCurHeight;
			srcCurHeight = imageRect.bottom - imageRect.top;
			if(srcScaleFactorY < 0) srcCurHeight = -srcCurHeight; 
			srcY += (int)((oldH - srcCurHeight)/2);
			srcScaleFactorY = (float)srcCurHeight/srcOrigHeight;
			enter = false;
		}
		if(Math.abs(srcCurWidthT) > imageRect.right - imageRect.left) {
			float oldW = srcCurWidth;
			srcCurWidth = imageRect.right - imageRect.left;
			if(srcScaleFactorX < 0) srcCurWidth = -srcCurWidth; 
			srcX += (int)((oldW - srcCurWidth)/2);
			srcScaleFactorX = (float)srcCurWidth/srcOrigWidth;
			enter = false;
		}
		return enter;
	}
	
	/**
	 * Adding move/origSize to the factor grows the shape by the finger's movement, and shifting
	 * the origin by half keeps it centered, e.g. width 200 dragged 10 right becomes 210 with srcX
	 * moved 5 left.
	 */
	private void resizeSrc(float moveX, float moveY) {
		if(checkEdgeResize(moveX, moveY)) {
			srcScaleFactorX += moveX/srcOrigWidth;
			srcScaleFactorY += moveY/srcOrigHeight;
			
			float oldW = srcCurWidth;
			float oldH = srcCurHeight;
			srcCurWidth = (int) (srcOrigWidth * srcScaleFactorX);
			srcCurHeight = (int) (srcOrigHeight * srcScaleFactorY);
			srcX += (int)((oldW - srcCurWidth)/2);
			srcY += (int)((oldH - srcCurHeight)/2);
		}
	}
	
	/**
	 * Divides the factors, recomputes size from the SVG size and puts the visual top-left at 0,0;
	 * the path is rebuilt without the edge check, so it is not held inside the image rectangle.
	 */
	public void resizeSrc(float scaleFactor) {
		srcScaleFactorX /= scaleFactor;
		srcScaleFactorY /= scaleFactor;
		
		srcCurWidth = (int) (srcOrigWidth * srcScaleFactorX);
		srcCurHeight = (int) (srcOrigHeight * srcScaleFactorY);
		if(srcScaleFactorX < 0) srcX = -srcCurWidth;
		else srcX = 0;
		if(srcScaleFactorY < 0) srcY = -srcCurHeight;
		else srcY = 0;
		
		refreshProperties(0, 0, false);
	}
	
	public void drawHandler(Canvas canvas){
        if(isDrawHandles) canvas.drawBitmap(srcHandleBitmap, srcRect.right - srcHandleBitmap.getWidth()/2, srcRect.bottom - srcHandleBitmap.getHeight()/2, null);
    }
}
