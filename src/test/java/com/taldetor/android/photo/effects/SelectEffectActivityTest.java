/*
 * Checks both modes of the shared picker screen, chosen by the "type" extra. Type 2 builds a grid
 * of effect previews from the given picture and returns the effect tapped. Type 1 lists the tools
 * and returns the tool tapped. Each mode's result also echoes its type back. Row views are taken
 * from the adapter, so the checks see exactly what the grid or list would show.
 */
package com.taldetor.android.photo.effects;

import static com.taldetor.android.photo.DownloadHostRule.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taldetor.android.R;
import com.taldetor.android.photo.tools.Tools;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SelectEffectActivityTest {

	@Test
	public void effectsPickerPreviewsEveryEffectFromTheImageAndReturnsThePick() throws Exception {
		Bitmap photo = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
		// One flat colour (200, 100, 50), so the centre pixel of each preview shows what that
		// effect does to one known colour.
		photo.eraseColor(Color.rgb(200, 100, 50));
		File file = new File(Environment.getExternalStorageDirectory(), "photo.png");
		FileOutputStream os = new FileOutputStream(file);
		photo.compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();

		// as MainActivity.openEffectsList sends it
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectEffectActivity.class);
		intent.putExtra("type", 2);
		intent.putExtra("path", file.getPath());
		intent.putExtra("degree", 0);
		intent.putExtra("effectItems", Effects.items);
		intent.putExtra("effectTitles", Effects.titles);
		ActivityController<SelectEffectActivity> controller = Robolectric.buildActivity(SelectEffectActivity.class, intent).setup();
		SelectEffectActivity activity = controller.get();

		GridView grid = (GridView) activity.findViewById(R.id.effectsList);
		ListAdapter adapter = grid.getAdapter();
		// The grid shows one cell for every entry of Effects.items, in the same order as the
		// titles.
		assertEquals(Effects.items.length, adapter.getCount());
		int negative = -1;
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, grid);
			assertEquals(Effects.titles[i], ((TextView) row.findViewById(R.id.effectTextId)).getText().toString());
			Bitmap preview = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.effectImageId)).getDrawable()).getBitmap();
			assertNotNull(Effects.titles[i], preview);
			// Previews are 90 px high, so (45, 45) is at the middle of their height.
			assertEquals(90, preview.getHeight());
			int centre = preview.getPixel(45, 45);
			if (Effects.items[i] == Effects.NEGATIVE) {
				negative = i;
				// Each channel is inverted: 255-200, 255-100, 255-50 = 55, 155, 205.
				assertEquals(Color.rgb(55, 155, 205), centre);
				assertEquals(Color.rgb(0xE0, 0xE0, 0xE0), preview.getPixel(0, 0));   // the mask on top
			}
			if (Effects.items[i] == Effects.SOLARIZATION)
				assertEquals(Color.rgb(55, 100, 50), centre);
			if (Effects.items[i] == Effects.GRAYSCALE)
				assertEquals(Color.red(centre), Color.blue(centre));
			if (Effects.items[i] == Effects.FISH_EYE)
				assertEquals(Color.rgb(200, 100, 50), centre);
		}

		// The position found while scanning the rows is tapped; if the negative were missing from
		// Effects.items the index would stay -1.
		tap(grid, negative);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(Effects.NEGATIVE, shadowOf(activity).getResultIntent().getIntExtra("selectedEffect", 0));
		assertEquals(2, shadowOf(activity).getResultIntent().getIntExtra("type", 0));
		// Destroys the screen at the end of the test, which the tools test below does not need.
		controller.destroy();
	}

	@Test
	public void toolsListShowsRotateCropAndResizeAndReturnsThePick() {
		// as MainActivity.openToolList sends it
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectEffectActivity.class);
		// Type 1 needs no picture: the tools list is built from fixed entries.
		intent.putExtra("type", 1);
		SelectEffectActivity activity = Robolectric.buildActivity(SelectEffectActivity.class, intent).setup().get();

		ListView list = (ListView) activity.findViewById(R.id.toolsList);
		ListAdapter adapter = list.getAdapter();
		String[] shown = new String[adapter.getCount()];
		for (int i = 0; i < shown.length; i++) {
			LinearLayout row = (LinearLayout) adapter.getView(i, null, list);
			assertNotNull(((ImageView) row.getChildAt(0)).getDrawable());
			// Each row holds its icon as the first child and its title as the first child of its
			// second child.
			shown[i] = ((TextView) ((LinearLayout) row.getChildAt(1)).getChildAt(0)).getText().toString();
		}
		assertEquals("Rotate Crop Resize", String.join(" ", shown));

		// Position 1 is Crop in the order checked above, so the result must name Tools.CROP.
		tap(list, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(Tools.CROP, shadowOf(activity).getResultIntent().getIntExtra("selectedTool", 0));
		assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("type", 0));
	}
}
