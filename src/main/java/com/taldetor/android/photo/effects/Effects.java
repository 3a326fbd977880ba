/*
 * Defines integer ids for photo effects and the lists offered for them. items and titles form a
 * parallel pair of 34 entries matched by index; collage_items and collage_titles form a 25-entry
 * pair for collages. EffectListItem uses the ids as HashMap keys and switch labels and hands them
 * to ColorMatrixUtil and ImageOpUtil as filter codes, so each value has to stay distinct.
 */
package com.taldetor.android.photo.effects;

public class Effects {
	/**
	 * Ids run from 1 to 38 with no repeats and are not grouped by value, for example the
	 * colour-vision filters use 34 to 36 while GRAYSCALE is 30.
	 */
	public static final int   	BLACK_AND_WHITE                             = 1;
	public static final int     HUE                                         = 2;
	public static final int 	INVERT                                      = 3;
	public static final int   	COLORIZE 	                                = 4;
	public static final int 	SATURATION                                  = 5;
	public static final int 	BRIGHTNESS                                  = 6;
	public static final int 	CONTRAST                                    = 7;
	public static final int 	SEPIA                                       = 8;
	public static final int 	DEUTERANOPIA                                = 36;	
	public static final int 	TRITANOPIA                                  = 35;	
	public static final int 	PROTANOMALY                                 = 34;
	public static final int 	POP_ART_COLOR                               = 37;
	
	public static final int 	FISH_EYE                                     = 16;
	public static final int 	OIL                                         = 12;
	public static final int 	SWIRLED                                     = 17;
	public static final int 	CYLINDER_MIRROR                             = 18;
	public static final int 	RELIEF_MAP                                  = 14;
	public static final int 	CARICATURE                                  = 15;
	public static final int 	SOLARIZATION                                = 13;
	public static final int 	BLUR                                        = 21;
	public static final int 	PIXELIZE                                    = 22;
	/**
	 * CONVOLUTION, GAMMA_CORRECTION and MELT are in neither list, so EffectListItem renders no
	 * preview for them.
	 */
	public static final int 	CONVOLUTION                                 = 26;
	public static final int 	CONVOLUTION_EMBOSS                          = 23;
	public static final int 	CONVOLUTION_ENHANCED_EDGES                  = 24;
	public static final int 	CONVOLUTION_SHARPEN                         = 25;
	public static final int 	GAMMA_CORRECTION                            = 28;
	public static final int 	MELT                                            = 29;
	public static final int 	BATHROOM_1                                           = 19;
	public static final int 	BATHROOM_2                                           = 20;
	public static final int 	SHEAR                                        = 11;
	public static final int 	NEGATIVE                                        = 31;
	public static final int 	GOO                                        = 32;

	public static final int 	POP_COLOR 	                                = 33;
	public static final int 	GRAYSCALE                                        = 30;
	
	public static final int 	POP_ART                                     = 9;
	public static final int 	POP_ART_2                                      = 10;
	public static final int 	POP_ART_3                                      = 38;

	public static final int 	ANDRAWING                                      = 27;

	
	/**
	 * EffectListItem renders previews in this order, and each id's label sits at the same index in
	 * titles, so adding an id means adding its title at the same position.
	 */
	public static int[] items = {
		ANDRAWING, GOO, 
				BLACK_AND_WHITE , SATURATION, CONTRAST, BRIGHTNESS,  HUE, COLORIZE,  
				POP_COLOR , 
				SEPIA, GRAYSCALE,
				CONVOLUTION_EMBOSS, 

				 POP_ART,  POP_ART_2, POP_ART_3,  NEGATIVE, 
		
				 PROTANOMALY, TRITANOPIA, DEUTERANOPIA, 
		
		
				CONVOLUTION_SHARPEN, 
				 SHEAR, 
		
		
			 OIL,  SOLARIZATION,
			RELIEF_MAP, INVERT, CONVOLUTION_ENHANCED_EDGES, 
			BLUR, PIXELIZE, BATHROOM_1, BATHROOM_2, 
		
			FISH_EYE, CARICATURE,
			SWIRLED, CYLINDER_MIRROR ,
		
		
		};
	/**
	 * Labels for items by index; "Pop Art Color" belongs to POP_ART_3, not to POP_ART_COLOR, and
	 * both bathroom effects share "Bathroom".
	 */
	public static String[] titles = {
		  "AnDrawing",  "Stretch (goo)", 
				 "B & W", "Saturation",  "Contrast" , "Brightness" ,  "Hue",  "Colorize",  
				"Pop color",
				 "Sepia Toning" , "Grayscale",
				 "Emboss",  
		
				 "Pop Art" ,  "Pop Art Horiz",  "Pop Art Color" ,  "Negative", 
		
				 "Protanomaly", "Tritanopia", "Deuteranopia", 
		
		
			 "Sharpen" , 
			 "Shear", 
		
		
			 "Oil", "Solarization" ,
			 "Relief Map",  "Invert", "Edges" ,  
			 "Blur", "Pixelize", "Bathroom" , "Bathroom" ,   
		
			 "Fish Eye", "Caricature",
			"Swirled", "Cylender" };
	
	  /**
	   * A subset of items that drops ANDRAWING, GOO, POP_COLOR, BATHROOM_1, BATHROOM_2, FISH_EYE,
	   * CARICATURE, SWIRLED and CYLINDER_MIRROR; its order matches collage_titles.
	   */
	  public static int[] collage_items = {
		
				 BLACK_AND_WHITE , SATURATION, CONTRAST, BRIGHTNESS,  HUE, COLORIZE,  

				 SEPIA, GRAYSCALE,
				 CONVOLUTION_EMBOSS, 
				 POP_ART,   POP_ART_2, POP_ART_3, NEGATIVE, 
		
				  PROTANOMALY, TRITANOPIA, DEUTERANOPIA, 
		
		
				CONVOLUTION_SHARPEN , 
				 SHEAR, 
			
			
		 OIL,  SOLARIZATION,
			RELIEF_MAP,  INVERT, CONVOLUTION_ENHANCED_EDGES ,  
			BLUR, PIXELIZE,   
			
		};
		  
	/**
	 * Same labels as the matching titles entries, in collage_items order.
	 */
	public static String[] collage_titles = {
		
				 "B & W", "Saturation",  "Contrast", "Brightness",   "Hue",  "Colorize", 
				 "Sepia Toning",  "Grayscale", 
				 "Emboss", 
				 "Pop Art" ,  "Pop Art Horiz",  "Pop Art Color", "Negative",  
				  "Protanomaly", "Tritanopia","Deuteranopia", 

				 "Sharpen" , 
				 "Shear", 
		

			 "Oil", "Solarization" ,
			 "Relief Map",  "Invert", "Edges" ,   
			 "Blur", "Pixelize",   };
	
	
				
}
