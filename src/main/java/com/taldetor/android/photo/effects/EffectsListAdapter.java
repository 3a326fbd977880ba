/*
 * Adapter that feeds a grid with one cell per effect id, pairing the preview bitmap for that id
 * with the title at the same index. One EffectListItem, built once from the image path and
 * rotation, serves every cell and holds the bitmaps until clearBitmaps releases them.
 */
package com.taldetor.android.photo.effects;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldetor.android.R;

/**
 * The effects grid: one row per effect id, showing the preview that EffectListItem made of the
 * image for that effect and its title.
 */
public class EffectsListAdapter extends BaseAdapter 
{
	/**
	 * Must be at least as long as items, because getView reads titles[position] for every position
	 * below items.length.
	 */
	String[] titles = null;
	int[] items = null;
	
    private Context mContext;
    
    private EffectListItem effectListItem;
    
    /**
     * The previews of every effect are computed here, from the image at imagePath turned by
     * degree. titles is read by the same index as items.
     */
    public EffectsListAdapter(Context c, String imagePath, int degree, String[] itemTitles, int[] itemIds) 
    {
        mContext = c;
        
        titles = itemTitles;
        items = itemIds;
        
        effectListItem = new EffectListItem(c, imagePath, degree);
    }

    public int getCount() 
    {
        return items.length;
    }

    public Object getItem(int position) 
    {
        return items[position];
    }

    public long getItemId(int position) 
    {
        // The position doubles as the row id, while getItem returns the effect id itself.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) 
    {
    	View v = convertView;
    	// Reuses a recycled cell when the grid offers one. Inflating with attachToRoot false lets
    	// the grid add the view itself.
    	if (v == null)
    		v = LayoutInflater.from(mContext).inflate(R.layout.effect_list_item, parent, false);
    	
    	ImageView i = (ImageView) v.findViewById(R.id.effectImageId);
    	// The preview is requested on every bind, including rebinds of recycled cells.
    	i.setImageBitmap(effectListItem.getImageWithFilter(items[position]));
    	
    	TextView tv = (TextView) v.findViewById(R.id.effectTextId);
    	tv.setText(titles[position]);
    	
    	return v;
    }
    
    /**
     * Recycles the previews; the grid must not draw them afterwards.
     */
    public void clearBitmaps()
    {
    	effectListItem.clearBitmaps();
    }
}
