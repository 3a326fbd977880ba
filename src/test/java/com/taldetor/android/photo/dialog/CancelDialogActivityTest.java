/*
 * Checks that each button on the cancel dialog screen finishes the screen, with RESULT_OK and its
 * name in the "button" extra, and that the cancel button finishes it with RESULT_CANCELED.
 */
package com.taldetor.android.photo.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.taldetor.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CancelDialogActivityTest {

	@Test
	public void eachButtonReturnsItsNameAndCancelReturnsCanceled() {
		// ids and names are parallel arrays: the button at ids[i] must report names[i].
		int[] ids = { R.id.button_okId, R.id.button_saveSDId, R.id.button_uploadFBId, R.id.button_postFBId };
		String[] names = { "button_ok", "button_saveSD", "button_uploadFB", "button_postFB" };
		for (int i = 0; i < ids.length; i++) {
			// A new screen is built for each button, because one click already finishes it.
			Activity a = Robolectric.buildActivity(CancelDialogActivity.class).setup().get();
			a.findViewById(ids[i]).performClick();
			assertTrue(a.isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
			assertEquals(names[i], shadowOf(a).getResultIntent().getStringExtra("button"));
		}
		Activity a = Robolectric.buildActivity(CancelDialogActivity.class).setup().get();
		a.findViewById(R.id.button_cancelId).performClick();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
	}
}
