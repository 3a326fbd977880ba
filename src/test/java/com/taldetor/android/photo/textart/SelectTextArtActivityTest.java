/*
 * Exercises the text-art picker. Typed text and the picked grid style come back through the result
 * intent, and blank input is refused with a toast. Every style's grid cell must render visible
 * pixels. An intent marked as coming from the add-text dialog sends the picker straight on to
 * another list; the last test chains the two activities by copying the dialog's result extra into
 * the picker's launch intent.
 */
package com.taldetor.android.photo.textart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.taldetor.android.R;
import com.taldetor.android.photo.dialog.AddTextDialogActivity;
import com.taldetor.android.photo.main.DateAndTimeListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SelectTextArtActivityTest {

	private SelectTextArtActivity open(Intent intent) {
		// Runs the activity through setup, so its views and grid adapter are ready to query.
		return Robolectric.buildActivity(SelectTextArtActivity.class, intent).setup().get();
	}

	@Test
	public void doneReturnsTypedTextAndPickedStyle() {
		SelectTextArtActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), SelectTextArtActivity.class));
		((EditText) activity.findViewById(R.id.text_edit_id)).setText("Hello");
		GridView grid = (GridView) activity.findViewById(R.id.textGrid);
		// The grid has one cell per TextArtStyle.all entry, and the position clicked below comes
		// back as styleIndex.
		assertEquals(TextArtStyle.all.size(), grid.getAdapter().getCount());
		// Clicked with a null view; the listener receives position and id 4.
		grid.performItemClick(null, 4, 4);
		activity.findViewById(R.id.textDoneId).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals("Hello", result.getStringExtra("text"));
		assertEquals(4, result.getIntExtra("styleIndex", -1));
	}

	@Test
	public void emptyOrBlankTextIsRefusedWithToast() {
		SelectTextArtActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), SelectTextArtActivity.class));
		EditText edit = (EditText) activity.findViewById(R.id.text_edit_id);
		// Whitespace-only text is treated the same as empty text.
		for (String text : new String[]{"", "   "}) {
			edit.setText(text);
			activity.findViewById(R.id.textDoneId).performClick();
			// Idling runs anything the click posted before the finishing state and the latest
			// toast are read.
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(activity.isFinishing());
			assertEquals("Please enter text", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void everyStyleDrawsItsSample() {
		SelectTextArtActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), SelectTextArtActivity.class));
		GridView grid = (GridView) activity.findViewById(R.id.textGrid);
		for (int i = 0; i < TextArtStyle.all.size(); i++) {
			// Cells come straight from getView with no parent layout pass, so each is measured and
			// laid out to 80x40 by hand before it can draw.
			View cell = grid.getAdapter().getView(i, null, grid);
			cell.measure(View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
			cell.layout(0, 0, 80, 40);
			Bitmap bitmap = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
			cell.draw(new Canvas(bitmap));
			// A new bitmap starts fully transparent, so any pixel that is not 0 was drawn by the
			// cell.
			int inked = 0;
			for (int x = 0; x < 80; x++)
				for (int y = 0; y < 40; y++)
					if (bitmap.getPixel(x, y) != 0) inked++;
			assertNotEquals("style " + i, 0, inked);
		}
	}

	@Test
	public void cameraStartOpensTheListTheDialogChose() {
		AddTextDialogActivity dialog = Robolectric.buildActivity(AddTextDialogActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), AddTextDialogActivity.class)).setup().get();
		// The time-text button ends the dialog with RESULT_OK and a type extra, which is passed on
		// below.
		dialog.findViewById(R.id.button_timeTextId).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());

		// MainActivity forwards the dialog's type to the text-art picker.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectTextArtActivity.class);
		// fromDialog plus the copied type make the picker start DateAndTimeListActivity at once,
		// as the next started activity shows.
		intent.putExtra("fromDialog", true);
		intent.putExtra("type", shadowOf(dialog).getResultIntent().getStringExtra("type"));
		SelectTextArtActivity activity = open(intent);
		assertEquals(DateAndTimeListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
