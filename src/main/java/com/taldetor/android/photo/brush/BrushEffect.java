/*
 * Erases strokes out of a top bitmap and lets a bottom bitmap show through the holes, with undo.
 * init binds the two bitmaps, the touch-to-bitmap scale factors and a pixel buffer holding the top
 * bitmap's starting pixels. A stroke then runs startDraw, whileDraw for each move, and stopDraw on
 * release. In NORMAL_MODE each finished path and a copy of its paint go into history, and undo and
 * refresh rebuild the top bitmap from the buffer and replay those paths. In ADD_MODE stopDraw
 * makes the bottom bitmap a copy of the top one, and undo restores both bitmaps from the buffer.
 */
package com.taldetor.android.photo.brush;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;

import com.taldetor.android.photo.effects.Effects;
import com.taldetor.android.photo.view.MainView;

import java.nio.Buffer;
import java.util.ArrayList;

public class BrushEffect {

	private Bitmap 	 overBmp 		= null;            // The bitmap that we stroke on
	private Bitmap 	 underBmp 		= null;            // The bitmap under the overBmp
	private Canvas 	 canvas 		= null;            // The canvas
	private Paint  	 paint 			= null;            // The Paint
	private Path 	 path 			= null;
	private ArrayList<Path> history = new ArrayList<Path>(HISTORY_MAX_SIZE); // history of the strokes
	private ArrayList<Paint> historyPaint = new ArrayList<Paint>(HISTORY_MAX_SIZE);
	private int      historyCurPos  = 0;
	public  static final int HISTORY_MAX_SIZE = 20;

	private Buffer 	 undoBB;
	private float 	 scaleX, scaleY;
	private float 	 oldX, oldY;
	private Paint	 underBmpPaint;
	
	public  static final int ADD_MODE = 1;
	public  static final int NORMAL_MODE = 2;

	private int mode = ADD_MODE;
	
	private MainView mainView = null;
	private int currentBrushSize = 30;

	/**
	 * The CLEAR transfer mode means the red colour never appears: each stroke turns the pixels it
	 * covers fully transparent.
	 */
	public BrushEffect() {
		paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setColor(Color.RED);
		paint.setStrokeWidth(currentBrushSize);
		paint.setAntiAlias(true);
		
		Xfermode xfer = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
		paint.setXfermode(xfer);
	}
	
	/**
	 * With POP_COLOR the two bitmaps trade roles. An immutable top bitmap is replaced by a mutable
	 * ARGB_8888 copy and the original is recycled, because a Canvas can only draw into a mutable
	 * bitmap. An existing canvas is pointed at the new bitmap instead of being rebuilt.
	 */
	public void init(Bitmap pOverBmp, Bitmap pUnderBmp, float scaleX, float scaleY, Buffer undoBB, MainView mainView, int effect) {
		this.mainView = mainView;
		
		this.overBmp = pOverBmp;
		this.underBmp = pUnderBmp;
		
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		this.undoBB = undoBB;
		
		// This effect swaps the roles of the two bitmaps
		if (effect == Effects.POP_COLOR) {
			this.underBmp = pOverBmp;
			this.overBmp = pUnderBmp;
		}
		
		underBmpPaint = new Paint();
		underBmpPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
		
		if (!overBmp.isMutable()) {
			Bitmap tmp = overBmp.copy(Bitmap.Config.ARGB_8888, true);
			overBmp.recycle();
			overBmp = tmp;
		}
			
		if (canvas != null) {
			canvas.setBitmap(overBmp);
		} else {
			canvas = new Canvas(overBmp);
		}
	}
	
	public void startDraw(float x, float y) {
		// Width and coordinates are divided by the zoom, so the brush covers the same screen area
		// at any zoom: size 30 at zoom 2 gives a 15-pixel stroke in the bitmap.
		paint.setStrokeWidth(currentBrushSize / mainView.currentZoom);
		
		path = new Path();
		oldX = x * scaleX;
		oldY = y * scaleY;
		path.moveTo(oldX / mainView.currentZoom, oldY / mainView.currentZoom);
	}
	
	/**
	 * The previous point is the curve's control point and the midpoint is its end, which smooths
	 * the line: old (10,10) and new (20,30) end the segment at (15,20). The whole path is redrawn,
	 * then the bottom bitmap is drawn with DST_OVER, so it fills only the cleared pixels.
	 */
	public Bitmap whileDraw(float x, float y) {
		final float newX = x * scaleX;
		final float newY = y * scaleY;
		
		path.quadTo(oldX / mainView.currentZoom, oldY / mainView.currentZoom,
					(oldX + newX) / 2 / mainView.currentZoom, (oldY + newY) / 2 / mainView.currentZoom);
		
		oldX = newX;
		oldY = newY;
		
		canvas.drawPath(path, paint);
		canvas.drawBitmap(underBmp, 0, 0, underBmpPaint);
		
		return overBmp;
	}
	
	public void stopDraw() {
		if (mode == NORMAL_MODE) {
			addHistory();
		} else if (mode == ADD_MODE) {
			underBmp.recycle();
			underBmp = overBmp.copy(Bitmap.Config.ARGB_8888, true);
		}
	}
	
	/**
	 * The buffer is rewound before each copy because copying advances its position. In NORMAL_MODE
	 * every stroke but the last is replayed and then the last is dropped.
	 */
	public void undo() {
		if (mode == NORMAL_MODE) {
			if (history.size() != 0) {
				historyCurPos--;
	
				overBmp.copyPixelsFromBuffer(undoBB.rewind());
				final int len = history.size() - 1;
	
				for (int i = 0; i < len; i++) {
					canvas.drawPath(history.get(i), historyPaint.get(i));
				}
				canvas.drawBitmap(underBmp, 0, 0, underBmpPaint);
	
				history.remove(len);
				historyPaint.remove(len);
			}
		} else if (mode == ADD_MODE) {
			overBmp.copyPixelsFromBuffer(undoBB.rewind());
			underBmp.copyPixelsFromBuffer(undoBB.rewind());
		}
	}
	
	/**
	 * Replays every stored stroke over the restored pixels, so the history itself is unchanged.
	 */
	public void refresh() {
		if (mode == NORMAL_MODE) {
			if (overBmp != null && undoBB != null) {
				overBmp.copyPixelsFromBuffer(undoBB.rewind());
		
				final int len = history.size();
				for (int i = 0; i < len; i++) {
					canvas.drawPath(history.get(i), historyPaint.get(i));
				}
				
				canvas.drawBitmap(underBmp, 0, 0, underBmpPaint);
			}
		}
	}
	
	/**
	 * Only the top bitmap is restored; the history is left as it is.
	 */
	public void cancel() {
		if (overBmp != null && undoBB != null) {
			overBmp.copyPixelsFromBuffer(undoBB.rewind());
		}
	}
	
	/**
	 * Only the bottom bitmap is recycled. init must run again before any drawing.
	 */
	public void clear() {
		undoBB = null;
		history = new ArrayList<Path>(HISTORY_MAX_SIZE);
		historyPaint = new ArrayList<Paint>(HISTORY_MAX_SIZE);

		if (underBmp != null) {
			underBmp.recycle();
		}
		
		overBmp = null;
		canvas = null;
		underBmp = null;
		path = null;
		canvas = null;
	}

	
	public void setBrushSize(int size) {
		currentBrushSize = size;
	}
	
	/**
	 * An unknown type leaves the paint unchanged.
	 */
	public void setBrushType(int type) {
		if (type == BrushPanelController.BrushType.TYPE_ROUND) {
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeJoin(Paint.Join.ROUND);
		} else if (type == BrushPanelController.BrushType.TYPE_SQUARE) {
			paint.setStrokeCap(Paint.Cap.SQUARE);
			paint.setStrokeJoin(Paint.Join.ROUND);
		}
	}
	
	/**
	 * The paint is copied so that later size or type changes do not alter strokes that are already
	 * recorded.
	 */
	private void addHistory() {
		history.add(path);
		historyPaint.add(new Paint(paint));
		historyCurPos++;
	}
	
	public Bitmap getOverBmp() {
		return overBmp;
	}

	public Bitmap getUnderBmp() {
		return underBmp;
	}
	
	public void setUndoBB(Buffer undoBB) {
		this.undoBB = undoBB;
	}
	
	public Paint getUnderBmpPaint() {
		return underBmpPaint;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}
}
