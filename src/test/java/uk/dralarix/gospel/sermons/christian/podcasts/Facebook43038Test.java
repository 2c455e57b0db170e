package uk.dralarix.gospel.sermons.christian.podcasts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Facebook43038Test {

	@Test
	public void loadsThePageItsStringNames() {
		Facebook43038 activity = Robolectric.buildActivity(Facebook43038.class).setup().get();
		WebView webView = (WebView) activity.findViewById(R.id.webView1);
		assertEquals(activity.getString(R.string.Facebook43038_webview_content), shadowOf(webView).getLastLoadedUrl());
	}
}
