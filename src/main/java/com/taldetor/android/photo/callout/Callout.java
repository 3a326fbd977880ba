/*
 * Builds a speech balloon from two raw SVG resources and keeps its geometry, outline and paints in
 * step. The constructor parses and places both shapes. Every geometry change goes through
 * refreshProperties, which rebuilds mainPath, the rects and the paints, and drawCallout only
 * paints what the last rebuild produced. onTouchEvent needs a down event before any moves, because
 * the down picks the action and the starting point. After initScaleProperties the same object
 * draws onto the full-size image.
 */
package com.taldetor.android.photo.callout;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.MotionEvent;

import com.taldetor.android.R;
import com.taldetor.android.photo.svg.SvgToPathConverter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A speech balloon: a body (src SVG) holding the text and a tail (dst SVG), joined into one
 * outline that is filled and stroked as a CalloutStyle map says. The body is dragged by touching
 * it and resized by its scale handle at the bottom-right corner; the tail is moved by touching it
 * or its move handle. Dragging the body takes the tail along. Coordinates are screen pixels until
 * initScaleProperties maps them to image pixels. The constructor touches no View, so it may run
 * on a worker thread.
 */
public class Callout {
	// Body: top-left corner, current size and scale from SVG units.
	float srcX = 0, srcY = 0;
	int srcCurWidth = 0, srcCurHeight = 0;
	/**
	 * The SVG's own size, used as the divisor of every scale from SVG units to pixels; a width of
	 * 0 would make the integer division in the constructor throw ArithmeticException.
	 */
	private int srcOrigWidth = 0, srcOrigHeight = 0;
	private Path srcPath = null;
	// Tail: top-left corner and current size.
	float dstX = 0, dstY = 0;
	int dstCurWidth = 0, dstCurHeight = 0;
	private int dstOrigWidth = 0, dstOrigHeight = 0;
	private Path dstPath = null;
	// The body size the text size belongs to; the text grows and shrinks with the body.
	private float textBaseWidth = 0, textBaseHeight = 0;
	/**
	 * The constructor replaces this with the style's text_size, which applies at the base body
	 * size.
	 */
	private int textSize = 17;

	/**
	 * The pixel boxes of body and tail as of the last refresh; the touch tests and handle
	 * positions use them.
	 */
	public Rect srcRect = new Rect(), dstRect = new Rect();
	/**
	 * The union outline of body and tail, reset and rebuilt in place by each refresh.
	 */
	public Path mainPath = new Path();

	private String text = "";
	/**
	 * Maps style keys to values. Entries are cast to Integer, String or Paint.Style, so a missing
	 * numeric key throws NullPointerException on unboxing.
	 */
	private HashMap style = null;
	private Paint fillPaint = null;
	private Paint borderPaint = null;
	private Paint textPaint = null;
	private float borderWidth = 0;

	private Bitmap srcHandleBitmap = null;
	private Bitmap dstHandleBitmap = null;
	private boolean isDrawHandles = true;
	static final int ACTION_DRAG_SRC = 1;
	static final int ACTION_DRAG_DST = 2;
	static final int ACTION_ZOOM_SRC = 3;
	/**
	 * Set on each accepted down event; later moves apply whichever action it holds.
	 */
	int currentAction = ACTION_DRAG_SRC;
	private float oldX = 0, oldY = 0;

	/**
	 * The body is srcWidth wide and the tail dstWidth wide, each keeping its SVG's aspect. The
	 * body's top-left is (xpos, ypos); the tail hangs from its lower edge a quarter of the way in.
	 */
	public Callout(Context context, int[] calloutType, HashMap style, String text, int srcWidth, int dstWidth, int xpos, int ypos, boolean isDrawHandles) {
		this.text = text;
		this.style = style;
		this.isDrawHandles = isDrawHandles;
		Resources res = context.getResources();
		// The converter's results are static, so the parse and the read are one atomic step.
		synchronized (SvgToPathConverter.class) {
			// The path and sizes of the body are copied out before the second parse, because each
			// parse overwrites the same static results.
			SvgToPathConverter converter = new SvgToPathConverter();
			converter.parseSvg2Dom(res.openRawResource(calloutType[0]));
			srcPath = SvgToPathConverter.path;
			srcOrigWidth = SvgToPathConverter.svgWidth;
			srcOrigHeight = SvgToPathConverter.svgHeight;
			// This parse replaces the static path and sizes with the tail's, which is why the
			// body's values were copied first.
			converter.parseSvg2Dom(res.openRawResource(calloutType[1]));
			dstPath = SvgToPathConverter.path;
			dstOrigWidth = SvgToPathConverter.svgWidth;
			dstOrigHeight = SvgToPathConverter.svgHeight;
		}
		srcCurWidth = srcWidth;
		// Integer arithmetic keeps the SVG's aspect: srcWidth 200 with a 100 x 80 SVG gives 200 *
		// 80 / 100 = 160.
		srcCurHeight = srcWidth * srcOrigHeight / srcOrigWidth;
		dstCurWidth = dstWidth;
		dstCurHeight = dstWidth * dstOrigHeight / dstOrigWidth;
		srcX = xpos;
		srcY = ypos;
		// The tail starts a quarter of the body width in and overlaps the bottom of the body by
		// 40% of its own height, so the union forms one shape. With body y 50, body height 160 and
		// tail height 60, dstY = 50 + 160 - 24 = 186.
		dstX = srcX + srcCurWidth / 4f;
		dstY = srcY + srcCurHeight - dstCurHeight * 0.4f;
		// The starting body size becomes the base that the text scales from.
		textBaseWidth = srcCurWidth;
		textBaseHeight = srcCurHeight;

		borderWidth = (Integer) style.get("border_stroke_width");
		textSize = (Integer) style.get("text_size");
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setColor((Integer) style.get("text_color"));
		String typeFacePath = (String) style.get("text_font_type_path");
		// With no font path the default typeface is used; otherwise the font is loaded from
		// assets.
		textPaint.setTypeface(typeFacePath != null ? Typeface.createFromAsset(context.getAssets(), typeFacePath) : Typeface.DEFAULT);

		srcHandleBitmap = BitmapFactory.decodeResource(res, R.drawable.handle_scale);
		dstHandleBitmap = BitmapFactory.decodeResource(res, R.drawable.handle_move);
		// Builds the rects, outline and paints once, so drawCallout has them before any touch
		// arrives.
		refreshProperties();
	}

	/** Rebuilds the outline, the rects and the paints from the current geometry. */
	private void refreshProperties() {
		srcRect.set((int) srcX, (int) srcY, (int) srcX + srcCurWidth, (int) srcY + srcCurHeight);
		dstRect.set((int) dstX, (int) dstY, (int) dstX + dstCurWidth, (int) dstY + dstCurHeight);
		Path body = new Path();
		Matrix m = new Matrix();
		// Scaling first and translating after sizes the SVG shape at its own origin before moving
		// it to the body's corner.
		m.setScale((float) srcCurWidth / srcOrigWidth, (float) srcCurHeight / srcOrigHeight);
		m.postTranslate(srcX, srcY);
		srcPath.transform(m, body);
		Path tail = new Path();
		m.setScale((float) dstCurWidth / dstOrigWidth, (float) dstCurHeight / dstOrigHeight);
		m.postTranslate(dstX, dstY);
		dstPath.transform(m, tail);
		mainPath.reset();
		// The union gives one border around the joined shape instead of a line where the tail
		// meets the body.
		mainPath.op(body, tail, Path.Op.UNION);

		RectF bounds = new RectF();
		// Bounds are taken after the union, so a gradient spans the whole balloon, tail included.
		mainPath.computeBounds(bounds, true);
		fillPaint = stylePaint("fill_color", "fill_grad_top_color", "fill_grad_bottom_color", bounds);
		fillPaint.setStyle(Paint.Style.FILL);
		borderPaint = stylePaint("border_color", "border_grad_top_color", "border_grad_bottom_color", bounds);
		borderPaint.setStyle((Paint.Style) style.get("border_paint_style"));
		borderPaint.setStrokeWidth(borderWidth);
		// The text scales by the smaller ratio of current to base body size: a base of 200 x 160
		// grown to 300 x 200 gives min(1.5, 1.25) = 1.25 times text_size.
		textPaint.setTextSize(textSize * Math.min(srcCurWidth / textBaseWidth, srcCurHeight / textBaseHeight));
	}

	/**
	 * A solid colour, or a vertical gradient over the outline's bounds when the solid colour is
	 * Color.YELLOW (CalloutStyle.NONE).
	 */
	private Paint stylePaint(String colorKey, String topKey, String bottomKey, RectF bounds) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		int color = (Integer) style.get(colorKey);
		if (color != Color.YELLOW) {
			paint.setColor(color);
		} else {
			// Both x values are 0, so the gradient runs from the top of the outline to its bottom;
			// CLAMP extends the end colours beyond the bounds.
			paint.setShader(new LinearGradient(0, bounds.top, 0, bounds.bottom, (Integer) style.get(topKey), (Integer) style.get(bottomKey), Shader.TileMode.CLAMP));
		}
		return paint;
	}

	public void drawCallout(Canvas canvas) {
		// The fill is drawn before the border so the stroke lies on top, and text and handles come
		// after both.
		canvas.drawPath(mainPath, fillPaint);
		canvas.drawPath(mainPath, borderPaint);
		drawText(canvas);
		if (isDrawHandles) {
			// The scale handle is centred on the bottom-right corner of the body and the move
			// handle on the bottom centre of the tail, the same spots that handleRect tests in
			// onTouchEvent.
			canvas.drawBitmap(srcHandleBitmap, srcRect.right - srcHandleBitmap.getWidth() / 2, srcRect.bottom - srcHandleBitmap.getHeight() / 2, null);
			canvas.drawBitmap(dstHandleBitmap, dstRect.centerX() - dstHandleBitmap.getWidth() / 2, dstRect.bottom - dstHandleBitmap.getHeight() / 2, null);
		}
	}

	/** The text wrapped at word breaks to 70% of the body width, centred in the body. */
	private void drawText(Canvas canvas) {
		float maxWidth = srcCurWidth * 0.7f;
		ArrayList<String> lines = new ArrayList<String>();
		String line = "";
		for (String word : text.split(" ")) {
			String next = line.length() == 0 ? word : line + " " + word;
			// Greedy wrapping: a word moves to a new line only when the current line is not empty,
			// so a single word wider than maxWidth stays whole on its own line.
			if (line.length() > 0 && textPaint.measureText(next) > maxWidth) {
				lines.add(line);
				line = word;
			} else {
				line = next;
			}
		}
		// The last line is always added, so empty text still gives one empty line.
		lines.add(line);
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		float lineHeight = fm.descent - fm.ascent;
		// Places the block of lines so its total height is centred on the middle of the body.
		// Subtracting ascent, which is negative, moves from the top of a line to its baseline.
		// Three lines of 20 px around a centre of 100 put the top of the first line at 70.
		float y = srcY + srcCurHeight / 2f - lineHeight * lines.size() / 2f - fm.ascent;
		for (String l : lines) {
			canvas.drawText(l, srcX + srcCurWidth / 2f, y, textPaint);
			y += lineHeight;
		}
	}

	/**
	 * A down event on the body's scale handle resizes the body; on the tail or its move handle it
	 * moves the tail; on the body it drags the whole callout. Any other down event returns false.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The scale handle is tested first, then the tail and its handle, then the body, so
			// where targets overlap the earlier test wins.
			if (handleRect(srcHandleBitmap, srcRect.right, srcRect.bottom).contains((int) x, (int) y)) {
				currentAction = ACTION_ZOOM_SRC;
			} else if (handleRect(dstHandleBitmap, dstRect.centerX(), dstRect.bottom).contains((int) x, (int) y) || dstRect.contains((int) x, (int) y)) {
				currentAction = ACTION_DRAG_DST;
			} else if (srcRect.contains((int) x, (int) y)) {
				currentAction = ACTION_DRAG_SRC;
			} else {
				// Nothing of this callout was hit, so the down event is not consumed.
				return false;
			}
			// Any accepted touch shows the handles again, even after initScaleProperties hid them.
			isDrawHandles = true;
			oldX = x;
			oldY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			// Deltas are measured from the previous event, not from the down point, because oldX
			// and oldY are updated on every move.
			float moveX = x - oldX;
			float moveY = y - oldY;
			oldX = x;
			oldY = y;
			// Dragging the body moves the tail by the same amount, so their overlap is kept.
			if (currentAction == ACTION_DRAG_SRC) {
				srcX += moveX;
				srcY += moveY;
				dstX += moveX;
				dstY += moveY;
			}
			if (currentAction == ACTION_DRAG_DST) {
				dstX += moveX;
				dstY += moveY;
			}
			if (currentAction == ACTION_ZOOM_SRC) {
				// The top-left corner stays; the body keeps a minimum size of twice the tail.
				srcCurWidth = Math.max(2 * dstCurWidth, srcCurWidth + (int) moveX);
				// Width and height follow the finger separately, so the body's aspect can change.
				// With a 40-wide tail and a 100 x 80 SVG, the minimums are 80 wide and 2 * 40 * 80
				// / 100 = 64 high.
				srcCurHeight = Math.max(2 * dstCurWidth * srcOrigHeight / srcOrigWidth, srcCurHeight + (int) moveY);
			}
			refreshProperties();
			break;
		}
		// Moves and all other actions are consumed.
		return true;
	}

	/** A handle-sized box centred on (centerX, centerY), where drawCallout draws the handle. */
	private Rect handleRect(Bitmap handle, int centerX, int centerY) {
		// The halves use integer division, so a 31-pixel handle gives a 30-pixel box.
		return new Rect(centerX - handle.getWidth() / 2, centerY - handle.getHeight() / 2, centerX + handle.getWidth() / 2, centerY + handle.getHeight() / 2);
	}

	/**
	 * Maps the screen geometry onto the image: x' = (x - left) / scaleFactor, sizes and the border
	 * divided by scaleFactor. Handles are hidden from then on.
	 */
	public void initScaleProperties(int left, int top, float scaleFactor) {
		isDrawHandles = false;
		// With left 20, scaleFactor 0.5 and srcX 120, the new srcX is (120 - 20) / 0.5 = 200.
		srcX = (srcX - left) / scaleFactor;
		srcY = (srcY - top) / scaleFactor;
		dstX = (dstX - left) / scaleFactor;
		dstY = (dstY - top) / scaleFactor;
		// The text base keeps its screen size, so the text grows or shrinks by the same factor as
		// the body.
		srcCurWidth = Math.round(srcCurWidth / scaleFactor);
		srcCurHeight = Math.round(srcCurHeight / scaleFactor);
		dstCurWidth = Math.round(dstCurWidth / scaleFactor);
		dstCurHeight = Math.round(dstCurHeight / scaleFactor);
		borderWidth /= scaleFactor;
		refreshProperties();
	}
}
