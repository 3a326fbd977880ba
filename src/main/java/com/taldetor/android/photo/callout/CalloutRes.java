package com.taldetor.android.photo.callout;

import com.taldetor.android.R;

/**
* A static list of the resources needed, grouped into callouts. To add a callout, group the resources
* in an integer array and add the array to the 'callouts' array. The integer arrays hold an id for a source/destination callout. 
*/
public class CalloutRes {
    public static int[] callout_1 = {R.raw.src_1_oval, R.raw.dst_1};
    public static int[] callout_2 = {R.raw.src_2_round_rect, R.raw.dst_1};
    public static int[] callout_3 = {R.raw.src_3_rect, R.raw.dst_1};
    public static int[] callout_4 = {R.raw.src_4_cloud, R.raw.dst_1};
    /**
     * This reuses callout_3's source resource with a different destination resource.
     */
    public static int[] callout_5 = {R.raw.src_3_rect, R.raw.dst_2_arrow};    
    public static int[] callout_6 = {R.raw.src_5_star, R.raw.dst_1};
    public static int[] callout_7 = {R.raw.src_6_cloud, R.raw.dst_1};
    public static int[] callout_8 = {R.raw.src_7_funny, R.raw.dst_1};
    
    /**
     * Order sets each callout's index in this array. Every entry must hold exactly two ids: the
     * source resource first, then the destination resource.
     */
    public static int[][] callouts = {callout_1, callout_2, callout_3, callout_4, callout_5, callout_6,callout_7,callout_8};
}
