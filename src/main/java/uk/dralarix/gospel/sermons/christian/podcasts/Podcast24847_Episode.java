/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching.
 * The activity binds to AudioService for playing, pausing, seeking and stopping, and to
 * AudioCacheService for download state and saved positions. Both bindings and three local
 * broadcast receivers are set up in onStart and torn down in onStop. Broadcasts from the player,
 * the downloader and the cache feed back into the status text, seek bar, play/pause buttons and
 * the visibility of options-menu items. currentTrack, the index on screen, is the key most
 * handlers compare against, and they skip or reset the display for other tracks and files.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Episode screen for the Podcast24847 feed; player type 2 marks the playlist and the PLAY and
 * START requests this screen sends, and AudioServiceReceiver compares it to decide whether a state
 * change is its own.
 */
public class Podcast24847_Episode extends AndromoActivity  {

	/**
	 * Shared by every instance; when false, onPrepareOptionsMenu hides the download, cancel and
	 * delete items and the context menu omits its two download entries.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * One ad gate for all instances of this class, consulted by shouldShowAds.
	 */
	private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();
	
	/**
	 * Position of this activity in the app's activity list, looked up in onCreate while still -1
	 * and used to name the analytics category in showTrack.
	 */
	int podcastId = -1;
	
    /**
     * Playlist index of the episode on screen; -1 means nothing is shown yet. Only showTrack sets
     * it, and only after the item exists; it is saved under the key Track.
     */
    private int currentTrack = -1;

	/**
	 * Decides whether the options menu keeps the share entry pinned as an action or removes it.
	 */
	private boolean showShare = true;

    /**
     * Default until onStart reads the user's preference; startPlayback uses it to choose between
     * streaming and downloading an uncached remote episode.
     */
    private PlayMode playMode = PlayMode.STREAM;
    
    /**
     * Comes from Podcast24847_PlaylistManager and may be swapped for the service's own copy when
     * the service connects and reports the same playlist.
     */
    private Playlist playlist;
    
    /**
     * Used only to post the delayed status restore after a deletion broadcast.
     */
    private final Handler handler = new Handler();
    
    private AudioService audioService;
    /**
     * audioServiceBound turns true in onServiceConnected; audioBindRequested covers the gap
     * between bindService and that callback so onStart does not bind twice. onStop clears both.
     */
    private boolean audioServiceBound;
    private boolean audioBindRequested;
	
	private AudioCacheService audioCacheService;
	/**
	 * Same bound and requested pair for AudioCacheService; the service reference is null whenever
	 * the binding is down, so callers check it before use.
	 */
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	/**
	 * Tint for the controls and texts, replaced in applyColors; it keeps its previous value when
	 * the toolbar theme attribute cannot be resolved.
	 */
	private int themeColor = -536870913;
	/**
	 * Last header colour passed to applyThemeColors; it is stored only when it is not -1.
	 */
	private int headerColor;
	
	// GUI controls
	
	private PlayClickListener playClickListener = new PlayClickListener();
	/**
	 * One pair of listeners is reused: onCreate attaches them to the buttons, and updatePlayPause
	 * swaps which one the buttons container uses.
	 */
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	/**
	 * These views are looked up lazily and then cached; onStop nulls statusTextView and seekBar so
	 * they are fetched again on the next start.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	/**
	 * Next visibility to apply; it flips after each tick, so the time alternates between shown and
	 * hidden.
	 */
	private boolean timeBlinkVisible;
	// Toggles the visibility of the current time while playback is paused
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
    	@Override
        public void run() {
    		// The tick does nothing until setCurrentTime has looked up the view for the first
    		// time.
    		if (currentTimeView != null) {
        		currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
    			timeBlinkVisible = !timeBlinkVisible;
    		}
    	}
	});
	private TextView statusTextView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Container around the controls; its click listener follows the play state, so a tap anywhere
	 * on it plays or pauses.
	 */
	private View buttonsView;
	/**
	 * Download bar, shown only while a PROGRESS broadcast reports a known total and the count is
	 * still below it.
	 */
	private ProgressBar downloadProgress;
	
	// Menu items
	
	private MenuItem gotoCurrentItem;
	/**
	 * Options-menu items captured in onCreateOptionsMenu; they stay null until the menu is first
	 * built, so every update checks them.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	// Broadcast receivers
	
    private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Receivers are created and registered with the local broadcast manager in onStart, then
	 * unregistered and nulled in onStop; the null checks stop a second onStart from registering
	 * them twice.
	 */
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Set in onCreate; onStart and onStop rely on it being present.
	 */
	private LocalBroadcastManager localBroadcastManager;
    
    /**
     * Paints the episode header and the controls strip with headerColor unless it is -1, then
     * tints the controls with textColor; a textColor of -1 makes applyColors fall back to the
     * toolbar theme.
     */
    @Override
	protected final void applyThemeColors(int headerColor, int textColor) {
		if (headerColor != -1) {
			this.headerColor = headerColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(this.headerColor);
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null)
				episodeHeader.setBackgroundColor(this.headerColor);
		}
		applyColors(textColor);
	}

	/**
	 * Plays the episode on screen in the current play mode and logs a Play event.
	 */
	final class PlayClickListener implements View.OnClickListener {
		private PlayClickListener() {
		}

		@Override
		public final void onClick(View v) {
			startPlayback(playMode);
			Analytics.logEvent("Podcast Episode", "Play", "Podcast24847");
		}
	}

	/**
	 * Pauses only if the service is on this playlist and track; pausePlayback ignores the tap
	 * otherwise.
	 */
	final class PauseClickListener implements View.OnClickListener {
		private PauseClickListener() {
		}

		@Override
		public final void onClick(View v) {
			pausePlayback();
		}
	}
	
    @Override
	protected final boolean isHomeActivity() {
		return true;
	}
    
	/**
	 * Class names of the app's activities, read from a string array resource.
	 */
	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
    
	@Override
	protected final boolean shouldShowAds() {
		// Delegates to the shared gate with the key none.
		return adGate.isAllowed(this, "none");
	}

	@Override
	protected final String getActivityType() {
		return "Podcast Episode";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Podcast24847_activity_title);
	}

	/**
	 * Loads the base ads, then a banner into the content ad slot.
	 */
	@Override
	public final void loadAds() {
		super.loadAds();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
    /**
     * Adds an entry only when the menu has none with that id, so branches that offer the same
     * action, such as pause, can both call it without creating a duplicate.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId) {
        MenuItem item = menu.findItem(id);
        if (item == null) {
            menu.add(0, id, 0, titleId);
        }        
    }
    
	/**
	 * Handles the numeric ids added in onCreateContextMenu. The cases that break instead of
	 * returning (stream, play, and a download-and-play that was actually started) fall through to
	 * the Play analytics event at the end; every other case returns without logging.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent i;
		switch (item.getItemId()) {
		
			case 14: // stream
				startPlayback(PlayMode.STREAM);
				break;

			case 15: // play
				startPlayback(playMode);
				break;
				
			case 16: // pause
				// Pause applies only when the service is on this very track.
				if (isPlayingCurrentTrack())
				{
					pausePlayback();
				}
				return true;
				
			case 17: // stop
				// Stop is sent to the service as an intent, and only while the service holds this
				// playlist.
				if (isPlayingPlaylist()) {
					i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(i);
				}
				return true;
				
			case 18: // rewind
				// Seeks the service to the start and records 0 as the cached position of the
				// playlist's current item. The bar is reset only when that playing track is also
				// the one on screen.
				if (isPlayingPlaylist())
				{
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						AudioItem currentTrackItem = playlist.getCurrentItem();
						if (currentTrackItem != null)
							audioCacheService.setProgress(currentTrackItem.uri, 0);
					}
					SeekBar seekBar = getSeekBar();
					if (seekBar != null && isPlayingCurrentTrack())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
				
			case 12: // download
				// With the cache service bound, the download starts directly; otherwise the same
				// request goes out as a DOWNLOAD intent carrying the URI and AUTOPLAY false.
				if (audioCacheService != null)
				{
					audioCacheService.startDownload(getCurrentFilename(), false);
				}
				else
				{
					i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFilename());
					i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
					startService(i);
				}
				return true;
			case 11: // download and play
				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(currentTrack);
					if (currentItem != null)
					{
						// A fresh request code keeps this PendingIntent from being matched to an
						// earlier one that differs only in its extras, which Android would
						// otherwise reuse.
						int autoPlayRequestCode = RequestCodes.next();
			            // The PendingIntent targets this playlist and track and is handed to the
			            // cache service, or put in the intent, as the autoplay action.
			            PendingIntent autoplayIntent = Podcast24847.buildPlayPendingIntent(this, playlist,
			            		currentTrack, currentItem.title, autoPlayRequestCode);
						if (audioCacheService != null)
						{
							audioCacheService.startDownloadWithAutoplay(getCurrentFilename(), false, true, autoplayIntent);
						}
						else
						{
							i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFilename());
							i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
							i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(i);
						}
						// Only a started request breaks out to log the Play event; a missing
						// playlist or item returns quietly.
						break;
					}
				}
				return true;
			case 13: // cancel download
				// Cancel has no intent fallback, so with the cache service unbound nothing
				// happens.
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFilename());
				}
				return true;
				
			case 19: // delete file
				// Delete follows the same pattern as download: a direct call when bound, otherwise
				// a DELETE intent for the service.
				if (audioCacheService != null)
				{
					audioCacheService.deleteItem(getCurrentFilename());
				}
				else
				{
					i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFilename());
					startService(i);
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}
		
		Analytics.logEvent("Podcast Episode", "Play", "Podcast24847");
        return true;
	}

	/**
	 * Builds the controls and listeners. Playlist loading, service binding and receiver
	 * registration are left to onStart, which runs after this.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast24847_activity_title);
        
        // The stub sits in the layout under music_controls and is replaced by the episode
        // controls; -1 equals View.NO_ID, so the inflated root keeps its own id. The stub is
        // hidden only if inflation returned nothing.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if(viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(-1);
            View inflatedView = viewStub.inflate();
            if(inflatedView == null) {
            	viewStub.setVisibility(View.GONE);
            }
        }		

        // Long-pressing play, pause or the container opens the episode context menu built in
        // onCreateContextMenu.
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
        	playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
        	pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if(buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if(buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        
        if (podcastId == -1)
        	podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24847");
        
        // Restores the index saved by onSaveInstanceState; onStart then calls showTrack with it
        // once the playlist is available.
        if (savedInstanceState != null)
        {
        	this.currentTrack = savedInstanceState.getInt("Track");
            if (playlist != null && currentTrack != -1) {
            	showTrack(currentTrack);
            }
        }
        
        if (playlist != null && currentTrack == -1)
        {
        	Intent intent = getIntent();
        	if (intent != null)
        	{
        		int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        		playlist = Podcast24847_PlaylistManager.getCurrentPlaylist();
        		showTrack(trackIndex);
        	}
        }
        
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));        
        
    	// The hardware volume keys adjust the music stream while this screen is in front.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
         
    	// -1 makes applyColors take the text colour from the toolbar theme.
    	applyColors(-1);
	}
	
	/**
	 * Sets themeColor and applies it to the controls. SRC_IN keeps each play and pause icon's
	 * shape but fills it with the colour, and the time, status, track and date texts get the same
	 * colour. -1 means the colour is resolved from the toolbar theme; if that attribute resolves
	 * to 0, the previous themeColor stays.
	 */
	private void applyColors(int color) {
		if (color == -1)
		{
			int toolbarThemeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarThemeAttr != 0)
			{
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
			}
		}
		else
			themeColor = color;
		
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		
		TextView time_current = (TextView)findViewById(R.id.time_current);
		if (time_current != null)
			time_current.setTextColor(themeColor);
		
		TextView status_text = (TextView)findViewById(R.id.status_text);
		if (status_text != null)
			status_text.setTextColor(themeColor);
		
		TextView time_total = (TextView)findViewById(R.id.time_total);
		if (time_total != null)
			time_total.setTextColor(themeColor);
		
		TextView track_text = (TextView)findViewById(R.id.track_text);
		if (track_text != null)
			track_text.setTextColor(themeColor);

		TextView date_text = (TextView)findViewById(R.id.date_text);
		if (date_text != null)
			date_text.setTextColor(themeColor);
	}

	/**
	 * Rebuilds the menu each time from the cache and playback state; without both the cache
	 * service and a playlist, only the header title is set. A remote episode with no local copy
	 * gets download, cancel, stream, pause and stop entries as they apply. An episode already on
	 * the device, or one that is not remote, gets play, pause and stop. Rewind and delete are then
	 * added for either kind.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(currentTrack);
			if (item != null && item.isRemote()
					&& !audioCacheService.hasLocalFile(getCurrentFilename())) {
				// The download entries need downloads enabled and a status that is not queued,
				// downloading, downloaded or playing.
				if (downloadEnabled && canStartDownload(getCurrentFilename())) {
					addMenuItem(menu, 11,
							R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12,
							R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentFilename()))
					addMenuItem(menu, 13,
							R.string.audio_context_menu_cancel_download);

				String filename = getCurrentFilename();
				boolean canStartStreaming = false;
				if (audioCacheService != null) {
					CacheItem.CacheStatus status = audioCacheService
							.getStatus(filename);
					// Streaming is offered only when the cache reports no activity for this file.
					// For example, PAUSED or DOWNLOADING hides it, while NONE or CANCELLED shows
					// it.
					canStartStreaming = status != CacheItem.CacheStatus.STREAMING
							&& status != CacheItem.CacheStatus.DOWNLOADING
							&& status != CacheItem.CacheStatus.DOWNLOADED
							&& status != CacheItem.CacheStatus.PLAYING
							&& status != CacheItem.CacheStatus.PAUSED;
				}
				if (canStartStreaming)
					addMenuItem(menu, 14,
							R.string.audio_context_menu_stream);

				// Pause appears only while the service is on this track and playing; stop appears
				// while it is playing or paused.
				if (isPlayingCurrentTrack() && audioService.isPlaying())
					addMenuItem(menu, 16,
							R.string.audio_context_menu_pause);

				if (isPlayingCurrentTrack()
						&& (audioService.isPlaying() || audioService
								.isPaused()))
					addMenuItem(menu, 17,
							R.string.audio_context_menu_stop);
			} 
			else
			{
				
            	if (audioService == null) {
					if (!isPlayingCurrentTrack() || !audioService.isPlaying())
						addMenuItem(menu, 15,
								R.string.audio_context_menu_play);
            	} else {
					// Play is offered unless this track is the one playing now.
					if (!isPlayingCurrentTrack() || !audioService.isPlaying())
						addMenuItem(menu, 15,
								R.string.audio_context_menu_play);

					if (isPlayingCurrentTrack() && audioService.isPlaying())
						addMenuItem(menu, 16,
								R.string.audio_context_menu_pause);

					if (isPlayingCurrentTrack()
							&& (audioService.isPlaying() || audioService
							.isPaused()))
						addMenuItem(menu, 17,
								R.string.audio_context_menu_stop);
				}
			}

			// Rewind needs the bar to be past the start.
			if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItem(menu, 18,
						R.string.audio_context_menu_rewind);

			// Delete is offered whenever a local copy exists, whichever branch ran above.
			if (audioCacheService.hasLocalFile(getCurrentFilename()))
				addMenuItem(menu, 19,
						R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Inflates the options menu and keeps the goto, download, cancel and delete items so later
	 * updates can toggle them without searching the menu again. The share entry is either forced
	 * into the action bar with its icon or removed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (showShare)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// The base class receives the inflater and menu for its own entries and supplies the
		// return value.
		return super.createOptionsMenu(menuInflater, menu);
	}

	@Override
	public void onDestroy() {
		// The blink timer is stopped here rather than in onStop, so it keeps running while the
		// activity is only hidden.
		timeBlinker.stop();
		super.onDestroy();
	}

	/**
	 * Runs when the activity is relaunched with a new intent. setIntent makes later getIntent
	 * calls, including the one in onStart, see the new TRACK_INDEX. The playlist is replaced only
	 * when the manager has one, and a missing index leaves the episode on screen unchanged.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null)
		{
            setIntent(intent);
            Playlist playlist = Podcast24847_PlaylistManager.getCurrentPlaylist();
            if (playlist != null)
                this.playlist = playlist;
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1)
				showTrack(trackIndex);
		}
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;
		switch (item.getItemId()) {
			case R.id.preferences:
	        {
	        	i = new Intent(this, PodcastPreferences.class);
	        	startActivity(i);
	        }
	        return true;
        
			// Jumps to the playlist's current index if it has one; otherwise a toast explains
			// whether the playlist or the current index is missing.
			case R.id.goto_current_track:
			{
				String error = "";
				
				if (this.playlist != null) {
					int currentIndex = this.playlist.getCurrentIndex();
					if (currentIndex != -1) {
						showTrack(currentIndex);
						return true;
					} else
						error = getString(R.string.no_current_track);
				} else
					error = getString(R.string.error_no_playlist);

				Toast.makeText(Podcast24847_Episode.this, error, Toast.LENGTH_LONG).show();
			}
			return true;
	        
			case R.id.rewind:
	            if (isPlayingPlaylist())
	            {
	            	audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						AudioItem currentTrackItem = playlist.getCurrentItem();
						if (currentTrackItem != null)
							audioCacheService.setProgress(currentTrackItem.uri, 0);
					}
	            	SeekBar seekBar = getSeekBar();
	            	if (seekBar != null && isPlayingCurrentTrack())
	            	{
	            		seekBar.setProgress(0);
	            		setCurrentTime("0:00");
	            	}
	            }
	            return true;	        
			case R.id.stop:
                if (isPlayingPlaylist()) {
                    i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(i);
                }
	            return true;
	        
			// Builds a one-line share text: the track title, optional details in parentheses, a
			// space and the episode URI. It falls back to the activity title when there is no
			// playlist.
			case R.id.share:
			{
				String text = "";

				CharSequence pageTitle = getTitle();

				String title = pageTitle.toString();
		        if (playlist != null)
		        {
		        	AudioItem audioItem = playlist.getItem(currentTrack);
		        	if (audioItem != null)
		        	{
		        		String trackTitle = audioItem.title;
		        		String artist = audioItem.artist;
		        		String album = audioItem.album;
		        		String date_played = audioItem.date;
		        		
		        		// Details are joined in the order artist, album, date, each only when
		        		// non-empty. For example, with artist Band, no album and a parseable date,
		        		// the title becomes Title (Band, followed by the abbreviated date and a
		        		// closing parenthesis.
		        		boolean has_artist = (artist != null && artist.length() > 0);
		        		boolean has_album = (album != null && album.length() > 0);
		        		boolean has_date_played = (date_played != null && date_played.length() > 0);
		        		if (has_artist || has_album || has_date_played)
		        		{
		        			trackTitle += " (";
		        			if (has_artist) {
		        				trackTitle += artist;
		        				if (has_album) {
		        					trackTitle += ", " + album;
		        				}
		        				if (has_date_played)
		        				{
		        					// A date that DateParser cannot read is left out, but the
		        					// parentheses still close.
		        					Date datePlayed = DateParser.parse(date_played);
		        					if (datePlayed != null) 
		        						trackTitle += ", " + DateUtils.formatDateTime(this, datePlayed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
			        				
		        				}
		        			}
		        			else if (has_album) {
		        				trackTitle += album;
			        			if (has_date_played)
			        			{
		        					Date datePlayed = DateParser.parse(date_played);
		        					if (datePlayed != null) {
		        						trackTitle += ", "
		        								+ DateUtils.formatDateTime(
		        										this, datePlayed.getTime(),
		        										DateUtils.FORMAT_SHOW_DATE
		        												| DateUtils.FORMAT_ABBREV_ALL);
		        					}
			        			}
		        			}
		        			else if (has_date_played)
		        			{
	        					// With only a date, it follows the opening parenthesis directly,
	        					// without a comma.
	        					Date datePlayed = DateParser.parse(date_played);
	        					if (datePlayed != null)
	        						trackTitle += DateUtils.formatDateTime(this, datePlayed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		        			}
		        			trackTitle += ")";
		        		}
		        		
	        			text = trackTitle + " ";
	        			text += audioItem.uri;
	        		}
		        	
		        	// With a playlist present, the built text is shared; it is empty if no item
		        	// sits at currentTrack.
		        	title = text;
		        }
		        
				i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				// R.string.listening_to receives the title as its format argument.
				i.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(i);
			}
			return true;
	        
	        case R.id.download:
	        {
				// Uses the same direct-call or intent path as the context menu's download entry.
				if (audioCacheService != null)
				{
					audioCacheService.startDownload(getCurrentFilename(), false);
				}
				else
				{
					i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFilename());
					i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
					startService(i);
				}
	        }
	        return true;	        
	        
	        case R.id.cancel_download:
	        {
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFilename());
				}
	        }
	        return true;	        
	        
	        case R.id.delete:
	        {
				if (audioCacheService != null)
				{
					audioCacheService.deleteItem(getCurrentFilename());
				}
				else
				{
					i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFilename());
					startService(i);
				}
	        }
	        return true;	        
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Recomputes visibility before each display. The goto entry shows only when the service holds
	 * this playlist, the playlist has a current index, and that index is not the one on screen.
	 * For example, showing track 2 while the current index is 5 shows it, while 5 on both hides
	 * it.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentItem != null)
        {
        	if (playlist != null && audioService != null)
        	{
            	boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            	int currentIndex = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(playingPlaylist && currentIndex != -1 && currentIndex != currentTrack);
        	}
        	else
        		gotoCurrentItem.setVisible(false);
        }
		
		// The cache items need downloads enabled, a bound cache service and a playlist; otherwise
		// all three are hidden.
		if (downloadEnabled && audioCacheService != null && playlist != null)
		{
			String filename = getCurrentFilename();
			
			boolean isDownloadable = false;
			AudioItem item = playlist.getItem(currentTrack);
			isDownloadable = item != null && item.isRemote() && !audioCacheService.hasLocalFile(filename);

			if (downloadItem != null)
				downloadItem.setVisible(isDownloadable && canStartDownload(filename));

			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(filename));

			if (deleteItem != null)
				deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.hasLocalFile(getCurrentFilename()));
		} else {
			if (downloadItem != null)
			downloadItem.setVisible(false);

			if (cancelDownloadItem != null)
			cancelDownloadItem.setVisible(false);

			if (deleteItem != null)
			deleteItem.setVisible(false);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);                
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Only the index on screen is kept; the playlist itself is fetched again from the manager on
	 * restart.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("Track", currentTrack);
	}

    /**
     * Runs each time the screen becomes visible. It restores the playlist and the track on screen,
     * rereads the play mode, binds both services unless a bind is already pending or active,
     * registers the receivers and refreshes the seek bar. Playlist and currentTrack are settled
     * first because the service connection callbacks read them.
     */
    @Override
    public void onStart() {
    	super.onStart();

        if (this.playlist == null) {
            this.playlist = Podcast24847_PlaylistManager.getCurrentPlaylist();
        }

        if (this.playlist != null) {
            int currentTrack = -1;
            // A saved or previously shown index takes priority over the intent's TRACK_INDEX.
            if (this.currentTrack != -1) {
                currentTrack = this.currentTrack;
                showTrack(currentTrack);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    currentTrack = intent.getIntExtra("TRACK_INDEX", -1);
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                    }
                }
            }
        }
        
        playMode = PodcastPreferences.getPlayMode(this);

        if (!audioServiceBound && !audioBindRequested)
        {
        	audioBindRequested = true;
        	Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
            // Player type 2 tags this screen's requests; broadcasts with any other type take the
            // not-current path in AudioServiceReceiver.
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        	bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheBindRequested)
        {
        	cacheBindRequested = true;
        	Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        	// The cache service is both started and bound, so it keeps running after onStop
        	// unbinds; BIND_IMPORTANT asks the system to treat it as being as important as this
        	// client.
        	startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && audioCacheService != null)
        {
	    	audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast24847_cache.dat");
        }

        if (audioServiceReceiver == null)
        {
			// Position, state, track and error updates from the player arrive through this
			// receiver; NOW_PLAYING_TEXT_CHANGED is registered but has no effect.
			IntentFilter audioServiceFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
        }
		
		if (fileDownloaderReceiver == null)
		{
			IntentFilter fileDownloaderFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
			fileDownloaderFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
			fileDownloaderFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
			fileDownloaderFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
			fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
			}
		}

		if (audioCacheServiceReceiver == null)
		{
			IntentFilter audioCacheFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			audioCacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			audioCacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			audioCacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, audioCacheFilter);
			}
		}

       	// Returns at once if the audio service is not bound yet; the connection callback calls it
       	// again.
       	updateSeekBar();
    }

    /**
     * Saves the cache, drops both bindings and all receivers, and clears the cached status and
     * seek bar views so the next start looks them up again. Clearing the bind-requested flags lets
     * onStart bind afresh.
     */
    @Override
    public void onStop() {
    	super.onStop();
    	
		// requestSaveCache receives the context and the current service reference, which is null
		// if the bind never completed.
		AudioCacheService.requestSaveCache(this, audioCacheService);

        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
		if (fileDownloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

        statusTextView = null;
        seekBar = null;
    }
    
    /**
     * Reconciles this screen's playlist with the service's once bound. A service playlist that
     * isSamePlaylist matches is adopted, since it carries the live playback state. A different one
     * is replaced only if it is not preparing, playing or paused, so playback of another list is
     * not cut off here. An empty or missing one is simply replaced.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceRef; a null result returns before
            // audioServiceBound is set.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            if (audioService == null)
            	return;
            
            audioServiceBound = true;
            
       		updateSeekBar();
            
            if (playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0)
                {
                	if (playlist.isSamePlaylist(currentPlaylist))
                	{
                    	playlist = currentPlaylist;
                	}
                	else
                	{
                		if (currentPlaylist.playbackState != AudioService.PlaybackState.Preparing
                				&& currentPlaylist.playbackState != AudioService.PlaybackState.Playing
                				&& currentPlaylist.playbackState != AudioService.PlaybackState.Paused)
                		{
                	        audioService.setPlaylist(playlist);
                	        audioService.playerType = 2;
                		}
                	}
                }
                else
                {
            		audioService.setPlaylist(playlist);
            		audioService.playerType = 2;
                }
                
                // Menu entries such as goto-current depend on the playlist that was just settled.
                supportInvalidateOptionsMenu();

                if (audioService != null) {
                	// If the service is paused on the track on screen, the time starts blinking;
                	// stopTimeBlink is what starts the blinker.
                	if (playlist.getCurrentIndex() == currentTrack && audioService.state == AudioService.PlaybackState.Paused) {
                		AudioItem item = playlist.getCurrentItem();
                		if (item != null && item.isSameAs(audioService.getCurrentItem())) {
							stopTimeBlink();
                		}
                	}
                }
            } else {
                // Without a playlist of its own, the screen adopts the service's playlist when
                // player type 2 started it and it belongs to this activity, either by exact class
                // name or by the class name containing its owner name. It then shows the current
                // track of that playlist.
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() > 0 && audioService.getPlayerType() == 2)
                {
                	String activityName = getClass().getName();
                	if (activityName.equals(currentPlaylist.activityClassName) || activityName.contains(currentPlaylist.ownerName)) {
						playlist = currentPlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Android keeps a BIND_AUTO_CREATE binding and calls onServiceConnected again if the
			// service comes back; until then the reference is cleared.
			audioServiceBound = false;
			audioService = null;
		}
	};

	/**
	 * Marks the cache as bound and points it at the shared cache file merged with this feed's
	 * file. It then refreshes the episode on screen: status always, and the stored position only
	 * when the service is not playing that track, since live position broadcasts cover that case.
	 */
	private ServiceConnection cacheConnection  = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;

			if (audioCacheService != null) {
				audioCacheService.selectCache("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast24847_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(currentTrack);
					if (item != null) {
						refreshStatus(item.uri);
						
						boolean playingCurrentTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrack);
						if (!playingCurrentTrack)
							updateProgress(item.uri);
					}

					updateCacheMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Turns player broadcasts into UI updates. STATE_CHANGED acts only when it comes from player
	 * type 2 and names the playlist's current item while that item is the one on screen. Any other
	 * state change resets the bar, shows play and leaves the time steady.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
    	
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                
                // The item arrives as a Parcelable; a null item cannot match, so the broadcast
                // takes the not-current path.
                AudioItem item = (AudioItem) intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

                boolean isCurrent = (
                        playerType == 2
                        && playlist != null && item != null && playlist.getCurrentIndex() == currentTrack
                        && item.isSameAs(playlist.getCurrentItem()));
                
                if (isCurrent) {
                    // valueOf needs the extra to name a PlaybackState constant exactly; a null or
                    // unknown name throws.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    updatePlayPause(state == AudioService.PlaybackState.Playing);
                    // Playing restarts the live position loop and shows the cache status if there
                    // is one, else PLAYING. Paused starts the blink through stopTimeBlink. Stopped
                    // rewinds the bar. Preparing shows buffering only for a remote episode that is
                    // not stored locally.
                    if (state == AudioService.PlaybackState.Playing) {
                    	updateSeekBar();
						startTimeBlink();
						CacheItem.CacheStatus status = resolveStatus(getCurrentFilename(), CacheItem.CacheStatus.PLAYING);
						setStatusText(status);
                    } else if (state == AudioService.PlaybackState.Paused) {
						stopTimeBlink();
						setStatusText(CacheItem.CacheStatus.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                    	resetProgress();
						startTimeBlink();
						CacheItem.CacheStatus status = resolveStatus(getCurrentFilename(), CacheItem.CacheStatus.STOPPED);
						setStatusText(status);
                    } else if (state == AudioService.PlaybackState.Preparing) {
						startTimeBlink();
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(currentTrack);
							boolean isFileDownloaded = (audioItem != null && audioCacheService != null && audioCacheService.hasLocalFile(audioItem.uri));
							if (audioItem != null && audioItem.isRemote() && !isFileDownloaded)
							{
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
                    
                    // Once playing starts, the goto-current entry may need to appear or disappear.
                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing)
                    {
                    	Podcast24847_Episode.this.updateGotoCurrentItem();
                    }
                } else {
                	resetProgress();
                	updatePlayPause(false);
					startTimeBlink();
				}
                return;
    		}
    		else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // Only the file on screen moves the bar; the position is also saved to the cache,
                // where updateProgress and updateSeekBar read it back later.
                String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (!isCurrentFile(file)) {
                	return;
                }
                
                int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                SeekBar seekBar = Podcast24847_Episode.this.getSeekBar();
                if (seekBar != null) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
				if (audioCacheService != null)
				{
					audioCacheService.setProgress(file, seekPosition);
				}
				return;
    		}
    		else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
    			// do nothing here
    			return;
    		}
    		else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
    			// The screen follows the service to a new track only while the service plays this
    			// playlist.
    			int trackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
    			if (isPlayingPlaylist() && trackIndex != Podcast24847_Episode.this.currentTrack)
    			{
    				Podcast24847_Episode.this.showTrack(trackIndex);
    			}
				return;
    		}
    		else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
    			// Errors are shown only while the service is bound.
    			if (audioService != null)
    			{
					setStatusText(CacheItem.CacheStatus.ERROR);
				}
				return;
			}
    	}
    }
    
	/**
	 * Shows download progress, cancellation and errors for the file on screen; broadcasts for
	 * other URIs, or with no URI, are dropped.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentFilename())) 
                	return;
                
                long progressBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0L);
                long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0L);
                // A known total gives a determinate bar in TimeFormatter's progress units; when
                // the total is 0, only the downloaded size is shown as text.
                if (totalBytes > 0L) {
					setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
					int currentProgress = TimeFormatter.toProgressUnits(progressBytes);
					int totalProgress = TimeFormatter.toProgressUnits(totalBytes);
					showDownloadProgress(currentProgress, totalProgress);
                }
                else
                {
					setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                }
				updateCacheMenuItems();
    		}
    		else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
    			String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentFilename())) 
                	return;
                
				setStatusText(CacheItem.CacheStatus.CANCELLED);
				hideDownloadProgress();
				updateCacheMenuItems();
    		}
    		else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
            	if (fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentFilename()))
            		return;
            	
            	String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				// A non-empty error message from the downloader is shown inside
				// R.string.error_message; otherwise the generic ERROR label is shown.
				if (errorMessage != null && errorMessage.length() > 0)
				{
					setStatusMessage(context.getString(R.string.error_message, errorMessage));
				}
				else
					setStatusText(CacheItem.CacheStatus.ERROR);
				hideDownloadProgress();
				updateCacheMenuItems();
			}
    	}
    }
	
    /**
     * Reacts to cache service broadcasts about the file on screen, keeping the status text and the
     * cache menu items in step.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
    		{
    			String toFilename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
    			if (toFilename != null)
    			{
    				// A reload of either cache file this screen uses refreshes the cache menu
    				// items.
    				if (toFilename.equals("audio_cache.dat") || toFilename.equals("Podcast24847_cache.dat"))
    					updateCacheMenuItems();
    			}
    			return;
    		}
    		else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
            	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFilename()))
            		updateCacheMenuItems();
				return;
    		}
    		else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) 
    				|| "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
            	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFilename()))
            	{
                    hideDownloadProgress();
					updateCacheMenuItems();
					setStatusText(CacheItem.CacheStatus.DOWNLOADED);

					// store the downloaded status, with the playback position when known
					if (fromUri != null && audioCacheService != null && playlist != null)
					{
						// -1 marks the position as unknown; the DOWNLOADED status is stored
						// together with a position only when the service is on this track.
						int pos = -1;
						if (isPlayingCurrentTrack())
							pos = audioService.getPosition();

						if (pos != -1)
							audioCacheService.setProgressWithStatus(fromUri, pos, CacheItem.CacheStatus.DOWNLOADED);
						else
							audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
					}
				}
				return;
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFilename())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    // The deletion notice stays for 4500 ms. The text then returns to the playback
                    // state if the service is playing or paused, and otherwise to the file's cache
                    // status.
                    if (handler != null) {
			            handler.postDelayed(new Runnable() {
			            	@Override
			            	public void run() {
									if (audioService != null) {
										if (audioService.isPlaying())
											setStatusText(CacheItem.CacheStatus.PLAYING);
										else if (audioService.isPaused())
											setStatusText(CacheItem.CacheStatus.PAUSED);
										else if (audioCacheService != null)
											setStatusText(audioCacheService.getStatus(getCurrentFilename()));
									} else {
										if (audioCacheService != null)
										{
											CacheItem.CacheStatus status = audioCacheService.getStatus(getCurrentFilename());
											setStatusText(status);
										}
									}
			            			updateCacheMenuItems();
			            	}
			            }, 4500);
            		}
            		// The toast appears at once, alongside the temporary status text.
            		Toast.makeText(Podcast24847_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            	}
            	return;
    		}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
            	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFilename()))
            	{
					setStatusText(CacheItem.CacheStatus.CANCELLED);
					updateCacheMenuItems();
				}
				return;
    		}
    		else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
            	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFilename()))
            	{
            		String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else
						setStatusText(CacheItem.CacheStatus.ERROR);

					updateCacheMenuItems();
				}
				return;
    		}
    		else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Status changes name the file in the FILE extra rather than FROM_URI, and the
                // status must match a CacheStatus constant for valueOf.
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
            	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFilename()))
            	{
            		String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
            		if (status != null)
            		{
            			CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(status);
            			setStatusText(cacheStatus);
            			updateCacheMenuItems();
            		}
            	}
            	return;
    		}
    	}
    }
	
	/**
	 * Prefers the cache's status for the file and falls back to defaultStatus when the cache is
	 * unbound or reports NONE. For example, NONE with the default PLAYING gives PLAYING, while
	 * DOWNLOADED is kept.
	 */
	private CacheItem.CacheStatus resolveStatus(String filename, CacheItem.CacheStatus defaultStatus) {
		CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
		if (audioCacheService != null) {
			status = audioCacheService.getStatus(filename);
			if (status != CacheItem.CacheStatus.NONE)
				return status;
		}
		return defaultStatus;
	}

	/**
	 * Starts the service so it keeps playing after this screen unbinds, and binds only if not
	 * already bound. When already bound, the seek bar is refreshed at once instead of waiting for
	 * the connection callback.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!audioServiceBound) {
			audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else
			updateSeekBar();
	}

	/**
	 * Routes a play request for the episode on screen. Assets and local files play at once, and
	 * live streams and other non-remote items are ignored. Remote items need the cache service:
	 * they play from a local copy when there is one, stream in STREAM mode, and otherwise start a
	 * download. Every PLAY intent carries the seek bar position as SEEK_TO.
	 */
	private void startPlayback(PlayMode playMode) {
		if (playlist == null || !playlist.isValidIndex(currentTrack))
			return;
		// The service receives this playlist and player type before the PLAY intent arrives, so
		// TRACK_INDEX refers to the right list.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
		}

		AudioItem item = playlist.getItem(currentTrack);
		if (item != null)
		{
    		if (item.isAsset() || item.isLocalFile()) {
                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", currentTrack);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                
                // The same bar position is stored as the cached progress, so the cache and the
                // play request agree.
                int seekTo = getSeekPosition();
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                if (audioCacheService != null)
                	audioCacheService.setProgress(item.uri, seekTo);

                setStatusText(CacheItem.CacheStatus.PLAYING);

                startAudioService(intent);
                return;
            } 

    		if (item.isLiveStream() || !item.isRemote())
    			return;
            
			if (audioCacheService != null) {
				if (audioCacheService.hasLocalFile(item.uri)) {
					Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", currentTrack);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

					int seekTo = getSeekPosition();
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
					audioCacheService.setProgress(item.uri, seekTo);

					// The label is PLAYING for a local copy unless the service is already
					// streaming this same file.
					CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
					if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
						status = CacheItem.CacheStatus.STREAMING;
					setStatusText(status);

					startAudioService(intent);
					return;
				}

                if (playMode == PlayMode.STREAM) {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    
                    int seekTo = getSeekPosition();
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
    				audioCacheService.setProgress(item.uri, seekTo);

                    // The label is STREAMING unless the service is already playing this same file
                    // from a local copy.
                    CacheItem.CacheStatus status = CacheItem.CacheStatus.STREAMING;
					if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile())
						status = CacheItem.CacheStatus.PLAYING;
                    setStatusText(status);

					startAudioService(intent);
                } 
                else 
                {
					// Outside STREAM mode the episode is downloaded, which needs a downloadable
					// status, a non-empty URI and external storage. The second startDownload
					// argument is true here, where the plain download entries pass false.
					if (canStartDownload(item.uri)) {
                    	String fromUri = item.uri;
            	        if (fromUri != null && fromUri.length() > 0) {
                            if (StorageUtils.isExternalStorageAvailable()) {
                                audioCacheService.setProgress(item.uri, getSeekPosition());
								if (!audioCacheService.startDownload(fromUri, true)) {
									Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}                                
            	        	} else {
            	        		Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            	        	}
                        }
            		}
                }
			} else {
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }		
		}
	}
	
	/**
	 * Shows exactly one of play and pause and points the container's click at the matching
	 * listener, so tapping the container does what the visible button would.
	 */
	private void updatePlayPause(boolean playing) {
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
        	pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }
	
	/**
	 * Returns false when the cache service is unbound; otherwise true unless the file is queued,
	 * downloading, downloaded or playing. For example, CANCELLED or ERROR allow a retry.
	 */
	private boolean canStartDownload(String filename) {
		if (audioCacheService == null)
		{
			return false;
		}
    	CacheItem.CacheStatus status = audioCacheService.getStatus(filename);
    	return status != CacheItem.CacheStatus.QUEUED 
    			&& status != CacheItem.CacheStatus.DOWNLOADING 
    			&& status != CacheItem.CacheStatus.DOWNLOADED
    			&& status != CacheItem.CacheStatus.PLAYING;
	}	
	
	/**
	 * Makes trackNumber the episode on screen and refreshes every part of the screen from it:
	 * texts, status, download bar, total time, stored position, menu items and play state. An
	 * index with no item leaves currentTrack and the screen unchanged, and nothing happens without
	 * a playlist.
	 */
	private void showTrack(int trackNumber) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackNumber);
			if (item == null) {
				return;
			}
			currentTrack = trackNumber;

			String title = item.title;
			String describe = item.description;
			String date_text = "";

			// A parseable date is shown relative to now at minute resolution, with abbreviations;
			// an unparseable one is shown as the raw string.
			if (item.date != null && item.date.length() > 0) {
				Date date = DateParser.parse(item.date);
				Date currentDate = new Date();
				if (date != null) {
					date_text = DateUtils.getRelativeTimeSpanString(
							date.getTime(), currentDate.getTime(),
							DateUtils.MINUTE_IN_MILLIS,
							DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
				} else {
					date_text = item.date;
				}
			}

			TextView textView = (TextView) findViewById(R.id.title_text);
			if (textView != null) {
				textView.setText(title);
			}

			TextView trackText = (TextView) findViewById(R.id.track_text);
			if (currentTrack != -1 && playlist != null) {
				// Shown 1-based: index 0 in a five-item playlist fills x_of_y with 1 and 5.
				String trackNumberOfTotal = getString(R.string.x_of_y, currentTrack + 1, playlist.size());

				if (trackText != null) {
					trackText.setText(trackNumberOfTotal);
					trackText.setVisibility(View.VISIBLE);
				}
			} else {
				if (trackText != null) {
					trackText.setVisibility(View.GONE);
				}
			}

			TextView dateText = (TextView) findViewById(R.id.date_text);
			if (date_text != null && date_text.length() > 0) {
				if (dateText != null) {
					dateText.setText(date_text);
					dateText.setVisibility(View.VISIBLE);
				}
			} else {
				if (dateText != null) {
					dateText.setVisibility(View.GONE);
				}
			}

			textView = (TextView) findViewById(R.id.description_text);
			if (textView != null) {
				if (describe == null) {
					describe = getString(R.string.no_description);
				}
				textView.setText(describe);
			}

			// artist starts empty and is not read from the item, so the artist heading, line and
			// text end up hidden.
			String artist = "";
			TextView labelText = (TextView) findViewById(R.id.artist_heading);
			View textLine = findViewById(R.id.artist_line);
			textView = (TextView) findViewById(R.id.artist_text);
			if (artist.length() > 0) {
				if (labelText != null) {
					labelText.setVisibility(View.VISIBLE);
				}
				if (textLine != null) {
					textLine.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(artist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (labelText != null) {
					labelText.setVisibility(View.GONE);
				}
				if (textLine != null) {
					textLine.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			
			refreshStatus(item.uri);
			
			// The download bar stays only while the cache reports DOWNLOADING; with the cache
			// unbound the status is NONE, so the bar is hidden.
			CacheItem.CacheStatus status = getItemStatus(item.uri);
			if (status != CacheItem.CacheStatus.DOWNLOADING)
				hideDownloadProgress();

			// item.duration is multiplied by 1000 for the bar's maximum, so 90 gives 90000. With
			// no duration, the maximum is left as it was until updateSeekBar reads it from the
			// service.
			if (item.duration > 0) {
				setTotalTime(TimeFormatter.formatSeconds(item.duration));
				
				SeekBar seekBar = getSeekBar();
				if (seekBar != null)
					seekBar.setMax(item.duration * 1000);
			}
			updateProgress(item.uri);
			
			updateGotoCurrentItem();
    	   	updateCacheMenuItems();
			// Runs last, so a service already playing this track overrides the stored position and
			// status set above.
			syncPlaybackState();

			// The analytics category includes this activity's name, looked up by podcastId.
			Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
        }
	}
	
	private boolean isDownloading(String filename) {
		if (audioCacheService == null)
			return false;
		return audioCacheService.getStatus(filename) == CacheItem.CacheStatus.DOWNLOADING;
	}

	/**
	 * Counts queued downloads as well as running ones, unlike isDownloading.
	 */
	private boolean isQueuedOrDownloading(String filename) {
		if (audioCacheService == null)
			return false;
		CacheItem.CacheStatus status = audioCacheService.getStatus(filename);
		return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
	}	
	
	/**
	 * The empty name that getCurrentFilename returns when nothing is shown never matches, because
	 * empty input is rejected first.
	 */
	private boolean isCurrentFile(String fileName) {
		return fileName != null && fileName.length() > 0 
				&& fileName.equals(getCurrentFilename());
	}
	
	private CacheItem.CacheStatus getItemStatus(String filename) {
		if (audioCacheService != null)
		{
			return audioCacheService.getStatus(filename);
		}
		return CacheItem.CacheStatus.NONE;
	}
	
	/**
	 * STOPPED and READY clear the text instead of showing a label; every other status shows its
	 * own label from getLabel.
	 */
	private void setStatusText(CacheItem.CacheStatus status) {
		if (statusTextView == null)
		{
			statusTextView = (TextView)findViewById(R.id.status_text);
		}
		if (statusTextView != null)
		{
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY)
				statusTextView.setText("");
			else
				statusTextView.setText(status.getLabel(this));
		}
	}

	/**
	 * Free text for messages that have no CacheStatus, such as download sizes, buffering or
	 * errors.
	 */
	private void setStatusMessage(String message) {
		if (statusTextView == null)
		{
			statusTextView = (TextView)findViewById(R.id.status_text);
		}
		if (statusTextView != null)
		{
			statusTextView.setText(message);
		}
	}
	
	private void refreshStatus(String filename) {
		if (audioCacheService != null)
		{
			CacheItem.CacheStatus status = audioCacheService.getStatus(filename);
			setStatusText(status);
		}
	}
	
	/**
	 * Restores the position the cache stored for a file; nothing changes when the cache is
	 * unbound.
	 */
	private void updateProgress(String filename) {
		if (audioCacheService != null)
		{
			int pos = audioCacheService.getProgress(filename);
			
			// A stored progress of 0 resets the bar and time to the start.
			if (pos > 0 && getSeekBar() != null) {
				// seekBar here is the field that getSeekBar has just filled.
				seekBar.setProgress(pos);
				setCurrentTime(TimeFormatter.format(pos));
			} else {
				resetProgress();
			}
		}
	}
	
	private void setTotalTime(String time) {
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}	
	
	/**
	 * Looks the bar up once and caches it; onStop clears the field and updateSeekBar refreshes it.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

    /**
     * True when the service's playlist matches this one by isSamePlaylist, whichever track it is
     * on.
     */
    private boolean isPlayingPlaylist() {
        if (audioService == null || playlist == null)
            return false;
    	Playlist serviceList = audioService.getPlaylist();
    	return playlist.isSamePlaylist(serviceList);
    }
    
    /**
     * Compares the playlist's own current index, not the service's track index, with the track on
     * screen.
     */
    private boolean isCurrentTrack() {
    	return playlist != null && playlist.getCurrentIndex() == currentTrack;
    }

	/**
	 * Stricter than isPlayingPlaylist, because the service's trackIndex must also be the track on
	 * screen; it says nothing about whether audio is actually running.
	 */
	private boolean isPlayingCurrentTrack() {
    	return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrack;
	}

	/**
	 * Marks the file PAUSED in the cache before sending PAUSE; nothing happens unless the service
	 * is on the track on screen.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null)
		{
            boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrack;
            if (playingThis)
    		{
    			if (audioCacheService != null)
    			{
    				audioCacheService.setStatus(getCurrentFilename(), CacheItem.CacheStatus.PAUSED);
    			}
                Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(i);
    		}
		}
	}	

	/**
	 * Falls back to 0, the start, when the bar is not in the layout.
	 */
	private int getSeekPosition() {
        SeekBar seekBar = getSeekBar();
        return seekBar != null ? seekBar.getProgress() : 0;
	}
	
	/**
	 * URI of the episode on screen, used as the key for every cache and download lookup; it is
	 * empty when no playlist or item is shown.
	 */
	private String getCurrentFilename() {
		if (playlist != null) {
			AudioItem currentItem = playlist.getItem(currentTrack);
			if (currentItem != null) {
				return currentItem.uri;
			}
		}
		return "";
	}
	
	/**
	 * Hides the bar once progress reaches the maximum, for example 100 of 100, so a finished
	 * download leaves no full bar behind.
	 */
	private void showDownloadProgress(int progress, int maxProgress) {
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
		{
			downloadProgress.setMax(maxProgress);
			downloadProgress.setProgress(progress);
			downloadProgress.setVisibility(progress < maxProgress ? View.VISIBLE : View.GONE);
		}
	}	
	
	private void hideDownloadProgress() {
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Also used when the service stops or another player's state arrives.
	 */
	private void resetProgress() {
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	private void updateGotoCurrentItem() {
    	// Only show the goto current item if we have a service and if the current
    	// track is not already displayed
		if (gotoCurrentItem != null)
		{
			boolean isVisible = gotoCurrentItem.isVisible();
	    	boolean visible = 
	    			audioService != null 
	    			&& currentTrack != -1 
	    			&& isPlayingPlaylist() && !isCurrentTrack();
	        // The menu is invalidated only when visibility actually changes.
	        if (isVisible != visible)
	        {
	        	gotoCurrentItem.setVisible(visible);
	        	supportInvalidateOptionsMenu();
	        }
		}
    }
	
	/**
	 * Keeps the download, cancel and delete items in step with the cache, and invalidates the
	 * options menu once, only if at least one of them changed.
	 */
	private void updateCacheMenuItems() {
		boolean menuChanged = false;
		if (audioCacheService != null && playlist != null) {
			
			String filename = getCurrentFilename();
			boolean isDownloadable = false;
			AudioItem playlistItem = playlist.getItem(currentTrack);
			// Download and cancel entries apply only to remote items not yet stored
			// locally; delete needs a remote item stored locally.
			isDownloadable = playlistItem != null && playlistItem.isRemote() && !audioCacheService.hasLocalFile(filename);
			
			if (downloadItem != null) {
				boolean isVisible = downloadItem.isVisible();
				boolean visible = isDownloadable && canStartDownload(filename);
				if (isVisible != visible) {
					downloadItem.setVisible(visible);
					menuChanged = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean isVisible = cancelDownloadItem.isVisible();
				// Here, only a running download shows cancel.
				boolean visible = isDownloadable && isDownloading(filename);
				if (isVisible != visible) {
					cancelDownloadItem.setVisible(visible);
					menuChanged = true;
				}
			}
			if (deleteItem != null) {
				boolean isVisible = deleteItem.isVisible();
				boolean visible = playlistItem != null && playlistItem.isRemote() && audioCacheService.hasLocalFile(getCurrentFilename());
				if (isVisible != visible) {
					deleteItem.setVisible(visible);
					menuChanged = true;
				}
			}
		} else {
			// Without the cache service or a playlist, every cache item is hidden.
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					menuChanged = true;
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					menuChanged = true;
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					menuChanged = true;
				}
			}
		}
		
		if (menuChanged)
		{
			supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * Applies the service's current state to the track on screen in the same way a STATE_CHANGED
	 * broadcast does, so a screen opened during playback is correct without waiting for a
	 * broadcast. It does not check which track the service is on.
	 */
	private void syncPlaybackState() {
		if (audioService == null) return;
    	updatePlayPause(audioService.isPlaying());
        AudioService.PlaybackState state = audioService.getState();
        if (state == AudioService.PlaybackState.Playing) {
        	updateSeekBar();
			startTimeBlink();

            String currentFilename = getCurrentFilename();
			CacheItem.CacheStatus status = resolveStatus(currentFilename, CacheItem.CacheStatus.PLAYING);
			setStatusText(status);
        } else if (state == AudioService.PlaybackState.Paused) {
			stopTimeBlink();
			setStatusText(CacheItem.CacheStatus.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
        	resetProgress();
			startTimeBlink();
			CacheItem.CacheStatus status = resolveStatus(getCurrentFilename(), CacheItem.CacheStatus.STOPPED);
			setStatusText(status);
        } else if (state == AudioService.PlaybackState.Preparing) {
			startTimeBlink();
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(currentTrack);
				boolean isFileDownloaded = (item != null && audioCacheService != null && audioCacheService.hasLocalFile(item.uri));
				if (item != null && item.isRemote() && !isFileDownloaded)
				{
					setStatusMessage(getString(R.string.buffering));
				}
			}
		}
	}
	
	/**
	 * Update seek bar and keep it up-to-date
	 *
	 * Must be called on UI thread
	 */
	private void updateSeekBar() {
		// The bar is looked up again on every call, replacing any cached field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null)
			return;
		
		// isPlaying here means the service holds this playlist on the track on screen, not that
		// audio is running.
		boolean isPlaying = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrack);
		
		// When the service is not prepared or is on something else, the bar shows the cache's
		// stored position for the episode on screen; with no cache or item, only the bar goes to 0
		// and the time text is left as is.
		if (!audioService.isPrepared() || !isPlaying) {
			AudioItem currentItem = null;
			if (playlist != null) {
				currentItem = playlist.getItem(currentTrack);
            }
			if (audioCacheService != null && currentItem != null) {
				int progress = audioCacheService.getProgress(currentItem.uri);
				if (progress > 0) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			else {
				seekBar.setProgress(0);
			}
		} else {
			// In the live branch, the maximum and total time come from the service's duration, and
			// a running player starts the once-a-second positionUpdater loop.
			seekBar.setMax(audioService.getDuration());
			int pos = audioService.getPosition();
			if (pos > 0)
			{
				seekBar.setProgress(pos);
				setCurrentTime(TimeFormatter.format(pos));
			}
			else
			{
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}

			int duration = audioService.getDuration();
			setTotalTime(duration > 0 ? TimeFormatter.format(duration) : "0:00");
	
			if (audioService.isPlaying()) {
				seekBar.postDelayed(positionUpdater, 1000);
			}
		}
		
		// Each call replaces the previous listener. Dragging seeks the service only when it is on
		// this track, but always updates the time text and the cached position, so the next play
		// request starts from the dragged point.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && audioService != null) {
					boolean isPlaying = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrack);
					if (isPlaying)
						audioService.seekTo(progress);
					setCurrentTime(TimeFormatter.format(progress));
					if (audioCacheService != null) {
						audioCacheService.setProgress(getCurrentFilename(), progress);
					}
				}
			}
		});

		// Pause is shown only when audio is running on the track on screen.
		updatePlayPause(audioService.isPlaying() && isPlaying);
	}
	
	/**
	 * Refreshes the bar from the service once a second and reposts itself only while playing, so
	 * pausing or stopping ends the loop until updateSeekBar starts it again. Positions from
	 * another track are not drawn, but the loop keeps running.
	 */
	private Runnable positionUpdater = new Runnable() {
    	
        @Override
        public void run() {
        	if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
        	{
        		boolean isPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrack;

        		if (isPlaying) {
					int pos = audioService.getPosition();
        			if (pos > 0) {
        				seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
        			}
        			else {
            			seekBar.setProgress(0);
						setCurrentTime("0:00");
        			}
        		}

        		if (audioService.isPlaying())
        			seekBar.postDelayed(positionUpdater, 1000);
        	}
        }
    };
    
    /**
     * Starts the blink timer so the current time flashes; callers use it when playback is paused.
     */
    private void stopTimeBlink() {
		if (timeBlinker != null)
		{
			timeBlinker.start();
		}
    }
    
    /**
     * Stops the blink timer and leaves the time visible; used for every state other than paused.
     * Without a current time view, the timer is left alone.
     */
    private void startTimeBlink() {
        if (timeBlinker != null && currentTimeView != null)
        {
        	timeBlinker.stop();
        	currentTimeView.setVisibility(View.VISIBLE);
        }
    }

}
