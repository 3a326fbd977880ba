/*
 * Builds a cache of small preview thumbnails, one for each id in Effects.items. The constructor
 * loads the photo, crops a centred square, scales it to the item size as origBitmap, then
 * initEffectsBitmaps renders every effect from it into effectsBitmap keyed by id. Colour-matrix
 * and pop-art previews are drawn through a Paint on a Canvas, while pixel effects copy origBitmap
 * into the direct buffers srcBB and dstBB, run ImageOpUtil, and take pixels back through update
 * into the bitmap field. frameBitmap is drawn over each preview. getImageWithFilter serves the
 * cached results and clearBitmaps recycles them.
 */
package com.taldetor.android.photo.effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.taldetor.android.L;
import com.taldetor.android.R;
import com.taldetor.android.photo.PhotoidContext;
import com.taldetor.android.photo.imgop.ColorMatrixUtil;
import com.taldetor.android.photo.imgop.FilterCallback;
import com.taldetor.android.photo.imgop.ImageOpUtil;
import com.taldetor.android.photo.view.MainView;
import com.taldetor.android.util.PhotoUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public class EffectListItem implements FilterCallback {
	
	 /**
	  * origBitmap is the cropped, item-sized source every preview is drawn from; bitmap is the
	  * working copy for the pixel effect being rendered and afterwards references the last one
	  * stored; frameBitmap is the overlay drawn last on each preview.
	  */
	 private Bitmap origBitmap = null, bitmap = null, frameBitmap = null;
	 /**
	  * Item size in unscaled units; each use divides by PhotoidContext.scaleFactor, so with a
	  * factor of 1.5 the thumbnail is 60x60.
	  */
	 private final int ITEM_WIDTH = 90, ITEM_HEIGHT = 90;
	 private Paint paint = null;
	 /**
	  * Keyed by the Effects id; filled once in the constructor and returned as-is by
	  * getImageWithFilter.
	  */
	 private HashMap<Integer, Bitmap> effectsBitmap = null;
	 private Context context=null;
	 /**
	  * Direct buffers sized for one ARGB_8888 copy of origBitmap, allocated on first use in
	  * initBuffers and reused for every pixel effect.
	  */
	 private ByteBuffer srcBB, dstBB;
	 private ImageOpUtil imageOpUtil;
	 
	 /**
	  * An Exception while loading or cropping is only printed; construction still goes on to build
	  * imageOpUtil and the preview map.
	  */
	 public EffectListItem(Context context, String path, int orientation ) {
		 this.context=context;
		 
		 try{
			 Bitmap fullBmap = PhotoUtils.getScaledBitmapFromRealPath(path,(int)(PhotoidContext.LANDSCAPE_IMAGE_WIDTH/PhotoidContext.scaleFactor) , (int)(PhotoidContext.LANDSCAPE_IMAGE_HEIGHT/PhotoidContext.scaleFactor), orientation);

			 // The square is 12 px smaller than the shorter side, so the centred draw below trims
			 // at least 6 px from every edge; for an 800x600 photo the side is 588.
			 int side= Math.min(fullBmap.getWidth() , fullBmap.getHeight()  )-12;
			 
			 Bitmap square = null;
			 try{
				 square = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
			 }catch(OutOfMemoryError oom){
				 // retry with a smaller square after freeing memory
				 System.gc();
				 // On OutOfMemoryError the side shrinks by a factor of 1.3, 588 becoming 452; the
				 // centred draw then crops more of the photo rather than scaling it.
				 side= (int) (side/1.3f);
				 square = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
			 }
			 
			 Canvas square_canv = new Canvas(square);
			 // Offsets are negative along any dimension larger than side, which puts the photo's
			 // centre on the square's centre: for 800x600 and side 588 they are -106 and -6.
			 square_canv.drawBitmap(fullBmap, (side/2)-(fullBmap.getWidth()/2), (side/2)-(fullBmap.getHeight()/2),null );
			 fullBmap.recycle();
			 
			 
			 // origBitmap becomes the only long-lived copy of the photo; fullBmap and square are
			 // recycled as soon as they have been used.
			 origBitmap = PhotoUtils.scale(square, (int)(ITEM_WIDTH/PhotoidContext.scaleFactor), (int)(ITEM_HEIGHT/PhotoidContext.scaleFactor)  );
			 square.recycle();
			 
			 Bitmap b= BitmapFactory.decodeResource(context.getResources(), R.drawable.effect_item_mask);	  		
			 // On low-memory devices the mask is scaled to the item size and the decoded original
			 // recycled; otherwise it is kept at its decoded size. It is drawn at (0,0) wherever
			 // it is used.
			 if(PhotoidContext.memoryType==PhotoidContext.LOW_MEMORY){
		 		 frameBitmap=PhotoUtils.scale(b , (int)(ITEM_WIDTH/PhotoidContext.scaleFactor), (int)(ITEM_HEIGHT/PhotoidContext.scaleFactor) );
		 	 		b.recycle();
		 	}else 
		 		frameBitmap=b;
		 } catch(Exception e) {
			 e.printStackTrace();
		 }
		 	 
		 // imageOpUtil has no initializer, so a new one is created on each construction and gets
		 // the context before initEffectsBitmaps runs any pixel filter.
		 if(imageOpUtil == null){
		 	imageOpUtil = new ImageOpUtil();
		 }
		 imageOpUtil.context=context;
		 
		 // Has to follow the setup above, because every renderer reads origBitmap and frameBitmap.
		 effectsBitmap = new HashMap<Integer, Bitmap>();
		 initEffectsBitmaps();
	 }
	 
	 /**
	  * Returns the cached preview for an Effects id after logging memory use; an id with no entry,
	  * such as MELT, which is not in Effects.items, gives null.
	  */
	 public Bitmap getImageWithFilter(int mCurrentEffect) {
		 L.d("memory**********************");
		 MainView.dumpMemory();
		 return effectsBitmap.get(mCurrentEffect);
	 }

	 /**
	  * Renders ids in the order of Effects.items; pixel effects store their own result inside
	  * setPixelEffect, while every other branch stores the returned bitmap here.
	  */
	 private void initEffectsBitmaps() {
		 for(int i=0; i<Effects.items.length; i++) {
			 switch (Effects.items[i]) {
			 
			 case Effects.BLACK_AND_WHITE:
			 case Effects.HUE:
			 case Effects.INVERT:
			 case Effects.COLORIZE:
			 case Effects.SATURATION:
			 case Effects.BRIGHTNESS:
			 case Effects.CONTRAST:
			 case Effects.SEPIA:
			 case Effects.DEUTERANOPIA:
			 case Effects.TRITANOPIA:
			 case Effects.PROTANOMALY:
			 case Effects.POP_ART_COLOR:
				 
				 // These ids share getColorEffect, which differs per id only in the
				 // ColorMatrixUtil setting applied to the Paint.
				 effectsBitmap.put(Effects.items[i], getColorEffect(Effects.items[i]));
				 break;
				 
			 case Effects.POP_ART:
				 effectsBitmap.put(Effects.items[i], getPopArtBitmap());
				 break;
				 
			 case Effects.POP_ART_2:
				 effectsBitmap.put(Effects.items[i], getPopArtBitmap2());
				 break;
			 
			 case Effects.POP_ART_3:
				 effectsBitmap.put(Effects.items[i], getPopArtBitmap3());
				 break;
				 
			 case Effects.ANDRAWING:
				 effectsBitmap.put(Effects.items[i], getDrawingBitmap());
			 	 break;
			 case Effects.POP_COLOR:
				 effectsBitmap.put(Effects.items[i], getPopColorBitmap());
				 break;

				
			 //setPixelEffect
			 case Effects.FISH_EYE:
			 case Effects.OIL:
			 case Effects.SWIRLED:
			 case Effects.CYLINDER_MIRROR:
			 case Effects.RELIEF_MAP:
			 case Effects.CARICATURE:
			 case Effects.SOLARIZATION:
			 case Effects.BLUR:
			 case Effects.PIXELIZE:
			 case Effects.CONVOLUTION_EMBOSS:
			 case Effects.CONVOLUTION_SHARPEN:
			 case Effects.CONVOLUTION_ENHANCED_EDGES:
			 case Effects.SHEAR:
			 case Effects.BATHROOM_1:
			 case Effects.BATHROOM_2:
			 case Effects.GRAYSCALE:
			 case Effects.NEGATIVE:
			 case Effects.GOO:
				 setPixelEffect(Effects.items[i]);
				 break;
			 
			 // An id with no renderer maps to origBitmap itself, not a copy, so its preview is the
			 // unfiltered photo; every id now in Effects.items has an explicit case.
			 default:
				 effectsBitmap.put(Effects.items[i], origBitmap);

				 break;
			 }
		 }
	 }

	 /**
	  * Draws origBitmap into a new bitmap of the same size through a Paint set up by
	  * ColorMatrixUtil.filter with a fixed value per effect, then adds the frame. The Paint is
	  * kept in the paint field, which getDrawingBitmap also draws with.
	  */
	 private Bitmap getColorEffect(int effect){
		 paint = new Paint();
		 Bitmap bmp = Bitmap.createBitmap(origBitmap.getWidth(), origBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		 Canvas canv = new Canvas(bmp);
		 switch(effect) {
			 case Effects.BLACK_AND_WHITE:
				 ColorMatrixUtil.filter(Effects.BLACK_AND_WHITE, 100, paint);
				 break;
			 case Effects.HUE:
				 ColorMatrixUtil.filter(Effects.HUE, 255, paint);
				 break;
			 case Effects.INVERT:
				 ColorMatrixUtil.filter(Effects.INVERT, 100, paint);
				 break;
			 case Effects.COLORIZE:
				 ColorMatrixUtil.filter(Effects.COLORIZE, 10, paint);
				 break;
			 case Effects.SATURATION:
				 ColorMatrixUtil.filter(Effects.SATURATION, 100, paint);
				 break;
			 case Effects.BRIGHTNESS:
				 ColorMatrixUtil.filter(Effects.BRIGHTNESS, 255, paint);
				 break;
			 case Effects.CONTRAST:
				 ColorMatrixUtil.filter(Effects.CONTRAST, 100, paint);
				 break;
			 case Effects.SEPIA:
				 ColorMatrixUtil.filter(Effects.SEPIA, 255, paint);
				 break;
			 case Effects.DEUTERANOPIA :
				 ColorMatrixUtil.filter(Effects.DEUTERANOPIA , 10, paint);	
				 break;
				 
			 case Effects.TRITANOPIA:
				 ColorMatrixUtil.filter(Effects.TRITANOPIA , 10, paint);	
				 break;
				 
			 case Effects.PROTANOMALY :
				 ColorMatrixUtil.filter(Effects.PROTANOMALY, 10, paint);	
				 break;
				 
			 case Effects.POP_ART_COLOR :
				 ColorMatrixUtil.filter(Effects.POP_ART_COLOR, 100, paint);	
				 break;
				 
		 default:
			 break;
		 }
		 // The filtered photo goes first so the frame, drawn next with no Paint, stays unfiltered
		 // on top.
		 canv.drawBitmap(origBitmap, 0, 0, paint);
		 
		 canv.drawBitmap(frameBitmap,0,0,null);

		 return bmp;
	 }

	 /**
	  * Renders one pixel effect: initBuffers makes a new mutable copy in bitmap and fills both
	  * buffers from it, ImageOpUtil runs with that copy's size, the frame is drawn on bitmap, and
	  * bitmap is stored under item. Each call stores a separate bitmap, since initBuffers replaces
	  * the field first.
	  */
	 private void setPixelEffect(int item){
		 L.d("photoid", "before effect:");
		 MainView.dumpMemory();
		 
		 // Registers this object as the FilterCallback; its update copies a filtered buffer into
		 // bitmap.
		 imageOpUtil.setFilterCallBack(this);		 
		 initBuffers();
		 int w = bitmap.getWidth();
		 int h = bitmap.getHeight();
		 
		 L.d("setEffects ", "src: ", srcBB, " dst: ", dstBB);
		 
		 switch(item) {
		 case Effects.SHEAR:
			imageOpUtil.filter(Effects.SHEAR, srcBB, dstBB, w, h);
			break;
		 case Effects.FISH_EYE:		
			imageOpUtil.filter(Effects.FISH_EYE, srcBB, dstBB, w, h);
			break;
		case Effects.OIL:
			imageOpUtil.filter(Effects.OIL, srcBB, dstBB, w, h);
			break;
		case Effects.SWIRLED:
			imageOpUtil.filter(Effects.SWIRLED, srcBB, dstBB, w, h);
			break;
		case Effects.CYLINDER_MIRROR:
			imageOpUtil.filter(Effects.CYLINDER_MIRROR, srcBB, dstBB, w, h);			
			break;
		case Effects.RELIEF_MAP:
			// this filter works in place on the destination buffer
			bitmap.copyPixelsToBuffer(dstBB);
			dstBB.position(0);
			imageOpUtil.filter(Effects.RELIEF_MAP, dstBB, null, w, h);			
			break;
		case Effects.CARICATURE:
			// Besides the size it passes the image centre, 45,45 for a 90x90 thumbnail, and 0.
			imageOpUtil.filter(Effects.CARICATURE, srcBB, dstBB, w, h, w/2,h/2, 0);			
			break;
		case Effects.SOLARIZATION:
			imageOpUtil.filter(Effects.SOLARIZATION, srcBB, dstBB, w, h);			
			break;
		case Effects.BLUR:
			// Blur and pixelize each take one extra integer, 3 and 6 here.
			imageOpUtil.filter(Effects.BLUR, srcBB, dstBB, w, h, 3);
			break;
		case Effects.PIXELIZE:
			imageOpUtil.filter(Effects.PIXELIZE, srcBB, dstBB, w, h, 6);
			break;
		case Effects.CONVOLUTION_EMBOSS:
			// Weights sum to 0 (-1 and +1 on opposite corners); this kernel is passed with 1 and
			// 128, while the edge and sharpen kernels get 1 and 0.
			int[]	CONVOLUTION_EMBOSS = 
				{-1,   0, 0,
				  0,  0, 0, 
				  0,   0, 1	};
			
			imageOpUtil.convolution(srcBB, dstBB, w, h, 
					CONVOLUTION_EMBOSS, 1, 128);
			break;
			
		case Effects.CONVOLUTION_ENHANCED_EDGES:
			int[]	CONVOLUTION_ENHANCED_EDGES =
				{0, 1, 0,
				  1, -4, 1,
				  0, 1, 0, };
		
			imageOpUtil.convolution(srcBB, dstBB, w, h, CONVOLUTION_ENHANCED_EDGES, 1, 0);
			
			break;
		case Effects.CONVOLUTION_SHARPEN:
			// Weights sum to 1, 9 minus eight 1s, whereas the edge kernel above sums to 0.
			int[] CONVOLUTION_SHARPEN  ={
			 -1, -1, -1,
			 -1,  9, -1,
			 -1, -1, -1};
			imageOpUtil.convolution(srcBB, dstBB, w, h, CONVOLUTION_SHARPEN, 1, 0);
			break;
		case Effects.BATHROOM_1:
			// this filter works in place on the destination buffer
			bitmap.copyPixelsToBuffer(dstBB);
			dstBB.position(0);
			imageOpUtil.filter(Effects.BATHROOM_1, dstBB, null, w, h);
			 break;
		case Effects.BATHROOM_2:
			imageOpUtil.filter(Effects.BATHROOM_2, srcBB, dstBB, w, h);
			 break;
		case Effects.GRAYSCALE:
			imageOpUtil.filter(Effects.GRAYSCALE, srcBB, dstBB, w, h);
			 break;
		case Effects.NEGATIVE:
			// this filter works in place on the destination buffer
			bitmap.copyPixelsToBuffer(dstBB);
			dstBB.position(0);
			imageOpUtil.filter(Effects.NEGATIVE, dstBB, null, w, h);
			 break;
		case Effects.GOO:
			// GOO has its own id but runs the SWIRLED filter with the same arguments, so both
			// previews are rendered the same way.
			imageOpUtil.filter(Effects.SWIRLED, srcBB, dstBB, w, h);
			 break;
		default:
			break;
		 }
		 

		 // Draws the frame straight onto the filtered bitmap, which is mutable, and stores that
		 // same object in the map.
		 Canvas canv = new Canvas(bitmap);

		 canv.drawBitmap(frameBitmap,0,0,null);
			
		 effectsBitmap.put(item, bitmap);
	}
	
	/**
	 * Prepares shared state for setPixelEffect: a mutable ARGB_8888 copy of origBitmap in bitmap,
	 * with the same pixels in both srcBB and dstBB, each rewound to position 0.
	 */
	private void initBuffers(){
		// A failed copy is retried once after a gc request; a second OutOfMemoryError propagates.
		try{
		bitmap = origBitmap.copy(Bitmap.Config.ARGB_8888, true);
		}catch( OutOfMemoryError e){
			 System.gc();
			 bitmap = origBitmap.copy(Bitmap.Config.ARGB_8888, true);
		}
		
	    int w = bitmap.getWidth();
	    int h = bitmap.getHeight();
	    // Buffers are sized only when first allocated, w*4*h bytes for ARGB_8888 (32400 for
	    // 90x90); reusing them works because every copy comes from the same origBitmap.
	    if(srcBB==null){
	    	srcBB = ByteBuffer.allocateDirect(w * 4 * h);
	    	srcBB.order(ByteOrder.nativeOrder());
	    }
	    // Rewound before the copy so it starts at byte 0, and again after because
	    // copyPixelsToBuffer leaves the position at the end, where a reader would find no
	    // remaining bytes.
	    srcBB.position(0);
	    bitmap.copyPixelsToBuffer(srcBB);
	    srcBB.position(0);
	    
	    if(dstBB==null){
	    	dstBB = ByteBuffer.allocateDirect(w * 4 * h);
	    	dstBB.order(ByteOrder.nativeOrder());
	    }
	    
	    dstBB.position(0);
	    // dstBB starts with the same pixels as srcBB rather than empty.
	    bitmap.copyPixelsToBuffer(dstBB);
	    dstBB.position(0);
	}

	/**
	 * Rewinds the given buffer and overwrites bitmap with its pixels, so the buffer must hold
	 * width*height*4 bytes.
	 */
	@Override
	public void update(int filterType, Buffer dstPixels) {
		dstPixels.position(0);
		bitmap.copyPixelsFromBuffer(dstPixels);		
	}
	
	/**
	 * Builds a 2x2 grid: origBitmap scaled to half size, drawn four times on a dark gray
	 * background, each through COLORIZE with a different value, then the frame on top.
	 */
	private Bitmap getPopArtBitmap(){
		int scWidth = origBitmap.getWidth()/2;
		int scHeight = origBitmap.getHeight()/2;

		Bitmap bmpItemScaled = PhotoUtils.scale(origBitmap, scWidth, scHeight);
		int scWidth1 = bmpItemScaled.getWidth();
		int scHeight1 = bmpItemScaled.getHeight();

		// Sized from the scaled copy's actual size, so a 91 px source scaled to 45 gives a 90 px
		// grid, one pixel narrower than origBitmap.
		Bitmap aux = Bitmap.createBitmap(scWidth1*2, scHeight1*2, Bitmap.Config.ARGB_8888);
		Canvas popArtCanvas = new Canvas(aux);
		popArtCanvas.drawColor(0xFF292929);
		
		Paint paint = new Paint();
		
		ColorMatrixUtil.filter(Effects.COLORIZE, 255, paint);
		popArtCanvas.drawBitmap(bmpItemScaled, 0,0, paint);
		
		ColorMatrixUtil.filter(Effects.COLORIZE, 27, paint);
		popArtCanvas.drawBitmap(bmpItemScaled, scWidth1, 0, paint);
		
		ColorMatrixUtil.filter(Effects.COLORIZE, 120, paint);
		popArtCanvas.drawBitmap(bmpItemScaled, 0, scHeight1, paint);
		
		ColorMatrixUtil.filter(Effects.COLORIZE, 200, paint);
		popArtCanvas.drawBitmap(bmpItemScaled, scWidth1, scHeight1, paint);
		
		popArtCanvas.drawBitmap(frameBitmap,0,0,null);
		
		bmpItemScaled.recycle();
		return aux;
	}
	
	/**
	 * Same 2x2 layout as getPopArtBitmap but tinted with POP_ART_COLOR at four values instead of
	 * COLORIZE.
	 */
	private Bitmap getPopArtBitmap3(){
		int scWidth = origBitmap.getWidth()/2;
		int scHeight = origBitmap.getHeight()/2;

		Bitmap bmpItemScaled = PhotoUtils.scale(origBitmap, scWidth, scHeight);
		int scWidth1 = bmpItemScaled.getWidth();
		int scHeight1 = bmpItemScaled.getHeight();

		Bitmap aux = Bitmap.createBitmap(scWidth1*2, scHeight1*2, Bitmap.Config.ARGB_8888);
		Canvas popArtCanvas = new Canvas(aux);
		popArtCanvas.drawColor(0xFF292929);
		
		Paint paint = new Paint();
		
		ColorMatrixUtil.filter(Effects.POP_ART_COLOR, 207, paint);
		popArtCanvas.drawBitmap(bmpItemScaled, 0,0, paint);
		
		ColorMatrixUtil.filter(Effects.POP_ART_COLOR, 140, paint);
		popArtCanvas.drawBitmap(bmpItemScaled, scWidth1, 0, paint);
		
		ColorMatrixUtil.filter(Effects.POP_ART_COLOR, 45, paint);
		popArtCanvas.drawBitmap(bmpItemScaled, 0, scHeight1, paint);
		
		ColorMatrixUtil.filter(Effects.POP_ART_COLOR, 170, paint);
		popArtCanvas.drawBitmap(bmpItemScaled, scWidth1, scHeight1, paint);
		
		popArtCanvas.drawBitmap(frameBitmap,0,0,null);
		
		bmpItemScaled.recycle();
		return aux;
	}
	
	/**
	 * Builds a strip of four panels, each a slice a quarter of origBitmap's width and its full
	 * height, tinted with the COLORIZE values in colorArray from left to right.
	 */
	private Bitmap getPopArtBitmap2(){
		final int[] colorArray = {216,110,83,27};
		
		int w = origBitmap.getWidth() / 4;
		int h = origBitmap.getHeight();
		
		Bitmap bmpItemScaled = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmpItemScaled);
		// Drawing at minus half the width puts the photo's centre column at the slice's left edge:
		// for a 90 px thumbnail the slice is 22 px wide, shows columns 45 to 66, and the strip is
		// 88 px wide.
		c.drawBitmap(origBitmap, -origBitmap.getWidth() / 2, 0, null);
		
		Bitmap auxBitmap = Bitmap.createBitmap(bmpItemScaled.getWidth() * 4, bmpItemScaled.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas popArtCanvas = new Canvas(auxBitmap);
		popArtCanvas.drawColor(0xFF292929);
		
		Paint p = new Paint();
		
		// Panel i starts at i slice widths, so the panels abut with no gap, one per colorArray
		// value.
		for(int i =0; i < colorArray.length; ++i) {
			ColorMatrixUtil.filter(Effects.COLORIZE, colorArray[i], p);
			popArtCanvas.drawBitmap(bmpItemScaled, bmpItemScaled.getWidth() * i, 0, p);
		}
		popArtCanvas.drawBitmap(frameBitmap,0,0,null);
		bmpItemScaled.recycle();
		return auxBitmap;
	}

	private Bitmap getDrawingBitmap(){
		Bitmap aux = Bitmap.createBitmap(origBitmap.getWidth(), origBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Bitmap pencil=BitmapFactory.decodeResource(context.getResources(), R.drawable.effect_drawing);

		Canvas canv = new Canvas(aux);
		canv.drawBitmap(origBitmap, 0,0 , new Paint());
		// Centres the pencil image using the paint field, which holds the last Paint set by
		// getColorEffect; with ANDRAWING first in Effects.items, it is still null here.
		canv.drawBitmap(pencil, origBitmap.getWidth()/2-pencil.getWidth()/2, origBitmap.getHeight()/2-pencil.getHeight()/2 , paint);
		canv.drawBitmap(frameBitmap,0,0,null);
		
		pencil.recycle();
		return aux;
		
	}
	
	
	/**
	 * Copies origBitmap, then lays the gray mask resource over it at (0,0) at its decoded size,
	 * then the frame.
	 */
	private Bitmap getPopColorBitmap(){
		Bitmap auxBitmap = Bitmap.createBitmap(origBitmap.getWidth(), origBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Bitmap grayBit = BitmapFactory.decodeResource(context.getResources(), R.drawable.effect_item_mask_gray_2);
		
		Canvas popArtCanvas = new Canvas(auxBitmap);
		popArtCanvas.drawBitmap(origBitmap, 0,0, new Paint());
		popArtCanvas.drawBitmap(grayBit,0, 0, null);
		popArtCanvas.drawBitmap(frameBitmap, 0, 0,null);
		grayBit.recycle();
		return auxBitmap;
	}
	
	/**
	 * Recycles and nulls the three bitmap fields, recycles every bitmap found in effectsBitmap and
	 * asks for a gc, dumping memory before and after. The map keeps its entries, so
	 * getImageWithFilter afterwards returns recycled bitmaps.
	 */
	public void clearBitmaps() {
		System.out.println("**************before");
		MainView.dumpMemory();
		
		if(origBitmap!=null){
			origBitmap.recycle();
			origBitmap=null;
		}
		
		if(bitmap!=null){
			bitmap.recycle();
			bitmap=null;
		}
		
		if(frameBitmap!=null){
			frameBitmap.recycle();
			frameBitmap=null;
		}
		
		
		
		// Looks ids up from Effects.items rather than iterating the map; an id with no entry gives
		// null and is skipped.
		for(int i=0; i<Effects.items.length; i++) {
			Bitmap b = effectsBitmap.get(Effects.items[i]);
			if(b!=null)
				b.recycle();
		}
		
		Runtime.getRuntime().gc();
		System.out.println("***********************");
		MainView.dumpMemory();
	}
}
