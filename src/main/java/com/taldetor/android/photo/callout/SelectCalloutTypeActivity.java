/*
 * Shows every callout type in CalloutRes.callouts as a grid of small samples and returns the
 * tapped one to the caller. Each cell draws its type in the BLACK_WHITE_SIMPLE style with the text
 * ABC. A tap puts that type's int array into the callout extra with RESULT_OK and finishes, while
 * the back button finishes with RESULT_CANCELED. SelectCalloutActivity reads this extra when its
 * type request returns.
 */
package com.taldetor.android.photo.callout;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.taldetor.android.R;

public class SelectCalloutTypeActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.select_callout_type);
		
		final GridView grid = (GridView)findViewById(R.id.calloutTypeGrid);
		grid.setAdapter(new CalloutTypeAdapter());
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				
				Intent rData = new Intent();
				// The grid position indexes CalloutRes.callouts directly, so the third cell
				// returns callouts[2].
				rData.putExtra("callout", CalloutRes.callouts[position]);
				setResult(RESULT_OK, rData);
				finish();
			}			
		});
		
		
    	Button backButton = (Button)findViewById(R.id.callout_backId);
    	backButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		setResult(RESULT_CANCELED);
	}

    public class CalloutTypeAdapter extends BaseAdapter{

        public final int getCount(){
        	return CalloutRes.callouts.length;
        }

    	@Override
        public final Object getItem(int position){
			return CalloutRes.callouts[position];
		}

		public final long getItemId(int position){
			return (long) position;
		}

		@Override
        public View getView(int position, View convertView, ViewGroup parent){
			// A new view is built on every call and convertView is ignored, so scrolling
			// re-creates each sample.
			CalloutItemView calloutView = new CalloutItemView(SelectCalloutTypeActivity.this);	
			calloutView.initParams(CalloutStyle.BLACK_WHITE_SIMPLE, CalloutRes.callouts[position], "ABC", 140, 35, 5, 5, false);
			
			LinearLayout layout = new LinearLayout(SelectCalloutTypeActivity.this);
			// Each cell is a fixed box of 150 by 130 pixels.
			layout.setLayoutParams(new AbsListView.LayoutParams(150, 130));
			layout.addView(calloutView);
			
			return layout;
        }
    }	

}
