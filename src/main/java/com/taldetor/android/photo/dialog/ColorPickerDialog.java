/*
 * A dialog that lets the user pick a colour with three controls on one custom view: a hue bar, a
 * saturation bar and a ring around a centre swatch. Touching the hue bar interpolates a colour
 * from mainColors. That colour then rebuilds the saturation and ring stops and fills the centre.
 * Touching the saturation bar or ring refines the centre colour. Pressing and releasing on the
 * centre sends its colour to the listener, and the dialog's wrapper listener then dismisses the
 * dialog.
 */
package com.taldetor.android.photo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerDialog extends Dialog {

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }
    
    private OnColorChangedListener mListener;
    private int mInitialColor;

    /**
     * All geometry is in fixed pixels: bars span x 30 to 270, the hue bar starts at y 25 and the
     * saturation bar 60 below it.
     */
    private static class ColorPickerView extends View {
        private final int[] mainColors;
        private int[] circleColors;
        private int[] satColors;
        private Paint mainPaint;
        private Paint satPaint;
        private Paint circlePaint; 
        private Paint mCenterPaint;
        private int mainWidth = 270;
        private int mainHeight = 10;
        private int xPos = 30;
        private int yPos = 25;
        private float strokeWidth = 10f;
        private Shader lineHueGrad = null;
        private Shader lineSatGrad = null;
        private Shader circleGrad = null;
        private int margin = 60;
        private OnColorChangedListener mListener;
        private int textMargin = 10;

        private Paint textPaint;
        
        ColorPickerView(Context c, OnColorChangedListener l, int color) {
            super(c);
            mListener = l;
            // The first and last stops are equal, so both ends of the hue bar give the same
            // colour.
            mainColors = new int[] {
                0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00,
                0xFFFFFF00, 0xFFFF0000
            };
            // Ring and saturation stops both start from the initial colour and are replaced
            // whenever the hue bar is touched.
            circleColors = new int[] {
                    color, 0xFFFFFFFF, color
                };
            satColors = new int[] {
                    0xFF000000, color
                };
            lineHueGrad = new LinearGradient(xPos, yPos, mainWidth, mainHeight, mainColors,
                    null,
                    Shader.TileMode.CLAMP);
            mainPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mainPaint.setShader(lineHueGrad);
            mainPaint.setStyle(Paint.Style.STROKE);
            mainPaint.setStrokeWidth(strokeWidth);
            
            satPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            satPaint.setStyle(Paint.Style.STROKE);
            satPaint.setStrokeWidth(strokeWidth);
            
            circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            circlePaint.setStyle(Paint.Style.STROKE);
            circlePaint.setStrokeWidth(25);
            
            mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mCenterPaint.setColor(color);
            mCenterPaint.setStrokeWidth(5);
            
            
            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(0xFFFFFFFF);
            textPaint.setTextSize(12);
        }

        private boolean mTrackingCenter;
        private boolean mHighlightCenter;

        /**
         * The saturation gradient is rebuilt on every draw from the current satColors, so a hue
         * change shows up after invalidate.
         */
        protected void onDraw(Canvas canvas) {
            canvas.drawText("Hue", xPos, yPos - textMargin, textPaint);
                
            canvas.drawRect(xPos, yPos, mainWidth, mainHeight+yPos, mainPaint);

            canvas.drawText("Saturation", xPos, yPos + margin - textMargin, textPaint);
            
            lineSatGrad = new LinearGradient(xPos, yPos+margin, mainWidth, mainHeight+margin+yPos, 
                    satColors, null, Shader.TileMode.CLAMP);
            satPaint.setShader(lineSatGrad);
            canvas.drawRect(xPos, yPos+margin, mainWidth, mainHeight+margin+yPos, satPaint);
            
            canvas.drawText("Brightness", xPos, yPos + margin + 50, textPaint);
            // The sweep gradient is centred at the origin, which the translate below moves to the
            // ring centre.
            circleGrad = new SweepGradient(0, 0, 
                    circleColors, null);
            
            circlePaint.setShader(circleGrad);
            // With a stroke of 25, r = 100 - 12.5 = 87.5, so the outer edge of the stroke lies at
            // RING_RADIUS.
            float r = RING_RADIUS - circlePaint.getStrokeWidth()*0.5f;
            
            canvas.translate(RING_CENTER_X, RING_CENTER_Y);
            canvas.drawOval(new RectF(-r, -r, r, r), circlePaint);
            canvas.drawCircle(0, 0, CENTER_RADIUS, mCenterPaint);

            // While a press that began on the centre is held, a halo of radius 25 + 5 = 30 is
            // stroked in the centre colour; the style is then set back to FILL for the next
            // swatch.
            if (mTrackingCenter) {
                int c = mCenterPaint.getColor();
                mCenterPaint.setStyle(Paint.Style.STROKE);

                canvas.drawCircle(0, 0, CENTER_RADIUS + mCenterPaint.getStrokeWidth(), mCenterPaint);

                mCenterPaint.setStyle(Paint.Style.FILL);
                mCenterPaint.setColor(c);
            }
        }

        private static final int RING_RADIUS = 100;
        private static final int CENTER_Y = 100;
        private static final int RING_CENTER_X = 150;
        private static final int RING_CENTER_Y = 230;
        private static final int CENTER_RADIUS = 25;
        private static final int CENTER_TOUCH_RADIUS = 32;

        /**
         * Linear blend of one channel: ave(0, 255, 0.5) = 0 + round(127.5) = 128.
         */
        private int ave(int s, int d, float p) {
            return s + java.lang.Math.round(p * (d - s));
        }

        /**
         * Maps unit in [0,1] onto the stop list and blends the two neighbouring stops per ARGB
         * channel. With 7 stops and unit 0.25, p = 1.5, so it blends colors[1] and colors[2] at
         * 0.5. Values at or beyond the ends clamp to the first or last stop, so i+1 never goes out
         * of range.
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

        private final static float PI = 3.1415926f;
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            // The hit band reaches 30 px plus the stroke width below the drawn bar, from y 25 to
            // 70. Every action in it updates the colour, including down, move and up. For example,
            // x = 150 gives unit (150 - 30) / 240 = 0.5.
            if(x >= xPos && x <= mainWidth && y >= yPos && y <= mainHeight+strokeWidth+yPos+30){
                
                
                float unit = (x - xPos) / (mainWidth - xPos);
                int selectedColor =  interpColor(mainColors, unit);
                
                circleColors = new int[] {
                        selectedColor, 0xFFFFFFFF, selectedColor
                    };
                satColors = new int[] {
                        0xFF000000, selectedColor
                    };
                mCenterPaint.setColor(selectedColor);
                invalidate();


            }else if(x >= xPos && x <= mainWidth && y >= yPos+margin && y <= mainHeight+strokeWidth+margin+yPos+30){
                float unit = (x - xPos) / (mainWidth - xPos);
                int selectedColor =  interpColor(satColors, unit);
                
                circleColors = new int[] {
                        selectedColor, 0xFFFFFFFF, selectedColor
                    };
                
                mCenterPaint.setColor(selectedColor);
                
                invalidate();
            }else{
                x = event.getX() - RING_CENTER_X;
                y = event.getY() - RING_CENTER_Y;
                // Distance from the ring centre; presses within 32 px count as the centre,
                // slightly larger than the drawn radius of 25.
                boolean inCenter = (int) java.lang.Math.sqrt(x*x + y*y) <= CENTER_TOUCH_RADIUS;
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mTrackingCenter = inCenter;
                    if (inCenter) {
                        mHighlightCenter = true;
                        invalidate();
                        break;
                    }
                // A down outside the centre falls through to here, so a press on the ring picks a
                // colour at once.
                case MotionEvent.ACTION_MOVE:
                    if (mTrackingCenter) {
                        if (mHighlightCenter != inCenter) {
                            mHighlightCenter = inCenter;
                            invalidate();
                        }
                    } else {
                        // Touch directly below the centre gives angle PI/2 and unit 0.25; with 3
                        // ring stops that is halfway between circleColors[0] and circleColors[1].
                        float angle = (float)java.lang.Math.atan2(y, x);
                        // need to turn angle [-PI ... PI] into unit [0....1]
                        float unit = angle/(2*PI);
                        if (unit < 0) {
                            unit += 1;
                        }
                        mCenterPaint.setColor(interpColor(circleColors, unit));
                        invalidate();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // The listener fires only when the press began on the centre and also ends
                    // within the touch radius.
                    if (mTrackingCenter) {
                        if (inCenter) {
                            mListener.colorChanged(mCenterPaint.getColor());
                        }
                        mTrackingCenter = false;    // so we draw w/o halo
                        invalidate();
                    }
                    break;
                }
            }
            
            return true;
        }
    }
    
    public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor) {
        super(context);

        mListener = listener;
        mInitialColor = initialColor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Wraps the caller's listener so that reporting a colour also dismisses the dialog.
        OnColorChangedListener l = new OnColorChangedListener() {
            public void colorChanged(int color) {
                mListener.colorChanged(color);
                dismiss();
            }
        };
        
        setContentView(new ColorPickerView(getContext(), l, mInitialColor));
        setTitle("Pick a Color");
    }
}
