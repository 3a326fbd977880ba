package com.taldetor.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Stand-in for Facebook's photo browser (log-in, albums, photos): the user gives the URL of a
 * photo, which is returned as "path" with RESULT_OK. Back returns RESULT_CANCELED.
 */
public class FacebookMainScreenActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final EditText url = new EditText(this);
		url.setHint("http://");
		url.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		Button ok = new Button(this);
		ok.setText(R.string.button_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("path", url.getText().toString().trim());
				setResult(RESULT_OK, data);
				finish();
			}
		});
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(url);
		layout.addView(ok);
		setContentView(layout);
	}
}
