/*
 * Checks two ways of downloading a feed episode and then playing it from the downloaded file,
 * through one shared helper. The helper opens a list's first row, builds its episode screen, and
 * triggers the download with the action it is given. It then runs services until the cache reports
 * DOWNLOADED, presses Play, and compares the MediaPlayer's data source with the cached file's
 * path. Storage is marked mounted and the host started in setUp.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.support.v7.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.util.DataSource;

import java.util.function.Consumer;

import uk.dralarix.gospel.sermons.christian.podcasts.stubs.PodcastHost;

/**
 * Podcast39667's episode screen: an episode downloaded from its options menu plays from its file;
 * Podcast24942's, in download mode: Play downloads the episode, then plays its file.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast39667Test {

    private PodcastHost host;
    private PodcastScreens screens;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = PodcastHost.start();
        screens = new PodcastScreens();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    @Test
    public void episodeDownloadedFromOptionsMenuPlaysFromItsFile() throws Exception {
        downloadThenPlay(Podcast39667.class, Podcast39667_Episode.class, "39667",
                episode -> assertTrue(shadowOf(episode).clickMenuItem(R.id.download)));
    }

    /** Podcast24942's episode screen in download mode: Play downloads a feed episode, then plays its file. */
    @Test
    public void podcast24942PlayInDownloadModeDownloadsThenPlaysFromTheFile() throws Exception {
        // commit writes the preference synchronously, so the episode screen already reads DOWNLOAD
        // when it starts.
        PreferenceManager.getDefaultSharedPreferences(screens.app).edit()
                .putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD.name()).commit();
        downloadThenPlay(Podcast24942.class, Podcast24942_Episode.class, "24942",
                episode -> episode.findViewById(R.id.play).performClick());
    }

    /** Opens the list's first episode, downloads it with this control, and plays it. */
    private void downloadThenPlay(Class<? extends Activity> list, Class<? extends Activity> episodeScreen,
            String id, Consumer<Activity> download) throws Exception {
        Activity screen = screens.start(list);
        PodcastScreens.layOut(screen).getChildAt(0).performClick();
        Activity episode = Robolectric.buildActivity(episodeScreen,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        screens.runServices();
        // The first row's URI is read before the download, so the cache service can be queried by
        // it afterwards.
        String uri = PodcastScreens.managerPlaylist(id).getUri(0);

        download.accept(episode);
        // The download happens in the services that the action started, and this delivers them
        // before the status is checked.
        screens.runServices();
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, screens.cacheService.getStatus(uri));
        String file = screens.cacheService.getFilePath(uri);
        PodcastScreens.registerEpisodes(screens.audioService.getPlaylist());
        // Both the stream URIs and the local file are registered, so the data-source assertion
        // alone tells which of them was played.
        PodcastScreens.registerFile(file);
        screens.click(episode, R.id.play);

        assertEquals(AudioService.PlaybackState.Playing, screens.audioService.getState());
        assertEquals(DataSource.toDataSource(file), screens.playerSource());
    }
}
