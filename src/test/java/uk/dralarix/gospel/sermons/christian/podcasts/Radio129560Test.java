/*
 * Drives the Radio129560 screen through PodcastScreens and checks three things: which stream it
 * plays, how its repeat and shuffle indicators change the playlist, and what its now-playing
 * dialog shows. setUp reads the stream URI from the screen's track-file resource array and
 * registers it with Robolectric's ShadowMediaPlayer before any screen starts, so the shadow player
 * has media info for it. Tests that need a status page start a RadioStation first and keep it in
 * the station field. The @After method stops that station even when an assertion fails.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import uk.dralarix.gospel.sermons.christian.podcasts.stubs.RadioStation;

/**
 * The radio screen plays the station's stream, and its now-playing dialog shows what the station's
 * status page reports (the station stand-in in stubs/).
 */
@RunWith(RobolectricTestRunner.class)
public class Radio129560Test {

    /** The stream has no end; an hour stands for it in the MediaPlayer shadow. */
    private static final int STREAM_MILLISECONDS = 3600000;

    /**
     * Null unless a test started a station; stopStation acts only when it is set.
     */
    private RadioStation station;
    private PodcastScreens screens;
    private String stream;

    @Before
    public void setUp() {
        screens = new PodcastScreens();
        stream = screens.app.getResources().getStringArray(R.array.Radio129560_track_files)[0];
        // Must run before screens.start, because the shadow player knows only data sources
        // registered this way. The MediaInfo takes the duration first and then a preparation delay
        // of zero.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(STREAM_MILLISECONDS, 0));
    }

    @After
    public void stopStation() {
        if (station != null) {
            station.stop();
        }
    }

    @Test
    public void screenPlaysTheStationsStreamAndStops() throws Exception {
        Radio129560 radio = screens.start(Radio129560.class);

        // A fresh start plays the list's first track: the station's stream.
        assertEquals(AudioService.PlaybackState.Playing, screens.audioService.getState());
        // The current item must equal the first resource entry read in setUp, which ties the
        // screen's playlist to that array.
        assertEquals(stream, screens.audioService.getCurrentItem().uri);
        assertEquals("Gospel Radio Live", screens.audioService.getCurrentItem().title);

        screens.click(radio, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, screens.audioService.getState());
    }

    @Test
    public void repeatIndicatorCyclesAndShuffleIndicatorTurnsShuffleOnAndOff() throws Exception {
        Radio129560 radio = screens.start(Radio129560.class);
        Playlist playlist = screens.audioService.getPlaylist();

        // Each click advances the repeat mode one step, so this array's order is the cycle order.
        // Three clicks are expected to pass ONE_TRACK and ALL_TRACKS and come back to OFF.
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[]{Playlist.RepeatMode.ONE_TRACK,
                Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
            screens.click(radio, R.id.indicator_repeat);
            assertEquals(mode, playlist.repeatMode);
        }

        // Shuffle toggles: the first click turns it on and the second restores SEQUENTIAL.
        screens.click(radio, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        screens.click(radio, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
    }

    /** Picks "track info" from the stream's context menu and waits for the dialog it ends in. */
    private View nowPlayingDialog(Radio129560 radio) throws Exception {
        // Position 0 is the stream, the playlist's first entry. The dialog appears only later,
        // which is why the loop below waits for it.
        radio.onContextItemSelected(EpisodeCacheTest.contextItem(radio, 0, R.string.audio_context_menu_track_info));
        // Polls up to 500 rounds of 10 ms, about five seconds, idling the main looper each round
        // so work posted there runs. A dialog counts only once it is showing and contains
        // shoutcast_text, which tells it apart from any other dialog.
        for (int i = 0; i < 500; i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.shoutcast_text) != null) {
                // Returns the root view so that both title_text and shoutcast_text can be looked
                // up from it.
                return dialog.findViewById(R.id.shoutcast_text).getRootView();
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("no track info dialog");
    }

    /**
     * Throws NullPointerException if the id is absent and ClassCastException if the view is not a
     * TextView.
     */
    private static String text(View dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void nowPlayingDialogShowsWhatTheStationReports() throws Exception {
        station = RadioStation.start();
        Radio129560 radio = screens.start(Radio129560.class);

        View dialog = nowPlayingDialog(radio);

        // The title is the playlist title, a blank line, and then the station's artist and title
        // joined by a dash.
        assertEquals("Gospel Radio Live\n\n" + RadioStation.ARTIST + " - " + RadioStation.TITLE, text(dialog, R.id.title_text));
        // Five status lines are joined by newlines in this fixed order. Listener counts are
        // expected to be zero, while the maximum listeners and the bitrate come from RadioStation.
        assertEquals(radio.getString(R.string.metadata_status_online) + "\n"
                + radio.getString(R.string.metadata_current_listeners, 0, 0) + "\n"
                + radio.getString(R.string.metadata_peak_listeners, 0) + "\n"
                + radio.getString(R.string.metadata_max_listeners, RadioStation.MAX_LISTENERS) + "\n"
                + radio.getString(R.string.metadata_bitrate, RadioStation.BITRATE), text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void nowPlayingDialogWhenTheStationIsOffTheAirOrDoesNotAnswer() throws Exception {
        // An off-air station still answers, so the station section is expected to show, with the
        // offline status as its first line.
        station = RadioStation.startOffAir();
        Radio129560 radio = screens.start(Radio129560.class);

        View dialog = nowPlayingDialog(radio);
        assertEquals("Gospel Radio Live", text(dialog, R.id.title_text));
        assertEquals(radio.getString(R.string.metadata_status_offline),
                text(dialog, R.id.shoutcast_text).split("\n")[0]);

        // With the station stopped nothing answers. A fresh PodcastScreens starts a second screen
        // against that silence.
        station.stop();
        // Cleared so that stopStation does not stop the same station a second time.
        station = null;
        radio = new PodcastScreens().start(Radio129560.class);
        dialog = nowPlayingDialog(radio);
        // No status page: the dialog has the title alone, without the station's section.
        assertEquals("Gospel Radio Live", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }
}
