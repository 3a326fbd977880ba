/*
 * Builds a fixed list of eight strings from one snapshot of the current time, formatted in the
 * device's default locale. It shows them full screen and returns the tapped line to the caller.
 * The list is computed once in onCreate, so it does not update while the screen stays open.
 */
package com.taldetor.android.photo.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.taldetor.android.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The current date and time in several formats. The picked line is returned as the "text" extra
 * with RESULT_OK.
 */
public class DateAndTimeListActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.select_date_text);

		// A single Date is used for every line, so all eight agree even if the clock crosses a
		// minute boundary while they are built.
		Date now = new Date();
		final ArrayList<String> lines = new ArrayList<String>();
		// The built-in styles run from the longest date to the shortest, then date with time, then
		// time alone. Their exact wording depends on the locale.
		lines.add(DateFormat.getDateInstance(DateFormat.FULL).format(now));
		lines.add(DateFormat.getDateInstance(DateFormat.LONG).format(now));
		lines.add(DateFormat.getDateInstance(DateFormat.SHORT).format(now));
		lines.add(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(now));
		lines.add(DateFormat.getTimeInstance(DateFormat.SHORT).format(now));
		// Pattern-based lines follow: the weekday name, the month name with a four-digit year, and
		// the year alone.
		lines.add(new SimpleDateFormat("EEEE").format(now));
		lines.add(new SimpleDateFormat("MMMM yyyy").format(now));
		lines.add(new SimpleDateFormat("yyyy").format(now));

		ListView list = (ListView) findViewById(R.id.dateListId);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lines));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// lines is never changed after the adapter is set, so a list position is also its
				// index here.
				intent.putExtra("text", lines.get(position));
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}
}
