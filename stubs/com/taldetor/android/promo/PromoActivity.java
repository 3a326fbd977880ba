package com.taldetor.android.promo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/** Stand-in for the promo server's exit screen: a Quit button that returns RESULT_OK. */
public class PromoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Button quit = new Button(this);
		quit.setText("Quit");
		quit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});
		setContentView(quit);
	}
}
