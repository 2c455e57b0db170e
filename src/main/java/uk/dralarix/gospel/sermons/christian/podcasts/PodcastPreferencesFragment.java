/*
 * Preference screen inflated from the podcast_prefs XML, which keeps each list preference's
 * summary showing its selected entry. The change listener is registered in onResume and removed in
 * onPause, so updates arrive only while the screen is visible.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
                                        implements SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference playModePreference =  null;
	
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    	
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.podcast_prefs);
        
        PreferenceFragmentSetup.apply(this);
        
    	// Get preference
    	playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    	
    }
    
    @Override
    public void onPause() {
        super.onPause();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			prefs.unregisterOnSharedPreferenceChangeListener(this);		
		}		
    }

    @Override
    public void onResume() {
    	super.onResume();
    	
		// Show the selected play mode as summary
    	playModePreference.setSummary((CharSequence) playModePreference.getEntry().toString());

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			prefs.registerOnSharedPreferenceChangeListener(this);		
		}		
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Handles any changed key that maps to a ListPreference, not only the play mode, and shows
		// its selected entry as the summary.
		Preference preference = findPreference(key);
		if (preference instanceof ListPreference) {
			preference.setSummary(((ListPreference) preference).getEntry());
		}	
	}
}
