/*
 * Builds one clip art item from a file, a bundled resource or the last download, and keeps its
 * editable placement state: position, scale, rotation and size. It also holds the stroke paint for
 * its handle rectangle. Bitmap items keep a decoded Bitmap, while SVG items keep an Svg object and
 * draw through it. Downloads reach the constructor through the static downloadedBitmap and
 * downloadedSvgPath fields, which SelectClipartActivity fills before it returns clipartResId -1.
 */
package com.taldetor.android.photo.clipart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.taldetor.android.photo.svg.Svg;

import java.io.File;

public class ClipArt{

	public static final int CLIPART_BITMAP = 0;
	public static final int CLIPART_SVG = 1;	
	public int clipartType = CLIPART_BITMAP;
	
	public static final int CLIPART_BITMAP_MAX_WIDTH = 300;
	public static final int CLIPART_BITMAP_MAX_HEIGHT = 300;
	
	public Paint handleRectPaint = null;
	
	/**
	 * These handoff slots are shared by every instance, and each new download overwrites them. A
	 * ClipArt built with resId -1 and no path therefore takes whatever was downloaded last.
	 */
	public static Bitmap downloadedBitmap = null;
	public static String downloadedSvgPath = null;
	public float X = 10;
	public float Y = 10;
	public float scaleX = 1;
	public float scaleY = 1;
	public float offesetX = 0;
	public float offesetY = 0;
	public float rotateDegree = 0;
	public float startRotateDegree = 0;
	public float preDegree = 0;
	public int resId;
	public Bitmap bitmap = null;
	public float curWidth = 0;
	public float curHeight = 0;
	public int origWidth = 0;
	public int origHeight = 0;	
	public float startOrigWidth = 0;
	public float startOrigHeight = 0;
	public float startScale = 1;
	public Rect crect = null;
	public float centerX = 0;
	public float centerY= 0;
	
	private Svg svgObj = null; 
	
	public ClipArt(Context ctx, int resId, String path, int clipartType) {
		this.clipartType = clipartType;
		if (clipartType == CLIPART_BITMAP) {
			initBitmapProperties(ctx, resId, path);			
		}
		
		if (clipartType == CLIPART_SVG) {
			initSvgProperties(ctx, resId);			
		}
		
		// The starting size is the original size divided by startScale and truncated. For example,
		// a 400x250 download gets startScale 3 and so starts at 133x83, and startOrigWidth and
		// startOrigHeight keep that first size.
		curWidth = (int)(origWidth/startScale);
		curHeight = (int)(origHeight/startScale);		
		
		startOrigWidth = curWidth;
		startOrigHeight = curHeight;
		
		handleRectPaint = new Paint();
		handleRectPaint.setColor(0xFFFF7904);
		handleRectPaint.setStyle(Paint.Style.STROKE);
		handleRectPaint.setStrokeWidth(1);
		    
	}
	
	/**
	 * Source priority is a file path first, then a resource id, and otherwise the static
	 * downloaded bitmap; resId -1 means there is no resource.
	 */
	private void initBitmapProperties(Context ctx, int resId, String path) {
		if (path != null) {
			bitmap = BitmapFactory.decodeFile(path);
		} else if (resId != -1) {
			bitmap = BitmapFactory.decodeResource(ctx.getResources(), resId);
		} else {
			bitmap = ClipArt.downloadedBitmap;
		}
		
		// large downloaded cliparts start scaled down
		if (resId == -1 && bitmap.getWidth() > 150) {
			// This applies to any bitmap loaded with resId -1, including one read from a path,
			// while a width of exactly 150 keeps startScale 1.
			startScale = 3;
		}
		origWidth = bitmap.getWidth();
		origHeight = bitmap.getHeight();		
	}
	
	/**
	 * A real resId means a bundled raster, so the type is switched to bitmap before the
	 * constructor sizes it. Otherwise the SVG is read from the last downloaded path and sized from
	 * its intrinsic dimensions.
	 */
	private void initSvgProperties(Context ctx, int resId) {
		if (resId != -1) {
			clipartType = CLIPART_BITMAP;
			initBitmapProperties(ctx, resId, null);
		} else {
			File svg = new File(ClipArt.downloadedSvgPath);
			svgObj = new Svg(ctx, svg);
			origWidth = svgObj.getOrigWidth();
			origHeight = svgObj.getOrigHeight();
		}
	}
	
	/**
	 * Delegates to the Svg built in initSvgProperties; for bitmap items svgObj stays null.
	 */
	public void drawSvg(Canvas canvas) {
		svgObj.drawSvg(canvas);
	}
	
}
