/*
 * Shows one photo as a collage tile and lets the user change its border, crop it freely or to a
 * shape, and apply colour or pixel effects before returning a saved file path. onCreate reads the
 * incoming path and degree and builds the view through init. Buttons reach onClick, which either
 * edits the view directly or starts a sub-activity under a request code. onActivityResult routes
 * each result back, either rebuilding the view on a new file or applying an effect. currentEffect
 * and currentEffectMaxProgress are shared by selectEffectCallback, effectSelected, the effect seek
 * bar and the done and cancel buttons.
 */
package com.taldetor.android.photo.collage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.MaskFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.ViewFlipper;

import com.taldetor.android.R;
import com.taldetor.android.SinContext;
import com.taldetor.android.ads.TaldetorAdManager;
import com.taldetor.android.ads.TaldetorAdView;
import com.taldetor.android.photo.AdUtil;
import com.taldetor.android.photo.crop.CropImage;
import com.taldetor.android.photo.crop.CropImageVer3;
import com.taldetor.android.photo.dialog.ColorPickerDialog;
import com.taldetor.android.photo.dialog.ColorPickerDialog.OnColorChangedListener;
import com.taldetor.android.photo.effects.Effects;
import com.taldetor.android.photo.effects.SelectEffectActivity;
import com.taldetor.android.photo.view.ColorView;
import com.taldetor.android.util.PhotoUtils;
import com.taldetor.android.util.ReflectionUtils;

import org.json.JSONObject;

public class CollagePreviewActivity extends Activity implements OnClickListener{
	
	/**
	 * Request codes let onActivityResult tell the sub-activities apart; POP_ART_2 uses the same
	 * cropper as a plain crop but its result feeds popArt2 instead of rebuilding the view.
	 */
	private final static int REQUEST_GET_CROPPED_IMAGE = 22;
	private final static int REQUEST_GET_SHAPE_CROPPED_IMAGE = 33;
	private final static int REQUEST_GET_COLLAGE_CROP_TYPE = 44;
	private final static int REQUEST_GET_CROPPED_IMAGE_POP_ART_2 = 55;
	private final static int REQUEST_SELECT_EFFECT = 66;
	
	/**
	 * Child indexes of bottomMenuFlipper: the border panel at 0 and the effect slider panel at 1.
	 */
	private final static int VIEW_BOTTOM_BORDER_EDIT = 0;
	private final static int VIEW_BOTTOM_EFFECTS_EDIT = 1;
	
	/**
	 * Seek bar maxima per effect; effectSelected starts each one at half, e.g. 255/2 = 127 and
	 * 100/2 = 50 in integer division.
	 */
	private final static int BLACK_AND_WHITE_MAX_PROGRESS = 255;
	private final static int HUE_MAX_PROGRESS = 255;
	private final static int INVERT_MAX_PROGRESS = 255;
	private final static int SATURATION_MAX_PROGRESS = 100;
	private final static int BRIGHTNESS_MAX_PROGRESS = 255;
	private final static int CONTRAST_MAX_PROGRESS = 100;
	
	public static CollageCropShape cropShape = null;
	private CollageView collageView = null;
	private CollageImage collageImage = null;
	private SeekBar effectSeekBar = null;
	private SeekBar borderSizeSeekBar = null;
	private ViewFlipper bottomMenuFlipper = null;
	/**
	 * Keeps the last value set, so effects whose case in selectEffectCallback sets no maximum
	 * reuse the previous effect's range, or 100 if none was set yet.
	 */
	private int currentEffectMaxProgress = 100;
	/**
	 * Effect id in progress, read by the seek bar listener and passed to cancelEffect and
	 * doneEffect.
	 */
	private int currentEffect = 0;
	/**
	 * Rotation of the original path. The working path is a crop already turned, so it is loaded
	 * with degree 0, while every crop of the original still needs this one.
	 */
	private int origDegree = 0;
	public ProgressDialog progressDialog = null;
	
	private RelativeLayout adLayout;
	private TaldetorAdView taldetorAdView;
	/**
	 * Handed to AdUtil along with the ad view when an ad configuration is present.
	 */
	public final Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, so these two calls come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );
		
		setContentView(R.layout.select_collage);
		
		Intent i = getIntent();
		
		Bundle extras = i.getExtras();
		
		// The caller must send a "path" extra; a missing "degree" reads as 0 from the Bundle.
		String imagePath = extras.getString("path");
		int imageDegree = extras.getInt("degree");
		
		collageImage = new CollageImage();
		// The original path is stored once here, and later crops read it back, so every crop
		// starts from the untouched source file.
		collageImage.setOrigPath(imagePath);
		origDegree = imageDegree;
		
		// init must run before updateColorButton and before any listener fires, because both read
		// collageView.
		init(imagePath, imageDegree);
		
		bottomMenuFlipper = (ViewFlipper)findViewById(R.id.collage_preview_settings_panelFlipper);
    	bottomMenuFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_up_in));
    	bottomMenuFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_up_out));
		
		Button backButton = (Button)findViewById(R.id.collageBackId);
		backButton.setOnClickListener(this);
		
		Button saveButton = (Button)findViewById(R.id.collageDoneId);
		saveButton.setOnClickListener(this);
		
		LinearLayout borderColorButton = (LinearLayout)findViewById(R.id.collage_preview_borderColorId);
	    borderColorButton.setOnClickListener(this);
	    
	    borderSizeSeekBar = (SeekBar)findViewById(R.id.collage_preview_borderSeekId);
	    borderSizeSeekBar.setOnSeekBarChangeListener(borderSizeSeekBarChangeListener);
	    
	    Button cropButton = (Button)findViewById(R.id.collage_preview_cropId);
		cropButton.setOnClickListener(this);
		
		Button shapeCropButton = (Button)findViewById(R.id.collage_preview_shapeCropId);
		shapeCropButton.setOnClickListener(this);
		
		Button effectButton = (Button)findViewById(R.id.collage_preview_effectId);
		effectButton.setOnClickListener(this);
		
		effectSeekBar = (SeekBar)findViewById(R.id.collage_preview_effectSeekId);
		// fromUser is ignored, so the setProgress calls in effectSelected also land here whenever
		// they change the value. Ids with no case only trigger a redraw.
		effectSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
				switch (currentEffect) {
					case Effects.BLACK_AND_WHITE:
						collageView.blackAndWhite(progress);
						break;
					case Effects.HUE:
						collageView.hue(progress);
						break;
					case Effects.INVERT:
						collageView.invert(progress, true);
			    		break;
			    	case Effects.COLORIZE:
						collageView.invert(progress, false);
				    	break;
			    	case Effects.SATURATION:
			    		collageView.saturation(progress);
			    		break;
			    	case Effects.BRIGHTNESS:
			    		collageView.brightness(progress);
				    	break;
			    	case Effects.CONTRAST:
			    		collageView.contrast(progress);
				    	break;
				}
				collageView.invalidate();			
			}
		});
		
		Button closeEffectButton = (Button)findViewById(R.id.collage_preview_effectCloseId);
		closeEffectButton.setOnClickListener(this);
		
		Button doneEffectButton = (Button)findViewById(R.id.collage_preview_effectDoneId);
		doneEffectButton.setOnClickListener(this);
		
		// Fills the colour swatch from the border paint of the view built by init.
		updateColorButton();
		
		adLayout = (RelativeLayout) findViewById(R.id.ad_panel);
		taldetorAdView = new TaldetorAdView(this);
		adLayout.addView(taldetorAdView);
		TaldetorAdManager.onCreate(this);
		JSONObject jsonConf = SinContext.getContext().getJsonConfig();	
		// Ads are configured only when a JSON config is already loaded; a null config leaves the
		// ad view as TaldetorAdManager set it up.
		if (jsonConf != null)
			AdUtil.onSinConfigurationChange(this, jsonConf, taldetorAdView, handler);
	}
	
	/**
	 * Points collageImage at the given file and builds a new CollageView on it. The size 300x215
	 * is passed along with the screen size. Each call replaces the view object, so flags set on
	 * the old view, such as isShapeCrop, must be set again after the call.
	 */
	private void init(String imagePath, int degree) {
		collageImage.setPath(imagePath);
		collageImage.setDegree(degree);
		
		collageView = new CollageView(
				this, 
				collageImage, 
				300, 
				215, 
				getResources().getDisplayMetrics().widthPixels, 
				getResources().getDisplayMetrics().heightPixels 
			);
		
		RelativeLayout collageLayout = (RelativeLayout)findViewById(R.id.collage_preview_panel);
		// Clearing the panel keeps exactly one collage view in it after repeated crops.
		collageLayout.removeAllViews();
		collageLayout.addView(collageView);
	}
	
	/**
	 * Rebuilds the swatch from the view's current border colour. It is called at start and after
	 * each colour change.
	 */
	private void updateColorButton() {
		LinearLayout borderColorButton = (LinearLayout)findViewById(R.id.collage_preview_borderColorId);
	    borderColorButton.removeAllViews();
	    ColorView colorView = new ColorView(this, collageView.borderPaint.getColor(), new MaskFilter());
	    borderColorButton.addView(colorView);
	}
	
	/**
	 * Passes the picked colour to the view first, so the swatch rebuilt next shows the new colour.
	 */
	OnColorChangedListener colorChangedListener = new OnColorChangedListener() {
		public void colorChanged(int color) {
			collageView.borderColorChanged(color);
			updateColorButton();
		}
    };
    
    private void openColorPicker(OnColorChangedListener colorCallback) {
		ColorPickerDialog colorDialog = null;
		// The picker opens on the current border colour.
		colorDialog = new ColorPickerDialog(this, colorCallback, collageView.borderPaint.getColor());
		if (!colorDialog.isShowing()) {
			colorDialog.show();
		}
	}
    
    /**
     * The file handed to the cropper is always the original path, not the current working file,
     * with the original's rotation.
     */
    private void openCropImage(int aspectX, int aspectY, int outX, int outY, boolean noFaceDetection, int getCroppedImageId) {
    	Intent intent = null;
		// Very old platform levels get the older cropper activity.
		if (ReflectionUtils.isApiLessThan4()) {
			intent = new Intent(this, CropImageVer3.class);
		} else {
			intent = new Intent(this, CropImage.class);
		}
		
		intent.putExtra("imagePath", collageImage.getOrigPath());
		intent.putExtra("noFaceDetection", noFaceDetection);
		intent.putExtra("outputX", outX);
		intent.putExtra("outputY", outY);
		intent.putExtra("aspectX", aspectX);
		intent.putExtra("aspectY", aspectY);
		intent.putExtra("degree", origDegree);
		intent.putExtra("scale", true);

		// 1.5 times the 300x215 tile: 300*1.5 = 450 and 215*1.5 = 322.5, kept as 322.
		int w = 450;
		int h = 322;

		intent.putExtra("width", w);
		intent.putExtra("height", h);

		startActivityForResult(intent, getCroppedImageId);
    }
    
    /**
     * Opens the shape cropper for the shape index picked in SelectCollageCropShape. It works on
     * the original path and its degree and asks for a 300x215 output, the same size init gives the
     * view.
     */
    private void openCollageShapeCropActivity(int shape) {
    	Intent intent = null;
    	intent = new Intent(this, CollageCropActivity.class);
    	
    	intent.putExtra("imagePath", collageImage.getOrigPath());
    	intent.putExtra("shape", shape);
    	
    	int w = 450;
		int h = 322;
    	
    	intent.putExtra("width", w);
		intent.putExtra("height", h);
		intent.putExtra("degree", origDegree);
    	intent.putExtra("outputWidth", 300);
    	intent.putExtra("outputHeight", 215);
    	    	
    	startActivityForResult(intent, REQUEST_GET_SHAPE_CROPPED_IMAGE);
    }
    
    /**
     * First step of a shape crop: the chosen shape comes back under REQUEST_GET_COLLAGE_CROP_TYPE
     * and onActivityResult then calls openCollageShapeCropActivity.
     */
    private void openSelectCollageCropType() {
    	Intent intent = null;
    	intent = new Intent(this, SelectCollageCropShape.class);  	
    	startActivityForResult(intent, REQUEST_GET_COLLAGE_CROP_TYPE);
    }
    
    private void openEffectsList() {
		Intent intent = null;
		intent = new Intent(this, SelectEffectActivity.class);
		intent.putExtra("type", SelectEffectActivity.TYPE_EFFECTS);
		// Unlike the croppers, the effect list gets the current working file and its degree, so
		// previews reflect any crop already made.
		intent.putExtra("path", collageImage.getPath());
		intent.putExtra("degree", collageImage.getDegree());
			
		intent.putExtra("effectItems", Effects.collage_items);
		intent.putExtra("effectTitles", Effects.collage_titles);
		
		startActivityForResult(intent, REQUEST_SELECT_EFFECT);
	}
	
	OnSeekBarChangeListener borderSizeSeekBarChangeListener = new OnSeekBarChangeListener() {
		
		public void onStopTrackingTouch(SeekBar seekBar) {}
		
		public void onStartTrackingTouch(SeekBar seekBar) {}
		
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Slider progress goes to the view as the border size without scaling.
			collageView.borderSizeChanged(progress);
		}
	};

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.collageBackId:
				// Cancels without saving, so the caller gets no path.
				setResult(Activity.RESULT_CANCELED);
				finish();
				break;
			case R.id.collageDoneId:
				String selectedImagePath = null;
				
				// Without an SD card nothing is saved, yet the result is still RESULT_OK with a
				// null "path", so the caller has to handle null.
				if( PhotoUtils.checkSDcardavailible(this)) {
					selectedImagePath = collageView.save();	
				}
				
				Intent intent = new Intent();
				intent.putExtra("path", selectedImagePath);
				setResult(Activity.RESULT_OK, intent);
				finish();
				break;
			case R.id.collage_preview_borderColorId:
				openColorPicker(colorChangedListener);
				break;
			case R.id.collage_preview_effectCloseId:
				// Both effect buttons pass currentEffect to the view and then return to the border
				// panel.
				collageView.cancelEffect(currentEffect);
				bottomMenuFlipper.setDisplayedChild(VIEW_BOTTOM_BORDER_EDIT);
				break;
			case R.id.collage_preview_effectDoneId:
				collageView.doneEffect(currentEffect);
				bottomMenuFlipper.setDisplayedChild(VIEW_BOTTOM_BORDER_EDIT);
				break;
			case R.id.collage_preview_cropId:
				// A free crop: zeros for aspect and output size, with face detection left on.
				openCropImage(0, 0, 0, 0, false, REQUEST_GET_CROPPED_IMAGE);
				break;
			case R.id.collage_preview_shapeCropId:
				openSelectCollageCropType();
				break;
			case R.id.collage_preview_effectId:
				openEffectsList();
				break;
		}
	}
	
	/**
	 * Maps an effect id from SelectEffectActivity onto seek bar range, effect type and start mode.
	 * Colour effects are of type 1, as in the editor, unless their case sets 2. Ids missing from
	 * the switch only set effectMode and type 1.
	 */
	private void selectEffectCallback(int effectId) {
		currentEffect = effectId;
		// Defaults for every id; cases below override effectType where needed.
		collageView.effectMode = CollageView.EFFECT_AUTOMATIC_MODE; 
		collageView.effectType = CollageView.EFFECT_MATRIX_TYPE;
		switch(currentEffect) {
			case Effects.BLACK_AND_WHITE:
				currentEffectMaxProgress = BLACK_AND_WHITE_MAX_PROGRESS;
				effectSelected(CollageView.EFFECT_AUTOMATIC_MODE); 
				break;
			case Effects.HUE:
				currentEffectMaxProgress = HUE_MAX_PROGRESS;
				effectSelected(CollageView.EFFECT_AUTOMATIC_MODE); 
				break;
			case Effects.INVERT:
				currentEffectMaxProgress = INVERT_MAX_PROGRESS;
				effectSelected(CollageView.EFFECT_AUTOMATIC_MODE);
				break;
			case Effects.COLORIZE:
				currentEffectMaxProgress = INVERT_MAX_PROGRESS;
				collageView.effectType = CollageView.EFFECT_MATRIX_TYPE;
				effectSelected(CollageView.EFFECT_AUTOMATIC_MODE); 
				break;
			case Effects.SATURATION:
				currentEffectMaxProgress = SATURATION_MAX_PROGRESS;
				effectSelected(CollageView.EFFECT_AUTOMATIC_MODE); 
				break;
			case Effects.BRIGHTNESS:
				currentEffectMaxProgress = BRIGHTNESS_MAX_PROGRESS;
				effectSelected(CollageView.EFFECT_AUTOMATIC_MODE); 
				break;
			case Effects.CONTRAST:
				currentEffectMaxProgress = CONTRAST_MAX_PROGRESS;
				effectSelected(CollageView.EFFECT_AUTOMATIC_MODE); 
				break;
			case Effects.SEPIA:
				// Sepia has no strength, so the slider is hidden and effectSelected applies it
				// once.
				effectSeekBar.setVisibility(View.INVISIBLE);
				collageView.effectType = CollageView.EFFECT_MATRIX_TYPE;
				effectSelected(CollageView.EFFECT_AUTOMATIC_MODE); 
				break;
			case Effects.POP_ART:
				effectSeekBar.setVisibility(View.INVISIBLE);
				// Applied straight on the view without effectSelected, so the slider's max and
				// progress are left as they were.
				collageView.popArt();
				break;
			case Effects.POP_ART_2:
				effectSeekBar.setVisibility(View.INVISIBLE);
				// crop a strip a quarter of the collage wide, the result comes back in onActivityResult
				int w = collageView.origWidth/4;
				int h = collageView.origHeight;
				
				// the aspect goes as w:h, since w / h in whole numbers is 0 for a strip narrower than high
				
				openCropImage(w, h, w, h, true, REQUEST_GET_CROPPED_IMAGE_POP_ART_2);
				break;
			case Effects.SHEAR:
			case Effects.RELIEF_MAP:
			case Effects.CARICATURE:
			case Effects.FISH_EYE:
			case Effects.SWIRLED:
			case Effects.CYLINDER_MIRROR:
			case Effects.BATHROOM_1:
			case Effects.BATHROOM_2:
			case Effects.CONVOLUTION_ENHANCED_EDGES:
				// These pixel effects leave the slider visible here, but effectSelected hides it
				// anyway for the pixel type.
				collageView.effectType = CollageView.EFFECT_PIXEL_TYPE;
				effectSelected(CollageView.EFFECT_AUTOMATIC_MODE); 
				break;
			case Effects.OIL:
			case Effects.SOLARIZATION:
			case Effects.BLUR:
			case Effects.PIXELIZE:
			case Effects.CONVOLUTION_EMBOSS:
			case Effects.CONVOLUTION_SHARPEN:
			case Effects.GRAYSCALE:
			case Effects.NEGATIVE:
			case Effects.POP_COLOR:
				effectSeekBar.setVisibility(View.INVISIBLE);
				collageView.effectType = CollageView.EFFECT_PIXEL_TYPE;
				effectSelected(CollageView.EFFECT_AUTOMATIC_MODE); 
				break;
			case Effects.PROTANOMALY:
			case Effects.TRITANOPIA:
			case Effects.DEUTERANOPIA:
				effectSeekBar.setVisibility(View.INVISIBLE);
				collageView.effectType = CollageView.EFFECT_MATRIX_TYPE;
				effectSelected(CollageView.EFFECT_AUTOMATIC_MODE);
				break;
			case Effects.POP_ART_3:
				effectSeekBar.setVisibility(View.INVISIBLE);
				collageView.popArt3();
				break;
		}
	}
	
	/**
	 * Handles only the automatic mode. Pixel effects go to setEffects behind a progress dialog.
	 * Matrix effects with a slider start at half of their maximum, and fixed ones such as sepia
	 * are applied once. The slider is then set to match.
	 */
	private void effectSelected(int mode) {
		collageView.effectMode = mode;
		switch(mode) {
			case CollageView.EFFECT_AUTOMATIC_MODE:
				if(collageView.effectType == CollageView.EFFECT_PIXEL_TYPE) {
					// effects of type 2 are applied by the view while a progress dialog is shown
					progressDialog = ProgressDialog.show(this, "", "Working...", true, true);
					effectSeekBar.setVisibility(View.INVISIBLE);
					collageView.setEffects(currentEffect);
				} else {
					switch (currentEffect) {
			    		case Effects.BLACK_AND_WHITE:
			        		// 255/2 = 127, the same value the slider is set to at the end of this
			        		// method.
			        		collageView.blackAndWhite((BLACK_AND_WHITE_MAX_PROGRESS/2));
			        		break;
			        	case Effects.HUE:
			        		collageView.hue((HUE_MAX_PROGRESS/2));
			    			break;
			    		case Effects.INVERT:
			        		collageView.invert((INVERT_MAX_PROGRESS/2), true);
			    	    	break;
			        	case Effects.COLORIZE:
			        		collageView.invert((INVERT_MAX_PROGRESS/2), false);
			            	break;
			        	case Effects.SATURATION:
			        		collageView.saturation((SATURATION_MAX_PROGRESS/2));
			        		break;
			        	case Effects.BRIGHTNESS:
			        		collageView.brightness((BRIGHTNESS_MAX_PROGRESS/2));
			            	break;
			        	case Effects.CONTRAST:
			        		collageView.contrast((CONTRAST_MAX_PROGRESS/2));
			            	break;
			        	case Effects.SEPIA:
			        		collageView.sepiaTone();
			    			break;
				        case Effects.PROTANOMALY:
				        	collageView.protanomaly();
				        	break;
				        case Effects.TRITANOPIA:
				        	collageView.tritanopia();
				        	break;
				        case Effects.DEUTERANOPIA:
				        	collageView.deuteranopia();
				        	break;
			    	}
				}
				break;
		}
		
		// The maximum is set before the progress because the progress is clamped to the current
		// maximum; setting 127 while the max was still 100 would clamp it to 100.
		effectSeekBar.setMax(currentEffectMaxProgress);
		effectSeekBar.setProgress(currentEffectMaxProgress/2);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Cancelled sub-activities change nothing.
		if(resultCode == RESULT_OK) {
			String tempPath = null;
			switch(requestCode) {
			case REQUEST_GET_CROPPED_IMAGE:
				tempPath = data.getExtras().getString("path");
				// The crop result becomes the working file at degree 0, while the original path
				// stays stored for the next crop.
				init(tempPath, 0);
				break;
			case REQUEST_GET_SHAPE_CROPPED_IMAGE:
				tempPath = data.getExtras().getString("path");
				init(tempPath, 0);
				// Set after init because init replaces the view. The border is set to 1 on both
				// the view and the slider so they agree.
				collageView.isShapeCrop  = true;
				collageView.borderSizeChanged(1);
				borderSizeSeekBar.setProgress(1);
				break;
			case REQUEST_GET_COLLAGE_CROP_TYPE:
				int shape = data.getExtras().getInt("shape");
				// The shape choice leads straight on to the shape cropper.
				openCollageShapeCropActivity(shape);
				break;
			case REQUEST_GET_CROPPED_IMAGE_POP_ART_2:
				tempPath = data.getExtras().getString("path");
				// The cropped strip goes to popArt2; the working file and view stay the same.
				collageView.popArt2(tempPath);
				break;
			case REQUEST_SELECT_EFFECT:
				Bundle resultData = data.getExtras();
				// The slider is made visible first, and selectEffectCallback hides it again for
				// effects without a strength.
				effectSeekBar.setVisibility(View.VISIBLE);
				bottomMenuFlipper.setDisplayedChild(VIEW_BOTTOM_EFFECTS_EDIT);
				int selectedEffect = resultData.getInt("selectedEffect");
				selectEffectCallback(selectedEffect);
				break;
			}
		}
	}
}
