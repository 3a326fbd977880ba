/*
 * A small dialog activity that reports which of five buttons the user pressed. Every button goes
 * to the one onClick, which maps the clicked view id to a fixed extra string through the private
 * setResult(String) helper. That helper both sets the result and closes the activity, so any
 * choice ends the dialog at once.
 */
package com.taldetor.android.photo.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.taldetor.android.R;

/**
 * The editor's Back dialog. Returns RESULT_OK with "button" set to the choice: "button_ok" (leave),
 * "button_saveSD", "button_uploadFB" or "button_postFB". Cancel returns RESULT_CANCELED.
 */
public class CancelDialogActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_cancel);

        // All five buttons share this activity as their listener, so onClick must tell them apart
        // by view id.
        findViewById(R.id.button_okId).setOnClickListener(this);
        findViewById(R.id.button_saveSDId).setOnClickListener(this);
        findViewById(R.id.button_uploadFBId).setOnClickListener(this);
        findViewById(R.id.button_postFBId).setOnClickListener(this);
        findViewById(R.id.button_cancelId).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.button_okId:
            setResult("button_ok");
            break;
        case R.id.button_saveSDId:
            setResult("button_saveSD");
            break;
        case R.id.button_uploadFBId:
            setResult("button_uploadFB");
            break;
        case R.id.button_postFBId:
            setResult("button_postFB");
            break;
        // Cancel ends up here. Finishing without setResult leaves the default RESULT_CANCELED and
        // no intent.
        default:
            finish();
        }
    }

    /**
     * Overloads Activity.setResult. The result has to be set before finish() for the caller to
     * receive it.
     */
    private void setResult(String button) {
        Intent intent = new Intent();
        intent.putExtra("button", button);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
