/*
 * Checks the buy prompt: it shows the upgrade message, Buy reports a referral to the referrer host
 * and then opens the app listing page, and Later only closes. DownloadHostRule serves the stub
 * hosts and records each request, so the test polls that log with waitUntil instead of expecting
 * the referral right after the click.
 */
package com.taldetor.android.photo;

import static com.taldetor.android.photo.DownloadHostRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.taldetor.android.R;
import com.taldetor.android.SinContext;
import com.taldetor.android.stub.DownloadHost;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TaldetorInstallAlertActivityTest {
	@Rule
	public DownloadHostRule host = new DownloadHostRule();

	private static Activity open() {
		// as the pickers' showBuyDialog opens it
		return Robolectric.buildActivity(TaldetorInstallAlertActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), TaldetorInstallAlertActivity.class)).setup().get();
	}

	@Test
	public void buySendsReferralAndOpensAppsPageLaterCloses() throws Exception {
		Activity prompt = open();
		ArrayList<View> shown = new ArrayList<View>();
		// findViewsWithText matches by content, so exactly one view, a TextView, must show the
		// message.
		prompt.getWindow().getDecorView().findViewsWithText(shown, prompt.getString(R.string.msg_installpro_message), View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, shown.size());
		assertTrue(shown.get(0) instanceof TextView);

		prompt.findViewById(R.id.buyButtonId).performClick();
		final String referrer = "from=photo_photoid&to=photoidpro&campaign=photoid2photoidpro&action=1";
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return DownloadHost.requests().contains("http://referrer.example/app/referrer.php?" + referrer);
			}
		});
		Intent page = shadowOf(prompt).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		// The listing URL carries the app name, type and package, the paid package as promoQuery,
		// and the same referral URL-encoded, so its = and & become %3D and %26.
		assertEquals(SinContext.appsUrl + "?app_short_name=photoid&app_type=photo&app_package=com.taldetor.android.photo.photoid"
				+ "&promoQuery=com.taldetor.android.photo.photoidpro&referrer=from%3Dphoto_photoid%26to%3Dphotoidpro%26campaign%3Dphotoid2photoidpro%26action%3D1",
				page.getDataString());

		// A fresh prompt is opened because the first one already handled Buy. Later must finish it
		// without starting anything.
		Activity later = open();
		later.findViewById(R.id.buyLaterId).performClick();
		assertTrue(later.isFinishing());
		assertEquals(null, shadowOf(later).getNextStartedActivity());
	}
}
