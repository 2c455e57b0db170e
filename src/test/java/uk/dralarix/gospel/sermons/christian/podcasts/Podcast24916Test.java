/*
 * Starts the Podcast24916 list with external storage reported as mounted, opens its first row's
 * episode screen, and checks that the Play button's context menu offers a Download item. The
 * storage state is set in setUp before the host and the screens start.
 * EpisodeCacheTest.contextItem finds the menu item by its title string resource.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import uk.dralarix.gospel.sermons.christian.podcasts.stubs.PodcastHost;

/**
 * Podcast24916's episode screen: a feed episode, remote and not in the cache, offers Download.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast24916Test {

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
    public void playLongPressOffersDownloadForAFeedEpisode() throws Exception {
        Podcast24916 screen = screens.start(Podcast24916.class);
        PodcastScreens.layOut(screen).getChildAt(0).performClick();
        Activity episode = Robolectric.buildActivity(Podcast24916_Episode.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        // Delivers the services the episode screen started, so its state is settled before the
        // context menu is read.
        screens.runServices();

        assertNotNull(EpisodeCacheTest.contextItem(episode.findViewById(R.id.play), R.string.audio_context_menu_download));
    }
}
