/*
 * Exercises the callout picker: its grid shows one cell per style, each drawn in the current
 * shape, and Done returns the text, the shape and the style index. The grid is built on a worker
 * thread and applied on the main looper as a new adapter, so every test waits for the adapter
 * object to change. The race test holds the SvgToPathConverter class lock so grid builds block in
 * the parser, lets two type changes overlap, and then checks that every cell shows only the last
 * type. Build threads are found from live stack traces.
 */
package com.taldetor.android.photo.callout;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
import com.taldetor.android.photo.svg.SvgToPathConverter;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SelectCalloutActivityTest {

	/** Started as MainActivity.openCalloutList starts it; waits for the style grid's worker. */
	static SelectCalloutActivity open() throws InterruptedException {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectCalloutActivity.class);
		// callout_1 is the shape the first grid is drawn in.
		intent.putExtra("callout", CalloutRes.callout_1);
		SelectCalloutActivity activity = Robolectric.buildActivity(SelectCalloutActivity.class, intent).setup().get();
		// Passing null as the old adapter waits for the very first adapter to be set.
		awaitNewGridAdapter(activity, null);
		return activity;
	}

	/** Each initView builds the grid anew on a worker, which then sets a new adapter. */
	static void awaitNewGridAdapter(SelectCalloutActivity activity, Object old) throws InterruptedException {
		GridView grid = (GridView) activity.findViewById(R.id.calloutGrid);
		// Polls up to 300 times at 50 ms, about 15 s, idling the main looper each time so an
		// adapter posted by the worker is applied. On timeout it returns quietly and leaves the
		// caller's assertions to fail.
		for (int i = 0; i < 300 && grid.getAdapter() == old; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void styleGridShowsEveryStyleDrawnAsACallout() throws Exception {
		SelectCalloutActivity activity = open();
		GridView grid = (GridView) activity.findViewById(R.id.calloutGrid);
		assertEquals(CalloutStyle.all.size(), grid.getAdapter().getCount());

		// PINK (index 1) fills the oval body, 70x49 at (5,5), with its solid fill colour.
		View cell = grid.getAdapter().getView(1, null, grid);
		// The cell is laid out at 85x80 and drawn into a bitmap of the same size, so the pixel
		// checks below use cell coordinates.
		cell.measure(View.MeasureSpec.makeMeasureSpec(85, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY));
		cell.layout(0, 0, 85, 80);
		Bitmap bitmap = Bitmap.createBitmap(85, 80, Bitmap.Config.ARGB_8888);
		cell.draw(new Canvas(bitmap));
		// (17,29) lies inside the oval, (40,6) near its top edge, and (80,10) right of the body's
		// 5 to 75 span, so it stays transparent.
		assertEquals(0xFFFFC1D8, bitmap.getPixel(17, 29));
		assertEquals(0xFFFD82B9, bitmap.getPixel(40, 6));
		assertEquals(0, bitmap.getPixel(80, 10));
	}

	@Test
	public void chosenShapeAndStyleComeBackFromDone() throws Exception {
		SelectCalloutActivity activity = open();
		activity.findViewById(R.id.select_callout_type_button).performClick();
		Intent typeIntent = shadowOf(activity).getNextStartedActivity();
		// The type list is built from the very intent the button started. Its item 4 is the shape
		// the result later reports as callout_5.
		SelectCalloutTypeActivity typeActivity = Robolectric.buildActivity(SelectCalloutTypeActivity.class, typeIntent).setup().get();
		GridView typeGrid = (GridView) typeActivity.findViewById(R.id.calloutTypeGrid);
		assertEquals(CalloutRes.callouts.length, typeGrid.getAdapter().getCount());
		typeGrid.performItemClick(null, 4, 4);
		assertEquals(Activity.RESULT_OK, shadowOf(typeActivity).getResultCode());
		GridView grid = (GridView) activity.findViewById(R.id.calloutGrid);
		Object oldAdapter = grid.getAdapter();
		// Feeding the type list's result back rebuilds the grid on a worker, so the old adapter is
		// captured first and then waited out.
		shadowOf(activity).receiveResult(typeIntent, Activity.RESULT_OK, shadowOf(typeActivity).getResultIntent());
		awaitNewGridAdapter(activity, oldAdapter);
		((EditText) activity.findViewById(R.id.text_edit_id)).setText("Hi there");
		// Style 7 is picked after the text is typed, and Done must return all three choices.
		grid.performItemClick(null, 7, 7);
		activity.findViewById(R.id.calloutDoneId).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals("Hi there", result.getStringExtra("text"));
		assertArrayEquals(CalloutRes.callout_5, result.getIntArrayExtra("callout"));
		assertEquals(7, result.getIntExtra("styleIndex", -1));
	}

	/** The type list answers a new callout type, as SelectCalloutTypeActivity does. */
	static void changeType(SelectCalloutActivity activity, int[] type) {
		activity.findViewById(R.id.select_callout_type_button).performClick();
		// Only the started intent is needed to pair the result, so the type list itself is never
		// built here.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("callout", type));
	}

	/** Waits until count grid builds run; with held, count only those waiting for the SVG parser, which the test holds. */
	static void awaitBuilds(int count, boolean held) throws InterruptedException {
		// Counts live threads whose outermost stack frame is in an inner class of the activity;
		// with held, only those BLOCKED on the lock the test holds. It gives up quietly after
		// about 15 s.
		for (int i = 0; i < 300; i++) {
			int builds = 0;
			for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
				StackTraceElement[] stack = t.getValue();
				if (stack.length > 0 && stack[stack.length - 1].getClassName().startsWith(SelectCalloutActivity.class.getName() + "$")
						&& (!held || t.getKey().getState() == Thread.State.BLOCKED))
					builds++;
			}
			if (builds == count)
				return;
			Thread.sleep(50);
		}
	}

	/** Whether the grid cell draws the style's callout of the type, as the grid builds it. */
	static boolean drawsCallout(GridView grid, int position, int[] type) {
		View cell = grid.getAdapter().getView(position, null, grid);
		cell.measure(View.MeasureSpec.makeMeasureSpec(85, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY));
		cell.layout(0, 0, 85, 80);
		Bitmap shown = Bitmap.createBitmap(85, 80, Bitmap.Config.ARGB_8888);
		cell.draw(new Canvas(shown));
		Bitmap expected = Bitmap.createBitmap(85, 80, Bitmap.Config.ARGB_8888);
		// The reference callout uses the placement the cell is expected to use: text ABC, width
		// 70, tail 17, at (5,5), with the last flag false unlike the editor's true.
		new Callout(grid.getContext(), type, CalloutStyle.all.get(position), "ABC", 70, 17, 5, 5, false).drawCallout(new Canvas(expected));
		return shown.sameAs(expected);
	}

	@Test
	public void typesPickedWhileTheGridIsBuiltLeaveWholeGrids() throws Exception {
		SelectCalloutActivity activity = open();
		GridView grid = (GridView) activity.findViewById(R.id.calloutGrid);
		Object oldAdapter = grid.getAdapter();
		// While this lock is held, every build blocks in the parser, so both picks stay pending at
		// the same time.
		synchronized (SvgToPathConverter.class) {
			// a type is picked, and another while the grid for the first is still built
			changeType(activity, CalloutRes.callout_5);
			// The first build must be blocked before the second pick, so the two builds truly
			// overlap.
			awaitBuilds(1, true);
			changeType(activity, CalloutRes.callout_4);
			awaitBuilds(2, true);
			// the grid redraws meanwhile with the callouts it has
			assertTrue(drawsCallout(grid, 1, CalloutRes.callout_1));
		}
		// After the lock is released, the test waits for a new adapter and for every build thread
		// to end, then idles so a late adapter post is applied. Only then is each cell compared
		// with callout_4, the last pick.
		awaitNewGridAdapter(activity, oldAdapter);
		awaitBuilds(0, false);
		shadowOf(Looper.getMainLooper()).idle();

		for (int i = 0; i < CalloutStyle.all.size(); i++)
			assertTrue("style " + i, drawsCallout(grid, i, CalloutRes.callout_4));
	}
}
