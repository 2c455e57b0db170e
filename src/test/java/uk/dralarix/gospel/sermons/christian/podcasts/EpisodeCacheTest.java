/*
 * Drives the episode lists of Podcast24802 and Podcast24697 through their long-press menus against
 * a local podcast host. It checks what the cache service, the player and the downloader make of
 * each pick. setUp starts the host and a screen for every test, and pick selects a row's menu
 * entry and then runs the queued service work. cancelRunningDownload swaps the host for one that
 * stalls mid-file, so that a cancel lands while the download runs.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import uk.dralarix.gospel.sermons.christian.podcasts.stubs.PodcastHost;

/**
 * The audio cache through Podcast24802's list: an episode downloads from the podcast host
 * into the cache, shows as downloaded, plays from its file with the host gone, and is deleted; a
 * download in progress cancels; a failed download shows its message.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodeCacheTest {

    private static final String SOWER = "http://127.0.0.1:8089/podcast24802/sower.mp3";

    private PodcastHost host;
    private PodcastScreens screens;
    private Podcast24802 screen;

    @Before
    public void setUp() throws Exception {
        // Set before the screen starts, so the screen sees external storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = PodcastHost.start();
        screens = new PodcastScreens();
        screen = screens.start(Podcast24802.class);
    }

    @After
    public void stopHost() {
        // Tests that stop the host themselves set the field to null, so the host is not stopped
        // twice.
        if (host != null) {
            host.stop();
        }
    }

    /**
     * Long-presses the row and picks the entry with this title; null when the menu lacks it.
     */
    static MenuItem contextItem(Activity screen, int row, int titleId) {
        // getChildAt gives null for a row that is not laid out, and the overload below cannot take
        // null, so the row must be one of the laid-out children.
        return contextItem(PodcastScreens.layOut(screen).getChildAt(row), titleId);
    }

    /**
     * Long-presses the view and picks the entry with this title; null when the menu lacks it.
     */
    static MenuItem contextItem(View view, int titleId) {
        ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
        // createContextMenu asks the view's registered listeners to fill the menu, so it holds the
        // same entries a long press would show.
        view.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Titles are CharSequences, so contentEquals compares their text; the first matching
            // entry wins.
            if (view.getContext().getString(titleId).contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void pick(int row, int titleId) throws Exception {
        MenuItem item = contextItem(screen, row, titleId);
        assertNotNull(screen.getString(titleId), item);
        screen.onContextItemSelected(item);
        // runServices carries out whatever the pick queued for the services before the caller
        // checks the results.
        screens.runServices();
    }

    @Test
    public void episodeDownloadsPlaysOfflineAndDeletes() throws Exception {
        pick(0, R.string.audio_context_menu_download);

        assertEquals(CacheItem.CacheStatus.DOWNLOADED, screens.cacheService.getStatus(SOWER));
        File file = new File(screens.cacheService.getFilePath(SOWER));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/www/podcast24802/sower.mp3")), Files.readAllBytes(file.toPath()));
        assertNull(contextItem(screen, 0, R.string.audio_context_menu_download));
        PodcastScreens.layOut(screen).getChildAt(0).performClick();
        // The row click only records an intent, so the episode screen is built from that intent by
        // hand.
        Activity episode = Robolectric.buildActivity(Podcast24802_Episode.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        screens.runServices();
        assertEquals("Downloaded", ((TextView) episode.findViewById(R.id.status_text)).getText().toString());

        // With the host gone, playback can only succeed from the cached file.
        host.stop();
        host = null;
        PodcastScreens.registerFile(file.getAbsolutePath());
        pick(0, R.string.audio_context_menu_play);
        assertEquals(AudioService.PlaybackState.Playing, screens.audioService.getState());
        // The player's source is the file path, not the episode's address.
        assertEquals(DataSource.toDataSource(file.getAbsolutePath()), screens.playerSource());
        screens.click(screen, R.id.stop);

        pick(0, R.string.audio_context_menu_delete);
        // Deletion finishes off the test thread. The test waits up to 100 × 20 ms = 2 s for the
        // file to go, then as long again for the toast, idling the main looper so the toast can
        // show.
        for (int i = 0; i < 100 && file.exists(); i++) {
            Thread.sleep(20);
        }
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(file.exists());
        assertFalse(screens.cacheService.hasLocalFile(SOWER));
        assertEquals(screen.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        assertNotNull(contextItem(screen, 0, R.string.audio_context_menu_download));
    }

    /**
     * A download asked for again once the episode is in the cache ends at once, and the download
     * notification goes with it.
     */
    @Test
    public void downloadOfACachedEpisodeTakesDownItsNotification() throws Exception {
        pick(0, R.string.audio_context_menu_download);
        assertTrue(shadowOf(screens.cacheService).isForegroundStopped());

        // startDownload still reports true for an episode the cache already holds; what is checked
        // is that the foreground stays stopped after the services run and the file remains.
        assertTrue(screens.cacheService.startDownload(SOWER, false));
        screens.runServices();

        assertTrue(shadowOf(screens.cacheService).isForegroundStopped());
        assertTrue(screens.cacheService.hasLocalFile(SOWER));
    }

    @Test
    public void failedDownloadShowsItsMessage() throws Exception {
        // With the host stopped, the download cannot connect.
        host.stop();
        host = null;
        pick(0, R.string.audio_context_menu_download);

        assertEquals(CacheItem.CacheStatus.ERROR, screens.cacheService.getStatus(SOWER));
        String message = ShadowToast.getTextOfLatestToast();
        assertNotNull(message);
        assertFalse(message.isEmpty());
    }

    @Test
    public void downloadCancels() throws Exception {
        cancelRunningDownload(screen, SOWER);
    }

    /**
     * Podcast24697's menu offers Cancel download only for an episode the cache does not hold.
     */
    @Test
    public void downloadCancelsOnAListThatAsksTheCache() throws Exception {
        Podcast24697 list = screens.start(Podcast24697.class);
        cancelRunningDownload(list, PodcastScreens.managerPlaylist("24697").getUri(0));
    }

    /**
     * The host sends half of a large episode, then waits for the cancel before sending the rest;
     * the cancel is picked from the row's long-press menu while the download runs.
     */
    private void cancelRunningDownload(Activity screen, String uri) throws Exception {
        // The podcast host is stopped so that the stalling server can take its address and port.
        host.stop();
        host = null;
        final CountDownLatch cancelled = new CountDownLatch(1);
        HttpServer slowHost = HttpServer.create(new InetSocketAddress(PodcastHost.ADDRESS, PodcastHost.PORT), 0);
        slowHost.createContext("/", exchange -> {
            // Announces 6 << 20 = 6291456 bytes but writes only 3 << 20 = 3145728, then waits up
            // to 10 s for the latch before sending the rest.
            exchange.sendResponseHeaders(200, 6 << 20);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[3 << 20]);
                out.flush();
                cancelled.await(10, TimeUnit.SECONDS);
                out.write(new byte[3 << 20]);
            } catch (Exception ignored) {
            }
        });
        slowHost.start();
        try {
            // Picking Download only records a service start; the test takes that intent next and
            // runs it by hand.
            screen.onContextItemSelected(contextItem(screen, 0, R.string.audio_context_menu_download));
            final Intent download = shadowOf(screens.app).getNextStartedService();
            final FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
            // onHandleIntent is reached through reflection and run on its own thread, so the test
            // thread stays free to pick Cancel while the download blocks.
            final Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            Thread worker = new Thread(() -> {
                try {
                    handle.invoke(downloader, download);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            worker.start();
            // Polls for up to 500 × 10 ms = 5 s, idling the main looper so work posted to it runs,
            // until the status reads DOWNLOADING.
            for (int i = 0; i < 500 && screens.cacheService.getStatus(uri) != CacheItem.CacheStatus.DOWNLOADING; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }

            MenuItem cancel = contextItem(screen, 0, R.string.audio_context_menu_cancel_download);
            assertNotNull(cancel);
            screen.onContextItemSelected(cancel);
            // The cancel pick records a second service start; passing it to onStartCommand with
            // start id 2 reaches the downloader while the worker is still inside onHandleIntent.
            downloader.onStartCommand(shadowOf(screens.app).getNextStartedService(), 0, 2);
            // The host sends the rest only after the cancel is in, so the cancel always lands
            // mid-download.
            cancelled.countDown();
            // Waits up to 10 s for the worker, then idles the main looper so the cancel's results
            // reach the cache service.
            worker.join(10000);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Stopped in finally, so a failed step does not leave the port held for later tests.
            slowHost.stop(0);
        }

        assertEquals(CacheItem.CacheStatus.CANCELLED, screens.cacheService.getStatus(uri));
        assertFalse(screens.cacheService.hasLocalFile(uri));
        assertFalse(new File(screens.cacheService.getFilePath(uri)).exists());
        assertNotNull(contextItem(screen, 0, R.string.audio_context_menu_download));
    }
}
