/*
 * Holds one piece of styled text: the constructor reads font, colors, stroke widths and size from
 * a style map into a fill paint and a border paint, then measures the text to set its width,
 * height and baseline offset. TextArtView builds one per view, adds gradient shaders to the two
 * paints and draws with them at textX/textY using the scale fields.
 */
package com.taldetor.android.photo.textart;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.util.HashMap;

public class TextArt {
	//Text Properties
	public String text = "Photoid";
	
	public Paint textPaint = null;
	public Paint borderPaint = null;
	public Paint handleRectPaint = null;
	
	public int borderGradTopColor = Color.TRANSPARENT;
	public int borderGradBottomColor = Color.TRANSPARENT;
	
	public int textGradTopColor = Color.TRANSPARENT;
	public int textGradBottomColor = Color.TRANSPARENT;	
	
	public int textColor = Color.YELLOW;
	public int borderColor = Color.YELLOW;
		
	public int textSize = 80;
	public int borderSize = 5;
	
	/**
	 * Starts at textSize, but the constructor replaces it with the measured text height, which
	 * TextArtView adds to textY to place the baseline.
	 */
	public int textYOffeset = textSize;
	
	//Position Properties
	public float textX = 10;
	public float textY = 10;
	
	public float textScaleX = 1;
	public float textScaleY = 1;
	
	public float textRotateDegree = 0;	
	public float textStartRotateDegree = 0;
	public float preDegree = 0;
	
	public float textOffesetX = 0;
	public float textOffesetY = 0;
	
	public Rect textBounds = new Rect();
	public Rect trect = new Rect();
	
	public int curTextWidth = 0;
	public int curTextHeight = 0;
	
	public int origTextWidth = 0;
	public int origTextHeight = 0;
	
	public float centerX = 0;
	public float centerY = 0;
	
	
	/**
	 * Every integer key (text_stroke_width, text_size, border_stroke_width, the four gradient
	 * colors, text_color, border_color) must be present, since a null fails on unboxing; only the
	 * font path may be absent, which gives the default typeface.
	 */
	public TextArt(Context context, HashMap textStyle, String t){
		text = t;
		String typeFacePath = (String) textStyle.get("text_font_type_path");
		Typeface typeFace = null;
		if(typeFacePath != null){
			typeFace = Typeface.createFromAsset(context.getAssets(), typeFacePath);
		}else{
			typeFace = Typeface.DEFAULT;
		}
		
		Paint.Style textPaintStyle = (Paint.Style) textStyle.get("text_paint_style");
		int textStrokeWidth = (Integer)textStyle.get("text_stroke_width");
		textSize = (Integer)textStyle.get("text_size");
		
		Paint.Style borderPaintStyle = (Paint.Style) textStyle.get("border_paint_style");
		borderSize = (Integer)textStyle.get("border_stroke_width");
		
		
		 borderGradTopColor = (Integer)textStyle.get("border_grad_top_color");
		 borderGradBottomColor = (Integer)textStyle.get("border_grad_bottom_color");
		
		 textGradTopColor = (Integer)textStyle.get("text_grad_top_color");
		 textGradBottomColor = (Integer)textStyle.get("text_grad_bottom_color");
		
		 textColor = (Integer) textStyle.get("text_color");
		 borderColor = (Integer)textStyle.get("border_color");
		
		textPaint = new Paint();        
        textPaint.setStyle(textPaintStyle);
        
        textPaint.setAntiAlias(true); 
        textPaint.setTextSize(textSize);  
        textPaint.setTypeface(typeFace);
                        
        
        borderPaint = new Paint();              
        // The border paint shares size and typeface with the fill paint so both passes cover the
        // same glyphs.
        borderPaint.setTextSize(textSize);
        borderPaint.setStyle(borderPaintStyle);
        borderPaint.setStrokeWidth(borderSize);
        
        borderPaint.setAntiAlias(true); 
        borderPaint.setTypeface(typeFace);
        
        // Color.YELLOW marks a value the style leaves unset
        if(borderColor != Color.YELLOW){
        	borderPaint.setColor(borderColor);
        }
        
        handleRectPaint = new Paint();
        handleRectPaint.setColor(0xFFFF7904); 
        handleRectPaint.setStyle(Paint.Style.STROKE);
        handleRectPaint.setStrokeWidth(1);
        
        
        // Measured once here, after text size and typeface are set; changing text later does not
        // update these bounds or the sizes derived from them.
        textPaint.getTextBounds(text, 0, text.length(),textBounds);  
        
		if(textColor != Color.YELLOW)
			textPaint.setColor(textColor);
        
        if(textStrokeWidth != Color.YELLOW)
        	textPaint.setStrokeWidth(textStrokeWidth);
        
                       
        // Width uses right alone, the distance from the draw origin; height spans the bounds,
        // where top is negative above the baseline. For top -60 and bottom 15 the height and the Y
        // offset are both 75.
        origTextWidth = textBounds.right;
        origTextHeight = textBounds.bottom - textBounds.top;
        
                        
        curTextWidth = origTextWidth;
        curTextHeight = origTextHeight;
        
        textYOffeset = textBounds.bottom - textBounds.top;        
	}
	
	
}
