/*
 * Checks WebActivity, which loads the landing page passed in the LANDING_PAGE extra, and
 * EggActivity's hidden page. The tests cover the progress dialog closing when the page finishes
 * and the user id being added to coupon links. They also cover how intent: links are handled, and
 * the dialog shown when no network is active, whose button loads the page once a network is back.
 */
package com.drarivio.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.drarivio.wallpaper.activities.EggActivity;
import com.drarivio.wallpaper.activities.WebActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;

public class WebPagesTest extends AppTestCase {

	private static WebView webView(Activity activity) {
		return (WebView) activity.findViewById(R.id.webview);
	}

	/**
	 * Builds WebActivity from an intent carrying the landing page and runs it through setup, so
	 * the page load has started by the time it returns.
	 */
	private WebActivity landingPage(String url) {
		return Robolectric.buildActivity(WebActivity.class, new Intent(context(), WebActivity.class)
				.putExtra("LANDING_PAGE", url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get();
	}

	private ConnectivityManager network() {
		return (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	@Test
	public void showsTheLandingPage() {
		WebActivity activity = landingPage("http://www.example.com/kino");
		WebView webView = webView(activity);
		assertEquals("http://www.example.com/kino", shadowOf(webView).getLastLoadedUrl());
		// Takes the latest dialog shown during setup. It is showing while the page loads and must
		// close once onPageFinished is called.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		webView.getWebViewClient().onPageFinished(webView, "http://www.example.com/kino");
		assertFalse(progress.isShowing());
	}

	@Test
	public void couponPagesGetTheUserId() {
		// The link already ends with ?, and the activity adds userId=<id> to it. With no stored
		// user the id is -1; after storeUser with id 1, the same link ends in userId=1.
		assertEquals("http://coupons.example/kino?userId=-1",
				shadowOf(webView(landingPage("http://coupons.example/kino?"))).getLastLoadedUrl());
		storeUser(1, "Jan Kowalski");
		assertEquals("http://coupons.example/kino?userId=1",
				shadowOf(webView(landingPage("http://coupons.example/kino?"))).getLastLoadedUrl());
	}

	@Test
	public void intentLinksOpenOnlyBrowsableActivities() {
		WebActivity activity = landingPage("http://www.example.com/kino");
		WebView webView = webView(activity);
		String link = "intent://www.example.com/rower#Intent;scheme=http;action=android.intent.action.VIEW;"
				+ "component=com.drarivio.wallpaper/.activities.StartActivity;end";
		// The link names an explicit component of this app. With no browsable activity installed,
		// the link is still consumed (true), but nothing is started.
		assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading(webView, link));
		assertNull(nextStarted(activity));

		// Registers a fake browser whose filter accepts VIEW with the BROWSABLE and DEFAULT
		// categories for http, so the parsed link now has a handler.
		ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_BROWSABLE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("http");
		shadowOf(context().getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(context().getPackageManager()).addIntentFilterForActivity(browser, filter);
		// The started intent has the link's http data, the BROWSABLE category and no component. It
		// can therefore only reach an activity that declares itself browsable, and never the
		// StartActivity the link named.
		assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading(webView, link));
		Intent started = nextStarted(activity);
		assertEquals("http://www.example.com/rower", started.getDataString());
		assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
		assertNull(started.getComponent());

		// Plain http links are not overridden; they load in the WebView itself.
		assertFalse(webView.getWebViewClient().shouldOverrideUrlLoading(webView, "http://www.example.com/rower"));
	}

	@Test
	public void landingPageWithoutNetworkOffersRetry() {
		// Keeps the active network so it can be restored before the retry button is clicked.
		NetworkInfo connected = network().getActiveNetworkInfo();
		shadowOf(network()).setActiveNetworkInfo(null);
		WebActivity activity = landingPage("http://www.example.com/kino");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Brak połączenia z internetem", shadowOf(dialog).getTitle().toString());
		// Nothing is loaded while the device is offline.
		assertNull(shadowOf(webView(activity)).getLastLoadedUrl());
		shadowOf(network()).setActiveNetworkInfo(connected);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets any work the click posted to the main looper run before the dialog and the
		// load are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertEquals("http://www.example.com/kino", shadowOf(webView(activity)).getLastLoadedUrl());
	}

	@Test
	public void hiddenPageLoadsAndWithoutNetworkOffersRetry() throws Exception {
		NetworkInfo connected = network().getActiveNetworkInfo();
		shadowOf(network()).setActiveNetworkInfo(null);
		EggActivity activity = Robolectric.setupActivity(EggActivity.class);
		// EggActivity's latest dialog is the one checked here. It is clicked through its view with
		// id ok after the network is restored.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNull(shadowOf(webView(activity)).getLastLoadedUrl());
		shadowOf(network()).setActiveNetworkInfo(connected);
		((TextView) dialog.findViewById(R.id.ok)).performClick();
		assertFalse(dialog.isShowing());
		String url = shadowOf(webView(activity)).getLastLoadedUrl();
		assertEquals("http://api-host.example/tests/egg.html", url);
		// Fetches the loaded page over the network and expects the marker text in it. The page
		// text is also used as the assertion message, so a failure prints it.
		String page = new String(new URL(url).openStream().readAllBytes(), "UTF-8");
		assertTrue(page, page.contains("Ukryta strona"));
	}
}
