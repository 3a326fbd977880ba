/*
 * Named 24-bit RGB colours, each packed into an int as 0xRRGGBB, plus static helpers that take one
 * 8-bit channel out of a packed int. Each getter shifts the wanted byte down to the low eight
 * bits, masks it with 0xFF and narrows it to a signed Java byte. No constant sets the top byte, so
 * every constant here has alpha 0. Some names share one value: AQUA and CYAN are both 0x00FFFF,
 * and FUCHSIA and MAGENTA are both 0xFF00FF. Because of this, a switch on these ints can't use
 * both names of a pair as case labels, since Java rejects duplicate case values.
 */
package com.torvifen.goo;

public class Color
{
	public static final int ALICEBLUE = 0xF0F8FF; //  240, 248, 255
	public static final int ANTIQUEWHITE = 0xFAEBD7; //250, 235, 215
	public static final int AQUA = 0x00FFFF; //0, 255, 255
	public static final int AQUAMARINE = 0x7FFFD4; //127, 255, 212
	public static final int AZURE = 0xF0FFFF; //  240, 255, 255
	public static final int BEIGE = 0xF5F5DC; //  245, 245, 220
	public static final int BISQUE = 0xFFE4C4; //255, 228, 196
	/**
	 * BLACK has all bytes zero, alpha included, so it equals the int 0, the same value an int
	 * field holds before it is set.
	 */
	public static final int BLACK = 0x000000; // 0, 0, 0
	public static final int BLANCHEDALMOND = 0xFFEBCD; //255, 235, 205
	public static final int BLUE = 0x0000FF; // 0, 0, 255
	public static final int BLUEVIOLET = 0x8A2BE2; //  138, 43, 226
	public static final int BROWN = 0xA52A2A; //  165, 42, 42
	public static final int BURLYWOOD = 0xDEB887; //  222, 184, 135
	public static final int CADETBLUE = 0x5F9EA0; //  95, 158, 160
	public static final int CHARTREUSE = 0x7FFF00; // 127, 255, 0
	public static final int CHOCOLATE = 0xD2691E; //  210, 105, 30
	public static final int CORAL = 0xFF7F50; //255, 127, 80
	public static final int CORNFLOWERBLUE = 0x6495ED; //  100, 149, 237
	public static final int CORNSILK = 0xFFF8DC; //255, 248, 220
	public static final int CRIMSON = 0xDC143C; //220, 20, 60
	/**
	 * Same value as AQUA: getRed, getGreen and getBlue give identical results for both, and
	 * equality tests can't tell them apart.
	 */
	public static final int CYAN = 0x00FFFF; //0, 255, 255
	public static final int DARKBLUE = 0x00008B; //  0, 0, 139
	public static final int DARKCYAN = 0x008B8B; //  0, 139, 139
	public static final int DARKGOLDENROD = 0xB8860B; //  184, 134, 11
	public static final int DARKGRAY = 0xA9A9A9; //  169, 169, 169
	public static final int DARKGREEN = 0x006400; //  0, 100, 0
	public static final int DARKKHAKI = 0xBDB76B; //  189, 183, 107
	public static final int DARKMAGENTA = 0x8B008B; //  139, 0, 139
	public static final int DARKOLIVEGREEN = 0x556B2F; //  85, 107, 47
	public static final int DARKORANGE = 0xFF8C00; //255, 140, 0
	public static final int DARKORCHID = 0x9932CC; //  153, 50, 204
	public static final int DARKRED = 0x8B0000; //  139, 0, 0
	public static final int DARKSALMON = 0xE9967A; //  233, 150, 122
	public static final int DARKSEAGREEN = 0x8FBC8F; //  143, 188, 143
	public static final int DARKSLATEBLUE = 0x483D8B; //  72, 61, 139
	public static final int DARKSLATEGRAY = 0x2F4F4F; //  47, 79, 79
	public static final int DARKTURQUOISE = 0x00CED1; //  0, 206, 209
	public static final int DARKVIOLET = 0x9400D3; //  148, 0, 211
	public static final int DEEPPINK = 0xFF1493; //255, 20, 147
	public static final int DEEPSKYBLUE = 0x00BFFF; //  0, 191, 255
	public static final int DIMGRAY = 0x696969; //  105, 105, 105
	public static final int DODGERBLUE = 0x1E90FF; //  30, 144, 255
	public static final int FIREBRICK = 0xB22222; //  178, 34, 34
	public static final int FLORALWHITE = 0xFFFAF0; //255, 250, 240
	public static final int FORESTGREEN = 0x228B22; //  34, 139, 34
	public static final int FUCHSIA = 0xFF00FF; //255, 0, 255
	public static final int GAINSBORO = 0xDCDCDC; //  220, 220, 220
	public static final int GHOSTWHITE = 0xF8F8FF; //  248, 248, 255
	public static final int GOLD = 0xFFD700; //255, 215, 0
	public static final int GOLDENROD = 0xDAA520; //  218, 165, 32
	public static final int GRAY = 0x808080; //  128, 128, 128
	public static final int GREEN = 0x008000; // 0, 128, 0
	public static final int GREENYELLOW = 0xADFF2F; //  173, 255, 47
	public static final int HONEYDEW = 0xF0FFF0; //  240, 255, 240
	public static final int HOTPINK = 0xFF69B4; //255, 105, 180
	public static final int INDIANRED = 0xCD5C5C; //  205, 92, 92
	public static final int INDIGO = 0x4B0082; //  75, 0, 130
	public static final int IVORY = 0xFFFFF0; //255, 255, 240
	public static final int KHAKI = 0xF0E68C; //  240, 230, 140
	public static final int LAVENDER = 0xE6E6FA; //  230, 230, 250
	public static final int LAVENDERBLUSH = 0xFFF0F5; //  255, 240, 245
	public static final int LAWNGREEN = 0x7CFC00; //  124, 252, 0
	public static final int LEMONCHIFFON = 0xFFFACD; //255, 250, 205
	public static final int LIGHTBLUE = 0xADD8E6; //  173, 216, 230
	public static final int LIGHTCORAL = 0xF08080; //  240, 128, 128
	public static final int LIGHTCYAN = 0xE0FFFF; //  224, 255, 255
	public static final int LIGHTGOLDENRODYELLOW = 0xFAFAD2; //  250, 250, 210
	public static final int LIGHTGREEN = 0x90EE90; //  144, 238, 144
	public static final int LIGHTGREY = 0xD3D3D3; //  211, 211, 211
	public static final int LIGHTPINK = 0xFFB6C1; //  255, 182, 193
	public static final int LIGHTSALMON = 0xFFA07A; //  255, 160, 122
	public static final int LIGHTSEAGREEN = 0x20B2AA; //  32, 178, 170
	public static final int LIGHTSKYBLUE = 0x87CEFA; //  135, 206, 250
	public static final int LIGHTSLATEGRAY = 0x778899; //  119, 136, 153
	public static final int LIGHTSTEELBLUE = 0xB0C4DE; //  176, 196, 222
	public static final int LIGHTYELLOW = 0xFFFFE0; //255, 255, 224
	public static final int LIME = 0x00FF00; // 0, 255, 0
	public static final int LIMEGREEN = 0x32CD32; //  50, 205, 50
	public static final int LINEN = 0xFAF0E6; //  250, 240, 230
	/**
	 * Same value as FUCHSIA, so the two names are interchangeable wherever the int is compared.
	 */
	public static final int MAGENTA = 0xFF00FF; //255, 0, 255
	public static final int MAROON = 0x800000; //  128, 0, 0
	public static final int MEDIUMAQUAMARINE = 0x66CDAA; //  102, 205, 170
	public static final int MEDIUMBLUE = 0x0000CD; //  0, 0, 205
	public static final int MEDIUMORCHID = 0xBA55D3; //  186, 85, 211
	public static final int MEDIUMPURPLE = 0x9370D8; //  147, 112, 216
	public static final int MEDIUMSEAGREEN = 0x3CB371; //  60, 179, 113
	public static final int MEDIUMSLATEBLUE = 0x7B68EE; //  123, 104, 238
	public static final int MEDIUMSPRINGGREEN = 0x00FA9A; //  0, 250, 154
	public static final int MEDIUMTURQUOISE = 0x48D1CC; //  72, 209, 204
	public static final int MEDIUMVIOLETRED = 0xC71585; //  199, 21, 133
	public static final int MIDNIGHTBLUE = 0x191970; //  25, 25, 112
	public static final int MINTCREAM = 0xF5FFFA; //  245, 255, 250
	public static final int MISTYROSE = 0xFFE4E1; //  255, 228, 225
	public static final int MOCCASIN = 0xFFE4B5; //  255, 228, 181
	public static final int NAVAJOWHITE = 0xFFDEAD; //  255, 222, 173
	public static final int NAVY = 0x000080; //  0, 0, 128
	public static final int OLDLACE = 0xFDF5E6; //  253, 245, 230
	public static final int OLIVE = 0x808000; //  128, 128, 0
	public static final int OLIVEDRAB = 0x6B8E23; //  107, 142, 35
	public static final int ORANGE = 0xFFA500; //255, 165, 0
	public static final int ORANGERED = 0xFF4500; //255, 69, 0
	public static final int ORCHID = 0xDA70D6; //  218, 112, 214
	public static final int PALEGOLDENROD = 0xEEE8AA; //  238, 232, 170
	public static final int PALEGREEN = 0x98FB98; //  152, 251, 152
	public static final int PALETURQUOISE = 0xAFEEEE; //  175, 238, 238
	public static final int PALEVIOLETRED = 0xD87093; //  216, 112, 147
	public static final int PAPAYAWHIP = 0xFFEFD5; //  255, 239, 213
	public static final int PEACHPUFF = 0xFFDAB9; //  255, 218, 185
	public static final int PERU = 0xCD853F; //  205, 133, 63
	public static final int PINK = 0xFFC0CB; //  255, 192, 203
	public static final int PLUM = 0xDDA0DD; //  221, 160, 221
	public static final int POWDERBLUE = 0xB0E0E6; //  176, 224, 230
	public static final int PURPLE = 0x800080; //  128, 0, 128
	public static final int RED = 0xFF0000; //255, 0, 0
	public static final int ROSYBROWN = 0xBC8F8F; //  188, 143, 143
	public static final int ROYALBLUE = 0x4169E1; //  65, 105, 225
	public static final int SADDLEBROWN = 0x8B4513; //  139, 69, 19
	public static final int SALMON = 0xFA8072; //250, 128, 114
	public static final int SANDYBROWN = 0xF4A460; //  244, 164, 96
	public static final int SEAGREEN = 0x2E8B57; //  46, 139, 87
	public static final int SEASHELL = 0xFFF5EE; //  255, 245, 238
	public static final int SIENNA = 0xA0522D; //  160, 82, 45
	public static final int SILVER = 0xC0C0C0; //  192, 192, 192
	public static final int SKYBLUE = 0x87CEEB; //  135, 206, 235
	public static final int SLATEBLUE = 0x6A5ACD; //  106, 90, 205
	public static final int SLATEGRAY = 0x708090; //  112, 128, 144
	public static final int SNOW = 0xFFFAFA; //255, 250, 250
	public static final int SPRINGGREEN = 0x00FF7F; //  0, 255, 127
	public static final int STEELBLUE = 0x4682B4; //  70, 130, 180
	public static final int TAN = 0xD2B48C; //  210, 180, 140
	public static final int TEAL = 0x008080; //  0, 128, 128
	public static final int THISTLE = 0xD8BFD8; //  216, 191, 216
	public static final int TOMATO = 0xFF6347; //  255, 99, 71
	public static final int TURQUOISE = 0x40E0D0; //  64, 224, 208
	public static final int VIOLET = 0xEE82EE; //  238, 130, 238
	public static final int WHEAT = 0xF5DEB3; //  245, 222, 179
	/**
	 * WHITE is 16777215 and stays positive, because its top byte is 0. An int with 0xFF in the top
	 * byte, such as 0xFF000000 | WHITE, reads as negative instead.
	 */
	public static final int WHITE = 0xFFFFFF; //  255, 255, 255
	public static final int WHITESMOKE = 0xF5F5F5; //  245, 245, 245
	public static final int YELLOW = 0xFFFF00; //  255, 255, 0
	public static final int YELLOWGREEN = 0x9ACD32; //  154, 205, 50

	/**
	 * The unsigned shift >>> fills from the left with zeros, so shifting by 24 already leaves only
	 * the top byte, and the mask changes nothing here. For every constant in this class the result
	 * is 0. For 0xFF000000 | RED the result is (byte) 0xFF, which is -1.
	 */
	public final static byte getAlpha(int color)
    {
        return (byte)((color>>>24) & 0xFF);
    }

	/**
	 * Worked for CORAL 0xFF7F50: shifting right by 16 gives 0xFF, the mask keeps 0xFF, and the
	 * byte cast makes it -1. Any channel from 128 to 255 comes back negative in the same way. A
	 * caller that needs the 0 to 255 range takes result & 0xFF, which gives 255 here.
	 */
	public final static byte getRed(int color)
    {
        return (byte)((color>>>16) & 0xFF);
    }

	/**
	 * For CORAL, shifting right by 8 gives 0xFF7F. The mask drops the red byte and leaves 0x7F,
	 * which is 127 and fits a byte unchanged. Values above 127 wrap negative, as they do in
	 * getRed.
	 */
	public final static byte getGreen(int color)
    {
        return (byte)((color>>>8) & 0xFF);
    }

	/**
	 * A shift by 0 leaves the int as it is, so only the mask does work. For CORAL, 0xFF7F50 & 0xFF
	 * is 0x50, which is 80.
	 */
	public final static byte getBlue(int color)
    {
        return (byte)((color>>>0) & 0xFF);
    }

}
