/*
 * Defines a fixed catalogue of callout looks. Each look is a HashMap from a string key to a boxed
 * value: border stroke width and paint style, a solid border color or a top and bottom border
 * gradient pair, a solid fill color or a fill gradient pair, text color, text size and a font file
 * path. Each map is built by an anonymous HashMap subclass whose instance initializer calls put,
 * and the list all then gathers the maps by reference in a fixed order. Nothing in this class
 * reads the maps; callers look values up by key and cast them, so a mistyped key returns null.
 */
package com.taldetor.android.photo.callout;

import android.graphics.Color;
import android.graphics.Paint.Style;

import java.util.ArrayList;
import java.util.HashMap;

public class CalloutStyle {
	
	// Color value used in the styles below to mark a color slot as unused
	public static final int NONE = Color.YELLOW; 
	
	/**
	 * Font paths are relative strings copied into the maps when the class initializes. These
	 * fields must stay declared above the maps: static initialization runs in textual order, and a
	 * map built first would read the default null. Reassigning one of these fields later does not
	 * change maps that are already built.
	 */
	private static String porkis = "fonts/porkys.ttf";
	private static String showg = "fonts/showg.ttf";
	/**
	 * The field named comic holds the path "fonts/title.ttf", so every style that passes comic
	 * gets that file.
	 */
	private static String comic = "fonts/title.ttf";
	private static String jokeman = "fonts/jokerman.ttf";
	private static String harngton = "fonts/harngton.ttf";
	private static String armmod = "fonts/armmod.ttf";
	private static String arlrdbd = "fonts/arlrdbd.ttf";
			
	/**
	 * The double-brace form creates one anonymous subclass of HashMap per style and fills it in
	 * that subclass's instance initializer. final fixes only the reference, so put or remove on
	 * this map changes the style for every holder, including the entry in all.
	 */
	public static final HashMap<Object, Object> PHOTOID = new HashMap<Object, Object>(){{
    	
		// Stroke width and text size are stored as autoboxed Integer values, not floats, so a
		// reader must cast to Integer or Number before using them; a cast to Float would throw
		// ClassCastException.
		put("border_stroke_width", 4);
		// Every style in this class sets Style.STROKE here, so the border paint draws an outline
		// only.
		put("border_paint_style", Style.STROKE);
		// Here the border color is NONE, and the two border gradient entries carry real colors. In
		// every style the solid slot and its gradient pair never both carry real colors: either
		// the solid value equals NONE, or both gradient values do.
		put("border_color", Color.YELLOW);
		put("border_grad_top_color", 0xFF0099E0);
		put("border_grad_bottom_color", 0xFF024F8B);
		put("fill_color", Color.YELLOW);
		put("fill_grad_top_color", 0xFFDAF5FF);
		put("fill_grad_bottom_color", 0xFFA1D6F6);
		// Colors are packed ARGB ints with alpha in the top eight bits. Every literal here starts
		// with 0xFF, so each color is fully opaque.
		put("text_color", 0xFF074468);
		// text_size is 17 in every style, so text size does not vary between looks.
		put("text_size", 17);
		// PHOTOID is the only style that stores the porkis path.
		put("text_font_type_path", porkis);
    }};
    
    
    /**
     * PINK uses a solid border and a solid fill, with all four gradient entries set to NONE.
     */
    public static final HashMap<Object, Object> PINK = new HashMap<Object, Object>(){{
    	
		put("border_stroke_width", 4);
		put("border_paint_style", Style.STROKE);
		put("border_color", 0xFFFD82B9);
		put("border_grad_top_color", Color.YELLOW);
		put("border_grad_bottom_color", Color.YELLOW);
		put("fill_color", 0xFFFFC1D8);
		put("fill_grad_top_color", Color.YELLOW);
		put("fill_grad_bottom_color", Color.YELLOW);
		put("text_color", 0xFF6D0155);
		put("text_size", 17);
		// The font path is stored as a null value. containsKey still reports the key, while get
		// returns null, the same as it would for a missing key. PINK, JOKEMAN_BLUE and
		// WHITE_SIMPLE are the three styles with a null path.
		put("text_font_type_path", null);
    }};
    
    /**
     * BLUE_PORKIS stores the arlrdbd path at its font key, not porkis. Its border is solid and its
     * fill is a gradient.
     */
    public static final HashMap<Object, Object> BLUE_PORKIS = new HashMap<Object, Object>(){{
    	
		put("border_stroke_width", 4);
		put("border_paint_style", Style.STROKE);
		put("border_color", 0xFF4D3569);
		put("border_grad_top_color", Color.YELLOW);
		put("border_grad_bottom_color", Color.YELLOW);
		put("fill_color", Color.YELLOW);
		put("fill_grad_top_color", 0xFFF9EBFF);
		put("fill_grad_bottom_color", 0xFFB88EFC);
		put("text_color", 0xFF4D3569);
		put("text_size", 17);
		put("text_font_type_path", arlrdbd);
    }};
    
    public static final HashMap<Object, Object> SHOWG_YELLOW = new HashMap<Object, Object>(){{
    	
		put("border_stroke_width", 4);
		put("border_paint_style", Style.STROKE);
		put("border_color", 0xFFFF8702);
		put("border_grad_top_color", Color.YELLOW);
		put("border_grad_bottom_color", Color.YELLOW);
		put("fill_color", 0xFFFFF603);
		put("fill_grad_top_color", Color.YELLOW);
		put("fill_grad_bottom_color", Color.YELLOW);
		put("text_color", 0xFFA34805);
		put("text_size", 17);
		put("text_font_type_path", showg);
    }};
    
    /**
     * SHOWG_PINK_BROWN and SHOWG_BLUE_BLACK below use the same two colors for the border gradient
     * and the fill gradient, so border and fill share one gradient.
     */
    public static final HashMap<Object, Object> SHOWG_PINK_BROWN = new HashMap<Object, Object>(){{
    	
		put("border_stroke_width", 4);
		put("border_paint_style", Style.STROKE);
		put("border_color", Color.YELLOW);
		put("border_grad_top_color", 0xFF654506);
		put("border_grad_bottom_color", 0xFFFEAEF2);
		put("fill_color", Color.YELLOW);
		put("fill_grad_top_color", 0xFF654506);
		put("fill_grad_bottom_color", 0xFFFEAEF2);
		put("text_color", Color.WHITE);
		put("text_size", 17);
		put("text_font_type_path", showg);
    }};
    
    public static final HashMap<Object, Object> SHOWG_BLUE_BLACK = new HashMap<Object, Object>(){{
    	
		put("border_stroke_width", 4);
		put("border_paint_style", Style.STROKE);
		put("border_color", Color.YELLOW);
		put("border_grad_top_color", 0xFF27FFD4);
		put("border_grad_bottom_color", Color.BLACK);
		put("fill_color", Color.YELLOW);
		put("fill_grad_top_color", 0xFF27FFD4);
		put("fill_grad_bottom_color", Color.BLACK);
		put("text_color", Color.WHITE);
		put("text_size", 17);
		put("text_font_type_path", showg);
    }};
    
    /**
     * Holds the same values as BLACK_WHITE_SIMPLE except the font path, which is comic here and
     * arlrdbd there. The map has no key that describes a second stroke; the only border width is
     * border_stroke_width.
     */
    public static final HashMap<Object, Object> BLACK_AND_WHITE_DOUBLE_STROKE = new HashMap<Object, Object>(){{
    	
		put("border_stroke_width", 4);
		put("border_paint_style", Style.STROKE);
		put("border_color", Color.WHITE);
		put("border_grad_top_color", Color.YELLOW);
		put("border_grad_bottom_color", Color.YELLOW);
		put("fill_color", Color.BLACK);
		put("fill_grad_top_color", Color.YELLOW);
		put("fill_grad_bottom_color", Color.YELLOW);
		put("text_color", Color.WHITE);
		put("text_size", 17);
		put("text_font_type_path", comic);
    }};
    
   /**
    * Has the same key set and stroke width 4 as the single-stroke styles, so only its colors and
    * font set it apart.
    */
   public static final HashMap<Object, Object> PINK_DOUBLE_STROKE = new HashMap<Object, Object>(){{
    	
		put("border_stroke_width", 4);
		put("border_paint_style", Style.STROKE);
		put("border_color", 0xFFF11869);
		put("border_grad_top_color", Color.YELLOW);
		put("border_grad_bottom_color", Color.YELLOW);
		put("fill_color", 0xFFFF93BC);
		put("fill_grad_top_color", Color.YELLOW);
		put("fill_grad_bottom_color", Color.YELLOW);
		put("text_color", Color.WHITE);
		put("text_size", 17);
		put("text_font_type_path", comic);
    }};
    
    /**
     * Stores arlrdbd as its font path; the jokeman path appears only in JOKEMAN_YELLOW_GREEN.
     */
    public static final HashMap<Object, Object> JOKEMAN_PINK_BLUE = new HashMap<Object, Object>(){{
    	
		put("border_stroke_width", 4);
		put("border_paint_style", Style.STROKE);
		put("border_color", Color.YELLOW);
		put("border_grad_top_color", 0xFF3DFFFD);
		put("border_grad_bottom_color", 0xFFFF2CDF);
		put("fill_color", Color.YELLOW);
		put("fill_grad_top_color", 0xFF3DFFFD);
		put("fill_grad_bottom_color", 0xFFFF2CDF);
		put("text_color", Color.WHITE);
		put("text_size", 17);
		put("text_font_type_path", arlrdbd);
    }};
    
    /**
     * As in PHOTOID, the border and fill gradients differ here. The text color 0xFF553D21 equals
     * the bottom color of the border gradient.
     */
    public static final HashMap<Object, Object> JOKEMAN_YELLOW_GREEN = new HashMap<Object, Object>(){{
    	
		put("border_stroke_width", 4);
		put("border_paint_style", Style.STROKE);
		put("border_color", Color.YELLOW);
		put("border_grad_top_color", 0xFFF6FE0F);
		put("border_grad_bottom_color", 0xFF553D21);
		put("fill_color", Color.YELLOW);
		put("fill_grad_top_color", 0xFFF8FE50);
		put("fill_grad_bottom_color", 0xFF55FF01);
		put("text_color", 0xFF553D21);
		put("text_size", 17);
		put("text_font_type_path", jokeman);
    }};
    
    public static final HashMap<Object, Object> JOKEMAN_BLUE = new HashMap<Object, Object>(){{
    	
		put("border_stroke_width", 4);
		put("border_paint_style", Style.STROKE);
		put("border_color", Color.YELLOW);
		put("border_grad_top_color", 0xFFBFB6FF);
		put("border_grad_bottom_color", 0xFF4D36FD);
		put("fill_color", Color.YELLOW);
		put("fill_grad_top_color", 0xFFBFB6FF);
		put("fill_grad_bottom_color", 0xFF4D36FD);
		put("text_color", Color.BLACK);
		put("text_size", 17);
		put("text_font_type_path", null);
    }};
    
    public static final HashMap<Object, Object> PINK_WHITE_SIMPLE = new HashMap<Object, Object>(){{
    	
		put("border_stroke_width", 4);
		put("border_paint_style", Style.STROKE);
		put("border_color", Color.WHITE);
		put("border_grad_top_color", Color.YELLOW);
		put("border_grad_bottom_color", Color.YELLOW);
		put("fill_color", 0xFFF60E7B);
		put("fill_grad_top_color", Color.YELLOW);
		put("fill_grad_bottom_color", Color.YELLOW);
		put("text_color", Color.WHITE);
		put("text_size", 17);
		put("text_font_type_path", arlrdbd);
    }};
    
    public static final HashMap<Object, Object> BLACK_WHITE_SIMPLE = new HashMap<Object, Object>(){{
    	
		put("border_stroke_width", 4);
		put("border_paint_style", Style.STROKE);
		put("border_color", Color.WHITE);
		put("border_grad_top_color", Color.YELLOW);
		put("border_grad_bottom_color", Color.YELLOW);
		put("fill_color", Color.BLACK);
		put("fill_grad_top_color", Color.YELLOW);
		put("fill_grad_bottom_color", Color.YELLOW);
		put("text_color", Color.WHITE);
		put("text_size", 17);
		put("text_font_type_path", arlrdbd);
    }};
    
     /**
      * Text and border share 0xFF00E14A on a white solid fill.
      */
     public static final HashMap<Object, Object> GREEN_WHITE_SIMPLE = new HashMap<Object, Object>(){{
    	
		put("border_stroke_width", 4);
		put("border_paint_style", Style.STROKE);
		put("border_color", 0xFF00E14A);
		put("border_grad_top_color", Color.YELLOW);
		put("border_grad_bottom_color", Color.YELLOW);
		put("fill_color", Color.WHITE);
		put("fill_grad_top_color", Color.YELLOW);
		put("fill_grad_bottom_color", Color.YELLOW);
		put("text_color", 0xFF00E14A);
		put("text_size", 17);
		put("text_font_type_path", arlrdbd);
    }};
    
    /**
     * The fill 0xFFFFFC0A is a real color: it differs from Color.YELLOW (0xFFFFFF00), so it does
     * not equal NONE.
     */
    public static final HashMap<Object, Object> YELLOW_SIR_SIMPLE = new HashMap<Object, Object>(){{
    	
		put("border_stroke_width", 4);
		put("border_paint_style", Style.STROKE);
		put("border_color", 0xFF8200A5);
		put("border_grad_top_color", Color.YELLOW);
		put("border_grad_bottom_color", Color.YELLOW);
		put("fill_color", 0xFFFFFC0A);
		put("fill_grad_top_color", Color.YELLOW);
		put("fill_grad_bottom_color", Color.YELLOW);
		put("text_color", Color.BLACK);
		put("text_size", 17);
		put("text_font_type_path", arlrdbd);
    }};
    
    public static final HashMap<Object, Object> SIR_WHITE_COMIC = new HashMap<Object, Object>(){{
    	
		put("border_stroke_width", 4);
		put("border_paint_style", Style.STROKE);
		put("border_color", Color.WHITE);
		put("border_grad_top_color", Color.YELLOW);
		put("border_grad_bottom_color", Color.YELLOW);
		put("fill_color", 0xFF800190);
		put("fill_grad_top_color", Color.YELLOW);
		put("fill_grad_bottom_color", Color.YELLOW);
		put("text_color", Color.WHITE);
		put("text_size", 17);
		put("text_font_type_path", comic);
    }};
    
    public static final HashMap<Object, Object> RED_BLACK_COMIC = new HashMap<Object, Object>(){{
    	
		put("border_stroke_width", 4);
		put("border_paint_style", Style.STROKE);
		put("border_color", Color.BLACK);
		put("border_grad_top_color", Color.YELLOW);
		put("border_grad_bottom_color", Color.YELLOW);
		put("fill_color", Color.RED);
		put("fill_grad_top_color", Color.YELLOW);
		put("fill_grad_bottom_color", Color.YELLOW);
		put("text_color", Color.BLACK);
		put("text_size", 17);
		put("text_font_type_path", comic);
    }};
    
    /**
     * The border is solid and the fill is a gradient; the text color matches the border color
     * 0xFF545358.
     */
    public static final HashMap<Object, Object> GRAY_GRAD_COMIC = new HashMap<Object, Object>(){{
    	
		put("border_stroke_width", 4);
		put("border_paint_style", Style.STROKE);
		put("border_color", 0xFF545358);
		put("border_grad_top_color", Color.YELLOW);
		put("border_grad_bottom_color", Color.YELLOW);
		put("fill_color", Color.YELLOW);
		put("fill_grad_top_color", 0xFFFAFAFA);
		put("fill_grad_bottom_color", 0xFF828282);
		put("text_color", 0xFF545358);
		put("text_size", 17);
		put("text_font_type_path", comic);
    }};
    
    public static final HashMap<Object, Object> BLUE_BROUWN_GRAD = new HashMap<Object, Object>(){{
    	
		put("border_stroke_width", 4);
		put("border_paint_style", Style.STROKE);
		put("border_color", 0xFF0AF1FF);
		put("border_grad_top_color", Color.YELLOW);
		put("border_grad_bottom_color", Color.YELLOW);
		put("fill_color", Color.YELLOW);
		put("fill_grad_top_color", 0xFF5AF1FF);
		put("fill_grad_bottom_color", 0xFF664B02);
		put("text_color", Color.WHITE);
		put("text_size", 17);
		put("text_font_type_path", arlrdbd);
    }};
    
    public static final HashMap<Object, Object> PINK_GRAY_GRAD = new HashMap<Object, Object>(){{
    	
		put("border_stroke_width", 4);
		put("border_paint_style", Style.STROKE);
		put("border_color", 0xFFFFC4EF);
		put("border_grad_top_color", Color.YELLOW);
		put("border_grad_bottom_color", Color.YELLOW);
		put("fill_color", Color.YELLOW);
		put("fill_grad_top_color", 0xFFFFC4EF);
		put("fill_grad_bottom_color", 0xFF666666);
		put("text_color", 0xFF51414D);
		put("text_size", 17);
		put("text_font_type_path", arlrdbd);
    }};
    
    /**
     * Stroke width 2 is the thinnest border in the class. The font path is arlrdbd; only
     * ARMMOD_BLACK stores the armmod path.
     */
    public static final HashMap<Object, Object> ARMMOD_RED_BLACK = new HashMap<Object, Object>(){{
    	
		put("border_stroke_width", 2);
		put("border_paint_style", Style.STROKE);
		put("border_color", 0xFFFF0000);
		put("border_grad_top_color", Color.YELLOW);
		put("border_grad_bottom_color", Color.YELLOW);
		put("fill_color", Color.YELLOW);
		put("fill_grad_top_color", 0xFFFF0000);
		put("fill_grad_bottom_color", 0xFF000000);
		put("text_color", 0xFFFDB5B5);
		put("text_size", 17);
		put("text_font_type_path", arlrdbd);
    }};
    
    /**
     * Has the same colors and stroke width as BLACK_WHITE_SIMPLE and
     * BLACK_AND_WHITE_DOUBLE_STROKE; the three maps differ only in font path.
     */
    public static final HashMap<Object, Object> ARMMOD_BLACK = new HashMap<Object, Object>(){{
    	
		put("border_stroke_width", 4);
		put("border_paint_style", Style.STROKE);
		put("border_color", Color.WHITE);
		put("border_grad_top_color", Color.YELLOW);
		put("border_grad_bottom_color", Color.YELLOW);
		put("fill_color", Color.BLACK);
		put("fill_grad_top_color", Color.YELLOW);
		put("fill_grad_bottom_color", Color.YELLOW);
		put("text_color", Color.WHITE);
		put("text_size", 17);
		put("text_font_type_path", armmod);
    }};
    
    /**
     * Stroke width 5 is shared only with WHITE_SIMPLE; every other style uses 4, except
     * ARMMOD_RED_BLACK with 2.
     */
    public static final HashMap<Object, Object> HARNGTON_BROWN = new HashMap<Object, Object>(){{
    	
		put("border_stroke_width", 5);
		put("border_paint_style", Style.STROKE);
		put("border_color", 0xFF553D21);
		put("border_grad_top_color", Color.YELLOW);
		put("border_grad_bottom_color", Color.YELLOW);
		put("fill_color", 0xFF806753);
		put("fill_grad_top_color", Color.YELLOW);
		put("fill_grad_bottom_color", Color.YELLOW);
		put("text_color", Color.WHITE);
		put("text_size", 17);
		put("text_font_type_path", harngton);
    }};
    
    public static final HashMap<Object, Object> HARNGTON_GREEN = new HashMap<Object, Object>(){{
    	
		put("border_stroke_width", 4);
		put("border_paint_style", Style.STROKE);
		put("border_color", 0xFF3E4C30);
		put("border_grad_top_color", Color.YELLOW);
		put("border_grad_bottom_color", Color.YELLOW);
		put("fill_color", 0xFF92CD58);
		put("fill_grad_top_color", Color.YELLOW);
		put("fill_grad_bottom_color", Color.YELLOW);
		put("text_color", 0xFF3E4C30);
		put("text_size", 17);
		put("text_font_type_path", harngton);
    }};
     
    /**
     * GRAY repeats HARNGTON_BROWN's colors exactly. It differs only in stroke width, 4 instead of
     * 5, and in its arlrdbd font path.
     */
    public static final HashMap<Object, Object> GRAY = new HashMap<Object, Object>(){{
    	
		put("border_stroke_width", 4);
		put("border_paint_style", Style.STROKE);
		put("border_color", 0xFF553D21);
		put("border_grad_top_color", Color.YELLOW);
		put("border_grad_bottom_color", Color.YELLOW);
		put("fill_color", 0xFF806753);
		put("fill_grad_top_color", Color.YELLOW);
		put("fill_grad_bottom_color", Color.YELLOW);
		put("text_color", Color.WHITE);
		put("text_size", 17);
		put("text_font_type_path", arlrdbd);
    }};
    
    /**
     * YELLOW_COMIC, and GRAY_COMIC, PINK_COMIC and BLUE_COMIC below, give the border and the fill
     * the same color. The outline therefore is not set apart from the fill by color, and only the
     * text color contrasts.
     */
    public static final HashMap<Object, Object> YELLOW_COMIC = new HashMap<Object, Object>(){{
    	
		put("border_stroke_width", 4);
		put("border_paint_style", Style.STROKE);
		put("border_color", 0xFFFFFC0A);
		put("border_grad_top_color", Color.YELLOW);
		put("border_grad_bottom_color", Color.YELLOW);
		put("fill_color", 0xFFFFFC0A);
		put("fill_grad_top_color", Color.YELLOW);
		put("fill_grad_bottom_color", Color.YELLOW);
		put("text_color", 0xFF035655);
		put("text_size", 17);
		put("text_font_type_path", comic);
    }};
    
     public static final HashMap<Object, Object> GRAY_COMIC = new HashMap<Object, Object>(){{
    	
		put("border_stroke_width", 4);
		put("border_paint_style", Style.STROKE);
		put("border_color", 0xFF787676);
		put("border_grad_top_color", Color.YELLOW);
		put("border_grad_bottom_color", Color.YELLOW);
		put("fill_color", 0xFF787676);
		put("fill_grad_top_color", Color.YELLOW);
		put("fill_grad_bottom_color", Color.YELLOW);
		put("text_color", Color.WHITE);
		put("text_size", 17);
		put("text_font_type_path", comic);
    }};
    
    
     public static final HashMap<Object, Object> BROWN_SIMPLE = new HashMap<Object, Object>(){{
    	
		put("border_stroke_width", 4);
		put("border_paint_style", Style.STROKE);
		put("border_color", 0xFF9D0003);
		put("border_grad_top_color", Color.YELLOW);
		put("border_grad_bottom_color", Color.YELLOW);
		put("fill_color", 0xFFFCBF88);
		put("fill_grad_top_color", Color.YELLOW);
		put("fill_grad_bottom_color", Color.YELLOW);
		put("text_color", 0xFF9D0003);
		put("text_size", 17);
		put("text_font_type_path", comic);
    }};
    
    public static final HashMap<Object, Object> PINK_COMIC = new HashMap<Object, Object>(){{
    	
		put("border_stroke_width", 4);
		put("border_paint_style", Style.STROKE);
		put("border_color", 0xFFFF2AA7);
		put("border_grad_top_color", Color.YELLOW);
		put("border_grad_bottom_color", Color.YELLOW);
		put("fill_color", 0xFFFF2AA7);
		put("fill_grad_top_color", Color.YELLOW);
		put("fill_grad_bottom_color", Color.YELLOW);
		put("text_color", 0xFF035655);
		put("text_size", 17);
		put("text_font_type_path", comic);
    }};
    
    public static final HashMap<Object, Object> BLUE_COMIC = new HashMap<Object, Object>(){{
    	
		put("border_stroke_width", 4);
		put("border_paint_style", Style.STROKE);
		put("border_color", 0xFF2A00FF);
		put("border_grad_top_color", Color.YELLOW);
		put("border_grad_bottom_color", Color.YELLOW);
		put("fill_color", 0xFF2A00FF);
		put("fill_grad_top_color", Color.YELLOW);
		put("fill_grad_bottom_color", Color.YELLOW);
		put("text_color", Color.WHITE);
		put("text_size", 17);
		put("text_font_type_path", comic);
    }};
    
    
    /**
     * White fill with a black border and black text; the font path is null, as in PINK and
     * JOKEMAN_BLUE.
     */
    public static final HashMap<Object, Object> WHITE_SIMPLE = new HashMap<Object, Object>(){{
    	
		put("border_stroke_width", 5);
		put("border_paint_style", Style.STROKE);
		put("border_color", Color.BLACK);
		put("border_grad_top_color", Color.YELLOW);
		put("border_grad_bottom_color", Color.YELLOW);
		put("fill_color", Color.WHITE);
		put("fill_grad_top_color", Color.YELLOW);
		put("fill_grad_bottom_color", Color.YELLOW);
		put("text_color", Color.BLACK);
		put("text_size", 17);
		put("text_font_type_path", null);
    }};
    
   
    /**
     * all is public static but not final, so any caller can replace or reorder the list. It holds
     * the same map objects as the named constants, not copies, so a change made through an element
     * shows in the constant too. It must stay declared after every map it adds, because static
     * initialization runs top to bottom and an earlier list would capture null entries.
     */
    public static ArrayList<HashMap<Object, Object>> all = new ArrayList<HashMap<Object, Object>>(){{
    	

        // Positions follow the add order: index 0 is PHOTOID, index 1 is PINK, and WHITE_SIMPLE is
        // last at index 29. Inserting a style mid-list shifts every later index, so any stored
        // index would then point at a different look.
        add(PHOTOID);
        add(PINK);
        add(JOKEMAN_YELLOW_GREEN);
        add(ARMMOD_RED_BLACK);
        add(SIR_WHITE_COMIC);
        add(SHOWG_YELLOW);
        add(ARMMOD_BLACK);
        
        add(GRAY_GRAD_COMIC);
        add(JOKEMAN_PINK_BLUE);
        add(BLACK_AND_WHITE_DOUBLE_STROKE);
        add(PINK_WHITE_SIMPLE);
        add(HARNGTON_BROWN);
        add(PINK_DOUBLE_STROKE);
        add(SHOWG_PINK_BROWN);
        add(BLUE_BROUWN_GRAD);
        add(HARNGTON_GREEN);
        add(BLUE_PORKIS);
        
        add(YELLOW_COMIC);
        add(RED_BLACK_COMIC);
        add(YELLOW_SIR_SIMPLE);
        add(PINK_GRAY_GRAD);
        add(BROWN_SIMPLE);
        add(JOKEMAN_BLUE);
        add(BLACK_WHITE_SIMPLE);
        add(SHOWG_BLUE_BLACK);
        add(GRAY_COMIC);
        add(GREEN_WHITE_SIMPLE);
        add(PINK_COMIC);
        add(BLUE_COMIC);
        add(WHITE_SIMPLE);
    }};
}
