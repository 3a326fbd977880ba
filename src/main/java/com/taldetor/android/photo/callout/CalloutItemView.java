package com.taldetor.android.photo.callout;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;

/**
 * The CalloutItemView class can draw a single Callout. It is an extension of the
 * View class, so it can be added to an XML layout resource.
 */
public class CalloutItemView extends View {
	
    private Callout callout = null;

    /**
     * Constructor
     */
    public CalloutItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor
     */
    public CalloutItemView(Context context) {
        super(context);
    }
    
    /**
     * Set the Callout to be drawn.
     */
    public void setCallout(Callout callout) {
        this.callout = callout;
    }
    
    /**
     * Creates the Callout to be drawn from the given style, type and text.
     */
    public void initParams(HashMap styleMap, int[] calloutType, String text, int srcWidth, int dstWidth, int xpos, int ypos, boolean isDrawHandle) {
    	// This replaces any callout set earlier. It does not call invalidate, so the new callout
    	// shows on the next redraw.
    	callout = new Callout(getContext(), calloutType, styleMap, text, srcWidth, dstWidth, xpos, ypos, isDrawHandle);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
       super.onDraw(canvas);
          
       // Until setCallout or initParams runs, callout is null and only the base View draws.
       if (callout != null){
         callout.drawCallout(canvas);
       }
    }   
}
