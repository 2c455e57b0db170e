/*
 * Builds the PodcastPreferences activity and finds its preference fragment. It checks the title,
 * and the play-mode list preference's summary before and after DOWNLOAD is chosen. It also checks
 * that getPlayMode reads the choice back. A second test shows that the mode is STREAM when nothing
 * has been chosen.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import static org.junit.Assert.assertEquals;

import android.support.v7.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

	@Test
	public void settingsScreenShowsThePlayModeWithItsChoiceAsSummary() {
		PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
		assertEquals(activity.getString(R.string.options_menu_preferences), activity.getSupportActionBar().getTitle().toString());
		PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
		ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
		assertEquals(activity.getString(R.string.audio_context_menu_stream), playMode.getSummary().toString());

		// The summary follows the chosen entry's text, and getPlayMode sees the stored choice.
		playMode.setValue("DOWNLOAD");
		assertEquals(activity.getString(R.string.audio_context_menu_download_and_play), playMode.getSummary().toString());
		assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(activity));
	}

	@Test
	public void playModeIsStreamUntilOneIsChosen() {
		// A fresh application has no stored mode, so this is the default that getPlayMode falls
		// back to.
		assertEquals(PlayMode.STREAM, PodcastPreferences.getPlayMode(org.robolectric.RuntimeEnvironment.getApplication()));
	}
}
