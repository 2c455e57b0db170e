/*
 * Exercises Podcast24802's screens end to end, and its Playlist on its own. Screen tests start the
 * list through PodcastScreens, which delivers the intents sent to the playlist manager and the
 * audio service. They then read back the manager's static current playlist, its saved status and
 * the shared AudioService. The shuffle tests build a Playlist directly and step it with next. host
 * is started inside each test and may be null, so tearDown stops it only when one is still
 * running.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import uk.dralarix.gospel.sermons.christian.podcasts.stubs.PodcastHost;

/**
 * Podcast24802's playlist rules: saving and loading, repeat and shuffle, and a feed that
 * is not there; its episode screen plays an episode and shows another's saved position.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast24802Test {

    /**
     * An empty directory, created fresh for each test, which the missing-feed test serves as the
     * host's root.
     */
    @Rule
    public TemporaryFolder emptyHost = new TemporaryFolder();

    private PodcastHost host;
    private PodcastScreens screens;

    @Before
    public void setUp() {
        screens = new PodcastScreens();
    }

    @After
    public void stopHost() {
        // The save-and-load test stops the host itself and sets the field to null, and the shuffle
        // tests never start one.
        if (host != null) {
            host.stop();
        }
    }

    @Test
    public void savedPlaylistLoadsAgainWithoutTheHost() throws Exception {
        host = PodcastHost.start();
        Podcast24802 first = screens.start(Podcast24802.class);
        assertEquals(PlaylistStatus.SAVED, Podcast24802_PlaylistManager.readStatus(first));
        host.stop();
        host = null;
        // Clearing the in-memory playlist makes the second start load what was saved, with no host
        // left to fetch from, instead of reusing the first playlist.
        Podcast24802_PlaylistManager.setCurrentPlaylist(null);

        Podcast24802 second = screens.start(Podcast24802.class);

        assertEquals(PlaylistStatus.SAVED, Podcast24802_PlaylistManager.readStatus(second));
        Playlist loaded = Podcast24802_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, loaded.size());
        assertEquals("The Good Samaritan", loaded.getItem(1).title);
        assertEquals(3, PodcastScreens.layOut(second).getAdapter().getItemCount());
    }

    @Test
    public void missingFeedReportsErrorExpanding() throws Exception {
        host = PodcastHost.start(emptyHost.getRoot().toPath());
        // A one-element array, so that the anonymous receiver can record the status it was
        // broadcast.
        final String[] reported = new String[1];
        LocalBroadcastManager.getInstance(screens.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reported[0] = intent.getStringExtra(Podcast24802_PlaylistManager.EXTRA_STATUS);
            }
        }, errorFilter());

        Podcast24802 screen = screens.start(Podcast24802.class);

        assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), reported[0]);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast24802_PlaylistManager.readStatus(screen));
        // After a failed expansion the list may have no adapter at all, and that counts as zero
        // rows.
        assertEquals(0, PodcastScreens.layOut(screen).getAdapter() == null ? 0
                : PodcastScreens.layOut(screen).getAdapter().getItemCount());
    }

    private static IntentFilter errorFilter() {
        // Matches the manager's error broadcast, whose action is its prefix plus broadcast.ERROR.
        // The default category is added because an intent matches a filter only when every
        // category the intent carries is also in the filter.
        IntentFilter filter = new IntentFilter(Podcast24802_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    @Test
    public void endOfTrackFollowsTheRepeatModeSetFromTheMenu() throws Exception {
        host = PodcastHost.start();
        Podcast24802 screen = screens.start(Podcast24802.class);
        AudioService service = screens.audioService;
        Playlist playlist = service.getPlaylist();
        PodcastScreens.registerEpisodes(playlist);
        // Single-track repeat: when the track ends, index 0 plays again and the state stays
        // Playing.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        screens.click(screen, R.id.play);
        playToTheEnd();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(0, playlist.getCurrentIndex());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        // Two Next presses move to index 2, the last of the three tracks, so its end under
        // repeat-all wraps back to index 0.
        screens.click(screen, R.id.next);
        screens.click(screen, R.id.next);
        playToTheEnd();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(0, playlist.getCurrentIndex());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        // Starting from index 0 again, two Next presses reach the last track, and with repeat off
        // its end stops playback.
        screens.click(screen, R.id.next);
        screens.click(screen, R.id.next);
        assertEquals(2, playlist.getCurrentIndex());
        playToTheEnd();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    private void playToTheEnd() throws Exception {
        // Advances the main looper's clock past one registered episode's length, 60000 ms plus
        // 1000, so the MediaPlayer shadow completes the track. The services then receive whatever
        // the completion started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PodcastScreens.EPISODE_MILLISECONDS + 1000));
        screens.runServices();
    }

    @Test
    public void shufflePlaysEveryTrackOnceBeforeTheListEnds() {
        // Builds a four-item playlist from parallel arrays, one entry per item, with no screen or
        // service involved.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast24802/test", null);
        expander.expand(new String[]{"http://h/1.mp3", "http://h/2.mp3", "http://h/3.mp3", "http://h/4.mp3"},
                new String[]{"1", "2", "3", "4"}, new String[]{"", "", "", ""},
                new String[]{"remote", "remote", "remote", "remote"});
        Playlist playlist = expander.build();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Starting mid-list at index 2 checks that shuffle also reaches the items that come before
        // the starting point.
        playlist.setCurrentIndex(2);

        Set<Integer> played = new HashSet<Integer>();
        played.add(playlist.getCurrentIndex());
        // Each completed advance must land on an index not yet played. The loop ends when next
        // returns false, and the set's size then shows that all four were visited.
        while (playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(4, played.size());
        // Once the round is over with repeat off, a manual Next also finds nothing left.
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shuffleWithRepeatAllGoesOnToAnotherTrackAfterTheRound() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast24802/test", null);
        expander.expand(new String[]{"http://h/1.mp3", "http://h/2.mp3", "http://h/3.mp3"},
                new String[]{"1", "2", "3"}, new String[]{"", "", ""},
                new String[]{"remote", "remote", "remote"});
        Playlist playlist = expander.build();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(0);
        // Two completions after index 0 play out a full shuffled round of the three tracks, and
        // last holds that round's final track.
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        int last = playlist.getCurrentIndex();

        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        // Under repeat-all a new round must begin, and it must not begin with the track that just
        // ended.
        assertNotEquals(last, playlist.getCurrentIndex());
    }

    @Test
    public void episodeScreenPlaysItsEpisode() throws Exception {
        host = PodcastHost.start();
        Podcast24802 screen = screens.start(Podcast24802.class);
        PodcastScreens.registerEpisodes(screens.audioService.getPlaylist());
        // The third row, index 2, opens its episode screen, and Play there must start that episode
        // rather than the first.
        PodcastScreens.layOut(screen).getChildAt(2).performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        Podcast24802_Episode episode = Robolectric.buildActivity(Podcast24802_Episode.class, opened).setup().get();
        screens.runServices();

        screens.click(episode, R.id.play);

        assertEquals(AudioService.PlaybackState.Playing, screens.audioService.getState());
        assertEquals("The Prodigal Son", screens.audioService.getCurrentItem().title);
    }

    @Test
    public void episodeScreenShowsTheSavedPositionOfTheEpisodeOpenedNext() throws Exception {
        host = PodcastHost.start();
        Podcast24802 screen = screens.start(Podcast24802.class);
        RecyclerView list = PodcastScreens.layOut(screen);
        // Opens the second row, then plays and pauses it, so the service holds that episode at its
        // paused position.
        list.getChildAt(1).performClick();
        ActivityController<Podcast24802_Episode> episode =
                Robolectric.buildActivity(Podcast24802_Episode.class, shadowOf(screen).getNextStartedActivity()).setup();
        screens.runServices();
        PodcastScreens.registerEpisodes(screens.audioService.getPlaylist());
        screens.click(episode.get(), R.id.play);
        screens.click(episode.get(), R.id.pause);

        // The Sower (30:00) was left at 26:40, past the end of The Good Samaritan, paused here.
        screens.cacheService.setProgress(PodcastScreens.managerPlaylist("24802").getUri(0), 1600000);
        // The first row then reopens the same episode activity through onNewIntent. Its seek bar
        // must show the first episode's saved 1600000 ms, not the position the pause left behind.
        list.getChildAt(0).performClick();
        episode.newIntent(shadowOf(screen).getNextStartedActivity());

        assertEquals(1600000, ((SeekBar) episode.get().findViewById(R.id.seekbar)).getProgress());
    }
}
