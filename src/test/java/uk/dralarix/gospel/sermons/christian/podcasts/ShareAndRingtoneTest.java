/*
 * Robolectric tests that pick the share or ringtone entry on podcast screens and check what
 * follows: the send intent's text, or the ringtone setting, the media-store insert and a toast.
 * Each test starts a local PodcastHost and then Podcast24802 through PodcastScreens, and the host
 * is stopped after every test. The ringtone test swaps the "media" authority for MediaStoreStandIn
 * and registers resolver streams on its URI, so the copied audio bytes can be counted.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import uk.dralarix.gospel.sermons.christian.podcasts.stubs.PodcastHost;

/**
 * Sharing an episode and setting it as the ringtone from Podcast24802's list, and sharing
 * from Podcast24879's episode screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareAndRingtoneTest {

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

    @Test
    public void shareSendsTheEpisode() {
        // Selects the share entry directly instead of long-pressing a row.
        screen.onContextItemSelected(EpisodeCacheTest.contextItem(screen, 2, R.string.audio_context_menu_share));

        // The screen's started intent is the send intent, and the shared text travels as
        // EXTRA_TEXT.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, chooser.getAction());
        assertEquals("text/plain", chooser.getType());
        assertEquals("Listening to The Prodigal Son (Mar 17, 2024) http://127.0.0.1:8089/podcast24802/prodigal.mp3",
                chooser.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void podcast24879EpisodeShareNamesTheArtistThenTheDateOnce() throws Exception {
        Podcast24879 list = screens.start(Podcast24879.class);
        // Clicking the first row starts the episode activity, whose intent is then taken to build
        // it.
        PodcastScreens.layOut(list).getChildAt(0).performClick();
        Podcast24879_Episode episode = Robolectric.buildActivity(Podcast24879_Episode.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        // Queued service work runs before the playlist entry is edited.
        screens.runServices();
        // The feed names no artist; a stored playlist can carry one for the episode.
        PodcastScreens.managerPlaylist("24879").getItem(0).artist = "Gospel Sermons";

        assertTrue(shadowOf(episode).clickMenuItem(R.id.share));

        // With an artist, the parentheses hold the artist, then a comma, then the date, and the
        // date appears just once.
        assertEquals("Listening to The Sower (Gospel Sermons, Mar 3, 2024) http://127.0.0.1:8089/podcast24802/sower.mp3",
                shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void podcast24832EpisodeShareNamesTheDateOnce() throws Exception {
        Podcast24832 list = screens.start(Podcast24832.class);
        PodcastScreens.layOut(list).getChildAt(0).performClick();
        Podcast24832_Episode episode = Robolectric.buildActivity(Podcast24832_Episode.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        screens.runServices();

        assertTrue(shadowOf(episode).clickMenuItem(R.id.share));

        // Without an artist the parentheses hold the date alone.
        assertEquals("Listening to The Sower (Mar 3, 2024) http://127.0.0.1:8089/podcast24802/sower.mp3",
                shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * The device's media store, as far as SetRingtoneService and RingtoneManager use it.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        static final Uri SOUND = Uri.parse("content://media/external_primary/audio/media/1");
        /**
         * Static, holding the values of the latest insert so the test can check is_ringtone and
         * relative_path.
         */
        static ContentValues inserted;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted = values;
            return ContentUris.withAppendedId(uri, 1);
        }

        @Override
        public String getType(Uri uri) {
            // Reports the inserted mime_type, or null before any insert.
            return inserted != null ? inserted.getAsString("mime_type") : null;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // No rows are ever returned.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void ringtoneIsSetOnceWritingSettingsIsAllowed() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(screens.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Bytes written to SOUND are captured here, and the supplier replays them for any later
        // read of the same URI.
        shadowOf(screens.app.getContentResolver()).registerOutputStream(MediaStoreStandIn.SOUND, written);
        shadowOf(screens.app.getContentResolver()).registerInputStreamSupplier(MediaStoreStandIn.SOUND,
                () -> new ByteArrayInputStream(written.toByteArray()));
        // Writes to the ringtone cache URI go to a discarded stream.
        shadowOf(screens.app.getContentResolver()).registerOutputStream(Settings.System.RINGTONE_CACHE_URI, new ByteArrayOutputStream());
        AppOpsManager appOps = screens.app.getSystemService(AppOpsManager.class);
        // WRITE_SETTINGS starts out errored, so the screen has to ask for it before setting
        // anything.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screens.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // Podcast24802 is built with ringtones off; this is the screen as built with them on.
        ReflectionHelpers.setField(screen, "ringtoneEnabled", true);

        // Group 1, item 0 carries the ringtone entry.
        screen.onContextItemSelected(new ContextMenuBuilder(screen).add(1, 0, 0, R.string.audio_context_menu_ringtone));
        AlertDialog asked = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) asked.findViewById(android.R.id.message)).getText().toString());
        asked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets work posted by the button click run, so the settings intent
        // is started.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // While the permission is still refused, no ringtone has been set.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        // The permission is allowed before the result comes back, the way it would be after the
        // user granted it in settings.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screens.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // The copy and the ringtone update complete once the services run.
        screens.runServices();

        assertEquals(MediaStoreStandIn.SOUND, RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
        assertEquals(Boolean.TRUE, MediaStoreStandIn.inserted.getAsBoolean("is_ringtone"));
        assertEquals("Ringtones", MediaStoreStandIn.inserted.getAsString("relative_path"));
        // The byte count written equals the stub file's size, so the whole episode was copied.
        assertEquals(Files.size(Paths.get("stubs/www/podcast24802/sower.mp3")), written.size());
        assertEquals("Ringtone set to The Sower", ShadowToast.getTextOfLatestToast());
    }
}
