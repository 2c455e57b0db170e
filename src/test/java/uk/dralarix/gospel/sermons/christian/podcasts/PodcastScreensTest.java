/*
 * Runs four Robolectric tests once for each podcast screen id, against a feed host that is started
 * before and stopped after every test. PodcastScreens resolves the screen classes from the id,
 * runs their pending service work and exposes the audio and cache services that the assertions
 * read. Each test gets a fresh host and a fresh PodcastScreens, so no playback or cache state
 * crosses tests or ids. Each test that plays first registers the playlist's episodes with
 * PodcastScreens, and for a cached episode its file path as well.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import uk.dralarix.gospel.sermons.christian.podcasts.stubs.PodcastHost;

/**
 * Every podcast screen in the build, with its feed on the podcast host stand-in: the screen fills
 * its list from the feed (and a refresh hands the expanded list to a waiting play request), plays an
 * episode and cycles the repeat mode, downloads the first row's episode from its context menu (its
 * episode screen then offers Delete), and opens an episode's screen, which shows its total time and
 * plays it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastScreensTest {

    /** Screens that keep downloads switched off: their rows offer no Download. */
    private static final List<String> NO_DOWNLOADS = Arrays.asList("24775", "24854");

    /**
     * The runner builds one test instance per row and names it Podcast{0}, so row 39490 is
     * reported as Podcast39490. Each id must resolve through podcastClass to a list screen and an
     * _Episode screen, and must have a feed at stubs/www/podcast<id>/feed.xml.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Podcast{0}")
    public static Collection<Object[]> podcasts() {
        return Arrays.asList(new Object[][]{
                {"24697"},
                {"24698"},
                {"24699"},
                {"24700"},
                {"24701"},
                {"24702"},
                {"24703"},
                {"24705"},
                {"24706"},
                {"24709"},
                {"24710"},
                {"24711"},
                {"24713"},
                {"24714"},
                {"24715"},
                {"24766"},
                {"24768"},
                {"24769"},
                {"24770"},
                {"24771"},
                {"24772"},
                {"24773"},
                {"24774"},
                {"24775"},
                {"24780"},
                {"24781"},
                {"24782"},
                {"24783"},
                {"24784"},
                {"24785"},
                {"24786"},
                {"24787"},
                {"24788"},
                {"24789"},
                {"24792"},
                {"24793"},
                {"24801"},
                {"24802"},
                {"24803"},
                {"24804"},
                {"24806"},
                {"24809"},
                {"24810"},
                {"24811"},
                {"24812"},
                {"24814"},
                {"24815"},
                {"24816"},
                {"24817"},
                {"24818"},
                {"24819"},
                {"24820"},
                {"24821"},
                {"24822"},
                {"24823"},
                {"24824"},
                {"24825"},
                {"24828"},
                {"24829"},
                {"24830"},
                {"24831"},
                {"24832"},
                {"24835"},
                {"24837"},
                {"24838"},
                {"24839"},
                {"24840"},
                {"24841"},
                {"24842"},
                {"24843"},
                {"24844"},
                {"24845"},
                {"24846"},
                {"24847"},
                {"24848"},
                {"24849"},
                {"24851"},
                {"24852"},
                {"24853"},
                {"24854"},
                {"24855"},
                {"24856"},
                {"24857"},
                {"24859"},
                {"24861"},
                {"24862"},
                {"24863"},
                {"24864"},
                {"24865"},
                {"24866"},
                {"24867"},
                {"24868"},
                {"24869"},
                {"24870"},
                {"24871"},
                {"24872"},
                {"24873"},
                {"24874"},
                {"24876"},
                {"24877"},
                {"24878"},
                {"24879"},
                {"24880"},
                {"24881"},
                {"24882"},
                {"24883"},
                {"24884"},
                {"24885"},
                {"24888"},
                {"24889"},
                {"24890"},
                {"24892"},
                {"24893"},
                {"24894"},
                {"24895"},
                {"24896"},
                {"24897"},
                {"24905"},
                {"24906"},
                {"24907"},
                {"24908"},
                {"24909"},
                {"24910"},
                {"24911"},
                {"24912"},
                {"24913"},
                {"24914"},
                {"24915"},
                {"24916"},
                {"24917"},
                {"24918"},
                {"24919"},
                {"24920"},
                {"24921"},
                {"24922"},
                {"24923"},
                {"24924"},
                {"24925"},
                {"24927"},
                {"24928"},
                {"24929"},
                {"24930"},
                {"24931"},
                {"24932"},
                {"24934"},
                {"24935"},
                {"24937"},
                {"24939"},
                {"24940"},
                {"24941"},
                {"24942"},
                {"24943"},
                {"24944"},
                {"25016"},
                {"39490"},
                {"39493"},
                {"39494"},
                {"39495"},
                {"39496"},
                {"39497"},
                {"39501"},
                {"39539"},
                {"39548"},
                {"39577"},
                {"39665"},
                {"39667"},
                {"39668"},
                {"39669"},
                {"39670"},
                {"39671"},
                {"39672"},
                {"39673"},
                {"39674"},
                {"39675"},
                {"39677"},
                {"39684"},
                {"39686"},
                {"39687"},
                {"39688"},
                {"39689"},
                {"39690"},
        });
    }

    /**
     * Created in setUp and stopped in stopHost, so every test runs against its own host.
     */
    private PodcastHost host;

    /**
     * Set once per instance from the parameter row, and used to pick the classes, playlists and
     * feed file.
     */
    private final String id;
    /**
     * Rebuilt before every test; its audioService and cacheService fields are what the assertions
     * inspect.
     */
    private PodcastScreens screens;

    public PodcastScreensTest(String id) {
        this.id = id;
    }

    /**
     * The host starts before PodcastScreens is built, and both exist before any screen is
     * launched.
     */
    @Before
    public void setUp() throws Exception {
        host = PodcastHost.start();
        screens = new PodcastScreens();
    }

    /**
     * JUnit runs this after every test, passing or failing, so each host started in setUp is
     * stopped.
     */
    @After
    public void stopHost() {
        host.stop();
    }

    /**
     * The empty suffix selects the list screen; asSubclass throws ClassCastException if the
     * resolved class is not an Activity.
     */
    private Activity startScreen() throws Exception {
        return screens.start(PodcastScreens.podcastClass(id, "").asSubclass(Activity.class));
    }

    @Test
    public void screenFillsItsListFromItsFeed() throws Exception {
        Activity screen = startScreen();

        // Fetches by id the playlist that the screen loaded; a feed with no items fails the size
        // check.
        Playlist playlist = PodcastScreens.managerPlaylist(id);
        assertTrue(playlist.size() > 0);
        // Episode URIs must come from the local host started in setUp.
        assertTrue(playlist.getUri(0).startsWith("http://127.0.0.1:8089/"));
        RecyclerView list = PodcastScreens.layOut(screen);
        assertEquals(playlist.size(), list.getAdapter().getItemCount());
        // Row 0, as laid out by layOut, must show the first episode's title.
        TextView firstTitle = (TextView) list.getChildAt(0).findViewById(R.id.title_text);
        assertEquals(playlist.getItem(0).title, firstTitle.getText().toString());
        // The list's title is its feed's channel title.
        String feed = new String(Files.readAllBytes(Paths.get("stubs", "www", "podcast" + id, "feed.xml")), "UTF-8");
        // indexOf finds the first <title>, and adding 7 skips its seven characters, so
        // <title>Sermons</title> yields Sermons. The channel title must therefore come before any
        // item title in the feed.
        assertEquals(feed.substring(feed.indexOf("<title>") + 7, feed.indexOf("</title>")), playlist.title);

        // A play request that waits for this list (the service holding none, as after a restart)
        // plays the list that a refresh from the menu expands.
        PodcastScreens.registerEpisodes(playlist);
        screens.audioService.setPlaylist(null);
        // The request uses flags 0 and start id 1 and carries only the playlist id, so the refresh
        // below is what supplies the episodes to play.
        screens.audioService.onStartCommand(new Intent(AudioService.ACTION_PLAY)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id), 0, 1);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // runServices carries out the work queued by the refresh before the state is read.
        screens.runServices();
        assertEquals(AudioService.PlaybackState.Playing, screens.audioService.getState());
    }

    @Test
    public void playsPausesMovesToTheNextEpisodeAndCyclesRepeat() throws Exception {
        Activity screen = startScreen();
        // The playlist is taken from the audio service, so the episodes registered are the ones it
        // will play.
        Playlist playlist = screens.audioService.getPlaylist();
        PodcastScreens.registerEpisodes(playlist);

        screens.click(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, screens.audioService.getState());
        assertTrue(screens.audioService.getCurrentItem().isSameAs(playlist.getItem(0)));

        screens.click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, screens.audioService.getState());

        // Next from Paused moves to item 1 and plays, so the feed needs at least two episodes.
        screens.click(screen, R.id.next);
        assertEquals(AudioService.PlaybackState.Playing, screens.audioService.getState());
        assertTrue(screens.audioService.getCurrentItem().isSameAs(playlist.getItem(1)));

        // The repeat indicator cycles OFF -> ONE_TRACK -> ALL_TRACKS -> OFF.
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[]{Playlist.RepeatMode.ONE_TRACK,
                Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
            // Starting at OFF, the third click must land on OFF again, which also checks that the
            // cycle has exactly three steps.
            screens.click(screen, R.id.indicator_repeat);
            assertEquals(mode, screens.audioService.getPlaylist().repeatMode);
        }
    }

    @Test
    public void firstRowDownloadsItsEpisode() throws Exception {
        // Set before startScreen, so the screen is created with external storage reported as
        // mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity screen = startScreen();
        // contextItem gives null when row 0's context menu has no item with that title, and the
        // NO_DOWNLOADS screens must give null.
        MenuItem download = EpisodeCacheTest.contextItem(screen, 0, R.string.audio_context_menu_download);
        if (NO_DOWNLOADS.contains(id)) {
            assertNull(download);
            // The rest of the test needs a download, so these screens stop here.
            return;
        }
        assertNotNull(download);

        screen.onContextItemSelected(download);
        // Runs the download queued by the menu choice before the cache is checked.
        screens.runServices();

        String uri = PodcastScreens.managerPlaylist(id).getUri(0);
        // The download must leave both a DOWNLOADED status and a file on disk for the episode's
        // URI.
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, screens.cacheService.getStatus(uri));
        assertTrue(screens.cacheService.hasLocalFile(uri));

        // The episode's screen then offers Delete, not Download.
        PodcastScreens.layOut(screen).getChildAt(0).performClick();
        // The episode screen is built from the intent that the row click started, so it gets the
        // same extras; setup takes it through create, start and resume.
        Activity episode = Robolectric.buildActivity(PodcastScreens.podcastClass(id, "_Episode").asSubclass(Activity.class),
                shadowOf(screen).getNextStartedActivity()).setup().get();
        screens.runServices();
        Menu menu = ((Toolbar) episode.findViewById(R.id.action_bar)).getMenu();
        assertTrue(menu.findItem(R.id.delete).isVisible());
        assertFalse(menu.findItem(R.id.download).isVisible());

        // Played from the list, the downloaded episode plays from its file in the cache.
        String path = screens.cacheService.getFilePath(uri);
        PodcastScreens.registerEpisodes(PodcastScreens.managerPlaylist(id));
        PodcastScreens.registerFile(path);
        screen.onContextItemSelected(EpisodeCacheTest.contextItem(screen, 0, R.string.audio_context_menu_play));
        screens.runServices();
        // The player source must be the cache file, not the episode URI, and the message names the
        // path on failure.
        assertEquals("plays from " + path, DataSource.toDataSource(path), screens.playerSource());
        // Stop comes before Delete, so the file is removed with nothing playing.
        screens.click(screen, R.id.stop);

        // The File is built from the path read while the episode was still cached.
        File file = new File(path);
        screen.onContextItemSelected(EpisodeCacheTest.contextItem(screen, 0, R.string.audio_context_menu_delete));
        // Delete is polled up to 100 times at 20 ms each, about 2 s in all, running services on
        // each pass and leaving as soon as the local file is gone.
        for (int i = 0; i < 100 && screens.cacheService.hasLocalFile(uri); i++) {
            Thread.sleep(20);
            screens.runServices();
        }
        assertFalse(screens.cacheService.hasLocalFile(uri));
        // Both the cache's record and the file itself must be gone.
        assertFalse(file.exists());
    }

    @Test
    public void rowOpensItsEpisodeScreenWhichPlaysIt() throws Exception {
        Activity screen = startScreen();
        RecyclerView list = PodcastScreens.layOut(screen);

        // Row 1 is clicked, so the episode checked is item 1 and the feed needs at least two
        // episodes.
        list.getChildAt(1).performClick();

        Intent opened = shadowOf(screen).getNextStartedActivity();
        Class<? extends Activity> episodeClass = PodcastScreens.podcastClass(id, "_Episode").asSubclass(Activity.class);
        // The click must start the _Episode class for the same id.
        assertEquals(episodeClass.getName(), opened.getComponent().getClassName());
        // Built from the started intent, so the screen reads the same extras the row click set.
        Activity episode = Robolectric.buildActivity(episodeClass, opened).setup().get();
        AudioItem item = PodcastScreens.managerPlaylist(id).getItem(1);
        assertEquals(item.title, ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
        assertEquals(item.description, ((TextView) episode.findViewById(R.id.description_text)).getText().toString());
        // Its total time is the duration, given in seconds, as m:ss (1500 shows as 25:00).
        assertEquals(item.duration / 60 + ":" + String.format("%02d", item.duration % 60),
                ((TextView) episode.findViewById(R.id.time_total)).getText().toString());

        // Pending service work runs first, so getPlaylist below returns the list as it stands once
        // the episode screen has started.
        screens.runServices();
        PodcastScreens.registerEpisodes(screens.audioService.getPlaylist());
        screens.click(episode, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, screens.audioService.getState());
        // The episode screen plays its own episode, item 1, not the list's first item.
        assertTrue(screens.audioService.getCurrentItem().isSameAs(item));
    }
}
