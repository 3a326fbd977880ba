/*
 * Lists the frame categories, each with a title and an icon from the static FrameRes tables, and
 * returns the tapped position to the caller as "selectedCategory". Closing returns
 * RESULT_CANCELED, and an ad view is attached to the ad panel as on the other selection screens.
 */
package com.taldetor.android.photo.frame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldetor.android.R;
import com.taldetor.android.SinContext;
import com.taldetor.android.ads.TaldetorAdManager;
import com.taldetor.android.ads.TaldetorAdView;
import com.taldetor.android.photo.AdUtil;

import org.json.JSONObject;

public class SelectFrameCategoryActivity extends Activity{
	private RelativeLayout adLayout;
	private TaldetorAdView taldetorAdView = null;
	
	public final Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.frame_select_category);
		
		final ListView categoryList = (ListView) findViewById(R.id.frame_category_list);
		
		categoryList.setAdapter(new FrameCategoryAdapter(this));
		categoryList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				Intent intent = new Intent();
				// The list position is passed on unchanged, so row n stands for entry n in every
				// per-category FrameRes table.
				intent.putExtra("selectedCategory", position);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		
		Button closeButton = (Button) findViewById(R.id.frame_closeId);
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		// Fills the ad panel as the other selection screens do: it adds the view, calls the
		// manager's hook, then applies the configuration only when one has been loaded.
		adLayout = (RelativeLayout) findViewById(R.id.ad_panel);
		taldetorAdView =  new TaldetorAdView(this);
		adLayout.addView(taldetorAdView);
		TaldetorAdManager.onCreate(this);
		JSONObject jsonConf = SinContext.getContext().getJsonConfig();
		if(jsonConf != null){
			AdUtil.onSinConfigurationChange(this, jsonConf, taldetorAdView, handler);
		}
	}
	
	/**
	 * Reads FrameRes directly instead of holding its own data, so rows follow the order of
	 * frameCategoryIcons.
	 */
	public class FrameCategoryAdapter extends BaseAdapter {
		private Context context = null;
		
		public FrameCategoryAdapter(Context context){
			this.context = context;
		}
		
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			// A new row is inflated on every call and convertView is not reused, so each call
			// costs one inflation.
			View view = LayoutInflater.from(context).inflate(R.layout.category_item, null);
				
			TextView title = (TextView) view.findViewById( R.id.sin_photo_clipart_category_item_title);
			// frameCategoryTitles needs at least as many entries as frameCategoryIcons, because
			// the row count comes from the icon table.
			title.setText(context.getString(FrameRes.frameCategoryTitles[position]));
			ImageView icon = ((ImageView) view.findViewById( R.id.sin_photo_clipart_category_item_icon));
			icon.setBackgroundDrawable(context.getResources().getDrawable(FrameRes.frameCategoryIcons[position]));
			
			return view;
		}
		
		public final int getCount() {
			// The icon table alone sets the row count: two icons give two rows, at positions 0 and
			// 1.
			return FrameRes.frameCategoryIcons.length;
		}

		public final Object getItem(final int position) {
			// The item is the icon's drawable resource id, boxed as an Integer.
			return FrameRes.frameCategoryIcons[position];
		}
		
		public final long getItemId(final int position) {
			// Positions double as ids, so an id keeps its meaning only while the table order stays
			// the same.
			return position;
		}
	}
}
