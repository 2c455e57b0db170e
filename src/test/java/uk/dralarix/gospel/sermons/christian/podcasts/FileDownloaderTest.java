/*
 * Runs FileDownloader against an in-process HTTP server on a free local port and records the local
 * broadcasts it sends. The download helper handles one intent on the test thread and expects
 * exactly one broadcast back. The cancel test drives the service's own queue by hand, so that a
 * cancel can arrive while one download runs and another waits.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

	/**
	 * The body served at /episode.mp3; the tests compare downloaded files against it.
	 */
	private static final byte[] EPISODE = "ID3 episode bytes".getBytes();

	private HttpServer server;
	private final List<Intent> broadcasts = new ArrayList<>();

	@Before
	public void serveOneEpisode() throws Exception {
		// Port 0 lets the system pick a free port, and address() reads it back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/episode.mp3", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, EPISODE.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(EPISODE);
			}
		});
		server.start();

		IntentFilter filter = new IntentFilter();
		filter.addAction(FileDownloader.BROADCAST_DOWNLOADED);
		filter.addAction(FileDownloader.BROADCAST_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Every DOWNLOADED or ERROR broadcast lands in broadcasts, which each test reads after
		// idling the main looper.
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private String address(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private Intent download(String from, File to, ArrayList<String> unacceptable) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
		intent.putExtra(FileDownloader.EXTRA_FROM_URI, from);
		intent.putExtra(FileDownloader.EXTRA_TO_PATH, to.getAbsolutePath());
		intent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);
		FileDownloader service = Robolectric.buildIntentService(FileDownloader.class, intent).create().get();
		// onHandleIntent runs synchronously on the test thread, bypassing the service's own queue.
		service.onHandleIntent(intent);
		// Local broadcasts are delivered through the main looper, so it is idled before broadcasts
		// is read.
		ShadowLooper.idleMainLooper();
		assertEquals(1, broadcasts.size());
		return broadcasts.get(0);
	}

	@Test
	public void downloadsTheFileAndSaysWhere() throws Exception {
		File to = new File(RuntimeEnvironment.getApplication().getCacheDir(), "episode.mp3");
		Intent done = download(address("/episode.mp3"), to, null);
		assertEquals(FileDownloader.BROADCAST_DOWNLOADED, done.getAction());
		assertEquals(to.getAbsolutePath(), done.getStringExtra(FileDownloader.EXTRA_TO_PATH));
		assertArrayEquals(EPISODE, Files.readAllBytes(to.toPath()));
	}

	@Test
	public void missingFileAndUnacceptableTypeAreErrors() throws Exception {
		File to = new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing.mp3");
		// The server has no context for /missing.mp3, so it answers 404 and the downloader reports
		// an error.
		assertEquals(FileDownloader.BROADCAST_ERROR, download(address("/missing.mp3"), to, null).getAction());
		// Cleared because download() expects exactly one broadcast each time.
		broadcasts.clear();

		ArrayList<String> noAudio = new ArrayList<>();
		// Refusing audio/mpeg, the type the server sends, turns a good download into an error.
		noAudio.add("audio/mpeg");
		Intent error = download(address("/episode.mp3"), to, noAudio);
		assertEquals("Unacceptable content-type.", error.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
		assertFalse(to.exists());
	}

	/**
	 * The user cancels the running download while another waits in the queue: the waiting one
	 * still downloads, and the cancel, which the IntentService hands on after it, is no download.
	 */
	@Test
	public void cancelStopsOnlyTheRunningDownload() throws Exception {
		final CountDownLatch cancelled = new CountDownLatch(1);
		server.createContext("/long.mp3", exchange -> {
			// Promises 6 MiB, sends 3 MiB and waits up to 10 s for the latch, so the download is
			// sure to be mid-file when the cancel comes.
			exchange.sendResponseHeaders(200, 6 << 20);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(new byte[3 << 20]);
				body.flush();
				cancelled.await(10, TimeUnit.SECONDS);
				body.write(new byte[3 << 20]);
			} catch (Exception ignored) {
			}
		});
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		final Intent running = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
		running.putExtra(FileDownloader.EXTRA_FROM_URI, address("/long.mp3"));
		running.putExtra(FileDownloader.EXTRA_TO_PATH, new File(dir, "long.mp3").getAbsolutePath());
		Intent queued = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
		queued.putExtra(FileDownloader.EXTRA_FROM_URI, address("/episode.mp3"));
		queued.putExtra(FileDownloader.EXTRA_TO_PATH, new File(dir, "queued.mp3").getAbsolutePath());
		Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, RuntimeEnvironment.getApplication(), FileDownloader.class);
		cancel.putExtra(FileDownloader.EXTRA_FROM_URI, address("/long.mp3"));
		final FileDownloader service = Robolectric.buildIntentService(FileDownloader.class, running).create().get();
		// the test hands the downloads to onHandleIntent itself, in the IntentService's order
		ShadowLooper queue = shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper"));
		// Pausing the service's looper keeps it from handling the cancel that onStartCommand
		// queues, until the test unpauses it after the queued download.
		queue.pause();
		Thread worker = new Thread(() -> service.onHandleIntent(running));
		worker.start();
		// Waits up to 500 × 10 ms = 5 s for progressReporter to be set, which the test takes as
		// the sign that the running download is under way.
		for (int i = 0; i < 500 && service.progressReporter == null; i++) {
			Thread.sleep(10);
		}

		// Delivered while the worker is inside onHandleIntent, as a cancel picked during a
		// download would be.
		service.onStartCommand(cancel, 0, 3);
		assertFalse(shadowOf(service).isStoppedBySelf());
		cancelled.countDown();
		worker.join(10000);
		// The queued download runs next on the test thread, before the paused looper passes on the
		// cancel.
		service.onHandleIntent(queued);
		// Unpausing lets the queued cancel reach the service, and idling the main looper then
		// delivers the broadcasts.
		queue.unPause();
		queue.idle();
		ShadowLooper.idleMainLooper();

		// Only the queued download sends a broadcast; the cancelled one and the cancel itself send
		// nothing.
		assertEquals(1, broadcasts.size());
		assertEquals(FileDownloader.BROADCAST_DOWNLOADED, broadcasts.get(0).getAction());
		assertArrayEquals(EPISODE, Files.readAllBytes(new File(dir, "queued.mp3").toPath()));
		assertFalse(new File(dir, "long.mp3").exists());
	}
}
