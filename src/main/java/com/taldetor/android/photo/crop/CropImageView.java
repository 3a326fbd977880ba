/*
 * Keeps the picture, the crop rectangle and any face squares in picture pixels. It converts to
 * view pixels only for drawing and hit tests, through the scale and offsets set in onSizeChanged.
 * Touch handling is a small state machine: a down picks a face or a grab code (MOVE or edge
 * flags), moves apply picture-pixel deltas through move or resize, and an up clears the grab.
 * CropImage reads the result through getCrop.
 */
package com.taldetor.android.photo.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Shows the picture fitted in the view with the crop rectangle over it. The rectangle is kept in
 * picture pixels; a drag inside it moves it, a drag near an edge or corner resizes it (keeping the
 * aspect when one is set). While several faces are proposed, a tap on one chooses it.
 */
public class CropImageView extends View {
	/**
	 * The edge flags are bits so corners can combine, for example LEFT | TOP = 5. MOVE is 16,
	 * above any combination, which reaches at most 15.
	 */
	private static final int MOVE = 16;
	private static final int LEFT = 1, RIGHT = 2, TOP = 4, BOTTOM = 8;
	/**
	 * MIN_SIZE is in picture pixels; TOUCH_SLOP is compared against view pixels.
	 */
	private static final float MIN_SIZE = 16;
	private static final float TOUCH_SLOP = 20;

	private Bitmap bitmap;
	private float aspect;
	private final RectF crop = new RectF();
	/**
	 * While this holds two or more squares the view is in choosing mode, and taps pick a face.
	 */
	private ArrayList<RectF> faces = new ArrayList<RectF>();

	/**
	 * Set only in onSizeChanged; until then the scale is 1 and the offsets are 0.
	 */
	private float scale = 1, offsetX, offsetY;
	/**
	 * 0 when nothing is grabbed; otherwise MOVE or a set of edge flags.
	 */
	private int grab;
	private float lastX, lastY;

	private final Paint shade = new Paint();
	private final Paint frame = new Paint();
	private final Drawable widthHandle;
	private final Drawable heightHandle;

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		shade.setColor(0x99000000);
		frame.setColor(Color.WHITE);
		frame.setStyle(Paint.Style.STROKE);
		frame.setStrokeWidth(2);
		widthHandle = getResources().getDrawable(R.drawable.sin_photo_camera_crop_width);
		heightHandle = getResources().getDrawable(R.drawable.sin_photo_camera_crop_height);
	}

	/** Shows the picture with a centred rectangle of 4/5 of it, held to aspect when above 0. */
	public void setImage(Bitmap bitmap, float aspect) {
		this.bitmap = bitmap;
		this.aspect = aspect;
		// A 1000 x 600 picture with aspect 1 starts at 800 x 480. Since 800 / 480 > 1, the width
		// drops to 480, giving (260, 60, 740, 540).
		float w = bitmap.getWidth() * 4 / 5f, h = bitmap.getHeight() * 4 / 5f;
		if (aspect > 0) {
			if (w / h > aspect)
				w = h * aspect;
			else
				h = w / aspect;
		}
		crop.set((bitmap.getWidth() - w) / 2, (bitmap.getHeight() - h) / 2, (bitmap.getWidth() + w) / 2,
				(bitmap.getHeight() + h) / 2);
		invalidate();
	}

	/** Proposes the given face squares, fitted to the aspect and the picture; the first is the crop. */
	public void setFaces(ArrayList<RectF> found) {
		faces.clear();
		// The squares passed in are changed in place and then kept.
		for (RectF f : found) {
			// Grows the shorter side to match the aspect: a 120 x 120 square with aspect 1.5
			// widens by 30 on each side to 180 x 120.
			if (aspect > 0) {
				if (f.width() / f.height() > aspect)
					f.inset(0, -(f.width() / aspect - f.height()) / 2);
				else
					f.inset(-(f.height() * aspect - f.width()) / 2, 0);
			}
			// Shrinks the square about its centre by the factor that makes it fit the picture, and
			// never grows it.
			float fit = Math.min(1, Math.min(bitmap.getWidth() / f.width(), bitmap.getHeight() / f.height()));
			f.inset(f.width() * (1 - fit) / 2, f.height() * (1 - fit) / 2);
			// Shifts the square back inside the picture: a left edge of -10 moves it right by 10.
			f.offset(Math.max(0, -f.left) - Math.max(0, f.right - bitmap.getWidth()),
					Math.max(0, -f.top) - Math.max(0, f.bottom - bitmap.getHeight()));
			faces.add(f);
		}
		if (!faces.isEmpty())
			crop.set(faces.get(0));
		// With a single face, that square becomes the crop and the list is emptied, so touches
		// edit the crop directly.
		if (faces.size() < 2)
			faces.clear();
		invalidate();
	}

	public RectF getCrop() {
		return crop;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (bitmap == null)
			return;
		// Fits the whole picture and centres it: a 500 x 500 view and a 1000 x 600 picture give
		// scale 0.5 and offsetY (500 - 300) / 2 = 100.
		scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
		offsetX = (w - bitmap.getWidth() * scale) / 2;
		offsetY = (h - bitmap.getHeight() * scale) / 2;
	}

	private RectF toView(RectF r) {
		return new RectF(offsetX + r.left * scale, offsetY + r.top * scale, offsetX + r.right * scale, offsetY
				+ r.bottom * scale);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap == null)
			return;
		RectF image = toView(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()));
		canvas.drawBitmap(bitmap, null, image, null);
		for (RectF f : faces)
			canvas.drawRect(toView(f), frame);

		RectF c = toView(crop);
		canvas.save();
		// Clipping out the crop shades only the picture around it; restore lifts the clip before
		// the frame and handles are drawn.
		canvas.clipRect(c, Region.Op.DIFFERENCE);
		canvas.drawRect(image, shade);
		canvas.restore();
		canvas.drawRect(c, frame);
		drawHandle(canvas, widthHandle, c.left, c.centerY());
		drawHandle(canvas, widthHandle, c.right, c.centerY());
		drawHandle(canvas, heightHandle, c.centerX(), c.top);
		drawHandle(canvas, heightHandle, c.centerX(), c.bottom);
	}

	private void drawHandle(Canvas canvas, Drawable d, float x, float y) {
		// Centres the drawable on the point, using its intrinsic size.
		int w = d.getIntrinsicWidth() / 2, h = d.getIntrinsicHeight() / 2;
		d.setBounds((int) x - w, (int) y - h, (int) x + w, (int) y + h);
		d.draw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (bitmap == null)
			return false;
		float x = event.getX(), y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// In choosing mode every down is consumed; a tap outside all faces leaves the mode on.
			if (!faces.isEmpty()) {
				for (RectF f : faces) {
					if (toView(f).contains(x, y)) {
						crop.set(f);
						faces.clear();
						invalidate();
						break;
					}
				}
				return true;
			}
			grab = hit(toView(crop), x, y);
			lastX = x;
			lastY = y;
			// A down that misses the rectangle is not consumed, so no moves follow for that
			// gesture.
			return grab != 0;
		case MotionEvent.ACTION_MOVE:
			// Dividing by scale turns view deltas into picture pixels: at scale 0.5 a 10-pixel
			// drag moves 20.
			if (grab == MOVE)
				move((x - lastX) / scale, (y - lastY) / scale);
			else if (grab != 0)
				resize((x - lastX) / scale, (y - lastY) / scale);
			lastX = x;
			lastY = y;
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
			grab = 0;
			return true;
		}
		return false;
	}

	/** The edges near the point, MOVE inside the rectangle, 0 outside. */
	private int hit(RectF r, float x, float y) {
		// A touch outside the rectangle grown by the slop grabs nothing.
		if (x < r.left - TOUCH_SLOP || x > r.right + TOUCH_SLOP || y < r.top - TOUCH_SLOP || y > r.bottom + TOUCH_SLOP)
			return 0;
		int edges = 0;
		// Left is tested before right, so on a rectangle narrower than twice the slop a touch near
		// both edges grabs the left one; top wins over bottom the same way.
		if (Math.abs(x - r.left) < TOUCH_SLOP)
			edges |= LEFT;
		else if (Math.abs(x - r.right) < TOUCH_SLOP)
			edges |= RIGHT;
		if (Math.abs(y - r.top) < TOUCH_SLOP)
			edges |= TOP;
		else if (Math.abs(y - r.bottom) < TOUCH_SLOP)
			edges |= BOTTOM;
		// With no edge near, the touch is inside, so the whole rectangle moves.
		return edges == 0 ? MOVE : edges;
	}

	private void move(float dx, float dy) {
		// Clamps the delta so no side leaves the picture: with the left edge at 5, a dx of -20
		// moves only 5.
		dx = Math.max(-crop.left, Math.min(bitmap.getWidth() - crop.right, dx));
		dy = Math.max(-crop.top, Math.min(bitmap.getHeight() - crop.bottom, dy));
		crop.offset(dx, dy);
	}

	/**
	 * Moves the grabbed edges. With an aspect the other side follows, anchored at the opposite
	 * edge or kept centred. A change that would leave the picture or get too small is refused.
	 */
	private void resize(float dx, float dy) {
		RectF r = new RectF(crop);
		if ((grab & LEFT) != 0)
			r.left += dx;
		if ((grab & RIGHT) != 0)
			r.right += dx;
		if ((grab & TOP) != 0)
			r.top += dy;
		if ((grab & BOTTOM) != 0)
			r.bottom += dy;
		if (aspect > 0) {
			float w = r.width(), h = r.height();
			// A grabbed side edge makes the width lead and the height follow; when only top or
			// bottom is grabbed, the height leads.
			if ((grab & (LEFT | RIGHT)) != 0)
				h = w / aspect;
			else
				w = h * aspect;
			// The dependent side is anchored at the edge opposite a grabbed one, or changed evenly
			// when neither of its edges is grabbed. With aspect 2 and RIGHT dragged +40 on 200 x
			// 100, the result is 240 x 120, and top and bottom each move out by 10.
			if ((grab & LEFT) != 0)
				r.left = r.right - w;
			else if ((grab & RIGHT) != 0)
				r.right = r.left + w;
			else
				r.inset((r.width() - w) / 2, 0);
			if ((grab & TOP) != 0)
				r.top = r.bottom - h;
			else if ((grab & BOTTOM) != 0)
				r.bottom = r.top + h;
			else
				r.inset(0, (r.height() - h) / 2);
		}
		// A change that would leave the picture or fall below MIN_SIZE is dropped whole rather
		// than clamped, so the rectangle stays where it was.
		if (r.left >= 0 && r.top >= 0 && r.right <= bitmap.getWidth() && r.bottom <= bitmap.getHeight()
				&& r.width() >= MIN_SIZE && r.height() >= MIN_SIZE)
			crop.set(r);
	}
}
