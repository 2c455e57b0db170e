/*
 * Launches the Rss83355 news screen against a local PodcastHost and checks four things: the feed
 * list, pull-to-refresh and menu refresh, opening an article, and the error row for a missing
 * feed. After building the activity, waitForLoad idles the main looper until the screen's
 * PlaylistsFragmentBase reports loaded and not loading. list then forces a layout so that rows
 * have view holders to read. Tests that change the feed stop the host and restart it on a
 * temporary directory holding an edited copy of stubs/www/rss83355.xml.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import uk.dralarix.gospel.sermons.christian.podcasts.stubs.PodcastHost;

@RunWith(RobolectricTestRunner.class)
public class Rss83355Test {

	/**
	 * Each test sets this field, and stopStation-style cleanup in stopHost stops whichever host is
	 * current, including one restarted on a temporary directory.
	 */
	private PodcastHost host;

	/**
	 * Runs before each test, so every launch builds its fragment anew and loads the feed from that
	 * test's host.
	 */
	@Before
	public void forgetCachedFeed() {
		// The screen keeps its feed fragment in a static field across launches.
		ReflectionHelpers.setStaticField(Rss83355.class, "cachedPlaylistsFragment", null);
	}

	@After
	public void stopHost() {
		if (host != null) {
			host.stop();
		}
	}

	/** Runs the main looper until the feed's load has ended. */
	private static void waitForLoad(Rss83355 activity) throws InterruptedException {
		// Read once before the loop. The loop ends when the fragment is loaded and idle, or after
		// 500 rounds of 10 ms. It does not fail on timeout, so the later assertions catch a load
		// that never ended.
		PlaylistsFragmentBase fragment = activity.getPlaylistsFragment();
		for (int i = 0; i < 500 && !(fragment.isLoaded() && !fragment.isLoading()); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// One more idle runs anything posted as the load finished, before the caller reads the
		// list.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Rss83355 startScreen() throws InterruptedException {
		Rss83355 activity = Robolectric.buildActivity(Rss83355.class).setup().get();
		waitForLoad(activity);
		return activity;
	}

	private static RecyclerView list(Rss83355 activity) {
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		// Without a measure and layout pass the RecyclerView binds no rows, and
		// findViewHolderForAdapterPosition would return null. The 480 by 800 bounds give room for
		// every row.
		recycler.measure(0, 0);
		recycler.layout(0, 0, 480, 800);
		return recycler;
	}

	private static String rowText(RecyclerView recycler, int position, int id) {
		// Only rows bound by the last layout have holders; any other position throws
		// NullPointerException here.
		return ((TextView) recycler.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
	}

	@Test
	public void screenListsTheFeedsArticlesAndRefreshLoadsItAgain() throws Exception {
		host = PodcastHost.start();
		Rss83355 activity = startScreen();
		RecyclerView recycler = list(activity);
		// Both articles of the served feed are expected, in the order they appear in it.
		assertEquals(2, recycler.getAdapter().getItemCount());
		assertEquals("Sunday service times", rowText(recycler, 0, R.id.rss_item_title));
		assertEquals("The morning service starts at 10:30.", rowText(recycler, 0, R.id.rss_item_description));
		assertEquals("May 5, 2024", rowText(recycler, 0, R.id.rss_item_date));
		assertEquals("New sermon series", rowText(recycler, 1, R.id.rss_item_title));

		// The host now serves a feed with the first article alone.
		host.stop();
		Path www = Files.createTempDirectory("www");
		String feed = new String(Files.readAllBytes(Paths.get("stubs/www/rss83355.xml")), StandardCharsets.UTF_8);
		// The dotall, lazy pattern removes only the item whose title starts with New sermon
		// series, from its opening tag to the first closing tag after it. That leaves one article.
		Files.write(www.resolve("rss83355.xml"), feed.replaceAll("(?s)<item>\\s*<title>New sermon series.*?</item>", "").getBytes(StandardCharsets.UTF_8));
		host = PodcastHost.start(www);

		SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_container);
		// The listener is read by reflection so the test can call onRefresh directly, as a swipe
		// would, without simulating the gesture.
		SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(swipe, "mListener");
		pull.onRefresh();
		// The refreshing flag must be on right after the call and off once the load has ended.
		assertTrue(swipe.isRefreshing());
		waitForLoad(activity);
		assertFalse(swipe.isRefreshing());
		// Laid out again so the holders show the reloaded adapter contents.
		recycler = list(activity);
		assertEquals(1, recycler.getAdapter().getItemCount());
		assertEquals("Sunday service times", rowText(recycler, 0, R.id.rss_item_title));
	}

	@Test
	public void anArticleOpensItsContentScreen() throws Exception {
		host = PodcastHost.start();
		Rss83355 activity = startScreen();
		// Position 1 is the second article.
		list(activity).findViewHolderForAdapterPosition(1).itemView.performClick();

		// Under Robolectric the click only records the intent. The content screen is built from
		// that same intent so that its extras reach it.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(RSSClassicContentActivity.class.getName(), intent.getComponent().getClassName());
		RSSClassicContentActivity content = Robolectric.buildActivity(RSSClassicContentActivity.class, intent).setup().get();
		assertEquals("New sermon series", ((TextView) content.findViewById(R.id.rss_content_title)).getText().toString());
		assertEquals("New sermon series", content.getTitle().toString());
		// The item's description is expected to reach the WebView through loadDataWithBaseURL as
		// the HTML from the feed.
		assertEquals("<p>A new series on the Gospel of John begins this month.</p>",
				shadowOf((android.webkit.WebView) content.findViewById(R.id.rss_content_description)).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void aFeedThatIsNotThereShowsTheError() throws Exception {
		// An empty directory makes the host answer 404 for the feed. The list then holds a single
		// message row built from error_message with that status line.
		host = PodcastHost.start(Files.createTempDirectory("empty"));
		Rss83355 activity = startScreen();
		RecyclerView recycler = list(activity);
		assertEquals(1, recycler.getAdapter().getItemCount());
		assertEquals(activity.getString(R.string.error_message, "404 Not Found"), rowText(recycler, 0, R.id.rss_message));
	}

	@Test
	public void aNewsScreenOpenedWhileAnOlderOneLivesShowsItsRefresh() throws Exception {
		host = PodcastHost.start();
		ActivityController<Rss83355> older = Robolectric.buildActivity(Rss83355.class).setup();
		waitForLoad(older.get());
		// Up from an article starts a new screen (CLEAR_TOP) before the older one is destroyed.
		older.pause();
		ActivityController<Rss83355> newer = Robolectric.buildActivity(Rss83355.class, older.get().createHomeIntent()).setup();
		// The older screen is destroyed only after the newer one is set up. The newer screen must
		// still show its own refresh afterwards.
		older.stop().destroy();
		Rss83355 activity = newer.get();

		// The host now serves a feed with one more article first.
		host.stop();
		Path www = Files.createTempDirectory("www");
		String feed = new String(Files.readAllBytes(Paths.get("stubs/www/rss83355.xml")), StandardCharsets.UTF_8);
		// replaceFirst adds an item with only a title before the first item, so the count goes
		// from two to three and the new row comes first.
		Files.write(www.resolve("rss83355.xml"), feed.replaceFirst("<item>", "<item><title>Harvest supper</title></item><item>").getBytes(StandardCharsets.UTF_8));
		host = PodcastHost.start(www);

		// clickMenuItem returns whether the activity handled the refresh item.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
		waitForLoad(activity);
		assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipe_container)).isRefreshing());
		RecyclerView recycler = list(activity);
		assertEquals(3, recycler.getAdapter().getItemCount());
		assertEquals("Harvest supper", rowText(recycler, 0, R.id.rss_item_title));
		// Leaving it, e.g. for an article, saves its state.
		newer.pause().stop();
	}
}
