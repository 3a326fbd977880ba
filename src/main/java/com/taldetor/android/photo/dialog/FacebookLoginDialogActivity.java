/*
 * A two-button prompt that shares one listener. Only OK sets a result before finishing, so Cancel,
 * or closing the activity any other way, leaves the default RESULT_CANCELED.
 */
package com.taldetor.android.photo.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.taldetor.android.R;

/**
 * Asks the user to log in to Facebook: OK returns RESULT_OK, Cancel RESULT_CANCELED.
 */
public class FacebookLoginDialogActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_fb_login);

        findViewById(R.id.button_okId).setOnClickListener(this);
        findViewById(R.id.button_cancelId).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Any other clicked id falls through to finish() with no result.
        if (view.getId() == R.id.button_okId) {
            setResult(Activity.RESULT_OK);
        }
        finish();
    }
}
