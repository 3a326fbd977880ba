/*
 * Draws one TextArt: the constructors build it from a style map and text, add vertical gradient
 * shaders to its paints and may set a scale. onDraw scales the canvas around the text's anchor and
 * paints the fill pass, then the border pass over it at the same spot.
 */
package com.taldetor.android.photo.textart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;

public class TextArtView extends View {
	private TextArt textArtObj = null;
	
	public TextArtView(Context context, AttributeSet attrs) {        
        super(context, attrs);             
    }
	
    public TextArtView(Context context, HashMap textStyle, String s) {        
    	super(context);         	
    	textArtObj = new TextArt(context, textStyle, s);   	        	        
    	refreshTextProperties();
    }
    
    /**
     * The scale is set after the shaders are made; this works because onDraw scales the canvas,
     * which scales the gradient along with the text.
     */
    public TextArtView(Context context, HashMap textStyle, String s, float scaleX, float scaleY) {         
    	super(context);   		
    	textArtObj = new TextArt(context, textStyle, s);   	        	        
    	refreshTextProperties();
    	
    	textArtObj.textScaleX = scaleX;
    	textArtObj.textScaleY = scaleY;    			 	
    }
    
    
    protected void onDraw(Canvas canvas) {     	    	
    	// Inflated from a layout, the view has no text yet and draws nothing.
    	if (textArtObj == null)
    		return;
    	canvas.save();      	
    	canvas.scale(textArtObj.textScaleX, textArtObj.textScaleY, textArtObj.textX,  textArtObj.textY);
    	    	
    	// Fill first and border second, so the outline lies on top of the fill.
    	canvas.drawText(textArtObj.text, textArtObj.textX, textArtObj.textY + textArtObj.textYOffeset, textArtObj.textPaint);    	
    	canvas.drawText(textArtObj.text, textArtObj.textX, textArtObj.textY + textArtObj.textYOffeset, textArtObj.borderPaint);
    	
    	canvas.restore();    	      	    	    	
    }
    
    
    public void refreshTextProperties(){
    	// Gradient limits are the glyph bounds at their drawn position, with both x values 0 so it
    	// runs vertically: for textY 10, offset 75, top -60 and bottom 15 it spans y 25 to y 100,
    	// and CLAMP repeats the end colors outside that band.
    	float top = textArtObj.textBounds.top + textArtObj.textY + textArtObj.textYOffeset ;
        float bottom = textArtObj.textBounds.bottom + textArtObj.textY + textArtObj.textYOffeset;
                        
        // Color.YELLOW marks a gradient the style leaves unset
        if(textArtObj.borderGradTopColor != Color.YELLOW){
	        Shader borderGradientShader = new LinearGradient(0, 
	        		top, 
	        		0, 
	        		bottom, 
	        		textArtObj.borderGradTopColor, 
	        		textArtObj.borderGradBottomColor,
	        		Shader.TileMode.CLAMP);
	        
	        textArtObj.borderPaint.setShader(borderGradientShader);    	
        }
    	        
        if(textArtObj.textGradTopColor != Color.YELLOW){
	        Shader textGradientShader = new LinearGradient(0, 
	        		top, 
	        		0, 
	        		bottom, 
	        		textArtObj.textGradTopColor, 
	        		textArtObj.textGradBottomColor,
	        		Shader.TileMode.CLAMP);
	        
	        textArtObj.textPaint.setShader(textGradientShader);
        }
    }
    
}
