/*
 * Starts Podcast39671 against the local podcast host, opens its dialog 3 directly and checks that
 * the alert then showing carries the no-track-selected error text.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import uk.dralarix.gospel.sermons.christian.podcasts.stubs.PodcastHost;

/**
 * Podcast39671 reports a track-info request that has no track (its progress dialog 3 shown with
 * no pending item) in an alert through AndromoActivity.showAlertDialog.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoAlertTest {

    /**
     * Started before and stopped after every test: PodcastHost binds the fixed port 8089, so a
     * host left running would make the next start fail to bind.
     */
    private PodcastHost host;

    @Before
    public void setUp() throws Exception {
        host = PodcastHost.start();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    @Test
    public void trackInfoWithoutATrackShowsTheUnexpectedErrorAlert() throws Exception {
        Podcast39671 screen = new PodcastScreens().start(Podcast39671.class);

        screen.showDialog(3);
        // Runs what is queued on the main looper, so the alert exists before the latest dialog is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        TextView message = (TextView) alert.findViewById(android.R.id.message);
        // Compared with the resource through getString, so the check follows the string's value
        // rather than copying it.
        assertEquals(screen.getString(R.string.unexpected_error_no_track_selected), message.getText().toString());
    }
}
