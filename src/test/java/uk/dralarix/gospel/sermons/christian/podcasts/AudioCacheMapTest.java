/*
 * Exercises AudioCacheMap directly and also through AudioCacheService and a podcast screen. A
 * helper makes a downloaded entry by storing a file name, creating a file of the wanted size and
 * marking the entry downloaded. The tests then check eviction, path lookup, saving to and loading
 * from the cache file, and the download entry in a screen's long-press menu.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import uk.dralarix.gospel.sermons.christian.podcasts.stubs.PodcastHost;

/**
 * The cache keeps its downloaded files within its size by deleting the least recently used ones,
 * and its entries outlive the service in the cache file; only a held file puts an episode in the
 * cache, not a saved play position (nor a running download: EpisodeCacheTest).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    /**
     * Collects what the first test's map reports to its listener, one "uri isDeleted" text per
     * call.
     */
    private final List<String> deleted = new ArrayList<>();

    private File download(AudioCacheMap map, String uri, int kilobytes) throws Exception {
        // The name from generateFileName is stored first, so that getFilePath can resolve the uri
        // to that file.
        map.setFileName(uri, map.generateFileName(uri));
        File file = new File(map.getFilePath(uri));
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // setLength sizes the file without writing any data; 1024L keeps the product a long,
            // so 400 KB is 409600 bytes.
            out.setLength(kilobytes * 1024L);
        }
        map.setDownloaded(uri, true);
        map.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
        return file;
    }

    @Test
    public void oldestFilesGoWhenTheCacheOutgrowsItsSize() throws Exception {
        AudioCacheMap map = new AudioCacheMap(1, (fromUri, toPath, isDeleted) -> deleted.add(fromUri + " " + isDeleted));
        File playing = download(map, "http://127.0.0.1:8089/a.mp3", 400);
        // a is marked PLAYING after its download, so it is the oldest file yet must survive the
        // eviction.
        map.setStatus("http://127.0.0.1:8089/a.mp3", CacheItem.CacheStatus.PLAYING);
        File oldest = download(map, "http://127.0.0.1:8089/b.mp3", 400);
        File newest = download(map, "http://127.0.0.1:8089/c.mp3", 400);
        // Polls for up to 100 × 20 ms = 2 s, idling the main looper each time, until the listener
        // has recorded a deletion.
        for (int i = 0; i < 100 && deleted.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Exactly one eviction happens: b, the oldest file that is not playing, and its entry
        // loses both its file and its status.
        assertEquals("[http://127.0.0.1:8089/b.mp3 true]", deleted.toString());
        assertFalse(oldest.exists());
        assertFalse(map.isDownloaded("http://127.0.0.1:8089/b.mp3"));
        assertEquals(CacheItem.CacheStatus.NONE, map.getStatus("http://127.0.0.1:8089/b.mp3"));
        assertTrue(playing.exists());
        assertTrue(newest.exists());
    }

    @Test
    public void filePathsComeFromKeysOrFileNames() {
        // A null listener is enough, because nothing is evicted here.
        AudioCacheMap map = new AudioCacheMap(1, null);
        map.setFileName("http://127.0.0.1:8089/a.mp3", "x_a.mp3");

        String path = map.getFilePath("http://127.0.0.1:8089/a.mp3");
        assertEquals(new File(map.getDirectory(), "x_a.mp3").getAbsolutePath(), path);
        assertEquals(path, map.getFilePath(map.getItem("http://127.0.0.1:8089/a.mp3").fileName));
    }

    @Test
    public void entriesAreSavedAndLoadedAgainByANewService() throws Exception {
        PodcastScreens screens = new PodcastScreens();
        screens.cacheService.selectCache("audio_cache.dat");
        screens.runServices();
        screens.cacheService.setStatus("http://127.0.0.1:8089/a.mp3", CacheItem.CacheStatus.DOWNLOADED);
        screens.cacheService.setAvailable("http://127.0.0.1:8089/a.mp3", true);
        screens.cacheService.setProgress("http://127.0.0.1:8089/a.mp3", 42);
        // Running the services after onDestroy lets whatever onDestroy queued finish before the
        // map is dropped.
        screens.cacheService.onDestroy();
        screens.runServices();
        // a new process: the registry of maps starts empty
        AudioCacheService.registerCache("audio_cache.dat", null);

        // A service built afresh, which shares only the cache file name with the first one.
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        restarted.selectCache("audio_cache.dat");
        screens.runServices();

        // All three values set before onDestroy come back, so they were written to audio_cache.dat
        // and read from it again.
        assertTrue(restarted.hasLocalFile("http://127.0.0.1:8089/a.mp3"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, restarted.getStatus("http://127.0.0.1:8089/a.mp3"));
        assertEquals(42, restarted.getProgress("http://127.0.0.1:8089/a.mp3"));
    }

    /**
     * Works like EpisodeCacheTest's pick, but for a Podcast24697 screen and always on row 0; the
     * assertion message names the missing menu entry.
     */
    private static void pick(PodcastScreens screens, Podcast24697 screen, int titleId) throws Exception {
        MenuItem item = EpisodeCacheTest.contextItem(screen, 0, titleId);
        assertNotNull(screen.getString(titleId), item);
        screen.onContextItemSelected(item);
        screens.runServices();
    }

    @Test
    public void aStreamedEpisodeWithASavedPositionStillOffersDownload() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PodcastHost host = PodcastHost.start();
        try {
            PodcastScreens screens = new PodcastScreens();
            Podcast24697 screen = screens.start(Podcast24697.class);
            PodcastScreens.registerEpisodes(PodcastScreens.managerPlaylist("24697"));
            pick(screens, screen, R.string.audio_context_menu_stream);
            // Streaming and then rewinding leaves the episode with a saved play position but no
            // file.
            pick(screens, screen, R.string.audio_context_menu_rewind);

            assertNotNull(EpisodeCacheTest.contextItem(screen, 0, R.string.audio_context_menu_download));
            pick(screens, screen, R.string.audio_context_menu_download);
            assertNotNull(EpisodeCacheTest.contextItem(screen, 0, R.string.audio_context_menu_delete));
        } finally {
            host.stop();
        }
    }
}
