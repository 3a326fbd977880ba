/*
 * Turns an effect type and a slider value into a ColorMatrixColorFilter set on a Paint, so the
 * effect applies whenever that paint draws. Most effects use a fixed or value-scaled 4x5 matrix.
 * In it each row gives one output channel as weights of R, G, B and A plus an offset, and Android
 * clamps the results to 0..255. Pop art, invert and colorize first take a colour from the
 * mainColors gradient through interpColor and ave.
 */
package com.taldetor.android.photo.imgop;

import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.taldetor.android.photo.effects.Effects;

/** 
 * ColorMatrix utility class
 */

public class ColorMatrixUtil
{
	/**
	 * Gradient stops sampled by interpColor for pop art, invert and COLORIZE. The first and last
	 * entries are equal, so value 0 and value 255 give the same colour.
	 */
	public static int[] mainColors;
	
	/**
	 * Shared by every call of SATURATION. setSaturation overwrites all 20 entries, so nothing from an
	 * earlier call carries over.
	 */
	private static ColorMatrix colorMatrix = new ColorMatrix();

	/**
	 * Replaces the paint's colour filter; an effect type with no case leaves the paint as it was.
	 */
	public static void filter(int filterType, int value, Paint paint)
	{
		switch (filterType)
		{
		case Effects.BLACK_AND_WHITE:
		{
			float val = (float) value;
			// Each colour channel becomes value*(R+G+B) - 30720, a grey that saturates quickly; at
			// value 120 a pixel stays black until R+G+B passes 256.
			float sat = (float)-30720;
			float mat[] = new float[]{
					val, val, val, 0, sat,
					val, val, val, 0, sat,
					val, val, val, 0, sat,
						0,    0,    0, 1,    0};
			paint.setColorFilter(new ColorMatrixColorFilter(mat));
			break;
		}
		
		case Effects.HUE:
		{
			final float LUMA_RED  = 0.213f ;
			final float LUMA_GRN  = 0.715f ;
			final float LUMA_BLU  = 0.072f ;
			
			// Degrees to radians; value 0 gives cos 1 and sin 0, which reduces the matrix to the
			// identity.
			final float Hx =  (float) ((float)value * 3.14159 / 180.0 ) ;
			final float Cosx       = (float) Math.cos ( Hx ) ;
			final float Sinx       = (float) Math.sin ( Hx ) ;
			
			final float matrix [] = new float [] 
			     {((1.0f - LUMA_RED) * Cosx) + LUMA_RED - (LUMA_RED * Sinx),
			      (LUMA_GRN - (LUMA_GRN * Cosx)) - (LUMA_GRN * Sinx),
			      (LUMA_BLU - (LUMA_BLU * Cosx)) + ((1.0f - LUMA_BLU) * Sinx),
			      0.0f,
			      0.0f,
			      
			      (float) ((LUMA_RED - (LUMA_RED * Cosx)) + (Sinx * 0.143)),
			      (float) (((1.0f - LUMA_GRN) * Cosx) + LUMA_GRN + (Sinx * 0.14)),
			      (float) ((LUMA_BLU - (LUMA_BLU * Cosx)) + (Sinx * -0.283)),
			      0.0f,
			      0.0f,
			      
			      (-(1.0f - LUMA_RED) * Sinx) + (LUMA_RED - (LUMA_RED * Cosx)),
			      (LUMA_GRN * Sinx) + (LUMA_GRN - (LUMA_GRN * Cosx)),
			      (Cosx * (1.0f - LUMA_BLU)) + LUMA_BLU + (LUMA_BLU * Sinx),
			      0.0f,
			      0.0f,

			      0.0f,
			      0.0f,
			      0.0f,
			      1.0f,
			      0.0f,

			      0.0f,
			      0.0f,
			      0.0f,
			      0.0f,
			      1.0f} ;
			
			paint.setColorFilter(new ColorMatrixColorFilter(matrix));
			break;
		}
		
		case Effects.INVERT:
		{
			paint.setColorFilter(new ColorMatrixColorFilter(getInvert(value, true)));
			break;
		}
		
		case Effects.COLORIZE: // Same as invert, but without inverting
		{
			paint.setColorFilter(new ColorMatrixColorFilter(getInvert(value, false)));
			break;
		}
		
		case Effects.SATURATION:
		{
			// Value 50 leaves saturation at 1, 0 gives grey and 100 gives 2; 75 gives 1 + 25/50 =
			// 1.5.
			final float m = 50.0f;
			float satLevel = 1.0f;
			if (value >= 50)
				satLevel = 1.0f + (value-50)/m*1.0f;
			if (value < 50)
				satLevel = 1.0f - (50-value)/m*1.0f;
			colorMatrix.setSaturation(satLevel);
			paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
			break;
		}
		
		case Effects.BRIGHTNESS:
		{
			// Value 100 leaves the image as it is; 60 subtracts 40 from each colour channel.
			float val = (float) value - 100;
			float mat[] = new float[]{
					1,   0,   0,   0,   val,
					0,   1,   0,   0,   val,
					0,   0,   1,   0,   val,
					0,   0,   0,   1,     0};
			paint.setColorFilter(new ColorMatrixColorFilter(mat));
			break;
		}
		
		case Effects.CONTRAST:
		{
			// Same mapping as saturation; the factor scales each channel with no offset, so at 75
			// a channel of 200 becomes 300 and clamps to 255.
			final float m = 50.0f;
			float val = 0.6f;
			if (value >= 50)
				val = 1.0f + (value-50)/m*1.0f;
			if (value < 50)
				val = 1.0f - (50-value)/m*1.0f;
			float mat[] = new float[]{
					val,   0,   0,   0,   0,
					0,   val,   0,   0,   0,
					0,   0,   val,   0,   0,
					0,   0,   0,   1,     0};
			paint.setColorFilter(new ColorMatrixColorFilter(mat));
			break;
		}
		
		case Effects.SEPIA:
		{
			// Rows sum to 0.64, 0.55 and 0.39, so white becomes about (163,140,99) and alpha
			// passes through.
			float mat[] = new float [20];
			mat[0] = 0.14f;  mat[1] = 0.45f;  mat[2] = 0.05f;   mat[3] = 0;  mat[4] = 0;
			mat[5] = 0.12f;  mat[6] = 0.39f;  mat[7] = 0.04f;   mat[8] = 0;  mat[9] = 0;
			mat[10]= 0.08f;  mat[11]= 0.28f;  mat[12]= 0.03f;   mat[13]= 0;  mat[14]= 0;
			mat[15]= 0;      mat[16]= 0;      mat[17]= 0;        mat[18]= 1;  mat[19]= 0;
			paint.setColorFilter(new ColorMatrixColorFilter(mat));
			break;
		}
		
		case Effects.PROTANOMALY:
		{
			// Each colour row here and in the two matrices below sums to 1, so greys, white
			// included, keep their value and only the mix between channels changes.
			float mat[] = new float [20];
			mat[0] = 0.817f;  mat[1] = 0.183f;  mat[2] = 0;   mat[3] = 0;  mat[4] = 0;
			mat[5] = 0.333f;  mat[6] = 0.667f;  mat[7] = 0;   mat[8] = 0;  mat[9] = 0;
			mat[10]= 0;       mat[11]= 0.125f;  mat[12]= 0.875f;   mat[13]= 0;  mat[14]= 0;
			mat[15]= 0;       mat[16]= 0;      mat[17]= 0;        mat[18]= 1;  mat[19]= 0;
			paint.setColorFilter(new ColorMatrixColorFilter(mat));
			break;
		}
		
		case Effects.TRITANOPIA:
		{
			float mat[] = new float [20];
			mat[0] = 0.95f;        mat[1] = 0.05f;    mat[2] = 0;       mat[3] = 0;  mat[4] = 0;
			mat[5] = 0;            mat[6] = 0.433f;   mat[7] = 0.567f;  mat[8] = 0;  mat[9] = 0;
			mat[10]= 0;            mat[11]= 0.475f;   mat[12]= 0.525f;  mat[13]= 0;  mat[14]= 0;
			mat[15]= 0;            mat[16]= 0;      mat[17]= 0;        mat[18]= 1;  mat[19]= 0;
			paint.setColorFilter(new ColorMatrixColorFilter(mat));
			break;
		}
        
		case Effects.DEUTERANOPIA:
		{
			float mat[] = new float [20];
			mat[0] = 0.625f;   mat[1] = 0.375f;    mat[2] = 0;       mat[3] = 0;  mat[4] = 0;
			mat[5] = 0.7f;     mat[6] = 0.3f;      mat[7] = 0;       mat[8] = 0;  mat[9] = 0;
			mat[10]= 0;        mat[11]= 0.3f;      mat[12]= 0.7f;    mat[13]= 0;  mat[14]= 0;
			mat[15]= 0;        mat[16]= 0;         mat[17]= 0;       mat[18]= 1;  mat[19]= 0;
			paint.setColorFilter(new ColorMatrixColorFilter(mat));
			break;
		}
		
		case Effects.POP_ART_COLOR:
		{
			// Integer arithmetic: a stop channel of 255 gives that output 120*(R+G+B) - 30000, lit
			// only once R+G+B passes 250; a channel of 0 keeps it at 0, and 128 gives gain 60 and
			// offset -15058.
			float mix = (float)value / 255.0f;
			int color = interpColor(mainColors, mix);
			int a = (color >> 24) & 0xff;
			int r = (color >> 16) & 0xff;
			int g = (color >>  8) & 0xff;
			int b = (color      ) & 0xff;
			float mat[] = new float[]{
					r * 120/255,   r * 120/255,   r * 120/255,   0,   r * (-30000) / 255,
					g * 120/255,   g * 120/255,   g * 120/255,   0,   g * (-30000) / 255,
					b * 120/255,   b * 120/255,   b * 120/255,   0,   b * (-30000) / 255,
					0,             0,             0,             1,   0};
			paint.setColorFilter(new ColorMatrixColorFilter(mat));
			break;
		}

		}
	}
	
	/**
	 * Clears the filter so the paint draws pixels unchanged.
	 */
	public static void undo(Paint p)
	{
		p.setColorFilter(null);
	}

	/**
	 * Invert gives each channel the stop value minus the input, so value 0 with stop (255,0,0)
	 * yields 255 - R in red and 0 elsewhere; colorize adds the stop instead. With the opaque stops
	 * set in the static block, a is 255: inverted alpha drops at most 0.765 below 255, while
	 * colorized alpha becomes a third of R+G+B, so black turns transparent.
	 */
	public static float[] getInvert(int value, boolean getinvert)  
	{
		float mix = (float)value / 255.0f;
		int color = interpColor(mainColors, mix);
		int a = (color >> 24) & 0xff;
		int r = (color >> 16) & 0xff;
		int g = (color >>  8) & 0xff;
		int b = (color      ) & 0xff;
		float b1 = 0.333333f;
		float b2 = -0.001f;
		
		return new float[]{
				getinvert ? (-1.0f) : (1.0f),           0.0f,           0.0f,   0.0f,  r,
				0.0f,           getinvert ? (-1.0f) : (1.0f),           0.0f,   0.0f,  g,
				0.0f,           0.0f,           getinvert ? (-1.0f) : (1.0f),   0.0f,  b,
				a / 255.0f * (getinvert ? b2 : b1), a / 255.0f * (getinvert ? b2 : b1), a / 255.0f * (getinvert ? b2 : b1),   0.0f,  a * (getinvert ? (1.0f) : (0.0f))};
	}

	/**
	 * The end cases return the outer stops and keep colors[i+1] in range. With 7 stops, unit 0.25
	 * gives p = 1.5, blending colors[1] and colors[2] halfway.
	 */
	private static int interpColor(int[] colors, float unit)
	{
		if (unit <= 0) {
			return colors[0];
		} else if (unit >= 1) {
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

	/**
	 * Blends s towards d by p and rounds; 255, 0 and 0.25 give 255 + round(-63.75) = 191.
	 */
	private static int ave(int s, int d, float p)
	{
		return s + Math.round(p * (d - s));
	}

   static{
       mainColors = new int[] {0xffff0000, 0xffff00ff, 0xff0000ff, 0xff00ffff, 0xff00ff00, 0xffffff00, 0xffff0000};
   }
}
