/*
 * Tests the text pickers' list screens: the picker's "add text" button opens a dialog, and each
 * dialog item starts a list activity of phrases, date lines or place names. The row picked comes
 * back as a "text" extra and ends up in the picker's edit field. chooseInDialog and pick make this
 * round trip by hand: the started intent is kept, the list is built from it, and its result is fed
 * back with receiveResult. The location tests control the geocoder and the location manager
 * through Robolectric shadows.
 */
package com.taldetor.android.photo.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.taldetor.android.R;
import com.taldetor.android.photo.callout.CalloutRes;
import com.taldetor.android.photo.callout.SelectCalloutActivity;
import com.taldetor.android.photo.textart.SelectTextArtActivity;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TextListsTest {

	private SelectTextArtActivity openTextArt() {
		// Opened with a plain intent and no extras, unlike the callout picker, which is given a
		// callout extra.
		return Robolectric.buildActivity(SelectTextArtActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SelectTextArtActivity.class)).setup().get();
	}

	/** Picks the dialog item of the picker's "add text" button; returns the list it starts. */
	private Intent chooseInDialog(Activity picker, int item) {
		picker.findViewById(R.id.add_standart_text_button).performClick();
		// The dialog is taken as the latest one shown, so no other dialog may open between the
		// click and this line.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		// getNextStartedActivity removes the intent it returns, so a second call would not see it
		// again.
		return shadowOf(picker).getNextStartedActivity();
	}

	/** Clicks a row of the list activity and hands its result back to the picker. */
	private String pick(Activity picker, Intent started, Activity list, int listId, int row) {
		ListView listView = (ListView) list.findViewById(listId);
		// Pending main-looper work runs before the click, so anything the list posted during setup
		// is in place.
		shadowOf(Looper.getMainLooper()).idle();
		// No view is passed, and the row index is used as both position and id.
		listView.performItemClick(null, row, row);
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		String text = shadowOf(list).getResultIntent().getStringExtra("text");
		// The same started intent is used, so the picker's onActivityResult sees the request it
		// made.
		shadowOf(picker).receiveResult(started, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		return text;
	}

	@Test
	public void commonPhraseIsAppendedToTheCalloutText() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectCalloutActivity.class);
		intent.putExtra("callout", CalloutRes.callout_1);
		SelectCalloutActivity picker = Robolectric.buildActivity(SelectCalloutActivity.class, intent).setup().get();
		EditText edit = (EditText) picker.findViewById(R.id.text_edit_id);
		// The typed text ends in a space, and the phrase is appended with no separator of its own.
		edit.setText("Hi! ");
		Intent started = chooseInDialog(picker, 0);
		assertEquals(CommonPhraseListActivity.class.getName(), started.getComponent().getClassName());
		Activity list = Robolectric.buildActivity(CommonPhraseListActivity.class, started).setup().get();
		String phrase = pick(picker, started, list, R.id.phrasesListId, 1);
		// Row 1 is entry 1 of dialog_standart_text, so the list shows that array in its order.
		assertEquals(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.dialog_standart_text)[1], phrase);
		assertEquals("Hi! " + phrase, edit.getText().toString());
		// Let the callout style grid's worker finish inside this test.
		for (int i = 0; i < 300 && ((GridView) picker.findViewById(R.id.calloutGrid)).getAdapter() == null; i++) {
			Thread.sleep(50);
			// The adapter stays null until the worker's posted results are delivered by idling.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void dateLineIsAppendedToTheTextArt() {
		SelectTextArtActivity picker = openTextArt();
		// Dialog item 2 opens the date-and-time list.
		Intent started = chooseInDialog(picker, 2);
		assertEquals(DateAndTimeListActivity.class.getName(), started.getComponent().getClassName());
		Activity list = Robolectric.buildActivity(DateAndTimeListActivity.class, started).setup().get();
		String line = pick(picker, started, list, R.id.dateListId, 7);
		// Row 7 is the current year as String.valueOf gives it, read from Calendar at test time.
		assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)), line);
		// The field started empty, so it holds just the picked line.
		assertEquals(line, ((EditText) picker.findViewById(R.id.text_edit_id)).getText().toString());
	}

	@Test
	public void placeNamesOfTheCurrentLocationAreOffered() throws Exception {
		SelectTextArtActivity picker = openTextArt();
		// Dialog item 1 opens the location list.
		Intent started = chooseInDialog(picker, 1);
		assertEquals(LocationListActivity.class.getName(), started.getComponent().getClassName());
		LocationListActivity list = Robolectric.buildActivity(LocationListActivity.class, started).setup().get();

		Address address = new Address(Locale.FRANCE);
		address.setLocality("Paris");
		address.setAdminArea("Ile-de-France");
		address.setCountryName("France");
		// The list's own geocoder field is shadowed, so any reverse lookup returns this single
		// address.
		shadowOf(list.geocoder).setFromLocation(Arrays.asList(address));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(48.85);
		fix.setLongitude(2.35);
		fix.setTime(System.currentTimeMillis());
		ShadowLocationManager locationManager = shadowOf((LocationManager) list.getSystemService(Activity.LOCATION_SERVICE));
		// A GPS fix stamped with the current time is delivered to the listeners registered during
		// setup.
		locationManager.simulateLocation(fix);

		ListView listView = (ListView) list.findViewById(R.id.locationListId);
		// Waits up to 100 rounds of 50 ms for the lookup's results to fill the adapter.
		for (int i = 0; i < 100 && listView.getAdapter().getCount() == 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// The rows are the locality, the admin area, the country, then locality and country joined
		// by ", ".
		assertEquals(Arrays.asList("Paris", "Ile-de-France", "France", "Paris, France"),
				Arrays.asList(listView.getAdapter().getItem(0), listView.getAdapter().getItem(1), listView.getAdapter().getItem(2), listView.getAdapter().getItem(3)));
		assertEquals("France", pick(picker, started, list, R.id.locationListId, 2));
		assertEquals("France", ((EditText) picker.findViewById(R.id.text_edit_id)).getText().toString());
	}

	@Test
	public void locationOffShowsItsMessage() {
		ShadowLocationManager locationManager = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Activity.LOCATION_SERVICE));
		// Turned off before the list is built, so its setup already sees location disabled.
		locationManager.setLocationEnabled(false);
		LocationListActivity list = Robolectric.buildActivity(LocationListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), LocationListActivity.class)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_location_disabled), ShadowToast.getTextOfLatestToast());
		// The adapter exists but is empty.
		assertEquals(0, ((ListView) list.findViewById(R.id.locationListId)).getAdapter().getCount());
	}
}
