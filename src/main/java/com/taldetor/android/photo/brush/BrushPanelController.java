/*
 * Links twelve preset buttons in a panel to the brush. A click finds the table entry whose id
 * matches the button, sets the main view's brush size and cap style from it, and removes the panel
 * from its parent. The dashboard is re-enabled on every click, and the panel reference is dropped
 * after a click or hidePanel.
 */
package com.taldetor.android.photo.brush;

import android.view.View;
import android.view.ViewGroup;

import com.taldetor.android.R;
import com.taldetor.android.photo.MainActivity;

public class BrushPanelController implements View.OnClickListener
{
	/**
	 * Holds one preset: a button id, a brush width before the zoom division, and a cap style
	 * constant.
	 */
	public class BrushType {
		public int id;
		public int size;
		public int type;
		
		public static final int TYPE_ROUND = 1;
		public static final int TYPE_SQUARE = 2;
		
		public BrushType(int id, int size, int type) {
			this.id = id;
			this.size = size;
			this.type = type;
		}
		
		@Override
		public Object clone() {
			return new BrushType(id, size, type);
		}
	}
	
	private View view;
	/**
	 * Six widths, 10 to 60 in steps of 10, each offered with round and with square caps.
	 */
	private BrushType[] types = {
		new BrushType(R.id.hardroundBtn1, 10, BrushType.TYPE_ROUND),
		new BrushType(R.id.hardroundBtn2, 20, BrushType.TYPE_ROUND),
		new BrushType(R.id.hardroundBtn3, 30, BrushType.TYPE_ROUND),
		new BrushType(R.id.hardroundBtn4, 40, BrushType.TYPE_ROUND),
		new BrushType(R.id.hardroundBtn5, 50, BrushType.TYPE_ROUND),
		new BrushType(R.id.hardroundBtn6, 60, BrushType.TYPE_ROUND),
		
		new BrushType(R.id.hardsquareBtn1, 10, BrushType.TYPE_SQUARE),
		new BrushType(R.id.hardsquareBtn2, 20, BrushType.TYPE_SQUARE),
		new BrushType(R.id.hardsquareBtn3, 30, BrushType.TYPE_SQUARE),
		new BrushType(R.id.hardsquareBtn4, 40, BrushType.TYPE_SQUARE),
		new BrushType(R.id.hardsquareBtn5, 50, BrushType.TYPE_SQUARE),
		new BrushType(R.id.hardsquareBtn6, 60, BrushType.TYPE_SQUARE), };
	
	/**
	 * Every preset id must exist inside the given view, or the lookup returns no view to attach
	 * to.
	 */
	public BrushPanelController(View v) {
		this.view = v;
		
		for (int i = 0; i < types.length; i++) {
			v.findViewById(types[i].id).setOnClickListener(this);
		}
	}

	/**
	 * The view's context must be a MainActivity. The panel is removed only when an entry matches,
	 * but the reference is cleared either way.
	 */
	@Override
	public void onClick(View v) {
		((MainActivity) view.getContext()).setDashbordClickable(true);
		
		for (int i = 0; i < types.length; i++) {
			if (types[i].id == v.getId()) {
				((MainActivity) view.getContext()).mainView.brushEffect.setBrushSize(types[i].size);
				((MainActivity) view.getContext()).mainView.brushEffect.setBrushType(types[i].type);
				
				// Hide the view
				((ViewGroup) view.getParent()).removeView(view);
				
				break;
			}
		}
		view = null;
	}
	
	/**
	 * The panel must still be attached to a parent.
	 */
	public void hidePanel() {
		((ViewGroup) view.getParent()).removeView(view);
		view = null;
	}
}
