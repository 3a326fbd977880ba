/*
 * Holds a fixed catalogue of text-art looks as static maps keyed by strings, each giving a font
 * asset path, paint styles, stroke widths, a text size and the colors for the text and its border.
 * Every map carries the same twelve keys, so a reader can fetch any key from any style without
 * checking that it exists. Values are boxed Integer, Paint.Style or String and must be cast when
 * read. All maps and the list are built once, in textual order, during static initialization. The
 * list holds the same map objects, so a put on one is seen through both.
 */
package com.taldetor.android.photo.textart;

import android.graphics.Color;
import android.graphics.Paint.Style;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Named text-art styles, each a map from the keys that TextArt reads to a drawing value, in the
 * pattern of CalloutStyle. Text and border each take either a solid color or a top/bottom
 * gradient pair; the side not in use holds Color.YELLOW, as does an unset text stroke width.
 * "all" is indexed by the picker's "styleIndex".
 */
public class TextArtStyle {
	// Color value used in the styles below to mark a slot as unused
	public static final int NONE = Color.YELLOW;

	// Declared above the maps, which read them while the class initializes.
	private static String porkis = "fonts/porkys.ttf";
	/**
	 * Several styles share a font path: showg is used by SHOWG_YELLOW and GOLD, comic by
	 * PINK_OUTLINE and BLACK_WHITE, and jokeman by JOKEMAN_PINK_BLUE and SUNSET.
	 */
	private static String showg = "fonts/showg.ttf";
	private static String comic = "fonts/title.ttf";
	private static String jokeman = "fonts/jokerman.ttf";
	private static String harngton = "fonts/harngton.ttf";
	private static String armmod = "fonts/armmod.ttf";
	private static String arlrdbd = "fonts/arlrdbd.ttf";

	/**
	 * Each style is an anonymous HashMap subclass filled by an instance initializer. Here text and
	 * border both take the gradient branch, since text_color and border_color hold the marker.
	 * text_stroke_width holds the marker too, because the text is filled, not stroked.
	 */
	public static final HashMap<Object, Object> PHOTOID = new HashMap<Object, Object>(){{
		put("text_font_type_path", porkis);
		put("text_paint_style", Style.FILL);
		put("text_stroke_width", Color.YELLOW);
		put("text_size", 30);
		put("border_paint_style", Style.STROKE);
		put("border_stroke_width", 2);
		put("border_color", Color.YELLOW);
		put("border_grad_top_color", 0xFF0099E0);
		put("border_grad_bottom_color", 0xFF024F8B);
		put("text_color", Color.YELLOW);
		put("text_grad_top_color", 0xFFDAF5FF);
		put("text_grad_bottom_color", 0xFFA1D6F6);
	}};

	/**
	 * Solid white text with a black border 3 wide; the font path is null, so this style names no
	 * font asset.
	 */
	public static final HashMap<Object, Object> WHITE_BLACK = new HashMap<Object, Object>(){{
		put("text_font_type_path", null);
		put("text_paint_style", Style.FILL);
		put("text_stroke_width", Color.YELLOW);
		put("text_size", 30);
		put("border_paint_style", Style.STROKE);
		put("border_stroke_width", 3);
		put("border_color", Color.BLACK);
		put("border_grad_top_color", Color.YELLOW);
		put("border_grad_bottom_color", Color.YELLOW);
		put("text_color", Color.WHITE);
		put("text_grad_top_color", Color.YELLOW);
		put("text_grad_bottom_color", Color.YELLOW);
	}};

	/**
	 * Both sides are solid and all four gradient slots hold the marker.
	 */
	public static final HashMap<Object, Object> SHOWG_YELLOW = new HashMap<Object, Object>(){{
		put("text_font_type_path", showg);
		put("text_paint_style", Style.FILL);
		put("text_stroke_width", Color.YELLOW);
		put("text_size", 30);
		put("border_paint_style", Style.STROKE);
		put("border_stroke_width", 2);
		put("border_color", 0xFFFF8702);
		put("border_grad_top_color", Color.YELLOW);
		put("border_grad_bottom_color", Color.YELLOW);
		put("text_color", 0xFFFFF603);
		put("text_grad_top_color", Color.YELLOW);
		put("text_grad_bottom_color", Color.YELLOW);
	}};

	/**
	 * Gradient text over a solid white border: text_color is the marker, both text gradient slots
	 * carry colors and the border gradient slots are unused.
	 */
	public static final HashMap<Object, Object> JOKEMAN_PINK_BLUE = new HashMap<Object, Object>(){{
		put("text_font_type_path", jokeman);
		put("text_paint_style", Style.FILL);
		put("text_stroke_width", Color.YELLOW);
		put("text_size", 30);
		put("border_paint_style", Style.STROKE);
		put("border_stroke_width", 2);
		put("border_color", Color.WHITE);
		put("border_grad_top_color", Color.YELLOW);
		put("border_grad_bottom_color", Color.YELLOW);
		put("text_color", Color.YELLOW);
		put("text_grad_top_color", 0xFF3DFFFD);
		put("text_grad_bottom_color", 0xFFFF2CDF);
	}};

	/**
	 * Solid red text in the armmod font with a black border 3 wide; only the solid color keys are
	 * live.
	 */
	public static final HashMap<Object, Object> ARMMOD_RED_BLACK = new HashMap<Object, Object>(){{
		put("text_font_type_path", armmod);
		put("text_paint_style", Style.FILL);
		put("text_stroke_width", Color.YELLOW);
		put("text_size", 30);
		put("border_paint_style", Style.STROKE);
		put("border_stroke_width", 3);
		put("border_color", Color.BLACK);
		put("border_grad_top_color", Color.YELLOW);
		put("border_grad_bottom_color", Color.YELLOW);
		put("text_color", Color.RED);
		put("text_grad_top_color", Color.YELLOW);
		put("text_grad_bottom_color", Color.YELLOW);
	}};

	// Outline only: the text is stroked, so only the border colors show.
	public static final HashMap<Object, Object> PINK_OUTLINE = new HashMap<Object, Object>(){{
		put("text_font_type_path", comic);
		put("text_paint_style", Style.STROKE);
		// STROKE text needs a real width, so this slot holds 1 instead of the marker that FILL
		// styles leave here.
		put("text_stroke_width", 1);
		put("text_size", 30);
		put("border_paint_style", Style.STROKE);
		put("border_stroke_width", 3);
		put("border_color", 0xFFF11869);
		put("border_grad_top_color", Color.YELLOW);
		put("border_grad_bottom_color", Color.YELLOW);
		put("text_color", 0xFFFF93BC);
		put("text_grad_top_color", Color.YELLOW);
		put("text_grad_bottom_color", Color.YELLOW);
	}};

	/**
	 * Same split as JOKEMAN_PINK_BLUE, gradient text and a solid border, in the harngton font.
	 */
	public static final HashMap<Object, Object> HARNGTON_GREEN = new HashMap<Object, Object>(){{
		put("text_font_type_path", harngton);
		put("text_paint_style", Style.FILL);
		put("text_stroke_width", Color.YELLOW);
		put("text_size", 30);
		put("border_paint_style", Style.STROKE);
		put("border_stroke_width", 2);
		put("border_color", 0xFF0A5C1E);
		put("border_grad_top_color", Color.YELLOW);
		put("border_grad_bottom_color", Color.YELLOW);
		put("text_color", Color.YELLOW);
		put("text_grad_top_color", 0xFFB8FF9C);
		put("text_grad_bottom_color", 0xFF1FA83C);
	}};

	/**
	 * Uses the arlrdbd font, not porkis. FILL_AND_STROKE both fills and outlines the glyphs, so
	 * text_stroke_width is 1. The text is solid while the border takes the gradient, whose bottom
	 * color equals the text color.
	 */
	public static final HashMap<Object, Object> BLUE_PORKIS = new HashMap<Object, Object>(){{
		put("text_font_type_path", arlrdbd);
		put("text_paint_style", Style.FILL_AND_STROKE);
		put("text_stroke_width", 1);
		put("text_size", 30);
		put("border_paint_style", Style.STROKE);
		put("border_stroke_width", 2);
		put("border_color", Color.YELLOW);
		put("border_grad_top_color", 0xFFF9EBFF);
		put("border_grad_bottom_color", 0xFF4D3569);
		put("text_color", 0xFF4D3569);
		put("text_grad_top_color", Color.YELLOW);
		put("text_grad_bottom_color", Color.YELLOW);
	}};

	/**
	 * Gradient on both sides, in the showg font.
	 */
	public static final HashMap<Object, Object> GOLD = new HashMap<Object, Object>(){{
		put("text_font_type_path", showg);
		put("text_paint_style", Style.FILL);
		put("text_stroke_width", Color.YELLOW);
		put("text_size", 30);
		put("border_paint_style", Style.STROKE);
		put("border_stroke_width", 2);
		put("border_color", Color.YELLOW);
		put("border_grad_top_color", 0xFF654506);
		put("border_grad_bottom_color", 0xFFA37A12);
		put("text_color", Color.YELLOW);
		put("text_grad_top_color", 0xFFFFF3A8);
		put("text_grad_bottom_color", 0xFFD49A06);
	}};

	/**
	 * Swaps WHITE_BLACK's colors to solid black text with a white border 3 wide, and names the
	 * comic font instead of none.
	 */
	public static final HashMap<Object, Object> BLACK_WHITE = new HashMap<Object, Object>(){{
		put("text_font_type_path", comic);
		put("text_paint_style", Style.FILL);
		put("text_stroke_width", Color.YELLOW);
		put("text_size", 30);
		put("border_paint_style", Style.STROKE);
		put("border_stroke_width", 3);
		put("border_color", Color.WHITE);
		put("border_grad_top_color", Color.YELLOW);
		put("border_grad_bottom_color", Color.YELLOW);
		put("text_color", Color.BLACK);
		put("text_grad_top_color", Color.YELLOW);
		put("text_grad_bottom_color", Color.YELLOW);
	}};

	/**
	 * Gradient on both sides in the jokeman font; the border gradient ends in Color.BLACK.
	 */
	public static final HashMap<Object, Object> SUNSET = new HashMap<Object, Object>(){{
		put("text_font_type_path", jokeman);
		put("text_paint_style", Style.FILL);
		put("text_stroke_width", Color.YELLOW);
		put("text_size", 30);
		put("border_paint_style", Style.STROKE);
		put("border_stroke_width", 2);
		put("border_color", Color.YELLOW);
		put("border_grad_top_color", 0xFF27FFD4);
		put("border_grad_bottom_color", Color.BLACK);
		put("text_color", Color.YELLOW);
		put("text_grad_top_color", 0xFFFFE259);
		put("text_grad_bottom_color", 0xFFFF4E50);
	}};

	/**
	 * Like WHITE_BLACK it has no font path; its border width of 1 is the only one in the list.
	 */
	public static final HashMap<Object, Object> PLAIN_BLUE = new HashMap<Object, Object>(){{
		put("text_font_type_path", null);
		put("text_paint_style", Style.FILL);
		put("text_stroke_width", Color.YELLOW);
		put("text_size", 30);
		put("border_paint_style", Style.STROKE);
		put("border_stroke_width", 1);
		put("border_color", 0xFF0B3D91);
		put("border_grad_top_color", Color.YELLOW);
		put("border_grad_bottom_color", Color.YELLOW);
		put("text_color", 0xFF2F80ED);
		put("text_grad_top_color", Color.YELLOW);
		put("text_grad_bottom_color", Color.YELLOW);
	}};

	// Below every map it adds; PHOTOID is index 0, the picker's default.
	public static ArrayList<HashMap<Object, Object>> all = new ArrayList<HashMap<Object, Object>>(){{
		// Positions are the values stored as styleIndex, so appending keeps every saved index on
		// the same style, while inserting or reordering shifts later ones.
		add(PHOTOID);
		add(WHITE_BLACK);
		add(SHOWG_YELLOW);
		add(JOKEMAN_PINK_BLUE);
		add(ARMMOD_RED_BLACK);
		add(PINK_OUTLINE);
		add(HARNGTON_GREEN);
		add(BLUE_PORKIS);
		add(GOLD);
		add(BLACK_WHITE);
		add(SUNSET);
		add(PLAIN_BLUE);
	}};
}
