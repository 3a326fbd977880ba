/*
 * Static tables describing the frame catalogue: category titles and icons, each category's frame
 * thumbnails, how many frames are free, and which server folder holds them. Every table is read by
 * category position, so adding, removing or reordering a category means changing every
 * per-category array in step. A frame's position in its thumbnail array gives its number: index i
 * is frame i + 1. The simple category is entirely free, marked by -1 in frameCategoryItemsFree.
 */
package com.taldetor.android.photo.frame;

import com.taldetor.android.R;

/**
 * Static lookup tables for the frame pickers, indexed by category position. Every per-category
 * array here uses one order: simple, love, baby, friends, celebration, christmas, magazine, other.
 */
public class FrameRes {
	/**
	 * Placeholder for a frame with no bundled thumbnail: its icon is downloaded instead.
	 */
	public static final int NONE = -256;
	
	/**
	 * Holds R.string resource ids rather than text.
	 */
	public static int[] frameCategoryTitles = new int[]{R.string.category_simple,
														R.string.category_love,
														R.string.category_baby,
														R.string.category_friends,
														R.string.category_celebration,
														R.string.category_christmas,
														R.string.category_magazine,
														R.string.category_other};
	
	/**
	 * Drawable ids of the category icons, one for each title above and in the same order.
	 */
	public static int[] frameCategoryIcons = new int[]{R.drawable.category_simple,
														R.drawable.category_love,
														R.drawable.category_baby,
														R.drawable.category_friends,
														R.drawable.category_celebration,
														R.drawable.category_christmas,
														R.drawable.category_magazine,
														R.drawable.category_other};
	
	// Each item is the thumbnail drawable of frame_<i+1> or NONE; the length is the frame count
	public static int[] frame_simple_icons = new int[]{
		R.drawable.frame_simple_1,
		R.drawable.frame_simple_2,
		R.drawable.frame_simple_3,
		R.drawable.frame_simple_4,
		R.drawable.frame_simple_5,
		R.drawable.frame_simple_6,
		R.drawable.frame_simple_7,
		R.drawable.frame_simple_8,
		R.drawable.frame_simple_9,
		R.drawable.frame_simple_10,
		R.drawable.frame_simple_11,
		R.drawable.frame_simple_12,
		R.drawable.frame_simple_13,
		R.drawable.frame_simple_14,
		R.drawable.frame_simple_15,
		R.drawable.frame_simple_16,
		R.drawable.frame_simple_17,
		R.drawable.frame_simple_18,
	};

	/**
	 * Love has 18 frames. frameCategoryItemsFree[1] = 9 makes frames 1 to 9 free and frames 10 to
	 * 18 not free.
	 */
	public static int[] frame_love_icons = new int[]{
		R.drawable.frame_love_1,
		R.drawable.frame_love_2,
		R.drawable.frame_love_3,
		R.drawable.frame_love_4,
		R.drawable.frame_love_5,
		R.drawable.frame_love_6,
		R.drawable.frame_love_7,
		R.drawable.frame_love_8,
		R.drawable.frame_love_9,
		R.drawable.frame_love_10,
		R.drawable.frame_love_11,
		R.drawable.frame_love_12,
		R.drawable.frame_love_13,
		R.drawable.frame_love_14,
		R.drawable.frame_love_15,
		R.drawable.frame_love_16,
		R.drawable.frame_love_17,
		R.drawable.frame_love_18,
	};

	/**
	 * Baby has the same shape as love: 18 frames, the first 9 free according to
	 * frameCategoryItemsFree[2].
	 */
	public static int[] frame_baby_icons = new int[]{
		R.drawable.frame_baby_1,
		R.drawable.frame_baby_2,
		R.drawable.frame_baby_3,
		R.drawable.frame_baby_4,
		R.drawable.frame_baby_5,
		R.drawable.frame_baby_6,
		R.drawable.frame_baby_7,
		R.drawable.frame_baby_8,
		R.drawable.frame_baby_9,
		R.drawable.frame_baby_10,
		R.drawable.frame_baby_11,
		R.drawable.frame_baby_12,
		R.drawable.frame_baby_13,
		R.drawable.frame_baby_14,
		R.drawable.frame_baby_15,
		R.drawable.frame_baby_16,
		R.drawable.frame_baby_17,
		R.drawable.frame_baby_18,
	};

	/**
	 * Friends has 8 frames. With frameCategoryItemsFree[3] = 4, frames 1 to 4 are free and frames
	 * 5 to 8 are not.
	 */
	public static int[] frame_friends_icons = new int[]{
		R.drawable.frame_friends_1,
		R.drawable.frame_friends_2,
		R.drawable.frame_friends_3,
		R.drawable.frame_friends_4,
		R.drawable.frame_friends_5,
		R.drawable.frame_friends_6,
		R.drawable.frame_friends_7,
		R.drawable.frame_friends_8,
	};

	/**
	 * Celebration has 9 frames. frameCategoryItemsFree[4] = 5, so only frames 6 to 9 are not free.
	 */
	public static int[] frame_celebration_icons = new int[]{
		R.drawable.frame_celebration_1,
		R.drawable.frame_celebration_2,
		R.drawable.frame_celebration_3,
		R.drawable.frame_celebration_4,
		R.drawable.frame_celebration_5,
		R.drawable.frame_celebration_6,
		R.drawable.frame_celebration_7,
		R.drawable.frame_celebration_8,
		R.drawable.frame_celebration_9,
	};

	/**
	 * Christmas has 12 frames and no bundled thumbnails, but the array length still sets the count
	 * of 12. Category 5 has its folder at frameCategoryItemsFolders[6], which is "christmas".
	 */
	public static int[] frame_christmas_icons = new int[]{
		NONE,
		NONE,
		NONE,
		NONE,
		NONE,
		NONE,
		NONE,
		NONE,
		NONE,
		NONE,
		NONE,
		NONE,
	};

	/**
	 * Magazine also has 12 frames with no bundled thumbnails. The first 6 are free according to
	 * frameCategoryItemsFree[6].
	 */
	public static int[] frame_magazine_icons = new int[]{
		NONE,
		NONE,
		NONE,
		NONE,
		NONE,
		NONE,
		NONE,
		NONE,
		NONE,
		NONE,
		NONE,
		NONE,
	};

	/**
	 * Other has 12 frames with bundled thumbnails, 6 of them free. Its folder is the last entry,
	 * frameCategoryItemsFolders[8].
	 */
	public static int[] frame_other_icons = new int[]{
		R.drawable.frame_other_1,
		R.drawable.frame_other_2,
		R.drawable.frame_other_3,
		R.drawable.frame_other_4,
		R.drawable.frame_other_5,
		R.drawable.frame_other_6,
		R.drawable.frame_other_7,
		R.drawable.frame_other_8,
		R.drawable.frame_other_9,
		R.drawable.frame_other_10,
		R.drawable.frame_other_11,
		R.drawable.frame_other_12,
	};
	/**
	 * Rows follow category order, so frameCategoryItemsIcons[c][i] is the thumbnail of frame i + 1
	 * in category c. frameCategoryItemsIcons[c].length is that category's frame count; for
	 * example, [4].length is 9 for celebration.
	 */
	public static int[][] frameCategoryItemsIcons = new int[][]{
																frame_simple_icons,
																frame_love_icons,
																frame_baby_icons,
																frame_friends_icons,
																frame_celebration_icons,
																frame_christmas_icons,
																frame_magazine_icons,
																frame_other_icons
																};
	
	/**
	 * The number of leading free frames per category, -1 when the whole category is free.
	 */
	public static int[] frameCategoryItemsFree = new int[]{-1, 9, 9, 4, 5, 6, 6, 6};
	
	/**
	 * The server's root folder, then one folder per category: the category at index i has its
	 * folder at index i + 1.
	 */
	public static String[] frameCategoryItemsFolders = new String[]{"photoid_frames", "simple", "love", "baby", "friends", "celebration", "christmas", "magazine", "other"};
}
