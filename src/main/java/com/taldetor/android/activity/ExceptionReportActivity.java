/*
 * Builds a crash report screen in code: a send button above a scrollable view of the stack trace
 * that ExceptionHandler put in the starting intent. The button opens a chooser for apps that
 * accept message/rfc822, with the trace as the message body, and then closes this screen.
 */
package com.taldetor.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.view.View;

import com.galvonor.rat.ExceptionHandler;

/** Shows the stack trace of a crash and sends it by e-mail. */
public class ExceptionReportActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Declared final so the click listener below can read it.
		final String trace = getIntent().getStringExtra(ExceptionHandler.EXTRA_STACK_TRACE);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		Button send = new Button(this);
		send.setText("Send report");
		send.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("message/rfc822");
				intent.putExtra(Intent.EXTRA_SUBJECT, "Crash report");
				intent.putExtra(Intent.EXTRA_TEXT, trace);
				startActivity(Intent.createChooser(intent, "Send report"));
				// Because the screen finishes right after the chooser starts, returning from the
				// mail app does not show the report again.
				finish();
			}
		});
		layout.addView(send);
		TextView text = new TextView(this);
		text.setText(trace);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(text);
		layout.addView(scroll);
		setContentView(layout);
	}
}
