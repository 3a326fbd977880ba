/*
 * Lets the user pick a callout style and text for a given callout type, previews the result live,
 * and hands the text, type and style index back to the caller. onCreate reads the type array from
 * the launching intent; initView then builds the preview, starts the background style build and
 * wires the buttons. initCalloutList fills calloutList off the UI thread and then calls
 * onComplete, which puts CalloutAdapter on the grid; the adapter reads calloutList, so the grid
 * must not be bound before that. Changing the type through SelectCalloutTypeActivity reruns
 * initView, and the phrase, location and date pickers append their text to the editor through
 * onActivityResult.
 */
package com.taldetor.android.photo.callout;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.taldetor.android.R;
import com.taldetor.android.SinContext;
import com.taldetor.android.ads.TaldetorAdManager;
import com.taldetor.android.ads.TaldetorAdView;
import com.taldetor.android.photo.AdUtil;
import com.taldetor.android.photo.Loading;
import com.taldetor.android.photo.main.CommonPhraseListActivity;
import com.taldetor.android.photo.main.DateAndTimeListActivity;
import com.taldetor.android.photo.main.LocationListActivity;

import java.util.HashMap;

import org.json.JSONObject;

public class SelectCalloutActivity extends Activity implements Loading{
	
	/**
	 * Replaced rather than updated on every preview redraw; only the view currently inside
	 * calloutPreviewPanel is live.
	 */
	private CalloutItemView calloutView = null;
	/**
	 * Index into CalloutStyle.all; it changes only on a grid tap and is returned as styleIndex by
	 * the Done button.
	 */
	private int selectedCalloutStyleIndex =0;
	private EditText editText = null;
	private LinearLayout calloutPreviewPanel = null;
	private HashMap<Integer, Callout> calloutList = null;
	/**
	 * Text last used for a preview, so a rebuild after a type change keeps showing it.
	 */
	private String currentText = "Preview Text";
	private static final int REQUEST_GET_CALLOUT_TYPE = 5;
	/**
	 * The background build compares its own argument to this field by reference, which tells it
	 * whether the type has changed in the meantime.
	 */
	private int[] calloutType = null;
	public static final int DIALOG_ADD_TEXT = 9;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Intent intent = getIntent();
		// The caller must pass the type as an int array extra named callout.
		calloutType = intent.getExtras().getIntArray("callout");
		
		this.setContentView(R.layout.select_callout);
	
		initView();		
		
		adLayout = (RelativeLayout) findViewById(R.id.ad_panel);
		taldetorAdView = new TaldetorAdView(this);
		adLayout.addView(taldetorAdView);


		TaldetorAdManager.onCreate(this);
		
		// Ad settings are applied here only when a JSON configuration is already available.
		final JSONObject jsonConf = SinContext.getContext().getJsonConfig();
		if(jsonConf != null) {
			AdUtil.onSinConfigurationChange(this, jsonConf, taldetorAdView, handler);
		}
    }
    
    // Builds one callout per style on a background thread, then fills the grid on the UI thread.
    public void initCalloutList(final int[] calloutType){
    	// The dialog is indeterminate and cancelable; onComplete dismisses it once the grid is
    	// ready.
    	progressDialog = ProgressDialog.show(this, "", "Working...", true, true);
    	
    	Thread th = new Thread(){
    		public void run(){
    			// Keys are indices into CalloutStyle.all, so a grid position doubles as a style
    			// index. The grid adapter is only set in onComplete, after every key is filled.
    			// The build fills a map of its own, which becomes calloutList on the UI thread.
    			final HashMap<Integer, Callout> list = new HashMap<Integer, Callout>();

				for(int i=0; i<CalloutStyle.all.size(); i++){
					// Every thumbnail gets the same sample text ABC and the same fixed parameters,
					// whatever the user has typed.
					Callout callout = new Callout(SelectCalloutActivity.this, calloutType, CalloutStyle.all.get(i), "ABC", 70, 17, 5, 5, false);
	    			list.put(i, callout);
				}
    			runOnUiThread(new Runnable(){
					@Override
					public void run() {
						// A build for a type that has since been replaced is dropped.
						if(calloutType != SelectCalloutActivity.this.calloutType) return;
						calloutList = list;
						SelectCalloutActivity.this.onComplete();
					}});
    		}
    	};

    	th.start();
    }
    
    /**
     * Redraws the preview from scratch by removing the old view and building a fresh
     * CalloutItemView for the given text, style and type, so nothing from the previous preview
     * carries over.
     */
    private void initPreviewText(String text, int styleIndex, int[] calloutType){
    	calloutPreviewPanel.removeAllViews();
    	calloutView = null;
    	calloutView = new CalloutItemView(this);
    	calloutView.initParams(CalloutStyle.all.get(styleIndex), calloutType, text, 200, 50, 10, 10, false);
    	calloutPreviewPanel.addView(calloutView);
    }
    
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		
		// List positions 0, 1 and 2 open the common phrase, location and date-and-time pickers;
		// their result text is appended to the editor in onActivityResult.
		case DIALOG_ADD_TEXT:
			dialog = new AlertDialog.Builder(this)
			 .setItems(R.array.dialog_add_text,
					 new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						Intent intent1 = new Intent(SelectCalloutActivity.this, CommonPhraseListActivity.class);
						startActivityForResult(intent1, REQUEST_GET_COMMON_PHRASE);
						break;

					case 1:
						Intent intent2 = new Intent(SelectCalloutActivity.this, LocationListActivity.class);
						startActivityForResult(intent2, REQUEST_GET_LOCATION_BASED_TEXT);
						break;

					case 2:
						Intent intent3 = new Intent(SelectCalloutActivity.this, DateAndTimeListActivity.class);
						startActivityForResult(intent3, REQUEST_GET_DATE_AND_TIME_TEXT);
						break;
					}
					
					// The dialog is closed for any choice, including one outside the three handled
					// positions.
					dialog.cancel();

				}
			}).create();
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;

		}
		
		return dialog;
	}
    
    private void initView(){    	
    	calloutPreviewPanel = (LinearLayout)findViewById(R.id.callout_preview_subpanel);
    	// The preview is drawn from currentText before the grid exists, so the panel is not blank
    	// while the styles build.
    	initPreviewText(currentText, selectedCalloutStyleIndex, calloutType);
				
    	// A new build starts each time initView runs; an older build that is still running is
    	// dropped by the reference check on calloutType.
    	initCalloutList(calloutType);

    	editText = (EditText)findViewById(R.id.text_edit_id);
    	editText.addTextChangedListener(new TextWatcher() {			
			public void onTextChanged(CharSequence s, int start, int before, int count) {}			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}			
			// Unlike a grid tap, an empty editor here previews an empty string rather than Preview
			// Text.
			public void afterTextChanged(Editable s) {
				String text = editText.getText().toString();
				initPreviewText(text, selectedCalloutStyleIndex, calloutType);
				currentText = text;
			}
		});

    	Button doneButton = (Button)findViewById(R.id.calloutDoneId);
    	doneButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The raw editor text is returned, so it may be empty even though the preview
				// showed Preview Text.
				String text = editText.getText().toString();
				
		    	Intent intent = new Intent();
				intent.putExtra("text", text);
				intent.putExtra("callout", calloutType);
				intent.putExtra("styleIndex", selectedCalloutStyleIndex);
				setResult(RESULT_OK, intent);
				finish();
			}
		});    	
    	
    	Button addStandartTextButton = (Button)findViewById(R.id.add_standart_text_button);
    	addStandartTextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_ADD_TEXT);
			}
		});
    	
    	Button backButton = (Button)findViewById(R.id.calloutBackId);
    	backButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});    	
    	
    	Button selectCalloutTypeButton = (Button)findViewById(R.id.select_callout_type_button);
    	selectCalloutTypeButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {            		
				Intent intent = new Intent(SelectCalloutActivity.this, SelectCalloutTypeActivity.class);
				startActivityForResult(intent, REQUEST_GET_CALLOUT_TYPE);
			}
		});    	
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	super.onActivityResult(requestCode, resultCode, data);
    	// A cancelled picker changes nothing.
    	if(resultCode == RESULT_OK){
    		if(requestCode==REQUEST_GET_CALLOUT_TYPE) {
				// Assigning a new array makes any build still in flight stale, and initView then
				// rebuilds both the preview and the style grid for the new type.
				calloutType = data.getExtras().getIntArray("callout");
				initView();
				
    		}
    		
    		if(requestCode==REQUEST_GET_LOCATION_BASED_TEXT
    				|| requestCode==REQUEST_GET_COMMON_PHRASE
    				|| requestCode==REQUEST_GET_DATE_AND_TIME_TEXT) {
    			// The text is added after the existing text, which fires the text watcher and so
    			// redraws the preview.
    			String text = data.getExtras().getString("text");
				editText.append(text);
    		}
    	}
    }
    
    private TaldetorAdView taldetorAdView;
	private RelativeLayout adLayout;
	/**
	 * Created during field initialisation on the UI thread, so it is bound to the main looper.
	 */
	public final Handler handler = new Handler();

	public ProgressDialog progressDialog = null;

	@Override
	public void onComplete() {
		// The dialog may already be gone if the user cancelled it, so it is dismissed only while
		// it is still showing.
		if(progressDialog!=null && progressDialog.isShowing())
			progressDialog.dismiss();
		
		final GridView grid = (GridView)findViewById(R.id.calloutGrid);
		// The adapter is bound only now, because CalloutAdapter.getView reads calloutList, which
		// is set just before this call.
		grid.setAdapter(new CalloutAdapter());
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				String text = editText.getText().toString();
				// Empty text falls back to the same placeholder that is used at startup.
				if(text.equals("")) text = "Preview Text";
				
				// The position maps straight to a CalloutStyle.all index; for example, tapping the
				// third cell previews style 2, and Done later returns styleIndex 2.
				initPreviewText(text, position, calloutType);
				selectedCalloutStyleIndex = position;
				currentText = text;
			}			
		});
	}

	private final int REQUEST_GET_LOCATION_BASED_TEXT = 1;
	private final int REQUEST_GET_DATE_AND_TIME_TEXT = 2;
	private final int REQUEST_GET_COMMON_PHRASE = 3;

    /**
     * Lists every style in CalloutStyle.all and shows the prebuilt callout for each position.
     */
    public class CalloutAdapter extends BaseAdapter{

        public final int getCount(){
        	return CalloutStyle.all.size();
		}

        public final Object getItem(int position){
			return CalloutStyle.all.get(position);
		}

        public final long getItemId(int position){
			return (long) position;
		}

        public View getView(int position, View convertView, ViewGroup parent)
        {
        	View layout;
        	// Recycled rows are reused, and only the callout they show is swapped.
        	if(convertView!=null) layout=convertView;
        	else{
	            final LayoutInflater inflater = LayoutInflater.from(SelectCalloutActivity.this);
	            layout = inflater.inflate(R.layout.callout_list_item, null);    
        	}
            
            CalloutItemView calloutItemView = (CalloutItemView) layout.findViewById(R.id.calloutItemViewId);
            // initCalloutList filled every key from 0 to the style count minus 1, so each position
            // finds its callout.
            calloutItemView.setCallout(calloutList.get(position));
            
            return layout;
        }
    }

}
