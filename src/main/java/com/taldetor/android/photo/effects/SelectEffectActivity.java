/*
 * Lets the user pick one image effect or one tool and hands the choice back to the calling
 * activity as a result. The "type" extra decides which layout is shown. Effects go into a grid
 * built from the caller's effect ids and titles, together with the given image path and rotation.
 * Tools go into a list built from the static Tools tables. A tap returns the picked id plus the
 * type, the back button returns a cancel, and an ad view is attached in both cases.
 */
package com.taldetor.android.photo.effects;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldetor.android.R;
import com.taldetor.android.SinContext;
import com.taldetor.android.ads.TaldetorAdManager;
import com.taldetor.android.ads.TaldetorAdView;
import com.taldetor.android.photo.AdUtil;
import com.taldetor.android.photo.tools.Tools;
import com.taldetor.android.photo.tools.ToolsListAdapter;

import org.json.JSONObject;

public class SelectEffectActivity extends Activity {
	/**
	 * Values of the "type" extra, which is echoed in the result so the caller can tell an effect
	 * pick from a tool pick.
	 */
	public static final int TYPE_TOOLS = 1;
	public static final int TYPE_EFFECTS = 2;

	private int type = TYPE_EFFECTS;

	private String imagePath = null;

	private int imageDegree = 0;

	/**
	 * Effect ids parallel to titles; the tapped grid position indexes this array, so position 0
	 * returns items[0].
	 */
	private int[] items = null;

	private String[] titles = null;
	
	private EffectsListAdapter effectsAdapter = null;
	
	private TaldetorAdView taldetorAdView = null;
	private RelativeLayout adLayout;
	
	public final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Intent intent = this.getIntent();
		Bundle extras = intent.getExtras();
		// Read outside the try block; the other extras are read inside it, so an exception there
		// keeps any field not yet read at its default while the screen is still built.
		type = extras.getInt("type");
		
		try{
			imagePath = extras.getString("path");
			imageDegree = extras.getInt("degree");
			
			items = extras.getIntArray("effectItems");
			titles = extras.getStringArray("effectTitles");
		}catch(Exception e){
			e.printStackTrace();
		}

		if (type == TYPE_EFFECTS) {

			setContentView(R.layout.select_effects);

			TextView title = (TextView) findViewById(R.id.title_text);
			title.setText(this.getString(R.string.title_select_effect));
			
			final GridView effectsList = (GridView) findViewById(R.id.effectsList);

			effectsAdapter = new EffectsListAdapter(this, imagePath, imageDegree, titles, items);

			effectsList.setAdapter(effectsAdapter);
			effectsList.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView parent, View view, int position, long id) {
					int selectedEffect = items[position];

					Intent intent = new Intent();
					intent.putExtra("selectedEffect", selectedEffect);
					intent.putExtra("type", type);
					setResult(RESULT_OK, intent);
					finish();
					
					// Requests a collection once the screen is finishing, since the effects grid
					// was built from image previews (see clearBitmaps in onDestroy).
					Runtime.getRuntime().gc();
				}
			});
		}

		if (type == TYPE_TOOLS) {

			setContentView(R.layout.select_tools);

			TextView title = (TextView) findViewById(R.id.title_text);
			title.setText(this.getString(R.string.title_select_tools));

			final ListView toolsList = (ListView) findViewById(R.id.toolsList);

			ToolsListAdapter toolsAdapter = new ToolsListAdapter(this, Tools.titles, Tools.items, Tools.icons);

			toolsList.setAdapter(toolsAdapter);
			toolsList.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
					// Tools.items is indexed by list position, in the same order as Tools.titles
					// and Tools.icons given to the adapter.
					int selectedTool = Tools.items[position];

					Intent intent = new Intent();
					intent.putExtra("selectedTool", selectedTool);
					intent.putExtra("type", type);

					setResult(RESULT_OK, intent);
					finish();
				}
			});
		}

		// Looked up after either layout is set, so both layouts carry this id; it reports
		// RESULT_CANCELED without data.
		Button backButton = (Button) findViewById(R.id.effectsBackId);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		// Adds a new ad view to the panel and calls the manager's onCreate hook. It applies the
		// stored JSON configuration only when one is loaded, passing this handler along.
		adLayout = (RelativeLayout) findViewById(R.id.ad_panel);
		taldetorAdView =  new TaldetorAdView(this);
		adLayout.addView(taldetorAdView);
		TaldetorAdManager.onCreate(this);
		JSONObject jsonConf = SinContext.getContext().getJsonConfig();
		if(jsonConf != null){
			AdUtil.onSinConfigurationChange(this, jsonConf, taldetorAdView, handler);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Only the effects screen creates effectsAdapter; for tools it stays null, so the type
		// check keeps this call from running on null.
		if (type == TYPE_EFFECTS) {
			effectsAdapter.clearBitmaps();

		}
	}
}
