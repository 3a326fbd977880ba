/*
 * Lists the clip art categories, each with a title and icon taken from ClipartRes tables. A tap
 * returns the position as "selectedCategory" with RESULT_OK, and SelectClipartActivity uses that
 * value to index the same per-category tables. The close button returns RESULT_CANCELED, and an ad
 * view is added and configured when the shared JSON config is available.
 */
package com.taldetor.android.photo.clipart;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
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

public class SelectClipartCategoryActivity extends Activity {	
	private RelativeLayout adLayout;
	private TaldetorAdView taldetorAdView = null;
	public final Handler handler = new Handler();
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
        setContentView(R.layout.clipart_select_category);
        
        ListView categoryList = (ListView)findViewById(R.id.sin_photo_clipart_category_list);
		categoryList.setAdapter(new ClipartCategoryAdapter(this));
		// The position maps straight to the category index, because the adapter's item ids and
		// rows follow the ClipartRes array order.
		categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, int position, long id) {
            	Intent intent = new Intent();
            	
            	intent.putExtra("selectedCategory", position);
            	
            	setResult(RESULT_OK, intent);
            	finish();
            }
        });
		
        Button closeButton = (Button)findViewById(R.id.sin_photo_clipart_closeId);
		closeButton.setOnClickListener(new View.OnClickListener() {	
	        public void onClick(View v) {
	        	setResult(RESULT_CANCELED);
	        	finish();
	        }
	    });
		
		adLayout = (RelativeLayout) findViewById(R.id.ad_panel);
		
		taldetorAdView = new TaldetorAdView(this);
		adLayout.addView(taldetorAdView);
		TaldetorAdManager.onCreate(this);  
		
		JSONObject jsonConf = SinContext.getContext().getJsonConfig();
		
		// Ad settings are applied only when the shared JSON config has been loaded.
		if(jsonConf != null)
			AdUtil.onSinConfigurationChange(this, jsonConf, taldetorAdView, handler);
		
    }
        
    /**
     * Reads the static ClipartRes arrays directly. The row count comes from the icon table, so the
     * title table must have at least as many entries.
     */
    public class ClipartCategoryAdapter extends BaseAdapter {    	
    	private Context context = null;
    	
        public ClipartCategoryAdapter(Context c) {
        	context = c;        	
        }

        public final int getCount() {
            return ClipartRes.clipartCategoryIcons.length;
        }

        public final Object getItem(int position) {
            return ClipartRes.clipartCategoryIcons[position];
        }

        public final long getItemId(int position) {
            return position;
        }
        
        /**
         * A new row is inflated for every position and convertView is not reused. Each row shows
         * the title string resource and sets the icon resource as the image view's background.
         */
        public View getView(int position, View convertView, ViewGroup parent) {            	
        	View view = LayoutInflater.from(context).inflate(R.layout.category_item, null);
        	
        	((TextView) view.findViewById(R.id.sin_photo_clipart_category_item_title)).setText(context.getString(ClipartRes.clipartCategoryTitles[position]));
			((ImageView) view.findViewById(R.id.sin_photo_clipart_category_item_icon)).setBackgroundDrawable(context.getResources().getDrawable((ClipartRes.clipartCategoryIcons[position])));
        	
        	return view;
        }
    }
}
