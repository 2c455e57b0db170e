package uk.dralarix.gospel.sermons.christian.podcasts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.util.DataSource;

import uk.dralarix.gospel.sermons.christian.podcasts.stubs.PodcastHost;

/**
 * Podcast39667's episode screen: an episode downloaded from its options menu plays from its file.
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
        Podcast39667 screen = screens.start(Podcast39667.class);
        PodcastScreens.layOut(screen).getChildAt(0).performClick();
        Podcast39667_Episode episode = Robolectric.buildActivity(Podcast39667_Episode.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        screens.runServices();
        String uri = PodcastScreens.managerPlaylist("39667").getUri(0);

        assertTrue(shadowOf(episode).clickMenuItem(R.id.download));
        screens.runServices();
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, screens.cacheService.getStatus(uri));
        String file = screens.cacheService.getFilePath(uri);
        PodcastScreens.registerEpisodes(screens.audioService.getPlaylist());
        PodcastScreens.registerFile(file);
        screens.click(episode, R.id.play);

        assertEquals(AudioService.PlaybackState.Playing, screens.audioService.getState());
        assertEquals(DataSource.toDataSource(file), screens.playerSource());
    }
}
