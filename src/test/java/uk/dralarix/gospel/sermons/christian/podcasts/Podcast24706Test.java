/*
 * Opens Podcast24706's second row, builds the episode screen from the intent that the row started,
 * and checks that Pause on that screen moves the shared AudioService to Paused. Each test starts
 * its host in setUp and stops it in tearDown. The PodcastScreens is created after the host, and it
 * supplies the bound AudioService that the screens use.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.dralarix.gospel.sermons.christian.podcasts.stubs.PodcastHost;

/**
 * Podcast24706's episode screen pauses the track it plays.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast24706Test {

    private PodcastHost host;
    private PodcastScreens screens;

    @Before
    public void setUp() throws Exception {
        host = PodcastHost.start();
        screens = new PodcastScreens();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    @Test
    public void episodeScreenPausesItsTrack() throws Exception {
        Podcast24706 screen = screens.start(Podcast24706.class);
        PodcastScreens.layOut(screen).getChildAt(1).performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        Podcast24706_Episode episode = Robolectric.buildActivity(Podcast24706_Episode.class, opened).setup().get();
        // Delivers the services that the episode screen started, before the playlist is read from
        // AudioService and registered with the player shadow.
        screens.runServices();
        PodcastScreens.registerEpisodes(screens.audioService.getPlaylist());
        screens.click(episode, R.id.play);
        // A visible Pause button shows that Play took effect before the pause is tried.
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        screens.click(episode, R.id.pause);

        assertEquals(AudioService.PlaybackState.Paused, screens.audioService.getState());
    }
}
