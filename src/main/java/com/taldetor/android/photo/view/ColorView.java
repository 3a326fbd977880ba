/*
 * Draws one anti-aliased rectangle over its whole area in the colour and mask filter fixed at
 * construction; there is no setter, so a different colour needs a new view.
 */
package com.taldetor.android.photo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.view.View;

/**
 * A colour swatch: a square filled with one colour, painted through the given mask filter.
 */
public class ColorView extends View {
	/**
	 * Preferred edge in pixels; resolveSize returns it unless the parent's spec is EXACTLY or sets
	 * an AT_MOST bound below 30.
	 */
	private static final int SIZE = 30;
	
	private Paint paint = null;
	
	public ColorView(Context context, int color, MaskFilter maskFilter) {
		super(context);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		paint.setMaskFilter(maskFilter);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// It is added without layout params, so it gives itself a size.
		setMeasuredDimension(resolveSize(SIZE, widthMeasureSpec), resolveSize(SIZE, heightMeasureSpec));
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
	}
}
