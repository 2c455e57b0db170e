/*
 * Settings activity that shows PodcastPreferencesFragment under a toolbar. It also offers a static
 * getPlayMode that other code can call to read the chosen play mode from the default shared
 * preferences.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
		
	protected Toolbar toolbar;

	/**
	 * Returns STREAM when no value is stored. A stored value must be a PlayMode name, as written
	 * under the same DEFAULT_PLAY_MODE key by the fragment's list preference.
	 */
	public static PlayMode getPlayMode(final Context context) {	
		PlayMode result = PlayMode.STREAM;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null) {
			result = PlayMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
		}	
		return result;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.podcast_preferences_layout);
		
        // Puts the preference fragment into the layout's content container.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();
        
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
        	setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
        	actionBar.getDisplayOptions();
        	actionBar.setHomeButtonEnabled(false);
        	actionBar.hide();
        	actionBar.setDisplayHomeAsUpEnabled(true);
        	actionBar.show();
			
			actionBar.setTitle(R.string.options_menu_preferences);
        }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow enabled above closes this screen.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
	
	  @Override
	  public void onResume() {		  
	    super.onResume();
	  }

	  @Override
	  public void onStart() {
	    super.onStart();
	    Analytics.trackScreen(this, "Podcast Settings");
	  }	
	  
	  @Override
	  public void onStop() {
	    super.onStop();
	    AdLoader.onActivityStop(this);
	  }
}
