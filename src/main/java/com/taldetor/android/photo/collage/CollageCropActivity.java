/*
 * Shows a full-screen cropping screen for one picture. It reads the image path, shape resource,
 * decode size, rotation and output size from the launching intent's extras and places a
 * CollageCropView in the crop_image layout. Saving writes the cropped picture through the view and
 * returns its file path to the caller as the "path" extra with RESULT_OK, while discarding just
 * closes the screen.
 */
package com.taldetor.android.photo.collage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.taldetor.android.R;

public class CollageCropActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call and the fullscreen
        // flag come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.crop_image);
        
        //add crop image view to screen
        Bundle bundle = getIntent().getExtras();
        String imagePath = bundle.getString("imagePath");
        int shape = bundle.getInt("shape");
        int imageWidth = bundle.getInt("width"); 
        int imageHeight = bundle.getInt("height"); 
        int outputWidth = bundle.getInt("outputWidth");
        int outputHeight = bundle.getInt("outputHeight");
        int degree = bundle.getInt("degree");
        final CollageCropView cropView = new CollageCropView(this, imagePath, shape, imageWidth, imageHeight, degree, outputWidth, outputHeight);
        LinearLayout cropPanel = (LinearLayout) findViewById(R.id.crop_image_view);
        cropPanel.addView(cropView);
        
        //add buttons
        Button cropButton = (Button) findViewById(R.id.photo_crop_image_save);
        cropButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// save() returns only after the cropped file is written, so the path is final
				// before the result is set.
				String path = cropView.save();
				Intent returnIntent = new Intent();
                returnIntent.putExtra("path", path);
				setResult(RESULT_OK,returnIntent);
				finish();
			}
        });
        
        Button skipButton = (Button) findViewById(R.id.photo_crop_image_discard);
        skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No setResult is made here, so the caller receives RESULT_CANCELED and no path.
				finish();
			}
        });
	}
}
