package uk.dralarix.gospel.sermons.christian.podcasts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import uk.dralarix.gospel.sermons.christian.podcasts.stubs.PodcastHost;

/**
 * The track-info dialog of Podcast24802: an episode's tags, read from its remote file,
 * and an episode without any. Podcast24802 handles the track-info entry (group 6, as
 * Radio129560 adds it) though its own list menu does not offer it. Podcast24943's dialog replaces
 * its progress spinner.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoDialogTest {

    private PodcastHost host;
    private PodcastScreens screens;
    private Podcast24802 screen;

    @Before
    public void setUp() throws Exception {
        host = PodcastHost.start();
        screens = new PodcastScreens();
        screen = screens.start(Podcast24802.class);
    }

    @After
    public void stopHost() {
        host.stop();
    }

    private View showTrackInfo(int row) throws Exception {
        return showTrackInfo(screen, row);
    }

    private static View showTrackInfo(Activity screen, int row) throws Exception {
        MenuItem trackInfo = new ContextMenuBuilder(screen).add(6, row, 0, R.string.audio_context_menu_track_info);
        screen.onContextItemSelected(trackInfo);
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog.findViewById(R.id.scrollview);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no track-info dialog");
    }

    private static String text(View dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void dialogShowsTheEpisodesTitleTag() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:8089/podcast24802/sower.mp3",
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Parable of the Sower (Matthew 13)");
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:8089/podcast24802/sower.mp3",
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Gospel Sermons");

        View dialog = showTrackInfo(0);

        String eol = System.getProperty("line.separator");
        assertEquals("The Sower" + eol + eol + "Parable of the Sower (Matthew 13)", text(dialog, R.id.title_text));
        assertEquals("On the parable of the sower.", text(dialog, R.id.description_text));
    }

    /** Podcast24943 (track info in group 6 too): the info dialog takes the place of the progress dialog. */
    @Test
    public void podcast24943InfoDialogRemovesTheProgressDialog() throws Exception {
        Podcast24943 other = screens.start(Podcast24943.class);

        View dialog = showTrackInfo(other, 1);

        assertEquals("On the parable of the good Samaritan.", text(dialog, R.id.description_text));
        // Unlike Android, Robolectric's removeDialog only forgets the managed dialog (it stays shown).
        assertNull("progress dialog (id 3) not removed", shadowOf(other).getDialogById(3));
    }

    /** Podcast39689: a live stream whose status page cannot be had shows its title alone in place of the progress dialog. */
    @Test
    public void podcast39689StreamWithoutStatusPageShowsItsTitleOnly() throws Exception {
        Podcast39689 other = screens.start(Podcast39689.class);
        AudioItem stream = PodcastScreens.managerPlaylist("39689").getItem(0);
        stream.type = AudioItem.TrackType.STREAM;
        // The podcast host has no status page (/7.html).
        stream.uri = "http://127.0.0.1:8089/podcast39689/live";

        View dialog = showTrackInfo(other, 0);

        assertNull("progress dialog (id 3) not removed", shadowOf(other).getDialogById(3));
        assertEquals(stream.title, text(dialog, R.id.title_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
    }

    /** Podcast39690: an asset episode that cannot be opened shows its title and description. */
    @Test
    public void podcast39690UnreadableAssetShowsItsDescription() throws Exception {
        Podcast39690 other = screens.start(Podcast39690.class);
        AudioItem episode = PodcastScreens.managerPlaylist("39690").getItem(0);
        episode.type = AudioItem.TrackType.ASSET;
        episode.uri = "missing.mp3";

        View dialog = showTrackInfo(other, 0);

        assertEquals(episode.title, text(dialog, R.id.title_text));
        assertEquals(episode.description, text(dialog, R.id.description_text));
    }

    @Test
    public void episodeWithoutTagsShowsItsTitleOnly() throws Exception {
        View dialog = showTrackInfo(1);

        assertEquals("The Good Samaritan", text(dialog, R.id.title_text));
        assertEquals(null, text(dialog, R.id.artist_text));
        assertEquals(null, text(dialog, R.id.album_text));
        assertEquals(null, text(dialog, R.id.year_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
        assertEquals("On the parable of the good Samaritan.", text(dialog, R.id.description_text));
    }
}
