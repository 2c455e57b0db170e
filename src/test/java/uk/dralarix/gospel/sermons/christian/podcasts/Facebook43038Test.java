/*
 * Checks that the web screen loads the address its string resource names, and that the podcast
 * host serves a page at that address with the expected title and kinds of link.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import uk.dralarix.gospel.sermons.christian.podcasts.stubs.PodcastHost;

@RunWith(RobolectricTestRunner.class)
public class Facebook43038Test {

	/**
	 * The shadow WebView fetches nothing, so the loaded address is fetched from the podcast host.
	 */
	@Test
	public void loadsThePageItsStringNames() throws Exception {
		Facebook43038 activity = Robolectric.buildActivity(Facebook43038.class).setup().get();
		WebView webView = (WebView) activity.findViewById(R.id.webView1);
		String url = shadowOf(webView).getLastLoadedUrl();
		assertEquals(activity.getString(R.string.Facebook43038_webview_content), url);

		PodcastHost host = PodcastHost.start();
		String page;
		// The host runs only for the fetch and is stopped in finally, even if reading fails.
		try (InputStream in = new URL(url).openStream()) {
			// readAllBytes reads to the end of the stream, and the page is decoded as UTF-8.
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			host.stop();
		}
		// Each check passes the page as its message, so a failure prints what was served.
		assertTrue(page, page.contains("<title>Gospel Sermons on Facebook</title>"));
		assertTrue(page, page.contains("href=\"http://127.0.0.1:8089/"));
		assertTrue(page, page.contains("href=\"mailto:"));
		assertTrue(page, page.contains("href=\"tel:"));
	}
}
