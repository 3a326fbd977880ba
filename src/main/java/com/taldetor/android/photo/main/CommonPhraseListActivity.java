/*
 * A full-screen, title-less list that shows the phrases from a string-array resource and hands the
 * tapped one back to the caller, closing on the first tap.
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

/**
 * List of common phrases (R.array.dialog_standart_text). The picked phrase is returned as the
 * "text" extra with RESULT_OK.
 */
public class CommonPhraseListActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must be called before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.select_common_phrase);

		// Declared final so the click listener can index the same array the adapter shows. List
		// positions map one to one onto its indexes.
		final String[] phrases = getResources().getStringArray(R.array.dialog_standart_text);
		ListView list = (ListView) findViewById(R.id.phrasesListId);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, phrases));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.putExtra("text", phrases[position]);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}
}
