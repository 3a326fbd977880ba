/*
 * Offers two text types and returns the user's choice to the caller in the "type" extra, as
 * "location_text" or "time_text". Each tap logs a click event through SinContext, sets RESULT_OK
 * and finishes. The layout is dialog_tag_geo_location.
 */
package com.taldetor.android.photo.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.taldetor.android.R;
import com.taldetor.android.SinContext;

public class AddTextDialogActivity extends Activity implements View.OnClickListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_tag_geo_location);
        
        Button locationButton = (Button)findViewById(R.id.button_locationTextId);
        locationButton.setOnClickListener(this);
        
        Button timeButton = (Button)findViewById(R.id.button_timeTextId);
        timeButton.setOnClickListener(this);
    }

    /**
     * Shared handler for both buttons, told apart by view id; any other id does nothing and leaves
     * the activity open.
     */
    public void onClick(View v) {
        Intent intent = null;
        
        if(v.getId() == R.id.button_locationTextId){
            SinContext.trackEvent("clicks", "draw_text_dialog_location", "clicked");
            
            intent = new Intent();
            intent.putExtra("type", "location_text");
            setResult(RESULT_OK, intent);
            finish();
        }
        
        if(v.getId() == R.id.button_timeTextId){
            SinContext.trackEvent("clicks", "draw_text_dialog_time", "clicked");
            
            intent = new Intent();
            intent.putExtra("type", "time_text");
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
