/*
 * Drives the Html159385 activity under Robolectric by building it and then handing URLs straight
 * to its WebView's client, to see which links leave the page. Tel links must start a dial intent.
 * A scheme that no activity handles must show a toast instead. Web links must stay in the WebView.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Html159385Test {

	private Html159385 start() {
		return Robolectric.buildActivity(Html159385.class).setup().get();
	}

	/**
	 * Calls the WebViewClient's shouldOverrideUrlLoading directly, as a tapped link would. True
	 * means the activity handled the URL itself; false means the WebView loads it.
	 */
	private static boolean click(Html159385 activity, String url) {
		WebView webView = (WebView) activity.findViewById(R.id.webView1);
		return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
	}

	@Test
	public void loadsItsPageFromTheAssets() throws Exception {
		Html159385 activity = start();
		WebView webView = (WebView) activity.findViewById(R.id.webView1);
		assertEquals("file:///android_asset/Html159385.html", shadowOf(webView).getLastLoadedUrl());
		// Reads the asset itself, to confirm the page holds all three link kinds that the other
		// tests hand to the client.
		String page = new String(activity.getAssets().open("Html159385.html").readAllBytes(), "UTF-8");
		assertTrue(page.contains("href=\"tel:") && page.contains("href=\"mailto:") && page.contains("href=\"http"));
	}

	@Test
	public void telLinkOpensTheDialerWithTheNumber() {
		Html159385 activity = start();
		assertTrue(click(activity, "tel:+44 1234-567890"));
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The dialed number comes through with its spaces and hyphens removed.
		assertEquals(Uri.parse("tel:+441234567890"), dial.getData());
	}

	@Test
	public void linkNoAppTakesGivesItsToast() {
		Html159385 activity = start();
		// With checkActivities on, starting an intent that no activity resolves fails, so nothing
		// is recorded as started and the screen falls back to its toast.
		shadowOf(activity.getApplication()).checkActivities(true);
		assertTrue(click(activity, "geo:51.5,-0.1"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(activity.getString(R.string.no_app_found_to_open_map_location), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void webLinksLoadInPlace() {
		assertEquals(false, click(start(), "http://127.0.0.1:8089/"));
	}
}
