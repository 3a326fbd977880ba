/*
 * Lets the user type text and pick a style from TextArtStyle.all, shows a live enlarged preview of
 * the text in that style, and hands both back to the caller as the "text" and "styleIndex" result
 * extras. The edit box and the style grid both redraw the preview through initPreviewText, and
 * selectedTextStyleIndex is the state they share. Text can also be added from the phrase, location
 * and date/time list activities, started from a menu dialog or, when the intent says it came from
 * a dialog, straight from onCreate; their results come back through onActivityResult. The ad view
 * is set up at the end of onCreate.
 */
package com.taldetor.android.photo.textart;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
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
import com.taldetor.android.photo.main.CommonPhraseListActivity;
import com.taldetor.android.photo.main.DateAndTimeListActivity;
import com.taldetor.android.photo.main.LocationListActivity;
import com.taldetor.android.util.Utils;

import org.json.JSONObject;

public class SelectTextArtActivity extends Activity{
	
	private TextArtView textArtView = null;	
	/**
	 * Index into TextArtStyle.all, set by grid taps and read by the text watcher and the Done
	 * button, so the chosen style survives later edits.
	 */
	private int selectedTextStyleIndex = 0;		
	private EditText editText = null;
	private LinearLayout textPreviewPanel = null;
	
	/**
	 * Request codes accepted by onActivityResult, which treats all three the same way.
	 */
	private final int REQUEST_GET_LOCATION_BASED_TEXT = 1;
	private final int REQUEST_GET_DATE_AND_TIME_TEXT = 2;
	private final int REQUEST_GET_COMMON_PHRASE = 3;
	
	/**
	 * Id passed to showDialog and matched in onCreateDialog.
	 */
	public static final int DIALOG_ADD_TEXT = 9;
	
	/**
	 * Filled from the "fromDialog" and "type" extras; when the flag is set, onCreate opens a list
	 * activity at once.
	 */
	private boolean fromDrawTextDialog = false;
	private String fromDrawTextDialogType = "";
	
	private RelativeLayout adLayout;
	private TaldetorAdView taldetorAdView = null;
	
	/**
	 * Handed to AdUtil together with the ad view.
	 */
	public final Handler handler = new Handler();
	
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE );
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.select_text);        
          
        // A failure reading the extras is only logged, and the defaults then leave the direct
        // launch below switched off.
        try{
	        Bundle bundle = getIntent().getExtras();
	        if(getIntent().hasExtra("fromDialog")){
	        	fromDrawTextDialog = bundle.getBoolean("fromDialog", false);
	        	fromDrawTextDialogType = bundle.getString("type");
	        }
        }catch(Exception e){
        	e.printStackTrace();
        }
             
        textPreviewPanel = (LinearLayout)findViewById(R.id.text_preview_panel);                
        // Style 0 with placeholder text, so the panel shows something before any input.
        initPreviewText("Preview Text", 0);
        
        editText = (EditText) findViewById(R.id.text_edit_id); 
        editText.addTextChangedListener(new TextWatcher() {        	
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
								
			}
			// Uses the last style chosen in the grid; unlike a grid tap, an empty box gives an
			// empty preview rather than the placeholder.
			public void afterTextChanged(Editable s) {							
				String text = editText.getText().toString();							
				initPreviewText(text, selectedTextStyleIndex);
			}        	
        });
        
        GridView grid = (GridView) findViewById(R.id.textGrid);
        grid.setAdapter(new TextArtAdapter());   
        
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView parent, View v, int position, long id) {					
				String text = editText.getText().toString();
				// Empty text falls back to the placeholder so the tapped style stays visible; the
				// position is used directly as the style index, matching getItemId in the adapter.
				if(text.equals("") == true)
					text = "Preview Text";
				initPreviewText(text, position);	
				selectedTextStyleIndex = position;
			}
        });
        
        Button doneButton = (Button) findViewById(R.id.textDoneId);
        doneButton.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {
				String s = editText.getText().toString();
				// The equals check is needed because "".split(" ") yields one empty element; text
				// of spaces only, such as "   ", splits into nothing since trailing empty strings
				// are dropped, and the length test catches it.
				if(s.equals("") == true  || s.split(" ").length == 0){
	            	Utils.showToastLong(SelectTextArtActivity.this, "Please enter text");
	            	return;
				}
				
				Intent in = new Intent();
	            in.putExtra("text", s);
	            in.putExtra("styleIndex", selectedTextStyleIndex);
	            setResult(RESULT_OK, in);
	            finish();
			}
		});
        
        Button addStandartTextButton = (Button) findViewById(R.id.add_standart_text_button);
        addStandartTextButton.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {
				showDialog(DIALOG_ADD_TEXT);
			}
		});
        
        Button backButton = (Button) findViewById(R.id.textBackId);
        backButton.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {
				// The caller gets no text.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	
        // The type picks which list to open; any other value opens none, and the returned text is
        // appended to the box just as for a menu pick.
        if(fromDrawTextDialog == true){
			if(fromDrawTextDialogType.equals("location_text")){
				Intent in = new Intent(this, LocationListActivity.class);
				startActivityForResult(in, REQUEST_GET_LOCATION_BASED_TEXT);
			}
			if(fromDrawTextDialogType.equals("time_text")){
				Intent in = new Intent(this, DateAndTimeListActivity.class);
				startActivityForResult(in, REQUEST_GET_DATE_AND_TIME_TEXT);
			}
		}
        
        // The ad view is attached before the manager starts; with no JSON config yet, AdUtil is
        // not called and the view stays as created.
        adLayout = (RelativeLayout)findViewById(R.id.ad_panel);
        taldetorAdView = new TaldetorAdView(this);
        adLayout.addView(taldetorAdView);
        TaldetorAdManager.onCreate(this);
        JSONObject jsonConf = SinContext.getContext().getJsonConfig();
		if (jsonConf != null){
			AdUtil.onSinConfigurationChange(this, jsonConf, taldetorAdView, handler);
		}
    }
    
    /**
     * Replaces the single preview child each time, so the panel never holds more than one view;
     * styleIndex must lie within TextArtStyle.all, and the 1.3 factors draw the preview larger
     * than the grid samples.
     */
    private void initPreviewText(String text, int styleIndex){
    	textPreviewPanel.removeAllViews();
    	textArtView = null;
    	textArtView = new TextArtView(this, TextArtStyle.all.get(styleIndex), text, 1.3f, 1.3f);    				
		textPreviewPanel.addView(textArtView);
    }
    
     
    /**
     * Called by showDialog, which keeps the built dialog and shows it again on later calls. Items
     * 0, 1 and 2 of R.array.dialog_add_text start the phrase, location and date/time lists; any
     * other item only closes the menu.
     */
    protected Dialog onCreateDialog(int id) { 
    	Dialog dialog;
        switch(id) { 
        case DIALOG_ADD_TEXT: 
            dialog = new AlertDialog.Builder(SelectTextArtActivity.this) 
            	.setItems(R.array.dialog_add_text, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichItem) {
	                	switch(whichItem){
	                	case 0:
	                		Intent in = new Intent(SelectTextArtActivity.this, CommonPhraseListActivity.class);
	                		startActivityForResult(in, REQUEST_GET_COMMON_PHRASE);
	                		break;
	                		
	                	case 1:
	                		Intent in1 = new Intent(SelectTextArtActivity.this, LocationListActivity.class);
	                		startActivityForResult(in1, REQUEST_GET_LOCATION_BASED_TEXT);
	                		break;
	                		
	                	case 2:
	                		Intent in2 = new Intent(SelectTextArtActivity.this, DateAndTimeListActivity.class);
	                		startActivityForResult(in2, REQUEST_GET_DATE_AND_TIME_TEXT);
	                		break;
	                	}
	                	
	                	dialog.cancel();
	                }
	            })
            	.create(); 
            break; 
        default:      
        	dialog = super.onCreateDialog(id); 
        } 

        return dialog; 
    } 
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK){
			// Picked text is appended, not substituted, and the append fires the text watcher,
			// which refreshes the preview; a canceled result changes nothing.
			if(requestCode == REQUEST_GET_LOCATION_BASED_TEXT || requestCode == REQUEST_GET_COMMON_PHRASE || requestCode == REQUEST_GET_DATE_AND_TIME_TEXT){
	        	String text = data.getExtras().getString("text");
	        	editText.append(text);
	        }
		}		
	}
    
    /**
     * Each cell is a fresh 80 by 40 pixel layout holding the style's sample "ABC" at normal scale;
     * convertView is not reused.
     */
    public class TextArtAdapter extends BaseAdapter{
    	public View getView(final int index, final View convertView, final ViewGroup parent) {
    		TextArtView textView = new TextArtView(SelectTextArtActivity.this, TextArtStyle.all.get(index), "ABC" );
            LinearLayout linearLayout = new LinearLayout(SelectTextArtActivity.this);                        
            linearLayout.setLayoutParams(new AbsListView.LayoutParams(80, 40) );
            linearLayout.addView(textView);                                                                                 
            return linearLayout; 
    	}
    	
    	public final int getCount() {
            return TextArtStyle.all.size();
        }

        public final Object getItem(final int position) {
            return TextArtStyle.all.get(position);
        }

        public final long getItemId(final int position) {
            return position;
        }
    }   
}
