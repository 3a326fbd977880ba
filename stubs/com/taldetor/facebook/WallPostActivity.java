package com.taldetor.facebook;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.taldetor.android.util.PhotoUtils;

/**
 * Stand-in for posting a photo to the Facebook wall: shows the photo in "path" and returns
 * RESULT_OK on OK; Back returns RESULT_CANCELED.
 */
public class WallPostActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int size = getResources().getDisplayMetrics().widthPixels;
		ImageView photo = new ImageView(this);
		photo.setImageBitmap(PhotoUtils.getScaledBitmapFromRealPath(getIntent().getStringExtra("path"), size, size, 0));
		Button ok = new Button(this);
		ok.setText(R.string.button_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(ok);
		layout.addView(photo);
		setContentView(layout);
	}
}
