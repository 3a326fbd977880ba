/*
 * Turns three parallel arrays (tool ids, titles and icon resources) into list rows, each showing
 * an icon beside a white label. The ids array sets the row count.
 */
package com.taldetor.android.photo.tools;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ToolsListAdapter extends BaseAdapter 
{
	String[] titles = null;
	int[] icons = null;
	int[] items = null;
	
    private Context mContext;
    
    /**
     * The three arrays are kept by reference and must be at least as long as itemIds, because
     * getView indexes titles and icons by the same position.
     */
    public ToolsListAdapter(Context c, String[] itemTitles, int[] itemIds, int[] itemIcons) 
    {
        mContext = c;
        
        titles = itemTitles;
        icons = itemIcons;
        items = itemIds;
    }

    public int getCount() 
    {
        return items.length;
    }

    public Object getItem(int position) 
    {
        return items[position];
    }

    /**
     * Returns the row position, not the tool id; callers wanting the tool constant must use
     * getItem.
     */
    public long getItemId(int position) 
    {
        return position;
    }

    /**
     * Builds a new row on every call without touching convertView: a horizontal layout holding the
     * icon, then a sub-layout holding the label.
     */
    public View getView(int position, View convertView, ViewGroup parent) 
    {
     	LinearLayout lr = new LinearLayout(mContext);
     	lr.setOrientation(LinearLayout.HORIZONTAL);
     	lr.setGravity(Gravity.CENTER_VERTICAL);
     	ImageView i = new ImageView(mContext);
     	// The 40-pixel cap only takes effect because adjustViewBounds is switched on below.
     	i.setMaxHeight(40);
     	
     	TextView tv = new TextView(mContext);
     	tv.setTextSize(21);
     	tv.setTextColor(Color.WHITE);
     	tv.setHeight(60);
     	tv.setGravity(Gravity.CENTER_VERTICAL);
     	i.setAdjustViewBounds(true);
     	
     	// The label sits inside its own sub-layout so this 20-pixel left margin spaces it away
     	// from the icon.
     	ViewGroup.MarginLayoutParams o = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
     	o.setMargins(20, 0, 0, 0);
     	LinearLayout sublr = new LinearLayout(mContext);
     	sublr.addView(tv, o);
     	
     	i.setImageResource(icons[position]);
     	tv.setText(titles[position]);

     	lr.addView(i);
     	lr.addView(sublr);
     	
     	return lr; 

    }
    
}
